package mch.careware.android.Utils;

import java.util.Date;

import mch.careware.android.Adapter.CarescheduleAdapter;
import mch.careware.android.Adapter.ServiceScheduleAdapter;
import mch.careware.android.Adapter.ZopProductAdapter;
import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.AppointmentResource;
import mch.careware.android.Classes.Careschedule;
import mch.careware.android.Classes.ServiceSchedule;
import mch.careware.android.Classes.ZopProduct;
import mch.careware.android.Global;
import mch.careware.android.Utils.Date.DateTime;

public class AppointmentHelper {

	/**
	 * True when the appointment has its own activities or when any resource's product lists
	 * activity IDs. A null appointment gives false.
	 */
	public static boolean HasActivities(Appointment appointment) {
		if(appointment == null) {
			return false;
		}
		
		if(appointment.getActivities() != null && appointment.getActivities().size() > 0) {
			return true;
		}
		
		for(AppointmentResource appointmentResource : appointment.getAppointmentResources()) {
			String activities = AppointmentHelper.GetActivities(appointmentResource);
			if(!StringUtils.IsNullOrWhiteSpace(activities)) return true;
		}
		
		return false;
	}
	
	/**
	 * Resource types other than 11, 8 and 3 return null, as does a product with blank activity
	 * IDs.
	 */
	public static String GetActivities(AppointmentResource appointmentResource) {
		ZopProduct zopProduct = null;
		if(appointmentResource.getResourceType() == 11) {
			// product of the service schedule belonging to the moment
			ServiceSchedule serviceSchedule = ServiceScheduleAdapter.getServiceScheduleFromMoment(Global.getGlobalApplicationContext(), appointmentResource.getResource_id());
			if(serviceSchedule != null && serviceSchedule.getZopproductID() != null) {
				zopProduct = ZopProductAdapter.getZopProduct(Global.getGlobalApplicationContext(), serviceSchedule.getZopproductID());
			}
		} else
		if(appointmentResource.getResourceType() == 8) {
			// product of the care schedule
			Careschedule careschedule = CarescheduleAdapter.getCareschedule(appointmentResource.getResource_id());
			if(careschedule != null) {
				zopProduct = ZopProductAdapter.getZopProduct(Global.getGlobalApplicationContext(), careschedule.getZopproductID());
			}
		}else
		if(appointmentResource.getResourceType() == 3) {
			// the resource itself refers to the product
			zopProduct = ZopProductAdapter.getZopProduct(Global.getGlobalApplicationContext(), appointmentResource.getResource_id());
		} 
		
		if(zopProduct != null && !StringUtils.IsNullOrWhiteSpace(zopProduct.getActivityIDs())) return zopProduct.getActivityIDs();
		return null;
	}

	/**
	 * Builds a stop time from the current time of day carried onto the selected date, then
	 * adjusted so it does not precede the recorded start.
	 */
	public static Date getCalculatedStartStopDateTime(Appointment app,Date dateTime) {
		DateTime calculatedDateTime = DateTime.Now();
		DateTime toDay = DateTime.getDate(calculatedDateTime);
		DateTime selectedDate = DateTime.getDate(dateTime);
		// Shifting by -diffInDays below moves the current time onto the selected date.
		int diffInDays = toDay.equals(selectedDate) ? 0 : DateTime.daysBetween(selectedDate,toDay);
		//Correct the difference between the selected date and today (for dst and wintertime)
		//when diff is zero we're still on the same day
		if(diffInDays != 0 ) {
			// No shift when the date three hours away from now, in the same direction, already
			// equals the selected date. Example: at 01:30 with yesterday selected, three hours
			// back is yesterday, so the current time is kept.
			if( (selectedDate.before(toDay) && !selectedDate.equals(DateTime.getDate(DateTime.AddHours(calculatedDateTime, -3))))
					|| (selectedDate.after(toDay) && !selectedDate.equals(DateTime.getDate(DateTime.AddHours(calculatedDateTime, 3)))))
				calculatedDateTime = DateTime.AddDays(calculatedDateTime, (diffInDays*-1));
		}
		Date appStartDate = app.getRecorded_start();
		if(appStartDate != null) {
			//Start lies after the calculated time: move the current time of day onto the start date
			if(appStartDate.after(calculatedDateTime) && app.getAppointmenttype_id() != -2) {
				int hour = DateTime.getHour(calculatedDateTime);
				int minute = DateTime.getMinute(calculatedDateTime);
				calculatedDateTime = DateTime.getDate(appStartDate);
				calculatedDateTime = DateTime.AddHours(calculatedDateTime,hour);
				calculatedDateTime = DateTime.AddMinutes(calculatedDateTime, minute);
				// Example: start 22:00 on day D and now 08:15. Then 08:15 on D precedes the start,
				// so the result is 08:15 on D+1.
				if(appStartDate.after(calculatedDateTime)) calculatedDateTime = DateTime.AddDays(calculatedDateTime, 1);
			} else if(appStartDate.equals(calculatedDateTime)) {//start date and stop date cannot be equal
				// One minute later, so start and stop differ.
				calculatedDateTime = DateTime.AddMinute(calculatedDateTime);
			} 
			else {
				//Is our start date 1 day from the calculated date ? (hours differences can be off) or is it more then one day earlier?
				DateTime tempDate = DateTime.AddDays(appStartDate, 1);
				// Caps the stop at 23h59m after the start. A start at 09:00 gives 08:59 the next
				// day.
				if(tempDate.equals(calculatedDateTime) || DateTime.AddHours(appStartDate, 24).before(calculatedDateTime)) {//keep the stop on the same day as the start
					calculatedDateTime = DateTime.AddHours(appStartDate, 23);
					calculatedDateTime = DateTime.AddMinutes(calculatedDateTime, 59);		
				}
			}
		}
		
		return calculatedDateTime;
	}
}
