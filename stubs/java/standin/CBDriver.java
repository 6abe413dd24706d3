// Stand-in for an adapter's driver process (one per started adapter), started by the CBStarter
// stand-in as `.//distribution/exe/cbdriver4000 pbx=<name> adminport=<port>`. It has no switch and
// no application connected: it counts the admin messages it handles since the last CLEAR_STATS,
// holds the trace control (first the adapter's GW_TRACE_CONTROL; a new one also sets its trace lock
// with bin/trace_lock.sh) and writes a log line for each request to
// Logs/Connections/<name>/cbdriver.log (and to cbdriver.trc while tracing is not stopped).
package standin;

import AdminMessages.AdminMessagesC.AdminMessage;
import AdminMessages.AdminMessagesC.CstaStats;
import AdminMessages.AdminMessagesC.GetTracingResponse;
import AdminMessages.AdminMessagesC.GetVersionResponse;
import AdminMessages.AdminMessagesC.LOG_FILE_ID;
import AdminMessages.AdminMessagesC.OsiStats;
import AdminMessages.AdminMessagesC.StatsStatusResponse;
import AdminMessages.AdminMessagesC.SwitchVersionResponse;

import cgn.csta.configdbclient.ConfigDBClient;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;

import src.CaUtil;

public class CBDriver extends AdminServer {

    private static final int APPLICATION_NOT_CONNECTED = 128;
    private static final int TRACE_PERMANENT = 0x20;
    private static final int TRACE_STOPPED = 0x40;
    private static final int UNKNOWN_SWITCH = 255;

    private final String name;
    private int traceControl;
    private int clearTime = now();
    private int received;
    private int receivedBytes;
    private int sent;
    private int sentBytes;

    CBDriver(String name, int traceControl) {
        this.name = name;
        this.traceControl = traceControl;
    }

    public static void main(String[] args) throws Exception {
        String name = null;
        int port = 0;
        for (String arg : args) {
            if (arg.startsWith("pbx=")) {
                name = arg.substring(4);
            } else if (arg.startsWith("adminport=")) {
                port = Integer.parseInt(arg.substring(10));
            }
        }
        String traceControl = new ConfigDBClient(name).readConfigMap("ca4000").get("GW_TRACE_CONTROL");
        CBDriver driver = new CBDriver(name, traceControl == null ? 0 : Integer.parseInt(traceControl));
        new File(CaUtil.HOMEDIRECTORY + "Logs/Connections/" + name).mkdirs();
        driver.log("started on admin port " + port);
        driver.serve(port);
    }

    /** The adapter's log file, its trace file, or both. */
    static File[] logFiles(String name, LOG_FILE_ID id) {
        File log = new File(CaUtil.HOMEDIRECTORY + "Logs/Connections/" + name + "/cbdriver.log");
        File trace = new File(CaUtil.HOMEDIRECTORY + "Logs/Connections/" + name + "/cbdriver.trc");
        return id == LOG_FILE_ID.LOG_LOG_ID ? new File[] {log} : id == LOG_FILE_ID.TRACE_LOG_ID ? new File[] {trace}
                : new File[] {log, trace};
    }

    @Override
    synchronized AdminMessage handle(AdminMessage request) throws Exception {
        received++;
        receivedBytes += request.getSerializedSize();
        log("handling " + request.getMessageType());
        AdminMessage.Builder reply = reply(request, true);
        switch (request.getMessageType()) {
        case STATS_STATUS_REQUEST:
            StatsStatusResponse.Builder stats = StatsStatusResponse.newBuilder().setPbxStatus(0)
                    .setClearTimeStats(clearTime).setCurrTimeStats(now())
                    .setOsiStats(OsiStats.newBuilder().setDtReceived(received).setBytesReceived(receivedBytes)
                            .setDtSent(sent).setBytesSent(sentBytes));
            for (int slot = 1; slot <= CaUtil.maxAppNumbers; slot++) {
                stats.addHostsStatus(APPLICATION_NOT_CONNECTED).addHostsStats(CstaStats.getDefaultInstance());
            }
            reply.setStatsStatusResponse(stats);
            break;
        case CLEAR_STATS_REQUEST:
            clearTime = now();
            received = receivedBytes = sent = sentBytes = 0;
            break;
        case GET_TRACING_REQUEST:
            reply.setGetTracingResponse(GetTracingResponse.newBuilder().setTraceControl(traceControl));
            break;
        case SET_TRACING_REQUEST:
            traceControl = request.getSetTracingRequest().getTraceControl();
            String lock = (traceControl & TRACE_PERMANENT) != 0 ? "p force" : (traceControl & TRACE_STOPPED) != 0 ? "off" : "d force";
            Runtime.getRuntime().exec(CaUtil.HOMEDIRECTORY + "bin/trace_lock.sh set " + name + " " + lock).waitFor();
            break;
        case CLEAR_LOG_REQUEST:
            for (File file : logFiles(name, request.getClearLogRequest().getLogFileIndex())) {
                new FileWriter(file).close();
            }
            break;
        case GET_VERSION_REQUEST:
            reply.setGetVersionResponse(GetVersionResponse.newBuilder().setVersion(CBStarter.VERSION));
            break;
        case SWITCH_VERSION_REQUEST:
            reply.setSwitchVersionResponse(SwitchVersionResponse.newBuilder().setSwitchRelease(UNKNOWN_SWITCH));
            break;
        case CONFIG_CHANGE_REQUEST:
        case SWITCHING_DEVICES_CHANGED_REQUEST:
            break;
        default:
            reply = reply(request, false);
        }
        AdminMessage message = reply.build();
        sent++;
        sentBytes += message.getSerializedSize();
        return message;
    }

    private void log(String line) throws IOException {
        File[] files = logFiles(name, LOG_FILE_ID.ALL_LOGS_ID);
        for (int i = 0; i < ((traceControl & TRACE_STOPPED) == 0 ? 2 : 1); i++) {
            try (Writer out = new FileWriter(files[i], true)) {
                out.write(new Date() + " " + name + " " + line + "\n");
            }
        }
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }
}
