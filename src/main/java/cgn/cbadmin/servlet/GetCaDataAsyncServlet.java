/*
 * Serves all CA configuration as JSON for asynchronous requests, only to logged-in users with an
 * existing session. When either check fails, doPost answers 401 with a JSON array holding a
 * redirect URL instead of an HTTP redirect. Otherwise GetAllCaConfigBean supplies the list and
 * Gson serializes it. Any exception while loading or serializing yields 503 and an error object.
 * GET requests set a login message and redirect to index.jsp.
 */
package cgn.cbadmin.servlet;

import cgn.cbadmin.bean.GetAllCaConfigBean;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import src.CaConfig;
import src.CheckLoggedStatus;

/**
 * Servlet implementation class GetCaDataAsyncServlet
 */
public class GetCaDataAsyncServlet extends HttpServlet {
    private static final Logger logger = Logger.getLogger(GetCaDataAsyncServlet.class);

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

        // This URL is sent inside the 401 body, so the client has to perform the redirect itself.
        String redirectUrl = "index.jsp?errorMsg=Log in please!";
        // check logged status
        if (!c.isLoggedIn(request)) {
            logger.debug("User is not logged in!");
            response.setContentType("text/json; charset=UTF-8");
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            PrintWriter out = response.getWriter();
            String json = "[{\"redirect\":\""+redirectUrl+"\"}]";
            out.write(json);
            out.flush();
            out.close();
        } else {
            // get session
            HttpSession s = request.getSession(false);
            if (s == null) {
                logger.debug("Session is null!");
                response.setContentType("text/json; charset=UTF-8");
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                PrintWriter out = response.getWriter();
                String json = "[{\"redirect\":\""+redirectUrl+"\"}]";
                out.write(json);
                out.flush();
                out.close();
            } else {
                try {
                    GetAllCaConfigBean caConfigBean = new GetAllCaConfigBean();

                    ArrayList<CaConfig> caConfigList = caConfigBean.getAllCaConfig();

                    Gson gson = new Gson();
                    String json = gson.toJson(caConfigList);
                    response.setContentType("application/json");
                    response.setCharacterEncoding("UTF-8");
                    response.getWriter().write(json);
                } catch (Exception ex) {
                    response.setContentType("text/json; charset=UTF-8");
                    response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                    PrintWriter out = response.getWriter();
                    // Unlike the 401 bodies, which are arrays, this error body is a single JSON
                    // object.
                    String json = "{\"errorMsg\":\"No connection to CBStarter.\"}";
                    out.write(json);
                    out.flush();
                    out.close();
                }
            }
        }
    }

}
