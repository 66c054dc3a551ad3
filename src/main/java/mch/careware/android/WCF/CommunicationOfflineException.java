/*
 * An exception type that signals that a call to the service could not be completed, built on
 * WCFCommunicationException, which receives the parent hash code, message and cause.
 */
package mch.careware.android.WCF;

public final class CommunicationOfflineException extends WCFCommunicationException {

	public static final long serialVersionUID = 1L;

	public CommunicationOfflineException(int parentHashCode) {
		this(parentHashCode, "The communication to the service could not be completed");
	}

	public CommunicationOfflineException(int parentHashCode, String message) {
		super(parentHashCode, message);
	}

	public CommunicationOfflineException(int parentHashCode, Throwable cause) {
		super(parentHashCode, cause);
	}

	public CommunicationOfflineException(int parentHashCode, String message, Throwable cause) {
		super(parentHashCode, message, cause);
	}
}
