/*
 * Keeps the local attachment tables in step with synchronisation data and serves attachment rows
 * to the rest of the app. Three of the set* methods take a server JSONArray, delete local rows
 * whose linked item falls in the one-day window starting at the given date unless the row is still
 * pending sync, and then write the server rows. Product and service-contract links are rebuilt
 * from scratch, and appointment links are added before orphaned ones are removed. The Store*,
 * Update* and Delete* methods write attachments created on the device, and UpdateDownloadStatus
 * and DeleteRecordedAttachment broadcast ATTACHMENTUPDATED so listeners can refresh. The Get*
 * methods run the SQL constants below and map each cursor row through the Read* helpers into
 * Attachment or AttachmentInfo objects.
 */
package mch.careware.android.Adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import mch.careware.android.Classes.Attachment;
import mch.careware.android.Classes.Attachments.AppointmentAttachmentInfo;
import mch.careware.android.Classes.Attachments.AttachmentInfo;
import mch.careware.android.Classes.Attachments.AttachmentType;
import mch.careware.android.Classes.Attachments.ExternalTaskAttachmentInfo;
import mch.careware.android.Classes.Attachments.ProductAttachmentInfo;
import mch.careware.android.Classes.Attachments.RecordedAttachmentInfo;
import mch.careware.android.Classes.Attachments.ResourceAttachmentInfo;
import mch.careware.android.Classes.Attachments.ServiceContractAttachmentInfo;
import mch.careware.android.Classes.Attachments.SignatureMode;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Global;
import mch.careware.android.Sync.SyncAdapter;
import mch.careware.android.Utils.AttachmentUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so the class only groups the attachment queries and writes and is never
 * instantiated here.
 */
@SuppressWarnings("WeakerAccess")
public class AttachmentAdapter {
	/**
	 * Keeps any row whose internalitem_id still has a TBLSYNC entry with a null status, a null
	 * result code or a result code in the list bound to %3$s. Callers AND it after a date-window
	 * clause that uses %1$s and %2$s, and they pass SyncableStatusses as the third format
	 * argument.
	 */
	private static final String DELETE_ALL 				 = "internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%3$s) ) GROUP BY internalitem_id)";
	/**
	 * Extra guard for TBLRECORDEDATTACHMENT deletes: a row whose internalitem_id is in
	 * TBLATTACHMENTUPLOADQUEUE is kept, so a recorded attachment still waiting for upload survives
	 * a server refresh.
	 */
	private static final String DELETE_ALL_RECORDED	 	 = DELETE_ALL + " \tAND internalitem_id NOT IN (SELECT internalitem_id FROM TBLATTACHMENTUPLOADQUEUE)";
	/**
	 * Matches recorded attachments whose recording item starts or ends on a date between %1$s and
	 * %2$s. setAttachmentRecordedInfo passes the given day and the day after.
	 */
	private static final String DELETE_RECORDED_RECORDED = "recorded_internalitem_id IN (SELECT rec.internalitem_id FROM TBLRECORDED AS rec INNER JOIN TBLITEM AS it ON it.internalitem_id = rec.internalitem_id WHERE (DATE(it.start) BETWEEN DATE(%1$s) AND DATE(%2$s) OR DATE(it.end) BETWEEN DATE(%1$s) AND DATE(%2$s)))";
	/**
	 * Same window test, but it reaches the item through TBLAPPOINTMENTRESOURCE, so a recording
	 * tied to an appointment is matched by the appointment's dates rather than by its own.
	 */
	private static final String DELETE_APPOINTMENT_RECORDED = "recorded_internalitem_id IN (SELECT rec.internalitem_id FROM TBLRECORDED AS rec  INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON rec.internalresource_id = apres.internalresource_id INNER JOIN TBLITEM AS it ON it.internalitem_id = apres.internalitem_id WHERE (DATE(it.start) BETWEEN DATE(%1$s) AND DATE(%2$s) OR DATE(it.end) BETWEEN DATE(%1$s) AND DATE(%2$s)))";
	/**
	 * Matches TBLATTACHMENTINFO rows linked to a service schedule whose moment resource sits on an
	 * appointment item that falls in the date window.
	 */
	private static final String DELETE_SERVICESCHEDULE_ATTACHMENTS = "attachment_id IN (SELECT ss.attachment_id FROM TBLSERVICESCHEDULEATTACHMENT AS ss INNER JOIN TBLSERVICESCHEDULEMOMENT AS ssm ON ss.serviceschedule_id = ssm.resource_id INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON apres.resource_id = ssm.resource_id INNER JOIN TBLITEM AS it ON it.internalitem_id = apres.internalitem_id WHERE (DATE(it.start) BETWEEN DATE(%1$s) AND DATE(%2$s) OR DATE(it.end) BETWEEN DATE(%1$s) AND DATE(%2$s)))";
	/**
	 * Window filter over recorded attachments reached through appointment resources.
	 * setAttachmentInfo applies it to TBLATTACHMENTINFO through the internal_attachment_id column.
	 */
	private static final String DELETE_SERVICESCHEDULE_APPOINTMENT_RECORDED = "internal_attachment_id IN (SELECT recat.internalitem_id FROM TBLRECORDEDATTACHMENT AS recat INNER JOIN TBLRECORDED AS rec ON rec.internalitem_id = recat.recorded_internalitem_id INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON rec.internalresource_id = apres.internalresource_id INNER JOIN TBLITEM AS it ON it.internalitem_id = apres.internalitem_id WHERE (DATE(it.start) BETWEEN DATE(%1$s) AND DATE(%2$s) OR DATE(it.end) BETWEEN DATE(%1$s) AND DATE(%2$s)))";
	/**
	 * Same as the filter above, but it dates the recording through its own TBLITEM row instead of
	 * through an appointment.
	 */
	private static final String DELETE_SERVICESCHEDULE_RECORDED_RECORDED = "internal_attachment_id IN (SELECT recat.internalitem_id FROM TBLRECORDEDATTACHMENT AS recat INNER JOIN TBLRECORDED AS rec ON rec.internalitem_id = recat.recorded_internalitem_id INNER JOIN TBLITEM AS it ON it.internalitem_id = rec.internalitem_id WHERE (DATE(it.start) BETWEEN DATE(%1$s) AND DATE(%2$s) OR DATE(it.end) BETWEEN DATE(%1$s) AND DATE(%2$s)))";

	/**
	 * %3$s takes the quoted, comma-separated id list built from the server data, so attachments
	 * the server still sends are kept. %4$s takes SyncableStatusses for the same pending-sync
	 * guard that DELETE_ALL uses.
	 */
	private static final String DELETE_ORPHANS         	 = "attachment_id NOT IN (%3$s) AND internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%4$s) ) GROUP BY internalitem_id)";
	/**
	 * Orphan variant with the upload-queue guard, used only for TBLRECORDEDATTACHMENT.
	 */
	private static final String DELETE_ORPHANS_RECORDED  = DELETE_ORPHANS + "\tAND internalitem_id NOT IN (SELECT internalitem_id FROM TBLATTACHMENTUPLOADQUEUE)";

	/**
	 * Window filter for TBLSERVICESCHEDULEATTACHMENT. It uses only %1$s and %2$s, which matches
	 * the two-element args array in setAttachmentResourceInfo.
	 */
	private static final String DeleteResourceAttachmentWhereStatement = "serviceschedule_id IN (SELECT ssm.serviceschedule_id FROM TBLAPPOINTMENTRESOURCE AS apres INNER JOIN TBLSERVICESCHEDULEMOMENT AS ssm ON apres.resource_id = ssm.resource_id INNER JOIN TBLITEM AS it ON it.internalitem_id = apres.internalitem_id WHERE (DATE(it.start) BETWEEN DATE(%1$s) AND DATE(%2$s) OR DATE(it.end) BETWEEN DATE(%1$s) AND DATE(%2$s)))";
	/**
	 * Finds appointment links whose appointment_id has no TBLITEM row. The LEFT OUTER JOIN leaves
	 * the item side null for exactly those links.
	 */
	private static final String WhereCriteriaRemoveOrphanAppointmentAttachments = "appointment_id IN (SELECT aa.appointment_id FROM TBLAPPOINTMENTATTACHMENT AS aa LEFT OUTER JOIN TBLITEM AS i ON i.appointment_id = aa.appointment_id WHERE i.appointment_id IS NULL)";

	/**
	 * Returns fifteen columns in the order ReadAttachment reads them by index: ten attachment
	 * columns, then signature_mode, the appointment id and item, and the recorded id and item.
	 * Every join is outer, so an attachment with no recording link still yields a row, with nulls
	 * in the last five columns.
	 */
	private static final String GET_ATTACHMENT 					 = "SELECT ai.attachment_id, ai.internal_attachment_id, ai.internalitem_id, ai.attachment_name, ai.attachment_extension, ai.attachment_size, ai.attachment_modified_on, ai.attachment_startposition, ai.attachment_status, ai.attachment_uri, rat.signature_mode, api.appointment_id, api.internalitem_id, ri.recorded_id, ri.internalitem_id FROM TBLATTACHMENTINFO  AS ai LEFT OUTER JOIN TBLRECORDEDATTACHMENT AS rat ON rat.internalitem_id = ai.internalitem_id LEFT OUTER JOIN TBLITEM AS ri ON ri.internalitem_id = rat.recorded_internalitem_id LEFT OUTER JOIN TBLAPPOINTMENTRESOURCE AS apr ON apr.internalrecorded_id = rat.recorded_internalitem_id LEFT OUTER JOIN TBLITEM AS api ON api.internalitem_id = apr.internalitem_id WHERE ai.internalitem_id = %1$d";
	/**
	 * Seven UNION branches collect attachments reached from an item through its appointment, its
	 * service schedule, the schedule's product or service, a service contract, or a resource that
	 * is itself a product. Each branch aliases the same ten column names so the final ORDER BY can
	 * use them, and %1$d is compared against both the attachment's and the item's internalitem_id.
	 * Only ten columns come back, so ReadAttachment skips its extra fields for these rows.
	 */
	private static final String GET_APPOINTMENT_ATTACHMENTS		 = "SELECT ai.attachment_id AS [attachment_id], ai.internal_attachment_id AS [internal_attachment_id], ai.internalitem_id AS [internalitem_id], ai.attachment_name AS [attachment_name], ai.attachment_extension AS [attachment_extension], ai.attachment_size AS [attachment_size], ai.attachment_modified_on AS [attachment_modified_on], ai.attachment_startposition AS [attachment_startposition], ai.attachment_status AS [attachment_status], ai.attachment_uri AS [attachment_uri] FROM TBLITEM AS it INNER JOIN TBLAPPOINTMENTATTACHMENT AS aa ON it.appointment_id = aa.appointment_id INNER JOIN TBLATTACHMENTINFO AS ai ON ai.attachment_id = aa.attachment_id WHERE it.appointment_id IS NOT NULL AND (ai.internalitem_id = %1$d OR it.internalitem_id = %1$d) " +
																	   "UNION " +
																	   "SELECT ai.attachment_id AS [attachment_id], ai.internal_attachment_id AS [internal_attachment_id], ai.internalitem_id AS [internalitem_id], ai.attachment_name AS [attachment_name], ai.attachment_extension AS [attachment_extension], ai.attachment_size AS [attachment_size], ai.attachment_modified_on AS [attachment_modified_on], ai.attachment_startposition AS [attachment_startposition], ai.attachment_status AS [attachment_status], ai.attachment_uri AS [attachment_uri] FROM TBLITEM AS it INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id= apres.internalitem_id INNER JOIN TBLSERVICESCHEDULEMOMENT AS sm ON sm.resource_id = apres.resource_id INNER JOIN TBLSERVICESCHEDULE AS ss ON ss.serviceschedule_id = sm.serviceschedule_id INNER JOIN TBLSERVICESCHEDULEATTACHMENT AS sa ON sa.serviceschedule_id = ss.serviceschedule_id INNER JOIN TBLATTACHMENTINFO AS ai ON ai.attachment_id = sa.attachment_id WHERE (ai.internalitem_id = %1$d OR it.internalitem_id = %1$d) " +
																	   "UNION " +
																	   "SELECT ai.attachment_id AS [attachment_id], ai.internal_attachment_id AS [internal_attachment_id], ai.internalitem_id AS [internalitem_id], ai.attachment_name AS [attachment_name], ai.attachment_extension AS [attachment_extension], ai.attachment_size AS [attachment_size], ai.attachment_modified_on AS [attachment_modified_on], ai.attachment_startposition AS [attachment_startposition], ai.attachment_status AS [attachment_status], ai.attachment_uri AS [attachment_uri] FROM TBLITEM AS it INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id= apres.internalitem_id INNER JOIN TBLSERVICESCHEDULEMOMENT AS sm ON sm.resource_id = apres.resource_id INNER JOIN TBLSERVICESCHEDULE AS ss ON ss.serviceschedule_id = sm.serviceschedule_id INNER JOIN TBLZOPPRODUCT AS zp ON zp.zopproduct_id = ss.zopproduct_id INNER JOIN TBLPRODUCTATTACHMENT AS pa ON pa.product_id = zp.product_id INNER JOIN TBLATTACHMENTINFO AS ai ON ai.attachment_id = pa.attachment_id WHERE (ai.internalitem_id = %1$d OR it.internalitem_id = %1$d) " +
																	   "UNION " +
																	   "SELECT ai.attachment_id AS [attachment_id], ai.internal_attachment_id AS [internal_attachment_id], ai.internalitem_id AS [internalitem_id], ai.attachment_name AS [attachment_name], ai.attachment_extension AS [attachment_extension], ai.attachment_size AS [attachment_size], ai.attachment_modified_on AS [attachment_modified_on], ai.attachment_startposition AS [attachment_startposition], ai.attachment_status AS [attachment_status], ai.attachment_uri AS [attachment_uri] FROM TBLITEM AS it INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id= apres.internalitem_id INNER JOIN TBLSERVICESCHEDULEMOMENT AS sm ON sm.resource_id = apres.resource_id INNER JOIN TBLSERVICESCHEDULE AS ss ON ss.serviceschedule_id = sm.serviceschedule_id INNER JOIN TBLPRODUCTATTACHMENT AS pa ON pa.product_id = ss.ServiceId INNER JOIN TBLATTACHMENTINFO AS ai ON ai.attachment_id = pa.attachment_id WHERE (ai.internalitem_id = %1$d OR it.internalitem_id = %1$d) AND ss.zopproduct_id IS NULL  " +
																	   "UNION " +
																	   "SELECT ai.attachment_id AS [attachment_id], ai.internal_attachment_id AS [internal_attachment_id], ai.internalitem_id AS [internalitem_id], ai.attachment_name AS [attachment_name], ai.attachment_extension AS [attachment_extension], ai.attachment_size AS [attachment_size], ai.attachment_modified_on AS [attachment_modified_on], ai.attachment_startposition AS [attachment_startposition], ai.attachment_status AS [attachment_status], ai.attachment_uri AS [attachment_uri] FROM TBLITEM AS it INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id= apres.internalitem_id INNER JOIN TBLSERVICESCHEDULEMOMENT AS sm ON sm.resource_id = apres.resource_id INNER JOIN TBLSERVICESCHEDULE AS ss ON ss.serviceschedule_id = sm.serviceschedule_id INNER JOIN TBLZOPPRODUCT AS zp ON zp.zopproduct_id = ss.zopproduct_id  INNER JOIN TBLSERVICECONTRACTATTACHMENT AS sca ON sca.servicecontract_id = zp.zopproduct_id  INNER JOIN TBLATTACHMENTINFO AS ai ON ai.attachment_id = sca.attachment_id WHERE (ai.internalitem_id = %1$d OR it.internalitem_id = %1$d) AND ss.zopproduct_id IS NOT NULL  " +
																	   "UNION " +
																	   "SELECT ai.attachment_id AS [attachment_id], ai.internal_attachment_id AS [internal_attachment_id], ai.internalitem_id AS [internalitem_id], ai.attachment_name AS [attachment_name], ai.attachment_extension AS [attachment_extension], ai.attachment_size AS [attachment_size], ai.attachment_modified_on AS [attachment_modified_on], ai.attachment_startposition AS [attachment_startposition], ai.attachment_status AS [attachment_status], ai.attachment_uri AS [attachment_uri] FROM TBLITEM AS it INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id= apres.internalitem_id INNER JOIN TBLZOPPRODUCT AS zp ON zp.zopproduct_id = apres.resource_id INNER JOIN TBLSERVICECONTRACTATTACHMENT AS sca ON sca.servicecontract_id = zp.zopproduct_id  INNER JOIN TBLATTACHMENTINFO AS ai ON ai.attachment_id = sca.attachment_id WHERE (ai.internalitem_id = %1$d OR it.internalitem_id = %1$d) " +
																	   "UNION " +
																	   "SELECT ai.attachment_id AS [attachment_id], ai.internal_attachment_id AS [internal_attachment_id], ai.internalitem_id AS [internalitem_id], ai.attachment_name AS [attachment_name], ai.attachment_extension AS [attachment_extension], ai.attachment_size AS [attachment_size], ai.attachment_modified_on AS [attachment_modified_on], ai.attachment_startposition AS [attachment_startposition], ai.attachment_status AS [attachment_status], ai.attachment_uri AS [attachment_uri] FROM TBLITEM AS it INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id= apres.internalitem_id INNER JOIN TBLZOPPRODUCT AS zp ON zp.zopproduct_id = apres.resource_id INNER JOIN TBLPRODUCTATTACHMENT AS pa ON pa.product_id = zp.product_id INNER JOIN TBLATTACHMENTINFO AS ai ON ai.attachment_id = pa.attachment_id WHERE (ai.internalitem_id = %1$d OR it.internalitem_id = %1$d) " +
																	   "GROUP BY [attachment_id], [internal_attachment_id], [internalitem_id], [attachment_name], [attachment_extension], [attachment_size], [attachment_modified_on], [attachment_startposition], [attachment_status], [attachment_uri] " +
																	   "ORDER BY [attachment_name] COLLATE NOCASE, [attachment_extension] COLLATE NOCASE";
	/**
	 * %1$d is the appointment item's internalitem_id, %2$s a list of excluded statuses, and %3$d a
	 * sync_action. The LEFT JOIN plus the syn.internalitem_id IS NULL test drops attachments that
	 * have a TBLSYNC row with that action. Signed rows sort first because of signature_mode DESC,
	 * and the two trailing NULLs keep the fifteen-column layout ReadAttachment expects.
	 */
	private static final String GET_RECORDED_ATTACHMENTS 		 = "SELECT ai.attachment_id, ai.internal_attachment_id, ai.internalitem_id, ai.attachment_name, ai.attachment_extension, ai.attachment_size, ai.attachment_modified_on, ai.attachment_startposition, ai.attachment_status, ai.attachment_uri, rat.signature_mode, api.appointment_id, api.internalitem_id, NULL, NULL FROM TBLITEM AS api " +
																	   "INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON api.internalitem_id = apres.internalitem_id " +
																	   "INNER JOIN TBLRECORDED AS rec ON rec.internalresource_id = apres.internalresource_id " +
																	   "INNER JOIN TBLRECORDEDATTACHMENT AS rat ON rec.internalitem_id = rat.recorded_internalitem_id " +
																	   "INNER JOIN TBLATTACHMENTINFO AS ai ON ai.internalitem_id = rat.internalitem_id LEFT OUTER JOIN TBLSYNC AS syn ON syn.internalitem_id = ai.internalitem_id AND sync_action = %3$d " +
																	   "WHERE api.internalitem_id = %1$d AND ai.attachment_status NOT IN (%2$s) AND syn.internalitem_id IS NULL " +
																	   "ORDER BY rat.signature_mode DESC, lower(ai.attachment_name) ASC, lower(ai.attachment_extension) ASC";
	/**
	 * Filters on the recording's own internalitem_id. The appointment columns are NULL, and
	 * rat.recorded_id lands at index 13, where ReadAttachment reads the recorded id.
	 */
	private static final String GET_RECORDED_RECORDED_ATTACHMENTS = "SELECT ai.attachment_id, ai.internal_attachment_id, ai.internalitem_id, ai.attachment_name, ai.attachment_extension, ai.attachment_size, ai.attachment_modified_on, ai.attachment_startposition, ai.attachment_status, ai.attachment_uri, rat.signature_mode, NULL as [app_id], NULL AS [app_int_id], rat.recorded_id AS [rec_id], rat.recorded_internalitem_id AS [rec_ind_id] FROM TBLRECORDED AS rec " +
																	   "INNER JOIN TBLRECORDEDATTACHMENT AS rat ON rec.internalitem_id = rat.recorded_internalitem_id " +
																	   "INNER JOIN TBLATTACHMENTINFO AS ai ON ai.internalitem_id = rat.internalitem_id " +
																	   "WHERE rec.internalitem_id = %1$d and ai.attachment_status NOT IN (%2$s) " +
																	   "ORDER BY rat.signature_mode DESC, lower(ai.attachment_name) ASC, lower(ai.attachment_extension) ASC";

	/**
	 * The trailing serviceschedule_id column is read by name in ReadServiceScheduleAttachmentInfo.
	 */
	private static final String GET_SERVICESCHEDULE_ATTACHMENT = "SELECT ai.attachment_id, ai.internal_attachment_id, ai.internalitem_id, ai.attachment_name, ai.attachment_extension, ai.attachment_size, ai.attachment_modified_on, ai.attachment_startposition, ai.attachment_status, ai.attachment_uri, sa.serviceschedule_id FROM TBLSERVICESCHEDULEATTACHMENT AS sa INNER JOIN TBLATTACHMENTINFO AS ai ON ai.attachment_id = sa.attachment_id WHERE ai.internalitem_id = %1$d";
	/**
	 * The trailing product_id column is read by name in ReadProductAttachmentInfo.
	 */
	private static final String GET_PRODUCT_ATTACHMENT = "SELECT ai.attachment_id, ai.internal_attachment_id, ai.internalitem_id, ai.attachment_name, ai.attachment_extension, ai.attachment_size, ai.attachment_modified_on, ai.attachment_startposition, ai.attachment_status, ai.attachment_uri, sa.product_id FROM TBLPRODUCTATTACHMENT AS sa INNER JOIN TBLATTACHMENTINFO AS ai ON ai.attachment_id = sa.attachment_id WHERE ai.internalitem_id = %1$d";
	/**
	 * The INNER JOIN returns no row when the attachment has no recording link. signature_mode,
	 * recorded_id and contact_name are read by name in ReadRecordedAttachmentInfo.
	 */
	private static final String GET_RECORDED_ATTACHMENTINFO = "SELECT ai.attachment_id, ai.internal_attachment_id, ai.internalitem_id, ai.attachment_name, ai.attachment_extension, ai.attachment_size, ai.attachment_modified_on, ai.attachment_startposition, ai.attachment_status, ai.attachment_uri,rat.signature_mode, rat.recorded_id, rat.contact_name FROM TBLATTACHMENTINFO AS ai INNER JOIN TBLRECORDEDATTACHMENT AS rat ON ai.internalitem_id = rat.internalitem_id WHERE ai.internalitem_id = %1$d";
	/**
	 * One row per stored address. StoreAttachment and StoreAttachmentExternalTask write these
	 * rows, and ReadEmails reads them.
	 */
	private static final String GET_ATTACHMENT_EMAIL = "SELECT email FROM TBLATTACHMENTEMAIL WHERE internalitem_id = %1$d";
	private static final String GetAppointmentAttachmentInfo = "SELECT ai.attachment_id, ai.internal_attachment_id, ai.internalitem_id, ai.attachment_name, ai.attachment_extension, ai.attachment_size, ai.attachment_modified_on, ai.attachment_startposition, ai.attachment_status, ai.attachment_uri, aa.appointment_id FROM TBLATTACHMENTINFO AS ai INNER JOIN TBLAPPOINTMENTATTACHMENT AS aa ON ai.attachment_id = aa.attachment_id WHERE ai.internalitem_id = %1$d ORDER BY lower(ai.attachment_name) ASC, lower(ai.attachment_extension) ASC";
	private static final String GetServiceContractAttachmentInfo = "SELECT ai.attachment_id, ai.internal_attachment_id, ai.internalitem_id, ai.attachment_name, ai.attachment_extension, ai.attachment_size, ai.attachment_modified_on, ai.attachment_startposition, ai.attachment_status, ai.attachment_uri, aa.servicecontract_id FROM TBLATTACHMENTINFO AS ai INNER JOIN TBLSERVICECONTRACTATTACHMENT AS aa ON ai.attachment_id = aa.attachment_id WHERE ai.internalitem_id = %1$d ORDER BY lower(ai.attachment_name) ASC, lower(ai.attachment_extension) ASC";
	/**
	 * Selects eta.Blob in the first column instead of ai.attachment_id. ReadAttachmentInfo falls
	 * back to a Blob column when there is no attachment_id column, so the id stored in Blob
	 * becomes the AttachmentID.
	 */
	private static final String GetExternalTaskAttachmentInfo = "SELECT eta.Blob, ai.internal_attachment_id, ai.internalitem_id, ai.attachment_name, ai.attachment_extension, ai.attachment_size, ai.attachment_modified_on, ai.attachment_startposition, ai.attachment_status, ai.attachment_uri, eta.ExternalTaskId FROM TBLATTACHMENTINFO AS ai INNER JOIN TBLEXTERNALTASKATTACHMENT AS eta ON ai.internalitem_id = eta.internalitem_id WHERE ai.internalitem_id = %1$d ORDER BY lower(ai.attachment_name) ASC, lower(ai.attachment_extension) ASC";
	/**
	 * Each branch yields its own integer constant for one link table, and
	 * AttachmentType.fromInteger maps that constant. The LIMIT 1 at the end of the compound query
	 * means only one row comes back even when the attachment appears in several link tables.
	 */
	private static final String GetDeterminedAttachmentTypeByMobileAttachmentId = "SELECT 0 FROM TBLSERVICESCHEDULEATTACHMENT AS ssa INNER JOIN TBLATTACHMENTINFO AS ai ON ssa.attachment_id = ai.attachment_id WHERE ai.internal_attachment_id = %1$s " +
																				  "UNION " +
																				  "SELECT 1 FROM TBLPRODUCTATTACHMENT AS pa INNER JOIN TBLATTACHMENTINFO AS ai ON pa.attachment_id = ai.attachment_id WHERE ai.internal_attachment_id = %1$s " +
																				  "UNION " +
																				  "SELECT 2 FROM TBLRECORDEDATTACHMENT AS ra INNER JOIN TBLATTACHMENTINFO AS ai ON ra.attachment_id = ai.attachment_id WHERE ai.internal_attachment_id = %1$s " +
																				  "UNION " +
																				  "SELECT 3 FROM TBLAPPOINTMENTATTACHMENT AS aa INNER JOIN TBLATTACHMENTINFO AS ai ON aa.attachment_id = ai.attachment_id WHERE ai.internal_attachment_id = %1$s " +
																				  "UNION " +
																				  "SELECT 4 FROM TBLEXTERNALTASKATTACHMENT AS eta INNER JOIN TBLATTACHMENTINFO AS ai ON eta.Blob = ai.attachment_id WHERE ai.internal_attachment_id = %1$s " +
																				  " UNION " +
																				  "SELECT 5 FROM TBLSERVICECONTRACTATTACHMENT AS sca INNER JOIN TBLATTACHMENTINFO AS ai ON sca.attachment_id = ai.attachment_id WHERE ai.internal_attachment_id = %1$s LIMIT 1";

	/**
	 * A row exists when any recording linked through the appointment's resources has a nonzero
	 * signature_mode. IsSigned checks only whether a row exists.
	 */
	private static final String CHECK_APPOINTMENTSIGNED 	 = "SELECT 1 FROM TBLAPPOINTMENTRESOURCE AS apres " +
																	   "INNER JOIN TBLRECORDED AS rec ON rec.internalitem_id = apres.internalrecorded_id " +
																	   "INNER JOIN TBLRECORDEDATTACHMENT AS rat ON  rat.recorded_internalitem_id = rec.internalitem_id " +
																	   "WHERE apres.internalitem_id = %1$d AND rat.signature_mode <> 0";
	/**
	 * Matches the attachment by either its server id or its internal id, and returns a row if its
	 * item has any TBLSYNC entry, whatever the status.
	 */
	private static final String CHECKSYNC           	 	 = "SELECT 1 FROM TBLSYNC AS s INNER JOIN TBLATTACHMENTINFO AS at ON s.internalitem_id = at.internalitem_id WHERE at.attachment_id = %1$s OR at.internal_attachment_id = %1$s";
	/**
	 * The id is quoted inside the template, and callers fill it with String.format before calling
	 * Select.
	 */
	private static final String TBLATTACHMENTINFO_HASINTERNAL   = "SELECT internalitem_id FROM TBLATTACHMENTINFO WHERE attachment_id = '%1$s'";
	private static final String TBLATTACHMENTINFO_GETINTERNALATTACHMENTID   = "SELECT internal_attachment_id FROM TBLATTACHMENTINFO WHERE attachment_id = '%1$s'";
	private static final String CheckIfAppointmentAttachmentExists = "SELECT 1 FROM TBLAPPOINTMENTATTACHMENT WHERE attachment_id = %1$s AND appointment_id = %2$d LIMIT 1";
	/**
	 * Maps an attachment's internalitem_id to the internalitem_id of the recording it belongs to.
	 */
	private static final String FindMobileRegistrationIdByAttachmentInternalItemIdQuery = "SELECT recorded_internalitem_id FROM TBLRECORDEDATTACHMENT WHERE internalitem_id = %1$d";
	/**
	 * Action of the broadcast sent by BroadCastUpdate. Receivers read the attachment UUID string
	 * from the INTENTGUID extra.
	 */
	public static final String ATTACHMENTUPDATED = "mch.careware.android.Broadcast.AttachmentSync:AttachmentsUpdated";
	public static final String INTENTGUID = "GUID";
	
	/**
	 * Finds which link table holds the attachment with this device-side id by running the
	 * six-branch union and mapping the first constant through AttachmentType.fromInteger. If no
	 * row comes back, or fromInteger gives null, the result is AttachmentType.Undefined, so the
	 * method never returns null. Errors are logged and rethrown, unlike the other readers here, so
	 * callers must handle the exception.
	 */
	public static AttachmentType DetermineAttachmentTypeByMobileAttachmentId(Context context, UUID internalAttachmentId) throws Exception {
		Cursor cursor = null;
		AttachmentType attachmentType = null;
		try {
			// The UUID string is passed as the single argument for every %1$s in the six branches.
			cursor = DatabaseHelper.getInstance(context).Select(GetDeterminedAttachmentTypeByMobileAttachmentId, internalAttachmentId.toString());
			if(cursor != null && cursor.moveToNext()) {
				attachmentType = AttachmentType.fromInteger(cursor.getInt(0));
			}
			if(attachmentType == null) {
				attachmentType = AttachmentType.Undefined;
			}
		} catch (Exception ex) {
			LogUtils.LogError("AttachmentAdapter", ex);
			throw ex;
		} finally {
			// The finally block closes the cursor on both the normal path and the rethrow path.
			if(cursor != null && ! cursor.isClosed()) {
				cursor.close();
			}
		}
		return attachmentType;
	}
	
	/**
	 * Shortcut overload: signature mode 0, with no emails, no contact name and no server id.
	 */
	public static boolean StoreAttachment (Context context, File file, long ItemId, long AppId, int resourceID, String attachment_id, String filename) {
		return StoreAttachment(context, file, ItemId, AppId, resourceID, attachment_id, filename, 0, null, null, null);
	}

	/**
	 * Leaves the server id unset, so attachment_id stays null in both tables until
	 * UpdateAttachment fills it in after upload.
	 */
	public static boolean StoreAttachment (Context context, File file, long ItemId, long AppId, int resourceID, String attachment_id, String filename, int signatureMode, List<String> email, String name) {
		return StoreAttachment(context, file, ItemId, AppId, resourceID, attachment_id, filename, signatureMode, email, name, null);
	}

	/**
	 * Records a file created on the device. It writes a TBLATTACHMENTINFO row, a
	 * TBLRECORDEDATTACHMENT row linking ItemId to the recording AppId, and one TBLATTACHMENTEMAIL
	 * row per address, all in one transaction. It returns false if any step throws and true
	 * otherwise.
	 */
	public static boolean StoreAttachment (Context context, File file, long ItemId, long AppId, int resourceID, String attachment_id, String filename, int signatureMode, List<String> email, String name, UUID id) {
		DatabaseHelper DBH = DatabaseHelper.getInstance(context);
		// TransactionComplete is reached only after every insert succeeds, and the finally block
		// ends the transaction either way, so a failed insert ends the transaction without the
		// completion mark.
		DBH.BeginTransaction();
		try {
			ContentValues cvAttachmentInfo = new ContentValues();
			// The attachment_id argument is the device-side id and is stored as
			// internal_attachment_id. The server-side attachment_id column is written only when a
			// UUID id is supplied.
			cvAttachmentInfo.put("internal_attachment_id", attachment_id);
			cvAttachmentInfo.put("internalitem_id", ItemId);
			
			// Index 0 of the split is stored as the name and index 1 as the extension. A null
			// filename or a split with fewer parts throws, and the method returns false.
			String[] attachmentNameParts = AttachmentUtils.SplitFileNameExtension(filename);

			if(id != null) {
				cvAttachmentInfo.put("attachment_id", id.toString());
			}

			cvAttachmentInfo.put("attachment_name", attachmentNameParts[0]);
			cvAttachmentInfo.put("attachment_extension", attachmentNameParts[1]);
			// The size is read from the file on disk at call time, so a file that does not exist
			// gives File.length() == 0.
			cvAttachmentInfo.put("attachment_size", file.length());
			cvAttachmentInfo.put("attachment_modified_on", DateTime.FormatDateTime(DateTime.Now()));
			cvAttachmentInfo.put("attachment_startposition", 0);
			// New local files start with status -2 and start position 0.
			// StoreAttachmentExternalTask uses the same starting values.
			cvAttachmentInfo.put("attachment_status", -2);

			DBH.Insert("TBLATTACHMENTINFO", cvAttachmentInfo);
			
			ContentValues cvRecordedAttachment = new ContentValues();
			cvRecordedAttachment.put("internalitem_id", ItemId);

			if(id != null) {
				cvRecordedAttachment.put("attachment_id", id.toString());
			}

			// recorded_internalitem_id ties the file to the recording AppId. recorded_id is
			// written only for a positive resourceID, so 0 leaves the column unset until
			// UpdateAttachment supplies one.
			cvRecordedAttachment.put("recorded_internalitem_id", AppId);
			if(resourceID > 0) {
				cvRecordedAttachment.put("recorded_id", resourceID);
			}

			// Always written; the shortest overload passes 0.
			cvRecordedAttachment.put("signature_mode", signatureMode);
			if(name != null) {
				cvRecordedAttachment.put("contact_name", name);
			}

			DBH.Insert("TBLRECORDEDATTACHMENT", cvRecordedAttachment);

			// A null or empty list writes no rows. Duplicate addresses are inserted as given, each
			// keyed by ItemId.
			if(email != null && email.size() > 0) {
				for(int index = 0; index < email.size(); index++) {
					ContentValues cvAttachmentEmail = new ContentValues();
					cvAttachmentEmail.put("internalitem_id", ItemId);
					cvAttachmentEmail.put("email", email.get(index));

					DBH.Insert("TBLATTACHMENTEMAIL", cvAttachmentEmail);
				}
			}

			DBH.TransactionComplete();
		} catch (Exception ex) {
			LogUtils.LogError("AttachmentAdapter", ex);

			// Returning from the catch still runs the finally block, which ends the transaction
			// before false reaches the caller.
			return false;
		} finally {
			if(DBH != null && DBH.InTransaction()) {
				DBH.EndTransaction();
			}
		}

		return true;
	}

	/**
	 * Same flow as StoreAttachment, but it links the file to an external task through
	 * TBLEXTERNALTASKATTACHMENT instead of to a recording. The name, extension and size are copied
	 * into the link row as well as into TBLATTACHMENTINFO.
	 */
	public static boolean StoreAttachmentExternalTask (Context context, File file, long itemId, UUID externalTaskId, String attachment_id, String filename, int signatureMode, List<String> email, String name) {
		DatabaseHelper DBH = DatabaseHelper.getInstance(context);
		DBH.BeginTransaction();
		try {
			ContentValues cvAttachmentInfo = new ContentValues();
			cvAttachmentInfo.put("internal_attachment_id", attachment_id);
			cvAttachmentInfo.put("internalitem_id", itemId);

			String[] attachmentNameParts = AttachmentUtils.SplitFileNameExtension(filename);

			cvAttachmentInfo.put("attachment_name", attachmentNameParts[0]);
			cvAttachmentInfo.put("attachment_extension", attachmentNameParts[1]);
			cvAttachmentInfo.put("attachment_size", file.length());
			cvAttachmentInfo.put("attachment_modified_on", DateTime.FormatDateTime(DateTime.Now()));
			cvAttachmentInfo.put("attachment_startposition", 0);
			cvAttachmentInfo.put("attachment_status", -2);

			DBH.Insert("TBLATTACHMENTINFO", cvAttachmentInfo);

			ContentValues cvExternalTaskAttachment = new ContentValues();
			// The link row gets its own random Id. Blob stays null until the four-argument
			// UpdateAttachment writes the server id into it.
			cvExternalTaskAttachment.put("Id", UUID.randomUUID().toString());
			cvExternalTaskAttachment.put("internalitem_id", itemId);
			cvExternalTaskAttachment.putNull("Blob");
			// A null externalTaskId throws here, and the method returns false with nothing
			// completed.
			cvExternalTaskAttachment.put("ExternalTaskId", externalTaskId.toString());
			cvExternalTaskAttachment.put("Extension", attachmentNameParts[1]);
			cvExternalTaskAttachment.put("Name", attachmentNameParts[0]);
			cvExternalTaskAttachment.put("Size", file.length());

			DBH.Insert("TBLEXTERNALTASKATTACHMENT", cvExternalTaskAttachment);

			if(email != null && email.size() > 0) {
				for(int index = 0; index < email.size(); index++) {
					ContentValues cvAttachmentEmail = new ContentValues();
					cvAttachmentEmail.put("internalitem_id", itemId);
					cvAttachmentEmail.put("email", email.get(index));

					DBH.Insert("TBLATTACHMENTEMAIL", cvAttachmentEmail);
				}
			}

			DBH.TransactionComplete();
		} catch (Exception ex) {
			LogUtils.LogError("AttachmentAdapter", ex);

			return false;
		} finally {
			if(DBH != null && DBH.InTransaction()) {
				DBH.EndTransaction();
			}
		}

		return true;
	}

	/**
	 * After upload, writes the server id, passed as internal_attachment_id, into attachment_id on
	 * the TBLATTACHMENTINFO and TBLRECORDEDATTACHMENT rows whose internalitem_id equals AppId. It
	 * then renames the local file from the old id to the new one. No transaction is used here.
	 */
	public static boolean UpdateAttachment(Context context, long AppId, UUID attachment_id, UUID internal_attachment_id, int resourceId) {
		try {
			DatabaseHelper DBH = DatabaseHelper.getInstance(context);

			// AppId is quoted as text in the where clause, and the same clause is reused for both
			// updates.
			String whereClauseAttachment = "internalitem_id = '" + AppId + "'";

			ContentValues cvAttachment = new ContentValues();
			if(internal_attachment_id == null) {
				cvAttachment.putNull("attachment_id");
			} else {
				cvAttachment.put("attachment_id", internal_attachment_id.toString());
			}

			DBH.Update("TBLATTACHMENTINFO", cvAttachment, whereClauseAttachment);

			// cvAttachment is reused, so the recorded-attachment update sets attachment_id and
			// recorded_id together.
			cvAttachment.put("recorded_id", resourceId);

			DBH.Update("TBLRECORDEDATTACHMENT", cvAttachment, whereClauseAttachment);

			// A null new id clears the columns and counts as success without touching files.
			// Otherwise the result is what RenameSignature returns for old id to new id.
			// attachment_id is dereferenced only here, so a null old id with a non-null new id
			// ends in the catch and returns false.
			return internal_attachment_id == null || AttachmentUtils.RenameSignature(context, attachment_id.toString(), internal_attachment_id.toString());

		} catch (Exception ex) {
			LogUtils.LogError("AttachmentAdapter", ex);

			return false;
		}
	}

	/**
	 * Four-argument variant for external-task attachments. It updates TBLATTACHMENTINFO and
	 * mirrors the same id into TBLEXTERNALTASKATTACHMENT.Blob instead of touching recorded
	 * attachments.
	 */
	public static boolean UpdateAttachment(Context context, long AppId, UUID attachment_id, UUID internal_attachment_id) {
		try {
			DatabaseHelper DBH = DatabaseHelper.getInstance(context);

			String whereClauseAttachment = "internalitem_id = '" + AppId + "'";

			ContentValues cvAttachment = new ContentValues();
			if(internal_attachment_id == null) {
				cvAttachment.putNull("attachment_id");
			} else {
				cvAttachment.put("attachment_id", internal_attachment_id.toString());
			}

			DBH.Update("TBLATTACHMENTINFO", cvAttachment, whereClauseAttachment);

			// Blob mirrors attachment_id because ReadAttachmentInfo and the type-detection query
			// read Blob as the server id of an external-task attachment.
			ContentValues updateContentValues = new ContentValues();
			if(internal_attachment_id == null) {
				updateContentValues.putNull("Blob");
			} else {
				updateContentValues.put("Blob", internal_attachment_id.toString());
			}

			DBH.Update("TBLEXTERNALTASKATTACHMENT", updateContentValues, whereClauseAttachment);

			return internal_attachment_id == null || AttachmentUtils.RenameSignature(context, attachment_id.toString(), internal_attachment_id.toString());

		} catch (Exception ex) {
			LogUtils.LogError("AttachmentAdapter", ex);

			return false;
		}
	}

	/**
	 * Uses the global application context for callers that have no Context at hand.
	 */
	public static void UpdateDownloadStatus(UUID attachment_id, int status) {
		UpdateDownloadStatus(Global.getGlobalApplicationContext(), attachment_id, status);
	}

	/**
	 * Sets attachment_status and then broadcasts ATTACHMENTUPDATED. Failures are only logged, and
	 * no broadcast is sent when the update throws.
	 */
	public static void UpdateDownloadStatus(Context context, UUID attachment_id, int status) {
		try {
			DatabaseHelper DBH = DatabaseHelper.getInstance(context);
			ContentValues data = new ContentValues();
			data.put("attachment_status", status);
			
			// The UUID is matched against both id columns, so callers may pass either the device
			// id or the server id. If nothing matches, no row changes but the broadcast is still
			// sent.
			DBH.Update("TBLATTACHMENTINFO", data, "internal_attachment_id = '" + attachment_id.toString() + "' OR attachment_id = '" + attachment_id.toString() + "'");
			
			BroadCastUpdate(context, attachment_id);
		} catch (Exception ex) {
			LogUtils.LogError("AttachmentAdapter", ex);
		}
	}

	/**
	 * setPackage limits delivery to receivers inside this app's own package.
	 */
	private static void BroadCastUpdate(Context context, UUID attachment_id) {
		Intent intent = new Intent(ATTACHMENTUPDATED);
		intent.putExtra(INTENTGUID, attachment_id.toString());
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	/**
	 * Despite the parameter name, RecordedId is compared with the appointment item's
	 * internalitem_id, so this lists the recorded attachments of every recording under that
	 * appointment.
	 */
	public static List<Attachment> GetRecordedAttachments(Context context, long RecordedId) {
		List<Attachment> list = new ArrayList<>();
		
		Cursor cursor = null;
		try {
			DatabaseHelper DBH = DatabaseHelper.getInstance(context);
			
			// The three values fill %1$d, %2$s and %3$d of GET_RECORDED_ATTACHMENTS in that order.
			cursor = DBH.Select(GET_RECORDED_ATTACHMENTS,
								RecordedId,
								3,
								16);
			// If reading a row throws, the error is logged and the rows read so far are returned,
			// so the list can be partial but is never null.
			if(cursor != null) {
				while(cursor.moveToNext()) {
					list.add(ReadAttachment(cursor));
				}
			}
		} catch (Exception ex) {
			LogUtils.LogError("AttachmentAdapter", ex);
		} finally {
			if(cursor != null && ! cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return list;
	}

	/**
	 * Returns the first matching recorded attachment with its emails filled in. It returns null
	 * when no row matches or when any step throws.
	 */
	public static RecordedAttachmentInfo GetRecordedAttachmentInfo(Context context, long internalId) {
		Cursor cursor = null;
		RecordedAttachmentInfo recordedAttachment = null;
		try {
			DatabaseHelper DBH = DatabaseHelper.getInstance(context);

			cursor = DBH.Select(GET_RECORDED_ATTACHMENTINFO, internalId);
			if(cursor.moveToNext()) {
				recordedAttachment = ReadRecordedAttachmentInfo(cursor);
				// Emails come from a second query keyed by the same internalitem_id.
				recordedAttachment.setEmails(ReadEmails(context, internalId));
			}
		} catch (Exception ex) {
			LogUtils.LogError("AttachmentAdapter", ex);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}

		return recordedAttachment;
	}

	/**
	 * Returns one entry per non-null email row. On error it logs and returns whatever was
	 * collected, so the result is never null.
	 */
	private static List<String> ReadEmails(Context context, long internalItemId) {
		List<String> result = new ArrayList<>();

		Cursor cursor = null;
		try {
			DatabaseHelper DBH = DatabaseHelper.getInstance(context);

			cursor = DBH.Select(GET_ATTACHMENT_EMAIL, internalItemId);
			while(cursor.moveToNext()){
				if(! cursor.isNull(cursor.getColumnIndex("email"))) {
					result.add(cursor.getString(cursor.getColumnIndex("email")));
				}
			}
		} catch (Exception ex) {
			LogUtils.LogError("AttachmentAdapter", ex);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Expects the signature_mode, recorded_id and contact_name columns of
	 * GET_RECORDED_ATTACHMENTINFO. A null column leaves that property at the object's default.
	 */
	private static RecordedAttachmentInfo ReadRecordedAttachmentInfo(Cursor cursor) {
		RecordedAttachmentInfo recordedAttachment = new RecordedAttachmentInfo();

		ReadAttachmentInfo(cursor, recordedAttachment);

		if(! cursor.isNull(cursor.getColumnIndex("signature_mode"))) {
			recordedAttachment.setSignatureType(SignatureMode.fromInteger(cursor.getInt(cursor.getColumnIndex("signature_mode"))));
		}

		if(! cursor.isNull(cursor.getColumnIndex("recorded_id"))) {
			recordedAttachment.setResourceID(cursor.getInt(cursor.getColumnIndex("recorded_id")));
		}

		if(! cursor.isNull(cursor.getColumnIndex("contact_name"))) {
			recordedAttachment.setContactName(cursor.getString(cursor.getColumnIndex("contact_name")));
		}

		return recordedAttachment;
	}

	/**
	 * Reads the base fields, then the appointment_id column that GetAppointmentAttachmentInfo
	 * selects last.
	 */
	private static AppointmentAttachmentInfo ReadAppointmentAttachmentInfo(Cursor cursor) {
		AppointmentAttachmentInfo appointmentAttachment = new AppointmentAttachmentInfo();

		ReadAttachmentInfo(cursor, appointmentAttachment);

		if(! cursor.isNull(cursor.getColumnIndex("appointment_id"))) {
			appointmentAttachment.setAppointmentId(cursor.getInt(cursor.getColumnIndex("appointment_id")));
		}

		return appointmentAttachment;
	}

	/**
	 * Reads the base fields, then servicecontract_id. A null id leaves the property unset.
	 */
	private static ServiceContractAttachmentInfo ReadServiceContractAttachmentInfo(Cursor cursor) {
		ServiceContractAttachmentInfo serviceContractAttachment = new ServiceContractAttachmentInfo();

		ReadAttachmentInfo(cursor, serviceContractAttachment);

		if(! cursor.isNull(cursor.getColumnIndex("servicecontract_id"))) {
			serviceContractAttachment.setServiceContractId(cursor.getInt(cursor.getColumnIndex("servicecontract_id")));
		}

		return serviceContractAttachment;
	}

	/**
	 * Reads the base fields, then ExternalTaskId as a UUID. A value that is not a valid UUID
	 * throws, and the calling Get method returns null.
	 */
	private static ExternalTaskAttachmentInfo ReadExternalTaskAttachmentInfo(Cursor cursor) {
		ExternalTaskAttachmentInfo externalTaskAttachment = new ExternalTaskAttachmentInfo();

		ReadAttachmentInfo(cursor, externalTaskAttachment);

		if(! cursor.isNull(cursor.getColumnIndex("ExternalTaskId"))) {
			externalTaskAttachment.setExternalTaskId(UUID.fromString(cursor.getString(cursor.getColumnIndex("ExternalTaskId"))));
		}

		return externalTaskAttachment;
	}

	/**
	 * Service-schedule rows map to ResourceAttachmentInfo, with serviceschedule_id stored as the
	 * resource id.
	 */
	private static ResourceAttachmentInfo ReadServiceScheduleAttachmentInfo(Cursor cursor) {
		ResourceAttachmentInfo serviceScheduleAttachment = new ResourceAttachmentInfo();
		
		ReadAttachmentInfo(cursor, serviceScheduleAttachment);
		
		if(! cursor.isNull(cursor.getColumnIndex("serviceschedule_id"))) {
			serviceScheduleAttachment.setResourceID(cursor.getInt(cursor.getColumnIndex("serviceschedule_id")));
		}
		
		return serviceScheduleAttachment;
	}
	
	/**
	 * Reads the base fields, then product_id from GET_PRODUCT_ATTACHMENT.
	 */
	private static ProductAttachmentInfo ReadProductAttachmentInfo(Cursor cursor) {
		ProductAttachmentInfo productAttachment = new ProductAttachmentInfo();
		
		ReadAttachmentInfo(cursor, productAttachment);
		
		if(! cursor.isNull(cursor.getColumnIndex("product_id"))) {
			productAttachment.setProductID(cursor.getInt(cursor.getColumnIndex("product_id")));
		}
		
		return productAttachment;
	}

	/**
	 * Fills the fields shared by every AttachmentInfo subtype. Columns are looked up by name, so
	 * any query that supplies the named columns works regardless of column order.
	 */
	private static void ReadAttachmentInfo(Cursor cursor, AttachmentInfo attachmentInfo) {
		if(cursor == null) throw new NullPointerException("The cursor cannot be null.");
		if(attachmentInfo == null) throw new NullPointerException("The argument info cannot be null.");

		String[] columns = cursor.getColumnNames();

		// The server id comes from attachment_id when that column exists and is non-null.
		// Otherwise it comes from Blob, which only the external-task query selects. If neither is
		// present, the id stays unset.
		if(Arrays.asList(columns).contains("attachment_id") && ! cursor.isNull(cursor.getColumnIndex("attachment_id"))) {
			attachmentInfo.setAttachmentID(UUID.fromString(cursor.getString(cursor.getColumnIndex("attachment_id"))));
		} else if(Arrays.asList(columns).contains("Blob") && ! cursor.isNull(cursor.getColumnIndex("Blob"))) {
			attachmentInfo.setAttachmentID(UUID.fromString(cursor.getString(cursor.getColumnIndex("Blob"))));
		}

		// internal_attachment_id must hold a valid UUID. A null or malformed value throws, and the
		// caller logs it and returns null.
		attachmentInfo.setInternalAttachmentID(UUID.fromString(cursor.getString(cursor.getColumnIndex("internal_attachment_id"))));
		
		attachmentInfo.setInternalItemID(cursor.getLong(cursor.getColumnIndex("internalitem_id")));
		attachmentInfo.setName(cursor.getString(cursor.getColumnIndex("attachment_name")));
		
		attachmentInfo.setExtension(cursor.getString(cursor.getColumnIndex("attachment_extension")));
		String extension = attachmentInfo.getExtension();
		// A leading dot is removed once, so ".pdf" becomes "pdf" while "pdf" and a blank extension
		// are left as they are.
		if(! StringUtils.IsNullOrWhiteSpace(extension) && extension.startsWith(".")) {
			attachmentInfo.setExtension(extension.substring(1));
		}
		
		attachmentInfo.setSize(cursor.getLong(cursor.getColumnIndex("attachment_size")));
		// An unparsable date leaves ModifiedOn unset, whereas a null column makes it the current
		// time.
		if(! cursor.isNull(cursor.getColumnIndex("attachment_modified_on"))) {
			try {
				attachmentInfo.setModifiedOn(DateTime.ParseDateTime(cursor.getString(cursor.getColumnIndex("attachment_modified_on"))));
			} catch (ParseException ignore) {
			}
		} else {
			attachmentInfo.setModifiedOn(DateTime.Now());
		}
		
		// A null start position becomes 0.
		if(! cursor.isNull(cursor.getColumnIndex("attachment_startposition"))) {
			attachmentInfo.setStartPosition(cursor.getLong(cursor.getColumnIndex("attachment_startposition")));
		} else {
			attachmentInfo.setStartPosition(0L);
		}
		
		if(! cursor.isNull(cursor.getColumnIndex("attachment_uri"))) {
			attachmentInfo.setUrl(Uri.parse(cursor.getString(cursor.getColumnIndex("attachment_uri"))));
		}
	}
	
	/**
	 * Lists every attachment reachable from the item through the seven paths in
	 * GET_APPOINTMENT_ATTACHMENTS. UNION removes duplicate rows, so an attachment reached by
	 * several paths appears once when its columns match.
	 */
	public static List<Attachment> GetAppointmentAttachments(Context context, long appointmentId) {
		List<Attachment> attachmentList = new ArrayList<>();
		
		Cursor cursor = null;
		try {
			
			DatabaseHelper DBH = DatabaseHelper.getInstance(context);
			
			// The single argument fills every %1$d in all seven branches.
			cursor = DBH.Select(GET_APPOINTMENT_ATTACHMENTS, appointmentId);
			if(cursor != null) {
				while(cursor.moveToNext()) {
					attachmentList.add(ReadAttachment(cursor));
				}
			}
		} catch (Exception ex) {
			LogUtils.LogError("AttachmentAdapter", ex);
		} finally {
			if(cursor != null && ! cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return attachmentList;
	}

	/**
	 * Formats the query itself with String.format: RecordedId fills %1$d and 3 fills the %2$s
	 * status list, so Select receives a finished string.
	 */
	public static List<Attachment> GetRecordedRecordedAttachments(Context context, long RecordedId) {
		List<Attachment> list = new ArrayList<>();
		DatabaseHelper DBH = DatabaseHelper.getInstance(context);
		Cursor cursor = null;
		try {
			
			cursor = DBH.Select(String.format(GET_RECORDED_RECORDED_ATTACHMENTS, RecordedId, 3));
			if(cursor != null) {
				while(cursor.moveToNext()) {
					list.add(ReadAttachment(cursor));
				}
			}
		} catch (Exception ex) {
			LogUtils.LogError("AttachmentAdapter", ex);
		} finally {
			if(cursor != null && ! cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return list;
	}
	
	/**
	 * Reads the first row of GET_ATTACHMENT. It returns null when there is no row, when the cursor
	 * is null or on error, and an attachment with several recording links yields only its first
	 * joined row.
	 */
	public static Attachment GetAttachment(Context context, long internalItemId) {
		Cursor cursor = null;
		Attachment result = null;
		try {
			DatabaseHelper DBH = DatabaseHelper.getInstance(context);
			cursor = DBH.Select(GET_ATTACHMENT, internalItemId);
			// The finally block still runs on this early return, but with a null cursor there is
			// nothing to close.
			if(cursor == null) return null;
			
			if(cursor.moveToNext()) {
				result = ReadAttachment(cursor);
			}
		} catch (Exception ex) {
			LogUtils.LogError("AttachmentAdapter", ex);
		} finally {
			if(cursor != null && ! cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Maps a row by column position, so every query passed here must keep the first ten columns in
	 * GET_ATTACHMENT's order.
	 */
	private static Attachment ReadAttachment(Cursor cursor) {
		Attachment result = new Attachment();

		// Index 0 is null for a file stored on the device that has no server id yet, and in that
		// case the identifier is left unset.
		if(! cursor.isNull(0)) {
			result.setIdentifier(UUID.fromString(cursor.getString(0)));
		}
		
		// Index 1 is required, because a null or malformed internal id throws.
		result.setInternalIdentifier(UUID.fromString(cursor.getString(1)));
		result.setInternalItemID(cursor.getLong(2));
		
		result.setFileName(cursor.getString(3));
		result.setExtension(cursor.getString(4));
		result.setFileSize(cursor.getLong(5));
		
		if(! cursor.isNull(6)) {
			try {
				result.setDateModified(DateTime.ParseDateTime(cursor.getString(6)));
			} catch (ParseException ignore) {
			}
		}
		
		result.setStartPosition(cursor.getLong(7));
		result.setDownloadStatus(cursor.getInt(8));
		result.setUri(cursor.getString(9));
		
		// The ten-column appointment query skips this block. In fifteen-column rows, index 10 is
		// the signature mode, index 11 the appointment id and index 13 the recorded id, while
		// indices 12 and 14 are not read.
		if(cursor.getColumnCount() > 10) {
			if(! cursor.isNull(10)) {
				result.setSignatureMode(cursor.getInt(10));
			}
			
			if(! cursor.isNull(11)) {
				result.setAppointmentID(cursor.getInt(11));
			}
			
			if(! cursor.isNull(13)) {
				result.setRecordedID(cursor.getInt(13));
			}
		}
		
		return result;
	}

	/**
	 * Applies a server list of attachment metadata in one transaction. First it deletes window
	 * rows, keeping those still pending sync and those the server still lists, then it updates
	 * known attachments or inserts new ones. It returns false on any error; otherwise it returns
	 * true unless an updated row's item is in a queued sync state, in which case it returns false.
	 */
	public static boolean setAttachmentInfo(Context context, Date current, JSONArray data) {
		long time = new Date().getTime();

		DatabaseHelper DBH = null;
		boolean noSynchronisation = true;

		Cursor c = null;
		try {
			DBH = DatabaseHelper.getInstance(context);

			SyncAdapter SAd = new SyncAdapter(context);

			DBH.BeginTransaction();
			// With null or empty data, every window row not pending sync is removed. The
			// three-element args array puts SyncableStatusses at %3$s, where DELETE_ALL expects
			// it.
			if(JSONUtils.isNullOrEmpty(data)) {
				Object[] args = new Object[] { DateTime.FormatDateTime(current),
											   DateTime.FormatDateTime(DateTime.AddDay(current)),
											   SyncAdapter.SyncableStatusses};

				DBH.Delete("TBLATTACHMENTINFO", DELETE_SERVICESCHEDULE_APPOINTMENT_RECORDED + " AND " + DELETE_ALL, args);
				DBH.Delete("TBLATTACHMENTINFO", DELETE_SERVICESCHEDULE_RECORDED_RECORDED + " AND " + DELETE_ALL, args);
				DBH.Delete("TBLATTACHMENTINFO", DELETE_SERVICESCHEDULE_ATTACHMENTS + " AND " + DELETE_ALL, args);

			} else {
				List<UUID> listAttachments = new ArrayList<>(data.length());
				ContentValues cv = new ContentValues();

				StringBuilder WhereClause = new StringBuilder();

				// Builds a quoted, comma-separated list of distinct ids. For example, ids A, B, A
				// give 'A','B', because the contains check skips the repeat and the comma is
				// written only after the first id. A missing or malformed AttachmentID throws, and
				// the whole batch fails.
				for(int i = 0; i < data.length(); i++) {
					UUID id = UUID.fromString(JSONUtils.getString(data.getJSONObject(i), "AttachmentID"));

					if(! listAttachments.contains(id)) {

						if(listAttachments.size() > 0) {
							WhereClause.append(",");
						}

						WhereClause.append("'");
						WhereClause.append(id);
						WhereClause.append("'");

						listAttachments.add(id);
					}
				}

				// Only the joined string is needed from here on, so the list is emptied.
				listAttachments.clear();

				String strAttachments = WhereClause.toString();
				if(strAttachments.length() > 0) {
					// Four arguments: the window start, the window end (one day later), the id
					// list for %3$s in DELETE_ORPHANS, and SyncableStatusses for %4$s.
					Object[] args = new Object[] { DateTime.FormatDateTime(current),
												   DateTime.FormatDateTime(DateTime.AddDay(current)),
												   strAttachments,
												   SyncAdapter.SyncableStatusses };

					DBH.Delete("TBLATTACHMENTINFO", DELETE_SERVICESCHEDULE_APPOINTMENT_RECORDED + " AND " + DELETE_ORPHANS, args);
					DBH.Delete("TBLATTACHMENTINFO", DELETE_SERVICESCHEDULE_RECORDED_RECORDED + " AND " + DELETE_ORPHANS, args);
					DBH.Delete("TBLATTACHMENTINFO", DELETE_SERVICESCHEDULE_ATTACHMENTS + " AND " + DELETE_ORPHANS, args);

				} else {
					Object[] args = new Object[] {
							DateTime.FormatDateTime(current),
							DateTime.FormatDateTime(DateTime.AddDay(current)),
							SyncAdapter.SyncableStatusses};

					DBH.Delete("TBLATTACHMENTINFO", DELETE_SERVICESCHEDULE_APPOINTMENT_RECORDED + " AND " + DELETE_ALL, args);
					DBH.Delete("TBLATTACHMENTINFO", DELETE_SERVICESCHEDULE_RECORDED_RECORDED + " AND " + DELETE_ALL, args);
					DBH.Delete("TBLATTACHMENTINFO", DELETE_SERVICESCHEDULE_ATTACHMENTS + " AND " + DELETE_ALL, args);
				}

				for(int i = 0; i < data.length(); i++) {

					JSONObject mtdAttachment = data.getJSONObject(i);

					UUID attachmentIdentifier = UUID.fromString(JSONUtils.getString(mtdAttachment, "AttachmentID"));
					String extension = JSONUtils.getString(mtdAttachment, "Extension");

					cv = new ContentValues();
					cv.put("attachment_id", attachmentIdentifier.toString());

					cv.put("attachment_name", JSONUtils.getString(mtdAttachment, "Name"));
					cv.put("attachment_extension", extension);
					// Size and StartPosition are read as floats from the JSON and stored as such.
					cv.put("attachment_size", JSONUtils.getFloat(mtdAttachment,"Size"));
					cv.put("attachment_modified_on", JSONUtils.getString(mtdAttachment, "ModifiedOn"));
					cv.put("attachment_startposition", JSONUtils.getFloat(mtdAttachment, "StartPosition"));
					cv.put("attachment_uri", JSONUtils.getString(mtdAttachment, "Url"));

					// Looks up an existing local row by server id to decide between update and
					// insert.
					c = DBH.Select(String.format(TBLATTACHMENTINFO_HASINTERNAL, attachmentIdentifier.toString()));
					if(c != null && c.moveToNext()) {

						long internalId = c.getLong(0);

						// Once any existing item is found in queued sync status, the flag stays
						// false for the rest of the loop because of the && with its previous
						// value.
						noSynchronisation = !SAd.IsItemInQueueStatus(internalId) && noSynchronisation;

						cv.put("internalitem_id", internalId);

						// The update carries neither internal_attachment_id nor attachment_status,
						// so an existing row keeps its device id and download status.
						DBH.Update("TBLATTACHMENTINFO", cv, "internalitem_id = %d", internalId);
					} else {
						// A new server attachment gets a fresh internal item id from SyncAdapter,
						// a random device-side id and status 0. InsertOrThrow makes a failed
						// insert abort the whole batch.
						cv.put("internalitem_id", SAd.NewInternalId("Attachment"));
						cv.put("internal_attachment_id", UUID.randomUUID().toString());
						cv.put("attachment_status", 0);

						DBH.InsertOrThrow("TBLATTACHMENTINFO", cv);
					}

					// The cursor is closed every iteration and nulled, so the finally block does
					// not close it a second time.
					if(c != null) {
						c.close();
						c = null;
					}
				}
			}

			DBH.TransactionComplete();
		} catch (Exception ex) {
			LogUtils.LogError("AttachmentAdapter", ex);

			return false;
		} finally {
			if(c != null) { c.close(); }
			// EndTransaction runs on success and failure alike. The transaction is marked complete
			// only when the try block reaches TransactionComplete.
			if(DBH != null) { DBH.EndTransaction(); }

			LogUtils.LogDebug("AttachmentInfo data completed: " + (new Date().getTime() - time) + "ms");
		}

		return noSynchronisation;
	}
	
	/**
	 * Returns the local internalitem_id for a server attachment id, or 0 when there is no row or
	 * the query fails.
	 */
	public static long getInternalItemIdForAttachmentId(Context context, UUID mobileAttachmentId) {
		long result = 0;
		Cursor c = null;
		
		try {
			DatabaseHelper DBH = DatabaseHelper.getInstance(context);
			c = DBH.Select(String.format(TBLATTACHMENTINFO_HASINTERNAL, mobileAttachmentId.toString()));
			if(c != null && c.moveToNext()) {
				result = c.getLong(0);
			}
		} catch (Exception ex) {
			LogUtils.LogError("AttachmentAdapter.getInternalItemIdForAttachmentId", ex);
		} finally {
			if(c != null) {
				c.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the device-side internal_attachment_id for a server attachment id. When no row
	 * matches or an error occurs, the initial UUID(0, 0) is returned, so the two cases cannot be
	 * told apart.
	 */
	public static UUID getInternalAttachmentItemIdForAttachmentId(Context context, UUID mobileAttachmentId) {
		UUID result = new UUID(0, 0);
		Cursor c = null;
		
		try {
			DatabaseHelper DBH = DatabaseHelper.getInstance(context);

			c = DBH.Select(String.format(TBLATTACHMENTINFO_GETINTERNALATTACHMENTID, mobileAttachmentId.toString()));
			if(c != null && c.moveToNext()) {
				result = UUID.fromString(c.getString(0));
			}
		} catch (Exception ex) {
			LogUtils.LogError("AttachmentAdapter.getInternalAttachmentItemIdForAttachmentId", ex);
		} finally {
			if(c != null) {
				c.close();
			}
		}
		
		return result;
	}

	/**
	 * Applies the server list of recorded-attachment links. It removes window links not pending
	 * sync, not queued for upload and, when ids are present, not in the list, and then updates or
	 * inserts each link. It relies on setAttachmentInfo having already created the matching
	 * TBLATTACHMENTINFO rows, because entries without one are skipped.
	 */
	public static boolean setAttachmentRecordedInfo(Context context, Date current, JSONArray data) {
		long time = new Date().getTime();

		DatabaseHelper DBH = null;
		boolean noSynchronisation = true;

		Cursor c = null;
		try {
			DBH = DatabaseHelper.getInstance(context);
			SyncAdapter SAd = new SyncAdapter(context);

			DBH.BeginTransaction();
			if(JSONUtils.isNullOrEmpty(data)) {
				Object[] args = new Object[] { DateTime.FormatDateTime(current),
											   DateTime.FormatDateTime(DateTime.AddDay(current)),
											   SyncAdapter.SyncableStatusses};

				DBH.Delete("TBLRECORDEDATTACHMENT", DELETE_APPOINTMENT_RECORDED + " AND " + DELETE_ALL_RECORDED, args);
				DBH.Delete("TBLRECORDEDATTACHMENT", DELETE_RECORDED_RECORDED + " AND " + DELETE_ALL_RECORDED, args);

				// The empty branch marks the transaction complete itself. The finally block then
				// ends it.
				DBH.TransactionComplete();
			} else {
				List<UUID> listAttachments = new ArrayList<>(data.length());
				ContentValues cv = new ContentValues();

				StringBuilder WhereClause = new StringBuilder();

				for(int i = 0; i < data.length(); i++) {
					UUID id = UUID.fromString(JSONUtils.getString(data.getJSONObject(i), "AttachmentID"));

					if(! listAttachments.contains(id)) {

						if(listAttachments.size() > 0) {
							WhereClause.append(",");
						}

						WhereClause.append("'");
						WhereClause.append(id);
						WhereClause.append("'");

						listAttachments.add(id);
					}
				}

				listAttachments.clear();

				String strAttachments = WhereClause.toString();
				if(strAttachments.length() > 0) {
					Object[] args = new Object[] { DateTime.FormatDateTime(current),
												   DateTime.FormatDateTime(DateTime.AddDay(current)),
												   strAttachments,
												   SyncAdapter.SyncableStatusses };

					DBH.Delete("TBLRECORDEDATTACHMENT", DELETE_APPOINTMENT_RECORDED + " AND " + DELETE_ORPHANS_RECORDED, args);
					DBH.Delete("TBLRECORDEDATTACHMENT", DELETE_RECORDED_RECORDED + " AND " + DELETE_ORPHANS_RECORDED, args);

				} else {
					Object[] args = new Object[] {
							DateTime.FormatDateTime(current),
							DateTime.FormatDateTime(DateTime.AddDay(current)),
							SyncAdapter.SyncableStatusses};

					DBH.Delete("TBLRECORDEDATTACHMENT", DELETE_APPOINTMENT_RECORDED + " AND " + DELETE_ALL_RECORDED, args);
					DBH.Delete("TBLRECORDEDATTACHMENT", DELETE_RECORDED_RECORDED + " AND " + DELETE_ALL_RECORDED, args);
				}

				for(int i = 0; i < data.length(); i++) {

					JSONObject mtdRecordedAttachment = data.getJSONObject(i);

					cv = new ContentValues();

					String strAttachmentID = JSONUtils.getString(mtdRecordedAttachment, "AttachmentID");
					// ResourceID is the server recording id and is also stored as recorded_id.
					int resourceId = JSONUtils.getInteger(mtdRecordedAttachment, "ResourceID");

					cv.put("attachment_id", strAttachmentID);
					cv.put("signature_mode", JSONUtils.getInteger(mtdRecordedAttachment, "SignatureType"));
					cv.put("recorded_id", resourceId);

					// Resolves the local attachment item from the server id. The next lookup
					// resolves the recording's local item from ResourceID.
					c = DBH.Select("SELECT internalitem_id FROM TBLATTACHMENTINFO WHERE attachment_id = %1$s", strAttachmentID);

					long internalId = 0, internalAppId = 0;

					if(c != null) {
						if(c.moveToFirst()) {
							internalId = c.getLong(0);
						}
						c.close();
						c = null;
					}

					c = DBH.Select("SELECT internalitem_id FROM TBLRECORDED WHERE recorded_id = %1$s", resourceId);

					if(c != null) {
						if(c.moveToFirst()) {
							internalAppId = c.getLong(0);
						}
						c.close();
						c = null;
					}

					// A link is written only when both local rows exist, so an entry whose
					// attachment or recording has not been stored yet is silently skipped.
					if(internalId == 0 || internalAppId == 0) {
						continue;
					}

					cv.put("internalitem_id", internalId);
					cv.put("recorded_internalitem_id", internalAppId);

					// The existing-link check is keyed by server attachment id, so each attachment
					// keeps at most the one link row this method updates.
					c = DBH.Select("SELECT 1 FROM TBLRECORDEDATTACHMENT WHERE attachment_id = %1$s", strAttachmentID);

					if(c != null && c.moveToFirst()) {
						// Only updates affect the return flag. Inserted links never clear it.
						noSynchronisation = !SAd.IsItemInQueueStatus(internalId) && noSynchronisation;

						DBH.Update("TBLRECORDEDATTACHMENT", cv, "attachment_id = %1$s", strAttachmentID);
					} else {
						DBH.InsertOrThrow("TBLRECORDEDATTACHMENT", cv);
					}

					if(c != null) {
						c.close();
						c = null;
					}
				}
				// Reached only after every entry has been handled. Any throw skips it and returns
				// false.
				DBH.TransactionComplete();
			}
		} catch (Exception ex) {
			LogUtils.LogError("AttachmentAdapter", ex);

			return false;
		} finally {
			if(c != null) { c.close(); }
			if(DBH != null) { DBH.EndTransaction(); }

			LogUtils.LogDebug("AttachmentRecordedInfo data completed: " + (new Date().getTime() - time) + "ms");
		}

		return noSynchronisation;
	}
	
	/**
	 * Rebuilds service-schedule links for the window: it deletes all links of schedules on
	 * appointments in the window, then inserts every entry in the data. Unlike the other set
	 * methods, it has no pending-sync guard.
	 */
	public static boolean setAttachmentResourceInfo(Context context, Date current, JSONArray data) {
		long time = new Date().getTime();
		
		DatabaseHelper DBH = null;
		
		try {
			DBH = DatabaseHelper.getInstance(context);
			DBH.BeginTransaction();
			
			// Only two dates are passed because DeleteResourceAttachmentWhereStatement uses only
			// %1$s and %2$s.
			String[] args = new String[] { DateTime.FormatDateTime(current), DateTime.FormatDateTime(DateTime.AddDay(current)) };
			DBH.Delete("TBLSERVICESCHEDULEATTACHMENT", DeleteResourceAttachmentWhereStatement, args);
			
			if(data != null) {
				for(int j = 0; j < data.length(); j++) {
					JSONObject mtdResourceAttachment = data.getJSONObject(j);

					ContentValues resourceAttachment = new ContentValues();

					// optString and optInteger read the keys without throwing when they are
					// missing.
					String attachmentId = JSONUtils.optString(mtdResourceAttachment, "AttachmentID");
					int resourceId = JSONUtils.optInteger(mtdResourceAttachment, "ResourceID");

					resourceAttachment.put("attachment_id", attachmentId);
					resourceAttachment.put("serviceschedule_id", resourceId);

					Object[] hasargs = new Object[] { attachmentId, resourceId };
					// Deleting the same pair before inserting means a pair repeated in the data,
					// or one outside the window, ends up as a single row.
					DBH.Delete("TBLSERVICESCHEDULEATTACHMENT", "attachment_id = %1$s AND serviceschedule_id = %2$d", hasargs);

					DBH.Insert("TBLSERVICESCHEDULEATTACHMENT", resourceAttachment);
				}
			}
			
			DBH.TransactionComplete();
		} catch(Exception ex) {
			LogUtils.LogError("AttachmentAdapter", ex);
			
			return false;
		} finally {
			DBH.EndTransaction();

			LogUtils.LogDebug("AttachmentResourceInfo data completed: " + (new Date().getTime() - time) + "ms");
		}
		
		return true;
	}

	/**
	 * Adds appointment links that do not exist yet and never removes a link just because the data
	 * omits it. Afterwards it deletes links whose appointment has no TBLITEM row. The date
	 * argument is not used.
	 */
	public static boolean setAttachmentAppointmentInfo(Context context, Date current, JSONArray data) {
		long time = new Date().getTime();

		DatabaseHelper DBH = null;

		try {
			DBH = DatabaseHelper.getInstance(context);
			DBH.BeginTransaction();

			if(data != null && data.length() > 0) {
				for(int j = 0; j < data.length(); j++) {
					JSONObject json = data.getJSONObject(j);

					String attachmentId = JSONUtils.optString(json, "AttachmentID");
					int appointmentId = JSONUtils.optInteger(json, "AppointmentId");

					// Each entry's existence cursor is closed right after the check.
					Cursor cursor = DBH.Select(CheckIfAppointmentAttachmentExists, attachmentId, appointmentId);
					if(cursor != null && cursor.moveToFirst()) {
						//Exists
					} else {
						ContentValues cv = new ContentValues();
						cv.put("attachment_id", attachmentId);
						cv.put("appointment_id", appointmentId);

						DBH.Insert("TBLAPPOINTMENTATTACHMENT", cv);
					}
					if(cursor != null) {
						cursor.close();
					}
				}
			}

			// Runs even when the data is null or empty, so orphan cleanup happens on every call.
			DBH.Delete("TBLAPPOINTMENTATTACHMENT", WhereCriteriaRemoveOrphanAppointmentAttachments);

			DBH.TransactionComplete();
		} catch(Exception ex) {
			LogUtils.LogError("AttachmentAdapter", ex);

			return false;
		} finally {
			DBH.EndTransaction();

			LogUtils.LogDebug("AttachmentProductInfo data completed: " + (new Date().getTime() - time) + "ms");
		}

		return true;
	}
	
	/**
	 * Replaces the whole product-link table with the data in one transaction. Null data leaves the
	 * table empty.
	 */
	public static boolean setAttachmentProductInfo(Context context, Date current, JSONArray data) {
		long time = new Date().getTime();
		
		DatabaseHelper DBH = null;
		
		try {
			DBH = DatabaseHelper.getInstance(context);
			DBH.BeginTransaction();
			
			// The always-true condition deletes every product link before the rebuild.
			DBH.Delete("TBLPRODUCTATTACHMENT", "1 = 1");
			
			if(data != null) {
				for(int j = 0; j < data.length(); j++) {
					JSONObject mtdProductAttachment = data.getJSONObject(j);

					ContentValues productAttachment = new ContentValues();

					String attachmentId = JSONUtils.optString(mtdProductAttachment, "AttachmentID");
					int productId = JSONUtils.optInteger(mtdProductAttachment, "ProductID");

					productAttachment.put("attachment_id", attachmentId);
					productAttachment.put("product_id", productId);

					Object[] hasargs = new Object[] { attachmentId, productId };
					// Removes any identical pair inserted earlier in the same batch, so duplicates
					// in the data produce one row.
					DBH.Delete("TBLPRODUCTATTACHMENT", "attachment_id = %1$s AND product_id = %2$d", hasargs);

					DBH.Insert("TBLPRODUCTATTACHMENT", productAttachment);
				}
			}
			
			DBH.TransactionComplete();
		} catch(Exception ex) {
			LogUtils.LogError("AttachmentAdapter", ex);
			
			return false;
		} finally {
			DBH.EndTransaction();

			LogUtils.LogDebug("AttachmentProductInfo data completed: " + (new Date().getTime() - time) + "ms");
		}
		
		return true;
	}

	/**
	 * Same full replace as setAttachmentProductInfo, applied to service-contract links keyed by
	 * ServiceContractId.
	 */
	public static boolean setAttachmentServiceContractInfo(Context context, Date current, JSONArray data) {
		long time = new Date().getTime();

		DatabaseHelper DBH = null;

		try {
			DBH = DatabaseHelper.getInstance(context);
			DBH.BeginTransaction();

			DBH.Delete("TBLSERVICECONTRACTATTACHMENT", "1 = 1");

			if(data != null) {
				for(int j = 0; j < data.length(); j++) {
					JSONObject mtdServiceContractAttachment = data.getJSONObject(j);

					ContentValues serviceContractAttachment = new ContentValues();

					String attachmentId = JSONUtils.optString(mtdServiceContractAttachment, "AttachmentID");
					int serviceContractId = JSONUtils.optInteger(mtdServiceContractAttachment, "ServiceContractId");

					serviceContractAttachment.put("attachment_id", attachmentId);
					serviceContractAttachment.put("servicecontract_id", serviceContractId);

					Object[] hasargs = new Object[] { attachmentId, serviceContractId };
					// Per-pair delete before the insert, so a contract and attachment pair
					// repeated in the data is stored once.
					DBH.Delete("TBLSERVICECONTRACTATTACHMENT", "attachment_id = %1$s AND servicecontract_id = %2$d", hasargs);

					DBH.Insert("TBLSERVICECONTRACTATTACHMENT", serviceContractAttachment);
				}
			}

			DBH.TransactionComplete();
		} catch(Exception ex) {
			LogUtils.LogError("AttachmentAdapter", ex);

			return false;
		} finally {
			DBH.EndTransaction();

			LogUtils.LogDebug("AttachmentServiceContractInfo data completed: " + (new Date().getTime() - time) + "ms");
		}

		return true;
	}
	
	/**
	 * Returns true when any recording under the appointment has a nonzero signature mode. It also
	 * returns true when the cursor is null or the query throws, so false means the query ran and
	 * found no signed recording.
	 */
	public static boolean IsSigned (Context context, long appointmentId) {
		DatabaseHelper dbh = DatabaseHelper.getInstance(context);
		
		Cursor cursor = null;
		
		try {
			
			cursor = dbh.Select(CHECK_APPOINTMENTSIGNED, appointmentId);
			
			if(cursor == null) {
				return true;
			}
			
			return cursor.moveToFirst();
		} catch (Exception ex) {
			LogUtils.LogError("AttachmentAdapter", ex);
			return true;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Removes a recorded attachment's link row and info row together in one transaction, keyed by
	 * its internal item id, and then broadcasts the change for mobileAttachmentId.
	 */
	public static void DeleteRecordedAttachment(Context context, long internalItemId, UUID mobileAttachmentId) {
		DatabaseHelper DBH = null;

		try {
			DBH = DatabaseHelper.getInstance(context);
			DBH.BeginTransaction();

			// The link row is deleted before the info row, and both deletes share the transaction.
			DBH.Delete("TBLRECORDEDATTACHMENT", "internalitem_id = %1$d", internalItemId);
			DBH.Delete("TBLATTACHMENTINFO", "internalitem_id = %1$d", internalItemId);

			DBH.TransactionComplete();
			
			// The broadcast is sent only after TransactionComplete, so a failed delete sends none.
			BroadCastUpdate(context, mobileAttachmentId);
		} catch (Exception ex) {
			LogUtils.LogError("AttachmentAdapter", ex);
		} finally {
			if(DBH != null) {
				DBH.EndTransaction();
			}
		}
	}

	/**
	 * Returns the first appointment link for this attachment item, or null when there is none or
	 * on error.
	 */
	public static AppointmentAttachmentInfo GetAppointmentAttachmentInfo(Context context, long internalItemId) {
		AppointmentAttachmentInfo attachment = null;

		Cursor cursor = null;
		try {
			DatabaseHelper DBH = DatabaseHelper.getInstance(context);
			cursor = DBH.Select(GetAppointmentAttachmentInfo, internalItemId);

			if(cursor.moveToNext()) {
				attachment = ReadAppointmentAttachmentInfo(cursor);
			}
		} catch (Exception ex) {
			LogUtils.LogError("AttachmentAdapter", ex);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}

		return attachment;
	}

	/**
	 * Returns the service-contract link for this attachment item, or null when there is none or on
	 * error.
	 */
	public static ServiceContractAttachmentInfo GetServiceContractAttachmentInfo(Context context, long internalItemId) {
		ServiceContractAttachmentInfo attachment = null;

		Cursor cursor = null;
		try {
			DatabaseHelper DBH = DatabaseHelper.getInstance(context);
			cursor = DBH.Select(GetServiceContractAttachmentInfo, internalItemId);

			if(cursor.moveToNext()) {
				attachment = ReadServiceContractAttachmentInfo(cursor);
			}
		} catch (Exception ex) {
			LogUtils.LogError("AttachmentAdapter", ex);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}

		return attachment;
	}

	/**
	 * Reads through GetExternalTaskAttachmentInfo, so the AttachmentID is taken from the Blob
	 * column and stays unset until UpdateAttachment has written it.
	 */
	public static ExternalTaskAttachmentInfo GetExternalTaskAttachmentInfo(Context context, long internalItemId) {
		ExternalTaskAttachmentInfo attachment = null;

		Cursor cursor = null;
		try {
			DatabaseHelper DBH = DatabaseHelper.getInstance(context);
			cursor = DBH.Select(GetExternalTaskAttachmentInfo, internalItemId);

			if(cursor.moveToNext()) {
				attachment = ReadExternalTaskAttachmentInfo(cursor);
			}
		} catch (Exception ex) {
			LogUtils.LogError("AttachmentAdapter", ex);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}

		return attachment;
	}

	/**
	 * Returns the first service-schedule link for this attachment item as a
	 * ResourceAttachmentInfo, or null.
	 */
	public static ResourceAttachmentInfo GetServiceSCheduleAttachmentInfo(Context context, long internalItemId) {
		ResourceAttachmentInfo attachment = null;
		
		Cursor cursor = null;
		try {
			DatabaseHelper DBH = DatabaseHelper.getInstance(context);
			cursor = DBH.Select(GET_SERVICESCHEDULE_ATTACHMENT, internalItemId);
			
			if(cursor.moveToNext()) {
				attachment = ReadServiceScheduleAttachmentInfo(cursor);
			}
		} catch (Exception ex) {
			LogUtils.LogError("AttachmentAdapter", ex);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return attachment;
	}
	
	/**
	 * Returns the first product link for this attachment item, or null when there is none or on
	 * error.
	 */
	public static ProductAttachmentInfo GetProductAttachmentInfo(Context context, long internalItemId) {
		ProductAttachmentInfo attachment = null;
		
		Cursor cursor = null;
		try {
			DatabaseHelper DBH = DatabaseHelper.getInstance(context);
			cursor = DBH.Select(GET_PRODUCT_ATTACHMENT, internalItemId);
			
			if(cursor.moveToNext()) {
				attachment = ReadProductAttachmentInfo(cursor);
			}
		} catch (Exception ex) {
			LogUtils.LogError("AttachmentAdapter", ex);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return attachment;
	}

	/**
	 * Derives an id from a local file name and reports whether that attachment has any TBLSYNC
	 * entry. It returns false on error.
	 */
	public static boolean FileIsInSync(String fileName, Context context) {
		// Every occurrence of both markers is removed, not only a prefix. For example,
		// "downloading_abc" and "sync_abc" both become "abc".
		String attachmentId = fileName.replace("downloading_", "").replace("sync_", "");
		Cursor cursor = null;
		boolean result = false;
		try {
			DatabaseHelper DBH = DatabaseHelper.getInstance(context);
			// The stripped name is matched against both attachment_id and internal_attachment_id
			// by CHECKSYNC.
			cursor = DBH.Select(CHECKSYNC, attachmentId);

			if(cursor != null && cursor.moveToFirst()) {
				result = true;
			}
		} catch (Exception ex) {
			LogUtils.LogError("AttachmentAdapter", ex);
			return false;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}

		return result;
	}
	
	/**
	 * Returns attachment_status for the internal item. It returns 0 when there is no row or on
	 * error, which is the same value setAttachmentInfo stores for new server attachments.
	 */
	public static int GetAttachmentStatus(long internalId) {
		Cursor cursor = null;
		
		try {
			DatabaseHelper DBH = DatabaseHelper.getInstance();
			// The %d is filled from the long internalId passed with the query.
			cursor = DBH.Select("SELECT attachment_status FROM TBLATTACHMENTINFO WHERE internalitem_id = %d", internalId);
			
			if(cursor.moveToNext()) {
				return cursor.getInt(0);
			}
		} catch (Exception ex) {
			LogUtils.LogError("AttachmentAdapter", ex);
		} finally {
			if(cursor != null && ! cursor.isClosed()) {
				cursor.close();
			}
		}
		return 0;
	}
	
	/**
	 * Returns the recording's internal item id for an attachment's internal item id, or 0 when no
	 * link exists or the query fails.
	 */
	public static long GetInternalRecordedIdFromInternalAttachmentId(long internalAttachmentId) {
		Cursor cursor = null;
		
		try {
			DatabaseHelper DBH = DatabaseHelper.getInstance();
			cursor = DBH.Select(FindMobileRegistrationIdByAttachmentInternalItemIdQuery, internalAttachmentId);
			
			if(cursor.moveToNext()) {
				return cursor.getLong(0);
			}
		} catch (Exception ex) {
			LogUtils.LogError("AttachmentAdapter", ex);
		} finally {
			if(cursor != null && ! cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return 0;
	}
}
