/*
 * Queues downloads for attachments listed in a JSON array, meant to run as a Runnable on a worker.
 * For each entry it maps the server attachment id to a local item, checks whether the file is
 * missing or still a placeholder, and if so marks it and adds a sync action chosen by the
 * attachment's type. The lock is static, so runs from different instances do not interleave their
 * checks and queueing.
 */
package mch.careware.android.Data;

import java.util.UUID;

import mch.careware.android.Adapter.AttachmentAdapter;
import mch.careware.android.Classes.Attachments.AttachmentType;
import mch.careware.android.Global;
import mch.careware.android.Sync.SyncAdapter;
import mch.careware.android.Utils.AttachmentUtils;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutomaticDownloader implements Runnable{

    private Global context;
    private JSONArray attachments;
    private static final Object lockObject = new Object();

    public AutomaticDownloader(JSONArray attachments) {
            context = Global.getGlobalApplicationContext();
            this.attachments = attachments;
    }


    @Override
    public void run() {

        synchronized(lockObject)
        {
            JSONObject attObject;
            int syncAction;

            for(int i = 0; i < attachments.length(); i++)
            {
                // Errors are caught per entry, so a malformed id or missing field skips only that
                // attachment and the loop goes on.
                try {

                    attObject = attachments.getJSONObject(i);

                    // UUID.fromString throws on a malformed id; that lands in the catch below.
                    UUID attachmentId = UUID.fromString(JSONUtils.getString(attObject,"AttachmentID"));
                    String extension = JSONUtils.getString(attObject,"Extension");

                    long internalItemId = AttachmentAdapter.getInternalItemIdForAttachmentId(context, attachmentId);

                    // Zero means no local item matches this attachment, so there is nothing to
                    // download into.
                    if (internalItemId == 0)
                    {
                        continue;
                    }

                    // Download when the file is missing or only a placeholder (status 0)
                    if (!(AttachmentUtils.AttachmentExists(context, attachmentId.toString() + "." + extension) == true)
                            || AttachmentAdapter.GetAttachment(context, internalItemId).getDownloadStatus() == 0)
                    {

                        // Skips items already in the sync queue so one attachment is not queued
                        // twice.
                        if (new SyncAdapter().IsItemInQueueStatus(internalItemId))
                        {
                            continue;
                        }

                        UUID mobileAttachmentId = AttachmentAdapter.getInternalAttachmentItemIdForAttachmentId(context, attachmentId);

                        if (mobileAttachmentId.equals(new UUID(0, 0)))
                        {
                            continue;
                        }

                        AttachmentType type = AttachmentAdapter.DetermineAttachmentTypeByMobileAttachmentId(context, mobileAttachmentId);
                        syncAction = DetermineAttachmentDownloadSyncAction(type);

                        // Only types mapped to a positive code are queued; other types get -1 and
                        // are left alone.
                        if (syncAction > 0)
                        {
                            // Status is set to 1 before queueing, so the placeholder test (status
                            // 0) no longer matches on later passes.
                            AttachmentAdapter.UpdateDownloadStatus(context, attachmentId, 1);
                            new SyncAdapter(context).AddAttachmentAction(internalItemId, syncAction);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Maps each attachment type to the sync action code its download uses; any type not listed
     * returns -1.
     */
    private static int DetermineAttachmentDownloadSyncAction(AttachmentType type)
    {
        switch(type)
        {
            case Registration:
                return 15;
            case Appointment:
                return 19;
            case ServiceSchedule:
                return 17;
            case ExternalTask:
                return 27;
            case Product:
                return 18;
            case ServiceContract:
                return 32;
            default:
                return -1;
        }
    }

}
