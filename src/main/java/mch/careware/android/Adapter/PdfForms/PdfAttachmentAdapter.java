/*
 * Builds names and paths for per-appointment working copies of attachments used by PDF forms. Each
 * overload that takes an Appointment reads its id and hands off to the Integer overload. The full
 * path joins the working directory with the working file name.
 */
package mch.careware.android.Adapter.PdfForms;

import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.Attachment;
import mch.careware.android.Global;
import mch.careware.android.Utils.AttachmentUtils;

/**
 * The class for attachment functionality specific to PDF forms.
 */
public class PdfAttachmentAdapter {

    public static String getWorkingFileNameFor(Appointment appointment, Attachment attachment) {
        return getWorkingFileNameFor(appointment.getAppointment_id(), attachment);
    }

    public static String getWorkingFileNameFor(Integer appointmentId, Attachment attachment) {
        // The appointment id prefix keeps the copies of one attachment apart per appointment, e.g.
        // id 42 and file form.pdf give 42_form.pdf.
        return appointmentId + "_" + AttachmentUtils.GetFileName(attachment);
    }

    public static String GetWorkingDocumentDir() {
        // Lies under the app's private files directory. The trailing slash lets callers append a
        // file name directly, e.g. <filesDir>/WorkingDocument/42_form.pdf.
        return Global.getGlobalApplicationContext().getFilesDir() + "/WorkingDocument/";
    }

    public static String getFullWorkingFileNameFor(Appointment appointment, Attachment attachment) {
        return getFullWorkingFileNameFor(appointment.getAppointment_id(), attachment);
    }

    public static String getFullWorkingFileNameFor(Integer appointmentId, Attachment attachment) {
        return GetWorkingDocumentDir() + getWorkingFileNameFor(appointmentId, attachment);
    }

}
