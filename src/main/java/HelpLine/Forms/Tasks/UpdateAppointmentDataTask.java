/*
 * Reloads an open form's appointment data off the UI thread and then has the view model apply it.
 * doInBackground builds a dictionary container for the view model's internal appointment id,
 * reloads the view model's appointment data and passes the container to its data manager.
 * onPostExecute shows an error dialog when no container was produced; otherwise it calls
 * forceUpdateAppointmentData with registrationEndOnly. The view and view model are weakly held,
 * and every step stops when either reference is cleared or gone.
 */
package HelpLine.Forms.Tasks;

import HelpLine.Forms.Managers.FormAppointmentDictionaryDataFactory;
import HelpLine.Forms.ViewModels.FormViewModel;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import mch.careware.android.Extensions.ProgressDialogAsyncTask;
import mch.careware.android.Gui.Forms.FormsView;
import mch.careware.android.R;

public class UpdateAppointmentDataTask extends ProgressDialogAsyncTask {

    private WeakReference<FormsView> formViewWeakReference;
    private WeakReference<FormViewModel> formViewModelWeakReference;
    /**
     * Filled on the background thread and read on the UI thread; a null value there is reported as
     * a no-appointment error and skips the update.
     */
    private HashMap<String, Object> appointmentData;
    /**
     * Forwarded unchanged to forceUpdateAppointmentData.
     */
    private boolean registrationEndOnly;

    public UpdateAppointmentDataTask(FormsView formView, FormViewModel formViewModel, boolean registrationEndOnly) {
        super();

        this.formViewWeakReference = new WeakReference<>(formView);
        this.formViewModelWeakReference = new WeakReference<>(formViewModel);
        this.registrationEndOnly = registrationEndOnly;
    }

    @Override
    protected void onPreExecute() {
        if (this.formViewWeakReference == null) {
            return;
        }

        FormsView formView = formViewWeakReference.get();
        if (ViewIsNullOrFinalizing(formView)) return;

        ShowProcessDialog(formView, formView.getString(R.string.dynamicforms_update_form_processing));
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);

        if(this.formViewModelWeakReference == null || this.formViewWeakReference == null) {
            return null;
        }

        FormsView formView = formViewWeakReference.get();
        if (ViewIsNullOrFinalizing(formView)) return null;

        FormViewModel formViewModel = formViewModelWeakReference.get();
        if(formViewModel == null) return null;

        // LoadAppointmentData and updateDataManagerAppointmentData run even when the container is
        // null; the null is acted on only later, in onPostExecute.
        appointmentData = FormAppointmentDictionaryDataFactory.GetAppointmentDataContainer(formView, formViewModel.InternalAppointmentId);
        formViewModel.LoadAppointmentData(formView);
        formViewModel.updateDataManagerAppointmentData(appointmentData);

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Dismisses first, so the dialog closes even when the references were cleaned up or the
        // view is finishing.
        DismissDialog();
        if(this.formViewModelWeakReference == null || this.formViewWeakReference == null) {
            return;
        }

        FormsView formView = formViewWeakReference.get();
        if (ViewIsNullOrFinalizing(formView)) return;

        FormViewModel formViewModel = formViewModelWeakReference.get();
        if(formViewModel == null) return;

        if(appointmentData == null) {
            // Returns right after the message, so forceUpdateAppointmentData never runs without a
            // container.
            showMessage(formView, R.string.dynamicforms_error_no_appointment, R.string.error);
            return;
        }

        formViewModel.forceUpdateAppointmentData(this.registrationEndOnly);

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
        this.cleanup();
        super.finalize();
    }
}
