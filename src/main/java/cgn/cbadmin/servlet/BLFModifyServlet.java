/*
 * Updates the BLF server settings from the BLF form. doPost reads the stored CA port, BLF listen
 * port, sync time and SSL flag through BLFConfigBean, then builds the requested values: the BLF
 * port and sync time are taken from the form only when their overwrite checkbox is "on". If all
 * four already match, nothing is written. Otherwise each differing item is written separately and
 * the combined outcome goes into a session ServletResult before redirecting to blf.jsp. doGet
 * never serves the form; it only sends the user to the login page.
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

/**
 * Servlet implementation class BLFModifyServlet
 * 
 */
public class BLFModifyServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(BLFModifyServlet.class);

    /**
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
     * response)
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The session is created if needed, so the login message attribute can be set before
        // redirecting.
        HttpSession s = request.getSession(true);
        s.setAttribute("AuthServletResponse", "Log in please!");
        response.sendRedirect("index.jsp");
    }

    /**
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
     * response)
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
        try {
            BLFConfigBean blfConfig = new BLFConfigBean();
            // The stored values are read before any update, and they serve as the baseline for
            // every comparison below.
            int existingCAPort = blfConfig.getBLFConfig().getCstaport();
            int existingBLFPort = blfConfig.getBLFConfig().getListenport();
            String existingSyncHour = blfConfig.getBLFConfig().getSyncHour();
            String existingSyncMinute = blfConfig.getBLFConfig().getSyncMinute();
            String existingSyncTime = existingSyncHour + ":" + existingSyncMinute;
            Boolean isSslEnabledAlready = blfConfig.getBLFConfig().isSslEnabled();

            // CA_PORT is always required; a missing or non-numeric value throws and ends up in the
            // generic error at the catch below.
            int newCAPort = Integer.parseInt(request.getParameter("CA_PORT"));
            int newBLFPort = existingBLFPort;
            String newSyncTime = existingSyncTime;

            // An unticked checkbox keeps the stored port, so that item compares equal and is not
            // written.
            if ("on".equals(request.getParameter("srv_overwrite"))) {
                newBLFPort = Integer.parseInt(request.getParameter("BLF_PORT"));
            }

            if ("on".equals(request.getParameter("time_overwrite"))) {
                String newSyncHour = request.getParameter("SYNC_HOUR");
                String newSyncMinute = request.getParameter("SYNC_MINUTE");
                newSyncTime = newSyncHour + ":" + newSyncMinute;
            }

            // Any non-zero SSL_ENABLED counts as enabled; a missing value throws.
            Boolean ssl_enabled = !(Integer.parseInt(request.getParameter("SSL_ENABLED")) == 0);
            if (existingCAPort == newCAPort && existingBLFPort == newBLFPort && existingSyncTime.equals(newSyncTime)
                    && ssl_enabled == isSslEnabledAlready) {
                // BLF already has these parameters set
                servletResult.addInfo("BLF configuration already present");
                logger.info("BLF configuration already present: CAPort=" + newCAPort + " BLFPort=" + newBLFPort);

            } else {
                // We need to update the BLF configuration parameters
                boolean caChangeAction = false;
                boolean blfChangeAction = false;
                boolean syncTimeAction = false;
                boolean modifySSLEnableAction = false;
                // existingCAPort holds the old value from the db. So if
                // it is not equal to the new value that we want to input then
                // make the change in the configuration
                if (existingCAPort != newCAPort) {
                    caChangeAction = blfConfig.updateBLFConfigItem("cstaport", String.valueOf(newCAPort));
                    logger.debug("Updating BLF configuration: cstaport=" + newCAPort);
                } else {
                    logger.debug("BLF configuration already present: cstaport=" + newCAPort);
                    caChangeAction = true;
                }
                // Do the same for the BLF Port parameter
                if (existingBLFPort != newBLFPort) {
                    blfChangeAction = blfConfig.updateBLFConfigItem("listenport", String.valueOf(newBLFPort));
                    logger.debug("Updating BLF configuration: listenport=" + newBLFPort);
                } else {
                    logger.debug("BLF configuration already present: listenport=" + newBLFPort);
                    blfChangeAction = true;
                }
                if (!existingSyncTime.equals(newSyncTime)) {
                    syncTimeAction = blfConfig.updateBLFConfigItem("sync_time", newSyncTime);
                    logger.debug("Updating BLF synchronization time: sync_time=" + newSyncTime);
                } else {
                    logger.debug("BLF configuration already present: sync_time=" + newSyncTime);
                    syncTimeAction = true;
                }
                // The SSL flag is stored as "1" or "0".
                String newSslEnabledValue = ssl_enabled ? "1" : "0";
                if (isSslEnabledAlready != ssl_enabled) {
                    modifySSLEnableAction = blfConfig.updateBLFConfigItem("ssl_enabled", newSslEnabledValue);
                    logger.debug("Updating BLF configuration: ssl_enabled=" + newSslEnabledValue);
                } else {
                    logger.debug("BLF configuration already present: ssl_enabled=" + newSslEnabledValue);
                    modifySSLEnableAction = true;
                }

                // Items are written one by one, so when this reports failure some items may
                // already have been updated.
                if (caChangeAction && blfChangeAction && syncTimeAction && modifySSLEnableAction) {
                    servletResult.addInfo("BLF configuration updated");
                    // The running state only decides whether an info or a warning is logged; the
                    // user sees the same message either way.
                    if (CommandRunnerBean.isBLFRunning(true)) {
                        logger.info("BLF configuration updated. BLF Server is currently running!");
                    } else {
                        logger.warn("BLF configuration updated. BLF Server is currently stopped!");
                    }
                } else {
                    servletResult.addError("BLF configuration was not updated");
                }
            }
        } catch (Exception e) {
            logger.error("An exception occurred while updating the BLF Configuration: ", e);
            servletResult.addError("Error occurred while updating the BLF configuration");
        }
        // The redirect to blf.jsp happens on every path after login.
        response.sendRedirect("blf.jsp");
    }

}
