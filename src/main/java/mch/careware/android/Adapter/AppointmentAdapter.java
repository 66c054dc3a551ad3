/*
 * Reads and writes appointment data in the local SQLite store: an appointment row in TBLITEM, its
 * resource rows in TBLAPPOINTMENTRESOURCE, and the time registrations in TBLRECORDED that each
 * resource points to through internalrecorded_id. getAppointment builds the in-memory Appointment
 * with its resources and their registrations, and most write paths start from it.
 * recordAppointment, startAppointment and stopAppointment each change the item status and the
 * registrations inside one transaction. They queue the affected registration ids with SyncAdapter
 * only after that transaction has ended without an exception. The remaining methods are lookups
 * built from SQL format strings whose numbered placeholders are filled from the arguments given to
 * DatabaseHelper.Select.
 */
package mch.careware.android.Adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import mch.careware.android.Classes.Activity;
import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.AppointmentResource;
import mch.careware.android.Classes.DayItem;
import mch.careware.android.Classes.GeoCoordinates;
import mch.careware.android.Classes.Recorded;
import mch.careware.android.Classes.ServiceSchedule;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Global;
import mch.careware.android.Sync.SyncAdapter;
import mch.careware.android.Utils.AttachmentUtils;
import mch.careware.android.Utils.BooleanUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.StringUtils;

/**
 * Adapter for the appointments
 */
public class AppointmentAdapter {
    /**
     * Returns one row per distinct resource type of the item, because the res subquery groups by
     * resourcetype. getAppointment reads only the first row, so the type it stores is that of
     * whichever row comes first. The rec subquery folds all registrations of the item into the
     * earliest recorded_start and the latest end, where a registration without an end counts with
     * its start. COALESCE takes the status from the registrations when any exist and falls back to
     * the item's own status otherwise. getAppointment reads the columns by position, 0 to 20.
     */
    private static final String GETAPPOINTMENT = "SELECT it.appointment_id, it.internalitem_id, start, end, recorded_start_min, recorded_end_max, row1, row2, row3, res.resourcetype, COALESCE(rec.appointmentstatustype_id, it.appointmentstatustype_id), activity_ids, addresskeyinformation_description, it.valid_type, it.original_times, it.created_by, it.longitude, it.latitude, it.subject, it.content, it.isweekplanning " +
            "FROM TBLITEM as it " +
            "INNER JOIN (SELECT resourcetype, internalitem_id " +
            "FROM TBLAPPOINTMENTRESOURCE " +
            "GROUP BY resourcetype, internalitem_id) AS res " +
            "ON it.internalitem_id = res.internalitem_id " +
            "LEFT OUTER JOIN (SELECT min(recorded_start) AS recorded_start_min, max(COALESCE(recorded_end, recorded_start)) AS recorded_end_max, rec.appointmentstatustype_id, res2.internalitem_id " +
            "FROM TBLAPPOINTMENTRESOURCE AS res2 " +
            "INNER JOIN TBLRECORDED AS rec ON res2.internalrecorded_id = rec.internalitem_id " +
            "GROUP BY res2.internalitem_id) AS rec " +
            "ON rec.internalitem_id = it.internalitem_id " +
            "WHERE it.internalitem_id = %1$d";
    /**
     * Lists every resource row of one item, ordered by planned start. startAppointment reads
     * columns 2 to 5 by index and getAppointment reads columns 2 to 10, so adding a column
     * anywhere but the end shifts those indexes.
     */
    private static final String GETAPPOINTMENTRESOURCES = "SELECT appointment_id, internalitem_id, appointmentresource_id, resource_id, internalresource_id, resourcetype, appointmentresource_start, appointmentresource_end, internalrecorded_id, recorded_id, backoffice_id " +
            "FROM TBLAPPOINTMENTRESOURCE " +
            "WHERE internalitem_id = %1$d " +
            "ORDER BY appointmentresource_start";
    /**
     * Finds the latest recorded_start among the open registrations of one contract, skipping one
     * item and one resource type. A registration is open when it has a start but its end is NULL
     * or empty. The MAX aggregate yields a single row, which holds NULL when nothing matches;
     * GetOpenAppointment checks for that with isNull.
     */
    private static final String GETOPENAPPOINTMENTDATE = "SELECT MAX(rec.recorded_start) as max_recorded_start " +
			"FROM TBLITEM AS it " +
			"INNER JOIN TBLAPPOINTMENTRESOURCE AS res ON it.internalitem_id = res.internalitem_id " +
			"INNER JOIN TBLRECORDED AS rec ON res.internalrecorded_id = rec.internalitem_id " +
			"WHERE it.internalitem_id <> %1$d " +
    		"AND ((recorded_end IS NULL OR recorded_end = '') AND (recorded_start IS NOT NULL AND recorded_start <> '')) " +
			"AND rec.resourcetype <> %2$d " +
			"AND employeecontract_id = %3$d " +
			"ORDER BY rec.recorded_start DESC";
    /**
     * Counts open registrations of a contract that started on an earlier calendar day than the
     * given date. Unlike the other open checks, only a NULL end counts as open here, not an empty
     * string. The placeholders are numbered out of text order: %1 is the contract, %2 the excluded
     * resource type and %3 the date, already formatted as text.
     */
    private static final String HASOPENAPPOINTMENT = "SELECT COUNT(1) " +
            "FROM TBLITEM AS it " +
            "INNER JOIN TBLAPPOINTMENTRESOURCE AS res ON it.internalitem_id = res.internalitem_id " +
            "INNER JOIN TBLRECORDED AS rec ON res.internalrecorded_id = rec.internalitem_id " +
            "WHERE recorded_end IS NULL " +
            "AND recorded_start IS NOT NULL " +
            "AND rec.resourcetype <> %2$d " +
            "AND employeecontract_id = %1$d " +
            "AND date(recorded_start) < date(%3$s)";
    /**
     * Yields a row when the contract has another item with an open registration whose resource
     * type is none of the three types in %2, %4 and %5. LIMIT 1 stops at the first match, since
     * only existence is asked.
     */
    private static final String OPENAPPOINTMENTCHECKEXCLUDELOCATION = "SELECT 1 " +
            "FROM TBLITEM AS it " +
            "INNER JOIN TBLAPPOINTMENTRESOURCE AS res ON it.internalitem_id = res.internalitem_id " +
            "INNER JOIN TBLRECORDED AS rec ON res.internalrecorded_id = rec.internalitem_id " +
            "WHERE it.internalitem_id <> %1$d " +
    		"AND ((recorded_end IS NULL OR recorded_end = '') AND (recorded_start IS NOT NULL AND recorded_start <> '')) " +
            "AND rec.resourcetype <> %2$d " +
            "AND employeecontract_id = %3$d  " +
            "AND rec.resourcetype <> %4$d " +
            "AND rec.resourcetype <> %5$d " +
            "LIMIT 1";
    /**
     * Matches the exclude variant except that the open registration must be of type %4 or %5, so
     * the two queries split open registrations by those types. Type %2 is excluded in both.
     */
    private static final String OPENAPPOINTMENTCHECKINCLUDELOCATION = "SELECT 1 " +
            "FROM TBLITEM AS it " +
            "INNER JOIN TBLAPPOINTMENTRESOURCE AS res ON it.internalitem_id = res.internalitem_id " +
            "INNER JOIN TBLRECORDED AS rec ON res.internalrecorded_id = rec.internalitem_id " +
            "WHERE it.internalitem_id <> %1$d " +
            "AND ((recorded_end IS NULL OR recorded_end = '') AND (recorded_start IS NOT NULL AND recorded_start <> '')) " +
            "AND rec.resourcetype <> %2$d " +
            "AND employeecontract_id = %3$d  " +
            "AND (rec.resourcetype = %4$d " +
            "OR rec.resourcetype = %5$d) " +
            "LIMIT 1";
    /**
     * Selects the open work time rows of a contract, where an end that is NULL or empty counts as
     * open; emptyDayItem uses only the first row returned.
     */
    private static final String EMPTYDAYITEMS = "SELECT recorded_start, recorded_id " +
            "FROM TBLWORKTIME " +
            "WHERE (recorded_end IS NULL OR recorded_end = '') " +
            "AND employeecontract_id = %1$d";
    
    /**
     * Collects display codes for an item through seven unioned joins. Product mnemonics are
     * reached through care schedules, through service schedules (via their zop product or, when
     * that link is NULL, their ServiceId), through direct zop product resources and through office
     * tasks. Location room codes are reached directly or through a schedule. UNION drops duplicate
     * codes, so a product reached by two paths appears once. All seven branches share the single
     * %1$d placeholder.
     */
    private static final String GETAPPOINTMENTPRODUCTS =   // In this order: Careschedule, ServiceSchedule via zopproduct, ServiceSchedule via service, Zopproduct, Officetask, locationroom, schedule locationroom
    												 "SELECT p.product_mnemonic FROM TBLITEM  AS i "
    												+ "INNER JOIN TBLAPPOINTMENTRESOURCE as apr on apr.internalitem_id = i.internalitem_id " 
    												+ "INNER JOIN TBLCARESCHEDULE as cs on cs.careschedule_id = apr.resource_id "
    												+ "INNER JOIN TBLZOPPRODUCT as zp on zp.zopproduct_id = cs.zopproduct_id "
    												+ "INNER JOIN TBLPRODUCTCLIENT as pc on pc.product_id = zp.product_id "
    												+ "INNER JOIN TBLPRODUCT as p on p.product_id = pc.product_id "
													+ "WHERE i.internalitem_id = %1$d "
    												
    												+ "UNION "
    												
    												+ "SELECT p.product_mnemonic FROM TBLITEM AS i "
    												+ "INNER JOIN TBLAPPOINTMENTRESOURCE as apr on apr.internalitem_id = i.internalitem_id "
    												+ "INNER JOIN TBLSERVICESCHEDULEMOMENT AS ssm ON ssm.resource_id = apr.resource_id "
    												+ "INNER JOIN TBLSERVICESCHEDULE AS ss ON ss.serviceschedule_id = ssm.serviceschedule_id "
    												+ "INNER JOIN TBLZOPPRODUCT as zp on zp.zopproduct_id = ss.zopproduct_id "
    												+ "INNER JOIN TBLPRODUCTCLIENT as pc on pc.product_id = zp.product_id "
    												+ "INNER JOIN TBLPRODUCT as p on p.product_id = pc.product_id "
													+ "WHERE i.internalitem_id = %1$d "
													
													+ "UNION "
													
													+ "SELECT p.product_mnemonic FROM TBLITEM AS i "
    												+ "INNER JOIN TBLAPPOINTMENTRESOURCE as apr on apr.internalitem_id = i.internalitem_id "
    												+ "INNER JOIN TBLSERVICESCHEDULEMOMENT AS ssm ON ssm.resource_id = apr.resource_id "
    												+ "INNER JOIN TBLSERVICESCHEDULE AS ss ON ss.serviceschedule_id = ssm.serviceschedule_id "
    												+ "INNER JOIN TBLPRODUCT as p on p.product_id = ss.ServiceId "
													+ "WHERE i.internalitem_id = %1$d "
													+ "AND ss.zopproduct_id IS NULL "
													
													+ "UNION "
													
    												+ "SELECT p.product_mnemonic FROM TBLITEM AS i "
													+ "INNER JOIN TBLAPPOINTMENTRESOURCE as apr on apr.internalitem_id = i.internalitem_id "
													+ "INNER JOIN TBLZOPPRODUCT as zp on zp.zopproduct_id = apr.resource_id "
													+ " INNER JOIN TBLPRODUCTCLIENT as pc on pc.product_id = zp.product_id "
													+ "INNER JOIN TBLPRODUCT as p on p.product_id = pc.product_id "
													+ "WHERE i.internalitem_id = %1$d "
													
													+ "UNION "
													
													+ "SELECT p.product_mnemonic FROM TBLITEM AS i "
													+ "INNER JOIN TBLAPPOINTMENTRESOURCE as apr on apr.internalitem_id = i.internalitem_id "
													+ "INNER JOIN TBLOFFICETASK as ot on ot.resource_id = apr.resource_id "
													+ "INNER JOIN TBLPRODUCT as p on p.product_id = ot.product_id "
													+ "WHERE i.internalitem_id = %1$d "
													
													+ "UNION "
													
													+ "SELECT lr.locationroom_code FROM TBLITEM AS i "
													+ "INNER JOIN TBLAPPOINTMENTRESOURCE as apr on apr.internalitem_id = i.internalitem_id "
													+ "INNER JOIN TBLLOCATIONROOM AS lr ON lr.locationroom_id = apr.resource_id "
													+ "WHERE i.internalitem_id = %1$d "
													
													+ "UNION "
													
													+ "SELECT lr.locationroom_code FROM TBLITEM AS i "
													+ "INNER JOIN TBLAPPOINTMENTRESOURCE as apr on apr.internalitem_id = i.internalitem_id "
													+ "INNER JOIN TBLSCHEDULELOCATIONROOM AS slr ON slr.schedule_id = apr.resource_id "
													+ "INNER JOIN TBLLOCATIONROOM AS lr ON lr.locationroom_id = slr.locationroom_id "
													+ "WHERE i.internalitem_id = %1$d "
													;
    
    /**
     * Maps a server appointment_id back to the local internalitem_id; GetInternalID uses the first
     * match.
     */
    private static final String GETINTERNALIDFROMAPPOINTMENTID = "SELECT internalitem_id FROM TBLITEM WHERE appointment_id = %d";
    /**
     * Delegates to AgendaAdapter.getAppointments, passing the date and the hour window in the
     * argument order that method expects.
     */
    public static List<DayItem> getAppointments(Context context, Date date, int starthour, int nrOfHours){
    	// delegate call to AgendaAdapter
    	return AgendaAdapter.getAppointments("", date, context, starthour, nrOfHours);
    }

    /**
     * Builds an Appointment from the item row, fills its resources from a second query and loads
     * each resource's registration through RecordedAdapter. Returns null when the item does not
     * exist. An SQLiteException is logged and whatever was built so far is returned, which can be
     * a partly filled appointment. Both cursors are closed in finally however the method exits.
     */
    public static Appointment getAppointment(Context context, long internalItemId) {
        Cursor crs = null;
        Cursor crsResources = null;
        Appointment appointment = null;

        DatabaseHelper db = DatabaseHelper.getInstance(context);
        try {
            // Fetch some data
            crs = db.Select(GETAPPOINTMENT, internalItemId);

            if (crs != null && crs.moveToFirst()) {
                appointment = new Appointment();
                appointment.setAppointment_id(crs.getInt(0));
                appointment.setInternalitem_id(crs.getInt(1));
                // Column 10 is the COALESCE of registration and item status, so a registered
                // appointment reports the status of its registration.
                appointment.setAppointmentstatustype_id(crs.getInt(10));
                // The appointment type comes from the resource type of the first grouped row of
                // GETAPPOINTMENT.
                appointment.setAppointmenttype_id(crs.getInt(9));
                appointment.setTitle(crs.getString(6));
                appointment.setAddress_1(crs.getString(7));
                appointment.setAddress_2(crs.getString(8));
                // A ParseException is swallowed after the setters that already ran. If the end
                // fails to parse, the start stays set and both recorded times stay unset. A
                // missing recorded start becomes DateTime.MinDate(), while a missing recorded end
                // stays null.
                try {
                    appointment.setAppointment_start(DateTime.ParseDateTime(crs.getString(2)));
                    appointment.setAppointment_end(DateTime.ParseDateTime(crs.getString(3)));
                    appointment.setRecorded_start(crs.getString(4) == null ? DateTime.MinDate() : DateTime.ParseDateTime(crs.getString(4)));
                    appointment.setRecorded_end(crs.getString(5) == null ? null : DateTime.ParseDateTime(crs.getString(5)));
                }
                catch (ParseException ex){}
                // The empty list is the fallback. Any exception while reading the activity ids
                // below leaves it in place, including a NULL activity_ids column, where split
                // throws, and an id that is not a number.
                appointment.setActivities(new ArrayList<>());

                try {
                    appointment.setActivity(crs.getString(11));
                    // activity_ids holds a comma-separated list, so "12,5" gives two lookups. Ids
                    // that ActivityAdapter does not find are skipped, and the rest are sorted by
                    // the natural order of Activity.
                    String[] activityIds = crs.getString(11).split(",");
                    List<Activity> activities = new ArrayList<>();
                    for (String s : activityIds) {
                        Activity activity = ActivityAdapter.getActivity(context, Integer.parseInt(s));
                        if (activity != null) {
                            activities.add(activity);
                        }
                    }
                    Collections.sort(activities);
                    appointment.setActivities(activities);
                }
                catch (Exception ex) {}

                if (crs.getString(12) != null) {
                	appointment.setKeyInfo(crs.getString(12));
                }
                // original_times and created_by are set only when they are not blank, so an empty
                // string leaves the defaults of Appointment untouched.
                if (StringUtils.IsNullOrWhiteSpace(crs.getString(14)) == false){
                    appointment.setOriginalTimes(crs.getString(14));
                }
                if (StringUtils.IsNullOrWhiteSpace(crs.getString(15)) == false){
                	appointment.setCreatedBy(crs.getInt(15));
                }
                // Coordinates are set only when both columns hold values; the constructor receives
                // longitude first and latitude second, in column order.
                if (crs.isNull(16) == false && crs.isNull(17) == false){
                	appointment.setGeoCoordinates(new GeoCoordinates(crs.getDouble(16), crs.getDouble(17)));
                }
                if (!crs.isNull(18)){
                    appointment.setSubject(crs.getString(18));
                }
                if (!crs.isNull(19)){
                    appointment.setContent(crs.getString(19));
                }

                if (crs.isNull(20) == false){
                    // Only a stored 1 counts as true; any other non-NULL value gives false, and
                    // NULL leaves the default.
                    appointment.setIsWeekPlanning(crs.getInt(20) == 1 ? true : false);
                }

                // This query runs only when the item row was found, so a missing item never gets
                // resources.
                crsResources = db.Select(GETAPPOINTMENTRESOURCES, internalItemId);
                if (crsResources != null) {
                    List<AppointmentResource> resources = new ArrayList<>();

                    while (crsResources.moveToNext()) {
                        AppointmentResource r = new AppointmentResource();
                        r.setAppointment_id(appointment.getAppointment_id());
                        r.setInternalitem_id(appointment.getInternalitem_id());
                        // isNull tells a missing registration link apart from an id of 0.
                        Long internalrecorded_id = (crsResources.isNull(8) ? null : crsResources.getLong(8));

                        // Ids and type are checked through getString before getInt or getLong, so
                        // a NULL column gives 0.
                        int appointmentresource_id = (crsResources.getString(2) != null ? crsResources.getInt(2) : 0);
                        long internal_id = (crsResources.getString(4) != null ? crsResources.getLong(4) : 0);
                        int id = (crsResources.getString(3) != null ? crsResources.getInt(3) : 0);
                        int type = (crsResources.getString(5) != null ? crsResources.getInt(5) : 0);
                        r.setAppointmentresource_id(appointmentresource_id);
                        r.setInternalresource_id(internal_id);
                        r.setResource_id(id);
                        r.setResourceType(type);
                        try {
                            // An empty planned time maps to DateTime.MinDate(); a ParseException
                            // leaves this resource's planned times unset and moves on to the rest.
                            r.setAppointmentresource_start((crsResources.getString(6).equals("") ? DateTime.MinDate() : DateTime.ParseDateTime(crsResources.getString(6))));
                            r.setAppointmentresource_end((crsResources.getString(7).equals("") ? DateTime.MinDate() : DateTime.ParseDateTime(crsResources.getString(7))));
                        } catch (ParseException ex) {}
                        // A resource whose internalrecorded_id is NULL, or whose registration is
                        // not found, keeps a null recorded. stopAppointment rejects that for the
                        // first resource, and saveAppointmentRegistration turns it into a delete.
                        if (internalrecorded_id != null) {
                            Recorded recorded = RecordedAdapter.getRecorded(context, internalrecorded_id);
                            if (recorded != null) {
                                r.setRecorded(recorded);
                            }
                        }
                        if (!crsResources.isNull(10)) r.setBackoffice_id(crsResources.getString(10));
                        resources.add(r);
                    }
                    appointment.setAppointmentResources(resources);
                }
            }
        } catch (SQLiteException ex) {
            // Only SQLite errors are caught here; other runtime exceptions thrown outside the
            // inner catches propagate to the caller.
            LogUtils.LogError(ex.getMessage(), ex);
        }
        finally{
            if (crs != null){
                crs.close();
            }
            if (crsResources != null){
                crsResources.close();
            }
        }
        return appointment;
    }

    /**
     * Registers the appointment with its planned times and sets its status to G
     * @param context - calling context
     * @param internalItemId - Internal item ID of the appointment
     * @throws AppointmentException
     */
    public static void recordAppointment(Context context, long internalItemId) throws AppointmentException {
        // Writes the planned times as the registration. It loads the appointment, then in one
        // transaction sets the item to status G and inserts one TBLRECORDED row per resource with
        // that resource's planned start and end. Nothing happens when the appointment is not
        // found.
        Appointment appointment = getAppointment(context, internalItemId);
        List<Long> syncList = new ArrayList<Long>();

        if (appointment != null) {
            // The activity list is copied onto registrations only when RegisterAllActivities is
            // on; the loop below can clear it.
            String recorded_activities = ConfigAdapter.RegisterAllActivities(true) ? appointment.getActivity() : null;
            int statusID = AppointmentStatusAdapter.getStatus(context, "G").getId();
            // This team is the default for every registration; the client branch in the loop can
            // replace it.
            int teamID = ((Global) context.getApplicationContext()).getEmployee().getCurrentContract().getCurrentTeam().getID();
            DatabaseHelper db = null;

            try {
                db = DatabaseHelper.getInstance(context);
                db.BeginTransaction();

                ContentValues values = new ContentValues();
                values.put("appointmentstatustype_id", statusID);
                db.Update("TBLITEM", values, "internalitem_id = %d", internalItemId);

                for (AppointmentResource resource : appointment.getAppointmentResources()) {
                    int appointmentresource_id = resource.getAppointmentresource_id();
                    long internal_id = resource.getInternalresource_id();
                    int type = resource.getResourceType();
                    // A fresh internal id names the new TBLRECORDED row. The resource row is
                    // pointed at the same id, and the id is queued for sync.
                    long internalitem_id = SyncAdapter.CreateNewInternalId(context, "AppointmentResource");
                    syncList.add(internalitem_id);
                    // The variable is not reset for each resource, so once it is cleared here it
                    // stays null for every later resource in the list.
                    if (!ResourceTypeAdapter.IsClient(type) || !ConfigAdapter.RegisterAllActivities(true)) {
                        recorded_activities = null;
                    }
                    // For client resources when the team type is 2, the team comes from the
                    // client's product chain. Type 8 goes through the care schedule's zop product,
                    // type 11 through the service schedule of the moment, and any other type uses
                    // resource_id itself as the zop product id. teamID keeps the value set here
                    // for the resources that follow.
                    if (ResourceTypeAdapter.IsClient(type) && TeamAdapter.GetTeamType(context) == 2) {
                        int resource_id = resource.getResource_id();
                        ServiceSchedule serviceSchedule = null;

                        if (type == 8) {
                            resource_id = CarescheduleAdapter.getCareschedule(context, resource_id).getZopproductID();
                        } else if (type == 11) {
                            serviceSchedule = ServiceScheduleAdapter.getServiceScheduleFromMoment(context, resource_id);
                            if (serviceSchedule.getZopproductID() != null) {
                                resource_id = serviceSchedule.getZopproductID();
                            }
                        }

                        // A service schedule with a positive team id wins; otherwise the team
                        // comes from the zop that owns the zop product. Example: a type 11
                        // resource whose schedule has team 0 falls through to the zop lookup,
                        // using the schedule's zop product, or the resource id when the schedule
                        // has none.
                        teamID = ((serviceSchedule != null) && (serviceSchedule.getTeamID() > 0)) ? serviceSchedule.getTeamID() : ZopAdapter.getZop(context, ZopProductAdapter.getZopID(context, resource_id)).getTeamID();
                    }

                    ContentValues recordedValues = new ContentValues();
                    recordedValues.putNull("recorded_id");
                    recordedValues.put("internalitem_id", internalitem_id);
                    recordedValues.putNull("resource_id");
                    recordedValues.put("appointmentresource_id", appointmentresource_id);
                    recordedValues.put("internalresource_id", internal_id);
                    recordedValues.put("resourcetype", type);
                    recordedValues.put("appointmentstatustype_id", statusID);
                    // The planned times become the recorded times, so the registration covers
                    // exactly the scheduled slot; recorded_used_method is 3 here, where
                    // startAppointment writes 1.
                    recordedValues.put("recorded_start", DateTime.FormatDateTime(resource.getAppointmentresource_start()));
                    recordedValues.put("recorded_end", DateTime.FormatDateTime(resource.getAppointmentresource_end()));
                    recordedValues.putNull("recorded_remark");
                    recordedValues.put("recorded_used_method", 3);
                    recordedValues.put("recorded_used_device", 2);
                    recordedValues.put("team_id", teamID);
                    recordedValues.put("recorded_activities", recorded_activities);
                    db.Insert("TBLRECORDED", recordedValues);

                    ContentValues resourceValues = new ContentValues();
                    resourceValues.put("internalrecorded_id", internalitem_id);
                    // Linking by internalresource_id points every resource row that shares that id
                    // at the new registration.
                    db.Update("TBLAPPOINTMENTRESOURCE", resourceValues, "internalresource_id = %1$d", internal_id);
                }
                // Reached only when the whole loop ran without an SQLiteException. EndTransaction
                // in finally runs in both cases.
                db.TransactionComplete();
            } catch (SQLiteException ex) {
                throw new AppointmentException();
            }
            finally{
                db.EndTransaction();
            }

            // Runs only after the transaction ended without an exception, since a failure leaves
            // through the AppointmentException above. A new SyncAdapter is created for each id.
            for (long internalitem_id : syncList) {
                new SyncAdapter(context).AddRecordedAction(internalitem_id, 2);
            }
        }
    }

    /**
     * Starts the appointment with the DayItem appointmentId as of newRecordedStart
     * First checks to see if work time is open, if not and auto start is configured, starts it
     * @param context - calling context
     * @param internalItemId - Internal item ID of the appointment
     * @param newRecordedStart new start time of the recorded for the appointment
     * @return 1 if workTime was auto started 0 otherwise
     * @throws AppointmentException
     */
    public static int startAppointment(Context context, long internalItemId, Date newRecordedStart, Date currentDate) throws AppointmentException, ExpiredWorkTimeException, MissingWorkTimeException {
        Cursor crs = null;
        // The current contract of the employee drives both the work time check and the
        // registrations. getApplicationContext must return the Global application, or the cast
        // fails.
        int employee_contract_id = ((Global) context.getApplicationContext()).getEmployee().getCurrentContract().getID();
        int workTimeAutoStarted = 0;

        // A work time must be open at newRecordedStart before any registration is written.
        DayItem workTimeItem = WorkTimeAdapter.getOpenWorkTimeItem(context, employee_contract_id, newRecordedStart);
        List<Long> syncList = new ArrayList<Long>();
        DatabaseHelper db = null;
        boolean autoStartWorkTime = BooleanUtils.isTrue(new ConfigAdapter(context).getConfigurationValue("A52"));

        // With configuration A52 on, a missing work time is started at the same moment and looked
        // up again. If that second lookup still finds nothing, the started work time stays and
        // MissingWorkTimeException is still thrown.
        if (workTimeItem == null && autoStartWorkTime) {
            // Start a worktime
            WorkTimeAdapter.startWorkTime(context, employee_contract_id, newRecordedStart);
            workTimeItem = WorkTimeAdapter.getOpenWorkTimeItem(context, employee_contract_id, newRecordedStart);
            workTimeAutoStarted = 1;
        }
        // Both checks run before the transaction, so these exceptions leave the appointment rows
        // unchanged.
        if (workTimeItem == null) {
            throw new MissingWorkTimeException();
        }
        else if (workTimeItem.IsExpired(newRecordedStart)) {
            throw new ExpiredWorkTimeException();
        }

        try {
            // Fetch some data
            db = DatabaseHelper.getInstance(context);
            db.BeginTransaction();

            //First, set status to started 
            int internalStatusID = AppointmentStatusAdapter.getStatus(context, "IN").getId();
            // This team is the default for the new registrations; the client branch in the loop
            // replaces it.
            int teamID = ((Global) context.getApplicationContext()).getEmployee().getCurrentContract().getCurrentTeam().getID();
            
            ContentValues values = new ContentValues();
            values.put("appointmentstatustype_id", internalStatusID);
            // Unlike the other updates in this class, the id is concatenated into the where clause
            // instead of being passed as a format argument.
            db.Update("TBLITEM", values, "internalitem_id = " + internalItemId);

            // Resources are read straight from the table here rather than through getAppointment.
            crs = db.Select(GETAPPOINTMENTRESOURCES, internalItemId);

            if (crs != null) {
                String recorded_activities = null;
                // The appointment is loaded again only for its activity string, and only when
                // RegisterAllActivities is on; a missing appointment leaves the activities null.
                if(ConfigAdapter.RegisterAllActivities(true)) {
                    Appointment appointment = getAppointment(context, internalItemId);
                    if(appointment != null) {
                        recorded_activities = appointment.getActivity();
                    }
                }
                while (crs.moveToNext()) {
                    // recorded_id holds column 2, appointmentresource_id (0 when NULL), and is
                    // written to the appointmentresource_id column of the new registration.
                    int recorded_id = (crs.getString(2) != null ? crs.getInt(2) : 0);
                    // internal_id is read as an int here, while getAppointment reads the same
                    // column as a long.
                    int internal_id = crs.getInt(4);
                    int type = crs.getInt(5);
                    // Each resource gets its own new registration, named by a fresh internal id of
                    // kind Recorded, where recordAppointment asks for AppointmentResource ids.
                    long internalitem_id = SyncAdapter.CreateNewInternalId(context, "Recorded");
                    syncList.add(internalitem_id);
                    // As in recordAppointment, a cleared activity string stays cleared for every
                    // later resource in the list.
                    if(!ResourceTypeAdapter.IsClient(type) || !ConfigAdapter.RegisterAllActivities(true)) {
                        recorded_activities = null;
                    }
                    if (ResourceTypeAdapter.IsClient(type) && TeamAdapter.GetTeamType(context) == 2) {
                        int resource_internal_id = crs.getInt(3);
                        ServiceSchedule serviceSchedule = null;

                        // Column 3 is the resource id. It serves as the zop product id unless type
                        // 8 or 11 maps it through a schedule.
                        int zop_product_id = resource_internal_id;
                        if (type == 8) {
                            zop_product_id = CarescheduleAdapter.getCareschedule(context, resource_internal_id).getZopproductID();
                        } else if (type == 11) {
                            serviceSchedule = ServiceScheduleAdapter.getServiceScheduleFromMoment(context, resource_internal_id);
                            zop_product_id = serviceSchedule.getZopproductID() != null ? serviceSchedule.getZopproductID() : zop_product_id;
                        }

                        teamID = ((serviceSchedule != null) && (serviceSchedule.getTeamID() > 0)) ? serviceSchedule.getTeamID() : ZopAdapter.getZop(context, ZopProductAdapter.getZopID(context, zop_product_id)).getTeamID();
                    }

                    values = new ContentValues();
                    values.putNull("recorded_id");
                    values.put("internalitem_id", internalitem_id);
                    values.putNull("resource_id");
                    values.put("appointmentresource_id", recorded_id);
                    values.put("internalresource_id", internal_id);
                    values.put("resourcetype", type);
                    values.put("appointmentstatustype_id", internalStatusID);
                    // The registration starts at newRecordedStart with a NULL end, which is the
                    // state the open-registration queries look for.
                    values.put("recorded_start", DateTime.FormatDateTime(newRecordedStart));
                    values.putNull("recorded_end");
                    values.putNull("recorded_remark");
                    values.put("recorded_used_method", 1);
                    values.put("recorded_used_device", 2);
                    values.put("team_id", teamID);
                    values.put("recorded_activities", recorded_activities);
                    db.Insert("TBLRECORDED", values);

                    values = new ContentValues();
                    values.put("internalrecorded_id", internalitem_id);
                    // Points the resource row at its new registration so getAppointment can load
                    // it.
                    db.Update("TBLAPPOINTMENTRESOURCE", values, "internalresource_id = %1$d", internal_id);
                }
            }
            // Reached only when the loop finished without an SQLiteException. A failure becomes
            // AppointmentException, and the transaction is ended without this call.
            db.TransactionComplete();
        } catch (SQLiteException ex) {
            throw new AppointmentException();
        }
        finally{
            if (crs != null){
                crs.close();
            }
            db.EndTransaction();
        }

        // Sync entries are queued only after the transaction ended without an exception, one entry
        // for each new registration.
        for (long internalitem_id : syncList) {
            new SyncAdapter(context).AddRecordedAction(internalitem_id, 2);
        }

        // A return of 1 tells the caller that a work time was started on its behalf.
        return workTimeAutoStarted;
    }

    /**
     * Convenience overload that passes a null date to the full check.
     */
    public static boolean openAppointmentCheck(Context context, long skipAppointmentId, int employeeContractId, boolean includeTeamProduct){
        return openAppointmentCheck(context, skipAppointmentId, employeeContractId, null, includeTeamProduct);
    }

    /**
     * Check if an open recorded exists on current appointment
     * @param context
     * @param skipAppointmentId the appointment to skip in the check
     * @param employeeContractId - employeeContractId for current appointment
     * @param includeTeamProduct determines if the query should check on open appointment with team product.
     * @return - boolean indicating if open appointments exist
     */
    public static boolean openAppointmentCheck (Context context, long skipAppointmentId, int employeeContractId, Date date, boolean includeTeamProduct) {
        Cursor crs = null;
        boolean openAppointmentExists = false;

        try{
            DatabaseHelper db = DatabaseHelper.getInstance(context);
            // includeTeamProduct selects which side of the type split is checked. True looks only
            // at open registrations of the location room and schedule types, false at every other
            // type. Both queries leave out the work time type and the skipped item.
            if (includeTeamProduct){
            	crs = db.Select(OPENAPPOINTMENTCHECKINCLUDELOCATION, skipAppointmentId, ResourceTypeAdapter.RESOURCETYPE_WORKTIME, employeeContractId, ResourceTypeAdapter.RESOURCETYPE_LOCATIONROOM, ResourceTypeAdapter.RESOURCETYPE_SCHEDULE);
            }
            else{
            	crs = db.Select(OPENAPPOINTMENTCHECKEXCLUDELOCATION, skipAppointmentId, ResourceTypeAdapter.RESOURCETYPE_WORKTIME, employeeContractId, ResourceTypeAdapter.RESOURCETYPE_LOCATIONROOM, ResourceTypeAdapter.RESOURCETYPE_SCHEDULE);
            }
            if (crs != null){
                // Any returned row means an open registration exists; LIMIT 1 keeps this to at
                // most one pass.
                while (crs.moveToNext()) {
                	openAppointmentExists = true;
                }
            }
        }
        catch (SQLiteException ex) {
            // An SQLiteException is logged and reported as no open registration.
            LogUtils.LogError(ex.getMessage(), ex);
            return false;
        }
        finally{
        	if (crs != null){
        		crs.close();
        	}
        }

        return openAppointmentExists;
    }

    /**
     * Returns the calendar day of the contract's latest open registration outside the skipped
     * item, or null when there is none or the query fails. The literal 6 fills the excluded
     * resource type placeholder.
     */
    public static Date GetOpenAppointment(Context context, long skipAppointmentId, int employeeContractId){
        Cursor crs = null;
        Date dt = null;
        String value;

        try{
            DatabaseHelper db = DatabaseHelper.getInstance(context);
            crs = db.Select(GETOPENAPPOINTMENTDATE, skipAppointmentId, 6, employeeContractId);
            if (crs != null && crs.moveToNext()){
                if (crs.isNull(0) == false){
                    value = crs.getString(0);
                    // The text is parsed with DateTime.CurrentDate() given as the fallback
                    // argument, then reduced through DateTime.getDate.
                    dt = DateTime.TryParseDateTime(value, DateTime.CurrentDate());
                    dt = DateTime.getDate(dt);
                }
            }
        }
        catch (SQLiteException ex) {
            LogUtils.LogError(ex.getMessage(), ex);
            return null;
        }
        finally{
        	if (crs != null){
        		crs.close();
        	}
        }

        return dt;
    }

    /**
     * Checks to see if an open appointment exists
     * @param context
     * @param employeeContractId the contract Id to check for
     * @param date the date to compare the open appointment with, to see if it is an open appointment from previous days.
     * @return - true indicating if open appointment exist, false if not.
     */
    public static boolean hasOpenAppointment(Context context, int employeeContractId, Date date){
        Cursor crs = null;
        boolean result = false;

        try{
            DatabaseHelper db = DatabaseHelper.getInstance(context);
            // The arguments follow the placeholder numbers of HASOPENAPPOINTMENT: the contract,
            // the excluded type 6, then the date formatted as text. Registrations that started on
            // the same day as date do not count.
            crs = db.Select(HASOPENAPPOINTMENT, employeeContractId, 6, DateTime.FormatDateTime(date));
            if (crs != null && crs.moveToFirst()){
                // COUNT returns one row, so result stays false only when the count is 0 or the
                // query failed.
                result = crs.getInt(0) != 0;
            }
        }
        catch (SQLiteException ex) {
            LogUtils.LogError(ex.getMessage(), ex);
            return false;
        }
        finally{
            if (crs != null){
                crs.close();
            }
        }
        
        return result;
    }
    
    /**
     * Stops the appointment with the id appointmentId as of dateTime
     * @param context
     * @param internalItemId
     * @param recordedStart
     * @param dateTime
     * @return
     * @throws AppointmentException 
     */
    public static boolean stopAppointment(Context context, long internalItemId, Date recordedStart, Date dateTime) throws AppointmentException{
    	// The DayItem only carries the id; the recorded end that the other overload sets on it is
    	// not returned to the caller.
    	DayItem item = new DayItem();
    	item.setInternalItemID(internalItemId);
    	return stopAppointment(context, item, recordedStart, dateTime);
    }

    /**
     * Stops the appointment with the DayItem appointmentId as of dateTime
     * @param context - calling context
     * @param item - a DayItem with internalId of the appointment
     * @param newRecordedStart new start time of the recorded for the appointment
     * @param dateTime - the new end times division between the start and end time
     * @return true if everything went well
     * @throws AppointmentException
     */
    public static boolean stopAppointment(Context context, DayItem item, Date newRecordedStart, Date dateTime) throws AppointmentException{
    	long internalItemId = item.getInternalItemID();
    	int employeeContractId = 0;
    	boolean lastAppointmentOPN = true;
    	
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        Appointment appointment = null;
        
        // The appointment is expected to exist and to have at least one resource; only the first
        // resource's registration is checked for a start.
        appointment = getAppointment(context, internalItemId);
        
        //check to see that we have recorded_start information.
        if (appointment.getAppointmentResources().get(0).getRecorded() == null || appointment.getAppointmentResources().get(0).getRecorded().getRecorded_start() == null){
        	return false;
        }
        
        //Calculate the start and end times per resource
        Date[][] times = ProxAdapter.calculateTimes(appointment, appointment.getAppointmentResources().get(0).getRecorded().getRecorded_start(), newRecordedStart, context);
        int statusID = AppointmentStatusAdapter.getStatus(context, "G").getId();
        
        employeeContractId = ((Global)context.getApplicationContext()).getEmployee().getCurrentContract().getID();
        // Configuration A53 turns on closing the work time automatically once no unstarted
        // appointment remains.
        Boolean autoStopWorkTime = new ConfigAdapter(context).getConfigurationValueBoolean("A53");
        // The work time is looked up at the current time when dateTime equals newRecordedStart.
        // Otherwise it is looked up one minute before the same clock time on the next day, so a
        // dateTime of 14:00 looks at 13:59 on the following day.
        DayItem workTimeItem = WorkTimeAdapter.getOpenWorkTimeItem(context, employeeContractId, dateTime.equals(newRecordedStart) ? DateTime.CurrentDateTime(): DateTime.AddMinutes(DateTime.AddDay(dateTime), -1));
            
        // lastAppointmentOPN stays true, keeping the work time open, unless auto stop is on, a
        // work time that is not expired exists, and hasOPNAppointments finds no unstarted
        // appointment.
        if (autoStopWorkTime && workTimeItem != null && !workTimeItem.IsExpired(newRecordedStart)){
        	//Check whether there are still unstarted appointments on this day
        	lastAppointmentOPN = hasOPNAppointments(context, newRecordedStart, employeeContractId);
        }
        
        try {
            db.BeginTransaction();

            //Set appointment status to G
            ContentValues values = new ContentValues();
            values.put("appointmentstatustype_id", statusID );
            // The values object set up here is reused for every TBLRECORDED update in the loop
            // below.
            db.Update("TBLITEM", values, "internalitem_id = %d", internalItemId );

            int index = 0;
            for (AppointmentResource resource : appointment.getAppointmentResources()) {
               // The same ContentValues that set status G on TBLITEM is reused, so each
               // TBLRECORDED row also gets status G along with its new start and end. The update
               // matches on internalresource_id, so every recorded row of that resource receives
               // the same pair of times. times is indexed by the resource's position, so the
               // resource order from GETAPPOINTMENTRESOURCES must match the order
               // ProxAdapter.calculateTimes was given through appointment.
               values.put("recorded_start", DateTime.FormatDateTime( times[index][0]) );
               values.put("recorded_end", DateTime.FormatDateTime( times[index][1]) );
               db.Update("TBLRECORDED", values, "internalresource_id = %d", resource.getInternalresource_id() );
               index++;
            }
            //Auto close workTime when no unstarted appointments remain
            if(!lastAppointmentOPN){
                try {
					// The work time stops at newRecordedStart inside the same transaction. A
					// WorkTimeException is only logged, so the appointment stop still goes
					// through.
					WorkTimeAdapter.stopWorkTime(context, employeeContractId, newRecordedStart, workTimeItem.getInternalItemID());
				} catch (WorkTimeException e) {
					LogUtils.LogError(e.getMessage(), e);
				}
            }
            
            db.TransactionComplete();
            // The caller's DayItem gets newRecordedStart as its recorded end only after the writes
            // were marked complete.
            item.setRecordedEnd(newRecordedStart);            
        } 
        catch (SQLiteException ex) {
            throw new AppointmentException();
        }
        finally{
            db.EndTransaction();
        }

        //Queue the recorded items for sync
		Cursor crs = null;
		try {
    		SyncAdapter syncAdapter = new SyncAdapter(context);
            for(AppointmentResource resource : appointment.getAppointmentResources()){
            	// Every registration linked to the resource's internalresource_id is queued with
            	// action 3, not only the first one.
            	crs = db.Select("SELECT internalitem_id FROM TBLRECORDED WHERE internalresource_id = %d", resource.getInternalresource_id());
                if(crs != null){                	
                    while(crs.moveToNext()){
                        syncAdapter.AddRecordedAction(crs.getInt(0), 3);
                    }
                    // Closing and clearing the cursor inside the loop keeps one cursor open at a
                    // time and stops finally from closing it again.
                    crs.close();
                    crs = null;
                }
            }
        }
		catch (Exception ex) {
            // A failure while queuing is only logged; the method still returns true because the
            // stop itself was written.
            LogUtils.LogError(ex.getMessage(), ex);
        }
		finally {
			if (crs != null){
			crs.close();
			}
		}
        return true;
    }
    
    /**
     * Counts the contract's appointments that still have a resource without a recorded start. The
     * LEFT OUTER JOIN lets resources with no registration at all count too. An appointment
     * qualifies when its start or end falls on the day of dateTime or on the next day, since
     * BETWEEN includes both bounds. An SQLiteException is logged and gives false.
     */
    private static Boolean hasOPNAppointments(Context context, Date dateTime, int employeecontract_id){
        Cursor crs = null;
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        try {
        	crs = db.Select("SELECT COUNT(1) " 
            		+ "FROM TBLITEM AS it "
            		+ "INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id = apres.internalitem_id " 
            		+ "LEFT OUTER JOIN TBLRECORDED AS rec ON apres.internalrecorded_id = rec.internalitem_id "
            		+ "WHERE rec.recorded_start IS NULL "
            		+ "AND employeecontract_id = %1$d "
            		+ "AND (date(start) BETWEEN date(%2$s) AND date(%3$s) "
            		+ "OR date(end) BETWEEN date(%2$s) AND date(%3$s))",
            		employeecontract_id, DateTime.FormatDateTimeDay(dateTime), DateTime.FormatDateTimeDay(DateTime.AddDay(dateTime)));
            
            return crs != null && crs.moveToFirst() && crs.getInt(0) > 0;
        } 
        catch (SQLiteException ex) {
            LogUtils.LogError(ex.getMessage(), ex);
        }
        finally{
        	if (crs != null){
        		crs.close();
        	}
        }
        return false;
    }
    
    /**
     * This method saves the registration on the recorded record. If recorded is deleted, the recorded resource is deleted as well.
     * @param context
     * @param app contains recorded that was changed.
     * @return true if successful transaction
     */
    public static boolean saveAppointmentRegistration(Context context, Appointment app){
    	DatabaseHelper db = DatabaseHelper.getInstance(context);
    	boolean result = true;
    	try{
    		ContentValues values = new ContentValues(1);
    		values.put("appointmentstatustype_id", app.getAppointmentstatustype_id());
    		// The item status is written first; any exception here returns false before
    		// registrations or attachments are touched.
    		db.Update("TBLITEM", values, "internalitem_id = %1$d", app.getInternalitem_id());
    	}
    	catch (Exception ex){
    		return false;
    	}

		//Clean visit attachments that have been removed
		ConfigAdapter configAdapter = new ConfigAdapter(context);
		// With attachment feature C63 on, attachment files are cleaned up when the first resource
		// no longer has a registration, with null passed as the third argument.
		Boolean hasAttachmentsFeature = configAdapter.getConfigurationValueBoolean("C63");
		if (hasAttachmentsFeature && app.getAppointmentResources() != null && app.getAppointmentResources().size() > 0) {
			if (app.getAppointmentResources().get(0).getRecorded() == null) {
				AttachmentUtils.CleanUpAttachmentFiles(context, app, null);
			}
		}

    	for (AppointmentResource ar : app.getAppointmentResources()){
    		Recorded r = ar.getRecorded();
    		
    		if (r == null){
    			// A resource whose registration was cleared in memory loses its stored
    			// registration too; ClearRegistration relies on this to remove them.
    			RecordedAdapter.deleteRecordedResource(context, ar.getInternalresource_id());
    		}
    		else{
    			// Each kept registration takes the item's status and device value 2 before it is
    			// saved.
    			r.setStatustype_id(app.getAppointmentstatustype_id());
    			r.setUsed_device(2);

    			// saveRecorded is called before result is read, so every registration is saved
    			// even after an earlier one failed, and result stays false once any save fails.
    			result = RecordedAdapter.saveRecorded(context, r) && result;
    		}    		
    	}
    	
    	return result;
    }
    
    
    /**
     * Resets an appointment to status OPN and drops all its registrations through
     * saveAppointmentRegistration; returns false when the appointment is not found.
     */
    public static boolean ClearRegistration(Context context, long internalItemId){
    	Appointment app = getAppointment(context, internalItemId);
    	
    	if (app != null){
    		app.setAppointmentstatustype_id(AppointmentStatusAdapter.getStatus(context, "OPN").getId());
    		for (AppointmentResource ar : app.getAppointmentResources()){
    			ar.setRecorded(null);
    		}
    		
    		return saveAppointmentRegistration(context, app);
    	}
    	
    	return false;
    }

    public static Boolean insertAppointment(Context context, Appointment appointment) {
        return true;
    }
    
    /**
     * Returns a dummy day item holding the start time of the open work time, if any.
     * @param context
     * @param employeecontract_id
     * @return
     */
    public static DayItem emptyDayItem(Context context, int employeecontract_id){
    	Cursor crs = null;    	
    	DayItem item = new DayItem();
    	// Type 4 marks the placeholder item. It is returned even when no work time is open, and
    	// then it has no recorded start.
    	item.setDayitemType(4);
    	    	
        try {
            DatabaseHelper db = DatabaseHelper.getInstance(context);

            crs = db.Select(EMPTYDAYITEMS, employeecontract_id);
            // Only the first open work time row is used; a ParseException is printed and leaves
            // the start unset.
            if (crs.moveToFirst()){
            	try {
					item.setRecordedStart(DateTime.ParseDateTime(crs.getString(0)));
				} 
            	catch (ParseException e) {
					e.printStackTrace();
				}
            }
        } 
        catch (SQLiteException ex) {
            LogUtils.LogError(ex.getMessage(), ex);
        }
        finally{
        	if (crs != null){
        		crs.close();
        	}
        }

        return item;    	
    }
    
    /**
     * Returns the codes from GETAPPOINTMENTPRODUCTS as an array, which is empty when nothing
     * matches or the query fails.
     */
    public static String[] getAppointmentProducts(Context context, long internalItemId) {
    	Cursor crs = null;
    	List<String> productMnemonics = new ArrayList<String>();
    	
    	try {
            DatabaseHelper db = DatabaseHelper.getInstance(context);

            crs = db.Select(GETAPPOINTMENTPRODUCTS, internalItemId);
            if (crs != null) {
                while (crs.moveToNext()) {
                	productMnemonics.add(crs.getString(0));
                }
            }

    	} 
    	catch (SQLiteException ex) {
    		LogUtils.LogError(ex.getMessage(), ex);
    	}

        finally{
        	if (crs != null){
        		crs.close();
        	}
        }

    	return productMnemonics.toArray(new String[0]);
    }

    /**
     * Method to check if client exists for current appointment
     *
     * @return
     */
    public static boolean ClientExists(Context context, long internalItemId) {

        // True when any of the client paths in GETCLIENTID yields a person id.
        if (GetClientID(context, internalItemId) != null) {
            return true;
        }

        return false;
    }

    /**
     * Resolves the client person of an item along four paths: a care schedule through its zop
     * product to the zop, a direct zop product resource, a service schedule's zop product, or the
     * service schedule's ClientId when that schedule has no zop product. UNION removes person ids
     * repeated across paths.
     */
    private final static String GETCLIENTID =   "SELECT z.person_id FROM TBLITEM AS i "
			+ "INNER JOIN TBLAPPOINTMENTRESOURCE as apr on apr.internalitem_id = i.internalitem_id "
			+ "INNER JOIN TBLCARESCHEDULE as cs on cs.careschedule_id = apr.resource_id "
			+ "INNER JOIN TBLZOPPRODUCT as zp on zp.zopproduct_id = cs.zopproduct_id "
			+ "INNER JOIN TBLZOP as z on z.zop_id = zp.zop_id "
			+ "WHERE i.internalitem_id = %1$d "
			
			+ "UNION "
			
			+ "SELECT z.person_id FROM TBLITEM AS i "
			+ "INNER JOIN TBLAPPOINTMENTRESOURCE as apr on apr.internalitem_id = i.internalitem_id "
			+ "INNER JOIN TBLZOPPRODUCT as zp on zp.zopproduct_id = apr.resource_id "
			+ "INNER JOIN TBLZOP as z on z.zop_id = zp.zop_id "
			+ "WHERE i.internalitem_id = %1$d "
			
			+ "UNION "
			
			+ "SELECT z.person_id FROM TBLITEM AS i "
			+ "INNER JOIN TBLAPPOINTMENTRESOURCE as apr on apr.internalitem_id = i.internalitem_id "
			+ "INNER JOIN TBLSERVICESCHEDULEMOMENT AS ssm ON ssm.resource_id = apr.resource_id "
			+ "INNER JOIN TBLSERVICESCHEDULE AS ss ON ss.serviceschedule_id = ssm.serviceschedule_id "
			+ "INNER JOIN TBLZOPPRODUCT as zp on zp.zopproduct_id = ss.zopproduct_id "
			+ "INNER JOIN TBLZOP as z on z.zop_id = zp.zop_id "
			+ "WHERE i.internalitem_id = %1$d "
			
			+ "UNION "
			
			+ "SELECT z.person_id FROM TBLITEM AS i "
			+ "INNER JOIN TBLAPPOINTMENTRESOURCE as apr on apr.internalitem_id = i.internalitem_id "
			+ "INNER JOIN TBLSERVICESCHEDULEMOMENT AS ssm ON ssm.resource_id = apr.resource_id "
			+ "INNER JOIN TBLSERVICESCHEDULE AS ss ON ss.serviceschedule_id = ssm.serviceschedule_id "
			+ "INNER JOIN TBLPERSON AS z ON z.person_id = ss.ClientId "
			+ "WHERE i.internalitem_id = %1$d "
			+ "AND ss.zopproduct_id IS NULL";

    /**
     * Method to get the current appointment Client ID
     *
     * @return
     */
    public static Integer GetClientID(Context context, long internalItemId) {
        Cursor crs = null;
        Integer clientID = null;

        try {
            DatabaseHelper db = DatabaseHelper.getInstance(context);
            crs = db.Select(GETCLIENTID, internalItemId);

            // Only the first row is used; null means no path matched or the query failed.
            if (crs != null && crs.moveToNext()) {
                clientID = crs.getInt(0);
            }
        } catch (SQLiteException ex) {
            LogUtils.LogError(ex.getMessage(), ex);
        } finally {
        	if (crs != null){
        		crs.close();
        	}
        }

        return clientID;
    }

	/**
	 * Returns the location room linked to the item through a schedule or directly, or 0 when there
	 * is none or the query fails. With several rooms, only the first row counts.
	 */
	public static int GetLocationRoomID(Context context, long internalItemId){
        Cursor crs = null;
        int result = 0;

        try {
            DatabaseHelper db = DatabaseHelper.getInstance(context);
            crs = db.Select("SELECT lr.locationroom_id "
            		+ "FROM TBLITEM AS i "
            		+ "INNER JOIN TBLAPPOINTMENTRESOURCE as apr on apr.internalitem_id = i.internalitem_id "
            		+ "INNER JOIN TBLSCHEDULELOCATIONROOM AS sr ON sr.schedule_id = apr.resource_id "
            		+ "INNER JOIN TBLLOCATIONROOM AS lr ON lr.locationroom_id = sr.locationroom_id "
            		+ "WHERE i.internalitem_id = %1$d "
            		
            		+ "UNION "
            		
            		+ "SELECT lr.locationroom_id "
            		+ "FROM TBLITEM AS i "
            		+ "INNER JOIN TBLAPPOINTMENTRESOURCE as apr on apr.internalitem_id = i.internalitem_id "
            		+ "INNER JOIN TBLLOCATIONROOM AS lr ON lr.locationroom_id = apr.resource_id "
            		+ "WHERE i.internalitem_id = %1$d", internalItemId);
            if (crs.moveToNext()){
            	result = crs.getInt(0);
            }
        } catch (SQLiteException ex) {
            LogUtils.LogError(ex.getMessage(), ex);
        } finally {
        	if (crs != null) {
        		crs.close();
        	}
        }
		return result;
	}

    /**
     * Returns 0 when no item has that appointment_id or the query fails.
     */
    public static int GetInternalID(int appointment_id, Context context){
        Cursor crs = null;
        int result = 0;

        try {
            DatabaseHelper db = DatabaseHelper.getInstance(context);
            crs = db.Select(GETINTERNALIDFROMAPPOINTMENTID, appointment_id);
            if (crs.moveToNext()){
                result = crs.getInt(0);
            }
        } catch (SQLiteException ex) {
            LogUtils.LogError(ex.getMessage(), ex);
        } finally{
            if (crs != null) {
                crs.close();
            }
        }
        return result;
    }

    /**
     * Matches the number against both internalresource_id and appointmentresource_id. With several
     * matching items, the loop keeps the last one read, and 0 means no match.
     */
    public static int getAppointmentInternalIDFromAppointmentResourceInternalID(Context context, int appointmentResourceInternalId) {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        Cursor crsAppointmentInternalID = null;
        int appointmentInternalID = 0;

        try {
            crsAppointmentInternalID = db.Select("SELECT DISTINCT(internalitem_id) FROM TBLAPPOINTMENTRESOURCE WHERE internalresource_id = " + Integer.toString(appointmentResourceInternalId) + " OR appointmentresource_id = " + Integer.toString(appointmentResourceInternalId));
            if (crsAppointmentInternalID != null) {
                while (crsAppointmentInternalID.moveToNext()) {
                    appointmentInternalID = crsAppointmentInternalID.getInt(0);
                }
            }
            crsAppointmentInternalID.close();
        } catch (Exception ex) {
            LogUtils.LogError(ex.getMessage(), ex);
        }
        finally{
            if(crsAppointmentInternalID != null){
                crsAppointmentInternalID.close();
            }
        }

        return appointmentInternalID;
    }

    /**
     * Returns the distinct resource ids of one item; an error is logged, and the ids gathered up
     * to that point are returned.
     */
    public static ArrayList<Integer> getResources(Context context, long appointmentInternalId) {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        Cursor crsResources = null;
        ArrayList<Integer> resourcesIds = new ArrayList<>();
        try {
            crsResources = db.Select("SELECT DISTINCT(resource_id) FROM TBLAPPOINTMENTRESOURCE WHERE internalitem_id = " + appointmentInternalId);
            if(crsResources != null) {
                while (crsResources.moveToNext()) {
                    int resourceId = crsResources.getInt(0);
                    resourcesIds.add(resourceId);
                }
            }
            crsResources.close();
        } catch (Exception ex) {
            LogUtils.LogError(ex.getMessage(), ex);
        }
        finally{
            if(crsResources != null){
                crsResources.close();
            }
        }

        return resourcesIds;
    }

    /**
     * Works like getResources, but collects the distinct registration links of the item's
     * resources.
     */
    public static ArrayList<Integer> getResourceRecordings(Context context, long appointmentInternalId) {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        Cursor crsResources = null;
        ArrayList<Integer> resourceRecordings = new ArrayList<>();
        try {
            crsResources = db.Select("SELECT DISTINCT(internalrecorded_id) FROM TBLAPPOINTMENTRESOURCE WHERE internalitem_id = " + appointmentInternalId);
            if (crsResources != null) {
                while (crsResources.moveToNext()) {
                    int resourceRecordingId = crsResources.getInt(0);
                    resourceRecordings.add(resourceRecordingId);
                }
            }
            crsResources.close();
        } catch (Exception ex) {
            LogUtils.LogError(ex.getMessage(), ex);
        }
        finally{
            if(crsResources != null){
                crsResources.close();
            }
        }

        return resourceRecordings;
    }

    /**
     * Stores isSet in item_has_notified for the item; failures are only logged.
     */
    public static void setAppointmentNotified(Context context, long appointmentInternalId, int isSet) {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        try {
            ContentValues values = new ContentValues();
            values.put("item_has_notified", isSet);

            db.Update("TBLITEM", values, "internalitem_id = " + appointmentInternalId);
        } catch (Exception ex) {
            LogUtils.LogError(ex.getMessage(), ex);
        }
    }
}
