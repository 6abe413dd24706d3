/*
 * Deletes one application from a CA's configuration on GET. The application number is the last
 * character of appId; the CA's current configuration entries are copied without that application's
 * eight per-application keys, and the remaining list is passed to ConfigDBClient.setConfiguration
 * with SET_MODE_DELETE. Only if that call returns true is a ConfigChangeRequest sent to the
 * CBDriver on caPort. Each outcome becomes a message in the session ServletResult shown after the
 * redirect to dashboard.jsp; POST only redirects to the login page.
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
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import src.CaUtil;
import src.CheckLoggedStatus;

public class CaAppDeleteServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Wraps the request in an AdminMessage of type CONFIG_CHANGE_REQUEST and sends it through a
	 * CBDriverClient on the given port; true only for a non-null CONFIG_CHANGE_RESPONSE carrying
	 * ACK_GOOD, false for any other reply, while an IOException from the client propagates to the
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
			return;
		}

		HttpSession session = request.getSession(false);
		ServletResult servletResult = new ServletResult();
		session.setAttribute("servletResult", servletResult);

		if (session == null) {
			response.sendRedirect("index.jsp");
			return;
		}

		String caName = CaUtil.getCaName(request);
		String appId = request.getParameter("appId");
		// A missing or non-numeric caPort makes parseInt throw NumberFormatException, which this
		// method does not catch.
		int cbDriverPort = Integer.parseInt(request.getParameter("caPort"));
		// Only the last character identifies the application, e.g. appId "app3" gives appNumber
		// "3".
		String appNumber = appId.substring(appId.length() - 1, appId.length());

		List<ConfigMsg.ConfigurationEntry> configurationEntries = new ArrayList<ConfigMsg.ConfigurationEntry>();
		ConfigDBClient configDBClient = new ConfigDBClient("cbadmin");
		try {
			// all entries for a given ca
			List<ConfigMsg.ConfigurationEntry> oldConfigurationEntries = configDBClient.getAllConfiguration(caName,
			        "ca4000");
			List<String> forDelete = new ArrayList<String>();
			// These eight names, each suffixed with the app number, are the entries left out of
			// the list built below.
			forDelete.add("APP_NAME_" + appNumber);
			forDelete.add("TCP_PORT_" + appNumber);
			forDelete.add("GLOBAL_TRIGGER_" + appNumber);
			forDelete.add("REVERSE_FILTER_" + appNumber);
			forDelete.add("PRIV_DATA_VERSION_" + appNumber);
			forDelete.add("USE_EXTERNAL_DNIS_" + appNumber);
			forDelete.add("TCP_PORT_TYPE_" + appNumber);
			forDelete.add("TCP_ALLOWED_IP_" + appNumber);

			// Exclusion is by exact name, so for appNumber "3" the entry "TCP_PORT_3" is dropped
			// while "TCP_PORT_13" is kept.
			for (ConfigMsg.ConfigurationEntry configurationEntry : oldConfigurationEntries) {
				if (!forDelete.contains(configurationEntry.getName())) {
					configurationEntries.add(configurationEntry);
				}
			}

			// The request carries fixed values, TCP port -1 and a host id parsed from appNumber,
			// e.g. host id 3 for "3"; parseInt throws if that last character is not a digit.
			AdminMessagesC.ConfigChangeRequest configChangeRequest = AdminMessagesC.ConfigChangeRequest.newBuilder()
			        .clear().setGlobalTrigger(0)
			        .setReverseFilter(0).setAcseStatus(0)
			        .setTcpPortType(2).setPrivDataVersion(410).setPlUseExternalDnis(0)
			        .setTcpPort(-1)
			        .setHostId(Integer.parseInt(appNumber))
			        .setTcpAllowedIp("0.0.0.0").build();

			// The component id of the "ca4000" component named caName selects which component
			// setConfiguration writes to.
			ConfigMsg.ComponentEntry componentEntry = configDBClient.getComponent("ca4000", caName);

			if (configDBClient.setConfiguration(configurationEntries, ConfigMsg.SetMode.SET_MODE_DELETE,
			        componentEntry.getIdComponent())) {
				// The CA is notified only after the configuration write returned true, so both
				// failure texts below report the application as already deleted.
				try {
					if (sendConfigChangeRequestToCa4000(cbDriverPort, configChangeRequest)) {
						servletResult.addInfo("Application successfully deleted!");
					} else {
						servletResult.addError(
						        "Application deleted, but an error occurred while notifying the Connectivity Adapter. For changes to take effect, please restart the Connectivity Adapter!");
					}
				} catch (IOException e) {
					servletResult
					        .addError("Application deleted, but an error occurred while notifying the Connectivity Adapter. For changes to take effect, please restart the Connectivity Adapter! No connection to CBStarter.");
				}
			} else {
				servletResult.addError("Error occurred while deleting the application!");
			}

		} catch (ConfigDBException e) {
			servletResult.addError("Error occurred while connecting to configDB!");
		}

		response.sendRedirect("dashboard.jsp");
	}

	/**
	 * POST performs no deletion; it stores the login prompt and redirects.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
	        throws ServletException, IOException {
		HttpSession session = request.getSession(true);
		session.setAttribute("AuthServletResponse", "Log in please!");
		response.sendRedirect("index.jsp");
	}
}
