/*
 * Collects the attachments of one day's appointments for the current employee contract and hands
 * them to an AutomaticDownloader running on a new background thread. downloadDate looks up the
 * appointments and gathers each attachment's server identifier and extension into JSON objects. It
 * then passes the resulting array to the downloader; downloadToday does this for the current date.
 */
package mch.careware.android.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import mch.careware.android.Adapter.AppointmentAdapter;
import mch.careware.android.Adapter.AttachmentAdapter;
import mch.careware.android.Classes.Attachment;
import mch.careware.android.Classes.DayItem;
import mch.careware.android.Data.AutomaticDownloader;
import mch.careware.android.Extensions.ArgumentNullException;
import mch.careware.android.Global;
import mch.careware.android.Utils.Date.DateTime;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutomaticDownloadHelper {
    public static void downloadToday()
    {
        Date todayDate = DateTime.Today();
        downloadDate(todayDate);
    }

    /**
     * Throws ArgumentNullException for a null date. The method returns as soon as the thread has
     * started, so the download runs asynchronously; a day without attachments still starts a
     * thread with an empty array.
     */
    public static void downloadDate(Date date)
    {
        if (date == null) {
            throw new ArgumentNullException("date");
        }

        Global globalContext = Global.getGlobalApplicationContext();

        Integer employeeContractId = globalContext.getEmployeeContractID();
        List<DayItem> appointments;

        appointments = AppointmentAdapter.getAppointments(Global.getGlobalApplicationContext(),
                date,
                employeeContractId,
                1);

        Collection<JSONObject> items = new ArrayList<>();

        for(int i = 0; i < appointments.size(); i++)
        {
            DayItem appointment = appointments.get(i);
            long appointmentId = appointment.getInternalItemID();
            List<Attachment> currentAttachments;

            currentAttachments = AttachmentAdapter.GetAppointmentAttachments(globalContext, appointmentId);

            for(int j = 0; j < currentAttachments.size(); j++)
            {
                Attachment currentAttachment = currentAttachments.get(j);
                UUID serverAttachmentId = currentAttachment.getIdentifier();
                String extension = currentAttachment.getExtension();

                // Each entry looks like {"AttachmentID": "<uuid>", "Extension": "pdf"}, and
                // String.valueOf turns a null extension into the text "null". An attachment whose
                // entry throws, such as one with a null identifier, is skipped, so the remaining
                // attachments are still collected.
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("AttachmentID", serverAttachmentId.toString());
                    jsonObject.put("Extension", String.valueOf(extension));
                    items.add(jsonObject);
                } catch (Exception e)
                {
                    e.toString();
                }
            }
        }

        JSONArray jsonArray = new JSONArray(items);

        AutomaticDownloader automaticDownloader = new AutomaticDownloader(jsonArray);
        Thread downloaderThread = new Thread(automaticDownloader);
        downloaderThread.start();
    }
}
