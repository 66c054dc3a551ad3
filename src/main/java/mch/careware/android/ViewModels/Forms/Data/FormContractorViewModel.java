/*
 * Describes a contractor by code, name and address, with its emails and phone numbers, and can
 * nest another contractor as its Organization.
 */
package mch.careware.android.ViewModels.Forms.Data;

import java.util.List;

public class FormContractorViewModel {
    public String Code;
    public String Name;
    public String AddressFirstLine;
    public String AddressSecondLine;
    public String Address;
    public FormContractorViewModel Organization;
    public List<FormEmailViewModel> Emails;
    public List<FormPhoneNumberViewModel> PhoneNumbers;
}
