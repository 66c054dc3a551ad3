/*
 * Holds the state of one queued attachment upload and renders it two ways: as column values for a
 * database row and as a list cell. getContentValues maps each field to a fixed column name,
 * turning ids into strings, dates into DateTime.FormatDateTime text and enums into their getValue
 * integers. getView inflates the attachmentqueuecell layout and fills it, shading rows by list
 * position and the retry badge by retryCount. Both methods read the ids, dates, status and queue
 * type through their getters, so these must be set before either method is called.
 */
package mch.careware.android.Attachment.Models;

import android.content.ContentValues;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;
import java.util.UUID;

import mch.careware.android.Attachment.Results.AttachmentUploadResult;
import mch.careware.android.R;
import mch.careware.android.Utils.Date.DateTime;

public class AttachmentUploadQueueModel {
    private UUID attachmentId;

    private UUID internalAttachmentId;
    private long internalItemId;

    private int employeeContractId;
    private Date queuedOn;

    private AttachmentUploadResult status;

    /**
     * Drives the list cell: 0 or less hides the retry badge, 1 to 5 shows it orange, 6 and above
     * red, and 10000 or more shows "-" instead of the number.
     */
    private int retryCount;

    private Date modfiedOn;

    private String fileName;

    private AttachmentUploadQueueType queueType;

    /**
     * Only affects whether getView shows the progress roller; getContentValues does not write it.
     */
    private boolean isProcessing;

    public UUID getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(UUID attachmentId) {
        this.attachmentId = attachmentId;
    }

    public UUID getInternalAttachmentId() {
        return internalAttachmentId;
    }

    public void setInternalAttachmentId(UUID internalAttachmentId) {
        this.internalAttachmentId = internalAttachmentId;
    }

    public long getInternalItemId() {
        return internalItemId;
    }

    public void setInternalItemId(long internalItemId) {
        this.internalItemId = internalItemId;
    }

    public int getEmployeeContractId() {
        return employeeContractId;
    }

    public void setEmployeeContractId(int employeeContractId) {
        this.employeeContractId = employeeContractId;
    }

    public Date getQueuedOn() {
        return queuedOn;
    }

    public void setQueuedOn(Date queuedOn) {
        this.queuedOn = queuedOn;
    }

    public AttachmentUploadResult getStatus() {
        return status;
    }

    public void setStatus(AttachmentUploadResult status) {
        this.status = status;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public Date getModfiedOn() {
        return modfiedOn;
    }

    public void setModfiedOn(Date modfiedOn) {
        this.modfiedOn = modfiedOn;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public AttachmentUploadQueueType getQueueType() {
        return queueType;
    }

    public void setQueueType(AttachmentUploadQueueType queueType) {
        this.queueType = queueType;
    }

    public boolean isProcessing() {
        return isProcessing;
    }

    public void setProcessing(boolean processing) {
        isProcessing = processing;
    }

    /**
     * Calls toString or getValue on attachmentId, internalAttachmentId, status and queueType, so a
     * null in any of them throws NullPointerException instead of producing a row.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("attachment_id", getAttachmentId().toString());
        cv.put("internal_attachment_id", getInternalAttachmentId().toString());
        cv.put("internalitem_id", getInternalItemId());
        cv.put("employeecontract_id", getEmployeeContractId());
        cv.put("attachment_queued_on", DateTime.FormatDateTime(getQueuedOn()));
        cv.put("attachment_status", getStatus().getValue());
        cv.put("attachment_retrycount", getRetryCount());
        cv.put("attachment_modified_on", DateTime.FormatDateTime(getModfiedOn()));
        cv.put("filename", getFileName());
        cv.put("type", getQueueType().getValue());

        return cv;
    }

    /**
     * Shows the progress roller by default, still only while isProcessing is true.
     */
    public View getView(Context context, int position) {
        return getView(context, position, true);
    }

    public View getView(Context context, int position, boolean showProgressroller) {
        // Each call inflates a fresh view with no parent; nothing is reused between calls.
        View view = View.inflate(context, R.layout.attachmentqueuecell, null);

        View container = view.findViewById(R.id.attachmentContainer);
        View retryContainer = view.findViewById(R.id.attachmentRetryCountHolder);

        TextView tvFileName = (TextView) view.findViewById(R.id.attachmentTitle);
        TextView tvDateTime = (TextView) view.findViewById(R.id.attachmentDate);
        TextView tvStatus = (TextView) view.findViewById(R.id.attachmentStatus);
        TextView tvModifiedOn = (TextView) view.findViewById(R.id.attachmentUpdateDate);
        TextView tvRetryCount = (TextView) view.findViewById(R.id.attachmentRetryCountValue);
        View internalRetryContainer = view.findViewById(R.id.attachmentRetryCountHolderInternal);
        ProgressBar progress = (ProgressBar) view.findViewById(R.id.progressAttachment);

        // Each widget lookup is null-checked, so a layout lacking any of these ids still renders
        // the rest.
        if (tvFileName != null)
            tvFileName.setText(getFileName());

        if (tvDateTime != null)
            tvDateTime.setText("Attachment queued: " + DateTime.FormatCorrection(this.getQueuedOn()) + " " + DateTime.FormatTimeInCulture(this.getQueuedOn()));

        if (tvStatus != null)
            tvStatus.setText("Last result state: " + this.getStatus().name());

        if (tvModifiedOn != null)
            tvModifiedOn.setText("Last update date: " + DateTime.FormatCorrection(this.getModfiedOn()) + " " + DateTime.FormatTimeInCulture(this.getModfiedOn()));

        if (tvRetryCount != null) {
            // A count of 10000 shows "-", while 3 shows "3".
            if (retryCount >= 10000)
                tvRetryCount.setText("-");
            else
                tvRetryCount.setText(Integer.toString(retryCount));
        }

        if (container != null) {
            // Odd positions get light blue and even ones white, so position 3 is blue and 4 is
            // white; in Java a negative odd position gives -1 here and so is white.
            if (position % 2 == 1)
                container.setBackgroundColor(mch.careware.android.Utils.ColorHelper.getColor(context, R.color.supportive_light_blue));
            else
                container.setBackgroundColor(mch.careware.android.Utils.ColorHelper.getColor(context, R.color.white));
        }

        if (retryContainer != null) {
            // With no retries the badge blends into the row shading; otherwise 5 retries gives
            // orange and 6 gives red.
            if (retryCount <= 0) {
                if (position % 2 == 1) {
                    retryContainer.setBackgroundColor(mch.careware.android.Utils.ColorHelper.getColor(context, R.color.supportive_light_blue));
                } else {
                    retryContainer.setBackgroundColor(mch.careware.android.Utils.ColorHelper.getColor(context, R.color.white));
                }
            } else {
                if (retryCount <= 5) {
                    retryContainer.setBackgroundColor(mch.careware.android.Utils.ColorHelper.getColor(context, R.color.attention_orange));
                } else {
                    retryContainer.setBackgroundColor(mch.careware.android.Utils.ColorHelper.getColor(context, R.color.warning_red));
                }
            }
        }

        if (progress != null) {
            // The roller needs both the caller's flag and an upload in progress; either one false
            // hides it with GONE so it takes no space.
            if (showProgressroller && isProcessing())
                progress.setVisibility(View.VISIBLE);
            else
                progress.setVisibility(View.GONE);
        }

        if (internalRetryContainer != null) {
            // Hides the inner retry holder entirely when there are no retries, leaving only the
            // matching background.
            internalRetryContainer.setVisibility(retryCount <= 0 ? View.GONE : View.VISIBLE);
        }

        return view;
    }

}
