/*
 * Checked exception with an optional message and cause; the fixed serialVersionUID keeps its
 * serialized identifier from being derived from the class structure.
 */
package cgn.cbadmin.exception;

public class ScriptRunException extends Exception {
	private static final long serialVersionUID = -5437349072490100876L;
	
	public ScriptRunException() {
	}

	public ScriptRunException(String message, Throwable cause) {
		super(message, cause);
	}

	public ScriptRunException(String message) {
		super(message);
	}

	public ScriptRunException(Throwable cause) {
		super(cause);
	}
}
