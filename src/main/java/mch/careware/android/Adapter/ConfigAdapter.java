/*
 * Stores and reads app configuration in SQLite through DatabaseHelper, in three tables.
 * TBLLOCALCONFIG holds per-function local options keyed by id, contract flag and option. TBLCONFIG
 * holds server-sent settings keyed by config_code, plus reserved rows for the logon user and
 * remember flag, the server time and the configuration hash. TBLCONFIGADDRESS holds default
 * addresses. setConfigurations replaces the server rows and the addresses from one JSON payload in
 * a single transaction, keeping the logon and server-time rows. Static helpers build an adapter on
 * the global context and delegate, and the typed getters parse getConfigurationValue's text with a
 * fallback default.
 */
package mch.careware.android.Adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import mch.careware.android.Classes.Address;
import mch.careware.android.Classes.Config;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Global;
import mch.careware.android.Utils.BooleanUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigAdapter
{
	/**
	 * Reserved config_code values kept apart from server settings: getConfigurations filters out
	 * all four, and setConfigurations' delete spares every one except SERVERCONFIGHASH, which it
	 * rewrites.
	 */
	public static final String SERVERTIME = "SERVERTIME";
	private static final String SERVERCONFIGHASH = "SERVERCONFIGHASH";
	public static final String LOGONREMEMBER = "LOGONREMEMBER";
	public static final String LOGONUSER = "LOGONUSER";
	/**
	 * Column order here fixes the cursor indexes read in getConfigAddresses, so country_mnemonic
	 * is index 12 even though country_name sits at index 7.
	 */
	private static String GETCONFIGADDRESSES =
		"SELECT a.address_id, a.addresstype_mnemonic, "
		+ "a.address_street, a.address_housenumber, a.address_housenumber_postfix, "
		+ "a.address_postalcode, a.address_city, a.country_name, "
		+ "a.address_valid_from, a.address_valid_to, a.addresskeyinformation_needed, a.addresskeyinformation_description, "
		+ "a.country_mnemonic FROM TBLCONFIGADDRESS as a ORDER BY a.address_id ASC";
	
	/**
	 * Context passed to DatabaseHelper.getInstance by the instance methods that take it;
	 * StoreConfigDefaultAddress and getConfigAddresses use the parameterless getInstance instead.
	 */
	private Context context;
	
	/**
	 * Constracter -> to get Global context
	 * 
	 * @throws NullPointerException
	 */
	public ConfigAdapter() throws NullPointerException
	{
		// Takes the application-wide context from Global, which lets the static helpers work
		// without a caller's context.
		this.context = Global.getGlobalApplicationContext();
	}
	
	/**
	 * Constracter -> To get context from calling Object
	 * 
	 * @param context
	 * @throws NullPointerException
	 */
	public ConfigAdapter(Context context) throws NullPointerException
	{
		if(context == null)
			throw new NullPointerException();
			
		this.context = context;
	}


	/**
	 * Get Local config value
	 * 
	 * @param id - Function id
	 * @param option Config Option code
	 * @return string value or null
	 */
	public static String getLocalConfig(String id, String option)
	{
		// Each static helper builds a throwaway adapter on the global context; here the contract
		// flag is false, so only rows stored with local_is_contract 0 match.
		return new ConfigAdapter().getLocalConfigValue(id, option, false);
	}


	/**
	 * Get Local config value
	 * 
	 * @param id - Function id
	 * @param option Config Option code
	 * @param isContract - is value for contract group?
	 * @return string value or null
	 */
	public static String getLocalConfig(String id, String option, boolean isContract)
	{
		return new ConfigAdapter().getLocalConfigValue(id, option, isContract);
	}

	/**
	 * Insert or Update local config
	 * 
	 * @param id - Function id
	 * @param option - Option code
	 * @param value - value
	 */
	public static void setLocalConfig(String id, String option, String value)
	{
		new ConfigAdapter().setLocalConfigValue(id, option, value, false);
	}
	

	/**
	 * Insert or Update local config
	 * 
	 * @param id - Function id
	 * @param option - Option code
	 * @param value - value
	 * @param isContract - is contract option?
	 */
	public static void setLocalConfig(String id, String option, String value, boolean isContract)
	{
		new ConfigAdapter().setLocalConfigValue(id, option, value, isContract);
	}
	
	/**
	 * Set User Logon config value
	 * 
	 * @param userId - userID
	 * @param remember - remember status
	 */
	public static void SetLogonConfiguration(String userId, boolean remember)
	{		
		new ConfigAdapter().SetLogonConfigurationValue(userId, remember);
	}
	
	
	/**
	 * Get Local config value
	 * 
	 * @param id - Function id
	 * @param option - Option code
	 * @return string value or null
	 */	
	public String getLocalConfigValue(String id, String option)
	{
		return getLocalConfigValue(id, option, false);
	}
	
	/**
	 * Get Local config value
	 * 
	 * @param id - Function id
	 * @param option - Option code
	 * @param isContract - is value for contract group?
	 * @return string value or null
	 */	
	public String getLocalConfigValue(String id, String option, boolean isContract)
	{
		Cursor cursor = null;
		
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		
		try
		{
			// The contract flag is stored as the text 1 or 0, so reads and writes must use the
			// same encoding; only the first matching row is returned.
			cursor = dbHelper.Select(
						"SELECT config_value FROM TBLLOCALCONFIG WHERE local_id = %s AND local_is_contract = %s AND config_option = %s",
						id, isContract ? "1" : "0", option);
						
			if(cursor != null
				&& cursor.moveToNext())
			{
				return cursor.getString(0);
			}
		}
		catch (SQLiteException ex) {}
		finally
		{
			if(cursor != null)
				cursor.close();
		}
		
		// Reached when no row matches or the query throws: option LOCALE gets the literal
		// fallback, every other option gets null. For example, getLocalConfigValue("5", "LOCALE")
		// on an empty table returns "xx". The null check keeps equals from running on a null
		// option.
		return option != null && option.equals("LOCALE") ? "xx" : null;
	}
	
	/**
	 * Insert or Update local config
	 * 
	 * @param id - Function id
	 * @param option - Option code
	 * @param value - value
	 */
	public void setLocalConfigValue(String id, String option, String value)
	{
		this.setLocalConfigValue(id, option, value, false);
	}
	
	/**
	 * Insert or Update local config
	 * 
	 * @param id - Function id
	 * @param option - Option code
	 * @param value - Option Value
	 * @param isContract - Is Contract group?
	 */
	public void setLocalConfigValue(String id, String option, String value, boolean isContract)
	{
		// A null or blank id returns at once, so no row with an empty key is written.
		if(StringUtils.IsNullOrWhiteSpace(id))
            return;
		
		try
		{
			DatabaseHelper database = DatabaseHelper.getInstance(context);
		
			// Deleting the key (local_id, local_is_contract, config_option) before inserting acts
			// as an upsert; without it repeated saves would add duplicate rows, and the read above
			// returns only one of them.
			database.Delete("TBLLOCALCONFIG","local_id = %s AND local_is_contract = %s AND config_option = %s", id, isContract ? "1" : "0", option);
			
			ContentValues values = new ContentValues(3);
			
			values.put("local_id", id);
			values.put("local_is_contract", isContract ? "1" : "0");
			values.put("config_option", option);
			values.put("config_value", value);
			
			database.Insert("TBLLOCALCONFIG", values);
		}
		catch (SQLiteException ex) {}
	}

	/**
	 * Get Configuration Hash
	 * @return hash or null
	 */
	public String GetConfigurationsHash()
	{
		Cursor cursor = null;
		
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        
        try 
        {
        	// The hash lives as an ordinary TBLCONFIG row under the reserved SERVERCONFIGHASH
        	// code.
        	cursor = dbHelper.Select("SELECT config_value FROM TBLCONFIG WHERE config_code = %s", SERVERCONFIGHASH);
			
			if(cursor == null || !cursor.moveToNext())
				return null;
			
            return cursor.getString(0);
        }
		catch (SQLiteException ex) {}
        finally
		{
			if(cursor != null)
				cursor.close();
		}
        
        return null;
	}


	/**
	 * Set Configuration Hash
	 * @param hash - Hash
	 */
	public void SetConfigurationsHash(String hash)
	{
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);

		try
		{            

            // Delete and optional insert share one transaction; TransactionComplete is reached
            // only if both succeed, and EndTransaction runs in finally either way.
            dbHelper.BeginTransaction();
			
            dbHelper.Delete("TBLCONFIG", "config_code = %s", SERVERCONFIGHASH);

			// A blank hash just clears the stored one, after which GetConfigurationsHash returns
			// null.
			if(!StringUtils.IsNullOrWhiteSpace(hash))
			{
				ContentValues vals = new ContentValues();

				vals.put("config_code", SERVERCONFIGHASH);
				vals.put("config_value", hash);

				dbHelper.Insert("TBLCONFIG", vals);
			}

            dbHelper.TransactionComplete();
		}
		catch(SQLiteException ex){}
		finally
		{
			dbHelper.EndTransaction();
		}
    }


	/**
	 * Get Configurations list
	 * @return Sorted Set of configurations
	 */
	public TreeSet<Config> getConfigurations()
	{
		TreeSet<Config> configs = null;

		Cursor cursor = null;
		
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);

		try 
		{
			// The reserved codes are excluded so callers see only server-delivered settings. The
			// descending ORDER BY does not survive, because the TreeSet orders Config entries by
			// their own comparison and drops any it counts as equal.
			cursor = dbHelper.Select(
						"SELECT config_code, config_value FROM TBLCONFIG WHERE config_code NOT IN (%s, %s, %s, %s) ORDER BY config_code DESC",
						LOGONREMEMBER,
						LOGONUSER,
						SERVERCONFIGHASH,
						SERVERTIME);
			
			// An empty result returns null rather than an empty set, so callers must check for
			// null.
			if(cursor == null || !cursor.moveToNext())
				return configs;
				
			configs = new TreeSet<Config>();

			do
			{
				Config config = new Config();
				
				config.setCode(cursor.getString(0));
				config.setValue(cursor.getString(1));
				
				configs.add(config);
			}
			while(cursor.moveToNext());
		} 
		catch (SQLiteException ex){}
		finally 
		{
			if(cursor != null)
				cursor.close();
		}

		return configs;
	}
	
	
	/**
	 * Set the Configurations from Json object
	 * @param config
	 */
	public void setConfigurations(JSONObject config)
	{
		// A null or empty payload returns before the transaction starts and leaves every stored
		// row unchanged.
		if(JSONUtils.isNullOrEmpty(config))
			return;
		
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		
		try
		{
            dbHelper.BeginTransaction();
			
			ContentValues vals = new ContentValues();

			vals.put("config_code", SERVERCONFIGHASH);
			// getString throws if Hash is missing; the broad catch below then skips
			// TransactionComplete, so the delete and inserts are never marked successful.
			vals.put("config_value", config.getString("Hash"));
			
			// Removes every server row, including the old hash, before the new hash is inserted;
			// logon and server-time rows survive.
			dbHelper.Delete("TBLCONFIG", "config_code NOT IN (%s, %s, %s)", LOGONREMEMBER, LOGONUSER, SERVERTIME);
			dbHelper.Insert("TBLCONFIG", vals);
			
			JSONArray jsonArray = config.optJSONArray("Collection");
			
			if(!JSONUtils.isNullOrEmpty(jsonArray))
			{
				for(int i = 0; i < jsonArray.length(); i++)
				{
					JSONObject jsonConfig = jsonArray.getJSONObject(i);
					
					// The same ContentValues is reused, and each put overwrites both keys, so
					// every insert carries only the current item's code and value.
					vals.put("config_code", jsonConfig.getString("Code"));
					vals.put("config_value", jsonConfig.getString("Value"));

					dbHelper.Insert("TBLCONFIG", vals);
				}

				// Default addresses are replaced only when Collection is non-empty; with an empty
				// or absent Collection, TBLCONFIGADDRESS keeps its old rows.
				StoreConfigDefaultAddress(config.optJSONArray("DefaultAddresses"));
			}

            dbHelper.TransactionComplete();
        }
		catch(Exception ex){}
        finally
        {
            dbHelper.EndTransaction();
        }
	}
	
	/**
	 * Store Configuration Default addresses
	 * @param array
	 * @throws JSONException
	 */
	private void StoreConfigDefaultAddress(JSONArray array) throws JSONException
	{
		DatabaseHelper dbHelper = DatabaseHelper.getInstance();

		// The table is emptied before the null check, so a missing or empty DefaultAddresses array
		// clears all stored addresses.
		dbHelper.Clean("TBLCONFIGADDRESS");

		if(JSONUtils.isNullOrEmpty(array))
			return;
		
		for(int i = 0; i < array.length(); i++)
		{
			// Entries that are not JSON objects are skipped. A required field that is missing
			// makes getInt, getString or getBoolean throw, which aborts the whole
			// setConfigurations transaction. Fields read through JSONUtils.optString may be
			// absent.
			JSONObject json = array.optJSONObject(i);

			if(json == null)
				continue;

			ContentValues vals = new ContentValues();

			vals.put("address_id", json.getInt("ID"));
			vals.put("addresstype_mnemonic", json.getString("TypeMnemonic"));
			vals.put("address_street", json.getString("Street"));
			vals.put("address_housenumber", json.getString("HouseNumber"));
			vals.put("address_housenumber_postfix", JSONUtils.optString(json, "HouseNumberPostfix"));
			vals.put("address_postalcode", json.getString("PostalCode"));
			vals.put("address_city", json.getString("City"));
			vals.put("country_mnemonic", json.getString("CountryMnemonic"));
			vals.put("country_name", json.getString("Country"));
			vals.put("address_valid_from", json.getString("ValidFrom"));
			vals.put("address_valid_to", JSONUtils.optString(json, "ValidTo"));
			vals.put("addresskeyinformation_needed", json.getBoolean("KeyInformationNeeded"));
			vals.put("addresskeyinformation_description", JSONUtils.optString(json, "KeyInformationDescription"));

			dbHelper.Insert("TBLCONFIGADDRESS", vals);
		}
	}
	
	/**
	 * Get configuration value
	 * @param code - configuration code
	 * @return value 
	 */
	public String getConfigurationValue(String code)
	{
		Cursor cursor = null;
		
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		
		try 
		{
			// Codes match case-insensitively here, so "a80" finds a row stored as "A80";
			// HasConfiguration and the delete-based writers compare codes exactly.
			cursor = dbHelper.Select("SELECT config_value FROM TBLCONFIG WHERE UPPER(config_code) = UPPER(%s)", code);  
			
			if(!cursor.moveToNext())
				return null;
			
			return cursor.getString(0);
		}
		finally 
		{
			if(cursor != null)
				cursor.close();
		}
	}
	
	
	/**
	 * Get configuration value (default = -1)
	 * @param code - configuration code
	 * @return getter
	 */	
	public int getConfigurationValueInt(String code)
	{
		return getConfigurationValueInt(code, -1);
	}


	/**
	 * Get configuration value
	 * @param code - configuration code
	 * @param defaultValue - default return value
	 * @return int
	 */
	public int getConfigurationValueInt(String code, int defaultValue)
	{	
		try
		{
			// A missing code yields null, and Integer.parseInt(null) throws NumberFormatException,
			// so both a missing value and text such as "12a" give defaultValue, while "42" gives
			// 42.
			return Integer.parseInt(getConfigurationValue(code));
		}
		catch(NumberFormatException e){}
		catch(NullPointerException e){}
		
		return defaultValue;
	}
	
	
	/**
	 * Get configuration value (default = -1)
	 * @param code - configuration code
	 * @return long
	 */
	public long getConfigurationValueLong(String code)
	{
		return getConfigurationValueLong(code, -1);
	}


	/**
	 * Get configuration value
	 * @param code - configuration code
	 * @param defaultValue - default return value
	 * @return long
	 */
	public long getConfigurationValueLong(String code, int defaultValue)
	{	
		try
		{
			// The int default is widened to long, so the one-argument overload returns -1L when
			// the value is missing or not numeric.
			return Long.parseLong(getConfigurationValue(code));
		}
		catch(NumberFormatException e){}
		catch(NullPointerException e){}
		
		return defaultValue;
	}
	
	
	/**
	 * Get configuration value (default = -1)
	 * @param code - configuration code
	 * @return float
	 */
	public float getConfigurationValueFloat(String code)
	{
		return getConfigurationValueFloat(code, -1f);
	}

	
	/**
	 * Get configuration value
	 * @param code - configuration code
	 * @param defaultValue - default return value
	 * @return float
	 */
	public float getConfigurationValueFloat(String code, float defaultValue)
	{	
		try
		{
			// Float.parseFloat(null) throws NullPointerException rather than
			// NumberFormatException, so a missing code is caught by the second clause.
			return Float.parseFloat(getConfigurationValue(code));
		}
		catch(NumberFormatException e){}
		catch(NullPointerException e){}
		
		return defaultValue;
	}
	
	
	/**
	 * Get configuration value (default = -1.0d)
	 * @param code - configuration code
	 * @return double
	 */
	public double getConfigurationValueDouble(String code)
	{
		// Holds the default -1.0 that is returned whenever parsing fails or the code has no row.
		double val = -1.0d;

		try
		{
			val = Double.parseDouble(getConfigurationValue(code));
		}
		catch(NumberFormatException e){}
		catch(NullPointerException e){}
		
		return val; 
	}
	
	
	/**
	 * Get configuration value (default = false)
	 * @param code - configuration code
	 * @return boolean
	 */	
	public boolean getConfigurationValueBoolean(String code)
	{
		String val = getConfigurationValue(code);

		// A missing or blank value returns false without calling BooleanUtils; any exception from
		// isTrue also gives false.
		if(StringUtils.IsNullOrWhiteSpace(val))
			return false;
		
		try
		{
			return BooleanUtils.isTrue(val);
		}
		catch (Exception e){}
		
		return false;
	}	

	
	/**
	 * Upserts one TBLCONFIG row inside a transaction. Because the delete compares codes exactly, a
	 * row whose code differs only in case stays beside the new one.
	 */
	public void setConfiguration(String code, String value)
	{
		if(StringUtils.IsNullOrWhiteSpace(code))
            return;

        DatabaseHelper dbHelper = null;
		
		try
		{
			ContentValues vals = new ContentValues();
			
			vals.put("config_code", code);
			vals.put("config_value", value);

            dbHelper = DatabaseHelper.getInstance(context);

            dbHelper.BeginTransaction();
			
			dbHelper.Delete("TBLCONFIG", "config_code = %s", code); 
			dbHelper.Insert("TBLCONFIG", vals);

            dbHelper.TransactionComplete();
		}
		catch (SQLiteException ex){}
        finally
        {
            dbHelper.EndTransaction();
        }
	}
	
	
	/**
	 * A blank userId returns before anything changes. Otherwise the stored user and remember flag
	 * are always cleared and written back only when remember is true, so passing false forgets a
	 * previously remembered user.
	 */
	public void SetLogonConfigurationValue(String userId, boolean remember)
	{
		if(StringUtils.IsNullOrWhiteSpace(userId))
            return;
		
		DatabaseHelper database = DatabaseHelper.getInstance(context);
		
		try
		{
            database.BeginTransaction();
			
			database.Delete("TBLCONFIG","config_code IN (%s, %s)", LOGONUSER, LOGONREMEMBER);
			
			if(remember)
			{
				ContentValues vals = new ContentValues();
				
				vals.put("config_code", LOGONUSER);
				vals.put("config_value", userId);
			
				database.Insert("TBLCONFIG", vals);
				
				// The ContentValues from the first insert is reused; both keys are overwritten, so
				// the second row holds only the remember flag.
				vals.put("config_code", LOGONREMEMBER);
				vals.put("config_value", remember);
			
				database.Insert("TBLCONFIG", vals);
			}
            database.TransactionComplete();
		}
		catch (SQLiteException e) {}
        finally
        {
            database.EndTransaction();
        }
	}

	
	public Date getServerTime() throws ParseException
	{
		try
		{
			// Both catches rethrow unchanged, so a ParseException or NullPointerException raised
			// while parsing the stored SERVERTIME value reaches the caller.
			return DateTime.ParseDateTime(getConfigurationValue(SERVERTIME));
		}
		catch(ParseException e){ throw e; }
		catch(NullPointerException e){ throw e; }
	}

	public void setServerTime(Date date)
	{
		// A null date is ignored and the stored server time stays as it was.
		if(date == null)
			return;

		try
		{
			ContentValues vals = new ContentValues();

			vals.put("config_code", SERVERTIME);
			// Formatted with DateTime.FormatDateTime so that getServerTime can read it back with
			// ParseDateTime; delete then insert keeps a single SERVERTIME row.
			vals.put("config_value", DateTime.FormatDateTime(date));
		
			DatabaseHelper database = DatabaseHelper.getInstance(context);

			database.Delete("TBLCONFIG", "config_code = %s", SERVERTIME);
			database.Insert("TBLCONFIG", vals);
		}
		catch (SQLiteException ex){}
	}

	
	public static boolean HasConfiguration(Context context, String code)
    {
		return new ConfigAdapter(context).HasConfiguration(code);
    }

	
	public boolean HasConfiguration(String code)
	{
		Cursor cursor = null;
		
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		
		try 
		{
			// Tests only whether a row exists, with an exact code match, and stops after the first
			// row.
			cursor = dbHelper.Select("SELECT 1 as countTotal FROM TBLCONFIG WHERE config_code = %s LIMIT 1", code);

			if(cursor != null && cursor.moveToNext())
				return true;

			return false;
		}
		finally 
		{
			if(cursor != null)
				cursor.close();
		}
	}

	
    public boolean hasConfigurations()
	{
		// The count includes reserved rows, so a table holding only the hash row gives a count of
		// 1 and returns true.
		return getConfigurationCount() > 0;
	}

	
    public int getConfigurationCount()
	{
		Cursor cursor = null;
		
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		try 
		{
			// Returns 0 when the cursor is null or has no row.
			cursor = dbHelper.Select("SELECT COUNT(config_code) as countTotal FROM TBLCONFIG");
			if(cursor == null || !cursor.moveToNext())
				return 0;

			return cursor.getInt(0);
		}
		finally 
		{
			if(cursor != null)
				cursor.close();
		}	
	}

    public static double GetMessageInterval(Context context)
    {
    	// Reads code A60 through the double getter, so a missing or non-numeric value gives -1.0.
    	return new ConfigAdapter(context).getConfigurationValueDouble("A60");
    }

	public static List<Address> getConfigAddresses()
	{
		// Returned even when the query fails, so callers get an empty or partial list, never null.
		List<Address> list = new ArrayList<Address>();

		DatabaseHelper dbHelper = DatabaseHelper.getInstance();

		Cursor cursor = null;

		try
		{
			cursor = dbHelper.Select(GETCONFIGADDRESSES);

			while(cursor.moveToNext())
			{
				Address address = new Address();

				address.setID(cursor.getInt(0));
				address.setTypeMnemonic(cursor.getString(1));
				address.setStreet(cursor.getString(2));
				address.setHousenumber(cursor.getString(3));

				if(!cursor.isNull(4))
					address.setHouseNumberPostfix(cursor.getString(4));

				address.setPostalCode(cursor.getString(5));

				if(!cursor.isNull(6))
					address.setCity(cursor.getString(6));

				address.setCountry(cursor.getString(7));
				// A value that fails to parse throws into the broad catch, which ends the loop;
				// addresses read before that row stay in the list.
				address.setValidFrom(DateTime.ParseDateTime(cursor.getString(8)));
				// A blank valid-to date is read as DateTime.MaxDate(), so that address never
				// expires.
				address.setValidTo(StringUtils.IsNullOrWhiteSpace(cursor.getString(9)) ? DateTime.MaxDate() : DateTime.ParseDateTime(cursor.getString(9)));
				address.setKeyInformationNeeded(BooleanUtils.isTrue(cursor.getString(10)));

				if(!StringUtils.IsNullOrWhiteSpace(cursor.getString(11)))
					address.setKeyInformationDescription(cursor.getString(11));

				// Reads index 12 only when the cursor actually has that column and it is not null.
				if(cursor.getColumnCount() > 12 && !cursor.isNull(12))
					address.setCountryMnemonic(cursor.getString(12));

				list.add(address);
			}
		}
		catch(Exception e){}
		finally
		{
			if(cursor != null)
				cursor.close();
		}

		return list;
	}

	public static boolean RegisterAllActivities(boolean isUpload)
	{
		String val = new ConfigAdapter().getConfigurationValue("A80");

		if(StringUtils.IsNullOrWhiteSpace(val))
			return false;

		// Spaces are stripped and the text split on commas; the first field decides uploads, the
		// second the other case. For example, "1, 0" becomes ["1","0"], so isUpload true returns
		// true and false returns false; contains also accepts values such as "01".
		String[] register = val.replace(" ", "").split(",");

		if(register == null || register.length < 2)
			return false;

		return isUpload ? register[0].contains("1") : register[1].contains("1");
	}
}
