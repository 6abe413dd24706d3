// Stand-in for the configuration database client library's entity client: builds the entities
// from the same database as ConfigDBClient.
package cgn.csta.configdbclient;

import cgn.config.message.ConfigMsg;
import cgn.csta.configdbclient.entity.Component;
import cgn.csta.configdbclient.entity.ComponentType;
import cgn.csta.configdbclient.entity.Configuration;
import cgn.csta.configdbclient.exception.ConfigDBException;

import java.util.ArrayList;
import java.util.List;

public class ConfigDBClientImpl implements ConfigDBClientInterface {

    private static final ConfigDBClientImpl instance = new ConfigDBClientImpl();
    private final ConfigDBClient client = new ConfigDBClient("configdb");

    public static ConfigDBClientImpl getInstance() {
        return instance;
    }

    public ComponentType getComponentTypeByName(String typeName) throws ConfigDBException {
        List<Component> components = new ArrayList<Component>();
        for (ConfigMsg.ComponentEntry entry : client.getComponents(client.getComponentTypeId(typeName))) {
            components.add(toComponent(entry));
        }
        return new ComponentType(components);
    }

    @Override
    public Component getComponentByID(int componentId) throws ConfigDBException {
        for (ConfigMsg.ComponentTypeEntry type : client.getComponentTypes()) {
            for (ConfigMsg.ComponentEntry entry : client.getComponents(type.getIdComponentType())) {
                if (entry.getIdComponent() == componentId) {
                    return toComponent(entry);
                }
            }
        }
        throw new ConfigDBException("No component with id " + componentId);
    }

    /** Stores the configurations marked with isModified; the others stay as they are. */
    @Override
    public void saveComponentValues(Component component, boolean keepOthers) throws ConfigDBException {
        List<ConfigMsg.ConfigurationEntry> entries = new ArrayList<ConfigMsg.ConfigurationEntry>();
        for (Configuration configuration : component.getModified()) {
            entries.add(ConfigMsg.ConfigurationEntry.newBuilder().setName(configuration.getName())
                    .setValue(configuration.getValue()).build());
        }
        client.setConfiguration(entries, ConfigMsg.SetMode.SET_MODE_KEEP, component.getId());
    }

    private Component toComponent(ConfigMsg.ComponentEntry entry) throws ConfigDBException {
        List<Configuration> configurations = new ArrayList<Configuration>();
        for (ConfigMsg.ConfigurationEntry configurationEntry : client.getAllConfiguration(entry.getIdComponent(), null)) {
            configurations.add(new Configuration(configurationEntry.getName(), configurationEntry.getValue()));
        }
        return new Component(entry.getIdComponent(), entry.getName(), configurations);
    }
}
