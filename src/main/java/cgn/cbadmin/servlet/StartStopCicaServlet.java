/*
 * Handles start, stop and restart requests for CICA by sending admin messages to CBStarter, then
 * sends the browser back to cica.jsp. A fresh ServletResult is put in the session on each request,
 * so the page reached by redirect can show that request's info and error messages. GET handles
 * only "restart", which stops CICA and then starts it again. POST handles "start" or "stop" and
 * then makes CICA's AUTOSTART config value match the outcome. It writes that value only when it
 * differs from the stored one.
 */
package cgn.cbadmin.servlet;

import AdminMessages.AdminMessagesC;

import cgn.cbadmin.util.ServletResult;
import cgn.config.message.ConfigMsg;
import cgn.csta.configdbclient.ConfigDBClient;
import cgn.csta.configdbclient.exception.ConfigDBException;
import cgn.csta.proto.admin.CBStarterClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import src.CheckLoggedStatus;

public class StartStopCicaServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(StartStopCicaServlet.class);

    public StartStopCicaServlet() {
        super();
    }

    /**
     * Wraps an empty StartCicaRequest in an AdminMessage of type START_CICA_REQUEST and sends it
     * through a new CBStarterClient on every call. It returns true only when a reply of type
     * START_CICA_RESPONSE with ACK_GOOD comes back. An IOException from the client is passed to
     * the caller, which reports it as "No connection to CBStarter".
     */
    private boolean startCica() throws IOException {
        boolean returnValue = false;
        CBStarterClient cbStarterClient = new CBStarterClient();
        AdminMessagesC.StartCicaRequest startCicaRequest = AdminMessagesC.StartCicaRequest.newBuilder()
                .clear()
                .build();
        AdminMessagesC.AdminMessage adminMessage = AdminMessagesC.AdminMessage.newBuilder()
                .clear()
                .setMessageType(AdminMessagesC.MessageType.START_CICA_REQUEST)
                .setStartCicaRequest(startCicaRequest)
                .build();
        AdminMessagesC.AdminMessage receivedMessage = cbStarterClient.sendMessage(adminMessage);
        // The null check comes first, so a missing reply gives false instead of a
        // NullPointerException. A wrong type or a non-good ack also gives false.
        if (receivedMessage != null
                && receivedMessage.getMessageType() == AdminMessagesC.MessageType.START_CICA_RESPONSE
                && receivedMessage.getResponseAck() == AdminMessagesC.ResponseAck.ACK_GOOD)
            returnValue = true;
        return returnValue;
    }

    /**
     * Same request and check pattern as startCica, but uses STOP_CICA_REQUEST and expects
     * STOP_CICA_RESPONSE with ACK_GOOD.
     */
    private boolean stopCica() throws IOException {
        boolean returnValue = false;
        CBStarterClient cbStarterClient = new CBStarterClient();
        AdminMessagesC.StopCicaRequest stopCicaRequest = AdminMessagesC.StopCicaRequest.newBuilder()
                .clear()
                .build();
        AdminMessagesC.AdminMessage adminMessage = AdminMessagesC.AdminMessage.newBuilder()
                .clear()
                .setMessageType(AdminMessagesC.MessageType.STOP_CICA_REQUEST)
                .setStopCicaRequest(stopCicaRequest)
                .build();
        AdminMessagesC.AdminMessage receivedMessage = cbStarterClient.sendMessage(adminMessage);
        if (receivedMessage != null
                && receivedMessage.getMessageType() == AdminMessagesC.MessageType.STOP_CICA_RESPONSE
                && receivedMessage.getResponseAck() == AdminMessagesC.ResponseAck.ACK_GOOD)
            returnValue = true;
        return returnValue;
    }

    /**
     * Any action other than "restart", or no action at all, just redirects to cica.jsp with an
     * empty result. The AUTOSTART config is never touched on this path.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        CheckLoggedStatus c = new CheckLoggedStatus();
        if (!c.isLoggedIn(request)) {
            response.sendRedirect("index.jsp?errorMsg=Log in please!");
            return;
        }
        HttpSession s = request.getSession();
        ServletResult servletResult = new ServletResult();
        // The result is stored before any work is done, so messages added below are visible to
        // cica.jsp after the redirect. Each request replaces the earlier result.
        s.setAttribute("servletResult", servletResult);
        if ("restart".equals(request.getParameter("action"))) {
            try {
                // Start is tried only after a successful stop. The nested try blocks report a
                // connection failure for the phase in which it happened.
                if (stopCica()) {
                    try {
                        if (startCica())
                            servletResult.addInfo("CICA successfully restarted!");
                        else
                            servletResult.addError("CICA could not be started!");
                    } catch (IOException e) {
                        servletResult.addError("CICA could not be started! No connection to CBStarter.");
                    }
                } else
                    servletResult.addError("CICA could not be stopped!");
            } catch (IOException e) {
                servletResult.addError("CICA could not be stopped! No connection to CBStarter.");
            }
        }
        response.sendRedirect("cica.jsp");
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        CheckLoggedStatus c = new CheckLoggedStatus();
        if (!c.isLoggedIn(request)) {
            response.sendRedirect("index.jsp?errorMsg=Log in please!");
            return;
        }
        HttpSession s = request.getSession();
        ServletResult servletResult = new ServletResult();
        s.setAttribute("servletResult", servletResult);
        // Becomes true only when a start succeeds. After "stop", a failed start or any other
        // action, AUTOSTART is therefore computed as "0".
        boolean autostart = false;
        String action = request.getParameter("action");
        if (action != null) {
            if (action.equals("start")) {
                try {
                    if (startCica()) {
                        autostart = true;
                        servletResult.addInfo("CICA successfully started!");
                    } else
                        servletResult.addError("Error occured during starting CICA");
                } catch (IOException e) {
                    servletResult.addError("CICA could not be started! No connection to CBStarter.");
                }
            } else if (action.equals("stop")) {
                try {
                    if (stopCica()) {
                        servletResult.addInfo("CICA successfully stopped!");
                    } else {
                        servletResult.addError("Error occured during stopping CICA");
                    }
                } catch (IOException e) {
                    servletResult.addError("CICA could not be stopped! No connection to CBStarter.");
                }
            }
        }
        // Runs for every logged-in POST, whatever the action was. Example: "start" succeeds and
        // the stored AUTOSTART is "0", so one entry with "1" is queued and written. If "1" is
        // already stored, nothing is written.
        try {
            String name = "CICA";
            List<ConfigMsg.ConfigurationEntry> configurations = new ArrayList<>();
            ConfigDBClient cicaConfigDBClient = new ConfigDBClient("CICA");
            Map<String, String> attribs = cicaConfigDBClient.readConfigMap("CICA");
            setBooleanValueIfChanged("AUTOSTART", autostart, request, configurations, attribs);
            // An empty list means the stored value already matches, so no "cbadmin" client is
            // opened and no write is made.
            if (configurations.size() > 0) {
                ConfigDBClient configDBClient = new ConfigDBClient("cbadmin");
                int componentId = configDBClient.getComponent("CICA", name).getIdComponent();
                // The log lines appear only when setConfiguration returns true. A false return
                // adds nothing to servletResult.
                if (configDBClient.setConfiguration(configurations, ConfigMsg.SetMode.SET_MODE_KEEP, componentId)) {
                    if ("stop".equals(action)) {
                        logger.info("CICA autostart was disabled");
                    } else if ("start".equals(action)) {
                        logger.info("CICA autostart was enabled");
                    }
                }
            }
        } catch (ConfigDBException e) {
            // A ConfigDBException from the read or the write only adds this error. The redirect
            // below still runs.
            servletResult.addError("Error occured during connecting configDB");
        }
        response.sendRedirect("cica.jsp");
    }

    /**
     * Turns b into "1" or "0" and compares it with the value under name in attribs. A missing key
     * reads as null, so it counts as changed. When the values differ, one entry is appended and
     * true is returned. doPost ignores this return value and checks the list size instead.
     */
    private boolean setBooleanValueIfChanged(String name, boolean b, HttpServletRequest req, List<ConfigMsg.ConfigurationEntry> configurationEntries, Map<String, String> attribs) {
        String newValue = b ? "1" : "0";
        String oldValue = attribs.get(name);
        if (newValue != null && !newValue.equals(oldValue)) {
            ConfigMsg.ConfigurationEntry configurationEntry = ConfigMsg.ConfigurationEntry.newBuilder()
                    .setName(name)
                    .setValue(newValue)
                    .build();
            configurationEntries.add(configurationEntry);
            return true;
        }
        return false;
    }
}
