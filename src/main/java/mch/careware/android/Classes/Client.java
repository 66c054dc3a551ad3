/*
 * Extends Person with a date of death, a locked-from date, a preferred employee and a total
 * indication. It adds a copy constructor, orders clients by the Person ordering and then by
 * number, and writes a CSV row that follows the Person columns.
 */
package mch.careware.android.Classes;

import java.util.Date;

import mch.careware.android.Utils.CSVStringBuilder;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.ICSVStringer;

public class Client extends Person implements ICSVStringer {
	private static final long serialVersionUID = -8794870311822826466L;
	
	private Date dateOfDeath;
	private Date lockedFrom;
	private String employeePreferred;
	private int totalIndication;
	
	public Client()
	{
	}
	
	public Client(Client client)
	{
		super(client);
		
		if (client != null)
		{
			// Dates pass through DateTime.ValueOf rather than being assigned directly; the string
			// and the int are carried over as they are.
			this.dateOfDeath = DateTime.ValueOf(client.dateOfDeath);
			this.lockedFrom = DateTime.ValueOf(client.lockedFrom);
			this.employeePreferred = client.employeePreferred;
			this.totalIndication = client.totalIndication;
		}
	}
	
	public Date getDateOfDeath() {
		return dateOfDeath;
	}

	public void setDateOfDeath(Date dateOfDeath) {
		this.dateOfDeath = dateOfDeath;
	}

	public Date getLockedFrom() {
		return lockedFrom;
	}

	public void setLockedFrom(Date lockedFrom) {
		this.lockedFrom = lockedFrom;
	}

	public String getEmployeePreferred() {
		return employeePreferred;
	}

	public void setEmployeePreferred(String employeePreferred) {
		this.employeePreferred = employeePreferred;
	}

	public int getTotalIndication() {
		return totalIndication;
	}

	public void setTotalIndication(int totalIndication) {
		this.totalIndication = totalIndication;
	}
	
	@Override
	public int compareTo(Person another) {
		// A null or non-Client argument returns 1, which places this client after it.
		if (another == null || !(another instanceof Client))
			return 1;
		
		int result = super.compareTo(another);
		if (result != 0)
			return result;

		// The number breaks ties only when the Person comparison returns 0.
		result = this.getNumber().compareTo(another.getNumber());
		
		return result;
	}
	
	@Override
	public String ToCSVString() {
		CSVStringBuilder builder = new CSVStringBuilder();

		// The Person CSV text is inserted raw, then the marital status id and the two formatted
		// dates are appended as extra columns and the row is ended.
		builder.AppendRawValue(super.ToCSVString());
		builder.AppendColumn(this.getMaritalStatusID());
		builder.AppendColumn(DateTime.FormatDateTime(this.getDateOfDeath()));
		builder.AppendColumn(DateTime.FormatDateTime(this.getLockedFrom()));
		builder.NewLine();
		
		return builder.toString();
	}
	
}
