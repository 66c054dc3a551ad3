/*
 * Plain data holder for one attachment's ids, name, size and state flags; only IsAvailable starts
 * true.
 */
package HelpLine.Forms.ViewModels;

import java.util.UUID;

/**
 * Attachment view model
 */
public class AttachmentViewModel
{
    public UUID AttachmentId;
    public String FileName;
    public long Size;
    public long InternalId;
    public UUID MobileAttachmentId;
    public boolean IsAvailable = true;
    public boolean IsDownloaded;
    public boolean IsProcessing;
}
