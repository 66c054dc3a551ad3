/*
 * Holds two text rows of an agenda plan address and a byte flag for an alternative address, read
 * from JSON.
 */
package mch.careware.android.Classes;

import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AgendaPlanAddress
{
	private String row2;
	private String row3;
	private byte hasAlternativeAddress;

	public AgendaPlanAddress()
	{

	}

	public AgendaPlanAddress ReadFromJSON(JSONObject o) throws JSONException
	{
		if (!JSONUtils.isNullOrEmpty(o))
		{
			// Missing Row2 or Row3 become empty strings and a missing HasAlternative becomes 0.
			// Any exception is swallowed, keeping the fields read so far and still returning this.
			try
			{
				row2 = JSONUtils.optString(o, "Row2", "");
				row3 = JSONUtils.optString(o, "Row3", "");
				hasAlternativeAddress = JSONUtils.optByte(o, "HasAlternative", (byte) 0);
			} catch (Exception e)
			{
			}
		}
		return this;
	}

	public String getRow2()
	{
		return row2;
	}

	public void setRow2(String row2)
	{
		this.row2 = row2;
	}

	public String getRow3()
	{
		return row3;
	}

	public void setRow3(String row3)
	{
		this.row3 = row3;
	}

	public byte getHasAlternativeAddress()
	{
		return hasAlternativeAddress;
	}

	public void setHasAlternativeAddress(byte hasAlternativeAddress)
	{
		this.hasAlternativeAddress = hasAlternativeAddress;
	}
}
