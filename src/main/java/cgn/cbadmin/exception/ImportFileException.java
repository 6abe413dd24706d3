/*
 * Checked exception type that only forwards an optional message and cause to Exception, so callers
 * must catch or declare it.
 */
package cgn.cbadmin.exception;

public class ImportFileException extends Exception {

	public ImportFileException() {
	}

	public ImportFileException(String message, Throwable cause) {
		super(message, cause);
	}

	public ImportFileException(String message) {
		super(message);
	}

	public ImportFileException(Throwable cause) {
		super(cause);
	}

}
