// Stand-in for CBStarter, the host program that keeps the list of connectivity adapters, starts and
// stops their drivers and CICA, and serves their logs. It listens on 127.0.0.1 at the system
// property cbstarter.port (default 8600) and keeps its adapter list in data/cbstarter.properties
// under the server home.
package standin;

import AdminMessages.AdminMessagesC.AdminMessage;
import AdminMessages.AdminMessagesC.CBDriverStatus;
import AdminMessages.AdminMessagesC.CaEntry;
import AdminMessages.AdminMessagesC.GetCaListResponse;
import AdminMessages.AdminMessagesC.GetLogRequest;
import AdminMessages.AdminMessagesC.GetLogResponse;
import AdminMessages.AdminMessagesC.GetStatusResponse;
import AdminMessages.AdminMessagesC.GetVersionResponse;

import cgn.csta.configdbclient.ConfigDBClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import src.CaUtil;

public class CBStarter extends AdminServer {

    static final String VERSION = "stand-in 1.0";
    private static final int FIRST_DRIVER_PORT = 8700;

    private final File listFile = new File(CaUtil.HOMEDIRECTORY + "data/cbstarter.properties");
    private final Properties adapters = new Properties();
    private final Map<String, Process> drivers = new HashMap<String, Process>();
    private Process cica;

    public static void main(String[] args) throws Exception {
        CBStarter starter = new CBStarter();
        if (starter.listFile.exists()) {
            try (FileInputStream in = new FileInputStream(starter.listFile)) {
                starter.adapters.load(in);
            }
        }
        Runtime.getRuntime().addShutdownHook(new Thread(starter::stopAll));
        starter.serve(Integer.getInteger("cbstarter.port", 8600));
    }

    @Override
    synchronized AdminMessage handle(AdminMessage request) throws Exception {
        switch (request.getMessageType()) {
        case GET_CA_LIST_REQUEST:
            GetCaListResponse.Builder list = GetCaListResponse.newBuilder();
            for (String name : adapters.stringPropertyNames()) {
                list.addCaEntry(CaEntry.newBuilder().setName(name).setPort(port(name)));
            }
            return reply(request, true).setGetCaListResponse(list).build();
        case ADD_CA_REQUEST:
            String added = request.getAddCaRequest().getName();
            boolean isNew = !adapters.containsKey(added);
            if (isNew) {
                int port = FIRST_DRIVER_PORT;
                while (adapters.containsValue(String.valueOf(port))) {
                    port++;
                }
                adapters.setProperty(added, String.valueOf(port));
                save();
            }
            return reply(request, isNew).build();
        case DELETE_CA_REQUEST:
            String deleted = request.getDeleteCaRequest().getName();
            stop(deleted);
            boolean known = adapters.remove(deleted) != null;
            save();
            return reply(request, known).build();
        case START_CA_REQUEST:
            return reply(request, start(request.getStartCaRequest().getName())).build();
        case STOP_CA_REQUEST:
            return reply(request, adapters.containsKey(request.getStopCaRequest().getName())
                    && stop(request.getStopCaRequest().getName())).build();
        case GET_STATUS_REQUEST:
            return reply(request, true).setGetStatusResponse(GetStatusResponse.newBuilder().setStatus(
                    running(request.getGetStatusRequest().getName()) ? CBDriverStatus.RUNNING : CBDriverStatus.STOPPED)).build();
        case GET_VERSION_REQUEST:
            return reply(request, true).setGetVersionResponse(GetVersionResponse.newBuilder().setVersion(VERSION)).build();
        case GET_LOG_REQUEST:
            return getLog(request);
        case START_CICA_REQUEST:
            if (cica == null || !cica.isAlive()) {
                String adminPort = new ConfigDBClient("CICA").readConfigMap("CICA").get("CICA_ADMIN_PORT");
                cica = launch(new ProcessBuilder(CaUtil.HOMEDIRECTORY + "distribution/exe/cica", Cica.class.getName(), adminPort));
                return reply(request, awaitListening(cica, Integer.parseInt(adminPort))).build();
            }
            return reply(request, true).build();
        case STOP_CICA_REQUEST:
            return reply(request, end(cica)).build();
        default:
            return reply(request, false).build();
        }
    }

    /** Ends the drivers and CICA with this CBStarter. */
    private synchronized void stopAll() {
        for (String name : adapters.stringPropertyNames()) {
            stop(name);
        }
        end(cica);
    }

    private int port(String name) {
        return Integer.parseInt(adapters.getProperty(name));
    }

    private boolean running(String name) {
        Process driver = drivers.get(name);
        return driver != null && driver.isAlive();
    }

    /** Starts the adapter's driver and answers once it listens. */
    private boolean start(String name) throws IOException {
        if (!adapters.containsKey(name)) {
            return false;
        }
        if (running(name)) {
            return true;
        }
        Process driver = launch(new ProcessBuilder(".//distribution/exe/cbdriver4000", "pbx=" + name, "adminport=" + port(name)));
        drivers.put(name, driver);
        return awaitListening(driver, port(name));
    }

    private boolean stop(String name) {
        return end(drivers.remove(name));
    }

    /** Ends the process, if there is one, and waits for it. */
    private static boolean end(Process process) {
        if (process != null) {
            process.destroy();
            try {
                process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    private Process launch(ProcessBuilder builder) throws IOException {
        builder.directory(new File(CaUtil.HOMEDIRECTORY)).inheritIO();
        builder.environment().put("CLASSPATH", System.getProperty("java.class.path"));
        return builder.start();
    }

    private static boolean awaitListening(Process process, int port) {
        for (int i = 0; i < 200 && process.isAlive(); i++) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return true;
            } catch (IOException e) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    return false;
                }
            }
        }
        return false;
    }

    /** The asked part of the adapter's log, its trace or both; start -1 asks for the tail. */
    private AdminMessage getLog(AdminMessage request) throws IOException {
        GetLogRequest logRequest = request.getGetLogRequest();
        StringBuilder text = new StringBuilder();
        for (File file : CBDriver.logFiles(logRequest.getCaName(), logRequest.getLogFileIndex())) {
            if (file.exists()) {
                text.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        }
        int start = logRequest.getStart() < 0 ? Math.max(0, text.length() - logRequest.getMaxLength())
                : Math.min(logRequest.getStart(), text.length());
        int end = Math.min(text.length(), start + logRequest.getMaxLength());
        return reply(request, true).setGetLogResponse(GetLogResponse.newBuilder().setStart(start)
                .setLog(text.substring(start, end)).setBackupModified(0)).build();
    }

    private void save() throws IOException {
        try (FileOutputStream out = new FileOutputStream(listFile)) {
            adapters.store(out, "adapters and their driver admin ports");
        }
    }
}
