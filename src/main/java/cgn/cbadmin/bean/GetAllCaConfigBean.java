/*
 * Builds the full view of every connectivity adapter for display. It fetches the adapter list from
 * the starter service, checks whether each adapter is running, and asks a running one for
 * statistics to derive a link status. It then reads the ca4000 configuration map to fill
 * application, gateway, profile and attribute fields. Statistics from the status stage are reused
 * in the configuration stage to mark each application connected. Errors in these two stages are
 * logged or turned into a status, and the adapter and application lists are each sorted by
 * case-insensitive name.
 */
package cgn.cbadmin.bean;

import AdminMessages.AdminMessagesC;

import cgn.csta.configdbclient.ConfigDBClient;
import cgn.csta.configdbclient.exception.ConfigDBException;
import cgn.csta.proto.admin.CBStarterClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import src.AppConfig;
import src.CaConfig;

public class GetAllCaConfigBean {

    private static final Logger logger = Logger.getLogger(GetAllCaConfigBean.class);

    public GetAllCaConfigBean() {
    }

    public ArrayList<CaConfig> getAllCaConfig() throws IOException {
        GetCaListBean caListBean = new GetCaListBean();
        AdminMessagesC.StatsStatusResponse statsStatusRes;

        ArrayList<CaConfig> caConfigList = new ArrayList<CaConfig>();
        try {
            List<AdminMessagesC.CaEntry> caEntryList = caListBean.getCAList();
            // A null list makes the whole result null rather than an empty list.
            if (caEntryList == null) {
                return null;
            }

            for (AdminMessagesC.CaEntry caEntry : caEntryList) {
                String caName = caEntry.getName();
                CaConfig caConf = new CaConfig(caName);
                caConf.setCaPort(caEntry.getPort());

                // Running requires both the local process check and a RUNNING reply from the
                // starter service; if either fails, the adapter is stored as not running.
                if (CommandRunnerBean.isCARunning(caName)) {
                    caConf.setRunning(isCARunning(caName));
                } else {
                    caConf.setRunning(false);
                }

                ArrayList<AppConfig> apps = new ArrayList<AppConfig>();
                HashMap<String, String> attrMap = new HashMap<String, String>();

                try {
                    // IF CA IS STOPPED ...
                    if (!caConf.getRunning()) {
                        // Thrown only to jump to the catch below. That catch labels the adapter
                        // "Stopped" and clears the statistics, so later no application of a
                        // stopped adapter is marked connected.
                        throw new Exception();
                    }

                    GetStatisticsBean statisticsBean = new GetStatisticsBean();
                    // A null reply gives status "NotResponding". Any exception from the query
                    // falls into the catch below and reads as "Stopped".
                    statsStatusRes = statisticsBean.getStatistics(caConf.getCaPort(), caName);
                    if (statsStatusRes != null) {
                        StatusBean statusBean = new StatusBean();
                        if (caConf.getRunning()) {
                            // The main PBX link status becomes the adapter's status text, and a
                            // null link gives "Undefined".
                            StatusBean.LinkStatus linkStatus = statusBean.GetMainPbxLinkStatus(statsStatusRes);
                            if (linkStatus == null) {
                                caConf.setStatus("Undefined");
                            } else {
                                caConf.setStatus(linkStatus.toString());
                            }
                        } else {
                            caConf.setStatus("Stopped");
                        }
                    } else {
                        caConf.setStatus("NotResponding");
                    }
                } catch (Exception ex) {
                    caConf.setStatus("Stopped");
                    statsStatusRes = null;
                }

                // If CA is running or Stopped
                ConfigDBClient configDBClient = new ConfigDBClient(caName);
                try {
                    int componentTypeId = configDBClient.getComponentTypeId("ca4000");
                    int componentId = configDBClient.getComponentId(componentTypeId);
                    // With component type id 5 and component id 12 the link is
                    // advanced.jsp?ct=5&c=12.
                    caConf.setLink("advanced.jsp?ct=" + componentTypeId + "&c=" + componentId);

                    Map<String, String> caDBConfig = configDBClient.readConfigMap("ca4000");
                    // Each key is routed by prefix: application, gateway, profile and offered-mode
                    // keys set typed fields, and every other key goes into the attribute map
                    // attached to the adapter at the end.
                    for (String key : caDBConfig.keySet()) {
                        if (key.startsWith("APP_NAME_")) {
                            String appName = caDBConfig.get(key);
                            String appId = key;

                            AppConfig app = new AppConfig(appName);

                            // Find if CA is connected to this application
                            int appNumber = Character.getNumericValue(appId.charAt(appId.length() - 1));
                            // The application number comes from the key's last character only.
                            // APP_NAME_3 gives 3, which reads host status index 2 and the keys
                            // TCP_PORT_3, USE_EXTERNAL_DNIS_3 and TCP_ALLOWED_IP_3. Any host
                            // status other than 128 counts as connected.
                            Boolean appConnected = false;
                            if (statsStatusRes != null) {
                                appConnected = statsStatusRes.getHostsStatus(appNumber - 1) != 128;
                            }
                            app.setConnected(appConnected);
                            app.setAppId(appId);
                            // A missing or non-numeric port or DNIS value throws
                            // NumberFormatException, which the general catch below logs.
                            // Applications added so far are kept, the remaining keys are skipped
                            // and the list is left unsorted.
                            app.setAppPort(Integer.parseInt(caDBConfig.get("TCP_PORT_" + appNumber)));
                            app.setExtDNIS(Integer.parseInt(caDBConfig.get("USE_EXTERNAL_DNIS_" + appNumber)));
                            String allowedIP = caDBConfig.get("TCP_ALLOWED_IP_" + appNumber);
                            // An absent or empty allowed address is stored as 0.0.0.0.
                            if ((allowedIP != null) && (!allowedIP.isEmpty())) {
                                app.setAllowedIP(allowedIP);
                            } else {
                                app.setAllowedIP("0.0.0.0");
                            }
                            apps.add(app);

                        } else if (key.startsWith("GW_LINK_ID")) {
                            caConf.setGwLink(Integer.parseInt(caDBConfig.get(key)));

                        } else if (key.startsWith("GW_SUBAPPL_ID")) {
                            caConf.setGwSubApp(Integer.parseInt(caDBConfig.get(key)));

                        } else if (key.startsWith("PROFILE_NAME")) {
                            // Any converted name other than "Default" marks the profile activated;
                            // nothing in this loop sets that flag back to false.
                            String profileName = convertProfileName(caDBConfig.get(key));
                            // If the profile is not Default profile
                            if (!profileName.equals("Default")) {
                                caConf.setProfileActivated(true);
                            }
                            caConf.setProfileName(profileName);

                        } else if (key.startsWith("PROFILE_CHANGED")) {
                            // Only the value 1 sets the changed flag; any other number leaves it
                            // as it was.
                            if (Integer.parseInt(caDBConfig.get(key)) == 1) {
                                caConf.setProfileChanged(true);
                            }

                        } else if (key.startsWith("OFFERED_MODE_NEEDED")) {
                            if (Integer.parseInt(caDBConfig.get(key)) == 1) {
                                caConf.setOfferedModeNeeded(true);
                            } else {
                                caConf.setOfferedModeNeeded(false);
                            }

                        } else {// all other parameters go to the attribute map
                            attrMap.put(key, caDBConfig.get(key));
                        }
                    }
                    // Collections.sort is stable, so applications whose names differ only in case
                    // keep the map's iteration order.
                    Collections.sort(apps, new Comparator<AppConfig>() {
                        @Override
                        public int compare(AppConfig o1, AppConfig o2) {
                            return o1.getAppName().toLowerCase().compareTo(o2.getAppName().toLowerCase());
                        }
                    });
                } catch (ConfigDBException ex) {
                    logger.error("getAllCAAppList(): ConfigDBException occurred while retrieving the application names: ", ex);
                } catch (Exception e) {
                    logger.error("getAllCAAppList(): General Exception: ", e);
                }

                // The map and application list are attached even after a configuration failure,
                // holding whatever was gathered before it.
                caConf.setMap(attrMap);
                caConf.setCaApps(apps);
                caConfigList.add(caConf);
            }

            Collections.sort(caConfigList, new Comparator<CaConfig>() {
                @Override
                public int compare(CaConfig o1, CaConfig o2) {
                    return o1.getCaName().toLowerCase().compareTo(o2.getCaName().toLowerCase());
                }
            });

            return caConfigList;
        } catch (IOException ex) {
            // An IOException from the list fetch is logged and replaced by a new IOException, so
            // callers see only the fixed message.
            logger.error("Connectivity Adapters could not be retrieved");
            throw new IOException("Response is null.");
        }

    }

    /**
     * True only when the reply is a GET_STATUS_RESPONSE with ACK_GOOD and the status RUNNING. A
     * null reply, another message type, a different ack or an IOException all give false.
     */
    private Boolean isCARunning(String ca) {
        CBStarterClient cbStarterClient = new CBStarterClient();

        try {
            AdminMessagesC.AdminMessage am
                    = AdminMessagesC.AdminMessage.newBuilder().clear()
                    .setMessageType(AdminMessagesC.MessageType.GET_STATUS_REQUEST)
                    .setGetStatusRequest(AdminMessagesC.GetStatusRequest.newBuilder().clear().setName(ca).build())
                    .build();

            AdminMessagesC.AdminMessage receivedMessage = cbStarterClient.sendMessage(am);
            AdminMessagesC.CBDriverStatus status = AdminMessagesC.CBDriverStatus.STOPPED;
            if (receivedMessage != null
                    && receivedMessage.getMessageType() == AdminMessagesC.MessageType.GET_STATUS_RESPONSE) {
                if (receivedMessage.getResponseAck() == AdminMessagesC.ResponseAck.ACK_GOOD) {
                    AdminMessagesC.GetStatusResponse getStatusResponse = receivedMessage.getGetStatusResponse();
                    status = getStatusResponse.getStatus();
                }
            }
            return status == AdminMessagesC.CBDriverStatus.RUNNING;
        } catch (IOException ex) {
            logger.error("An error occurred while checking the CA status: ", ex);
            return false;
        }
    }

    /**
     * A reduced form of the configuration pass above: for each APP_NAME_ key it fills only name,
     * connection flag and port, read the same way as in getAllCaConfig, and sorts by lower-case
     * name. A configuration or parsing error is logged, and the applications gathered before it
     * are returned.
     */
    private ArrayList<AppConfig> getApps(String caName, AdminMessagesC.StatsStatusResponse statsStatusRes) {
        AppConfig app;
        ArrayList<AppConfig> apps = new ArrayList<AppConfig>();
        // If CA is running or Stopped
        ConfigDBClient configDBClient = new ConfigDBClient(caName);
        try {
            Map<String, String> caDBConfig = configDBClient.readConfigMap("ca4000");
            for (String key : caDBConfig.keySet()) {
                if (key.startsWith("APP_NAME_")) {
                    String appName = caDBConfig.get(key);
                    String appId = key;
                    app = new AppConfig(appName);
                    // Find if CA is connected to this application
                    int appNumber = Character.getNumericValue(appId.charAt(appId.length() - 1));
                    Boolean appConnected = false;
                    if (statsStatusRes != null) {
                        appConnected = statsStatusRes.getHostsStatus(appNumber - 1) != 128;
                    }
                    app.setConnected(appConnected);
                    app.setAppPort(Integer.parseInt(caDBConfig.get("TCP_PORT_" + appNumber)));
                    apps.add(app);
                }
            }
            Collections.sort(apps, new Comparator<AppConfig>() {
                @Override
                public int compare(AppConfig o1, AppConfig o2) {
                    return o1.getAppName().toLowerCase().compareTo(o2.getAppName().toLowerCase());
                }
            });
        } catch (ConfigDBException ex) {
            logger.error("getAllCAAppList(): ConfigDBException occurred while retrieving the application names: ", ex);
        } catch (Exception e) {
            logger.error("getAllCAAppList(): General Exception: ", e);
        }
        return apps;
    }

        /**
         * Turns a stored profile name into display form by replacing every hyphen with a slash and
         * every underscore with a space, so Sales-East_Team becomes Sales/East Team. The input
         * must not be null, since contains is called on it.
         */
        public String convertProfileName(String profileName) {
        String result = profileName;

        if (result.contains("-")) {
            result = result.replace('-', '/');
        }
        if (result.contains("_")) {
            result = result.replace('_', ' ');
        }

        return result;

    }

}
