/*
 * Empties the local tables of working data. By default it does so only when nothing is waiting to
 * go out: TBLSYNC must report empty or not pending, and the attachment upload queue must give no
 * item. Passing true skips that check. Person rows linked to clients are deleted before TBLCLIENT
 * is cleared, and the run ends by clearing TBLSYNC and RecordedForms and calling
 * LogAdapter.CleanUp.
 */
package mch.careware.android.Adapter;

import mch.careware.android.Attachment.Models.AttachmentUploadQueueModel;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Sync.SyncAdapter;
import mch.careware.android.Utils.LogUtils;

public class CleanUpAdapter {
    public static void CleanUpDatabase() {

        CleanUpDatabase(false);
    }

    public static void CleanUpDatabase(boolean PressedToCleanButton) {

        boolean syncIsEmpty = new SyncAdapter().CheckSyncIsEmptyOrNotPending();
        // Only compared with null below, as a sign that an upload is still queued.
        AttachmentUploadQueueModel queuedUpload = AttachmentQueueAdapter.Dequeue();

        if ((queuedUpload != null || !syncIsEmpty) && !PressedToCleanButton) {

            LogUtils.LogDebug("Could not clean up database, items are still in sync, TBLSYNC: " + (syncIsEmpty ? "Empty" : "Not Empty") + ". TBLATTACHMENTUPLOADQUEUE: " + (queuedUpload != null ? "Not Empty" : "Empty"));

            return;
        }

        DatabaseHelper mDH = DatabaseHelper.getInstance();

        mDH.Clean("TBLITEM");
        mDH.Clean("TBLADDRESS");
        mDH.Clean("TBLAGENDAHASH");
        mDH.Clean("TBLAPPOINTMENTATTACHMENT");
        mDH.Clean("TBLAPPOINTMENTRESOURCE");
        mDH.Clean("TBLATTACHMENTEMAIL");

        // Must run before TBLCLIENT is cleaned, since the subquery reads person ids from that
        // table; once it is empty the subquery matches nothing and these person rows would remain.
        mDH.Delete("TBLPERSON", "person_id IN (SELECT person_id FROM TBLCLIENT)");

        mDH.Clean("TBLCLIENT");
        mDH.Clean("TBLCAREINFORMATION");
        mDH.Clean("TBLCARESCHEDULE");
        mDH.Clean("TBLCLIENTCONTACTPERSON");

        mDH.Clean("TBLCONTACTPERSON");

        mDH.Clean("TBLCONTRACTOR");
        mDH.Clean("TBLCONTRACTOREMAIL");
        mDH.Clean("TBLCONTRACTORPHONENUMBER");
        mDH.Clean("TBLEXTERNALTASK");
        mDH.Clean("TBLEXTERNALTASKADDRESS");
        mDH.Clean("TBLEXTERNALTASKATTACHMENT");
        mDH.Clean("TBLEXTERNALTASKCOMMENT");
        mDH.Clean("TBLEXTERNALTASKINQUIRER");
        mDH.Clean("TBLEXTERNALTASKSYNCDTO");

        mDH.Clean("TBLLOCATION");
        mDH.Clean("TBLLOCATIONADDRESS");
        mDH.Clean("TBLLOCATIONCONTACTPERSON");
        mDH.Clean("TBLLOCATIONHOURS");
        mDH.Clean("TBLLOCATIONINFOVALUE");
        mDH.Clean("TBLLOCATIONROOM");

        mDH.Clean("TBLMESSAGE");

        mDH.Clean("TBLNOTE");

        mDH.Clean("TBLRECORDED");
        mDH.Clean("TBLRECORDEDAPPOINTMENTRESOURCE");
        mDH.Clean("TBLRECORDEDATTACHMENT");
        mDH.Clean("TBLRECORDEDBARCODE");
        mDH.Clean("TBLRECORDEDEXPENSE");
        mDH.Clean("TBLRECORDEDEXPENSEADDRESS");

        mDH.Clean("TBLSCHEDULE");
        mDH.Clean("TBLSCHEDULELOCATIONROOM");

        mDH.Clean("TBLSERVICECONTRACTATTACHMENT");
        mDH.Clean("TBLSERVICESCHEDULE");
        mDH.Clean("TBLSERVICESCHEDULEATTACHMENT");
        mDH.Clean("TBLSERVICESCHEDULEMOMENT");

        mDH.Clean("TBLZOP");

        mDH.Clean("TBLZOPPRODUCT");

        // When the button path skipped the pending check, any sync items still queued are
        // discarded here too.
        mDH.Clean("TBLSYNC");
        mDH.Clean("RecordedForms");

        LogAdapter.CleanUp(1);
    }
}
