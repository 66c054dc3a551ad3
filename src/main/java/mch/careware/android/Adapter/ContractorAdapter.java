/*
 * Stores contractors, their phone numbers and their email addresses, received as JSON arrays, into
 * the local SQLite tables TBLCONTRACTOR, TBLCONTRACTORPHONENUMBER and TBLCONTRACTOREMAIL. Every
 * public method takes the shared database from the DatabaseHelper singleton and begins a
 * transaction. It deletes old rows, either the whole table or only rows tied to given contractor
 * ids, then inserts one row per JSON element through the matching createContentValues overload,
 * and marks the transaction successful only after all inserts. The client-scoped path uses SQL
 * joins to find the contractors linked to a person, removes them with their phone numbers and
 * emails, and returns the ids it inserted. Exceptions are caught inside each method, so callers
 * see failure only as false or an empty list, and a rolled-back database.
 */
package mch.careware.android.Adapter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import mch.careware.android.Classes.Contractors.Contractor;
import mch.careware.android.Classes.Contractors.ContractorEmail;
import mch.careware.android.Classes.Contractors.ContractorPhoneNumber;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Global;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContractorAdapter {

    /**
     * %1$d is a positional format specifier, so one person id fills both occurrences; UNION merges
     * the provider and organization columns of that person's TBLZOPPRODUCT rows into a single
     * ContractorId column, which can include NULL.
     */
    private static final String GetContractorsForClient = "SELECT zp.ServiceProviderId AS ContractorId FROM TBLZOP AS z " +
            "INNER JOIN TBLZOPPRODUCT AS zp ON z.zop_id = zp.zop_id " +
            "WHERE z.person_id = %1$d UNION " +
            "SELECT zp.ServiceOrganizationId AS ContractorId FROM TBLZOP AS z " +
            "INNER JOIN TBLZOPPRODUCT AS zp ON z.zop_id = zp.zop_id " +
            "WHERE z.person_id = %1$d ";
    /**
     * Agenda variant that also gathers ids from TBLSERVICESCHEDULE rows, both through the person's
     * products and through rows keyed directly by ClientId; GetClientContractorIds selects it when
     * fromAgenda is true.
     */
    private static final String GetContractorsForClientFromAgenda = "SELECT zp.ServiceProviderId AS ContractorId FROM TBLZOP AS z " +
            "INNER JOIN TBLZOPPRODUCT AS zp ON z.zop_id = zp.zop_id " +
            "WHERE z.person_id = %1$d UNION " +
            "SELECT zp.ServiceOrganizationId AS ContractorId FROM TBLZOP AS z " +
            "INNER JOIN TBLZOPPRODUCT AS zp ON z.zop_id = zp.zop_id " +
            "WHERE z.person_id = %1$d UNION " +
            "SELECT sc.ServiceProviderId AS ContractorId FROM TBLZOP AS z " +
            "INNER JOIN TBLZOPPRODUCT AS zp ON z.zop_id = zp.zop_id " +
            "INNER JOIN TBLSERVICESCHEDULE AS sc ON sc.zopproduct_id = zp.zopproduct_id " +
            "WHERE z.person_id = %1$d UNION " +
            "SELECT sc.ServiceOrganizationId AS ContractorId FROM TBLZOP AS z " +
            "INNER JOIN TBLZOPPRODUCT AS zp ON z.zop_id = zp.zop_id " +
            "INNER JOIN TBLSERVICESCHEDULE AS sc ON sc.zopproduct_id = zp.zopproduct_id " +
            "WHERE z.person_id = %1$d " +
            "SELECT sc.ServiceProviderId AS ContractorId FROM TBLSERVICESCHEDULE AS sc " +
            "WHERE sc.ClientId = %1$d sc.zopproduct_id IS NULL" +
            "UNION " +
            "SELECT sc.ServiceOrganizationId AS ContractorId FROM TBLSERVICESCHEDULE AS sc " +
            "WHERE sc.ClientId = %1$d sc.zopproduct_id IS NULL";

    /**
     * Matches phone number and email rows by ContractorId; the value is quoted because ids are
     * stored as the text form of the UUID.
     */
    private static final String WhereClause = "ContractorId = '%1$s'";

    /**
     * Matches TBLCONTRACTOR rows by their Id text.
     */
    private static final String WhereClauseId = "Id = '%1$s'";

    /**
     * Full replace of the contractor table, returning true only when the transaction was marked
     * successful. An exception from parsing or from insertOrThrow skips setTransactionSuccessful,
     * so endTransaction rolls back and false is returned. A null array still empties the table and
     * returns true.
     */
    public static boolean SetContractors(JSONArray contractorsObject) {
        final long milisSinceEpoch = new Date().getTime();

        Global global = Global.getGlobalApplicationContext();
        SQLiteDatabase database = null;

        try {

            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(global);

            database = databaseHelper.getDatabase();
            // The transaction starts before the clean so that the clean and the inserts commit or
            // roll back together.
            database.beginTransaction();

            databaseHelper.Clean("TBLCONTRACTOR");

            if (!JSONUtils.isNull(contractorsObject)) {

                for (int i = 0; i < contractorsObject.length(); i++) {

                    JSONObject contractorObject = contractorsObject.optJSONObject(i);
                    Contractor contractor = new Contractor().ReadFromJSON(contractorObject);

                    ContentValues contentValues = createContentValues(contractor);

                    // insertOrThrow raises an exception instead of returning -1, so one bad row
                    // aborts the whole batch.
                    database.insertOrThrow("TBLCONTRACTOR", null, contentValues);
                }
            }

            database.setTransactionSuccessful();

            return true;

        } catch (Exception ex) {
        } finally {
            // The database can still be null, or have no open transaction, if getInstance,
            // getDatabase or beginTransaction threw.
            if (database != null && database.inTransaction()) {
                database.endTransaction();
            }
        }

        return false;
    }

    /**
     * Replaces only the contractors linked to one client and returns the ids inserted, in array
     * order. Example: client 42's products point to A and B, and the JSON holds B and C; A and B
     * are deleted with their phone numbers and emails, B and C are inserted, and [B, C] is
     * returned. An empty list means either an empty input or a rolled-back failure.
     */
    public static List<UUID> SetContractors(int clientId, JSONArray contractorsObject) {

        List<UUID> contractorIds = new ArrayList<>();

        final long milisSinceEpoch = new Date().getTime();

        Global global = Global.getGlobalApplicationContext();
        SQLiteDatabase database = null;

        try {

            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(global);

            database = databaseHelper.getDatabase();
            database.beginTransaction();

            // false selects the non-agenda query, so only ids referenced by TBLZOPPRODUCT are
            // cleared.
            List<UUID> clientContractorIds = GetClientContractorIds(clientId, false, databaseHelper);

            ClearContractors(clientContractorIds, databaseHelper);

            if (!JSONUtils.isNull(contractorsObject)) {

                for (int i = 0; i < contractorsObject.length(); i++) {

                    JSONObject contractorObject = contractorsObject.optJSONObject(i);
                    Contractor contractor = new Contractor().ReadFromJSON(contractorObject);

                    ContentValues contentValues = createContentValues(contractor);

                    database.insertOrThrow("TBLCONTRACTOR", null, contentValues);

                    contractorIds.add(contractor.getId());
                }
            }

            database.setTransactionSuccessful();

            return contractorIds;

        } catch (Exception ex) {
            // After a rollback the ids already added name rows that no longer exist, so they are
            // dropped before the list is returned.
            contractorIds.clear();
        } finally {
            if (database != null && database.inTransaction()) {
                database.endTransaction();
            }
        }

        return contractorIds;
    }

    /**
     * Same full-table replace as SetContractors(JSONArray), applied to phone numbers.
     */
    public static boolean SetContractorPhoneNumbers(JSONArray contractorPhoneNumbersObject) {

        final long milisSinceEpoch = new Date().getTime();

        Global global = Global.getGlobalApplicationContext();
        SQLiteDatabase database = null;

        try {

            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(global);

            database = databaseHelper.getDatabase();
            database.beginTransaction();

            databaseHelper.Clean("TBLCONTRACTORPHONENUMBER");

            if (!JSONUtils.isNull(contractorPhoneNumbersObject)) {

                for (int i = 0; i < contractorPhoneNumbersObject.length(); i++) {

                    JSONObject contractorPhoneNumberObject = contractorPhoneNumbersObject.optJSONObject(i);
                    ContractorPhoneNumber contractorPhoneNumber = new ContractorPhoneNumber().ReadFromJSON(contractorPhoneNumberObject);

                    ContentValues contentValues = createContentValues(contractorPhoneNumber);

                    database.insertOrThrow("TBLCONTRACTORPHONENUMBER", null, contentValues);
                }
            }

            database.setTransactionSuccessful();

            return true;
        } catch (Exception ex) {
        } finally {
            if (database != null && database.inTransaction()) {
                database.endTransaction();
            }
        }

        return false;
    }

    /**
     * Clears the numbers of the given contractors, then replaces the numbers of every contractor
     * that occurs in the JSON. Nothing reports failure; an exception simply rolls the transaction
     * back.
     */
    public static void SetContractorPhoneNumbers(List<UUID> clearContractorIds, JSONArray contractorPhoneNumbersObject) {

        final long milisSinceEpoch = new Date().getTime();

        Global global = Global.getGlobalApplicationContext();
        SQLiteDatabase database = null;

        try {

            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(global);

            database = databaseHelper.getDatabase();
            database.beginTransaction();

            ClearContractorPhoneNumbers(clearContractorIds, databaseHelper);

            // Tracks which contractors have been cleared during this loop, so that each
            // contractor's old numbers are deleted just once, before its first new number.
            List<UUID> clearedContractorIds = new ArrayList<>();

            if (!JSONUtils.isNull(contractorPhoneNumbersObject)) {

                for (int i = 0; i < contractorPhoneNumbersObject.length(); i++) {

                    JSONObject contractorPhoneNumberObject = contractorPhoneNumbersObject.optJSONObject(i);
                    ContractorPhoneNumber contractorPhoneNumber = new ContractorPhoneNumber().ReadFromJSON(contractorPhoneNumberObject);

                    // Example: the numbers arrive for B, B, C. The first B deletes B's stored rows
                    // and is recorded. The second B skips the delete, so the number just inserted
                    // survives. C is cleared, then inserted.
                    if (!clearedContractorIds.contains(contractorPhoneNumber.getContractorId())) {

                        ClearContractorPhoneNumbers(contractorPhoneNumber.getContractorId(), databaseHelper);

                        clearedContractorIds.add(contractorPhoneNumber.getContractorId());
                    }

                    ContentValues contentValues = createContentValues(contractorPhoneNumber);

                    database.insertOrThrow("TBLCONTRACTORPHONENUMBER", null, contentValues);
                }
            }

            database.setTransactionSuccessful();
        } catch (Exception ex) {
        } finally {
            if (database != null && database.inTransaction()) {
                database.endTransaction();
            }
        }
    }

    /**
     * Full-table replace for email addresses, returning true on commit and false after a rollback.
     */
    public static boolean SetContractorEmails(JSONArray contractorEmailsObject) {

        final long milisSinceEpoch = new Date().getTime();

        Global global = Global.getGlobalApplicationContext();
        SQLiteDatabase database = null;

        try {

            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(global);

            database = databaseHelper.getDatabase();
            database.beginTransaction();

            databaseHelper.Clean("TBLCONTRACTOREMAIL");

            if (!JSONUtils.isNull(contractorEmailsObject)) {

                for (int i = 0; i < contractorEmailsObject.length(); i++) {

                    JSONObject contractorEmailObject = contractorEmailsObject.optJSONObject(i);
                    ContractorEmail contractorEmail = new ContractorEmail().ReadFromJSON(contractorEmailObject);

                    ContentValues contentValues = createContentValues(contractorEmail);

                    database.insertOrThrow("TBLCONTRACTOREMAIL", null, contentValues);
                }
            }

            database.setTransactionSuccessful();

            return true;
        } catch (Exception ex) {
        } finally {
            if (database != null && database.inTransaction()) {
                database.endTransaction();
            }
        }

        return false;
    }

    /**
     * Email counterpart of the list-based SetContractorPhoneNumbers: it clears the given ids
     * first, then clears each contractor found in the JSON once, just before its first new
     * address.
     */
    public static void SetContractorEmails(List<UUID> clearContractorIds, JSONArray contractorEmailsObject) {

        final long milisSinceEpoch = new Date().getTime();

        Global global = Global.getGlobalApplicationContext();
        SQLiteDatabase database = null;

        try {

            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(global);

            database = databaseHelper.getDatabase();
            database.beginTransaction();

            ClearContractorEmails(clearContractorIds, databaseHelper);

            // Without this list, a second address for the same contractor would delete the first
            // one inserted in this loop.
            List<UUID> clearedContractorIds = new ArrayList<>();

            if (!JSONUtils.isNull(contractorEmailsObject)) {

                for (int i = 0; i < contractorEmailsObject.length(); i++) {

                    JSONObject contractorEmailObject = contractorEmailsObject.optJSONObject(i);
                    ContractorEmail contractorEmail = new ContractorEmail().ReadFromJSON(contractorEmailObject);

                    if (!clearedContractorIds.contains(contractorEmail.getContractorId())) {

                        ClearContractorEmails(contractorEmail.getContractorId(), databaseHelper);

                        clearedContractorIds.add(contractorEmail.getContractorId());
                    }

                    ContentValues contentValues = createContentValues(contractorEmail);

                    database.insertOrThrow("TBLCONTRACTOREMAIL", null, contentValues);
                }
            }

            database.setTransactionSuccessful();
        } catch (Exception ex) {
        } finally {
            if (database != null && database.inTransaction()) {
                database.endTransaction();
            }
        }
    }

    /**
     * Maps a Contractor to TBLCONTRACTOR columns. Type is stored as the enum ordinal, so
     * reordering the enum constants changes the meaning of rows already stored. A null id or type
     * throws NullPointerException, which the calling method catches and turns into a rollback.
     */
    private static ContentValues createContentValues(Contractor contractor) {

        ContentValues result = new ContentValues();

        result.put("Id", contractor.getId().toString());
        result.put("Code", contractor.getCode());
        result.put("Name", contractor.getName());
        result.put("Type", contractor.getType().ordinal());
        result.put("Street", contractor.getStreet());
        result.put("HouseNumber", contractor.getHouseNumber());
        result.put("HouseNumberPostfix", contractor.getHouseNumberPostfix());
        result.put("PostalCode", contractor.getPostalCode());
        result.put("City", contractor.getCity());
        result.put("CountryCode", contractor.getCountryCode());

        // Without coordinates, both columns are set to NULL explicitly rather than left out of the
        // row.
        if (contractor.getCoordinates() != null) {

            result.put("Latitude", contractor.getCoordinates().GetLatitude());
            result.put("Longitude", contractor.getCoordinates().GetLongitude());

        } else {

            result.putNull("Latitude");
            result.putNull("Longitude");
        }

        return result;
    }

    private static ContentValues createContentValues(ContractorPhoneNumber contractorPhoneNumber) {

        ContentValues result = new ContentValues();

        result.put("Id", contractorPhoneNumber.getId().toString());
        result.put("Number", contractorPhoneNumber.getNumber());
        // Stored as an ordinal, so it depends on the declaration order of the enum.
        result.put("PhoneNumberType", contractorPhoneNumber.getPhoneNumberType().ordinal());
        result.put("IsDefault", contractorPhoneNumber.isDefault());
        result.put("Sequence", contractorPhoneNumber.getSequence());
        // Stored as UUID text so that WhereClause, built from the same UUID, matches the row when
        // it is cleared.
        result.put("ContractorId", contractorPhoneNumber.getContractorId().toString());

        return result;
    }

    private static ContentValues createContentValues(ContractorEmail contractorEmail) {

        ContentValues result = new ContentValues();

        result.put("Id", contractorEmail.getId().toString());
        result.put("Address", contractorEmail.getAddress());
        result.put("EmailType", contractorEmail.getEmailType().ordinal());
        result.put("IsDefault", contractorEmail.isDefault());
        result.put("Sequence", contractorEmail.getSequence());
        result.put("ContractorId", contractorEmail.getContractorId().toString());

        return result;
    }

    /**
     * Reads contractor ids for a person using the caller's DatabaseHelper, so it runs inside the
     * caller's transaction. NULL ids are skipped, and repeats are filtered with contains. An
     * exception, for example UUID.fromString rejecting text that is not a UUID, ends the loop, and
     * the ids read before it are still returned.
     */
    private static List<UUID> GetClientContractorIds(int personId, boolean fromAgenda, DatabaseHelper databaseHelper) {

        List<UUID> contractorIds = new ArrayList<>();

        Cursor cursor = null;

        try {

            if (fromAgenda) {

                cursor = databaseHelper.Select(GetContractorsForClientFromAgenda, personId);

            } else {

                cursor = databaseHelper.Select(GetContractorsForClient, personId);
            }

            // Column 0 is the ContractorId alias shared by every branch of the UNION.
            while (cursor.moveToNext()) {

                String contractorIdString = cursor.getString(0);

                if (contractorIdString != null) {

                    UUID contractorId = UUID.fromString(contractorIdString);

                    if (!contractorIds.contains(contractorId)) {

                        contractorIds.add(contractorId);
                    }
                }
            }

            cursor.close();

        } catch (Exception ex) {
        } finally {
            // Closes the cursor on the exception path as well, where the close inside the try was
            // never reached.
            if (cursor != null) {
                cursor.close();
            }
        }

        return contractorIds;
    }

    /**
     * Removes all contractors linked to a person, together with their phone numbers and emails, in
     * one transaction; any failure rolls back silently.
     */
    public static void ClearContractors(int personId) {

        final long milisSinceEpoch = new Date().getTime();

        Global global = Global.getGlobalApplicationContext();
        SQLiteDatabase database = null;

        try {

            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(global);

            database = databaseHelper.getDatabase();
            database.beginTransaction();

            List<UUID> clearContractorIds = GetClientContractorIds(personId, false, databaseHelper);

            ClearContractors(clearContractorIds, databaseHelper);

            database.setTransactionSuccessful();
        } catch (Exception ex) {
        } finally {
            if (database != null && database.inTransaction()) {
                database.endTransaction();
            }
        }
    }

    /**
     * For each id, the rows that reference the contractor through ContractorId go first, and the
     * contractor row matched on Id goes last.
     */
    private static void ClearContractors(List<UUID> clearContractorIds, DatabaseHelper databaseHelper) {

        for (UUID clearContractorId : clearContractorIds) {

            // Verwijder ref. data.

            ClearContractorPhoneNumbers(clearContractorId, databaseHelper);

            ClearContractorEmails(clearContractorId, databaseHelper);

            // Verwijder contractor.

            String whereClause = String.format(WhereClauseId, clearContractorId);

            databaseHelper.Delete("TBLCONTRACTOR", whereClause);
        }
    }

    /**
     * Applies the single-id delete to every id; an empty list deletes nothing.
     */
    private static void ClearContractorPhoneNumbers(List<UUID> clearContractorIds, DatabaseHelper databaseHelper) {

        for (UUID clearContractorId : clearContractorIds) {

            ClearContractorPhoneNumbers(clearContractorId, databaseHelper);
        }
    }

    /**
     * Applies the single-id email delete to every id in the list.
     */
    private static void ClearContractorEmails(List<UUID> clearContractorIds, DatabaseHelper databaseHelper) {

        for (UUID clearContractorId : clearContractorIds) {

            ClearContractorEmails(clearContractorId, databaseHelper);
        }
    }

    /**
     * Deletes every phone number whose ContractorId equals the text form of the UUID.
     */
    private static void ClearContractorPhoneNumbers(UUID clearContractorId, DatabaseHelper databaseHelper) {

        String whereClause = String.format(WhereClause, clearContractorId);

        databaseHelper.Delete("TBLCONTRACTORPHONENUMBER", whereClause);
    }

    /**
     * Deletes every email address whose ContractorId equals the text form of the UUID.
     */
    private static void ClearContractorEmails(UUID clearContractorId, DatabaseHelper databaseHelper) {

        String whereClause = String.format(WhereClause, clearContractorId);

        databaseHelper.Delete("TBLCONTRACTOREMAIL", whereClause);
    }
}
