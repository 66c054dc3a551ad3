/*
 * Holds a provider and an organization contractor, plus a product heading, and builds one inflated
 * Android row that shows each one's name, code, address, phone numbers and emails.
 * CreateContractorView fills or hides each section and wires the dial and mail buttons to private
 * handlers. Those handlers turn the contractor's numbers or addresses into labelled items. With
 * one item they open the dialer or email directly; with more they show a chooser popup through
 * PhoneNumberUtils or EmailUtils. showProviderAddress decides which one of the two addresses the
 * row shows.
 */
package mch.careware.android.Classes.Contractors;

import HelpLine.Application.ReadModel.Shared.EmailType;
import HelpLine.Application.ReadModel.Shared.PhoneNumberType;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import mch.careware.android.Control.EmailItem;
import mch.careware.android.Control.phoneItem;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.EmailUtils;
import mch.careware.android.Utils.PhoneNumberUtils;
import mch.careware.android.Utils.StringUtils;

public class ContractorViewModel {
  private Contractor provider;
  private Contractor organization;
    private String productText;
    /**
     * Only stored and returned here; the four-argument constructor leaves it null and the
     * five-argument one sets it.
     */
    private Integer resourceId;
    /**
     * The activity is held weakly so this view model does not keep it alive; the dial and mail
     * handlers check get() for null and do nothing once it has been collected.
     */
    private WeakReference<Activity> mActivity;

  public ContractorViewModel(Activity activity, Contractor provider, Contractor organization, String productText) {
      mActivity = new WeakReference<>(activity);
      setProvider(provider);
        setOrganization(organization);
        setProductText(productText);
    }

    public ContractorViewModel(Activity activity, Contractor provider, Contractor organization, String productText, Integer resourceId) {
        mActivity = new WeakReference<>(activity);
        setProvider(provider);
        setOrganization(organization);
        setProductText(productText);
        setResourceId(resourceId);
    }

    public Contractor getProvider() {
        return provider;
    }

    public void setProvider(Contractor provider) {
        this.provider = provider;
    }

    public Contractor getOrganization() {
        return organization;
    }

    public void setOrganization(Contractor organization) {
        this.organization = organization;
    }

    public String getProductText() {
        return productText;
    }

    public void setProductText(String productText) {
        this.productText = productText;
    }

    /**
     * The provider address is shown only when the provider has a city and the organization has no address.
     */
    public boolean showProviderAddress() {
      // Only null is checked, not blank text, and the organization's street is ignored. Example:
      // provider city "Town" with organization city and postal code both null gives true. If the
      // organization has only a postal code, the result is false, and CreateContractorView shows
      // the organization address instead.
      if (provider != null && provider.getCity() != null
              && (organization == null || organization.getCity() == null && organization.getPostalCode() == null)) {
          return true;
      }

      return false;
    }

    public boolean IsEqual(ContractorViewModel other) {
        // Contractors are compared by id, and both-null counts as equal; product text and resource
        // id play no part. other must be non-null, and ids on other's side must be non-null
        // because equals is called on them.
        return ((other.getProvider() == null && getProvider() == null) || (other.getProvider() != null && getProvider() != null && other.getProvider().getId().equals(getProvider().getId())))
                && ((other.getOrganization() == null && getOrganization() == null) || (other.getOrganization() != null && getOrganization() != null && other.getOrganization().getId().equals(getOrganization().getId())));
    }

    public static String getAddressText(Contractor provider) {
        // A null contractor gives "", but a contractor with no address fields gives null at the
        // end. Callers see two different empty results.
        if (provider == null)
            return "";

        StringBuilder addressString = new StringBuilder();

        // Row 1 is built when any of street, house number or postfix is non-blank. Example: street
        // "Main", number "5", postal code "1234", city "Town" gives "Main 5\n1234 Town".
        if (!StringUtils.IsNullOrWhiteSpace(provider.getStreet()) || !StringUtils.IsNullOrWhiteSpace(provider.getHouseNumber()) || !StringUtils.IsNullOrWhiteSpace(provider.getHouseNumberPostfix())) {
            addressString.append(createAddressRow1(provider));
        }

        if (!StringUtils.IsNullOrWhiteSpace(provider.getPostalCode())
                || !StringUtils.IsNullOrWhiteSpace(provider.getCity())) {
            // The line break goes only between rows, so an address with just a postal code or city
            // has no leading newline.
            if (addressString.length() > 0)
                addressString.append("\n");
            addressString.append(createAddressRow2(provider));
        }

        return addressString.length() > 0 ? addressString.toString() : null;
    }

    /**
     * Street and house number are tested with IsNullOrEmpty, while the postfix uses
     * IsNullOrWhiteSpace; each appended part is trimmed.
     */
    public static String createAddressRow1(Contractor provider) {
        StringBuilder addressRow = new StringBuilder();

        if (!StringUtils.IsNullOrEmpty(provider.getStreet()))
            addressRow.append(provider.getStreet().trim());

        if (!StringUtils.IsNullOrEmpty(provider.getHouseNumber())) {
            if (addressRow.length() > 0)
                addressRow.append(" ");
            addressRow.append(provider.getHouseNumber().trim());
        }

        if (!StringUtils.IsNullOrWhiteSpace(provider.getHouseNumberPostfix())) {
            // The hyphen is tied to a house number being present. Example: "Main", "5", "a" gives
            // "Main 5-a". Without a number, "Main" and "a" give "Main a", and a postfix alone
            // gives "a" with no separator.
            if (!StringUtils.IsNullOrEmpty(provider.getHouseNumber()))
                addressRow.append("-");
            else if (addressRow.length() > 0) {
                addressRow.append(" ");
            }

            addressRow.append(provider.getHouseNumberPostfix().trim());
        }

        return addressRow.toString();
    }

    public static String createAddressRow2(Contractor provider) {
        StringBuilder addressRow = new StringBuilder();

        // Postal code comes first, then city, with a space only when both are non-blank. Example:
        // "1234" and "Town" give "1234 Town"; a city alone gives "Town".
        if (!StringUtils.IsNullOrWhiteSpace(provider.getPostalCode())) {
            addressRow.append(provider.getPostalCode().trim());

        }

        if (!StringUtils.IsNullOrWhiteSpace(provider.getCity())) {
            if (!StringUtils.IsNullOrWhiteSpace(provider.getPostalCode())) {
                addressRow.append(" ");
            }

            addressRow.append(provider.getCity().trim());
        }
        return addressRow.toString();
    }



    public String getPhoneNumberText(Contractor provider) {
        // A null contractor or a null or empty list gives "". If every number is blank, the
        // builder stays empty and "" is also returned.
        if (provider == null || provider.getPhoneNumbers() == null || provider.getPhoneNumbers().size() == 0)
            return "";

        StringBuilder builder = new StringBuilder();
        for (ContractorPhoneNumber pn : provider.getPhoneNumbers()) {
            if (!StringUtils.IsNullOrWhiteSpace(pn.getNumber())) {
                if (builder.length() > 0)
                    builder.append("\n");

                // Numbers are appended untrimmed, one per line, and blank entries are skipped
                // without leaving empty lines.
                builder.append(pn.getNumber());
            }
        }

        return builder.toString();
    }

    public String getEmailText(Contractor provider) {
        // Works like getPhoneNumberText: one untrimmed, non-blank address per line, with "" when
        // there is nothing to show.
        if (provider == null || provider.getEmails() == null || provider.getEmails().size() == 0)
            return "";

        StringBuilder builder = new StringBuilder();
        for (ContractorEmail email : provider.getEmails()) {
            if (!StringUtils.IsNullOrWhiteSpace(email.getAddress())) {
                if (builder.length() > 0)
                    builder.append("\n");

                builder.append(email.getAddress());
            }
        }

        return builder.toString();
    }

    /**
     * The index argument is not read here. The row comes from R.layout.contractorcell, and every
     * section starts visible until the checks below hide it.
     */
    public LinearLayout CreateContractorView(Context context, int index) {
        LinearLayout convertView = (LinearLayout)View.inflate(context, R.layout.contractorcell, null);
        // If inflation yields nothing, an empty LinearLayout is returned, so callers always get a
        // non-null view.
        if (convertView == null)
            return new LinearLayout(context);

        TextView productHeader = convertView.findViewById(R.id.contractorProductHeader);
        LinearLayout providerContainer = convertView.findViewById(R.id.providerContainer);
        TextView contractorProviderTitle = convertView.findViewById(R.id.contractorProviderTitle);
        TextView contractorProviderCode = convertView.findViewById(R.id.contractorProviderCode);
        TextView contractorProviderAddress = convertView.findViewById(R.id.contractorProviderAddress);
        RelativeLayout contractorProviderPhoneNumberContainer = convertView.findViewById(R.id.contractorProviderPhoneNumberContainer);
        TextView contractorProviderPhoneNumber = convertView.findViewById(R.id.contractorProviderPhoneNumber);
        RelativeLayout contractorProviderEmailContainer = convertView.findViewById(R.id.contractorProviderEmailContainer);
        TextView contractorProviderEmail = convertView.findViewById(R.id.contractorProviderEmail);
        ImageButton btnContractorProviderDial = convertView.findViewById(R.id.contractorProviderDial);
        ImageButton btnContractorProviderMail = convertView.findViewById(R.id.contractorProviderMail);
        LinearLayout organizationContainer = convertView.findViewById(R.id.organizationContainer);
        TextView contractorOrganizationTitle = convertView.findViewById(R.id.contractorOrganizationTitle);
        TextView contractorOrganizationCode = convertView.findViewById(R.id.contractorOrganizationCode);
        TextView contractorOrganizationAddress = convertView.findViewById(R.id.contractorOrganizationAddress);
        RelativeLayout contractorOrganizationPhoneNumberContainer = convertView.findViewById(R.id.contractorOrganizationPhoneNumberContainer);
        TextView contractorOrganizationPhoneNumber = convertView.findViewById(R.id.contractorOrganizationPhoneNumber);
        RelativeLayout contractorOrganizationEmailContainer = convertView.findViewById(R.id.contractorOrganizationEmailContainer);
        TextView contractorOrganizationEmail = convertView.findViewById(R.id.contractorOrganizationEmail);
        ImageButton btnContractorOrganizationDial = convertView.findViewById(R.id.contractorOrganizationDial);
        ImageButton btnContractorOrganizationMail = convertView.findViewById(R.id.contractorOrganizationMail);

        Contractor provider = getProvider();
        Contractor organization = getOrganization();

        // A blank product text hides the header entirely rather than showing an empty line.
        if (!StringUtils.IsNullOrWhiteSpace(getProductText())) {
            productHeader.setText(getProductText());

        } else {
            productHeader.setVisibility(View.GONE);
        }

        if (provider != null) {
            providerContainer.setVisibility(View.VISIBLE);
            contractorProviderTitle.setText(provider.getName());
            contractorProviderCode.setText(provider.getCode());
            // Only one of the two address views is filled: the provider's when showProviderAddress
            // is true, the organization's otherwise.
            if (showProviderAddress()) {
                contractorProviderAddress.setText(getAddressText(provider));
            } else {
                contractorProviderAddress.setVisibility(View.GONE);
            }

            String temp = getPhoneNumberText(provider);
            // The dial listener is attached only when there is visible text; otherwise the whole
            // phone container, button included, is hidden.
            if (!StringUtils.IsNullOrWhiteSpace(temp)) {
                contractorProviderPhoneNumber.setText(temp);

                // The handler reads getProvider() at click time, not the local variable, so a
                // later setProvider changes what is dialled.
                btnContractorProviderDial.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        optionsDialPhoneProvider();
                    }
                });

            } else {
                contractorProviderPhoneNumberContainer.setVisibility(View.GONE);
            }

            temp = getEmailText(provider);
            if (!StringUtils.IsNullOrWhiteSpace(temp)) {
                contractorProviderEmail.setText(temp);

                // Same pattern as the phone section: a listener only when addresses are shown, and
                // the container hidden otherwise.
                btnContractorProviderMail.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        optionsEmailProvider();
                    }
                });
            } else {
                contractorProviderEmailContainer.setVisibility(View.GONE);
            }

        } else {
            providerContainer.setVisibility(View.GONE);
        }

        if (organization != null) {
            organizationContainer.setVisibility(View.VISIBLE);
            organizationContainer.setVisibility(View.VISIBLE);
            contractorOrganizationTitle.setText(organization.getName());
            contractorOrganizationCode.setText(organization.getCode());
            // The inverse of the provider check. If the organization has no address fields,
            // getAddressText returns null and the TextView gets null text.
            if (!showProviderAddress()) {
                contractorOrganizationAddress.setText(getAddressText(organization));
            } else {
                contractorOrganizationAddress.setVisibility(View.GONE);
            }

            // The organization's phone and email sections follow the same fill-or-hide and
            // listener rules as the provider's.
            String temp = getPhoneNumberText(organization);
            if (!StringUtils.IsNullOrWhiteSpace(temp)) {
                contractorOrganizationPhoneNumber.setText(temp);

                btnContractorOrganizationDial.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        optionsDialPhoneOrganization();
                    }
                });

            } else {
                contractorOrganizationPhoneNumberContainer.setVisibility(View.GONE);
            }

            temp = getEmailText(organization);
            if (!StringUtils.IsNullOrWhiteSpace(temp)) {
                contractorOrganizationEmail.setText(temp);

                btnContractorOrganizationMail.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        optionsEmailOrganization();
                    }
                });
            } else {
                contractorOrganizationEmailContainer.setVisibility(View.GONE);
            }
        } else {
            organizationContainer.setVisibility(View.GONE);
        }

        return convertView;
    }



    public Integer getResourceId() {
        return resourceId;
    }

    public void setResourceId(Integer resourceId) {
        this.resourceId = resourceId;
    }

    private void optionsDialPhoneProvider() {
        // Guards only against a missing or empty list. If every entry has an empty number,
        // CreatePhoneItems returns an empty list and DialPhoneNumbers goes to the popup branch
        // with it.
        if (getProvider() == null || getProvider().getPhoneNumbers() == null || getProvider().getPhoneNumbers().size() == 0)
            return;

        DialPhoneNumbers(CreatePhoneItems(getProvider().getPhoneNumbers()));
    }

    private void optionsDialPhoneOrganization() {
        if (getOrganization() == null || getOrganization().getPhoneNumbers() == null || getOrganization().getPhoneNumbers().size() == 0)
            return;

        DialPhoneNumbers(CreatePhoneItems(getOrganization().getPhoneNumbers()));
    }

    /**
     * Entries with a null or empty number are skipped, and the rest are trimmed. Each title is
     * looked up through the application-wide Global context, so this does not depend on the weakly
     * held activity.
     */
    private List<phoneItem> CreatePhoneItems(List<ContractorPhoneNumber> phoneNumbers) {
        Global global = Global.getGlobalApplicationContext();

        List<phoneItem> phoneItems = new ArrayList<phoneItem>();
        for (ContractorPhoneNumber contractorProviderPhoneNumber : phoneNumbers) {
            if (StringUtils.IsNullOrEmpty(contractorProviderPhoneNumber.getNumber()))
                continue;

            phoneItem item = new phoneItem();
            item.setNumber(contractorProviderPhoneNumber.getNumber().trim());
            item.setTitle(GetPhoneTypeText(global, contractorProviderPhoneNumber.getPhoneNumberType()));
            phoneItems.add(item);
        }

        return phoneItems;
    }

    /**
     * Get a string that represents the PhoneNumberType type.
     * @param type The PhoneNumberType for which to get a string.
     * @return A string for the PhoneNumberType type.
     */
    private static String GetPhoneTypeText(Context context, PhoneNumberType type)
    {
        // A null type or a type not listed here gives an empty title rather than failing.
        if(type == PhoneNumberType.Mobile) { return context.getString(R.string.phonenumber_mobile); }
        if(type == PhoneNumberType.Work) { return context.getString(R.string.phonenumber_work); }
        if(type == PhoneNumberType.Fax) { return context.getString(R.string.phonenumber_fax); }
        if(type == PhoneNumberType.Other) { return context.getString(R.string.phonenumber_other); }
        return "";
    }

    /** Method to open multiple number in a multiple choice alert.
     * @param phoneNumbers the List of multi phonenumers.
     */
    private void DialPhoneNumbers(List<phoneItem> phoneNumbers)
    {
        // If the activity has already been collected, the click does nothing.
        if(mActivity.get() == null){return;}

        // A single number opens the dialer through ACTION_DIAL with a "tel:" URI, for example
        // "tel:12345". This pre-fills the number without placing the call.
        if(phoneNumbers.size() == 1){
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(String.format("%s:%s", "tel", phoneNumbers.get(0).getNumber())));
            mActivity.get().startActivity(intent);
            return;
        }

        // For any other count, the list goes to the chooser popup bound to the activity.
        PhoneNumberUtils pnu = new PhoneNumberUtils();
        pnu.showPopup(phoneNumbers, mActivity.get());
    }

    private void optionsEmailProvider() {
        // Same guard as the phone handlers. Entries with empty addresses are removed later in
        // CreateEmailItems, so the list passed on can end up empty.
        if (getProvider() == null || getProvider().getEmails() == null || getProvider().getEmails().size() == 0)
            return;

        EmailAddresses(CreateEmailItems(getProvider().getEmails()));
    }

    private void optionsEmailOrganization() {
        if (getOrganization() == null || getOrganization().getEmails() == null || getOrganization().getEmails().size() == 0)
            return;

        EmailAddresses(CreateEmailItems(getOrganization().getEmails()));
    }

    /**
     * Mirrors DialPhoneNumbers: nothing happens without an activity, one address opens mail
     * directly through EmailUtils, and several open its chooser popup.
     */
    private void EmailAddresses(List<EmailItem> emaiList) {
        if(mActivity.get() == null){return;}

        EmailUtils eu = new EmailUtils();

        if(emaiList.size() == 1){
            // The address is trimmed again here even though CreateEmailItems has already trimmed
            // it.
            eu.EmailAddress(emaiList.get(0).getAddress().trim(), mActivity.get());
            return;
        }

        eu.showPopup(emaiList, mActivity.get());
    }

    /**
     * The trimmed address is stored through EmailItem's setNumber. Titles come from
     * GetEmailTypeText using the Global context, and entries with an empty address are dropped.
     */
    private List<EmailItem> CreateEmailItems(List<ContractorEmail> emails) {
        Global global = Global.getGlobalApplicationContext();

        List<EmailItem> emailItems = new ArrayList<EmailItem>();
        for (ContractorEmail contractorEmail : emails) {
            if (StringUtils.IsNullOrEmpty(contractorEmail.getAddress()))
                continue;

            EmailItem item = new EmailItem();
            item.setNumber(contractorEmail.getAddress().trim());
            item.setTitle(GetEmailTypeText(global, contractorEmail.getEmailType()));
            emailItems.add(item);
        }

        return emailItems;
    }

    /** Method to get the label for the email adres.
     * @param context the application context.
     * @param type the EmailType
     * @return the label of email type.
     */
    private static String GetEmailTypeText(Context context, EmailType type)
    {
        // Work, Private and Other map to string resources; a null or unlisted type gives "".
        if(type == EmailType.Work) { return context.getString(R.string.email_work); }
        if(type == EmailType.Private) { return context.getString(R.string.email_private); }
        if(type == EmailType.Other) { return context.getString(R.string.email_other); }
        return "";
    }
}
