package mch.careware.android.Services;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.zip.GZIPInputStream;

import mch.careware.android.Adapter.AttachmentAdapter;
import mch.careware.android.Classes.Attachments.ExternalTaskAttachmentInfo;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Data.SyncManager;
import mch.careware.android.Sync.SyncAdapter;
import mch.careware.android.Sync.SyncObjectExternalTaskAttachment;
import mch.careware.android.Sync.SyncObjectResult;
import mch.careware.android.Utils.AttachmentUtils;
import mch.careware.android.WCF.ACarewareServiceClient;
import mch.careware.android.WCF.EntityUtilsWrapper;
import mch.careware.android.WCF.CommunicationOfflineException;
import mch.careware.android.WCF.JSON.JSONAttachmentServiceClient;
import mch.careware.android.WCF.ServiceAuthorizationException;
import mch.careware.android.WCF.ServiceClientProtocolException;
import mch.careware.android.WCF.ServiceCommunicationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * Implements the synchronization (download file) for <c>SyncObjectExternalTaskAttachment</c>
 *
 */
public final class SyncStateDownloadExternalTaskAttachment extends ASyncState {

    /// <summary>
    /// The object used for synchronization
    /// </summary>
    private SyncObjectExternalTaskAttachment syncItem;

    /// <summary>
    /// The object used to sync with the sync adapter
    /// </summary>
    private SyncManager syncClient;

    /// <summary>
    /// The information about the external task attachment
    /// that is in the database
    /// </summary>
    private ExternalTaskAttachmentInfo raInfo;

    /// <summary>
    /// The number of times to retry a sync with the server
    /// if it is not successful
    /// </summary>
    private int retryAttempts = 3;

    /// <summary>
    /// Keeps track of how many times the sync has been attempted
    /// </summary>
    private int attempt;

    /// <summary>
    /// Keeps track of how many times a sync has been attempted because
    /// of not being connected to the server
    /// </summary>
    private int offlineAttempt;

    /// <summary>
    /// The tracking id that the attachment client
    /// is using to identify its requests
    /// </summary>
    private UUID trackingID = UUID.randomUUID();

    /// <summary>
    /// The object that communicate with the webservice
    /// that is used to retrieve the information
    /// </summary>
    private JSONAttachmentServiceClient attachmentClient;

    /**
     * Same object handed to the base class; kept here so the current item and sync result can be
     * read and replaced directly.
     */
    private SyncStatusInfo stateInfo;

    /**
     *
     * @param stateInfo {SyncStatusInfo} The information describing the status of the sync
     */
    public SyncStateDownloadExternalTaskAttachment(SyncStatusInfo stateInfo)
    {
        super(stateInfo);
        this.stateInfo = stateInfo;
        // The current item must be a SyncObjectExternalTaskAttachment; any other sync object makes
        // this cast throw ClassCastException, so the state cannot be built.
        this.syncItem = (SyncObjectExternalTaskAttachment)stateInfo.getCurrentItem();
        this.syncClient = CommunicationFactory.getSyncInstance(stateInfo.getGlobalContext());
        this.attachmentClient = CommunicationFactory.getAttachmentCommunicationInstance(stateInfo.getGlobalContext());
    }

    /**
     * Called in case the state should stop the action that is
     * currently being performed
     */
    @Override
    protected void CancelAction()
    {
        SetPerformCancelled();
        // The tracking id was given to the download request, so this interrupts a request already
        // in flight instead of waiting for the next cancellation check.
        ACarewareServiceClient.AbortRequest(trackingID);
    }

    /**
     *  Performs the necessary steps for this state of the system
     */
    @Override
    protected void StartStateAction()
    {
        stateInfo.UpdateLastDataSynced();

        // With retryAttempts at 3, StartSyncData runs at most three times. CanAttemptAction
        // refuses once attempt reaches 3, so the fourth pass either stops on cancel or completion
        // or records 20480.
        while (this.attempt <= this.retryAttempts)
        {
            if (IsCancelled())
            {
                // Check if the operation has been cancelled
                // if it has been we need to just set it as cancelled
                SetPerformCancelled();
                break;
            }
            else if (IsCompleted())
            {
                // We just need to complete the operation, this should not be done here
                // beacuse if we are here it shoul have been done at the correct place
                // so the SyncResult should already be correct
                SetPerformCompleted();
                break;
            }
            else
            {
                if (!CanAttemptAction())
                {
                    // there are no more retries so we need to finish the sync
                    // and let the report system tell the appropriate action that needs to be
                    // taken
                    SetSyncResultTo(SyncObjectResult.MaxAttemptsExceeded);
                    SetPerformCompleted();
                    break;
                }
                else
                {
                    // Increment the amount of time
                    // that the attempt has been made
                    this.attempt += 1;

                    // synchronize the object
                    StartSyncData();

                    // Retry while the result code is 2 and attempts remain,
                    // otherwise retry only if the sync faulted or was cancelled
                    if ((this.stateInfo.getSyncResult() != null) &&
                        (this.stateInfo.getSyncResult().getResult() != null) &&
                        (this.stateInfo.getSyncResult().getResult().intValue() == SyncObjectResult.RESULT_OFFLINE))
                    {
                        // attempt was incremented before the call, so this stops after the third
                        // attempt ends with result 2, leaving the result as 2 instead of 20480.
                        if (this.attempt >= 3)
                        {
                            break;
                        }
                    }
                    else if (!IsFaulted() && !IsCancelled())
                    {
                        break;
                    }
                }

            }

        }

    }

    /**
     * Determines if it is possible to still try to sync
     * data
     */
    private boolean CanAttemptAction()
    {
        boolean retVal;
        // Either counter at or above retryAttempts ends retrying; attempt counts calls already
        // made, so only the values 0, 1 and 2 allow another call.
        if (this.offlineAttempt >= this.retryAttempts)
        {
            retVal = false;
        }
        else
        {
            if (this.attempt >= this.retryAttempts)
            {
                retVal = false;
            }
            else
            {
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * Starts the operation to sync the data with the server
     */
    private void StartSyncData()
    {
        HttpEntity serviceResponse = null;
        try
        {

            // Load the specific information
            // for the external attachment
            LoadAttachmentInfo();

            // Set the status for the download to be
            // active
            AttachmentAdapter.UpdateDownloadStatus(stateInfo.getGlobalContext(), raInfo.getInternalAttachmentID(), 1);

            // Cancellation is checked between every database or remote step so a cancel stops
            // before the next step begins and goes through the CancellationException handler.
            ThrowIfCancellationRequested();

            // Register with the sync table that we will be trying
            // to sync this entry
            syncClient.RegisterSyncStart(this.syncItem);

            ThrowIfCancellationRequested();

            // Download the attachment object
            serviceResponse = DownloadExternalTaskAttachment();

            ThrowIfCancellationRequested();

            // Save the attachment data
            SaveDownloadedExternalTaskAttachment(GetCorrectInputStream(serviceResponse));

            // A cancel seen here, after the file was written, still resets the status to 0 and
            // drops the sync entry, so the item is not recorded as finished.
            ThrowIfCancellationRequested();

            // Remove the entry from the sync
            // table so that it wont be sync again later
            syncClient.RegisterSyncEnd(this.syncItem);

            // Set the status of the download to complete
            AttachmentAdapter.UpdateDownloadStatus(stateInfo.getGlobalContext(), raInfo.getInternalAttachmentID(), 2);

            // update the sync result to be a success
            SetSyncResultTo(SyncObjectResult.RESULT_OK);

            SetPerformCompleted();
        }
        catch (CommunicationOfflineException cex)
        {
            // Offline failures get code 2, the value StartStateAction checks in the sync result to
            // keep retrying until the third attempt.
            SetStateToFaulted(2, cex);
        }
        catch (CancellationException cex)
        {
            UpdateAttachmentStatus(0);

            // The task has been cancelled
            // so inform the sync that we need to
            // stop it
            RemoveDownloadFromSync();
            SetPerformCancelled();
        }
        catch (Exception ex)
        {
            // Set the status so that we can try again
            UpdateAttachmentStatus(0);

            // Any other failure, including a missing attachment record from LoadAttachmentInfo, is
            // recorded with Integer.MIN_VALUE, keeping it apart from the offline code 2.
            SetStateToFaulted(Integer.MIN_VALUE, ex);
        }
        finally
        {
            // The HttpEntity must be consumed in order to
            // be able to reuse the HttpClient
            ACarewareServiceClient.RemoveTrackingItem(trackingID);
            EnsureEntityIsConsumed(serviceResponse);
        }
    }

    /**
     * This will remove the download from the sync because
     * it is not needed
     */
    private void RemoveDownloadFromSync()
    {
        SyncAdapter.CancelSyncForInternal(stateInfo.getCurrentItem().getSync_id());
    }

    /**
     * Checks if there is any cancellation requested
     * @throws java.util.concurrent.CancellationException
     */
    private void ThrowIfCancellationRequested() throws java.util.concurrent.CancellationException
    {
        if (IsCancelled())
        {
            throw new java.util.concurrent.CancellationException();
        }
    }

    /**
     * Implements the methods that ensures that the entity
     * is always consumed so that it is possible to reuse the
     * http client
     * @param entity {HttpEntity} The entity that needs to be consumed
     */
    private void EnsureEntityIsConsumed(HttpEntity entity)
    {
        if (entity != null)
        {
            try
            {
                entity.consumeContent();
            }
            catch (IOException ex)
            {
                // The IOException is only logged so cleanup in the finally block never replaces
                // the outcome already recorded.
                Log.e("SyncStateDownloadExternalTaskAttachmentState", ex.toString());
            }
        }
    }

    /**
     * Gets the correct inputstream for the
     * type of content encoding
     * @param entity
     * @return {InputStream} The stream for the content
     */
    private static InputStream GetCorrectInputStream(HttpEntity entity) throws Exception
    {
        InputStream stream = null;

        if (entity == null)
        {
            return stream;
        }

        try
        {
            stream = entity.getContent();

            int encodingType = 0; // 0 = default, 1 = deflate, 2 = gzip

            // Get the response for the content encoding
            Header contentEncoding = entity.getContentEncoding();

            if (contentEncoding != null)
            {
                String encodingValue = contentEncoding.getValue();

                // Only a header value of exactly deflate or gzip, in any letter case, is decoded;
                // a list such as "gzip, deflate" or any other value leaves the stream as sent.
                if (String.CASE_INSENSITIVE_ORDER.compare(encodingValue, "deflate") == 0)
                {
                    encodingType = 1;
                }
                else if (String.CASE_INSENSITIVE_ORDER.compare(encodingValue, "gzip") == 0)
                {
                    encodingType = 2;
                }
            }

            switch (encodingType)
            {
                case 1:
                    // Inflater(true) reads raw deflate data with no zlib header or trailer, so a
                    // zlib-wrapped body fails to inflate here.
                    InputStream decompressionStream = EntityUtilsWrapper.RawDeflateStream(stream);
                    stream = decompressionStream;
                    break;
                case 2:
                    // GZIPInputStream reads the gzip header in its constructor, so a malformed
                    // body fails here with an IOException rather than during the save.
                    GZIPInputStream decompressedStream = new GZIPInputStream(stream);
                    stream = decompressedStream;
                    break;
            }
        }
        catch (Exception ex)
        {
            // Something failed so we need to throw the exception
            throw ex;
        }

        return stream;
    }

    /**
     * Loads the external task attachments information
     * from the database
     */
    private void LoadAttachmentInfo()
    {
        ExternalTaskAttachmentInfo info = AttachmentAdapter.GetExternalTaskAttachmentInfo(stateInfo.getGlobalContext(), syncItem.getInternalitem_id());

        if (info == null)
        {
            // The NullPointerException is caught by the general handler in StartSyncData and
            // recorded as a fault, so a missing record ends the attempt before any status update
            // or request.
            throw new NullPointerException("The ExternalTaskAttachmentInfo is not available for " + stateInfo.getCurrentItem().getInternalitem_id());
        }
        else if (info.getInternalAttachmentID() == null)
        {
            throw new NullPointerException("The internal id for ExternalTaskAttachmentInfo is not available with the id " + syncItem.getInternalitem_id());
        }

        // raInfo is set only once both checks pass, and it keeps the last loaded record across
        // attempts.
        this.raInfo = info;
    }

    /**
     * Requests the attachment from the attachment service
     */
    private HttpEntity DownloadExternalTaskAttachment()
        throws ServiceClientProtocolException, ServiceAuthorizationException, CommunicationOfflineException, ServiceCommunicationException
    {
        return attachmentClient.GetExternalTaskAttachment(trackingID, syncItem.getEmployeeContractID(), raInfo.getExternalTaskId(), raInfo.getAttachmentID());
    }

    /**
     * Saves the given stream as an attachment
     * @param remoteStream The remote stream holding the attachment
     */
    private void SaveDownloadedExternalTaskAttachment(InputStream remoteStream)
    {
        AttachmentUtils.WriteAttachmentStream(stateInfo.getGlobalContext(), remoteStream, raInfo);
    }

    /**
     * Updates the current item to be have a result that is {@link Exception the exception} related
     * and updates the sync result to reflect the error
     * @param syncResult The result code to be set
     * @param ex The exception that caused the error
     */
    private void SetStateToFaulted(int syncResult, Exception ex)
    {
        this.stateInfo.getCurrentItem().setResultCode(syncResult);
        this.stateInfo.setSyncResult(new SyncObjectResult(stateInfo.getCurrentItem()));
    }

    /**
     * Updates the status of the attachment in the database
     * @param status The value indicating the new status for the download
     * @return Determines if the status has been updated
     */
    private boolean UpdateAttachmentStatus(int status)
    {
        // raInfo is null when no record was ever loaded, leaving no row to update. Exceptions are
        // swallowed so the catch blocks in StartSyncData cannot throw again.
        if ((this.raInfo != null) && (this.raInfo.getInternalAttachmentID() != null))
        {
            try
            {
                AttachmentAdapter.UpdateDownloadStatus(stateInfo.getGlobalContext(), this.raInfo.getInternalAttachmentID(), status);
                return true;
            }
            catch (Exception ex)
            {
                return false;
            }
        }

        return false;
    }

    /**
     * Sets the result code of the current item to the one given
     */
    private void SetSyncResultTo(int syncResult)
    {
        this.stateInfo.getCurrentItem().setResultCode(syncResult);
        // The SyncObjectResult is built after the code is set, so it carries this code.
        this.stateInfo.setSyncResult(new SyncObjectResult(stateInfo.getCurrentItem()));
    }

    @Override
    protected ASyncState DetermineNextState()
    {
        // Return null because there is no other action to do at this point
        return null;
    }

}
