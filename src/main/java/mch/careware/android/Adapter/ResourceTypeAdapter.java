/*
 * Holds the integer codes that tag an appointment resource with its kind, plus predicates that
 * test one code or group several codes into a category. Callers pass the stored resource type and
 * branch on the answer. For example, care schedules, service schedule moments and ZOP activities
 * (codes 8, 11 and 3) are all treated as client work.
 */
package mch.careware.android.Adapter;

public final class ResourceTypeAdapter {
	// Appointment resources types
	public static final int RESOURCETYPE_EMPLOYEECONRACT = 1;
	public static final int RESOURCETYPE_ADDRESS = 2;
	public static final int RESOURCETYPE_ZOPACTIVITY = 3;
	public static final int RESOURCETYPE_OFFICETASK = 4;
	public static final int RESOURCETYPE_SPECIALSHIFT = 5;
	public static final int RESOURCETYPE_WORKTIME = 6;
	public static final int RESOURCETYPE_COMPENSATION = 7;
	public static final int RESOURCETYPE_CARESCHEDULE = 8;
	public static final int RESOURCETYPE_LOCATIONROOM = 9;
	public static final int RESOURCETYPE_SCHEDULE = 10;
	public static final int RESOURCETYPE_SERVICESCHEDULEMOMENT = 11;
	public static final int RESOURCETYPE_EXTERNALTASK = 12;

	/**
	 * Negative codes mark a resource with no type. IsUndefined accepts both -1 and -2, so a check
	 * for only one of them must compare against the exact constant.
	 */
	public static final int RESOURCETYPE_UNDEFINED = -1;
	public static final int RESOURCETYPE_UNDEFINED_NOTSTARTED = -2;
	
	public static boolean IsUndefined(int resourceType) {
		return resourceType == ResourceTypeAdapter.RESOURCETYPE_UNDEFINED_NOTSTARTED || resourceType == ResourceTypeAdapter.RESOURCETYPE_UNDEFINED;
	}
	
	public static boolean IsExternalTask(int resourceType) {
		return resourceType == ResourceTypeAdapter.RESOURCETYPE_EXTERNALTASK;
	}
	
	public static boolean IsWorkTime(int resourceType) {
		return resourceType == ResourceTypeAdapter.RESOURCETYPE_WORKTIME;
	}
	
	public static boolean IsClient(int resourceType) {
		return resourceType == ResourceTypeAdapter.RESOURCETYPE_CARESCHEDULE || resourceType == ResourceTypeAdapter.RESOURCETYPE_SERVICESCHEDULEMOMENT || resourceType == ResourceTypeAdapter.RESOURCETYPE_ZOPACTIVITY;
	}
	
	/**
	 * Location rooms and schedules (codes 9 and 10) both count as locations. Any code a predicate
	 * does not list makes it return false.
	 */
	public static boolean IsLocation(int resourceType) {
		return resourceType == ResourceTypeAdapter.RESOURCETYPE_LOCATIONROOM || resourceType == ResourceTypeAdapter.RESOURCETYPE_SCHEDULE;
	}
	
	public static boolean IsOfficeTask(int resourceType) {
		return resourceType == ResourceTypeAdapter.RESOURCETYPE_OFFICETASK;
	}
}
