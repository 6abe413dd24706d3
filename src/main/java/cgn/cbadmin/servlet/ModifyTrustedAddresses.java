/*
 * Checks every request parameter as a trusted address entry, then stores the whole set in the
 * configuration database and re-runs the IP script. process handles both GET and POST. It first
 * requires a logged-in session. It then checks each parameter name against address_N and each
 * first value with the static Validate methods, accepting a plain IPv4 address, an IPv4 address
 * with a bit count or a dotted netmask, or a lowercase host name. The first bad entry stops the
 * check and only an error is reported. Otherwise all entries are written to the redirect component
 * of trusted_hosts, which is added if its lookup fails, and the result goes into the session
 * before redirecting to the settings page.
 */
package cgn.cbadmin.servlet;

import cgn.cbadmin.util.RunIpScript;
import cgn.cbadmin.util.ServletResult;
import cgn.config.message.ConfigMsg;
import cgn.csta.configdbclient.ConfigDBClient;
import cgn.csta.configdbclient.exception.ConfigDBException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import src.CheckLoggedStatus;

/**
 * Servlet implementation class ModifyTrustedAddresses
 */
public class ModifyTrustedAddresses extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private static Logger log = Logger.getLogger(ModifyTrustedAddresses.class);

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public ModifyTrustedAddresses() {
		super();
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		process(request, response);
    }

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		process(request, response);
	}

	public void process(HttpServletRequest request,
			HttpServletResponse response) {		
		// Callers who are not logged in go back to the login page, and nothing is read or stored.
		if (!new CheckLoggedStatus().isLoggedIn(request)) {
			try {
				response.sendRedirect("index.jsp?errorMsg=Log in please!");
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			return;
		}
		// Get Instance of ConfigDBClient. Always use "trusted_hosts" instance
		// name
		ConfigDBClient client = new ConfigDBClient("trusted_hosts");

		List<ConfigMsg.ConfigurationEntry> configurationEntries = new ArrayList<>();
		// Extract parameters from servlet request
		Boolean corruptedRequest = false;
		// Every request parameter is treated as an address entry, so any extra parameter makes the
		// whole request invalid.
		Map<String, String[]> addressMap = request.getParameterMap();
		for (String key : addressMap.keySet()) {
			// Keys are expected as "address_0", "address_1", ...
			String regex = "address_\\d+";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(key);
			// matches() needs the whole key to fit, so names such as address_1x or my_address_1
			// are rejected.
			if (!matcher.matches()) {
				log.error("Invalid key in request: " + key);
				corruptedRequest = true;
				break;
			}

			// parse address value
			String address = addressMap.get(key)[0];

			// Only the first value of each parameter is checked and later stored. An empty value
			// leaves formatOk false and fails the request.
			Boolean formatOk = false;
			if (!address.isEmpty()) {
				// IPV4 plain address?
				if (ValidateIP(address)) {
					log.debug("Valid key and IP address provided (" + key
							+ "," + address + ")");
					formatOk = true;
				} else { 
					// IP with complete netmask ?
						// OR IP with short netmask ?
					if (address.contains("/")) {
						String[] address_elements = address.split("/");
						if (address_elements.length == 2
								&& ValidateIP(address_elements[0])) {
							if (address_elements[1].length() <= 2) {
								try {
									if (ValidateNetMaskBits(Integer
											.parseInt(address_elements[1]))) {
										log.debug("Valid key and IP address provided ("
												+ key
												+ ","
												+ address
												+ ") - using netmask bits");
										formatOk = true;
									}
								} catch (NumberFormatException nfe) {
									// A short suffix that is not a number, such as /ab, fails the
									// entry instead of ending the request with an exception.
									formatOk = false;
								}
							} else if (ValidateNetMask(address_elements[1])) {
								log.debug("Valid key and IP address provided ("
										+ key
										+ ","
										+ address
										+ ") - using complete netmask");
								formatOk = true;
							}
						}
					}
					else { // DNS address ?
						// A value without a slash that is not a plain IPv4 address must match the
						// host name pattern.
						if (ValidateDNS(address)) {
							log.debug("Valid key and DNS address provided ("
									+ key + "," + address + ")");
							formatOk = true;	
						}
						else
							formatOk = false;
					}
				}
			}
			// The loop stops at the first invalid entry, so later entries are never checked or
			// logged.
			if (!formatOk) {
				log.error("Invalid value for key " + key
						+ " provided in request: " + address);
				corruptedRequest = true;
				break;
			}
		}

		// What to do with errors ?
		if (corruptedRequest == true) {
			try {
				// store Servlet result
				HttpSession session = request.getSession();
				// A new ServletResult is placed in the session under servletResult before the
				// redirect, replacing any earlier one.
				ServletResult servletResult = new ServletResult();
				session.setAttribute("servletResult", servletResult);
				servletResult.addError("Trusted addresses input is invalid. Wrong format!");
				response.sendRedirect("settings.jsp?site=trustedips");
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		} else { // request OK and seems valid, we can modify the db
			// update target component with data
			for (String key : addressMap.keySet())
				configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
						.setName(key).setValue(addressMap.get(key)[0]).build());

			ConfigMsg.ComponentEntry componentEntry = null;
			boolean found = true;
			boolean saved = true;
		  
			try {
				// Any ConfigDBException from this lookup is taken to mean the component is
				// missing, which triggers the add below.
				componentEntry = client.getComponent("trusted_hosts", "redirect");
			} 
			catch (ConfigDBException e) {
				found = false;
			}

			// If the add or the second lookup throws, setConfiguration is skipped and saved ends
			// false.
			try {
			  
			  if (!found) { // Component "redirect" doesn't exist!
			    // add this redirect component
				client.addComponent("redirect", "trusted_hosts");
				// retrieve component we've just added
				componentEntry = client.getComponent("trusted_hosts", "redirect");
			  }

			  // update component
			  saved = client.setConfiguration(configurationEntries,
					  ConfigMsg.SetMode.SET_MODE_DELETE,
					  componentEntry.getIdComponent());
			}
			catch (ConfigDBException e) {
				// Nothing was stored: the page tells so and the script below does not run.
				e.printStackTrace();
				saved = false;
			}

			try {
				// store Servlet result
				HttpSession session = request.getSession();
				ServletResult servletResult = new ServletResult();
				session.setAttribute("servletResult", servletResult);
				if (saved) {
					servletResult.addInfo("Modifications saved.");
				} else {
					servletResult.addError("Modifications were not saved.");
				}
				response.sendRedirect("settings.jsp?site=trustedips");
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}

			// Re-apply IP script
			if (saved) {
				// The script runs only after the redirect has been issued, so its result does not
				// change the message stored in the session.
				RunIpScript.Rip();
			}
		}
	}
	
	public static boolean ValidateIP(String ipaddress) {
		
		Pattern pattern;
		Matcher matcher;
		
        final String IPADDRESS_PATTERN = "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$";

        pattern = Pattern.compile(IPADDRESS_PATTERN);
        matcher = pattern.matcher(ipaddress);
        return matcher.matches();
	}
	
	/**
	 * Accepts dot-separated labels of lowercase letters, digits and inner hyphens, such as
	 * host-1.example.com. Labels that start or end with a hyphen, empty labels and uppercase
	 * letters fail.
	 */
	public static boolean ValidateDNS(String dns) {
		
		Pattern pattern;
		Matcher matcher;
		
    	final String DNS_PATTERN="^(([a-z0-9]|[a-z0-9][a-z0-9\\-]*[a-z0-9])\\.)*([a-z0-9]|[a-z0-9][a-z0-9\\-]*[a-z0-9])$";
        pattern = Pattern.compile(DNS_PATTERN);
        matcher = pattern.matcher(dns);
        return matcher.matches();	
	}
	
	public static boolean ValidateNetMask(String netmask) {
		
		Pattern pattern;
		Matcher matcher;
		
		// Accepts contiguous complete netmasks from 128.0.0.0
		// up to 255.255.255.254
		
        final String NETMASK_PATTERN = "^((128|192|224|240|248|252|254)\\.0\\.0\\.0)|(255\\.(((0|128|192|224|240|248|252|254)\\.0\\.0)|(255\\.(((0|128|192|224|240|248|252|254)\\.0)|255\\.(0|128|192|224|240|248|252|254)))))$";

        pattern = Pattern.compile(NETMASK_PATTERN);
        matcher = pattern.matcher(netmask);
        return matcher.matches();
	}
	
	/**
	 * Gets the already parsed suffix, so /8 to /30 pass and /7, /31 and /32 fail.
	 */
	public static boolean ValidateNetMaskBits(int netmask) {
		
		// Validate number between 8 (/8) and 30 (/30)
        return (netmask >= 8 && netmask <= 30);
	}
}
