/*
 * Builds SyncObjectExternalTaskDtoObject instances that each describe one change to an external
 * task for synchronisation, and can refill such an object from stored JSON. Each Create method
 * sets an action, the task id and the employee number, then only the fields that action carries,
 * marking each with its matching Specified flag. Dates pass through ConvertToUtc before they are
 * stored. FillSyncObjectExternalTaskDtoObject works the other way, reading a JSON string fetched
 * from ExternalTaskAdapter by list position.
 */
package mch.careware.android.Utils.ExternalTasks;

import java.text.ParseException;
import java.util.Date;
import java.util.UUID;

import mch.careware.android.Adapter.ExternalTasks.ExternalTaskAdapter;
import mch.careware.android.Classes.ExternalTasks.ExternalTaskState;
import mch.careware.android.Classes.ExternalTasks.ExternalTaskSyncAction;
import mch.careware.android.Classes.ExternalTasks.ExternalTaskUpdateModel;
import mch.careware.android.Global;
import mch.careware.android.Sync.SyncObjectExternalTaskDtoObject;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.ExternalTaskHelper;
import mch.careware.android.Utils.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for the ExternalTask SyncDto actions.
 */
public class ExternalTaskSyncDtoHelper {

    /**
     * Returns the current employee's number, or "-1" when the global application context or its
     * employee is missing, so a dto can still be built without an employee.
     */
    private static String GetEmployeeNumber() {
        Global global = Global.getGlobalApplicationContext();
        return (global != null && global.getEmployee() != null) ? global.getEmployee().getNumber() : "-1";
    }

    public static SyncObjectExternalTaskDtoObject CreateSyncDtoReserveObject(UUID id, Nullable<Date> actualStart) {
        // Check if we need to add the actual start datetime to the dto object.
        SyncObjectExternalTaskDtoObject dtoObject = new SyncObjectExternalTaskDtoObject();
        dtoObject.setAction(ExternalTaskSyncAction.Reserve);
        dtoObject.setExternalTaskId(id);
        dtoObject.setEmployeeNumber(GetEmployeeNumber());
        // The start is optional here. With a null or empty Nullable the Specified flag stays
        // unset, and only action, id and employee number are filled.
        if (actualStart != null && actualStart.hasValue()) {
            dtoObject.setActualStartSpecified(true);
            dtoObject.setActualStart(ConvertToUtc(actualStart));
        }
        return dtoObject;
    }

    /**
     * Unlike the reserve variant, the start is required here, and it also uses the Reserve action.
     * The two differ only in this one always flagging the start as specified. A null date gives a
     * null converted value while the flag is still true.
     */
    public static SyncObjectExternalTaskDtoObject CreateSyncDtoStartObject(UUID id, Date actualStart) {
        SyncObjectExternalTaskDtoObject dtoObject = new SyncObjectExternalTaskDtoObject();
        dtoObject.setAction(ExternalTaskSyncAction.Reserve);
        dtoObject.setExternalTaskId(id);
        dtoObject.setEmployeeNumber(GetEmployeeNumber());
        dtoObject.setActualStartSpecified(true);
        dtoObject.setActualStart(ConvertToUtc(actualStart));
        return dtoObject;
    }

    /**
     * Stopping records the end time and the effort in minutes under the Update action. Both are
     * flagged as specified even when actualEnd is null, in which case ConvertToUtc yields null.
     */
    public static SyncObjectExternalTaskDtoObject CreateSyncDtoStopObject(UUID id, Date actualEnd, int minutesEffort) {
        SyncObjectExternalTaskDtoObject dtoObject = new SyncObjectExternalTaskDtoObject();
        dtoObject.setAction(ExternalTaskSyncAction.Update);
        dtoObject.setExternalTaskId(id);
        dtoObject.setEmployeeNumber(GetEmployeeNumber());
        dtoObject.setActualEndSpecified(true);
        dtoObject.setActualEnd(ConvertToUtc(actualEnd));
        dtoObject.setActualEffortInMinutesSpecified(true);
        dtoObject.setActualEffortInMinutes(new Nullable<>(minutesEffort));
        return dtoObject;
    }

    /**
     * Closing marks the task Complete and sends a fixed fulfilment of 100.
     */
    public static SyncObjectExternalTaskDtoObject CreateSyncDtoCloseObject(UUID externalTaskId) {
        SyncObjectExternalTaskDtoObject dtoObject = new SyncObjectExternalTaskDtoObject();
        dtoObject.setAction(ExternalTaskSyncAction.Complete);
        dtoObject.setExternalTaskId(externalTaskId);
        dtoObject.setEmployeeNumber(GetEmployeeNumber());
        dtoObject.setFulfilmentSpecified(true);
        dtoObject.setFulfilment(new Nullable<>(100));
        return dtoObject;
    }

    /**
     * Release carries no extra fields beyond action, id and employee number.
     */
    public static SyncObjectExternalTaskDtoObject CreateSyncDtoReleaseObject(UUID externalTaskId) {
        SyncObjectExternalTaskDtoObject dtoObject = new SyncObjectExternalTaskDtoObject();
        dtoObject.setAction(ExternalTaskSyncAction.Release);
        dtoObject.setExternalTaskId(externalTaskId);
        dtoObject.setEmployeeNumber(GetEmployeeNumber());
        return dtoObject;
    }

    /**
     * The caller passes in commentId, so the caller decides which comment identifier goes into the
     * dto.
     */
    public static SyncObjectExternalTaskDtoObject CreateSyncDtoAddCommentObject(UUID externalTaskId, String comment, String author, UUID commentId) {
        SyncObjectExternalTaskDtoObject dtoObject = new SyncObjectExternalTaskDtoObject();
        dtoObject.setAction(ExternalTaskSyncAction.AddComment);
        dtoObject.setExternalTaskId(externalTaskId);
        dtoObject.setEmployeeNumber(GetEmployeeNumber());
        dtoObject.setAuthor(author);
        dtoObject.setComment(comment);
        dtoObject.setCommentId(commentId);
        return dtoObject;
    }

    public static SyncObjectExternalTaskDtoObject CreateSyncDtoDeleteAttachmentObject(UUID externalTaskId, UUID attachmentId) {
        SyncObjectExternalTaskDtoObject dtoObject = new SyncObjectExternalTaskDtoObject();
        dtoObject.setAction(ExternalTaskSyncAction.RemoveAttachment);
        dtoObject.setExternalTaskId(externalTaskId);
        dtoObject.setEmployeeNumber(GetEmployeeNumber());
        dtoObject.setDeletedAttachment(attachmentId);
        return dtoObject;
    }

    /**
     * Turns an ExternalTaskUpdateModel, the type GetUpdateModel builds, into a dto. The action is
     * derived from the new state, and each supplied field is copied with its Specified flag set,
     * while unsupplied fields stay untouched.
     */
    public static SyncObjectExternalTaskDtoObject CreateSyncDtoUpdateObject(UUID id, ExternalTaskUpdateModel model) {
        // Check if we need to add the actual start/end datetime to the dto object.
        SyncObjectExternalTaskDtoObject dtoObject = new SyncObjectExternalTaskDtoObject();

        // Set correct action
        if (model.isStateSupplied()) {
            // The state is changed so we need to set the correct action.
            // First. Check if the state is changed in Ready.
            if (ExternalTaskHelper.IsStateReady(model.getNewState())) {
                // Set Action to Release.
                dtoObject.setAction(ExternalTaskSyncAction.Release);
            } else if (ExternalTaskHelper.IsStateReserved(model.getNewState())) {
                // Set Action to Reserve
                dtoObject.setAction(ExternalTaskSyncAction.Reserve);
            } else if (ExternalTaskHelper.IsStateCompleted(model.getNewState())) {
                // Set Action to Complete
                dtoObject.setAction(ExternalTaskSyncAction.Complete);
            } else {
                // Set action to Update.
                dtoObject.setAction(ExternalTaskSyncAction.Update);
            }
        } else {
            // No state is supplied. Set action to Update.
            dtoObject.setAction(ExternalTaskSyncAction.Update);
        }

        // Supplied dates go through the Date overload. A supplied but null start therefore gives
        // ActualStartSpecified true with a null value.
        if (model.isStartSupplied()) {
            dtoObject.setActualStartSpecified(true);
            dtoObject.setActualStart(ConvertToUtc(model.getStart()));
        }
        if (model.isEndSupplied()) {
            dtoObject.setActualEndSpecified(true);
            dtoObject.setActualEnd(ConvertToUtc(model.getEnd()));
        }
        if (model.isResultSupplied()) {
            dtoObject.setResultSpecified(true);
            dtoObject.setResult(model.getResult());
        }
        if (model.isMinutesEffortSupplied()) {
            dtoObject.setActualEffortInMinutesSpecified(true);
            dtoObject.setActualEffortInMinutes(new Nullable<Integer>(model.getMinutesEffort()));
        }
        // The fulfilment value is wrapped as given, so a supplied null from the update model is
        // still sent with FulfilmentSpecified true.
        if (model.isFullfilmentSupplied()) {
            dtoObject.setFulfilmentSpecified(true);
            dtoObject.setFulfilment(new Nullable<Integer>(model.getFullfilment()));
        }
        // Id and employee number are set after the optional fields and apply whatever the action
        // is.
        dtoObject.setExternalTaskId(id);
        dtoObject.setEmployeeNumber(GetEmployeeNumber());

        return dtoObject;
    }

    /**
     * Refills dtoObject from the JSON stored for the adapter row at position. Nothing happens when
     * that row has no JSON.
     */
    public static void FillSyncObjectExternalTaskDtoObject(int position, SyncObjectExternalTaskDtoObject dtoObject) {
        String syncDtoJson = ExternalTaskAdapter.GetSyncDtoJsonObject(position);
        if (syncDtoJson != null) {
            try {
                // Any JSON or date parse error is swallowed, leaving dtoObject with whatever
                // fields were set before the failing key, in the order read below.
                JSONObject json = new JSONObject(syncDtoJson);
                // A missing Action defaults to 0 via optInt before
                // ExternalTaskSyncAction.fromInteger maps it. ExternalTaskId and EmployeeNumber
                // use getString, so if either is absent a JSONException ends parsing early.
                dtoObject.setAction(ExternalTaskSyncAction.fromInteger(json.optInt("Action", 0)));
                dtoObject.setExternalTaskId(UUID.fromString(json.getString("ExternalTaskId")));
                dtoObject.setEmployeeNumber(json.getString("EmployeeNumber"));
                // If NewState is present but null, the dto still gets a Nullable wrapping a null
                // state. If the key is absent, newState is left unchanged.
                if (json.has("NewState")) {
                    Integer stateNumber = (json.isNull("NewState")) ? null : json.optInt("NewState");
                    ExternalTaskState state = (stateNumber != null) ? ExternalTaskState.fromInteger(stateNumber) : null;
                    dtoObject.setNewState(new Nullable<>(state));
                }
                // Each value is set only when present and non-null, while its Specified flag is
                // read separately with a false default. A flag can therefore be true with no value
                // restored.
                if (json.has("ActualStart") && !json.isNull("ActualStart")) dtoObject.setActualStart(new Nullable<>(DateTime.ParseDateTime(json.getString("ActualStart"))));
                dtoObject.setActualStartSpecified(json.optBoolean("ActualStartSpecified", false));
                if (json.has("ActualEnd") && !json.isNull("ActualEnd")) dtoObject.setActualEnd(new Nullable<>(DateTime.ParseDateTime(json.getString("ActualEnd"))));
                dtoObject.setActualEndSpecified(json.optBoolean("ActualEndSpecified", false));
                if (json.has("ActualEffortInMinutes") && !json.isNull("ActualEffortInMinutes")) dtoObject.setActualEffortInMinutes(new Nullable<>(json.optInt("ActualEffortInMinutes")));
                dtoObject.setActualEffortInMinutesSpecified(json.optBoolean("ActualEffortInMinutesSpecified", false));
                if (json.has("Fulfilment") && !json.isNull("Fulfilment")) dtoObject.setFulfilment(new Nullable<>(json.optInt("Fulfilment")));
                dtoObject.setFulfilmentSpecified(json.optBoolean("FulfilmentSpecified", false));
                if (json.has("Result") && !json.isNull("Result")) dtoObject.setResult(json.getString("Result"));
                dtoObject.setResultSpecified(json.optBoolean("ResultSpecified", false));
                if (json.has("Comment") && !json.isNull("Comment")) dtoObject.setComment(json.getString("Comment"));
                if (json.has("Author") && !json.isNull("Author")) dtoObject.setAuthor(json.getString("Author"));
                if (json.has("CommentId") && !json.isNull("CommentId")) dtoObject.setCommentId(UUID.fromString(json.getString("CommentId")));
                if (json.has("DeletedAttachment") && !json.isNull("DeletedAttachment")) dtoObject.setDeletedAttachment(UUID.fromString(json.getString("DeletedAttachment")));
            } catch (JSONException ignore) {
            } catch (ParseException ignore) {
            }
        }
    }

    /**
     * Converts the local date-time to an UTC date-time (with value).
     */
    private static Nullable<Date> ConvertToUtc(Nullable<Date> date) {
        // Returns plain null, not an empty Nullable, when there is no value. The Specified flags
        // set by callers do not depend on this result.
        if (date != null && date.hasValue()) {
            return new Nullable<>(DateTime.toUtc(date.getValue()));
        } else {
            return null;
        }
    }

    /**
     * Converts the local date-time to an UTC date-time (without value)
     */
    private static Nullable<Date> ConvertToUtc(Date date) {
        // Overload for a bare Date. Null maps to null; otherwise the result of DateTime.toUtc is
        // wrapped in a Nullable.
        if (date == null) return null;
        else return new Nullable<>(DateTime.toUtc(date));
    }
}
