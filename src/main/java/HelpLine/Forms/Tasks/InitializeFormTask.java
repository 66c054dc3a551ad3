/*
 * Loads a dynamic form for an appointment and builds its view. After a progress dialog, the
 * background step builds the appointment data dictionary and loads appointment data into the view
 * model. It then loads the form or recorded-form model and reads the form content into the view
 * model, and each failure leaves a ResultModel and stops. onPostExecute creates the view only on
 * success, then always dismisses the dialog and passes the result to AfterInitialize.
 */
package HelpLine.Forms.Tasks;

import HelpLine.Forms.FormFileUtils;
import HelpLine.Forms.FormsFileManager;
import HelpLine.Forms.Managers.FormAppointmentDictionaryDataFactory;
import HelpLine.Forms.ViewModels.ResultModel;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.UUID;

import mch.careware.android.Adapter.Forms.FormReadAdapter;
import mch.careware.android.Extensions.ProgressDialogAsyncTask;
import mch.careware.android.Gui.Forms.FormsView;
import mch.careware.android.R;

public class InitializeFormTask extends ProgressDialogAsyncTask {

    private UUID formId;
    private UUID internalFormId;
    private long internalAppointmentId;
    private boolean isReadOnly;
    private WeakReference<FormsView> formViewWeakReference;

    /**
     * Stays null when the view was gone in the background; onPostExecute treats null like a
     * failure and passes it on to AfterInitialize.
     */
    private ResultModel resultModel;


    public InitializeFormTask(UUID formId, UUID internalFormId, long internalAppointmentId, boolean isReadOnly, WeakReference<FormsView> formViewWeakReference) {
        this.formId = formId;
        this.internalFormId = internalFormId;
        this.internalAppointmentId = internalAppointmentId;
        this.isReadOnly = isReadOnly;
        this.formViewWeakReference = formViewWeakReference;
    }

    @Override
    protected void onPreExecute() {
        if (formViewWeakReference == null) return;
        FormsView formsView = formViewWeakReference.get();
        if (formsView == null) return;

        ShowProcessDialog(formsView, formsView.getString(R.string.dynamicforms_initializing));
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (formViewWeakReference == null) return null;
        FormsView formsView = formViewWeakReference.get();
        if (formsView == null) return null;

        HashMap<String, Object> dictionary = FormAppointmentDictionaryDataFactory.GetAppointmentDataContainer(formsView, internalAppointmentId);
        if (dictionary == null) {
            resultModel = new ResultModel(formsView.getString(R.string.error), formsView.getString(R.string.dynamicforms_error_no_appointment));
            return null;
        }

        // A failed load is passed to the view unchanged, and the form is neither loaded nor read.
        ResultModel appointmentDataTestResult = formsView.viewModel.LoadAppointmentData(formsView);
        if (!appointmentDataTestResult.Success) {
            resultModel = appointmentDataTestResult;
            return null;
        }

        // The view model's own IsReadOnly flag picks which model is loaded, while the isReadOnly
        // passed to this task picks the file source in GetForm.
        if (formsView.viewModel.IsReadOnly)
            formsView.viewModel.RecordedFormModel = FormReadAdapter.GetRecordedFormById(formId);
        else
            formsView.viewModel.FormModel = FormReadAdapter.GetFormById(formId);

        String formContent = GetForm();
        ReadForm(formContent, dictionary);

        return null;
    }

    /**
     * Editable forms prefer the temp file for the current postfix and otherwise use the blank
     * definition; read-only forms load the saved content for internalFormId. Returns null when the
     * view is gone.
     */
    private String GetForm() {
        FormsView formsView = formViewWeakReference.get();
        if (formsView == null) return null;

        if (!isReadOnly) {
            if (AppointmentHasTempFile())
                return FormsFileManager.GetTempFormContent(formId, GetTempFormPostFix());

            return FormsFileManager.GetFormDefinition(formId);
        }
        else {
            return FormsFileManager.GetFormContent(formId, internalFormId);
        }
    }

    private void ReadForm(String formContent, HashMap<String, Object> dictionary) {
        if (formViewWeakReference == null) return;
        FormsView formsView = formViewWeakReference.get();
        if (formsView == null) return;

        resultModel = formsView.viewModel.ReadForm(formsView.getApplicationContext(), formContent, dictionary);
    }

    private boolean AppointmentHasTempFile() {
        String tempFormPostFix = GetTempFormPostFix();
        return FormFileUtils.HasTempFile(formId, tempFormPostFix);
    }

    /**
     * Returns an empty postfix when the view is gone, so the temp-file lookup still gets a
     * non-null value.
     */
    private String GetTempFormPostFix() {
        if (formViewWeakReference == null) return "";
        FormsView formsView = formViewWeakReference.get();
        if (formsView == null) return "";

        return formsView.GetTempFormPostFix();
    }

    @Override
    protected void onPostExecute(Void result) {
        // On failure the view is not built, but ProcessResult still dismisses the dialog and
        // reports the result.
        if (resultModel == null || !resultModel.Success) {
            ProcessResult();
            return;
        }

        if (formViewWeakReference == null) return;
        FormsView formsView = formViewWeakReference.get();
        if (formsView == null) return;

        formsView.viewModel.CreateView(formsView.getFormContainerScrollView(), formsView.getFormContainerView(), formsView);
        ProcessResult();
    }

    private void ProcessResult() {
        DismissDialog();

        if (formViewWeakReference == null) return;
        FormsView formsView = formViewWeakReference.get();
        if (formsView == null) return;

        formsView.AfterInitialize(resultModel);
    }

    @Override
    protected void cleanup() {
        if (formViewWeakReference != null) {
            formViewWeakReference.clear();
            formViewWeakReference = null;
        }

        super.cleanup();
    }

    @Override
    protected void finalize() throws Throwable {
        cleanup();
        super.finalize();
    }
}
