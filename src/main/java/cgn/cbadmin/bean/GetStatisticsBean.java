/*
 * Fetches runtime statistics from a driver process over its admin port. getStatistics builds a
 * STATS_STATUS_REQUEST and sends it through a new CBDriverClient. It returns the statistics
 * payload only when the reply is a STATS_STATUS_RESPONSE acknowledged with ACK_GOOD, and null in
 * every other case.
 */
package cgn.cbadmin.bean;

import AdminMessages.AdminMessagesC;

import cgn.csta.proto.admin.CBDriverClient;

import java.io.IOException;

import org.apache.log4j.Logger;

public class GetStatisticsBean {
    private static Logger logger = Logger.getLogger(GetStatisticsBean.class);
    
    /** Creates a new instance of GetStatisticsBean */
    public GetStatisticsBean() {
    }
    
    public AdminMessagesC.StatsStatusResponse getStatistics(int cbDriverPort, String caName) {
        try {
            AdminMessagesC.StatsStatusResponse returnValue = null;
            // A new client is created on each call, with 10000 passed as its second constructor
            // argument.
            CBDriverClient cbDriverClient = new CBDriverClient(cbDriverPort, 10000);
            // Send a STATS_STATUS_REQUEST call
            AdminMessagesC.AdminMessage statsStatusReq =
                              AdminMessagesC.AdminMessage.newBuilder().clear().setMessageType(
                              AdminMessagesC.MessageType.STATS_STATUS_REQUEST).build();
            // Get the response and check if everything is OK
            AdminMessagesC.AdminMessage receivedMessage = cbDriverClient.sendMessage(statsStatusReq);
            // A null reply, a reply of another type, or any ack other than ACK_GOOD leaves
            // returnValue null, so callers must handle null.
            if (receivedMessage != null &&
                receivedMessage.getMessageType() ==
                AdminMessagesC.MessageType.STATS_STATUS_RESPONSE &&
                receivedMessage.getResponseAck() ==
                AdminMessagesC.ResponseAck.ACK_GOOD) {
                returnValue = receivedMessage.getStatsStatusResponse();
                
            }
            return returnValue;
        }
        catch (IOException ex) {
            // I/O failures are logged here and turned into a null result instead of being thrown
            // to the caller.
            logger.error("", ex);
            return null;
        }
    }
}
