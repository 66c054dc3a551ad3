/*
 * Stops an appointment's registration in the background unless the chart status reports the day as
 * locked for the given date and employee contract, then tells the user which outcome occurred.
 * onPreExecute shows a progress dialog. doInBackground checks the lock and either calls
 * stopAppointment or sets registrationLocked. onPostExecute dismisses the dialog, shows the locked
 * toast or the success toast, and on success calls handleAfterStopRegistration. The view and view
 * model are held weakly, and each step returns early once the references are cleared or
 * ViewIsNullOrFinalizing rejects the view.
 */
package HelpLine.Forms.Tasks;

import HelpLine.Forms.ViewModels.FormViewModel;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Date;

import mch.careware.android.Adapter.AppointmentAdapter;
import mch.careware.android.Adapter.ChartStatusAdapter;
import mch.careware.android.Classes.Appointment;
import mch.careware.android.Extensions.ProgressDialogAsyncTask;
import mch.careware.android.Gui.Forms.FormsView;
import mch.careware.android.R;
import mch.careware.android.Utils.AppointmentHelper;
import mch.careware.android.Utils.LogUtils;

public class StopRegistrationTask extends ProgressDialogAsyncTask {

    private WeakReference<FormsView> formViewWeakReference;
    private WeakReference<FormViewModel> formViewModelWeakReference;
    /**
     * Written on the background thread and read in onPostExecute. Locked takes priority, and if
     * neither flag is set no message is shown.
     */
    private boolean registrationStopped;
    private boolean registrationLocked;
    private int employeeContractId;
    /**
     * Used both as the date for the lock check and as input for the new end time and the stop
     * call.
     */
    private Date currentDate;
    private long internalAppointmentId;

    public StopRegistrationTask(FormsView formView, FormViewModel formViewModel, int employeeContractId, long internalAppointmentId, Date currentDate) {
        this.formViewWeakReference = new WeakReference<>(formView);
        this.formViewModelWeakReference = new WeakReference<>(formViewModel);
        this.employeeContractId = employeeContractId;
        this.internalAppointmentId = internalAppointmentId;
        this.currentDate = currentDate;
    }

    @Override
    protected void onPreExecute() {
        if (this.formViewWeakReference == null) {
            return;
        }

        FormsView formView = formViewWeakReference.get();
        if (ViewIsNullOrFinalizing(formView)) return;

        ShowProcessDialog(formView, formView.getString(R.string.dynamicforms_stop_registration_processing));
    }

    @Override
    protected Void doInBackground(Void... params) {
        if(this.formViewWeakReference == null) return null;
        FormsView formView = formViewWeakReference.get();
        if (ViewIsNullOrFinalizing(formView)) return null;

        if (dayIsNotLocked()) {
            stopAppointment(formView);
        } else {
            registrationLocked = true;
        }

        return null;
    }

    private boolean dayIsNotLocked() {
        return ChartStatusAdapter.dayIsNotLocked(this.currentDate, this.employeeContractId, 1);
    }

    /**
     * A missing appointment is logged and leaves registrationStopped false, so no toast follows.
     * The new end time is derived from the appointment and currentDate. A false result or an
     * exception from either call also leaves the flag false; exceptions are logged.
     */
    private void stopAppointment(Context context) {
        Appointment appointment = AppointmentAdapter.getAppointment(context, this.internalAppointmentId);
        if (appointment == null) {
            LogUtils.LogError("[StopRegistrationTask][stopAppointment] Appointment was not found.");
            return;
        }

        try {
            Date newEndTime = AppointmentHelper.getCalculatedStartStopDateTime(appointment, this.currentDate);
            boolean stopped = AppointmentAdapter.stopAppointment(context, this.internalAppointmentId, newEndTime, this.currentDate);

            if (stopped) {
                LogUtils.LogDebug("[StopRegistrationTask][stopAppointment] Appointment stopped");
                registrationStopped = true;
            }
        } catch (Exception e) {
            LogUtils.LogError("[StopRegistrationTask][stopAppointment] Error stopping appointment: ", e);
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        DismissDialog();
        // The dialog is dismissed before the reference checks, so it closes even after cleanup has
        // nulled the references.
        if (this.formViewModelWeakReference == null || this.formViewWeakReference == null) return;

        FormsView formView = this.formViewWeakReference.get();
        if (ViewIsNullOrFinalizing(formView)) return;

        if (this.registrationLocked) {
            showToast(formView, R.string.dynamicforms_day_locked);
        } else if (this.registrationStopped) {
            showToast(formView, R.string.dynamicforms_stop_registration_succeeded);
            formView.handleAfterStopRegistration();
        }
    }

    @Override
    protected void cleanup() {
        if (this.formViewWeakReference != null) {
            this.formViewWeakReference.clear();
        }
        if(this.formViewModelWeakReference != null) {
            this.formViewModelWeakReference.clear();
        }
        this.formViewWeakReference = null;
        this.formViewModelWeakReference = null;

        super.cleanup();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void finalize() throws Throwable {
        // cleanup tolerates already-null references, so running it here after an earlier cleanup
        // only repeats the clearing.
        this.cleanup();
        super.finalize();
    }

}
