package se.fennevik.cf.fms.common;

/**
 * General client exception that wraps the cause.
 */
public class FMSException extends Exception {
	
	public FMSException(String message) {
		super(message);
	}
	
	public FMSException(String message, Exception e) {
		super(message, e);
	}

	@Override
	public String toString() {
		// Always appends the cause, so the text shows "Cause: null" when there is none.
		return getMessage() + " Cause: " + getCause();
	}
}
