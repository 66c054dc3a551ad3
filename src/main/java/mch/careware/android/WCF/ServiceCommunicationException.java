/*
 * Exception for service communication that could not be completed, built as a
 * WCFCommunicationException with an int id. The id-only constructor supplies a default message,
 * and the other overloads forward a message, a cause or both.
 */
package mch.careware.android.WCF;

public final class ServiceCommunicationException extends WCFCommunicationException {

	public static final long serialVersionUID = 1L;  

	public ServiceCommunicationException(int id)
	{
		this(id, "The communication to the service could not be completed");
	}

	public ServiceCommunicationException(int id, String detailMessage) {
		super(id, detailMessage);
	}
	
	public ServiceCommunicationException(int id, Throwable throwable) {
		super(id, throwable);	
	}
	
	public ServiceCommunicationException(int id, String detailMessage, Throwable throwable) {
		super(id, detailMessage, throwable);
	}
}
