package se.fennevik.cf.util;

/**
 * Checked exception of the cf utilities, e.g. an XML text that cannot be parsed.
 */
public class CFException extends Exception {

	private static final long serialVersionUID = 1L;

	public CFException(String message, Throwable cause) {
		super(message, cause);
	}
}
