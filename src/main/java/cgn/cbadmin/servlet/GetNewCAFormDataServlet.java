/*
 * Supplies, as JSON, the data a new-CA form needs. doPost gets the CA names from CBStarter via
 * getCAName. From each CA's "ca4000" configuration it collects the link IDs, sub-application IDs,
 * app names and TCP ports already in use. Each component of type "ca4000_temp" in the "cbadmin"
 * database is then read as a profile table, with its display name and offered mode. Everything
 * goes into a NewCAFormData bean that Gson serializes. Database failures are only logged, so the
 * request still succeeds with partly filled lists.
 */
package cgn.cbadmin.servlet;

import AdminMessages.AdminMessagesC;

import cgn.cbadmin.formData.NewCAFormData;
import cgn.config.message.ConfigMsg;
import cgn.csta.configdbclient.ConfigDBClient;
import cgn.csta.configdbclient.exception.ConfigDBException;
import cgn.csta.proto.admin.CBStarterClient;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class GetNewCAFormDataServlet extends HttpServlet {
    private static final Logger logger = Logger.getLogger(GetNewCAFormDataServlet.class);

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Unlike the other servlets, a GET here is handled exactly like a POST, with no redirect.
        doPost(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        NewCAFormData caFormData = new NewCAFormData();
        Map<String, String> profileMap = new HashMap<String, String>();
        // Maps each profile table name to its OFFERED_MODE_NEEDED value, or 0 when that entry is
        // absent.
        Map<String, Integer> profileOfferedModeMap = new HashMap<String, Integer>();
        List<String> caNames = getCAName();
        caFormData.setCaNames(caNames);

        List<String> pbxLinks = new ArrayList<>();
        List<String> pbxSubApps = new ArrayList<String>();
        List<String> appNames = new ArrayList<String>();
        List<String> appPorts = new ArrayList<String>();
        List<String> profileTables = new ArrayList<String>();
        Boolean cloudLinkProfileInUse = false;

        //Get the existing values of PBXLink, PBXSubApplication, AppNames used by the other CAs.
        if (!caNames.isEmpty()) {
            for (String caName : caNames) {
                ConfigDBClient configDBClient = new ConfigDBClient(caName);

                // A failure for one CA is logged and the loop goes on; values already gathered
                // from that CA stay in the lists.
                try {
                    Map<String, String> caConfig = configDBClient.readConfigMap("ca4000");

                    // Duplicates are kept: two CAs that both use GW_LINK_ID "1" give pbxLinks
                    // ["1", "1"].
                    for (String key : caConfig.keySet()) {
                        if (key.equals("GW_LINK_ID")) {
                            pbxLinks.add(caConfig.get(key));
                        }
                        if (key.equals("GW_SUBAPPL_ID")) {
                            pbxSubApps.add(caConfig.get(key));
                        }
                        // contains matches the substring anywhere in the key, not only at its
                        // start.
                        if (key.contains("APP_NAME_")) {
                            appNames.add(caConfig.get(key));
                        }
                        // Port keys exclude the type keys, so "TCP_PORT_1" is collected but
                        // "TCP_PORT_TYPE_1" is not.
                        if (key.contains("TCP_PORT_") && !key.contains("TCP_PORT_TYPE_")) {
                            appPorts.add(caConfig.get(key));
                        }
                        if (key.contains("PROFILE_NAME") && caConfig.get(key).equals("CloudLink")) {
                            cloudLinkProfileInUse = true;
                        }
                    }
                } catch (ConfigDBException ex) {
                    logger.error("", ex);
                }
            }
        }

        //Get the profile list.
        try {
            // Profile templates come from a client named "cbadmin", not from any CA's own
            // database.
            ConfigDBClient configDBClient = new ConfigDBClient("cbadmin");
            List<ConfigMsg.ComponentEntry> components = configDBClient.getComponents(configDBClient.getComponentTypeId("ca4000_temp"));
            for (ConfigMsg.ComponentEntry componentEntry: components) {
                String profileTable = componentEntry.getName();
                //Add the profile table name to the list.
                profileTables.add(profileTable);
                // Defaults of "" and 0 are stored when a table lacks PROFILE_NAME or
                // OFFERED_MODE_NEEDED.
                String profileName = "";
                int offered_mode = 0;
                List<ConfigMsg.ConfigurationEntry> profileConfigurationEntries = configDBClient.getAllConfiguration(profileTable, "ca4000_temp");

                //Get the profile name for each profile table
                for (ConfigMsg.ConfigurationEntry profileConfigurationEntry: profileConfigurationEntries) {
                    if (profileConfigurationEntry.getName().equals("PROFILE_NAME")) {
                        if (profileConfigurationEntry.getValue().equals("CloudLink")) {
                            profileName = convertProfileName(profileConfigurationEntry.getValue());
                        } else {
                            profileName = convertProfileName(profileConfigurationEntry.getValue());
                        }
                    }

                    if (profileConfigurationEntry.getName().equals("OFFERED_MODE_NEEDED")) {
                        // A non-numeric value throws NumberFormatException, which is not a
                        // ConfigDBException and so is not caught by this block.
                        offered_mode = Integer.parseInt(profileConfigurationEntry.getValue());
                    }
                }
                // Each profile map is keyed by table name, so a repeated component name keeps only
                // the last table's values.
                profileMap.put(profileTable, profileName);
                profileOfferedModeMap.put(profileTable, offered_mode);
            }
        } catch (ConfigDBException ex) {
            logger.error("ConfigDBException: ", ex);
        }

        // Only the table name list is sorted, case-insensitively; the two maps are HashMaps and
        // have no defined order.
        Collections.sort(profileTables, new Comparator<String>() {
            @Override
            public int compare(String str1, String str2) {
                return str1.toLowerCase().compareTo(str2.toLowerCase());
            }
        });

        //Put the data in the caFormData bean
        caFormData.setProfileTables(profileTables);
        caFormData.setProfileMap(profileMap);
        caFormData.setProfileOfferedModeMap(profileOfferedModeMap);
        caFormData.setPbxLinks(pbxLinks);
        caFormData.setPbxSubApps(pbxSubApps);
        caFormData.setAppNames(appNames);
        caFormData.setAppPorts(appPorts);

        Gson gson = new Gson();
        String json = gson.toJson(caFormData);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(json);
    }

    /**
     * Asks CBStarter for the CA list and returns the names sorted ignoring case. It returns an
     * empty list, never null, when there is no reply, the reply type is wrong, or an IOException
     * occurs.
     */
    private List<String> getCAName() {
        List<String> caNames = new ArrayList<>();
        List<AdminMessagesC.CaEntry> caEntryList = null;
        try {
            CBStarterClient cbStarterClient = new CBStarterClient();
            AdminMessagesC.AdminMessage am = AdminMessagesC.AdminMessage.newBuilder().clear()
                    .setMessageType(AdminMessagesC.MessageType.GET_CA_LIST_REQUEST).build();
            AdminMessagesC.AdminMessage receivedMessage = cbStarterClient.sendMessage(am);
            if (receivedMessage != null && receivedMessage.getMessageType() == AdminMessagesC.MessageType.GET_CA_LIST_RESPONSE) {
                AdminMessagesC.GetCaListResponse getCaListResponse = receivedMessage.getGetCaListResponse();
                caEntryList = getCaListResponse.getCaEntryList();
                List<AdminMessagesC.CaEntry> caList = new ArrayList<AdminMessagesC.CaEntry>();
                caList.addAll(caEntryList);
                Collections.sort(caList, new Comparator<AdminMessagesC.CaEntry>() {
                    @Override
                    public int compare(AdminMessagesC.CaEntry c1, AdminMessagesC.CaEntry c2) {
                        return c1.getName().toLowerCase().compareTo(c2.getName().toLowerCase());
                    }
                });
                caEntryList = caList;
            }

            if (caEntryList != null && !caEntryList.isEmpty()) {
                for (AdminMessagesC.CaEntry ca : caEntryList) {
                    String caName = ca.getName();
                    caNames.add(caName);
                }
            }

            return caNames;
        } catch (IOException ex) {
            logger.error("CA names could not be retrieved");
            return caNames;
        }
    }

    /**
     * Turns each hyphen into a slash and each underscore into a space; for example, "Cloud-Link_A"
     * becomes "Cloud/Link A". A null argument throws NullPointerException.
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
}
