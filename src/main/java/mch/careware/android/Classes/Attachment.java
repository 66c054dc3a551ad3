/*
 * Metadata for one file attachment, plus an int download/sync status that the predicate methods
 * each compare against a single constant. getView inflates the attachmentcell layout and fills it
 * from these fields. It shows name and formatted size, and a progress bar while downloading or
 * syncing. Otherwise it shows a status icon picked from the downloaded state and, for a PDF shown
 * with an appointment id, from whether a working file exists on disk. GetLocalName derives the
 * local file name from identifier when it is set and from internalIdentifier otherwise.
 */
package mch.careware.android.Classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.Date;
import java.util.UUID;

import mch.careware.android.Adapter.PdfForms.PdfAttachmentAdapter;
import mch.careware.android.R;
import mch.careware.android.Utils.AttachmentUtils;
import mch.careware.android.Utils.ColorHelper;

public class Attachment
{
	/**
	 * Non-negative values track download progress and the negative ones sync states; a new
	 * instance has downloadStatus 0, which is STATUS_NOT_DOWNLOADED.
	 */
	public static final int STATUS_NOT_DOWNLOADED = 0;
	public static final int STATUS_DOWNLOADING = 1;
	public static final int STATUS_DOWNLOADED = 2;
	public static final int STATUS_INSYNC_DELETED = 3;
	
	public static final int STATUS_SYNCING = -1;
	public static final int STATUS_INSYNC = -2;
	
	private UUID identifier;
	private long internalItemID;
	private int signatureMode;
	private String fileName;
	private String extension;
	private long fileSize;
	private UUID internalIdentifier;
	private int downloadStatus;
	private Integer appointmentID;
	private Integer recordedID;
	private Date dateModified;
	private long startPosition;
	private String uri;

	public UUID getIdentifier() {
		return identifier;
	}
	
	public void setIdentifier(UUID identifier) {
		this.identifier = identifier;
	}
	
	public long getInternalItemID() {
		return internalItemID;
	}
	
	public void setInternalItemID(long internalItemID) {
		this.internalItemID = internalItemID;
	}
	
	public int getSignatureMode() {
		return signatureMode;
	}
	
	public void setSignatureMode(int signatureMode) {
		this.signatureMode = signatureMode;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public String getExtension() {
		return extension;
	}
	
	public void setExtension(String extension) {
		this.extension = extension;
	}
	
	public long getFileSize() {
		return fileSize;
	}
	
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	
	public UUID getInternalIdentifier() {
		return internalIdentifier;
	}
	
	public void setInternalIdentifier(UUID internalIdentifier) {
		this.internalIdentifier = internalIdentifier;
	}
	
	public int getDownloadStatus() {
		return downloadStatus;
	}
	
	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}
	
	public Integer getAppointmentID() {
		return appointmentID;
	}
	
	public void setAppointmentID(Integer appointmentID) {
		this.appointmentID = appointmentID;
	}
	
	public Integer getRecordedID() {
		return recordedID;
	}
	
	public void setRecordedID(Integer recordedID) {
		this.recordedID = recordedID;
	}
	
    /**
     * Only the not-downloaded state allows a download to start; every other status returns false.
     */
    public boolean CanDownload() {
    	return (this.downloadStatus == STATUS_NOT_DOWNLOADED);
    }
    
    /**
     * True for STATUS_INSYNC (-2) only, and false for STATUS_SYNCING (-1).
     */
    public boolean getNeedsSynced() {
    	return (this.downloadStatus == STATUS_INSYNC);
    }
    
    public boolean IsSyncing() {
    	return (this.downloadStatus == STATUS_SYNCING);
    }
    
    public boolean IsDownloading() {
    	return (this.downloadStatus == STATUS_DOWNLOADING);
    }

    public boolean HasDownload() {
    	return (this.downloadStatus == STATUS_DOWNLOADED);
    }

    public View getView(Context context, int position) {
        // Delegates with a null appointment id, which skips the PDF working-file check.
        return getView(context, position, null);
    }

    public View getView(Context context, int position, Integer appointmentID) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so the layout root's layout parameters are not applied until
        // the caller attaches the view.
        View view = inflater.inflate (R.layout.attachmentcell, null);
        TextView attachmentName = (TextView) view.findViewById (R.id.attachmentName);
        TextView attachmentSize = (TextView) view.findViewById (R.id.attachmentSize);
        ProgressBar attachmentProgress = (ProgressBar) view.findViewById (R.id.attachmentProgress);
        ImageView attachmentStatusImg = (ImageView) view.findViewById (R.id.attachmentStatusImg);

        String sName = this.fileName + "." + this.extension;
        attachmentName.setText (sName);
        attachmentSize.setText(AttachmentUtils.FileSize (this.fileSize));

        // The progress bar and status icon exclude each other: downloading or syncing shows the
        // bar and hides the icon.
        attachmentProgress.setVisibility(IsDownloading() || IsSyncing() ? View.VISIBLE : View.GONE);
        attachmentStatusImg.setVisibility(IsDownloading() || IsSyncing() ? View.GONE : View.VISIBLE);
        // Both predicates read the same status, so whenever downloading is true syncing is false.
        // This branch therefore only leaves the icon untouched during a download. A syncing
        // attachment falls through to the not-yet-downloaded image, which is set but hidden.
        if (IsDownloading() && !IsSyncing())
            {
            // do nothing, progress bar is visible
        } else if (HasDownload ()) {
            attachmentStatusImg.setImageResource (R.drawable.document_down_uploaded);
            // Applies only to downloaded PDFs (extension compared case-insensitively) shown with
            // an appointment id: if the working file path from PdfAttachmentAdapter exists, the
            // edited icon replaces the uploaded one.
            if (getExtension ().toLowerCase ().equals("pdf") && appointmentID != null){
                String fileName = PdfAttachmentAdapter.getFullWorkingFileNameFor(appointmentID, this);
                if (new File(fileName).exists())
                    attachmentStatusImg.setImageResource (R.drawable.document_edited);
            }
        } else {
            attachmentStatusImg.setImageResource (R.drawable.document_not_yet_downloaded);
        }

        // Any status other than downloaded greys out both the name and the size text.
        if (!HasDownload ()) {
            attachmentName.setTextColor(ColorHelper.getColor(context, R.color.supportive_grey));
            attachmentSize.setTextColor(ColorHelper.getColor(context, R.color.supportive_grey));
        }
        // Odd positions get a white background on itemBackground, while even ones keep the
        // layout's own background, so adjacent rows alternate.
        if (position % 2 == 1)
            view.findViewById (R.id.itemBackground).setBackgroundColor(ColorHelper.getColor(context, R.color.white));

        return view;
    }

	public Date getDateModified() {
		return dateModified;
	}
	
	public void setDateModified(Date dateModified) {
		this.dateModified = dateModified;
	}
	
	public long getStartPosition() {
		return startPosition;
	}
	
	public void setStartPosition(long startPosition) {
		this.startPosition = startPosition;
	}

	public String getUri() {
		return uri;
	}
	
	public void setUri(String uri) {
		this.uri = uri;
	}

	public String GetLocalName(String fileprefix){
		// When identifier is set, the name is just its UUID string, with no prefix or extension.
		// Otherwise it is the prefix, the internalIdentifier UUID, a dot and the extension.
		if (this.identifier != null){
			return this.identifier.toString();
		} else {
			String sUuid = this.internalIdentifier.toString();
			// All dots are stripped, so an extension stored as ".pdf" or "pdf" both give prefix +
			// uuid + ".pdf" with a single separator.
			String extension = this.extension.replace(".", "");
			return fileprefix + sUuid + "." + extension;
		}
	}
}
