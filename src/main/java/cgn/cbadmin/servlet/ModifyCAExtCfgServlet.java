package cgn.cbadmin.servlet;

import AdminMessages.AdminMessagesC;

import cgn.cbadmin.bean.CommandRunnerBean;
import cgn.cbadmin.util.ServletResult;
import cgn.config.message.ConfigMsg;
import cgn.csta.configdbclient.ConfigDBClient;
import cgn.csta.configdbclient.exception.ConfigDBException;
import cgn.csta.proto.admin.CBStarterClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import src.CaConfig;
import src.CaConfigEntry;
import src.CheckLoggedStatus;

/**
 * This servlet class is used for processing modify CA extended parametes
 * action.
 */
@SuppressWarnings("serial")
public class ModifyCAExtCfgServlet extends HttpServlet {

	private static final Logger logger = Logger
			.getLogger(ModifyCAExtCfgServlet.class);

	/**
	 * Method called when servlet recieve a GET request.
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		HttpSession s = request.getSession(true);
		s.setAttribute("AuthServletResponse", "Log in please!");
		response.sendRedirect("index.jsp");
	}

	/**
	 * Method called when servlet recieve a POST request.
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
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

		try {
			// get CA name
			String caName = request.getParameter("caName");
			String profileName = request.getParameter("profileName");			

			// used configuration parameters
			List<ConfigMsg.ConfigurationEntry> configurations = new ArrayList<ConfigMsg.ConfigurationEntry>();
			// used UC functionality in request
			List<String> actualUcFunctionality = new ArrayList<String>();
			
			if(request.getParameterValues("extFunctionality") != null){
				actualUcFunctionality = Arrays
					.asList(request.getParameterValues("extFunctionality"));
			}
			
			// set parameter value if UC functionality changed
			for (String name : CaConfigEntry.ucFunctionality) {
				setValueIfChanged(name, actualUcFunctionality, request,
						configurations);
			}
			// if any parameter changed
			if (configurations.size() > 0) {
				ConfigDBClient configDBClient = new ConfigDBClient("cbadmin");
				int componentId = configDBClient.getComponent("ca4000",
						caName).getIdComponent();
				if (configDBClient.setConfiguration(configurations,
						ConfigMsg.SetMode.SET_MODE_KEEP, componentId)) {
					// show CA modiffed info
					servletResult
							.addInfo("Connectivity Adapter successfully modified");
					
					// START PROFILE CHANGED
					// get if profile is changed after modifying of CA extended configuration
					Boolean isProfileChanged = getProfileIsChanged(profileName, caName);					
					List<ConfigMsg.ConfigurationEntry> newConfig = new ArrayList<ConfigMsg.ConfigurationEntry>();
					String profile_changed = isProfileChanged ? "1" : "0";
					ConfigMsg.ConfigurationEntry configurationEntry = ConfigMsg.ConfigurationEntry
							.newBuilder().setName("PROFILE_CHANGED")
							.setValue(profile_changed).build();
					newConfig.add(configurationEntry);
					// update PROFILE_CHANGED parameter in ConfigDB
					if (!newConfig.isEmpty()) {
							ConfigDBClient new_configDBClient = new ConfigDBClient(
									"cbadmin");
							int new_componentId = new_configDBClient
									.getComponent("ca4000", caName)
									.getIdComponent();
							if (configDBClient.setConfiguration(newConfig,
									ConfigMsg.SetMode.SET_MODE_KEEP, new_componentId)) {
								logger.debug("PROFILE CHANGED updated");
							}
						
					} else {
						logger.debug("Profile was not changed");
					}
					// END PROFILE CHANGED
					// stop and start CA if it is running

					Boolean isRunning = false;
					//get status running on the CA we are changing profile on
					ArrayList<CaConfig> caRunList = CommandRunnerBean.getAllRunningCA();
					for(CaConfig caRunConf : caRunList){
						if(caRunConf.getCaName().equals(caName)){
							isRunning = true;
						}
					}	
					if(isRunning){
						// stop CA
						try {
							if (stopCa(caName)) {
								// start CA
								try {
									if (startCa(caName)) {
										// show info CA started succesfully
										servletResult
												.addInfo("Connectivity Adapter successfully restarted!");
									} else {
										// show CA starting error messsage
										servletResult
												.addError("Connectivity Adapter could not be started!");
									}
								} catch (IOException e) {
									// show CA starting error messsage
									servletResult
											.addError("Connectivity Adapter could not be started!"
													+ "No connection to CBStarter.");
								}
							} else {
								// show CA stopping error messsage
								servletResult
										.addError("Connectivity Adapter could not be stopped!");
							}
						} catch (IOException e) {
							// show CA stopping error messsage
							servletResult
									.addError("Connectivity Adapter could not be stopped!"
											+ "No connection to CBStarter.");
						}
					}
				}

			}
		} catch (ConfigDBException e) {
			// show ConfigDB error message
			servletResult
					.addError("Error occured during connecting configDB.");
		}
		response.sendRedirect("dashboard.jsp");
	}

	/**
	 * This method sets value if changed. If parameters name is in actual
	 * parameter, than value is 1, else is 0.
	 * 
	 * @param name
	 *            Parameter name.
	 * @param actual
	 *            Actual set parameters.
	 * @param req
	 *            Servlet request.
	 * @param configurationEntries
	 *            List of configuration entries to set.
	 * 
	 * @return Return true, if the parameter was changed.
	 */
	private boolean setValueIfChanged(String name, List<String> actual,
			HttpServletRequest req,
			List<ConfigMsg.ConfigurationEntry> configurationEntries) {
		int newValue = actual.contains(name) ? 1 : 0;
		int oldValue = Integer.parseInt(req.getParameter("old_" + name));
		logger.debug("name = " + name);
		logger.debug("new value = " + newValue);
		logger.debug("old value = " + oldValue);
		if (newValue != oldValue) {
			ConfigMsg.ConfigurationEntry configurationEntry = ConfigMsg.ConfigurationEntry
					.newBuilder().setName(name).setValue(newValue + "").build();
			configurationEntries.add(configurationEntry);
			return true;
		}
		return false;
	}

	/**
	 * This method starts Connectivity Adapter with given name.
	 * 
	 * @param caName
	 *            Connectivity Adapter name.
	 * @return If CA was started good, returned value is true. Otherwise returns
	 *         false.
	 * @throws IOException
	 */
	private boolean startCa(String caName) throws IOException {
		boolean returnValue = false;
		// start CA
		CBStarterClient cbStarterClient = new CBStarterClient();
		AdminMessagesC.StartCaRequest startCARequest = AdminMessagesC.StartCaRequest.newBuilder().clear()
				.setName(caName).build();
		AdminMessagesC.AdminMessage adminMessage = AdminMessagesC.AdminMessage.newBuilder()
				.clear().setMessageType(AdminMessagesC.MessageType.START_CA_REQUEST)
				.setStartCaRequest(startCARequest).build();
		AdminMessagesC.AdminMessage receivedMessage = cbStarterClient.sendMessage(adminMessage);
		if (receivedMessage != null
				&& receivedMessage.getMessageType() == AdminMessagesC.MessageType.START_CA_RESPONSE
				&& receivedMessage.getResponseAck() == AdminMessagesC.ResponseAck.ACK_GOOD) {
			returnValue = true;
		}
		return returnValue;
	}

	/**
	 * This method stops Connectivity Adapter with given name.
	 * 
	 * @param caName
	 *            Connectivity Adapter name.
	 * @return If CA was stopped good, returned value is true. Otherwise returns
	 *         false.
	 * @throws IOException
	 */
	private boolean stopCa(String caName) throws IOException {
		boolean returnValue = false;
		// stop CA
		CBStarterClient cbStarterClient = new CBStarterClient();
		AdminMessagesC.StopCaRequest stopCARequest = AdminMessagesC.StopCaRequest.newBuilder().clear()
				.setName(caName).build();
		AdminMessagesC.AdminMessage adminMessage = AdminMessagesC.AdminMessage.newBuilder()
				.clear().setMessageType(AdminMessagesC.MessageType.STOP_CA_REQUEST)
				.setStopCaRequest(stopCARequest).build();
		AdminMessagesC.AdminMessage receivedMessage = cbStarterClient.sendMessage(adminMessage);
		if (receivedMessage != null
				&& receivedMessage.getMessageType() == AdminMessagesC.MessageType.STOP_CA_RESPONSE
				&& receivedMessage.getResponseAck() == AdminMessagesC.ResponseAck.ACK_GOOD) {
			returnValue = true;
		}
		return returnValue;
	}
	
	
	/**
	 * This method decides, whether profile was changed, after user have changed parameters on CA details page
	 * 
	 * @param profileName
	 *            Profile name.
	 * @param caName
	 *            Connectivity Adapter name.
	 *            
	 * @return Returns true, if profile was changed
	 */	
	public Boolean getProfileIsChanged(String profileName, String caName) throws ConfigDBException {
		// get all profiles
		Map<String, String> profile = getProfileMap();
		// get all parameters for profile
		Map<String, String> profileConfig = getProfileConfigMap(profile.get(profileName));
		// get all parameters for CA
		Map<String, String> caConfig = getCAConfigMap(caName);
		// Returned value
		Boolean profileChanged = false;
		// Parameter starting names of these names wont be in default profile
		String[] exceptions = { "MAX_LOG_SIZE", "APP_NAME_", "GLOBAL_TRIGGER_", "PRIV_DATA_VERSION_", "REVERSE_FILTER_", "TCP_PORT_", "TCP_PORT_TYPE_", "USE_EXTERNAL_DNIS_"};

			//Go through CA parameters and compare them with profile parameters.
			for (String caParamName : caConfig.keySet()) {
				// these parameters does not have to be in profile
				if (!caParamName.equals("ACL_SERVER_IP_ADDR")
						&& !caParamName.equals("PROFILE_CHANGED")
						&& !caParamName.startsWith("GW_")
						&& !caParamName.equals("MAX_LOG_SIZE")
						&& !caParamName.equals("MAX_TRACE_SIZE")
					) {
					if (profileConfig.get(caParamName) == null) {
						boolean isException = false;
						for (String exc : exceptions) {
							if (caParamName.startsWith(exc)) {
								isException = true;
							}
						}
						if (!isException) {
							profileChanged = true;
							continue;
						}

					} else {
						if (!profileConfig.get(caParamName).equals(
								caConfig.get(caParamName))) {
							// parameter value is different to default profiles
							// configuration parameter value
							profileChanged = true;
						}
					}

				}

			}
			//Go through profile parameters and compare them with CA paramters
			for (String profileParamName : profileConfig.keySet()) {		

				// parameter does not exist in CA configuration
				if (caConfig.get(profileParamName) == null) {
					profileChanged = true;
				}

			}
		
		return profileChanged;
		
	}
	
	
	/**
	 * This method returns a HashMap containing all possible profile names and their relevant configuration tables.
	 * 
	 * @return Returns HashMap<String profileName, String configurationTable>
	 */
	private Map<String, String> getProfileMap() throws ConfigDBException {
		Map<String, String> profileMap = new HashMap<String, String>();
		try{
			// get all ca4000_temps components from DB
			ConfigDBClient configDBClient = new ConfigDBClient("cbadmin");
			List<ConfigMsg.ComponentEntry> components = configDBClient.getComponents(configDBClient.getComponentTypeId("ca4000_temp"));
			// for every profile
			for(ConfigMsg.ComponentEntry componentEntry : components){
				String profileTable = componentEntry.getName();
				String profileName = "";
				List<ConfigMsg.ConfigurationEntry> profileConfigurationEntries = 
						configDBClient.getAllConfiguration(profileTable, "ca4000_temp");
				
				// find profile name
				for(ConfigMsg.ConfigurationEntry profileConfigurationEntry : profileConfigurationEntries){
					if(profileConfigurationEntry.getName().equals("PROFILE_NAME"))
						profileName = profileConfigurationEntry.getValue();
				}
				profileMap.put(profileName, profileTable);
			}
		}
		catch(ConfigDBException ex){
			logger.error("ConfigDBException: ", ex);
			throw ex;
		}
		return profileMap;
	}
		
	
	/**
	 * This method returns a HashMap containing all relevant profiles configuration paramaters.
	 * 
	 * @param profileTable
	 *            Profile table
	 *            
	 * @return Returns HashMap<String configurationParameterName, String configurationParameterValue>
	 */
	private Map<String, String>getProfileConfigMap(String profileTable){
			
		// Map that will contain all paramaters connected to this profile
		Map<String, String> profileConfigMap = new HashMap<String, String>();
		try{
			// get all configuration parameters of this profile
			ConfigDBClient configDBClient_profile = new ConfigDBClient("cbadmin");
			List<ConfigMsg.ConfigurationEntry> defaultConfigurationEntries = 
					configDBClient_profile.getAllConfiguration(profileTable, "ca4000_temp");
			for(ConfigMsg.ConfigurationEntry defaultConfigurationEntry : defaultConfigurationEntries){
				profileConfigMap.put(defaultConfigurationEntry.getName(), defaultConfigurationEntry.getValue());
			}
		}
		catch(ConfigDBException ex){
			logger.error("ConfigDBException: ", ex);
		}
		return profileConfigMap;
	}
	
	/**
	 * This method returns a HashMap containing all relevant CA's configuration paramaters.
	 * 
	 * @param caName
	 *            CA name
	 *            
	 * @return Returns HashMap<String configurationParameterName, String configurationParameterValue>
	 */
	private Map<String, String> getCAConfigMap(String caName) throws ConfigDBException {
		Map<String, String> currentConfig = new HashMap<String, String>();
		try{
			// get all configuration parameters for CA
			ConfigDBClient configDBClient_profile = new ConfigDBClient("cbadmin");
			List<ConfigMsg.ConfigurationEntry> currentConfigurationEntries = 
					configDBClient_profile.getAllConfiguration(caName, "ca4000");
			for(ConfigMsg.ConfigurationEntry currentConfigurationEntry : currentConfigurationEntries){
				currentConfig.put(currentConfigurationEntry.getName(), currentConfigurationEntry.getValue());
			}
		}		
		catch(ConfigDBException ex){
			logger.error("ConfigDBException: ", ex);
			throw ex;
		}
		return currentConfig;
	}
}
