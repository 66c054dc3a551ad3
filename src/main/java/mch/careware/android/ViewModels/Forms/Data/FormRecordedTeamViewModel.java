/*
 * Holds a team's code and name; both the employee's team and the recorded teams use this type.
 */
package mch.careware.android.ViewModels.Forms.Data;

public class FormRecordedTeamViewModel {
    public String Code;
    public String Name;
}
