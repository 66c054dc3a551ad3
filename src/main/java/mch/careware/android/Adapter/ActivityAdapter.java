/*
 * Loads activity rows from the TBLACTIVITY table of the local SQLite database into Activity
 * objects. getActivity reads one row by id. hasZopProductActivities and getZopProductActivities
 * read the activity_ids column of a TBLZOPPRODUCT row, and the latter hands that text to
 * GetActivities, which keeps only activities valid on a given date. GetActivitiesString turns such
 * a list into display labels. Every query is built with String.format, so ids, id lists and date
 * text go straight into the SQL.
 */
package mch.careware.android.Adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;

import mch.careware.android.Classes.Activity;
import mch.careware.android.Data.DataException;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Global;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.StringUtils;

public class ActivityAdapter {
	private static final String get_activity = "SELECT activity_id, activity_mnemonic, activity_name, activity_valid_from, activity_valid_to FROM TBLACTIVITY WHERE activity_id = %d";
	private static final String get_zopproductaactivity_ids = "SELECT activity_ids FROM TBLZOPPRODUCT where zopproduct_id = %d";
	/**
	 * An empty id list makes the first test true and so matches every activity valid on the date.
	 * A null activity_valid_to is read as the far-future date, so the activity has no end.
	 */
	private static final String get_zopproductactivities = "SELECT activity_id, activity_mnemonic, activity_name, activity_valid_from, activity_valid_to FROM TBLACTIVITY WHERE ('%1$s' = '' OR activity_id IN (%1$s)) AND DATE('%2$s') BETWEEN DATE(activity_valid_from) AND DATE(IFNULL(activity_valid_to, '2099-12-31'))";
	/**
	 * Unlike the query above, an empty id list yields no rows. BETWEEN includes both the first and
	 * the last valid day. The GROUP BY merges identical rows, and the rows are sorted by name.
	 */
	private static final String get_activities =  "SELECT activity_id, activity_mnemonic, activity_name, activity_valid_from, activity_valid_to FROM TBLACTIVITY WHERE ('%1$s' <> '' AND activity_id IN (%1$s)) AND DATE('%2$s') BETWEEN DATE(activity_valid_from) AND DATE(IFNULL(activity_valid_to, '2099-12-31')) GROUP BY activity_id, activity_mnemonic, activity_name, activity_valid_from, activity_valid_to ORDER BY activity_name";
	
	public static Activity getActivity(Context context, int activityID){
		Cursor cursor = null;
		SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase();
		Activity activity = null;
		
		// For example, activityID 42 gives "... WHERE activity_id = 42".
		String query = String.format(get_activity, activityID);
		
		try{
			cursor = db.rawQuery(query, null);
		} catch(SQLException e){ /* nothing */ }
		
		// Only the first row is read, since activity_id is the only filter.
		if(cursor != null && cursor.moveToFirst()){
			activity = new Activity();
			activity.setID(cursor.getInt(0)); //activity_id
			activity.setMnemonic(cursor.getString(1)); //activity_mnemonic
			activity.setName(cursor.getString(2)); //activity_name
			
			// If parsing throws, the bounds fall back to MinDate and MaxDate, so the activity is
			// treated as valid from and to the widest range.
			try{
				activity.setValidFrom(DateTime.ParseDateTime(cursor.getString(3)));
			}catch(Exception e){
				activity.setValidFrom(DateTime.MinDate());
			}
			
			try{
				activity.setValidTo(DateTime.ParseDateTime(cursor.getString(4)));
			}catch(Exception e){
				activity.setValidTo(DateTime.MaxDate());
			}
		}
		
		if(cursor != null) cursor.close();
		
		return activity;
		
	}
	
	/**
	 * Returns true when the product row has a non-blank activity_ids value. A missing row or a
	 * failing query both raise DataException with the same message.
	 */
	public static boolean hasZopProductActivities(Context context, int zopproductID) throws mch.careware.android.Data.DataException{
		Cursor cursor = null;
		SQLiteDatabase db = null;
		
		String query = String.format(get_zopproductaactivity_ids, zopproductID);
		
		try{
			db = DatabaseHelper.getInstance(context).getDatabase();
			cursor = db.rawQuery(query, null);
			
			if(!cursor.moveToFirst()) throw new mch.careware.android.Data.DataException("ZopProduct does not exist");

			final String activity_ids = cursor.getString(0);
					
			return !StringUtils.IsNullOrWhiteSpace(activity_ids);
		} catch(SQLException e){ 
			throw new mch.careware.android.Data.DataException("ZopProduct does not exist", e);
		}finally{
			if(cursor != null) cursor.close();
		}
	}

	/**
	 * Returns an empty list when the date is null, the product row is missing or its id list is
	 * blank. Otherwise it resolves the ids against the date through GetActivities on the same
	 * database.
	 */
	public static ArrayList<Activity> getZopProductActivities(Context context, java.util.Date date, int zopproductID) throws mch.careware.android.Data.DataException {
		
		ArrayList<Activity> lst_activities = new ArrayList<Activity>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		
		if(date == null) return lst_activities;
		
		String query = String.format(get_zopproductaactivity_ids, zopproductID);
		try{
			db = DatabaseHelper.getInstance(context).getDatabase();
			cursor = db.rawQuery(query, null);
		
			if(!cursor.moveToFirst()) return lst_activities;

			final String activity_ids = cursor.getString(0);
		
			if(StringUtils.IsNullOrWhiteSpace(activity_ids)) return lst_activities;
			
			// The id cursor is closed before GetActivities opens its own, so only one cursor is
			// open at a time.
			cursor.close();
			
			return GetActivities(activity_ids, date, db);
			
		} catch(SQLException e){ 
			throw new mch.careware.android.Data.DataException("ZopProduct does not exist", e);
		}finally{
			if(cursor != null) cursor.close();
		}
	}
	
	public static ArrayList<String> GetActivitiesString(String activity_ids){
		// Filters on today's date.
		return GetActivitiesString(GetActivities(activity_ids, DateTime.Today()));
	}
	
	public static ArrayList<String> GetActivitiesString(ArrayList<Activity> activities){
		ArrayList<String> result = new ArrayList<String>();
		if(activities == null || activities.size() == 0) return result;

		// For example, mnemonic "WA" and name "Washing" give the label "WA | Washing".
		for(Activity activity : activities) result.add(activity.getMnemonic() + " | " + activity.getName());
		
		return result;
	}
	
	public static ArrayList<Activity> GetActivities(String activity_ids){
		return GetActivities(activity_ids, DateTime.Today());
	}
	
	/**
	 * Gets the database through the global application context and closes that handle when done.
	 * SQL errors are logged and whatever list was built is returned.
	 */
	public static ArrayList<Activity> GetActivities(String activity_ids, Date date){
		ArrayList<Activity> activities = new ArrayList<Activity>();
		
		SQLiteDatabase db = null;
		try{
			DatabaseHelper dbh = DatabaseHelper.getInstance(Global.getGlobalApplicationContext());
			db = dbh.getDatabase();
			
			activities = GetActivities(activity_ids, date, db);
			
		} catch(SQLException e){
			LogUtils.LogError("GetActivities", e);
		} finally {
			if(db != null) db.close();
		}
		
		return activities;
	}
	
	/**
	 * Uses the caller's open database and does not close it. activity_ids goes in as the body of
	 * the SQL IN list.
	 */
	public static ArrayList<Activity> GetActivities(String activity_ids, java.util.Date date, SQLiteDatabase db){
		ArrayList<Activity> activities = new ArrayList<Activity>();
		Cursor cursor = null;
		
		String activitiesQry = String.format(get_activities, activity_ids, DateTime.FormatDateTime(date));
		
		try{
			cursor = db.rawQuery(activitiesQry, null);

				while(cursor != null && cursor.moveToNext()){
					Activity activity = new Activity();
					activity.setID(cursor.getInt(0)); //activity_id
					activity.setMnemonic(cursor.getString(1)); //activity_mnemonic
					activity.setName(cursor.getString(2)); //activity_name

					try{
						// Maps each row as getActivity does, falling back to MinDate and MaxDate
						// when parsing throws.
						activity.setValidFrom(DateTime.ParseDateTime(cursor.getString(3)));
					}catch(Exception e){
						activity.setValidFrom(DateTime.MinDate());
					}

					try{
						activity.setValidTo(DateTime.ParseDateTime(cursor.getString(4)));
					}catch(Exception e){
						activity.setValidTo(DateTime.MaxDate());
					}

					activities.add(activity);
				}
		} catch(SQLException e){
			// If a SQLException occurs mid-read, the activities added so far stay in the returned
			// list.
			if(cursor != null) cursor.close();
		} finally {
			if(cursor != null) cursor.close();
		}
		
		return activities;		
	}
	
	
}
