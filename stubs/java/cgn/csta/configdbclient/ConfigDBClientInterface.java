// Stand-in for the configuration database client library's entity interface.
package cgn.csta.configdbclient;

import cgn.csta.configdbclient.entity.Component;
import cgn.csta.configdbclient.exception.ConfigDBException;

public interface ConfigDBClientInterface {

    Component getComponentByID(int componentId) throws ConfigDBException;

    void saveComponentValues(Component component, boolean keepOthers) throws ConfigDBException;
}
