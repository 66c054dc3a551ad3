/*
 * Keeps the device's outgoing sync queue in the TBLSYNC table and hands out the ids that queued
 * items need. The Add...Action methods that write take a static ReentrantLock shared by all
 * instances. Each checks IsItemInQueueStatus for a pending row of the same internal item, then
 * either inserts through addAction, which stamps sync id, queued status, timestamp and contract
 * and broadcasts a request to handle sync items, or, for some delete actions, removes the pending
 * rows. Next, UpdateSyncStatus, UpdateSyncResult, DeleteSyncItem and CancelSync use the same lock,
 * so reading and updating the queue does not interleave with a check-then-insert. Internal item
 * ids come from a static counter seeded once from the highest id across many tables, while sync
 * ids are read as max+1 from TBLSYNC on every call.
 */
package mch.careware.android.Sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import mch.careware.android.Attachment.Results.AttachmentUploadResult;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Data.DataException;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Global;
import mch.careware.android.Utils.Coalescer;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.ViewModels.SyncItemQueueModel;
import mch.careware.android.WCF.wcfUser;

/**
 * All queue state lives in the database and in the static fields, so instances hold only a context
 * and an update adapter and are created freely, for example by each static helper call below.
 */
public class SyncAdapter {

    /**
     * Values stored in TBLSYNC.sync_status. addAction writes STATUS_QUEUED, and
     * IsItemInQueueStatus and IsAttachmentInQueueStatus only look at rows with that status.
     */
    public static final int STATUS_NONE=0;

    public static final int STATUS_QUEUED=1;

    public static final int STATUS_PROCESSING = 2;

    public static final int STATUS_FINISHED = 3;

    public static final int STATUS_SYNCFAILED = 4;

    /**
     * Result codes that still count as pending for IsSyncEmpty. They are passed to ISSYNCEMPTY as
     * its %1$s list, so a row whose sync_result_code is one of these keeps the queue from being
     * reported empty.
     */
    public static final int[] SyncableStatusses = {SyncObjectResult.UNDEFINED,SyncObjectResult.MaxAttemptsExceeded,SyncObjectResult.RESULT_OFFLINE,SyncObjectResult.RESULT_PROTOCOL_ERROR,SyncObjectResult.RESULT_UNAUTHORIZED,SyncObjectResult.RESULT_COMMUNICATION_ERROR,SyncObjectResult.RESULT_SERVICE_UNAVAILABLE,SyncObjectResult.RESULT_MESSAGE_ERROR,SyncObjectResult.OTHER_REASON,SyncObjectResult.TRANSACTION_ABORTED,SyncObjectResult.UNDEFINED_DBEXCEPTION};

    /**
     * Matches a row with no status, or one with no result code or a result code in the pending
     * list. LIMIT 1 makes it an existence test, so the query stops at the first match.
     */
    private static final String ISSYNCEMPTY = "SELECT 1 FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%1$s) ) LIMIT 1";
    /**
     * Joins an employee to their contracts and reads the employee number and password for the one
     * contract given as %d.
     */
    private static final String GETWCFUSER = "SELECT employee_number, employee_password FROM TBLEMPLOYEE AS e INNER JOIN TBLEMPLOYEECONTRACT as ec on e.person_id = ec.person_id WHERE ec.employeecontract_id = %d";
    /**
     * Highest internal id across every table that stores one, including the resource id columns
     * and the expense address ids, so a new id collides with none of them. max over an empty table
     * is NULL and the outer max ignores NULLs, so the result is NULL only when all tables are
     * empty.
     */
    private static final String MAXINTERNALITEMID = "SELECT max(internalitem_id) FROM ( " +
                                                    "SELECT max(internalitem_id) as internalitem_id FROM TBLITEM UNION " +
                                                    "SELECT max(internalitem_id) as internalitem_id FROM TBLAPPOINTMENTRESOURCE UNION " +
                                                    "SELECT max(internalresource_id) as internalitem_id FROM TBLAPPOINTMENTRESOURCE UNION " +
                                                    "SELECT max(internalitem_id) as internalitem_id FROM TBLATTACHMENTINFO UNION " +
                                                    "SELECT max(internalitem_id) as internalitem_id FROM TBLRECORDED UNION " +
                                                    "SELECT max(internalresource_id) as internalitem_id FROM TBLRECORDED UNION " +
                                                    "SELECT max(internalitem_id) as internalitem_id FROM TBLNOTE UNION " +
                                                    "SELECT max(internalitem_id) as internalitem_id FROM TBLMESSAGE UNION " +
                                                    "SELECT max(internalitem_id) as internalitem_id FROM TBLSYNC UNION " +
                                                    "SELECT max(internalitem_id) as internalitem_id FROM TBLRECORDEDBARCODE UNION " +
                                                    "SELECT max(internalitem_id) as internalitem_id FROM RecordedForms UNION " +
                                                    "SELECT max(internalitem_id) as internalitem_id FROM TBLRECORDEDEXPENSE UNION " +
                                                    "SELECT max(internalitem_id) as internalitem_id FROM TBLEXTERNALTASK UNION " +
                                                    "SELECT max(internalitem_id) as internalitem_id FROM TBLEXTERNALTASKATTACHMENT UNION " +
                                                    "SELECT max(internalitem_id) as internalitem_id FROM TBLEXTERNALTASKCOMMENT UNION " +
                                                    "SELECT max(internal_recordedexpenseaddress_id) as internalitem_id FROM TBLRECORDEDEXPENSEADDRESS " +
                                                    ") as a";

    /**
     * Static, so every instance guards the same queue. It is reentrant, so a thread that already
     * holds it can take it again without blocking itself.
     */
    private static volatile ReentrantLock syncLock = new ReentrantLock();
    /**
     * Separate monitors let id generation be serialized on its own; NewSyncId can run inside
     * syncLock while another thread creates internal ids under internalItemIDLock.
     */
    private static volatile Object internalItemIDLock = new Object();
    private static volatile Object syncItemIDLock = new Object();

    private Context context;

    private SyncUpdateAdapter updateAdapter;

    /**
     * Leaves updateAdapter null. Such an instance can create ids and query the queue, but
     * UpdateSync and UpdateResultSource need the constructor that takes a context.
     */
    public SyncAdapter(){
        context=Global.getGlobalApplicationContext();
    }

    public SyncAdapter(Context arg_appContext) {
        context = Coalescer.Coalesce(arg_appContext, Global.getGlobalApplicationContext());

        // Passes itself, so the update adapter can reach the package-private SyncLock, SyncUnlock
        // and GetContext below.
        updateAdapter = new SyncUpdateAdapter(this);
    }

    /**
     * Package-private so other sync classes can hold the same static lock. Each SyncLock needs a
     * matching SyncUnlock in a finally block, as the methods below do.
     */
    void SyncLock(){
        syncLock.lock();
    }
    void SyncUnlock(){
        syncLock.unlock();
    }
    Context GetContext(){return context;}

    public static void FlagNextInvalid(Context appContext){
        SyncObjectFactory.SetNextInvalid(appContext);
    }

    /**
     * Builds a throwaway adapter on the global context just to reach the shared counter; the id
     * sequence is the same whichever instance or overload is used.
     */
    public static long CreateNewInternalId(String arg_objectName) {
        return new SyncAdapter().NewInternalId(arg_objectName);
    }

    public static long CreateNewInternalId(Context arg_context, String arg_objectName){
        return new SyncAdapter(arg_context).NewInternalId(arg_objectName);
    }

    /**
     * Highest internal id handed out so far, shared by all instances and guarded by
     * internalItemIDLock. It is null until the first call seeds it from the database; after that
     * the database is not read again, so ids must be created through NewInternalId to stay unique.
     */
    private static Long latestInternalID = null;

    /**
     * Returns the next internal id. Example: if the largest id in the tables is 41, the first call
     * seeds 41 and returns 42, and the next call returns 43 without a query. arg_objectName is
     * used only in the log line.
     */
    public long NewInternalId(String arg_objectName) {

        synchronized (internalItemIDLock) {
            if (latestInternalID == null) {
                // Seeds 0 first, so when the cursor is null, the query fails or every table is
                // empty, the first id handed out is 1.
                latestInternalID = 0L;
                Cursor cursor = null;

                try {
                    cursor = DatabaseHelper.getInstance(context).Select(MAXINTERNALITEMID);

                    if ((cursor != null && cursor.moveToNext())) {
                        // The outer max is NULL when all tables are empty; the seed then stays 0.
                        if (!cursor.isNull(0)) {
                            latestInternalID = cursor.getLong(0);
                        }
                    }
                } catch (SQLiteException e) {
                    // A failed query is logged and not rethrown, so counting goes on from the seed
                    // of 0.
                    LogUtils.LogWtf(e);
                } finally {
                    if (cursor != null) cursor.close();
                }

            }

            LogUtils.LogSyncDebug("Created a new internal item Id: " + (latestInternalID + 1) + ". For type: " + arg_objectName);

            // Increments and stores in one expression, so the returned id and the cached value are
            // the same, and the next caller continues from it.
            return latestInternalID = (latestInternalID + 1);
        }
    }

    /**
     * Returns max(sync_id)+1 from TBLSYNC on every call, with no cache; for example a largest id
     * of 7 gives 8. The monitor covers only the read, not the caller's insert, so callers that
     * insert also hold syncLock, as the Add methods do through addAction and
     * AddExternalTaskAction.
     */
    private int NewSyncId() throws DataException {
        synchronized (syncItemIDLock) {

            int intReturn = 1;

            Cursor cursor = null;

            try {
                cursor = DatabaseHelper.getInstance(context).Select("SELECT max(sync_id) FROM TBLSYNC");

                if (cursor.moveToNext()) {
                    intReturn = cursor.getInt(0) + 1;
                }
            } catch (SQLiteException e) {
                LogUtils.LogWtf(e);
                // Wrapped as DataException so addAction can tell an id failure from an insert
                // failure and return false without inserting or broadcasting.
                throw new DataException(e);
            } finally {
                if (cursor != null) cursor.close();
            }

            return intReturn;
        }
    }

    /**
     * These overloads pass null for the missing ids, which addAction stores as SQL NULL in
     * appointment_id and recorded_id.
     */
    public boolean AddAppointmentAction(long internalItemID, int syncAction) {
        return AddAppointmentAction(internalItemID, null, null, syncAction);
    }

    public boolean AddAppointmentAction(long internalItemID, Integer appointmentID, int syncAction) {
        return AddAppointmentAction(internalItemID, appointmentID, null, syncAction);
    }

    /**
     * Queues an appointment insert or edit unless the item already has a pending row. Other action
     * codes and already queued items return false with no write. Any exception is logged and
     * turned into false, and the lock is released in finally.
     */
    public boolean AddAppointmentAction(long internalItemID, Integer appointmentID, Integer recordedID, int syncAction) {
        syncLock.lock();
        boolean boolReturn = false;

        try {

            if (syncAction == SyncObject.TYPE_APPOINTMENT_EDIT ||
                    syncAction == SyncObject.TYPE_APPOINTMENT_INSERT) {

                // Keeps at most one pending appointment row per internal item; a second insert or
                // edit while one is queued is dropped and false is returned.
                if (!IsItemInQueueStatus(internalItemID)) {
                    ContentValues values = new ContentValues();
                    values.put("internalitem_id", internalItemID);
                    values.put("appointment_id", appointmentID);
                    values.put("recorded_id", recordedID);

                    boolReturn = addAction(values, syncAction);
                }
            }

        } catch (Exception e) {
            LogUtils.LogWtf("Failure adding AddAppointmentAction: " + e.getMessage());
        } finally {
            syncLock.unlock();
        }

        return boolReturn;
    }

    /**
     * Not supported.
     *
     * @param syncAction
     * @return always false for actions other than 9
     */
    @Deprecated
    public boolean AddDayChartAction(long internalItemId, int syncAction) {
        if (syncAction == SyncObject.TYPE_DAYCHART_EDIT) {
            throw new UnsupportedOperationException("Not yet implemented");
        }

        return false;
    }


    /**
     * Same pattern as AddAppointmentAction for message insert and edit, storing only the internal
     * id.
     */
    public boolean AddMessageAction(long internalItemID, int syncAction){


        syncLock.lock();
        boolean boolReturn=false;

        try{

            if(syncAction == SyncObject.TYPE_MESSAGE_EDIT || syncAction == SyncObject.TYPE_MESSAGE_INSERT) {
                if (!IsItemInQueueStatus(internalItemID)) {

                    ContentValues values = new ContentValues();
                    values.put("internalitem_id", internalItemID);

                    boolReturn = addAction(values, syncAction);
                }
            }

        }catch(Exception e){
            LogUtils.LogWtf("Failure adding AddMessageAction: " + e.getMessage());
        }finally{
            syncLock.unlock();
        }

        return boolReturn;
    }

    /**
     * Same pattern as AddMessageAction for note insert and edit; a note that already has a pending
     * row gets no second row.
     */
    public boolean AddNoteAction(long internalItemID, int syncAction){


        syncLock.lock();
        boolean boolReturn=false;

        try{

            if(syncAction == SyncObject.TYPE_NOTE_EDIT || syncAction == SyncObject.TYPE_NOTE_INSERT) {
                if (!IsItemInQueueStatus(internalItemID)) {

                    ContentValues values = new ContentValues();
                    values.put("internalitem_id", internalItemID);

                    boolReturn = addAction(values, syncAction);
                }
            }

        }catch(Exception e){
            LogUtils.LogWtf("Failure adding AddNoteAction: " + e.getMessage());
        }finally{
            syncLock.unlock();
        }

        return boolReturn;
    }

    public boolean AddRecordedAction(long internalItemID, int syncAction) {
        return AddRecordedAction(internalItemID, null, null, syncAction);
    }

    public boolean AddRecordedAction(long internalItemID, Integer recordedID, int syncAction){
        return AddRecordedAction(internalItemID, recordedID, null, syncAction);
    }

    /**
     * Example: a registration recorded offline is queued with no recorded id; deleting it before
     * it is sent finds the pending row, removes it, adds nothing and returns true, so the server
     * never hears of either.
     */
    public boolean AddRecordedAction(long internalItemID, Integer recordedID, Integer appointmentID, int syncAction){

        syncLock.lock();
        boolean boolReturn=false;
        
        try{
            
            if(syncAction == SyncObject.TYPE_REGISTRATION_INSERT ||
                        syncAction == SyncObject.TYPE_REGISTRATION_EDIT ||
                        syncAction == SyncObject.TYPE_REGISTRATION_DELETE){

                            // Actions 2 and 3 always add a row, even when the item is already
                            // queued. Action 4 adds a row when the item is not queued. Otherwise
                            // it removes the queued rows, and still adds its row when there is a
                            // recorded id (the server has the registration).
                            if(!IsItemInQueueStatus(internalItemID) || syncAction != SyncObject.TYPE_REGISTRATION_DELETE)
                            {
                                ContentValues values = new ContentValues();
                                values.put("internalitem_id", internalItemID);
                                values.put("recorded_id", recordedID);
                                values.put("appointment_id", appointmentID);

                                boolReturn = addAction(values, syncAction);
                            }
                            else
                            {
                                // Always true here, since this branch is reached only when the
                                // item is pending and the action is the delete.
                                if(syncAction == SyncObject.TYPE_REGISTRATION_DELETE) {
                                    try {
                                        // Removes every TBLSYNC row for the item, not only the
                                        // pending one, so earlier inserts and edits for it are
                                        // dropped too.
                                        DatabaseHelper.getInstance(context).Delete("TBLSYNC", "internalitem_id = %d", internalItemID);

                                        boolReturn = true;

                                        if (recordedID != null) {
                                            ContentValues values = new ContentValues();
                                            values.put("internalitem_id", internalItemID);
                                            values.put("recorded_id", recordedID);
                                            values.put("appointment_id", appointmentID);

                                            boolReturn = addAction(values, syncAction);
                                        }

                                    } catch (SQLiteException e) {
                                        LogUtils.LogWtf("Failure deleting internalitem_id sync action (" + Integer.toString(syncAction) + ") : " + e.getMessage());
                                        boolReturn = false;
                                    }
                                }
                            }
        }
                    
        }catch(Exception e){
            LogUtils.LogWtf("Failure adding AddRecordedAction: " + e.getMessage());
        }finally{
            syncLock.unlock();
        }
        
        return boolReturn;
    }
    
    /**
     * Queues one of four external-task actions without checking for a pending row, so repeated
     * calls add repeated rows. When a dto is given, its JSON is stored in TBLEXTERNALTASKSYNCDTO
     * under the same sync id as the TBLSYNC row; DeleteSyncItem later removes both by that id.
     */
    public boolean AddExternalTaskAction(long internalItemID, int syncAction, SyncObjectExternalTaskDtoObject dto) {
        boolean result = false;
        syncLock.lock();

        try {
            if (syncAction == SyncObject.TYPE_EXTERNALTASK
                    || syncAction == SyncObject.TYPE_EXTERNALTASK_STOP
                    || syncAction == SyncObject.TYPE_EXTERNALTASK_DONE
                    || syncAction == SyncObject.TYPE_EXTERNALTASK_UPDATE) {

                ContentValues values = new ContentValues();
                // Drawn here rather than inside addAction because the DTO row must carry the same
                // sync id as the queue row.
                Integer syncId = NewSyncId();

                if(dto != null) {
                    ContentValues dtoValues = new ContentValues();
                    dtoValues.put("sync_id", syncId);
                    dtoValues.put("internalitem_id", internalItemID);
                    dtoValues.put("content", dto.MakeJsonString());

                    // InsertOrThrow raises on failure, so the catch below returns false before any
                    // TBLSYNC row is written.
                    DatabaseHelper.getInstance().InsertOrThrow("TBLEXTERNALTASKSYNCDTO", dtoValues);
                }


                values.put("internalitem_id", internalItemID);
                // Explicit NULLs match what the other Add methods store when these ids are absent.
                values.putNull("recorded_id");
                values.putNull("appointment_id");

                result = addAction(values, syncAction, syncId);
            } else {
                LogUtils.LogWtf("Incorrect action: " + Integer.toString(syncAction) + " was given to SyncAdapter.AddExternalTaskAction");
            }

        } catch (Exception e) {
            LogUtils.LogWtf("Failure adding AddExternalTaskAction: " + e.getMessage());
        } finally {
            syncLock.unlock();
        }

        return result;
    }

    /**
     * Insert actions are always queued. A delete is queued only when nothing is pending; otherwise
     * it removes the item's pending rows instead, so an unsent barcode and its delete cancel out.
     * Both paths return true on success.
     */
    public boolean AddRecordedBarcodeAction(long internalItemID, int syncAction){
        
        syncLock.lock();
        boolean boolReturn=false;
        
        try{
            
            if(syncAction == SyncObject.TYPE_BARCODE_INSERT ||
                        syncAction == SyncObject.TYPE_BARCODE_DELETE){

                            // True for every insert, and for a delete only when the item has no
                            // pending row.
                            if(!IsItemInQueueStatus(internalItemID) || syncAction != SyncObject.TYPE_BARCODE_DELETE)
                            {
                                ContentValues values = new ContentValues();
                                values.put("internalitem_id", internalItemID);

                                boolReturn = addAction(values, syncAction);
                            }
                            else
                            {
                                if(syncAction == SyncObject.TYPE_BARCODE_DELETE) {
                                    try {
                                        DatabaseHelper.getInstance(context).Delete("TBLSYNC", "internalitem_id = %d", internalItemID);

                                        boolReturn = true;

                                    } catch (SQLiteException e) {
                                        LogUtils.LogWtf("Failure deleting internalitem_id sync action (" + Integer.toString(syncAction) + ") : " + e.getMessage());
                                        boolReturn = false;
                                    }
                                }
                            }
        }
                
        }catch(Exception e){
            LogUtils.LogWtf("Failure adding AddBarcodeAction: " + e.getMessage());
        }finally{
            syncLock.unlock();
        }
        
        return boolReturn;
    }

    /**
     * Passing no recorded id means a delete of an already queued expense removes the pending rows
     * and adds nothing.
     */
    public boolean AddRecordedExpenseAction(long internalItemID, int syncAction){
        return AddRecordedExpenseAction(internalItemID, null, syncAction);
    }

    public boolean AddRecordedExpenseAction(long internalItemID, Integer recordedID, int syncAction){

        syncLock.lock();
        boolean boolReturn=false;

        try{

            if(syncAction == SyncObject.TYPE_EXPENSE_INSERT ||
                    syncAction == SyncObject.TYPE_EXPENSE_EDIT ||
                    syncAction == SyncObject.TYPE_EXPENSE_DELETE){

                // Any of 10, 11 and 12 is skipped when the item is already queued. Action 12 then
                // removes the queued rows, and still adds its row when there is a recorded id above
                // 0 (the server has the expense; an unsent one is stored with 0).
                if(!IsItemInQueueStatus(internalItemID))
                {
                    ContentValues values = new ContentValues();
                    values.put("internalitem_id", internalItemID);
                    values.put("recorded_id", recordedID);

                    boolReturn = addAction(values, syncAction);
                }
                else
                {
                    if(syncAction == SyncObject.TYPE_EXPENSE_DELETE) {
                        try {
                            DatabaseHelper.getInstance(context).Delete("TBLSYNC", "internalitem_id = %d", internalItemID);

                            boolReturn = true;

                            if (recordedID != null && recordedID > 0) {
                                ContentValues values = new ContentValues();
                                values.put("internalitem_id", internalItemID);
                                values.put("recorded_id", recordedID);

                                boolReturn = addAction(values, syncAction);
                            }

                        } catch (SQLiteException e) {
                            boolReturn = false;
                        }
                    }
                }
            }

        }catch(Exception e){
            LogUtils.LogWtf("Failure adding AddRecordedExpenseAction: " + e.getMessage());
        }finally{
            syncLock.unlock();
        }

        return boolReturn;
    }

    /**
     * Accepts the attachment upload, download and delete codes listed below. IsItemInQueueStatus
     * also looks at TBLATTACHMENTUPLOADQUEUE, so an item waiting there blocks a new row as well.
     */
    public boolean AddAttachmentAction(long internalItemID, int syncAction){

        syncLock.lock();
        boolean boolReturn=false;

        try{

            if(syncAction == SyncObject.TYPE_RECORDEDATTACHMENT_DELETE ||
                    syncAction == SyncObject.TYPE_RECORDEDATTACHMENT_DOWNLOAD ||
                    syncAction == SyncObject.TYPE_RECORDEDATTACHMENT_UPLOAD ||
                    syncAction == SyncObject.ServiceScheduleAttachmentDownload ||
                    syncAction == SyncObject.ProductAttachmentDownload ||
                    syncAction == SyncObject.AppointmentAttachmentDownload ||
                    syncAction == SyncObject.TYPE_EXTERNALTASK_ATTACHMENT_DOWNLOAD ||
                    syncAction == SyncObject.TYPE_EXTERNALTASK_ATTACHMENT_UPLOAD ||
                    syncAction == SyncObject.ServiceContractAttachmentDownload){

                            // One pending row per item: a second download or upload for a queued
                            // item is dropped and false is returned.
                            if(!IsItemInQueueStatus(internalItemID))
                            {
                                ContentValues values = new ContentValues();
                                values.put("internalitem_id", internalItemID);

                                boolReturn = addAction(values, syncAction);
                            }
                            else
                            {
                                // Only the delete clears the item's TBLSYNC rows; the attachment
                                // upload queue is not touched here.
                                if(syncAction == SyncObject.TYPE_RECORDEDATTACHMENT_DELETE) {
                                    try {
                                        DatabaseHelper.getInstance(context).Delete("TBLSYNC", "internalitem_id = %d", internalItemID);

                                        boolReturn = true;

                                    } catch (SQLiteException e) {
                                        LogUtils.LogWtf("Failure deleting internalitem_id sync action (" + Integer.toString(syncAction) + ") : " + e.getMessage());
                                        boolReturn = false;
                                    }
                                }
                            }
        }

        }catch(Exception e){
            LogUtils.LogWtf("Failure adding AddAttachmentAction: " + e.getMessage());
        }finally{
            syncLock.unlock();
        }

        return boolReturn;
    }

    /**
     * Adds a form action (23 or 24) to the general TBLSYNC table.<br>
     * If the item was already in queue, action 24 removes it from the queue and action 23 does nothing.
     * @param internalItemID
     * @param syncAction
     * @return true when the action was queued or the queued item was removed, false otherwise
     */
    public boolean AddFormAction(long internalItemID, int syncAction) {
        syncLock.lock();
        LogUtils.LogWtf("[SyncAdapter][AddFormAction] Called with action " + syncAction);
        boolean boolReturn = false;

        try {
            // Only actions 24 and 23 are supported for a RecordedForm
            if (syncAction == SyncObject.TYPE_RECORDEDFORM_DELETE
                    || syncAction == SyncObject.TYPE_RECORDEDFORM_INSERT) {

                // If the form was not in queue yet, go ahead and insert the item.
                if (!IsItemInQueueStatus(internalItemID)) {
                    LogUtils.LogSyncDebug("[SyncAdapter][AddFormAction] Item was not in queue yet");
                    ContentValues values = new ContentValues();
                    values.put("internalitem_id", internalItemID);

                    boolReturn = addAction(values, syncAction);
                }
                else { // Item was already in queue
                    if (syncAction == SyncObject.TYPE_RECORDEDFORM_DELETE) {
                        LogUtils.LogSyncDebug("[SyncAdapter][AddFormAction] Deleting form from queue");
                        try {
                            // Removes all of the item's TBLSYNC rows, so a form created and then
                            // deleted before sending leaves nothing to send.
                            DatabaseHelper.getInstance(context).Delete("TBLSYNC", "internalitem_id = %d", internalItemID);
                            boolReturn = true;

                        } catch (SQLiteException e) {
                            LogUtils.LogWtf("[SyncAdapter][AddFormAction] Failure deleting internalitem_id sync action (" + syncAction + ") : " + e.getMessage(), e);
                            boolReturn = false;
                        }
                    } else {
                        // Item was already in queue with action 23, nothing is done
                        LogUtils.LogError("[SyncAdapter][AddFormAction] Item was already in queue! ");
                    }
                }
            } else {
                LogUtils.LogWtf("[SyncAdapter][AddFormAction] Unsupported action " + syncAction);
            }

        } catch (Exception e) {
            LogUtils.LogWtf("[SyncAdapter][AddFormAction] Failure adding AddFormAction: " + e.getMessage(), e);
        } finally {
            syncLock.unlock();
        }

        return boolReturn;
    }

    /**
     * Lets addAction draw a fresh sync id from NewSyncId.
     */
    private boolean addAction(ContentValues values, int syncAction){
        return addAction(values, syncAction, null);
    }

    /**
     * Fills the shared columns and inserts one TBLSYNC row, then broadcasts a request to handle
     * sync items. Callers must hold syncLock, since the sync id is read as max+1 before the
     * insert. A SQLiteException on insert still broadcasts and returns false; a missing employee
     * or contract (NullPointerException) or a failed id lookup returns false at once, with no
     * broadcast.
     */
    private boolean addAction(ContentValues values, int syncAction, Integer arg_syncId){

        boolean boolReturn=true;
        
        try{
        	// Tags the row with the employee's current contract, which GetBasicWCFUserData can map
        	// back to login data for that employee.
        	int contractID = ((Global)context.getApplicationContext()).getEmployee().getCurrentContract().getID();
        	values.put("sync_id", (arg_syncId != null) ? arg_syncId : NewSyncId());
            values.put("sync_action", syncAction);
            values.put("sync_status", STATUS_QUEUED);
            // GetAlLItemsInQueue orders the queue by this text value, so rows come back oldest
            // first.
            values.put("sync_timestamp", DateTime.FormatDateTime(DateTime.CurrentDateTimePrecise()));
            values.put("employeecontract_id", contractID);

            DatabaseHelper.getInstance(context).Insert("TBLSYNC", values);

        }catch(SQLiteException e){
            LogUtils.LogWtf("Failure inserting sync action (" + Integer.toString(syncAction) +") : " + e.getMessage(), e);
            boolReturn=false;
        }catch(DataException e){
            LogUtils.LogWtf(e.getMessage(), e);
            return false;
        }catch(NullPointerException e)
        {
            LogUtils.LogWtf(e.getMessage(), e);
            return false;
        }

        LogUtils.LogSyncDebug("[SyncAdapter][addAction] Broadcasting REQUESTHANDLESYNCITEMS");
        // setPackage limits delivery of the broadcast to receivers inside this app.
        Intent intentUpdates=new Intent("mch.careware.android.Broadcast.Sync:HanldeSync").setPackage(context.getPackageName());
        context.sendBroadcast(intentUpdates);
        LogUtils.LogSyncDebug("[SyncAdapter][addAction] Broadcasted REQUESTHANDLESYNCITEMS");

        return boolReturn;
    }

    /**
     * Static and uses the default DatabaseHelper instance. Returns every TBLSYNC row, whatever its
     * status, oldest timestamp first. On an error it logs and returns the rows read so far, so an
     * empty list can also mean a failed query.
     */
    public static List<SyncItemQueueModel> GetAlLItemsInQueue(){

        List<SyncItemQueueModel>items = new ArrayList<SyncItemQueueModel>();
        Cursor cursor = null;

        try{

            cursor = DatabaseHelper.getInstance().Select("SELECT sync_id AS SyncId, " +
                                                            "internalitem_id AS InternalItemId, " +
                                                            "appointment_id AS AppointmentId, " +
                                                            "recorded_id AS RecordedId, " +
                                                            "sync_action AS SyncAction, " +
                                                            "sync_status AS SyncStatus, " +
                                                            "sync_result_code AS SyncResultCode, " +
                                                            "sync_timestamp AS SyncTimestamp, " +
                                                            "employeecontract_id AS EmployeeContractId " +
                                                            "FROM TBLSYNC ORDER BY sync_timestamp ASC ");

            while (cursor.moveToNext()) {
                SyncItemQueueModel item = new SyncItemQueueModel();

                item.setSyncId(cursor.getLong(0)); //SyncId

                item.setInternalItemId(cursor.getLong(1)); //InternalItemId

                // Nullable columns are checked first so the model's fields stay unset for NULL
                // values.
                if(!cursor.isNull(2)) //AppointmentId
                    item.setAppointmentId(cursor.getString(2));

                if(!cursor.isNull(3)) //RecordedId
                    item.setRecordedId(cursor.getString(3));

                if(!cursor.isNull(4)) //SyncAction
                    item.setSyncAction(cursor.getInt(4));

                if(!cursor.isNull(5)) //SyncStatus
                    item.setSyncStatus(cursor.getInt(5));

                //SyncResultCode - Might be null
                item.setSyncResultCode(cursor.getString(6));

                //SyncTimestamp
                item.setSyncTimestamp(cursor.getString(7));

                //EmployeeContractId
                item.setEmployeeContractId(cursor.getString(8));


                items.add(item);
            }

        }catch(Exception e){
            LogUtils.LogError("Exception in GetAlLItemsInQueue", e);
        }finally{
            if(cursor != null)
                cursor.close();
        }

        return items;
    }

    /**
     * Reports whether the item still has work pending. A TBLSYNC row counts when its status is
     * STATUS_QUEUED and its result code passes the filter; for example a result code of 1 or NULL
     * counts, while 2 does not. When no such row exists, the attachment upload queue is checked as
     * well.
     */
    public boolean IsItemInQueueStatus(long internalID) {
        boolean boolReturn = false;

        Cursor cursor = null;
        Cursor localCursor = null;

        try {

            // Both values are formatted in as integers through %d.
            cursor = DatabaseHelper.getInstance(context).Select("SELECT sync_status FROM TBLSYNC WHERE sync_status = %d AND internalitem_id = %d AND ((IFNULL(sync_result_code, 0) <= 0 AND IFNULL(sync_result_code, 0) NOT BETWEEN -12 AND -14) OR sync_result_code = 1)", STATUS_QUEUED, internalID);

            boolReturn = cursor != null && cursor.moveToNext();

            if (boolReturn) {
                LogUtils.LogSyncDebug("[SyncAdapter][IsItemInQueueStatus] Item is in regular sync");
            } else {
                // Closes the first cursor early when it found nothing; the finally block closes
                // whichever cursors are still open.
                if (cursor != null) cursor.close();
                cursor = null;
            }

            if (!boolReturn) {
                // Runs only when TBLSYNC had no pending row. An upload-queue row counts while its
                // retry count is under 400 and its status is not FileNotFound; for example a row
                // at 399 retries still blocks new actions for the item.
                localCursor = DatabaseHelper.getInstance(context).Select("SELECT attachment_status FROM TBLATTACHMENTUPLOADQUEUE WHERE internalitem_id = %d AND attachment_retrycount < 400 and attachment_status <> %d ", internalID, AttachmentUploadResult.FileNotFound.getValue());

                boolReturn = localCursor != null && localCursor.moveToNext();

                if (boolReturn) {
                    LogUtils.LogSyncDebug("[SyncAdapter][IsItemInQueueStatus] Item is in attachments sync");
                } else {
                    LogUtils.LogSyncDebug("[SyncAdapter][IsItemInQueueStatus] Item is not in any sync");
                }
            }
        } finally {
            if (cursor != null) cursor.close();
            if (localCursor != null) localCursor.close();
        }

        return boolReturn;
    }

    /**
     * Same TBLSYNC test as in IsItemInQueueStatus, keyed on internal_attachment_id instead of the
     * internal item id and without the upload-queue check.
     */
    public boolean IsAttachmentInQueueStatus(String attachmentId){
        boolean boolReturn=false;
        
        Cursor cursor = null;
        
        try{
        
            cursor = DatabaseHelper.getInstance(context).Select("SELECT sync_status FROM TBLSYNC WHERE sync_status = %d AND internal_attachment_id = %s AND ((IFNULL(sync_result_code, 0) <= 0 AND IFNULL(sync_result_code, 0) NOT BETWEEN -12 AND -14) OR sync_result_code = 1)",STATUS_QUEUED,attachmentId);
            
            boolReturn = cursor != null && cursor.moveToNext();
        
        }finally{	
        	if(cursor != null) cursor.close();
        }
        
        return boolReturn;
    }

    /**
     * Returns true when no TBLSYNC row matches ISSYNCEMPTY. isEmpty starts as true, so an error
     * during the query also yields true after it is logged.
     */
    public boolean IsSyncEmpty(){
        boolean isEmpty = true;

        Cursor cursor = null;

        try{

            //	Build the parameters as a list of objects.
            Object[] parms = { SyncableStatusses };

            //	Query for a single pending sync item.
            cursor = DatabaseHelper.getInstance(context).Select(ISSYNCEMPTY, parms);

            isEmpty = !cursor.moveToNext();

        }catch(Exception e){
            LogUtils.LogError("[SyncAdapter] Error in IsSyncEmpty", e);
        }finally{
            if(cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return isEmpty;
    }

    /**
     * Returns null when no employee matches the contract or the query fails with a
     * SQLiteException.
     */
    public wcfUser GetBasicWCFUserData(int employeeContractID){

        wcfUser wcfReturn = null;

        Cursor results = null;
        try{

            results = DatabaseHelper.getInstance(context).Select(GETWCFUSER, employeeContractID);

            if(results.moveToNext()){
                // The password is handed over as a char array, as the wcfUser constructor takes
                // it.
                wcfReturn = new wcfUser(results.getString(0), results.getString(1).toCharArray());
            }
        }catch(SQLiteException e){
            LogUtils.LogError("[SyncAdapter] Error in GetBasicWCFUserData", e);
        }finally{
            if(results != null)
                results.close();

        }

        return wcfReturn;
    }
    
    /**
     * Delegates the connection check to the sync communication instance; it takes no lock and does
     * not look at the queue.
     */
    public boolean CanSync() {
        return CommunicationFactory.getSyncInstance((Global) context.getApplicationContext()).IsSafelyConnected();
    }

    /**
     * Picks the next item under syncLock, so it cannot interleave with an Add method's
     * check-then-insert. Errors are logged and give null.
     */
    public SyncObject<?> Next() {
        syncLock.lock();

        SyncObject<?> next = null;

        try {
            next = SyncObjectFactory.NextSyncItem(context);
        } catch (Exception e) {
            LogUtils.LogError("[SyncAdapter] Error in SyncObject Next", e);
        } finally {
            syncLock.unlock();
        }

        return next;
    }

    /**
     * Both delegates need an adapter built with a context, since only that constructor creates
     * updateAdapter.
     */
    public void UpdateSync(SyncObjectResult syncResult, int syncType){
        updateAdapter.UpdateSync(syncResult, syncType);
    }

    public boolean UpdateResultSource(SyncObjectResult syncResult, long internalItemId) {
        return updateAdapter.UpdateResultSource(syncResult, internalItemId);
    }

    /**
     * Removes the queue row and any external-task DTO stored under the same sync id. Errors are
     * logged and the lock is released in finally.
     */
    public void DeleteSyncItem(int syncID){
        try {
            LogUtils.LogSyncDebug("[SyncAdapter][DeleteSyncItem] Removing item from sync with syncId: : " + syncID);
            syncLock.lock();

            // The TBLSYNC row goes first; a failure there skips the DTO delete, since both run in
            // the same try.
            DatabaseHelper.getInstance(context).Delete("TBLSYNC", "sync_id = " + syncID);
            DatabaseHelper.getInstance(context).Delete("TBLEXTERNALTASKSYNCDTO", "sync_id = " + syncID);

        } catch (Exception e) {
            LogUtils.LogError("[SyncAdapter] Error in DeleteSyncItem with syncId : " + syncID, e);
        } finally {
            syncLock.unlock();
        }
    }

    /**
     * Returns exactly what IsSyncEmpty returns.
     */
    public boolean CheckSyncIsEmptyOrNotPending() {
        return IsSyncEmpty();
    }

    /**
     * Without a status the row's sync_status is set to NULL, which ISSYNCEMPTY counts as pending,
     * so the item stays in the queue.
     */
    public void UpdateSyncStatus(int syncId) {
        UpdateSyncStatusInDatabase(syncId, null);
    }

    public void UpdateSyncStatus(int syncId, int sync_status) {
        UpdateSyncStatusInDatabase(syncId, sync_status);
    }

    /**
     * Updates the single row with this sync id. sync_id is written back with its own value
     * alongside the status; errors are logged, not thrown.
     */
    private void UpdateSyncStatusInDatabase(int syncId, Integer sync_status) {
        try {
            SyncLock();
            ContentValues values = new ContentValues();
            // The key column is included in the values but matches the where clause, so it does
            // not change.
            values.put("sync_id", syncId);
            if (sync_status == null) {
                values.putNull("sync_status");
            } else {
                values.put("sync_status", sync_status);
            }
            DatabaseHelper.getInstance(GetContext()).Update("TBLSYNC", values, "sync_id = %d", syncId);
        } catch (Exception e) {
            LogUtils.LogError("[SyncAdapter] Error in UpdateSyncStatusInDatabase for syncId " + syncId, e);
        } finally {
            SyncUnlock();
        }
    }

    /**
     * Stores a result code for one row. IsItemInQueueStatus and ISSYNCEMPTY read this column to
     * decide whether the row is still pending; for example a queued row with code 1 stays pending.
     */
    public void UpdateSyncResult(int syncId, int sync_result_code) {
        try {
            SyncLock();
            ContentValues values = new ContentValues();
            values.put("sync_id", syncId);
            values.put("sync_result_code", sync_result_code);
            DatabaseHelper.getInstance(GetContext()).Update("TBLSYNC", values, "sync_id = %d", syncId);
        } catch (Exception e) {
            LogUtils.LogError("[SyncAdapter] Error in UpdateSyncResult for syncId " + syncId, e);
        } finally {
            SyncUnlock();
        }
    }

    /**
     * Builds an adapter on the global context for static callers.
     */
    public static void CancelSyncForInternal(long internalItemID){
        new SyncAdapter(Global.getGlobalApplicationContext()).CancelSync(internalItemID);
    }

    private void CancelSync(long internalItemID){
        try{

            // Takes the shared lock like the other writers; errors from the delete are dropped
            // without a log entry, so callers get no failure signal.
            SyncLock();
            DatabaseHelper.getInstance().Delete("TBLSYNC", "sync_id = %d", internalItemID);

        }catch(Exception e){

        }finally{
            SyncUnlock();
        }
    }
}
