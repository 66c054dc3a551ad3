/*
 * Looks up the room linked to a schedule in TBLSCHEDULELOCATIONROOM.
 */
package mch.careware.android.Adapter;

import android.content.Context;
import android.database.Cursor;

import mch.careware.android.Data.DatabaseHelper;

public class LocationScheduleAdapter {

    public static int getLocationRoomID(int scheduleID, Context context){
        int locationRoomID = 0;
        Cursor cursor = DatabaseHelper.getInstance(context).getDatabase().rawQuery("SELECT locationroom_id FROM TBLSCHEDULELOCATIONROOM where schedule_id = " + Integer.toString(scheduleID), null);
        // Only the first matching row is read; 0 is returned when the schedule has no room row.
        if (cursor.moveToFirst()){
            locationRoomID = cursor.getInt(0);
        }
        cursor.close();
        return locationRoomID;
    }

}
