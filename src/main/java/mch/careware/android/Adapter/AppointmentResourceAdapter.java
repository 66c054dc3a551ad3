/*
 * Looks up the appointment id linked to an internal recorded id in TBLAPPOINTMENTRESOURCE. It
 * returns null when no row matches or the query fails, and errors are logged.
 */
package mch.careware.android.Adapter;

import android.content.Context;
import android.database.Cursor;

import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Global;
import mch.careware.android.Utils.LogUtils;

public class AppointmentResourceAdapter {
	
	private static final String GetAPPOINTMENTIDFORINTERNALRECORDEDID = "SELECT appointment_id FROM TBLAPPOINTMENTRESOURCE WHERE internalrecorded_id = %1$d";
		
	public static Integer GetAppointmentIDForInternalRecordedID(long internalrecorded_id){
		// Uses the global application context.
		return GetAppointmentIDForInternalRecordedID(Global.getGlobalApplicationContext(), internalrecorded_id);
	}
	
	public static Integer GetAppointmentIDForInternalRecordedID(Context context, long internalrecorded_id){
		
		Cursor cursor = null;
		
		try{	
	    	DatabaseHelper dbh = DatabaseHelper.getInstance(context);
	    	cursor = dbh.Select(GetAPPOINTMENTIDFORINTERNALRECORDEDID, internalrecorded_id);
	    	// The loop returns on the first row, so when several rows match, only the first
	    	// appointment id is returned.
	    	while(cursor.moveToNext()){
	    		return cursor.getInt(0);
	    	}
	    	
	    } catch(Exception e){
	    	LogUtils.LogError("AppointmentResourceAdapter " + e.getMessage(), e);
		}finally{
			if(cursor != null) cursor.close();
		}
		
		return null;

	}

}
