/*
 * Activity that shows one external task or appointment in three tabs (registration, comments,
 * information), each backed by a fragment that is created on first selection and then hidden or
 * shown. onCreate reads the intent extras, loads the task to set the read-only and reserved flags,
 * and builds the layout, tabs and breadcrumb; the first onResume then selects the requested tab.
 * Tab selection runs through onTabChanged, which swaps fragments and refreshes the menu button,
 * whose items depend on the tab and the flags. While the activity is resumed, a broadcast can ask
 * it to request a permission, and a grant is answered with a broadcast carrying the request code.
 * Activity results and menu ids not handled here are passed on to every fragment.
 */
package mch.careware.android.Gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import mch.careware.android.Adapter.ExternalTasks.ExternalTaskReadAdapter;
import mch.careware.android.Control.ExternalTaskCommentPopup;
import mch.careware.android.Gui.Fragments.FragmentTaskComments;
import mch.careware.android.Gui.Fragments.FragmentTaskInfo;
import mch.careware.android.Gui.Fragments.FragmentTaskRegistration;
import mch.careware.android.R;
import mch.careware.android.Utils.AttachmentUtils;
import mch.careware.android.Utils.Attachments.AttachmentAddUtils;
import mch.careware.android.Utils.ExternalTaskHelper;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.MenuButtonHelper;
import mch.careware.android.Utils.PermissionUtils;
import mch.careware.android.Utils.StatusBarUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.Utils.Tabs.TabInfo;
import mch.careware.android.ViewModels.ExternalTaskViewModel;
import mch.careware.android.gridMenu;

public class frmTaskAppointmentInfo extends FragmentActivity implements TabHost.OnTabChangeListener, TabLayout.OnTabSelectedListener {

    /**
     * Tab tags serve as the TabLayout tab tags, the keys of mapTabInfo and the fragment tags, and
     * are the values a caller can pass as the "tabId" extra.
     */
    public static final String TABCOMMENT = "tabComment";
    public static final String TABINFORMATION = "tabInfo";
    public static final String TABREGISTRATION = "tabRegistration";

    private TabLayout tabLayout = null;
    /**
     * The random value is only a placeholder until ReadBundle parses the "taskId" extra.
     */
    private UUID taskId = UUID.randomUUID();
    /**
     * Maps each tab tag to its TabInfo, which holds the fragment class name and arguments and,
     * after the first show, the fragment instance.
     */
    private HashMap<String, TabInfo> mapTabInfo = new HashMap<String, TabInfo>();
    /**
     * Tab whose fragment is currently shown; null until the first onTabChanged.
     */
    private TabInfo mLastTab = null;
    private ImageButton menuButton;
    private String tabId;
    /**
     * Stays 0 when the extra is absent and is passed only to the registration tab.
     */
    private long internalAppointmentId;
    private String title;
    /**
     * Lets LoadInitialTab run only on the first onResume, so coming back to the activity keeps the
     * tab the user was on.
     */
    private boolean firstLoad = true;
    private PermissionRequestListener permissionListener = null;
    private Boolean PermissionRequestListenerIsRegistered = false;

    public frmTaskAppointmentInfo() { }

    /**
     * Only MENU_ADD_COMMENT is handled by this activity; the other ids reach the fragments through
     * the default branch of onOptionsItemSelected.
     */
    private static final int MENU_ADD_COMMENT = Menu.FIRST;
    public static final int MENU_ADD_PHOTO = Menu.FIRST + 10;
    public static final int MENU_ADD_VIDEO = Menu.FIRST + 11;
    public static final int MENU_TAKE_PHOTO = Menu.FIRST + 12;
    public static final int MENU_RECORD_VIDEO = Menu.FIRST + 13;
    public static final int MENU_PICK_FILE = Menu.FIRST + 14;
    /**
     * Action of broadcasts that ask this activity to request a permission;
     * PermissionRequestListener receives them only between onResume and onPause.
     */
    public static final String REQUESTPERMISSIONLISTENER_ACTION = "mch.careware.android.Gui.frmTaskAppointmentInfo:REQUESTPERMISSION";
    /**
     * Action of the success broadcast, taken from the request's "returnAction" extra and cleared
     * once that broadcast is sent.
     */
    private String returnAction = null;
    private boolean isReadOnly;
    private boolean isReserved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: ReadData needs taskId from ReadBundle, CreateTabs needs tabLayout
        // from CreateUI and isReadOnly from ReadData for the fragment arguments. The receiver is
        // only created here and is registered in onResume.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ReadBundle();
        ReadData();
        CreateUI();
        CreateLogoButton();
        CreateTabs();
        permissionListener = new PermissionRequestListener();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Selecting the initial tab is done in onResume rather than onCreate, and posted, so the
        // fragment transaction happens once the activity is active.
        if (firstLoad) {
            LoadInitialTab();
            firstLoad = false;
        }
        // The activity is about to become visible.
        if (!PermissionRequestListenerIsRegistered) {
            // The flag keeps the receiver from being registered twice and pairs this call with the
            // unregister in onPause.
            registerReceiver(permissionListener, new IntentFilter(REQUESTPERMISSIONLISTENER_ACTION));
            PermissionRequestListenerIsRegistered = true;
        }
    }

    @Override
    protected void onPause() {
        // The activity is about to be paused.
        if (PermissionRequestListenerIsRegistered) {
            // Once unregistered, permission requests broadcast while the activity is paused are
            // not received.
            unregisterReceiver(permissionListener);
            PermissionRequestListenerIsRegistered = false;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        permissionListener = null;
        super.onDestroy();
    }

    private void ReadBundle() {
        Bundle bundle = this.getIntent().getExtras();
        if (bundle == null) finish();
        // The "taskId" extra must hold a UUID string, which UUID.fromString parses.
        taskId = UUID.fromString(bundle.getString("taskId"));
        tabId = bundle.getString("tabId");
        // A missing or blank tabId falls back to the information tab.
        if (StringUtils.IsNullOrWhiteSpace(tabId))
            tabId = TABINFORMATION;
        if (bundle.containsKey("internalAppointmentId"))
            internalAppointmentId = bundle.getLong("internalAppointmentId");
        title = bundle.getString("title");
    }

    private void ReadData() {
        // The flags are computed once from the stored task state, so a state change while this
        // screen is open does not change which menus are offered.
        ExternalTaskViewModel task = ExternalTaskReadAdapter.GetExternalTask(this, taskId);
        isReadOnly = ExternalTaskHelper.IsAppointmentClosed(task.getState());
        isReserved = ExternalTaskHelper.IsStateReserved(task.getState());
    }

    private void CreateUI() {
        setContentView(R.layout.frmtaskappointmentinfo);
        StatusBarUtils.EnsureStatusBarColor(this);
        // tabLayout and menuButton are looked up here and used later by CreateTabs, HideShowMenu
        // and CreateMenu.
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        menuButton = (ImageButton) findViewById(R.id.ButtonMenu);
    }

    private void CreateLogoButton() {
        ImageButton logo = (ImageButton) findViewById(R.id.logo);
        // The layout may have no logo, in which case there is nothing to wire.
        if (logo == null) return;
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoToMainMenu();
            }
        });
    }

    private void GoToMainMenu() {
        startActivity(new Intent(this, gridMenu.class));
        // Finishing removes this screen so the main menu is not stacked on top of it.
        finish();
    }

    private void CreateTabs() {
        // Tabs are added in the order registration, comments, information. The selection listener
        // is set only after all are added, so the automatic selection of the first added tab
        // creates no fragment; fragments appear only when a selection callback fires.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        CreateRegistrationTab();
        CreateCommentsTab();
        CreateInformationTab();
        CreateBreadCrumb();
        tabLayout.setOnTabSelectedListener(this);
    }

    private void CreateBreadCrumb() {
        TextView crumb = (TextView) findViewById(R.id.breadCrumbAppInfo);
        // The breadcrumb reads as the day view label, a colon and the title extra.
        crumb.setText(getString(R.string.mainmenu_dayview) + ": " + title);
    }

    private void LoadInitialTab() {
        // If tabId matches none of the three tags, nothing is selected here and the menu button is
        // not refreshed.
        if (mapTabInfo.containsKey(tabId)) {

            // Find the right index to select
            for (int index = 0; index < tabLayout.getTabCount(); index++) {
                // Get the tab at the specified index
                final TabLayout.Tab tab = tabLayout.getTabAt(index);
                // Case-insensitive match, so an extra of "TABINFO" still selects the tab tagged
                // "tabInfo".
                if (((String) tab.getTag()).equalsIgnoreCase(tabId)) {
                    // Select tab programmatically (this will automatically notify the listener).
                    tabLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            if (fragmentManager == null) return;
                            if (fragmentManager.isStateSaved()) return;
                            // If this is the already-selected registration tab, TabLayout reports
                            // a reselection, which onTabReselected also routes to onTabChanged.
                            tab.select();
                        }
                    });
                    break;
                }
            }
            // Runs before the posted selection, so it sees the tab selected at this moment;
            // onTabChanged calls it again once the selection happens.
            HideShowMenu();
        }
    }

    /**
     * Adds the visible tab and registers its TabInfo with the fragment arguments; the fragment
     * itself is made only when the tab is first shown.
     */
    private void CreateRegistrationTab() {
        Bundle args = new Bundle();
        args.putString("taskId", taskId.toString());
        args.putBoolean("isReadOnly", isReadOnly);
        // Only the registration fragment receives the appointment id.
        args.putLong("internalAppointmentId", internalAppointmentId);

        final TabLayout.Tab tab = tabLayout.newTab();
        tab.setText(R.string.externaltask_tab_registration);
        tab.setTag(TABREGISTRATION);
        tabLayout.addTab(tab);

        TabInfo newTab = new TabInfo(TABREGISTRATION, FragmentTaskRegistration.class.getName(), args);
        mapTabInfo.put(newTab.getTag(), newTab);
    }

    private void CreateCommentsTab() {
        Bundle args = new Bundle();
        args.putString("taskId", taskId.toString());
        args.putBoolean("isReadOnly", isReadOnly);

        final TabLayout.Tab tab = tabLayout.newTab();
        tab.setText(R.string.externaltask_tab_comments);
        tab.setTag(TABCOMMENT);
        tabLayout.addTab(tab);

        TabInfo newTab = new TabInfo(TABCOMMENT, FragmentTaskComments.class.getName(), args);
        mapTabInfo.put(newTab.getTag(), newTab);
    }

    private void CreateInformationTab() {
        Bundle args = new Bundle();
        args.putString("taskId", taskId.toString());
        args.putBoolean("isReadOnly", isReadOnly);

        TabLayout.Tab tab = tabLayout.newTab();
        tab.setText(R.string.externaltask_tab_info);
        tab.setTag(TABINFORMATION);
        tabLayout.addTab(tab);

        TabInfo newTab = new TabInfo(TABINFORMATION, FragmentTaskInfo.class.getName(), args);
        mapTabInfo.put(newTab.getTag(), newTab);
    }

    @Override
    public void onTabChanged(String tagName) {
        // An unknown tag yields null, so the previous fragment is hidden and nothing is shown.
        TabInfo newTab = mapTabInfo.get(tagName);
        // Re-selecting the current tab skips the fragment transaction but still refreshes the menu
        // button below.
        if (mLastTab != newTab) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (mLastTab != null) {
                if (mLastTab.getFragment() != null) {
                    ft.hide(mLastTab.getFragment());
                }
            }
            if (newTab != null) {
                // The first show instantiates the fragment with its arguments and adds it under
                // its tag; later shows only toggle visibility, so each fragment keeps its state
                // while hidden.
                if (newTab.getFragment() == null) {
                    newTab.setFragment(Fragment.instantiate(this, newTab.getClassName(), newTab.getBundleArgs()));
                    ft.add(R.id.taskInfoTabContent, newTab.getFragment(), newTab.getTag());
                }
                else {
                    ft.show(newTab.getFragment());
                }
            }

            mLastTab = newTab;
            ft.commit();
            // Runs the commit at once so the new fragment is attached before the menu is rebuilt
            // or options items are forwarded.
            getSupportFragmentManager().executePendingTransactions();
        }
        HideShowMenu();
    }

    private void HideShowMenu() {
        // The button appears only when the device needs an on-screen menu button and the current
        // tab offers items; its click listener is reassigned on each call.
        if (MenuButtonHelper.NeedsMenuButton(this) && CurrentTabHasMenu()) {
            menuButton.setVisibility(View.VISIBLE);
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowPopupMenuFromMenu(v);
                }
            });
        }
        else
            menuButton.setVisibility(View.GONE);
    }

    private boolean CurrentTabHasMenu() {
        // With no tab selected there is no menu.
        if (tabLayout == null|| tabLayout.getSelectedTabPosition() < 0) return  false;
        String currentTab = (String)tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag();
        // Registration never has a menu, comments have one unless the task is read-only, and
        // information needs both an open and a reserved task.
        switch (currentTab) {
            case TABREGISTRATION:
                return RegistrationTabHasMenu();
            case TABCOMMENT:
                return CommentTabHasMenu();
            case TABINFORMATION:
                return InformationTabHasMenu();
            default:
                return false;
        }
    }

    @SuppressWarnings("SimplifiableIfStatement")
    private boolean RegistrationTabHasMenu() {
        return false;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    private boolean CommentTabHasMenu() {
        if (isReadOnly)
            return false;
        // Comments can be added to any appointment that is not closed
        return true;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    private boolean InformationTabHasMenu() {
        // Example: an open reserved task gives true; a closed task gives false whether or not it
        // is reserved.
        if (isReadOnly)
            return false;
        if (!isReserved)
            return false;
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the app's chosen locale after a configuration change.
        LocaleUtils.updateLocale(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context applies the chosen locale before any resource is loaded in
        // onCreate.
        super.attachBaseContext(LocaleUtils.updateLocale(newBase));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        // Returning false when CreateMenu adds no items, as on the registration tab, shows no
        // options menu.
        return CreateMenu(menu).size() > 0;
    }

    private void ShowPopupMenuFromMenu(View view) {
        // Below Honeycomb the click does nothing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            PopupMenu popup = new PopupMenu(this, view);
            CreateMenu(popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    // Popup items go through the same handler as options menu items.
                    return onOptionsItemSelected(item);
                }
            });
            popup.show();
        }
    }

    private Menu CreateMenu(Menu menu) {
        menu.clear();
        // Builds items for the selected tab only; the registration tab gets an empty menu.
        String currentTab = (String)tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag();
        if (currentTab.equals(TABCOMMENT))
            return GetCommentMenu(menu);
        else if (currentTab.equals(TABINFORMATION))
            return GetInformationMenu(menu);
        return menu;
    }

    private Menu GetCommentMenu(Menu menu) {
        // With an on-screen menu button the item has a longer text label; otherwise it gets a
        // shorter label and an icon.
        if (MenuButtonHelper.NeedsMenuButton(this)) {
            menu.add(0, MENU_ADD_COMMENT, 1, R.string.externaltask_comment_add);
        }
        else {
            menu.add(0, MENU_ADD_COMMENT, 1, R.string.externaltask_comment)
                    .setIcon(R.drawable.add);
        }
        return menu;
    }

    private Menu GetInformationMenu(Menu menu) {
        // Image and movie items are always added; camera items and the received-file item depend
        // on the checks below.
        if (MenuButtonHelper.NeedsMenuButton(this)) {
            menu.add(0, MENU_ADD_PHOTO, 3, R.string.attachment_add_image);
        }
        else {
            menu.add(0, MENU_ADD_PHOTO, 3, R.string.attachment_add_image)
                    .setIcon(R.drawable.photo_scenery);
        }

        if (MenuButtonHelper.NeedsMenuButton(this)) {
            menu.add(0, MENU_ADD_VIDEO, 4, R.string.attachment_add_movie);
        }
        else {
            menu.add(0, MENU_ADD_VIDEO, 4, R.string.attachment_add_movie)
                    .setIcon(R.drawable.movie);
        }
        // Check if we actually have a camera
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) && AttachmentAddUtils.isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
            if (MenuButtonHelper.NeedsMenuButton(this)) {
                menu.add(0, MENU_TAKE_PHOTO, 4, R.string.attachment_add_camera);
            }
            else {
                menu.add(0, MENU_TAKE_PHOTO, 4, R.string.attachment_add_camera)
                        .setIcon(R.drawable.camera2);
            }
            if (MenuButtonHelper.NeedsMenuButton(this)) {
                menu.add(0, MENU_RECORD_VIDEO, 5, R.string.attachment_add_record);
            }
            else {
                menu.add(0, MENU_RECORD_VIDEO, 5, R.string.attachment_add_record)
                        .setIcon(R.drawable.videocamera);
            }
        }
        // check if we have received any attachments
        if (AttachmentUtils.hasReceivedFiles()) {
            if (MenuButtonHelper.NeedsMenuButton(this)) {
                menu.add(0, MENU_PICK_FILE, 6, R.string.received_file_header);
            }
            else {
                menu.add(0, MENU_PICK_FILE, 6, R.string.received_file_header)
                        .setIcon(R.drawable.document);
            }
        }
        return menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case MENU_ADD_COMMENT:
                ShowCommentPopup();
                return true;
            default:
                // Other ids are sent to every attached fragment, hidden tabs included, and the
                // fragments' return values are ignored in favour of the superclass result.
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                for (Fragment f : fragments) {
                    if (f == null) continue;
                    f.onOptionsItemSelected(item);
                }
                return super.onOptionsItemSelected(item);
        }
    }

    private void ShowCommentPopup() {
        // Request code 201; the result is not handled here but is forwarded to all fragments by
        // onActivityResult.
        startActivityForResult(new Intent(this, ExternalTaskCommentPopup.class), 201);
    }

    public boolean HasAccessIfNotRequestAccess(String[] permissions, int requestCode, String returnAction) {
        // Delegates the check and request with this activity as the context.
        return PermissionUtils.HasAccessIfNotRequestAccess(this, permissions, requestCode, returnAction);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && PermissionUtils.AllPermissionsGranted(grantResults)) {
            // permission was granted
            if (returnAction == null) {
                // A grant for a request that did not come through PermissionRequestListener still
                // produces a broadcast, using this default action.
                returnAction = "mch.careware.android.REQUESTPERMISSION";
            }
            // On a denial or an empty result nothing is broadcast.
            BroadCastPermissionSuccess(requestCode);
        }
    }

    private void BroadCastPermissionSuccess(int permissionCode) {
        if (returnAction== null) return;
        Intent newIntent = new Intent();
        newIntent.setAction(returnAction);
        newIntent.putExtra("requestCode", permissionCode);
        // Restricting the broadcast to this app's package keeps other apps from receiving it.
        newIntent.setPackage(getPackageName());
        this.sendBroadcast(newIntent);
        // Cleared so that each grant leads to one success broadcast for the stored action.
        returnAction = null;
    }

    /**
     * Asks the system for a single permission; the answer comes back to onRequestPermissionsResult
     * with the same requestCode.
     */
    public void RequestPermission(String Permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(this, Permission)  != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Permission)) {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Permission}, requestCode);
            }
        }
        else  {
            ActivityCompat.requestPermissions(this, new String[]{Permission}, requestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forward the result to all fragments
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Every attached fragment receives every result, hidden ones included; each fragment must
        // check the request code itself.
        for (Fragment fragment : fragments) {
            if (fragment == null) continue;
            fragment.onActivityResult(requestCode,  resultCode,  data);
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tab tags are always Strings, set in the Create*Tab methods.
        String tabId = (String)tab.getTag();
        onTabChanged(tabId);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // No-Op
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Routing reselection to onTabChanged lets a programmatic select of the already-selected
        // first tab still create its fragment.
        String tabId = (String)tab.getTag();
        onTabChanged(tabId);
    }

    /**
     * Receiver that turns a broadcast request into a permission request and stores the caller's
     * return action for the success broadcast.
     */
    protected class PermissionRequestListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(REQUESTPERMISSIONLISTENER_ACTION)) {
                Bundle bundle = intent.getExtras();
                if (bundle == null) return;
                String requestPermission = bundle.getString("permission");
                // A missing "permissionCode" extra reads as 0.
                int requestCode = bundle.getInt("permissionCode");
                // Overwrites any return action from an earlier request that was never granted.
                returnAction = bundle.getString("returnAction");
                RequestPermission(requestPermission, requestCode);
            }
        }
    }
}
