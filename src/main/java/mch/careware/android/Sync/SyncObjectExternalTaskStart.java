/*
 * Sync record reporting that an external task was started at a given time, serialised to JSON for
 * upload. Callers set the common sync metadata through the setters, and the task UUID and start
 * time through setTask or the separate setters. WriteToJSON then writes both groups and needs
 * taskId to be non-null.
 */
package mch.careware.android.Sync;

import java.util.Date;
import java.util.UUID;

import mch.careware.android.Utils.Date.DateTime;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncObjectExternalTaskStart implements mch.careware.android.Sync.SyncObject<mch.careware.android.Sync.SyncObjectExternalTaskStart> {
    private int action_type;
    private long internalitem_id;
    private Date timestamp;
    private int sync_id;
    /**
     * Boxed so it can remain null until setResultCode is called.
     */
    private Integer resultCode;
    private int employeeContractID;

    //functional data
    private UUID taskId;
    /**
     * Formatted with DateTime.FormatDateTime, the same formatter as the sync timestamp, and sent
     * under StartTime.
     */
    private Date startTime;

    public UUID getTaskId() {
        return taskId;
    }
    public void setTaskId(UUID taskId) {
        this.taskId = taskId;
    }
    public Date getStartTime() {
        return startTime;
    }
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    @Override
    public JSONObject WriteToJSON() throws JSONException {
        return WriteToJSON(false);
    }

    /**
     * The boolean flag is ignored. A zero internal item id is written as an explicit JSON null
     * instead of 0. A null taskId throws a NullPointerException at toString, after the earlier
     * keys have already been added.
     */
    @Override
    public JSONObject WriteToJSON(boolean responseVersion) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("SyncID", sync_id);
        object.put("ActionType", action_type);
        object.put("TimeStamp", DateTime.FormatDateTime(timestamp));
        object.put("InternalItemID", (internalitem_id != 0 ? Long.valueOf(internalitem_id) : JSONObject.NULL));
        object.put("EmployeeContractID", employeeContractID);
        object.put("TaskId", taskId.toString());
        object.put("StartTime", DateTime.FormatDateTime(startTime));
        return object;
    }

    @Override
    public mch.careware.android.Sync.SyncObjectExternalTaskStart ReadFromJSON(JSONObject readObj) throws JSONException {
        throw new UnsupportedOperationException();
    }

    @Override
    public mch.careware.android.Sync.SyncObjectExternalTaskStart ReadFromJSON(JSONObject readObj, boolean responseVersion) throws JSONException {
        throw new UnsupportedOperationException();
    }

    /**
     * Fills both functional fields at once and returns this for chaining, for example new
     * SyncObjectExternalTaskStart().setTask(id, now) before the metadata setters.
     */
    public SyncObjectExternalTaskStart setTask(UUID taskId, Date startTime) {
        this.taskId = taskId;
        this.startTime = startTime;
        return this;
    }

    @Override
    public Integer getResultCode() {
        return resultCode;
    }

    @Override
    public void setResultCode(Integer resultCode) {
        this.resultCode = resultCode;
    }

    @Override
    public void setAction_type(int action_type) {
        this.action_type = action_type;
    }

    @Override
    public int getAction_type() {
        return action_type;
    }

    @Override
    public long getInternalitem_id() {
        return internalitem_id;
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
    public int getSync_id(){
        return sync_id;
    }

    @Override
    public int getEmployeeContractID(){
        return employeeContractID;
    }
    @Override
    public void setEmployeeContractID(int contractID){
        this.employeeContractID = contractID;
    }

    public static boolean IsComplete(SyncObjectExternalTaskStart self)
    {
        return false;
    }
}
