package mch.careware.android.Utils.Attachments;

import java.util.UUID;

/**
 * Outcome of adding a photo or file to a registration. The ids stay unset when Succeeded is false.
 */
public class AttachmentAddResult {
    public boolean Succeeded;
    /**
     * The attachment id given by the caller.
     */
    public UUID AttachmentId;
    /**
     * The id of the stored file ("sync_<id>.<extension>").
     */
    public UUID InternalAttachmentId;
    public long InternalItemId;
    public String FileName;
    public long FileSize;
}
