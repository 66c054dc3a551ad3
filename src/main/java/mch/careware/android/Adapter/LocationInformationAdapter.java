/*
 * Writes the location sections of a JSON payload into local tables by replacing stored rows.
 * InsertLocationInformations reads six arrays from one root object and hands each to a private
 * set* method in a fixed order: locations, addresses, rooms, info values, hours, then contact
 * persons. Each set* method brackets its own work with the shared DatabaseHelper's
 * BeginTransaction, TransactionComplete and EndTransaction calls and catches its own exceptions,
 * so an exception inside one section's loop does not stop the later sections from running.
 * Locations, addresses and rooms are deleted and reinserted one by one by their own ID, while info
 * values, hours and contacts are cleared once per location and then rebuilt from the payload.
 */
package mch.careware.android.Adapter;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationInformationAdapter {
    /**
     * Names of the top-level arrays in the root object, one for each set* method below.
     */
    private static final String KEYLOCATIONS = "Locations";
    private static final String KEYLOCATIONADDRESSES = "LocationAddresses";
    private static final String KEYLOCATIONROOMS = "LocationRooms";
    private static final String KEYLOCATIONSINFOVALUES = "LocationInfoValues";
    private static final String KEYLOCATIONHOURS = "LocationHours";
    private static final String KEYLOCATIONCONTACTS = "LocationContacts";

    /**
     * Shared helper from DatabaseHelper.getInstance; every set* method runs its transaction
     * bracket through it.
     */
    private DatabaseHelper dbh;

    public LocationInformationAdapter(Context context) {
        dbh = DatabaseHelper.getInstance(context);
    }

    /**
     * Returns true once all six sections have been handed off; since each set* method catches its
     * own exceptions, false comes only from an exception thrown outside those catch blocks. A
     * missing key gives null from optJSONArray, which the set* methods treat as nothing to write.
     */
    public boolean InsertLocationInformations(JSONObject rootError){
        boolean success = false;
        try{
            // Sections run in this order, and each one finishes or fails on its own.
            setLocations(rootError.optJSONArray(KEYLOCATIONS));
            setLocationAddresses(rootError.optJSONArray(KEYLOCATIONADDRESSES));
            setLocationRooms(rootError.optJSONArray(KEYLOCATIONROOMS));
            setLocationInfoValues(rootError.optJSONArray(KEYLOCATIONSINFOVALUES));
            setLocationHours(rootError.optJSONArray(KEYLOCATIONHOURS));
            setLocationContactPersons(rootError.optJSONArray(KEYLOCATIONCONTACTS));
            success = true;
        } catch (Exception e) {
            success = false;
        }

        return success;
    }

    private void setLocations(JSONArray locations){
        long start = new Date().getTime();

        try {
            dbh.BeginTransaction();
            // A null or missing array skips the loop but still reaches TransactionComplete, so an
            // absent section leaves the stored rows untouched.
            if (!JSONUtils.isNull(locations))
            {
                JSONObject locationJSONObject;
                ContentValues locationValues = null;
                for (int i = 0; i < locations.length(); i++)
                {
                    locationValues = new ContentValues();

                    locationJSONObject = locations.optJSONObject(i);

                    // getInt and getString throw JSONException when the key is missing, and a
                    // non-object element makes optJSONObject return null. Either case leaves the
                    // loop early and skips TransactionComplete for the whole batch. The fields
                    // read through JSONUtils.optString may be absent.
                    int locationId = locationJSONObject.getInt("ID");

                    locationValues.put("location_id", locationId);
                    locationValues.put("location_code", locationJSONObject.getString("Code"));
                    locationValues.put("location_name", locationJSONObject.getString("Name"));
                    locationValues.put("location_phonenumber", JSONUtils.optString(locationJSONObject, "PhoneNumber"));
                    locationValues.put("location_faxnumber", JSONUtils.optString(locationJSONObject, "FaxNumber"));
                    locationValues.put("location_email", JSONUtils.optString(locationJSONObject, "Email"));
                    locationValues.put("location_website", JSONUtils.optString(locationJSONObject, "Website"));
                    locationValues.put("location_type_ids", JSONUtils.optString(locationJSONObject, "Types"));
                    locationValues.put("location_valid_from", locationJSONObject.getString("ValidFrom"));
                    locationValues.put("location_valid_to", JSONUtils.optString(locationJSONObject, "ValidTo"));

                    // Deleting by ID before inserting makes the write an upsert: sending location
                    // 12 twice leaves one row that holds the later values.
                    dbh.Delete("TBLLOCATION", "location_id = " + locationId);

                    dbh.InsertOrThrow("TBLLOCATION", null, locationValues);
                }
            }

            // Reached only when every entry was written without an exception.
            dbh.TransactionComplete();
        } catch (Exception exc) {

        } finally {
            // Kept in finally so the transaction bracket is closed even after an exception that
            // was swallowed.
            dbh.EndTransaction();
        }
    }

    private void setLocationAddresses(JSONArray locationAddresses){
        long start = new Date().getTime();

        try {
            dbh.BeginTransaction();
            if (!JSONUtils.isNull(locationAddresses))
            {
                JSONObject locationAddressJSONObject;
                JSONObject locationAddressCoordinatesObject;
                ContentValues addressValues = null;
                ContentValues locationAddressValues = null;
                for (int i = 0; i < locationAddresses.length(); i++)
                {
                    addressValues = new ContentValues();
                    locationAddressValues = new ContentValues();

                    locationAddressJSONObject = locationAddresses.optJSONObject(i);

                    // The same ID keys both the TBLADDRESS row and its TBLLOCATIONADDRESS link
                    // row.
                    int addressId = locationAddressJSONObject.getInt("ID");

                    // TBLADDRESS
                    addressValues.put("address_id", addressId);
                    addressValues.put("addresstype_mnemonic", locationAddressJSONObject.getString("TypeMnemonic"));
                    addressValues.put("address_street", locationAddressJSONObject.getString("Street"));
                    addressValues.put("address_housenumber", locationAddressJSONObject.getString("HouseNumber"));
                    addressValues.put("address_housenumber_postfix", locationAddressJSONObject.getString("HouseNumberPostfix"));
                    addressValues.put("address_postalcode", locationAddressJSONObject.getString("PostalCode"));
                    addressValues.put("address_city", JSONUtils.optString(locationAddressJSONObject, "City"));
                    addressValues.put("country_mnemonic", locationAddressJSONObject.optString("CountryMnemonic"));
                    addressValues.put("country_name", locationAddressJSONObject.optString("Country"));
                    addressValues.put("address_valid_from", locationAddressJSONObject.getString("ValidFrom"));
                    addressValues.put("address_valid_to", JSONUtils.optString(locationAddressJSONObject, "ValidTo"));
                    // getBoolean throws for a missing key, so KeyInformationNeeded is required
                    // like the getString fields. CountryMnemonic and Country use org.json
                    // optString, which yields an empty string instead of failing.
                    addressValues.put("addresskeyinformation_needed", locationAddressJSONObject.getBoolean("KeyInformationNeeded"));
                    addressValues.put("addresskeyinformation_description", JSONUtils.optString(locationAddressJSONObject, "KeyInformationDescription"));

                    // Latitude and longitude are written only when Coordinates is present; without
                    // it, the address row has no geo columns set.
                    if (locationAddressJSONObject.has("Coordinates"))
                    {
                        locationAddressCoordinatesObject = locationAddressJSONObject.getJSONObject("Coordinates");
                        addressValues.put("addressgeo_latitude", locationAddressCoordinatesObject.getDouble("Latitude"));
                        addressValues.put("addressgeo_longitude", locationAddressCoordinatesObject.getDouble("Longitude"));
                    }

                    // TBLLOCATIONADDRESS FIELD
                    locationAddressValues.put("address_id", addressId);
                    locationAddressValues.put("location_id", locationAddressJSONObject.getInt("LocationID"));

                    // The link row is removed before the address row, and the address is inserted
                    // before the link, so the pair is replaced together for each address ID.
                    dbh.Delete("TBLLOCATIONADDRESS", "address_id = " + addressId);
                    dbh.Delete("TBLADDRESS", "address_id = " + addressId);

                    dbh.InsertOrThrow("TBLADDRESS", addressValues);
                    dbh.InsertOrThrow("TBLLOCATIONADDRESS", locationAddressValues);
                }
            }

            dbh.TransactionComplete();
        } catch (Exception exc) {

        } finally {
            dbh.EndTransaction();
        }
    }

    private void setLocationRooms(JSONArray locationRooms){
        long start = new Date().getTime();

        try {
            dbh.BeginTransaction();
            if (!JSONUtils.isNull(locationRooms))
            {
                JSONObject locationRoomJSONObject;
                ContentValues locationRoomValues = null;
                for (int i = 0; i < locationRooms.length(); i++)
                {
                    locationRoomValues = new ContentValues();

                    locationRoomJSONObject = locationRooms.optJSONObject(i);

                    // Rows are replaced per room ID, the same way locations are replaced per
                    // location ID; LocationID ties the room to its location.
                    int locationRoomId = locationRoomJSONObject.getInt("ID");

                    locationRoomValues.put("locationroom_id", locationRoomId);
                    locationRoomValues.put("location_id", locationRoomJSONObject.getInt("LocationID"));
                    locationRoomValues.put("locationroom_code", locationRoomJSONObject.getString("Code"));
                    locationRoomValues.put("locationroom_name", locationRoomJSONObject.getString("Name"));
                    locationRoomValues.put("locationroom_decription", JSONUtils.optString(locationRoomJSONObject, "Description"));
                    locationRoomValues.put("locationroom_valid_from", locationRoomJSONObject.getString("ValidFrom"));
                    locationRoomValues.put("locationroom_valid_to", JSONUtils.optString(locationRoomJSONObject, "ValidTo"));

                    dbh.Delete("TBLLOCATIONROOM", "locationroom_id = " + locationRoomId);

                    dbh.InsertOrThrow("TBLLOCATIONROOM", locationRoomValues);
                }
            }

            dbh.TransactionComplete();
        } catch (Exception exc) {

        } finally {
            dbh.EndTransaction();
        }
    }

    private void setLocationHours(JSONArray locationHours){
        long start = new Date().getTime();

        // Records which locations were already cleared in this call, so a location's hours are
        // deleted only on its first entry. Example: entries for locations 5, 5 and 7 delete
        // location 5 once and location 7 once, then insert all three rows.
        List<Integer> deletedLocations = new ArrayList<Integer>();
        // Created outside the loop and replaced after each insert.
        ContentValues locationHourValues = new ContentValues();

        try {
            dbh.BeginTransaction();
            if (!JSONUtils.isNull(locationHours))
            {
                JSONObject locationHourJSONObject;
                for (int i = 0; i < locationHours.length(); i++)
                {

                    locationHourJSONObject = locationHours.optJSONObject(i);

                    int locationId = locationHourJSONObject.getInt("LocationID");

                    // LocationRoomID is optional; when it is null, the room column is left out of
                    // the row.
                    Integer locationRoomID = JSONUtils.optInteger(locationHourJSONObject, "LocationRoomID");

                    locationHourValues.put("location_id", locationId);
                    if (locationRoomID != null) {
                        locationHourValues.put("locationroom_id", locationRoomID);
                    }
                    locationHourValues.put("date_from", locationHourJSONObject.getString("DateFrom"));
                    locationHourValues.put("date_to", locationHourJSONObject.getString("DateTo"));


                    if (!deletedLocations.contains(locationId)) {
                        dbh.Delete("TBLLOCATIONHOURS", "location_id = " + locationId);
                        deletedLocations.add(locationId);
                    }

                    dbh.InsertOrThrow("TBLLOCATIONHOURS", locationHourValues);

                    // A fresh ContentValues is needed because locationroom_id is only put when
                    // present. Reusing the object would carry the previous entry's room ID into an
                    // hour that has none.
                    locationHourValues = new ContentValues();
                }
            }

            dbh.TransactionComplete();
        } catch (Exception exc) {

        } finally {
            dbh.EndTransaction();
        }
    }

    private void setLocationInfoValues(JSONArray locationInfoValues){
        long start = new Date().getTime();

        // Uses the same first-seen clearing as setLocationHours. A location's stored info values
        // are all replaced by the ones in this payload, keyed by location and not by InfoID.
        List<Integer> deletedLocations = new ArrayList<Integer>();

        try {
            dbh.BeginTransaction();
            if (!JSONUtils.isNull(locationInfoValues))
            {
                JSONObject locationInfoValuesJSONObject;
                ContentValues locationInfoValuesValues = new ContentValues();
                for (int i = 0; i < locationInfoValues.length(); i++)
                {
                    locationInfoValuesJSONObject = locationInfoValues.optJSONObject(i);

                    int locationId = locationInfoValuesJSONObject.getInt("LocationID");
                    int locationInfoId = locationInfoValuesJSONObject.getInt("InfoID");

                    locationInfoValuesValues.put("location_id", locationId);
                    locationInfoValuesValues.put("locationinfo_id", locationInfoId);
                    locationInfoValuesValues.put("locationinfovalue_value", locationInfoValuesJSONObject.getString("Value"));

                    if (!deletedLocations.contains(locationId)) {
                        dbh.Delete("TBLLOCATIONINFOVALUE", "location_id = " + locationId);
                        deletedLocations.add(locationId);
                    }

                    dbh.InsertOrThrow("TBLLOCATIONINFOVALUE", locationInfoValuesValues);

                    // Reset for each entry so that no value from one info row remains in the next.
                    locationInfoValuesValues = new ContentValues();
                }
            }

            dbh.TransactionComplete();
        } catch (Exception exc) {

        } finally {
            dbh.EndTransaction();
        }
    }

    private void setLocationContactPersons(JSONArray locationContactPeople){
        long start = new Date().getTime();

        try
        {
            // Contacts are cleared per location on first sight, so the payload's list becomes the
            // complete set for each location it mentions. Locations absent from the payload keep
            // their stored contacts.
            List<Integer> deletedLocations = new ArrayList<Integer>();

            dbh.BeginTransaction();
            if (!JSONUtils.isNull(locationContactPeople))
            {
                JSONObject locationContactPersonJSONObject;
                ContentValues locationContactPersonValues = new ContentValues();

                for (int i = 0; i < locationContactPeople.length(); i++)
                {
                    locationContactPersonJSONObject = locationContactPeople.optJSONObject(i);

                    int locationId = locationContactPersonJSONObject.getInt("LocationID");

                    locationContactPersonValues.put("location_id", locationId);
                    locationContactPersonValues.put("locationcontactperson_function", locationContactPersonJSONObject.getString("Function"));

                    // Name and the two phone numbers are put only when JSONUtils reports them as
                    // present and non-empty; otherwise those columns stay unset.
                    if (!JSONUtils.isNullOrEmpty(locationContactPersonJSONObject, "Name")) {
                        locationContactPersonValues.put("locationcontactperson_name", locationContactPersonJSONObject.getString("Name"));
                    }
                    if (!JSONUtils.isNullOrEmpty(locationContactPersonJSONObject, "PhoneNumber")) {
                        locationContactPersonValues.put("locationcontactperson_phonenumber", locationContactPersonJSONObject.getString("PhoneNumber"));
                    }
                    if (!JSONUtils.isNullOrEmpty(locationContactPersonJSONObject, "PhoneNumberMobile")) {
                        locationContactPersonValues.put("locationcontactperson_phonenumber_mobile", locationContactPersonJSONObject.getString("PhoneNumberMobile"));
                    }

                    if (!deletedLocations.contains(locationId)) {
                        dbh.Delete("TBLLOCATIONCONTACTPERSON", "location_id = " + locationId);
                        deletedLocations.add(locationId);
                    }

                    dbh.InsertOrThrow("TBLLOCATIONCONTACTPERSON", locationContactPersonValues);

                    // Each contact gets fresh values; otherwise a name or number from the previous
                    // contact would stay in a row whose entry lacks it.
                    locationContactPersonValues = new ContentValues();
                }
            }

            dbh.TransactionComplete();
        } catch (Exception exc) {

        } finally {
            dbh.EndTransaction();
        }
    }
}
