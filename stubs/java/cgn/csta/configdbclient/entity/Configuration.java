// Stand-in for the configuration database client library's entity: one name and value of a component.
package cgn.csta.configdbclient.entity;

public class Configuration {

    private final String name;
    private String value;

    public Configuration(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
