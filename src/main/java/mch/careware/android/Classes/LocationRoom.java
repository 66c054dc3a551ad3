/*
 * Holds one room's id, the id of its location, its code, name, description and validity period.
 * Both validity setters pass the date through DateTime.ValueOf before storing it, and the getters
 * return the stored value. The description can be set but not read back.
 */
package mch.careware.android.Classes;

import java.util.Date;

import mch.careware.android.Utils.Date.DateTime;

/**
 * A room of a location.
 */
public class LocationRoom
{
	private int id;
	/**
	 * Links the room to its Location only by id; nothing here checks that such a location exists.
	 */
	private int locationID;
	private String code;
	private String name;
	private String description;
	private Date validFrom;
	private Date validTo;

	public int getID()
	{
		return this.id;
	}

	public void setID(int id)
	{
		this.id = id;
	}

	public int getLocationID()
	{
		return this.locationID;
	}

	public void setLocationID(int locationID)
	{
		this.locationID = locationID;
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

	public void setDescription(String description)
	{
		this.description = description;
	}

	public Date getValidFrom()
	{
		return this.validFrom;
	}

	public void setValidFrom(Date validFrom)
	{
		this.validFrom = DateTime.ValueOf(validFrom);
	}

	public Date getValidTo()
	{
		return this.validTo;
	}

	public void setValidTo(Date validTo)
	{
		this.validTo = DateTime.ValueOf(validTo);
	}
}
