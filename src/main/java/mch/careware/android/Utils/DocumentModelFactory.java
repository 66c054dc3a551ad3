/*
 * Builds a DocumentModel for one appointment by reading client, appointment, employee, recorded,
 * barcode, product, team and contractor data through the app's adapters and copying it into the
 * model's setters. The id-based entry point loads the appointment and client, gathers the note,
 * back-office, message and key-info summaries, and hands everything to the full builder. The full
 * builder fills the client block, returns early when there is no appointment, and otherwise adds
 * appointment, recording, barcode, employee, product, activity and team fields before contractor
 * data. Many fields are written twice: as a single joined or first-entry string, and as parallel
 * arrays with one slot per contact person, barcode, resource or contractor. Contractor data passes
 * through private helpers that turn basic contractor records into form view models and then
 * flatten them into provider and organization lists.
 */
package mch.careware.android.Utils;

import HelpLine.pdf.infrastructure.models.DocumentModel;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import mch.careware.android.Adapter.ActivityAdapter;
import mch.careware.android.Adapter.AppointmentAdapter;
import mch.careware.android.Adapter.AppointmentStatusAdapter;
import mch.careware.android.Adapter.BarcodeAdapter;
import mch.careware.android.Adapter.CareInformationAdapter;
import mch.careware.android.Adapter.CarescheduleAdapter;
import mch.careware.android.Adapter.ClientAdapter;
import mch.careware.android.Adapter.ClientNoteAdapter;
import mch.careware.android.Adapter.ContractorReadAdapter;
import mch.careware.android.Adapter.MessageAdapter;
import mch.careware.android.Adapter.OfficeTaskAdapter;
import mch.careware.android.Adapter.ProductAdapter;
import mch.careware.android.Adapter.ServiceScheduleAdapter;
import mch.careware.android.Adapter.TeamAdapter;
import mch.careware.android.Adapter.ZopAdapter;
import mch.careware.android.Adapter.ZopProductAdapter;
import mch.careware.android.Classes.Address;
import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.AppointmentResource;
import mch.careware.android.Classes.BarcodeTag;
import mch.careware.android.Classes.Careschedule;
import mch.careware.android.Classes.Client;
import mch.careware.android.Classes.ClientProduct;
import mch.careware.android.Classes.ContactPerson;
import mch.careware.android.Classes.Contractors.Contractor;
import mch.careware.android.Classes.Contractors.ContractorBasicViewModel;
import mch.careware.android.Classes.Contractors.ContractorEmail;
import mch.careware.android.Classes.Contractors.ContractorPhoneNumber;
import mch.careware.android.Classes.Contractors.ContractorViewModel;
import mch.careware.android.Classes.Employee;
import mch.careware.android.Classes.EmployeeContract;
import mch.careware.android.Classes.OfficeTask;
import mch.careware.android.Classes.Product;
import mch.careware.android.Classes.Recorded;
import mch.careware.android.Classes.RecordedBarcode;
import mch.careware.android.Classes.ServiceSchedule;
import mch.careware.android.Classes.Team;
import mch.careware.android.Classes.ZopProduct;
import mch.careware.android.Global;
import mch.careware.android.Gui.Pdf.AppointmentMetaData;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.ViewModels.Forms.Data.FormContractorViewModel;
import mch.careware.android.ViewModels.Forms.Data.FormEmailTypeViewModel;
import mch.careware.android.ViewModels.Forms.Data.FormEmailViewModel;
import mch.careware.android.ViewModels.Forms.Data.FormPhoneNumberTypeViewModel;
import mch.careware.android.ViewModels.Forms.Data.FormPhoneNumberViewModel;

/**
 * Holds only static builder methods; the one shared field is the separator constant, so calls keep
 * no state between documents.
 */
public class DocumentModelFactory
{
    /**
     * Joins phone numbers and email addresses, and separates house number from street in contact
     * addresses; for example a private "010" and a work "030" become "010, 030".
     */
    private static final String separator = ", ";

    /**
     * Creates the document model from the meta data of an appointment.
     * @param activity The activity that is calling this task.
     * @param metaData The meta data of the appointment.
     * @return The DocumentModel unique for the appointment represented by the meta data
     */
    public static DocumentModel buildDocumentModelFromMeta(Activity activity, AppointmentMetaData metaData)
    {
        // Only the client id and the appointment internal item id are taken from the metadata, and
        // metaData is dereferenced directly, so it must not be null.
        return buildDocumentModel(activity, metaData.getClientId(), metaData.getAppointmentInternalItemId());
    }

    /**
     * Creates a document model for the client-appointment pair.
     * @param activity The activity that is calling this function.
     * @param clientId The ID of the client
     * @param appointmentInternalItemId The ID of the appointment
     * @return The DocumentModel unique for the appointment.
     */
    public static DocumentModel buildDocumentModel(Activity activity, int clientId, long appointmentInternalItemId)
    {
        // Either lookup may give null; the full builder handles a null client and a null
        // appointment separately, filling only client fields when the appointment is missing.
        Appointment appointment = AppointmentAdapter.getAppointment(activity, appointmentInternalItemId);
        Client client = ClientAdapter.getClient(activity, clientId);

        // The four summaries stay null when no appointment was found; the full builder then
        // returns before reaching the setters for them.
        String clientNote = null, backOfficeNote = null, appointmentMessage = null, keyInfo = null;

        if(appointment != null) {
            // The API level check decides only whether the client note summary includes remarks;
            // the other summaries do not use it.
            boolean includeRemark = ApiHelper.HasApiLevel(ApiLevel.LargeRemark);


            //get notes
            clientNote = ClientNoteAdapter.getNotesSummary(activity, appointment.getInternalitem_id(), appointment.getAppointment_start(), includeRemark);

            //get backoffice notes for the client in the period associated with the appointment
            backOfficeNote = CareInformationAdapter.getBackOfficeSummary(activity, appointment.getAppointment_start(), appointment.getInternalitem_id());

            //get appointment messages
            appointmentMessage = MessageAdapter.getAppointmentMessageSummary(activity, appointment.getInternalitem_id());

            //get keyInfo
            keyInfo = appointment.getKeyInfo();
        }

        // Passing the already loaded objects lets callers that hold a Client and Appointment call
        // the full builder directly and skip the lookups above.
        return buildDocumentModel(activity, client, appointment, appointmentInternalItemId, clientNote, backOfficeNote, appointmentMessage, keyInfo);
    }

    /**
     * Fills a new DocumentModel in a fixed order: appointment reference, client block when client
     * is non-null, early return when appointment is null, then address, dates, recorded times and
     * duration, status, recorded team and remark, barcodes, employee, current date and time,
     * per-resource products and teams, booked activities, the passed summaries and finally
     * contractors. The appointment reference is set first, even when it is null.
     */
    public static DocumentModel buildDocumentModel(Activity activity, Client client, Appointment appointment,
                                                   long appointmentInternalItemId, String clientNote,
                                                   String backOfficeNote, String appointmentMessage, String keyInfo)
    {
        DocumentModel doc = new DocumentModel();
        doc.setAppointment(appointment);
        if(client != null) {

            doc.setClientNumber(client.getNumber());

            //create CareNames

            String careName1 = client.getInitials();
            String careName2 = client.getFirstName();
            String title = client.getTitle();

            if (title != null) {
                // When the initials are null careName1 is the title alone; when title is null both
                // names keep their raw values, possibly null.
                if (careName1 == null)
                    careName1 = title;
                else
                    careName1 += " " + title;
            }

            if (title != null) {
                // With a null first name careName2 reuses the already built careName1, so the
                // example without "Jan" gives "J. Smith" for both names.
                if (careName2 == null)
                    careName2 = careName1;
                else
                    careName2 += " " + title;
            }

            doc.setClientName1(careName1);
            doc.setClientName2(careName2);
            doc.setClientSsn(client.getBSN());

            //client names

            doc.setClientLastName(client.getTitle());
            doc.setClientEmail(client.getEmail());
            doc.setClientFirstName(client.getFirstName());
            doc.setClientInitials(client.getInitials());

            //client phone numbers
            String privatePhone = client.getPhoneNumber();
            String mobilePhone = client.getPhoneNumberMobile();
            String workPhone = client.getPhoneNumberWork();

            // Non-null numbers are joined in the order private, mobile, work; only null is
            // checked, so an empty string still takes a slot, and with all three null the joined
            // value stays null.
            String allPhones = null;

            if (privatePhone != null)
                allPhones = privatePhone;

            if (mobilePhone != null) {
                if (allPhones != null)
                    allPhones += separator + mobilePhone;
                else
                    allPhones = mobilePhone;
            }

            if (workPhone != null) {
                if (allPhones != null)
                    allPhones += separator + workPhone;
                else
                    allPhones = workPhone;
            }

            doc.setClientAllPhones(allPhones);
            // The individual numbers are set as read, null included, unlike the contact person
            // numbers below, which get a "-" placeholder.
            doc.setClientPhone(privatePhone);
            doc.setClientPhoneMobile(mobilePhone);
            doc.setClientPhoneWork(workPhone);

            //create own name
            doc.setClientOwnName(client.GetOwnName());
            doc.setClientOwnNamePostfix(client.GetOwnNamePostfix());
            doc.setClientOwnNamePrefix(client.GetOwnNamePrefix());

            String initials = client.GetPartnerInitials();
            String namePrefix = client.GetPartnerNamePrefix();
            String name = client.GetPartnerName();
            String namePostfix = client.GetPartnerNamePostfix();

            // The partner name joins the non-null parts initials, prefix, name and postfix with
            // single spaces; "A.", null, "Jansen", "jr" gives "A. Jansen jr", and all four null
            // leaves null.
            String completePartnerName = null;
            if (initials != null)
                completePartnerName = initials;
            if (namePrefix != null) {
                if (completePartnerName == null)
                    completePartnerName = namePrefix;
                else
                    completePartnerName += " " + namePrefix;
            }

            if (name != null) {
                if (completePartnerName == null)
                    completePartnerName = name;
                else
                    completePartnerName += " " + name;
            }

            if (namePostfix != null) {
                if (completePartnerName == null)
                    completePartnerName = namePostfix;
                else
                    completePartnerName += " " + namePostfix;
            }

            doc.setClientPartner(completePartnerName);
            doc.setClientPartnerInitials(initials);
            doc.setClientPartnerNamePrefix(namePrefix);
            doc.setClientPartnerName(name);
            doc.setClientPartnerNamePostfix(namePostfix);

            //Gender
            doc.setClientGender(GenderUtils.GetGenderString(client.getGender()));
            doc.setClientDob(client.getDateOfBirth());


            //Contact persons
            List<ContactPerson> cpInfo = ClientAdapter.contactPersonInfo(client.getID(), DateTime.CurrentDate(), Global.getGlobalApplicationContext());
            if (cpInfo != null) {

                // The nine arrays are parallel: index i in each one always describes the i-th
                // contact person of cpInfo.
                String contactPersonAddress[] = new String[cpInfo.size()];
                String contactPersonName[] = new String[cpInfo.size()];
                String contactPersonGender[] = new String[cpInfo.size()];
                String contactPersonType[] = new String[cpInfo.size()];
                String contactPersonAllPhones[] = new String[cpInfo.size()];
                String contactPersonPhoneNumber[] = new String[cpInfo.size()];
                String contactPersonMobilePhoneNumber[] = new String[cpInfo.size()];
                String contactPersonWorkPhoneNumber[] = new String[cpInfo.size()];
                String contactPersonEmail[] = new String[cpInfo.size()];

                for (int i = 0; i < cpInfo.size(); i ++) {
                    ContactPerson contactInfo = cpInfo.get(i);

                    // Here cpTitle holds the initials and cpName holds getTitle; the stored name
                    // is "initials title" when initials exist, so "P." and "Vos" give "P. Vos".
                    String cpTitle = contactInfo.getInitials();
                    String cpName = contactInfo.getTitle();
                    String cpPhoneNumber = contactInfo.getPhoneNumber();
                    String cpMobilePhoneNumber = contactInfo.getPhoneNumberMobile();
                    String cpWorkPhoneNumber = contactInfo.getPhoneNumberWork();
                    String cpGender = contactInfo.getGender();
                    String cpContactType = contactInfo.getContactTypeName();
                    String cpEmail = contactInfo.getEmail();

                    // Phones are joined with the same order and separator as the client's, but a
                    // contact with no numbers at all gets "-" instead of null.
                    String cpAllPhone = null;
                    if (cpPhoneNumber != null)
                        cpAllPhone = cpPhoneNumber;

                    if (cpMobilePhoneNumber != null) {
                        if (cpAllPhone != null)
                            cpAllPhone += separator + cpMobilePhoneNumber;
                        else
                            cpAllPhone = cpMobilePhoneNumber;
                    }

                    if (cpWorkPhoneNumber != null) {
                        if (cpAllPhone != null)
                            cpAllPhone += separator + cpWorkPhoneNumber;
                        else
                            cpAllPhone = cpWorkPhoneNumber;
                    }

                    if (cpAllPhone == null)
                        cpAllPhone = "-";

                    contactPersonAllPhones[i] = cpAllPhone;


                    // Each single field is swapped for "-" only after the joined string is built,
                    // so the placeholder never ends up inside a joined value.
                    if (cpPhoneNumber == null)
                        cpPhoneNumber = "-";

                    contactPersonPhoneNumber[i] = cpPhoneNumber;
                    contactPersonAllPhones[i] = cpAllPhone;

                    if (cpMobilePhoneNumber == null)
                        cpMobilePhoneNumber = "-";

                    contactPersonMobilePhoneNumber[i] = cpMobilePhoneNumber;

                    if (cpEmail == null)
                        cpEmail = "-";

                    contactPersonEmail[i] = cpEmail;


                    if (cpWorkPhoneNumber == null)
                        cpWorkPhoneNumber = "-";

                    contactPersonWorkPhoneNumber[i] = cpWorkPhoneNumber;

                    if (cpTitle != null)
                        cpName = cpTitle + " " + cpName;

                    contactPersonName[i] = cpName;
                    contactPersonGender[i] = GenderUtils.GetGenderString(cpGender);
                    contactPersonType[i] = cpContactType;

                    //Address

                    List<Address> listAddress = ClientAdapter.getClientAddresses(contactInfo.getID());

                    if (listAddress.size() != 0){
                        for (int j = 0; j < listAddress.size(); j++){
                            Address address = listAddress.get(j);
                            if (address.getID() == contactInfo.getCurrentAddress()){
                                String city = address.getCity();
                                String street = address.getStreet();
                                String hn = address.getHousenumber();
                                String hnNo = address.getHouseNumberPostfix();
                                String pc = address.getPostalCode();
                                String country = address.getCountry();

                                // The house number postfix is appended without a space, so "12"
                                // and "a" give "12a".
                                if (hnNo != null)
                                    hn = hn + hnNo;

                                // The address has three lines: "<number>, <street>", then "<postal
                                // code> <city>", then the country, with newlines between them.
                                String fullAddress = hn + separator + street + "\n";
                                fullAddress = fullAddress + pc + " " + city + "\n" + country;

                                contactPersonAddress[i] = fullAddress;

                                break;
                            }
                        }
                    }else
                        contactPersonAddress[i] = "-";

                }

                doc.setContactAddress(contactPersonAddress);
                doc.setContactName(contactPersonName);
                doc.setContactGender(contactPersonGender);
                doc.setContactType(contactPersonType);
                doc.setContactAllPhone(contactPersonAllPhones);
                doc.setContactPhone(contactPersonPhoneNumber);
                doc.setContactMobilePhone(contactPersonMobilePhoneNumber);
                doc.setContactWorkPhone(contactPersonWorkPhoneNumber);
                doc.setContactEmail(contactPersonEmail);

            }
        }

        // Without an appointment the model holds only the client block and the null appointment;
        // no employee, product, team or contractor fields are set.
        if (appointment == null)
            return doc;

        //appointment address
        String addressFirstLine = appointment.getAddress_1();
        String addressSecondLine = appointment.getAddress_2();

        doc.setAddressFirstLine(addressFirstLine);
        doc.setAddressSecondLine(addressSecondLine);

        // The combined address is set only when both lines exist, with a newline between them; the
        // separate lines are always set, even when null.
        if (addressFirstLine != null && addressSecondLine != null)
            doc.setAddress(addressFirstLine + "\n" + addressSecondLine);



        //Appointment data
        doc.setAppointmentStartDate(appointment.getAppointment_start());
        doc.setAppointmentEndDate(appointment.getAppointment_end());
        doc.setAppointmentStartTime(appointment.getAppointment_start());
        doc.setAppointmentEndTime(appointment.getAppointment_end());

        //Recorded date
        Date recStart = appointment.getRecorded_start();
        Date recEnd = appointment.getRecorded_end();

        // When the recorded start equals the recorded end, the end is treated as absent; start and
        // end both at 09:00 lead to end fields of MinDate and an empty duration.
        if (recStart != null)
        {
            if (recStart.equals(recEnd))
                recEnd = null;
        }

        //appointment status
        doc.setAppointmentStatus(AppointmentStatusAdapter.getStatus(activity, appointment.getAppointmentstatustype_id()).getMnemonic());

        // MinDate serves as the "not recorded" value, so a null start and a MinDate start both end
        // up as MinDate.
        if (recStart == null || recStart.equals(DateTime.MinDate())){
            doc.setRecordedStartDate(DateTime.MinDate());
            doc.setRecordedStartTime(DateTime.MinDate());
        }else{
            doc.setRecordedStartDate(recStart);
            doc.setRecordedStartTime(recStart);
        }

        // End fields and duration are filled only when both times exist and neither is MinDate;
        // otherwise the duration is the empty string.
        if (recStart == null || recEnd == null || recStart.equals(DateTime.MinDate()) || recEnd.equals(DateTime.MinDate())){
            doc.setRecordedEndDate(DateTime.MinDate());
            doc.setRecordedEndTime(DateTime.MinDate());
            doc.setRecordedDuration("");
        }else{
            doc.setRecordedEndDate(recEnd);
            doc.setRecordedEndTime(recEnd);

            // Minutes are split into hours and zero-padded minutes, so 135 gives "2:15" and 59
            // gives "0:59"; the end is passed first, then the start.
            int dur = DateTime.getMinuteDifferenceAsInt(recEnd, recStart);
            int durHour = dur / 60;
            int durMinute = dur % 60;
            String duration = String.format("%d:%02d", durHour, durMinute);
            doc.setRecordedDuration(duration);
        }

        //Recorded

        Team recordedTeam = TeamAdapter.GetTeam(appointment.getRecorded_team_id());
        if (recordedTeam != null)
            doc.setRecordedTeam(recordedTeam.getMnemonic() + " | " + recordedTeam.getName());

        doc.setRecordedRemark(appointment.getRecorded_remark());

        //get recorded bar codes
        AppointmentResource appRes = appointment.getAppointmentResources().get(0);

        if (appRes != null){
            Recorded recorded = appRes.getRecorded();

            if (recorded != null){
                long internalItemIdOfRec = recorded.getInternalitem_id();
                // Barcodes belong to the recorded entry and are fetched by its internal item id,
                // not by the appointment's id.
                List<RecordedBarcode> recordedBarcodes = BarcodeAdapter.getRecordedBarCodes(Global.getGlobalApplicationContext(), internalItemIdOfRec);

                if (recordedBarcodes != null && recordedBarcodes.size() > 0) {

                    // Parallel arrays with one slot per barcode; they are set on the model only
                    // when at least one barcode exists.
                    String barcodeValue[] = new String[recordedBarcodes.size()];
                    String barcodeCreatedOn[] = new String[recordedBarcodes.size()];
                    String barcodeType[] = new String[recordedBarcodes.size()];
                    String tagMnemonic[] = new String[recordedBarcodes.size()];
                    String tagName[] = new String[recordedBarcodes.size()];

                    //get tag names and mnemonics
                    List<BarcodeTag> listTags = BarcodeHelper.BarcodeTags();

                    for (int i = 0; i < recordedBarcodes.size(); i++){
                        RecordedBarcode barcodeInfo = recordedBarcodes.get(i);

                        barcodeValue[i] = barcodeInfo.getbarcodevalue();

                        // The created value is the date from FormatPrintValid, a space, then the
                        // time from FormatTime of the same timestamp.
                        String created = DateTime.FormatPrintValid(barcodeInfo.getbarcodecreatedon());
                        created += " " + DateTime.FormatTime(barcodeInfo.getbarcodecreatedon());

                        barcodeCreatedOn[i] = created;

                        barcodeType[i] = barcodeInfo.getBarcodeType().toString();

                        for (BarcodeTag tag : listTags)
                        {
                            if (tag.getBarcodeTagId() == barcodeInfo.getBarcodeTagId()){
                                tagMnemonic[i] = tag.getBarcodeTagCode();
                                tagName[i] = tag.getBarcodeTagName();
                                break;
                            }
                        }
                    }

                    doc.setBarcodeValue(barcodeValue);
                    doc.setBarcodeDateTime(barcodeCreatedOn);
                    doc.setBarcodeTagName(tagName);
                    doc.setBarcodeTagCode(tagMnemonic);
                    doc.setBarcodeType(barcodeType);
                }
            }
        }

        //employee data
        Employee e = Global.getGlobalApplicationContext().getEmployee();
        EmployeeContract ec = e.getCurrentContract();

        doc.setEmployeeNumber(e.getNumber());
        doc.setEmployeeContractNumber(ec.getNumber());
        doc.setEmployeeDob(e.getDateOfBirth());

        //get employee names

        String employeeCareName1 = null;
        String employeeCareName2 = null;
        String employeeName = null, employeeInitials = null;
        String employeeLastName = null;

        employeeName = e.getFirstName();
        employeeInitials = e.getInitials();
        employeeLastName = e.getTitle();
        employeeCareName1 = employeeInitials;

        if (employeeLastName != null){
            if (employeeCareName1 == null)
                employeeCareName1 = employeeLastName;
            else
                employeeCareName1 += " " + employeeLastName;
        }

        employeeCareName2 = employeeName;

        if (employeeLastName != null){
            if (employeeCareName2 == null)
                employeeCareName2 = employeeCareName1;
            else
                employeeCareName2 += " " + employeeLastName;
        }

        doc.setEmployeeName1(employeeCareName1);
        doc.setEmployeeName2(employeeCareName2);
        doc.setEmployeeInitials(employeeInitials);
        doc.setEmployeeFirstName(employeeName);
        doc.setEmployeeLastName(employeeLastName);


        doc.setEmployeeGender(GenderUtils.GetGenderString(e.getGender()));

        //get employee team
        doc.setEmployeeTeam(ec.getCurrentTeam().getMnemonic() + " | " + ec.getCurrentTeam().getName());


        //get employee emails
        String emailPrivate = e.getEmail();
        String emailWork = e.getEmailWork();


        doc.setEmployeeEmailPrivate(emailPrivate);
        doc.setEmployeeEmailWork(emailWork);

        // Non-null emails are joined private first, then work; with both null the joined value
        // stays null.
        String allEmails = null;

        if (emailPrivate != null)
            allEmails = emailPrivate;

        if (emailWork != null){
            if (allEmails != null)
                allEmails += separator + emailWork;
            else
                allEmails = emailWork;
        }

        doc.setEmployeeAllEmails(allEmails);

        //get employee phone numbers
        String privatePhone = e.getPhoneNumber();
        String phoneMobile = e.getPhoneNumberMobile();
        String workPhone = e.getPhoneNumberWork();

        doc.setEmployeePhone(privatePhone);
        doc.setEmployeePhoneMobile(phoneMobile);
        doc.setEmployeePhoneWork(workPhone);

        // Employee phones are joined like the client's: private, mobile, work, skipping nulls,
        // with null when none exist.
        String allPhones = null;

        if (privatePhone != null)
            allPhones = privatePhone;

        if (phoneMobile != null){
            if (allPhones != null)
                allPhones += separator + phoneMobile;
            else
                allPhones = phoneMobile;
        }

        if (workPhone != null){
            if (allPhones != null)
                allPhones += separator + workPhone;
            else
                allPhones = workPhone;
        }

        doc.setEmployeeAllPhones(allPhones);


        // One DateTime instance feeds both the current date and the current time, so the two
        // always describe the same moment.
        DateTime currentTime = DateTime.Now();
        doc.setCurrentDate(currentTime);
        doc.setCurrentTime(currentTime);


        //get the product or activity of the recorded
        ArrayList<Product> products = new ArrayList<>();
        ArrayList<String> descriptions = new ArrayList<>();
        ArrayList<String> refNumbers = new ArrayList<>();
        ArrayList<String> duration = new ArrayList<>();

        //all activities and their components
        ArrayList<String> listActivityMnemonicAndName = new ArrayList<>();
        ArrayList<String> listActivityMnemonic = new ArrayList<>();
        ArrayList<String> listActivityName = new ArrayList<>();

        //all teams, voor servicekalender, alliance
        ArrayList<Team> serviceScheduleTeams = new ArrayList<>(0);

        // Once set, later recorded entries no longer contribute activities, even when their
        // activity list differs.
        boolean activityHasSet = false;
        for (AppointmentResource ar : appointment.getAppointmentResources()){

            Recorded recorded = ar.getRecorded();

            if (recorded != null) {

                String actList = recorded.getActivityList();
                if (actList != null && !activityHasSet) {


                    // The activity list is a comma-separated id string, so "3,7" gives two
                    // lookups; an id with spaces such as " 7" fails Integer.parseInt and is
                    // skipped by the catch.
                    String[] ids = actList.split(",");

                    for (String id : ids) {
                        try {
                            Integer idInt = Integer.parseInt(id);

                            mch.careware.android.Classes.Activity a = ActivityAdapter.getActivity(Global.getGlobalApplicationContext(), idInt);

                            // Ids with no stored activity are dropped, so the three activity lists
                            // can be shorter than the id string but always have the same length as
                            // each other.
                            if (a != null) {
                                String mnemonic = a.getMnemonic();
                                String name = a.getName();

                                listActivityMnemonicAndName.add(mnemonic + " | " + name);
                                listActivityMnemonic.add(mnemonic);
                                listActivityName.add(name);
                            }
                        } catch (NumberFormatException e1){
                            // ids that are not numeric are skipped
                        }
                    }
                    activityHasSet = true;
                }

                // Each recorded entry with both times adds one "h:mm" duration, using the same
                // arithmetic as the overall recorded duration above.
                Date start = recorded.getRecorded_start();
                Date end = recorded.getRecorded_end();

                if (start != null && end != null)
                {
                    int dur = DateTime.getMinuteDifferenceAsInt(end, start);
                    int durHour = dur / 60;
                    int durMinute = dur % 60;
                    String durationTemp = String.format("%d:%02d", durHour, durMinute);
                    duration.add(durationTemp);
                }
            }

            //teams
            boolean serviceScheduleTeamFound = false;

            // The appointment type id chooses how the product and team are found: branches for 8,
            // 11 and 4, and a default branch for any other id.
            if (appointment.getAppointmenttype_id() == 8){

                //zorgcontract

                Careschedule cs = CarescheduleAdapter.getCareschedule(Global.getGlobalApplicationContext(), ar.getResource_id());

                if (cs != null){

                    ZopProduct zp = cs.getZopproduct();

                    if (zp != null){
                        //get team
                        Team t = TeamAdapter.GetTeam(activity, ZopAdapter.getZop(zp.getZopID()).getTeamID());

                        if (t != null)
                            doc.setServiceContractTeam(t.getMnemonic() + " | " + t.getName());

                        ClientProduct p = zp.getProduct();
                        products.add(p);
                    }else
                        continue;
                }

            }else if (appointment.getAppointmenttype_id() == 11){
                //servicekalender

                //get the reference number
                ServiceSchedule scheduleMoment = ServiceScheduleAdapter.getServiceScheduleFromMoment(Global.getGlobalApplicationContext(), ar.getResource_id());

                // A missing schedule or reference number gives "-", so each type 11 resource adds
                // exactly one reference number and one description.
                String ref = scheduleMoment != null ? scheduleMoment.getReferenceNumber() : null;
                if (ref == null)
                    ref = "-";

                refNumbers.add(ref);

                //get the description

                String description = scheduleMoment != null ? scheduleMoment.GetDescription() : null;

                if (description == null)
                    description = "-";


                descriptions.add(description);

                //get the alliance
                ServiceSchedule ss = ServiceScheduleAdapter.getServiceScheduleFromMoment(Global.getGlobalApplicationContext(), ar.getResource_id());

                if (ss != null) {

                    // A schedule whose team lookup gives null still adds a null slot and sets the
                    // found flag, keeping exactly one team entry for this resource.
                    mch.careware.android.Classes.Team t = TeamAdapter.getTeam(ss.getTeamID(), activity);
                    if (t != null) {
                        serviceScheduleTeams.add(t);
                    } else {
                        serviceScheduleTeams.add(null);
                    }
                    serviceScheduleTeamFound = true;
                }

                // With a service id the client product with that id is used; when there is none,
                // an office task linked to that product id is added instead, which compiles
                // because OfficeTask is a Product.
                if  (ss != null && ss.getServiceId() != null){
                    //get the product from the appointment
                    ClientProduct p = ProductAdapter.getClientProduct(Global.getGlobalApplicationContext(), ss.getServiceId());

                    if (p != null)
                    {

                        //get alliance
                        ZopProduct zp = ss.getZopproduct();
                        if (zp != null){
                            //get team
                            Team t = TeamAdapter.GetTeam(activity, ZopAdapter.getZop(zp.getZopID()).getTeamID());

                            if (t != null)
                                doc.setServiceContractTeam(t.getMnemonic() + " | " + t.getName());
                        }

                        products.add(p);
                    }

                    else{
                        OfficeTask ot = OfficeTaskAdapter.getOfficeTaskByProductId(ss.getServiceId());

                        if (ot != null)
                            products.add(ot);
                    }
                }else{
                    // Without a service id, the zop product is found through the schedule moment
                    // of the resource. When there is none, the resource keeps only its team slot.
                    Integer zopProdId = ServiceScheduleAdapter.getZopproductFromServiceScheduleMomentID(Global.getGlobalApplicationContext(), ar.getResource_id());
                    // A null zop product id skips the lookup and leads to the same handling as a
                    // missing zop product.
                    ZopProduct zopProd = zopProdId == null ? null : ZopProductAdapter.getZopProduct(Global.getGlobalApplicationContext(), zopProdId);

                    if (zopProd == null) {
                        if (!serviceScheduleTeamFound)
                            serviceScheduleTeams.add(null);
                        continue;
                    }

                    ClientProduct p = zopProd.getProduct();

                    //get the team over the alliance
                    Team t = TeamAdapter.GetTeam(activity, ZopAdapter.getZop(zopProd.getZopID()).getTeamID());

                    if (t != null)
                        doc.setServiceContractTeam(t.getMnemonic() + " | " + t.getName());

                    products.add(p);
                }

            }else if (appointment.getAppointmenttype_id() == 4){

                // Type 4 looks up an office task by resource id through an adapter instance; a
                // resource without one adds no product and no team entry.
                OfficeTaskAdapter otAdapter = new OfficeTaskAdapter();

                OfficeTask ot = otAdapter.getOfficeTaskByResource(ar.getResource_id());

                if (ot == null)
                    continue;

                products.add(ot);
            }


            else{
                //gewone afspraak
                ZopProduct zopProd = ZopProductAdapter.getZopProduct(Global.getGlobalApplicationContext(), ar.getResource_id());

                if (zopProd == null)
                    continue;

                ClientProduct p = zopProd.getProduct();

                //get the team over the alliance
                Team t = TeamAdapter.GetTeam(activity, ZopAdapter.getZop(zopProd.getZopID()).getTeamID());

                if (t != null)
                    doc.setServiceContractTeam(t.getMnemonic() + " | " + t.getName());

                products.add(p);
            }


            //keep one team entry per resource, empty when no service schedule team applies
            if ( !serviceScheduleTeamFound )
                serviceScheduleTeams.add(null);
        }


        //put all teams in lists

        List<String> listServiceScheduleTeamMnemonicNd = new ArrayList<>(serviceScheduleTeams.size());
        List<String> listServiceScheduleTeamMnemonics = new ArrayList<>(serviceScheduleTeams.size());
        List<String> listServiceScheduleTeamNames = new ArrayList<>(serviceScheduleTeams.size());


        // A null team or one with a blank mnemonic gives empty strings in all three lists, so the
        // lists stay the same length and aligned with serviceScheduleTeams.
        for (Team t : serviceScheduleTeams){
            if (t == null || StringUtils.IsNullOrWhiteSpace(t.getMnemonic())) {
                listServiceScheduleTeamMnemonicNd.add("");
                listServiceScheduleTeamMnemonics.add("");
                listServiceScheduleTeamNames.add("");
            }
            else {
                String mnemonic = t.getMnemonic();
                String name = t.getName();

                listServiceScheduleTeamMnemonicNd.add(mnemonic + " | " + name);
                listServiceScheduleTeamMnemonics.add(mnemonic);
                listServiceScheduleTeamNames.add(name);
            }
        }

        // The single-value team fields take the first entry through getFirst, which gives "" for
        // an empty list or a blank first entry.
        doc.setServiceScheduleTeam(getFirst(listServiceScheduleTeamMnemonicNd));
        doc.setServiceScheduleTeamCode(getFirst(listServiceScheduleTeamMnemonics));
        doc.setServiceScheduleTeamName(getFirst(listServiceScheduleTeamNames));

        doc.setServiceScheduleTeams(listServiceScheduleTeamMnemonicNd.toArray(new String[0]));
        doc.setServiceScheduleTeamCodes(listServiceScheduleTeamMnemonics.toArray(new String[0]));
        doc.setServiceScheduleTeamNames(listServiceScheduleTeamNames.toArray(new String[0]));



        //tmp variables
        String[] durationArray = duration.toArray(new String[0]);
        String durationProduct[];
        String[] activityArray = listActivityMnemonicAndName.toArray(new String[0]);
        String[] activityMnemonicArray = listActivityMnemonic.toArray(new String[0]);
        String[] activityNameArray = listActivityName.toArray(new String[0]);
        String[] descriptionArray = descriptions.toArray(new String[0]);
        String[] refNumberArray = refNumbers.toArray(new String[0]);
        String productArray[] = new String[products.size()];
        String productCodeArray[] = new String[products.size()];
        String productNameArray[] = new String[products.size()];

        // The per-product durations are the per-recorded durations array itself, not a list
        // matched to products.
        durationProduct = durationArray;

        //create full products, product codes, product names

        for (int i = 0; i < products.size(); i++){
            Product p = products.get(i);

            String productCode = p.getMnemonic();
            String prodName = p.getName();

            productArray[i] = productCode + " | " + prodName;
            productCodeArray[i] = productCode;
            productNameArray[i] = prodName;
        }


        doc.setRecordedActivity(activityArray);
        doc.setRecordedActivityCode(activityMnemonicArray);
        doc.setRecordedActivityName(activityNameArray);

        doc.setRecordedDurationProduct(durationProduct);
        doc.setServiceScheduleDescription(descriptionArray);
        doc.setServiceScheduleReferenceNumber(refNumberArray);

        doc.setProduct(productArray);
        doc.setProductCode(productCodeArray);
        doc.setProductName(productNameArray);



        // tmp variables
        String bookedActivity[] = null;
        String activityCodes[] = null;
        String activityNames[] = null;

        //get booked activities
        List<mch.careware.android.Classes.Activity> listActivity = appointment.getActivities();

        if (listActivity != null){
            bookedActivity = new String[listActivity.size()];
            activityCodes = new String[listActivity.size()];
            activityNames = new String[listActivity.size()];


            for (int i = 0; i < listActivity.size(); i ++){
                mch.careware.android.Classes.Activity a = listActivity.get(i);

                String mnemonic = a.getMnemonic();
                String name = a.getName();

                bookedActivity[i] = mnemonic + " | " + name;
                activityCodes[i] = mnemonic;
                activityNames[i] = name;
            }

            doc.setActivity(bookedActivity);
            doc.setActivityCode(activityCodes);
            doc.setActivityName(activityNames);
        }


        // The summaries are set exactly as passed, so a caller may supply null for any of them.
        doc.setAppointmentMessage(appointmentMessage);
        doc.setClientNote(clientNote);
        doc.setBackOfficeNote(backOfficeNote);
        doc.setKeyInfo(keyInfo);

        // Get all contractors
        addContractorInformation(appointment, doc);

        return doc;
    }

    /**
     * Does nothing when either argument is null or no contractors are found. Otherwise it fills
     * provider and organization lists with one entry per contractor, except the single email and
     * phone lists, which get one entry per individual address or number. It then sets each list as
     * an array and its first entry as a single value.
     */
    private static void addContractorInformation(Appointment appointment, DocumentModel doc)
    {
        if (appointment != null && doc != null){
        	// Get the contractors from the appointment
            List<FormContractorViewModel> cvs = getContractorInformation(appointment);
            
            if (cvs != null && cvs.size() != 0){
                
                // Provider 
                List<String> listContractorFullCorrectName = new ArrayList<>();
                List<String> listContractorCode = new ArrayList<>();
                List<String> listContractorName = new ArrayList<>();
                List<String> listContractorAddress = new ArrayList<>();
                List<String> listContractorEmail = new ArrayList<>();
                List<String> listContractorGroupedEmail = new ArrayList<>();
                List<String> listContractorPhone = new ArrayList<>();
                List<String> listContractorGroupedPhone = new ArrayList<>();
                
                // Organization
                List<String> listOrganizationFullCorrectName = new ArrayList<>();
                List<String> listOrganizationCode = new ArrayList<>();
                List<String> listOrganizationName = new ArrayList<>();
                List<String> listOrganizationAddress = new ArrayList<>();
                List<String> listOrganizationEmail = new ArrayList<>();
                List<String> listOrganizationGroupedEmail = new ArrayList<>();
                List<String> listOrganizationPhone = new ArrayList<>();
                List<String> listOrganizationGroupedPhone = new ArrayList<>();

                for (FormContractorViewModel cv : cvs){

                    // A null entry or one with a blank code, including the empty model that
                    // getContractorInformation inserts, adds empty strings to every per-contractor
                    // list for both provider and organization, but nothing to the single email and
                    // phone lists.
                    if (cv == null || StringUtils.IsNullOrWhiteSpace(cv.Code)){
                        listContractorFullCorrectName.add("");
                        listContractorCode.add("");
                        listContractorName.add("");
                        listContractorAddress.add("");
                        listContractorGroupedEmail.add("");
                        listContractorGroupedPhone.add("");
                        
                        listOrganizationFullCorrectName.add("");
                        listOrganizationCode.add("");
                        listOrganizationName.add("");
                        listOrganizationAddress.add("");
                        listOrganizationGroupedEmail.add("");
                        listOrganizationGroupedPhone.add("");
                        continue;
                    }
                    
                    // The full name is "code | name", and a blank address is stored as "".
                    listContractorFullCorrectName.add(cv.Code + " | " + cv.Name);
                    listContractorCode.add(cv.Code);
                    listContractorName.add(cv.Name);
                    listContractorAddress.add(isNull(cv.Address));
                    
                    addContractorEmails(listContractorEmail, listContractorGroupedEmail, cv);
                    addContractorPhoneNumbers(listContractorPhone, listContractorGroupedPhone, cv);
                
                    // Organization
                    FormContractorViewModel cvOrganization = cv.Organization;
                    
                    // A missing organization or one with a blank code adds empty organization
                    // entries; the continue skips only the rest of this iteration, since the
                    // provider entries are already added.
                    if (cvOrganization == null || StringUtils.IsNullOrWhiteSpace(cvOrganization.Code)){
                        listOrganizationFullCorrectName.add("");
                        listOrganizationCode.add("");
                        listOrganizationName.add("");
                        listOrganizationAddress.add("");
                        listOrganizationGroupedEmail.add("");
                        listOrganizationGroupedPhone.add("");
                        continue;
                    }
                    
                    listOrganizationFullCorrectName.add(cvOrganization.Code + " | " + cvOrganization.Name);
                    listOrganizationCode.add(cvOrganization.Code);
                    listOrganizationName.add(cvOrganization.Name);
                    listOrganizationAddress.add(isNull(cvOrganization.Address));

                    addContractorEmails(listOrganizationEmail, listOrganizationGroupedEmail, cvOrganization);
                    addContractorPhoneNumbers(listOrganizationPhone, listOrganizationGroupedPhone, cvOrganization);
                }

                // Because the single email and phone lists are not per-contractor, their first
                // entry belongs to the first contractor that has any email or number, which need
                // not be the first contractor.
                doc.setContractorProvider(getFirst(listContractorFullCorrectName)); 
                doc.setContractorProviderCode(getFirst(listContractorCode)); 
                doc.setContractorProviderName(getFirst(listContractorName)); 
                doc.setContractorProviderAddress(getFirst(listContractorAddress)); 
                doc.setContractorProviderEmail(getFirst(listContractorEmail)); 
                doc.setContractorProviderGroupedEmail(getFirst(listContractorGroupedEmail)); 
                doc.setContractorProviderPhoneNumber(getFirst(listContractorPhone)); 
                doc.setContractorProviderGroupedPhoneNumber(getFirst(listContractorGroupedPhone)); 
                
                doc.setContractorProviders(listContractorFullCorrectName.toArray(new String[0])); 
                doc.setContractorProviderCodes(listContractorCode.toArray(new String[0])); 
                doc.setContractorProviderNames(listContractorName.toArray(new String[0])); 
                doc.setContractorProviderAddresses(listContractorAddress.toArray(new String[0])); 
                doc.setContractorProviderEmails(listContractorEmail.toArray(new String[0])); 
                doc.setContractorProviderGroupedEmails(listContractorGroupedEmail.toArray(new String[0])); 
                doc.setContractorProviderPhoneNumbers(listContractorPhone.toArray(new String[0])); 
                doc.setContractorProviderGroupedPhoneNumbers(listContractorGroupedPhone.toArray(new String[0])); 
                
                // Organization
                doc.setContractorOrganizations(listOrganizationFullCorrectName.toArray(new String[0])); 
                doc.setContractorOrganizationCodes(listOrganizationCode.toArray(new String[0])); 
                doc.setContractorOrganizationNames(listOrganizationName.toArray(new String[0])); 
                doc.setContractorOrganizationAddresses(listOrganizationAddress.toArray(new String[0])); 
                doc.setContractorOrganizationEmails(listOrganizationEmail.toArray(new String[0])); 
                doc.setContractorOrganizationGroupedEmails(listOrganizationGroupedEmail.toArray(new String[0])); 
                doc.setContractorOrganizationPhoneNumbers(listOrganizationPhone.toArray(new String[0])); 
                doc.setContractorOrganizationGroupedPhoneNumbers(listOrganizationGroupedPhone.toArray(new String[0]));
                
                // The organization single values use getFirst the same way, so a first contractor
                // without an organization gives "".
                doc.setContractorOrganization(getFirst(listOrganizationFullCorrectName)); 
                doc.setContractorOrganizationCode(getFirst(listOrganizationCode)); 
                doc.setContractorOrganizationName(getFirst(listOrganizationName)); 
                doc.setContractorOrganizationAddress(getFirst(listOrganizationAddress)); 
                doc.setContractorOrganizationEmail(getFirst(listOrganizationEmail)); 
                doc.setContractorOrganizationGroupedEmail(getFirst(listOrganizationGroupedEmail)); 
                doc.setContractorOrganizationPhoneNumber(getFirst(listOrganizationPhone)); 
                doc.setContractorOrganizationGroupedPhoneNumber(getFirst(listOrganizationGroupedPhone)); 
            }
        }
    }
	
	/**
	 * Returns "" for a null or empty list; otherwise the first element, with null or
	 * whitespace-only text mapped to "".
	 */
	private static String getFirst(List<String> list)
	{
		return list != null && list.size() > 0 ? isNull(list.get(0)) : "";
	}
	
    private static String isNull(String input)
    {
        // Maps null and whitespace-only text to "" and returns any other input unchanged, so "  "
        // becomes "".
        return StringUtils.IsNullOrWhiteSpace(input) ? "" : input;
    }
    
    /** Get the contractors based on the appointmentresources of the appointment. **/
	private static List<FormContractorViewModel> getContractorInformation(Appointment appointment)
	{	
	    // The result keeps one entry per basic view model, with an empty FormContractorViewModel
	    // for a missing entry or provider, so positions match the basic list.
	    List<FormContractorViewModel> result = new ArrayList<>();
	    
	    // The basic contractor records are read for all resources of the appointment in one call.
	    List<ContractorBasicViewModel> vms = ContractorReadAdapter.GetBasicContractorsForAppointmentResources(appointment.getAppointmentResources(), true);
	    
	    // This if has no braces; its body is the whole for loop, so a null or empty list returns
	    // the empty result.
	    if (vms != null && vms.size() != 0)
	    	
	        for (ContractorBasicViewModel vm : vms){
	        	
	            if (vm == null || vm.Provider == null){
	                result.add(new FormContractorViewModel());
	                continue;
	            }
	            
	            FormContractorViewModel cv = CreateContractorViewModel(vm.Provider);
	            
	            // The organization is converted only when present; otherwise cv.Organization keeps
	            // whatever default FormContractorViewModel gives it.
	            if (vm.Organization != null)
	            	cv.Organization = CreateContractorViewModel(vm.Organization); 
	            
	            result.add(cv);
	        }
	    
        return result;
    }
	
	/** Adds the Emails to the specified lists. **/
	private static void addContractorEmails(List<String> listSingle, List<String> listGrouped, FormContractorViewModel cv)
	{
	    // Every address, blank or null, goes into the single list, while only non-blank ones are
	    // joined into the grouped entry; "a", "" and "b" add three single entries and the grouped
	    // "a, b".
	    StringBuilder stringBuilder = new StringBuilder();
        if (cv.Emails != null){
            for (FormEmailViewModel e : cv.Emails){
            	listSingle.add(e.Address);
            	
                if (!StringUtils.IsNullOrWhiteSpace(e.Address)){
                    if (stringBuilder.length() > 0)
                    	stringBuilder.append(separator);
                    stringBuilder.append(e.Address);
                }
            }
        }
        
        // Exactly one grouped entry is added per call, "" when the contractor has no emails, which
        // keeps the grouped list aligned with the other per-contractor lists.
        listGrouped.add(stringBuilder.toString());
	}
	
	/** Adds the Phonenumbers to the specified lists. **/
	private static void addContractorPhoneNumbers(List<String> listSingle, List<String> listGrouped, FormContractorViewModel cv)
	{
	    // Numbers follow the email rule: each one goes into the single list, and non-blank ones
	    // are joined with the separator into one grouped entry per call.
	    StringBuilder stringBuilder = new StringBuilder();
        if (cv.PhoneNumbers != null){
            for (FormPhoneNumberViewModel pn : cv.PhoneNumbers){
            	listSingle.add(pn.Number);
            	
                if (!StringUtils.IsNullOrWhiteSpace(pn.Number)){
                    if (stringBuilder.length() > 0)
                    	stringBuilder.append(separator);
                    stringBuilder.append(pn.Number);
                }
            }
        }
        
        listGrouped.add(stringBuilder.toString());
	}
	
	/** Creates the viewmodel to represent a contractor, using the provided data. **/
    private static FormContractorViewModel CreateContractorViewModel(Contractor contractor)
    {
        // Copies name and code, builds sorted email and phone lists, and takes the address text
        // from ContractorViewModel.getAddressText.
        FormContractorViewModel model = new FormContractorViewModel();
        model.Name = contractor.getName();
        model.Code = contractor.getCode();
        model.Emails = CreateContractorEmails(contractor);
        model.PhoneNumbers = CreateContractorPhoneNumbers(contractor);
        model.Address = ContractorViewModel.getAddressText(contractor);
        return model;
    }
    
    /** Returns a list of Emails to add to the viewmodel. The viewmodel itself is not created. **/
    private static List<FormEmailViewModel> CreateContractorEmails(Contractor contractor)
    {
        // Each email model copies the address, the type converted through GetMode and fromInteger,
        // the default flag and the sequence; a null contractor or one without emails gives an
        // empty list.
        List<FormEmailViewModel> emails = new ArrayList<>();
        if (contractor != null && contractor.getEmails() != null && contractor.getEmails().size() != 0){
            for (ContractorEmail e : contractor.getEmails()){
                FormEmailViewModel model = new FormEmailViewModel();
                model.Address = e.getAddress();
                model.EmailType = FormEmailTypeViewModel.fromInteger(e.getEmailType().GetMode());
                model.IsDefault = e.isDefault();
                model.Sequence = e.getSequence();
                emails.add(model);
            }
            
            // Sorting uses the natural ordering of FormEmailViewModel, so the joined and first
            // emails follow that order rather than storage order.
            Collections.sort(emails);
        }
        
        return emails;
    }
    
    /**  Returns a list of PhoneNumbers to add to the viewmodel. The viewmodel itself is not created. **/
    private static List<FormPhoneNumberViewModel> CreateContractorPhoneNumbers(Contractor contractor)
    {
        // Phone models copy number, type through GetMode and fromInteger, default flag and
        // sequence; a null contractor or one without numbers gives an empty list.
        List<FormPhoneNumberViewModel> phoneNumbers = new ArrayList<>();
        if (contractor != null && contractor.getPhoneNumbers() != null && contractor.getPhoneNumbers().size() != 0){
            for (ContractorPhoneNumber pn : contractor.getPhoneNumbers()){
                FormPhoneNumberViewModel model = new FormPhoneNumberViewModel();
                model.Number = pn.getNumber();
                model.PhoneNumberType = FormPhoneNumberTypeViewModel.fromInteger(pn.getPhoneNumberType().GetMode());
                model.IsDefault = pn.isDefault();
                model.Sequence = pn.getSequence();
                phoneNumbers.add(model);
            }
            
            // Sorting uses the natural ordering of FormPhoneNumberViewModel, which decides the
            // order in the grouped string and which number getFirst picks.
            Collections.sort(phoneNumbers);
        }
        
        return phoneNumbers;
    }
}
