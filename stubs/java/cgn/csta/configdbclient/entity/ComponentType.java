// Stand-in for the configuration database client library's entity: the components of one type.
package cgn.csta.configdbclient.entity;

import java.util.List;

public class ComponentType {

    private final List<Component> components;

    public ComponentType(List<Component> components) {
        this.components = components;
    }

    public List<Component> getComponents() {
        return components;
    }
}
