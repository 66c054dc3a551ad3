/*
 * Holds the name, title, initials, birth date, gender and phone fields that the client and
 * employee agenda models share, as public fields with no logic.
 */
package mch.careware.android.ViewModels.Forms.Data;

import java.util.Date;

public class FormAgendaPersonViewModel {
    public String FirstName;
    public String LastName;
    public String Name1;
    public String Name2;
    public String Title;
    public String Initials;
    public Date DateOfBirth;
    public String Gender;
    public String Phone;
    public String PhoneMobile;
    public String PhoneWork;
    public String AllPhones;
}
