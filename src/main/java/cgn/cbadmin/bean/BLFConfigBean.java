package cgn.cbadmin.bean;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Properties;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

/**
 * Bean to access the BLF configuration and versioning
 *
 */
public class BLFConfigBean {
	
	private static final Logger logger = Logger.getLogger(BLFConfigBean.class);
	
public static final String[] sizeUnits = new String[] { "B", "KB", "MB" };
/**
 * LinkedHashMap keeps insertion order, so the levels iterate OFF through Info in numeric order, 0
 * to 5.
 */
public static final LinkedHashMap<String, Integer> logLevelUnits = new LinkedHashMap<String, Integer>();
		static {
			logLevelUnits.put("OFF", 0);
			logLevelUnits.put("Fatal", 1);
			logLevelUnits.put("Error", 2);
			logLevelUnits.put("Warning", 3);
			logLevelUnits.put("Debug", 4);
			logLevelUnits.put("Info", 5);
		}


	
	/**
	 * Returns the log level names mapped to their numeric values
	 * @return log level map
	 */
	public static LinkedHashMap<String, Integer> getLoglevelunits() {
		return logLevelUnits;
	}

	/**
	 * Instance getter for the same static map, so the levels can be read as a bean property.
	 */
	public LinkedHashMap<String, Integer> getLogLevelUnits() {
		return logLevelUnits;
	}

	
        /**
         * Ask the CommandRunnerBean whether the BLF is running (true/false)
         * @return boolean true / false
         */
	public boolean getBlfRunning() {
		
		return CommandRunnerBean.isBLFRunning(false);

	}

	
	/**
	 * Reads /opt/blf/blf_config as a Java properties file. If a key is missing or non-numeric, or
	 * sync_time is shorter than five characters, the catch-all logs it and null is returned.
	 */
	public BLFBean getBLFConfig() {
		
	Properties prop = new Properties();
	InputStream input = null;	
      
      try {
    	  
    	  input = new FileInputStream("/opt/blf/blf_config");
  		
    	  // load a properties file
    	  prop.load(input);
    	
    	  BLFBean blfConfig = new BLFBean();
    	  blfConfig.setCstaport(Integer.parseInt(prop.getProperty("cstaport")));
    	  blfConfig.setListenport(Integer.parseInt(prop.getProperty("listenport")));
    	  // Any nonzero value means enabled; 0 means disabled.
    	  blfConfig.setServer_enabled(Integer.parseInt(prop.getProperty("server_enabled"))==0?false:true);
    	  blfConfig.setSsl_enabled(Integer.parseInt(prop.getProperty("ssl_enabled"))==0?false:true);

    	  //sync_time value: hh:mm:ss - need to extract only hh and mm
    	  String config_time = prop.getProperty("sync_time");
    	  // extract only the hour and the minute
    	  String time = config_time.substring(0, 5);
    	  // The first five characters "hh:mm" split into two parts: hour, then minute.
    	  String[] parts = time.split(":");
    	  
    	  blfConfig.setSyncHour(parts[0]);
    	  blfConfig.setSyncMinute(parts[1]);
    	  //Setting back the Log file size in MB to display in cbadmin
    	  double value = Double.parseDouble(prop.getProperty("fsize"));
    	  // fsize is in bytes. Dividing by 1048576 (2^20) and rounding up gives whole MB, so
    	  // 1500000 gives 2 and 0 stays 0.
    	  value = Math.ceil(value/1048576);
    	  blfConfig.setLog_fsize((int) value);
    	  blfConfig.setLog_level(Integer.parseInt(prop.getProperty("level")));
    	  blfConfig.setLog_enabled(Integer.parseInt(prop.getProperty("enabled"))==0?false:true);
    	  blfConfig.setSyncUsername(prop.getProperty("sync_username"));
    	  blfConfig.setSyncPassword(prop.getProperty("sync_password"));
    	  	
    	  //return instance of blfbean with data
    	  return blfConfig;
			
      } catch(java.io.FileNotFoundException e) {
    	  logger.error("BLF configuration blf_config not found in: /opt/blf/ :", e);
      } catch (IOException ex) {
    	  logger.error("An error occurred while reading the BLF configuration file: /opt/blf/blf_config :", ex);
      } catch (Exception ex) {
    	  logger.error("BLF Configuration file is incorrect :", ex);
      } finally{
    	  // Closes the stream on every path, including after a parse error.
    	  if (input != null) {
    	    try {
               input.close();
          	  } catch (IOException e) {
               logger.error("An error occurred while closing the input stream for the BLF configuration file: ", e);
          	  }
    	  }
      }
      
      //in the case an exception happened then return null
      return null;
  }
	
	/**
	 * Update the BLF configuration for one property on blf_config file
	 * @param property name, value (String)
	 * @return boolean: true if configuration was updated, false if there were errors updating the configuration.
	 */
	public Boolean updateBLFConfigItem(String property, String newValue){
		
		PropertiesConfiguration config;
		
		try {
            // PropertiesConfiguration loads the file when constructed, and save() writes the whole
            // file back to that same path.
            config = new PropertiesConfiguration("/opt/blf/blf_config");
            logger.debug("updateBLFConfigItem(): Loading BLF property file: /opt/blf/blf_config");
            String oldValue = (String) config.getProperty(property);
			// The change is only in memory until save(). If save throws, the file is unchanged and
			// false is returned.
			config.setProperty(property, newValue);
			// password values are not written to the log
			boolean secret = property != null && property.toLowerCase().contains("password");
			// The match is a case-insensitive substring test, so sync_password is masked. A null
			// property name is not masked.
			String loggedOldValue = secret ? "****" : oldValue;
			String loggedNewValue = secret ? "****" : newValue;
	        logger.debug("updateBLFConfigItem(): Setting property " + property + " to new value " + loggedNewValue);
            config.save();
			logger.info("updateBLFConfigItem(): BLF Configuration changed successfully! "
			                + "Property=" + property + " _old value=" + loggedOldValue + " > _new value=" + loggedNewValue);
			return true;
		
		} catch (ConfigurationException e) {
			logger.error("updateBLFConfigItem(): BLF Configuration file was not loaded correctly :", e);
		} catch (Exception ex) {

			logger.error("updateBLFConfigItem(): An exception occurred while updating the BLF Configuration :", ex);
		}

		return false;

	}

	/**
	 * Get the BLF version
	 * @return BLF version (Version)
	 */
	public String getBLFversion(){

		Properties prop = new Properties();
		InputStream input = null;
		// If the file has no Version key, getProperty returns null, and that null is what gets
		// returned.
		String blfversion = "";

		try {


			input = new FileInputStream("/opt/blf/version");
	  		
	    	// load a properties file
	    	prop.load(input);
	    
			logger.debug("getBLFVersion(): Requesting BLF version from :/opt/blf/version");
			
	    	blfversion = prop.getProperty("Version");
	    	logger.info("getBLFVersion(): BLF Version found: " + blfversion);
	    	
	        
			
	      } catch(java.io.FileNotFoundException e) {
	    	  logger.error("getBLFVersion(): BLF version file version not found in: /opt/blf/ :", e);
	    	  blfversion = "undefined";
	      } catch (IOException ex) {
	    	  logger.error("getBLFVersion(): An error occurred while reading the BLF version file: /opt/blf/version :", ex);
	    	  blfversion = "undefined";
	      } catch (Exception ex) {
	    	  logger.error("getBLFVersion(): BLF Configuration file is incorrect :", ex);
	    	  blfversion = "undefined";
	      } finally{
	    	  if (input != null) {
	    	    try {
	              input.close();
	          	  } catch (IOException e) {
	              logger.error("An error occurred while closing the input stream for the BLF configuration file: ", e);
	              // Even after a successful read, a failure to close the stream makes the result
	              // "undefined".
	              blfversion = "undefined";
	          	  }
	    	  }
	      }
	      
	      //in the case an exception happened then "undefined" is returned
	      return blfversion;

	  }
}
