/*
 * Holds one outgoing sync record for a service-schedule attachment and turns it into the JSON
 * object sent to the server. The sync code fills the record through the setters first, so
 * WriteToJSON sees the final values. Reading it back is not supported: both ReadFromJSON overloads
 * end in an UnsupportedOperationException. The result code is kept separately and is never written
 * to the JSON.
 */
package mch.careware.android.Sync;

import mch.careware.android.Utils.Date.DateTime;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncObjectServiceScheduleAttachment implements SyncObject<SyncObjectServiceScheduleAttachment> {
    private long internalitem_id;
    private int employeeContractID;
    private int sync_id;
    private int action_type;
    /**
     * Boxed so it can stay null until a result has been stored through setResultCode.
     */
    private Integer resultCode;
    private java.util.Date timestamp;

    @Override
    public JSONObject WriteToJSON() throws JSONException {
        return WriteToJSON(false);
    }

    @Override
    public JSONObject WriteToJSON(boolean all) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("SyncID", sync_id);
        json.put("ActionType", action_type);
        // An id of 0 is taken to mean no local item, so the key is sent as JSON null rather than
        // 0; for example, 0 gives null and 57 gives 57.
        json.put("InternalItemID", internalitem_id != 0 ? internalitem_id : JSONObject.NULL);
        json.put("EmployeeContractID", employeeContractID);
        // The timestamp should be set before writing, since it is formatted here without a null
        // check of its own.
        json.put("TimeStamp", DateTime.FormatDateTime(timestamp));
        return json;
    }

    @Override
    public SyncObjectServiceScheduleAttachment ReadFromJSON(JSONObject json) throws JSONException {
        return ReadFromJSON(json, false);
    }

    @Override
    public SyncObjectServiceScheduleAttachment ReadFromJSON(JSONObject json, boolean all) throws JSONException {
        throw new UnsupportedOperationException();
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
    public void setTimestamp(java.util.Date timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public java.util.Date getTimestamp() {
        return this.timestamp;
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
    public int getEmployeeContractID() {
        return employeeContractID;
    }

    @Override
    public void setEmployeeContractID(int employeeContractID) {
        this.employeeContractID = employeeContractID;
    }
}
