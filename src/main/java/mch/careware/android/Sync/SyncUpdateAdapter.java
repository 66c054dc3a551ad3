/*
 * Writes the server's answer to a sync back into the local database. UpdateSync marks the TBLSYNC
 * row for a sync id and employee contract with a status and result code. UpdateResultSource copies
 * server-assigned ids onto the local rows that still carry the device's internal item id. It runs
 * the message, note, expense and recorded steps in that order. Every public entry point takes the
 * parent adapter's sync lock and releases it in finally. Because of that, an early return on a
 * null result still unlocks.
 */
package mch.careware.android.Sync;

import android.content.ContentValues;
import android.database.SQLException;

import java.util.List;

import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Utils.LogUtils;

/**
 * Handle updating synced databases.
 */
class SyncUpdateAdapter {
    SyncAdapter parent;

    SyncUpdateAdapter(SyncAdapter parent) {
        this.parent = parent;
    }

    /**
     * Sets sync_status to 3 and stores the result code on the one TBLSYNC row matching both the
     * sync id and the contract. The where pattern's placeholders are filled from the trailing
     * arguments.
     */
    void UpdateSync(SyncObjectResult resultingSync, int employeecontractId) {
        parent.SyncLock();
        try {
            if (resultingSync == null) return;
            try {
                DatabaseHelper db = DatabaseHelper.getInstance(parent.GetContext());
                ContentValues contentValues = new ContentValues();
                contentValues.put("sync_status", 3);
                contentValues.put("sync_result_code", resultingSync.getResult());
                db.Update("TBLSYNC", contentValues,
                        "sync_id = %s AND employeecontract_id = %s",
                        resultingSync.getSyncID(), employeecontractId);
            } catch (Exception e) {
                // Any failure is only logged, so the caller never sees an exception from this
                // method. The inner catch covers a failure of the logging call itself.
                try {
                    LogUtils.LogWtf("Failure updating UpdateSync", e);
                } catch (Exception e1) {
                    LogUtils.LogWtf("Failure updating UpdateSync", e1);
                }
            }
        } finally {
            parent.SyncUnlock();
        }
    }


    /**
     * Returns true on every path that gets past the lock, including a null result and a caught
     * failure, so the return value carries no success information.
     */
    boolean UpdateResultSource(SyncObjectResult resultingSync, long internalItemId) {

        parent.SyncLock();
        try {
            if (resultingSync == null) return true;
            try {
                LogUtils.LogSyncDebug("[SyncUpdateAdapter][UpdateResultSource] Updating Resulting Resource");

                // Each step catches only SQLException. Any other exception from an earlier step
                // reaches the catch below and skips the later steps. For example, a runtime error
                // in the message step leaves the note, expense and recorded ids unchanged.
                UpdateReceivedMessageItem(resultingSync, internalItemId);
                UpdateReceivedNoteItem(resultingSync, internalItemId);
                UpdateReceivedExpenseRecorded(resultingSync, internalItemId);
                UpdateReceivedRecorded(resultingSync);
            } catch (Exception e) {
                LogUtils.LogWtf("[SyncUpdateAdapter][UpdateResultSource] Failure updating UpdateResultSource:", e);
            }
        } finally {
            parent.SyncUnlock();
        }
        return true;
    }

    /**
     * Does nothing when the result has no message id. Otherwise it writes that id into message_id
     * on the TBLMESSAGE row with the given internal item id.
     */
    private void UpdateReceivedMessageItem(SyncObjectResult resultingSync, long internalItemId) {
        Integer messageId = resultingSync.getMessageID();
        LogUtils.LogSyncDebug("[SyncUpdateAdapter][UpdateReceivedMessageItem] UpdateReceivedMessageItem messageId: " + (messageId!= null ? messageId : "null"));
        if (messageId != null)
        {
            DatabaseHelper db = null;
            try
            {
                db = DatabaseHelper.getInstance(parent.GetContext());
                // TransactionComplete is reached only after the update returned. EndTransaction
                // runs in finally either way, and only when the helper was obtained.
                db.BeginTransaction();

                ContentValues updateValues = new ContentValues();
                updateValues.put("message_id", messageId);
                db.Update("TBLMESSAGE", updateValues, "internalitem_id = %s", internalItemId);

                db.TransactionComplete();
            }
            catch (SQLException e)
            {
                LogUtils.LogWtf("[SyncUpdateAdapter] Error in UpdateReceivedMessageItem.", e);
            }
            finally
            {
                if (db != null)
                {
                    db.EndTransaction();
                }
            }
        }
    }

    /**
     * Unlike the other steps, this update runs without an explicit transaction.
     */
    private void UpdateReceivedNoteItem(SyncObjectResult resultingSync, long internalItemId) {
        Integer noteId = resultingSync.getNoteID();
        LogUtils.LogSyncDebug("[SyncUpdateAdapter][UpdateReceivedNoteItem] UpdateReceivedNoteItem noteID: " + (noteId!= null ? noteId : "null"));
        if (noteId != null)
        {
            try
            {
                DatabaseHelper db = DatabaseHelper.getInstance(parent.GetContext());

                ContentValues updateValues = new ContentValues();
                updateValues.put("note_id", noteId);

                db.Update("TBLNOTE", updateValues, "internalitem_id = %s", internalItemId);
            }
            catch (SQLException e)
            {
                LogUtils.LogWtf("[SyncUpdateAdapter] Error in UpdateReceivedNoteItem.", e);
            }
        }
    }

    /**
     * Applies each server id from the recorded list to every table that refers to the recorded
     * item by its internal id. All of them share one transaction. A null or empty list returns
     * before the database is touched.
     */
    private void UpdateReceivedRecorded(SyncObjectResult resultingSync)
    {
        List<SyncObjectResultItem> recorded = resultingSync.getRecorded();
        LogUtils.LogSyncDebug("[SyncUpdateAdapter][UpdateReceivedRecorded] UpdateReceivedRecorded list: " + (recorded != null && recorded.size() != 0 ? recorded.size() : "null"));
        if (recorded == null || recorded.size() == 0) return;

        DatabaseHelper db = null;
        try
        {
            // One ContentValues is reused for the whole loop. Each put replaces the same
            // recorded_id key, so no value leaks from one item to the next.
            ContentValues values = new ContentValues();


            db = DatabaseHelper.getInstance(parent.GetContext());
            db.BeginTransaction();

            int internalId;
            for (SyncObjectResultItem item : recorded)
            {
                // Example: internal 42 with final id 1001 sets recorded_id to 1001 where
                // internalitem_id is 42 in TBLSYNC, TBLITEM and TBLRECORDED. It does the same
                // where recorded_internalitem_id is 42 in the barcode and attachment tables, and
                // where internalrecorded_id is 42 in TBLAPPOINTMENTRESOURCE.
                internalId = item.getInternalID();

                values.put("recorded_id", item.getFinalID());
                db.Update("TBLSYNC", values, "internalitem_id = %1$d", internalId);

                db.Update("TBLITEM", values, "internalitem_id = %1$d", internalId);

                db.Update("TBLRECORDED", values, "internalitem_id = %1$d", internalId);

                db.Update("TBLRECORDEDBARCODE", values,
                        "recorded_internalitem_id = %1$d", internalId);

                db.Update("TBLAPPOINTMENTRESOURCE", values,
                        "internalrecorded_id = %1$d", internalId);

                db.Update("TBLRECORDEDATTACHMENT", values,
                        "recorded_internalitem_id = %1$d", internalId);

                //RecordedForms
                ContentValues values_recordedform = new ContentValues();
                //update the values with the new id for the entry
                values_recordedform.put("RecordedClassicId",item.getFinalID());
                // RecordedForms names its columns differently, so it needs its own ContentValues
                // keyed RecordedClassicId.
                db.Update("RecordedForms", values_recordedform,
                        "RecordedInternalItemId = %1$d", internalId);
            }

            // A SQLException on any item skips this call, so the whole list shares one fate inside
            // the transaction.
            db.TransactionComplete();
        }
        catch (SQLException e)
        {
            LogUtils.LogWtf("[SyncUpdateAdapter][UpdateReceivedRecorded] Error updating (related) recorded Id: ", e);
        }
        finally
        {
            if (db != null)
            {
                db.EndTransaction();
            }
        }
    }

    /**
     * Does nothing when the result has no expense-recorded id. Otherwise it writes the same id to
     * recorded_id in TBLSYNC and TBLRECORDEDEXPENSE within one transaction.
     */
    private void UpdateReceivedExpenseRecorded(SyncObjectResult resultingSync, long internalItemId)
    {
        Integer finalExpenseRecordedId = resultingSync.getExpenseRecordedID();
        LogUtils.LogSyncDebug("[SyncUpdateAdapter][UpdateReceivedExpenseRecorded] UpdateReceivedExpenseRecorded expenseRecordedID: " + (finalExpenseRecordedId!= null ? finalExpenseRecordedId : "null"));
        if (finalExpenseRecordedId != null)
        {
            DatabaseHelper db = null;
            try
            {
                db = DatabaseHelper.getInstance(parent.GetContext());
                db.BeginTransaction();

                ContentValues updateValues = new ContentValues();
                updateValues.put("recorded_id", finalExpenseRecordedId);
                // %d here takes the long internal item id directly.
                db.Update("TBLSYNC", updateValues, "internalitem_id = %d", internalItemId);

                ContentValues expenseUpdateValues = new ContentValues();
                expenseUpdateValues.put("recorded_id", finalExpenseRecordedId);
                db.Update("TBLRECORDEDEXPENSE", expenseUpdateValues, "internalitem_id = %d", internalItemId);

                db.TransactionComplete();
            }
            catch (SQLException e)
            {
                LogUtils.LogWtf("[SyncUpdateAdapter] Error in UpdateReceivedExpenseRecorded.", e);
            }
            finally
            {
                if (db != null)
                {
                    db.EndTransaction();
                }
            }
        }
    }
}
