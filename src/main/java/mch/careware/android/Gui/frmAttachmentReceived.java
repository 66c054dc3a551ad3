/*
 * Receives a file shared with the app through an Intent and lets a signed-in employee attach it to
 * a registration, an appointment or a reserved external task. onCreate builds the UI, then
 * ReadAttachment turns the Intent data into a local file path in location. When the user is signed
 * in, updateAppointments lists the items of currentDate and fills the spinner, with a "-"
 * placeholder at index 0. Picking a date reloads the list, and the attach button saves the file
 * against the selected item. Signed-out users see a separate screen whose only action closes the
 * activity.
 */
package mch.careware.android.Gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import mch.careware.android.Adapter.AppointmentAdapter;
import mch.careware.android.Adapter.ChartStatusAdapter;
import mch.careware.android.Adapter.ExternalTasks.ExternalTaskReadAdapter;
import mch.careware.android.Adapter.RecordedAdapter;
import mch.careware.android.Adapter.ResourceTypeAdapter;
import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.AppointmentResource;
import mch.careware.android.Classes.DayItem;
import mch.careware.android.Classes.Recorded;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.AttachmentUtils;
import mch.careware.android.Utils.Attachments.AttachmentAddUtils;
import mch.careware.android.Utils.Attachments.ContentProviderUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.ExternalTaskHelper;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.StatusBarUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.ViewModels.Attachments.ReceivedAttachmentRegistrationOptionTypeViewModel;
import mch.careware.android.ViewModels.Attachments.ReceivedAttachmentRegistrationOptionViewModel;
import mch.careware.android.ViewModels.Comparators.ReceivedAttachmentRegistrationOptionViewModelComparator;
import mch.careware.android.ViewModels.TaskAppointmentViewModel;

public class frmAttachmentReceived extends Activity implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener, AdapterView.OnItemSelectedListener {

    /**
     * Public action name and extra key for a received-file broadcast; the activity itself reads
     * its file from the Intent that started it.
     */
    public static String BROADCAST_RECEIVED_FILE = "helpLine.Careware.RecievedFile";
    public static String BROADCAST_RECEIVED_FILE_LOCATION = "fileLocation";

    /**
     * Set once in onCreate and used by CreateGUI, AfterAttachment and onClick to choose between
     * the two screens and the two behaviours of the attach button.
     */
    private Boolean signedIn;
    /**
     * Spinner contents: the sorted real options, with the "-" placeholder always at index 0.
     */
    private List<ReceivedAttachmentRegistrationOptionViewModel> options;

    // Buttons & Edits
    private TextView dateText;

    private Button closeButton;
    private Button attachButton;
    private Spinner registrationSpinner;
    private TextView errorMessage;

    /**
     * Absolute path of the received file, set by ReadAttachment and read by both save handlers
     * when building the File to store.
     */
    private String location;
    /**
     * Day whose registrations are listed; it starts as today and changes only through onDateSet.
     */
    private Date currentDate;
    /**
     * Rebuilt empty on every updateAppointments call, then filled by GetRegistrations.
     */
    List<DayItem> registrations;

    //Dialogs
    private ProgressDialog agendaRefreshProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this runs first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // When the process was killed, it returns before the layout is set, leaving every view
        // field null.
        if (SavedInstanceHelper.AppWasKilled(this, savedInstanceState)) {
            return;
        }

        setContentView(R.layout.frmattachmentreceived);
        AppSwitchProtectionUtils.Protect(this);
        StatusBarUtils.EnsureStatusBarColor(this);

        // Counts as signed in only when the global context exists and carries an employee contract
        // ID.
        signedIn = Global.getGlobalApplicationContext() != null && Global.getGlobalApplicationContext().getEmployeeContractID() != null;

        currentDate = DateTime.getDate(DateTime.Now());

        // CreateGUI must run first, because ReadAttachment can reach updateAppointments, which
        // needs the spinner, attach button and error text.
        CreateGUI();
        ReadAttachment();
    }

    //region Lifecycle Overrides ---------------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    //endregion --------------------------------------------------------------------------------------

    //region Create GUI ------------------------------------------------------------------------------

    /**
     * Initialiseert alle UI-elementen.
     */
    private void CreateGUI() {

        closeButton = findViewById(R.id.buttonBack);

        attachButton = findViewById(R.id.buttonAttachFile);

        registrationSpinner = findViewById(R.id.spinner2);

        dateText = findViewById(R.id.textRegistrationDate);

        errorMessage = findViewById(R.id.attachWarningText);

        if (closeButton != null) {
            closeButton.setOnClickListener(this);
        }

        if (attachButton != null) {
            attachButton.setOnClickListener(this);
            // Signed out, the attach button is relabelled as a close button, so the separate close
            // button is hidden.
            if (!signedIn) {
                attachButton.setText(R.string.close);
                closeButton.setVisibility(View.GONE);
            } else {
                attachButton.setText(R.string.received_file_attach);
            }
        }

        if (dateText != null) {
            dateText.setText(DateTime.FormatPrintRegistration(currentDate));
        }


        // The two scroll views are exclusive: exactly one is visible, depending on signedIn.
        findViewById(R.id.scrollViewLoggedIn).setVisibility(signedIn ? View.VISIBLE : View.GONE);
        findViewById(R.id.scrollViewNotLoggedIn).setVisibility(!signedIn ? View.VISIBLE : View.GONE);


        CreateDialogs();

    }

    private void CreateDialogs() {
        // Builds a modal progress dialog that neither the back key nor a touch outside can
        // dismiss.
        agendaRefreshProgressDialog = new ProgressDialog(this);
        agendaRefreshProgressDialog.setMessage(getResources().getString(R.string.load_agenda));
        agendaRefreshProgressDialog.setCancelable(false);
        agendaRefreshProgressDialog.setCanceledOnTouchOutside(false);
        agendaRefreshProgressDialog.setTitle(R.string.process_moment);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCancelable(true);
        dialog.setTitle(R.string.process_moment);
    }

    /**
     * Ontvang de data van de AttachmentFile vanuit de Intent.
     */
    private void ReadAttachment() {

        //In ieder geval gegaan het om een pad naar een bestand.
        location = getIntent().getDataString();

        // Set to true only when the path came from a content provider; in that case the file is
        // not moved afterwards.
        boolean toDelete = false;

        // With no data string, it falls back to the EXTRA_STREAM Uri. Media files and non-content
        // Uris are read as a plain decoded path; other content Uris are resolved by the content
        // provider.
        if (StringUtils.IsNullOrWhiteSpace(location)) {
            Uri contentUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            if (IsMediaFile(getIntent()) || !IsContentResource(contentUri)) {
                location = new File(Uri.decode(contentUri.getEncodedPath())).getAbsolutePath();
            } else {
                location = ContentProviderUtils.GetLocationFromContentProvider(this, contentUri);
                toDelete = !StringUtils.IsNullOrEmpty(location);
            }
        }

        // For image/ and video/ types, this overrides whatever path the block above produced,
        // using the resolver on the stream Uri.
        if (IsMediaFile(getIntent())) {
            Uri contentUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            location = AttachmentUtils.resolveFileFromUri(contentUri);
        }

        // A null path or one ending in "/" (a directory, not a file) ends the activity with an
        // error toast.
        if (location == null || location.endsWith("/")) {
            Toast.makeText(this, R.string.attachment_save_error, Toast.LENGTH_LONG).show();
            finish();
        } else {
            // Files not obtained from a content provider are moved, and location is replaced with
            // the path that moveReceivedFile returns.
            if (!toDelete)
                location = AttachmentUtils.moveReceivedFile(location);

            // When the move yields null, no options are loaded and the activity stays open.
            if (location != null) {
                AfterAttachment();
            }
        }
    }

    private static boolean IsContentResource(Uri uri) {
        return ContentProviderUtils.IsContentResource(uri);
    }

    private static boolean IsMediaFile(Intent intent) {
        // The check uses only the MIME type prefix, so "image/png" and "video/mp4" match, while
        // "application/pdf" or a missing type does not.
        return intent.getType() != null &&
                (intent.getType().startsWith("video/") || intent.getType().startsWith("image/"));
    }

    private void AfterAttachment() {
        if (signedIn) {
            //Eventuele openstaande registraties ophalen.
            updateAppointments();
        }
    }


    /**
     * Poging koppelen van bestand aan registratie.
     */
    private void TryAttachFile() {


        // Position 0 is the "-" placeholder that AfterReceivingRegistrations inserts, so choosing
        // it counts as no selection.
        if (registrationSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(this, R.string.received_file_pick_registration_no_selection, Toast.LENGTH_LONG).show();
            return;
        }

        ReceivedAttachmentRegistrationOptionViewModel selectedItem =
                (ReceivedAttachmentRegistrationOptionViewModel) registrationSpinner.getSelectedItem();

        if (selectedItem == null) {
            return;
        }

        // Appointment and Registration options both resolve to a Recorded and share one handler;
        // ExternalTask options store by task ID instead.
        if (selectedItem.getOptionType() == ReceivedAttachmentRegistrationOptionTypeViewModel.Appointment ||
                selectedItem.getOptionType() == ReceivedAttachmentRegistrationOptionTypeViewModel.Registration) {
            HandleSaveAttachmentForRegistration(selectedItem);
        } else if (selectedItem.getOptionType() == ReceivedAttachmentRegistrationOptionTypeViewModel.ExternalTask) {
            HandleSaveAttachmentForExternalTask(selectedItem);
        }
    }

    private void HandleSaveAttachmentForRegistration(ReceivedAttachmentRegistrationOptionViewModel selectedItem) {
        // Both IDs stay 0 when no Recorded is found, which sends the code to the error branch
        // below.
        long internalItemId = 0;
        int recordedId = 0;

        if (selectedItem.getOptionType() == ReceivedAttachmentRegistrationOptionTypeViewModel.Appointment) {
            // For an appointment, only the first resource's Recorded is used; an appointment
            // without resources leaves the IDs at 0.
            Appointment appointment = AppointmentAdapter.getAppointment(this, selectedItem.getInternalItemId());
            if (appointment.getAppointmentResources().size() > 0) {
                AppointmentResource resource = appointment.getAppointmentResources().get(0);
                if (resource != null && resource.getRecorded() != null) {
                    Recorded recorded = resource.getRecorded();
                    internalItemId = recorded.getInternalitem_id();
                    recordedId = recorded.getRecorded_id();
                }
            }
        } else if (selectedItem.getOptionType() == ReceivedAttachmentRegistrationOptionTypeViewModel.Registration) {
            Recorded recorded = RecordedAdapter.getRecorded(this, selectedItem.getInternalItemId());
            if (recorded != null) {
                internalItemId = recorded.getInternalitem_id();
                recordedId = recorded.getRecorded_id();
            }
        }

        File file = new File(location);
        // Short-circuit: StoreFile runs only when a positive internal item ID was found. On
        // success the activity closes; on failure it stays open so the user can choose again.
        if (internalItemId > 0 && AttachmentUtils.StoreFile(file, internalItemId, recordedId)) {
            Toast.makeText(this, R.string.attachment_save_successfull, Toast.LENGTH_LONG).show();
            finish();
        } else {
            Toast.makeText(this, R.string.attachment_save_error, Toast.LENGTH_LONG).show();
        }
    }

    private void HandleSaveAttachmentForExternalTask(ReceivedAttachmentRegistrationOptionViewModel selectedItem) {
        File file = new File(location);
        // Stores the file against the option's external task ID. As with registrations, only
        // success closes the activity.
        if (AttachmentAddUtils.StoreFileExternalTask(this, file, selectedItem.getExternalTaskId())) {
            Toast.makeText(this, R.string.attachment_save_successfull, Toast.LENGTH_LONG).show();
            finish();
        } else {
            Toast.makeText(this, R.string.attachment_save_error, Toast.LENGTH_LONG).show();
        }
    }

    //endregion --------------------------------------------------------------------------------------

    //region Button clicked handlers -----------------------------------------------------------------

    /**
     * GUI: Behandelen van alle UI-element clicks gezamenlijk.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            // Signed out, this button is labelled close and only finishes the activity.
            case R.id.buttonAttachFile:
                if (!signedIn) {
                    finish();
                } else {
                    TryAttachFile();
                }
                break;
            case R.id.buttonBack:
                finish();
                break;
            // Opens the date picker seeded with currentDate.
            case R.id.buttonRegistrationDate:
                PickDate();
                break;
        }
    }

    private void PickDate() {
        // Calendar months are zero-based, and DatePickerDialog expects them that way too, so the
        // values pass through unchanged.
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTime(currentDate);
        int year = mCalendar.get(Calendar.YEAR);
        int month = mCalendar.get(Calendar.MONTH);
        int day = mCalendar.get(Calendar.DAY_OF_MONTH);

        new DatePickerDialog(this, this, year, month, day).show();
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // The GregorianCalendar is built at midnight of the chosen day in the default time zone.
        Calendar mCalendar = new GregorianCalendar(year, month, day);
        Date newDate = mCalendar.getTime();

        // It reloads only when the chosen day differs from currentDate, so picking the same day
        // again does nothing.
        if (!DateTime.getDate(currentDate).equals(newDate)) {
            currentDate = DateTime.getDate(newDate);
            dateText.setText(DateTime.FormatPrintRegistration(currentDate));
            updateAppointments();
        }
    }

    //endregion ----------------------------------------------------------------------------------

    //region UI-services --------------------------------------------------------------------------------
    private void updateAppointments() {

        // Cleared before each reload so items from a previous date do not remain.
        registrations = new ArrayList<>();

        // The contract ID comes from the employee's current contract and is passed to both the
        // registration query and the external task query.
        int employeeContractID = Global.getGlobalApplicationContext().getEmployee().getCurrentContract().getID();

        List<Date> editableDates = new ArrayList<>();

        GetRegistrations(editableDates, employeeContractID);

        List<TaskAppointmentViewModel> externalTaskView = GetExternalTasks(employeeContractID);

        AfterReceivingRegistrations(registrations, editableDates, externalTaskView);
    }

    private void GetRegistrations(List<Date> editableDates, int employeeContractID) {

        //Hier moeten de registraties worden opgehaald

        List<DayItem> dayitems = AppointmentAdapter.getAppointments(this,
                currentDate, employeeContractID, 2);

        //Bewerkbare dagen: de huidige dag, de dag ervoor en de dag erna, zolang deze niet vergrendeld zijn.
        if (ChartStatusAdapter.dayIsNotLocked(currentDate, employeeContractID, 1)) {
            // Editable dates are currentDate and the day before and after it, each only if
            // dayIsNotLocked accepts it. Example: currentDate Wednesday with Tuesday locked gives
            // {Wednesday, Thursday}.
            editableDates.add(currentDate);
        }

        if (ChartStatusAdapter.dayIsNotLocked(DateTime.AddDays(currentDate, -1), employeeContractID, 1)) {
            editableDates.add(DateTime.AddDays(currentDate, -1));
        }

        if (ChartStatusAdapter.dayIsNotLocked(DateTime.AddDays(currentDate, 1), employeeContractID, 1)) {
            editableDates.add(DateTime.AddDays(currentDate, 1));
        }

        for (DayItem item : dayitems) {
            // Items of a work-time or undefined appointment type are never offered as targets.
            if (ResourceTypeAdapter.IsWorkTime(item.getAppointmenttype_id()) ||
                    ResourceTypeAdapter.IsUndefined(item.getAppointmenttype_id())) {
                continue; // Werkdagen/dienst niet
            }

            Date start = null;

            // Type 6 items always use their recorded start, and type 1 items only when a start was
            // recorded (not MinDate). Other types keep start null and are dropped, so only types 1
            // and 6 can reach registrations.
            if (item.getDayitemType() == 6 ||
                    (item.getDayitemType() == 1 && !item.getRecorded_start().equals(DateTime.MinDate()))) {
                start = DateTime.getDate(item.getRecorded_start());
            }

            // With editable {Wednesday, Thursday}: a Tuesday start is dropped; a Wednesday start
            // with no end, or ending Thursday, is kept; a Wednesday start ending Friday is
            // dropped.
            if (start != null && editableDates.contains(start)) {
                Date end = null;
                if (!item.getRecorded_end().equals(DateTime.MinDate())) {
                    end = DateTime.getDate(item.getRecorded_end());
                }

                // Zonder einddatum toegestaan; anders moet de einddatum bewerkbaar zijn.
                if (end != null && !editableDates.contains(end)) {
                    continue;
                }

                registrations.add(item);
            }
        }
    }

    private List<TaskAppointmentViewModel> GetExternalTasks(int employeeContractID) {
        // Fetches the external task appointments for this contract on currentDate;
        // CreateExternalTaskOptions keeps only the reserved ones.
        return ExternalTaskReadAdapter.GetTaskAppointments(this, employeeContractID,
                currentDate);
    }

    private void AfterReceivingRegistrations(List<DayItem> registrations,
                                             List<Date> editableDates, List<TaskAppointmentViewModel> externalTaskView) {
        options = new ArrayList<>();
        options.addAll(CreateOptions(registrations));
        options.addAll(CreateExternalTaskOptions(externalTaskView));

        // Sorting happens before the placeholder is inserted, so "-" stays first whatever the
        // comparator does.
        Collections.sort(options, new ReceivedAttachmentRegistrationOptionViewModelComparator());

        options.add(0, new ReceivedAttachmentRegistrationOptionViewModel(0,
                null, null, "-", ReceivedAttachmentRegistrationOptionTypeViewModel.Unset));

        //De grens van 1, is de "-" registratie.
        registrationSpinner.setEnabled(options.size() > 1);

        ArrayAdapter<ReceivedAttachmentRegistrationOptionViewModel> dataAdapter =
                new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        registrationSpinner.setAdapter(dataAdapter);
        // The listener methods are empty, so the selection is read only when TryAttachFile runs.
        registrationSpinner.setOnItemSelectedListener(this);

        String newDateError = null;
        // A locked currentDate wins over everything else: the button is disabled with the
        // "submitted" error even when options exist. Otherwise, a placeholder-only list gives the
        // "no registration" error.
        if (!editableDates.contains(currentDate)) {
            SetAttachButtonEnabled(false);

            newDateError = getString(R.string.received_file_error_submitted);

        } else if (options.size() <= 1) {
            SetAttachButtonEnabled(false);

            newDateError = getString(R.string.received_file_error_noregistration);
        } else {
            SetAttachButtonEnabled(true);

        }

        // The error text is shown when an error was set and hidden otherwise, so a message left
        // from a previous date is cleared after a successful reload.
        if (newDateError != null) {
            if (errorMessage != null) {
                errorMessage.setText(newDateError);
                errorMessage.setVisibility(View.VISIBLE);
            }

        } else {
            if (errorMessage != null)

                errorMessage.setVisibility(View.GONE);
        }
    }

    private List<ReceivedAttachmentRegistrationOptionViewModel> CreateOptions(List<DayItem> registrations) {
        List<ReceivedAttachmentRegistrationOptionViewModel> options = new ArrayList<>();

        // A null list is treated as empty, giving an empty result.
        if (registrations == null) {
            registrations = new ArrayList<>();
        }
        //Opties voor vanuit de registraties.
        for (DayItem item : registrations
        ) {
            // The label is the formatted start time, a space and row1. Type 1 items become
            // Appointment options; all others (here only type 6) become Registration options.
            ReceivedAttachmentRegistrationOptionViewModel option = new
                    ReceivedAttachmentRegistrationOptionViewModel(item.getInternalItemID(),
                    item.getRecorded_start(), item.getRecorded_end(),
                    DateTime.FormatTime(item.getRecorded_start()) + " " + item.getRow1(),
                    item.getDayitemType() == 1 ? ReceivedAttachmentRegistrationOptionTypeViewModel.Appointment :
                            ReceivedAttachmentRegistrationOptionTypeViewModel.Registration);
            options.add(option);
        }

        return options;
    }

    private List<ReceivedAttachmentRegistrationOptionViewModel>
    CreateExternalTaskOptions(List<TaskAppointmentViewModel> externalTaskView) {
        List<ReceivedAttachmentRegistrationOptionViewModel> options = new ArrayList<>();

        if (externalTaskView == null) {
            externalTaskView = new ArrayList<>();
        }
        //Opties vanuit de gereserveerde externe taken.
        for (TaskAppointmentViewModel item : externalTaskView
        ) {
            // Only tasks whose state IsStateReserved accepts become options; this constructor also
            // carries the task ID used when saving.
            if (ExternalTaskHelper.IsStateReserved(item.getState())) {
                ReceivedAttachmentRegistrationOptionViewModel option = new
                        ReceivedAttachmentRegistrationOptionViewModel(item.getInternalItemId(),
                        item.getTaskId(), item.getRecordedStart(), item.getRecordedEnd(), item.getSubject());
                options.add(option);
            }
        }

        return options;
    }

    private void SetAttachButtonEnabled(boolean enabled) {

        // Null-guarded because the layout may lack the button.
        if (attachButton != null) {
            attachButton.setEnabled(enabled);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    //endregion ----------------------------------------------------------------------------------

    //region Language overrides ---------------------------------------------------------------------

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-applies the app's chosen locale after a configuration change such as a system
        // language switch.
        super.onConfigurationChanged(newConfig);
        // Checks the active language
        LocaleUtils.updateLocale(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the app's locale before the activity uses it, so resources
        // load in the selected language from the start.
        super.attachBaseContext(LocaleUtils.updateLocale(newBase));
    }

    //endregion --------------------------------------------------------------------------------------
}
