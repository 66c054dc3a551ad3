/*
 * Reads service schedules and their links from the local SQLite tables through the shared
 * DatabaseHelper. getServiceSchedule maps one TBLSERVICESCHEDULE row to a ServiceSchedule and also
 * loads its ZOP product. getServiceScheduleFromMoment first finds a moment's schedule id by its
 * resource id, then delegates to getServiceSchedule. The two boolean checks only report whether a
 * joined row exists. Each method closes its cursor in a finally block and turns database errors
 * into a null or false result.
 */
package mch.careware.android.Adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import mch.careware.android.Classes.ServiceSchedule;
import mch.careware.android.Data.DatabaseHelper;

public class ServiceScheduleAdapter {
	// query templates
	private static final String GETSERVICESCHEDULE = "SELECT serviceschedule_id, zopproduct_id, team_id, preferredemployees, serviceschedule_notify, notify_name, notify_phonenumber, notify_email, serviceschedule_reference_number, serviceschedule_description, ClientId, ServiceId FROM TBLSERVICESCHEDULE WHERE serviceschedule_id = %1$d";
	private static final String GETSERVICESCHEDULEFROMMOMENT = "SELECT serviceschedule_id FROM TBLSERVICESCHEDULEMOMENT WHERE resource_id = %1$d";
	private static final String GETZOPPRODUCTFROMMOMENT = "SELECT ss.zopproduct_id FROM TBLSERVICESCHEDULEMOMENT AS ssm INNER JOIN TBLSERVICESCHEDULE AS ss ON ss.serviceschedule_id = ssm.serviceschedule_id WHERE ssm.resource_id = %1$d";
	private static final String GETSERVICESCHEDULEATTACHMENT = "SELECT 1 FROM TBLSERVICESCHEDULEATTACHMENT AS ssa INNER JOIN TBLATTACHMENTINFO AS ai ON ssa.attachment_id = ai.attachment_id where ai.internalitem_id = %1$d";
	private static final String HASSERVICESCHEDULEDESCRIPTION = "SELECT 1 FROM  TBLITEM AS i INNER JOIN TBLAPPOINTMENTRESOURCE AS apres ON apres.appointment_id = i.appointment_id  " +
			"INNER JOIN TBLSERVICESCHEDULEMOMENT AS ssm ON ssm.resource_id = apres.resource_id " +
			"INNER JOIN TBLSERVICESCHEDULE AS ss ON ss.serviceschedule_id = ssm.serviceschedule_id " +
			"WHERE i.internalitem_id = %1$d AND ss.serviceschedule_description IS NOT NULL AND ss.serviceschedule_description <> ''";
	
	public static ServiceSchedule getServiceSchedule(Context context, int serviceScheduleId) {
		ServiceSchedule toReturn = null;
		Cursor cursor = null;
		
		try {
			cursor = DatabaseHelper.getInstance(context).Select(GETSERVICESCHEDULE, serviceScheduleId);

			// Only the first row is used; with no matching id the method returns null.
			if (cursor != null && cursor.moveToFirst()) {
				toReturn = new ServiceSchedule();
				toReturn.setiD(cursor.getInt(0));
				// Nullable columns are copied only when present, so the object keeps its defaults
				// otherwise. A missing product id stays null, which also skips loading the product
				// below.
				if (!cursor.isNull(1)) toReturn.setZopproductID(cursor.getInt(1));
				toReturn.setTeamID(cursor.getInt(2));
				toReturn.setPrefferedEmployees(cursor.getString(3));
				if (toReturn.getZopproductID() != null) {
					toReturn.setZopproduct(ZopProductAdapter.getZopProduct(context, toReturn.getZopproductID()));
				}
				// Any notify value other than 1, including 0, maps to false.
				toReturn.setNotify(cursor.getInt(4) == 1 ? true : false);
				if (!cursor.isNull(5)) toReturn.setNotifyName(cursor.getString(5));
				if (!cursor.isNull(6)) toReturn.setNotifyPhoneNumber(cursor.getString(6));
				if (!cursor.isNull(7)) toReturn.setNotifyEmail(cursor.getString(7));
				if (!cursor.isNull(8)) toReturn.setReferenceNumber(cursor.getString(8));
				if (!cursor.isNull(9)) toReturn.SetDescription(cursor.getString(9));
				if (!cursor.isNull(10)) toReturn.setClientId(cursor.getInt(10));
				if (!cursor.isNull(11)) toReturn.setServiceId(cursor.getInt(11));
			}
		} catch (SQLException ex) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return toReturn;
	}

	public static ServiceSchedule getServiceScheduleFromMoment(Context context, int serviceScheduleMomentId) {
		Cursor cursor = null;
		
		try {
			// The lookup matches the moment's resource id against
			// TBLSERVICESCHEDULEMOMENT.resource_id. The nested getServiceSchedule call runs while
			// this cursor is still open, and the finally block closes it after the return value is
			// computed.
			cursor = DatabaseHelper.getInstance(context).Select(GETSERVICESCHEDULEFROMMOMENT, serviceScheduleMomentId);

			if (cursor != null && cursor.moveToFirst()) {
				return getServiceSchedule(context, cursor.getInt(0));
			}
		} catch (SQLException ex) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return null;
	}

	public static Integer getZopproductFromServiceScheduleMomentID(Context context, int serviceScheduleMomentId) {
		Integer toReturn = null;
		Cursor cursor = null;
		
		try {
			cursor = DatabaseHelper.getInstance(context).Select(GETZOPPRODUCTFROMMOMENT, serviceScheduleMomentId);

			if (cursor != null && cursor.moveToFirst()) {
				// A moment whose schedule has no product gives null, the same result as no
				// matching moment.
				if (!cursor.isNull(0))
					toReturn = cursor.getInt(0);
			}
		} catch (SQLException ex) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return toReturn;
	}
	
	public static boolean IsServiceScheduleAttachment(Context context, long internalItemId){
		Cursor cursor = null;
		boolean isAttachment = false;
		
		try
		{
			// Only the existence of a row matters, since the query selects the constant 1. Any
			// exception, not only an SQL error, yields false.
			cursor = DatabaseHelper.getInstance(context).Select(GETSERVICESCHEDULEATTACHMENT, internalItemId);
			
			if (cursor != null && cursor.moveToFirst())
			{
				isAttachment = true;
			}
		}
		catch(Exception ex)
		{	
		}
		finally
		{
			if (cursor != null) cursor.close();
		}
		
		return isAttachment;
	}
	
	public static boolean HasServiceScheduleDescription(Context context, long internalItemId){
		Cursor cursor = null;
		boolean hasDescription = false;
		
		try
		{
			// The join walks from the item to its appointment's resources, then to their service
			// schedule moments and schedules. One linked schedule with a non-empty description is
			// enough for true.
			cursor = DatabaseHelper.getInstance(context).Select(HASSERVICESCHEDULEDESCRIPTION, internalItemId);
			
			if (cursor != null && cursor.moveToFirst())
			{
				hasDescription = true;
			}
		}
		catch(Exception ex)
		{	
		}
		finally
		{
			if (cursor != null) cursor.close();
		}
		
		return hasDescription;
	}
}
