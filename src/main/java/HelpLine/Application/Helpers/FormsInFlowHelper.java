package HelpLine.Application.Helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import HelpLine.Forms.FormFileUtils;
import HelpLine.Forms.ViewModels.FormInFlowViewModel;
import mch.careware.android.Adapter.Forms.FormReadAdapter;
import mch.careware.android.Classes.Attachment;
import mch.careware.android.Global;
import mch.careware.android.Utils.PdfHelper;
import mch.careware.android.ViewModels.Forms.InternalFormModel;

/**
 * The forms offered in the flow of an appointment (by its internal item id): the pdf forms of the
 * appointment when its product is in the pdf flow, and the dynamic forms of the appointment when its
 * product has product_in_flow_form set.
 */
public final class FormsInFlowHelper {

    /**
     * The options sorted by title; empty when there are none.
     */
    public static List<FormInFlowViewModel> GetFormsInFlowOptions(long internalItemId) {
        List<FormInFlowViewModel> options = new ArrayList<>();
        Global global = Global.getGlobalApplicationContext();

        if (PdfHelper.AppointmentShouldShowInFlowAsync(global, internalItemId, false)) {
            for (Attachment pdf : PdfHelper.GetPdfsForAppointment(global, internalItemId)) {
                options.add(new FormInFlowViewModel(pdf));
            }
        }

        if (FormReadAdapter.AppointmentProductHasFormInFlowAsync(internalItemId)) {
            for (InternalFormModel form : FormReadAdapter.GetAppointmentForms(internalItemId)) {
                options.add(new FormInFlowViewModel(form));
            }
        }

        Collections.sort(options);
        return options;
    }

    public static boolean ShouldShowFormInFlow(long internalItemId) {
        return !GetFormsInFlowOptions(internalItemId).isEmpty();
    }

    /**
     * The form of the appointment that was saved as a working document and not finished yet, or
     * null. The working file is found by the same "_<contract>_<appointment>" suffix that FormsView
     * saves it with.
     */
    public static InternalFormModel GetCurrentWorkingForm(long internalItemId, int appointmentId) {
        Integer contractId = Global.getGlobalApplicationContext().getEmployeeContractID();
        String postFix = "_" + (contractId != null ? Integer.toString(contractId) : "0") + "_" + appointmentId;

        for (InternalFormModel form : FormReadAdapter.GetAppointmentForms(internalItemId)) {
            if (form.getId() != null && FormFileUtils.HasTempFile(form.getId(), postFix))
                return form;
        }
        return null;
    }
}
