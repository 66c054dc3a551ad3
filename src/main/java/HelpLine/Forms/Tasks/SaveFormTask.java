/*
 * Saves an open form in one of two ways: as a local encrypted working copy, or, in save-and-send
 * mode, as a scheduled recorded form queued for sync. The file work runs in doInBackground and the
 * results are reported on the UI thread in onPostExecute. doInBackground picks Save or
 * ValidateSaveAndSend from the saveAndSend flag. Neither path touches the UI; each only records
 * its outcome in fields (toast text, error title and message, update flags, shouldFinish), which
 * onPostExecute turns into a toast, an error dialog, adapter update events and either closing the
 * view or marking the view model saved. The view is held through a weak reference that cleanup
 * clears, so each step re-reads it and stops when ViewIsNullOrFinalizing rejects it.
 */
package HelpLine.Forms.Tasks;

import HelpLine.Application.Helpers.EncryptionHelper;
import HelpLine.Forms.FormsFileManager;
import HelpLine.Forms.ViewModels.FormViewModel;

import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.UUID;

import mch.careware.android.Adapter.Forms.FormAdapter;
import mch.careware.android.Extensions.ProgressDialogAsyncTask;
import mch.careware.android.Global;
import mch.careware.android.Gui.Forms.FormsView;
import mch.careware.android.R;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.ViewModels.Forms.FormDownloadState;
import mch.careware.android.ViewModels.Forms.InternalRecordedFormModel;

public class SaveFormTask extends ProgressDialogAsyncTask {

    /**
     * Set only by the plain save path, on success and on failure alike; onPostExecute shows a
     * non-blank value as a long toast.
     */
    private String toastMessage;

    /**
     * Set by the save-and-send path on a false result or an exception; onPostExecute opens the
     * error dialog only when this message is non-blank.
     */
    private String errorMessage;
    private String errorTitle;
    /**
     * Forwarded to ShowErrorMessage; this class only ever assigns false, so the error dialog
     * always receives false.
     */
    private boolean closeOnDismiss;

    /**
     * Raised after a successful save; onPostExecute then closes the view or calls handleSaved,
     * depending on CloseAfterSave.
     */
    private boolean shouldFinish;

    /**
     * Deferred update flags: the send path raises them in the background and onPostExecute fires
     * the adapter events on the UI thread, whereas the plain save path calls FireUpdateForms
     * directly from the background.
     */
    private boolean fireUpdateForms = false;
    private boolean fireUpdateRecordedForms = false;

    /**
     * Read only in onPostExecute after a successful save: true closes the view through
     * CleanupAndFinish, false keeps it open and calls handleSaved on the view model.
     */
    public boolean CloseAfterSave = true;

    private WeakReference<FormsView> formViewWeakReference;

    /**
     * Fixed at construction; it selects both whether a progress dialog is shown and which
     * background path runs.
     */
    private final boolean saveAndSend;

    public SaveFormTask(FormsView formViewInterface, boolean saveAndSend) {
        super();

        this.formViewWeakReference = new WeakReference<>(formViewInterface);
        this.saveAndSend = saveAndSend;
    }

    @Override
    protected void onPreExecute() {
        FormsView formViewInterface = this.formViewWeakReference.get();
        if (ViewIsNullOrFinalizing(formViewInterface)) return;

        // Only save-and-send shows the progress dialog; a plain save runs without one.
        if (saveAndSend) {
            ShowProcessDialog(formViewInterface, formViewInterface.getString(R.string.attachments_form_saving_form));
        }

        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (this.saveAndSend) {
            ValidateSaveAndSend();
        } else {
            Save();
        }

        return null;
    }

    /**
     * Plain save. On success it fires the form list update, queues the concept-saved toast and
     * sets shouldFinish; on failure it logs, queues the save-error toast and leaves the view open.
     */
    private void Save() {
        FormsView formViewInterface = this.formViewWeakReference.get();
        if (ViewIsNullOrFinalizing(formViewInterface)) return;

        boolean result = this.SaveForm();
        if (!result) {
            LogUtils.LogError("[SaveFormTask] Form was not saved!");
            this.toastMessage = formViewInterface.getString(R.string.dynamicforms_save_error);
        } else {
            FormAdapter.FireUpdateForms();
            this.toastMessage = formViewInterface.getString(R.string.dynamicforms_concept_saved);
            this.shouldFinish = true;
        }
    }

    /** Actually saves the form state temporarily in the file system, so that
     * if something happens, the input values do not need to be input again and again.
     * This is NOT saving the form as recorded.
     * @return Success
     */
    private boolean SaveForm() {
        FormsView formViewInterface = this.formViewWeakReference.get();
        if (ViewIsNullOrFinalizing(formViewInterface)) return false;

        // The working copy is keyed by the form model's id; when the model or its id is null, a
        // fresh random UUID is used instead.
        UUID formId = formViewInterface.viewModel.FormModel != null && formViewInterface.viewModel.FormModel.getId() != null
                ? formViewInterface.viewModel.FormModel.getId() : UUID.randomUUID();

        // A null or whitespace key aborts with false before anything is written.
        String key = EncryptionHelper.EnsureEncryption();
        if (StringUtils.IsNullOrWhiteSpace(key)) {
            return false;
        }

        return FormsFileManager.SaveWorkingFormContent(formId, formViewInterface.viewModel.SerializeForm(), formViewInterface.GetTempFormPostFix(), key);
    }

    /** Prepares for the long running save and send async operation */
    private void ValidateSaveAndSend() {

        FormsView formViewInterface = this.formViewWeakReference.get();
        if (ViewIsNullOrFinalizing(formViewInterface)) return;

        // Exceptions are logged and an error message is set, so an error dialog appears for them.
        try {
            // Save and send
            TrySaveAndSend();

        } catch (Exception e) {
            LogUtils.LogError("[SaveFormTask][ValidateSaveAndSend] Error trying to save and send: ", e);
            this.errorMessage = formViewInterface.getString(R.string.dynamicforms_save_error);
            this.errorTitle = formViewInterface.getString(R.string.error);
        } finally {
            // Dismiss progress
            DismissDialog();
        }

    }

    private void TrySaveAndSend() {
        TrySaveAndSend(false, false);
    }

    private void TrySaveAndSend(boolean closeWhenDone) {
        TrySaveAndSend(closeWhenDone, false);
    }

    /**
     * Maps SaveAndSend's boolean onto state: success raises both update flags and shouldFinish,
     * while failure sets the error title and message with closeOnDismiss false. The no-argument
     * overload passes false for both parameters, so the temp-file branch runs only for a caller
     * passing forceShowErrorIfNoContent true.
     */
    private void TrySaveAndSend(boolean closeWhenDone, boolean forceShowErrorIfNoContent) {

        FormsView formViewInterface = this.formViewWeakReference.get();
        if (ViewIsNullOrFinalizing(formViewInterface)) return;

        boolean result = SaveAndSend();

        if (result) {
            // When that flag is set and the appointment has a temp file, the file is deleted by
            // the view model's FormId; a null postfix becomes an empty string.
            if (forceShowErrorIfNoContent && formViewInterface.AppointmentHasTempFile()) {
                String tempFileExtension = formViewInterface.GetTempFormPostFix();
                FormsFileManager.DeleteTempFile(formViewInterface.viewModel.FormId, tempFileExtension != null ? tempFileExtension : "");
            }

            this.fireUpdateForms = true;
            this.fireUpdateRecordedForms = true;
            this.shouldFinish = true;
        } else {
            this.errorMessage = formViewInterface.getString(R.string.dynamicforms_save_error);
            this.errorTitle = formViewInterface.getString(R.string.error);
            this.closeOnDismiss = false;
        }
    }

    /**
     * Writes the serialized form under a new random internal id, then builds an
     * InternalRecordedFormModel in Scheduled state that points at that id and hands it to
     * FormAdapter for sync. The result is whether the sync entry was added; the backup write
     * afterwards does not change it.
     */
    private boolean SaveAndSend() {
        FormsView formViewInterface = this.formViewWeakReference.get();
        if (ViewIsNullOrFinalizing(formViewInterface)) return false;

        UUID internalFormId = UUID.randomUUID();

        // If the encrypted content cannot be written, nothing is queued and false is returned.
        boolean result = SaveFormForSync(formViewInterface.viewModel, internalFormId);

        if (!result) {
            return false;
        }


        InternalRecordedFormModel recordedForm = new InternalRecordedFormModel();
        recordedForm.setDownloadState(FormDownloadState.Scheduled);
        recordedForm.setInternalFormId(internalFormId);
        recordedForm.setName(formViewInterface.viewModel.FormName);
        recordedForm.setModifiedOn(DateTime.Now());

        // Link ids are copied only when the appointment data and its linked recorded item both
        // exist; otherwise they stay unset.
        if (formViewInterface.viewModel.AppointmentData != null && formViewInterface.viewModel.AppointmentData.LinkedRecorded != null) {
            recordedForm.setRecordedClassicId(formViewInterface.viewModel.AppointmentData.LinkedRecorded.RecordedId2);
            recordedForm.setRecordedId(formViewInterface.viewModel.AppointmentData.LinkedRecorded.RecordedId);
            recordedForm.setRecordedInternalItemId(formViewInterface.viewModel.AppointmentData.LinkedRecorded.InternalRecordedId);
        }

        // A missing contract id (no global context, or no id on it) is sent as 0.
        Integer employeeContractID = GetEmployeeContractId();
        if (employeeContractID == null) {
            employeeContractID = 0;
        }

        LogUtils.LogSyncDebug("[SaveFormTask] Saving form to sync");
        boolean added = FormAdapter.AddRecordedFormToSync(recordedForm, employeeContractID);
        String msg = added ? "Completed saving form to sync" : "Failed saving form to sync";

        if (added) {
            LogUtils.LogSyncDebug("[SaveFormTask] " + msg);
        } else {
            LogUtils.LogError("[SaveFormTask] " + msg);
        }

        // Runs whether or not the sync entry was added. SaveForm's boolean is ignored and any
        // exception it throws is logged and swallowed.
        SaveLocalBackupWorkingFile();

        return added;
    }

    private void SaveLocalBackupWorkingFile() {
        try {
            this.SaveForm();
        } catch (Exception e) {
            LogUtils.LogError("[SaveFormTask][SaveLocalBackupWorkingFile] Error saving temp working file", e);
        }
    }

    /**
     * Uses the same key rule as SaveForm, but writes through SaveFormContentAsync under the
     * internal id.
     */
    private boolean SaveFormForSync(FormViewModel viewModel, UUID internalFormId) {
        String key = EncryptionHelper.EnsureEncryption();
        if (StringUtils.IsNullOrWhiteSpace(key)) {
            return false;
        }

        return FormsFileManager.SaveFormContentAsync(internalFormId, viewModel.SerializeForm(), key);
    }

    @Override
    protected void onPostExecute(Void result) {
        // Dismisses before the view check, so the dialog closes even when the view is gone and the
        // method returns early.
        DismissDialog();

        FormsView formViewInterface = this.formViewWeakReference.get();
        if (ViewIsNullOrFinalizing(formViewInterface)) return;

        if (!StringUtils.IsNullOrWhiteSpace(this.toastMessage)) {
            Toast.makeText(formViewInterface, toastMessage, Toast.LENGTH_LONG).show();
        }

        if (!StringUtils.IsNullOrWhiteSpace(this.errorMessage)) {
            formViewInterface.ShowErrorMessage(this.errorTitle, this.errorMessage, this.closeOnDismiss);
        }

        if (this.fireUpdateForms) {
            FormAdapter.FireUpdateForms();
        }

        if (this.fireUpdateRecordedForms) {
            // fireUpdateRecordedForms maps to the FireUpdateForms(true) overload; both events fire
            // after a successful send.
            FormAdapter.FireUpdateForms(true);
        }

        if (shouldFinish) {
            if (CloseAfterSave) {
                formViewInterface.CleanupAndFinish();
            } else {
                formViewInterface.viewModel.handleSaved();
            }
        }

        // Releases the view reference only after every result has been delivered.
        this.cleanup();

        super.onPostExecute(result);
    }

    @Override
    protected void cleanup() {
        // The null check lets cleanup run twice, once from onPostExecute and again from finalize.
        if (this.formViewWeakReference != null) {
            this.formViewWeakReference.clear();
        }
        this.formViewWeakReference = null;
        super.cleanup();
    }

    @Override
    protected void finalize() throws Throwable {
        this.cleanup();
        super.finalize();
    }

    /**
     * Returns null when the global context or its contract id is missing; SaveAndSend turns that
     * null into 0.
     */
    private static Integer GetEmployeeContractId() {
        Global global = Global.getGlobalApplicationContext();

        return global != null && global.getEmployeeContractID() != null ? global.getEmployeeContractID() : null;
    }

}
