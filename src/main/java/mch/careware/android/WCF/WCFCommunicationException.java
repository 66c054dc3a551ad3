/*
 * A checked exception that carries an int code alongside the usual message and cause, plus
 * ErrorInformation attached after construction. Every constructor takes the code, so GetCode
 * returns whatever the thrower supplied.
 */
package mch.careware.android.WCF;

//-------------------------------------------------------------------------------------------------
public class WCFCommunicationException extends Exception 
{
	private static final long serialVersionUID = 946829853363700361L;
	private int code;
	/**
	 * No constructor sets this field, so a handler reading it must allow for null until
	 * setErrorInformation is called.
	 */
	private ErrorInformation errorInformation;

//-------------------------------------------------------------------------------------------------
	public void setErrorInformation(ErrorInformation errorInformation)
	{
		this.errorInformation = errorInformation;
	}


	//-------------------------------------------------------------------------------------------------
	public ErrorInformation getErrorInformation() 
	{
		return errorInformation;
	}


	//-------------------------------------------------------------------------------------------------
	public WCFCommunicationException(int code) 
	{
		this.code = code;
	}


	//-------------------------------------------------------------------------------------------------
	public WCFCommunicationException(int code, String detailMessage) 
	{
		super(detailMessage);
		this.code = code;
	}


	//-------------------------------------------------------------------------------------------------
	public WCFCommunicationException(int code, Throwable throwable) 
	{
		// super(throwable) sets the message to the cause's toString when the cause is non-null, as
		// Throwable defines.
		super(throwable);
		this.code = code;
	}


	//-------------------------------------------------------------------------------------------------
	public WCFCommunicationException(int code, String detailMessage, Throwable throwable) 
	{
		super(detailMessage, throwable);
		// Both message and cause are kept, and the code is stored after the super call, as in
		// every other constructor.
		this.code = code;
	}

	//-------------------------------------------------------------------------------------------------
	public int GetCode()
	{
		return this.code; 
	}
}
