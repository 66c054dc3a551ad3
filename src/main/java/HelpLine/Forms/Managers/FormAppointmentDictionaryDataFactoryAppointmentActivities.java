/*
 * Flattens the appointment's activity list into form keys in three forms: a code-and-name pair,
 * codes alone and names alone. Each form is stored through the base class as a first value, a
 * comma-joined text and numbered entries, and the codes and names are also stored as plain String
 * arrays.
 */
package HelpLine.Forms.Managers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mch.careware.android.ViewModels.Forms.Data.FormActivityViewModel;
import mch.careware.android.ViewModels.Forms.Data.FormAppointmentDataViewModel;

public class FormAppointmentDictionaryDataFactoryAppointmentActivities extends FormAppointmentDictionaryDataFactoryBase
{
    public static void AddAppointmentActivitiesToDictionary(HashMap<String, Object> container, FormAppointmentDataViewModel appointmentData)
    {
        List<FormActivityViewModel> activities = appointmentData.Appointment.Activities;

        // A null or empty list returns early, so no activity key exists in the map at all, not
        // even as an empty string.
        if (activities == null || activities.size() == 0)
            return;

        // With activities (A1, Wash) and (B2, Dress), this writes appointmentactivities "A1 |
        // Wash, B2 | Dress", appointmentactivity "A1 | Wash", appointmentactivity/1 "A1 | Wash"
        // and appointmentactivity/2 "B2 | Dress".
        AddToDictionaryWithArray(container, "appointmentactivities", "appointmentactivity", GetActivities(activities));

        AddToDictionaryWithArray(container, "appointmentactivitycodes", "appointmentactivitycode", GetActivityCodes(activities));

        AddToDictionaryWithArray(container, "appointmentactivitynames", "appointmentactivityname", GetActivityNames(activities));

        FormAppointmentDictionaryDataFactoryAppointmentActivities.addFormArrays(container, activities);
    }

    /**
     * Rebuilds the code and name lists and stores them as String[] values rather than lists, under
     * separate "...array" keys.
     */
    private static void addFormArrays(final HashMap<String, Object> container, final List<FormActivityViewModel> activities)
    {
        container.put("appointmentactivitycodesarray", GetActivityCodes(activities).toArray(new String[0]));
        container.put("appointmentactivitynamesarray", GetActivityNames(activities).toArray(new String[0]));
    }

    private static List<String> GetActivities(final List<FormActivityViewModel> activities)
    {
        final List<String> result = new ArrayList<>();
        for(FormActivityViewModel activity : activities)
            result.add(activity.Code + " | " + activity.Name);
        return result;
    }

    private static List<String> GetActivityCodes(final List<FormActivityViewModel> activities)
    {
        final List<String> result = new ArrayList<>();
        for(FormActivityViewModel activity : activities)
            result.add(activity.Code);
        return result;
    }

    private static List<String> GetActivityNames(final List<FormActivityViewModel> activities)
    {
        final List<String> result = new ArrayList<>();
        for(FormActivityViewModel activity : activities)
            result.add(activity.Name);
        return result;
    }
}
