/*
 * Handles the form that creates a new connectivity adapter (CA) and answers plain GET requests by
 * sending the user back to the login page. A POST checks the login, the form values and the
 * adapter count. It then copies the chosen profile's template configuration into a new
 * "CA4000_<name>" component in the configuration database and asks CBStarter to start it with an
 * ADD_CA_REQUEST. On success it may run amo_config.sh and switches offered mode on or off for the
 * link pair. Every outcome is written to a ServletResult kept in the session, and the user always
 * ends on dashboard.jsp.
 */
package cgn.cbadmin.servlet;

import AdminMessages.AdminMessagesC.AddCaRequest;
import AdminMessages.AdminMessagesC.AdminMessage;
import AdminMessages.AdminMessagesC.CaEntry;
import AdminMessages.AdminMessagesC.GetCaListResponse;
import AdminMessages.AdminMessagesC.KeyValuePair;
import AdminMessages.AdminMessagesC.MessageType;
import AdminMessages.AdminMessagesC.ResponseAck;

import cgn.cbadmin.bean.CommandRunnerBean;
import cgn.cbadmin.bean.GetCaListBean;
import cgn.cbadmin.bean.V6MarkerBean;
import cgn.cbadmin.exception.ScriptRunException;
import cgn.cbadmin.util.LinkPair;
import cgn.cbadmin.util.ServletResult;
import cgn.cbadmin.util.State;
import cgn.config.message.ConfigMsg.ConfigurationEntry;
import cgn.config.message.ConfigMsg.SetMode;
import cgn.csta.configdbclient.ConfigDBClient;
import cgn.csta.configdbclient.exception.ConfigDBException;
import cgn.csta.proto.admin.CBStarterClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import src.AppCloudLink;
import src.CaUtil;
import src.CheckLoggedStatus;
import src.JSPFormValidator;
import src.JSPFormValidator.AclLinkPairStatusType;

public class AddNewCAServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(AddNewCAServlet.class);

	private static Hashtable<String, LinkPair> linkPairs = new Hashtable<String, LinkPair>();

	/**
	 * Any GET leaves a login message in a new or existing session and redirects to index.jsp, so
	 * adapters can only be created through the POST form.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession s = request.getSession(true);
		s.setAttribute("AuthServletResponse", "Log in please!");
		response.sendRedirect("index.jsp");

	}

	/**
	 * The checks run in a fixed order: login, required link fields, adapter count, name length,
	 * name uniqueness, link pair availability, numeric ranges. Each failing check adds an error
	 * and redirects before anything is written to the configuration database.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		CheckLoggedStatus c = new CheckLoggedStatus();
		if (!c.isLoggedIn(request)) {
			response.sendRedirect("index.jsp?errorMsg=Log in please!");
			return;
		}

		String newCA_profile = request.getParameter("newCA_profile");

		String caName = CaUtil.getNewCaName(request);
		String gwLinkId = request.getParameter("newCA_link");
		String gwSubapplId = request.getParameter("newCA_subapp");
		// Default ACL server address passed to the link pair check, unless the profile template
		// holds an ACL_SERVER_IP_ADDR entry, which then replaces it.
		String aclServerIpAddr = "192.0.2.3";

		Boolean cloudlinkProfileSelected = false;
		if (newCA_profile.equals("profile_cloudlink")) {
			cloudlinkProfileSelected = true;
		}

		logger.debug("New CA with ->Profile ID: " + newCA_profile + " ->name: " + caName + " ->link: " + gwLinkId + " ->subapp: " + gwSubapplId);

		HttpSession s = request.getSession(false);
		ServletResult servletResult = new ServletResult();
		// The result object goes into the session before the first redirect, so dashboard.jsp can
		// show the messages added later in this request.
		s.setAttribute("servletResult", servletResult);

		if (gwLinkId == null || gwSubapplId == null) {
			servletResult.addError("Link or sub app link is empty. These are mandatory parameters.");
			response.sendRedirect("dashboard.jsp");
			return;
		}

		try {
			// The adapter count comes from CBStarter. If it gives no usable reply, getCaListSize
			// throws IOException and the request ends with "No connection to CBStarter."
			int caListSize = getCaListSize();
			logger.debug("Connectivity adapters size: " + caListSize);
			if (caListSize >= CommandRunnerBean.allowedCbdriverNum()) {
				logger.error("Can't create new connectivity adapter. Maximum size reached.");
				servletResult.addError("Maximum number of connectivity adapters reached. Please delete one before creating a new!");
				response.sendRedirect("dashboard.jsp");
				return;
			}

			CBStarterClient cbStarterClient = new CBStarterClient();

			// Names longer than 40 characters are rejected before the name is compared with
			// existing adapters.
			if (caName.length() > 40) {
				servletResult.addError("Error occured during adding Connectivity Adapter! Name is too long!");
			} else if (!isAllowedCAName(caName)) {
				servletResult.addError("Error occured during adding Connectivity Adapter!<br>This Connectivity Adapter Name is in use!");
			} else {

				ConfigDBClient configDBClient = new ConfigDBClient("cbadmin");

				// Loads the template entries for the chosen profile from the "ca4000_temp"
				// configuration. They become the starting configuration of the new adapter.
				List<ConfigurationEntry> defaultConfigurationEntries = configDBClient.getAllConfiguration(newCA_profile, "ca4000_temp");
				List<ConfigurationEntry> configurationEntries = new ArrayList<ConfigurationEntry>();

				Boolean offeredModeNeeded = false;
				String profileName = "";
				// Each template entry is copied with its flags. GW_LINK_ID and GW_SUBAPPL_ID take
				// the form values instead of the template values. The same pass also reads the ACL
				// server address, the offered mode switch (only the value "1" turns it on) and the
				// display form of the profile name.
				for (ConfigurationEntry defaultConfigurationEntry : defaultConfigurationEntries) {

					if (defaultConfigurationEntry.getName().equals("ACL_SERVER_IP_ADDR")) {
						aclServerIpAddr = defaultConfigurationEntry.getValue();
					}

					if (defaultConfigurationEntry.getName().equals("GW_LINK_ID")) {
						ConfigurationEntry configurationEntry =
								ConfigurationEntry.newBuilder().setName(defaultConfigurationEntry.getName()).setValue(gwLinkId).setFlags(defaultConfigurationEntry.getFlags())
										.build();
						configurationEntries.add(configurationEntry);
					} else if (defaultConfigurationEntry.getName().equals("GW_SUBAPPL_ID")) {
						ConfigurationEntry configurationEntry =
								ConfigurationEntry.newBuilder().setName(defaultConfigurationEntry.getName()).setValue(gwSubapplId).setFlags(defaultConfigurationEntry.getFlags())
										.build();
						configurationEntries.add(configurationEntry);
					} else {
						ConfigurationEntry configurationEntry =
								ConfigurationEntry.newBuilder().setName(defaultConfigurationEntry.getName()).setValue(defaultConfigurationEntry.getValue())
										.setFlags(defaultConfigurationEntry.getFlags()).build();
						configurationEntries.add(configurationEntry);
					}

					if (defaultConfigurationEntry.getName().equals("OFFERED_MODE_NEEDED") && defaultConfigurationEntry.getValue().equals("1")) {
						offeredModeNeeded = true;
					}
					if (defaultConfigurationEntry.getName().equals("PROFILE_NAME")) {
						profileName = convertProfileName(defaultConfigurationEntry.getValue());
					}
				}

				// For the cloudlink profile, every pair from AppCloudLink's map is appended as an
				// extra entry, built without flags.
				if (cloudlinkProfileSelected) {
					AppCloudLink cld_app = new AppCloudLink();

					Map<String, String> cldDBMap = cld_app.getAppDBMap();
					Iterator<String> cldDBItr = cldDBMap.keySet().iterator();

					while (cldDBItr.hasNext()) {
						String cld_app_key = cldDBItr.next();
						ConfigurationEntry configurationEntry = ConfigurationEntry.newBuilder().setName(cld_app_key).setValue(cldDBMap.get(cld_app_key)).build();
						configurationEntries.add(configurationEntry);
					}

				}

				JSPFormValidator validator = new JSPFormValidator();
				// This availability check runs before the numeric range check below. It uses the
				// ACL address taken from the template, or the default if the template has none.
				AclLinkPairStatusType status = validator.getAclLinkPairStatus(caName, gwLinkId, gwSubapplId, aclServerIpAddr);
				if (status == AclLinkPairStatusType.GW_LINK_ID_IN_USE) {
					servletResult.addError("PBX Link Number is in use, please use an other one!");
					response.sendRedirect("dashboard.jsp");
					return;
				} else if (status == AclLinkPairStatusType.GW_SUBAPPL_ID_IN_USE) {
					servletResult.addError("PBX Sub-App Number is in use, please use an other one!");
					response.sendRedirect("dashboard.jsp");
					return;
				}

				int parsedLinkId = 0;
				int parsedSubapplId = 0;

				// If parsing fails, the value stays 0, which the range check then rejects. For
				// example, link "abc" gives 0, which is below 1 and produces the link range error.
				// A valid link with sub-app "x" gives sub-app 0 and produces the sub-app error.
				try {
					parsedLinkId = Integer.parseInt(gwLinkId);
					parsedSubapplId = Integer.parseInt(gwSubapplId);
				} catch (Exception e) {

				}
				if (parsedLinkId < 1 || parsedLinkId > 49) {
					servletResult.addError("PBX Link Number is not in allowed range. (1-49)");
					response.sendRedirect("dashboard.jsp");
					return;
				} else if (parsedSubapplId < 17 || parsedSubapplId > 32) {
					servletResult.addError("PBX Sub-App Number is not in allowed range. (17-32)");
					response.sendRedirect("dashboard.jsp");
					return;
				}

				// The component is created first, and its id is then looked up by type and name.
				// If writing the configuration fails, the component is deleted again, so no empty
				// adapter stays registered.
				configDBClient.addComponent("CA4000_" + caName, "ca4000");
				int componentId = configDBClient.getComponent("ca4000", "CA4000_" + caName).getIdComponent();
				if (!configDBClient.setConfiguration(configurationEntries, SetMode.SET_MODE_KEEP, componentId)) {
					configDBClient.deleteComponent(componentId);
					servletResult.addError("Error occured during adding Connectivity Adapter!");
					response.sendRedirect("dashboard.jsp");
					return;
				}
				// The request carries only the component name. The list of new values stays empty
				// because the configuration was already written above.
				List<KeyValuePair> keyValuePairList = new ArrayList<KeyValuePair>();
				AddCaRequest addCaRequest = AddCaRequest.newBuilder().clear().setName("CA4000_" + caName).addAllNewValues(keyValuePairList)
						.build();
				AdminMessage adminMessage = AdminMessage.newBuilder().clear().setMessageType(MessageType.ADD_CA_REQUEST).setAddCaRequest(addCaRequest).build();

				AdminMessage receivedMessage = cbStarterClient.sendMessage(adminMessage);

				// Success needs a reply that is non-null, of type ADD_CA_RESPONSE and acknowledged
				// with ACK_GOOD. Any other reply only adds an error and leaves the database
				// component in place.
				if (receivedMessage != null && receivedMessage.getMessageType() == MessageType.ADD_CA_RESPONSE && receivedMessage.getResponseAck() == ResponseAck.ACK_GOOD) {
					servletResult.addInfo("Connectivity Adapter successfully added!");

					if (!newCA_profile.equals("default")) {
						servletResult.addInfo("Profile " + profileName + " was applied.");
					}

					// The script runs only when V6MarkerBean reports V6. It receives the cloudlink
					// choice as its calllog switch.
					if (V6MarkerBean.isV6()) {
						runScript(gwLinkId, gwSubapplId, profileName, caName, s, cloudlinkProfileSelected);
						servletResult.addInfo("For RMX persistence, a manual update is needed: EXEC-UPDAT:UNIT=A1,SUSY=ALL; and EXEC-UPDAT:UNIT=BP,SUSY=ALL;");
					}

					// The link pair is built from the already validated numbers. After switching
					// on, the state is read back, so an unchanged PBX is reported as an error.
					// Switching off is reported as done as long as no ScriptRunException occurs.
					if (offeredModeNeeded) {
						logger.debug("Setting Offered Mode to ON");
						LinkPair linkPair = new LinkPair(parsedLinkId, parsedSubapplId);
						try {
							linkPair.setOfferedMode(State.ON);
							State offered_mode_state = linkPair.getOfferedMode();
							if (offered_mode_state == State.ON) {
								servletResult.addInfo("Offered mode enabled!");
							} else {
								servletResult.addError("Offered Mode could not be set! Please check your PBX configuration.");
							}
						} catch (ScriptRunException ex) {
							logger.error("Offered Mode could not be set! Please check your PBX configuration.");
							servletResult.addError("Offered Mode could not be set! Please check your PBX configuration.");
						}
					} else {
						logger.debug("Setting Offered Mode to OFF");
						LinkPair linkPair = new LinkPair(parsedLinkId, parsedSubapplId);
						try {
							linkPair.setOfferedMode(State.OFF);
							servletResult.addInfo("Offered mode disabled!");
						} catch (ScriptRunException ex) {
							logger.error("Offered Mode could not be modified! Please check your PBX configuration.");
							servletResult.addError("Offered Mode could not be modified! Please check your PBX configuration.");
						}
					}

				} else {
					servletResult.addError("Error occured during adding Connectivity Adapter!");
				}

			}
		} catch (IOException e) {
			logger.error("", e);
			servletResult.addError("No connection to CBStarter.");
		} catch (ConfigDBException e) {
			logger.error("", e);
			servletResult.addError("Error occured during connecting configDB.");
		}

		response.sendRedirect("dashboard.jsp");
	}

	/**
	 * Runs "sudo amo_config.sh link subapp profile amoName", adding "calllog" when the flag is
	 * set. Outcomes go into separate session attributes, not into the ServletResult.
	 */
	private void runScript(String gwLinkId, String gwSubapplId, String profileName, String caName, HttpSession s, Boolean calllog_enabled) {
		File file = new File(CaUtil.HOMEDIRECTORY + "bin/amo_config.sh");
		List<String> command = new ArrayList<String>();
		command.add("sudo");
		command.add(file.toString());
		command.add(gwLinkId);
		command.add(gwSubapplId);
		command.add(profileName);
		command.add(convertCANameForAMONAME(caName, profileName));
		if (calllog_enabled) {
			command.add("calllog");
		}

		ProcessBuilder pb = new ProcessBuilder(command);
		// Standard error is merged into standard output, so one read loop drains both. Reading the
		// output to the end before waitFor keeps the script from blocking on a full pipe.
		pb.redirectErrorStream(true);

		// Stays -1 if the script cannot be started or waiting is interrupted. None of the exit
		// code branches below match -1, so only the exception message is shown.
		int scriptRc = -1;

		try {

			Process shell = pb.start();
			BufferedReader output = new BufferedReader(new InputStreamReader(shell.getInputStream()));
			for (String line = output.readLine(); line != null; line = output.readLine()) {
				logger.info(line);
			}
			output.close();
			scriptRc = shell.waitFor();

		} catch (Exception e) {
			logger.error("amo_config.sh could not be run", e);
			s.setAttribute("servletResponseError", "Warning: assistant is not available: " + e);
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
		}

		// Exit codes are mapped as follows: 5 is a notice that the pair may already be configured,
		// 1 to 4 are file system errors, and 200 or more mean the assistant is unavailable. Code 0
		// and codes 6 to 199 set nothing.
		if (scriptRc == 5) {
			s.setAttribute("servletResponseWarning", "Notification: this ACL link pair may have already been configured.");
		}

		else if (scriptRc <= 4 && scriptRc >= 1) {
			s.setAttribute("servletResponseWarning", "Error: cannot access to the file system, exit code: " + scriptRc + "<br/>"
					+ "Please provide the current CSTA VM image and the logs for the development for further investigation.");
		} else if (scriptRc >= 200) {
			s.setAttribute("servletResponseError", "Warning: assistant is not available, exit code: " + scriptRc);
		}

	}

	/**
	 * Compares the name with the "CA4000_" prefix against each existing adapter, ignoring case. A
	 * null list lets any name through.
	 */
	private boolean isAllowedCAName(String caName) throws IOException {
		GetCaListBean caListBean = new GetCaListBean();
		List<CaEntry> caList = caListBean.getCAList();

		if (caList != null) {
			for (CaEntry entry : caList) {
				if (entry.getName().equalsIgnoreCase("CA4000_" + caName)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Sends a GET_CA_LIST_REQUEST and returns the number of entries. A null reply or a reply of
	 * another type is turned into an IOException.
	 */
	public int getCaListSize() throws IOException {
		CBStarterClient cbStarterClient = new CBStarterClient();
		AdminMessage am = AdminMessage.newBuilder().clear().setMessageType(MessageType.GET_CA_LIST_REQUEST).build();
		AdminMessage receivedMessage = cbStarterClient.sendMessage(am);
		if (receivedMessage != null && receivedMessage.getMessageType() == MessageType.GET_CA_LIST_RESPONSE) {

			GetCaListResponse getCaListResponse = receivedMessage.getGetCaListResponse();

			List<CaEntry> caEntryList = getCaListResponse.getCaEntryList();

			return caEntryList.size();
		}
		throw new IOException("Response is null.");
	}
	
	/**
	 * Replaces each '-' with '/' and each '_' with ' '. For example, "A-B_C" becomes "A/B C".
	 */
	public String convertProfileName(String profileName) {
		if (profileName.contains("-")) {
			profileName = profileName.replace('-', '/');
		}
		if (profileName.contains("_")) {
			profileName = profileName.replace('_', ' ');
		}
		return profileName;
	}
	
	// Shortens the CA name so that "<profile> - <name>" fits into 48 characters
	public static String convertCANameForAMONAME(String caName, String profileName) {
		// Commas in the name are turned into underscores before the length is measured.
		caName = caName.replace(',', '_');
		
		String amoCaName = profileName + " - " + caName;
		
		// Only the name is shortened. For example, profile "Standard" (8 characters) and a
		// 40-character name give 8 + 3 + 40 = 51 characters. The substring from 11 to 48 then
		// keeps the name's first 37 characters, so the combined text is exactly 48.
		if (amoCaName.length() > 48) {
			caName = amoCaName.substring(profileName.length() + 3, amoCaName.length() - (amoCaName.length() - 48));
		}
		
		return caName;
	}
	
}
