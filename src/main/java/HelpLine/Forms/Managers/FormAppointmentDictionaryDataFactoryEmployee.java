/*
 * Copies the appointment employee's fields into the result map under employee keys, formatting the
 * date of birth with GetDateValue and writing the team both as "Code | Name" and as separate code
 * and name entries.
 */
package HelpLine.Forms.Managers;

import java.util.HashMap;

import mch.careware.android.ViewModels.Forms.Data.FormAgendaEmployeeViewModel;
import mch.careware.android.ViewModels.Forms.Data.FormAppointmentDataViewModel;

public class FormAppointmentDictionaryDataFactoryEmployee extends FormAppointmentDictionaryDataFactoryBase {

    /**
     * task must be non-null because Employee is read without a check; with no employee nothing is
     * written and earlier values in result remain.
     */
    public static void AddEmployeeToDictionary(FormAppointmentDataViewModel task, HashMap<String, Object> result) {
        if (task.Employee == null) {
            return;
        }

        FormAgendaEmployeeViewModel employee = task.Employee;

        // Apart from the date of birth and team entries, values are stored as they are and may be
        // null in the map.
        result.put("employeenumber", employee.Number);
        result.put("employeecontractnumber", employee.ContractNumber);
        result.put("employeedob", GetDateValue(employee.DateOfBirth));
        result.put("employeename1", employee.Name1);
        result.put("employeename2", employee.Name2);
        result.put("employeeinitials", employee.Initials);
        result.put("employeefirstname", employee.FirstName);
        result.put("employeelastname", employee.Title);
        result.put("employeegender", employee.Gender);
        // Without a team all three team keys get ""; with a team, each key reads its Code and Name
        // directly.
        result.put("employeeteam", employee.Team != null ? employee.Team.Code + " | " + employee.Team.Name : "");
        result.put("employeeteamcode", employee.Team != null ? employee.Team.Code : "");
        result.put("employeeteamname", employee.Team != null ? employee.Team.Name : "");
        result.put("employeephone", employee.Phone);
        result.put("employeemobilephone", employee.PhoneMobile);
        result.put("employeeworkphone", employee.PhoneWork);
        result.put("employeeallphone", employee.AllPhones);
        result.put("employeeemail", employee.Email);
        result.put("employeeworkemail", employee.EmailWork);
        result.put("employeeallemail", employee.AllEmails);
    }
}
