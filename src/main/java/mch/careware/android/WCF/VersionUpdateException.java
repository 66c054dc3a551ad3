package mch.careware.android.WCF;

// ----------------------------------------------------------------------
public final class VersionUpdateException extends WCFCommunicationException {

	public static final long serialVersionUID = 1L;
	
	/**
	 * Constructor with error code only
	 */
	public VersionUpdateException(int code)
	{
			this(code,"The communication to the service could not be completed");
	}

	/**
	 * Constructor with detaild message
	 */
	public VersionUpdateException(int code, String detailMessage) 
	{
		super(code, detailMessage);
	}

	/**
	 * Constructor with Inner exception
	 */
	public VersionUpdateException(int code, Throwable throwable) 
	{
		super(code, throwable);
	}

	/**
	 * Constructor with Detailed message and Inner Exception
	 */
	public VersionUpdateException(int code, String detailMessage, Throwable throwable) 
	{
		super(code, detailMessage, throwable);
	}
}
