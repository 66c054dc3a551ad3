/*
 * Exception for a missing logon right, built as a WCFCommunicationException with an int id. The
 * id-only constructor supplies a default message, and the others forward a message, a cause or
 * both.
 */
package mch.careware.android.WCF;

public class NoRightException extends WCFCommunicationException {

	public static final int EMPTY = 0;
	
	public static final long serialVersionUID = 378_905_137_804L;  

	public NoRightException(int id)
	{
		this(id, "No rights to logon");
	}
	
	public NoRightException(int id, String detailMessage) {
		super(id, detailMessage);
	}
	
	public NoRightException(int id, Throwable throwable) {
		super(id, throwable);	
	}
	
	public NoRightException(int id, String detailMessage, Throwable throwable) {
		super(id, detailMessage, throwable);
	}
}
