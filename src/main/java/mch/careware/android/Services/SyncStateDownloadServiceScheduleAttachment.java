package mch.careware.android.Services;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.zip.GZIPInputStream;

import mch.careware.android.Adapter.AttachmentAdapter;
import mch.careware.android.Classes.Attachments.ResourceAttachmentInfo;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Data.SyncManager;
import mch.careware.android.Sync.SyncAdapter;
import mch.careware.android.Sync.SyncObjectResult;
import mch.careware.android.Sync.SyncObjectServiceScheduleAttachment;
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
 * This is the download state for service schedule attachments. It shares the retry, cancel and
 * decompression rules of the contract attachment state but fetches by resource ID.
 */
public final class SyncStateDownloadServiceScheduleAttachment extends ASyncState
{
	private SyncStatusInfo stateInfo = null;
	private SyncObjectServiceScheduleAttachment syncItem = null; //The sync item for download.
	private ResourceAttachmentInfo raInfo = null; //The meta info for the attachment.
	private SyncManager syncClient = null; //The Web Service Communication Client Bridge.
	private JSONAttachmentServiceClient attachmentClient = null; //The Web Service Communication Client Bridge.
	private int attempt; //The current attempt.
	private int offlineAttempt; //The number of times the state has been attempted in offline mode.
	private int retryAttempts = 3; //The number of times the state should be attempted.
	/**
	 * The ID is created once, so every retry's request and any abort use the same ID.
	 */
	private UUID trackingID = UUID.randomUUID(); //The tracking ID of the current operation. Used to abort the request on cancel.

	/**
	 * The current item must be a SyncObjectServiceScheduleAttachment, or the cast throws while the
	 * state is built.
	 */
	public SyncStateDownloadServiceScheduleAttachment(SyncStatusInfo ssi) 
	{
		super(ssi);
		stateInfo = ssi;
		syncItem = (SyncObjectServiceScheduleAttachment)stateInfo.getCurrentItem();

		syncClient = CommunicationFactory.getSyncInstance(ssi.getGlobalContext());
		attachmentClient = CommunicationFactory.getAttachmentCommunicationInstance(ssi.getGlobalContext());
	}	
	/**
	 * Determines if the sync state should be attempted.
	 * @return True if more sync attempts can be done.
	 */
	private boolean CanAttemptAction()
	{
		// A pass is allowed only while both counters are below retryAttempts.
		return (offlineAttempt < retryAttempts) && (attempt < retryAttempts);
	}
	@Override
	protected void CancelAction() 
	{
		// Setting the flag first lets the loop and the next cancel check see the cancel once the
		// request is aborted.
		this.SetPerformCancelled();

		//Attempt to abort the request using the trackingID if the request is in progress.
		ACarewareServiceClient.AbortRequest(trackingID);
	}
	@Override
	protected void StartStateAction() 
	{
		//Update the last sync time.
		stateInfo.UpdateLastDataSynced();

		// With retryAttempts at 3, StartSyncData runs with attempt at 0, 1 and 2. A further pass
		// finds attempt at 3 and records the out-of-attempts code.
		do
		{
			//make sure we weren't cancelled or completed before attempting this action.
			if (this.IsCancelled())
			{
				this.SetPerformCancelled();
				break;
			}
			if (this.IsCompleted())
			{
				this.SetPerformCompleted();
				break;
			}

			if (!CanAttemptAction())
			{
				//Out of attempts.
				SetSyncResultTo(SyncObjectResult.MaxAttemptsExceeded);
				this.SetPerformCompleted();
				break;
			}

			// The increment comes before the download, so the offline check counts the pass just
			// made.
			attempt++;

			//Download the attachment.
			StartSyncData();

			//If there's a sync result switch on the value.
			if (stateInfo.getSyncResult() != null && stateInfo.getSyncResult().getResult() != null)
			{
				int result = stateInfo.getSyncResult().getResult().intValue();

				switch (result)
				{
				// On a third offline failure attempt equals 3, and the loop leaves with result 2
				// rather than the out-of-attempts code.
				case 2: //offline
					//We could not connect. --try again:
					if (attempt < retryAttempts)
						continue;
					break;
				default:
					//A fault or cancel is retried; the next pass stops on cancel or when out of attempts.
					if ((IsFaulted() == true) || (IsCancelled() == true))
						continue;
					break;
				} 
			}
			else if ((IsFaulted() == true) || (IsCancelled() == true))
			{
				continue;
			}

			// Success ends the loop here, as does any result with no fault or cancel reported.
			break;
		} while (attempt <= retryAttempts);

	}
	/**
	 * Performs the actual download and attachment write work.
	 */
	private void StartSyncData()
	{
		// The entity is kept outside the try so the finally block can release it. It is null if no
		// response came back.
		HttpEntity entity = null;
		// raInfo is filled by LoadAttachmentInfo and read by every step after it.
		try
		{
			//Get the meta data for this attachment:
			LoadAttachmentInfo();

			//Indicate download status is in progress:
			AttachmentAdapter.UpdateDownloadStatus(stateInfo.getGlobalContext(), raInfo.getInternalAttachmentID(), 1);

			//If we've cancelled throw the cancel exception before downloading.
			ThrowIfCancellationRequested();

			//Indicate on the server that the download will be syncing.
			syncClient.RegisterSyncStart(syncItem);

			//If we've cancelled throw the cancel exception before downloading.
			ThrowIfCancellationRequested();

			//Actually download the attachment:
			entity = DownloadServiceScheduleAttachment();

			//If we've cancelled throw the cancel exception before writing the stream.
			ThrowIfCancellationRequested();

			//Write the stream out to the correct stream:
			SaveDownloadedServiceScheduleAttachment(GetCorrectInputStream(entity));

			//If we've cancelled throw the cancel exception.
			ThrowIfCancellationRequested();

			//At this point the sync was successful, indicate this to the server:
			syncClient.RegisterSyncEnd(syncItem);

			//Update the download status to downloaded.
			AttachmentAdapter.UpdateDownloadStatus(stateInfo.getGlobalContext(), raInfo.getInternalAttachmentID(), 2);

			// These are set only after the write and RegisterSyncEnd succeed, so an earlier throw
			// leaves the state open to a retry.
			this.SetSyncResultTo(SyncObjectResult.RESULT_OK);
			this.SetPerformCompleted();
		}
		catch (CommunicationOfflineException coe)
		{
			//No connection: mark the item as offline so the state can retry.
			SetStateToFaulted(2, coe);
		}
		catch (CancellationException ce)
		{
			//The operation was cancelled, perform clean up code here.

			//make sure we don't have a In Progress
			this.UpdateAttachmentStatus(0);
			// UpdateAttachmentStatus cannot throw, so this cleanup always reaches
			// SetPerformCancelled.
			this.RemoveDownloadFromSync();
			this.SetPerformCancelled();
		}
		catch (Exception e)
		{
			//Update the download status since we failed to download it.
			UpdateAttachmentStatus(0);

			// This is also reached when LoadAttachmentInfo throws. Here the status is reset,
			// unlike in the offline catch.
			SetStateToFaulted(Integer.MIN_VALUE, e);
		}
		finally
		{
			//Remove the tracking Item.
			ACarewareServiceClient.RemoveTrackingItem(trackingID);

			//Consume the content to avoid any issues with Web Connectivity.
			EnsureEntityIsConsumed(entity);
		}
	}
	private void RemoveDownloadFromSync()
	{
		SyncAdapter.CancelSyncForInternal(stateInfo.getCurrentItem().getSync_id());
	}
	/**
	 * Throws a CancellationException if the state was cancelled.
	 * @throws CancellationException
	 */
	private void ThrowIfCancellationRequested() throws CancellationException
	{
		if (IsCancelled() == true)
		{
			throw new CancellationException();
		}
	}
	/**
	 * Ensures that the content object is consumed so that there are no connectivity related issues on future downloads.
	 * @param entity The entity to consume the content for.
	 */
	private void EnsureEntityIsConsumed(HttpEntity entity)
	{
		// A null entity means the download call threw before returning.
		if (entity != null)
		{
			try
			{
				// Draining the content frees the connection, and an error is only logged so the
				// finally block cannot throw.
				entity.consumeContent();
			}
			catch (IOException e) 
			{
				Log.e("SyncStateDownloadRecordedState", e.toString());
			}
		}
	}
	/** 
	 * Gets the correct (decompressed) input stream for writting bytes.  This handles when compressed and uncompressed responses are returned.
	 * @param entity The http entity returned from the web client request
	 * @throws Exception
	 */
	private static InputStream GetCorrectInputStream(HttpEntity entity) throws Exception
	{
		// With no entity, null is handed on to WriteAttachmentStream.
		if (entity == null)
			return null;

		int streamType = 0;
		try
		{
			InputStream stream = entity.getContent();

			//Get the correct input String based on the contentEncoding Header only if the header exists.
			boolean isContentEncoded = true;
			Header contentEncoding = entity.getContentEncoding();
			if (contentEncoding != null)
			{
				// Only an exact "deflate" or "gzip", ignoring case, is decompressed. Other values,
				// including lists, pass through untouched.
				String headerValue = contentEncoding.getValue();

				//determine if the header string indicates a content type we can handle
				if (String.CASE_INSENSITIVE_ORDER.compare(headerValue, "deflate") == 0)
					streamType = 1;
				else if (String.CASE_INSENSITIVE_ORDER.compare(headerValue, "gzip") == 0)
					streamType = 2;
				else
					isContentEncoded = false;
			}
			else
				isContentEncoded = false;

			//return a inputstream based on if we need to decompress.
			if (isContentEncoded == true)
			{
				switch (streamType)
				{
				// A body with a zlib header fails here with a ZipException on the first read.
				case 1: //deflate
					//raw deflate data without a zlib header
					return EntityUtilsWrapper.RawDeflateStream(stream);
				case 2: //gzip
					// The gzip header is read in the constructor, so a bad header throws before
					// any write.
					return new GZIPInputStream(stream);
				default:
					//no compression
					return stream;
				}
			}
			else //This is for if compression is turned off.
				return stream;	
		}
		catch (Exception ex)
		{
			//bubble this exception upward
			throw ex;
		}
	}
	/**
	 * Loads the meta data object for the attachment being downloaded.
	 */
	private void LoadAttachmentInfo()
	{
		// The lookup runs on every attempt, so a retry reloads the metadata.
		ResourceAttachmentInfo tmpInfo = AttachmentAdapter.GetServiceSCheduleAttachmentInfo(stateInfo.getGlobalContext(), syncItem.getInternalitem_id());

		//Trying to download a record that doesn't exist should be considered a unrecoverable fault, 
		//throw a null pointer exception to handle this kind of fault.
		if (tmpInfo == null)
			throw new NullPointerException("The RecordedAttachmentInfo is not available for " + stateInfo.getCurrentItem().getInternalitem_id());

		//Missing internal id means something bad has happened, this should also be considered an unrecoverable fault.
		if (tmpInfo.getInternalAttachmentID() == null)
			throw new NullPointerException("The internal id for RecordedAttachmentInfo is not available with the id " + syncItem.getInternalitem_id());

		//Save the meta data information to the local var.
		raInfo = tmpInfo;
	}
	/**
	 * Downloads the service schedule attachment from the web service.
	 * @return The entity for the web response.
	 * @throws ServiceClientProtocolException
	 * @throws ServiceAuthorizationException
	 * @throws CommunicationOfflineException
	 * @throws ServiceCommunicationException
	 */
	private HttpEntity DownloadServiceScheduleAttachment() throws ServiceClientProtocolException, ServiceAuthorizationException, CommunicationOfflineException, ServiceCommunicationException
	{
		// Here the resource ID takes the place of a service contract ID, and trackingID ties the
		// request to CancelAction.
		return attachmentClient.GetServiceScheduleAttachment(trackingID, syncItem.getEmployeeContractID(), raInfo.getResourceID(), raInfo.getAttachmentID());
	}
	/**
	 * Saves the downloaded data to the correct file.
	 * @param entityContent The content stream to be written to the file.
	 */
	private void SaveDownloadedServiceScheduleAttachment(InputStream entityContent)
	{
    	AttachmentUtils.WriteAttachmentStream(stateInfo.getGlobalContext(), entityContent, raInfo);
	}
	/**
	 * The code is set on the current item before the result is built from it, and StartStateAction
	 * reads this result after each pass.
	 */
	private void SetStateToFaulted(int syncResult, Exception ex)
	{
		this.stateInfo.getCurrentItem().setResultCode(syncResult);
		this.stateInfo.setSyncResult(new SyncObjectResult(this.stateInfo.getCurrentItem()));
	}
	/**
	 * Attempts to update the status for attachment object.
	 * @param newStatus The new status of the download.
	 * @return True if the attachment download status was able to be updated.
	 */
	private boolean UpdateAttachmentStatus(int newStatus)
	{
		//Update the download status to some specific value.
		if ((raInfo == null) || (raInfo.getInternalAttachmentID() == null))
		{
			//Not able to update a record that doesn't exist.
			return false;
		}
		else
		{
			// Errors are swallowed so the cancel and fault handlers never raise a second
			// exception.
			try
			{
				AttachmentAdapter.UpdateDownloadStatus(stateInfo.getGlobalContext(), raInfo.getInternalAttachmentID(), newStatus);
				return true;
			}
			catch (Exception e)
			{
				return false;
			}
		}
	}
	/**
	 * Null means no state follows this download.
	 */
	@Override
	protected ASyncState DetermineNextState() 
	{
		//Indicate the default state as null.
		return null;
	}
	/**
	 * Sets the sync result code to the specific state.
	 * @param syncResult The sync result code to use as the result.
	 */
	private void SetSyncResultTo(int syncResult)
	{
		// The item's code must be set before the SyncObjectResult is built from it.
		this.stateInfo.getCurrentItem().setResultCode(syncResult);
		this.stateInfo.setSyncResult(new SyncObjectResult(this.stateInfo.getCurrentItem()));
	}

}
