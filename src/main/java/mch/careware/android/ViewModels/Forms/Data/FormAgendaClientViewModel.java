/*
 * Adds to the inherited person fields a client's Ssn and number, own and partner name parts with
 * prefix and postfix, partner initials and email, all as public fields.
 */
package mch.careware.android.ViewModels.Forms.Data;

public class FormAgendaClientViewModel extends FormAgendaPersonViewModel{
    public String Ssn;

    public String Number;

    public String OwnNamePrefix;
    public String OwnName;
    public String OwnNamePostfix;
    public String Partner;
    public String PartnerNamePrefix;
    public String PartnerName;
    public String PartnerNamePostfix;
    public String PartnerInitials;
    public String Email;
}
