/*
 * Exception for a connection that failed on a communication protocol issue, built as a
 * WCFCommunicationException with an int id. The id-only constructor supplies a default message,
 * and the others forward a message, a cause or both.
 */
package mch.careware.android.WCF;

public final class ServiceClientProtocolException extends WCFCommunicationException {

	public static final long serialVersionUID = 1L;  

	public ServiceClientProtocolException(int id)
	{
		this(id, "The connection could not be established due an communication protocol issue");
	}

	public ServiceClientProtocolException(int id, String detailMessage) {
		super(id, detailMessage);
	}
	
	public ServiceClientProtocolException(int id, Throwable throwable) {
		super(id, throwable);	
	}
	
	public ServiceClientProtocolException(int id, String detailMessage, Throwable throwable) {
		super(id, detailMessage, throwable);
	}
}
