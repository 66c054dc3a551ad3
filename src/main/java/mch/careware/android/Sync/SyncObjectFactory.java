/*
 * Turns the oldest pending row of the TBLSYNC queue into a typed sync object. NextSyncItem creates
 * a fresh factory for each call, and NextItem runs three steps in order. UpdateSync gives the
 * lowest qualifying row status 2. LoadBaseData reads that row into the instance fields.
 * GetSpecificSyncItem then picks a builder from the row's action code. Each builder creates its
 * subtype, copies the shared fields in with SetDefaultData and loads item data through the
 * adapters. SetNextInvalid works separately: it writes fixed status and result values to the row
 * the next call would take. RemoveSyncItem deletes a rejected form's row.
 */
package mch.careware.android.Sync;

import HelpLine.Application.Helpers.EncryptionHelper;
import HelpLine.Forms.FormFileUtils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Date;
import java.util.UUID;

import mch.careware.android.Adapter.AppointmentAdapter;
import mch.careware.android.Adapter.BarcodeAdapter;
import mch.careware.android.Adapter.ClientNoteAdapter;
import mch.careware.android.Adapter.ExpenseAdapter;
import mch.careware.android.Adapter.ExternalTasks.ExternalTaskReadAdapter;
import mch.careware.android.Adapter.Forms.FormAdapter;
import mch.careware.android.Adapter.Forms.FormReadAdapter;
import mch.careware.android.Adapter.MessageAdapter;
import mch.careware.android.Adapter.RecordedAdapter;
import mch.careware.android.Classes.Forms.RecordedForm;
import mch.careware.android.Classes.RecordedBarcode;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.ExternalTasks.ExternalTaskSyncDtoHelper;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.ViewModels.Forms.FormDownloadState;

// Factory to generate sync objects in order
public class SyncObjectFactory {
    // Database helper
    private DatabaseHelper dbh;
    /**
     * Handed to the adapters that load item data for messages, notes, appointments, expenses,
     * barcodes and recorded items.
     */
    private Context context;

    // New sync item
    private final static String GETNEXTSYNCITEM = "SELECT sync_id, internalitem_id, appointment_id, recorded_id, " +
                                                  "sync_action, sync_status, sync_timestamp, employeecontract_id, " +
                                                  "sync_result_code " +
                                                  "FROM TBLSYNC " +
                                                  "WHERE sync_status IS NULL OR " +
                                                  "(sync_result_code IS NULL OR sync_result_code IN (%s) ) " +
                                                  "ORDER BY sync_id asc LIMIT 1";

    // New sync item ID
    private final static String GETNEXTSYNCITEMID = "SELECT sync_id " +
                                                    "FROM TBLSYNC " +
                                                    "WHERE sync_status IS NULL OR " +
                                                    "(sync_result_code IS NULL OR sync_result_code IN (%s) ) " +
                                                    "ORDER BY sync_id asc LIMIT 1";

    // Where sync want to process
    private final static String SETWHERESYNCTOPROCES = "sync_id IN (SELECT sync_id " +
                                                       "FROM TBLSYNC " +
                                                       "WHERE sync_status IS NULL OR " +
                                                       "(sync_result_code IS NULL OR sync_result_code IN (%s) ) " +
                                                       "ORDER BY sync_id  ASC LIMIT 1)";

    // Information about the next sync item
    private int syncID;
    /**
     * Read with getInt from column 1 and widened to long when copied into the sync object, where
     * the external task builders read it back.
     */
    private int internalItemID;
    /**
     * Stays null unless the row's appointment_id column is non-null. Each NextSyncItem call builds
     * a new factory, so no value carries over from an earlier row.
     */
    private Integer appointmentID;
    private Integer recordedID;
    private int sync_action;
    private Date timestamp;
    private int sync_employeecontract_id;
    private Integer resultCode;

    /**
     * Returns null when no row qualifies, when the action code matches no case, or when the form
     * builder rejects the item. Callers cannot tell these cases apart.
     */
    static SyncObject<?> NextSyncItem(Context context) throws Exception {
        SyncObjectFactory factory = new SyncObjectFactory(context);
        return factory.NextItem();
    }

    /**
     * Private, so instances exist only inside NextSyncItem, one per item, and their field state
     * always belongs to a single TBLSYNC row.
     */
    private SyncObjectFactory(Context context) {
        this.context = context;
        this.dbh = DatabaseHelper.getInstance(context);
    }

    // Mark the next sync item as invalid
    static void SetNextInvalid(Context context) {

        DatabaseHelper dbh = DatabaseHelper.getInstance(context);

        LogUtils.LogSyncDebug("[SyncObjectFactory][SetNextInvalid] Setting next item as invalid");

        Cursor cursor = null;
        try {
            // Try and load the details
            cursor = dbh.Select(GETNEXTSYNCITEMID, new Object[]{SyncAdapter.SyncableStatusses});
            // Uses the same selection as NextItem: the lowest sync_id whose status is null, or
            // whose result code is null or in SyncAdapter.SyncableStatusses. It therefore targets
            // the row that would be handed out next.
            if (cursor != null && cursor.moveToNext()) {

                int item_id = cursor.getInt(0);

                // A sync_id of 0 is treated as no row, and nothing is written.
                if (item_id != 0) {

                    ContentValues contentValues = new ContentValues();

                    // The fixed result code and status are written together to that one row,
                    // matched by its sync_id.
                    contentValues.put("sync_result_code", 20481);
                    contentValues.put("sync_status", 4);

                    dbh.Update("TBLSYNC", contentValues, "sync_id = %d", item_id);
                }
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so callers get no sign of whether the row was
            // updated. The cursor is still closed in finally.
            LogUtils.LogError("[SyncObjectFactory] Error in SetNextInvalid", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // Generate next sync item
    private SyncObject<?> NextItem() {
        LogUtils.LogSyncDebug("[SyncObjectFactory][NextItem] Retrieving next item");

        // The update and the following select share one WHERE clause and ordering. LoadBaseData
        // reads back the marked row only if it still qualifies with status 2, which holds when its
        // result code is null or in SyncableStatusses.
        UpdateSync();

        // False means the select found no qualifying row, so no builder runs.
        boolean valid = LoadBaseData();
        if (valid) {
            LogUtils.LogSyncDebug("[SyncObjectFactory][NextItem] Base information was loaded from database");
            SyncObject<?> specific = GetSpecificSyncItem();
            return specific;
        }

        LogUtils.LogSyncDebug("[SyncObjectFactory][NextItem] Next item was NULL");

        return null;
    }

    // Update the sync status to processing
    private void UpdateSync() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("sync_status", 2);

        // The subquery with ORDER BY and LIMIT 1 restricts the update to the single lowest
        // qualifying sync_id, not every pending row.
        dbh.Update("TBLSYNC", contentValues, SETWHERESYNCTOPROCES, new Object[]{SyncAdapter.SyncableStatusses});
    }

    // Populate the base information for the sync object
    private boolean LoadBaseData() {

        Cursor cursor = null;
        try {
            // Try and load the details
            cursor = dbh.Select(GETNEXTSYNCITEM, new Object[]{SyncAdapter.SyncableStatusses});
            // The column indices follow the select list of GETNEXTSYNCITEM, so reordering that
            // query would shift every getInt below.
            if (cursor != null && cursor.moveToNext()) {
                syncID = cursor.getInt(0);
                internalItemID = cursor.getInt(1);

                if (!cursor.isNull(2)) {
                    // Optional
                    appointmentID = cursor.getInt(2);
                }
                if (!cursor.isNull(3)) {
                    // Optional
                    recordedID = cursor.getInt(3);
                }

                sync_action = cursor.getInt(4);

                // A blank or missing stored timestamp falls back to the current time. A non-blank
                // one is parsed with null as the default.
                if (!StringUtils.IsNullOrWhiteSpace(cursor.getString(6))) {
                    timestamp = DateTime.TryParseDateTime(cursor.getString(6), null);
                }
                else {
                    timestamp = DateTime.CurrentDateTime();
                }

                sync_employeecontract_id = cursor.getInt(7);
                // Checking isNull first keeps a missing result code as null rather than turning it
                // into a number.
                resultCode = (cursor.isNull(8) ? null : cursor.getInt(8));
            }
            else {
                // Returning inside try still runs finally, so the cursor is closed on both paths.
                return false;
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return true;
    }

    // Load the specific sync item
    private SyncObject<?> GetSpecificSyncItem() {
        LogUtils.LogSyncDebug("[SyncObjectFactory][GetSpecificSyncItem] Getting specific item");
        // Each action code maps to exactly one builder. An unlisted code falls through to null,
        // which NextItem passes on as if there were no item.
        switch (sync_action) {
            // Appointment
            case SyncObject.TYPE_APPOINTMENT_INSERT:
            case SyncObject.TYPE_APPOINTMENT_EDIT:
                return GetAppointment();

            // Recorded
            case SyncObject.TYPE_REGISTRATION_INSERT:
            case SyncObject.TYPE_REGISTRATION_EDIT:
            case SyncObject.TYPE_REGISTRATION_DELETE:
                return GetRecorded();

            // Messages
            case SyncObject.TYPE_MESSAGE_INSERT:
            case SyncObject.TYPE_MESSAGE_EDIT:
                return GetMessage();

            // Notes
            case SyncObject.TYPE_NOTE_INSERT:
            case SyncObject.TYPE_NOTE_EDIT:
                // Only the insert action asks GetNote to set the author.
                return GetNote(sync_action == SyncObject.TYPE_NOTE_INSERT);

            // Expense
            case SyncObject.TYPE_EXPENSE_INSERT:
            case SyncObject.TYPE_EXPENSE_EDIT:
            case SyncObject.TYPE_EXPENSE_DELETE:
                return GetExpense();

            // Attachments
            case SyncObject.TYPE_RECORDEDATTACHMENT_UPLOAD:
            case SyncObject.TYPE_RECORDEDATTACHMENT_DOWNLOAD:
            case SyncObject.TYPE_RECORDEDATTACHMENT_DELETE:
                return GetRecordedAttachment();

            case SyncObject.ServiceScheduleAttachmentDownload:
                return GetServiceScheduleAttachment();

            case SyncObject.ProductAttachmentDownload:
                return GetProductAttachment();

            case SyncObject.AppointmentAttachmentDownload:
                return GetAppointmentAttachment();

            case SyncObject.ServiceContractAttachmentDownload:
                return GetServiceContractAttachment();

            case SyncObject.TYPE_BARCODE_INSERT:
            case SyncObject.TYPE_BARCODE_DELETE:
                return GetRecordedBarcode();

            // External task attachment
            case SyncObject.TYPE_EXTERNALTASK_ATTACHMENT_DOWNLOAD:
            case SyncObject.TYPE_EXTERNALTASK_ATTACHMENT_UPLOAD:
                return GetExternalTaskAttachment();

            //External Task DTO Object
            case SyncObject.TYPE_EXTERNALTASK:
                return GetExternalTaskDtoObject();

            case SyncObject.TYPE_EXTERNALTASK_STOP:
                return GetExternalTaskStop();

            case SyncObject.TYPE_EXTERNALTASK_DONE:
                return GetExternalTaskClose();

            // Recorded form object
            case SyncObject.TYPE_RECORDEDFORM_INSERT:
                // Insert passes false, so the stored form is moved to Processing. Delete passes
                // true, which skips that state change.
                return GetRecordedFormObject(false);
            case SyncObject.TYPE_RECORDEDFORM_DELETE:
                return GetRecordedFormObject(true);
        }

        // Default is NULL
        return null;
    }

    // Set the default data
    private void SetDefaultData(SyncObject<?> sync) {
        // Lets the builders pass a possibly null object without checking it themselves.
        if (sync != null) {
            // This must run before a builder reads these values back. For example, GetNote uses
            // getEmployeeContractID, and the task builders use getInternalitem_id and
            // getTimestamp.
            sync.setSync_id(syncID);
            sync.setInternalitem_id(internalItemID);
            sync.setAction_type(sync_action);
            sync.setTimestamp(timestamp);
            sync.setEmployeeContractID(sync_employeecontract_id);
            sync.setResultCode(resultCode);
        }
    }

    // New recorded item
    private SyncObjectRecorded GetRecorded() {
        SyncObjectRecorded sync = new SyncObjectRecorded();
        SetDefaultData(sync);

        // Falls back to 0 when the row's recorded_id column was null.
        int recordedID = 0;
        if (this.recordedID != null) {
            recordedID = this.recordedID;
        }

        // When the adapter does not fill the object, the ids from the TBLSYNC row are used
        // instead, and appointmentID may still be null.
        if (!RecordedAdapter.GetSyncRecorded(context, sync, internalItemID)) {
            sync.setRecorded_id(recordedID);
            sync.setAppointmentID(appointmentID);
        }
        return sync;
    }

    // Get appointment
    @Deprecated
    private SyncObjectAppointment GetAppointment() {
        SyncObjectAppointment sync = new SyncObjectAppointment();
        SetDefaultData(sync);

        return sync.setAppointment(context, AppointmentAdapter.getAppointment(context, internalItemID));
    }

    // Message
    private SyncObjectMessage GetMessage() {
        SyncObjectMessage sync = new SyncObjectMessage();
        SetDefaultData(sync);

        return sync.setMessage(MessageAdapter.getMessage(context, internalItemID));
    }

    // Client note
    private SyncObjectNote GetNote(boolean setLocalID) {
        SyncObjectNote sync = new SyncObjectNote();
        SetDefaultData(sync);
        // The value returned by setNote replaces sync, so the author is set on the object that is
        // actually returned.
        sync = sync.setNote(ClientNoteAdapter.getClientNote(context, internalItemID));
        // For inserts, the note author becomes the row's employee contract id. For example, a row
        // with employeecontract_id 15 sends author 15.
        if (setLocalID)
            sync.setNote_author(sync.getEmployeeContractID());
        return sync;
    }

    // Recorded Barcode
    private SyncObjectRecordedBarcode GetRecordedBarcode() {
        SyncObjectRecordedBarcode sync = new SyncObjectRecordedBarcode();
        SetDefaultData(sync);
        RecordedBarcode barcode = BarcodeAdapter.getRecordedBarCode(context, internalItemID);
        // Without a barcode, the object carries only the shared queue fields.
        if(barcode != null){
            sync = sync.setRecordedBarcode(barcode);
        }
        return sync;
    }

    // External Task DTO Object
    private SyncObjectExternalTaskDtoObject GetExternalTaskDtoObject() {
        SyncObjectExternalTaskDtoObject sync = new SyncObjectExternalTaskDtoObject();
        SetDefaultData(sync);
        // The helper fills the object from the queue's sync id, not from the internal item id.
        ExternalTaskSyncDtoHelper.FillSyncObjectExternalTaskDtoObject(this.syncID, sync);
        return sync;
    }

    // Recorded Form Object
    private SyncObjectRecordedForm GetRecordedFormObject(boolean fill) {

        // The form is looked up by internal item id before any queue fields are set, so a missing
        // form returns null and leaves TBLSYNC untouched.
        SyncObjectRecordedForm form = FormReadAdapter.GetSyncObjectRecordedForm(internalItemID);

        if (form == null) {
            LogUtils.LogError("[SyncObjectFactory][GetRecordedFormObject] SyncObjectRecordedForm is null for internalitem_id: " + internalItemID);
            return null;
        }

        LogUtils.LogSyncDebug("[SyncObjectFactory][GetRecordedFormObject] SyncObjectRecordedForm is not null for internalitem_id: " + internalItemID);

        LogUtils.LogSyncDebug("[SyncObjectFactory][GetRecordedFormObject] SetDefaultData");
        SetDefaultData(form);

        // If this is a new incomplete form, load the file contents
        if (form.getAction_type() == SyncObject.TYPE_RECORDEDFORM_INSERT)
        {
            // File content is loaded only for inserts. Without a non-blank key the content stays
            // unset, and the validity check below decides what happens.
            String key = EncryptionHelper.EnsureEncryption(); // key can be null

            LogUtils.LogSyncDebug("[SyncObjectFactory][GetRecordedFormObject] Getting the decryption key");

            if (!StringUtils.IsNullOrWhiteSpace(key)) {
                LogUtils.LogSyncDebug("[SyncObjectFactory][GetRecordedFormObject] Decryption key found");
                // The content file is read using the form's internal form id together with the
                // encryption key.
                String content = FormFileUtils.GetFormContent(form.getRecordedFormModel().getInternalFormId(),
                        form.getRecordedFormModel().getInternalFormId(), key);

                LogUtils.LogSyncDebug("[SyncObjectFactory][GetRecordedFormObject] Content is " + (StringUtils.IsNullOrEmpty(content) ? "EMPTY!!" : "Not empty"));
                form.setContent(content);
            }
            else {
                LogUtils.LogError("[SyncObjectFactory][GetRecordedFormObject] Decryption key could not be located!!");
            }
        }

        LogUtils.LogSyncDebug("[SyncObjectFactory][GetRecordedFormObject] Verifying if form is valid");

        // Check the form is valid
        if (form.IsValid()) {
            LogUtils.LogSyncDebug("[SyncObjectFactory][GetRecordedFormObject] Form is valid");

            // Update it so it's in processing state
            if (!fill) {
                LogUtils.LogSyncDebug("[SyncObjectFactory][GetRecordedFormObject] Setting form state to Processing(2)");

                // Only for inserts, where fill is false, is the stored form marked Processing
                // before it goes out to sync.
                FormAdapter.UpdateRecordedFormDownloadState(
                    form.getRecordedFormModel().getInternalFormId(),
                    FormDownloadState.Processing
                );
            }
            return form;
        } else {
            // The TBLSYNC row of an invalid form is deleted so it is never selected again, and the
            // method returns null.
            LogUtils.LogError("[SyncObjectFactory][GetRecordedFormObject] Form is NOT valid, removing from the queue!");

            // Lets remove the item
            RemoveSyncItem(form.getSync_id());

            // Do some logging
            StringBuilder errorLog = new StringBuilder();
            RecordedForm model = form.getRecordedFormModel();

            // The diagnostic text is built from null checks only. Missing fields print as "null"
            // instead of throwing.
            errorLog.append("recordedFormModel != null: ");
            errorLog.append((model == null ? "null" : "NOT NULL"));
            if (model != null) {
                errorLog.append(". ");
                errorLog.append("recordedFormModel.getRecordedClassicId() = ");
                errorLog.append((model.getRecordedClassicId() == null ? "null" : Integer.toString(model.getRecordedClassicId())));
                errorLog.append(". ");
                errorLog.append((model.getModifiedOn() != null ? DateTime.FormatDateTime(model.getModifiedOn()) : "null"));
            }

            errorLog.append(". ");
            errorLog.append(StringUtils.IsNullOrWhiteSpace(form.getContent()) ? "Content is EMPTY" : "Content is NOT empty");

            LogUtils.LogError("[SyncService][CheckIsItemComplete] Error syncing object, form item not complete" + form.getInternalitem_id());
            LogUtils.LogError("[SyncService][CheckIsItemComplete] Error syncing object, content: " + errorLog.toString());
        }
        return null;
    }

    /**
     * Builds a start record the same way as the stop and close builders: the task id comes from
     * the internal item, and the time is the row timestamp.
     */
    private SyncObjectExternalTaskStart GetExternalTaskStart() {
        SyncObjectExternalTaskStart sync = new SyncObjectExternalTaskStart();
        SetDefaultData(sync);
        UUID taskId = ExternalTaskReadAdapter.GetExternalTaskIdFromInternalItemId(sync.getInternalitem_id());
        sync.setTask(taskId, DateTime.StripSeconds(sync.getTimestamp()));
        return sync;
    }

    /**
     * SetDefaultData must run first. The task id lookup uses the copied internal item id, and the
     * stop time is the row timestamp passed through DateTime.StripSeconds.
     */
    private SyncObjectExternalTaskStop GetExternalTaskStop() {
        SyncObjectExternalTaskStop sync = new SyncObjectExternalTaskStop();
        SetDefaultData(sync);
        UUID taskId = ExternalTaskReadAdapter.GetExternalTaskIdFromInternalItemId(sync.getInternalitem_id());
        sync.setTask(taskId, DateTime.StripSeconds(sync.getTimestamp()));
        return sync;
    }

    /**
     * Follows the same order as the stop builder, with the row timestamp used as the close time.
     */
    private SyncObjectExternalTaskClose GetExternalTaskClose() {
        SyncObjectExternalTaskClose sync = new SyncObjectExternalTaskClose();
        SetDefaultData(sync);
        UUID taskId = ExternalTaskReadAdapter.GetExternalTaskIdFromInternalItemId(sync.getInternalitem_id());
        sync.setTask(taskId, DateTime.StripSeconds(sync.getTimestamp()));
        return sync;
    }

    // Expense
    private SyncObject<?> GetExpense() {
        SyncObjectExpense sync = new SyncObjectExpense();
        SetDefaultData(sync);
        // Deletes send only the recorded id from the queue row, which may be null. Inserts and
        // edits load the full expense by internal item id.
        if(sync_action == SyncObject.TYPE_EXPENSE_DELETE){
            sync.SetRecordedID(recordedID);
        }else{
            sync.setData(ExpenseAdapter.getRecordedExpense(context, internalItemID));
        }

        return sync;
    }

    // Recorded attachment
    private SyncObject<?> GetRecordedAttachment() {
        // The attachment builders fill only the shared queue fields, and the attachment itself is
        // identified by those values.
        SyncObjectRecordedAttachment sync = new SyncObjectRecordedAttachment();
        SetDefaultData(sync);
        return sync;
    }

    // Service schedule attachment
    private SyncObject<?> GetServiceScheduleAttachment() {
        SyncObjectServiceScheduleAttachment sync = new SyncObjectServiceScheduleAttachment();
        SetDefaultData(sync);
        return sync;
    }

    // Product attachment
    private SyncObject<?> GetProductAttachment() {
        SyncObjectProductAttachment sync = new SyncObjectProductAttachment();
        SetDefaultData(sync);
        return sync;
    }

    private SyncObject<?> GetServiceContractAttachment() {
        SyncObjectServiceContractAttachment sync = new SyncObjectServiceContractAttachment();
        SetDefaultData(sync);
        return sync;
    }

    // Appointment attachment
    private SyncObject<?> GetAppointmentAttachment() {
        SyncObjectAppointmentAttachment sync = new SyncObjectAppointmentAttachment();
        SetDefaultData(sync);
        return sync;
    }

    // External task attachment
    private SyncObject<?> GetExternalTaskAttachment() {
        SyncObjectExternalTaskAttachment sync = new SyncObjectExternalTaskAttachment();
        SetDefaultData(sync);
        return sync;
    }

    private void RemoveSyncItem(int syncId){
        // Deletes the queue row by sync_id through the DatabaseHelper instance obtained without a
        // context.
        DatabaseHelper.getInstance().Delete(
                "TBLSYNC",
                "sync_id = " + syncId
        );
    }
}
