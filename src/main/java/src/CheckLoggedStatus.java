package src;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Tells whether the request belongs to a logged-in session: one whose attribute "loggedIn" is
 * Boolean.TRUE, as the login servlet sets it.
 */
public class CheckLoggedStatus {

	public boolean isLoggedIn(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		return session != null && Boolean.TRUE.equals(session.getAttribute("loggedIn"));
	}
}
