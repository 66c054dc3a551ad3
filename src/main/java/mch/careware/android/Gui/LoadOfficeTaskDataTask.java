/*
 * Task that fetches office tasks from a new OfficeTaskAdapter for the given employee contract and
 * date; both values are fixed at construction and used when StartTask runs.
 */
package mch.careware.android.Gui;

import java.util.Date;
import java.util.List;

import mch.careware.android.Adapter.OfficeTaskAdapter;
import mch.careware.android.Classes.OfficeTask;
import mch.careware.android.Task;

public class LoadOfficeTaskDataTask extends Task<List<OfficeTask>> {

    private int employeeContractID;
    private Date date;

    public LoadOfficeTaskDataTask(int employeeContractID, Date date) {

        this.employeeContractID = employeeContractID;
        this.date = date;
    }

    @Override
    protected List<OfficeTask> StartTask() {
        return new OfficeTaskAdapter().getOfficeTasks(employeeContractID, date);
    }
}
