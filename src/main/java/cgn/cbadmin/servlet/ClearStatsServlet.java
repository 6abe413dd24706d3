/*
 * Asks the CB driver, on the port in the cbDriverPort request parameter, to clear its statistics.
 * It reports the outcome through a session ServletResult, then redirects to dashboard.jsp. Only a
 * GET from a logged-in user does this; a POST just sends the user to the login page.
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

public class ClearStatsServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		CheckLoggedStatus c = new CheckLoggedStatus();
		if(!c.isLoggedIn(request)) {
			response.sendRedirect("index.jsp?errorMsg=Log in please!");
			return;
		}
		
		HttpSession s = request.getSession(false);
		ServletResult servletResult = new ServletResult();
    	s.setAttribute("servletResult",servletResult);
		if(s == null) {
			response.sendRedirect("index.jsp");
			return;
		}		
			try {
				// A missing or non-numeric cbDriverPort makes Integer.parseInt throw
				// NumberFormatException. It is caught below as a general failure, and the driver
				// is not contacted.
				int cbDriverPort = Integer.parseInt(request.getParameter("cbDriverPort"));
				CBDriverClient cbDriverClient = new CBDriverClient(cbDriverPort);
				AdminMessagesC.AdminMessage statsStatusReq = AdminMessagesC.AdminMessage.newBuilder().clear().setMessageType(AdminMessagesC.MessageType.CLEAR_STATS_REQUEST).build();
				AdminMessagesC.AdminMessage receivedMessage = cbDriverClient.sendMessage(statsStatusReq);
				
				// Success needs a non-null reply of type CLEAR_STATS_RESPONSE with ACK_GOOD;
				// anything else is reported as an error.
				if(receivedMessage != null && receivedMessage.getMessageType() == AdminMessagesC.MessageType.CLEAR_STATS_RESPONSE && receivedMessage.getResponseAck() == AdminMessagesC.ResponseAck.ACK_GOOD) {
					servletResult.addInfo("The statistics were successfullly deleted!");	
				} else {
					servletResult.addError("Error occured during deleting statistics!");	
				}
						
			} catch (IOException e) {
				servletResult.addError("Error occured during deleting statistics! No connection to CBStarter.");	
			} catch (NumberFormatException e) {
				servletResult.addError("Error occured during deleting statistics!");
			}
			
		response.sendRedirect("dashboard.jsp");
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// A POST never clears statistics: it stores a login prompt, creating a session if needed,
		// and redirects to index.jsp.
		HttpSession s = request.getSession(true);
		s.setAttribute("AuthServletResponse","Log in please!");
		response.sendRedirect("index.jsp");	
	}

}
