/*
 * Builds the sync record sent for one recorded expense and turns it into a JSON object for upload.
 * Callers set the shared sync metadata (sync id, action type, timestamp, internal item id,
 * employee contract) through the setters, copy the expense details in with setData, and then call
 * WriteToJSON. The object is filled in place, so setData has to run before serialising for the
 * expense keys to carry real values.
 */
package mch.careware.android.Sync;

import java.util.Date;

import mch.careware.android.Classes.Recorded;
import mch.careware.android.Classes.RecordedExpenseItem;
import mch.careware.android.Utils.Date.DateTime;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncObjectExpense implements SyncObject<SyncObjectExpense> {

    /**
     * Boxed so it can stay null until a result code is set; the getter hands it back as is.
     */
    private Integer resultCode;
    private int action_type;
    private long internalItemID;
    private Date timestamp;
    private int sync_id;
    private int employeeContractID;

    /**
     * Null rather than 0 while the expense has no recorded ID. Because org.json removes a key
     * whose value is null, WriteToJSON then leaves RecordedID out of the output.
     */
    private Integer recordedID;
    private int expenseID;
    private double value;
    /**
     * Like recordedID, a zero reading is stored as null here, so the matching KmBegin or KmEnd key
     * is left out of the JSON.
     */
    private Integer kmBegin;
    private Integer kmEnd;
    private String licenseplate;
    private Date recordedDate;
    private String remark;
    private int teamID;

    public SyncObjectExpense(){
        super();
    }

    public SyncObjectExpense(Recorded expense) {
        super();
    }

    /**
     * Copies the item's fields and turns a zero recorded ID, start or end reading into null. For
     * example, kmStart 0 and kmEnd 125 give kmBegin null and kmEnd 125, so only KmEnd reaches the
     * JSON. A null item leaves every field unchanged, and the method returns this so it can be
     * chained.
     */
    public SyncObjectExpense setData(RecordedExpenseItem expense){
        if(expense!=null) {
            this.recordedID = expense.getRecordedID()==0?null:expense.getRecordedID();
            this.expenseID = expense.getExpenseID();
            this.value = expense.getRecordedValue();
            this.kmBegin = expense.getKmStart()==0?null:expense.getKmStart();
            this.kmEnd = expense.getKmEnd()==0?null:expense.getKmEnd();
            this.licenseplate = expense.getLicensePlate();
            this.recordedDate = expense.getDate();
            this.remark = expense.getRemark();
            this.teamID = expense.getTeamID();
        }
        return this;
    }

    /**
     * Turns the null "no ID" state back into 0, the reverse of the mapping in setData.
     */
    public int GetRecordedID(){
        return recordedID == null ? 0 : recordedID;
    }
    /**
     * Stores any value, including 0, as a non-null Integer, so a 0 set here is written out as
     * RecordedID 0 and not dropped.
     */
    public void SetRecordedID(int value){
        recordedID = value;
    }

    @Override
    public Integer getResultCode(){
        return resultCode;
    }
    @Override
    public void setResultCode(Integer resultCode){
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
    public void setInternalitem_id(long internalitem_id) {
        this.internalItemID = internalitem_id;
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

    @Override
    public JSONObject WriteToJSON() throws JSONException {
        return WriteToJSON(false);
    }

    /**
     * responseVersion is ignored, so both overloads write the same shape. A zero internal item id
     * becomes JSONObject.NULL, which keeps InternalItemID as an explicit null. Any of RecordedID,
     * KmBegin, KmEnd, Licenseplate or Remark that is null loses its key entirely.
     */
    @Override
    public JSONObject WriteToJSON(boolean responseVersion) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("SyncID", sync_id);
        object.put("ActionType", action_type);
        object.put("TimeStamp", DateTime.FormatDateTime(timestamp));
        object.put("InternalItemID", internalItemID!=0 ? Long.valueOf(internalItemID) : JSONObject.NULL);
        object.put("RecordedID",recordedID);
        object.put("Date",DateTime.FormatDateTime(recordedDate));
        object.put("EmployeeContractID",employeeContractID);
        object.put("TeamID",teamID);
        object.put("Remark",remark);
        object.put("ExpenseID",expenseID);
        object.put("Value",value);
        object.put("KmBegin",kmBegin);
        object.put("KmEnd",kmEnd);
        object.put("Licenseplate",licenseplate);
        return object;
    }

    @Override
    public SyncObjectExpense ReadFromJSON(JSONObject readObj) throws JSONException {
        return ReadFromJSON(readObj,false);
    }

    @Override
    public SyncObjectExpense ReadFromJSON(JSONObject readObj, boolean responseVersion) throws JSONException {
        throw new UnsupportedOperationException();
    }


}
