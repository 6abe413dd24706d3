/*
 * Records which CA the user is working on. After the login and session checks pass, doPost takes
 * the CA name from CaUtil.getCaName, stores it in the session as "caName", and redirects to
 * dashboard.jsp. Any failed check sends the user back to index.jsp. GET requests always redirect
 * to index.jsp with a login message.
 */
package cgn.cbadmin.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import src.CaUtil;
import src.CheckLoggedStatus;

/**
 * Servlet implementation class GetConfigRequestServlet
 */
public class GetConfigRequestServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // get session
        HttpSession s = request.getSession(true);

        // redirect
        s.setAttribute("AuthServletResponse", "Log in please!");
        response.sendRedirect("index.jsp");
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        CheckLoggedStatus c = new CheckLoggedStatus();

        // check logged status
        if (!c.isLoggedIn(request)) {
            response.sendRedirect("index.jsp?errorMsg=Log in please!");
        } else {
            // get session
            HttpSession s = request.getSession(false);

            if (s == null) {
                response.sendRedirect("index.jsp");
                return;
            }

            String caName = CaUtil.getCaName(request);

            // A missing CA name leaves any "caName" already in the session unchanged.
            if (caName == null) {
                response.sendRedirect("index.jsp");
                return;
            }

            // This overwrites any CA chosen earlier in the same session.
            s.setAttribute("caName", caName);

            response.sendRedirect("dashboard.jsp");
        }
    }
}
