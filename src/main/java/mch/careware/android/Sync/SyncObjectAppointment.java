/*
 * Captures the parts of an appointment that the sync service sends to the server and serialises
 * them as JSON. A caller first fills the sync bookkeeping fields (sync id, action type, timestamp,
 * employee contract, result code). It then calls setAppointment, which copies the appointment data
 * and builds one SyncObjectAppointmentResource per appointment resource, each with an optional
 * nested SyncObjectRecorded. WriteToJSON produces the flat appointment record and, when children
 * are requested, a Resources array that nests each resource's registration. Both ReadFromJSON
 * overloads throw UnsupportedOperationException, so this type is only ever written, never read
 * back.
 */
package mch.careware.android.Sync;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import mch.careware.android.Adapter.RecordedAdapter;
import mch.careware.android.Classes.Activity;
import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.AppointmentResource;
import mch.careware.android.Classes.Recorded;
import mch.careware.android.Utils.Date.DateTime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncObjectAppointment implements SyncObject<SyncObjectAppointment> {
	//SyncObject values
	private int sync_id;
	private long internalitem_id;
	private int action_type;
	private Date timestamp;
	private Integer resultCode;
	private int employeeContractID;
	
	//appointment values
	private int appointment_id;
	private Date appointment_start;
	private Date appointment_end;
	private Integer appointmentStatusID;
	private Integer productID;
	/**
	 * Holds the appointment's activity IDs in ascending order with no duplicates once
	 * setAppointment builds it; it stays null until setActivities or setAppointment supplies one.
	 */
	private SortedSet<Integer> activities;
	private Integer teamID;
	/**
	 * setAppointment replaces this with a fresh list, and WriteToJSON iterates it when children
	 * are requested.
	 */
	private List<SyncObjectAppointmentResource> resources;
    
	public SyncObjectAppointment() {
        super();
    }

    //AppointmentID
    public void setAppointment_id(int appointment_id) {
		this.appointment_id = appointment_id;
	}
    public int getAppointment_id() {
		return appointment_id;
	}
    
    //Appointmentstart
    public void setAppointment_start(Date appointment_start) {
		this.appointment_start = appointment_start;
	}
    public Date getAppointment_start() {
		return appointment_start;
	}

    //Appointmentend
    public void setAppointment_end(Date appointment_end) {
		this.appointment_end = appointment_end;
	}
    public Date getAppointment_end() {
		return appointment_end;
	}

    //AppointmentstatusID
    public Integer getAppointmentStatusID() {
		return appointmentStatusID;
	}
	public void setAppointmentStatusID(Integer appointmentStatusID) {
		this.appointmentStatusID = appointmentStatusID;
	}

	//Product
	public Integer getProductID() {
		return productID;
	}
	public void setProductID(Integer productID) {
		this.productID = productID;
	}

	//Activities
	public SortedSet<Integer> getActivities() {
		return activities;
	}

	public void setActivities(SortedSet<Integer> activities) {
		this.activities = activities;
	}

	public Integer getTeamID(){
		return teamID;
	}
	public void setTeamID(Integer teamid){
		teamID = teamid;
	}
	
    // AppointmentResource
    public void setResources(List<SyncObjectAppointmentResource> resources) {
		this.resources = resources;
	}
    public List<SyncObjectAppointmentResource> getResources() {
		return resources;
	}

	//extract all needed information from the appointment
	public SyncObjectAppointment setAppointment(Context c, Appointment app){
		//app could be null
		if(app == null)
			return this;

		// Returns this for chaining, and a null appointment changes nothing. The activity IDs go
		// into a TreeSet, so activities 7, 3 and 7 become [3, 7]. If the appointment has no
		// activity list, the previous set is kept.
		if(app.getActivities() != null) {
			activities = new TreeSet<Integer>();
			for(Activity activity : app.getActivities()) {
				activities.add(activity.getID());
			}
		}
		
		// productID is not copied here; only setProductID sets it.
		teamID					= app.getRecorded_team_id();
		appointment_id 			= app.getAppointment_id();
		appointment_start 		= app.getAppointment_start();
		appointment_end 		= app.getAppointment_end();
		appointmentStatusID 	= app.getAppointmentstatustype_id();
    	
		//Set the appointmentresources list. This could be 0
    	this.setResources( new ArrayList<SyncObjectAppointmentResource>() );
    	// The empty list assigned just above keeps resources non-null when the appointment has no
    	// resource list, so WriteToJSON(true) then writes an empty Resources array.
    	if(app.getAppointmentResources() != null){
    		resources = new ArrayList<SyncObjectAppointmentResource>();
    		for(AppointmentResource res : app.getAppointmentResources()) {
    			SyncObjectAppointmentResource resource = new SyncObjectAppointmentResource();
    			resource.setInternalItemID(res.getInternalitem_id());
    			resource.setInternalresource_id(res.getInternalresource_id());
    			resource.setAppointmentresource_id(res.getAppointmentresource_id());
    			resource.setAppointmentresource_start(res.getAppointmentresource_start());
    			resource.setAppointmentresource_end(res.getAppointmentresource_end());
    			resource.setResourceID(res.getResource_id());
    			
    			// Looks up the registration behind this resource. When none is found, the resource
    			// carries a null SyncObjectRecorded and its JSON has no Recorded entry.
    			Recorded rec = RecordedAdapter.getRecorded(c, res.getInternalresource_id());
            	//When the person is added to the appointment we need to send it out in order to
            	//Know the recorded id of the person we just created.
            	//We have to check if the recordedID = 0 so that we know if we need to do a insert or an edit
        			
            	SyncObjectRecorded syncrecorded = null;
        		if (rec != null) {
        			syncrecorded = new SyncObjectRecorded(rec);
        			// The nested registration takes this object's sync id, timestamp, employee
        			// contract and result code as they stand at this moment. Set them before
        			// calling setAppointment, or the copies keep 0 or null.
        			syncrecorded.setSync_id(sync_id);
        			syncrecorded.setInternalitem_id(rec.getInternalitem_id());
        			// A registration with recorded id 0 has no server id yet, so it goes out as
        			// TYPE_REGISTRATION_INSERT (2). Any other id, such as 15, gives
        			// TYPE_REGISTRATION_EDIT (3).
        			syncrecorded.setAction_type( (rec.getRecorded_id() == 0) ? SyncObject.TYPE_REGISTRATION_INSERT :  SyncObject.TYPE_REGISTRATION_EDIT );
        			syncrecorded.setTimestamp(timestamp);
        			syncrecorded.setEmployeeContractID(employeeContractID);
        			syncrecorded.setResultCode(resultCode);
        		}
        		resource.setSyncRecorded(syncrecorded);
    			resources.add(resource);
    		}
    	}
    	return this;
	}
	
	@Override
	public Integer getResultCode() {
		return this.resultCode;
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

	@Override
	public JSONObject WriteToJSON() throws JSONException {
		return WriteToJSON(false);
	}

	/**
	 * Fields whose value is 0, or null for the Integer fields, are written as JSON null rather
	 * than a number. For example, appointment_id 0 gives "AppointmentID": null, while 42 gives 42.
	 * SyncID, ActionType and EmployeeContractID are written unconditionally.
	 */
	@Override
	public JSONObject WriteToJSON(boolean includeChildren) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("SyncID", sync_id);
		json.put("ActionType", action_type);
		json.put("TimeStamp",DateTime.FormatDateTime(timestamp));
		json.put("InternalItemID",(internalitem_id!=0)?internalitem_id:JSONObject.NULL);
		json.put("AppointmentID",(appointment_id!=0)?appointment_id:JSONObject.NULL);
		json.put("AppointmentStatusID",(appointmentStatusID!=null && appointmentStatusID!=0)?appointmentStatusID:JSONObject.NULL);
		json.put("Start",DateTime.FormatDateTime(appointment_start));
		json.put("End",DateTime.FormatDateTime(appointment_end));
		json.put("Product",(productID!=null && productID!=0)?productID:JSONObject.NULL);
		json.put("TeamID",(teamID!=null && teamID!=0)?teamID:JSONObject.NULL);
		json.put("EmployeeContractID",employeeContractID);
		JSONArray JSONactivities = new JSONArray(); 
        if(activities != null) {
    		for(Integer act : activities) {
    			JSONactivities.put(act);
    		}
        }
		
        // Children are written only on request. Each resource is serialised with its own children,
        // so a linked registration appears nested under its Recorded key.
        if(includeChildren){
        	JSONArray JSONresources = new JSONArray();
        	for( SyncObjectAppointmentResource res : resources){
        		JSONresources.put( res.WriteToJSON(true) );
        	}
        	json.put("Resources",JSONresources);
        }

		return json;
	}

	@Override
	public SyncObjectAppointment ReadFromJSON(JSONObject json)
			throws JSONException {
		return ReadFromJSON(json,false);
	}

	@Override
	public SyncObjectAppointment ReadFromJSON(JSONObject json,boolean includeChildren)
			throws JSONException {
		throw new UnsupportedOperationException();
	}
}
