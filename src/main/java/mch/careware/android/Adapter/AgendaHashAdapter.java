/*
 * Stores and reads named hash strings in TBLAGENDAHASH for one employee contract and one day, and
 * adds week-status chart hashes from TBLCHARTSTATUSHASH. Each instance is bound at construction to
 * a contract id and a date, and both filter every read and the per-name write. ReadAgendaHashes
 * parses Key/Value pairs from a JSON array. GetHashes merges the chart and agenda hashes into one
 * map. SetHash replaces a single entry, while DeleteHashes removes a name across all contracts and
 * days. The write methods join a transaction the caller already has open, or else open and commit
 * their own.
 */
package mch.careware.android.Adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Global;
import mch.careware.android.Utils.Coalescer;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AgendaHashAdapter {
	
	/**
	 * These are name strings for hashes. The stored value can differ from the constant's name; for
	 * example, KEYSERVICESCHEDULEATTACHMENTS is "ResourceAttachments" and KEYRECORDEDEXPENSES is
	 * "Expenses".
	 */
	public static final String KEYAGENDA = "Agenda";
	public static final String KEYRECORDED = "Recorded";
	public static final String KEYFORMS = "Forms";
	public static final String KEYRECORDEDFORMS = "RecordedForms";
	public static final String KEYSERVICEFORMS = "ServiceForms";
	public static final String KEYSERVICECONTRACTFORMS = "ServiceContractForms";
	public static final String KEYSERVICESCHEDULEFORMS = "ServiceScheduleForms";
	public static final String KEYSERVICECONTRACTATTACHMENTS = "ServiceContractAttachments";
	public static final String KEYSERVICESCHEDULEMOMENTS = "ServiceScheduleMoments";
	public static final String KEYSERVICESCHEDULEATTACHMENTS = "ResourceAttachments";
	public static final String KEYSERVICESCHEDULES = "ServiceSchedules";
	public static final String KEYOVERVIEWSTATUSCOST = "OverviewStatusCost";
	public static final String KEYOVERVIEWSTATUSTIME = "OverviewStatusTime";
	public static final String KEYCONTACTPERSONS = "ContactPersons";
	public static final String KEYPERSONADDRESSES = "PersonAddresses";
	public static final String KEYLOCATIONS = "Locations";
	public static final String KEYLOCATIONCONTACTS = "LocationContacts";
	public static final String KEYLOCATIONADDRESSES = "LocationAddresses";
	public static final String KEYLOCATIONHOURS = "LocationHours";
	public static final String KEYLOCATIONROOMS = "LocationRooms";
	public static final String KEYSCHEDULELOCATIONROOMS = "ScheduleLocationRooms";
	public static final String KEYZOPS = "Zops";
	public static final String KEYZOPPRODUCTS = "ZopProducts";
	public static final String KEYEXTERNALTASKS = "ExternalTasks";
	public static final String KEYPRODUCTATTACHMENTS = "ProductAttachments";
	public static final String KEYRECORDEDATTACHMENTS = "RecordedAttachments";
	public static final String KEYRECORDEDEXPENSES = "Expenses";
	public static final String KEYRECORDEDEXPENSEADDRESSES = "RecordedExpenseAddresses";
	public static final String KEYRECORDEDBARCODES = "RecordedBarcodes";
	public static final String KEYLOCATIONSINFOVALUES = "LocationInfoValues";
	public static final String KEYAPPOINTMENTMESSAGES = "AppointmentMessages";
	public static final String KEYAPPOINTMENTRESOURCES = "AppointmentResources";
	public static final String KEYCARESCHEDULES = "Careschedules";
	public static final String KEYAPPOINTMENTATTACHMENTS = "AppointmentAttachments";
	public static final String KEYCLIENTS = "Clients";
	public static final String KEYCONTRACTORS = "Contractors";
	public static final String KEYCONTRACTORPHONENUMBERS = "ContractorPhoneNumbers";
	public static final String KEYCONTRACTOREMAILS = "ContractorEmails";
	public static final String KEYCLIENTNOTES = "ClientNotes";
	public static final String KEYEXTERNALTASKINQUIRERS = "ExternalTaskInquirers";
	public static final String KEYEXTERNALTASKADDRESSES = "ExternalTaskAddresses";
	public static final String KEYEXTERNALTASKCOMMENTS = "ExternalTaskComments";
	public static final String KEYEXTERNALTASKATTACHMENTS = "ExternalTaskAttachments";
	public static final String KEYATTACHMENTINFO = "AttachmentInfo";
	public static final String KEYCAREINFORMATIONS = "CareInformations";
	
	/**
	 * This is the shared database helper. The contract id and date below are fixed for the life of
	 * the instance.
	 */
	private DatabaseHelper dbh;
	private int employeeContractID;
	private Date date;
	
	/**
	 * The date must fall inside the chart hash's start and end, both of which are included. The
	 * format arguments are filled in through dbh.Select.
	 */
	private static final String OVERVIEWWEEKSTATUSHASH = "SELECT charttype_id, chartstatushash_hash FROM TBLCHARTSTATUSHASH WHERE employeecontract_id = %1$d AND date(%2$s) BETWEEN date(chartstatushash_start) AND date(chartstatushash_end)";
	
	private static final String TBLAGENDAHASHSELECTALL = "SELECT agendahash_name, agendahash_value FROM TBLAGENDAHASH WHERE employeecontract_id = %1$d AND date(agendahash_date) = date(%2$s)";
	private static final String TBLAGENDAHASHSELECT = "SELECT agendahash_value FROM TBLAGENDAHASH WHERE agendahash_name = %1$s AND employeecontract_id = %2$d AND date(agendahash_date) = date(%3$s)";
	/**
	 * This where clause removes one name for this contract and day only. The one below removes
	 * that name for every contract and every day.
	 */
	private static final String TBLAGENDAHASHDELETE = "employeecontract_id = %1$d AND date(agendahash_date) = date(%2$s) AND agendahash_name = %3$s";
	private static final String TBLAGENDAHASHDELETEKEY = "agendahash_name = %1$s";
	
	public AgendaHashAdapter(){
		// Uses contract id 0 and today's date.
		this(Global.getGlobalApplicationContext(), 0, DateTime.Today());
	}
	
	public AgendaHashAdapter(int employeeContractID, Date date){
		this(Global.getGlobalApplicationContext(), employeeContractID, date);
	}
	
	public AgendaHashAdapter(Context context, int employeeContractID, Date date){
		this.employeeContractID = employeeContractID;
		// A null date becomes today, so date is never null afterwards.
		this.date = Coalescer.Coalesce(date, DateTime.Today());
		this.dbh = DatabaseHelper.getInstance(context);
	}
	
	/**
	 * Each element must be an object with string "Key" and "Value" members; otherwise getString
	 * throws JSONException. A later duplicate Key overwrites an earlier one. For example,
	 * [{"Key":"Agenda","Value":"abc"}] gives {Agenda=abc}.
	 */
	public Map<String, String> ReadAgendaHashes(JSONArray jsonArray) throws JSONException{
		if(JSONUtils.isNullOrEmpty(jsonArray)) return new HashMap<String, String>();

		Map<String, String> hashes = new HashMap<String, String>();
		
		for(int i=0; i < jsonArray.length(); i++){
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			hashes.put(jsonObject.getString("Key"), jsonObject.getString("Value"));
		}
		
		return hashes;
	}
	
	/**
	 * Returns the stored value for hashName on this contract and day. It returns null when no row
	 * matches or the query fails, and errors are only logged. The elapsed time is logged only on
	 * that null path, since a found value returns from inside the try.
	 */
	public String GetHash(String hashName){
		Cursor cursor = null;
		
		long start = new Date().getTime();
		
		try{
			cursor = dbh.Select(TBLAGENDAHASHSELECT, hashName, employeeContractID, DateTime.FormatDateTimeDay(date));
			
			if(cursor != null && cursor.moveToNext()){
				return cursor.getString(0);
			}
		}catch(Exception ex){
			LogUtils.LogError(ex.getMessage(), ex);
		}finally{
			if(cursor != null) cursor.close();
		}
		
		final long hashCompleted = new Date().getTime() - start;
		LogUtils.LogDebug("getDayViewHashes completed: " + hashCompleted + "ms");
		
		return null;
	}
	
	/**
	 * The chart hashes are put in first, so an agenda row whose name is OverviewStatusTime or
	 * OverviewStatusCost overwrites the chart value. Query errors are logged and leave whatever
	 * was gathered so far.
	 */
	public Map<String, String> GetHashes(){
		Map<String, String> hashes = new HashMap<String, String>();
		
		long start = new Date().getTime();
		
		GetOverviewWeekStatusHashes(hashes);
		
		Cursor cursor = null;
		try {
			cursor = dbh.Select(TBLAGENDAHASHSELECTALL, employeeContractID, DateTime.FormatDateTimeDay(date));
			
			if(cursor != null){
				while(cursor.moveToNext()){
					hashes.put(cursor.getString(0), cursor.getString(1));
				}
			}
		}catch(Exception ex){
			LogUtils.LogError(ex.getMessage(), ex);
		}
		finally {
			if(cursor != null) cursor.close();
		}
					
		final long hashCompleted = new Date().getTime() - start;
		LogUtils.LogDebug("getDayViewHashes completed: " + hashCompleted + "ms");
			
		return hashes;
	}

	public void GetOverviewWeekStatusHashes(Map<String, String> hashes){
		Cursor cursor = null;
		try {
			cursor = dbh.Select(OVERVIEWWEEKSTATUSHASH, employeeContractID, DateTime.FormatDateTimeDay(date));
			if(cursor != null){
				while(cursor.moveToNext()){
					// A charttype_id of 1 maps to the time key, and any other value maps to the
					// cost key. If several rows share a key, the last one read wins.
					hashes.put(cursor.getInt(0) == 1 ? KEYOVERVIEWSTATUSTIME : KEYOVERVIEWSTATUSCOST , cursor.getString(1));
				}
			}
		}catch(Exception ex){
			LogUtils.LogError(ex.getMessage(), ex);
		}
		finally {
			if(cursor != null) cursor.close();
		}
	}
	
	/**
	 * A blank name is ignored. Otherwise the name is removed for every contract and every day.
	 */
	public void DeleteHashes(String keyName){
		if(StringUtils.IsNullOrWhiteSpace(keyName)) return;
		
		boolean needToClose = false;
		try {
			// needToClose is true only when this call opened the transaction, so a caller's
			// transaction is left for the caller to finish. If Delete throws, TransactionComplete
			// is skipped but EndTransaction still runs in finally.
			needToClose = !dbh.InTransaction();
			if(needToClose) dbh.BeginTransaction(); 
			dbh.Delete("TBLAGENDAHASH", TBLAGENDAHASHDELETEKEY, keyName);
			if(needToClose) dbh.TransactionComplete();
		} catch (Exception ex) {
			LogUtils.LogError(ex.getMessage(), ex);
		}
		finally{
			if(needToClose) dbh.EndTransaction();
		}
		
	}
	
	/**
	 * Returns false without writing when the name or value is blank, or when any step throws.
	 * Returns true once the insert has run.
	 */
	public boolean SetHash(String hashName, String hashValue){
		if(StringUtils.IsNullOrWhiteSpace(hashName)) return false;
		if(StringUtils.IsNullOrWhiteSpace(hashValue)) return false;
		
		boolean needToClose = false;
		try{
			needToClose = !dbh.InTransaction();
			if(needToClose) dbh.BeginTransaction();
			
			ContentValues values = new ContentValues();
			values.put("employeecontract_id", employeeContractID);
			values.put("agendahash_date", DateTime.FormatDateTimeDay(date));
			values.put("agendahash_name", hashName);
			values.put("agendahash_value", hashValue);
		
			// Deleting first removes the previous value for this contract, day and name. The
			// insert then leaves one row from this call for that key.
			dbh.Delete("TBLAGENDAHASH", TBLAGENDAHASHDELETE, employeeContractID, DateTime.FormatDateTimeDay(date), hashName);
			
			dbh.Insert("TBLAGENDAHASH", values);
						
			if(needToClose) dbh.TransactionComplete();
			
			return true;
		}catch(Exception ex){
			LogUtils.LogError(ex.getMessage(), ex);
			return false;
		}finally{
			if(needToClose) dbh.EndTransaction();
		}
		
	}
	
	
	
}
