/*
 * Row model for the sync queue list: plain fields describe one queued sync item, and getView
 * inflates a new syncitemcell layout on every call and fills it from the getters. Action and
 * status are shown through syncActionText and syncStatusText, which callers set separately from
 * the numeric syncAction and syncStatus. Appointment and recorded ID rows appear only when their
 * value is not blank, and odd positions get a light blue background.
 */
package mch.careware.android.ViewModels;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import mch.careware.android.R;
import mch.careware.android.Utils.ColorHelper;
import mch.careware.android.Utils.StringUtils;

/**
 * Class which holds data for the syncitem adapter
 */
public class SyncItemQueueModel {

    // region Properties

    private long syncId;
    private long internalItemId;
    private String appointmentId;
    private String recordedId;
    /**
     * Numeric action code; getView never reads it and shows syncActionText instead.
     */
    private int syncAction;
    private String syncActionText;
    /**
     * Numeric status code; the cell displays syncStatusText, not this value.
     */
    private int syncStatus;
    private String syncStatusText;
    private String syncResultCode;
    /**
     * Kept as an already formatted string and shown in the cell as it is.
     */
    private String syncTimestamp;
    private String employeeContractId;
    // endregion

    // region Getters and setters

    public long getSyncId() {
        return syncId;
    }

    public void setSyncId(long syncId) {
        this.syncId = syncId;
    }

    public long getInternalItemId() {
        return internalItemId;
    }

    public void setInternalItemId(long internalItemId) {
        this.internalItemId = internalItemId;
    }

    public String getAppointmentId() {
        return appointmentId;
    }

    public void setAppointmentId(String appointmentId) {
        this.appointmentId = appointmentId;
    }

    public String getRecordedId() {
        return recordedId;
    }

    public void setRecordedId(String recordedId) {
        this.recordedId = recordedId;
    }

    public int getSyncAction() {
        return syncAction;
    }

    public void setSyncAction(int syncAction) {
        this.syncAction = syncAction;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }

    public String getSyncResultCode() {
        return syncResultCode;
    }

    public void setSyncResultCode(String syncResultCode) {
        this.syncResultCode = syncResultCode;
    }

    public String getSyncTimestamp() {
        return syncTimestamp;
    }

    public void setSyncTimestamp(String syncTimestamp) {
        this.syncTimestamp = syncTimestamp;
    }

    public String getEmployeeContractId() {
        return employeeContractId;
    }

    public void setEmployeeContractId(String employeeContractId) {
        this.employeeContractId = employeeContractId;
    }
    // endregion

    /**
     * Will return the cell for the sync item queue model
     */
    public View getView(Context context, int position, boolean showAllColumns) {
        // Get layout item viewItem
        View view = View.inflate(context, R.layout.syncitemcell, null);

        // Get views
        TextView syncItemId = (TextView) view.findViewById(R.id.syncIdText);
        TextView syncType = (TextView) view.findViewById(R.id.syncTypeText);
        TextView timeStamp = (TextView) view.findViewById(R.id.syncTimeStampText);
        TextView syncStatus = (TextView) view.findViewById(R.id.syncSyncStatusText);

        // Optional views
        View appointmentIdHeader = view.findViewById(R.id.syncAppointmentIdHeader);
        // The appointment header is fetched as a plain View because only its visibility is
        // changed.
        TextView appointmentId = (TextView) view.findViewById(R.id.syncAppointmentIdText);
        TextView recordedIdHeader = (TextView) view.findViewById(R.id.syncRecordedIdHeader);
        TextView recordedId = (TextView) view.findViewById(R.id.syncRecordedIdText);

        // Set syncItem values
        syncItemId.setText(Long.toString(getSyncId()));
        timeStamp.setText(getSyncTimestamp());

        // Check optional fields
        if (!StringUtils.IsNullOrWhiteSpace(getAppointmentId())) {
            appointmentId.setText(getAppointmentId());
            appointmentIdHeader.setVisibility(View.VISIBLE);
            appointmentId.setVisibility(View.VISIBLE);
        } else {
            appointmentIdHeader.setVisibility(View.GONE);
            appointmentId.setVisibility(View.GONE);
        }
        // The recorded ID follows the same rule: it is shown with its header only when it has
        // non-blank text.
        if (!StringUtils.IsNullOrWhiteSpace(getRecordedId())) {
            recordedId.setText(getRecordedId());
            recordedIdHeader.setVisibility(View.VISIBLE);
            recordedId.setVisibility(View.VISIBLE);
        } else {
            recordedIdHeader.setVisibility(View.GONE);
            recordedId.setVisibility(View.GONE);
        }

        // Set the text mappings
        syncType.setText(getSyncActionText());
        // Both texts come straight from the setters, so an item whose text was never set shows no
        // action or status label.
        syncStatus.setText(getSyncStatusText());

        // Adjust view item color
        if (position % 2 == 1) {
            view.setBackgroundColor(ColorHelper.getColor(context, R.color.supportive_light_blue));
        }

        // Return the view
        return view;
    }

    // region SyncAction & status text

    public String getSyncActionText() {
        return syncActionText;
    }

    public void setSyncActionText(String syncActionText) {
        this.syncActionText = syncActionText;
    }

    public String getSyncStatusText() {
        return syncStatusText;
    }

    public void setSyncStatusText(String syncStatusText) {
        this.syncStatusText = syncStatusText;
    }

    // endregion
}
