package mch.careware.android.Classes;

import java.text.ParseException;
import java.util.Date;

import mch.careware.android.Utils.BooleanUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of an agenda plan view. ReadFromJSON fills it from a JSON object and returns the same
 * instance so it can be chained after the constructor.
 */
public class AgendaPlanViewItem {
	
	private int AppointmentID;
	private int ResourceCount;
	private int ResourceType;
	private Boolean IsRecorded;
	private String Row1;
	private String Row2;
	private String Row3;
	private Date Start;
	private Date End;
	private int AppointmentStatusTypeID;
	private Integer Priority;
	private byte IsValidType;
	private byte HasAlternativeAddress;
	private Float Distance;
	private Boolean isNew;
	private int moveType;
	private boolean isWeekPlanning;
	
	/**
	 * @return the appointmentID
	 */
	public int getAppointmentID() {
		return AppointmentID;
	}
	/**
	 * @param appointmentID the appointmentID to set
	 */
	public void setAppointmentID(int appointmentID) {
		this.AppointmentID = appointmentID;
	}

	/**
	 * @return the isRecorded
	 */
	public Boolean getIsRecorded() {
		return IsRecorded;
	}
	/**
	 * @param isRecorded the isRecorded to set
	 */
	public void setIsRecorded(Boolean isRecorded) {
		this.IsRecorded = isRecorded;
	}
	/**
	 * @return the row1
	 */
	public String getRow1() {
		return Row1;
	}
	/**
	 * @param row1 the row1 to set
	 */
	public void setRow1(String row1) {
		this.Row1 = row1;
	}
	/**
	 * @return the row2
	 */
	public String getRow2() {
		return Row2;
	}
	/**
	 * @param row2 the row2 to set
	 */
	public void setRow2(String row2) {
		this.Row2 = row2;
	}
	/**
	 * @return the row3
	 */
	public String getRow3() {
		return Row3;
	}
	/**
	 * @param row3 the row3 to set
	 */
	public void setRow3(String row3) {
		this.Row3 = row3;
	}
	/**
	 * @return the start
	 */
	public Date getStart() {
		return Start;
	}
	/**
	 * @param start the start to set
	 */
	public void setStart(Date start) {
		this.Start = start;
	}
	/**
	 * @return the end
	 */
	public Date getEnd() {
		return End;
	}
	/**
	 * @param end the end to set
	 */
	public void setEnd(Date end) {
		this.End = end;
	}
	/**
	 * @return the appointmentStatusTypeID
	 */
	public int getAppointmentStatusTypeID() {
		return AppointmentStatusTypeID;
	}
	/**
	 * @param appointmentStatusTypeID the appointmentStatusTypeID to set
	 */
	public void setAppointmentStatusTypeID(int appointmentStatusTypeID) {
		this.AppointmentStatusTypeID = appointmentStatusTypeID;
	}
	/**
	 * @return the priority
	 */
	public Integer getPriority() {
		return Priority;
	}
	/**
	 * @param priority the priority to set
	 */
	public void setPriority(Integer priority) {
		this.Priority = priority;
	}
	/**
	 * @return the isValidType
	 */
	public byte getIsValidType() {
		return IsValidType;
	}
	/**
	 * @param isValidType the isValidType to set
	 */
	public void setIsValidType(byte isValidType) {
		this.IsValidType = isValidType;
	}
	/**
	 * @return the hasAlternativeAddress
	 */
	public byte getHasAlternativeAddress() {
		return HasAlternativeAddress;
	}
	/**
	 * @param hasAlternativeAddress the hasAlternativeAddress to set
	 */
	public void setHasAlternativeAddress(byte hasAlternativeAddress) {
		this.HasAlternativeAddress = hasAlternativeAddress;
	}

	
	public Float getDistance() {
		return Distance;
	}

	
	public void setDistance(Float distance) {
		this.Distance = distance;
	}

	/**
	 * Extracts all fields from a <code>JSONObject</code>.
	 * @param jo Fields are extracted from the given <code>JSONObject</code>.
	 * @return The extracted fields.
	 */
	public AgendaPlanViewItem ReadFromJSON(JSONObject jo) throws JSONException {
		// A null or empty object (as JSONUtils judges it) is not read; the item is returned
		// unchanged. The try block below is the whole body of this if.
		if  (!JSONUtils.isNullOrEmpty(jo))
			
			try {
				

				// optInt and optBoolean give 0 and false when the key is missing, so these two
				// never fail on absent data.
				this.setAppointmentID(jo.optInt("AppointmentID"));
				this.setIsRecorded(jo.optBoolean("IsRecorded"));
				this.setRow1(JSONUtils.optString(jo,"Row1",""));
				this.setRow2(JSONUtils.optString(jo,"Row2",""));
				this.setRow3(JSONUtils.optString(jo,"Row3",""));

				// Start and End keep their previous value, null on a fresh item, when the key is
				// absent or JSON null.
				if(jo.has("Start") && !jo.isNull("Start"))
					this.setStart(DateTime.ParseDateTime(JSONUtils.getString(jo,"Start")));
				if(jo.has("End") && !jo.isNull("End"))
					this.setEnd(DateTime.ParseDateTime(JSONUtils.getString(jo,"End")));
				// These getInt calls throw JSONException when the key is missing. Fields set above
				// stay set on this instance.
				this.setAppointmentStatusTypeID(jo.getInt("AppointmentStatusTypeID"));
				this.setPriority(JSONUtils.optInteger(jo,"Priority"));
				// The cast keeps only the low 8 bits, so a value outside -128..127 wraps; for
				// example 200 becomes -56.
				this.setIsValidType((byte)jo.getInt("IsValidType"));
				this.setHasAlternativeAddress((byte)jo.getInt("HasAlternativeAddress"));
				this.setDistance(JSONUtils.optFloat(jo,"DistanceKM"));
				
				if(jo.has("ResourceList")){
					String resourceList = jo.getString("ResourceList");
					// A null or whitespace-only list becomes an empty string so trim and split
					// below never see null.
					if (StringUtils.IsNullOrWhiteSpace(resourceList))
						resourceList = "";
					
					boolean skipLast = resourceList.trim().endsWith(","); 
					String split[] = resourceList.split(",", -1);
					this.setResourceCount(StringUtils.IsNullOrWhiteSpace(resourceList) ? 0 : split.length - (skipLast ? 1 : 0));
				}
				
				if(jo.has("ResourceTypeID")){
					
					this.setResourceType(jo.getInt("ResourceTypeID"));
				}
				
				if(jo.has("IsWeekPlanning")) {
					// The value is read as a string and passed to BooleanUtils.isTrue. If the key
					// is absent, the previous value is kept.
					this.setIsWeekPlanning(BooleanUtils.isTrue(JSONUtils.optString(jo,"IsWeekPlanning", "false")));
				}


			} catch (ParseException e) {
				// A date parse failure is rethrown as JSONException so callers deal with a single
				// exception type. Only the message is carried over.
				throw new JSONException(e.getMessage());
			}

		return this;
	}

	
	public int getMoveType() {
		return moveType;
	}

	
	public void setMoveType(int moveType) {
		this.moveType = moveType;
	}

	
	public Boolean getIsNew() {
		// An unset (null) flag is reported as false.
		return isNew != null ? isNew.booleanValue() : false;
	}

	
	public void setIsNew(Boolean isNew) {
		this.isNew = isNew;
	}

	
	public int getResourceCount() {
		return ResourceCount;
	}

	
	public void setResourceCount(int resourceCount) {
		this.ResourceCount = resourceCount;
	}

	
	public int getResourceType() {
		return ResourceType;
	}

	
	public void setResourceType(int resourceType) {
		this.ResourceType = resourceType;
	}

	public boolean isWeekPlanning() {
		return isWeekPlanning;
	}

	public void setIsWeekPlanning(boolean isWeekPlanning) {
		this.isWeekPlanning = isWeekPlanning;
	}
    
    
}
