/*
 * Changes the BLF logging settings through BLFConfigBean and reports the outcome in a session
 * ServletResult before redirecting to tracing.jsp. A GET with reset=yes applies fixed defaults (10
 * MB, level 5, logging on). A POST applies the submitted size, unit and level, and level "0" turns
 * logging off without touching size or level. setValuesIfChanged and setLoggingStatus each write
 * only the items that differ, then read the configuration back to check that the values took
 * effect. getByteValue turns a size and unit into bytes before the size is written.
 */
package cgn.cbadmin.servlet;

import cgn.cbadmin.bean.BLFBean;
import cgn.cbadmin.bean.BLFConfigBean;
import cgn.cbadmin.util.ServletResult;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import src.CheckLoggedStatus;

public class BLFModifyLogServlet extends HttpServlet {
	private static final Logger logger = Logger.getLogger(BLFModifyLogServlet.class);

	/*
	 * Handle GET requests
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		CheckLoggedStatus c = new CheckLoggedStatus();
		if (!c.isLoggedIn(request)) {
			response.sendRedirect("index.jsp?errorMsg=Log in please!");
		} else {
			String resetTrigger = request.getParameter("reset");
			// Only reset=yes does anything; any other GET from a logged-in user is sent to
			// index.jsp.
			if ("yes".equals(resetTrigger)) {

				HttpSession s = request.getSession(false);
				ServletResult servletResult = new ServletResult();
				s.setAttribute("servletResult", servletResult);
				String logDefaultMaxFileSize = "10";
				String maxFileUnitDebug = "MB";
				String logLevel = "5";
				boolean blf_log_enabled = true;
				try {
					// The default size "10" with unit "MB" becomes "10485760". Because &&
					// short-circuits, the logging status is set only after size and level were
					// verified.
					if (setValuesIfChanged(getByteValue(logDefaultMaxFileSize, maxFileUnitDebug), logLevel) && setLoggingStatus(blf_log_enabled)) {
						servletResult.addInfo("BLF log properties were set to default successfully!");
						logger.info("BLF log properties were set to default successfully!");
					} else {
						servletResult.addError("Error occured! BLF log properties were not updated.");
					}
				} catch (NumberFormatException nfe) {
					servletResult.addError("BLF Log file size is incorrect!");
				}

				response.sendRedirect("tracing.jsp");
			} else {
				response.sendRedirect("index.jsp");
			}
		}
	}

	/*
	 * Handle POST requests
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		CheckLoggedStatus c = new CheckLoggedStatus();
		if (!c.isLoggedIn(request)) {
			response.sendRedirect("index.jsp?errorMsg=Log in please!");
			return;
		}
		HttpSession s = request.getSession(false);
		ServletResult servletResult = new ServletResult();
		s.setAttribute("servletResult", servletResult);

		String logDefaultMaxFileSize = request.getParameter("BLF_LOG_DEFAULT_MAX_FILE_SIZE");
		String maxFileUnitDebug = request.getParameter("MaxFileUnitDebug");
		String logLevel = request.getParameter("BLF_LOG_LEVEL");
		boolean blf_log_enabled = true;
		// Log level 0 disables BLF logging
		if ("0".equals(logLevel)) {
			blf_log_enabled = false;
			// Update only logging status
			if (setLoggingStatus(blf_log_enabled)) {
				servletResult.addInfo("BLF logging was disabled!");
				logger.info("BLF logging was disabled!");
				response.sendRedirect("tracing.jsp");
			} else {
				servletResult.addError("Error occured! BLF logging status was not changed!");
				response.sendRedirect("tracing.jsp");
			}

		} else {
			// The mandatory-field check applies only to the non-zero branch; a missing level fails
			// "0".equals and lands here.
			if ((logDefaultMaxFileSize == null) || (maxFileUnitDebug == null) || (logLevel == null)) {
				servletResult.addError("All fields are mandatory parameters.");
				response.sendRedirect("tracing.jsp");
			} else {
				// Update the BLF log properties
				try {
					// For example, size "2" with unit "KB" is passed on as "2048" bytes.
					if (setValuesIfChanged(getByteValue(logDefaultMaxFileSize, maxFileUnitDebug), logLevel) && setLoggingStatus(blf_log_enabled)) {
						servletResult.addInfo("BLF log properties updated successfully!");
						logger.info("BLF log properties updated successfully!");
						response.sendRedirect("tracing.jsp");
					} else {
						servletResult.addError("Error occured! BLF log properties were not updated.");
						response.sendRedirect("tracing.jsp");
					}
				} catch (NumberFormatException nfe) {
					servletResult.addError("BLF Log file size is incorrect!");
					response.sendRedirect("tracing.jsp");
				}

			}
		}

	}

	/**
	 * Writes "enabled" only when it differs from the stored flag, then re-reads the configuration.
	 * It returns true when the stored flag matches the request, and false on a mismatch or any
	 * exception.
	 */
	private Boolean setLoggingStatus(boolean blf_log_enabled) {
		BLFConfigBean blfHandler = new BLFConfigBean();
		BLFBean blfConfig = blfHandler.getBLFConfig();
		try {
			if (blf_log_enabled != blfConfig.isLog_enabled()) {
				// enable=0 means that the user wants to stop BLF logging.
				// enable=1 means that the user wants to enable logging.
				blfConfig.setLog_enabled(blf_log_enabled);
				blfHandler.updateBLFConfigItem("enabled", String.valueOf(blfConfig.getLog_enabled()));
			}

			// In order to verify that the parameters were changed
			BLFBean blfConfig_check = blfHandler.getBLFConfig();
			boolean returnValue = true;
			if (blfConfig_check.isLog_enabled() != blf_log_enabled) {
				// The parameters were not changed successfully.
				returnValue = false;
			}
			logger.info("setLoggingStatus(): BLF Log status will be set to " + returnValue);
			return returnValue;
		} catch (Exception e) {
			logger.error("setLoggingStatus(): An error occurred while setting the BLF log status", e);
			return false;
		}
	}

	/**
	 * Expects the size in bytes. Size and level are written only when they differ from the stored
	 * values, then both are re-checked from a fresh read. Any exception, including parse failures,
	 * yields false.
	 */
	private Boolean setValuesIfChanged(String logSize, String logLevel) {
		BLFConfigBean blfHandler = new BLFConfigBean();
		BLFBean blfConfig = blfHandler.getBLFConfig();
		try {
			// Convert the string values to integer
			int fsize = Integer.parseInt(logSize);
			int level = Integer.parseInt(logLevel);

			// Make the changes in blf configuration
			if (fsize != blfConfig.getLog_fsize()) {
				blfHandler.updateBLFConfigItem("fsize", logSize);
				logger.info("setValuesIfChanged(): Updating BLF configuration: fsize=" + logSize);
			}
			if (level != blfConfig.getLog_level()) {
				blfHandler.updateBLFConfigItem("level", logLevel);
				logger.info("setValuesIfChanged(): Updating BLF configuration: level=" + logLevel);
			}

			// In order to verify that the parameters were changed
			BLFBean blfConfig_check = blfHandler.getBLFConfig();
			boolean returnValue = true;
			// The bean gives the stored size in whole MB, rounded up
			int current_fsize = Integer.parseInt(getByteValue(String.valueOf(blfConfig_check.getLog_fsize()), "MB"));
			// For example, 10485760 bytes must read back as 10, and 1500000 bytes as ceil(1.43) =
			// 2.
			if (blfConfig_check.getLog_fsize() != (int) Math.ceil(fsize / 1048576.0)) {
				// The parameters were not changed successfully.
				logger.error(
						"setValuesIfChanged(): BLF log files size was not updated to :" + fsize + " Current value :" + current_fsize);
				returnValue = false;
			}
			if (blfConfig_check.getLog_level() != level) {
				// The parameters were not changed successfully.
				logger.error("setValuesIfChanged(): BLF log level was not updated to :" + level + " Current value :"
						+ blfConfig_check.getLog_level());
				returnValue = false;
			}
			return returnValue;
		} catch (Exception e) {
			logger.error("Exception while updating BLF configuration", e);
			return false;
		}
	}

	/**
	 * Size "" or "B" is returned unchanged, "KB" is multiplied by 1024, and any other unit is
	 * treated as MB. The arithmetic is int, so 2048 MB or more wraps around, and a non-numeric
	 * value throws NumberFormatException even for "B".
	 */
	private String getByteValue(String value, String unit) {
		String newSize = value;
		int size = Integer.parseInt(value);
		if (unit.equals("") || unit.equals("B"))
			return newSize;
		if (unit.equals("KB"))
			size = size * 1024;
		else
			size = size * 1024 * 1024; // in MB
		newSize = Integer.toString(size);
		return newSize;
	}
}
