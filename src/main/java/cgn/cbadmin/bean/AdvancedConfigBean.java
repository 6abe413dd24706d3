/*
 * Reads component types, components, configuration entries and their language texts from the
 * configuration database. Each method opens its own ConfigDBClient under the name cbadmin. A
 * ConfigDBException is logged, and the method returns a fallback value instead of throwing.
 * Component types are cached in the bean after the first successful load, while the other lookups
 * query the database on every call.
 */
package cgn.cbadmin.bean;

import cgn.cbadmin.util.ConfigurationEntryComparator;
import cgn.config.message.ConfigMsg.ComponentEntry;
import cgn.config.message.ConfigMsg.ComponentTypeEntry;
import cgn.config.message.ConfigMsg.ConfigurationEntry;
import cgn.csta.configdbclient.ConfigDBClient;
import cgn.csta.configdbclient.exception.ConfigDBException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

public class AdvancedConfigBean {

    /**
     * Cache for getComponentTypes. It stays null until a load succeeds, so a failed load is tried
     * again on the next call.
     */
    List<ComponentTypeEntry> componentTypeEntries = null;
    private static final Logger logger = Logger.getLogger(AdvancedConfigBean.class);

    public AdvancedConfigBean() {


    }

    /**
     * Returns the components of a numeric type id. A null id gives null, a failed query gives an
     * empty list, and a non-numeric id raises NumberFormatException to the caller.
     */
    public List<ComponentEntry> getComponents(String componentTypeId) {
        logger.trace("getComponents()");
        if (componentTypeId == null) {
            return null;
        }
        ConfigDBClient configDBClient = new ConfigDBClient("cbadmin");

        List<ComponentEntry> componentEntries = new ArrayList<ComponentEntry>();

        try {
            componentEntries = configDBClient.getComponents(Integer.parseInt(componentTypeId));
            logger.debug("Components size: " + componentEntries.size());

        } catch (ConfigDBException e) {
            logger.error("", e);
        }
        return componentEntries;
    }

    /**
     * Scans all component types for an exact, case-sensitive name match and returns the first
     * match's id. Returns null if the name is null, no type matches or the query fails.
     */
    public Integer getComponentTypeIdByName(String componentTypeName) {
        logger.trace("getComponentTypeIdByName()");
        if (componentTypeName == null) {
            return null;
        }

        ConfigDBClient configDBClient = new ConfigDBClient("cbadmin");

        try {
            List<ComponentTypeEntry> componentTypes = configDBClient.getComponentTypes();

            for (ComponentTypeEntry componentTypeEntry : componentTypes) {
                if (componentTypeEntry.getName().equals(componentTypeName)) {
                    return componentTypeEntry.getIdComponentType();
                }
            }
        } catch (ConfigDBException e) {
            logger.error("", e);
        }

        return null;
    }

    public List<ComponentTypeEntry> getComponentTypes() {
        // Once loaded, the same list is returned for the life of this bean, so later database
        // changes are not seen.
        if (componentTypeEntries != null) {
            return componentTypeEntries;
        }

        logger.trace("getComponentTypes()");
        ConfigDBClient configDBClient = new ConfigDBClient("cbadmin");

        try {
            componentTypeEntries = configDBClient.getComponentTypes();
            logger.debug("Component types size: " + componentTypeEntries.size());

        } catch (ConfigDBException e) {
            logger.error("", e);
        }
        return componentTypeEntries;

    }

    public List<ConfigurationEntry> getConfigurations(String componentIdString, String componentTypeIdString) {
        logger.trace("getConfigurations()");

        ConfigDBClient configDBClient = new ConfigDBClient("cbadmin");

        // Null or -1 means no filter; for example, "-1" and "7" ask for every component's entries
        // of type 7.
        Integer componentId = (componentIdString == null || componentIdString.equals("-1")) ? null
                : Integer.valueOf(componentIdString);
        Integer componentTypeId = (componentTypeIdString == null || componentTypeIdString.equals("-1")) ? null
                : Integer.valueOf(componentTypeIdString);

        try {
            // Entries are copied into a new ArrayList and sorted there. On failure the method
            // returns null.
            List<ConfigurationEntry> config = new ArrayList<ConfigurationEntry>();
            config.addAll(configDBClient.getAllConfiguration(componentId, componentTypeId));
            logger.debug("Configurations size: " + config.size());
            Collections.sort(config, new ConfigurationEntryComparator());
            return config;
        } catch (ConfigDBException e) {
            logger.error("", e);
        }

        return null;
    }

    /**
     * Looks up texts keyed by each entry's description, in entry order, for the given locale.
     * Returns null if the lookup fails.
     */
    public Map<String, String> getLanguageResources(List<ConfigurationEntry> configurationEntries, Locale locale) {
        logger.trace("getLanguageResources()");
        try {
            ConfigDBClient configDBClient = new ConfigDBClient("cbadmin");

            List<String> keys = new ArrayList<String>();
            for (ConfigurationEntry configurationEntry : configurationEntries) {
                keys.add(configurationEntry.getDescription());
            }
            return configDBClient.getLanguageTextList(keys, locale);
        } catch (ConfigDBException e) {
            logger.error("", e);
        }
        return null;
    }

}
