/*
 * Packages the configuration database's entries as a downloadable zip of properties-style files.
 * doPost reads optional component type and component filters from the "ct" and "c" parameters.
 * getConfigFilesMap then walks the component types and components through one ConfigDBClient and
 * builds a map of file path to name/value pairs. That map is zipped into an in-memory buffer and
 * written as an attachment. If the database fails, the map is null and the user is redirected to
 * advanced.jsp with an error stored in the session under "servletResult".
 */
package cgn.cbadmin.servlet;

import cgn.cbadmin.util.ServletResult;
import cgn.config.message.ConfigMsg;
import cgn.csta.configdbclient.ConfigDBClient;
import cgn.csta.configdbclient.exception.ConfigDBException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import src.Zip;

public class ExportAdvancedConfigServlet extends HttpServlet {
    private static final Logger logger = Logger.getLogger(ExportAdvancedConfigServlet.class);

    private static final long serialVersionUID = 5026164802536650265L;

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        HttpSession session = request.getSession();
        // A missing parameter or "-1" both mean no filter (null). A non-numeric value makes
        // Integer.valueOf throw NumberFormatException, which is not caught here. For example,
        // ct=3&c=-1 exports every component of type 3.
        Integer componentId = ((request.getParameter("c") != null) && (!request.getParameter("c").equals("-1"))) ? Integer.valueOf(request.getParameter("c")) : null;
        Integer componentTypeId = ((request.getParameter("ct") != null) && (!request.getParameter("ct").equals("-1"))) ? Integer.valueOf(request.getParameter("ct")) : null;
        Map<String, Map<String, String>> configFiles = getConfigFilesMap(componentTypeId, componentId);
        // Only null means failure; an empty map, where nothing matched the filters, still goes on
        // to produce a zip.
        if (configFiles == null) {
            ServletResult servletResult = new ServletResult();
            servletResult.addError("Export wasn't successful.");
            session.setAttribute("servletResult", servletResult);
            response.sendRedirect("advanced.jsp");
            return;
        }
        // The archive is built fully in a byte buffer so its length is known before any body bytes
        // are written.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Zip.zipFolder(null, baos, configFiles);
        ServletOutputStream op = response.getOutputStream();
        // Content type, length and disposition must be set before op.write, because writing the
        // body can commit the response and later header changes would be ignored.
        response.setContentType("application/zip");
        response.setContentLength(baos.toByteArray().length);
        response.setHeader("Content-Disposition", "attachment; filename=\"config.zip\"");
        op.write(baos.toByteArray());
        op.flush();
        op.close();
    }

    /**
     * Returns file path to (config name to value). For example, type "ca4000" with component "CA1"
     * becomes the key "ca4000/CA1.properties". A null filter argument includes everything. Any
     * ConfigDBException discards the partial result and returns null.
     */
    private Map<String, Map<String, String>> getConfigFilesMap(Integer componentTypeId, Integer componentId) {
        try {
            Map<String, Map<String, String>> configFiles = new HashMap<String, Map<String, String>>();
            ConfigDBClient configDBClient = new ConfigDBClient("cbadmin");
            List<ConfigMsg.ComponentTypeEntry> componentTypes = configDBClient.getComponentTypes();
            for (ConfigMsg.ComponentTypeEntry componentTypeEntry: componentTypes) {
                // Integer.equals compares by value, so a non-null filter skips every type whose id
                // differs.
                if (componentTypeId != null && !componentTypeId.equals(componentTypeEntry.getIdComponentType()))
                    continue;
                List<ConfigMsg.ComponentEntry> componentEntries = configDBClient.getComponents(componentTypeEntry.getIdComponentType());
                for (ConfigMsg.ComponentEntry componentEntry: componentEntries) {
                    if (componentId != null && !componentId.equals(componentEntry.getIdComponent()))
                        continue;
                    // One database call is made per matching component to fetch all of its
                    // configuration entries.
                    List<ConfigMsg.ConfigurationEntry> configurationEntries = configDBClient.getAllConfiguration(componentEntry.getIdComponent(), componentTypeEntry.getIdComponentType());
                    String fileName  = componentTypeEntry.getName() + "/" + componentEntry.getName() + ".properties";
                    Map<String, String> configurations = new HashMap<String, String>();
                    for (ConfigMsg.ConfigurationEntry configurationEntry: configurationEntries) {
                        // If a component has two entries with the same name, the later one
                        // overwrites the earlier in this map.
                        configurations.put(configurationEntry.getName(), configurationEntry.getValue());
                    }
                    // Two components with the same type name and component name give the same
                    // path, so the later one replaces the earlier file.
                    configFiles.put(fileName, configurations);
                }
            }
            return configFiles;
        } catch (ConfigDBException ex) {
            logger.error("", ex);
            return null;
        }
    }

}
