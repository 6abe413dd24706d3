/*
 * Changes the value stored under the name 'password' in the SQLite core database, on POST and for
 * a logged-in user only. It refuses while DBLock reports a running import, rejects a new password
 * equal to the current one, then checks the submitted current password by counting matching rows
 * in tbl_configuration before updating that row. Every outcome becomes a message in the session
 * ServletResult; GET only redirects to the login page.
 */
package cgn.cbadmin.servlet;

import cgn.cbadmin.util.ServletResult;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import src.CaUtil;
import src.CheckLoggedStatus;
import src.DBLock;

public class ChangePasswordServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private final static Logger logger =
	        Logger.getLogger(ChangePasswordServlet.class);
	ServletContext servletContext;

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
	        throws ServletException, IOException {
		HttpSession session = request.getSession(true);
		session.setAttribute("AuthServletResponse", "Log in please!");
		response.sendRedirect("index.jsp");
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
	        throws ServletException, IOException {
		CheckLoggedStatus loggedStatus = new CheckLoggedStatus();
		if (!loggedStatus.isLoggedIn(request)) {
			response.sendRedirect("index.jsp?errorMsg=Log in please!");
		} else {
			HttpSession session = request.getSession(false);
			ServletResult servletResult = new ServletResult();
			session.setAttribute("servletResult", servletResult);

			if (session == null) {
				response.sendRedirect("index.jsp");
				return;
			}

			String actpassword = request.getParameter("actpassword");
			String password = request.getParameter("password");

			DBLock dbLock = new DBLock();
			// The lock check comes before any comparison or database access and redirects to
			// settings.jsp without the site=password parameter used below.
			if (dbLock.isDBLocked()) {
				servletResult.addError(
				        "A running import locks the database, please wait while it finishes. Database is locked, configuration cannot be updated!");
				response.sendRedirect("settings.jsp");
				return;
			}

			// Only the two submitted values are compared here; equal values add an error and the
			// database is never opened.
			if (actpassword.equals(password)) {
				servletResult.addError("The new password is the same!");
			} else {
				try {
					// Loading this class registers the SQLite JDBC driver with DriverManager
					// before the jdbc:sqlite URL is resolved.
					Class.forName("org.sqlite.JDBC");
					Connection dbcon = DriverManager
					        .getConnection("jdbc:sqlite:" + CaUtil.getCoreDbNameAndPath());

					PreparedStatement pstmt = null;
					ResultSet rs = null;
					pstmt = dbcon.prepareStatement(
					        "select count(*) from tbl_configuration where name='password' and value = ?");
					pstmt.setString(1, actpassword);
					rs = pstmt.executeQuery();

					// check that the current password matches
					rs.next();

					// Exactly one matching row counts as a correct current password; zero matches,
					// or more than one, are reported as invalid.
					if (rs.getInt(1) == 1) {
						pstmt = dbcon.prepareStatement(
						        "update tbl_configuration set value = ? where name='password'");
						pstmt.setString(1, password);
						pstmt.executeUpdate();
						servletResult.addInfo("Password successfully changed!");
					} else {
						servletResult.addError("The entered password is invalid!");

					}
					if (rs != null) {
						rs.close();
					}
					if (dbcon != null) {
						dbcon.close();
					}
				} catch (Exception e) {
					logger.error("Exception : " + e);
					servletResult.addError("Error occured during changing password: " + e.toString());

				}
			}
			response.sendRedirect("settings.jsp?site=password");
		}
	}
}
