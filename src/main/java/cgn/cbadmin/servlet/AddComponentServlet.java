/*
 * Adds a component to the configuration database on POST. After a login check it reads the type id
 * and name, calls ConfigDBClient.addComponent and records the outcome as an info or error message
 * in a ServletResult kept in the session. The user is then redirected to advanced.jsp whatever the
 * outcome.
 */
package cgn.cbadmin.servlet;

import cgn.cbadmin.util.ServletResult;
import cgn.csta.configdbclient.ConfigDBClient;
import cgn.csta.configdbclient.exception.ConfigDBException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import src.CheckLoggedStatus;

public class AddComponentServlet extends HttpServlet {

    private static final Logger logger = Logger.getLogger(AdvancedConfigServlet.class);

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        logger.debug("AddComponentServlet doPost()");
        CheckLoggedStatus c = new CheckLoggedStatus();
        if (!c.isLoggedIn(req)) {
            resp.sendRedirect("index.jsp?errorMsg=Log in please!");
            return;
        }
        HttpSession s = req.getSession(false);
        ServletResult servletResult = new ServletResult();
        // The result object is stored before it is filled; later addInfo/addError calls change
        // that same object, so the messages reach the page shown after the redirect.
        s.setAttribute("servletResult", servletResult);

        // A missing or non-numeric "ct" makes parseInt throw NumberFormatException, which this
        // method does not catch.
        Integer componentTypeId = Integer.parseInt(req.getParameter("ct"));
        String componentName = req.getParameter("name");

        ConfigDBClient configDBClient = new ConfigDBClient("cbadmin");
        try {
            // A false return and a ConfigDBException give the same error message; only the
            // exception is logged.
            if (configDBClient.addComponent(componentName, componentTypeId)) {
                servletResult.addInfo("Component added.");
                logger.info("Component added: " + componentName);
            } else {
                servletResult.addError("Add component wasn't successful.");
            }
        } catch (ConfigDBException e) {
            logger.error("", e);
            servletResult.addError("Add component wasn't successful.");
        }

        resp.sendRedirect("advanced.jsp");
    }
}
