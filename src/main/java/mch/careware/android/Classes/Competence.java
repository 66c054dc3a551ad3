/*
 * Holds one competence from the reference data: an id, a name, a mnemonic and the dates it is
 * valid between. All five are set through setters, and only the name and the mnemonic can be read
 * back.
 */
package mch.careware.android.Classes;

import java.util.Date;

/**
 * A competence from the reference data.
 */
public class Competence
{
	private int id;
	private String name;
	private String mnemonic;
	private Date validFrom;
	private Date validTo;

	public void setID(int id)
	{
		this.id = id;
	}

	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getMnemonic()
	{
		return this.mnemonic;
	}

	public void setMnemonic(String mnemonic)
	{
		this.mnemonic = mnemonic;
	}

	public void setValidFrom(Date validFrom)
	{
		this.validFrom = validFrom;
	}

	public void setValidTo(Date validTo)
	{
		this.validTo = validTo;
	}
}
