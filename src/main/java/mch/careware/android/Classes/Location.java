/*
 * A serializable record of one location's identity, contact details and validity period. The date
 * setters and the copy constructor both pass dates through DateTime.ValueOf, while every other
 * value is stored as given. Fax, email, website and both validity dates can be set but not read
 * back through this class.
 */
package mch.careware.android.Classes;

import java.io.Serializable;
import java.util.Date;

import mch.careware.android.Utils.Date.DateTime;

/**
 * A location as a resource: id, code, name, contact details and the start and end of its validity.
 */
public class Location implements Serializable
{
	/**
	 * Fixed so that serialized Location data keeps loading while the class stays compatible;
	 * changing it makes Java reject earlier serialized forms.
	 */
	private static final long serialVersionUID = -2318904571296347118L;

	private int id;
	private String code;
	private String name;
	private String phoneNumber;
	private String faxNumber;
	private String email;
	private String website;
	private Date validFrom;
	private Date validTo;

	public Location()
	{}

	/**
	 * Reads the source's private fields directly; the two dates take the same DateTime.ValueOf
	 * step as the setters, and the Strings are shared as references, which Java's immutable
	 * Strings allow.
	 */
	public Location(Location location)
	{
		// A null source leaves id 0 and all other fields null.
		if (location != null)
		{
			this.id = location.id;
			this.code = location.code;
			this.name = location.name;
			this.phoneNumber = location.phoneNumber;
			this.faxNumber = location.faxNumber;
			this.email = location.email;
			this.website = location.website;
			this.validFrom = DateTime.ValueOf(location.validFrom);
			this.validTo = DateTime.ValueOf(location.validTo);
		}
	}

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

	public String getPhoneNumber()
	{
		return this.phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber)
	{
		this.phoneNumber = phoneNumber;
	}

	public void setFaxNumber(String faxNumber)
	{
		this.faxNumber = faxNumber;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public void setWebsite(String website)
	{
		this.website = website;
	}

	public void setValidFrom(Date validFrom)
	{
		this.validFrom = DateTime.ValueOf(validFrom);
	}

	public void setValidTo(Date validTo)
	{
		this.validTo = DateTime.ValueOf(validTo);
	}
}
