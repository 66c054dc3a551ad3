/*
 * Loads and stores a client's person record, contact persons and addresses in the local SQLite
 * database. The import path starts at InsertClientInfoOverview. It clears the client's contact
 * links and then runs three importers: clients, contact persons and addresses. Each importer
 * deletes and re-inserts rows by id inside its own nested transaction on the shared database. On
 * the read side, getClient maps one joined client/person row to a Client by column position, and
 * contactPersonInfo lists the linked contact persons. The address lookups combine the one
 * non-'ALT' address valid on a day with 'ALT' addresses valid at an exact moment or during a day.
 * Overloads without a Context use the global application context, and a null date falls back to
 * the current day or moment; read failures are swallowed and yield null or the list built so far.
 */
package mch.careware.android.Adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import mch.careware.android.Classes.Address;
import mch.careware.android.Classes.Client;
import mch.careware.android.Classes.ContactPerson;
import mch.careware.android.Classes.GeoCoordinates;
import mch.careware.android.Classes.InternalClient;
import mch.careware.android.Classes.PersonAddress;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Extensions.DbDataReaderExtensions;
import mch.careware.android.Global;
import mch.careware.android.Utils.AddressUtils;
import mch.careware.android.Utils.BooleanUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClientAdapter
{

    /**
     * Starts at the client's TBLPERSON row and follows TBLCLIENTCONTACTPERSON links to each
     * contact person's own TBLPERSON row and TBLCONTACTPERSON row. Results are sorted by contact
     * type name, then by title. contactPersonInfo reads the five columns by position (0 title, 1
     * phone, 2 type name, 3 mobile, 4 work), so reordering them here changes which setter gets
     * which value. %1$d takes the client's person id.
     */
    private static final String CONTACTPERSON_INFO = "select " +
            "cp.person_title, " +
            "cp.person_phonenumber, " +
            "cc.contacttype_name, " +
            "cp.person_phonenumber_mobile, " +
            "cp.person_phonenumber_work " +
            "FROM TBLPERSON as p " +
            "INNER JOIN TBLCLIENTCONTACTPERSON as ccp on p.person_id = ccp.client_id " +
            "INNER JOIN TBLPERSON as cp on cp.person_id = ccp.contactperson_id " +
            "INNER JOIN TBLCONTACTPERSON AS cc ON cp.person_id = cc.person_id " +
            "WHERE p.person_id = %1$d " +
            "ORDER BY cc.contacttype_name, cp.person_title";

    /**
     * Joins TBLCLIENT to TBLPERSON on person_id. getClient reads columns 0 to 22 by position, so
     * adding or moving a select item before person_nickname shifts every one of those indexes. The
     * columns from person_nickname onward are read by name. The field is not final, so it can be
     * reassigned at run time.
     */
    private static String SELECTCLIENTBYPERSONID =
            "SELECT " +
                    "p.person_id, " +
                    "c.client_date_of_death, " +
                    "c.client_locked_from, " +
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
                    "c.client_total_indication, " +
                    "c.client_preferredemployees, " +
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
                    "p.person_modified_on, " +
                    "p.IsOfMultipleBirth " +
                    "FROM TBLCLIENT as c " +
                    "INNER JOIN TBLPERSON as p ON p.person_id = c.person_id " +
                    "WHERE p.person_id = %1$d";

    /**
     * Finds 'ALT' addresses valid at one exact moment. The start is inclusive, the end is
     * exclusive, and a NULL address_valid_to counts as open-ended. Example: an address whose
     * valid_to is midnight of day D is excluded for any moment on day D. The query returns 13
     * columns and no geo columns, so readers of it never see coordinates. Rows come earliest start
     * first.
     */
    private static final String CLIENT_ALTERNATIVE_EXACT = "SELECT a.address_id, a.addresstype_mnemonic, a.address_street, " +
            "a.address_housenumber, a.address_housenumber_postfix, a.address_postalcode, " +
            "a.address_city, a.country_name, a.address_valid_from, a.address_valid_to, a.addresskeyinformation_needed, a.addresskeyinformation_description, a.country_mnemonic " +
            "FROM TBLPERSONADDRESS as pa INNER JOIN TBLADDRESS as a ON a.address_id = pa.address_id " +
            "WHERE pa.person_id = %1$d " +
            "AND (datetime(%2$s) >= datetime(a.address_valid_from) AND (a.address_valid_to IS NULL OR datetime(%2$s) < datetime(a.address_valid_to))) " +
            "AND addresstype_mnemonic = 'ALT' ORDER BY a.address_valid_from ASC";

    /**
     * Finds 'ALT' addresses valid during a day. date() drops the time part, so every comparison is
     * by calendar day, and the end day is inclusive here. A row matches in two ways: it starts on
     * a day between the two bounds, or it started on or before the first bound's day and has not
     * ended before that day. Example: an address valid until day D matches for day D, although
     * CLIENT_ALTERNATIVE_EXACT would reject it at a moment after D's start. The query returns 15
     * columns, including latitude and longitude.
     */
    private static final String CLIENT_ALTERNATIVE = "SELECT a.address_id, a.addresstype_mnemonic, a.address_street, " +
            "a.address_housenumber, a.address_housenumber_postfix, a.address_postalcode, " +
            "a.address_city, a.country_name, a.address_valid_from, a.address_valid_to, a.addresskeyinformation_needed, " +
            "a.addresskeyinformation_description, a.country_mnemonic, a.addressgeo_latitude, a.addressgeo_longitude " +
            "FROM TBLPERSONADDRESS as pa INNER JOIN TBLADDRESS as a ON a.address_id = pa.address_id " +
            "WHERE pa.person_id = %1$d " +
            "AND ( date(a.address_valid_from) BETWEEN date(%2$s) AND date(%3$s) OR (date(%2$s) >= date(a.address_valid_from) AND (a.address_valid_to IS NULL OR date(%2$s) <= date(a.address_valid_to))) ) " +
            "AND addresstype_mnemonic = 'ALT' ORDER BY a.address_valid_from ASC";

    /**
     * Finds the non-'ALT' address whose day range covers the tracked day. Both ends are inclusive,
     * and an open end is replaced by a far-future fallback inside IFNULL. With several matches,
     * LIMIT 1 keeps only the one that started earliest.
     */
    private static final String CONTACTPERSON_CLIENTADDRESS = "SELECT a.address_id, a.addresstype_mnemonic, a.address_street, " +
            "a.address_housenumber, a.address_housenumber_postfix, a.address_postalcode, " +
            "a.address_city, a.country_name, a.address_valid_from, a.address_valid_to, a.addresskeyinformation_needed, a.addresskeyinformation_description, " +
            "a.country_mnemonic, a.addressgeo_latitude, a.addressgeo_longitude " +
            "FROM TBLPERSONADDRESS as pa INNER JOIN TBLADDRESS as a ON a.address_id = pa.address_id " +
            "WHERE pa.person_id = %1$d " +
            "AND a.addresstype_mnemonic <> 'ALT' " +
            "AND date(%2$s) BETWEEN date(a.address_valid_from) AND date(IFNULL(a.address_valid_to, '2099-12-31T00:00:00')) " +
            "ORDER BY a.address_valid_from ASC " +
            "LIMIT 1";

    /**
     * Rows are read in query order. Any exception stops the loop, and the rows collected so far
     * are still returned. An empty list therefore means either no contacts or a failure on the
     * first row. The track argument plays no part in the query.
     */
    public static List<ContactPerson> contactPersonInfo(int clientId, Date track, Context context)
    {
        SQLiteDatabase woDatabase;
        Cursor cursor = null;

        List<ContactPerson> listContact = new ArrayList<>();

        try
        {
            woDatabase = DatabaseHelper.getInstance(context).getDatabase();

            String query = String.format(CONTACTPERSON_INFO
                    , clientId);

            cursor = woDatabase.rawQuery(query, null);

            while (cursor.moveToNext())
            {
                ContactPerson newContact = new ContactPerson();
                newContact.setTitle(cursor.getString(0));
                // setNumber receives the same person_phonenumber column that setPhoneNumber gets
                // below.
                newContact.setNumber(cursor.getString(1));
                newContact.setContactTypeName(cursor.getString(2));

                // The three phone setters run only when at least one of phone, mobile or work is
                // non-null. When all three are NULL, the ContactPerson keeps whatever defaults it
                // starts with.
                if (!cursor.isNull(1) || !cursor.isNull(3) || !cursor.isNull(4))
                {
                    newContact.setPhoneNumber(cursor.getString(1));
                    newContact.setPhoneNumberMobile(cursor.getString(3));
                    newContact.setPhoneNumberWork(cursor.getString(4));
                }
                listContact.add(newContact);

            }


        } catch (Exception ignored)
        {
        } finally
        {
            if (cursor != null)
                cursor.close();
        }

        return listContact;
    }

    /**
     * The contact links of this client are deleted here, before anything is imported, in one
     * transaction with the imports. The imports' own transactions nest in it, so if any of them
     * fails and rolls back, the delete and the other imports roll back too and the client keeps
     * what was stored before. A null overview still runs this delete and then imports nothing.
     */
    public static void InsertClientInfoOverview(Context context, JSONObject oClientInfoOverview, Integer client) {
        DatabaseHelper.getInstance().BeginTransaction();
        try {
            DatabaseHelper.getInstance().Delete("TBLCLIENTCONTACTPERSON", "client_id = " + Integer.toString(client));

            if(!JSONUtils.isNull(oClientInfoOverview)) {
                // A missing or null key skips only that importer; the others still run. The order
                // is clients, then contact persons, then addresses.
                if(!JSONUtils.isNull(oClientInfoOverview, "Clients"))
                    setClients(context, oClientInfoOverview.optJSONArray("Clients"));
                if(!JSONUtils.isNull(oClientInfoOverview, "ContactPersons"))
                    setContactPersons(context, oClientInfoOverview.optJSONArray("ContactPersons"));
                if(!JSONUtils.isNull(oClientInfoOverview, "PersonAddresses"))
                    setPersonAddresses(context, oClientInfoOverview.optJSONArray("PersonAddresses"));
            }
            // Commits only when no nested import ended unmarked.
            DatabaseHelper.getInstance().TransactionComplete();
        } finally {
            // Sits in finally so that the transaction is also closed when the delete or a JSON
            // check throws. In that case the exception skips TransactionComplete.
            DatabaseHelper.getInstance().EndTransaction();
        }
    }

    /**
     * Returns true when the import failed. All rows of one call share one transaction, and success
     * is marked only after every element is written. So one bad element undoes every row of this
     * call. Example: with three clients where the second lacks "Title", getString throws, the
     * catch sets hasError, and the first client's rows are not kept either. An element that is not
     * a JSON object makes optJSONObject return null, and the next line then throws into the same
     * catch.
     */
    private static boolean setClients(Context context, JSONArray clients)
    {
        SQLiteDatabase woDatabase = null;
        boolean hasError = false;
        long startTicks = new Date().getTime();
        try
        {
            woDatabase = DatabaseHelper.getInstance(context).getDatabase();

            woDatabase.beginTransaction();

            if (!JSONUtils.isNull(clients))
            {
                for (int i = 0; i < clients.length(); i++)
                {
                    JSONObject client = clients.optJSONObject(i);
                    ContentValues oClientValues = new ContentValues();
                    ContentValues oPersonValues = new ContentValues();

                    // getInt and getString throw when a key is missing or has the wrong type. This
                    // makes ID, TotalIndication, Title, Initials, ValidFrom and Number required.
                    // The JSONUtils getters and optString handle the other keys.
                    int personId = client.getInt("ID");

                    oClientValues.put("person_id", personId);
                    oClientValues.put("client_date_of_death", JSONUtils.optString(client, "DateOfDeath"));
                    oClientValues.put("client_locked_from", JSONUtils.optString(client, "LockedFrom"));
                    oClientValues.put("client_total_indication", client.getInt("TotalIndication"));
                    oClientValues.put("client_preferredemployees", JSONUtils.optString(client, "EmployeePreferred"));

                    oPersonValues.put("person_id", personId);
                    oPersonValues.put("person_gender", JSONUtils.getString(client, "Gender"));
                    oPersonValues.put("person_title", client.getString("Title"));
                    oPersonValues.put("person_initials", client.getString("Initials"));
                    oPersonValues.put("person_dateofbirth", JSONUtils.getString(client, "DateOfBirth"));
                    oPersonValues.put("person_phonenumber", JSONUtils.getString(client, "PhoneNumber"));
                    oPersonValues.put("person_phonenumber_mobile", JSONUtils.getString(client, "PhoneNumberMobile"));
                    oPersonValues.put("person_phonenumber_work", JSONUtils.getString(client, "PhoneNumberWork"));
                    oPersonValues.put("person_email", JSONUtils.getString(client, "Email"));
                    oPersonValues.put("person_valid_from", client.getString("ValidFrom"));
                    oPersonValues.put("person_valid_to", JSONUtils.getString(client, "ValidTo"));
                    oPersonValues.put("person_bsn", JSONUtils.getString(client, "BSN"));
                    oPersonValues.put("person_tag", JSONUtils.optString(client, "Tag"));
                    oPersonValues.put("person_firstname", JSONUtils.optString(client, "FirstName"));
                    oPersonValues.put("person_number", client.getString("Number"));
                    oPersonValues.put("person_language_id", JSONUtils.getInteger(client, "LanguageID"));
                    oPersonValues.put("person_nationality_id", JSONUtils.getInteger(client, "NationalityID"));
                    oPersonValues.put("person_religion_id", JSONUtils.getInteger(client, "ReligionID"));
                    oPersonValues.put("person_maritalstatus_id", JSONUtils.getInteger(client, "MaritalStatusID"));
                    // The extended name fields and the created/modified stamps are written only
                    // when the object has a "Nickname" key, even a null one. Without that key
                    // these columns are left out of the insert and take whatever the table gives
                    // them, so a stored value there is lost on re-import.
                    if (client.has("Nickname"))
                    {
                        oPersonValues.put("person_nickname", JSONUtils.optString(client, "Nickname"));
                        oPersonValues.put("person_title_formattype", JSONUtils.optInteger(client, "TitleFormatType"));
                        oPersonValues.put("person_own_name", JSONUtils.optString(client, "OwnName"));
                        oPersonValues.put("person_own_name_prefix", JSONUtils.optString(client, "OwnNamePrefix"));
                        oPersonValues.put("person_own_name_postfix", JSONUtils.optString(client, "OwnNamePostfix"));
                        oPersonValues.put("person_partner_name", JSONUtils.optString(client, "PartnerName"));
                        oPersonValues.put("person_partner_name_prefix", JSONUtils.optString(client, "PartnerNamePrefix"));
                        oPersonValues.put("person_partner_name_postfix", JSONUtils.optString(client, "PartnerNamePostfix"));
                        oPersonValues.put("person_partner_initials", JSONUtils.optString(client, "PartnerInitials"));
                        oPersonValues.put("person_created_on", JSONUtils.optString(client, "CreatedOn"));
                        oPersonValues.put("person_modified_on", JSONUtils.optString(client, "ModifiedOn"));
                    }
                    // The column is set three ways. A missing key leaves it out of the insert, an
                    // explicit JSON null stores SQL NULL, and any other value must parse as a
                    // boolean or the import fails.
                    if (client.has("IsOfMultipleBirth"))
                    {
                        if (client.isNull("IsOfMultipleBirth"))
                            oPersonValues.putNull("IsOfMultipleBirth");
                        else
                            oPersonValues.put("IsOfMultipleBirth", client.getBoolean("IsOfMultipleBirth"));
                    }

                    // Both rows are removed first, so a client sent again replaces the stored one
                    // instead of adding a second row for the same id. The client row is deleted
                    // before the person row and the person row is inserted before the client row.
                    // This keeps a person row present whenever a client row for it exists.
                    woDatabase.delete("TBLCLIENT", "person_id = " + personId, null);
                    woDatabase.delete("TBLPERSON", "person_id = " + personId, null);

                    woDatabase.insertOrThrow("TBLPERSON", null, oPersonValues);
                    woDatabase.insertOrThrow("TBLCLIENT", null, oClientValues);
                }
                // Reached with an empty array too. That writes nothing but still marks this level
                // clean. With a null array this line is skipped and the transaction ends unmarked.
                woDatabase.setTransactionSuccessful();
            }
        }
        catch (Exception ex)
        {
            hasError = true;
        }
        finally
        {
            if (woDatabase != null)
            {
                // Ends only when a transaction is open. The catch does not mark success, so ending
                // here after an exception discards this call's writes.
                if (woDatabase.inTransaction())
                    woDatabase.endTransaction();
            }
        }

        return hasError;
    }

    /**
     * Returns true when the import failed. It follows the same all-or-nothing pattern as
     * setClients, but it replaces three rows per contact person: the client link, the
     * contact-person row holding the type name, and the TBLPERSON row.
     */
    private static boolean setContactPersons(Context context, JSONArray cps)
    {
        SQLiteDatabase woDatabase = null;
        boolean hasError = false;
        long startTicks = new Date().getTime();

        try
        {
            woDatabase = DatabaseHelper.getInstance(context).getDatabase();

            woDatabase.beginTransaction();

            if (!JSONUtils.isNull(cps))
            {
                for (int i = 0; i < cps.length(); i++)
                {
                    JSONObject cp = cps.optJSONObject(i);
                    ContentValues oClientCPValues = new ContentValues();
                    ContentValues oContactPersonValues = new ContentValues();
                    ContentValues oPersonValues = new ContentValues();

                    int contactPersonId = cp.getInt("ID");
                    // ClientPersonID is the only place that ties the contact person to a client.
                    // It is required, and getInt throws when it is missing.
                    int clientId = cp.getInt("ClientPersonID");

                    // client - contactperson
                    oClientCPValues.put("contactperson_id", contactPersonId);
                    oClientCPValues.put("client_id", clientId);

                    // contactperson
                    oContactPersonValues.put("person_id", contactPersonId);
                    oContactPersonValues.put("contacttype_name", cp.getString("ContactTypeName"));

                    oPersonValues.put("person_id", contactPersonId);
                    oPersonValues.put("person_number", cp.getString("Number"));
                    oPersonValues.put("person_gender", JSONUtils.getString(cp, "Gender"));
                    oPersonValues.put("person_title", cp.getString("Title"));
                    oPersonValues.put("person_initials", cp.getString("Initials"));
                    oPersonValues.put("person_phonenumber", JSONUtils.getString(cp, "PhoneNumber"));
                    oPersonValues.put("person_phonenumber_mobile", JSONUtils.getString(cp, "PhoneNumberMobile"));
                    oPersonValues.put("person_phonenumber_work", JSONUtils.getString(cp, "PhoneNumberWork"));
                    oPersonValues.put("person_email", JSONUtils.getString(cp, "Email"));
                    oPersonValues.put("person_valid_from", cp.getString("ValidFrom"));
                    oPersonValues.put("person_valid_to", JSONUtils.getString(cp, "ValidTo"));
                    // More is gated on "Nickname" here than in setClients. Date of birth, BSN,
                    // tag, first name and the four lookup ids are written only when the key
                    // exists, together with the name fields.
                    if (cp.has("Nickname"))
                    {
                        oPersonValues.put("person_dateofbirth", JSONUtils.getString(cp, "DateOfBirth"));
                        oPersonValues.put("person_bsn", JSONUtils.getString(cp, "BSN"));
                        oPersonValues.put("person_tag", JSONUtils.optString(cp, "Tag"));
                        oPersonValues.put("person_firstname", JSONUtils.optString(cp, "FirstName"));
                        oPersonValues.put("person_language_id", JSONUtils.getInteger(cp, "LanguageID"));
                        oPersonValues.put("person_nationality_id", JSONUtils.getInteger(cp, "NationalityID"));
                        oPersonValues.put("person_religion_id", JSONUtils.getInteger(cp, "ReligionID"));
                        oPersonValues.put("person_maritalstatus_id", JSONUtils.getInteger(cp, "MaritalStatusID"));
                        oPersonValues.put("person_nickname", JSONUtils.optString(cp, "Nickname"));
                        oPersonValues.put("person_title_formattype", JSONUtils.optInteger(cp, "TitleFormatType"));
                        oPersonValues.put("person_own_name", JSONUtils.optString(cp, "OwnName"));
                        oPersonValues.put("person_own_name_prefix", JSONUtils.optString(cp, "OwnNamePrefix"));
                        oPersonValues.put("person_own_name_postfix", JSONUtils.optString(cp, "OwnNamePostfix"));
                        oPersonValues.put("person_partner_name", JSONUtils.optString(cp, "PartnerName"));
                        oPersonValues.put("person_partner_name_prefix", JSONUtils.optString(cp, "PartnerNamePrefix"));
                        oPersonValues.put("person_partner_name_postfix", JSONUtils.optString(cp, "PartnerNamePostfix"));
                        oPersonValues.put("person_partner_initials", JSONUtils.optString(cp, "PartnerInitials"));
                        oPersonValues.put("person_created_on", JSONUtils.optString(cp, "CreatedOn"));
                        oPersonValues.put("person_modified_on", JSONUtils.optString(cp, "ModifiedOn"));
                    }

                    // The link delete matches on contactperson_id alone. It therefore removes this
                    // contact person's links to every client, and only the one link to
                    // ClientPersonID is inserted again below.
                    woDatabase.delete("TBLCLIENTCONTACTPERSON", "contactperson_id = " + contactPersonId, null);
                    woDatabase.delete("TBLCONTACTPERSON", "person_id = " + contactPersonId, null);
                    woDatabase.delete("TBLPERSON", "person_id = " + contactPersonId, null);

                    woDatabase.insertOrThrow("TBLCLIENTCONTACTPERSON", null, oClientCPValues);
                    woDatabase.insertOrThrow("TBLCONTACTPERSON", null, oContactPersonValues);
                    woDatabase.insertOrThrow("TBLPERSON", null, oPersonValues);
                }

                // Marks success only after all contact persons are written. A null array skips
                // this, and the transaction ends unmarked.
                woDatabase.setTransactionSuccessful();
            }
        }
        catch (Exception ex)
        {
            hasError = true;
        }
        finally
        {
            if (woDatabase != null)
            {
                if (woDatabase.inTransaction())
                    woDatabase.endTransaction();
            }
        }

        return hasError;
    }

    /**
     * Returns true when the import failed. Each element replaces one TBLADDRESS row and its
     * TBLPERSONADDRESS link, keyed by the address id, and all of them sit in one transaction
     * marked successful only at the end.
     */
    private static boolean setPersonAddresses(Context context, JSONArray addresses)
    {
        SQLiteDatabase woDatabase = null;
        boolean hasError = false;

        long startTicks = new Date().getTime();

        try
        {
            woDatabase = DatabaseHelper.getInstance(context).getDatabase();

            woDatabase.beginTransaction();

            if (!JSONUtils.isNull(addresses))
            {
                for (int i = 0; i < addresses.length(); i++)
                {
                    JSONObject address = addresses.optJSONObject(i);
                    JSONObject coordinates;
                    ContentValues oAddressValues = new ContentValues();
                    ContentValues oPersonAddressValues = new ContentValues();

                    int addressId = address.getInt("ID");

                    // person - address
                    oPersonAddressValues.put("person_id", address.getInt("PersonID"));
                    oPersonAddressValues.put("address_id", addressId);

                    // address
                    oAddressValues.put("address_id", addressId);
                    oAddressValues.put("addresstype_mnemonic", address.getString("TypeMnemonic"));
                    oAddressValues.put("address_street", address.getString("Street"));
                    oAddressValues.put("address_housenumber", address.getString("HouseNumber"));
                    oAddressValues.put("address_housenumber_postfix", JSONUtils.getString(address, "HouseNumberPostfix"));
                    oAddressValues.put("address_postalcode", address.getString("PostalCode"));
                    oAddressValues.put("address_city", address.getString("City"));
                    oAddressValues.put("country_name", JSONUtils.getString(address, "Country"));
                    oAddressValues.put("country_mnemonic", JSONUtils.optString(address, "CountryMnemonic"));
                    oAddressValues.put("address_valid_from", address.getString("ValidFrom"));
                    oAddressValues.put("address_valid_to", JSONUtils.getString(address, "ValidTo"));
                    // Stored as the text from getString. The readers turn it back into a boolean
                    // through BooleanUtils.isTrue.
                    oAddressValues.put("addresskeyinformation_needed", address.getString("KeyInformationNeeded"));
                    oAddressValues.put("addresskeyinformation_description", JSONUtils.getString(address, "KeyInformationDescription"));

                    // Coordinates are written only when the key exists. Once it does, Latitude and
                    // Longitude are both required, because getDouble throws when either is
                    // missing, and that fails the whole import.
                    if (address.has("Coordinates"))
                    {
                        coordinates = address.getJSONObject("Coordinates");
                        oAddressValues.put("addressgeo_latitude", coordinates.getDouble("Latitude"));
                        oAddressValues.put("addressgeo_longitude", coordinates.getDouble("Longitude"));
                    }

                    // The link is deleted by address_id and not by person. An address that comes
                    // back with a different PersonID therefore ends up linked only to the new
                    // owner.
                    woDatabase.delete("TBLPERSONADDRESS", "address_id = " + addressId, null);
                    woDatabase.delete("TBLADDRESS", "address_id = " + addressId, null);

                    woDatabase.insertOrThrow("TBLPERSONADDRESS", null, oPersonAddressValues);
                    woDatabase.insertOrThrow("TBLADDRESS", null, oAddressValues);
                }

                woDatabase.setTransactionSuccessful();
            }
        }
        catch (Exception ex) {
            hasError = true;
        }
        finally
        {
            if (woDatabase != null)
            {
                if (woDatabase.inTransaction())
                    woDatabase.endTransaction();
            }
        }

        return hasError;
    }

    /**
     * Resolves the database through the global application context.
     */
    public static Client getClient(int personId)
    {

        return getClient(Global.getGlobalApplicationContext(), personId);
    }

    /**
     * The id is passed on as a person id. Returns null when the client is not found or could not
     * be read.
     */
    public static InternalClient getClientExtended(int customerId)
    {
        Client client = getClient(customerId);
        if (client == null)
            return null;

        // Copies only the number, the name, title, gender, date of birth and the contact fields.
        // Date of death, validity dates and lookup ids are not carried over.
        InternalClient result = new InternalClient();
        result.Number = client.getNumber();
        result.Title = client.getTitle();
        result.Email = client.getEmail();
        result.DateOfBirth = client.getDateOfBirth();
        result.Gender = client.getGender();
        result.Initials = client.getInitials();
        result.FirstName = client.getFirstName();
        result.OwnName = client.GetOwnName();
        result.OwnNamePrefix = client.GetOwnNamePrefix();
        result.OwnNamePostfix = client.GetOwnNamePostfix();
        result.PartnerName = client.GetPartnerName();
        result.PartnerInitials = client.GetPartnerInitials();
        result.PartnerNamePrefix = client.GetPartnerNamePrefix();
        result.PartnerNamePostfix = client.GetPartnerNamePostfix();
        // Ssn receives the value stored as BSN.
        result.Ssn = client.getBSN();
        result.PhoneNumber = client.getPhoneNumber();
        result.PhoneNumberWork = client.getPhoneNumberWork();
        result.PhoneNumberMobile = client.getPhoneNumberMobile();

        return result;
    }

    /**
     * Gets the client with the given person id
     *
     * @param context  current context
     * @param personId ID of the person that is the client
     * @return the client, or null if it is not found or could not be read
     */
    public static Client getClient(Context context, int personId)
    {
        Cursor cursor = null;
        Client returnObject = null;
        try
        {
            // The query is run with the person id as its argument.
            cursor = DatabaseHelper.getInstance().Select(SELECTCLIENTBYPERSONID, personId);
            // Only the first row is read. With no row, null is returned.
            if (cursor.moveToFirst())
            {
                returnObject = new Client();
                returnObject.setID(cursor.getInt(0));
                // Columns 1 to 22 are set only when non-null, so a NULL column leaves that Client
                // property at its default.
                if (!cursor.isNull(1))
                    returnObject.setDateOfDeath(DateTime.ParseDateTime(cursor.getString(1)));
                if (!cursor.isNull(2))
                    returnObject.setLockedFrom(DateTime.ParseDateTime(cursor.getString(2)));
                if (!cursor.isNull(3))
                    returnObject.setGender(cursor.getString(3));
                if (!cursor.isNull(4))
                    returnObject.setTitle(cursor.getString(4));
                if (!cursor.isNull(5))
                    returnObject.setInitials(cursor.getString(5));
                if (!cursor.isNull(6))
                {
                    final String rawDate = cursor.getString(6);
                    // The date of birth is kept in two forms. One is a display text from
                    // DateTime.getDateOfBirthText. The other is a Date parsed below.
                    final String dayString = DateTime.getDateOfBirthText(rawDate);
                    returnObject.setDateOfBirthValue(dayString);
                    // The pattern is parsed in UTC. A stored value that does not fit it throws
                    // ParseException, and the catch then discards the whole client.
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.sss");
                    df.setTimeZone(TimeZone.getTimeZone("UTC"));
                    returnObject.setDateOfBirth(df.parse(rawDate));
                }
                if (!cursor.isNull(7))
                    returnObject.setPhoneNumber(cursor.getString(7));
                if (!cursor.isNull(8))
                    returnObject.setPhoneNumberMobile(cursor.getString(8));
                if (!cursor.isNull(9))
                    returnObject.setPhoneNumberWork(cursor.getString(9));
                if (!cursor.isNull(10))
                    returnObject.setEmail(cursor.getString(10));
                if (!cursor.isNull(11))
                    returnObject.setValidFrom(DateTime.ParseDateTime(cursor.getString(11)));
                if (!cursor.isNull(12))
                    returnObject.setValidTo(DateTime.ParseDateTime(cursor.getString(12)));
                if (!cursor.isNull(13))
                    returnObject.setBSN(cursor.getString(13));
                if (!cursor.isNull(14))
                    returnObject.setFirstName(cursor.getString(14));
                if (!cursor.isNull(15))
                    returnObject.setTag(cursor.getString(15));
                if (!cursor.isNull(16))
                    returnObject.setNumber(cursor.getString(16));
                if (!cursor.isNull(17))
                    returnObject.setLanguageID(cursor.getInt(17));
                if (!cursor.isNull(18))
                    returnObject.setNationalityID(cursor.getInt(18));
                if (!cursor.isNull(19))
                    returnObject.setReligionID(cursor.getInt(19));
                if (!cursor.isNull(20))
                    returnObject.setMaritalStatusID(cursor.getInt(20));
                if (!cursor.isNull(21))
                    returnObject.setTotalIndication(cursor.getInt(21));
                if (!cursor.isNull(22))
                    returnObject.setEmployeePreferred(cursor.getString(22));
                // From here on, columns are looked up by name rather than by position, so these
                // reads do not depend on the select order.
                returnObject.SetNickname(DbDataReaderExtensions.GetNullableString(cursor, "person_nickname"));
                returnObject.SetTitleFormattype(DbDataReaderExtensions.GetNullableInt32(cursor, "person_title_formattype"));
                returnObject.SetOwnName(DbDataReaderExtensions.GetNullableString(cursor, "person_own_name"));
                returnObject.SetOwnNamePrefix(DbDataReaderExtensions.GetNullableString(cursor, "person_own_name_prefix"));
                returnObject.SetOwnNamePostfix(DbDataReaderExtensions.GetNullableString(cursor, "person_own_name_postfix"));
                returnObject.SetPartnerName(DbDataReaderExtensions.GetNullableString(cursor, "person_partner_name"));
                returnObject.SetPartnerNamePrefix(DbDataReaderExtensions.GetNullableString(cursor, "person_partner_name_prefix"));
                returnObject.SetPartnerNamePostfix(DbDataReaderExtensions.GetNullableString(cursor, "person_partner_name_postfix"));
                returnObject.SetPartnerInitials(DbDataReaderExtensions.GetNullableString(cursor, "person_partner_initials"));
                returnObject.SetCreatedOn(DbDataReaderExtensions.GetNullableDateTime(cursor, "person_created_on"));
                returnObject.SetModifiedOn(DbDataReaderExtensions.GetNullableDateTime(cursor, "person_modified_on"));
                // Checks that the column exists before reading it. A NULL value leaves the
                // Client's own default in place.
                if (DbDataReaderExtensions.HasField(cursor, "IsOfMultipleBirth"))
                {
                    Boolean value = DbDataReaderExtensions.GetNullableBoolean(cursor, "IsOfMultipleBirth");
                    if (value != null)
                        returnObject.setIsOfMultipleBirth(value);
                }
            }
        }
        catch (Exception ex)
        {
            // a partly read client is not returned
            returnObject = null;
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return returnObject;
    }


    /**
     * Gets all the addresses of the client, including alternative addresses
     *
     * @param personId ID for person for which we want to retrieve addresses
     * @return a list that contains all addresses for the client
     */
    public static List<Address> getClientAddresses(int personId)
    {
        // Uses today as the tracked day.
        return getClientAddresses(personId, DateTime.Today());
    }

    /**
     * Gets all the addresses of the client, including alternative addresses
     *
     * @param personId ID for person for which we want to retrieve addresses
     * @param track    Specified date to get addresses
     * @return a list that contains all addresses for the client
     */
    public static List<Address> getClientAddresses(int personId, Date track)
    {
        // A null day falls back to today.
        if (track == null)
            track = DateTime.Today();

        Global global = Global.getGlobalApplicationContext();
        // Gets the 'ALT' addresses for the whole day. The main address is then put at index 0, so
        // when a main address exists it always comes first, followed by the alternatives in start
        // order.
        List<Address> addresses = getAlternativeAddresses(global, personId, track);
        Address clientAddress = getClientAddress(global, personId, track);
        if (clientAddress != null)
            addresses.add(0, clientAddress);

        return addresses;
    }

    /**
     * Get person address
     *
     * @param personId ID for person for which we want to retrieve address
     * @param track    Date for which we want to retrieve address
     * @return the non-alternative address of the client, or null if none is found
     */
    public static PersonAddress getClientAddress(int personId, Date track)
    {
        return getClientAddress(Global.getGlobalApplicationContext(), personId, track);
    }

    /**
     * Get client address
     *
     * @param context  Context for which we want to create a database helper
     * @param personId ID for person for which we want to retrieve address
     * @param track    Date for which we want to retrieve address
     * @return the non-alternative address of the client, or null if none is found
     */
    public static PersonAddress getClientAddress(Context context, int personId, Date track)
    {
        PersonAddress returnValue = null;
        Cursor cursor = null;
        // A null date falls back to DateTime.CurrentDate.
        if (track == null)
            track = DateTime.CurrentDate();

        try
        {
            // Returns at most one row, because the query ends in LIMIT 1.
            cursor = DatabaseHelper.getInstance(context).Select(CONTACTPERSON_CLIENTADDRESS, personId, DateTime.FormatDateTime(track));
            if (cursor.moveToFirst())
            {
                returnValue = new PersonAddress();
                returnValue.setID(cursor.getInt(0));
                returnValue.setPersonID(personId);
                returnValue.setTypeMnemonic(cursor.getString(1));
                returnValue.setStreet(cursor.getString(2));
                returnValue.setHousenumber(cursor.getString(3));

                if (!cursor.isNull(4))
                    returnValue.setHouseNumberPostfix(cursor.getString(4));

                returnValue.setPostalCode(cursor.getString(5));

                if (!cursor.isNull(6))
                    returnValue.setCity(cursor.getString(6));

                returnValue.setCountry(cursor.getString(7));
                returnValue.setValidFrom(DateTime.ParseDateTime(cursor.getString(8)));
                // A NULL or blank valid-to is treated as open-ended and stored as
                // DateTime.MaxDate.
                returnValue.setValidTo(StringUtils.IsNullOrWhiteSpace(cursor.getString(9)) ? DateTime.MaxDate() : DateTime.ParseDateTime(cursor.getString(9)));
                returnValue.setKeyInformationNeeded(BooleanUtils.isTrue(cursor.getString(10)));

                if (!StringUtils.IsNullOrWhiteSpace(cursor.getString(11)))
                    returnValue.setKeyInformationDescription(cursor.getString(11));

                // This query returns 15 columns, so both width checks pass. They let the same
                // reading code accept a narrower result without failing.
                if (cursor.getColumnCount() > 12 && !cursor.isNull(12))
                    returnValue.setCountryMnemonic(cursor.getString(12));

                // Coordinates are kept only when both values are strictly positive. A zero, which
                // is what a NULL geo column would give, leaves them unset, and so does any
                // negative latitude or longitude.
                if (cursor.getColumnCount() > 14
                        && !cursor.isNull(13)
                        && !cursor.isNull(14)
                        && cursor.getDouble(13) > 0
                        && cursor.getDouble(14) > 0)
                {
                    GeoCoordinates coords = new GeoCoordinates();
                    coords.SetLatitude(cursor.getDouble(13));
                    coords.SetLongitude(cursor.getDouble(14));
                    returnValue.SetCoordinates(coords);
                }

            }
        } catch (Exception ignored)
        {
        } finally
        {
            // We should always close a cursor.
            if (cursor != null)
                cursor.close();
        }

        return returnValue;
    }

    public static List<Address> getAlternativeAddresses(int clientId)
    {
        // Uses the current date as the day to match.
        return getAlternativeAddresses(Global.getGlobalApplicationContext(), clientId, DateTime.CurrentDate());
    }

    /**
     * Gets the alternative address of the client
     *
     * @param clientId ID for client for which we want to retrieve alternative addresses
     * @param expDate  Date for which the alternative address needs to be retrieved
     * @return A list that contains all the alternative addresses for the client
     */
    public static List<Address> getAlternativeAddresses(int clientId, Date expDate)
    {
        return getAlternativeAddresses(Global.getGlobalApplicationContext(), clientId, expDate);
    }

    /**
     * Gets the alternative address of the client
     *
     * @param personId ID for client for which we want to retrieve alternative addresses
     * @param expDate  Date for which the alternative address needs to be retrieved
     * @return A list that contains all the alternative addresses for the client
     */
    public static List<Address> getAlternativeAddressesExact(int personId, Date expDate)
    {
        return getAlternativeAddressesExact(Global.getGlobalApplicationContext(), personId, expDate);
    }

    /**
     * Calls with ignoreDates false, so the list holds at most two entries: first the earliest
     * 'ALT' address valid at the exact moment, then the main address for the tracked day. Example:
     * when an 'ALT' address is valid at that moment it is returned, even though a main address
     * also exists.
     */
    public static Address getClientAddress(int clientId, Date trackedDate, Date exactTrackedDate)
    {
        List<Address> addresses = getAllClientAddresses(clientId, trackedDate, exactTrackedDate, false);
        if (addresses == null || addresses.size() == 0)
            return null;

        return addresses.get(0);
    }

    public static List<Address> getAllClientAddresses(int clientId, Date trackedDate, Date exactTrackedDate)
    {
        // Passes true, so 'ALT' addresses valid during the tracked day are added as well.
        return getAllClientAddresses(clientId, trackedDate, exactTrackedDate, true);
    }

    /**
     * Returns all addresses for the current client.
     *
     * @param clientId         ID for client for which we want to retrieve addresses
     * @param trackedDate      Date for which client address needs to be retrieved
     * @param exactTrackedDate Exact Date time for which alternative address/clientaddress is active
     * @return a list with the addresses of the client
     */
    public static List<Address> getAllClientAddresses(int clientId, Date trackedDate, Date exactTrackedDate, boolean ignoreDates)
    {
        // The result is built in a fixed order. The entry at index 0 is an 'ALT' address only when
        // one is valid at the exact moment.
        final List<Address> result = new ArrayList<>();
        List<Address> alternativeAddresses;

        // Only the first row of the exact query is taken, which is the one with the earliest
        // valid_from.
        alternativeAddresses = getAlternativeAddressesExact(clientId, exactTrackedDate);
        if (alternativeAddresses != null && alternativeAddresses.size() > 0)
            result.add(alternativeAddresses.get(0));

        // Goes through the PersonAddress overload, so a null trackedDate becomes the current date
        // there.
        Address clientAddress = getClientAddress(clientId, trackedDate);
        if (clientAddress != null)
            result.add(clientAddress);

        if (ignoreDates)
        {
            // The day's 'ALT' addresses are merged in through AddressUtils.AddUniqueAddressesInto.
            // The list can therefore hold alternatives that are valid that day but not at the
            // exact moment.
            alternativeAddresses = getAlternativeAddresses(clientId, trackedDate);
            AddressUtils.AddUniqueAddressesInto(alternativeAddresses, result);
        }

        return result;
    }

    /**
     * Gets the alternative address of the client
     *
     * @param context  Context for which we want to create a database helper
     * @param clientId ID for client for which we want to retrieve alternative addresses
     * @param expDate  Date for which the alternative address needs to be retrieved
     * @return A list that contains all the alternative addresses for the client
     */
    public static List<Address> getAlternativeAddresses(Context context, int clientId, Date expDate)
    {
        Cursor cursor = null;
        Address item;
        //First, create a list that will contain all the addresses for the client
        List<Address> returnList = new ArrayList<>();
        // A null date falls back to DateTime.CurrentDate.
        if (expDate == null)
            expDate = DateTime.CurrentDate();

        try
        {
            //Get the cursor that will read out all the records from the
            //database and then looping through the cursor
            cursor = DatabaseHelper.getInstance(context).Select(CLIENT_ALTERNATIVE, clientId, DateTime.FormatDateTime(DateTime.getDate(expDate)), DateTime.FormatDateTime(DateTime.AddMinutes(DateTime.getDate(expDate), 24 * 60 - 1)));
            while (cursor.moveToNext())
            {
                item = new PersonAddress();
                item.setID(cursor.getInt(0));
                item.setTypeMnemonic(cursor.getString(1));
                item.setStreet(cursor.getString(2));
                item.setHousenumber(cursor.getString(3));

                if (!cursor.isNull(4))
                    item.setHouseNumberPostfix(cursor.getString(4));

                item.setPostalCode(cursor.getString(5));

                if (!cursor.isNull(6))
                    item.setCity(cursor.getString(6));

                item.setCountry(cursor.getString(7));
                item.setValidFrom(DateTime.ParseDateTime(cursor.getString(8)));
                // Only SQL NULL counts as open-ended here and becomes MaxDate. getClientAddress
                // also treats blank text that way.
                item.setValidTo(cursor.isNull(9) ? DateTime.MaxDate() : DateTime.ParseDateTime(cursor.getString(9)));
                item.setKeyInformationNeeded(BooleanUtils.isTrue(cursor.getString(10)));

                if (!StringUtils.IsNullOrWhiteSpace(cursor.getString(11)))
                    item.setKeyInformationDescription(cursor.getString(11));

                if (cursor.getColumnCount() > 12 && !cursor.isNull(12))
                    item.setCountryMnemonic(cursor.getString(12));

                // The same rule as for the main address applies: only strictly positive latitude
                // and longitude produce coordinates.
                if (cursor.getColumnCount() > 14
                        && !cursor.isNull(13)
                        && !cursor.isNull(14)
                        && cursor.getDouble(13) > 0
                        && cursor.getDouble(14) > 0)
                {
                    GeoCoordinates coords = new GeoCoordinates();
                    coords.SetLatitude(cursor.getDouble(13));
                    coords.SetLongitude(cursor.getDouble(14));
                    item.SetCoordinates(coords);
                }

                returnList.add(item);
            }
        } catch (Exception ignored)
        {
        } finally
        {
            // We should always close a cursor.
            if (cursor != null)
                cursor.close();
        }

        return returnList;
    }

    public static List<Address> getAlternativeAddressesExact(Context context, int personId, Date date)
    {
        Cursor cursor = null;
        List<Address> items = new ArrayList<>();
        // A null date falls back to the current moment (DateTime.Now), not the current day,
        // because this query compares full date-times.
        if (date == null)
            date = DateTime.Now();

        try
        {
            // Formats the moment and passes it with the person id to CLIENT_ALTERNATIVE_EXACT.
            cursor = DatabaseHelper.getInstance(context).Select(CLIENT_ALTERNATIVE_EXACT, personId, DateTime.FormatDateTime(date));

            while (cursor.moveToNext())
            {
                Address item;

                item = new PersonAddress();
                item.setID(cursor.getInt(0));
                item.setTypeMnemonic(cursor.getString(1));
                item.setStreet(cursor.getString(2));
                item.setHousenumber(cursor.getString(3));
                if (!cursor.isNull(4))
                    item.setHouseNumberPostfix(cursor.getString(4));
                item.setPostalCode(cursor.getString(5));
                if (!cursor.isNull(6))
                    item.setCity(cursor.getString(6));
                item.setCountry(cursor.getString(7));
                item.setValidFrom(DateTime.ParseDateTime(cursor.getString(8)));
                item.setValidTo(cursor.isNull(9) ? DateTime.MaxDate() : DateTime.ParseDateTime(cursor.getString(9)));
                item.setKeyInformationNeeded(BooleanUtils.isTrue(cursor.getString(10)));
                if (!StringUtils.IsNullOrWhiteSpace(cursor.getString(11)))
                    item.setKeyInformationDescription(cursor.getString(11));
                // This query returns 13 columns, so the check passes. No geo columns are selected,
                // so items from here never get coordinates.
                if (cursor.getColumnCount() > 12 && !cursor.isNull(12))
                    item.setCountryMnemonic(cursor.getString(12));
                items.add(item);
            }

        } catch (Exception ignored)
        {
        } finally
        {
            if (cursor != null)
                cursor.close();
        }

        // As in the other readers, an exception leaves the list with the rows read before it.
        return items;
    }
}
