/*
 * Loads the recorded work entries for one employee contract whose span covers a given day, and
 * turns each result row into a Recorded object. One static method runs a single SQL UNION query
 * through the DatabaseHelper singleton and reads the columns by position. The select list order
 * and the setter order must therefore stay aligned. A SQLiteException stops reading and returns
 * whatever rows were collected before it.
 */
package mch.careware.android.Adapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mch.careware.android.Classes.Recorded;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.StringUtils;

public class DistanceCalculatorAdapter {

    /**
     * The first half of the UNION joins entries directly to their item. The second half goes
     * through the appointment resource and, for each item, takes the lowest recorded_id together
     * with the earliest start and latest end of that item's entries, giving one row that spans
     * them all. UNION then drops rows that are exact duplicates. %1$d takes the contract id and
     * %2$s the date, in the order they are passed to Select.
     */
    private static final String GETRECORDEDITEMSFORGENERATEOVERVIEW = "SELECT " +
            "rec.recorded_id, " +
            "rec.internalitem_id, " +
            "rec.recorded_start, " +
            "rec.recorded_end, " +
            "rec.resource_id, " +
            "rec.appointmentstatustype_id, " +
            "rec.recorded_remark, " +
            "rec.team_id, " +
            "rec.resourcetype, " +
            "rec.internalresource_id, " +
            "rec.appointmentresource_id, " +
            "it.row1, " +
            "it.row2, " +
            "it.row3 " +
            "FROM TBLRECORDED AS rec " +
            "INNER JOIN TBLITEM AS it ON it.internalitem_id = rec.internalitem_id " +
            "WHERE rec.recorded_end IS NOT NULL " +
            "AND it.employeecontract_id = %1$d " +
            "AND date(%2$s) BETWEEN date(rec.recorded_start) AND date(IFNULL(rec.recorded_end, '2099-12-31')) " +
            "UNION " +
            "SELECT " +
            "rec.recorded_id, " +
            "rec.internalitem_id, " +
            "rec2.recorded_start, " +
            "rec2.recorded_end, " +
            " rec.resource_id, " +
            "rec.appointmentstatustype_id, " +
            "rec.recorded_remark, " +
            "rec.team_id, " +
            "rec.resourcetype, " +
            "rec.internalresource_id, " +
            "rec.appointmentresource_id, " +
            "it.row1, " +
            "it.row2, " +
            "it.row3 " +
            "FROM TBLRECORDED AS rec " +
            "INNER JOIN TBLAPPOINTMENTRESOURCE AS ar ON rec.appointmentresource_id = ar.appointmentresource_id " +
            "INNER JOIN TBLITEM AS it ON it.internalitem_id = ar.internalitem_id " +
            "INNER JOIN ( " +
            "SELECT " +
            "MIN(rec.recorded_id) as recorded_id, " +
            "MIN(rec.recorded_start) as recorded_start, " +
            "MAX(rec.recorded_end) as recorded_end " +
            "FROM TBLRECORDED AS rec " +
            "INNER JOIN TBLAPPOINTMENTRESOURCE AS ar ON rec.appointmentresource_id = ar.appointmentresource_id " +
            "INNER JOIN TBLITEM AS it ON it.internalitem_id = ar.internalitem_id " +
            "WHERE rec.recorded_end IS NOT NULL " +
            "AND it.employeecontract_id = %1$d " +
            "AND date(%2$s) BETWEEN date(rec.recorded_start) AND date(IFNULL(rec.recorded_end, '2099-12-31')) " +
            "GROUP BY it.internalitem_id) as rec2 on rec2.recorded_id = rec.recorded_id " +
            "ORDER BY recorded_start ASC";

    public static List<Recorded> GetRecordedForGeneratingExpense(int employeeContractId, Date date) {
        Cursor c = null;
        List<Recorded> results = new ArrayList<Recorded>();
        try {
            c = DatabaseHelper.getInstance().Select(GETRECORDEDITEMSFORGENERATEOVERVIEW, employeeContractId, DateTime.ValueOf(date, DateTime.Today()));
            // Columns are read by index, matching the select list: 0 is recorded_id through 13 for
            // row3.
            while (c.moveToNext()) {
                Recorded r = new Recorded();
                r.setRecorded_id(c.getInt(0));
                r.setInternalitem_id(c.getLong(1));
                // If the start fails to parse, the end is never set either, because both sit in
                // one try. The record is still added with whatever fields were filled.
                try {
                    r.setRecorded_start(StringUtils.IsNullOrWhiteSpace(c.getString(2)) ? null : DateTime.ParseDateTime(c.getString(2)));
                    r.setRecorded_end(StringUtils.IsNullOrWhiteSpace(c.getString(3)) ? null : DateTime.ParseDateTime(c.getString(3)));
                } catch (ParseException ex) {
                    //notatie bevat fout
                }
                r.setResource_id(c.getInt(4));
                r.setStatustype_id(c.getInt(5));
                r.setRecorded_remark(c.getString(6));
                r.setTeam_id(c.getInt(7));
                // The int is narrowed to a byte, so values outside -128..127 wrap; for example,
                // 300 becomes 44.
                r.setResourcetype_id(new Integer(c.getInt(8)).byteValue());
                r.setInternalresource_id(c.getLong(9));
                r.setAppointmentresource_id(c.getInt(10));
                // row2 and row3 are only read when row1 is non-null, so a null row1 leaves all
                // three unset.
                if (!c.isNull(11)) {
                    r.setRow1(c.getString(11));
                    if (!c.isNull(12)) {
                        r.setRow2(c.getString(12));
                    }
                    if (!c.isNull(13)) {
                        r.setRow3(c.getString(13));
                    }
                }
                results.add(r);
            }
        } catch (SQLiteException ex) {
            //Geen resultaten
        } finally {
            // c stays null if Select itself throws, so the check avoids closing a cursor that
            // never existed. Otherwise the cursor is closed whether the loop finished or failed.
            if (c != null) {
                c.close();
            }
        }
        // The result is an empty list rather than null when there are no rows or the query fails
        // at once.
        return results;
    }
}
