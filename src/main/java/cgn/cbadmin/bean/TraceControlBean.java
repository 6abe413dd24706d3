/*
 * Retrieves the current tracing settings from a driver process by sending GET_TRACING_REQUEST to
 * the given port. It returns the tracing payload only for a GET_TRACING_RESPONSE acknowledged with
 * ACK_GOOD.
 */
package cgn.cbadmin.bean;

import AdminMessages.AdminMessagesC;

import cgn.csta.proto.admin.CBDriverClient;

import java.io.IOException;

public class TraceControlBean {
    
    /** Creates a new instance of TraceControlBean */
    public TraceControlBean() {
    }
    
    /**
     * Returns null for a missing, mismatched or unacknowledged reply; I/O errors are not caught
     * and reach the caller. A new client with 10000 as its second argument is built on each call.
     */
    public AdminMessagesC.GetTracingResponse getTracing(int cbDriverPort) throws IOException {
        AdminMessagesC.GetTracingResponse returnValue = null;
        CBDriverClient cbDriverClient = new CBDriverClient(cbDriverPort, 10000);
        AdminMessagesC.AdminMessage am = AdminMessagesC.AdminMessage.newBuilder().clear().setMessageType(AdminMessagesC.MessageType.GET_TRACING_REQUEST).build();
        
        AdminMessagesC.AdminMessage receivedMessage = cbDriverClient.sendMessage(am);
        if(receivedMessage != null){
            if(receivedMessage.getMessageType() == AdminMessagesC.MessageType.GET_TRACING_RESPONSE){
                if(receivedMessage.getResponseAck() == AdminMessagesC.ResponseAck.ACK_GOOD){
                   returnValue = receivedMessage.getGetTracingResponse();
                }
            }
        }
        return returnValue;
    }

}
