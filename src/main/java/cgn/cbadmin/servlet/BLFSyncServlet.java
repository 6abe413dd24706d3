/*
 * Runs a BLF synchronization for a logged-in user on POST and records the outcome in a session
 * ServletResult, which blf.jsp shows after the redirect. GET, and any POST whose sync_now
 * parameter is not exactly "yes", stores a login prompt in AuthServletResponse and redirects to
 * index.jsp.
 */
package cgn.cbadmin.servlet;

import cgn.cbadmin.bean.CommandRunnerBean;
import cgn.cbadmin.util.ServletResult;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import src.CheckLoggedStatus;

public class BLFSyncServlet extends HttpServlet {

	protected void doGet(HttpServletRequest request,
	        HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession(true);
		session.setAttribute("AuthServletResponse", "Log in please!");
		response.sendRedirect("index.jsp");
	}

	protected void doPost(HttpServletRequest request,
	        HttpServletResponse response) throws ServletException, IOException {
		CheckLoggedStatus c = new CheckLoggedStatus();
		if (!c.isLoggedIn(request)) {
			response.sendRedirect("index.jsp?errorMsg=Log in please!");
			return;
		}
		HttpSession session = request.getSession(false);
		ServletResult servletResult = new ServletResult();
		// The result object is stored before it is filled, so messages added below are visible
		// through this session attribute after the redirect.
		session.setAttribute("servletResult", servletResult);

		String sync_now = request.getParameter("sync_now");
		// Only the exact, case-sensitive value "yes" starts a sync; "YES", an empty value or a
		// missing parameter takes the else branch.
		if (sync_now != null && !sync_now.isEmpty()
		        && "yes".equals(sync_now)) {
			if (CommandRunnerBean.syncBLF()) {
				servletResult
				        .addInfo("BLF synchronization with Assistant database was successfull!");
			} else {
				servletResult
				        .addError("BLF synchronization with Assistant database failed! Please try again later.");
			}
		} else {
			session = request.getSession(true);
			session.setAttribute("AuthServletResponse", "Log in please!");
			response.sendRedirect("index.jsp");
			return;
		}
		response.sendRedirect("blf.jsp");
	}
}
