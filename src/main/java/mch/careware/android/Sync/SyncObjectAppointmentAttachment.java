/*
 * Carries only the sync bookkeeping for an appointment attachment item and writes it as JSON for
 * the server; it holds no attachment data of its own. A caller sets the sync id, action type,
 * internal item id, timestamp and employee contract, then calls WriteToJSON. Both ReadFromJSON
 * overloads throw UnsupportedOperationException.
 */
package mch.careware.android.Sync;

import java.util.Date;

import mch.careware.android.Utils.Date.DateTime;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncObjectAppointmentAttachment implements SyncObject<SyncObjectAppointmentAttachment>{
	//SyncObject values
	private int sync_id;
	/**
	 * A value of 0 means no local item and is serialised as JSON null.
	 */
	private long internalitem_id;
	private int action_type;
	private Date timestamp;
	/**
	 * Reached only through its accessor pair; WriteToJSON leaves it out.
	 */
	private Integer resultCode;
	private int employeeContractID;
	
	
  /**
   * Transforms the object to a JSON object that is ready to be send to the server.
   *
   * @returns The SyncItem class transformed as JSON object.
   */
	@Override
	public JSONObject WriteToJSON() throws JSONException {
		return WriteToJSON(false);
	}

	/**
	 * The includeChildren flag has no effect here, because there are no child objects. An internal
	 * item id of 0 becomes JSON null, while 12 is sent as 12.
	 */
	@Override
	public JSONObject WriteToJSON(boolean includeChildren) throws JSONException {
		JSONObject json = new JSONObject();
        json.put("SyncID", sync_id);
        json.put("ActionType", action_type);
        json.put("InternalItemID",(internalitem_id!=0)? internalitem_id:JSONObject.NULL);
        json.put("EmployeeContractID",employeeContractID);
        json.put("TimeStamp",DateTime.FormatDateTime(timestamp));
		return json;
	}

	@Override
	public SyncObjectAppointmentAttachment ReadFromJSON(JSONObject json) throws JSONException {
		return ReadFromJSON(json,false);
	}

	@Override
	public SyncObjectAppointmentAttachment ReadFromJSON(JSONObject json, boolean includeChildren) throws JSONException {
    	throw new UnsupportedOperationException();
	}

	@Override
	public Integer getResultCode() {
		return resultCode;
	}

	@Override
	public void setResultCode(Integer result) {
		this.resultCode = result;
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
