/*
 * Extends Form with local bookkeeping: the download state, whether a locally edited copy exists,
 * and when the form was referenced. It also builds its own list row. getView inflates the form
 * cell layout and sets the name, progress spinner and status icon from IsProcessing and
 * HasDownloaded, which both read the download state, so that state must be set before the row is
 * built. isActive treats a form as usable when it is final or has a local version.
 */
package mch.careware.android.ViewModels.Forms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;

import mch.careware.android.Classes.Forms.Form;
import mch.careware.android.Classes.Forms.FormState;
import mch.careware.android.R;
import mch.careware.android.Utils.ColorHelper;

public class InternalFormModel extends Form {

    private FormDownloadState downloadState;
    private boolean hasLocalVersion;
    private Date referencedOn;

    /**
     * Returns true when either date is missing or this form's modification time lies strictly
     * before the given date; equal times return false.
     */
    public boolean IsModified(Date date) {
        return this.getModifiedOn() == null || date == null || this.getModifiedOn().before(date);
    }

    /**
     * True for a Final form or for any form with a local copy, whatever the download state.
     */
    public boolean isActive() {
        return this.getState() == FormState.Final || this.hasLocalVersion();
    }

    public boolean hasLocalVersion() {
        return hasLocalVersion;
    }

    public void setHasLocalVersion(boolean hasLocalVersion) {
        this.hasLocalVersion = hasLocalVersion;
    }

    public FormDownloadState getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(FormDownloadState downloadState) {
        this.downloadState = downloadState;
    }

    public Date getReferencedOn() {
        return referencedOn;
    }

    public void setReferencedOn(Date referencedOn) {
        this.referencedOn = referencedOn;
    }

    public View getView(Context context, int i) {
        return this.getView(context, i, null);
    }

    /**
     * attr works only as a switch: any non-null value lets the edited icon replace the downloaded
     * one when a local version exists, and its numeric value is never read.
     */
    public View getView(Context context, int i, Integer attr) {
        // The view is inflated without a parent, so each call creates a new, unattached view.
        View v = LayoutInflater.from(context).inflate(R.layout.formcell, null);

        TextView formName = (TextView) v.findViewById(R.id.formName);
        ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.formProgress);
        ImageView formStatus = (ImageView) v.findViewById(R.id.formStatusImg);

        formName.setText(getName());
        // Only Processing shows the spinner here; Scheduled does not, unlike the recorded form
        // row.
        progressBar.setVisibility(IsProcessing() ? View.VISIBLE : View.GONE);
        formStatus.setVisibility(IsProcessing() ? View.GONE : View.VISIBLE);

        if (!IsProcessing()) {
            if (HasDownloaded()) {
                formStatus.setImageResource(R.drawable.document_down_uploaded);
                // A processing form hides the icon. A downloaded form shows the downloaded icon,
                // or the edited icon in the case above. Any other state, including null, shows the
                // not-yet-downloaded icon.
                if (attr != null && hasLocalVersion) {
                    formStatus.setImageResource(R.drawable.document_edited);
                }
            } else {
                formStatus.setImageResource(R.drawable.document_not_yet_downloaded);
            }
        }

        // Every form that is not downloaded gets a grey name, including one still processing.
        if (!HasDownloaded()) {
            formName.setTextColor(ColorHelper.getColor(context, R.color.supportive_grey));
        }
        // Odd positions get a white background, so rows 1, 3 and 5 differ from the even rows and
        // the list alternates.
        if (i % 2 == 1) {
            v.findViewById(R.id.itemBackground).setBackgroundColor(ColorHelper.getColor(context, R.color.white));
        }

        return v;
    }

    public boolean IsProcessing() {
        return downloadState == FormDownloadState.Processing;
    }

    public boolean HasDownloaded() {
        return downloadState == FormDownloadState.Downloaded;
    }
}
