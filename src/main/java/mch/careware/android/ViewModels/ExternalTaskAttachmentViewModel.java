package mch.careware.android.ViewModels;

import java.util.UUID;

import mch.careware.android.Classes.Attachment;

/**
 * An attachment of an external task.
 */
public class ExternalTaskAttachmentViewModel extends Attachment {

    private UUID taskId;

    public void setTaskId(UUID taskId) {
        this.taskId = taskId;
    }

    /**
     * The name as shown in the attachment row, for example "report.pdf".
     */
    public String getFileNameWithExtension() {
        return getFileName() + "." + getExtension();
    }
}
