/*
 * Holds a product's code and name together with the code and name of its team.
 */
package mch.careware.android.ViewModels.Forms.Data;

public class FormAppointmentProductViewModel {
    public String Code;
    public String Name;
    public String TeamCode;
    public String TeamName;
}
