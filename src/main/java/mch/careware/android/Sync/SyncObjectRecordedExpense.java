/*
 * Bundles a recorded expense and its changed start and end addresses into one outbound sync entry.
 * Callers fill the three payload objects through SetRecordedExpense, SetModifiedStartAddress and
 * SetModifiedEndAddress, and set the queue bookkeeping through the SyncObject setters. They then
 * call WriteToJSON, which nests each payload's own server-form JSON inside the entry. The
 * interface's internal item id is stored as internalRecordedID, and reading from JSON is not
 * supported.
 */
package mch.careware.android.Sync;

import java.util.Date;

import mch.careware.android.Classes.ExpenseRecorded;
import mch.careware.android.Classes.RecordedExpenseAddress;
import mch.careware.android.Utils.Date.DateTime;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncObjectRecordedExpense implements SyncObject<SyncObjectRecordedExpense>

{	
	private int syncID;
	private int action_type;
	private long internalRecordedID;
	private long internalRecordedExpenseAddressStartID;
	private long internalRecordedExpenseAddressEndID;
	private Date timestamp;
	private Integer resultCode;
	private int employeeContractID;
	/**
	 * Payload objects held by reference and serialised only when WriteToJSON runs, so later
	 * changes to them still show up in the output.
	 */
	private ExpenseRecorded recorded;

	private RecordedExpenseAddress modifiedStartAddress;

	private RecordedExpenseAddress modifiedEndAddress;
	
	public SyncObjectRecordedExpense()
	{
	}
	
	public void SetRecordedExpense(ExpenseRecorded recorded) 
	{
		this.recorded = recorded;
	}

	public void SetModifiedStartAddress(RecordedExpenseAddress addressToSet) 
	{
		modifiedStartAddress = addressToSet;
	}

	public void SetModifiedEndAddress(RecordedExpenseAddress addressToSet) 
	{
		modifiedEndAddress = addressToSet;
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

	/**
	 * The generic internal item id maps onto internalRecordedID, so queue code that reads or
	 * assigns it works on the recorded expense's id.
	 */
	@Override
	public long getInternalitem_id() 
	{
		return internalRecordedID;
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
		this.internalRecordedID = internalitemID;
	}

	@Override
	public void setSync_id(int sync) 
	{
		this.syncID = sync;
	}

	@Override
	public int getSync_id() 
	{
		return syncID;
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
	
	@Override
	public JSONObject WriteToJSON() throws JSONException 
	{
		return WriteToJSON(false);
	}
	
	/**
	 * All three payloads must be set first, because a missing one makes the nested
	 * WriteToJSON(true) call throw NullPointerException. forServer is ignored, and the payloads
	 * are always written in their server form. A zero internal id is written as 0 here, not as
	 * JSON null as the barcode entry does.
	 */
	@Override
	public JSONObject WriteToJSON(boolean forServer) throws JSONException
	{
		JSONObject jobj = new JSONObject();
		
		jobj.put("SyncID", syncID);
		jobj.put("ActionType", action_type);	
		jobj.put("TimeStamp", DateTime.FormatDateTime(timestamp));
		jobj.put("InternalRecordedID", internalRecordedID);
		jobj.put("InternalRecordedExpenseAddressStartID", internalRecordedID);
		jobj.put("InternalRecordedExpenseAddressEndID", internalRecordedID);
		
		jobj.put("RecordedExpense", recorded.WriteToJSON(true));
		jobj.put("MutatedStartAddress", modifiedStartAddress.WriteToJSON(true));
		jobj.put("MutatedEndAddress", modifiedEndAddress.WriteToJSON(true));

		return jobj;
	}

	
	@Override
	public SyncObjectRecordedExpense ReadFromJSON(JSONObject jsonObject) throws JSONException 
	{
		return ReadFromJSON(jsonObject, false);
	}
	
	/**
	 * Outbound only: both read overloads end in this throw.
	 */
	@Override
	public SyncObjectRecordedExpense ReadFromJSON(JSONObject jsonObject, boolean fromServer) throws JSONException 
	{
		throw new UnsupportedOperationException();
	}
}
