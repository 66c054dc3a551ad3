/*
 * Deletes the local sync copies of attachments that were added to a form, then closes the form. A
 * progress dialog is shown first. In the background, each listed attachment that is still stored
 * locally has its sync file deleted, and a sync action and download-status update are registered
 * only when that delete succeeds. Afterwards the dialog is dismissed and the form view is asked to
 * clean up and finish.
 */
package HelpLine.Forms.Tasks;

import HelpLine.Forms.ViewModels.AttachmentViewModel;

import java.lang.ref.WeakReference;
import java.util.List;

import mch.careware.android.Adapter.AttachmentAdapter;
import mch.careware.android.Classes.Attachment;
import mch.careware.android.Extensions.ProgressDialogAsyncTask;
import mch.careware.android.Gui.Forms.FormsView;
import mch.careware.android.R;
import mch.careware.android.Sync.SyncAdapter;
import mch.careware.android.Utils.AttachmentUtils;

public class CleanUpAddedAttachmentsTask extends ProgressDialogAsyncTask {

    /**
     * The view is held weakly so this task does not keep it alive; every phase reads it again and
     * quietly stops when it has been collected.
     */
    private WeakReference<FormsView> formViewWeakReference;
    private List<AttachmentViewModel> addedAttachments;

    public CleanUpAddedAttachmentsTask(FormsView formView, List<AttachmentViewModel> addedAttachments) {
        this.formViewWeakReference = new WeakReference<>(formView);
        this.addedAttachments = addedAttachments;
    }

    @Override
    protected void onPreExecute() {
        if (formViewWeakReference == null) return;
        FormsView formView = formViewWeakReference.get();
        if (formView == null) return;

        ShowProcessDialog(formView, formView.getString(R.string.process_moment));
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (formViewWeakReference == null) return null;
        FormsView formView = formViewWeakReference.get();
        if (formView == null) return null;

        // The list must not be null, or the loop throws; entries whose attachment can no longer be
        // found are skipped without further work.
        for (AttachmentViewModel addedAttachmentViewModel : addedAttachments) {
            Attachment attachment = AttachmentAdapter.GetAttachment(formView, addedAttachmentViewModel.InternalId);
            if (attachment == null) continue;

            boolean result = AttachmentUtils.DeleteFile(formView, attachment.GetLocalName("sync_"));
            // A failed delete leaves the attachment's sync action and download status unchanged,
            // so only files that were really removed are reported.
            if (result) {
                // Register the delete action for sync and reset the download status
                SyncAdapter syncAdapter = new SyncAdapter(formView);
                syncAdapter.AddAttachmentAction(attachment.getInternalItemID(), 16);
                AttachmentAdapter.UpdateDownloadStatus(formView, attachment.getInternalIdentifier(), 3);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The dialog is dismissed before the view check, so this also happens when the view is
        // gone; CleanupAndFinish runs only if the view still exists.
        DismissDialog();
        if (formViewWeakReference == null) return;
        FormsView formView = formViewWeakReference.get();
        if (formView != null)
            formView.CleanupAndFinish();

        super.onPostExecute(result);
    }

    @Override
    protected void finalize() throws Throwable {
        if (formViewWeakReference != null)
            formViewWeakReference.clear();

        formViewWeakReference = null;
        super.finalize();
    }
}
