/*
 * Copies the agenda client's identity, name parts, contact details, partner details, gender and
 * date of birth into the form map under keys prefixed "client". Text fields are stored unchanged;
 * only the date of birth is formatted.
 */
package HelpLine.Forms.Managers;

import java.util.HashMap;

import mch.careware.android.ViewModels.Forms.Data.FormAgendaClientViewModel;
import mch.careware.android.ViewModels.Forms.Data.FormAppointmentDataViewModel;

public class FormAppointmentDictionaryDataFactoryAppointmentClient extends FormAppointmentDictionaryDataFactoryBase
{
    public static void AddClientToDictionary(HashMap<String, Object> container, final FormAppointmentDataViewModel appointmentData)
    {
        // Without a client none of the client keys are written, so forms see them as absent rather
        // than blank.
        if (appointmentData.Client == null)
            return;

        FormAgendaClientViewModel client = appointmentData.Client;

        // Values go in as they are; HashMap accepts null values, so a missing field still creates
        // its key, holding null.
        container.put("clientnumber", client.Number);
        container.put("clientinitials", client.Initials);
        container.put("clientfirstname", client.FirstName);
        container.put("clienttitle", client.Title);
        container.put("clientname1", client.Name1);
        container.put("clientname2", client.Name2);
        container.put("clientssn", client.Ssn);
        container.put("clientlastname", client.Title);
        container.put("clientemail", client.Email);
        container.put("clientphone", client.Phone);
        container.put("clientmobilephone", client.PhoneMobile);
        container.put("clientworkphone", client.PhoneWork);
        container.put("clientallphone", client.AllPhones);
        container.put("clientownname", client.OwnName);
        container.put("clientownnamepostfix", client.OwnNamePostfix);
        container.put("clientownnameprefix", client.OwnNamePrefix);
        container.put("clientpartner", client.Partner);
        container.put("clientpartnerinitials", client.PartnerInitials);
        container.put("clientpartnernameprefix", client.PartnerNamePrefix);
        container.put("clientpartnernamepostfix", client.PartnerNamePostfix);
        container.put("clientpartnername", client.PartnerName);
        container.put("clientgender", client.Gender);
        // The Date is turned into a date-only string by the base class helper, which delegates to
        // SerializationUtils.
        container.put("clientdob", GetDateValue(client.DateOfBirth));
    }
}
