// Stand-in for the configuration database client library's exception (not served by any registry).
package cgn.csta.configdbclient.exception;

public class ConfigDBException extends Exception {

    public ConfigDBException() {
    }

    public ConfigDBException(String message) {
        super(message);
    }

    public ConfigDBException(String message, Throwable cause) {
        super(message, cause);
    }
}
