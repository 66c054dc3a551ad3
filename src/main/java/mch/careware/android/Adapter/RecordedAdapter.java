/*
 * Reads and writes recorded work entries in the local SQLite table TBLRECORDED, keeps the matching
 * TBLITEM and TBLAPPOINTMENTRESOURCE rows in step, and queues sync actions through SyncAdapter.
 * Every method is static and reaches the database through the DatabaseHelper singleton, passing
 * SQL format strings whose %1$d and %2$s placeholders are paired with the ids and dates handed to
 * Select. Reader methods map cursor columns by position into Recorded or SyncObjectRecorded
 * objects, and saveRecorded and the two delete methods write rows and then queue a sync action (2,
 * 3 or 4). Lookup methods find the product, location room, client or team of an entry by joining
 * from its resource_id through the table for each resource kind. Most failures are swallowed and
 * reported as 0, null, false, "" or an empty result.
 */
package mch.careware.android.Adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mch.careware.android.Classes.Careschedule;
import mch.careware.android.Classes.Recorded;
import mch.careware.android.Classes.ServiceSchedule;
import mch.careware.android.Classes.Team;
import mch.careware.android.Classes.Zop;
import mch.careware.android.Classes.ZopProduct;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Global;
import mch.careware.android.Sync.SyncAdapter;
import mch.careware.android.Sync.SyncObjectRecorded;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.StringUtils;

public class RecordedAdapter {

    /**
     * Yields a row only when some appointment resource points at the recorded entry through
     * internalrecorded_id; saveRecorded writes that link for planned entries, and IsPlanned relies
     * on it.
     */
    private static String ISRECORDEDPLANNED =
            " SELECT 1 FROM TBLRECORDED AS r" +
            " INNER JOIN TBLAPPOINTMENTRESOURCE AS ar ON r.internalitem_id = ar.internalrecorded_id" +
            " WHERE r.internalitem_id = %1$d";


    /**
     * Formatted with String.format in GetInternalItemId before it reaches Select, so the
     * placeholder is filled in Java.
     */
    private static String SelectInternalItemIdFromRecordedId = "SELECT internalitem_id FROM TBLRECORDED WHERE recorded_id = %1$d";

    /**
     * Fills the caller's object from the first matching row and returns true, or returns false
     * when no row matches or SQLite throws; the object is left partly filled only if an exception
     * occurs after mapping has begun.
     */
    public static boolean GetSyncRecorded(Context context, SyncObjectRecorded recorded, int internalitem_id){

        // The LEFT OUTER JOIN keeps entries with no appointment resource, which leaves the
        // appointment_id column null; that column is checked with isNull below.
        String GETSYNCRECORDED =
                "SELECT rec.recorded_id, rec.internalitem_id, rec.recorded_start, rec.recorded_end, " +
                        "rec.resource_id, rec.appointmentstatustype_id, " +
                        "rec.recorded_remark, rec.team_id, rec.resourcetype, " +
                        "ar.appointment_id, rec.appointmentresource_id, rec.recorded_used_method, " +
                        "rec.recorded_activities " +
                "FROM TBLRECORDED AS rec " +
                "LEFT OUTER JOIN TBLAPPOINTMENTRESOURCE AS ar " +
                        "ON rec.appointmentresource_id = ar.appointmentresource_id " +
                "WHERE rec.internalitem_id = %1$d";

        Cursor c = null;

        try {
            c = DatabaseHelper.getInstance(context).Select(GETSYNCRECORDED, internalitem_id);
            if (c.moveToNext()){
                recorded.setRecorded_id(c.getInt(0));
                recorded.setInternalitem_id(c.getInt(1));
                // Start and end share one try block, so if the start fails to parse, the end is
                // never set either.
                try {
                    recorded.setRecorded_start(StringUtils.IsNullOrWhiteSpace(c.getString(2))
                            ? null : DateTime.ParseDateTime(c.getString(2)));
                    recorded.setRecorded_end(StringUtils.IsNullOrWhiteSpace(c.getString(3))
                            ? null : DateTime.ParseDateTime(c.getString(3)));
                } catch (ParseException ignored) {}
                recorded.setResource_id(c.getInt(4));
                recorded.setAppointmentstatustype_id(c.getInt(5));
                recorded.setRecorded_remark(c.getString(6));
                recorded.setTeam_id(c.getInt(7));
                // Appointment and appointment-resource ids are set only when present, so the
                // object keeps whatever default it had for entries with no appointment.
                if (!c.isNull(9))
                    recorded.setAppointmentID(c.getInt(9));
                if (!c.isNull(10))
                    recorded.setAppointmentResourceID(c.getInt(10));
                // A missing used method defaults to 1.
                recorded.setUsedMethod(c.isNull(11)?1:c.getInt(11));
                recorded.setActivityList(c.getString(12));
                // Spaces are removed from the activity list, so "3, 5, 7" is stored on the object
                // as "3,5,7".
                if (!StringUtils.IsNullOrWhiteSpace(recorded.getActivityList()))
                    recorded.setActivityList(recorded.getActivityList().replace(" ", ""));
                return true;
            }
            return false;
        }
        catch (SQLiteException ex) {
            return false;
        }
        finally { if (c != null) c.close(); }
    }
    /**
     * Returns 0 both when no row has this recorded_id and on any exception, so callers cannot tell
     * the two cases apart.
     */
    public static long getRecordedInternalItemId(Context context, int recordedID) {
        Cursor cursor = null;
        try {

            String SELECTRECORDEDINTERNALITEMID =
                    "SELECT internalitem_id FROM TBLRECORDED WHERE recorded_id = %d";

            cursor = DatabaseHelper.getInstance(context).Select(SELECTRECORDEDINTERNALITEMID, recordedID);
            if (cursor!=null && cursor.moveToNext()) {
                return cursor.getLong(0);
            }
            else
                return 0;
        } catch (Exception ex) {
            return 0;
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * The id is matched against both internalitem_id and internalresource_id, so callers may pass
     * either; only the first row is mapped, and null is returned when nothing matches or SQLite
     * throws.
     */
    public static Recorded getRecorded(Context context, long internalitem_id){

        // The LEFT OUTER JOIN to TBLITEM keeps entries that have no item row of their own; their
        // row1 to row3 columns come back null.
        String GETRECORDED =
                "SELECT rec.recorded_id, rec.internalitem_id, rec.recorded_start, rec.recorded_end, " +
                        "rec.resource_id, rec.appointmentstatustype_id, " +
                        "rec.recorded_remark, rec.team_id, rec.resourcetype, " +
                        "rec.internalresource_id, rec.appointmentresource_id, " +
                        "it.row1, it.row2, it.row3, " +
                        "rec.recorded_activities " +
                "FROM  TBLRECORDED AS rec " +
                " LEFT OUTER JOIN TBLITEM AS it ON it.internalitem_id = rec.internalitem_id " +
                "WHERE rec.internalitem_id = %1$d " +
                "UNION " +
                "SELECT rec.recorded_id, rec.internalitem_id, rec.recorded_start, rec.recorded_end, " +
                    "rec.resource_id,  rec.appointmentstatustype_id, " +
                    "rec.recorded_remark, rec.team_id, rec.resourcetype, " +
                    "rec.internalresource_id, rec.appointmentresource_id, " +
                     "it.row1, it.row2, it.row3, " +
                     "rec.recorded_activities  " +
                "FROM TBLRECORDED AS rec  " +
                "LEFT OUTER JOIN TBLITEM AS it ON it.internalitem_id = rec.internalitem_id " +
                "WHERE rec.internalresource_id = %1$d";

        Cursor c = null;
        Recorded recorded = null;

        try {
            c = DatabaseHelper.getInstance(context).Select(GETRECORDED, internalitem_id);
            if (c!=null && c.moveToNext()){
                recorded = new Recorded();
                recorded.setRecorded_id(c.getInt(0));
                recorded.setInternalitem_id(c.getLong(1));
                try {
                    recorded.setRecorded_start(StringUtils.IsNullOrWhiteSpace(c.getString(2))
                            ? null : DateTime.ParseDateTime(c.getString(2)));
                    recorded.setRecorded_end(StringUtils.IsNullOrWhiteSpace(c.getString(3))
                            ? null : DateTime.ParseDateTime(c.getString(3)));
                } catch (ParseException ignored) {}
                recorded.setResource_id(c.getInt(4));
                recorded.setStatustype_id(c.getInt(5));
                recorded.setRecorded_remark(c.getString(6));
                recorded.setTeam_id(c.getInt(7));
                // Resource type is narrowed to a byte, so stored values must fit in -128 to 127 or
                // they wrap.
                recorded.setResourcetype_id((byte) c.getInt(8));
                recorded.setInternalresource_id(c.getLong(9));
                recorded.setAppointmentresource_id(c.getInt(10));
                // row2 and row3 are read only when row1 is present, so an entry with a null row1
                // leaves all three row fields unset.
                if (!c.isNull(11)) {
                    recorded.setRow1(c.getString(11));
                    if (!c.isNull(12))
                        recorded.setRow2(c.getString(12));
                    if (!c.isNull(13))
                        recorded.setRow3(c.getString(13));
                }
                recorded.setActivityList(c.getString(14));
                if (!StringUtils.IsNullOrWhiteSpace(recorded.getActivityList()))
                    recorded.setActivityList(recorded.getActivityList().replace(" ", ""));
            }

            return recorded;
        }
        catch (SQLiteException ex) {
            return recorded;
        }
        finally { if (c != null && !c.isClosed()) c.close();}
    }

    /**
     * Updates the existing row when getRecorded finds one for the entry's internal item id, and
     * otherwise inserts a new entry. Returns false for a null argument or when any exception
     * escapes; no transaction is opened here, so writes made before a failure stay in place.
     */
    public static Boolean saveRecorded(Context context, Recorded recorded) {
        if (recorded == null)
            return false;

        DatabaseHelper database = DatabaseHelper.getInstance(context);
        try {
            ContentValues cv = new ContentValues();
            // An id of 0 means the entry has never been stored, so no lookup is done and the
            // insert branch runs.
            long internalItemId = recorded.getInternalitem_id();
            Recorded currentRecorded;
            if (internalItemId != 0)
                currentRecorded = getRecorded(context, internalItemId);
            else
                currentRecorded = null;

            boolean isPlanned = false;
            // Action 2 is queued for updates of planned entries and for all inserts; updates of
            // unplanned entries switch it to 3.
            int actionType = 2;
            if (currentRecorded != null) {
                int resourceType = currentRecorded.getResourcetype_id();
                // Planned is decided from the stored row's resource type, not from the incoming
                // object. For example, a stored type of RESOURCETYPE_UNDEFINED marks the entry as
                // planned even when the incoming type is already a real resource kind.
                isPlanned = resourceType == ResourceTypeAdapter.RESOURCETYPE_UNDEFINED || resourceType == ResourceTypeAdapter.RESOURCETYPE_UNDEFINED_NOTSTARTED;

                cv.clear();
                cv.put("recorded_start", DateTime.FormatDateTime(recorded.getRecorded_start()));
                cv.put("recorded_end", DateTime.IsNullOrMin(recorded.getRecorded_end())
                        ? null : DateTime.FormatDateTime(recorded.getRecorded_end()));
                cv.put("recorded_remark", StringUtils.IsNullOrWhiteSpace(recorded.getRecorded_remark())
                        ? null : recorded.getRecorded_remark());
                cv.put("recorded_used_method", recorded.getUsed_method());
                cv.put("recorded_used_device", recorded.getUsed_device());
                cv.put("appointmentstatustype_id", recorded.getStatustype_id());
                cv.put("team_id", recorded.getTeam_id());
                if (StringUtils.IsNullOrWhiteSpace(recorded.getActivityList()))
                    cv.putNull("recorded_activities");
                else
                    cv.put("recorded_activities", recorded.getActivityList());

                // Only planned entries may change their resource id and type on update; for
                // unplanned entries these columns keep their stored values.
                if (isPlanned) {
                    cv.put("resource_id", recorded.getResource_id());
                    int currentStatus = AppointmentStatusAdapter.getStatus(context, "OPN").getId();
                    // A resourcetype of -2 is written only when the row's status is the "OPN"
                    // status (not started). Any other -2 is stored as -1, and every other value is
                    // written as given.
                    if ((recorded.getResourcetype_id() != ResourceTypeAdapter.RESOURCETYPE_UNDEFINED_NOTSTARTED) ||
                            (recorded.getStatustype_id() == currentStatus))
                        cv.put("resourcetype", recorded.getResourcetype_id());
                    else
                        cv.put("resourcetype", ResourceTypeAdapter.RESOURCETYPE_UNDEFINED);
                }
                database.Update("TBLRECORDED", cv, "internalitem_id = " + internalItemId);

                // For planned entries the item row shown in the schedule gets the same start, end
                // and status; the display rows are copied only when recorded.IsUndefined() returns
                // false.
                if (isPlanned) {
                    cv = new ContentValues();
                    if (!recorded.IsUndefined()) {
                        cv.put("row1", recorded.getRow1());
                        cv.put("row2", recorded.getRow2());
                        cv.put("row3", recorded.getRow3());
                    }
                    cv.put("start", DateTime.FormatDateTime(recorded.getRecorded_start()));
                    cv.put("end", DateTime.IsNullOrMin(recorded.getRecorded_end())
                            ? null : DateTime.FormatDateTime(recorded.getRecorded_end()));
                    cv.put("appointmentstatustype_id", recorded.getStatustype_id());
                    database.Update("TBLITEM", cv, "internalitem_id = " + internalItemId);
                } else
                    actionType = 3;
            } else {
                // A new entry without an id gets a fresh internal id from SyncAdapter, and the id
                // is written back to the caller's object so later calls refer to the same row.
                if (internalItemId == 0) {
                    internalItemId = SyncAdapter.CreateNewInternalId(context, "Recorded");
                    recorded.setInternalitem_id(internalItemId);
                }

                // A new entry counts as planned when it carries an internal resource id. Unplanned
                // entries need their own TBLITEM row, created below under the current employee's
                // contract.
                isPlanned = recorded.getInternalresource_id() != 0;
                if (!isPlanned) {
                    // Requires the application context to be Global with a logged-in employee
                    // whose current contract exists; a null along this chain throws and makes the
                    // method return false.
                    int employeeID = ((Global) context.getApplicationContext()).getEmployee().getCurrentContract().getID();
                    cv.clear();
                    cv.put("employeecontract_id",employeeID);
                    cv.putNull("appointment_id");
                    cv.put("internalitem_id", internalItemId);
                    cv.put("row1", recorded.getRow1());
                    cv.put("row2", recorded.getRow2());
                    cv.put("row3", recorded.getRow3());
                    cv.put("start", DateTime.FormatDateTime(recorded.getRecorded_start()));
                    cv.put("end", DateTime.IsNullOrMin(recorded.getRecorded_end())
                            ? null : DateTime.FormatDateTime(recorded.getRecorded_end()));
                    cv.put("priority", 0);
                    cv.putNull("activity_ids");
                    cv.put("appointmentstatustype_id", recorded.getStatustype_id());
                    cv.put("valid_type", 0);
                    cv.put("has_alternative_address", 0);

                    database.Insert("TBLITEM", cv);
                }

                // Clearing reuses the ContentValues so no item columns leak into the TBLRECORDED
                // insert.
                cv.clear();
                // The new row is inserted without a recorded_id.
                cv.putNull("recorded_id");
                cv.put("internalitem_id", internalItemId);
                if (isPlanned) {
                    // An appointment resource id of 0 is left out rather than stored.
                    if (recorded.getAppointmentresource_id() != 0)
                        cv.put("appointmentresource_id", recorded.getAppointmentresource_id());
                    cv.put("internalresource_id", recorded.getInternalresource_id());
                }

                // A resource id of 0 is stored as null.
                cv.put("resource_id", recorded.getResource_id()!=0?recorded.getResource_id():null);
                cv.put("resourcetype", recorded.getResourcetype_id());

                cv.put("appointmentstatustype_id", recorded.getStatustype_id());
                cv.put("recorded_start", DateTime.FormatDateTime(recorded.getRecorded_start()));
                cv.put("recorded_end", DateTime.IsNullOrMin(recorded.getRecorded_end())
                        ? null : DateTime.FormatDateTime(recorded.getRecorded_end()));
                cv.put("recorded_remark", StringUtils.IsNullOrWhiteSpace(recorded.getRecorded_remark())
                        ? null : recorded.getRecorded_remark());
                cv.put("recorded_used_method", recorded.getUsed_method());
                cv.put("recorded_used_device", recorded.getUsed_device());
                cv.put("team_id", recorded.getTeam_id());
                if (StringUtils.IsNullOrWhiteSpace(recorded.getActivityList()))
                    cv.putNull("recorded_activities");
                else
                    cv.put("recorded_activities", recorded.getActivityList());

                database.Insert("TBLRECORDED", cv);

                // Links the appointment resource to the new entry by setting internalrecorded_id
                // to the entry's internal item id, which is the join used by ISRECORDEDPLANNED and
                // by the later client queries. When the entry already carries a recorded_id, that
                // resource row's recorded_id is set to 0.
                if (isPlanned) {
                    cv.clear();
                    if (recorded.getRecorded_id()!=0)
                        cv.put("recorded_id", 0);
                    cv.put("internalrecorded_id", recorded.getInternalitem_id());
                    database.Update("TBLAPPOINTMENTRESOURCE", cv,
                            "internalresource_id = " + recorded.getInternalresource_id());
                }
            }
            // No sync action is queued while the resource type is either undefined constant, so
            // such entries stay local until a real resource type is saved.
            if (recorded.getResourcetype_id()!=ResourceTypeAdapter.RESOURCETYPE_UNDEFINED &&
                    recorded.getResourcetype_id()!=ResourceTypeAdapter.RESOURCETYPE_UNDEFINED_NOTSTARTED) {
                SyncAdapter syncAdapter = new SyncAdapter(context);
                syncAdapter.AddRecordedAction(internalItemId, actionType);
            }
            return true;
        }
        catch (Exception ex){
            return false;
        }
    }

    /**
     * Looks up the entry linked to an appointment resource, queues sync action 4 with its recorded
     * and appointment ids, then deletes the entry. The action is queued before the delete. Nothing
     * happens when no row matches, and every exception is ignored.
     */
    public static void deleteRecordedResource(Context context, long internalResourceId){
        Cursor c = null;
        try {
            DatabaseHelper database = DatabaseHelper.getInstance(context);

            String GETRECORDEDRESOURCEUPDATEDID =
                    "SELECT r.recorded_id, i.appointment_id, r.internalitem_id " +
                    "FROM TBLRECORDED AS r " +
                    "INNER JOIN TBLAPPOINTMENTRESOURCE AS ar ON ar.internalresource_id = r.internalresource_id " +
                    "INNER JOIN TBLITEM AS i ON i.internalitem_id = ar.internalitem_id " +
                    "WHERE ar.internalresource_id = %1$d";

            c = database.Select(GETRECORDEDRESOURCEUPDATEDID, internalResourceId);
            if (c.moveToNext()) {
                // Both ids may be null, since an entry or appointment may not have a server id
                // yet; they are passed on as null instead of 0.
                Integer recordedId = (c.isNull(0)) ? null : c.getInt(0);
                Integer appointmentId = (c.isNull(1)) ? null : c.getInt(1);
                int internalitemId = c.getInt(2);

                SyncAdapter syncAdapter = new SyncAdapter(context);
                syncAdapter.AddRecordedAction(internalitemId, recordedId, appointmentId, 4);
                database.BindDelete("TBLRECORDED", "internalitem_id = ?", internalitemId);
            }
        }
        catch (Exception ignored) {}
        finally { if (c != null) c.close(); }
    }

    /**
     * Returns true without doing anything when no TBLITEM row exists for the id. Otherwise it
     * deletes the item and entry rows and queues sync action 4. It returns false if a delete
     * throws, and in that case no action is queued.
     */
    public static boolean deleteRecorded(Context context, long internalItemId) {

        String GETRECORDEDUPDATEDID = "SELECT recorded_id, internalitem_id FROM TBLITEM WHERE internalitem_id = %1$d";

        DatabaseHelper database = DatabaseHelper.getInstance(context);
        Cursor c = null;
        try {
            c = database.Select(GETRECORDEDUPDATEDID, internalItemId);
            Integer recordedId = null;
            if (c.moveToNext()) {
               recordedId = (c.isNull(0)) ? null : c.getInt(0);
            }
            else
                return true;
            if (c != null && !c.isClosed())
                c.close();

            try {
                // The item row is deleted first; if that throws, TBLRECORDED is left untouched.
                database.Delete("TBLITEM", "internalitem_id = %d", internalItemId);
                database.Delete("TBLRECORDED", "internalitem_id = %d", internalItemId);
            }
            catch (SQLException ignored) {return false;}

            SyncAdapter syncAdapter = new SyncAdapter(context);
            syncAdapter.AddRecordedAction(internalItemId, recordedId, 4);

            return true;
        }
        catch (SQLException ex){
            return false;
        }
        finally { if (c != null && !c.isClosed()) c.close(); }

    }

    /**
     * Collects product mnemonics through three routes: care schedule to zop product, resource id
     * as a zop product, and resource id as an office task. UNION drops duplicate mnemonics.
     * Returns an empty array when nothing matches or SQLite throws.
     */
    public static String[] getRecordedProducts(Context context, int internalitem_id){
        Cursor c = null;
        List<String> result = new ArrayList<>();

        String GETRECORDEDPRODUCTS =
                "SELECT p.product_mnemonic FROM TBLITEM AS i"+
                  " INNER JOIN TBLRECORDED as r on r.internalitem_id = i.internalitem_id"+
                  " INNER JOIN TBLCARESCHEDULE as cs on cs.careschedule_id = r.resource_id"+
                  " INNER JOIN TBLZOPPRODUCT as zp on zp.zopproduct_id = cs.zopproduct_id"+
                  " INNER JOIN TBLPRODUCTCLIENT as pc on pc.product_id = zp.product_id" +
                  " INNER JOIN TBLPRODUCT as p on p.product_id = pc.product_id" +
                " WHERE i.internalitem_id = %1$d "+
                "UNION "+
                "SELECT p.product_mnemonic FROM TBLITEM AS i"+
                   " INNER JOIN TBLRECORDED as r on r.internalitem_id = i.internalitem_id"+
                   " INNER JOIN TBLZOPPRODUCT as zp on zp.zopproduct_id = r.resource_id"+
                   " INNER JOIN TBLPRODUCTCLIENT as pc on pc.product_id = zp.product_id" +
                   " INNER JOIN TBLPRODUCT as p on p.product_id = pc.product_id" +
                " WHERE i.internalitem_id = %1$d "+
                "UNION " +
                "SELECT p.product_mnemonic FROM TBLITEM AS i"+
                   " INNER JOIN TBLRECORDED as r on r.internalitem_id = i.internalitem_id"+
                   " INNER JOIN TBLOFFICETASK as ot on ot.resource_id = r.resource_id"+
                   " INNER JOIN TBLPRODUCT as p on p.product_id = ot.product_id" +
                " WHERE i.internalitem_id = %1$d";

        try {
            c = DatabaseHelper.getInstance(context).Select(GETRECORDEDPRODUCTS, internalitem_id);
            if (c != null) {
                while (c.moveToNext()) {
                    result.add(c.getString(0));
                }
            }
        } catch (SQLiteException e) {
        }
        finally{ if  (c!=null) c.close(); }
        return result.toArray(new String[0]);
    }

    /**
     * Gives one label per route: a zop product mnemonic, an office task product mnemonic, or a
     * location room code. UNION ALL keeps all of them, and getRecordedProduct uses only the first
     * row.
     */
    private static final String GETRECORDEDPRODUCT =
            "SELECT product.product_mnemonic FROM TBLRECORDED AS rec " +
                "INNER JOIN TBLZOPPRODUCT AS zp ON zp.zopproduct_id = rec.resource_id " +
                "INNER JOIN TBLPRODUCT AS product ON product.product_id = zp.product_id " +
            "WHERE rec.internalitem_id = %1$d " +
            "UNION ALL " +
            "SELECT product.product_mnemonic FROM TBLRECORDED AS rec " +
                 "INNER JOIN TBLOFFICETASK AS ot ON ot.resource_id = rec.resource_id " +
                 "INNER JOIN TBLPRODUCT AS product ON product.product_id = ot.product_id " +
            "WHERE rec.internalitem_id = %1$d " +
            "UNION ALL " +
            "SELECT locationroom_code FROM TBLRECORDED AS rec " +
            "INNER JOIN TBLLOCATIONROOM AS lr ON lr.locationroom_id = rec.resource_id " +
            "WHERE rec.internalitem_id = %1$d" ;

    /**
     * Returns the first label the cursor yields, or "" when no route matches or SQLite throws.
     */
    public static String getRecordedProduct(Context context, long internalitem_id) {

        Cursor c = null;
        try {
            c = DatabaseHelper.getInstance(context).Select(GETRECORDEDPRODUCT, internalitem_id);
            if (c != null) {
                if (c.moveToFirst()) { return c.getString(0); }
            }
        }
        catch (SQLiteException e) {}
        finally{ if  (c!=null) c.close(); }
        return "";
    }

    /**
     * The join succeeds only when the entry's resource_id is a location room id.
     */
    private static final String GETRECORDEDLOCATIONROOMID =
            "SELECT lr.locationroom_id FROM TBLITEM AS i " +
            "INNER JOIN TBLRECORDED as r on r.internalitem_id = i.internalitem_id " +
            "INNER JOIN TBLLOCATIONROOM as lr on lr.locationroom_id = r.resource_id " +
            "WHERE i.internalitem_id = %1$d";

    /**
     * Returns 0 when the entry's resource is not a location room, when nothing matches, or when
     * SQLite throws.
     */
    public static int GetLocationRoomID(Context context, long internalitem_id){
        Cursor c = null;
        try{
            DatabaseHelper database = DatabaseHelper.getInstance(context);
            c = database.Select(GETRECORDEDLOCATIONROOMID, internalitem_id);
            if (c.moveToNext())
                return c.getInt(0);

            return 0;
        }
        catch (SQLiteException ex) {
            return 0;
        }
        finally { if (c != null) c.close(); }
    }

    /**
     * True when any route in GETRECORDEDCLIENTID yields a person id.
     */
    public static boolean ClientExists(Context context, long internalitem_id){
        return GetClientID(context, internalitem_id) != null;
    }

    /**
     * Seven routes to the client person id. The first three start from the entry's own resource
     * id: care schedule, zop product, or service schedule moment. The next three go through the
     * appointment resource linked by internalrecorded_id and its resource. The last covers service
     * schedules without a zop product, whose ClientId points straight at TBLPERSON.
     */
    private static final String GETRECORDEDCLIENTID =
            "SELECT z.person_id FROM TBLITEM AS i "+
            "INNER JOIN TBLRECORDED as r on r.internalitem_id = i.internalitem_id "+
            "INNER JOIN TBLCARESCHEDULE as cs on cs.careschedule_id = r.resource_id "+
            "INNER JOIN TBLZOPPRODUCT as zp on zp.zopproduct_id = cs.zopproduct_id "+
            "INNER JOIN TBLZOP as z on z.zop_id = zp.zop_id "+
            "WHERE i.internalitem_id = %1$d "+
            "UNION "+
            "SELECT z.person_id FROM TBLITEM AS i "+
            "INNER JOIN TBLRECORDED as r on r.internalitem_id = i.internalitem_id "+
            "INNER JOIN TBLZOPPRODUCT as zp on zp.zopproduct_id = r.resource_id "+
            "INNER JOIN TBLZOP as z on z.zop_id = zp.zop_id "+
            "WHERE i.internalitem_id = %1$d " +
            "UNION " +
            "SELECT z.person_id FROM TBLITEM AS i "+
            "INNER JOIN TBLRECORDED as r on r.internalitem_id = i.internalitem_id "+
            "INNER JOIN TBLSERVICESCHEDULEMOMENT as ssm on ssm.resource_id = r.resource_id "+
            "INNER JOIN TBLSERVICESCHEDULE as ss on ss.serviceschedule_id = ssm.serviceschedule_id "+
            "INNER JOIN TBLZOPPRODUCT as zp on zp.zopproduct_id = ss.zopproduct_id "+
            "INNER JOIN TBLZOP as z on z.zop_id = zp.zop_id "+
            "WHERE i.internalitem_id = %1$d " +
            "UNION " +
            "SELECT z.person_id FROM TBLITEM AS i " +
            "INNER JOIN TBLAPPOINTMENTRESOURCE AS ar ON ar.internalitem_id = i.internalitem_id " +
            "INNER JOIN TBLRECORDED as r on r.internalitem_id = ar.internalrecorded_id " +
            "INNER JOIN TBLCARESCHEDULE as cs on cs.careschedule_id = ar.resource_id " +
            "INNER JOIN TBLZOPPRODUCT as zp on zp.zopproduct_id = cs.zopproduct_id " +
            "INNER JOIN TBLZOP as z on z.zop_id = zp.zop_id " +
            "WHERE r.internalitem_id = %1$d " +
            "UNION " +
            "SELECT z.person_id FROM TBLITEM AS i " +
                "INNER JOIN TBLAPPOINTMENTRESOURCE AS ar ON ar.internalitem_id = i.internalitem_id " +
                "INNER JOIN TBLRECORDED as r on r.internalitem_id = ar.internalrecorded_id " +
                "INNER JOIN TBLZOPPRODUCT as zp on zp.zopproduct_id = ar.resource_id " +
                "INNER JOIN TBLZOP as z on z.zop_id = zp.zop_id " +
            "WHERE r.internalitem_id = %1$d " +
            "UNION " +
            "SELECT z.person_id FROM TBLITEM AS i " +
                "INNER JOIN TBLAPPOINTMENTRESOURCE AS ar ON ar.internalitem_id = i.internalitem_id " +
                "INNER JOIN TBLRECORDED as r on r.internalitem_id = ar.internalrecorded_id " +
                "INNER JOIN TBLSERVICESCHEDULEMOMENT as ssm on ssm.resource_id = ar.resource_id " +
                "INNER JOIN TBLSERVICESCHEDULE as ss on ss.serviceschedule_id = ssm.serviceschedule_id " +
                "INNER JOIN TBLZOPPRODUCT as zp on zp.zopproduct_id = ss.zopproduct_id " +
                "INNER JOIN TBLZOP as z on z.zop_id = zp.zop_id " +
            "WHERE r.internalitem_id = %1$d " +
            "UNION " +
            "SELECT z.person_id FROM TBLITEM AS i " +
                "INNER JOIN TBLAPPOINTMENTRESOURCE AS ar ON ar.internalitem_id = i.internalitem_id " +
                "INNER JOIN TBLRECORDED as r on r.internalitem_id = ar.internalrecorded_id " +
                "INNER JOIN TBLSERVICESCHEDULEMOMENT as ssm on ssm.resource_id = ar.resource_id " +
                "INNER JOIN TBLSERVICESCHEDULE as ss on ss.serviceschedule_id = ssm.serviceschedule_id " +
                "INNER JOIN TBLPERSON AS z ON z.person_id = ss.ClientId  " +
            "WHERE r.internalitem_id = %1$d AND ss.zopproduct_id IS NULL";


    /**
     * Same lookup using the global application context, for callers that have no Context of their
     * own.
     */
    public static Integer GetClientID(long internalitemId) {
        return GetClientID(Global.getGlobalApplicationContext(), internalitemId);
    }

    /**
     * Returns the first person id found, or null when no route matches or SQLite throws.
     */
    public static Integer GetClientID(Context context, long internalitem_id) {
        Cursor c = null;
        try {
            c = DatabaseHelper.getInstance(context).Select(GETRECORDEDCLIENTID, internalitem_id);
            if (c!=null && c.moveToNext()) return c.getInt(0);
            return null;
        }
        catch (SQLiteException ex) { return null; }
        finally { if (c != null) c.close(); }
    }

    /**
     * For client resource types, the zop product is resolved first: from the care schedule, from
     * the service schedule of a moment, or from resourceId itself for other client types. The
     * client team is then taken from the service schedule when it is positive, and otherwise from
     * the zop. TeamAdapter picks between that team and the employee's current team. Non-client
     * types always use the current team.
     */
    public static Team getRegisteredTeamForResource(Context context, int resourceId, int resourceType){
        Team teamToRecordOn = new Team();
        Team currentTeam = ((Global)context.getApplicationContext())
                .getEmployee().getCurrentContract().getCurrentTeam();
        int currentTeamID = currentTeam.getID();

        int zopproductID = resourceId;
        int clientTeamID = 0;
        ServiceSchedule serviceSchedule = null;
        if (ResourceTypeAdapter.IsClient(resourceType)) {
            if (resourceType == ResourceTypeAdapter.RESOURCETYPE_CARESCHEDULE) {
                Careschedule careschedule = CarescheduleAdapter.getCareschedule(context, resourceId);
                // A missing care schedule gives zop product 0, so the zop lookup below finds
                // nothing and the client team stays 0.
                zopproductID = (careschedule != null) ? careschedule.getZopproductID(): 0;
            }
            else if (resourceType == ResourceTypeAdapter.RESOURCETYPE_SERVICESCHEDULEMOMENT){
                serviceSchedule = ServiceScheduleAdapter.getServiceScheduleFromMoment(context, resourceId);
                zopproductID = (serviceSchedule != null && serviceSchedule.getZopproduct() != null)
                        ? serviceSchedule.getZopproductID(): 0;
            }

            // Only a service schedule can supply the team directly; for every other path
            // serviceSchedule is null and the zop's team is used.
            clientTeamID = (serviceSchedule != null && serviceSchedule.getTeamID() > 0)
                    ? serviceSchedule.getTeamID():0;
            if (clientTeamID == 0){
                ZopProduct zopProduct =  ZopProductAdapter.getZopProduct(context, zopproductID);
                Zop zop = zopProduct!=null?ZopAdapter.getZop(context, zopProduct.getZopID()):null;
                clientTeamID = zop!=null?zop.getTeamID():0;
            }
            teamToRecordOn = TeamAdapter.getTeamToRecordOn(currentTeamID, clientTeamID, context);
        }
        else
            teamToRecordOn = TeamAdapter.getTeam(currentTeamID, context);


        return teamToRecordOn;
    }

    /**
     * Finished entries whose start-to-end day range covers the given day for one employee
     * contract. The first half reaches the item directly by internal item id, and the second half
     * reaches it through the appointment resource. UNION drops rows that are identical in both
     * halves, and results are sorted by start.
     */
    private static final String GETRECORDEDITEMS =
            "SELECT rec.recorded_id, rec.internalitem_id, rec.recorded_start, rec.recorded_end, " +
                "rec.resource_id, rec.appointmentstatustype_id, " +
                "rec.recorded_remark, rec.team_id, rec.resourcetype, " +
                "rec.internalresource_id, rec.appointmentresource_id, " +
                "it.row1, it.row2, it.row3, " +
                "rec.recorded_activities " +
            "FROM TBLRECORDED AS rec " +
                "INNER JOIN TBLITEM AS it ON it.internalitem_id = rec.internalitem_id " +
            "WHERE rec.recorded_end IS NOT NULL " +
                "AND it.employeecontract_id = %1$d " +
                "AND date(%2$s) BETWEEN date(rec.recorded_start) " +
                    "AND date(IFNULL(rec.recorded_end, '2099-12-31')) " +
            "UNION " +
            "SELECT rec.recorded_id, rec.internalitem_id, rec.recorded_start, rec.recorded_end, " +
                "rec.resource_id, rec.appointmentstatustype_id, " +
                "rec.recorded_remark, rec.team_id, rec.resourcetype, " +
                "rec.internalresource_id, rec.appointmentresource_id, " +
                "it.row1, it.row2, it.row3, " +
                "rec.recorded_activities " +
            "FROM TBLRECORDED AS rec " +
                "INNER JOIN TBLAPPOINTMENTRESOURCE AS ar " +
                    "ON rec.appointmentresource_id = ar.appointmentresource_id " +
                "INNER JOIN TBLITEM AS it ON it.internalitem_id = ar.internalitem_id " +
            "WHERE rec.recorded_end IS NOT NULL " +
                "AND it.employeecontract_id = %1$d " +
                "AND date(%2$s) BETWEEN date(rec.recorded_start) " +
                        "AND date(IFNULL(rec.recorded_end, '2099-12-31')) " +
            "ORDER BY rec.recorded_start ASC";



    /**
     * Counts the same two halves as GETRECORDEDITEMS and adds them, since UNION ALL keeps both
     * counts. For example, 3 direct matches and 2 through appointment resources give 5. Returns 0
     * when nothing matches or SQLite throws.
     */
    public static long getRecordedItemsCount(int contractId, Date date){

        Cursor c = null;
        try {

            c = DatabaseHelper.getInstance().Select(
                    "SELECT SUM(itemCount) FROM ( " +
                    "SELECT COUNT(1) as itemCount FROM TBLRECORDED AS rec " +
                       "INNER JOIN TBLITEM AS it ON it.internalitem_id = rec.internalitem_id " +
                    "WHERE rec.recorded_end IS NOT NULL " +
                       "AND it.employeecontract_id = %1$d " +
                       "AND date(%2$s) BETWEEN date(rec.recorded_start) " +
                       "AND date(IFNULL(rec.recorded_end, '2099-12-31')) " +
                    "UNION ALL " +
                    "SELECT COUNT(1) as itemCount FROM TBLRECORDED AS rec " +
                           "INNER JOIN TBLAPPOINTMENTRESOURCE AS ar " +
                           "ON rec.appointmentresource_id = ar.appointmentresource_id " +
                           "INNER JOIN TBLITEM AS it ON it.internalitem_id = ar.internalitem_id " +
                    "WHERE rec.recorded_end IS NOT NULL " +
                        "AND it.employeecontract_id = %1$d " +
                        "AND date(%2$s) BETWEEN date(rec.recorded_start) " +
                        "AND date(IFNULL(rec.recorded_end, '2099-12-31'))) as items", contractId, DateTime.FormatDateTimeDay(date));
            if (c!=null && c.moveToFirst()) return c.getLong(0);
            return 0;
        }
        catch (SQLiteException ex) {
            return 0;
        }
        finally { if (c != null) c.close(); }
    }

    /**
     * Maps each row the same way getRecorded does and returns the entries in start order. An
     * SQLite error stops reading and returns whatever was collected so far, which may be an empty
     * list.
     */
    public static List<Recorded> getRecordedItems(int contractId, Date date){

        List<Recorded> result = new ArrayList<>();

        Cursor c = null;
        try {

            c = DatabaseHelper.getInstance().Select(GETRECORDEDITEMS, contractId, DateTime.FormatDateTimeDay(date));

            while (c.moveToNext()){

                Recorded recorded = new Recorded();
                recorded.setRecorded_id(c.getInt(0));
                recorded.setInternalitem_id(c.getLong(1));
                try {
                    recorded.setRecorded_start(StringUtils.IsNullOrWhiteSpace(c.getString(2))
                            ? null : DateTime.ParseDateTime(c.getString(2)));
                    recorded.setRecorded_end(StringUtils.IsNullOrWhiteSpace(c.getString(3))
                            ? null : DateTime.ParseDateTime(c.getString(3)));
                } catch (ParseException ignored) {}
                recorded.setResource_id(c.getInt(4));
                recorded.setStatustype_id(c.getInt(5));
                recorded.setRecorded_remark(c.getString(6));
                recorded.setTeam_id(c.getInt(7));
                recorded.setResourcetype_id((byte) c.getInt(8));
                recorded.setInternalresource_id(c.getLong(9));
                recorded.setAppointmentresource_id(c.getInt(10));
                if (!c.isNull(11)) {
                    recorded.setRow1(c.getString(11));
                    if (!c.isNull(12))
                        recorded.setRow2(c.getString(12));
                    if (!c.isNull(13))
                        recorded.setRow3(c.getString(13));
                }
                recorded.setActivityList(c.getString(14));
                if (!StringUtils.IsNullOrWhiteSpace(recorded.getActivityList()))
                    recorded.setActivityList(recorded.getActivityList().replace(" ", ""));

                result.add(recorded);
            }
        }
        catch (SQLiteException ignored) {}
        finally { if (c != null) c.close(); }
        return result;
    }

    /**
     * True only when an appointment resource is linked to the entry's internal item id; false for
     * null input, no link, or any exception.
     */
    public static boolean IsPlanned(Recorded recorded) {
        if (recorded != null){
            Cursor cursor = null;
            try {
                cursor = DatabaseHelper.getInstance().Select(ISRECORDEDPLANNED, recorded.getInternalitem_id());
                return cursor.moveToNext();
            } catch (Exception ignored) {
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return false;
    }

    /**
     * Unlike getRecordedInternalItemId, this returns null instead of 0 when no row is found, the
     * column is null, or any exception occurs.
     */
    public static Long GetInternalItemId(int recordedId) {
        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.getInstance().Select(String.format(SelectInternalItemIdFromRecordedId, recordedId));
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        }
        catch (Exception ex){
        }
        finally{
            if (cursor != null)
                cursor.close();
        }

        return null;
    }
}
