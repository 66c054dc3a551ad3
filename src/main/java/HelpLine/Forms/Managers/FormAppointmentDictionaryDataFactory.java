/*
 * Builds the flat, string-keyed map that forms read appointment data from. The public method loads
 * the appointment view model by id, hands one shared map to each section helper in a fixed order,
 * and then adds the current date and time. Each helper writes its own keys into that map. Because
 * they share one HashMap, a key written by a later helper would replace the same key written by an
 * earlier one. The caller gets null instead of a map when nothing loads for the id.
 */
package HelpLine.Forms.Managers;

import HelpLine.Forms.Serialization.SerializationUtils;

import android.content.Context;

import java.util.HashMap;

import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.ViewModels.Forms.Data.FormAppointmentDataViewModel;

public class FormAppointmentDictionaryDataFactory extends FormAppointmentDictionaryDataFactoryBase
{
    public static HashMap<String, Object> GetAppointmentDataContainer(final Context context, long appointmentId)
    {
        FormAppointmentDataViewModel appointmentData = FormAppointmentDataManager.LoadAppointmentData(context, appointmentId);

        // No appointment for this id means no map at all, rather than an empty one.
        if (appointmentData == null)
            return null;

        HashMap<String, Object> container = new HashMap<>();

        // The first three helpers take the map first and the data second, and the rest take them
        // the other way round, so check the argument order when adding a section.
        FormAppointmentDictionaryDataFactoryAppointment.AddAppointmentToDictionary(container, appointmentData);
        FormAppointmentDictionaryDataFactoryAppointmentActivities.AddAppointmentActivitiesToDictionary(container, appointmentData);
        FormAppointmentDictionaryDataFactoryAppointmentClient.AddClientToDictionary(container, appointmentData);
        FormAppointmentDictionaryDataFactoryProducts.AddProductsToDictionary(appointmentData, container);
        FormAppointmentDictionaryDataFactoryContractors.AddContractorsToDictionary(appointmentData, container);
        FormAppointmentDictionaryDataFactoryRecorded.AddRecordedToDictionary(appointmentData, container);
        FormAppointmentDictionaryDataFactoryContacts.AddContactsToDictionary(appointmentData, container);
        FormAppointmentDictionaryDataFactoryBarCodes.AddBarCodesToDictionary(appointmentData, container);
        FormAppointmentDictionaryDataFactoryEmployee.AddEmployeeToDictionary(appointmentData, container);

        // Added last, after every section helper has run.
        AddDateAndTimeToDictionary(container);

        return container;
    }

    private static void AddDateAndTimeToDictionary(HashMap<String, Object> container)
    {
        // The clock is read once so both entries describe the same instant; currentdate formats
        // only the date part from DateTime.getDate, while currenttime formats the full value.
        DateTime now = DateTime.Now();

        container.put("currentdate", SerializationUtils.FormatDateTime(DateTime.getDate(now)));

        container.put("currenttime", SerializationUtils.FormatDateTime(now));
    }
}
