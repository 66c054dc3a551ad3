/*
 * Deletes one recorded attachment as a sync state: it loads the attachment's info, saves its
 * current status, deletes it on the server, then removes the local record and file.
 * StartStateAction retries StartSyncData for up to three attempts. Each attempt leaves its outcome
 * in the shared SyncStatusInfo, which the loop reads to decide whether to go on. An offline,
 * cancelled or failed attempt writes the saved status back. Every attempt ends by removing the
 * request tracking entry and registering the sync end.
 */
package mch.careware.android.Services;

import java.util.UUID;
import java.util.concurrent.CancellationException;

import mch.careware.android.Adapter.AttachmentAdapter;
import mch.careware.android.Classes.Attachments.RecordedAttachmentInfo;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Data.SyncManager;
import mch.careware.android.Global;
import mch.careware.android.Sync.SyncAdapter;
import mch.careware.android.Sync.SyncObject;
import mch.careware.android.Sync.SyncObjectRecordedAttachment;
import mch.careware.android.Sync.SyncObjectResult;
import mch.careware.android.Utils.AttachmentUtils;
import mch.careware.android.WCF.ACarewareServiceClient;
import mch.careware.android.WCF.CommunicationOfflineException;
import mch.careware.android.WCF.JSON.JSONAttachmentServiceClient;
import mch.careware.android.WCF.ServiceAuthorizationException;
import mch.careware.android.WCF.ServiceClientProtocolException;
import mch.careware.android.WCF.ServiceCommunicationException;

public final class SyncStateDeleteRecordedAttachment extends ASyncState {

	/**
	 * Number of StartSyncData runs so far; the loop ends once it reaches retryAttempts.
	 */
	private int attempt;
	private int retryAttempts = 3;
	private int offlineAttempt;
	/**
	 * Tags this state's server requests, so CancelAction can abort them and each attempt can drop
	 * its tracking entry afterwards.
	 */
	private UUID trackingID = UUID.randomUUID();
	/**
	 * Status read before the delete, so RevertAttachmentStatus can restore it after a failed
	 * attempt.
	 */
	private int mementoAttachmentStatus = 0;
	private RecordedAttachmentInfo raInfo;
	private SyncStatusInfo stateInfo;
	private SyncObjectRecordedAttachment syncItem;
	private SyncManager syncClient;
	private JSONAttachmentServiceClient attachmentClient;

	public SyncStateDeleteRecordedAttachment(SyncStatusInfo stateInfo) {
		super(stateInfo);

		this.stateInfo = stateInfo;
		this.syncItem = (SyncObjectRecordedAttachment) stateInfo.getCurrentItem();
		this.syncClient = CommunicationFactory.getSyncInstance(stateInfo.getGlobalContext());
		this.attachmentClient = CommunicationFactory.getAttachmentCommunicationInstance(stateInfo.getGlobalContext());
	}
	
	private boolean CanAttemptAction() {

        return offlineAttempt < retryAttempts && attempt < retryAttempts;
    }


	@Override
	protected void CancelAction() {
		// Marks the state cancelled and asks ACarewareServiceClient to abort any request tagged
		// with trackingID; StartStateAction sees IsCancelled on its next pass.
		this.SetPerformCancelled();
		ACarewareServiceClient.AbortRequest(trackingID);
	}

	@Override
	protected void StartStateAction() {
		this.stateInfo.UpdateLastDataSynced();

		boolean done = false;
		// Each pass checks cancellation, completion and the attempt limit before it spends an
		// attempt. Example: a general failure sets code Integer.MIN_VALUE and faults the state, so
		// done stays false and the loop tries again, ending after attempt 3 through the while
		// condition.
		while (!done && (attempt < retryAttempts)) {
			if (IsCancelled()) {
				this.SetPerformCancelled();
				done = true;
			}
			else if (IsCompleted()) {
				this.SetPerformCompleted();
				done = true;
			}
			else if (!CanAttemptAction()) {
				SetSyncResultTo(SyncObjectResult.MaxAttemptsExceeded);
				SetPerformCompleted();
				done = true;
			}
			else {
				attempt++;
				StartSyncData();
				// Retry communication faults up to three attempts, other results while faulted or cancelled
				done = (stateInfo.getSyncResult() != null &&
						stateInfo.getSyncResult().getResult() != null &&
						stateInfo.getSyncResult().getResult() == SyncObjectResult.RESULT_OFFLINE) ?
						attempt >= 3 :
						!(IsFaulted() || IsCancelled());
			}
		}
	}

	private void StartSyncData() {
		try {
			ThrowIfCancellationRequested();
			
			// Throws NullPointerException when the info or its internal attachment id is missing;
			// the general catch then faults the state with Integer.MIN_VALUE.
			this.LoadAttachmentInfo();	
			
			// Hold on to the memento AttachmentStatus
			this.mementoAttachmentStatus = AttachmentAdapter.GetAttachmentStatus(raInfo.getInternalItemID());
			
			Global context = this.stateInfo.getGlobalContext();
			
			// Signal the syncstart
			this.syncClient.RegisterSyncStart(this.syncItem);
			
			ThrowIfCancellationRequested();
			// A second cancellation check, after the sync start is registered and just before the
			// server call.
			this.DeleteAttachmentOnServer();
			
			// The local record and file are removed only after the server delete returns without
			// throwing, so a failed server call leaves them in place. For extension pdf, the file
			// is <attachmentId>.pdf.
			AttachmentAdapter.DeleteRecordedAttachment(context, raInfo.getInternalItemID(), raInfo.getInternalAttachmentID());
			AttachmentUtils.DeleteFile(context, raInfo.getAttachmentID().toString() + "." + raInfo.getExtension());
			
			SetSyncResultTo(SyncObjectResult.RESULT_OK);
			SetPerformCompleted();
		} catch (CommunicationOfflineException e) {
			// Revert attachment status
			RevertAttachmentStatus();
			// Offline faults store result code 2 on the current item.
			SetStateToFaulted(2, e);
		} catch (CancellationException e) {
			// Revert attachment status
			RevertAttachmentStatus();
			// Cancels the sync entry for the current item through SyncAdapter before marking this
			// state cancelled.
			CancelSync();
			SetPerformCancelled();
		} catch (Exception generalEx) {
			RevertAttachmentStatus();
			SetStateToFaulted(Integer.MIN_VALUE, generalEx);
		} finally {
			// Runs after every attempt, whatever its outcome; an error while registering the sync
			// end is swallowed so it cannot replace the attempt's result.
			ACarewareServiceClient.RemoveTrackingItem(trackingID);
			TryRegisterSyncEnd(this.syncItem);
		}
	}

	public void RevertAttachmentStatus() {
		// Does nothing when no info was loaded, as when the first attempt failed in
		// LoadAttachmentInfo.
		if (raInfo != null &&  raInfo.getInternalAttachmentID() != null) {
			AttachmentAdapter.UpdateDownloadStatus(raInfo.getInternalAttachmentID(), mementoAttachmentStatus);
		}
	}

	private void CancelSync() {
		SyncAdapter.CancelSyncForInternal(this.stateInfo.getCurrentItem().getSync_id());
	}

	/**
	 * CancellationException is unchecked and has its own catch in StartSyncData, ahead of the
	 * general catch.
	 */
	private void ThrowIfCancellationRequested() throws CancellationException {
		if (IsCancelled()) {
			throw new CancellationException();
		}
	}

	private void TryRegisterSyncEnd(SyncObject<?> syncObject) {
		try {
			syncClient.RegisterSyncEnd(syncObject);
		} catch (Exception e) {
		}
	}

	private void LoadAttachmentInfo() {
		// Ensure the RecordedAttachmentInfo is not null
		RecordedAttachmentInfo info = AttachmentAdapter.GetRecordedAttachmentInfo(this.stateInfo.getGlobalContext(), this.syncItem.getInternalitem_id());
		if (info == null) {
			throw new NullPointerException("The RecordedAttachmentInfo is not available for " + this.stateInfo.getCurrentItem().getInternalitem_id());
		}
		if (info.getInternalAttachmentID() == null) {
			throw new NullPointerException("The internal id for RecordedAttachmentInfo is not available with the id " + this.syncItem.getInternalitem_id());
		}

		raInfo = info;
	}

	private void DeleteAttachmentOnServer() throws ServiceClientProtocolException, ServiceAuthorizationException, CommunicationOfflineException, ServiceCommunicationException {
		this.attachmentClient.DeleteRecordedAttachment(trackingID, this.syncItem.getEmployeeContractID(), raInfo.getResourceID(), raInfo.getAttachmentID());
	}

	/**
	 * Writes the code onto the current item and publishes a new SyncObjectResult built from it;
	 * StartStateAction reads that result to decide on another attempt.
	 */
	private void SetStateToFaulted(int resultCode, Exception exception) {
		this.stateInfo.getCurrentItem().setResultCode(resultCode);
		this.stateInfo.setSyncResult(new SyncObjectResult(this.stateInfo.getCurrentItem()));
	}
	
	private void SetSyncResultTo(int code) {
		this.stateInfo.getCurrentItem().setResultCode(code);
		this.stateInfo.setSyncResult(new SyncObjectResult(this.stateInfo.getCurrentItem()));
	}

	@Override
	protected ASyncState DetermineNextState() {
		// No follow-up state is chosen here.
		return null;
	}
}
