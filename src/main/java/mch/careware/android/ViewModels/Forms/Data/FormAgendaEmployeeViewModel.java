/*
 * Extends the person fields with an employee's numbers, work and other email, combined email text
 * and the employee's team.
 */
package mch.careware.android.ViewModels.Forms.Data;

public class FormAgendaEmployeeViewModel extends FormAgendaPersonViewModel {
    public String Number;
    public String ContractNumber;

    public String EmailWork;
    public String Email;

    public FormRecordedTeamViewModel Team;

    public String AllEmails;
}
