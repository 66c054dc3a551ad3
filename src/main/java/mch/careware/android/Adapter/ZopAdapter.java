/*
 * Stores and reads rows of the TBLZOP table in the app's local SQLite database. setZops replaces
 * rows from a JSON array inside one transaction, and getZop and getPersonID read a single row by
 * zop id. The remaining queries start from an item's internal id and reach zop ids or person ids
 * by joining through appointment resources, recorded rows, service schedules and care schedules.
 * Most public lookups have an overload that takes a Context; the shorter form passes the global
 * application context. Most lookups swallow database errors and return a default value (an empty
 * list, 0, null or an unfilled Zop).
 */
package mch.careware.android.Adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.Date;

import mch.careware.android.Classes.Zop;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Global;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZopAdapter
{
	/**
	 * getZop reads these columns by position, so their order must match cursor indexes 0 to 11;
	 * the %d placeholder is filled with the zop id by String.format.
	 */
	private static final String get_zop = "SELECT " +
			"zop_id, " +
			"zop_number, " +
			"team_id, " +
			"urgencytype_name, " +
			"zop_outofcare_reason, " +
			"zop_cwvemployee_title, " +
			"preferredemployees, " +
			"zopcategory_mnemonic, " +
			"person_id, " +
			"zop_total_indication, " +
			"zop_valid_from, " +
			"zop_valid_to " +
			"FROM TBLZOP WHERE zop_id = %d";

	/**
	 * The two bound parameters are the person id and a day string; a null zop_valid_to is replaced
	 * by a far-future date, so a zop with no end date counts as valid on every day from its start
	 * onward.
	 */
	private static final String CLIENTZOPIDLIST = "SELECT z.zop_id FROM TBLZOP AS z WHERE z.person_id = ? AND date(?) BETWEEN date(z.zop_valid_from) AND date(IFNULL(z.zop_valid_to, '2099-12-31T00:00:00.000')) ORDER BY z.zop_number ASC";

	/**
	 * The three branches cover three cases: the appointment resource is a zop product itself, it
	 * is a service schedule moment whose schedule points to a zop product, or it is a care
	 * schedule with a zop product. Every branch uses %1$d, so one item id fills all three, and
	 * UNION removes zop ids reached by more than one path.
	 */
	private static final String GETAPPOINTMENTZOPIDLIST =
			"SELECT z.zop_id, z.zop_number FROM TBLITEM AS it INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id = apres.internalitem_id "
			        + "INNER JOIN TBLZOPPRODUCT AS zp ON zp.zopproduct_id = apres.resource_id INNER JOIN TBLZOP AS z ON z.zop_id = zp.zop_id WHERE it.internalitem_id = %1$d " +
			"UNION " +
			"SELECT z.zop_id, z.zop_number FROM TBLITEM AS it INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id = apres.internalitem_id "
			        + "INNER JOIN TBLSERVICESCHEDULEMOMENT AS ssm ON ssm.resource_id = apres.resource_id INNER JOIN TBLSERVICESCHEDULE AS ss ON ss.serviceschedule_id = ssm.serviceschedule_id "
			        + "INNER JOIN TBLZOPPRODUCT as zp on zp.zopproduct_id = ss.zopproduct_id INNER JOIN TBLZOP AS z ON z.zop_id = zp.zop_id WHERE it.internalitem_id = %1$d " +
			"UNION " +
			"SELECT z.zop_id, z.zop_number FROM TBLITEM AS it INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id = apres.internalitem_id "
			        + "INNER JOIN TBLCARESCHEDULE AS cs ON cs.careschedule_id = apres.resource_id INNER JOIN TBLZOPPRODUCT AS zp ON zp.zopproduct_id = cs.zopproduct_id INNER JOIN TBLZOP AS z ON z.zop_id = zp.zop_id WHERE it.internalitem_id = %1$d "
			        + "GROUP BY z.zop_id, z.zop_number ORDER BY z.zop_number";

	/**
	 * Same idea for recorded items, with two cases: the recorded resource is either a zop product
	 * or a care schedule linked to one.
	 */
	private static final String GETRECORDEDZOPIDLIST =
			"SELECT z.zop_id, z.zop_number FROM TBLITEM AS it INNER JOIN TBLRECORDED as r on it.internalitem_id = r.internalitem_id "
			        + "INNER JOIN TBLZOPPRODUCT as zp on zp.zopproduct_id = r.resource_id INNER JOIN TBLZOP as z on z.zop_id = zp.zop_id WHERE it.internalitem_id = %1$d "
			        + "UNION "
			        + "SELECT z.zop_id, z.zop_number FROM TBLITEM AS it INNER JOIN TBLRECORDED as r on it.internalitem_id = r.internalitem_id "
			        + "INNER JOIN TBLCARESCHEDULE as cs on cs.careschedule_id = r.resource_id INNER JOIN TBLZOPPRODUCT as zp on zp.zopproduct_id = cs.zopproduct_id "
			        + "INNER JOIN TBLZOP as z on z.zop_id = zp.zop_id WHERE it.internalitem_id = %1$d " + "GROUP BY z.zop_id, z.zop_number ORDER BY z.zop_number";

	/**
	 * Finds the client person behind an appointment item, either through a direct zop product
	 * resource or through a care schedule. getClientId only reads the first row, so if several
	 * persons match, the one returned depends on row order.
	 */
	private static final String GETCLIENTID = "SELECT zop.person_id FROM TBLITEM AS it INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id = apres.internalitem_id INNER JOIN "
	        + "TBLZOPPRODUCT AS zopproduct ON zopproduct.zopproduct_id = apres.resource_id INNER JOIN TBLZOP AS zop ON zop.zop_id = zopproduct.zop_id WHERE it.internalitem_id = %1$d "
	        + "UNION " + "SELECT zop.person_id FROM TBLITEM AS it INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id = apres.internalitem_id INNER JOIN "
	        + "TBLCARESCHEDULE AS cs ON cs.careschedule_id = apres.resource_id INNER JOIN TBLZOPPRODUCT AS zopproduct ON zopproduct.zopproduct_id = cs.zopproduct_id INNER JOIN TBLZOP AS zop ON zop.zop_id = zopproduct.zop_id "
	        + "WHERE it.internalitem_id = %1$d GROUP BY person_id";

	/**
	 * Six branches reach a person from a recorded item. One branch handles service schedules that
	 * have no zop product: it takes the client straight from ss.ClientId through TBLPERSON, which
	 * is aliased zop so that all branches select zop.person_id.
	 */
	private static final String GETRECORDEDCLIENTID = "SELECT zop.person_id FROM TBLRECORDED AS r INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON r.internalitem_id = apres.internalrecorded_id "
	        + "INNER JOIN TBLZOPPRODUCT AS zopproduct ON zopproduct.zopproduct_id = apres.resource_id INNER JOIN TBLZOP AS zop ON zop.zop_id = zopproduct.zop_id "
	        + "WHERE r.internalitem_id = %1$d "
	        + "UNION "
	        + "SELECT zop.person_id FROM TBLRECORDED AS r INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON r.internalitem_id = apres.internalrecorded_id INNER JOIN TBLCARESCHEDULE AS cs "
	        + "ON cs.careschedule_id = apres.resource_id INNER JOIN TBLZOPPRODUCT AS zopproduct ON zopproduct.zopproduct_id = cs.zopproduct_id INNER JOIN TBLZOP AS zop ON zop.zop_id = zopproduct.zop_id "
	        + "WHERE r.internalitem_id = %1$d "
	        + "UNION "
	        + "SELECT zop.person_id FROM TBLRECORDED AS r INNER JOIN TBLCARESCHEDULE AS cs ON cs.careschedule_id = r.resource_id INNER JOIN TBLZOPPRODUCT AS zopproduct ON "
	        + "zopproduct.zopproduct_id = cs.zopproduct_id INNER JOIN TBLZOP AS zop ON zop.zop_id = zopproduct.zop_id WHERE r.internalitem_id = %1$d "
	        + "UNION "
	        + "SELECT zop.person_id FROM TBLRECORDED AS r INNER JOIN TBLZOPPRODUCT AS zopproduct ON zopproduct.zopproduct_id = r.resource_id INNER JOIN TBLZOP AS zop ON zop.zop_id = zopproduct.zop_id "
	        + "WHERE r.internalitem_id = %1$d "
	        + "UNION "
	        + "SELECT zop.person_id FROM TBLRECORDED AS r INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON r.internalitem_id = apres.internalrecorded_id "
	        + "INNER JOIN TBLSERVICESCHEDULEMOMENT AS ssm ON ssm.resource_id = apres.resource_id INNER JOIN TBLSERVICESCHEDULE AS ss ON ss.serviceschedule_id = ssm.serviceschedule_id INNER JOIN TBLPERSON AS zop ON zop.person_id = ss.ClientId "
	        + "WHERE r.internalitem_id = %1$d AND ss.zopproduct_id IS NULL " +
			" UNION " +
			"SELECT zop.person_id FROM TBLRECORDED AS r INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON r.internalitem_id = apres.internalrecorded_id "
	        + "INNER JOIN TBLSERVICESCHEDULEMOMENT AS ssm ON ssm.resource_id = apres.resource_id INNER JOIN TBLSERVICESCHEDULE AS ss ON ss.serviceschedule_id = ssm.serviceschedule_id INNER JOIN TBLZOPPRODUCT AS zopproduct ON "
	        + "zopproduct.zopproduct_id = ss.zopproduct_id INNER JOIN TBLZOP AS zop ON zop.zop_id = zopproduct.zop_id WHERE r.internalitem_id = %1$d GROUP BY person_id";

	public static Zop getZop(int zop_id)
	{
		return ZopAdapter.getZop(Global.getGlobalApplicationContext(), zop_id);
	}

	/**
	 * Never returns null; if the query fails or finds no row, the caller gets a new Zop that still
	 * holds whatever defaults its constructor sets.
	 */
	public static Zop getZop(Context context, int zop_id)
	{
		Zop zop = new Zop();
		SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase();
		String query = String.format(get_zop, zop_id);
		Cursor cursor = null;

		try
		{
			// A failed query is ignored and leaves cursor null, so the method falls through and
			// returns the empty Zop.
			cursor = db.rawQuery(query, null);
		}
		catch (SQLException ex)
		{

		}

		if (cursor != null && cursor.moveToFirst())
		{
			zop.setID(cursor.getInt(0));
			zop.setZopNumber(cursor.getString(1));
			zop.setTeamID(cursor.getInt(2));
			zop.setUrgencyTypeName(cursor.getString(3));
			zop.setOutOfCareReason(cursor.getString(4));
			zop.setCWVEmployeeTitle(cursor.getString(5));
			zop.setPreferredEmployees(cursor.getString(6));
			zop.setZopCategoryCode(cursor.getString(7));
			zop.setPersonID(cursor.getInt(8));
			zop.setTotalIndication(cursor.getInt(9));

			// Any exception while reading or parsing the start date sets it to DateTime.MinDate(),
			// so the Zop always has a start date.
			try
			{
				String valid_from = cursor.getString(10);
				zop.setValidFrom(DateTime.ParseDateTime(valid_from));
			}
			catch (Exception ex)
			{
				zop.setValidFrom(DateTime.MinDate());
			}

			// A missing or unparsable end date becomes DateTime.MaxDate(), the same open-ended
			// meaning that CLIENTZOPIDLIST gives a null zop_valid_to.
			try
			{
				String valid_to = cursor.getString(11);
				zop.setValidTo(DateTime.ParseDateTime(valid_to));
			}
			catch (Exception ex)
			{
				zop.setValidTo(DateTime.MaxDate());
			}

			cursor.close();
		}
		else if (cursor != null && !cursor.isClosed())
			cursor.close();

		return zop;
	}

	public static int getPersonID(int zop_id)
	{
		return ZopAdapter.getPersonID(Global.getGlobalApplicationContext(), zop_id);
	}

	/**
	 * Returns 0 when no row matches. Unlike the other lookups, an exception from rawQuery is not
	 * caught here and reaches the caller.
	 */
	public static int getPersonID(Context context, int zop_id)
	{
		DatabaseHelper database = DatabaseHelper.getInstance(context);
		SQLiteDatabase db = database.getDatabase();

		Cursor cursor = db.rawQuery("SELECT person_id FROM TBLZOP WHERE zop_id = " + Integer.toString(zop_id), null);

		int person_id = 0;

		if (cursor.moveToFirst())
		{
			person_id = cursor.getInt(0);
		}

		cursor.close();

		return person_id;
	}

	/**
	 * Returns true without writing anything when the array is null or empty. A missing required
	 * key (ID, PersonID, TeamID, TotalIndication or ValidFrom makes getInt or getString throw), or
	 * an element that is not an object (optJSONObject yields null), returns false. In that case
	 * setTransactionSuccessful is never reached, so the whole batch rolls back.
	 */
	public static boolean setZops(Context context, JSONArray zops)
	{
		long startup_time = new Date().getTime();
		SQLiteDatabase db = null;

		try
		{
			if (!JSONUtils.isNullOrEmpty(zops))
			{
				db = DatabaseHelper.getInstance(context).getDatabase();
				db.beginTransaction();

				for (int i = 0; i < zops.length(); i++)
				{
					JSONObject zopObject = zops.optJSONObject(i);

					ContentValues values = new ContentValues();
					int zop_id = zopObject.getInt("ID");
					values.put("zop_id", zop_id);
					values.put("person_id", zopObject.getInt("PersonID"));
					values.put("team_id", zopObject.getInt("TeamID"));
					values.put("zop_number", JSONUtils.optString(zopObject, "Number"));
					values.put("zopcategory_mnemonic", JSONUtils.optString(zopObject, "ZopCategoryMnemonic"));
					values.put("urgencytype_name", JSONUtils.optString(zopObject, "UrgencyTypeName"));
					values.put("zop_outofcare_reason", JSONUtils.optString(zopObject, "OutOfCareReason"));
					values.put("zop_cwvemployee_title", JSONUtils.optString(zopObject, "CWVEmployeeTitle"));
					values.put("preferredemployees", JSONUtils.optString(zopObject, "PreferredEmployees"));
					values.put("zop_total_indication", zopObject.getInt("TotalIndication"));
					values.put("zop_valid_from", zopObject.getString("ValidFrom"));
					values.put("zop_valid_to", JSONUtils.optString(zopObject, "ValidTo"));
					// Deleting before inserting replaces any row with this id. If the array holds
					// the same ID twice, the later element wins.
					db.delete("TBLZOP", "zop_id = " + zop_id, null);
					db.insertOrThrow("TBLZOP", null, values);
				}

				db.setTransactionSuccessful();
			}
		}
		catch (Exception ex)
		{
			return false;
		}
		finally
		{
			// endTransaction commits only when setTransactionSuccessful has run, and otherwise
			// rolls back. The inTransaction check skips this when no transaction was started.
			if (db != null && db.inTransaction())
				db.endTransaction();
		}

		return true;
	}

	public static int getClientId(long appointment_internal_id)
	{
		return ZopAdapter.getClientId(Global.getGlobalApplicationContext(), appointment_internal_id);
	}

	/**
	 * Returns 0 when no row matches or an SQLiteException is thrown.
	 */
	public static int getClientId(Context context, long appointment_internal_id)
	{
		int result = 0;
		Cursor cursor = null;

		try
		{
			cursor = DatabaseHelper.getInstance(context).Select(GETCLIENTID, appointment_internal_id);

			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					result = cursor.getInt(0);
				}
			}
		}
		catch (SQLiteException ex)
		{
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return result;
	}

	public static ArrayList<Integer> GetClientZopIDList(int personId, Date date)
	{
		return ZopAdapter.GetClientZopIDList(Global.getGlobalApplicationContext(), personId, date);
	}

	/**
	 * Formatting the date with FormatDateTimeDay, together with date() in the SQL, makes the
	 * validity check compare whole days. On an SQLException the list holds whatever ids were read
	 * before the error.
	 */
	public static ArrayList<Integer> GetClientZopIDList(Context context, int personId, Date date)
	{
		ArrayList<Integer> result = new ArrayList<Integer>();
		Cursor cursor = null;

		try
		{
			DatabaseHelper database = DatabaseHelper.getInstance(context);
			SQLiteDatabase db = database.getDatabase();

			// Passes the values as bind arguments in the order they appear in CLIENTZOPIDLIST:
			// person id first, then the day.
			cursor = db.rawQuery(CLIENTZOPIDLIST, new String[]{Integer.toString(personId), DateTime.FormatDateTimeDay(date)});

			while (cursor.moveToNext())
				result.add(cursor.getInt(0));
		}
		catch (SQLException ex)
		{
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return result;
	}

	public static ArrayList<Integer> GetAppointmentZopIDList(Context context, long appointment_internal_id)
	{
		return GetZopIDList(context, appointment_internal_id, false);
	}

	public static ArrayList<Integer> GetRecordedZopIDList(Context context, long recorded_internal_id)
	{
		return GetZopIDList(context, recorded_internal_id, true);
	}

	/**
	 * Shared body for the two public list methods, which differ only in the flag. Results keep the
	 * query's order by zop_number, and the list is empty when nothing matches or an
	 * SQLiteException occurs.
	 */
	private static ArrayList<Integer> GetZopIDList(Context context, long internal_id, boolean isRecorded)
	{
		ArrayList<Integer> result = new ArrayList<Integer>();
		Cursor cursor = null;

		try
		{
			String query;

			if (isRecorded)
				query = GETRECORDEDZOPIDLIST;
			else
				query = GETAPPOINTMENTZOPIDLIST;

			cursor = DatabaseHelper.getInstance(context).Select(query, internal_id);

			if (cursor != null)
			{
				while (cursor.moveToNext())
					result.add(cursor.getInt(0));
			}
		}
		catch (SQLiteException ex)
		{
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return result;
	}

	/**
	 * Returns null rather than 0 when no person is found or the query fails, so callers must check
	 * for null before unboxing. Only the first matching person is returned.
	 */
	public static Integer GetRecordedPersonID(long recorded_internal_id)
	{
		Cursor cursor = null;
		Integer result = null;

		try
		{
			cursor = DatabaseHelper.getInstance(Global.getGlobalApplicationContext()).Select(GETRECORDEDCLIENTID, recorded_internal_id);

			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					result = cursor.getInt(0);
				}
			}
		}
		catch (SQLiteException ex)
		{
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return result;
	}
}
