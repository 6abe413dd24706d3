/*
 * Starts or stops the BLF server by setting the server_enabled item in the BLF configuration, then
 * asks CommandRunnerBean whether BLF is running. A logged-in POST with action=start or action=stop
 * calls startBLF or stopBLF. The result is recorded in a session ServletResult that blf.jsp shows
 * after the redirect. Any other action, or none, just redirects there, and a GET only redirects to
 * the login page.
 */
package cgn.cbadmin.servlet;

import cgn.cbadmin.bean.BLFConfigBean;
import cgn.cbadmin.bean.CommandRunnerBean;
import cgn.cbadmin.util.ServletResult;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import src.CheckLoggedStatus;

public class EnableDisableBLFServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	private static final Logger logger = Logger.getLogger(EnableDisableBLFServlet.class);
	
	/**
	 * Returns true when BLF ends up enabled and running. If the config already says enabled,
	 * nothing is written and the result rests only on the running check. Otherwise server_enabled
	 * is set to "1", and a failed update or a server that is not running gives false.
	 */
	public boolean startBLF() {
		boolean returnValue = false;
		BLFConfigBean blfConfig = new BLFConfigBean();
		if(blfConfig.getBLFConfig().isServer_enabled()) {
			logger.warn("startBLF(): BLF Server already enabled! Double-start action avoided!");
			if(CommandRunnerBean.isBLFRunning(true)) {
				returnValue = true;
			} else {
				logger.error("startBLF(): BLF Server enabled, but not running! Check the BLF Daemon!");
			}
			return returnValue;
		}
		// Enable the server
		boolean enableServerAction = blfConfig.updateBLFConfigItem("server_enabled", "1");
		if(enableServerAction) {
			logger.info("startBLF(): Configuration updated. server_enabled set to 1");
			if(CommandRunnerBean.isBLFRunning(true)) {
				logger.info("startBLF(): BLF Server is running!");
				returnValue = true;
			} else {
				logger.error("startBLF(): BLF Server is not running! Check the BLF Log!");
			}
		} else {
			logger.error("startBLF(): Configuration not updated. server_enabled not set to 1");
		}
		return returnValue;
	}
	
	/**
	 * Returns true when BLF ends up disabled. Unlike startBLF, an already-disabled config returns
	 * true at once without checking whether BLF still runs. Otherwise server_enabled is set to
	 * "0", and the result is true only if the update succeeded and BLF reports not running.
	 */
	public boolean stopBLF() {
		boolean returnValue = false;
		BLFConfigBean blfConfig = new BLFConfigBean();
		if(!blfConfig.getBLFConfig().isServer_enabled()) {
			logger.warn("stopBLF(): BLF Server was already stopped! Double-start action avoided!");
			returnValue = true;
			return returnValue;
		}
		// Disable the server
		boolean enableServerAction = blfConfig.updateBLFConfigItem("server_enabled", "0");
		if(enableServerAction) {
			logger.info("stopBLF(): Configuration updated. server_enabled set to 0");
			if(!CommandRunnerBean.isBLFRunning(true)) {
				logger.info("stopBLF(): BLF Server is stopped!");
				returnValue = true;
			} else {
				logger.error("stopBLF(): BLF Server is not stopped! Check the BLF Log!");
			}
		} else {
			logger.error("stopBLF(): Configuration not updated. server_enabled not set to 0");
		}
		return returnValue;
	}
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		HttpSession s = request.getSession(true);
		s.setAttribute("AuthServletResponse","Log in please!");
		response.sendRedirect("index.jsp");
		
	}
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		CheckLoggedStatus c = new CheckLoggedStatus();
		if (!c.isLoggedIn(request)) {
			response.sendRedirect("index.jsp?errorMsg=Log in please!");
			return;
		}
		// getSession() creates a session if none exists, so the ServletResult always has a session
		// to live in.
		HttpSession s = request.getSession();
		ServletResult servletResult = new ServletResult();
		s.setAttribute("servletResult",servletResult);
		
		String action = request.getParameter("action");
		if(action != null) {
			if(action.equals("start")) {
				logger.debug("Starting BLF Server action initiated!");
				try {
					// Exceptions thrown while reading or updating the BLF config are caught below
					// and turned into a message, so the redirect to blf.jsp still happens.
					if(startBLF()) {
						servletResult.addInfo("BLF successfully started!");
					} else {
						servletResult.addError("An error occured while starting BLF");
					}
				} catch (Exception e) {
					// This is reached only through an exception; a plain false result is reported
					// separately above.
					servletResult.addError("BLF could not be started!");
				}
				logger.debug("Starting BLF Server action finished!");
			} else if (action.equals("stop")) {
				logger.debug("Stopping BLF Server action initiated!");
				try {
					if(stopBLF()) {
						servletResult.addInfo("BLF successfully stopped!");
					} else {
						servletResult.addError("An error occured while stopping BLF");
					}
				} catch (Exception e) {
					servletResult.addError("BLF could not be stopped!");
				}
				logger.debug("Stopping BLF Server action finished!");
			}
		}
		
		response.sendRedirect("blf.jsp");
		
	}

}
