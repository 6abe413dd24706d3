/*
 * Updates log4j settings of components stored in the configuration database once the login check
 * passes. A POST with reset=yes restores a default backup count, file size and TRACE level for
 * each component listed in componentName parameters. Any other POST applies the level, backup
 * count and file size the form sent for each component listed in level parameters. Both paths load
 * the component by id, rewrite its MaxBackupIndex, MaxFileSize and log4j.rootLogger entries, pass
 * each changed entry to isModified, save it, then redirect to tracing.jsp; GET only redirects to
 * index.jsp.
 */
package cgn.cbadmin.servlet;

import cgn.cbadmin.bean.Log4jBean;
import cgn.cbadmin.util.ServletResult;
import cgn.csta.configdbclient.ConfigDBClientImpl;
import cgn.csta.configdbclient.ConfigDBClientInterface;
import cgn.csta.configdbclient.entity.Component;
import cgn.csta.configdbclient.entity.Configuration;
import cgn.csta.configdbclient.exception.ConfigDBException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import src.CheckLoggedStatus;

public class Log4jModifyServlet extends HttpServlet {

    private static final Logger logger = Logger.getLogger(Log4jModifyServlet.class);

    /**
     * One instance from ConfigDBClientImpl.getInstance is kept by the servlet and used by every
     * request.
     */
    private ConfigDBClientInterface configDBClient = ConfigDBClientImpl.getInstance();

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException,
            IOException {
        resp.sendRedirect("index.jsp");
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException,
            IOException {
        logger.trace("Log4jModifyServlet doPost()");
        CheckLoggedStatus c = new CheckLoggedStatus();
        if (!c.isLoggedIn(req)) {
            resp.sendRedirect("index.jsp?errorMsg=Log in please!");
            return;
        }

        // After the login check a session is expected, so getSession(false) creates none; the
        // ServletResult is stored first so tracing.jsp can show whichever message is added.
        final HttpSession session = req.getSession(false);
        final ServletResult servletResult = new ServletResult();
        session.setAttribute("servletResult", servletResult);
        final String resetTrigger = req.getParameter("reset");
        if("yes".equals(resetTrigger))
        {
            logger.info("Reset initated");
            try
            {
                for(final String name : req.getParameterMap().keySet())
                {
                    if(name.startsWith("componentName"))
                    {
                        // The id is the number after the prefix, so componentName12 gives 12 and
                        // reads its name from the same parameter; a non-numeric suffix throws
                        // NumberFormatException, which the ConfigDBException handler does not
                        // catch.
                        final int componentId = Integer.parseInt(name.substring("componentName".length()));
                        final String componentName = req.getParameter("componentName" + componentId);
                        // These defaults apply to every listed component; of the names below only
                        // jss (3 backups, 100KB) and tomcat (1MB) differ from 5 and 5MB, and the
                        // level is TRACE for all.
                        String maxBackupIndex = "5";
                        String maxFileSize = "5MB";
                        String logLevel = "TRACE";
                        // in case of special settings for specific components
                        if(componentName.equals("CAPregister"))
                        {
                            maxBackupIndex = "5";
                            maxFileSize = "5MB";
                        }
                        else if(componentName.equals("cbadmin"))
                        {
                            maxBackupIndex = "5";
                            maxFileSize = "5MB";
                        }
                        else if(componentName.equals("cbstarter"))
                        {
                            maxBackupIndex = "5";
                            maxFileSize = "5MB";
                        }
                        else if(componentName.equals("ccs"))
                        {
                            maxBackupIndex = "5";
                            maxFileSize = "5MB";
                        }
                        else if(componentName.equals("configdb"))
                        {
                            maxBackupIndex = "5";
                            maxFileSize = "5MB";
                        }
                        else if(componentName.equals("jss"))
                        {
                            maxBackupIndex = "3";
                            maxFileSize = "100KB";
                        }
                        else if(componentName.equals("oami"))
                        {
                            maxBackupIndex = "5";
                            maxFileSize = "5MB";
                        }
                        else if(componentName.equals("tomcat"))
                        {
                            maxBackupIndex = "5";
                            maxFileSize = "1MB";
                        }
                        else if(componentName.equals("xci_core"))
                        {
                            maxBackupIndex = "5";
                            maxFileSize = "5MB";
                        }
                        else if(componentName.equals("xci_gui"))
                        {
                            maxBackupIndex = "5";
                            maxFileSize = "5MB";
                        }
                        final Component component = configDBClient.getComponentByID(componentId);
                        for(final Configuration configuration : component.getConfigurations())
                        {
                            // Names are matched by suffix, so every entry of the component ending
                            // in MaxBackupIndex or MaxFileSize gets the new value.
                            if(configuration.getName().endsWith("MaxBackupIndex"))
                            {
                                configuration.setValue(maxBackupIndex);
                                component.isModified(configuration);
                            }
                            else if(configuration.getName().endsWith("MaxFileSize"))
                            {
                                configuration.setValue(maxFileSize);
                                component.isModified(configuration);
                            }
                            else if(configuration.getName().equals("log4j.rootLogger"))
                            {
                                // Only the leading level is replaced and the appender list after
                                // it is kept, e.g. INFO, file becomes TRACE, file. The first entry
                                // of Log4jBean.levels that prefixes the value is used; a value
                                // starting with none stays unchanged.
                                for(final String level : Log4jBean.levels)
                                {
                                    if(configuration.getValue().startsWith(level))
                                    {
                                        configuration.setValue(logLevel
                                                + configuration.getValue().substring(level.length()));
                                        component.isModified(configuration);
                                        break;
                                    }
                                }
                            }
                        }
                        // Each component is saved as soon as its entries are rewritten, so a
                        // database error on a later component leaves earlier ones already reset
                        // when the error message is shown.
                        configDBClient.saveComponentValues(component, true);
                    }
                }
                servletResult.addInfo("CSTA components log properties was set to default successfully!");
            }
            catch(final ConfigDBException e)
            {
                logger.error("", e);
                servletResult.addError("CSTA components log properties failed to update due to database error.");
            }
        }
        else
        {
            // Each level<id> parameter triggers one component update that reads
            // MaxBackupIndex<id>, MaxFileSize<id> and MaxFileUnit<id> from the same form;
            // components are visited in parameter map order.
            try
            {
                for(final String name : req.getParameterMap().keySet())
                {
                    // Every submitted parameter name and value goes to the info log.
                    logger.info(name + " : " + req.getParameter(name));
                    if(name.startsWith("level"))
                    {
                        final int componentId = Integer.parseInt(name.substring("level".length()));
                        final Component component = configDBClient.getComponentByID(componentId);
                        for(final Configuration configuration : component.getConfigurations())
                        {
                            if(configuration.getName().endsWith("MaxBackupIndex"))
                            {
                                configuration.setValue(req.getParameter("MaxBackupIndex" + componentId));
                                component.isModified(configuration);
                            }
                            else if(configuration.getName().endsWith("MaxFileSize"))
                            {
                                // Size and unit are joined, so 10 and MB give 10MB.
                                configuration.setValue(req.getParameter("MaxFileSize" + componentId)
                                        + req.getParameter("MaxFileUnit" + componentId));
                                component.isModified(configuration);
                            }
                            else if(configuration.getName().equals("log4j.rootLogger"))
                            {
                                for(final String level : Log4jBean.levels)
                                {
                                    if(configuration.getValue().startsWith(level))
                                    {
                                        // The level sent for this component replaces the leading
                                        // level and keeps the rest, as in the reset branch.
                                        configuration.setValue(req.getParameter("level" + componentId)
                                                + configuration.getValue().substring(level.length()));
                                        component.isModified(configuration);
                                        break;
                                    }
                                }
                            }
                        }
                        // As in the reset branch, components saved before a later database error
                        // keep their new values.
                        configDBClient.saveComponentValues(component, true);
                    }
                }
                logger.info("Log4j settings modified");
                servletResult.addInfo("CSTA components log properties modified successfully.");
            }
            catch(final ConfigDBException e)
            {
                logger.error("", e);
                servletResult.addError("CSTA components log properties failed to update due to database error.");
            }
        }
        // Both branches end here, after success or a database error, so tracing.jsp can show the
        // stored message.
        resp.sendRedirect("tracing.jsp");
    }
}
