package mch.careware.android.Classes;

import java.util.Date;

import mch.careware.android.Utils.CSVStringBuilder;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.ICSVStringer;

/**
 * A function of an employee.
 */
public class EmployeeFunction extends Function implements ICSVStringer{
	private Date lastDay;

	public EmployeeFunction(){}

	/**
	 * Only the mnemonic is set, and lastDay stays null.
	 */
	public EmployeeFunction(String mnemo){
		this.setMnemonic(mnemo);
	}

	public Date getLastDay(){
		return this.lastDay;
	}

	public void setLastDay(Date lastDay){
		this.lastDay = lastDay;
	}

	/**
	 * Checks whether <code>this</code> is equals to a specified object (by function ID).
	 * @param obj the object to compare
	 * @return <code>true</code> if <code>this</code> is equals to <code>obj</code>
	 */
	@Override
	public boolean equals(Object obj){
		if((obj == null) ||
				!(obj instanceof EmployeeFunction)) return false;

		// Compares only the ID from Function. lastDay and the mnemonic are ignored.
		return Integer.valueOf(this.getID()).equals(((EmployeeFunction)obj).getID());
	}

	@Override
	public String ToCSVString(){
		CSVStringBuilder sb = new CSVStringBuilder();
		// Function's columns come first and lastDay is appended as the last column, so readers
		// parse it after the base columns.
		sb.AppendRawValue(super.ToCSVString());
		sb.AppendColumn(DateTime.FormatDateTime(this.getLastDay()));

		return sb.toString();
	}
}
