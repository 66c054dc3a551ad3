/*
 * Uploads one external-task attachment as a single state of the sync run, retrying up to three
 * times. StartStateAction loops over StartSyncData, which loads the stored attachment info,
 * registers the sync start, prepares the attachment on the server, writes the returned ids back
 * locally and hands the upload to a RecordedAttachmentUploadHandler. Preparation and queueing
 * happen only at the PlanNow API level; below it those two steps do nothing. Every attempt shares
 * trackingID, so CancelAction can abort whichever request is in flight. The outcome is reported
 * through the sync result set on the shared SyncStatusInfo.
 */
package mch.careware.android.Services;

import java.util.UUID;
import java.util.concurrent.CancellationException;

import mch.careware.android.Adapter.AttachmentAdapter;
import mch.careware.android.Attachment.Handlers.RecordedAttachmentUploadHandler;
import mch.careware.android.Attachment.Models.AttachmentUploadQueueType;
import mch.careware.android.Attachment.Models.RegistrationAttachmentPreparationResult;
import mch.careware.android.Classes.Attachments.ExternalTaskAttachmentInfo;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Data.SyncManager;
import mch.careware.android.Global;
import mch.careware.android.Sync.SyncAdapter;
import mch.careware.android.Sync.SyncObjectExternalTaskAttachment;
import mch.careware.android.Sync.SyncObjectResult;
import mch.careware.android.Utils.ApiHelper;
import mch.careware.android.Utils.ApiLevel;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.WCF.ACarewareServiceClient;
import mch.careware.android.WCF.CommunicationOfflineException;
import mch.careware.android.WCF.ServiceAuthorizationException;
import mch.careware.android.WCF.ServiceClientProtocolException;
import mch.careware.android.WCF.ServiceCommunicationException;

public final class SyncStateUploadExternalTaskAttachment extends ASyncState
{
    private SyncObjectExternalTaskAttachment syncItem;
    private SyncStatusInfo stateInfo;
    /**
     * Counts StartSyncData runs; with retryAttempts at 3 the runs are attempts 1 to 3.
     */
    private int attempt;
    private int offlineAttempt;
    private int retryAttempts = 3;
    private SyncManager syncClient = null;
    private ExternalTaskAttachmentInfo raInfo;
    private RecordedAttachmentUploadHandler uploadHandler = null;
    /**
     * Fixed for this state's lifetime, so CancelAction can abort whatever request is registered
     * under it; StartSyncData drops the tracking entry after every attempt.
     */
    private UUID trackingID = UUID.randomUUID();

    public SyncStateUploadExternalTaskAttachment(SyncStatusInfo info)
    {
        super(info);
        stateInfo = info;
        syncItem = (SyncObjectExternalTaskAttachment)stateInfo.getCurrentItem();
        syncClient = CommunicationFactory.getSyncInstance(stateInfo.getGlobalContext());
        InitializeUploadHandler();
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
        return this.offlineAttempt < retryAttempts &&
                this.attempt < retryAttempts;
    }

    @Override
    protected void CancelAction()
    {
        // Setting the flag first makes the checks between steps in StartSyncData throw, while the
        // abort stops the request already under way.
        SetPerformCancelled();
        ACarewareServiceClient.AbortRequest(trackingID);
    }

    @Override
    protected void StartStateAction()
    {
        stateInfo.UpdateLastDataSynced();
        boolean finished = false;
        // At most four passes: three attempts and one that finds CanAttemptAction false. Example:
        // when IsFaulted holds after attempts 1, 2 and 3, attempt is 3, 3 <= 3 still holds, and
        // the last branch reports MaxAttemptsExceeded.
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
                // An offline result retries while attempt is under 3 and ends the loop on the
                // third without reporting MaxAttemptsExceeded.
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
                // Reached once three attempts are used and the state is neither cancelled nor
                // completed; it ends as completed with this code.
                SetSyncResultTo(SyncObjectResult.MaxAttemptsExceeded);
                SetPerformCompleted();
                finished = true;
            }
        }
    }

    /**
     * Only the CancellationException path reaches the check after the try, since the try either
     * finishes with success set or a catch returns.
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
            // The cancellation, missing-file and general-exception paths reset this -1 to 0
            // through UpdateAttachmentStatus.
            AttachmentAdapter.UpdateDownloadStatus(stateInfo.getGlobalContext(), raInfo.getInternalAttachmentID(), -1);
            ThrowIfCancellationRequested();
            syncClient.RegisterSyncStart(syncItem);
            ThrowIfCancellationRequested();
            StartPrepareServiceForAttachment();
            // Set even below PlanNow, where preparation sends nothing, so a later cancellation
            // still re-queues the action.
            prepared = true;
            ThrowIfCancellationRequested();
            // Must follow preparation so the ids the server returned are the ones stored locally.
            UpdateAttachmentInfo();
            ThrowIfCancellationRequested();
            UploadFileToServer();
            success = true;
            syncClient.RegisterSyncEnd(syncItem);
            SetSyncResultTo(SyncObjectResult.RESULT_OK);
            SetPerformCompleted();
        }
        catch(CommunicationOfflineException ex)
        {
            LogUtils.LogError("SyncRecordedAttachment Error", ex);

            // When the message names FileNotFoundException the item is dropped from sync and
            // cancelled rather than faulted, and the next loop pass ends on IsCancelled.
            if(ex.getMessage().contains("FileNotFoundException") == true)
            {
                UpdateAttachmentStatus(0);
                RemoveDownloadFromSync();
                SetPerformCancelled();
                return;
            }

            SetStateToFaulted(2, ex);
            return;
        }
        catch (CancellationException ce)
        {
            success = false;
        }
        catch(Exception ex)
        {
            LogUtils.LogError("SyncRecordedAttachment Error", ex);
            UpdateAttachmentStatus(0);
            // Any failure other than offline or cancellation, including LoadAttachmentInfo's
            // NullPointerException, gets Integer.MIN_VALUE; on a first attempt raInfo is still
            // null, so the status reset above does nothing.
            SetStateToFaulted(Integer.MIN_VALUE, ex);
            return;
        }
        finally
        {
            // Runs on every exit, the catch blocks' returns included.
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
     * Throws NullPointerException when the item has no info or no internal attachment id, leaving
     * raInfo as it was; the general catch in StartSyncData turns that into a fault.
     */
    private void LoadAttachmentInfo()
    {
        ExternalTaskAttachmentInfo info = AttachmentAdapter.GetExternalTaskAttachmentInfo(stateInfo.getGlobalContext(), syncItem.getInternalitem_id());
        if(info == null)
        {
            throw new NullPointerException("The ExternalTaskAttachmentInfo is not available for " + stateInfo.getCurrentItem().getInternalitem_id());
        }
        if(info.getInternalAttachmentID() == null)
        {
            throw new NullPointerException("The internal id for ExternalTaskAttachmentInfo is not available with the id " + syncItem.getInternalitem_id());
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
        uploadHandler.SetExternalTaskId(raInfo.getExternalTaskId());
    }

    private void StartPrepareServiceForAttachment() throws ServiceClientProtocolException, ServiceAuthorizationException, CommunicationOfflineException, ServiceCommunicationException
    {
        if(ApiHelper.HasApiLevel(ApiLevel.PlanNow) == true)
        {
            RegistrationAttachmentPreparationResult prepResult = uploadHandler.PrepareAttachmentInfo(AttachmentUploadQueueType.ExternalTask);
            // A null result keeps the loaded ids, which UpdateAttachmentInfo then writes back
            // unchanged.
            if(prepResult != null)
            {
                uploadHandler.setCreatedAttachmentId(prepResult.getResult());
                // The mobile attachment id from the server replaces the local internal id, so
                // later status updates in this attempt use it.
                raInfo.setInternalAttachmentID(prepResult.getMobileAttachmentId());
                raInfo.setAttachmentID(prepResult.getResult());
            }
        }
    }

    private void UpdateAttachmentInfo()
    {
        AttachmentAdapter.UpdateAttachment(stateInfo.getGlobalContext(), raInfo.getInternalItemID(), raInfo.getInternalAttachmentID(), raInfo.getAttachmentID());
    }

    private void UploadFileToServer() throws ServiceClientProtocolException, ServiceAuthorizationException, CommunicationOfflineException, ServiceCommunicationException
    {
        if(ApiHelper.HasApiLevel(ApiLevel.PlanNow) == true)
        {
            uploadHandler.QueueForUpload(AttachmentUploadQueueType.ExternalTask);
        }
    }

    /**
     * StartStateAction reads the result published here to detect the offline case.
     */
    private void SetStateToFaulted(int resultCode, Exception ex)
    {
        stateInfo.getCurrentItem().setResultCode(resultCode);
        stateInfo.setSyncResult(new SyncObjectResult(stateInfo.getCurrentItem()));
    }

    private boolean UpdateAttachmentStatus(int downloadStatusValue)
    {
        // True only when the update returns without throwing; no raInfo, no internal id or an
        // exception gives false.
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
