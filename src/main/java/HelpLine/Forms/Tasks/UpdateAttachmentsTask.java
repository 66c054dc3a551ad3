/*
 * Loads the recorded attachments for an appointment in the background and, on the UI thread,
 * passes the list to the form view's UpdateAttachmentStatuses. It extends AsyncTask directly and
 * shows no progress dialog. Results are delivered only when the weakly held view still exists and
 * is neither destroyed nor finishing.
 */
package HelpLine.Forms.Tasks;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.List;

import mch.careware.android.Adapter.AttachmentAdapter;
import mch.careware.android.Classes.Attachment;
import mch.careware.android.Global;
import mch.careware.android.Gui.Forms.FormsView;

public class UpdateAttachmentsTask extends AsyncTask<Void, Void, Void> {

    private WeakReference<FormsView> formViewWeakReference;
    private List<Attachment> recordedAttachments;
    private long internalAppointmentId;

    public UpdateAttachmentsTask(FormsView formViewInterface, long internalAppointmentId) {
        super();

        this.formViewWeakReference = new WeakReference<>(formViewInterface);
        this.internalAppointmentId = internalAppointmentId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The query uses the global application context rather than the view, so it does not
        // depend on the activity still being alive.
        this.recordedAttachments = AttachmentAdapter.GetRecordedAttachments(Global.getGlobalApplicationContext(), this.internalAppointmentId);

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if(this.formViewWeakReference == null) return;

        FormsView formViewInterface = this.formViewWeakReference.get();
        if (formViewInterface != null && !formViewInterface.isDestroyed() && !formViewInterface.isFinishing()) {
            // The list is passed exactly as the adapter returned it, with no null or empty check
            // here.
            formViewInterface.UpdateAttachmentStatuses(this.recordedAttachments);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void finalize() throws Throwable {
        // Finalization is the only place this class clears its weak reference.
        if(this.formViewWeakReference != null) {
            this.formViewWeakReference.clear();
        }
        this.formViewWeakReference = null;

        super.finalize();
    }
}
