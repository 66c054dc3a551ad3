package mch.careware.android.Adapter;

import android.content.ContentValues;
import android.content.Context;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Utils.BooleanUtils;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores agenda data received as JSON arrays into local tables, one table group per method. Each
 * method replaces rows by id and records the hash value under its own key. dataSucceeded
 * accumulates the outcome of every set call made on this instance.
 */
public class AgendaAdapter {
    private int employeeContractID;
    private Date date;
    private AgendaHashAdapter hashAdapter;
    private Context context;
    private DatabaseHelper dbh;
    private boolean dataSucceeded;

    /**
     * Recorded expenses are stored by RecordedExpenseAdapter for this contract and date, outside
     * any transaction opened here. The hash is set only when it reports success.
     */
    private void SetRecordedExpenses(JSONArray jRecordedExpenses, String hashValue) {
        RecordedExpenseAdapter recordedExpenseAdapter = new RecordedExpenseAdapter(context);
        try {
            if (recordedExpenseAdapter.SetRecordedExpenses(jRecordedExpenses, employeeContractID, date))
                hashAdapter.SetHash("Expenses", hashValue);  // set the hash ID
            // &= true leaves the flag as it is. Only a failure changes it, and it sets it to
            // false, so once any set in this object fails the flag stays false. A false return
            // from SetRecordedExpenses skips the hash but does not clear the flag.
            dataSucceeded &= true;
        } catch (Exception e) {
            dataSucceeded = false;
        }
    }

    /**
     * Each row is replaced by deleting any existing row with the same careschedule_id and
     * inserting the new one. The whole array and the hash update run in one transaction, and any
     * exception clears dataSucceeded.
     */
    private void setCareschedule(JSONArray jResults, String hashValue) {
        long startTime = new Date().getTime(); // perf test

        try {
            dbh.BeginTransaction();
            // A null or empty array still reaches SetHash and TransactionComplete. No rows are
            // deleted or inserted, but the new hash is recorded.
            if (!JSONUtils.isNullOrEmpty(jResults)) {
                ContentValues values = new ContentValues();
                // Every key is overwritten on each row, so reusing one ContentValues carries
                // nothing over from the previous item.
                for (int i=0; i<jResults.length(); i++) {  // loop through all results
                    // optJSONObject returns null for an element that is not an object. The getInt
                    // on the next line then throws, which ends the whole batch through the catch.
                    JSONObject jItem = jResults.optJSONObject(i);
                    // getInt throws when ID, ZopProductID or TeamID is missing or not numeric, so
                    // these three fields are required for every item.
                    int careschedule_id = jItem.getInt("ID");

                    values.put("careschedule_id", careschedule_id);
                    values.put("zopproduct_id", jItem.getInt("ZopProductID"));
                    values.put("team_id", jItem.getInt("TeamID"));

                    // first, delete any old records with this id
                    dbh.Delete("TBLCARESCHEDULE", "careschedule_id = " + careschedule_id);
                    // then insert the data
                    dbh.InsertOrThrow("TBLCARESCHEDULE", values);
                }
            }
            // set the hash ID
            hashAdapter.SetHash("Careschedules", hashValue);
            dbh.TransactionComplete();
            dataSucceeded &= true;
        }
        catch (Exception e) {
            LogUtils.LogError(e.getMessage(), e);
            dataSucceeded = false;
        }
        finally {
            // EndTransaction runs in finally so the transaction is closed on both success and
            // failure. The elapsed time is logged in milliseconds.
            dbh.EndTransaction();
            LogUtils.LogDebug("setCareschedule data completed: " + (new Date().getTime() - startTime) + "ms");
        }
    }

    private void setServiceSchedule(JSONArray jResults, String hashValue) {
        long startTime = new Date().getTime(); // perf test

        try {
            dbh.BeginTransaction();
            if (!JSONUtils.isNullOrEmpty(jResults)) {
                ContentValues values = new ContentValues();
                for (int i=0; i<jResults.length(); i++) {  // loop through all results
                    JSONObject jItem = jResults.optJSONObject(i);

                    int serviceschedule_id = jItem.getInt("ID");
                    values.put("serviceschedule_id", serviceschedule_id);
                    // ZopProductID is optional here through optInteger, unlike in setCareschedule,
                    // where getInt requires it.
                    values.put("zopproduct_id", JSONUtils.optInteger(jItem,"ZopProductID"));
                    values.put("team_id", jItem.getInt("TeamID"));

                    values.put("preferredemployees", JSONUtils.optString(jItem, "PreferredEmployees"));

                    values.put("serviceschedule_notify", BooleanUtils.isTrue(JSONUtils.optString(jItem, "Notify")));
                    values.put("notify_name", JSONUtils.optString(jItem, "NotifyName"));
                    values.put("notify_phonenumber", JSONUtils.optString(jItem,"NotifyPhoneNumber"));
                    values.put("notify_email", JSONUtils.optString(jItem, "NotifyEmail"));
                    values.put("serviceschedule_reference_number", JSONUtils.optString(jItem, "ReferenceNumber"));
                    values.put("serviceschedule_description", JSONUtils.optString(jItem, "Description"));

                    // These four columns are written only when the key exists in the item.
                    // ContractorOrganizationId and ContractorProviderId land in the
                    // ServiceOrganizationId and ServiceProviderId columns.
                    if(jItem.has("ClientId")){ values.put("ClientId", JSONUtils.optInteger(jItem,"ClientId"));}
                    if(jItem.has("ServiceId")){ values.put("ServiceId", JSONUtils.optInteger(jItem,"ServiceId"));}
                    if(jItem.has("ContractorOrganizationId")){ values.put("ServiceOrganizationId", JSONUtils.optString(jItem,"ContractorOrganizationId"));}
                    if(jItem.has("ContractorProviderId")){ values.put("ServiceProviderId", JSONUtils.optString(jItem,"ContractorProviderId"));}

                    // first, delete any old records with this id
                    dbh.Delete("TBLSERVICESCHEDULE", "serviceschedule_id = " + serviceschedule_id);
                    // then insert the data
                    dbh.InsertOrThrow("TBLSERVICESCHEDULE", values);
                }
            }
            // set the hash ID
            hashAdapter.SetHash("ServiceSchedules", hashValue);
            dbh.TransactionComplete();
            dataSucceeded &= true;
        }
        catch (Exception e) {
            LogUtils.LogError(e.getMessage(), e);
            dataSucceeded = false;
        }
        finally {
            dbh.EndTransaction();
            LogUtils.LogDebug("setServiceSchedule data completed: " + (new Date().getTime() - startTime) + "ms");
        }
    }

    private void setServiceScheduleMoment(JSONArray jResults, String hashValue) {
        long startTime = new Date().getTime(); // perf test

        try {
            dbh.BeginTransaction();
            if (!JSONUtils.isNullOrEmpty(jResults)) {
                ContentValues values = new ContentValues();
                for (int i=0; i<jResults.length(); i++) {  // loop through all results
                    JSONObject jItem = jResults.optJSONObject(i);

                    values.put("serviceschedule_id", jItem.getInt("ServiceScheduleID"));
                    values.put("resource_id", jItem.getInt("ResourceID"));

                    // first, delete any old records with this id
                    dbh.Delete("TBLSERVICESCHEDULEMOMENT", "resource_id = " + jItem.getInt("ResourceID"));
                    // then insert the data
                    dbh.InsertOrThrow("TBLSERVICESCHEDULEMOMENT", values);
                }
            }
            // set the hash ID
            hashAdapter.SetHash("ServiceScheduleMoments", hashValue);
            dbh.TransactionComplete();
            dataSucceeded &= true;
        }
        catch (Exception e) {
            LogUtils.LogError(e.getMessage(), e);
            dataSucceeded = false;
        }
        finally {
            dbh.EndTransaction();
            LogUtils.LogDebug("setServiceSchedule data completed: " + (new Date().getTime() - startTime) + "ms");
        }
    }

    private void setLocationRoomSchedules(JSONArray jResults, String hashValue)
    {
        long startTime = new Date().getTime(); // perf test

        try {
            dbh.BeginTransaction();
            // isNull only: an empty array runs the loop zero times and then records the hash.
            if (!JSONUtils.isNull(jResults))
            {
                ContentValues valSchedule = new ContentValues();
                ContentValues valLocationRoomSchedule = new ContentValues();

                // Both ContentValues are reused across rows. Every key in them is put on every
                // iteration, so no value from the previous row is left behind.
                for (int i=0; i<jResults.length(); i++) {
                    // get result
                    JSONObject jResult = jResults.optJSONObject(i);

                    // get data fields
                    int	schedule_id = jResult.getInt("ID");
                    valSchedule.put("schedule_id", schedule_id);
                    // Start and ValidFrom are required through getString. End, Duration, the
                    // recurrence fields, Description and ValidTo go through JSONUtils.opt helpers.
                    valSchedule.put("schedule_start", jResult.getString("Start"));
                    valSchedule.put("schedule_end", JSONUtils.optString(jResult, "End"));
                    valSchedule.put("schedule_duration", JSONUtils.optInteger(jResult, "Duration"));

                    //RecurrenceDayIndex, RecurrenceDayIndexValue, RecurrenceValue, RecurrenceType
                    valSchedule.put("schedule_recurrence_dayindex", JSONUtils.optInteger(jResult, "RecurrenceDayIndex"));
                    valSchedule.put("schedule_recurrence_dayindex_value", JSONUtils.optInteger(jResult, "RecurrenceDayIndexValue"));
                    valSchedule.put("schedule_recurrence_value", JSONUtils.optInteger(jResult, "RecurrenceValue"));
                    valSchedule.put("schedule_recurrence_type", JSONUtils.optString(jResult, "RecurrenceType"));

                    valSchedule.put("schedule_description", JSONUtils.optString(jResult, "Description"));
                    valSchedule.put("schedule_valid_from", jResult.getString("ValidFrom"));
                    valSchedule.put("schedule_valid_to", JSONUtils.optString(jResult, "ValidTo"));
                    valLocationRoomSchedule.put("schedule_id", schedule_id);
                    valLocationRoomSchedule.put("locationroom_id", jResult.getInt("LocationRoomID"));
                    // getBoolean and getInt make Available and NumberOfEmployees required. A row
                    // without them fails the whole array, not just itself.
                    valLocationRoomSchedule.put("schedulelocationroom_available", jResult.getBoolean("Available"));
                    valLocationRoomSchedule.put("schedulelocationroom_number_of_employees", jResult.getInt("NumberOfEmployees"));

                    // delete old data
                    dbh.Delete("TBLSCHEDULELOCATIONROOM", "schedule_id = " + schedule_id);
                    dbh.Delete("TBLSCHEDULE", "schedule_id = " + schedule_id);
                    // then insert new values
                    dbh.InsertOrThrow("TBLSCHEDULE", valSchedule);
                    dbh.InsertOrThrow("TBLSCHEDULELOCATIONROOM", valLocationRoomSchedule);
                }
            }
            // set the hash ID
            hashAdapter.SetHash("ScheduleLocationRooms", hashValue);
            dbh.TransactionComplete();
            dataSucceeded &= true;
        }
        catch (Exception e) {
            LogUtils.LogError(e.getMessage(), e);
            dataSucceeded = false;
        }
        finally {
            dbh.EndTransaction();
            LogUtils.LogDebug("setLocationRoomSchedules data completed: " + (new Date().getTime() - startTime) + "ms");
        }
    }

    private void setLocationRooms(JSONArray jResults, String hashValue)
    {
        long startTime = new Date().getTime(); // perf test

        try {
            dbh.BeginTransaction();
            if (!JSONUtils.isNull(jResults))
            {
                ContentValues v = new ContentValues();

                for (int i=0; i<jResults.length(); i++) {
                    // get result
                    JSONObject jResult = jResults.optJSONObject(i);

                    // get data fields
                    int	locationroom_id = jResult.getInt("ID");
                    v.put("locationroom_id", locationroom_id);
                    v.put("location_id", jResult.getInt("LocationID"));
                    v.put("locationroom_code", jResult.getString("Code"));
                    v.put("locationroom_name", jResult.getString("Name"));
                    v.put("locationroom_decription", JSONUtils.optString(jResult, "Description"));
                    v.put("locationroom_valid_from", jResult.getString("ValidFrom"));
                    v.put("locationroom_valid_to", JSONUtils.optString(jResult, "ValidTo"));

                    // delete old data, then insert new values
                    dbh.Delete("TBLLOCATIONROOM", "locationroom_id = " + locationroom_id);
                    dbh.InsertOrThrow("TBLLOCATIONROOM", v);
                }
            }
            // set the hash ID
            hashAdapter.SetHash("LocationRooms", hashValue);
            dbh.TransactionComplete();
            dataSucceeded &= true;
        }
        catch (Exception e) {
            LogUtils.LogError(e.getMessage(), e);
            dataSucceeded = false;
        }
        finally {
            dbh.EndTransaction();
            LogUtils.LogDebug("setLocationRooms data completed: " + (new Date().getTime() - startTime) + "ms");
        }
    }

    private void setLocations(JSONArray jResults, String hashValue) {
        long startTime = new Date().getTime(); // perf test

        try {
            dbh.BeginTransaction();
            if (!JSONUtils.isNull(jResults)) {
                ContentValues v = new ContentValues();

                for (int i=0; i<jResults.length(); i++) {
                    // get result
                    JSONObject jResult = jResults.optJSONObject(i);

                    // get data fields
                    int	location_id = jResult.getInt("ID");
                    v.put("location_id", location_id);
                    v.put("location_code", jResult.getString("Code"));
                    v.put("location_name", jResult.getString("Name"));
                    v.put("location_phonenumber", JSONUtils.optString(jResult, "PhoneNumber"));
                    v.put("location_faxnumber", JSONUtils.optString(jResult, "FaxNumber"));
                    v.put("location_email", JSONUtils.optString(jResult, "Email"));
                    v.put("location_website", JSONUtils.optString(jResult, "Website"));
                    v.put("location_type_ids", JSONUtils.optString(jResult, "Types"));
                    v.put("location_valid_from", jResult.getString("ValidFrom"));
                    v.put("location_valid_to", JSONUtils.optString(jResult, "ValidTo"));

                    // delete old data, then insert new values
                    dbh.Delete("TBLLOCATION", "location_id = " + location_id);
                    dbh.InsertOrThrow("TBLLOCATION", v);
                }
            }
            // set the hash ID
            hashAdapter.SetHash("Locations", hashValue);
            dbh.TransactionComplete();
            dataSucceeded &= true;
        }
        catch (Exception e) {
            LogUtils.LogError(e.getMessage(), e);
            dataSucceeded = false;
        }
        finally {
            dbh.EndTransaction();
            LogUtils.LogDebug("setLocations data completed: " + (new Date().getTime() - startTime) + "ms");
        }

    }

    private void setLocationInfoValues(JSONArray jResults, String hashValue) {
        long startTime = new Date().getTime(); // perf test

        try {
            dbh.BeginTransaction();
            if (!JSONUtils.isNull(jResults)) {
                ContentValues v = new ContentValues();

                for (int i=0; i<jResults.length(); i++) {
                    // get result
                    JSONObject jResult = jResults.optJSONObject(i);

                    // get data fields
                    int	location_id = jResult.getInt("LocationID");
                    int locationinfo_id = jResult.getInt("InfoID");
                    v.put("location_id", location_id);
                    v.put("locationinfo_id", locationinfo_id);
                    v.put("locationinfovalue_value", jResult.getString("Value"));

                    // delete old data, then insert new values
                    // fixme multiple values for same location and locationinfo_id possible?
                    dbh.Delete("TBLLOCATIONINFOVALUE", "location_id = " + location_id + " AND locationinfo_id = " + locationinfo_id);
                    dbh.InsertOrThrow("TBLLOCATIONINFOVALUE", v);
                    // A fresh ContentValues per row keeps any column set by an earlier row out of
                    // this insert.
                    v = new ContentValues();
                }
            }
            // set the hash ID
            hashAdapter.SetHash("LocationInfoValues", hashValue);
            dbh.TransactionComplete();
            dataSucceeded &= true;
        }
        catch (Exception e) {
            LogUtils.LogError(e.getMessage(), e);
            dataSucceeded = false;
        }
        finally {
            dbh.EndTransaction();
        }
        // Logged after the finally block, so the elapsed time includes EndTransaction.
        LogUtils.LogDebug("setLocationInfoValues data completed: " + (new Date().getTime() - startTime) + "ms");
    }

    private void setLocationContactPersons(JSONArray jResults, String hashValue) {
        long startTime = new Date().getTime(); // perf test

        try
        {
            // used for array containing location_ids
            List locationList = new ArrayList<Integer>();

            dbh.BeginTransaction();
            if (!JSONUtils.isNull(jResults)) {
                ContentValues v = new ContentValues();

                for (int i=0; i<jResults.length(); i++)
                {
                    // get result
                    JSONObject jResult = jResults.optJSONObject(i);

                    // get data fields
                    int location_id = jResult.getInt("LocationID");
                    v.put("location_id", location_id);
                    v.put("locationcontactperson_function", jResult.getString("Function"));
                    // Function is required through getString. Name and the phone numbers are
                    // optional and skipped when null or empty.
                    if (!JSONUtils.isNullOrEmpty(jResult, "Name"))
                        v.put("locationcontactperson_name", jResult.getString("Name"));
                    if (!JSONUtils.isNullOrEmpty(jResult, "PhoneNumber"))
                        v.put("locationcontactperson_phonenumber", jResult.getString("PhoneNumber"));
                    if (!JSONUtils.isNullOrEmpty(jResult, "PhoneNumberMobile"))
                        v.put("locationcontactperson_phonenumber_mobile", jResult.getString("PhoneNumberMobile"));

                    // delete old records only the first time a location_id is seen, so a location can have multiple records
                    if (!locationList.contains(location_id))
                    {
                        // delete old data records
                        dbh.Delete("TBLLOCATIONCONTACTPERSON", "location_id = " + location_id);
                        // add location_id to list
                        locationList.add(location_id);
                    }

                    // insert new values
                    dbh.InsertOrThrow("TBLLOCATIONCONTACTPERSON", v);
                    // Phone and name columns are put only when present and non-empty. Starting a
                    // new ContentValues here stops the previous contact's values from filling
                    // those gaps.
                    v = new ContentValues();
                }
            }
            // set the hash ID
            hashAdapter.SetHash("LocationInfoValues", hashValue);
            dbh.TransactionComplete();
            dataSucceeded &= true;
        }
        catch (Exception e) {
            LogUtils.LogError(e.getMessage(), e);
            dataSucceeded = false;
        }
        finally {
            dbh.EndTransaction();
        }
        LogUtils.LogDebug("setLocationContactPersons data completed: " + (new Date().getTime() - startTime) + "ms");
    }

    private void setLocationHours(JSONArray jResults, String hashValue) {
        long startTime = new Date().getTime(); // perf test

        // locationList is created outside the try, but it is used only inside the loop.
        List locationList = new ArrayList<Integer>();

        try {
            dbh.BeginTransaction();
            if (!JSONUtils.isNull(jResults)) {
                ContentValues v = new ContentValues();

                for (int i=0; i<jResults.length(); i++) {
                    // get result
                    JSONObject jResult = jResults.optJSONObject(i);

                    // get data fields
                    int location_id = jResult.getInt("LocationID");
                    // LocationRoomID may be absent or null, which gives a location-wide row.
                    Integer locationroom_id = JSONUtils.optInteger(jResult,"LocationRoomID");

                    v.put("location_id", location_id);
                    // locationroom_id is put only when the JSON has a value. The fresh
                    // ContentValues per row means a room from an earlier row is never reused for a
                    // location-wide row.
                    if (locationroom_id != null) { v.put("locationroom_id", locationroom_id); }
                    v.put("date_from",jResult.getString("DateFrom"));
                    v.put("date_to",jResult.getString("DateTo"));

                    // delete old records only the first time a location_id is seen, so a location can have multiple records
                    if (!locationList.contains(location_id)) {
                        dbh.Delete("TBLLOCATIONHOURS", "location_id = " + location_id);
                        locationList.add(location_id);
                    }

                    dbh.InsertOrThrow("TBLLOCATIONHOURS", v);
                    v = new ContentValues();
                }
            }
            // set the hash ID
            hashAdapter.SetHash("LocationHours",hashValue);
            dbh.TransactionComplete();
            dataSucceeded &= true;
        }
        catch (Exception e) {
            LogUtils.LogError(e.getMessage(), e);
            dataSucceeded = false;
        }
        finally {
            dbh.EndTransaction();
        }
        LogUtils.LogDebug("setLocationHours data completed: " + (new Date().getTime() - startTime) + "ms");
    }
}
