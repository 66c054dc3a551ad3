/*
 * Stores care information records received as JSON in the local SQLite table TBLCAREINFORMATION,
 * and reads them back for a visit date. Each record is attached at one of three levels: a person
 * (client), a zop, or a zop product. The per-level queries keep that scope apart through the null
 * checks on careinformation_zop_id and careinformation_zopproduct_id. GetCareInfoClient,
 * GetAppointmentCareInfo and GetRecordedCareInfo each build a flat list: a client item first, then
 * each zop item followed by its zop product items. Each item's sub-items come from getCareSubInfo,
 * filtered to the visit date. getBackOfficeSummary flattens that list to text, and the two
 * has-methods only test whether any matching record exists.
 */
package mch.careware.android.Adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mch.careware.android.Classes.Activity;
import mch.careware.android.Classes.CareInfoItem;
import mch.careware.android.Classes.CareInfoSubItem;
import mch.careware.android.Classes.Client;
import mch.careware.android.Classes.Competence;
import mch.careware.android.Classes.Team;
import mch.careware.android.Classes.Zop;
import mch.careware.android.Classes.ZopProduct;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members, and every method gets its database through
 * DatabaseHelper.getInstance(context). Callers therefore pass a Context and keep no adapter
 * instance.
 */
public class CareInformationAdapter {

    /**
     * Holds the same existence query that hasCareInformationAppointment builds inline. It is a
     * union of four join paths from an appointment item's resources to care information, where
     * %1$d is the item id and %2$s is the formatted date.
     */
    public static final String SELECT_HAS_APPOINTMENT_CAREINFO = "SELECT 1 FROM TBLITEM AS it " +
            " INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id = apres.internalitem_id " +
            " INNER JOIN TBLZOPPRODUCT AS zopproduct ON zopproduct.zopproduct_id = apres.resource_id " +
            " INNER JOIN TBLZOP AS zop ON zop.zop_id = zopproduct.zop_id " +
            " INNER JOIN TBLCAREINFORMATION AS careinfo ON " +
            "  (careinformation_person_id = zop.person_id AND careinformation_zop_id IS NULL) " +
            "  OR (careinformation_zop_id = zop.zop_id AND careinformation_zopproduct_id IS NULL) " +
            "  OR (careinformation_zopproduct_id = zopproduct.zopproduct_id) " +
            " WHERE it.internalitem_id = %1$d AND date(%2$s) BETWEEN date(careinformation_valid_from) AND date(IFNULL(careinformation_valid_to, %2$s)) " +
            " UNION " +
            " SELECT 1 FROM TBLITEM AS it " +
            " INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id = apres.internalitem_id " +
            " INNER JOIN TBLCARESCHEDULE AS cs ON cs.careschedule_id = apres.resource_id " +
            " INNER JOIN TBLZOPPRODUCT AS zopproduct ON zopproduct.zopproduct_id = cs.zopproduct_id " +
            " INNER JOIN TBLZOP AS zop ON zop.zop_id = zopproduct.zop_id " +
            " INNER JOIN TBLCAREINFORMATION AS careinfo ON " +
            "  (careinformation_person_id = zop.person_id AND careinformation_zop_id IS NULL) " +
            "  OR (careinformation_zop_id = zop.zop_id AND careinformation_zopproduct_id IS NULL) " +
            "  OR (careinformation_zopproduct_id = zopproduct.zopproduct_id) " +
            " WHERE it.internalitem_id = %1$d AND date(%2$s) BETWEEN date(careinformation_valid_from) AND date(IFNULL(careinformation_valid_to, %2$s)) " +
            " UNION " +
            " SELECT 1 FROM TBLITEM AS it " +
            " INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id = apres.internalitem_id " +
            " INNER JOIN TBLSERVICESCHEDULEMOMENT AS ssm ON ssm.resource_id = apres.resource_id " +
            " INNER JOIN TBLSERVICESCHEDULE AS ss ON ss.serviceschedule_id = ssm.serviceschedule_id " +
            " INNER JOIN TBLZOPPRODUCT AS zopproduct ON zopproduct.zopproduct_id = ss.zopproduct_id " +
            " INNER JOIN TBLZOP AS zop ON zop.zop_id = zopproduct.zop_id " +
            " INNER JOIN TBLCAREINFORMATION AS careinfo ON " +
            "  (careinformation_person_id = zop.person_id AND careinformation_zop_id IS NULL) " +
            "  OR (careinformation_zop_id = zop.zop_id AND careinformation_zopproduct_id IS NULL) " +
            "  OR (careinformation_zopproduct_id = zopproduct.zopproduct_id) " +
            " WHERE it.internalitem_id = %1$d AND date(%2$s) BETWEEN date(careinformation_valid_from) AND date(IFNULL(careinformation_valid_to, %2$s)) " +
            " UNION " +
            " SELECT 1 FROM TBLITEM AS it " +
            " INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id = apres.internalitem_id " +
            " INNER JOIN TBLSERVICESCHEDULEMOMENT AS ssm ON ssm.resource_id = apres.resource_id " +
            " INNER JOIN TBLSERVICESCHEDULE AS ss ON ss.serviceschedule_id = ssm.serviceschedule_id " +
            " INNER JOIN TBLCAREINFORMATION AS careinfo ON careinformation_person_id = ss.ClientId AND careinformation_zop_id IS NULL " +
            " WHERE it.internalitem_id = %1$d AND date(%2$s) BETWEEN date(careinformation_valid_from) AND date(IFNULL(careinformation_valid_to, %2$s)) " +
            " AND ss.zopproduct_id IS NULL ";

    /**
     * Registration-side counterpart built on TBLRECORDED. getHasNotesRegistration builds and runs
     * its own query text rather than this constant.
     */
    public static final String SELECT_HAS_REGISTRATIOn_CAREINFO = "SELECT 1 FROM TBLITEM AS it " +
            "INNER JOIN TBLRECORDED AS rec ON it.internalitem_id = apres.internalitem_id " +
            "INNER JOIN TBLZOPPRODUCT AS zopproduct ON zopproduct.zopproduct_id = apres.resource_id " +
            "INNER JOIN TBLZOP AS zop ON zop.zop_id = zopproduct.zop_id " +
            "INNER JOIN TBLNOTE AS note ON " +
            "(careinformation_person_id = zop.person_id AND note_zop_id IS NULL) " +
            "OR (careinformation_zop_id = zop.zop_id AND careinformation_zopproduct_id IS NULL) " +
            "OR (careinformation_zopproduct_id = zopproduct.zopproduct_id) " +
            "WHERE rec.internalitem_id = %1$d AND date(%2$s) BETWEEN date(careinformation_valid_from) AND date(COALESCE(careinformation_valid_to, %2$s)) " +
            "UNION " +
            "SELECT 1 FROM TBLITEM AS it " +
            "INNER JOIN TBLRECORDED AS rec ON it.internalitem_id = apres.internalitem_id " +
            "INNER JOIN TBLCARESCHEDULE AS cs ON cs.careschedule_id = apres.resource_id " +
            "INNER JOIN TBLZOPPRODUCT AS zopproduct ON zopproduct.zopproduct_id = cs.zopproduct_id " +
            "INNER JOIN TBLZOP AS zop ON zop.zop_id = zopproduct.zop_id " +
            "INNER JOIN TBLCAREINFORMATION AS careinfo ON " +
            "(careinformation_person_id = zop.person_id AND careinformation_zop_id  IS NULL) " +
            "OR (careinformation_zop_id = zop.zop_id AND careinformation_zopproduct_id  IS NULL) " +
            "OR (careinformation_zop_product_id = zopproduct.zopproduct_id) " +
            "WHERE rec.internalitem_id = %1$d AND date(%2$s) BETWEEN date(careinformation_valid_from) AND date(COALESCE(careinformation_valid_to, %2$s))";

    /**
     * Client-level lookup, the same text as the person branch of getCareSubInfo. It requires
     * careinformation_zop_id IS NULL so that zop-scoped records of the same person are excluded.
     */
    public static final String select_appointment_careinfo_client = "SELECT careinformation_id, " +
            "careinformation_title, " +
            "careinformation_content, " +
            "careinformation_sequence, " +
            "careinformation_person_id, " +
            "careinformation_zop_id, " +
            "careinformation_zopproduct_id, " +
            "careinformation_valid_from, " +
            "careinformation_valid_to FROM TBLCAREINFORMATION " +
            "WHERE careinformation_person_id = %1$d AND careinformation_zop_id  IS NULL " +
            "AND date(%2$s) BETWEEN date(careinformation_valid_from) AND date(COALESCE(careinformation_valid_to, %2$s)) " +
            "ORDER BY careinformation_sequence";

    /**
     * Zop-level lookup, matching the zop branch of getCareSubInfo. Requiring
     * careinformation_zopproduct_id IS NULL keeps product-scoped records out of the zop item.
     */
    public static final String select_appointment_careinfo_zop = "SELECT careinformation_id, " +
            "careinformation_title, careinformation_content, " +
            "careinformation_sequence, " +
            "careinformation_person_id, " +
            "careinformation_zop_id, " +
            "careinformation_zopproduct_id, " +
            "careinformation_valid_from, " +
            "careinformation_valid_to FROM TBLCAREINFORMATION AS careinformation " +
            "WHERE careinformation_zop_id = %1$d AND careinformation_zopproduct_id IS NULL " +
            "AND date(%2$s) BETWEEN date(careinformation_valid_from) AND date(COALESCE(careinformation_valid_to, %2$s)) " +
            "ORDER BY careinformation_sequence";

    /**
     * Product-level lookup, matching the first branch of getCareSubInfo. In all three lookups, a
     * null careinformation_valid_to is replaced by the visit date itself, so an open-ended record
     * passes whenever valid_from is on or before that day.
     */
    public static final String select_appointment_careinfo_zopproduct = "SELECT careinformation_id, " +
            "careinformation_title, " +
            "careinformation_content, " +
            "careinformation_sequence, " +
            "careinformation_person_id, " +
            "careinformation_zop_id, " +
            "careinformation_zopproduct_id, " +
            "careinformation_valid_from, " +
            "careinformation_valid_to FROM TBLCAREINFORMATION AS careinformation " +
            "WHERE careinformation_zopproduct_id = %1$d AND date(%2$s) BETWEEN date(careinformation_valid_from) AND date(COALESCE(careinformation_valid_to, %2$s)) " +
            "ORDER BY careinformation_sequence ";

    /**
     * Replaces the stored care information with the records in careInformations, matched by
     * careinformation_id.
     */
    public static boolean InsertCareInformations(Context context, JSONArray careInformations) {
        // Kept outside the try so the finally block can end the transaction even when an exception
        // was thrown part-way through the loop.
        SQLiteDatabase db = null;
        try {
            // A failure to obtain the database is caught below and turns into a false result.
            db = DatabaseHelper.getInstance(context).getDatabase();
            // For a null or empty array no transaction is opened and nothing changes, and the
            // method still returns true.
            if(!JSONUtils.isNullOrEmpty(careInformations)) {
                // All deletes and inserts share one transaction, so a failure on any element rolls
                // back every element written before it.
                db.beginTransaction();
                for (int i = 0; i < careInformations.length(); i++) {
                    // optJSONObject yields null for an element that is not an object; the
                    // following getInt then throws, which is caught and returns false.
                    JSONObject careInformationObject = careInformations.optJSONObject(i);

                    ContentValues careinfoValues = new ContentValues();
                    // ID, Title, Content, Sequence and ValidFrom are read with the throwing
                    // getters, so a record missing any of them aborts the whole batch. ValidTo and
                    // the three scope ids go through the JSONUtils opt helpers instead.
                    int careinfoID = careInformationObject.getInt("ID");
                    careinfoValues.put("careinformation_id", careinfoID);
                    careinfoValues.put("careinformation_title", careInformationObject.getString("Title"));
                    careinfoValues.put("careinformation_content", careInformationObject.getString("Content"));
                    careinfoValues.put("careinformation_sequence", careInformationObject.getString("Sequence"));
                    careinfoValues.put("careinformation_valid_from", careInformationObject.getString("ValidFrom"));
                    careinfoValues.put("careinformation_valid_to", JSONUtils.optString(careInformationObject, "ValidTo"));
                    careinfoValues.put("careinformation_zopproduct_id",JSONUtils.optInteger(careInformationObject, "ZopProductID"));
                    careinfoValues.put("careinformation_zop_id",JSONUtils.optInteger(careInformationObject, "ZopID"));
                    careinfoValues.put("careinformation_person_id",JSONUtils.optInteger(careInformationObject, "PersonID"));

                    // The delete-then-insert pair acts as an upsert keyed on careinformation_id.
                    // If the array holds the same ID twice, the later element is the one left
                    // stored.
                    db.delete("TBLCAREINFORMATION", "careinformation_id = " + careinfoID, null);

                    // And save it in the db
                    db.insertOrThrow("TBLCAREINFORMATION", null, careinfoValues);
                }
                // Marks the work for commit. Without this call, endTransaction in the finally
                // block rolls everything back, which is what happens on the exception path.
                db.setTransactionSuccessful();
            }
        } catch (Exception ex) {
            // Any exception, JSON or SQL, ends the whole import with false; the finally block
            // still runs and rolls back the open transaction.
            return false;
        } finally{
            // inTransaction is checked because the empty-input path never began a transaction.
            if (db != null && db.inTransaction())
                db.endTransaction();
        }
        // Reached both after a committed batch and when the input was empty.
        return true;
    }

    /**
     * Answers whether any care information valid on the appointment day applies to the item with
     * this internal id. The result is always true or false, never null, despite the boxed return
     * type.
     */
    public static Boolean hasCareInformationAppointment(Context context, long internalItemID, Date AppointmentDate) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        Cursor cursor = null;
        boolean isDue = false;
        // The union covers four ways an appointment resource reaches care information. The first
        // three branches treat the resource as a zop product directly, as a care schedule pointing
        // to a zop product, or as a service schedule moment whose schedule points to a zop
        // product. Those three match person-, zop- or product-level records. The fourth branch
        // handles a service schedule with no zop product, and matches only person-level records of
        // its ClientId.
        String query = "SELECT 1 FROM TBLITEM AS it " +
                " INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id = apres.internalitem_id " +
                " INNER JOIN TBLZOPPRODUCT AS zopproduct ON zopproduct.zopproduct_id = apres.resource_id " +
                " INNER JOIN TBLZOP AS zop ON zop.zop_id = zopproduct.zop_id " +
                " INNER JOIN TBLCAREINFORMATION AS careinfo ON " +
                "  (careinformation_person_id = zop.person_id AND careinformation_zop_id IS NULL) " +
                "  OR (careinformation_zop_id = zop.zop_id AND careinformation_zopproduct_id IS NULL) " +
                "  OR (careinformation_zopproduct_id = zopproduct.zopproduct_id) " +
                " WHERE it.internalitem_id = %1$d AND date(%2$s) BETWEEN date(careinformation_valid_from) AND date(IFNULL(careinformation_valid_to, %2$s)) " +
                " UNION " +
                " SELECT 1 FROM TBLITEM AS it " +
                " INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id = apres.internalitem_id " +
                " INNER JOIN TBLCARESCHEDULE AS cs ON cs.careschedule_id = apres.resource_id " +
                " INNER JOIN TBLZOPPRODUCT AS zopproduct ON zopproduct.zopproduct_id = cs.zopproduct_id " +
                " INNER JOIN TBLZOP AS zop ON zop.zop_id = zopproduct.zop_id " +
                " INNER JOIN TBLCAREINFORMATION AS careinfo ON " +
                "  (careinformation_person_id = zop.person_id AND careinformation_zop_id IS NULL) " +
                "  OR (careinformation_zop_id = zop.zop_id AND careinformation_zopproduct_id IS NULL) " +
                "  OR (careinformation_zopproduct_id = zopproduct.zopproduct_id) " +
                " WHERE it.internalitem_id = %1$d AND date(%2$s) BETWEEN date(careinformation_valid_from) AND date(IFNULL(careinformation_valid_to, %2$s)) " +
                " UNION " +
                " SELECT 1 FROM TBLITEM AS it " +
                " INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id = apres.internalitem_id " +
                " INNER JOIN TBLSERVICESCHEDULEMOMENT AS ssm ON ssm.resource_id = apres.resource_id " +
                " INNER JOIN TBLSERVICESCHEDULE AS ss ON ss.serviceschedule_id = ssm.serviceschedule_id " +
                " INNER JOIN TBLZOPPRODUCT AS zopproduct ON zopproduct.zopproduct_id = ss.zopproduct_id " +
                " INNER JOIN TBLZOP AS zop ON zop.zop_id = zopproduct.zop_id " +
                " INNER JOIN TBLCAREINFORMATION AS careinfo ON " +
                "  (careinformation_person_id = zop.person_id AND careinformation_zop_id IS NULL) " +
                "  OR (careinformation_zop_id = zop.zop_id AND careinformation_zopproduct_id IS NULL) " +
                "  OR (careinformation_zopproduct_id = zopproduct.zopproduct_id) " +
                " WHERE it.internalitem_id = %1$d AND date(%2$s) BETWEEN date(careinformation_valid_from) AND date(IFNULL(careinformation_valid_to, %2$s)) " +
                " UNION " +
                " SELECT 1 FROM TBLITEM AS it " +
                " INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id = apres.internalitem_id " +
                " INNER JOIN TBLSERVICESCHEDULEMOMENT AS ssm ON ssm.resource_id = apres.resource_id " +
                " INNER JOIN TBLSERVICESCHEDULE AS ss ON ss.serviceschedule_id = ssm.serviceschedule_id " +
                " INNER JOIN TBLCAREINFORMATION AS careinfo ON careinformation_person_id = ss.ClientId AND careinformation_zop_id IS NULL " +
                " WHERE it.internalitem_id = %1$d AND date(%2$s) BETWEEN date(careinformation_valid_from) AND date(IFNULL(careinformation_valid_to, %2$s)) " +
                " AND ss.zopproduct_id IS NULL ";
        try {
            // Binds the item id to %1$d and the day-formatted appointment date to %2$s. Only the
            // existence of a first row matters, since every branch selects the constant 1.
            cursor = dbHelper.Select(query, internalItemID, DateTime.FormatDateTimeDay(AppointmentDate));
            if (cursor != null && cursor.moveToFirst()) {
                isDue = true;
            }
        } catch (SQLiteException exception) {
            isDue = false;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return isDue;
    }

    /**
     * Counterpart of hasCareInformationAppointment for a recorded registration, resolved through
     * TBLRECORDED instead of the appointment resource table.
     */
    public static Boolean getHasNotesRegistration(Context context, long internalItemID, Date visitdate) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        Cursor cursor = null;
        boolean hasCareInformation = false;
        // Covers only two routes: the recorded resource as a zop product, and the recorded
        // resource as a care schedule pointing to a zop product. A recorded resource reached only
        // through a service schedule never matches here.
        String query = "SELECT 1 FROM TBLITEM AS it " +
                "INNER JOIN TBLRECORDED AS rec ON it.internalitem_id = rec.internalitem_id " +
                "INNER JOIN TBLZOPPRODUCT AS zopproduct ON zopproduct.zopproduct_id = rec.resource_id " +
                "INNER JOIN TBLZOP AS zop ON zop.zop_id = zopproduct.zop_id " +
                "INNER JOIN TBLCAREINFORMATION AS careinfo ON " +
                "(careinformation_person_id = zop.person_id AND careinformation_zop_id IS NULL) " +
                "OR (careinformation_zop_id = zop.zop_id AND careinformation_zopproduct_id IS NULL) " +
                "OR (careinformation_zopproduct_id = zopproduct.zopproduct_id) " +
                "WHERE rec.internalitem_id = %1$d AND date(%2$s) BETWEEN date(careinformation_valid_from) AND date(COALESCE(careinformation_valid_to, %2$s)) " +
                "UNION " +
                "SELECT 1 FROM TBLITEM AS it " +
                "INNER JOIN TBLRECORDED AS rec ON it.internalitem_id = rec.internalitem_id " +
                "INNER JOIN TBLCARESCHEDULE AS cs ON cs.careschedule_id = rec.resource_id " +
                "INNER JOIN TBLZOPPRODUCT AS zopproduct ON zopproduct.zopproduct_id = cs.zopproduct_id " +
                "INNER JOIN TBLZOP AS zop ON zop.zop_id = zopproduct.zop_id " +
                "INNER JOIN TBLCAREINFORMATION AS careinfo ON " +
                "(careinformation_person_id = zop.person_id AND careinformation_zop_id  IS NULL) " +
                "OR (careinformation_zop_id = zop.zop_id AND careinformation_zopproduct_id  IS NULL) " +
                "OR (careinformation_zopproduct_id = zopproduct.zopproduct_id) " +
                "WHERE rec.internalitem_id = %1$d AND date(%2$s) BETWEEN date(careinformation_valid_from) AND date(COALESCE(careinformation_valid_to, %2$s))";
        try {
            // Unlike the appointment check, this passes DateTime.FormatDateTime rather than
            // FormatDateTimeDay for the date placeholder.
            cursor = dbHelper.Select(query, internalItemID, DateTime.FormatDateTime(visitdate));
            if (cursor != null && cursor.moveToFirst()) {
                hasCareInformation = true;
            }
        } catch (SQLiteException exception) {
            hasCareInformation = false;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return hasCareInformation;
    }

    /**
     * Builds the full care information tree for a client on a given date, choosing the zops and
     * zop products by the client's validity on visitDate. The result is flat and ordered: client
     * item, then for each zop its item followed by its product items.
     */
    public static ArrayList<CareInfoItem> GetCareInfoClient(Context context, int clientId, Date visitDate){
        ArrayList<CareInfoItem> careInfoItems  = new ArrayList<>();
        // A client that cannot be loaded yields an empty list instead of null.
        Client client = ClientAdapter.getClient(context, clientId);
        if (client != null) {
            careInfoItems.add(getClientInfoItem(context, client, visitDate));
            List<Integer> zopIDList = ZopAdapter.GetClientZopIDList(context, clientId, visitDate);
            for (Integer zopID : zopIDList) {
                Zop zop = ZopAdapter.getZop(context, zopID);
                // Zops and zop products that fail to load are skipped silently, so the list can be
                // shorter than the id lists.
                if (zop != null) {
                    careInfoItems.add(getZopInfoItem(context, zop, clientId, visitDate));
                    List<Integer> zopProductIDList = ZopProductAdapter.GetClientZopProductIDList(context, clientId, zopID, visitDate);
                    for(Integer zopProductID : zopProductIDList){
                        ZopProduct zopProduct = ZopProductAdapter.getZopProduct(context, zopProductID);
                        if(zopProduct != null){
                            CareInfoItem item = getZopProductInfoItem(context, zopProduct, clientId, zopID, visitDate);
                            // Product items carry their parent zop's number so a flat list can
                            // still show which zop each product belongs to. For example, two zops
                            // with one and two products give five items: client, zop A, product
                            // A1, zop B, product B1, product B2.
                            item.setZop_number(zop.getZopNumber());
                            careInfoItems.add(item);
                        }
                    }
                }
            }
        }
        return careInfoItems;
    }

    /**
     * Same tree shape as GetCareInfoClient, but the zops and products are those linked to the
     * appointment item. visitDate only filters the care information texts attached to each level.
     */
    public static ArrayList<CareInfoItem> GetAppointmentCareInfo(Context context, Date visitDate, long itemID){
        ArrayList<CareInfoItem> careInfoItems  = new ArrayList<>();
        Integer clientID = AppointmentAdapter.GetClientID(context, itemID);
        // The appointment may have no client, in which case an empty list is returned.
        if (clientID != null) {
            Client client = ClientAdapter.getClient(context, clientID);
            if (client != null) {
                careInfoItems.add(getClientInfoItem(context, client, visitDate));
                List<Integer> zopIDList = ZopAdapter.GetAppointmentZopIDList(context, itemID);
                for (Integer zopID : zopIDList) {
                    Zop zop = ZopAdapter.getZop(context, zopID);
                    if (zop != null) {
                        careInfoItems.add(getZopInfoItem(context, zop, clientID, visitDate));
                        // Product ids are narrowed to both the zop and the appointment item, so
                        // only products that appear on this appointment are listed under the zop.
                        List<Integer> zopProductIDList = ZopProductAdapter.GetAppointmentZopProductIDList(context, zopID, itemID);
                        for(Integer zopProductID : zopProductIDList){
                            ZopProduct zopProduct = ZopProductAdapter.getZopProduct(context, zopProductID);
                            if(zopProduct != null){
                                CareInfoItem item = getZopProductInfoItem(context, zopProduct, clientID, zopID, visitDate);
                                item.setZop_number(zop.getZopNumber());
                                careInfoItems.add(item);
                            }
                        }
                    }
                }
            }
        }
        return careInfoItems;
    }

    /**
     * Joins every care information text of the appointment into one string, one "title: content"
     * line per sub-item across all levels. The lines keep the item order of GetAppointmentCareInfo
     * and the sequence order within each item.
     */
    public static String getBackOfficeSummary(Context context, Date visitDate, long itemID){
        ArrayList<CareInfoItem> careinfoItems = GetAppointmentCareInfo(context, visitDate, itemID);
        // Counts sub-items across all items, not per item, so a newline is written before every
        // line except the very first. For example, sub-items (A, x) and (B, y) give "A: x\nB: y".
        int subIndex = 0;
        StringBuilder backofficeSummary = new StringBuilder();
        if( careinfoItems != null){
            for(CareInfoItem careinfoItem:careinfoItems){
                if(careinfoItem.getCareInfoItems() != null) {
                    if(careinfoItem.getCareInfoItems() != null){
                        for(CareInfoSubItem careInfoSubItem:careinfoItem.getCareInfoItems()) {
                            if(subIndex > 0){
                                backofficeSummary.append("\n");
                            }
                            backofficeSummary.append(careInfoSubItem.getTitle());
                            backofficeSummary.append(": ");
                            backofficeSummary.append(careInfoSubItem.getContent());
                            subIndex++;
                        }
                    }
                }
            }
        }
        // An appointment without any care information texts yields null rather than an empty
        // string.
        return backofficeSummary.length() == 0 ? null : backofficeSummary.toString();
    }

    /**
     * Recorded-registration variant of the tree builder. The client, zops and zop products come
     * from the recorded entry, while visitDate filters the texts.
     */
    public static ArrayList<CareInfoItem> GetRecordedCareInfo(Context context, Date visitDate, long recordedID){
        ArrayList<CareInfoItem> careInfoItems  = new ArrayList<>();
        // The id is taken as a plain int and passed to getClient without a separate null check; an
        // unknown client still leads to an empty list through the client != null test.
        int clientID = RecordedAdapter.GetClientID(context, recordedID);
        Client client = ClientAdapter.getClient(context, clientID);
        if (client != null) {
            careInfoItems.add(getClientInfoItem(context, client, visitDate));
            List<Integer> zopIDList = ZopAdapter.GetRecordedZopIDList(context, recordedID);
            for (Integer zopID : zopIDList) {
                Zop zop = ZopAdapter.getZop(context, zopID);
                if (zop != null) {
                    careInfoItems.add(getZopInfoItem(context, zop, clientID, visitDate));
                    List<Integer> zopProductIDList = ZopProductAdapter.GetRecordedZopProductIDList(context, zopID, recordedID);
                    for(Integer zopProductID : zopProductIDList){
                        ZopProduct zopProduct = ZopProductAdapter.getZopProduct(context, zopProductID);
                        if(zopProduct != null){
                            CareInfoItem item = getZopProductInfoItem(context, zopProduct, clientID, zopID, visitDate);
                            item.setZop_number(zop.getZopNumber());
                            careInfoItems.add(item);
                        }
                    }
                }
            }
        }
        return careInfoItems;
    }

    /**
     * Type 0 marks the client level. Passing null for both zop and zop product makes
     * getCareSubInfo choose its person-level query.
     */
    private static CareInfoItem getClientInfoItem(Context context, Client client, Date visitDate){
        CareInfoItem careInfoItem = new CareInfoItem();
        careInfoItem.setCareinfotype(0);
        careInfoItem.setClient_number(client.getNumber());
        careInfoItem.setClient_title(client.getTitle());
        careInfoItem.setPreferredemployees(client.getEmployeePreferred());
        careInfoItem.setIndication(client.getTotalIndication());
        careInfoItem.setValid_from(client.getValidFrom());
        careInfoItem.setValid_to(client.getValidTo());
        careInfoItem.setCareInfoItems(getCareSubInfo(context, client.getID(), null, null, visitDate));
        return careInfoItem;
    }

    /**
     * Type 1 marks the zop level. The zop id is passed with a null product id, which makes
     * getCareSubInfo choose its zop-level query; clientId itself is not used by that branch.
     */
    private static CareInfoItem getZopInfoItem(Context context, Zop zop, int clientId, Date visitDate){
        CareInfoItem item = new CareInfoItem();
        item.setCareinfotype(1);
        item.setZop_number(zop.getZopNumber());
        item.setZopcategory(zop.getZopCategoryCode());
        item.setIndication(zop.getTotalIndication());
        item.setValid_from(zop.getValidFrom());
        item.setValid_to(zop.getValidTo());
        // The team field is filled only when the zop's team is found, formatted as "mnemonic |
        // name"; otherwise it stays unset.
        Team team = TeamAdapter.getTeam(zop.getTeamID(), context);
        if(team != null){
            item.setTeam(team.getMnemonic()+" | "+team.getName());
        }
        item.setPreferredemployees(zop.getPreferredEmployees());
        item.setCwvemployee(zop.getCWVEmployeeTitle());
        item.setReasonoutofcare(zop.getOutOfCareReason());
        item.setUrgency(zop.getUrgencyTypeName());
        item.setCareInfoItems(getCareSubInfo(context,clientId,zop.getID(), null, visitDate));
        return item;
    }

    /**
     * Type 2 marks the product level. The non-null product id makes getCareSubInfo use its product
     * query, in which clientID and zopId play no part.
     */
    private static CareInfoItem getZopProductInfoItem(Context context, ZopProduct zopProduct, int clientID, int zopId, Date visitDate){
        CareInfoItem careInfoItem = new CareInfoItem();
        careInfoItem.setCareinfotype(2);
        careInfoItem.setZopproductId(zopProduct.getID());
        careInfoItem.setIndication(zopProduct.getValueTypeMinutes());
        careInfoItem.setProduct_code(zopProduct.getProduct().getMnemonic());
        careInfoItem.setProduct_name(zopProduct.getProduct().getName());
        careInfoItem.setPreferredemployees(zopProduct.getPreferredEmployees());
        StringBuilder competences = new StringBuilder();
        // i is a 1-based position compared with the count, so a newline goes between entries but
        // not after the last. Three competences give three "mnemonic | name" lines joined by two
        // newlines, and an empty collection gives an empty string.
        int i = 1;
        int competenceCount = zopProduct.getCompetences().size();
        for (Competence competence : zopProduct.getCompetences()) {
            competences.append(competence.getMnemonic()).append(" | ").append(competence.getName());
            if(i != competenceCount) competences.append("\n");
            i++;
        }
        careInfoItem.setCompetences(competences.toString());
        StringBuilder activities = new StringBuilder();
        // Uses the same separator rule as the competences, applied to the product's activities.
        int j = 1;
        int activityCount = zopProduct.getActivities().size();
        for (Activity activity : zopProduct.getActivities()) {
            activities.append(activity.getMnemonic()).append(" | ").append(activity.getName());
            if(j != activityCount) activities.append("\n");
            j++;
        }
        careInfoItem.setActivities(activities.toString());
        careInfoItem.setValid_from(zopProduct.getValidFrom());
        careInfoItem.setValid_to(zopProduct.getValidTo());
        careInfoItem.setCareInfoItems(getCareSubInfo(context,clientID,zopId,zopProduct.getID(), visitDate));
        return careInfoItem;
    }

    /**
     * Returns the care information texts valid on visitDate for exactly one scope, ordered by
     * careinformation_sequence. The scope is chosen by precedence: product id if given, else zop
     * id, else the client's person id. A non-null product id therefore wins even when a zop id is
     * also passed.
     */
    public static ArrayList<CareInfoSubItem> getCareSubInfo(Context context, int clientID, Integer zopid, Integer zopproductid, Date visitDate){
        String query;
        ArrayList<CareInfoSubItem> careInfoSubItems  = new ArrayList<>();
        Cursor cursor = null;
        try {
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
            // Product scope matches on careinformation_zopproduct_id alone, with no check of the
            // person or zop columns.
            if (zopproductid != null) {
                query = "SELECT careinformation_id, " +
                        "careinformation_title, " +
                        "careinformation_content, " +
                        "careinformation_sequence, " +
                        "careinformation_person_id, " +
                        "careinformation_zop_id, " +
                        "careinformation_zopproduct_id, " +
                        "careinformation_valid_from, " +
                        "careinformation_valid_to FROM TBLCAREINFORMATION AS careinformation " +
                        "WHERE careinformation_zopproduct_id = %1$d AND date(%2$s) BETWEEN date(careinformation_valid_from) AND date(COALESCE(careinformation_valid_to, %2$s)) " +
                        "ORDER BY careinformation_sequence ";
                cursor = dbHelper.Select(query, zopproductid, DateTime.FormatDateTime(visitDate),DateTime.FormatDateTime(visitDate));
            } else if (zopid != null) {
                query = "SELECT careinformation_id, " +
                        "careinformation_title, careinformation_content, " +
                        "careinformation_sequence, " +
                        "careinformation_person_id, " +
                        "careinformation_zop_id, " +
                        "careinformation_zopproduct_id, " +
                        "careinformation_valid_from, " +
                        "careinformation_valid_to FROM TBLCAREINFORMATION AS careinformation " +
                        "WHERE careinformation_zop_id = %1$d AND careinformation_zopproduct_id IS NULL " +
                        "AND date(%2$s) BETWEEN date(careinformation_valid_from) AND date(COALESCE(careinformation_valid_to, %2$s)) " +
                        "ORDER BY careinformation_sequence";
                cursor = dbHelper.Select(query, zopid, DateTime.FormatDateTime(visitDate),DateTime.FormatDateTime(visitDate));
            } else {
                query = "SELECT careinformation_id, " +
                        "careinformation_title, " +
                        "careinformation_content, " +
                        "careinformation_sequence, " +
                        "careinformation_person_id, " +
                        "careinformation_zop_id, " +
                        "careinformation_zopproduct_id, " +
                        "careinformation_valid_from, " +
                        "careinformation_valid_to FROM TBLCAREINFORMATION " +
                        "WHERE careinformation_person_id = %1$d AND careinformation_zop_id  IS NULL " +
                        "AND date(%2$s) BETWEEN date(careinformation_valid_from) AND date(COALESCE(careinformation_valid_to, %2$s)) " +
                        "ORDER BY careinformation_sequence";
                cursor = dbHelper.Select(query, clientID, DateTime.FormatDateTime(visitDate),DateTime.FormatDateTime(visitDate));
            }
            // Only the title and content columns, indexes 1 and 2 of the select list, are copied;
            // the id, scope and validity columns are read by the query but not used.
            while (cursor.moveToNext()) {
                CareInfoSubItem careInfoSubItem = new CareInfoSubItem();
                careInfoSubItem.setTitle(cursor.getString(1));
                careInfoSubItem.setContent(cursor.getString(2));
                careInfoSubItems.add(careInfoSubItem);
            }
        } catch (SQLiteException exception) {

        } finally {
            // The cursor is closed on both the normal and the error path.
            if (cursor != null)
                cursor.close();
        }
        return careInfoSubItems;
    }
}
