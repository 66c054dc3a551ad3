/*
 * Stores and queries recorded-expense addresses in the local TBLRECORDEDEXPENSEADDRESS table,
 * which holds the start and end addresses that TBLRECORDEDEXPENSE rows point to. Each address has
 * two keys: recordedexpenseaddress_id, which may be null, and internal_recordedexpenseaddress_id,
 * which InsertAddress draws from SyncAdapter whenever it inserts and which UpdateAddress and
 * DeleteAddressByInternalID use as the row key. Static methods cover lookup, upsert (InsertAddress
 * chooses insert or update by probing GetAddressByID), bulk upsert inside one transaction, key
 * mapping and orphan cleanup. Instance methods are bound to one employee contract and answer, for
 * a given day, which stored addresses match an Address by content and how often each was the start
 * or end of that contract's expenses. Rows read back become RecordedExpenseAddress objects with
 * GeoCoordinates and a Country joined from TBLCOUNTRY by case-insensitive name.
 */
package mch.careware.android.Adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mch.careware.android.Classes.Address;
import mch.careware.android.Classes.Country;
import mch.careware.android.Classes.GeoCoordinates;
import mch.careware.android.Classes.RecordedExpenseAddress;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Extensions.DbDataReaderExtensions;
import mch.careware.android.Global;
import mch.careware.android.Sync.SyncAdapter;
import mch.careware.android.Utils.AddressUtils;
import mch.careware.android.Utils.Coalescer;
import mch.careware.android.Utils.CollectionUtils;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordedExpenseAddressAdapter
{
        // 1: List<Int> (with RecordedExpenseAddressID's)
        static private final String GETADDRESSESBYID = "SELECT recordedexpenseaddress_id, internal_recordedexpenseaddress_id, recordedexpenseaddress_street, recordedexpenseaddress_housenumber, recordedexpenseaddress_housenumber_postfix, recordedexpenseaddress_postalcode, recordedexpenseaddress_city, recordedexpenseaddress_latitude, recordedexpenseaddress_longitude, recordedexpenseaddress_country, country_id, country_mnemonic FROM TBLRECORDEDEXPENSEADDRESS AS rea LEFT OUTER JOIN TBLCOUNTRY AS c ON UPPER(c.country_name) = UPPER(rea.recordedexpenseaddress_country) WHERE recordedexpenseaddress_id IN (%1$s)";

        // 1: internal RecordedExpenseAddress IDs
        static private final String GETADDRESSESBYINTERNALITEMID = "SELECT recordedexpenseaddress_id, internal_recordedexpenseaddress_id, recordedexpenseaddress_street, recordedexpenseaddress_housenumber, recordedexpenseaddress_housenumber_postfix, recordedexpenseaddress_postalcode, recordedexpenseaddress_city, recordedexpenseaddress_latitude, recordedexpenseaddress_longitude, recordedexpenseaddress_country, country_id, country_mnemonic FROM TBLRECORDEDEXPENSEADDRESS AS rea LEFT OUTER JOIN TBLCOUNTRY AS c ON UPPER(c.country_name) = UPPER(rea.recordedexpenseaddress_country) WHERE internal_recordedexpenseaddress_id IN (%1$s)";

        // 1: EmployeeContractID, 2: Date / DateTime
        static private final String GETADDRESSESONDATEFOREMPLOYEE = "" +
                "SELECT " +
                        "rea.recordedexpenseaddress_id, " +
                        "rea.internal_recordedexpenseaddress_id, " +
                        " rea.recordedexpenseaddress_street, " +
                        "rea.recordedexpenseaddress_housenumber, " +
                        "rea.recordedexpenseaddress_housenumber_postfix, " +
                        "rea.recordedexpenseaddress_postalcode, " +
                        "rea.recordedexpenseaddress_city, " +
                        "rea.recordedexpenseaddress_country, " +
                        "rea.recordedexpenseaddress_latitude, " +
                        "rea.recordedexpenseaddress_longitude, " +
                        "c.country_id, " +
                        "c.country_mnemonic " +
                "FROM " +
                "TBLRECORDEDEXPENSE AS re " +
                        "INNER JOIN TBLRECORDEDEXPENSEADDRESS AS rea " +
                                "ON rea.recordedexpenseaddress_id = re.recordedexpense_start_address_id " +
                        "LEFT OUTER JOIN TBLCOUNTRY AS c ON UPPER(c.country_name) = UPPER(rea.recordedexpenseaddress_country) " +
                " WHERE re.employeecontract_id = %1$d AND date(re.recorded_date) = date(%2$s) " +

                        "UNION " +

                " SELECT rea.recordedexpenseaddress_id, " +
                        "rea.internal_recordedexpenseaddress_id, " +
                        " rea.recordedexpenseaddress_street, " +
                        "rea.recordedexpenseaddress_housenumber, " +
                        "rea.recordedexpenseaddress_housenumber_postfix, " +
                        "rea.recordedexpenseaddress_postalcode, " +
                        "rea.recordedexpenseaddress_city, " +
                        "rea.recordedexpenseaddress_country, " +
                        "rea.recordedexpenseaddress_latitude, " +
                        "rea.recordedexpenseaddress_longitude, " +
                        "c.country_id, " +
                        "c.country_mnemonic " +
                        "FROM " +
                        "TBLRECORDEDEXPENSE AS re " +
                        "INNER JOIN TBLRECORDEDEXPENSEADDRESS AS rea " +
                        "ON rea.recordedexpenseaddress_id = re.recordedexpense_end_address_id " +
                        "LEFT OUTER JOIN TBLCOUNTRY AS c ON UPPER(c.country_name) = UPPER(rea.recordedexpenseaddress_country) " +
                " WHERE re.employeecontract_id = %1$d AND date(re.recorded_date) = date(%2$s)";

        /**
         * Returns internalitem_id of every expense whose start or end address has one of the
         * internal address IDs in %1$s. UNION drops duplicates, so an expense whose start and end
         * both match appears once. The join goes through the server-side address IDs on the
         * expense, so an address row with a null recordedexpenseaddress_id never matches here.
         */
        static private final String GETRECORDEDEXPENSEINTERNALID_BY_INTERNALRECORDEDEXPENSEADDRESSID = "" +
                "SELECT re.internalitem_id " +
                "FROM TBLRECORDEDEXPENSE AS re " +
                        "INNER JOIN TBLRECORDEDEXPENSEADDRESS AS rea " +
                                "ON rea.recordedexpenseaddress_id = re.recordedexpense_start_address_id " +
                        "WHERE rea.internal_recordedexpenseaddress_id IN ( %1$s ) " +

                "UNION " +

                "SELECT re.internalitem_id " +
                        "FROM TBLRECORDEDEXPENSE AS re " +
                        "INNER JOIN TBLRECORDEDEXPENSEADDRESS AS rea " +
                        "ON rea.recordedexpenseaddress_id = re.recordedexpense_end_address_id " +
                        "WHERE rea.internal_recordedexpenseaddress_id IN ( %1$s )";


        /**
         * Contract that the instance queries (AddressUsedCountOn, GetSameAddressesOn) are
         * restricted to; the static members do not use it.
         */
        private int employeeContractID;
        /**
         * Application context from Global, passed to DatabaseHelper.getInstance by the instance
         * methods; the static methods call the no-argument getInstance instead.
         */
        private Context context;


        public RecordedExpenseAddressAdapter(int employeeContractID)
        {
                this.employeeContractID = employeeContractID;
                context = Global.getGlobalApplicationContext();
        }


        /**
         * Looks up one address by its server ID and returns it, or null when no row matches. Any
         * exception, including one from the query, is caught and also leads to null, so
         * InsertAddress treats a failed lookup the same as a missing row.
         */
        public static RecordedExpenseAddress GetAddressByID(int recordedExpenseAddressID) {
            Cursor rs = null;
            RecordedExpenseAddress returnAddress = null;

            try {
                // The ID is the only value supplied for the IN list placeholder of
                // GETADDRESSESBYID.
                rs = DatabaseHelper.getInstance().Select(GETADDRESSESBYID, recordedExpenseAddressID);

                // Columns are read by position, so this depends on the SELECT order in
                // GETADDRESSESBYID: 0 server ID, 1 internal ID, 2 to 6 street through city, 7 and
                // 8 latitude and longitude, 9 country name, 10 and 11 joined country ID and
                // mnemonic. Only the first row is used; the break leaves the loop after it.
                while (rs.moveToNext()) {
                    RecordedExpenseAddress expenseAddress = new RecordedExpenseAddress();
                    // The ID is taken from the argument rather than from column 0; the WHERE
                    // clause guarantees they are equal.
                    expenseAddress.setID(recordedExpenseAddressID);
                    expenseAddress.SetInternalRecordedExpenseAddressID(rs.getLong(1));
                    expenseAddress.setStreet(rs.getString(2));
                    expenseAddress.setHousenumber(rs.getString(3));

                    // The postfix is left unset when the column is null.
                    if (!rs.isNull(4))
                        expenseAddress.setHouseNumberPostfix(rs.getString(4));

                    expenseAddress.setPostalCode(rs.getString(5));
                    expenseAddress.setCity(rs.getString(6));

                    // coordinates
                    GeoCoordinates coordinates = new GeoCoordinates();
                    // Accuracy is fixed at Medium for every address read back, because only
                    // latitude and longitude are stored.
                    coordinates.SetAccuracy(GeoCoordinates.Accuracy.Medium);
                    coordinates.SetLatitude(rs.getDouble(7));
                    coordinates.SetLongitude(rs.getDouble(8));
                    expenseAddress.SetCoordinates(coordinates);

                    // countryInfo
                    Country countryInfo = new Country();
                    countryInfo.SetName(rs.getString(9));
                    // Column 10 is null when the LEFT OUTER JOIN found no TBLCOUNTRY row with that
                    // name (compared case-insensitively); the country then carries only its name.
                    if (!rs.isNull(10)) {
                        countryInfo.SetID(rs.getInt(10));
                        countryInfo.SetMnemonic(rs.getString(11));
                    }
                    expenseAddress.setCountryInfo(countryInfo);

                    returnAddress = expenseAddress;
                    break;
                }
            } catch (Exception e) {
            } finally {
                if (rs != null) {
                    rs.close();
                }
            }
            return returnAddress;
        }

    // region GetAddressByInternalItemID
        /**
         * retrieve the recordedExpenseAddress with the given internal id
         */
        @Deprecated
        public static RecordedExpenseAddress GetAddressByInternalItemID(int internalitemID) {
                Cursor rs = null;
                RecordedExpenseAddress returnAddress = null;

                try {

                    rs = DatabaseHelper.getInstance().Select(GETADDRESSESBYINTERNALITEMID, internalitemID);

                    // Same positional column mapping and first-row-only rule as GetAddressByID,
                    // and any exception again ends in a null return.
                    while (rs.moveToNext()) {
                        RecordedExpenseAddress expenseAddress = new RecordedExpenseAddress();
                        // Column 0 may be null, so the server ID is set only when present; the
                        // internal ID comes from the argument, which the WHERE clause matched.
                        if (!rs.isNull(0))
                            expenseAddress.setID(rs.getInt(0));

                        expenseAddress.SetInternalRecordedExpenseAddressID(internalitemID);
                        expenseAddress.setStreet(rs.getString(2));
                        expenseAddress.setHousenumber(rs.getString(3));

                        if (!rs.isNull(4))
                            expenseAddress.setHouseNumberPostfix(rs.getString(4));

                        expenseAddress.setPostalCode(rs.getString(5));
                        expenseAddress.setCity(rs.getString(6));

                        // coordinates
                        GeoCoordinates coordinates = new GeoCoordinates();
                        coordinates.SetAccuracy(GeoCoordinates.Accuracy.Medium);
                        coordinates.SetLatitude(rs.getDouble(7));
                        coordinates.SetLongitude(rs.getDouble(8));
                        expenseAddress.SetCoordinates(coordinates);

                        // countryInfo
                        Country countryInfo = new Country();
                        countryInfo.SetName(rs.getString(9));
                        if (!rs.isNull(10)) {
                            countryInfo.SetID(rs.getInt(10));
                            countryInfo.SetMnemonic(rs.getString(11));
                        }
                        expenseAddress.setCountryInfo(countryInfo);

                        returnAddress = expenseAddress;
                        break;
                    }
                } catch (Exception e) {
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }
                return returnAddress;
            }
    // endregion

    public static RecordedExpenseAddress InsertAddress(RecordedExpenseAddress objectToInsert) throws Exception {
        // Upserts one address keyed by its server ID. With a non-null ID that GetAddressByID
        // finds, the stored internal ID is copied onto the object before UpdateAddress, because
        // the update locates its row by internal ID. Otherwise, including when the ID is null, a
        // new internal ID is drawn from SyncAdapter and a new row is inserted. The same object is
        // returned, now carrying its internal ID.
        try {
            if (objectToInsert == null) {
                throw new NullPointerException("Supplied RecordedExpenseAddress cannot be null.");
            }

            boolean itemExists = false;
            // Example: an address with ID 42 already stored under internal ID 7 is rewritten in
            // place at internal ID 7, while an address whose ID is null always receives a fresh
            // internal ID and a new row.
            if (objectToInsert.getID() != null) {
                RecordedExpenseAddress existingAddress = GetAddressByID(objectToInsert.getID());
                if (existingAddress != null) {
                    // item already exists: Update.
                    itemExists = true;

                    objectToInsert.SetInternalRecordedExpenseAddressID(existingAddress.GetInternalRecordedExpenseAddressID());
                    UpdateAddress(objectToInsert);
                }
            }

            if (!itemExists) {
                objectToInsert.SetInternalRecordedExpenseAddressID(SyncAdapter.CreateNewInternalId("RecordedExpenseAddress"));
                ContentValues insertValues = CreateContentValuesFrom(objectToInsert);
                DatabaseHelper.getInstance().Insert("TBLRECORDEDEXPENSEADDRESS", insertValues);
            }

            return objectToInsert;
        } catch (Exception exception) {
            throw exception;
        }
    }



        /**
         * Rewrites every column of the row whose internal_recordedexpenseaddress_id equals the
         * object's internal ID, so that ID must already be set; the server ID column is
         * overwritten as well. An internal ID matching no row updates nothing. SQLite table names
         * are case-insensitive, so the mixed-case name refers to the same table as the other
         * methods.
         */
        public static RecordedExpenseAddress UpdateAddress(RecordedExpenseAddress objectToInsert) throws Exception
        {
                try
                {
                    if (objectToInsert == null) {
                        throw new NullPointerException("Supplied RecordedExpenseAddress cannot be null.");
                    }

                        ContentValues values = CreateContentValuesFrom(objectToInsert);
                        String where = "internal_recordedexpenseaddress_id = %d";

                        DatabaseHelper.getInstance().Update(
                                "TBLRecordedExpenseAddress",
                                values,
                                where,
                                objectToInsert.GetInternalRecordedExpenseAddressID());

                        return objectToInsert;
                }
                catch (Exception exception)
                {
                        throw exception;
                }
        }


        /**
         * Builds each address from its JSON object and upserts it through InsertAddress, all
         * inside one transaction. TransactionComplete is reached only when every element
         * succeeded; an exception from parsing or from any insert skips it, and EndTransaction in
         * the finally block still closes the transaction.
         */
        public static void InsertAddresses(JSONArray objectsToInsert) throws Exception {
            DatabaseHelper db = DatabaseHelper.getInstance();
            try {
                db.BeginTransaction();

                // Elements are processed in array order; getJSONObject throws JSONException when
                // an element is not a JSON object.
                for (int x = 0; x < objectsToInsert.length(); x++) {
                    RecordedExpenseAddress objectToInsert = new RecordedExpenseAddress();
                    objectToInsert.ReadFromJSON(objectsToInsert.getJSONObject(x));

                    InsertAddress(objectToInsert);
                }

                db.TransactionComplete();
            } catch (Exception exception) {
                throw exception;
            } finally {
                db.EndTransaction();
            }
        }


        /**
         * Single-transaction upsert for objects already in memory. A null or empty input is
         * returned unchanged (null stays null) without opening a transaction; otherwise the result
         * is a new list holding the same objects in input order, each with its internal ID set by
         * InsertAddress.
         */
        public static Collection<RecordedExpenseAddress> InsertAddresses(Collection<RecordedExpenseAddress> objectsToInsert) throws Exception {
            if (CollectionUtils.IsNullOrEmpty(objectsToInsert)) {
                return objectsToInsert;
            }

            Collection<RecordedExpenseAddress> insertedObjects = new ArrayList<RecordedExpenseAddress>();

            DatabaseHelper db = DatabaseHelper.getInstance();
            try {
                db.BeginTransaction();

                for (RecordedExpenseAddress objectToInsert : objectsToInsert) {
                    insertedObjects.add(InsertAddress(objectToInsert));
                }

                db.TransactionComplete();
            } catch (Exception exception) {
                throw exception;
            } finally {
                db.EndTransaction();
            }

            return insertedObjects;
        }


        /**
         * Maps an address in JSON form directly to column values, using a caller-supplied internal
         * ID. Street and HouseNumber are read with getString, so a missing key throws
         * JSONException; the ID and the other text fields go through the optional JSONUtils
         * readers. The country column takes the Name of the nested CountryInfo object, and
         * latitude and longitude come from the nested Coordinates object.
         */
        private static ContentValues CreateContentValuesFrom(JSONObject objectToInsert, long internalRecordedExpenseAddressID) throws NumberFormatException, JSONException
        {
                ContentValues returnValues = new ContentValues();

                returnValues.put("recordedexpenseaddress_id"                    , JSONUtils.optInteger(objectToInsert, "ID") );

                returnValues.put("internal_recordedexpenseaddress_id"           , internalRecordedExpenseAddressID);
                returnValues.put("recordedexpenseaddress_street"                , objectToInsert.getString("Street"));
                returnValues.put("recordedexpenseaddress_housenumber"           , objectToInsert.getString("HouseNumber"));
                returnValues.put("recordedexpenseaddress_housenumber_postfix"    , JSONUtils.optString(objectToInsert, "HouseNumberPostfix") );
                returnValues.put("recordedexpenseaddress_postalcode"            , JSONUtils.optString(objectToInsert, "PostalCode") );
                returnValues.put("recordedexpenseaddress_city"                  , JSONUtils.optString(objectToInsert, "City") );

                // country (move to employeeinfo schema?)
                JSONObject countryInfo = objectToInsert.optJSONObject("CountryInfo");
                returnValues.put("recordedexpenseaddress_country"               , countryInfo.getString("Name"));

                JSONObject coordinates = objectToInsert.optJSONObject("Coordinates");
                returnValues.put("recordedexpenseaddress_latitude"              , JSONUtils.getDouble(coordinates, "Latitude"));
                returnValues.put("recordedexpenseaddress_longitude"             , JSONUtils.getDouble(coordinates, "Longitude"));

                return returnValues;
        }


        /**
         * Column values for insert and update built from an address object. Missing coordinates
         * store 0 for both latitude and longitude, the same value ReadRecordedExpenseAddressFrom
         * produces for null columns, so such an address reads back at 0,0. Only the country's name
         * is stored; its ID and mnemonic are recovered later by the name join with TBLCOUNTRY.
         */
        private static ContentValues CreateContentValuesFrom(RecordedExpenseAddress objectToInsert)
        {
                ContentValues returnValues = new ContentValues();

                returnValues.put("recordedexpenseaddress_id"                    , objectToInsert.getID() );
                returnValues.put("internal_recordedexpenseaddress_id"           , objectToInsert.GetInternalRecordedExpenseAddressID());
                returnValues.put("recordedexpenseaddress_street"                , objectToInsert.getStreet());
                returnValues.put("recordedexpenseaddress_housenumber"           , objectToInsert.getHousenumber());
                returnValues.put("recordedexpenseaddress_housenumber_postfix"   , objectToInsert.getHouseNumberPostfix());
                returnValues.put("recordedexpenseaddress_postalcode"            , objectToInsert.getPostalCode());
                returnValues.put("recordedexpenseaddress_city"                  , objectToInsert.getCity());

                returnValues.put("recordedexpenseaddress_country"               , objectToInsert.getCountryInfo().GetName());
                returnValues.put("recordedexpenseaddress_latitude"              , objectToInsert.GetCoordinates() != null ? objectToInsert.GetCoordinates().GetLatitude() : 0D);
                returnValues.put("recordedexpenseaddress_longitude"             , objectToInsert.GetCoordinates() != null ? objectToInsert.GetCoordinates().GetLongitude() : 0D);

                return returnValues;
        }

    // region AddressUsedCountOn
    public long AddressUsedCountOn(long recordedexpenseaddressInternalID, Date date) throws Exception {
        // Counts how many of this contract's expenses on the given day use the address with this
        // internal ID, adding one per expense where it is the start and one where it is the end.
        // Returns 0 when the query yields no row.
        Cursor rs = null;
        try {
            // UNION ALL keeps both partial counts even when they are equal: with the address as
            // start of one expense and end of another, the inner rows are 1 and 1 and the sum is
            // 2, whereas UNION would merge them into a single row and give 1. The address join
            // runs through the server-side address IDs on the expense.
            String rawQuery = "" +
                    "SELECT " +
                    "SUM(summary.totalCount) as totalCount " +
                    "FROM ( " +
                    "SELECT " +
                    "count(1) as totalCount " +
                    "FROM TBLRECORDEDEXPENSE AS re " +
                    "INNER JOIN TBLRECORDEDEXPENSEADDRESS AS rea " +
                    "ON rea.recordedexpenseaddress_id = re.recordedexpense_start_address_id " +
                    "WHERE re.employeecontract_id = %1$d " +
                    "AND date(re.recorded_date) = date(%2$s) " +
                    "AND rea.internal_recordedexpenseaddress_id = %3$d " +
                    "UNION ALL " +
                    "SELECT " +
                    "count(1) as totalCount " +
                    "FROM TBLRECORDEDEXPENSE AS re " +
                    "INNER JOIN TBLRECORDEDEXPENSEADDRESS AS rea " +
                    "ON rea.recordedexpenseaddress_id = re.recordedexpense_end_address_id " +
                    "WHERE re.employeecontract_id = %1$d " +
                    "AND date(re.recorded_date) = date(%2$s) " +
                    "AND rea.internal_recordedexpenseaddress_id = %3$d" +
                    ") as summary";

            // The arguments fill %1$d, %2$s and %3$d in that order; both sides of the date
            // comparison are reduced to their day part by date().
            rs = DatabaseHelper.getInstance(context).Select(rawQuery, this.employeeContractID, date, recordedexpenseaddressInternalID);
            if (rs.moveToNext()) {
                return DbDataReaderExtensions.GetInt64(rs, "totalCount");
            } else {
                return 0L;
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
    }
    // endregion

    // region AddressWithSameContentUsedCountOn
    public long AddressWithSameContentUsedCountOn(Address addressToCompareWith, Date date) throws Exception {
        // 1. Haal alle adressen op die overeenkomen met deze hier.
        long usedCount = 0;
        // Adds up AddressUsedCountOn for every stored address that GetSameAddressesOn judges equal
        // in content, so several rows for one physical address count together. Example: row A1 as
        // the start of one expense and row A2 as the end of that expense and the start of another
        // give 1 + 2 = 3. A null address gives 0 because the list comes back empty.
        Collection<RecordedExpenseAddress> sameAddresses = GetSameAddressesOn(addressToCompareWith, date);
        // 2. per adres, count bijtellen.
        for (RecordedExpenseAddress sameAddress : sameAddresses) {
            usedCount += AddressUsedCountOn(sameAddress.GetInternalRecordedExpenseAddressID(), date);
        }

        return usedCount;
    }
    // endregion

    // region GetSameAddressesOn
    public Collection<RecordedExpenseAddress> GetSameAddressesOn(Address addressToCompareWith, Date date) throws Exception {
        List<RecordedExpenseAddress> returnValue = new ArrayList<>();
        // A null address returns the empty list without touching the database.
        if (addressToCompareWith == null) {
            return returnValue;
        }

        Cursor rs = null;
        try {
            // Loads the start and end addresses of this contract's expenses on that day; UNION
            // drops fully identical rows, so an address used as both start and end appears once.
            rs = DatabaseHelper.getInstance(context).Select(GETADDRESSESONDATEFOREMPLOYEE, this.employeeContractID, date);
            while (rs.moveToNext()) {
                returnValue.add(ReadRecordedExpenseAddressFrom(rs));
            }

            // Filters in place: after remove, the next element slides into the current index, so
            // addressIndex is stepped back to test it. Example: for [A, B, C] with B not matching,
            // B is removed at index 1, the index drops to 0, and the loop increment returns it to
            // 1, which now holds C.
            for (int addressIndex = 0; addressIndex < returnValue.size(); addressIndex++) {
                RecordedExpenseAddress expenseAddress = returnValue.get(addressIndex);
                if (!AddressUtils.IsSameAddress(expenseAddress, addressToCompareWith)) {
                    returnValue.remove(addressIndex);
                    addressIndex--;
                }
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return returnValue;
    }
    // endregion

    private RecordedExpenseAddress ReadRecordedExpenseAddressFrom(Cursor rs) {
        // Reads columns by name rather than position; GETADDRESSESONDATEFOREMPLOYEE selects the
        // country before latitude and longitude, unlike the order that the positional readers
        // above expect.
        RecordedExpenseAddress result = new RecordedExpenseAddress();
        result.setID(DbDataReaderExtensions.GetInt32(rs, "rea.recordedexpenseaddress_id"));
        result.SetInternalRecordedExpenseAddressID(DbDataReaderExtensions.GetInt32(rs, "rea.internal_recordedexpenseaddress_id"));
        result.setStreet(DbDataReaderExtensions.GetString(rs, "rea.recordedexpenseaddress_street"));
        result.setHousenumber(DbDataReaderExtensions.GetString(rs, "rea.recordedexpenseaddress_housenumber"));
        // The postfix column may be null, so it goes through the nullable getter.
        result.setHouseNumberPostfix(DbDataReaderExtensions.GetNullableString(rs, "rea.recordedexpenseaddress_housenumber_postfix"));
        result.setPostalCode(DbDataReaderExtensions.GetString(rs, "rea.recordedexpenseaddress_postalcode"));
        result.setCity(DbDataReaderExtensions.GetString(rs, "rea.recordedexpenseaddress_city"));

        // coordinates
        GeoCoordinates coordinates = new GeoCoordinates();
        coordinates.SetAccuracy(GeoCoordinates.Accuracy.Medium);
        // A null latitude or longitude becomes 0 through Coalesce, matching what
        // CreateContentValuesFrom stores when coordinates are missing.
        coordinates.SetLatitude(Coalescer.Coalesce(DbDataReaderExtensions.GetNullableDouble(rs, "rea.recordedexpenseaddress_latitude"), 0D).doubleValue());
        coordinates.SetLongitude(Coalescer.Coalesce(DbDataReaderExtensions.GetNullableDouble(rs, "rea.recordedexpenseaddress_longitude"), 0D).doubleValue());
        result.SetCoordinates(coordinates);

        // countryInfo
        Country countryInfo = new Country();
        countryInfo.SetName(DbDataReaderExtensions.GetString(rs, "rea.recordedexpenseaddress_country"));
        // Country ID and mnemonic are filled only when the LEFT OUTER JOIN matched a TBLCOUNTRY
        // row by name.
        if (!DbDataReaderExtensions.IsDBNull(rs, "c.country_id")) {
            countryInfo.SetID(DbDataReaderExtensions.GetInt32(rs, "c.country_id"));
            countryInfo.SetMnemonic(DbDataReaderExtensions.GetString(rs, "c.country_mnemonic"));
        }
        result.setCountryInfo(countryInfo);

        return result;
    }

    /**
     * Returns the internal item IDs of expenses that use any of the given internal address IDs as
     * start or end, following GETRECORDEDEXPENSEINTERNALID_BY_INTERNALRECORDEDEXPENSEADDRESSID. A
     * null collection returns an empty list without querying; otherwise the whole collection is
     * passed as the value for the IN placeholder.
     */
    public static List<Long> GetRecordedExpenseInternalIDFor(Collection<Long> recordedExpenseAddressInternalIDs) throws Exception {
        List<Long> results = new ArrayList<>();
        if (recordedExpenseAddressInternalIDs == null) {
            return results;
        }

        Cursor rs = null;
        try {
            rs = DatabaseHelper.getInstance().Select(GETRECORDEDEXPENSEINTERNALID_BY_INTERNALRECORDEDEXPENSEADDRESSID, recordedExpenseAddressInternalIDs);
            while (rs.moveToNext()) {
                results.add(DbDataReaderExtensions.GetInt64(rs, "internalitem_id"));
            }
        } catch (Exception exception) {
            throw exception;
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return results;
    }

    /**
     * Maps each given server address ID to its internal ID, using GETADDRESSESBYID with the
     * collection as its IN list. Null or empty input returns an empty map without querying. IDs
     * with no stored row are absent from the map, and an ID repeated in the input still yields one
     * entry; if two rows share a server ID, put keeps the internal ID of the row read last.
     */
    public static Map<Integer, Long> RetrieveInternalAddressIDMappingFor(Collection<Integer> recordedExpenseAddressIDs) throws Exception {
        Map<Integer, Long> results = new HashMap<>();
        if (CollectionUtils.IsNullOrEmpty(recordedExpenseAddressIDs)) {
            return results;
        }

        Cursor rs = null;
        try {
            rs = DatabaseHelper.getInstance().Select(GETADDRESSESBYID, recordedExpenseAddressIDs);
            while (rs.moveToNext()) {
                int recordedExpenseAddressID = DbDataReaderExtensions.GetInt32(rs, "recordedexpenseaddress_id");
                long internalRecordedExpenseAddressID = DbDataReaderExtensions.GetInt64(rs, "internal_recordedexpenseaddress_id");
                results.put(recordedExpenseAddressID, internalRecordedExpenseAddressID);
            }
        } catch (Exception exception) {
            throw exception;
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return results;
    }

            // region delete
                public static void DeleteAddressByInternalID(int internalID)
                {
                        // Deletes the row with this internal ID. When no row matches, nothing is
                        // deleted, and any exception is caught, so callers never see a failure.
                        try
                        {
                                DatabaseHelper.getInstance().Delete("TBLRECORDEDEXPENSEADDRESS", "internal_recordedexpenseaddress_id = %1$d", internalID);

                        }
                        catch (Exception exc)
                        {
                        }
                }


                /**
                 * Shorthand for nestedMethodCall = false, which joins a caller's open transaction
                 * instead of starting a new one.
                 */
                public static void DeleteAddressOrphans()
                {
                        DeleteAddressOrphans(false);
                }
                /**
                 * Deletes every address that no expense refers to, either by internal ID or by
                 * server ID.
                 */
                public static void DeleteAddressOrphans(boolean nestedMethodCall)
                {
                        DatabaseHelper db = DatabaseHelper.getInstance();
                        // With no transaction open, or when nestedMethodCall is true, the method
                        // begins, completes and ends its own transaction. When one is already open
                        // and nestedMethodCall is false, it runs inside the caller's transaction
                        // and leaves completion to the caller. The same condition guards all three
                        // calls.
                        boolean usedWithinOwnTransaction = db.InTransaction();

                        try
                        {
                                if (!usedWithinOwnTransaction || nestedMethodCall)
                                        db.BeginTransaction();

                                // A row counts as an orphan only when both tests hold: its
                                // internal ID is absent from the internal start and end columns,
                                // and its server ID is null or absent from the server start and
                                // end columns. The IS NOT NULL filters in the subqueries are
                                // needed because, in SQL, x NOT IN a set containing NULL is never
                                // true, which would make the delete match nothing. The explicit IS
                                // NULL test exists for the same reason, since NOT IN with a null
                                // left side is not true either.
                                String sqlWhereStatement = "internal_recordedexpenseaddress_id NOT IN ( " +
                                        "SELECT recordedexpense_internal_start_recordedexpenseaddress_id " +
                                        "FROM TBLRECORDEDEXPENSE " +
                                        "WHERE recordedexpense_internal_start_recordedexpenseaddress_id IS NOT NULL " +
                                        "UNION " +
                                        "SELECT recordedexpense_internal_end_recordedexpenseaddress_id " +
                                        "FROM TBLRECORDEDEXPENSE " +
                                        "WHERE recordedexpense_internal_end_recordedexpenseaddress_id IS NOT NULL" +
                                        ")" +
                                        "AND (recordedexpenseaddress_id IS NULL OR recordedexpenseaddress_id NOT IN (" +
                                        "SELECT recordedexpense_start_address_id " +
                                        "FROM TBLRECORDEDEXPENSE " +
                                        "WHERE recordedexpense_start_address_id IS NOT NULL " +
                                        "UNION " +
                                        "SELECT recordedexpense_end_address_id " +
                                        "FROM TBLRECORDEDEXPENSE " +
                                        "WHERE recordedexpense_end_address_id IS NOT NULL" +
                                        "))";
                                db.Delete("TBLRECORDEDEXPENSEADDRESS", sqlWhereStatement);

                                if (!usedWithinOwnTransaction || nestedMethodCall) {
                                    db.TransactionComplete();
                                }
                        }
                        catch(SQLException exception){
                                throw exception;
                        }
                        finally
                        {
                                if (!usedWithinOwnTransaction || nestedMethodCall) {
                                    db.EndTransaction();
                                }
                        }
                }
            // endregion
}
