/*
 * Describes a team with an ID, optional parent ID, mnemonic, name, register mode and optional
 * validity period. Identity rests on the ID alone: equals, hashCode and compareTo all use it, so
 * two teams with the same ID but different names are equal and sort together. Validity dates pass
 * through DateTime.ValueOf when copied or set, are formatted for CSV output, and drive the
 * IsValidAt window test.
 */
package mch.careware.android.Classes;

import java.io.Serializable;
import java.util.Date;

import mch.careware.android.Utils.CSVStringBuilder;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.ICSVStringer;

public class Team implements Serializable, Comparable<Team>, ICSVStringer, IValidAt
{
	/**
	 * Fixed serialization version; changing it makes previously serialized Team instances fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 2842827994664806869L;
	private int id;
	private Integer parent;
	private String mnemonic;
	private String name;
	private Character teamRegisterMode;
	private Date validFrom;
	private Date validTo;
	
	public Team()
	{}
	
	/**
	 * A null source leaves every field at its default: ID 0 and all other fields null.
	 */
	public Team(Team sTeam)
	{
		if (sTeam != null)
		{
			this.id = sTeam.id;
			this.parent = sTeam.parent;
			this.mnemonic = sTeam.mnemonic;
			this.name = sTeam.name;
			this.teamRegisterMode = sTeam.teamRegisterMode;
			this.validFrom = DateTime.ValueOf(sTeam.validFrom);
			this.validTo = DateTime.ValueOf(sTeam.validTo);
		}
	}
	
	public Team(int id, String mnemonic, String name)
	{
		this.setID(id);
		this.setMnemonic(mnemonic);
		this.setName(name);
	}
	
	public synchronized int getID()
	{
		return this.id;
	}
	public synchronized void setID(int id)
	{
		this.id = id;
	}

	public synchronized Integer getParent()
    {
        return this.parent;
    }
    public synchronized void setParent(Integer parent)
    {
        this.parent = parent;
    }
	
	public synchronized String getMnemonic()
    {
        return this.mnemonic;
    }
    public synchronized void setMnemonic(String mnemonic)
    {
        this.mnemonic = mnemonic;
    }
	
	public synchronized String getName()
	{
		return this.name;
	}
	public synchronized void setName(String name)
	{
		this.name = name;
	}
	
	public synchronized Character getTeamRegisterMode()
    {
        return this.teamRegisterMode;
    }
    public synchronized void setTeamRegisterMode(Character teamRegisterMode)
    {
        this.teamRegisterMode = teamRegisterMode;
    }
    
	public synchronized Date getValidFrom()
    {
        return this.validFrom;
    }
    public synchronized void setValidFrom(Date date)
    {
        this.validFrom = DateTime.ValueOf(date);
    }

    public synchronized Date getValidTo()
    {
        return this.validTo;
    }
    public synchronized void setValidTo(Date date)
    {
        this.validTo = DateTime.ValueOf(date);
    }
	
	/**
	 * A null argument returns 1, so any team ranks after null.
	 */
	@Override
	public int compareTo(Team sTeam)
	{
		if (sTeam == null)
			return 1;
		else
			return Integer.valueOf(this.id).compareTo(sTeam.id);
	}
	
	@Override
	public boolean equals(Object sTeamObj)
	{
		if (sTeamObj != null && sTeamObj instanceof Team)
		{
			Team sTeam = (Team)sTeamObj;
			return Integer.valueOf(this.id).equals(sTeam.getID());	
		}	
		else
			return false;
	}
	
	@Override
	public int hashCode()
	{
		return getID();
	}
	
	/**
	 * Seven columns in this order: ID, parent, mnemonic, name, register mode, valid-from,
	 * valid-to.
	 */
	@Override
	public String ToCSVString()
	{
		CSVStringBuilder sb = new CSVStringBuilder();
		sb.AppendColumn(getID());
		sb.AppendColumn(getParent());
		sb.AppendColumn(getMnemonic());
        sb.AppendColumn(getName());
        sb.AppendColumn(getTeamRegisterMode());
        sb.AppendColumn(DateTime.FormatDateTime(getValidFrom()));
        sb.AppendColumn(DateTime.FormatDateTime(getValidTo()));
		return sb.toString();		
	}

	/**
	 * Zero margins mean the date itself must lie within the validity bounds, both ends inclusive.
	 */
	@Override
	public boolean IsValidAt(DateTime DateTime)
	{
		return IsValidAt(DateTime, 0, 0);
	}
	
	/**
	 * The team must cover the whole span from sDateTime minus tDaysBefore to sDateTime plus
	 * tDaysAfter, and a null bound is open. Example: with validTo on the 10th, a date on the 9th
	 * and tDaysAfter 2, the shifted date is the 11th, which is after the 10th, so the result is
	 * false. With tDaysAfter 1 the shifted date is the 10th, which is not after, so the result is
	 * true.
	 */
	@Override
	public boolean IsValidAt(DateTime sDateTime, int tDaysBefore, int tDaysAfter)
	{
		return ((this.validFrom == null || !sDateTime.AddDays(-tDaysBefore).before(this.validFrom)) &&
		(this.validTo == null || !sDateTime.AddDays(tDaysAfter).after(this.validTo)));
	}
	
	@Override
	public String toString()
	{
		return this.getMnemonic() + " | " + this.getName();
	}
}
