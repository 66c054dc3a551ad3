/*
 * Wraps a filled-in form as an outbound sync entry for inserting or deleting a recorded form. The
 * InternalRecordedFormModel supplies the identifiers, name and modification time, and content
 * holds the form body. The SyncObject internal item id is read from and written to that model
 * rather than kept here. IsValid decides, per action type, whether the entry carries enough to be
 * sent, and WriteToJSON builds the payload; reading from JSON throws.
 */
package mch.careware.android.Sync;

import java.util.Date;

import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.ViewModels.Forms.InternalRecordedFormModel;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncObjectRecordedForm implements SyncObject<SyncObjectRecordedForm>
{

	private int syncId;
	private int action_type;
	private Date timestamp;
	private Integer resultCode;
	private int employeeContractId;

	private InternalRecordedFormModel recordedFormModel;
	private String content;

	public void setRecordedFormModel(InternalRecordedFormModel recordedFormModel)
	{
		this.recordedFormModel = recordedFormModel;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public String getContent()
	{
		return this.content;
	}

	public InternalRecordedFormModel getRecordedFormModel()
	{
		return recordedFormModel;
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
	 * Returns -1 while no model is attached, which tells callers there is no internal item yet.
	 */
	@Override
	public long getInternalitem_id()
	{
		return recordedFormModel != null ?  recordedFormModel.getInternalItemId() : -1;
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

	/**
	 * Without a model the id has nowhere to go and the call does nothing, so the model must be set
	 * first.
	 */
	@Override
	public void setInternalitem_id(long internalitemID)
	{
		if(recordedFormModel != null)
			recordedFormModel.setInternalItemId(internalitemID);
	}

	@Override
	public void setSync_id(int sync)
	{
		syncId = sync;
	}

	@Override
	public int getSync_id() 
	{
		return syncId;
	}

	
	@Override
	public int getEmployeeContractID() 
	{
		return employeeContractId;
	}

	@Override
	public void setEmployeeContractID(int employeeContractID)
	{
		this.employeeContractId = employeeContractID;
	}
	
	@Override
	public JSONObject WriteToJSON() throws JSONException 
	{
		return WriteToJSON(false);
	}
	
	/**
	 * Requires recordedFormModel and its internal form id to be non-null. Android's org.json
	 * removes a key that is put with a null value, so a missing FormId, RecordedId2 or RecordedId
	 * is left out of the object rather than written as JSON null. forServer is ignored.
	 */
	@Override
	public JSONObject WriteToJSON(boolean forServer) throws JSONException
	{
		JSONObject jobj = new JSONObject();
		
		jobj.put("SyncID", syncId);
		jobj.put("ActionType", action_type);
		jobj.put("TimeStamp", DateTime.FormatDateTime(timestamp));
		jobj.put("EmployeeContractID", employeeContractId);
		jobj.put("MobileFormId", recordedFormModel.getInternalFormId().toString());

		if(recordedFormModel.getId() != null)
			jobj.put("FormId", recordedFormModel.getId().toString());
		else
			jobj.put("FormId", null);

		if(recordedFormModel.getRecordedClassicId() != null)
			jobj.put("RecordedId2", recordedFormModel.getRecordedClassicId());
		else
			jobj.put("RecordedId2", null);
		if(recordedFormModel.getRecordedId() != null)
			jobj.put("RecordedId", recordedFormModel.getRecordedId().toString());
		else
			jobj.put("RecordedId", null);

		jobj.put("Name", recordedFormModel.getName());
		jobj.put("Content", content);
		// CreatedOn comes from the model's modification time, the same field IsValid requires for
		// inserts.
		jobj.put("CreatedOn", DateTime.FormatDateTime(recordedFormModel.getModifiedOn()));
		return jobj;
	}

	
	@Override
	public SyncObjectRecordedForm ReadFromJSON(JSONObject jsonObject) throws JSONException
	{
		return ReadFromJSON(jsonObject, false);
	}
	
	@Override
	public SyncObjectRecordedForm ReadFromJSON(JSONObject jsonObject, boolean fromServer) throws JSONException 
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * True only when a model is attached, it has a recorded id (a classic id above 0 or a non-null
	 * recorded id), and the action type fits. A delete needs the form's Id, and an insert needs a
	 * modification time and non-blank content; any other action type gives false. Example: an
	 * insert with classic id 7, a modification time and content of only spaces fails on the
	 * content check.
	 */
	public boolean IsValid()
	{
		return recordedFormModel != null
				&& ((recordedFormModel.getRecordedClassicId() != null && recordedFormModel.getRecordedClassicId() > 0) || recordedFormModel.getRecordedId() != null)
					&& ((this.getAction_type() == SyncObject.TYPE_RECORDEDFORM_DELETE
							&& recordedFormModel.getId() != null)
						|| (this.getAction_type() == SyncObject.TYPE_RECORDEDFORM_INSERT
							&& recordedFormModel.getModifiedOn() != null
							&& !StringUtils.IsNullOrWhiteSpace(content)));
	}
}
