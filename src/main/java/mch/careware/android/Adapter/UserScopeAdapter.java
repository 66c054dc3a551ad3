/*
 * Copies a user's right scopes from a JSON payload into local SQLite tables, and reads back the
 * stored hashes and team scopes. InsertScopes opens one transaction on the shared DatabaseHelper
 * and builds a name-to-hash map from the payload's HashDictionary. For each category named in that
 * map, it calls a private writer that deletes the user's old rows and that category's hash row,
 * inserts the new rows, then inserts the new hash. The writers use the dbh field that InsertScopes
 * sets, so they only work when called from it. The read methods query the hash and team tables on
 * their own and close their cursors in finally blocks.
 */
package mch.careware.android.Adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserScopeAdapter {
	
	/**
	 * Written into the user_id column of every row deleted or inserted here, and used to look up
	 * the user's stored hashes.
	 */
	private int userID;
	private Context context;
	/**
	 * Assigned only in InsertScopes; the private writers rely on it being set there first.
	 */
	private DatabaseHelper dbh;
	
	
    /**
     * Each key has three roles: a key in HashDictionary, the name of the matching JSON array in
     * the payload, and the hash_name stored in TBLUSERRIGHTSCOPEHASH.
     */
    private static final String RightsKey = "Rights";
    private static final String CompensationTypesKey = "CompensationTypes";
    private static final String EmployeeContractsKey = "EmployeeContracts";
    private static final String ExpensesKey = "Expenses";
    private static final String LocationsKey = "Locations";
    /**
     * The OfficeTasks category is written to TBLUSERRIGHTSCOPEPRODUCT, in its product_id column.
     */
    private static final String OfficeTasksKey = "OfficeTasks";
    private static final String ShiftCategoriesKey = "ShiftCategories";
    private static final String TeamsKey = "Teams";
    
    /**
     * %1$s takes the right name inside quotes and %2$d takes the user id. A team is returned only
     * when the user holds that right in TBLUSERRIGHTSCOPE and also has a team row for the same
     * right.
     */
    private static final String TeamScope = "SELECT urt.team_id FROM tblright AS r INNER JOIN TBLUSERRIGHTSCOPE AS urs ON r.right_id = urs.right_id INNER JOIN TBLUSERRIGHTSCOPETEAM AS urt ON urt.right_id = r.right_id WHERE r.right_name = '%1$s' AND urt.user_id = %2$d AND urs.user_id = urt.user_id";
	
	public UserScopeAdapter(Context context, int userID) {
		this.userID = userID;
		this.context = context;
	}
	
	/**
	 * Categories not named in HashDictionary keep their stored rows and hash. Any JSONException or
	 * SQLException is passed on to the caller, and EndTransaction runs on every path.
	 */
	public void InsertScopes(JSONObject scopes) throws Throwable
	{
		try
		{
			dbh = DatabaseHelper.getInstance(context);
			dbh.BeginTransaction();
			
			JSONArray hash = scopes.optJSONArray("HashDictionary");
			// Each dictionary entry is an object with a Key and a Value string; if a key appears
			// twice, the later value replaces the earlier one.
			HashMap<String, String> hashes = new HashMap<String, String>();
			for (int i = 0; i < hash.length(); i++)
			{
				JSONObject h = hash.getJSONObject(i);
				hashes.put(h.getString("Key"), h.getString("Value"));
			}
			
			// A category is rewritten only when its key is in the dictionary. If the payload has
			// no array under that name, optJSONArray returns null and the writer receives null.
			if (hashes.containsKey(RightsKey))
				InsertScopesRights(scopes.optJSONArray(RightsKey), hashes.get(RightsKey));
			
			if (hashes.containsKey(CompensationTypesKey))
				InsertScopesCompensation(scopes.optJSONArray(CompensationTypesKey), hashes.get(CompensationTypesKey));

			if (hashes.containsKey(EmployeeContractsKey))
				InsertScopesEmployeeContract(scopes.optJSONArray(EmployeeContractsKey), hashes.get(EmployeeContractsKey));

			if (hashes.containsKey(ExpensesKey))
				InsertScopesExpense(scopes.optJSONArray(ExpensesKey), hashes.get(ExpensesKey));

			if (hashes.containsKey(LocationsKey))
				InsertScopesLocation(scopes.optJSONArray(LocationsKey), hashes.get(LocationsKey));
			
			if (hashes.containsKey(OfficeTasksKey))
				InsertScopesProduct(scopes.optJSONArray(OfficeTasksKey), hashes.get(OfficeTasksKey));

			if (hashes.containsKey(ShiftCategoriesKey))
				InsertScopesShiftCategory(scopes.optJSONArray(ShiftCategoriesKey), hashes.get(ShiftCategoriesKey));

			if (hashes.containsKey(TeamsKey))
				InsertScopesTeam(scopes.optJSONArray(TeamsKey), hashes.get(TeamsKey));

			// Reached only when every writer finished without throwing, so a failure midway skips
			// this step while EndTransaction still runs in finally.
			dbh.TransactionComplete();
		} 
		catch (JSONException ex) { throw ex; }
		catch (SQLException ex) { throw ex; }
		finally { dbh.EndTransaction(); }
	}
	
	/**
	 * scopes holds objects of the form {Key: rightId, Value: [ids]}. For example,
	 * [{"Key":5,"Value":[1,2]}] writes rows (user,5,1) and (user,5,2). Because the old rows are
	 * deleted first, the new list replaces the stored one rather than merging with it.
	 */
	private void InsertScopesCompensation(JSONArray scopes, String hashValue) throws JSONException
	{
		dbh.Delete("TBLUSERRIGHTSCOPECOMPENSATION", "user_id = " + userID);
		// The hash row is deleted here and re-inserted at the end even when scopes is empty, so
		// the stored hash always matches the last payload received.
		dbh.Delete("TBLUSERRIGHTSCOPEHASH", "user_id = ? and hash_name = ?", new String[] { Integer.toString(userID), CompensationTypesKey});
		
		if (!JSONUtils.isNullOrEmpty(scopes))
		{
			for (int i = 0; i < scopes.length(); i++)
			{
				JSONObject ur = scopes.getJSONObject(i);
				int rightID = ur.getInt("Key");
				
				JSONArray compensations = ur.getJSONArray("Value");
				
				if (!JSONUtils.isNullOrEmpty(compensations))
				{
					for (int j = 0; j < compensations.length(); j++)
					{
						ContentValues cv = new ContentValues();
						cv.put("user_id", userID);
						cv.put("right_id", rightID);
						cv.put("compensationtype_id", compensations.getInt(j));
						dbh.Insert("TBLUSERRIGHTSCOPECOMPENSATION", cv);
					}
				}
			}
		}
		
		ContentValues cv = new ContentValues();
		cv.put("user_id", userID);
		cv.put("hash_name", CompensationTypesKey);
		cv.put("hash_value", hashValue);
		dbh.Insert("TBLUSERRIGHTSCOPEHASH", cv);
	}

	/**
	 * Same delete, insert, then hash sequence as the compensation writer. Each id in a Value array
	 * becomes one TBLUSERRIGHTSCOPEEMPLOYEECONTRACT row for that right.
	 */
	private void InsertScopesEmployeeContract(JSONArray scopes, String hashValue) throws JSONException
	{
		dbh.Delete("TBLUSERRIGHTSCOPEEMPLOYEECONTRACT", "user_id = " + userID);
		dbh.Delete("TBLUSERRIGHTSCOPEHASH", "user_id = ? and hash_name = ?", new String[] { Integer.toString(userID), EmployeeContractsKey});
		
		if (!JSONUtils.isNullOrEmpty(scopes))
		{
			for (int i = 0; i < scopes.length(); i++)
			{
				JSONObject ur = scopes.getJSONObject(i);
				int rightID = ur.getInt("Key");
				
				JSONArray employeeContracts = ur.getJSONArray("Value");
				
				if (!JSONUtils.isNullOrEmpty(employeeContracts))
				{
					for (int j = 0; j < employeeContracts.length(); j++)
					{
						ContentValues cv = new ContentValues();
						cv.put("user_id", userID);
						cv.put("right_id", rightID);
						cv.put("employeecontract_id", employeeContracts.getInt(j));
						dbh.Insert("TBLUSERRIGHTSCOPEEMPLOYEECONTRACT", cv);
					}
				}
			}
		}
		
		ContentValues cv = new ContentValues();
		cv.put("user_id", userID);
		cv.put("hash_name", EmployeeContractsKey);
		cv.put("hash_value", hashValue);
		dbh.Insert("TBLUSERRIGHTSCOPEHASH", cv);
	}
	
	/**
	 * Each id in a Value array becomes one expense_id row under the right named by Key, after the
	 * user's old expense rows are removed.
	 */
	private void InsertScopesExpense(JSONArray scopes, String hashValue) throws JSONException
	{
		dbh.Delete("TBLUSERRIGHTSCOPEEXPENSE", "user_id = " + userID);
		dbh.Delete("TBLUSERRIGHTSCOPEHASH", "user_id = ? and hash_name = ?", new String[] { Integer.toString(userID), ExpensesKey});

		if (!JSONUtils.isNullOrEmpty(scopes))
		{	
			for (int i = 0; i < scopes.length(); i++)
			{
				JSONObject ur = scopes.getJSONObject(i);
				int rightID = ur.getInt("Key");
				
				JSONArray employeeContracts = ur.getJSONArray("Value");
				
				if (!JSONUtils.isNullOrEmpty(employeeContracts))
				{
					for (int j = 0; j < employeeContracts.length(); j++)
					{
						ContentValues cv = new ContentValues();
						cv.put("user_id", userID);
						cv.put("right_id", rightID);
						cv.put("expense_id", employeeContracts.getInt(j));
						dbh.Insert("TBLUSERRIGHTSCOPEEXPENSE", cv);
					}
				}
			}
		}
		
		ContentValues cv = new ContentValues();
		cv.put("user_id", userID);
		cv.put("hash_name", ExpensesKey);
		cv.put("hash_value", hashValue);
		dbh.Insert("TBLUSERRIGHTSCOPEHASH", cv);
	}
	
	/**
	 * Each id in a Value array becomes one location_id row under the right named by Key. The old
	 * rows and the Locations hash are cleared first.
	 */
	private void InsertScopesLocation(JSONArray scopes, String hashValue) throws JSONException
	{
		dbh.Delete("TBLUSERRIGHTSCOPELOCATION", "user_id = " + userID);
		dbh.Delete("TBLUSERRIGHTSCOPEHASH", "user_id = ? and hash_name = ?",new String[] { Integer.toString(userID), LocationsKey});

		if (!JSONUtils.isNullOrEmpty(scopes))
		{
			for (int i = 0; i < scopes.length(); i++)
			{
				JSONObject ur = scopes.getJSONObject(i);
				int rightID = ur.getInt("Key");
				
				JSONArray employeeContracts = ur.getJSONArray("Value");
				
				if (!JSONUtils.isNullOrEmpty(employeeContracts))
				{
					for (int j = 0; j < employeeContracts.length(); j++)
					{
						ContentValues cv = new ContentValues();
						cv.put("user_id", userID);
						cv.put("right_id", rightID);
						cv.put("location_id", employeeContracts.getInt(j));
						dbh.Insert("TBLUSERRIGHTSCOPELOCATION", cv);
					}
				}
			}
		}
		
		ContentValues cv = new ContentValues();
		cv.put("user_id", userID);
		cv.put("hash_name", LocationsKey);
		cv.put("hash_value", hashValue);
		dbh.Insert("TBLUSERRIGHTSCOPEHASH", cv);
	}
	
	/**
	 * Each id in a Value array becomes one product_id row under the right named by Key, and the
	 * hash is stored as OfficeTasks.
	 */
	private void InsertScopesProduct(JSONArray scopes, String hashValue) throws JSONException
	{
		dbh.Delete("TBLUSERRIGHTSCOPEPRODUCT", "user_id = " + userID);
		dbh.Delete("TBLUSERRIGHTSCOPEHASH", "user_id = ? and hash_name = ?", new String[] { Integer.toString(userID), OfficeTasksKey});

		if (!JSONUtils.isNullOrEmpty(scopes))
		{
			for (int i = 0; i < scopes.length(); i++)
			{
				JSONObject ur = scopes.getJSONObject(i);
				int rightID = ur.getInt("Key");
				
				JSONArray employeeContracts = ur.getJSONArray("Value");
				
				if (!JSONUtils.isNullOrEmpty(employeeContracts))
				{
					for (int j = 0; j < employeeContracts.length(); j++)
					{
						ContentValues cv = new ContentValues();
						cv.put("user_id", userID);
						cv.put("right_id", rightID);
						cv.put("product_id", employeeContracts.getInt(j));
						dbh.Insert("TBLUSERRIGHTSCOPEPRODUCT", cv);
					}
				}
			}
		}
		
		ContentValues cv = new ContentValues();
		cv.put("user_id", userID);
		cv.put("hash_name", OfficeTasksKey);
		cv.put("hash_value", hashValue);
		dbh.Insert("TBLUSERRIGHTSCOPEHASH", cv);
	}
	
	/**
	 * Each id in a Value array becomes one shiftcategory_id row under the right named by Key,
	 * after the old rows and hash are cleared.
	 */
	private void InsertScopesShiftCategory(JSONArray scopes, String hashValue) throws JSONException
	{
		dbh.Delete("TBLUSERRIGHTSCOPESHIFTCATEGORY", "user_id = " + userID);
		dbh.Delete("TBLUSERRIGHTSCOPEHASH", "user_id = ? and hash_name = ?", new String[] { Integer.toString(userID), ShiftCategoriesKey});

		if (!JSONUtils.isNullOrEmpty(scopes))
		{
			for (int i = 0; i < scopes.length(); i++)
			{
				JSONObject ur = scopes.getJSONObject(i);
				int rightID = ur.getInt("Key");
				
				JSONArray employeeContracts = ur.getJSONArray("Value");
				
				if (!JSONUtils.isNullOrEmpty(employeeContracts))
				{
					for (int j = 0; j < employeeContracts.length(); j++)
					{
						ContentValues cv = new ContentValues();
						cv.put("user_id", userID);
						cv.put("right_id", rightID);
						cv.put("shiftcategory_id", employeeContracts.getInt(j));
						dbh.Insert("TBLUSERRIGHTSCOPESHIFTCATEGORY", cv);
					}
				}
			}
		}
		
		ContentValues cv = new ContentValues();
		cv.put("user_id", userID);
		cv.put("hash_name", ShiftCategoriesKey);
		cv.put("hash_value", hashValue);
		dbh.Insert("TBLUSERRIGHTSCOPEHASH", cv);
	}
	
	/**
	 * These TBLUSERRIGHTSCOPETEAM rows are the ones the TeamScope query reads in GetScopeTeams.
	 */
	private void InsertScopesTeam(JSONArray scopes, String hashValue) throws JSONException
	{
		dbh.Delete("TBLUSERRIGHTSCOPETEAM", "user_id = " + userID);
		dbh.Delete("TBLUSERRIGHTSCOPEHASH", "user_id = ? and hash_name = ?", new String[] { Integer.toString(userID), TeamsKey});

		if (!JSONUtils.isNullOrEmpty(scopes))
		{
			for (int i = 0; i < scopes.length(); i++)
			{
				JSONObject ur = scopes.getJSONObject(i);
				int rightID = ur.getInt("Key");
				
				JSONArray employeeContracts = ur.getJSONArray("Value");
				
				if (!JSONUtils.isNullOrEmpty(employeeContracts))
				{
					for (int j = 0; j < employeeContracts.length(); j++)
					{
						ContentValues cv = new ContentValues();
						cv.put("user_id", userID);
						cv.put("right_id", rightID);
						cv.put("team_id", employeeContracts.getInt(j));
						dbh.Insert("TBLUSERRIGHTSCOPETEAM", cv);
					}
				}
			}
		}
		
		ContentValues cv = new ContentValues();
		cv.put("user_id", userID);
		cv.put("hash_name", TeamsKey);
		cv.put("hash_value", hashValue);
		dbh.Insert("TBLUSERRIGHTSCOPEHASH", cv);
	}
	
	/**
	 * Unlike the other categories, rights arrive as a flat array of right ids, e.g. [3,7] gives
	 * rows (user,3) and (user,7). These rows are what the count query in UserRightAdapter and the
	 * TeamScope query join on.
	 */
	private void InsertScopesRights(JSONArray rights, String hashValue) throws JSONException
	{
		dbh.Delete("TBLUSERRIGHTSCOPE", "user_id = " + userID);
		dbh.Delete("TBLUSERRIGHTSCOPEHASH", "user_id = ? and hash_name = ?", new String[] { Integer.toString(userID), RightsKey});

		if (!JSONUtils.isNullOrEmpty(rights))
		{
			for (int i = 0; i < rights.length(); i++)
			{
				ContentValues cv = new ContentValues();
				cv.put("user_id", userID);
				cv.put("right_id", rights.getInt(i));
				dbh.Insert("TBLUSERRIGHTSCOPE", cv);
			}
		}
		
		ContentValues cv = new ContentValues();
		cv.put("user_id", userID);
		cv.put("hash_name", RightsKey);
		cv.put("hash_value", hashValue);
		dbh.Insert("TBLUSERRIGHTSCOPEHASH", cv);
	}
	
	/**
	 * Uses its own parameters instead of the instance fields. A user can have one hash row per
	 * category and the query sets no order, so this returns whichever row comes first, or null
	 * when the user has none.
	 */
	public String GetScopeHash(Context context, int userID)
	{
		String hash = null;
		Cursor cursor = null;
		try {
			cursor = DatabaseHelper.getInstance(context).getDatabase().rawQuery("SELECT hash_value FROM TBLUSERRIGHTSCOPEHASH WHERE user_id = ?", 
					new String[] { Integer.toString(userID) });

			// Only the first row is read; any further hash rows are ignored.
			if (cursor != null && cursor.moveToNext())
				hash = cursor.getString(0);
		} catch (SQLException ex) { throw ex; } 
		finally { if (cursor != null) cursor.close(); }
		
		return hash;
	}
	
	/**
	 * True once any hash row exists for the user. Every writer inserts one, so any InsertScopes
	 * call that processed at least one category makes this true.
	 */
	public static boolean HasScopes(Context context, int userID)
	{
		Cursor cursor = null;
		try {
			cursor = DatabaseHelper.getInstance(context).getDatabase().rawQuery("SELECT hash_value FROM TBLUSERRIGHTSCOPEHASH WHERE user_id = ?", 
					new String[] { Integer.toString(userID) });
			
			if (cursor == null) return false;
			if (!cursor.moveToNext()) 
				return false;
		} catch (SQLException ex) { throw ex; } 
		finally { if (cursor != null) cursor.close(); }
		
		return true;
	}
	
	/**
	 * Maps each stored category name to its hash, e.g. {"Rights": h1, "Teams": h2}. On
	 * SQLiteException it returns whatever was collected before the error, which may be an empty
	 * map.
	 */
	public Map<String, String> GetUserScopeRightHashes()
	{
		// The initial capacity matches the eight category keys.
		Map<String, String> hashes = new HashMap<String, String>(8);
		Cursor cursor = null;
		try
		{
			cursor = DatabaseHelper.getInstance(context).Select("SELECT hash_name, hash_value FROM TBLUSERRIGHTSCOPEHASH WHERE user_id = " + userID);
		
			while (cursor.moveToNext())
			{
				hashes.put(cursor.getString(0), cursor.getString(1));
			}
		}
		catch (SQLiteException ex) { }
		finally { if (cursor != null) cursor.close(); }
		
		return hashes;
	}
	
	/**
	 * Returns the team ids the user is scoped to for the named right, or an empty list when
	 * nothing matches or a SQLiteException occurs.
	 */
	public static List<Integer> GetScopeTeams(Context context, int userID, String rightName)
	{
		List<Integer> teams = new ArrayList<Integer>();
		Cursor cursor = null;
		try {
			// escape quotes so the right name stays inside the SQL string literal
			String safeRightName = rightName == null ? null : rightName.replace("'", "''");
			cursor = DatabaseHelper.getInstance(context).Select(String.format(TeamScope, safeRightName, userID));
			
			while (cursor.moveToNext())
				teams.add(cursor.getInt(0));
		} 
		catch (SQLiteException ex) { }
		finally { if (cursor != null) cursor.close(); }

		return teams;
	}
}
