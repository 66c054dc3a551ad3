package mch.careware.android.Classes;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.Date;

import mch.careware.android.Utils.CSVStringBuilder;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.ICSVStringer;

/**
 * Een activiteit met een mnemonic, een naam en een geldigheidsperiode.
 */
public class Activity implements Comparable<Activity>, ICSVStringer, Serializable, Cloneable
{
	/**
	 * De serieële versie-identificatie
	 */
	private static final long serialVersionUID = 4267386118218129442L;

	/**
	 * De uniek technische identificatie van de activiteit
	 */
	private int id;

	public synchronized int getID()
	{
		return id;
	}

	public synchronized void setID(int _id)
	{
		id = _id;
	}

	/**
	 * Een korte mnemonic voor deze activiteit
	 */
	private String mnemonic;

	public synchronized String getMnemonic()
	{
		return mnemonic;
	}

	public synchronized void setMnemonic(String _mnemonic)
	{
		mnemonic = _mnemonic;
	}

	/**
	 * De titel voor deze activiteit
	 */
	private String name;

	public synchronized String getName()
	{
		return name;
	}

	public synchronized void setName(String _name)
	{
		name = _name;
	}

	/**
	 * De start van de periode waarop de activiteit van toepassing is
	 */
	private java.util.Date validFrom;

	public synchronized java.util.Date getValidFrom()
	{
		return validFrom;
	}

	public synchronized void setValidFrom(java.util.Date _validFrom)
	{
		validFrom = _validFrom;
	}

	/**
	 * Het einde van de periode waarop de activiteit van toepassing is
	 */
	private java.util.Date validTo;

	public synchronized java.util.Date getValidTo()
	{
		return validTo;
	}

	public synchronized void setValidTo(java.util.Date _validTo)
	{
		validTo = _validTo;
	}

	/**
	 * Orders by mnemonic, then by name, both ignoring case. An activity without a mnemonic or
	 * without a name is placed after one that has both.
	 */
	@Override
	public int compareTo(@NonNull Activity another)
	{
		boolean incomplete = (mnemonic == null || name == null);
		boolean anotherIncomplete = (another.mnemonic == null || another.name == null);
		if (incomplete || anotherIncomplete)
			return incomplete == anotherIncomplete ? 0 : (incomplete ? 1 : -1);
		if (mnemonic.equalsIgnoreCase(another.mnemonic))
			return name.compareToIgnoreCase(another.name);
		return mnemonic.compareToIgnoreCase(another.mnemonic);
	}

	@Override
	public String ToCSVString()
	{
		CSVStringBuilder csv = new CSVStringBuilder();

		// Columns are id, mnemonic, name, validFrom and validTo, in that order. Reordering them
		// changes the CSV layout produced.
		csv.AppendColumn(getID());
		csv.AppendColumn(getMnemonic());
		csv.AppendColumn(getName());
		csv.AppendColumn(DateTime.FormatDateTime(getValidFrom()));
		csv.AppendColumn(DateTime.FormatDateTime(getValidTo()));

		return csv.toString();
	}

	/**
	 * Builds a fresh instance rather than calling super.clone(). The dates are copied because Date
	 * is mutable, so changing them on the clone leaves this object untouched. The strings are
	 * shared because they are immutable.
	 */
	@Override
	public Activity clone()
	{
		Activity c = new Activity();

		c.id = id;
		c.mnemonic = mnemonic;
		c.name = name;
		c.validFrom = (validFrom != null ? (Date) validFrom.clone() : null);
		c.validTo = (validTo != null ? (Date) validTo.clone() : null);

		return c;
	}

	/**
	 * Equal only when the ids match and each of mnemonic, name, validFrom and validTo is either
	 * null on both sides or equal. Unlike compareTo, case matters here.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;

		// comparison bypass
		if (obj == this)
			return true;

		if (!(obj instanceof Activity))
			return false;

		Activity other = (Activity) obj;
		// Once the ids differ, every block below is skipped and false is returned at the end.
		boolean equals = (id == other.id);

		if (equals && (mnemonic != null || other.mnemonic != null))
		{
			if (mnemonic == null)
				return false;
			if (other.mnemonic == null)
				return false;
			if (!mnemonic.equals(other.mnemonic))
				return false;
		}

		if (equals && (name != null || other.name != null))
		{
			if (name == null)
				return false;
			if (other.name == null)
				return false;
			if (!name.equals(other.name))
				return false;
		}

		if (equals && (validFrom != null || other.validFrom != null))
		{
			if (validFrom == null)
				return false;
			if (other.validFrom == null)
				return false;
			if (!validFrom.equals(other.validFrom))
				return false;
		}

		if (equals && (validTo != null || other.validTo != null))
		{
			if (validTo == null)
				return false;
			if (other.validTo == null)
				return false;
			if (!validTo.equals(other.validTo))
				return false;
		}

		return equals;
	}
}
