/*
 * A plain holder of public fields for one client: own and partner name parts with prefixes and
 * postfixes, initials, phone numbers, email, SSN, gender, number, and lock, birth and death dates.
 * It has no behaviour, so unset fields stay null or zero.
 */
package mch.careware.android.Classes;

import java.util.Date;

public class InternalClient {

	public int Id;
	public int TotalIndication;

	public String Title;
	public String FirstName;
	public String PartnerNamePrefix;
	public String OwnNamePrefix;
	public String OwnName;
	public String PartnerName;
	public String OwnNamePostfix;
	public String PartnerNamePostfix;
	public String Initials;
	public String PartnerInitials;
	public String EmployeePreferred;
	public String PhoneNumber;
	public String PhoneNumberMobile;
	public String PhoneNumberWork;
	public String Email;
	public String Ssn;
	public Date Lockedfrom;
	public Date DateOfBirth;
	public Date DateOfDeath;
	public String Gender;
	public String Number;
	
}
