/*
 * Decides whether an appointment's PDF attachments should be filled in through the form flow, and
 * prepares the Intent that opens one in frmPDFEditor. The feature switch is read once from
 * configuration and cached for the process. AppointmentShouldShowInFlowAsync combines that switch
 * with the appointment's recorded and attached files and with isProductInPdfFlow. That method
 * walks the appointment's resources to a product, client product or office task that carries the
 * in-flow-form mark. MakeIntent hands the editor its models through ObjectCache and puts only the
 * returned integer handles in the Intent extras.
 */
package mch.careware.android.Utils;

import HelpLine.pdf.documents.PdfDocumentFactory;
import HelpLine.pdf.infrastructure.generic.ObjectCache;
import HelpLine.pdf.infrastructure.models.FormModel;
import HelpLine.pdf.radaee.documents.RadaeePdfDocument;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.Adapter.AppointmentAdapter;
import mch.careware.android.Adapter.AttachmentAdapter;
import mch.careware.android.Adapter.CarescheduleAdapter;
import mch.careware.android.Adapter.ConfigAdapter;
import mch.careware.android.Adapter.OfficeTaskAdapter;
import mch.careware.android.Adapter.PdfForms.PdfAttachmentAdapter;
import mch.careware.android.Adapter.ProductAdapter;
import mch.careware.android.Adapter.ServiceScheduleAdapter;
import mch.careware.android.Adapter.ZopProductAdapter;
import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.AppointmentResource;
import mch.careware.android.Classes.Attachment;
import mch.careware.android.Classes.Careschedule;
import mch.careware.android.Classes.ClientProduct;
import mch.careware.android.Classes.OfficeTask;
import mch.careware.android.Classes.Product;
import mch.careware.android.Classes.ServiceSchedule;
import mch.careware.android.Classes.ZopProduct;
import mch.careware.android.Global;
import mch.careware.android.Gui.Pdf.AppointmentMetaData;
import mch.careware.android.Gui.Pdf.frmPDFEditor;

public class PdfHelper {


    /**
     * Null until the first RetrievePdfIsEnabled call; after that it holds the cached value, which
     * nothing in this class resets.
     */
    private static Boolean _pdfEnabled;

    private static boolean RetrievePdfIsEnabled(){
        if (_pdfEnabled == null)
            _pdfEnabled = new ConfigAdapter().getConfigurationValueBoolean("C210");

        return _pdfEnabled;
    }

    /**
     * The order of checks matters. The switch comes first, then any recorded PDF returns false,
     * with extensions compared case-insensitively so "PDF" counts. Only after that does a manual
     * request return true without looking at products. An automatic request also needs a product
     * in the flow and at least one PDF among the appointment's own attachments. For example, no
     * recorded PDF, a product in the flow and a PDF attachment give true.
     */
    public static boolean AppointmentShouldShowInFlowAsync(Context context, long appointmentId, boolean isManualRequest){
        if(!RetrievePdfIsEnabled()) return false;

        List<Attachment> attachments = AttachmentAdapter.GetRecordedAttachments(context, appointmentId);
        for(Attachment a : attachments){
            if (a.getExtension().toLowerCase().equals("pdf")) return false;
        }
        if(isManualRequest) return true;

        Appointment appointment = AppointmentAdapter.getAppointment(context, appointmentId);
        if(!isProductInPdfFlow(appointment)) return false;

        // Reuses the variable for the appointment's own attachments, a separate list from the
        // recorded attachments checked above.
        attachments = AttachmentAdapter.GetAppointmentAttachments(context, appointmentId);
        for(Attachment a : attachments){
            if (a.getExtension().toLowerCase().equals("pdf")) return true;
        }

        return false;
    }


    /**
     * Returns true as soon as any resource leads to something marked in the flow. A null
     * appointment, a null resource list or no match gives false.
     */
    public static boolean isProductInPdfFlow(Appointment appointment){
        if (appointment == null){
            return false;
        }

        List<AppointmentResource> resources = appointment.getAppointmentResources();
        if (resources == null){
            return false;
        }

        for (AppointmentResource ar : resources){
            ZopProduct zopProduct = null;
            // For appointment type 8 the resource id names a care schedule, whose ZopProduct is
            // checked below.
            if (appointment.getAppointmenttype_id() == 8)
            {
                Careschedule careschedule = CarescheduleAdapter.getCareschedule(Global.getGlobalApplicationContext(), ar.getResource_id());
                if (careschedule != null)
                    zopProduct = careschedule.getZopproduct();
            }
            else if (appointment.getAppointmenttype_id() == 11)
            {
                // For type 11 the resource id is a service-schedule moment. A client product for
                // its service decides that resource on its own: true if it is in the flow,
                // otherwise the loop skips to the next resource. Without a client product, an
                // office task for the service may return true. Failing that, the code falls
                // through to the ZopProduct linked to the moment.
                ServiceSchedule s = ServiceScheduleAdapter.getServiceScheduleFromMoment(Global.getGlobalApplicationContext(), ar.getResource_id());
                if (s != null && s.getServiceId()!= null){
                    ClientProduct clientProduct = ProductAdapter.getClientProduct(Global.getGlobalApplicationContext(),s.getServiceId());
                    if (clientProduct != null){
                        if(clientProduct.isInFlowForm())
                            return true;
                        continue;
                    }
                    else{
                        if (clientProduct == null){
                            OfficeTask officeTask = OfficeTaskAdapter.getOfficeTaskByProductId(s.getServiceId());
                            if (officeTask != null){
                                if (officeTask.isInFlowForm())
                                    return true;
                            }
                        }
                    }
                }
                // Also reached when the schedule or its service id is missing.
                Integer zopProductId = ServiceScheduleAdapter.getZopproductFromServiceScheduleMomentID(Global.getGlobalApplicationContext(), ar.getResource_id());
                zopProduct = ZopProductAdapter.getZopProduct(Global.getGlobalApplicationContext(), zopProductId);
            }
            else
            {
                // Any other appointment type uses the resource id directly as a ZopProduct id.
                zopProduct = ZopProductAdapter.getZopProduct(Global.getGlobalApplicationContext(), ar.getResource_id());
            }

            // A resource with no ZopProduct or no Product is skipped; it does not end the search.
            if (zopProduct == null){
                continue;
            }

            Product product = zopProduct.getProduct();

            if (product == null){
                continue;
            }

            if (product.isInFlowForm()){
                return true;
            }
        }

        return false;

    }

    /**
     * Keeps only attachments whose extension is pdf in any letter case, in the order the adapter
     * returns them. An empty list means there are none.
     */
    public static List<Attachment> GetPdfsForAppointment(Context context, long appointmentid){
        List<Attachment> attachments = AttachmentAdapter.GetAppointmentAttachments(context, appointmentid);
        List<Attachment> pdfs = new ArrayList<Attachment>();

        for(Attachment a : attachments){
            if (a.getExtension().toLowerCase().equals("pdf")) pdfs.add(a);
        }

        return pdfs;
    }

    /**
     * The original name and directory point at the stored attachment; the working name and
     * directory come from PdfAttachmentAdapter for this appointment and attachment. The FormModel
     * also gets a display name made of file name, dot and extension, so report and pdf give
     * report.pdf.
     */
    public static Intent MakeIntent(Activity activity, Attachment attachment, Appointment appointment, int documentIndex){
        String originalFileName = AttachmentUtils.GetFileName(attachment);
        String originalDirectory = AttachmentUtils.GetAttachmentDir();

        String workingFileName = PdfAttachmentAdapter.getWorkingFileNameFor(appointment, attachment);
        String workingDirectory = PdfAttachmentAdapter.GetWorkingDocumentDir();

        // Each push returns an integer key for the cached object. These keys, not the objects,
        // travel in the Intent under the extra names set below, so whatever reads the Intent looks
        // them up by those names.
        int modelId = ObjectCache.push(new FormModel(originalFileName, originalDirectory, workingFileName, workingDirectory, attachment.getFileName() + "." + attachment.getExtension(), appointment.getInternalitem_id()));
        int pdfId = ObjectCache.push(DocumentModelFactory.buildDocumentModel(activity, documentIndex, appointment.getInternalitem_id()));
        // documentIndex goes to both the document model and the metadata; the metadata's second
        // argument is fixed at 0.
        int metaDataId = ObjectCache.push(new AppointmentMetaData(documentIndex, 0, appointment.getInternalitem_id()));

        PdfDocumentFactory.registerDocumentType(RadaeePdfDocument.class, "Radaee");

        // Built from the application context; the activity argument is only used to build the
        // document model.
        Intent intent = new Intent(Global.getGlobalApplicationContext(), frmPDFEditor.class);
        intent.putExtra("ActivityBase_Model", modelId);
        intent.putExtra("PDFDocumentModel", pdfId);
        intent.putExtra("PDFDocumentModelMetaData", metaDataId);

        return intent;
    }
}
