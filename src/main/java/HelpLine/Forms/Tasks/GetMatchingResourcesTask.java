/*
 * Works out which resource of an appointment a form belongs to, and either hands that resource to
 * the form view or asks the user to pick one. In the background the appointment is loaded and its
 * service-contract and service-schedule-moment resources are kept when their linked forms include
 * formId. When nothing matches, the first resource is used instead. One candidate is stored
 * directly; several are turned into option view models. onPostExecute then reads these fields on
 * the UI thread and calls the matching view method.
 */
package HelpLine.Forms.Tasks;

import HelpLine.Forms.ViewModels.ResourceOptionViewModel;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mch.careware.android.Adapter.AppointmentAdapter;
import mch.careware.android.Adapter.Forms.FormReadAdapter;
import mch.careware.android.Adapter.ProductAdapter;
import mch.careware.android.Adapter.ServiceScheduleAdapter;
import mch.careware.android.Adapter.TeamAdapter;
import mch.careware.android.Adapter.ZopAdapter;
import mch.careware.android.Adapter.ZopProductAdapter;
import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.AppointmentResource;
import mch.careware.android.Classes.Product;
import mch.careware.android.Classes.ServiceSchedule;
import mch.careware.android.Classes.Team;
import mch.careware.android.Classes.Zop;
import mch.careware.android.Classes.ZopProduct;
import mch.careware.android.Extensions.ProgressDialogAsyncTask;
import mch.careware.android.Gui.Forms.FormsView;
import mch.careware.android.R;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.ViewModels.Forms.InternalFormModel;

public class GetMatchingResourcesTask extends ProgressDialogAsyncTask {

    /**
     * Held weakly so the task does not keep the view alive; each phase re-reads it and returns
     * early when it is gone or finalizing.
     */
    private WeakReference<FormsView> formViewWeakReference;
    private long internalAppointmentId;
    private UUID formId;
    /**
     * Filled only when two or more candidates exist; an entry is added only when every lookup its
     * builder makes succeeds, so it can end up shorter than possibleAppointmentResources.
     */
    private List<ResourceOptionViewModel> possibleResourceOptions;
    private List<AppointmentResource> possibleAppointmentResources;
    /**
     * Set only when exactly one candidate was found; onPostExecute checks it before the option
     * list, so it takes precedence.
     */
    private AppointmentResource onlyAppointmentResource;

    public GetMatchingResourcesTask(FormsView formView, long internalAppointmentId, UUID formId) {
        this.formViewWeakReference = new WeakReference<>(formView);
        this.internalAppointmentId = internalAppointmentId;
        this.formId = formId;
    }

    @Override
    protected void onPreExecute() {
        if (formViewWeakReference == null) return;
        FormsView formView = formViewWeakReference.get();
        if (ViewIsNullOrFinalizing(formView)) return;

        ShowProcessDialog(formView, formView.getString(R.string.process_moment));

        LogUtils.LogDebug("[GetMatchingResourcesTask][onPreExecute] Start retrieving possible matching Appointment Resources");
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (formViewWeakReference == null) return null;
        FormsView formView = formViewWeakReference.get();
        if (ViewIsNullOrFinalizing(formView)) return null;

        LogUtils.LogDebug("[GetMatchingResourcesTask][doInBackground] Retrieving the appointment");
        Appointment appointment = getAppointment(formView);
        // With no appointment every result field stays null, so onPostExecute only dismisses the
        // dialog.
        if (appointment == null) {
            LogUtils.LogDebug("[GetMatchingResourcesTask][doInBackground] Appointment was not found");
            return null;
        }

        LogUtils.LogDebug("[GetMatchingResourcesTask][doInBackground] Finding resource matching the formId: " + formId);
        possibleAppointmentResources = findResourcesMatchingForm(appointment);
        // The list can be empty only when the appointment has no resources at all, because
        // otherwise the fallback adds the first resource.
        if (possibleAppointmentResources == null || possibleAppointmentResources.size() == 0) {
            LogUtils.LogDebug("[GetMatchingResourcesTask][doInBackground] No matching resource was found");
            return null;
        }

        // A single candidate needs no option building and no lookups of products or teams.
        if (possibleAppointmentResources.size() == 1) {
            LogUtils.LogDebug("[GetMatchingResourcesTask][doInBackground] Only one matching appointment resource found, no need to show user an option");
            //Only one matching appointment resource found, no need to show user an option
            onlyAppointmentResource = possibleAppointmentResources.get(0);
            return null;
        }

        LogUtils.LogDebug("[GetMatchingResourcesTask][doInBackground] Multiple possible appointment resources found, creating resource options");

        //Multiple possible resource options found, have the user choose one
        createResourceOptions(formView);

        return null;
    }

    private Appointment getAppointment(Context context) {
        return AppointmentAdapter.getAppointment(context, internalAppointmentId);
    }

    /**
     * Each resource of type 3 or 11 is added once at most, when one of its forms has formId.
     * Resources of other types never match but can still be the fallback. For example, resources
     * [type 5, type 3 without the form] give no match, so the result is [the type 5 resource].
     */
    private List<AppointmentResource> findResourcesMatchingForm(Appointment appointment) {
        List<AppointmentResource> matchingAppointmentResources = new ArrayList<>(0);
        List<AppointmentResource> resources = appointment.getAppointmentResources();

        if (resources == null) return matchingAppointmentResources;

        for (AppointmentResource appointmentResource : resources) {
            switch (appointmentResource.getResourceType()) {
                case 3: // service contract
                    findMatchingForm(matchingAppointmentResources, appointmentResource, FormReadAdapter.GetServiceServiceContractForms(appointmentResource.getResource_id()));
                    break;
                case 11: // service schedule moment
                    findMatchingForm(matchingAppointmentResources, appointmentResource, FormReadAdapter.GetServiceScheduleMomentForms(appointmentResource.getResource_id()));
                    break;
            }
        }

        // Fall back to the first resource when none has a matching form
        if (resources.size() > 0 && matchingAppointmentResources.size() == 0)
            matchingAppointmentResources.add(resources.get(0));

        return matchingAppointmentResources;
    }

    /**
     * Stops at the first form whose id equals formId, so a resource with the same form listed
     * twice is still added only once; forms with a null id are ignored.
     */
    private void findMatchingForm(List<AppointmentResource> listToUpdate, AppointmentResource appointmentResource, List<InternalFormModel> internalFormList) {
        if (internalFormList == null || internalFormList.size() <= 0) return;
        for (InternalFormModel internalFormModel : internalFormList) {
            if (internalFormModel.getId() == null) continue;
            if (internalFormModel.getId().equals(formId)) {
                listToUpdate.add(appointmentResource);
                return;
            }
        }
    }

    /**
     * Runs in the background, so all database lookups stay off the UI thread. Resources of any
     * other type get no option.
     */
    private void createResourceOptions(Context context) {
        if (possibleAppointmentResources == null) return;

        possibleResourceOptions = new ArrayList<>(possibleAppointmentResources.size());
        for (AppointmentResource appointmentResource : possibleAppointmentResources) {
            switch (appointmentResource.getResourceType()) {
                case 3: // service contract
                    createServiceContractResourceOption(context, appointmentResource);
                    break;
                case 11: // service schedule moment
                    createServiceScheduleMomentResourceOption(context, appointmentResource);
                    break;
            }
        }
    }

    /**
     * Follows zop product, then zop, then product; if any of these is missing, no option is built.
     * The team is optional and only adds a sub item. For example, mnemonic "ABC" and name "Care"
     * give the title "ABC | Care".
     */
    private void createServiceContractResourceOption(Context context, AppointmentResource appointmentResource) {
        LogUtils.LogDebug("[GetMatchingResourcesTask][createServiceContractResourceOption] Getting ResourceOptionViewModel for Service Contract");
        ZopProduct zopProduct = ZopProductAdapter.getZopProduct(context, appointmentResource.getResource_id());
        if (zopProduct == null) return;
        Zop zop = ZopAdapter.getZop(context, zopProduct.getZopID());
        if (zop == null) return;
        Product product = ProductAdapter.getClientProduct(context, zopProduct.getProductID());
        if (product == null) return;
        Team team = TeamAdapter.getTeam(zop.getTeamID(), context);

        ResourceOptionViewModel resourceOptionViewModel = new ResourceOptionViewModel();
        resourceOptionViewModel.Title = product.getMnemonic() + " | " + product.getName();
        resourceOptionViewModel.Resource = appointmentResource;
        if (team != null) resourceOptionViewModel.SubItems.add(team.getMnemonic() + " | " + team.getName());

        possibleResourceOptions.add(resourceOptionViewModel);
    }

    private void createServiceScheduleMomentResourceOption(Context context, AppointmentResource appointmentResource) {
        LogUtils.LogDebug("[GetMatchingResourcesTask][createServiceScheduleMomentResourceOption] Getting ResourceOptionViewModel for Service Schedule");
        ServiceSchedule serviceSchedule = ServiceScheduleAdapter.getServiceScheduleFromMoment(context,
                appointmentResource.getResource_id());
        if (serviceSchedule == null) return;

        // The service id takes priority; the zop product path is tried only when there is no
        // service id, and neither path leaves the product null only when its lookup fails.
        Product product = null;
        if (serviceSchedule.getServiceId() != null) {
            product = ProductAdapter.getClientProduct(context, serviceSchedule.getServiceId());
        } else if (serviceSchedule.getZopproductID() != null) {
            ZopProduct zopProduct = ZopProductAdapter.getZopProduct(context, serviceSchedule.getZopproductID());
            if (zopProduct != null) product = ProductAdapter.getClientProduct(context, zopProduct.getProductID());
        }

        if (product == null) return;
        Team team = TeamAdapter.getTeam(serviceSchedule.getTeamID(), context);

        ResourceOptionViewModel resourceOptionViewModel = new ResourceOptionViewModel();
        resourceOptionViewModel.Title = product.getMnemonic() + " | " + product.getName();
        resourceOptionViewModel.Resource = appointmentResource;
        if (team != null) resourceOptionViewModel.SubItems.add(team.getMnemonic() + " | " + team.getName());
        // The reference line is added after the team line, and only when the number holds
        // something other than whitespace.
        if (!StringUtils.IsNullOrWhiteSpace(serviceSchedule.getReferenceNumber())) {
            resourceOptionViewModel.SubItems.add(context.getString(R.string.reference_number_header) + ": " + serviceSchedule.getReferenceNumber());
        }

        possibleResourceOptions.add(resourceOptionViewModel);
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The dialog is dismissed before the view checks, so it is also dismissed when the view is
        // gone.
        DismissDialog();

        if (formViewWeakReference == null) return;
        FormsView formsView = formViewWeakReference.get();
        if (ViewIsNullOrFinalizing(formsView)) return;

        if (onlyAppointmentResource != null) {
            LogUtils.LogDebug("[GetMatchingResourcesTask][onPostExecute] Setting the only matching appointment resource.");
            formsView.setMatchingProXAppointmentResource(onlyAppointmentResource);
            return;
        }

        // A chooser is shown only for two or more built options; zero or one option leaves the
        // view unchanged.
        if (possibleResourceOptions == null || possibleResourceOptions.size() <= 1) return;
        LogUtils.LogDebug("[GetMatchingResourcesTask][onPostExecute] Requesting user to choose correct appointment resource.");
        formsView.requestChooseProXRegistration(possibleResourceOptions);
    }

    @Override
    protected void finalize() throws Throwable {
        // Clearing the reference here means any later phase finds the field null and returns
        // early.
        if (formViewWeakReference != null)
            formViewWeakReference.clear();

        formViewWeakReference = null;
        super.finalize();
    }
}
