/*
 * Checked exception whose constructors pass an optional message and cause on to Exception, so
 * callers must catch or declare it.
 */
package mch.careware.android.Adapter;

public class WorkTimeException extends Exception{

	/**
	 * Fixes the version id used for Java serialization.
	 */
	private static final long serialVersionUID = -2212732789061394520L;
	
	 	// Parameterless Constructor
	    public WorkTimeException() {}
	 
	    // Constructor that accepts a message
	    public WorkTimeException(String message){
	       super(message);
	    }
	 
	    public WorkTimeException(Throwable cause) {
	        super(cause);
	    }
	 
	    public WorkTimeException(String message, Throwable cause) {
	        super(message, cause);
	    }
	}
