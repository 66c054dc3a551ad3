/*
 * Holds one selectable option for registering a received attachment: an item id, an optional
 * external task id, a time range, a display title and the option kind. The first constructor
 * copies its values as given. The second builds an ExternalTask option, unwrapping Nullable dates
 * and prefixing the title with the formatted start time. toString returns the title, so anything
 * that shows the object as text shows the title.
 */
package mch.careware.android.ViewModels.Attachments;

import java.util.Date;
import java.util.UUID;

import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.Nullable;

public class ReceivedAttachmentRegistrationOptionViewModel {

    private Long internalItemId;
    private UUID externalTaskId;
    private Date startTime;
    private Date endTime;
    private String title;
    private ReceivedAttachmentRegistrationOptionTypeViewModel optionType;

    public Long getInternalItemId() {
        return internalItemId;
    }

    public void setInternalItemId(Long internalItemId) {
        this.internalItemId = internalItemId;
    }

    public UUID getExternalTaskId() {
        return externalTaskId;
    }

    public void setExternalTaskId(UUID externalTaskId) {
        this.externalTaskId = externalTaskId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ReceivedAttachmentRegistrationOptionTypeViewModel getOptionType() {
        return optionType;
    }

    public void setOptionType(ReceivedAttachmentRegistrationOptionTypeViewModel optionType) {
        this.optionType = optionType;
    }

    /**
     * Takes a primitive long, which is boxed into internalItemId, so this path never stores a null
     * id; externalTaskId stays null.
     */
    public ReceivedAttachmentRegistrationOptionViewModel(long internalItemId, Date startTime, Date endTime, String title, ReceivedAttachmentRegistrationOptionTypeViewModel optionType) {
        this.internalItemId = internalItemId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.title = title;
        this.optionType = optionType;
    }

    /**
     * Unlike the other constructor, this one fixes optionType to ExternalTask instead of taking it
     * as a parameter.
     */
    public ReceivedAttachmentRegistrationOptionViewModel(long internalTaskId, UUID externalTaskId, Nullable<Date> startTimeNullable, Nullable<Date> endTimeNullable, String title) {
        this.internalItemId = internalTaskId;
        this.externalTaskId = externalTaskId;
        // A null wrapper and an empty wrapper are treated alike and leave the date null.
        if (startTimeNullable != null && startTimeNullable.hasValue()) {
            this.startTime = startTimeNullable.getValue();
        }
        if (endTimeNullable != null && endTimeNullable.hasValue()) {
            this.endTime = endTimeNullable.getValue();
        }
        // The title gets a prefix only when a start time was set: FormatTime's text for the start,
        // then a space, then the given title. With no start time the title is kept as passed, and
        // StringBuilder turns a null title into the text null.
        StringBuilder sb = new StringBuilder();
        if (this.startTime != null) {
            sb.append(DateTime.FormatTime(this.startTime));
            sb.append(" ");
        }
        sb.append(title);

        this.title = sb.toString();
        this.optionType = ReceivedAttachmentRegistrationOptionTypeViewModel.ExternalTask;
    }

    @Override
    public String toString() {
        return title;
    }
}
