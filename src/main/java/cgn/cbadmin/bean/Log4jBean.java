/*
 * Reads the log4j.properties components from the configuration database and derives, from each
 * component's entries, its log level, backup count, maximum file size and size unit.
 * getLog4jPropertiesComponents fetches the components and sorts them by name.
 * getAllLog4jPropertiesComponents wraps each one in a Log4jComponent filled from the four getters
 * and reports sizes in MB. Each getter falls back to a default (OFF, 0, 10, MB) when no entry
 * matches.
 */
package cgn.cbadmin.bean;

import cgn.csta.configdbclient.ConfigDBClientImpl;
import cgn.csta.configdbclient.entity.Component;
import cgn.csta.configdbclient.entity.ComponentType;
import cgn.csta.configdbclient.entity.Configuration;
import cgn.csta.configdbclient.exception.ConfigDBException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

import src.Log4jComponent;

public class Log4jBean {

    /**
     * getLogLevel tests values against these names in this order, so the first name that prefixes
     * a value wins.
     */
    public static final String[] levels = {"ALL", "TRACE", "DEBUG", "WARN", "INFO", "ERROR", "FATAL", "OFF"};
    /**
     * getMaxFileUnit recognises only these two suffixes.
     */
    public static final String[] sizeUnits = {"KB", "MB"};
    private static final Logger logger = Logger.getLogger(Log4jBean.class);

    public String[] getLevels() {
        return levels;
    }

    /**
     * 
     * @param component
     * @return method returns 'WARN' or 'ERROR' ... depending on configuration
     */
    public String getLogLevel(Component component) {
        // Entries are scanned in the order the component returns them; "INFO, file" gives INFO,
        // and values that start with no level name are skipped. Matching is case-sensitive.
        logger.trace("getLogLevel(" + component.getId() + ")");
        for (Configuration configuration : component.getConfigurations()) {
            for (String level : levels) {
                if (configuration.getValue().startsWith(level)) {
                    return level;
                }
            }
        }
        return "OFF";
    }

    /**
     * 
     * @param component
     * @return method returns maxBackupIndex or 0 depending on configuration string
     */
    public int getMaxBackupIndex(Component component) {
        logger.trace("getMaxBackupIndex(" + component.getId() + ")");
        for (Configuration configuration : component.getConfigurations()) {
            // Only the first entry whose name ends with MaxBackupIndex counts, and a non-numeric
            // value throws NumberFormatException to the caller.
            if (configuration.getName().endsWith("MaxBackupIndex")) {
                return Integer.parseInt(configuration.getValue());
            }
        }
        return 0;
    }

    /**
     * 
     * @param component
     * @return method returns size Log4j file can reach till it will roll over
     */
    public int getMaxFileSize(Component component) {
        logger.trace("getMaxFileSize(" + component.getId() + ")");
        for (Configuration configuration : component.getConfigurations()) {
            if (configuration.getName().endsWith("MaxFileSize")) {
                String value = configuration.getValue();
                // The last two characters are treated as the unit and dropped, so "512KB" gives
                // 512 and "10MB" gives 10. A value of two characters or fewer is skipped, and the
                // loop goes on toward the default of 10.
                if (value.length() > 2) {
                    value = value.substring(0, value.length() - 2);
                    try {
                        return Integer.parseInt(value);
                    } catch (NumberFormatException ex) {
                        logger.error(configuration.getName() + " has a wrong value in log4j.propertie in component " + component.getName() + ", value=" + configuration.getValue(), ex);
                        // An unparseable number such as "1.5MB" falls back to 10.
                        return 10;
                    }
                }
            }
        }
        return 10;
    }

    /**
     * 
     * @param component
     * @return method returns KB or MB for file unit
     */
    public String getMaxFileUnit(Component component) {
        logger.trace("getMaxFileUnit(" + component.getId() + ")");
        for (Configuration configuration : component.getConfigurations()) {
            if (configuration.getName().endsWith("MaxFileSize")) {
                for (String unit : sizeUnits) {
                    // A value with neither suffix falls through to the default "MB".
                    if (configuration.getValue().endsWith(unit)) {
                        return unit;
                    }
                }
            }
        }
        return "MB";
    }

    /**
     * 
     * @return -> returns a List of log4j.properties components 
     */
    public List<Component> getLog4jPropertiesComponents() {
        logger.trace("getLog4jPropertiesComponents()");
        try {
            ComponentType componentType = ConfigDBClientImpl.getInstance().getComponentTypeByName("log4j.properties");
            List<Component> components = new ArrayList<>();
            // The components are copied into a new list, so sorting does not reorder the
            // collection the component type returns.
            components.addAll(componentType.getComponents());
            Collections.sort(components, new Comparator<Component>() {

                @Override
                public int compare(Component c1, Component c2) {
                    // String.compareTo makes the order case-sensitive, so names starting with
                    // uppercase letters come before lowercase ones.
                    return c1.getName().compareTo(c2.getName());
                }

            });
            return components;
        } catch (ConfigDBException e) {
            logger.error("getComponentTypeByName()", e);
            // A database failure yields an empty list, so callers see no components instead of an
            // exception.
            return new ArrayList<>();
        }
    }

    /**
     * 
     * @return -> retruns an ArrayList of Log4jComponents (Log4jComponent class)
     */
    public ArrayList<Log4jComponent> getAllLog4jPropertiesComponents() {
        List<Component> components = getLog4jPropertiesComponents();
        ArrayList<Log4jComponent> log4jcomponents = new ArrayList<>();
        for (Component comp : components) {
            Log4jComponent log4jcomp = new Log4jComponent(comp);
            log4jcomp.setLogLevel(getLogLevel(comp));
            log4jcomp.setMaxBackupIndex(getMaxBackupIndex(comp));
            // Kept as a double so the divisions below keep their fraction until Math.ceil.
            double size = getMaxFileSize(comp);
            String unit = getMaxFileUnit(comp);
            // Sizes are normalised to MB, rounding up: 512 KB gives 1 MB and 2048 KB gives 2 MB.
            if (!unit.equals("MB")) {
                if (unit.equals("B")) {
                    size = Math.ceil(size / 1048576);
                } else if (unit.equals("KB")) {
                    size = Math.ceil(size / 1024);
                }
                unit = "MB";
            }
            // The cast is exact because ceil already produced a whole number.
            log4jcomp.setMaxFileSize((int) size);
            log4jcomp.setMaxFileUnit(unit);
            log4jcomponents.add(log4jcomp);
        }
        return log4jcomponents;
    }

}
