package mch.careware.android.Adapter;

import android.content.Context;
import android.database.Cursor;

import mch.careware.android.Data.DatabaseHelper;

/**
 * The Adapter that handles multiple birth records
 */
public class MultipleBirthAdapter {

    /**
     * Sql to get the IsOfMultipleBirth field
     * when a client is involved in an appointment
     * Parameter: internalitem_id
     */
    private static  String ClientAppointmentOfMultipleBirth = "SELECT [p].[IsOfMultipleBirth] " +
            "FROM TBLITEM AS [i] " +
            "INNER JOIN TBLAPPOINTMENTRESOURCE AS [apres] ON [i].[internalitem_id] = [apres].[internalitem_id] " +
            "INNER JOIN TBLSERVICESCHEDULEMOMENT AS [ssm] ON [ssm].[resource_id] = [apres].[resource_id] " +
            "INNER JOIN TBLSERVICESCHEDULE AS [ss] ON [ss].[serviceschedule_id] = [ssm].[serviceschedule_id] " +
            "INNER JOIN TBLZOPPRODUCT AS [zp] ON [zp].[zopproduct_id] = [ss].[zopproduct_id]  " +
            "INNER JOIN TBLZOP AS [z] ON [z].[zop_id] = [zp].[zop_id] " +
            "INNER JOIN TBLPERSON AS [p] ON [p].[person_id] = [z].[person_id] " +
            "WHERE [i].[internalitem_id] = %1$d " +
            "UNION  " +
            "SELECT [p].[IsOfMultipleBirth] " +
            "FROM TBLITEM AS [i] " +
            "INNER JOIN TBLAPPOINTMENTRESOURCE AS [apres] ON [i].[internalitem_id] = [apres].[internalitem_id] " +
            "INNER JOIN TBLSERVICESCHEDULEMOMENT AS [ssm] ON [ssm].[resource_id] = [apres].[resource_id] " +
            "INNER JOIN TBLSERVICESCHEDULE AS [ss] ON [ss].[serviceschedule_id] = [ssm].[serviceschedule_id] " +
            "INNER JOIN TBLPERSON AS [p] ON [p].[person_id] = [ss].[ClientId] " +
            "WHERE [i].[internalitem_id] = %1$d " +
            "AND [ss].[zopproduct_id] IS NULL " +
            "UNION  " +
            "SELECT [p].[IsOfMultipleBirth] " +
            "FROM TBLITEM AS [i] " +
            "INNER JOIN TBLAPPOINTMENTRESOURCE AS [apres] ON [i].[internalitem_id] = [apres].[internalitem_id] " +
            "INNER JOIN TBLZOPPRODUCT AS [zp] ON [zp].[zopproduct_id] = [apres].[resource_id] " +
            "INNER JOIN TBLZOP AS [z] ON [z].[zop_id] = [zp].[zop_id] " +
            "INNER JOIN TBLPERSON AS [p] ON [p].[person_id] = [z].[person_id] " +
            "WHERE [i].[internalitem_id] = %1$d";

    /**
     * Return true if the client appointment is of multiple birth (twins, triplets for example)
     * @param internalItemId The internal item id of the appointment
     * @return True when the client is of multiple birth, false otherwise or on error
     */
    public static boolean IsItemOfMultipleResource(Context cntx, long internalItemId, boolean DidOneSelected){

        boolean ret = false;
        Cursor cur = null;

        try{
            // The same id fills all three %1$d placeholders, one per UNION branch, so the query
            // takes a single argument.
            cur = DatabaseHelper.getInstance(cntx).Select(ClientAppointmentOfMultipleBirth, internalItemId);

            // UNION drops duplicate values, so several rows come back only when the matched
            // persons disagree; then only the first row decides.
            if(cur.moveToNext()){
                // A NULL flag, or any stored value other than 1, counts as not multiple birth.
                ret =  !cur.isNull(0) && cur.getInt(0) == 1;
            }
            else{
                ret = false;
            }
        }
        catch(Exception ex){
            // Any failure, including a null cursor that makes moveToNext throw, yields false.
            ret = false;
        }
        finally{
            // The cursor is still null here when Select threw.
            if(cur != null){
                cur.close();
            }
        }

        return  ret;
    }

}
