/*
 * Loads one product row from TBLPRODUCT by primary key and maps it onto a ClientProduct. A missing
 * row or a failed query yields an empty product rather than null. Dates that cannot be read fall
 * back to the minimum or maximum date.
 */
package mch.careware.android.Adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import mch.careware.android.Classes.ClientProduct;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Utils.Date.DateTime;

/**
 * Class that handles product interaction with internal database
 */
public class ProductAdapter {

    /**
     * SQL to get a product by primary key
     */
    private final static String get_product =
            "SELECT product_id, bookingtype_mnemonic, product_mnemonic, product_name, product_default_duration, " +
                   "product_valid_from, product_valid_to, product_in_flow_barcode, product_in_flow_form " +
            "FROM TBLPRODUCT WHERE product_id = %d";

    /**
     * Returns a client product
     * @param cntx
     * @param productId
     * @return The product, empty when it was not found
     */
    public static ClientProduct getClientProduct(Context cntx, int productId){

        // The result is created before querying, so callers always get an object and must tell
        // "not found" apart by its unset fields.
        ClientProduct ret = new ClientProduct();
        SQLiteDatabase db = DatabaseHelper.getInstance(cntx).getDatabase();

        String sql = String.format(get_product, productId);
        Cursor cur = null;
        try{
            // If the raw query throws, cur stays null and the empty product is returned.
            cur = db.rawQuery(sql, null);
        }
        catch(SQLException e ){}
        if(cur != null && cur.moveToFirst()){
            //get record data
            ret.setID(cur.getInt(0));
            ret.setBookingTypeMnemonic(cur.getString(1));
            ret.setMnemonic(cur.getString(2));
            ret.setName(cur.getString(3));
            ret.setDefaultDuration(cur.getInt(4));
            try{
                // A missing or unparseable start date becomes the minimum date, so the product
                // counts as valid from the earliest possible time.
                ret.setValidFrom(DateTime.ParseDateTime(cur.getString(5)));
            }
            catch(Exception e){ ret.setValidFrom(DateTime.MinDate());}
            try{
                // Likewise, a missing or unparseable end date becomes the maximum date, meaning no
                // expiry.
                ret.setValidTo(DateTime.ParseDateTime(cur.getString(6)));
            }
            catch(Exception e){ ret.setValidTo(DateTime.MaxDate());}
            // The flags are set only when the column is not null, and they are true only when the
            // stored value is exactly 1.
            if(!cur.isNull(7))
                ret.setInFlowBarcode(cur.getInt(7) == 1);
            if(!cur.isNull(8))
                ret.setInFlowForm(cur.getInt(8) == 1);
        }
        if(cur != null)
            cur.close();

        return ret;
    }
}
