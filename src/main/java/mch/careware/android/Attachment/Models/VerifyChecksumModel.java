/*
 * Pairs an attachment id with a checksum string; the two-argument constructor sets both, and the
 * empty one leaves both null for the setters to fill.
 */
package mch.careware.android.Attachment.Models;

import java.util.UUID;

public class VerifyChecksumModel {
    private UUID attachmentId;

    public UUID getAttachmentId() {
        return attachmentId;
    }

    public VerifyChecksumModel() {

    }

    public VerifyChecksumModel(UUID attachmentId, String checkSum) {
        setAttachmentId(attachmentId);
        setCheckSum(checkSum);
    }

    public void setAttachmentId(UUID attachmentId) {
        this.attachmentId = attachmentId;
    }

    public String getCheckSum() {
        return checkSum;
    }

    public void setCheckSum(String checkSum) {
        this.checkSum = checkSum;
    }

    private String checkSum;
}
