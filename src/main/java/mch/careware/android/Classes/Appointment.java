/*
 * Holds one appointment: planned and recorded times, status, address, priority and lists of client
 * notes, messages, resources and activities. The JSON constructor fills the fields from string
 * values, parsing numbers, booleans and dates. clone builds an independent copy whose dates and
 * lists can be changed without touching the source. RegistrationEquals compares only the recorded
 * part (times, team, remark, status) and delegates the per-resource comparison to
 * AppointmentResourcesRegistrationEqual, which pairs resources by id.
 */
package mch.careware.android.Classes;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import mch.careware.android.Utils.Date.DateTime;

import org.json.JSONException;
import org.json.JSONObject;

public class Appointment implements  Serializable, Cloneable {

	/**
	 * A fixed value stops Java serialization from deriving one from the class shape; changing it
	 * makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 5028782542143745979L;
	
	private int 			appointmenttype_id;

	private int 			appointment_id;
    private int				planbordviewcolumn_id;
    private int 			appointment_person_id;
    private Date 			appointment_start;
    private Date 			appointment_end;
    private int				recorded_id;
    /**
     * Starts as DateTime.MinDate() instead of null, so an Appointment built by the no-argument or
     * id constructor still passes the non-null checks on recorded times in RegistrationEquals.
     */
    private Date 			recorded_start = DateTime.MinDate();
    private Date 			recorded_end = DateTime.MinDate();
    private int				recorded_team_id;
    private int				appointmentresource_id;
    private String 			title;
    private String 			address_1;
    private String 			address_2;
    private Boolean 		is_valid;
    private int 			priority;
    private String 			activity;

	private int 			appointmentstatustype_id;
    private String 			appointment_status_code;
    private Boolean 		appointment_status_editable;
	private String 			appointment_statustype_name;
	
    private String 			recorded_remark;
    private long			internalitem_id;
    private List<ClientNote> 		clientNotes;
    private List<Message> 			appMessages;
    private List<AppointmentResource> appResources;
    private List<Activity> 			activities;
    private String 					keyInfo;

    /**
     * Defaults to true; clone copies the current value.
     */
    private Boolean 		collapsed = true;
    private String originalTimes;

    private int createdBy;
    private String subject;
    private String content;

    private GeoCoordinates geoCoordinates;

	private boolean isWeekPlanning;

    // Constructor for JSON method
    public Appointment(JSONObject jo)
    {
    	// Fallback used for any of the four date keys whose value is an empty string.
    	DateTime dt = DateTime.MinDate();
    	// Any NumberFormatException or JSONException ends the filling at the failing key; fields
    	// set before it are kept, later ones keep their defaults, and the exception is only
    	// printed. Example: if "recorded_id" is missing, the ids up to appointment_person_id are
    	// set but statuses, dates, title and the rest stay default.
    	try
    	{
    		// Every number is read as a string and passed to Integer.parseInt, so an empty or
    		// non-numeric value throws NumberFormatException and stops the constructor here.
    		setAppointmenttype_id(Integer.parseInt(jo.getString("appointmenttype_id")));

    		setAppointment_id(Integer.parseInt(jo.getString("appointment_id")));
    		setPlanbordviewcolumn_id(Integer.parseInt(jo.getString("planbordviewcolumn_id")));
    		setAppointment_person_id(Integer.parseInt(jo.getString("appointment_person_id")));

    		setRecorded_id(Integer.parseInt(jo.getString("recorded_id")));
    		setAppointmentresource_id(Integer.parseInt(jo.getString("appointmentresource_id")));
    		// Reads the key "appointment_status_id", which differs from the field name.
    		setAppointmentstatustype_id(Integer.parseInt(jo.getString("appointment_status_id")));

    		// The pattern has no time zone, so values are parsed in the device's default zone.
    		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    		// A ParseException here skips only the remaining dates; the constructor then continues
    		// with title and the other fields. Example: if "appointment_end" cannot be parsed,
    		// appointment_start is set, appointment_end stays null and both recorded dates keep
    		// their MinDate defaults.
    		try
    		{	
    			// An empty string maps to dt instead of reaching the parser, which would throw on
    			// it.
    			setAppointment_start(jo.getString("appointment_start").equals("") ? dt : formatter.parse(jo.getString("appointment_start")));
    			setAppointment_end(jo.getString("appointment_end").equals("") ? dt : formatter.parse(jo.getString("appointment_end")));
    			setRecorded_start(jo.getString("recorded_start").equals("") ? dt : formatter.parse(jo.getString("recorded_start")));
    			setRecorded_end(jo.getString("recorded_end").equals("") ? dt : formatter.parse(jo.getString("recorded_end")));
    		} catch (ParseException e) {
				e.printStackTrace();
			}

    		// Strings are stored as received; only the address getters trim them.
    		setTitle(jo.getString("title"));
    		setAddress_1(jo.getString("address_1"));
    		setAddress_2(jo.getString("address_2"));
    		setActivity(jo.getString("activity"));    		

    		setAppointment_status_code(jo.getString("appointment_status_code"));
    		setAppointment_statustype_name(jo.getString("appointment_statustype_name"));

    		setPriority(Integer.parseInt(jo.getString("priority")));
    		// Boolean.parseBoolean yields true only for "true" in any letter case; any other text,
    		// including "1", gives false.
    		setIs_valid(Boolean.parseBoolean(jo.getString("is_valid")));   
    		setAppointment_status_editable((Boolean.parseBoolean(jo.getString("appointment_status_editable"))));

    		// Optional key; when absent the flag stays false.
    		if (jo.has("IsWeekPlanning"))
    			setIsWeekPlanning(Boolean.parseBoolean(jo.getString("IsWeekPlanning")));

    	} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    public Appointment() { }
    
    /**
     * Sets only the id; every other field keeps its default, including MinDate recorded times and
     * collapsed set to true. clone starts from this constructor.
     */
    public Appointment(int appointment_id) {
    	
    	this.appointment_id = appointment_id;
    }

	public void setAppointmenttype_id(int appointmenttype_id) {
		this.appointmenttype_id = appointmenttype_id;
	}

	public int getAppointmenttype_id() {
		return appointmenttype_id;
	}

	public void setAppointment_id(int appointment_id) {
		this.appointment_id = appointment_id;
	}

	public int getAppointment_id() {
		return appointment_id;
	}

	public void setPlanbordviewcolumn_id(int planbordviewcolumn_id) {
		this.planbordviewcolumn_id = planbordviewcolumn_id;
	}

	public int getPlanbordviewcolumn_id() {
		return planbordviewcolumn_id;
	}

	public void setAppointment_person_id(int appointment_person_id) {
		this.appointment_person_id = appointment_person_id;
	}

	public int getAppointment_person_id() {
		return appointment_person_id;
	}

	public void setAppointment_start(Date appointment_start) {
		this.appointment_start = appointment_start;
	}

	public Date getAppointment_start() {
		return appointment_start;
	}

	public void setAppointment_end(Date appointment_end) {
		this.appointment_end = appointment_end;
	}

	public Date getAppointment_end() {
		return appointment_end;
	}

	public void setRecorded_id(int recorded_id) {
		this.recorded_id = recorded_id;
	}

	public int getRecorded_id() {
		return recorded_id;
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

	public void setAppointmentresource_id(int appointmentresource_id) {
		this.appointmentresource_id = appointmentresource_id;
	}

	public int getAppointmentresource_id() {
		return appointmentresource_id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setAddress_1(String address_1) {
		this.address_1 = address_1;
	}

	public String getAddress_1() {
		// Trims on read only; the stored value stays untrimmed, and clone copies the untrimmed
		// value.
		return address_1 != null ? address_1.trim() : address_1;
	}

	public void setAddress_2(String address_2) {
		this.address_2 = address_2;
	}

	public String getAddress_2() {
		return address_2 != null ? address_2.trim() : address_2;
	}

	public void setIs_valid(Boolean is_valid) {
		this.is_valid = is_valid;
	}
	
	public Boolean getIs_valid() {
		return this.is_valid;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getPriority() {
		return priority;
	}

	public void setActivity(String activity) {
		this.activity = activity;
	}

	public String getActivity() {
		return activity;
	}

	public void setAppointmentstatustype_id(int appointmentstatustype_id) {
		this.appointmentstatustype_id = appointmentstatustype_id;
	}

	public int getAppointmentstatustype_id() {
		return appointmentstatustype_id;
	}

	public void setAppointment_status_code(String appointment_status_code) {
		this.appointment_status_code = appointment_status_code;
	}

	public String getAppointment_status_code() {
		return appointment_status_code;
	}

	public void setAppointment_status_editable(Boolean appointment_status_editable) {
		this.appointment_status_editable = appointment_status_editable;
	}

	public Boolean getAppointment_status_editable() {
		return appointment_status_editable;
	}


	public void setAppointment_statustype_name(String appointment_statustype_name) {
		this.appointment_statustype_name = appointment_statustype_name;
	}

	public String getAppointment_statustype_name() {
		return appointment_statustype_name;
	}

	public void setClientNotes(List<ClientNote> clientNotes) {
		this.clientNotes = clientNotes;
	}

	public List<ClientNote> getClientNotes() {
		return this.clientNotes;
	}


	public void setAppMessages(List<Message> appMessages) {
		this.appMessages = appMessages;
	}

	public List<Message> getAppMessages() {
		return this.appMessages;
	}
	
	public void setCollapsed(Boolean collapsed) {
		this.collapsed = collapsed;
	}

	public Boolean getCollapsed() {
		return this.collapsed;
	}
	
	public String getRecorded_remark() {
		return this.recorded_remark;
	}

	public void setRecorded_remark(String recorded_remark) {
		this.recorded_remark = recorded_remark;
	}
	
	public void setRecorded_team_id(int recorded_team_id) {
		this.recorded_team_id = recorded_team_id;
	}

	public int getRecorded_team_id() {
		return this.recorded_team_id;
	}

	/**
	 * @return the internalitem_id
	 */
	public long getInternalitem_id() {
		return internalitem_id;
	}

	/**
	 * @param internalitem_id the internalitem_id to set
	 */
	public void setInternalitem_id(long internalitem_id) {
		this.internalitem_id = internalitem_id;
	}

	public void setAppointmentResources(List<AppointmentResource> appResources) {
		this.appResources = appResources;
	}
	
	public List<AppointmentResource> getAppointmentResources() {
		return this.appResources;
	}
	
	public void setActivities(List<Activity> activities) {
		this.activities = activities;
	}
	
	public List<Activity> getActivities() {
		return this.activities;
	}
		
	public void setKeyInfo(String keyInfo) {
		this.keyInfo = keyInfo;
	}
	
	public String getKeyInfo() {
		return this.keyInfo;
	}

	/**
	 * Builds the copy through the id constructor instead of super.clone, so each field must be
	 * listed here; a field added to the class but not assigned below keeps its default in the
	 * copy. Dates are copied with Date.clone so changing times on the copy leaves the source
	 * alone; Strings and Booleans are shared because they are immutable.
	 */
	@Override
	public Appointment clone(){			
		
		Appointment result = new Appointment(appointment_id);
				
		result.appointmenttype_id = appointmenttype_id;
	    result.planbordviewcolumn_id = planbordviewcolumn_id;
	    result.appointment_person_id = appointment_person_id;
	    result.appointment_start = appointment_start != null ? (Date)appointment_start.clone() : null;
	    result.appointment_end = appointment_end != null ? (Date)appointment_end.clone() : null;
	    result.recorded_id = recorded_id;
	    result.recorded_start = recorded_start != null ? (Date)recorded_start.clone() : null;
	    result.recorded_end = recorded_end != null ? (Date)recorded_end.clone() : null;
	    result.recorded_team_id = recorded_team_id;	  
	    result.recorded_remark = recorded_remark;
	    result.appointmentresource_id = appointmentresource_id;
	    result.title = title;
	    result.address_1 = address_1;
	    result.address_2 = address_2;
	    result.is_valid = is_valid;
	    result.priority = priority;
	    result.activity = activity;
		
	    result.appointmentstatustype_id = appointmentstatustype_id;
	    result.appointment_status_code = appointment_status_code;
	    result.appointment_status_editable = appointment_status_editable;
	    result.appointment_statustype_name = appointment_statustype_name;
		
	    result.internalitem_id = internalitem_id;
		
	    result.collapsed = collapsed;
	    result.originalTimes = originalTimes;
	    result.createdBy = createdBy;
		result.subject = subject;
		result.content = content;
		result.keyInfo = keyInfo;
		// Copies through the GeoCoordinates copy constructor so the two appointments do not share
		// one coordinates object.
		result.geoCoordinates = geoCoordinates != null ? new GeoCoordinates(geoCoordinates) : null;
		result.isWeekPlanning = isWeekPlanning;
	    // Each list is rebuilt with the same size and filled with the clone() of every element,
	    // keeping the source order; a null list stays null in the copy.
	    result.clientNotes = null;
	    if (clientNotes != null) {
	    	result.clientNotes = new ArrayList<ClientNote>(clientNotes.size());
	        for(ClientNote item : clientNotes) {
	    	    result.clientNotes.add(item.clone());
	        }
	    }
	    if (appMessages != null) {
	   		result.appMessages = new ArrayList<Message>(appMessages.size());
	    	for(Message item : appMessages) {
	    		result.appMessages.add(item.clone());
	    	}
	    }
	    result.appResources = null;
	    if (appResources != null) {
	    	result.appResources = new ArrayList<AppointmentResource>(appResources.size());
	        for(AppointmentResource item : appResources) {
	        	result.appResources.add(item.clone());
	        }
	    }
	    result.activities = null;
	    if (activities != null) {
	    	result.activities = new ArrayList<Activity>(activities.size());
	        for(Activity item : activities) {
	        	result.activities.add(item.clone());
	        }
	    }
	    
	    return result;
	}

	/**
	 * Compare registration data with other <code>Appointment</code>.
	 * @param other The other <code>Appointment</code> to compare with.
	 * @return True if the recorded times, team, remark, status and the registration of appointment resources are equal.
	 */
	public boolean RegistrationEquals(Appointment other) {
		
		// A null argument never matches, and the same instance always does.
		if (other == null)
			return false;
		
		if (other == this) 
			return true;
		
		// Both sides must have non-null recorded start and end, so two appointments whose
		// recorded_end is null on both sides are still unequal. The remark comparison treats two
		// null remarks as equal.
		return recorded_start != null && 
			   other.recorded_start != null && 
			   other.recorded_start.equals(this.recorded_start) &&
		       recorded_end != null &&
		       other.recorded_end != null &&
		       other.recorded_end.equals(this.recorded_end) &&
		       other.recorded_team_id == recorded_team_id &&
		       (other.recorded_remark == null ? recorded_remark == null : other.recorded_remark.equals(recorded_remark)) &&
		       other.appointmentstatustype_id == appointmentstatustype_id &&
		       AppointmentResourcesRegistrationEqual(other);		
	}

	/**
	 * Helper for <code>RegistrationEquals</code>. Compares the registration of both appointment resource collections.
	 * @param other The other <code>Appointment</code>.
	 * @return True if the collections of appointment resources are equal.
	 */
	private boolean AppointmentResourcesRegistrationEqual(Appointment other) {

		// Two null lists are equal, but null against any list, even an empty one, is unequal: this
		// null and other empty returns false at the next check.
		if (appResources == null && other.appResources == null)
			return true;
		
		if (appResources == null || other.appResources == null)
			return false;
		
		// Two empty lists are equal regardless of their other contents.
		if (appResources.size() == 0 && other.appResources.size() == 0)
			return true;
		
		// Unequal sizes can never pair one-to-one, so they fail before any matching.
		if (appResources.size() != other.appResources.size())
			return false;
		
		// Works on a copy of the other list so matched entries can be removed without changing
		// other. Each entry of the other list can match only once; with equal sizes, this makes the
		// match one-to-one even when IDs repeat.
		List<AppointmentResource> oresources = new ArrayList<AppointmentResource>(other.getAppointmentResources().size());
		for (AppointmentResource r : other.getAppointmentResources()) {
			oresources.add(r.clone());
		}
		
		// Each own resource takes the first still-unmatched entry with the same
		// appointmentresource_id, and its registration must equal that entry's; there is no retry
		// with a later entry of the same id. Example: this holds A with id 5, other holds B with
		// id 5 but a different registration, so the result is false.
		for (AppointmentResource r : appResources) {
			boolean found = false;
			for (Iterator<AppointmentResource> i = oresources.iterator();i.hasNext();) {
				AppointmentResource or = i.next();
				found = (r.getAppointmentresource_id() == or.getAppointmentresource_id());
				if (found) {
					if (!r.AppointmentResourcesRegistrationEquals(or)) 
						return false;
					// Removing the matched entry keeps it from matching a second own resource with
					// a repeated id.
					i.remove();
					break;
				}
			}
			// An own resource with no remaining entry of its id means the lists differ.
			if (!found)
				return false;
		}

		// Reached only when every own resource found and consumed a partner with equal
		// registration.
		return true;
	}

	public String getOriginalTimes() {
		return originalTimes;
	}

	public void setOriginalTimes(String sTimes) {
		this.originalTimes = sTimes;
	}

	public int getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(int createdBy) {
		this.createdBy = createdBy;
	}

	/**
	 * Get the the geo coordinates of this appointment.
	 * @return The geo coordinates (latitude and longitude) of this <code>Appointment</code> object.
	 */
	public GeoCoordinates getGeoCoordinates(){
		// Returns the stored object itself, not a copy, so changes made through it change this
		// appointment.
		return geoCoordinates == null ? null : geoCoordinates;
	}

	/**
	 * Set the geo coordinates for this appointment.
	 * @param geoCoordinates An <code>GeoCoordinates</code> object with latitude and longitude values.
	 */
	public void setGeoCoordinates(GeoCoordinates geoCoordinates){
		this.geoCoordinates = geoCoordinates;
	}

	/**
	 * Get the subject of the appointment.
	 * @return The subject of the appointment.
	 */
	public String getSubject(){
		return subject;
	}

	/**
	 * Set the subject of the appointment.
	 * @param title The subject of the appointment.
	 */
	public void setSubject(String subject){
		this.subject = subject;
	}

	/**
	 * Get the content of the appointment.
	 * @return The content of the appointment.
	 */
	public String getContent(){
		return content;
	}

	/**
	 * Set the content of the appointment.
	 * @param body The content of the appointment.
	 */
	public void setContent(String body){
		this.content = body;
	}

	/**
	 * Set from the optional "IsWeekPlanning" key in the JSON constructor and copied by clone.
	 */
	public boolean isWeekPlanning() {
		return isWeekPlanning;
	}

	public void setIsWeekPlanning(boolean isWeekPlanning) {
		this.isWeekPlanning = isWeekPlanning;
	}
}
