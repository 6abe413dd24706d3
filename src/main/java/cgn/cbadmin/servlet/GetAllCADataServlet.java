/*
 * Returns a JSON list describing every CA reported by CBStarter. doPost requests the CA list,
 * sorts it by name ignoring case, and for each CA reads its "ca4000" configuration through a
 * ConfigDBClient opened with the CA's name. It fills a CaConfigEntry with an advanced.jsp link,
 * all attributes, and the APP_NAME_ entries as apps. GET requests are turned away with a login
 * message in the session and a redirect to index.jsp.
 */
package cgn.cbadmin.servlet;

import AdminMessages.AdminMessagesC;

import cgn.csta.configdbclient.ConfigDBClient;
import cgn.csta.configdbclient.exception.ConfigDBException;
import cgn.csta.proto.admin.CBStarterClient;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import src.CaConfigEntry;

public class GetAllCADataServlet extends HttpServlet {
    private static final Logger logger = Logger.getLogger(GetAllCADataServlet.class);

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // get session
        HttpSession s = request.getSession(true);

        // redirect
        s.setAttribute("AuthServletResponse", "Log in please!");
        response.sendRedirect("index.jsp");
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // Stays null when there is no reply or the reply has another type, in which case the
        // response is an empty JSON array.
        List<AdminMessagesC.CaEntry> caEntryList = null;
        CBStarterClient cbStarterClient = new CBStarterClient();
        AdminMessagesC.AdminMessage am = AdminMessagesC.AdminMessage.newBuilder().clear()
                .setMessageType(AdminMessagesC.MessageType.GET_CA_LIST_REQUEST).build();
        AdminMessagesC.AdminMessage receivedMessage = cbStarterClient.sendMessage(am);
        if (receivedMessage != null && receivedMessage.getMessageType() == AdminMessagesC.MessageType.GET_CA_LIST_RESPONSE) {
            AdminMessagesC.GetCaListResponse getCaListResponse = receivedMessage.getGetCaListResponse();
            caEntryList = getCaListResponse.getCaEntryList();
            // The received list is copied before sorting so the message's own list is not
            // reordered in place.
            List<AdminMessagesC.CaEntry> caList = new ArrayList<AdminMessagesC.CaEntry>();
            caList.addAll(caEntryList);
            Collections.sort(caList, new Comparator<AdminMessagesC.CaEntry>() {
                @Override
                public int compare(AdminMessagesC.CaEntry c1, AdminMessagesC.CaEntry c2) {
                    // Lower-casing both names makes "ca2" and "CA1" sort as "ca1", "ca2"; names
                    // equal ignoring case keep their received order, because Collections.sort is
                    // stable.
                    return c1.getName().toLowerCase().compareTo(c2.getName().toLowerCase());
                }
            });
            caEntryList = caList;
        }

        ArrayList<CaConfigEntry> entryList = new ArrayList<CaConfigEntry>();
        if (caEntryList != null) {
            for (AdminMessagesC.CaEntry ca : caEntryList) {
                String caName = ca.getName();

                CaConfigEntry caConfigEntry = new CaConfigEntry(caName);

                // Get CA config
                ConfigDBClient configDBClient = new ConfigDBClient(caName);
                // On ConfigDBException the entry is still added with whatever was set before the
                // failure: only the name, or the name plus the link if reading the map failed.
                try {
                    int componentTypeId = configDBClient.getComponentTypeId("ca4000");
                    int componentId = configDBClient.getComponentId(componentTypeId);
                    // For example, type id 2 and component id 5 give "advanced.jsp?ct=2&c=5", the
                    // same parameter names ExportAdvancedConfigServlet reads.
                    caConfigEntry.setLink("advanced.jsp?ct="+componentTypeId+"&c="+componentId);
                    Map<String, String> caConfig = configDBClient.readConfigMap("ca4000");
                    for (String key: caConfig.keySet()) {
                        caConfigEntry.putConfigAttr(key, caConfig.get(key));
                        // APP_NAME_ keys are stored twice, once as a general attribute and once as
                        // an app.
                        if (key.startsWith("APP_NAME_")) {
                            caConfigEntry.putApp(key, caConfig.get(key));
                        }
                    }
                } catch (ConfigDBException  ex) {
                    logger.error("", ex);
                }

                entryList.add(caConfigEntry);
            }
        }

        Gson gson = new Gson();
        String json = gson.toJson(entryList);
        // The encoding is set before getWriter is called, which it must be for UTF-8 to apply to
        // the written JSON.
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(json);

    }


}
