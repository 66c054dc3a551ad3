/*
 * Turns the appointment's contact list into seven parallel sets of form keys: names, types,
 * combined phones, phones, mobile phones, work phones and emails. Each list is pulled from the
 * contacts one field at a time and stored through the base class helper. As a result each set gets
 * a first value, a comma-joined text and entries numbered from 1.
 */
package HelpLine.Forms.Managers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mch.careware.android.ViewModels.Forms.Data.FormAppointmentDataViewModel;
import mch.careware.android.ViewModels.Forms.Data.FormContactViewModel;

public class FormAppointmentDictionaryDataFactoryContacts extends FormAppointmentDictionaryDataFactoryBase
{
    public static void AddContactsToDictionary(FormAppointmentDataViewModel appointmentData, final HashMap<String, Object> container)
    {
        // Null data or no contacts returns early, so none of the contact keys are written.
        if (appointmentData == null || appointmentData.Contacts == null || appointmentData.Contacts.size() == 0)
            return;

        List<FormContactViewModel> contacts = appointmentData.Contacts;

        // Every getter walks the contacts in the same order and adds one entry per contact, nulls
        // included. This keeps the numbered keys aligned: contactname/2 and contactphone/2 both
        // describe the second contact. The joined texts drop null or blank values, so their
        // positions can differ. With contacts Ann (phone 123) and Bob (no phone), contactphones is
        // "123", while contactphone/2 is "".
        AddToDictionaryWithArray(container, "contactnames", "contactname", GetContactNames(contacts));

        AddToDictionaryWithArray(container, "contacttypes", "contacttype", GetContactTypes(contacts));

        AddToDictionaryWithArray(container, "contactallphones", "contactallphone", GetContactAllPhones(contacts));

        AddToDictionaryWithArray(container, "contactphones", "contactphone", GetContactPhones(contacts));

        AddToDictionaryWithArray(container, "contactmobilephones", "contactmobilephone", GetContactMobilePhones(contacts));

        AddToDictionaryWithArray(container, "contactworkphones", "contactworkphone", GetContactWorkPhones(contacts));

        AddToDictionaryWithArray(container, "contactemails", "contactemail", GetContactEmails(contacts));
    }

    private static List<String> GetContactNames(final List<FormContactViewModel> contacts)
    {
        List<String> result = new ArrayList<>();
        for (FormContactViewModel contact : contacts)
            result.add(contact.Name);
        return result;
    }

    private static List<String> GetContactTypes(final List<FormContactViewModel> contacts)
    {
        List<String> result = new ArrayList<>();
        for (FormContactViewModel contact : contacts)
            result.add(contact.Type);
        return result;
    }

    /**
     * Copies the contact's own AllPhone field as it is; the separate phone fields are not combined
     * here.
     */
    private static List<String> GetContactAllPhones(final List<FormContactViewModel> contacts)
    {
        List<String> result = new ArrayList<>();
        for (FormContactViewModel contact : contacts)
            result.add(contact.AllPhone);
        return result;
    }

    private static List<String> GetContactPhones(final List<FormContactViewModel> contacts)
    {
        List<String> result = new ArrayList<>();
        for (FormContactViewModel contact : contacts)
            result.add(contact.Phone);
        return result;
    }

    private static List<String> GetContactMobilePhones(final List<FormContactViewModel> contacts)
    {
        List<String> result = new ArrayList<>();
        for (FormContactViewModel contact : contacts)
            result.add(contact.MobilePhone);
        return result;
    }

    private static List<String> GetContactWorkPhones(final List<FormContactViewModel> contacts)
    {
        List<String> result = new ArrayList<>();
        for (FormContactViewModel contact : contacts)
            result.add(contact.WorkPhone);
        return result;
    }

    private static List<String> GetContactEmails(final List<FormContactViewModel> contacts)
    {
        List<String> result = new ArrayList<>();
        // A contact without an email still adds a null here, which later becomes "" under its
        // numbered key.
        for (FormContactViewModel contact : contacts)
            result.add(contact.Email);
        return result;
    }
}
