package mch.careware.android.Classes;

/**
 * A language the user can choose: its code and its name in that language.
 */
public class LanguageOption
{
	private String code;
	private String name;

	public LanguageOption(String code, String name)
	{
		this.code = code;
		this.name = name;
	}

	public String getCode()
	{
		return this.code;
	}

	/**
	 * The name, as shown in the choice list.
	 */
	@Override
	public String toString()
	{
		return this.name;
	}
}
