package mch.careware.android.Gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mch.careware.android.Adapter.ChartStatusAdapter;
import mch.careware.android.Adapter.ConfigAdapter;
import mch.careware.android.Adapter.ExpenseAdapter;
import mch.careware.android.Adapter.ListAdapter.OverviewConflictAdapter;
import mch.careware.android.Adapter.ListAdapter.OverviewStatusAdapter;
import mch.careware.android.Adapter.ListAdapter.OverviewTotalAdapter;
import mch.careware.android.Adapter.UndefinedRecordedAdapter;
import mch.careware.android.Classes.ChartStatusEditResult;
import mch.careware.android.Classes.OverviewCorrectionItem;
import mch.careware.android.Classes.OverviewStatusItem;
import mch.careware.android.Classes.OverviewTotalItem;
import mch.careware.android.Connection.ConnectionMonitor;
import mch.careware.android.Control.ChartStatusPopup;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Global;
import mch.careware.android.Gui.Adapter.IDefaultListViewItemClick;
import mch.careware.android.R;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.BooleanUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.Date.PeriodUtils.DateUtils;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.MenuButtonHelper;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.StatusBarUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.gridMenu;

/**
 * run() is the single worker body for all three background actions, and the
 * IDefaultListViewItemClick callback receives the week navigation clicks raised by the totals
 * header row.
 */
public class frmOverview extends ListActivity implements
        android.view.View.OnCreateContextMenuListener, Runnable,
        IDefaultListViewItemClick
{
    // Types the activity offers.
    public static final int TYPE_PERIODDATEHEADER = 1;
    /**
     * These values are stored as view types on list items: the status list uses 1 to 3, the totals
     * list 4 to 6 and 8, and 7 is compared against correction items when the context menu is
     * built.
     */
    public static final int TYPE_STATUSWEEKHEADER = 2;
    public static final int TYPE_PERIODWEEK = 3;
    public static final int TYPE_TOTALWEEKHEADER = 4;
    public static final int TYPE_TOTALDAY = 5;
    public static final int TYPE_TOTALWEEK = 6;
    public static final int TYPE_CORRECTION = 7;
    public static final int TYPE_WEEKDATEHEADER = 8;

    // Views the activity offers.
    private static final int VIEW_STATUS = 1;
    /**
     * view_type holds one of these and decides which adapter is shown, which branch
     * onCreateContextMenu takes and whether the empty-corrections text may appear.
     */
    private static final int VIEW_TOTALS = 2;
    private static final int VIEW_CONFLICTS = 3;

    // Actions the activity supports.
    private static final int ACTION_SUBMITWEEK = 1;
    /**
     * These serve as context menu item ids; ACTION_SUBMITWEEK and ACTION_RETRIEVEWEEK double as
     * startActivityForResult request codes, while ACTION_GETWEEK and ACTION_EDITCHART are stored
     * in current_action to select a branch of run().
     */
    private static final int ACTION_RETRIEVEWEEK = 2;
    private static final int ACTION_SUBMITDAY = 3;
    private static final int ACTION_RETRIEVEDAY = 4;
    private static final int ACTION_OPENDAY = 5;
    private static final int ACTION_VIEWTOTALS = 6;
    private static final int ACTION_SUBMITWEEKFROMDAY = 7;
    private static final int ACTION_RETRIEVEWEEKFROMDAY = 8;
    private static final int ACTION_GETWEEK = 11;
    private static final int ACTION_EDITCHART = 12;
    private static final int ACTION_VIEWMESSAGES = 13;

    /**
     * The DataHandler reports an edit as successful only when action_result equals this value and
     * result_code is 0.
     */
    private static final int ACTION_SUCCESS = 0;

    // Menu
    private static final int MENU_REFRESH = 0;
    /**
     * The order values passed to menu.add put refresh first, submit and retrieve week after it,
     * and the legend last.
     */
    private static final int MENU_SUBMITWEEK = 1;
    private static final int MENU_RETRIEVEWEEK = 2;
    private static final int MENU_LEGEND = 3;

    /**
     * Changed by the three top buttons and by the view-totals context action;
     * SetNoCorrectionsVisibility and the completion handler read it.
     */
    private int view_type = VIEW_STATUS; // Startup view.

    // Data
    private static List<OverviewStatusItem> status;
    private static List<OverviewTotalItem> totals;
    private static List<OverviewCorrectionItem> conflicts;

    // Settings
    private Boolean allowTimePerDay = true;
    private Boolean allowTimePerWeek = true;
    private Boolean allowEmptyDays = true;
    /**
     * The current contract id of the logged-in employee, passed to every data and edit call.
     */
    private int employeecontract_id = 0;

    /**
     * statusAdapter is created in onCreate on a fresh start; updateData replaces all three with
     * new adapters and updateTotals creates totalAdapter only when none exists yet.
     */
    private OverviewStatusAdapter statusAdapter;
    private OverviewTotalAdapter totalAdapter;
    private OverviewConflictAdapter conflictAdapter;
    private MessageCountTracker messageCountTracker;
    // Actions
    private int current_action;
    /**
     * 1 means the last step of the worker succeeded and 2 that it failed; written by the worker
     * before it sends message 0.
     */
    private int data_result;

    /**
     * Copied from the last ChartStatusEditResult of an edit, or both set to -1 when the edit
     * returned nothing; the handler maps result_message to an alert text when result_code is 1.
     */
    private int result_code;
    private int result_message;
    private int action_result;
    /**
     * 1 for submit and 0 for recover; read by checkLocalConflicts, editChartStatus, the progress
     * text in run() and the completion toast, so it must be set before editChartStatusThreaded is
     * called.
     */
    private int submit;

    /**
     * The days an edit applies to, built by the context menu actions, actionWeek or the
     * week-from-totals methods; its size chooses singular or plural texts.
     */
    private List<Date> chartDates;

    /**
     * periodDate only feeds the calendar text, while weekDate is the week shown in the totals
     * list, moved by seven days by the navigation buttons or set by the view-totals action.
     */
    private Date periodDate = DateTime.CurrentDate();
    private Date weekDate = DateTime.CurrentDate();

    /**
     * Set to "LOAD_DONE" or "ACTION_DONE" by the worker before it sends message 0, so the handler
     * can choose the completion branch.
     */
    public String message;
    /**
     * Body text for showAlert, which only receives a title, so callers assign this field first.
     */
    private String alertMessage = "";

    /**
     * Both are replaced each time a threaded operation starts, and each DataHandler keeps its own
     * reference to the dialog it was created with, so it cancels that dialog and not a newer one.
     */
    private ProgressDialog pd;
    private Handler handler;
    /**
     * Blocks week navigation while a load runs; set in OnDefaultListViewItemClick and cleared only
     * in the handler's LOAD_DONE branch.
     */
    private Boolean isUpdating = false;
    /**
     * Set after opening the day agenda and after a state restore; onResume consumes it by starting
     * a full reload.
     */
    private boolean refreshOnReturn;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView, so this order
        // must be kept.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.frmoverview);

        // When the helper reports that the app was killed, setup stops here with only the layout
        // set.
        if (SavedInstanceHelper.AppWasKilled(this, savedInstanceState))
            return;

        StatusBarUtils.EnsureStatusBarColor(this);
        AppSwitchProtectionUtils.Protect(this);

        // Get settings.
        Global global = (Global) getApplicationContext();
        // Without an employee the contract id lookup below would fail, so the activity closes
        // instead.
        if (global == null || global.getEmployee() == null)
        {
            finish();
            return;
        }

        ConfigAdapter configAdapter = new ConfigAdapter(this);
        // allowEmptyDays follows BooleanUtils.isTrue on the configuration value "A8".
        allowEmptyDays = BooleanUtils.isTrue(configAdapter.getConfigurationValue("A8"));
        String fixedOvertime = configAdapter.getConfigurationValue("C3");
        // A value of "H" turns off per-day actions and "F" turns off per-week actions; any other
        // value leaves both on, for example "H" gives allowTimePerDay false and allowTimePerWeek
        // true.
        allowTimePerDay = !fixedOvertime.equals("H");
        allowTimePerWeek = !fixedOvertime.equals("F");
        employeecontract_id = ((Global) getApplicationContext()).getEmployee().getCurrentContract().getID();

        // Long-pressing a row now calls onCreateContextMenu, which builds its items from the row
        // under the press.
        getListView().setOnCreateContextMenuListener(this);
        registerForContextMenu(getListView());

        // The first load only happens on a fresh start. After a restore,
        // onRestoreInstanceState sets refreshOnReturn so onResume does the load.
        if (savedInstanceState == null)
        {
            // The status adapter is attached straight away, before the load finishes, so the list
            // has an adapter; totalAdapter and conflictAdapter stay null until updateData has run.
            statusAdapter = new OverviewStatusAdapter(this, status);

            setListAdapter(statusAdapter);
            statusAdapter.notifyDataSetChanged();

            // Prefetch statuses.
            updateDataThreaded();
        }

        // Opens the communication screen with sender value 4, the same extra the view-messages
        // context action passes.
        ImageButton buttonMessages = (ImageButton) findViewById(R.id.ButtonMessage);
        buttonMessages.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent mIntent = new Intent(frmOverview.this, frmCommunication.class);
                mIntent.putExtra("sender", 4);
                frmOverview.this.startActivity(mIntent);
            }
        });
        //Initialize the top buttons
        Button buttonStatus = (Button) findViewById(R.id.buttonStatus);
        // Marks the status button as selected to match the default view_type of VIEW_STATUS.
        buttonStatus.setSelected(true);
        // Each top button swaps the list adapter, sets the selection of all three buttons so that
        // only its own stays selected, stores the matching view_type and refreshes the
        // empty-corrections text.
        buttonStatus.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                v.requestFocus();
                setListAdapter(statusAdapter);
                findViewById(R.id.buttonStatus).setSelected(true);
                findViewById(R.id.buttonTotals).setSelected(false);
                findViewById(R.id.buttonCorrections).setSelected(false);

                view_type = VIEW_STATUS;
                SetNoCorrectionsVisibility();
            }
        });

        Button buttonTotals = (Button) findViewById(R.id.buttonTotals);
        buttonTotals.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                v.requestFocus();
                setListAdapter(totalAdapter);
                findViewById(R.id.buttonStatus).setSelected(false);
                findViewById(R.id.buttonTotals).setSelected(true);
                findViewById(R.id.buttonCorrections).setSelected(false);

                view_type = VIEW_TOTALS;
                SetNoCorrectionsVisibility();
            }
        });

        Button buttonConflicts = (Button) findViewById(R.id.buttonCorrections);
        buttonConflicts.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setListAdapter(conflictAdapter);
                findViewById(R.id.buttonStatus).setSelected(false);
                findViewById(R.id.buttonTotals).setSelected(false);
                findViewById(R.id.buttonCorrections).setSelected(true);

                view_type = VIEW_CONFLICTS;
                SetNoCorrectionsVisibility();
            }
        });

        ImageButton button = (ImageButton) this.findViewById(R.id.logo);
        // Opens the grid menu and finishes this activity, so pressing back from the menu does not
        // come back here.
        button.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent mIntent = new Intent(frmOverview.this, gridMenu.class);
                frmOverview.this.startActivity(mIntent);
                frmOverview.this.finish();
            }
        });

        // Starts the message count tracker here; onResume calls the same method again, which
        // reuses the tracker created here.
        EnableMessageCountTracker(true);

        // periodDate starts at the current date, so the calendar shows today's day and short
        // month.
        updateCalendarText(periodDate);
        ((TextView) findViewById(R.id.breadCrumb)).setText(getResources().getString(R.string.menu_bs_registrations_my) + " " +
                getResources().getString(R.string.menu_bs_myregistrations));

        // Either wires the menu button to a popup or hides it, depending on the helper's check.
        HideShowMenu();
    }


    /**
     * When the helper says a menu button is needed, tapping it opens a popup built by the same
     * CreateMenu as the options menu; otherwise the button is hidden and the message button is
     * realigned into its place.
     */
    private void HideShowMenu()
    {
        if (MenuButtonHelper.NeedsMenuButton(this))
            findViewById(R.id.ButtonMenu).setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ShowPopupMenuFromMenu(v);
                }
            });
        else
        {
            findViewById(R.id.ButtonMenu).setVisibility(View.GONE);
            MenuButtonHelper.AlignRightButton(findViewById(R.id.ButtonMessage));
        }
    }

    /**
     * PopupMenu exists only from API level 11 (Honeycomb), so on older versions the tap does
     * nothing; popup selections go through onOptionsItemSelected, so both menus share one handler.
     */
    private void ShowPopupMenuFromMenu(View view)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            PopupMenu popupMenu = new PopupMenu(this, view);

            CreateMenu(popupMenu.getMenu());

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    return frmOverview.this.onOptionsItemSelected(item);
                }
            });
            popupMenu.show();
        }
    }

    /**
     * The menu is cleared and rebuilt on each call because its items depend on the current view
     * and the totals state: refresh and legend always appear, while submit and retrieve week
     * appear only in the totals view with per-week actions allowed and when totalAdapter reports
     * the action possible. For example, in the status view only refresh and legend are shown.
     */
    private Menu CreateMenu(Menu menu)
    {
        menu.clear();
        menu.add(0, MENU_REFRESH, 0, R.string.menu_refresh).setIcon(R.drawable.refresh);

        if (view_type == VIEW_TOTALS && allowTimePerWeek)
        {
            if (totalAdapter.canSubmit(allowEmptyDays, allowTimePerDay))
                menu.add(0, MENU_SUBMITWEEK, 1, R.string.overview_submit_week).setIcon(R.drawable.submit);
            if (totalAdapter.canRecover())
                menu.add(0, MENU_RETRIEVEWEEK, 2, R.string.overview_retrieve_week).setIcon(R.drawable.recover);
        }

        menu.add(0, MENU_LEGEND, 4, R.string.legend).setIcon(R.drawable.legend);

        return menu;
    }

    /**
     * Posted to the UI thread because updateData calls it from the worker thread; the text shows
     * only in the conflicts view when the conflict adapter is null or empty.
     */
    private void SetNoCorrectionsVisibility()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (frmOverview.this != null && frmOverview.this.findViewById(R.id.textViewNoCorrections) != null)
                    frmOverview.this.findViewById(R.id.textViewNoCorrections).setVisibility(view_type == VIEW_CONFLICTS && (conflictAdapter == null || conflictAdapter.getCount() == 0) ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Creates the tracker lazily once and reuses it, starting it on true and stopping it on false;
     * lifecycle calls start it from onCreate and onResume and stop it from onPause, onStop and
     * onDestroy.
     */
    private void EnableMessageCountTracker(boolean mTrack)
    {
        synchronized (this)
        {   // Plan for it being called from different threads or overlapping calls.
            if (mTrack)
            {
                if (messageCountTracker == null)
                    messageCountTracker = new MessageCountTracker(this);
                messageCountTracker.Start();
            }
            else if (messageCountTracker != null)
                messageCountTracker.Stop();
        }
    }

    // Create a list item with errors in the periods.
    private Boolean updateCorrections()
    {
        // Runs on the worker thread and replaces the static list before fetching, so a failed
        // fetch leaves an empty corrections list.
        conflicts = new ArrayList<>();

        // Range from ten weeks before the current week until the end of next week.
        DateTime startDate = DateTime.getDate(DateUtils.GetWeekStartDate(DateTime.CurrentDate()));
        // With the current week starting on day W, the range runs from W-70 to W+13 inclusive,
        // which is 84 days or twelve weeks.
        DateTime endDate = DateTime.AddDays(startDate, 13);
        startDate = DateTime.AddDays(startDate, -70);

        List<OverviewCorrectionItem> overviewCorrectionItemsFromServer = CommunicationFactory.getOnOffLineInstance((Global) getApplicationContext()).RetrieveOverviewCorrections(employeecontract_id, startDate, endDate);
        // Local undefined-registration corrections are read every time, but they reach the list
        // only when the server returned a list.
        List<OverviewCorrectionItem> overviewCorrectionItemsUndefinedRegistration = UndefinedRecordedAdapter.getUndefinedRecordedCorrectionList(this, employeecontract_id);
        int i = 0, j;

        if (overviewCorrectionItemsFromServer != null)
        {
            // Merge the local items into the server items by start time.
            for (i = 0; i < overviewCorrectionItemsFromServer.size(); i++)
            {
                // Before each server item, the head of the local list is emitted while its start
                // time is after that server item's, and i-- makes the loop examine the same server
                // item again against the next local head. Example: server items at 10:00 and 08:00
                // with one local item at 09:00 give 10:00, then 09:00 (which is after 08:00), then
                // 08:00.
                if (overviewCorrectionItemsUndefinedRegistration.size() > 0 && overviewCorrectionItemsUndefinedRegistration.get(0).getStartTime().after(overviewCorrectionItemsFromServer.get(i).getStartTime()))
                {
                    conflicts.add(overviewCorrectionItemsUndefinedRegistration.get(0));
                    overviewCorrectionItemsUndefinedRegistration.remove(0);
                    i--;
                    continue;
                }
                conflicts.add(overviewCorrectionItemsFromServer.get(i));
            }

            // Add the remaining local items.
            for (j = 0; j < overviewCorrectionItemsUndefinedRegistration.size(); j++)
            {
                conflicts.add(overviewCorrectionItemsUndefinedRegistration.get(j));
            }

            return true;
        }
        else
        {
            // A null server list drops the local items too and makes the load report failure.
            return false;
        }
    }

    // Create a list of statuses per week.
    private Boolean updateStatuses()
    {
        OverviewStatusItem oItem = null;
        int lastPeriod = 0;
        int i;

        status = new ArrayList<>();

        List<OverviewStatusItem> overviewStatusItems = null;
        int p = 1;
        // Retrieve from eleven weeks before the current week until the end of the current week,
        // the list is built starting at the current week going back.
        DateTime startDate = DateTime.getDate(DateUtils.GetWeekStartDate(DateTime.CurrentDate()));
        // With the current week starting on day W, the fetch covers W-77 through W+6, twelve weeks
        // in total, and date starts at W.
        DateTime endDate = DateTime.AddDays(startDate, 6);
        DateTime date = startDate;
        startDate = DateTime.AddDays(startDate, -77);
        overviewStatusItems = CommunicationFactory.getOnOffLineInstance((Global) getApplicationContext()).RetrieveOverviewStatus(employeecontract_id, startDate, endDate, p);

        if (overviewStatusItems != null && overviewStatusItems.size() > 0)
        {
            // lastPeriod starts from the first item's own start date, and the first header pair
            // uses that date.
            lastPeriod = DateUtils.GetPeriodNumber(overviewStatusItems.get(0).getStartDate());

            // Add a header.
            oItem = new OverviewStatusItem();
            oItem.setStartDate(overviewStatusItems.get(0).getStartDate());
            oItem.setViewType(TYPE_PERIODDATEHEADER);
            status.add(oItem);

            oItem = new OverviewStatusItem();
            oItem.setViewType(TYPE_STATUSWEEKHEADER);
            oItem.setStartDate(overviewStatusItems.get(0).getStartDate());
            status.add(oItem);

            for (i = 0; i < overviewStatusItems.size(); i++)
            {
                // A new period header and week header pair is inserted whenever the period number
                // of date changes, so each period's weeks sit under their own header pair.
                if (lastPeriod != DateUtils.GetPeriodNumber(date))
                {
                    oItem = new OverviewStatusItem();
                    oItem.setStartDate(date);
                    oItem.setViewType(TYPE_PERIODDATEHEADER);
                    status.add(oItem);

                    oItem = new OverviewStatusItem();
                    oItem.setViewType(TYPE_STATUSWEEKHEADER);
                    oItem.setStartDate(date);
                    status.add(oItem);

                    lastPeriod = DateUtils.GetPeriodNumber(date);
                }

                // Each row is labeled with date rather than with the returned item's own start
                // date, so the i-th returned item is shown as the week starting W-7*i; only its
                // statuses and message status are copied.
                oItem = new OverviewStatusItem();
                oItem.setStartDate(date);
                oItem.setStatuses(overviewStatusItems.get(i).getStatuses());
                oItem.setMessageStatus(overviewStatusItems.get(i).getMessageStatus());
                oItem.setViewType(TYPE_PERIODWEEK);

                status.add(oItem);
                // Steps back one week, so twelve returned items are labeled W, W-7, and so on down
                // to W-77.
                date = DateTime.AddDays(date, -7);
            }

            return true;
        }
        else
        {
            // A null or empty result leaves status as an empty list and makes the caller report
            // failure.
            return false;
        }
    }

    // Create a list of totals of the requested week.
    private Boolean updateTotals()
    {
        OverviewTotalItem item = null;
        int i;

        // Fetches the totals from the week start through the week end of weekDate.
        totals = new ArrayList<>();
        Date startDate = weekDate;
        List<OverviewTotalItem> overviewTotalItems = null;

        overviewTotalItems = CommunicationFactory.getOnOffLineInstance((Global) getApplicationContext()).RetrieveOverviewWeekTotals(employeecontract_id, DateUtils.GetWeekStartDate(startDate), DateUtils.GetWeekEndDate(startDate));

        if (overviewTotalItems != null && overviewTotalItems.size() > 0)
        {
            // The date header row carries weekDate and registers this activity as its click
            // receiver; OnDefaultListViewItemClick reacts to its weekPrev and weekNext views.
            item = new OverviewTotalItem(this);
            item.setDate(weekDate);
            item.setDefaultListViewClick(this);
            item.setViewType(TYPE_WEEKDATEHEADER);
            totals.add(item);
            // Add a header.
            item = new OverviewTotalItem(this);
            item.setViewType(TYPE_TOTALWEEKHEADER);
            totals.add(item);

            for (i = 0; i < overviewTotalItems.size(); i++)
            {
                // The returned day items themselves are put in the list after their view type is
                // overwritten to TYPE_TOTALDAY.
                overviewTotalItems.get(i).setViewType(TYPE_TOTALDAY);
                totals.add(overviewTotalItems.get(i));
            }
            // Add the week totals row.
            item = getWeekTotalItem(overviewTotalItems);
            totals.add(item);

            // Runs on the background thread. An existing totalAdapter is kept, and updateUI hands
            // it the new totals list.
            if (totalAdapter == null)
                totalAdapter = new OverviewTotalAdapter(this, totals);
            totalAdapter.notifyDataSetChanged();

            return true;
        }
        else
        {
            // A failed fetch leaves totals as an empty list; this method also runs after every
            // edit, whose outcome then depends on it.
            return false;
        }
    }

    /**
     * Sums each minutes field and its matching Ort field over all days, and sets each flag to true
     * when any day has it. Example: day minutes 480, 240 and 0 give 720, and conflict flags false,
     * true, false give true. A null or empty list yields a row with only its view type set.
     */
    private OverviewTotalItem getWeekTotalItem(List<OverviewTotalItem> overviewTotalItems)
    {
        // Add the week totals row.
        OverviewTotalItem item = new OverviewTotalItem(this);
        item.setViewType(TYPE_TOTALWEEK);
        if (overviewTotalItems != null && overviewTotalItems.size() > 0)
        {
            Boolean hasConflict = false;
            Boolean hasMark = false;

            Boolean clientHasConflict = false;
            Boolean clientHasMark = false;

            Boolean officeHasConflict = false;
            Boolean officeHasMark = false;

            Boolean locationHasConflict = false;
            Boolean locationHasMark = false;

            Boolean travelHasConflict = false;
            Boolean travelHasMark = false;

            int iTotal = 0, iClientTime = 0, iOfficeTime = 0, iLocationTime = 0, iTravelTime = 0;
            int iOrtTotal = 0, iOrtClientTime = 0, iOrtOfficeTime = 0, iOrtLocationTime = 0, iOrtTravelTime = 0;
            for (OverviewTotalItem overviewTotalItem : overviewTotalItems)
            {

                iTotal += overviewTotalItem.getMinutes();
                iOrtTotal += overviewTotalItem.getMinutesOrt();

                iClientTime += overviewTotalItem.getClientMinutes();
                iOrtClientTime += overviewTotalItem.getClientMinutesOrt();

                iOfficeTime += overviewTotalItem.getOfficeMinutes();
                iOrtOfficeTime += overviewTotalItem.getOfficeMinutesOrt();

                iLocationTime += overviewTotalItem.getLocationMinutes();
                iOrtLocationTime += overviewTotalItem.getLocationMinutesOrt();

                iTravelTime += overviewTotalItem.getTravelMinutes();
                iOrtTravelTime += overviewTotalItem.getTravelMinutesOrt();

                // Once a flag is true the later days are not read for it, which gives a logical OR
                // over the week.
                if (!hasConflict)
                    hasConflict = overviewTotalItem.getHasConflict();

                if (!hasMark)
                    hasMark = overviewTotalItem.getHasMark();

                if (!clientHasConflict)
                    clientHasConflict = overviewTotalItem.getClientHasConflict();

                if (!clientHasMark)
                    clientHasMark = overviewTotalItem.getClientHasMark();

                if (!officeHasConflict)
                    officeHasConflict = overviewTotalItem.getOfficeHasConflict();

                if (!officeHasMark)
                    officeHasMark = overviewTotalItem.getOfficeHasMark();

                if (!locationHasConflict)
                    locationHasConflict = overviewTotalItem.getLocationHasConflict();

                if (!locationHasMark)
                    locationHasMark = overviewTotalItem.getLocationHasMark();

                if (!travelHasConflict)
                    travelHasConflict = overviewTotalItem.getTravelHasConflict();

                if (!travelHasMark)
                    travelHasMark = overviewTotalItem.getTravelHasMark();
            }

            // TOTALS
            item.setMinutes(iTotal);
            item.setMinutesOrt(iOrtTotal);
            item.setClientMinutes(iClientTime);
            item.setClientMinutesOrt(iOrtClientTime);
            item.setOfficeMinutes(iOfficeTime);
            item.setOfficeMinutesOrt(iOrtOfficeTime);
            item.setLocationMinutes(iLocationTime);
            item.setLocationMinutesOrt(iOrtLocationTime);
            item.setTravelMinutes(iTravelTime);
            item.setTravelMinutesOrt(iOrtTravelTime);

            item.setHasConflict(hasConflict);
            item.setHasMark(hasMark);
            item.setClientHasConflict(clientHasConflict);
            item.setClientHasMark(clientHasMark);

            item.setOfficeHasConflict(officeHasConflict);
            item.setOfficeHasMark(officeHasMark);
            item.setLocationHasConflict(locationHasConflict);
            item.setLocationHasMark(locationHasMark);
            item.setTravelHasConflict(travelHasConflict);
            item.setTravelHasMark(travelHasMark);
        }

        return item;
    }

    /**
     * current_action value for a full reload; as an int field current_action is also 0 before
     * anything sets it.
     */
    private static final int ACTION_GETDATA = 0;

    @Override
    public void onCreateContextMenu(android.view.ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo)
    {
        // Retrieve the menu context.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        OverviewStatusItem overviewStatusItem;
        OverviewTotalItem overviewTotalItem;
        OverviewCorrectionItem overviewCorrectionItem;
        Date week;
        switch (view_type)
        {
            case VIEW_CONFLICTS:
                // In the conflicts view the header shows the correction's second row text, and
                // only rows of TYPE_CORRECTION get the open-day item.
                overviewCorrectionItem = (OverviewCorrectionItem) conflictAdapter.getItem(info.position);
                SetNoCorrectionsVisibility();
                menu.setHeaderTitle(overviewCorrectionItem.getRow2());
                if (overviewCorrectionItem.getViewType() == TYPE_CORRECTION)
                {
                    if (ChartStatusAdapter.dayIsNotLocked(DateTime.getDate(overviewCorrectionItem.getStartTime()), Integer.toString(employeecontract_id), 1, getApplicationContext()))
                        menu.add(Menu.NONE, ACTION_OPENDAY, 3, R.string.overview_week_view_dayagenda);
                    else
                        menu.add(Menu.NONE, ACTION_OPENDAY, 3, R.string.overview_week_view_dayagenda);
                }
                break;

            case VIEW_STATUS:
                overviewStatusItem = (OverviewStatusItem) statusAdapter.getItem(info.position);

                // Only week rows produce items; period and week header rows leave the menu empty.
                if (overviewStatusItem.getViewType() == TYPE_PERIODWEEK)
                {
                    week = overviewStatusItem.getStartDate();
                    menu.setHeaderTitle(String.format(getResources().getString(R.string.overview_period_title),
                            DateUtils.GetPeriodWeekNumber(week), DateUtils.GetYearWeekNumber(week), DateUtils.GetPeriodTitle(this, week)));

                    // Submit and retrieve week need both the row's own check and per-week actions;
                    // view totals is always offered, and view messages only when the message
                    // status is above 0.
                    if (overviewStatusItem.canSubmit(allowEmptyDays) && allowTimePerWeek)
                        menu.add(Menu.NONE, ACTION_SUBMITWEEK, 1, R.string.overview_submit_week);

                    if (overviewStatusItem.canRecover() && allowTimePerWeek)
                        menu.add(Menu.NONE, ACTION_RETRIEVEWEEK, 2, R.string.overview_retrieve_week);

                    menu.add(Menu.NONE, ACTION_VIEWTOTALS, 3, R.string.overview_week_view_totals);

                    if (overviewStatusItem.getMessageStatus() > 0)
                        menu.add(Menu.NONE, ACTION_VIEWMESSAGES, 4, R.string.overview_week_view_messages);
                }
                break;

            case VIEW_TOTALS:
                overviewTotalItem = (OverviewTotalItem) totalAdapter.getItem(info.position);

                // A day row offers submit or, failing that, recover, never both and only with
                // per-day actions; opening the day agenda is always offered.
                if (overviewTotalItem.getViewType() == TYPE_TOTALDAY)
                {
                    menu.setHeaderTitle(DateTime.FormatDayOfMonthLong(overviewTotalItem.getDate()));

                    if (allowTimePerDay) {
                        if (overviewTotalItem.canSubmit(allowEmptyDays))
                            menu.add(Menu.NONE, ACTION_SUBMITDAY, 1, R.string.overview_submit_day);
                        else if (overviewTotalItem.canRecover())
                            menu.add(Menu.NONE, ACTION_RETRIEVEDAY, 2, R.string.overview_retrieve_day);
                    }

                    menu.add(Menu.NONE, ACTION_OPENDAY, 3, R.string.overview_week_view_dayagenda);
                }
                else if (overviewTotalItem.getViewType() == TYPE_TOTALWEEK)
                {
                    // The week-total row takes its title from weekDate, since all rows of the
                    // totals list belong to that week.
                    menu.setHeaderTitle(String.format(getResources().getString(R.string.overview_period_title),
                            DateUtils.GetPeriodWeekNumber(weekDate), DateUtils.GetYearWeekNumber(weekDate), DateUtils.GetPeriodTitle(this, weekDate)));

                    if (allowTimePerWeek) {
                        if (totalAdapter.canSubmit(allowEmptyDays, allowTimePerDay))
                            menu.add(Menu.NONE, ACTION_SUBMITWEEKFROMDAY, 1, R.string.overview_submit_week);
                        else if (totalAdapter.canRecover())
                            menu.add(Menu.NONE, ACTION_RETRIEVEWEEKFROMDAY, 2, R.string.overview_retrieve_week);
                    }
                }
                break;

            default:
        }

        // Rows that produced no items, such as header rows, leave the menu empty.
        if (menu.size() > 0)
            super.onCreateContextMenu(menu, v, menuInfo);
    }

    // Determine what the user wants to do with the items.
    @Override
    public boolean onContextItemSelected(MenuItem aItem)
    {
        OverviewStatusItem overviewStatusItem;
        OverviewTotalItem overviewTotalItem;

        // menuInfo.position indexes the adapter of the view that built the menu, which is why each
        // case casts to that view's item type.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();

        int iAction = aItem.getItemId();

        switch (iAction)
        {
            // With per-day actions allowed the user picks days in the popup and the choice returns
            // through onActivityResult; otherwise every day the row marks as submittable is sent
            // at once. Example: if days 0 to 4 pass canDayBeSubmitted, chartDates holds W to W+4.
            case ACTION_SUBMITWEEK:
                overviewStatusItem = (OverviewStatusItem) statusAdapter.getItem(menuInfo.position);
                if (allowTimePerDay)
                {
                    Intent i = new Intent(this, ChartStatusPopup.class);
                    // 1 = Submit week.
                    // 0 = Recover week.
                    i.putExtra("isSubmit", 1);
                    i.putExtra("startDate", overviewStatusItem.getStartDate());
                    i.putExtra("item", menuInfo.position);
                    // The row position travels with the intent so actionWeek can find the same
                    // status row when the popup returns; editArray tells the popup which days may
                    // be chosen.
                    i.putExtra("editArray", overviewStatusItem.getEditableDays(allowEmptyDays, true));
                    startActivityForResult(i, ACTION_SUBMITWEEK);
                    break;
                }
                overviewStatusItem = (OverviewStatusItem) statusAdapter.getItem(menuInfo.position);
                chartDates = new ArrayList<>();
                for (int i2 = 0; i2 < 7; i2++)
                {
                    if (overviewStatusItem.canDayBeSubmitted(i2 , allowEmptyDays))
                        chartDates.add(DateTime.AddDays(overviewStatusItem.getStartDate(), i2));
                }
                // submit must be set before editChartStatusThreaded, because the conflict check
                // and the worker both read it.
                submit = 1;
                editChartStatusThreaded();
                break;
            case ACTION_RETRIEVEWEEK:
                overviewStatusItem = (OverviewStatusItem) statusAdapter.getItem(menuInfo.position);
                if (allowTimePerDay)
                {
                    Intent i = new Intent(this, ChartStatusPopup.class);
                    // 1 = Submit week.
                    // 0 = Recover week.
                    i.putExtra("isSubmit", 0);
                    i.putExtra("startDate", overviewStatusItem.getStartDate());
                    i.putExtra("item", menuInfo.position);
                    i.putExtra("editArray", overviewStatusItem.getEditableDays(allowEmptyDays, false));
                    startActivityForResult(i, ACTION_RETRIEVEWEEK);
                    break;
                }
                // Same as submitting, but days are chosen by canDayBeRetrieved and submit is set
                // to 0.
                overviewStatusItem = (OverviewStatusItem) statusAdapter.getItem(menuInfo.position);
                chartDates = new ArrayList<>();
                for (int i2 = 0; i2 < 7; i2++)
                {
                    if (overviewStatusItem.canDayBeRetrieved(i2))
                        chartDates.add(DateTime.AddDays(overviewStatusItem.getStartDate(), i2));
                }
                submit = 0;
                editChartStatusThreaded();
                break;
            // Single-day actions from the totals view send just that row's date.
            case ACTION_SUBMITDAY:
                overviewTotalItem = (OverviewTotalItem) totalAdapter.getItem(menuInfo.position);
                chartDates = new ArrayList<>();
                chartDates.add(overviewTotalItem.getDate());
                submit = 1;
                editChartStatusThreaded();
                return true;
            case ACTION_RETRIEVEDAY:
                overviewTotalItem = (OverviewTotalItem) totalAdapter.getItem(menuInfo.position);
                chartDates = new ArrayList<>();
                chartDates.add(overviewTotalItem.getDate());
                submit = 0;
                editChartStatusThreaded();
                return true;
            // The conflicts view takes the date from the correction's start time, while every
            // other view reads a totals row; this item is only offered in the conflicts and totals
            // views.
            case ACTION_OPENDAY:
                Intent i = new Intent(this, frmDay.class);
                // As long as this persist, make the agenda view refresh its data.
                i.putExtra("onModuleOpenRefresh", true);
                i.putExtra("OPENVIEW", 2);
                if (view_type == VIEW_CONFLICTS)
                    i.putExtra("Date", DateTime.getDate(((OverviewCorrectionItem) conflictAdapter.getItem(menuInfo.position)).getStartTime()));
                else
                    i.putExtra("Date", ((OverviewTotalItem) totalAdapter.getItem(menuInfo.position)).getDate());
                startActivity(i);
                // Makes onResume reload all lists when the user returns from the agenda.
                refreshOnReturn = true;
                return true;
            // Switches to the totals tab the same way the top button does, then reloads only when
            // the chosen week differs from weekDate; otherwise the totals already loaded are
            // shown.
            case ACTION_VIEWTOTALS:
                Button b = (Button) findViewById(R.id.buttonTotals);
                b.requestFocus();
                setListAdapter(totalAdapter);
                findViewById(R.id.buttonStatus).setSelected(false);
                findViewById(R.id.buttonTotals).setSelected(true);
                findViewById(R.id.buttonCorrections).setSelected(false);

                view_type = VIEW_TOTALS;

                overviewStatusItem = (OverviewStatusItem) statusAdapter.getItem(menuInfo.position);
                if (!weekDate.equals(overviewStatusItem.getStartDate()))
                {
                    weekDate = overviewStatusItem.getStartDate();
                    updateTotalsThreaded();
                }
                return true;
            // These come from the week-total row of the totals list and follow the same paths as
            // the options menu entries.
            case ACTION_SUBMITWEEKFROMDAY:
                SubmitWeekFromTotals();
                break;
            case ACTION_RETRIEVEWEEKFROMDAY:
                RecoverWeekFromTotals();
                break;
            // Same destination and extra as the message button in the header.
            case ACTION_VIEWMESSAGES:
                Intent mIntent = new Intent(frmOverview.this, frmCommunication.class);
                mIntent.putExtra("sender", 4);
                frmOverview.this.startActivity(mIntent);
                break;
            default:
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results from the two popup request codes are handled, so a cancelled popup
        // changes nothing; the request code decides between submit and recover.
        if (resultCode == Activity.RESULT_OK)
        {
            // Submit period.
            if (requestCode == ACTION_SUBMITWEEK)
            {
                Bundle extras = data.getExtras();
                if (extras != null)
                    actionWeek(extras, true);
            }
            else if (requestCode == ACTION_RETRIEVEWEEK)
            {
                Bundle extras = data.getExtras();
                if (extras != null)
                    actionWeek(extras, false);
            }
        }
    }

    /**
     * Reads "selectedItems" as seven comma-separated flags in which "1" selects a day, so
     * "1,1,0,0,1,0,0" selects days 0, 1 and 4; any other number of parts is ignored, though the
     * method still returns true. In the status view the days count from the popup row's start
     * date, otherwise from the week start of weekDate, so view_type at return time chooses the
     * source.
     */
    private Boolean actionWeek(Bundle extras, Boolean submit)
    {
        String selectedDates = extras.getString("selectedItems");
        int i;
        String[] dayFlags = selectedDates.split(",");

        if (dayFlags.length == 7)
        {
            List<Boolean> selectableDates = new ArrayList<>();
            chartDates = new ArrayList<>();

            for (i = 0; i < dayFlags.length; i++)
            {
                selectableDates.add(dayFlags[i].equals("1"));
            }
            int itemPosition = extras.getInt("item", 0);

            DateTime d;
            Date dt;
            if (view_type == VIEW_STATUS)
            {
                OverviewStatusItem overviewStatusItem = (OverviewStatusItem) statusAdapter.getItem(itemPosition);
                for (i = 0; i < 7; i++)
                {
                    d = DateTime.AddDays(overviewStatusItem.getStartDate(), i);
                    if (selectableDates.get(i))
                        chartDates.add(d);
                }
            }
            else
            {
                // Summarized entry.
                dt = DateUtils.GetWeekStartDate(weekDate);
                for (i = 0;i < 7; i++)
                {
                    if (selectableDates.get(i))
                        chartDates.add(dt);
                    dt = DateTime.AddDays(dt,1);
                }
            }
            // The parameter shadows the field, so this.submit is needed to store the flag for the
            // worker.
            this.submit = submit ? 1 : 0;
            editChartStatusThreaded();
        }

        return true;
    }

    @Override
    protected void onResume()
    {
        // Restarts the tracker stopped in onPause and refreshes its local count.
        EnableMessageCountTracker(true);
        if (messageCountTracker != null)
            messageCountTracker.getLocalCount((Global) getApplicationContext(), employeecontract_id);

        // The flag is cleared once the reload thread has been started.
        if (refreshOnReturn)
        {
            updateDataThreaded();
            refreshOnReturn = false;
        }
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // The tracker runs only while the activity is in the foreground.
        EnableMessageCountTracker(false);
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        EnableMessageCountTracker(false);
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // Disposes the items of the static totals and conflicts lists, which hold the most
        // recently loaded data.
        EnableMessageCountTracker(false);
        if (totals != null)
            for (OverviewTotalItem i : totals)
                i.Dispose();

        if (conflicts != null)
            for (OverviewCorrectionItem i : conflicts)
                i.Dispose();

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Without an employee the activity closes instead of reloading.
        Global global = (Global) getApplicationContext();
        if (global == null || global.getEmployee() == null)
        {
            finish();
            return;
        }

        // onCreate skipped the first load when state was saved, so this makes onResume perform it.
        refreshOnReturn = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Reapplies the app locale after a configuration change.
        super.onConfigurationChanged(newConfig);

        LocaleUtils.updateLocale(this);
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        // Wraps the base context so resources resolve in the app's locale from the start.
        super.attachBaseContext(LocaleUtils.updateLocale(base));
    }

    /**
     * Shows the alertMessage field, which callers set first; posted to the UI thread because the
     * handler may call it, the title is left out when blank, and the neutral button only closes
     * the dialog.
     */
    private void showAlert(final String title)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder messageDialog = new AlertDialog.Builder(frmOverview.this);
                messageDialog.setMessage(alertMessage);

                messageDialog.setNeutralButton("Ok", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });

                if (!StringUtils.IsNullOrWhiteSpace(title))
                    messageDialog.setTitle(title);

                messageDialog.show();
            }
        });
    }

    /**
     * Hands the current static lists to all three adapters on the UI thread, so all three adapters
     * must exist, which holds once updateData has run.
     */
    private void updateUI()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                statusAdapter.updateData(status);
                totalAdapter.updateData(totals);
                conflictAdapter.updateData(conflicts);
                SetNoCorrectionsVisibility();
            }
        });
    }


    // Handle multiple tasks.
    public void run()
    {
        // Messages 1 to 4 and 11 to 14 only change the progress text; message 0 marks completion,
        // and message is set before it so the handler picks the right branch.
        if (current_action == ACTION_GETDATA)
        {
            handler.sendEmptyMessage(1);

            this.message = "LOAD_DONE";
            this.data_result = updateData() ? 1 : 2;
            handler.sendEmptyMessage(0);
        }
        else if (current_action == ACTION_GETWEEK)
        {
            handler.sendEmptyMessage(3);
            this.data_result = updateTotals() ? 1 : 2;
            this.message = "LOAD_DONE";
            handler.sendEmptyMessage(0);
        }
        else if (current_action == ACTION_EDITCHART)
        {
            // The progress text chosen depends on submit and on the number of dates: submitting
            // one date sends 11 and more than one sends 12, recovering more than one sends 14 and
            // otherwise 13; for example, submitting three dates shows 12.
            handler.sendEmptyMessage(1);

            if (submit == 1)
                handler.sendEmptyMessage(chartDates.size() <= 1 ? 11 : 12);
            else
                handler.sendEmptyMessage(chartDates.size() > 1 ? 14 : 13);

            // The edit's own success is overwritten by the reload results, so data_result ends up
            // describing the reloads, while the edit's outcome travels in result_code and
            // result_message.
            this.data_result = editChartStatus() ? 1 : 2;

            handler.sendEmptyMessage(3);
            this.data_result = updateTotals() ? 1 : 2;
            if (this.data_result != 2)
            {
                // Statuses are reloaded only when the totals reload succeeded.
                handler.sendEmptyMessage(2);
                this.data_result = updateStatuses() ? 1 : 2;
            }

            this.message = "ACTION_DONE";
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Static with a weak reference so the handler does not hold the activity itself; it is created
     * on the UI thread in the threaded methods, so handleMessage runs on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    private static class DataHandler extends Handler
    {
        private final WeakReference<frmOverview> mActivity;
        /**
         * The dialog shown for this operation, kept so completion cancels it even after pd in the
         * activity has been replaced.
         */
        private ProgressDialog pd;

        public DataHandler(frmOverview activity, ProgressDialog progressDialog)
        {
            mActivity = new WeakReference<>(activity);
            this.pd = progressDialog;
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Progress messages only change the dialog text; any other what value, in practice 0,
            // falls through to the completion branches selected by the message string.
            if (msg.what == 1)
                pd.setMessage(mActivity.get().getString(R.string.process_connecting));
            else if (msg.what == 2)
                pd.setMessage(mActivity.get().getString(R.string.process_retrieve_period));
            else if (msg.what == 3)
                pd.setMessage(mActivity.get().getString(R.string.process_retrieve_week));
            else if (msg.what == 4)
                pd.setMessage(mActivity.get().getString(R.string.process_retrieve_correction));
            else if (msg.what == 11)
                pd.setMessage(mActivity.get().getString(R.string.process_submit_day));
            else if (msg.what == 12)
                pd.setMessage(mActivity.get().getString(R.string.process_submit_days));
            else if (msg.what == 13)
                pd.setMessage(mActivity.get().getString(R.string.process_retrieve_day));
            else if (msg.what == 14)
                pd.setMessage(mActivity.get().getString(R.string.process_retrieve_days));
            else if (mActivity.get().message.equals("LOAD_DONE"))
            {
                // Clearing this on every load completion, full or week only, re-enables week
                // navigation.
                mActivity.get().isUpdating = false;
                try
                {
                    // Any exception from cancel is ignored so completion handling still goes on.
                    pd.cancel();
                }
                catch (Exception ignore)
                {
                }
                // Update the lists.
                if (mActivity.get().data_result == 1)
                    mActivity.get().updateUI();
                else
                {
                    if (mActivity.get().data_result == 2)
                    {
                        if (((Global) mActivity.get().getApplicationContext()).getConnectionMonitor().getState() == ConnectionMonitor.State.CONNECTED)
                            Toast.makeText(mActivity.get(), R.string.load_exception, Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(mActivity.get(), R.string.load_offline, Toast.LENGTH_LONG).show();
                    }
                    try
                    {
                        pd.cancel();
                    }
                    catch (Exception ignore)
                    {
                    }
                }

                // updateData created new adapter objects, so the one matching the current view
                // must be attached to the list again.
                if (mActivity.get().current_action == ACTION_GETDATA)
                {
                    // Action done, update the listview.
                    mActivity.get().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mActivity.get() == null)
                                return;

                            switch (mActivity.get().view_type)
                            {
                                case VIEW_STATUS:
                                    mActivity.get().getListView().setAdapter(mActivity.get().statusAdapter);
                                    mActivity.get().statusAdapter.notifyDataSetChanged();
                                    break;

                                case VIEW_TOTALS:
                                    mActivity.get().getListView().setAdapter(mActivity.get().totalAdapter);
                                    mActivity.get().totalAdapter.notifyDataSetChanged();
                                    break;

                                case VIEW_CONFLICTS:
                                    mActivity.get().getListView().setAdapter(mActivity.get().conflictAdapter);
                                    mActivity.get().conflictAdapter.notifyDataSetChanged();
                                    break;
                                default:
                            }

                            mActivity.get().SetNoCorrectionsVisibility();
                        }
                    });
                }
                else if (mActivity.get().current_action == ACTION_GETWEEK)
                {
                    // A week load always shows the totals adapter, since it is started only from
                    // the totals view or the view-totals action.
                    mActivity.get().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mActivity.get().getListView().setAdapter(mActivity.get().totalAdapter);
                            mActivity.get().totalAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
            else if (mActivity.get().message.equals("ACTION_DONE"))
            {
                try
                {
                    pd.cancel();
                }
                catch (Exception ignore)
                {
                }

                // Success needs action_result equal to ACTION_SUCCESS and result_code 0; when the
                // reloads also succeeded it refreshes the lists, shows a toast and returns early,
                // and a failed reload falls through to the final refresh without a toast.
                if (mActivity.get().action_result == ACTION_SUCCESS && mActivity.get().result_code == 0)
                {
                    if (mActivity.get().data_result == 1)
                    {
                        // Update the status list.
                        mActivity.get().updateUI();

                        mActivity.get().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The toast says submitted or recovered, in plural form when more
                                // than one date was edited.
                                if (mActivity.get().submit == 1)
                                    if (mActivity.get().chartDates.size() > 1)
                                        Toast.makeText(mActivity.get(), mActivity.get().getResources().getString(R.string.result_submit_days), Toast.LENGTH_LONG).show();
                                    else
                                        Toast.makeText(mActivity.get(), mActivity.get().getResources().getString(R.string.result_submit_day), Toast.LENGTH_LONG).show();
                                else if (mActivity.get().chartDates.size() > 1)
                                    Toast.makeText(mActivity.get(), mActivity.get().getResources().getString(R.string.result_recover_days), Toast.LENGTH_LONG).show();
                                else
                                    Toast.makeText(mActivity.get(), mActivity.get().getResources().getString(R.string.result_recover_day), Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }
                }
                else
                {
                    // Show appropriate message
                    if (mActivity.get().result_code == 1)
                    {
                        // Each known result_message picks an alert text, in plural form when more
                        // than one date was edited; the title is the hand-in title except for 500
                        // when recovering, and values not listed show nothing.
                        switch (mActivity.get().result_message)
                        {
                            case 1:
                                mActivity.get().alertMessage = mActivity.get().getResources().getString(R.string.result_error_empty_day);
                                mActivity.get().showAlert(mActivity.get().getString(R.string.menu_handin));
                                break;
                            case 12:
                            case 13:
                                mActivity.get().alertMessage = mActivity.get().getResources().getString(R.string.result_error_insert_empty);
                                mActivity.get().showAlert(mActivity.get().getString(R.string.menu_handin));
                                break;
                            case 2:
                                if (mActivity.get().chartDates.size() > 1)
                                    mActivity.get().alertMessage = mActivity.get().getResources().getString(R.string.result_error_toa_multiple);
                                else
                                    mActivity.get().alertMessage = mActivity.get().getResources().getString(R.string.result_error_toa_single);
                                mActivity.get().showAlert(mActivity.get().getString(R.string.menu_handin));
                                break;
                            case 3:
                                if (mActivity.get().chartDates.size() > 1)
                                    mActivity.get().alertMessage = mActivity.get().getResources().getString(R.string.result_error_overlap_time_multiple);
                                else
                                    mActivity.get().alertMessage = mActivity.get().getResources().getString(R.string.result_error_overlap_time_single);
                                mActivity.get().showAlert(mActivity.get().getString(R.string.menu_handin));
                                break;
                            case 4:
                                if (mActivity.get().chartDates.size() > 1)
                                    mActivity.get().alertMessage = mActivity.get().getResources().getString(R.string.result_error_overlap_cost_multiple);
                                else
                                    mActivity.get().alertMessage = mActivity.get().getResources().getString(R.string.result_error_overlap_cost_single);
                                mActivity.get().showAlert(mActivity.get().getString(R.string.menu_handin));
                                break;
                            case 5:
                                if (mActivity.get().chartDates.size() > 1)
                                    mActivity.get().alertMessage = mActivity.get().getResources().getString(R.string.result_error_in_multiple);
                                else
                                    mActivity.get().alertMessage = mActivity.get().getResources().getString(R.string.result_error_in_single);
                                mActivity.get().showAlert(mActivity.get().getString(R.string.menu_handin));
                                break;
                            case 500:
                                if (mActivity.get().chartDates.size() > 1)
                                    mActivity.get().alertMessage = mActivity.get().getResources().getString(R.string.result_error_unsup_multiple);
                                else
                                    mActivity.get().alertMessage = mActivity.get().getResources().getString(R.string.result_error_unsup_single);
                                mActivity.get().showAlert(mActivity.get().getString(mActivity.get().submit == 1 ? R.string.menu_handin : R.string.menu_recover));
                                break;
                            case 6:
                                mActivity.get().alertMessage = mActivity.get().getResources().getString(R.string.result_error_empty_period);
                                mActivity.get().showAlert(mActivity.get().getString(R.string.menu_handin));
                                break;
                            case 10:
                            case 11:
                                mActivity.get().alertMessage = mActivity.get().getResources().getString(R.string.result_error_insert_submitted);
                                mActivity.get().showAlert(mActivity.get().getString(R.string.menu_handin));
                                break;
                        }
                    }
                    else if (mActivity.get().result_code == -1)
                    {
                        // -1 comes from editChartStatus when no result came back; a connected
                        // device gets a general alert and an offline one only a toast.
                        if (((Global) mActivity.get().getApplicationContext()).getConnectionMonitor().getState() == ConnectionMonitor.State.CONNECTED)
                        {
                            mActivity.get().alertMessage = mActivity.get().getResources().getString(R.string.result_error_general);
                            mActivity.get().showAlert(mActivity.get().getString(R.string.menu_handin));
                        }
                        else
                            Toast.makeText(mActivity.get(), mActivity.get().getString(R.string.result_error_offline), Toast.LENGTH_LONG).show();
                    }
                }

                // Every outcome that did not return early refreshes the lists.
                mActivity.get().updateUI();
            }
        }
    }


    /**
     * Creates a fresh dialog on each call; it must run before the DataHandler is created, because
     * the handler captures pd.
     */
    private void ShowProgress()
    {
        pd = new ProgressDialog(this);
        pd.setTitle(getString(R.string.process_moment));
        pd.show();
    }

    /**
     * current_action and handler are assigned before start, so the worker sees both when run()
     * begins.
     */
    private void updateDataThreaded()
    {
        ShowProgress();
        Thread thread = new Thread(this);
        current_action = ACTION_GETDATA;
        handler = new DataHandler(this, pd);
        thread.setName("GETDATA");
        thread.start();
    }

    /**
     * Runs on the worker thread; each of the three steps runs even if an earlier one failed, and
     * any failure makes the result false. The new adapters built here are attached by the handler
     * on the UI thread.
     */
    private Boolean updateData()
    {
        Boolean result = true;

        handler.sendEmptyMessage(2);
        if (!updateStatuses())
            result = false;

        handler.sendEmptyMessage(3);
        if (!updateTotals())
            result = false;

        handler.sendEmptyMessage(4);
        if (!updateCorrections())
            result = false;

        // Recreate the adapters with the new data.
        statusAdapter = new OverviewStatusAdapter(this, status);
        statusAdapter.notifyDataSetChanged();
        totalAdapter = new OverviewTotalAdapter(this, totals);
        totalAdapter.notifyDataSetChanged();
        conflictAdapter = new OverviewConflictAdapter(this, conflicts);
        conflictAdapter.notifyDataSetChanged();

        SetNoCorrectionsVisibility();

        return result;
    }

    /**
     * Same sequence as a full reload, but run() only refreshes totals.
     */
    private void updateTotalsThreaded()
    {
        ShowProgress();
        Thread thread = new Thread(this);
        current_action = ACTION_GETWEEK;
        handler = new DataHandler(this, pd);
        thread.setName("GETDATA");
        thread.start();
    }

    /**
     * Sends chartDates with the constant 1 and the submit flag; only the last result's code and
     * message are kept, so results with codes 0, 0 and 1 leave result_code at 1. A null or empty
     * reply sets both fields to -1 and returns false.
     */
    private Boolean editChartStatus()
    {
        List<ChartStatusEditResult> rc = null;

        rc = CommunicationFactory.getOnOffLineInstance((Global) getApplicationContext()).EditChartStatus(employeecontract_id, chartDates, 1, submit);
        if (rc != null && rc.size() > 0)
        {
            ChartStatusEditResult lastResult = rc.get(rc.size() - 1);
            result_code = lastResult.getCode();
            result_message = lastResult.getMessage();

            return true;
        }
        else
        {
            result_code = -1;
            result_message = -1;

            return false;
        }
    }

    /**
     * With per-day actions allowed the popup opens for weekDate with position 0 and returns
     * through the same ACTION_SUBMITWEEK request code as the status view; otherwise every day of
     * the week that the adapter marks editable is sent. Example: with only Monday and Tuesday
     * editable, chartDates holds those two dates.
     */
    private void SubmitWeekFromTotals()
    {
        submit = 1;
        if (allowTimePerDay)
        {
            Intent i = new Intent(this, ChartStatusPopup.class);
            // 1 = Submit week.
            // 0 = Recover week.
            i.putExtra("isSubmit", 1);
            i.putExtra("startDate", weekDate);
            i.putExtra("item", 0);
            i.putExtra("editArray", totalAdapter.getEditableDays(DateUtils.GetWeekStartDate(weekDate), allowEmptyDays, true));
            startActivityForResult(i, ACTION_SUBMITWEEK);
        }
        else
        {
            // Summarized entry.
            Date dt = DateUtils.GetWeekStartDate(weekDate);
            chartDates = new ArrayList<>();
            for (int i2 = 0;i2 < 7; i2++)
            {
                if (totalAdapter.getEditableDay(dt, allowEmptyDays, true))
                    chartDates.add(dt);
                dt = DateTime.AddDays(dt, 1);
            }
            editChartStatusThreaded();
        }
    }

    /**
     * Mirrors SubmitWeekFromTotals for recovering, using the ACTION_RETRIEVEWEEK request code and
     * editable days checked with false.
     */
    private void RecoverWeekFromTotals()
    {
        submit = 0;
        if (allowTimePerDay)
        {
            Intent i = new Intent(this, ChartStatusPopup.class);
            // 1 = Submit week.
            // 0 = Recover week.
            i.putExtra("isSubmit", 0);
            i.putExtra("startDate", weekDate);
            i.putExtra("item", 0);
            i.putExtra("editArray", totalAdapter.getEditableDays(DateUtils.GetWeekStartDate(weekDate), allowEmptyDays, false));
            startActivityForResult(i, ACTION_RETRIEVEWEEK);
        }
        else
        {
            // Summarized entry.
            Date dt = DateUtils.GetWeekStartDate(weekDate);
            chartDates = new ArrayList<>();
            for (int i2 = 0;i2 < 7; i2++)
            {
                if (totalAdapter.getEditableDay(dt, allowEmptyDays, false))
                    chartDates.add(dt);
                dt = DateTime.AddDays(dt, 1);
            }
            editChartStatusThreaded();
        }
    }

    /**
     * The conflict check runs first on the UI thread, so a blocked submit opens no progress dialog
     * and starts no thread.
     */
    private void editChartStatusThreaded()
    {
        if (checkLocalConflicts())
            return;

        ShowProgress();
        Thread thread = new Thread(this);
        current_action = ACTION_EDITCHART;
        handler = new DataHandler(this, pd);
        thread.setName("ACTION_EDITCHART");
        thread.start();
    }

    /**
     * Only submits are checked: an open undefined registration on any chosen day blocks first,
     * then an open kilometre registration when the integer config value "C21" is 1. It returns
     * true once an alert is shown, and recovering is never blocked.
     */
    private Boolean checkLocalConflicts()
    {
        // When submitting days that still have open local registrations,
        // warn the user and do not submit.
        if (submit == 1)
        {
            if (UndefinedRecordedAdapter.hasUndefinedRegistration(this, employeecontract_id, chartDates))
            {
                if (chartDates.size() > 1)
                    alertMessage = getString(R.string.empty_registration_submit_open_multiple);
                else
                    alertMessage = getString(R.string.empty_registration_submit_open_single);

                showAlert(getString(R.string.menu_handin));
                return true;
            }

            ConfigAdapter configAdapter = new ConfigAdapter(this);
            if (configAdapter.getConfigurationValueInt("C21") == 1)
            {
                if (ExpenseAdapter.hasOpenKMRegistration(this, employeecontract_id, chartDates))
                {
                    if (chartDates.size() > 1)
                        alertMessage = getString(R.string.km_registration_submit_open_multiple);
                    else
                        alertMessage = getString(R.string.km_registration_submit_open_single);

                    showAlert(getString(R.string.menu_handin));
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The week header's previous and next views move weekDate by seven days, so W becomes W-7 or
     * W+7, and reload the totals; clicks during a running load are ignored.
     */
    public void OnDefaultListViewItemClick(View view, int position)
    {
        if (view.getId() == R.id.weekPrev || view.getId() == R.id.weekNext)
            // Update the week usages.
        {
            if (isUpdating)
                return;

            isUpdating = true;

            weekDate = DateTime.AddDays(weekDate, view.getId() == R.id.weekPrev ? -7 : 7);
            updateTotalsThreaded();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Rebuilt on every preparation because the available items depend on the current view and
        // the totals state.
        CreateMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int iAction = item.getItemId();

        switch (iAction)
        {
            // Refresh reloads all three lists, and the week items act on the week shown in the
            // totals view.
            case MENU_REFRESH:
                updateDataThreaded();
                break;
            case MENU_SUBMITWEEK:
                SubmitWeekFromTotals();
                break;
            case MENU_RETRIEVEWEEK:
                RecoverWeekFromTotals();
                break;
            case MENU_LEGEND:
                Intent intent = new Intent(this, frmLegend.class);
                // Opens the legend screen with type value 3.
                intent.putExtra("type", 3);
                startActivity(intent);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void updateCalendarText(Date startDate)
    {
        // Any exception here, such as a view missing from the layout, is ignored, leaving the
        // calendar text unchanged.
        try
        {
            ((TextView) findViewById(R.id.calendarDateDay)).setText(DateTime.FormatDateDay(startDate));
            ((TextView) findViewById(R.id.calendarDateMonth)).setText(DateTime.FormatDateMonthShort(startDate));
        }
        catch (Exception ignore){}
    }
}
