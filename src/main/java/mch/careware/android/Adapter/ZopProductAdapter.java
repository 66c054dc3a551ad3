/*
 * Reads and writes zop product rows (TBLZOPPRODUCT) in the local SQLite database reached through
 * the DatabaseHelper singleton. getZopProduct builds one ZopProduct and resolves its product,
 * activities and competences through the other adapters, while GetClientRegistrationZopProducts
 * groups a client's zop products that are valid on a date under their Zop. setZopProducts replaces
 * rows from a JSON array inside one transaction. The ID-list methods return zop product ids linked
 * to an item directly or through schedules. Query errors are swallowed, so callers get empty
 * lists, zero or a partly filled object instead of an exception.
 */
package mch.careware.android.Adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mch.careware.android.Classes.Activity;
import mch.careware.android.Classes.ClientProduct;
import mch.careware.android.Classes.Competence;
import mch.careware.android.Classes.Zop;
import mch.careware.android.Classes.ZopProduct;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZopProductAdapter {
	/**
	 * The column order here fixes the cursor indices 0 to 8 read in getZopProduct, so adding or
	 * moving a column means renumbering those reads.
	 */
	private final static String GETZOPPRODUCT = "SELECT zopproduct_id, zop_id, product_id, zopproductvaluetype_minutes, activity_ids, competence_ids, preferredemployees, zopproduct_valid_from, zopproduct_valid_to FROM TBLZOPPRODUCT WHERE zopproduct_id = %1$d";
	private final static String GETZOPID = "SELECT zop_id FROM TBLZOPPRODUCT WHERE zopproduct_id = %1$d";
	/**
	 * Three branches joined by UNION find zop products for an item: an appointment resource that
	 * is the zop product itself, a service schedule moment whose schedule points at one, or a care
	 * schedule that points at one. UNION drops rows repeated across branches, and the result is
	 * sorted by product mnemonic.
	 */
	private final static String GETAPPOINTMENTZOPPRODUCTIDLIST = "SELECT zp.zopproduct_id, p.product_mnemonic FROM TBLITEM AS it "
			+ "INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id = apres.internalitem_id "
			+ "INNER JOIN TBLZOPPRODUCT AS zp ON zp.zopproduct_id = apres.resource_id "
			+ " INNER JOIN TBLPRODUCT AS p ON p.product_id = zp.product_id "
			+ "INNER JOIN TBLZOP AS z ON z.zop_id = zp.zop_id "
			+ "WHERE z.zop_id = %1$d AND it.internalitem_id = %2$s "
			+ "UNION "
			+ "SELECT zp.zopproduct_id, p.product_mnemonic FROM TBLITEM AS it "
			+ "INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id = apres.internalitem_id "
			+ "INNER JOIN TBLSERVICESCHEDULEMOMENT AS ssm ON ssm.resource_id = apres.resource_id "
			+ "INNER JOIN TBLSERVICESCHEDULE AS ss ON ss.serviceschedule_id = ssm.serviceschedule_id "
			+ "INNER JOIN TBLZOPPRODUCT AS zp ON zp.zopproduct_id = ss.zopproduct_id "
			+ "INNER JOIN TBLPRODUCT AS p ON p.product_id = zp.product_id "
			+ "INNER JOIN TBLZOP AS z ON z.zop_id = zp.zop_id WHERE z.zop_id = %1$d AND it.internalitem_id = %2$d "
			+ "UNION SELECT zp.zopproduct_id, p.product_mnemonic FROM TBLITEM AS it "
			+ "INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id = apres.internalitem_id "
			+ "INNER JOIN TBLCARESCHEDULE AS cs ON cs.careschedule_id = apres.resource_id "
			+ "INNER JOIN TBLZOPPRODUCT AS zp ON zp.zopproduct_id = cs.zopproduct_id "
			+ "INNER JOIN TBLPRODUCT AS p ON p.product_id = zp.product_id "
			+ "INNER JOIN TBLZOP AS z ON z.zop_id = zp.zop_id "
			+ "WHERE z.zop_id = %1$d AND it.internalitem_id = %2$d "
			+ "GROUP BY zp.zopproduct_id, p.product_mnemonic "
			+ "ORDER BY p.product_mnemonic";
	/**
	 * Two branches: the recorded resource is the zop product itself, or a care schedule that
	 * points at one. The rows come back sorted by mnemonic.
	 */
	private final static String GETRECORDEDZOPPRODUCTIDLIST = "SELECT zp.zopproduct_id, p.product_mnemonic FROM TBLITEM AS it " 
			+ "INNER JOIN TBLRECORDED AS r ON it.internalitem_id = r.internalitem_id "
			+ "INNER JOIN TBLZOPPRODUCT AS zp ON zp.zopproduct_id = r.resource_id  "
			+ "INNER JOIN TBLPRODUCT AS p ON p.product_id = zp.product_id "
			+ " INNER JOIN TBLZOP AS z ON z.zop_id = zp.zop_id WHERE z.zop_id = %1$d AND it.internalitem_id = %2$d "
			+ "UNION SELECT zp.zopproduct_id, p.product_mnemonic FROM TBLITEM AS it " 
			+ "INNER JOIN TBLRECORDED AS r ON it.internalitem_id = r.internalitem_id "
			+ "INNER JOIN TBLCARESCHEDULE AS cs ON cs.careschedule_id = r.resource_id "
			+ "INNER JOIN TBLZOPPRODUCT AS zp ON zp.zopproduct_id = cs.zopproduct_id "
			+ "INNER JOIN TBLPRODUCT AS p ON p.product_id = zp.product_id "
			+ "INNER JOIN TBLZOP AS z ON z.zop_id = zp.zop_id " 
			+ "WHERE z.zop_id = %1$d AND it.internalitem_id = %2$d "
			+ "GROUP BY zp.zopproduct_id, p.product_mnemonic "
			+ "ORDER BY p.product_mnemonic";
	
	/**
	 * The four bound parameters are, in order: person id, zop id, the date for the zop validity
	 * window and the date for the product validity window. A NULL valid_to is replaced by a
	 * far-future date, so an open-ended row matches any later day.
	 */
	private final static String GETCLIENTZOPPRODUCTLIST = "SELECT zp.zopproduct_id FROM TBLZOP AS z "
																+ "INNER JOIN TBLZOPPRODUCT AS zp ON z.zop_id = zp.zop_id "
																+ "INNER JOIN TBLPRODUCT AS p ON p.product_id = zp.product_id "
																+ "WHERE z.person_id = ? AND z.zop_id = ? AND ? BETWEEN date(z.zop_valid_from) AND " 
																+ "date(IFNULL(z.zop_valid_to, '2099-12-31T00:00:00.000')) AND date(?) BETWEEN " 
																+ "date(zp.zopproduct_valid_from) AND date(IFNULL(zp.zopproduct_valid_to, '2099-12-31T00:00:00.000')) "
																+ "ORDER BY p.product_mnemonic ASC";
	
	/**
	 * Person id and date are formatted straight into the SQL text. Sorting by zop_id first keeps
	 * each zop's rows consecutive, which the grouping loop in GetClientRegistrationZopProducts
	 * relies on. Indices 9 to 14 are zop and product columns read by that loop.
	 */
	private static final String get_personzopproduct = "SELECT zp.zopproduct_id, zp.product_id, zp.zopproductvaluetype_minutes, zp.activity_ids, p.product_name, " +
	                                                    "p.product_mnemonic, p.product_default_duration, zp.zopproduct_valid_from, zp.zopproduct_valid_to, " +
	                                                    "z.zop_id, z.zop_number, z.team_id, zp.competence_ids, " +
                                                        "p.product_in_flow_barcode, p.product_in_flow_form " +
	                                                    "FROM TBLZOPPRODUCT AS zp INNER JOIN TBLZOP AS z ON z.zop_id = zp.zop_id " +
	                                                    "INNER JOIN TBLPRODUCT AS p ON p.product_id = zp.product_id " +
	                                                    "WHERE z.person_id = %1$d AND date('%2$s') BETWEEN date(zp.zopproduct_valid_from) AND date(IFNULL(zp.zopproduct_valid_to, '2099-12-31T00:00:00')) " +
	                                                    "ORDER BY z.zop_id ASC, p.product_name ASC";
	
	
	/**
	 * When no row matches or an SQLException occurs, the freshly constructed ZopProduct is still
	 * returned with only its default field values.
	 */
	public static ZopProduct getZopProduct(Context ctx, int zopProductID) {
		ZopProduct zopProduct = new ZopProduct();

		DatabaseHelper databaseHelper = DatabaseHelper.getInstance(ctx);
		
		Cursor _resultCursor = null;
		
		try {
			_resultCursor = databaseHelper.Select(GETZOPPRODUCT, zopProductID);

			if (_resultCursor != null && _resultCursor.moveToFirst()) {	
				zopProduct.setID(_resultCursor.getInt(0));
				zopProduct.setZopID(_resultCursor.getInt(1));
				zopProduct.setProductID(_resultCursor.getInt(2));
				// The product is loaded by a separate query through ProductAdapter, using the
				// product id just read.
				zopProduct.setProduct(ProductAdapter.getClientProduct(ctx, zopProduct.getProductID()));
 
				zopProduct.setValueTypeMinutes(_resultCursor.getInt(3));
				// A NULL activity_ids leaves the ID string unset and gives an empty activity list.
				if (_resultCursor.isNull(4))
					zopProduct.setActivities(new ArrayList<Activity>());
				else {
					zopProduct.setActivityIDs(_resultCursor.getString(4));
					// The comma list is parsed in order, and ids for which ActivityAdapter returns
					// null are skipped. A malformed entry throws, the catch ends the loop, and the
					// finally still stores what was collected, so "3,x,7" yields only activity 3.
					String[] activityStringIDs = _resultCursor.getString(4).split(",");
					List<Activity> activities = new ArrayList<Activity>(activityStringIDs.length);			
					try {						
						for (String activityStringID : activityStringIDs) {
							Activity activity = ActivityAdapter.getActivity(ctx, Integer.parseInt(activityStringID));
							if (activity != null)
								activities.add(activity);
						}
					} catch (Exception ex) {
						
					} finally {
						zopProduct.setActivities(activities);
					}
				}

				if (_resultCursor.isNull(5))
					zopProduct.setCompetences(new ArrayList<Competence>());
				else {
					// Same parsing and partial-result behaviour as for activities, but the raw
					// competence ID string is not stored on the object here.
					String[] competenceStringIDs = _resultCursor.getString(5).split(",");
					List<Competence> competences = new ArrayList<Competence>(competenceStringIDs.length);			
					try {						
						for (String competenceStringID : competenceStringIDs) {
							Competence competence = CompetenceAdapter.getCompetence(ctx, Integer.parseInt(competenceStringID));
							if (competence != null)
								competences.add(competence);
						}
					} catch (Exception ex) {
						
					} finally {
						zopProduct.setCompetences(competences);
					}
				}
 
				zopProduct.setPreferredEmployees(_resultCursor.getString(6));
				// Column 7 is parsed with MinDate passed alongside, and column 8 with MaxDate
				// passed alongside, matching the explicit fallbacks used in
				// GetClientRegistrationZopProducts.
				zopProduct.setValidFrom(DateTime.TryParseDateTime(_resultCursor.getString(7), DateTime.MinDate()));
				zopProduct.setValidTo(DateTime.TryParseDateTime(_resultCursor.getString(8), DateTime.MaxDate()));
			
			}
		} catch (SQLException ex) {
		} finally {
			if (_resultCursor != null)
				_resultCursor.close();
		}
		
		return zopProduct;
	}
	
	/**
	 * Returns 0 when no row matches or an SQLiteException is thrown.
	 */
	public static int getZopID(Context ctx, int zopProductID) {
		int zopID = 0;
		
		Cursor _resultCursor = null;
		
		try {
			DatabaseHelper DB_Helper = DatabaseHelper.getInstance(ctx);
			_resultCursor = DB_Helper.Select(GETZOPID, zopProductID);
		
		    if (_resultCursor.moveToFirst()) {
		    	zopID = _resultCursor.getInt(0);		    	
		    }
		}
		catch(SQLiteException ex) {
		}
		finally {
			if (_resultCursor != null)
				_resultCursor.close();
		}
		
		return zopID;
	}
	
	/**
	 * Returns true when the array is JSON-null (nothing is written) or every element was stored.
	 * Returns false on any exception, and the whole batch is then rolled back.
	 */
	public static boolean setZopProducts(Context ctx, JSONArray zopProducts) {
		long time = new Date().getTime();

		SQLiteDatabase db = null;
		try {
			
			if (!JSONUtils.isNull(zopProducts)) {
				
				DatabaseHelper DB_Helper = DatabaseHelper.getInstance(ctx);
				db = DB_Helper.getDatabase();
	
				// One transaction covers the whole array, so a failure at any element discards all
				// earlier deletes and inserts.
				db.beginTransaction();
				
				for (int i =0; i < zopProducts.length();i++)
				{
					
					JSONObject zopProduct = zopProducts.optJSONObject(i);
					
					ContentValues zopProductValues = new ContentValues();
					
					// ID, ZopID, ProductID, ValueTypeMinutes and ValidFrom are read with getInt or
					// getString and throw if missing, which fails the whole batch. The other keys
					// go through JSONUtils.optString.
					int zopProductID = zopProduct.getInt("ID");
					
					zopProductValues.put("zopproduct_id", zopProductID);
					
					zopProductValues.put("zop_id",zopProduct.getInt("ZopID") );
					zopProductValues.put("product_id",zopProduct.getInt("ProductID") );
					zopProductValues.put("zopproductvaluetype_minutes",zopProduct.getInt("ValueTypeMinutes") );
					zopProductValues.put("activity_ids",JSONUtils.optString(zopProduct, "ActivityIDs") );
					zopProductValues.put("competence_ids",JSONUtils.optString(zopProduct, "CompetenceIDs") );
					zopProductValues.put("zopproduct_valid_from",zopProduct.getString("ValidFrom") );
					zopProductValues.put("zopproduct_valid_to",JSONUtils.optString(zopProduct, "ValidTo") );
					zopProductValues.put("preferredemployees",JSONUtils.optString(zopProduct, "PreferredEmployees"));
					
					// The JSON Contractor keys are stored in the Service columns and only written
					// when present, so a replacement row without them gets the column defaults.
					if (zopProduct.has("ContractorOrganizationId"))
						zopProductValues.put("ServiceOrganizationId",JSONUtils.optString(zopProduct, "ContractorOrganizationId"));
					if (zopProduct.has("ContractorProviderId"))
						zopProductValues.put("ServiceProviderId",JSONUtils.optString(zopProduct, "ContractorProviderId"));

					// Deleting first means a row already stored with this id is replaced rather
					// than duplicated or rejected by insertOrThrow.
					db.delete("TBLZOPPRODUCT", "zopproduct_id = " + zopProductID, null);
					db.insertOrThrow("TBLZOPPRODUCT", null, zopProductValues);		
				}			

				// This is reached only after every element succeeded, and it is what makes
				// endTransaction commit instead of roll back.
				db.setTransactionSuccessful();

			}		
		}
		
		catch (Exception ex) {
				return false;
			}
			finally {
				// db is null when the array was null, and inTransaction is false if getDatabase or
				// beginTransaction failed.
				if (db != null && db.inTransaction())
					db.endTransaction();
			}
		
		return true;		
	}
	/**
	 * Returns the zops that have at least one product valid on the date, each holding those
	 * products. The list is empty on SQLException.
	 */
	public static ArrayList<Zop> GetClientRegistrationZopProducts(Context ctx, int clientID, Date date) {
		ArrayList<Zop> zopList = new ArrayList<Zop>();
		
		String query = String.format(get_personzopproduct, clientID, DateTime.FormatDateTime(date));
		Cursor _resultCursor = null;
		try {
			DatabaseHelper DB_Helper = DatabaseHelper.getInstance(ctx);
			_resultCursor = DB_Helper.getDatabase().rawQuery(query, null);
			if (_resultCursor != null) {		
				// This starting Zop exists only for comparison and is added only if its id is
				// positive. For rows with zop_id 5, 5, 8: row one starts zop 5, row two joins it,
				// row three adds zop 5 and starts zop 8, and the final check adds zop 8.
				Zop zop = new Zop();
				while (_resultCursor.moveToNext()) {
					int zopID = _resultCursor.getInt(9);
					
					if (zopID != zop.getID()) {
						if (zop.getID() > 0)
							zopList.add(zop);
	
						zop = new Zop();
						zop.setID(zopID);
						zop.setZopNumber(_resultCursor.getString(10));						
						zop.setTeamID(_resultCursor.getInt(11));
					}
	
					ZopProduct zopProduct = new ZopProduct();
					zopProduct.setZopID(zopID);
					zopProduct.setID(_resultCursor.getInt(0));
					zopProduct.setProductID(_resultCursor.getInt(1));
 
					zopProduct.setValueTypeMinutes(_resultCursor.getInt(2));
					zopProduct.setActivityIDs(_resultCursor.getString(3));
					zopProduct.setCompetenceIDs(_resultCursor.getString(12));
					
					// The product is built from the joined columns instead of being loaded per row
					// through ProductAdapter.
					ClientProduct product = new ClientProduct();
					product.setID(zopProduct.getProductID());
					product.setMnemonic(_resultCursor.getString(5));
					product.setName(_resultCursor.getString(4));
					product.setDefaultDuration(_resultCursor.getInt(6));
					// The flags are left untouched when the column is NULL. Otherwise only 1
					// counts as true.
					if (!_resultCursor.isNull(13))
						product.setInFlowBarcode(_resultCursor.getInt(13) == 1);
					if (!_resultCursor.isNull(14))
						product.setInFlowForm(_resultCursor.getInt(14) == 1);
					
					zopProduct.setProduct(product);
 
 
					// An unparseable valid_from becomes MinDate, so the product counts as valid
					// from the start.
					try {
						zopProduct.setValidFrom(DateTime.ParseDateTime(_resultCursor.getString(7)));
					} catch	(ParseException e) {
						zopProduct.setValidFrom(DateTime.MinDate());
					}
					// A ParseException or NullPointerException raised here both leave the product
					// open-ended at MaxDate.
					try {
						try {
							zopProduct.setValidTo(DateTime.ParseDateTime(_resultCursor.getString(8)));
						} catch	(ParseException e) {
							zopProduct.setValidTo(DateTime.MaxDate());
						}
					}
					catch (NullPointerException npe)
					{
						zopProduct.setValidTo(DateTime.MaxDate());
					}
					
					zop.addZopProduct(zopProduct);
				}						
				// Adds the last group, which the loop itself never adds because no later zop_id
				// change follows it.
				if (zop.getID() > 0)
					zopList.add(zop);	
			}
		}
			catch (SQLException ex) {
			} finally {
				if (_resultCursor != null)
					_resultCursor.close();
				}
		return zopList;
	}
	
	/**
	 * Both date parameters use the day-only format so they compare with the date() values in the
	 * query. Returns an empty list on SQLException.
	 */
	public static ArrayList<Integer> GetClientZopProductIDList(Context ctx, int clientID, int zopID, Date date) {
		ArrayList<Integer> productIDList = new ArrayList<Integer>();
		Cursor cursor = null;
		try {
			DatabaseHelper DB_Helper = DatabaseHelper.getInstance(ctx);			
			cursor = DB_Helper.getDatabase().rawQuery(GETCLIENTZOPPRODUCTLIST, 
					new String[] { Integer.toString(clientID), Integer.toString(zopID), DateTime.FormatDateTimeDay(date), DateTime.FormatDateTimeDay(date) });
			while (cursor.moveToNext()) {
				productIDList.add(cursor.getInt(0));
			}
		} catch (SQLException ex) {
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return productIDList;
	}
	
	/**
	 * Uses the appointment-resource query, which also follows service schedule moments and care
	 * schedules.
	 */
	public static ArrayList<Integer> GetAppointmentZopProductIDList(Context ctx, int zopID, long internalItemID) {
		return GetZopProductIDList(ctx, zopID, internalItemID, false);
	}
	
	/**
	 * Uses the recorded-resource query, which follows direct links and care schedules only.
	 */
	public static ArrayList<Integer> GetRecordedZopProductIDList(Context ctx, int zopID, long internalItemID) {
		return GetZopProductIDList(ctx, zopID, internalItemID, true);
	}
	
	/**
	 * zopID fills the first format position and internalItemID the second in either query, and
	 * only the first column (the zop product id) is collected.
	 */
	private static ArrayList<Integer> GetZopProductIDList(Context ctx, int zopID, long internalItemID, boolean fromRecorded) {
		ArrayList<Integer> productIDList = new ArrayList<Integer>();
		
		Cursor cursor = null;		
		try {
			DatabaseHelper DB_Helper = DatabaseHelper.getInstance(ctx);			
			cursor = DB_Helper.Select(fromRecorded ? GETRECORDEDZOPPRODUCTIDLIST : GETAPPOINTMENTZOPPRODUCTIDLIST, zopID, internalItemID);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					productIDList.add(cursor.getInt(0));
				}				
			}
		}
		catch(SQLiteException ex) {
		}
		finally {
			if (cursor != null)
				cursor.close();
		}		
		
		return productIDList;		
		
	}
}
