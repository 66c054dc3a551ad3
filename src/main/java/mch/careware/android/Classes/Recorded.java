/*
 * Represents one recorded registration: start and end times, a remark, a resource and resource
 * type, a team, an appointment status, how and with which device it was recorded, three display
 * rows and an activity list. It travels to and from JSON through WriteToJSON and ReadFromJSON,
 * which use fixed keys and leave out the internal ids and the rows. clone produces an independent
 * copy with its own Date objects. RegistrationEquals compares only the registration content
 * (times, team, remark and activities), not the ids.
 */
package mch.careware.android.Classes;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import mch.careware.android.Adapter.ResourceTypeAdapter;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.WCF.JSON.IJSONTransformer;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Recorded implements Serializable, Cloneable, IJSONTransformer<Recorded> {
    public static final int RECORDED_DEVICE_USED = 2;
    public static final int RECORDED_USED_METHOD_P_IS_R = 3;

    private static final long serialVersionUID = 833075471571930832L;

    private long internalresource_id; 			//For custom Resources
    private int resource_id; 					//non custom resources
    private Date recorded_start; 				//RecordedStart, Date
    /**
     * Starts at DateTime.MinDate() rather than null, so a new record already has an end value that
     * RegistrationEquals and WriteToJSON can use.
     */
    private Date recorded_end = DateTime.MinDate();//RecordedEnd, Date
    private String recorded_remark = "";		//Remark, String
    private long internalitem_id; 				//InternalItemID, int64
    private int recorded_id; 					//RecordedID, int32
    private int resourcetype; 					//ResourceType, int32
    private int appointmentstatustype_id; 		//AppointmentStatusTypeID, int32
    private int appointmentresource_id; 		//AppointmentResourceID, int32
    private int team_id; 						//TeamID, int32
    /**
     * Default method is 1 and default device is 2; the device default equals RECORDED_DEVICE_USED.
     */
    private int used_method = 1;
    private int used_device = 2;
    private String row1 = null;
    private String row2 = null;
    private String row3 = null;
    private String activityList;

    public void setRecorded_id(int recorded_id){
        this.recorded_id = recorded_id;
    }
    public int getRecorded_id(){
        return recorded_id;
    }

    public void setInternalitem_id(long internalitem_id) {
        this.internalitem_id = internalitem_id;
    }
    public long getInternalitem_id(){
        return internalitem_id;
    }

    public void setRecorded_start(Date recorded_start){
        this.recorded_start = recorded_start;
    }
    public Date getRecorded_start() {
        return recorded_start;
    }

    public void setRecorded_end(Date recorded_end){
        this.recorded_end = recorded_end;
    }
    public Date getRecorded_end(){
        return recorded_end;
    }

    public void setResource_id(int resource_id) {
        this.resource_id = resource_id;
    }
    public int getResource_id() {
        return resource_id;
    }

    public void setStatustype_id(int appointmentstatustype_id) {
        this.appointmentstatustype_id = appointmentstatustype_id;
    }
    public int getStatustype_id() {
        return this.appointmentstatustype_id;
    }

    public void setRecorded_remark(String remark){
        this.recorded_remark = remark;
    }
    public String getRecorded_remark(){
        return recorded_remark;
    }

    public void setResourcetype_id(int resourcetype) {
        this.resourcetype = resourcetype;
    }
    public int getResourcetype_id() {
        return resourcetype;
    }

    public void setTeam_id(int team_id) {
        this.team_id = team_id;
    }
    public int getTeam_id(){
        return team_id;
    }

    public void setInternalresource_id(long internalresource_id){
        this.internalresource_id = internalresource_id;
    }
    public long getInternalresource_id(){
        return internalresource_id;
    }

    /**
     * For which method was used
     */
    public void setUsed_method(int used_method) {
        this.used_method = used_method;
    }

    public int getUsed_method() {
        return used_method;
    }

    /**
     * For which device was used for automatic registration
     */
    public void setUsed_device(int used_device) {
        this.used_device = used_device;
    }

    public int getUsed_device() {
        return used_device;
    }


    //For Activity only
    public void setAppointmentresource_id(int appointmentresource_id){
        this.appointmentresource_id = appointmentresource_id;
    }
    public int getAppointmentresource_id() {
        return this.appointmentresource_id;
    }


    //For the multiline registration
    public void setRow1(String text) {
        this.row1 = text;
    }

    public String getRow1() {
        return this.row1;
    }

    public void setRow2(String text) {
        this.row2 = text;
    }

    public String getRow2() {
        return this.row2;
    }

    public void setRow3(String text) {
        this.row3 = text;
    }

    public String getRow3() {
        return this.row3;
    }

    /**
     * Sets all three display rows at once; any of them may be null.
     */
    public void setRows(String r1, String r2, String r3) {
        this.row1 = r1;
        this.row2 = r2;
        this.row3 = r3;
    }


    @Override
    public Recorded clone(){
        // Builds a fresh instance instead of calling Object.clone, so the field initializers run
        // first and every field is then overwritten with this record's value.
        Recorded r = new Recorded();
        r.recorded_id = recorded_id;
        r.internalitem_id = internalitem_id;
        r.appointmentresource_id = appointmentresource_id;
        r.internalresource_id = internalresource_id;
        // Dates are mutable, so each is cloned to keep changes to the copy's times from reaching
        // this record; strings are shared because they cannot change.
        r.recorded_start = (recorded_start != null)? (Date)recorded_start.clone() : null;
        r.recorded_end = (recorded_end != null) ? (Date)recorded_end.clone() : null;
        r.recorded_remark = recorded_remark;
        r.resource_id = resource_id;
        r.resourcetype = resourcetype;
        r.appointmentstatustype_id = appointmentstatustype_id;
        r.team_id = team_id;
        r.used_method = used_method;
        r.used_device = used_device;
        r.row1 = row1;
        r.row2 = row2;
        r.row3 = row3;
        r.activityList = activityList;
        return r;
    }

    /**
     * Returns true only when both start and end are present and equal, the team ids match, and
     * remark and activity list match, with null equal to null. Ids, resource, status, method,
     * device and rows are ignored. Two records with different ids but the same times and team can
     * thus be equal, while two records that both lack a start never are.
     */
    public boolean RegistrationEquals(Recorded other){
        if (other == null) {
            return false;
        } else if (other == this) {
            return true;
        } else if ((recorded_start == null) || (other.recorded_start == null) || (!other.recorded_start.equals(recorded_start))) {
            return false;
        } else if ((recorded_end == null) || (other.recorded_end == null) || (!other.recorded_end.equals(recorded_end))) {
            return false;
        } else {
            return ((other.team_id == team_id)
                    && (other.recorded_remark == null ? recorded_remark == null : other.recorded_remark.equals(recorded_remark))
                    && (other.activityList == null ? activityList == null : other.activityList.equals(activityList)));
        }
    }


    /**
     * Compares resourcetype with the undefined constant of ResourceTypeAdapter;
     * IsUndefinedNotStarted checks the not-started counterpart.
     */
    public boolean IsUndefinedStarted() {
        return (resourcetype == ResourceTypeAdapter.RESOURCETYPE_UNDEFINED);
    }

    public boolean IsUndefinedNotStarted() {
        return (resourcetype == ResourceTypeAdapter.RESOURCETYPE_UNDEFINED_NOTSTARTED);
    }

    /**
     * True for either undefined resource type, started or not started.
     */
    public boolean IsUndefined() {
        return ((IsUndefinedStarted() || IsUndefinedNotStarted()));
    }

    /***
     * Convert the recorded object to custom JSON format
     */
    @Override
    public JSONObject WriteToJSON() throws JSONException {
        return this.WriteToJSON(false);
    }

    @Override
    public JSONObject WriteToJSON(boolean reverseDirection) throws JSONException {
        // Writes eleven keys, with dates formatted by DateTime.FormatDateTime. internalitem_id,
        // internalresource_id, the three rows and the activity list are not written, so a record
        // read back from this JSON lacks them.
        JSONObject result = new JSONObject();
        result.put("ID",this.recorded_id);
        result.put("AppointmentResourceID",this.appointmentresource_id);
        result.put("ResourceID", this.resource_id);
        result.put("ResourceTypeID",this.resourcetype);
        result.put("Start",DateTime.FormatDateTime(this.recorded_start));
        result.put("End",DateTime.FormatDateTime(this.recorded_end));
        result.put("Remark", this.recorded_remark);
        result.put("UsedMethod",this.used_method);
        result.put("UsedDevice",this.used_device);
        result.put("TeamID",this.team_id);
        result.put("AppointmentStatusTypeID",this.appointmentstatustype_id);
        return result;
    }


    /***
     * Convert Json Object to Recorded
     */
    @Override
    public Recorded ReadFromJSON(JSONObject o) throws JSONException {
        return ReadFromJSON(o,false);
    }

    @Override
    public Recorded ReadFromJSON(JSONObject o, boolean reverseDirection) throws JSONException {
        // Fills this instance in place and returns it; when JSONUtils.isNullOrEmpty holds for o,
        // nothing changes and the record comes back as it was.
        if (!JSONUtils.isNullOrEmpty(o)) {
            // ID, TeamID and Start are read with getInt or getString, which throw JSONException
            // when the key is absent; the other keys go through the optional helpers. Fields
            // assigned before a failing key keep their new values.
            this.recorded_id  = o.getInt("ID");

            this.appointmentresource_id  = JSONUtils.getInteger(o,"AppointmentResourceID");
            this.resource_id  = JSONUtils.getInteger(o,"ResourceID");
            this.resourcetype  = JSONUtils.getInteger(o,"ResourceTypeID");
            this.recorded_remark = JSONUtils.optString(o,"Remark");
            this.used_method = JSONUtils.getByte(o, "UsedMethod");
            this.used_device = JSONUtils.getByte(o,"UsedDevice");
            this.team_id = o.getInt("TeamID");
            this.appointmentstatustype_id = o.optInt("AppointmentStatusTypeID");
            this.activityList = JSONUtils.optString(o,"RecordedActivities");
            try {
                // Start is parsed before End, so a bad Start leaves End unchanged. A
                // ParseException is rethrown as a JSONException carrying its message, so callers
                // handle a single exception type.
                this.recorded_start = DateTime.ParseDateTime(o.getString("Start"));
                this.recorded_end = DateTime.ParseDateTime(JSONUtils.optString(o,"End"));
            } catch (ParseException e) {
                throw new JSONException(e.getMessage());
            }
        }
        return this;
    }

    /***
     * For Patient FLow
     */
    public String getActivityList() {
        return activityList;
    }

    public void setActivityList(String activityList) {
        this.activityList = activityList;
    }
}
