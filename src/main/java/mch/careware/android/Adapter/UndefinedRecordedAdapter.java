/*
 * Creates, starts, stops, deletes and queries "undefined" time registrations for an employee
 * contract. Each registration is a TBLITEM row paired with a TBLRECORDED row that shares one
 * internal item id, so every write touches both tables through that id. A registration is inserted
 * either already running (status IN) or not started (status OPN); startUndefinedRecorded moves it
 * to IN with a real start, and stopUndefinedRecorded sets the end and status G. The read methods
 * select TBLRECORDED rows with resourcetype -1 or -2, joined to their item for the contract.
 */
package mch.careware.android.Adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mch.careware.android.Classes.OverviewCorrectionItem;
import mch.careware.android.Classes.Recorded;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Sync.SyncAdapter;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.StringUtils;

public class UndefinedRecordedAdapter
{

    /**
     * Lists every registration of resourcetype -1 or -2 for one contract, newest start first;
     * column order is fixed and read by index in getUndefinedRecordedCorrectionList.
     */
    private static final String GETLIST = "SELECT rec.recorded_id, rec.internalitem_id, rec.recorded_start, rec.recorded_end, it.appointmentstatustype_id, it.row1, rec.resourcetype FROM TBLRECORDED as rec INNER JOIN TBLITEM AS it ON it.internalitem_id = rec.internalitem_id WHERE (resourcetype = -1 OR resourcetype = -2) AND it.employeecontract_id = %d ORDER BY rec.recorded_start DESC";
    /**
     * Finds a match if a -1 row starts or ends on any date from %2$s to %3$s, or a -2 row starts
     * on the date of %3$s; both dates come from the same day in hasUndefinedRegistration.
     */
    private static final String GETHASUNDEFINED = "SELECT 1 FROM TBLRECORDED as rec INNER JOIN TBLITEM AS it ON it.internalitem_id = rec.internalitem_id WHERE it.employeecontract_id = %1$d AND ((resourcetype = -1 AND ((date(rec.recorded_start) BETWEEN date('%2$s') AND date('%3$s')) OR (date(rec.recorded_end) BETWEEN date('%2$s') AND date('%3$s')))) OR (resourcetype = -2 AND date(recorded_start) = date('%3$s'))) ";

    /**
     * Returns true only if both inserts succeed. When not started, the start is moved to one
     * minute before the day after start (AddDay of getDate, minus 1 minute), e.g. 23:59 of that
     * day if getDate gives its midnight, and the status is OPN instead of IN.
     */
    public static Boolean InsertNewUndefinedRecorded(Context context, Date start, String label, int contractId, int teamId, Boolean started)
    {
        // The internal id is created before the try and links the item row to the recorded row
        // inserted below.
        long internalID = SyncAdapter.CreateNewInternalId(context, "Recorded");
        try
        {
            DatabaseHelper dbh = DatabaseHelper.getInstance(context);
            int inStatusID = AppointmentStatusAdapter.getStatus(context, "IN").getId();
            int openStatusID = AppointmentStatusAdapter.getStatus(context, "OPN").getId();

            ContentValues values = new ContentValues();
            values.put("employeecontract_id", contractId);
            values.put("row1", label);
            values.put("row2", context.getString(R.string.empty_registration_row2));
            values.put("start", DateTime.FormatDateTime(
                    ((started) ? start : DateTime.AddMinutes(DateTime.AddDay(DateTime.getDate(start)), -1))));
            values.put("appointmentstatustype_id", (started) ? inStatusID : openStatusID);
            values.put("valid_type", 0);
            values.put("internalitem_id", internalID);
            values.put("addresskeyinformation_needed", 0);
            values.put("has_alternative_address", 0);
            dbh.InsertOrThrow("TBLITEM", values);

            values = new ContentValues();

            values.put("internalitem_id", internalID);
            // resourcetype records whether the registration is running or not yet started;
            // getUndefinedRecordedCorrectionList reads it back to set hasStart.
            values.put("resourcetype", (started) ? ResourceTypeAdapter.RESOURCETYPE_UNDEFINED : ResourceTypeAdapter.RESOURCETYPE_UNDEFINED_NOTSTARTED);
            values.put("appointmentstatustype_id", (started) ? inStatusID : openStatusID);
            values.put("recorded_start", DateTime.FormatDateTime((started) ? start : DateTime.AddMinutes(DateTime.AddDay(DateTime.getDate(start)), -1)));
            values.put("recorded_used_method", 1);
            values.put("recorded_used_device", 2);
            values.put("team_id", teamId);

            dbh.InsertOrThrow("TBLRECORDED", values);
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Deletes both rows sharing the internal id; returns false on any exception, true otherwise,
     * including when no row matched.
     */
    public static Boolean removeUndefinedRecorded(Context context, long internalId)
    {
        try
        {
            DatabaseHelper dbh = DatabaseHelper.getInstance(context);
            dbh.Delete("TBLITEM", "internalitem_id = " + Long.toString(internalId));
            dbh.Delete("TBLRECORDED", "internalitem_id = " + Long.toString(internalId));
        }catch (Exception ex)
        {
            return false;
        }
        return true;
    }
    
    /**
     * Gives the registration its real start time and status IN in both tables, and sets
     * resourcetype so it is no longer the not-started kind.
     */
    public static Boolean startUndefinedRecorded(Context context, long internalId, Date dt)
    {
        int statusInID = AppointmentStatusAdapter.getStatus(context, "IN").getId();
        DatabaseHelper dbh = DatabaseHelper.getInstance(context);
        dbh.BeginTransaction();
        try
        {

            String where = "internalitem_id = " + Long.toString(internalId);
            ContentValues values = new ContentValues();
            values.put("start", DateTime.FormatDateTime(dt));
            values.put("appointmentstatustype_id", statusInID);
            dbh.Update("TBLITEM", values, where);

            values = new ContentValues();
            values.put("recorded_start", DateTime.FormatDateTime(dt));
            values.put("appointmentstatustype_id", statusInID);
            values.put("resourcetype", ResourceTypeAdapter.RESOURCETYPE_UNDEFINED);
            dbh.Update("TBLRECORDED", values, where);

            // Only the success path marks the transaction complete before EndTransaction runs in
            // the finally block, so a failed update does not leave one table changed and the other
            // not.
            dbh.TransactionComplete();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            dbh.EndTransaction();
        }

    }
    /**
     * Sets the end time and status G in both tables within one transaction; resourcetype is left
     * as it is.
     */
    public static Boolean stopUndefinedRecorded(Context context, long internalId, Date dt)
    {
        int statusGID = AppointmentStatusAdapter.getStatus(context, "G").getId();
        DatabaseHelper dbh = DatabaseHelper.getInstance(context);
        dbh.BeginTransaction();
        try
        {

            String where = "internalitem_id = " + Long.toString(internalId);
            ContentValues values = new ContentValues();
            values.put("end", DateTime.FormatDateTime(dt));
            values.put("appointmentstatustype_id", statusGID);
            dbh.Update("TBLITEM", values, where);

            values = new ContentValues();
            values.put("recorded_end", DateTime.FormatDateTime(dt));
            values.put("appointmentstatustype_id", statusGID);
            dbh.Update("TBLRECORDED", values, where);

            dbh.TransactionComplete();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            dbh.EndTransaction();
        }

    }

    public static Recorded getUndefinedrecorded(Context context, long internalId)
    {
        return RecordedAdapter.getRecorded(context, internalId);
    }

    /**
     * Builds one correction item per row with conflict type 9. A missing end becomes
     * DateTime.MinDate(); any exception stops the loop and returns the items read so far.
     */
    public static List<OverviewCorrectionItem> getUndefinedRecordedCorrectionList(Context context, int contractId)
    {
        Cursor cur = null;
        List<OverviewCorrectionItem> result = new ArrayList<>();
        DatabaseHelper dbh = DatabaseHelper.getInstance(context);
        try
        {
            cur = dbh.Select(String.format(GETLIST,
                    contractId));
            if (cur.moveToFirst())
            {
                do
                {
                    long internalID = 0;
                    OverviewCorrectionItem correctionItem = new OverviewCorrectionItem(context);
                    correctionItem.setConflictType(9);

                    correctionItem.setRecorded_id(cur.getInt(0));
                    internalID = cur.getLong(1);
                    correctionItem.setInternalitemID(internalID);
                    // hasStart is only set to false here; for other resource types the item keeps
                    // its default.
                    if (cur.getInt(6) == ResourceTypeAdapter.RESOURCETYPE_UNDEFINED_NOTSTARTED) correctionItem.setHasStart(false);

                    correctionItem.setStartTime(DateTime.ParseDateTime(cur.getString(2)));

                    if (!StringUtils.IsNullOrWhiteSpace(cur.getString(3)))
                    {
                        correctionItem.setEndTime(DateTime.ParseDateTime(cur.getString(3)));
                    }
                    else
                    {
                        correctionItem.setEndTime(DateTime.MinDate());
                    }
                    correctionItem.setAppointmentstatustype_id(cur.getInt(4));
                    // Column 5 is the item's row1, the label given at insert time.
                    correctionItem.setRow2(cur.getString(5));
                    result.add(correctionItem);

                }
                while (cur.moveToNext());
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (cur != null) cur.close();
        }
        return result;
    }
    /**
     * Single-date form that uses the global application context.
     */
    public static boolean hasUndefinedRegistration(int contractId, Date date)
    {
        List<Date> dates = new ArrayList<>();
        dates.add(date);
        return hasUndefinedRegistration(Global.getGlobalApplicationContext(), contractId, dates);
    }

    /**
     * Checks each day in turn and returns true at the first day with a match; an empty list or any
     * exception gives false.
     */
    public static boolean hasUndefinedRegistration(Context context, int contractId, List<Date> days)
    {
        DatabaseHelper dbh = DatabaseHelper.getInstance(context);
        Cursor cur = null;
        boolean result = false;
        try
        {
            for (int i = 0; i < days.size(); i++)
            {
                cur = dbh.Select(String.format(GETHASUNDEFINED
                                , contractId                                                                     // %1$d
                                , DateTime.FormatDateTime(days.get(i))                                           // %2$s
                                , DateTime.FormatDateTime(DateTime.AddMinutes(DateTime.AddDay(days.get(i)), -1)) // %3$s
                        )
                );

                // Returning here still closes the cursor, since the finally block runs and cur is
                // not yet null.
                if (cur.moveToFirst()) return true;
                cur.close();
                // Clearing cur keeps the finally block from closing this cursor a second time.
                cur = null;
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (cur != null) cur.close();
        }
        return result;
    }
}
