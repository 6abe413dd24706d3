/*
 * Adds an application to a named adapter on POST. It takes the lowest free application number from
 * the current configuration, checks that the TCP port is free and that the allowed IP is a dotted
 * IPv4 address, writes the numbered keys to the configuration database, then sends a
 * ConfigChangeRequest to the CB driver. Every outcome goes into a ServletResult in the session
 * before a redirect to dashboard.jsp; a missing login, session or adapter name leads to index.jsp
 * instead.
 */
package cgn.cbadmin.servlet;

import AdminMessages.AdminMessagesC;

import cgn.cbadmin.bean.GetCaConfigBean;
import cgn.cbadmin.util.ServletResult;
import cgn.config.message.ConfigMsg;
import cgn.csta.configdbclient.ConfigDBClient;
import cgn.csta.configdbclient.exception.ConfigDBException;
import cgn.csta.proto.admin.CBDriverClient;

import java.io.IOException;
import java.util.ArrayList;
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

public class AddNewCAAppServlet extends HttpServlet {

	private static final Logger logger = Logger.getLogger(AddNewCAAppServlet.class);

	/**
	 * GET never adds anything: it creates a session if needed, stores a login prompt and redirects
	 * to the login page.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession s = request.getSession(true);
		s.setAttribute("AuthServletResponse", "Log in please!");
		response.sendRedirect("index.jsp");
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		CheckLoggedStatus c = new CheckLoggedStatus();
		if (!c.isLoggedIn(request)) {
			response.sendRedirect("index.jsp?errorMsg=Log in please!");
			return;
		}

		HttpSession s = request.getSession(false);
		ServletResult servletResult = new ServletResult();
		if (s == null) {
			logger.debug("HTTP Session was null was null.");
			response.sendRedirect("index.jsp");
			return;
		}
		s.setAttribute("servletResult", servletResult);

		String caName = request.getParameter("newApp_caName");
		if (caName == null) {
			logger.debug("Connectivity Adapapter name was null.");
			response.sendRedirect("index.jsp");
			return;
		}

		// Stays 0 when slots 1 through CaUtil.maxAppNumbers are all taken, which is the "no free
		// slot" marker checked below.
		int nextAppNumber = 0;
		Map<String, String> apps = new GetCaConfigBean().getCaConfig(caName).getApps();

		int lowestValue = 1;
		// Stops at the first missing APP_NAME_n, so gaps are reused: with APP_NAME_1 and
		// APP_NAME_3 present, lowestValue ends at 2. If none is missing, the loop ends at
		// maxAppNumbers + 1 and the check below rejects it.
		for (lowestValue = 1; lowestValue <= CaUtil.maxAppNumbers; lowestValue++) {
			if (apps.get("APP_NAME_" + lowestValue) == null) {
				break;
			}
		}

		if (lowestValue <= CaUtil.maxAppNumbers) {
			nextAppNumber = lowestValue;
		}

		if (nextAppNumber == 0) {
			servletResult.addError("The maximum size of applications is reached!");
			response.sendRedirect("dashboard.jsp");
			return;
		}

		String tcpPort = request.getParameter("TCP_PORT");
		JSPFormValidator validator = new JSPFormValidator();
		try {
			// Anything other than FREE is rejected; a non-numeric port surfaces as
			// NumberFormatException and an IOException as a failed starter connection.
			if (validator.getTcpPortStatus(tcpPort, caName, nextAppNumber + "") != JSPFormValidator.TcpPortStatusType.FREE) {
				servletResult.addError("TCP Port is already in use, please use an other one!");
				response.sendRedirect("dashboard.jsp");
				return;
			}
		} catch (IOException e) {
			servletResult.addError("No connection to CBStarter.");
			response.sendRedirect("dashboard.jsp");
			return;
		} catch (NumberFormatException e1) {
			servletResult.addError("TCP Port format is incorrect!");
			response.sendRedirect("dashboard.jsp");
			return;
		}

		String regex = "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$";
		String allowedIP = request.getParameter("TCP_ALLOWED_IP");
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(allowedIP);
		// if IP exists not valid IP address and java script was not working
		if (!matcher.matches()) {
			logger.fatal("JavaScript rule override! Invalid IP address provided : " + allowedIP);
			servletResult.addError("Invalid IP address provided for allowed IP!");
			response.sendRedirect("dashboard.jsp");
			return;
		} else {
			logger.debug("Valid IP provided : " + allowedIP);
		}

		// Keys carry the app number as suffix, e.g. app 2 gets APP_NAME_2 and TCP_PORT_2; the
		// fixed defaults equal those set in the ConfigChangeRequest below.
		List<ConfigMsg.ConfigurationEntry> configurationEntries = new ArrayList<ConfigMsg.ConfigurationEntry>();
		setValue("APP_NAME", nextAppNumber, request, configurationEntries);
		setValue("USE_EXTERNAL_DNIS", nextAppNumber, request, configurationEntries);
		addKeyValuePair("TCP_PORT_" + nextAppNumber, tcpPort, configurationEntries);
		addKeyValuePair("TCP_ALLOWED_IP_" + nextAppNumber, allowedIP, configurationEntries);
		addKeyValuePair("GLOBAL_TRIGGER_" + nextAppNumber, "0", configurationEntries);
		addKeyValuePair("REVERSE_FILTER_" + nextAppNumber, "0", configurationEntries);
		addKeyValuePair("PRIV_DATA_VERSION_" + nextAppNumber, "410", configurationEntries);
		addKeyValuePair("TCP_PORT_TYPE_" + nextAppNumber, "2", configurationEntries);

		ConfigDBClient configDBClient;
		try {
			// Built before the database write, so a non-numeric TCP_PORT or USE_EXTERNAL_DNIS
			// fails with NumberFormatException before anything is stored; the host id is the new
			// app number.
			AdminMessagesC.ConfigChangeRequest configChangeRequest = AdminMessagesC.ConfigChangeRequest.newBuilder().clear().setGlobalTrigger(0).setReverseFilter(0)
					.setHostId(nextAppNumber).setAcseStatus(0).setTcpPortType(2).setPrivDataVersion(410)
					.setTcpPort(Integer.parseInt(tcpPort)).setPlUseExternalDnis(Integer.parseInt(request.getParameter("USE_EXTERNAL_DNIS")))
					.setTcpAllowedIp(allowedIP).build();

			int cbDriverPort = Integer.parseInt(request.getParameter("newApp_caPort"));

			configDBClient = new ConfigDBClient("cbadmin");
			ConfigMsg.ComponentEntry componentEntry = configDBClient.getComponent("ca4000", caName);
			// The adapter is notified only after the write succeeds; if notifying fails, the
			// stored entries stay and the user is told to restart.
			if (configDBClient.setConfiguration(configurationEntries, ConfigMsg.SetMode.SET_MODE_KEEP, componentEntry
					.getIdComponent())) {
				if (sendConfigChangeRequestToCa4000(cbDriverPort, configChangeRequest)) {
					servletResult.addInfo("Application successfully added");
				} else {
					servletResult
							.addError("Application added, but an error occured while notifying the Connectivity Adapter. For changes to take effect, please restart the Connectivity Adapter!");
				}
			} else {
				servletResult.addError("Error occured while adding new application");
			}
		} catch (ConfigDBException e) {
			servletResult.addError("Error occured while connecting to the configDB!");
		} catch (NumberFormatException e) {
			servletResult.addError("Error occured while adding new application");
		}
		response.sendRedirect("dashboard.jsp");
	}

	/**
	 * Stores a request parameter under name_appNumber with all spaces removed, so "My App" becomes
	 * "MyApp"; a missing parameter passes on as null.
	 */
	private void setValue(String name, int appNumber, HttpServletRequest req,
			List<ConfigMsg.ConfigurationEntry> configurationEntries) {
		String value = req.getParameter(name);
		if (value != null) {
			value = value.replaceAll(" ", "");
		}
		addKeyValuePair(name + "_" + appNumber, value, configurationEntries);
	}

	private void addKeyValuePair(String key, String value, List<ConfigMsg.ConfigurationEntry> configurationEntries) {
		ConfigMsg.ConfigurationEntry configurationEntry = ConfigMsg.ConfigurationEntry.newBuilder().setName(key).setValue(value).build();

		configurationEntries.add(configurationEntry);
	}

	/**
	 * True only for a non-null reply of type CONFIG_CHANGE_RESPONSE carrying ACK_GOOD; every other
	 * reply, and an IOException, gives false.
	 */
	private boolean sendConfigChangeRequestToCa4000(int cbDriverPort, AdminMessagesC.ConfigChangeRequest configChangeRequest) {
		try {
			boolean returnValue = false;
			CBDriverClient cbDriverClient = new CBDriverClient(cbDriverPort);
			AdminMessagesC.AdminMessage am = AdminMessagesC.AdminMessage.newBuilder().clear().setMessageType(AdminMessagesC.MessageType.CONFIG_CHANGE_REQUEST)
					.setConfigChangeRequest(configChangeRequest).build();

			AdminMessagesC.AdminMessage receivedMessage = cbDriverClient.sendMessage(am);

			if ((receivedMessage != null)
					&& (receivedMessage.getMessageType() == AdminMessagesC.MessageType.CONFIG_CHANGE_RESPONSE)
					&& (receivedMessage.getResponseAck() == AdminMessagesC.ResponseAck.ACK_GOOD)) {
				returnValue = true;
			}
			return returnValue;
		} catch (IOException e) {
			logger.error("", e);
			return false;
		}
	}
}
