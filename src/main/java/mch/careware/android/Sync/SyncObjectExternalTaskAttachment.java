/*
 * Sync record for an external-task attachment that holds only the common sync metadata (sync id,
 * action type, internal item id, employee contract, timestamp) and no attachment data of its own.
 * The setters fill those fields and WriteToJSON writes exactly those five keys. The no-argument
 * overloads forward to their boolean variants with false.
 */
package mch.careware.android.Sync;

import java.util.Date;

import mch.careware.android.Utils.Date.DateTime;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncObjectExternalTaskAttachment implements mch.careware.android.Sync.SyncObject<mch.careware.android.Sync.SyncObjectExternalTaskAttachment>
{
    private int action_type;
    private long internalitem_id;
    private Date timestamp;
    private int sync_id;
    /**
     * Boxed so it stays null until setResultCode is called.
     */
    private Integer resultCode;
    private int employeeContractID;

    @Override
    public JSONObject WriteToJSON() throws JSONException {
        return WriteToJSON(false);
    }

    /**
     * The boolean flag is ignored. A zero internal item id is written as JSONObject.NULL, so the
     * key is kept with an explicit null value. For example, 0 gives "InternalItemID":null, while
     * 42 gives "InternalItemID":42.
     */
    @Override
    public JSONObject WriteToJSON(boolean responseVersion) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("SyncID", sync_id);
        object.put("ActionType", action_type);
        object.put("InternalItemID", (internalitem_id != 0 ? Long.valueOf(internalitem_id) : JSONObject.NULL));
        object.put("EmployeeContractID", employeeContractID);
        object.put("TimeStamp", DateTime.FormatDateTime(timestamp));
        return object;    }

    @Override
    public SyncObjectExternalTaskAttachment ReadFromJSON(JSONObject readObj) throws JSONException {
        return ReadFromJSON(readObj,false);    }

    @Override
    public SyncObjectExternalTaskAttachment ReadFromJSON(JSONObject readObj, boolean responseVersion) throws JSONException {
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


}
