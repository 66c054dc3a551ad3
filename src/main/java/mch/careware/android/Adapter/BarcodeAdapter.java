/*
 * Reads and writes scanned barcode rows and barcode tag definitions in the local database through
 * the shared DatabaseHelper. It also answers whether an appointment item has recorded barcodes, or
 * has a product that requires an in-flow barcode. Each query is a format string whose %d
 * placeholder is filled with the item id passed to DatabaseHelper.Select. The three barcode
 * selects share one ten-column order that readRecordedBarCode reads by index, and
 * GETRECORDEDBARCODETAGS fixes the order for readRecordedBarCodeTag. InsertRecordedBarcode and
 * deleteRecordedBarcode also queue a sync action through SyncAdapter. The query and write methods
 * catch and log exceptions, returning false, null or whatever was gathered so far.
 */
package mch.careware.android.Adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mch.careware.android.Classes.BarcodeTag;
import mch.careware.android.Classes.BarcodeType;
import mch.careware.android.Classes.RecordedBarcode;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Sync.SyncAdapter;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LogUtils;

public class BarcodeAdapter {

    /**
     * Lists every non-deleted barcode recorded under an appointment item: the item is joined
     * through its appointment resources to recorded entries, then to their barcodes. The inner
     * join on the tag table drops barcodes whose tag row is absent. The ten selected columns keep
     * the order readRecordedBarCode reads by index.
     */
    public final static String BarcodeSelectAllFromAppointment =
            "SELECT [rb].employeecontract_id, [rb].barcode_id, [rb].internalitem_id, [r].recorded_id, [rb].recorded_internalitem_id, [rb].barcodetag_id, [rb].barcode_value, " +
                    "[rb].barcode_symbology, [rb].barcode_created_on, [bt].[barcode_type] " +
                    "FROM TBLRECORDEDBARCODE AS [rb] " +
                    "INNER JOIN TBLRECORDEDBARCODETAG AS [bt] ON [bt].[barcodetag_id] = [rb].[barcodetag_id]" +
                    "INNER JOIN TBLRECORDED AS [r] ON [r].[internalitem_id] = [rb].[recorded_internalitem_id] " +
                    "INNER JOIN TBLAPPOINTMENTRESOURCE AS [ar] ON [r].[internalresource_id] = [ar].[internalresource_id] " +
                    "INNER JOIN TBLITEM AS [it] ON [it].[internalitem_id] = [ar].[internalitem_id] " +
                    "WHERE [it].[internalitem_id] = %d " +
                    "AND barcode_deleted = 0";

    /**
     * Yields a row when the product behind an appointment item has product_in_flow_barcode set.
     * The zop product is found through the service schedule's zopproduct_id, or through the
     * resource id itself when no schedule matches. The product id is then taken from the zop
     * product, else from the office task, else from the schedule's ServiceId. Because the product
     * join is inner, an item whose product can't be resolved yields no row.
     */
    public final static String BarcodeInFlowFromInternalAppointmentItemId =
            "SELECT 1 " +
                    "FROM TBLITEM AS [i] " +
                    "INNER JOIN TBLAPPOINTMENTRESOURCE AS [r] ON [r].[internalitem_id] = [i].[internalitem_id] " +
                    "LEFT OUTER JOIN TBLSERVICESCHEDULEMOMENT AS [ssm] ON [ssm].[resource_id] = [r].[resource_id] " +
                    "LEFT OUTER JOIN TBLSERVICESCHEDULE AS [ss] ON [ssm].[serviceschedule_id] = [ss].[serviceschedule_id] " +
                    "LEFT OUTER JOIN TBLZOPPRODUCT AS [zp] ON [zp].[zopproduct_id] = IFNULL([ss].[zopproduct_id], [r].[resource_id]) " +
                    "LEFT OUTER JOIN TBLOFFICETASK AS [ot] ON [ot].[resource_id] = [r].[resource_id] " +
                    "INNER JOIN TBLPRODUCT AS [p] ON [p].[product_id] = COALESCE([zp].[product_id], [ot].[product_id], [ss].[ServiceId]) " +
                    "WHERE [i].[internalitem_id] = %d AND [p].[product_in_flow_barcode] = 1";

    /**
     * Matches on the barcode row's own internalitem_id and does not filter on barcode_deleted, so
     * soft-deleted rows are still returned. The tag join is outer, so barcode_type may be null.
     */
    private final static String GETRECORDEDBARCODE =
            "SELECT [b].employeecontract_id, [b].barcode_id, [b].internalitem_id, [rec].recorded_id, [b].recorded_internalitem_id, [b].barcodetag_id, [b].barcode_value, " +
                    "[b].barcode_symbology, [b].barcode_created_on, [bt].[barcode_type] " +
                    "FROM TBLRECORDEDBARCODE AS [b] INNER JOIN TBLRECORDED AS [rec] ON [b].[recorded_internalitem_id] = [rec].[internalitem_id] " +
                    "LEFT OUTER JOIN [TBLRECORDEDBARCODETAG] AS [bt] ON [bt].[barcodetag_id] = [b].[barcodetag_id] " +
                    "WHERE [b].internalitem_id = %d";

    /**
     * Same columns as GETRECORDEDBARCODE, but matched on the owning recorded item and limited to
     * rows not marked deleted.
     */
    private final static String GETRECORDEDBARCODEID =
            "SELECT [b].employeecontract_id, [b].barcode_id, [b].internalitem_id, [rec].recorded_id, [b].recorded_internalitem_id, [b].barcodetag_id, [b].barcode_value, " +
                    "[b].barcode_symbology, [b].barcode_created_on, [bt].[barcode_type] " +
                    "FROM TBLRECORDEDBARCODE AS [b] INNER JOIN TBLRECORDED AS [rec] ON [b].[recorded_internalitem_id] = [rec].[internalitem_id] " +
                    "LEFT OUTER JOIN [TBLRECORDEDBARCODETAG] AS [bt] ON [bt].[barcodetag_id] = [b].[barcodetag_id] " +
                    "WHERE [b].recorded_internalitem_id  = %d AND [b].barcode_deleted = 0";

    /**
     * The string ends without a WHERE clause so that GetValidRecordedBarcodeTags can append one.
     */
    private final static String GETRECORDEDBARCODETAGS =
            "SELECT barcodetag_id, barcodetag_code, barcodetag_name, barcode_type, barcodetag_multiple, barcodetag_interval, barcodetag_vibrate, barcodetag_sound, barcodetag_is_valid FROM TBLRECORDEDBARCODETAG";

    /**
     * Returns one row per barcode found under the appointment, including soft-deleted ones, since
     * barcode_deleted is not checked.
     */
    private final static String GetAppointmentWithBarcode =
            "SELECT 1 FROM TBLITEM AS i INNER JOIN TBLAPPOINTMENTRESOURCE AS ares ON ares.internalitem_id = i.internalitem_id INNER JOIN TBLRECORDED AS rec ON rec.internalresource_id = ares.internalresource_id INNER JOIN TBLRECORDEDBARCODE AS bar ON bar.recorded_internalitem_id = rec.internalitem_id WHERE i.internalitem_id = %d";

    /**
     * Tests whether any barcode, deleted or not, is linked to the appointment item. No row, a null
     * first column or an exception all give false.
     */
    public static Boolean AppointmentHasBarcode(Context c, long internalItemId) {

        Cursor myCursor = null;
        DatabaseHelper myDb = DatabaseHelper.getInstance(c);

        try {
            myCursor = myDb.Select(GetAppointmentWithBarcode, internalItemId);

            int i = 0;

            // The loop runs at most once. It reads the constant 1 from the first row, so i becomes
            // 1 when a match exists.
            while (myCursor != null && myCursor.moveToFirst() && !myCursor.isNull(0)) {
                i = myCursor.getInt(0);
                break;
            }

            return i > 0;

        } catch (Exception ex) {
            LogUtils.LogError(ex.getMessage(), ex);
        } finally {
            if (myCursor != null && !myCursor.isClosed()) {
                myCursor.close();
            }
        }

        return false;
    }

    /**
     * Controlleer of een afspraak waarvan nu het product in gebruik is geneomen een BarcodeInFlow heeft
     *
     * @param internalItemId is een afspraak
     * @return true als het product van deze afspraak een barcode voor binnen komst heeft
     */
    public static Boolean AppointmentProductHasBarcodeInFlow(Context c, long internalItemId) {

        Cursor myCursor = null;
        DatabaseHelper myDb = DatabaseHelper.getInstance(c);

        try {

            myCursor = myDb.Select(BarcodeInFlowFromInternalAppointmentItemId, internalItemId);

            // Any row at all counts as true. The cursor is closed in finally after the return
            // value has been computed.
            return myCursor != null && myCursor.moveToFirst();

        } catch (Exception ex) {
            LogUtils.LogError(ex.getMessage(), ex);
        } finally {
            if (myCursor != null && !myCursor.isClosed()) {
                myCursor.close();
            }
        }

        return false;
    }


    /**
     * Stores a newly scanned barcode under a freshly created internal id and queues it for sync.
     * Returns false after logging if building the values, inserting or queueing throws; a throw in
     * the queueing step comes after the row is already written.
     */
    public static Boolean InsertRecordedBarcode(Context context, RecordedBarcode RecordedBarcode) {
        DatabaseHelper myDb = DatabaseHelper.getInstance(context);

        try {
            ContentValues myContentValues = new ContentValues();
            // getbarcodeID must be non-null here; a null id throws, and the method returns false.
            myContentValues.put("barcode_id", RecordedBarcode.getbarcodeID().toString());

            // The id is drawn before the insert so that the same value goes into the row and into
            // the sync action below.
            long internalItemId = SyncAdapter.CreateNewInternalId(context, "Barcode");
            myContentValues.put("internalitem_id", internalItemId);

            // When there is no recorded_id, the column is written as an explicit null.
            if (RecordedBarcode.getrecordedID() != null) {
                myContentValues.put("recorded_id", RecordedBarcode.getrecordedID());
            } else {
                myContentValues.putNull("recorded_id");
            }

            myContentValues.put("employeecontract_id", RecordedBarcode.getemployeecontractID());
            myContentValues.put("recorded_internalitem_id", RecordedBarcode.getrecordedinternalitemID());
            myContentValues.put("barcode_value", RecordedBarcode.getbarcodevalue());
            myContentValues.put("barcodetag_id", RecordedBarcode.getBarcodeTagId());
            myContentValues.put("barcode_symbology", RecordedBarcode.getbarcodesymbology());
            // Stored as text through DateTime.FormatDateTime; readRecordedBarCode parses it back
            // with DateTime.ParseDateTime.
            myContentValues.put("barcode_created_on", DateTime.FormatDateTime(RecordedBarcode.getbarcodecreatedon()));

            myDb.Insert("TBLRECORDEDBARCODE", myContentValues);

            SyncAdapter mSyncAdapter = new SyncAdapter();
            // Queues action code 20 for the new internal id; deleteRecordedBarcode queues code 21
            // through the same call.
            mSyncAdapter.AddRecordedBarcodeAction(internalItemId, 20);
        } catch (Exception ex) {
            LogUtils.LogWtf(ex.getMessage(), ex);
            return false;
        }

        return true;
    }

    /**
     * Writes a barcode row that already carries its internal id, taken from
     * getInternal_barcode_id. Unlike InsertRecordedBarcode, it queues no sync action. It uses the
     * same column mapping and the same false-on-exception rule.
     */
    public static Boolean SetRecordedBarcode(Context context, RecordedBarcode RecordedBarcode) {
        DatabaseHelper myDb = DatabaseHelper.getInstance(context);

        try {
            ContentValues myContentValues = new ContentValues();
            myContentValues.put("barcode_id", RecordedBarcode.getbarcodeID().toString());

            myContentValues.put("internalitem_id", RecordedBarcode.getInternal_barcode_id());

            if (RecordedBarcode.getrecordedID() != null) {
                myContentValues.put("recorded_id", RecordedBarcode.getrecordedID());
            } else {
                myContentValues.putNull("recorded_id");
            }

            myContentValues.put("employeecontract_id", RecordedBarcode.getemployeecontractID());
            myContentValues.put("recorded_internalitem_id", RecordedBarcode.getrecordedinternalitemID());
            myContentValues.put("barcode_value", RecordedBarcode.getbarcodevalue());
            myContentValues.put("barcodetag_id", RecordedBarcode.getBarcodeTagId());
            myContentValues.put("barcode_symbology", RecordedBarcode.getbarcodesymbology());
            myContentValues.put("barcode_created_on", DateTime.FormatDateTime(RecordedBarcode.getbarcodecreatedon()));

            myDb.Insert("TBLRECORDEDBARCODE", myContentValues);
        } catch (Exception ex) {
            LogUtils.LogWtf(ex.getMessage(), ex);
            return false;
        }

        return true;

    }

    /**
     * Marks the row as deleted instead of removing it: barcode_deleted becomes 1 where
     * internalitem_id matches. GETRECORDEDBARCODEID and BarcodeSelectAllFromAppointment then skip
     * the row, while GETRECORDEDBARCODE and AppointmentHasBarcode still see it.
     */
    public static Boolean deleteRecordedBarcode(Context context, long internalItemId) {
        DatabaseHelper myDb = DatabaseHelper.getInstance(context);

        try {
            ContentValues myContentValues = new ContentValues();
            myContentValues.put("barcode_deleted", 1);

            myDb.Update("TBLRECORDEDBARCODE", myContentValues, "internalitem_id = " + internalItemId);

            SyncAdapter mSyncAdapter = new SyncAdapter();
            // The sync action is queued even when the update matched no row.
            mSyncAdapter.AddRecordedBarcodeAction(internalItemId, 21);
        } catch (Exception ex) {
            LogUtils.LogWtf(ex.getMessage(), ex);
            return false;
        }

        return true;
    }


    /**
     * Looks up by the barcode's own internalitem_id (see GETRECORDEDBARCODE) and maps only the
     * first row. Returns null when no row exists, when the first column is null, or after logging
     * an exception.
     */
    public static RecordedBarcode getRecordedBarCode(Context context, long recordedInternalItemId) {
        DatabaseHelper myDb;
        Cursor myCursor = null;
        try {
            myDb = DatabaseHelper.getInstance(context);
            myCursor = myDb.Select(
                    GETRECORDEDBARCODE
                    , recordedInternalItemId);

            if (myCursor != null && myCursor.moveToFirst()) {
                return readRecordedBarCode(myCursor);
            } else {
                return null;
            }
        } catch (Exception ex) {
            LogUtils.LogError("BarcodeAdapter " + ex.getMessage(), ex);
        } finally {
            if (myCursor != null && !myCursor.isClosed()) {
                myCursor.close();
            }
        }
        return null;
    }

    /**
     * Collects the non-deleted barcodes of one recorded item in cursor order. The list is never
     * null: it is empty when nothing matches, and holds the rows read so far if reading throws. It
     * can hold null entries for rows whose first column is null.
     */
    public static List<RecordedBarcode> getRecordedBarCodes(Context context, long recordedInternalItemId) {
        DatabaseHelper myDb;
        Cursor myCursor = null;
        List<RecordedBarcode> RecordedBarcodes = new ArrayList<RecordedBarcode>();

        try {
            myDb = DatabaseHelper.getInstance(context);

            myCursor = myDb.Select(
                    GETRECORDEDBARCODEID
                    , recordedInternalItemId);

            if (myCursor != null && myCursor.moveToFirst()) {
                do {
                    RecordedBarcode mBarcode = readRecordedBarCode(myCursor);
                    RecordedBarcodes.add(mBarcode);
                } while (myCursor.moveToNext());
            }
        } catch (Exception ex) {
            LogUtils.LogError("BarcodeAdapter " + ex.getMessage(), ex);
        } finally {
            if (myCursor != null && !myCursor.isClosed()) {
                myCursor.close();
            }
        }
        return RecordedBarcodes;
    }

    /**
     * Same reading loop as getRecordedBarCodes, run over BarcodeSelectAllFromAppointment and using
     * the DatabaseHelper instance obtained without a context.
     */
    public static List<RecordedBarcode> GetBarCodesForAppointment(long internallItemId) {
        DatabaseHelper myDb;
        Cursor myCursor = null;
        List<RecordedBarcode> RecordedBarcodes = new ArrayList<RecordedBarcode>();

        try {
            myDb = DatabaseHelper.getInstance();

            myCursor = myDb.Select(
                    BarcodeSelectAllFromAppointment
                    , internallItemId);

            if (myCursor != null && myCursor.moveToFirst()) {
                do {
                    RecordedBarcode mBarcode = readRecordedBarCode(myCursor);
                    RecordedBarcodes.add(mBarcode);
                } while (myCursor.moveToNext());
            }
        } catch (Exception ex) {
            LogUtils.LogError("BarcodeAdapter " + ex.getMessage(), ex);
        } finally {
            if (myCursor != null && !myCursor.isClosed()) {
                myCursor.close();
            }
        }
        return RecordedBarcodes;
    }

    /**
     * Maps the current cursor row without moving the cursor, relying on the shared column order: 0
     * employee contract, 1 barcode UUID text, 2 internal barcode id, 3 recorded id, 4 recorded
     * internal item id, 5 tag id, 6 value, 7 symbology, 8 creation time, 9 barcode type. A null
     * column 0 yields null.
     */
    public static RecordedBarcode readRecordedBarCode(Cursor myCursor) {
        if (!myCursor.isNull(0)) {
            RecordedBarcode RecordedBarcode = new RecordedBarcode();
            RecordedBarcode.setemployeecontractID(myCursor.getInt(0));
            // UUID.fromString throws on text that is not a UUID. That exception is not caught here
            // and reaches the caller's handler.
            RecordedBarcode.setbarcodeID(UUID.fromString(myCursor.getString(1)));
            RecordedBarcode.setInternal_barcode_id(myCursor.getLong(2));
            RecordedBarcode.setrecordedID(myCursor.getInt(3));
            RecordedBarcode.setrecordedinternalitemID(myCursor.getLong(4));
            RecordedBarcode.setBarcodeTagId(myCursor.getInt(5));
            RecordedBarcode.setbarcode_value(myCursor.getString(6));
            RecordedBarcode.setbarcodesymbology(myCursor.getString(7));
            // A missing or unparsable timestamp falls back to DateTime.MinDate instead of failing
            // the whole row.
            try {
                RecordedBarcode.setbarcodecreatedon(DateTime.ParseDateTime(myCursor.getString(8)));
            } catch (Exception ignored) {
                RecordedBarcode.setbarcodecreatedon(DateTime.MinDate());
            }
            // Two of the queries reach the barcode type through an outer join, so it may be null;
            // in that case the type is left unset.
            if (!myCursor.isNull(9)) {
                RecordedBarcode.setBarcodeType(BarcodeType.fromInteger(myCursor.getInt(9)));
            }

            return RecordedBarcode;
        } else {
            return null;
        }
    }

    /**
     * Inserts one tag definition, using the supplied helper or the shared instance when null is
     * passed. A failing insert is logged and reported as false.
     */
    public static Boolean InsertRecordedBarcodeTag(Context context, BarcodeTag BarcodeTag, DatabaseHelper myDb) {

        try {
            if (myDb == null) {
                myDb = DatabaseHelper.getInstance(context);
            }

            ContentValues myContentValues = new ContentValues();
            myContentValues.put("barcodetag_id", BarcodeTag.getBarcodeTagId());
            myContentValues.put("barcodetag_code", BarcodeTag.getBarcodeTagCode());
            myContentValues.put("barcodetag_name", BarcodeTag.getBarcodeTagName());
            // The type is stored as its enum ordinal and read back through
            // BarcodeType.fromInteger, so the two must use the same numbering. Reordering the enum
            // changes what rows already stored mean.
            myContentValues.put("barcode_type", BarcodeTag.getBarcodeType().ordinal());
            // readRecordedBarCodeTag reads these flag columns back by comparing the stored value
            // with 1.
            myContentValues.put("barcodetag_multiple", BarcodeTag.getIsMultiple());
            myContentValues.put("barcodetag_interval", BarcodeTag.getInterval());
            myContentValues.put("barcodetag_vibrate", BarcodeTag.getUseVibrate());
            myContentValues.put("barcodetag_sound", BarcodeTag.getUseSound());
            myContentValues.put("barcodetag_is_valid", BarcodeTag.getIsValid());

            myDb.InsertOrThrow("TBLRECORDEDBARCODETAG", myContentValues);
        } catch (Exception ex) {
            LogUtils.LogError("BarcodeAdapter " + ex.getMessage(), ex);
            return false;
        }

        return true;

    }

    /**
     * Returns all tag definitions, valid or not, in cursor order. The list is empty when none
     * exist and partial if reading throws.
     */
    public static List<BarcodeTag> GetRecordedBarcodeTags(Context context) {
        DatabaseHelper myDb;
        Cursor myCursor = null;
        List<BarcodeTag> RecordedBarcodeTags = new ArrayList<BarcodeTag>();

        try {
            myDb = DatabaseHelper.getInstance(context);

            myCursor = myDb.Select(GETRECORDEDBARCODETAGS);

            if (myCursor != null && myCursor.moveToFirst()) {
                do {
                    BarcodeTag mBarcodeTag = readRecordedBarCodeTag(myCursor);
                    RecordedBarcodeTags.add(mBarcodeTag);
                } while (myCursor.moveToNext());
            }
        } catch (Exception ex) {
            LogUtils.LogError("BarcodeAdapter " + ex.getMessage(), ex);
        } finally {
            if (myCursor != null && !myCursor.isClosed()) {
                myCursor.close();
            }
        }
        return RecordedBarcodeTags;
    }

    public static List<BarcodeTag> GetValidRecordedBarcodeTags(Context context) {
        DatabaseHelper myDb;
        Cursor myCursor = null;
        List<BarcodeTag> RecordedBarcodeTags = new ArrayList<BarcodeTag>();

        try {
            myDb = DatabaseHelper.getInstance(context);

            // Appending the filter works only because GETRECORDEDBARCODETAGS has no WHERE clause
            // of its own.
            myCursor = myDb.Select(GETRECORDEDBARCODETAGS + " WHERE barcodetag_is_valid = 1");

            if (myCursor != null && myCursor.moveToFirst()) {
                do {
                    BarcodeTag mBarcodeTag = readRecordedBarCodeTag(myCursor);
                    RecordedBarcodeTags.add(mBarcodeTag);
                } while (myCursor.moveToNext());
            }
        } catch (Exception ex) {
            LogUtils.LogError("BarcodeAdapter " + ex.getMessage(), ex);
        } finally {
            if (myCursor != null && !myCursor.isClosed()) {
                myCursor.close();
            }
        }
        return RecordedBarcodeTags;
    }

    /**
     * Unlike readRecordedBarCode, a null id column yields an empty BarcodeTag rather than null, so
     * callers always get an object. Columns follow GETRECORDEDBARCODETAGS: 0 id, 1 code, 2 name, 3
     * type, 4 multiple, 5 interval, 6 vibrate, 7 sound, 8 valid.
     */
    public static BarcodeTag readRecordedBarCodeTag(Cursor myCursor) {
        BarcodeTag RecordedBarcodeTag = new BarcodeTag();

        if (!myCursor.isNull(0)) {
            RecordedBarcodeTag.setBarcodeTagId(myCursor.getInt(0));
            RecordedBarcodeTag.setBarcodeTagCode(myCursor.getString(1));
            RecordedBarcodeTag.setBarcodeTagName(myCursor.getString(2));
            RecordedBarcodeTag.setBarcodeType(BarcodeType.fromInteger(myCursor.getInt(3)));
            // Only the value 1 counts as true; 0, 2 or any other number reads as false.
            RecordedBarcodeTag.setIsMultiple(myCursor.getInt(4) == 1);
            RecordedBarcodeTag.setInterval(myCursor.getInt(5));
            RecordedBarcodeTag.setUseVibrate(myCursor.getInt(6) == 1);
            RecordedBarcodeTag.setUseSound(myCursor.getInt(7) == 1);
            RecordedBarcodeTag.setIsValid(myCursor.getInt(8) ==1 );

        }

        return RecordedBarcodeTag;
    }

}
