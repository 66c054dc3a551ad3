package mch.careware.android.Data;

/**
 * Local data could not be read or stored, e.g. a failing query or server data that could not be
 * handled.
 */
public class DataException extends Exception {
	/**
	 * Serializable version id of this exception class.
	 */
	private static final long serialVersionUID = 1L;

	public DataException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause, and its text as the message.
	 */
	public DataException(Exception cause) {
		super(cause);
	}

	public DataException(String message, Exception cause) {
		super(message, cause);
	}
}
