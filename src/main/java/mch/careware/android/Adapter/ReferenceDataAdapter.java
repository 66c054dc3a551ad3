/*
 * Stores server reference data in the local SQLite database and tracks one hash per data section,
 * so a caller can ask whether any data exists, read the stored hashes, and apply a new payload.
 * setReferenceDataHashes drives the flow: it saves the payload's "HashValues" through
 * setHashValues, then calls one private setter per section whose key appeared among the hashes.
 * Each setter empties its table and refills it from the section's JSON array inside a dbh
 * transaction. On failure a setter deletes that section's hash row and clears the shared
 * dataSucceeded flag, which makes setReferenceDataHashes throw a DataException once every section
 * has run.
 */
package mch.careware.android.Adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import java.util.Date;
import java.util.HashMap;

import mch.careware.android.Classes.BarcodeTag;
import mch.careware.android.Data.DataException;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Utils.Coalescer;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hashes & Reference Data Adapter
 *
 */
public class ReferenceDataAdapter
{

	/**
	 * Shared helper from DatabaseHelper.getInstance; every query, delete, insert and transaction
	 * call in this class goes through it.
	 */
	DatabaseHelper dbh;
	/**
	 * Hash key to hash value, filled by setHashValues; setReferenceDataHashes uses its keys to
	 * choose which sections to write. Entries are only ever added, so on a reused instance keys
	 * from earlier calls still count.
	 */
	HashMap<String, String> hashValues = new HashMap<String, String>();
	/**
	 * Cleared by any section setter that fails during one setReferenceDataHashes call and read at
	 * its end to decide whether to throw.
	 */
	boolean dataSucceeded;
	boolean closed;

	/**
	 * Standard Constructor
	 * @param context - The Current Context
	 */
	public ReferenceDataAdapter(Context context) throws NullPointerException
	{
		// Rejects a null context before DatabaseHelper.getInstance is reached.
		if (context == null)
			throw new NullPointerException();
		dbh = DatabaseHelper.getInstance(context);
		
	}

	/**
	 * has Reference Data In Database
	 * 
	 * @return Has Data?
	 */
	public boolean hasReferenceData()
	{

		Cursor cursor = null;
		int count = 0;

		try
		{
			// COUNT always yields exactly one row, so moveToNext succeeds whenever the query runs,
			// and the answer depends only on whether the count is above zero.
			cursor = dbh.Select("SELECT COUNT(hash_name) as countValue FROM TBLREFERENCEDATAHASH");
			if (cursor.moveToNext())
			{
				count = cursor.getInt(0);
				return count > 0;
			}
			return false;

		}catch (SQLiteException e) 
		{
			// An SQLiteException, for example when the table cannot be read, is reported as "no
			// data" rather than passed on.
			return false;
			
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	/**
	 * Get the hashes for Reference Data
	 * 
	 * @return hashes in a dictionary
	 */
	public HashMap<String, String> getReferenceDataHashes()
	{
		Cursor cursor = null;
		HashMap<String, String> hashes = null;

		try
		{
			// Reads every stored section hash; each row becomes one map entry, and a later row
			// with the same hash_name would replace the earlier one.
			cursor = dbh.Select("SELECT hash_name, hash_value FROM TBLREFERENCEDATAHASH");

			// The map is only created once a first row exists, so an empty table leaves hashes
			// null.
			if (cursor != null && cursor.moveToNext())
			{
				hashes = new HashMap<String, String>();
				do
				{
					hashes.put(cursor.getString(0), cursor.getString(1));
				} while (cursor.moveToNext());

			}
		}catch (SQLiteException e) 
		{
			
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		// Callers get null, never an empty map, both when no rows exist and when the query threw
		// an SQLiteException, so they must check for null.
		if (hashes == null || hashes.size() == 0)
			return null;

		return hashes;
	}

	/**
	 * Set Reference Data Hashes
	 * 
	 * @param json
	 *            - The json object (Reference Data)
	 * @throws Exception
	 */
	public void setReferenceDataHashes(JSONObject json) throws Exception
	{
		// A null or empty payload returns without touching the database or the dataSucceeded flag.
		if (JSONUtils.isNullOrEmpty(json))
		{
			return;
		}

		try
		{
			long x = new Date().getTime();
			// getJSONArray throws a JSONException when "HashValues" is missing, and the catch
			// below passes it to the caller before any table is changed; setHashValues itself
			// swallows its own errors.
			setHashValues(json.getJSONArray("HashValues"));

			// Set after the hash step whatever its outcome; from here only the section setters can
			// turn it back to false.
			dataSucceeded = true;

			// Each section is written only when its name appeared as a hash key. If the key is
			// present but the array is absent, optJSONArray returns null, and the setter still
			// empties its table and inserts nothing. Example: HashValues holding only
			// {Key:"Teams"} runs setTeams alone and leaves every other table as it was.
			if (hashValues.containsKey("Activities"))
				setActivities(json.optJSONArray("Activities"));

			if (hashValues.containsKey("AppointmentStatusTypes"))
				setAppointmentStatusTypes(json.optJSONArray("AppointmentStatusTypes"));

			if (hashValues.containsKey("AppointmentStatusTypeLogics"))
				setAppointmentStatusTypeLogics(json.optJSONArray("AppointmentStatusTypeLogics"));

			if (hashValues.containsKey("Competences"))
				setCompetences(json.optJSONArray("Competences"));
			
			if (hashValues.containsKey("Expenses"))
				setExpenses(json.optJSONArray("Expenses"));

			if (hashValues.containsKey("LocationInfo"))
				setLocationInfo(json.optJSONArray("LocationInfo"));

			if (hashValues.containsKey("LocationInfoGroups"))
				setLocationInfoGroups(json.optJSONArray("LocationInfoGroups"));

			if (hashValues.containsKey("LocationRoomTypes"))
				setLocationRoomTypes(json.optJSONArray("LocationRoomTypes"));

			if (hashValues.containsKey("LocationTypes"))
				setLocationTypes(json.optJSONArray("LocationTypes"));

			if (hashValues.containsKey("OfficeTasks"))
				setOfficeTasks(json.optJSONArray("OfficeTasks"));

			if (hashValues.containsKey("ClientProducts"))
				setProductClients(json.optJSONArray("ClientProducts"));

			if (hashValues.containsKey("PredefinedRemarks"))
				setPredefinedRemarks(json.optJSONArray("PredefinedRemarks"));

			if (hashValues.containsKey("Rights"))
				setRights(json.optJSONArray("Rights"));

			if (hashValues.containsKey("Teams"))
				setTeams(json.optJSONArray("Teams"));
			
			if (hashValues.containsKey("Countries"))
				setCountries(json.optJSONArray("Countries"));
			
			if (hashValues.containsKey("BarcodeTags"))
				setBarcodeTags(json.optJSONArray("BarcodeTags"));


			// Thrown after all sections have been attempted, so one bad section does not stop the
			// others from being written.
			if (!dataSucceeded)
				throw new DataException("The data in the result was corrupt and could not be handled");

		} catch (Exception ex)
		{
			throw ex;
		}
	}

	/**
	 * Set Hash Values to the Database
	 * 
	 * @param array
	 *            - JSONArray string array to validate
	 */
	private void setHashValues(JSONArray array)
	{
		boolean rowTransactionEnded = false;
		try
		{
			if (!JSONUtils.isNullOrEmpty(array))
			{
				JSONObject item;
				// One ContentValues is reused for every row; both keys are overwritten on each
				// pass, so no value carries over from the previous hash.
				ContentValues values = new ContentValues();
				String key, value;
				dbh.BeginTransaction();
				for (int i = 0; i < array.length(); i++)
				{
					item = array.optJSONObject(i);

					// getString throws when "Key" or "Value" is missing, and a non-object element
					// makes item null; either way the catch below handles it.
					key = item.getString("Key");
					value = item.getString("Value");

					hashValues.put(key, value);
					values.put("hash_name", key);
					values.put("hash_value", value);

					// Deleting the existing row for this hash name before the insert keeps one row
					// per name, so InsertOrThrow does not add a second copy of a hash already
					// stored.
					removeHashValue(key); // Remove Old values if they exist
					dbh.InsertOrThrow("TBLREFERENCEDATAHASH", values);
				}

				// Reached only when every hash row was inserted; otherwise control jumps to the
				// catch.
				dbh.TransactionComplete();
			}

		} catch (Exception ex)
		{
			// The transaction is ended here, and rowTransactionEnded keeps the finally block from
			// ending it a second time.
			dbh.EndTransaction();
			rowTransactionEnded = true;

			// Every key collected so far is removed from the table, including keys added by
			// earlier calls on this instance. The keys stay in hashValues, so
			// setReferenceDataHashes still runs their section setters.
			for (String k : hashValues.keySet() )
			{
				removeHashValue(k);
			}

		} finally {
			// Covers the success path and the case where the array was null or empty and no
			// transaction was begun.
			if (!rowTransactionEnded)
			{
				dbh.EndTransaction();
			}
		}
	}

	/**
	 * Remove HashValue
	 * 
	 * @param hashValue
	 *            - The hashValue to remove
	 */
	private void removeHashValue(String hashValue)
	{
		dbh.Delete("TBLREFERENCEDATAHASH", "hash_name = %s", new String[] { hashValue });
	}

	/**
	 * Set Activities to Database
	 * 
	 * @param array
	 *            - JSONArray string array to set
	 */
	private void setActivities(JSONArray array)
	{
		long x = new Date().getTime();

		try
		{
			// Clean runs before BeginTransaction, so it is not part of the transaction that groups
			// the inserts. A null or empty array therefore still leaves the table empty.
			dbh.Clean("TBLACTIVITY");

			if (!JSONUtils.isNullOrEmpty(array))
			{
				dbh.BeginTransaction();
				JSONObject item;
				ContentValues values = new ContentValues();

				for (int i = 0; i < array.length(); i++)
				{
					// optJSONObject gives null for a non-object element, and the getInt call then
					// throws; the generic catch treats that like a bad field and fails the whole
					// section.
					item = array.optJSONObject(i);

					values.put("activity_id", item.getInt("ID"));
					values.put("activity_mnemonic", item.getString("Mnemonic"));
					values.put("activity_name", item.getString("Name"));
					values.put("activity_valid_from", item.getString("ValidFrom"));
					// ValidTo goes through JSONUtils.optString because it may be absent, while
					// ValidFrom uses getString and fails the section when missing.
					values.put("activity_valid_to", JSONUtils.optString(item, "ValidTo"));

					dbh.InsertOrThrow("TBLACTIVITY", values);
				}

				dbh.TransactionComplete();
			}

		} catch (Exception ex)
		{
			dbh.EndTransaction();
			// Dropping this section's hash row means getReferenceDataHashes no longer returns an
			// entry for Activities after a failed write.
			removeHashValue("Activities");
			dataSucceeded = false;

		} finally
		{
			dbh.EndTransaction();
		}
	}

	/**
	 * Set AppointmentStatusTypes to Database
	 * 
	 * @param array
	 *            - JSONArray string array to set
	 */
	private void setAppointmentStatusTypes(JSONArray array)
	{
		long x = new Date().getTime();

		try
		{
			// Same pattern as setActivities: empty the table, insert every row in one transaction,
			// and on any error drop the "AppointmentStatusTypes" hash and clear dataSucceeded.
			dbh.Clean("TBLAPPOINTMENTSTATUSTYPE");

			if (!JSONUtils.isNullOrEmpty(array))
			{
				dbh.BeginTransaction();
				JSONObject item;
				ContentValues values = new ContentValues();

				for (int i = 0; i < array.length(); i++)
				{
					item = array.optJSONObject(i);

					values.put("appointmentstatustype_id", item.getInt("ID"));
					values.put("appointmentstatustype_name", item.getString("Name"));
					values.put("appointmentstatustype_mnemonic", item.getString("Mnemonic"));
					values.put("appointmentstatustype_color_rgb", JSONUtils.optString(item, "ColorRGB"));
					values.put("appointmentstatustype_need_registration_start", item.getBoolean("NeedRegistrationStart"));
					values.put("appointmentstatustype_need_registration_end", item.getBoolean("NeedRegistrationEnd"));
					values.put("appointmentstatustype_is_valid", item.getBoolean("IsValid"));
					// Order is read through JSONUtils.getInteger, while the three flags use
					// getBoolean and fail the section if any flag is missing.
					values.put("appointmentstatustype_order", JSONUtils.getInteger(item, "Order"));

					dbh.InsertOrThrow("TBLAPPOINTMENTSTATUSTYPE", values);
				}

				dbh.TransactionComplete();
			}

		} catch (Exception ex)
		{
			dbh.EndTransaction();

			removeHashValue("AppointmentStatusTypes");
			dataSucceeded = false;

		} finally
		{
			dbh.EndTransaction();
		}
	}

	/**
	 * Set AppointmentStatusTypeLogics to Database
	 * 
	 * @param array
	 *            - JSONArray string array to set
	 */
	private void setAppointmentStatusTypeLogics(JSONArray array)
	{
		long x = new Date().getTime();

		try
		{
			dbh.Clean("TBLAPPOINTMENTSTATUSTYPELOGIC");

			if (!JSONUtils.isNullOrEmpty(array))
			{
				dbh.BeginTransaction();
				JSONObject item;
				ContentValues values = new ContentValues();

				for (int i = 0; i < array.length(); i++)
				{
					item = array.optJSONObject(i);

					// Each row pairs an initial and a terminal status id for one resource type,
					// with a sequence; all nine fields are required, since each is read with a
					// getter that throws when the field is missing.
					values.put("resource_type_id", item.getInt("ResourceTypeID"));
					values.put("appointmentstatustypelogic_id_initial", item.getInt("InitialID"));
					values.put("appointmentstatustypelogic_id_terminal", item.getInt("TerminalID"));
					values.put("appointmentstatustypelogic_sequence", item.getInt("Sequence"));
					values.put("appointmentstatustypelogic_edit_manual", item.getBoolean("EditManual"));
					values.put("appointmentstatustypelogic_edit_automatic", item.getBoolean("EditAutomatic"));
					values.put("appointmentstatustypelogic_is_begin", item.getBoolean("IsBegin"));
					values.put("appointmentstatustypelogic_is_final", item.getBoolean("IsFinal"));
					values.put("appointmentstatustypelogic_allow_pda", item.getBoolean("AllowPDA"));

					dbh.InsertOrThrow("TBLAPPOINTMENTSTATUSTYPELOGIC", values);
				}

				dbh.TransactionComplete();
			}

		} catch (Exception ex)
		{
			dbh.EndTransaction();

			removeHashValue("AppointmentStatusTypeLogics");
			dataSucceeded = false;

		} finally
		{
			dbh.EndTransaction();
		}
	}

	/**
	 * Set Competences to Database
	 * 
	 * @param array
	 *            - JSONArray string array to set
	 */
	private void setCompetences(JSONArray array)
	{
		long x = new Date().getTime();

		try
		{
			dbh.Clean("TBLCOMPETENCE");

			if (!JSONUtils.isNullOrEmpty(array))
			{
				dbh.BeginTransaction();
				JSONObject item;
				ContentValues values = new ContentValues();

				for (int i = 0; i < array.length(); i++)
				{
					item = array.optJSONObject(i);

					values.put("competence_id", item.getInt("ID"));
					values.put("competence_name", item.getString("Name"));
					values.put("competence_mnemonic", item.getString("Mnemonic"));
					values.put("competence_valid_from", item.getString("ValidFrom"));
					values.put("competence_valid_to", JSONUtils.optString(item, "ValidTo"));

					dbh.InsertOrThrow("TBLCOMPETENCE", values);
				}

				dbh.TransactionComplete();
			}

		} catch (Exception ex)
		{
			dbh.EndTransaction();

			removeHashValue("Competences");
			dataSucceeded = false;

		} finally
		{
			dbh.EndTransaction();
		}
	}
	
	/**
	 * Set Expenses to Database
	 * 
	 * @param array
	 *            - JSONArray string array to set
	 */
	private void setExpenses(JSONArray array)
	{
		long x = new Date().getTime();

		try
		{
			// Both the expense table and its limit table are emptied, because limits are only
			// written here, as part of each expense.
			dbh.Clean("TBLEXPENSE");
			dbh.Clean("TBLEXPENSELIMIT");

			if (!JSONUtils.isNullOrEmpty(array))
			{
				dbh.BeginTransaction();
				JSONObject item;
				ContentValues values = new ContentValues();
				// expenseID is kept in a local variable because the same id is written to
				// TBLEXPENSE and passed on to setExpenseLimits for the limit rows.
				int expenseID, i = 0;
				

				for (; i < array.length(); i++)
				{
					item = array.optJSONObject(i);
					expenseID = item.getInt("ID");
					
					values.put("expense_id", expenseID);
					values.put("expensetype_mnemonic", JSONUtils.optString(item, "Type"));
					values.put("expense_mnemonic", item.getString("Mnemonic"));
					values.put("expense_name", item.getString("Name"));
					// Decimal fields are stored as strings via optBigDecimalAsString, and each of
					// these four may be absent.
					values.put("expense_range_min", JSONUtils.optBigDecimalAsString(item, "RangeMin"));
					values.put("expense_range_max", JSONUtils.optBigDecimalAsString(item, "RangeMax"));
					values.put("expense_default_value", JSONUtils.optBigDecimalAsString(item, "DefaultValue"));
					values.put("expense_formula_to_currency", JSONUtils.optBigDecimalAsString(item, "FormulaToCurrency"));
					values.put("expense_formula_label", JSONUtils.optString(item, "FormulaLabel"));
					// The five config flags are required bytes read with getByte. The two address
					// flags further down are optional and default to 0.
					values.put("expense_config_licenseplate", JSONUtils.getByte(item, "ConfigLicensePlate"));
					values.put("expense_config_km_begin", JSONUtils.getByte(item, "ConfigKMBegin"));
					values.put("expense_config_km_end", JSONUtils.getByte(item, "ConfigKMEnd"));
					values.put("expense_config_value", JSONUtils.getByte(item, "ConfigValue"));
					values.put("expense_config_remark", JSONUtils.getByte(item, "ConfigRemark"));
					values.put("expense_valid_from", item.getString("ValidFrom"));
					values.put("expense_valid_to", JSONUtils.optString(item, "ValidTo"));
					
					/*
					 * In case there is no address config sent, the settings are masked out by coalescing them to 0.
					 */
					values.put("expense_config_address_start", Coalescer.Coalesce(JSONUtils.optByte(item, "ConfigAddressStart", (byte) 0), (byte) 0));
					values.put("expense_config_address_end", Coalescer.Coalesce(JSONUtils.optByte(item, "ConfigAddressEnd", (byte) 0), (byte) 0));

					// The expense row is inserted before its limits, inside the same transaction.
					// A JSONException from any limit propagates to the catch below, so one bad
					// limit fails the whole Expenses section.
					dbh.InsertOrThrow("TBLEXPENSE", values);
					
					//Insert Expense Limits.
					setExpenseLimits(expenseID, item.optJSONArray("Limits"));
				}

				dbh.TransactionComplete();
			}

		} catch (Exception ex)
		{
			dbh.EndTransaction();

			removeHashValue("Expenses");
			dataSucceeded = false;

		} finally
		{
			dbh.EndTransaction();
		}
	}
	
	/**
	 * Set Expense Limits to Database
	 * 
	 * @param expenseId
	 *            - Expense ID
	 * @param array
	 *            - JSONArray string array to set
	 * @throws JSONException 
	 */
	private void setExpenseLimits(int expenseId, JSONArray array) throws JSONException
	{
		// A missing or empty "Limits" array simply adds no limit rows for that expense.
		if (!JSONUtils.isNullOrEmpty(array))
		{
			JSONObject item;
			ContentValues values = new ContentValues();
			int i = 0;

			for (; i < array.length(); i++)
			{
				item = array.optJSONObject(i);
				
				// Each limit row repeats the parent's expense_id, taken from the caller rather
				// than from the limit's JSON.
				values.put("expenselimit_id", item.getInt("ID"));
				values.put("expense_id", expenseId);
				values.put("expenselimit_type", JSONUtils.getCharacterAsString(item, "Type"));
				values.put("expenselimit_value", JSONUtils.getBigDecimalAsString(item, "Value"));
				// Period is read with getCharacter and then toString, while Type uses
				// getCharacterAsString; both are required.
				values.put("expenselimit_period", JSONUtils.getCharacter(item, "Period").toString());
				values.put("expenselimit_valid_from", item.getString("ValidFrom"));
				values.put("expenselimit_valid_to", JSONUtils.optString(item, "ValidTo"));

				dbh.InsertOrThrow("TBLEXPENSELIMIT", values);
			}
		}
	}
	
	/**
	 * Set LocationInfo to Database
	 * 
	 * @param array
	 *            - JSONArray string array to set
	 */
	private void setLocationInfo(JSONArray array)
	{
		long x = new Date().getTime();

		try
		{
			dbh.Clean("TBLLOCATIONINFO");

			// This section checks only for null, so an empty array still begins and completes a
			// transaction that inserts no rows.
			if (!JSONUtils.isNull(array))
			{
				dbh.BeginTransaction();
				JSONObject item;
				ContentValues values = new ContentValues();

				for (int i = 0; i < array.length(); i++)
				{
					item = array.optJSONObject(i);

					values.put("locationinfo_id", item.getInt("ID"));
					values.put("locationinfo_name", item.getString("Name"));
					// GroupID refers to locationinfogroup_id, the key written by
					// setLocationInfoGroups, and is read as a byte.
					values.put("locationinfogroup_id", JSONUtils.getByte(item, "GroupID"));
					values.put("locationinfo_sequence", JSONUtils.getByte(item, "Sequence"));

					dbh.InsertOrThrow("TBLLOCATIONINFO", values);
				}

				dbh.TransactionComplete();
			}

		} catch (Exception ex)
		{
			dbh.EndTransaction();
			removeHashValue("LocationInfo");
			dataSucceeded = false;

		} finally
		{
			dbh.EndTransaction();
		}
	}

	/**
	 * Set LocationInfoGroups to Database
	 * 
	 * @param array
	 *            - JSONArray string array to set
	 */
	private void setLocationInfoGroups(JSONArray array)
	{
		long x = new Date().getTime();

		try
		{
			dbh.Clean("TBLLOCATIONINFOGROUP");

			if (!JSONUtils.isNullOrEmpty(array))
			{
				dbh.BeginTransaction();
				JSONObject item;
				ContentValues values = new ContentValues();

				for (int i = 0; i < array.length(); i++)
				{
					item = array.optJSONObject(i);

					values.put("locationinfogroup_id", item.getInt("ID"));
					values.put("locationinfogroup_name", item.getString("Name"));
					values.put("locationinfogroup_page", JSONUtils.getByte(item, "Page"));
					values.put("locationinfogroup_sequence", JSONUtils.getByte(item, "Sequence"));

					dbh.InsertOrThrow("TBLLOCATIONINFOGROUP", values);
				}

				dbh.TransactionComplete();
			}

		} catch (Exception ex)
		{
			dbh.EndTransaction();

			removeHashValue("LocationInfoGroups");
			dataSucceeded = false;

		} finally
		{
			dbh.EndTransaction();
		}
	}

	/**
	 * Set LocationRoomTypes to Database
	 * 
	 * @param array
	 *            - JSONArray string array to set
	 */
	private void setLocationRoomTypes(JSONArray array)
	{
		long x = new Date().getTime();

		try
		{
			dbh.Clean("TBLLOCATIONROOMTYPE");

			if (!JSONUtils.isNullOrEmpty(array))
			{
				dbh.BeginTransaction();
				JSONObject item;
				ContentValues values = new ContentValues();

				for (int i = 0; i < array.length(); i++)
				{
					item = array.optJSONObject(i);

					values.put("locationroomtype_id", item.getInt("ID"));
					values.put("locationroomtype_code", item.getString("Code"));
					values.put("locationroomtype_name", item.getString("Name"));

					dbh.InsertOrThrow("TBLLOCATIONROOMTYPE", values);
				}

				dbh.TransactionComplete();
			}

		} catch (Exception ex)
		{
			dbh.EndTransaction();

			removeHashValue("LocationRoomTypes");
			dataSucceeded = false;

		} finally
		{
			dbh.EndTransaction();
		}
	}

	/**
	 * Set LocationTypes to Database
	 * 
	 * @param array
	 *            - JSONArray string array to set
	 */
	private void setLocationTypes(JSONArray array)
	{
		long x = new Date().getTime();

		try
		{
			dbh.Clean("TBLLOCATIONTYPE");

			if (!JSONUtils.isNullOrEmpty(array))
			{
				dbh.BeginTransaction();
				JSONObject item;
				ContentValues values = new ContentValues();

				for (int i = 0; i < array.length(); i++)
				{
					item = array.optJSONObject(i);

					values.put("locationtype_id", item.getInt("ID"));
					values.put("locationtype_code", item.getString("Code"));
					values.put("locationtype_name", item.getString("Name"));

					dbh.InsertOrThrow("TBLLOCATIONTYPE", values);
				}

				dbh.TransactionComplete();
			}

		} catch (Exception ex)
		{
			dbh.EndTransaction();

			removeHashValue("LocationTypes");
			dataSucceeded = false;

		} finally
		{
			dbh.EndTransaction();
		}
	}

	/**
	 * Set OfficeTasks to Database
	 * 
	 * @param array
	 *            - JSONArray string array to set
	 */
	private void setOfficeTasks(JSONArray array)
	{
		long x = new Date().getTime();

		try
		{
			// Remove data from dependants
			dbh.Delete("TBLPRODUCTACTIVITY", "product_id IN (SELECT product_id FROM TBLOFFICETASK)");
			// Both deletes must run before TBLOFFICETASK is cleaned, because their subqueries read
			// the office-task product ids from it. TBLPRODUCT is also filled by setProductClients,
			// so only the products linked to office tasks are removed here.
			dbh.Delete("TBLPRODUCT", "product_id IN (SELECT product_id FROM TBLOFFICETASK)");
			// Clean table
			dbh.Clean("TBLOFFICETASK");

			if (!JSONUtils.isNullOrEmpty(array))
			{
				dbh.BeginTransaction();
				JSONObject item, productItem;
				int productID;
				ContentValues values;

				for (int i = 0; i < array.length(); i++)
				{
					item = array.optJSONObject(i);
					// The office-task object doubles as the product object: setProduct reads the
					// product fields and "Activities" from it before the link row is written.
					productItem = item;
					productID = productItem.getInt("ID");

					setProduct(productID, productItem);

					// A fresh ContentValues is made for each row, unlike most setters here, which
					// reuse one and overwrite its keys.
					values = new ContentValues();
					values.put("product_id", productID);
					values.put("resource_id", item.getInt("ResourceID"));

					dbh.InsertOrThrow("TBLOFFICETASK", values);
				}

				dbh.TransactionComplete();
			}

		} catch (Exception ex)
		{
			dbh.EndTransaction();

			removeHashValue("OfficeTasks");
			dataSucceeded = false;

		} finally
		{
			dbh.EndTransaction();
		}
	}

	/**
	 * Set ProductClients to Database
	 * 
	 * @param array
	 *            - JSONArray string array to set
	 */
	private void setProductClients(JSONArray array)
	{
		long x = new Date().getTime();

		try
		{
			// Remove data from dependants
			dbh.Delete("TBLPRODUCTACTIVITY", "product_id IN (SELECT product_id FROM TBLPRODUCTCLIENT)");
			// Clears only the products, and their activity links, that are listed in
			// TBLPRODUCTCLIENT, leaving office-task products untouched. This must happen before
			// TBLPRODUCTCLIENT itself is cleaned.
			dbh.Delete("TBLPRODUCT", "product_id IN (SELECT product_id FROM TBLPRODUCTCLIENT)");
			// Clean table
			dbh.Clean("TBLPRODUCTCLIENT");

			if (!JSONUtils.isNullOrEmpty(array))
			{
				dbh.BeginTransaction();
				JSONObject item, productItem;
				int productID;
				ContentValues values = new ContentValues();

				for (int i = 0; i < array.length(); i++)
				{
					item = array.optJSONObject(i);
					productItem = item;
					productID = productItem.getInt("ID");

					setProduct(productID, productItem);

					// Both keys are put on every pass, so the reused ContentValues never carries a
					// category name from the previous item.
					values.put("product_id", productID);
					values.put("productclientcategory_name", JSONUtils.optString(item, "ProductClientCategoryName"));

					dbh.InsertOrThrow("TBLPRODUCTCLIENT", values);
				}

				dbh.TransactionComplete();
			}

		} catch (Exception ex)
		{
			dbh.EndTransaction();

			removeHashValue("ClientProducts");
			dataSucceeded = false;

		} finally
		{
			dbh.EndTransaction();
		}
	}

	/**
	 * Set Product to Database
	 * 
	 * @param productID
	 *            - Product ID from Product JSONObject
	 * @param productItem
	 *            - Product JSONObject
	 * @throws JSONException
	 */
	private void setProduct(int productID, JSONObject productItem) throws JSONException {
		ContentValues values = new ContentValues();

		// Writes the shared TBLPRODUCT row for an office task or client product. It is called
		// inside the caller's open transaction, and any JSONException fails the caller's whole
		// section.
		values.put("product_id", productID);
		values.put("product_mnemonic", productItem.getString("Mnemonic"));
		values.put("product_name", productItem.getString("Name"));
		values.put("product_default_duration", productItem.getInt("DefaultDuration"));
		values.put("product_valid_from", productItem.getString("ValidFrom"));
		values.put("product_valid_to", JSONUtils.optString(productItem, "ValidTo"));
		values.put("bookingtype_mnemonic", JSONUtils.optString(productItem, "BookingTypeMnemonic"));
		// The two flow flags default to false when absent, unlike DefaultDuration, which getInt
		// requires.
		values.put("product_in_flow_barcode", productItem.optBoolean("InFlowBarcode", false));
		values.put("product_in_flow_form", productItem.optBoolean("InFlowForm", false));

		dbh.InsertOrThrow("TBLPRODUCT", values);

		// Activity links are written after the product row, so every TBLPRODUCTACTIVITY row refers
		// to a product inserted in the same transaction.
		setProductActivity(productID, productItem.optJSONArray("Activities"));
	}

	/**
	 * Set ProductActivity Associations to Database
	 * 
	 * @param productID
	 *            - Product ID
	 * @param array
	 *            - JSONArray string array of Activity ID's for a Product
	 * @throws JSONException
	 */
	private void setProductActivity(int productID, JSONArray array) throws JSONException {
		// "Activities" here is a plain array of integer activity ids, for example [3, 7], which
		// yields two rows: (productID, 3) and (productID, 7).
		if (!JSONUtils.isNullOrEmpty(array)) {
			ContentValues values = new ContentValues();

			for (int i = 0; i < array.length(); i++)
			{
				// getInt throws a JSONException for an element that is not a number, and that
				// aborts the enclosing product section.
				values.put("product_id", productID);
				values.put("activity_id", array.getInt(i));

				dbh.InsertOrThrow("TBLPRODUCTACTIVITY", values);
			}
		}
	}

	/**
	 * Set PredefinedRemarks to Database
	 * 
	 * @param array
	 *            - JSONArray string array to set
	 */
	private void setPredefinedRemarks(JSONArray array) throws JSONException
	{
		long x = new Date().getTime();

		try
		{
			// Although the method declares JSONException, every error is caught below, so failures
			// surface only through dataSucceeded and the removed hash.
			dbh.Clean("TBLPREDEFINEDREMARK");

			if (!JSONUtils.isNullOrEmpty(array))
			{
				dbh.BeginTransaction();
				JSONObject item;
				ContentValues values = new ContentValues();

				for (int i = 0; i < array.length(); i++)
				{
					item = array.optJSONObject(i);

					values.put("predefinedremark_id", item.getInt("ID"));
					values.put("predefinedremark_text", item.getString("Text"));

					dbh.InsertOrThrow("TBLPREDEFINEDREMARK", values);
				}

				dbh.TransactionComplete();
			}

		} catch (Exception ex)
		{
			dbh.EndTransaction();

			removeHashValue("PredefinedRemarks");
			dataSucceeded = false;

		} finally
		{
			dbh.EndTransaction();
		}
	}

	/**
	 * Set Rights to Database
	 * 
	 * @param array
	 *            - JSONArray string array to set
	 */
	private void setRights(JSONArray array)
	{
		long x = new Date().getTime();

		try
		{
			dbh.Clean("TBLRIGHT");

			if (!JSONUtils.isNullOrEmpty(array))
			{
				dbh.BeginTransaction();
				JSONObject item;
				ContentValues values = new ContentValues();

				for (int i = 0; i < array.length(); i++)
				{
					item = array.optJSONObject(i);

					values.put("right_id", item.getInt("ID"));
					values.put("rightgroup_id", item.getInt("GroupID"));
					values.put("right_name", item.getString("Name"));
					// ParentID is optional and goes through JSONUtils.optInteger, while GroupID is
					// required.
					values.put("parent_id", JSONUtils.optInteger(item, "ParentID"));

					dbh.InsertOrThrow("TBLRIGHT", values);
				}

				dbh.TransactionComplete();
			}

		} catch (Exception ex)
		{
			dbh.EndTransaction();

			removeHashValue("Rights");
			dataSucceeded = false;

		} finally
		{
			dbh.EndTransaction();
		}
	}

	/**
	 * Set Teams to Database
	 * 
	 * @param array
	 *            - JSONArray string array to set
	 */
	private void setTeams(JSONArray array)
	{
		long x = new Date().getTime();

		try
		{
			dbh.Clean("TBLTEAM");

			if (!JSONUtils.isNullOrEmpty(array))
			{
				dbh.BeginTransaction();
				JSONObject item;
				ContentValues values = new ContentValues();

				for (int i = 0; i < array.length(); i++)
				{
					item = array.optJSONObject(i);

					values.put("team_id", item.getInt("ID"));
					values.put("team_mnemonic", item.getString("Mnemonic"));
					values.put("team_name", item.getString("Name"));
					// Parent is optional; team_parent links one team row to another by id.
					values.put("team_parent", JSONUtils.optInteger(item, "Parent"));
					// TeamRegisterMode is optional in the payload.
					values.put("team_setting_register", JSONUtils.optCharacterAsString(item, "TeamRegisterMode"));
					values.put("team_valid_from", item.getString("ValidFrom"));
					values.put("team_valid_to", JSONUtils.optString(item, "ValidTo"));

					dbh.InsertOrThrow("TBLTEAM", values);
				}

				dbh.TransactionComplete();
			}

		} catch (Exception ex)
		{
			dbh.EndTransaction();

			removeHashValue("Teams");
			dataSucceeded = false;

		} finally
		{
			dbh.EndTransaction();
		}
	}

	/**
	 * Set Countries to Database
	 * 
	 * @param array
	 *            - JSONArray string array to set
	 */
	private void setCountries(JSONArray array)
	{
		long x = new Date().getTime();

		try
		{
			// Countries follow the same clean-then-insert pattern; ID, Mnemonic and Name are all
			// required.
			dbh.Clean("TBLCOUNTRY");

			if (!JSONUtils.isNullOrEmpty(array))
			{
				dbh.BeginTransaction();
				JSONObject item;
				ContentValues values = new ContentValues();

				for (int i = 0; i < array.length(); i++)
				{
					item = array.optJSONObject(i);
					
					values.put("country_id", item.getInt("ID"));
					values.put("country_mnemonic", item.getString("Mnemonic"));
					values.put("country_name", item.getString("Name"));
					
					dbh.InsertOrThrow("TBLCOUNTRY", values);
				}

				dbh.TransactionComplete();
			}

		} catch (Exception ex)
		{
			dbh.EndTransaction();

			removeHashValue("Countries");
			dataSucceeded = false;

		} finally
		{
			dbh.EndTransaction();
		}
	}

	/**
	 * Set Barcode Tags to Database
	 * 
	 * @param array
	 *            - JSONArray string array to set
	 */
	private void setBarcodeTags(JSONArray array)
	{
		long x = new Date().getTime();

		BarcodeTag _barcodeTag;
		try
		{
			// Clears every recorded barcode tag before the tags from the payload are inserted.
			dbh.Clean("TBLRECORDEDBARCODETAG");

			if (!JSONUtils.isNullOrEmpty(array))
			{
				dbh.BeginTransaction();
				JSONObject item;

				for (int i = 0; i < array.length(); i++)
				{
					item = array.optJSONObject(i);
					
					// Each element is parsed by BarcodeTag.ReadFromJson and inserted through
					// BarcodeAdapter using this adapter's dbh, so the rows join the transaction
					// begun above; any exception from either call fails the "BarcodeTags" section.
					_barcodeTag = new BarcodeTag().ReadFromJson(item);
					BarcodeAdapter.InsertRecordedBarcodeTag(null, _barcodeTag, this.dbh);
				}

				dbh.TransactionComplete();
			}

		}
		catch (Exception ex)
		{
			dbh.EndTransaction();

			removeHashValue("BarcodeTags");
			dataSucceeded = false;

		}
		finally
		{
			dbh.EndTransaction();
		}
	}

}
