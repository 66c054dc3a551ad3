package mch.careware.android.Adapter;

import android.content.ContentValues;
import android.content.Context;
import java.util.Date;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes server JSON arrays for the agenda into local tables, one section per method. Each
 * section's hash is recorded through AgendaHashAdapter when its data is written.
 */
public class AgendaAdapter {
    private Context context;
    private Date date;
    private DatabaseHelper dbh;
    private AgendaHashAdapter hashAdapter;
    /**
     * Shared result of all sections. Each setter may only clear it, never set it to true.
     */
    private boolean dataSucceeded;

    /**
     * Replaces each listed address and its location link, then stores the LocationAddresses hash,
     * all in one transaction.
     */
    private void setLocationAddresses(JSONArray data, String hash)
    {
        long startTime = new Date().getTime();

        try {
            dbh.BeginTransaction();

            if (!JSONUtils.isNull(data)) {
                ContentValues addr = new ContentValues();
                ContentValues locAddr = new ContentValues();

                for (int i = 0; i < data.length(); i++) {
                    // optJSONObject gives null for a non-object entry, and the next getInt then
                    // throws. Like any missing required key, this ends in the catch, which skips
                    // TransactionComplete and SetHash for the whole section.
                    JSONObject item = data.optJSONObject(i);

                    int id = item.getInt("ID");

                    // values are reused per row; drop optional columns left over from the previous row
                    addr.clear();
                    addr.put("address_id", id);
                    addr.put("addresstype_mnemonic", item.getString("TypeMnemonic"));
                    addr.put("address_street", item.getString("Street"));
                    addr.put("address_housenumber", item.getString("HouseNumber"));
                    addr.put("address_housenumber_postfix", item.getString("HouseNumberPostfix"));
                    addr.put("address_postalcode", item.getString("PostalCode"));
                    addr.put("address_city", JSONUtils.optString(item, "City"));
                    addr.put("country_mnemonic", JSONUtils.getString(item, "CountryMnemonic"));
                    addr.put("country_name", item.getString("Country"));
                    addr.put("address_valid_from", item.getString("ValidFrom"));
                    addr.put("address_valid_to", JSONUtils.optString(item, "ValidTo"));
                    addr.put("addresskeyinformation_needed", item.getBoolean("KeyInformationNeeded"));
                    addr.put("addresskeyinformation_description", JSONUtils.optString(item, "KeyInformationDescription"));
                    if (item.has("Coordinates")) {
                        JSONObject coordinates = item.getJSONObject("Coordinates");

                        addr.put("addressgeo_latitude", coordinates.getDouble("Latitude"));
                        addr.put("addressgeo_longitude", coordinates.getDouble("Longitude"));
                    }

                    locAddr.put("address_id", id);
                    locAddr.put("location_id", item.getInt("LocationID"));

                    // Each address is replaced by deleting and reinserting it by id. The link row
                    // is deleted before the address it references and inserted after it. id is an
                    // int, so the clause is always a plain numeric comparison.
                    this.dbh.Delete("TBLLOCATIONADDRESS", "address_id = " + id);
                    this.dbh.Delete("TBLADDRESS", "address_id = " + id);

                    this.dbh.InsertOrThrow("TBLADDRESS", addr);
                    this.dbh.InsertOrThrow("TBLLOCATIONADDRESS", locAddr);
                }
            }
            // The hash is stored inside the same transaction as the rows, so it is committed
            // together with them. A null or empty array still stores it, with no rows changed.
            hashAdapter.SetHash("LocationAddresses", hash);
            dbh.TransactionComplete();
            // `& true` keeps the flag as it was. A section never sets dataSucceeded back to true,
            // so one failed section keeps the whole run marked failed.
            dataSucceeded = dataSucceeded & true;
        }
        catch(Exception E){
            LogUtils.LogError(E.getMessage(), E);
            dataSucceeded = false;
        }
        finally {
            // Runs on both success and failure, so the transaction is always closed and the
            // elapsed time is logged either way.
            dbh.EndTransaction();
            LogUtils.LogDebug("setLocationRooms data completed: " + (new Date().getTime() - startTime) + "ms");
        }
    }

    /**
     * Replaces each listed client together with its person row, then stores the Clients hash, all
     * in one transaction.
     */
    private void setClients(JSONArray data, String hash) {
        long startTime = new Date().getTime();

        try {
            this.dbh.BeginTransaction();

            if (!JSONUtils.isNull(data)) {
                ContentValues client = new ContentValues();
                ContentValues person = new ContentValues();

                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.optJSONObject(i);

                    int id = item.getInt("ID");

                    client.put("person_id", id);
                    client.put("client_date_of_death", JSONUtils.optString(item, "DateOfDeath"));
                    client.put("client_locked_from", JSONUtils.optString(item, "LockedFrom"));
                    client.put("client_total_indication", item.getInt("TotalIndication"));
                    client.put("client_preferredemployees", JSONUtils.optString(item, "EmployeePreferred"));

                    person.put("person_id", id);
                    person.put("person_gender", JSONUtils.getString(item, "Gender"));
                    person.put("person_title", item.getString("Title"));
                    person.put("person_initials", item.getString("Initials"));
                    person.put("person_dateofbirth", JSONUtils.getString(item, "DateOfBirth"));
                    person.put("person_phonenumber", JSONUtils.getString(item, "PhoneNumber"));
                    person.put("person_phonenumber_mobile", JSONUtils.getString(item, "PhoneNumberMobile"));
                    person.put("person_phonenumber_work", JSONUtils.getString(item, "PhoneNumberWork"));
                    person.put("person_email", JSONUtils.getString(item, "Email"));
                    person.put("person_valid_from", item.getString("ValidFrom"));
                    person.put("person_valid_to", JSONUtils.getString(item, "ValidTo"));
                    person.put("person_bsn", JSONUtils.getString(item, "BSN"));
                    person.put("person_tag", JSONUtils.optString(item, "Tag"));
                    person.put("person_firstname", JSONUtils.optString(item, "FirstName"));
                    person.put("person_number", item.getString("Number"));
                    person.put("person_language_id", JSONUtils.getInteger(item, "LanguageID"));
                    person.put("person_nationality_id", JSONUtils.getInteger(item, "NationalityID"));
                    person.put("person_religion_id", JSONUtils.getInteger(item, "ReligionID"));
                    person.put("person_maritalstatus_id", JSONUtils.getInteger(item, "MaritalStatusID"));

                    // The extended person columns are written only when the item carries Nickname.
                    // TitleFormatType defaults to 1 when it is absent.
                    if (item.has("Nickname")) {
                        person.put("person_nickname", JSONUtils.optString(item, "Nickname"));
                        person.put("person_title_formattype", JSONUtils.optInteger(item, "TitleFormatType", 1));
                        person.put("person_own_name", JSONUtils.optString(item, "OwnName"));
                        person.put("person_own_name_prefix", JSONUtils.optString(item, "OwnNamePrefix"));
                        person.put("person_own_name_postfix", JSONUtils.optString(item, "OwnNamePostfix"));
                        person.put("person_partner_name", JSONUtils.optString(item, "PartnerName"));
                        person.put("person_partner_name_prefix", JSONUtils.optString(item, "PartnerNamePrefix"));
                        person.put("person_partner_name_postfix", JSONUtils.optString(item, "PartnerNamePostfix"));
                        person.put("person_partner_initials", JSONUtils.optString(item, "PartnerInitials"));
                        person.put("person_created_on", JSONUtils.optString(item, "CreatedOn"));
                        person.put("person_modified_on", JSONUtils.optString(item, "ModifiedOn"));
                    }

                    if (item.has("IsOfMultipleBirth")) {
                        // An explicit JSON null is stored as SQL NULL. When the key is absent, the
                        // column is not put at all.
                        if(item.isNull("IsOfMultipleBirth")) {
                            person.putNull("IsOfMultipleBirth");
                        }
                        else {
                            person.put("IsOfMultipleBirth", item.getBoolean("IsOfMultipleBirth"));
                        }
                    }

                    // Client and person share the id, so both rows are replaced together for each
                    // item.
                    this.dbh.Delete("TBLCLIENT", "person_id = " + id);
                    this.dbh.Delete("TBLPERSON", "person_id = " + id);

                    this.dbh.InsertOrThrow("TBLCLIENT", client);
                    this.dbh.InsertOrThrow("TBLPERSON", person);
                }
            }

            hashAdapter.SetHash("Clients", hash);

            dbh.TransactionComplete();
            dataSucceeded = dataSucceeded & true;
        }
        catch(Exception E){
            LogUtils.LogError(E.getMessage(), E);
            dataSucceeded = false;
        }finally {
            dbh.EndTransaction();
            LogUtils.LogDebug("setClients data completed: " + (new Date().getTime() - startTime) + "ms");
        }
    }

    private void setContactPersons(JSONArray data, String hash)
    {
        long startTime = new Date().getTime();

        // A null array is logged as a count of 0.
        LogUtils.LogDebug("setContactPersons count: " + Integer.toString((data != null) ? data.length() : 0));

        try{
            // All existing contact persons are removed before the transaction begins, so the array
            // is treated as the complete set rather than as a set of changes.
            clearContactPersons();
            dbh.BeginTransaction();

            if (!JSONUtils.isNull(data)) {
                ContentValues clientContactPerson = new ContentValues();
                ContentValues contactPerson = new ContentValues();
                ContentValues person = new ContentValues();

                for(int i = 0; i < data.length(); i++){
                    JSONObject item = data.optJSONObject(i);

                    int id = item.getInt("ID");
                    int clientPersonID = item.getInt("ClientPersonID");

                    clientContactPerson.put("contactperson_id", id);
                    clientContactPerson.put("client_id", clientPersonID);

                    contactPerson.put("person_id", id);
                    contactPerson.put("contacttype_name", item.getString("ContactTypeName"));

                    person.put("person_id", id);
                    person.put("person_number", item.getString("Number"));
                    person.put("person_gender", JSONUtils.getString(item, "Gender"));
                    person.put("person_title", item.getString("Title"));
                    person.put("person_initials", item.getString("Initials"));
                    person.put("person_phonenumber", JSONUtils.getString(item, "PhoneNumber"));
                    person.put("person_phonenumber_mobile", JSONUtils.getString(item, "PhoneNumberMobile"));
                    person.put("person_phonenumber_work", JSONUtils.getString(item, "PhoneNumberWork"));
                    person.put("person_email", JSONUtils.getString(item, "Email"));
                    person.put("person_valid_from", item.getString("ValidFrom"));
                    person.put("person_valid_to", JSONUtils.getString(item, "ValidTo"));

                    if (item.has("Nickname")) {
                        person.put("person_dateofbirth", JSONUtils.getString(item, "DateOfBirth"));
                        person.put("person_bsn", JSONUtils.getString(item, "BSN"));
                        person.put("person_tag", JSONUtils.optString(item, "Tag"));
                        person.put("person_firstname", JSONUtils.optString(item, "FirstName"));
                        person.put("person_language_id", JSONUtils.getInteger(item, "LanguageID"));
                        person.put("person_nationality_id", JSONUtils.getInteger(item, "NationalityID"));
                        person.put("person_religion_id", JSONUtils.getInteger(item, "ReligionID"));
                        person.put("person_maritalstatus_id", JSONUtils.getInteger(item, "MaritalStatusID"));
                        person.put("person_nickname", JSONUtils.optString(item, "Nickname"));
                        person.put("person_title_formattype", JSONUtils.optInteger(item, "TitleFormatType"));
                        person.put("person_own_name", JSONUtils.optString(item, "OwnName"));
                        person.put("person_own_name_prefix", JSONUtils.optString(item, "OwnNamePrefix"));
                        person.put("person_own_name_postfix", JSONUtils.optString(item, "OwnNamePostfix"));
                        person.put("person_partner_name", JSONUtils.optString(item, "PartnerName"));
                        person.put("person_partner_name_prefix", JSONUtils.optString(item, "PartnerNamePrefix"));
                        person.put("person_partner_name_postfix", JSONUtils.optString(item, "PartnerNamePostfix"));
                        person.put("person_partner_initials", JSONUtils.optString(item, "PartnerInitials"));
                        person.put("person_created_on", JSONUtils.optString(item, "CreatedOn"));
                        person.put("person_modified_on", JSONUtils.optString(item, "ModifiedOn"));
                    }

                    // Rows for this id are removed from all three tables before inserting. A
                    // contact person listed twice in the array therefore ends up stored once, from
                    // its last entry.
                    this.dbh.Delete("TBLCLIENTCONTACTPERSON", "contactperson_id = " + id);
                    this.dbh.Delete("TBLCONTACTPERSON", "person_id = " + id);
                    this.dbh.Delete("TBLPERSON", "person_id = " + id);

                    this.dbh.InsertOrThrow("TBLCLIENTCONTACTPERSON", clientContactPerson);
                    this.dbh.InsertOrThrow("TBLCONTACTPERSON", contactPerson);
                    this.dbh.InsertOrThrow("TBLPERSON", person);
                }
            }

            // Stored ContactPersons hashes are dropped before the new one is stored, in line with
            // the full replacement of contact persons above.
            hashAdapter.DeleteHashes("ContactPersons");
            hashAdapter.SetHash("ContactPersons", hash);
            dbh.TransactionComplete();
            dataSucceeded = dataSucceeded & true;
        }
        catch(Exception E){
            LogUtils.LogError(E.getMessage(), E);
            dataSucceeded = false;
        }
        finally {
            dbh.EndTransaction();
            LogUtils.LogDebug("setContactPersons data completed: " + (new Date().getTime() - startTime) + "ms");
        }
    }

    private void clearContactPersons() {
        // This must run before TBLCLIENTCONTACTPERSON is emptied. The subquery reads the link
        // table, so once that table is empty no person rows would match and they would stay
        // behind.
        this.dbh.Delete("TBLPERSON", "person_id IN (SELECT contactperson_id FROM TBLCLIENTCONTACTPERSON)");
        this.dbh.Delete("TBLCLIENTCONTACTPERSON", "1 = 1");
        this.dbh.Delete("TBLCONTACTPERSON", "1 = 1");
    }

    /**
     * Replaces each listed address and its person link, then stores the PersonAddresses hash, all
     * in one transaction.
     */
    private void setPersonAddresses(JSONArray data, String hash)
    {
        long startTime = new Date().getTime();

        try {
            dbh.BeginTransaction();

            if (!JSONUtils.isNull(data)) {
                // The capacity is only a size hint. An empty array gives 0, which is accepted.
                ContentValues addr = new ContentValues(data.length() / 2);
                ContentValues personAddr = new ContentValues(data.length() / 2);

                for(int i = 0; i < data.length(); i++){
                    JSONObject item = data.optJSONObject(i);

                    int id = item.getInt("ID");

                    // personAddr always gets both keys, so unlike addr it needs no clear between
                    // rows.
                    personAddr.put("person_id", item.getInt("PersonID"));
                    personAddr.put("address_id", id);

                    // values are reused per row; drop optional columns left over from the previous row
                    addr.clear();
                    addr.put("address_id", id);
                    addr.put("addresstype_mnemonic", item.getString("TypeMnemonic"));
                    addr.put("address_street", item.getString("Street"));
                    addr.put("address_housenumber", item.getString("HouseNumber"));
                    addr.put("address_housenumber_postfix", JSONUtils.getString(item, "HouseNumberPostfix"));
                    addr.put("address_postalcode", item.getString("PostalCode"));
                    addr.put("country_mnemonic", JSONUtils.getString(item, "CountryMnemonic"));
                    addr.put("address_city", item.getString("City"));
                    addr.put("country_name", JSONUtils.getString(item, "Country"));
                    addr.put("address_valid_from", item.getString("ValidFrom"));
                    addr.put("address_valid_to", JSONUtils.getString(item, "ValidTo"));
                    addr.put("addresskeyinformation_needed", item.getString("KeyInformationNeeded"));
                    addr.put("addresskeyinformation_description", JSONUtils.getString(item, "KeyInformationDescription"));
                    if (item.has("Coordinates")) {
                        JSONObject coordinates = item.getJSONObject("Coordinates");
                        addr.put("addressgeo_latitude", coordinates.getDouble("Latitude"));
                        addr.put("addressgeo_longitude", coordinates.getDouble("Longitude"));
                    }

                    // Same replacement by id as for location addresses, except that here the link
                    // row is inserted before the address.
                    dbh.Delete("TBLPERSONADDRESS", "address_id = " + id);
                    dbh.Delete("TBLADDRESS", "address_id = " + id);
                    dbh.InsertOrThrow("TBLPERSONADDRESS", personAddr);
                    dbh.InsertOrThrow("TBLADDRESS", addr);
                }
            }

            hashAdapter.SetHash("PersonAddresses", hash);
            dbh.TransactionComplete();
            dataSucceeded = dataSucceeded & true;
        }
        catch(Exception E){
            LogUtils.LogError(E.getMessage(), E);
            dataSucceeded = false;
        }
        finally {
            dbh.EndTransaction();
            LogUtils.LogDebug("setPersonAddresses data completed: " + (new Date().getTime() - startTime) + "ms");
        }
    }

    private void setClientNotes(JSONArray data, String hash) {
        try {
            // The hash is stored only when ClientNoteAdapter reports success. A false return
            // leaves dataSucceeded unchanged; only an exception clears it.
            if (ClientNoteAdapter.setClientNotes(this.context, date, data, null)) {
                hashAdapter.DeleteHashes("ClientNotes");
                hashAdapter.SetHash("ClientNotes", hash);
            }
            dataSucceeded = dataSucceeded & true;
        }
        catch(Exception E){
            dataSucceeded = false;
        }
    }

    public void setAppointmentMessages(JSONArray data, String hash){
        try{
            // Same rule as for client notes: the hash is stored only on success, and only an
            // exception clears dataSucceeded.
            if(MessageAdapter.InsertMessages(this.context, date, data, 1)){
                hashAdapter.SetHash("AppointmentMessages", hash);
            }
            dataSucceeded = dataSucceeded & true;
        }
        catch(Exception E) {
            dataSucceeded = false;
        }
    }

    private void setCareInformations(JSONArray data, String hash){
        long startTime = new Date().getTime();

        // There is no try here, so an exception from the insert propagates to the caller and
        // leaves dataSucceeded as it was. A false result clears the flag and skips the hash.
        boolean success = CareInformationAdapter.InsertCareInformations(this.context, data);

        if(success){
            hashAdapter.SetHash("CareInformations", hash);
        }
        dataSucceeded = success & dataSucceeded;
        LogUtils.LogDebug("CareInformations completed: " + (new Date().getTime() - startTime) + "ms");
    }
}
