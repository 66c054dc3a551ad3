/*
 * Holds an error message together with an optional numeric code, help link and original exception
 * or exception type name. Every constructor rejects a blank message by throwing
 * NullPointerException("message").
 */
package mch.careware.android.WCF;

import java.io.InvalidClassException;

import mch.careware.android.Utils.StringUtils;

public class ErrorInformation {
	
	public ErrorInformation(String errorMessage){

		if(StringUtils.IsNullOrWhiteSpace(errorMessage)){
			throw new NullPointerException("message");
		}
		
		this.SetMessage(errorMessage);
	}
	
	/**
	 * The code is boxed into a Long; the one-argument constructor leaves it null, and toString
	 * then omits it.
	 */
	public ErrorInformation(String errorMessage, long errorCode){

		if(StringUtils.IsNullOrWhiteSpace(errorMessage)){
			throw new NullPointerException("message");
		}
		
		this.SetErrorCode(errorCode);
		this.SetMessage(errorMessage);
	}
	
	/**
	 * A null originalError is accepted; the type name then stays null.
	 */
	public ErrorInformation(String errorMessage, long errorCode, Exception originalError){
		if(StringUtils.IsNullOrWhiteSpace(errorMessage)){
			throw new NullPointerException("message");
		}
		
		this.SetErrorCode(errorCode);
		this.SetMessage(errorMessage);
		this.SetOriginalError(originalError);
		if(originalError != null){
			this.SetOriginalErrorTypeName(originalError.getClass().getName());
		}
	}
	
	 /**
	  * Only the type name is kept, not an instance. The type must be Exception or a subclass;
	  * otherwise InvalidClassException is thrown.
	  */
	 public ErrorInformation(String errorMessage, long errorCode, Class<?> originalErrorType) throws NullPointerException, InvalidClassException {
         if (StringUtils.IsNullOrWhiteSpace(errorMessage)) {
        	 throw new NullPointerException("message");
         }

         if (originalErrorType == null) {
        	 throw new NullPointerException("errorType");
         }

         this.SetErrorCode(errorCode);
         this.SetMessage(errorMessage);
         
         if(Exception.class.isAssignableFrom(originalErrorType)){
        	 this.SetOriginalErrorTypeName(originalErrorType.getName());
         }
         else{
        	 throw new InvalidClassException("The supplied type is not assignable to 'Exception'.");
         }

     }
	 
	 private String helpLink;

	public String GetHelpLink() {
	    return helpLink;
	}
	public void SetHelpLink(String value) {
	    helpLink = value;
	}
	
	private String message;
	public String GetMessage() {
	    return message;
	}
	public void SetMessage(String value) {
	    message = value;
	}
	private Long errorCode;
	public Long GetErrorCode() {
	    return errorCode;
	}
	public void SetErrorCode(Long value) {
	    errorCode = value;
	}
	private String originalErrorTypeName;
	public String GetOriginalErrorTypeName() {
	    return originalErrorTypeName;
	}
	public void SetOriginalErrorTypeName(String value) {
	    originalErrorTypeName = value;
	}
	private Exception originalError;
	public Exception GetOriginalError() {
	    return originalError;
	}
	public void SetOriginalError(Exception value) {
	    originalError = value;
	}
	
	@Override
	public String toString() {
	    // The code is printed as a float, so an error code of 42 produces "message, Code: 42.0".
	    return this.GetMessage() + (this.GetErrorCode() != null ? (", Code: " + (float)this.GetErrorCode()) : "");
	}
}
