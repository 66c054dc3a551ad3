/*
 * Keeps the local TBLNOTE table in line with client notes received as JSON and reads those notes
 * back for appointments, registrations, clients and the note editor. setClientNotes does all of
 * its writing inside one database transaction: it removes stale notes, updates or inserts each
 * received note, and then drops notes of that day that the batch no longer holds. Each of its
 * deletes spares rows whose internal item id TBLSYNC still holds. The read queries match a note at
 * one of three levels (the person, a zop of that person, or one zop product), counting only notes
 * whose validity period covers the requested day. addNote and editNote write a row and then queue
 * a note action through SyncAdapter, and the option-list methods build the client, zop and product
 * targets a new note can be attached to.
 */
package mch.careware.android.Adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.ClientNote;
import mch.careware.android.Classes.ClientNoteListOptionItem;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Sync.SyncAdapter;
import mch.careware.android.Utils.BooleanUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The methods are static, except the option-list path: its public static entry creates an instance
 * only to carry the Context into the private methods.
 */
public class ClientNoteAdapter {

	/**
	 * Six UNION branches, in two groups of three. The first group reaches the zop product straight
	 * from the appointment resource id, and the second reaches it through TBLCARESCHEDULE. Within
	 * each group, the branches match notes on that product, notes on its zop that have no product,
	 * and notes on the person that have neither. %1$d takes the item id and %2$s the formatted
	 * day. A note counts when that day lies between valid-from and valid-to, and a NULL valid-to
	 * is replaced by the day itself, so the period is open-ended. Columns 0 to 14 are laid out to
	 * match the reads in getNotesAppointment and ProductLabel.
	 */
	private static final String select_notes_appointment = "SELECT DISTINCT "
			+ "note.note_id, "
			+ "note.internalitem_id, "
			+ "note_person_id, "
			+ "note_zop_id, "
			+ "note_zop_product_id, "
			+ "note_content, "
			+ "note_author, "
			+ "note_date, "
			+ "note_valid_from, "
			+ "note_valid_to, "
			+ "note_is_editable, "
			+ "product_mnemonic, "
			+ "product_name, "
			+ "zop_number, "
			+ "person_title || ', ' || person_initials "
		+ "FROM TBLITEM AS it "
		+ "INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id = apres.internalitem_id "
		+ "INNER JOIN TBLZOPPRODUCT AS zopproduct ON zopproduct.zopproduct_id = apres.resource_id "
		+ "INNER JOIN TBLPRODUCT AS p ON p.product_id = zopproduct.product_id "
		+ "INNER JOIN TBLZOP AS zop ON zop.zop_id = zopproduct.zop_id "
		+ "INNER JOIN TBLPERSON AS person ON person.person_id = zop.person_id "
		+ "INNER JOIN TBLNOTE AS note ON note_zop_product_id = zopproduct.zopproduct_id "
		+ "WHERE it.internalitem_id = %1$d "
			+ "AND date(%2$s) BETWEEN date(note_valid_from) AND COALESCE(date(note_valid_to), date(%2$s)) "

		+ "UNION "

		+ "SELECT DISTINCT "
			+ "note.note_id, "
			+ "note.internalitem_id, "
			+ "note_person_id, "
			+ "note_zop_id, "
			+ "note_zop_product_id, "
			+ "note_content, "
			+ "note_author, "
			+ "note_date, "
			+ "note_valid_from, "
			+ "note_valid_to, "
			+ "note_is_editable, "
			+ "CASE WHEN note_zop_product_id IS  NULL THEN '' ELSE product_mnemonic END AS product_mnemonic, "
			+ "CASE WHEN note_zop_product_id IS  NULL THEN '' ELSE product_name END, "
			+ "zop_number, "
			+ "person_title || ', ' || person_initials "
		+ "FROM TBLITEM AS it "
		+ "INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id = apres.internalitem_id "
		+ "INNER JOIN TBLZOPPRODUCT AS zopproduct ON zopproduct.zopproduct_id = apres.resource_id "
		+ "INNER JOIN TBLPRODUCT AS p ON p.product_id = zopproduct.product_id "
		+ "INNER JOIN TBLZOP AS zop ON zop.zop_id = zopproduct.zop_id "
		+ "INNER JOIN TBLPERSON AS person ON person.person_id = zop.person_id "
		+ "INNER JOIN TBLNOTE AS note ON note_zop_id = zop.zop_id "
		+ "WHERE it.internalitem_id = %1$d "
			+ "AND note_zop_product_id IS NULL "
			+ "AND date(%2$s) BETWEEN date(note_valid_from) AND COALESCE(date(note_valid_to), date(%2$s)) "

		+ "UNION "

		+ "SELECT DISTINCT "
			+ "note.note_id, "
			+ "note.internalitem_id, "
			+ "note_person_id, "
			+ "note_zop_id, "
			+ "note_zop_product_id, "
			+ "note_content, "
			+ "note_author, "
			+ "note_date, "
			+ "note_valid_from, "
			+ "note_valid_to, "
			+ "note_is_editable, "
			+ "NULL, "
			+ "NULL, "
			+ "NULL, "
			+ "person_title || ', ' || person_initials "
		+ "FROM TBLITEM AS it "
		+ "INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id = apres.internalitem_id "
		+ "INNER JOIN TBLZOPPRODUCT AS zopproduct ON zopproduct.zopproduct_id = apres.resource_id "
		+ "INNER JOIN TBLPRODUCT AS p ON p.product_id = zopproduct.product_id "
		+ "INNER JOIN TBLZOP AS zop ON zop.zop_id = zopproduct.zop_id "
		+ "INNER JOIN TBLPERSON AS person ON person.person_id = zop.person_id "
		+ "INNER JOIN TBLNOTE AS note ON note_person_id = zop.person_id "
		+ "WHERE it.internalitem_id = %1$d "
			+ "AND note_zop_id IS NULL "
			+ "AND note_zop_product_id IS NULL "
			+ "AND date(%2$s) BETWEEN date(note_valid_from) AND COALESCE(date(note_valid_to), date(%2$s)) "

		+ "UNION "

		+ "SELECT "
			+ "note.note_id, "
			+ "note.internalitem_id, "
			+ "note_person_id, "
			+ "note_zop_id, "
			+ "note_zop_product_id, "
			+ "note_content, "
			+ "note_author, "
			+ "note_date, "
			+ "note_valid_from, "
			+ "note_valid_to, "
			+ "note_is_editable, "
			+ "product_mnemonic, "
			+ "product_name, "
			+ "zop_number, "
			+ "person_title || ', ' || person_initials "
		+ "FROM TBLITEM AS it "
		+ "INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id = apres.internalitem_id "
		+ "INNER JOIN TBLCARESCHEDULE AS cs ON cs.careschedule_id = apres.resource_id "
		+ "INNER JOIN TBLZOPPRODUCT AS zopproduct ON zopproduct.zopproduct_id = cs.zopproduct_id "
		+ "INNER JOIN TBLPRODUCT AS p ON p.product_id = zopproduct.product_id "
		+ "INNER JOIN TBLZOP AS zop ON zop.zop_id = zopproduct.zop_id "
		+ "INNER JOIN TBLPERSON AS person ON person.person_id = zop.person_id "
		+ "INNER JOIN TBLNOTE AS note ON note_zop_product_id = zopproduct.zopproduct_id "
		+ "WHERE it.internalitem_id = %1$d "
			+ "AND date(%2$s) BETWEEN date(note_valid_from) AND COALESCE(date(note_valid_to), date(%2$s)) "

		+ "UNION "

		+ "SELECT "
			+ "note.note_id, "
			+ "note.internalitem_id, "
			+ "note_person_id, "
			+ "note_zop_id, "
			+ "note_zop_product_id, "
			+ "note_content, "
			+ "note_author, "
			+ "note_date, "
			+ "note_valid_from, "
			+ "note_valid_to, "
			+ "note_is_editable, "
			+ "CASE WHEN note_zop_product_id IS  NULL THEN '' ELSE product_mnemonic END AS product_mnemonic, "
			+ "CASE WHEN note_zop_product_id IS  NULL THEN '' ELSE product_name END, "
			+ "zop_number, "
			+ "person_title || ', ' || person_initials "
		+ "FROM TBLITEM AS it "
		+ "INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id = apres.internalitem_id "
		+ "INNER JOIN TBLCARESCHEDULE AS cs ON cs.careschedule_id = apres.resource_id "
		+ "INNER JOIN TBLZOPPRODUCT AS zopproduct ON zopproduct.zopproduct_id = cs.zopproduct_id "
		+ "INNER JOIN TBLPRODUCT AS p ON p.product_id = zopproduct.product_id "
		+ "INNER JOIN TBLZOP AS zop ON zop.zop_id = zopproduct.zop_id "
		+ "INNER JOIN TBLPERSON AS person ON person.person_id = zop.person_id "
		+ "INNER JOIN TBLNOTE AS note ON note_zop_id = zop.zop_id "
		+ "WHERE it.internalitem_id = %1$d "
			+ "AND note_zop_product_id IS NULL "
			+ "AND date(%2$s) BETWEEN date(note_valid_from) AND COALESCE(date(note_valid_to), date(%2$s)) "

		+ "UNION "

		+ "SELECT DISTINCT "
			+ "note.note_id, "
			+ "note.internalitem_id, "
			+ "note_person_id, "
			+ "note_zop_id, "
			+ "note_zop_product_id, "
			+ "note_content, "
			+ "note_author, "
			+ "note_date, "
			+ "note_valid_from, "
			+ "note_valid_to, "
			+ "note_is_editable, "
			+ "NULL, "
			+ "NULL, "
			+ "NULL, "
			+ "person_title || ', ' || person_initials "
		+ "FROM TBLITEM AS it "
		+ "INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id = apres.internalitem_id "
		+ "INNER JOIN TBLCARESCHEDULE AS cs ON cs.careschedule_id = apres.resource_id "
		+ "INNER JOIN TBLZOPPRODUCT AS zopproduct ON zopproduct.zopproduct_id = cs.zopproduct_id "
		+ "INNER JOIN TBLPRODUCT AS p ON p.product_id = zopproduct.product_id "
		+ "INNER JOIN TBLZOP AS zop ON zop.zop_id = zopproduct.zop_id "
		+ "INNER JOIN TBLPERSON AS person ON person.person_id = zop.person_id "
		+ "INNER JOIN TBLNOTE AS note ON note_person_id = zop.person_id "
		+ "WHERE it.internalitem_id = %1$d "
			+ "AND note_zop_id IS NULL "
			+ "AND note_zop_product_id IS NULL "
			+ "AND date(%2$s) BETWEEN date(note_valid_from) AND COALESCE(date(note_valid_to), date(%2$s)) "
		
		+ "GROUP BY "
			+ "note.note_id, "
			+ "note.internalitem_id, "
			+ "note_person_id, "
			+ "note_zop_id, "
			+ "note_zop_product_id, "
			+ "note_content, "
			+ "note_author, "
			+ "note_date, "
			+ "note_valid_from, "
			+ "note_valid_to, "
			+ "note_is_editable, "
			+ "product_mnemonic, "
			+ "product_name, "
			+ "zop_number, "
			+ "person_title || ', ' || person_initials "

		+ "ORDER BY note_date DESC";
	
	// Note for appointment: The NULL fields are there to map with the same cursor as for appointment!

	private static final String select_notes_appointment_moment = "SELECT DISTINCT "
			+ "note.note_id, "
			+ "note.internalitem_id, "
			+ "note_person_id, "
			+ "note_zop_id, "
			+ "note_zop_product_id, "
			+ "note_content, "
			+ "note_author, "
			+ "note_date, "
			+ "note_valid_from, "
			+ "note_valid_to, "
			+ "note_is_editable, "
			+ "product_mnemonic, " // 11
			+ "product_name, "
			+ "zop_number, "
			+ "person_title || ', ' || person_initials "
		+ "FROM TBLITEM AS it "
		+ "INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id = apres.internalitem_id "
		+ "INNER JOIN TBLSERVICESCHEDULEMOMENT AS ssm ON ssm.resource_id = apres.resource_id "
		+ "INNER JOIN TBLSERVICESCHEDULE AS ss ON ss.serviceschedule_id = ssm.serviceschedule_id "
		+ "INNER JOIN TBLZOPPRODUCT AS zopproduct on zopproduct.zopproduct_id = ss.zopproduct_id "
		+ "INNER JOIN TBLPRODUCT AS p ON p.product_id = zopproduct.product_id "
		+ "INNER JOIN TBLZOP AS zop ON zop.zop_id = zopproduct.zop_id "
		+ "INNER JOIN TBLPERSON AS person ON person.person_id = zop.person_id "
		+ "INNER JOIN TBLNOTE AS note ON note_zop_product_id = zopproduct.zopproduct_id "
		+ "WHERE it.internalitem_id = %1$d "
			+ "AND date(%2$s) BETWEEN date(note_valid_from) AND COALESCE(date(note_valid_to), date(%2$s)) "

		+ "UNION "

		+ "SELECT DISTINCT "
			+ "note.note_id, "
			+ "note.internalitem_id, "
			+ "note_person_id, "
			+ "note_zop_id, "
			+ "note_zop_product_id, "
			+ "note_content, "
			+ "note_author, "
			+ "note_date, "
			+ "note_valid_from, "
			+ "note_valid_to, "
			+ "note_is_editable, "
			+ "CASE WHEN note_zop_product_id IS  NULL THEN '' ELSE product_mnemonic END AS product_mnemonic, " // 11
			+ "CASE WHEN note_zop_product_id IS  NULL THEN '' ELSE product_name END, "
			+ "zop_number, "
			+ "person_title || ', ' || person_initials "
		+ "FROM TBLITEM AS it "
		+ "INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id = apres.internalitem_id "
		+ "INNER JOIN TBLSERVICESCHEDULEMOMENT AS ssm ON ssm.resource_id = apres.resource_id "
		+ "INNER JOIN TBLSERVICESCHEDULE AS ss ON ss.serviceschedule_id = ssm.serviceschedule_id "
		+ "INNER JOIN TBLZOPPRODUCT AS zopproduct on zopproduct.zopproduct_id = ss.zopproduct_id "
		+ "INNER JOIN TBLPRODUCT AS p ON p.product_id = zopproduct.product_id "
		+ "INNER JOIN TBLZOP AS zop ON zop.zop_id = zopproduct.zop_id "
		+ "INNER JOIN TBLPERSON AS person ON person.person_id = zop.person_id "
		+ "INNER JOIN TBLNOTE AS note ON note_zop_id = zop.zop_id "
		+ "WHERE it.internalitem_id = %1$d "
			+ "AND note_zop_product_id IS NULL "
			+ "AND date(%2$s) BETWEEN date(note_valid_from) AND COALESCE(date(note_valid_to), date(%2$s)) "

		+ "UNION "

		+ "SELECT DISTINCT "
			+ "note.note_id, "
			+ "note.internalitem_id, "
			+ "note_person_id, "
			+ "note_zop_id, "
			+ "note_zop_product_id, "
			+ "note_content, "
			+ "note_author, "
			+ "note_date, "
			+ "note_valid_from, "
			+ "note_valid_to, "
			+ "note_is_editable, "
			+ "NULL, "
			+ "NULL, "
			+ "NULL, "
			+ "person_title || ', ' || person_initials "
		+ "FROM TBLITEM AS it "
		+ "INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id = apres.internalitem_id "
		+ "INNER JOIN TBLSERVICESCHEDULEMOMENT AS ssm ON ssm.resource_id = apres.resource_id "
		+ "INNER JOIN TBLSERVICESCHEDULE AS ss ON ss.serviceschedule_id = ssm.serviceschedule_id "
		+ "INNER JOIN TBLZOPPRODUCT AS zopproduct on zopproduct.zopproduct_id = ss.zopproduct_id "
		+ "INNER JOIN TBLPRODUCT AS p ON p.product_id = zopproduct.product_id "
		+ "INNER JOIN TBLZOP AS zop ON zop.zop_id = zopproduct.zop_id "
		+ "INNER JOIN TBLPERSON AS person ON person.person_id = zop.person_id "
		+ "INNER JOIN TBLNOTE AS note ON note_person_id = zop.person_id "
		+ "WHERE it.internalitem_id = %1$d "
			+ "AND note_zop_id IS NULL "
			+ "AND note_zop_product_id IS NULL "
			+ "AND date(%2$s) BETWEEN date(note_valid_from) AND COALESCE(date(note_valid_to), date(%2$s)) "

		+ "GROUP BY "
			+ "note.note_id, "
			+ "note.internalitem_id, "
			+ "note_person_id, "
			+ "note_zop_id, "
			+ "note_zop_product_id, "
			+ "note_content, "
			+ "note_author, "
			+ "note_date, "
			+ "note_valid_from, "
			+ "note_valid_to, "
			+ "note_is_editable, "
			+ "product_mnemonic, "
			+ "product_name, "
			+ "zop_number, "
			+ "person_title || ', ' || person_initials "

		+ "UNION "

		+ "SELECT DISTINCT "
			+ "note.note_id, "
			+ "note.internalitem_id, "
			+ "note_person_id, "
			+ "note_zop_id, "
			+ "note_zop_product_id, "
			+ "note_content, "
			+ "note_author, "
			+ "note_date, "
			+ "note_valid_from, "
			+ "note_valid_to, "
			+ "note_is_editable, "
			+ "NULL, " // product_mnemonic
			+ "NULL, " // product_name
			+ "NULL, " // 13 zop_number
			+ "person_title || ', ' || person_initials " // 14
		+ "FROM TBLITEM AS it "
		+ "INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id = apres.internalitem_id "
		+ "INNER JOIN TBLSERVICESCHEDULEMOMENT AS ssm ON ssm.resource_id = apres.resource_id "
		+ "INNER JOIN TBLSERVICESCHEDULE AS ss ON ss.serviceschedule_id = ssm.serviceschedule_id "
		+ "INNER JOIN TBLPRODUCT AS p ON p.product_id = ss.ServiceId "
		+ "INNER JOIN TBLPERSON AS person ON person.person_id = ss.ClientId "
		+ "INNER JOIN TBLNOTE AS note ON note_person_id = ss.ClientId "
		+ "WHERE it.internalitem_id = %1$d "
			+ "AND note_zop_id IS NULL "
			+ "AND note_zop_product_id IS NULL "
			+ "AND date(%2$s) BETWEEN date(note_valid_from) AND COALESCE(date(note_valid_to), date(%2$s)) "
			+ "AND ss.zopproduct_id IS NULL "

		+ "ORDER BY note_date DESC";

	// Note for appointment_moment: The NULL fields are there to map with the same cursor as for appointment!

	private static final String select_notes_client = "SELECT "
			+ "n.note_id, "
			+ "n.internalitem_id, "
			+ "note_person_id, "
			+ "note_zop_id, "
			+ "note_zop_product_id, "
			+ "note_content, "
			+ "note_author, "
			+ "note_date, "
			+ "note_valid_from, "
			+ "note_valid_to, "
			+ "note_is_editable, "
			+ "product_mnemonic, "
			+ "product_name, "
			+ "zop_number, "
			+ "person_title || ', ' || person_initials "
		+ "FROM TBLNOTE AS n "
		+ "INNER JOIN TBLPERSON AS person ON person.person_id = n.note_person_id "
		+ "LEFT OUTER JOIN TBLZOP AS zop ON zop.zop_id = n.note_zop_id "
		+ "LEFT OUTER JOIN TBLZOPPRODUCT AS zopproduct ON zopproduct.zopproduct_id = note_zop_product_id "
		+ "LEFT OUTER JOIN TBLPRODUCT AS p ON p.product_id = zopproduct.product_id "
		+ "WHERE note_person_id = %1$d "
			+ "AND date(%2$s) BETWEEN date(note_valid_from) AND date(COALESCE(note_valid_to, %2$s)) "
		+ "ORDER BY note_date DESC";
	
	/**
	 * Returns a row holding 1 when at least one note is valid on day %2$s for item %1$d. Each of
	 * the first three branches matches all three note levels in one OR join: direct resource, care
	 * schedule, and service-schedule moment. The fourth branch reaches the client through the
	 * schedule's ClientId and matches only notes that have no zop. UNION collapses all matches to
	 * one row, and the callers only test whether a first row exists.
	 */
	private static final String select_has_appointment_notes = "SELECT 1 FROM TBLITEM AS it "
		+ "INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id = apres.internalitem_id "
		+ "INNER JOIN TBLZOPPRODUCT AS zopproduct ON zopproduct.zopproduct_id = apres.resource_id "
		+ "INNER JOIN TBLZOP AS zop ON zop.zop_id = zopproduct.zop_id "
		+ "INNER JOIN TBLNOTE AS note ON (note_person_id = zop.person_id AND note_zop_id IS NULL) OR (note_zop_id = zop.zop_id AND note_zop_product_id IS NULL) OR (note_zop_product_id = zopproduct.zopproduct_id) "
		+ "WHERE it.internalitem_id = %1$d "
			+ "AND date(%2$s) BETWEEN date(note_valid_from) AND date(COALESCE(note_valid_to, %2$s)) "

		+ "UNION "

		+ "SELECT 1 FROM TBLITEM AS it "
		+ "INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id = apres.internalitem_id "
		+ "INNER JOIN TBLCARESCHEDULE AS cs ON cs.careschedule_id = apres.resource_id "
		+ "INNER JOIN TBLZOPPRODUCT AS zopproduct ON zopproduct.zopproduct_id = cs.zopproduct_id "
		+ "INNER JOIN TBLZOP AS zop ON zop.zop_id = zopproduct.zop_id "
		+ "INNER JOIN TBLNOTE AS note ON (note_person_id = zop.person_id AND note_zop_id IS NULL) OR (note_zop_id = zop.zop_id AND note_zop_product_id IS NULL) OR (note_zop_product_id = zopproduct.zopproduct_id) "
		+ "WHERE it.internalitem_id = %1$d "
			+ "AND date(%2$s) BETWEEN date(note_valid_from) AND date(COALESCE(note_valid_to, %2$s)) "

		+ "UNION "

		+ "SELECT 1 FROM TBLITEM AS it "
		+ "INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id = apres.internalitem_id "
		+ "INNER JOIN TBLSERVICESCHEDULEMOMENT AS ssm ON ssm.resource_id = apres.resource_id "
		+ "INNER JOIN TBLSERVICESCHEDULE AS ss ON ss.serviceschedule_id = ssm.serviceschedule_id "
		+ "INNER JOIN TBLZOPPRODUCT AS zopproduct ON zopproduct.zopproduct_id = ss.zopproduct_id "
		+ "INNER JOIN TBLZOP AS zop ON zop.zop_id = zopproduct.zop_id "
		+ "INNER JOIN TBLNOTE AS note ON (note_person_id = zop.person_id AND note_zop_id IS NULL) OR (note_zop_id = zop.zop_id AND note_zop_product_id IS NULL) OR (note_zop_product_id = zopproduct.zopproduct_id) "
		+ "WHERE it.internalitem_id = %1$d "
			+ "AND date(%2$s) BETWEEN date(note_valid_from) AND date(COALESCE(note_valid_to, %2$s)) "

		+ "UNION "

		+ "SELECT 1 FROM TBLITEM AS it "
		+ "INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id = apres.internalitem_id "
		+ "INNER JOIN TBLSERVICESCHEDULEMOMENT AS ssm ON ssm.resource_id = apres.resource_id "
		+ "INNER JOIN TBLSERVICESCHEDULE AS ss ON ss.serviceschedule_id = ssm.serviceschedule_id "
		+ "INNER JOIN TBLNOTE AS note ON (note_person_id = ss.ClientId AND note_zop_id IS NULL) "
		+ "WHERE it.internalitem_id = %1$d "
			+ "AND date(%2$s) BETWEEN date(note_valid_from) AND date(COALESCE(note_valid_to, %2$s)) ";

	/**
	 * Same three-level note test as the appointment check, but it reaches the zop product through
	 * the TBLRECORDED resource of item %1$d and applies the validity check for day %2$s.
	 */
	private static final String select_has_registration_notes = "SELECT 1 "
		+ "FROM TBLITEM AS it "
		+ "INNER JOIN TBLRECORDED AS rec ON it.internalitem_id = rec.internalitem_id "
		+ "INNER JOIN TBLZOPPRODUCT AS zopproduct ON zopproduct.zopproduct_id = rec.resource_id "
		+ "INNER JOIN TBLZOP AS zop ON zop.zop_id = zopproduct.zop_id "
		+ "INNER JOIN TBLNOTE AS note ON (note_person_id = zop.person_id AND note_zop_id  IS NULL) OR (note_zop_id = zop.zop_id AND note_zop_product_id IS NULL) OR (note_zop_product_id = zopproduct.zopproduct_id) "
		+ "WHERE it.internalitem_id = %1$d AND (date(%2$s) BETWEEN date(note_valid_from) AND date(COALESCE(note_valid_to,%2$s)))";

	/**
	 * Set only by the private constructor and never null afterwards. The instance methods use it
	 * for the database helper, string resources and the application-wide Global object.
	 */
	private Context context;

	/**
	 * Rejects a null Context at once, so getString and getApplicationContext in the option-list
	 * methods can rely on it.
	 */
	private ClientNoteAdapter(Context context) {
		if (context == null)
			throw new NullPointerException();

		this.context = context;
	}

	/*GET */

	public static boolean setClientNotes(Context context, Date today, JSONArray notes, Integer deleteNotesOfClientId) {
		long time = new Date().getTime();
		// Turns true when any received note matches a local row that SyncAdapter reports as still
		// in its queue; that row is then left as it is and the method returns false.
		boolean nothingToSync = false;
		DatabaseHelper databasehelper = null;
		try {
			databasehelper = DatabaseHelper.getInstance(context);
			SyncAdapter syncadapter = new SyncAdapter(context);
			// Every write below runs between BeginTransaction and TransactionComplete. An
			// exception skips TransactionComplete and returns false through the catch, while the
			// finally block still ends the transaction.
			databasehelper.BeginTransaction();

			// With no notes, nothing is upserted. Only that client's notes are cleared when
			// deleteNotesOfClientId is set; otherwise all notes are cleared. Rows held in TBLSYNC are
			// kept in both cases.
			if (!JSONUtils.isNullOrEmpty(notes)) {
				int length = notes.length();
				ArrayList<Integer> notelist = new ArrayList<Integer>(length);
				ContentValues notevalues = new ContentValues();
				List<Integer> clientsDeleted = new ArrayList<Integer>();
				StringBuilder sb = new StringBuilder();
				// First pass: collects each distinct PersonID into a comma-separated list. For
				// example, PersonIDs 5, 7, 5 give "5,7".
				for (int number = 0; number < notes.length(); ++number) {
					Integer clientId = JSONUtils.getInteger(
							notes.getJSONObject(number), "PersonID");
					if (!clientsDeleted.contains(clientId)) {
						if (clientsDeleted.size() > 0)
							sb.append(",");
						sb.append(clientId);
						clientsDeleted.add(clientId);
					}
				}
				String clientIds = sb.toString();
				// Removes notes of every person not in the list, except rows held in TBLSYNC. %1$s
				// takes the id list and %2$s the syncable statuses.
				if (clientIds.length() > 0) {
					databasehelper
							.Delete("TBLNOTE",
									TBLNOTE_DELETE_CLEAR,
									clientIds,
									SyncAdapter.SyncableStatusses);
				}
				// The same list is reused below to record which clients have already had their
				// notes cleared in this pass.
				clientsDeleted.clear();

				// Second pass: one upsert per received note, in JSON order.
				for (int loop = 0; loop < length; ++loop) {

					Cursor cursor = null;
					JSONObject note = notes.getJSONObject(loop);
					// getInt throws when "ID" is missing or not a number. The exception reaches
					// the outer catch, so the method returns false and TransactionComplete is
					// never reached.
					int noteId = note.getInt("ID");
					// Collects every received id; the orphan delete after the loop keeps these
					// notes.
					notelist.add(Integer.valueOf(noteId));

					Integer clientId = JSONUtils.getInteger(note, "PersonID");
					// The first note of each client clears that client's notes, except rows held
					// in TBLSYNC. After this, the lookup below finds only rows that survived the
					// delete, or a row inserted earlier in this loop for a repeated note id.
					if (!clientsDeleted.contains(clientId)) {
						databasehelper
								.Delete("TBLNOTE",
										TBLNOTE_DELETE_CLIENT,
										clientId,
										SyncAdapter.SyncableStatusses);
						clientsDeleted.add(clientId);
					}

					// Reads the same element as note; this handle is used for the column values.
					JSONObject noteObject = notes.optJSONObject(loop);

					// notevalues is reused for every note. Each iteration puts the same set of
					// keys, and internalitem_id is set in both branches below, so no value from an
					// earlier note is left behind.
					notevalues.put("note_id", noteId);
					notevalues.put("note_person_id",
							JSONUtils.getInteger(noteObject, "PersonID"));
					notevalues.put("note_zop_id",
							JSONUtils.getInteger(noteObject, "ZopID"));
					notevalues.put("note_zop_product_id",
							JSONUtils.getInteger(noteObject, "ZopProductID"));
					notevalues.put("note_content",
							JSONUtils.getString(noteObject, "Content"));
					notevalues.put("note_author",
							JSONUtils.getString(noteObject, "Author"));
					notevalues.put("note_date", JSONUtils.getString(noteObject, "Date"));
					// getBoolean throws when IsEditable is missing, and that also aborts the whole
					// batch with false.
					notevalues.put("note_is_editable",
							noteObject.getBoolean("IsEditable"));
					notevalues.put("note_valid_from",
							JSONUtils.getString(noteObject, "ValidFrom"));
					// ValidTo is read with optString, unlike the other text fields. The read
					// queries treat a NULL valid-to as open-ended.
					notevalues.put("note_valid_to",
							JSONUtils.optString(noteObject, "ValidTo"));

					try {
						// Looks up whether a local row already carries this server note id, and if
						// so reads its internal item id.
						cursor = databasehelper.Select(TBLNOTE_HASINTERNAL,
								new Object[] { Integer.valueOf(noteId) });
						if ((cursor != null) && (cursor.moveToNext())) {
							int noteInternalId = cursor.getInt(0);
							// A note still in the sync queue is not updated, so local changes
							// waiting to be sent stay in place. The flag records that the method
							// returns false.
							boolean inQueue = syncadapter
									.IsItemInQueueStatus(noteInternalId);
							nothingToSync |= inQueue;
							notevalues.put("internalitem_id",
									Integer.valueOf(noteInternalId));
							if (!inQueue)
								databasehelper.Update("TBLNOTE", notevalues,
										"internalitem_id = %d", new Object[] {
												Integer.valueOf(noteInternalId)
										});
						} else {
							// A note not found locally gets a fresh internal id of kind "Note"
							// before it is inserted. InsertOrThrow aborts the batch if the insert
							// fails.
							notevalues.put(
									"internalitem_id",
									Long.valueOf(syncadapter.NewInternalId("Note")));
							databasehelper.InsertOrThrow("TBLNOTE",
									notevalues);
						}
					} finally {
						// The cursor is closed on every iteration, including when the update or
						// insert throws.
						if (cursor != null)
							cursor.close();
					}
				}
				// Deletes notes dated on the same day as today whose note id was not received in
				// this batch, unless TBLSYNC holds them. %1$s takes the day, %2$s the received ids
				// and %3$s the syncable statuses.
				databasehelper
						.Delete("TBLNOTE",
								TBLNOTE_DELETEWHERE_ORPHANS,
								new Object[] {
										DateTime.FormatDateTimeDay(today),
										notelist, SyncAdapter.SyncableStatusses });
			} else if (deleteNotesOfClientId != null) {
				// No notes arrived but a client was named, so only that client's notes are
				// cleared, keeping rows held in TBLSYNC.
				databasehelper.Delete("TBLNOTE",
						TBLNOTE_DELETE_CLIENT,
						deleteNotesOfClientId,
						SyncAdapter.SyncableStatusses);
			} else {
				// No notes and no client: clears every note not held in TBLSYNC. The where string
				// only references %2$s, so the null first argument is not used.
				databasehelper.Delete("TBLNOTE",
						TBLNOTE_DELETE_ALL,
						deleteNotesOfClientId,
						SyncAdapter.SyncableStatusses);
			}

			databasehelper.TransactionComplete();
		} catch (Exception e) {
			return false;
		} finally {
			databasehelper.EndTransaction();
		}
		// True only when the batch was written and no received note was held back by the sync
		// queue.
		return !nothingToSync;
	}

	/**
	 * Appointment notes joined into one text, or null when there are none.
	 */
	public static String getNotesSummary(Context context, long internalItemId,
			Date date, boolean multiZop) {
		// Stays null when the appointment has no notes, so callers get null rather than an empty
		// string.
		String notes = null;
		ArrayList<ClientNote> clientnotes = getNotesAppointment(context,
				internalItemId, date, multiZop);
		if (clientnotes != null) {
			if (clientnotes.size() > 0) {
				notes = "";
				int length = clientnotes.size();
				int index = 1;
				// Joins the note texts with a newline between them and none after the last. For
				// example, notes "a", "b", "c" give "a\nb\nc".
				for (ClientNote clientnote : clientnotes) {
					String note = clientnote.getClientnote_content();
					notes += note;
					if (index < length)
						notes += "\n";
					++index;
				}
			}
		}
		return notes;
	}

	/**
	 * Get the notes for an appointment for this specific date, not only for the
	 * date of the appointment!
	 */
	public static ArrayList<ClientNote> getNotesAppointment(Context context,
			long internalItemId, Date date, boolean multiZop) {
		ArrayList<ClientNote> clientNotes = new ArrayList<ClientNote>();

		// An unknown internal item id gives an empty list, and no query is run.
		Appointment appointment = AppointmentAdapter.getAppointment(context,
				internalItemId);

		if (appointment == null)
			return clientNotes;

		DatabaseHelper databasehelper = DatabaseHelper.getInstance(context);
		Cursor cursor = null;
		try {
			// Appointment type id 11 uses the schedule-moment query. Every other type uses the
			// appointment query, and both return the same fifteen-column layout.
			if (appointment.getAppointmenttype_id() == 11) {
				cursor = databasehelper.Select(select_notes_appointment_moment,
						new Object[] {
								Long.valueOf(internalItemId),
								DateTime.FormatDateTimeDay(date)
						});
			} else {
				cursor = databasehelper.Select(select_notes_appointment,
						new Object[] {
								Long.valueOf(internalItemId),
								DateTime.FormatDateTimeDay(date)
						});
			}

			// Columns 0 to 14 follow the SELECT order: ids, content, author, three dates, editable
			// flag, product mnemonic, product name, zop number and client title.
			while (cursor.moveToNext()) {
				ClientNote clientnote = new ClientNote();

				clientnote.setNoteID(cursor.getInt(0));

				clientnote.setInternalitem_id(cursor.getLong(1));
				clientnote.setClient_id(cursor.getInt(2));
				// Person-level rows carry NULL zop and product ids, so those setters are skipped
				// and the note keeps its defaults.
				if (!cursor.isNull(3))
					clientnote.setZop_id(cursor.getInt(3));

				if (!cursor.isNull(4))
					clientnote.setZopproduct_id(cursor.getInt(4));

				if (!cursor.isNull(5))
					clientnote.setClientnote_content(cursor.getString(5));

				if (!cursor.isNull(6))
					clientnote.setCreated_by(cursor.getString(6));

				clientnote.setDate(DateTime.TryParseDateTime(
						cursor.getString(7), null));
				clientnote.setValid_from(DateTime.TryParseDateTime(
						cursor.getString(8), null));
				clientnote.setValid_to(DateTime.TryParseDateTime(
						cursor.getString(9), null));

				// The editable flag is read as a string and interpreted by BooleanUtils.isTrue.
				// getClientNote reads the same column as an integer instead.
				clientnote.setEditable(BooleanUtils.isTrue(cursor.getString(10)));

				// Builds the label from columns 11 to 13, whose content depends on the note's
				// level (see ProductLabel).
				clientnote.setZopproduct_number(ProductLabel(cursor, multiZop));
				clientnote.setZop_number(cursor.getString(13));
				clientnote.setClient_title(cursor.getString(14));

				clientNotes.add(clientnote);

			}
		} catch (SQLiteException e) {
			// Error
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return clientNotes;
	}

	/**
	 * Check if an appointment has notes valid on the given date
	 */
	public static boolean hasNotesAppointment(Context context,
			long internalId, Date date) {
		boolean hasNotes = false;
		DatabaseHelper databasehelper = DatabaseHelper.getInstance(context);
		Cursor cursor = null;
		try {
			cursor = databasehelper.Select(select_has_appointment_notes,
					new Object[] { Long.valueOf(internalId),
							DateTime.FormatDateTimeDay(date) });
			// true as soon as one row exists. A null cursor or a query error gives false.
			hasNotes = (cursor != null) && cursor.moveToFirst();
		} catch (SQLiteException e) {
			hasNotes = false;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return hasNotes;
	}
	
	/**
	 * Check if an appointment (for registration fields) has notes valid on the
	 * given date
	 */
	public static boolean getHasNotesRegistration(Context context,
			long internalId, Date date) {
		boolean hasNotes = false;
		DatabaseHelper databasehelper = DatabaseHelper.getInstance(context);
		Cursor cursor = null;
		try {
			cursor = databasehelper.Select(select_has_registration_notes,
					new Object[] { Long.valueOf(internalId),
							DateTime.FormatDateTimeDay(date) });
			// Same test as hasNotesAppointment, run against the registration query.
			hasNotes = (cursor != null) && cursor.moveToFirst();
		} catch (SQLiteException e) {
			hasNotes = false;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return hasNotes;
	}

	/**
	 * Only client notes for today (date param)
	 */
	public static ArrayList<ClientNote> getNotesClient(Context context,
			Date date, int clientId, boolean multiZop) {
		// An empty list is returned when nothing matches or the query fails.
		ArrayList<ClientNote> clientNotes = new ArrayList<ClientNote>();

		DatabaseHelper databasehelper = DatabaseHelper.getInstance(context);
		Cursor cursor = null;
		try {
			// %1$d takes the client id and %2$s the formatted day. The LEFT OUTER joins keep
			// person-level notes, whose zop and product columns then read as NULL.
			cursor = databasehelper.Select(select_notes_client,
					new Object[] { Integer.valueOf(clientId),
							DateTime.FormatDateTimeDay(date) });

			// Same fifteen-column mapping as getNotesAppointment, so both lists can share one
			// display path.
			while (cursor.moveToNext()) {
				ClientNote clientnote = new ClientNote();

				clientnote.setNoteID(cursor.getInt(0));

				clientnote.setInternalitem_id(cursor.getLong(1));
				clientnote.setClient_id(cursor.getInt(2));
				if (!cursor.isNull(3))
					clientnote.setZop_id(cursor.getInt(3));

				if (!cursor.isNull(4))
					clientnote.setZopproduct_id(cursor.getInt(4));

				if (!cursor.isNull(5))
					clientnote.setClientnote_content(cursor.getString(5));

				if (!cursor.isNull(6))
					clientnote.setCreated_by(cursor.getString(6));

				clientnote.setDate(DateTime.TryParseDateTime(
						cursor.getString(7), null));
				clientnote.setValid_from(DateTime.TryParseDateTime(
						cursor.getString(8), null));
				clientnote.setValid_to(DateTime.TryParseDateTime(
						cursor.getString(9), null));

				clientnote.setEditable(BooleanUtils.isTrue(cursor.getString(10)));

				clientnote.setZopproduct_number(ProductLabel(cursor, multiZop));
				clientnote.setZop_number(cursor.getString(13));
				clientnote.setClient_title(cursor.getString(14));

				clientNotes.add(clientnote);

			}
		} catch (Exception e) {
			// Error
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return clientNotes;

	}

	/*********************** TO EDIT ********************/

	private static final String GETCLIENTNOTE = "SELECT "
			+ "note_id, "
			+ "note_person_id, "
			+ "p.person_title, "
			+ "person_number, "
			+ "note_zop_id, "
			+ "zop.zop_number, "
			+ "note_zop_product_id, "
			+ "product_mnemonic, "
			+ "note_content, "
			+ "note_date, "
			+ "note_valid_from, "
			+ "note_valid_to, "
			+ "note_is_editable "
		+ "FROM TBLNOTE AS note "
		+ "LEFT OUTER JOIN TBLZOPPRODUCT AS zp ON zp.zopproduct_id = note.note_zop_product_id AND (note.note_zop_product_id > 0 AND note.note_zop_product_id IS NOT NULL) "
		+ "LEFT OUTER JOIN TBLPRODUCT AS prod ON prod.product_id = zp.product_id  AND (zp.product_id > 0 AND zp.product_id IS NOT NULL) "
		+ "LEFT OUTER JOIN TBLZOP AS zop ON zop.zop_id = note.note_zop_id AND (note.note_zop_id > 0 AND note.note_zop_id IS NOT NULL) "
		+ "LEFT OUTER JOIN TBLPERSON AS p ON p.person_id = note.note_person_id AND (note.note_person_id > 0 AND note.note_person_id IS NOT NULL) "
		+ "WHERE note.internalitem_id = %1$d";

	/**
	 * Loads one note for editing, looked up by its internal item id.
	 */
	public static ClientNote getClientNote(Context context, long internalId) {

		ClientNote clientNote = new ClientNote();
		// Set before the query, so when no row matches, the returned note holds only this id and
		// default values.
		clientNote.setInternalitem_id(internalId);

		DatabaseHelper databasehelper = DatabaseHelper.getInstance(context);
		Cursor cursor = null;
		try {
			cursor = databasehelper.Select(GETCLIENTNOTE,
					new Object[] { Long.valueOf(internalId) });
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					clientNote.setNoteID(cursor.getInt(0));
					clientNote.setClient_id(cursor.getInt(1));
					clientNote.setClient_title(cursor.getString(2));
					clientNote.setClient_number(cursor.getString(3));

					// The zop fields are filled only when column 4 is non-NULL, non-blank and
					// greater than zero. Otherwise they keep their defaults, which marks the note
					// as not tied to a zop.
					if (!cursor.isNull(4)
							&& !StringUtils.IsNullOrWhiteSpace(cursor
									.getString(4)) && cursor.getInt(4) > 0) {
						clientNote.setZop_id(cursor.getInt(4));
						clientNote.setZop_number(cursor.getString(5));
					}

					// The product fields follow the same rule, using column 6 for the id and
					// column 7 (the product mnemonic) as its label.
					if (!cursor.isNull(6)
							&& !StringUtils.IsNullOrWhiteSpace(cursor
									.getString(6)) && cursor.getInt(6) > 0) {
						clientNote.setZopproduct_id(cursor.getInt(6));
						clientNote.setZopproduct_number(cursor.getString(7));
					}
					clientNote.setClientnote_content(cursor.getString(8));

					String date = cursor.getString(9);

					String valid_from = cursor.getString(10);

					String valid_to = cursor.getString(11);

					// A blank note date or valid-from becomes DateTime.MinDate, and a blank
					// valid-to becomes DateTime.MaxDate, so an open-ended period reaches the
					// editor as MaxDate.
					clientNote.setDate(StringUtils.IsNullOrWhiteSpace(date) ? DateTime
							.MinDate() : DateTime.TryParseDateTime(date, null));
					clientNote
							.setValid_from(StringUtils
									.IsNullOrWhiteSpace(valid_from) ? DateTime
									.MinDate() : DateTime.TryParseDateTime(
									valid_from, null));
					clientNote
							.setValid_to(StringUtils.IsNullOrWhiteSpace(valid_to) ? DateTime
									.MaxDate() : DateTime.TryParseDateTime(
									valid_to, null));
					// The editable flag counts as true for any stored integer above zero.
					clientNote.setEditable(cursor.getInt(12) > 0 ? true : false);
				}
			}
		} catch (SQLiteException e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return clientNote;
	}

	/********************* EDIT NOTE *************************************/

	private static final String editNoteWhere = "internalitem_id = %1$d";

	/**
	 * Changes only the content and the validity period. Person, zop, product, author and date stay
	 * as stored.
	 */
	public static boolean editNote(Context context, ClientNote clientNote) {

		long internalId = clientNote.getInternalitem_id();

		try {
			ContentValues values = new ContentValues();
			values.put("note_content", clientNote.getClientnote_content());
			values.put("note_valid_from",
					DateTime.FormatDateTime(clientNote.getValid_from()));
			// A null or minimum valid-to is stored as NULL, which the read queries treat as
			// open-ended.
			values.put("note_valid_to",
					DateTime.IsNullOrMin(clientNote.getValid_to()) ? null
							: DateTime.FormatDateTime(clientNote.getValid_to()));

			DatabaseHelper databasehelper = DatabaseHelper
					.getInstance(context);
			// Matches the row by internal item id through editNoteWhere.
			databasehelper.Update("TBLNOTE", values, editNoteWhere,
					new Object[] { Long.valueOf(internalId) });

		} catch (Exception ex) {
			// When the update throws, the method returns false and no sync action is queued.
			return false;
		}

		// The action is queued only after the update has been issued, with action code 8 for this
		// change.
		SyncAdapter syncadapter = new SyncAdapter(context);
		syncadapter
				.AddNoteAction(internalId, 8);

		return true;
	}

	public static boolean addNote(Context context, ClientNote clientNote) {

		// The author text is the employee's title, a comma and a space, then the first name, or
		// the initials when the first name is blank. For example, title "T", blank first name and
		// initials "AB" give "T, AB".
		String created_by = ((Global) context.getApplicationContext())
				.getEmployee().getTitle()
				+ ", "
				+ (StringUtils
						.IsNullOrWhiteSpace(((Global) context
								.getApplicationContext()).getEmployee()
								.getFirstName()) ? ((Global) context
						.getApplicationContext()).getEmployee().getInitials()
						: ((Global) context.getApplicationContext())
								.getEmployee().getFirstName());

		// The internal id is created before the insert and also written back into the note passed
		// in, so the caller holds the new id.
		long internalId = SyncAdapter.CreateNewInternalId(context, "Note");
		clientNote.setInternalitem_id(internalId);

		ContentValues values = new ContentValues(10);
		values.put("internalitem_id", internalId);
		values.put("note_person_id", clientNote.getClient_id());
		// A zop id of 0 is stored as NULL, which leaves the note without a zop for the queries' IS
		// NULL tests; other ids are stored as text.
		values.put("note_zop_id",
				clientNote.getZop_id() == 0 ? null : Integer
						.toString(clientNote.getZop_id()));
		// A product id of 0 is stored as NULL as well, which leaves the note without a product.
		values.put("note_zop_product_id",
				clientNote.getZopproduct_id() == 0 ? null : Integer
						.toString(clientNote.getZopproduct_id()));
		values.put("note_content", clientNote.getClientnote_content());
		values.put("note_author", created_by);
		// note_date is the current time. The orphan delete in setClientNotes compares only its day
		// part.
		values.put("note_date", DateTime.FormatDateTime(DateTime
				.CurrentDateTime()));
		values.put("note_valid_from",
				DateTime.FormatDateTime(clientNote.getValid_from()));
		// A null or maximum valid-to is stored as NULL, the same open-ended marker that
		// getClientNote turns back into MaxDate.
		values.put("note_valid_to",
				DateTime.IsNullOrMax(clientNote.getValid_to()) ? null
						: DateTime.FormatDateTime(clientNote.getValid_to()));
		// Every note added here is stored as editable.
		values.put("note_is_editable", true);

		try {
			DatabaseHelper databasehelper = DatabaseHelper
					.getInstance(context);
			databasehelper.Insert("TBLNOTE", values);
		} catch (Exception ex) {
			// A failed insert returns false before any sync action is queued.
			return false;
		}

		SyncAdapter syncadapter = new SyncAdapter(context);
		// Queues action code 7 for the new internal id, and only after the insert has succeeded.
		syncadapter
				.AddNoteAction(internalId, 7);

		return true;
	}

	/**
	 * ADD NOTE
	 */
	private static final String select_notes_options_appointment = "SELECT "
			+ "z.zop_id, "
			+ "z.zop_number, "
			+ "zp.zopproduct_id, "
			+ "p.product_mnemonic, "
			+ "p.product_name "
		+ "FROM TBLITEM AS it "
		+ "INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id = apres.internalitem_id "
		+ "INNER JOIN TBLZOPPRODUCT AS zp ON zp.zopproduct_id = apres.resource_id "
		+ "INNER JOIN TBLZOP AS z ON z.zop_id = zp.zop_id "
		+ "INNER JOIN TBLPRODUCT AS p ON p.product_id = zp.product_id "
		+ "WHERE it.internalitem_id = %1$s "

		+ "UNION "

		+ "SELECT "
			+ "z.zop_id, "
			+ "z.zop_number, "
			+ "zp.zopproduct_id, "
			+ "p.product_mnemonic, "
			+ "p.product_name "
		+ "FROM TBLITEM AS it "
		+ "INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id = apres.internalitem_id "
		+ "INNER JOIN TBLCARESCHEDULE AS cs ON cs.careschedule_id = apres.resource_id "
		+ "INNER JOIN TBLZOPPRODUCT AS zp ON zp.zopproduct_id = cs.zopproduct_id "
		+ "INNER JOIN TBLZOP AS z ON z.zop_id = zp.zop_id "
		+ "INNER JOIN TBLPRODUCT AS p ON p.product_id = zp.product_id "
		+ "WHERE it.internalitem_id = %1$s "

		+ "UNION "

		+ "SELECT "
			+ "z.zop_id, "
			+ "z.zop_number, "
			+ "zp.zopproduct_id, "
			+ "p.product_mnemonic, "
			+ "p.product_name "
		+ "FROM TBLITEM AS it "
		+ "INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id = apres.internalitem_id "
		+ "INNER JOIN TBLSERVICESCHEDULEMOMENT AS ssm ON ssm.resource_id = apres.resource_id "
		+ "INNER JOIN TBLSERVICESCHEDULE AS ss ON ss.serviceschedule_id = ssm.serviceschedule_id "
		+ "INNER JOIN TBLZOPPRODUCT as zp on zp.zopproduct_id = ss.zopproduct_id "
		+ "INNER JOIN TBLZOP AS z ON z.zop_id = zp.zop_id "
		+ "INNER JOIN TBLPRODUCT AS p ON p.product_id = zp.product_id "
		+ "WHERE it.internalitem_id = %1$s "

		+ "GROUP BY "
			+ "z.zop_id, "
			+ "z.zop_number, "
			+ "zp.zopproduct_id, "
			+ "p.product_mnemonic, "
			+ "p.product_name "

		+ "ORDER BY "
			+ "z.zop_number, "
			+ "p.product_name";

	/**
	 * Lists the zop products of client %1$s across every zop whose team gives user %2$d the right
	 * named '6.2'. The result is sorted by zop number and then product name, which the grouping in
	 * getNoteListOptionsItems relies on.
	 */
	private static final String select_notes_options_client = "SELECT "
			+ "z.zop_id, "
			+ "z.zop_number, "
			+ "zp.zopproduct_id, "
			+ "p.product_mnemonic, "
			+ "p.product_name "
		+ "FROM TBLCLIENT AS c "
		+ "INNER JOIN TBLZOP AS z ON c.person_id = z.person_id "
		+ "INNER JOIN TBLZOPPRODUCT AS zp ON z.zop_id = zp.zop_id "
		+ "INNER JOIN TBLPRODUCT AS p ON p.product_id = zp.product_id "
		+ "INNER JOIN TBLUSERRIGHTSCOPETEAM as urt ON urt.team_id = z.team_id "
		+ "INNER JOIN TBLRIGHT AS r ON r.right_id = urt.right_id "
		+ "WHERE c.person_id = %1$s AND r.right_name = '6.2' AND urt.user_id = %2$d "
		+ "GROUP BY "
			+ "z.zop_id, "
			+ "z.zop_number, "
			+ "zp.zopproduct_id, "
			+ "p.product_mnemonic, "
			+ "p.product_name "
		+ "ORDER BY "
			+ "z.zop_number, "
			+ "p.product_name";

	/**
	 * Where-clause for the orphan delete in setClientNotes. It only hits notes dated on day %1$s
	 * whose note_id is not in %2$s. Rows TBLSYNC lists with a NULL status, a NULL result code or a
	 * result code in %3$s are kept.
	 */
	private static final String TBLNOTE_DELETEWHERE_ORPHANS = "date(%1$s) = date(note_date) "
			+ "AND note_id NOT IN ( %2$s ) AND internalitem_id NOT IN(SELECT internalitem_id "
			+ "FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%3$s) ) "
			+ "GROUP BY internalitem_id)";
	
	/**
	 * Maps a server note id (%1$d) to the local internal item id.
	 */
	private static final String TBLNOTE_HASINTERNAL = "SELECT n.internalitem_id "
			+ "FROM TBLNOTE AS n WHERE n.note_id = %1$d";

	/**
	 * Where-clause that removes the notes of person %1$d, with the same TBLSYNC exclusion driven
	 * by %2$s.
	 */
	private static final String TBLNOTE_DELETE_CLIENT = "note_person_id = %1$d "
			+ "AND internalitem_id NOT IN(SELECT internalitem_id "
			+ "FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%2$s) ) "
			+ "GROUP BY internalitem_id)";
	
	/**
	 * Where-clause that removes every note outside the TBLSYNC exclusion. It only references %2$s,
	 * so the first format argument is ignored.
	 */
	private static final String TBLNOTE_DELETE_ALL = "internalitem_id NOT IN(SELECT internalitem_id "
			+ "FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%2$s) ) "
			+ "GROUP BY internalitem_id)";

	/**
	 * Where-clause that removes the notes of persons not in the comma list %1$s, again sparing
	 * rows held in TBLSYNC.
	 */
	private static final String TBLNOTE_DELETE_CLEAR = "note_person_id NOT IN (%1$s) "
			+ "AND internalitem_id NOT IN(SELECT internalitem_id "
			+ "FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%2$s) ) "
			+ "GROUP BY internalitem_id)";

	/**
	 * Describes the note with internal item id %1$d at its level. %2$d, %3$d and %4$d are written
	 * into the TYPE column for client-, zop- and product-level notes. Columns 0 to 9 are read by
	 * getNoteListOption.
	 */
	private static final String SELECTNOTELISTOPTIONFROMNOTEID = "SELECT "
			+ "n.internalitem_id, "
			+ "%2$d AS TYPE, "
			+ "p.person_id, "
			+ "p.person_title, "
			+ "p.person_number, "
			+ "NULL AS zop_id, "
			+ "NULL AS zop_number, "
			+ "NULL AS zopproduct_id, "
			+ "NULL AS product_mnemonic, "
			+ "NULL AS product_name "
		+ "FROM TBLNOTE AS n "
		+ "INNER JOIN TBLPERSON AS p ON p.person_id = n.note_person_id "
		+ "WHERE n.internalitem_id = %1$d "
			+ "AND n.note_zop_product_id IS NULL "
			+ "AND n.note_zop_id IS NULL "

		+ "UNION "

		+ "SELECT "
			+ "n.internalitem_id, "
			+ "%3$d AS TYPE, "
			+ "p.person_id, "
			+ "p.person_title, "
			+ "p.person_number, "
			+ "z.zop_id, "
			+ "z.zop_number, "
			+ "zp.zopproduct_id, "
			+ "p.product_mnemonic, "
			+ "p.product_name "
		+ "FROM TBLNOTE AS n "
		+ "INNER JOIN TBLZOP AS z ON z.zop_id = n.note_zop_id "
		+ "INNER JOIN TBLZOPPRODUCT AS zp ON zp.zop_id = z.zop_id "
		+ "INNER JOIN TBLPRODUCT AS p ON p.product_id = zp.product_id "
		+ "INNER JOIN TBLPERSON AS p ON p.person_id = z.person_id "
		+ "WHERE n.internalitem_id = %1$d "
			+ "AND n.note_zop_product_id IS NULL "

		+ "UNION "

		+ "SELECT "
			+ "n.internalitem_id, "
			+ "%4$d AS TYPE, "
			+ "p.person_id, "
			+ "p.person_title, "
			+ "p.person_number, "
			+ "z.zop_id, "
			+ "z.zop_number, "
			+ "zp.zopproduct_id, "
			+ "p.product_mnemonic, "
			+ "p.product_name "
		+ "FROM TBLNOTE AS n "
		+ "INNER JOIN TBLZOPPRODUCT AS zp ON zp.zopproduct_id = n.note_zop_product_id "
		+ "INNER JOIN TBLPRODUCT AS p ON p.product_id = zp.product_id "
		+ "INNER JOIN TBLZOP AS z ON z.zop_id = zp.zop_id "
		+ "INNER JOIN TBLPERSON AS p ON p.person_id = z.person_id "
		+ "WHERE n.internalitem_id = %1$d "

		+ "GROUP BY "
			+ "z.zop_id, "
			+ "z.zop_number, "
			+ "zp.zopproduct_id, "
			+ "p.product_mnemonic, "
			+ "p.product_name "

		+ "ORDER BY "
			+ "z.zop_number, "
			+ "p.product_name";

	/**
	 * Returns a single-element array built from the first result row, or null when there is no
	 * row, the cursor is null or a SQLException occurs.
	 */
	public static ClientNoteListOptionItem[] getNoteListOption(Context context,
			long internalId) {

		Cursor cursor = null;
		try {

			DatabaseHelper databasehelper = DatabaseHelper
					.getInstance(context);
			// Types: 1 = client, 2 = zop, 3 = zop product
			cursor = databasehelper.Select(SELECTNOTELISTOPTIONFROMNOTEID,
					new Object[] {
							Long.valueOf(internalId),
							Integer.valueOf(1),
							Integer.valueOf(2),
							Integer.valueOf(3) });

			if (cursor != null) {

				while (cursor.moveToNext()) {
					ClientNoteListOptionItem special = new ClientNoteListOptionItem();
					// The TYPE column decides which fields are filled. A type outside 1 to 3 gives
					// an item with no fields set.
					int type = cursor.getInt(1);

					switch (type) {

					// Client level: the title is the person title and person number joined by a
					// space.
					case 1:
						special.setType(type);
						special.setClient_id(cursor.getInt(2));
						special.setTitle(cursor.getString(3) + " "
								+ cursor.getString(4));
						break;
					// Zop level: the title is the zop resource label followed by the zop number.
					case 2:
						special.setType(type);
						special.setClient_id(cursor.getInt(2));
						special.setZop_id(cursor.getInt(5));
						special.setTitle(context
								.getString(R.string.careinfo_title_zop)
								+ ": " + cursor.getString(6));

						break;
					// Product level: the title is the zop product resource label followed by
					// "mnemonic - name".
					case 3:
						special.setType(type);
						special.setClient_id(cursor.getInt(2));
						special.setZop_id(cursor.getInt(5));
						special.setZopproduct_id(cursor.getInt(7));
						special.setTitle(context
								.getString(R.string.careinfo_title_zopproduct)
								+ ": "
								+ cursor.getString(8)
								+ " - "
								+ cursor.getString(9));
						break;
					}
					// Returns inside the loop, so any later rows are never read.
					return new ClientNoteListOptionItem[] { special };
				}
			}

		} catch (SQLException e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return null;
	}

	/**
	 * Public entry that creates a throw-away instance to carry the context. A null context throws
	 * NullPointerException here.
	 */
	public static ClientNoteListOptionItem[] getNoteListOptions(
			Context context, int clientId, Long internalitem_id,
			boolean multiZop) {
		ClientNoteAdapter clientnoteadapter = new ClientNoteAdapter(context);
		return clientnoteadapter.getNoteListOptions(clientId, internalitem_id,
				multiZop);
	}

	/**
	 * Builds the option list: a client item first, then the zop and product items from
	 * getNoteListOptionsItems.
	 */
	private ClientNoteListOptionItem[] getNoteListOptions(int clientId,
			Long internalItemId, boolean multiZop) {

		List<ClientNoteListOptionItem> items = new ArrayList<ClientNoteListOptionItem>();

		DatabaseHelper databasehelper = DatabaseHelper.getInstance(context);
		Cursor cursor = null;

		try {

			// The client id is an int, so it is concatenated into the SQL as digits.
			cursor = databasehelper
					.Select("SELECT person_title, person_number FROM TBLPERSON WHERE person_id = "
							+ clientId);

			// An unknown person returns null, and no zop or product options are built.
			if (cursor.moveToFirst()) {
				ClientNoteListOptionItem special = new ClientNoteListOptionItem();
				special.setClient_id(clientId);
				special.setType(1);
				special.setTitle(cursor.getString(0) + " " + cursor.getString(1));
				items.add(special);
			} else
				return null;
		} catch (Exception e) {

		} finally {
			if (cursor != null)
				cursor.close();
		}

		return getNoteListOptionsItems(databasehelper, items, clientId,
				internalItemId, multiZop);
	}

	private ClientNoteListOptionItem[] getNoteListOptionsItems(
			DatabaseHelper databasehelper, List<ClientNoteListOptionItem> items,
			int clientId, Long internalItemId, boolean multiZop) {

		Cursor cursor = null;

		// A positive internal item id selects the options of that appointment. Null or zero falls
		// back to every zop product of the client that the current user may see.
		if (internalItemId != null && internalItemId > 0) {
			// Appointment
			cursor = databasehelper
					.Select(select_notes_options_appointment,
							new Object[] { internalItemId });
		} else {
			// Client
			int userId = ((Global) context.getApplicationContext())
					.getCurrentUser().getID();
			// This path formats the query itself and passes no argument array, filling in the
			// client id and then the user id.
			cursor = databasehelper.Select(String.format(
					select_notes_options_client, clientId, userId));
		}

		try {
			if (cursor != null) {
				ClientNoteListOptionItem special;
				// Holds the zop id of the last header added. Because the rows arrive sorted by zop
				// number, a new type-2 header is added each time the zop changes.
				int zop = 0;
				while (cursor.moveToNext()) {
					// When multiZop is set, no zop headers are added and zop stays 0, so each
					// product item gets zop id 0.
					if (cursor.getInt(0) != zop && !multiZop) {
						zop = cursor.getInt(0);
						special = new ClientNoteListOptionItem();
						special.setClient_id(clientId);
						special.setType(2);
						special.setZop_id(zop);
						special.setTitle(context
								.getString(R.string.careinfo_title_zop)
								+ ": "
								+ cursor.getString(1));
						items.add(special);
					}

					special = new ClientNoteListOptionItem();
					special.setType(3);
					special.setClient_id(clientId);
					special.setZop_id(zop);
					special.setZopproduct_id(cursor.getInt(2));
					// With multiZop the title is "zop number | mnemonic - name". Otherwise it is
					// the product resource label followed by "mnemonic - name".
					special.setTitle(multiZop ? (cursor.getString(1) + " | "
							+ cursor.getString(3) + " - " + cursor
							.getString(4)) : (context
							.getString(R.string.careinfo_title_zopproduct)
							+ ": "
							+ cursor.getString(3) + " - " + cursor.getString(4)));
					items.add(special);

				}
			}

		} catch (Exception e) {

		} finally {
			if (cursor != null)
				cursor.close();
		}
		// The result always contains at least the client item, because a missing person returned
		// null earlier.
		return items.toArray(new ClientNoteListOptionItem[0]);
	}

	/** The product label of a note row from columns 11 to 13 (product mnemonic, name, zop number); NULL columns are left out. */
	private static String ProductLabel(Cursor cursor, boolean multiZop) {
		// Starts with the zop number and " | " only when multiZop is set and column 13 is not
		// NULL. Example with zop "Z1", mnemonic "M" and name "N": multiZop gives "Z1 | M - N", and
		// without it the result is "M | N".
		String txt = !multiZop || cursor.isNull(13) ? "" : (cursor
				.getString(13)
				+ " | ");
		if (!cursor.isNull(11))
			txt += cursor.getString(11);
		// When the text is still empty, the name is appended without a separator. Zop-level rows
		// carry '' in both product columns and end up as "". Person-level rows have NULL in
		// columns 11 to 13 and also give "".
		if (!cursor.isNull(12) && !txt.isEmpty())
			txt += (multiZop ? " - " : " | ") + cursor.getString(12);
		else if (!cursor.isNull(12))
			txt += cursor.getString(12);
		return txt;
	}
}
