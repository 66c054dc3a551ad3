/*
 * Shows one day's task appointments for the current employee contract and lets the user act on
 * them. A chosen date, kept across restarts through the saved state, drives each reload from
 * ExternalTaskReadAdapter. A refresh asks SyncService to sync that day, shows a progress dialog
 * and waits for a sync broadcast carrying the same date before reloading. Row action buttons run
 * on an AsyncTask behind a single click lock, while close and release requests first store the
 * task id and then wait for a confirmation dialog. Broadcast and connection watchers are
 * registered in onResume and removed in onPause.
 */
package mch.careware.android.Gui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import mch.careware.android.Adapter.ExternalTasks.ExternalTaskAdapter;
import mch.careware.android.Adapter.ExternalTasks.ExternalTaskReadAdapter;
import mch.careware.android.Adapter.ListAdapter.TaskAgendaListAdapter;
import mch.careware.android.Classes.ExternalTasks.ExternalTaskAction;
import mch.careware.android.Classes.ExternalTasks.ExternalTaskState;
import mch.careware.android.Connection.ConnectionMonitor;
import mch.careware.android.Control.OnOfflineBar;
import mch.careware.android.Global;
import mch.careware.android.Gui.Fragments.DatePickerDialogFragment;
import mch.careware.android.R;
import mch.careware.android.Services.SyncService;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.Coalescer;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.ExternalTaskHelper;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.MenuButtonHelper;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.StatusBarUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.ViewModels.TaskAppointmentViewModel;
import mch.careware.android.Views.EmptyListViewPlaceHolder;
import mch.careware.android.gridMenu;

public class frmTaskAgenda extends FragmentActivity implements View.OnClickListener, TaskAgendaListAdapter.OnActionButtonClickListener,
        DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

    /**
     * Static flag read and cleared in onResume: when set, the next resume asks for a fresh sync of
     * the shown day instead of only reloading local data. Being static, it is shared by every
     * instance of this screen.
     */
    public static boolean refreshOnReturn;

    /**
     * Built at field initialisation with this activity as its context; InitializeListView later
     * attaches it to the list and routes its action-button clicks back here.
     */
    private TaskAgendaListAdapter agendaListAdapter = new TaskAgendaListAdapter(this);
    private ListView listView;
    private ProgressDialog agendaRefreshProgressDialog;
    /**
     * Day whose appointments are listed; several readers fall back to today through Coalescer when
     * it is null.
     */
    private Date currentDate;
    /**
     * Read once in onCreate and passed to every task read and write, so all list and action calls
     * work on the same contract.
     */
    private int employeeContractId;
    /**
     * True only on a fresh creation with no saved state, so the first onResume syncs the day;
     * onResume clears it afterwards.
     */
    private boolean onModuleOpenRefresh;
    /**
     * Guarded by hasRegisteredLock so RegisterWatchers and UnregisterWatchers each act at most
     * once per pairing, even if called twice.
     */
    private boolean hasRegistered;
    private Object hasRegisteredLock = new Object();
    /**
     * When true, both the options menu and the menu-button popup are suppressed.
     */
    private boolean isMenuLocked;
    /**
     * Set only when SyncService accepts a refresh request; the receiver uses it to tell our own
     * refresh (dismiss the progress dialog) from a sync started elsewhere.
     */
    private boolean inRefresh;
    private AlertDialog dialogCloseAppointment;
    private AlertDialog dialogReleaseAppointment;
    /**
     * Ids of the tasks awaiting confirmation in the release and close dialogs; 0 means nothing is
     * pending, and the result handlers return at once on 0.
     */
    private long taskToRelease;
    private long taskToClose;
    /**
     * Appointment the context menu or action button is working on; read by the dialogs and
     * OpenTaskInfo, cleared on cancel of the close dialog and after each action task.
     */
    private TaskAppointmentViewModel selectedAppointment = null;
    /**
     * Set each time listening starts so the first connection message only clears it and does not
     * change the bar; CheckConnection covers the initial state instead.
     */
    private boolean firstConnectionEvent;
    private final ConnectionHandler connectionHandler = new ConnectionHandler(this);

    /**
     * Allows one row action at a time: taken in HandleButtonActionButton and released in the
     * task's onPostExecute.
     */
    private volatile boolean isClickLocked = false;
    private Object isClickLock = new Object();

    /**
     * Item id of the single options-menu entry, matched in onOptionsItemSelected.
     */
    private final static int MENU_REFRESH = 1;

    /**
     * Item ids of the row context menu, matched in onContextItemSelected.
     */
    private final static int CONTEXT_REGISTRATION = 1;
    private final static int CONTEXT_COMMENTS = 2;
    private final static int CONTEXT_TASKINFO = 3;
    private final static int CONTEXT_REMOVE_REG = 4;

    /**
     * Reacts only to sync broadcasts whose "Date" extra equals the shown day. Example: showing 5
     * March with inRefresh set, a NoRefresh broadcast for 5 March clears inRefresh and dismisses
     * the dialog without reloading; a Refreshed broadcast for 4 March is ignored; a Refreshed
     * broadcast for 5 March while inRefresh is false just reloads the list silently.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or blank action is dropped before any extra is read.
            if ((intent == null) || (StringUtils.IsNullOrWhiteSpace(intent.getAction()))) return;
            String action = intent.getAction();
            // When the "Date" extra is missing, d is null and no branch below matches.
            Date d = (Date) intent.getSerializableExtra("Date");
            // Local copy shadows the field and falls back to today so the equals calls below never
            // run on null.
            Date currentDate = Coalescer.Coalesce(frmTaskAgenda.this.currentDate, DateTime.CurrentDate());

            // Any of the three results ends our own refresh; the list is reloaded unless the
            // service reported nothing new.
            if ((action.equals("mch.careware.android.Broadcast.Sync:AppointmentsRefreshed")
                    || action.equals("mch.careware.android.Broadcast.Sync:AppointmentsNoRefresh")
                    || action.equals("mch.careware.android.Broadcast.Sync:AppointmentsRefreshFailed"))
                    && (inRefresh) && (d != null) && (currentDate.equals(d))) {
                inRefresh = false;
                if (!action.equals("mch.careware.android.Broadcast.Sync:AppointmentsNoRefresh")) updateAppointments();
                agendaRefreshProgressDialog.dismiss();
            }
            else if (action.equals("mch.careware.android.Broadcast.Sync:AppointmentsRefreshFailed")
                    && (inRefresh) && (d != null) && (currentDate.equals(d))) {
                inRefresh = false;
                updateAppointments();
                agendaRefreshProgressDialog.dismiss();
            }
            else if (action.equals("mch.careware.android.Broadcast.Sync:AppointmentsRefreshed")
                    && (!inRefresh) && (d != null) && (currentDate.equals(d)))
                updateAppointments();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the helper reports the process was killed, setup stops here and no UI or fields are
        // initialised.
        if (SavedInstanceHelper.AppWasKilled(this, savedInstanceState)) return;
        CreateUI();
        // Fresh start shows today and syncs on first resume; a restore keeps the day the user had
        // chosen.
        if (savedInstanceState == null) {
            currentDate = DateTime.CurrentDate();
            onModuleOpenRefresh = true;
        } else {
            currentDate = Coalescer.Coalesce((Date) savedInstanceState.getSerializable("currentDate"), DateTime.CurrentDate());
        }
        employeeContractId = Global.getGlobalApplicationContext().getEmployeeContractID();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the key onCreate reads back, so rotation or process restore keeps the
        // chosen day.
        outState.putSerializable("currentDate", currentDate);
    }

    /**
     * requestWindowFeature must run before setContentView, and the remaining steps look up views
     * that exist only after the layout is set.
     */
    private void CreateUI() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.frmtaskagenda);
        StatusBarUtils.EnsureStatusBarColor(this);
        AppSwitchProtectionUtils.Protect(this);
        HideShowMenu();
        InitializeListView();
        CreateDialogs();
        CreateButtons();
    }

    /**
     * Devices needing an on-screen menu button get one that opens a popup; otherwise the button is
     * hidden and the message button is realigned to the right edge.
     */
    private void HideShowMenu() {
        if (MenuButtonHelper.NeedsMenuButton(this)) {
            findViewById(R.id.ButtonMenu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isMenuLocked)
                        ShowPopupMenuFromMenu(view);
                }
            });
        } else {
            View menu = findViewById(R.id.ButtonMenu);
            menu.setVisibility(View.GONE);
            MenuButtonHelper.AlignRightButton(findViewById(R.id.ButtonMessage));
        }
    }

    /**
     * The placeholder is added to its own container and then set as the list's empty view, so it
     * appears whenever the adapter has no rows; the context-menu listener routes long presses to
     * onCreateContextMenu.
     */
    private void InitializeListView() {
        listView = (ListView) findViewById(R.id.appointmentListView);
        LinearLayout parent = (LinearLayout) findViewById(R.id.noAppointmentsContainer);
        View view = EmptyListViewPlaceHolder.CreateEmptyView(this, R.string.externaltask_notask);
        parent.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        listView.setEmptyView(view);
        listView.setAdapter(agendaListAdapter);
        listView.setOnCreateContextMenuListener(this);
        agendaListAdapter.setOnActionButtonClickListener(this);
    }

    /**
     * The progress dialog cannot be cancelled, so it stays up until a broadcast or a refused
     * request dismisses it. Both alert dialogs use this activity as click and cancel listener;
     * onClick and onCancel tell them apart by identity.
     */
    private void CreateDialogs() {
        // Create progress dialog
        agendaRefreshProgressDialog = new ProgressDialog(this);
        agendaRefreshProgressDialog.setMessage(getResources().getString(R.string.load_agenda));
        agendaRefreshProgressDialog.setCancelable(false);
        agendaRefreshProgressDialog.setCanceledOnTouchOutside(false);
        agendaRefreshProgressDialog.setTitle(R.string.process_moment);

        // Create some alert dialogs
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.externaltask_close_task_title);
        builder.setPositiveButton(R.string.ok, this);
        builder.setNegativeButton(R.string.cancel, this);
        builder.setOnCancelListener(this);
        dialogCloseAppointment = builder.create();

        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.note_delete);
        builder.setPositiveButton(R.string.ok, this);
        builder.setNegativeButton(R.string.cancel, this);
        builder.setOnCancelListener(this);
        dialogReleaseAppointment = builder.create();
    }

    private void CreateButtons() {
        // The calendar button is null-checked, so layouts without it still load; the logo is
        // assumed present.
        ImageButton ibtnCalendar = (ImageButton)findViewById(R.id.ButtonCalendar);
        if (ibtnCalendar != null) {
            ibtnCalendar.setOnClickListener(this);
        }
        final ImageButton ibtnLogo = (ImageButton)findViewById(R.id.logo);
        ibtnLogo.setOnClickListener(this);
    }

    /**
     * First open or a pending refreshOnReturn triggers a sync; otherwise any leftover progress
     * dialog is dismissed, with failures ignored, and the list is reloaded from local data.
     * Watchers, breadcrumb, calendar text and connection bar are then brought up to date.
     */
    @Override
    protected void onResume() {
        if (onModuleOpenRefresh || refreshOnReturn) {
            RefreshDayView();
            onModuleOpenRefresh = false;
            refreshOnReturn = false;
        } else {
            try {
                if (agendaRefreshProgressDialog != null) {
                    agendaRefreshProgressDialog.dismiss();
                }
            } catch (Exception ex) { }
            updateAppointments();
        }
        RegisterWatchers();

        TextView tvBreadCrumb = (TextView) findViewById(R.id.breadCrumb);
        tvBreadCrumb.setText(getResources().getString(R.string.breadcrumb_agenda) + ": " + DateTime.FormatPrint(currentDate));

        updateCalendarText(currentDate);

        CheckConnection();

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Pairs with RegisterWatchers in onResume so receivers and the connection handler are only
        // active while the screen is in front.
        UnregisterWatchers();
        super.onPause();
    }

    /**
     * Any failure finding or formatting the day and month views is swallowed, leaving the old
     * text.
     */
    private void updateCalendarText(Date currentDate) {
        try {
            TextView tvCalendarDay = (TextView)findViewById(R.id.calendarDateDay);
            tvCalendarDay.setText(DateTime.FormatDateDay(currentDate));
            TextView tvCalendarMonth = (TextView)findViewById(R.id.calendarDateMonth);
            tvCalendarMonth.setText(DateTime.FormatDateMonthShort(currentDate));
        } catch (Exception e) {}
    }

    /**
     * Returns true only when a sync request was accepted. With a monitor present and not connected
     * it just reloads local data; with no monitor it still tries to sync. The dialog is shown
     * before asking SyncService and dismissed at once if the request is refused; on acceptance it
     * stays until the receiver sees a result for this date.
     */
    private boolean RefreshDayView() {
        Global global = (Global)getApplicationContext();
        if ((global.getConnectionMonitor() != null) && (global.getConnectionMonitor().getState() != ConnectionMonitor.State.CONNECTED)) {
            updateAppointments();
            return false;
        }

        agendaRefreshProgressDialog.show();
        if (SyncService.SetCanUpdateAppointments(Coalescer.Coalesce(currentDate, DateTime.CurrentDate()))) {
            inRefresh = true;
            return true;
        } else {
            agendaRefreshProgressDialog.dismiss();
            return false;
        }
    }

    /**
     * Without the global context or its connection monitor the activity finishes instead of
     * registering. The same receiver is registered once per action, one filter each.
     */
    private void RegisterWatchers() {
        synchronized (hasRegisteredLock) {
            if (!hasRegistered) {
                Global global = (Global)getApplicationContext();
                if (global == null || (global.getConnectionMonitor() == null)) {
                    finish();
                } else {
                    StartListeningToConnectionChange();
                    registerReceiver(receiver, new IntentFilter("mch.careware.android.Broadcast.Sync:AppointmentsRefreshed"));
                    registerReceiver(receiver, new IntentFilter("mch.careware.android.Broadcast.Sync:AppointmentsNoRefresh"));
                    registerReceiver(receiver, new IntentFilter("mch.careware.android.Broadcast.Sync:AppointmentsRefreshFailed"));
                    hasRegistered = true;
                }
            }
        }
    }

    /**
     * A single unregisterReceiver call removes the receiver for all three filters registered in
     * RegisterWatchers.
     */
    private void UnregisterWatchers() {
        synchronized (hasRegisteredLock) {
            if (hasRegistered) {
                StopListeningToConnectionChange();
                unregisterReceiver(receiver);
                hasRegistered = false;
            }
        }
    }

    private void StartListeningToConnectionChange() {
        firstConnectionEvent = true;
        Global global = Global.getGlobalApplicationContext();
        // The message code passed here must match the value ConnectionHandler checks in msg.what,
        // or its messages are ignored.
        global.getConnectionMonitor().registerHandler(connectionHandler, 791445);
        global.getConnectionMonitor().startListening(frmTaskAgenda.this);
    }

    private void StopListeningToConnectionChange() {
        Global global = Global.getGlobalApplicationContext();
        if (global.getConnectionMonitor() != null && connectionHandler != null) {
            global.getConnectionMonitor().unregisterHandler(connectionHandler);
            global.getConnectionMonitor().stopListening();
        }
    }

    /**
     * Run on every resume so the bar shows an offline state before any monitor message arrives.
     */
    private void CheckConnection() {
        if (Global.getGlobalApplicationContext().getConnectionMonitor().getState() != ConnectionMonitor.State.CONNECTED)
            ShowConnectionOffline(true);
    }

    private void ShowConnectingOnline() {
        OnOfflineBar connectionBar = (OnOfflineBar) findViewById(R.id.onOfflineBar);
        if (connectionBar != null) {
            connectionBar.SetToOnlineQuick();
        }
    }

    private void ShowConnectionOffline(boolean shouldShowAnimation) {
        OnOfflineBar connectionBar = (OnOfflineBar) findViewById(R.id.onOfflineBar);
        if (connectionBar != null) {
            if (!shouldShowAnimation)
                connectionBar.SetToOffline();
            else
                connectionBar.SetToOffline(false);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false when locked keeps the options menu from showing at all.
        boolean success = !isMenuLocked;
        if (success) {
            menu.clear();
            CreateMenu(menu);
        }
        return success;
    }

    /**
     * PopupMenu exists only from Honeycomb on, so on older devices the menu button does nothing.
     * Popup clicks are forwarded to onOptionsItemSelected so both menus share one handler.
     */
    private void ShowPopupMenuFromMenu(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            PopupMenu menu = new PopupMenu(this, view);
            CreateMenu(menu.getMenu());

            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    return frmTaskAgenda.this.onOptionsItemSelected(menuItem);
                }
            });
            menu.show();
        }
    }

    private Menu CreateMenu(Menu menu) {
        // Cleared first so repeated calls never add the refresh item twice.
        menu.clear();
        menu.add(Menu.NONE, MENU_REFRESH, 1, R.string.menu_refresh).setIcon(R.drawable.refresh);
        return menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_REFRESH:
                RefreshDayView();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reads the shown day's appointments for the contract from local storage, replaces the
     * adapter's list and redraws; called after syncs and after every task action.
     */
    protected void updateAppointments() {
        List<TaskAppointmentViewModel> appointments = ExternalTaskReadAdapter.GetTaskAppointments(this, employeeContractId, currentDate);
        agendaListAdapter.setList(appointments);
        agendaListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ButtonCalendar:
                PickDate();
                break;
            case R.id.logo:
                GoToMainMenu();
                break;
        }
    }

    /**
     * Passes the shown day to the picker; Calendar.MONTH is zero-based, and datePickerHandler
     * reads the same three keys back. The fragment is added without a container, as a dialog.
     */
    private void PickDate() {
        Bundle args = new Bundle();
        final Calendar cal = Calendar.getInstance();
        cal.setTime(currentDate);
        args.putInt("set_day", cal.get(Calendar.DATE));
        args.putInt("set_month", cal.get(Calendar.MONTH));
        args.putInt("set_year", cal.get(Calendar.YEAR));

        DatePickerDialogFragment pickerFragment = new DatePickerDialogFragment();
        pickerFragment.setHandler(datePickerHandler);
        pickerFragment.setArguments(args);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(pickerFragment, "date_picker");
        fragmentTransaction.commit();
    }

    private void GoToMainMenu() {
        startActivity(new Intent(this, gridMenu.class));
        finish();
    }

    /**
     * Receives the picked day from DatePickerDialogFragment on the UI thread.
     */
    Handler datePickerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            int day = b.getInt("set_day");
            int month = b.getInt("set_month");
            int year = b.getInt("set_year");

            Calendar cal = Calendar.getInstance();
            // Year, month and day are set and the time of day is cleared to midnight.
            cal.set(year, month, day, 0, 0, 0);
            cal.set(Calendar.MILLISECOND, 0);

            Date newDate = cal.getTime();
            // Only a different day triggers the update: the service is told the new date, the
            // breadcrumb and calendar labels are rewritten and a sync is requested. Picking the
            // shown day again does nothing.
            if (!DateTime.getDate(currentDate).equals(newDate)) {
                currentDate = newDate;
                SyncService.SetDate(newDate);
                TextView tvBreadCrumb = (TextView) findViewById(R.id.breadCrumb);
                tvBreadCrumb.setText(getResources().getString(R.string.breadcrumb_agenda) + ": " + DateTime.FormatPrint(currentDate));
                updateCalendarText(currentDate);
                RefreshDayView();
            }
        }
    };

    @Override
    public void OnActionButtonClick(View view) {
        HandleButtonActionButton(view);
    }

    private void HandleButtonActionButton(View view) {
        // A second tap while an action task is still running is ignored; the lock is released in
        // onPostExecute.
        if (!TryObtainLock(/*shouldLock*/true)) return;
        new ASyncExternalTaskButtonActionTask(this, view).execute();
    }

    /**
     * Returns true only for the caller that flips the flag from false to true, so exactly one
     * caller wins until the flag is reset.
     */
    private boolean TryObtainLock(boolean shouldLock) {
        synchronized (isClickLock) {
            if (!isClickLocked) {
                isClickLocked = true;
                return true;
            }
            return false;
        }
    }

    /**
     * Called on the UI thread from the action task. Dismisses a still-open close dialog, records
     * the task id before showing, and fills the message with the subject; the actual close waits
     * for the dialog result.
     */
    public void RequestCloseAppointment() {
        if (this.dialogCloseAppointment != null && this.dialogCloseAppointment.isShowing())
            this.dialogCloseAppointment.dismiss();

        taskToClose = selectedAppointment.getInternalItemId();
        this.dialogCloseAppointment.setMessage(
            String.format(
                    getResources().getString(R.string.externaltask_close_task_message),
                    selectedAppointment.getSubject()));
        this.dialogCloseAppointment.show();
    }

    /**
     * Reached from the context menu entry that appears only for reserved tasks with a recorded
     * start; the id is stored for HandleDialogReleaseAppointmentResult.
     */
    private void RequestReleaseAppointment() {
        if (this.dialogReleaseAppointment != null && this.dialogReleaseAppointment.isShowing())
            this.dialogReleaseAppointment.dismiss();

        taskToRelease = selectedAppointment.getInternalItemId();
        this.dialogReleaseAppointment.setMessage(String.format(getString(R.string.externaltask_confirm_delete), selectedAppointment.getSubject()));
        this.dialogReleaseAppointment.show();
    }

    /**
     * Only the positive button closes the task, but any button clears the pending id and reloads
     * the list; the 0 guard ignores clicks when nothing is pending.
     */
    private void HandleDialogCloseAppointmentResult(int which) {
        if (taskToClose == 0) return;
        if (which == AlertDialog.BUTTON_POSITIVE) {
            CloseAppointment();
        }
        taskToClose = 0;
        updateAppointments();
    }

    private void CloseAppointment() {
        ExternalTaskAdapter.CloseExternalTask(taskToClose, employeeContractId);
    }

    /**
     * Same pattern as the close handler: release on positive, then clear the id and reload.
     */
    private void HandleDialogReleaseAppointmentResult(int which) {
        if (taskToRelease == 0) return;
        if (which == AlertDialog.BUTTON_POSITIVE) {
            ReleaseAppointment();
        }
        taskToRelease = 0;

        updateAppointments();
    }

    private void ReleaseAppointment() {
        ExternalTaskAdapter.ReleaseExternalTask(taskToRelease, employeeContractId);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dialog == dialogCloseAppointment) {
            HandleDialogCloseAppointmentResult(which);
        } else if (dialog == dialogReleaseAppointment) {
            HandleDialogReleaseAppointmentResult(which);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Backing out of the close dialog drops the selection; the release dialog's cancel leaves
        // it as is.
        if (dialog == dialogCloseAppointment) {
            selectedAppointment = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Locale is applied both when the base context is attached and on configuration changes,
        // so the app's chosen language survives rotation.
        LocaleUtils.updateLocale(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleUtils.updateLocale(newBase));
    }

    /**
     * Stores the long-pressed row in selectedAppointment for onContextItemSelected. The
     * remove-registration entry is offered only when a recorded start has a value and the state
     * counts as reserved.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        selectedAppointment = agendaListAdapter.GetAppointment(info.position);
        if (selectedAppointment == null) {
            super.onCreateContextMenu(menu, view, menuInfo);
            return;
        }

        menu.setHeaderTitle(selectedAppointment.getSubject());
        menu.add(0, CONTEXT_REGISTRATION, 0, R.string.externaltask_tab_registration);
        menu.add(0, CONTEXT_COMMENTS, 1, R.string.externaltask_tab_comments);
        menu.add(0, CONTEXT_TASKINFO, 2, R.string.externaltask_tab_info);
        if ((selectedAppointment.getRecordedStart() != null) &&
            (selectedAppointment.getRecordedStart().hasValue()) &&
            (ExternalTaskHelper.IsStateReserved(selectedAppointment.getState()))) {
            menu.add(0, CONTEXT_REMOVE_REG, 3, R.string.context_delete_registration);
        }
        super.onCreateContextMenu(menu, view, menuInfo);
    }

    /**
     * The three info entries open the detail screen on different tabs; the remove entry asks for
     * confirmation first. All fall through to the superclass result.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case CONTEXT_TASKINFO:
                OpenTaskInfo("tabInfo");
                break;
            case CONTEXT_COMMENTS:
                OpenTaskInfo("tabComment");
                break;
            case CONTEXT_REGISTRATION:
                OpenTaskInfo("tabRegistration");
                break;
            case CONTEXT_REMOVE_REG:
                RequestReleaseAppointment();
                break;
        }
        return super.onContextItemSelected(item);
    }

    private void OpenTaskInfo(String tabId) {
        this.OpenTaskInfo(tabId, 0);
    }

    /**
     * Sends the selected appointment's ids, subject and tab to frmTaskAppointmentInfo, with taskId
     * as its string form. Request code 0 starts it plainly; any other code expects a result.
     */
    private void OpenTaskInfo(String tabId, int requestCode) {
        Intent intent = new Intent(this, frmTaskAppointmentInfo.class);
        intent.putExtra("internalAppointmentId", selectedAppointment.getInternalAppointmentId());
        intent.putExtra("taskId", selectedAppointment.getTaskId().toString());
        intent.putExtra("title", selectedAppointment.getSubject());
        intent.putExtra("tabId", tabId);

        if (requestCode == 0) {
            startActivity(intent);
        } else {
            startActivityForResult(intent, requestCode );
        }

    }

    /**
     * doInBackground runs the row action; onPostExecute then, on the UI thread, clears the
     * selection, reloads the list and releases the click lock, so the lock is freed even when the
     * action returns early or fails.
     */
    private class ASyncExternalTaskButtonActionTask extends AsyncTask<Integer, Object, Integer> {
        View view;

        ASyncExternalTaskButtonActionTask(Context context, View view) {
            this.view = view;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            ActionButtonClicked(view);
            return 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            selectedAppointment = null;
            updateAppointments();
            isClickLocked = false;
        }

        /**
         * The row position comes from the button's tag; a missing tag or row ends the action.
         * ExternalTaskHelper picks the action from the state and recorded start and end.
         * Exceptions are swallowed so onPostExecute still runs.
         */
        private void ActionButtonClicked(View view) {
            try {
                Integer position = (Integer) view.getTag();
                if (position == null) return;

                selectedAppointment = agendaListAdapter.GetAppointment(position);
                if (selectedAppointment == null) return;

                ExternalTaskAction action = ExternalTaskHelper.GetAction(
                        selectedAppointment.getState(),
                        selectedAppointment.getRecordedStart(),
                        selectedAppointment.getRecordedEnd()
                );
                switch (action) {
                    case Close:
                        CloseAppointment();
                        break;
                    case Open:
                        OpenAppointment("tabRegistration");
                        break;
                    case Reserve:
                        ReserveAppointment();
                        break;
                    case Start:
                        StartAppointment();
                        break;
                    case Stop:
                        StopAppointment();
                        break;
                }
            } catch (Exception e) {
            }
        }

        /**
         * Reserves from the current time with no second time, then updates the button to the
         * Assigned image on success.
         */
        private void ReserveAppointment() {
            if (selectedAppointment == null) return;
            if (ExternalTaskAdapter.ReserveExternalTask(
                    selectedAppointment.getInternalItemId(),
                    DateTime.CurrentDateTime(), null, employeeContractId)
            ) {
                UpdateActionButtonDrawable((ImageButton)view, TaskAppointmentViewModel.GetImageForState(ExternalTaskState.Assigned, selectedAppointment.getRecordedStart(), selectedAppointment.getRecordedEnd()));
            }
        }

        private void OpenAppointment(String tabId) {
            OpenTaskInfo(tabId);
        }

        /**
         * Records the current time as start and switches the button to the stop image when the
         * adapter reports success.
         */
        private void StartAppointment() {
            if (selectedAppointment == null) return;
            if (ExternalTaskAdapter.StartExternalTask(selectedAppointment.getInternalItemId(), DateTime.CurrentDateTime(), employeeContractId)) {
                UpdateActionButtonDrawable((ImageButton)view, R.drawable.task_stop);
            }
        }

        /**
         * Duration is the minute difference between now and the recorded start. When it is zero or
         * negative the end is moved to one minute after start and duration forced to 1; for
         * example start 10:00 with a difference of 0 gives end 10:01 and duration 1.
         */
        private void StopAppointment() {
            if (selectedAppointment == null) return;
            Date start = null;
            if (selectedAppointment.getRecordedStart() != null) {
                start = selectedAppointment.getRecordedStart().getValue();
            }

            DateTime end = DateTime.CurrentDateTime();
            int duration = DateTime.getMinuteDifferenceAsInt(end, start);
            if (duration <= 0) {
                end = DateTime.AddMinute(start);
                duration = 1;
            }

            if (ExternalTaskAdapter.StopExternalTask(selectedAppointment.getInternalItemId(), end, duration, employeeContractId)) {
                UpdateActionButtonDrawable((ImageButton)view, R.drawable.task_complete);
            }
        }

        /**
         * Runs on the background thread, so the confirmation dialog is posted to the UI thread;
         * the close itself happens only after the user confirms.
         */
        private void CloseAppointment() {
            if (selectedAppointment == null) return;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    frmTaskAgenda.this.RequestCloseAppointment();
                }
            });
        }

    }

    private void UpdateActionButtonDrawable(ImageButton button, int stateImageResId) {
    }

    /**
     * Static with a weak reference so the connection monitor holding this handler does not keep a
     * finished activity alive. After the first message following registration, later messages
     * switch the bar to online or offline.
     */
    private static class ConnectionHandler extends Handler {
        private final WeakReference<frmTaskAgenda> mActivity;
        public ConnectionHandler(frmTaskAgenda activity) {
            mActivity = new WeakReference<frmTaskAgenda>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if ((msg.what == 791445) && (mActivity.get() != null)) {
                if (Global.getGlobalApplicationContext().getConnectionMonitor().getState() == ConnectionMonitor.State.CONNECTED) {
                    if (!mActivity.get().firstConnectionEvent)
                        mActivity.get().ShowConnectingOnline();
                } else {
                    if (!mActivity.get().firstConnectionEvent)
                        mActivity.get().ShowConnectionOffline(false);
                }
                mActivity.get().firstConnectionEvent = false;
            }
        }
    }
}
