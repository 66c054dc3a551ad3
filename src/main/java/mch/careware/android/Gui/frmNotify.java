/*
 * Screen that tells a customer when a service engineer will arrive, by call, SMS or a server-sent
 * email. onCreate reads the appointment key from the intent and loads the appointment, message
 * template and notify contacts. It optionally asks the server for the travel time, after the
 * location permission is granted, and marks the appointment notified. The arrival time lives in
 * arrivalDate, which is set from now, from a finished calculation plus the margin, or from the
 * time picker, and is cleared when a calculation fails. The message actions read arrivalDate and
 * the selected contact in serviceSchedule, and refuse to send while no arrival time is set.
 */
package mch.careware.android.Gui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import mch.careware.android.Adapter.AppointmentAdapter;
import mch.careware.android.Adapter.ConfigAdapter;
import mch.careware.android.Adapter.ServiceScheduleAdapter;
import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.AppointmentResource;
import mch.careware.android.Classes.GeoCoordinates;
import mch.careware.android.Classes.ServiceSchedule;
import mch.careware.android.Connection.ConnectionMonitor;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Extensions.ArgumentNullException;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.PermissionUtils;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.StatusBarUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.WCF.CommunicationOfflineException;

public class frmNotify extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Request code passed with the location permission request and matched again in
     * onRequestPermissionsResult.
     */
    final static private int REQUEST_ACCESS = 1;

    /**
     * Key of the appointment, taken from the "internalItemID" extra; it stays 0 when the intent
     * has no extras, and is used both to load the appointment and to mark it notified.
     */
    private long internalItemID;
    private Appointment appointment;

    /**
     * Travel time in seconds from a successful calculation; while null, setDate uses the current
     * time as the arrival.
     */
    private Integer seconds;
    /**
     * Arrival time shown on screen and put in messages; it becomes null after a failed or
     * cancelled calculation, and the SMS and email actions then show a toast instead of sending.
     */
    private Date arrivalDate;

    private TextView appointmentTitle;
    private TextView dateText;
    private TextView marginText;

    private Button buttonOk;

    private ImageButton buttonMail;
    private ImageButton buttonDial;
    private ImageButton buttonText;

    private Button buttonTime;
    private Button buttonRetry;

    private TextView warningText;
    private TextView notifyContact;

    private View warningContainer;

    /**
     * Minutes added on top of the calculated travel time, from config "A95" with 0 as default.
     */
    private int margin;

    /**
     * Message template whose [%NAME%] and [%TIME%] placeholders are filled in by GetTextMessage.
     */
    private String defaultText;

    /**
     * Config "C105"; when false no travel time is calculated and the arrival starts at the current
     * time.
     */
    private boolean useCalculation;

    private CalculateTravelTimeTask calculateTravelTimeTask;

    /**
     * Distinct notify contacts found for the appointment's resources, filled once by getContact.
     */
    private List<ServiceSchedule> schedules = new ArrayList<>();

    private Spinner ScheduleSpinner;

    private ServiceSchedule[] scheduleOptions;
    /**
     * Contact currently used by the call, text and email actions; set by getContact and changed by
     * the spinner.
     */
    private ServiceSchedule serviceSchedule;

    /* Setup */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.frmnotify);

        /* Check for possible app kill */
        if (SavedInstanceHelper.AppWasKilled(this, savedInstanceState))
            return;

        /* Protect against random appswitching */
        AppSwitchProtectionUtils.Protect(this);
        StatusBarUtils.EnsureStatusBarColor(this);

        // The order matters: readExtras sets the key getAppointment needs, getGui binds the views
        // every later step writes to and reads the margin, and setDate first shows the current
        // time because the calculation only finishes later and calls setDate again.
        readExtras();
        getGui();
        getAppointment();
        getConfig();
        getContact();
        preCheckCalculateTravelTime();
        setDate();
        setNotified();
    }

    private void preCheckCalculateTravelTime() {
        // Nothing is calculated when the config turns it off; the arrival then remains the current
        // time.
        if (!useCalculation)
            return;

        // With access held the calculation starts at once; otherwise REQUEST_ACCESS is passed
        // along and the answer comes back in onRequestPermissionsResult, while an earlier denial
        // shows an explanation dialog.
        if (PermissionUtils.HasAccessIfNotRequestAccess(this, Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_ACCESS, getString(R.string.permission_location_notify))) {
            calculateTravelTime();
        } else if (PermissionUtils.HasPreviouslyDeniedAccess(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            ShowNoLocationAccess();
        }
    }

    private void calculateTravelTime() {
        final GeoCoordinates currentCoordinates = GeoCoordinates.CurrentLocation(this);
        final GeoCoordinates appointmentCoordinates = appointment != null ? appointment.getGeoCoordinates() : null;

        // When either location is unknown nothing happens: no warning, no retry button, and the
        // arrival stays as it was.
        if (currentCoordinates != null && appointmentCoordinates != null)
            calculateTravelTime(currentCoordinates, appointmentCoordinates);
    }

    private void ShowNoLocationAccess() {
        // Information dialog only; the arrival time is left unchanged and can still be set with
        // the picker.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.attention);
        builder.setMessage(R.string.permission_location_notify);
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Other request codes are ignored.
        if (requestCode == REQUEST_ACCESS) {
            if (PermissionUtils.AllPermissionsGranted(grantResults)) {
                calculateTravelTime();
            } else {
                ShowNoLocationAccess();
            }
        }
    }

    private void calculateTravelTime(GeoCoordinates currentLocation, GeoCoordinates appointmentLocation) {
        // A new task is built on every call because an AsyncTask can be executed only once; this
        // also makes the retry button work.
        calculateTravelTimeTask = new CalculateTravelTimeTask(currentLocation, appointmentLocation);
        calculateTravelTimeTask.execute();
    }

    private void readExtras() {
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The extra must hold a long value because the cast unboxes it.
            internalItemID = (long) extras.getSerializable("internalItemID");
        }
    }

    private boolean Is24() {
        // Follows the device's 12/24 hour setting; used for the time button, the picker and the
        // time in messages.
        return DateFormat.is24HourFormat(this);
    }


    private void getGui() {
        this.buttonOk = (Button) findViewById(R.id.buttonOk);
        // Every button uses this activity as listener, and onClick dispatches on the view id.
        this.buttonOk.setOnClickListener(this);

        this.buttonRetry = (Button) findViewById(R.id.buttonRetry);
        this.buttonRetry.setOnClickListener(this);

        this.buttonTime = (Button) findViewById(R.id.notifyButtonTime);
        this.buttonTime.setOnClickListener(this);

        this.buttonDial = (ImageButton) findViewById(R.id.buttonNotifyCall);
        this.buttonDial.setOnClickListener(this);

        this.buttonText = (ImageButton) findViewById(R.id.buttonNotifyText);
        this.buttonText.setOnClickListener(this);

        this.buttonMail = (ImageButton) findViewById(R.id.buttonNotifyEmail);
        this.buttonMail.setOnClickListener(this);

        this.appointmentTitle = (TextView) findViewById(R.id.notifyAppointmentText);
        this.dateText = (TextView) findViewById(R.id.notifyDate);
        this.warningText = (TextView) findViewById(R.id.notifyWarningText);
        this.marginText = (TextView) findViewById(R.id.notifyMarginText);
        this.notifyContact = (TextView) findViewById(R.id.notifyContactPersonTitle);
        this.warningContainer = findViewById(R.id.notifyWarningContainer);
        ScheduleSpinner = (Spinner) findViewById(R.id.scheduleSpinner);

        // The warning, margin text and retry button start hidden; a failed calculation or a
        // calculated arrival makes them visible.
        hideFailedElements();

        // The margin is read here so that it is known before setDate first adds it.
        margin = new ConfigAdapter().getConfigurationValueInt("A95", 0);

        // The text is filled now but stays hidden until setDate shows it after a successful
        // calculation.
        if (margin > 0)
            this.marginText.setText(String.format(getString(R.string.notify_maring), margin));
    }

    private void hideFailedElements() {
        this.warningContainer.setVisibility(View.GONE);
        this.warningText.setVisibility(View.GONE);
        this.marginText.setVisibility(View.GONE);
        this.buttonRetry.setVisibility(View.GONE);
    }

    private void getAppointment() {
        appointment = AppointmentAdapter.getAppointment(this, internalItemID);

        if (appointment == null) {
            // finish() only schedules the close; onCreate still runs the remaining setup with a
            // null appointment, which getContact and calculateTravelTime check for.
            finish();
            return;
        }

        final String title = appointment.getTitle();
        final String address = appointment.getAddress_1();
        final String postal = appointment.getAddress_2();

        // Three lines: title, first address line, second address line.
        this.appointmentTitle.setText(title + "\n" + address + "\n" + postal);
    }

    private void getConfig() {
        final ConfigAdapter configAdapter = new ConfigAdapter(this);

        defaultText = configAdapter.getConfigurationValue("A96");
        useCalculation = configAdapter.getConfigurationValueBoolean("C105");

        if (StringUtils.IsNullOrWhiteSpace(defaultText))
            defaultText = "[placeholder] Dear [%NAME%], A service engineer is on its way, the estimated time of arrival is [%TIME%].";
    }

    private void setDate() {
        // Without a calculated travel time the arrival is now and the margin is neither added nor
        // shown.
        if (seconds == null) {
            arrivalDate = DateTime.Now();
        } else {
            // The travel time is rounded to the nearest minute, so 1790 s gives 30 minutes. With
            // a margin of 10 the arrival is now plus 40 minutes.
            final Date calculatedArrival = DateTime.AddMinutes(DateTime.Now(), Math.round(seconds / 60f) + margin);

            arrivalDate = calculatedArrival;
            marginText.setVisibility(View.VISIBLE);
        }

        updateDateView();
    }

    private void updateDateView() {
        // A null arrival shows "--:--" on the time button and today's date in the date field.
        if (arrivalDate == null) {
            this.buttonTime.setText("--:--");
            this.dateText.setText(DateTime.FormatPrintRegistration(DateTime.Now()));
        } else {
            this.dateText.setText(DateTime.FormatPrintRegistration(arrivalDate));

            if (Is24())
                this.buttonTime.setText(DateTime.FormatTime(arrivalDate));
            else
                this.buttonTime.setText(DateTime.FormatTimeAMPM(arrivalDate));
        }
    }

    private void getContact() {
        // Keeps only schedules that have notify on, a name, and an email or phone number.
        // Duplicates are dropped by schedule ID. When the appointment has no resources, this whole
        // block is skipped, the activity does not finish, and the contact buttons are disabled.
        if (appointment != null && appointment.getAppointmentResources() != null && appointment.getAppointmentResources().size() > 0) {
            // IDs of schedules already added, so two resources that resolve to the same schedule
            // give one contact.
            List<Integer> usedEngineers = new ArrayList<>();
            for (AppointmentResource appointmentResource : appointment.getAppointmentResources()) {
                int engineerID = appointmentResource.getResource_id();
                ServiceSchedule currentSchedule = new ServiceSchedule();
                // The lookup may return null, and such resources are skipped by the check below.
                currentSchedule = ServiceScheduleAdapter.getServiceScheduleFromMoment(this, engineerID);
                if (currentSchedule != null && currentSchedule.getNotify() && !StringUtils.IsNullOrWhiteSpace(currentSchedule.getNotifyName()) &&
                        (!StringUtils.IsNullOrWhiteSpace(currentSchedule.getNotifyEmail()) || !StringUtils.IsNullOrWhiteSpace(currentSchedule.getNotifyPhoneNumber()))) {
                    if (!usedEngineers.contains(currentSchedule.getID())) {
                        usedEngineers.add(currentSchedule.getID());
                        schedules.add(currentSchedule);
                    }
                }
            }
            // With several contacts a spinner lists them all, with the first one preselected, and
            // the single-name label is hidden.
            if (schedules != null && schedules.size() > 1) {
                serviceSchedule = schedules.get(0);
                scheduleOptions = new ServiceSchedule[schedules.size()];
                for (int i = 0; i < schedules.size(); i++) {
                    scheduleOptions[i] = schedules.get(i);
                }
                // ArrayAdapter shows each schedule through its toString.
                ArrayAdapter<ServiceSchedule> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, scheduleOptions);
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                ScheduleSpinner.setVisibility(View.VISIBLE);
                ScheduleSpinner.setOnItemSelectedListener(this);
                ScheduleSpinner.setAdapter(spinnerAdapter);
                notifyContact.setVisibility(View.GONE);
            } else if (schedules != null && schedules.size() > 0) {
                serviceSchedule = schedules.get(0);
                ScheduleSpinner.setVisibility(View.GONE);
                notifyContact.setText(serviceSchedule.getNotifyName());
                notifyContact.setVisibility(View.VISIBLE);
            }

            // No usable contact closes the screen; serviceSchedule is null here only when
            // schedules is empty, so both tests agree.
            if (serviceSchedule == null || schedules.size() == 0)
                finish();

            // Each action is enabled only when the chosen contact has its channel: a phone number
            // for call and text, an email for mail.
            buttonDial.setEnabled(serviceSchedule != null && schedules.size() != 0 && !StringUtils.IsNullOrWhiteSpace(serviceSchedule.getNotifyPhoneNumber()));
            buttonText.setEnabled(serviceSchedule != null && schedules.size() != 0 && !StringUtils.IsNullOrWhiteSpace(serviceSchedule.getNotifyPhoneNumber()));
            buttonMail.setEnabled(serviceSchedule != null && schedules.size() != 0 && !StringUtils.IsNullOrWhiteSpace(serviceSchedule.getNotifyEmail()));
        } else {
            // Without resources the screen stays open, but only the time picker and OK remain
            // usable.
            buttonDial.setEnabled(false);
            buttonText.setEnabled(false);
            buttonMail.setEnabled(false);
        }
    }

    private void setNotified() {
        // Runs on every opening of the screen, whether or not a message is later sent.
        AppointmentAdapter.setAppointmentNotified(this, internalItemID, 1);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonOk:
                finish();
                break;
            case R.id.buttonNotifyEmail:
                SendEmailMessage();
                break;
            case R.id.buttonNotifyCall:
                DialContact();
                break;
            case R.id.buttonNotifyText:
                SendTextMessage();
                break;
            case R.id.notifyButtonTime:
                ShowTimePicker();
                break;
            case R.id.buttonRetry:
                // Retry hides the warning first; if a location is unavailable the recalculation
                // does nothing, and the warning stays hidden.
                hideFailedElements();
                calculateTravelTime();
                break;
        }
    }

    private void DialContact() {
        // ACTION_DIAL opens the dialer with the trimmed number filled in; the user still places
        // the call.
        final Intent call = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + serviceSchedule.getNotifyPhoneNumber().trim()));
        startActivity(call);
    }

    private void SendTextMessage() {
        // The messaging app is opened through an sms: URI with the number and filled-in body as
        // extras, and the user sends it there.
        if (!DateTime.IsNullOrMin(arrivalDate)) {

            final Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.putExtra("address", serviceSchedule.getNotifyPhoneNumber().trim());
            sendIntent.putExtra("sms_body", GetTextMessage());
            sendIntent.setData(Uri.parse("sms:"));
            startActivity(sendIntent);
        } else {
            Toast.makeText(this, getString(R.string.notify_no_time_set), Toast.LENGTH_LONG).show();
        }
    }

    private void SendEmailMessage() {
        if (!DateTime.IsNullOrMin(arrivalDate)) {
            // The email is sent by the server through SendEmailTask, not through a mail app on the
            // device.
            new SendEmailTask(this).execute();
        } else {
            Toast.makeText(this, getString(R.string.notify_no_time_set), Toast.LENGTH_LONG).show();
        }
    }

    private void ShowTimePicker() {
        // The picker opens on the current arrival, or on now when none is set; the choice is
        // handled by TimePickerCallback.
        final Date date = arrivalDate == null ? DateTime.Now() : (Date) arrivalDate.clone();

        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int minutes = calendar.get(Calendar.MINUTE);

        final TimePickerDialog timePickerDialog = new TimePickerDialog(this, TimePickerCallback, hour, minutes, Is24());
        timePickerDialog.show();
    }

    private String GetTime() {
        String time = "";

        if (arrivalDate != null) {
            // A printed date goes before the time only when the arrival falls on a later day; for
            // example, picking 07:00 at 22:00 gives tomorrow's date plus 07:00. With no arrival
            // the result is an empty string.
            if (DateTime.getDate(arrivalDate).after(DateTime.Today()))
                time += DateTime.FormatPrint(arrivalDate) + " ";

            time += Is24()
                    ? DateTime.FormatTime(arrivalDate)
                    : DateTime.FormatTimeAMPM(arrivalDate);
        }

        return time;
    }

    private String GetTextMessage() {
        if (StringUtils.IsNullOrWhiteSpace(defaultText))
            return "";

        // Every occurrence of each placeholder is replaced, and the name comes from the currently
        // selected contact.
        return (defaultText.replace("[%TIME%]", GetTime()).replace("[%NAME%]", serviceSchedule.getNotifyName()));
    }

    /**
     * The picker gives only hour and minute, so this callback chooses the day: today, or tomorrow
     * when the time has already passed.
     */
    TimePickerDialog.OnTimeSetListener TimePickerCallback = new TimePickerDialog.OnTimeSetListener() {

        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {


            final Calendar calendar = Calendar.getInstance();

            final int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
            final int nowMinute = calendar.get(Calendar.MINUTE);

            /* A time earlier than now means tomorrow */
            if (nowHour >= hourOfDay) {
                // With now at 14:30, picking 14:30 or 14:45 stays today, 14:10 and 13:50 become
                // tomorrow, and 15:00 skips the outer test and stays today.
                if (nowMinute > minute || nowHour > hourOfDay)
                    calendar.add(Calendar.DATE, 1);
            }


            // Seconds and milliseconds are kept from the current time because only the hour and
            // minute are overwritten.
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            arrivalDate = calendar.getTime();
            updateDateView();
        }
    };

    private void UpdateContactView() {
        // Called after a spinner choice; it repeats getContact's per-channel enabling for the new
        // contact, which always comes from the non-null entries of schedules.
        notifyContact.setText(serviceSchedule.getNotifyName());
        buttonDial.setEnabled(!StringUtils.IsNullOrWhiteSpace(serviceSchedule.getNotifyPhoneNumber()));
        buttonText.setEnabled(!StringUtils.IsNullOrWhiteSpace(serviceSchedule.getNotifyPhoneNumber()));
        buttonMail.setEnabled(!StringUtils.IsNullOrWhiteSpace(serviceSchedule.getNotifyEmail()));

    }

    public void onNothingSelected(AdapterView<?> arg0) {

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // The schedule spinner is the only view that reports selections to this activity.
        if (parent.getId() == R.id.scheduleSpinner) {
            serviceSchedule = (ServiceSchedule) parent.getItemAtPosition(position);
            this.UpdateContactView();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Applies the app's locale again after a configuration change.
        LocaleUtils.updateLocale(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is replaced by the one LocaleUtils returns, so resources resolve in the
        // app's chosen language.
        super.attachBaseContext(LocaleUtils.updateLocale(base));
    }

    /**
     * Asks the server for the travel time between two coordinates while a cancelable progress
     * dialog is shown. The generic result is unused; the outcome travels in the success, offline
     * and seconds fields.
     */
    private class CalculateTravelTimeTask extends AsyncTask<Boolean, Integer, Integer> implements DialogInterface.OnCancelListener {

        private GeoCoordinates from;
        private GeoCoordinates to;
        private ProgressDialog progressDialog;
        private int employeeContractId;
        private int teamId;
        /**
         * Kept separate from the activity's field and copied to it only after a successful
         * calculation.
         */
        private Integer seconds;
        private boolean success;
        /**
         * Set only when a communication-offline error happens and the connection monitor also
         * reports no connection; other failures show the no-route message.
         */
        private boolean offline;

        public CalculateTravelTimeTask(GeoCoordinates from, GeoCoordinates to) {
            if (from == null)
                throw new ArgumentNullException("from");
            if (to == null)
                throw new ArgumentNullException("to");

            this.from = from;
            this.to = to;

            // Contract and team are captured here, on the UI thread, and sent with the request.
            this.employeeContractId = ((Global) frmNotify.this.getApplicationContext()).getEmployee().getCurrentContract().getID();
            this.teamId = ((Global) frmNotify.this.getApplicationContext()).getEmployee().getCurrentContract().getCurrentTeamID();
        }

        public void onCancel(DialogInterface di) {
            // cancel(true) interrupts the background work, and a cancelled AsyncTask does not call
            // onPostExecute, so this handler shows the warning and clears the arrival itself.
            this.cancel(true);

            warningText.setText(getString(R.string.notify_calculation_cancelled));
            warningText.setVisibility(View.VISIBLE);
            warningContainer.setVisibility(View.VISIBLE);
            buttonRetry.setVisibility(View.VISIBLE);
            arrivalDate = null;
            updateDateView();
        }

        @Override
        protected void onPreExecute() {
            // Indeterminate and cancelable, with this task as cancel listener, so pressing back on
            // the dialog reaches onCancel.
            this.progressDialog = ProgressDialog.show(frmNotify.this, getString(R.string.notify_calculating_header),
                    getString(R.string.notify_calculating_message), true, true, this);
        }

        @Override
        protected Integer doInBackground(Boolean... arg0) {
            try {
                // The current time, team, contract and both coordinates go to the server, which
                // returns the travel time in seconds.
                this.seconds = CommunicationFactory.GetJsonDistanceCalculatorClient().CalculateTravelTime(this.employeeContractId, DateTime.Now(), this.teamId, this.from, this.to);
                this.success = true;
            } catch (CommunicationOfflineException ex) {
                // Separates a real loss of connection from a server-side failure.
                if (Global.getGlobalApplicationContext().getConnectionMonitor().getState() != ConnectionMonitor.State.CONNECTED) {
                    offline = true;
                }
                success = false;
            } catch (Exception ex) {
                success = false;
            }

            return null;
        }

        @Override
        public void onPostExecute(Integer result) {
            // Offline shows the no-connection warning; any other failure shows the no-route
            // warning. Both clear the arrival and offer retry, while success hands the seconds to
            // setDate, which adds the margin.
            this.progressDialog.dismiss();
            this.progressDialog = null;

            if (offline) {
                warningText.setText(getString(R.string.notify_error_no_connection));
                warningText.setVisibility(View.VISIBLE);
                warningContainer.setVisibility(View.VISIBLE);
                buttonRetry.setVisibility(View.VISIBLE);
                arrivalDate = null;
                updateDateView();
            } else if (!success) {
                warningText.setText(getString(R.string.notify_error_no_route));
                warningText.setVisibility(View.VISIBLE);
                warningContainer.setVisibility(View.VISIBLE);
                buttonRetry.setVisibility(View.VISIBLE);
                arrivalDate = null;
                updateDateView();
            } else {
                frmNotify.this.seconds = this.seconds;
                frmNotify.this.setDate();
            }
        }
    }

    /**
     * Sends the arrival notice through the server with the recipient list, contact name, formatted
     * arrival time and contract id. Its progress dialog cannot be cancelled.
     */
    private class SendEmailTask extends AsyncTask<Boolean, Integer, Integer> {

        ProgressDialog dialog;
        Context context;
        /**
         * Stays false after any exception, so the error dialog appears unless the failure was a
         * loss of connection.
         */
        boolean succes;
        boolean offline;
        String[] receivers;
        int employeecontractID;

        public SendEmailTask(Context context) {
            this.context = context;
            employeecontractID = ((Global) getApplicationContext()).getEmployee().getCurrentContract().getID();
        }

        protected void onPreExecute() {
            final Resources resources = context.getResources();
            dialog = ProgressDialog.show(context, resources.getString(R.string.process_moment),
                    resources.getString(R.string.notify_email_processing));
        }

        protected Integer doInBackground(Boolean... voids) {
            try {
                // Runs on the background thread and may rewrite the selected contact's stored
                // email.
                receivers = GetReceivers();

                if (receivers != null && receivers.length != 0) {
                    succes =  CommunicationFactory.getOnOffLineInstance((Global) getApplicationContext())
                            .NotifyCustomer(receivers, serviceSchedule.getNotifyName(), GetTime(), employeecontractID);
                } else {
                    succes = false;
                }
            } catch (CommunicationOfflineException ex) {
                if (Global.getGlobalApplicationContext().getConnectionMonitor().getState() !=
                        ConnectionMonitor.State.CONNECTED) {
                    offline = true;
                }
            } catch (Exception ignored) {

            }
            return null;
        }

        public void onPostExecute(Integer result) {
            dialog.dismiss();
            // Offline takes precedence and shows only a toast, without the error dialog.
            if (offline) {
                Toast.makeText(context, getString(R.string.result_error_offline), Toast.LENGTH_LONG).show();
                return;
            }
            if (!succes) {

                AlertDialog.Builder builder = new AlertDialog.Builder(frmNotify.this);
                builder.setMessage(getString(R.string.notify_email_error));
                builder.setNeutralButton(R.string.ok, null);
                builder.setTitle(getString(R.string.error));
                builder.show();
            } else {
                Toast.makeText(context, getString(R.string.notify_email_succes), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Removes double quotes from the stored email and writes the result back to the schedule.
         * Then it splits on semicolons when any are present, otherwise on commas. For example,
         * "a;b" gives two entries and "a" gives one, and the entries are not trimmed.
         */
        private String[] GetReceivers() {
            String[] receivers;
            if (serviceSchedule.getNotifyEmail().contains("\""))
                serviceSchedule.setNotifyEmail(serviceSchedule.getNotifyEmail().replace("\"", ""));

            if (serviceSchedule.getNotifyEmail().contains(";")) {
                receivers = serviceSchedule.getNotifyEmail().split(";");
            } else {
                receivers = serviceSchedule.getNotifyEmail().split(",");
            }

            return receivers;
        }
    }
}
