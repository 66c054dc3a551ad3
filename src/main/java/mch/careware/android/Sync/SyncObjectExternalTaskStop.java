/*
 * Builds the outgoing sync record for stopping an external task. The sync factory fills the shared
 * queue fields through the interface setters and sets the task id and stop time through setTask.
 * WriteToJSON then turns them into a flat JSON object. The record cannot be read back from JSON,
 * because both ReadFromJSON overloads throw.
 */
package mch.careware.android.Sync;

import java.util.Date;
import java.util.UUID;

import mch.careware.android.Utils.Date.DateTime;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncObjectExternalTaskStop implements SyncObject<SyncObjectExternalTaskStop> {

    private int sync_id;

    private int action_type;

    private Date timestamp;

    /**
     * Zero means there is no local item, and WriteToJSON then sends JSON null instead of 0.
     */
    private long internalitem_id;

    private int employeeContractID;

    private UUID taskId;

    private Date stopTime;

    /**
     * Kept only for the interface and never written into the JSON, so the server does not receive
     * it.
     */
    private Integer resultCode;

    public UUID getTaskId() {
        return taskId;
    }

    public void setTaskId(UUID taskId) {
        this.taskId = taskId;
    }

    public Date getStopTime() {
        return stopTime;
    }

    public void setStopTime(Date stopTime) {
        this.stopTime = stopTime;
    }

    @Override
    public JSONObject WriteToJSON() throws JSONException {
        return WriteToJSON(false);
    }

    @Override
    public JSONObject WriteToJSON(boolean stripped) throws JSONException {
        // The stripped flag has no effect here, so both overloads produce the same seven keys.
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("SyncID", sync_id);
        jsonObject.put("ActionType", action_type);
        jsonObject.put("TimeStamp", DateTime.FormatDateTime(timestamp));
        // For example, an internalitem_id of 42 is sent as 42, while 0 becomes JSON null.
        jsonObject.put("InternalItemID", internalitem_id != 0 ? internalitem_id : JSONObject.NULL);
        jsonObject.put("EmployeeContractID", employeeContractID);
        // taskId must be set before serializing, because calling toString on a null UUID throws
        // NullPointerException.
        jsonObject.put("TaskId", taskId.toString());
        jsonObject.put("StopTime", DateTime.FormatDateTime(stopTime));

        return jsonObject;
    }

    @Override
    public SyncObjectExternalTaskStop ReadFromJSON(JSONObject jsonObject) throws JSONException {
        // This record is only sent and never parsed, so any attempt to read it from JSON fails
        // with UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public SyncObjectExternalTaskStop ReadFromJSON(JSONObject jsonObject, boolean stripped) throws JSONException {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns this, so the factory can set both values and keep using the same reference in one
     * expression.
     */
    public SyncObjectExternalTaskStop setTask(UUID taskId, Date stopTime) {
        this.taskId = taskId;
        this.stopTime = stopTime;
        return this;
    }
    /**
     * Reports false for any argument, and the object passed in is not inspected.
     */
    public static boolean IsComplete(SyncObjectExternalTaskStop syncObjectExternalTaskStop) {
        return false;
    }

    // ================ From interface SyncObject =================================================
    @Override
    public void setAction_type(int action_type) {
        this.action_type = action_type;
    }

    @Override
    public int getAction_type() {
        return action_type;
    }

    @Override
    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public void setInternalitem_id(long internalitem_id) {
        this.internalitem_id = internalitem_id;
    }

    @Override
    public void setSync_id(int sync_id) {
        this.sync_id = sync_id;
    }

    @Override
    public int getSync_id() {
        return sync_id;
    }

    @Override
    public int getEmployeeContractID() { return employeeContractID; }

    @Override
    public void setEmployeeContractID(int employeeContractID) { this.employeeContractID = employeeContractID;}

    @Override
    public Integer getResultCode() {
        return this.resultCode;
    }

    @Override
    public void setResultCode(Integer resultCode) {
        this.resultCode = resultCode;
    }

    @Override
    public long getInternalitem_id() {
        return this.internalitem_id;
    }

}
