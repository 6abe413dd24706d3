/*
 * Drives AuthServlet's login on one session, first with a wrong password and then with the right
 * one. After each post it checks the redirect, the session message and the logged-in status.
 */
package cgn.cbadmin.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Test;

import src.CheckLoggedStatus;

public class AuthServletTest {

	@Test
	public void loginTakesTheStoredPasswordOnly() throws Exception {
		HttpSession session = ServletMocks.session(false);
		HttpServletResponse response = mock(HttpServletResponse.class);
		new AuthServlet().doPost(ServletMocks.request("POST", session, "password", "wrong"), response);
		verify(response).sendRedirect("index.jsp");
		assertEquals("The entered password is invalid!", session.getAttribute("AuthServletResponse"));
		// CheckLoggedStatus reads the same session, so a failed login must leave it logged out.
		assertFalse(new CheckLoggedStatus().isLoggedIn(ServletMocks.request("GET", session)));

		// A fresh mock lets the verify below see only the second post's redirect, while the reused
		// session carries over the first attempt's state.
		response = mock(HttpServletResponse.class);
		new AuthServlet().doPost(ServletMocks.request("POST", session, "password", "cbadmin"), response);
		verify(response).sendRedirect("dashboard.jsp");
		assertTrue(new CheckLoggedStatus().isLoggedIn(ServletMocks.request("GET", session)));
	}
}
