/*
 * Carries one attachment through the server upload. It sends the attachment's metadata and e-mail
 * notification data, stores a queue entry for the background uploader, and sends the file itself
 * with an optional checksum check. Callers first set internalAttachmentId, plus the employee
 * contract id and the created attachment id where needed. EnsureAttachment then reads the
 * Attachment and either its recorded-registration info or its external-task info through
 * AttachmentAdapter, and derives paths and names into fields. Every public step except
 * QueueForUpload calls that loading step first; QueueForUpload uses the file name only if an
 * earlier call loaded it. One upload client is created lazily and shared.
 */
package mch.careware.android.Attachment.Handlers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mch.careware.android.Adapter.AttachmentAdapter;
import mch.careware.android.Adapter.AttachmentQueueAdapter;
import mch.careware.android.Attachment.Helpers.CheckSumHelper;
import mch.careware.android.Attachment.Models.AttachmentUploadQueueModel;
import mch.careware.android.Attachment.Models.AttachmentUploadQueueType;
import mch.careware.android.Attachment.Models.EmailNotificationInfo;
import mch.careware.android.Attachment.Models.NotificationsInfo;
import mch.careware.android.Attachment.Models.RegistrationAttachmentPreparationResult;
import mch.careware.android.Attachment.Models.UploadRegistrationAttachmentInfo;
import mch.careware.android.Attachment.Results.AttachmentUploadResult;
import mch.careware.android.Classes.Attachment;
import mch.careware.android.Classes.Attachments.ExternalTaskAttachmentInfo;
import mch.careware.android.Classes.Attachments.RecordedAttachmentInfo;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Global;
import mch.careware.android.Utils.ApiHelper;
import mch.careware.android.Utils.ApiLevel;
import mch.careware.android.Utils.AttachmentUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.WCF.CommunicationOfflineException;
import mch.careware.android.WCF.JSON.JsonSyncAttachmentUploadClient;
import mch.careware.android.WCF.ServiceAuthorizationException;
import mch.careware.android.WCF.ServiceClientProtocolException;
import mch.careware.android.WCF.ServiceCommunicationException;

/**
 * This helperclass can be used to upload attachment for a recorded registration or external task.
 */
public class RecordedAttachmentUploadHandler {
    private Context context;
    private Attachment attachment;
    private String fileNameInternal;
    /**
     * Local path of the file that is uploaded and hashed: the signature directory, then sync_,
     * then the internal file name.
     */
    private String fullAttachmentLocation;
    private int employeeContractId;
    private UUID attachmentId;
    private long internalAttachmentId;
    /**
     * Set by SetExternalTaskId or taken from the loaded external-task info. Whether it is set
     * decides which checksum call VerifyCheckSum makes.
     */
    private UUID externalTaskId;
    /**
     * Only set from outside. It is passed to the checksum check and stored as the queue entry's
     * attachment id.
     */
    private UUID createdAttachmentId;
    private long mobileRecordedId;
    private String readableFilename;
    private ExternalTaskAttachmentInfo externalTaskAttachment;
    private RecordedAttachmentInfo recordedAttachment;
    /**
     * Created on first use by GetUploadClient and reused; VerifyCheckSum reads this field
     * directly.
     */
    private JsonSyncAttachmentUploadClient uploadClient;

    /**
     * This method sets the external task Id for this upload
     */
    public void SetExternalTaskId(UUID externalTaskId) {
        this.externalTaskId = externalTaskId;
    }

    public int getEmployeeContractId() {
        return employeeContractId;
    }

    public void setEmployeeContractId(int employeeContractId) {
        this.employeeContractId = employeeContractId;
    }

    public UUID getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(UUID attachmentId) {
        this.attachmentId = attachmentId;
    }

    public long getInternalAttachmentId() {
        return internalAttachmentId;
    }

    public void setInternalAttachmentId(long internalAttachmentId) {
        this.internalAttachmentId = internalAttachmentId;
    }

    public long getInternalRecordedId() {
        return mobileRecordedId;
    }

    public void setInternalRecordedId(long mobileRecordedId) {
        this.mobileRecordedId = mobileRecordedId;
    }

    public UUID getCreatedAttachmentId() {
        return createdAttachmentId;
    }

    public void setCreatedAttachmentId(UUID createdAttachmentId) {
        this.createdAttachmentId = createdAttachmentId;
    }

    /**
     * Loads the attachment row for internalAttachmentId. If the row is missing, nothing else is
     * loaded and the fields keep their earlier values. A Registration type loads the
     * recorded-registration info and the mobile recorded id; every other type loads the
     * external-task info instead.
     */
    private void GetAttachment(AttachmentUploadQueueType attachmentQueueType) {
        attachment = AttachmentAdapter.GetAttachment(context, this.internalAttachmentId);
        if (attachment == null) {
            return;
        }
        SetValues(attachment);
        if (attachmentQueueType == AttachmentUploadQueueType.Registration) {
            recordedAttachment = AttachmentAdapter.GetRecordedAttachmentInfo(context, this.internalAttachmentId);
            GetMobileRecordedId();
        } else {
            externalTaskAttachment = AttachmentAdapter.GetExternalTaskAttachmentInfo(context, this.internalAttachmentId);
            if (externalTaskAttachment != null) {
                // Replaces any id set through SetExternalTaskId with the stored one.
                externalTaskId = externalTaskAttachment.getExternalTaskId();
            }
        }
    }

    private void GetMobileRecordedId() {
        setInternalRecordedId(AttachmentAdapter.GetInternalRecordedIdFromInternalAttachmentId(getInternalAttachmentId()));
    }

    private void EnsureAttachment(AttachmentUploadQueueType attachmentQueueType) {
        // Loading repeats whenever the attachment or both info records are missing, so a call
        // after an unsuccessful load asks AttachmentAdapter again.
        if (attachment == null || (recordedAttachment == null && externalTaskAttachment == null)) {
            GetAttachment(attachmentQueueType);
        }
    }

    private void SetValues(Attachment attachment) {
        this.attachmentId = attachment.getInternalIdentifier();
        // Example: identifier <uuid> with extension pdf gives <uuid>.pdf, and the local file is
        // then <signature dir>sync_<uuid>.pdf.
        fileNameInternal = attachment.getInternalIdentifier().toString() + "." + attachment.getExtension();

        fullAttachmentLocation = AttachmentUtils.GetSignatureDir() + "sync_" + fileNameInternal;
        // Readable name, e.g. file name report and extension pdf give report.pdf; it becomes the
        // queue entry's file name.
        readableFilename = attachment.getFileName() + "." + attachment.getExtension();
    }

    /**
     * This method prepares the attachment upload and returns the first preparation result, or null if there is none.
     */
    public RegistrationAttachmentPreparationResult PrepareAttachmentInfo(AttachmentUploadQueueType attachmentQueueType)
            throws CommunicationOfflineException, ServiceCommunicationException, ServiceClientProtocolException, ServiceAuthorizationException {
        List<RegistrationAttachmentPreparationResult> preparationInfo;

        EnsureAttachment(attachmentQueueType);

        JsonSyncAttachmentUploadClient uploadClient = GetUploadClient();
        // External-task info takes precedence: when it was loaded, the request is keyed by
        // externalTaskId, otherwise by the mobile recorded id. Exceptions from the client reach
        // the caller.
        if (externalTaskAttachment != null) {
            preparationInfo = uploadClient.PrepareRegistrationAttachment(this.employeeContractId, externalTaskId, CreateAttachmentsInfo(attachmentQueueType), CreateNotificationsInfo(attachmentQueueType));

        } else {
            preparationInfo = uploadClient.PrepareRegistrationAttachment(this.employeeContractId, mobileRecordedId, CreateAttachmentsInfo(attachmentQueueType), CreateNotificationsInfo(attachmentQueueType));
        }
        // Only the first result is returned, e.g. a list of two yields the first; a null or empty
        // list yields null.
        if (preparationInfo == null || preparationInfo.size() == 0) {
            return null;
        }

        return preparationInfo.get(0);
    }

    public boolean QueueForUpload(AttachmentUploadQueueType type) {
        AttachmentUploadQueueModel queueModel = new AttachmentUploadQueueModel();
        boolean isQueued;

        // One timestamp serves as both queued time and modified time, so the two are equal on a
        // new entry.
        DateTime queuedOn = DateTime.Now();

        queueModel.setAttachmentId(getCreatedAttachmentId());
        queueModel.setEmployeeContractId(getEmployeeContractId());
        queueModel.setInternalAttachmentId(getAttachmentId());
        queueModel.setInternalItemId(getInternalAttachmentId());
        queueModel.setModfiedOn(queuedOn);
        queueModel.setQueuedOn(queuedOn);
        // A new entry starts with zero retries and status Unknown.
        queueModel.setRetryCount(0);
        queueModel.setStatus(AttachmentUploadResult.Unknown);
        queueModel.setFileName(readableFilename);
        queueModel.setQueueType(type);

        isQueued = AttachmentQueueAdapter.QueueAttachmentUpload(queueModel);
        // Broadcasts go out only when the entry was stored, so the uploader is not started for an
        // entry that was not queued.
        if (isQueued) {
            NotifyStartQueue();
        }
        return isQueued;
    }

    private void NotifyStartQueue() {
        Context context = Global.getGlobalApplicationContext();
        // setPackage limits both broadcasts to this application's own receivers. The queue-updated
        // broadcast is sent before the start broadcast.
        Intent updateIntent = new Intent("mch.careware.android.Broadcast.SyncAttachmentUploadService:QUEUEUPDATED").setPackage(context.getPackageName());
        Intent startIntent = new Intent("mch.careware.android.Broadcast.SyncAttachmentUploadService:STARTUPLOADING").setPackage(context.getPackageName());
        context.sendBroadcast(updateIntent);
        context.sendBroadcast(startIntent);
    }

    /**
     * This method uploads the attachment file and, when supported, verifies its checksum.
     */
    public AttachmentUploadResult UploadData(AttachmentUploadQueueType uploadType) throws
            CommunicationOfflineException, ServiceCommunicationException, ServiceClientProtocolException, ServiceAuthorizationException {
        EnsureAttachment(uploadType);
        // A missing attachment row and a missing local file both report FileNotFound without
        // contacting the server.
        if (attachment == null) {
            return AttachmentUploadResult.FileNotFound;
        }

        JsonSyncAttachmentUploadClient uploadClient = GetUploadClient();
        File fileToUpload = new File(fullAttachmentLocation);
        if (fileToUpload.exists() == false) {
            Log.e("CarewareSmart", "File not found");
            return AttachmentUploadResult.FileNotFound;
        }

        // The API level check through ApiHelper gives one flag. It is sent with the upload and
        // also decides whether the hash is compared afterwards.
        boolean checkSumSetting = ApiHelper.HasApiLevelExcludeInBetween(ApiLevel.VerifyAttachments, ApiLevel.VerifyAttachmentsLegacy, ApiLevel.LargeRemark);
        // The upload call is chosen by uploadType here, not by which info record was loaded.
        if (uploadType == AttachmentUploadQueueType.ExternalTask) {
            uploadClient.UploadExternalTaskAttachment(this.employeeContractId, externalTaskId, attachmentId, fileToUpload, checkSumSetting);
        } else {
            uploadClient.UploadRegistrationAttachment(this.employeeContractId, mobileRecordedId, attachmentId, fileToUpload, checkSumSetting);
        }

        // A failed hash comparison gives Corrupt. Exceptions from the upload or the check
        // propagate, so Success is returned only after both finished without one.
        if (checkSumSetting && VerifyCheckSum() == false) {
            return AttachmentUploadResult.Corrupt;
        }

        return AttachmentUploadResult.Success;
    }

    private UploadRegistrationAttachmentInfo[] CreateAttachmentsInfo(AttachmentUploadQueueType attachmentQueueType) {
        // The server call takes an array, so the single attachment is wrapped in a one-element
        // array.
        UploadRegistrationAttachmentInfo[] result = {CreateAttachmentInfo(attachmentQueueType)};
        return result;
    }

    private UploadRegistrationAttachmentInfo CreateAttachmentInfo(AttachmentUploadQueueType attachmentQueueType) {
        // The attachment must load here; if it is still null, the first getter below throws
        // NullPointerException.
        EnsureAttachment(attachmentQueueType);

        UploadRegistrationAttachmentInfo info = new UploadRegistrationAttachmentInfo();
        info.setExtension(attachment.getExtension());
        info.setMobileAttachmentId(attachment.getInternalIdentifier());
        info.setModifiedOn(attachment.getDateModified());
        info.setName(attachment.getFileName());

        // Registration id and signature mode are filled only for recorded attachments, and the
        // external task id only for external-task attachments. Fields not set stay at their
        // defaults.
        if (recordedAttachment != null) {
            info.setRegistrationId(recordedAttachment.getResourceID());
            info.setSignatureMode(recordedAttachment.getSignatureType());
        }

        if (externalTaskAttachment != null) {
            info.setExternalTaskId(externalTaskAttachment.getExternalTaskId());
        }
        info.setSize(attachment.getFileSize());
        info.setUrl(attachment.getUri());
        // The supplied id is sent only when the attachment has one.
        if(attachment.getIdentifier() != null){
            info.setSuppliedAttachmentId(attachment.getIdentifier());
        }

        return info;
    }

    private NotificationsInfo CreateNotificationsInfo(AttachmentUploadQueueType attachmentQueueType) {
        EnsureAttachment(attachmentQueueType);
        NotificationsInfo notificationsInfo = new NotificationsInfo();
        notificationsInfo.setEmails(CreateEmailNotificationInfos(attachmentQueueType));
        return notificationsInfo;
    }

    /**
     * Returns at most one entry. The list is empty when there is no recorded info, or when that
     * info has neither a contact name nor any e-mail address. Otherwise it holds one entry with
     * both values, even if one of them is empty.
     */
    private List<EmailNotificationInfo> CreateEmailNotificationInfos(AttachmentUploadQueueType attachmentQueueType) {
        EnsureAttachment(attachmentQueueType);
        List<EmailNotificationInfo> result = new ArrayList<>();
        if (recordedAttachment == null) {
            return result;
        }
        if (StringUtils.IsNullOrEmpty(recordedAttachment.getContactName())
                && (recordedAttachment.getEmails() == null || recordedAttachment.getEmails().size() == 0)) {
            return result;
        }
        EmailNotificationInfo info = new EmailNotificationInfo();
        info.setContactName(recordedAttachment.getContactName());
        info.setReceivers(recordedAttachment.getEmails());
        result.add(info);
        return result;
    }

    private boolean VerifyCheckSum() throws ServiceClientProtocolException, ServiceAuthorizationException, CommunicationOfflineException, ServiceCommunicationException {
        // Hashes the local file with CheckSumHelper so the server can compare it with what it
        // received.
        String checkSum = CheckSumHelper.GetHash(fullAttachmentLocation);
        boolean valid;

        // The overload follows whether externalTaskId is set, not the upload type.
        if (externalTaskId != null) {
            valid = uploadClient.VerifyChecksum(this.employeeContractId, externalTaskId, attachmentId, createdAttachmentId, checkSum);
        } else {
            valid = uploadClient.VerifyChecksum(this.employeeContractId, this.mobileRecordedId, attachmentId, createdAttachmentId, checkSum);
        }

        return valid;
    }

    private JsonSyncAttachmentUploadClient GetUploadClient() {
        // Lazy creation means every call on one handler shares the same client instance.
        if (this.uploadClient == null) {
            this.uploadClient = CommunicationFactory.getSyncAttachmentUploadCommunicationInstance();
        }
        return this.uploadClient;
    }
}
