/*
 * Copies external task data sent by the server into local SQLite tables and records the user's
 * local task changes as queued sync actions. SetExternalTasks, SetExternalTaskAttachments and
 * SetExternalTaskComments each run in one transaction. They match incoming rows to local rows by
 * server Id, update or insert, skip rows whose sync item is still queued, then delete local rows
 * missing from the payload unless TBLSYNC still protects them. Only when nothing was skipped do
 * they replace the stored agenda hash. Inquirers and addresses are wiped and reloaded in full,
 * while the action methods write TBLEXTERNALTASK directly and then hand a DTO from
 * ExternalTaskSyncDtoHelper to SyncAdapter.AddExternalTaskAction.
 */
package mch.careware.android.Adapter.ExternalTasks;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import mch.careware.android.Adapter.AgendaHashAdapter;
import mch.careware.android.Adapter.AttachmentAdapter;
import mch.careware.android.Attachment.Results.AttachmentUploadResult;
import mch.careware.android.Classes.ExternalTasks.ExternalTaskState;
import mch.careware.android.Classes.ExternalTasks.ExternalTaskUpdateModel;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Global;
import mch.careware.android.Sync.SyncAdapter;
import mch.careware.android.Utils.BooleanUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.ExternalTasks.ExternalTaskSyncDtoHelper;
import mch.careware.android.Utils.Nullable;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless holder of static methods; every method gets the shared DatabaseHelper singleton
 * itself, so callers need no setup beyond that helper being ready.
 */
public class ExternalTaskAdapter {
    /**
     * The two placeholders receive the attachment Id and Blob passed to Select. A row with a
     * stored Id matches on Id only, and a row whose Id is NULL falls back to matching on Blob.
     */
    private static final String TBLEXTERNALTASKATTACHMENT_HASINTERNAL = "SELECT internalitem_id FROM TBLEXTERNALTASKATTACHMENT AS et WHERE (et.Id IS NOT NULL AND et.Id = %1$s) OR (et.Id IS NULL AND et.Blob = %2$s)";
    /**
     * WHERE clause used when the server sends no tasks. It deletes every task whose internal id
     * has no TBLSYNC row with a NULL status, a NULL result code or a result code in %1$s, so rows
     * with pending or retriable sync work survive.
     */
    private static final String TBLEXTERNALTASK_DELETE = " internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%1$s) ) GROUP BY internalitem_id)";
    private static final String TBLEXTERNALTASKCOMMENT_DELETE = " internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%1$s) ) GROUP BY internalitem_id)";
    /**
     * Same protection as the task clause, plus attachments stay while a TBLATTACHMENTUPLOADQUEUE
     * row for them has a retry count below 400.
     */
    private static final String TBLEXTERNALTASKATTACHMENT_DELETE = " internalitem_id NOT IN (SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%1$s) ) GROUP BY internalitem_id)  AND internalitem_id NOT IN (SELECT internalitem_id FROM TBLATTACHMENTUPLOADQUEUE WHERE attachment_retrycount < 400)";
    private static final String TBLEXTERNALTASKCOMMENT_HASINTERNAL = "SELECT internalitem_id FROM TBLEXTERNALTASKCOMMENT AS et WHERE et.Id = %1$s";
    /**
     * %2$s is the quoted list of Ids in the payload. A row is removed only if it has an Id, that
     * Id is absent from the payload, and it is not protected by TBLSYNC. Rows with a NULL Id never
     * match, so they are kept.
     */
    private static final String TBLEXTERNALTASK_DELETEWHERE_ORPHANS = "(Id IS NOT NULL AND Id NOT IN(%2$s)) AND internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%1$s) ) GROUP BY internalitem_id)";
    private static final String TBLEXTERNALTASK_HASINTERNAL = "SELECT internalitem_id FROM TBLEXTERNALTASK AS et WHERE et.Id = %1$s";
    private static final String TBLEXTERNALTASKCOMMENT_DELETEWHERE_ORPHANS = "(Id IS NOT NULL AND Id NOT IN(%2$s)) AND internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%1$s) ) GROUP BY internalitem_id)";
    /**
     * Extends the attachment orphan rule with %3$s: an upload queue row protects its attachment
     * only if its status is not in that list, so entries in one of those statuses no longer keep
     * the row alive.
     */
    private static final String TBLEXTERNALTASKATTACHMENT_DELETEWHERE_ORPHANS = "(Id IS NOT NULL AND Id NOT IN(%2$s))  AND internalitem_id NOT IN (SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%1$s) ) GROUP BY internalitem_id)  AND internalitem_id NOT IN (SELECT internalitem_id FROM TBLATTACHMENTUPLOADQUEUE WHERE attachment_retrycount < 400 AND attachment_status NOT IN (%3$s))";

    /**
     * Returns true only after the transaction is marked complete. Any exception, including a
     * malformed Id or a failed insert, returns false, and the transaction ends without being
     * marked complete.
     */
    public static boolean SetExternalTasks(JSONArray tasksJsonArray, Date dayToHash, int originalHashValue, String newHashValue)
    {
        DatabaseHelper dbhelper = DatabaseHelper.getInstance();
        long start = new Date().getTime();
        boolean hasNotModifiedItem = false;
        SyncAdapter syncAdapter = new SyncAdapter();
        // Built up front with the caller's original hash value and day; it is only used at the end
        // to swap in newHashValue.
        AgendaHashAdapter agendaHashAdapter = new AgendaHashAdapter(originalHashValue,dayToHash);
        try {
            dbhelper.BeginTransaction();
            // A null or empty array means the server holds no tasks, so all local tasks not
            // protected by TBLSYNC are removed.
            if(JSONUtils.isNullOrEmpty(tasksJsonArray))
            {
                dbhelper.Delete("TBLEXTERNALTASK", TBLEXTERNALTASK_DELETE, new Object[] { SyncAdapter.SyncableStatusses});
            }
            else
            {
                List<UUID> validIds = new ArrayList<UUID>();
                for (int i = 0; i < tasksJsonArray.length(); i++) {
                    JSONObject activityObject = tasksJsonArray.optJSONObject(i);
                    // UUID.fromString throws on a missing or malformed Id; the outer catch then
                    // aborts the whole batch and returns false.
                    UUID id = UUID.fromString(JSONUtils.getString(activityObject, "Id"));

                    // Looked up before the values are built, so an existing row keeps its internal
                    // id and a new row gets a fresh one.
                    Long internalItemId = GetInternalItemIdForTaskId(dbhelper, id);
                    ContentValues values = GetContentValuesForTask(activityObject);

                    if (internalItemId != null) { //item is inserted
                        // True means a local change for this item is still waiting in the sync
                        // queue. The server copy is skipped so that change is not overwritten.
                        boolean doNotModify = syncAdapter.IsItemInQueueStatus(internalItemId);
                        // Non-short-circuit OR that latches: skip flags false, true, false end as
                        // true, which leaves the stored hash untouched.
                        hasNotModifiedItem = hasNotModifiedItem | doNotModify;
                        if (!doNotModify) {
                            // Re-puts the existing id so the updated row keeps the same
                            // internalitem_id it was found by.
                            values.put("internalitem_id",internalItemId);
                            dbhelper.Update("TBLEXTERNALTASK",values,"internalitem_id = %d",internalItemId);
                        }
                    } else {
                        internalItemId = syncAdapter.NewInternalId("ExternalTask");
                        values.put("internalitem_id", internalItemId);
                        dbhelper.InsertOrThrow("TBLEXTERNALTASK", values);
                    }

                    // Added in both branches, skipped items included, so a row held back for a
                    // pending sync is never treated as an orphan below.
                    validIds.add(id);
                }

                // For two ids this gives 'id1','id2', ready for the NOT IN list of the orphan
                // clause.
                String csvActivityIds = CreateCSV(validIds);
                String errorStatusses = CreateCSVFromInteger(new int[]{AttachmentUploadResult.FileNotFound.getValue()});
                // String.format ignores errorStatusses here because the task template only uses
                // %1$s and %2$s.
                dbhelper.Delete("TBLEXTERNALTASK",String.format(TBLEXTERNALTASK_DELETEWHERE_ORPHANS, CreateCSVFromInteger(SyncAdapter.SyncableStatusses),csvActivityIds,errorStatusses));
            }

            // The hash is replaced only when every existing task was actually refreshed from the
            // payload.
            if(!hasNotModifiedItem) {
                agendaHashAdapter.DeleteHashes("ExternalTasks");
                agendaHashAdapter.SetHash("ExternalTasks", newHashValue);
            }

            // Must run before the finally block's EndTransaction, which otherwise closes the
            // transaction without it being marked complete.
            dbhelper.TransactionComplete();
            return true;
        } catch (Exception ex) {
            return false;
        }
        finally {
            // Runs on both success and failure, so the transaction begun above is always ended.
            dbhelper.EndTransaction();
        }
    }

    /**
     * Returns the internalitem_id of the first TBLEXTERNALTASK row with this server Id, or null
     * when there is none; the cursor is closed in every path.
     */
    private static Long GetInternalItemIdForTaskId(DatabaseHelper dbhelper, UUID taskId) {
        Cursor cursor = null;
        Long internalItemId = null;
        try {
            cursor = dbhelper.Select(TBLEXTERNALTASK_HASINTERNAL, taskId);

            if (cursor != null && cursor.moveToNext()) {
                internalItemId = cursor.getLong(0);
            }
        }finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return internalItemId;
    }

    /**
     * Maps one server task object to column values. A JSONException from any step is swallowed, so
     * the caller gets only the columns filled before the failing field and still writes them.
     */
    private static ContentValues GetContentValuesForTask(JSONObject taskObject) {
        ContentValues values = new ContentValues();

        try {
            values.put("Id", JSONUtils.getString(taskObject, "Id"));
            values.put("Id2", JSONUtils.getInteger(taskObject, "Id2"));
            values.put("Subject", JSONUtils.optString(taskObject, "Subject"));
            values.put("Description", JSONUtils.optString(taskObject, "Description"));
            values.put("Result", JSONUtils.optString(taskObject, "Result"));
            // JSONObject.isNull is true both for a missing key and for JSON null, and either case
            // stores SQL NULL; otherwise the date is converted to a local-time string.
            if (!taskObject.isNull("PlannedStart")) {
                values.put("PlannedStart", DateTime.ConvertDateTimeToLocalString(taskObject.getString("PlannedStart")));
            } else {
                values.putNull("PlannedStart");
            }
            if (!taskObject.isNull("PlannedEnd")) {
                values.put("PlannedEnd", DateTime.ConvertDateTimeToLocalString(taskObject.getString("PlannedEnd")));
            } else {
                values.putNull("PlannedEnd");
            }
            // Optional numeric fields use optInteger, while State and Version below use getInteger
            // and are treated as required.
            values.put("PlannedEffort",JSONUtils.optInteger(taskObject, "PlannedEffort"));
            if (!taskObject.isNull("RegisteredStart")) {
                values.put("RegisteredStart", DateTime.ConvertDateTimeToLocalString(taskObject.getString("RegisteredStart")));
            } else {
                values.putNull("RegisteredStart");
            }
            if (!taskObject.isNull("RegisteredEnd")) {
                values.put("RegisteredEnd", DateTime.ConvertDateTimeToLocalString(taskObject.getString("RegisteredEnd")));
            } else {
                values.putNull("RegisteredEnd");
            }
            values.put("Priority", JSONUtils.optInteger(taskObject, "Priority"));
            values.put("Process", JSONUtils.optInteger(taskObject, "Process"));
            values.put("State", JSONUtils.getInteger(taskObject, "State"));
            values.put("ProcessNumber", JSONUtils.optString(taskObject, "ProcessNumber"));
            values.put("Number", JSONUtils.optString(taskObject, "Number"));
            values.put("ModifiedOn", JSONUtils.optString(taskObject, "ModifiedOn"));
            values.put("CompletedOn", JSONUtils.optString(taskObject, "CompletedOn"));
            values.put("Version", JSONUtils.getInteger(taskObject, "Version"));
        } catch (JSONException ex) {

        }
        return values;
    }

    /**
     * Full replace with no matching: the table is cleaned in both branches, so an empty or null
     * array leaves it empty. Any failed insert returns false without marking the transaction
     * complete.
     */
    public static boolean SetExternalTaskInquirers(JSONArray externalTaskInquirersJson) {
        DatabaseHelper dbhelper = DatabaseHelper.getInstance();
        long start = new Date().getTime();

        try {
            dbhelper.BeginTransaction();
            if(JSONUtils.isNullOrEmpty(externalTaskInquirersJson))
            {
                dbhelper.Clean("TBLEXTERNALTASKINQUIRER");
            }
            else
            {
                // Cleaning before inserting means rows from earlier syncs never mix with the new
                // set.
                dbhelper.Clean("TBLEXTERNALTASKINQUIRER");

                for (int i = 0; i < externalTaskInquirersJson.length(); i++) {
                    JSONObject activityObject = externalTaskInquirersJson.optJSONObject(i);
                    ContentValues values = GetContentValuesForTaskInquirer(activityObject);
                    dbhelper.InsertOrThrow("TBLEXTERNALTASKINQUIRER", values);
                }
            }

            dbhelper.TransactionComplete();
        } catch (Exception ex) {
            return false;
        }
        finally {
            dbhelper.EndTransaction();
        }

        // Reached only after the try completed without an exception and the finally block has
        // ended the transaction.
        return true;
    }

    /**
     * Reads the JSON key Phonenumber into the PhoneNumber column; the key spelling must match what
     * the server sends.
     */
    private static ContentValues GetContentValuesForTaskInquirer(JSONObject inquirerObject) {
        ContentValues values = new ContentValues();

        try {
            values.put("Id", JSONUtils.getString(inquirerObject, "Id"));
            values.put("ExternalTaskId", JSONUtils.getString(inquirerObject, "ExternalTaskId"));
            values.put("FirstName", JSONUtils.optString(inquirerObject, "FirstName"));
            values.put("Name", JSONUtils.optString(inquirerObject, "Name"));
            values.put("PhoneNumber", JSONUtils.optString(inquirerObject, "Phonenumber"));
        } catch (JSONException ex) {

        }
        return values;
    }

    /**
     * Same clean-then-insert replace as inquirers, applied to TBLEXTERNALTASKADDRESS.
     */
    public static boolean SetExternalTaskAddresses(JSONArray externalTaskAddressesJson) {
        DatabaseHelper dbhelper = DatabaseHelper.getInstance();
        long start = new Date().getTime();

        try {
            dbhelper.BeginTransaction();

            if(JSONUtils.isNullOrEmpty(externalTaskAddressesJson))
            {
                dbhelper.Clean("TBLEXTERNALTASKADDRESS");
            }
            else
            {
                dbhelper.Clean("TBLEXTERNALTASKADDRESS");
                for (int i = 0; i < externalTaskAddressesJson.length(); i++) {
                    JSONObject addressObject = externalTaskAddressesJson.optJSONObject(i);
                    ContentValues values = GetContentValuesForTaskAddress(addressObject);
                    dbhelper.InsertOrThrow("TBLEXTERNALTASKADDRESS", values);
                }
            }

            dbhelper.TransactionComplete();
        } catch (Exception ex) {
            return false;
        }
        finally {
            dbhelper.EndTransaction();
        }

        return true;
    }

    private static ContentValues GetContentValuesForTaskAddress(JSONObject addressObject) {
        ContentValues values = new ContentValues();

        try {
            values.put("Id", JSONUtils.getString(addressObject, "Id"));
            // Id2, ExternalTaskId and AddressType use the get variants and are treated as
            // required.
            values.put("Id2", JSONUtils.getInteger(addressObject, "Id2"));
            values.put("ExternalTaskId", JSONUtils.getString(addressObject, "ExternalTaskId"));
            values.put("AddressType", JSONUtils.getInteger(addressObject, "AddressType"));
            values.put("Street", JSONUtils.optString(addressObject, "Street"));
            values.put("HouseNumber", JSONUtils.optString(addressObject, "HouseNumber"));
            values.put("HouseNumberPostfix", JSONUtils.optString(addressObject, "HouseNumberPostfix"));
            values.put("PostalCode", JSONUtils.optString(addressObject, "PostalCode"));
            values.put("City", JSONUtils.optString(addressObject, "City"));
            values.put("State", JSONUtils.optString(addressObject, "State"));
            values.put("CountryCode", JSONUtils.optString(addressObject, "CountryCode"));
            values.put("Description", JSONUtils.optString(addressObject, "Description"));
            values.put("Latitude", JSONUtils.optString(addressObject, "Latitude"));
            values.put("Longitude", JSONUtils.optString(addressObject, "Longitude"));
            // Missing OperationalDefault defaults to the string false. BooleanUtils.isTrue maps
            // the text to 1 or 0 for storage.
            values.put("OperationalDefault", BooleanUtils.isTrue(JSONUtils.optString(addressObject, "OperationalDefault", "false")) ? 1 : 0);
            values.put("KeyInfo", JSONUtils.optString(addressObject, "KeyInfo"));
            // Validity dates go through optString and then the local-time conversion; unlike the
            // task dates there is no isNull branch.
            values.put("ValidFrom",DateTime.ConvertDateTimeToLocalString(JSONUtils.optString(addressObject, "ValidFrom")));
            values.put("ValidTo", DateTime.ConvertDateTimeToLocalString(JSONUtils.optString(addressObject, "ValidTo")));
        } catch (JSONException ex) {

        }
        return values;
    }
    /**
     * Follows the same flow as SetExternalTasks, but matches rows by Id or Blob and can reuse the
     * internal id of an already known blob.
     */
    public static boolean SetExternalTaskAttachments(JSONArray externalTaskAttachmentsJson, Date dayToHash, int originalHashValue, String newHashValue)
    {
        DatabaseHelper dbhelper = DatabaseHelper.getInstance();
        long start = new Date().getTime();
        boolean hasModifiedItem = false;
        SyncAdapter syncAdapter = new SyncAdapter();
        AgendaHashAdapter agendaHashAdapter = new AgendaHashAdapter(originalHashValue,dayToHash);
        try {
            dbhelper.BeginTransaction();
            if(JSONUtils.isNullOrEmpty(externalTaskAttachmentsJson))
            {
                dbhelper.Delete("TBLEXTERNALTASKATTACHMENT", TBLEXTERNALTASKATTACHMENT_DELETE, new Object[] { SyncAdapter.SyncableStatusses});
            }
            else
            {
                List<UUID> validIds = new ArrayList<UUID>();
                for (int i = 0; i < externalTaskAttachmentsJson.length(); i++) {
                    JSONObject attachmentObject = externalTaskAttachmentsJson.optJSONObject(i);
                    UUID id = UUID.fromString(JSONUtils.getString(attachmentObject, "Id"));
                    // Blob is required as well; a missing or malformed value aborts the batch
                    // through the outer catch.
                    UUID blob = UUID.fromString(JSONUtils.getString(attachmentObject, "Blob"));

                    Long internalItemId = GetInternalItemIdForTaskAttachmentId(dbhelper, id, blob);
                    // Looks up whether the blob is already tracked by AttachmentAdapter, using the
                    // application context.
                    Long internalAttachmentItemId = AttachmentAdapter.getInternalItemIdForAttachmentId(Global.getGlobalApplicationContext(), blob);

                    // A result of 0 is treated as no match and turned into null, so the insert
                    // branch allocates a new id instead of using 0.
                    if(internalAttachmentItemId == 0)
                    {
                        internalAttachmentItemId = null;
                    }

                    ContentValues values = GetContentValuesForTaskAttachment(attachmentObject);

                    if (internalItemId != null) { //item is inserted
                        boolean doNotModify = syncAdapter.IsItemInQueueStatus(internalItemId);
                        // Holds whether any existing attachment was skipped because it is queued,
                        // exactly like the task loop's flag.
                        hasModifiedItem = hasModifiedItem | doNotModify;
                        if (!doNotModify) {
                            values.put("internalitem_id",internalItemId);
                            dbhelper.Update("TBLEXTERNALTASKATTACHMENT",values,"internalitem_id = %d",internalItemId);
                        }
                    } else {
                        // A new row reuses the blob's internal id when one exists, so the
                        // attachment row and the blob share one internal id; otherwise a fresh id
                        // is allocated.
                        values.put("internalitem_id", internalAttachmentItemId != null ? internalAttachmentItemId : syncAdapter.NewInternalId("ExternalTaskAttachment"));
                        dbhelper.InsertOrThrow("TBLEXTERNALTASKATTACHMENT", values);
                    }

                    validIds.add(id);
                }

                String csvActivityIds = CreateCSV(validIds);
                // Unlike the task call, here %3$s is filled with the FileNotFound value, so upload
                // entries in that state stop protecting their attachment.
                dbhelper.Delete("TBLEXTERNALTASKATTACHMENT",String.format(TBLEXTERNALTASKATTACHMENT_DELETEWHERE_ORPHANS, CreateCSVFromInteger(SyncAdapter.SyncableStatusses),csvActivityIds, CreateCSVFromInteger(new int[] { AttachmentUploadResult.FileNotFound.getValue() })));
            }

            if(!hasModifiedItem) {
                agendaHashAdapter.DeleteHashes("ExternalTaskAttachments");
                agendaHashAdapter.SetHash("ExternalTaskAttachments", newHashValue);
            }

            dbhelper.TransactionComplete();
            return true;
        } catch (Exception ex) {
            return false;
        }
        finally {
            dbhelper.EndTransaction();
        }
    }

    /**
     * Passes both Id and Blob to the lookup template and returns the first match, or null when
     * neither finds a row.
     */
    private static Long GetInternalItemIdForTaskAttachmentId(DatabaseHelper dbhelper, UUID taskId, UUID blobId) {
        Cursor cursor = null;
        Long internalItemId = null;
        try {
            cursor = dbhelper.Select(TBLEXTERNALTASKATTACHMENT_HASINTERNAL, taskId, blobId);

            if (cursor != null && cursor.moveToNext()) {
                internalItemId = cursor.getLong(0);
            }
        }finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return internalItemId;
    }

    private static ContentValues GetContentValuesForTaskAttachment(JSONObject attachmentObject) {
        ContentValues values = new ContentValues();

        try {
            values.put("Id", JSONUtils.getString(attachmentObject, "Id"));
            values.put("ExternalTaskId", JSONUtils.getString(attachmentObject, "ExternalTaskId"));
            values.put("Blob", JSONUtils.getString(attachmentObject, "Blob"));
            // Size defaults to 0 when missing, while Id, ExternalTaskId and Blob are required.
            values.put("Size",JSONUtils.optInteger(attachmentObject, "Size", 0));
            values.put("Extension", JSONUtils.optString(attachmentObject, "Extension"));
            values.put("Name", JSONUtils.optString(attachmentObject, "Name"));
        } catch (JSONException ex) {

        }
        return values;
    }

    /**
     * Same flow as SetExternalTasks for TBLEXTERNALTASKCOMMENT, matching on server Id only. The
     * orphan clause needs no upload-queue or error-status list.
     */
    public static boolean SetExternalTaskComments(JSONArray externalTaskCommentsJson, Date dayToHash, int originalHashValue, String newHashValue)
    {
        DatabaseHelper dbhelper = DatabaseHelper.getInstance();
        long start = new Date().getTime();
        boolean hasModifiedItem = false;
        SyncAdapter syncAdapter = new SyncAdapter();
        AgendaHashAdapter agendaHashAdapter = new AgendaHashAdapter(originalHashValue,dayToHash);
        try {
            dbhelper.BeginTransaction();
            if(JSONUtils.isNullOrEmpty(externalTaskCommentsJson))
            {
                dbhelper.Delete("TBLEXTERNALTASKCOMMENT", TBLEXTERNALTASKCOMMENT_DELETE, new Object[] { SyncAdapter.SyncableStatusses});
            }
            else
            {
                List<UUID> validIds = new ArrayList<UUID>();
                for (int i = 0; i < externalTaskCommentsJson.length(); i++) {
                    JSONObject commentObject = externalTaskCommentsJson.optJSONObject(i);
                    UUID id = UUID.fromString(JSONUtils.getString(commentObject, "Id"));

                    Long internalItemId = GetInternalItemIdForTaskCommentId(dbhelper, id);
                    ContentValues values = GetContentValuesForTaskComment(commentObject);

                    if (internalItemId != null) { //item is inserted
                        boolean doNotModify = syncAdapter.IsItemInQueueStatus(internalItemId);
                        hasModifiedItem = hasModifiedItem | doNotModify;
                        if (!doNotModify) {
                            values.put("internalitem_id",internalItemId);
                            dbhelper.Update("TBLEXTERNALTASKCOMMENT",values,"internalitem_id = %d",internalItemId);
                        }
                    } else {
                        // New comments always get a fresh internal id; there is no blob-style
                        // reuse as for attachments.
                        values.put("internalitem_id", syncAdapter.NewInternalId("ExternalTaskComment"));
                        dbhelper.InsertOrThrow("TBLEXTERNALTASKCOMMENT", values);
                    }

                    validIds.add(id);
                }

                String csvActivityIds = CreateCSV(validIds);

                // Only two format arguments are needed because the comment template uses %1$s and
                // %2$s.
                dbhelper.Delete("TBLEXTERNALTASKCOMMENT",String.format(TBLEXTERNALTASKCOMMENT_DELETEWHERE_ORPHANS, CreateCSVFromInteger(SyncAdapter.SyncableStatusses),csvActivityIds));
            }

            if(!hasModifiedItem) {
                agendaHashAdapter.DeleteHashes("ExternalTaskComments");
                agendaHashAdapter.SetHash("ExternalTaskComments", newHashValue);
            }

            dbhelper.TransactionComplete();
            return true;
        } catch (Exception ex) {
            return false;
        }
        finally {
            dbhelper.EndTransaction();
        }
    }

    /**
     * Returns the internalitem_id of the first comment row with this server Id, or null; the
     * cursor is always closed.
     */
    private static Long GetInternalItemIdForTaskCommentId(DatabaseHelper dbhelper, UUID taskId) {
        Cursor cursor = null;
        Long internalItemId = null;
        try {
            cursor = dbhelper.Select(TBLEXTERNALTASKCOMMENT_HASINTERNAL, taskId);

            if (cursor != null && cursor.moveToNext()) {
                internalItemId = cursor.getLong(0);
            }
        }finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return internalItemId;
    }

    private static ContentValues GetContentValuesForTaskComment(JSONObject commentObject) {
        ContentValues values = new ContentValues();

        try {
            values.put("Id", JSONUtils.getString(commentObject, "Id"));
            values.put("ExternalTaskId", JSONUtils.getString(commentObject, "ExternalTaskId"));
            values.put("Content", JSONUtils.optString(commentObject, "Content"));
            values.put("Author", JSONUtils.optString(commentObject, "Author"));
            // TimeStamp is read with optString and converted to local time before storage.
            values.put("TimeStamp", DateTime.ConvertDateTimeToLocalString(JSONUtils.optString(commentObject, "TimeStamp")));
        } catch (JSONException ex) {

        }
        return values;
    }

    /**
     * Joins UUIDs as quoted, comma-separated text; for ids a and b it returns 'a','b'. The comma
     * goes in only once the builder is non-empty.
     */
    private static String CreateCSV(List<UUID> validIds) {
        StringBuilder csvStringBuilder = new StringBuilder();
        for (UUID id : validIds) {
            if (csvStringBuilder.length() > 0) {
                csvStringBuilder.append(",");
            }
            csvStringBuilder.append("'");
            csvStringBuilder.append(id.toString());
            csvStringBuilder.append("'");
        }
        return csvStringBuilder.toString();
    }

    /**
     * Joins integers with commas and no quotes; {3, 5} becomes 3,5, matching the numeric IN lists
     * in the templates.
     */
    private static String CreateCSVFromInteger(int[] inputArr) {
        StringBuilder csvStringBuilder = new StringBuilder();
        for (int number : inputArr) {
            if (csvStringBuilder.length() > 0) {
                csvStringBuilder.append(",");
            }
            csvStringBuilder.append(number);
        }
        return csvStringBuilder.toString();
    }

    /**
     * Marks the task Assigned locally and queues a reserve action. No transaction is opened, so a
     * failure after the update returns false with the update already issued.
     */
    public static boolean ReserveExternalTask(long internalItemId, Date activityDate, Nullable<Date> start, int newStatusCode) {
        try {
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
            // The server Id is resolved first; if that throws, nothing is written and false is
            // returned.
            UUID externalTaskId = ExternalTaskReadAdapter.GetExternalTaskIdFromInternalItemId(internalItemId);

            ContentValues values = new ContentValues();
            values.put("State", ExternalTaskState.Assigned.getValue());
            // A null or empty start leaves RegisteredStart untouched, while the DTO still receives
            // the start wrapper as given.
            if(start != null && start.hasValue()) {
                values.put("RegisteredStart", DateTime.FormatDateTime(start.getValue()));
            }
            databaseHelper.Update("TBLEXTERNALTASK", values,"internalitem_id = %d", internalItemId);

            SyncAdapter syncAdapter = new SyncAdapter();
            // The boolean result of AddExternalTaskAction is not checked; only an exception makes
            // this method return false.
            syncAdapter.AddExternalTaskAction(internalItemId, 22, ExternalTaskSyncDtoHelper.CreateSyncDtoReserveObject(externalTaskId,start));
            return true;
        }catch(Exception ignored) {
            return false;
        }
    }

    /**
     * Records activityDate as RegisteredStart, sets InProgress and queues a start DTO carrying the
     * same date.
     */
    public static boolean StartExternalTask(long internalItemId, Date activityDate, int newStatusCode) {
        try {
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
            UUID externalTaskId = ExternalTaskReadAdapter.GetExternalTaskIdFromInternalItemId(internalItemId);

            ContentValues values = new ContentValues();
            values.put("RegisteredStart", DateTime.FormatDateTime(activityDate));
            values.put("State", ExternalTaskState.InProgress.getValue());
            databaseHelper.Update("TBLEXTERNALTASK", values,"internalitem_id = %d", internalItemId);

            SyncAdapter syncAdapter = new SyncAdapter();
            syncAdapter.AddExternalTaskAction(internalItemId, 22, ExternalTaskSyncDtoHelper.CreateSyncDtoStartObject(externalTaskId,activityDate));
            return true;
        }catch(Exception ignored) {
            return false;
        }
    }


    /**
     * Sets RegisteredEnd and the Completed state and stamps ModifiedOn. The effort value reaches
     * only the sync DTO and is not stored in the table.
     */
    public static boolean StopExternalTask(long internalItemId, Date activityDate, int effort, int newStatusCode) {
        try {
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
            UUID externalTaskId = ExternalTaskReadAdapter.GetExternalTaskIdFromInternalItemId(internalItemId);

            ContentValues values = new ContentValues();
            values.put("RegisteredEnd", DateTime.FormatDateTime(activityDate));
            values.put("State", ExternalTaskState.Completed.getValue());
            values.put("ModifiedOn", DateTime.FormatDateTime(DateTime.Now()));
            databaseHelper.Update("TBLEXTERNALTASK", values,"internalitem_id = %d", internalItemId);

            SyncAdapter syncAdapter = new SyncAdapter();
            syncAdapter.AddExternalTaskAction(internalItemId, 22, ExternalTaskSyncDtoHelper.CreateSyncDtoStopObject(externalTaskId,activityDate,effort));
            return true;
        }catch(Exception ignored) {
            return false;
        }
    }

    /**
     * Marks the task Done. CompletedOn and ModifiedOn come from one DateTime.Now() call, so both
     * hold the same instant.
     */
    public static boolean CloseExternalTask(long internalItemId, int newStatusCode) {
        try {
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
            UUID externalTaskId = ExternalTaskReadAdapter.GetExternalTaskIdFromInternalItemId(internalItemId);

            ContentValues values = new ContentValues();
            values.put("State", ExternalTaskState.Done.getValue());
            DateTime now = DateTime.Now();
            values.put("CompletedOn", DateTime.FormatDateTime(now));
            values.put("ModifiedOn", DateTime.FormatDateTime(now));
            databaseHelper.Update("TBLEXTERNALTASK", values,"internalitem_id = %d", internalItemId);

            SyncAdapter syncAdapter = new SyncAdapter();
            syncAdapter.AddExternalTaskAction(internalItemId, 22, ExternalTaskSyncDtoHelper.CreateSyncDtoCloseObject(externalTaskId));
            return true;
        }catch(Exception ignored) {
            return false;
        }
    }

    /**
     * Resets the task to Created and clears RegisteredStart, RegisteredEnd and CompletedOn,
     * undoing what reserve, start, stop and close wrote locally.
     */
    public static boolean ReleaseExternalTask(long internalItemId,  int newStatusCode) {
        try {
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
            UUID externalTaskId = ExternalTaskReadAdapter.GetExternalTaskIdFromInternalItemId(internalItemId);

            ContentValues values = new ContentValues();
            values.put("State", ExternalTaskState.Created.getValue());
            values.putNull("RegisteredStart");
            values.putNull("RegisteredEnd");
            values.putNull("CompletedOn");
            values.put("ModifiedOn", DateTime.FormatDateTime(DateTime.Now()));
            databaseHelper.Update("TBLEXTERNALTASK", values,"internalitem_id = %d", internalItemId);

            SyncAdapter syncAdapter = new SyncAdapter();
            syncAdapter.AddExternalTaskAction(internalItemId, 22, ExternalTaskSyncDtoHelper.CreateSyncDtoReleaseObject(externalTaskId));
            return true;
        }catch(Exception ignored) {
            return false;
        }
    }

    /**
     * Writes only the fields the model marks as supplied; a supplied null, or a blank result,
     * clears the column. If only the state is supplied, the update holds State and ModifiedOn.
     */
    public static boolean UpdateExternalTask(long internalItemId, ExternalTaskUpdateModel externalTaskUpdateModel) {
        try {
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
            UUID externalTaskId = ExternalTaskReadAdapter.GetExternalTaskIdFromInternalItemId(internalItemId);

            ContentValues values = new ContentValues();

            if(externalTaskUpdateModel.isStateSupplied()) {
                values.put("State", externalTaskUpdateModel.getNewState().getValue());
            }

            if(externalTaskUpdateModel.isStartSupplied()) {
                if(externalTaskUpdateModel.getStart()!= null)
                    values.put("RegisteredStart", DateTime.FormatDateTime(externalTaskUpdateModel.getStart()));
                else
                    values.putNull("RegisteredStart");
            }

            if(externalTaskUpdateModel.isEndSupplied()) {
                if(externalTaskUpdateModel.getEnd()!= null)
                    values.put("RegisteredEnd", DateTime.FormatDateTime(externalTaskUpdateModel.getEnd()));
                else
                    values.putNull("RegisteredEnd");
            }

            if(externalTaskUpdateModel.isResultSupplied()) {
                if (!StringUtils.IsNullOrWhiteSpace(externalTaskUpdateModel.getResult()))
                    values.put("Result", externalTaskUpdateModel.getResult());
                else
                    values.putNull("Result");
            }

            // The model's fulfilment value is stored in the Process column.
            if(externalTaskUpdateModel.isFullfilmentSupplied()) {
                if(externalTaskUpdateModel.getFullfilment()!= null)
                    values.put("Process", externalTaskUpdateModel.getFullfilment());
                else
                    values.putNull("Process");
            }

            // ModifiedOn is set on every update, even when no field was supplied.
            values.put("ModifiedOn", DateTime.FormatDateTime(DateTime.Now()));
            databaseHelper.Update("TBLEXTERNALTASK", values,"internalitem_id = %d", internalItemId);

            SyncAdapter syncAdapter = new SyncAdapter();
            syncAdapter.AddExternalTaskAction(internalItemId, 22, ExternalTaskSyncDtoHelper.CreateSyncDtoUpdateObject(externalTaskId,externalTaskUpdateModel));
            return true;
        }catch(Exception ignored) {
            return false;
        }
    }


    /**
     * Inserts a new comment row with a random UUID and a new internal id, then queues an
     * add-comment action. It returns that call's result, or false on any exception.
     */
    public static boolean AddComment(UUID externalTaskId, String commentText, String author) {
        boolean status = false;
        try {
            long internalItemId = SyncAdapter.CreateNewInternalId("ExternalTaskComment");
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance();

            UUID commentId = UUID.randomUUID();
            ContentValues values = new ContentValues();
            values.put("Id", commentId.toString());
            values.put("internalitem_id", internalItemId);
            values.put("ExternalTaskId", externalTaskId.toString());
            values.put("Content", commentText);
            values.put("Author", author);
            values.put("TimeStamp", DateTime.FormatDateTime(DateTime.Now()));
            databaseHelper.InsertOrThrow("TBLEXTERNALTASKCOMMENT", values);

            SyncAdapter syncAdapter = new SyncAdapter();
            // The same commentId goes into both the local row and the DTO, tying the queued action
            // to the row just inserted.
            status =syncAdapter.AddExternalTaskAction(internalItemId, 22, ExternalTaskSyncDtoHelper.CreateSyncDtoAddCommentObject(externalTaskId,commentText,author,commentId));
        }catch(Exception ignored) {
        }
        return status;
    }

    /**
     * Does not delete the TBLEXTERNALTASKATTACHMENT row. It updates the blob's download status to
     * 3 and queues a delete-attachment action, returning that call's result or false on any
     * exception.
     */
    public static boolean RemoveAttachment(long externalTaksInternalItemId, UUID attachmentId, long blobInternalItemId, UUID blobId) {
        boolean status = false;
        try {
            UUID externalTaskId = ExternalTaskReadAdapter.GetExternalTaskIdFromInternalItemId(externalTaksInternalItemId);

            // also update Blob
            AttachmentAdapter.UpdateDownloadStatus(Global.getGlobalApplicationContext(), blobId, 3);

            SyncAdapter syncAdapter = new SyncAdapter();
            status =syncAdapter.AddExternalTaskAction(externalTaksInternalItemId, 22, ExternalTaskSyncDtoHelper.CreateSyncDtoDeleteAttachmentObject(externalTaskId, attachmentId));
        }catch(Exception ignored) {
        }
        return status;
    }

    /**
     * Returns the stored content for syncId, or null when there is no row, the column is NULL, or
     * any exception occurs; the cursor is closed in every path.
     */
    public static String GetSyncDtoJsonObject(long syncId) {
        Cursor cursor = null;

        try {
            DatabaseHelper dbhelper = DatabaseHelper.getInstance();
            // syncId is a long, so Long.toString yields only digits, appended straight into the
            // query.
            cursor = dbhelper.Select("SELECT content FROM TBLEXTERNALTASKSYNCDTO WHERE sync_id = " + Long.toString(syncId));
            if (cursor != null && cursor.moveToFirst() && cursor.isNull(0) == false) {
                return cursor.getString(0);
            }
        } catch (Exception ignored) {
        }
        finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return null;
    }

}
