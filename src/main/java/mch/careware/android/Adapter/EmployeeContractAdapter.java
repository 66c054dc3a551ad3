/*
 * Copies employee contracts and their competence ids between the local SQLite tables
 * TBLEMPLOYEECONTRACT and TBLEMPLOYEECONTRACTCOMPETENCE, reached through DatabaseHelper, and
 * either EmployeeContract objects or a JSON array. The read path selects a person's contracts and
 * builds one object per row. For each object it loads the team and runs a second query for that
 * contract's competence ids while the outer cursor is still open. Both write paths work inside a
 * transaction: each contract row is deleted and inserted again, its competence rows are replaced,
 * and TransactionComplete is reached only when the loop finishes without an exception. The static
 * entry points create a short-lived instance that holds only the Context. IsOwnEmployeeContract
 * checks whether two contract ids share one person.
 */
package mch.careware.android.Adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.Classes.EmployeeContract;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmployeeContractAdapter
{
	/**
	 * The %d placeholder takes the contract id passed in the argument array to Select.
	 */
	private static String EMPLOYEECONTRACTCOMPETENCESELECT = "SELECT ecc.competence_id FROM TBLEMPLOYEECONTRACTCOMPETENCE AS ecc WHERE ecc.employeecontract_id = %d";
	/**
	 * The reader fetches columns by position 0 to 14, so adding or reordering columns here needs
	 * the matching cursor indexes changed too.
	 */
	private static String EMPLOYEECONTRACTSELECT = "SELECT ec.employeecontract_id, ec.employeecontract_number, ec.user_id, ec.cao_id, ec.team_id, ec.employeecontracttype_mnemonic, ec.employeecontract_trailperiod_end, ec.employeecontract_schedule_is_available, ec.employeecontractextension_is_flexworker, ec.employeecontractextension_labour_week_hours_min, ec.employeecontractextension_labour_week_hours_max, ec.employeecontractextension_labour_period_hours_min, ec.employeecontractextension_labour_period_hours_max, ec.employeecontract_valid_from, ec.employeecontract_valid_to FROM TBLEMPLOYEECONTRACT AS ec INNER JOIN TBLPERSON AS p on p.person_id = ec.person_id WHERE ec.person_id = %d";
	/**
	 * The self-join on person_id makes the count positive only when both ids exist and share a
	 * person, so the same id passed twice counts as shared.
	 */
	private static String ISRESOURCEOFSAMEEMPLOYEECONTRACTGROUP = "SELECT COUNT(1) as [count] FROM TBLEMPLOYEECONTRACT AS ec INNER JOIN TBLEMPLOYEECONTRACT AS ec2 ON ec.person_id = ec2.person_id WHERE ec.employeecontract_id = %1$d AND ec2.employeecontract_id = %2$d";
	
	/**
	 * Used only to obtain the DatabaseHelper instance.
	 */
	private Context context;
	
	public static void SetEmployeeContractsWithCompetences(Context context, List<EmployeeContract> list, int personId)
	{
		new EmployeeContractAdapter(context).SetEmployeeContractsWithCompetences(list, personId);
	}
	
	/**
	 * Returns null, not an empty list, when the person has no contracts or the read fails.
	 */
	public static ArrayList<EmployeeContract> GetEmployeeContractsWithCompetences(Context context, int personId)
	{
		return new EmployeeContractAdapter(context).GetEmployeeContractsWithCompetences(personId);
	}
	
	private EmployeeContractAdapter(Context context)
	{
		this.context = context;
	}
	
	/**
	 * The referenceId is the person id. The method returns null when Select gives no cursor, the
	 * cursor has no rows, or any exception is thrown. A failure partway through drops the
	 * contracts already built.
	 */
	private ArrayList<EmployeeContract> GetEmployeeContractsWithCompetences(int referenceId)
	{
		ArrayList<EmployeeContract> list = null;
		
		Cursor cursor = null;
		
		try
		{
			DatabaseHelper serverDatabaseHelper = DatabaseHelper.getInstance(context);
			
			if ((cursor = serverDatabaseHelper.Select(EMPLOYEECONTRACTSELECT, new Object[] { referenceId })) != null)
			{
				if (cursor.moveToFirst())
				{
					// The list is created only once a first row exists, which is why an empty
					// result comes back as null.
					list = new ArrayList<EmployeeContract>();
					
					do
					{
						EmployeeContract employeeContract = new EmployeeContract();

						employeeContract.setID(cursor.getInt(0));
						employeeContract.setNumber(cursor.getString(1));
						employeeContract.setUserID(cursor.getInt(2));
						// A NULL or blank cao_id becomes 0 instead of being read as a number.
						employeeContract.setCaoID(StringUtils.IsNullOrWhiteSpace(cursor.getString(3)) ? 0 : cursor.getInt(3));
						// The current and original team start equal here, and the write path
						// stores only the current team.
						employeeContract.setCurrentTeamID(cursor.getInt(4));
						employeeContract.setOriginalTeamID(cursor.getInt(4));
						employeeContract.setContractType(cursor.getString(5));
						employeeContract.setTrailPeriodEnd(DateTime.TryParseDateTime(cursor.getString(6), null));
						// The flags are stored as integers, so only exactly 1 reads as true.
						employeeContract.setScheduleAvailable(cursor.getInt(7) == 1);		
						employeeContract.setFlexWorker(cursor.getInt(8) ==  1);
						
						// Each hour limit is set only when its column is not NULL, so an absent
						// limit leaves the object's own value untouched.
						if (!cursor.isNull(9))
							employeeContract.SetMinWeekWorkHours(cursor.getDouble(9));

						if (!cursor.isNull(10))
							employeeContract.SetMaxWeekWorkHours(cursor.getDouble(10));

						if (!cursor.isNull(11))
							employeeContract.SetMinPeriodWorkHours(cursor.getDouble(11));
						
						if (!cursor.isNull(12))
							employeeContract.SetMaxPeriodWorkHours(cursor.getDouble(12));

						employeeContract.setValidFrom(DateTime.TryParseDateTime(cursor.getString(13), null));
						employeeContract.setValidTo(DateTime.TryParseDateTime(cursor.getString(14), null));
						
						// Both calls run once per row, adding a team load and a competence query
						// for every contract.
						employeeContract.LoadTeam();
						
						GetEmployeeContractsCompetences(employeeContract);
						
						list.add(employeeContract);
					} while(cursor.moveToNext());
				}
			}
		}
		catch (SQLiteException e)
		{
			// Any partly filled list is discarded, so callers see only a complete result or null.
			list = null;
		}
		catch (Exception e)
		{
			list = null;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		
		return list;
	}

	/**
	 * Only a SQLiteException is swallowed here, which leaves the contract's competences unchanged.
	 * Other exceptions reach the caller's catch, which then returns null for the whole list.
	 */
	private void GetEmployeeContractsCompetences(EmployeeContract employeeContract)
	{
		if (employeeContract != null)
		{
			DatabaseHelper serverDatabaseHelper = DatabaseHelper.getInstance(context);

			Cursor cursor = null;

			try
			{
				cursor = serverDatabaseHelper.Select(EMPLOYEECONTRACTCOMPETENCESELECT, new Object[] { employeeContract.getID() });

				if (cursor != null)
				{
					// The list is created before any row is read, so a contract with no competence
					// rows gets an empty list rather than null.
					ArrayList<Integer> competences = new ArrayList<Integer>();

					// The cursor starts before the first row, so moveToNext visits every row,
					// including the first.
					while (cursor.moveToNext())
					{
						competences.add(cursor.getInt(0));
					}
					
					employeeContract.setCompetences(competences);
				}
			}
			catch (SQLiteException e)
			{
			}
			finally
			{
				if (cursor != null)
					cursor.close();
			}
		}
	}

	/**
	 * Does nothing for a null or empty list. A SQLiteException leaves the loop, skips
	 * TransactionComplete and is not passed on to the caller.
	 */
	private void SetEmployeeContractsWithCompetences(List<EmployeeContract> list, int personId)
	{
		if (list != null && list.size() != 0)
		{
			DatabaseHelper serverDatabaseHelper = DatabaseHelper.getInstance(context);
			
			try
			{
				serverDatabaseHelper.BeginTransaction();
				
				// One ContentValues is reused, and every key is put again on each pass, so no
				// value from the previous contract carries over.
				ContentValues contentValues = new ContentValues();
				
				for (EmployeeContract employeeContract : list)
				{
					contentValues.put("person_id", personId);
					contentValues.put("employeecontract_id", employeeContract.getID());
					contentValues.put("employeecontract_number", employeeContract.getNumber());
					contentValues.put("user_id", employeeContract.getUserID());
					contentValues.put("cao_id", employeeContract.getCaoID());
					contentValues.put("team_id", employeeContract.getCurrentTeamID());
					contentValues.put("employeecontracttype_mnemonic", employeeContract.getContractType());
					// FormatDateTime turns the dates back into text, the form that
					// TryParseDateTime reads on the way in.
					contentValues.put("employeecontract_trailperiod_end", DateTime.FormatDateTime(employeeContract.getTrailPeriodEnd()));
					// The booleans are read back by comparing the column with 1.
					contentValues.put("employeecontract_schedule_is_available", employeeContract.isScheduleAvailable());
					contentValues.put("employeecontractextension_is_flexworker", employeeContract.isFlexWorker());
					contentValues.put("employeecontract_valid_from", DateTime.FormatDateTime(employeeContract.getValidFrom()));
					contentValues.put("employeecontract_valid_to", DateTime.FormatDateTime(employeeContract.getValidTo()));
					contentValues.put("employeecontractextension_labour_week_hours_min", employeeContract.GetMinWeekWorkHours());
					contentValues.put("employeecontractextension_labour_week_hours_max", employeeContract.GetMaxWeekWorkHours());
					contentValues.put("employeecontractextension_labour_period_hours_min", employeeContract.GetMinPeriodWorkHours());
					contentValues.put("employeecontractextension_labour_period_hours_max", employeeContract.GetMaxPeriodWorkHours());

					// replace the stored row of this contract
					serverDatabaseHelper.Delete("TBLEMPLOYEECONTRACT", "employeecontract_id = " + employeeContract.getID());

					serverDatabaseHelper.Insert("TBLEMPLOYEECONTRACT", contentValues);

					// Competences are replaced in the same transaction, so a failure there also
					// keeps TransactionComplete from running.
					SetEmployeeContractsCompetences(serverDatabaseHelper, employeeContract);
				}
				
				// Reached only after every contract and its competences were written.
				serverDatabaseHelper.TransactionComplete();
			}
			catch (SQLiteException e)
			{
			}
			finally
			{
				// Runs on both success and failure, after TransactionComplete or without it.
				serverDatabaseHelper.EndTransaction();
			}
		}
	}
	
	/**
	 * Existing rows are deleted first, so a contract whose competence list is null ends up with no
	 * competence rows. Only competence_id changes between inserts, so each id gives one row.
	 */
	private void SetEmployeeContractsCompetences(DatabaseHelper serverDatabaseHelper, EmployeeContract employeeContract) throws SQLiteException
	{
		if (employeeContract != null)
		{
			serverDatabaseHelper.Delete("TBLEMPLOYEECONTRACTCOMPETENCE", "employeecontract_id = " + employeeContract.getID());
			
			ContentValues contentValues = new ContentValues();
			
			contentValues.put("employeecontract_id", employeeContract.getID());
			
			if (employeeContract.getCompetences() != null)
			{
				for (Integer competenceId : employeeContract.getCompetences())
				{
					contentValues.put("competence_id", competenceId);
					
					serverDatabaseHelper.Insert("TBLEMPLOYEECONTRACTCOMPETENCE", contentValues);
				}
			}
		}
	}
	
	/**
	 * Returns null for a null or empty array. Otherwise it returns the UserID of each contract in
	 * array order, keeping duplicates: two contracts with UserID 7 give [7, 7]. A missing required
	 * key throws JSONException. Unlike the object variant, both exception types are rethrown after
	 * EndTransaction has run.
	 */
	public static ArrayList<Integer> SetEmployeeContractsWithCompetences(Context context, JSONArray employeeContracts, int personId) throws SQLiteException, JSONException
	{
		ArrayList<Integer> userIDs = null;

		if (!JSONUtils.isNullOrEmpty(employeeContracts))
		{
			DatabaseHelper serverDatabaseHelper = DatabaseHelper.getInstance(context);

			try
			{
				serverDatabaseHelper.BeginTransaction();

				JSONObject employeeContract = null;

				ContentValues contentValues = new ContentValues();
				
				int employeeContractId;
				int userId;

				userIDs = new ArrayList<Integer>();

				for (int i = 0; i < employeeContracts.length(); i++)
				{
					employeeContract = employeeContracts.getJSONObject(i);
					
					employeeContractId = employeeContract.getInt("ID");
					userId = employeeContract.getInt("UserID");
					
					userIDs.add(userId);

					contentValues.put("person_id", personId);
					contentValues.put("employeecontract_id", employeeContractId);
					contentValues.put("employeecontract_number", employeeContract.getString("Number"));
					contentValues.put("user_id", userId);
					// The org.json getString turns a JSON null into the text "null", so that text
					// and blank text both store 0. A missing CaoID key throws.
					contentValues.put("cao_id", StringUtils.IsNullOrWhiteSpace(employeeContract.getString("CaoID")) || employeeContract.getString("CaoID").equals("null") ? 0 : employeeContract.getInt("CaoID"));
					contentValues.put("team_id", employeeContract.getInt("Team"));
					contentValues.put("employeecontracttype_mnemonic", employeeContract.getString("ContractType"));
					contentValues.put("employeecontract_trailperiod_end", JSONUtils.optString(employeeContract, "TrialPeriodEnd"));
					contentValues.put("employeecontract_schedule_is_available", employeeContract.getBoolean("ScheduleAvailable"));
					contentValues.put("employeecontractextension_is_flexworker", employeeContract.getBoolean("IsFlexWorker"));
					contentValues.put("employeecontract_valid_from", JSONUtils.getString(employeeContract, "ValidFrom"));
					contentValues.put("employeecontract_valid_to", JSONUtils.optString(employeeContract, "ValidTo"));
					contentValues.put("employeecontractextension_labour_week_hours_min", JSONUtils.getDouble(employeeContract, "MinWeekWorkHours"));
					contentValues.put("employeecontractextension_labour_week_hours_max", JSONUtils.getDouble(employeeContract, "MaxWeekWorkHours"));
					contentValues.put("employeecontractextension_labour_period_hours_min", JSONUtils.getDouble(employeeContract, "MinPeriodWorkHours"));
					contentValues.put("employeecontractextension_labour_period_hours_max", JSONUtils.getDouble(employeeContract, "MaxPeriodWorkHours"));
					
					// replace the stored row of this contract for this person
					serverDatabaseHelper.Delete("TBLEMPLOYEECONTRACT", "person_id = %d AND employeecontract_id = %d", new Object[] { personId, employeeContractId });

					serverDatabaseHelper.Insert("TBLEMPLOYEECONTRACT", contentValues);

					// optJSONArray yields null when Competences is absent or not an array, and the
					// helper then only deletes.
					SetEmployeeContractsCompetences(serverDatabaseHelper, employeeContract.optJSONArray("Competences"), employeeContractId);
				}

				serverDatabaseHelper.TransactionComplete();
			}
			catch (SQLiteException e)
			{
				// Rethrown only after the finally block has run, so TransactionComplete was
				// skipped for the whole batch.
				throw e;
			}
			catch (JSONException e)
			{
				throw e;
			}
			finally
			{
				serverDatabaseHelper.EndTransaction();
			}
		}

		return userIDs;
	}
	
	private static void SetEmployeeContractsCompetences(DatabaseHelper serverDatabaseHelper, JSONArray competences, int employeeContractId) throws SQLiteException, JSONException
	{
		// This also removes competence rows whose contract id no longer appears in
		// TBLEMPLOYEECONTRACT. The contract row was inserted just before this call, so its own old
		// rows are removed only by the OR clause.
		serverDatabaseHelper.Delete("TBLEMPLOYEECONTRACTCOMPETENCE", "employeecontract_id NOT IN (SELECT employeecontract_id FROM TBLEMPLOYEECONTRACT) OR employeecontract_id = " + employeeContractId);

		if (!JSONUtils.isNullOrEmpty(competences))
		{
			int competenceId;

			ContentValues contentValues = new ContentValues();
			
			contentValues.put("employeecontract_id", employeeContractId);
			
			for (int i = 0; i < competences.length(); i++)
			{
				// A non-numeric entry throws JSONException, which aborts the whole batch.
				competenceId = competences.getInt(i);

				contentValues.put("competence_id", competenceId);
				
				serverDatabaseHelper.Insert("TBLEMPLOYEECONTRACTCOMPETENCE", contentValues);
			}
		}
	}
	
	/**
	 * Returns false on any exception, including a null cursor reaching moveToNext. For example,
	 * ids 10 and 11 that both belong to person 5 give a count of 1 and return true.
	 */
	public static boolean IsOwnEmployeeContract(int employeeContactID, int otherEmployeeContactID)
	{
		boolean result = false;
		Cursor cursor = null;
		try {
		
			cursor = DatabaseHelper.getInstance().Select(ISRESOURCEOFSAMEEMPLOYEECONTRACTGROUP, new Object[] { employeeContactID, otherEmployeeContactID });
			if (cursor.moveToNext()){
				result = cursor.getInt(0) > 0;
			}
			
		} catch (Exception e) {
			result = false;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}
}
