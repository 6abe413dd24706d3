/*
 * Imports component configurations from an uploaded zip once the login check passes. doPost parses
 * the multipart request into a map by field name. The optional ct and c fields shape the return
 * address, and the keep field chooses between keeping and deleting existing settings.
 * handleImportFile takes the per-file settings maps from Zip.getConfigs, splits each key at the
 * slash into component type and name, and writes the settings to the configuration database,
 * creating the component when the lookup fails. The outcome goes into a session ServletResult, and
 * every path redirects to advanced.jsp.
 */
package cgn.cbadmin.servlet;

import cgn.cbadmin.exception.ImportFileException;
import cgn.cbadmin.util.ServletResult;
import cgn.config.message.ConfigMsg;
import cgn.csta.configdbclient.ConfigDBClient;
import cgn.csta.configdbclient.exception.ConfigDBException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

import src.CheckLoggedStatus;
import src.Zip;

public class ImportAdvancedConfigServlet extends HttpServlet
{

	private static final long serialVersionUID = -8777295281019172706L;
	private static final Logger logger = Logger.getLogger(ImportAdvancedConfigServlet.class);
    
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        CheckLoggedStatus c = new CheckLoggedStatus();
        if (!c.isLoggedIn(request)) {
            response.sendRedirect("index.jsp?errorMsg=Log in please!");
            return;
        }
        final HttpSession session = request.getSession(false);
        final ServletResult servletResult = new ServletResult();
        // The result object is stored before any work, so every redirect below finds whichever
        // error or info message is added later.
        session.setAttribute("servletResult", servletResult);

        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        // Values are appended as they arrive: with ct 2 and c -1 the target becomes
        // advanced.jsp?ct=2&, since -1 means the value is left out.
        String redirectPage = "advanced.jsp?";
        if(isMultipart)
        {
            // Create a factory for disk-based file items
            FileItemFactory factory = new DiskFileItemFactory();
            // Create a new file upload handler
            ServletFileUpload upload = new ServletFileUpload(factory);
            try
            {
                Map<String, FileItem> items = getItemMap(upload.parseRequest(request));
                if(items.get("ct") != null && !items.get("ct").getString().equals("-1"))
                {
                    redirectPage += "ct=" + items.get("ct").getString() + "&";
                }
                if(items.get("c") != null && !items.get("c").getString().equals("-1"))
                {
                    redirectPage += "c=" + items.get("c").getString();
                }
                final ConfigMsg.SetMode mode;
                // Any non-empty keep value selects SET_MODE_KEEP; an absent or empty field selects
                // SET_MODE_DELETE.
                if(items.get("keep") != null && !items.get("keep").getString().equals(""))
                {
                    mode = ConfigMsg.SetMode.SET_MODE_KEEP;
                }
                else
                {
                    mode = ConfigMsg.SetMode.SET_MODE_DELETE;
                }
                try
                {
                    handleImportFile(items.get("importFile"), mode);
                }
                catch(ImportFileException e)
                {
                    servletResult.addError("File import failed.");
                    response.sendRedirect(redirectPage);
                    logger.error("", e);
                    return;
                }
            }
            catch(FileUploadException e)
            {
                logger.error(e);
                servletResult.addError("File upload unsuccessful.");
                response.sendRedirect(redirectPage);
                return;
            }
        }
        else
        {
            servletResult.addError("File upload unsuccessful.");
            response.sendRedirect(redirectPage);
            return;
        }
        // Reached only when both parsing and import succeed, since every failure path above
        // returns.
        servletResult.addInfo("Import was successful.");
        response.sendRedirect(redirectPage);
    }
    
    /**
     * Keys items by form field name; when a name appears more than once, the later item replaces
     * the earlier one.
     */
    private Map<String, FileItem> getItemMap(List<FileItem> items)
    {
        Map<String, FileItem> itemMap = new HashMap<String, FileItem>();
        Iterator<FileItem> iter = items.iterator();
        while (iter.hasNext())
        {
            FileItem item = iter.next();
            itemMap.put(item.getFieldName(), item);
        }
        return itemMap;
    }
    
    /**
     * Throws ImportFileException when no file was sent or its content type is neither zip type.
     * Files are written one at a time, so when one fails, those written before it stay in the
     * database.
     */
    private void handleImportFile(FileItem item, ConfigMsg.SetMode mode) throws ImportFileException
    {
        if(item == null)
        {
            throw new ImportFileException("No file uploaded");
        }
        if(!item.getContentType().equals("application/zip") && !item.getContentType().equals("application/x-zip-compressed"))
        {
            throw new ImportFileException("The uploaded file mime type is " + item.getContentType() + ". The expected mime types are application/zip, application/x-zip-compressed");
        }
        Map<String,Map<String,String>> configFiles = Zip.getConfigs(new ByteArrayInputStream(item.get()));
        final ConfigDBClient configDBClient = new ConfigDBClient("cbadmin");
        for(String file:configFiles.keySet())
        {
            // Index 0 is read as the component type and index 1 as the component name.
            String[] fileArray = file.split("/");
            String componentType = fileArray[0];
            String component = fileArray[1];
            logger.info("component: " + component + ", componentType: " + componentType);
            List<ConfigMsg.ConfigurationEntry> configurationEntries = new ArrayList<ConfigMsg.ConfigurationEntry>();
            for(String key:configFiles.get(file).keySet())
            {
                logger.info(key + ": " + configFiles.get(file).get(key));
                ConfigMsg.ConfigurationEntry configurationEntry= ConfigMsg.ConfigurationEntry.newBuilder().setName(key).setValue(configFiles.get(file).get(key)).build();
                configurationEntries.add(configurationEntry);
            }
            try
            {
            	int componentId;
            	try
            	{
            		// A failed lookup counts as a missing component, which is added and looked up
            		// again; if that second lookup fails, the outer catch reports the file as
            		// failed.
            		componentId = configDBClient.getComponent(componentType, component).getIdComponent();
                }
            	catch(ConfigDBException e)
            	{
            		configDBClient.addComponent(component, componentType);
            		componentId = configDBClient.getComponent(componentType, component).getIdComponent();
            	}
               // The keep or delete mode chosen in doPost applies to every component in the zip.
               configDBClient.setConfiguration(configurationEntries, mode, componentId);
            }
            catch(ConfigDBException e)
            {
            	logger.error("", e);
                throw new ImportFileException("Import file " + file + ".properties was not successful", e);
            }
        }
    }
}
