/*
 * Reads office tasks, which are products joined to TBLOFFICETASK, from the local database and
 * turns the rows into OfficeTask objects or spinner-ready ListOptionItems. The instance methods
 * share one DatabaseHelper taken when the adapter is built, while the static product lookup
 * fetches its own helper. Listing all tasks runs one query for the resource ids and then a further
 * query per id through the resource lookup. Database and parse errors are swallowed, so callers
 * get an empty list, a shorter list or null rather than an exception.
 */
package mch.careware.android.Adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mch.careware.android.Classes.ListOptionItem;
import mch.careware.android.Classes.OfficeTask;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Global;
import mch.careware.android.Utils.Date.DateTime;

/**
 * An adapter that handles OfficeTasks
 *
 */
public class OfficeTaskAdapter {

    /**
     * Database helper used by every instance method; set once in either constructor and never
     * replaced.
     */
    private DatabaseHelper dbh;

    /**
     * Constructs the OfficeTaskAdapter
     */
    public OfficeTaskAdapter(){
        // Falls back to the global application context, so this constructor depends on that
        // context already being set up.
        dbh = DatabaseHelper.getInstance(Global.getGlobalApplicationContext());
    }

    /**
     * Constructs the OfficeTaskAdapter
     */
    public OfficeTaskAdapter(Context cntx){
        dbh = DatabaseHelper.getInstance(cntx);
    }

    /**
     * The SQL to get the resources of all OfficeTasks
     */
    private final static String GETOFFICETASKS =
            "SELECT ot.resource_id " +
            "FROM TBLPRODUCT as p " +
            "INNER JOIN TBLOFFICETASK AS ot on p.product_id = ot.product_id " +
            "ORDER BY product_name";

    /**
     * Gets a list of all officetasks
     * @param fieldorder Not used
     * @return The list of OfficeTasks
     */
    public List<OfficeTask> getOfficeTasks(String fieldorder){
        // The list is created up front, so a failed or empty query still returns an empty list,
        // never null.
        List<OfficeTask> ret = new ArrayList<OfficeTask>();
        Cursor cur = null;
        try{
            cur = dbh.Select(GETOFFICETASKS);
            if(cur != null && cur.moveToFirst()){
                do{
                    // One extra query per row: the first query only supplies resource ids, and
                    // each full task is built by the resource lookup.
                    OfficeTask tmpTask = getOfficeTaskByResource(cur.getInt(0));
                    // Skips resources whose lookup returned null, for example when that query
                    // failed.
                    if(tmpTask != null) ret.add(tmpTask);
                }while (cur.moveToNext());
            }
        }
        catch(SQLiteException e){}
        finally{
            if(cur != null)
                cur.close();
        }
        return ret;
    }

    /**
     * The SQL to get a list of OfficeTasks for a specific employee
     */
    private final static String GETOFFICETASKLIST =
            "SELECT ot.resource_id, p.product_mnemonic, p.product_name " +
            "FROM TBLPRODUCT as p " +
            "INNER JOIN TBLOFFICETASK AS ot on p.product_id = ot.product_id " +
            "INNER JOIN TBLUSERRIGHTSCOPEPRODUCT AS urp ON urp.product_id = p.product_id " +
            "INNER JOIN TBLEMPLOYEECONTRACT AS ec ON urp.user_id = ec.user_id " +
            "WHERE ec.employeecontract_id = %1$s AND date('%2$s') BETWEEN date(p.product_valid_from) AND date(ifnull(p.product_valid_to, '%2$s')) " +
            "ORDER BY product_name";


    /**
     * Gets a list of OfficeTasks in the form of ListOptionItems to distribute
     * to controls like {@link Spinner}
     * @param employeecontractid The {@link Employee}'s contract
     * @param efftime The time
     * @return The list of officetasks
     */
    public List<ListOptionItem> getOfficeTaskList(String employeecontractid, Date efftime){
        List<ListOptionItem> ret = new ArrayList<ListOptionItem>();
        Cursor cur = null;
        try{
            // The contract id is put into the SQL text unquoted and the time as a quoted date
            // string. Because ifnull substitutes the same time for a missing valid_to, a product
            // with no end date counts as valid from its start onward.
            cur = dbh.Select(String.format(GETOFFICETASKLIST, employeecontractid, DateTime.FormatDateTime(efftime)));
            if(cur != null && cur.moveToFirst()){
                do{
                    // The label joins mnemonic and name, so mnemonic "AB" and name "Admin" show as
                    // "AB | Admin", and the resource id becomes the option id.
                    ret.add(new ListOptionItem(cur.getInt(0), cur.getString(1) + " | " + cur.getString(2)));
                }while (cur.moveToNext());
            }
        }
        catch(SQLiteException e){}
        finally{
            if(cur != null)
                cur.close();
        }
        return ret;
    }

    /**
     * The SQL to get an OfficeTask by resource
     */
    private final static String GETOFFICETASKBYRESOURCE =
            "SELECT ot.product_id, product_mnemonic, product_name, product_valid_from, product_valid_to, p.product_in_flow_barcode, p.product_in_flow_form " +
            "FROM TBLPRODUCT as p " +
            "INNER JOIN TBLOFFICETASK AS ot on p.product_id = ot.product_id " +
            "WHERE ot.resource_id = %1$d";
    /**
     * Gets the OfficeTask of a resource
     * @return The OfficeTask
     */
    public OfficeTask getOfficeTaskByResource(int resourceid){
        OfficeTask ret = null;
        Cursor cur = null;
        try{
            cur = dbh.Select(GETOFFICETASKBYRESOURCE, resourceid);
            // Only the first matching row is used; with no row the method returns null.
            if(cur != null && cur.moveToFirst()){
                ret = new OfficeTask();
                ret.setID(cur.getInt(0));
                ret.setMnemonic(cur.getString(1));
                ret.setName(cur.getString(2));
                // Null columns leave the matching setter uncalled, so the task keeps the field's
                // default value.
                if(!cur.isNull(3))
                    ret.setValidFrom(DateTime.ParseDateTime(cur.getString(3)));
                if(!cur.isNull(4))
                    ret.setValidTo(DateTime.ParseDateTime(cur.getString(4)));
                if(!cur.isNull(5))
                    ret.setInFlowBarcode(cur.getInt(5) == 1);
                if(!cur.isNull(6))
                    ret.setInFlowForm(cur.getInt(6) == 1);
                // The resource id comes from the argument, not from the row, since the query
                // filters on it.
                ret.setResourceID(resourceid);
            }
        }
        catch(SQLiteException e){}
        catch(Exception e){}
        finally{
            if(cur != null)
                cur.close();
        }

        return ret;
    }

    /**
     * The SQL to get an OfficeTask by product
     */
    private final static String GETOFFICETASKBYPRODUCT =
            "SELECT ot.product_id, product_mnemonic, product_name, product_valid_from, product_valid_to, p.product_in_flow_barcode, p.product_in_flow_form, ot.resource_id " +
                    "FROM TBLPRODUCT as p " +
                    "INNER JOIN TBLOFFICETASK AS ot on p.product_id = ot.product_id " +
                    "WHERE ot.product_id = %1$d";
    /**
     * Static counterpart of the resource lookup, keyed on product id. It reads the resource id
     * from column 7 and uses the helper instance obtained without a context.
     */
    public static OfficeTask getOfficeTaskByProductId(int productId){
        OfficeTask ret = null;
        Cursor cur = null;
        try{
            // Select takes the template and the id as separate arguments, so the helper does the
            // formatting here rather than String.format.
            cur = DatabaseHelper.getInstance().Select(GETOFFICETASKBYPRODUCT, productId);
            if(cur != null && cur.moveToFirst()){
                ret = new OfficeTask();
                ret.setID(cur.getInt(0));
                ret.setMnemonic(cur.getString(1));
                ret.setName(cur.getString(2));
                if(!cur.isNull(3))
                    ret.setValidFrom(DateTime.ParseDateTime(cur.getString(3)));
                if(!cur.isNull(4))
                    ret.setValidTo(DateTime.ParseDateTime(cur.getString(4)));
                if(!cur.isNull(5))
                    ret.setInFlowBarcode(cur.getInt(5) == 1);
                if(!cur.isNull(6))
                    ret.setInFlowForm(cur.getInt(6) == 1);
                ret.setResourceID(cur.getInt(7));
            }
        }
        catch(SQLiteException e){}
        catch(Exception e){}
        finally{
            if(cur != null)
                cur.close();
        }
        return ret;
    }

    /**
     * The SQL to get a collection of OfficeTasks for an employeecontract at a time
     */
    private final static String GETOFFICETASKCOLLECTION =
            "SELECT ot.product_id, product_mnemonic, product_name, product_valid_from, product_valid_to, ot.resource_id, p.product_in_flow_barcode, p.product_in_flow_form " +
            "FROM TBLPRODUCT as p " +
            "INNER JOIN TBLOFFICETASK AS ot on p.product_id = ot.product_id " +
            "INNER JOIN TBLUSERRIGHTSCOPEPRODUCT AS urp ON urp.product_id = p.product_id " +
            "INNER JOIN TBLEMPLOYEECONTRACT AS ec ON urp.user_id = ec.user_id " +
            "WHERE ec.employeecontract_id = %1$d AND date(%2$s) BETWEEN date(p.product_valid_from) AND date(ifnull(p.product_valid_to, %2$s)) " +
            "ORDER BY product_name";
    public List<OfficeTask> getOfficeTasks(int employeecontractid, Date efftime){
        List<OfficeTask> ret = new ArrayList<OfficeTask>();
        Cursor cur = null;
        try{
            cur = dbh.Select(GETOFFICETASKCOLLECTION, employeecontractid, DateTime.FormatDateTime(efftime));
            // Column order differs from the other queries: resource_id is column 5 and the two
            // flags are 6 and 7, so the indexes below must follow this SELECT.
            while( cur.moveToNext()){
                OfficeTask tmpTask = new OfficeTask();
                tmpTask.setID(cur.getInt(0));
                tmpTask.setMnemonic(cur.getString(1));
                tmpTask.setName(cur.getString(2));
                if(!cur.isNull(3))
                    tmpTask.setValidFrom(DateTime.ParseDateTime(cur.getString(3)));
                if(!cur.isNull(4))
                    tmpTask.setValidTo(DateTime.ParseDateTime(cur.getString(4)));
                tmpTask.setResourceID(cur.getInt(5));
                if(!cur.isNull(6))
                    tmpTask.setInFlowBarcode(cur.getInt(6) == 1);
                if(!cur.isNull(7))
                    tmpTask.setInFlowForm(cur.getInt(7) == 1);

                ret.add(tmpTask);
            }
        }
        catch(SQLiteException e){}
        catch(ParseException e){}
        finally{
            if(cur != null)
                cur.close();
        }
        return ret;
    }

}
