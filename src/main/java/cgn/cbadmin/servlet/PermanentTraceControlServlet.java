/*
 * Handles the tracing form for connectivity adapters and switches each one between the "auto",
 * "bind" and "stop" trace modes. doPost first reads every submitted row and checks the old value
 * against the lock state reported by CommandRunnerBean. It sorts each requested change into one of
 * five queues and counts how many adapters would end up tracing. Only if every row is consistent
 * and the count is within the limit does it drain the queues in a fixed order. Each change is
 * written to the configuration database, then pushed to the running driver or, when the driver is
 * not running, written as a lock through CommandRunnerBean. The outcome goes into a ServletResult
 * in the session, and the browser is redirected to tracing.jsp.
 */
package cgn.cbadmin.servlet;

import AdminMessages.AdminMessagesC;

import cgn.cbadmin.bean.CommandRunnerBean;
import cgn.cbadmin.util.ServletResult;
import cgn.config.message.ConfigMsg;
import cgn.csta.configdbclient.ConfigDBClient;
import cgn.csta.configdbclient.exception.ConfigDBException;
import cgn.csta.proto.admin.CBDriverClient;
import cgn.csta.proto.admin.CBStarterClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import src.CheckLoggedStatus;

/**
 * Holds no per-request state in fields; all collected data lives in local variables of doPost, so
 * concurrent requests do not share queues or counters.
 */
public class PermanentTraceControlServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(PermanentTraceControlServlet.class);


    /**
     * A GET never changes trace settings: it leaves a login prompt in a new or existing session
     * and sends the user back to index.jsp.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        HttpSession session = request.getSession(true);
        session.setAttribute("AuthServletResponse", "Log in please!");
        response.sendRedirect("index.jsp");
    }


    /**
     * Runs in two phases: the parameter loop only validates and queues changes, and nothing is
     * sent anywhere until the whole form has passed the consistency and limit checks.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        CheckLoggedStatus c = new CheckLoggedStatus();
        if (!c.isLoggedIn(request)) {
            response.sendRedirect("index.jsp?errorMsg=Log in please!");
            return;
        }
        HttpSession session =  request.getSession(false);
        ServletResult servletResult = new ServletResult();
        // The result object is put into the session before any processing and then filled in
        // place, so the messages added later are the ones tracing.jsp finds after the redirect.
        session.setAttribute("servletResult", servletResult);


        // ENABLED is sent for the bind mode, STOPPED_PERM for stop and DYNAMIC for auto.
        // STOP_LOGSIZE is used for both size limits when stopping, and DEFLOGSIZE/DEFTRACESIZE
        // otherwise. TRACE_LIMIT caps enableCounter.
        final int TRACE_CTRL_ENABLED = 63;
        final int TRACE_CTRL_STOPPED_PERM = 64;
        final int TRACE_CTRL_DYNAMIC = 0;
        final int STOP_LOGSIZE = 2;
        final int DEFLOGSIZE = 10;
        final int DEFTRACESIZE = 30;
        final int TRACE_LIMIT = 4;

        // Each queue holds "name#port" strings and is drained in its numeric order, so all stops
        // are applied before any adapter is switched to tracing.
        ArrayList<String> prio0_stop = new ArrayList<>();
        ArrayList<String> prio1_bindTOauto = new ArrayList<>();
        ArrayList<String> prio2_autoTObind = new ArrayList<>();
        ArrayList<String> prio3_stopTObind = new ArrayList<>();
        ArrayList<String> prio4_stopTOauto = new ArrayList<>();

        // Both flags can end up true when some adapters succeed and others fail; each one
        // independently adds its own message at the end.
        Boolean responseOk = false;
        Boolean responseError = false;

        // restartNeeded collects adapters whose database entry was written but whose live driver
        // or lock update failed. completeFail collects adapters whose database update itself
        // failed.
        ArrayList<String> restartNeeded=new ArrayList<>();
        ArrayList<String> completeFail=new ArrayList<>();

        Enumeration<String> enumeration = request.getParameterNames();

        // enableCounter counts the adapters that would be tracing after the request: bind targets,
        // unchanged bind rows, dynamic unchanged auto rows and bind-to-auto rows whose app counter
        // is positive.
        boolean isInconsistent = false;
        int enableCounter = 0;


        // The loop stops at the first inconsistent row. Queues already filled are then discarded,
        // because the apply phase is skipped.
        while (enumeration.hasMoreElements()&&!isInconsistent){
            String key=enumeration.nextElement();
            // Only keys with exactly one "*" are form rows. The companion key built below ends in
            // "*trace_selection", splits into three parts, and so is never treated as a row
            // itself.
            String[] parts =  key.split("\\*");
            if(parts.length==2){
                // The row's own value is the mode the page showed, and the "*trace_selection"
                // parameter is the mode the user picked. A row without that companion parameter
                // gives a null new_value, so the two never compare equal.
                String old_value = request.getParameter(key);
                String new_value = request.getParameter(key+"*trace_selection");
                // The second part of the key has the form "name#port"; the port is read again when
                // the queue entry is applied.
                String[] elem = parts[1].split("\\#");
                String caName=elem[0];
                int caPort= Integer.parseInt(elem[1]);
                // Trace types 0 to 4 map to one flag each. Any other value leaves all five flags
                // false, which makes every row for that adapter inconsistent except an unchanged
                // "stop" row.
                int lockStatus=CommandRunnerBean.getTraceType(caName);

                Boolean isDynamic=false;
                Boolean isPermanent=false;
                Boolean isStopped=false;
                Boolean isWaiting=false;
                Boolean noLock=false;
                switch (lockStatus){
                    case 0:
                        isDynamic = true;
                        break;
                    case 1:
                        isPermanent = true;
                        break;
                    case 2:
                        isStopped = true;
                        break;
                    case 3:
                        isWaiting = true;
                        break;
                    case 4:
                        noLock = true;
                        break;
                    default:break;
                }



                // Each accepted transition requires that the lock state still matches the mode the
                // page showed. Otherwise the page is treated as stale and the whole request is
                // rejected.
                if(!old_value.equals(new_value)) {
                    // The page shows "auto" for the dynamic, waiting and no-lock states alike, so
                    // any of the three accepts a switch to stop.
                    if (old_value.equals("auto") && new_value.equals("stop")) {
                        if (!isWaiting && !isDynamic && !noLock) {
                            isInconsistent = true;
                        } else {
                            prio0_stop.add(parts[1]);
                            // This branch only logs; stopping an adapter never changes
                            // enableCounter.
                            if(enableCounter>0){
                                if(isDynamic){
                                    logger.debug("REQ received: " + caName + " switch " + old_value + "->" + new_value);
                                }
                            }
                        }
                    } else if (old_value.equals("bind") && new_value.equals("stop")) {
                        if(isPermanent){
                            prio0_stop.add(parts[1]);
                            logger.debug("REQ received: " + caName + " switch " + old_value + "->" + new_value);
                        }else{
                            isInconsistent = true;
                        }

                    } else if (old_value.equals("bind") && new_value.equals("auto")) {
                        if(isPermanent){
                            prio1_bindTOauto.add(parts[1]);
                            // Switching back to auto counts toward the limit only when the
                            // adapter's app counter is positive.
                            if(CommandRunnerBean.getAppCounter(caName) > 0){
                                enableCounter++;
                                logger.debug("REQ received: " + caName + " switch " + old_value + "->" + new_value);
                            }
                        }else{
                            isInconsistent = true;
                        }
                    } else if (old_value.equals("auto") && new_value.equals("bind")) {
                        // Auto-to-bind always counts toward the limit, because the adapter will
                        // trace permanently.
                        if (!isWaiting && !isDynamic && !noLock) {
                            isInconsistent = true;
                        }else {
                            prio2_autoTObind.add(parts[1]);
                            enableCounter++;
                            logger.debug("REQ received: "+caName+" switch "+old_value+"->"+new_value);
                        }

                    } else if (old_value.equals("stop") && new_value.equals("bind")) {
                        if (isStopped) {
                            prio3_stopTObind.add(parts[1]);
                            enableCounter++;
                            logger.debug("REQ received: " + caName + " switch " + old_value + "->" + new_value);
                        }else{
                            isInconsistent = true;
                        }

                    } else if (old_value.equals("stop") && new_value.equals("auto")) {
                        // Stop-to-auto is queued without counting toward the limit; at apply time,
                        // queue 4 checks the lock state again and consults isLimitReached before
                        // acting.
                        if (isStopped) {
                            prio4_stopTOauto.add(parts[1]);
                            if(CommandRunnerBean.getAppCounter(caName) > 0){
                                logger.debug("REQ received: " + caName + " switch " + old_value + "->" + new_value);
                            }
                        }else{
                            isInconsistent = true;
                        }
                    }
                }
                // Unchanged rows are validated and counted as well. For example, with five rows
                // all left on "bind" and all permanent, enableCounter reaches 5, which is over
                // TRACE_LIMIT (4), and nothing is applied.
                if(old_value.equals(new_value)) {
                    if (old_value.equals("auto")) {
                        if (!isDynamic && !isWaiting && !noLock) {
                            isInconsistent = true;
                        } else {
                            if(isDynamic){
                                enableCounter++;
                            }
                        }
                        // An unchanged "auto" row whose adapter is in the waiting state is queued
                        // as a stop-to-auto change, so submitting the form also retries activating
                        // waiting adapters.
                        if (isWaiting) {
                            prio4_stopTOauto.add(parts[1]);
                            logger.debug("REQ received: " + caName + " switch " + old_value + "(waiting)->" + new_value);
                        }
                    } else if (old_value.equals("bind")) {
                        if (!isPermanent) {
                            isInconsistent = true;
                        } else {
                            if(isPermanent){
                                enableCounter++;
                            }
                        }
                    }
                }
            }
        } // end of while

        // Both conditions must hold. A count of exactly TRACE_LIMIT is still accepted, and
        // otherwise no queue entry is applied at all.
        if (!isInconsistent && enableCounter<=TRACE_LIMIT) {

            for(String caName_port:prio0_stop){
                String elem[]=caName_port.split("\\#");
                String caName=elem[0];
                int caPort=Integer.parseInt(elem[1]);
                // The driver status comes from the starter before any update. An unreachable
                // starter reads as STOPPED, so the lock path is taken instead of the driver path.
                boolean isCARunning = getStatus(caName) == AdminMessagesC.CBDriverStatus.RUNNING;
                try {
                    // The configuration database is always written first. If that write fails or
                    // throws, the adapter goes to completeFail and neither the driver nor the lock
                    // is touched.
                    if (sendSetConfigRequestToCaService(TRACE_CTRL_STOPPED_PERM, caName, STOP_LOGSIZE, STOP_LOGSIZE)) {
                        if (isCARunning) {
                            try {
                                // A false reply or an IOException from the driver leaves the
                                // database updated but the running adapter unchanged, so the
                                // adapter is listed as needing a restart.
                                if (sendSetTracingRequestToCbDriver(TRACE_CTRL_STOPPED_PERM, caPort, STOP_LOGSIZE, STOP_LOGSIZE)) {
                                    logger.info(caName + " tracing successfully stopped!");
                                    responseOk = true;
                                } else {
                                    restartNeeded.add(caName);
                                    responseError = true;
                                    logger.error("Error occured while notifying Connectivity Adapter " + caName + ". Restart needed! " +
                                            "No connection to CBStarter.");
                                }
                            } catch (IOException ex) {
                                restartNeeded.add(caName);
                                responseError = true;
                                logger.error("Error occured while notifying Connectivity Adapter " + caName + ". Restart needed! " +
                                        "No connection to CBStarter.");
                            }
                        } else {
                            //CB is OFF, create permanent STOP lock-file
                            int RC = CommandRunnerBean.setStoppedTrace(caName);
                            // A return code of 0 from CommandRunnerBean counts as success; any
                            // other code puts the adapter on the restart list.
                            if (RC == 0) {
                                logger.info(caName + " tracing successfully stopped");
                                responseOk = true;
                            } else {
                                restartNeeded.add(caName);
                                responseError = true;
                                logger.error("Setting " + caName + " manually to STOP tracing failed. Lock creation failed.");
                                logger.error("Error occured while notifying Connectivity Adapter " + caName + ". Restart needed!"+"No connection to CBStarter.");
                            }
                        }
                    } else {
                        completeFail.add(caName);
                        responseError = true;
                        logger.error("Updating " + caName + " failed! Error occured during updating trace settings" +
                                "No connection to CBStarter.");
                    }
                } catch (IOException ex) {
                    completeFail.add(caName);
                    responseError = true;
                    logger.error("Updating " + caName + " failed! Error occured during updating trace settings" +
                            "No connection to CBStarter.");
                }

            }

            // Bind-to-auto entries get the DYNAMIC control value with default sizes. When the
            // driver is not running, the dynamic lock is set through CommandRunnerBean.
            for(String caName_port:prio1_bindTOauto){
                String elem[]=caName_port.split("\\#");
                String caName=elem[0];
                int caPort=Integer.parseInt(elem[1]);
                boolean isCARunning = getStatus(caName) == AdminMessagesC.CBDriverStatus.RUNNING;
                try {
                    // This block follows the same database-then-driver-or-lock sequence and the
                    // same failure classification as the stop queue.
                    if (sendSetConfigRequestToCaService(TRACE_CTRL_DYNAMIC, caName, DEFLOGSIZE, DEFTRACESIZE)) {
                        if (isCARunning) {
                            try {
                                if (sendSetTracingRequestToCbDriver(TRACE_CTRL_DYNAMIC, caPort, DEFLOGSIZE, DEFTRACESIZE)) {
                                    logger.info(caName + " tracing successfully switched to auto mode!");
                                    responseOk = true;
                                } else {
                                    restartNeeded.add(caName);
                                    responseError = true;
                                    logger.error("Error occured while notifying Connectivity Adapter " + caName + ". Restart needed! " +
                                            "No connection to CBStarter.");
                                }
                            } catch (IOException ex) {
                                restartNeeded.add(caName);
                                responseError = true;
                                logger.error("Error occured while notifying Connectivity Adapter " + caName + ". Restart needed! " +
                                        "No connection to CBStarter.");
                            }
                        } else {
                            //CB is OFF, set the dynamic lock directly
                            int RC = CommandRunnerBean.setDynamicTrace(caName);
                            if (RC == 0) {
                                logger.info(caName + " tracing successfully switched to auto mode!");
                                responseOk = true;
                            } else {
                                restartNeeded.add(caName);
                                responseError = true;
                                logger.error("Setting " + caName + " manually to STOP tracing failed. Lock creation failed.");
                                logger.error("Error occured while notifying Connectivity Adapter " + caName + ". Restart needed! "+"No connection to CBStarter.");
                            }
                        }
                    } else {
                        completeFail.add(caName);
                        responseError = true;
                        logger.error("Updating " + caName + " failed! Error occured during updating trace settings" +
                                "No connection to CBStarter.");
                    }
                } catch (IOException ex) {
                    completeFail.add(caName);
                    responseError = true;
                    logger.error("Updating " + caName + " failed! Error occured during updating trace settings" +
                            "No connection to CBStarter.");
                }
            }

            // Auto-to-bind entries get the ENABLED control value. When the driver is down, a
            // permanent lock is set instead of a live update.
            for(String caName_port:prio2_autoTObind){

                String elem[]=caName_port.split("\\#");
                String caName=elem[0];
                int caPort=Integer.parseInt(elem[1]);
                boolean isCARunning = getStatus(caName) == AdminMessagesC.CBDriverStatus.RUNNING;
                try {
                    if (sendSetConfigRequestToCaService(TRACE_CTRL_ENABLED, caName, DEFLOGSIZE, DEFTRACESIZE)) {
                        if (isCARunning) {
                            try {
                                if (sendSetTracingRequestToCbDriver(TRACE_CTRL_ENABLED, caPort, DEFLOGSIZE, DEFTRACESIZE)) {
                                    logger.info(caName + " tracing successfully switched to binding mode(permanent)!");
                                    responseOk = true;

                                } else {
                                    restartNeeded.add(caName);
                                    responseError = true;
                                    logger.error("Error occured while notifying Connectivity Adapter " + caName + ". Restart needed! " +
                                            "No connection to CBStarter.");
                                }
                            } catch (IOException ex) {
                                restartNeeded.add(caName);
                                responseError = true;
                                logger.error("Error occured while notifying Connectivity Adapter " + caName + ". Restart needed! " +
                                        "No connection to CBStarter.");
                            }
                        } else {
                            //CB is off, create permanent lock-file
                            int RC = CommandRunnerBean.setPermanentTrace(caName);
                            if (RC == 0) {
                                logger.info(caName + " tracing successfully switched to binding mode(permanent)!");
                                responseOk = true;
                            } else {
                                restartNeeded.add(caName);
                                responseError = true;
                                logger.error("Setting " + caName + " manually to STOP tracing failed. Lock creation failed.");
                                logger.error("Error occured while notifying Connectivity Adapter " + caName + ". Restart needed! "+"No connection to CBStarter.");
                            }
                        }
                    } else {
                        completeFail.add(caName);
                        responseError = true;
                        logger.error("Updating " + caName + " failed! Error occured during updating trace settings" +
                                "No connection to CBStarter.");
                    }
                } catch (IOException ex) {
                    completeFail.add(caName);
                    responseError = true;
                    logger.error("Updating " + caName + " failed! Error occured during updating trace settings" +
                            "No connection to CBStarter.");
                }

            }

            // Stop-to-bind entries are handled exactly like the auto-to-bind queue, with the same
            // control value, sizes and lock call.
            for(String caName_port:prio3_stopTObind){
                String elem[]=caName_port.split("\\#");
                String caName=elem[0];
                int caPort=Integer.parseInt(elem[1]);
                boolean isCARunning = getStatus(caName) == AdminMessagesC.CBDriverStatus.RUNNING;
                try {
                    if (sendSetConfigRequestToCaService(TRACE_CTRL_ENABLED, caName, DEFLOGSIZE, DEFTRACESIZE)) {
                        if (isCARunning) {
                            try {
                                if (sendSetTracingRequestToCbDriver(TRACE_CTRL_ENABLED, caPort, DEFLOGSIZE, DEFTRACESIZE)) {
                                    logger.info(caName + " tracing successfully switched to binding mode(permanent)!");
                                    responseOk = true;
                                } else {
                                    restartNeeded.add(caName);
                                    responseError = true;
                                    logger.error("Error occured while notifying Connectivity Adapter " + caName + ". Restart needed! " +
                                            "No connection to CBStarter.");
                                }
                            } catch (IOException ex) {
                                restartNeeded.add(caName);
                                responseError = true;
                                logger.error("Error occured while notifying Connectivity Adapter " + caName + ". Restart needed! " +
                                        "No connection to CBStarter.");
                            }
                        } else {
                            //CB is off, create permanent lock-file
                            int RC = CommandRunnerBean.setPermanentTrace(caName);
                            if (RC == 0) {
                                logger.info(caName + " tracing successfully switched to binding mode(permanent)!");
                                responseOk = true;
                            } else {
                                restartNeeded.add(caName);
                                responseError = true;
                                logger.error("Setting " + caName + " manually to STOP tracing failed. Lock creation failed.");
                                logger.error("Error occured while notifying Connectivity Adapter " + caName + ". Restart needed! "+"No connection to CBStarter.");
                            }
                        }
                    } else {
                        completeFail.add(caName);
                        responseError = true;
                        logger.error("Updating " + caName + " failed! Error occured during updating trace settings" +
                                "No connection to CBStarter.");
                    }
                } catch (IOException ex) {
                    completeFail.add(caName);
                    responseError = true;
                    logger.error("Updating " + caName + " failed! Error occured during updating trace settings" +
                            "No connection to CBStarter.");
                }
            }

            // Entries come both from explicit stop-to-auto changes and from unchanged auto rows
            // that were waiting.
            for(String caName_port:prio4_stopTOauto){
                logger.debug("PRIO 4: "+caName_port);
                String elem[]=caName_port.split("\\#");
                String caName=elem[0];
                int caPort=Integer.parseInt(elem[1]);
                boolean isCARunning = getStatus(caName) == AdminMessagesC.CBDriverStatus.RUNNING;
                // The lock state is read again here rather than taken from the loop's flags,
                // because the earlier queues of this request run between the two reads.
                Boolean isStopped = CommandRunnerBean.getTraceType(caName) == 2;
                Boolean isWaiting = CommandRunnerBean.getTraceType(caName) == 3;
                Boolean limitExceeded = CommandRunnerBean.isLimitReached(caName);
                // Under Java precedence this means isStopped || (isWaiting && !limitExceeded). A
                // stopped adapter is always switched, while a waiting one is switched only if its
                // limit is not reached; otherwise it is skipped silently and sets neither flag.
                if(isStopped||isWaiting&&!limitExceeded){
                    try {
                        if (sendSetConfigRequestToCaService(TRACE_CTRL_DYNAMIC, caName, DEFLOGSIZE, DEFTRACESIZE)) {
                            if (isCARunning) {
                                try {
                                    if (sendSetTracingRequestToCbDriver(TRACE_CTRL_DYNAMIC, caPort, DEFLOGSIZE, DEFTRACESIZE)) {
                                        logger.info(caName + " tracing successfully switched to auto mode!");
                                        responseOk = true;
                                    } else {
                                        restartNeeded.add(caName);
                                        responseError = true;
                                        logger.error("Error occured while notifying Connectivity Adapter " + caName + ". Restart needed! " +
                                                "No connection to CBStarter.");
                                    }
                                } catch (IOException ex) {
                                    restartNeeded.add(caName);
                                    responseError = true;
                                    logger.error("Error occured while notifying Connectivity Adapter " + caName + ". Restart needed! " +
                                            "No connection to CBStarter.");
                                }
                            } else {
                                //CB is OFF, set the dynamic lock directly
                                int RC = CommandRunnerBean.setDynamicTrace(caName);
                                if (RC == 0) {
                                    logger.info(caName + " tracing successfully switched to auto mode!");
                                    responseOk = true;
                                } else {
                                    restartNeeded.add(caName);
                                    responseError = true;
                                    logger.error("Setting " + caName + " manually to STOP tracing failed. Lock creation failed.");
                                    logger.error("Error occured while notifying Connectivity Adapter " + caName + ". Restart needed! "+"No connection to CBStarter.");
                                }
                            }
                        } else {
                            completeFail.add(caName);
                            responseError = true;
                            logger.error("Updating " + caName + " failed! Error occured during updating trace settings" +
                                    "No connection to CBStarter.");
                        }
                    } catch (IOException ex) {
                        completeFail.add(caName);
                        responseError = true;
                        logger.error("Updating " + caName + " failed! Error occured during updating trace settings" +
                                "No connection to CBStarter.");
                    }
                }
            }

        }else{
            // This one branch covers both a stale page and an exceeded trace limit; the user gets
            // the same message either way, and enableCounter is logged for diagnosis.
            logger.debug("Error: Trace status on the GUI was not synchronized with the lock system. Trying to enable: "+ enableCounter);
            servletResult.addError("The GUI was not synchronized with the actual tracing status. Please try again.");
        }

        // An info message is added if at least one adapter was fully updated, even if others
        // failed.
        if (responseOk) {
            servletResult.addInfo("Update succeeded");
            logger.debug("Update succeeded");
        }
        if (responseError) {
            if(!completeFail.isEmpty()){
                String failedList="";
                for(String ca:completeFail){
                    failedList+=ca+", ";
                }
                // Names are joined with a trailing ", ", which is then cut off; for example
                // ["ca1","ca2"] becomes "ca1, ca2". The isEmpty check above keeps substring from
                // running on an empty string.
                failedList=failedList.substring(0, failedList.length() - 2);
                servletResult.addError("Error occured! Please retry action for: "+failedList+". ");
            }

            if(!restartNeeded.isEmpty()){
                String restartList="";
                for(String ca:restartNeeded){
                    restartList+=ca+", ";
                }
                // The same trimming applies here; adapters on this list had their stored settings
                // changed and need a restart for those settings to take effect.
                restartList=restartList.substring(0, restartList.length() - 2);
                servletResult.addWarning( "The following Connectivity Adapters were not updated: "
                        + restartList + ". For changes to take effect, please restart them!");
            }

        }
        // The redirect is sent in every case; results reach the page only through the session
        // attribute set at the start.
        response.sendRedirect("tracing.jsp");
    }

    /**
     * Writes four configuration entries for the adapter's component. It returns whatever
     * setConfiguration returns, or false after logging a ConfigDBException. An IOException from
     * the client reaches the caller, which counts it as a complete failure.
     */
    private boolean sendSetConfigRequestToCaService(int traceControl, String caName, int maxLogSize, int maxTraceSize) throws IOException {
        // The trace end time is always written as 0, whatever mode is set.
        long timeLeft = 0;

        List<ConfigMsg.ConfigurationEntry> configurationEntries = new ArrayList<ConfigMsg.ConfigurationEntry>();
        addKeyValuePair("GW_TRACE_CONTROL", Integer.toString(traceControl), configurationEntries);
        addKeyValuePair("GW_TRACE_TIME_END", Long.toString(timeLeft), configurationEntries);
        addKeyValuePair("MAX_LOG_SIZE", Integer.toString(maxLogSize), configurationEntries);
        addKeyValuePair("MAX_TRACE_SIZE", Integer.toString(maxTraceSize), configurationEntries);

        try {
            ConfigDBClient configDBClient = new ConfigDBClient("cbadmin");
            // The component is looked up under type "ca4000" by adapter name, and its id is what
            // setConfiguration targets.
            ConfigMsg.ComponentEntry componentEntry = configDBClient.getComponent("ca4000", caName);
            return configDBClient.setConfiguration(configurationEntries, ConfigMsg.SetMode.SET_MODE_KEEP, componentEntry.getIdComponent());
        } catch (ConfigDBException e) {
            logger.error("", e);
        }
        return false;
    }

    /**
     * Sends a SetTracingRequest to the driver listening on the given port. IOException is not
     * caught here; callers treat it the same as a negative reply, by marking the adapter for
     * restart.
     */
    private boolean sendSetTracingRequestToCbDriver(int traceControl, int cbDriverPort,
                                                    int maxLogSize, int maxTraceSize) throws IOException{
        int timeLeft = 0;
        boolean returnValue = false;

        // A new client is created for every call, keyed only by port; the adapter name is not part
        // of the request.
        CBDriverClient cbDriverClient = new CBDriverClient(cbDriverPort);
        AdminMessagesC.SetTracingRequest setTracingRequest = AdminMessagesC.SetTracingRequest.newBuilder()
                .clear()
                .setTraceControl(traceControl)
                .setTimeLeft(timeLeft)
                .setMaxLogSize(maxLogSize)
                .setMaxTraceSize(maxTraceSize)
                .build();

        AdminMessagesC.AdminMessage am = AdminMessagesC.AdminMessage.newBuilder()
                .clear()
                .setMessageType(AdminMessagesC.MessageType.SET_TRACING_REQUEST)
                .setSetTracingRequest(setTracingRequest)
                .build();

        AdminMessagesC.AdminMessage receivedMessage = cbDriverClient.sendMessage(am);

        // Success needs all three conditions: a reply, of the SET_TRACING_RESPONSE type,
        // acknowledged with ACK_GOOD. Any other reply yields false.
        if (receivedMessage != null &&
                receivedMessage.getMessageType() == AdminMessagesC.MessageType.SET_TRACING_RESPONSE &&
                receivedMessage.getResponseAck() == AdminMessagesC.ResponseAck.ACK_GOOD)
        {
            returnValue = true;
        }

        return returnValue;

    }

    /**
     * Appends one name/value entry to the list passed in, which the caller then sends in a single
     * setConfiguration call.
     */
    private void addKeyValuePair(String key, String value, List<ConfigMsg.ConfigurationEntry> configurationEntries) {
        ConfigMsg.ConfigurationEntry configurationEntry = ConfigMsg.ConfigurationEntry.newBuilder()
                .setName(key)
                .setValue(value)
                .build();

        configurationEntries.add(configurationEntry);
    }



    /**
     * Reads the "ca4000" configuration map and parses the first key, in the map's iteration order,
     * that starts with GW_TRACE_CONTROL. It returns 0 if no such key exists or if any exception,
     * including a number format error, occurs.
     */
    private int getTraceStatusFromDB(String caName){
        int gwTrace = 0;

        // Unlike sendSetConfigRequestToCaService, this client is created with the adapter name
        // rather than "cbadmin".
        ConfigDBClient configDBClient = new ConfigDBClient(caName);
        try
        {
            Map<String,String> caConfig = configDBClient.readConfigMap("ca4000");
            for(String key : caConfig.keySet())
            {
                if(key.startsWith("GW_TRACE_CONTROL"))
                {
                    gwTrace = Integer.parseInt(caConfig.get(key));
                    break;
                }
            }
        }
        catch (ConfigDBException ex)
        {
            logger.error("ConfigDBException -->", ex);
        }
        catch(Exception e)
        {
            logger.error("General Exception -->",e);
        }
        return gwTrace;
    }

    /**
     * Asks the starter for the named driver's status and falls back to STOPPED whenever no good
     * answer arrives.
     */
    private AdminMessagesC.CBDriverStatus getStatus(String caName) {

        CBStarterClient cbStarterClient = new CBStarterClient();

        AdminMessagesC.AdminMessage am = AdminMessagesC.AdminMessage.newBuilder()
                .clear()
                .setMessageType(AdminMessagesC.MessageType.GET_STATUS_REQUEST)
                .setGetStatusRequest(AdminMessagesC.GetStatusRequest.newBuilder()
                        .clear()
                        .setName(caName)
                        .build())
                .build();

        // STOPPED is the default, so a null reply, a wrong message type, a negative ack or an
        // IOException all report the driver as stopped.
        AdminMessagesC.CBDriverStatus status = AdminMessagesC.CBDriverStatus.STOPPED;

        try {
            // Only an acknowledged GET_STATUS_RESPONSE replaces the default with the status from
            // the reply.
            AdminMessagesC.AdminMessage receivedMessage = cbStarterClient.sendMessage(am);
            if(receivedMessage != null &&
                    receivedMessage.getMessageType() == AdminMessagesC.MessageType.GET_STATUS_RESPONSE &&
                    receivedMessage.getResponseAck() == AdminMessagesC.ResponseAck.ACK_GOOD){

                AdminMessagesC.GetStatusResponse getStatusResponse = receivedMessage.getGetStatusResponse();
                status = getStatusResponse.getStatus();
            }
        } catch (IOException e) {
            // no answer: status stays STOPPED
        }
        return status;
    }
}
