/*
 * Holds a contact's type, name, email and phone numbers, with AllPhone as a combined phone field.
 */
package mch.careware.android.ViewModels.Forms.Data;

public class FormContactViewModel {
    public String Type;
    public String Phone;
    public String MobilePhone;
    public String WorkPhone;
    public String Email;
    public String Name;
    public String AllPhone;
}
