/*
 * Runs the main menu screen shown after sign-in: a column of five tiles plus a side drawer, whose
 * visible entries depend on help-line integration, the connection state, user rights, the
 * configuration flag "C1" and whether a schedule exists. onCreate and onResume read the user and
 * contract IDs from the Global application object, and loadMenu then decides which tiles show and
 * what the two variable tiles open by storing variableOption4 and variableOption5, which onClick
 * reads later. Tile sizes need the laid-out container size, so UpdateDelayed retries loadMenu off
 * a short background wait. Connection changes reach the screen through ConnectionHandler, which is
 * registered in onResume and unregistered in onPause.
 */
package mch.careware.android;

import HelpLine.Application.Utils.LoggingUtils;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mch.careware.android.Adapter.AppointmentAdapter;
import mch.careware.android.Adapter.ConfigAdapter;
import mch.careware.android.Adapter.UserRightAdapter;
import mch.careware.android.Adapter.WorkTimeAdapter;
import mch.careware.android.Classes.Employee;
import mch.careware.android.Connection.ConnectionMonitor;
import mch.careware.android.Connection.ConnectionMonitor.State;
import mch.careware.android.Control.GridMenuItem;
import mch.careware.android.Gui.MessageCountTracker;
import mch.careware.android.Gui.ModuleUserInformation;
import mch.careware.android.Gui.frmClientSearch;
import mch.careware.android.Gui.frmCommunication;
import mch.careware.android.Gui.frmCost;
import mch.careware.android.Gui.frmDay;
import mch.careware.android.Gui.frmLocationSearch;
import mch.careware.android.Gui.frmOverview;
import mch.careware.android.Gui.frmSchedule;
import mch.careware.android.Gui.frmSupportView;
import mch.careware.android.Gui.frmTaskAgenda;
import mch.careware.android.Services.MessageService;
import mch.careware.android.Services.SyncAttachmentUploadService;
import mch.careware.android.Services.SyncService;
import mch.careware.android.Utils.AppCenterUtils;
import mch.careware.android.Utils.AppSwitchProtectionSettingHelper;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.AttachmentUtils;
import mch.careware.android.Utils.AutomaticDownloadHelper;
import mch.careware.android.Utils.BackOfficeNoteIndicatorHelper;
import mch.careware.android.Utils.BarcodeHelper;
import mch.careware.android.Utils.BatterySaverHelper;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.ECDHelper;
import mch.careware.android.Utils.EmployeePreferenceUtils;
import mch.careware.android.Utils.HelpLineIntegrationHelper;
import mch.careware.android.Utils.IntramuralHelper;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.PermissionUtils;
import mch.careware.android.Utils.RequiredRemarkHelper;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.SignOutUtils;
import mch.careware.android.Utils.StatusBarUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.Utils.UnInstallHelper;

/**
 * Acts as its own listener for grid item clicks, plain view clicks (tiles, logo, burger and flip
 * buttons) and drawer item selection, so every click path ends in one of the Open* methods or a
 * dialog.
 */
public class gridMenu extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener , NavigationView.OnNavigationItemSelectedListener {

    private ImageButton logoButton;

    /**
     * loadMenu creates this list on its first call and clears it on later calls; onItemClick looks
     * up the clicked adapter position in it.
     */
    private List<GridMenuItem> items;
    /**
     * These option codes serve three roles: GridMenuItem options in onItemClick, item IDs in the
     * drawer built by UpdateNavigationMenu and matched in onNavigationItemSelected, and the values
     * stored in variableOption4 and variableOption5, so changing one value affects every role.
     */
    private final static int MENU_AGENDA_TIME = 0;
    private final static int MENU_OVERVIEW_TIME = 1;
    private final static int MENU_AGENDA_COST = 2;
    private final static int MENU_OVERVIEW_COST = 3;
    private final static int MENU_AGENDA_TIME_HELPLINE = 20;
    private final static int MENU_CLIENT = 4;

    private final static int MENU_MYINFO = 5;
    private final static int MENU_BATTERYSAVER = 200;
    private final static int MENU_SIGNOUT = 50;
    private final static int MENU_COMMUNICATION = 6;
    private final static int MENU_SUPPORT = 100;
    private final static int MENU_SCHEDULE = 7;
    private final static int MENU_LOCATION = 8;

    private final static int MENU_ECD = 9;
    /**
     * Used for the UserRightAdapter checks in loadMenu; onResume refreshes it together with
     * employeeContractID from the current contract.
     */
    private int user_id;
    /**
     * Also passed to the open work time and open appointment lookups and to the message count
     * tracker, so it must be set before EnableMessageCountTracker runs.
     */
    private int employeeContractID; // needed for some filter actions

    /**
     * onResume registers this handler with the connection monitor under message code 791445,
     * onPause unregisters it, and onDestroy drops the reference.
     */
    private ConnectionHandler connectionHandler = new ConnectionHandler(this); // to inform the handler when things are happening in the back
    /**
     * Set by loadMenu to MENU_LOCATION, MENU_OVERVIEW_TIME or -1 for the fourth tile, and to
     * MENU_OVERVIEW_TIME, MENU_OVERVIEW_COST or -1 for the fifth; onClick does nothing for -1.
     */
    private int variableOption4 = -1;
    private int variableOption5 = -1;
    /**
     * Written by loadMenu before it calls UpdateNavigationMenu, which reads it to decide whether
     * the drawer gets a locations entry.
     */
    private boolean locationsInSideMenu;
    /**
     * Keeps showHidePowerMode from adding the click listener and starting the shake animation
     * again on every resume.
     */
    private boolean powerModeInitialized;

    /**
     * Pixel size given to each tile: its height in portrait and its width in landscape, computed
     * by UpdateMenuHeight.
     */
    private int itemHeightOrWidth = 0;
    /**
     * Request code for the battery saver screen; onActivityResult reloads the menu when a result
     * with this code comes back.
     */
    private static final int ACTION_BATTERYSAVER = 201;
    /**
     * Countdown toast from CheckEnableSupportView, kept so the next tap can cancel it before
     * showing a new one.
     */
    private Toast lastToast = null;
    /**
     * Time of the previous logo tap; a gap of more than 10 whole seconds restarts the support tap
     * count.
     */
    private Date supportDateClick = DateTime.Now();

    private int supportCount = 0;

    private final int REQUEST_ACCESS = 100;

    // to enable support view
    private boolean supportEnabled = LoggingUtils.loggingEnabled();

    /**
     * Lock that keeps supportCount, supportDateClick and lastToast consistent within one run of
     * CheckEnableSupportView.
     */
    private final Object countObject = new Object();

    /**
     * Replaced with a new instance each time the tracker is enabled; onDestroy clears it.
     */
    private MessageCountTracker messageCountTracker;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // general setting
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        // When the app process was killed and this activity is being recreated, setup stops here
        // and no layout or listeners are created.
        if(SavedInstanceHelper.AppWasKilled(this, savedInstanceState))
            return;

        setContentView(R.layout.mainmenubrightsummer);

        AppSwitchProtectionUtils.Protect(this);

        // A null bundle means a fresh start rather than a recreation, so the background services
        // are started and the ECD settings fetched only then.
        if (savedInstanceState == null)
        {
            StartServices();
            ECDHelper.GetSettings();
        }

        Global application = (Global) this.getApplicationContext();
        if (application != null) {
            // Any exception while reaching the current contract, such as a missing employee, logs
            // the error and closes the screen before any GUI work.
            try {
                this.user_id = application.getEmployee().getCurrentContract().getUserID(); // only possible if no application exceptions;
                this.employeeContractID = application.getEmployee().getCurrentContract().getID(); // only possible if no application exceptions;
            } catch (Exception ex)
            {
                LogUtils.LogDebug("gridMenu: Exception occurred: " + ex);
                this.finish();
                return;
            }

            // The contract ID read just above is used by the tracker for its first local count.
            this.EnableMessageCountTracker(true);

            // create gui
            CreateGUI();

            // load the info
            loadMenu();

            StatusBarUtils.EnsureStatusBarColor(this);

            // Runs after CreateGUI and loadMenu because ReadAppSwitchProtectionSetting looks up
            // the demo container view in the layout that is already set.
            InitializeSettings();

            // ensure all is updated correctly
            this.UpdateDelayed();
        } else {

            // leave the app
            this.finish();
        }
    }

    private void InitializeSettings()
    {
        BarcodeHelper.InitializeSettings(this);
        IntramuralHelper.CheckIntramuralRights();
        RequiredRemarkHelper.CheckRequiredRemarkConfig();
        HelpLineIntegrationHelper.CheckHelpLineIntegrationConfig();
        BackOfficeNoteIndicatorHelper.InitializeSetting(getApplicationContext());
        ReadAppSwitchProtectionSetting();
    }

    /**
     * Hides the demo container when activities are to be flagged as secure and shows it otherwise;
     * layouts without that view skip the step.
     */
    private void ReadAppSwitchProtectionSetting()
    {
        AppSwitchProtectionSettingHelper.InitializeSetting(this);
        View demoContainerView = findViewById(R.id.demo_container);

        if(demoContainerView == null)
            return;

        demoContainerView
                .setVisibility(AppSwitchProtectionSettingHelper.ShouldActivitiesBeFlaggedAsSecure() ?
                        View.GONE : View.VISIBLE);
    }

    /**
     * With the download preference off, it goes straight to the open work check; with it on,
     * download and the check run here only when HasAccessIfNotRequestAccess returns true, and
     * otherwise onRequestPermissionsResult with REQUEST_ACCESS runs them after the user answers.
     */
    private void CheckForAutoDownload()
    {
        if(EmployeePreferenceUtils.getAutomaticallyDownloadAttachments())
        {
            if(PermissionUtils.HasAccessIfNotRequestAccess(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_ACCESS, this.getString(R.string.permission_external_storage)))
            {
                StartAutoDownload();

                this.CheckOpenRoutesAndAppointments();
            }
        }
        else
        {
            this.CheckOpenRoutesAndAppointments();
        }
    }

    /**
     * Returns at once when no old app is found; otherwise asks the user, and only the OK button
     * starts uninstalling, while cancel just closes the dialog.
     */
    private void CheckForLegacyApp()
    {
        if(UnInstallHelper.IsOldAppInstalled(this) == false)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = String.format(this.getString(R.string.uninstall_incompatible_request),
                this.getString(R.string.app_name));
        builder.setMessage(message);
        builder.setNegativeButton(R.string.cancel,null);
        builder.setPositiveButton(R.string.ok,((dialog, which) -> UnInstallHelper.UninstallOldApp(this)));

        builder.setTitle(this.getString(R.string.attention));
        builder.show();
    }

    /**
     * Checks the preference again because onRequestPermissionsResult calls it as well, after the
     * preference may have changed.
     */
    private void StartAutoDownload()
    {
        if (EmployeePreferenceUtils.getAutomaticallyDownloadAttachments())
        {
            // start download if not already running
            AutomaticDownloadHelper.downloadToday();
        }
    }

    /**
     * Only REQUEST_ACCESS results are handled; other request codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        if(requestCode == REQUEST_ACCESS)
        {
            // An empty result array counts as a refusal, and a refusal turns the download
            // preference off so the next resume does not ask for the permission again.
            if (grantResults.length > 0 && PermissionUtils.AllPermissionsGranted(grantResults)) {

                AttachmentUtils.CheckAttachmentDirectories();

                StartAutoDownload();
            } else {

                EmployeePreferenceUtils.storeAutomaticallyDownloadAttachments(false);
            }

            // Runs on both outcomes, so the open work check is never skipped because of the
            // permission prompt.
            this.CheckOpenRoutesAndAppointments();
        }
    }

    /**
     * The hasSignedIn flag on the Global object lets this chain run only while the flag is false;
     * the first run sets it, so later resumes skip it.
     */
    private void CheckOpenRoutesAndAppointments()
    {
        if(!((Global)getApplicationContext()).hasSignedIn) {
            ((Global)getApplicationContext()).hasSignedIn = true;

            // An open work time for today takes priority; only when there is none is an open
            // appointment looked up.
            Date openDate = WorkTimeAdapter.getOpenWorkTime(this, this.employeeContractID, DateTime.Today());
            if(openDate != null)
            {
               ShowOpenWarning(openDate);
            }
            else
            {
                // Passes -1L as the first ID argument, as written.
                Date appointmentDate = AppointmentAdapter.GetOpenAppointment(
                        this, -1L, this.employeeContractID);
                if(appointmentDate != null)
                {
                    ShowOpenWarning(appointmentDate);
                }
                else
                {
                    // Reached only when nothing is open; the warning dialog's OK button continues
                    // to the same legacy check, so each path through the chain ends there.
                    CheckForLegacyApp();
                }
            }
        }
    }

    /**
     * Formats the open date with DateTime.FormatCorrection into the login_warnopen text and shows
     * it in a single-button reminder dialog.
     */
    private void ShowOpenWarning(Date openWorkTime)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = String.format(getString(R.string.login_warnopen), DateTime.FormatCorrection(openWorkTime));

        builder.setMessage(message);
        builder.setNeutralButton(R.string.ok,((dialog, which) -> CheckForLegacyApp()));
        builder.setTitle(getString(R.string.reminder));
        builder.show();
    }

    /**
     * Starts the message count, sync and attachment upload services as foreground services, each
     * with its own START action string; onCreate calls it only on a fresh start.
     */
    private void StartServices()
    {
        Intent messageCountService = new Intent(this, MessageService.class);
        Intent syncService = new Intent(this, SyncService.class);
        Intent syncAttachmentUploadService = new Intent(this, SyncAttachmentUploadService.class);

        messageCountService.setAction("mch.careware.android.Services.MessageCount:START");
        syncService.setAction("mch.careware.android.Broadcast.Sync:START");
        syncAttachmentUploadService.setAction("mch.careware.android.Broadcast.SyncAttachmentUploadService:START");

        ContextCompat.startForegroundService(this, messageCountService);
        ContextCompat.startForegroundService(this, syncService);
        ContextCompat.startForegroundService(this, syncAttachmentUploadService);
    }

    /**
     * Synchronized on the activity so enabling and disabling from different lifecycle calls do not
     * overlap. Enabling always stops any existing tracker before creating and starting a new one
     * and then asks for the local count for employeeContractID; disabling stops the tracker but
     * keeps the reference.
     */
    private void EnableMessageCountTracker(boolean enabled)
    {
        synchronized (this)
        {
            if (enabled) {
                if(messageCountTracker != null)
                {
                    messageCountTracker.Stop();
                    messageCountTracker = null;
                }

                messageCountTracker = new MessageCountTracker(this);
                messageCountTracker.Start();

                if (messageCountTracker != null) {
                    messageCountTracker.getLocalCount((Global) getApplicationContext(), employeeContractID);
                }

            } else if (messageCountTracker != null) {
                messageCountTracker.Stop();
            }
        }
    }

    /**
     * Called from onCreate, onConfigurationChanged and the connection handler; each call sets the
     * same listeners again, which replaces the previous ones instead of adding more.
     */
    private void CreateGUI()
    {
        ImageButton messageButton = (ImageButton) this.findViewById(R.id.ButtonMessage);

        // buttons for communications
        messageButton.setOnClickListener(view -> {
            Intent intent_message = new Intent(gridMenu.this, frmCommunication.class);
            intent_message.putExtra("sender", 0); // standaard optie ingezet!
            startActivity(intent_message);
        });

        // Both this bottom logo and the top logo button route through onClick, which counts their
        // taps towards enabling the support view.
        this.findViewById(R.id.logoButtonBottom).setOnClickListener(this);

        this.findViewById(R.id.menuAgenda).setOnClickListener(this);
        this.findViewById(R.id.menuSchedule).setOnClickListener(this);
        this.findViewById(R.id.menuClients).setOnClickListener(this);
        this.findViewById(R.id.menuLocations).setOnClickListener(this);
        this.findViewById(R.id.menuRegistrations).setOnClickListener(this);

        this.findViewById(R.id.flipUser).setOnClickListener(this);
        this.findViewById(R.id.flipOpenExternal).setOnClickListener(this);
        this.findViewById(R.id.flipOpenSupport).setOnClickListener(this);

        // The burger button and navigation view are looked up with null checks so layouts without
        // a drawer still work.
        View button = findViewById(R.id.burgerButton);
        if (button != null)
            button.setOnClickListener(this);

        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            // Set up the menu listener
            navigationView.setNavigationItemSelectedListener(this);
        }

        UpdateMenuGui();

        // Shown in the same pass as the listeners so the message button follows the current
        // help-line integration setting after a configuration change.
        ShowHideCommunication();

        this.EnableMessageCountTracker(true);

        this.logoButton = (ImageButton) this.findViewById(R.id.imageButton1);
        this.logoButton.setOnClickListener(this);
    }

    /**
     * Hides the message button and its count when help-line integration is enabled and shows both
     * otherwise.
     */
    private void ShowHideCommunication()
    {
        View communicationButton = findViewById(R.id.ButtonMessage);
        View textMessageCount=findViewById(R.id.textMessageCount);

        // hide communication when not needed
        if(HelpLineIntegrationHelper.IsHelpLineIntegrationEnabled())
        {
            communicationButton.setVisibility(View.GONE);
            textMessageCount.setVisibility(View.GONE);
        }
        else
        {
            communicationButton.setVisibility(View.VISIBLE);
            textMessageCount.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps the clicked item's option code to the screen it opens; MENU_AGENDA_TIME_HELPLINE opens
     * the task agenda instead of the day agenda.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {

        GridMenuItem item = items.get(position);
        if (item != null) {
            switch (item.getOption()) {
                case MENU_AGENDA_TIME_HELPLINE:
                    Intent frmagenda_helpline = new Intent(this, frmTaskAgenda.class);
                    startActivity(frmagenda_helpline);
                    break;

                case MENU_AGENDA_TIME:
                    Intent frmagenda = new Intent(this, frmDay.class);
                    startActivity(frmagenda);
                    break;

                case MENU_OVERVIEW_TIME:
                    Intent frmoverview = new Intent(this, frmOverview.class);
                    startActivity(frmoverview);
                    break;

                case MENU_AGENDA_COST:
                    break;

                case MENU_OVERVIEW_COST:
                    Intent frmyexpanses = new Intent(this,frmCost.class);
                    startActivity(frmyexpanses);

                    break;

                case MENU_CLIENT:
                    Intent frmclient = new Intent(this, frmClientSearch.class);
                    startActivity(frmclient);

                    break;
                case MENU_MYINFO:
                    Intent frminfo = new Intent(this, ModuleUserInformation.class);
                    startActivity(frminfo);

                    break;
                case MENU_SCHEDULE:
                    Intent frmsche = new Intent(this, frmSchedule.class);
                    startActivity(frmsche);

                    break;
                case MENU_LOCATION:
                    Intent frmlocation = new Intent(this, frmLocationSearch.class);
                    startActivity(frmlocation);

                    break;
                case MENU_COMMUNICATION:
                    Intent frmcommunication = new Intent(this, frmCommunication.class);
                    startActivity(frmcommunication);

                    break;

                // The ECD option opens through ECDHelper instead of starting an activity from
                // here.
                case MENU_ECD:
                    ECDHelper.OpenECD(this);
                    break;
            }
        }
    }

    /**
     * After the battery saver screen returns, the menu is rebuilt so the drawer's battery saver
     * entry disappears once the app is ignored by the battery saver.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == ACTION_BATTERYSAVER) {
            loadMenu();

            UpdateMenuGui();
        } else {

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * If the restored process has lost the employee, marks the application as restored and sends
     * the user to the login screen with the loggedout extra and FLAG_ACTIVITY_CLEAR_TOP, finishing
     * this screen.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // dit zou voorkomen moeten dat we naar de login pagina worden gestuurd die de weg kwijt is door het weggooien van de employee record

        final Global application = (Global) this.getApplicationContext();
        if ((application == null) || (application.getEmployee() == null)) {
            if (application != null) application.setRestored(true);

            Intent lgn = new Intent(this, loginCareware.class);
            lgn.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            lgn.putExtra("loggedout", true);
            startActivity(lgn);
            this.finish(); // terminate calling activity as well!
        }
    }

    /**
     * Dispatches on the item ID given in UpdateNavigationMenu; the submenu headers use ID 0, which
     * no case matches, and the drawer is closed for every selection.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case MENU_MYINFO:
                OpenMyInfo();
                break;

            case MENU_LOCATION:
                OpenLocations();
                break;
            case MENU_ECD:
                OpenExternal();
                break;

            case MENU_SIGNOUT:
                ShowSignOutMessage();
                break;

            case MENU_SUPPORT:
                OpenSupport();
                break;

            case MENU_BATTERYSAVER:
                BatterySaverHelper.RequestIgnorePowerSaveWithResult(this, ACTION_BATTERYSAVER);
                break;
        }

        // Close the navigation drawer when an item is selected.
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if(drawerLayout != null)
            drawerLayout.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Splits the container's size along the tile direction into five parts and subtracts 15 scaled
     * pixels per tile. For example, a portrait height of 1000 px with scaledDensity 2.0 gives 1000
     * / 5 = 200 minus (int)(2.0 * 15) = 30, so 170 px. It returns false while the container has
     * not been laid out and still measures 0.
     */
    private boolean UpdateMenuHeight()
    {
        int availableSize = 0;
        View menuListContainer = findViewById(R.id.menuListContainer);

        // Landscape sizes tiles by the container's width, portrait by its height, matching the
        // dimension set in UpdateItemHeights.
        if(isLandScape())
        {
            availableSize = menuListContainer.getWidth();
            if (availableSize  > 0)
            {
                this.itemHeightOrWidth = (availableSize /5) -
                        (int)(getResources().getDisplayMetrics().scaledDensity * 15);
            }
            else {
                LogUtils.LogDebug("gridMenu: Could not update menu height, item height <= 0");
                return false;
            }
        }
        else
        {
            availableSize = menuListContainer.getHeight();
            if (availableSize > 0)
            {
                this.itemHeightOrWidth = (availableSize / 5) -
                        (int)(this.getResources().getDisplayMetrics().scaledDensity * 15) ;
            }
            else {
                LogUtils.LogDebug("gridMenu: Could not update menu height, item height <= 0");
                return false;
            }
        }

        LogUtils.LogDebug("gridMenu: Update menu height allowed: " + this.itemHeightOrWidth + "px");

        return true;
    }

    private boolean isLandScape()
    {
        Configuration config = getResources().getConfiguration();
        return config.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * When the size is not known yet, it schedules UpdateDelayed so loadMenu tries again after the
     * layout pass, and leaves the tiles unchanged for now.
     */
    private void UpdateItemHeights()
    {
        if(!UpdateMenuHeight())
        {
            UpdateDelayed();
            return;
        }

        LogUtils.LogDebug("gridMenu: Starting update of menuitems: " + itemHeightOrWidth);

        // Each of the five tile containers gets the same size in the orientation's dimension, and
        // requestLayout is needed because changing layout params alone does not trigger a new
        // layout.
        View menuContainerAgenda = findViewById(R.id.menuContainerAgenda);
        if(isLandScape())
            menuContainerAgenda.getLayoutParams().width = itemHeightOrWidth;
        else
            menuContainerAgenda.getLayoutParams().height = itemHeightOrWidth;
        menuContainerAgenda.requestLayout();

        View menuContainerSchedule = findViewById(R.id.menuContainerSchedule);
        if(isLandScape())
            menuContainerSchedule.getLayoutParams().width = itemHeightOrWidth;
        else
            menuContainerSchedule.getLayoutParams().height = itemHeightOrWidth;
        menuContainerSchedule.requestLayout();

        View menuContainerClients = findViewById(R.id.menuContainerClients);
        if(isLandScape())
            menuContainerClients.getLayoutParams().width = itemHeightOrWidth;
        else
            menuContainerClients.getLayoutParams().height = itemHeightOrWidth;
        menuContainerClients.requestLayout();

        View menuContainerLocations = findViewById(R.id.menuContainerLocations);
        if(isLandScape())
            menuContainerLocations.getLayoutParams().width = itemHeightOrWidth;
        else
            menuContainerLocations.getLayoutParams().height = itemHeightOrWidth;
        menuContainerLocations.requestLayout();

        View menuContainerRegistrations = findViewById(R.id.menuContainerRegistrations);
        if(isLandScape())
            menuContainerRegistrations.getLayoutParams().width = itemHeightOrWidth;
        else
            menuContainerRegistrations.getLayoutParams().height = itemHeightOrWidth;
        menuContainerRegistrations.requestLayout();
    }

    /**
     * A missing connection monitor is treated as connected, and the method returns without
     * touching any view when the employee is gone.
     */
    private void loadMenu() {
        State state = State.CONNECTED; // assume everyone has a good connection by default
        ConnectionMonitor cm = ((Global) getApplicationContext()).getConnectionMonitor();

        if (cm == null) {
            state = State.CONNECTED;
        } else {
            state = cm.getState();
        }

        final Global application = (Global) this.getApplicationContext();

        // Safety first, better restarting the app than this setup..
        if ((application == null) || (application.getEmployee() == null))
            return;

        if (items == null) {
            items = new ArrayList<GridMenuItem>();
        } else {
            items.clear();
        }

        boolean helpLineIntegration = HelpLineIntegrationHelper.IsHelpLineIntegrationEnabled();
        // Clients and locations in the drawer need help-line integration off, the named user right
        // and a connected state; the schedule tile needs a connected state and a current contract
        // with a schedule.
        boolean showClients = ((!helpLineIntegration) && (UserRightAdapter.hasUserRight(this, this.user_id, "6"))&&(state == State.CONNECTED));
        boolean showLocations = true;
        boolean showLocationsInSide = ((!helpLineIntegration) && (UserRightAdapter.hasUserRight(this, this.user_id, "12"))&&(state == State.CONNECTED));
        boolean showExternalMenu = false;
        boolean showRegistrations = false;
        boolean showSchedule = false;

        final Global app = (Global) getApplicationContext();
        showSchedule = ((state == State.CONNECTED) && (app != null) && (app.getEmployee() != null) && (app.getEmployee().getCurrentContract() != null)
                && (app.getEmployee().getCurrentContract().isScheduleAvailable()));

        // check ECD! (not in helpline)
        showExternalMenu = !helpLineIntegration && ECDHelper.HasECD();

        // The boolean configuration value "C1" decides whether the cost overview can appear as a
        // tile.
        boolean useCost = new ConfigAdapter(this).getConfigurationValueBoolean("C1");

        TextView menu_bs_location = ((TextView) this.findViewById(R.id.textViewLocationsRow2));
        TextView menu_bs_registrations = ((TextView) this.findViewById(R.id.textViewRegistrationsRow2));
        ImageView imageMenu4 = ((ImageView) this.findViewById(R.id.imageViewMenu4));
        ImageView imageMenu5 = ((ImageView) this.findViewById(R.id.imageViewMenu5));

        // Connected, no help-line integration and "C1" on: the fourth tile opens the time
        // overview, the fifth the cost overview, and locations move to the drawer when right "12"
        // is held.
        if (!helpLineIntegration && state == State.CONNECTED && useCost) {
            showRegistrations = true;
            showLocations = true;
            locationsInSideMenu = showLocationsInSide;
            variableOption4 = MENU_OVERVIEW_TIME;
            variableOption5 = MENU_OVERVIEW_COST;
            menu_bs_location.setText(R.string.menu_bs_myregistrations);
            menu_bs_registrations.setText(R.string.menu_bs_myexpenses);
            imageMenu4.setImageResource(R.drawable.main_menu_overview);
            imageMenu5.setImageResource(R.drawable.main_menu_cost);
        } else if (helpLineIntegration || state != State.CONNECTED || !showLocationsInSide) {
            if (!helpLineIntegration && state != State.CONNECTED && useCost) {
                variableOption4 = -1;
                variableOption5 = MENU_OVERVIEW_COST;
                menu_bs_registrations.setText(R.string.menu_bs_myexpenses);
                imageMenu5.setImageResource(R.drawable.main_menu_cost);
                showRegistrations = true;
                locationsInSideMenu = false;
            } else {
                variableOption4 = -1;
                variableOption5 = -1;
                showRegistrations = false;
                locationsInSideMenu = false;
            }
            showLocations = false;
        } else {
            showRegistrations = true;
            showLocations = true;
            locationsInSideMenu = false;
            variableOption4 = MENU_LOCATION;
            variableOption5 = MENU_OVERVIEW_TIME;
            menu_bs_location.setText(R.string.mainmenu_location);
            menu_bs_registrations.setText(R.string.menu_bs_myregistrations);
            imageMenu4.setImageResource(R.drawable.main_menu_location);
            imageMenu5.setImageResource(R.drawable.main_menu_overview);
        }

        // Sizing runs before the visibility settings below; if it has to retry, the retry runs
        // loadMenu again, which sets the same visibilities once more.
        this.UpdateItemHeights();

        findViewById(R.id.menuContainerSchedule).setVisibility(
                (showSchedule) ? View.VISIBLE : View.GONE);

        findViewById(R.id.menuContainerClients).setVisibility(
                (showClients) ? View.VISIBLE : View.GONE);

        findViewById(R.id.menuContainerLocations).setVisibility(
                (showLocations) ? View.VISIBLE : View.GONE);

        findViewById(R.id.menuContainerRegistrations).setVisibility(
                (showRegistrations) ? View.VISIBLE : View.GONE);

        // The three flip buttons are always hidden here; their actions stay reachable through the
        // drawer.
        findViewById(R.id.flipUser).setVisibility(View.GONE);

        findViewById(R.id.flipOpenExternal).setVisibility(View.GONE);

        findViewById(R.id.flipOpenSupport).setVisibility(View.GONE);

        findViewById(R.id.menuContainerAgenda).setVisibility(View.VISIBLE);

        UpdateNavigationMenu(showExternalMenu);
    }

    /**
     * Clears and rebuilds the whole drawer menu on every call, so repeated loadMenu calls never
     * duplicate entries. My info always comes first; locations and ECD depend on the flags;
     * sign-out sits in group 1, support in group 2 and the battery saver option in group 3.
     */
    private void UpdateNavigationMenu(boolean groupExternalVisible)
    {
        final NavigationView navView = (NavigationView) findViewById(R.id.nav_view);
        if(navView !=null)
        {
            Menu navMenu = navView.getMenu();
            navMenu.clear();

            navMenu.add(
                    Menu.NONE, MENU_MYINFO, 0,  R.string.mainmenu_myinfo);

            if(this.locationsInSideMenu)
            {
                navMenu.add(
                        Menu.NONE, MENU_LOCATION,1, R.string.menu_bs_mylocations_side);
            }

            if(groupExternalVisible)
            {
                navMenu.add(Menu.NONE, MENU_ECD,2, ECDHelper.GetECDTitle());
            }

            int groupId = 1;
            navMenu.add(groupId, MENU_SIGNOUT,2,  R.string.nav_menu_signout);

            // The support submenu appears only once supportEnabled is set, either from the logging
            // setting or by ten logo taps.
            if (supportEnabled){
                // set support in different group
                SubMenu submenu = navMenu.addSubMenu(2, 0, 3, R.string.nav_menu_group_support);
                submenu.add(2, MENU_SUPPORT, 0, R.string.nav_menu_support);
            }

            // The battery saver option is offered only when the app may ask to be ignored by the
            // battery saver and is not ignored yet.
            if (BatterySaverHelper.HasPowerSavePermission(this) && !BatterySaverHelper.IsIgnoredByBatterySaver(this))
            {
                SubMenu powerSavingMenu = navMenu.addSubMenu(3, 0, 4, R.string.battery_saver_menu);
                powerSavingMenu.add(2, MENU_BATTERYSAVER, 0, R.string.battery_saver_menu_disable);
            }

            UpdateNavigationMenuHeader();
        }
    }

    /**
     * Falls back to a placeholder Employee with fixed initials and title when none is loaded, so
     * the header always has text.
     */
    private void UpdateNavigationMenuHeader()
    {
        TextView headerTextView = (TextView)findViewById(R.id.textMenuHeader);
        TextView headerSubTextView = (TextView)findViewById(R.id.textMenuSubHeader);

        Employee employee = Global.getGlobalApplicationContext().getEmployee();

        if(employee == null)
        {
            employee = new Employee();
            employee.setInitials("J.");
            employee.setTitle("Doe");
        }

        // Shows "-" without a current contract; otherwise the employee number and contract number
        // joined by a slash, for example 123 and 4 give "123/4".
        String contractNumber = "-";
        if(employee.getCurrentContract() != null)
        {
            contractNumber = employee.getNumber() + "/" + employee.getCurrentContract().getNumber();
        }

        if(headerTextView != null)
        {
            // Uses the trimmed first name when present; otherwise the initials with a trailing dot
            // added if missing, so initials "A B" become "A B.".
            String firstName = null;
            if(!StringUtils.IsNullOrEmpty(employee.getFirstName()))
                firstName = employee.getFirstName().trim();
            else {
                firstName = employee.getInitials();
                if(firstName != null && firstName != null &&  !firstName.trim().endsWith("."))
                    firstName = firstName.trim() + ".";
            }
            headerTextView.setText(String.format("%s %s",firstName, employee.getTitle().trim()));

        }

        if(headerSubTextView != null)
        {
            headerSubTextView.setText(contractNumber);

        }
    }

    /**
     * Back closes an open drawer first; otherwise it asks whether to sign out instead of leaving
     * the screen.
     */
    @Override
    public void onBackPressed() {

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if(drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)){
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        else
        {
            ShowSignOutMessage();
        }
    }

    /**
     * Warns with a different text when a work time or appointment is still open at the current
     * time; only the Yes button signs out, passing false.
     */
    private void ShowSignOutMessage()
    {
        String message;
        int currentcontractId = ((Global) getApplicationContext()).getEmployee().getCurrentContract().getID();

        if((WorkTimeAdapter.getOpenWorkTimeItem(this,currentcontractId, DateTime.CurrentDateTime()) != null)||(AppointmentAdapter.hasOpenAppointment(this,currentcontractId,DateTime.CurrentDateTime())))
            message = getString(R.string.quit_open);
        else
            message = getString(R.string.really_quit);


        new AlertDialog.Builder(gridMenu.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.quit)
                .setMessage(message)
                .setPositiveButton(R.string.yes, (dialog, whichButton) -> {
                    SignOutUtils.SignOut(gridMenu.this, false);
                })
                .setNegativeButton(R.string.no, null).show();
    }

    /**
     * Wraps the base context with the locale from LocaleUtils so resources load in the chosen
     * language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleUtils.updateLocale(newBase));
    }

    /**
     * When a configuration change is delivered here instead of recreating the activity, the locale
     * is applied again and the GUI, menu and tile sizes are rebuilt for the new orientation and
     * settings.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // to ensure that a new context (with different locale settings) is created:
        LocaleUtils.updateLocale(this);

        // create gui
        CreateGUI();

        // load the info
        loadMenu();

        UpdateDelayed();
    }

    /**
     * Hides all five tiles, waits 50 ms on a background thread, then runs loadMenu on the UI
     * thread, which sets their visibility again from the current flags and retries the sizing.
     */
    private void UpdateDelayed()
    {
        LogUtils.LogDebug("gridMenu: Update Delayed");

        // on first try menu items dimensions are 0
        // so update only on second attempt

        findViewById(R.id.menuContainerSchedule).setVisibility(View.GONE);
        findViewById(R.id.menuContainerClients).setVisibility(View.GONE);
        findViewById(R.id.menuContainerLocations).setVisibility(View.GONE);
        findViewById(R.id.menuContainerRegistrations).setVisibility(View.GONE);
        findViewById(R.id.menuContainerAgenda).setVisibility(View.GONE);

        new Thread(() -> {
            SystemClock.sleep(50); // let the layout settle
            LogUtils.LogDebug("gridMenu: Start Update Delayed");
            runOnUiThread(() -> {
                loadMenu();

                LogUtils.LogDebug("gridMenu: Finished Update Delayed");
            });
        }).start();
    }

    /**
     * showHidePowerMode runs first, and super.onResume is called last, after the menu and checks
     * are done.
     */
    @Override
    protected void onResume() {
        this.showHidePowerMode();

        // to ensure that a new context (with different locale settings) is created:
        LocaleUtils.updateLocale(this);


        // IDs are read again because the current contract may have changed while the screen was
        // away; without an employee the user is sent back to sign-in.
        if (((Global) this.getApplicationContext()).getEmployee() != null) {
            this.user_id = ((Global) this.getApplicationContext()).getEmployee().getCurrentContract().getUserID();
            this.employeeContractID = ((Global) this.getApplicationContext()).getEmployee().getCurrentContract().getID();
            EnableMessageCountTracker(true);

            Global app = (Global) getApplicationContext();

            // register for the connection monitor
            app.getConnectionMonitor().registerHandler(connectionHandler, 791445);
            app.getConnectionMonitor().startListening(this);

            // load this here, because the data must be up-to-date and connection availability might have changed!
            loadMenu();

            SyncService.SetDate(DateTime.Today());

            if(messageCountTracker != null)
                messageCountTracker.getLocalCount((Global) getApplicationContext(), employeeContractID);

            // Last in the resume path because it may show a permission prompt or warning dialogs
            // over the finished menu.
            CheckForAutoDownload();
        }
        else
        {
            SavedInstanceHelper.ClearStackAndGoToSignIn(this);
        }

        super.onResume();
    }

    /**
     * Builds the menu as soon as the activity is visible, unless the app process was killed, in
     * which case nothing is loaded.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if(SavedInstanceHelper.AppWasKilled(this))
            return;

        loadMenu();
    }

    /**
     * Undoes the registration done in onResume so connection messages stop arriving while the
     * screen is not in front.
     */
    @Override
    protected void onPause() {
        // disable the message count tracker
        EnableMessageCountTracker(false);

        final Global application = (Global) getApplicationContext();
        if ((application.getConnectionMonitor() != null) && (connectionHandler != null)) {
            // unregister the handler
            application.getConnectionMonitor().unregisterHandler(connectionHandler);
            application.getConnectionMonitor().stopListening();
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        // disable the message count tracker
        EnableMessageCountTracker(false);

        super.onStop();
    }

    /**
     * Stops the tracker and drops the handler, logo button and tracker references before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        EnableMessageCountTracker(false);

        connectionHandler = null;
        logoButton = null;
        this.messageCountTracker = null;

        super.onDestroy();
    }

    /**
     * A static handler with a weak reference to the activity, so queued connection messages do not
     * keep a destroyed screen in memory. Messages are ignored once the activity is gone, destroyed
     * or finishing, or when the app was killed.
     */
    private static class ConnectionHandler extends Handler {
        private WeakReference<gridMenu> gridMenuWeakReference;

        ConnectionHandler(gridMenu grid) {
            gridMenuWeakReference = new WeakReference<gridMenu>(grid);
        }

        @Override
        public void handleMessage(Message msg) {
            if (gridMenuWeakReference == null)
                return;

            gridMenu grid = gridMenuWeakReference.get();
            if ((grid != null) && (!grid.isDestroyed()) && (!grid.isFinishing())) {
                if (SavedInstanceHelper.AppWasKilled(grid))
                    return;

                switch (msg.what) {
                    // connection state changed
                    case 791445:
                        // Rebuilds both the GUI and the menu so connection-dependent tiles and
                        // drawer entries follow the new state.
                        grid.CreateGUI();
                        grid.loadMenu();
                        break;
                }
            }
        }

        /**
         * Clears and drops the weak reference when the handler itself is finalized.
         */
        @Override
        protected void finalize() throws Throwable {
            if (gridMenuWeakReference != null)
                gridMenuWeakReference.clear();

            gridMenuWeakReference = null;

            super.finalize();
        }
    }

    /**
     * Logo taps are counted before the switch so they can enable the support view; the fourth and
     * fifth tiles open whatever loadMenu last stored in variableOption4 and variableOption5.
     */
    @Override
    public void onClick(View w) {
        if ((w.getId() == R.id.imageButton1) || (w.getId() == R.id.logoButtonBottom))
            this.CheckEnableSupportView();

        switch (w.getId()) {
            case R.id.burgerButton:
                OpenDrawer();
                break;
            case R.id.menuAgenda:
                OpenAgenda();
                break;
            case R.id.menuSchedule:
                OpenSchedule();
                break;
            case R.id.menuClients:
                OpenClients();
                break;
            case R.id.menuLocations:
                if (variableOption4 == MENU_LOCATION)
                    OpenLocations();
                else if (variableOption4 == MENU_OVERVIEW_TIME)
                    OpenTimeOverview();
                break;
            case R.id.menuRegistrations:
                if (variableOption5 == MENU_OVERVIEW_TIME)
                    OpenTimeOverview();
                else if (variableOption5 == MENU_OVERVIEW_COST)
                    OpenCostOverview();
                break;
            case R.id.flipOpenExternal:
                OpenExternal();
                break;
            case R.id.flipOpenSupport:
                OpenSupport();
                break;
            case R.id.flipUser:
                OpenMyInfo();
                break;
        }
    }

    private void OpenDrawer()
    {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if(drawerLayout == null)
            return;

        if(drawerLayout.isDrawerOpen(GravityCompat.START))
        {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        else
        {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /**
     * With help-line integration on, the task agenda opens instead of the day agenda.
     */
    private void OpenAgenda()
    {
        if (!HelpLineIntegrationHelper.IsHelpLineIntegrationEnabled()) {

            Intent frmagenda = new Intent(this, frmDay.class);
            startActivity(frmagenda);
        }
        else
        {
            Intent frmagenda_helpline = new Intent(this, frmTaskAgenda.class);
            startActivity(frmagenda_helpline);
        }
    }

    private void OpenSchedule()
    {
        Intent frmagenda = new Intent(this, frmSchedule.class);
        startActivity(frmagenda);
    }

    private void OpenClients()
    {
        Intent clientSearch = new Intent(this, frmClientSearch.class);
        startActivity(clientSearch);
    }

    private void OpenLocations()
    {
        Intent locationSearch = new Intent(this, frmLocationSearch.class);
        startActivity(locationSearch);
    }

    private void OpenTimeOverview()
    {
        Intent overview = new Intent(this, frmOverview.class);
        startActivity(overview);
    }

    private void OpenCostOverview()
    {
        Intent frmyexpanses = new Intent(this, frmCost.class);
        startActivity(frmyexpanses);
    }

    private void OpenMyInfo()
    {
        Intent frmmyinfo = new Intent(this, ModuleUserInformation.class);
        startActivity(frmmyinfo);
    }

    private void OpenExternal()
    {
        ECDHelper.OpenECD(this);
    }

    private void OpenSupport()
    {
        Intent supportView = new Intent(this, frmSupportView.class);
        startActivity(supportView);
    }

    /**
     * Counts logo taps that are at most 10 whole seconds apart; for example, gaps of 10.9 s keep
     * counting while 11 s starts over. Taps 7, 8 and 9 show 3, 2 and 1 more clicks, and tap 10
     * turns on the support view, reloads the menu so the drawer gains the support submenu, and
     * reports an event.
     */
    private void CheckEnableSupportView()
    {
        Date dateNow = DateTime.Now();

        synchronized (countObject)
        {
            // Once enabled, taps still raise the count but only the first one shows the toast,
            // which happens when support was on from the start.
            if(this.supportEnabled)
            {
                supportCount++;

                if(supportCount == 1)
                    Toast.makeText(this, "Support view enabled", Toast.LENGTH_LONG).show();

                return;
            }

            // if too much time (more than 10s) passed, reset the counter and forget the last toast
            if ((dateNow.getTime() - supportDateClick.getTime()) / 1000 > 10) {
                this.supportCount = 0;
                this.lastToast = null;
            }

            // new values
            this.supportDateClick = dateNow;
            this.supportCount++;

            if (supportCount >= 10) {
                this.supportEnabled = true;

                this.loadMenu();
                this.UpdateMenuGui();

                // enable the support view
                if (this.lastToast != null)
                    this.lastToast.cancel();
                Toast.makeText(this, "Support view enabled", Toast.LENGTH_LONG).show();

                AppCenterUtils.InformEvent("Support.View.Enabled");
            } else if (supportCount >= 7) {
                // warning...
                if (lastToast != null) {
                    lastToast.cancel();
                }
                lastToast = Toast.makeText(this, (10 - supportCount) + " more clicks to enable support view.", Toast.LENGTH_SHORT);
                lastToast.show();
            }
        }
    }

    /**
     * Shows or hides the power warning on every resume, but adds the click listener and the shake
     * animation only on the first call.
     */
    private void showHidePowerMode(){
        final View powerModeContainer = findViewById(R.id.power_container);
        final Button powerModeButton = (Button) findViewById(R.id.buttonEnergySaverWarning);

        int newStance = BatterySaverHelper.shouldShowPowerSaverWarning(this) ? View.VISIBLE : View.GONE;

        powerModeContainer.setVisibility(newStance);

        if (!powerModeInitialized) {
            powerModeButton.setOnClickListener(v -> this.showPowerModeWarning());
            powerModeButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.warning_shake));
        }

        powerModeInitialized = true;
    }

    /**
     * Reports the click, then offers the battery saver request when the permission exists and
     * otherwise shows the store message with a single OK button.
     */
    private void showPowerModeWarning(){
        AppCenterUtils.InformEvent("PowerModeOptionClicked");
        if (BatterySaverHelper.HasPowerSavePermission(this))
            this.showPowerModeWarningRequest();
        else
            this.showPowerModeWarningAppStore();
    }

    private void showPowerModeWarningRequest(){
        String text = String.format(getString(R.string.battery_saver_warning_message), getString(R.string.app_name));
        new AlertDialog.Builder(gridMenu.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.battery_saver_warning)
                .setMessage(text)
                .setPositiveButton(R.string.yes, (dialog, whichButton) -> this.handleRequestDisablePowerMode())
                .setNegativeButton(R.string.no, (dialog, whichButton) -> {}).show();
    }

    private void showPowerModeWarningAppStore(){
        String text = String.format(getString(R.string.battery_saver_warning_message_store), getString(R.string.app_name));
        new AlertDialog.Builder(gridMenu.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.battery_saver_warning)
                .setMessage(text)
                .setPositiveButton(R.string.ok, (dialog, whichButton) -> {}).show();
    }

    /**
     * The result of this request comes back to onActivityResult with ACTION_BATTERYSAVER, which
     * rebuilds the menu.
     */
    private void handleRequestDisablePowerMode(){
        BatterySaverHelper.RequestIgnorePowerSaveWithResult(this, ACTION_BATTERYSAVER);
    }

    private void UpdateMenuGui()
    {
    }
}
