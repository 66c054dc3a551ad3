/*
 * Records an employee contract's work time in the local database as a TBLRECORDED row and a
 * TBLITEM row that share one new internal id, and queues each change through SyncAdapter.
 * startWorkTime inserts both rows in one transaction block with no end set. stopWorkTime or
 * stopWorkTimeOnSameDay later writes the end and the "G" status to both rows by that id. The
 * lookup methods find an open row, meaning one whose recorded_end is null, and build a DayItem
 * from it; stopWorkTime validates through the id lookup before it updates.
 */
package mch.careware.android.Adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.util.Date;

import mch.careware.android.Classes.AppointmentStatus;
import mch.careware.android.Classes.DayItem;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Global;
import mch.careware.android.Sync.SyncAdapter;
import mch.careware.android.Utils.Date.DateTime;

public class WorkTimeAdapter {
	public static final int STATUS_NONE = 0;
	public static final int STATUS_IN = 1;
	public static final int STATUS_EXP = 2;
	/**
	 * Matches rows of the given contract and resource type whose start date is on or before the
	 * date of the third argument and that have no recorded_end yet; the readers index the columns
	 * as internal id, start, end.
	 */
	private static final String SELECTOPENWORKTIME = "SELECT it.internalitem_id, recorded_start, recorded_end FROM  TBLRECORDED as rec INNER JOIN TBLITEM AS it ON rec.internalitem_id = it.internalitem_id WHERE employeecontract_id = %1$d AND rec.resourcetype = %2$d AND date(recorded_start) <= date(%3$s) AND recorded_end IS NULL";
	/**
	 * The row is matched by contract, resource type and internal id, and must have no
	 * recorded_end.
	 */
	private static final String SELECTOPENWORKTIMEWITHINTERNALITEMID = "SELECT it.internalitem_id, recorded_start, recorded_end FROM  TBLRECORDED as rec INNER JOIN TBLITEM AS it ON rec.internalitem_id = it.internalitem_id WHERE employeecontract_id = %1$d AND rec.resourcetype = %2$d AND rec.internalitem_id = %3$d AND recorded_end IS NULL";

	// START
	public static void startWorkTime(Context context, int employeecontract_id,
			Date recordedStart) {
		// The id is created before the transaction; it links the two inserted rows and the sync
		// action queued afterwards.
		long internalItemId = SyncAdapter.CreateNewInternalId(context,
				"Recorded");
		int appointmentstatustype_id = AppointmentStatusAdapter.getStatus(
				context, "IN").getId();
		AppointmentStatus appointmentStatusIn = AppointmentStatusAdapter
				.getStatus(context, "IN");
		DatabaseHelper dbh = null;

		try {
			dbh = DatabaseHelper.getInstance(context);
			dbh.BeginTransaction();

			Global global = (Global) context.getApplicationContext();
			int teamID = global.getEmployee().getCurrentContract()
					.getCurrentTeamID();

			// Create the new TBLRECORDED (Zeiterfassung für die Arbeitszeit)
			ContentValues recordedValues = new ContentValues();
			recordedValues.put("internalitem_id", internalItemId);
			recordedValues.put("appointmentstatustype_id",
					appointmentstatustype_id);
			recordedValues.putNull("recorded_id");
			recordedValues.put("recorded_start",
					DateTime.FormatDateTime(recordedStart));
			recordedValues.putNull("recorded_end");
			recordedValues.put("team_id", teamID);
			recordedValues.put("resourcetype", ResourceTypeAdapter.RESOURCETYPE_WORKTIME);
			recordedValues.put("recorded_used_device", 2);
			recordedValues.put("recorded_used_method", 1);
			// Both inserts sit inside the same transaction block, so TransactionComplete is
			// reached only if neither of them throws.
			dbh.InsertOrThrow("TBLRECORDED", recordedValues);

			// Create the new TBLITEM
			ContentValues itemValues = new ContentValues();
			itemValues.put("employeecontract_id", employeecontract_id);
			itemValues.putNull("appointment_id");
			itemValues.put("internalitem_id", internalItemId);
			itemValues.putNull("row1");
			itemValues.putNull("row2");
			itemValues.putNull("row3");
			itemValues.put("start", DateTime.FormatDateTime(recordedStart));
			itemValues.putNull("end");
			itemValues.put("priority", 0);
			itemValues.putNull("activity_ids");
			itemValues.put("appointmentstatustype_id",
					appointmentStatusIn.getId());
			itemValues.put("valid_type", false);
			itemValues.put("has_alternative_address", false);
			itemValues.put("appointmentstatustype_id",
					appointmentstatustype_id);
			dbh.InsertOrThrow("TBLITEM", itemValues);

			dbh.TransactionComplete();
		} catch (SQLException e) {
			return;
		} finally {
			if (dbh != null)
				dbh.EndTransaction();
		}

		// Update Sync Database
		SyncAdapter sync = new SyncAdapter(context);
		sync.AddRecordedAction(internalItemId, 2);
	}

	// END NORMAL
	public static void stopWorkTime(Context context, int employeecontract_id,
			Date recordedEnd, long internalItemId)
			throws OpenAppointmentException, EndBeforeStartWorkTimeException,
			InvalidHistoricWorkTimeException, NoOpenWorkTimeException {
		int appointmentstatustype_id = AppointmentStatusAdapter.getStatus(
				context, "G").getId();

		// The checks run in a fixed order: an open appointment at the current time blocks first,
		// then a missing open row, then an end before the start, then a start earlier than
		// allowedDate.
		DateTime current = DateTime.CurrentDateTime();
		if (AppointmentAdapter.hasOpenAppointment(context, employeecontract_id,
				current)) {
			throw new OpenAppointmentException();
		}

		DayItem workTimeItem = WorkTimeAdapter.getOpenWorkTimeItem(context,
				employeecontract_id, internalItemId);

		DateTime curDate = DateTime.CurrentDate();
		// allowedDate is one day before DateTime.CurrentDate(), so a work time started yesterday
		// can still be closed, while one whose start lies before that throws
		// InvalidHistoricWorkTimeException.
		DateTime allowedDate = DateTime.AddDays(curDate, -1);

		if (workTimeItem != null) {
			if (workTimeItem.getAppointment_start().after(recordedEnd)) {
				throw new EndBeforeStartWorkTimeException();
			} else if (workTimeItem.getAppointment_start().before(allowedDate)) {

				throw new InvalidHistoricWorkTimeException();
			}

		} else {
			throw new NoOpenWorkTimeException();
		}

		DatabaseHelper dbh = DatabaseHelper.getInstance(context);
		// Both tables are keyed by the same internal id, so these two updates close the pair of
		// rows that startWorkTime wrote.
		String whereClause = "internalitem_id = " + internalItemId;

		ContentValues recordedValues = new ContentValues();
		recordedValues.put("recorded_end", DateTime.FormatDateTime(recordedEnd));
		recordedValues.put("appointmentstatustype_id", appointmentstatustype_id);
		dbh.Update("TBLRECORDED", recordedValues, whereClause);

		ContentValues itemValues = new ContentValues();
		itemValues.put("end", DateTime.FormatDateTime(recordedEnd));
		itemValues.put("appointmentstatustype_id", appointmentstatustype_id);
		dbh.Update("TBLITEM", itemValues, whereClause);

		// Update Sync Database
		SyncAdapter sync = new SyncAdapter(context);
		sync.AddRecordedAction(internalItemId, 3);
	}

	// END SPECIAL
	public static void stopWorkTimeOnSameDay(Context context,
			int employeecontract_id, Date recordedEnd, long internalItemId) {
		int appointmentstatustype_id = AppointmentStatusAdapter.getStatus(
				context, "G").getId();

		// The open row is found by the date of recordedEnd, not by internalItemId, and its start
		// bounds the end; the updates below still target internalItemId.
		DayItem workTimeItem = WorkTimeAdapter.getOpenWorkTimeItem(context,
				employeecontract_id, recordedEnd);
		DatabaseHelper dbh = DatabaseHelper.getInstance(context);

		String whereClause = "internalitem_id = " + internalItemId;

		Date toSameDay = DateTime.toSameDay(recordedEnd,
				workTimeItem.getAppointment_start());
		// Example: with a start at 22:00 on day D, an end whose time is moved onto D gives 06:00
		// on D, which is before 22:00, so the end becomes D's date plus 1439 minutes (23*60+59).
		if (toSameDay.before(workTimeItem.getAppointment_start())) {
			// End of the start day (23:59)
			toSameDay = DateTime.AddMinutes(
					DateTime.getDate(workTimeItem.getAppointment_start()), 1439);
		}
		ContentValues recordedValues = new ContentValues();
		recordedValues.put("recorded_end", DateTime.FormatDateTime(toSameDay));
		recordedValues.put("appointmentstatustype_id", appointmentstatustype_id);
		dbh.Update("TBLRECORDED", recordedValues, whereClause);

		ContentValues itemValues = new ContentValues();
		itemValues.put("end", DateTime.FormatDateTime(toSameDay));
		itemValues.put("appointmentstatustype_id", appointmentstatustype_id);
		dbh.Update("TBLITEM", itemValues, whereClause);

		// Update Sync Database
		SyncAdapter sync = new SyncAdapter(context);
		sync.AddRecordedAction(internalItemId, 3);

	}

	// OPEN
	public static DayItem getOpenWorkTimeItem(Context context,
			int employeecontract_id, Date date) {
		DayItem dayitem = null;
		Cursor cursor = null;
		try {
			DatabaseHelper dbh = DatabaseHelper.getInstance(context);

			// The arguments follow the order of the %1$d, %2$d and %3$s placeholders.
			cursor = dbh.Select(SELECTOPENWORKTIME, new Object[] {
					employeecontract_id, ResourceTypeAdapter.RESOURCETYPE_WORKTIME, DateTime.FormatDateTime(date) });

			// Only the first row is read; the query has no ORDER BY, so when there are several
			// open rows, the database decides which one comes back.
			if (cursor != null && cursor.moveToFirst()) {
				dayitem = new DayItem();
				dayitem.setAppointmenttype_id(ResourceTypeAdapter.RESOURCETYPE_WORKTIME);
				dayitem.setDayitemType(4);
				dayitem.setInternalItemID(cursor.getLong(0));

				// Column 1 feeds both the appointment start and the recorded start, so both hold
				// the same moment.
				dayitem.setAppointmentStart(DateTime.TryParseDateTime(
						cursor.getString(1), null));
				dayitem.setRecordedStart(DateTime.TryParseDateTime(
						cursor.getString(1), null));
				dayitem.setRecordedEnd(DateTime.TryParseDateTime(
						cursor.getString(2), null));
			}
		} catch (Exception error) {
			// Any exception while querying or parsing gives null, the same result as no open row.
			dayitem = null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return dayitem;
	}

	/**
	 * Works like the date overload but matches one internal id; stopWorkTime uses it to validate
	 * before closing.
	 */
	public static DayItem getOpenWorkTimeItem(Context context,
			int employeecontract_id, long internalItemId) {
		DayItem dayitem = null;
		Cursor cursor = null;
		try {
			DatabaseHelper dbh = DatabaseHelper.getInstance(context);

			cursor = dbh.Select(SELECTOPENWORKTIMEWITHINTERNALITEMID,
					new Object[] { employeecontract_id, ResourceTypeAdapter.RESOURCETYPE_WORKTIME, internalItemId });

			if (cursor != null && cursor.moveToFirst()) {
				dayitem = new DayItem();
				dayitem.setAppointmenttype_id(ResourceTypeAdapter.RESOURCETYPE_WORKTIME);
				dayitem.setDayitemType(4);
				dayitem.setInternalItemID(cursor.getLong(0));

				dayitem.setAppointmentStart(DateTime.TryParseDateTime(
						cursor.getString(1), null));
				dayitem.setRecordedStart(DateTime.TryParseDateTime(
						cursor.getString(1), null));
				dayitem.setRecordedEnd(DateTime.TryParseDateTime(
						cursor.getString(2), null));
			}
		} catch (Exception error) {
			dayitem = null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return dayitem;
	}

	/**
	 * Returns the start of the open work time for that date, or null when none is found.
	 */
	public static Date getOpenWorkTime(Context context,
			int employeecontract_id, Date date) {
		DayItem dayitem = getOpenWorkTimeItem(context, employeecontract_id,
				date);

		if (dayitem != null) {
			return dayitem.getAppointment_start();
		}
		return null;
	}

	public static String getOpenWorkTimeString(Context context,
			int employeecontract_id, Date date) {
		Date workTime = getOpenWorkTime(context, employeecontract_id, date);

		// Returns the empty string when there is no open work time; otherwise the start is looked
		// up again and formatted with DateTime.FormatTime.
		String result = "";
		if (workTime != null) {
			result = DateTime
					.FormatTime(getOpenWorkTime(context, employeecontract_id,
							date));
		}
		return result;
	}

}
