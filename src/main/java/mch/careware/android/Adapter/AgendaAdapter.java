/*
 * Copies one day's agenda data, sent by the server as a single JSON object, into local SQLite
 * tables, and reads those tables back as lists of day items for display. insertDayView holds a
 * static lock and reads the section hashes. For each section key in that map it calls a setter,
 * which writes in its own transaction, stores the section hash when it succeeds, and clears the
 * shared dataSucceeded flag when it fails, so insertDayView throws once all sections have run. The
 * agenda, appointment-resource, recorded and barcode setters match incoming rows to local rows by
 * server ID, reuse or mint internal IDs, leave alone rows that are still queued for sync, and
 * delete local rows for the date that the server no longer sends unless TBLSYNC still holds
 * pending entries for them. The static getAppointments and getMessageAppointments, and the
 * instance method GetAgendaList, query the same tables for one day and build DayItem or
 * Appointment objects.
 */
package mch.careware.android.Adapter;

import android.content.Context;
import java.util.Date;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Sync.SyncAdapter;
import android.database.Cursor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.Client;
import mch.careware.android.Classes.DayItem;
import mch.careware.android.Data.DataException;
import mch.careware.android.R;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.WCF.JSON.JSONUtils;
import org.json.JSONObject;
import android.content.ContentValues;
import mch.careware.android.Utils.BooleanUtils;
import org.json.JSONArray;
import android.database.DatabaseUtils;
import mch.careware.android.Classes.RecordedBarcode;
import android.database.SQLException;
import java.text.ParseException;
import mch.careware.android.Adapter.ExternalTasks.ExternalTaskAdapter;
import mch.careware.android.Adapter.Forms.FormAdapter;
import mch.careware.android.Classes.AppointmentStatus;
import android.database.sqlite.SQLiteException;

// Holds the SQL query and filter string constants used to read and clean up agenda data,
// plus the fields that the adapter keeps its state in.
public class AgendaAdapter {
	/**
	 * Format string for recordings whose start or end date lies in the range; %1$s and %2$s are
	 * the range bounds and are already wrapped in quotes, and %3$s is the employee contract. Open
	 * recordings (recorded_end NULL) qualify only when their resourcetype is -1 or -2. The same
	 * text is built inline in getAppointments.
	 */
	private static final String AGENDA_GETAPPOINTMENTS = "SELECT rec.internalitem_id, recorded_start, recorded_end, 7 AS TYPE, recorded_start AS ORDERED, resourcetype, row1, row2, row3, 0, rec.appointmentstatustype_id, it.valid_type FROM TBLRECORDED as rec INNER JOIN TBLITEM AS it ON rec.internalitem_id = it.internalitem_id WHERE (((date(recorded_start) BETWEEN date('%1$s') AND date('%2$s') AND recorded_end IS NOT NULL) OR (date(recorded_end) BETWEEN date('%1$s') AND date('%2$s') AND recorded_end IS NOT NULL)) OR (date(recorded_start) BETWEEN date('%1$s') AND date('%2$s') AND recorded_end IS NULL AND (rec.resourcetype = -1 OR rec.resourcetype = -2))) AND it.employeecontract_id = %3$s ORDER BY ORDERED";
	/**
	 * Four UNION ALL parts, ordered by ORDERED then TYPE. Recordings of resourcetype %1$d give one
	 * row tagged %4$d at their start. Those same recordings give a second row tagged %5$d at their
	 * end when they have one. Recordings of any other resourcetype are tagged %6$d. Appointments
	 * that have linked recordings are tagged %7$d and carry the minimum start and maximum end of
	 * those recordings. %2$s and %3$s are the day bounds and %8$d the employee contract.
	 */
	private static final String AGENDA_GETREGISTRATIONS = "SELECT rec.internalitem_id, recorded_start, recorded_end, %4$d, 2 AS TYPE, recorded_start AS ORDERED, resourcetype, '' AS row1, '' AS row2, '' AS row3, 0 as priority, rec.appointmentstatustype_id, 0 FROM TBLRECORDED as rec INNER JOIN TBLITEM AS it ON it.internalitem_id = rec.internalitem_id WHERE (date(recorded_start) BETWEEN date(%2$s) AND date(%3$s) OR date(recorded_end) BETWEEN date(%2$s) AND date(%3$s)) AND resourcetype = %1$d AND employeecontract_id = %8$d UNION ALL SELECT rec.internalitem_id, recorded_end, recorded_end, %5$d, 1 AS TYPE, recorded_end, resourcetype, '', '', '', 0, rec.appointmentstatustype_id, 0 FROM TBLRECORDED as rec INNER JOIN TBLITEM AS it ON it.internalitem_id = rec.internalitem_id WHERE (date(recorded_start) BETWEEN date(%2$s) AND date(%3$s) OR date(recorded_end) BETWEEN date(%2$s) AND date(%3$s)) AND recorded_end IS NOT NULL  AND resourcetype = %1$d AND employeecontract_id = %8$d UNION ALL SELECT rec.internalitem_id, recorded_start, recorded_end, %6$d, 7 AS TYPE, recorded_start, resourcetype, row1, row2, row3, 0, rec.appointmentstatustype_id, it.valid_type FROM TBLRECORDED as rec INNER JOIN TBLITEM AS it ON rec.internalitem_id = it.internalitem_id WHERE (date(recorded_start) BETWEEN date(%2$s) AND date(%3$s) OR date(recorded_end) BETWEEN date(%2$s) AND date(%3$s)) AND resourcetype <> %1$d AND employeecontract_id = %8$d UNION ALL SELECT it.internalitem_id, recorded_start_min, recorded_end_max, %7$d, 7, recorded_start_min, res.resourcetype, row1, row2, row3, priority, it.appointmentstatustype_id, it.valid_type FROM TBLITEM as it INNER JOIN ( SELECT resourcetype, internalitem_id FROM TBLAPPOINTMENTRESOURCE GROUP BY resourcetype, appointment_id, internalitem_id) AS res ON it.internalitem_id = res.internalitem_id INNER JOIN ( SELECT min(recorded_start) AS recorded_start_min, max(recorded_end) AS recorded_end_max, res2.internalitem_id FROM TBLAPPOINTMENTRESOURCE AS res2 INNER JOIN TBLITEM AS it2 ON res2 .internalitem_id = it2.internalitem_id INNER JOIN TBLRECORDED AS rec ON res2.internalrecorded_id = rec.recorded_id OR res2.internalresource_id = rec.internalresource_id WHERE (date(recorded_start) BETWEEN date(%2$s) AND date(%3$s) OR date(recorded_end) BETWEEN date(%2$s) AND date(%3$s)) OR (date([start]) BETWEEN date(%2$s) AND date(%3$s) OR date([end]) BETWEEN date(%2$s) AND date(%3$s)) GROUP BY res2.appointment_id, res2.internalitem_id ) AS rec ON rec.internalitem_id = it.internalitem_id WHERE employeecontract_id = %8$d order by ORDERED, type";
	/**
	 * Delete filter for barcodes of recordings reached through TBLAPPOINTMENTRESOURCE by internal
	 * resource ID, where the owning item starts or ends between %1$s and %2$s.
	 */
	private static final String DeleteAppointmentRecordedBarcode = "recorded_internalitem_id IN (SELECT rec.internalitem_id FROM TBLRECORDED AS rec  INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON rec.internalresource_id = apres.internalresource_id INNER JOIN TBLITEM AS it ON it.internalitem_id = apres.internalitem_id WHERE (DATE(it.start) BETWEEN DATE(%1$s) AND DATE(%2$s) OR DATE(it.end) BETWEEN DATE(%1$s) AND DATE(%2$s)))";
	/**
	 * Same filter as the one above, but it reaches recordings joined directly to their TBLITEM row
	 * rather than through an appointment resource.
	 */
	private static final String DeleteRecordedRecordedBarcode = "recorded_internalitem_id IN (SELECT rec.internalitem_id FROM TBLRECORDED AS rec INNER JOIN TBLITEM AS it ON it.internalitem_id = rec.internalitem_id WHERE (DATE(it.start) BETWEEN DATE(%1$s) AND DATE(%2$s) OR DATE(it.end) BETWEEN DATE(%1$s) AND DATE(%2$s)))";
	/**
	 * Keeps a barcode row when its internal ID still has a TBLSYNC row that has no status, has no
	 * result code, or has a result code in the %3$s list. The placeholder is numbered 3 so it
	 * lines up with the combined barcode delete, where the two dates come first.
	 */
	private static final String DeleteAllRecordedBarcode = "internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%3$s) ) GROUP BY internalitem_id)";
	/**
	 * Restricts a barcode delete to IDs missing from the received list; %4$s is a comma-joined
	 * list of escaped IDs.
	 */
	private static final String DeleteBarcodesAvailable = "barcode_id NOT IN (%4$s)";
	/**
	 * Lists appointments with their first row text, times and resource type; %s takes a complete
	 * filter and %d the employee contract. The grouped subquery can yield one row per resource
	 * type for the same item.
	 */
	private static final String MESSAGE_GETAPPOINTMENTS = "SELECT it.internalitem_id, row1, it.start, it.end, res.resourcetype FROM TBLITEM AS it INNER JOIN (SELECT resourcetype, appointment_id, internalitem_id FROM TBLAPPOINTMENTRESOURCE GROUP BY resourcetype, appointment_id, internalitem_id) AS res ON it.internalitem_id = res.internalitem_id WHERE %s AND it.employeecontract_id = %d ORDER BY it.start";
	/**
	 * Finds queued items for appointments missing from the received list (%1$s) that cover the
	 * date %2$s, either directly or through a recording of one of their resources, plus queued
	 * resources of appointments that are in the list.
	 */
	private static final String UNSYNCEDAPPOINTMENT = "SELECT i.internalitem_id FROM TBLITEM AS i INNER JOIN TBLSYNC AS s ON i.internalitem_id = s.internalitem_id WHERE i.appointment_id IS NOT NULL AND i.appointment_id NOT IN (%1$s) AND date(%2$s) BETWEEN date(i.start) AND date(IFNULL(i.[end], %2$s)) UNION SELECT i.internalitem_id FROM TBLITEM AS i INNER JOIN TBLAPPOINTMENTRESOURCE AS ar ON i.internalitem_id = ar.internalitem_id INNER JOIN TBLRECORDED AS r ON r.internalitem_id = ar.internalrecorded_id INNER JOIN TBLSYNC AS s ON s.internalitem_id = r.internalitem_id WHERE i.appointment_id IS NOT NULL AND i.appointment_id NOT IN (%1$s) AND date(%2$s) BETWEEN date(i.start) AND date(IFNULL(i.[end], %2$s)) UNION SELECT i.internalitem_id FROM TBLITEM AS i INNER JOIN TBLAPPOINTMENTRESOURCE AS ar ON i.internalitem_id = ar.internalitem_id INNER JOIN TBLRECORDED AS r ON r.internalitem_id = ar.internalrecorded_id INNER JOIN TBLSYNC AS s ON ar.internalitem_id = s.internalitem_id WHERE i.appointment_id IS NOT NULL AND i.appointment_id IN (%1$s)";
	/**
	 * Finds queued appointment or recording rows for resources that are in the received list
	 * (%1$s), and for resources that are not in it but whose appointment covers the date %2$s.
	 */
	private static final String UNSYNCEDAPPOINTMENTRESOURCE = "SELECT ar.internalitem_id FROM TBLAPPOINTMENTRESOURCE AS ar INNER JOIN TBLITEM AS i ON i.internalitem_id = ar.internalitem_id INNER JOIN TBLSYNC AS s ON i.internalitem_id = s.internalitem_id WHERE ar.appointmentresource_id IN (%1$s) UNION SELECT ar.internalrecorded_id FROM TBLAPPOINTMENTRESOURCE AS ar INNER JOIN TBLRECORDED AS r ON r.internalitem_id = ar.internalrecorded_id INNER JOIN TBLSYNC AS s ON r.internalitem_id = s.internalitem_id WHERE ar.appointmentresource_id IN (%1$s) UNION SELECT ar.internalitem_id FROM TBLAPPOINTMENTRESOURCE AS ar INNER JOIN TBLITEM AS i ON i.internalitem_id = ar.internalitem_id INNER JOIN TBLSYNC AS s ON i.internalitem_id = s.internalitem_id WHERE ar.appointmentresource_id NOT IN (%1$s) AND date(%2$s) BETWEEN date(i.start) AND date(IFNULL(i.end, %2$s)) UNION SELECT ar.internalitem_id FROM TBLAPPOINTMENTRESOURCE AS ar INNER JOIN TBLITEM AS i ON i.internalitem_id = ar.internalitem_id INNER JOIN TBLRECORDED AS r ON r.internalitem_id = ar.internalrecorded_id INNER JOIN TBLSYNC AS s ON r.internalitem_id = s.internalitem_id WHERE ar.appointmentresource_id NOT IN (%1$s) AND date(%2$s) BETWEEN date(i.start) AND date(IFNULL(i.end, %2$s))";
	/**
	 * Finds TBLSYNC rows for recordings whose server ID is not in %1$s and whose span covers the
	 * date %2$s; an open recording is treated as ending on that date.
	 */
	private static final String UNSYNCEDRECORDED = "SELECT s.internalitem_id FROM TBLSYNC AS s INNER JOIN TBLRECORDED AS r ON r.internalitem_id = s.internalitem_id WHERE r.recorded_id NOT IN (%1$s) AND date(%2$s) BETWEEN date(r.recorded_start) AND date(IFNULL(r.recorded_end, %2$s))";
	/**
	 * Passed on to the other adapters this class calls for lookups and inserts.
	 */
	private Context context;
	/**
	 * Shared database helper from DatabaseHelper.getInstance; every setter brackets its writes
	 * with BeginTransaction and EndTransaction on it.
	 */
	private DatabaseHelper dbh;
	/**
	 * Day being synchronised, truncated by the constructor with DateTime.getDate; every date
	 * filter in the setters is built from it.
	 */
	private Date date;
	/**
	 * Owner of the TBLITEM rows written and deleted here; the two shorter constructors set it to
	 * -1.
	 */
	private int employeeContractID;
	/**
	 * Answers queue-status checks and mints new internal IDs for inserted rows.
	 */
	private SyncAdapter syncAdapter;
	/**
	 * Filter used when no resources are received: it removes resources whose item no longer
	 * exists, or resources active on %1$s whose item and recording have no pending TBLSYNC entry
	 * (%3$s holds the syncable result codes).
	 */
	private static final String TBLAPPOINTMENTRESOURCE_DELETE = "internalitem_id NOT IN(SELECT internalitem_id FROM TBLITEM) OR (date(%1$s) BETWEEN date(appointmentresource_start) AND date(IFNULL(appointmentresource_end,'2099-12-31T00:00:00.000')) AND internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%3$s) ) GROUP BY internalitem_id) AND internalrecorded_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%3$s)) GROUP BY internalitem_id))";
	/**
	 * Orphan filter used after a non-empty import. All of its conditions must hold: missing item,
	 * active on %1$s, server ID not in %2$s, and no pending sync entry for either internal ID.
	 */
	private static final String TBLAPPOINTMENTRESOURCE_DELETEWHERE_ORPHANS = "internalitem_id NOT IN(SELECT internalitem_id FROM TBLITEM) AND date(%1$s) BETWEEN date(appointmentresource_start) AND date(IFNULL(appointmentresource_end,'2099-12-31T00:00:00.000')) AND appointmentresource_id NOT IN (%2$s) AND internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%3$s) ) GROUP BY internalitem_id) AND internalrecorded_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%3$s)) GROUP BY internalitem_id)";
	/**
	 * Looks up the internal item, resource and recording IDs already assigned to a server
	 * appointment-resource ID.
	 */
	private static final String TBLAPPOINTMENTRESOURCE_HASINTERNAL = "SELECT internalitem_id, internalresource_id, internalrecorded_id FROM TBLAPPOINTMENTRESOURCE WHERE appointmentresource_id = %d";
	/**
	 * Returns only the internal resource ID for a server appointment-resource ID.
	 */
	private static final String TBLAPPOINTMENTRESOURCE_INTERNALRESOURCE = "SELECT internalresource_id FROM TBLAPPOINTMENTRESOURCE WHERE appointmentresource_id = %d";
	/**
	 * Main appointment list query, also built inline in GetAgendaList. The first %d excludes
	 * messages sent by this employee contract, and %s receives an optional WHERE clause placed
	 * after the last join.
	 */
	private static final String TBLITEM_APPOINTMENTS = "SELECT DISTINCT it.internalitem_id, start, end, recorded_start_min, recorded_end_max, row1, row2, row3, res.resourcetype, appointmentstatustype_id, priority, it.appointmentstatustype_id, addresskeyinformation_needed, addresskeyinformation_description, it.valid_type, mes.message_content, mes.message_status_id, it.original_times, has_alternative_address, it.created_by, it.longitude, it.latitude, it.item_action, it.item_has_notified FROM TBLITEM as it INNER JOIN (SELECT resourcetype, appointment_id, internalitem_id FROM TBLAPPOINTMENTRESOURCE GROUP BY resourcetype, appointment_id, internalitem_id) AS res ON it.internalitem_id = res.internalitem_id LEFT OUTER JOIN ( SELECT min(recorded_start) AS recorded_start_min, max(recorded_end) AS recorded_end_max, res2.appointment_id, res2.internalitem_id FROM TBLAPPOINTMENTRESOURCE AS res2 INNER JOIN TBLRECORDED AS rec ON res2.internalresource_id = rec.internalresource_id OR res2.appointmentresource_id = rec.appointmentresource_id GROUP BY res2.appointment_id, res2.internalitem_id) AS rec ON rec.internalitem_id = it.internalitem_id LEFT OUTER JOIN TBLMESSAGE AS mes ON mes.message_appointment_internalitem_id = it.internalitem_id AND mes.message_is_valid = 1 AND employeecontract_sender_id <> %d %s ORDER BY start";
	/**
	 * Filter for TBLITEM rows of contract %1$d whose span covers %2$s, that have no pending sync
	 * entry, and that are not referenced by recordings of resourcetype -1 or -2. An item with no
	 * end is treated as open into the far future.
	 */
	private static final String TBLITEM_DELETE = "employeecontract_id = %1$d AND date(%2$s) BETWEEN date(start) AND date(IFNULL(date(end),'2099-12-31T23:59:59.999')) AND internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%3$s) ) GROUP BY internalitem_id) AND internalitem_id NOT IN (SELECT internalitem_id FROM TBLRECORDED WHERE resourcetype = -1 OR resourcetype = -2)";
	/**
	 * Adds to the filter above the condition that the row carries a server appointment or
	 * recording ID missing from the received lists %3$s and %4$s; %5$s holds the syncable result
	 * codes.
	 */
	private static final String TBLITEM_DELETEWHERE_ORPHANS = "employeecontract_id = %1$d AND date(%2$s) BETWEEN date(start) AND date(IFNULL(date(end),'2099-12-31T23:59:59.999')) AND ((appointment_id IS NOT NULL AND appointment_id NOT IN(%3$s)) OR (recorded_id IS NOT NULL AND recorded_id NOT IN(%4$s))) AND internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%5$s) ) GROUP BY internalitem_id)  AND internalitem_id NOT IN (SELECT internalitem_id FROM TBLRECORDED WHERE resourcetype = -1 OR resourcetype = -2)";
	/**
	 * Matches a TBLITEM row by server appointment ID or server recording ID, whichever the row
	 * holds.
	 */
	private static final String TBLITEM_HASINTERNAL = "SELECT internalitem_id FROM TBLITEM AS i WHERE i.appointment_id = %1$s OR i.recorded_id = %2$s";
	/**
	 * Filter for recordings of other resource types that are either orphaned (no item and no
	 * resource points at them) or belong to this contract's items covering %2$s, and whose own
	 * span covers %2$s, and that have no pending sync entry.
	 */
	private static final String TBLRECORDED_DELETE = "resourcetype != -1 AND resourcetype != -2 AND ((( internalitem_id NOT IN(SELECT internalitem_id FROM TBLITEM) AND internalitem_id NOT IN(SELECT internalrecorded_id FROM TBLAPPOINTMENTRESOURCE where internalrecorded_id IS NOT NULL)) OR ( internalitem_id IN (SELECT i.internalitem_id FROM TBLITEM AS i WHERE employeecontract_id = %1$d AND date(%2$s) BETWEEN date(i.start) AND date(IFNULL(i.end, '2099-12-31T00:00:00'))) OR internalitem_id IN (SELECT i.internalitem_id FROM TBLAPPOINTMENTRESOURCE AS ar INNER JOIN TBLITEM AS i ON i.internalitem_id = ar.internalitem_id WHERE i.employeecontract_id = %1$d AND date(%2$s) BETWEEN date(i.start) AND date(IFNULL(i.end, '2099-12-31T00:00:00'))) )) AND date(%2$s) BETWEEN date(recorded_start) AND date(IFNULL(recorded_end,'2099-12-31T00:00:00.000')) AND internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%3$s) ) GROUP BY internalitem_id))";
	/**
	 * Same filter as TBLRECORDED_DELETE, with the extra condition that the server recording ID is
	 * absent from %3$s; the syncable codes move to %4$s.
	 */
	private static final String TBLRECORDED_DELETEWHERE_ORPHANS = "resourcetype != -1 AND resourcetype != -2 AND ((( internalitem_id NOT IN(SELECT internalitem_id FROM TBLITEM) AND internalitem_id NOT IN(SELECT internalrecorded_id FROM TBLAPPOINTMENTRESOURCE where internalrecorded_id IS NOT NULL)) OR ( internalitem_id IN (SELECT i.internalitem_id FROM TBLITEM AS i WHERE employeecontract_id = %1$d AND date(%2$s) BETWEEN date(i.start) AND date(IFNULL(i.end, '2099-12-31T00:00:00'))) OR internalitem_id IN (SELECT i.internalitem_id FROM TBLAPPOINTMENTRESOURCE AS ar INNER JOIN TBLITEM AS i ON i.internalitem_id = ar.internalitem_id WHERE i.employeecontract_id = %1$d AND date(%2$s) BETWEEN date(i.start) AND date(IFNULL(i.end, '2099-12-31T00:00:00'))) )) AND date(%2$s) BETWEEN date(recorded_start) AND date(IFNULL(recorded_end,'2099-12-31T00:00:00.000')) AND recorded_id NOT IN(%3$s) AND internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%4$s) ) GROUP BY internalitem_id))";
	/**
	 * Existence check for a server recording ID, returning the internal IDs to reuse.
	 */
	private static final String TBLRECORDED_RECORDEDEXISTS = "SELECT internalitem_id, internalresource_id FROM TBLRECORDED WHERE recorded_id = %1$d";
	/**
	 * Finds an internal recording ID already reserved for a server recording ID, either in TBLITEM
	 * or as internalrecorded_id in TBLAPPOINTMENTRESOURCE.
	 */
	private static final String TBLRECORDED_REFERENCESHAVEINTERNAL = "SELECT i.internalitem_id FROM TBLITEM AS i WHERE i.recorded_id IS NOT NULL AND i.recorded_id = %1$s UNION SELECT ar.internalrecorded_id FROM TBLAPPOINTMENTRESOURCE AS ar WHERE ar.recorded_id IS NOT NULL AND ar.recorded_id = %1$s";
	/**
	 * Existence check for a barcode by its server ID, which is passed already escaped.
	 */
	private static final String TblRecordedBarcodeHasInternalBarcode = "SELECT internalitem_id FROM TBLRECORDEDBARCODE WHERE barcode_id = %1$s";
	/**
	 * Starts true and is only ever cleared; the `&= true` statements in the setters leave it
	 * unchanged. insertDayView throws once it is false, and because nothing resets it, one failure
	 * marks every later insertDayView call on the same instance as failed.
	 */
	private boolean dataSucceeded = true;
	/**
	 * Static, so insertDayView calls on separate instances still run their section writes one at a
	 * time.
	 */
	private static Object lockObject = new Object();
	/**
	 * Stores and compares the per-section hashes; a section hash is saved only after that section
	 * has been written.
	 */
	private AgendaHashAdapter hashAdapter;
	
	/**
	 * Builds the day list in one of two layouts. With orderType 1 it lists appointments first,
	 * then a separator and the recordings. With any other value it lists the registration query
	 * rows first, then a header and the appointments that have no recordings. Exceptions are
	 * logged, and the items collected so far are returned.
	 */
	public static List<DayItem> getAppointments(String where, Date date, Context context, int employeeContractId, int orderType) {		
		// Shared helper instance; this static method needs no AgendaAdapter state except the one
		// it creates for GetAgendaList.
		DatabaseHelper dbh = DatabaseHelper.getInstance(context);
	
		// Declared outside the try so the finally block can close whichever cursor is open.
		Cursor result = null;
		List<DayItem> items = new ArrayList<DayItem>();
		DayItem item;
		// Position counter stored on each item. Java passes it to GetAgendaList by value, so
		// increments made there do not carry back here.
		int key = 0;
	
		try {
			// Day bounds: the start of the day, and the start of the next day minus one minute.
			// For a day D this gives D 00:00 and D 23:59, and both are reduced to dates in the
			// queries.
			Object[] dates = { DateTime.FormatDateTimeDay(date), DateTime.FormatDateTime( DateTime.AddMinutes(DateTime.AddDay(date), -1)) };
			
			// orderType 1 selects the appointments-first layout; any other value uses the
			// registration UNION query.
			if (orderType == 1) {
				// DatabaseHelper.FormatSQL fills the unquoted placeholders; the String.format
				// query below wraps its date placeholders in quotes itself.
				String dateWhere = DatabaseHelper.FormatSQL("((date(start) BETWEEN date(%1$s) AND date(%2$s)) OR (date(end) BETWEEN date(%1$s) AND date(%2$s)))", dates);
				where = (where != "" ? dateWhere + " " + where : dateWhere) + " AND employeecontract_id = " + Integer.toString(employeeContractId);
				
				// Recordings of this contract that start or end on the day. An open recording is
				// kept only when its resourcetype is -1 or -2.
				String selectString = String.format("SELECT rec.internalitem_id, recorded_start, recorded_end, 7 AS TYPE, recorded_start AS ORDERED, resourcetype, row1, row2, row3, 0, rec.appointmentstatustype_id, it.valid_type " + "FROM TBLRECORDED as rec " + "INNER JOIN TBLITEM AS it ON rec.internalitem_id = it.internalitem_id " + "WHERE (((date(recorded_start) BETWEEN date('%1$s') AND date('%2$s') AND recorded_end IS NOT NULL) OR (date(recorded_end) BETWEEN date('%1$s') AND date('%2$s') AND recorded_end IS NOT NULL)) OR (date(recorded_start) BETWEEN date('%1$s') AND date('%2$s') AND recorded_end IS NULL AND (rec.resourcetype = -1 OR rec.resourcetype = -2))) AND it.employeecontract_id = %3$s ORDER BY ORDERED", dates[0], dates[1], employeeContractId);
				
				// Appointment items come first without a header row; GetAgendaList numbers them
				// from key, which is 0 here.
				items = new AgendaAdapter(context).GetAgendaList(items, where, false, key, employeeContractId);
				
				// Type 99 marks the separator entry. It is added only when at least one recording
				// row follows, so an empty recording set leaves no trailing separator.
				DayItem separator = new DayItem();
				separator.setDayitemType(99);
				
				// Runs the prebuilt string as is; nothing further is substituted.
				result = dbh.Select(selectString);
				
				// moveToFirst returns false for an empty result, which skips both the separator
				// and the loop.
				if (result != null && result.moveToFirst()) {
					// The separator goes in before the first recording so that it sits between the
					// two groups.
					items.add(separator);
					
					// do/while because moveToFirst has already placed the cursor on the first row.
					do {
						item = new DayItem();
						// Every recording in this layout gets day item type 6, whatever its TYPE
						// column (always 7 in this query) says.
						item.setDayitemType(6);
						// An empty or whitespace start is replaced by DateTime.MinDate rather than
						// parsed, so ParseDateTime is never called with an empty string.
						item.setRecordedStart((StringUtils.IsNullOrWhiteSpace(result.getString(1)) ? DateTime.MinDate() : DateTime.ParseDateTime(result.getString(1))));
						item.setRecordedEnd((StringUtils.IsNullOrWhiteSpace(result.getString(2)) ? DateTime.MinDate() : DateTime.ParseDateTime(result.getString(2))));
						// Column 0 is the recording's internal item ID, used below for the note,
						// status and multiple-birth lookups.
						item.setInternalItemID(result.getLong(0));
						// Column 5 is the recording's resourcetype, stored as the appointment
						// type.
						item.setAppointmenttype_id(result.getInt(5));
						item.setRow1(result.getString(6));
						item.setRow2(result.getString(7));
						item.setRow3(result.getString(8));
						// Checks for notes using the item ID and the date part of the recorded
						// start.
						item.setHasNotes(ClientNoteAdapter.getHasNotesRegistration(context, item.getInternalItemID(), DateTime.getDate(item.getRecorded_start())));
						// Column 9 is a literal 0 in this query, so the priority always comes out
						// as 0.
						item.setPriority((StringUtils.IsNullOrWhiteSpace(result.getString(9)) ? 0 : result.getInt(9)));
						// Column 10 is the recording's status type; the next line resolves it to a
						// full status object.
						item.setAppointmentstatustype_id(result.getInt(10));
						item.setAppointmentStatus(AppointmentStatusAdapter.getStatus(context, result.getInt(10)));
						item.setValidType(result.getInt(11));
						// Recordings are numbered from key, which GetAgendaList did not advance,
						// so they start at 0 again.
						item.setInternalPosition(key);
						
						// A type 6 recording with no title gets the localized work-time title, so
						// the row is never blank.
						if (StringUtils.IsNullOrWhiteSpace(item.getRow1()) && item.getAppointmenttype_id() == 6) {
							item.setRow1(context.getResources().getString(R.string.dayitem_worktime_title));
						}
						
						// Only client resource types are checked for multiple birth; false is
						// passed because these rows are recordings, not appointments.
						if (ResourceTypeAdapter.IsClient(item.getAppointmenttype_id())) {
							item.setOfMultipleBirth(MultipleBirthAdapter.IsItemOfMultipleResource(context, item.getInternalItemID(), false));
						}
						
						// Increments once per recording so that each one gets a distinct position.
						key++;
						
						items.add(item);
					} while (result.moveToNext());
				}
				
				// Closed here so the cursor is released before returning; the finally block closes
				// it again only if it is still open.
				result.close();
			}
			else {
				// Arguments by position: 6 is the resourcetype split into start and end rows, then
				// the two day bounds, then day item types 4 (start), 5 (end), 6 (other recordings)
				// and 1 (appointments with recordings), then the contract. For example, one closed
				// recording of resourcetype 6 yields a type 4 row at its start and a type 5 row at
				// its end.
				result = dbh.Select("SELECT rec.internalitem_id, recorded_start, recorded_end, %4$d, 2 AS TYPE, recorded_start AS ORDERED, resourcetype, '' AS row1, '' AS row2, '' AS row3, 0 as priority, rec.appointmentstatustype_id, 0 FROM TBLRECORDED as rec INNER JOIN TBLITEM AS it ON it.internalitem_id = rec.internalitem_id WHERE (date(recorded_start) BETWEEN date(%2$s) AND date(%3$s) OR date(recorded_end) BETWEEN date(%2$s) AND date(%3$s)) AND resourcetype = %1$d AND employeecontract_id = %8$d UNION ALL SELECT rec.internalitem_id, recorded_end, recorded_end, %5$d, 1 AS TYPE, recorded_end, resourcetype, '', '', '', 0, rec.appointmentstatustype_id, 0 FROM TBLRECORDED as rec INNER JOIN TBLITEM AS it ON it.internalitem_id = rec.internalitem_id WHERE (date(recorded_start) BETWEEN date(%2$s) AND date(%3$s) OR date(recorded_end) BETWEEN date(%2$s) AND date(%3$s)) AND recorded_end IS NOT NULL  AND resourcetype = %1$d AND employeecontract_id = %8$d UNION ALL SELECT rec.internalitem_id, recorded_start, recorded_end, %6$d, 7 AS TYPE, recorded_start, resourcetype, row1, row2, row3, 0, rec.appointmentstatustype_id, it.valid_type FROM TBLRECORDED as rec INNER JOIN TBLITEM AS it ON rec.internalitem_id = it.internalitem_id WHERE (date(recorded_start) BETWEEN date(%2$s) AND date(%3$s) OR date(recorded_end) BETWEEN date(%2$s) AND date(%3$s)) AND resourcetype <> %1$d AND employeecontract_id = %8$d UNION ALL SELECT it.internalitem_id, recorded_start_min, recorded_end_max, %7$d, 7, recorded_start_min, res.resourcetype, row1, row2, row3, priority, it.appointmentstatustype_id, it.valid_type FROM TBLITEM as it INNER JOIN ( SELECT resourcetype, internalitem_id FROM TBLAPPOINTMENTRESOURCE GROUP BY resourcetype, appointment_id, internalitem_id) AS res ON it.internalitem_id = res.internalitem_id INNER JOIN ( SELECT min(recorded_start) AS recorded_start_min, max(recorded_end) AS recorded_end_max, res2.internalitem_id FROM TBLAPPOINTMENTRESOURCE AS res2 INNER JOIN TBLITEM AS it2 ON res2 .internalitem_id = it2.internalitem_id INNER JOIN TBLRECORDED AS rec ON res2.internalrecorded_id = rec.recorded_id OR res2.internalresource_id = rec.internalresource_id WHERE (date(recorded_start) BETWEEN date(%2$s) AND date(%3$s) OR date(recorded_end) BETWEEN date(%2$s) AND date(%3$s)) OR (date([start]) BETWEEN date(%2$s) AND date(%3$s) OR date([end]) BETWEEN date(%2$s) AND date(%3$s)) GROUP BY res2.appointment_id, res2.internalitem_id ) AS rec ON rec.internalitem_id = it.internalitem_id WHERE employeecontract_id = %8$d order by ORDERED, type", new Object[] { Integer.valueOf(6), dates[0], dates[1], Integer.valueOf(4), Integer.valueOf(5), Integer.valueOf(6), Integer.valueOf(1), Integer.valueOf(employeeContractId) });
				
				// A null cursor skips straight to the appointment list below.
				if (result != null) {
					// moveToNext on a fresh cursor moves to the first row, so no moveToFirst is
					// needed here.
					while (result.moveToNext()) {
						item = new DayItem();
						item.setInternalItemID(result.getLong(0));
						
						item.setRecordedStart((StringUtils.IsNullOrWhiteSpace(result.getString(1)) ? DateTime.MinDate() : DateTime.ParseDateTime(result.getString(1))));
						item.setRecordedEnd((StringUtils.IsNullOrWhiteSpace(result.getString(2)) ? DateTime.MinDate() : DateTime.ParseDateTime(result.getString(2))));
						// Column 3 holds the literal day item type chosen in the query arguments,
						// not a stored value.
						item.setDayitemType(result.getInt(3));
						// Column 6 is the resourcetype; the register rows use blank title columns.
						item.setAppointmenttype_id(result.getInt(6));
						item.setRow1(result.getString(7));
						item.setRow2(result.getString(8));
						item.setRow3(result.getString(9));
						// Notes are looked up by item and recorded start date for every row,
						// including end rows, whose start column holds the end time.
						item.setHasNotes(ClientNoteAdapter.getHasNotesRegistration(context, item.getInternalItemID(), DateTime.getDate(item.getRecorded_start())));
						// Priority is 0 on all parts except the appointment part, which reads it
						// from TBLITEM.
						item.setPriority((StringUtils.IsNullOrWhiteSpace(result.getString(10)) ? 0 : result.getInt(10)));
						item.setAppointmentstatustype_id(result.getInt(11));
						item.setAppointmentStatus(AppointmentStatusAdapter.getStatus(context, result.getInt(11)));
						// Column 12 is 0 on both parts of the registration pair and valid_type on
						// the other two.
						item.setValidType(result.getInt(12));

						// Each row gets the next position; the counter carries on into
						// GetAgendaList below.
						item.setInternalPosition(key);

						// Only type 1 rows are appointments, so only they get a signature lookup.
						if (item.getDayitemType() == 1) {
							item.setHasSigned(AttachmentAdapter.IsSigned(context, item.getInternalItemID()));
						}

						// The third argument tells the lookup whether the ID is an appointment
						// (type 1) or a recording.
						if (ResourceTypeAdapter.IsClient(item.getAppointmenttype_id())) {
							item.setOfMultipleBirth(MultipleBirthAdapter.IsItemOfMultipleResource(context, item.getInternalItemID(), item.getDayitemType() == 1));
						}

						// Rows are appended in the query's order: by ORDERED time, then by TYPE.
						items.add(item);

						key++;
					}
				}
				
				// Released before GetAgendaList opens its own cursor.
				result.close();
				
				// Appointments that already have recordings were listed by the fourth UNION part,
				// so only those with no recording aggregate are added here. The aggregate comes
				// from the LEFT JOIN inside GetAgendaList, which leaves it NULL when there are no
				// recordings.
				String dateWhere = DatabaseHelper.FormatSQL("((date(start) BETWEEN date(%1$s) AND date(%2$s)) OR (date(end) BETWEEN date(%1$s) AND date(%2$s))) AND (recorded_start_min IS NULL OR recorded_start_min = '') ", dates);
				where = (where != "" ? dateWhere + " " + where : dateWhere) + " AND employeecontract_id = " + Integer.toString(employeeContractId);
				
				// Passing true adds a type 99 header before these appointments, and numbering
				// continues from key.
				items = new AgendaAdapter(context).GetAgendaList(items, where, true, key, employeeContractId);
			}
		} catch (Exception e) {
			// Any failure, including a parse error, is only logged; the caller gets whatever was
			// gathered before it.
			LogUtils.LogError(e.getMessage(), e);
		} finally {
			// Covers the paths where an exception left the cursor open.
			if (result != null && !result.isClosed()) result.close();
		}
		
		// May be partial after an error.
		return items;
	}

	/**
	 * Builds Appointment objects for one employee contract so a message can be tied to an
	 * appointment. Client appointments get the client's date of birth appended to the title.
	 */
	public static List<Appointment> getMessageAppointments(Context context, Date date, int employeeContractId) {
		List<Appointment> items = new ArrayList<Appointment>();
		Appointment app;
		
		// Shared helper; no AgendaAdapter instance is created on this path.
		DatabaseHelper dbh = DatabaseHelper.getInstance(context);
		
		Cursor results = null;
		
		try {
			// Keeps appointments whose start or end date falls between the given day and the day
			// after it, and drops those whose status type mnemonic is 'TOA', compared in upper
			// case.
			String where = DatabaseHelper.FormatSQL("((date(start) BETWEEN date(%1$s) AND date(%2$s)) OR (date(end) BETWEEN date(%1$s) AND date(%2$s))) AND appointmentstatustype_id NOT IN (SELECT appointmentstatustype_id FROM TBLAPPOINTMENTSTATUSTYPE WHERE UPPER(appointmentstatustype_mnemonic) = 'TOA') ", new Object[] { DateTime.FormatDateTimeDay(date), DateTime.FormatDateTimeDay(DateTime.AddDay(date)) });
			
			where = String.format("SELECT it.internalitem_id, row1, it.start, it.end, res.resourcetype FROM TBLITEM AS it INNER JOIN (SELECT resourcetype, appointment_id, internalitem_id FROM TBLAPPOINTMENTRESOURCE GROUP BY resourcetype, appointment_id, internalitem_id) AS res ON it.internalitem_id = res.internalitem_id WHERE %s AND it.employeecontract_id = %d ORDER BY it.start", where, employeeContractId);
			
			// The whole query was built with String.format above, so no further arguments are
			// passed.
			results = dbh.Select(where);

			// moveToFirst is false for no rows, which returns an empty list.
			if (results != null && results.moveToFirst()) {
				do {
					app = new Appointment();

					// Column 0 is the internal item ID, used for the client lookup below.
					app.setInternalitem_id(results.getLong(0));
					app.setTitle(results.getString(1));
					// Start and end are both parsed; a parse failure falls through to the catch
					// and ends the loop early.
					app.setAppointment_start(DateTime.ParseDateTime(results.getString(2)));
					app.setAppointment_end(DateTime.ParseDateTime(results.getString(3)));
					
					// Column 4 is the resource type from the grouped subquery, so an item with
					// several resource types is visited once per type.
					if (ResourceTypeAdapter.IsClient(results.getInt(4))) {
						// May return null, for example when no client is linked to the item.
						Integer clientId = AppointmentAdapter.GetClientID(context, app.getInternalitem_id());
						
						// The title is left as it is when no client ID is found.
						if (clientId != null) {
							Client client = ClientAdapter.getClient(clientId.intValue());
							
							// The suffix is added only when the client exists and has a non-blank
							// date of birth.
							if (client != null && !StringUtils.IsNullOrWhiteSpace(client.getDateOfBirthValue())) {
								// A title "T" becomes "T (value)", with the value taken as stored.
								app.setTitle(app.getTitle() + " (" + client.getDateOfBirthValue() + ")");
							}
						}
					}
					
					// Added with or without the suffix.
					items.add(app);
				} while (results.moveToNext());
			}

		} catch (Exception e) {
			// Errors are logged and the list built so far is returned.
			LogUtils.LogError(e.getMessage(), e);
		} finally {
			// Closes the cursor when the loop was cut short by an exception.
			if (results != null && !results.isClosed()) results.close();
		}
		return items;
	}

	/**
	 * Uses employee contract -1 and the current date.
	 */
	public AgendaAdapter(Context context) throws NullPointerException {
		// Delegates so that the null check and setup live in one place.
		this(context, -1, DateTime.CurrentDate());
	}

	/**
	 * Uses employee contract -1 for the given date.
	 */
	public AgendaAdapter(Context context, Date date) throws NullPointerException {
		this(context, -1, date);
	}

	/**
	 * Main constructor; all state used by the setters is set here.
	 */
	public AgendaAdapter(Context context, int employeeContractId, Date date) throws NullPointerException {
		// Thrown before any field is set, so a half-built adapter cannot exist.
		if (context == null) throw new NullPointerException();
		
		this.context = context;	
		this.employeeContractID = employeeContractId;
		// Truncated so that day comparisons in the delete filters are not affected by the time of
		// day.
		this.date = DateTime.getDate(date);
		this.dbh = DatabaseHelper.getInstance(context);
		// A new SyncAdapter per instance; queue checks and internal ID generation go through it.
		this.syncAdapter = new SyncAdapter(context);
		// The hash adapter receives the date exactly as passed, not the truncated copy stored
		// above.
		this.hashAdapter = new AgendaHashAdapter(context, employeeContractId, date);
	}

	/**
	 * Gives callers the same hash adapter the setters write to.
	 */
	public AgendaHashAdapter GetAgendaHashAdapter() {
		return hashAdapter;
	}
	
	/**
	 * Writes every section present in the hash map, in a fixed order. Agenda runs before
	 * AppointmentResources, which runs before Recorded, which runs before RecordedBarcodes,
	 * because each later setter looks up internal IDs written by the earlier ones. Throws
	 * DataException if any setter reported failure.
	 */
	public void insertDayView(JSONObject resultObj, String formType) throws Exception {		
		// Start time for the debug duration logged at the end.
		long startDate = new Date().getTime();		
		
		try {
			Map<String, String> hashes;
			
			// Held for all section writes, so two imports cannot interleave their transactions and
			// ID lookups.
			synchronized (lockObject) {
				// Only sections whose key appears in the returned map are written, and each key is
				// removed from the map as its section is handled.
				hashes = hashAdapter.ReadAgendaHashes(resultObj.optJSONArray("HashValues"));
				
				// hashes.remove both clears the key and hands its hash to the setter, which stores
				// it only after a successful write.
				if (hashes.containsKey("Agenda")) this.setAgenda(resultObj.optJSONArray("Agenda"), hashes.remove("Agenda"));
				// Must follow Agenda, because new resources take their internal item ID from the
				// TBLITEM row of the same appointment.
				if (hashes.containsKey("AppointmentResources")) this.setAppointmentResources(resultObj.optJSONArray("AppointmentResources"), hashes.remove("AppointmentResources"));
				// Must follow AppointmentResources, because recordings reuse the internal
				// recording and resource IDs reserved there.
				if (hashes.containsKey("Recorded")) this.setRecorded(resultObj.optJSONArray("Recorded"), hashes.remove("Recorded"));
				// Must follow Recorded, because each barcode resolves its recording's internal ID
				// from TBLRECORDED.
				if (hashes.containsKey("RecordedBarcodes")) this.setRecordedBarcodes(resultObj.optJSONArray("RecordedBarcodes"), hashes.remove("RecordedBarcodes"));				
				// Handled inline: the addresses are inserted and the hash is stored with no
				// success check of its own.
				if (hashes.containsKey("RecordedExpenseAddresses")) {RecordedExpenseAddressAdapter.InsertAddresses(resultObj.optJSONArray("RecordedExpenseAddresses")); hashAdapter.SetHash("RecordedExpenseAddresses", hashes.remove("RecordedExpenseAddresses"));}
				// Expenses run after their addresses have been inserted.
				if (hashes.containsKey("Expenses")) this.SetRecordedExpenses(resultObj.optJSONArray("Expenses"), hashes.remove("Expenses"));
				// Runs on every import, whether or not the address or expense keys were present.
				RecordedExpenseAddressAdapter.DeleteAddressOrphans();
				// Products are inserted before the Zops, and each hash is stored right after its
				// insert call.
				if (hashes.containsKey("ZopProducts")) {ZopProductAdapter.setZopProducts(context, resultObj.optJSONArray("ZopProducts")); hashAdapter.SetHash("ZopProducts", hashes.remove("ZopProducts"));}
				if (hashes.containsKey("Zops")) {ZopAdapter.setZops(context, resultObj.optJSONArray("Zops")); hashAdapter.SetHash("Zops", hashes.remove("Zops"));}
				// The schedule setters below replace rows by ID and store the hash even when the
				// array is empty.
				if (hashes.containsKey("Careschedules")) this.setCareschedule(resultObj.optJSONArray("Careschedules"), hashes.remove("Careschedules"));
				if (hashes.containsKey("ServiceSchedules")) this.setServiceSchedule(resultObj.optJSONArray("ServiceSchedules"), hashes.remove("ServiceSchedules"));
				if (hashes.containsKey("ServiceScheduleMoments")) this.setServiceScheduleMoment(resultObj.optJSONArray("ServiceScheduleMoments"), hashes.remove("ServiceScheduleMoments"));
				// The location setters below follow the same delete-then-insert pattern per ID.
				if (hashes.containsKey("Locations")) this.setLocations(resultObj.optJSONArray("Locations"), hashes.remove("Locations"));
				if (hashes.containsKey("LocationAddresses")) this.setLocationAddresses(resultObj.optJSONArray("LocationAddresses"), hashes.remove("LocationAddresses"));
				if (hashes.containsKey("LocationRooms")) this.setLocationRooms(resultObj.optJSONArray("LocationRooms"), hashes.remove("LocationRooms"));
				if (hashes.containsKey("ScheduleLocationRooms")) this.setLocationRoomSchedules(resultObj.optJSONArray("ScheduleLocationRooms"), hashes.remove("ScheduleLocationRooms"));
				if (hashes.containsKey("LocationInfoValues")) this.setLocationInfoValues(resultObj.optJSONArray("LocationInfoValues"), hashes.remove("LocationInfoValues"));				
				if (hashes.containsKey("LocationHours")) this.setLocationHours(resultObj.optJSONArray("LocationHours"), hashes.remove("LocationHours"));
				if (hashes.containsKey("LocationContacts")) this.setLocationContactPersons(resultObj.optJSONArray("LocationContacts"), hashes.remove("LocationContacts"));

				// Clients, contact persons and person addresses sit in the nested ClientsInfo
				// object. When it is missing or empty their keys stay in the map and those
				// sections are not written.
				if (!JSONUtils.isNullOrEmpty(resultObj, "ClientsInfo")) {
					JSONObject dayViewObj = resultObj.optJSONObject("ClientsInfo");

					// Reads from the nested object, not from the top-level result.
					if (hashes.containsKey("Clients")) this.setClients(dayViewObj.optJSONArray("Clients"), hashes.remove("Clients"));				
					if (hashes.containsKey("ContactPersons")) this.setContactPersons(dayViewObj.optJSONArray("ContactPersons"), hashes.remove("ContactPersons"));
					if (hashes.containsKey("PersonAddresses")) this.setPersonAddresses(dayViewObj.optJSONArray("PersonAddresses"), hashes.remove("PersonAddresses"));
				}
				
                // Notes, messages and care information are delegated to their own adapters.
                if (hashes.containsKey("ClientNotes")) this.setClientNotes(resultObj.optJSONArray("ClientNotes"), hashes.remove("ClientNotes"));
                if (hashes.containsKey("AppointmentMessages")) this.setAppointmentMessages(resultObj.optJSONArray("AppointmentMessages"), hashes.remove("AppointmentMessages"));
				// The only setter here that does not catch exceptions itself.
				if (hashes.containsKey("CareInformations")) this.setCareInformations(resultObj.optJSONArray("CareInformations"), hashes.remove("CareInformations"));

				// Status time and status cost
				if (hashes.containsKey("OverviewStatusTime")) this.SetOverviewWeekStatus(resultObj.optJSONObject("OverviewStatusTime"), hashes.remove("OverviewStatusTime"), 1);
				// The trailing argument is stored as charttype_id: 1 for the time overview, 2 for
				// the cost overview.
				if (hashes.containsKey("OverviewStatusCost")) this.SetOverviewWeekStatus(resultObj.optJSONObject("OverviewStatusCost"), hashes.remove("OverviewStatusCost"), 2);

				// AttachmentInfo
				if (hashes.containsKey("AttachmentInfo")) this.SetAttachmentInfo(resultObj.optJSONArray("AttachmentInfo"), hashes.remove("AttachmentInfo"));
				// The attachment setters store their hash only when the delegated write reports
				// success.
				if (hashes.containsKey("RecordedAttachments")) this.SetAttachmenRecordedInfo(resultObj.optJSONArray("RecordedAttachments"), hashes.remove("RecordedAttachments"));
				if (hashes.containsKey("ResourceAttachments")) this.SetAttachmentResourceInfo(resultObj.optJSONArray("ResourceAttachments"), hashes.remove("ResourceAttachments"));
				if (hashes.containsKey("ProductAttachments")) this.SetAttachmentProductInfo(resultObj.optJSONArray("ProductAttachments"), hashes.remove("ProductAttachments"));
				if (hashes.containsKey("ServiceContractAttachments")) this.SetAttachmentServiceContractInfo(resultObj.optJSONArray("ServiceContractAttachments"), hashes.remove("ServiceContractAttachments"));
				if (hashes.containsKey("AppointmentAttachments")) this.SetAttachmentAppointmentInfo(resultObj.optJSONArray("AppointmentAttachments"), hashes.remove("AppointmentAttachments"));

				// Contractors, ContractorEmails and ContractorPhoneNumbers
				if (hashes.containsKey("Contractors")) this.SetContractorInfo(resultObj.optJSONArray("Contractors"), hashes.remove("Contractors"));
				if (hashes.containsKey("ContractorEmails")) this.SetContractorEmailInfo(resultObj.optJSONArray("ContractorEmails"), hashes.remove("ContractorEmails"));
				if (hashes.containsKey("ContractorPhoneNumbers")) this.SetContractorPhoneNumberInfo(resultObj.optJSONArray("ContractorPhoneNumbers"), hashes.remove("ContractorPhoneNumbers"));

				// ExternalTasks, ExternalTaskInquirers, ExternalTaskAddresses, ExternalTaskAttachments, ExternalTaskComments
				if (hashes.containsKey("ExternalTasks")) this.SetExternalTasksInfo(resultObj.optJSONArray("ExternalTasks"), hashes.remove("ExternalTasks"));
				if (hashes.containsKey("ExternalTaskInquirers")) this.SetExternalTaskInquirers(resultObj.optJSONArray("ExternalTaskInquirers"), hashes.remove("ExternalTaskInquirers"));
				if (hashes.containsKey("ExternalTaskAddresses")) this.SetExternalTaskAddresses(resultObj.optJSONArray("ExternalTaskAddresses"), hashes.remove("ExternalTaskAddresses"));
				if (hashes.containsKey("ExternalTaskAttachments")) this.SetExternalTaskAttachments(resultObj.optJSONArray("ExternalTaskAttachments"), hashes.remove("ExternalTaskAttachments"));
				if (hashes.containsKey("ExternalTaskComments")) this.SetExternalTaskComments(resultObj.optJSONArray("ExternalTaskComments"), hashes.remove("ExternalTaskComments"));
				
				// Forms
				if (hashes.containsKey("Forms")) this.SetForms(resultObj.optJSONArray("Forms"), hashes.remove("Forms"));
				// formType is passed through as the sync-date argument of the recorded-forms
				// import.
				if (hashes.containsKey("RecordedForms")) this.SetRecordedForms(resultObj.optJSONArray("RecordedForms"), hashes.remove("RecordedForms"), formType);
				if (hashes.containsKey("ServiceForms")) this.SetServiceForms(resultObj.optJSONArray("ServiceForms"), hashes.remove("ServiceForms"));
				if (hashes.containsKey("ServiceContractForms")) this.SetServiceContractForms(resultObj.optJSONArray("ServiceContractForms"), hashes.remove("ServiceContractForms"));
				if (hashes.containsKey("ServiceScheduleForms")) this.SetServiceScheduleForms(resultObj.optJSONArray("ServiceScheduleForms"), hashes.remove("ServiceScheduleForms"));
			}
			
			// The setters catch their own exceptions, so this flag is the only place their
			// failures surface to the caller.
			if (!this.dataSucceeded) throw new DataException("The recieved data from the server could not be handled");
		} catch (Exception e) {
			// Logged here, then rethrown for the caller to handle.
			LogUtils.LogError(e.getMessage(), e);
			// Rethrown unchanged; the caller sees the same exception object.
			throw e;
		}
		
		// Reached only when every section succeeded.
		LogUtils.LogDebug("DayView Insert data completed: " + (new Date().getTime() - startDate) + "ms");
	}
	
	/**
	 * Upserts TBLITEM rows from the agenda array, matched by server appointment or recording ID,
	 * then deletes this contract's items for the date that the server no longer sends. Rows still
	 * in the sync queue are neither updated nor deleted. The hash is stored only when nothing for
	 * the day is left unsynced.
	 */
	private void setAgenda(JSONArray agenda, String hash)
	{
		// The outer try rethrows any Throwable through rethrow$, so checked exceptions escape
		// without a throws clause.
		try {
		
		// Start time for the duration log at the end.
		long start = new Date().getTime();
		
		// Both lists stay null when the array is empty, and they are passed as null to the
		// unsynced checks.
		List<Integer> appointmentIDs = null, recordedIDs = null;
    	// Becomes true as soon as any matched item is found in the queue, which blocks storing the
    	// hash.
    	boolean syncInProgress = false;

		try {
			// Nothing becomes permanent unless TransactionComplete is reached; the finally block
			// always calls EndTransaction.
			dbh.BeginTransaction();

            // A null or empty agenda means the day has no items, so the matching local items are
            // deleted outright.
            if(JSONUtils.isNullOrEmpty(agenda) ){

                // Removes this contract's items covering the date unless they have pending sync
                // entries or are referenced by recordings of resourcetype -1 or -2.
                dbh.Delete("TBLITEM",
                        "employeecontract_id = %1$d AND date(%2$s) BETWEEN date(start) AND date(IFNULL(date(end),'2099-12-31T23:59:59.999')) AND internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%3$s) ) GROUP BY internalitem_id) AND internalitem_id NOT IN (SELECT internalitem_id FROM TBLRECORDED WHERE resourcetype = -1 OR resourcetype = -2)",
                        new Object[]{employeeContractID, DateTime.FormatDateTime(date), SyncAdapter.SyncableStatusses});
            }
			else
				{
					// The halved length is only a starting capacity; the lists grow as needed.
					appointmentIDs = new ArrayList<Integer>(agenda.length()/2);
					recordedIDs = new ArrayList<Integer>(agenda.length()/2); 

					
					// Lookup that finds the existing internal ID for an element.
					String sql = "SELECT internalitem_id FROM TBLITEM AS i WHERE i.appointment_id = %1$s OR i.recorded_id = %2$s";

					Cursor cur = null;
					
					JSONObject agendaObject;
					Integer appointmentID, recordedID;

					// Reused for every element. Every column is put on each pass, so no value is
					// carried over from the previous element.
					ContentValues vt = new ContentValues();
					
					// Elements are processed in array order; each one is either updated in place
					// or inserted.
					for (int i = 0; i< agenda.length(); i++)
					{
						
						agendaObject = agenda.optJSONObject(i);
						
						// optInteger yields null when the key is missing, and null IDs are not
						// added to the lists used by the orphan delete.
						appointmentID 	= JSONUtils.optInteger(agendaObject, "AppointmentID");
						recordedID 		= JSONUtils.optInteger(agendaObject, "RecordedID");

						// Either ID may be null; the lookup matches a row on whichever one it
						// holds.
						Object[] params = new Object[] { appointmentID, recordedID };
						
						if (appointmentID != null){
							appointmentIDs.add(appointmentID);														
						}

						if (recordedID != null){
							recordedIDs.add(recordedID);							
						}
						
						// Reads the same element again; every column is taken from it.
						JSONObject agendaItem = agenda.optJSONObject(i);
						
						// Rows are always tagged with this adapter's contract, so the orphan
						// delete only ever touches that contract's rows.
						vt.put("employeecontract_id", employeeContractID);
						vt.put("appointment_id", appointmentID);
						vt.put("recorded_id", recordedID);
						vt.put("row1", JSONUtils.optString(agendaItem, "Row1"));
						vt.put("row2", JSONUtils.optString(agendaItem, "Row2"));
						vt.put("row3", JSONUtils.optString(agendaItem, "Row3"));
                        // getBoolean and the getInt calls below throw when their key is missing.
                        // The whole section then fails and rolls back.
                        vt.put("addresskeyinformation_needed", agendaItem.getBoolean("AddressKeyInformationNeeded"));
						vt.put("addresskeyinformation_description", JSONUtils.optString(agendaItem, "AddressKeyInformationDescription"));
						vt.put("start", JSONUtils.optString(agendaItem, "Start"));
						vt.put("end", JSONUtils.optString(agendaItem, "End"));
						// Priority may be null; GetAgendaList turns a blank priority into 0.
						vt.put("priority", JSONUtils.optInteger(agendaItem, "Priority"));
						vt.put("activity_ids", JSONUtils.optString(agendaItem, "Activities"));
						// Required; a missing status type aborts the section.
						vt.put("appointmentstatustype_id", agendaItem.getInt("AppointmentStatusTypeID"));

						vt.put("valid_type", agendaItem.getInt("IsValidType"));
						vt.put("has_alternative_address", agendaItem.getInt("HasAlternativeAddress"));
						vt.put("original_times", JSONUtils.optString(agendaItem, "OriginalTimes"));
						
						
						vt.put("longitude", JSONUtils.optString(agendaItem, "Longitude"));
						vt.put("latitude", JSONUtils.optString(agendaItem, "Latitude"));
						
						vt.put("created_by", JSONUtils.optInteger(agendaItem, "CreatedBy"));
						vt.put("item_action", JSONUtils.optInteger(agendaItem, "ActionType"));
						vt.put("subject", JSONUtils.optString(agendaItem, "Subject"));
						vt.put("content", JSONUtils.optString(agendaItem, "Content"));
						
						// Stored as 1 or 0; when the key is missing the default "false" gives 0.
						int isWeekPlanning = BooleanUtils.isTrue(JSONUtils.optString(agendaItem, "IsWeekPlanning", "false")) ? 1 : 0;
						vt.put("isweekplanning", isWeekPlanning);
						
						// found tells the branch below whether to update or insert.
						int id = 0;
						boolean found = false;
				    	// Inner try so the lookup cursor is always closed before the next element.
				    	try{
					    	// Returns the first TBLITEM row that shares either server ID.
					    	cur = dbh.Select(sql, params);
					    	
					    	// Only the first match is used.
					    	if(cur != null && cur.moveToNext())
					    	{
					    		id = cur.getInt(0);
					    		found = true;
					    	}
					    	else{
					    		found = false;
					    	}

				    	}
				    	catch(Exception e)
				    	{
				    		throw e;
				    	}
				    	finally{
				    		
				    		// Closing here keeps at most one cursor open per element.
				    		if(cur != null)
				    		{
				    			if(!cur.isClosed())
				    				cur.close();
				    		}
				    		cur = null;
				    		
				    	}
				    	
				    	// Existing rows keep their internal ID; new rows get one from the sync
				    	// adapter.
				    	if (found){
				    		
				    		// Only this direct queue check feeds syncInProgress; the wider check
				    		// below affects only whether the row is updated.
				    		boolean inSync = syncAdapter.IsItemInQueueStatus(id);
				    		// Once set, it stays true for the rest of the loop.
				    		syncInProgress |= inSync;
				    		// When the item itself is not queued, its recordings and resources are
				    		// checked too.
				    		if(!inSync){
				    			inSync = AppointmentIsInSync(id, false);
				    		}
				    		
				    		// Put even when the update is skipped, which keeps the values complete
				    		// for this element.
				    		vt.put("internalitem_id", id);
				    		
				    		// Queued items keep their local values so that pending changes are not
				    		// overwritten.
				    		if (!inSync)
					    	{
						    	// Updates by internal ID, never by server ID.
						    	dbh.Update("TBLITEM", vt, "internalitem_id = %d", id);
					    	}
						    else
						    {
						    	// The skipped update is only logged; the loop continues.
						    	LogUtils.LogWtf("!!!! Tried to update TBLITEM item still in sync !!!! ");  
						    	
						    }
				    	}
				    	else
				    	{
				    		// New internal IDs are drawn from the "Appointment" sequence.
				    		vt.put("internalitem_id", syncAdapter.NewInternalId("Appointment"));
				    		dbh.InsertOrThrow("TBLITEM", vt);
				    	}

					}

                    // Copies taken before the placeholder -1 values are added below.
                    List<Integer> amids = new ArrayList<Integer>();
                    amids.addAll(appointmentIDs);

                    List<Integer> remids = new ArrayList<Integer>();
                    remids.addAll(recordedIDs);

                    // keep the NOT IN lists of the delete query non-empty
                    if(appointmentIDs.size() == 0){
                        appointmentIDs.add(-1);
                    }

                    if(recordedIDs.size() == 0){
                        recordedIDs.add(-1);
                    }

                    // Removes this contract's items covering the date whose server appointment or
                    // recording ID is missing from the received lists, skipping queued items and
                    // those referenced by recordings of resourcetype -1 or -2.
                    dbh.Delete("TBLITEM",
                            "employeecontract_id = %1$d AND date(%2$s) BETWEEN date(start) AND date(IFNULL(date(end),'2099-12-31T23:59:59.999')) AND ((appointment_id IS NOT NULL AND appointment_id NOT IN(%3$s)) OR (recorded_id IS NOT NULL AND recorded_id NOT IN(%4$s))) AND internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%5$s) ) GROUP BY internalitem_id)  AND internalitem_id NOT IN (SELECT internalitem_id FROM TBLRECORDED WHERE resourcetype = -1 OR resourcetype = -2)",
                            new Object[]{employeeContractID, DateTime.FormatDateTimeDay(date), appointmentIDs,
                            recordedIDs, SyncAdapter.SyncableStatusses});

					
				}
				
                // The hash is kept back while anything is unsynced, so the server sends the agenda
                // again on the next import.
                if (!syncInProgress && !HasUnsyncedAppointments(appointmentIDs) && !HasUnsyncedRecorded(recordedIDs))
	    		{
						// Stored inside the transaction, so it rolls back together with the rows.
						hashAdapter.SetHash("Agenda", hash);
	    		}

				// Marks the transaction for commit; EndTransaction in the finally block ends it.
				dbh.TransactionComplete();		
				
				// Leaves the flag unchanged; only the catch below can clear it.
				dataSucceeded &= true; 
				
			
			
		} 
		catch (Exception e) {
			// Failures are logged and reported through dataSucceeded rather than thrown.
			LogUtils.LogError(e.getMessage(), e);
			dataSucceeded = false;
		}
		finally
		{
			// Runs on both success and failure, so the transaction is always ended.
			dbh.EndTransaction();			

		}
		
		// End time for the duration log.
		long end = new Date().getTime();
		LogUtils.LogDebug("setAgenda data completed: " + ((end - start) + "ms"));
		} catch (Throwable thrown) {
			// Rethrows whatever reached the outer catch without wrapping it.
			throw rethrow$(thrown);
		}
	}
	
	/***
	 * Checks if the Appointment, or one of its resource recordings or resources, is in the Sync queue.
	 * @param internalItemID internal id of the Appointment or AppointmentResource
	 * @param isAppointmentResource true if internalItemID belongs to an AppointmentResource
	 * @return true if the Object is in the Queue and false if it is not
	 */
	private boolean AppointmentIsInSync(int internalItemID, boolean isAppointmentResource)
	{
		// A resource's internal ID is first mapped to its appointment's internal ID, so the checks
		// below always start from the appointment.
		int appointmentIDref = isAppointmentResource ? AppointmentAdapter.getAppointmentInternalIDFromAppointmentResourceInternalID(context, internalItemID): internalItemID;
		
		 // The cheapest check runs first: the appointment itself.
		 if(syncAdapter.IsItemInQueueStatus(appointmentIDref))
	     {
	            return true;
	     }
	     else
	     {
	            // Then each recording linked to the appointment; the first queued one ends the
	            // search.
	            List<Integer> recordedIDs = AppointmentAdapter.getResourceRecordings(context, appointmentIDref);
	            // A null or empty list skips this check.
	            if(recordedIDs != null && recordedIDs.size() > 0)
	            {
	                   for (int i = 0; i < recordedIDs.size();i++ )
	                   {
	                         if(syncAdapter.IsItemInQueueStatus(recordedIDs.get(i)))
	                         {
	                                return true;
	                         }
	                   }
	            }

	            // Then each resource of the appointment, in the same way.
	            List<Integer> appResourceIDs = AppointmentAdapter.getResources(context, appointmentIDref);
	            if(appResourceIDs != null && appResourceIDs.size() > 0)
	            {
	                   for (int i = 0; i < appResourceIDs.size();i++ )
	                   {
	                         if(syncAdapter.IsItemInQueueStatus(appResourceIDs.get(i)))
	                         {
	                                return true;
	                         }
	                   }
	            }

	            // Reached only when none of the three checks found a queued entry.
	            return false;
	     }
	}
	
	/**
	 * Upserts appointment resources keyed by server ID, giving them internal item, resource and
	 * recording IDs. Queued rows are left alone, then orphans for the date are removed. The hash
	 * is stored only when nothing is queued or unsynced.
	 */
	private void setAppointmentResources(JSONArray resources, String hash){
		try {
		
		long start = new Date().getTime();
		// Stays null when the array is empty, and is passed as null to the unsynced check.
		List<Integer> appResIDs = null;

        // Becomes true when any matched resource's item is directly queued.
        boolean syncInProgress = false;
        // One cursor variable serves both lookups in the loop; each use closes the previous one
        // first.
        Cursor cur = null;
		
		try
		{
			// Nothing is committed unless TransactionComplete is reached.
			dbh.BeginTransaction();
			// No resources received: stale rows for the date are deleted instead of upserted.
			if(JSONUtils.isNullOrEmpty(resources))
            {
				// %2$s is the formatted date and %3$s the syncable result codes. Because of the
				// OR, rows whose item no longer exists in TBLITEM are deleted whatever their sync
				// state.
				dbh.Delete("TBLAPPOINTMENTRESOURCE",
						"internalitem_id NOT IN(SELECT internalitem_id FROM TBLITEM) OR (date(%2$s) BETWEEN date(appointmentresource_start) AND date(IFNULL(appointmentresource_end,'2099-12-31T00:00:00.000')) AND internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%3$s) ) GROUP BY internalitem_id) AND internalrecorded_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%3$s)) GROUP BY internalitem_id))",
						new Object[]{employeeContractID, DateTime.FormatDateTime(date), SyncAdapter.SyncableStatusses});
            }
            else
            {
                // Exactly one ID is added per element, so the NOT IN list in the orphan delete is
                // never empty here.
                appResIDs = new ArrayList<Integer>(resources.length());

                //TODO kan hier de neerwaartse select ook in?
                String selectSQL = "SELECT internalitem_id, internalresource_id, internalrecorded_id FROM TBLAPPOINTMENTRESOURCE WHERE appointmentresource_id = %d";

                // Reused across elements; the two recording columns are removed on each pass
                // because only some paths set them.
                ContentValues vt = new ContentValues();

                for (int i = 0; i < resources.length(); i++) {
                    try {

                        // getJSONObject throws on a non-object element, which aborts the whole
                        // section.
                        JSONObject appResObject = resources.getJSONObject(i);

                        // Required; it is also collected for the orphan delete.
                        int appResourceID = appResObject.getInt("ID");
                        appResIDs.add(appResourceID);
                        int appointmentID = appResObject.getInt("AppointmentID");
                        // Optional; null means the resource has no recording.
                        Integer recordingID = JSONUtils.optInteger(appResObject, "RecordedID");
                        // Without these removals, a recording ID left over from the previous
                        // element would be written to this one.
                        vt.remove("recorded_id");
                        vt.remove("internalrecorded_id");

                        // Server IDs are put on every pass; internal IDs depend on the branch
                        // below.
                        vt.put("appointment_id", appointmentID);
                        vt.put("appointmentresource_id", appResourceID);
                        vt.put("resource_id", appResObject.getInt("ResourceID"));
                        vt.put("resourcetype", appResObject.getInt("ResourceTypeID"));

                        // Start is required and End is optional.
                        vt.put("appointmentresource_start", appResObject.getString("Start"));
                        // optString can yield null, which stores NULL for an open-ended resource.
                        vt.put("appointmentresource_end", JSONUtils.optString(appResObject, "End"));

                        vt.put("backoffice_id", JSONUtils.optString(appResObject, "BackOfficeId"));


                        // Set when a local row already exists; it stops the insert path below.
                        boolean update = false;

                        // Releases the previous element's cursor before reusing the variable.
                        if (cur != null) {
                            if (!cur.isClosed()) cur.close();
                        }
                        // Looks for internal IDs already assigned to this server resource ID.
                        cur = dbh.Select(selectSQL, appResourceID);

                        // A null cursor counts as not found and leads to an insert.
                        if (cur != null) {
                            // Existing row: its internal IDs are reused and its columns are
                            // updated.
                            if (cur.moveToNext()) {
                                int internalItemID = cur.getInt(0);
                                int internalResourceID = cur.getInt(1);

                                // The direct queue check on the item is what feeds syncInProgress.
                                boolean inSync = syncAdapter.IsItemInQueueStatus(internalItemID);
                                syncInProgress |= inSync;
								
                                // Existing internal IDs are reused, so references held by other
                                // tables stay valid.
                                vt.put("internalitem_id", internalItemID);
                                vt.put("internalresource_id", internalResourceID);

                                // The recording columns are written only when the server sends a
                                // recording.
                                if (recordingID != null) {
                                    vt.put("recorded_id", recordingID);

                                    // When the row already has an internal recording ID, the
                                    // column is left out of the values, so the update keeps the
                                    // stored ID.
                                    if (cur.isNull(2)) {
                                        if (cur != null) {
                                            if (!cur.isClosed()) cur.close();
                                        }

                                        // A new internal recording ID from the
                                        // "AppointmentResource" sequence, taken only when none was
                                        // stored.
                                        long internalRecordingID = syncAdapter.NewInternalId("AppointmentResource");
                                        vt.put("internalrecorded_id", internalRecordingID);
                                    }

                                    if (cur != null) {
                                        if (!cur.isClosed()) cur.close();
                                    }

                                } else {
                                    // No recording from the server clears both recording columns
                                    // on the stored row.
                                    vt.putNull("recorded_id");
                                    vt.putNull("internalrecorded_id");
                                }

                                // The wider check covers the appointment's recordings and
                                // resources as well.
                                if(!inSync){
                                    inSync = AppointmentIsInSync(internalItemID, false);
                                }

                                if (cur != null) {
                                    if (!cur.isClosed()) cur.close();
                                }

                                // Rows in the queue keep their pending local values.
                                if (!inSync) {
                                    // Matched by both internal IDs, which together identify the
                                    // stored row.
                                    dbh.Update("TBLAPPOINTMENTRESOURCE", vt, "internalitem_id = %1$d AND internalresource_id = %2$d", new Object[]{internalItemID, internalResourceID});
                                } else {
                                    // The skipped update is only logged.
                                    LogUtils.LogWtf("Critical", "!!!! Tried to update appointment resource still in sync !!!! ");
                                }
                                // Set even when the update was skipped, so a queued row is never
                                // inserted a second time.
                                update = true;
                            }
                        }

                        // New server resource: its internal IDs are built here and a row is
                        // inserted.
                        if (!update) {
                            if (cur != null) {
                                if (!cur.isClosed()) cur.close();
                            }

                            // Reuses the internal ID of the TBLITEM row written by setAgenda for
                            // this appointment, so the resource joins to its appointment.
                            cur = dbh.Select("SELECT internalitem_id FROM TBLITEM AS i WHERE i.appointment_id = %1$s OR i.recorded_id = %2$s", new Object[]{appointmentID, null});
                            long internalItemID;

                            // When no item matches, a fresh ID is used and the resource has no
                            // item row yet.
                            if (cur != null && cur.moveToNext()) {
                                internalItemID = cur.getInt(0);
                            } else {
                                // New internal item ID from the "AppointmentResource" sequence.
                                internalItemID = syncAdapter.NewInternalId("AppointmentResource");

                            }

                            // Set on both paths before the cursor is closed.
                            vt.put("internalitem_id", internalItemID);

                            if (cur != null) {
                                if (!cur.isClosed()) cur.close();
                            }

                            // Every new resource gets a new internal resource ID; setRecorded
                            // later copies it onto its recordings.
                            long internalResourceID = syncAdapter.NewInternalId("InternalAppointmentResource");
                            vt.put("internalresource_id", internalResourceID);

                            // A recording on a new resource also gets a fresh internal recording
                            // ID, from the "Recorded" sequence.
                            if (recordingID != null) {
                                vt.put("recorded_id", recordingID);
                                // setRecorded finds this reserved ID through
                                // TBLAPPOINTMENTRESOURCE and reuses it for the recording row.
                                long internalRecordingID = syncAdapter.NewInternalId("Recorded");
                                vt.put("internalrecorded_id", internalRecordingID);
                            }

							// InsertOrThrow aborts the section on a constraint failure.
							dbh.InsertOrThrow("TBLAPPOINTMENTRESOURCE", vt);
                        }
                    } catch (Exception ex) {
                        // Rethrown to the outer catch, which rolls back the whole section.
                        throw ex;
                    }
                }
				
				// Deletes only rows for which every condition holds: item missing, active on the
				// date, server ID not received, and no pending sync on the item or its recording.
				dbh.Delete("TBLAPPOINTMENTRESOURCE",
						"internalitem_id NOT IN(SELECT internalitem_id FROM TBLITEM) AND date(%1$s) BETWEEN date(appointmentresource_start) AND date(IFNULL(appointmentresource_end,'2099-12-31T00:00:00.000')) AND appointmentresource_id NOT IN (%2$s) AND internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%3$s) ) GROUP BY internalitem_id) AND internalrecorded_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%3$s)) GROUP BY internalitem_id)",
						new Object[]{DateTime.FormatDateTimeDay(date), appResIDs, SyncAdapter.SyncableStatusses});
            }

            // appResIDs is null after the empty-array branch.
            if(!syncInProgress && !HasUnsyncedAppointmentResources(appResIDs)){
                hashAdapter.SetHash("AppointmentResources", hash);
            }
					
            // Reached only when no exception was thrown, so the hash and rows commit together.
            dbh.TransactionComplete();
				

            // Leaves the flag unchanged.
            dataSucceeded &= true;
		}
		catch(Exception e)
		{
			LogUtils.LogError(e.getMessage(), e);
			dataSucceeded = false;
			
		}
		finally{
			// Closes the last cursor if an exception left it open.
			if(cur != null){
				if(!cur.isClosed()) cur.close();
			}

			// Ends the transaction on both success and failure.
			dbh.EndTransaction();	        

			long end = new Date().getTime();
			LogUtils.LogDebug("setAppointmentResources data completed: " + ((end - start) + "ms"));
		}
		} catch (Throwable thrown) {
			// Rethrows anything that reached the outer catch, unchecked.
			throw rethrow$(thrown);
		}
	}

	/**
	 * Generic throw helper: the unchecked cast lets any Throwable, checked ones included, leave a
	 * method that declares none. The method never returns; its return type only lets callers write
	 * `throw rethrow$(...)` so the compiler sees the path end.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Upserts recordings keyed by server recording ID, then deletes recordings for the date that
	 * the server no longer sends. Each new recording reuses an internal ID reserved by setAgenda
	 * or setAppointmentResources when one exists. The hash is stored only when nothing is queued.
	 */
	private void setRecorded(JSONArray data, String hash) {
		long loadTime = new Date().getTime();
		// One cursor variable is reused for all lookups; each use closes the previous one.
		Cursor cursor = null;

		try
		{
			// Nothing is committed unless TransactionComplete is reached.
			dbh.BeginTransaction();
			
			String sql;
			ContentValues cont;
			
			// Stays null when the array is empty, and is passed as null to HasUnsyncedRecorded.
			List<Integer> recorded_ids = null;
			
			// Set when an existing recorded item is still queued for sync
			boolean inQueue = false;
			
			// No recordings received: stale recordings for the date are deleted.
			if (JSONUtils.isNullOrEmpty(data)) {
				// Recordings of resourcetype -1 and -2 are never deleted here, and neither are
				// recordings with pending sync entries.
				sql = "resourcetype != -1 AND resourcetype != -2 AND ((" +
						"( internalitem_id NOT IN(SELECT internalitem_id FROM TBLITEM) AND " +
						"internalitem_id NOT IN(SELECT internalrecorded_id FROM TBLAPPOINTMENTRESOURCE where internalrecorded_id IS NOT NULL)) " +
						"OR ( internalitem_id IN (SELECT i.internalitem_id FROM TBLITEM AS i WHERE employeecontract_id = %1$d AND date(%2$s) BETWEEN date(i.start) AND date(IFNULL(i.end, '2099-12-31T00:00:00'))) " +
						"OR internalitem_id IN (SELECT i.internalitem_id FROM TBLAPPOINTMENTRESOURCE AS ar INNER JOIN TBLITEM AS i ON i.internalitem_id = ar.internalitem_id WHERE i.employeecontract_id = %1$d AND date(%2$s) BETWEEN date(i.start) AND date(IFNULL(i.end, '2099-12-31T00:00:00'))) )) " +
						"AND date(%2$s) BETWEEN date(recorded_start) AND date(IFNULL(recorded_end,'2099-12-31T00:00:00.000')) AND internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC " +
						"WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%3$s) ) GROUP BY internalitem_id))";
			
			
				// Arguments fill %1$d with the contract, %2$s with the date and %3$s with the
				// syncable result codes.
				dbh.Delete("TBLRECORDED", 
					sql, employeeContractID, DateTime.FormatDateTime(date), SyncAdapter.SyncableStatusses);
			}
			else
			{
				// One server ID per element, which keeps the NOT IN list of the later delete
				// non-empty.
				recorded_ids = new ArrayList<Integer>(data.length());
				
				// Reused for every element; internalresource_id is reset to NULL on each pass
				// before it may be set again.
				cont = new ContentValues();

				for (int i =0; i<data.length(); i++) {

					// A non-object element throws and aborts the section.
					JSONObject rec = data.getJSONObject(i);
				

					// Required; it is collected for the orphan delete.
					int recordedID = rec.getInt("ID");			
					recorded_ids.add(recordedID);

					// Optional server ID of the appointment resource that owns this recording.
					Integer appointmentID = JSONUtils.optInteger(rec, "AppointmentResourceID");

					// Reads the same element again; all remaining columns come from it.
					JSONObject itm = data.optJSONObject(i);

					cont.put("recorded_id", recordedID);
					cont.put("resource_id", JSONUtils.optInteger(itm, "ResourceID"));
					cont.put("appointmentresource_id", appointmentID);
					// The small numeric columns are read as bytes.
					cont.put("resourcetype", JSONUtils.optByte(itm, "ResourceTypeID"));
					// Status type and team are required; missing keys abort the section.
					cont.put("appointmentstatustype_id", itm.getInt("AppointmentStatusTypeID"));
					cont.put("recorded_start", JSONUtils.getString(itm, "Start"));
					cont.put("recorded_end", JSONUtils.optString(itm, "End"));
					cont.put("recorded_remark", JSONUtils.optString(itm, "Remark"));
					cont.put("recorded_used_method", JSONUtils.optByte(itm, "UsedMethod"));
					cont.put("recorded_used_device", JSONUtils.optByte(itm, "UsedDevice"));
					cont.put("team_id", itm.getInt("TeamID"));
					// Cleared for each element; it is set again below only when a value is known.
					cont.putNull("internalresource_id");
					
					// Activities are stored in the form the server sends them.
					cont.put("recorded_activities", JSONUtils.optString(itm, "RecordedActivities"));

					// Releases the previous element's cursor before the lookup.
					if(cursor != null && !cursor.isClosed())
					{
						cursor.close();
					}

					//Does the item exists?
					cursor = dbh.Select("SELECT internalitem_id, internalresource_id FROM TBLRECORDED WHERE recorded_id = %1$d", recordedID);
				

					//Update existing item
					if(cursor != null && cursor.moveToNext())
					{
						// Existing recording: its internal ID is reused.
						int itemID = cursor.getInt(0);
						
						// The direct check feeds inQueue before itemInQueue is replaced below.
						boolean itemInQueue = syncAdapter.IsItemInQueueStatus(itemID);
						inQueue |= itemInQueue;
						
						// The update is keyed by this internal ID.
						cont.put("internalitem_id", itemID);
						
						// Keeps an existing internal resource ID; otherwise the NULL set above is
						// written.
						if (!cursor.isNull(1)) {
							cont.put("internalresource_id", cursor.getInt(1));
						}
						
						// For a recording on an appointment resource, the wider appointment check
						// replaces the direct result as the gate for the update.
						if(appointmentID != null) {
							itemInQueue = AppointmentIsInSync(appointmentID, true);
						}
						
						
						// A queued recording keeps its local values.
						if(!itemInQueue)
						{
							// Updated by internal ID.
							dbh.Update("TBLRECORDED", cont, "internalitem_id = %d", itemID);
						}
						else {
							LogUtils.LogWtf("!!!! Tried to update recorded still in sync !!!! ");
						}
					}
					else
					{

						// Closes the cursor before the reservation lookup reuses the variable.
						if (cursor!=null && !cursor.isClosed())
						{
							cursor.close();
						}

						// Looks for an internal ID already reserved for this server recording in
						// TBLITEM or TBLAPPOINTMENTRESOURCE, so that existing references point at
						// the new row.
						cursor = dbh.Select("SELECT i.internalitem_id FROM TBLITEM AS i WHERE i.recorded_id IS NOT NULL AND i.recorded_id = %1$s " + 
								"UNION SELECT ar.internalrecorded_id FROM TBLAPPOINTMENTRESOURCE AS ar WHERE ar.recorded_id IS NOT NULL AND ar.recorded_id = %1$s", recordedID);
					
						// Stays 0 only until one of the branches below sets it.
						long internalID = 0;
						
						// No cursor, no row or a NULL reservation leads to a fresh ID from the
						// "Recorded" sequence.
						if (cursor == null || !cursor.moveToNext() || cursor.isNull(0)) {
							internalID = syncAdapter.NewInternalId("Recorded");
						}
						else
						{
							// Reuses the reserved ID.
							internalID = cursor.getInt(0);
						}

						// Set before the resource checks, which may still cancel the insert.
						cont.put("internalitem_id", internalID);

						// Set when the owning resource or its internal resource is queued.
						boolean skipInsert = false;

						// Recordings not tied to an appointment resource are inserted directly.
						if (appointmentID != null) {

							if(cursor != null && !cursor.isClosed())
							{
								cursor.close();
							}
							
							//Check if the appointment resource is still in sync with the server
							skipInsert = AppointmentIsInSync(appointmentID, true);
							
							// Continues only when the owning appointment is not in the queue.
							if (!skipInsert) {
								
								//Look up the internal resource of the appointment resource
								cursor = dbh.Select("SELECT internalresource_id FROM TBLAPPOINTMENTRESOURCE WHERE appointmentresource_id = %d",
										appointmentID);
								
								// Proceeds only when the resource row exists and has an internal
								// resource ID.
								if(cursor != null && cursor.moveToNext() && !cursor.isNull(0)){
									
									// Links the recording to the resource's internal resource ID.
									cont.put("internalresource_id", cursor.getLong(0));
									
									//Check if item is still in sync with server
									long proxitm = cursor.getLong(0);
									
									//Still in the sync queue, so the insert is skipped
									if (syncAdapter.IsItemInQueueStatus(proxitm)) {
										// The insert is skipped while the internal resource is
										// queued.
										LogUtils.LogWtf("!!!! ==== Error, trying to update internal prox item in queue ==== !!!! ");
										// Prevents the insert below for this element.
										skipInsert = true;
									}
									else {
										//delete it from local DB
										dbh.Delete("TBLRECORDED", "appointmentresource_id = %1$d", appointmentID);
									}
									
								}
							}
							else {
								// Logged when the owning appointment is queued; the insert is
								// skipped.
								LogUtils.LogWtf("!!!! ==== Error, trying to insert recording for deleted appointment resource recorded ==== !!!!");
							}
						}
						

						// Reached with skipInsert false for unowned recordings, and for owned ones
						// that passed the queue checks.
						if (!skipInsert) {
							// InsertOrThrow aborts the section on a constraint failure.
							dbh.InsertOrThrow("TBLRECORDED", cont);
						}
					}

					// Closes the cursor at the end of each element.
					if (cursor!=null && !cursor.isClosed()) 
						cursor.close();
				}
				
				
				// Same filter as the empty-array delete, plus `recorded_id NOT IN` the received
				// IDs; %4$s takes the syncable result codes.
				sql = "resourcetype != -1 AND resourcetype != -2 AND ((( internalitem_id NOT IN(SELECT internalitem_id FROM TBLITEM) " +
						"AND internalitem_id NOT IN(SELECT internalrecorded_id FROM TBLAPPOINTMENTRESOURCE where internalrecorded_id IS NOT NULL)) " +
						"OR ( internalitem_id IN (SELECT i.internalitem_id FROM TBLITEM AS i WHERE employeecontract_id = %1$d AND date(%2$s) BETWEEN date(i.start) AND date(IFNULL(i.end, '2099-12-31T00:00:00'))) " +
						"OR internalitem_id IN (SELECT i.internalitem_id FROM TBLAPPOINTMENTRESOURCE AS ar INNER JOIN TBLITEM AS i ON i.internalitem_id = ar.internalitem_id WHERE i.employeecontract_id = %1$d AND date(%2$s) BETWEEN date(i.start) AND date(IFNULL(i.end, '2099-12-31T00:00:00'))) )) " +
						"AND date(%2$s) BETWEEN date(recorded_start) AND date(IFNULL(recorded_end,'2099-12-31T00:00:00.000')) AND recorded_id NOT IN(%3$s) AND internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC " +
						"WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%4$s) ) GROUP BY internalitem_id))";
				
				// The date is formatted with FormatDateTimeDay here, while the empty-array delete
				// uses FormatDateTime.
				dbh.Delete("TBLRECORDED", 
						sql, employeeContractID, DateTime.FormatDateTimeDay(date), recorded_ids, SyncAdapter.SyncableStatusses);
			}
			
			
			// Only the direct queue checks feed inQueue.
			if (!inQueue) {
				// Also holds back the hash while recordings outside the received list still have
				// sync rows.
				if (!HasUnsyncedRecorded(recorded_ids)){
					hashAdapter.SetHash("Recorded", hash);
				}
			}
	
			// Reached only when no exception was thrown.
			dbh.TransactionComplete();
			
			// Leaves the flag unchanged.
			dataSucceeded = dataSucceeded && true;
		}
		catch(Exception ex)
		{
			// Logged at the wtf level; the flag makes insertDayView throw.
			LogUtils.LogWtf(ex.getMessage(), ex);
			dataSucceeded = false;
		}
		finally
		{
			// Closes a cursor left open by an exception.
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			
			// Ends the transaction on both paths.
			dbh.EndTransaction();

			LogUtils.LogDebug("setRecorded data completed: " + (new Date().getTime() - loadTime) + "ms");
		}
	}
	
	
	/**
	 * Replaces the day's recorded barcodes: deletes those missing from the received list, updates
	 * existing ones unless queued, and inserts new ones through BarcodeAdapter. The hash is stored
	 * only when no matched barcode is queued.
	 */
	private void setRecordedBarcodes(JSONArray itemsData, String hash) {
		
		long loadTime = new Date().getTime();
		Cursor cursor = null;
		
		try
		{
			// Becomes true when any existing barcode is in the queue.
			boolean inQueue = false;
			// Holds the parsed barcodes for the upsert pass, which runs after the deletes.
			List<RecordedBarcode> recordedbarcodes = new ArrayList<RecordedBarcode>();
			// Nothing is committed unless TransactionComplete is reached.
			dbh.BeginTransaction();
			
			// No barcodes received: every barcode for the day that has no pending sync entry is
			// removed, by both join paths.
			if (JSONUtils.isNullOrEmpty(itemsData)) {
				//Clean all
				dbh.Delete("TBLRECORDEDBARCODE",
						"recorded_internalitem_id IN (SELECT rec.internalitem_id FROM TBLRECORDED AS rec " +
						" INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON rec.internalresource_id = apres.internalresource_id" +
						" INNER JOIN TBLITEM AS it ON it.internalitem_id = apres.internalitem_id"+
						" WHERE (DATE(it.start) BETWEEN DATE(%1$s) AND DATE(%2$s) OR DATE(it.end) BETWEEN DATE(%1$s) AND DATE(%2$s))) " +
						"AND internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR " +
						"sync_result_code IN (%3$s) ) GROUP BY internalitem_id)",
						DateTime.FormatDateTime(date),
						DateTime.FormatDateTime(DateTime.AddDays(date, 1)),						
						SyncAdapter.SyncableStatusses);
				
				// Second path: recordings joined straight to their item rather than through an
				// appointment resource.
				dbh.Delete("TBLRECORDEDBARCODE",
						"recorded_internalitem_id IN (SELECT rec.internalitem_id FROM TBLRECORDED AS rec INNER JOIN TBLITEM AS it ON it.internalitem_id = rec.internalitem_id " +
						"WHERE (DATE(it.start) BETWEEN DATE(%1$s) AND DATE(%2$s) OR DATE(it.end) BETWEEN DATE(%1$s) AND DATE(%2$s))) " +
						"AND internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR " +
						"sync_result_code IN (%3$s) ) GROUP BY internalitem_id)",
						DateTime.FormatDateTime(date),
						DateTime.FormatDateTime(DateTime.AddDays(date, 1)),
						SyncAdapter.SyncableStatusses);
			}
			else
			{
				// Server barcode IDs collected alongside the escaped string built below.
				List<Object> barcode_ids = new ArrayList<Object>(itemsData.length());
				// Builds the escaped, comma-joined ID list used by the NOT IN filters.
				StringBuilder sb = new StringBuilder();
				
				for (int i =0; i<itemsData.length(); i++)
				{
					RecordedBarcode recbarcode = new RecordedBarcode();
					
					JSONObject itm = itemsData.getJSONObject(i);
					
					// ReadFromJSON may return null, and such elements are skipped.
					recbarcode =  recbarcode.ReadFromJSON(itm);
					// Only elements that parsed are used for the deletes and the upsert.
					if (recbarcode!=null)
					{
						recordedbarcodes.add(recbarcode);
						
						// Keeps the raw server ID.
						barcode_ids.add(recbarcode.getbarcodeID());
						
						// A comma goes before every ID except the first.
						if (sb.length() > 0) 
							sb.append(',');
						
						// Each ID is escaped and quoted as an SQL string literal; IDs 12 and 15
						// give the list '12','15'.
						sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(recbarcode.getbarcodeID())));
					}
				}
				
				// Non-empty when at least one barcode parsed.
				String recbarcodeString = sb.toString();
				
				//Clean up barcode relations
				dbh.Delete("TBLRECORDEDBARCODE",
						"recorded_internalitem_id IN (SELECT rec.internalitem_id FROM TBLRECORDED AS rec " +
						" INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON rec.internalresource_id = apres.internalresource_id" +
						" INNER JOIN TBLITEM AS it ON it.internalitem_id = apres.internalitem_id"+
						" WHERE (DATE(it.start) BETWEEN DATE(%1$s) AND DATE(%2$s) OR DATE(it.end) BETWEEN DATE(%1$s) AND DATE(%2$s))) " +
						"AND internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR " +
						"sync_result_code IN (%3$s) ) GROUP BY internalitem_id) AND barcode_id NOT IN (%4$s)",
						DateTime.FormatDateTime(date),
						DateTime.FormatDateTime(DateTime.AddDays(date, 1)),						
						SyncAdapter.SyncableStatusses,
						recbarcodeString);
				
				// The same delete on the direct recording-to-item path.
				dbh.Delete("TBLRECORDEDBARCODE",
						"recorded_internalitem_id IN (SELECT rec.internalitem_id FROM TBLRECORDED AS rec INNER JOIN TBLITEM AS it ON it.internalitem_id = rec.internalitem_id " +
						"WHERE (DATE(it.start) BETWEEN DATE(%1$s) AND DATE(%2$s) OR DATE(it.end) BETWEEN DATE(%1$s) AND DATE(%2$s))) " +
						"AND internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR " +
						"sync_result_code IN (%3$s) ) GROUP BY internalitem_id) AND barcode_id NOT IN (%4$s)",
						DateTime.FormatDateTime(date),
						DateTime.FormatDateTime(DateTime.AddDays(date, 1)),
						SyncAdapter.SyncableStatusses,
						recbarcodeString);
				 
				// Upserts run after the deletes, so a barcode that was just removed is treated as
				// new.
				for(RecordedBarcode itm : recordedbarcodes) 
				{
					// Releases the previous barcode's cursor.
					if(cursor != null && !cursor.isClosed())
					{
						cursor.close();
					}
					
					//Does the item exists?
					cursor = dbh.Select("SELECT internalitem_id FROM TBLRECORDEDBARCODE WHERE barcode_id = %1$s", DatabaseUtils.sqlEscapeString(itm.getbarcodeID().toString()));
					
					// Resolves the recording's internal ID, which setRecorded must already have
					// written.
					itm.setrecordedinternalitemID(RecordedAdapter.getRecordedInternalItemId(context, itm.getrecordedID()));
					
					// An existing barcode keeps its internal ID.
					if(cursor != null && cursor.moveToNext())
					{
						// Read as a long; it is also set on the object for later use.
						long itemID = cursor.getLong(0);
						itm.setInternal_barcode_id(itemID);
						
						// A queued barcode blocks both its own update and the hash.
						boolean itemInQueue = syncAdapter.IsItemInQueueStatus(itemID);
						inQueue |= itemInQueue;
						// Only barcodes that are not queued are updated.
						if(!itemInQueue)
						{
							// Only the recording link and the barcode value are rewritten.
							ContentValues cont = new ContentValues();
							
							cont.put("recorded_id", itm.getrecordedID());
							cont.put("recorded_internalitem_id", itm.getrecordedinternalitemID());
							cont.put("barcode_value", itm.getbarcodevalue());
							
							// Updated by internal ID.
							dbh.Update("TBLRECORDEDBARCODE", cont, "internalitem_id = %d", itemID);
						}
						else {
							// A skipped update is logged at the error level.
							LogUtils.LogError("!!!! Tried to update recorded barcode still in sync !!!! ");
						}
					}
					else
					{
						// New barcodes take an ID from the static "Barcode" sequence rather than
						// from the sync adapter instance.
						itm.setInternal_barcode_id(SyncAdapter.CreateNewInternalId("Barcode"));
						
						// Inserted through BarcodeAdapter using the filled-in object.
						BarcodeAdapter.SetRecordedBarcode(context,itm);
					}
				}
			}
			
		
			// Unlike the other upserts, no unsynced-row query is run; only the queue checks
			// decide.
			if (!inQueue) hashAdapter.SetHash("RecordedBarcodes", hash);
			// Reached only when no exception was thrown.
			dbh.TransactionComplete();
			
			dataSucceeded = dataSucceeded && true;
		}
		catch(Exception ex)
		{
			LogUtils.LogWtf(ex.getMessage(), ex);
			dataSucceeded = false;
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			
			dbh.EndTransaction();
			
			LogUtils.LogDebug("setRecordedBarcode data completed: " + (new Date().getTime() - loadTime) + "ms");
		}
	}

    /**
     * Delegates the expenses to RecordedExpenseAdapter and stores the hash only when it reports
     * success. Exceptions clear the flag without being logged.
     */
    private void SetRecordedExpenses(JSONArray jRecordedExpenses, String hashValue) {
        // A new adapter on every call; it holds no state from earlier calls.
        RecordedExpenseAdapter recordedExpenseAdapter = new RecordedExpenseAdapter(context);
        try {
            // The contract and date let the delegate scope its own writes.
            if (recordedExpenseAdapter.SetRecordedExpenses(jRecordedExpenses, employeeContractID, date))
                hashAdapter.SetHash("Expenses", hashValue);  // set the hash ID
            // Leaves the flag unchanged.
            dataSucceeded &= true;
        } catch (Exception e) {
            dataSucceeded = false;
        }
    }

    /**
     * Replaces care schedules by ID. The hash is stored even for an empty array, because nothing
     * is deleted in that case.
     */
    private void setCareschedule(JSONArray jResults, String hashValue) {
        long startTime = new Date().getTime(); // perf test

        try {
            dbh.BeginTransaction();
            if (!JSONUtils.isNullOrEmpty(jResults)) {
                // Reused; all three columns are put on every pass.
                ContentValues values = new ContentValues();
                for (int i=0; i<jResults.length(); i++) {  // loop through all results
                    JSONObject jItem = jResults.optJSONObject(i);
                    // Required; it also selects the row to replace.
                    int careschedule_id = jItem.getInt("ID");

                    values.put("careschedule_id", careschedule_id);
                    values.put("zopproduct_id", jItem.getInt("ZopProductID"));
                    values.put("team_id", jItem.getInt("TeamID"));

                    // first, delete any old records with this id
                    dbh.Delete("TBLCARESCHEDULE", "careschedule_id = " + careschedule_id);
                    // then insert the data
                    dbh.InsertOrThrow("TBLCARESCHEDULE", values);
                }
            }
            // set the hash ID
            hashAdapter.SetHash("Careschedules", hashValue);
            // Reached only when every insert succeeded.
            dbh.TransactionComplete();
            dataSucceeded &= true;
        }
        catch (Exception e) {
            LogUtils.LogError(e.getMessage(), e);
            dataSucceeded = false;
        }
        finally {
            dbh.EndTransaction();
            LogUtils.LogDebug("setCareschedule data completed: " + (new Date().getTime() - startTime) + "ms");
        }
    }

    /**
     * Replaces service schedules by ID. Optional client, service and contractor columns are
     * written only when the JSON has the key.
     */
    private void setServiceSchedule(JSONArray jResults, String hashValue) {
        long startTime = new Date().getTime(); // perf test

        try {
            dbh.BeginTransaction();
            if (!JSONUtils.isNullOrEmpty(jResults)) {
                ContentValues values = new ContentValues();
                for (int i=0; i<jResults.length(); i++) {  // loop through all results
                    JSONObject jItem = jResults.optJSONObject(i);

                    int serviceschedule_id = jItem.getInt("ID");
                    values.put("serviceschedule_id", serviceschedule_id);
                    values.put("zopproduct_id", JSONUtils.optInteger(jItem,"ZopProductID"));
                    values.put("team_id", jItem.getInt("TeamID"));

                    values.put("preferredemployees", JSONUtils.optString(jItem, "PreferredEmployees"));

                    // The Notify text is turned into a boolean through BooleanUtils.
                    values.put("serviceschedule_notify", BooleanUtils.isTrue(JSONUtils.optString(jItem, "Notify")));
                    values.put("notify_name", JSONUtils.optString(jItem, "NotifyName"));
                    values.put("notify_phonenumber", JSONUtils.optString(jItem,"NotifyPhoneNumber"));
                    values.put("notify_email", JSONUtils.optString(jItem, "NotifyEmail"));
                    values.put("serviceschedule_reference_number", JSONUtils.optString(jItem, "ReferenceNumber"));
                    values.put("serviceschedule_description", JSONUtils.optString(jItem, "Description"));

                    // The contractor keys are stored under Service-prefixed column names.
                    if(jItem.has("ClientId")){ values.put("ClientId", JSONUtils.optInteger(jItem,"ClientId"));}
                    if(jItem.has("ServiceId")){ values.put("ServiceId", JSONUtils.optInteger(jItem,"ServiceId"));}
                    if(jItem.has("ContractorOrganizationId")){ values.put("ServiceOrganizationId", JSONUtils.optString(jItem,"ContractorOrganizationId"));}
                    if(jItem.has("ContractorProviderId")){ values.put("ServiceProviderId", JSONUtils.optString(jItem,"ContractorProviderId"));}

                    // first, delete any old records with this id
                    dbh.Delete("TBLSERVICESCHEDULE", "serviceschedule_id = " + serviceschedule_id);
                    // then insert the data
                    dbh.InsertOrThrow("TBLSERVICESCHEDULE", values);
                }
            }
            // set the hash ID
            hashAdapter.SetHash("ServiceSchedules", hashValue);
            // Reached only when no insert threw.
            dbh.TransactionComplete();
            dataSucceeded &= true;
        }
        catch (Exception e) {
            LogUtils.LogError(e.getMessage(), e);
            dataSucceeded = false;
        }
        finally {
            dbh.EndTransaction();
            LogUtils.LogDebug("setServiceSchedule data completed: " + (new Date().getTime() - startTime) + "ms");
        }
    }

    /**
     * Each moment replaces every stored row for its resource_id. Two elements for resource 5, with
     * schedules 1 and then 2, leave only schedule 2.
     */
    private void setServiceScheduleMoment(JSONArray jResults, String hashValue) {
        long startTime = new Date().getTime(); // perf test

        try {
            dbh.BeginTransaction();
            if (!JSONUtils.isNullOrEmpty(jResults)) {
                ContentValues values = new ContentValues();
                for (int i=0; i<jResults.length(); i++) {  // loop through all results
                    JSONObject jItem = jResults.optJSONObject(i);

                    // Both IDs are required.
                    values.put("serviceschedule_id", jItem.getInt("ServiceScheduleID"));
                    values.put("resource_id", jItem.getInt("ResourceID"));

                    // first, delete any old records with this id
                    dbh.Delete("TBLSERVICESCHEDULEMOMENT", "resource_id = " + jItem.getInt("ResourceID"));
                    // then insert the data
                    dbh.InsertOrThrow("TBLSERVICESCHEDULEMOMENT", values);
                }
            }
            // set the hash ID
            hashAdapter.SetHash("ServiceScheduleMoments", hashValue);
            // The hash is stored even when the array was empty.
            dbh.TransactionComplete();
            dataSucceeded &= true;
        }
        catch (Exception e) {
            LogUtils.LogError(e.getMessage(), e);
            dataSucceeded = false;
        }
        finally {
            dbh.EndTransaction();
            LogUtils.LogDebug("setServiceSchedule data completed: " + (new Date().getTime() - startTime) + "ms");
        }
    }

    /**
     * Replaces room schedules by schedule ID, each as a TBLSCHEDULE row plus a
     * TBLSCHEDULELOCATIONROOM link.
     */
    private void setLocationRoomSchedules(JSONArray jResults, String hashValue)
    {
        long startTime = new Date().getTime(); // perf test

        try {
            dbh.BeginTransaction();
            // Only null is skipped; an empty array just runs the loop zero times.
            if (!JSONUtils.isNull(jResults))
            {
                // Two reused value sets, one per table; all their keys are put on every pass.
                ContentValues valSchedule = new ContentValues();
                ContentValues valLocationRoomSchedule = new ContentValues();

                for (int i=0; i<jResults.length(); i++) {
                    // get result
                    JSONObject jResult = jResults.optJSONObject(i);

                    // get data fields
                    int	schedule_id = jResult.getInt("ID");
                    // Start and ValidFrom are required; the other schedule fields are optional.
                    valSchedule.put("schedule_id", schedule_id);
                    valSchedule.put("schedule_start", jResult.getString("Start"));
                    valSchedule.put("schedule_end", JSONUtils.optString(jResult, "End"));
                    valSchedule.put("schedule_duration", JSONUtils.optInteger(jResult, "Duration"));

                    //RecurrenceDayIndex, RecurrenceDayIndexValue, RecurrenceValue, RecurrenceType
                    valSchedule.put("schedule_recurrence_dayindex", JSONUtils.optInteger(jResult, "RecurrenceDayIndex"));
                    valSchedule.put("schedule_recurrence_dayindex_value", JSONUtils.optInteger(jResult, "RecurrenceDayIndexValue"));
                    valSchedule.put("schedule_recurrence_value", JSONUtils.optInteger(jResult, "RecurrenceValue"));
                    valSchedule.put("schedule_recurrence_type", JSONUtils.optString(jResult, "RecurrenceType"));

                    valSchedule.put("schedule_description", JSONUtils.optString(jResult, "Description"));
                    valSchedule.put("schedule_valid_from", jResult.getString("ValidFrom"));
                    valSchedule.put("schedule_valid_to", JSONUtils.optString(jResult, "ValidTo"));
                    valLocationRoomSchedule.put("schedule_id", schedule_id);
                    valLocationRoomSchedule.put("locationroom_id", jResult.getInt("LocationRoomID"));
                    // Available and NumberOfEmployees are required.
                    valLocationRoomSchedule.put("schedulelocationroom_available", jResult.getBoolean("Available"));
                    valLocationRoomSchedule.put("schedulelocationroom_number_of_employees", jResult.getInt("NumberOfEmployees"));

                    // delete old data
                    dbh.Delete("TBLSCHEDULELOCATIONROOM", "schedule_id = " + schedule_id);
                    // The link is deleted first, then the schedule; the inserts run in reverse
                    // order, schedule before link.
                    dbh.Delete("TBLSCHEDULE", "schedule_id = " + schedule_id);
                    // then insert new values
                    dbh.InsertOrThrow("TBLSCHEDULE", valSchedule);
                    dbh.InsertOrThrow("TBLSCHEDULELOCATIONROOM", valLocationRoomSchedule);
                }
            }
            // set the hash ID
            hashAdapter.SetHash("ScheduleLocationRooms", hashValue);
            // Reached only when every element succeeded.
            dbh.TransactionComplete();
            dataSucceeded &= true;
        }
        catch (Exception e) {
            LogUtils.LogError(e.getMessage(), e);
            dataSucceeded = false;
        }
        finally {
            dbh.EndTransaction();
            LogUtils.LogDebug("setLocationRoomSchedules data completed: " + (new Date().getTime() - startTime) + "ms");
        }
    }

    /**
     * Replaces location rooms by ID.
     */
    private void setLocationRooms(JSONArray jResults, String hashValue)
    {
        long startTime = new Date().getTime(); // perf test

        try {
            dbh.BeginTransaction();
            // Only null skips the loop; an empty array still stores the hash.
            if (!JSONUtils.isNull(jResults))
            {
                ContentValues v = new ContentValues();

                for (int i=0; i<jResults.length(); i++) {
                    // get result
                    JSONObject jResult = jResults.optJSONObject(i);

                    // get data fields
                    int	locationroom_id = jResult.getInt("ID");
                    // Code, Name and ValidFrom are required.
                    v.put("locationroom_id", locationroom_id);
                    v.put("location_id", jResult.getInt("LocationID"));
                    v.put("locationroom_code", jResult.getString("Code"));
                    v.put("locationroom_name", jResult.getString("Name"));
                    v.put("locationroom_decription", JSONUtils.optString(jResult, "Description"));
                    v.put("locationroom_valid_from", jResult.getString("ValidFrom"));
                    v.put("locationroom_valid_to", JSONUtils.optString(jResult, "ValidTo"));

                    // delete old data, then insert new values
                    dbh.Delete("TBLLOCATIONROOM", "locationroom_id = " + locationroom_id);
                    // Inserted after the delete by the same ID, so the row is replaced.
                    dbh.InsertOrThrow("TBLLOCATIONROOM", v);
                }
            }
            // set the hash ID
            hashAdapter.SetHash("LocationRooms", hashValue);
            dbh.TransactionComplete();
            dataSucceeded &= true;
        }
        catch (Exception e) {
            LogUtils.LogError(e.getMessage(), e);
            dataSucceeded = false;
        }
        finally {
            dbh.EndTransaction();
            LogUtils.LogDebug("setLocationRooms data completed: " + (new Date().getTime() - startTime) + "ms");
        }
    }

    /**
     * Replaces locations by ID.
     */
    private void setLocations(JSONArray jResults, String hashValue) {
        long startTime = new Date().getTime(); // perf test

        try {
            dbh.BeginTransaction();
            // Only null skips the loop.
            if (!JSONUtils.isNull(jResults)) {
                ContentValues v = new ContentValues();

                for (int i=0; i<jResults.length(); i++) {
                    // get result
                    JSONObject jResult = jResults.optJSONObject(i);

                    // get data fields
                    int	location_id = jResult.getInt("ID");
                    v.put("location_id", location_id);
                    v.put("location_code", jResult.getString("Code"));
                    v.put("location_name", jResult.getString("Name"));
                    v.put("location_phonenumber", JSONUtils.optString(jResult, "PhoneNumber"));
                    v.put("location_faxnumber", JSONUtils.optString(jResult, "FaxNumber"));
                    v.put("location_email", JSONUtils.optString(jResult, "Email"));
                    v.put("location_website", JSONUtils.optString(jResult, "Website"));
                    v.put("location_type_ids", JSONUtils.optString(jResult, "Types"));
                    v.put("location_valid_from", jResult.getString("ValidFrom"));
                    v.put("location_valid_to", JSONUtils.optString(jResult, "ValidTo"));

                    // delete old data, then insert new values
                    dbh.Delete("TBLLOCATION", "location_id = " + location_id);
                    // Code, Name and ValidFrom are required; a missing key aborts the section.
                    dbh.InsertOrThrow("TBLLOCATION", v);
                }
            }
            // set the hash ID
            hashAdapter.SetHash("Locations", hashValue);
            dbh.TransactionComplete();
            dataSucceeded &= true;
        }
        catch (Exception e) {
            LogUtils.LogError(e.getMessage(), e);
            dataSucceeded = false;
        }
        finally {
            dbh.EndTransaction();
            LogUtils.LogDebug("setLocations data completed: " + (new Date().getTime() - startTime) + "ms");
        }

    }

    /**
     * Replaces one value per location and info ID pair.
     */
    private void setLocationInfoValues(JSONArray jResults, String hashValue) {
        long startTime = new Date().getTime(); // perf test

        try {
            dbh.BeginTransaction();
            if (!JSONUtils.isNull(jResults)) {
                ContentValues v = new ContentValues();

                for (int i=0; i<jResults.length(); i++) {
                    // get result
                    JSONObject jResult = jResults.optJSONObject(i);

                    // get data fields
                    int	location_id = jResult.getInt("LocationID");
                    // The pair of location ID and info ID selects the row to replace.
                    int locationinfo_id = jResult.getInt("InfoID");
                    v.put("location_id", location_id);
                    v.put("locationinfo_id", locationinfo_id);
                    v.put("locationinfovalue_value", jResult.getString("Value"));

                    // delete old data, then insert new values
                    // fixme multiple values for same location and locationinfo_id possible?
                    dbh.Delete("TBLLOCATIONINFOVALUE", "location_id = " + location_id + " AND locationinfo_id = " + locationinfo_id);
                    // A later element with the same pair replaces the earlier one.
                    dbh.InsertOrThrow("TBLLOCATIONINFOVALUE", v);
                    // Fresh values for each element.
                    v = new ContentValues();
                }
            }
            // set the hash ID
            hashAdapter.SetHash("LocationInfoValues", hashValue);
            dbh.TransactionComplete();
            dataSucceeded &= true;
        }
        catch (Exception e) {
            LogUtils.LogError(e.getMessage(), e);
            dataSucceeded = false;
        }
        finally {
            dbh.EndTransaction();
        }
        // Logged after the finally block, so a failure also logs its duration.
        LogUtils.LogDebug("setLocationInfoValues data completed: " + (new Date().getTime() - startTime) + "ms");
    }

    /**
     * Replaces all contact persons of each location that appears in the array; one location may
     * receive several rows.
     */
    private void setLocationContactPersons(JSONArray jResults, String hashValue) {
        long startTime = new Date().getTime(); // perf test

        try
        {
            // used for array containing location_ids
            List locationList = new ArrayList<Integer>();

            // Nothing is committed unless TransactionComplete is reached.
            dbh.BeginTransaction();
            // Only null skips the loop.
            if (!JSONUtils.isNull(jResults)) {
                ContentValues v = new ContentValues();

                for (int i=0; i<jResults.length(); i++)
                {
                    // get result
                    JSONObject jResult = jResults.optJSONObject(i);

                    // get data fields
                    int location_id = jResult.getInt("LocationID");
                    // Function is required; the name and phone columns are written only when
                    // present and non-empty.
                    v.put("location_id", location_id);
                    v.put("locationcontactperson_function", jResult.getString("Function"));
                    if (!JSONUtils.isNullOrEmpty(jResult, "Name"))
                        v.put("locationcontactperson_name", jResult.getString("Name"));
                    if (!JSONUtils.isNullOrEmpty(jResult, "PhoneNumber"))
                        v.put("locationcontactperson_phonenumber", jResult.getString("PhoneNumber"));
                    if (!JSONUtils.isNullOrEmpty(jResult, "PhoneNumberMobile"))
                        v.put("locationcontactperson_phonenumber_mobile", jResult.getString("PhoneNumberMobile"));

                    // delete old records only the first time a location_id is seen, so a location can have multiple records
                    if (!locationList.contains(location_id))
                    {
                        // delete old data records
                        dbh.Delete("TBLLOCATIONCONTACTPERSON", "location_id = " + location_id);
                        // add location_id to list
                        locationList.add(location_id);
                    }

                    // insert new values
                    dbh.InsertOrThrow("TBLLOCATIONCONTACTPERSON", v);
                    // Fresh values, so optional columns from the previous row are not carried
                    // over.
                    v = new ContentValues();
                }
            }
            // set the hash ID
            hashAdapter.SetHash("LocationContacts", hashValue);
            // Reached only when every insert succeeded.
            dbh.TransactionComplete();
            dataSucceeded &= true;
        }
        catch (Exception e) {
            LogUtils.LogError(e.getMessage(), e);
            dataSucceeded = false;
        }
        finally {
            dbh.EndTransaction();
        }
        LogUtils.LogDebug("setLocationContactPersons data completed: " + (new Date().getTime() - startTime) + "ms");
    }

    /**
     * Replaces all opening hours of each location in the array. Locations 3, 3 and 7 give one
     * delete for 3, two inserts for 3, then one delete and one insert for 7.
     */
    private void setLocationHours(JSONArray jResults, String hashValue) {
        long startTime = new Date().getTime(); // perf test

        // Location IDs already cleared during this call.
        List locationList = new ArrayList<Integer>();

        try {
            dbh.BeginTransaction();
            if (!JSONUtils.isNull(jResults)) {
                ContentValues v = new ContentValues();

                for (int i=0; i<jResults.length(); i++) {
                    // get result
                    JSONObject jResult = jResults.optJSONObject(i);

                    // get data fields
                    int location_id = jResult.getInt("LocationID");
                    // Optional; the room column is left out when it is null.
                    Integer locationroom_id = JSONUtils.optInteger(jResult,"LocationRoomID");

                    v.put("location_id", location_id);
                    // Written only when present; the fresh values set up after each insert keep it
                    // from leaking into the next row.
                    if (locationroom_id != null) { v.put("locationroom_id", locationroom_id); }
                    v.put("date_from",jResult.getString("DateFrom"));
                    v.put("date_to",jResult.getString("DateTo"));

                    // delete old records only the first time a location_id is seen, so a location can have multiple records
                    if (!locationList.contains(location_id)) {
                        // Runs only on the first element for a location, so later elements add
                        // rows instead of wiping them.
                        dbh.Delete("TBLLOCATIONHOURS", "location_id = " + location_id);
                        locationList.add(location_id);
                    }

                    // DateFrom and DateTo are required.
                    dbh.InsertOrThrow("TBLLOCATIONHOURS", v);
                    // Reset for the next element.
                    v = new ContentValues();
                }
            }
            // set the hash ID
            hashAdapter.SetHash("LocationHours",hashValue);
            dbh.TransactionComplete();
            dataSucceeded &= true;
        }
        catch (Exception e) {
            LogUtils.LogError(e.getMessage(), e);
            dataSucceeded = false;
        }
        finally {
            dbh.EndTransaction();
        }
        LogUtils.LogDebug("setLocationHours data completed: " + (new Date().getTime() - startTime) + "ms");
    }

    private void setLocationAddresses(JSONArray data, String hash)
    {
        long startTime = new Date().getTime();

        try {
            dbh.BeginTransaction();

            // Only null skips the loop.
            if (!JSONUtils.isNull(data)) {
                ContentValues addr = new ContentValues();
                ContentValues locAddr = new ContentValues();

                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.optJSONObject(i);

                    int id = item.getInt("ID");

                    // values are reused per row; drop optional columns left over from the previous row
                    addr.clear();
                    // Address fields, mostly required; City and ValidTo are optional.
                    addr.put("address_id", id);
                    addr.put("addresstype_mnemonic", item.getString("TypeMnemonic"));
                    addr.put("address_street", item.getString("Street"));
                    addr.put("address_housenumber", item.getString("HouseNumber"));
                    addr.put("address_housenumber_postfix", item.getString("HouseNumberPostfix"));
                    addr.put("address_postalcode", item.getString("PostalCode"));
                    addr.put("address_city", JSONUtils.optString(item, "City"));
                    addr.put("country_mnemonic", JSONUtils.getString(item, "CountryMnemonic"));
                    addr.put("country_name", item.getString("Country"));
                    addr.put("address_valid_from", item.getString("ValidFrom"));
                    addr.put("address_valid_to", JSONUtils.optString(item, "ValidTo"));
                    // getBoolean requires the key to be present.
                    addr.put("addresskeyinformation_needed", item.getBoolean("KeyInformationNeeded"));
                    addr.put("addresskeyinformation_description", JSONUtils.optString(item, "KeyInformationDescription"));
                    // Coordinates are optional; when missing, the clear above keeps earlier values
                    // out of this row.
                    if (item.has("Coordinates")) {
                        JSONObject coordinates = item.getJSONObject("Coordinates");

                        addr.put("addressgeo_latitude", coordinates.getDouble("Latitude"));
                        addr.put("addressgeo_longitude", coordinates.getDouble("Longitude"));
                    }

                    // Links the address to its location.
                    locAddr.put("address_id", id);
                    locAddr.put("location_id", item.getInt("LocationID"));

                    // Both rows are deleted by address ID before the inserts, so the pair is
                    // replaced.
                    this.dbh.Delete("TBLLOCATIONADDRESS", "address_id = " + id);
                    this.dbh.Delete("TBLADDRESS", "address_id = " + id);

                    // The address is inserted before its link.
                    this.dbh.InsertOrThrow("TBLADDRESS", addr);
                    this.dbh.InsertOrThrow("TBLLOCATIONADDRESS", locAddr);
                }
            }
            // Stored even for an empty array.
            hashAdapter.SetHash("LocationAddresses", hash);
            dbh.TransactionComplete();
            dataSucceeded = dataSucceeded & true;
        }
        catch(Exception E){
            LogUtils.LogError(E.getMessage(), E);
            dataSucceeded = false;
        }
        finally {
            dbh.EndTransaction();
            LogUtils.LogDebug("setLocationRooms data completed: " + (new Date().getTime() - startTime) + "ms");
        }
    }

    /**
     * Replaces each client as a TBLCLIENT row plus a TBLPERSON row, both keyed by the person ID.
     */
    private void setClients(JSONArray data, String hash) {
        long startTime = new Date().getTime();

        try {
            this.dbh.BeginTransaction();

            // Only null skips the loop.
            if (!JSONUtils.isNull(data)) {
                // client is reused without clearing, because all five of its keys are put on every
                // pass.
                ContentValues client = new ContentValues();
                ContentValues person = new ContentValues();

                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.optJSONObject(i);

                    int id = item.getInt("ID");

                    // The same ID keys both tables.
                    client.put("person_id", id);
                    client.put("client_date_of_death", JSONUtils.optString(item, "DateOfDeath"));
                    client.put("client_locked_from", JSONUtils.optString(item, "LockedFrom"));
                    client.put("client_total_indication", item.getInt("TotalIndication"));
                    client.put("client_preferredemployees", JSONUtils.optString(item, "EmployeePreferred"));

                    // Cleared because the optional fields below would otherwise leak into the next
                    // client.
                    person.clear();
                    person.put("person_id", id);
                    person.put("person_gender", JSONUtils.getString(item, "Gender"));
                    person.put("person_title", item.getString("Title"));
                    person.put("person_initials", item.getString("Initials"));
                    person.put("person_dateofbirth", JSONUtils.getString(item, "DateOfBirth"));
                    person.put("person_phonenumber", JSONUtils.getString(item, "PhoneNumber"));
                    person.put("person_phonenumber_mobile", JSONUtils.getString(item, "PhoneNumberMobile"));
                    person.put("person_phonenumber_work", JSONUtils.getString(item, "PhoneNumberWork"));
                    person.put("person_email", JSONUtils.getString(item, "Email"));
                    person.put("person_valid_from", item.getString("ValidFrom"));
                    person.put("person_valid_to", JSONUtils.getString(item, "ValidTo"));
                    person.put("person_bsn", JSONUtils.getString(item, "BSN"));
                    person.put("person_tag", JSONUtils.optString(item, "Tag"));
                    person.put("person_firstname", JSONUtils.optString(item, "FirstName"));
                    person.put("person_number", item.getString("Number"));
                    // The four lookup IDs are read through JSONUtils.getInteger.
                    person.put("person_language_id", JSONUtils.getInteger(item, "LanguageID"));
                    person.put("person_nationality_id", JSONUtils.getInteger(item, "NationalityID"));
                    person.put("person_religion_id", JSONUtils.getInteger(item, "ReligionID"));
                    person.put("person_maritalstatus_id", JSONUtils.getInteger(item, "MaritalStatusID"));

                    // Nickname marks an extended record; the extended name and audit fields are
                    // written only then.
                    if (item.has("Nickname")) {
                        person.put("person_nickname", JSONUtils.optString(item, "Nickname"));
                        // Defaults to 1 when TitleFormatType is missing.
                        person.put("person_title_formattype", JSONUtils.optInteger(item, "TitleFormatType", 1));
                        person.put("person_own_name", JSONUtils.optString(item, "OwnName"));
                        person.put("person_own_name_prefix", JSONUtils.optString(item, "OwnNamePrefix"));
                        person.put("person_own_name_postfix", JSONUtils.optString(item, "OwnNamePostfix"));
                        person.put("person_partner_name", JSONUtils.optString(item, "PartnerName"));
                        person.put("person_partner_name_prefix", JSONUtils.optString(item, "PartnerNamePrefix"));
                        person.put("person_partner_name_postfix", JSONUtils.optString(item, "PartnerNamePostfix"));
                        person.put("person_partner_initials", JSONUtils.optString(item, "PartnerInitials"));
                        person.put("person_created_on", JSONUtils.optString(item, "CreatedOn"));
                        person.put("person_modified_on", JSONUtils.optString(item, "ModifiedOn"));
                    }

                    // Only written when the key exists; an explicit JSON null is stored as NULL.
                    if (item.has("IsOfMultipleBirth")) {
                        if(item.isNull("IsOfMultipleBirth")) {
                            person.putNull("IsOfMultipleBirth");
                        }
                        else {
                            person.put("IsOfMultipleBirth", item.getBoolean("IsOfMultipleBirth"));
                        }
                    }

                    // Both rows are deleted before the inserts, so they are replaced.
                    this.dbh.Delete("TBLCLIENT", "person_id = " + id);
                    this.dbh.Delete("TBLPERSON", "person_id = " + id);

                    // The client row is inserted first, then the person row.
                    this.dbh.InsertOrThrow("TBLCLIENT", client);
                    this.dbh.InsertOrThrow("TBLPERSON", person);
                }
            }

            // Stored even for an empty array.
            hashAdapter.SetHash("Clients", hash);

            dbh.TransactionComplete();
            dataSucceeded = dataSucceeded & true;
        }
        catch(Exception E){
            LogUtils.LogError(E.getMessage(), E);
            dataSucceeded = false;
        }finally {
            dbh.EndTransaction();
            LogUtils.LogDebug("setClients data completed: " + (new Date().getTime() - startTime) + "ms");
        }
    }

    private void setContactPersons(JSONArray data, String hash)
    {
        long startTime = new Date().getTime();

        // Reports 0 for a null array.
        LogUtils.LogDebug("setContactPersons count: " + Integer.toString((data != null) ? data.length() : 0));

        try{
            // All existing contact persons are removed at the start of the transaction, so the array
            // is treated as the complete set rather than as a set of changes.
            dbh.BeginTransaction();
            // Runs inside the transaction, so a later failure also restores the cleared rows.
            clearContactPersons();

            if (!JSONUtils.isNull(data)) {
                ContentValues clientContactPerson = new ContentValues();
                ContentValues contactPerson = new ContentValues();
                ContentValues person = new ContentValues();

                for(int i = 0; i < data.length(); i++){
                    JSONObject item = data.optJSONObject(i);

                    // ClientPersonID is required; it links the contact to its client.
                    int id = item.getInt("ID");
                    int clientPersonID = item.getInt("ClientPersonID");

                    // Link values are reused; both keys are put on every pass.
                    clientContactPerson.put("contactperson_id", id);
                    clientContactPerson.put("client_id", clientPersonID);

                    contactPerson.put("person_id", id);
                    contactPerson.put("contacttype_name", item.getString("ContactTypeName"));

                    person.clear();
                    person.put("person_id", id);
                    person.put("person_number", item.getString("Number"));
                    person.put("person_gender", JSONUtils.getString(item, "Gender"));
                    person.put("person_title", item.getString("Title"));
                    person.put("person_initials", item.getString("Initials"));
                    person.put("person_phonenumber", JSONUtils.getString(item, "PhoneNumber"));
                    person.put("person_phonenumber_mobile", JSONUtils.getString(item, "PhoneNumberMobile"));
                    person.put("person_phonenumber_work", JSONUtils.getString(item, "PhoneNumberWork"));
                    person.put("person_email", JSONUtils.getString(item, "Email"));
                    person.put("person_valid_from", item.getString("ValidFrom"));
                    person.put("person_valid_to", JSONUtils.getString(item, "ValidTo"));

                    // Only extended records carry birth date, the BSN value and the name fields.
                    if (item.has("Nickname")) {
                        person.put("person_dateofbirth", JSONUtils.getString(item, "DateOfBirth"));
                        person.put("person_bsn", JSONUtils.getString(item, "BSN"));
                        person.put("person_tag", JSONUtils.optString(item, "Tag"));
                        person.put("person_firstname", JSONUtils.optString(item, "FirstName"));
                        person.put("person_language_id", JSONUtils.getInteger(item, "LanguageID"));
                        person.put("person_nationality_id", JSONUtils.getInteger(item, "NationalityID"));
                        person.put("person_religion_id", JSONUtils.getInteger(item, "ReligionID"));
                        person.put("person_maritalstatus_id", JSONUtils.getInteger(item, "MaritalStatusID"));
                        person.put("person_nickname", JSONUtils.optString(item, "Nickname"));
                        person.put("person_title_formattype", JSONUtils.optInteger(item, "TitleFormatType"));
                        person.put("person_own_name", JSONUtils.optString(item, "OwnName"));
                        person.put("person_own_name_prefix", JSONUtils.optString(item, "OwnNamePrefix"));
                        person.put("person_own_name_postfix", JSONUtils.optString(item, "OwnNamePostfix"));
                        person.put("person_partner_name", JSONUtils.optString(item, "PartnerName"));
                        person.put("person_partner_name_prefix", JSONUtils.optString(item, "PartnerNamePrefix"));
                        person.put("person_partner_name_postfix", JSONUtils.optString(item, "PartnerNamePostfix"));
                        person.put("person_partner_initials", JSONUtils.optString(item, "PartnerInitials"));
                        person.put("person_created_on", JSONUtils.optString(item, "CreatedOn"));
                        person.put("person_modified_on", JSONUtils.optString(item, "ModifiedOn"));
                    }

                    // Deletes by ID again, so duplicates within the array leave only the last
                    // element.
                    this.dbh.Delete("TBLCLIENTCONTACTPERSON", "contactperson_id = " + id);
                    this.dbh.Delete("TBLCONTACTPERSON", "person_id = " + id);
                    this.dbh.Delete("TBLPERSON", "person_id = " + id);

                    // The link is inserted first, then the contact, then the person.
                    this.dbh.InsertOrThrow("TBLCLIENTCONTACTPERSON", clientContactPerson);
                    this.dbh.InsertOrThrow("TBLCONTACTPERSON", contactPerson);
                    this.dbh.InsertOrThrow("TBLPERSON", person);
                }
            }

            // All earlier ContactPersons hashes are deleted before the new one is stored.
            hashAdapter.DeleteHashes("ContactPersons");
            hashAdapter.SetHash("ContactPersons", hash);
            dbh.TransactionComplete();
            dataSucceeded = dataSucceeded & true;
        }
        catch(Exception E){
            LogUtils.LogError(E.getMessage(), E);
            dataSucceeded = false;
        }
        finally {
            dbh.EndTransaction();
            LogUtils.LogDebug("setContactPersons data completed: " + (new Date().getTime() - startTime) + "ms");
        }
    }

    /**
     * Deletes every contact person and its link rows.
     */
    private void clearContactPersons() {
        // Must run first: it finds the person rows through TBLCLIENTCONTACTPERSON, which the next
        // two statements empty.
        this.dbh.Delete("TBLPERSON", "person_id IN (SELECT contactperson_id FROM TBLCLIENTCONTACTPERSON)");
        // "1 = 1" matches every row, so the whole table is emptied.
        this.dbh.Delete("TBLCLIENTCONTACTPERSON", "1 = 1");
        this.dbh.Delete("TBLCONTACTPERSON", "1 = 1");
    }

    private void setPersonAddresses(JSONArray data, String hash)
    {
        long startTime = new Date().getTime();

        try {
            dbh.BeginTransaction();

            if (!JSONUtils.isNull(data)) {
                // The halved length is only a capacity hint.
                ContentValues addr = new ContentValues(data.length() / 2);
                ContentValues personAddr = new ContentValues(data.length() / 2);

                for(int i = 0; i < data.length(); i++){
                    JSONObject item = data.optJSONObject(i);

                    int id = item.getInt("ID");

                    // Both link keys are put on every pass.
                    personAddr.put("person_id", item.getInt("PersonID"));
                    personAddr.put("address_id", id);

                    // values are reused per row; drop optional columns left over from the previous row
                    addr.clear();
                    addr.put("address_id", id);
                    addr.put("addresstype_mnemonic", item.getString("TypeMnemonic"));
                    addr.put("address_street", item.getString("Street"));
                    addr.put("address_housenumber", item.getString("HouseNumber"));
                    addr.put("address_housenumber_postfix", JSONUtils.getString(item, "HouseNumberPostfix"));
                    addr.put("address_postalcode", item.getString("PostalCode"));
                    addr.put("country_mnemonic", JSONUtils.getString(item, "CountryMnemonic"));
                    addr.put("address_city", item.getString("City"));
                    addr.put("country_name", JSONUtils.getString(item, "Country"));
                    addr.put("address_valid_from", item.getString("ValidFrom"));
                    addr.put("address_valid_to", JSONUtils.getString(item, "ValidTo"));
                    addr.put("addresskeyinformation_needed", item.getString("KeyInformationNeeded"));
                    addr.put("addresskeyinformation_description", JSONUtils.getString(item, "KeyInformationDescription"));
                    if (item.has("Coordinates")) {
                        JSONObject coordinates = item.getJSONObject("Coordinates");
                        addr.put("addressgeo_latitude", coordinates.getDouble("Latitude"));
                        addr.put("addressgeo_longitude", coordinates.getDouble("Longitude"));
                    }

                    // The link and the address are deleted by address ID, then re-inserted.
                    dbh.Delete("TBLPERSONADDRESS", "address_id = " + id);
                    dbh.Delete("TBLADDRESS", "address_id = " + id);
                    // Here the link is inserted before the address, the reverse of the location
                    // addresses.
                    dbh.InsertOrThrow("TBLPERSONADDRESS", personAddr);
                    dbh.InsertOrThrow("TBLADDRESS", addr);
                }
            }

            // Stored even for an empty array.
            hashAdapter.SetHash("PersonAddresses", hash);
            dbh.TransactionComplete();
            dataSucceeded = dataSucceeded & true;
        }
        catch(Exception E){
            LogUtils.LogError(E.getMessage(), E);
            dataSucceeded = false;
        }
        finally {
            dbh.EndTransaction();
            LogUtils.LogDebug("setPersonAddresses data completed: " + (new Date().getTime() - startTime) + "ms");
        }
    }

    /**
     * Delegates to ClientNoteAdapter and replaces the hash only when it reports success.
     */
    private void setClientNotes(JSONArray data, String hash) {
        try {
            // The trailing null is passed as given.
            if (ClientNoteAdapter.setClientNotes(this.context, date, data, null)) {
                hashAdapter.DeleteHashes("ClientNotes");
                hashAdapter.SetHash("ClientNotes", hash);
            }
            dataSucceeded = dataSucceeded & true;
        }
        catch(Exception E){
            dataSucceeded = false;
        }
    }

    /**
     * Public, unlike the other setters; it stores the message hash only when the insert reports
     * success.
     */
    public void setAppointmentMessages(JSONArray data, String hash){
        try{
            // The trailing 1 is passed as given to MessageAdapter.InsertMessages.
            if(MessageAdapter.InsertMessages(this.context, date, data, 1)){
                hashAdapter.SetHash("AppointmentMessages", hash);
            }
            dataSucceeded = dataSucceeded & true;
        }
        catch(Exception E) {
            dataSucceeded = false;
        }
    }

    /**
     * Has no catch; an exception here leaves the remaining sections of insertDayView unwritten.
     */
    private void setCareInformations(JSONArray data, String hash){
        long startTime = new Date().getTime();

        // The delegate's boolean is the only failure signal here.
        boolean success = CareInformationAdapter.InsertCareInformations(this.context, data);

        if(success){
            hashAdapter.SetHash("CareInformations", hash);
        }
        // A false result clears the flag.
        dataSucceeded = success & dataSucceeded;
        LogUtils.LogDebug("CareInformations completed: " + (new Date().getTime() - startTime) + "ms");
    }


    /**
     * Appends one type 1 item per appointment row found by the joined query, numbered from
     * internalPosition. When showListHeader is set it first adds a type 99 header. Returns null
     * when the query yields no cursor.
     */
    public List<DayItem> GetAgendaList(List<DayItem> dayItems, String where, boolean showListHeader, int internalPosition, int employeecontract_id) {
        Cursor cursor = null;
        String sqlWhere = "";

        String sql = "";
        try {
            // A blank filter adds no WHERE clause, so all appointments are read.
            if (!StringUtils.IsNullOrWhiteSpace(where)) {
                sqlWhere = " WHERE " + where;
            }

            // %d excludes messages sent by this contract. %s appends the WHERE clause after the
            // last join. The grouped resource subquery makes an item with two resource types
            // appear once per type.
            sql = String.format("SELECT DISTINCT it.internalitem_id, start, end, recorded_start_min, recorded_end_max, row1, row2, row3," +
                            " res.resourcetype, appointmentstatustype_id, priority, it.appointmentstatustype_id, addresskeyinformation_needed," +
                            " addresskeyinformation_description, it.valid_type," +
                            " mes.message_content, mes.message_status_id, it.original_times, has_alternative_address, it.created_by, it.longitude, it.latitude," +
                            " it.item_action, it.item_has_notified" +
                            " FROM TBLITEM as it" +

                            " INNER JOIN (" +
                            "SELECT resourcetype, appointment_id, internalitem_id" +
                            " FROM TBLAPPOINTMENTRESOURCE GROUP BY resourcetype, appointment_id, internalitem_id" +
                            ") AS res" +
                            " ON it.internalitem_id = res.internalitem_id" +

                            " LEFT OUTER JOIN (" +
                            " SELECT min(recorded_start) AS recorded_start_min, max(recorded_end) AS recorded_end_max, res2.appointment_id, res2.internalitem_id" +
                            " FROM TBLAPPOINTMENTRESOURCE AS res2" +
                            " INNER JOIN TBLRECORDED AS rec" +
                            " ON res2.internalresource_id = rec.internalresource_id OR res2.appointmentresource_id = rec.appointmentresource_id" +
                            " GROUP BY res2.appointment_id, res2.internalitem_id" +
                            ") AS rec" +
                            " ON rec.internalitem_id = it.internalitem_id" +

                            " LEFT OUTER JOIN TBLMESSAGE AS mes" +
                            " ON mes.message_appointment_internalitem_id = it.internalitem_id AND mes.message_is_valid = 1 AND employeecontract_sender_id <> %d %s" +
                            " ORDER BY start", employeecontract_id, sqlWhere);

            // Passed as a finished string; no further arguments are used.
            cursor = dbh.Select(sql);
            if (cursor != null) {
                // Added only when a cursor exists, even if it then returns no rows.
                if (showListHeader) {
                    DayItem listHeader = new DayItem();
                    listHeader.setDayitemType(99);
                    dayItems.add(listHeader);
                }
                // Each row becomes one item in the order of start.
                while (cursor.moveToNext()) {
                    DayItem dayItem = new DayItem();
                    // The position is set before the counter moves on.
                    dayItem.setInternalPosition(internalPosition);
                    // Every appointment row is type 1.
                    dayItem.setDayitemType(1);
                    dayItem.setInternalItemID(cursor.getLong(0));

                    dayItem.setRow1(cursor.getString(5));
                    dayItem.setRow2(cursor.getString(6));
                    dayItem.setRow3(cursor.getString(7));
                    dayItem.setAppointmenttype_id(cursor.getInt(8));
                    try {
                        String appointment_start = cursor.getString(1);
                        dayItem.setAppointmentStart(DateTime.ParseDateTime(appointment_start));

                        // Resource types 3, 8 and 11 get lookups for notes and back-office
                        // information, keyed by item ID and appointment start.
                        if (dayItem.getAppointmenttype_id() == 3 || dayItem.getAppointmenttype_id() == 8 || dayItem.getAppointmenttype_id() == 11) {
                            dayItem.setHasNotes(ClientNoteAdapter.hasNotesAppointment(this.context, dayItem.getInternalItemID(), dayItem.getAppointment_start()));
                            dayItem.setHasBackOfficeInformation(CareInformationAdapter.hasCareInformationAppointment(this.context, dayItem.getInternalItemID(), dayItem.getAppointment_start()));

                            // Type 3 never shows a description; 8 and 11 ask
                            // ServiceScheduleAdapter.
                            if (dayItem.getAppointmenttype_id() == 3) {
                                dayItem.setHasServiceScheduleDescription(false);
                            } else {
                                dayItem.setHasServiceScheduleDescription(ServiceScheduleAdapter.HasServiceScheduleDescription(this.context, dayItem.getInternalItemID()));
                            }
                        }

                        // The end is parsed too; a parse error jumps to the catch below.
                        String appointment_end = cursor.getString(2);
                        dayItem.setAppointment_end(DateTime.ParseDateTime(appointment_end));

                        // A NULL aggregate means no recordings, which is stored as
                        // DateTime.MinDate.
                        if (cursor.isNull(3)) {
                            dayItem.setRecordedStart(DateTime.MinDate());
                        } else {
                            String recorded_start = cursor.getString(3);
                            dayItem.setRecordedStart(DateTime.ParseDateTime(recorded_start));
                        }
                        if (cursor.isNull(4)) {
                            dayItem.setRecordedEnd(DateTime.MinDate());
                        } else {
                            String recorded_end = cursor.getString(4);
                            dayItem.setRecordedEnd(DateTime.ParseDateTime(recorded_end));
                        }

                        // Get the status
                        dayItem.setAppointmentstatustype_id(cursor.getInt(9));
                        AppointmentStatus status = AppointmentStatusAdapter.getStatus(this.context, cursor.getInt(9));
                        dayItem.setAppointmentStatus(status);
                    } catch (ParseException e) {
                        LogUtils.LogWtf(e.getMessage(), e);
                        dayItem.setRow1("Error during initliazing");
                    }
                    //Set priority
                    dayItem.setPriority(StringUtils.IsNullOrWhiteSpace(cursor.getString(10)) ? 0 : cursor.getInt(10));
                    // Overrides the status that was set inside the try.
                    dayItem.setAppointmentstatustype_id(cursor.getInt(11));
                    AppointmentStatus status2 = AppointmentStatusAdapter.getStatus(this.context, cursor.getInt(11));
                    dayItem.setAppointmentStatus(status2);

                    // Read as text and turned into a boolean through BooleanUtils.
                    dayItem.setKey_needed(BooleanUtils.isTrue(cursor.getString(12)));
                    if (!cursor.isNull(13))
                        dayItem.setKeyInfo(cursor.getString(13));
                    // Read without a null check; SQLite gives 0 for NULL.
                    dayItem.setValidType(cursor.getInt(14));

                    // Message columns come from the LEFT JOIN and are blank when no valid message
                    // exists.
                    if (!StringUtils.IsNullOrWhiteSpace(cursor.getString(15)))
                        dayItem.setMessageInfo(cursor.getString(15));

                    if (!StringUtils.IsNullOrWhiteSpace(cursor.getString(16)))
                        dayItem.setMessageStatus(cursor.getInt(16));

                    if (!StringUtils.IsNullOrWhiteSpace(cursor.getString(17)))
                        dayItem.setOriginalTimes(cursor.getString(17));

                    try {
                        // Any read or cast failure leaves the default value.
                        dayItem.setHasAlternativeAddress((byte) cursor.getInt(18));
                    } catch (Exception ex) {
                    }

                    // Text columns are checked for blank before they are read as numbers.
                    if (!StringUtils.IsNullOrWhiteSpace(cursor.getString(19)))
                        dayItem.setCreatedBy(cursor.getInt(19));

                    //Longitude
                    if (!StringUtils.IsNullOrWhiteSpace(cursor.getString(20)))
                        dayItem.setLongitude(cursor.getFloat(20));

                    //Latitude
                    if (!StringUtils.IsNullOrWhiteSpace(cursor.getString(21)))
                        dayItem.setLatitude(cursor.getFloat(21));

                    // Actiontype
                    if (!cursor.isNull(22))
                        dayItem.setActionType(cursor.getInt(22));

                    // HasNotified
                    if (!cursor.isNull(23))
                        dayItem.setHasNotified(BooleanUtils.isTrue(cursor.getString(23)));

                    // Every appointment row gets a signature lookup.
                    dayItem.setHasSigned(AttachmentAdapter.IsSigned(this.context, dayItem.getInternalItemID()));

                    // Multiple birth is checked only for client resource types, with true marking
                    // an appointment.
                    if (ResourceTypeAdapter.IsClient(dayItem.getAppointmenttype_id()))
                        dayItem.setOfMultipleBirth(MultipleBirthAdapter.IsItemOfMultipleResource(this.context, dayItem.getInternalItemID(), true));

                    // Appended after any rows already in the caller's list.
                    dayItems.add(dayItem);
                    internalPosition++;
                }
            } else {
                // The caller receives null, not its own list.
                return null;
            }
        } catch (SQLException e) {
            LogUtils.LogWtf(e.getMessage(), e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // The same list the caller passed in, now extended.
        return dayItems;
    }

    /**
     * Delegates the attachment info and replaces its hash only when the delegate reports success.
     */
    private void SetAttachmentInfo(JSONArray array, String hash) {
        try {
            // The delegate receives this adapter's truncated date.
            if (AttachmentAdapter.setAttachmentInfo(this.context, this.date, array)) {
                // All earlier hashes for the section are deleted before the new one is stored.
                hashAdapter.DeleteHashes("AttachmentInfo");
                hashAdapter.SetHash("AttachmentInfo", hash);
            }
            dataSucceeded &= true;
        } catch (Exception e) {
            dataSucceeded = false;
        }
    }

    /**
     * Same pattern as SetAttachmentInfo, for recorded attachments.
     */
    private void SetAttachmenRecordedInfo(JSONArray array, String hash) {
        try {
            if (AttachmentAdapter.setAttachmentRecordedInfo(this.context, this.date, array)) {
                hashAdapter.DeleteHashes("RecordedAttachments");
                hashAdapter.SetHash("RecordedAttachments", hash);
            }
            dataSucceeded &= true;
        } catch (Exception e) {
            dataSucceeded = false;
        }
    }

    /**
     * Same pattern, for resource attachments.
     */
    private void SetAttachmentResourceInfo(JSONArray array, String hash) {
        try {
            if (AttachmentAdapter.setAttachmentResourceInfo(this.context, this.date, array)) {
                hashAdapter.DeleteHashes("ResourceAttachments");
                hashAdapter.SetHash("ResourceAttachments", hash);
            }
            dataSucceeded &= true;
        } catch (Exception e) {
            dataSucceeded = false;
        }
    }

    /**
     * Same pattern, for appointment attachments.
     */
    private void SetAttachmentAppointmentInfo(JSONArray array, String hash) {
        try {
            if (AttachmentAdapter.setAttachmentAppointmentInfo(this.context, this.date, array)) {
                hashAdapter.DeleteHashes("AppointmentAttachments");
                hashAdapter.SetHash("AppointmentAttachments", hash);
            }
            dataSucceeded &= true;
        } catch (Exception e) {
            dataSucceeded = false;
        }
    }

    /**
     * Same pattern, for product attachments.
     */
    private void SetAttachmentProductInfo(JSONArray array, String hash) {
        try {
            if (AttachmentAdapter.setAttachmentProductInfo(this.context, this.date, array)) {
                hashAdapter.DeleteHashes("ProductAttachments");
                hashAdapter.SetHash("ProductAttachments", hash);
            }
            dataSucceeded &= true;
        } catch (Exception e) {
            dataSucceeded = false;
        }
    }

    /**
     * Same pattern, for service contract attachments.
     */
    private void SetAttachmentServiceContractInfo(JSONArray array, String hash) {
        try {
            if (AttachmentAdapter.setAttachmentServiceContractInfo(this.context, this.date, array)) {
                hashAdapter.DeleteHashes("ServiceContractAttachments");
                hashAdapter.SetHash("ServiceContractAttachments", hash);
            }
            dataSucceeded &= true;
        } catch (Exception e) {
            dataSucceeded = false;
        }
    }

    /**
     * Skips the import when the stored hash equals the incoming one; otherwise it replaces the
     * contractors and the hash.
     */
    private void SetContractorInfo(JSONArray array, String hash) {
        try {
            // May be null when no hash has been stored yet.
            String existingHash = hashAdapter.GetHash("Contractors");
            // Both values must be non-null and equal to skip; a null on either side forces the
            // import.
            if (existingHash != null && hash != null && existingHash.equals(hash)) {
                dataSucceeded &= true;
                return;
            }
            // The hash is replaced only when the delegate reports success.
            if (ContractorAdapter.SetContractors(array)) {
                hashAdapter.DeleteHashes("Contractors");
                hashAdapter.SetHash("Contractors", hash);
            }
            dataSucceeded &= true;
        } catch (Exception e) {
            dataSucceeded = false;
        }
    }

    /**
     * Same hash short-circuit, for contractor e-mail addresses.
     */
    private void SetContractorEmailInfo(JSONArray array, String hash) {
        try {
            String existingHash = hashAdapter.GetHash("ContractorEmails");
            if (existingHash != null && hash != null && existingHash.equals(hash)) {
                dataSucceeded &= true;
                return;
            }
            if (ContractorAdapter.SetContractorEmails(array)) {
                hashAdapter.DeleteHashes("ContractorEmails");
                hashAdapter.SetHash("ContractorEmails", hash);
            }
            dataSucceeded &= true;
        } catch (Exception e) {
            dataSucceeded = false;
        }
    }

    /**
     * Same hash short-circuit, for contractor phone numbers.
     */
    private void SetContractorPhoneNumberInfo(JSONArray array, String hash) {
        try {
            String existingHash = hashAdapter.GetHash("ContractorPhoneNumbers");
            if (existingHash != null && hash != null && existingHash.equals(hash)) {
                dataSucceeded &= true;
                return;
            }
            if (ContractorAdapter.SetContractorPhoneNumbers(array)) {
                hashAdapter.DeleteHashes("ContractorPhoneNumbers");
                hashAdapter.SetHash("ContractorPhoneNumbers", hash);
            }
            dataSucceeded &= true;
        } catch (Exception e) {
            dataSucceeded = false;
        }
    }

    /**
     * Skips on an unchanged hash; otherwise it passes the hash to ExternalTaskAdapter, which
     * stores nothing here itself.
     */
    private void SetExternalTasksInfo(JSONArray array, String hash) {
        try {
            String existingHash = hashAdapter.GetHash("ExternalTasks");

            if (existingHash != null && hash != null && existingHash.equals(hash)) {
                dataSucceeded &= true;
                return;
            }
            // A false result clears the flag, unlike the contractor setters, which ignore it.
            if (ExternalTaskAdapter.SetExternalTasks(array, this.date, this.employeeContractID, hash)) {
                dataSucceeded &= true;
            } else
                dataSucceeded = false;
        } catch (Exception e) {
            dataSucceeded = false;
        }
    }

    /**
     * Stores the hash here, only after the delegate succeeds.
     */
    private void SetExternalTaskInquirers(JSONArray array, String hash) {
        try {
            String existingHash = hashAdapter.GetHash("ExternalTaskInquirers");
            if (existingHash != null && hash != null && existingHash.equals(hash)) {
                dataSucceeded &= true;
                return;
            }
            // A false result clears the flag and leaves the stored hash untouched.
            if (ExternalTaskAdapter.SetExternalTaskInquirers(array)) {
                dataSucceeded &= true;

                hashAdapter.DeleteHashes("ExternalTaskInquirers");
                hashAdapter.SetHash("ExternalTaskInquirers", hash);

            } else {
                dataSucceeded = false;
            }
        } catch (Exception e) {
            dataSucceeded = false;
        }
    }

    /**
     * Same as the inquirers, for task addresses.
     */
    private void SetExternalTaskAddresses(JSONArray array, String hash) {
        try {
            String existingHash = hashAdapter.GetHash("ExternalTaskAddresses");
            if (existingHash != null && hash != null && existingHash.equals(hash)) {
                dataSucceeded &= true;
                return;
            }
            if (ExternalTaskAdapter.SetExternalTaskAddresses(array)) {
                dataSucceeded &= true;

                hashAdapter.DeleteHashes("ExternalTaskAddresses");
                hashAdapter.SetHash("ExternalTaskAddresses", hash);

            } else {
                dataSucceeded = false;
            }
        } catch (Exception e) {
            dataSucceeded = false;
        }
    }

    /**
     * Like the tasks, the hash is handed to the delegate rather than stored here.
     */
    private void SetExternalTaskAttachments(JSONArray array, String hash) {
        try {
            String existingHash = hashAdapter.GetHash("ExternalTaskAttachments");
            if (existingHash != null && hash != null && existingHash.equals(hash)) {
                dataSucceeded &= true;
                return;
            }

            // The delegate receives the date, the contract and the hash.
            if (ExternalTaskAdapter.SetExternalTaskAttachments(array, this.date, this.employeeContractID, hash)) {
                dataSucceeded &= true;
            } else
                dataSucceeded = false;

        } catch (Exception e) {
            dataSucceeded = false;
        }
    }

    /**
     * Same pattern, for task comments.
     */
    private void SetExternalTaskComments(JSONArray array, String hash) {
        try {
            String existingHash = hashAdapter.GetHash("ExternalTaskComments");
            if (existingHash != null && hash != null && existingHash.equals(hash)) {
                dataSucceeded &= true;
                return;
            }

            if (ExternalTaskAdapter.SetExternalTaskComments(array, this.date, this.employeeContractID, hash)) {
                dataSucceeded &= true;
            } else
                dataSucceeded = false;

        } catch (Exception e) {
            dataSucceeded = false;
        }
    }

    /**
     * Skips on an unchanged hash; otherwise FormAdapter imports the forms and receives the hash.
     */
    private void SetForms(JSONArray array, String hash) {
        try {
            String existingHash = hashAdapter.GetHash("Forms");
            if (existingHash != null && hash != null && existingHash.equals(hash)) {
                dataSucceeded &= true;
                return;
            }

            // A false result clears the flag.
            if (FormAdapter.SetForms(array, this.date, this.employeeContractID, hash))
                dataSucceeded &= true;
            else
                dataSucceeded = false;
        } catch (Exception e) {
            LogUtils.LogError("[AgendaAdapter][SetForms] Error ", e);
            dataSucceeded = false;
        }
    }

    /**
     * syncDate receives the formType given to insertDayView.
     */
    private void SetRecordedForms(JSONArray array, String hash, String syncDate) {
        try {
            String existingHash = hashAdapter.GetHash("RecordedForms");
            if (existingHash != null && hash != null && existingHash.equals(hash)) {
                dataSucceeded &= true;
                return;
            }

            // syncDate is passed before the adapter's own date.
            if (FormAdapter.SetRecordedForms(array, syncDate, this.date, this.employeeContractID, hash))
                dataSucceeded &= true;
            else
                dataSucceeded = false;
        } catch (Exception e) {
            LogUtils.LogError("[AgendaAdapter][SetRecordedForms] Error ", e);
            dataSucceeded = false;
        }
    }

    /**
     * Same pattern, for service forms; failures are not logged.
     */
    private void SetServiceForms(JSONArray array, String hash) {
        try {
            String existingHash = hashAdapter.GetHash("ServiceForms");
            if (existingHash != null && hash != null && existingHash.equals(hash)) {
                dataSucceeded &= true;
                return;
            }

            if (FormAdapter.SetServiceForms(array, this.date, this.employeeContractID, hash))
                dataSucceeded &= true;
            else
                dataSucceeded = false;
        } catch (Exception e) {
            dataSucceeded = false;
        }
    }

    /**
     * Same pattern, for service contract forms.
     */
    private void SetServiceContractForms(JSONArray array, String hash) {
        try {
            String existingHash = hashAdapter.GetHash("ServiceContractForms");
            if (existingHash != null && hash != null && existingHash.equals(hash)) {
                dataSucceeded &= true;
                return;
            }

            if (FormAdapter.SetServiceContractForms(array, this.date, this.employeeContractID, hash))
                dataSucceeded &= true;
            else
                dataSucceeded = false;
        } catch (Exception e) {
            dataSucceeded = false;
        }
    }

    /**
     * Same pattern, for service schedule forms.
     */
    private void SetServiceScheduleForms(JSONArray array, String hash) {
        try {
            String existingHash = hashAdapter.GetHash("ServiceScheduleForms");
            if (existingHash != null && hash != null && existingHash.equals(hash)) {
                dataSucceeded &= true;
                return;
            }

            if (FormAdapter.SetServiceScheduleForms(array, this.date, this.employeeContractID, hash))
                dataSucceeded &= true;
            else
                dataSucceeded = false;
        } catch (Exception e) {
            dataSucceeded = false;
        }
    }

    /**
     * Stores one status per day for a week chart of the given type, then replaces the week's hash
     * row.
     */
    private void SetOverviewWeekStatus(JSONObject selectedWeek, String resourceHashes, int overviewType) {
        long t = new Date().getTime();
        try {
            // Contract and chart type stay the same for every day row.
            ContentValues values = new ContentValues();
            values.put("employeecontract_id", employeeContractID);
            values.put("charttype_id", overviewType);

            // A local name that hides the date field; it holds the week start.
            DateTime date = null;

            // Nothing is committed unless TransactionComplete is reached.
            dbh.BeginTransaction();
            if (!JSONUtils.isNullOrEmpty(selectedWeek)) {
                // A missing Statuses array writes no day rows.
                JSONArray dayStatuses = selectedWeek.optJSONArray("Statuses");
                if (dayStatuses != null) {
                    // Yields null when StartDate cannot be parsed.
                    date = DateTime.TryParseDateTime(selectedWeek.getString("StartDate"), null);
                    // Day j gets the status counted from the end of the array. For Statuses a, b,
                    // c, the start day gets c, the next day b, then a.
                    for (int j = 0; j < dayStatuses.length(); j++) {
                        // delete records with the same date and employeecontract_id
                        dbh.Delete("TBLCHARTSTATUS", "employeecontract_id = %d AND charttype_id = %d AND chartstatus_date = %s", employeeContractID, overviewType, DateTime.FormatDateTimeDay(DateTime.AddDays(date, j)));

                        // The same day string is used by the delete above.
                        values.put("chartstatus_date", DateTime.FormatDateTimeDay(DateTime.AddDays(date, j)));
                        // Reversed index: length - 1 - j.
                        values.put("chartstatustype_mnemonic", dayStatuses.getString(dayStatuses.length() - 1 - j));
                        // Uses Insert, not InsertOrThrow.
                        dbh.Insert("TBLCHARTSTATUS", values);
                    }
                }
            }

            // True whenever a non-empty week object was received.
            if (!JSONUtils.isNullOrEmpty(selectedWeek) || date != null) {
                // Covers seven days: the start day and the six days after it.
                Object[] params = new Object[] {
                        employeeContractID,
                        overviewType,
                        DateTime.FormatDateTimeDay(date),
                        DateTime.FormatDateTimeDay(DateTime.AddDays(date, 6))
                };

                // remove hashes with same employeecontract_id and date
                dbh.Delete("TBLCHARTSTATUSHASH", "employeecontract_id = %1$s AND charttype_id = %2$d AND date(chartstatushash_start) = date(%3$s) AND date(chartstatushash_end) = date(%4$s)", params);

                // insert new entry
                values.clear();
                // The values are rebuilt after the clear for the hash row.
                values.put("employeecontract_id", employeeContractID);
                values.put("charttype_id", overviewType);
                values.put("chartstatushash_start", (String) params[2]);
                values.put("chartstatushash_end", (String) params[3]);
                values.put("chartstatushash_hash", resourceHashes);
                // Stored after the old row for the same contract, type and week has been deleted.
                dbh.Insert("TBLCHARTSTATUSHASH", values);
            }
            // Reached only when every step succeeded.
            dbh.TransactionComplete();

            dataSucceeded &= true;
        } catch (Exception ex) {
            LogUtils.LogError(ex.getMessage(), ex);
            dataSucceeded = false;
        } finally {
            dbh.EndTransaction();
            LogUtils.LogDebug("SetOverviewWeekStatus('" + overviewType + "') completed: " + (new java.util.Date().getTime() - t) + "ms");
        }
    }

    /**
     * Returns true when any recording active on the date has a TBLSYNC row and its server ID is
     * not in the list. Any list, including null, is passed to Select as given.
     */
    private boolean HasUnsyncedRecorded(List<Integer> appointmentResourceIDs) {
        Cursor c = null;
        try {
            // %1$s receives the list and %2$s the adapter's date.
            c = DatabaseHelper.getInstance(context).Select("SELECT s.internalitem_id FROM TBLSYNC AS s " +
                            "INNER JOIN TBLRECORDED AS r ON r.internalitem_id = s.internalitem_id " +
                            "WHERE r.recorded_id NOT IN (%1$s) AND " +
                            "date(%2$s) BETWEEN date(r.recorded_start) AND date(IFNULL(r.recorded_end, %2$s))",
                    appointmentResourceIDs, date);
            // One row is enough.
            if (c != null && c.moveToNext())
                return true;
            else
                return false;
        } catch (SQLiteException ex) {
            // An SQL error counts as not unsynced, so the hash may still be stored.
            LogUtils.LogError(ex.getMessage(), ex);
            return false;
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
    }

    /**
     * Returns true when any query part finds a queued item, which holds back the agenda hash.
     */
    private boolean HasUnsyncedAppointments(List<Integer> appointmentResourceIDs) {
        Cursor c = null;
        try {
            // The three UNION parts cover: items with their own sync row, items queued through a
            // recording, and resources of appointments that are in the list.
            c = DatabaseHelper.getInstance(context).Select("SELECT i.internalitem_id FROM TBLITEM AS i" +
                            " INNER JOIN TBLSYNC AS s ON i.internalitem_id = s.internalitem_id" +
                            " WHERE i.appointment_id IS NOT NULL AND i.appointment_id NOT IN (%1$s) AND" +
                            " date(%2$s) BETWEEN date(i.start) AND date(IFNULL(i.[end], %2$s))" +
                            " UNION" +
                            " SELECT i.internalitem_id FROM TBLITEM AS i" +
                            " INNER JOIN TBLAPPOINTMENTRESOURCE AS ar ON i.internalitem_id = ar.internalitem_id" +
                            " INNER JOIN TBLRECORDED AS r ON r.internalitem_id = ar.internalrecorded_id" +
                            " INNER JOIN TBLSYNC AS s ON s.internalitem_id = r.internalitem_id" +
                            " WHERE i.appointment_id IS NOT NULL AND i.appointment_id NOT IN (%1$s) AND" +
                            " date(%2$s) BETWEEN date(i.start) AND date(IFNULL(i.[end], %2$s))" +
                            " UNION" +
                            " SELECT i.internalitem_id FROM TBLITEM AS i" +
                            " INNER JOIN TBLAPPOINTMENTRESOURCE AS ar ON i.internalitem_id = ar.internalitem_id" +
                            " INNER JOIN TBLRECORDED AS r ON r.internalitem_id = ar.internalrecorded_id" +
                            " INNER JOIN TBLSYNC AS s ON ar.internalitem_id = s.internalitem_id" +
                            " WHERE i.appointment_id IS NOT NULL AND i.appointment_id IN (%1$s)",
                    appointmentResourceIDs, date);
            // The first row answers the question.
            if (c != null && c.moveToNext())
                return true;
            else
                return false;
        } catch (SQLiteException ex) {
            LogUtils.LogError(ex.getMessage(), ex);
            return false;
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
    }

    /**
     * Returns true when any query part finds a queued resource or recording, which holds back the
     * resource hash.
     */
    private boolean HasUnsyncedAppointmentResources(List<Integer> appointmentResourceIDs) {
        Cursor c = null;
        try {
            // Four UNION parts: received resources queued through their item or their recording,
            // and resources that were not received but are active on the date, queued in the same
            // two ways.
            c = DatabaseHelper.getInstance(context).Select("SELECT ar.internalitem_id FROM TBLAPPOINTMENTRESOURCE AS ar INNER JOIN TBLITEM AS i ON i.internalitem_id = ar.internalitem_id INNER JOIN TBLSYNC AS s ON i.internalitem_id = s.internalitem_id WHERE ar.appointmentresource_id IN (%1$s)" +
                            " UNION" +
                            " SELECT ar.internalrecorded_id FROM TBLAPPOINTMENTRESOURCE AS ar INNER JOIN TBLRECORDED AS r ON r.internalitem_id = ar.internalrecorded_id INNER JOIN TBLSYNC AS s ON r.internalitem_id = s.internalitem_id WHERE ar.appointmentresource_id IN (%1$s)" +
                            " UNION" +
                            " SELECT ar.internalitem_id FROM TBLAPPOINTMENTRESOURCE AS ar INNER JOIN TBLITEM AS i ON i.internalitem_id = ar.internalitem_id INNER JOIN TBLSYNC AS s ON i.internalitem_id = s.internalitem_id WHERE ar.appointmentresource_id NOT IN (%1$s) AND date(%2$s) BETWEEN date(i.start) AND date(IFNULL(i.end, %2$s))" +
                            " UNION" +
                            " SELECT ar.internalitem_id FROM TBLAPPOINTMENTRESOURCE AS ar INNER JOIN TBLITEM AS i ON i.internalitem_id = ar.internalitem_id INNER JOIN TBLRECORDED AS r ON r.internalitem_id = ar.internalrecorded_id INNER JOIN TBLSYNC AS s ON r.internalitem_id = s.internalitem_id WHERE ar.appointmentresource_id NOT IN (%1$s) AND date(%2$s) BETWEEN date(i.start) AND date(IFNULL(i.end, %2$s))",
                    appointmentResourceIDs, date);
            if (c != null && c.moveToNext())
                return true;
            else
                return false;
        } catch (SQLiteException ex) {
            LogUtils.LogError(ex.getMessage(), ex);
            return false;
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
    }

}
