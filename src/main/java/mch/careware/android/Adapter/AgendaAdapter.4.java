package mch.careware.android.Adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import mch.careware.android.Classes.RecordedBarcode;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Sync.SyncAdapter;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgendaAdapter {

	private boolean dataSucceeded;
	private DatabaseHelper dbh;
	private int employeeContractID;
	private Context context;
	private Date date;
	private SyncAdapter syncAdapter;
	private AgendaHashAdapter hashAdapter;

	private void setRecorded(JSONArray data, String hash) {
		long loadTime = new Date().getTime();
		Cursor cursor = null;

		try
		{
			dbh.BeginTransaction();
			
			String sql;
			ContentValues cont;
			
			List<Integer> recorded_ids = null;
			
			// Set when an existing recorded item is still queued for sync
			boolean inQueue = false;
			
			// With no recorded data from the server, local recorded rows for this employee
			// contract and day are removed. Types -1 and -2 are kept, as are rows whose item still
			// has a TBLSYNC entry with no status or with a result code in SyncableStatusses.
			if (JSONUtils.isNullOrEmpty(data)) {
				sql = "resourcetype != -1 AND resourcetype != -2 AND ((" +
						"( internalitem_id NOT IN(SELECT internalitem_id FROM TBLITEM) AND " +
						"internalitem_id NOT IN(SELECT internalrecorded_id FROM TBLAPPOINTMENTRESOURCE where internalrecorded_id IS NOT NULL)) " +
						"OR ( internalitem_id IN (SELECT i.internalitem_id FROM TBLITEM AS i WHERE employeecontract_id = %1$d AND date(%2$s) BETWEEN date(i.start) AND date(IFNULL(i.end, '2099-12-31T00:00:00'))) " +
						"OR internalitem_id IN (SELECT i.internalitem_id FROM TBLAPPOINTMENTRESOURCE AS ar INNER JOIN TBLITEM AS i ON i.internalitem_id = ar.internalitem_id WHERE i.employeecontract_id = %1$d AND date(%2$s) BETWEEN date(i.start) AND date(IFNULL(i.end, '2099-12-31T00:00:00'))) )) " +
						"AND date(%2$s) BETWEEN date(recorded_start) AND date(IFNULL(recorded_end,'2099-12-31T00:00:00.000')) AND internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC " +
						"WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%3$s) ) GROUP BY internalitem_id))";
			
			
				dbh.Delete("TBLRECORDED", 
					sql, employeeContractID, DateTime.FormatDateTime(date), SyncAdapter.SyncableStatusses);
			}
			else
			{
				recorded_ids = new ArrayList<Integer>(data.length());
				
				// One ContentValues is reused for every row, so every key set in one pass must be
				// set again or reset in the next.
				cont = new ContentValues();

				for (int i =0; i<data.length(); i++) {

					JSONObject rec = data.getJSONObject(i);
				

					int recordedID = rec.getInt("ID");			
					recorded_ids.add(recordedID);

					Integer appointmentID = JSONUtils.optInteger(rec, "AppointmentResourceID");

					JSONObject itm = data.optJSONObject(i);

					cont.put("recorded_id", recordedID);
					cont.put("resource_id", JSONUtils.optInteger(itm, "ResourceID"));
					cont.put("appointmentresource_id", appointmentID);
					cont.put("resourcetype", JSONUtils.optByte(itm, "ResourceTypeID"));
					cont.put("appointmentstatustype_id", itm.getInt("AppointmentStatusTypeID"));
					cont.put("recorded_start", JSONUtils.getString(itm, "Start"));
					cont.put("recorded_end", JSONUtils.optString(itm, "End"));
					cont.put("recorded_remark", JSONUtils.optString(itm, "Remark"));
					cont.put("recorded_used_method", JSONUtils.optByte(itm, "UsedMethod"));
					cont.put("recorded_used_device", JSONUtils.optByte(itm, "UsedDevice"));
					cont.put("team_id", itm.getInt("TeamID"));
					// Cleared on each pass because cont is reused; otherwise the previous row's
					// internal resource would carry over when this row has none.
					cont.putNull("internalresource_id");
					
					cont.put("recorded_activities", JSONUtils.optString(itm, "RecordedActivities"));

					// The cursor variable is reused across iterations, so the previous result is
					// closed before the next query.
					if(cursor != null && !cursor.isClosed())
					{
						cursor.close();
					}

					//Does the item exists?
					cursor = dbh.Select("SELECT internalitem_id, internalresource_id FROM TBLRECORDED WHERE recorded_id = %1$d", recordedID);
				

					//Update existing item
					if(cursor != null && cursor.moveToNext())
					{
						int itemID = cursor.getInt(0);
						
						// inQueue takes the item's own queue state even when the appointment check
						// below replaces itemInQueue for the update decision.
						boolean itemInQueue = syncAdapter.IsItemInQueueStatus(itemID);
						inQueue |= itemInQueue;
						
						cont.put("internalitem_id", itemID);
						
						if (!cursor.isNull(1)) {
							cont.put("internalresource_id", cursor.getInt(1));
						}
						
						// For recordings tied to an appointment resource, the appointment's sync
						// state decides whether the local row may be overwritten.
						if(appointmentID != null) {
							itemInQueue = AppointmentIsInSync(appointmentID, true);
						}
						
						
						if(!itemInQueue)
						{
							dbh.Update("TBLRECORDED", cont, "internalitem_id = %d", itemID);
						}
						else {
							LogUtils.LogWtf("!!!! Tried to update recorded still in sync !!!! ");
						}
					}
					else
					{

						if (cursor!=null && !cursor.isClosed())
						{
							cursor.close();
						}

						// A new recording reuses the internal id of an item or appointment
						// resource that already refers to this recorded_id, so the local links
						// stay intact. Only without a match is a fresh "Recorded" id created.
						cursor = dbh.Select("SELECT i.internalitem_id FROM TBLITEM AS i WHERE i.recorded_id IS NOT NULL AND i.recorded_id = %1$s " + 
								"UNION SELECT ar.internalrecorded_id FROM TBLAPPOINTMENTRESOURCE AS ar WHERE ar.recorded_id IS NOT NULL AND ar.recorded_id = %1$s", recordedID);
					
						long internalID = 0;
						
						if (cursor == null || !cursor.moveToNext() || cursor.isNull(0)) {
							internalID = syncAdapter.NewInternalId("Recorded");
						}
						else
						{
							internalID = cursor.getInt(0);
						}

						cont.put("internalitem_id", internalID);

						boolean skipInsert = false;

						if (appointmentID != null) {

							// Closed before the appointment checks reassign the cursor.
							if(cursor != null && !cursor.isClosed())
							{
								cursor.close();
							}
							
							//Check if the appointment resource is still in sync with the server
							skipInsert = AppointmentIsInSync(appointmentID, true);
							
							if (!skipInsert) {
								
								//Look up the internal resource of the appointment resource
								cursor = dbh.Select("SELECT internalresource_id FROM TBLAPPOINTMENTRESOURCE WHERE appointmentresource_id = %d",
										appointmentID);
								
								if(cursor != null && cursor.moveToNext() && !cursor.isNull(0)){
									
									// The recording takes over the appointment resource's internal
									// resource.
									cont.put("internalresource_id", cursor.getLong(0));
									
									//Check if item is still in sync with server
									long proxitm = cursor.getLong(0);
									
									//Still in the sync queue, so the insert is skipped
									if (syncAdapter.IsItemInQueueStatus(proxitm)) {
										LogUtils.LogWtf("!!!! ==== Error, trying to update internal prox item in queue ==== !!!! ");
										skipInsert = true;
									}
									else {
										//delete it from local DB
										dbh.Delete("TBLRECORDED", "appointmentresource_id = %1$d", appointmentID);
									}
									
								}
							}
							else {
								LogUtils.LogWtf("!!!! ==== Error, trying to insert recording for deleted appointment resource recorded ==== !!!!");
							}
						}
						

						if (!skipInsert) {
							// A failing insert throws into the catch, which marks the load failed
							// and leaves the transaction unmarked.
							dbh.InsertOrThrow("TBLRECORDED", cont);
						}
					}

					if (cursor!=null && !cursor.isClosed()) 
						cursor.close();
				}
				
				
				// Same cleanup as the empty case, but it also keeps every recorded_id just
				// received, so only rows the server no longer returns are dropped.
				sql = "resourcetype != -1 AND resourcetype != -2 AND ((( internalitem_id NOT IN(SELECT internalitem_id FROM TBLITEM) " +
						"AND internalitem_id NOT IN(SELECT internalrecorded_id FROM TBLAPPOINTMENTRESOURCE where internalrecorded_id IS NOT NULL)) " +
						"OR ( internalitem_id IN (SELECT i.internalitem_id FROM TBLITEM AS i WHERE employeecontract_id = %1$d AND date(%2$s) BETWEEN date(i.start) AND date(IFNULL(i.end, '2099-12-31T00:00:00'))) " +
						"OR internalitem_id IN (SELECT i.internalitem_id FROM TBLAPPOINTMENTRESOURCE AS ar INNER JOIN TBLITEM AS i ON i.internalitem_id = ar.internalitem_id WHERE i.employeecontract_id = %1$d AND date(%2$s) BETWEEN date(i.start) AND date(IFNULL(i.end, '2099-12-31T00:00:00'))) )) " +
						"AND date(%2$s) BETWEEN date(recorded_start) AND date(IFNULL(recorded_end,'2099-12-31T00:00:00.000')) AND recorded_id NOT IN(%3$s) AND internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC " +
						"WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%4$s) ) GROUP BY internalitem_id))";
				
				dbh.Delete("TBLRECORDED", 
						sql, employeeContractID, DateTime.FormatDateTimeDay(date), recorded_ids, SyncAdapter.SyncableStatusses);
			}
			
			
			// The hash is stored only when nothing was queued and no recorded rows are unsynced.
			// Otherwise the next sync gets a different hash and processes this data again.
			if (!inQueue) {
				if (!HasUnsyncedRecorded(recorded_ids)){
					hashAdapter.SetHash("Recorded", hash);
				}
			}
	
			// Reached only if nothing threw; EndTransaction in finally runs in both cases.
			dbh.TransactionComplete();
			
			// Keeps any earlier false; this step can only lower dataSucceeded, never raise it.
			dataSucceeded = dataSucceeded && true;
		}
		catch(Exception ex)
		{
			LogUtils.LogWtf(ex.getMessage(), ex);
			dataSucceeded = false;
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			
			dbh.EndTransaction();

			LogUtils.LogDebug("setRecorded data completed: " + (new Date().getTime() - loadTime) + "ms");
		}
	}
	
	
	private void setRecordedBarcodes(JSONArray itemsData, String hash) {
		
		long loadTime = new Date().getTime();
		Cursor cursor = null;
		
		try
		{
			boolean inQueue = false;
			List<RecordedBarcode> recordedbarcodes = new ArrayList<RecordedBarcode>();
			dbh.BeginTransaction();
			
			// Both deletes cover items starting or ending between the date and the next day. The
			// first matches recordings through the appointment resource, the second through the
			// item directly. Rows still in the sync queue are kept.
			if (JSONUtils.isNullOrEmpty(itemsData)) {
				//Clean all
				dbh.Delete("TBLRECORDEDBARCODE",
						"recorded_internalitem_id IN (SELECT rec.internalitem_id FROM TBLRECORDED AS rec " +
						" INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON rec.internalresource_id = apres.internalresource_id" +
						" INNER JOIN TBLITEM AS it ON it.internalitem_id = apres.internalitem_id"+
						" WHERE (DATE(it.start) BETWEEN DATE(%1$s) AND DATE(%2$s) OR DATE(it.end) BETWEEN DATE(%1$s) AND DATE(%2$s))) " +
						"AND internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR " +
						"sync_result_code IN (%3$s) ) GROUP BY internalitem_id)",
						DateTime.FormatDateTime(date),
						DateTime.FormatDateTime(DateTime.AddDays(date, 1)),						
						SyncAdapter.SyncableStatusses);
				
				dbh.Delete("TBLRECORDEDBARCODE",
						"recorded_internalitem_id IN (SELECT rec.internalitem_id FROM TBLRECORDED AS rec INNER JOIN TBLITEM AS it ON it.internalitem_id = rec.internalitem_id " +
						"WHERE (DATE(it.start) BETWEEN DATE(%1$s) AND DATE(%2$s) OR DATE(it.end) BETWEEN DATE(%1$s) AND DATE(%2$s))) " +
						"AND internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR " +
						"sync_result_code IN (%3$s) ) GROUP BY internalitem_id)",
						DateTime.FormatDateTime(date),
						DateTime.FormatDateTime(DateTime.AddDays(date, 1)),
						SyncAdapter.SyncableStatusses);
			}
			else
			{
				List<Object> barcode_ids = new ArrayList<Object>(itemsData.length());
				StringBuilder sb = new StringBuilder();
				
				for (int i =0; i<itemsData.length(); i++)
				{
					RecordedBarcode recbarcode = new RecordedBarcode();
					
					JSONObject itm = itemsData.getJSONObject(i);
					
					recbarcode =  recbarcode.ReadFromJSON(itm);
					if (recbarcode!=null)
					{
						recordedbarcodes.add(recbarcode);
						
						barcode_ids.add(recbarcode.getbarcodeID());
						
						// Builds a comma list of quoted ids for NOT IN, e.g. ids 5 and 7 give
						// '5','7'.
						if (sb.length() > 0) 
							sb.append(',');
						
						sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(recbarcode.getbarcodeID())));
					}
				}
				
				String recbarcodeString = sb.toString();
				
				//Clean up barcode relations
				dbh.Delete("TBLRECORDEDBARCODE",
						"recorded_internalitem_id IN (SELECT rec.internalitem_id FROM TBLRECORDED AS rec " +
						" INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON rec.internalresource_id = apres.internalresource_id" +
						" INNER JOIN TBLITEM AS it ON it.internalitem_id = apres.internalitem_id"+
						" WHERE (DATE(it.start) BETWEEN DATE(%1$s) AND DATE(%2$s) OR DATE(it.end) BETWEEN DATE(%1$s) AND DATE(%2$s))) " +
						"AND internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR " +
						"sync_result_code IN (%3$s) ) GROUP BY internalitem_id) AND barcode_id NOT IN (%4$s)",
						DateTime.FormatDateTime(date),
						DateTime.FormatDateTime(DateTime.AddDays(date, 1)),						
						SyncAdapter.SyncableStatusses,
						recbarcodeString);
				
				dbh.Delete("TBLRECORDEDBARCODE",
						"recorded_internalitem_id IN (SELECT rec.internalitem_id FROM TBLRECORDED AS rec INNER JOIN TBLITEM AS it ON it.internalitem_id = rec.internalitem_id " +
						"WHERE (DATE(it.start) BETWEEN DATE(%1$s) AND DATE(%2$s) OR DATE(it.end) BETWEEN DATE(%1$s) AND DATE(%2$s))) " +
						"AND internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR " +
						"sync_result_code IN (%3$s) ) GROUP BY internalitem_id) AND barcode_id NOT IN (%4$s)",
						DateTime.FormatDateTime(date),
						DateTime.FormatDateTime(DateTime.AddDays(date, 1)),
						SyncAdapter.SyncableStatusses,
						recbarcodeString);
				 
				for(RecordedBarcode itm : recordedbarcodes) 
				{
					if(cursor != null && !cursor.isClosed())
					{
						cursor.close();
					}
					
					//Does the item exists?
					cursor = dbh.Select("SELECT internalitem_id FROM TBLRECORDEDBARCODE WHERE barcode_id = %1$s", DatabaseUtils.sqlEscapeString(itm.getbarcodeID().toString()));
					
					// The barcode is linked to the local internal id of its recording before it is
					// updated or inserted.
					itm.setrecordedinternalitemID(RecordedAdapter.getRecordedInternalItemId(context, itm.getrecordedID()));
					
					if(cursor != null && cursor.moveToNext())
					{
						long itemID = cursor.getLong(0);
						itm.setInternal_barcode_id(itemID);
						
						boolean itemInQueue = syncAdapter.IsItemInQueueStatus(itemID);
						inQueue |= itemInQueue;
						// Barcodes still queued for sync are not overwritten; the local pending
						// change stays.
						if(!itemInQueue)
						{
							ContentValues cont = new ContentValues();
							
							cont.put("recorded_id", itm.getrecordedID());
							cont.put("recorded_internalitem_id", itm.getrecordedinternalitemID());
							cont.put("barcode_value", itm.getbarcodevalue());
							
							dbh.Update("TBLRECORDEDBARCODE", cont, "internalitem_id = %d", itemID);
						}
						else {
							LogUtils.LogError("!!!! Tried to update recorded barcode still in sync !!!! ");
						}
					}
					else
					{
						// A new barcode gets a fresh internal id before it is stored.
						itm.setInternal_barcode_id(SyncAdapter.CreateNewInternalId("Barcode"));
						
						BarcodeAdapter.SetRecordedBarcode(context,itm);
					}
				}
			}
			
		
			// The hash is saved only if no existing barcode was found in the sync queue, so queued
			// data is fetched again later.
			if (!inQueue) hashAdapter.SetHash("RecordedBarcodes", hash);
			dbh.TransactionComplete();
			
			dataSucceeded = dataSucceeded && true;
		}
		catch(Exception ex)
		{
			LogUtils.LogWtf(ex.getMessage(), ex);
			dataSucceeded = false;
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			
			dbh.EndTransaction();
			
			LogUtils.LogDebug("setRecordedBarcode data completed: " + (new Date().getTime() - loadTime) + "ms");
		}
	}
	
}
