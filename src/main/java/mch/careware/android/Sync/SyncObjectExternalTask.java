/*
 * Carries one external-task action through the sync queue and writes it to JSON. The action is
 * identified by a task UUID, an employee number and an ExternalTaskSyncAction. Callers fill the
 * sync metadata and the task data through the setters before serialising. WriteToJSON reads the
 * internal item id and the task fields through getters, so a subclass that overrides those getters
 * changes what gets written. The no-argument WriteToJSON forwards to the boolean overload, so
 * overriding that overload also changes the plain call.
 */
package mch.careware.android.Sync;

import java.util.Date;
import java.util.UUID;

import mch.careware.android.Classes.ExternalTasks.ExternalTaskSyncAction;
import mch.careware.android.Utils.Date.DateTime;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncObjectExternalTask implements SyncObject<SyncObjectExternalTask> {
    private int action_type;
    private long internalItemID;
    private Date timestamp;
    private int sync_id;
    /**
     * Boxed so it can remain null until a result code is assigned.
     */
    private Integer resultCode;
    private int employeeContractID;

    private String employeeNumber;
    private UUID externalTaskId;
    /**
     * Written to the JSON as its getValue() code under the Action key.
     */
    private ExternalTaskSyncAction action;

    @Override
    public JSONObject WriteToJSON() throws JSONException {
        return WriteToJSON(false);
    }

    /**
     * responseVersion has no effect. externalTaskId and action must be set first, because a null
     * in either makes toString or getValue throw a NullPointerException. A zero internal item id
     * is sent as an explicit JSON null, and a null employee number drops its key.
     */
    @Override
    public JSONObject WriteToJSON(boolean responseVersion) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("SyncID", sync_id);
        object.put("ActionType", action_type);
        object.put("InternalItemID", getInternalitem_id() != 0 ? Long.valueOf(getInternalitem_id()) : JSONObject.NULL);
        object.put("EmployeeContractID", employeeContractID);
        object.put("TimeStamp", DateTime.FormatDateTime(timestamp));
        object.put("EmployeeNumber", getEmployeeNumber());
        object.put("ExternalTaskId", getExternalTaskId().toString());
        object.put("Action", getAction().getValue());
        return object;
    }

    @Override
    public SyncObjectExternalTask ReadFromJSON(JSONObject jsonObject) throws JSONException {
        return ReadFromJSON(jsonObject, false);
    }

    @Override
    public SyncObjectExternalTask ReadFromJSON(JSONObject jsonObject, boolean responseVersion) throws JSONException {
        throw new UnsupportedOperationException();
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
    public void setInternalitem_id(long internalitem_id) {
        this.internalItemID = internalitem_id;
    }

    @Override
    public long getInternalitem_id() {
        return internalItemID;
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
    public void setSync_id(int sync_id) {
        this.sync_id = sync_id;
    }

    @Override
    public int getSync_id() {
        return sync_id;
    }

    @Override
    public int getEmployeeContractID() {
        return employeeContractID;
    }

    @Override
    public void setEmployeeContractID(int employeeContractID) {
        this.employeeContractID = employeeContractID;
    }

    @Override
    public Integer getResultCode(){
        return resultCode;
    }

    @Override
    public void setResultCode(Integer resultCode){
        this.resultCode = resultCode;
    }

    public String getEmployeeNumber() {
        return employeeNumber;
    }

    public void setEmployeeNumber(String employeeNumber) {
        this.employeeNumber = employeeNumber;
    }

    public UUID getExternalTaskId() {
        return externalTaskId;
    }

    public void setExternalTaskId(UUID externalTaskId) {
        this.externalTaskId = externalTaskId;
    }

    public ExternalTaskSyncAction getAction() {
        return action;
    }

    public void setAction(ExternalTaskSyncAction action) {
        this.action = action;
    }

}
