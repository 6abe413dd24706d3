/*
 * Resets or updates the CICA logging settings held in the config database and, when CICA is
 * running, pushes them to it live. A GET with reset=yes uses fixed defaults, while a POST takes
 * the values from the form. Both paths first read the stored CICA map, then collect only the
 * entries whose value differs, with sizes converted to bytes by getByteValue. They write that
 * batch under the CICA component and, only after the write succeeds, send a SetCicaTracingRequest
 * to the admin port. Messages go into a ServletResult stored in the session, so tracing.jsp can
 * show them after the redirect.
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

public class CicaModifyLogServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
      
    /**
     * The reset runs only when the request carries reset=yes; a logged-in user sending any other
     * value is sent to index.jsp and the config is not touched.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	
    	CheckLoggedStatus c = new CheckLoggedStatus();
    	if(!c.isLoggedIn(request)) {
    		response.sendRedirect("index.jsp?errorMsg=Log in please!");
    	} else {
    		String resetTrigger = request.getParameter("reset");
        	
        	if("yes".equals(resetTrigger)) {
        		
        		// The ServletResult goes into the session before any work is done, so messages
        		// added later in this method still reach tracing.jsp through the same object.
        		HttpSession s = request.getSession(false);
                ServletResult servletResult = new ServletResult();
                s.setAttribute("servletResult",servletResult);
        		
        		try {
        		
        			final String name = "CICA";
        		    final List<ConfigMsg.ConfigurationEntry> configurations = new ArrayList<>();
        	        
        	        // Getting the actual settings
        	        final ConfigDBClient cicaConfigDBClient = new ConfigDBClient("CICA");
        	        // The stored map is the baseline: setValue compares each default against it,
        	        // so only the values that differ are written.
        	        final Map<String, String> attribs = cicaConfigDBClient.readConfigMap("CICA");
        			
        	        // Sizes are a number plus a unit, so the default 5 with MB is compared and
        	        // stored as 5242880 bytes.
        	        String logDefaultMaxFiles 	= "10";
            		String logDefaultMaxFileSize   	= "5";
            		String maxFileUnitDebug	 	= "MB";
            		String logMsgMaxFiles 			= "10";
            		String logMsgMaxFileSize 		= "5";
            		String maxFileUnitTrace 		= "MB";
            		String logLevel 				= "0";
            		// Here the admin port comes from the stored config, not from the request; when
            		// it is absent, only the database changes and no message is sent to CICA.
            		String cicaAdminPort = attribs.get("CICA_ADMIN_PORT");
            		
            		// An empty unit leaves counts and the level unconverted; the size entries pass
            		// their unit so that their stored value is in bytes.
            		setValue("LOG_DEFAULT_MAX_FILES", logDefaultMaxFiles,configurations,"",attribs);
            		setValue("LOG_DEFAULT_MAX_FILE_SIZE", logDefaultMaxFileSize,configurations,maxFileUnitDebug,attribs);
            		setValue("LOG_MSG_MAX_FILES", logMsgMaxFiles,configurations,"",attribs);
            		setValue("LOG_MSG_MAX_FILE_SIZE", logMsgMaxFileSize,configurations,maxFileUnitTrace,attribs);
            		setValue("LOG_LEVEL", logLevel,configurations,"",attribs);
        	        
        			// An empty list means every default already matches the stored value, so no
        			// database write and no CICA message happen.
        			if (configurations.size() > 0) {
        		
        				final ConfigDBClient configDBClient = new ConfigDBClient("cbadmin");
        				// Entries are written under the component id looked up for CICA, through a
        				// client opened as cbadmin, not through the CICA client used for reading.
        				final int componentId = configDBClient.getComponent("CICA", name).getIdComponent();
        				if(configDBClient.setConfiguration(configurations, ConfigMsg.SetMode.SET_MODE_KEEP, componentId)) {
        					servletResult.addInfo("CICA Log properties was set to default successfully!");
        					// CICA is told only after the database write succeeded. A refused push
        					// adds an error saying a restart is needed, and the stored values stay
        					// changed. An IOException from the push lands in the catch below after
        					// the write has already happened.
        					if(CicaRunningBean.isCicaRunning() && cicaAdminPort != null) {
        						// Sizes are converted to bytes again for the message, so with the
        						// defaults CICA receives 5242880 rather than 5.
        						if(!sendSetCicaTracingRequestToCica(Integer.parseInt(cicaAdminPort),Integer.parseInt(logDefaultMaxFiles),Integer.parseInt(getByteValue(logDefaultMaxFileSize, maxFileUnitDebug)),Integer.parseInt(logMsgMaxFiles),Integer.parseInt(getByteValue(logMsgMaxFileSize, maxFileUnitTrace)),Integer.parseInt(logLevel))) {
        							servletResult.addError("CICA must be restarted to take effect of modified log settings!");
        						}
        					}
        				} else {
        					servletResult.addError("Error occured!");
        				}
        			} else {
        				servletResult.addInfo("Nothing changed! CICA Log Properties is already using the default values.");
        			}
        		
        		} catch (IOException e1) {
        			// Both checked exceptions become session messages, so every outcome still ends
        			// in the redirect to tracing.jsp.
        			servletResult.addError("No connection to CBStarter.");
        		} catch (ConfigDBException e) {
        			servletResult.addError("Error occured during connecting configDB.");
        		}
        		
        		response.sendRedirect("tracing.jsp");
        		
        	} else {
        		response.sendRedirect("index.jsp");
        	}
    		
    	}
    	
    		
	}

    /**
     * Applies the submitted log settings. Unlike the reset path, it takes the admin port from the
     * form and reports a plain "Nothing changed!" when every value matches the stored one.
     */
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
	        
	        String logDefaultMaxFiles 	= request.getParameter("LOG_DEFAULT_MAX_FILES");
    		String logDefaultMaxFileSize   	= request.getParameter("LOG_DEFAULT_MAX_FILE_SIZE");
    		String maxFileUnitDebug	 	= request.getParameter("MaxFileUnitDebug");
    		String logMsgMaxFiles 			= request.getParameter("LOG_MSG_MAX_FILES");
    		String logMsgMaxFileSize 		= request.getParameter("LOG_MSG_MAX_FILE_SIZE");
    		String maxFileUnitTrace 		= request.getParameter("MaxFileUnitTrace");
    		String logLevel 				= request.getParameter("LOG_LEVEL");
    		String cicaAdminPort = request.getParameter("CICA_ADMIN_PORT");
	        
	        // Checking mandatory parameters
	        if (logDefaultMaxFiles == null 
	        		|| logDefaultMaxFileSize == null
	        		|| maxFileUnitDebug == null
	        		|| logMsgMaxFiles == null
	        		|| logMsgMaxFileSize == null
	        		|| maxFileUnitTrace == null
	        		|| logLevel == null
	        		) {
	        	// This branch returns before the final redirect, so it must send its own redirect.
	        	servletResult.addError("All fields are mandatory parameters.");
	        	response.sendRedirect("tracing.jsp");
	        	return;
	        }
    			
    		// Each call reads the parameter of the same name from the request again. The size
    		// entries get their unit parameter, so LOG_MSG_MAX_FILE_SIZE=2 with KB is compared and
    		// stored as 2048.
    		setValueIfChanged("LOG_DEFAULT_MAX_FILES", request, configurations, "", attribs);
    		setValueIfChanged("LOG_DEFAULT_MAX_FILE_SIZE", request, configurations, request.getParameter("MaxFileUnitDebug"), attribs);
    		setValueIfChanged("LOG_MSG_MAX_FILES", request, configurations, "", attribs);
    		setValueIfChanged("LOG_MSG_MAX_FILE_SIZE", request, configurations, request.getParameter("MaxFileUnitTrace"), attribs);
    		setValueIfChanged("LOG_LEVEL", request, configurations, "", attribs);
	        
			if (configurations.size() > 0) {
		
				final ConfigDBClient configDBClient = new ConfigDBClient("cbadmin");
				final int componentId = configDBClient.getComponent("CICA", name).getIdComponent();
				if(configDBClient.setConfiguration(configurations, ConfigMsg.SetMode.SET_MODE_KEEP, componentId)) {
					servletResult.addInfo("CICA config successfully modified");
					if(CicaRunningBean.isCicaRunning() && cicaAdminPort != null) {
						// Integer.parseInt runs on the raw form fields, and each size goes through
						// getByteValue again before it is sent.
						if(!sendSetCicaTracingRequestToCica(Integer.parseInt(cicaAdminPort),Integer.parseInt(logDefaultMaxFiles),Integer.parseInt(getByteValue(logDefaultMaxFileSize, maxFileUnitDebug)),Integer.parseInt(logMsgMaxFiles),Integer.parseInt(getByteValue(logMsgMaxFileSize, maxFileUnitTrace)),Integer.parseInt(logLevel))) {
							servletResult.addError("CICA must be restarted to take effect of modified log settings!");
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
			servletResult.addError("Error occured during connecting configDB.");
		}
		
		response.sendRedirect("tracing.jsp");
		
	}
    
    /**
     * Adds a config entry for the request parameter called name when its byte-normalised value
     * differs from the stored one, and returns whether it added one. A null parameter or a null
     * unit adds nothing, and the units "" and "B" keep the value as typed. With a stored
     * "5242880", input 5 with MB adds no entry, while 6 with MB adds "6291456".
     */
    private boolean setValueIfChanged(final String name, final HttpServletRequest req, final List<ConfigMsg.ConfigurationEntry> configurationEntries, final String unit,  final Map<String, String> attribs) {
    	
    	final String newValue = req.getParameter(name);
	    final String oldValue = attribs.get(name);
	    if (newValue != null && unit != null) {
	    	String v = newValue;
	    	if (!unit.equals("") && !unit.equals("B")) {
	    		v = getByteValue(v, unit);
	    	}
	        if (!v.equals(oldValue)) {
	            final ConfigMsg.ConfigurationEntry configurationEntry = ConfigMsg.ConfigurationEntry.newBuilder().setName(name).setValue(v).build();
	            configurationEntries.add(configurationEntry);
	            return true;
	        }
	    }
	    return false;
    }
    
    /**
     * Uses the same comparison as setValueIfChanged, but the candidate value is passed in, so the
     * reset path can supply defaults instead of request parameters.
     */
    private boolean setValue(final String name, final String newValue, final List<ConfigMsg.ConfigurationEntry> configurationEntries, final String unit,  final Map<String, String> attribs) {
    	
	    final String oldValue = attribs.get(name);
	    if (newValue != null && unit != null) {
	    	String v = newValue;
	    	if (!unit.equals("") && !unit.equals("B")) {
	    		v = getByteValue(v, unit);
	    	}
	        if (!v.equals(oldValue)) {
	            final ConfigMsg.ConfigurationEntry configurationEntry = ConfigMsg.ConfigurationEntry.newBuilder().setName(name).setValue(v).build();
	            configurationEntries.add(configurationEntry);
	            return true;
	        }
	    }
	    return false;
    }
    
    /**
     * Turns a size into a byte count as a decimal string. "" or "B" return the input unchanged
     * once it parses as an int; "KB" multiplies by 1024, and any other unit multiplies by
     * 1024*1024. So "3" with KB gives "3072" and "3" with GB gives "3145728". Non-numeric input
     * throws NumberFormatException, and products above Integer.MAX_VALUE wrap around, so 2048 MB
     * becomes -2147483648.
     */
    private String getByteValue(String value, String valueUnit) {
    	String newSize = value;
    	int size = Integer.parseInt(value);
    	if(!valueUnit.equals("") && !valueUnit.equals("B")) {
    		if(valueUnit.equals("KB")) {
    			size = size * 1024;
    		} else {
    			size = size * 1024 * 1024;
    		}
    		newSize = Integer.toString(size);
    	}
    	return newSize;
    }
    
    /**
     * Sends one SetCicaTracingRequest to the CICA admin port. It returns true only when the reply
     * is a SET_CICA_TRACING_RESPONSE with ACK_GOOD; a null reply, or any other type or ack, gives
     * false. Any IOException goes on to the caller.
     */
    private boolean sendSetCicaTracingRequestToCica(int cicaAdminPort,int logDefaultMaxFiles,int logDefaultMaxFileSize, int logMsgMaxFiles, int logMsgMaxFileSize,int logLevel) throws IOException {
    	CICAClient cicaClient = new CICAClient(cicaAdminPort);
    	AdminMessagesC.SetCicaTracingRequest setCicaTracingRequest = AdminMessagesC.SetCicaTracingRequest.newBuilder().clear().setMaxDefaultLogFiles(logDefaultMaxFiles).setMaxDefaultLogFileSize(logDefaultMaxFileSize).setMaxMsgLogFiles(logMsgMaxFiles).setMaxMsgLogFileSize(logMsgMaxFileSize).setLogLevel(logLevel).build(); 
		AdminMessagesC.AdminMessage am = AdminMessagesC.AdminMessage.newBuilder().clear().setMessageType(AdminMessagesC.MessageType.SET_CICA_TRACING_REQUEST).setSetCicaTracingRequest(setCicaTracingRequest).build();
    	AdminMessagesC.AdminMessage receivedMessage = cicaClient.sendMessage(am);
		if(receivedMessage != null && receivedMessage.getMessageType() == AdminMessagesC.MessageType.SET_CICA_TRACING_RESPONSE && receivedMessage.getResponseAck() == AdminMessagesC.ResponseAck.ACK_GOOD) {
			return true;
		}
		return false;
    	
    }
	
}
