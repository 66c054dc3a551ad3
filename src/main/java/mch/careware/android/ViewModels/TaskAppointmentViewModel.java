/*
 * Holds one external task appointment and binds it into a list row, reusing convertView when one
 * is given. getView shows each text field only when it is non-empty, prefers recorded start and
 * end times over planned ones and colours the end time by what was recorded. It then alternates
 * row backgrounds and sets up the action button. The button icon comes from GetImageForState,
 * which maps the action that ExternalTaskHelper.GetAction derives from the remote state and
 * recorded times to a drawable, and the row position is stored in the button's tag.
 */
package mch.careware.android.ViewModels;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Date;
import java.util.UUID;

import mch.careware.android.Classes.ExternalTasks.ExternalTaskAction;
import mch.careware.android.Classes.ExternalTasks.ExternalTaskState;
import mch.careware.android.R;
import mch.careware.android.Utils.ColorHelper;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.ExternalTaskHelper;
import mch.careware.android.Utils.Nullable;
import mch.careware.android.Utils.StringUtils;

/**
 * A class which holds the appointment info and creates a view for this info
 */
public class TaskAppointmentViewModel {

    /**
     * Local row id of the item, kept separate from the task's UUID and from internalAppointmentId.
     */
    private long internalItemId;
    private UUID taskId;
    private String subject = null;
    private String requester = null;
    private String addressRow1 = null;
    private String addressRow2 = null;
    private String addressRow3 = null;
    /**
     * A new model starts in the Created state until setState is called.
     */
    private ExternalTaskState state = ExternalTaskState.Created;
    private String inquirerFirstName = null;
    private String inquirerName = null;
    /**
     * Null hides the priority label; otherwise the priority is shown as "P" followed by the
     * number.
     */
    private Integer priority;
    private Date appointmentStart;
    private Date appointmentEnd;
    /**
     * A recorded time counts only when the wrapper is non-null and has a value; if either is
     * missing, getView falls back to the planned appointment time.
     */
    private Nullable<Date> recordedStart;
    private Nullable<Date> recordedEnd;

    private long internalAppointmentId;

    // region Getters and setters

    public long getInternalItemId() {
        return internalItemId;
    }

    public void setInternalItemId(long internalItemId) {
        this.internalItemId = internalItemId;
    }

    public UUID getTaskId() {
        return taskId;
    }

    public void setTaskId(UUID taskId) {
        this.taskId = taskId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getRequester() {
        return requester;
    }

    public void setRequester(String requester) {
        this.requester = requester;
    }

    public String getAddressRow1() {
        return addressRow1;
    }

    public void setAddressRow1(String addressRow1) {
        this.addressRow1 = addressRow1;
    }

    public String getAddressRow2() {
        return addressRow2;
    }

    public void setAddressRow2(String addressRow2) {
        this.addressRow2 = addressRow2;
    }

    public String getAddressRow3() {
        return addressRow3;
    }

    public void setAddressRow3(String addressRow3) {
        this.addressRow3 = addressRow3;
    }

    public ExternalTaskState getState() {
        return state;
    }

    public void setState(ExternalTaskState state) {
        this.state = state;
    }

    public String getInquirerFirstName() {
        return inquirerFirstName;
    }

    public void setInquirerFirstName(String inquirerFirstName) {
        this.inquirerFirstName = inquirerFirstName;
    }

    public String getInquirerName() {
        return inquirerName;
    }

    public void setInquirerName(String inquirerName) {
        this.inquirerName = inquirerName;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public Date getAppointmentStart() {
        return appointmentStart;
    }

    public void setAppointmentStart(Date appointmentStart) {
        this.appointmentStart = appointmentStart;
    }

    public Date getAppointmentEnd() {
        return appointmentEnd;
    }

    public void setAppointmentEnd(Date appointmentEnd) {
        this.appointmentEnd = appointmentEnd;
    }

    public Nullable<Date> getRecordedStart() {
        return recordedStart;
    }

    public void setRecordedStart(Nullable<Date> recordedStart) {
        this.recordedStart = recordedStart;
    }

    public Nullable<Date> getRecordedEnd() {
        return recordedEnd;
    }

    public void setRecordedEnd(Nullable<Date> recorderEnd) {
        this.recordedEnd = recorderEnd;
    }

    public long getInternalAppointmentId() {
        return internalAppointmentId;
    }

    public void setInternalAppointmentId(long internalAppointmentId) {
        this.internalAppointmentId = internalAppointmentId;
    }
    // endregion

    /**
     * Will return the view of the data
     */
    public View getView(final Context context, int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // A new row is inflated only when no recycled view is passed in; a recycled one is
        // rebound, so every field below sets both text and visibility to clear the previous item's
        // values.
        if (view == null) {
            // Inflate the layout
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.taskappointmentinfo, parent);
        }

        // Views
        final View lineView = view.findViewById(R.id.lineItem);
        TextView subject = (TextView) view.findViewById(R.id.taskSubject);
        TextView inquirerName = (TextView) view.findViewById(R.id.taskRequester);
        TextView addressLineView1 = (TextView) view.findViewById(R.id.textLine2);
        TextView addressLineView2 = (TextView) view.findViewById(R.id.textLine3);
        TextView addressLineView3 = (TextView) view.findViewById(R.id.textLine4);
        TextView priority = (TextView) view.findViewById(R.id.textPriority);
        TextView timeStartText = (TextView) view.findViewById(R.id.textTimeStart);
        TextView timeEndText = (TextView) view.findViewById(R.id.textTimeEnd);
        // The action button is found in the same row layout and configured last, after the texts
        // and background.
        ImageButton buttonAction = (ImageButton) view.findViewById(R.id.ButtonAction);

        // Text strings
        String inquirer;
        // Becomes true when a recorded start replaces the planned start, and later decides the end
        // time's colour.
        boolean hasChangedStart = false;

        // Set the views text
        if (!StringUtils.IsNullOrEmpty(getSubject())) {
            subject.setText(getSubject());
            subject.setVisibility(View.VISIBLE);
        } else {
            // Clearing the text as well as hiding it keeps a recycled row from holding the
            // previous subject.
            subject.setText("");
            subject.setVisibility(View.GONE);
        }

        // GetInquirer returns an empty string when both name parts are empty, which hides the
        // requester row.
        inquirer = GetInquirer();
        if (!StringUtils.IsNullOrEmpty(inquirer)) {
            inquirerName.setText(inquirer);
            inquirerName.setVisibility(View.VISIBLE);
        } else {
            inquirerName.setText("");
            inquirerName.setVisibility(View.GONE);
        }

        // Each address row is shown or hidden on its own, so an empty first row does not hide a
        // filled second or third row.
        if (!StringUtils.IsNullOrEmpty(getAddressRow1())) {
            addressLineView1.setText(getAddressRow1());
            addressLineView1.setVisibility(View.VISIBLE);
        } else {
            addressLineView1.setText("");
            addressLineView1.setVisibility(View.GONE);
        }

        if (!StringUtils.IsNullOrEmpty(getAddressRow2())) {
            addressLineView2.setText(getAddressRow2());
            addressLineView2.setVisibility(View.VISIBLE);
        } else {
            addressLineView2.setText("");
            addressLineView2.setVisibility(View.GONE);
        }

        if (!StringUtils.IsNullOrEmpty(getAddressRow3())) {
            addressLineView3.setText(getAddressRow3());
            addressLineView3.setVisibility(View.VISIBLE);
        } else {
            addressLineView3.setText("");
            addressLineView3.setVisibility(View.GONE);
        }

        if (getPriority() != null) {
            // Priority 2 is shown as "P2".
            priority.setText("P" + Integer.toString(getPriority()));
            priority.setVisibility(View.VISIBLE);
        } else {
            priority.setText("");
            priority.setVisibility(View.GONE);
        }

        // Example: a recorded start of 09:15 and a planned start of 09:00 show 09:15 and mark the
        // start as changed; a null or empty recorded start shows the planned 09:00.
        if (getRecordedStart() != null && getRecordedStart().hasValue()) {
            timeStartText.setText(DateTime.FormatTime(getRecordedStart().getValue()));
            hasChangedStart = true;
        } else {
            timeStartText.setText(DateTime.FormatTime(getAppointmentStart()));
        }

        // A recorded end is shown in action_grey. Without one, the planned end is shown in
        // supportive_grey if the start was recorded, or in action_grey if neither time was
        // recorded.
        if (getRecordedEnd() != null && getRecordedEnd().hasValue()) {
            timeEndText.setText(DateTime.FormatTime(getRecordedEnd().getValue()));
            timeEndText.setTextColor(ColorHelper.getColor(context, R.color.action_grey));
        } else {
            timeEndText.setText(DateTime.FormatTime(getAppointmentEnd()));
            timeEndText.setTextColor(ColorHelper.getColor(context, hasChangedStart ? R.color.supportive_grey : R.color.action_grey));
        }

        // Alternate the row colors
        if (position % 2 == 0) {
            // Even positions 0, 2, 4 get light blue and odd ones white; setting both colours keeps
            // recycled rows from keeping the wrong shade.
            lineView.setBackgroundColor(ColorHelper.getColor(context, R.color.supportive_light_blue));
        } else {
            lineView.setBackgroundColor(ColorHelper.getColor(context, R.color.white));
        }

        // Check the action button
        SetActionButton(context, buttonAction, getState(), position, getRecordedStart(), getRecordedEnd());

        return view;
    }

    /**
     * Will build the inquirer row
     *
     * @return The first name and name of the inquirer
     */
    private String GetInquirer() {
        // First name "A" and name "B" give "A B"; when only one part is present it is returned
        // alone, without a space.
        StringBuilder sb = new StringBuilder();
        if (!StringUtils.IsNullOrEmpty(getInquirerFirstName())) {
            sb.append(getInquirerFirstName());
        }
        if (!StringUtils.IsNullOrEmpty(getInquirerName())) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(getInquirerName());
        }
        return sb.toString();
    }

    /**
     * Will set the action button
     *
     * @param view           The imageButton to use
     * @param remoteState    The currentRemote state to use
     * @param position       The viewItem position
     * @param recordedStart  The startdate in the app
     * @param recordedEnd    The end date of the appointment in the app
     */
    private static void SetActionButton(Context context, ImageButton view, ExternalTaskState remoteState, int position, Nullable<Date> recordedStart, Nullable<Date> recordedEnd) {
        // The drawable resource is picked from the remote state and both recorded times, then
        // loaded through ContextCompat.
        view.setImageDrawable(ContextCompat.getDrawable(context, GetImageForState(remoteState, recordedStart, recordedEnd)));
        // Styling runs after the image is set and only touches the background.
        StyleButtonEnabledOrDisabled(view, remoteState);
        // The row position is boxed into the tag, so code that receives the button can read which
        // row it belongs to.
        view.setTag(Integer.valueOf(position));
    }

    /**
     * Will return the correct image depending on the state and possible differences
     *
     * @param remoteState    The current remote state which should be used
     * @param recordedStart  The startdate in the app
     * @param recordedEnd    The end date of the appointment in the app
     * @return The image
     */
    @DrawableRes
    public static int GetImageForState(ExternalTaskState remoteState, Nullable<Date> recordedStart, Nullable<Date> recordedEnd) {
        // Stays the unknown image when GetAction returns an action not handled by the switch
        // below.
        @DrawableRes int ret = R.drawable.unknown;

        // Only the five actions Reserve, Open, Start, Stop and Close have their own images; Open
        // maps to task_done and Close to task_complete.
        ExternalTaskAction action = ExternalTaskHelper.GetAction(remoteState, recordedStart, recordedEnd);
        switch (action) {
            case Reserve:
                ret = R.drawable.task_reserve;
                break;
            case Open:
                ret = R.drawable.task_done;
                break;
            case Start:
                ret = R.drawable.task_start;
                break;
            case Stop:
                ret = R.drawable.task_stop;
                break;
            case Close:
                ret = R.drawable.task_complete;
                break;
        }
        return ret;
    }

    /**
     * Clears the background of the button
     *
     * @param view   The view which needs styling
     * @param action The current state of the task
     */
    private static void StyleButtonEnabledOrDisabled(final ImageButton view, ExternalTaskState action) {
        // Whatever state is passed, the button background becomes transparent, leaving only the
        // drawable visible.
        view.setBackgroundColor(Color.TRANSPARENT);
    }
}
