/*
 * Checks and stores the CICA CA port in the config database, then pushes the new port to CICA live
 * if CICA is running and an admin port was submitted. A POST reads the stored CICA map and checks
 * the range of both ports. It adds a CA_PORT entry only when the value differs from the stored
 * one, writes it under the CICA component, then sends a CicaConfigChangeRequest. Outcomes go into
 * a session ServletResult that cica.jsp shows after the redirect. A GET only redirects to the
 * login page with a message.
 */
package cgn.cbadmin.servlet;

import AdminMessages.AdminMessagesC;

import cgn.cbadmin.bean.CicaRunningBean;
import cgn.cbadmin.util.ServletResult;
import cgn.config.message.ConfigMsg;
import cgn.csta.configdbclient.ConfigDBClient;
import cgn.csta.configdbclient.exception.ConfigDBException;
import cgn.csta.proto.admin.CICAClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import src.CheckLoggedStatus;

public class CicaModifyServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
      
    /**
     * A GET never changes config: it stores a login prompt in the session, creating one if needed,
     * and redirects to index.jsp.
     */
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
    	HttpSession s = request.getSession(false);
		ServletResult servletResult = new ServletResult();
		s.setAttribute("servletResult",servletResult);
    	
    	try {
			final String name = "CICA";
		    final List<ConfigMsg.ConfigurationEntry> configurations = new ArrayList<>();
			
		    final ConfigDBClient cicaConfigDBClient = new ConfigDBClient("CICA");
	        final Map<String, String> attribs = cicaConfigDBClient.readConfigMap("CICA");
	        
	        String caPort = request.getParameter("CA_PORT");
	        String cicaAdminPort = request.getParameter("CICA_ADMIN_PORT");
	        
	        // Checking mandatory parameters
	        if (caPort == null) {
	        	servletResult.addError("CA port is empty. These are mandatory parameters.");
	        	response.sendRedirect("cica.jsp");
	        	return;
	        }
	        
	        // Both ports must parse and lie in 1025..30000 inclusive. A value out of range is
	        // thrown as a NumberFormatException so the same catch reports it: "80" and "30001"
	        // fail, "5060" passes.
	        int testVal = Integer.parseInt(caPort);
	        if (testVal < 1025 || testVal > 30000)
	            throw new NumberFormatException();
	        // The admin port is optional; it is only checked and used to reach CICA, and is never
	        // written to the database.
	        if (cicaAdminPort != null) {
	            testVal = Integer.parseInt(cicaAdminPort);
	            if (testVal < 1025 || testVal > 30000)
	                throw new NumberFormatException();
	        }
	        // If port is OK...
    			
    		setValueIfChanged("CA_PORT", request, configurations, attribs);
	        
			// An empty list means the submitted CA port equals the stored one.
			if (configurations.size() > 0) {
		
				final ConfigDBClient configDBClient = new ConfigDBClient("cbadmin");
				final int componentId = configDBClient.getComponent("CICA", name).getIdComponent();
				if(configDBClient.setConfiguration(configurations, ConfigMsg.SetMode.SET_MODE_KEEP, componentId)) {
					servletResult.addInfo("CICA successfully modified");
					// A failed push is only a warning, because the database change has already
					// succeeded; the warning tells the user a restart is needed.
					if(CicaRunningBean.isCicaRunning() && cicaAdminPort != null) {
						if(!sendCicaConfigChangeRequestToCica(Integer.parseInt(cicaAdminPort), Integer.parseInt(caPort))) {
							servletResult.addWarning("CICA must be restarted to take effect of modified config settings!");
						}
					}
				} else {
					servletResult.addError("Error occured!");
				}
			} else {
				servletResult.addInfo("Nothing changed!");
			}
		
		} catch (IOException e1) {
			servletResult.addError("No connection to CBStarter.");
		} catch (ConfigDBException e) {
			servletResult.addError("Error occured during connecting configDB");
		} catch (NumberFormatException nfe) {
            // This catch handles both non-numeric ports and the range failures thrown above.
            servletResult.addError("Illegal value provided for port number. Only integer values between 1025 and 30000 are accepted.");
        }
		
		response.sendRedirect("cica.jsp");
		
	}
    
    /**
     * Adds an entry when the parameter is present and differs, as a string, from the stored value.
     * So "05060" differs from a stored "5060" and would be written.
     */
    private boolean setValueIfChanged(final String name, final HttpServletRequest req, final List<ConfigMsg.ConfigurationEntry> configurationEntries, final Map<String, String> attribs) {
    	
    	final String newValue = req.getParameter(name);
	    final String oldValue = attribs.get(name);
	    if (newValue != null) {
	    	String v = newValue;
	        if (!v.equals(oldValue)) {
	        	ConfigMsg.ConfigurationEntry configurationEntry = ConfigMsg.ConfigurationEntry.newBuilder().setName(name).setValue(v).build();
	            configurationEntries.add(configurationEntry);
	            return true;
	        }
	    }
	    return false;
    }
    
    /**
     * Returns true only for a CICA_CONFIG_CHANGE_RESPONSE that carries ACK_GOOD; a null reply, or
     * any other type or ack, gives false.
     */
    private boolean sendCicaConfigChangeRequestToCica(int cicaAdminPort, int caPort) throws IOException {
    	CICAClient cicaClient = new CICAClient(cicaAdminPort);
    	AdminMessagesC.CicaConfigChangeRequest cicaConfigChangeRequest = AdminMessagesC.CicaConfigChangeRequest.newBuilder().clear().setCaPort(caPort).build(); 
    	AdminMessagesC.AdminMessage am = AdminMessagesC.AdminMessage.newBuilder().clear().setMessageType(AdminMessagesC.MessageType.CICA_CONFIG_CHANGE_REQUEST).setCicaConfigChangeRequest(cicaConfigChangeRequest).build();
    	AdminMessagesC.AdminMessage receivedMessage = cicaClient.sendMessage(am);
		if(receivedMessage != null && receivedMessage.getMessageType() == AdminMessagesC.MessageType.CICA_CONFIG_CHANGE_RESPONSE && receivedMessage.getResponseAck() == AdminMessagesC.ResponseAck.ACK_GOOD) {
			return true;
		}
		return false;
    	
    }
	
}
