/*
 * Reads the trusted host list from the configuration database, taking the "trusted_hosts" map
 * through a "redirect" client and returning only its values; a ConfigDBException gives null.
 */
package cgn.cbadmin.bean;

import cgn.csta.configdbclient.ConfigDBClient;
import cgn.csta.configdbclient.exception.ConfigDBException;

import java.util.Collection;

public class GetTrustedIpsBean {
    
    /** Creates a new instance of GetTrustedIpsBean */
    public GetTrustedIpsBean() {
    }
    
    public Collection<String> getIps() {
        ConfigDBClient client = new ConfigDBClient("redirect");
        try {
            return client.readConfigMap("trusted_hosts").values();
        } catch (ConfigDBException e) {
            e.printStackTrace();
            return null;
        }
    }

}
