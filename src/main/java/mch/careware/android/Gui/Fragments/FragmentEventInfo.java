/*
 * Shows the details of one event appointment, chosen by a UUID and titled by a display name from
 * the fragment arguments. Once the activity exists, onActivityCreated caches the widgets, shows
 * the loading panel and starts an AsyncTask that fetches the appointment in the background into
 * the shared appointment field. Back on the UI thread the task either shows the error panel, with
 * a toast when the connection monitor is not connected, or fills the remark, location, address,
 * client and employee sections and switches to the detail panel. The retry button reruns the load,
 * and the open button passes the appointment id to EventAppointmentHelper.
 */
package mch.careware.android.Gui.Fragments;

import HelpLine.Application.ReadModel.Comparator.EventAppointmentClientComparator;
import HelpLine.Application.ReadModel.Comparator.EventAppointmentEmployeeComparator;
import HelpLine.Application.ReadModel.Mobile.EventAppointment;
import HelpLine.Application.ReadModel.Mobile.EventAppointmentAddress;
import HelpLine.Application.ReadModel.Mobile.EventAppointmentClient;
import HelpLine.Application.ReadModel.Mobile.EventAppointmentEmployee;
import HelpLine.Application.ReadModel.Mobile.EventAppointmentLocation;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.UUID;

import mch.careware.android.Connection.ConnectionMonitor;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.EventAppointmentHelper;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.PhoneNumberUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.WCF.CommunicationOfflineException;

public class FragmentEventInfo extends Fragment implements View.OnClickListener {
    private ScrollView viewEvent;
    private LinearLayout viewLoading;
    private LinearLayout viewLoadingError;
    private Button retryButton;
    private Button openButton;
    /**
     * Read from the "EventId" argument; it stays null when the fragment has no arguments.
     */
    private UUID eventAppointmentId;
    private String ItemName;
    private LinearLayout sectionRemark;
    /**
     * Written by the load task on its background thread and read by the Show methods on the UI
     * thread after onPostExecute.
     */
    private EventAppointment appointment;
    private TextView textTypeHeader;
    private TextView textRemark;
    private ImageButton buttonCallLocation;
    private TextView textLocationName;
    private TextView textAddress1;
    private TextView textAddress2;
    private LinearLayout employeeContainer;
    /**
     * A single TextView that receives the sorted client titles joined by newlines, or "-".
     */
    private TextView clientContainer;

    public FragmentEventInfo() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both keys are optional; a missing "ItemName" leaves the header text null.
        Bundle args = getArguments();
        if (args != null) {
            eventAppointmentId = (UUID) args.getSerializable("EventId");
            ItemName = args.getString("ItemName");
        }

        // DrawGUI must run first: the task's onPreExecute calls SetVisibility, which uses the
        // panel fields that DrawGUI assigns.
        DrawGUI();
        StartLoadingData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            // Currently in a layout without a container, so no reason to create our view.
            return null;
        }

        return inflater.inflate(R.layout.tabeventinfo, container, false);
    }

    /**
     * Caches each widget from the view that onCreateView inflated and sends retry and open clicks
     * to this fragment's onClick; getView() must be non-null by now.
     */
    private void DrawGUI() {
        viewEvent = (ScrollView) getView().findViewById(R.id.eventInfoView);
        viewLoading = (LinearLayout) getView().findViewById(R.id.eventInfoLoadingView);
        viewLoadingError = (LinearLayout) getView().findViewById(R.id.eventInfoLoadingErrorView);
        SetVisibility(R.id.eventInfoLoadingView);

        sectionRemark = (LinearLayout) getView().findViewById(R.id.eventSectionRemark);
        textTypeHeader = (TextView) getView().findViewById(R.id.eventTypeHeader);
        textTypeHeader.setText(ItemName);

        textRemark = (TextView) getView().findViewById(R.id.eventRemarkText);

        buttonCallLocation = (ImageButton) getView().findViewById(R.id.eventDialLocation);
        employeeContainer = (LinearLayout) getView().findViewById(R.id.eventEmployeeContainer);
        clientContainer = (TextView) getView().findViewById(R.id.eventClientContainer);
        textLocationName = (TextView) getView().findViewById(R.id.eventLocationName);
        textAddress1 = (TextView) getView().findViewById(R.id.addressRow1);
        textAddress2 = (TextView) getView().findViewById(R.id.addressRow2);

        retryButton = (Button) getView().findViewById(R.id.buttonRetry);
        openButton = (Button) getView().findViewById(R.id.eventButtonOpen);

        retryButton.setOnClickListener(this);
        openButton.setOnClickListener(this);
    }

    /**
     * Makes only the panel whose id equals viewerId visible and hides the others, e.g.
     * R.id.eventInfoLoadingErrorView hides the scroll view and loading panel; an id matching none
     * of the three hides all of them.
     */
    private void SetVisibility(int viewerId) {
        viewEvent.setVisibility(viewEvent.getId() == viewerId ? View.VISIBLE : View.GONE);
        viewLoading.setVisibility(viewLoading.getId() == viewerId ? View.VISIBLE : View.GONE);
        viewLoadingError.setVisibility(viewLoadingError.getId() == viewerId ? View.VISIBLE : View.GONE);
    }

    private void StartLoadingData() {
        new GetEventAppointmentAsyncTask().execute();
    }

    private void ShowEventAppointment() {
        // With no appointment loaded, the sections are not filled and the error panel is shown.
        if (appointment == null) {
            SetVisibility(R.id.eventInfoLoadingErrorView);
            return;
        }

        ShowHideRemark();
        ShowLocation();
        ShowClients();
        ShowEmployees();

        // The sections are filled before the detail panel becomes visible, so it never shows
        // half-filled.
        SetVisibility(R.id.eventInfoView);
    }

    private void ShowHideRemark() {
        // A remark made only of spaces trims to length 0, so the whole section is hidden rather
        // than shown empty.
        if ((appointment.getRemark() != null) && (appointment.getRemark().trim().length() != 0)) {
            sectionRemark.setVisibility(View.VISIBLE);
            textRemark.setText(appointment.getRemark());
        }
        else
            sectionRemark.setVisibility(View.GONE);
    }

    /**
     * When the location is null nothing here runs, so the name and both address rows keep whatever
     * text they already had.
     */
    private void ShowLocation() {
        // Location
        if ((appointment != null) && (appointment.getLocation() != null)) {
            EventAppointmentLocation appointmentLocation = appointment.getLocation();

            // Calling the location is not offered
            buttonCallLocation.setEnabled(false);
            buttonCallLocation.setVisibility(View.GONE);

            textLocationName.setText(appointmentLocation.getName());
            ShowAddress();
        }
    }

    private void ShowAddress() {
        EventAppointmentAddress address = appointment != null ? appointment.getAddress() : null;
        if (address == null) {
            // "-" marks a missing address in both rows.
            textAddress1.setText("-");
            textAddress2.setText("-");
            return;
        }

        StringBuilder strRow1 = new StringBuilder();

        // E.g. street "Main", number 12 and postfix "a" give "Main 12-a"; with an empty postfix
        // the row is "Main 12".
        strRow1.append(address.getStreet()).append(" ").append(address.getHouseNumber());
        if (!StringUtils.IsNullOrEmpty(address.getHouseNumberPostfix())) {
            strRow1.append("-").append(address.getHouseNumberPostfix());
        }

        textAddress1.setText(strRow1.toString());

        String postal = address.getPostalCode();
        String city = address.getCity();

        // E.g. postal code "1234" and city "Town" give "1234 Town".
        String strRow2 = postal + " " + city;

        textAddress2.setText(strRow2);
    }

    private void ShowClients() {
        StringBuilder strClients = new StringBuilder();
        if ((appointment == null) || (appointment.getClients() == null)) {
            clientContainer.setText("-");
            return;
        }

        // Collections.sort reorders the list returned by getClients in place before the titles are
        // joined.
        Collections.sort(appointment.getClients(), new EventAppointmentClientComparator());

        for (EventAppointmentClient client : appointment.getClients()) {
            if (strClients.length() > 0)
                strClients.append("\n");

            strClients.append(client.getTitle());
        }

        // An empty client list leaves the builder empty, so "-" is shown.
        clientContainer.setText(strClients.length() > 0 ? strClients.toString() : "-");
    }

    private void ShowEmployees() {
        // Clearing first keeps a retried load from adding a second copy of every row.
        employeeContainer.removeAllViews();
        if ((appointment == null) || (appointment.getEmployees() == null))
            return;

        Collections.sort(appointment.getEmployees(), new EventAppointmentEmployeeComparator());

        int rowCount = 0;
        for (final EventAppointmentEmployee emp : appointment.getEmployees()) {
            // Each row is built with its zero-based position, counting up across the sorted list.
            final View row = emp.getView(getActivity(), rowCount++);
            ImageButton callButton = (ImageButton) row.findViewById(R.id.eventDialEmployee);
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dial directly when there is a single number, otherwise let the user choose
                    try {
                        // A single number opens the dialer prefilled with a "tel:" URI; otherwise
                        // a popup lets the user pick one. Any exception from either path is caught
                        // and dropped.
                        if (emp.getPhoneNumbers().size() == 1)
                            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + emp.getPhoneNumbers().get(0).getNumber())));
                        else
                            new PhoneNumberUtils().showPopup(emp.GetPhoneOptions(getContext()), getActivity());
                    } catch (Exception e) {
                    }
                }
            });

            employeeContainer.addView(row);
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id; clicks on any other view are ignored.
        switch (view.getId()) {
            case R.id.buttonRetry:
                StartLoadingData();
                break;

            case R.id.eventButtonOpen:
                EventAppointmentHelper.OpenApplication(getActivity(), eventAppointmentId.toString());
                break;
        }

    }

    /**
     * Loads one appointment off the UI thread, then shows it or the error panel, unless the
     * fragment was detached meanwhile. Each load runs a new instance, so the success and offline
     * flags always start false.
     */
    private class GetEventAppointmentAsyncTask extends AsyncTask<Boolean, Integer, Integer> {
        /**
         * offline is only set when a CommunicationOfflineException arrives while the monitor
         * reports a state other than CONNECTED; that exception while connected gives the error
         * panel without the toast.
         */
        boolean success, offline;
        UUID eventId;

        public GetEventAppointmentAsyncTask() {
            // Captured on the UI thread when the task is created, so the background call uses the
            // id as it was at that moment.
            eventId = eventAppointmentId;
        }

        @Override
        protected void onPreExecute() {
            SetVisibility(R.id.eventInfoLoadingView);
        }

        @Override
        protected Integer doInBackground(Boolean... params) {
            try {
                // On any exception the appointment field is not reassigned, so it keeps the value
                // of an earlier load.
                appointment = CommunicationFactory.getOnOffLineInstance(((Global) getContext().getApplicationContext())).GetEventAppointment(eventId);
                success = (appointment != null);
            } catch (CommunicationOfflineException ex) {
                if (Global.getGlobalApplicationContext().getConnectionMonitor().getState() != ConnectionMonitor.State.CONNECTED)
                    offline = true;

                success = false;
            } catch (Exception ex) {
                success = false;
            }

            // The result is carried by the success and offline flags, not by this return value.
            return null;
        }

        @Override
        public void onPostExecute(Integer i) {
            // The user may have left the screen while this loaded; a detached fragment has no
            // activity or resources left to show the result with, so it is dropped.
            if (!isAdded())
                return;

            // The toast comes in addition to the error panel set below.
            if (offline)
                Toast.makeText(getActivity(), getString(R.string.result_error_offline), Toast.LENGTH_LONG).show();

            if (!success)
                SetVisibility(R.id.eventInfoLoadingErrorView);
            else
                ShowEventAppointment();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleUtils.updateLocale(getContext());
    }

    @Override
    public void onAttach(Context context) {
        // The context returned by updateLocale, not the original one, is handed to the base class.
        super.onAttach(LocaleUtils.updateLocale(context));
    }
}
