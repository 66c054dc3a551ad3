/*
 * Uploads one recorded attachment as a single state of the sync run, with up to three attempts
 * driven by StartStateAction. Each attempt in StartSyncData loads the stored info, registers the
 * sync start, prepares the attachment on the server, writes the resulting ids and resource id
 * locally and sends the file. At the PlanNow API level preparation and upload go through a
 * RecordedAttachmentUploadHandler on the Registration queue; below it the JSON attachment client
 * is called directly, and a successful run then renames the local file and sets its download
 * status to 2. All requests share trackingID so CancelAction can abort them.
 */
package mch.careware.android.Services;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;

import mch.careware.android.Adapter.AttachmentAdapter;
import mch.careware.android.Attachment.Handlers.RecordedAttachmentUploadHandler;
import mch.careware.android.Attachment.Models.AttachmentUploadQueueType;
import mch.careware.android.Attachment.Models.RegistrationAttachmentPreparationResult;
import mch.careware.android.Classes.Attachments.RecordedAttachmentInfo;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Data.SyncManager;
import mch.careware.android.Global;
import mch.careware.android.Sync.SyncAdapter;
import mch.careware.android.Sync.SyncObjectRecordedAttachment;
import mch.careware.android.Sync.SyncObjectResult;
import mch.careware.android.Utils.ApiHelper;
import mch.careware.android.Utils.ApiLevel;
import mch.careware.android.Utils.AttachmentUtils;
import mch.careware.android.WCF.ACarewareServiceClient;
import mch.careware.android.WCF.CommunicationOfflineException;
import mch.careware.android.WCF.JSON.JSONAttachmentServiceClient;
import mch.careware.android.WCF.ServiceAuthorizationException;
import mch.careware.android.WCF.ServiceClientProtocolException;
import mch.careware.android.WCF.ServiceCommunicationException;

public final class SyncStateUploadRecordedAttachment extends ASyncState
{
    private SyncObjectRecordedAttachment syncItem;
    private SyncStatusInfo stateInfo;
    private int attempt;
    private int offlineAttempt;
    private int retryAttempts = 3;
    /**
     * Used to find the file to send and, below PlanNow, to rename it after a successful upload.
     */
    private AttachmentUtils attachmentUtils;
    private SyncManager syncClient = null;
    /**
     * Replaced whole by the object the JSON client returns below PlanNow;
     * StartPrepareServiceForAttachment copies the emails and contact name across.
     */
    private RecordedAttachmentInfo raInfo;
    /**
     * Used only below PlanNow, for preparation and the direct upload.
     */
    private JSONAttachmentServiceClient attachmentClient = null;
    private RecordedAttachmentUploadHandler uploadHandler = null;
    /**
     * Passed to both JSON client calls, which lets CancelAction abort them; StartSyncData's
     * finally block drops the tracking entry after each attempt.
     */
    private UUID trackingID = UUID.randomUUID();

    public SyncStateUploadRecordedAttachment(SyncStatusInfo info)
    {
        super(info);
        stateInfo = info;
        syncItem = (SyncObjectRecordedAttachment)stateInfo.getCurrentItem();
        syncClient = CommunicationFactory.getSyncInstance(stateInfo.getGlobalContext());
        attachmentClient = CommunicationFactory.getAttachmentCommunicationInstance(stateInfo.getGlobalContext());
        InitializeUploadHandler();
        attachmentUtils = new AttachmentUtils(stateInfo.getGlobalContext());
    }


    private void InitializeUploadHandler()
    {
        uploadHandler = new RecordedAttachmentUploadHandler();
    }

    @Override
    protected ASyncState DetermineNextState()
    {
        return null;
    }

    private boolean CanAttemptAction()
    {
        // Attempts run while attempt is 0, 1 or 2, so StartSyncData runs at most three times.
        return this.offlineAttempt < retryAttempts &&
                this.attempt < retryAttempts;
    }

    @Override
    protected void CancelAction()
    {
        SetPerformCancelled();
        ACarewareServiceClient.AbortRequest(trackingID);
    }

    @Override
    protected void StartStateAction()
    {
        stateInfo.UpdateLastDataSynced();
        boolean finished = false;
        // Example: an offline result on attempts 1 and 2 loops again, and one on attempt 3 ends
        // the loop at the inner check; when IsFaulted holds after all three, attempt is 3 and the
        // fourth pass sets MaxAttemptsExceeded.
        while (finished == false && this.attempt <= this.retryAttempts)
        {
            if (IsCancelled() == true)
            {
                SetPerformCancelled();
                finished = true;
            }
            else if(IsCompleted() == true)
            {
                SetPerformCompleted();
                finished = true;
            }
            else if(CanAttemptAction() == true)
            {
                this.attempt += 1;
                StartSyncData();
                if(stateInfo.getSyncResult() != null &&
                        stateInfo.getSyncResult().getResult() != null &&
                        stateInfo.getSyncResult().getResult() == SyncObjectResult.RESULT_OFFLINE)
                {
                    if(this.attempt >= 3)
                    {
                        finished = true;
                    }
                }
                else
                {
                    // Faulted or cancelled attempts go round again; anything else ends the loop
                    if(IsFaulted() == false &&
                            IsCancelled() == false)
                    {
                        finished = true;
                    }
                }
            }
            else
            {
                SetSyncResultTo(SyncObjectResult.MaxAttemptsExceeded);
                SetPerformCompleted();
                finished = true;
            }
        }
    }

    /**
     * Cancellation checks sit between steps, so a cancel during a server call is seen at the next
     * check or through the aborted request.
     */
    private void StartSyncData()
    {
        boolean success = false;
        boolean prepared = false;
        try
        {
            ThrowIfCancellationRequested();
            LoadAttachmentInfo();
            FillUploadHandler();
            // Status -1 is written before any server call; a successful run below PlanNow moves it
            // to 2, and the cancellation, missing-file and general-exception paths move it to 0.
            AttachmentAdapter.UpdateDownloadStatus(stateInfo.getGlobalContext(), raInfo.getInternalAttachmentID(), -1);
            ThrowIfCancellationRequested();
            syncClient.RegisterSyncStart(syncItem);
            ThrowIfCancellationRequested();
            StartPrepareServiceForAttachment();
            // True once preparation returns, whichever API path it took, so a later cancellation
            // re-queues the attachment action.
            prepared = true;
            ThrowIfCancellationRequested();
            UpdateAttachmentInfo();
            ThrowIfCancellationRequested();
            UploadFileToServer();

            // The rename runs only after UploadFileToServer returned, so the local file keeps its
            // name if the upload throws.
            if(ApiHelper.HasApiLevel(ApiLevel.PlanNow) == false)
            {
                attachmentUtils.RenameAttachment(raInfo);
            }

            success = true;
            syncClient.RegisterSyncEnd(syncItem);
            SetSyncResultTo(SyncObjectResult.RESULT_OK);

            if(ApiHelper.HasApiLevel(ApiLevel.PlanNow) == false)
            {
                // Set after RESULT_OK; on the PlanNow path this method does not change the status
                // from -1.
                UpdateAttachmentStatus(2);
            }

            SetPerformCompleted();
        }
        catch(CommunicationOfflineException ex)
        {
            // When the message names FileNotFoundException the item is dropped from sync and
            // cancelled instead of faulted; the next loop pass then ends on IsCancelled.
            if(ex.getMessage().contains("FileNotFoundException") == true)
            {
                UpdateAttachmentStatus(0);
                RemoveDownloadFromSync();
                SetPerformCancelled();
                return;
            }
            else
            {
                // StartStateAction then decides from the sync result and the fault state whether
                // to retry.
                SetStateToFaulted(2, ex);
                return;
            }
        }
        catch (CancellationException ce)
        {
            success = false;
        }
        catch(Exception ex)
        {
            // Unlike the offline path, any other failure resets the status to 0 before faulting
            // with Integer.MIN_VALUE.
            UpdateAttachmentStatus(0);
            SetStateToFaulted(Integer.MIN_VALUE, ex);
            return;
        }
        finally
        {
            ACarewareServiceClient.RemoveTrackingItem(trackingID);
        }

        if(success == false)
        {
            // Cancelled after the server prepared the attachment: queue the upload action again
            if(prepared == true)
            {
                new SyncAdapter(Global.getGlobalApplicationContext()).AddAttachmentAction(syncItem.getInternalitem_id(), 16);
            }
            UpdateAttachmentStatus(0);
            RemoveDownloadFromSync();
            SetPerformCancelled();
        }
    }

    private void RemoveDownloadFromSync()
    {
        SyncAdapter.CancelSyncForInternal(stateInfo.getCurrentItem().getSync_id());
    }

    private void ThrowIfCancellationRequested() throws CancellationException
    {
        if (IsCancelled()==true)
        {
            throw new CancellationException();
        }
    }

    /**
     * A missing info record or internal attachment id throws NullPointerException and keeps the
     * previous raInfo, which becomes an Integer.MIN_VALUE fault in StartSyncData.
     */
    private void LoadAttachmentInfo()
    {
        RecordedAttachmentInfo info = AttachmentAdapter.GetRecordedAttachmentInfo(stateInfo.getGlobalContext(), syncItem.getInternalitem_id());
        if(info == null)
        {
            throw new NullPointerException("The RecordedAttachmentInfo is not available for " + stateInfo.getCurrentItem().getInternalitem_id());
        }
        if(info.getInternalAttachmentID() == null)
        {
            throw new NullPointerException("The internal id for RecordedAttachmentInfo is not available with the id " + syncItem.getInternalitem_id());
        }
        else
        {
            raInfo = info;
        }
    }

    private void FillUploadHandler()
    {
        uploadHandler.setAttachmentId(raInfo.getInternalAttachmentID());
        uploadHandler.setEmployeeContractId(syncItem.getEmployeeContractID());
        uploadHandler.setInternalAttachmentId(raInfo.getInternalItemID());
    }

    private void StartPrepareServiceForAttachment() throws ServiceClientProtocolException, ServiceAuthorizationException, CommunicationOfflineException, ServiceCommunicationException
    {
        if(ApiHelper.HasApiLevel(ApiLevel.PlanNow) == true)
        {
            // A null result leaves the loaded ids in place for UpdateAttachmentInfo.
            RegistrationAttachmentPreparationResult prepResult = uploadHandler.PrepareAttachmentInfo(AttachmentUploadQueueType.Registration);
            if(prepResult != null)
            {
                uploadHandler.setCreatedAttachmentId(prepResult.getResult());
                // The server's mobile attachment id replaces the internal attachment id used by
                // later status updates.
                raInfo.setInternalAttachmentID(prepResult.getMobileAttachmentId());
                raInfo.setAttachmentID(prepResult.getResult());
            }
        }
        else
        {
            // Read before the call because the returned object replaces raInfo; they are set back
            // on it afterwards.
            List<String> emails = raInfo.getEmails();
            String name = raInfo.getContactName();
            raInfo = attachmentClient.PrepareAttachmentInfo(trackingID, syncItem.getEmployeeContractID(), raInfo);
            raInfo.setEmails(emails);
            raInfo.setContactName(name);
        }
    }

    private void UpdateAttachmentInfo()
    {
        // Also stores the resource id, which the direct upload below PlanNow sends along.
        AttachmentAdapter.UpdateAttachment(stateInfo.getGlobalContext(), raInfo.getInternalItemID(), raInfo.getInternalAttachmentID(), raInfo.getAttachmentID(), raInfo.getResourceID());
    }

    private void UploadFileToServer() throws ServiceClientProtocolException, ServiceAuthorizationException, CommunicationOfflineException, ServiceCommunicationException
    {
        // Fetched on both paths, though only the direct upload passes it on.
        File attachedFile = attachmentUtils.GetSignatureObject(raInfo);
        if(ApiHelper.HasApiLevel(ApiLevel.PlanNow) == true)
        {
            uploadHandler.QueueForUpload(AttachmentUploadQueueType.Registration);
        }
        else
        {
            // Sends the file with the prepared attachment id and resource id, the contact name and
            // the emails restored during preparation.
            attachmentClient.UploadRecordedAttachment(trackingID, syncItem.getEmployeeContractID(), raInfo.getContactName(), raInfo.getResourceID(), raInfo.getAttachmentID(), attachedFile, raInfo.getEmails());
        }
    }

    private void SetStateToFaulted(int resultCode, Exception ex)
    {
        // Same effect as SetSyncResultTo: the code goes on the current item and a new
        // SyncObjectResult built from it is published.
        stateInfo.getCurrentItem().setResultCode(resultCode);
        stateInfo.setSyncResult(new SyncObjectResult(stateInfo.getCurrentItem()));
    }

    private boolean UpdateAttachmentStatus(int downloadStatusValue)
    {
        // Returns false without updating when no info has been loaded; an exception from the
        // update also gives false.
        if(raInfo != null && raInfo.getInternalAttachmentID() != null)
        {
            try
            {
                AttachmentAdapter.UpdateDownloadStatus(stateInfo.getGlobalContext(), raInfo.getInternalAttachmentID(), downloadStatusValue);
                return true;
            }
            catch(Exception ex)
            {
                return false;
            }
        }
        return false;
    }

    private void SetSyncResultTo(int resultCode)
    {
        stateInfo.getCurrentItem().setResultCode(resultCode);
        stateInfo.setSyncResult(new SyncObjectResult(stateInfo.getCurrentItem()));
    }

}
