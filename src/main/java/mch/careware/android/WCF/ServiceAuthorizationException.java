/*
 * Exception for a request the service did not authorize, built as a WCFCommunicationException with
 * an int id. The id-only constructor fills in a default message, and the other overloads forward a
 * message, a cause or both.
 */
package mch.careware.android.WCF;

public final class ServiceAuthorizationException extends WCFCommunicationException {

	public static final long serialVersionUID = 1L;  

	public ServiceAuthorizationException(int id)
	{
		this(id, "The request to the service was not authorized");
	}

	public ServiceAuthorizationException(int id, String detailMessage) {
		super(id, detailMessage);
	}
	
	public ServiceAuthorizationException(int id, Throwable throwable) {
		super(id, throwable);	
	}
	
	public ServiceAuthorizationException(int id, String detailMessage, Throwable throwable) {
		super(id, detailMessage, throwable);
	}
}
