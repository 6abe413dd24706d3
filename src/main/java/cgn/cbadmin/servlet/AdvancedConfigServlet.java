/*
 * Handles the save from the advanced configuration page: it rebuilds a component's full entry list
 * from the form, writes it to the configuration database, and reports the outcome through a
 * ServletResult stored in the session before redirecting back to advanced.jsp. Edited rows arrive
 * as "configuration*<id>*<name>" parameters, rows to drop are listed under "delete", and new rows
 * arrive as "nameN"/"valueN" pairs. The list that the page placed in the session under
 * "configurationEntries" is the baseline for counting changes and rejecting duplicate new names,
 * so the page must have set it before the post. When the component type is the "ca4000" type, the
 * servlet also asks for a restart and compares the saved configuration with the default profile
 * table that getProfileMap finds for PROFILE_NAME. The result of that comparison is stored back on
 * the component as PROFILE_CHANGED.
 */
package cgn.cbadmin.servlet;

import cgn.cbadmin.bean.V6MarkerBean;
import cgn.cbadmin.util.ServletResult;
import cgn.config.message.ConfigMsg;
import cgn.csta.configdbclient.ConfigDBClient;
import cgn.csta.configdbclient.exception.ConfigDBException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import src.CheckLoggedStatus;

public class AdvancedConfigServlet extends HttpServlet{
    private final static Logger logger = Logger.getLogger(AdvancedConfigServlet.class);

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        logger.trace("AdvancedConfigServlet doPost()");
        // The early return stops the rest of doPost from running after the redirect to the login
        // page.
        CheckLoggedStatus c = new CheckLoggedStatus();
        if (!c.isLoggedIn(req)) {
            resp.sendRedirect("index.jsp?errorMsg=Log in please!");
            return;
        }

        // The result object goes into the session before any work, so errors and info added to it
        // later are still visible to the page that loads after the redirect.
        ServletResult servletResult = new ServletResult();
        req.getSession().setAttribute("servletResult",servletResult);

        List<ConfigMsg.ConfigurationEntry> configurationEntries = new ArrayList<ConfigMsg.ConfigurationEntry>();
        // This unchecked cast reads the entries the page showed before editing; they are compared
        // against but never written back.
        List<ConfigMsg.ConfigurationEntry> oldConfigurationEntries = (List<ConfigMsg.ConfigurationEntry>) req.getSession().getAttribute("configurationEntries");
        // Without a baseline, nothing is written; the redirect keeps the ct and c parameters so
        // the same component page reopens.
        if (oldConfigurationEntries == null) {
            servletResult.addError("Modify wasn't successful.");
            resp.sendRedirect("advanced.jsp?ct="+req.getParameter("ct")+"&c="+req.getParameter("c"));
            return;
        }
        
        // This is not caught here, so a missing or non-numeric c parameter throws
        // NumberFormatException out of doPost.
        int componentId = Integer.parseInt(req.getParameter("c"));

        // The values are keys of the form "id*name". An empty list stands in when nothing is
        // ticked, so the contains() and size() calls later do not need a null check.
        List<String> delete = req.getParameterValues("delete") == null ? new ArrayList<String>() : Arrays.asList(req.getParameterValues("delete"));
        int changed = 0;
        int added = 0;
        boolean emptyNameError = false;

        Enumeration<String> enumeration = req.getParameterNames();
        while(enumeration.hasMoreElements()) {
            String parameterName = enumeration.nextElement();
            // For example, "configuration*12*PROFILE_NAME" gives key "12*PROFILE_NAME", then id
            // "12" and name "PROFILE_NAME". The key is split at its first '*', so the name itself
            // may contain '*'.
            if(parameterName.startsWith("configuration*")) {

                String key = parameterName.substring("configuration*".length());
                // Rows ticked for deletion are left out of the list that is written with
                // SET_MODE_DELETE, and the success message counts them as deleted.
                if(!delete.contains(key)) {
                    //key has the form id*name
                    String name = key.substring(key.indexOf('*') + 1);
                    String id = key.substring(0, key.indexOf('*'));
                    String value = req.getParameter(parameterName);
                    // buildPartial skips the protobuf required-field check. build() runs that
                    // check below, after the flags may have been added.
                    ConfigMsg.ConfigurationEntry configurationEntry = ConfigMsg.ConfigurationEntry.newBuilder().setIdConfigEntry(Integer.parseInt(id)).setValue(value)
                    .setName(name).buildPartial();

                    //set type if it exist in request 
                    if(req.getParameter("type*" + key) != null)
                    {
                        // The optional "type*<key>" parameter carries the entry's flags; a
                        // non-numeric value throws NumberFormatException.
                        Integer flag = Integer.parseInt(req.getParameter("type*" + key));
                        configurationEntry = ConfigMsg.ConfigurationEntry.newBuilder(configurationEntry).setFlags(flag).build();
                    }
                    else {
                        configurationEntry = ConfigMsg.ConfigurationEntry.newBuilder(configurationEntry).build();
                    }

                    logger.debug("Changed: "+name + ": " + value);

                    // A change is counted only when the name existed in the baseline and its value
                    // differs; an unchanged value is still added to the list so it is kept.
                    ConfigMsg.ConfigurationEntry old = contains(oldConfigurationEntries, name);
                    if(old != null && !old.getValue().equals(configurationEntry.getValue())) {
                        changed++;
                    }

                    configurationEntries.add(configurationEntry);
                }
            }
            else if(parameterName.startsWith("name")) {
                String name = req.getParameter(parameterName);
                String i = parameterName.substring("name".length());
                String value = req.getParameter("value" + i);

                if(!name.equals("")) {
                    // Duplicates are checked only against the baseline; a clash adds an error and
                    // skips that row, while other rows are still saved.
                    if(contains(oldConfigurationEntries, name) == null) {
                        // New entries get no id and flags 0.
                        ConfigMsg.ConfigurationEntry configurationEntry = ConfigMsg.ConfigurationEntry.newBuilder()
                                .setValue(value).setName(name).buildPartial();
                        configurationEntry = ConfigMsg.ConfigurationEntry.newBuilder(configurationEntry).setFlags(0).build();
                        logger.debug("Added: "+name + ": " + value);
                        configurationEntries.add(configurationEntry);
                        added++;
                    } else {
                        servletResult.addError("Configuration '" + name + "' already exists, it wasn't added again.");
                    }
                } else {
                    emptyNameError = true;
                }		    	
            }
        }
        // Any number of blank new names produces this one error.
        if(emptyNameError) {
            servletResult.addError("New configuration with empty name wasn't added.");
        }

        logger.debug("For modify size: "+configurationEntries.size());

        ConfigDBClient configDBClient = new ConfigDBClient("cbadmin");
        try {
            // The whole rebuilt list is written in SET_MODE_DELETE mode for component c. A false
            // result gives the error at the end; an exception gives the connection error.
            if (configDBClient.setConfiguration(configurationEntries, ConfigMsg.SetMode.SET_MODE_DELETE,componentId)) {

                String returnMsg = "Modify was successful";

                // For example, changed=2, added=1 and two deletions give "Modify was successful, 2
                // value(s) changed, 1 value(s) added, 2 value(s) deleted".
                if (changed > 0)
                    returnMsg += ", "+changed+" value(s) changed";

                if (added > 0)
                    returnMsg += ", "+added+" value(s) added";

                if (delete.size() > 0)
                    returnMsg += ", "+delete.size()+" value(s) deleted";

                servletResult.addInfo(returnMsg);

                //Restart of CA4000 is required for changes to take effect
                if((configDBClient.getComponentTypeId("ca4000")+"").equals(req.getParameter("ct"))){

                    //Get ca name to create right confirm message
                    String componentName = null;
                    // This branch runs only when the ct parameter equals the "ca4000" type id as a
                    // string. The loop then finds the component's name; the last match wins, and
                    // the name stays null if none match.
                    List<ConfigMsg.ComponentEntry> components = configDBClient.getComponents(Integer.parseInt(req.getParameter("ct")));
                    for(ConfigMsg.ComponentEntry componentEntry : components){

                        if(componentEntry.getIdComponent() == Integer.parseInt(req.getParameter("c"))){
                            componentName = componentEntry.getName();
                        }
                    }

                    //pass confirm window to session as ServletResult.Confirm obj when message is needed
                    servletResult.setConfirm(new ServletResult.Confirm("ca4000 config changed. For changes to take effect, you must restart cbdriver",

                            "StartStopCaServlet?action=restart"
                                    +"&caName="+componentName
                                    +"&ct="+req.getParameter("ct")
                                    +"&c="+req.getParameter("c"),

                            "<H2> Please wait while Connectivity Adapter is restarting...</H2>",

                            "Please restart Connectivity Adapter later for changes to take effect!"));

		    //Detect current profile PROFILE_NAME
                    String profileName = "";
                    // PROFILE_NAME is taken from the submitted entries, not from the database. If
                    // it was deleted or is absent, profileName stays empty and profileTable stays
                    // empty.
                    String profileTable = "";

                    for (ConfigMsg.ConfigurationEntry configEntry : configurationEntries){

                        if (configEntry.getName().equals("PROFILE_NAME")){
                            profileName = configEntry.getValue();

                            logger.debug("Current profile name : "+ profileName);

                        }
                    }


                    // profileTable becomes null when the name has no entry in the profile map.
                    if (!profileName.isEmpty()){
                        Map<String, String> profileMap = getProfileMap();

                        profileTable = profileMap.get(profileName);

                        logger.debug("Used profile table : "+ profileTable);
                    } else {
                        logger.error("Critical field PROFILE_NAME was deleted for "+componentName);
                    }

                    //Create new Client
                    ConfigDBClient configDBClient_profile = new ConfigDBClient("cbadmin");

                    // The defaults are read from the profile table's own configuration under
                    // component type "ca4000_temp".
                    List<ConfigMsg.ConfigurationEntry> defaultConfigurationEntries = configDBClient_profile.getAllConfiguration(profileTable, "ca4000_temp");
                    Map<String, String> defaultConfig = new HashMap<String, String>();

                    //Get default profile value
                    for (ConfigMsg.ConfigurationEntry defaultConfigurationEntry : defaultConfigurationEntries){
                        defaultConfig.put(defaultConfigurationEntry.getName(), defaultConfigurationEntry.getValue());
                    }

                    //Get current parameters from new saved
                    Map<String, String> currentConfig = new HashMap<String, String>();
                    // The database is read again after the save, so currentConfig reflects what
                    // was actually stored under component type "ca4000".
                    List<ConfigMsg.ConfigurationEntry> currentConfigurationEntries = configDBClient_profile.getAllConfiguration(componentName, "ca4000");
                    for (ConfigMsg.ConfigurationEntry currentConfigurationEntry : currentConfigurationEntries){
                        currentConfig.put(currentConfigurationEntry.getName(), currentConfigurationEntry.getValue());
                    }

                    // Holds 1 if any check below finds a difference, otherwise 0.
                    int profile_changed = 0;

                    //Detect if profile changed compared to existing parameters or missing parameters in default
                    for (String defaultParam : defaultConfig.keySet()){

                        // A default parameter missing from the current configuration always counts
                        // as a profile change.
                        if (currentConfig.get(defaultParam) == null){
                            profile_changed = 1;
                        }
                        else{
                            // Parameters in this list, and any starting with "GW_", may hold
                            // values that differ from the profile without counting as a change;
                            // only their presence is checked.
                            if (!defaultParam.equals("ACL_SERVER_IP_ADDR") &&
                                    !defaultParam.equals("PROFILE_CHANGED") &&
                                    !defaultParam.startsWith("GW_") &&
                                    !defaultParam.equals("MAX_LOG_SIZE") &&
                                    !defaultParam.equals("MAX_TRACE_SIZE")){

                                if (!defaultConfig.get(defaultParam).equals(currentConfig.get(defaultParam))){
                                    profile_changed = 1;
                                }
                            }
                        }
                    }

                    logger.debug("Current profile vs existing configuration : "+profile_changed);

                    //Detect new parameter added into configuration
                    String[] exceptions = new String[]{"MAX_LOG_SIZE","APP_NAME_","GLOBAL_TRIGGER_","PRIV_DATA_VERSION_",
                            "REVERSE_FILTER_","TCP_PORT_","TCP_PORT_TYPE_","USE_EXTERNAL_DNIS_"};

                    boolean extraParameter = false;
                    // This is the reverse check: a current parameter absent from the defaults
                    // marks a change unless it starts with one of the exception prefixes. For
                    // example, "TCP_PORT_2" is ignored, while an unlisted "FOO" sets the flag.
                    for (String currentParam : currentConfig.keySet()){

                        //Ignore parameters which are not in profile
                        boolean isException = false;

                        for (String exc : exceptions){
                            if(currentParam.startsWith(exc)){
                                isException = true;
                            }
                        }

                        if(!isException){
                            if(defaultConfig.get(currentParam) == null){
                                extraParameter = true;
                                profile_changed = 1;
                            }
                        }
                    }

                    logger.debug("Existing configuration vs profile (new parameters) : "+extraParameter);


                    // A single PROFILE_CHANGED entry carries the result as "0" or "1".
                    List<ConfigMsg.ConfigurationEntry> newConfig = new ArrayList<ConfigMsg.ConfigurationEntry>();
                    ConfigMsg.ConfigurationEntry configurationEntry = ConfigMsg.ConfigurationEntry.newBuilder()
                            .setName("PROFILE_CHANGED").setValue(String.valueOf(profile_changed)).build();

                    newConfig.add(configurationEntry);

                    if (!newConfig.isEmpty()){

                        //Create new Client
                        ConfigDBClient new_configDBClient = new ConfigDBClient("cbadmin");
                        // The component id is looked up again by type and name through a separate
                        // client, and that id is used for the flag write.
                        int new_componentId = new_configDBClient.getComponent("ca4000",componentName).getIdComponent();

                        // The flag is written in SET_MODE_KEEP mode, unlike the main save. The
                        // warning appears only when the write succeeds and a change was found.
                        if (configDBClient.setConfiguration(newConfig, ConfigMsg.SetMode.SET_MODE_KEEP,new_componentId)) {
                            logger.debug("PROFILE CHANGED updated");

                            if (profile_changed == 1){
                                servletResult.addWarning("Profile changed!");
                            }
                        }
                    } else {
                        logger.debug("Profile was not changed");
                    }
                } else {

                    // Other component types get a restart alert instead of the confirm window; the
                    // wording depends on V6MarkerBean.isV6().
                    if(V6MarkerBean.isV6()){
                        servletResult.addAlert("Config changed. For changes to take effect, CSTA and tomcat must be restarted (first time CSTA).");
                    }else{
                        //restart only CSTAserver
                        servletResult.addAlert("Config changed. For changes to take effect, CSTA must be restarted.");
                    }
                }
            } else {
                servletResult.addError("Modify wasn't successful.");
            }
        } catch (ConfigDBException e) {
            // This catch covers the profile steps too, so the success info added earlier can sit
            // alongside this error.
            servletResult.addError("Can't connect to configDB when modifying configuration.");
        }
        // The redirect runs on success, failure and database errors alike.
        resp.sendRedirect("advanced.jsp?ct="+req.getParameter("ct")+"&c="+req.getParameter("c"));

    }


    /**
     * Returns the first entry whose name matches exactly, or null if there is none; the search
     * walks the whole list each call.
     */
    private ConfigMsg.ConfigurationEntry contains(List<ConfigMsg.ConfigurationEntry> configurationEntries, String name) {
        for(ConfigMsg.ConfigurationEntry configurationEntry : configurationEntries) {
            if(configurationEntry.getName().equals(name)) {
                return configurationEntry;
            }
        }
        return null;
    }

    /**
     * Maps each PROFILE_NAME value to the name of the "ca4000_temp" component that holds it. A
     * component without PROFILE_NAME is stored under "", and a later component with the same name
     * overwrites an earlier one. On a ConfigDBException the map built so far is returned.
     */
    private Map<String,String> getProfileMap(){

        Map<String, String> profileMap = new HashMap<String, String>();

        try {
            ConfigDBClient configDBClient = new ConfigDBClient("cbadmin");

            List<ConfigMsg.ComponentEntry> components = configDBClient.getComponents(configDBClient.getComponentTypeId("ca4000_temp"));

            for(ConfigMsg.ComponentEntry componentEntry : components){

                String profileTable  = componentEntry.getName();

                String profileName = "";

                List<ConfigMsg.ConfigurationEntry> profileConfigurationEntries = configDBClient.getAllConfiguration(profileTable,"ca4000_temp");

                for (ConfigMsg.ConfigurationEntry profileConfigurationEntry : profileConfigurationEntries){

                    if (profileConfigurationEntry.getName().equals("PROFILE_NAME")){
                        profileName = profileConfigurationEntry.getValue();
                    }
                }

                profileMap.put(profileName, profileTable);
            }

        } catch (ConfigDBException ex) {
            logger.error("ConfigDBException: ", ex);
        }

        return profileMap;
    }
}
