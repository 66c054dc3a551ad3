/*
 * Reads form definitions and recorded (filled-in) forms from the local database and maps each row
 * into InternalFormModel or InternalRecordedFormModel. Each public method fills one of the fixed
 * SQL templates below with String.format and runs it through DatabaseHelper.getInstance().Select.
 * It then walks the cursor with ReadInternalForm or ReadInternalRecordedForm and closes the cursor
 * in a finally block through CloseCursor. The methods hold no shared state and can be called in
 * any order. Failures are logged and come back as an empty or partial list, null, or false, so
 * callers never see an exception. The overloads without a flag keep only forms in FormState.Final.
 */
package mch.careware.android.Adapter.Forms;

import android.database.Cursor;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mch.careware.android.Adapter.RecordedAdapter;
import mch.careware.android.Classes.Forms.FormState;
import mch.careware.android.Classes.Recorded;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Global;
import mch.careware.android.Sync.SyncAdapter;
import mch.careware.android.Sync.SyncObjectRecordedForm;
import mch.careware.android.Utils.CSVHelper;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.ViewModels.Forms.FormDownloadState;
import mch.careware.android.ViewModels.Forms.InternalFormModel;
import mch.careware.android.ViewModels.Forms.InternalRecordedFormModel;

/**
 * Every member is static, and each call opens and closes its own cursor, so nothing carries over
 * between calls.
 */
public class FormReadAdapter {
	/**
	 * ReadInternalForm reads these seven columns by position 0 to 6, so their order must not
	 * change. Every branch that reuses this prefix must alias the Forms table as f.
	 */
	private static final String Get_Forms_Columns = " SELECT [f].[Id], [f].[Name], [f].[State], [f].[CreatedOn], [f].[ModifiedOn], [f].[ReferencedOn], [f].[DownloadState] ";
	/**
	 * Six ways an appointment item can reach a form: schedule forms; service forms through the
	 * schedule's zop product; service forms through the schedule's ServiceId; contract forms
	 * through the schedule's zop product; and contract or service forms when the appointment
	 * resource id is itself a zop product id. %1$d is the item id and %2$d is the download state
	 * to exclude. UNION drops duplicate rows, so a form reachable by several paths appears once.
	 */
	private static final String GET_Appointment_Forms = Get_Forms_Columns + " FROM TBLITEM AS it "
			+ " INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id= apres.internalitem_id "
			+ " INNER JOIN TBLSERVICESCHEDULEMOMENT AS sm ON sm.resource_id = apres.resource_id "
			+ " INNER JOIN TBLSERVICESCHEDULE AS ss ON ss.serviceschedule_id = sm.serviceschedule_id "
			+ " INNER JOIN ServiceScheduleForms AS ssf ON ssf.ServiceScheduleClassicId = ss.serviceschedule_id "
			+ " INNER JOIN Forms AS [f] ON [f].[Id] = ssf.Id "
			+ " WHERE it.internalitem_id = %1$d and [f].DownloadState NOT IN (%2$d)"
			+ " UNION "
			+ Get_Forms_Columns + " FROM TBLITEM AS it "
			+ " INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id= apres.internalitem_id "
			+ " INNER JOIN TBLSERVICESCHEDULEMOMENT AS sm ON sm.resource_id = apres.resource_id "
			+ " INNER JOIN TBLSERVICESCHEDULE AS ss ON ss.serviceschedule_id = sm.serviceschedule_id "
			+ " INNER JOIN TBLZOPPRODUCT AS zp ON zp.zopproduct_id = ss.zopproduct_id "
			+ " INNER JOIN ServiceForms AS sf ON zp.product_id = sf.ServiceClassicId "
			+ " INNER JOIN Forms AS [f] ON [f].Id = sf.Id "
			+ " WHERE it.internalitem_id = %1$d and [f].DownloadState NOT IN (%2$d)"
			+ " UNION "
			+ Get_Forms_Columns + " FROM TBLITEM AS it "
			+ " INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id= apres.internalitem_id "
			+ " INNER JOIN TBLSERVICESCHEDULEMOMENT AS sm ON sm.resource_id = apres.resource_id "
			+ " INNER JOIN TBLSERVICESCHEDULE AS ss ON ss.serviceschedule_id = sm.serviceschedule_id "
			+ " INNER JOIN ServiceForms AS sf ON sf.ServiceClassicId = ss.ServiceId "
			+ " INNER JOIN Forms AS [f] ON [f].Id = sf.Id "
			+ " WHERE it.internalitem_id = %1$d and [f].DownloadState NOT IN (%2$d)"
			+ " UNION "
			+ Get_Forms_Columns + " FROM TBLITEM AS it "
			+ " INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id= apres.internalitem_id "
			+ " INNER JOIN TBLSERVICESCHEDULEMOMENT AS sm ON sm.resource_id = apres.resource_id "
			+ " INNER JOIN TBLSERVICESCHEDULE AS ss ON ss.serviceschedule_id = sm.serviceschedule_id "
			+ " INNER JOIN TBLZOPPRODUCT AS zp ON zp.zopproduct_id = ss.zopproduct_id "
			+ " INNER JOIN ServiceContractForms AS scf ON zp.product_id = scf.ServiceContractClassicId "
			+ " INNER JOIN Forms AS [f] ON [f].Id = scf.Id "
			+ " WHERE it.internalitem_id = %1$d and [f].DownloadState NOT IN (%2$d)"
			+ " UNION "
			+ Get_Forms_Columns + " FROM TBLITEM AS it "
			+ " INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id= apres.internalitem_id "
			+ " INNER JOIN TBLZOPPRODUCT AS zp ON zp.zopproduct_id = apres.resource_id "
			+ " INNER JOIN ServiceContractForms AS scf ON zp.product_id = scf.ServiceContractClassicId "
			+ " INNER JOIN Forms AS [f] ON [f].Id = scf.Id "
			+ " WHERE it.internalitem_id = %1$d and [f].DownloadState NOT IN (%2$d)"
			+ " UNION "
			+ Get_Forms_Columns + " FROM TBLITEM AS it "
			+ " INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id= apres.internalitem_id "
			+ " INNER JOIN TBLZOPPRODUCT AS zp ON zp.zopproduct_id = apres.resource_id "
			+ " INNER JOIN ServiceForms AS sf ON sf.ServiceClassicId = zp.product_id "
			+ " INNER JOIN Forms AS [f] ON [f].Id = sf.Id "
			+ " WHERE it.internalitem_id = %1$d and [f].DownloadState NOT IN (%2$d)"
			+ " GROUP BY [Id], [Name], [State], [CreatedOn], [ModifiedOn], [ReferencedOn], [DownloadState] "
			+ " ORDER BY [Name] COLLATE NOCASE ";
	/**
	 * The same kinds of path as the appointment query, but only the four that go through a
	 * schedule moment, and keyed on sm.resource_id instead of the item id.
	 */
	private static final String GET_ServiceScheduleMoment_Forms = Get_Forms_Columns + " FROM TBLITEM AS it "
			+ " INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id= apres.internalitem_id "
			+ " INNER JOIN TBLSERVICESCHEDULEMOMENT AS sm ON sm.resource_id = apres.resource_id "
			+ " INNER JOIN TBLSERVICESCHEDULE AS ss ON ss.serviceschedule_id = sm.serviceschedule_id "
			+ " INNER JOIN ServiceScheduleForms AS ssf ON ssf.ServiceScheduleClassicId = ss.serviceschedule_id "
			+ " INNER JOIN Forms AS f ON f.Id = ssf.Id "
			+ " WHERE sm.resource_id = %1$d and f.DownloadState NOT IN (%2$d)"
			+ " UNION				"
			+ Get_Forms_Columns + " FROM TBLITEM AS it "
			+ " INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id= apres.internalitem_id "
			+ " INNER JOIN TBLSERVICESCHEDULEMOMENT AS sm ON sm.resource_id = apres.resource_id "
			+ " INNER JOIN TBLSERVICESCHEDULE AS ss ON ss.serviceschedule_id = sm.serviceschedule_id "
			+ " INNER JOIN TBLZOPPRODUCT AS zp ON zp.zopproduct_id = ss.zopproduct_id "
			+ " INNER JOIN ServiceForms AS sf ON zp.product_id = sf.ServiceClassicId "
			+ " INNER JOIN Forms AS f ON f.Id = sf.Id "
			+ " WHERE sm.resource_id = %1$d and f.DownloadState NOT IN (%2$d)"
			+ " UNION "
			+ Get_Forms_Columns + " FROM TBLITEM AS it "
			+ " INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id= apres.internalitem_id "
			+ " INNER JOIN TBLSERVICESCHEDULEMOMENT AS sm ON sm.resource_id = apres.resource_id "
			+ " INNER JOIN TBLSERVICESCHEDULE AS ss ON ss.serviceschedule_id = sm.serviceschedule_id "
			+ " INNER JOIN ServiceForms AS sf ON sf.ServiceClassicId = ss.ServiceId "
			+ " INNER JOIN Forms AS f ON f.Id = sf.Id "
			+ " WHERE sm.resource_id = %1$d and f.DownloadState NOT IN (%2$d)"
			+ " UNION "
			+ Get_Forms_Columns + " FROM TBLITEM AS it "
			+ " INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id= apres.internalitem_id "
			+ " INNER JOIN TBLSERVICESCHEDULEMOMENT AS sm ON sm.resource_id = apres.resource_id "
			+ " INNER JOIN TBLSERVICESCHEDULE AS ss ON ss.serviceschedule_id = sm.serviceschedule_id "
			+ " INNER JOIN TBLZOPPRODUCT AS zp ON zp.zopproduct_id = ss.zopproduct_id "
			+ " INNER JOIN ServiceContractForms AS scf ON zp.product_id = scf.ServiceContractClassicId "
			+ " INNER JOIN Forms AS f ON f.Id = scf.Id "
			+ " WHERE sm.resource_id = %1$d and f.DownloadState NOT IN (%2$d)"
			+ " GROUP BY [Id], [Name], [State], [CreatedOn], [ModifiedOn], [ReferencedOn], [DownloadState] "
			+ " ORDER BY [Name] COLLATE NOCASE ";
	/**
	 * Only the two paths in which the appointment resource id equals zp.zopproduct_id, filtered on
	 * that zop product id.
	 */
	private static final String GET_ServiceContract_Forms = Get_Forms_Columns + " FROM TBLITEM AS it "
			+ " INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id= apres.internalitem_id "
			+ " INNER JOIN TBLZOPPRODUCT AS zp ON zp.zopproduct_id = apres.resource_id "
			+ " INNER JOIN ServiceContractForms AS scf ON zp.product_id = scf.ServiceContractClassicId "
			+ " INNER JOIN Forms AS f ON f.Id = scf.Id "
			+ " WHERE zp.zopproduct_id = %1$d and f.DownloadState NOT IN (%2$d) "
			+ " UNION "
			+ Get_Forms_Columns + " FROM TBLITEM AS it "
			+ " INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON it.internalitem_id= apres.internalitem_id "
			+ " INNER JOIN TBLZOPPRODUCT AS zp ON zp.zopproduct_id = apres.resource_id "
			+ "	INNER JOIN ServiceForms AS sf ON sf.ServiceClassicId = zp.product_id "
			+ "	INNER JOIN Forms AS f ON f.Id = sf.Id "
			+ " WHERE zp.zopproduct_id = %1$d and f.DownloadState NOT IN (%2$d)"
			+ " GROUP BY [Id], [Name], [State], [CreatedOn], [ModifiedOn], [ReferencedOn], [DownloadState] "
			+ " ORDER BY [Name] COLLATE NOCASE ";
	
	/**
	 * %1$s is placed inside quotes and receives the UUID's string form, so the match is on the
	 * stored text of Id.
	 */
	private static final String GET_FormById = "SELECT [Id], [Name], [State], [CreatedOn], [ModifiedOn], [ReferencedOn], [DownloadState] FROM Forms where [Id] = '%1$s'";
	/**
	 * %1$s is a cutoff produced by DateTime.FormatDateTime and is quoted as a literal, so the <=
	 * comparison relies on ReferencedOn being stored in that same format.
	 */
	private static final String GET_NotUsedForms = "SELECT [Id], [Name], [State], [CreatedOn], [ModifiedOn], [ReferencedOn], [DownloadState] FROM Forms where [ReferencedOn] <= '%1$s'";
	/**
	 * Unlike the other form queries, this one keeps only rows whose DownloadState equals the given
	 * value.
	 */
	private static final String GET_ScheduleForms = "SELECT [Id], [Name], [State], [CreatedOn], [ModifiedOn], [ReferencedOn], [DownloadState] FROM Forms where [DownloadState] = %1$d";
	/**
	 * ReadInternalRecordedForm reads these nine columns by position 0 to 8, so every recorded-form
	 * query here must select them in this order.
	 */
	private static final String Get_RecordedForms_Columns = " SELECT [rf].[Id], [rf].[internalitem_id], [rf].[InternalFormId], [rf].[RecordedId], [rf].[RecordedClassicId], [rf].[RecordedInternalItemId] , [rf].[Name], [rf].[ModifiedOn], [rf].[DownloadState] ";
	/**
	 * Links a recorded form to an appointment through TBLRECORDED and its appointmentresource_id.
	 * Rows come back oldest ModifiedOn first, and forms in the excluded download state are left
	 * out.
	 */
	private static final String GET_AppointmentRecorded_Forms = Get_RecordedForms_Columns + " FROM RecordedForms AS [rf] "
			+ " INNER JOIN TBLRECORDED as [rec] ON [rec].[internalitem_id] = [rf].[RecordedInternalItemId] "
			+ " INNER JOIN TBLAPPOINTMENTRESOURCE as [apres] ON [apres].[appointmentresource_id] = [rec].[appointmentresource_id] "
			+ " INNER JOIN TBLITEM AS [it] ON [it].[internalitem_id] = [apres].[internalitem_id] "
			+ " WHERE [it].[internalitem_id] = %1$d and [rf].[DownloadState] NOT IN (%2$d)  ORDER BY [rf].[ModifiedOn]";
	/**
	 * An existence check: any returned row means yes. Unlike the list query above, it joins
	 * TBLRECORDED to the appointment resource on internalresource_id.
	 */
	private static final String AppointmentHasRecordedForm = "SELECT 1 FROM RecordedForms AS [rb] "
			+ " INNER JOIN TBLRECORDED AS [r] ON [r].[internalitem_id] = [rb].[RecordedInternalItemId] "
			+ " INNER JOIN TBLAPPOINTMENTRESOURCE AS [ar] ON [r].[internalresource_id] = [ar].[internalresource_id] "
			+ " INNER JOIN TBLITEM AS [it] ON [it].[internalitem_id] = [ar].[internalitem_id] "
			+ " WHERE [it].[internalitem_id] = %1$d AND DownloadState <> %2$d";
	/**
	 * Recorded forms whose DownloadState equals %1$d, which GetScheduledRecordedForms fills with
	 * Scheduled.
	 */
	private static final String GET_ScheduleRecordedForms ="SELECT [Id], [internalitem_id], [InternalFormId], [RecordedId], [RecordedClassicId], [RecordedInternalItemId], [Name], [ModifiedOn], [DownloadState] FROM RecordedForms  WHERE [DownloadState] = %1$d";
	private static final String GET_RecordedFormById ="SELECT [Id], [internalitem_id], [InternalFormId], [RecordedId], [RecordedClassicId], [RecordedInternalItemId], [Name], [ModifiedOn], [DownloadState] FROM RecordedForms  WHERE [Id] = '%1$s'";
	/**
	 * Matches on the recorded form's own internalitem_id, not on RecordedInternalItemId.
	 */
	private static final String GET_RecordedFormByInternalItemId ="SELECT [Id], [internalitem_id], [InternalFormId], [RecordedId], [RecordedClassicId], [RecordedInternalItemId], [Name], [ModifiedOn], [DownloadState] FROM RecordedForms  WHERE [internalitem_id] = %1$d";
	/**
	 * A WHERE fragment appended after a query that already uses %1$s, so it takes %2$s. An item
	 * counts as in sync when TBLSYNC holds a row for it with a null sync_status, a null
	 * sync_result_code, or a result code in the supplied list.
	 */
	private static final String GET_RecordedForm_Is_In_Sync = " internalitem_id IN (SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%2$s) ) GROUP BY internalitem_id) ";
	/**
	 * The inverse of the in-sync fragment: recorded forms whose item has no such pending TBLSYNC
	 * row. %1$s is the list of result codes.
	 */
	private static final String GET_Delete_All_RecordedForms = "SELECT [Id], [internalitem_id], [InternalFormId], [RecordedId], [RecordedClassicId], [RecordedInternalItemId], [Name], [ModifiedOn], [DownloadState] FROM RecordedForms "
			+ " WHERE internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%1$s) ) GROUP BY internalitem_id)";
	/**
	 * Like the query above, but it also keeps back rows whose Id appears in the %1$s list. The
	 * result codes move to %2$s.
	 */
	private static final String GET_Delete_Orphans_RecordedForms = "SELECT [Id], [internalitem_id], [InternalFormId], [RecordedId], [RecordedClassicId], [RecordedInternalItemId], [Name], [ModifiedOn], [DownloadState] FROM RecordedForms "
																    + " WHERE Id NOT IN (%1$s) AND internalitem_id NOT IN(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%2$s) ) GROUP BY internalitem_id)";
	private static final String Get_RecordedForms =	"SELECT [Id], [internalitem_id], [InternalFormId], [RecordedId], [RecordedClassicId], [RecordedInternalItemId], [Name], [ModifiedOn], [DownloadState] FROM RecordedForms ";

	/**
	 * The first branch resolves a product through optional joins. The zop product is taken from
	 * the schedule, and when no schedule moment matches, IFNULL falls back to the resource id
	 * itself. The product comes from that zop product, or else from an office task on the same
	 * resource. The second branch takes the product straight from the schedule's ServiceId. Either
	 * branch yields a row only when product_in_flow_form is 1.
	 */
	private static final String FormInFlowFromInternalAppointmentItemId = "SELECT 1 "
			+ " FROM TBLITEM AS [i] "
				+ " INNER JOIN TBLAPPOINTMENTRESOURCE AS [r] ON [r].[internalitem_id] = [i].[internalitem_id] "
				+ " LEFT OUTER JOIN TBLSERVICESCHEDULEMOMENT AS [ssm] ON [ssm].[resource_id] = [r].[resource_id] "
				+ " LEFT OUTER JOIN TBLSERVICESCHEDULE AS [ss] ON [ssm].[serviceschedule_id] = [ss].[serviceschedule_id] "
				+ " LEFT OUTER JOIN TBLZOPPRODUCT AS [zp] ON [zp].[zopproduct_id] = IFNULL([ss].[zopproduct_id], "
																						+ "[r].[resource_id]) "
				+ " LEFT OUTER JOIN TBLOFFICETASK AS [ot] ON [ot].[resource_id] = [r].[resource_id] "
				+ " INNER JOIN TBLPRODUCT AS [p] ON [p].[product_id] = IFNULL([zp].[product_id], [ot].[product_id]) "
			+ " WHERE [i].[internalitem_id] = %1$d "
			+ " AND [p].[product_in_flow_form] = 1 "
			+ " UNION "
			+ " SELECT 1 "
			+ " FROM TBLITEM AS [i] "
				+ " INNER JOIN TBLAPPOINTMENTRESOURCE AS [r] ON [r].[internalitem_id] = [i].[internalitem_id] "
				+ " INNER JOIN TBLSERVICESCHEDULEMOMENT AS [ssm] ON [ssm].[resource_id] = [r].[resource_id] "
				+ " INNER JOIN TBLSERVICESCHEDULE AS [ss] ON [ssm].[serviceschedule_id] = [ss].[serviceschedule_id] "
				+ " INNER JOIN TBLPRODUCT AS [p] ON [p].[product_id] = [ss].[ServiceId] "
			+ " WHERE [i].[internalitem_id] = %1$d "
			+ " AND [p].[product_in_flow_form] = 1";

	/**
	 * Defaults to Final forms only.
	 */
	public static List<InternalFormModel> GetServiceScheduleMomentForms(int resource_id){
		return GetServiceScheduleMomentForms(resource_id, true);
	}
	
	/**
	 * With onlyFinalForms false, every non-deleted form linked to the schedule moment is returned
	 * whatever its state.
	 */
	public static List<InternalFormModel> GetServiceScheduleMomentForms(int resource_id, boolean onlyFinalForms){
		List<InternalFormModel> results = new ArrayList<>();
		Cursor listCursor = null;
		try {
			// Deleted forms are dropped in SQL. The Final-state filter is applied in Java below.
			listCursor = DatabaseHelper.getInstance().Select(String.format(GET_ServiceScheduleMoment_Forms, resource_id,FormDownloadState.Deleted.getValue()));
			if (listCursor != null && listCursor.moveToFirst()) {
				do {
					InternalFormModel internalForm = ReadInternalForm(listCursor);
					// If ReadInternalForm throws on a row, the loop stops, and the rows already
					// added are still returned after the error is logged.
					if(internalForm != null && (!onlyFinalForms || internalForm.getState() == FormState.Final))				
						results.add(internalForm);
				}while(listCursor.moveToNext());
			}
		} catch(Exception ex) {
			LogUtils.LogError("[FormReadAdapter] Error in GetServiceScheduleMomentForms", ex);
		} finally {
			// Runs on success, on exception and on early return, so the cursor is never left open.
			CloseCursor(listCursor);
		}
		return results; 
	}
	
	/**
	 * Defaults to Final forms only.
	 */
	public static List<InternalFormModel> GetAppointmentForms(long appointmentInternalItemId){
		return GetAppointmentForms(appointmentInternalItemId, true);
	}
	
	/**
	 * Uses the six-path appointment query, so forms linked through schedules, services or
	 * contracts are merged into one list sorted by name, ignoring case.
	 */
	public static List<InternalFormModel> GetAppointmentForms(long appointmentInternalItemId, boolean onlyFinalForms){
		List<InternalFormModel> results = new ArrayList<>();
		Cursor listCursor = null;
		try {
			// The long item id fills %1$d, and the Deleted value fills both %2$d uses in every
			// branch.
			listCursor = DatabaseHelper.getInstance().Select(String.format(GET_Appointment_Forms, appointmentInternalItemId,FormDownloadState.Deleted.getValue()));
			if (listCursor != null && listCursor.moveToFirst()) {
				do {
					InternalFormModel internalForm = ReadInternalForm(listCursor);
					if(internalForm != null && (!onlyFinalForms || internalForm.getState() == FormState.Final))					
						results.add(internalForm);
				}while(listCursor.moveToNext());
			}
		} catch(Exception ex) {
			LogUtils.LogError("[FormReadAdapter] Error in GetServiceServiceContractForms", ex);
		} finally {
			CloseCursor(listCursor);
		}
		return results; 
	}

	/**
	 * Defaults to Final forms only.
	 */
	public static List<InternalFormModel> GetServiceServiceContractForms(int zopProductId){
		return GetServiceServiceContractForms(zopProductId, true);
	}

	/**
	 * zopProductId must be the appointment resource id that matches TBLZOPPRODUCT.zopproduct_id.
	 * Contract forms and service forms of that product are merged.
	 */
	public static List<InternalFormModel> GetServiceServiceContractForms(int zopProductId, boolean onlyFinalForms) {
		List<InternalFormModel> results = new ArrayList<>();
		Cursor listCursor = null;
		try {
			listCursor = DatabaseHelper.getInstance().Select(String.format(GET_ServiceContract_Forms, zopProductId, FormDownloadState.Deleted.getValue()));
			if (listCursor != null && listCursor.moveToFirst()) {
				do {
					InternalFormModel internalForm = ReadInternalForm(listCursor);
					if(internalForm != null && (!onlyFinalForms || internalForm.getState() == FormState.Final))
						results.add(internalForm);
				}while(listCursor.moveToNext());
			}
		} catch(Exception ex) {
			LogUtils.LogError("[FormReadAdapter] Error in GetServiceServiceContractForms", ex);
		} finally {
			CloseCursor(listCursor);
		}
 		return results; 
	}

    /**
     * No state filter applies here. Every recorded form on the appointment that is not Deleted is
     * returned, in ModifiedOn order.
     */
    public static List<InternalRecordedFormModel> GetAppointmentRecordedForms(long appointmentInternalItemId){
        List<InternalRecordedFormModel> results = new ArrayList<>();
        Cursor listCursor = null;
        try {
            listCursor = DatabaseHelper.getInstance().Select(String.format(GET_AppointmentRecorded_Forms, appointmentInternalItemId,FormDownloadState.Deleted.getValue()));
            if (listCursor != null && listCursor.moveToFirst()) {
                do {
                    // A null from the reader is skipped, but a thrown exception ends the loop with
                    // the partial list.
                    InternalRecordedFormModel internalForm = ReadInternalRecordedForm(listCursor);
                    if(internalForm != null)
                        results.add(internalForm);
                }while(listCursor.moveToNext());
            }
        } catch(Exception ex) {
            LogUtils.LogError("[FormReadAdapter] Error in GetRecordedFormsToDelete", ex);
        } finally {
            CloseCursor(listCursor);
        }
        return results;
    }
	
	/**
	 * Returns the first matching row, or null when there is no row or any error occurs. A null
	 * formId fails at toString inside the try, so it too is logged and yields null.
	 */
	public static InternalFormModel GetFormById(UUID formId){
		Cursor listCursor = null;
		try {
			listCursor = DatabaseHelper.getInstance().Select(String.format(GET_FormById,formId.toString()));
			if (listCursor != null && listCursor.moveToFirst()) {
				// Returning from inside try still runs the finally block, so the cursor is closed
				// after the model has copied its values out.
				return ReadInternalForm(listCursor);
			}
		} catch(Exception ex) {
			LogUtils.LogError(ex.toString());
		} finally {
			CloseCursor(listCursor);
		}
		return null;
	}

	/**
	 * Same pattern as GetFormById, but it maps the row with ReadInternalRecordedForm, which may
	 * also query TBLRECORDED.
	 */
	public static InternalRecordedFormModel GetRecordedFormById(UUID formId) {
		Cursor listCursor = null;
		try {
			listCursor = DatabaseHelper.getInstance().Select(String.format(GET_RecordedFormById,formId.toString()));
			if (listCursor != null && listCursor.moveToFirst()) {
				return ReadInternalRecordedForm(listCursor);
			}
		} catch(Exception ex) {
			LogUtils.LogError("[FormReadAdapter] Error in GetRecordedFormByIdAsync", ex);
		} finally {
			CloseCursor(listCursor);
		}
		return null;
	}

	/**
	 * Returns forms whose ReferencedOn is on or before today minus the given number of days. It
	 * does not filter on download state.
	 */
	public static List<InternalFormModel> GetNotUsedForms(int days){
		List<InternalFormModel> results = new ArrayList<>();
		Cursor listCursor = null;
		try {
			// For example, days = 30 gives a cutoff of today minus 30 days, and any form last
			// referenced on or before that moment is returned. days = 0 uses today itself.
			String unusedformsDateStr = DateTime.FormatDateTime(DateTime.Today().AddDays(days * -1));
			String query = String.format(GET_NotUsedForms, unusedformsDateStr);
			listCursor = DatabaseHelper.getInstance().Select(query);
			if (listCursor != null && listCursor.moveToFirst()) {
				do {
					InternalFormModel internalForm = ReadInternalForm(listCursor);
					if(internalForm != null)
						results.add(internalForm);
				}while(listCursor.moveToNext());
			}
		} catch(Exception ex) {
			LogUtils.LogError("[FormReadAdapter] Error in GetNotUsedForms", ex);
		} finally {
			CloseCursor(listCursor);
		}
		return results; 
	}

	/**
	 * Passing null selects the query with no Id exclusion.
	 */
	public static List<InternalRecordedFormModel> GetRecordedFormsToDelete(){
		return GetRecordedFormsToDelete(null);
	}

	/**
	 * Returns recorded forms whose item has no pending TBLSYNC row. When ids are given, recorded
	 * forms whose Id is in that list are kept back as well.
	 */
	public static List<InternalRecordedFormModel> GetRecordedFormsToDelete(List<UUID> internalFormIds){
		List<InternalRecordedFormModel> results = new ArrayList<>();

		String queryString;
		// Null and empty are treated alike. An empty list must not reach the Id NOT IN (...)
		// template.
		if(internalFormIds == null || internalFormIds.size() == 0) {
			queryString = String.format(GET_Delete_All_RecordedForms, CSVHelper.CreateCSV(SyncAdapter.SyncableStatusses));
		} else {
			// Both lists are turned into text by CSVHelper.CreateCSV and placed inside IN (...).
			// The ids go first because the template numbers them %1$s.
			queryString = String.format(GET_Delete_Orphans_RecordedForms, CSVHelper.CreateCSV(internalFormIds), CSVHelper.CreateCSV(SyncAdapter.SyncableStatusses));
		}

		Cursor listCursor = null;
		try {
			listCursor = DatabaseHelper.getInstance().Select(queryString);
			if (listCursor != null && listCursor.moveToFirst()) {
				do {
					InternalRecordedFormModel internalForm = ReadInternalRecordedForm(listCursor);
					if(internalForm != null)
						results.add(internalForm);
				}while(listCursor.moveToNext());
			}
		} catch(Exception ex) {
			LogUtils.LogError("[FormReadAdapter] Error in GetRecordedFormsToDelete", ex);
		} finally {
			CloseCursor(listCursor);
		}
		return results;
	}

	/**
	 * Lists form definitions whose download state is Scheduled.
	 */
	public static List<InternalFormModel> GetScheduledForms(){
		List<InternalFormModel> results = new ArrayList<>();
		Cursor listCursor = null;
		try {
			listCursor = DatabaseHelper.getInstance().Select(String.format(GET_ScheduleForms, FormDownloadState.Scheduled.getValue()));
			if (listCursor != null && listCursor.moveToFirst()) {
				do {
					InternalFormModel internalForm = ReadInternalForm(listCursor);
					if(internalForm != null)
						results.add(internalForm);
				}while(listCursor.moveToNext());
			}
		} catch(Exception ex) {
			LogUtils.LogError("[FormReadAdapter] Error in GetScheduledForms", ex);
		} finally {
			CloseCursor(listCursor);
		}
		return results; 
	}

	/**
	 * Recorded-form counterpart of GetScheduledForms. Each row goes through
	 * ReadInternalRecordedForm, so it may trigger a TBLRECORDED lookup.
	 */
	public static List<InternalRecordedFormModel> GetScheduledRecordedForms(){
		List<InternalRecordedFormModel> results = new ArrayList<>();
		Cursor listCursor = null;
		try {
			String queryString = String.format(GET_ScheduleRecordedForms, FormDownloadState.Scheduled.getValue());
			listCursor = DatabaseHelper.getInstance().Select(queryString);
			if (listCursor != null && listCursor.moveToFirst()) {
				do {
					InternalRecordedFormModel internalForm = ReadInternalRecordedForm(listCursor);
					if(internalForm != null) {
						results.add(internalForm);
					}
				}while(listCursor.moveToNext());
			}
		} catch(Exception ex) {
			LogUtils.LogError("[FormReadAdapter] Error in GetScheduledRecordedFormsAsync", ex);
		} finally {
			CloseCursor(listCursor);
		}
		return results; 
	}

	/**
	 * True when at least one recorded form built from this form definition belongs to an item that
	 * the in-sync fragment counts as pending in TBLSYNC.
	 */
	public static boolean IsInternalFormIdInSync(UUID internalFormId){
		Cursor listCursor = null;
		try {
			// The concatenated query uses %1$s for the quoted form id and %2$s for the result
			// codes, which matches the argument order here.
			String queryString = String.format("SELECT 1 FROM RecordedForms WHERE InternalFormId = '%1$s' AND " + GET_RecordedForm_Is_In_Sync ,internalFormId.toString(), CSVHelper.CreateCSV(SyncAdapter.SyncableStatusses));
			listCursor = DatabaseHelper.getInstance().Select(queryString);
			// A null cursor or no row means no pending recorded form, so the answer is false.
			if (listCursor == null || !listCursor.moveToFirst()) {
				return false;
			}
		} catch(Exception ex) {
			LogUtils.LogError("[FormReadAdapter] Error in IsInternalFormIdInSync", ex);
			// Errors are reported as false, meaning "not in sync", and are not rethrown.
			return false;
		} finally {
			CloseCursor(listCursor);
		}
		// Reached only after the finally block has closed the cursor, and only when a row was
		// found.
		return true;
	}

	/**
	 * Runs synchronously and returns true as soon as either branch of the in-flow query yields a
	 * row. Errors fall through to false.
	 */
	public static boolean AppointmentProductHasFormInFlowAsync(long internalItemId){
		Cursor listCursor = null;
		try {
			listCursor = DatabaseHelper.getInstance().Select(String.format(FormInFlowFromInternalAppointmentItemId, internalItemId));
			if(listCursor == null || !listCursor.moveToFirst()){
				return false;
			}
			return true;
		} catch(Exception ex) {
			LogUtils.LogError("[FormReadAdapter] Error in AppointmentProductHasFormInFlowAsync", ex);
		} finally {
			CloseCursor(listCursor);
		}
		return false;
	}
	
	/**
	 * Existence check for recorded forms on an appointment, excluding the Deleted download state.
	 * Errors return false.
	 */
	public static boolean GetAppointmentHasRecordedFormAsync(long appointmentInternalItemId){
		Cursor listCursor = null;
		try {
			listCursor = DatabaseHelper.getInstance().Select(String.format(AppointmentHasRecordedForm, appointmentInternalItemId, FormDownloadState.Deleted.getValue()));
			if(listCursor == null || !listCursor.moveToFirst()){
				return false;
			}
			return true;
		} catch(Exception ex) {
			LogUtils.LogError("[FormReadAdapter] Error in GetAppointmentHasRecordedFormAsync", ex);
		} finally {
			CloseCursor(listCursor);
		}
		return false;
	}
	
	/**
	 * Builds a sync object around the first recorded form whose own internalitem_id matches.
	 * Returns null when no row exists or reading fails, so callers must check for null.
	 */
	public static SyncObjectRecordedForm GetSyncObjectRecordedForm(long internalItemId){
		SyncObjectRecordedForm model = new SyncObjectRecordedForm();
		Cursor listCursor = null;
		try {
			listCursor = DatabaseHelper.getInstance().Select(String.format(GET_RecordedFormByInternalItemId, internalItemId));
			if (listCursor != null && listCursor.moveToFirst()) {
				// Only the first row is used, even if several recorded forms share the item id.
				model.setRecordedFormModel(ReadInternalRecordedForm(listCursor));
			} else {
				// The missing row is logged, and the null check below then turns this case into a
				// null result.
				LogUtils.LogError("[FormReadAdapter][GetSyncObjectRecordedForm] No form information was found for internalItemId: " + internalItemId);
			}
		} catch (Exception ex) {
			LogUtils.LogError("[FormReadAdapter][GetSyncObjectRecordedForm] Error in GetSyncObjectRecordedForm", ex);
		} finally {
			CloseCursor(listCursor);
		}
		// Also covers an exception thrown during the read, since the model is still empty at that
		// point.
		if(model.getRecordedFormModel() == null)
			return null;
		return model;
	}


	/**
	 * Maps one row by position. A malformed or null Id makes UUID.fromString throw, and a bad date
	 * makes ParseDateTime throw. Both reach the caller's catch block.
	 */
	private static InternalFormModel ReadInternalForm(Cursor cursor) throws ParseException {
		InternalFormModel internalForm = new InternalFormModel();
		internalForm.setId(UUID.fromString(cursor.getString(0)));
		internalForm.setName(cursor.getString(1));
		// State is read with getInt, so a null State column becomes 0 before FormState.fromInteger
		// sees it.
		internalForm.setState(FormState.fromInteger(cursor.getInt(2)));
		internalForm.setCreatedOn(DateTime.ParseDateTime(cursor.getString(3)));
		internalForm.setModifiedOn(DateTime.ParseDateTime(cursor.getString(4)));
		internalForm.setReferencedOn(DateTime.ParseDateTime(cursor.getString(5)));
		// A null DownloadState maps to Unknown instead of going through fromInteger.
		if(!cursor.isNull(6))
			internalForm.setDownloadState(FormDownloadState.fromInteger(cursor.getInt(6)));
		else
			internalForm.setDownloadState(FormDownloadState.Unknown);
		return internalForm;
	}

	/**
	 * Every column is null-checked except ModifiedOn at index 7, which is always handed to
	 * DateTime.ParseDateTime.
	 */
	private static InternalRecordedFormModel ReadInternalRecordedForm(Cursor cursor) throws ParseException {
		InternalRecordedFormModel internalForm = new InternalRecordedFormModel();
		if(!cursor.isNull(0))
			internalForm.setId(UUID.fromString(cursor.getString(0)));
		if(!cursor.isNull(1))
			internalForm.setInternalItemId(cursor.getLong(1));
		if(!cursor.isNull(2))
			internalForm.setInternalFormId(UUID.fromString(cursor.getString(2)));
		if(!cursor.isNull(3))
			internalForm.setRecordedId(UUID.fromString(cursor.getString(3)));
		if(!cursor.isNull(4))
			internalForm.setRecordedClassicId(cursor.getInt(4));
		// -1L marks a missing RecordedInternalItemId. It is also the value passed to the
		// TBLRECORDED lookup below in that case.
		if(!cursor.isNull(5))
			internalForm.setRecordedInternalItemId(cursor.getLong(5));
		else
			internalForm.setRecordedInternalItemId(-1L);
		if(!cursor.isNull(6))
			internalForm.setName(cursor.getString(6));
		internalForm.setModifiedOn(DateTime.ParseDateTime(cursor.getString(7)));
		if(!cursor.isNull(8))
			internalForm.setDownloadState(FormDownloadState.fromInteger(cursor.getInt(8)));
		else
			internalForm.setDownloadState(FormDownloadState.Unknown);

		// Without a recorded id, fall back to the recorded_id stored in TBLRECORDED.
		if (internalForm.getRecordedId() == null
				&& ((internalForm.getRecordedClassicId() == null) || (internalForm.getRecordedClassicId() == 0))) {
			// For example, with a null RecordedId and a classic id of 0, a TBLRECORDED row whose
			// recorded_id is 4512 sets the classic id to 4512. A recorded_id of 0, or no row at
			// all, leaves the classic id as it was.
			Recorded recorded = RecordedAdapter.getRecorded(Global.getGlobalApplicationContext(), internalForm.getRecordedInternalItemId());
			// only update when we get a new ID from TBLRECORDED
			if (recorded != null && recorded.getRecorded_id() > 0) {
				LogUtils.LogSyncDebug("[FormReadAdapter][ReadInternalRecordedForm] Updating recorded_id from TBLRECORDED");
				internalForm.setRecordedClassicId(recorded.getRecorded_id());
			}
		}
		return internalForm;
	}

	/**
	 * Accepts null and already-closed cursors, so finally blocks can call it whether or not Select
	 * succeeded.
	 */
	private static void CloseCursor(Cursor cursor){
		if (cursor != null && !cursor.isClosed()) 
			cursor.close();
	}
}
