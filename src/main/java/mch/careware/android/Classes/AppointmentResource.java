/*
 * Holds one resource booked on an appointment: several numeric ids, start and end dates, a
 * resource type, a Recorded value and a backoffice id string, all read and written through plain
 * getters and setters. Because it is Serializable, these fields form its serialized state. clone()
 * builds a separate copy with its own Date objects and a Recorded taken from that object's own
 * clone. AppointmentResourcesRegistrationEquals compares only type, dates, recorded data and
 * backoffice id, and ignores every numeric id.
 */
package mch.careware.android.Classes;

import java.io.Serializable;
import java.util.Date;

/** 
 Appointment
 
 Represents a resoruce in a appointment.

*/

public class AppointmentResource implements Serializable, Cloneable
{
	/**
	 * Fixed serialization id; changing it stops previously serialized instances from deserializing
	 * into this class.
	 */
	private static final long serialVersionUID = -2695615560255283453L;

	// Variables
	
	private int appointment_id;
	private int appointmentresource_id;
	private Date appointmentresource_end;
	private Date appointmentresource_start;
	private long internalitem_id;
	private long internalresource_id;
	private int resource_id;
	private int resourceType;
	private Recorded recorded;
	private String backoffice_id;
	
	// Properties
	
	public void setRecorded(Recorded recorded) {
		this.recorded = recorded;
	}

	public Recorded getRecorded() {
		return this.recorded;
	}

	public void setAppointmentresource_start(Date appointmentresource_start) {
		this.appointmentresource_start = appointmentresource_start;
	}

	public Date getAppointmentresource_start() {
		return this.appointmentresource_start;
	}
	
	public void setAppointmentresource_end(Date appointmentresource_end) {
		this.appointmentresource_end = appointmentresource_end;
	}

	public Date getAppointmentresource_end() {
		return this.appointmentresource_end;
	}
	
	
	public void setResource_id(int resource_id) {
		this.resource_id = resource_id;
	}

	public int getResource_id() {
		return this.resource_id;
	}
	public void setResourceType(int resourceType) {
		this.resourceType = resourceType;
	}

	public int getResourceType() {
		return this.resourceType;
	}
	public void setAppointmentresource_id(int appointmentresource_id) {
		this.appointmentresource_id = appointmentresource_id;
	}

	public int getAppointmentresource_id() {
		return this.appointmentresource_id;
	}
	public void setInternalresource_id(long internalresource_id) {
		this.internalresource_id = internalresource_id;
	}

	public long getInternalresource_id() {
		return this.internalresource_id;
	}
	public void setAppointment_id(int appointment_id) {
		this.appointment_id = appointment_id;
	}

	public int getAppointment_id() {
		return this.appointment_id;
	}
	public void setInternalitem_id(long internalitem_id) {
		this.internalitem_id = internalitem_id;
	}

	public long getInternalitem_id() {
		return this.internalitem_id;
	}

	public String getBackoffice_id() {
		return backoffice_id;
	}

	public void setBackoffice_id(String backoffice_id) {
		this.backoffice_id = backoffice_id;
	}

	@Override
	protected AppointmentResource clone() {
		AppointmentResource appointmentResource = new AppointmentResource();
	
		// Primitive ids and the type are copied by value, so the copy shares no state through
		// them.
		appointmentResource.appointment_id = this.appointment_id;
		appointmentResource.appointmentresource_id = this.appointmentresource_id;
		// Each Date is duplicated with Date.clone, so calling setTime on the copy's start or end
		// leaves this instance unchanged; a null date stays null.
		appointmentResource.appointmentresource_end = this.appointmentresource_end != null ? (Date)this.appointmentresource_end.clone() : null;
		appointmentResource.appointmentresource_start = this.appointmentresource_start != null ? (Date)this.appointmentresource_start.clone() : null;
		appointmentResource.internalitem_id = this.internalitem_id;
		appointmentResource.internalresource_id = this.internalresource_id;
		appointmentResource.resource_id = this.resource_id;
		appointmentResource.resourceType = this.resourceType;
		
		// When recorded is null, the copy keeps its default null, which matches the source.
		if (this.recorded != null) {
			appointmentResource.recorded = this.recorded.clone();
		}
		// Strings are immutable, so sharing the reference is enough here.
		appointmentResource.backoffice_id = this.backoffice_id;
		
		return appointmentResource;
	}
	
	/**
	 * Returns true only when resourceType, start, end, recorded and backoffice_id all match.
	 * appointment_id, appointmentresource_id, resource_id and both internal ids are not compared,
	 * so two instances that differ only in those ids are equal.
	 */
	boolean AppointmentResourcesRegistrationEquals(AppointmentResource obj)     
    {
    		// A null argument yields false instead of an exception.
    		if (obj == null)
    			return false;
        
    		// Each nullable field matches when both sides are null, or both are non-null and
    		// equal. Example: same type, both starts null, equal ends, both recorded null and both
    		// backoffice ids null gives true; if only one side has a start date, that clause fails
    		// and the result is false.
    		if ((this.resourceType == obj.resourceType) && 
    			((this.appointmentresource_start == null && obj.appointmentresource_start == null) || (this.appointmentresource_start != null && obj.appointmentresource_start != null && this.appointmentresource_start.equals(obj.appointmentresource_start))) &&
    			((this.appointmentresource_end == null && obj.appointmentresource_end == null) || (this.appointmentresource_end != null && obj.appointmentresource_end != null && this.appointmentresource_end.equals(obj.appointmentresource_end))) &&
    			((this.recorded == null && obj.recorded == null) || (this.recorded != null && obj.recorded != null && this.recorded.RegistrationEquals(obj.recorded))) &&
    			(this.backoffice_id == null ? obj.backoffice_id == null : this.backoffice_id.equals(obj.backoffice_id))
    		   )
    			return true;
    		else
    			return false;    
    }
}
