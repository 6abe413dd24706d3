/*
 * Handles BLF log maintenance for logged-in users. GET with action=clear first asks
 * CommandRunnerBean to fix the log permissions, then clears the logs and records the outcome in a
 * session ServletResult before redirecting to blf.jsp; any other or missing action redirects to
 * index.jsp. POST fixes permissions, zips the /opt/blf/Log folder into a temporary file, streams
 * it to the browser as a download and then deletes the temporary file.
 */
package cgn.cbadmin.servlet;

import cgn.cbadmin.bean.CommandRunnerBean;
import cgn.cbadmin.util.ServletResult;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import src.CheckLoggedStatus;
import src.Zip;

public class BLFSysdiagServlet extends HttpServlet {


	private static final long serialVersionUID = 1L;
	private final static Logger logger = Logger.getLogger(BLFSysdiagServlet.class);

	protected void doGet(HttpServletRequest request,
	        HttpServletResponse response) throws ServletException, IOException {

		CheckLoggedStatus loggedStatus = new CheckLoggedStatus();
		if (!loggedStatus.isLoggedIn(request)) {
			response.sendRedirect("index.jsp?errorMsg=Log in please!");
		} else {

			HttpSession session = request.getSession(false);
			ServletResult servletResult = new ServletResult();
			session.setAttribute("servletResult", servletResult);

			if (session == null) {
				response.sendRedirect("index.jsp");
				return;
			}
			String action = "";
			if (request.getParameter("action") != null) {
				action = request.getParameter("action");
				// Permissions are fixed for any supplied action, including one other than "clear",
				// before the action is compared.
				fixPermissions();
				if (action.equals("clear")) {
					if (clearBLFLogs()) {
						servletResult.addInfo("BLF Logs were cleared successfully!");
						logger.info("BLF Logs were cleared successfully");
						response.sendRedirect("blf.jsp");
					} else {
						servletResult.addError("An error occurred while clearing the BLF Logs!");
						logger.info("BLF Logs were not cleared successfully");
						response.sendRedirect("blf.jsp");
					}
				} else {
					response.sendRedirect("index.jsp?errorMsg=Log in please!");
				}
			} else {

				response.sendRedirect("index.jsp?errorMsg=Log in please!");
			}
		}
	}

	/**
	 * Delegates to CommandRunnerBean; true means the logs were cleared, false selects the error
	 * message.
	 */
	protected boolean clearBLFLogs() {
		return CommandRunnerBean.clearBLFLogs();
	}

	/**
	 * Calls the CommandRunner to fix the permissions of the BLF logs.
	 */
	public void fixPermissions() {
		CommandRunnerBean.fixBLFLogsPermissions();
	}

	protected void doPost(HttpServletRequest request,
	        HttpServletResponse response) throws ServletException, IOException {

		CheckLoggedStatus loggedStatus = new CheckLoggedStatus();
		if (!loggedStatus.isLoggedIn(request)) {
			response.sendRedirect("index.jsp?errorMsg=Log in please!");
		} else {

			HttpSession session = request.getSession(false);
			ServletResult servletResult = new ServletResult();
			session.setAttribute("servletResult", servletResult);

			if (session == null) {
				response.sendRedirect("index.jsp");
				return;
			}
			fixPermissions();
			String blfPath = "/opt/blf/";
			ArrayList<String> srcFolders = new ArrayList<String>();
			// configFiles stays null, so Zip.zipFolder is given no config map and packs only the
			// listed folders.
			Map<String, Map<String, String>> configFiles = null;
			srcFolders.add(blfPath + "Log");

			// The same string builds both the temp-file prefix and the download name, so the user
			// receives "BLFSysdiag" plus this value plus ".zip".
			String systemIPdate = CommandRunnerBean.getSystemIPDate();

			// create the archive
			File file = File.createTempFile("BLFSysdiag" + systemIPdate, ".zip");

			// pack it
			Zip.zipFolder(srcFolders, file, configFiles);
			// send file to user
			int i = 0;
			ServletOutputStream op = response.getOutputStream();
			ServletContext context = getServletConfig().getServletContext();
			// The MIME type is looked up from the ".zip" file name; when the container has no
			// mapping, application/octet-stream is sent.
			String mimetype = context.getMimeType(file.getName());

			// set content attributes for the response
			response.setContentType(
			        (mimetype != null) ? mimetype : "application/octet-stream");
			// The length is read after zipping has finished, so it matches the bytes streamed
			// below.
			response.setContentLength((int) file.length());
			response.setHeader("Content-Disposition", "attachment; filename=\"BLFSysdiag"
			        + systemIPdate + ".zip\"");

			// stream binary data to user
			byte[] bbuf = new byte[1024];
			DataInputStream in = new DataInputStream(new FileInputStream(file));

			try {
				// Copies in 1024-byte chunks; i holds the count actually read, so a final partial
				// chunk of, say, 300 bytes writes only 300, and -1 ends the loop.
				while ((in != null) && ((i = in.read(bbuf)) != -1)) {
					op.write(bbuf, 0, i);
				}
			} finally {
				// The finally block closes the input and deletes the temporary archive even when
				// writing to the client throws.
				in.close();
				file.delete();
			}
			op.flush();
			op.close();
		}
	}
}
