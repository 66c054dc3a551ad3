package mch.careware.android.Classes;

/**
 * The chart status of a day, by its type mnemonic.
 */
public class ChartStatus
{
	private String code;

	public String getCode()
	{
		return this.code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}
}
