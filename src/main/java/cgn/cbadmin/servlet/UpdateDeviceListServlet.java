/*
 * Tells the CBDriver on the port named in the request that the switching device list has changed.
 * The outcome goes into a session ServletResult, and the browser is redirected to dashboard.jsp.
 * GET never does this work. It always redirects to index.jsp and leaves a login message in a new
 * or existing session.
 */
package cgn.cbadmin.servlet;

import AdminMessages.AdminMessagesC;

import cgn.cbadmin.util.ServletResult;
import cgn.csta.proto.admin.CBDriverClient;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import src.CheckLoggedStatus;

public class UpdateDeviceListServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    public UpdateDeviceListServlet() {
        super();
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        HttpSession s = request.getSession(true);
        s.setAttribute("AuthServletResponse", "Log in please!");
        response.sendRedirect("index.jsp");
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        CheckLoggedStatus c = new CheckLoggedStatus();
        if (!c.isLoggedIn(request)) {  //if not logged in redirect to index
            response.sendRedirect("index.jsp?errorMsg=Log in please!");
            return;
        }

        HttpSession s = request.getSession(false);
        ServletResult servletResult = new ServletResult();
        // The session must already exist before the result is stored. Without one the user is sent
        // to index.jsp and nothing is sent to CBDriver.
        if (s == null) {  //no session object
            response.sendRedirect("index.jsp");
            return;
        }
        s.setAttribute("servletResult", servletResult);
        try {
            // TCP_PORT picks which CBDriver instance is contacted and must parse as an int.
            int cbDriverPort = Integer.parseInt(request.getParameter("TCP_PORT"));

            CBDriverClient cbDriverClient = new CBDriverClient(cbDriverPort);

            // The request carries only its message type, with no payload.
            AdminMessagesC.AdminMessage am = AdminMessagesC.AdminMessage.newBuilder()
                    .clear()
                    .setMessageType(AdminMessagesC.MessageType.SWITCHING_DEVICES_CHANGED_REQUEST)
                    .build();
            AdminMessagesC.AdminMessage receivedMessage = cbDriverClient.sendMessage(am);
            // Success needs a non-null reply of type SWITCHING_DEVICES_CHANGED_RESPONSE with
            // ACK_GOOD. Anything else is reported as an error.
            if (receivedMessage != null && receivedMessage.getMessageType() == AdminMessagesC.MessageType.SWITCHING_DEVICES_CHANGED_RESPONSE
                    && receivedMessage.getResponseAck() == AdminMessagesC.ResponseAck.ACK_GOOD)
                servletResult.addInfo("Update successfully finished!");
            else
                servletResult.addError("Error occured during updating devices!");
        } catch (IOException e) {
            servletResult.addError("Error occured during updating devices! No connection to CBStarter.");
        }
        response.sendRedirect("dashboard.jsp");
    }
}
