/*
 * Holds only the sync envelope for a recorded attachment: sync ID, action type, internal item ID,
 * employee contract and timestamp. These are filled through the SyncObject setters and turned into
 * JSON by WriteToJSON. It carries no attachment data of its own, and its JSON has the same five
 * keys as the product attachment variant. The one-argument ReadFromJSON passes RESTbased false to
 * the two-argument form, which throws UnsupportedOperationException.
 */
package mch.careware.android.Sync;

import java.util.Date;

import mch.careware.android.Utils.Date.DateTime;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncObjectRecordedAttachment implements SyncObject<SyncObjectRecordedAttachment> {

    /**
     * Stays null until a caller sets it; nothing here reads it.
     */
    private Integer resultCode;
    private int action_type;
    private long internalitem_id;
    private Date timestamp;
    private int sync_id;
    private int employeeContractID;


    @Override
    public JSONObject WriteToJSON() throws JSONException { return WriteToJSON(false); }

    @Override
    public JSONObject WriteToJSON(boolean RESTbased) throws JSONException {

        // Each call builds a fresh object from the current field values.
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("SyncID", sync_id);
        jsonObject.put("ActionType", action_type);
        // Zero becomes JSON null; any other value, such as 4, is written as is.
        jsonObject.put("InternalItemID", internalitem_id != 0? internalitem_id : JSONObject.NULL);
        // Written as a number even when 0.
        jsonObject.put("EmployeeContractID", employeeContractID);
        jsonObject.put("TimeStamp", DateTime.FormatDateTime(timestamp));
        return jsonObject;
    }

    @Override
    public SyncObjectRecordedAttachment ReadFromJSON(JSONObject jsonObject) throws JSONException { return ReadFromJSON(jsonObject, false); }

    @Override
    public SyncObjectRecordedAttachment ReadFromJSON(JSONObject jsonObject, boolean RESTbased) throws JSONException {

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
