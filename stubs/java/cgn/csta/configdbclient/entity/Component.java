// Stand-in for the configuration database client library's entity: a component with its
// configurations; isModified marks a configuration for ConfigDBClientImpl.saveComponentValues.
package cgn.csta.configdbclient.entity;

import java.util.ArrayList;
import java.util.List;

public class Component {

    private final int id;
    private final String name;
    private final List<Configuration> configurations;
    private final List<Configuration> modified = new ArrayList<Configuration>();

    public Component(int id, String name, List<Configuration> configurations) {
        this.id = id;
        this.name = name;
        this.configurations = configurations;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Configuration> getConfigurations() {
        return configurations;
    }

    public void isModified(Configuration configuration) {
        if (!modified.contains(configuration)) {
            modified.add(configuration);
        }
    }

    public List<Configuration> getModified() {
        return modified;
    }
}
