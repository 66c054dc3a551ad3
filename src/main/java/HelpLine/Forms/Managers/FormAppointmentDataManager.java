/*
 * Builds the form data view model for one appointment by reading it through the local adapters and
 * flattening it into the view-model objects that forms bind against. LoadAppointmentData assembles
 * everything: it normalizes the appointment's recorded times and status code, then fills the
 * appointment, activities, recorded time, client and contacts, employee, products, barcodes and
 * contractors in turn. Each of these steps is a private Add or Map helper that writes into the
 * shared result. Those helpers return early and leave their section unset or empty when a source
 * is missing, so consumers must tolerate null or empty sections. Small static formatters join
 * names, phone numbers and e-mail addresses and turn date pairs into minute strings, while
 * IsRecordedEndRelatedScope separately tells callers whether a data-scope path points at recorded
 * or appointment-status data.
 */
package HelpLine.Forms.Managers;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import mch.careware.android.Adapter.ActivityAdapter;
import mch.careware.android.Adapter.AppointmentAdapter;
import mch.careware.android.Adapter.AppointmentStatusAdapter;
import mch.careware.android.Adapter.BarcodeAdapter;
import mch.careware.android.Adapter.ClientAdapter;
import mch.careware.android.Adapter.ContractorReadAdapter;
import mch.careware.android.Adapter.OfficeTaskAdapter;
import mch.careware.android.Adapter.ProductAdapter;
import mch.careware.android.Adapter.ResourceTypeAdapter;
import mch.careware.android.Adapter.ServiceScheduleAdapter;
import mch.careware.android.Adapter.TeamAdapter;
import mch.careware.android.Adapter.ZopAdapter;
import mch.careware.android.Adapter.ZopProductAdapter;
import mch.careware.android.Classes.Activity;
import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.AppointmentResource;
import mch.careware.android.Classes.AppointmentStatus;
import mch.careware.android.Classes.BarcodeTag;
import mch.careware.android.Classes.ClientProduct;
import mch.careware.android.Classes.ContactPerson;
import mch.careware.android.Classes.Contractors.Contractor;
import mch.careware.android.Classes.Contractors.ContractorBasicViewModel;
import mch.careware.android.Classes.Contractors.ContractorEmail;
import mch.careware.android.Classes.Contractors.ContractorPhoneNumber;
import mch.careware.android.Classes.Contractors.ContractorViewModel;
import mch.careware.android.Classes.Employee;
import mch.careware.android.Classes.InternalClient;
import mch.careware.android.Classes.OfficeTask;
import mch.careware.android.Classes.Recorded;
import mch.careware.android.Classes.RecordedBarcode;
import mch.careware.android.Classes.ServiceSchedule;
import mch.careware.android.Classes.Team;
import mch.careware.android.Classes.Zop;
import mch.careware.android.Classes.ZopProduct;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.BarcodeHelper;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.ViewModels.Forms.Data.FormActivityViewModel;
import mch.careware.android.ViewModels.Forms.Data.FormAgendaClientViewModel;
import mch.careware.android.ViewModels.Forms.Data.FormAgendaEmployeeViewModel;
import mch.careware.android.ViewModels.Forms.Data.FormAppointmentDataViewModel;
import mch.careware.android.ViewModels.Forms.Data.FormAppointmentProductViewModel;
import mch.careware.android.ViewModels.Forms.Data.FormAppointmentViewModel;
import mch.careware.android.ViewModels.Forms.Data.FormBarcodeViewModel;
import mch.careware.android.ViewModels.Forms.Data.FormContactViewModel;
import mch.careware.android.ViewModels.Forms.Data.FormContractorViewModel;
import mch.careware.android.ViewModels.Forms.Data.FormEmailTypeViewModel;
import mch.careware.android.ViewModels.Forms.Data.FormEmailViewModel;
import mch.careware.android.ViewModels.Forms.Data.FormPhoneNumberTypeViewModel;
import mch.careware.android.ViewModels.Forms.Data.FormPhoneNumberViewModel;
import mch.careware.android.ViewModels.Forms.Data.FormRecordedTeamViewModel;
import mch.careware.android.ViewModels.Forms.Data.FormRecordedViewModel;

/**
 * Class for loading and initialising FormAppointmentadata from different sources
 * Handles the mapping of the view models from the classes
 */
public class FormAppointmentDataManager {

    /**
     * Lowercase prefixes of data-scope expressions that IsRecordedEndRelatedScope treats as
     * related to the recorded end; they must stay lowercase because the input is lowercased before
     * matching.
     */
    private static String[] RecordedEndScopes = new String[] { "{{data.#/appointment/recorded","{{data.#/appointment/appointmentstatus" };

    /**
     * Returns null when the appointment cannot be found, otherwise a view model whose sections may
     * each be null or empty. The appointment object is normalized in place before any mapping, so
     * every helper below sees the same cleaned values.
     */
    static FormAppointmentDataViewModel LoadAppointmentData(Context context, long appointmentid) {
        FormAppointmentDataViewModel vm = new FormAppointmentDataViewModel();

        Appointment appointment = AppointmentAdapter.getAppointment(context, appointmentid);
        if (appointment == null) {
            // no data yet
            return null;
        }

        // ensure datetime min is interpretted as null value
        if (appointment.getRecorded_start() != null && appointment.getRecorded_start().equals(DateTime.MinDate())) {
            // A recorded start equal to DateTime.MinDate() is cleared so later checks, including
            // the one that decides whether a Recorded section is built, treat it as not recorded.
            appointment.setRecorded_start(null);
        }
        // an end equal to the start is interpretted as no recorded end
        if (appointment.getRecorded_start() != null && appointment.getRecorded_end() != null && appointment.getRecorded_start().equals(appointment.getRecorded_end())) {
            // This runs after the MinDate check, so a start cleared there skips it; with start
            // 09:00 and end 09:00 the end becomes null and the recorded Duration later comes out
            // as an empty string.
            appointment.setRecorded_end(null);
        }

        // ensure a Mnemonic has a value
        if (StringUtils.IsNullOrWhiteSpace(appointment.getAppointment_status_code())) {
            // try to retrieve if we can
            AppointmentStatus apptstatus = AppointmentStatusAdapter.getStatus(context, appointment.getAppointmentstatustype_id());
            // The fallback looks the status up by its type id; when no status is found the code
            // stays blank and is mapped as it is.
            if (apptstatus != null) {
                appointment.setAppointment_status_code(apptstatus.getMnemonic());
            }
        }

        /* Appointment */
        vm.Appointment = MapToAppointmentViewModel(appointment);

        /* Activities from the appointment */
        AddAppointmentActivityInformation(vm, appointment.getActivities());

        // The Recorded section exists only when a recorded start survived normalization; otherwise
        // vm.Recorded stays unset.
        if (appointment.getRecorded_start() != null)
        {
            /* Recorded time */
            vm.Recorded = MapToFormRecordedViewModel(context, appointment);
        }

        /* Client/Contacts */
        AddClientInformation(vm, appointment, context);

        /* Employee */
        AddEmployeeInformation(vm, context);

        /* Products */
        AddProductInformation(vm, appointment, context);

        /* Barcode */
        AddBarcodeInformation(vm, appointmentid);

        /* Contractors */
        AddContractorInformation(vm, appointment);

        return vm;
    }

    /**
     * Matching is by prefix and ignores the case of the input, so
     * "{{DATA.#/Appointment/Recorded/End}}" and "{{data.#/appointment/appointmentstatus}}" both
     * return true, while null, empty or whitespace-only scopes return false.
     */
    public static boolean IsRecordedEndRelatedScope(String dataScope)
    {
        // The null check has to come before the toLowerCase call below, which would otherwise
        // throw on a null scope.
        if (dataScope == null || StringUtils.IsNullOrWhiteSpace(dataScope)) {
            return false;
        }

        for (String key:RecordedEndScopes) {
            if (dataScope.toLowerCase().startsWith(key)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Copies the id, planned times and status code; Address joins both address lines with a
     * newline, while the separate line fields keep them apart for forms that lay them out one by
     * one.
     */
    private static FormAppointmentViewModel MapToAppointmentViewModel(Appointment appointment) {
        FormAppointmentViewModel formAppointmentViewModel = new FormAppointmentViewModel();

        formAppointmentViewModel.AppointmentId2 = appointment.getAppointment_id();
        formAppointmentViewModel.AppointmentStart = appointment.getAppointment_start();
        formAppointmentViewModel.AppointmentEnd = appointment.getAppointment_end();
        formAppointmentViewModel.AppointmentStatus = appointment.getAppointment_status_code();

        // generate plain address field
        formAppointmentViewModel.Address = appointment.getAddress_1() + "\n" + appointment.getAddress_2();
        formAppointmentViewModel.AddressFirstLine = appointment.getAddress_1();
        formAppointmentViewModel.AddressSecondLine = appointment.getAddress_2();

        return formAppointmentViewModel;
    }

    /**
     * Writes into vm.Appointment, so it must run after MapToAppointmentViewModel has assigned it.
     * A null activity list leaves Activities unset rather than empty, and the final order comes
     * from FormActivityViewModel's natural ordering, not from the source list.
     */
    private static void AddAppointmentActivityInformation(FormAppointmentDataViewModel vm, List<Activity> activities) {

        /* No activity type for this appointment? */
        if (activities == null) return;

        List<FormActivityViewModel> models = new ArrayList<>();

        /* Map the ActivityTypes to FormActivityViewModels */
        for (Activity activity : activities) {

            FormActivityViewModel formActivityViewModel = new FormActivityViewModel();

            formActivityViewModel.Code = activity.getMnemonic();
            formActivityViewModel.Name = activity.getName();
            formActivityViewModel.Id = activity.getID();

            models.add(formActivityViewModel);
        }

        /* Sort the models */
        Collections.sort(models);

        /* Add to the data */
        vm.Appointment.Activities = models;
    }

    /**
     * Builds one entry per appointment resource in three parallel lists (team, remark,
     * per-resource duration), so index i in each list refers to the same resource even when that
     * resource has no Recorded data. Returns null when there is no recorded start or no resource
     * list.
     */
    private static FormRecordedViewModel MapToFormRecordedViewModel(Context context, Appointment appointment) {

        if (appointment == null || appointment.getRecorded_start() == null) return null;

        List<FormActivityViewModel> activities = new ArrayList<>();
        List<FormRecordedTeamViewModel> teams;
        List<String> remarks;
        List<String> recordeddurationproduct; // list of recorded duration per product

        // Without resources there is nothing to build the per-resource lists from, so the whole
        // Recorded section is dropped rather than returned half filled.
        if(appointment.getAppointmentResources() == null) return null;

        /* Use appointmentResources as source */
        int length = appointment.getAppointmentResources().size();
        teams = new ArrayList<>(length);
        remarks = new ArrayList<>(length);
        recordeddurationproduct = new ArrayList<>(length);

        /* Map the values to ViewModels */
        for (AppointmentResource resource : appointment.getAppointmentResources())
        {
            Recorded recorded = resource.getRecorded();

            /* Create the ViewModels */
            FormRecordedTeamViewModel formRecordedTeamViewModel = new FormRecordedTeamViewModel();

            // A resource without a Recorded, or whose team id matches no team, still contributes
            // an empty team model so the list positions stay aligned.
            if (recorded != null) {

                Team team = TeamAdapter.getTeam(recorded.getTeam_id(), context);
                if (team != null) {
                    formRecordedTeamViewModel.Code = team.getMnemonic();
                    formRecordedTeamViewModel.Name = team.getName();
                }
            }

            /* Populate the lists */
            activities.addAll(GetRecordedActivities(resource, context));
            teams.add(formRecordedTeamViewModel);
            // A null remark is added for resources without a Recorded, for the same alignment
            // reason.
            remarks.add(recorded != null ? recorded.getRecorded_remark() : null);
            // The Recorded overload yields an empty string for a missing Recorded or a span of
            // zero or fewer minutes.
            recordeddurationproduct.add(GetMinutesValue(recorded));
        }

        /* Create the MainRecorded ViewModel */
        FormRecordedViewModel formRecordedViewModel = new FormRecordedViewModel();

        formRecordedViewModel.RecordedStart = appointment.getRecorded_start();
        formRecordedViewModel.RecordedEnd = appointment.getRecorded_end();

        // The total duration uses the appointment-level recorded times, not a sum of the
        // per-resource durations; a null end yields an empty string.
        formRecordedViewModel.Duration = GetMinutesValue(appointment.getRecorded_start(), appointment.getRecorded_end());

        formRecordedViewModel.Teams = teams;
        formRecordedViewModel.Remark = remarks;
        formRecordedViewModel.RecordedDurationProduct = recordeddurationproduct;

        // Activities from all resources were merged above, so an activity recorded on two
        // resources appears twice until GroupAndSortActivities removes the repeat.
        formRecordedViewModel.Activities = GroupAndSortActivities(activities);

        return formRecordedViewModel;
    }

    /**
     * Parses the resource's comma-separated activity id list and looks up each id. For example,
     * "3,5,3,x" gives ids 3 and 5: the second 3 is skipped through activitieIds and "x" fails to
     * parse. Items are not trimmed, so " 5" also fails to parse and is skipped, and ids with no
     * matching activity are dropped.
     */
    private static List<FormActivityViewModel> GetRecordedActivities(AppointmentResource appointmentResource, Context context)
    {
        // get activities
        List<FormActivityViewModel> activities = new ArrayList<>();
        List<Integer> activitieIds = new ArrayList<>();

        if (appointmentResource == null || appointmentResource.getRecorded() == null || StringUtils.IsNullOrWhiteSpace(appointmentResource.getRecorded().getActivityList())) {
            return activities;
        }

        String[] activitylist = appointmentResource.getRecorded().getActivityList().split(",");
        for (String activityid : activitylist)
        {
            Integer id = tryParseInt(activityid);
            if (id == null || activitieIds.contains(id)) continue;

            Activity activity = ActivityAdapter.getActivity(context, id);
            if (activity == null) continue;

            FormActivityViewModel model = new FormActivityViewModel();

            model.Id = id;
            model.Code = activity.getMnemonic();
            model.Name = activity.getName();

            activities.add(model);

            // An id is only remembered once its activity was found, so an unknown id that repeats
            // is looked up again each time.
            activitieIds.add(id);
        }

        return activities;
    }

    /**
     * Duplicate removal relies on FormActivityViewModel's equals through List.contains and keeps
     * the first occurrence; each check scans the result, so the cost grows quadratically with the
     * list size. The order comes from the type's natural ordering.
     */
    private static List<FormActivityViewModel> GroupAndSortActivities(List<FormActivityViewModel> activities) {
        // remove duplicates
        List<FormActivityViewModel> result = new ArrayList<>();
        for (FormActivityViewModel item: activities) {
            if (!result.contains(item)) {
                result.add(item);
            }
        }

        // sort values
        Collections.sort(result);

        return result;
    }

    /**
     * Fills vm.Client and vm.Contacts only when the appointment has a client resource, the client
     * number can be resolved from the internal item id, and the extended client exists; any failed
     * step leaves both unset.
     */
    private static void AddClientInformation(FormAppointmentDataViewModel vm, Appointment appointment, Context context)
    {
        // no client available?
        if (!HasAnyClient(appointment)) {
            return;
        }

        // Gather client information
        Integer clientnumber = AppointmentAdapter.GetClientID(context, appointment.getInternalitem_id());

        if (clientnumber == null) {
            return;
        }

        InternalClient client = ClientAdapter.getClientExtended(clientnumber);

        if (client == null) {
            return;
        }

        // Partner stays null, not empty, when the client has no partner name.
        String partnername = null;
        if (!StringUtils.IsNullOrWhiteSpace(client.PartnerName)) {
            // The four-part FormatName outputs initials, prefix, name, postfix; for example
            // initials "J.", name "Berg", prefix "van den" and an empty postfix give "J. van den
            // Berg".
            partnername = FormatName(client.PartnerInitials, client.PartnerName, client.PartnerNamePrefix, client.PartnerNamePostfix);
        }

        // generate the full data viewmodel
        FormAgendaClientViewModel formClientViewModel = new FormAgendaClientViewModel();

        formClientViewModel.Number = client.Number;
        formClientViewModel.Title = client.Title;
        formClientViewModel.Email = client.Email;
        formClientViewModel.DateOfBirth = client.DateOfBirth;
        formClientViewModel.Gender = MapGender(client.Gender, context);
        formClientViewModel.Initials = client.Initials;
        formClientViewModel.FirstName = client.FirstName;
        formClientViewModel.OwnName = client.OwnName;
        formClientViewModel.OwnNamePrefix = client.OwnNamePrefix;
        formClientViewModel.OwnNamePostfix = client.OwnNamePostfix;
        formClientViewModel.Partner = partnername;
        formClientViewModel.PartnerName = client.PartnerName;
        formClientViewModel.PartnerInitials = client.PartnerInitials;
        formClientViewModel.PartnerNamePrefix = client.PartnerNamePrefix;
        formClientViewModel.PartnerNamePostfix = client.PartnerNamePostfix;
        formClientViewModel.Ssn = client.Ssn;

        // Name1 joins initials and title, and Name2 joins first name and title, with one space
        // between them and blank parts skipped; each becomes "" when both parts are blank.
        formClientViewModel.Name1 = FormatName(client.Initials, client.Title);
        formClientViewModel.Name2 = FormatName(client.FirstName, client.Title);
        formClientViewModel.Phone = client.PhoneNumber;
        formClientViewModel.PhoneWork = client.PhoneNumberWork;
        formClientViewModel.PhoneMobile = client.PhoneNumberMobile;

        // The order is home, mobile, work, the same as for contacts and the employee.
        formClientViewModel.AllPhones = FormatPhoneNumbers(client.PhoneNumber, client.PhoneNumberMobile, client.PhoneNumberWork);

        vm.Client = formClientViewModel;

        // Contacts are requested for today's date, so the list depends on the day the form data is
        // loaded.
        List<ContactPerson> contacts = ClientAdapter.contactPersonInfo(clientnumber, DateTime.Today(), context);

        vm.Contacts = MapFormContactViewModels(contacts);
    }

    /**
     * Returns true as soon as any resource type counts as a client; a null appointment or resource
     * list counts as having no client.
     */
    private static boolean HasAnyClient(Appointment appointment) {

        if (appointment == null || appointment.getAppointmentResources() == null) {
            return false;
        }

        for (AppointmentResource resource: appointment.getAppointmentResources()) {
            if(ResourceTypeAdapter.IsClient(resource.getResourceType())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null for a null input and an empty list for an empty one, so vm.Contacts
     * distinguishes a missing list from an empty one.
     */
    private static List<FormContactViewModel> MapFormContactViewModels(List<ContactPerson> contacts)
    {
        if (contacts == null) return null;

        List<FormContactViewModel> result = new ArrayList<>(contacts.size());

        for (ContactPerson contact: contacts) {
            FormContactViewModel vm = new FormContactViewModel();

            // The contact's display name is taken from its title field.
            vm.Name = contact.getTitle();
            vm.Type = contact.getContactTypeName();
            vm.Email = contact.getEmail();
            vm.Phone = contact.getPhoneNumber();
            vm.MobilePhone = contact.getPhoneNumberMobile();
            vm.WorkPhone = contact.getPhoneNumberWork();
            vm.AllPhone = FormatPhoneNumbers(contact.getPhoneNumber(), contact.getPhoneNumberMobile(), contact.getPhoneNumberWork());

            result.add(vm);
        }

        return result;
    }

    /**
     * Uses the employee held by the Global application context, not anything on the appointment,
     * so the section reflects that employee at load time; it stays unset when there is no Global
     * context or employee.
     */
    private static void AddEmployeeInformation(FormAppointmentDataViewModel vm, Context context)
    {
        Global global = Global.getGlobalApplicationContext();

        if (global == null || global.getEmployee() == null) {
            return;
        }

        Employee employee = global.getEmployee();

        if (employee == null) {
            return;
        }

        // The team is null when the employee has no current contract or current team; the contract
        // number is null only in the first of these cases.
        FormRecordedTeamViewModel team = GetEmployeeTeam(employee);
        String contractNumber = employee.getCurrentContract() != null ? employee.getCurrentContract().getNumber() : null;

        FormAgendaEmployeeViewModel formEmployeeViewModel = new FormAgendaEmployeeViewModel();

        formEmployeeViewModel.Name1 = FormatName(employee.getInitials(), employee.getTitle());
        formEmployeeViewModel.Name2 = FormatName(employee.getFirstName(), employee.getTitle());
        formEmployeeViewModel.Initials = employee.getInitials();
        formEmployeeViewModel.FirstName = employee.getFirstName();
        formEmployeeViewModel.Title = employee.getTitle();
        formEmployeeViewModel.Gender = MapGender(employee.getGender(), context);
        formEmployeeViewModel.Email = employee.getEmail();
        formEmployeeViewModel.EmailWork = employee.getEmailWork();
        formEmployeeViewModel.Phone = employee.getPhoneNumber();
        formEmployeeViewModel.PhoneWork = employee.getPhoneNumberWork();
        formEmployeeViewModel.PhoneMobile = employee.getPhoneNumberMobile();
        formEmployeeViewModel.AllPhones = FormatPhoneNumbers(employee.getPhoneNumber(), employee.getPhoneNumberMobile(), employee.getPhoneNumberWork());
        formEmployeeViewModel.Number = employee.getNumber();
        formEmployeeViewModel.ContractNumber = contractNumber;
        // Joins the general and work addresses with ", " and gives "" when both are blank.
        formEmployeeViewModel.AllEmails = FormatEmails(employee.getEmail(), employee.getEmailWork());
        formEmployeeViewModel.Team = team;

        vm.Employee = formEmployeeViewModel;
    }

    /**
     * Unlike GetEmployeeTeam this never returns null, and each call returns a new object, so
     * AddProductInformation can overwrite Code and Name for one product without affecting the
     * others.
     */
    private static FormRecordedTeamViewModel GetEmployeeTeamOrDefault() {
        Global global = Global.getGlobalApplicationContext();

        if (global == null || global.getEmployee() == null) {
            // a default value must exist
            return new FormRecordedTeamViewModel();
        }

        Employee employee = global.getEmployee();

        if (employee == null) {
            // a default value must exist
            return new FormRecordedTeamViewModel();
        }

        FormRecordedTeamViewModel team = GetEmployeeTeam(employee);
        if (team == null) {
            // a default value must exist
            team = new FormRecordedTeamViewModel();
        }

        return team;
    }

    /**
     * Expects a non-null employee; builds a new model from the current contract's current team, or
     * returns null when either of them is missing.
     */
    private static FormRecordedTeamViewModel GetEmployeeTeam(Employee employee) {
        if (employee.getCurrentContract() == null || employee.getCurrentContract().getCurrentTeam() == null) {
            return null;
        }

        Team empTeam = employee.getCurrentContract().getCurrentTeam();

        FormRecordedTeamViewModel team = new FormRecordedTeamViewModel();

        team.Code = empTeam.getMnemonic();
        team.Name = empTeam.getName();

        return team;
    }

    /**
     * Produces one product for each resource whose product can be resolved, plus description and
     * reference-number lists that get an entry only for type 11 resources. Those two lists
     * therefore stay aligned with each other but not with Products or with the resource list.
     */
    private static void AddProductInformation(FormAppointmentDataViewModel vm, Appointment appointment, Context context) {
        if (appointment == null || appointment.getAppointmentResources() == null) {
            return;
        }

        // appointmemnt resource ids for which to fetch the product information
        List<AppointmentResource> apptResources = appointment.getAppointmentResources();

        // prepare result lists
        List<FormAppointmentProductViewModel> products = new ArrayList<>();
        List<String> servicedescription = new ArrayList<>();
        List<String> servicereferenceNumber = new ArrayList<>();

        // process all products
        boolean isClient;
        for (AppointmentResource resource: apptResources) {

            // override default value with resource urpose
            isClient = ResourceTypeAdapter.IsClient(resource.getResourceType());
            Integer clientProductid = null;
            Integer officeTaskProductId = null;
            Integer servicescheduleteamid = null;

            boolean isOfficeTask = false;

            // Client resources of a type other than 11 or 3 leave every id null and therefore add
            // no product.
            if (isClient)
            {
                // Type 11 resolves a ServiceSchedule from the resource id; its ServiceId wins, and
                // only without one is the product taken from the schedule's ZopProduct.
                if (resource.getResourceType() == 11) {
                    // resource = client moment, product is found via the ServiceSchedule
                    ServiceSchedule schedule = ServiceScheduleAdapter.getServiceScheduleFromMoment(context, resource.getResource_id());
                    // A schedule with neither a service id nor a ZopProduct id yields no product,
                    // but still adds its description and reference entries below.
                    if (schedule != null && schedule.getServiceId() != null) {
                        clientProductid = schedule.getServiceId();
                    } else if (schedule != null && schedule.getZopproductID() != null) {
                        // no ServiceID: try to retrieve the ProductId via the ZopProduct
                        ZopProduct zopproduct = ZopProductAdapter.getZopProduct(context, schedule.getZopproductID());
                        if (zopproduct != null) {
                            clientProductid = zopproduct.getProductID();

                            Zop zop = ZopAdapter.getZop(zopproduct.getZopID());
                            if (zop != null) {
                                servicescheduleteamid = zop.getTeamID();
                            }
                        }
                    }

                    // This runs after the ZopProduct branch, so whenever a schedule exists its
                    // team id replaces one found through the Zop, even when the schedule's team id
                    // is null.
                    if (schedule != null) {
                        servicescheduleteamid = schedule.getTeamID();
                    }

                    // Blank or missing values are stored as "", so each type 11 resource adds
                    // exactly one entry to each of the two lists.
                    servicedescription.add(schedule != null && !StringUtils.IsNullOrWhiteSpace(schedule.GetDescription()) ? schedule.GetDescription() : "");
                    servicereferenceNumber.add(schedule != null && !StringUtils.IsNullOrWhiteSpace(schedule.getReferenceNumber()) ? schedule.getReferenceNumber() : "");
                }
                else if (resource.getResourceType() == 3)
                {
                    // resource = ZOPProductID
                    ZopProduct zopproduct = ZopProductAdapter.getZopProduct(context, resource.getResource_id());
                    // Type 3 uses the resource id directly as a ZopProduct id; the Zop's team,
                    // when found, becomes the product's team.
                    if (zopproduct != null) {
                        clientProductid = zopproduct.getProductID();

                        Zop zop = ZopAdapter.getZop(zopproduct.getZopID());
                        if (zop != null) {
                            servicescheduleteamid = zop.getTeamID();
                        }
                    }
                }
            }
            else if(ResourceTypeAdapter.IsOfficeTask(resource.getResourceType()))
            {
                // For an office task, the task found by resource id supplies the id that the
                // product lookup below uses.
                isOfficeTask = true;

                OfficeTaskAdapter taskAdapter = new OfficeTaskAdapter();

                OfficeTask officeTask = taskAdapter.getOfficeTaskByResource(resource.getResource_id());
                if (officeTask != null) {
                    officeTaskProductId = officeTask.getID();
                }
            }

            // The employee's team is the default; with no Global employee or team it is an empty
            // model, which leaves TeamCode and TeamName null.
            FormRecordedTeamViewModel team = GetEmployeeTeamOrDefault();

            if (servicescheduleteamid != null) // override default team from employee with team from schedule/zop
            {
                Team searchedteam = TeamAdapter.getTeam(servicescheduleteamid, context);
                // A team id that matches no team keeps the employee default.
                if (searchedteam != null) {
                    team.Code = searchedteam.getMnemonic();
                    team.Name = searchedteam.getName();
                }
            }

            // fill product information
            if (isOfficeTask && officeTaskProductId != null) {
                // This branch and the one below never both apply: clientProductid is only set for
                // client resources, and isOfficeTask only for office-task resources.
                OfficeTask task = OfficeTaskAdapter.getOfficeTaskByProductId(officeTaskProductId);

                if (task != null) {
                    FormAppointmentProductViewModel product = new FormAppointmentProductViewModel();

                    product.Code = task.getMnemonic();
                    product.Name = task.getName();

                    product.TeamCode = team.Code;
                    product.TeamName = team.Name;

                    products.add(product);
                }
            }
            else if (clientProductid != null) {
                // A product id with no ClientProduct adds nothing, so Products can be shorter than
                // the resource list.
                ClientProduct clientProduct = ProductAdapter.getClientProduct(context, clientProductid);

                if (clientProduct != null) {
                    FormAppointmentProductViewModel product = new FormAppointmentProductViewModel();

                    product.Code = clientProduct.getMnemonic();
                    product.Name = clientProduct.getName();

                    product.TeamCode = team.Code;
                    product.TeamName = team.Name;

                    products.add(product);
                }
            }
        }

        // All three lists are assigned, possibly empty, whenever the appointment has a resource
        // list.
        vm.Products = products;
        vm.ServiceScheduleDescription = servicedescription;
        vm.ServiceScheduleReferenceNumber = servicereferenceNumber;
    }

    /**
     * vm.Barcodes is set to a list before anything else, so the section is empty rather than null
     * when no barcodes exist.
     */
    @SuppressLint("UseSparseArrays")
    private static void AddBarcodeInformation(FormAppointmentDataViewModel vm, long appointmentId) {
        // prepare barcode list
        vm.Barcodes = new ArrayList<>();

        // get barcodes for appointment
        List<RecordedBarcode> barCodes = BarcodeAdapter.GetBarCodesForAppointment(appointmentId);

        if (barCodes == null) {
            return;
        }

        // load all barcodetags
        HashMap<Integer, BarcodeTag> tags = new HashMap<>();
        // Tags are indexed by id once, so each barcode needs a map lookup instead of a scan; for a
        // duplicate id the first tag loaded is kept.
        List<BarcodeTag> loadedTags = BarcodeHelper.BarcodeTags();

        // fill tag information
        for (BarcodeTag tag: loadedTags) {
            if (!tags.containsKey(tag.getBarcodeTagId())) {
                tags.put(tag.getBarcodeTagId(), tag);
            }
        }

        // map barcodes
        for (RecordedBarcode barcode: barCodes) {
            // initialize tag
            BarcodeTag barcodeTag = new BarcodeTag();

            // read information of tag
            if (tags.containsKey(barcode.getBarcodeTagId())) {
                // A barcode whose tag id is unknown keeps the fresh BarcodeTag created above, so
                // its tag code and name come from that default object.
                barcodeTag = tags.get(barcode.getBarcodeTagId());
            }

            // create barcode information
            FormBarcodeViewModel barcodeViewModel = new FormBarcodeViewModel();

            barcodeViewModel.BarcodeDateTime = barcode.getbarcodecreatedon();
            barcodeViewModel.BarcodeTagCode = barcodeTag != null ? barcodeTag.getBarcodeTagCode() : "";
            barcodeViewModel.BarcodeTagName = barcodeTag != null ? barcodeTag.getBarcodeTagName() : "";
            // A null barcode type maps to an empty string.
            barcodeViewModel.BarcodeType = barcode.getBarcodeType() != null ? barcode.getBarcodeType().toString() : "";
            barcodeViewModel.BarcodeValue = barcode.getbarcodevalue();
            barcodeViewModel.BarcodeSymbology = barcode.getbarcodesymbology();

            // append to result list
            vm.Barcodes.add(barcodeViewModel);
        }
    }

    /**
     * vm.Contractors is reset to an empty list first, so it is empty, not null, when no
     * contractors are found. Entries without a provider become empty placeholders, which keeps one
     * entry per item returned by the adapter.
     */
    private static void AddContractorInformation(FormAppointmentDataViewModel vm, Appointment appointment) {
        // initialize list
        vm.Contractors = new ArrayList<>();

        // retrieve items
        List<ContractorBasicViewModel> contractors = ContractorReadAdapter.GetBasicContractorsForAppointmentResources(appointment.getAppointmentResources());

        // no items?
        if (contractors == null || contractors.size() == 0) return;

        // map items
        for (ContractorBasicViewModel c: contractors) {
            // does a faulty entry exist in the list?
            if (c == null || c.Provider == null) {
                // add an empty entry
                vm.Contractors.add(new FormContractorViewModel());

                // skip to next element
                continue;
            }

            // map to form-version
            FormContractorViewModel formProvider = CreateContractorViewModel(c.Provider);
            // The organization is nested inside the provider's model and stays null when the entry
            // has none.
            if (c.Organization != null) {
                formProvider.Organization = CreateContractorViewModel(c.Organization);
            }

            // add to list
            vm.Contractors.add(formProvider);
        }
    }

    /**
     * Expects a non-null contractor; the address text and its two rows are built by
     * ContractorViewModel's static helpers.
     */
    private static FormContractorViewModel CreateContractorViewModel(Contractor contractor) {
        // create default value
        FormContractorViewModel vm = new FormContractorViewModel();

        // fill fields
        vm.Name = contractor.getName();
        vm.Code = contractor.getCode();
        vm.Emails = CreateContractorEmails(contractor);
        vm.PhoneNumbers = CreateContractorPhoneNumbers(contractor);
        vm.Address = ContractorViewModel.getAddressText(contractor);
        vm.AddressFirstLine = ContractorViewModel.createAddressRow1(contractor);
        vm.AddressSecondLine = ContractorViewModel.createAddressRow2(contractor);

        return vm;
    }

    /**
     * Returns an empty list, never null, when the contractor or its e-mail list is missing or
     * empty; the mapped entries are ordered by FormEmailViewModel's natural ordering.
     */
    private static List<FormEmailViewModel> CreateContractorEmails(Contractor contractor) {
        // initialize default result
        List<FormEmailViewModel> emails = new ArrayList<>();

        // does the contractor have any emails?
        if (contractor == null || contractor.getEmails() == null || contractor.getEmails().size() == 0) {
            return emails;
        }

        // create form view models
        for (ContractorEmail email: contractor.getEmails()) {
            // create default value
            FormEmailViewModel vm = new FormEmailViewModel();

            // fill fields
            vm.Address = email.getAddress();
            // The e-mail type is carried over through its integer mode into the form's own type
            // value.
            vm.EmailType = FormEmailTypeViewModel.fromInteger(email.getEmailType().GetMode());
            vm.IsDefault = email.isDefault();
            vm.Sequence = email.getSequence();

            // add to list
            emails.add(vm);
        }

        // sort the results
        Collections.sort(emails);

        return emails;
    }

    /**
     * Works the same way as CreateContractorEmails: an empty list when there are no numbers,
     * otherwise entries sorted by FormPhoneNumberViewModel's natural ordering.
     */
    private static List<FormPhoneNumberViewModel> CreateContractorPhoneNumbers(Contractor contractor) {
        // initialize default result
        List<FormPhoneNumberViewModel> phoneNumbers = new ArrayList<>();

        // does the contractor have any phone numbers?
        if (contractor == null || contractor.getPhoneNumbers() == null || contractor.getPhoneNumbers().size() == 0) {
            return phoneNumbers;
        }

        // create form view models
        for (ContractorPhoneNumber phoneNumber: contractor.getPhoneNumbers()) {
            // create default value
            FormPhoneNumberViewModel vm = new FormPhoneNumberViewModel();

            // fill fields
            vm.Number = phoneNumber.getNumber();
            // The phone type is carried over through its integer mode.
            vm.PhoneNumberType = FormPhoneNumberTypeViewModel.fromInteger(phoneNumber.getPhoneNumberType().GetMode());
            vm.IsDefault = phoneNumber.isDefault();
            vm.Sequence = phoneNumber.getSequence();

            // add to list
            phoneNumbers.add(vm);
        }

        // sort the results
        Collections.sort(phoneNumbers);

        return phoneNumbers;
    }

    /* Supporting methods */
    private static String MapGender(String gender, Context context) {
        /* Just in case */
        if (StringUtils.IsNullOrWhiteSpace(gender)) return "-";

        // Maps "M" or "F", in any letter case and with surrounding spaces, to the localized male
        // or female string; a blank or any other value becomes "-".
        if (gender.trim().equalsIgnoreCase("M"))
        {
            return context.getString(R.string.gendermale);
        }
        else if (gender.trim().equalsIgnoreCase("F"))
        {
            return context.getString(R.string.genderfemale);
        }
        else
        {
            return "-";
        }
    }

    /**
     * Gets the minutes between recorded datas as a string value
     * @param recorded objecgt containing values
     * @return string containing minutes value
     */
    private static String GetMinutesValue(Recorded recorded) {

        // A missing Recorded gives "", the same result as a zero or negative span.
        if (recorded == null) {
            return "";
        }

        return GetMinutesValue(recorded.getRecorded_start(), recorded.getRecorded_end());
    }

    /**
     * Gets the minutes between recorded datas as a string value
     *
     * @param start start value
     * @param end end value
     * @return string containing minutes value
     */
    private static String GetMinutesValue(Date start, Date end) {

        // For example, 09:00 to 10:30 is 90 minutes, which is passed on to
        // DateTime.Minutes2String; an end before the start gives a negative count and therefore
        // "".
        return GetMinutesValueInt(MinutesBetweenDates(start, end));
    }

    /**
     * Integer division truncates toward zero, so 09:00:00 to 09:00:59 counts as 0 minutes, and a
     * null on either side returns 0. The cast to int overflows only for spans of thousands of
     * years.
     */
    private static int MinutesBetweenDates(Date startDate, Date endDate) {

        // if either of the dates are null, the function will return 0
        if(startDate != null && endDate != null)
        {
            // getTime() is in milliseconds since the epoch
            return (int)((endDate.getTime() - startDate.getTime()) / ( 60 * 1000 ));
        }

        return 0;
    }

    private static String GetMinutesValueInt(int minutesdiff) {

        // Only positive counts are formatted; 0 and negative values become "", which callers store
        // as the duration text.
        return minutesdiff > 0 ? DateTime.Minutes2String(minutesdiff) : "";
    }

    /**
     * Returns null instead of throwing for text that is not a plain integer, including text with
     * surrounding spaces or a null string.
     */
    private static Integer tryParseInt(String str){
        try {
            return Integer.parseInt(str);
        }catch(NumberFormatException nFE) {
            return null;
        }
    }

    /**
     * Joins two parts with one space and skips blank ones; "A." and "" give "A.", and two blanks
     * give "".
     */
    private static String FormatName(String firstPart, String lastPart) {
        StringBuilder builder = new StringBuilder();

        if (!StringUtils.IsNullOrWhiteSpace(firstPart)) {
            builder.append(firstPart);
        }

        if (!StringUtils.IsNullOrWhiteSpace(lastPart)) {
            if (builder.length() > 0) {
                builder.append(" ");
            }

            builder.append(lastPart);
        }

        return builder.toString();
    }

    /**
     * The output order differs from the parameter order: first part, prefix, middle part, last
     * part, each separated by one space and skipped when blank.
     */
    private static String FormatName(String firstPart, String middlePart, String middlePartPrefix, String lastPart) {
        StringBuilder builder = new StringBuilder();

        if (!StringUtils.IsNullOrWhiteSpace(firstPart)) {
            builder.append(firstPart);
        }

        if (!StringUtils.IsNullOrWhiteSpace(middlePartPrefix)) {
            if (builder.length() > 0) {
                builder.append(" ");
            }

            builder.append(middlePartPrefix);
        }

        if (!StringUtils.IsNullOrWhiteSpace(middlePart)) {
            if (builder.length() > 0) {
                builder.append(" ");
            }

            builder.append(middlePart);
        }

        if (!StringUtils.IsNullOrWhiteSpace(lastPart)) {
            if (builder.length() > 0) {
                builder.append(" ");
            }

            builder.append(lastPart);
        }

        return builder.toString();
    }

    /**
     * Joins the non-blank numbers with ", " in the order home, mobile, work; a blank home, mobile
     * "111" and work "222" give "111, 222", and all blanks give "".
     */
    private static String FormatPhoneNumbers(String phone, String mobilephone, String workphone) {

        StringBuilder builder = new StringBuilder();

        if (StringUtils.IsNullOrWhiteSpace(phone) == false) {
            builder.append(phone);
        }

        if (StringUtils.IsNullOrWhiteSpace(mobilephone) == false) {
            if (builder.length() > 0) {
                builder.append(", ");
            }

            builder.append(mobilephone);
        }

        if (StringUtils.IsNullOrWhiteSpace(workphone) == false) {
            if (builder.length() > 0) {
                builder.append(", ");
            }

            builder.append(workphone);
        }

        return builder.toString();
    }

    /**
     * Uses the same joining rule as FormatPhoneNumbers for the general and work addresses; when
     * both are blank the result is "".
     */
    private static String FormatEmails(String generalemail, String workemail) {

        StringBuilder builder = new StringBuilder();

        if (StringUtils.IsNullOrWhiteSpace(generalemail) == false) {
            builder.append(generalemail);
        }

        if (StringUtils.IsNullOrWhiteSpace(workemail) == false) {
            if (builder.length() > 0) {
                builder.append(", ");
            }

            builder.append(workemail);
        }

        return builder.toString();
    }
}
