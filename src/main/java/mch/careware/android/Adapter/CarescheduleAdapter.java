/*
 * Loads one care schedule row by id and attaches its zop product through ZopProductAdapter,
 * returning null when no row matches.
 */
package mch.careware.android.Adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import mch.careware.android.Classes.Careschedule;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Global;

public class CarescheduleAdapter {
	
	/**
	 * %1$d is a positional placeholder that receives the care schedule id.
	 */
	private final static String GETCARESCHEDULE =
		"SELECT careschedule_id, zopproduct_id, team_id, preferredemployees FROM TBLCARESCHEDULE WHERE careschedule_id = %1$d";
	
	/**
	 * Convenience overload that uses the global application context.
	 */
	public static Careschedule getCareschedule(int careScheduleId) {
		return(getCareschedule(Global.getGlobalApplicationContext(), careScheduleId));
	}

	public static Careschedule getCareschedule(final Context context, final int careScheduleId) {
		Cursor cursor = null;
		Careschedule careschedule = null;
		try {
			DatabaseHelper db = DatabaseHelper.getInstance(context);

			cursor = db.Select(
					GETCARESCHEDULE, careScheduleId);

			if (cursor != null && cursor.moveToFirst()) {
				careschedule = new Careschedule();
				careschedule.setiD(cursor.getInt(0));
				careschedule.setZopproductID(cursor.getInt(1));
				careschedule.setTeamID(cursor.getInt(2));
				careschedule.setPrefferedEmployees(cursor.getString(3));
				// The zop product lookup runs with the same context, uses the id just read, and
				// happens while the cursor is still open.
				careschedule.setZopproduct(ZopProductAdapter.getZopProduct(context, careschedule.getZopproductID()));
			}
		} catch (SQLException ex) {
			// a failed query yields whatever was read so far
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return careschedule;
	}
}
