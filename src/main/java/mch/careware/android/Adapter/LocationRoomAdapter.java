/*
 * Reads rooms from TBLLOCATIONROOM and writes a JSON array of rooms into it. The lookups return
 * either bare room IDs for a location, one fully mapped LocationRoom by ID, or the rooms of a
 * location valid on a given date, sorted by name. Both LocationRoom mappers turn blank valid-from
 * and valid-to text into DateTime.MinDate and DateTime.MaxDate. setLocationRooms writes through
 * the raw SQLiteDatabase in one transaction, which is marked successful only after every entry has
 * been written.
 */
package mch.careware.android.Adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import mch.careware.android.Classes.LocationRoom;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Global;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationRoomAdapter {
    /**
     * Columns are read by position, so the getInt and getString indexes in getLocationRoom must
     * follow this column order.
     */
    private final static String GETLOCATIONROOMSFORLOCATION = "SELECT locationroom_id FROM TBLLOCATIONROOM WHERE location_id = %d";
    private final static String GETLOCATIONROOM = "SELECT locationroom_id, location_id, locationroom_code, locationroom_name, locationroom_decription, locationroom_valid_from, locationroom_valid_to FROM TBLLOCATIONROOM WHERE locationroom_id = %d";

    private DatabaseHelper dbh;

    /**
     * Uses the application context held by Global, for callers that have no Context.
     */
    public LocationRoomAdapter() {
        this(Global.getGlobalApplicationContext());
    }

    public LocationRoomAdapter(Context context) {
        dbh = DatabaseHelper.getInstance(context);
    }

    /**
     * Returns an empty collection when no room matches or the query fails; the cursor is closed in
     * every case.
     */
    public static Collection<Integer> GetLocationRoomsForLocationID(int locationId) {
        Collection<Integer> rooms = new ArrayList<Integer>();
        Cursor cursor = null;
        try {
            DatabaseHelper dbh = DatabaseHelper.getInstance();
            cursor = dbh.Select(GETLOCATIONROOMSFORLOCATION, locationId);
            while (cursor.moveToNext()) {
                rooms.add(cursor.getInt(0));
            }
        } catch (Exception ex) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return rooms;
    }

    public LocationRoom getLocationRoom(int locationRoomID) {
        LocationRoom room = null;
        Cursor cursor = dbh.Select(GETLOCATIONROOM, locationRoomID);
        // Returns null when no row matches the ID; only the first row is read.
        if (cursor.moveToNext()){
            room = new LocationRoom();
            room.setID(cursor.getInt(0));
            room.setLocationID(cursor.getInt(1));
            room.setCode(cursor.getString(2));
            room.setName(cursor.getString(3));
            room.setDescription(cursor.getString(4));

            String validFromString = cursor.getString(5);
            String validToString = cursor.getString(6);

            // If ValidFrom fails to parse, the exception also skips the ValidTo line, leaving that
            // field unset on the returned room.
            try {
                room.setValidFrom(StringUtils.IsNullOrWhiteSpace(validFromString) ? DateTime.MinDate() : DateTime.ParseDateTime(validFromString));
                room.setValidTo(StringUtils.IsNullOrWhiteSpace(validToString) ? DateTime.MaxDate() : DateTime.ParseDateTime(validToString));
            } catch (ParseException e) {
            }
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return room;
    }

    public static ArrayList<LocationRoom> GetLocationRegistrationLocationRooms(Context context, int locationID, java.util.Date date) {
        ArrayList<LocationRoom> rooms = new ArrayList<LocationRoom>();
        // The date filter keeps rooms whose validity covers the requested day. A null valid-from
        // is replaced by the requested date itself, so the lower bound always passes, and a null
        // valid-to becomes 2099-12-31. Example: a room with a stored start date and no end appears
        // for every day from that start through 2099-12-31.
        String locationRoomsQuery = "SELECT locationroom_id, location_id, locationroom_code, locationroom_name, locationroom_decription, locationroom_valid_from, locationroom_valid_to FROM TBLLOCATIONROOM AS lr WHERE lr.location_id = %1$d AND date('%2$s') BETWEEN IFNULL(date(lr.locationroom_valid_from), date('%2$s')) AND date(IFNULL(lr.locationroom_valid_to, '2099-12-31T00:00:00')) ORDER BY lr.locationroom_name ASC";

        Cursor cursor = null;
        try {
            // This single format call fills both %1$d and %2$s; the formatted date is used twice,
            // once for each bound.
            cursor = DatabaseHelper.getInstance(context).Select(String.format(locationRoomsQuery, locationID, DateTime.FormatDateTime(date)));
            if (cursor.moveToFirst()) {
                do {
                    LocationRoom room = new LocationRoom();
                    room.setID(cursor.getInt(0));
                    room.setLocationID(cursor.getInt(1));
                    room.setCode(cursor.getString(2));
                    room.setName(cursor.getString(3));
                    room.setDescription(cursor.getString(4));

                    String validFromString = cursor.getString(5);
                    String validToString = cursor.getString(6);

                    try {
                        room.setValidFrom(StringUtils.IsNullOrWhiteSpace(validFromString) ? DateTime.MinDate() : DateTime.ParseDateTime(validFromString));
                        room.setValidTo(StringUtils.IsNullOrWhiteSpace(validToString) ? DateTime.MaxDate() : DateTime.ParseDateTime(validToString));
                    } catch (ParseException e) {
                    }

                    // If a row fails partway through, the catch below returns the rooms added up
                    // to that point.
                    rooms.add(room);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return rooms;
    }

    /**
     * Returns true when the array is null (nothing is written) or when every entry was written,
     * and false when any entry throws. Unlike the version in LocationInformationAdapter, ValidFrom
     * is optional here.
     */
    public static Boolean setLocationRooms(Context context, JSONArray locationRooms){
        long start = new Date().getTime();
        SQLiteDatabase db = null;

        try {
            if (!JSONUtils.isNull(locationRooms))
            {
                db = DatabaseHelper.getInstance(context).getDatabase();
                // The transaction opens only for a non-null array, so a null array never touches
                // the database.
                db.beginTransaction();
                JSONObject locationRoomJSONObject;
                ContentValues locationRoomValues = null;
                for (int i = 0; i < locationRooms.length(); i++)
                {
                    locationRoomValues = new ContentValues();

                    locationRoomJSONObject = locationRooms.optJSONObject(i);

                    int locationRoomId = locationRoomJSONObject.getInt("ID");

                    locationRoomValues.put("locationroom_id", locationRoomId);
                    locationRoomValues.put("location_id", locationRoomJSONObject.getInt("LocationID"));
                    locationRoomValues.put("locationroom_code", locationRoomJSONObject.getString("Code"));
                    locationRoomValues.put("locationroom_name", locationRoomJSONObject.getString("Name"));
                    locationRoomValues.put("locationroom_decription", JSONUtils.optString(locationRoomJSONObject, "Description"));
                    locationRoomValues.put("locationroom_valid_from", JSONUtils.optString(locationRoomJSONObject, "ValidFrom"));
                    locationRoomValues.put("locationroom_valid_to", JSONUtils.optString(locationRoomJSONObject, "ValidTo"));

                    // Deleting before inserting replaces any stored row with the same room ID.
                    db.delete("TBLLOCATIONROOM", "locationroom_id = " + locationRoomId, null);

                    db.insertOrThrow("TBLLOCATIONROOM", null, locationRoomValues);
                }

                // Reached only after the full loop. If an entry throws first, endTransaction runs
                // without this mark, and SQLite rolls back every row written in this call.
                db.setTransactionSuccessful();
            }

            return true;
        } catch (Exception exc) {
            return false;
        } finally {
            // The inTransaction check avoids ending a transaction that was never begun, for
            // example when the array is null or getDatabase threw.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }

        }

    }

}
