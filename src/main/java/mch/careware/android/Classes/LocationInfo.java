/*
 * A plain mutable record with no logic of its own. Each field starts at its default, the id 0 and
 * every string null, and changes only through its setter. The three address fields have setters
 * only, while every other field can also be read back. No setter checks or converts its input.
 */
package mch.careware.android.Classes;

/**
 * The details of one location as shown on its info page: code, name, address rows, contact
 * details and the comma-separated ids of its location types.
 */
public class LocationInfo
{
	/**
	 * Stays 0 until setID is called; nothing here rejects 0 or negative values.
	 */
	private int id;
	private String code;
	private String name;
	private String addressRow1;
	private String addressRow2;
	private String addressKeyInfo;
	private String phoneNumber;
	private String faxNumber;
	private String email;
	private String website;
	/**
	 * Kept as raw text; this class neither splits the ids nor checks that they are numbers.
	 */
	private String locationTypeIds;

	public int getID()
	{
		return this.id;
	}

	public void setID(int id)
	{
		this.id = id;
	}

	public String getCode()
	{
		return this.code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setAddressRow1(String addressRow1)
	{
		this.addressRow1 = addressRow1;
	}

	public void setAddressRow2(String addressRow2)
	{
		this.addressRow2 = addressRow2;
	}

	public void setAddressKeyInfo(String addressKeyInfo)
	{
		this.addressKeyInfo = addressKeyInfo;
	}

	public String getPhoneNumber()
	{
		return this.phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber)
	{
		this.phoneNumber = phoneNumber;
	}

	public String getFaxNumber()
	{
		return this.faxNumber;
	}

	public void setFaxNumber(String faxNumber)
	{
		this.faxNumber = faxNumber;
	}

	public String getEmail()
	{
		return this.email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getWebsite()
	{
		return this.website;
	}

	public void setWebsite(String website)
	{
		this.website = website;
	}

	public String getLocationTypeIds()
	{
		return this.locationTypeIds;
	}

	public void setLocationTypeIds(String locationTypeIds)
	{
		this.locationTypeIds = locationTypeIds;
	}
}
