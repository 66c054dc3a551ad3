/*
 * Shows one location's details in a fragment: name, code, type names, phone, fax, email, website,
 * address, opening hours and contacts. onActivityCreated reads the arguments, registers a
 * broadcast receiver, hides the main holder and starts LoadLocationInfoTask. The task runs
 * LoadData off the UI thread, which fills the location fields through LocationAdapter, and then,
 * back on the UI thread, calls CreateGUI and shows the holder. Those fields are the state shared
 * between the background load and the view building, and each broadcast repeats the whole
 * load-and-build cycle.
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
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

import mch.careware.android.Adapter.LocationAdapter;
import mch.careware.android.Classes.Address;
import mch.careware.android.Classes.LocationContactItem;
import mch.careware.android.Classes.LocationHourItem;
import mch.careware.android.Classes.LocationInfo;
import mch.careware.android.R;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.StringUtils;

public class FragmentLocationInfo extends Fragment implements View.OnClickListener {

    /**
     * Zero means no location was given, and onActivityCreated then finishes the activity instead
     * of loading.
     */
    private int locationID = 0;
    /**
     * Passed only to the hours query and defaults to 0 when the argument is absent.
     */
    private int locationRoomID = 0;

    /**
     * Selects which address and which opening hours are loaded.
     */
    private Date date;

    /**
     * This field and the four below are written by LoadData on the background thread and read by
     * the Create*Gui methods in onPostExecute.
     */
    private LocationInfo locationInfo;
    private Address      locationAddress;
    private List<LocationHourItem> locationHours;
    private List<LocationContactItem> locationContacts;
    /**
     * Holds the comma-joined type names: "" when the ids are null, "-" when no id parsed.
     */
    private String locationTypeList;

    /**
     * Lets onDestroy unregister the receiver only when it was actually registered, and only once.
     */
    private boolean receiverRegistered;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The arguments must be read first, because the locationID check below depends on them.
        ReadStartBundle();

        // Without a view, for example when onCreateView returned null, nothing is registered or
        // loaded.
        if (getView() == null || getActivity() == null) {
            return;
        }

        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("mch.careware.android.Gui.frmAppointmentInfo:LOADEDLOCATIONINFO"));
        receiverRegistered = true;

        // When finishing here, the receiver stays registered until onDestroy unregisters it.
        if (locationID == 0) {
            getActivity().finish();
        }
        else {
            // Hidden until the task has loaded the data and built every section, so an empty
            // layout is never shown.
            getView().findViewById(R.id.mainHolder).setVisibility(View.GONE);
            LoadLocationInfo();
        }

    }

    private void LoadLocationInfo() {
        new LoadLocationInfoTask(this).execute();
    }

    /**
     * Static, holding only a weak reference, so a pending task does not keep the fragment
     * reachable. The fragment may be gone by either phase, so both phases re-check it.
     */
    private static class LoadLocationInfoTask extends AsyncTask<Integer, Integer, Integer> {

        private WeakReference<FragmentLocationInfo> fragmentReference;

        LoadLocationInfoTask(FragmentLocationInfo fragment) {
            fragmentReference = new WeakReference<>(fragment);
        }

        @Override
        protected Integer doInBackground(Integer... params) {

            FragmentLocationInfo fragment = fragmentReference.get();
            // Returns 1 after loading and 0 when the fragment is gone or being removed.
            // onPostExecute does not read this value and re-checks the fragment itself.
            if(fragment != null && !fragment.isRemoving()) {
                fragment.LoadData();
                return 1;
            }

            return 0;

        }

        @Override
        protected void onPostExecute(Integer retired) {
            super.onPostExecute(retired);

            FragmentLocationInfo fragment = fragmentReference.get();
            // A view is required because every Create*Gui step looks up child views.
            if (fragment == null || fragment.isRemoving() || fragment.getView() == null) {
                return;
            }

            // With no valid location, the holder keeps its current visibility, which on the first
            // load is GONE.
            if (!fragment.LocationWasFound())
                return;

            fragment.CreateGUI();

            fragment.getView().findViewById(R.id.mainHolder).setVisibility(View.VISIBLE);
        }

        @Override
        protected void finalize() throws Throwable {
            fragmentReference = null;
            super.finalize();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Returning null here leaves getView() null, so onActivityCreated stops early.
        if (container == null) {
            return null;
        }

        return inflater.inflate(R.layout.tablocationinfo, container, false);
    }


    @Override
    public void onDestroy() {

        if (getActivity() != null && receiverRegistered) {
            getActivity().unregisterReceiver(broadcastReceiver);
            receiverRegistered = false;
        }

        super.onDestroy();
    }

    /**
     * Each matching broadcast starts a fresh load task that rebuilds all sections.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.LogDebug("LocationInformation being refreshed");
            LoadLocationInfo();
        }
    };

    private void ReadStartBundle() {

        Bundle bundle = getArguments();
        if (bundle != null) {
            // getInt yields 0 when the key is missing, which leads to the finish branch.
            locationID = bundle.getInt("locationID");
            locationRoomID = bundle.getInt("locationRoomID", 0);

            // Both a supplied date and the default current date pass through DateTime.getDate, so
            // the queries always receive its result.
            date = (Date) bundle.getSerializable("date");
            if (date == null) {
                date = DateTime.getDate(DateTime.CurrentDate());
            }

            date = DateTime.getDate(date);
        }
    }

    private void LoadData() {

        // Runs on the background thread. When locationInfo is null, the type list is left as it
        // was.
        locationInfo        =      LocationAdapter.getLocationInfo(locationID, getContext());
        locationAddress     =   LocationAdapter.getLocationAddress(getContext(), locationID, date);
        locationHours       =     LocationAdapter.getLocationHours(date, locationID, locationRoomID, getContext());
        locationContacts    =  LocationAdapter.getLocationContacts(locationID, getContext());

        if (locationInfo != null) {
            LoadLocationTypes(locationInfo.getLocationTypeIds());
        }
    }

    private boolean LocationWasFound() {
        // A non-null object is not enough; its ID must also be positive.
        return locationInfo != null && locationInfo.getID() > 0;
    }

    private void LoadLocationTypes(String locationTypeIds) {

        if (locationTypeIds == null) {
            locationTypeList = "";
            return;
        }

        // Example: "3,x,5" parses 3 and appends its name, logs and skips "x", then appends ", "
        // and the name for 5. An entry with spaces such as " 5" also fails parseInt and is
        // skipped.
        String[] locationTypes = locationTypeIds.split(",");
        int locationTypeId;

        StringBuilder locationTypeBuilder = new StringBuilder();

        for (String type : locationTypes) {
            try {
                locationTypeId = Integer.parseInt(type);
                if (locationTypeBuilder.length() > 0) {
                    locationTypeBuilder.append(", ");
                }
                locationTypeBuilder.append(LocationAdapter.getLocationType(locationTypeId, getContext()));
            }
            catch (NumberFormatException e) {
                LogUtils.LogDebug("Error cannot convert LocationTypeId to Integer, value: " + type);
            }
        }

        // When every entry failed, or the string was empty, the field shows "-".
        if (locationTypeBuilder.length() == 0) {
            locationTypeBuilder.append("-");
        }

        locationTypeList = locationTypeBuilder.toString();
    }

    /**
     * Each section is built from its own field, and the order only determines which section is
     * filled first.
     */
    private void CreateGUI() {

        CreateInfoGui();
        CreateAddressGui();
        CreateHoursGui();
        CreateContactsGui();
    }

    private void CreateInfoGui() {

        if (getView() == null) return;

        ((TextView)getView().findViewById(R.id.addressHeader)).setText(locationInfo.getName());
        ((TextView)getView().findViewById(R.id.codeValue)).setText(locationInfo.getCode());
        ((TextView) getView().findViewById(R.id.typeValue)).setText(locationTypeList);

        // "-" counts as no number, as does blank text; the dial button is then hidden.
        if (StringUtils.IsNullOrWhiteSpace(locationInfo.getPhoneNumber()) || locationInfo.getPhoneNumber().equals("-")) {
            getView().findViewById(R.id.dialLocation).setVisibility(View.GONE);
        }
        else {
            TextView phoneNumber = ((TextView) getView().findViewById(R.id.phoneNumber));
            ImageButton dialLocation = ((ImageButton) getView().findViewById(R.id.dialLocation));

            // Shows the short telephone label, a space and the number. The dial button is wired to
            // this fragment's onClick.
            phoneNumber.setText(String.format("%s %s", getString(R.string.phonenumber_short_telephone), locationInfo.getPhoneNumber()));
            dialLocation.setOnClickListener(this);

            phoneNumber.setVisibility(View.VISIBLE);
            dialLocation.setVisibility(View.VISIBLE);
        }

        // Fax uses the same "-" rule as the phone number, while email and website below are
        // checked for blank text only.
        if (!StringUtils.IsNullOrWhiteSpace(locationInfo.getFaxNumber()) && !locationInfo.getFaxNumber().equals("-")) {
            TextView faxNumber = ((TextView) getView().findViewById(R.id.faxNumber));
            faxNumber.setText(String.format("%s %s", getString(R.string.phonenumber_short_fax), locationInfo.getFaxNumber()));
            faxNumber.setVisibility(View.VISIBLE);
        }

        if (!StringUtils.IsNullOrWhiteSpace(locationInfo.getEmail())) {
            TextView email = ((TextView) getView().findViewById(R.id.email));
            email.setText(String.format("%s %s", getString(R.string.communication_short_email), locationInfo.getEmail()));
            email.setVisibility(View.VISIBLE);
        }

        if (!StringUtils.IsNullOrWhiteSpace(locationInfo.getWebsite())) {
            TextView website = ((TextView) getView().findViewById(R.id.website));
            website.setText(String.format("%s %s", getString(R.string.communication_short_website), locationInfo.getWebsite()));
            website.setVisibility(View.VISIBLE);
        }
    }

    private void CreateAddressGui() {

        if (locationAddress == null) {
            return;
        }

        LinearLayout linearLayout = ((LinearLayout)getView().findViewById(R.id.locationAddressContainer));
        // Clearing first means a refresh replaces the address view instead of adding a second one.
        linearLayout.removeAllViews();

        View addressView = locationAddress.getView(getActivity(), false, date, 0);
        addressView.findViewById(R.id.navigateAddressButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field at click time, so after a refresh the newest address is used.
                navigateToAddress(locationAddress);
            }
        });

        linearLayout.addView(addressView);
    }

    private void navigateToAddress(Address address) {

        if (address == null) return;

        // The first argument joins the street and the full house address with a space; the second
        // is the postcode-and-city text.
        String addressArg = address.getStreet() + " " + address.getFullHouseAddress();
        String addressCityArg = address.getPCAndCity();

        NavigationUtils.NavigateTo(getActivity(), address.GetCoordinates(), addressArg, addressCityArg);
    }

    private void CreateHoursGui() {

        if (locationHours.size() == 0 || getView() == null) return;

        LinearLayout linearLayout = ((LinearLayout)getView().findViewById(R.id.hoursHolder));
        // Cleared first so that repeated loads do not duplicate the hour rows.
        linearLayout.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        if (locationHours != null) {
            // Each hour item inflates its own row view, and rows are added in list order.
            for (LocationHourItem hour : locationHours) {
                linearLayout.addView(hour.getView(inflater));

            }
        }
    }

    private void CreateContactsGui() {

        if (locationContacts.size() == 0 || getView() == null) return;

        LinearLayout linearLayout = ((LinearLayout)getView().findViewById(R.id.contactsHolder));
        // Cleared first so that repeated loads do not duplicate the contact rows.
        linearLayout.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        if (locationContacts != null) {
            for (LocationContactItem contact : locationContacts) {
                linearLayout.addView(contact.getView(inflater));

            }
        }

    }

    @Override
    public void onClick(View v) {

        // Only the dial button is handled. ACTION_DIAL opens the dialer with the number filled in,
        // without placing the call.
        switch (v.getId()) {
            case R.id.dialLocation:
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + locationInfo.getPhoneNumber())));
                break;
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the app locale after a configuration change.
        LocaleUtils.updateLocale(getContext());
    }

    @Override
    public void onAttach(Context context) {
        // The locale-updated context is handed to super, so resources resolve in the app's locale
        // from the moment of attachment.
        super.onAttach(LocaleUtils.updateLocale(context));
    }
}
