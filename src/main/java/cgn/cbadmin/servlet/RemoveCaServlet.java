package cgn.cbadmin.servlet;

import AdminMessages.AdminMessagesC;

import cgn.cbadmin.bean.CommandRunnerBean;
import cgn.cbadmin.bean.V6MarkerBean;
import cgn.cbadmin.util.ServletResult;
import cgn.csta.configdbclient.ConfigDBClient;
import cgn.csta.configdbclient.exception.ConfigDBException;
import cgn.csta.proto.admin.CBStarterClient;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import src.CaUtil;
import src.CheckLoggedStatus;

/**
 * The Class RemoveCaServlet.
 * 
 * This servlet handles the request of the user to remove a selected
 * ConnectivityAdapter. It redirects the user to dashboard.jsp and stores a
 * servletResult in the current session.
 * 
 */
public class RemoveCaServlet extends HttpServlet {

   /** The logger for this class. */
   private static final Logger logger = Logger.getLogger(RemoveCaServlet.class);

   /**
    * serialVersionUID
    */
   private static final long serialVersionUID = 1L;

   /**
    * @see javax.servlet.http.HttpServlet#HttpServlet()
    */
   public RemoveCaServlet() {
      super();
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest
    * , javax.servlet.http.HttpServletResponse)
    */
   protected void doGet(HttpServletRequest request, HttpServletResponse response)
         throws ServletException, IOException {
      doPost(request, response);
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest
    * , javax.servlet.http.HttpServletResponse)
    */
   protected void doPost(HttpServletRequest request, HttpServletResponse response)
         throws ServletException, IOException {

      CheckLoggedStatus c = new CheckLoggedStatus();
      if (!c.isLoggedIn(request)) {
         response.sendRedirect("index.jsp?errorMsg=Log in please!");
         return;
      }

      /* get the current HttpSession */
      HttpSession s = request.getSession(false);
      ServletResult servletResult = new ServletResult();
      s.setAttribute("servletResult", servletResult);

      try {
         /* create cbstarterClient to send a DeleteCaRequest */
         CBStarterClient cbStarterClient = new CBStarterClient();

         String selectedCA = CaUtil.getCaName(request);

         ConfigDBClient configDBClient = new ConfigDBClient("cbadmin");

         // If this is changed in the switch, we need a notification
         boolean changed = !"100".equals(configDBClient.readConfig("GW_LINK_ID", "ca4000", selectedCA));


         /* build DeleteCaRequest */
         AdminMessagesC.DeleteCaRequest delCaRequest = AdminMessagesC.DeleteCaRequest.newBuilder().clear()
               .setName(selectedCA).build();
         AdminMessagesC.AdminMessage adminMessage = AdminMessagesC.AdminMessage.newBuilder().clear()
               .setMessageType(AdminMessagesC.MessageType.DELETE_CA_REQUEST).setDeleteCaRequest(delCaRequest).build();

         /* send DeleteCaRequest to cbstarter, return the answer */
         AdminMessagesC.AdminMessage receivedMessage = cbStarterClient.sendMessage(adminMessage);

         /* check the answer whether it is ok or not */
         if ((receivedMessage != null)
               && (receivedMessage.getMessageType() == AdminMessagesC.MessageType.DELETE_CA_RESPONSE)
               && (receivedMessage.getResponseAck() == AdminMessagesC.ResponseAck.ACK_GOOD)) {
            /* deleted */
            configDBClient.deleteComponent(configDBClient.getComponent("ca4000", selectedCA).getIdComponent());
            servletResult.addInfo("Connectivity Adapter successfully deleted!");

            if (V6MarkerBean.isV6() && changed) {
               servletResult.addInfo("Please delete the ACL-Link in the switch manually!");
            }

            /* clean traces */

            int RC = CommandRunnerBean.clearTrace(selectedCA);
            logger.debug("Removing trace lock file :" + RC);
            /* clean CA LOG folder */
            int return_value = this.deleteCAFolder(selectedCA);
            // Return 1 if successful and 0 if unsuccessful.
            // Return -1 if directory was not found.
            switch (return_value) {
               case -1:
                  logger.info("The Connectivity Adapter log folder was missing. Nothing to clear.");
                  break;
               case 0:
                  servletResult.addError("Couldn't delete log directory for " + selectedCA + ". Please delete it manually.");
                  logger.error("Couldn't delete log directory for " + selectedCA + ". Please delete it manually.");
                  break;
               case 1:
                  logger.info("The Connectivity Adapter log folder for " + selectedCA + " was successfully deleted.");
                  break;
            }

         } else {
            /* problems with deleting the CA */
            servletResult.addError("Error occured during deleting Connectivity Adapter!");
         }

      } catch (IOException e) {
         /* no connection to the CBStarter */
         logger.error("", e);
         servletResult.addError("Error occured during deleting Connectivity Adapter! No connection to CBStarter.");
      } catch (ConfigDBException e) {
         logger.error("", e);
         servletResult.addError("Error occured during connecting configDB.");
      }
      /* redirect to the dashboard */
      response.sendRedirect("dashboard.jsp");
   }

   /**
    * Delete ca folder.
    * 
    * @param caName
    *           the ca name
    * 
    * @return int return value is 1,0 or -1 depending on successful deletion or
    *         not
    */
   private int deleteCAFolder(String caName) {
      return CommandRunnerBean.cleanCALogsAfterDelete(caName);
   }

}
