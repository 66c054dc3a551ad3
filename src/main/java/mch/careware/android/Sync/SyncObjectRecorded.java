/*
 * Packages a Recorded for the sync queue. setRecorded, called directly or from the one-argument
 * constructor, copies the times, remark, team, resource, status and used method. Parent,
 * appointment, appointment resource and activity list come only through their own setters.
 * WriteToJSON combines these with the sync envelope fields set through the SyncObject setters.
 * Some int IDs of 0 go out as JSON null, whereas the Integer and String fields are left out of the
 * JSON when null. The flagged ReadFromJSON throws UnsupportedOperationException, and the other
 * delegates to it.
 */
package mch.careware.android.Sync;

import java.util.Date;

import mch.careware.android.Classes.Recorded;
import mch.careware.android.Utils.Date.DateTime;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SyncObject voor een Recorded
 */
public class SyncObjectRecorded implements SyncObject<SyncObjectRecorded> {

    private Integer resultCode;
    private int action_type;
    private long internalitem_id;
    private Date timestamp;
    private int sync_id;
    private int employeeContractID;

    private int recorded_id;
    private int team_id;
    private int appointmentstatustype_id;
    private int resource_id;
    private String recorded_remark;
    private Date recorded_start;
    private Date recorded_end;
    /**
     * Nullable. setRecorded resets it to null, so set it again after each setRecorded call if a
     * parent is needed.
     */
    private Integer parentID;
    private int usedMethod;
    /**
     * Nullable like appointmentResourceID. setRecorded touches neither, so values set earlier
     * survive it.
     */
    private Integer appointmentID;
    private Integer appointmentResourceID;
    /**
     * Sent as is under the Activities key; a null list means the key is left out.
     */
    private String activityList;


    /**
     * Leaves every field at its default; call setRecorded or the setters before writing JSON.
     */
    public SyncObjectRecorded() {}

    /**
     * Constructor, geeft direct het Recorded object mee
     *
     * @param recorded de Recorded te syncen
     */
    public SyncObjectRecorded(Recorded recorded) {setRecorded(recorded);}


    public void setRecorded_id(int recorded_id) {
        this.recorded_id = recorded_id;
    }

    public int getRecorded_id() {
        return recorded_id;
    }

    public void setTeam_id(int team_id) {
        this.team_id = team_id;
    }

    public int getTeam_id() {
        return team_id;
    }

    public void setAppointmentstatustype_id(int appointmentstatustype_id) {
        this.appointmentstatustype_id = appointmentstatustype_id;
    }

    public int getAppointmentstatustype_id() {
        return appointmentstatustype_id;
    }

    public void setResource_id(int resource_id) {
        this.resource_id = resource_id;
    }

    public int getResource_id(){
        return resource_id;
    }

    public void setRecorded_remark(String recorded_remark) {
        this.recorded_remark = recorded_remark;
    }

    public String getRecorded_remark() {
        return recorded_remark;
    }

    public void setRecorded_start(Date recorded_start) {
        this.recorded_start = recorded_start;
    }

    public Date getRecorded_start() {
        return recorded_start;
    }

    public void setRecorded_end(Date recorded_end) {
        this.recorded_end = recorded_end;
    }

    public Date getRecorded_end() {
        return recorded_end;
    }

    public Integer getParentID() {
        return parentID;
    }

    public void setParentID(Integer parentID) {
        this.parentID = parentID;
    }

    public int getUsedMethod() {
        return usedMethod;
    }

    public void setUsedMethod(int usedMethod) {
        this.usedMethod = usedMethod;
    }

    public Integer getAppointmentID() {
        return appointmentID;
    }

    public void setAppointmentID(Integer appointmentID) {
        this.appointmentID = appointmentID;
    }

    public Integer getAppointmentResourceID() {
        return appointmentResourceID;
    }

    public void setAppointmentResourceID(Integer appointmentResourceID) {
        this.appointmentResourceID = appointmentResourceID;
    }

    /**
     * A recorded_id that is already set (nonzero) wins over the source's ID. With recorded_id 7
     * and a source ID of 9, 7 is kept; with recorded_id 0 it becomes 9. A null argument throws
     * NullPointerException on the first read.
     */
    public void setRecorded(Recorded recorded) {
        recorded_id = recorded_id == 0 ? recorded.getRecorded_id() : recorded_id;
        recorded_start = recorded.getRecorded_start();
        recorded_end = recorded.getRecorded_end();
        recorded_remark = recorded.getRecorded_remark();
        team_id = recorded.getTeam_id();
        resource_id = recorded.getResource_id();
        appointmentstatustype_id = recorded.getStatustype_id();
        usedMethod = recorded.getUsed_method();
        // Clears any parent set before, so setParentID must follow setRecorded, not precede it.
        setParentID(null);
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

    public String getActivityList() {
        return activityList;
    }

    public void setActivityList(String value) {
        this.activityList = value;
    }

    @Override
    public JSONObject WriteToJSON() throws JSONException { return WriteToJSON(false); }

    @Override
    public JSONObject WriteToJSON(boolean RESTbased) throws JSONException {

        JSONObject jsonObject = new JSONObject();

        jsonObject.put("SyncID", sync_id);
        jsonObject.put("ActionType", action_type);
        jsonObject.put("TimeStamp", DateTime.FormatDateTime(timestamp));
        jsonObject.put("InternalItemID", internalitem_id != 0? internalitem_id : JSONObject.NULL);

        // A recorded_id of 0 becomes null; 7 stays 7.
        jsonObject.put("RecordedID", recorded_id != 0? recorded_id : JSONObject.NULL);
        jsonObject.put("TeamID", team_id != 0? team_id : JSONObject.NULL);
        // Unlike the IDs around it, a status of 0 is written as 0 rather than null.
        jsonObject.put("AppointmentStatusID", appointmentstatustype_id);
        jsonObject.put("ResourceID", resource_id!= 0? resource_id : JSONObject.NULL);
        // A null remark drops the Remark key.
        jsonObject.put("Remark", recorded_remark);
        jsonObject.put("Start", DateTime.FormatDateTime(recorded_start));
        jsonObject.put("End", DateTime.FormatDateTime(recorded_end));
        // org.json's put drops a key whose value is null, so a null parent, appointment,
        // appointment resource or activity list is omitted instead of sent as null.
        jsonObject.put("ParentID", parentID);
        jsonObject.put("UsedMethod", usedMethod);
        jsonObject.put("EmployeeContractID", employeeContractID);
        jsonObject.put("AppointmentID", appointmentID);
        jsonObject.put("AppointmentResourceID",appointmentResourceID);
        jsonObject.put("Activities", activityList);
        return jsonObject;
    }

    @Override
    public SyncObjectRecorded ReadFromJSON(JSONObject jsonObject) throws JSONException { return ReadFromJSON(jsonObject, false); }

    @Override
    public SyncObjectRecorded ReadFromJSON(JSONObject jsonObject, boolean RESTbased) throws JSONException {

        throw new UnsupportedOperationException();
    }

}
