package mch.careware.android.Adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Sync.SyncAdapter;
import mch.careware.android.Utils.BooleanUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores agenda and appointment resource data received as JSON in the local database.
 */
public class AgendaAdapter {

	private DatabaseHelper dbh;
    private SyncAdapter syncAdapter;
    private Context context;
	private AgendaHashAdapter hashAdapter;
	
	private int employeeContractID;
	
	private Date date;
	private boolean dataSucceeded;
	
	private void setAgenda(JSONArray agenda, String hash)
	{
		try {
		
		long start = new Date().getTime();
		
		List<Integer> appointmentIDs = null, recordedIDs = null;
    	boolean syncInProgress = false;

		try {
			dbh.BeginTransaction();

            if(JSONUtils.isNullOrEmpty(agenda) ){

                dbh.Delete("TBLITEM",
                        "employeecontract_id = %1$d AND date(%2$s) BETWEEN date(start) AND date(IFNULL(date(end),'2099-12-31T23:59:59.999')) AND internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%3$s) ) GROUP BY internalitem_id) AND internalitem_id NOT IN (SELECT internalitem_id FROM TBLRECORDED WHERE resourcetype = -1 OR resourcetype = -2)",
                        new Object[]{employeeContractID, DateTime.FormatDateTime(date), SyncAdapter.SyncableStatusses});
            }
			else
				{
					appointmentIDs = new ArrayList<Integer>(agenda.length()/2);
					recordedIDs = new ArrayList<Integer>(agenda.length()/2); 

					
					String sql = "SELECT internalitem_id FROM TBLITEM AS i WHERE i.appointment_id = %1$s OR i.recorded_id = %2$s";

					Cursor cur = null;
					
					JSONObject agendaObject;
					Integer appointmentID, recordedID;

					ContentValues vt = new ContentValues();
					
					for (int i = 0; i< agenda.length(); i++)
					{
						
						agendaObject = agenda.optJSONObject(i);
						
						appointmentID 	= JSONUtils.optInteger(agendaObject, "AppointmentID");
						recordedID 		= JSONUtils.optInteger(agendaObject, "RecordedID");

						Object[] params = new Object[] { appointmentID, recordedID };
						
						if (appointmentID != null){
							appointmentIDs.add(appointmentID);														
						}

						if (recordedID != null){
							recordedIDs.add(recordedID);							
						}
						
						JSONObject agendaItem = agenda.optJSONObject(i);
						
						vt.put("employeecontract_id", employeeContractID);
						vt.put("appointment_id", appointmentID);
						vt.put("recorded_id", recordedID);
						vt.put("row1", JSONUtils.optString(agendaItem, "Row1"));
						vt.put("row2", JSONUtils.optString(agendaItem, "Row2"));
						vt.put("row3", JSONUtils.optString(agendaItem, "Row3"));
                        vt.put("addresskeyinformation_needed", agendaItem.getBoolean("AddressKeyInformationNeeded"));
						vt.put("addresskeyinformation_description", JSONUtils.optString(agendaItem, "AddressKeyInformationDescription"));
						vt.put("start", JSONUtils.optString(agendaItem, "Start"));
						vt.put("end", JSONUtils.optString(agendaItem, "End"));
						vt.put("priority", JSONUtils.optInteger(agendaItem, "Priority"));
						vt.put("activity_ids", JSONUtils.optString(agendaItem, "Activities"));
						vt.put("appointmentstatustype_id", agendaItem.getInt("AppointmentStatusTypeID"));

						vt.put("valid_type", agendaItem.getInt("IsValidType"));
						vt.put("has_alternative_address", agendaItem.getInt("HasAlternativeAddress"));
						vt.put("original_times", JSONUtils.optString(agendaItem, "OriginalTimes"));
						
						
						vt.put("longitude", JSONUtils.optString(agendaItem, "Longitude"));
						vt.put("latitude", JSONUtils.optString(agendaItem, "Latitude"));
						
						vt.put("created_by", JSONUtils.optInteger(agendaItem, "CreatedBy"));
						vt.put("item_action", JSONUtils.optInteger(agendaItem, "ActionType"));
						vt.put("subject", JSONUtils.optString(agendaItem, "Subject"));
						vt.put("content", JSONUtils.optString(agendaItem, "Content"));
						
						int isWeekPlanning = BooleanUtils.isTrue(JSONUtils.optString(agendaItem, "IsWeekPlanning", "false")) ? 1 : 0;
						vt.put("isweekplanning", isWeekPlanning);
						
						int id = 0;
						boolean found = false;
				    	try{
					    	cur = dbh.Select(sql, params);
					    	
					    	if(cur != null && cur.moveToNext())
					    	{
					    		id = cur.getInt(0);
					    		found = true;
					    	}
					    	else{
					    		found = false;
					    	}

				    	}
				    	catch(Exception e)
				    	{
				    		throw e;
				    	}
				    	finally{
				    		
				    		if(cur != null)
				    		{
				    			if(!cur.isClosed())
				    				cur.close();
				    		}
				    		cur = null;
				    		
				    	}
				    	
				    	if (found){
				    		
				    		boolean inSync = syncAdapter.IsItemInQueueStatus(id);
				    		syncInProgress |= inSync;
				    		if(!inSync){
				    			inSync = AppointmentIsInSync(id, false);
				    		}
				    		
				    		vt.put("internalitem_id", id);
				    		
				    		if (!inSync)
					    	{
						    	dbh.Update("TBLITEM", vt, "internalitem_id = %d", id);
					    	}
						    else
						    {
						    	LogUtils.LogWtf("!!!! Tried to update TBLITEM item still in sync !!!! ");  
						    	
						    }
				    	}
				    	else
				    	{
				    		vt.put("internalitem_id", syncAdapter.NewInternalId("Appointment"));
				    		dbh.InsertOrThrow("TBLITEM", vt);
				    	}

					}

                    List<Integer> amids = new ArrayList<Integer>();
                    amids.addAll(appointmentIDs);

                    List<Integer> remids = new ArrayList<Integer>();
                    remids.addAll(recordedIDs);

                    // keep the NOT IN lists of the delete query non-empty
                    if(appointmentIDs.size() == 0){
                        appointmentIDs.add(-1);
                    }

                    if(recordedIDs.size() == 0){
                        recordedIDs.add(-1);
                    }

                    dbh.Delete("TBLITEM",
                            "employeecontract_id = %1$d AND date(%2$s) BETWEEN date(start) AND date(IFNULL(date(end),'2099-12-31T23:59:59.999')) AND ((appointment_id IS NOT NULL AND appointment_id NOT IN(%3$s)) OR (recorded_id IS NOT NULL AND recorded_id NOT IN(%4$s))) AND internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%5$s) ) GROUP BY internalitem_id)  AND internalitem_id NOT IN (SELECT internalitem_id FROM TBLRECORDED WHERE resourcetype = -1 OR resourcetype = -2)",
                            new Object[]{employeeContractID, DateTime.FormatDateTimeDay(date), appointmentIDs,
                            recordedIDs, SyncAdapter.SyncableStatusses});

					
				}
				
                if (!syncInProgress && !HasUnsyncedAppointments(appointmentIDs) && !HasUnsyncedRecorded(recordedIDs))
	    		{
						hashAdapter.SetHash("Agenda", hash);
	    		}

				dbh.TransactionComplete();		
				
				dataSucceeded &= true; 
				
			
			
		} 
		catch (Exception e) {
			LogUtils.LogError(e.getMessage(), e);
			dataSucceeded = false;
		}
		finally
		{
			dbh.EndTransaction();			

		}
		
		long end = new Date().getTime();
		LogUtils.LogDebug("setAgenda data completed: " + ((end - start) + "ms"));
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}
	
	/***
	 * Checks if the Appointment, or one of its resource recordings or resources, is in the Sync queue.
	 * @param internalItemID internal id of the Appointment or AppointmentResource
	 * @param isAppointmentResource true if internalItemID belongs to an AppointmentResource
	 * @return true if the Object is in the Queue and false if it is not
	 */
	private boolean AppointmentIsInSync(int internalItemID, boolean isAppointmentResource)
	{
		int appointmentIDref = isAppointmentResource ? AppointmentAdapter.getAppointmentInternalIDFromAppointmentResourceInternalID(context, internalItemID): internalItemID;
		
		 if(syncAdapter.IsItemInQueueStatus(appointmentIDref))
	     {
	            return true;
	     }
	     else
	     {
	            List<Integer> recordedIDs = AppointmentAdapter.getResourceRecordings(context, appointmentIDref);
	            if(recordedIDs != null && recordedIDs.size() > 0)
	            {
	                   for (int i = 0; i < recordedIDs.size();i++ )
	                   {
	                         if(syncAdapter.IsItemInQueueStatus(recordedIDs.get(i)))
	                         {
	                                return true;
	                         }
	                   }
	            }

	            List<Integer> appResourceIDs = AppointmentAdapter.getResources(context, appointmentIDref);
	            if(appResourceIDs != null && appResourceIDs.size() > 0)
	            {
	                   for (int i = 0; i < appResourceIDs.size();i++ )
	                   {
	                         if(syncAdapter.IsItemInQueueStatus(appResourceIDs.get(i)))
	                         {
	                                return true;
	                         }
	                   }
	            }

	            return false;
	     }
	}
	
	private void setAppointmentResources(JSONArray resources, String hash){
		try {
		
		long start = new Date().getTime();
		List<Integer> appResIDs = null;

        boolean syncInProgress = false;
        Cursor cur = null;
		
		try
		{
			dbh.BeginTransaction();
			if(JSONUtils.isNullOrEmpty(resources))
            {
				dbh.Delete("TBLAPPOINTMENTRESOURCE",
						"internalitem_id NOT IN(SELECT internalitem_id FROM TBLITEM) OR (date(%2$s) BETWEEN date(appointmentresource_start) AND date(IFNULL(appointmentresource_end,'2099-12-31T00:00:00.000')) AND internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%3$s) ) GROUP BY internalitem_id) AND internalrecorded_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%3$s)) GROUP BY internalitem_id))",
						new Object[]{employeeContractID, DateTime.FormatDateTime(date), SyncAdapter.SyncableStatusses});
            }
            else
            {
                appResIDs = new ArrayList<Integer>(resources.length());

                //TODO kan hier de neerwaartse select ook in?
                String selectSQL = "SELECT internalitem_id, internalresource_id, internalrecorded_id FROM TBLAPPOINTMENTRESOURCE WHERE appointmentresource_id = %d";

                ContentValues vt = new ContentValues();

                for (int i = 0; i < resources.length(); i++) {
                    try {

                        JSONObject appResObject = resources.getJSONObject(i);

                        int appResourceID = appResObject.getInt("ID");
                        appResIDs.add(appResourceID);
                        int appointmentID = appResObject.getInt("AppointmentID");
                        Integer recordingID = JSONUtils.optInteger(appResObject, "RecordedID");
                        vt.remove("recorded_id");
                        vt.remove("internalrecorded_id");

                        vt.put("appointment_id", appointmentID);
                        vt.put("appointmentresource_id", appResourceID);
                        vt.put("resource_id", appResObject.getInt("ResourceID"));
                        vt.put("resourcetype", appResObject.getInt("ResourceTypeID"));

                        vt.put("appointmentresource_start", appResObject.getString("Start"));
                        vt.put("appointmentresource_end", JSONUtils.optString(appResObject, "End"));

                        vt.put("backoffice_id", JSONUtils.optString(appResObject, "BackOfficeId"));


                        boolean update = false;

                        if (cur != null) {
                            if (!cur.isClosed()) cur.close();
                        }
                        cur = dbh.Select(selectSQL, appResourceID);

                        if (cur != null) {
                            if (cur.moveToNext()) {
                                int internalItemID = cur.getInt(0);
                                int internalResourceID = cur.getInt(1);

                                boolean inSync = syncAdapter.IsItemInQueueStatus(internalItemID);
                                syncInProgress |= inSync;
								
                                vt.put("internalitem_id", internalItemID);
                                vt.put("internalresource_id", internalResourceID);

                                if (recordingID != null) {
                                    vt.put("recorded_id", recordingID);

                                    if (cur.isNull(2)) {
                                        if (cur != null) {
                                            if (!cur.isClosed()) cur.close();
                                        }

                                        long internalRecordingID = syncAdapter.NewInternalId("AppointmentResource");
                                        vt.put("internalrecorded_id", internalRecordingID);
                                    }

                                    if (cur != null) {
                                        if (!cur.isClosed()) cur.close();
                                    }

                                } else {
                                    vt.putNull("recorded_id");
                                    vt.putNull("internalrecorded_id");
                                }

                                if(!inSync){
                                    inSync = AppointmentIsInSync(internalItemID, false);
                                }

                                if (cur != null) {
                                    if (!cur.isClosed()) cur.close();
                                }

                                if (!inSync) {
                                    dbh.Update("TBLAPPOINTMENTRESOURCE", vt, "internalitem_id = %1$d AND internalresource_id = %2$d", new Object[]{internalItemID, internalResourceID});
                                } else {
                                    LogUtils.LogWtf("Critical", "!!!! Tried to update appointment resource still in sync !!!! ");
                                }
                                update = true;
                            }
                        }

                        if (!update) {
                            if (cur != null) {
                                if (!cur.isClosed()) cur.close();
                            }

                            cur = dbh.Select("SELECT internalitem_id FROM TBLITEM AS i WHERE i.appointment_id = %1$s OR i.recorded_id = %2$s", new Object[]{appointmentID, null});
                            long internalItemID;

                            if (cur != null && cur.moveToNext()) {
                                internalItemID = cur.getInt(0);
                            } else {
                                internalItemID = syncAdapter.NewInternalId("AppointmentResource");

                            }

                            vt.put("internalitem_id", internalItemID);

                            if (cur != null) {
                                if (!cur.isClosed()) cur.close();
                            }

                            long internalResourceID = syncAdapter.NewInternalId("InternalAppointmentResource");
                            vt.put("internalresource_id", internalResourceID);

                            if (recordingID != null) {
                                vt.put("recorded_id", recordingID);
                                long internalRecordingID = syncAdapter.NewInternalId("Recorded");
                                vt.put("internalrecorded_id", internalRecordingID);
                            }

							dbh.InsertOrThrow("TBLAPPOINTMENTRESOURCE", vt);
                        }
                    } catch (Exception ex) {
                        throw ex;
                    }
                }
				
				dbh.Delete("TBLAPPOINTMENTRESOURCE",
						"internalitem_id NOT IN(SELECT internalitem_id FROM TBLITEM) AND date(%1$s) BETWEEN date(appointmentresource_start) AND date(IFNULL(appointmentresource_end,'2099-12-31T00:00:00.000')) AND appointmentresource_id NOT IN (%2$s) AND internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%3$s) ) GROUP BY internalitem_id) AND internalrecorded_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%3$s)) GROUP BY internalitem_id)",
						new Object[]{DateTime.FormatDateTimeDay(date), appResIDs, SyncAdapter.SyncableStatusses});
            }

            if(!syncInProgress && !HasUnsyncedAppointmentResources(appResIDs)){
                hashAdapter.SetHash("AppointmentResources", hash);
            }
					
            dbh.TransactionComplete();
				

            dataSucceeded &= true;
		}
		catch(Exception e)
		{
			LogUtils.LogError(e.getMessage(), e);
			dataSucceeded = false;
			
		}
		finally{
			if(cur != null){
				if(!cur.isClosed()) cur.close();
			}

			dbh.EndTransaction();	        

			long end = new Date().getTime();
			LogUtils.LogDebug("setAppointmentResources data completed: " + ((end - start) + "ms"));
		}
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}
}
