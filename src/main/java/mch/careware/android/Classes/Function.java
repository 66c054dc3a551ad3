package mch.careware.android.Classes;

import mch.careware.android.Utils.CSVStringBuilder;

/**
 * A function, identified by its id and known by its mnemonic.
 */
public class Function
{
	private int id;
	private String mnemonic;

	public Function()
	{}

	public int getID()
	{
		return this.id;
	}

	public void setMnemonic(String mnemonic)
	{
		this.mnemonic = mnemonic;
	}

	/**
	 * Two columns: id, then mnemonic.
	 */
	public String ToCSVString()
	{
		CSVStringBuilder sb = new CSVStringBuilder();
		sb.AppendColumn(this.id);
		sb.AppendColumn(this.mnemonic);
		return sb.toString();
	}
}
