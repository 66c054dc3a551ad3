/*
 * Checked exception holding the employee contract ID, date and day type given at the throw site,
 * exposed read-only through three getters.
 */
package mch.careware.android.Gui;

import java.util.Date;

public class EmployeeDayLockedException extends Exception
{
	private static final long serialVersionUID = 9008932423750993828L;
	private int employeeContractID;
	private Date date;
	private int dayType;

	// ===========================================================
	// Constructors
	// ===========================================================

	public EmployeeDayLockedException(int employeeContractID, Date date, int dayType)
	{
		this.employeeContractID = employeeContractID;
		// The Date is kept by reference, so changes the thrower makes to it later show through
		// GetDate.
		this.date = date;
		this.dayType = dayType;
	}

	// ===========================================================
	// Methods
	// ===========================================================

	public int GetEmployeeContractID()
	{
		return this.employeeContractID;
	}

	public Date GetDate()
	{
		return this.date;
	}

	public int GetDayType()
	{
		return this.dayType;
	}
}
