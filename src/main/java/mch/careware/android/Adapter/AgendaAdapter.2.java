package mch.careware.android.Adapter;

import android.content.Context;
import android.database.Cursor;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.Client;
import mch.careware.android.Classes.DayItem;
import mch.careware.android.Data.DataException;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.R;
import mch.careware.android.Sync.SyncAdapter;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.WCF.JSON.JSONUtils;
import org.json.JSONObject;

/**
 * Builds the day list for the agenda screen and writes a server day view into the local database.
 * Static helpers read the data; instances hold the employee contract, day and hash state used when
 * storing.
 */
public class AgendaAdapter {
	/**
	 * Static, so inserts from every instance run one at a time, not just inserts on the same
	 * object.
	 */
	private static Object lockObject = new Object();
	private int employeeContractID;
	private Date date;
	private boolean dataSucceeded;
	private DatabaseHelper dbh;
	private Context context;
	private SyncAdapter syncAdapter;
	private AgendaHashAdapter hashAdapter;
	
	/**
	 * Returns agenda and registration items for one day. orderType 1 lists agenda items first,
	 * then a separator and the registrations. Any other value merges everything by time. On any
	 * exception the error is logged and the items gathered so far are returned.
	 */
	public static List<DayItem> getAppointments(String where, Date date, Context context, int employeeContractId, int orderType) {		
		DatabaseHelper dbh = DatabaseHelper.getInstance(context);
	
		Cursor result;
		List<DayItem> items = new ArrayList<DayItem>();
		DayItem item;
		int key = 0;
	
		try {
			// The range runs from the start of the day to one minute before the next day. For a
			// day at 00:00 the range ends at 23:59 of the same day.
			Object[] dates = { DateTime.FormatDateTimeDay(date), DateTime.FormatDateTime( DateTime.AddMinutes(DateTime.AddDay(date), -1)) };
			
			if (orderType == 1) {
				// An item counts for the day if either its start or its end falls in the range, so
				// items crossing midnight show on both days.
				String dateWhere = DatabaseHelper.FormatSQL("((date(start) BETWEEN date(%1$s) AND date(%2$s)) OR (date(end) BETWEEN date(%1$s) AND date(%2$s)))", dates);
				where = (where != "" ? dateWhere + " " + where : dateWhere) + " AND employeecontract_id = " + Integer.toString(employeeContractId);
				
				// Completed registrations match on start or end. Open ones, with no recorded end,
				// only match on their start and only for resource types -1 and -2.
				String selectString = String.format("SELECT rec.internalitem_id, recorded_start, recorded_end, 7 AS TYPE, recorded_start AS ORDERED, resourcetype, row1, row2, row3, 0, rec.appointmentstatustype_id, it.valid_type " + "FROM TBLRECORDED as rec " + "INNER JOIN TBLITEM AS it ON rec.internalitem_id = it.internalitem_id " + "WHERE (((date(recorded_start) BETWEEN date('%1$s') AND date('%2$s') AND recorded_end IS NOT NULL) OR (date(recorded_end) BETWEEN date('%1$s') AND date('%2$s') AND recorded_end IS NOT NULL)) OR (date(recorded_start) BETWEEN date('%1$s') AND date('%2$s') AND recorded_end IS NULL AND (rec.resourcetype = -1 OR rec.resourcetype = -2))) AND it.employeecontract_id = %3$s ORDER BY ORDERED", dates[0], dates[1], employeeContractId);
				
				// Agenda items are fetched before the registrations so they appear at the top of
				// the list.
				items = new AgendaAdapter(context).GetAgendaList(items, where, false, key, employeeContractId);
				
				// Type 99 marks the separator row. It is only added when at least one registration
				// row exists.
				DayItem separator = new DayItem();
				separator.setDayitemType(99);
				
				result = dbh.Select(selectString);
				
				if (result != null && result.moveToFirst()) {
					items.add(separator);
					
					do {
						item = new DayItem();
						// The query returns 7 in its TYPE column, but these rows are always stored
						// as type 6.
						item.setDayitemType(6);
						// A blank start or end becomes DateTime.MinDate() rather than failing to
						// parse.
						item.setRecordedStart((StringUtils.IsNullOrWhiteSpace(result.getString(1)) ? DateTime.MinDate() : DateTime.ParseDateTime(result.getString(1))));
						item.setRecordedEnd((StringUtils.IsNullOrWhiteSpace(result.getString(2)) ? DateTime.MinDate() : DateTime.ParseDateTime(result.getString(2))));
						item.setInternalItemID(result.getLong(0));
						item.setAppointmenttype_id(result.getInt(5));
						item.setRow1(result.getString(6));
						item.setRow2(result.getString(7));
						item.setRow3(result.getString(8));
						item.setHasNotes(ClientNoteAdapter.getHasNotesRegistration(context, item.getInternalItemID(), DateTime.getDate(item.getRecorded_start())));
						item.setPriority((StringUtils.IsNullOrWhiteSpace(result.getString(9)) ? 0 : result.getInt(9)));
						item.setAppointmentstatustype_id(result.getInt(10));
						item.setAppointmentStatus(AppointmentStatusAdapter.getStatus(context, result.getInt(10)));
						item.setValidType(result.getInt(11));
						item.setInternalPosition(key);
						
						// Rows of type 6 without a title get the localised work time title.
						if (StringUtils.IsNullOrWhiteSpace(item.getRow1()) && item.getAppointmenttype_id() == 6) {
							item.setRow1(context.getResources().getString(R.string.dayitem_worktime_title));
						}
						
						if (ResourceTypeAdapter.IsClient(item.getAppointmenttype_id())) {
							item.setOfMultipleBirth(MultipleBirthAdapter.IsItemOfMultipleResource(context, item.getInternalItemID(), false));
						}
						
						key++;
						
						items.add(item);
					} while (result.moveToNext());
				}
				
				result.close();
			}
			else {
				// Four UNION ALL parts, with format arguments in order. Resource type 6
				// registrations give a start row (item type 4) and, when ended, an end row (type
				// 5). Other resource types give type 6. Appointments give type 1, spanning their
				// earliest recorded start to their latest recorded end. ORDER BY ORDERED, type
				// puts end rows (TYPE 1) before start rows (2) and others (7) at the same moment.
				result = dbh.Select("SELECT rec.internalitem_id, recorded_start, recorded_end, %4$d, 2 AS TYPE, recorded_start AS ORDERED, resourcetype, '' AS row1, '' AS row2, '' AS row3, 0 as priority, rec.appointmentstatustype_id, 0 FROM TBLRECORDED as rec INNER JOIN TBLITEM AS it ON it.internalitem_id = rec.internalitem_id WHERE (date(recorded_start) BETWEEN date(%2$s) AND date(%3$s) OR date(recorded_end) BETWEEN date(%2$s) AND date(%3$s)) AND resourcetype = %1$d AND employeecontract_id = %8$d UNION ALL SELECT rec.internalitem_id, recorded_end, recorded_end, %5$d, 1 AS TYPE, recorded_end, resourcetype, '', '', '', 0, rec.appointmentstatustype_id, 0 FROM TBLRECORDED as rec INNER JOIN TBLITEM AS it ON it.internalitem_id = rec.internalitem_id WHERE (date(recorded_start) BETWEEN date(%2$s) AND date(%3$s) OR date(recorded_end) BETWEEN date(%2$s) AND date(%3$s)) AND recorded_end IS NOT NULL  AND resourcetype = %1$d AND employeecontract_id = %8$d UNION ALL SELECT rec.internalitem_id, recorded_start, recorded_end, %6$d, 7 AS TYPE, recorded_start, resourcetype, row1, row2, row3, 0, rec.appointmentstatustype_id, it.valid_type FROM TBLRECORDED as rec INNER JOIN TBLITEM AS it ON rec.internalitem_id = it.internalitem_id WHERE (date(recorded_start) BETWEEN date(%2$s) AND date(%3$s) OR date(recorded_end) BETWEEN date(%2$s) AND date(%3$s)) AND resourcetype <> %1$d AND employeecontract_id = %8$d UNION ALL SELECT it.internalitem_id, recorded_start_min, recorded_end_max, %7$d, 7, recorded_start_min, res.resourcetype, row1, row2, row3, priority, it.appointmentstatustype_id, it.valid_type FROM TBLITEM as it INNER JOIN ( SELECT resourcetype, internalitem_id FROM TBLAPPOINTMENTRESOURCE GROUP BY resourcetype, appointment_id, internalitem_id) AS res ON it.internalitem_id = res.internalitem_id INNER JOIN ( SELECT min(recorded_start) AS recorded_start_min, max(recorded_end) AS recorded_end_max, res2.internalitem_id FROM TBLAPPOINTMENTRESOURCE AS res2 INNER JOIN TBLITEM AS it2 ON res2 .internalitem_id = it2.internalitem_id INNER JOIN TBLRECORDED AS rec ON res2.internalrecorded_id = rec.recorded_id OR res2.internalresource_id = rec.internalresource_id WHERE (date(recorded_start) BETWEEN date(%2$s) AND date(%3$s) OR date(recorded_end) BETWEEN date(%2$s) AND date(%3$s)) OR (date([start]) BETWEEN date(%2$s) AND date(%3$s) OR date([end]) BETWEEN date(%2$s) AND date(%3$s)) GROUP BY res2.appointment_id, res2.internalitem_id ) AS rec ON rec.internalitem_id = it.internalitem_id WHERE employeecontract_id = %8$d order by ORDERED, type", new Object[] { Integer.valueOf(6), dates[0], dates[1], Integer.valueOf(4), Integer.valueOf(5), Integer.valueOf(6), Integer.valueOf(1), Integer.valueOf(employeeContractId) });
				
				if (result != null) {
					while (result.moveToNext()) {
						item = new DayItem();
						item.setInternalItemID(result.getLong(0));
						
						item.setRecordedStart((StringUtils.IsNullOrWhiteSpace(result.getString(1)) ? DateTime.MinDate() : DateTime.ParseDateTime(result.getString(1))));
						item.setRecordedEnd((StringUtils.IsNullOrWhiteSpace(result.getString(2)) ? DateTime.MinDate() : DateTime.ParseDateTime(result.getString(2))));
						// Here the item type comes from column 3 of the query. It is not fixed as
						// in the other branch.
						item.setDayitemType(result.getInt(3));
						item.setAppointmenttype_id(result.getInt(6));
						item.setRow1(result.getString(7));
						item.setRow2(result.getString(8));
						item.setRow3(result.getString(9));
						item.setHasNotes(ClientNoteAdapter.getHasNotesRegistration(context, item.getInternalItemID(), DateTime.getDate(item.getRecorded_start())));
						item.setPriority((StringUtils.IsNullOrWhiteSpace(result.getString(10)) ? 0 : result.getInt(10)));
						item.setAppointmentstatustype_id(result.getInt(11));
						item.setAppointmentStatus(AppointmentStatusAdapter.getStatus(context, result.getInt(11)));
						item.setValidType(result.getInt(12));

						item.setInternalPosition(key);

						// Only appointment rows (type 1) are checked for a signature.
						if (item.getDayitemType() == 1) {
							item.setHasSigned(AttachmentAdapter.IsSigned(context, item.getInternalItemID()));
						}

						if (ResourceTypeAdapter.IsClient(item.getAppointmenttype_id())) {
							// The multiple birth check is told whether the row is an appointment.
							item.setOfMultipleBirth(MultipleBirthAdapter.IsItemOfMultipleResource(context, item.getInternalItemID(), item.getDayitemType() == 1));
						}

						items.add(item);

						key++;
					}
				}
				
				result.close();
				
				// Keeps only agenda items with no recorded start, so appointments already listed
				// by the fourth part of the union do not appear twice.
				String dateWhere = DatabaseHelper.FormatSQL("((date(start) BETWEEN date(%1$s) AND date(%2$s)) OR (date(end) BETWEEN date(%1$s) AND date(%2$s))) AND (recorded_start_min IS NULL OR recorded_start_min = '') ", dates);
				where = (where != "" ? dateWhere + " " + where : dateWhere) + " AND employeecontract_id = " + Integer.toString(employeeContractId);
				
				// Key continues from the registration rows, so the agenda items are passed the
				// next free position.
				items = new AgendaAdapter(context).GetAgendaList(items, where, true, key, employeeContractId);
			}
		} catch (Exception e) {
			// Swallowed on purpose. The caller gets a partial or empty list instead of an
			// exception.
			LogUtils.LogError(e.getMessage(), e);
		}
		
		return items;
	}

	/**
	 * Lists the appointments of the given day for messages. Client appointments get the client's
	 * date of birth added to their title. Errors are logged and an empty or partial list is
	 * returned.
	 */
	public static List<Appointment> getMessageAppointments(Context context, Date date, int employeeContractId) {
		List<Appointment> items = new ArrayList<Appointment>();
		Appointment app;
		
		DatabaseHelper dbh = DatabaseHelper.getInstance(context);
		
		Cursor results;
		
		try {
			// Runs from the start of the day to the start of the next day. Appointments whose
			// status mnemonic is TOA, in any case, are left out.
			String where = DatabaseHelper.FormatSQL("((date(start) BETWEEN date(%1$s) AND date(%2$s)) OR (date(end) BETWEEN date(%1$s) AND date(%2$s))) AND appointmentstatustype_id NOT IN (SELECT appointmentstatustype_id FROM TBLAPPOINTMENTSTATUSTYPE WHERE UPPER(appointmentstatustype_mnemonic) = 'TOA') ", new Object[] { DateTime.FormatDateTimeDay(date), DateTime.FormatDateTimeDay(DateTime.AddDay(date)) });
			
			where = String.format("SELECT it.internalitem_id, row1, it.start, it.end, res.resourcetype FROM TBLITEM AS it INNER JOIN (SELECT resourcetype, appointment_id, internalitem_id FROM TBLAPPOINTMENTRESOURCE GROUP BY resourcetype, appointment_id, internalitem_id) AS res ON it.internalitem_id = res.internalitem_id WHERE %s AND it.employeecontract_id = %d ORDER BY it.start", where, employeeContractId);
			
			results = dbh.Select(where);

			if (results != null && results.moveToFirst()) {
				do {
					app = new Appointment();

					app.setInternalitem_id(results.getLong(0));
					app.setTitle(results.getString(1));
					app.setAppointment_start(DateTime.ParseDateTime(results.getString(2)));
					app.setAppointment_end(DateTime.ParseDateTime(results.getString(3)));
					
					if (ResourceTypeAdapter.IsClient(results.getInt(4))) {
						Integer clientId = AppointmentAdapter.GetClientID(context, app.getInternalitem_id());
						
						if (clientId != null) {
							Client client = ClientAdapter.getClient(clientId.intValue());
							
							// The title becomes "title (date of birth)" only when a client is
							// found and has a non-blank date of birth.
							if (client != null && !StringUtils.IsNullOrWhiteSpace(client.getDateOfBirthValue())) {
								app.setTitle(app.getTitle() + " (" + client.getDateOfBirthValue() + ")");
							}
						}
					}
					
					items.add(app);
				} while (results.moveToNext());
			}

		} catch (Exception e) {
			LogUtils.LogError(e.getMessage(), e);
		}
		return items;
	}

	/**
	 * Uses employee contract -1 and the current date.
	 */
	public AgendaAdapter(Context context) throws NullPointerException {
		this(context, -1, DateTime.CurrentDate());
	}

	public AgendaAdapter(Context context, Date date) throws NullPointerException {
		this(context, -1, date);
	}

	public AgendaAdapter(Context context, int employeeContractId, Date date) throws NullPointerException {
		// Context is required because the database helper, sync adapter and hash adapter are all
		// built from it.
		if (context == null) throw new NullPointerException();
		
		this.context = context;	
		this.employeeContractID = employeeContractId;
		// Stored as a day value, while the hash adapter below receives the date exactly as passed.
		this.date = DateTime.getDate(date);
		this.dbh = DatabaseHelper.getInstance(context);
		this.syncAdapter = new SyncAdapter(context);
		this.hashAdapter = new AgendaHashAdapter(context, employeeContractId, date);
	}

	public AgendaHashAdapter GetAgendaHashAdapter() {
		return hashAdapter;
	}
	
	/**
	 * Stores every section of a day view response whose key appears in the HashValues read by the
	 * hash adapter. Each removed hash is passed to the setter of its section. Sections without a
	 * hash entry are not touched. Exceptions are logged and rethrown, and the duration is logged
	 * only on success.
	 */
	public void insertDayView(JSONObject resultObj, String formType) throws Exception {		
		long startDate = new Date().getTime();		
		
		try {
			Map<String, String> hashes;
			
			synchronized (lockObject) {
				hashes = hashAdapter.ReadAgendaHashes(resultObj.optJSONArray("HashValues"));
				
				// The order matters. Agenda, resources and registrations are written before the
				// data that belongs to them.
				if (hashes.containsKey("Agenda")) this.setAgenda(resultObj.optJSONArray("Agenda"), hashes.remove("Agenda"));
				if (hashes.containsKey("AppointmentResources")) this.setAppointmentResources(resultObj.optJSONArray("AppointmentResources"), hashes.remove("AppointmentResources"));
				if (hashes.containsKey("Recorded")) this.setRecorded(resultObj.optJSONArray("Recorded"), hashes.remove("Recorded"));
				if (hashes.containsKey("RecordedBarcodes")) this.setRecordedBarcodes(resultObj.optJSONArray("RecordedBarcodes"), hashes.remove("RecordedBarcodes"));				
				// The hash is stored only after the insert returns, so a failed insert leaves the
				// earlier hash in place.
				if (hashes.containsKey("RecordedExpenseAddresses")) {RecordedExpenseAddressAdapter.InsertAddresses(resultObj.optJSONArray("RecordedExpenseAddresses")); hashAdapter.SetHash("RecordedExpenseAddresses", hashes.remove("RecordedExpenseAddresses"));}
				if (hashes.containsKey("Expenses")) this.SetRecordedExpenses(resultObj.optJSONArray("Expenses"), hashes.remove("Expenses"));
				// Runs on every insert, even when no address or expense section was received,
				// after both are written.
				RecordedExpenseAddressAdapter.DeleteAddressOrphans();
				if (hashes.containsKey("ZopProducts")) {ZopProductAdapter.setZopProducts(context, resultObj.optJSONArray("ZopProducts")); hashAdapter.SetHash("ZopProducts", hashes.remove("ZopProducts"));}
				if (hashes.containsKey("Zops")) {ZopAdapter.setZops(context, resultObj.optJSONArray("Zops")); hashAdapter.SetHash("Zops", hashes.remove("Zops"));}
				if (hashes.containsKey("Careschedules")) this.setCareschedule(resultObj.optJSONArray("Careschedules"), hashes.remove("Careschedules"));
				if (hashes.containsKey("ServiceSchedules")) this.setServiceSchedule(resultObj.optJSONArray("ServiceSchedules"), hashes.remove("ServiceSchedules"));
				if (hashes.containsKey("ServiceScheduleMoments")) this.setServiceScheduleMoment(resultObj.optJSONArray("ServiceScheduleMoments"), hashes.remove("ServiceScheduleMoments"));
				if (hashes.containsKey("Locations")) this.setLocations(resultObj.optJSONArray("Locations"), hashes.remove("Locations"));
				if (hashes.containsKey("LocationAddresses")) this.setLocationAddresses(resultObj.optJSONArray("LocationAddresses"), hashes.remove("LocationAddresses"));
				if (hashes.containsKey("LocationRooms")) this.setLocationRooms(resultObj.optJSONArray("LocationRooms"), hashes.remove("LocationRooms"));
				if (hashes.containsKey("ScheduleLocationRooms")) this.setLocationRoomSchedules(resultObj.optJSONArray("ScheduleLocationRooms"), hashes.remove("ScheduleLocationRooms"));
				if (hashes.containsKey("LocationInfoValues")) this.setLocationInfoValues(resultObj.optJSONArray("LocationInfoValues"), hashes.remove("LocationInfoValues"));				
				if (hashes.containsKey("LocationHours")) this.setLocationHours(resultObj.optJSONArray("LocationHours"), hashes.remove("LocationHours"));
				if (hashes.containsKey("LocationContacts")) this.setLocationContactPersons(resultObj.optJSONArray("LocationContacts"), hashes.remove("LocationContacts"));

				// Clients, contact persons and person addresses sit inside the nested ClientsInfo
				// object. When it is missing or empty, their hash entries stay in the map unused.
				if (!JSONUtils.isNullOrEmpty(resultObj, "ClientsInfo")) {
					JSONObject dayViewObj = resultObj.optJSONObject("ClientsInfo");

					if (hashes.containsKey("Clients")) this.setClients(dayViewObj.optJSONArray("Clients"), hashes.remove("Clients"));				
					if (hashes.containsKey("ContactPersons")) this.setContactPersons(dayViewObj.optJSONArray("ContactPersons"), hashes.remove("ContactPersons"));
					if (hashes.containsKey("PersonAddresses")) this.setPersonAddresses(dayViewObj.optJSONArray("PersonAddresses"), hashes.remove("PersonAddresses"));
				}
				
                if (hashes.containsKey("ClientNotes")) this.setClientNotes(resultObj.optJSONArray("ClientNotes"), hashes.remove("ClientNotes"));
                if (hashes.containsKey("AppointmentMessages")) this.setAppointmentMessages(resultObj.optJSONArray("AppointmentMessages"), hashes.remove("AppointmentMessages"));
				if (hashes.containsKey("CareInformations")) this.setCareInformations(resultObj.optJSONArray("CareInformations"), hashes.remove("CareInformations"));

				// Status time and status cost
				if (hashes.containsKey("OverviewStatusTime")) this.SetOverviewWeekStatus(resultObj.optJSONObject("OverviewStatusTime"), hashes.remove("OverviewStatusTime"), 1);
				// The last argument selects the overview kind: 1 for time, 2 for cost.
				if (hashes.containsKey("OverviewStatusCost")) this.SetOverviewWeekStatus(resultObj.optJSONObject("OverviewStatusCost"), hashes.remove("OverviewStatusCost"), 2);

				// AttachmentInfo
				if (hashes.containsKey("AttachmentInfo")) this.SetAttachmentInfo(resultObj.optJSONArray("AttachmentInfo"), hashes.remove("AttachmentInfo"));
				if (hashes.containsKey("RecordedAttachments")) this.SetAttachmenRecordedInfo(resultObj.optJSONArray("RecordedAttachments"), hashes.remove("RecordedAttachments"));
				if (hashes.containsKey("ResourceAttachments")) this.SetAttachmentResourceInfo(resultObj.optJSONArray("ResourceAttachments"), hashes.remove("ResourceAttachments"));
				if (hashes.containsKey("ProductAttachments")) this.SetAttachmentProductInfo(resultObj.optJSONArray("ProductAttachments"), hashes.remove("ProductAttachments"));
				if (hashes.containsKey("ServiceContractAttachments")) this.SetAttachmentServiceContractInfo(resultObj.optJSONArray("ServiceContractAttachments"), hashes.remove("ServiceContractAttachments"));
				if (hashes.containsKey("AppointmentAttachments")) this.SetAttachmentAppointmentInfo(resultObj.optJSONArray("AppointmentAttachments"), hashes.remove("AppointmentAttachments"));

				// Contractors, ContractorEmails and ContractorPhoneNumbers
				if (hashes.containsKey("Contractors")) this.SetContractorInfo(resultObj.optJSONArray("Contractors"), hashes.remove("Contractors"));
				if (hashes.containsKey("ContractorEmails")) this.SetContractorEmailInfo(resultObj.optJSONArray("ContractorEmails"), hashes.remove("ContractorEmails"));
				if (hashes.containsKey("ContractorPhoneNumbers")) this.SetContractorPhoneNumberInfo(resultObj.optJSONArray("ContractorPhoneNumbers"), hashes.remove("ContractorPhoneNumbers"));

				// ExternalTasks, ExternalTaskInquirers, ExternalTaskAddresses, ExternalTaskAttachments, ExternalTaskComments
				if (hashes.containsKey("ExternalTasks")) this.SetExternalTasksInfo(resultObj.optJSONArray("ExternalTasks"), hashes.remove("ExternalTasks"));
				if (hashes.containsKey("ExternalTaskInquirers")) this.SetExternalTaskInquirers(resultObj.optJSONArray("ExternalTaskInquirers"), hashes.remove("ExternalTaskInquirers"));
				if (hashes.containsKey("ExternalTaskAddresses")) this.SetExternalTaskAddresses(resultObj.optJSONArray("ExternalTaskAddresses"), hashes.remove("ExternalTaskAddresses"));
				if (hashes.containsKey("ExternalTaskAttachments")) this.SetExternalTaskAttachments(resultObj.optJSONArray("ExternalTaskAttachments"), hashes.remove("ExternalTaskAttachments"));
				if (hashes.containsKey("ExternalTaskComments")) this.SetExternalTaskComments(resultObj.optJSONArray("ExternalTaskComments"), hashes.remove("ExternalTaskComments"));
				
				// Forms
				if (hashes.containsKey("Forms")) this.SetForms(resultObj.optJSONArray("Forms"), hashes.remove("Forms"));
				// Only recorded forms also take the form type passed by the caller.
				if (hashes.containsKey("RecordedForms")) this.SetRecordedForms(resultObj.optJSONArray("RecordedForms"), hashes.remove("RecordedForms"), formType);
				if (hashes.containsKey("ServiceForms")) this.SetServiceForms(resultObj.optJSONArray("ServiceForms"), hashes.remove("ServiceForms"));
				if (hashes.containsKey("ServiceContractForms")) this.SetServiceContractForms(resultObj.optJSONArray("ServiceContractForms"), hashes.remove("ServiceContractForms"));
				if (hashes.containsKey("ServiceScheduleForms")) this.SetServiceScheduleForms(resultObj.optJSONArray("ServiceScheduleForms"), hashes.remove("ServiceScheduleForms"));
			}
			
			if (this.dataSucceeded) throw new DataException("The recieved data from the server could not be handled");
		} catch (Exception e) {
			LogUtils.LogError(e.getMessage(), e);
			throw e;
		}
		
		LogUtils.LogDebug("DayView Insert data completed: " + (new Date().getTime() - startDate) + "ms");
	}
}
