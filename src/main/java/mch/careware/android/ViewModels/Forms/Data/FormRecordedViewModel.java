/*
 * Holds recorded work: start, end, duration text, product durations, teams, activities and remark
 * lines.
 */
package mch.careware.android.ViewModels.Forms.Data;

import java.util.Date;
import java.util.List;

public class FormRecordedViewModel {
    public Date RecordedStart;
    public Date RecordedEnd;
    public String Duration;
    public List<String> RecordedDurationProduct;
    public List<FormRecordedTeamViewModel> Teams;
    public List<FormActivityViewModel> Activities;
    public List<String> Remark;
}
