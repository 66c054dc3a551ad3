/*
 * Extends RecordedForm with references to the internal form, item and recorded item plus a
 * download state, and builds a list row for the recorded form. getView reads the download state
 * through IsProcessing and HasDownloaded to choose between a spinner and a status icon, so the
 * state must be set first. Unlike the form row, it has no edited icon and treats Scheduled as
 * processing.
 */
package mch.careware.android.ViewModels.Forms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;
import java.util.UUID;

import mch.careware.android.Classes.Forms.RecordedForm;
import mch.careware.android.R;
import mch.careware.android.Utils.ColorHelper;

public class InternalRecordedFormModel extends RecordedForm {

    private UUID internalFormId; // Reference to the internal form
    private long internalItemId; // Reference to the internal item
    private long recordedInternalItemId; // Reference to the internal recorded
    private FormDownloadState downloadState;

    /**
     * Returns true when either date is null or this record's modification time is strictly earlier
     * than the argument.
     */
    public boolean IsModified(Date date) {
        return this.getModifiedOn() == null || date == null || this.getModifiedOn().before(date);
    }

    public UUID getInternalFormId() {
        return internalFormId;
    }

    public void setInternalFormId(UUID internalFormId) {
        this.internalFormId = internalFormId;
    }

    public long getInternalItemId() {
        return internalItemId;
    }

    public void setInternalItemId(long internalItemId) {
        this.internalItemId = internalItemId;
    }

    public long getRecordedInternalItemId() {
        return recordedInternalItemId;
    }

    public void setRecordedInternalItemId(long recordedInternalItemId) {
        this.recordedInternalItemId = recordedInternalItemId;
    }

    public FormDownloadState getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(FormDownloadState downloadState) {
        this.downloadState = downloadState;
    }

    /**
     * The row takes only a position, and i only picks the background: odd positions turn white.
     */
    public View getView(Context context, int i) {

        // No parent is given, so each call inflates a new, unattached view.
        View v = LayoutInflater.from(context).inflate(R.layout.formcell, null);

        TextView formName = (TextView) v.findViewById(R.id.formName);
        ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.formProgress);
        ImageView formStatus = (ImageView) v.findViewById(R.id.formStatusImg);

        formName.setText(getName());
        // Scheduled and Processing both show the spinner and hide the icon.
        progressBar.setVisibility(IsProcessing() ? View.VISIBLE : View.GONE);
        formStatus.setVisibility(IsProcessing() ? View.GONE : View.VISIBLE);
        // Downloaded shows the downloaded icon; Unknown, Failed, Deleted or a null state show the
        // not-yet-downloaded icon.
        if (!IsProcessing()) {
            if (HasDownloaded()) {
                formStatus.setImageResource(R.drawable.document_down_uploaded);
            } else {
                formStatus.setImageResource(R.drawable.document_not_yet_downloaded);
            }
        }
        // Grey text marks every state except Downloaded, including rows whose spinner is showing.
        if (!HasDownloaded()) {
            formName.setTextColor(ColorHelper.getColor(context, R.color.supportive_grey));
        }
        if (i % 2 == 1) {
            v.findViewById(R.id.itemBackground).setBackgroundColor(ColorHelper.getColor(context, R.color.white));
        }

        return v;
    }

    /**
     * A null download state counts as neither processing nor downloaded.
     */
    public boolean IsProcessing() {
        return downloadState == FormDownloadState.Processing || downloadState == FormDownloadState.Scheduled;
    }

    public boolean HasDownloaded() {
        return downloadState == FormDownloadState.Downloaded;
    }
}
