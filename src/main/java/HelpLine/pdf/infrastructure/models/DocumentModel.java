/*
 * Stores the values that fill named form fields, such as "Text_ClientName1" or "Date_ClientDob".
 * Each value has a private field and a getter and setter, and both accessors carry a
 * PdfFieldAnnotation with the field's name. getValueForField lowercases the requested name and
 * picks the matching getter in one string switch, so "Text_ClientName1", "TEXT_CLIENTNAME1" and
 * "text_clientname1" all reach getClientName1(). The prefix tells you the type: Date_ and Time_
 * names return java.util.Date, and Text_ names return a String or a String[]. The class derives,
 * validates and copies nothing: what a caller sets is exactly what a lookup returns.
 */
package HelpLine.pdf.infrastructure.models;

import HelpLine.pdf.infrastructure.annotations.PdfFieldAnnotation;
import HelpLine.pdf.infrastructure.pdf.DocumentModelBase;

import java.util.Date;

import mch.careware.android.Classes.Appointment;

/**
 * Subclass of DocumentModelBase whose only behaviour is the getValueForField override. Adding a
 * value takes three separate edits that nothing ties together: the field, a getter and setter
 * annotated with the same name, and an all-lowercase case label in the switch. If the case is
 * missing, getValueForField returns null for that name even when the getter holds a value.
 */
public class DocumentModel extends DocumentModelBase {
    /**
     * The five barcode arrays are independent references that callers set one at a time. No code
     * here checks that they are non-null or that they have the same length, so a reader that walks
     * them side by side by index must handle a shorter array or a null one.
     */
    private String[] barcodeValue;
    private String[] barcodeDateTime;
    private String[] barcodeTagName;
    private String[] barcodeTagCode;
    private String[] barcodeType;
    /**
     * Every field in this class is a reference type with no initializer, so each one starts as
     * null and a lookup returns null until its setter is called. The client name parts are stored
     * separately: setting clientFirstName or clientLastName does not change clientName1,
     * clientName2 or clientInitials.
     */
    private String clientName1;
    private String clientName2;
    private String clientLastName;
    private String clientInitials;
    private String clientFirstName;
    private String clientOwnName;
    private String clientOwnNamePrefix;
    private String clientOwnNamePostfix;
    /**
     * The partner values are stand-alone strings that no client name field feeds. For example,
     * clientPartnerName can be set while clientPartner stays null, and each is returned under its
     * own name.
     */
    private String clientPartner;
    private String clientPartnerName;
    private String clientPartnerNamePrefix;
    private String clientPartnerNamePostfix;
    private String clientPartnerInitials;
    private String clientGender;
    /**
     * Held as a java.util.Date, so a lookup of "Date_ClientDob" returns a Date object rather than
     * text. Any formatting happens outside this class.
     */
    private Date clientDob;
    /**
     * A separate string, not built from clientPhone, clientPhoneMobile and clientPhoneWork. A
     * caller that updates one of those must also set this field if the combined value is to match.
     */
    private String clientAllPhones;
    private String clientPhone;
    private String clientPhoneMobile;
    private String clientPhoneWork;
    private String clientEmail;
    /**
     * Kept as a String, so leading zeros or separators in the value survive exactly as set, which
     * a numeric type would not guarantee.
     */
    private String clientSsn;
    private String clientNumber;
    /**
     * The single-line address is independent of addressFirstLine and addressSecondLine. Setting
     * the two lines leaves address null unless it is set too, and the reverse is also true.
     */
    private String address;
    private String addressFirstLine;
    private String addressSecondLine;
    /**
     * Appointment start and end each have a Date_ field and a Time_ field, all typed
     * java.util.Date. A Date always carries a full instant, and nothing here removes the time from
     * the Date_ fields or the day from the Time_ fields.
     */
    private Date appointmentStartDate;
    private Date appointmentEndDate;
    private Date appointmentStartTime;
    private Date appointmentEndTime;
    /**
     * A plain string. No code here limits the values it may take.
     */
    private String appointmentStatus;
    /**
     * Recorded start and end mirror the appointment fields with four separate Date values.
     * recordedDuration is a String set by the caller and is never computed from these four dates.
     */
    private Date recordedStartDate;
    private Date recordedEndDate;
    private Date recordedStartTime;
    private Date recordedEndTime;
    private String recordedDuration;
    private String recordedTeam;
    private String recordedRemark;
    /**
     * The employee name values are set independently, like the client ones. For example,
     * employeeInitials is not derived from employeeFirstName.
     */
    private String employeeName1;
    private String employeeName2;
    private String employeeNumber;
    private String employeeContractNumber;
    private String employeeLastName;
    private String employeeInitials;
    private String employeeFirstName;
    private String employeeTeam;
    private String employeeGender;
    /**
     * Returned as a Date under "Date_EmployeeDob", in the same way as clientDob.
     */
    private Date employeeDob;
    /**
     * employeeAllPhones and employeeAllEmails are separate strings. Nothing combines
     * employeePhone, employeePhoneMobile and employeePhoneWork, or the two email fields, into
     * them.
     */
    private String employeeAllPhones;
    private String employeePhone;
    private String employeePhoneMobile;
    private String employeePhoneWork;
    private String employeeAllEmails;
    private String employeeEmailPrivate;
    private String employeeEmailWork;
    /**
     * Nothing in this class reads the clock. currentDate and currentTime stay null until a caller
     * sets them, so "Date_CurrentDate" looks up as null on a fresh instance.
     */
    private Date currentDate;
    private Date currentTime;
    /**
     * Product and activity values are String arrays that are set and returned as whole arrays.
     * Because each field is separate, a row index in productName need not line up with productCode
     * unless the caller fills them in step.
     */
    private String[] product;
    private String[] productName;
    private String[] productCode;
    /**
     * One String per entry, not a number. No total is computed from these entries here.
     */
    private String[] recordedDurationProduct;
    private String[] recordedActivity;
    private String[] recordedActivityCode;
    private String[] recordedActivityName;
    private String[] activity;
    private String[] activityName;
    private String[] activityCode;
    /**
     * Free-text notes returned as given. No length limit or trimming is applied.
     */
    private String appointmentMessage;
    private String clientNote;
    private String backOfficeNote;
    /**
     * keyNeeded is a String rather than a boolean, so any text the caller sets, including null, is
     * returned unchanged under "Text_KeyNeeded".
     */
    private String keyInfo;
    private String keyNeeded;
    /**
     * Nine parallel contact arrays. Their lengths are not checked against each other, and
     * contactAllPhone is not assembled from contactPhone, contactMobilePhone and contactWorkPhone.
     */
    private String[] contactName;
    private String[] contactGender;
    private String[] contactType;
    private String[] contactAllPhone;
    private String[] contactPhone;
    private String[] contactMobilePhone;
    private String[] contactWorkPhone;
    private String[] contactEmail;
    private String[] contactAddress;
    /**
     * The location contact arrays follow the same pattern as the contact arrays: five independent
     * String[] fields, each reached by its own lookup name.
     */
    private String[] locationContactName;
    private String[] locationContactFunction;
    private String[] locationContactAllPhone;
    private String[] locationContactPhone;
    private String[] locationContactPhoneMobile;
    /**
     * Arrays, although the names read as single values. A lookup of
     * "Text_ServiceScheduleDescription" therefore returns a String[], not a String.
     */
    private String[] serviceScheduleDescription;
    private String[] serviceScheduleReferenceNumber;

    /**
     * From here on, several values come as a singular String plus a plural String[] of the same
     * meaning. Each pair is stored in two unrelated fields, so setting serviceScheduleTeams does
     * not fill serviceScheduleTeam.
     */
    private String serviceContractTeam;
    private String serviceScheduleTeamCode;
    private String serviceScheduleTeamName;
    private String[] serviceScheduleTeams;
    private String[] serviceScheduleTeamCodes;
    private String[] serviceScheduleTeamNames;
    private String serviceScheduleTeam;

    /**
     * The contractor organization group has eight singular and eight plural fields. The singular
     * ones are Strings and the plural ones are String arrays, and none is derived from another.
     */
    private String[] contractorOrganizations;
    private String contractorOrganizationName;
    private String contractorOrganizationCode;
    private String contractorOrganizationAddress;
    private String contractorOrganizationEmail;
    private String contractorOrganizationPhoneNumber;
    private String contractorOrganization;
    /**
     * The grouped phone number and grouped email values are their own fields. They are not built
     * from contractorOrganizationPhoneNumber or contractorOrganizationEmail.
     */
    private String contractorOrganizationGroupedPhoneNumber;
    private String contractorOrganizationGroupedEmail;
    private String[] contractorOrganizationNames;
    private String[] contractorOrganizationAddresses;
    private String[] contractorOrganizationPhoneNumbers;
    private String[] contractorOrganizationEmails;
    private String[] contractorOrganizationGroupedPhoneNumbers;
    private String[] contractorOrganizationGroupedEmails;
    private String[] contractorOrganizationCodes;

    /**
     * The contractor provider group repeats the organization layout field for field, with sixteen
     * independent values that answer to sixteen lookup names.
     */
    private String contractorProvider;
    private String contractorProviderName;
    private String contractorProviderCode;
    private String contractorProviderAddress;
    private String contractorProviderEmail;
    private String contractorProviderPhoneNumber;
    private String contractorProviderGroupedPhoneNumber;
    private String contractorProviderGroupedEmail;
    private String[] contractorProviders;
    private String[] contractorProviderNames;
    private String[] contractorProviderAddresses;
    private String[] contractorProviderPhoneNumbers;
    private String[] contractorProviderEmails;
    private String[] contractorProviderGroupedPhoneNumbers;
    private String[] contractorProviderGroupedEmails;
    private String[] contractorProviderCodes;

    /**
     * The getter and the setter both carry the annotation with the same name. The switch in
     * getValueForField uses that name in lowercase, "text_clientname1", so the two spellings must
     * stay in step when a name is changed.
     */
    @PdfFieldAnnotation(name = "Text_ClientName1")
    public String getClientName1() {
        return clientName1;
    }

    /**
     * Stores whatever it receives, including null or an empty string. No check or conversion
     * happens on the way in.
     */
    @PdfFieldAnnotation(name = "Text_ClientName1")
    public void setClientName1(String clientName1) {
        this.clientName1 = clientName1;
    }

    @PdfFieldAnnotation(name = "Text_ClientName2")
    public String getClientName2() {
        return clientName2;
    }

    @PdfFieldAnnotation(name = "Text_ClientName2")
    public void setClientName2(String clientName2) {
        this.clientName2 = clientName2;
    }

    /**
     * The last name is a value of its own. Changing it leaves clientName1 and clientName2 as they
     * were.
     */
    @PdfFieldAnnotation(name = "Text_ClientLastName")
    public String getClientLastName() {
        return clientLastName;
    }

    @PdfFieldAnnotation(name = "Text_ClientLastName")
    public void setClientLastName(String clientLastName) {
        this.clientLastName = clientLastName;
    }

    @PdfFieldAnnotation(name = "Text_ClientInitials")
    public String getClientInitials() {
        return clientInitials;
    }

    @PdfFieldAnnotation(name = "Text_ClientInitials")
    public void setClientInitials(String clientInitials) {
        this.clientInitials = clientInitials;
    }

    @PdfFieldAnnotation(name = "Text_ClientFirstName")
    public String getClientFirstName() {
        return clientFirstName;
    }

    @PdfFieldAnnotation(name = "Text_ClientFirstName")
    public void setClientFirstName(String clientFirstName) {
        this.clientFirstName = clientFirstName;
    }

    @PdfFieldAnnotation(name = "Text_ClientOwnName")
    public String getClientOwnName() {
        return clientOwnName;
    }

    @PdfFieldAnnotation(name = "Text_ClientOwnName")
    public void setClientOwnName(String clientOwnName) {
        this.clientOwnName = clientOwnName;
    }

    /**
     * The prefix and postfix are separate from clientOwnName. A full name with affixes has to be
     * assembled by whoever reads these three values.
     */
    @PdfFieldAnnotation(name = "Text_ClientOwnNamePrefix")
    public String getClientOwnNamePrefix() {
        return clientOwnNamePrefix;
    }

    @PdfFieldAnnotation(name = "Text_ClientOwnNamePrefix")
    public void setClientOwnNamePrefix(String clientOwnNamePrefix) {
        this.clientOwnNamePrefix = clientOwnNamePrefix;
    }

    @PdfFieldAnnotation(name = "Text_ClientOwnNamePostfix")
    public String getClientOwnNamePostfix() {
        return clientOwnNamePostfix;
    }

    @PdfFieldAnnotation(name = "Text_ClientOwnNamePostfix")
    public void setClientOwnNamePostfix(String clientOwnNamePostfix) {
        this.clientOwnNamePostfix = clientOwnNamePostfix;
    }

    @PdfFieldAnnotation(name = "Text_ClientPartner")
    public String getClientPartner() {
        return clientPartner;
    }

    @PdfFieldAnnotation(name = "Text_ClientPartner")
    public void setClientPartner(String clientPartner) {
        this.clientPartner = clientPartner;
    }

    @PdfFieldAnnotation(name = "Text_ClientPartnerName")
    public String getClientPartnerName() {
        return clientPartnerName;
    }

    @PdfFieldAnnotation(name = "Text_ClientPartnerName")
    public void setClientPartnerName(String clientPartnerName) {
        this.clientPartnerName = clientPartnerName;
    }

    @PdfFieldAnnotation(name = "Text_ClientPartnerNamePrefix")
    public String getClientPartnerNamePrefix() {
        return clientPartnerNamePrefix;
    }

    @PdfFieldAnnotation(name = "Text_ClientPartnerNamePrefix")
    public void setClientPartnerNamePrefix(String clientPartnerNamePrefix) {
        this.clientPartnerNamePrefix = clientPartnerNamePrefix;
    }

    @PdfFieldAnnotation(name = "Text_ClientPartnerNamePostfix")
    public String getClientPartnerNamePostfix() {
        return clientPartnerNamePostfix;
    }

    @PdfFieldAnnotation(name = "Text_ClientPartnerNamePostfix")
    public void setClientPartnerNamePostfix(String clientPartnerNamePostfix) {
        this.clientPartnerNamePostfix = clientPartnerNamePostfix;
    }

    @PdfFieldAnnotation(name = "Text_ClientPartnerInitials")
    public String getClientPartnerInitials() {
        return clientPartnerInitials;
    }

    @PdfFieldAnnotation(name = "Text_ClientPartnerInitials")
    public void setClientPartnerInitials(String clientPartnerInitials) {
        this.clientPartnerInitials = clientPartnerInitials;
    }

    @PdfFieldAnnotation(name = "Text_ClientGender")
    public String getClientGender() {
        return clientGender;
    }

    @PdfFieldAnnotation(name = "Text_ClientGender")
    public void setClientGender(String clientGender) {
        this.clientGender = clientGender;
    }

    /**
     * Returns the stored Date object itself. Calling setTime on the result changes the value this
     * model holds.
     */
    @PdfFieldAnnotation(name = "Date_ClientDob")
    public Date getClientDob() {
        return clientDob;
    }

    /**
     * Keeps the caller's Date reference rather than a copy, so changing that Date after the call
     * also changes what "Date_ClientDob" returns.
     */
    @PdfFieldAnnotation(name = "Date_ClientDob")
    public void setClientDob(Date clientDob) {
        this.clientDob = clientDob;
    }

    /**
     * Returns the combined phone string exactly as set. It may differ from the individual phone
     * fields if they were set separately.
     */
    @PdfFieldAnnotation(name = "Text_ClientAllPhones")
    public String getClientAllPhones() {
        return clientAllPhones;
    }

    @PdfFieldAnnotation(name = "Text_ClientAllPhones")
    public void setClientAllPhones(String clientAllPhones) {
        this.clientAllPhones = clientAllPhones;
    }

    @PdfFieldAnnotation(name = "Text_ClientPhone")
    public String getClientPhone() {
        return clientPhone;
    }

    @PdfFieldAnnotation(name = "Text_ClientPhone")
    public void setClientPhone(String clientPhone) {
        this.clientPhone = clientPhone;
    }

    @PdfFieldAnnotation(name = "Text_ClientPhoneMobile")
    public String getClientPhoneMobile() {
        return clientPhoneMobile;
    }

    @PdfFieldAnnotation(name = "Text_ClientPhoneMobile")
    public void setClientPhoneMobile(String clientPhoneMobile) {
        this.clientPhoneMobile = clientPhoneMobile;
    }

    @PdfFieldAnnotation(name = "Text_ClientPhoneWork")
    public String getClientPhoneWork() {
        return clientPhoneWork;
    }

    @PdfFieldAnnotation(name = "Text_ClientPhoneWork")
    public void setClientPhoneWork(String clientPhoneWork) {
        this.clientPhoneWork = clientPhoneWork;
    }

    @PdfFieldAnnotation(name = "Text_ClientEmail")
    public String getClientEmail() {
        return clientEmail;
    }

    @PdfFieldAnnotation(name = "Text_ClientEmail")
    public void setClientEmail(String clientEmail) {
        this.clientEmail = clientEmail;
    }

    /**
     * The value is returned as set, with no masking, for any caller of the getter or of
     * getValueForField("Text_ClientSsn").
     */
    @PdfFieldAnnotation(name = "Text_ClientSsn")
    public String getClientSsn() {
        return clientSsn;
    }

    @PdfFieldAnnotation(name = "Text_ClientSsn")
    public void setClientSsn(String clientSsn) {
        this.clientSsn = clientSsn;
    }

    @PdfFieldAnnotation(name = "Text_ClientNumber")
    public String getClientNumber() {
        return clientNumber;
    }

    @PdfFieldAnnotation(name = "Text_ClientNumber")
    public void setClientNumber(String clientNumber) {
        this.clientNumber = clientNumber;
    }

    /**
     * Returns only the first address line. It is never split from or joined to the single-line
     * address value.
     */
    @PdfFieldAnnotation(name = "Text_AddressFirstLine")
    public String getAddressFirstLine() {
        return addressFirstLine;
    }

    @PdfFieldAnnotation(name = "Text_AddressFirstLine")
    public void setAddressFirstLine(String addressFirstLine) {
        this.addressFirstLine = addressFirstLine;
    }

    @PdfFieldAnnotation(name = "Text_AddressSecondLine")
    public String getAddressSecondLine() {
        return addressSecondLine;
    }

    @PdfFieldAnnotation(name = "Text_AddressSecondLine")
    public void setAddressSecondLine(String addressSecondLine) {
        this.addressSecondLine = addressSecondLine;
    }

    /**
     * Setting this does not split the string into addressFirstLine and addressSecondLine. Those
     * keep their own values.
     */
    @PdfFieldAnnotation(name = "Text_Address")
    public String getAddress() {
        return address;
    }

    @PdfFieldAnnotation(name = "Text_Address")
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * The Date_ prefix on the annotation name marks a Date return type, which getValueForField
     * hands back as an Object.
     */
    @PdfFieldAnnotation(name = "Date_AppointmentStartDate")
    public Date getAppointmentStartDate() {
        return appointmentStartDate;
    }

    @PdfFieldAnnotation(name = "Date_AppointmentStartDate")
    public void setAppointmentStartDate(Date appointmentStartDate) {
        this.appointmentStartDate = appointmentStartDate;
    }

    @PdfFieldAnnotation(name = "Date_AppointmentEndDate")
    public Date getAppointmentEndDate() {
        return appointmentEndDate;
    }

    @PdfFieldAnnotation(name = "Date_AppointmentEndDate")
    public void setAppointmentEndDate(Date appointmentEndDate) {
        this.appointmentEndDate = appointmentEndDate;
    }

    /**
     * A Time_ name on a Date getter. The stored Date includes a calendar day as well as the time
     * of day.
     */
    @PdfFieldAnnotation(name = "Time_AppointmentStartTime")
    public Date getAppointmentStartTime() {
        return appointmentStartTime;
    }

    @PdfFieldAnnotation(name = "Time_AppointmentStartTime")
    public void setAppointmentStartTime(Date appointmentStartTime) {
        this.appointmentStartTime = appointmentStartTime;
    }

    @PdfFieldAnnotation(name = "Time_AppointmentEndTime")
    public Date getAppointmentEndTime() {
        return appointmentEndTime;
    }

    @PdfFieldAnnotation(name = "Time_AppointmentEndTime")
    public void setAppointmentEndTime(Date appointmentEndTime) {
        this.appointmentEndTime = appointmentEndTime;
    }

    /**
     * The recorded dates are independent of the appointment dates. A recorded start may be set
     * while appointmentStartDate stays null.
     */
    @PdfFieldAnnotation(name = "Date_RecordedStartDate")
    public Date getRecordedStartDate() {
        return recordedStartDate;
    }

    @PdfFieldAnnotation(name = "Date_RecordedStartDate")
    public void setRecordedStartDate(Date recordedStartDate) {
        this.recordedStartDate = recordedStartDate;
    }

    @PdfFieldAnnotation(name = "Date_RecordedEndDate")
    public Date getRecordedEndDate() {
        return recordedEndDate;
    }

    @PdfFieldAnnotation(name = "Date_RecordedEndDate")
    public void setRecordedEndDate(Date recordedEndDate) {
        this.recordedEndDate = recordedEndDate;
    }

    @PdfFieldAnnotation(name = "Time_RecordedStartTime")
    public Date getRecordedStartTime() {
        return recordedStartTime;
    }

    @PdfFieldAnnotation(name = "Time_RecordedStartTime")
    public void setRecordedStartTime(Date recordedStartTime) {
        this.recordedStartTime = recordedStartTime;
    }

    @PdfFieldAnnotation(name = "Time_RecordedEndTime")
    public Date getRecordedEndTime() {
        return recordedEndTime;
    }

    @PdfFieldAnnotation(name = "Time_RecordedEndTime")
    public void setRecordedEndTime(Date recordedEndTime) {
        this.recordedEndTime = recordedEndTime;
    }

    @PdfFieldAnnotation(name = "Text_AppointmentStatus")
    public String getAppointmentStatus() {
        return appointmentStatus;
    }

    @PdfFieldAnnotation(name = "Text_AppointmentStatus")
    public void setAppointmentStatus(String appointmentStatus) {
        this.appointmentStatus = appointmentStatus;
    }

    /**
     * Returns the duration text as set. Changing the recorded start or end times leaves this value
     * untouched.
     */
    @PdfFieldAnnotation(name = "Text_RecordedDuration")
    public String getRecordedDuration() {
        return recordedDuration;
    }

    @PdfFieldAnnotation(name = "Text_RecordedDuration")
    public void setRecordedDuration(String recordedDuration) {
        this.recordedDuration = recordedDuration;
    }

    /**
     * The recorded team is separate from employeeTeam and from the service schedule team values.
     */
    @PdfFieldAnnotation(name = "Text_RecordedTeam")
    public String getRecordedTeam() {
        return recordedTeam;
    }

    @PdfFieldAnnotation(name = "Text_RecordedTeam")
    public void setRecordedTeam(String recordedTeam) {
        this.recordedTeam = recordedTeam;
    }

    @PdfFieldAnnotation(name = "Text_RecordedRemark")
    public String getRecordedRemark() {
        return recordedRemark;
    }

    @PdfFieldAnnotation(name = "Text_RecordedRemark")
    public void setRecordedRemark(String recordedRemark) {
        this.recordedRemark = recordedRemark;
    }

    @PdfFieldAnnotation(name = "Text_EmployeeName1")
    public String getEmployeeName1() {
        return employeeName1;
    }

    @PdfFieldAnnotation(name = "Text_EmployeeName1")
    public void setEmployeeName1(String employeeName1) {
        this.employeeName1 = employeeName1;
    }

    @PdfFieldAnnotation(name = "Text_EmployeeName2")
    public String getEmployeeName2() {
        return employeeName2;
    }

    @PdfFieldAnnotation(name = "Text_EmployeeName2")
    public void setEmployeeName2(String employeeName2) {
        this.employeeName2 = employeeName2;
    }

    @PdfFieldAnnotation(name = "Text_EmployeeNumber")
    public String getEmployeeNumber() {
        return employeeNumber;
    }

    @PdfFieldAnnotation(name = "Text_EmployeeNumber")
    public void setEmployeeNumber(String employeeNumber) {
        this.employeeNumber = employeeNumber;
    }

    /**
     * The contract number is a String, kept apart from employeeNumber. Each is returned under its
     * own lookup name.
     */
    @PdfFieldAnnotation(name = "Text_EmployeeContractNumber")
    public String getEmployeeContractNumber() {
        return employeeContractNumber;
    }

    @PdfFieldAnnotation(name = "Text_EmployeeContractNumber")
    public void setEmployeeContractNumber(String employeeContractNumber) {
        this.employeeContractNumber = employeeContractNumber;
    }

    @PdfFieldAnnotation(name = "Text_EmployeeLastName")
    public String getEmployeeLastName() {
        return employeeLastName;
    }

    @PdfFieldAnnotation(name = "Text_EmployeeLastName")
    public void setEmployeeLastName(String employeeLastName) {
        this.employeeLastName = employeeLastName;
    }

    @PdfFieldAnnotation(name = "Text_EmployeeInitials")
    public String getEmployeeInitials() {
        return employeeInitials;
    }

    @PdfFieldAnnotation(name = "Text_EmployeeInitials")
    public void setEmployeeInitials(String employeeInitials) {
        this.employeeInitials = employeeInitials;
    }

    @PdfFieldAnnotation(name = "Text_EmployeeFirstName")
    public String getEmployeeFirstName() {
        return employeeFirstName;
    }

    @PdfFieldAnnotation(name = "Text_EmployeeFirstName")
    public void setEmployeeFirstName(String employeeFirstName) {
        this.employeeFirstName = employeeFirstName;
    }

    @PdfFieldAnnotation(name = "Text_EmployeeTeam")
    public String getEmployeeTeam() {
        return employeeTeam;
    }

    @PdfFieldAnnotation(name = "Text_EmployeeTeam")
    public void setEmployeeTeam(String employeeTeam) {
        this.employeeTeam = employeeTeam;
    }

    @PdfFieldAnnotation(name = "Text_EmployeeGender")
    public String getEmployeeGender() {
        return employeeGender;
    }

    @PdfFieldAnnotation(name = "Text_EmployeeGender")
    public void setEmployeeGender(String employeeGender) {
        this.employeeGender = employeeGender;
    }

    @PdfFieldAnnotation(name = "Date_EmployeeDob")
    public Date getEmployeeDob() {
        return employeeDob;
    }

    @PdfFieldAnnotation(name = "Date_EmployeeDob")
    public void setEmployeeDob(Date employeeDob) {
        this.employeeDob = employeeDob;
    }

    @PdfFieldAnnotation(name = "Text_EmployeeAllPhones")
    public String getEmployeeAllPhones() {
        return employeeAllPhones;
    }

    @PdfFieldAnnotation(name = "Text_EmployeeAllPhones")
    public void setEmployeeAllPhones(String employeeAllPhones) {
        this.employeeAllPhones = employeeAllPhones;
    }

    @PdfFieldAnnotation(name = "Text_EmployeePhone")
    public String getEmployeePhone() {
        return employeePhone;
    }

    @PdfFieldAnnotation(name = "Text_EmployeePhone")
    public void setEmployeePhone(String employeePhone) {
        this.employeePhone = employeePhone;
    }

    @PdfFieldAnnotation(name = "Text_EmployeePhoneMobile")
    public String getEmployeePhoneMobile() {
        return employeePhoneMobile;
    }

    @PdfFieldAnnotation(name = "Text_EmployeePhoneMobile")
    public void setEmployeePhoneMobile(String employeePhoneMobile) {
        this.employeePhoneMobile = employeePhoneMobile;
    }

    @PdfFieldAnnotation(name = "Text_EmployeePhoneWork")
    public String getEmployeePhoneWork() {
        return employeePhoneWork;
    }

    @PdfFieldAnnotation(name = "Text_EmployeePhoneWork")
    public void setEmployeePhoneWork(String employeePhoneWork) {
        this.employeePhoneWork = employeePhoneWork;
    }

    /**
     * Returns the combined email string. It is not built from employeeEmailPrivate and
     * employeeEmailWork.
     */
    @PdfFieldAnnotation(name = "Text_EmployeeAllEmails")
    public String getEmployeeAllEmails() {
        return employeeAllEmails;
    }

    @PdfFieldAnnotation(name = "Text_EmployeeAllEmails")
    public void setEmployeeAllEmails(String employeeAllEmails) {
        this.employeeAllEmails = employeeAllEmails;
    }

    @PdfFieldAnnotation(name = "Text_EmployeeEmailPrivate")
    public String getEmployeeEmailPrivate() {
        return employeeEmailPrivate;
    }

    @PdfFieldAnnotation(name = "Text_EmployeeEmailPrivate")
    public void setEmployeeEmailPrivate(String employeeEmailPrivate) {
        this.employeeEmailPrivate = employeeEmailPrivate;
    }

    @PdfFieldAnnotation(name = "Text_EmployeeEmailWork")
    public String getEmployeeEmailWork() {
        return employeeEmailWork;
    }

    @PdfFieldAnnotation(name = "Text_EmployeeEmailWork")
    public void setEmployeeEmailWork(String employeeEmailWork) {
        this.employeeEmailWork = employeeEmailWork;
    }

    /**
     * Returns the array reference itself. Writing to an element of the result, for example
     * result[0] = "x", also changes what later lookups of "Text_BarcodeValue" return.
     */
    @PdfFieldAnnotation(name = "Text_BarcodeValue")
    public String[] getBarcodeValue() {
        return barcodeValue;
    }

    /**
     * The array is stored as given, with no copy and no length or null check. A caller that reuses
     * and refills the same array after this call changes the model's contents.
     */
    @PdfFieldAnnotation(name = "Text_BarcodeValue")
    public void setBarcodeValue(String[] barcodeValue) {
        this.barcodeValue = barcodeValue;
    }

    /**
     * The name says date-time, but the annotation uses the Text_ prefix and the type is String[].
     * The values are text, not Date objects.
     */
    @PdfFieldAnnotation(name = "Text_BarcodeDateTime")
    public String[] getBarcodeDateTime() {
        return barcodeDateTime;
    }

    @PdfFieldAnnotation(name = "Text_BarcodeDateTime")
    public void setBarcodeDateTime(String[] barcodeDateTime) {
        this.barcodeDateTime = barcodeDateTime;
    }

    @PdfFieldAnnotation(name = "Text_BarcodeTagName")
    public String[] getBarcodeTagName() {
        return barcodeTagName;
    }

    @PdfFieldAnnotation(name = "Text_BarcodeTagName")
    public void setBarcodeTagName(String[] barcodeTagName) {
        this.barcodeTagName = barcodeTagName;
    }

    @PdfFieldAnnotation(name = "Text_BarcodeTagCode")
    public String[] getBarcodeTagCode() {
        return barcodeTagCode;
    }

    @PdfFieldAnnotation(name = "Text_BarcodeTagCode")
    public void setBarcodeTagCode(String[] barcodeTagCode) {
        this.barcodeTagCode = barcodeTagCode;
    }

    @PdfFieldAnnotation(name = "Text_BarcodeType")
    public String[] getBarcodeType() {
        return barcodeType;
    }

    @PdfFieldAnnotation(name = "Text_BarcodeType")
    public void setBarcodeType(String[] barcodeType) {
        this.barcodeType = barcodeType;
    }

    /**
     * Returns null unless setCurrentDate was called. Nothing fills in the present day by default.
     */
    @PdfFieldAnnotation(name = "Date_CurrentDate")
    public Date getCurrentDate() {
        return currentDate;
    }

    @PdfFieldAnnotation(name = "Date_CurrentDate")
    public void setCurrentDate(Date currentDate) {
        this.currentDate = currentDate;
    }

    /**
     * Like currentDate, this only returns what a caller stored.
     */
    @PdfFieldAnnotation(name = "Time_CurrentTime")
    public Date getCurrentTime() {
        return currentTime;
    }

    @PdfFieldAnnotation(name = "Time_CurrentTime")
    public void setCurrentTime(Date currentTime) {
        this.currentTime = currentTime;
    }

    /**
     * product, productName and productCode are three separate arrays. Setting one leaves the
     * others as they were.
     */
    @PdfFieldAnnotation(name = "Text_Product")
    public String[] getProduct() {
        return product;
    }

    @PdfFieldAnnotation(name = "Text_Product")
    public void setProduct(String[] product) {
        this.product = product;
    }

    @PdfFieldAnnotation(name = "Text_ProductName")
    public String[] getProductName() {
        return productName;
    }

    @PdfFieldAnnotation(name = "Text_ProductName")
    public void setProductName(String[] productName) {
        this.productName = productName;
    }

    @PdfFieldAnnotation(name = "Text_ProductCode")
    public String[] getProductCode() {
        return productCode;
    }

    @PdfFieldAnnotation(name = "Text_ProductCode")
    public void setProductCode(String[] productCode) {
        this.productCode = productCode;
    }

    /**
     * One entry per product as text. Nothing here sums the entries or compares them with
     * recordedDuration.
     */
    @PdfFieldAnnotation(name = "Text_RecordedDurationProduct")
    public String[] getRecordedDurationProduct() {
        return recordedDurationProduct;
    }

    @PdfFieldAnnotation(name = "Text_RecordedDurationProduct")
    public void setRecordedDurationProduct(String[] recordedDurationProduct) {
        this.recordedDurationProduct = recordedDurationProduct;
    }

    /**
     * The recorded activity arrays sit next to the plain activity arrays but share no storage with
     * them. "Text_RecordedActivity" and "Text_Activity" can return different arrays.
     */
    @PdfFieldAnnotation(name = "Text_RecordedActivity")
    public String[] getRecordedActivity() {
        return recordedActivity;
    }

    @PdfFieldAnnotation(name = "Text_RecordedActivity")
    public void setRecordedActivity(String[] recordedActivity) {
        this.recordedActivity = recordedActivity;
    }

    @PdfFieldAnnotation(name = "Text_RecordedActivityCode")
    public String[] getRecordedActivityCode() {
        return recordedActivityCode;
    }

    @PdfFieldAnnotation(name = "Text_RecordedActivityCode")
    public void setRecordedActivityCode(String[] recordedActivityCode) {
        this.recordedActivityCode = recordedActivityCode;
    }

    @PdfFieldAnnotation(name = "Text_RecordedActivityName")
    public String[] getRecordedActivityName() {
        return recordedActivityName;
    }

    @PdfFieldAnnotation(name = "Text_RecordedActivityName")
    public void setRecordedActivityName(String[] recordedActivityName) {
        this.recordedActivityName = recordedActivityName;
    }

    /**
     * Returns the array stored by the setter, or null if the setter was never called.
     */
    @PdfFieldAnnotation(name = "Text_ServiceScheduleDescription")
    public String[] getServiceScheduleDescription() {
        return serviceScheduleDescription;
    }

    @PdfFieldAnnotation(name = "Text_ServiceScheduleDescription")
    public void setServiceScheduleDescription(String[] serviceScheduleDescription) {
        this.serviceScheduleDescription = serviceScheduleDescription;
    }

    @PdfFieldAnnotation(name = "Text_ServiceScheduleReferenceNumber")
    public String[] getServiceScheduleReferenceNumber() {
        return serviceScheduleReferenceNumber;
    }

    @PdfFieldAnnotation(name = "Text_ServiceScheduleReferenceNumber")
    public void setServiceScheduleReferenceNumber(String[] serviceScheduleReferenceNumber) {
        this.serviceScheduleReferenceNumber = serviceScheduleReferenceNumber;
    }

    @PdfFieldAnnotation(name = "Text_Activity")
    public String[] getActivity() {
        return activity;
    }

    @PdfFieldAnnotation(name = "Text_Activity")
    public void setActivity(String[] activity) {
        this.activity = activity;
    }

    @PdfFieldAnnotation(name = "Text_ActivityName")
    public String[] getActivityName() {
        return activityName;
    }

    @PdfFieldAnnotation(name = "Text_ActivityName")
    public void setActivityName(String[] activityName) {
        this.activityName = activityName;
    }

    @PdfFieldAnnotation(name = "Text_ActivityCode")
    public String[] getActivityCode() {
        return activityCode;
    }

    @PdfFieldAnnotation(name = "Text_ActivityCode")
    public void setActivityCode(String[] activityCode) {
        this.activityCode = activityCode;
    }

    /**
     * Plain text returned unchanged, including an empty string or null.
     */
    @PdfFieldAnnotation(name = "Text_AppointmentMessage")
    public String getAppointmentMessage() {
        return appointmentMessage;
    }

    @PdfFieldAnnotation(name = "Text_AppointmentMessage")
    public void setAppointmentMessage(String appointmentMessage) {
        this.appointmentMessage = appointmentMessage;
    }

    @PdfFieldAnnotation(name = "Text_ClientNote")
    public String getClientNote() {
        return clientNote;
    }

    @PdfFieldAnnotation(name = "Text_ClientNote")
    public void setClientNote(String clientNote) {
        this.clientNote = clientNote;
    }

    @PdfFieldAnnotation(name = "Text_BackOfficeNote")
    public String getBackOfficeNote() {
        return backOfficeNote;
    }

    @PdfFieldAnnotation(name = "Text_BackOfficeNote")
    public void setBackOfficeNote(String backOfficeNote) {
        this.backOfficeNote = backOfficeNote;
    }

    /**
     * keyInfo and keyNeeded are unrelated strings. Setting one does not set or clear the other.
     */
    @PdfFieldAnnotation(name = "Text_KeyInfo")
    public String getKeyInfo() {
        return keyInfo;
    }

    @PdfFieldAnnotation(name = "Text_KeyInfo")
    public void setKeyInfo(String keyInfo) {
        this.keyInfo = keyInfo;
    }

    /**
     * Returns text rather than a flag, so callers compare string contents to interpret it.
     */
    @PdfFieldAnnotation(name = "Text_KeyNeeded")
    public String getKeyNeeded() {
        return keyNeeded;
    }

    @PdfFieldAnnotation(name = "Text_KeyNeeded")
    public void setKeyNeeded(String keyNeeded) {
        this.keyNeeded = keyNeeded;
    }

    /**
     * Index i here has no enforced link to index i in contactGender or contactType. Parallel
     * reading depends on the caller filling the arrays together.
     */
    @PdfFieldAnnotation(name = "Text_ContactName")
    public String[] getContactName() {
        return contactName;
    }

    @PdfFieldAnnotation(name = "Text_ContactName")
    public void setContactName(String[] contactName) {
        this.contactName = contactName;
    }

    @PdfFieldAnnotation(name = "Text_ContactGender")
    public String[] getContactGender() {
        return contactGender;
    }

    @PdfFieldAnnotation(name = "Text_ContactGender")
    public void setContactGender(String[] contactGender) {
        this.contactGender = contactGender;
    }

    @PdfFieldAnnotation(name = "Text_ContactType")
    public String[] getContactType() {
        return contactType;
    }

    @PdfFieldAnnotation(name = "Text_ContactType")
    public void setContactType(String[] contactType) {
        this.contactType = contactType;
    }

    /**
     * The name is singular "AllPhone" here, while the client and employee fields use "AllPhones".
     * Lookups must use this exact spelling, apart from case.
     */
    @PdfFieldAnnotation(name = "Text_ContactAllPhone")
    public String[] getContactAllPhone() {
        return contactAllPhone;
    }

    @PdfFieldAnnotation(name = "Text_ContactAllPhone")
    public void setContactAllPhone(String[] contactAllPhone) {
        this.contactAllPhone = contactAllPhone;
    }

    @PdfFieldAnnotation(name = "Text_ContactPhone")
    public String[] getContactPhone() {
        return contactPhone;
    }

    @PdfFieldAnnotation(name = "Text_ContactPhone")
    public void setContactPhone(String[] contactPhone) {
        this.contactPhone = contactPhone;
    }

    @PdfFieldAnnotation(name = "Text_ContactMobilePhone")
    public String[] getContactMobilePhone() {
        return contactMobilePhone;
    }

    @PdfFieldAnnotation(name = "Text_ContactMobilePhone")
    public void setContactMobilePhone(String[] contactMobilePhone) {
        this.contactMobilePhone = contactMobilePhone;
    }

    @PdfFieldAnnotation(name = "Text_ContactWorkPhone")
    public String[] getContactWorkPhone() {
        return contactWorkPhone;
    }

    @PdfFieldAnnotation(name = "Text_ContactWorkPhone")
    public void setContactWorkPhone(String[] contactWorkPhone) {
        this.contactWorkPhone = contactWorkPhone;
    }

    @PdfFieldAnnotation(name = "Text_ContactEmail")
    public String[] getContactEmail() {
        return contactEmail;
    }

    @PdfFieldAnnotation(name = "Text_ContactEmail")
    public void setContactEmail(String[] contactEmail) {
        this.contactEmail = contactEmail;
    }

    @PdfFieldAnnotation(name = "Text_ContactAddress")
    public String[] getContactAddress() {
        return contactAddress;
    }

    @PdfFieldAnnotation(name = "Text_ContactAddress")
    public void setContactAddress(String[] contactAddress) {
        this.contactAddress = contactAddress;
    }

    /**
     * The location contact arrays are separate from the contact arrays. A lookup of
     * "Text_LocationContactName" never returns contactName.
     */
    @PdfFieldAnnotation(name = "Text_LocationContactName")
    public String[] getLocationContactName() {
        return locationContactName;
    }

    @PdfFieldAnnotation(name = "Text_LocationContactName")
    public void setLocationContactName(String[] locationContactName) {
        this.locationContactName = locationContactName;
    }

    @PdfFieldAnnotation(name = "Text_LocationContactFunction")
    public String[] getLocationContactFunction() {
        return locationContactFunction;
    }

    @PdfFieldAnnotation(name = "Text_LocationContactFunction")
    public void setLocationContactFunction(String[] locationContactFunction) {
        this.locationContactFunction = locationContactFunction;
    }

    @PdfFieldAnnotation(name = "Text_LocationContactAllPhone")
    public String[] getLocationContactAllPhone() {
        return locationContactAllPhone;
    }

    @PdfFieldAnnotation(name = "Text_LocationContactAllPhone")
    public void setLocationContactAllPhone(String[] locationContactAllPhone) {
        this.locationContactAllPhone = locationContactAllPhone;
    }

    @PdfFieldAnnotation(name = "Text_LocationContactPhone")
    public String[] getLocationContactPhone() {
        return locationContactPhone;
    }

    @PdfFieldAnnotation(name = "Text_LocationContactPhone")
    public void setLocationContactPhone(String[] locationContactPhone) {
        this.locationContactPhone = locationContactPhone;
    }

    @PdfFieldAnnotation(name = "Text_LocationContactPhoneMobile")
    public String[] getLocationContactPhoneMobile() {
        return locationContactPhoneMobile;
    }

    @PdfFieldAnnotation(name = "Text_LocationContactPhoneMobile")
    public void setLocationContactPhoneMobile(String[] locationContactPhoneMobile) {
        this.locationContactPhoneMobile = locationContactPhoneMobile;
    }

    /**
     * From here the setter comes before the getter. Source order does not matter to
     * getValueForField, which calls each getter by name.
     */
    @PdfFieldAnnotation(name = "Text_ServiceContractTeam")
    public void setServiceContractTeam(String serviceContractTeam) {
        this.serviceContractTeam = serviceContractTeam;
    }

    @PdfFieldAnnotation(name = "Text_ServiceContractTeam")
    public String getServiceContractTeam() {
        return serviceContractTeam;
    }

    /**
     * The singular team value. "Text_ServiceScheduleTeam" and "Text_ServiceScheduleTeams" are
     * distinct names, and each reaches only its own field.
     */
    @PdfFieldAnnotation(name = "Text_ServiceScheduleTeam")
    public void setServiceScheduleTeam(String serviceScheduleTeam) {
        this.serviceScheduleTeam = serviceScheduleTeam;
    }

    @PdfFieldAnnotation(name = "Text_ServiceScheduleTeam")
    public String getServiceScheduleTeam() {
        return serviceScheduleTeam;
    }

    /**
     * Stores the array reference given, so later changes to that array's elements show through.
     */
    @PdfFieldAnnotation(name = "Text_ServiceScheduleTeams")
    public void setServiceScheduleTeams(String[] serviceScheduleTeams) {
        this.serviceScheduleTeams = serviceScheduleTeams;
    }

    @PdfFieldAnnotation(name = "Text_ServiceScheduleTeams")
    public String[] getServiceScheduleTeams() {
        return serviceScheduleTeams;
    }

    /**
     * The code and the name of the schedule team are separate values. Setting the name does not
     * look up or fill the code.
     */
    @PdfFieldAnnotation(name = "Text_ServiceScheduleTeamCode")
    public void setServiceScheduleTeamCode(String serviceScheduleTeamCode) {
        this.serviceScheduleTeamCode = serviceScheduleTeamCode;
    }

    @PdfFieldAnnotation(name = "Text_ServiceScheduleTeamCode")
    public String getServiceScheduleTeamCode() {
        return serviceScheduleTeamCode;
    }

    @PdfFieldAnnotation(name = "Text_ServiceScheduleTeamCodes")
    public void setServiceScheduleTeamCodes(String[] serviceScheduleTeamCodes) {
        this.serviceScheduleTeamCodes = serviceScheduleTeamCodes;
    }

    @PdfFieldAnnotation(name = "Text_ServiceScheduleTeamCodes")
    public String[] getServiceScheduleTeamCodes() {
        return serviceScheduleTeamCodes;
    }

    @PdfFieldAnnotation(name = "Text_ServiceScheduleTeamName")
    public void setServiceScheduleTeamName(String serviceScheduleTeamName) {
        this.serviceScheduleTeamName = serviceScheduleTeamName;
    }

    @PdfFieldAnnotation(name = "Text_ServiceScheduleTeamName")
    public String getServiceScheduleTeamName() {
        return serviceScheduleTeamName;
    }

    @PdfFieldAnnotation(name = "Text_ServiceScheduleTeamNames")
    public void setServiceScheduleTeamNames(String[] serviceScheduleTeamNames) {
        this.serviceScheduleTeamNames = serviceScheduleTeamNames;
    }

    @PdfFieldAnnotation(name = "Text_ServiceScheduleTeamNames")
    public String[] getServiceScheduleTeamNames() {
        return serviceScheduleTeamNames;
    }

    /**
     * The singular provider value. It is independent of the contractorProviders array and of the
     * name and code fields.
     */
    @PdfFieldAnnotation(name = "Text_ContractorProvider")
    public void setContractorProvider(String contractorProvider) {
        this.contractorProvider = contractorProvider;
    }

    @PdfFieldAnnotation(name = "Text_ContractorProvider")
    public String getContractorProvider() {
        return contractorProvider;
    }

    /**
     * The plural form is a String[] whose elements need not match the singular fields in number or
     * order.
     */
    @PdfFieldAnnotation(name = "Text_ContractorProviders")
    public void setContractorProviders(String[] contractorProviders) {
        this.contractorProviders = contractorProviders;
    }

    @PdfFieldAnnotation(name = "Text_ContractorProviders")
    public String[] getContractorProviders() {
        return contractorProviders;
    }

    @PdfFieldAnnotation(name = "Text_ContractorProviderCode")
    public void setContractorProviderCode(String contractorProviderCode) {
        this.contractorProviderCode = contractorProviderCode;
    }

    @PdfFieldAnnotation(name = "Text_ContractorProviderCode")
    public String getContractorProviderCode() {
        return contractorProviderCode;
    }

    @PdfFieldAnnotation(name = "Text_ContractorProviderCodes")
    public void setContractorProviderCodes(String[] contractorProviderCodes) {
        this.contractorProviderCodes = contractorProviderCodes;
    }

    @PdfFieldAnnotation(name = "Text_ContractorProviderCodes")
    public String[] getContractorProviderCodes() {
        return contractorProviderCodes;
    }

    @PdfFieldAnnotation(name = "Text_ContractorProviderName")
    public void setContractorProviderName(String contractorProviderName) {
        this.contractorProviderName = contractorProviderName;
    }

    @PdfFieldAnnotation(name = "Text_ContractorProviderName")
    public String getContractorProviderName() {
        return contractorProviderName;
    }

    @PdfFieldAnnotation(name = "Text_ContractorProviderNames")
    public void setContractorProviderNames(String[] contractorProviderNames) {
        this.contractorProviderNames = contractorProviderNames;
    }

    @PdfFieldAnnotation(name = "Text_ContractorProviderNames")
    public String[] getContractorProviderNames() {
        return contractorProviderNames;
    }

    @PdfFieldAnnotation(name = "Text_ContractorProviderAddress")
    public void setContractorProviderAddress(String contractorProviderAddress) {
        this.contractorProviderAddress = contractorProviderAddress;
    }

    @PdfFieldAnnotation(name = "Text_ContractorProviderAddress")
    public String getContractorProviderAddress() {
        return contractorProviderAddress;
    }

    @PdfFieldAnnotation(name = "Text_ContractorProviderAddresses")
    public void setContractorProviderAddresses(String[] contractorProviderAddresses) {
        this.contractorProviderAddresses = contractorProviderAddresses;
    }

    @PdfFieldAnnotation(name = "Text_ContractorProviderAddresses")
    public String[] getContractorProviderAddresses() {
        return contractorProviderAddresses;
    }

    @PdfFieldAnnotation(name = "Text_ContractorProviderEmail")
    public void setContractorProviderEmail(String contractorProviderEmail) {
        this.contractorProviderEmail = contractorProviderEmail;
    }

    @PdfFieldAnnotation(name = "Text_ContractorProviderEmail")
    public String getContractorProviderEmail() {
        return contractorProviderEmail;
    }

    @PdfFieldAnnotation(name = "Text_ContractorProviderEmails")
    public void setContractorProviderEmails(String[] contractorProviderEmails) {
        this.contractorProviderEmails = contractorProviderEmails;
    }

    @PdfFieldAnnotation(name = "Text_ContractorProviderEmails")
    public String[] getContractorProviderEmails() {
        return contractorProviderEmails;
    }

    /**
     * The grouped email value is independent of contractorProviderEmail and
     * contractorProviderEmails. Nothing here groups those into it.
     */
    @PdfFieldAnnotation(name = "Text_ContractorProviderGroupedEmail")
    public void setContractorProviderGroupedEmail(String contractorProviderGroupedEmail) {
        this.contractorProviderGroupedEmail = contractorProviderGroupedEmail;
    }

    @PdfFieldAnnotation(name = "Text_ContractorProviderGroupedEmail")
    public String getContractorProviderGroupedEmail() {
        return contractorProviderGroupedEmail;
    }

    @PdfFieldAnnotation(name = "Text_ContractorProviderGroupedEmails")
    public void setContractorProviderGroupedEmails(String[] contractorProviderGroupedEmails) {
        this.contractorProviderGroupedEmails = contractorProviderGroupedEmails;
    }

    @PdfFieldAnnotation(name = "Text_ContractorProviderGroupedEmails")
    public String[] getContractorProviderGroupedEmails() {
        return contractorProviderGroupedEmails;
    }

    @PdfFieldAnnotation(name = "Text_ContractorProviderPhoneNumber")
    public void setContractorProviderPhoneNumber(String contractorProviderPhoneNumber) {
        this.contractorProviderPhoneNumber = contractorProviderPhoneNumber;
    }

    @PdfFieldAnnotation(name = "Text_ContractorProviderPhoneNumber")
    public String getContractorProviderPhoneNumber() {
        return contractorProviderPhoneNumber;
    }

    @PdfFieldAnnotation(name = "Text_ContractorProviderPhoneNumbers")
    public void setContractorProviderPhoneNumbers(String[] contractorProviderPhoneNumbers) {
        this.contractorProviderPhoneNumbers = contractorProviderPhoneNumbers;
    }

    @PdfFieldAnnotation(name = "Text_ContractorProviderPhoneNumbers")
    public String[] getContractorProviderPhoneNumbers() {
        return contractorProviderPhoneNumbers;
    }

    /**
     * Stored as given. It is not assembled from contractorProviderPhoneNumber or from the array of
     * phone numbers.
     */
    @PdfFieldAnnotation(name = "Text_ContractorProviderGroupedPhoneNumber")
    public void setContractorProviderGroupedPhoneNumber(String contractorProviderGroupedPhoneNumber) {
        this.contractorProviderGroupedPhoneNumber = contractorProviderGroupedPhoneNumber;
    }

    @PdfFieldAnnotation(name = "Text_ContractorProviderGroupedPhoneNumber")
    public String getContractorProviderGroupedPhoneNumber() {
        return contractorProviderGroupedPhoneNumber;
    }

    @PdfFieldAnnotation(name = "Text_ContractorProviderGroupedPhoneNumbers")
    public void setContractorProviderGroupedPhoneNumbers(String[] contractorProviderGroupedPhoneNumbers) {
        this.contractorProviderGroupedPhoneNumbers = contractorProviderGroupedPhoneNumbers;
    }

    @PdfFieldAnnotation(name = "Text_ContractorProviderGroupedPhoneNumbers")
    public String[] getContractorProviderGroupedPhoneNumbers() {
        return contractorProviderGroupedPhoneNumbers;
    }

    /**
     * The organization setters and getters follow the provider ones. Each pair keeps its own
     * field, and nothing is shared between the two groups.
     */
    @PdfFieldAnnotation(name = "Text_ContractorOrganization")
    public void setContractorOrganization(String contractorOrganization) {
        this.contractorOrganization = contractorOrganization;
    }

    @PdfFieldAnnotation(name = "Text_ContractorOrganization")
    public String getContractorOrganization() {
        return contractorOrganization;
    }

    @PdfFieldAnnotation(name = "Text_ContractorOrganizations")
    public void setContractorOrganizations(String[] contractorOrganizations) {
        this.contractorOrganizations = contractorOrganizations;
    }

    @PdfFieldAnnotation(name = "Text_ContractorOrganizations")
    public String[] getContractorOrganizations() {
        return contractorOrganizations;
    }

    @PdfFieldAnnotation(name = "Text_ContractorOrganizationCode")
    public void setContractorOrganizationCode(String contractorOrganizationCode) {
        this.contractorOrganizationCode = contractorOrganizationCode;
    }

    @PdfFieldAnnotation(name = "Text_ContractorOrganizationCode")
    public String getContractorOrganizationCode() {
        return contractorOrganizationCode;
    }

    @PdfFieldAnnotation(name = "Text_ContractorOrganizationCodes")
    public void setContractorOrganizationCodes(String[] contractorOrganizationCodes) {
        this.contractorOrganizationCodes = contractorOrganizationCodes;
    }

    @PdfFieldAnnotation(name = "Text_ContractorOrganizationCodes")
    public String[] getContractorOrganizationCodes() {
        return contractorOrganizationCodes;
    }

    /**
     * Name and code are stored apart, so a caller may set one without the other. Each one looks up
     * as null until it is set.
     */
    @PdfFieldAnnotation(name = "Text_ContractorOrganizationName")
    public void setContractorOrganizationName(String contractorOrganizationName) {
        this.contractorOrganizationName = contractorOrganizationName;
    }

    @PdfFieldAnnotation(name = "Text_ContractorOrganizationName")
    public String getContractorOrganizationName() {
        return contractorOrganizationName;
    }

    @PdfFieldAnnotation(name = "Text_ContractorOrganizationNames")
    public void setContractorOrganizationNames(String[] contractorOrganizationNames) {
        this.contractorOrganizationNames = contractorOrganizationNames;
    }

    @PdfFieldAnnotation(name = "Text_ContractorOrganizationNames")
    public String[] getContractorOrganizationNames() {
        return contractorOrganizationNames;
    }

    @PdfFieldAnnotation(name = "Text_ContractorOrganizationAddress")
    public void setContractorOrganizationAddress(String contractorOrganizationAddress) {
        this.contractorOrganizationAddress = contractorOrganizationAddress;
    }

    @PdfFieldAnnotation(name = "Text_ContractorOrganizationAddress")
    public String getContractorOrganizationAddress() {
        return contractorOrganizationAddress;
    }

    @PdfFieldAnnotation(name = "Text_ContractorOrganizationAddresses")
    public void setContractorOrganizationAddresses(String[] contractorOrganizationAddresses) {
        this.contractorOrganizationAddresses = contractorOrganizationAddresses;
    }

    @PdfFieldAnnotation(name = "Text_ContractorOrganizationAddresses")
    public String[] getContractorOrganizationAddresses() {
        return contractorOrganizationAddresses;
    }

    @PdfFieldAnnotation(name = "Text_ContractorOrganizationEmail")
    public void setContractorOrganizationEmail(String contractorOrganizationEmail) {
        this.contractorOrganizationEmail = contractorOrganizationEmail;
    }

    @PdfFieldAnnotation(name = "Text_ContractorOrganizationEmail")
    public String getContractorOrganizationEmail() {
        return contractorOrganizationEmail;
    }

    @PdfFieldAnnotation(name = "Text_ContractorOrganizationEmails")
    public void setContractorOrganizationEmails(String[] contractorOrganizationEmails) {
        this.contractorOrganizationEmails = contractorOrganizationEmails;
    }

    @PdfFieldAnnotation(name = "Text_ContractorOrganizationEmails")
    public String[] getContractorOrganizationEmails() {
        return contractorOrganizationEmails;
    }

    @PdfFieldAnnotation(name = "Text_ContractorOrganizationPhoneNumber")
    public void setContractorOrganizationPhoneNumber(String contractorOrganizationPhoneNumber) {
        this.contractorOrganizationPhoneNumber = contractorOrganizationPhoneNumber;
    }

    @PdfFieldAnnotation(name = "Text_ContractorOrganizationPhoneNumber")
    public String getContractorOrganizationPhoneNumber() {
        return contractorOrganizationPhoneNumber;
    }

    @PdfFieldAnnotation(name = "Text_ContractorOrganizationPhoneNumbers")
    public void setContractorOrganizationPhoneNumbers(String[] contractorOrganizationPhoneNumbers) {
        this.contractorOrganizationPhoneNumbers = contractorOrganizationPhoneNumbers;
    }

    @PdfFieldAnnotation(name = "Text_ContractorOrganizationPhoneNumbers")
    public String[] getContractorOrganizationPhoneNumbers() {
        return contractorOrganizationPhoneNumbers;
    }

    /**
     * Like the provider version, the grouped email is its own stored value and is returned exactly
     * as set.
     */
    @PdfFieldAnnotation(name = "Text_ContractorOrganizationGroupedEmail")
    public void setContractorOrganizationGroupedEmail(String contractorOrganizationGroupedEmail) {
        this.contractorOrganizationGroupedEmail = contractorOrganizationGroupedEmail;
    }

    @PdfFieldAnnotation(name = "Text_ContractorOrganizationGroupedEmail")
    public String getContractorOrganizationGroupedEmail() {
        return contractorOrganizationGroupedEmail;
    }

    @PdfFieldAnnotation(name = "Text_ContractorOrganizationGroupedEmails")
    public void setContractorOrganizationGroupedEmails(String[] contractorOrganizationGroupedEmails) {
        this.contractorOrganizationGroupedEmails = contractorOrganizationGroupedEmails;
    }

    @PdfFieldAnnotation(name = "Text_ContractorOrganizationGroupedEmails")
    public String[] getContractorOrganizationGroupedEmails() {
        return contractorOrganizationGroupedEmails;
    }

    @PdfFieldAnnotation(name = "Text_ContractorOrganizationGroupedPhoneNumber")
    public void setContractorOrganizationGroupedPhoneNumber(String contractorOrganizationGroupedPhoneNumber) {
        this.contractorOrganizationGroupedPhoneNumber = contractorOrganizationGroupedPhoneNumber;
    }

    @PdfFieldAnnotation(name = "Text_ContractorOrganizationGroupedPhoneNumber")
    public String getContractorOrganizationGroupedPhoneNumber() {
        return contractorOrganizationGroupedPhoneNumber;
    }

    /**
     * Stores the array reference. Lookups of "Text_ContractorOrganizationGroupedPhoneNumbers"
     * return this same array object.
     */
    @PdfFieldAnnotation(name = "Text_ContractorOrganizationGroupedPhoneNumbers")
    public void setContractorOrganizationGroupedPhoneNumbers(String[] contractorOrganizationGroupedPhoneNumbers) {
        this.contractorOrganizationGroupedPhoneNumbers = contractorOrganizationGroupedPhoneNumbers;
    }

    @PdfFieldAnnotation(name = "Text_ContractorOrganizationGroupedPhoneNumbers")
    public String[] getContractorOrganizationGroupedPhoneNumbers() {
        return contractorOrganizationGroupedPhoneNumbers;
    }

    /**
     * Overrides the DocumentModelBase method. It resolves a field name to the value currently
     * held, returned as Object: a String, a String[], a Date, or null.
     */
    @Override
    public Object getValueForField(String pFieldName) {
        // The name is lowercased before the switch, so every case label must be all lowercase. A
        // label written as "text_ClientName1" could never match. For example, "Date_ClientDob"
        // becomes "date_clientdob" and returns getClientDob(). A null pFieldName throws
        // NullPointerException at toLowerCase. The order of the cases does not affect which one is
        // chosen, and a duplicate label would stop the class from compiling.
        switch (pFieldName.toLowerCase()) {
            // Returns only the single-line address. It never falls back to the first and second
            // lines when address is null.
            case "text_address": {
                return this.getAddress();
            }
            // One of the cases that returns a String[]. A caller must check the runtime type of
            // the result before treating it as text.
            case "text_serviceschedulereferencenumber": {
                return this.getServiceScheduleReferenceNumber();
            }
            // Two client name values reached by two labels. They differ only in the final digit
            // and must be spelled exactly, apart from case.
            case "text_clientname2": {
                return this.getClientName2();
            }
            case "text_clientname1": {
                return this.getClientName1();
            }
            case "text_clientpartner": {
                return this.getClientPartner();
            }
            case "text_clientownname": {
                return this.getClientOwnName();
            }
            // This case has no braces, but the return still ends it, so control never falls
            // through into "text_clientgender".
            case "date_clientdob":
                return this.getClientDob();
            case "text_clientgender": {
                return this.getClientGender();
            }
            case "text_clientphone": {
                return this.getClientPhone();
            }
            // A Date result. It is null on a model whose setCurrentDate was never called.
            case "date_currentdate":
                return this.getCurrentDate();
            case "text_recordedteam": {
                return this.getRecordedTeam();
            }
            // Returns the whole contact name array. Picking out a single entry is left to the
            // caller.
            case "text_contactname": {
                return this.getContactName();
            }
            case "text_employeephone": {
                return this.getEmployeePhone();
            }
            case "text_contactgender": {
                return this.getContactGender();
            }
            // Returns the barcode value array, the same object the setter stored.
            case "text_barcodevalue": {
                return this.getBarcodeValue();
            }
            // Returns a Date for a Time_ name. The caller decides which part of the instant to
            // use.
            case "time_currenttime":
                return this.getCurrentTime();
            case "text_employeename1": {
                return this.getEmployeeName1();
            }
            case "text_clientemail": {
                return this.getClientEmail();
            }
            case "text_employeeteam": {
                return this.getEmployeeTeam();
            }
            case "date_employeedob":
                return this.getEmployeeDob();
            // The client number comes back as a String, exactly as set.
            case "text_clientnumber": {
                return this.getClientNumber();
            }
            // "text_product", "text_productcode" and "text_productname" each reach a different
            // array. A lookup of one never returns another.
            case "text_product": {
                return this.getProduct();
            }
            case "text_productcode": {
                return this.getProductCode();
            }
            case "text_employeename2": {
                return this.getEmployeeName2();
            }
            case "text_activityname": {
                return this.getActivityName();
            }
            case "text_activitycode": {
                return this.getActivityCode();
            }
            case "text_productname": {
                return this.getProductName();
            }
            // keyInfo and keyNeeded are looked up separately and both return plain strings.
            case "text_keyinfo": {
                return this.getKeyInfo();
            }
            case "text_keyneeded": {
                return this.getKeyNeeded();
            }
            case "text_clientnote": {
                return this.getClientNote();
            }
            // Returns the type array, which has no enforced length link to the barcode values
            // array.
            case "text_barcodetype": {
                return this.getBarcodeType();
            }
            case "text_activity": {
                return this.getActivity();
            }
            // The stored value is returned unchanged. No masking takes place in this lookup.
            case "text_clientssn": {
                return this.getClientSsn();
            }
            // Braceless like the date cases. The return statement keeps it from running on into
            // "text_contactemail".
            case "text_contacttype":
                return this.getContactType();
            case "text_contactemail": {
                return this.getContactEmail();
            }
            case "text_contactphone": {
                return this.getContactPhone();
            }
            case "text_clientfirstname": {
                return this.getClientFirstName();
            }
            case "text_clientpartnername": {
                return this.getClientPartnerName();
            }
            case "text_addresssecondline": {
                return this.getAddressSecondLine();
            }
            case "text_clientpartnerinitials": {
                return this.getClientPartnerInitials();
            }
            // Returns the Date stored for the appointment start day, or null.
            case "date_appointmentstartdate":
                return this.getAppointmentStartDate();
            case "text_clientownnamepostfix": {
                return this.getClientOwnNamePostfix();
            }
            case "text_clientownnameprefix": {
                return this.getClientOwnNamePrefix();
            }
            case "text_clientlastname": {
                return this.getClientLastName();
            }
            case "date_appointmentenddate":
                return this.getAppointmentEndDate();
            case "text_clientpartnernamepostfix": {
                return this.getClientPartnerNamePostfix();
            }
            // The Time_ appointment start is a separate Date field from the Date_ one. The two may
            // hold different instants.
            case "time_appointmentstarttime":
                return this.getAppointmentStartTime();
            case "text_clientinitials": {
                return this.getClientInitials();
            }
            case "text_clientphonemobile": {
                return this.getClientPhoneMobile();
            }
            case "text_clientpartnernameprefix": {
                return this.getClientPartnerNamePrefix();
            }
            case "text_clientphonework": {
                return this.getClientPhoneWork();
            }
            // Returns the combined phone string, which can differ from the three individual phone
            // values.
            case "text_clientallphones": {
                return this.getClientAllPhones();
            }
            case "text_addressfirstline": {
                return this.getAddressFirstLine();
            }
            case "time_appointmentendtime":
                return this.getAppointmentEndTime();
            // The recorded time cases are spread through the switch rather than grouped together.
            // Label order has no effect on matching.
            case "time_recordedstarttime":
                return this.getRecordedStartTime();
            case "date_recordedenddate":
                return this.getRecordedEndDate();
            case "time_recordedendtime":
                return this.getRecordedEndTime();
            case "text_appointmentstatus": {
                return this.getAppointmentStatus();
            }
            case "date_recordedstartdate":
                return this.getRecordedStartDate();
            case "text_employeecontractnumber": {
                return this.getEmployeeContractNumber();
            }
            // The Text_ prefix means this returns a String[] of text, not Date values, despite the
            // name.
            case "text_barcodedatetime": {
                return this.getBarcodeDateTime();
            }
            // Returns the duration text. Nothing is computed from the recorded start and end
            // values.
            case "text_recordedduration": {
                return this.getRecordedDuration();
            }
            // A String[] result, one entry per product as the caller stored them.
            case "text_recordeddurationproduct": {
                return this.getRecordedDurationProduct();
            }
            case "text_employeeemailwork": {
                return this.getEmployeeEmailWork();
            }
            case "text_employeenumber": {
                return this.getEmployeeNumber();
            }
            case "text_recordedactivity": {
                return this.getRecordedActivity();
            }
            case "text_employeelastname": {
                return this.getEmployeeLastName();
            }
            case "text_barcodetagname": {
                return this.getBarcodeTagName();
            }
            case "text_recordedremark": {
                return this.getRecordedRemark();
            }
            case "text_employeeinitials": {
                return this.getEmployeeInitials();
            }
            case "text_employeephonework": {
                return this.getEmployeePhoneWork();
            }
            // Private and work email have separate labels. Neither falls back to the other or to
            // the combined email value.
            case "text_employeeemailprivate": {
                return this.getEmployeeEmailPrivate();
            }
            case "text_employeefirstname": {
                return this.getEmployeeFirstName();
            }
            case "text_employeeallphones": {
                return this.getEmployeeAllPhones();
            }
            case "text_employeegender": {
                return this.getEmployeeGender();
            }
            case "text_employeephonemobile": {
                return this.getEmployeePhoneMobile();
            }
            case "text_employeeallemails": {
                return this.getEmployeeAllEmails();
            }
            case "text_barcodetagcode": {
                return this.getBarcodeTagCode();
            }
            // The label uses "allphone" in the singular, to match the annotation
            // "Text_ContactAllPhone". "text_contactallphones" would reach the default case.
            case "text_contactallphone": {
                return this.getContactAllPhone();
            }
            case "text_contactaddress": {
                return this.getContactAddress();
            }
            case "text_recordedactivitycode": {
                return this.getRecordedActivityCode();
            }
            // Location contact values come from their own arrays and never from the contact
            // arrays.
            case "text_locationcontactallphone": {
                return this.getLocationContactAllPhone();
            }
            case "text_servicescheduledescription": {
                return this.getServiceScheduleDescription();
            }
            case "text_locationcontactname": {
                return this.getLocationContactName();
            }
            // Returns the note text as stored.
            case "text_backofficenote": {
                return this.getBackOfficeNote();
            }
            case "text_recordedactivityname": {
                return this.getRecordedActivityName();
            }
            case "text_contactmobilephone": {
                return this.getContactMobilePhone();
            }
            case "text_contactworkphone": {
                return this.getContactWorkPhone();
            }
            case "text_appointmentmessage": {
                return this.getAppointmentMessage();
            }
            // "text_locationcontactphonemobile" and "text_locationcontactphone" are distinct
            // labels, because the match is on the whole string and not on a prefix.
            case "text_locationcontactphonemobile": {
                return this.getLocationContactPhoneMobile();
            }
            case "text_locationcontactphone": {
                return this.getLocationContactPhone();
            }
            case "text_locationcontactfunction": {
                return this.getLocationContactFunction();
            }
            // The single service contract team string. It is unrelated to the service schedule
            // team values.
            case "text_servicecontractteam": {
                return this.getServiceContractTeam();
            }
            // The singular and plural labels differ only by a trailing "s". The whole string must
            // match, so "text_contractorprovider" returns the String and
            // "text_contractorproviders" the String[].
            case "text_contractorprovider": {
                return this.getContractorProvider();
            }
            case "text_contractorproviders": {
                return this.getContractorProviders();
            }
            // The code lookups return the singular String or the plural array, according to the
            // trailing "s".
            case "text_contractorprovidercode": {
                return this.getContractorProviderCode();
            }
            case "text_contractorprovidercodes": {
                return this.getContractorProviderCodes();
            }
            case "text_contractorprovidername": {
                return this.getContractorProviderName();
            }
            case "text_contractorprovidernames": {
                return this.getContractorProviderNames();
            }
            case "text_contractorprovideraddress": {
                return this.getContractorProviderAddress();
            }
            case "text_contractorprovideraddresses": {
                return this.getContractorProviderAddresses();
            }
            case "text_contractorprovideremail": {
                return this.getContractorProviderEmail();
            }
            case "text_contractorprovideremails": {
                return this.getContractorProviderEmails();
            }
            case "text_contractorproviderphonenumber": {
                return this.getContractorProviderPhoneNumber();
            }
            case "text_contractorproviderphonenumbers": {
                return this.getContractorProviderPhoneNumbers();
            }
            // The grouped email has its own label and its own field.
            case "text_contractorprovidergroupedemail": {
                return this.getContractorProviderGroupedEmail();
            }
            case "text_contractorprovidergroupedemails": {
                return this.getContractorProviderGroupedEmails();
            }
            // Returns the grouped phone number string as stored, independent of the plain phone
            // number values.
            case "text_contractorprovidergroupedphonenumber": {
                return this.getContractorProviderGroupedPhoneNumber();
            }
            case "text_contractorprovidergroupedphonenumbers": {
                return this.getContractorProviderGroupedPhoneNumbers();
            }
            // The organization labels mirror the provider ones one for one. Each reaches only the
            // organization field it names.
            case "text_contractororganization": {
                return this.getContractorOrganization();
            }
            case "text_contractororganizations": {
                return this.getContractorOrganizations();
            }
            case "text_contractororganizationcode": {
                return this.getContractorOrganizationCode();
            }
            case "text_contractororganizationcodes": {
                return this.getContractorOrganizationCodes();
            }
            // Returns the singular organization name, or null if it was never set.
            case "text_contractororganizationname": {
                return this.getContractorOrganizationName();
            }
            case "text_contractororganizationnames": {
                return this.getContractorOrganizationNames();
            }
            case "text_contractororganizationaddress": {
                return this.getContractorOrganizationAddress();
            }
            case "text_contractororganizationaddresses": {
                return this.getContractorOrganizationAddresses();
            }
            case "text_contractororganizationemail": {
                return this.getContractorOrganizationEmail();
            }
            case "text_contractororganizationemails": {
                return this.getContractorOrganizationEmails();
            }
            // "phonenumber" and "phonenumbers" return a String and a String[] respectively.
            case "text_contractororganizationphonenumber": {
                return this.getContractorOrganizationPhoneNumber();
            }
            case "text_contractororganizationphonenumbers": {
                return this.getContractorOrganizationPhoneNumbers();
            }
            case "text_contractororganizationgroupedemail": {
                return this.getContractorOrganizationGroupedEmail();
            }
            case "text_contractororganizationgroupedemails": {
                return this.getContractorOrganizationGroupedEmails();
            }
            // The grouped phone number for the organization has its own field and its own label.
            case "text_contractororganizationgroupedphonenumber": {
                return this.getContractorOrganizationGroupedPhoneNumber();
            }
            case "text_contractororganizationgroupedphonenumbers": {
                return this.getContractorOrganizationGroupedPhoneNumbers();
            }
            // The service schedule team labels close the switch. Each returns the singular or
            // plural field its spelling names.
            case "text_servicescheduleteam": {
                return this.getServiceScheduleTeam();
            }
            case "text_servicescheduleteams": {
                return this.getServiceScheduleTeams();
            }
            case "text_servicescheduleteamcode": {
                return this.getServiceScheduleTeamCode();
            }
            case "text_servicescheduleteamcodes": {
                return this.getServiceScheduleTeamCodes();
            }
            // Returns the team name string. The matching code is looked up separately under
            // "text_servicescheduleteamcode".
            case "text_servicescheduleteamname": {
                return this.getServiceScheduleTeamName();
            }
            case "text_servicescheduleteamnames": {
                return this.getServiceScheduleTeamNames();
            }
            // An unknown name returns null, which looks the same as a known field that was never
            // set. A caller cannot tell a misspelled name from an empty value. The appointment
            // reference has no label and also lands here.
            default: {
                return null;
            }
        }
    }
    /**
     * The appointment has no annotation and no case in getValueForField, so a name lookup never
     * returns it. It is reached only through its own getter and setter.
     */
    private Appointment appointment;

    /**
     * Returns the stored reference, or null until setAppointment is called.
     */
    public Appointment getAppointment() {
        return appointment;
    }

    /**
     * The final modifier only stops the parameter being reassigned inside this method. The
     * Appointment is stored as given, without a copy.
     */
    public void setAppointment(final Appointment value) {
        appointment = value;
    }
}
