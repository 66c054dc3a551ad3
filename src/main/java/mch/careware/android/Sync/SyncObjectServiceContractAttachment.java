/*
 * Puts a service contract attachment action through the sync queue with only the shared
 * bookkeeping: sync id, action type, internal item id, employee contract and timestamp. The caller
 * sets these through the SyncObject setters and then calls WriteToJSON, and no attachment content
 * travels with the entry. Reading from JSON throws UnsupportedOperationException, so the type is
 * send-only.
 */
package mch.careware.android.Sync;

import java.util.Date;

import mch.careware.android.Utils.Date.DateTime;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncObjectServiceContractAttachment implements SyncObject<SyncObjectServiceContractAttachment>
{	
	private int sync_id;
	private int action_type;
	private long internalitem_id;
	private Date timestamp;
	private Integer resultCode;
	private int employeeContractID;
	
	@Override
	public JSONObject WriteToJSON() throws JSONException 
	{
		return WriteToJSON(false);
	}
	
	/**
	 * forServer is ignored, so both overloads write the same five keys. TimeStamp is formatted
	 * from whatever setTimestamp last stored.
	 */
	@Override
	public JSONObject WriteToJSON(boolean forServer) throws JSONException
	{
		JSONObject jobj = new JSONObject();
		
		jobj.put("SyncID", sync_id);
		jobj.put("ActionType", action_type);	
		
		// The conditional mixes a long with an Object, so a non-zero id is boxed to Long, while 0
		// is written as JSON null, just as in the barcode entry.
		jobj.put("InternalItemID", internalitem_id != 0 ? internalitem_id : JSONObject.NULL);
		
		jobj.put("EmployeeContractID", employeeContractID);
		jobj.put("TimeStamp", DateTime.FormatDateTime(timestamp));
		return jobj;
	}

	
	@Override
	public SyncObjectServiceContractAttachment ReadFromJSON(JSONObject jsonObject) throws JSONException 
	{
		return ReadFromJSON(jsonObject, false);
	}
	
	@Override
	public SyncObjectServiceContractAttachment ReadFromJSON(JSONObject jsonObject, boolean fromServer) throws JSONException 
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Integer getResultCode() 
	{
		return resultCode;
	}

	@Override
	public void setResultCode(final Integer resultCode) 
	{
		this.resultCode = resultCode;
	}

	@Override
	public void setAction_type(int action_type) 
	{
		this.action_type = action_type;
	}

	@Override
	public int getAction_type() 
	{
		return action_type;
	}

	@Override
	public long getInternalitem_id() 
	{
		return internalitem_id;
	}

	@Override
	public void setTimestamp(Date timestamp) 
	{
		this.timestamp = timestamp;
	}

	@Override
	public Date getTimestamp() 
	{
		return timestamp;
	}

	@Override
	public void setInternalitem_id(long internalitemID) 
	{
		this.internalitem_id = internalitemID;
	}

	@Override
	public void setSync_id(int sync) 
	{
		this.sync_id = sync;
	}

	@Override
	public int getSync_id() 
	{
		return sync_id;
	}
	
	@Override
	public int getEmployeeContractID() 
	{
		return employeeContractID;
	}

	@Override
	public void setEmployeeContractID(int employeeContractID) 
	{
		this.employeeContractID = employeeContractID;
	}
}
