package mch.careware.android.Adapter;

import android.content.Context;
import java.util.Date;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Sync.SyncAdapter;

// Holds the SQL query and filter string constants used to read and clean up agenda data,
// plus the fields that the adapter keeps its state in.
public class AgendaAdapter {
	/**
	 * Dates are wrapped in quotes here, so pass bare date text. A record with no end is listed
	 * only for resourcetype -1 or -2. This query returns 12 columns, one fewer than
	 * AGENDA_GETREGISTRATIONS, so column positions differ between the two.
	 */
	private static final String AGENDA_GETAPPOINTMENTS = "SELECT rec.internalitem_id, recorded_start, recorded_end, 7 AS TYPE, recorded_start AS ORDERED, resourcetype, row1, row2, row3, 0, rec.appointmentstatustype_id, it.valid_type FROM TBLRECORDED as rec INNER JOIN TBLITEM AS it ON rec.internalitem_id = it.internalitem_id WHERE (((date(recorded_start) BETWEEN date('%1$s') AND date('%2$s') AND recorded_end IS NOT NULL) OR (date(recorded_end) BETWEEN date('%1$s') AND date('%2$s') AND recorded_end IS NOT NULL)) OR (date(recorded_start) BETWEEN date('%1$s') AND date('%2$s') AND recorded_end IS NULL AND (rec.resourcetype = -1 OR rec.resourcetype = -2))) AND it.employeecontract_id = %3$s ORDER BY ORDERED";
	/**
	 * All four branches must keep the same 13 columns in the same order. %4$d to %7$d fill the
	 * fourth column of each branch. TYPE is 2 for a start row, 1 for an end row and 7 otherwise,
	 * so ORDER BY ORDERED, type puts an end row (1) before a start row (2) at the same moment. A
	 * closed registration gives two rows, one at its start and one at its end. Dates go in
	 * unquoted here, so %2$s and %3$s must already carry their quotes, unlike
	 * AGENDA_GETAPPOINTMENTS.
	 */
	private static final String AGENDA_GETREGISTRATIONS = "SELECT rec.internalitem_id, recorded_start, recorded_end, %4$d, 2 AS TYPE, recorded_start AS ORDERED, resourcetype, '' AS row1, '' AS row2, '' AS row3, 0 as priority, rec.appointmentstatustype_id, 0 FROM TBLRECORDED as rec INNER JOIN TBLITEM AS it ON it.internalitem_id = rec.internalitem_id WHERE (date(recorded_start) BETWEEN date(%2$s) AND date(%3$s) OR date(recorded_end) BETWEEN date(%2$s) AND date(%3$s)) AND resourcetype = %1$d AND employeecontract_id = %8$d UNION ALL SELECT rec.internalitem_id, recorded_end, recorded_end, %5$d, 1 AS TYPE, recorded_end, resourcetype, '', '', '', 0, rec.appointmentstatustype_id, 0 FROM TBLRECORDED as rec INNER JOIN TBLITEM AS it ON it.internalitem_id = rec.internalitem_id WHERE (date(recorded_start) BETWEEN date(%2$s) AND date(%3$s) OR date(recorded_end) BETWEEN date(%2$s) AND date(%3$s)) AND recorded_end IS NOT NULL  AND resourcetype = %1$d AND employeecontract_id = %8$d UNION ALL SELECT rec.internalitem_id, recorded_start, recorded_end, %6$d, 7 AS TYPE, recorded_start, resourcetype, row1, row2, row3, 0, rec.appointmentstatustype_id, it.valid_type FROM TBLRECORDED as rec INNER JOIN TBLITEM AS it ON rec.internalitem_id = it.internalitem_id WHERE (date(recorded_start) BETWEEN date(%2$s) AND date(%3$s) OR date(recorded_end) BETWEEN date(%2$s) AND date(%3$s)) AND resourcetype <> %1$d AND employeecontract_id = %8$d UNION ALL SELECT it.internalitem_id, recorded_start_min, recorded_end_max, %7$d, 7, recorded_start_min, res.resourcetype, row1, row2, row3, priority, it.appointmentstatustype_id, it.valid_type FROM TBLITEM as it INNER JOIN ( SELECT resourcetype, internalitem_id FROM TBLAPPOINTMENTRESOURCE GROUP BY resourcetype, appointment_id, internalitem_id) AS res ON it.internalitem_id = res.internalitem_id INNER JOIN ( SELECT min(recorded_start) AS recorded_start_min, max(recorded_end) AS recorded_end_max, res2.internalitem_id FROM TBLAPPOINTMENTRESOURCE AS res2 INNER JOIN TBLITEM AS it2 ON res2 .internalitem_id = it2.internalitem_id INNER JOIN TBLRECORDED AS rec ON res2.internalrecorded_id = rec.recorded_id OR res2.internalresource_id = rec.internalresource_id WHERE (date(recorded_start) BETWEEN date(%2$s) AND date(%3$s) OR date(recorded_end) BETWEEN date(%2$s) AND date(%3$s)) OR (date([start]) BETWEEN date(%2$s) AND date(%3$s) OR date([end]) BETWEEN date(%2$s) AND date(%3$s)) GROUP BY res2.appointment_id, res2.internalitem_id ) AS rec ON rec.internalitem_id = it.internalitem_id WHERE employeecontract_id = %8$d order by ORDERED, type";
	/**
	 * These barcode filters use separate indices: dates in 1 and 2, result codes in 3, barcode ids
	 * in 4. One four-argument String.format call therefore fits each, since format ignores unused
	 * arguments.
	 */
	private static final String DeleteAppointmentRecordedBarcode = "recorded_internalitem_id IN (SELECT rec.internalitem_id FROM TBLRECORDED AS rec  INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON rec.internalresource_id = apres.internalresource_id INNER JOIN TBLITEM AS it ON it.internalitem_id = apres.internalitem_id WHERE (DATE(it.start) BETWEEN DATE(%1$s) AND DATE(%2$s) OR DATE(it.end) BETWEEN DATE(%1$s) AND DATE(%2$s)))";
	private static final String DeleteRecordedRecordedBarcode = "recorded_internalitem_id IN (SELECT rec.internalitem_id FROM TBLRECORDED AS rec INNER JOIN TBLITEM AS it ON it.internalitem_id = rec.internalitem_id WHERE (DATE(it.start) BETWEEN DATE(%1$s) AND DATE(%2$s) OR DATE(it.end) BETWEEN DATE(%1$s) AND DATE(%2$s)))";
	/**
	 * Keeps any item that still has a TBLSYNC row with no status, no result code, or a code from
	 * %3$s.
	 */
	private static final String DeleteAllRecordedBarcode = "internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%3$s) ) GROUP BY internalitem_id)";
	private static final String DeleteBarcodesAvailable = "barcode_id NOT IN (%4$s)";
	private static final String MESSAGE_GETAPPOINTMENTS = "SELECT it.internalitem_id, row1, it.start, it.end, res.resourcetype FROM TBLITEM AS it INNER JOIN (SELECT resourcetype, appointment_id, internalitem_id FROM TBLAPPOINTMENTRESOURCE GROUP BY resourcetype, appointment_id, internalitem_id) AS res ON it.internalitem_id = res.internalitem_id WHERE %s AND it.employeecontract_id = %d ORDER BY it.start";
	/**
	 * The last branch has no date test. Any item whose appointment id is in %1$s and that reaches
	 * a sync row through its resources is returned.
	 */
	private static final String UNSYNCEDAPPOINTMENT = "SELECT i.internalitem_id FROM TBLITEM AS i INNER JOIN TBLSYNC AS s ON i.internalitem_id = s.internalitem_id WHERE i.appointment_id IS NOT NULL AND i.appointment_id NOT IN (%1$s) AND date(%2$s) BETWEEN date(i.start) AND date(IFNULL(i.[end], %2$s)) UNION SELECT i.internalitem_id FROM TBLITEM AS i INNER JOIN TBLAPPOINTMENTRESOURCE AS ar ON i.internalitem_id = ar.internalitem_id INNER JOIN TBLRECORDED AS r ON r.internalitem_id = ar.internalrecorded_id INNER JOIN TBLSYNC AS s ON s.internalitem_id = r.internalitem_id WHERE i.appointment_id IS NOT NULL AND i.appointment_id NOT IN (%1$s) AND date(%2$s) BETWEEN date(i.start) AND date(IFNULL(i.[end], %2$s)) UNION SELECT i.internalitem_id FROM TBLITEM AS i INNER JOIN TBLAPPOINTMENTRESOURCE AS ar ON i.internalitem_id = ar.internalitem_id INNER JOIN TBLRECORDED AS r ON r.internalitem_id = ar.internalrecorded_id INNER JOIN TBLSYNC AS s ON ar.internalitem_id = s.internalitem_id WHERE i.appointment_id IS NOT NULL AND i.appointment_id IN (%1$s)";
	/**
	 * %2$s goes into date() unquoted, so it must carry its own quotes. An item with no end counts
	 * as running on any date after its start.
	 */
	private static final String UNSYNCEDAPPOINTMENTRESOURCE = "SELECT ar.internalitem_id FROM TBLAPPOINTMENTRESOURCE AS ar INNER JOIN TBLITEM AS i ON i.internalitem_id = ar.internalitem_id INNER JOIN TBLSYNC AS s ON i.internalitem_id = s.internalitem_id WHERE ar.appointmentresource_id IN (%1$s) UNION SELECT ar.internalrecorded_id FROM TBLAPPOINTMENTRESOURCE AS ar INNER JOIN TBLRECORDED AS r ON r.internalitem_id = ar.internalrecorded_id INNER JOIN TBLSYNC AS s ON r.internalitem_id = s.internalitem_id WHERE ar.appointmentresource_id IN (%1$s) UNION SELECT ar.internalitem_id FROM TBLAPPOINTMENTRESOURCE AS ar INNER JOIN TBLITEM AS i ON i.internalitem_id = ar.internalitem_id INNER JOIN TBLSYNC AS s ON i.internalitem_id = s.internalitem_id WHERE ar.appointmentresource_id NOT IN (%1$s) AND date(%2$s) BETWEEN date(i.start) AND date(IFNULL(i.end, %2$s)) UNION SELECT ar.internalitem_id FROM TBLAPPOINTMENTRESOURCE AS ar INNER JOIN TBLITEM AS i ON i.internalitem_id = ar.internalitem_id INNER JOIN TBLRECORDED AS r ON r.internalitem_id = ar.internalrecorded_id INNER JOIN TBLSYNC AS s ON r.internalitem_id = s.internalitem_id WHERE ar.appointmentresource_id NOT IN (%1$s) AND date(%2$s) BETWEEN date(i.start) AND date(IFNULL(i.end, %2$s))";
	private static final String UNSYNCEDRECORDED = "SELECT s.internalitem_id FROM TBLSYNC AS s INNER JOIN TBLRECORDED AS r ON r.internalitem_id = s.internalitem_id WHERE r.recorded_id NOT IN (%1$s) AND date(%2$s) BETWEEN date(r.recorded_start) AND date(IFNULL(r.recorded_end, %2$s))";
	private Context context;
	private DatabaseHelper dbh;
	private Date date;
	private int employeeContractID;
	private SyncAdapter syncAdapter;
	/**
	 * The first OR branch removes rows whose item is gone from TBLITEM regardless of date or sync
	 * state; the ORPHANS filter below joins that test with AND instead. A row with a null
	 * internalrecorded_id passes the last NOT IN only when that subquery returns no rows.
	 */
	private static final String TBLAPPOINTMENTRESOURCE_DELETE = "internalitem_id NOT IN(SELECT internalitem_id FROM TBLITEM) OR (date(%1$s) BETWEEN date(appointmentresource_start) AND date(IFNULL(appointmentresource_end,'2099-12-31T00:00:00.000')) AND internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%3$s) ) GROUP BY internalitem_id) AND internalrecorded_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%3$s)) GROUP BY internalitem_id))";
	private static final String TBLAPPOINTMENTRESOURCE_DELETEWHERE_ORPHANS = "internalitem_id NOT IN(SELECT internalitem_id FROM TBLITEM) AND date(%1$s) BETWEEN date(appointmentresource_start) AND date(IFNULL(appointmentresource_end,'2099-12-31T00:00:00.000')) AND appointmentresource_id NOT IN (%2$s) AND internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%3$s) ) GROUP BY internalitem_id) AND internalrecorded_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%3$s)) GROUP BY internalitem_id)";
	private static final String TBLAPPOINTMENTRESOURCE_HASINTERNAL = "SELECT internalitem_id, internalresource_id, internalrecorded_id FROM TBLAPPOINTMENTRESOURCE WHERE appointmentresource_id = %d";
	private static final String TBLAPPOINTMENTRESOURCE_INTERNALRESOURCE = "SELECT internalresource_id FROM TBLAPPOINTMENTRESOURCE WHERE appointmentresource_id = %d";
	/**
	 * The trailing %s lands inside the ON clause of the message join. To filter items it must
	 * begin with WHERE; a fragment starting with AND would only narrow which messages are joined.
	 * Items without recorded rows still appear, with null min and max times. An item with several
	 * valid messages or resource types yields several rows despite DISTINCT.
	 */
	private static final String TBLITEM_APPOINTMENTS = "SELECT DISTINCT it.internalitem_id, start, end, recorded_start_min, recorded_end_max, row1, row2, row3, res.resourcetype, appointmentstatustype_id, priority, it.appointmentstatustype_id, addresskeyinformation_needed, addresskeyinformation_description, it.valid_type, mes.message_content, mes.message_status_id, it.original_times, has_alternative_address, it.created_by, it.longitude, it.latitude, it.item_action, it.item_has_notified FROM TBLITEM as it INNER JOIN (SELECT resourcetype, appointment_id, internalitem_id FROM TBLAPPOINTMENTRESOURCE GROUP BY resourcetype, appointment_id, internalitem_id) AS res ON it.internalitem_id = res.internalitem_id LEFT OUTER JOIN ( SELECT min(recorded_start) AS recorded_start_min, max(recorded_end) AS recorded_end_max, res2.appointment_id, res2.internalitem_id FROM TBLAPPOINTMENTRESOURCE AS res2 INNER JOIN TBLRECORDED AS rec ON res2.internalresource_id = rec.internalresource_id OR res2.appointmentresource_id = rec.appointmentresource_id GROUP BY res2.appointment_id, res2.internalitem_id) AS rec ON rec.internalitem_id = it.internalitem_id LEFT OUTER JOIN TBLMESSAGE AS mes ON mes.message_appointment_internalitem_id = it.internalitem_id AND mes.message_is_valid = 1 AND employeecontract_sender_id <> %d %s ORDER BY start";
	/**
	 * date(end) is null for a missing end, so such an item counts as active on every date from its
	 * start onward.
	 */
	private static final String TBLITEM_DELETE = "employeecontract_id = %1$d AND date(%2$s) BETWEEN date(start) AND date(IFNULL(date(end),'2099-12-31T23:59:59.999')) AND internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%3$s) ) GROUP BY internalitem_id) AND internalitem_id NOT IN (SELECT internalitem_id FROM TBLRECORDED WHERE resourcetype = -1 OR resourcetype = -2)";
	/**
	 * Only items whose appointment or recorded id is missing from the lists in %3$s or %4$s are
	 * deleted. Items with both ids null are kept.
	 */
	private static final String TBLITEM_DELETEWHERE_ORPHANS = "employeecontract_id = %1$d AND date(%2$s) BETWEEN date(start) AND date(IFNULL(date(end),'2099-12-31T23:59:59.999')) AND ((appointment_id IS NOT NULL AND appointment_id NOT IN(%3$s)) OR (recorded_id IS NOT NULL AND recorded_id NOT IN(%4$s))) AND internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%5$s) ) GROUP BY internalitem_id)  AND internalitem_id NOT IN (SELECT internalitem_id FROM TBLRECORDED WHERE resourcetype = -1 OR resourcetype = -2)";
	private static final String TBLITEM_HASINTERNAL = "SELECT internalitem_id FROM TBLITEM AS i WHERE i.appointment_id = %1$s OR i.recorded_id = %2$s";
	/**
	 * Rows with resourcetype -1 or -2 are never deleted, which matches TBLITEM_DELETE keeping
	 * their items. A row is removed only when three things hold. It is orphaned or belongs to an
	 * item of this contract active on the date. It is itself active on the date, with a null end
	 * counting as open until 2099. It has no pending sync entry.
	 */
	private static final String TBLRECORDED_DELETE = "resourcetype != -1 AND resourcetype != -2 AND ((( internalitem_id NOT IN(SELECT internalitem_id FROM TBLITEM) AND internalitem_id NOT IN(SELECT internalrecorded_id FROM TBLAPPOINTMENTRESOURCE where internalrecorded_id IS NOT NULL)) OR ( internalitem_id IN (SELECT i.internalitem_id FROM TBLITEM AS i WHERE employeecontract_id = %1$d AND date(%2$s) BETWEEN date(i.start) AND date(IFNULL(i.end, '2099-12-31T00:00:00'))) OR internalitem_id IN (SELECT i.internalitem_id FROM TBLAPPOINTMENTRESOURCE AS ar INNER JOIN TBLITEM AS i ON i.internalitem_id = ar.internalitem_id WHERE i.employeecontract_id = %1$d AND date(%2$s) BETWEEN date(i.start) AND date(IFNULL(i.end, '2099-12-31T00:00:00'))) )) AND date(%2$s) BETWEEN date(recorded_start) AND date(IFNULL(recorded_end,'2099-12-31T00:00:00.000')) AND internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%3$s) ) GROUP BY internalitem_id))";
	/**
	 * Argument order differs from TBLRECORDED_DELETE. Here %3$s is the list of recorded ids to
	 * keep and %4$s holds the sync result codes, so the two filters cannot share one argument
	 * list.
	 */
	private static final String TBLRECORDED_DELETEWHERE_ORPHANS = "resourcetype != -1 AND resourcetype != -2 AND ((( internalitem_id NOT IN(SELECT internalitem_id FROM TBLITEM) AND internalitem_id NOT IN(SELECT internalrecorded_id FROM TBLAPPOINTMENTRESOURCE where internalrecorded_id IS NOT NULL)) OR ( internalitem_id IN (SELECT i.internalitem_id FROM TBLITEM AS i WHERE employeecontract_id = %1$d AND date(%2$s) BETWEEN date(i.start) AND date(IFNULL(i.end, '2099-12-31T00:00:00'))) OR internalitem_id IN (SELECT i.internalitem_id FROM TBLAPPOINTMENTRESOURCE AS ar INNER JOIN TBLITEM AS i ON i.internalitem_id = ar.internalitem_id WHERE i.employeecontract_id = %1$d AND date(%2$s) BETWEEN date(i.start) AND date(IFNULL(i.end, '2099-12-31T00:00:00'))) )) AND date(%2$s) BETWEEN date(recorded_start) AND date(IFNULL(recorded_end,'2099-12-31T00:00:00.000')) AND recorded_id NOT IN(%3$s) AND internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%4$s) ) GROUP BY internalitem_id))";
	private static final String TBLRECORDED_RECORDEDEXISTS = "SELECT internalitem_id, internalresource_id FROM TBLRECORDED WHERE recorded_id = %1$d";
	/**
	 * %1$s appears twice and is inserted raw, so it must be a numeric literal or already quoted
	 * text.
	 */
	private static final String TBLRECORDED_REFERENCESHAVEINTERNAL = "SELECT i.internalitem_id FROM TBLITEM AS i WHERE i.recorded_id IS NOT NULL AND i.recorded_id = %1$s UNION SELECT ar.internalrecorded_id FROM TBLAPPOINTMENTRESOURCE AS ar WHERE ar.recorded_id IS NOT NULL AND ar.recorded_id = %1$s";
	private static final String TblRecordedBarcodeHasInternalBarcode = "SELECT internalitem_id FROM TBLRECORDEDBARCODE WHERE barcode_id = %1$s";
	private boolean dataSucceeded;
	/**
	 * Static, so every instance shares this one lock.
	 */
	private static Object lockObject = new Object();
	private AgendaHashAdapter hashAdapter;

}
