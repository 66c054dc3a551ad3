/*
 * Packs one recorded barcode scan into an outbound sync entry. setRecordedBarcode copies the
 * scan's fields from a RecordedBarcode, and the SyncObject setters add the queue bookkeeping: sync
 * id, action type, internal item id, timestamp and employee contract. WriteToJSON then flattens
 * both groups into a single JSON object, and IsComplete checks the copied scan fields before an
 * entry is worth sending. The object only travels outward, because reading it back from JSON
 * throws UnsupportedOperationException. setRecorded_id can be called before setRecordedBarcode to
 * pin the recorded id, since the copy keeps any non-zero id already set.
 */
package mch.careware.android.Sync;

import java.util.Date;
import java.util.UUID;

import mch.careware.android.Classes.RecordedBarcode;
import mch.careware.android.Utils.Date.DateTime;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncObjectRecordedBarcode implements SyncObject<SyncObjectRecordedBarcode>
{
	/**
	 * Queue bookkeeping required by the SyncObject interface; the scan's own data starts at
	 * recorded_id.
	 */
	private int sync_id;
	private int action_type;
	private long internalitem_id;
	private Date timestamp;
	private Integer resultCode;
	private int employeeContractID;
	
	private int recorded_id;
	private UUID barcodeId;
	private int createdBy;
	private String value;
	private String symbology;
	private int tagId;
	private Date createdOn;

	
	public void setRecorded_id(int recorded_id) 
	{
		this.recorded_id = recorded_id;
	}
	
	public int getRecorded_id() 
	{
		return recorded_id;
	}

	/**
	 * Copies every scan field from the given barcode and returns this so calls can be chained;
	 * recordedBarcode must not be null. recorded_id is taken from the barcode only while it is
	 * still 0. For example, after setRecorded_id(42) the copy keeps 42 whatever getrecordedID()
	 * returns. Through the constructor the id is always 0, so the barcode's own id is used.
	 */
	public SyncObjectRecordedBarcode setRecordedBarcode(RecordedBarcode recordedBarcode)
	{
		this.recorded_id = this.recorded_id == 0 ? recordedBarcode.getrecordedID().intValue() : this.recorded_id;
					
		barcodeId = recordedBarcode.getbarcodeID();
		createdBy = recordedBarcode.getemployeecontractID();
		value = recordedBarcode.getbarcodevalue();
		symbology = recordedBarcode.getbarcodesymbology();
		tagId = recordedBarcode.getBarcodeTagId();
		createdOn = recordedBarcode.getbarcodecreatedon();
		
		return this;
	}
	
	public SyncObjectRecordedBarcode()
	{
	}

	/**
	 * Fills the scan fields at once; the bookkeeping fields keep their defaults (0 or null) until
	 * the SyncObject setters run.
	 */
	public SyncObjectRecordedBarcode(final RecordedBarcode recordedBarcode)
	{
		setRecordedBarcode(recordedBarcode);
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
	
	@Override
	public JSONObject WriteToJSON() throws JSONException 
	{
		return WriteToJSON(false);
	}
	
	/**
	 * forServer is not consulted, so both overloads produce the same object. TimeStamp and
	 * CreatedOn go through DateTime.FormatDateTime, while BarcodeId is put as the UUID object
	 * itself.
	 */
	@Override
	public JSONObject WriteToJSON(boolean forServer) throws JSONException
	{
		JSONObject jobj = new JSONObject();
		
		jobj.put("SyncID", sync_id);
		jobj.put("ActionType", action_type);	
		jobj.put("TimeStamp", DateTime.FormatDateTime(timestamp));
		// The cast makes the conditional yield Object. A real id therefore goes in as a boxed
		// long, and 0, meaning no internal item, goes in as JSON null.
		jobj.put("InternalItemID", (internalitem_id != 0 ? (Object)internalitem_id : JSONObject.NULL));
		jobj.put("EmployeeContractID", employeeContractID);
		jobj.put("BarcodeId", barcodeId);
		jobj.put("RecordedId", recorded_id);
		jobj.put("CreatedBy", createdBy);
		jobj.put("Value", value);
		jobj.put("Symbology", symbology);
		jobj.put("TagId", tagId);
		jobj.put("CreatedOn", DateTime.FormatDateTime(createdOn));
		
		return jobj;
	}

	
	@Override
	public SyncObjectRecordedBarcode ReadFromJSON(JSONObject jsonObject) throws JSONException 
	{
		return ReadFromJSON(jsonObject, false);
	}
	
	/**
	 * Entries of this type are only sent and never parsed, so both read overloads end in this
	 * throw.
	 */
	@Override
	public SyncObjectRecordedBarcode ReadFromJSON(JSONObject jsonObject, boolean fromServer) throws JSONException 
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Static so that a null entry can be tested. A null entry, a missing createdOn, a recorded_id
	 * of 0, or a null or empty value each give false. barcodeId, symbology and tagId are not
	 * checked.
	 */
	public static boolean IsComplete(final SyncObjectRecordedBarcode recordedBarcode)
	{
		return recordedBarcode != null && recordedBarcode.createdOn != null && recordedBarcode.recorded_id != 0
				&& recordedBarcode.value != null && recordedBarcode.value.length() != 0;
	}

	public UUID getBarcodeId() {
		return barcodeId;
	}

	public void setBarcodeId(UUID barcodeId) {
		this.barcodeId = barcodeId;
	}

	public int getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(int createdBy) {
		this.createdBy = createdBy;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getSymbology() {
		return symbology;
	}

	public void setSymbology(String symbology) {
		this.symbology = symbology;
	}

	public int getTagId() {
		return tagId;
	}

	public void setTagId(int tagId) {
		this.tagId = tagId;
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}
}
