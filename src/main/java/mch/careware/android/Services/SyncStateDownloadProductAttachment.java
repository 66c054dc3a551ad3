/*
 * Downloads one product attachment for the sync item held in the shared SyncStatusInfo and writes
 * it to local storage, retrying a bounded number of times. StartStateAction runs the retry loop,
 * and each pass calls StartSyncData. That method loads the attachment row, marks its download
 * status, registers sync start, fetches the HTTP entity, unwraps any deflate or gzip encoding,
 * saves the stream and registers sync end. Each outcome is recorded by writing a result code onto
 * the current item and replacing the SyncObjectResult on SyncStatusInfo, which the loop then reads
 * to decide whether to try again. Cancellation is checked between steps and is also pushed into
 * the running request through the tracking ID.
 */
package mch.careware.android.Services;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import mch.careware.android.Adapter.AttachmentAdapter;
import mch.careware.android.Classes.Attachments.ProductAttachmentInfo;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Data.SyncManager;
import mch.careware.android.Sync.SyncAdapter;
import mch.careware.android.Sync.SyncObjectProductAttachment;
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

public final class SyncStateDownloadProductAttachment extends ASyncState {

    private SyncObjectProductAttachment syncItem;
    private ProductAttachmentInfo raInfo;
    private SyncManager syncClient;
    private JSONAttachmentServiceClient attachmentClient;

    private int offlineAttempt;
    /**
     * Counts calls to StartSyncData; it is raised before each call and never reset, so it carries
     * across loop passes.
     */
    private int attempt;
    /**
     * Upper bound for both counters; with 3, StartSyncData runs at most three times per state
     * instance.
     */
    private int retryAttempts = 3;
    /**
     * One ID per instance, shared by every attempt: it is passed to the download request so
     * CancelAction can abort it, and its tracking entry is removed after each attempt.
     */
    private UUID trackingID = UUID.randomUUID();
    private SyncStatusInfo stateInfo;

    /**
     * Both counters must be below retryAttempts; after the third call attempt is 3 and this
     * returns false.
     */
    private boolean CanAttemptAction()
    {
        return this.offlineAttempt < this.retryAttempts && this.attempt < this.retryAttempts;
    }

    public SyncStateDownloadProductAttachment(SyncStatusInfo info)
    {
        super(info);

        this.stateInfo = info;
        // The cast throws ClassCastException unless the current item is a product attachment sync
        // object, so this state must only be built for such items.
        this.syncItem = (SyncObjectProductAttachment)info.getCurrentItem();
        this.syncClient = CommunicationFactory.getSyncInstance(info.getGlobalContext());
        this.attachmentClient = CommunicationFactory.getAttachmentCommunicationInstance(info.getGlobalContext());
    }

    @Override
    protected void CancelAction(){

        // Sets the cancelled flag first so the checkpoints in StartSyncData stop the remaining
        // steps, then aborts any request running under this instance's tracking ID.
        this.SetPerformCancelled();
        ACarewareServiceClient.AbortRequest(this.trackingID);
    }

    /**
     * No follow-up state is produced after this download.
     */
    @Override
    protected ASyncState DetermineNextState(){
        return null;
    }

    @Override
    protected void StartStateAction() {

        //Always make sure that the data synced is updated.
        this.stateInfo.UpdateLastDataSynced();

        boolean keepTrying = true;
        // Trace with retryAttempts 3: if each of three passes ends faulted, attempt is 3 with
        // keepTrying true, so a fourth pass finds CanAttemptAction false and records
        // MaxAttemptsExceeded. An offline result instead sets keepTrying to attempt < 3, so a
        // third offline attempt ends the loop with the offline result left in place.
        while (keepTrying && this.attempt <= this.retryAttempts) {
            keepTrying = false;

            if (this.IsCancelled()){
                this.SetPerformCancelled();
            }
            else if (this.IsCompleted()) {

                this.SetPerformCompleted();
            }
            else if(!this.CanAttemptAction()){
                //No valid condition left to attempt the download.
                this.SetSyncResultTo(SyncObjectResult.MaxAttemptsExceeded);
                this.SetPerformCompleted();
            }
            else {
                // Counted before the call so the offline check below sees this attempt; an offline
                // result after attempt 1 or 2 leads to another pass.
                attempt += 1;
                this.StartSyncData();

                //If the result is offline try again while attempts remain, otherwise retry on fault or cancel.
                keepTrying =
                        this.stateInfo.getSyncResult() != null && this.stateInfo.getSyncResult().getResult() != null
                                && this.stateInfo.getSyncResult().getResult().intValue() == SyncObjectResult.RESULT_OFFLINE
                                ? this.attempt < this.retryAttempts
                                : this.IsFaulted() || this.IsCancelled();
            }

        }
    }

    private void StartSyncData() {
        // Stays null unless saving throws, so the finally block consumes the entity only on that
        // path.
        HttpEntity entity = null;
        try {

            try{
                // Reloaded on every attempt; a missing row or internal ID throws
                // NullPointerException, which reaches the generic catch below.
                this.LoadAttachmentInfo();
                //Mark the download as in progress.
                AttachmentAdapter.UpdateDownloadStatus(this.stateInfo.getGlobalContext(),
                        this.raInfo.getInternalAttachmentID(), 1);

                this.ThrowIfCancellationRequested();
                // Sync start is registered before the download, while sync end is registered only
                // after the stream is saved.
                this.syncClient.RegisterSyncStart(syncItem);
                this.ThrowIfCancellationRequested();
                HttpEntity downloaded = this.DownloadServiceScheduleAttachment();

                try {
                    this.ThrowIfCancellationRequested();
                    // A null entity gives a null stream here, which is passed to the writer as is.
                    this.SaveDownloadedServiceScheduleAttachment(GetCorrectInputStream(downloaded));
                } catch (Throwable saveError) {
                    //Only a failed save leaves the entity to be consumed afterwards.
                    entity = downloaded;
                    throw saveError;
                }

                this.ThrowIfCancellationRequested();
                this.syncClient.RegisterSyncEnd(syncItem);

                //Mark the download as complete.
                AttachmentAdapter.UpdateDownloadStatus(this.stateInfo.getGlobalContext()
                        ,this.raInfo.getInternalAttachmentID(), 2);

                //Mark the objects as completed.
                this.SetSyncResultTo(SyncObjectResult.RESULT_OK);
                this.SetPerformCompleted();
            }catch (CommunicationOfflineException offlineecx){
                //Offline result.
                this.SetStateToFaulted(2, offlineecx);
            }
            catch (java.util.concurrent.CancellationException cax) {
                // Resets download status to 0 (skipped if no attachment info was loaded), cancels
                // the sync for this item's sync ID, then marks the state cancelled so the loop
                // exits on its next check.
                this.UpdateAttachmentStatus(0);
                this.RemoveDownloadFromSync();
                this.SetPerformCancelled();
            }
            catch (Exception ex) {
                // Any other failure, including a missing attachment row, resets status to 0 and
                // records Integer.MIN_VALUE as the result code.
                this.UpdateAttachmentStatus(0);
                this.SetStateToFaulted(Integer.MIN_VALUE, ex);
            }
        }finally {

            // Runs after every attempt whatever the outcome; the next attempt reuses the same
            // tracking ID.
            ACarewareServiceClient.RemoveTrackingItem(this.trackingID);
            this.EnsureEntityIsConsumed(entity);
        }
    }

    private void RemoveDownloadFromSync(){
        // Uses the sync ID of the current item in SyncStatusInfo.
        SyncAdapter.CancelSyncForInternal(this.stateInfo.getCurrentItem().getSync_id());
    }

    private void ThrowIfCancellationRequested() throws java.util.concurrent.CancellationException {

        // Reads the flag CancelAction sets, turning a cancel from another caller into a
        // CancellationException at the next checkpoint.
        if (this.IsCancelled()){
            throw new java.util.concurrent.CancellationException();
        }
    }

    /**
     * Make sure that the given entity has the content consumed.
     * @param entity the entity who's content needs to be consumed.
     * */
    private void EnsureEntityIsConsumed(HttpEntity entity){

        try {

            // Null-safe, so callers can pass the entity unconditionally; an IOException while
            // draining is only logged and leaves the sync result unchanged.
            if(entity != null) { entity.consumeContent(); }
        } catch (IOException e) {

            Log.e("SyncStateDownloadRecordedState", e.toString());
        }
    }

    private static InputStream GetCorrectInputStream(HttpEntity entity) throws Exception {

        // A null entity yields a null stream rather than an exception.
        if(entity == null) { return null; }

        InputStream inputStream = null;
        //0 = plain, 1 = deflate, 2 = gzip
        int source = 0;

        try{
            inputStream = entity.getContent();

            Header encoding = entity.getContentEncoding();
            // With no Content-Encoding header, source stays 0 and the raw stream is returned. The
            // comparison ignores case, so "GZIP" also matches, and any other value returns the raw
            // stream at once.
            if(encoding != null){
                String encodingValue = encoding.getValue();
                if(String.CASE_INSENSITIVE_ORDER.compare(encodingValue, "deflate") == 0){
                    source = 1;
                }
                else if(String.CASE_INSENSITIVE_ORDER.compare(encodingValue, "gzip") == 0){
                    source = 2;
                }
                else { return inputStream; }
            }

            // Deflate content is wrapped by EntityUtilsWrapper.RawDeflateStream and gzip by
            // GZIPInputStream, which reads the gzip header on construction and can throw
            // IOException here.
            return (source == 1)
                    ? EntityUtilsWrapper.RawDeflateStream(inputStream)
                    : (source == 2)
                        ? new GZIPInputStream(inputStream)
                        : inputStream;
        }
        catch (Exception ex) {
            // Rethrows unchanged, so callers see the original exception type.
            throw ex;
        }
    }

    private void LoadAttachmentInfo() {

        ProductAttachmentInfo item = AttachmentAdapter.GetProductAttachmentInfo(this.stateInfo.getGlobalContext(),
                this.syncItem.getInternalitem_id());

        // Both checks throw NullPointerException with the internal item ID in the message, so
        // raInfo is assigned only when it has the internal attachment ID the status updates need.
        if(item == null){
            throw new NullPointerException("The RecordedAttachmentInfo is not available for " + this.stateInfo.getCurrentItem().getInternalitem_id());
        }
        else if(item.getInternalAttachmentID() == null){
            throw new NullPointerException("The internal id for RecordedAttachmentInfo is not available with the id " + this.syncItem.getInternalitem_id());
        }

        this.raInfo = item;
    }

    private HttpEntity DownloadServiceScheduleAttachment() throws ServiceClientProtocolException, ServiceAuthorizationException, CommunicationOfflineException, ServiceCommunicationException {

        // The request uses the item's employee contract ID plus the product and attachment IDs
        // from raInfo, and carries trackingID so CancelAction can abort it.
        return this.attachmentClient.GetProductAttachment(this.trackingID, this.syncItem.getEmployeeContractID(),
                this.raInfo.getProductID(), this.raInfo.getAttachmentID());
    }

    private void SaveDownloadedServiceScheduleAttachment(InputStream stream) {

        // The writer receives the loaded attachment row together with the stream.
        AttachmentUtils.WriteAttachmentStream(this.stateInfo.getGlobalContext(), stream, this.raInfo);
    }

    private void SetStateToFaulted(int code, Exception ex) {

        // The code goes on the current item before the new SyncObjectResult is built from that
        // item; StartStateAction reads it for the offline check.
        this.stateInfo.getCurrentItem().setResultCode(code);
        this.stateInfo.setSyncResult(new SyncObjectResult(this.stateInfo.getCurrentItem()));
    }

    /**
     * Update the state of the attachment based on the joined recorded attachment item.
     * @param newStatus the new state to set to the attachment.
     * */
    private boolean UpdateAttachmentStatus(int newStatus) {

        // Returns false without touching storage when no attachment info is loaded, such as when
        // LoadAttachmentInfo threw on the first attempt, and also when the status write throws, so
        // this never raises.
        boolean canUpdate = this.raInfo != null && this.raInfo.getInternalAttachmentID() != null;
        if(canUpdate) {
            try {
                AttachmentAdapter.UpdateDownloadStatus(this.stateInfo.getGlobalContext(),
                        this.raInfo.getInternalAttachmentID(), newStatus);
            } catch (Exception ex) {
                canUpdate = false;
            }
        }

        return canUpdate;
    }

    /**
     * Set the result code on the item and status.
     * @param value the result to set to the object.
     * */
    private void SetSyncResultTo(int value) {

        // Writes the code before wrapping, because the new SyncObjectResult is built from the
        // current item.
        this.stateInfo.getCurrentItem().setResultCode(value);
        this.stateInfo.setSyncResult(new SyncObjectResult(this.stateInfo.getCurrentItem()));
    }
}
