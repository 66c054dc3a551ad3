/*
 * Enumerates the two kinds of upload queue entries and the integer stored for each; getValue and
 * fromInteger convert between them.
 */
package mch.careware.android.Attachment.Models;

public enum AttachmentUploadQueueType {
    Registration(0),
    ExternalTask(1);

    private final int value;
    AttachmentUploadQueueType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * Any integer other than 0 or 1 falls back to Registration, so 7 yields Registration.
     */
    public static AttachmentUploadQueueType fromInteger(int value) {
        switch(value) {
            case 0:
                return AttachmentUploadQueueType.Registration;
            case 1:
                return AttachmentUploadQueueType.ExternalTask;
        }
        return AttachmentUploadQueueType.Registration;
    }
}
