/*
 * Checks a posted password against the configuration database and marks the session as logged in.
 * GET only stores a login prompt in the session and redirects to index.jsp. POST opens the SQLite
 * core database and counts the tbl_configuration rows named password whose value equals the
 * submitted text. Exactly one match sets loggedIn and goes to dashboard.jsp; anything else stores
 * an error message and returns to index.jsp.
 */
package cgn.cbadmin.servlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import src.CaUtil;

/**
 * Logs a user in with the admin password of core.db and marks the session for CheckLoggedStatus.
 */
public class AuthServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private final static Logger logger = Logger.getLogger(AuthServlet.class);

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
	        throws ServletException, IOException {
		// A session is created if needed so that index.jsp can show the stored message.
		HttpSession session = request.getSession(true);
		session.setAttribute("AuthServletResponse", "Log in please!");
		response.sendRedirect("index.jsp");
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
	        throws ServletException, IOException {
		HttpSession session = request.getSession(true);
		String password = request.getParameter("password");
		boolean valid = false;
		// A null or empty password never reaches the database and ends in the invalid branch.
		if (password != null && !password.isEmpty()) {
			try {
				// Loading the driver class registers it with DriverManager; a failure here is
				// caught below like any query error.
				Class.forName("org.sqlite.JDBC");
				try (Connection dbcon = DriverManager.getConnection("jdbc:sqlite:" + CaUtil.getCoreDbNameAndPath());
				        PreparedStatement pstmt = dbcon.prepareStatement(
				                "select count(*) from tbl_configuration where name='password' and value = ?")) {
					pstmt.setString(1, password);
					ResultSet rs = pstmt.executeQuery();
					// Only a count of exactly 1 succeeds: no matching row and two matching rows
					// are both refused.
					valid = rs.next() && rs.getInt(1) == 1;
				}
			} catch (Exception e) {
				// Any exception is logged and leaves valid false, so database trouble shows as a
				// wrong password.
				logger.error("Exception : " + e);
			}
		}
		if (valid) {
			// CheckLoggedStatus.isLoggedIn accepts only Boolean.TRUE under this key.
			session.setAttribute("loggedIn", Boolean.TRUE);
			response.sendRedirect("dashboard.jsp");
		} else {
			session.setAttribute("AuthServletResponse", "The entered password is invalid!");
			response.sendRedirect("index.jsp");
		}
	}
}
