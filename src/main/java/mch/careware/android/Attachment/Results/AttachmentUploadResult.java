package mch.careware.android.Attachment.Results;

/**
 * The outcome of one attachment upload. The number is what the upload queue stores.
 */
public enum AttachmentUploadResult {
    Unknown(0),
    Success(1),
    Error(2),
    FileNotFound(3),
    Offline(4),
    Stopped(5),
    Unauthorized(6),
    Corrupt(7);

    private final int value;

    AttachmentUploadResult(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * Unknown codes, and a NULL column read as 0, give Unknown.
     */
    public static AttachmentUploadResult fromInteger(int value) {
        for (AttachmentUploadResult result : values()) {
            if (result.value == value)
                return result;
        }
        return Unknown;
    }
}
