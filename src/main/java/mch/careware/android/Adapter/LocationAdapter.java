/*
 * Reads location data from the app's SQLite database and turns rows into Location, LocationInfo,
 * Address, LocationAddress, hour, extra-info and contact objects. Query templates are static
 * strings with format placeholders. The static methods fill them either through
 * DatabaseHelper.Select or through String.format plus rawQuery on the singleton's database, and
 * open and close their own cursor per call. Only getLocation uses the instance's db field, which
 * the constructor fetches and Dispose clears. The two address-list methods share
 * ReadLocationAddressFrom, so their queries must return the same columns in the same order.
 */
package mch.careware.android.Adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mch.careware.android.Classes.Address;
import mch.careware.android.Classes.GeoCoordinates;
import mch.careware.android.Classes.Location;
import mch.careware.android.Classes.LocationAddress;
import mch.careware.android.Classes.LocationContactItem;
import mch.careware.android.Classes.LocationExtraInfoItem;
import mch.careware.android.Classes.LocationHourItem;
import mch.careware.android.Classes.LocationInfo;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Utils.BooleanUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.StringUtils;

public class LocationAdapter {

    /**
     * Set once by the constructor and set to null by Dispose; getLocation reads it without a null
     * check, so it must not be called after Dispose.
     */
    private SQLiteDatabase db;
    /**
     * Kept so getLocation can build a LocationRoomAdapter for the rooms of a location.
     */
    private Context context;
    private DatabaseHelper dbh = null;
    /**
     * Selects the single address of a location that is valid on the given date: type 'ALT' is
     * excluded, a null valid_to counts as open-ended up to 2099-12-31, and the earliest valid_from
     * wins through ORDER BY with LIMIT 1. Columns 13 and 14 carry the latitude and longitude that
     * getLocationAddress reads.
     */
    private static final String GET_LOCATION_ADDRESS = "SELECT a.address_id, a.addresstype_mnemonic, a.address_street, a.address_housenumber, a.address_housenumber_postfix, a.address_postalcode, a.address_city, a.country_name, a.address_valid_from, a.address_valid_to, a.addresskeyinformation_needed, a.addresskeyinformation_description, a.country_mnemonic, a.addressgeo_latitude, a.addressgeo_longitude FROM TBLLOCATIONADDRESS as la " +
            "INNER JOIN TBLADDRESS as a ON a.address_id = la.address_id " +
            "WHERE la.location_id = %1$d AND a.addresstype_mnemonic <> 'ALT' AND date(%2$s) BETWEEN date(a.address_valid_from) AND date(IFNULL(a.address_valid_to, '2099-12-31T00:00:00')) " +
            "ORDER BY a.address_valid_from ASC LIMIT 1";
    /**
     * Column 7 (location_type_ids) is selected but GetLocation skips it, so the validity dates are
     * columns 8 and 9.
     */
    private static final String selectLocation = "SELECT l.location_id, l.location_code, l.location_name, l.location_phonenumber, l.location_faxnumber, l.location_email, l.location_website, l.location_type_ids, l.location_valid_from, l.location_valid_to FROM TBLLOCATION AS l WHERE l.location_id = %d";
    /**
     * The inner joins drop a location that has no address row, and a location with several
     * addresses yields several rows of which getLocationInfo reads only the first, in no fixed
     * order.
     */
    private static final String selectInfo = "SELECT " +
            "l.location_id, a.address_street, a.address_housenumber, a.address_housenumber_postfix, a.address_postalcode, a.address_city, " +
            "l.location_phonenumber, l.location_faxnumber, l.location_email, l.location_website, a.addresskeyinformation_description, " +
            "l.location_code, l.location_name, l.location_type_ids " +
            "FROM TBLLOCATION AS l " +
            "INNER JOIN TBLLOCATIONADDRESS AS la on l.location_id = la.location_id " +
            "INNER JOIN TBLADDRESS AS a ON a.address_id = la.address_id " +
            "WHERE l.location_id = %d";
    /**
     * A room id (%2$d) of 0 returns rows for every room; any other value returns rows for that
     * room plus rows with no room. A row matches when its start day or its end day falls between
     * the two day strings. Sorting by room code then start keeps each room's rows together; SQLite
     * sorts NULL first, so rows with no room come first.
     */
    private static final String selectHours = "SELECT "
            + "l.location_code, "
            + "l.location_name\t, "
            + "lr.locationroom_code, "
            + "lr.locationroom_name, "
            + "lh.date_from, "
            + "lh.date_to, "
            + "lr.locationroom_id "
            + "FROM TBLLOCATIONHOURS AS lh "
            + "INNER JOIN TBLLOCATION AS l ON l.location_id = lh.location_id "
            + "LEFT OUTER JOIN TBLLOCATIONROOM AS lr  ON lr.locationroom_id = lh.locationroom_id "
            + "WHERE l.location_id = %1$d  "
            + "AND ((lh.locationroom_id = %2$d  OR lh.locationroom_id IS NULL) OR %2$d = 0) "
            + "AND (date(date_from) BETWEEN date('%3$s') AND date('%4$s') OR date(date_to) BETWEEN date('%3$s') AND date('%4$s'))  "
            + "ORDER BY locationroom_code, date_from";
    /**
     * Returns name/value pairs ordered by group sequence and then by the info sequence within the
     * group.
     */
    private static final String selectExtraInfo = "SELECT "
            + "li.locationinfo_name, "
            + "lv.locationinfovalue_value "
            + "FROM TBLLOCATIONINFOVALUE AS lv "
            + "INNER JOIN TBLLOCATIONINFO AS li ON li.locationinfo_id = lv.locationinfo_id "
            + "INNER JOIN TBLLOCATIONINFOGROUP AS lg ON lg.locationinfogroup_id = li.locationinfogroup_id "
            + "WHERE lv.location_id = %d "
            + "ORDER BY lg.locationinfogroup_sequence, locationinfo_sequence";
    /**
     * Contacts come back sorted by function and then by name, which is the order of the returned
     * list.
     */
    private static final String selectContacts = "SELECT "
            + "locationcontactperson_function, "
            + "locationcontactperson_name, "
            + " locationcontactperson_phonenumber, "
            + " locationcontactperson_phonenumber_mobile "
            + " from "
            + " TBLLOCATIONCONTACTPERSON WHERE location_id = %d ORDER BY locationcontactperson_function, locationcontactperson_name";
    private static final String selectType = "SELECT locationtype_code FROM TBLLOCATIONTYPE WHERE locationtype_id = %d";
    /**
     * Used by GetLocationIDFromRoom to find the location that owns a room.
     */
    private static final String selectLocationFromRoom = "SELECT location_id FROM TBLLOCATIONROOM WHERE locationroom_id = %d";
    /**
     * Both templates return the same 14 columns (location id first), which ReadLocationAddressFrom
     * reads by index. Neither filters by date; every address is returned, ordered by address id.
     * The room variant finds the room's location through TBLLOCATIONROOM.
     */
    private static final String selectLocationAddresses = "SELECT " +
            " la.location_id, a.address_id, a.addresstype_mnemonic, a.address_street, a.address_housenumber, a.address_housenumber_postfix, a.address_postalcode, " +
            "a.address_city, a.country_name, a.address_valid_from, a.address_valid_to, a.addresskeyinformation_needed, a.addresskeyinformation_description, a.country_mnemonic FROM TBLLOCATIONADDRESS AS la " +
            "INNER JOIN TBLADDRESS AS a ON a.address_id = la.address_id " +
            "WHERE la.location_id = %1$d ORDER BY a.address_id ASC",
            selectLocationRoomAddress = "SELECT la.location_id, a.address_id, a.addresstype_mnemonic, a.address_street, a.address_housenumber, a.address_housenumber_postfix, a.address_postalcode, " +
                    "a.address_city, a.country_name, a.address_valid_from, a.address_valid_to, a.addresskeyinformation_needed, a.addresskeyinformation_description, a.country_mnemonic " +
                    "FROM TBLLOCATIONROOM AS lr " +
                    "INNER JOIN TBLLOCATIONADDRESS AS la ON la.location_id = lr.location_id " +
                    "INNER JOIN TBLADDRESS AS a ON a.address_id = la.address_id " +
                    "WHERE lr.locationroom_id = %1$d " +
                    "ORDER BY a.address_id ASC";


    public LocationAdapter(Context context) {
        this.context = context;
        dbh = DatabaseHelper.getInstance(this.context);
        db = dbh.getDatabase();
    }

    /**
     * Reads only the first row for the id and returns null when there is none. A date that fails
     * to parse is ignored and the location keeps the dates set so far: if only the end date fails,
     * validFrom is still set. Any other exception discards the location and returns null.
     */
    public static Location GetLocation(int locationID){
        Location location = null;
        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.getInstance().Select(selectLocation,locationID);
            if(cursor != null && cursor.moveToNext()){
                location = new Location();
                location.setID(cursor.getInt(0));
                location.setCode( cursor.getString(1));
                location.setName(cursor.getString(2));
                location.setPhoneNumber(cursor.getString(3));
                location.setFaxNumber(cursor.getString(4));
                location.setEmail(cursor.getString(5));
                location.setWebsite(cursor.getString(6));

                String fromDate = cursor.getString(8), toDate = cursor.getString(9);
                try{
                    // A blank start maps to DateTime.MinDate and a blank end to DateTime.MaxDate,
                    // so a missing bound means open-ended. If fromDate throws, setValidTo is never
                    // reached.
                    location.setValidFrom(StringUtils.IsNullOrWhiteSpace(fromDate) ? DateTime.MinDate() : DateTime.ParseDateTime(fromDate));
                    location.setValidTo(StringUtils.IsNullOrWhiteSpace(toDate) ? DateTime.MaxDate() : DateTime.ParseDateTime(toDate));
                }
                catch(java.text.ParseException pex){
                }
            }
        }
        catch(Exception ex){
            // a partially read location is not returned
            location = null;
        }
        finally{
            // The cursor is closed in finally, so it is released on the success path and on the
            // exception path.
            if(cursor != null)
                cursor.close();
        }
        return location;
    }

    /**
     * When locationRoomID is above 0, the room is first resolved to its owning location, and that
     * location is loaded instead of locationID. Example: getLocation(5, 12) with room 12 in
     * location 7 returns location 7. getLocation(0, 12) with no room 12 keeps header 0 and returns
     * null. A closed database also gives null.
     */
    public Location getLocation(int locationID, int locationRoomID) {
        Location location = null;
        if(db.isOpen()){
            int headerID = locationID;
            String sql;
            if(locationRoomID > 0){
                sql = "SELECT location_id FROM TBLLOCATIONROOM WHERE locationroom_id = " + Integer.toString(locationRoomID);
                Cursor cursor = db.rawQuery(sql, null);
                if (cursor.moveToFirst()) {
                    headerID = cursor.getInt(0);
                }
                cursor.close();
            }
            // Id 0 is treated as "no location", so no query is run for it.
            if(headerID == 0) return null;
            // This column list has no location_type_ids, so the validity dates sit at 7 and 8
            // here, not at 8 and 9 as in GetLocation.
            sql = "SELECT location_id, location_code, location_name, location_phonenumber, location_faxnumber, location_email, location_website, location_valid_from, location_valid_to FROM TBLLOCATION WHERE location_id = " + Integer.toString(headerID);
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                location = new Location();
                location.setID(cursor.getInt(0));
                location.setCode( cursor.getString(1));
                location.setName( cursor.getString(2));
                location.setPhoneNumber(cursor.getString(3));
                location.setFaxNumber(cursor.getString(4));
                location.setEmail(cursor.getString(5));
                location.setWebsite(cursor.getString(6));
                String fromDate = cursor.getString(7), toDate = cursor.getString(8);
                try{
                    // Here only null and the empty string count as open-ended; a whitespace-only
                    // value goes to ParseDateTime, and a parse error is swallowed like in
                    // GetLocation.
                    location.setValidFrom(fromDate == null || fromDate.equals("") ? DateTime.MinDate() :  DateTime.ParseDateTime(fromDate));
                    location.setValidTo(toDate == null || toDate.equals("") ? DateTime.MaxDate() : DateTime.ParseDateTime(toDate));
                }
                catch(java.text.ParseException pex){
                }
            } else {
                location = null;
            }
            cursor.close();
            // Runs only for a location that was found without a room id. Each room id of that
            // location is loaded through LocationRoomAdapter.getLocationRoom into a local list.
            if(location != null && locationRoomID == 0){
                List<Object> list = new ArrayList<Object>();
                sql = "SELECT locationroom_id FROM TBLLOCATIONROOM WHERE location_id = " + Integer.toString(headerID);
                LocationRoomAdapter lra = new LocationRoomAdapter(context);
                Cursor c = db.rawQuery(sql, null);
                if(c.moveToFirst()){
                    do{
                        list.add(lra.getLocationRoom(c.getInt(0)));
                    }while(c.moveToNext());
                }
                c.close();
            }
        }
        return location;
    }




    /**
     * Returns the type code for the id, or null when no row matches.
     */
    public static String getLocationType(int locationTypeID, Context context) {
    	String type = null;
        Cursor cursor = null;
    	String sql = String.format(selectType, locationTypeID);
        cursor = DatabaseHelper.getInstance(context).getDatabase().rawQuery(sql, null);
    	if(cursor.moveToFirst()){
    		type = cursor.getString(0);
    	}
    	if(!cursor.isClosed()){
    		cursor.close();
    	}
    	return type;
    }

    /**
     * Always returns a LocationInfo. When the location has no joined address row, nothing is set
     * on it, not even the ID. Address rows are built by string concatenation. Example: street
     * "Main", number "12", postfix null and postal code "1234", city "Town" give "Main 12 " and
     * "1234 Town"; a null postfix leaves the trailing space.
     */
    public static LocationInfo getLocationInfo(int locationID, Context context) {
    	LocationInfo info = new LocationInfo();
        Cursor cursor = null;
    	String sql = String.format(selectInfo, locationID);
        cursor = DatabaseHelper.getInstance(context).getDatabase().rawQuery(sql, null);
    	if(cursor.moveToFirst()){
    		info.setID(locationID);
			info.setAddressRow1(cursor.getString(1) + " "
					+ cursor.getString(2) + " "
					+ (cursor.getString(3) == null ? "" : cursor.getString(3)));
			info.setAddressRow2(cursor.getString(4) + " "+ cursor.getString(5));

			// Blank phone, fax, email and website values are left unset rather than stored as
			// empty strings.
			if (!StringUtils.IsNullOrWhiteSpace(cursor.getString(6))){
				info.setPhoneNumber(cursor.getString(6));
			}
			if (!StringUtils.IsNullOrWhiteSpace(cursor.getString(7))) {
				info.setFaxNumber(cursor.getString(7));
			}
			if (!StringUtils.IsNullOrWhiteSpace(cursor.getString(8))) {
				info.setEmail(cursor.getString(8));
			}
			if (!StringUtils.IsNullOrWhiteSpace(cursor.getString(9))) {
				info.setWebsite(cursor.getString(9));
			}
			if (!StringUtils.IsNullOrWhiteSpace(cursor.getString(10))) {
				// Only the key information text is trimmed before it is stored.
				info.setAddressKeyInfo(cursor.getString(10).trim());
			}
			// selectInfo returns 14 columns, so this holds for it; the check keeps reads of
			// columns 11 to 13 within the column count.
			if (cursor.getColumnCount() > 11) {
				info.setCode(cursor.getString(11));
				info.setName(cursor.getString(12));
				info.setLocationTypeIds(cursor.getString(13));
			}
    	}
    	if(!cursor.isClosed()){
    		cursor.close();
    	}
    	return info;
    }

    /**
     * A null date means the current date. Returns null when no address is valid on that day. Any
     * exception, such as an unparsable valid_from, is swallowed, and whatever address object
     * exists at that point is returned.
     */
    public static Address getLocationAddress(Context context, int locationID, Date date){
        Address address = null;
        Date dt = date == null ? DateTime.CurrentDate() : date;
        Cursor cursor = null;
        try{
            cursor = DatabaseHelper.getInstance(context).Select(GET_LOCATION_ADDRESS, locationID, DateTime.FormatDateTime(dt));
            if(cursor.moveToFirst()){
                address = new Address();
                address.setID(cursor.getInt(0));
                address.setTypeMnemonic(cursor.getString(1));
                address.setStreet(cursor.getString(2));
                address.setHousenumber(cursor.getString(3));
                if(!cursor.isNull(4)){
                    address.setHouseNumberPostfix(cursor.getString(4));
                }
                address.setPostalCode(cursor.getString(5));
                if(!cursor.isNull(6)){
                    address.setCity(cursor.getString(6));
                }
                address.setCountry(cursor.getString(7));
                // valid_from is always parsed, so a null or malformed value throws and ends the
                // read at this point.
                address.setValidFrom(DateTime.ParseDateTime(cursor.getString(8)));
                address.setValidTo(StringUtils.IsNullOrWhiteSpace(cursor.getString(9)) ? DateTime.MaxDate() : DateTime.ParseDateTime(cursor.getString(9)));
               // The key-information flag comes from a string column and is interpreted by
               // BooleanUtils.isTrue.
               address.setKeyInformationNeeded(BooleanUtils.isTrue(cursor.getString(10)));
               if(!StringUtils.IsNullOrWhiteSpace(cursor.getString(11))){
                    address.setKeyInformationDescription(cursor.getString(11));
               }
                if(cursor.getColumnCount() > 12 && !cursor.isNull(12)){
                    address.setCountryMnemonic(cursor.getString(12));
                }
                // Coordinates are attached only when both columns are present, non-null and
                // strictly positive. Example: latitude 52.1 with longitude 0.0 gives no
                // coordinates, and so does any negative value.
                if(cursor.getColumnCount() > 14 && (!cursor.isNull(13) && !cursor.isNull(14)) && (cursor.getDouble(13) > 0 && cursor.getDouble(14) > 0)){
                    GeoCoordinates coordinates = new GeoCoordinates();
                    coordinates.SetLatitude(cursor.getDouble(13));
                    coordinates.SetLongitude(cursor.getDouble(14));
                    address.SetCoordinates(coordinates);
                }
            }
        }
        catch(Exception ex){
        }
        finally{
            if(cursor != null)
                cursor.close();
        }
        return address;
    }

    /**
     * Returns an empty list when the location has no extra info; items keep the query's group and
     * sequence order.
     */
    public static List<LocationExtraInfoItem> getLocationExtraInfo(int locationID, Context context) {
        List<LocationExtraInfoItem> list = new ArrayList<LocationExtraInfoItem>();
        Cursor cursor = null;
        String sql = String.format(selectExtraInfo, locationID);
        cursor = DatabaseHelper.getInstance(context).getDatabase().rawQuery(sql, null);
        if(cursor.moveToFirst()){
            do {
                LocationExtraInfoItem item = new LocationExtraInfoItem();
                item.setTitle(cursor.getString(0));
                item.setContent(cursor.getString(1));
                list.add(item);
            } while (cursor.moveToNext());
        }
        if(!cursor.isClosed()){
            cursor.close();
        }
        return list;
    }

    /**
     * Each item is built with the context. The name is set only when it is not null, and the two
     * phone numbers only when they are not blank.
     */
    public static List<LocationContactItem> getLocationContacts(int locationID, Context context) {
        List<LocationContactItem> list = new ArrayList<LocationContactItem>();
        Cursor cursor = null;
        String sql = String.format(selectContacts, locationID);
        cursor = DatabaseHelper.getInstance(context).getDatabase().rawQuery(sql, null);
        if(cursor.moveToFirst()){
            do {
            	LocationContactItem item = new LocationContactItem(context);
				item.setFunction(cursor.getString(0));
				if (cursor.getString(1) != null) {
					item.setName(cursor.getString(1));
				}
				if (!StringUtils.IsNullOrWhiteSpace(cursor.getString(2))) {
					item.setPhoneNumber(cursor.getString(2));
				}
				if (!StringUtils.IsNullOrWhiteSpace(cursor.getString(3))) {
					item.setPhoneNumberMobile(cursor.getString(3));
				}
                list.add(item);
            } while (cursor.moveToNext());
        }
        if(!cursor.isClosed()){
            cursor.close();
        }
        return list;
    }

    /**
     * Returns 0 when the room does not exist or the query throws an SQLiteException; other
     * exceptions reach the caller.
     */
    public static int GetLocationIDFromRoom(int locationRoomID, Context context) {
        int locationID = 0;
        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.getInstance(context).Select(selectLocationFromRoom, locationRoomID);
            if(cursor.moveToNext()){
                locationID = cursor.getInt(0);
            }
        } catch (SQLiteException ex) {
            locationID = 0;
        }
        finally{
            if(cursor != null)
                cursor.close();
        }
        return locationID;
    }

    /**
     * Covers the day from date to date plus one day. Each row becomes a "HH:mm - HH:mm" line, and
     * consecutive rows with the same room id are merged into one item. Rows without a room use the
     * id "" and take the location code and name as title, while room rows use the room code and
     * name.
     */
    public static List<LocationHourItem> getLocationHours(Date date, int locationID, Integer locationRoomID, Context context) {
        List<LocationHourItem> list = new ArrayList<LocationHourItem>();
        Cursor cursor = null;
        String sql = String.format(selectHours, locationID, (locationRoomID == null ? 0 : locationRoomID), DateTime.FormatDateTimeDay(date), DateTime.FormatDateTimeDay(DateTime.AddDay(date)));
        cursor = DatabaseHelper.getInstance(context).getDatabase().rawQuery(sql, null);
        if(cursor.moveToFirst()){
            // rows are grouped per room; a new item starts whenever the room id changes
            LocationHourItem item = new LocationHourItem();
            do {
                // The room id is read as text so that rows with no room get "" and can be compared
                // with item ids.
                String nextID = cursor.getString(6) == null ? "" : cursor.getString(6);

                String headerTitle = cursor.getString(2) != null ? cursor.getString(2) + ", " + cursor.getString(3) : cursor.getString(0) + ", " + cursor.getString(1);
                String itemContent = "";
                try{
                    Date fromd = DateTime.ParseDateTime(cursor.getString(4)),
                            tod = DateTime.ParseDateTime(cursor.getString(5));
					// Times are clipped to the requested day. A start before date shows 00:00, and
					// an end later than one minute before the next day shows 23:59. Example with
					// date at midnight: 08:30 to 17:00 gives "08:30 - 17:00", and 22:00 the
					// previous evening to 06:00 the next morning gives "00:00 - 23:59".
					if (fromd.before(date)) {
						itemContent = "00:00 - ";
					} else {
						itemContent = DateTime.FormatTime(fromd) + " - ";
					}
					if (tod.after(DateTime.AddMinutes(DateTime.AddDay(date), -1))) {
						itemContent = itemContent + "23:59";
					} else {
						itemContent = itemContent + DateTime.FormatTime(tod);
					}
                }
                catch (java.text.ParseException pe){
                    // A row whose dates cannot be parsed still produces a line, with the text
                    // "Error" in place of the times.
                    itemContent = "Error";
                }
                // On the first row isFirst keeps control in the else branch, where the empty
                // starting item takes the row's id and title. Later, a changed id stores the
                // finished item and starts a new one.
                if(!item.getId().equals(nextID) && !cursor.isFirst()){
                    list.add(item);
                    item = new LocationHourItem();
                    item.setId(nextID);
                    item.setTitle(headerTitle);
                    item.setTimes(itemContent);
                }
                else{
                    if(item.getId().equals("")){
                        item.setId(nextID);
                        item.setTitle(headerTitle);
                    }
                    if(item.getTimes() != null){
                        // Rows of the same room are appended on new lines, in start order.
                        itemContent = item.getTimes() + "\n" + itemContent;
                    }
                   item.setTimes(itemContent);
                }
            } while (cursor.moveToNext());
            // The last group is never stored inside the loop, so it is added here; with no rows
            // the list stays empty.
            list.add(item);
        }
        if(!cursor.isClosed()){
            cursor.close();
        }
        return list;
    }

    /**
     * Returns every address linked to the location. An exception, for example a bad valid_from,
     * stops reading, and the addresses read so far are returned.
     */
    public static List<Address> GetLocationAddresses(int locationID){
        List<Address> addresses = new ArrayList<Address>();
        Cursor cursor = null;
        try{
            cursor = DatabaseHelper.getInstance().Select(selectLocationAddresses, locationID);
            while(cursor.moveToNext()){
                addresses.add(ReadLocationAddressFrom(cursor));
            }
        }
        catch(Exception ex){
        }
        finally{
            if(cursor != null)
                cursor.close();
        }
        return addresses;
    }

    /**
     * Returns the addresses of the room's owning location. It handles errors the same way as
     * GetLocationAddresses and stops at the first failing row.
     */
    public static List<Address> GetLocationRoomAddress(int locationRoomID){
        List<Address> addresses = new ArrayList<Address>();
        Cursor cursor = null;
        try{
            cursor = DatabaseHelper.getInstance().Select(selectLocationRoomAddress, locationRoomID);
            while(cursor.moveToNext()){
                addresses.add(ReadLocationAddressFrom(cursor));
            }
        }
        catch(Exception ex){
        }
        finally{
            if(cursor != null)
                cursor.close();
        }
        return addresses;
    }

    /**
     * Maps the current row of the address-list queries. Every index is one higher than in
     * getLocationAddress because column 0 holds the location id. valid_from must parse, and a
     * blank valid_to becomes DateTime.MaxDate. Coordinates are not read, since these queries do
     * not select them.
     */
    private static LocationAddress ReadLocationAddressFrom(Cursor cursor) throws ParseException {
        if(cursor == null)
            return null;
        LocationAddress address = new LocationAddress();

        address.setLocationID(cursor.getInt(0));
        address.setID(cursor.getInt(1));
        address.setTypeMnemonic(cursor.getString(2));
        address.setStreet(cursor.getString(3));
        address.setHousenumber(cursor.getString(4));
        if(!cursor.isNull(5)){
            address.setHouseNumberPostfix(cursor.getString(5));
        }
        address.setPostalCode(cursor.getString(6));
        if(!cursor.isNull(7)){
            address.setCity( cursor.getString(7));
        }
        address.setCountry(cursor.getString(8));
        address.setValidFrom(DateTime.ParseDateTime(cursor.getString(9)));
        address.setValidTo(StringUtils.IsNullOrWhiteSpace(cursor.getString(10)) ? DateTime.MaxDate() : DateTime.ParseDateTime(cursor.getString(10)));
        address.setKeyInformationNeeded(BooleanUtils.isTrue(cursor.getString(11)));
        if(!StringUtils.IsNullOrWhiteSpace(cursor.getString(12))){
            address.setKeyInformationDescription(cursor.getString(12));
        }
        // Column 13 is the last selected column, so the count check passes for both list queries.
        if(cursor.getColumnCount() > 13 && !cursor.isNull(13)){
            address.setCountryMnemonic(cursor.getString(13));
        }



        return address;
    }

    /**
     * Only clears the instance's reference; the database itself is not closed here.
     */
    public void Dispose(){
        if(db != null){
            db = null;
        }
    }
}
