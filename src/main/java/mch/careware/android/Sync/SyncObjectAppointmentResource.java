/*
 * Describes one resource booked on an appointment, as built by
 * SyncObjectAppointment.setAppointment, and turns it into the JSON object nested in that
 * appointment's Resources array. It is not a SyncObject, so it carries no sync id or action type
 * of its own. An optional SyncObjectRecorded attached through setSyncRecorded travels with it as
 * the resource's registration. ReadFromJSON throws UnsupportedOperationException, so only writing
 * is supported.
 */
package mch.careware.android.Sync;

import java.util.Date;

import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.WCF.JSON.IJSONTransformer;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncObjectAppointmentResource implements IJSONTransformer<SyncObjectAppointmentResource> {
	/**
	 * Boxed so that an absent id can be told apart from 0. WriteToJSON sends null for null but
	 * sends 0 as 0, unlike the int ids below.
	 */
	private Long internalItemID;
	/**
	 * Stored and readable through its getter, but not written to JSON.
	 */
	private long internalresource_id;
	private int appointmentresource_id;
	private Date appointmentresource_start;
	private Date appointmentresource_end;
	private int resourceID;

	//SyncRecorded 
	private SyncObjectRecorded recorded;
	
	public SyncObjectAppointmentResource( ){
		super();
	}

	//InternalItemID
	public void setInternalItemID(Long internalItemID) {
		this.internalItemID = internalItemID;
	}	
		
	//InternalResourceID
	public void setInternalresource_id(long internalresource_id) {
		this.internalresource_id = internalresource_id;
	}
	public long getInternalresource_id() {
		return internalresource_id;
	}

	//AppointmentResourceID
	public void setAppointmentresource_id(int appointmentresource_id) {
		this.appointmentresource_id = appointmentresource_id;
	}
	public int getAppointmentresource_id() {
		return appointmentresource_id;
	}
	
	//AppointmentResourceStart
	public void setAppointmentresource_start(Date appointmentresource_start) {
		this.appointmentresource_start = appointmentresource_start;
	}

	public Date getAppointmentresource_start() {
		return appointmentresource_start;
	}

	//AppointmentResourceEnd
	public void setAppointmentresource_end(Date appointmentresource_end) {
		this.appointmentresource_end = appointmentresource_end;
	}
	public Date getAppointmentresource_end() {
		return appointmentresource_end;
	}
	
	//ResourceID
	public int getResourceID() {
		return resourceID;
	}

	public void setResourceID(int resourceID) {
		this.resourceID = resourceID;
	}

	/**
	 * Null is allowed and means no registration is nested in the JSON.
	 */
	public void setSyncRecorded(SyncObjectRecorded recorded) {
		this.recorded = recorded;
	}

	@Override
	public JSONObject WriteToJSON() throws JSONException {
		return WriteToJSON(false);
	}

	/**
	 * AppointmentResourceID and ResourceID map 0 to JSON null, so a new resource with id 0 is sent
	 * as null. The Recorded entry appears only when children are requested and a registration is
	 * attached, and that registration is written with its own children too.
	 */
	@Override
	public JSONObject WriteToJSON(boolean includeChildren) throws JSONException {
		JSONObject json = new JSONObject();
    	json.put("InternalItemID",this.internalItemID !=null ? this.internalItemID : JSONObject.NULL);
    	json.put("AppointmentResourceID",(this.appointmentresource_id !=0) ? appointmentresource_id : JSONObject.NULL);
    	json.put("ResourceID",(this.resourceID !=0) ? resourceID : JSONObject.NULL);
    	json.put("Start",DateTime.FormatDateTime(appointmentresource_start));
    	json.put("End",DateTime.FormatDateTime(appointmentresource_end));
    	
    	if(includeChildren) {
    		if(this.recorded != null)
    		json.put("Recorded",this.recorded.WriteToJSON(true));
		}
		
		return json;
	}

	@Override
	public SyncObjectAppointmentResource ReadFromJSON(JSONObject json) throws JSONException {
		return ReadFromJSON(json,false);
	}

	@Override
	public SyncObjectAppointmentResource ReadFromJSON(JSONObject json,
			boolean includeChildren) throws JSONException {
		throw new UnsupportedOperationException();
	}
}
