/*
 * Carries the identity, contact, validity, name-part and audit fields shared by every kind of
 * person, and is both serializable and comparable. The copy constructor takes each field straight
 * from another Person, passing the five date values through DateTime.ValueOf. compareTo looks only
 * at the title. ToCSVString turns a fixed subset of the fields into one CSV row through
 * CSVStringBuilder, with DateTime.FormatDateTime turning the three dates it writes into text. The
 * remaining methods each read or write one field with no checks.
 */
package mch.careware.android.Classes;

import java.io.Serializable;
import java.util.Date;

import mch.careware.android.Utils.CSVStringBuilder;
import mch.careware.android.Utils.Date.DateTime;

/**
 * The person data shared by Client, Employee and ContactPerson. Ordering is by title; subclasses
 * break ties by number.
 */
public abstract class Person implements Serializable, Comparable<Person>
{
	/**
	 * Fixed so that serialized Person data keeps loading while the class stays compatible;
	 * changing it makes Java reject earlier serialized forms with InvalidClassException.
	 */
	private static final long serialVersionUID = 3184625927036420381L;

	private int id;
	private String number;
	private int languageID;
	private int nationalityID;
	private int religionID;
	private int maritalStatusID;
	private String bsn;
	private String gender;
	private String title;
	private String initials;
	private String firstName;
	private String tag;
	private Date dateOfBirth;
	private String dateOfBirthValue;
	private String phoneNumber;
	private String phoneNumberMobile;
	private String phoneNumberWork;
	private String email;
	private Date validFrom;
	private Date validTo;
	/**
	 * There is no setter for this field, so only the copy constructor ever sets it; a Person built
	 * with the no-argument constructor keeps 0.
	 */
	private int currentAddress;
	private Boolean isOfMultipleBirth;
	private String nickname;
	/**
	 * An Integer rather than an int, so null can stand for no format type chosen.
	 */
	private Integer titleFormattype;
	private String ownName;
	private String ownNamePrefix;
	private String ownNamePostfix;
	private String partnerName;
	private String partnerNamePrefix;
	private String partnerNamePostfix;
	private String partnerInitials;
	/**
	 * The two audit times use DateTime, while the other date fields use java.util.Date, and they
	 * have their own capitalized Get and Set accessors.
	 */
	private DateTime createdOn;
	private DateTime modifiedOn;

	public Person()
	{
	}

	/**
	 * Reads the source's private fields directly rather than through its getters, so a subclass
	 * overriding a getter does not change what is copied.
	 */
	public Person(Person person)
	{
		// A null source leaves every field at its default.
		if (person != null)
		{
			this.id = person.id;
			this.number = person.number;
			this.languageID = person.languageID;
			this.nationalityID = person.nationalityID;
			this.religionID = person.religionID;
			this.maritalStatusID = person.maritalStatusID;
			this.bsn = person.bsn;
			this.gender = person.gender;
			this.title = person.title;
			this.initials = person.initials;
			this.firstName = person.firstName;
			this.tag = person.tag;
			// Only the dates go through DateTime.ValueOf; Strings, Integers and Booleans are
			// assigned as references, and because those types are immutable the copy still cannot
			// change the source's values.
			this.dateOfBirth = DateTime.ValueOf(person.dateOfBirth);
			this.dateOfBirthValue = person.dateOfBirthValue;
			this.phoneNumber = person.phoneNumber;
			this.phoneNumberMobile = person.phoneNumberMobile;
			this.phoneNumberWork = person.phoneNumberWork;
			this.email = person.email;
			this.validFrom = DateTime.ValueOf(person.validFrom);
			this.validTo = DateTime.ValueOf(person.validTo);
			this.currentAddress = person.currentAddress;
			this.isOfMultipleBirth = person.isOfMultipleBirth;
			this.nickname = person.nickname;
			this.titleFormattype = person.titleFormattype;
			this.ownName = person.ownName;
			this.ownNamePrefix = person.ownNamePrefix;
			this.ownNamePostfix = person.ownNamePostfix;
			this.partnerName = person.partnerName;
			this.partnerNamePrefix = person.partnerNamePrefix;
			this.partnerNamePostfix = person.partnerNamePostfix;
			this.partnerInitials = person.partnerInitials;
			this.createdOn = DateTime.ValueOf(person.createdOn);
			this.modifiedOn = DateTime.ValueOf(person.modifiedOn);
		}
	}

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public int getLanguageID() {
		return languageID;
	}

	public void setLanguageID(int languageID) {
		this.languageID = languageID;
	}

	public int getNationalityID() {
		return nationalityID;
	}

	public void setNationalityID(int nationalityID) {
		this.nationalityID = nationalityID;
	}

	public int getReligionID() {
		return religionID;
	}

	public void setReligionID(int religionID) {
		this.religionID = religionID;
	}

	public int getMaritalStatusID() {
		return maritalStatusID;
	}

	public void setMaritalStatusID(int maritalStatusID) {
		this.maritalStatusID = maritalStatusID;
	}

	public String getBSN() {
		return bsn;
	}

	public void setBSN(String bsn) {
		this.bsn = bsn;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getInitials() {
		return initials;
	}

	public void setInitials(String initials) {
		this.initials = initials;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public Date getDateOfBirth() {
		return dateOfBirth;
	}

	/**
	 * Stores the caller's Date object as given, without DateTime.ValueOf; setValidFrom and
	 * setValidTo do the same.
	 */
	public void setDateOfBirth(Date dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	/**
	 * The date of birth as display text, kept apart from the date itself.
	 */
	public String getDateOfBirthValue() {
		return dateOfBirthValue;
	}

	public void setDateOfBirthValue(String dateOfBirthValue) {
		this.dateOfBirthValue = dateOfBirthValue;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getPhoneNumberMobile() {
		return phoneNumberMobile;
	}

	public void setPhoneNumberMobile(String phoneNumberMobile) {
		this.phoneNumberMobile = phoneNumberMobile;
	}

	public String getPhoneNumberWork() {
		return phoneNumberWork;
	}

	public void setPhoneNumberWork(String phoneNumberWork) {
		this.phoneNumberWork = phoneNumberWork;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}

	public Date getValidTo() {
		return validTo;
	}

	public void setValidTo(Date validTo) {
		this.validTo = validTo;
	}

	/**
	 * The id of the person's current address, 0 when none is known.
	 */
	public int getCurrentAddress() {
		return currentAddress;
	}

	/**
	 * Null means unknown, which is kept apart from false.
	 */
	public Boolean getIsOfMultipleBirth() {
		return isOfMultipleBirth;
	}

	public void setIsOfMultipleBirth(Boolean isOfMultipleBirth) {
		this.isOfMultipleBirth = isOfMultipleBirth;
	}

	public String GetNickname() {
		return nickname;
	}

	public void SetNickname(String nickname) {
		this.nickname = nickname;
	}

	public Integer GetTitleFormattype() {
		return titleFormattype;
	}

	public void SetTitleFormattype(Integer titleFormattype) {
		this.titleFormattype = titleFormattype;
	}

	public String GetOwnName() {
		return ownName;
	}

	public void SetOwnName(String ownName) {
		this.ownName = ownName;
	}

	public String GetOwnNamePrefix() {
		return ownNamePrefix;
	}

	public void SetOwnNamePrefix(String ownNamePrefix) {
		this.ownNamePrefix = ownNamePrefix;
	}

	public String GetOwnNamePostfix() {
		return ownNamePostfix;
	}

	public void SetOwnNamePostfix(String ownNamePostfix) {
		this.ownNamePostfix = ownNamePostfix;
	}

	public String GetPartnerName() {
		return partnerName;
	}

	public void SetPartnerName(String partnerName) {
		this.partnerName = partnerName;
	}

	public String GetPartnerNamePrefix() {
		return partnerNamePrefix;
	}

	public void SetPartnerNamePrefix(String partnerNamePrefix) {
		this.partnerNamePrefix = partnerNamePrefix;
	}

	public String GetPartnerNamePostfix() {
		return partnerNamePostfix;
	}

	public void SetPartnerNamePostfix(String partnerNamePostfix) {
		this.partnerNamePostfix = partnerNamePostfix;
	}

	public String GetPartnerInitials() {
		return partnerInitials;
	}

	public void SetPartnerInitials(String partnerInitials) {
		this.partnerInitials = partnerInitials;
	}

	public DateTime GetCreatedOn() {
		return createdOn;
	}

	public void SetCreatedOn(DateTime createdOn) {
		this.createdOn = createdOn;
	}

	public DateTime GetModifiedOn() {
		return modifiedOn;
	}

	public void SetModifiedOn(DateTime modifiedOn) {
		this.modifiedOn = modifiedOn;
	}

	/**
	 * Orders by title. A null other sorts before this person, and a null title sorts before any
	 * other title.
	 */
	@Override
	public int compareTo(Person another)
	{
		if (another == null)
			return 1;

		// For titles null and "Mr" this returns -1, and the reverse call returns 1, so people
		// without a title gather at the front of a sorted list.
		if (this.title == null)
			return another.title == null ? 0 : -1;
		if (another.title == null)
			return 1;

		// String.compareTo compares character codes, so case counts: "Beta" sorts before "alpha"
		// because 'B' is 66 and 'a' is 97.
		return this.title.compareTo(another.title);
	}

	/**
	 * The person columns in fixed order: id, number, language, nationality, religion, BSN, gender,
	 * title, initials, first name, tag, date of birth, the three phone numbers, email, valid from
	 * and valid to. The marital status is left to the subclasses.
	 */
	public String ToCSVString()
	{
		// The column order is the order of the AppendColumn calls below, so moving or adding one
		// shifts every later column. Values come from the getters, not the fields, so a subclass
		// overriding a getter changes what is written.
		CSVStringBuilder sb = new CSVStringBuilder();
		sb.AppendColumn(getID());
		sb.AppendColumn(getNumber());
		// The numeric ids are passed on even when unset, as 0.
		sb.AppendColumn(getLanguageID());
		sb.AppendColumn(getNationalityID());
		sb.AppendColumn(getReligionID());
		sb.AppendColumn(getBSN());
		sb.AppendColumn(getGender());
		sb.AppendColumn(getTitle());
		sb.AppendColumn(getInitials());
		sb.AppendColumn(getFirstName());
		sb.AppendColumn(getTag());
		sb.AppendColumn(DateTime.FormatDateTime(getDateOfBirth()));
		sb.AppendColumn(getPhoneNumber());
		sb.AppendColumn(getPhoneNumberMobile());
		sb.AppendColumn(getPhoneNumberWork());
		sb.AppendColumn(getEmail());
		sb.AppendColumn(DateTime.FormatDateTime(getValidFrom()));
		// Nothing after valid to is written here: the date of birth text, current address,
		// multiple birth, nickname, title format type, own and partner name parts, partner
		// initials and the audit times stay out of the row.
		sb.AppendColumn(DateTime.FormatDateTime(getValidTo()));
		return sb.toString();
	}
}
