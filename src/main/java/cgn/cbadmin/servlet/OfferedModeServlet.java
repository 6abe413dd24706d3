/*
 * Reports or sets an offered-mode state for a link and sub-application pair, answering with a
 * small JSON status object. Both GET and POST first obtain a LinkPair through
 * getConnectivityAdapter. That method parses the link and subApp parameters with getIntValue and
 * keeps one LinkPair per name in a static table shared by all requests. GET reads the current
 * state, while POST sets it to ON or OFF and then reads it back. Parameter errors and
 * ScriptRunException messages are written as an HTML span instead of JSON.
 */
package cgn.cbadmin.servlet;

import cgn.cbadmin.exception.ScriptRunException;
import cgn.cbadmin.util.LinkPair;
import cgn.cbadmin.util.State;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class OfferedModeServlet extends HttpServlet {
	private static final long serialVersionUID = 1879060393343308479L;
	/**
	 * Shared by every request. Entries are added on first use and never removed, so each link and
	 * subApp combination keeps the same LinkPair object.
	 */
	private static Hashtable<String, LinkPair> linkPairs = new Hashtable<>();
	private static Logger log = Logger.getLogger(OfferedModeServlet.class);

	/**
	 * Returns null only after writing a warning or error to the response, so callers write nothing
	 * more in that case.
	 */
	private LinkPair getConnectivityAdapter(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		try {
			int link = getIntValue("Link", req.getParameter("link"));
			int subApp = getIntValue("SubApp", req.getParameter("subApp"));

			// These exact values get the undefined warning instead of a LinkPair.
			if (link == 100 || subApp == 50) {
				resp.getWriter().append("<span class=\"warning\">Link or subapp link isn't defined.</span>");
				resp.getWriter().close();
				return null;
			}

			// A stored pair is looked up by name first, and a new one is made and stored only when
			// none exists yet.
			LinkPair linkPair = linkPairs.get(LinkPair.getName(link, subApp));
			if (linkPair == null) {
				linkPair = new LinkPair(link, subApp);
				linkPairs.put(linkPair.getName(), linkPair);
			}

			return linkPair;
		} catch (IOException ex) {
			resp.getWriter().append("<span class=\"error\">" + ex.getMessage() + "</span>");
			resp.getWriter().close();
		}

		return null;
	}

	/**
	 * Turns both missing and non-numeric input into an IOException, so the single catch in
	 * getConnectivityAdapter handles both cases.
	 */
	private int getIntValue(String key, String value) throws IOException {
		log.trace(key + ": " + value);
		if (value == null || value.length() == 0) {
			throw new IOException("Error: " + key + " is null or empty.");
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException ex) {
			throw new IOException("Error: " + key + " is not a number.");
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		LinkPair linkPair = getConnectivityAdapter(req, resp);
		if (linkPair != null) {
			try {
				resp.setContentType("text/json; charset=UTF-8");
				String offeredMode = linkPair.getOfferedMode().toString();
				resp.getWriter().append("{\"status\":\"" + offeredMode + "\"}");
				log.info("Offered Mode " + linkPair.getName() + " : " + offeredMode);
				resp.getWriter().close();
			} catch (ScriptRunException ex) {
				resp.getWriter().append("<span class=\"error\">" + ex.getMessage() + "</span>");
				resp.getWriter().close();
			}
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		log.debug("Size: " + req.getParameterMap().size());

		LinkPair linkPair = getConnectivityAdapter(req, resp);
		if (linkPair != null) {
			try {
				log.debug("offeredMode: *" + req.getParameter("offeredMode") + "*");
				// Only the exact string ON turns the mode on. A missing parameter or a lowercase
				// on sets it OFF.
				if (req.getParameter("offeredMode") != null && req.getParameter("offeredMode").equals("ON")) {
					log.debug("Setting offered mode ON.");
					linkPair.setOfferedMode(State.ON);
				} else {
					log.debug("Setting offered mode OFF.");
					linkPair.setOfferedMode(State.OFF);
				}
				resp.setContentType("text/json; charset=UTF-8");
				// The reply shows the state read back after setting it, not the requested value.
				resp.getWriter().append("{\"status\":\"" + linkPair.getOfferedMode().toString() + "\"}");
				resp.getWriter().close();
			} catch (ScriptRunException ex) {
				resp.getWriter().append("<span class=\"error\">" + ex.getMessage() + "</span>");
				resp.getWriter().close();
			}
		}
	}
}
