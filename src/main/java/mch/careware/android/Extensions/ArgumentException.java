/*
 * Unchecked exception for an invalid argument. Besides the message and cause, it can carry the
 * name of the parameter at fault.
 */
package mch.careware.android.Extensions;

import java.io.Serializable;

public class ArgumentException extends RuntimeException implements Serializable{
    
    private static final long serialVersionUID = 2069296658946300285L;

    /**
     * Stays null unless a constructor that takes paramName is used.
     */
    private  String paramName;

	
	public ArgumentException()
	{
		super();
	}
	
	public ArgumentException(String message)
	{
		super(message);
	}
	
	public ArgumentException(final String message, final Exception cause) {
		super(message, cause);
	}

	/**
	 * The message comes first and the parameter name second.
	 */
	public ArgumentException(String message, String paramName) {
		super(message);
		this.paramName = paramName;
	}
	
	public ArgumentException(String message, String paramName, final Exception cause) {
		super(message, cause);
		this.paramName = paramName;
	}



	public String getParamName()
	{
		return paramName;
	}

}
