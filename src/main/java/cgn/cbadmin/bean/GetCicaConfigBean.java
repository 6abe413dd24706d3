/*
 * Reads the CICA component's configuration into an entry for the admin page, together with its
 * advanced-page link. It also exposes fixed choice lists for log file size units and log levels.
 * File size keys are converted from bytes to whole megabytes as they are read, and all other
 * values are copied unchanged.
 */
package cgn.cbadmin.bean;

import cgn.csta.configdbclient.ConfigDBClient;
import cgn.csta.configdbclient.exception.ConfigDBException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import src.CicaConfigEntry;

public class GetCicaConfigBean {

    private static final Logger logger = Logger.getLogger(GetCicaConfigBean.class);
    public static final String[] sizeUnits = {"B", "KB", "MB"};
    /**
     * The LinkedHashMap keeps insertion order from Fatal through All. The static block below fills
     * it once when the class loads, with All mapped to 100.
     */
    public static final LinkedHashMap<String, Integer> logLevelUnits = new LinkedHashMap<String, Integer>();
    public boolean cicaRunning = false;

    static {
        logLevelUnits.put("Fatal", 0);
        logLevelUnits.put("Error", 1);
        logLevelUnits.put("Warning", 2);
        logLevelUnits.put("Info", 3);
        logLevelUnits.put("Debug", 4);
        logLevelUnits.put("All", 100);
    }

    public static String[] getSizeunits() {
        return sizeUnits;
    }

    public boolean getCicaRunning() {
        // Asks CommandRunnerBean on every call, so each call gets a fresh answer.
        return CommandRunnerBean.isCicaRunning();
    }

    public LinkedHashMap<String, Integer> getLoglevelunits() {
        return logLevelUnits;
    }

    public CicaConfigEntry getCicaConfig() throws ConfigDBException {
        CicaConfigEntry cicaConfigEntry = new CicaConfigEntry();

        ConfigDBClient configDBClient = new ConfigDBClient("CICA");
        try {
            int componentTypeId = configDBClient.getComponentTypeId("CICA");
            int componentId = configDBClient.getComponentId(componentTypeId);
            cicaConfigEntry.setLink("advanced.jsp?ct=" + componentTypeId + "&c=" + componentId);

            Map<String, String> cicaConfig = configDBClient.readConfigMap("CICA");
            for (String key : cicaConfig.keySet()) {

                // Both log file size keys are parsed as doubles, divided by 1024*1024 and rounded
                // up, so 5242880 bytes gives 5 and 1048577 gives 2. A non-numeric value throws
                // NumberFormatException out of the method.
                logger.debug("key = " + key + " value = " + cicaConfig.get(key));
                // Check if the value of the key is file size.
                if (key.equals("LOG_DEFAULT_MAX_FILE_SIZE") || key.equals("LOG_MSG_MAX_FILE_SIZE")) {
                    // Get Value from db
                    double value = Double.parseDouble(cicaConfig.get(key));
                    // Convert Bytes to MB
                    value = Math.ceil(value / (1024 * 1024));

                    // Go put the value to map, as an int
                    cicaConfigEntry.putConfigAttr(key, String.valueOf((int) value));
                } else {
                    cicaConfigEntry.putConfigAttr(key, cicaConfig.get(key));
                }
            }
            return cicaConfigEntry;
        } catch (ConfigDBException ex) {
            logger.error("", ex);
            // The original exception is logged, and a new ConfigDBException is thrown to the
            // caller.
            throw new ConfigDBException();
        }
    }

    public int getCicaLogLevel() throws IOException {
        return 0;
    }
}
