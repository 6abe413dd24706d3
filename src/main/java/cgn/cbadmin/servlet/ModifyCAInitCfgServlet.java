/*
 * Handles the form that edits a connectivity adapter's link and sub-application numbers and can
 * also switch it to another configuration profile. A POST checks the login and parameters, reads
 * the adapter's stored settings, checks the numeric ranges and asks JSPFormValidator whether the
 * link pair is already used. It then collects changed ConfigurationEntry values, merges the chosen
 * profile into the stored set when a profile change is requested, and writes the collected list.
 * After that write it may run the AMO script, sets offered mode on or off, and restarts the
 * adapter if it was running. Every outcome is reported through a ServletResult in the session,
 * followed by a redirect to the dashboard.
 */
package cgn.cbadmin.servlet;

import AdminMessages.AdminMessagesC.AdminMessage;
import AdminMessages.AdminMessagesC.MessageType;
import AdminMessages.AdminMessagesC.ResponseAck;
import AdminMessages.AdminMessagesC.StartCaRequest;
import AdminMessages.AdminMessagesC.StopCaRequest;

import cgn.cbadmin.bean.CommandRunnerBean;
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
import src.CaUtil;
import src.CheckLoggedStatus;
import src.JSPFormValidator;

/**
 * Servlet with no fields of its own beyond the logger, so each request builds its own clients and
 * result object.
 */
public class ModifyCAInitCfgServlet extends HttpServlet {
   
    private static final Logger logger = Logger.getLogger(ModifyCAInitCfgServlet.class);

    /** 
     * Set a login message in the session and redirect to the dashboard
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // GET never changes anything; getSession(true) creates a session if needed so the message
        // can be stored before redirecting.
        HttpSession s = request.getSession(true);
        s.setAttribute("AuthServletResponse", "Log in please!");
        response.sendRedirect("dashboard.jsp");
    }

    /** 
     * Manage all modification related request and do the appropriate task:
     *   Check the request's data correctness
     *   Modify config in Config DB
     *   Apply the selected profile if requested
     *   Run the AMO config script
     *   Restart the CA if it is running
     *   
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
       
        //check login
        CheckLoggedStatus c = new CheckLoggedStatus();
        // Unauthenticated callers are sent to the login page before any session or parameter is
        // touched.
        if(!c.isLoggedIn(request)){
            response.sendRedirect("index.jsp?errorMsg=Log in please!");
            return;
        }
        
        HttpSession s = request.getSession(false);
        // The result object is put in the session before any check runs, so every later addError,
        // addInfo or addWarning call goes to the object the session holds.
        ServletResult servletResult = new ServletResult();
        
        s.setAttribute("servletResult", servletResult);
        if (s == null) {
            logger.debug("HTTP Session was null was null.");
            response.sendRedirect("index.jsp");
            return;
        }

        boolean runScript = false;

        String caName = request.getParameter("editCA_name");
        String gwLinkId = request.getParameter("editCA_link");
        String gwSubapplId = request.getParameter("editCA_subapp");
        String profile = request.getParameter("editCA_profile");
        String profileChange = request.getParameter("editCA_profileChange");
        logger.info("ModifyCAInitCfgServlet() called with parameters : caname=" + caName + " gwLinkId=" + gwLinkId
                + " gwSubapplId=" + gwSubapplId + " profile=" + profile + " profileChange=" + profileChange);
        // A missing adapter name is rejected on its own, with a message that differs from the
        // generic missing-parameter one below.
        if (caName == null) {
            servletResult.addError("Connectivity Adapter name was changed! This action is not allowed.");
            response.sendRedirect("dashboard.jsp");
            return;
        }

        // All four remaining fields must be present; empty strings pass here and are caught later
        // by the numeric range checks.
        if ((gwLinkId == null) || (gwSubapplId == null) || (profile == null) || (profileChange == null)) {
            servletResult.addError("All parameters are mandatory!");

            response.sendRedirect("dashboard.jsp");
            return;
        }

        // Fallback ACL server address, kept only when the adapter's stored config has no
        // ACL_SERVER_IP_ADDR entry; it is passed to the link-pair validator.
        String dbAclServerIpAddr = "192.0.2.3";
        String dbGwLinkId = null;
        String dbGwSubapplId = null;
        try {
            // Only three keys are taken from the adapter's "ca4000" map and the rest are ignored;
            // a missing key leaves its variable null. Any ConfigDBException ends the request here.
            ConfigDBClient configDBClient = new ConfigDBClient(caName);
            configDBClient.getComponentTypeId("ca4000");
            Map<String, String> caConfig = configDBClient.readConfigMap("ca4000");
            for (String key : caConfig.keySet()) {
                if (key.equals("ACL_SERVER_IP_ADDR")) {
                    dbAclServerIpAddr = caConfig.get(key);
                } else if (key.equals("GW_LINK_ID")) {
                    dbGwLinkId = caConfig.get(key);
                } else if (key.equals("GW_SUBAPPL_ID")) {
                    dbGwSubapplId = caConfig.get(key);
                }
            }
        } catch (ConfigDBException ex) {
            logger.error("", ex);
            servletResult.addError("Connectivity Adapter is not available!");
            response.sendRedirect("dashboard.jsp");
            return;
        }


        //sanity check for gwLinkId and gwSubApplId range
        int parsedLinkId = 0;
        int parsedSubapplId = 0;
        try {
            // If parsing fails, the value stays 0, which the range checks below reject. For
            // example, "abc" for the link leaves parsedLinkId at 0 and triggers the 1-49 error. If
            // the link fails to parse, the sub-app parse is never attempted.
            parsedLinkId = Integer.parseInt(gwLinkId);
            parsedSubapplId = Integer.parseInt(gwSubapplId);
        } catch (Exception e) {
            //do nothing
        }
        // Bounds are inclusive: 1 and 49 pass, 0 and 50 fail.
        if (parsedLinkId < 1 || parsedLinkId > 49) {
            servletResult.addError("PBX Link Number is not in allowed range. (1-49)");
            response.sendRedirect("dashboard.jsp");
            return;
        }
        // Sub-app numbers are accepted only from 17 to 32 inclusive, so 16 or 33 ends the request.
        if (parsedSubapplId < 17 || parsedSubapplId > 32) {
            servletResult.addError("PBX Sub-App Number is not in allowed range. (17-32)");
            response.sendRedirect("dashboard.jsp");
            return;
        }

        JSPFormValidator validator = new JSPFormValidator();
        // Only the two in-use statuses stop the request; any other status falls through and the
        // modification continues.
        JSPFormValidator.AclLinkPairStatusType status = validator.getAclLinkPairStatus(caName, gwLinkId, gwSubapplId, dbAclServerIpAddr);
        if (status == JSPFormValidator.AclLinkPairStatusType.GW_LINK_ID_IN_USE) {
            servletResult.addError("PBX Link Number is in use, please use another one!");
            response.sendRedirect("dashboard.jsp");
            return;
        } else if (status == JSPFormValidator.AclLinkPairStatusType.GW_SUBAPPL_ID_IN_USE) {
            servletResult.addError("PBX Sub-App Number is in use, please use an other one!");
            response.sendRedirect("dashboard.jsp");
            return;
        }

        List<ConfigurationEntry> configurations = new ArrayList<>();
        
        // Without a profile change, a value is queued only if it differs from the stored one. With
        // a profile change, it is compared against "", so both values are always queued, since
        // they passed the range checks and cannot be empty.
        if(!profileChange.equals("yes")){
            runScript = setValueIfChanged("GW_LINK_ID", dbGwLinkId, gwLinkId, configurations) || runScript;
            runScript = setValueIfChanged("GW_SUBAPPL_ID", dbGwSubapplId, gwSubapplId, configurations) || runScript;
        }else{
            runScript = setValueIfChanged("GW_LINK_ID", "", gwLinkId, configurations) || runScript;
            runScript = setValueIfChanged("GW_SUBAPPL_ID", "", gwSubapplId, configurations) || runScript;
        }
        boolean offeredModeNeeded = false;
        boolean profileChanged = false;
        // Passed to the AMO script; it stays "Default" unless a profile change succeeds in reading
        // PROFILE_NAME.
        String profileName = "Default";
        
        if(profileChange.equals("yes")){
            try{
                //init area
                logger.debug("Profile change initiated");
                // Profile templates are read through a "cbadmin" client, using the submitted
                // profile as the name and "ca4000_temp" as the type; the result is flattened into
                // a name-to-value map.
                ConfigDBClient configDBClient_profile = new ConfigDBClient("cbadmin");
                List<ConfigurationEntry> defaultConfigurationEntries = configDBClient_profile.getAllConfiguration(profile, "ca4000_temp");
                Map<String, String> defaultConfig = new HashMap<String, String>();
                for (ConfigurationEntry defaultConfigurationEntry : defaultConfigurationEntries) {
                    defaultConfig.put(defaultConfigurationEntry.getName(), defaultConfigurationEntry.getValue());
                }
                // The profile's display name is derived from its PROFILE_NAME entry, for example
                // "A-B_C" becomes "A/B C".
                profileName = convertProfileName(defaultConfig.get("PROFILE_NAME"));
                
                Map<String, String> currentConfig = new HashMap<String, String>();
                List<ConfigurationEntry> currentConfigurationEntries = configDBClient_profile.getAllConfiguration(caName, "ca4000");
                for(ConfigurationEntry currentConfigurationEntry : currentConfigurationEntries){
                    currentConfig.put(currentConfigurationEntry.getName(), currentConfigurationEntry.getValue());
                }
                
                // Offered mode is requested only when the profile's value is exactly "1"; a
                // missing entry or any other value leaves it false.
                if("1".equals(defaultConfig.get("OFFERED_MODE_NEEDED"))){
                    offeredModeNeeded = true;
                }
                
                //phase 1: profile parameters not yet present in the current config
                List<ConfigurationEntry> newConfig = new ArrayList<>();
                // Phase 1 collects, with the profile's value, each profile parameter that the
                // adapter does not yet have.
                for(String defaultParam : defaultConfig.keySet()){
                    
                    if(currentConfig.get(defaultParam) == null){
                        ConfigurationEntry configurationEntry = ConfigurationEntry.newBuilder()
                                .setName(defaultParam).setValue(defaultConfig.get(defaultParam)).build();
                        newConfig.add(configurationEntry);
                    }
                }
                for(ConfigurationEntry toAdd : newConfig){
                    logger.debug("Phase 1: " + toAdd.getName() + " = " + toAdd.getValue());
                }
                // Matched by prefix, so "TCP_PORT_" also matches names starting "TCP_PORT_TYPE_".
                // Current parameters that match are kept with their current value whether or not
                // the profile defines them.
                String[] exceptions = {"MAX_TRACE_SIZE",
                    "MAX_LOG_SIZE",
                    "APP_NAME_",
                    "GLOBAL_TRIGGER_",
                    "PRIV_DATA_VERSION_",
                    "REVERSE_FILTER_",
                    "TCP_PORT_",
                    "TCP_PORT_TYPE_",
                    "USE_EXTERNAL_DNIS_"};
                //instantian phase of profile, phase2
                for(String currentParam : currentConfig.keySet()){
                   // A name matching more than one prefix still counts once, because the flag is
                   // only ever set to true.
                   boolean isException = false;
                   for(String exc : exceptions){
                       if(currentParam.startsWith(exc)){
                           isException = true;
                       }
                   }
                   
                   if(isException){
                       ConfigurationEntry configurationEntry = ConfigurationEntry.newBuilder()
                                .setName(currentParam).setValue(currentConfig.get(currentParam)).build();
                        newConfig.add(configurationEntry);
                   }else{
                    // Non-exception parameters are kept, still with their current value, only if
                    // the profile also defines them. A parameter that exists only on the adapter
                    // is left out of newConfig.
                    if (defaultConfig.get(currentParam) != null){
                        ConfigurationEntry configurationEntry = ConfigurationEntry.newBuilder()
                                .setName(currentParam).setValue(currentConfig.get(currentParam)).build();
                        newConfig.add(configurationEntry);
                    }
                   }
                }
                for(ConfigurationEntry noDelete : newConfig){
                    logger.debug("Phase 2: " + noDelete.getName() + " = " + noDelete.getValue());
                }
                
                // The combined list is written with SET_MODE_DELETE for the adapter's component; a
                // false result only skips the debug line.
                if (!newConfig.isEmpty()) {
                    ConfigDBClient configDBClient = new ConfigDBClient("cbadmin");
                    int componentId = configDBClient.getComponent("ca4000", caName).getIdComponent();
                    if (configDBClient.setConfiguration(newConfig, SetMode.SET_MODE_DELETE, componentId)) {
                        logger.debug("Old configuration adjusted");
                    }
                }
                
                // The adapter config is read again after the adjustment, so the comparison below
                // sees the adjusted entry set.
                currentConfigurationEntries = configDBClient_profile.getAllConfiguration(caName, "ca4000");
                for (ConfigurationEntry currentConfigurationEntry : currentConfigurationEntries) {
                    logger.debug("Analyze: " + currentConfigurationEntry.getName() + " = " 
                            + currentConfigurationEntry.getValue() + " vs =" 
                            + defaultConfig.get(currentConfigurationEntry.getName()));
                    // The "GW_" prefix test already covers GW_LINK_ID and GW_SUBAPPL_ID. These
                    // link settings, the ACL address and the log and trace sizes are never
                    // overwritten from the profile.
                    if(!currentConfigurationEntry.getName().equals("GW_LINK_ID") 
                            && !currentConfigurationEntry.getName().equals("GW_SUBAPPL_ID")
                            && !currentConfigurationEntry.getName().startsWith("GW_")
                            && !currentConfigurationEntry.getName().equals("ACL_SERVER_IP_ADDR")
                            && !currentConfigurationEntry.getName().equals("MAX_LOG_SIZE")
                            && !currentConfigurationEntry.getName().equals("MAX_TRACE_SIZE")){
                        // The profile's value is queued when it differs from the current one. If
                        // the profile has no such entry, setValueIfChanged receives null and
                        // queues nothing. The || keeps runScript true once any change has been
                        // queued.
                        runScript = setValueIfChanged(currentConfigurationEntry.getName(),
                                currentConfigurationEntry.getValue(),
                                defaultConfig.get(currentConfigurationEntry.getName()),
                                configurations) || runScript;
                    }
                }
               logger.debug("Profile change finished");
               profileChanged = true;
            }catch(ConfigDBException ex){
               logger.debug("Profile could not be applied to " + caName, ex);
               servletResult.addError("Profile was not applied!");
               logger.debug("Profile change failed");
            }
        }
        
        // When nothing was queued, the script, the offered-mode step and the restart are all
        // skipped and the request goes straight to the redirect.
        if (configurations.size() > 0) {
            try {
                ConfigDBClient configDBClient = new ConfigDBClient("cbadmin");
                int componentId = configDBClient.getComponent("ca4000", caName).getIdComponent();

                // SET_MODE_KEEP writes only the queued entries; a false result adds no success
                // message, but the steps below still run.
                if (configDBClient.setConfiguration(configurations, SetMode.SET_MODE_KEEP, componentId)) {
                    servletResult.addInfo("Connectivity Adapter successfully modified!");
                    if(profileChange.equals("yes") && profileChanged){
                        servletResult.addInfo("Profile successfully modified!");
                    }
                }
                
                Boolean isRunning = false;
                // The adapter counts as running if any entry in the running list has exactly the
                // same name.
                ArrayList<CaConfig> caRunList = CommandRunnerBean.getAllRunningCA();
                for(CaConfig caRunConf : caRunList){
                    if(caRunConf.getCaName().equals(caName)){
                        isRunning = true;
                    }
                }
                
                // A successful profile change always forces the script, even when no value
                // differed.
                if(profileChanged){
                    runScript = true;
                }
                
                // The script runs only on systems where V6MarkerBean.isV6() is true.
                if (runScript && V6MarkerBean.isV6()) {
                    runScript(gwLinkId, gwSubapplId, profileName, caName,  servletResult);
                    // The manual-update hint is added only when both the link and the sub-app
                    // differ from the values read at the start; these are null if they were
                    // absent.
                    if (!gwLinkId.equals(dbGwLinkId) && !gwSubapplId.equals(dbGwSubapplId)) {
                        servletResult.addInfo("For RMX persistence, a manual update is needed: EXEC-UPDAT:UNIT=A1,SUSY=ALL; and EXEC-UPDAT:UNIT=BP,SUSY=ALL;");
                    }
                }
                
                //enable offered mode important to do after script
                if(offeredModeNeeded && profileChange.equals("yes")){
                    // Runs only after a profile change whose profile asks for offered mode. The
                    // state is read back, and only a confirmed ON is reported as success.
                    logger.debug("Setting Offered Mode to ON");
                    LinkPair linkPair = new LinkPair(parsedLinkId, parsedSubapplId);
                    try{
                        linkPair.setOfferedMode(State.ON);
                        State offered_mode_state = linkPair.getOfferedMode();
                        if(offered_mode_state == State.ON){
                            servletResult.addInfo("Offered mode enabled!");
                        }else{
                            servletResult.addError("Offered Mode could not be set! Please check your PBX configuration.");
                        }
                    }catch(ScriptRunException ex){
                        logger.error("Offered Mode could not be set! Please check your PBX configuration.");
                        servletResult.addError("Offered Mode could not be set! Please check your PBX configuration.");
                    }
                }
                else{ 
                //disable offered mode 
                    logger.debug("Setting Offered Mode to OFF");
                    // Any other write path turns offered mode off, including edits made without a
                    // profile change.
                    LinkPair linkPair = new LinkPair(parsedLinkId, parsedSubapplId);
                    try{
                        linkPair.setOfferedMode(State.OFF);
                        servletResult.addInfo("Offered mode disabled!");
                    }catch(ScriptRunException ex){
                        logger.error("Offered Mode could not be modified! Please check your PBX configuration.");
                        servletResult.addError("Offered Mode could not be modified! Please check your PBX configuration.");
                    }
                }

                // A restart is attempted only for an adapter that was running, and start is tried
                // only after stop is acknowledged. Connection failures are reported separately for
                // each step.
                if(isRunning){
                    try {
                        if(stopCa(caName)){
                            try {
                                if (startCa(caName)) {
                                    servletResult.addInfo("Connectivity Adapter successfully restarted!");
                                } else {
                                    servletResult.addError("Connectivity Adapter could not be started!");
                                }
                            } catch (IOException e) {
                                servletResult.addError("Connectivity Adapter could not be started!No connection to CBStarter.");
                            }
                        }
                        else{
                            servletResult.addError("Connectivity Adapter could not be stopped!");
                        }
                    } catch (IOException e) {
                        servletResult.addError("Connectivity Adapter could not be stopped!No connection to CBStarter.");
                    }
                }
            } catch (ConfigDBException ex) {
                // A database failure skips every remaining step of this block but still ends in
                // the dashboard redirect below.
                logger.error("ConfigDB Exception: ", ex);
                servletResult.addError("Database error occurred!");
            }
        }
        // Reached on every path that gets past validation, so the outcome is shown only through
        // the session's ServletResult.
        response.sendRedirect("dashboard.jsp");
    }
    
    /**
     * Runs the AMO configuration script under sudo with the link, sub-app, profile name and AMO
     * name as arguments, logs each line of its output, and turns its exit code into a message.
     */
    private void runScript(String gwLinkId, String gwSubapplId, String profileName, String caName, ServletResult servletResult) {
        File file = new File(CaUtil.HOMEDIRECTORY + "bin/amo_config.sh");
        List<String> command = new ArrayList<>();
        command.add("sudo");
        command.add(file.toString());

        command.add(gwLinkId);
        command.add(gwSubapplId);
        command.add(profileName);
        command.add(convertCANameForAMONAME(caName, profileName));
        // One specific profile name adds a fifth argument, "calllog".
        if(profileName.equals("CloudLink")){
            command.add("calllog");
        }
        // For logging
        String run_cmd = "";
        for (String cmd : command) {
            run_cmd += cmd + " ";
        }
        logger.info("runScript will execute > " + run_cmd);

        ProcessBuilder pb = new ProcessBuilder(command);
        // Merging stderr into stdout lets the single read loop drain both streams, so the child
        // cannot stall on a full error pipe.
        pb.redirectErrorStream(true);

        int scriptRc = -1;
        try {
            Process shell = pb.start();                                 //run the command, get the rc
            BufferedReader output = new BufferedReader(new InputStreamReader(shell.getInputStream()));
            // Output is read to the end before waitFor, so the script never blocks on a full
            // output buffer while this thread waits for it.
            for (String line = output.readLine(); line != null; line = output.readLine()) {
                logger.info(line);
            }
            output.close();
            scriptRc = shell.waitFor();
        } catch (Exception e) {
            logger.error("runScript failed", e);
            servletResult.addError("Assistant is not available: " + e);
            // Restores the interrupt flag that waitFor cleared, so callers further up can still
            // see it.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }

        // If starting or waiting failed, scriptRc stays -1 and none of these branches match. Exit
        // code 0 and codes 6 to 199 also add no message.
        if (scriptRc == 5) {
            servletResult.addInfo("ACL link pair may have already been configured.");
        } else if (scriptRc <= 4 && scriptRc >= 1) {
            servletResult.addWarning("Cannot access to the file system, exit code: " + scriptRc + "<br/>Please provide the current CSTA VM image and the logs for the development for further investigation.");
        } else if (scriptRc >= 200) {
            servletResult.addError("Assistant is not available, exit code: " + scriptRc);
        }
    }
    
    /**
     * Queues name=newValue and returns true only when newValue is non-null and not equal to
     * oldValue. For example, old "12" and new "12" queue nothing, while old "" and new "12" queue
     * it.
     */
    private boolean setValueIfChanged(String name, String oldValue, String newValue, List<ConfigurationEntry> configurationEntries) {
        if ((newValue != null) && (!newValue.equals(oldValue))) {
            ConfigurationEntry configurationEntry =
                    ConfigurationEntry.newBuilder().setName(name).setValue(newValue).build();
            configurationEntries.add(configurationEntry);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses a new CBStarter client for each call and succeeds only on a non-null START_CA_RESPONSE
     * carrying ACK_GOOD. Connection failures propagate as IOException.
     */
    private boolean startCa(String caName) throws IOException {
        boolean returnValue = false;

        CBStarterClient cbStarterClient = new CBStarterClient();

        StartCaRequest startCARequest = StartCaRequest.newBuilder().clear().setName(caName).build();
        AdminMessage adminMessage = AdminMessage.newBuilder().clear().setMessageType(MessageType.START_CA_REQUEST).setStartCaRequest(startCARequest).build();

        AdminMessage receivedMessage = cbStarterClient.sendMessage(adminMessage);

        if ((receivedMessage != null) && (receivedMessage.getMessageType() == MessageType.START_CA_RESPONSE) && receivedMessage.getResponseAck() == ResponseAck.ACK_GOOD) {

            returnValue = true;
        }

        return returnValue;
    }
    
    /**
     * Works like startCa but for stopping; doPost relies on its true result before attempting a
     * start.
     */
    private boolean stopCa(String caName) throws IOException {
        boolean returnValue = false;

        CBStarterClient cbStarterClient = new CBStarterClient();

        StopCaRequest stopCARequest = StopCaRequest.newBuilder().clear().setName(caName).build();
        AdminMessage adminMessage = AdminMessage.newBuilder().clear().setMessageType(MessageType.STOP_CA_REQUEST).setStopCaRequest(stopCARequest).build();

        AdminMessage receivedMessage = cbStarterClient.sendMessage(adminMessage);

        if ((receivedMessage != null) && (receivedMessage.getMessageType() == MessageType.STOP_CA_RESPONSE) && receivedMessage.getResponseAck() == ResponseAck.ACK_GOOD) {

            returnValue = true;
        }

        return returnValue;
    }
    
    /**
     * Replaces every '-' with '/' and then every '_' with ' '; names with neither character come
     * back unchanged.
     */
    public String convertProfileName (String profileName){
        if(profileName.contains("-")){
            profileName = profileName.replace('-', '/');
        }
        if(profileName.contains("_")){
            profileName = profileName.replace('_',' ');
        }
        return profileName;
    }
    
     /**
      * Takes the text after the first seven characters of the adapter name and swaps commas for
      * underscores, so "ca4000_12,20" becomes "12_20".
      */
     public static String convertCANameForAMONAME(String caName, String profileName) {
        //ca4000_LinkID,SubappId
        caName = caName.substring(7, caName.length());  // LinkID,SubappId
        caName = caName.replace(',', '_');              // LinkID_SubappId

        // The full "profile - part" string is built only to measure its length; only the
        // link/sub-app part is returned.
        String amoCaName = profileName + " - " + caName;

        // keep the AMO name within 48 characters
        if (amoCaName.length() > 48) {
                int profileNameLength = profileName.length();
                // The end index works out to 48, so the kept part is what fits after the profile
                // and the three-character separator. For example, a 42-character profile with
                // "12_20" gives length 50, and substring(45, 48) yields "12_".
                caName = amoCaName.substring(profileNameLength + 3, (amoCaName.length() - (amoCaName.length() - 48))); 
        }
        return caName;
    }
}
