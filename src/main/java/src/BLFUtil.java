/*
 * Holds string constants for a separate daemon: its home directory, its config, version and data
 * file names, the service and script commands, and the property keys of its config file. No paths
 * are built here. HOMEDIRECTORY ends with a separator, so a file name can be appended to it
 * directly.
 */
package src;

public class BLFUtil {
	
	//Path settings
	public static final String HOMEDIRECTORY = "/opt/blf/";
	public static final String CONFIG_FILENAME = "blf_config";
	public static final String BLF_DAEMON = "/etc/init.d/blfd";
	public static final String BLFD_SERVICE = "service blfd";
	public static final String BLFD_SCRIPT = "/opt/siemens/CSTA/bin/blfd.sh";
	
	//Files name
	public static final String VERSION_FILENAME = "version";
	public static final String ASSISTANT_DB_FILENAME = "persport.txt";
	
	//BLF config properties names
	public static final String CONFIG_PROPERTY_CSTAPORT = "cstaport";
	public static final String CONFIG_PROPERTY_LISTENPORT = "listenport";
	public static final String CONFIG_PROPERTY_SERVER_ENABLED = "server_enabled";
	public static final String CONFIG_PROPERTY_SSL_ENABLED = "ssl_enabled";
	public static final String CONFIG_PROPERTY_LOG_ENABLED = "enabled";
	public static final String CONFIG_PROPERTY_LOG_LEVEL = "level";
	public static final String CONFIG_PROPERTY_LOG_FILESIZE = "fsize";
	public static final String CONFIG_PROPERTY_CONSOLE_ENABLED = "console";
	/**
	 * These sync entries are property key names, not credential values.
	 */
	public static final String CONFIG_PROPERTY_SYNC_USERNAME = "sync_username";
	public static final String CONFIG_PROPERTY_SYNC_PASSWORD = "sync_password";
	public static final String CONFIG_PROPERTY_SYNC_TIME = "sync_time";
}
