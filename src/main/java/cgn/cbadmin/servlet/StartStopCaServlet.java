/*
 * Lets a logged-in user start, stop, force-stop or restart a connectivity adapter, and reports the
 * outcome on the page it redirects to. doPost dispatches the "action" parameter to startCa, stopCa
 * or forceStopCa, while doGet handles only "restart" by calling stopCa and then startCa. Each
 * handler puts a fresh ServletResult into the session before acting, so messages added afterwards
 * reach the next page. startCa and stopCa send one admin message to the cbstarter and count
 * success only when a reply of the matching response type comes back with ACK_GOOD. After each
 * start attempt, startCa also logs how every adapter's configuration differs from its profile.
 */
package cgn.cbadmin.servlet;

import AdminMessages.AdminMessagesC;

import cgn.cbadmin.bean.CommandRunnerBean;
import cgn.cbadmin.util.ServletResult;
import cgn.config.message.ConfigMsg;
import cgn.csta.configdbclient.ConfigDBClient;
import cgn.csta.configdbclient.exception.ConfigDBException;
import cgn.csta.proto.admin.CBStarterClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import src.CaUtil;
import src.CheckLoggedStatus;

/**
 * The Class StartStopCaServlet.
 */
public class StartStopCaServlet extends HttpServlet {
   /**
    * Static because the static profile report below writes to it as well as the instance methods.
    */
   private static final Logger logger = Logger.getLogger(StartStopCaServlet.class);

   /**
    * serial version uid
    */
   private static final long serialVersionUID = 1L;

   /**
    * @see javax.servlet.http.HttpServlet#HttpServlet()
    */
   public StartStopCaServlet() {
      super();
   }

   /**
    * Start the CA.
    * 
    * @param caName
    *           the ca name
    * @return true, if successful
    * @throws IOException
    */
   private boolean startCa(String caName) throws IOException {

      // Stays false unless the reply passes every check below: a null reply, a reply of another
      // message type, or any ack other than ACK_GOOD all give false.
      boolean returnValue = false;
      /* create cbstarterClient to send a StartCaRequest */
      CBStarterClient cbStarterClient = new CBStarterClient();

      /* build StartCaRequest */
      AdminMessagesC.StartCaRequest startCARequest = AdminMessagesC.StartCaRequest.newBuilder().clear()
            .setName(caName).build();
      // The envelope carries the request type next to the request itself, and the reply is
      // expected to carry START_CA_RESPONSE.
      AdminMessagesC.AdminMessage adminMessage = AdminMessagesC.AdminMessage.newBuilder().clear()
            .setMessageType(AdminMessagesC.MessageType.START_CA_REQUEST).setStartCaRequest(startCARequest).build();

      /* send StartCaRequest to cbstarter, return the answer */
      AdminMessagesC.AdminMessage receivedMessage = cbStarterClient.sendMessage(adminMessage);

      /* check the answer whether it is ok or not */
      if ((receivedMessage != null)
            && (receivedMessage.getMessageType() == AdminMessagesC.MessageType.START_CA_RESPONSE)
            && (receivedMessage.getResponseAck() == AdminMessagesC.ResponseAck.ACK_GOOD)) {
         // started
         returnValue = true;
      }
      // Runs after every start attempt that gets past sendMessage, whether or not the start was
      // acknowledged; an IOException from sendMessage skips it because the exception propagates to
      // the caller.
      logApplicationProfiles();
      return returnValue;
   }

   /**
    * Stop the CA.
    * 
    * @param caName
    *           the ca name
    * @return true, if successful
    * @throws IOException
    */
   private boolean stopCa(String caName) throws IOException {

      // Same request-and-check pattern as startCa, but no profile report is logged afterwards.
      boolean returnValue = false;
      /* create cbstarterClient to send a StopCaRequest */
      CBStarterClient cbStarterClient = new CBStarterClient();

      /* build StopCaRequest */
      AdminMessagesC.StopCaRequest stopCARequest = AdminMessagesC.StopCaRequest.newBuilder().clear().setName(caName)
            .build();
      AdminMessagesC.AdminMessage adminMessage = AdminMessagesC.AdminMessage.newBuilder().clear()
            .setMessageType(AdminMessagesC.MessageType.STOP_CA_REQUEST).setStopCaRequest(stopCARequest).build();

      /* send StopCaRequest to cbstarter, return the answer */
      AdminMessagesC.AdminMessage receivedMessage = cbStarterClient.sendMessage(adminMessage);

      /* check the answer whether it is ok or not */
      if ((receivedMessage != null)
            && (receivedMessage.getMessageType() == AdminMessagesC.MessageType.STOP_CA_RESPONSE)
            && (receivedMessage.getResponseAck() == AdminMessagesC.ResponseAck.ACK_GOOD)) {
         returnValue = true;
      }
      return returnValue;
   }

   /**
    * Force-Stop the CA.
    * 
    * @param caName
    *           the ca name
    * @return true, if successful
    */
   private boolean forceStopCa(String caName) {
      // Does not go through the cbstarter; the outcome is whatever the bean reports, unboxed in
      // the test below and returned as is.
      Boolean rc = CommandRunnerBean.kill_unresponsive_cbdriver(caName);
      if (rc) {
         // Success is logged as a warning and failure as an error; doPost turns the returned value
         // into the message the user sees.
         logger.warn("Connectivity Adapter " + caName + " was stopped successfully.");
      } else {
         logger.error("Connectivity Adapter " + caName + " could not be stopped.");
      }
      return rc;
   }

   /*
    * (non-Javadoc)
    * @see
    * javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest
    * , javax.servlet.http.HttpServletResponse)
    */
   protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

      // Unauthenticated callers are sent to the login page before any session attribute is
      // written.
      CheckLoggedStatus c = new CheckLoggedStatus();
      if (!c.isLoggedIn(request)) {
         response.sendRedirect("index.jsp?errorMsg=Log in please!");
         return;
      }
      // getSession() creates a session if none exists; the new ServletResult replaces any earlier
      // one, so the next page shows only messages from this request.
      HttpSession s = request.getSession();
      ServletResult servletResult = new ServletResult();
      s.setAttribute("servletResult", servletResult);

      /* handle the action (restart ca) */
      if ("restart".equals(request.getParameter("action"))) {

         // The name comes from the request first and falls back to the session attribute "caName",
         // so a restart link can omit it.
         String caName = CaUtil.getCaName(request);
         if (caName == null) {
            // try to get the name from the session
            caName = (String) s.getAttribute("caName");
         }

         // This warning is added whether or not the restart that follows succeeds.
         if ("yes".equals(request.getParameter("notify"))) {
            servletResult
                  .addWarning("For RMX persistence, a manual update is needed: EXEC-UPDAT:UNIT=A1,SUSY=ALL; and EXEC-UPDAT:UNIT=BP,SUSY=ALL;");
         }

         try {
            // Short-circuits: with no name, stopCa is never called and the "could not be stopped"
            // error is reported; a start is attempted only after an acknowledged stop, so a
            // rejected stop never triggers a start.
            if (caName != null && stopCa(caName)) {
               /* stop ok */
               try {
                  // The inner try separates a connection failure during start from one during
                  // stop, so the message names the step that failed.
                  if (startCa(caName)) {
                     /* start ok */
                     servletResult.addInfo("Connectivity Adapter successfully restarted!");
                  } else {
                     /* start of CA failed */
                     servletResult.addError("Connectivity Adapter could not be started!");
                  }
               } catch (IOException e) {
                  /* no connection to the CBStarter for starting the CA */
                  servletResult.addError("Connectivity Adapter could not be started! No connection to CBStarter.");
               }
            } else {
               /* stop of CA failed */
               servletResult.addError("Connectivity Adapter could not be stopped!");
            }
         } catch (IOException e) {
            /* no connection to the CBStarter for stopping the CA */
            servletResult.addError("Connectivity Adapter could not be stopped! No connection to CBStarter.");
         }
      }
      // Returns to the advanced page only when both "ct" and "c" are present, copying their values
      // into the query string as received; otherwise the dashboard is shown.
      if ((request.getParameter("ct") != null) && (request.getParameter("c") != null)) {
         response.sendRedirect("advanced.jsp?ct=" + request.getParameter("ct") + "&c=" + request.getParameter("c"));
      } else {
         response.sendRedirect("dashboard.jsp");
      }
   }

   /*
    * (non-Javadoc)
    * @see
    * javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest
    * , javax.servlet.http.HttpServletResponse)
    */
   protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      CheckLoggedStatus c = new CheckLoggedStatus();
      if (!c.isLoggedIn(request)) {
         response.sendRedirect("index.jsp?errorMsg=Log in please!");
         return;
      }
      /* get current session of the user and the request value */
      HttpSession s = request.getSession();
      ServletResult servletResult = new ServletResult();
      s.setAttribute("servletResult", servletResult);
      // A missing action or name, or an action other than start, stop or forceStop, adds no
      // message and only redirects.
      String action = request.getParameter("action");

      // Unlike doGet, there is no fallback to the session for the adapter name.
      String caName = CaUtil.getCaName(request);

      /* check whether action and ca name are available */
      if (action != null && caName != null) {

         /* handle action (start / stop ca) */
         if (action.equals("start")) {
            try {
               if (startCa(caName)) {
                  // The status attribute is set only on acknowledged success, so a failed start
                  // leaves the previous value in the session.
                  s.setAttribute("status", "RUNNING");
               } else {
                  /* start failed */
                  servletResult.addError("Error occured while starting the Connectivity Adapter");
               }
            } catch (IOException e) {
               /* no connection to the CBStarter for starting the CA */
               servletResult.addError("Connectivity Adapter could not be started! No connection to CBStarter.");
            }
         } else if (action.equals("stop")) {
            try {
               if (stopCa(caName)) {
                  s.setAttribute("status", "STOPPED");
               } else {
                  /* stop failed */
                  servletResult.addError("Error occured while stopping the Connectivity Adapter");
               }
            } catch (IOException e) {
               /* no connection to the CBStarter for stopping the CA */
               servletResult.addError("Connectivity Adapter could not be stopped! No connection to CBStarter.");
            }
         } else if (action.equals("forceStop")) {
            // Catches any Exception because forceStopCa declares none, so any runtime failure from
            // the bean is turned into a user message instead of escaping the servlet.
            try {
               if (forceStopCa(caName)) {
                  s.setAttribute("status", "STOPPED");
                  servletResult.addInfo("Connectivity Adapter will be stopped and recovered automatically!");
               } else {
                  /* force stop failed */
                  servletResult.addError("Connectivity Adapter could not be stopped! Please check the process.");
               }
            } catch (Exception e) {
               /* unexpected error while force-stopping the CA */
               servletResult.addError("Connectivity Adapter could not be stopped!");
            }
         }
      }
      response.sendRedirect("dashboard.jsp");
   }

   /**
    * Log application profiles.
    */
   public static void logApplicationProfiles() {
      // print list of all connectivity adptaers and list of assign profiles
      logger.info("-----APPLICATION PROFILES CHECK----START--");
      int componentTypeId;
      int componentTypeId_temp;
      try {
         ConfigDBClient configDBClient = new ConfigDBClient("cbstarter");

         // Get component type id
         List<ConfigMsg.ComponentTypeEntry> componentTypeEntrys = configDBClient.getComponentTypes();
         // Both ids start at -1, so a type that is not found stays -1 and is passed as is to
         // getComponents below.
         componentTypeId = -1;
         componentTypeId_temp = -1;
         int dbfound = 0;

         for (ConfigMsg.ComponentTypeEntry componentTypeEntry : componentTypeEntrys) {
            if (componentTypeEntry.getName().equals("ca4000")) {
               componentTypeId = componentTypeEntry.getIdComponentType();
               // dbfound counts matches so the loop can stop once both types are found; for
               // example, if "ca4000_temp" is the first entry and "ca4000" the third, the loop
               // ends after the third.
               dbfound++;
            }
            if (componentTypeEntry.getName().equals("ca4000_temp")) {
               componentTypeId_temp = componentTypeEntry.getIdComponentType();
               dbfound++;
            }
            if (dbfound == 2) {
               break;
            }
         }

         // The first client resolves type ids and lists components, and this second one reads each
         // component's full configuration; both use the "cbstarter" identity.
         ConfigDBClient configDBClient_profile = new ConfigDBClient("cbstarter");
         Map<String, Map<String, String>> profileMap = new HashMap<String, Map<String, String>>();

         // Get list of profile components
         List<ConfigMsg.ComponentEntry> componentEntrys_temp = configDBClient.getComponents(componentTypeId_temp);

         for (ConfigMsg.ComponentEntry componentEntry : componentEntrys_temp) {
            String profile_name = componentEntry.getName();
            Map<String, String> profileConfig = new HashMap<>();

            List<ConfigMsg.ConfigurationEntry> currentConfigurationEntries = configDBClient_profile.getAllConfiguration(
                  profile_name, "ca4000_temp");
            for (ConfigMsg.ConfigurationEntry currentConfigurationEntry : currentConfigurationEntries) {
               profileConfig.put(currentConfigurationEntry.getName(), currentConfigurationEntry.getValue());
            }
            // Profiles are keyed by their PROFILE_NAME value rather than the component name, so
            // two profiles with the same PROFILE_NAME leave only the one read last.
            profileMap.put(profileConfig.get("PROFILE_NAME"), profileConfig);
         }

         // Get list of components
         List<ConfigMsg.ComponentEntry> componentEntrys = configDBClient.getComponents(componentTypeId);

         for (ConfigMsg.ComponentEntry componentEntry : componentEntrys) {
            String name = componentEntry.getName();

            Map<String, String> currentConfig = new HashMap<String, String>();
            List<ConfigMsg.ConfigurationEntry> currentConfigurationEntries = configDBClient_profile.getAllConfiguration(name,
                  "ca4000");

            for (ConfigMsg.ConfigurationEntry currentConfigurationEntry : currentConfigurationEntries) {
               currentConfig.put(currentConfigurationEntry.getName(), currentConfigurationEntry.getValue());
            }

            // Link and sub-application ids only appear in the log text; a missing key prints as
            // "null".
            String link = currentConfig.get("GW_LINK_ID");
            String subApp = currentConfig.get("GW_SUBAPPL_ID");
            String offeredModeNeededStatus = "";
            // Any value other than "1" or "0" leaves the offered-mode line empty.
            if (currentConfig.get("OFFERED_MODE_NEEDED").equals("1")) {
               offeredModeNeededStatus += "\n Offered mode required : YES";
            } else if (currentConfig.get("OFFERED_MODE_NEEDED").equals("0")) {
               offeredModeNeededStatus += "\n Offered mode required : NO";
            }
            // Only adapters flagged PROFILE_CHANGED="1" are compared with the profile defaults,
            // looked up by the adapter's own PROFILE_NAME.
            if (currentConfig.get("PROFILE_CHANGED").equals("1")) {
               Map<String, String> defaultConfig = profileMap.get(currentConfig.get("PROFILE_NAME"));

               String deleted = "";
               String modified = "";
               String extra = "";

               // A default key absent from the adapter counts as deleted; a key present in both
               // counts as modified only if the values differ and the key is not
               // ACL_SERVER_IP_ADDR, PROFILE_CHANGED, MAX_LOG_SIZE, MAX_TRACE_SIZE or any GW_ key.
               for (String defaultParam : defaultConfig.keySet()) {
                  if (currentConfig.get(defaultParam) == null) {
                     deleted = deleted + defaultParam + ", ";
                  } else {
                     if (!defaultParam.equals("ACL_SERVER_IP_ADDR") && !defaultParam.equals("PROFILE_CHANGED")
                           && !defaultParam.startsWith("GW_") && !defaultParam.equals("MAX_LOG_SIZE")
                           && !defaultParam.equals("MAX_TRACE_SIZE") && !defaultConfig.get(defaultParam)
                                 .equals(currentConfig.get(defaultParam))) {
                        modified = modified + defaultParam + ", ";
                     }
                  }
               }

               // Matched with startsWith, so "TCP_PORT_" also covers keys beginning
               // "TCP_PORT_TYPE_"; keys with these prefixes are never reported as added, even when
               // the profile lacks them.
               String[] exceptions = { "MAX_LOG_SIZE", "APP_NAME_", "GLOBAL_TRIGGER_", "PRIV_DATA_VERSION_",
                     "REVERSE_FILTER_", "TCP_PORT_", "TCP_PORT_TYPE_", "USE_EXTERNAL_DNIS_", "TCP_ALLOWED_IP_" };

               for (String currentParam : currentConfig.keySet()) {
                  boolean isException = false;
                  for (String exc : exceptions) {
                     if (currentParam.startsWith(exc)) {
                        isException = true;
                     }
                  }

                  // Any other adapter key with no entry in the profile is reported as added.
                  if (!isException && defaultConfig.get(currentParam) == null) {
                     extra = extra + currentParam + ", ";
                  }
               }

               String status = "";
               if (!deleted.isEmpty()) {
                  // Each list ends with ", ", so the last two characters are cut; for example "A,
                  // B, " becomes "A, B".
                  status += "\n Deleted : " + deleted.substring(0, deleted.length() - 2);
               }

               if (!modified.isEmpty()) {
                  status += "\n Modified : " + modified.substring(0, modified.length() - 2);
               }

               if (!extra.isEmpty()) {
                  status += "\n Added : " + extra.substring(0, extra.length() - 2);
               }
               // Changed profiles are logged at warn level and unchanged ones at info; the second
               // line drops the first seven characters of the component name.
               logger.warn("===> Analyzing CA " + name + "\nConnectivity Adapter(" + link + "/" + subApp + "): "
                     + name.substring(7) + "\n" + "Profile in use: " + currentConfig.get("PROFILE_NAME") + "\n"
                     + "Profile changed: Yes " + status + offeredModeNeededStatus);
            } else {
               logger.info("===> Analyzing CA " + name + "\nConnectivity Adapter(" + link + "/" + subApp + "): "
                     + name.substring(7) + "\n" + "Profile in use: " + currentConfig.get("PROFILE_NAME") + "\n"
                     + "Profile changed: No" + offeredModeNeededStatus);
            }
         }
      } catch (ConfigDBException e) {
         // Only ConfigDBException is caught here, and the END marker below is logged after it as
         // well.
         logger.error("Can't connect to configDB to retrieve configuation.");
      }

      logger.info("-----APPLICATION PROFILES CHECK----END--");
   }
}
