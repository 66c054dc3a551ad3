package mch.careware.android.Gui;

import java.io.Serializable;
import java.util.Date;

import mch.careware.android.Classes.Address;
import mch.careware.android.Classes.Employee;
import mch.careware.android.Classes.Recorded;

/**
 * One row of the generated km wizard: either a registration or the employee (at the start, the
 * end or a gap of the day), with the address the distance is calculated from. The address given
 * at construction is kept as the original, so a changed address can be told apart from it.
 */
public class RecordedExpenseListItem implements Serializable
{
	private static final long serialVersionUID = -6154207938541260371L;

	private Employee employee;
	private Recorded recorded;
	private Address address;
	private Address originalAddress;
	private boolean hasMultipleAddresses;

	public RecordedExpenseListItem(Employee employee, Address address)
	{
		this.employee = employee;
		this.address = address;
		this.originalAddress = address;
	}

	public RecordedExpenseListItem(Recorded recorded, Address address)
	{
		this.recorded = recorded;
		this.address = address;
		this.originalAddress = address;
	}

	/**
	 * The copy shares the employee, registration and addresses; SetAddress on the copy replaces
	 * only the copy's address.
	 */
	public RecordedExpenseListItem(RecordedExpenseListItem item)
	{
		this.employee = item.employee;
		this.recorded = item.recorded;
		this.address = item.address;
		this.originalAddress = item.originalAddress;
		this.hasMultipleAddresses = item.hasMultipleAddresses;
	}

	/**
	 * Null for a registration row.
	 */
	public Employee getEmployee()
	{
		return this.employee;
	}

	/**
	 * Null for an employee row.
	 */
	public Recorded GetRecorded()
	{
		return this.recorded;
	}

	public Address GetAddress()
	{
		return this.address;
	}

	public void SetAddress(Address address)
	{
		this.address = address;
	}

	public Address GetOriginalAddress()
	{
		return this.originalAddress;
	}

	public boolean HasMultipleAddresses()
	{
		return this.hasMultipleAddresses;
	}

	public void SetHasMultipleAddresses(boolean hasMultipleAddresses)
	{
		this.hasMultipleAddresses = hasMultipleAddresses;
	}

	/**
	 * The registration's start; null for an employee row.
	 */
	public Date GetStartTime()
	{
		return this.recorded != null ? this.recorded.getRecorded_start() : null;
	}

	/**
	 * The registration's end; null for an employee row.
	 */
	public Date GetEndTime()
	{
		return this.recorded != null ? this.recorded.getRecorded_end() : null;
	}

	/**
	 * The registration's first row, or the employee's title.
	 */
	public String GetHeaderInfo()
	{
		if (this.recorded != null)
			return this.recorded.getRow1();

		return this.employee != null ? this.employee.getTitle() : null;
	}

	/**
	 * Street and house number of the current address, for example "Main 12-b"; null without an
	 * address.
	 */
	public String GetStandardInfo()
	{
		return this.address != null ? this.address.getStreet() + " " + this.address.getFullHouseAddress() : null;
	}

	/**
	 * Postal code and city of the current address; null without an address.
	 */
	public String GetAdditionalinfo()
	{
		return this.address != null ? this.address.getPCAndCity() : null;
	}
}
