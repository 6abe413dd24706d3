/*
 * Reads adapter configuration and status for the admin pages. One path builds a single adapter's
 * entry, using the name held in the bean, from the ca4000 configuration map plus a status query to
 * the starter service. The other lists every adapter with running state, tracing flags, lock
 * state, application count and configured application names. Running adapters take their tracing
 * bits from a live trace query, and stopped ones from the GW_TRACE_CONTROL value in the
 * configuration database. The same two bit tests read both sources, and the list is sorted by
 * case-insensitive adapter name.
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

import src.CADescriptor;
import src.CaConfigEntry;

public class GetCaConfigBean {

    private static final Logger logger = Logger.getLogger(GetCaConfigBean.class);
    /**
     * Name of the adapter that getCaConfig() reads; it has to be set through the constructor or
     * setter before that call.
     */
    private String caName;

    public GetCaConfigBean() {
    }

    public GetCaConfigBean(String caName) {
        this.caName = caName;
    }

    public String getCaName() {
        return caName;
    }

    public void setCaName(String caName) {
        this.caName = caName;
    }

    @Deprecated
    public CaConfigEntry getCaConfig(String caName) throws IOException {
        // Overwrites the bean's stored name before delegating, so later no-argument calls also
        // read this adapter.
        setCaName(caName);
        return getCaConfig();
    }

    public CaConfigEntry getCaConfig() throws IOException {
        CaConfigEntry caConfigEntry = new CaConfigEntry(caName);

        ConfigDBClient configDBClient = new ConfigDBClient(caName);
        // A configuration database error is logged, and the entry keeps whatever attributes were
        // stored before it; the status query below still runs.
        try {
            int componentTypeId = configDBClient.getComponentTypeId("ca4000");
            int componentId = configDBClient.getComponentId(componentTypeId);
            caConfigEntry.setLink("advanced.jsp?ct=" + componentTypeId + "&c=" + componentId);

            Map<String, String> caConfig = configDBClient.readConfigMap("ca4000");
            for (String key : caConfig.keySet()) {
                // Every key becomes an attribute, and APP_NAME_ keys are also recorded as
                // applications under their key.
                caConfigEntry.putConfigAttr(key, caConfig.get(key));
                // Add CA Apps
                if (key.startsWith("APP_NAME_")) {
                    caConfigEntry.putApp(key, caConfig.get(key));
                }
            }
        } catch (ConfigDBException ex) {
            logger.error("", ex);
        }

        CBStarterClient cbStarterClient = new CBStarterClient();

        AdminMessagesC.AdminMessage am
                = AdminMessagesC.AdminMessage.newBuilder().clear()
                .setMessageType(AdminMessagesC.MessageType.GET_STATUS_REQUEST)
                .setGetStatusRequest(AdminMessagesC.GetStatusRequest.newBuilder().clear().setName(caName).build())
                .build();

        // An IOException from the send is not caught and leaves the method. A null, wrong-type or
        // not-good reply returns the entry without any status set.
        AdminMessagesC.AdminMessage receivedMessage = cbStarterClient.sendMessage(am);
        if (receivedMessage != null
                && receivedMessage.getMessageType() == AdminMessagesC.MessageType.GET_STATUS_RESPONSE) {
            if (receivedMessage.getResponseAck() == AdminMessagesC.ResponseAck.ACK_GOOD) {

                AdminMessagesC.GetStatusResponse getStatusResponse = receivedMessage.getGetStatusResponse();
                AdminMessagesC.CBDriverStatus status = getStatusResponse.getStatus();

                caConfigEntry.setStatus(status);
                return caConfigEntry;
            }
        }

        return caConfigEntry;
    }

    public ArrayList<CADescriptor> getAllCAAppList() throws IOException {
        GetCaListBean caListBean = new GetCaListBean();
        List<AdminMessagesC.CaEntry> caEntryList = caListBean.getCAList();
        // Keyed by adapter name, so duplicate names keep only the last port seen. HashMap
        // iteration order is arbitrary, and the final sort below restores a fixed order.
        HashMap<String, Integer> caPortMap = new HashMap<String, Integer>();

        if (caEntryList != null) {
            for (AdminMessagesC.CaEntry caEntry : caEntryList) {
                caPortMap.put(caEntry.getName(), caEntry.getPort());
            }

            ArrayList<CADescriptor> caDescrList = new ArrayList<CADescriptor>();
            for (Map.Entry<String, Integer> caPortEntry : caPortMap.entrySet()) {
                String ca = caPortEntry.getKey();
                int caPort = caPortEntry.getValue();
                CADescriptor entry = new CADescriptor();
                entry.setCaName(ca);
                entry.setCaPort(String.valueOf(caPort));

                // putting the flag for running CA or not
                if (isCARunning(ca)) {
                    entry.setRunning(true);

                    // determine the tracing status
                    Boolean permanent_trace = false;
                    Boolean stopped_trace = false;
                    try {
                        TraceControlBean trcCtrl = new TraceControlBean();
                        AdminMessagesC.GetTracingResponse res = trcCtrl.getTracing(caPort);
                        if (res != null) {
                            int traceControl = res.getTraceControl();
                            // Bit 0x20 marks permanent tracing and bit 0x40 stopped tracing. For
                            // example, a trace control of 0x60 sets both flags, and 0x20 sets only
                            // the permanent one.
                            permanent_trace = (traceControl & 0x20) >= 1 ? true : false;
                            stopped_trace = (traceControl & 0x40) >= 1 ? true : false;
                        }
                    } catch (IOException ex) {
                        logger.error("getAllCAAppList(): No connection to CBStarter.", ex);
                        // A failed trace query marks the adapter not responding and leaves both
                        // trace flags false, which also lets the lock check below run.
                        entry.setNotResponding(true);
                    }
                    entry.setPermanentTrace(permanent_trace);
                    entry.setStoppedTrace(stopped_trace);

                    // find other parameters such as: Dynamic tracng enabled, no_locks file, waiting trace etc.
                    boolean enableDynamic = false;
                    boolean waitingTrace = false;
                    boolean noLock = false;

                    if (!permanent_trace && !stopped_trace) { // if there is no permanent trace or the trace set to stopped, then check the locks file for dynamic tracing
                        // When neither bit is set, any trace type other than 0, 3 and 4 leaves the
                        // dynamic, waiting and no-lock flags all false.
                        int trace_type = CommandRunnerBean.getTraceType(ca);
                        switch (trace_type) {

                            case 0: // if the trace type is "no trace"
                                enableDynamic = true;
                                break;

                            case 3: // if we have a waiting trace put the flag ON and warn that Ca Instances exceeded
                                waitingTrace = true;
                                logger.warn("getAllCAAppList(): Locks limit exceeded, but we have a waiting trace");
                                break;

                            case 4: // no locks file
                                noLock = true;
                                logger.info("getAllCAAppList(): No lock file");
                                break;

                            default:  // any other trace type
                                logger.error("getAllCAAppList(): An error occurred! Locks are not synchronized.");
                                break;
                        }
                    }
                    entry.setDynamicTrace(enableDynamic);
                    entry.setNoLock(noLock);
                    entry.setWaitingTrace(waitingTrace);

                    int counter = 0;
                    // Without a lock file the application count stays 0 and is not asked for.
                    if (!noLock) {
                        // set how many apps do the CA has
                        counter = CommandRunnerBean.getAppCounter(ca);
                    }
                    entry.setAppsCounter(counter);

                } else {    // If CA is not running
                    logger.debug("getAllCAAppList(): CA " + ca + " is not running. Analyzing database configuration.");
                    // Zero when the configuration lacks the key or holds a non-number, so both
                    // trace flags come out false.
                    int gwTrace = getTraceStatusFromDB(ca);

                    if ((gwTrace & 0x20) >= 1) { // Permanent tracing is set to ON in the DB
                        logger.debug("getAllCAAppList(): Permanent tracing is enabled in the database for " + ca);
                        entry.setPermanentTrace(true);
                    } else {
                        logger.debug("getAllCAAppList(): Permanent tracing is disabled in the database for " + ca);
                        entry.setPermanentTrace(false);
                    }

                    if ((gwTrace & 0x40) >= 1) { // Permanent tracing is set to STOPPED in the DB
                        logger.debug("getAllCAAppList(): Trace is set to permanently stopped in the database for " + ca);
                        entry.setStoppedTrace(true);
                    } else {
                        logger.debug("getAllCAAppList(): Trace is not set to permanently stopped in the database for " + ca);
                        entry.setStoppedTrace(false);
                    }

                    // If the CA is not running there are no waiting trace and counter is 0
                    entry.setRunning(false);
                    entry.setDynamicTrace(false);
                    entry.setWaitingTrace(false);
                    entry.setAppsCounter(0);

                    // find other parameters such as:  no_locks file
                    int trace_type = CommandRunnerBean.getTraceType(ca);
                    boolean noLock = false;
                    // Type 4 is the only value acted on here: it sets the no-lock flag and turns
                    // dynamic tracing back on after the reset above.
                    if (trace_type == 4) {
                        noLock = true;
                        entry.setDynamicTrace(true);
                    }   // else noLock will be false so we don't have to enter here
                    entry.setNoLock(noLock);
                }

                // getting list of all apps from config database
                ArrayList<String> appsList = new ArrayList<String>();
                ConfigDBClient configDBClient = new ConfigDBClient(ca);
                try {
                    configDBClient.getComponentTypeId("ca4000");

                    // Names come from every APP_NAME_ key and are sorted case-insensitively. On a
                    // configuration failure the entry is still added, but without an application
                    // list set.
                    Map<String, String> caConfig = configDBClient.readConfigMap("ca4000");
                    for (String key : caConfig.keySet()) {
                        if (key.startsWith("APP_NAME_")) {
                            appsList.add(caConfig.get(key));
                        }
                    }

                    Collections.sort(appsList, new Comparator<String>() {
                        @Override
                        public int compare(String str1, String str2) {

                            return (str1.toLowerCase().compareTo(str2.toLowerCase()));
                        }
                    });

                    entry.setCaApps(appsList);
                } catch (ConfigDBException ex) {
                    logger.error("getAllCAAppList(): ConfigDBException occurred while retrieving the application names: ", ex);
                } catch (Exception e) {
                    logger.error("getAllCAAppList(): General Exception: ", e);
                }
                caDescrList.add(entry);
            }

            // The final ordering by lower-case adapter name replaces the arbitrary map order.
            Collections.sort(caDescrList, new Comparator<CADescriptor>() {
                @Override
                public int compare(CADescriptor o1, CADescriptor o2) {

                    return (o1.getCaName().toLowerCase().compareTo(o2.getCaName().toLowerCase()));
                }
            });
            return caDescrList;

        } else {
            // Reached only when the list fetch returns null; an IOException from that fetch
            // propagates to the caller instead.
            return null;
        }
    }

    /**
     * True only for a good GET_STATUS_RESPONSE whose status is RUNNING. Every failure path,
     * including an IOException, gives false.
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
     * Returns the integer value of the first key starting with GW_TRACE_CONTROL in the map's
     * iteration order. It returns 0 when no such key exists, the database read fails or the value
     * does not parse.
     */
    private int getTraceStatusFromDB(String caName) {
        int gwTrace = 0;
        // If CA is running or Stopped
        ConfigDBClient configDBClient = new ConfigDBClient(caName);
        try {

            Map<String, String> caConfig = configDBClient.readConfigMap("ca4000");
            for (String key : caConfig.keySet()) {
                if (key.startsWith("GW_TRACE_CONTROL")) {
                    gwTrace = Integer.parseInt(caConfig.get(key));
                    break;
                }
            }
        } catch (ConfigDBException ex) {
            logger.error("getTraceStatusFromDB(): ConfigDBException: ", ex);
        } catch (NumberFormatException ex) {
            logger.error("getTraceStatusFromDB(): NumberFormatException: ", ex);
        }

        return gwTrace;
    }
}
