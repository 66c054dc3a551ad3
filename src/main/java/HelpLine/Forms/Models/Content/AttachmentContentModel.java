/*
 * Plain holder for an attachment's identifier, file name and byte size.
 */
package HelpLine.Forms.Models.Content;

import java.util.UUID;

public class AttachmentContentModel {

    public UUID AttachmentId;
    public String FileName;
    public long Size;
}
