/*
 * Loads and saves the settings of one application of a CA. GET collects the configuration entries
 * of the CA component whose names end in the app number taken from appId, stores them as
 * appAttribs together with caName in the session, and redirects to dashboard.jsp. POST checks the
 * TCP port through JSPFormValidator and the allowed IP against a dotted-quad pattern, then builds
 * entries only for the APP_NAME, TCP_PORT, TCP_ALLOWED_IP and USE_EXTERNAL_DNIS fields whose value
 * differs from the matching old_ field. It writes those entries with SET_MODE_KEEP and, if the
 * write returns true, notifies the CBDriver on editApp_caPort. POST outcomes go to the session
 * ServletResult.
 */
package cgn.cbadmin.servlet;

import AdminMessages.AdminMessagesC;

import cgn.cbadmin.util.ServletResult;
import cgn.config.message.ConfigMsg;
import cgn.csta.configdbclient.ConfigDBClient;
import cgn.csta.configdbclient.exception.ConfigDBException;
import cgn.csta.proto.admin.CBDriverClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import src.CaUtil;
import src.CheckLoggedStatus;
import src.JSPFormValidator;

public class CaAppModifyServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private final static Logger logger =
	        Logger.getLogger(CaAppModifyServlet.class);

	/**
	 * Sends the request as a CONFIG_CHANGE_REQUEST AdminMessage over CBDriverClient; true only for
	 * a non-null CONFIG_CHANGE_RESPONSE with ACK_GOOD, and an IOException propagates to the
	 * caller.
	 */
	private boolean sendConfigChangeRequestToCa4000(int cbDriverPort,
	        AdminMessagesC.ConfigChangeRequest configChangeRequest) throws IOException {

		boolean returnValue = false;

		CBDriverClient cbDriverClient = new CBDriverClient(cbDriverPort);
		AdminMessagesC.AdminMessage am = AdminMessagesC.AdminMessage.newBuilder().clear()
		        .setMessageType(AdminMessagesC.MessageType.CONFIG_CHANGE_REQUEST)
		        .setConfigChangeRequest(configChangeRequest).build();
		AdminMessagesC.AdminMessage receivedMessage = cbDriverClient.sendMessage(am);
		if (receivedMessage != null
		        && receivedMessage.getMessageType() == AdminMessagesC.MessageType.CONFIG_CHANGE_RESPONSE
		        && receivedMessage.getResponseAck() == AdminMessagesC.ResponseAck.ACK_GOOD) {
			returnValue = true;
		}
		return returnValue;

	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
	        throws ServletException, IOException {

		CheckLoggedStatus loggedStatus = new CheckLoggedStatus();
		if (!loggedStatus.isLoggedIn(request)) {

			response.sendRedirect("index.jsp?errorMsg=Log in please!");
		} else {

			HttpSession session = request.getSession(false);

			if (session == null) {
				response.sendRedirect("index.jsp");
				return;
			}

			String caName = CaUtil.getCaName(request);
			String appId = request.getParameter("appId");

			// Missing parameters skip the configDB lookup entirely and nothing is stored in the
			// session.
			if (caName == null || appId == null) {
				response.sendRedirect("dashboard.jsp");
				return;
			}

			// Only the last character identifies the application, e.g. appId "app2" gives "2".
			String appNumber = appId.substring(appId.length() - 1, appId.length());
			Map<String, String> appAttribs = new HashMap<String, String>();

			ConfigDBClient configDBClient = new ConfigDBClient("cbadmin");
			try {
				int componentId = configDBClient.getComponent("ca4000", caName).getIdComponent();
				List<ConfigMsg.ConfigurationEntry> configurationEntries =
				        configDBClient.getAllConfiguration(componentId, null);
				for (ConfigMsg.ConfigurationEntry configurationEntry : configurationEntries) {
					// Empty names are skipped first because substring on a zero-length name would
					// throw. Matching is on the final character alone, so with appNumber "2" both
					// "TCP_PORT_2" and "TCP_PORT_12" are collected.
					if (!configurationEntry.getName().equals("")
					        // TODO not good way to identify application
					        && configurationEntry.getName()
					                .substring(configurationEntry.getName().length() - 1,
					                        configurationEntry.getName().length())
					                .equals(appNumber)) {
						appAttribs.put(configurationEntry.getName(), configurationEntry.getValue());
					}
				}
				session.setAttribute("caName", caName);
				session.setAttribute("appAttribs", appAttribs);
			} catch (ConfigDBException e) {
				// A configDB failure is reported through servletResponseError rather than a
				// ServletResult, and caName and appAttribs are not set.
				logger.error("", e);
				session.setAttribute("servletResponseError", "Error occured during connecting to configDB!");
			}

			response.sendRedirect("dashboard.jsp");
		}
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
	        throws ServletException, IOException {

		CheckLoggedStatus loggedStatus = new CheckLoggedStatus();
		if (!loggedStatus.isLoggedIn(request)) {

			response.sendRedirect("index.jsp?errorMsg=Log in please!");
			return;
		}

		HttpSession session = request.getSession(false);
		ServletResult servletResult = new ServletResult();
		session.setAttribute("servletResult", servletResult);

		if (session == null) {
			response.sendRedirect("index.jsp");
			return;
		}

		String caName = request.getParameter("editApp_caName");
		// The CA name and port come from editApp_-prefixed form fields, while the application is
		// identified by the old appId.
		int cbDriverPort = Integer.parseInt(request.getParameter("editApp_caPort"));
		String appId = request.getParameter("appId");// old appId
		// Takes the last character of the old appId, e.g. "app4" gives "4".
		String appNumber = String.valueOf(appId.charAt((appId.length() - 1)));

		if (appNumber == null) {
			IOException e = new IOException();
			logger.error("Application number was null. Data was handled incorrectly.", e);
		}

		String tcpPort = request.getParameter("TCP_PORT");
		JSPFormValidator validator = new JSPFormValidator();

		try {
			// Any status other than FREE stops the request before any write; an IOException and a
			// NumberFormatException from the check each map to their own message below.
			if (validator.getTcpPortStatus(tcpPort, caName, appNumber) != JSPFormValidator.TcpPortStatusType.FREE) {
				servletResult.addError("TCP Port is already in use, please use another one!");
				response.sendRedirect("dashboard.jsp");
				return;
			}
		} catch (IOException e) {
			servletResult.addError("No connection to CBStarter.");
			response.sendRedirect("dashboard.jsp");
			return;
		} catch (NumberFormatException e) {
			servletResult.addError("TCP Port format is incorrect!");
			response.sendRedirect("dashboard.jsp");
			return;
		}

		String regex = "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}"
		        + "([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$";
		String allowedIP = request.getParameter("TCP_ALLOWED_IP");
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(allowedIP);
		if (!matcher.matches()) {
			// An invalid address is logged at fatal level and rejected before any configuration
			// entry is built.
			logger.fatal("JavaScript rule override! Invalid IP address provided : " + allowedIP);
			servletResult.addError("Invalid IP address provided for allowed IP!");
			response.sendRedirect("dashboard.jsp");
			return;
		}
		logger.debug("Valid IP provided : " + allowedIP);

		List<ConfigMsg.ConfigurationEntry> configurationEntries = new ArrayList<ConfigMsg.ConfigurationEntry>();

		// Each call compares a field with its old_ counterpart after removing all spaces, so a new
		// name "My App" against an old "MyApp" counts as unchanged.
		setValueIfChanged("APP_NAME", appNumber, request, configurationEntries);
		setValueIfChanged("TCP_PORT", appNumber, request, configurationEntries);
		setValueIfChanged("TCP_ALLOWED_IP", appNumber, request, configurationEntries);
		setValueIfChanged("USE_EXTERNAL_DNIS", appNumber, request, configurationEntries);

		// When no field changed, nothing is written and the CA is not notified; the page still
		// redirects.
		if (configurationEntries.size() > 0) {
			try {

				ConfigDBClient configDBClient = new ConfigDBClient("cbadmin");

				ConfigMsg.ComponentEntry componentEntry = configDBClient.getComponent("ca4000", caName);

				// The request always carries the submitted TCP_PORT, USE_EXTERNAL_DNIS and allowed
				// IP even when only one field changed; a non-numeric USE_EXTERNAL_DNIS makes
				// parseInt throw NumberFormatException, which this try does not catch.
				AdminMessagesC.ConfigChangeRequest configChangeRequest =
				        AdminMessagesC.ConfigChangeRequest.newBuilder().clear().setGlobalTrigger(0).setReverseFilter(0)
				                .setHostId(Integer.parseInt(appNumber)).setAcseStatus(0)
				                .setTcpPortType(2).setPrivDataVersion(410)
				                .setTcpPort(Integer.parseInt(request.getParameter("TCP_PORT")))
				                .setPlUseExternalDnis(Integer.parseInt(request.getParameter("USE_EXTERNAL_DNIS")))
				                .setTcpAllowedIp(allowedIP).build();

				// Only the changed entries are passed, with SET_MODE_KEEP.
				if (configDBClient.setConfiguration(configurationEntries, ConfigMsg.SetMode.SET_MODE_KEEP,
				        componentEntry.getIdComponent())) {

					// The CA is notified only after the write returned true, so both failure texts
					// report the change as already saved.
					try {
						if (sendConfigChangeRequestToCa4000(cbDriverPort, configChangeRequest)) {
							servletResult.addInfo("Application successfully modified");
						} else {
							servletResult.addError(
							        "Application modified, but an error occurred while notifying the Connectivity Adapter. For changes to take effect, please restart the Connectivity Adapter!");
						}
					} catch (IOException e) {
						servletResult
						        .addError("Application modified, but an error occurred while notifying the Connectivity Adapter. For changes to take effect, please restart the Connectivity Adapter! No connection to CBStarter.");
					}

				} else {
					servletResult.addError("Error occurred while modifying the application");
				}
			} catch (ConfigDBException e) {
				logger.error("", e);
				servletResult.addError("Error occurred while connecting to configDB.");
			}
		}

		response.sendRedirect("dashboard.jsp");
	}

	/**
	 * Adds a NAME_n entry holding the space-stripped new value when it differs from old_NAME; for
	 * example TCP_PORT with appNumber "2", new "5000" and old "4000" adds TCP_PORT_2=5000.
	 */
	private void setValueIfChanged(String name, String appNumber,
	        HttpServletRequest req, List<ConfigMsg.ConfigurationEntry> configurationEntries) {
		String newValue = req.getParameter(name).replaceAll(" ", "");
		String oldValue = req.getParameter("old_" + name).replaceAll(" ", "");
		if (newValue != null && !(newValue.equals(oldValue))) {
			ConfigMsg.ConfigurationEntry configurationEntry =
			        ConfigMsg.ConfigurationEntry.newBuilder().setName(name + "_" + appNumber).setValue(newValue).build();
			configurationEntries.add(configurationEntry);
		}
	}
}
