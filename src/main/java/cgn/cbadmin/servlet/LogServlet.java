package cgn.cbadmin.servlet;

import AdminMessages.AdminMessagesC;

import cgn.cbadmin.util.ServletResult;
import cgn.csta.proto.admin.CBDriverClient;
import cgn.csta.proto.admin.CBStarterClient;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import src.CaUtil;
import src.CheckLoggedStatus;

/**
 * This servlet class is used for getting logs from CBStarter.
 */
public class LogServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	/**
	 * Logger element.
	 */
	private static final Logger logger = Logger.getLogger(LogServlet.class);

	/**
	 * This method clears the received CA log.
	 * 
	 * @param caName
	 *            CA, whose log was requested.
	 * @param logId
	 *            Log ID.
	 * @param caPort
	 *            CBDriver port of the CA.
	 * @param servletResult
	 *            Servlet result.
	 * @throws IOException
	 */
	private void clearLog(String caName, AdminMessagesC.LOG_FILE_ID logId,
			int caPort, ServletResult servletResult) throws IOException {
		CBDriverClient cbDriverClient = new CBDriverClient(caPort);
		
		AdminMessagesC.ClearLogRequest clearLogRequest = AdminMessagesC.ClearLogRequest
				.newBuilder().clear()
				.setLogFileIndex(logId).build();
		AdminMessagesC.AdminMessage am = AdminMessagesC.AdminMessage.newBuilder().clear()
				.setMessageType(AdminMessagesC.MessageType.CLEAR_LOG_REQUEST)
				.setClearLogRequest(clearLogRequest).build();
		AdminMessagesC.AdminMessage receivedMessage = null;
		try {
			receivedMessage = cbDriverClient.sendMessage(am);
		} catch (Exception e) {
			logger.error("Error in CLEAR_LOG_REQUEST.", e);
		}
		if (receivedMessage != null
				&& receivedMessage.getMessageType() == AdminMessagesC.MessageType.CLEAR_LOG_RESPONSE
				&& receivedMessage.getResponseAck() == AdminMessagesC.ResponseAck.ACK_GOOD) {
			servletResult.addInfo("Log successfully cleared!");
		} else {
			servletResult.addError("Error occured during clearing log");
		}
	}

	/**
	 * This method sends request for CA's log.
	 * 
	 * @param id
	 *            Log id.
	 * @param caName
	 *            CA, on which the log was requested from.
	 * @param startPoz
	 *            Start pozition in log.
	 * @param backupModified
	 *            Time of log modification.
	 * @param s
	 *            Session of the current request.
	 * @param ajaxReq
	 *            Boolean value to determine want to extend just the logs.
	 * @return Received logs from CBStarter, or null if none were received.
	 * @throws IOException
	 */
	private String requestLog(AdminMessagesC.LOG_FILE_ID id, String caName, int startPoz,
			long backupModified, HttpSession s, boolean ajaxReq) throws IOException {
		String receivedLog = null;
		int maxLength = 200000;
		// connect to CBStarter
		CBStarterClient cbStarterClient = new CBStarterClient();
		if (!ajaxReq) {
			startPoz = -1;
			maxLength = 50000;
			backupModified = 0;
		}
		AdminMessagesC.GetLogRequest getLogRequest = null;
		if (backupModified != 0) {
			getLogRequest = AdminMessagesC.GetLogRequest.newBuilder().clear().setCaName(caName)
					.setLogFileIndex(id).setStart(startPoz)
					.setBackupModified(backupModified).setMaxLength(maxLength).build();
		} else {
			getLogRequest = AdminMessagesC.GetLogRequest.newBuilder().clear().setCaName(caName)
					.setLogFileIndex(id).setStart(startPoz).setMaxLength(maxLength).build();
		}
		// send get log request to CBStarter
		AdminMessagesC.AdminMessage am = AdminMessagesC.AdminMessage.newBuilder().clear()
				.setMessageType(AdminMessagesC.MessageType.GET_LOG_REQUEST)
				.setGetLogRequest(getLogRequest).build();
		AdminMessagesC.AdminMessage receivedMessage = cbStarterClient.sendMessage(am);
		// received get log response
		if (receivedMessage != null
				&& receivedMessage.getMessageType() == AdminMessagesC.MessageType.GET_LOG_RESPONSE
				&& receivedMessage.getResponseAck() == AdminMessagesC.ResponseAck.ACK_GOOD) {
			AdminMessagesC.GetLogResponse getLogResponse = receivedMessage.getGetLogResponse();
			// take received log and escapes it
			String log = getLogResponse.getLog();
			if (log != null && ajaxReq) {
				log = log.replaceAll("<", "&#60;");
				log = log.replaceAll(">", "&#62;");
			}
			receivedLog = log;
			// increment start pozition in log
			int newStartPoz = getLogResponse.getStart()
					+ getLogResponse.getLog().length();
			s.setAttribute("startPoz", newStartPoz);
			s.setAttribute("backupModified",
					getLogResponse.getBackupModified());
			s.setAttribute("lastReceivedLogId", id.getNumber());
		}
		return receivedLog;
	}

	/**
	 * Method called when servlet recieve a GET request.
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		CheckLoggedStatus c = new CheckLoggedStatus();
		if (!c.isLoggedIn(request)) {
	    	  response.sendRedirect("index.jsp?errorMsg=Log in please!");
	          return;
	    }
		// get session
		HttpSession s = request.getSession(false);
		ServletResult servletResult = new ServletResult();
		// if session is null, return to index.jsp
		if (s == null) {
			response.sendRedirect("index.jsp");
			return;
		}
		s.setAttribute("servletResult", servletResult);
		// log id
		AdminMessagesC.LOG_FILE_ID id = null;
		// parse id from parameter
		int logId = 0;
		String caName = null;
		if (request.getParameter("logId") == null) {
			logId = Integer.parseInt(s.getAttribute("logId").toString());
		} else {
			logId = Integer.parseInt(request.getParameter("logId"));
			s.setAttribute("logId", logId);
		}
		// get CA name
		caName = CaUtil.getCaName(request);
		if (caName == null) {
			try {
				caName = s.getAttribute("caName").toString();
			} catch (NullPointerException ex) {
				servletResult.addError("Unexpected error has occured");
				response.sendRedirect("tracing.jsp");
				return;
			}
		}

		// assign id
		switch (logId) {
		case 0:
			id = AdminMessagesC.LOG_FILE_ID.LOG_LOG_ID;
			break;
		case 1:
			id = AdminMessagesC.LOG_FILE_ID.TRACE_LOG_ID;
			break;
		case 2:
			id = AdminMessagesC.LOG_FILE_ID.ALL_LOGS_ID;
			break;
		}
		// CLEAR LOG REQUEST
		if (request.getParameter("action") != null
				&& request.getParameter("action").equals("clear")) {
			// clear log
			try {
				int caPort = Integer.parseInt(request.getParameter("caPort"));
				clearLog(caName, id, caPort, servletResult);
				response.sendRedirect("tracing.jsp");
			} catch (IOException e) {
				servletResult.addError("No connection to CBStarter.");
				response.sendRedirect("tracing.jsp");
			}
		} else {
			// GET LOG REQUEST
			// AJAX extended request
			boolean ajaxReq;
			String receivedLog = null;
			if (request.getParameter("ajax").equals("true")) {
				ajaxReq = true;
			} else {
				ajaxReq = false;
			}
			// start pozition in log
			int startPoz = 0;
			// time of log modification
			long backupModified = 0;
			// if start pozition not null, save it
			if (s.getAttribute("startPoz") != null) {
				startPoz = Integer.parseInt(s.getAttribute("startPoz")
						.toString());
			}
			// if log modification not null, save it
			if (s.getAttribute("backupModified") != null) {
				backupModified = Long.parseLong(s.getAttribute(
						"backupModified").toString());
			}
			// if changed log, backup modified equals 0
			if (request.getParameter("logId") != null
					&& s.getAttribute("lastReceivedLogId") != null
					&& !request.getParameter("logId")
							.equals(s.getAttribute("lastReceivedLogId")
									.toString())) {
				backupModified = 0;
			}
			// get log
			try {
				receivedLog = requestLog(id, caName, startPoz, backupModified, s, ajaxReq);
			} catch (IOException e) {
				servletResult.addError("No connection to CBStarter.");
			}
			// ajax request
			if (request.getParameter("ajax").equals("true")) {
				// write text to response
				PrintWriter out = response.getWriter();
				out.print(receivedLog);
			} else {
				// other request
				// serialize to json
				String json = new Gson().toJson(receivedLog);
				// set content type
				response.setContentType("application/json");
				// set encode
				response.setCharacterEncoding("UTF-8");
				// write json to response
				response.getWriter().write(json);
			}
		}
	}

	/**
	 * Method called when servlet recieve a POST request.
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// redirect to doGet method
		doGet(request, response);
	}
}
