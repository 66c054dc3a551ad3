/*
 * Copies employee records between the app's local SQLite tables and in-memory Employee and Address
 * objects or JSON objects. Both SetEmployee overloads replace an employee's TBLEMPLOYEE and
 * TBLPERSON rows by deleting and reinserting them by person_id inside one DatabaseHelper
 * transaction. SetEmployeeAddresses likewise replaces a person's address links and removes old
 * addresses that no other person or location still uses. GetEmployee and GetEmployeeAddresses read
 * those rows back through the two SQL strings at the bottom, and they rely on those strings'
 * column order by index. Each writer pairs BeginTransaction with EndTransaction in finally, and
 * calls TransactionComplete only after all its writes have returned.
 */
package mch.careware.android.Adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.Classes.Address;
import mch.careware.android.Classes.Employee;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Extensions.DbDataReaderExtensions;
import mch.careware.android.Utils.BooleanUtils;
import mch.careware.android.Utils.Coalescer;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmployeeAdapter
{
	/**
	 * Writes an Employee object into TBLEMPLOYEE and TBLPERSON and returns the same reference it
	 * was given, so a null argument writes nothing and returns null. An SQLiteException is
	 * swallowed, so the caller gets the employee back whether or not the write succeeded.
	 */
	public static Employee SetEmployee( Context context, Employee employee )
	{
		if (employee != null)
		{
			DatabaseHelper databaseHelper = DatabaseHelper.getInstance( context );

			try
			{
				// The writes below run inside this transaction. TransactionComplete is reached
				// only when every delete and insert has returned, and EndTransaction in finally
				// closes the transaction on every path.
				databaseHelper.BeginTransaction();

				int employeeID = employee.getID();

				ContentValues employeeValues = new ContentValues();

				employeeValues.put( "person_id", employeeID );
				employeeValues.put( "employee_faxnumber", employee.getFax() );
				employeeValues.put( "employee_email_work", employee.getEmailWork() );

				// Deleting by person_id before inserting makes the insert act as a replace, so
				// saving the same employee twice leaves one row, not two.
				databaseHelper.Delete( "TBLEMPLOYEE", "person_id = " + employeeID );
				databaseHelper.Insert( "TBLEMPLOYEE", employeeValues );

				ContentValues personValues = new ContentValues();

				personValues.put( "person_id", employeeID );
				personValues.put( "person_gender", employee.getGender() );
				personValues.put( "person_title", employee.getTitle() );
				personValues.put( "person_initials", employee.getInitials() );
				// Date fields are stored as text produced by DateTime.FormatDateTime; GetEmployee
				// reads them back with TryParseDateTime.
				personValues.put( "person_dateofbirth", DateTime.FormatDateTime( employee.getDateOfBirth() ) );
				personValues.put( "person_phonenumber", employee.getPhoneNumber() );
				personValues.put( "person_phonenumber_mobile", employee.getPhoneNumberMobile() );
				personValues.put( "person_phonenumber_work", employee.getPhoneNumberWork() );
				personValues.put( "person_email", employee.getEmail() );
				personValues.put( "person_valid_from", DateTime.FormatDateTime( employee.getValidFrom() ) );
				personValues.put( "person_valid_to", DateTime.FormatDateTime( employee.getValidTo() ) );
				personValues.put( "person_bsn", employee.getBSN() );
				personValues.put( "person_firstname", employee.getFirstName() );
				personValues.put( "person_tag", employee.getTag() );
				personValues.put( "person_number", employee.getNumber() );
				personValues.put( "person_language_id", employee.getLanguageID() );
				personValues.put( "person_nationality_id", employee.getNationalityID() );
				personValues.put( "person_religion_id", employee.getReligionID() );
				personValues.put( "person_maritalstatus_id", employee.getMaritalStatusID() );
				personValues.put( "person_language_id", employee.getLanguageID() );
				personValues.put( "person_nationality_id", employee.getNationalityID() );
				personValues.put( "person_religion_id", employee.getReligionID() );
				personValues.put( "person_maritalstatus_id", employee.getMaritalStatusID() );
				personValues.put( "person_nickname", employee.GetNickname() );
				// The title format type goes through Coalescer.Coalesce with 1 as the fallback, so
				// the column gets 1 when the employee carries none.
				personValues.put( "person_title_formattype", Coalescer.Coalesce( employee.GetTitleFormattype(), 1 ) );
				personValues.put( "person_own_name", employee.GetOwnName() );
				personValues.put( "person_own_name_prefix", employee.GetOwnNamePrefix() );
				personValues.put( "person_own_name_postfix", employee.GetOwnNamePostfix() );
				personValues.put( "person_partner_name", employee.GetPartnerName() );
				personValues.put( "person_partner_name_prefix", employee.GetPartnerNamePrefix() );
				personValues.put( "person_partner_name_postfix", employee.GetPartnerNamePostfix() );
				personValues.put( "person_partner_initials", employee.GetPartnerInitials() );
				personValues.put( "person_created_on", DateTime.FormatDateTime( employee.GetCreatedOn() ) );
				personValues.put( "person_modified_on", DateTime.FormatDateTime( employee.GetModifiedOn() ) );

				databaseHelper.Delete( "TBLPERSON", "person_id = " + employeeID );
				databaseHelper.Insert( "TBLPERSON", personValues );

				// Marked only after the TBLPERSON insert, so a failure in either table leaves the
				// transaction unmarked when EndTransaction runs.
				databaseHelper.TransactionComplete();
			}
			catch (SQLiteException sqlException)
			{
			}
			finally
			{
				databaseHelper.EndTransaction();
			}
		}

		return employee;
	}

	/**
	 * Does the same replace of TBLEMPLOYEE and TBLPERSON as the object overload, but reads the
	 * fields straight from a JSON object and does nothing for null or empty input. "ID", "Title",
	 * "Initials" and "Number" use strict getters that throw JSONException when absent, while the
	 * rest use JSONUtils.optString or optInteger. A JSONException passes the catch, which names
	 * only SQLiteException, and an SQLiteException is rethrown. In both cases finally still ends
	 * the transaction without TransactionComplete having run.
	 */
	public static void SetEmployee( Context context, JSONObject jsonObjectEmployee )
			throws JSONException
	{
		if (!JSONUtils.isNullOrEmpty( jsonObjectEmployee ))
		{
			DatabaseHelper databaseHelper = DatabaseHelper.getInstance( context );

			try
			{
				databaseHelper.BeginTransaction();

				int employeeID = jsonObjectEmployee.getInt( "ID" );

				ContentValues employeeValues = new ContentValues();

				employeeValues.put( "person_id", employeeID );
				employeeValues.put( "employee_faxnumber", JSONUtils.optString( jsonObjectEmployee, "Fax" ) );
				employeeValues.put( "employee_email_work", JSONUtils.optString( jsonObjectEmployee, "EmailWork" ) );

				databaseHelper.Delete( "TBLEMPLOYEE", "person_id = " + employeeID );
				databaseHelper.Insert( "TBLEMPLOYEE", employeeValues );

				ContentValues personValues = new ContentValues();

				personValues.put( "person_id", employeeID );
				personValues.put( "person_gender", JSONUtils.optString( jsonObjectEmployee, "Gender" ) );
				// Title and Initials use getString, so a payload without them throws here, after
				// the TBLEMPLOYEE row has already been replaced inside the open transaction.
				personValues.put( "person_title", jsonObjectEmployee.getString( "Title" ) );
				personValues.put( "person_initials", jsonObjectEmployee.getString( "Initials" ) );
				// Dates are copied as the raw JSON strings, without the FormatDateTime step that
				// the object overload applies.
				personValues.put( "person_dateofbirth", JSONUtils.optString( jsonObjectEmployee, "DateOfBirth" ) );
				personValues.put( "person_phonenumber", JSONUtils.optString( jsonObjectEmployee, "PhoneNumber" ) );
				personValues.put( "person_phonenumber_mobile", JSONUtils.optString( jsonObjectEmployee, "PhoneNumberMobile" ) );
				personValues.put( "person_phonenumber_work", JSONUtils.optString( jsonObjectEmployee, "PhoneNumberWork" ) );
				personValues.put( "person_email", JSONUtils.optString( jsonObjectEmployee, "Email" ) );
				personValues.put( "person_valid_from", JSONUtils.optString( jsonObjectEmployee, "ValidFrom" ) );
				personValues.put( "person_valid_to", JSONUtils.optString( jsonObjectEmployee, "ValidTo" ) );
				personValues.put( "person_bsn", JSONUtils.optString( jsonObjectEmployee, "BSN" ) );
				personValues.put( "person_firstname", JSONUtils.optString( jsonObjectEmployee, "FirstName" ) );
				personValues.put( "person_tag", JSONUtils.optString( jsonObjectEmployee, "Tag" ) );
				personValues.put( "person_number", jsonObjectEmployee.getString( "Number" ) );

				// The extended person fields are written only when the payload has a "Nickname"
				// key. Otherwise those columns are left out of the inserted row, and because the
				// old row was deleted first, their earlier values are not kept.
				if (jsonObjectEmployee.has( "Nickname" ))
				{
					personValues.put( "person_language_id", JSONUtils.optInteger( jsonObjectEmployee, "LanguageID" ) );
					personValues.put( "person_nationality_id", JSONUtils.optInteger( jsonObjectEmployee, "NationalityID" ) );
					personValues.put( "person_religion_id", JSONUtils.optInteger( jsonObjectEmployee, "ReligionID" ) );
					personValues.put( "person_maritalstatus_id", JSONUtils.optInteger( jsonObjectEmployee, "MaritalStatusID" ) );
					personValues.put( "person_nickname", JSONUtils.optString( jsonObjectEmployee, "Nickname" ) );
					personValues.put( "person_title_formattype", JSONUtils.optInteger( jsonObjectEmployee, "TitleFormatType" ) );
					personValues.put( "person_own_name", JSONUtils.optString( jsonObjectEmployee, "OwnName" ) );
					personValues.put( "person_own_name_prefix", JSONUtils.optString( jsonObjectEmployee, "OwnNamePrefix" ) );
					personValues.put( "person_own_name_postfix", JSONUtils.optString( jsonObjectEmployee, "OwnNamePostfix" ) );
					personValues.put( "person_partner_name", JSONUtils.optString( jsonObjectEmployee, "PartnerName" ) );
					personValues.put( "person_partner_name_prefix", JSONUtils.optString( jsonObjectEmployee, "PartnerNamePrefix" ) );
					personValues.put( "person_partner_name_postfix", JSONUtils.optString( jsonObjectEmployee, "PartnerNamePostfix" ) );
					personValues.put( "person_partner_initials", JSONUtils.optString( jsonObjectEmployee, "PartnerInitials" ) );
					personValues.put( "person_created_on", JSONUtils.optString( jsonObjectEmployee, "CreatedOn" ) );
					personValues.put( "person_modified_on", JSONUtils.optString( jsonObjectEmployee, "ModifiedOn" ) );
				}

				databaseHelper.Delete( "TBLPERSON", "person_id = " + employeeID );
				databaseHelper.Insert( "TBLPERSON", personValues );

				databaseHelper.TransactionComplete();
			}
			catch (SQLiteException sqlException)
			{
				// Rethrown so the caller sees the database failure, after finally has ended the
				// transaction.
				throw sqlException;
			}
			finally
			{
				databaseHelper.EndTransaction();
			}
		}
	}

	/**
	 * Replaces the address set linked to personId with the addresses in the JSON array. A null or
	 * empty array returns before anything is touched, so an empty list leaves the existing links
	 * in place instead of clearing them. Each item needs "ID", "TypeMnemonic", "Street",
	 * "HouseNumber", "PostalCode", "City", "CountryMnemonic", "ValidFrom" and a boolean
	 * "KeyInformationNeeded". A missing one throws, the exception is rethrown, and the transaction
	 * ends without TransactionComplete.
	 */
	public static void SetEmployeeAddresses( int personId, JSONArray jsonArrayAddresses )
			throws Exception
	{
		if (JSONUtils.isNullOrEmpty( jsonArrayAddresses ))
			return;

		DatabaseHelper databaseHelper = DatabaseHelper.getInstance();

		try
		{
			databaseHelper.BeginTransaction();

			// The old address IDs must be collected before the next line deletes the link rows,
			// because afterwards the join table no longer records which addresses belonged to this
			// person.
			List<Integer> addressIDs = GetEmployeeAddressesIDList( personId );

			databaseHelper.Delete( "TBLPERSONADDRESS", "person_id = " + personId );

			// Remove the old addresses unless another person or a location still refers to them
			String sql = "address_id = %2$d AND address_id NOT IN (SELECT address_id FROM TBLPERSONADDRESS WHERE person_id != %1$d)" +
					" AND address_id NOT IN (SELECT address_id FROM TBLLOCATIONADDRESS)";
			// %1$d takes args[0], the person, and %2$d takes args[1], which the loop overwrites
			// with each old address ID. For person 7 with old addresses 3 and 5, the first pass
			// deletes address 3 only if no other person's link row and no TBLLOCATIONADDRESS row
			// names it. The second pass tries the same for 5.
			Object[] args = new Object[] { personId, null };

			for (int addressID : addressIDs)
			{
				args[ 1 ] = addressID;
				databaseHelper.Delete( "TBLADDRESS", sql, args );
			}

			// Each address in the array is inserted fresh, together with a new link row to this
			// person, after the old links have been cleared.
			for (int i = 0; i < jsonArrayAddresses.length(); i++)
			{
				JSONObject addressObject = jsonArrayAddresses.getJSONObject( i );
				int addressId = addressObject.getInt( "ID" );

				ContentValues addressValues = new ContentValues();

				addressValues.put( "address_id", addressId );
				addressValues.put( "addresstype_mnemonic", addressObject.getString( "TypeMnemonic" ) );
				addressValues.put( "address_street", addressObject.getString( "Street" ) );
				addressValues.put( "address_housenumber", addressObject.getString( "HouseNumber" ) );
				addressValues.put( "address_housenumber_postfix", JSONUtils.optString( addressObject, "HouseNumberPostfix" ) );
				addressValues.put( "address_postalcode", addressObject.getString( "PostalCode" ) );
				addressValues.put( "address_city", addressObject.getString( "City" ) );
				addressValues.put( "country_mnemonic", addressObject.getString( "CountryMnemonic" ) );
				addressValues.put( "country_name", JSONUtils.getString(addressObject, "Country" ) );
				addressValues.put( "address_valid_from", addressObject.getString( "ValidFrom" ) );
				addressValues.put( "address_valid_to", JSONUtils.getString(addressObject, "ValidTo" ) );
				addressValues.put( "addresskeyinformation_needed", addressObject.getBoolean( "KeyInformationNeeded" ) );
				addressValues.put( "addresskeyinformation_description", JSONUtils.optString( addressObject, "KeyInformationDescription" ) );

				databaseHelper.Insert( "TBLADDRESS", addressValues );

				ContentValues addressEmployeeValues = new ContentValues();

				addressEmployeeValues.put( "person_id", personId );
				addressEmployeeValues.put( "address_id", addressId );

				databaseHelper.Insert( "TBLPERSONADDRESS", addressEmployeeValues );
			}

			// Reached only when every address and link insert has returned, so a bad item halfway
			// through the array leaves the transaction unmarked.
			databaseHelper.TransactionComplete();
		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			databaseHelper.EndTransaction();
		}
	}

	/**
	 * Returns the address IDs linked to a person in TBLPERSONADDRESS, or an empty list when there
	 * are none. Any exception is rethrown after finally closes the cursor.
	 */
	private static List<Integer> GetEmployeeAddressesIDList( int personID )
			throws Exception
	{
		List<Integer> result = new ArrayList<>();

		DatabaseHelper databaseHelper = DatabaseHelper.getInstance();

		Cursor cursor = null;

		try
		{
			cursor = databaseHelper.Select( "SELECT address_id FROM TBLPERSONADDRESS WHERE person_id = " + personID );

			while (cursor.moveToNext())
			{
				result.add( cursor.getInt( 0 ) );
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Loads the addresses linked to an employee, ordered by address_id, mapping columns by
	 * position in GETEMPLOYEEADDRESSES. Any exception is swallowed, so the list holds whatever
	 * addresses were read before the failure, and it is empty if the query itself failed.
	 */
	public static List<Address> GetEmployeeAddresses( int employeeId )
	{
		List<Address> result = new ArrayList<>();

		DatabaseHelper databaseHelper = DatabaseHelper.getInstance();

		Cursor cursor = null;

		try
		{
			cursor = databaseHelper.Select( GETEMPLOYEEADDRESSES, employeeId );

			while (cursor.moveToNext())
			{
				Address address = new Address();

				address.setID( cursor.getInt( 0 ) );
				address.setTypeMnemonic( cursor.getString( 1 ) );
				address.setStreet( cursor.getString( 2 ) );
				address.setHousenumber( cursor.getString( 3 ) );

				// Nullable columns are copied only when present, so the setter is never called for
				// a NULL value and the Address keeps its own default.
				if (!cursor.isNull( 4 ))
					address.setHouseNumberPostfix( cursor.getString( 4 ) );

				address.setPostalCode( cursor.getString( 5 ) );

				if (!cursor.isNull( 6 ))
					address.setCity( cursor.getString( 6 ) );

				address.setCountry( cursor.getString( 7 ) );
				// valid_from is parsed with ParseDateTime, not the Try variant, so unparsable text
				// throws, and the catch below ends the loop.
				address.setValidFrom( DateTime.ParseDateTime( cursor.getString( 8 ) ) );
				// A null or blank valid_to means an open-ended address and becomes
				// DateTime.MaxDate() instead of being parsed.
				address.setValidTo( StringUtils.IsNullOrWhiteSpace( cursor.getString( 9 ) ) ? DateTime.MaxDate() : DateTime.ParseDateTime( cursor.getString( 9 ) ) );
				// The flag is read as text and interpreted by BooleanUtils.isTrue rather than read
				// with getInt.
				address.setKeyInformationNeeded( BooleanUtils.isTrue( cursor.getString( 10 ) ) );

				if (!StringUtils.IsNullOrWhiteSpace( cursor.getString( 11 ) ))
					address.setKeyInformationDescription( cursor.getString( 11 ) );

				// The column-count check guards index 12, country_mnemonic, the thirteenth column
				// in the select list, so a result with only twelve columns skips it instead of
				// failing.
				if (cursor.getColumnCount() > 12 && !cursor.isNull( 12 ))
					address.setCountryMnemonic( cursor.getString( 12 ) );

				result.add( address );
			}
		}
		catch (Exception ex)
		{
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Looks up one employee by person number. The query joins TBLPERSON with TBLEMPLOYEE, so a
	 * person without an employee row is not found. Returns null for a blank number, for no
	 * matching row, or after an SQLiteException, and when several rows match only the first is
	 * used.
	 */
	public static Employee GetEmployee( Context context, String employeeNumber )
	{
		Employee employee = null;

		if (!StringUtils.IsNullOrWhiteSpace( employeeNumber ))
		{
			Cursor cursor = null;

			try
			{
				DatabaseHelper databaseHelper = DatabaseHelper.getInstance( context );

				// EMPLOYEEINFORMATION takes a bare %s; Select quotes and escapes the number as text.
				cursor = databaseHelper.Select( EMPLOYEEINFORMATION, employeeNumber );

				// moveToNext is called once, so at most one row of the result is read.
				if (cursor != null)
				{
					if (cursor.moveToNext())
					{
						employee = new Employee();

						// Indexes 0 to 20 follow the order of EMPLOYEEINFORMATION's select list,
						// with 19 and 20 coming from TBLEMPLOYEE. Reordering that list means
						// changing these indexes too.
						employee.setID( cursor.getInt( 0 ) );
						employee.setGender( cursor.getString( 1 ) );
						employee.setTitle( cursor.getString( 2 ) );
						employee.setInitials( cursor.getString( 3 ) );
						// TryParseDateTime with a null fallback leaves the date unset when the
						// stored text cannot be parsed, instead of throwing.
						employee.setDateOfBirth( DateTime.TryParseDateTime( cursor.getString( 4 ), null ) );
						employee.setPhoneNumber( cursor.getString( 5 ) );
						employee.setPhoneNumberMobile( cursor.getString( 6 ) );
						employee.setPhoneNumberWork( cursor.getString( 7 ) );
						employee.setEmail( cursor.getString( 8 ) );
						employee.setValidFrom( DateTime.TryParseDateTime( cursor.getString( 9 ), null ) );
						employee.setValidTo( DateTime.TryParseDateTime( cursor.getString( 10 ), null ) );
						employee.setBSN( cursor.getString( 11 ) );
						employee.setFirstName( cursor.getString( 12 ) );
						employee.setTag( cursor.getString( 13 ) );
						employee.setNumber( cursor.getString( 14 ) );
						employee.setLanguageID( cursor.getInt( 15 ) );
						employee.setNationalityID( cursor.getInt( 16 ) );
						employee.setReligionID( cursor.getInt( 17 ) );
						employee.setMaritalStatusID( cursor.getInt( 18 ) );
						employee.setFax( cursor.getString( 19 ) );
						employee.setEmailWork( cursor.getString( 20 ) );
						// The remaining fields are read by column name through
						// DbDataReaderExtensions' nullable getters, so their position in the
						// select list does not matter.
						employee.SetNickname( DbDataReaderExtensions.GetNullableString( cursor, "person_nickname" ) );
						employee.SetTitleFormattype( DbDataReaderExtensions.GetNullableInt32( cursor, "person_title_formattype" ) );
						employee.SetOwnName( DbDataReaderExtensions.GetNullableString( cursor, "person_own_name" ) );
						employee.SetOwnNamePrefix( DbDataReaderExtensions.GetNullableString( cursor, "person_own_name_prefix" ) );
						employee.SetOwnNamePostfix( DbDataReaderExtensions.GetNullableString( cursor, "person_own_name_postfix" ) );
						employee.SetPartnerName( DbDataReaderExtensions.GetNullableString( cursor, "person_partner_name" ) );
						employee.SetPartnerNamePrefix( DbDataReaderExtensions.GetNullableString( cursor, "person_partner_name_prefix" ) );
						employee.SetPartnerNamePostfix( DbDataReaderExtensions.GetNullableString( cursor, "person_partner_name_postfix" ) );
						employee.SetPartnerInitials( DbDataReaderExtensions.GetNullableString( cursor, "person_partner_initials" ) );
						employee.SetCreatedOn( DbDataReaderExtensions.GetNullableDateTime( cursor, "person_created_on" ) );
						employee.SetModifiedOn( DbDataReaderExtensions.GetNullableDateTime( cursor, "person_modified_on" ) );
					}
				}
			}
			catch (SQLiteException sqlException)
			{
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}

		return employee;
	}

	/**
	 * Select list for GetEmployee with thirty-two columns. The first twenty-one are read by index
	 * and the eleven after them by name. The %s placeholder receives the employee number.
	 */
	private static String EMPLOYEEINFORMATION = "SELECT p.person_id, " +
			"p.person_gender, " +
			"p.person_title, " +
			"p.person_initials, " +
			"p.person_dateofbirth, " +
			"p.person_phonenumber, " +
			"p.person_phonenumber_mobile, " +
			"p.person_phonenumber_work, " +
			"p.person_email, " +
			"p.person_valid_from, " +
			"p.person_valid_to, " +
			"p.person_bsn, " +
			"p.person_firstname, " +
			"p.person_tag, " +
			"p.person_number, " +
			"p.person_language_id, " +
			"p.person_nationality_id, " +
			"p.person_religion_id, " +
			"p.person_maritalstatus_id, " +
			"e.employee_faxnumber, " +
			"e.employee_email_work, " +
			"p.person_nickname, " +
			"p.person_title_formattype, " +
			"p.person_own_name, " +
			"p.person_own_name_prefix, " +
			"p.person_own_name_postfix, " +
			"p.person_partner_name, " +
			"p.person_partner_name_prefix, " +
			"p.person_partner_name_postfix, " +
			"p.person_partner_initials, " +
			"p.person_created_on, " +
			"p.person_modified_on " +
			"FROM TBLPERSON AS p " +
			"INNER JOIN TBLEMPLOYEE AS e ON p.person_id = e.person_id " +
			"WHERE p.person_number = %s";

	/**
	 * Select list for GetEmployeeAddresses, read entirely by index 0 to 12, with %1$d replaced by
	 * the person_id. Column 7 is country_name, which the reader passes to setCountry.
	 * country_mnemonic stays last to match the column-count check in the reader.
	 */
	private static String GETEMPLOYEEADDRESSES = "SELECT a.address_id, " +
			"a.addresstype_mnemonic, " +
			"a.address_street, " +
			"a.address_housenumber, " +
			"a.address_housenumber_postfix, " +
			"a.address_postalcode, " +
			"a.address_city, " +
			"a.country_name, " +
			"a.address_valid_from, " +
			"a.address_valid_to, " +
			"a.addresskeyinformation_needed, " +
			"a.addresskeyinformation_description, " +
			"a.country_mnemonic " +
			"FROM TBLADDRESS as a " +
			"INNER JOIN TBLPERSONADDRESS AS pa ON pa.address_id = a.address_id " +
			"WHERE pa.person_id = %1$d ORDER BY a.address_id ASC";
}
