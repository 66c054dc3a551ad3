/*
 * Copies the appointment's status, address lines, start and end into the form map. Each of the two
 * moments is written three ways, as a combined value, a time-only value and a date-only value, all
 * formatted by the base class helpers.
 */
package HelpLine.Forms.Managers;

import java.util.HashMap;

import mch.careware.android.ViewModels.Forms.Data.FormAppointmentDataViewModel;

public class FormAppointmentDictionaryDataFactoryAppointment extends FormAppointmentDictionaryDataFactoryBase
{
    public static void AddAppointmentToDictionary(HashMap<String, Object> container, FormAppointmentDataViewModel appointmentData)
    {
        // appointmentData.Appointment is dereferenced with no null check, so a null Appointment
        // throws NullPointerException here.
        container.put("appointmentstatus", appointmentData.Appointment.AppointmentStatus);

        container.put("address", appointmentData.Appointment.Address);
        container.put("addressfirstline", appointmentData.Appointment.AddressFirstLine);
        container.put("addresssecondline", appointmentData.Appointment.AddressSecondLine);

        // The three start keys are derived from the same Date and differ only in which formatter
        // is used.
        container.put("appointmentstart", GetDateTimeValue(appointmentData.Appointment.AppointmentStart));
        container.put("appointmentstarttime", GetTimeValue(appointmentData.Appointment.AppointmentStart));
        container.put("appointmentstartdate", GetDateValue(appointmentData.Appointment.AppointmentStart));

        container.put("appointmentend", GetDateTimeValue(appointmentData.Appointment.AppointmentEnd));
        container.put("appointmentendtime", GetTimeValue(appointmentData.Appointment.AppointmentEnd));
        container.put("appointmentenddate", GetDateValue(appointmentData.Appointment.AppointmentEnd));
    }
}
