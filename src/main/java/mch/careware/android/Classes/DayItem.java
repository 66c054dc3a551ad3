/*
 * Holds one row of a day schedule: planned and recorded start and end times, three display text
 * rows, type codes, status flags and optional linked Appointment and Recorded objects. Setters
 * only store values, and the predicate methods derive categories from these fields. Some
 * predicates compare appointmenttype_id with ResourceTypeAdapter constants, while others compare
 * dayitemType with the TYPE_ codes declared here. Only the hasAlternativeAddress accessors are
 * synchronized, so every other field relies on the caller for thread confinement.
 */
package mch.careware.android.Classes;

import java.util.Date;

import mch.careware.android.Adapter.ResourceTypeAdapter;
import mch.careware.android.Utils.Date.DateTime;

public class DayItem {

	/**
	 * Codes stored in dayitemType; the numbers are not contiguous. IsAppointment, IsRecorded and
	 * the static IsWorkTime test some of them, and the rest are not checked anywhere in this
	 * class.
	 */
	public static final int TYPE_APPOINTMENT = 1;
	public static final int TYPE_WORKTIME_START = 4;
	public static final int TYPE_WORKTIME_END = 5;
	public static final int TYPE_REGISTRATION = 6;
	public static final int TYPE_REGISTRATION_KM = 11;
	public static final int TYPE_WORKTIME_UNPLANNED = 12;
	public static final int TYPE_CLIENT_INFO = 20;
	public static final int TYPE_LOCATION_INFO = 21;
	public static final int TYPE_SEPERATOR = 99;

	private Date appointment_start;
	private Date appointment_end;
	/**
	 * Recorded times start from DateTime.MinDate() rather than null, so IsExpired and toString can
	 * read them before any recording is set, unless a caller later sets null.
	 */
	private Date recorded_start = DateTime.MinDate();
	private Date recorded_end = DateTime.MinDate();
	private String title;
	private String address_1;
	private String address_2;
	private int appointmenttype_id;
	private int planbordviewcolumn_id;
	private int appointmentstatustype_id;
	private int validType;
	/**
	 * New items start collapsed.
	 */
	private boolean collapsed = true;
	private int dayitemType;
	private int priority;
	private long internalItemID;
	private AppointmentStatus appointmentStatus;
	private byte hasAlternativeAddress;
	private String key_info;
	private boolean hasNotes;
	private boolean hasBackOfficeInformation;
	private boolean hasServiceScheduleDescription;
	/**
	 * Set only by setInternalItemID and never cleared, so a real ID of 0 can be told apart from
	 * the default 0 of internalItemID.
	 */
	private boolean hasInternalItemID;
	private int internalPosition;
	private String productTitle;
	private String productFullTitle;
	private boolean key_needed;

	private int action=0;
	private float longitude;
	private float latitude;
	private String messageInfo;
	private int messageStatus;

	private String originalTimes;
	private boolean isEventAppointment;
	
	
	private int createdBy;
	private boolean hasNotified;
	private boolean hasSigned;
	private boolean isOfMultipleBirth;
	private int actionType;
	private boolean appointmentBarcodeShouldShowInFlow;
	private boolean appointmentShouldShowInFlow;
	private String genderAbbreviation;
	
	private Appointment appointment;
	private Recorded recorded;
	
	public DayItem() {
	}

	public void setAppointmenttype_id(int appointmentType_id) {
		this.appointmenttype_id = appointmentType_id;
	}

	public int getAppointmenttype_id() {
		return appointmenttype_id;
	}

	public void setPlanbordviewcolumn_id(int planbordviewcolumn_id) {
		this.planbordviewcolumn_id = planbordviewcolumn_id;
	}

	public int getPlanbordviewcolumn_id() {
		return planbordviewcolumn_id;
	}

	public void setAppointmentStart(Date appointment_start) {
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

	public void setRecordedStart(Date recordedStart) {
		this.recorded_start = recordedStart;
	}
	
	/**
	 * True when the recorded start lies strictly before now minus 16 hours. With now at 20:00 the
	 * cutoff is 04:00 the same day: a start of 03:59 is expired, and a start of exactly 04:00 is
	 * not. A null recorded_start throws NullPointerException.
	 */
	public boolean IsExpired(Date now)
	{
		return recorded_start.before(DateTime.AddHours(now, -16));
	}

	public Date getRecorded_start() {
		return recorded_start;
	}

	public void setRecordedEnd(Date recordedEnd) {
		this.recorded_end = recordedEnd;
	}

	public Date getRecorded_end() {
		return recorded_end;
	}

	/**
	 * Row1, Row2 and Row3 read and write title, address_1 and address_2 respectively.
	 */
	public void setRow1(String row) {
		this.title = row;
	}

	public String getRow1() {
		return title;
	}

	public void setRow2(String row) {
		this.address_1 = row;
	}

	public String getRow2() {
		return address_1;
	}

	public void setRow3(String row) {
		this.address_2 = row;
	}

	public String getRow3() {
		return address_2;
	}

	public void setValidType(int validType) {
		this.validType = validType;
	}

	public int getValidType() {
		return validType;
	}

	/**
	 * Only validType 0 or 4 allows registration. Because validType defaults to 0, an item whose
	 * setValidType was never called allows it.
	 */
	public boolean IsRegistrationAllowed() {
		return (validType == 0 || (validType == 4));
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getPriority() {
		return priority;
	}

	public void setAppointmentstatustype_id(int appointmentstatustype_id) {
		this.appointmentstatustype_id = appointmentstatustype_id;
	}

	public int getAppointmentstatustype_id() {
		return appointmentstatustype_id;
	}

	/**
	 * The Boolean argument is auto-unboxed into a primitive field, so passing null throws
	 * NullPointerException. setHasBackOfficeInformation, setHasServiceScheduleDescription and
	 * setKey_needed behave the same way.
	 */
	public void setCollapsed(Boolean collapsed) {
		this.collapsed = collapsed;
	}

	public Boolean getCollapsed() {
		return collapsed;
	}

	public void setDayitemType(int recordType) {
		this.dayitemType = recordType;
	}

	public int getDayitemType() {
		return dayitemType;
	}

	/**
	 * Marks the ID as present before storing it, and HasInternalItemID reports that mark.
	 */
	public void setInternalItemID(long internalID) {
		hasInternalItemID = true;
		this.internalItemID = internalID;
	}

	public long getInternalItemID() {
		return internalItemID;
	}

	public boolean HasInternalItemID() {
		return hasInternalItemID;
	}

	public void setAppointmentStatus(AppointmentStatus appointmentStatus) {
		this.appointmentStatus = appointmentStatus;
	}

	public AppointmentStatus getAppointmentStatus() {
		return appointmentStatus;
	}

	/**
	 * Both accessors lock on this instance, so a read never interleaves with a write from another
	 * thread.
	 */
	public synchronized byte getHasAlternativeAddress() {
		return hasAlternativeAddress;
	}

	public synchronized void setHasAlternativeAddress(byte value) {
		hasAlternativeAddress = value;
	}

	public void setKeyInfo(String keyInfo) {
		this.key_info = keyInfo;
	}

	public String getKeyInfo() {
		return key_info;
	}

	public void setHasNotes(boolean hasNotes) {
		this.hasNotes = hasNotes;
	}

	public boolean getHasNotes() {
		return hasNotes;
	}

	public void setHasBackOfficeInformation(Boolean hasBackOfficeInformation) {
		this.hasBackOfficeInformation = hasBackOfficeInformation;
	}

	public Boolean getHasBackOfficeInformation() {
		return hasBackOfficeInformation;
	}

	public void setHasServiceScheduleDescription(Boolean hasServiceScheduleDescription) {
		this.hasServiceScheduleDescription = hasServiceScheduleDescription;
	}

	public Boolean getHasServiceScheduleDescription() {
		return hasServiceScheduleDescription;
	}

	public void setProductTitle(String productTitle) {
		this.productTitle = productTitle;
	}

	public String getProductTitle() {
		return productTitle;
	}

	public void setProductFullTitle(String productFullTitle) {
		this.productFullTitle = productFullTitle;
	}

	public String getProductFullTitle() {
		return productFullTitle;
	}

	public void setKey_needed(Boolean keyNeeded) {
		this.key_needed = keyNeeded;
	}

	public Boolean getKey_needed() {
		return key_needed;
	}

	public void setInternalPosition(int internalPosition) {
		this.internalPosition = internalPosition;
	}

	public int getInternalPosition() {
		return internalPosition;
	}

	public boolean IsWorkTime() {
		// appointment type 6 marks work time
		return appointmenttype_id == ResourceTypeAdapter.RESOURCETYPE_WORKTIME;
	}

	/**
	 * CanContainNotes and CanContainCareInfo apply the same client test, so they always return the
	 * same value.
	 */
	public boolean CanContainNotes() {
		return ResourceTypeAdapter.IsClient(appointmenttype_id);
	}

	public boolean CanContainCareInfo() {
		return ResourceTypeAdapter.IsClient(appointmenttype_id);
	}

	/**
	 * Checks dayitemType, whereas IsWorkTime() checks appointmenttype_id.
	 */
	public boolean IsAppointment() {
		return dayitemType == TYPE_APPOINTMENT;
	}

	public boolean IsRecorded() {
		return dayitemType == TYPE_REGISTRATION;
	}

	/**
	 * Unlike the instance IsWorkTime, this static overload tests a dayitemType code against the
	 * start and end codes. For example, 4 and 5 give true, while 1 and 6 give false.
	 */
	public static boolean IsWorkTime(int dayitemType) {
		return (dayitemType == TYPE_WORKTIME_START || dayitemType == TYPE_WORKTIME_END);
	}

	/**
	 * Produces text such as "true||start, end||recordedStart, recordedEnd", where each date is
	 * formatted by DateTime.FormatDateTime.
	 */
	@Override
	public String toString() {
		return IsWorkTime() + "||" + DateTime.FormatDateTime(appointment_start) + ", " + DateTime.FormatDateTime(appointment_end)
				+ "||"
				+ DateTime.FormatDateTime(recorded_start) + ", " + DateTime.FormatDateTime(recorded_end);
	}

	public String getMessageInfo() {
		return messageInfo;
	}

	public void setMessageInfo(String messageInfo) {
		this.messageInfo = messageInfo;
	}

	public int getMessageStatus() {
		return messageStatus;
	}

	public void setMessageStatus(int messageStatus) {
		this.messageStatus = messageStatus;
	}

	public String getOriginalTimes() {
		return originalTimes;
	}

	public void setOriginalTimes(String originalTimes) {
		this.originalTimes = originalTimes;
	}
	
	/**
	 * Combines the two checks below: true for either the started or the not-started undefined
	 * type.
	 */
	public boolean IsUndefined()
	{
		return appointmenttype_id == ResourceTypeAdapter.RESOURCETYPE_UNDEFINED || appointmenttype_id == ResourceTypeAdapter.RESOURCETYPE_UNDEFINED_NOTSTARTED;
	}
	
	public boolean IsUndefinedStarted()
	{
		return appointmenttype_id == ResourceTypeAdapter.RESOURCETYPE_UNDEFINED;
	}

	public boolean IsUndefinedNotStarted()
	{
		return appointmenttype_id == ResourceTypeAdapter.RESOURCETYPE_UNDEFINED_NOTSTARTED;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public float getLongitude() {
		return longitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public float getLatitude() {
		return latitude;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public int getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(int createdBy) {
		this.createdBy = createdBy;
	}

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public boolean getHasNotified() {
		return hasNotified;
	}

	public void setHasNotified(boolean hasNotified) {
		this.hasNotified = hasNotified;
	}

	public boolean isHasSigned() {
		return hasSigned;
	}

	public void setHasSigned(boolean hasSigned) {
		this.hasSigned = hasSigned;
	}
	
	public boolean isOfMultipleBirth() {
		return isOfMultipleBirth;
	}

	public void setOfMultipleBirth(boolean isOfMultipleBirth) {
		this.isOfMultipleBirth = isOfMultipleBirth;
	}

	/**
	 * The Appointment and Recorded objects are stored and returned as references, so changes made
	 * through them are seen by every holder.
	 */
	public Appointment getAppointment() {
		return appointment;
	}

	public void setAppointment(Appointment appointment) {
		this.appointment = appointment;
	}

	public Recorded getRecorded() {
		return recorded;
	}

	public void setRecorded(Recorded recorded) {
		this.recorded = recorded;
	}
	
	public boolean isAppointmentBarcodeShouldShowInFlow() {
		return appointmentBarcodeShouldShowInFlow;
	}

	public void setAppointmentBarcodeShouldShowInFlow(boolean appointmentBarcodeShouldShowInFlow) {
		this.appointmentBarcodeShouldShowInFlow = appointmentBarcodeShouldShowInFlow;
	}

	public String getGenderAbbreviation() {
		return genderAbbreviation;
	}

	public void setGenderAbbreviation(String genderAbbreviation) {
		this.genderAbbreviation = genderAbbreviation;
	}
	
	/**
	 * Stores into appointmentShouldShowInFlow, which shouldShowFormInFlow reads back.
	 */
	public void setShouldShowFormInFlow(boolean appointmentShouldShowInFlow) {
		this.appointmentShouldShowInFlow = appointmentShouldShowInFlow;
	}

	public boolean shouldShowFormInFlow() {
		return appointmentShouldShowInFlow;
	}
}
