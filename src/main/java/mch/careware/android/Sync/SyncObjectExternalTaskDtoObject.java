/*
 * Extends the external-task sync record with the details of a task update and writes them into the
 * same JSON as the base metadata. The details are the new state, actual start and end, effort,
 * fulfilment, result, comment, author, comment id and deleted attachment. Most optional values are
 * a Nullable paired with a separate ...Specified flag; the flag is always sent, while the value is
 * sent only when it is present. FillJSONDtoObject holds the field mapping. MakeJsonString uses it
 * to emit the update alone, and WriteToJSON uses it to add the update after the sync metadata.
 */
package mch.careware.android.Sync;

import java.util.Date;
import java.util.UUID;

import mch.careware.android.Classes.ExternalTasks.ExternalTaskState;
import mch.careware.android.Classes.ExternalTasks.ExternalTaskSyncAction;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.Nullable;
import mch.careware.android.Utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncObjectExternalTaskDtoObject extends SyncObjectExternalTask {

    public SyncObjectExternalTaskDtoObject(){

    }


    /**
     * Written only when it is non-null and holds a value. Unlike the other optional values, it has
     * no matching ...Specified flag.
     */
    private mch.careware.android.Utils.Nullable<ExternalTaskState> newState;

    public mch.careware.android.Utils.Nullable<ExternalTaskState> getNewState() {
        return newState;
    }

    public void setNewState(mch.careware.android.Utils.Nullable<ExternalTaskState> newState) {
        this.newState = newState;
    }

    /**
     * Declares its own action field. Because getAction and setAction are overridden just below,
     * every call on this type reads and writes this field, including the inherited serialisation
     * code.
     */
    private ExternalTaskSyncAction action;

    public ExternalTaskSyncAction getAction() {
        return action;
    }

    public void setAction(ExternalTaskSyncAction action) {
        this.action = action;
    }

    private mch.careware.android.Utils.Nullable<Date> actualStart;

    public mch.careware.android.Utils.Nullable<Date> getActualStart() {
        return actualStart;
    }

    public void setActualStart(mch.careware.android.Utils.Nullable<Date> actualStart) {
        this.actualStart = actualStart;
    }

    /**
     * Sent as ActualStartSpecified whether or not actualStart holds a value. The flag and the
     * value are set separately, and nothing here keeps them in step.
     */
    private boolean actualStartSpecified;
    public boolean isActualStartSpecified() {
        return actualStartSpecified;
    }
    public void setActualStartSpecified(boolean actualStartSpecified) {
        this.actualStartSpecified = actualStartSpecified;
    }

    private Nullable<Date> actualEnd;

    public Nullable<Date> getActualEnd() {
        return actualEnd;
    }

    public void setActualEnd(Nullable<Date> actualEnd) {
        this.actualEnd = actualEnd;
    }

    private boolean actualEndSpecified;

    public boolean isActualEndSpecified() {
        return actualEndSpecified;
    }

    public void setActualEndSpecified(boolean actualEndSpecified) {
        this.actualEndSpecified = actualEndSpecified;
    }

    private Nullable<Integer> actualEffortInMinutes;
    public Nullable<Integer> getActualEffortInMinutes() { return actualEffortInMinutes; }

    public void setActualEffortInMinutes(Nullable<Integer> actualEffortInMinutes) { this.actualEffortInMinutes = actualEffortInMinutes; }

    private boolean actualEffortInMinutesSpecified;

    public boolean isActualEffortInMinutesSpecified() { return actualEffortInMinutesSpecified; }

    public void setActualEffortInMinutesSpecified(boolean actualEffortInMinutesSpecified) {
        this.actualEffortInMinutesSpecified = actualEffortInMinutesSpecified;
    }

    /**
     * Public, unlike the neighbouring fields, so it can also be assigned directly without the
     * setter.
     */
    public Nullable <Integer> fulfilment;

    public Nullable <Integer> getFulfilment() {
        return fulfilment;
    }

    public void setFulfilment(Nullable <Integer> fulfilment) {
        this.fulfilment = fulfilment;
    }

    public boolean fulfilmentSpecified;

    public boolean isFulfilmentSpecified() {
        return fulfilmentSpecified;
    }
    public void setFulfilmentSpecified(boolean fulfilmentSpecified) { this.fulfilmentSpecified = fulfilmentSpecified; }

    private String result;
    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    private boolean resultSpecified;

    public boolean isResultSpecified() {
        return resultSpecified;
    }

    public void setResultSpecified(boolean resultSpecified) {
        this.resultSpecified = resultSpecified;
    }

    /**
     * An empty comment is treated like null by the serialiser, and its key is left out.
     */
    private String comment;
    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }


    private String author;
    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }

    /**
     * Written in string form only when non-null; otherwise no CommentId key is added at all.
     */
    private UUID commentId;
    public UUID getCommentId() {
        return commentId;
    }
    public void setCommentId(UUID commentId) {
        this.commentId = commentId;
    }

    private UUID deletedAttachment;
    public UUID getDeletedAttachment() {
        return deletedAttachment;
    }
    public void setDeletedAttachment(UUID deletedAttachment) {
        this.deletedAttachment = deletedAttachment;
    }




    /**
     * Returns only the update fields, without SyncID, ActionType or the other sync metadata. A
     * JSONException is printed and swallowed, so the string then holds whatever keys were put
     * before the failure.
     */
    public String MakeJsonString(){
        JSONObject jsonObject = new JSONObject();

        try {
            FillJSONDtoObject(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Needs action and externalTaskId to be non-null, or a NullPointerException is thrown. The
     * else branches call put with null, which in org.json removes the key. For example, an absent
     * actualEnd leaves ActualEndSpecified in the output but no ActualEnd key.
     */
    private void FillJSONDtoObject(JSONObject jsonObject) throws JSONException {
        if (newState !=null&&newState.hasValue()) {
            jsonObject.put("NewState", newState.getValue().getValue());
        }
        jsonObject.put("Action",getAction().getValue());
        jsonObject.put("ExternalTaskId",getExternalTaskId().toString());
        jsonObject.put("EmployeeNumber", getEmployeeNumber());
        jsonObject.put("ActualStartSpecified",isActualStartSpecified());
        // A Nullable holding a date gives ActualStart as the DateTime-formatted string. A null
        // reference and an empty Nullable both take the else branch.
        if (getActualStart()!=null&&getActualStart().hasValue()) {
            jsonObject.put("ActualStart", DateTime.FormatDateTime(getActualStart().getValue()));
        } else {
            jsonObject.put("ActualStart", null);
        }
        jsonObject.put("ActualEndSpecified",isActualEndSpecified());
        if (getActualEnd()!=null&&getActualEnd().hasValue()) {
            jsonObject.put("ActualEnd", DateTime.FormatDateTime(getActualEnd().getValue()));
        } else {
            jsonObject.put("ActualEnd", null);
        }
        jsonObject.put("ActualEffortInMinutesSpecified",isActualEffortInMinutesSpecified());

        if (getActualEffortInMinutes()!=null&&getActualEffortInMinutes().hasValue()) {
            jsonObject.put("ActualEffortInMinutes",getActualEffortInMinutes().getValue());
        } else {
            jsonObject.put("ActualEffortInMinutes",null);
        }

        jsonObject.put("FulfilmentSpecified",isFulfilmentSpecified());

        if (getFulfilment()!=null&&getFulfilment().hasValue()) {
            jsonObject.put("Fulfilment",getFulfilment().getValue());
        } else {
            jsonObject.put("Fulfilment",null);
        }

        jsonObject.put("ResultSpecified",isResultSpecified());
        // IsNullOrEmpty makes an empty result behave exactly like a null one, so in both cases no
        // Result key is written.
        if (!StringUtils.IsNullOrEmpty(getResult())) {
            jsonObject.put("Result",getResult());
        } else {
            jsonObject.put("Result",null);
        }

        if (!StringUtils.IsNullOrEmpty(getComment())) {
            jsonObject.put("Comment", getComment());
        }else {
            jsonObject.put("Comment", null);
        }
        if (!StringUtils.IsNullOrEmpty(getAuthor())) {
            jsonObject.put("Author", getAuthor());
        }else {
            jsonObject.put("Author", null);
        }

        if (getCommentId()!=null) {
            jsonObject.put("CommentId", getCommentId().toString());
        }
        if (getDeletedAttachment()!=null) {
            jsonObject.put("DeletedAttachment", getDeletedAttachment().toString());
        }
    }

    /**
     * Writes the base metadata, then lets FillJSONDtoObject add the update fields. Its puts for
     * Action, ExternalTaskId and EmployeeNumber read the same getters, so those keys end with the
     * same values. responseVersion is ignored, and the inherited no-argument WriteToJSON also ends
     * up here.
     */
    @Override
    public JSONObject WriteToJSON(boolean responseVersion) throws JSONException {

        JSONObject object = new JSONObject();
        object.put("SyncID", getSync_id());
        object.put("ActionType", getAction_type());
        object.put("InternalItemID", (getInternalitem_id() != 0 ? Long.valueOf(getInternalitem_id()) : JSONObject.NULL));
        object.put("EmployeeContractID", getEmployeeContractID());
        object.put("TimeStamp", DateTime.FormatDateTime(getTimestamp()));
        object.put("EmployeeNumber", getEmployeeNumber());
        object.put("ExternalTaskId", getExternalTaskId().toString());
        object.put("Action",  getAction().getValue());
        FillJSONDtoObject(object);
        return object;
    }
}
