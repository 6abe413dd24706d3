package src;

import javax.servlet.http.HttpServletRequest;

public class CaUtil {

	/**
	 * JSPFormValidator loops from 0 up to and including this value.
	 */
	public static final int maxAppNumbers = 4; // number of applications on one CA

	// number of CAs on an OSS4K System
	public static final int maxCaNumbersLow = 8;
	public static final int maxCaNumbersHigh = 16;

	/**
	 * Set once in the static block below. It is empty on Windows, so paths become relative to the
	 * working directory. Elsewhere it is an absolute directory ending in a slash.
	 */
	public static String HOMEDIRECTORY;

	public static final String COMPANYNAME = "Vendorco";
	public static final String COMPANYWEBLINK = "http://vendorco.example";
	public static final String PRODUCTNAME = "CSTA";
	public static final String SWITCHNAME = "Vendorco OpenScape 4000";

	private static final String dbDir = "data"; 
	private static final String coreDbName = "core.db";
	private static final String fileSep = System.getProperty("file.separator");

	public static final String noCBStarterConnection = "No connection to CBStarter.";
	public static final String noCBDriverConnection = "No connection to CBDriver.";

	/*
	 * Constants for CloudLink
	 */
	public static final String CLOUDLINK_PROFILE_TEMPLATE_NAME = "profile_cloudlink";
	public static final String CLOUDLINK_PROFILE_NAME = "CloudLink";
	public static final int CLOUDLINK_preferredPortNumber = 8290;
	
	static {
		if(CaUtil.isWindows()) {
			HOMEDIRECTORY = "";
		} else {
			HOMEDIRECTORY = "/opt/siemens/CSTA/";
		}
	}
	
	/**
	 * Returns CA name stored in request
	 * @param request
	 * @return CA name
	 */
	public static String getCaName(HttpServletRequest request) {
		// Every space becomes '+', so a CA name containing a real space cannot pass through this
		// parameter.
		String caName = request.getParameter("caName"); 
		if (caName != null) // restoring '+' decoded as ' '
			caName = caName.replaceAll(" ", "+");
		return caName;
	}

	/**
	 * Returns new CA name stored in request
	 * @param request
	 * @return new CA name
	 */
	public static String getNewCaName(HttpServletRequest request) {
		String caName = request.getParameter("newCA_name"); 
		if (caName != null) // restoring '+' decoded as ' '
			caName = caName.replaceAll(" ", "+");
		return caName;
	}

	
	/**
	 * Returns full path to core.db file 
	 * @return full path to core.db file
	 */
	public static String getCoreDbNameAndPath() {
	    // Off Windows this gives /opt/siemens/CSTA/data/core.db. On Windows it gives data\core.db,
	    // relative to the working directory.
	    return HOMEDIRECTORY + dbDir + fileSep + coreDbName;
	}
	
	/**
	 * On Windows returns user.dir, which has no trailing separator. Elsewhere returns
	 * HOMEDIRECTORY.
	 */
	public static String getCSTAWorkDir() {
	    String currentDir;
	    if(isWindows()) {
		currentDir = System.getProperty("user.dir");
		
	    } else {
		currentDir = CaUtil.HOMEDIRECTORY;
	    }
	    return currentDir;
	}
	
	public static boolean isWindows() {
	    return System.getProperty("os.name").startsWith("Windows");
	}
}
