/*
 * Stores form data from the sync service in the local tables Forms, RecordedForms, ServiceForms,
 * ServiceContractForms and ServiceScheduleForms, and queues locally changed recorded forms for
 * upload. Each Set* method follows the same pattern: BeginTransaction, write rows, replace the
 * agenda hash through AgendaHashAdapter, TransactionComplete, and EndTransaction in a finally
 * block. For blueprints and recorded forms, the server's ModifiedOn and whether the file is
 * already on disk (FormFileUtils) decide the DownloadState written to each row.
 * AddRecordedFormToSync and DeleteRecordedFormToSync write or mark rows and then hand an internal
 * item id to SyncAdapter.AddFormAction. Download state changes and queue additions end with a
 * broadcast limited to this app's package: FORMUPDATED for blueprints and FORMRECORDEDUPDATED for
 * recorded forms.
 */
package mch.careware.android.Adapter.Forms;

import HelpLine.Forms.FormFileUtils;

import android.content.ContentValues;
import android.content.Intent;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import mch.careware.android.Adapter.AgendaHashAdapter;
import mch.careware.android.Adapter.RecordedAdapter;
import mch.careware.android.Classes.Recorded;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Global;
import mch.careware.android.Sync.SyncAdapter;
import mch.careware.android.Utils.CSVHelper;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.ViewModels.Forms.FormDownloadState;
import mch.careware.android.ViewModels.Forms.InternalFormModel;
import mch.careware.android.ViewModels.Forms.InternalRecordedFormModel;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormAdapter
{
    /**
     * Broadcast action sent by FireUpdateForms(false), which the blueprint download-state updates
     * call; receivers must register for this exact string.
     */
    public static final String FORMUPDATED = "mch.careware.android.Broadcast.FormAdapter:FormUpdated";
    /**
     * Broadcast action sent by FireUpdateForms(true), which is called after a recorded form is
     * queued or its download state changes.
     */
    public static final String FORMRECORDEDUPDATED = "mch.careware.android.Broadcast.FormAdapter:FormRecordedUpdated";

    /**
     * Store the blueprint of a form to be used later is combination with a recorded form
     * @param toSyncForms The forms (their blueprint) that need to be put in the database.
     * @param agendaDate The date of the agenda that these forms are a part of
     * @param idPerson The agenda idPerson for whom these forms where retrieved
     * @param hash The hash that indicates if the service to get the forms ran correctly
     * @return True if the forms have been set un the database
     */
    public static boolean SetForms(JSONArray toSyncForms, Date agendaDate, int idPerson, String hash)
    {
        // Stays false unless the try block reaches TransactionComplete; any exception on the way
        // is logged and this false is returned.
        boolean res = false;

        DatabaseHelper db = DatabaseHelper.getInstance();
        // Wall-clock start time, used only for the debug timing log at the end.
        long startTime = new Date().getTime();
        SyncAdapter syncAdapter = new SyncAdapter();
        // Hash bookkeeping is scoped to this person and agenda date, so hashes stored for other
        // agendas are not touched.
        AgendaHashAdapter agendaHashAdapter = new AgendaHashAdapter(idPerson, agendaDate);

        try
        {
            //Start db transaction
            db.BeginTransaction();

            // A null or empty array skips the upsert loop, but the hash is still replaced and the
            // cleanup still runs, so an empty reply is recorded as a completed sync.
            if(!JSONUtils.isNullOrEmpty(toSyncForms))
            {
                List<UUID>  newFormsToDownload = new ArrayList<>();

                for(int i = 0; i <  toSyncForms.length(); i++)
                {
                    JSONObject toSyncObject =  toSyncForms.optJSONObject(i);

                    // The values include a ReferencedOn stamp of the current UTC time, so every
                    // form in this reply has its reference time renewed, whether its row is
                    // updated or inserted.
                    ContentValues values = GetContentValues(toSyncObject);

                    // A malformed Id string makes UUID.fromString throw, which aborts the whole
                    // batch through the catch below.
                    UUID serverId = UUID.fromString(JSONUtils.getString(toSyncObject, "Id"));
                    // Falls back to the current time when ModifiedOn is blank; see
                    // getModifiedDate.
                    Date modifiedOn = getModifiedDate(toSyncObject);

                    InternalFormModel existingForm = FormReadAdapter.GetFormById(serverId);

                    // Decides whether the definition file must be fetched, and sets the
                    // DownloadState written to the row to match.
                    boolean downloadForm;

                    //If form already exists
                    if(existingForm != null)
                    {
                        //If the existing is completely modified OR we don't have the form definition file downloaded yet
                        if(existingForm.IsModified(modifiedOn) || !HasDownloadedForm(serverId))
                        {
                            downloadForm = true;
                            // Scheduled is stored so the row's state reflects that the definition
                            // file still has to be fetched.
                            values.put("DownloadState",FormDownloadState.Scheduled.getValue());
                        }
                        else
                        {
                            downloadForm = false;

                            // This branch runs only when the check above found the file, so the
                            // lookup is repeated; Downloaded is written only if the file is still
                            // there, and otherwise the stored state is left unchanged.
                            if(HasDownloadedForm(serverId))
                            {
                                values.put("DownloadState",FormDownloadState.Downloaded.getValue());
                            }
                        }

                        // The update is keyed by the server Id; columns not in values, such as a
                        // DownloadState left out above, keep their stored value.
                        db.Update("Forms",values,"Id = %s",serverId.toString());
                    }
                    else
                    {
                        // A new row whose definition file already exists on disk is stored as
                        // Downloaded and no fetch is scheduled.
                        downloadForm = !HasDownloadedForm(serverId);

                        FormDownloadState downloadState = downloadForm ? FormDownloadState.Scheduled : FormDownloadState.Downloaded;
                        values.put("DownloadState", downloadState.getValue());

                        db.Insert("Forms", values);
                    }

                    //If the form is certainly modified or we don't have a file for the not downloaded forms
                    if(downloadForm)
                    {
                        newFormsToDownload.add(serverId);
                    }
                }
            }

            //Delete the old formhashes for this agenda
            agendaHashAdapter.DeleteHashes("Forms");

            //Store the new formhash for this agenda
            agendaHashAdapter.SetHash("Forms",hash);

            //Clean up forms that aren't used anymore
            CleanUpNotUsedForms(db);

            //Complete db transaction
            db.TransactionComplete();
            // Set only after TransactionComplete, so a true return means every row, the hash and
            // the cleanup went through without an exception.
            res = true;
        }
        catch (Exception e)
        {
            // The exception is swallowed after logging; the caller only sees the false result.
            LogUtils.LogError(e.getMessage(),e);
        }
        finally
        {
            // Runs on both success and failure, so the transaction opened above is always closed.
            db.EndTransaction();
        }

        long stopTime = new Date().getTime();
        // Elapsed milliseconds; for example, a start of 1000 and a stop of 1250 log "250ms".
        long totalTime = (stopTime - startTime);

        LogUtils.LogDebug("SetForms data completed: " + totalTime + "ms");

        return res;
    }

    /**
     * Store the information of a recorded form to be completed at a later time
     * @param toSyncForms The internal form blueprint id, with information if the form is modified and the internalFormId that the recorded form belong to
     * @param userCode The user code used to retrieve the bluerpints to sync to the app
     * @param date The date used to retrieve the bluerpints to sync to the app
     * @param agendaId The people id used to retrieve the bluerpints to sync to the app
     * @return true if the forms have been set un the database
     */
    public static boolean SetRecordedForms(JSONArray toSyncForms, String userCode, Date date, int agendaId, String hash)
    {
        // Same success flag as in SetForms: it is true only once TransactionComplete has run.
        boolean result = false;

        DatabaseHelper db = DatabaseHelper.getInstance();
        long startTime = new Date().getTime();
        SyncAdapter syncAdapter = new SyncAdapter();
        // Hashes are scoped to agendaId and date; userCode is only used for the file checks.
        AgendaHashAdapter agendaHashAdapter = new AgendaHashAdapter(agendaId, date);

        try
        {
            //Start db transaction
            db.BeginTransaction();

            // A non-empty reply upserts rows and then removes local recorded forms found by the
            // id-based lookup. An empty reply takes the else branch, which asks for the forms to
            // delete without an id list.
            if (!JSONUtils.isNullOrEmpty(toSyncForms))
            {
                List<UUID> downloadRecordedFormList = new ArrayList<>();
                // Collects the server Id of every entry in this reply, whether or not it needs a
                // download, so the delete lookup receives the full set of ids the server still
                // sends.
                List<UUID> serverIdsList = new ArrayList<>();

                for (int i = 0; i < toSyncForms.length(); i++)
                {
                    JSONObject toSyncObject = toSyncForms.optJSONObject(i);

                    // Carries Id, Name, RecordedId, RecordedClassicId and ModifiedOn only;
                    // DownloadState, InternalFormId and internalitem_id are added by the branches
                    // below.
                    ContentValues values = GetContentValuesRecordedForm(toSyncObject);

                    UUID serverId = UUID.fromString(JSONUtils.getString(toSyncObject, "Id"));
                    Date modifiedOn = getModifiedDate(toSyncObject);

                    // Matches the reply entry to a local row by its server Id.
                    InternalRecordedFormModel existingForm = FormReadAdapter.GetRecordedFormById(serverId);

                    boolean downloadForm;

                    if (existingForm != null)
                    {
                        //If the existing is completely modified OR we don't have the form definition file downloaded yet
                        if(existingForm.IsModified(modifiedOn) || !HasDownloadedRecordedForm(serverId, existingForm.getInternalFormId(), userCode))
                        {
                            downloadForm = true;
                            values.put("DownloadState",FormDownloadState.Scheduled.getValue());
                        }
                        else
                        {
                            // No DownloadState is put here, so the update keeps the state already
                            // stored.
                            downloadForm = false;
                        }

                        //Save classic id if it is set
                        if(!toSyncObject.isNull("RecordedClassicId"))
                        {
                            // The server's classic recorded id is mapped to the local recorded
                            // item; the link is written only when a match exists, otherwise the
                            // stored RecordedInternalItemId stays as it is.
                            Long recordedInternalItemId = RecordedAdapter.GetInternalItemId(toSyncObject.getInt("RecordedClassicId"));
                            if(recordedInternalItemId != null)
                                values.put("RecordedInternalItemId", recordedInternalItemId);
                        }

                        // The update is keyed by server Id; InternalFormId and internalitem_id are
                        // not in values, so they keep the values set when the row was first
                        // inserted.
                        db.Update("RecordedForms", values,"Id = %s", serverId.toString());
                    }
                    else
                    {
                        // A new local InternalFormId is generated here. It is used both for the
                        // content-file check and as the stored column, so later file lookups and
                        // deletes use the same id.
                        UUID internalFormId = UUID.randomUUID();

                        downloadForm = !HasDownloadedRecordedForm(serverId, internalFormId, userCode);

                        // Each new row gets a fresh internal id from the "RecordedForm" sequence,
                        // which AddRecordedFormToSync draws from as well.
                        long internalId = syncAdapter.NewInternalId("RecordedForm");
                        values.put("internalitem_id", internalId);
                        FormDownloadState downloadState = downloadForm ? FormDownloadState.Scheduled : FormDownloadState.Downloaded;
                        values.put("DownloadState", downloadState.getValue());
                        values.put("InternalFormId", internalFormId.toString());

                        //Save classic id if it is set
                        if(!toSyncObject.isNull("RecordedClassicId"))
                        {
                            // Same classic-id mapping as in the update branch, applied to the new
                            // row.
                            Long recordedInternalItemId = RecordedAdapter.GetInternalItemId(toSyncObject.getInt("RecordedClassicId"));
                            if(recordedInternalItemId != null)
                                values.put("RecordedInternalItemId", recordedInternalItemId);
                        }

                        db.Insert("RecordedForms", values);
                    }

                    if (downloadForm)
                    {
                        //If the record doesn't exist or we may get a new version
                        downloadRecordedFormList.add(serverId);
                    }

                    // Added for every entry, including those that need no download, so none of
                    // them is taken as a candidate for deletion.
                    serverIdsList.add(serverId);
                }

                //Check for items to delete
                List<InternalRecordedFormModel> recordedFormListToDelete = FormReadAdapter.GetRecordedFormsToDelete(serverIdsList);
                // Deletes run inside the same transaction as the upserts, so a failure here also
                // ends with a false result.
                DeleteRecordedForms(db, recordedFormListToDelete);
            }
            else
            {
                //Check for items to delete
                List<InternalRecordedFormModel> recordedFormListToDelete = FormReadAdapter.GetRecordedFormsToDelete();
                // With nothing in the reply, the lookup is called without ids to find the local
                // recorded forms to remove.
                DeleteRecordedForms(db, recordedFormListToDelete);
            }

            //Delete the old formhashes for this agenda
            agendaHashAdapter.DeleteHashes("RecordedForms");

            //Store the new formhash for this agenda
            agendaHashAdapter.SetHash("RecordedForms",hash);

            //Complete db transaction
            db.TransactionComplete();

            // True only after TransactionComplete.
            result = true;
        }
        catch (Exception e)
        {
            LogUtils.LogError(e.getMessage(),e);
        }
        finally
        {
            db.EndTransaction();
        }

        long stopTime = new Date().getTime();
        long totalTime = (stopTime - startTime);

        LogUtils.LogDebug("SetRecordedForms data completed: " + totalTime + "ms");

        return result;
    }

    /**
     * For each form, removes the row and the files stored under both its InternalFormId and its
     * server Id, because the content-file check takes both ids.
     */
    private static void DeleteRecordedForms(DatabaseHelper db, List<InternalRecordedFormModel> recordedFormListToDelete)
    {
        for (InternalRecordedFormModel recordedForm : recordedFormListToDelete)
        {
            // Rows are matched on InternalFormId, which AddRecordedFormToSync and SetRecordedForms
            // both set, so rows without a server Id are matched too.
            db.Delete("RecordedForms", "InternalFormId = %s", recordedForm.getInternalFormId());

            //Delete the accompanying file
            FormFileUtils.DeleteForm(recordedForm.getInternalFormId(),true);

            FormFileUtils.DeleteForm(recordedForm.getId(),true);
        }
    }

    private static void CleanUpNotUsedForms(DatabaseHelper db)
    {
        // Default age passed to the cleanup, in days.
        int numberOfDays = 15;

        CleanUpNotUsedForms(db, numberOfDays);
    }

    /**
     * Errors are logged and swallowed, so a cleanup failure does not abort the SetForms
     * transaction; rows deleted before the failure remain part of that transaction.
     */
    private static void CleanUpNotUsedForms(DatabaseHelper db, int numberOfDays)
    {
        try
        {
            List<InternalFormModel> notUsedFormList = FormReadAdapter.GetNotUsedForms(numberOfDays);

            for (InternalFormModel notUsedForm : notUsedFormList)
            {
                // Each row is deleted first, then the definition file with the same id.
                db.Delete("Forms", "Id = %s", notUsedForm.getId().toString());

                //Delete the accompanying file
                FormFileUtils.DeleteForm(notUsedForm.getId());
            }
        }
        catch (Exception e)
        {
            LogUtils.LogError("Error cleaning up Not Used Forms", e);
        }
    }

    /**
     * Returns the parsed ModifiedOn in local time, or the current time when the value is missing
     * or blank. A ParseException propagates to the caller's catch and fails the whole batch.
     */
    private static Date getModifiedDate(JSONObject toSyncObject) throws ParseException {
        Date currentDate = DateTime.Now();

        String modifiedOnString = JSONUtils.optString(toSyncObject, "ModifiedOn");

        if(!StringUtils.IsNullOrWhiteSpace(modifiedOnString))
        {
            currentDate = DateTime.ParseDateTimeToLocal(modifiedOnString);
        }

        return currentDate;
    }

    /**
     * Builds the Forms row. A JSONException stops filling at that point, is logged, and the values
     * collected so far are returned.
     */
    private static ContentValues GetContentValues(JSONObject formObject)
    {
        ContentValues res = new ContentValues();

        try
        {
            res.put("Id", JSONUtils.getString(formObject, "Id"));
            res.put("Name", JSONUtils.getString(formObject, "Name"));
            // State defaults to 0 when it is missing.
            res.put("State", JSONUtils.optInt(formObject, "State", 0));

            // Both a JSON null and a missing key are stored as SQL NULL.
            if(!formObject.isNull("CreatedOn"))
                res.put("CreatedOn", DateTime.ConvertDateTimeToLocalString(formObject.getString("CreatedOn")) );
            else
                res.putNull("CreatedOn");

            if(!formObject.isNull("ModifiedOn"))
                res.put("ModifiedOn", DateTime.ConvertDateTimeToLocalString(formObject.getString("ModifiedOn")));
            else
                res.putNull("ModifiedOn");

            // ReferencedOn is the current time, converted to UTC and formatted.
            res.put("ReferencedOn", DateTime.FormatDateTime(DateTime.ConvertDateToUtc(new Date())));
        }
        catch (JSONException e)
        {
            LogUtils.LogError("[FormAdapter] Error in GetContentValues: ", e);
        }

        return res;
    }

    /**
     * Builds the server-side columns of a RecordedForms row; callers add DownloadState,
     * InternalFormId and internalitem_id themselves.
     */
    private static ContentValues GetContentValuesRecordedForm(JSONObject formRecordedObject)
    {
        ContentValues res = new ContentValues();

        try
        {
            res.put("Id", JSONUtils.getString(formRecordedObject, "Id"));
            res.put("Name", JSONUtils.getString(formRecordedObject, "Name"));

            if(!formRecordedObject.isNull("RecordedId"))
                res.put("RecordedId", formRecordedObject.getString("RecordedId"));
            else
                res.put("RecordedId", (String) null);

            // The classic id is stored as an int, or as NULL through a typed null so the right
            // ContentValues overload is chosen.
            if(!formRecordedObject.isNull("RecordedClassicId"))
                res.put("RecordedClassicId", formRecordedObject.getInt("RecordedClassicId"));
            else
                res.put("RecordedClassicId", (Integer) null);

            if(!formRecordedObject.isNull("ModifiedOn"))
                res.put("ModifiedOn", DateTime.ConvertDateTimeToLocalString(formRecordedObject.getString("ModifiedOn")));
            else
                res.putNull("ModifiedOn");
        }
        catch (JSONException e)
        {
            LogUtils.LogError("[FormAdapter] Error in GetContentValuesRecordedForm: ", e);
        }

        return res;
    }

    /**
     * Add a recorded form to the synchronization queue
     * @param internalRecordedFormModel The recorded form model to add to the queue
     * @return Result of the operation
     */
    public static boolean AddRecordedFormToSync(InternalRecordedFormModel internalRecordedFormModel, int syncAction)
    {
        // Inserts a new RecordedForms row for a local form under a new internal id, queues it with
        // action code 23 and broadcasts the recorded update. It returns true even if queuing
        // fails, and false only when an exception is thrown.
        try
        {
            LogUtils.LogSyncDebug("[FormAdapter][AddRecordedFormToSync] Adding recorded form to sync");
            DatabaseHelper db = DatabaseHelper.getInstance();

            SyncAdapter syncAdapter = new SyncAdapter();

            // The internal id is drawn before the row is built because it is both the row's
            // internalitem_id and the key passed to AddFormAction, which ties the queue entry to
            // this row.
            long internalId = syncAdapter.NewInternalId("RecordedForm");
            LogUtils.LogSyncDebug("[FormAdapter][AddRecordedFormToSync] Internal id created: " + internalId);

            // Only when the classic id is null or 0 and RecordedId is also null does it look up
            // TBLRECORDED by RecordedInternalItemId; the model is changed so the value found ends
            // up in the row.
            if((internalRecordedFormModel.getRecordedClassicId() == null || internalRecordedFormModel.getRecordedClassicId() == 0) &&
                internalRecordedFormModel.getRecordedId() == null)
            {
                LogUtils.LogSyncDebug("[FormAdapter][AddRecordedFormToSync] RecordedClassicId is null, trying to get RecordedClassicId from TBLRECORDED");
                // Try to get the recorded classic id from TBLRECORDED.
                Recorded recorded = RecordedAdapter.getRecorded(Global.getGlobalApplicationContext(), internalRecordedFormModel.getRecordedInternalItemId());

                if(recorded != null)
                {
                    LogUtils.LogSyncDebug("[FormAdapter][AddRecordedFormToSync] Setting RecordedClassicId from TBLRECORDED");
                    internalRecordedFormModel.setRecordedClassicId(recorded.getRecorded_id());
                }
                else
                {
                    // If no recorded item is found, the error is logged and the row is still
                    // inserted with the classic id it had (null or 0).
                    LogUtils.LogError("[FormAdapter][AddRecordedFormToSync] no recorded classic id found: " + internalId);
                }
            }

            ContentValues values = new ContentValues();

            // Id is NULL for forms that have no server Id yet; such rows are found later through
            // InternalFormId.
            if (internalRecordedFormModel.getId() != null)
            {
                values.put("Id", internalRecordedFormModel.getId().toString());
            }
            else
            {
                values.putNull("Id");
            }

            values.put("internalitem_id", internalId);
            // InternalFormId must be non-null; a null throws here and the method returns false.
            values.put("InternalFormId", internalRecordedFormModel.getInternalFormId().toString());
            if(internalRecordedFormModel.getRecordedId() != null)
                values.put("RecordedId", internalRecordedFormModel.getRecordedId().toString());
            else
                values.putNull("RecordedId");

            if(internalRecordedFormModel.getRecordedClassicId() != null)
                values.put("RecordedClassicId", internalRecordedFormModel.getRecordedClassicId());
            else
                values.putNull("RecordedClassicId");

            values.put("RecordedInternalItemId", internalRecordedFormModel.getRecordedInternalItemId());

            values.put("Name", internalRecordedFormModel.getName());
            // ModifiedOn is stored converted to UTC and formatted.
            values.put("ModifiedOn", DateTime.FormatDateTime(DateTime.ConvertDateToUtc(internalRecordedFormModel.getModifiedOn())));
            // Unknown is replaced by Scheduled; any other state, for example Downloaded, is kept
            // as given.
            FormDownloadState formDownloadState = internalRecordedFormModel.getDownloadState() != FormDownloadState.Unknown ?
                    internalRecordedFormModel.getDownloadState() : FormDownloadState.Scheduled;
            values.put("DownloadState", formDownloadState.getValue());

            db.Insert("RecordedForms", values);

            // A queue failure is only logged; the method still broadcasts and returns true.
            if (!syncAdapter.AddFormAction(internalId, 23))
            {
                LogUtils.LogError("[FormAdapter][AddRecordedFormToSync][AddFormAction] Error failure to add to queue! result = false");
            }
            else
            {
                LogUtils.LogSyncDebug("[FormAdapter][AddRecordedFormToSync][AddFormAction] Successfully added to queue");
            }

            // Notifies recorded-form listeners that a new row exists.
            FireUpdateForms(true);
            return  true;
        }
        catch (Exception e)
        {
            LogUtils.LogError("[FormAdapter][AddRecordedFormToSync] Error adding form to sync: ", e);
            return false;
        }
    }

    public static boolean DeleteRecordedFormToSync(InternalRecordedFormModel internalRecordedFormModel)
    {
        // A null model returns false without touching the database.
        if(internalRecordedFormModel == null)
            return  false;

        boolean res;

        try
        {
            // Uses the server Id when there is one and falls back to InternalFormId;
            // UpdateRecordedFormDownloadState matches either column, so both find the row.
            UUID formIdToDelete = internalRecordedFormModel.getId() != null ? internalRecordedFormModel.getId(): internalRecordedFormModel.getInternalFormId();

            // This call logs its own errors and broadcasts, so only the queue result below decides
            // the return value.
            UpdateRecordedFormDownloadState(  formIdToDelete, FormDownloadState.Deleted);

            //Add delete action to sync queue
            SyncAdapter syncAdapter = new SyncAdapter();

            // Queues action code 24, keyed by the row's internal item id; the row itself stays in
            // the table, marked Deleted.
            res = syncAdapter.AddFormAction( internalRecordedFormModel.getInternalItemId(), 24);
        }
        catch (Exception ex)
        {
            LogUtils.LogError("[FormAdapter][DeleteRecordedFormToSync] ERROR DeleteRecordedFormToSync ", ex);

            return false;
        }

        return res;
    }

    /**
     * Builds a ServiceForms row; a JSONException is logged and the partly filled values are
     * returned.
     */
    private static ContentValues GetContentValuesServiceForm(JSONObject toSyncObject)
    {
        ContentValues res = new ContentValues();

        try
        {
            res.put("Id", JSONUtils.getString(toSyncObject, "Id"));
            res.put("ServiceId", JSONUtils.getString(toSyncObject, "ServiceId"));
            res.put("ServiceClassicId",  JSONUtils.getInteger(toSyncObject, "ServiceClassicId"));
        }
        catch (JSONException e)
        {
            LogUtils.LogError("[FormAdapter] Error in GetContentValuesServiceForm: ", e);
        }

        return res;
    }


    /**
     * Same pattern as GetContentValuesServiceForm, for the ServiceContractForms columns.
     */
    private static ContentValues GetContentValuesServiceContractForm(JSONObject toSyncObject)
    {
        ContentValues res = new ContentValues();

        try
        {
            res.put("Id", JSONUtils.getString(toSyncObject, "Id"));
            res.put("ServiceContractId", JSONUtils.getString(toSyncObject, "ServiceContractId"));
            res.put("ServiceContractClassicId", JSONUtils.getInteger(toSyncObject, "ServiceContractClassicId"));
        }
        catch (JSONException e)
        {
            LogUtils.LogError("[FormAdapter] Error in GetContentValuesServiceContractForm: ", e);
        }

        return res;
    }

    /**
     * Same pattern as GetContentValuesServiceForm, for the ServiceScheduleForms columns.
     */
    private static ContentValues GetContentValuesServiceScheduleForm(JSONObject toSyncObject)
    {
        ContentValues res = new ContentValues();

        try
        {
            res.put("Id", JSONUtils.getString(toSyncObject, "Id"));
            res.put("ServiceScheduleId", JSONUtils.getString(toSyncObject, "ServiceScheduleId"));
            res.put("ServiceScheduleClassicId", JSONUtils.getInteger(toSyncObject, "ServiceScheduleClassicId"));
        }
        catch (JSONException e)
        {
            LogUtils.LogError("[FormAdapter] Error in GetContentValuesServiceScheduleForm: ", e);
        }

        return res;
    }

    public static boolean SetServiceForms(JSONArray serviceForms, Date agendaDate, int agendaId, String hash)
    {
        // Full replace: the table is wiped and refilled from the reply inside one transaction, so
        // a failure part-way returns false.
        boolean result = false;

        DatabaseHelper db = DatabaseHelper.getInstance();
        long startTime = new Date().getTime();
        AgendaHashAdapter agendaHashAdapter = new AgendaHashAdapter(agendaId, agendaDate);

        try
        {
            db.BeginTransaction();

            //Delete all the old forms
            db.Clean("ServiceForms");

            // An empty reply leaves the table empty while the new hash is still stored.
            if (!JSONUtils.isNullOrEmpty(serviceForms))
            {
                for (int i = 0; i < serviceForms.length(); i++)
                {
                    JSONObject serviceForm = serviceForms.optJSONObject(i);

                    ContentValues contentValues = GetContentValuesServiceForm(serviceForm);

                    // Plain insert with no existence check, because the table was cleared above.
                    db.Insert("ServiceForms", contentValues);
                }
            }


            //Delete the old formhashes for this agenda
            agendaHashAdapter.DeleteHashes("ServiceForms");

            //Store the new formhash for this agenda
            agendaHashAdapter.SetHash("ServiceForms", hash);

            //Complete db transaction
            db.TransactionComplete();
            result = true;
        }
        catch (Exception e)
        {
            LogUtils.LogError(e.getMessage(), e);
        }
        finally
        {
            db.EndTransaction();
        }

        long stopTime = new Date().getTime();
        long totalTime = (stopTime - startTime);

        LogUtils.LogDebug("SetServiceForms data completed: " + totalTime + "ms");

        return result;
    }

    public static boolean SetServiceContractForms(JSONArray serviceContractForms, Date agendaDate,int agendaId, String hash)
    {
        // Same full-replace flow as SetServiceForms, applied to ServiceContractForms.
        boolean result = false;

        DatabaseHelper db = DatabaseHelper.getInstance();
        long startTime = new Date().getTime();
        AgendaHashAdapter agendaHashAdapter = new AgendaHashAdapter(agendaId, agendaDate);

        try
        {
            db.BeginTransaction();

            //Delete all the old forms
            db.Clean("ServiceContractForms");

            if (!JSONUtils.isNullOrEmpty(serviceContractForms))
            {
                for (int i = 0; i < serviceContractForms.length(); i++)
                {
                    JSONObject contractForm = serviceContractForms.optJSONObject(i);

                    ContentValues contentValues = GetContentValuesServiceContractForm(contractForm);

                    // Inserted without a lookup, because Clean emptied the table first.
                    db.Insert("ServiceContractForms", contentValues);
                }
            }

            //Delete the old formhashes for this agenda
            agendaHashAdapter.DeleteHashes("ServiceContractForms");

            //Store the new formhash for this agenda
            agendaHashAdapter.SetHash("ServiceContractForms", hash);

            //Complete db transaction
            db.TransactionComplete();
            result = true;
        }
        catch (Exception e)
        {
            LogUtils.LogError(e.getMessage(), e);
        }
        finally
        {
            db.EndTransaction();
        }

        long stopTime = new Date().getTime();
        long totalTime = (stopTime - startTime);

        LogUtils.LogDebug("SetServiceContractForms data completed: " + totalTime + "ms");

        return result;
    }

    public static boolean SetServiceScheduleForms(JSONArray serviceScheduleForms, Date agendaDate, int agendaId, String hash) {

        // Same full-replace flow as SetServiceForms, applied to ServiceScheduleForms.
        boolean result = false;

        DatabaseHelper db = DatabaseHelper.getInstance();
        long startTime = new Date().getTime();
        AgendaHashAdapter agendaHashAdapter = new AgendaHashAdapter(agendaId, agendaDate);

        try
        {
            db.BeginTransaction();

            //Delete all the old forms
            db.Clean("ServiceScheduleForms");

            if (!JSONUtils.isNullOrEmpty(serviceScheduleForms))
            {
                for (int i = 0; i < serviceScheduleForms.length(); i++)
                {
                    JSONObject serviceScheduleForm = serviceScheduleForms.optJSONObject(i);

                    ContentValues contentValues = GetContentValuesServiceScheduleForm(serviceScheduleForm);

                    // Inserted without a lookup, because Clean emptied the table first.
                    db.Insert("ServiceScheduleForms", contentValues);
                }
            }

            //Delete the old formhashes for this agenda
            agendaHashAdapter.DeleteHashes("ServiceScheduleForms");

            //Store the new formhash for this agenda
            agendaHashAdapter.SetHash("ServiceScheduleForms", hash);

            //Complete db transaction
            db.TransactionComplete();
            result = true;
        }
        catch (Exception e)
        {
            LogUtils.LogError(e.getMessage(), e);
        }
        finally
        {
            db.EndTransaction();
        }

        long stopTime = new Date().getTime();
        long totalTime = (stopTime - startTime);

        LogUtils.LogDebug("SetServiceScheduleForms data completed: " + totalTime + "ms");

        return result;
    }

    private static boolean HasDownloadedForm(UUID serverId)
    {
        // True when FormFileUtils finds a definition file for this server id.
        return FormFileUtils.FormDefinitionExists(serverId);
    }

    private static boolean HasDownloadedRecordedForm(UUID recordedFormServerId, UUID internalFormId, String userCode)
    {
        // Logs the server id, or "NULL" when it is null, before and after the content check to
        // help trace sync decisions.
        LogUtils.LogDebug("[FormAdapter][HasDownloadedRecordedForm] Called for " + (recordedFormServerId != null ? recordedFormServerId.toString() : "NULL") + ", ");
        // The check takes the server id, the local InternalFormId and the user code together, so a
        // file stored for another user does not count.
        boolean result = FormFileUtils.FormContentExists(recordedFormServerId, internalFormId, userCode);
        LogUtils.LogDebug("[FormAdapter][HasDownloadedRecordedForm] Called for " + (recordedFormServerId != null ? recordedFormServerId.toString() : "NULL") + " result: " + (result ? "Exists" : "Does not exist or is incorrect"));


        return result;
    }

    public static void UpdateFormDownloadState(UUID formserverId, FormDownloadState downloadState)
    {
        // Wraps one id in a list and delegates to the list overload.
        List<UUID> formServerIds = new ArrayList<>(1);
        formServerIds.add(formserverId);
        UpdateFormDownloadState(formServerIds,downloadState);
    }

    public static void UpdateFormDownloadState(List<UUID> formServerIds, FormDownloadState downloadState)
    {
        // Sets the same DownloadState on every listed Forms row; errors are logged, and the
        // blueprint broadcast fires in finally even if the update failed.
        DatabaseHelper db = DatabaseHelper.getInstance();
        try
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put("DownloadState", downloadState.getValue());

            // The ids are joined by CSVHelper and placed inside an IN (...) clause, so a single
            // update covers the whole list.
            db.Update("Forms", contentValues, String.format("Id IN (%s)", CSVHelper.CreateCSV(formServerIds)));
        }
        catch (Exception e)
        {
            LogUtils.LogError("[FormAdapter][UpdateFormDownloadState] Error while updating download state: ",e);
        }
        finally
        {
            FireUpdateForms();
        }
    }

    public static void UpdateRecordedFormDownloadState(UUID serverId, FormDownloadState downloadState)
    {
        // Wraps one id in a list and delegates to the list overload.
        List<UUID> serverIds = new ArrayList<>(1);
        serverIds.add(serverId);
        UpdateRecordedFormDownloadState(serverIds,downloadState);
    }

    public static void UpdateRecordedFormDownloadState(List<UUID> serverIds, FormDownloadState downloadState)
    {
        DatabaseHelper db = DatabaseHelper.getInstance();
        try
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put("DownloadState", downloadState.getValue());

            // %1$s inserts the same CSV twice, so one update matches rows by server Id or by
            // InternalFormId; a row inserted with a NULL Id is still found by its InternalFormId.
            db.Update("RecordedForms", contentValues, String.format("Id IN (%1$s) OR InternalFormId IN (%1$s)",CSVHelper.CreateCSV(serverIds)));
        }
        catch (Exception e)
        {
            LogUtils.LogError("[FormAdapter][UpdateRecordedFormDownloadState] Error while updating download state: ",e);
        }
        finally
        {
            // Always signals recorded-form listeners, even when the update failed.
            FireUpdateForms(true);
        }
    }

    public static void FireUpdateForms()
    {
        // Defaults to the blueprint broadcast.
        FireUpdateForms(false);
    }

    public static void FireUpdateForms(boolean fireRecorded)
    {
        Global globalContext = Global.getGlobalApplicationContext();
        // No broadcast is sent when the application context is not available.
        if(globalContext != null)
        {
            if(fireRecorded)
            {
                Intent intent = new Intent(FORMRECORDEDUPDATED);
                // setPackage limits delivery to receivers inside this app.
                intent.setPackage(globalContext.getPackageName());
                globalContext.sendBroadcast(intent);
            }
            else
            {
                Intent intent = new Intent(FORMUPDATED);
                intent.setPackage(globalContext.getPackageName());
                globalContext.sendBroadcast(intent);
            }

        }
    }
}
