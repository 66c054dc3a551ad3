/*
 * Flattens an appointment's contractors, and each contractor's organization, into string entries
 * of a shared result map for form data. AddContractorsToDictionary first drops null contractors.
 * It then writes key pairs: plural keys hold CsvString of one value per contractor or
 * organization, and singular keys hold the matching value of the first contractor, or "" when that
 * value is blank. Email and phone lists are flattened across contractors, so their length follows
 * the number of emails or phones rather than the number of contractors. Last,
 * AddFullContractorList adds indexed per-contractor keys taken from the unfiltered list; the map
 * passed in is the only state the static helpers share.
 */
package HelpLine.Forms.Managers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mch.careware.android.Utils.StringUtils;
import mch.careware.android.ViewModels.Forms.Data.FormAppointmentDataViewModel;
import mch.careware.android.ViewModels.Forms.Data.FormContractorViewModel;
import mch.careware.android.ViewModels.Forms.Data.FormEmailViewModel;
import mch.careware.android.ViewModels.Forms.Data.FormPhoneNumberViewModel;

public class FormAppointmentDictionaryDataFactoryContractors extends FormAppointmentDictionaryDataFactoryBase {

    /**
     * Writes nothing when task is null, has no contractors, or holds only null contractors; result
     * must be non-null, and keys already in it are overwritten.
     */
    public static void AddContractorsToDictionary(FormAppointmentDataViewModel task, HashMap<String, Object> result) {
        if (task != null && task.Contractors != null && task.Contractors.size() != 0) {

            // Filtering first makes FirstContractor return the first non-null entry, e.g. [null,
            // A] gives A; it also lets the helpers below read fields without tripping on nulls.
            List<FormContractorViewModel> contractors = getNotNullContractors(task.Contractors);

            if (contractors == null || contractors.size() == 0) {
                return;
            }

            // Each entry is "Code | Name", or "" when the code is blank, so the CSV keeps one slot
            // per contractor; codes "C1" and "" with names "Smith" and "Jones" give the two
            // entries "C1 | Smith" and "".
            result.put("contractorproviders", CsvString(GetContractors(contractors)));

            FormContractorViewModel contractor = FirstContractor(contractors);
            // The "Code | Name" form requires a non-blank code; a first contractor with a name but
            // a blank code gets "" here while its name still appears under contractorprovidername.
            result.put("contractorprovider", ContractorCodeNotEmptyOrNull(contractor) ? contractor.Code + " | " + contractor.Name : "");
            result.put("contractorproviderscodes", CsvString(GetContractorCodes(contractors)));
            result.put("contractorproviderscode", ContractorCodeNotEmptyOrNull(contractor) ? contractor.Code : "");
            result.put("contractorprovidersnames", CsvString(GetContractorNames(contractors)));
            result.put("contractorprovidername", ContractorNameNotEmptyOrNull(contractor) ? contractor.Name : "");
            result.put("contractorprovidersaddresses", CsvString(GetContractorProviderAddresses(contractors)));
            result.put("contractorprovidersaddress", ContractorAddressNotEmptyOrNull(contractor) ? contractor.Address : "");
            result.put("contractorprovidersaddressfirstlines", CsvString(GetContractorProviderAddressFirstLines(contractors)));
            result.put("contractorprovideraddressfirstline", ContractorAddressFirstLineNotEmptyOrNull(contractor) ? contractor.AddressFirstLine : "");
            result.put("contractorprovidersaddresssecondlines", CsvString(GetContractorProviderAddressSecondLines(contractors)));
            result.put("contractorprovideraddresssecondline", ContractorAddressSecondLineNotEmptyOrNull(contractor) ? contractor.AddressSecondLine : "");
            // Only the first contractor's first email is used; if that contractor has no emails
            // the singular key gets "" even when later contractors have some.
            FormEmailViewModel firstEmail = FirstContractorEmail(contractor);
            // Flattened list: contractor A with two emails and B with one give three entries, not
            // one per contractor.
            result.put("contractorprovidersemails", CsvString(GetContractorProviderEmails(contractors)));
            result.put("contractorprovideremail", firstEmail != null ? StringUtils.EnsureValue(firstEmail.Address) : "");
            FormPhoneNumberViewModel firstPhone = FirstContractorPhoneNumber(contractor);
            result.put("contractorprovidersphonenumbers", CsvString(GetContractorProviderPhoneNumbers(contractors)));
            result.put("contractorproviderphonenumber", firstPhone != null ? StringUtils.EnsureValue(firstPhone.Number) : "");
            // One slot per contractor, including null organizations; the list builders skip nulls,
            // so with three contractors where one has no organization the organization CSVs hold
            // two entries.
            List<FormContractorViewModel> organizations = getContractorOrganizations(contractors);
            result.put("contractororganizations", CsvString(GetContractors(organizations)));
            result.put("contractororganization", contractor != null && ContractorCodeNotEmptyOrNull(contractor.Organization) ? contractor.Organization.Code + " | " + contractor.Organization.Name : "");
            result.put("contractororganizationscodes", CsvString(GetContractorCodes(organizations)));
            result.put("contractororganizationcode", contractor != null && ContractorCodeNotEmptyOrNull(contractor.Organization) ? contractor.Organization.Code : "");
            result.put("contractororganizationsnames", CsvString(GetContractorNames(organizations)));
            result.put("contractororganizationname", contractor != null && ContractorNameNotEmptyOrNull(contractor.Organization) ? contractor.Organization.Name : "");
            result.put("contractororganizationsaddresses", CsvString(GetContractorProviderAddresses(organizations)));
            result.put("contractororganizationaddress", contractor != null && ContractorAddressNotEmptyOrNull(contractor.Organization) ? contractor.Organization.Address : "");
            result.put("contractororganizationsaddressfirstlines", CsvString(GetContractorProviderAddressFirstLines(organizations)));
            result.put("contractororganizationaddressfirstline", contractor != null && ContractorAddressFirstLineNotEmptyOrNull(contractor.Organization) ? contractor.Organization.AddressFirstLine : "");
            result.put("contractororganizationsaddresssecondlines", CsvString(GetContractorProviderAddressSecondLines(organizations)));
            result.put("contractororganizationaddresssecondline", contractor != null && ContractorAddressSecondLineNotEmptyOrNull(contractor.Organization) ? contractor.Organization.AddressSecondLine : "");
            FormEmailViewModel firstEmailOfFirstOrganization = contractor != null ? FirstContractorEmail(contractor.Organization) : null;
            // Organization emails are read through each contractor's Organization, and
            // GetContractorEmails returns an empty list for a null organization, so contractors
            // without one add nothing.
            result.put("contractororganizationsemails", CsvString(GetContractorOrganizationEmails(contractors)));
            result.put("contractororganizationemail", firstEmailOfFirstOrganization != null ? StringUtils.EnsureValue(firstEmailOfFirstOrganization.Address) : "");
            FormPhoneNumberViewModel firstPhoneOfFirstOrganization = contractor != null ? FirstContractorPhoneNumber(contractor.Organization) : null;
            result.put("contractororganizationsphonenumbers", CsvString(GetContractorOrganizationPhoneNumbers(contractors)));
            result.put("contractororganizationphonenumber", firstPhoneOfFirstOrganization != null ? StringUtils.EnsureValue(firstPhoneOfFirstOrganization.Number) : "");

            // Runs on task.Contractors rather than the filtered list, so the indexes it writes
            // match positions in the original list.
            AddFullContractorList(task, result);
        }
    }

    // Adds per-contractor keys of the form "contractorprovider/<1-based index>/...".
    private static void AddFullContractorList(FormAppointmentDataViewModel task, HashMap<String, Object> result) {
        if (task == null || task.Contractors == null) {
            return;
        }

        // The key index is the position in task.Contractors plus one, counting entries that are
        // skipped for being null or having a blank code, so numbering can have gaps: [A, null, B]
        // gives contractorprovider/1 and contractorprovider/3.
        for (int i = 0; i < task.Contractors.size(); i++) {
            FormContractorViewModel contractor = task.Contractors.get(i);

            if (!ContractorCodeNotEmptyOrNull(contractor)) {
                continue;
            }

            String ContractorProviderName = "contractorprovider" + "/" + (i + 1);

            result.put(ContractorProviderName + "", EnsureValue(contractor.Code) + " | " + EnsureValue(contractor.Name));
            result.put(ContractorProviderName + "/code", EnsureValue(contractor.Code));
            result.put(ContractorProviderName + "/name", EnsureValue(contractor.Name));
            // Address fields are stored as they are, without EnsureValue, so they can be null in
            // the map unlike the code and name entries.
            result.put(ContractorProviderName + "/address", contractor.Address);
            result.put(ContractorProviderName + "/addressfirstline", contractor.AddressFirstLine);
            result.put(ContractorProviderName + "/addresssecondline", contractor.AddressSecondLine);
            AddToDictionaryWithArray(result, ContractorProviderName + "/emails", ContractorProviderName + "/email", GetContractorEmails(contractor));
            AddToDictionaryWithArray(result, ContractorProviderName + "/phonenumbers", ContractorProviderName + "/phonenumber", GetContractorPhoneNumbers(contractor));

            FormContractorViewModel organization = contractor.Organization;

            // Organization keys are written whenever an organization exists; its code is not
            // checked the way the contractor's is at the top of the loop.
            if (organization != null) {
                result.put(ContractorProviderName + "/contractororganization", EnsureValue(organization.Code) + " | " + EnsureValue(organization.Name));
                result.put(ContractorProviderName + "/contractororganization" + "/code", EnsureValue(organization.Code));
                result.put(ContractorProviderName + "/contractororganization" + "/name", EnsureValue(organization.Name));
                result.put(ContractorProviderName + "/contractororganization" + "/address", organization.Address);
                result.put(ContractorProviderName + "/contractororganization" + "/addressfirstline", organization.AddressFirstLine);
                result.put(ContractorProviderName + "/contractororganization" + "/addresssecondline", organization.AddressSecondLine);
                AddToDictionaryWithArray(result, ContractorProviderName + "/contractororganization" + "/emails", ContractorProviderName + "/contractororganization" + "/email", GetContractorEmails(organization));
                AddToDictionaryWithArray(result, ContractorProviderName + "/contractororganization" + "/phonenumbers", ContractorProviderName + "/contractororganization" + "/phonenumber", GetContractorPhoneNumbers(organization));
            }
        }
    }

    /**
     * Null contractors are skipped, but a contractor with a blank code still adds "", so positions
     * stay aligned with GetContractorCodes and GetContractorNames over the same list.
     */
    private static List<String> GetContractors(List<FormContractorViewModel> contractors) {
        List<String> list = new ArrayList<>();
        for (FormContractorViewModel contractor : contractors) {
            if (contractor == null) {
                continue;
            }

            list.add(!StringUtils.IsNullOrWhiteSpace(contractor.Code) ? (contractor.Code + " | " + contractor.Name) : "");
        }
        return list;
    }

    private static List<String> GetContractorCodes(List<FormContractorViewModel> contractors) {
        List<String> list = new ArrayList<>();
        for (FormContractorViewModel contractor : contractors) {
            if (contractor == null) {
                continue;
            }

            list.add(!StringUtils.IsNullOrWhiteSpace(contractor.Code) ? contractor.Code : "");
        }
        return list;
    }

    private static List<String> GetContractorNames(List<FormContractorViewModel> contractors) {
        List<String> list = new ArrayList<>();
        for (FormContractorViewModel contractor : contractors) {
            if (contractor == null) {
                continue;
            }

            list.add(!StringUtils.IsNullOrWhiteSpace(contractor.Name) ? contractor.Name : "");
        }
        return list;
    }

    private static List<String> GetContractorProviderAddresses(List<FormContractorViewModel> contractors) {
        List<String> list = new ArrayList<>();
        for (FormContractorViewModel contractor : contractors) {
            if (contractor == null) {
                continue;
            }

            list.add(!StringUtils.IsNullOrWhiteSpace(contractor.Address) ? contractor.Address : "");
        }
        return list;
    }

    private static List<String> GetContractorProviderAddressFirstLines(List<FormContractorViewModel> contractors) {
        List<String> list = new ArrayList<>();
        for (FormContractorViewModel contractor : contractors) {
            if (contractor == null) {
                continue;
            }

            list.add(!StringUtils.IsNullOrWhiteSpace(contractor.AddressFirstLine) ? contractor.AddressFirstLine : "");
        }
        return list;
    }

    /**
     * Unlike the other field lists, this one passes AddressSecondLine through
     * StringUtils.EnsureValue instead of testing it for blankness.
     */
    private static List<String> GetContractorProviderAddressSecondLines(List<FormContractorViewModel> contractors) {
        List<String> list = new ArrayList<>();
        for (FormContractorViewModel contractor : contractors) {
            if (contractor == null) {
                continue;
            }

            list.add(StringUtils.EnsureValue(contractor.AddressSecondLine));
        }
        return list;
    }

    /**
     * Concatenates each contractor's emails in contractor order; contractors with no emails
     * contribute nothing.
     */
    private static List<String> GetContractorProviderEmails(List<FormContractorViewModel> contractors) {
        List<String> list = new ArrayList<>();
        for (FormContractorViewModel contractor : contractors) {
            if (contractor == null) {
                continue;
            }

            list.addAll(GetContractorEmails(contractor));
        }
        return list;
    }

    private static List<String> GetContractorProviderPhoneNumbers(List<FormContractorViewModel> contractors) {
        List<String> list = new ArrayList<>();
        for (FormContractorViewModel contractor : contractors) {
            if (contractor == null) {
                continue;
            }

            list.addAll(GetContractorPhoneNumbers(contractor));
        }
        return list;
    }

    /**
     * Takes the contractor list, not the organization list, and reads each Organization; a null
     * organization yields an empty list and adds nothing.
     */
    private static List<String> GetContractorOrganizationEmails(List<FormContractorViewModel> contractors) {
        List<String> list = new ArrayList<>();
        for (FormContractorViewModel contractor : contractors) {
            if (contractor == null) {
                continue;
            }

            list.addAll(GetContractorEmails(contractor.Organization));
        }
        return list;
    }

    private static List<String> GetContractorOrganizationPhoneNumbers(List<FormContractorViewModel> contractors) {
        List<String> list = new ArrayList<>();
        for (FormContractorViewModel contractor : contractors) {
            if (contractor == null) {
                continue;
            }

            list.addAll(GetContractorPhoneNumbers(contractor.Organization));
        }
        return list;
    }

    /**
     * Returns an empty list for a null contractor or null Emails, which is what lets callers pass
     * contractor.Organization directly; each element of Emails must be non-null because its
     * Address is read.
     */
    private static List<String> GetContractorEmails(FormContractorViewModel contractor) {
        List<String> list = new ArrayList<>();
        if (contractor != null && contractor.Emails != null) {
            for (FormEmailViewModel email : contractor.Emails) {
                list.add(StringUtils.EnsureValue(email.Address));
            }
        }
        return list;
    }

    /**
     * Same contract as GetContractorEmails, for PhoneNumbers and their Number values.
     */
    private static List<String> GetContractorPhoneNumbers(FormContractorViewModel contractor) {
        List<String> list = new ArrayList<>();
        if (contractor != null && contractor.PhoneNumbers != null) {
            for (FormPhoneNumberViewModel phoneNumber : contractor.PhoneNumbers) {
                list.add(StringUtils.EnsureValue(phoneNumber.Number));
            }
        }
        return list;
    }

    /**
     * Returns null for a null or empty list; AddContractorsToDictionary only calls it after
     * returning early on an empty list.
     */
    private static FormContractorViewModel FirstContractor(List<FormContractorViewModel> contractors) {
        return contractors != null && contractors.size() != 0 ? contractors.get(0) : null;
    }

    /**
     * Returns null when there is no contractor or it has no emails; callers map that null to "".
     */
    private static FormEmailViewModel FirstContractorEmail(FormContractorViewModel contractor) {
        return contractor != null && contractor.Emails != null && contractor.Emails.size() != 0 ? contractor.Emails.get(0) : null;
    }

    private static FormPhoneNumberViewModel FirstContractorPhoneNumber(FormContractorViewModel contractor) {
        return contractor != null && contractor.PhoneNumbers != null && contractor.PhoneNumbers.size() != 0 ? contractor.PhoneNumbers.get(0) : null;
    }


    /**
     * Keeps the original order and always returns a new list, empty when every entry is null.
     */
    private static List<FormContractorViewModel> getNotNullContractors(List<FormContractorViewModel> contractors) {
        List<FormContractorViewModel> result = new ArrayList<>();
        for (FormContractorViewModel c : contractors) {
            if (c == null) {
                continue;
            }

            result.add(c);
        }
        return result;
    }

    /**
     * Each element must be non-null because its Organization is read; AddContractorsToDictionary
     * meets this by passing the null-filtered list. Null organizations are kept in place.
     */
    private static List<FormContractorViewModel> getContractorOrganizations(List<FormContractorViewModel> contractor) {
        List<FormContractorViewModel> organizations = new ArrayList<>();

        if (contractor == null) {
            return organizations;
        }

        for (FormContractorViewModel o : contractor) {
            organizations.add(o.Organization);
        }

        return organizations;
    }

    /**
     * These checks accept a null contractor and return false, so callers can pass
     * contractor.Organization without guarding it first.
     */
    private static boolean ContractorCodeNotEmptyOrNull(FormContractorViewModel contractor) {
        return contractor != null && !StringUtils.IsNullOrWhiteSpace(contractor.Code);
    }

    private static boolean ContractorNameNotEmptyOrNull(FormContractorViewModel contractor) {
        return contractor != null && !StringUtils.IsNullOrWhiteSpace(contractor.Name);
    }

    private static boolean ContractorAddressNotEmptyOrNull(FormContractorViewModel contractor) {
        return contractor != null && !StringUtils.IsNullOrWhiteSpace(contractor.Address);
    }

    private static boolean ContractorAddressFirstLineNotEmptyOrNull(FormContractorViewModel contractor) {
        return contractor != null && !StringUtils.IsNullOrWhiteSpace(contractor.AddressFirstLine);
    }

    private static boolean ContractorAddressSecondLineNotEmptyOrNull(FormContractorViewModel contractor) { return contractor != null && !StringUtils.IsNullOrWhiteSpace(contractor.AddressSecondLine); }

}
