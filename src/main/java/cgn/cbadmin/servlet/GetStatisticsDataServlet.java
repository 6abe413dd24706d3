/*
 * Answers a POST for one CA instance with a JSON snapshot of its driver statistics. doPost gets a
 * single stats response through getStatistics on the driver admin port named in the request. It
 * copies link flags, PBX message counters, OSI counters, database and Rose figures into maps on a
 * StatisticsData, then adds one AppStatData per application that getApps reads from the
 * configuration database for the CA name. Gson serializes the result as the body; when no usable
 * stats arrive, a 503 with a JSON error is sent instead and nothing else is built.
 */
package cgn.cbadmin.servlet;

import AdminMessages.AdminMessagesC;

import cgn.cbadmin.formData.AppStatData;
import cgn.cbadmin.formData.StatisticsData;
import cgn.csta.configdbclient.ConfigDBClient;
import cgn.csta.configdbclient.exception.ConfigDBException;
import cgn.csta.proto.admin.CBDriverClient;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import src.AppConfig;
import src.CaUtil;

public class GetStatisticsDataServlet extends HttpServlet 
{    
    
    private static final Logger logger = Logger.getLogger(GetStatisticsDataServlet.class);

    /**
     * GET is not served: a session is created if missing, a login prompt is left in it under
     * AuthServletResponse for the start page, and the browser is redirected to index.jsp.
     */
    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException 
    {
        final HttpSession session = request.getSession(true);
        session.setAttribute("AuthServletResponse", "Log in please!");
        response.sendRedirect("index.jsp");
    }

    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException 
    {
    	StatisticsData statdata = new StatisticsData();
    	
    	String caName = request.getParameter("caName");
        // Integer.parseInt throws NumberFormatException when cbDriverPort is absent or not
        // numeric, and nothing here catches it.
        int cbDriverPort = Integer.parseInt(request.getParameter("cbDriverPort"));
        statdata.setCaName(caName);
        statdata.setCbDriverPort(cbDriverPort);

        
        // Null covers no reply, a reply of another type, a reply not acknowledged with ACK_GOOD,
        // and an I/O failure; all of them end in the 503 below before any stats field is read.
        AdminMessagesC.StatsStatusResponse stats = getStatistics(cbDriverPort);
        if (stats == null) {
            response.setContentType("text/json; charset=UTF-8");
            response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            response.getWriter().write("{\"errorMsg\":\"" + CaUtil.noCBDriverConnection + "\"}");
            return;
        }
        int pbxStatus = stats.getPbxStatus();
        // Times arrive as seconds; multiplying by the long literal 1000L gives epoch milliseconds
        // as a long, and Date.toString formats them in the server's default time zone.
        statdata.setStatistics_from(new Date(stats.getClearTimeStats()*1000L).toString());
        statdata.setStatistics_to(new Date(stats.getCurrTimeStats()*1000L).toString());
        /**
         *pbxL2 - pbxL4 - pbxL7 - eventStream
         */
        Map<String, String> link_status = new HashMap<String, String>();
        // Each link flag is one bit of pbxStatus; only the 1, 2, 4 and 16 bits are tested. For
        // pbxStatus 21 (16+4+1) the map gets pbxL2 Y, pbxL4 N, pbxL7 Y, eventStream Y.
        link_status.put("pbxL2", greaterThanZero(pbxStatus & 1));
        link_status.put("pbxL4", greaterThanZero(pbxStatus & 2));
        link_status.put("pbxL7", greaterThanZero(pbxStatus & 4));
        link_status.put("eventStream", greaterThanZero(pbxStatus & 16));
        statdata.setLink_status(link_status);
        
        /**
         *Received
         */
        Map<String, String> ca_PBX_comm_received = new HashMap<String, String>();
        // The PBX message counters come from host entry 0 of the response, and the values are
        // turned into strings like the other string maps.
        ca_PBX_comm_received.put("acl_msgs", String.valueOf(stats.getHostsStats(0).getAclMsgsReceived()));
        ca_PBX_comm_received.put("AvgACLMsgs", String.valueOf(stats.getHostsStats(0).getAvgAclMsgsReceived()));
        ca_PBX_comm_received.put("PeakAvgACLMsgs", String.valueOf(stats.getHostsStats(0).getPeakAvgAclMsgsReceived()));
        ca_PBX_comm_received.put("PeakAvgACLMsgsTime", new Date(stats.getHostsStats(0).getTimePeakAvgAclMsgsReceived()*1000L).toString());
        statdata.setCa_PBX_comm_received(ca_PBX_comm_received);
        /**
         * Sent
         */
        Map<String, String> ca_PBX_comm_sent = new HashMap<String, String>();
        ca_PBX_comm_sent.put("acl_msgs", String.valueOf(stats.getHostsStats(0).getAclMsgsSent()));
        ca_PBX_comm_sent.put("AvgACLMsgs", String.valueOf(stats.getHostsStats(0).getAvgAclMsgsSent()));
        ca_PBX_comm_sent.put("PeakAvgACLMsgs", String.valueOf(stats.getHostsStats(0).getPeakAvgAclMsgsSent()));
        ca_PBX_comm_sent.put("PeakAvgACLMsgsTime", new Date(stats.getHostsStats(0).getTimePeakAvgAclMsgsSent()*1000L).toString());
        statdata.setCa_PBX_comm_sent(ca_PBX_comm_sent);
        
        // The OSI, database and Rose maps keep the integers as returned, so Gson writes them as
        // JSON numbers, while the maps above hold strings.
        AdminMessagesC.OsiStats osiStats = stats.getOsiStats();
        /**
         * received
         */
        Map<String, Integer> osi_tcp_received = new HashMap<String, Integer>();
        osi_tcp_received.put("conn_confirm", osiStats.getCcReceived());
        osi_tcp_received.put("conn_request", osiStats.getCrReceived());
        
        osi_tcp_received.put("disconn_request", osiStats.getDrReceived());
        osi_tcp_received.put("data_frames", osiStats.getDtReceived());
        
        osi_tcp_received.put("error_frames", osiStats.getErReceived());
        osi_tcp_received.put("bytes", osiStats.getBytesReceived());
        statdata.setOsi_tcp_received(osi_tcp_received);
        /**
         * sent
         */
        Map<String, Integer> osi_tcp_sent = new HashMap<String, Integer>();
        osi_tcp_sent.put("conn_confirm", osiStats.getCcSent());
        osi_tcp_sent.put("conn_request", osiStats.getCrSent());
        
        osi_tcp_sent.put("disconn_request", osiStats.getDrSent());
        osi_tcp_sent.put("data_frames", osiStats.getDtSent());
        
        osi_tcp_sent.put("error_frames", osiStats.getErSent());
        osi_tcp_sent.put("bytes", osiStats.getBytesSent());
        statdata.setOsi_tcp_sent(osi_tcp_sent);
        
        /**
         * Csta DB Statistics
         */
        AdminMessagesC.DBStats dbStats = stats.getCs3DbStats();
        Map<String, Integer> db_stat = new HashMap<String, Integer>();
        
        db_stat.put("dev_records", dbStats.getNumDevice());
        db_stat.put("max_dev_records", dbStats.getMaxDevice());
        db_stat.put("call_id", dbStats.getNumCallid());
        
        db_stat.put("max_call_id", dbStats.getMaxCallid());
        db_stat.put("xref", dbStats.getNumXref());
        db_stat.put("max_xref", dbStats.getMaxXref());
        
        db_stat.put("max_devBucketSize", dbStats.getMaxDeviceBucketSize());
        db_stat.put("max_callidBucketSize", dbStats.getMaxCallidBucketSize());
        statdata.setDb_stat(db_stat);
        
        /**
         * Csta Rose Statistics
         */
        AdminMessagesC.RoseStats roseStats = stats.getCs3RoseStats();
        Map<String, Integer> rose_stat = new HashMap<String, Integer>();
        
        rose_stat.put("invoke_records", roseStats.getActiveInvokes());
        rose_stat.put("max_invoke_records", roseStats.getMaxInvokes());
        rose_stat.put("refid", roseStats.getActiveRefs());
        rose_stat.put("max_refid", roseStats.getMaxRefs());
        rose_stat.put("invoke_messages", roseStats.getTotalInvokeMsgs());
        rose_stat.put("big_invoke_messages", roseStats.getNumBigBerMsgs());
        rose_stat.put("refid_messages", roseStats.getTotalRefMsgs());
        rose_stat.put("no_refids_avail", roseStats.getNoRefidsAvail());
        statdata.setRose_stat(rose_stat);
        List<AppStatData> appStatDataList = new ArrayList<AppStatData>();
        // getApps returns apps sorted by name, or what it gathered before a configuration error,
        // possibly none; an empty list gives an empty appStatData array.
        List<AppConfig> appList = getApps(caName, stats);
        for (AppConfig appConf : appList)
        {
        	AppStatData appStat = new AppStatData(appConf.getAppName());
            String appId = appConf.getAppId();
            // The application number is the last character of the id read as a digit, e.g.
            // APP_NAME_3 gives 3; host arrays are zero based, so that application reads index 2.
            int appNumber = Character.getNumericValue(appId.charAt(appId.length() - 1));
            AdminMessagesC.CstaStats cstaStats =  stats.getHostsStats(appNumber-1);
            
            Map<String, String> main_Data = new HashMap<String, String>();
            // Host status 128 shows as Disconnected and any other value as Connected, the same
            // test getApps uses for its connected flag.
            main_Data.put("link_status", (stats.getHostsStatus(appNumber-1) == 128)?"Disconnected":"Connected");
            main_Data.put("monitor_ids", String.valueOf(cstaStats.getNumActiveMonitorIds()));
            main_Data.put("active_csta_req", String.valueOf(cstaStats.getNumActiveCstaRequests()));
            main_Data.put("acse_enabled", String.valueOf(cstaStats.getAcseStatus()));
            appStat.setMainData(main_Data);
            
            
            Map<String, String> received_Data = new HashMap<String, String>();
            received_Data.put("csta_msg", String.valueOf(cstaStats.getCstaMsgsReceived()));
            received_Data.put("csta_rejects", String.valueOf(cstaStats.getCstaErrorsReceived()));
            
            received_Data.put("avg_csta_msg", String.valueOf(cstaStats.getAvgCstaMsgsReceived()));
            received_Data.put("peak_avg_csta_msg", String.valueOf(cstaStats.getPeakAvgCstaMsgsReceived()));
            received_Data.put("peak_avg_csta_msg_time", new Date(cstaStats.getTimePeakAvgCstaMsgsReceived()*1000L).toString());
            appStat.setReceivedData(received_Data);
            
            Map<String, String> sent_Data = new HashMap<String, String>();
            sent_Data.put("csta_msg", String.valueOf(cstaStats.getCstaMsgsSent()));
            sent_Data.put("csta_rejects", String.valueOf(cstaStats.getCstaErrorsSent()));
            
            sent_Data.put("avg_csta_msg", String.valueOf(cstaStats.getAvgCstaMsgsSent()));
            sent_Data.put("peak_avg_csta_msg", String.valueOf(cstaStats.getPeakAvgCstaMsgsSent()));
            sent_Data.put("peak_avg_csta_msg_time", new Date(cstaStats.getTimePeakAvgCstaMsgsSent()*1000L).toString());
            appStat.setSentData(sent_Data);
            
            appStatDataList.add(appStat);
            
        }
        statdata.setAppStatData(appStatDataList);
        
        // Gson uses the field names of StatisticsData and its nested AppStatData objects as JSON
        // keys.
        Gson gson = new Gson();
        String json = gson.toJson(statdata);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(json);
        
        
    }

    /**
     * Turns a masked bit into Y or N: any positive value, such as 16 from the eventStream mask,
     * gives Y, and zero gives N.
     */
    public String greaterThanZero(int number){
    	if(number>0)
    		return "Y";
    	else
    		return "N";
    }
    
    /**
     * Sends one STATS_STATUS_REQUEST on the given port. It returns the embedded stats only when
     * the reply is a STATS_STATUS_RESPONSE with ACK_GOOD, and null otherwise; an IOException is
     * logged and also yields null.
     */
    public AdminMessagesC.StatsStatusResponse getStatistics(int cbDriverPort){
        try {
            AdminMessagesC.StatsStatusResponse returnValue = null;
            CBDriverClient cbDriverClient = new CBDriverClient(cbDriverPort);

            AdminMessagesC.AdminMessage statsStatusReq = AdminMessagesC.AdminMessage.newBuilder().clear().setMessageType(AdminMessagesC.MessageType.STATS_STATUS_REQUEST).build();
            AdminMessagesC.AdminMessage receivedMessage = cbDriverClient.sendMessage(statsStatusReq);

            if (receivedMessage != null && receivedMessage.getMessageType() == AdminMessagesC.MessageType.STATS_STATUS_RESPONSE
                    && receivedMessage.getResponseAck() == AdminMessagesC.ResponseAck.ACK_GOOD) {
                returnValue = receivedMessage.getStatsStatusResponse();
            }
            return returnValue;
        } catch (IOException ex) {
            logger.error("", ex);
        }
        return null;
    }
    
    /**
     * Builds one AppConfig per ca4000 key starting with APP_NAME_: the key is the id, its value
     * the name, the port comes from the matching TCP_PORT_ entry, and the connected flag from the
     * host status. Any exception is logged and ends the scan early, returning the unsorted list
     * built so far.
     */
    private ArrayList<AppConfig> getApps(String caName, AdminMessagesC.StatsStatusResponse statsStatusRes) {
        final ArrayList<AppConfig> apps = new ArrayList<AppConfig>();
        final ConfigDBClient configDBClient = new ConfigDBClient(caName);
        try {
            final Map<String, String> caDBConfig = configDBClient.readConfigMap("ca4000");
            for (String key : caDBConfig.keySet()) {
                if (key.startsWith("APP_NAME_")) {
                    String appName = caDBConfig.get(key);
                    String appId = key;
                    AppConfig app = new AppConfig(appName);
                    
                    int appNumber = Character.getNumericValue(appId.charAt(appId.length() - 1));
                    Boolean appConnected = false;
                    if (statsStatusRes != null) {
                        appConnected = statsStatusRes.getHostsStatus(appNumber - 1) != 128;
                    }
                    app.setConnected(appConnected);
                    app.setAppId(appId);
                    // TCP_PORT_ plus the same digit, e.g. TCP_PORT_3 for APP_NAME_3, must hold a
                    // number; a missing or non-numeric value throws into the general catch below.
                    app.setAppPort(Integer.parseInt(caDBConfig.get("TCP_PORT_" + appNumber)));
                    apps.add(app);
                }
            }
            // sort apps by name
            Collections.sort(apps, new Comparator<AppConfig>() {
                @Override
                public int compare(AppConfig o1, AppConfig o2) {
                    // String.compareTo makes the order case sensitive, with uppercase letters
                    // before lowercase.
                    return o1.getAppName().compareTo(o2.getAppName());
                }
            });
        } catch (ConfigDBException ex) {
            logger.error("getAllCAAppList(): ConfigDBException occurred while retrieving the application names: ", ex);
        } catch (Exception e) {
            logger.error("getAllCAAppList(): General Exception: ", e);
        }
        return apps;
    }
}
