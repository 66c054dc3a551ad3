package mch.careware.android.Adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import java.util.Date;
import java.util.List;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgendaAdapter {
    private Context context;

    private int employeeContractID;
    private Date date;
    private DatabaseHelper dbh;
    private boolean dataSucceeded;

    private void SetOverviewWeekStatus(JSONObject selectedWeek, String resourceHashes, int overviewType) {
        long t = new Date().getTime();
        try {
            // These values are reused for every day. Only chartstatus_date and
            // chartstatustype_mnemonic change inside the loop.
            ContentValues values = new ContentValues();
            values.put("employeecontract_id", employeeContractID);
            values.put("charttype_id", overviewType);

            DateTime date = null;

            // All deletes and inserts for the week commit together. TransactionComplete is reached
            // only when nothing threw, and EndTransaction in finally always runs.
            dbh.BeginTransaction();
            if (!JSONUtils.isNullOrEmpty(selectedWeek)) {
                JSONArray dayStatuses = selectedWeek.optJSONArray("Statuses");
                if (dayStatuses != null) {
                    date = DateTime.TryParseDateTime(selectedWeek.getString("StartDate"), null);
                    for (int j = 0; j < dayStatuses.length(); j++) {
                        // delete records with the same date and employeecontract_id
                        dbh.Delete("TBLCHARTSTATUS", "employeecontract_id = %d AND charttype_id = %d AND chartstatus_date = %s", employeeContractID, overviewType, DateTime.FormatDateTimeDay(DateTime.AddDays(date, j)));

                        values.put("chartstatus_date", DateTime.FormatDateTimeDay(DateTime.AddDays(date, j)));
                        // Statuses are read from the end backwards, so day j takes element
                        // length-1-j. With seven statuses, day 0 gets index 6 and day 6 gets index
                        // 0.
                        values.put("chartstatustype_mnemonic", dayStatuses.getString(dayStatuses.length() - 1 - j));
                        dbh.Insert("TBLCHARTSTATUS", values);
                    }
                }
            }

            // This block also runs for a non-empty week without Statuses, where date stays null.
            // The stored range is the start date through start plus six days.
            if (!JSONUtils.isNullOrEmpty(selectedWeek) || date != null) {
                Object[] params = new Object[] {
                        employeeContractID,
                        overviewType,
                        DateTime.FormatDateTimeDay(date),
                        DateTime.FormatDateTimeDay(DateTime.AddDays(date, 6))
                };

                // remove hashes with same employeecontract_id and date
                dbh.Delete("TBLCHARTSTATUSHASH", "employeecontract_id = %1$s AND charttype_id = %2$d AND date(chartstatushash_start) = date(%3$s) AND date(chartstatushash_end) = date(%4$s)", params);

                // insert new entry
                values.clear();
                values.put("employeecontract_id", employeeContractID);
                values.put("charttype_id", overviewType);
                values.put("chartstatushash_start", (String) params[2]);
                values.put("chartstatushash_end", (String) params[3]);
                values.put("chartstatushash_hash", resourceHashes);
                dbh.Insert("TBLCHARTSTATUSHASH", values);
            }
            dbh.TransactionComplete();

            // This never sets the flag back to true. It keeps any earlier false, and only the
            // catch clears it.
            dataSucceeded &= true;
        } catch (Exception ex) {
            LogUtils.LogError(ex.getMessage(), ex);
            dataSucceeded = false;
        } finally {
            dbh.EndTransaction();
            LogUtils.LogDebug("SetOverviewWeekStatus('" + overviewType + "') completed: " + (new java.util.Date().getTime() - t) + "ms");
        }
    }

    /**
     * True when a pending TBLSYNC row belongs to a recorded entry outside the given IDs whose day
     * range covers the current date. A null end counts as still running. A SQLite error is logged
     * and reported as false.
     */
    private boolean HasUnsyncedRecorded(List<Integer> appointmentResourceIDs) {
        Cursor c = null;
        try {
            c = DatabaseHelper.getInstance(context).Select("SELECT s.internalitem_id FROM TBLSYNC AS s " +
                            "INNER JOIN TBLRECORDED AS r ON r.internalitem_id = s.internalitem_id " +
                            "WHERE r.recorded_id NOT IN (%1$s) AND " +
                            "date(%2$s) BETWEEN date(r.recorded_start) AND date(IFNULL(r.recorded_end, %2$s))",
                    appointmentResourceIDs, date);
            // Only existence matters, so the first row is enough.
            if (c != null && c.moveToNext())
                return true;
            else
                return false;
        } catch (SQLiteException ex) {
            LogUtils.LogError(ex.getMessage(), ex);
            return false;
        } finally {
            // The cursor is closed even after the early returns above.
            if (c != null && !c.isClosed())
                c.close();
        }
    }

    /**
     * The three UNION branches check for pending sync on an appointment item itself, on its
     * recorded entries (both only for appointments outside the IDs that cover the date), and on
     * items of appointments within the IDs. A SQLite error gives false.
     */
    private boolean HasUnsyncedAppointments(List<Integer> appointmentResourceIDs) {
        Cursor c = null;
        try {
            c = DatabaseHelper.getInstance(context).Select("SELECT i.internalitem_id FROM TBLITEM AS i" +
                            " INNER JOIN TBLSYNC AS s ON i.internalitem_id = s.internalitem_id" +
                            " WHERE i.appointment_id IS NOT NULL AND i.appointment_id NOT IN (%1$s) AND" +
                            " date(%2$s) BETWEEN date(i.start) AND date(IFNULL(i.[end], %2$s))" +
                            " UNION" +
                            " SELECT i.internalitem_id FROM TBLITEM AS i" +
                            " INNER JOIN TBLAPPOINTMENTRESOURCE AS ar ON i.internalitem_id = ar.internalitem_id" +
                            " INNER JOIN TBLRECORDED AS r ON r.internalitem_id = ar.internalrecorded_id" +
                            " INNER JOIN TBLSYNC AS s ON s.internalitem_id = r.internalitem_id" +
                            " WHERE i.appointment_id IS NOT NULL AND i.appointment_id NOT IN (%1$s) AND" +
                            " date(%2$s) BETWEEN date(i.start) AND date(IFNULL(i.[end], %2$s))" +
                            " UNION" +
                            " SELECT i.internalitem_id FROM TBLITEM AS i" +
                            " INNER JOIN TBLAPPOINTMENTRESOURCE AS ar ON i.internalitem_id = ar.internalitem_id" +
                            " INNER JOIN TBLRECORDED AS r ON r.internalitem_id = ar.internalrecorded_id" +
                            " INNER JOIN TBLSYNC AS s ON ar.internalitem_id = s.internalitem_id" +
                            " WHERE i.appointment_id IS NOT NULL AND i.appointment_id IN (%1$s)",
                    appointmentResourceIDs, date);
            if (c != null && c.moveToNext())
                return true;
            else
                return false;
        } catch (SQLiteException ex) {
            LogUtils.LogError(ex.getMessage(), ex);
            return false;
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
    }

    /**
     * The first two branches cover resources within the IDs, checking the item and the recorded
     * entry. The last two cover resources outside the IDs whose item spans the current date. A
     * SQLite error gives false.
     */
    private boolean HasUnsyncedAppointmentResources(List<Integer> appointmentResourceIDs) {
        Cursor c = null;
        try {
            c = DatabaseHelper.getInstance(context).Select("SELECT ar.internalitem_id FROM TBLAPPOINTMENTRESOURCE AS ar INNER JOIN TBLITEM AS i ON i.internalitem_id = ar.internalitem_id INNER JOIN TBLSYNC AS s ON i.internalitem_id = s.internalitem_id WHERE ar.appointmentresource_id IN (%1$s)" +
                            " UNION" +
                            " SELECT ar.internalrecorded_id FROM TBLAPPOINTMENTRESOURCE AS ar INNER JOIN TBLRECORDED AS r ON r.internalitem_id = ar.internalrecorded_id INNER JOIN TBLSYNC AS s ON r.internalitem_id = s.internalitem_id WHERE ar.appointmentresource_id IN (%1$s)" +
                            " UNION" +
                            " SELECT ar.internalitem_id FROM TBLAPPOINTMENTRESOURCE AS ar INNER JOIN TBLITEM AS i ON i.internalitem_id = ar.internalitem_id INNER JOIN TBLSYNC AS s ON i.internalitem_id = s.internalitem_id WHERE ar.appointmentresource_id NOT IN (%1$s) AND date(%2$s) BETWEEN date(i.start) AND date(IFNULL(i.end, %2$s))" +
                            " UNION" +
                            " SELECT ar.internalitem_id FROM TBLAPPOINTMENTRESOURCE AS ar INNER JOIN TBLITEM AS i ON i.internalitem_id = ar.internalitem_id INNER JOIN TBLRECORDED AS r ON r.internalitem_id = ar.internalrecorded_id INNER JOIN TBLSYNC AS s ON r.internalitem_id = s.internalitem_id WHERE ar.appointmentresource_id NOT IN (%1$s) AND date(%2$s) BETWEEN date(i.start) AND date(IFNULL(i.end, %2$s))",
                    appointmentResourceIDs, date);
            if (c != null && c.moveToNext())
                return true;
            else
                return false;
        } catch (SQLiteException ex) {
            LogUtils.LogError(ex.getMessage(), ex);
            return false;
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
    }
}
