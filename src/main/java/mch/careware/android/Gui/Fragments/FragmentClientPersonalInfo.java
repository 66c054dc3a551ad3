/*
 * Shows one client's personal data, contact persons and addresses, with buttons to dial numbers or
 * start navigation. onActivityCreated hides mainHolder, registers a broadcast receiver, reads
 * client_id and date from the arguments and starts LoadClientInfoTask. The task runs
 * LoadClientInfoFromDatabase on a background thread, which fills the client, contacts, address and
 * altAddresses fields. onPostExecute then draws them on the main thread through ShowClientInfo,
 * ShowContactInfo, ShowAddressInfo and SetPhoneOptions, and makes mainHolder visible. Each
 * matching broadcast repeats this load. ShowClientInfo rebuilds the shared phoneNumbers list that
 * SetPhoneOptions and onClick read, so it must run before them.
 */
package mch.careware.android.Gui.Fragments;

import HelpLine.Application.Utils.NavigationUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import mch.careware.android.Adapter.ClientAdapter;
import mch.careware.android.Classes.Address;
import mch.careware.android.Classes.Client;
import mch.careware.android.Classes.ContactPerson;
import mch.careware.android.Classes.PersonAddress;
import mch.careware.android.Control.phoneItem;
import mch.careware.android.R;
import mch.careware.android.Utils.ColorHelper;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.PhoneNumberUtils;
import mch.careware.android.Utils.StringUtils;

/**
 * The OnClickListener interface serves only the client's own dial button, which SetPhoneOptions
 * wires to this fragment; contact rows and address buttons use their own lambdas.
 */
public class FragmentClientPersonalInfo extends Fragment implements View.OnClickListener {

    /**
     * Null until the first background load finishes, and null again if the adapter finds no
     * client; ShowClientInfo draws nothing while it is null.
     */
    private Client client;
    private PersonAddress address;
    /**
     * Filled for the fragment's date; ShowAddressInfo reads it only after it has checked that the
     * main address is non-null.
     */
    private List<Address> altAddresses;
    /**
     * The client's own trimmed numbers, rebuilt by ShowClientInfo on each load and read by
     * SetPhoneOptions and onClick.
     */
    private List<phoneItem> phoneNumbers;
    private List<ContactPerson> contacts;
    /**
     * Stays 0 when no arguments are given or the client_id key is missing.
     */
    private int clientID;
    /**
     * Date used for the address lookups; it starts as the construction time and is replaced by the
     * date argument when one is present.
     */
    private Date date = new Date();
    /**
     * Lets onDestroy unregister only a receiver that onActivityCreated actually registered.
     */
    private boolean receiverRegistered;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both are needed: the receiver is registered on the activity and mainHolder is looked up
        // in the view, so without either one nothing is loaded.
        if (getActivity() == null || getView() == null)
            return;

        //Hide the holder containing all the content.
        getView().findViewById(R.id.mainHolder).setVisibility(View.INVISIBLE);

        //There is a BroadcastReceiver registered here. It should be removed at the OnDestroy().
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("mch.careware.android.Gui.frmAppointmentInfo:LOADEDCLIENTINFO"));
        // Set right after registering so onDestroy knows the unregister call is valid.
        receiverRegistered = true;
        // Created before the first load so ShowClientInfo's clear() and SetPhoneOptions always
        // find a list.
        phoneNumbers = new ArrayList<>();
        Bundle arguments = this.getArguments();
        // Without arguments, clientID stays 0 and date keeps the construction-time value.
        if (arguments != null) {
            clientID = arguments.getInt("client_id", 0);
            // getSerializable returns null when the key is missing, and the check below falls back
            // to now. Example: arguments holding only client_id 42 give clientID 42 and date set
            // to the current time.
            date = (Date) arguments.getSerializable("date");
            if (date == null)
                date = new Date();
        }

        // First load; later loads come only from the broadcast receiver.
        LoadClientPersonalInfo();
    }


    // Reloads the client information whenever the broadcast is received.
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // Each broadcast starts a new LoadClientInfoTask, which re-reads every field and redraws
        // the whole screen.
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.LogDebug("ClientInformation being refreshed");
            LoadClientPersonalInfo();
        }
    };

    /**
     * Pairs with the registration in onActivityCreated; unregistering a receiver that is not
     * registered throws IllegalArgumentException, which the flag prevents.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        //Unregister the receiver if it it is registered.
        if (getActivity() != null && receiverRegistered) {
            getActivity().unregisterReceiver(broadcastReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * The task keeps only a weak reference, so a fragment that goes away during the load can still
     * be collected.
     */
    private void LoadClientPersonalInfo() {
        new LoadClientInfoTask(this).execute();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is no view, so getView() stays null and onActivityCreated
        // returns before any load.
        if (container == null) {
            return null;
        }
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.appointmentinfo_tab_personal, container, false);
    }

    /**
     * Runs on the task's background thread and only assigns fields; views are touched later in
     * onPostExecute. Contacts are read for the current date, while the main and alternative
     * addresses use the fragment's date.
     */
    private void LoadClientInfoFromDatabase() {
        client = ClientAdapter.getClient(getContext(), clientID);
        contacts = ClientAdapter.contactPersonInfo(clientID, DateTime.CurrentDate(), getContext());
        address = ClientAdapter.getClientAddress(getContext(), clientID, date);
        altAddresses = ClientAdapter.getAlternativeAddresses(getContext(), clientID, date);
    }

    /**
     * Show top level client data.
     */
    private void ShowClientInfo() {

        // Without a client the top section is left untouched and phoneNumbers keeps its previous
        // content.
        if (client == null || getView() == null) {
            return;
        }

        //Start from an empty list so a refresh does not duplicate the numbers.
        phoneNumbers.clear();

        // Numbers are added in the order landline, mobile, work, which is the order the picker
        // shows; only the landline has no title. Example: a client with only mobile " 0612 "
        // yields one item "0612" with the mobile title, so the dial button dials it directly.
        String phoneNumber = client.getPhoneNumber();
        if (!StringUtils.IsNullOrWhiteSpace(phoneNumber)) {
            phoneItem phone = new phoneItem();
            phone.setNumber(client.getPhoneNumber().trim());
            phoneNumbers.add(phone);
        }

        if (!StringUtils.IsNullOrWhiteSpace(client.getPhoneNumberMobile())) {
            phoneItem phoneMobile = new phoneItem();
            phoneMobile.setNumber(client.getPhoneNumberMobile().trim());
            phoneMobile.setTitle(getString(R.string.phonenumber_mobile));
            phoneNumbers.add(phoneMobile);
        }

        if (!StringUtils.IsNullOrWhiteSpace(client.getPhoneNumberWork())) {
            phoneItem phoneWork = new phoneItem();
            phoneWork.setNumber(client.getPhoneNumberWork().trim());
            phoneWork.setTitle(getString(R.string.phonenumber_work));
            phoneNumbers.add(phoneWork);
        }

        ((TextView) getView().findViewById(R.id.appointmentInfoTitle)).setText(
                String.format("%s%s"
                        , client.getTitle()
                        , (client.getInitials() != null ? ", " + client.getInitials() : "")));
        ((TextView) getView().findViewById(R.id.clientinfo_number_value)).setText(client.getNumber());

        // First name and date of birth holders are only ever made visible here, so when the value
        // is blank they keep the visibility they had before.
        if (!StringUtils.IsNullOrWhiteSpace(client.getFirstName())) {
            ((TextView) getView().findViewById(R.id.clientinfo_firstname_value)).setText(client.getFirstName());
            getView().findViewById(R.id.clientinfo_firstname_holder).setVisibility(View.VISIBLE);
        }

        if (!StringUtils.IsNullOrWhiteSpace(client.getDateOfBirthValue())) {
            ((TextView) getView().findViewById(R.id.clientinfo_dateofbirth_value)).setText(client.getDateOfBirthValue());
            getView().findViewById(R.id.clientinfo_dateofbirth_holder).setVisibility(View.VISIBLE);
        }

        // Unlike the holders above, the BSN holder is set in both branches, so a reload that loses
        // the value hides it again.
        View bsnHolder = getView().findViewById(R.id.clientinfo_bsn_holder);
        if (!StringUtils.IsNullOrWhiteSpace(client.getBSN())) {
            ((TextView) getView().findViewById(R.id.clientinfo_bsn_value)).setText(client.getBSN());
            bsnHolder.setVisibility(View.VISIBLE);
        } else {
            bsnHolder.setVisibility(View.GONE);
        }

        // Hidden exactly when none of the three numbers has text, which is also the case in which
        // phoneNumbers stays empty.
        View callHolder = getView().findViewById(R.id.appointmentInfoDial);
        if (StringUtils.IsNullOrWhiteSpace(client.getPhoneNumber())
                && StringUtils.IsNullOrWhiteSpace(client.getPhoneNumberMobile())
                && StringUtils.IsNullOrWhiteSpace(client.getPhoneNumberWork())
        ) {
            callHolder.setVisibility(View.GONE);
        } else {
            TextView phoneNumberTV = (TextView) getView().findViewById(R.id.clientinfo_phonenumber_value);
            TextView phoneMobileTV = (TextView) getView().findViewById(R.id.clientinfo_phonenumber_mobile_value);
            TextView phoneWorkTV = (TextView) getView().findViewById(R.id.clientinfo_phonenumber_work_value);
            // Each number view may be missing from the layout, hence the null checks; the views
            // show the untrimmed numbers, while phoneNumbers holds trimmed copies.
            if (phoneNumberTV != null && !StringUtils.IsNullOrWhiteSpace(client.getPhoneNumber())) {
                phoneNumberTV.setText(client.getPhoneNumber());
                phoneNumberTV.setVisibility(View.VISIBLE);
            }
            if (phoneMobileTV != null && !StringUtils.IsNullOrWhiteSpace(client.getPhoneNumberMobile())) {
                phoneMobileTV.setText(client.getPhoneNumberMobile());
                phoneMobileTV.setVisibility(View.VISIBLE);
            }
            if (phoneWorkTV != null && !StringUtils.IsNullOrWhiteSpace(client.getPhoneNumberWork())) {
                phoneWorkTV.setText(client.getPhoneNumberWork());
                phoneWorkTV.setVisibility(View.VISIBLE);
            }
            ((TextView) getView().findViewById(R.id.clientinfo_phonenumber_value)).setText(client.getPhoneNumber());
            getView().findViewById(R.id.clientinfo_phonenumber_holder).setVisibility(View.VISIBLE);
            callHolder.setVisibility(View.VISIBLE);
        }

        // Both helpers check the view again and look up their own widgets.
        ShowGenderInfo(client.getGender());

        ShowIsOfMultipleBirth(client.getIsOfMultipleBirth());
    }

    /**
     * Show data of the contact persons attached to the client.
     */
    private void ShowContactInfo() {
        if (getView() == null)
            return;
        LinearLayout contactHolder = (LinearLayout) getView().findViewById(R.id.personalInfoContactsLayout);
        // Clearing first makes a reload replace the rows instead of adding a second set.
        contactHolder.removeAllViews();
        if (contacts == null || contacts.size() <= 0) {
            return;
        }
        int index = 0;
        for (ContactPerson contact : contacts) {
            View view = View.inflate(getActivity(), R.layout.phoneitem, null);
            // The index starts at 0, so the second, fourth and later even-numbered rows get the
            // light blue background.
            if (index % 2 == 1) {
                view.findViewById(R.id.itemBackground).setBackgroundColor(ColorHelper.getColor(getContext(), R.color.supportive_light_blue));
            }
            ((TextView) view.findViewById(R.id.phoneItemTitle)).setText(contact.getTitle());

            //Build a string containing the contact type and all the phonenumbers of the contact.
            StringBuilder subTitle = new StringBuilder();
            // The subtitle starts with the contact type and then has one line per known number,
            // such as the type name, then the short phone label, a space and the number.
            subTitle.append(contact.getContactTypeName());

            //Keep all phone numbers to be displayed.
            List<phoneItem> phoneNumbers = new ArrayList<>();

            // This local phoneNumbers hides the field; each row builds its own list, which its
            // button lambda captures. Numbers are not trimmed here, but the lambda trims when it
            // dials a single number.
            if (!StringUtils.IsNullOrWhiteSpace(contact.getNumber())) {
                subTitle.append("\n");
                subTitle.append(getString(R.string.phonenumber_short_telephone));
                subTitle.append(" ");
                subTitle.append(contact.getNumber());
                phoneItem contactPhone = new phoneItem();
                contactPhone.setNumber(contact.getNumber());
                phoneNumbers.add(contactPhone);
            }

            if (!StringUtils.IsNullOrWhiteSpace(contact.getPhoneNumberMobile())) {
                subTitle.append("\n");
                subTitle.append(getString(R.string.phonenumber_short_mobile));
                subTitle.append(" ");
                subTitle.append(contact.getPhoneNumberMobile());
                phoneItem contactPhoneMobile = new phoneItem();
                contactPhoneMobile.setNumber(contact.getPhoneNumberMobile());
                contactPhoneMobile.setTitle(getString(R.string.phonenumber_mobile));
                phoneNumbers.add(contactPhoneMobile);
            }

            if (!StringUtils.IsNullOrWhiteSpace(contact.getPhoneNumberWork())) {
                subTitle.append("\n");
                subTitle.append(getString(R.string.phonenumber_short_work));
                subTitle.append(" ");
                subTitle.append(contact.getPhoneNumberWork());
                phoneItem contactPhoneWork = new phoneItem();
                contactPhoneWork.setNumber(contact.getPhoneNumberWork());
                contactPhoneWork.setTitle(getString(R.string.phonenumber_work));
                phoneNumbers.add(contactPhoneWork);
            }

            ((TextView) view.findViewById(R.id.phoneItemSubTitle)).setText(subTitle.toString());

            //Set the phonecall button.
            ImageButton btn = (ImageButton) view.findViewById(R.id.dialContactButton);
            // With one number the dialer opens directly with a tel: URI; with two or three, the
            // picker popup is shown.
            if (phoneNumbers.size() > 0) {
                btn.setOnClickListener(view1 -> {
                    //If more than one phone number is available, show the option to pick one of the numbers.
                    if (phoneNumbers.size() == 1)
                        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumbers.get(0).getNumber().trim())));
                    else
                        optionsDialPhone(phoneNumbers);
                });
            } else {
                // A contact without any number gets no dial button.
                btn.setVisibility(View.GONE);
            }

            contactHolder.addView(view);
            index++;
        }
    }

    // Display address information
    private void ShowAddressInfo() {

        // With no main address, neither the main nor the alternative section is changed, so they
        // keep what the layout or an earlier load showed.
        if (getView() == null || address == null)
            return;

        //main address
        LinearLayout mainAddressContainer = (LinearLayout) getView().findViewById(R.id.clientAddressContainer);
        mainAddressContainer.removeAllViews();

        View mainAddress = address.getView(getActivity(), false, date, 0);
        // The lambda reads the address field when tapped, so after a reload it navigates to the
        // newest main address.
        mainAddress.findViewById(R.id.navigateAddressButton).setOnClickListener(view -> navigateToAddress(address));
        mainAddressContainer.addView(mainAddress);

        if (altAddresses.size() > 0) {
            getView().findViewById(R.id.alternativeAddressView).setVisibility(View.VISIBLE);
            TextView alernativeHeader = (TextView) getView().findViewById(R.id.alternativeAddressTitle);
            // One alternative address gets the singular header, and two or more get the plural
            // one.
            if (altAddresses.size() == 1)
                alernativeHeader.setText(getString(R.string.alternative_title_single));
            else
                alernativeHeader.setText(getString(R.string.alternative_title_multiple));

            LinearLayout alternativeAddressContainer = (LinearLayout) getView().findViewById(R.id.alternativeAddressHolder);
            alternativeAddressContainer.removeAllViews();

            for (int i = 0; i < altAddresses.size(); i++) {
                Address fillAddress = altAddresses.get(i);

                View view = fillAddress.getView(getActivity(), true, date, i);
                // The position is copied into a final local for the lambda, which re-reads
                // altAddresses when tapped and checks the bounds. Example: three buttons are
                // shown, a reload stores a one-item list, and tapping the third (listID 2) does
                // nothing until the views are redrawn.
                final int listID = i;

                view.findViewById(R.id.navigateAddressButton).setOnClickListener(v -> {
                    if (altAddresses == null || altAddresses.size() <= listID)
                        return;
                    navigateToAddress(altAddresses.get(listID));
                });

                alternativeAddressContainer.addView(view);
            }
        } else {
            getView().findViewById(R.id.alternativeAddressView).setVisibility(View.GONE);
        }

    }

    /**
     * Tap on the 'navigate' button to prepare for the navigation.
     *
     * @param address The address to navigate to.
     */
    private void navigateToAddress(Address address) {
        if (address == null)
            return;

        // The first field is the street followed by getFullHouseAddress, and the second is
        // getPCAndCity; the coordinates are passed alongside them.
        String[] addressFields = {address.getStreet() + " " + address.getFullHouseAddress(), address.getPCAndCity()};

        NavigationUtils.NavigateTo(getActivity(), address.GetCoordinates(), addressFields[0], addressFields[1]);
    }

    /**
     * Set the ShowIsOfMultipleBirth field to show the correct value. Multiple birth can have three values
     * - null: the 'is of multiple birth' value should be hidden
     * - False: the 'is of multiple birth' value should be shown as 'no'.
     * - True: the 'is of multiple birth' value should be shown as 'yes'.
     *
     * @param value The boolean value stored in the client instance.
     */
    private void ShowIsOfMultipleBirth(Boolean value) {
        if (getView() == null) {
            return;
        }

        LinearLayout multipleBirthHolder = (LinearLayout) getView().findViewById(R.id.clientinfo_multiplebirth_holder);
        TextView isOfMultipleBirthTV = (TextView) getView().findViewById(R.id.clientinfo_isOfMultiplebirth_value);
        // Both views may be missing from the layout; in that case the value is not shown at all.
        if (multipleBirthHolder != null && isOfMultipleBirthTV != null) {
            if (value == null) {
                multipleBirthHolder.setVisibility(View.GONE);
            } else {
                multipleBirthHolder.setVisibility(View.VISIBLE);
                // The Boolean is unboxed only after the null branch, so a null value never reaches
                // the ternary.
                isOfMultipleBirthTV.setText(value ? R.string.yes : R.string.no);
            }
        }
    }

    private void ShowGenderInfo(String gender) {
        if (getView() == null) {
            return;
        }
        // Case-insensitive matching maps "M" and "m" to male and "F" and "f" to female; any other
        // non-blank value, such as "x", shows the undefined text, the same as a blank one.
        Comparator<String> comparator = String.CASE_INSENSITIVE_ORDER;
        if (StringUtils.IsNullOrWhiteSpace(gender)) {
            ((TextView) getView().findViewById(R.id.clientinfo_gender_value)).setText(getString(R.string.genderundefined));
        } else {
            if (comparator.compare(gender, "m") == 0) {
                ((TextView) getView().findViewById(R.id.clientinfo_gender_value)).setText(getString(R.string.gendermale));
            } else if (comparator.compare(gender, "f") == 0) {
                ((TextView) getView().findViewById(R.id.clientinfo_gender_value)).setText(getString(R.string.genderfemale));
            } else {
                ((TextView) getView().findViewById(R.id.clientinfo_gender_value)).setText(getString(R.string.genderundefined));
            }
        }

    }

    /**
     * Runs after ShowClientInfo has rebuilt phoneNumbers. In the empty case it changes the button
     * that ShowClientInfo set to GONE into INVISIBLE, so the button keeps its space.
     */
    private void SetPhoneOptions() {
        if (getView() == null) {
            return;
        }

        ImageButton dial = (ImageButton) getView().findViewById(R.id.appointmentInfoDial);
        if (phoneNumbers.size() == 0) {
            // hide the appointmentIntoDial button if no telephone numbers are known
            dial.setVisibility(View.INVISIBLE);
        } else {
            // Set again on every load; each call replaces the previous listener.
            dial.setOnClickListener(this);
        }
    }

    /**
     * A new helper is created for each tap, and the popup is shown over the current activity.
     */
    private void optionsDialPhone(List<phoneItem> phoneNumbers) {
        PhoneNumberUtils phoneNumberUtils = new PhoneNumberUtils();
        phoneNumberUtils.showPopup(phoneNumbers, getActivity());
    }

    @Override
    public void onClick(View view) {
        // Only the client's own dial button is handled here.
        if (view.getId() == R.id.appointmentInfoDial) {
            // Any failure while starting the dialer or showing the picker, such as
            // ActivityNotFoundException when no app handles ACTION_DIAL, is logged instead of
            // crashing the screen.
            try {
                //If more than one phone number is available, show the option to pick one of the numbers.
                if (phoneNumbers.size() == 1)
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumbers.get(0).getNumber().trim())));
                else
                    optionsDialPhone(phoneNumbers);
            } catch (Exception ex) {
                LogUtils.LogError(ex.getMessage(), ex);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // getContext() is null when the fragment is not attached, so the locale is refreshed only
        // while it is attached.
        Context context = getContext();
        if (context != null)
            LocaleUtils.updateLocale(context);
    }

    @Override
    public void onAttach(Context context) {
        // The superclass receives the context returned by LocaleUtils.updateLocale instead of the
        // raw one.
        super.onAttach(LocaleUtils.updateLocale(context));
    }

    /**
     * LoadClientInfoTask updates the contents of the FragmentClientPersonalInfo.View. New client info is read.
     */
    private static class LoadClientInfoTask extends AsyncTask<Integer, Integer, Integer> {

        /**
         * A weak reference, so a pending task does not keep a destroyed fragment in memory.
         */
        private WeakReference<FragmentClientPersonalInfo> fragmentReference;
        /**
         * Holds the start time in milliseconds, set in doInBackground, so that onPostExecute can
         * log the elapsed time.
         */
        private long timeSpan;

        LoadClientInfoTask(FragmentClientPersonalInfo fragment) {
            this.fragmentReference = new WeakReference<>(fragment);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            timeSpan = new Date().getTime();
            LogUtils.LogDebug("LoadClientInfoTask: doInBackground started");

            FragmentClientPersonalInfo fragment = fragmentReference.get();
            // A fragment that is gone or being removed is not loaded; 0 reports that case, but
            // onPostExecute ignores the result and checks the fragment again itself.
            if (fragment == null || fragment.isRemoving()) {
                LogUtils.LogDebug("LoadClientInfoTask: doInBackground finished, fragment reference is gone.");
                return 0;
            }
            fragment.LoadClientInfoFromDatabase();
            LogUtils.LogDebug("LoadClientInfoTask: doInBackground finished");
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            LogUtils.LogDebug("LoadClientInfoTask: OnPostExecute started");

            FragmentClientPersonalInfo fragment = fragmentReference.get();
            if (fragment == null || fragment.isRemoving()) {
                LogUtils.LogDebug("LoadClientInfoTask: OnPostExecute finished, fragment reference is gone. execution time: " + (new Date().getTime() - timeSpan) + "ms");
                return;
            }

            // ShowClientInfo must come before SetPhoneOptions because it rebuilds the phoneNumbers
            // list that SetPhoneOptions checks.
            fragment.ShowClientInfo();
            fragment.ShowContactInfo();
            fragment.ShowAddressInfo();
            fragment.SetPhoneOptions();

            // mainHolder was hidden in onActivityCreated and is shown only once the fields have
            // been drawn, so the user never sees the half-filled layout.
            if (fragment.getView() != null)
                fragment.getView().findViewById(R.id.mainHolder).setVisibility(View.VISIBLE);

            LogUtils.LogDebug("LoadClientInfoTask: OnPostExecute finished, execution time: " + (new Date().getTime() - timeSpan) + "ms");
        }

        /**
         * Clears and drops the weak reference when the task object is collected, then defers to
         * AsyncTask's finalize.
         */
        @Override
        protected void finalize() throws Throwable {
            if (this.fragmentReference != null) {
                this.fragmentReference.clear();
            }
            this.fragmentReference = null;

            super.finalize();
        }
    }
}
