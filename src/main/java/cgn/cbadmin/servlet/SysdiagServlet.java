/*
 * Builds a diagnostic zip of configuration and log files and streams it to a logged-in client as a
 * download. doGet sends anonymous users to index.jsp with a session message and passes everyone
 * else on to doPost. doPost collects source paths: relative paths on Windows, otherwise paths
 * under CaUtil.HOMEDIRECTORY. It reads every component's configuration from the config DB into a
 * map. It hands the paths, an exclusion list and that map to Zip, which writes them into a
 * temporary file. That file is copied to the response and deleted afterwards.
 */
package cgn.cbadmin.servlet;

import cgn.cbadmin.bean.CommandRunnerBean;
import cgn.cbadmin.bean.V6MarkerBean;
import cgn.config.message.ConfigMsg;
import cgn.csta.configdbclient.ConfigDBClient;
import cgn.csta.configdbclient.exception.ConfigDBException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import src.CaUtil;
import src.CheckLoggedStatus;
import src.Zip;

public class SysdiagServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(SysdiagServlet.class);

    public SysdiagServlet() {
        super();
    }


    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        CheckLoggedStatus c = new CheckLoggedStatus();
        // Here the login message is passed through a session attribute. doPost passes it as a
        // query parameter instead.
        if (!c.isLoggedIn(request)) {  //if not logged in redirect to index
            HttpSession s = request.getSession(true);
            s.setAttribute("AuthServletResponse", "Log in please!");
            response.sendRedirect("index.jsp");
        } else
            doPost(request, response);
    }


    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        CheckLoggedStatus c = new CheckLoggedStatus();
        if (!c.isLoggedIn(request)) {  //if not logged in redirect to index
            response.sendRedirect("index.jsp?errorMsg=Log in please!");
        } else {
            // getSession(false) does not create a session, so a missing one sends the user back to
            // index.jsp.
            HttpSession s = request.getSession(false);
            if (s == null) {  // no session object
                response.sendRedirect("index.jsp");
                return;
            }
            // Both flags are fixed to "on", so the config and log branches below always run.
            String log = "on";
            String config = "on";
            String caName = request.getParameter("caName");
            String linuxPath = CaUtil.HOMEDIRECTORY;
            ArrayList<String> excludedSrcFiles = new ArrayList<String>();
            excludedSrcFiles.add(linuxPath + "config/shadowtmp");
            ArrayList<String> srcFolders = new ArrayList<String>();
            Map<String, Map<String, String>> configFiles = null;
            if (config != null && config.equals("on")) {
                // Maps "<type>/<component>.properties" to that component's name/value pairs. It is
                // null when the config DB could not be read.
                configFiles = getConfigFilesMap();
                if (CaUtil.isWindows())
                    srcFolders.add("config");
                else
                    srcFolders.add(linuxPath + "config");
                // The data/config.db file is added only when V6MarkerBean.isV6() is false.
                if (!V6MarkerBean.isV6()) {
                    if (CaUtil.isWindows())
                        srcFolders.add("data/config.db");
                    else
                        srcFolders.add(linuxPath + "data/config.db");
                }
            }
            if (log != null && log.equals("on")) {
                if (CaUtil.isWindows()) {
                    srcFolders.add("Logs");
                } else {
                    // On non-Windows hosts a given caName narrows the logs to that connection's
                    // folder. On Windows the whole Logs folder is added and caName is not used
                    // here.
                    if (caName != null) {
                        File connections = new File(linuxPath + "Logs/Connections");
                        // Both paths are made canonical before the parents are compared. "ca1"
                        // resolves inside Logs/Connections and is accepted. "../x" resolves to
                        // Logs/x and "a/b" has parent Connections/a, so both get a 400 and nothing
                        // is zipped.
                        if (!new File(connections, caName).getCanonicalFile().getParentFile().equals(connections.getCanonicalFile())) {
                            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                            return;
                        }
                        srcFolders.add(linuxPath + "Logs/Connections/" + caName);
                    } else {
                        srcFolders.add(linuxPath + "Logs");
                        srcFolders.add(linuxPath + "distribution/exe/coredump");
                        String varPath = "/var/log";
                        File varDir = new File(varPath);
                        // Every /var/log entry whose name starts with "messages" is added.
                        // listFiles returns null if the directory is missing or unreadable.
                        File[] matchingFiles = varDir.listFiles(new FilenameFilter() {
                            public boolean accept(File dir, String name) {
                                return name.startsWith("messages");
                            }
                        });
                        if (matchingFiles != null) {
                            for (File file : matchingFiles) {
                                srcFolders.add(file.getAbsolutePath());
                            }
                        } else {
                            logger.debug("/var/log/messages missing!");
                        }
                    }
                }
            }
            String systemIPdate = CommandRunnerBean.getSystemIPDate();
            // createTempFile adds a unique part to the name, so concurrent requests do not share a
            // file.
            File file = File.createTempFile("CiSysdiag" + systemIPdate, ".zip");
            Zip zip = new Zip();
            zip.setExcludedSrcFiles(excludedSrcFiles);
            Zip.zipFolder(srcFolders, file, configFiles);
            int len = 0;
            ServletOutputStream op = response.getOutputStream();
            ServletContext context = getServletConfig().getServletContext();
            String mimetype = context.getMimeType(file.getName());
            // Set MimeType, falling back to application/octet-stream
            response.setContentType((mimetype != null) ? mimetype : "application/octet-stream");
            // The length comes from the finished zip, which is why the zip is fully written before
            // any body bytes are sent.
            response.setContentLength((int) file.length());
            if (caName != null) {
                // The download name includes caName when one was given, followed by the system
                // IP/date string.
                response.setHeader("Content-Disposition", "attachment; filename=\"CiSysdiag-" + caName + "" + systemIPdate + ".zip\"");
            } else {
                response.setHeader("Content-Disposition", "attachment; filename=\"CiSysdiag" + systemIPdate + ".zip\"");
            }
            // Copies the file in 1024-byte chunks. The finally block closes the input and deletes
            // the temp file even if writing to the client fails.
            byte[] bbuf = new byte[1024];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                while (in != null && (len = in.read(bbuf)) != -1) {
                    op.write(bbuf, 0, len);
                }
            } finally {
                in.close();
                file.delete();
            }
            op.flush();
            op.close();
        }
    }

    /**
     * Walks component types, then each type's components, then each component's configuration
     * entries. Example: type "CICA" with component "main" becomes the key "CICA/main.properties".
     * If an entry name repeats within a component, the later value overwrites the earlier one. Any
     * ConfigDBException discards partial results, logs the error and returns null.
     */
    private Map<String, Map<String, String>> getConfigFilesMap() {
        try {
            Map<String, Map<String, String>> configFiles = new HashMap<String, Map<String, String>>();
            ConfigDBClient configDBClient = new ConfigDBClient("cbadmin");
            List<ConfigMsg.ComponentTypeEntry> componentTypes = configDBClient.getComponentTypes();
            for (ConfigMsg.ComponentTypeEntry componentTypeEntry : componentTypes) {
                List<ConfigMsg.ComponentEntry> componentEntries = configDBClient.getComponents(componentTypeEntry.getIdComponentType());
                for (ConfigMsg.ComponentEntry componentEntry : componentEntries) {
                    List<ConfigMsg.ConfigurationEntry> configurationEntries = configDBClient.getAllConfiguration(componentEntry.getIdComponent(), componentTypeEntry.getIdComponentType());
                    String fileName = componentTypeEntry.getName() + "/" + componentEntry.getName() + ".properties";
                    Map<String, String> configurations = new HashMap<String, String>();
                    for (ConfigMsg.ConfigurationEntry configurationEntry : configurationEntries) {
                        configurations.put(configurationEntry.getName(), configurationEntry.getValue());
                    }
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
