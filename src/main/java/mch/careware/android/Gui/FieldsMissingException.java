/*
 * Checked exception offering the four usual constructors, each passing its message and cause
 * unchanged to Exception.
 */
package mch.careware.android.Gui;

public class FieldsMissingException extends Exception
{
	private static final long serialVersionUID = -8937940993009092871L;

	public FieldsMissingException()
	{
	}

	public FieldsMissingException(String detailMessage)
	{
		super(detailMessage);
	}

	public FieldsMissingException(Throwable cause)
	{
		super(cause);
	}

	public FieldsMissingException(String detailMessage, Throwable cause)
	{
		super(detailMessage, cause);
	}
}
