/*
 * Asks the starter service for its adapter list and returns the entries sorted by case-insensitive
 * name.
 */
package cgn.cbadmin.bean;

import AdminMessages.AdminMessagesC;

import cgn.csta.proto.admin.CBStarterClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GetCaListBean {

    public GetCaListBean() {
    }

    public List<AdminMessagesC.CaEntry> getCAList() throws IOException {
        List<AdminMessagesC.CaEntry> caEntryList = null;

        CBStarterClient cbStarterClient = new CBStarterClient();

        AdminMessagesC.AdminMessage am
                = AdminMessagesC.AdminMessage.newBuilder().clear()
                .setMessageType(AdminMessagesC.MessageType.GET_CA_LIST_REQUEST)
                .build();

        // A null reply, or any message type other than GET_CA_LIST_RESPONSE, ends in an
        // IOException, so this method never returns null.
        AdminMessagesC.AdminMessage receivedMessage = cbStarterClient.sendMessage(am);
        if ((receivedMessage != null)
                && (receivedMessage.getMessageType()
                == AdminMessagesC.MessageType.GET_CA_LIST_RESPONSE)) {
            AdminMessagesC.GetCaListResponse getCaListResponse = receivedMessage.getGetCaListResponse();
            caEntryList = getCaListResponse.getCaEntryList();

            // The entries are copied into a new ArrayList, and that copy is sorted, leaving the
            // response's own list untouched.
            List<AdminMessagesC.CaEntry> caList = new ArrayList<AdminMessagesC.CaEntry>();
            caList.addAll(caEntryList);
            Collections.sort(caList, new Comparator<AdminMessagesC.CaEntry>() {
                @Override
                public int compare(AdminMessagesC.CaEntry c1, AdminMessagesC.CaEntry c2) {
                    return (c1.getName().toLowerCase().compareTo(c2.getName().toLowerCase()));
                }
            });

            return caList;
        } 
        throw new IOException("Response is null.");
    }
}
