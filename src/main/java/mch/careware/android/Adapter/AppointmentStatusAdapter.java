/*
 * Looks up appointment status types in the local SQLite database and builds the list of statuses
 * an appointment may move to from its current one. getAvailableStatuses puts the current status
 * first. It then adds target statuses either from a fixed rule for three resource types or from
 * the status-transition logic table. Each target id or mnemonic is turned into an
 * AppointmentStatus through one of the getStatus overloads. The id lookup also parses a
 * comma-separated colour string, which the mnemonic lookup does not read.
 */
package mch.careware.android.Adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mch.careware.android.Classes.AppointmentStatus;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Utils.LogUtils;

public class AppointmentStatusAdapter {

	/**
	 * This query selects an eighth column, the colour text, which getStatus(int) reads at index 7;
	 * the mnemonic query stops at the order column, so statuses found by mnemonic get no colour
	 * set here.
	 */
	private final static String GETSTATUSWITHTYPEID = "SELECT appointmentstatustype_id, appointmentstatustype_mnemonic, appointmentstatustype_name, appointmentstatustype_need_registration_start, appointmentstatustype_need_registration_end, appointmentstatustype_is_valid, appointmentstatustype_order, appointmentstatustype_color_rgb FROM TBLAPPOINTMENTSTATUSTYPE WHERE appointmentstatustype_id = %1$d";
	private final static String GETSTATUSWITHMNEMONIC = "SELECT appointmentstatustype_id, appointmentstatustype_mnemonic, appointmentstatustype_name, appointmentstatustype_need_registration_start, appointmentstatustype_need_registration_end, appointmentstatustype_is_valid, appointmentstatustype_order FROM TBLAPPOINTMENTSTATUSTYPE WHERE appointmentstatustype_mnemonic = %1$s";
	
	public static List<AppointmentStatus> getAvailableStatuses(Context context, int statusId, int resourceType, boolean isFinal)
	{
		List<AppointmentStatus> statuses = new ArrayList<AppointmentStatus>();
		// Index 0 always holds the current status, which is null when statusId has no row; only
		// the fixed-rule branch checks for that null.
		statuses.add(getStatus(context, statusId));
		
		//Resource types -1, -2 and 6 only allow a move to "G" from "IN" or "OPN"
		if(resourceType == ResourceTypeAdapter.RESOURCETYPE_UNDEFINED || resourceType == ResourceTypeAdapter.RESOURCETYPE_UNDEFINED_NOTSTARTED || resourceType == ResourceTypeAdapter.RESOURCETYPE_WORKTIME)
		{
			// Example: a current mnemonic of "IN" gives the list [IN, G], while any other current
			// status leaves just the current entry.
			AppointmentStatus current = statuses.get(0);
			if(current != null && (current.getMnemonic().equals("IN") || current.getMnemonic().equals("OPN")))
				statuses.add(getStatus(context, "G"));
		}
		else
		{
			// Targets are transitions starting at statusId for this resource type, allowed for PDA
			// and manual editing, with a positive terminal id; both ints are concatenated straight
			// into the SQL.
			String selectQuery = "SELECT appointmentstatustypelogic_id_terminal FROM TBLAPPOINTMENTSTATUSTYPELOGIC " +
								"WHERE appointmentstatustypelogic_allow_pda = 1 " +
								"AND  appointmentstatustypelogic_edit_manual = 1 " +
								"AND appointmentstatustypelogic_id_terminal > 0 " +
								"AND appointmentstatustypelogic_id_initial = " + Integer.toString(statusId) + " " +  
								"AND resource_type_id  = " + Integer.toString(resourceType); 
			
			//If status is final
			if(isFinal)
			{
				// With isFinal set, only transitions flagged as final are kept.
				selectQuery += " AND appointmentstatustypelogic_is_final = 1 ";
			}
			
			// The sequence column fixes the order of the entries after the current one, and each
			// terminal id is resolved through getStatus, so an id with no status row adds a null
			// entry.
			selectQuery += " ORDER BY appointmentstatustypelogic_sequence";
				
			Cursor cur = DatabaseHelper.getInstance(context).getDatabase().rawQuery(
						selectQuery,
						null);
			if (cur.moveToFirst())
				do { statuses.add(getStatus(context, cur.getInt(0))); }
				while (cur.moveToNext());

			cur.close();
		}
		return statuses;
	}
	
	public static AppointmentStatus[] getAvailableStatusesArray(Context context, int statusId, int resourceType, boolean isFinal)
	{
		List<AppointmentStatus>statuses = getAvailableStatuses(context, statusId, resourceType, isFinal);
		// The zero-length array only supplies the element type; toArray allocates an array of the
		// right size.
		return statuses.toArray(new AppointmentStatus[0]);
	}
	
	public static AppointmentStatus getStatus(Context context, int statusId)
	{
		Cursor cur = null;
		try
		{
			cur = DatabaseHelper.getInstance(context)
					.Select(GETSTATUSWITHTYPEID, statusId);
			// Only the first row is used; no row returns null, and a logged SQLiteException also
			// ends in null.
			if (cur.moveToNext()) {
				AppointmentStatus status = new AppointmentStatus();
				status.setId(cur.getInt(0));
				status.setMnemonic(cur.getString(1));
				status.setName(cur.getString(2));
				status.setNeed_regstration_start(cur.getInt(3) == 1);
				status.setNeed_registration_end(cur.getInt(4) == 1);
				status.setIsValid(cur.getInt(5) == 1);
				status.setOrder(cur.getInt(6));
				try
				{
					// Accepts "r,g,b" or "a,r,g,b": "255,10,20,30" drops the 255 and gives
					// Color.rgb(10,20,30). Any other part count leaves the colour unset, and a
					// null string or a non-number lands in the catch and sets black.
					String[] colorParts = cur.getString(7).split(",");
					if(colorParts.length == 4) colorParts = Arrays.copyOfRange(colorParts, 1, 4);//Remove the alpha component if it is present
					if(colorParts.length == 3) status.setColor(Color.rgb(Integer.parseInt(colorParts[0]), Integer.parseInt(colorParts[1]), Integer.parseInt(colorParts[2])));
				}
				catch(Exception ex){
					status.setColor(Color.BLACK);
				}
				return status;
			} else
				return null;
		}
		catch(SQLiteException sqle)
		{
			LogUtils.LogWtf(sqle.getMessage(), sqle);
		}
		finally
		{
			// The finally block closes the cursor on every path, including both early returns.
			if(cur != null)cur.close();
		}
		
		return null;
	}
	
	public static AppointmentStatus getStatus(Context context, String statusMnemonic)
	{
		Cursor cur = null;
		try
		{
			cur = DatabaseHelper.getInstance(context)
					.Select(GETSTATUSWITHMNEMONIC, statusMnemonic);
			// Same field mapping as the id lookup, minus the colour.
			if (cur.moveToNext()) {
				AppointmentStatus status = new AppointmentStatus();
				status.setId(cur.getInt(0));
				status.setMnemonic(cur.getString(1));
				status.setName(cur.getString(2));
				status.setNeed_regstration_start(cur.getInt(3) == 1);
				status.setNeed_registration_end(cur.getInt(4) == 1);
				status.setIsValid(cur.getInt(5) == 1);
				status.setOrder(cur.getInt(6));
				return status;
			} else
				return null;
		}
		catch(SQLiteException sqle)
		{
			LogUtils.LogWtf(sqle.getMessage(), sqle);
		}
		finally
		{
			if(cur != null)cur.close();
		}
		
		return null;
	}
}
