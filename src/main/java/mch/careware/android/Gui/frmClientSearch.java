package mch.careware.android.Gui;

import HelpLine.Application.Utils.NavigationUtils;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import mch.careware.android.Adapter.AppointmentAdapter;
import mch.careware.android.Adapter.UserRightAdapter;
import mch.careware.android.Classes.RecordedBarcode;
import mch.careware.android.CompletedArgs;
import mch.careware.android.Entities.Gui.ClientSearchItem;
import mch.careware.android.Entities.Gui.EmptyResultItem;
import mch.careware.android.Entities.Gui.OfflineListItem;
import mch.careware.android.Entities.Gui.SeparatorItem;
import mch.careware.android.Global;
import mch.careware.android.Gui.Adapter.DefaultListViewAdapter;
import mch.careware.android.Gui.Adapter.IDefaultListViewItemClick;
import mch.careware.android.Gui.Adapter.IListViewCollectionContainer;
import mch.careware.android.Gui.Adapter.IListViewItem;
import mch.careware.android.Gui.Handlers.AdapterUpdater;
import mch.careware.android.Gui.Handlers.ClientSearchFooterUpdater;
import mch.careware.android.Gui.Handlers.ClientSearchItemLoader;
import mch.careware.android.ICompletedListener;
import mch.careware.android.R;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.Coalescer;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.PermissionUtils;
import mch.careware.android.Utils.PlanNowHelper;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.ServicewareLocation;
import mch.careware.android.Utils.StatusBarUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.gridMenu;

public class frmClientSearch extends ListActivity implements OnClickListener, OnScrollListener, ICompletedListener,
		IListViewCollectionContainer, OnEditorActionListener, OnDateSetListener, IDefaultListViewItemClick {

  private static final int REQUESTLENGTH = 20; // amount of items loaded each time the data is loaded
  private static final  int SEARCH_VIEW = 1;
  private static final  int SEARCH_REGISTER = 2;
  private int ACTION_SCAN = 1;
  private int ACTION_PLAN = 2;
  private static final int CONTEXTMENU_CAREINFO = Menu.FIRST;
  private static final int CONTEXTMENU_NOTES = Menu.FIRST + 1;
  private static final int CONTEXTMENU_PERSONALIA = Menu.FIRST + 2;
  private static final int CONTEXTMENU_CALLHOME = Menu.FIRST + 3;
  private static final int CONTEXTMENU_CALLWORK = Menu.FIRST + 4;
  private static final int CONTEXTMENU_CALLMOBILE = Menu.FIRST + 5;
  private static final int CONTEXTMENU_MAP = Menu.FIRST + 6;
  private static final int CONTEXTMENU_PLANNOW = Menu.FIRST + 7;
  private static final int CONTEXTMENU_PLANANDSTARTNOW = Menu.FIRST + 8;

  private int previousSelected = -1;


  private Date searchDate = new Date();
  private int employeeContractID;
  private boolean isNewSearch;
  private boolean isOffline; // is the device currently offline?
  private boolean isOfflineResume; // did the user go offline and re-attempts to get results
  private String searchCriteria = "";
  private int clientSearchItemCount;
  private boolean isAddRegistration;
  private int resourceTypeID;
  private boolean isListLocked;
  private boolean isDynamicLoadingPossible;
  private Object isListLockedObject = new Object();
  private Integer overrideTitleResourceID;
  private boolean removeTransition;
  private boolean planAppointmentAllowed;
  private ClientSearchItem searchItem;
  private boolean searching;

  private View footerView;
  private EditText inputField;
  private Location foundLocation;
  private ClientSearchItemLoader threadLoadListItems;
  private DefaultListViewAdapter listViewAdapter;
  private ClientSearchFooterUpdater threadFooterChanger;

  private AdapterUpdater threadAdapterUpdater;
  private ArrayList<IListViewItem> currentItemList;

  private InputMethodManager inputMethodManager;

  private MessageCountTracker messageCountTracker;
  private ServicewareLocation locationRequester;
  private Location locationForSearch;
  private static final int REQUEST_ACCESS = 1;
  /**
   * Only stores the latest fix. Searches read it through GetCurrentCoordinates when asked to
   * refresh.
   */
  public ServicewareLocation.LocationResult locationResult = new ServicewareLocation.LocationResult() {
    @Override
    public void gotLocation(Location location) {
      foundLocation = location;
    }
  };

  /**
   * Only the caller that flips the flag from false to true gets true; every other caller, and
   * every later one until the release, gets false. The first check skips the monitor when the list
   * is already locked.
   */
  private boolean acquireClientListLock() {
    if (!isListLocked) {
      synchronized ((isListLockedObject)) {
        if (!isListLocked) {
          isListLocked = true;
          return true;
        }
      }
    }
    return false;
  }

  private boolean isClientListLocked() {
    return isListLocked;
  }

  /**
   * Called once the footer has been hidden after a load, which ends the search cycle and allows
   * the next request.
   */
  private void releaseClientListLock() {
    isListLocked = false;
  }

  /** Called when the activity is first created. */
  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // no title bar
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);

    // check if app was killed
    if (SavedInstanceHelper.AppWasKilled(frmClientSearch.this, savedInstanceState)) {
      // The layout, adapter and worker objects are not created on this path.
      return; // cancel further execution of onCreate
    }

    // Must precede Initialize, which looks up the views of this layout.
    setContentView(R.layout.frmclientsearch);

    AppSwitchProtectionUtils.Protect(this);

    StatusBarUtils.EnsureStatusBarColor(this);

    // Without a logged-in employee the activity ends with RESULT_CANCELED instead of building the
    // screen.
    if ((Global)this.getApplicationContext() != null && ((Global)this.getApplicationContext()).getEmployee() != null) {
      employeeContractID = ((Global)this.getApplicationContext()).getEmployee().getCurrentContract().getID();

      // Load the previous searched date and text
      Bundle extras = getIntent().getExtras();
        if (extras != null) {
          if (extras.containsKey("removeTransition")) removeTransition = extras.getBoolean("removeTransition");

          isAddRegistration = extras.getBoolean("IsAddRegistration");
          resourceTypeID = extras.getInt("ResourceTypeID");

          searchCriteria = extras.getString("LastSearch");
          searchCriteria = searchCriteria == null ? "" : searchCriteria;

          // A missing or null SearchDate extra falls back to today.
          searchDate = DateTime.ValueOf((Date)extras.getSerializable("SearchDate"), DateTime.Today());

          if (extras.containsKey("TitleResourceID"))
            overrideTitleResourceID = extras.getInt("TitleResourceID");
        }

      if (isAddRegistration) {
        findViewById(R.id.addPart).setVisibility(View.VISIBLE);
        findViewById(R.id.infoPart).setVisibility(View.GONE);
      }

      // The adapter must exist before Initialize attaches it to the list.
      currentItemList = new ArrayList<IListViewItem>();
      listViewAdapter = new DefaultListViewAdapter(getApplicationContext(), this);

      Initialize();

      InitializeRights();

      // Runs after Initialize because the footer updater needs the footer view that Initialize
      // inflates.
      CreateThreads();

      EnableMessageCountTracker(true);

      // When permission is granted the first search runs at once. When it was denied before, the
      // search runs without location. Otherwise the request dialog is pending, and the search
      // starts in onRequestPermissionsResult.
      if (PermissionUtils.HasAccessIfNotRequestAccess(this
          , Manifest.permission.ACCESS_FINE_LOCATION
          , REQUEST_ACCESS
          , getString(R.string.permission_location_clients))) {
        // launch GeoLocate
        InitializeGeoLocate();

        // launch initial search
        SearchClient();
      } else if (PermissionUtils.HasPreviouslyDeniedAccess(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
        // launch initial search only
        SearchClient();
      }

      updateCalendarText(searchDate);

      // Set the breadcrumb
      ((TextView)findViewById(R.id.breadCrumb)).setText(
          getResources().getString(R.string.menu_bs_clients_my) + " " + getResources().getString(R.string.mainmenu_client));

    } else {
      ActivityCancelled();
    }
  }

  private void InitializeGeoLocate() {
    locationRequester = new ServicewareLocation();
    locationRequester.init(new WeakReference<>(this), locationResult, 5);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    switch (requestCode) {
      // The search starts whether or not location was granted; only the geolocation depends on the
      // grant.
      case REQUEST_ACCESS:
        if (PermissionUtils.AllPermissionsGranted(grantResults)) {
          InitializeGeoLocate();
        }

        NewSearch();
        break;
    }
  }

  /**
   * Activate or deactivate message tracker for new messages.
   * @param active Activate if true, otherwise deactivate
   */
  private synchronized void EnableMessageCountTracker(boolean active) {
    // The tracker is created once and reused; pausing only stops it, so resuming restarts the same
    // instance.
    if (active) {
      if (messageCountTracker == null) messageCountTracker = new MessageCountTracker(this);
      messageCountTracker.Start();
    } else {
      if (messageCountTracker != null) messageCountTracker.Stop();
    }
  }

  @Override
  public void onStart() {
	  super.onStart();
  }

  @Override
  protected void onPause() {
	  EnableMessageCountTracker(false);
	  super.onPause();
  }

  @Override
  protected void onResume() {
	  EnableMessageCountTracker(true);
	  // Runs after the tracker is enabled, so the local count is refreshed on every return to the
	  // screen.
	  if (messageCountTracker != null) messageCountTracker.getLocalCount((Global)getApplicationContext(), employeeContractID);
	  super.onResume();
  }

  @Override
  protected void onDestroy() {
	  EnableMessageCountTracker(false);
    stopLocationListening();
    super.onDestroy();
  }

  private void stopLocationListening() {
	  if (null != locationRequester) locationRequester.stop();
  }

  /**
   * Create threads
   */
  private void CreateThreads() {
    threadLoadListItems = new ClientSearchItemLoader(this, this);
    threadFooterChanger = new ClientSearchFooterUpdater(this, getListView(), footerView);

    // Create thread object
    threadAdapterUpdater = new AdapterUpdater(listViewAdapter);

    threadLoadListItems.SetEmployeeContractID(((Global)this.getApplicationContext()).getCurrentUser().getEmployeeInformation().getCurrentContract().getID());
    threadLoadListItems.setRowLength(REQUESTLENGTH);
    // Coordinates are null until a location has been received and location permission exists.
    threadLoadListItems.SetCoordinates(GetCurrentCoordinates(true));
    threadLoadListItems.SetSearchTag(null);  // global search
    // A search from the add-registration flow uses a different search type than plain viewing.
    threadLoadListItems.setSearchType(isAddRegistration ? SEARCH_REGISTER : SEARCH_VIEW);
  }

  /**
   * initialize the fields
   */
  private void Initialize() {
    // init fields
    isNewSearch = true;

    ImageButton buttonSearchClient = (ImageButton)findViewById(R.id.buttonClientSearch);

    // add tap action to search text
    inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    inputField = (EditText)findViewById(R.id.editTextClientSearch);
    inputField.setText(searchCriteria);
    HideSoftInputFromSearchField();
    inputField.setOnEditorActionListener(this);

    LayoutInflater dynamicListFooterViewInflator = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    footerView = dynamicListFooterViewInflator.inflate(R.layout.listfooter, null, false);
    footerView.setVisibility(View.VISIBLE);
    // The footer is added before setListAdapter. It also counts in the scroll total, so the end of
    // the list is reached when the footer becomes visible.
    getListView().addFooterView(footerView);

    // attach the adapter to the list
    this.setListAdapter(listViewAdapter);

    buttonSearchClient.setOnClickListener(this);
    getListView().setOnScrollListener(this);
    // No long-press menu in the add-registration flow, where a tap selects a client instead.
    if (!isAddRegistration) registerForContextMenu(getListView());

    ImageButton datePickerButton = (ImageButton)findViewById(R.id.ButtonCalendar);
    datePickerButton.setOnClickListener(this);

	  // NFC, barcode scan
    ((ImageButton)findViewById(R.id.readNFCButton)).setOnClickListener(this);
    ((ImageButton)findViewById(R.id.scanBarcodeButton)).setOnClickListener(this);

    if (isAddRegistration) {
      // set the header
    	if (overrideTitleResourceID != null) ((TextView)findViewById(R.id.textAddTitle)).setText(overrideTitleResourceID.intValue());
      // show footer with cancel en next button
      findViewById(R.id.addBottom).setVisibility(View.VISIBLE);
      ((Button)findViewById(R.id.buttonAddCancel)).setOnClickListener(this);
      ((Button)findViewById(R.id.buttonAddNext)).setOnClickListener(this);
    }

    ((ImageButton)findViewById(R.id.logo)).setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        ActivityMoveToMain();
      }
    });

	  ((ImageButton)findViewById(R.id.ButtonMessage)).setOnClickListener(new OnClickListener() {
		  public void onClick(View v) {
        Intent Intent = new Intent(frmClientSearch.this, frmCommunication.class);
        Intent.putExtra("sender", frmCommunication.SENDER_CLIENT);
        startActivity(Intent);
		  }
	  });
  }

  /**
   * initialize the rights, for showing fields etc..
   */
  private void InitializeRights() {
    planAppointmentAllowed = UserRightAdapter.hasUserRight(frmClientSearch.this
        , ((Global)this.getApplicationContext()).getEmployee().getCurrentContract().getUserID()
        , "20.4");
  }

  /**
   * create context menu items, when a longpress on a list item is done. Items depends on the client item
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
    // The list position is stored as the group id of each item, so onContextItemSelected can find
    // the client again.
    if (view.getId() == android.R.id.list) {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

      // the list may contain more items than currentItemList
      if (currentItemList.size() <=  info.position) return;

      // check if item is a client item
      if (currentItemList.get(info.position) instanceof ClientSearchItem) {
        Resources rs = getResources();

        ClientSearchItem selectedItem = (ClientSearchItem) currentItemList.get(info.position);

        menu.setHeaderTitle(selectedItem.getRow1());

        // Plan entries need both the user right and plan-now being enabled. Plan-and-start also
        // needs start-now being enabled.
        if (planAppointmentAllowed && PlanNowHelper.IsPlanNowEnabled()) {
          menu.add(info.position, CONTEXTMENU_PLANNOW, 1, rs.getString(R.string.plannow_plan_now));

          if (PlanNowHelper.IsStartNowEnabled())
            menu.add(info.position, CONTEXTMENU_PLANANDSTARTNOW, 2, rs.getString(R.string.plannow_plan_and_start_now));
        }

        // The order values 1 to 9 fix the menu order, whichever optional entries are present.
        menu.add(info.position, CONTEXTMENU_CAREINFO, 3, rs.getString(R.string.context_careinfo));
        menu.add(info.position, CONTEXTMENU_NOTES, 4, rs.getString(R.string.context_notes));
        menu.add(info.position, CONTEXTMENU_PERSONALIA, 5, rs.getString(R.string.show_personinformation));

        // Dial entries appear only for numbers that are not blank.
        if (!StringUtils.IsNullOrWhiteSpace(selectedItem.getPhoneNumber())) {
          menu.add(info.position, CONTEXTMENU_CALLHOME, 6, rs.getString(R.string.dial_home));
        }

        if (!StringUtils.IsNullOrWhiteSpace(selectedItem.getPhoneNumberWork())) {
          menu.add(info.position, CONTEXTMENU_CALLWORK, 7, rs.getString(R.string.dial_work));
        }

        if (!StringUtils.IsNullOrWhiteSpace(selectedItem.getPhoneNumberMobile())) {
          menu.add(info.position, CONTEXTMENU_CALLMOBILE, 8, rs.getString(R.string.dial_mobile));
        }

        menu.add(info.position, CONTEXTMENU_MAP, 9, rs.getString(R.string.show_map));
      }
    }
  }

  private Intent PrepareAppointmentInfoIntent(ClientSearchItem item) {
    Intent appointmentInfo = new Intent(frmClientSearch.this, frmAppointmentInfo.class);
    appointmentInfo.putExtra("type_id", 20); // supply a fake type id
    appointmentInfo.putExtra("client_id", item.getPersonID());
    appointmentInfo.putExtra("date", searchDate);
    appointmentInfo.putExtra("ClientName", item.getRow1());

    return appointmentInfo;
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    try {

      // The group id holds the list position set in onCreateContextMenu.
      ClientSearchItem searchItem = (ClientSearchItem) currentItemList.get(menuItem.getGroupId());
      Intent intent = null;

      // check which menu item is selected and open the map or dialer
      switch (menuItem.getItemId()) {
        case CONTEXTMENU_CAREINFO:
          intent = PrepareAppointmentInfoIntent(searchItem);
          intent.putExtra("CurrentTab", "CareInfo");
          break;
        case CONTEXTMENU_NOTES:
          intent = PrepareAppointmentInfoIntent(searchItem);
          intent.putExtra("CurrentTab", "Notes");
          break;
        case CONTEXTMENU_PERSONALIA:
          intent = PrepareAppointmentInfoIntent(searchItem);
          intent.putExtra("CurrentTab", "PersonalInfo");
          break;
        case CONTEXTMENU_CALLHOME:
          intent = new Intent (Intent.ACTION_DIAL, android.net.Uri.parse ("tel:" + searchItem.getPhoneNumber()));
          break;
        case CONTEXTMENU_CALLWORK:
          intent = new Intent (Intent.ACTION_DIAL, android.net.Uri.parse ("tel:" + searchItem.getPhoneNumberWork()));
          break;
        case CONTEXTMENU_CALLMOBILE:
          intent = new Intent (Intent.ACTION_DIAL, android.net.Uri.parse ("tel:" + searchItem.getPhoneNumberMobile()));
          break;
        case CONTEXTMENU_MAP:
          NavigationUtils.NavigateTo(this, searchItem.getCoordinates(), searchItem.getRow2(), searchItem.getRow3());
          break;
        case CONTEXTMENU_PLANNOW:
          PlanNow(searchItem, false);
          break;
        case CONTEXTMENU_PLANANDSTARTNOW:
          PlanNow(searchItem, true);
          break;
      }
      // Map and plan entries act directly and leave intent null.
      if (intent != null) startActivity(intent);
    }
    catch (Throwable e) {
      Toast.makeText(getApplicationContext(), "Unable to perform requested action!", Toast.LENGTH_LONG).show();
    }

    return true;
  }

  private void PlanNow(ClientSearchItem searchItem, Boolean startRegistration) {
    // When a registration is still open, HasRunningAppointment shows a dialog. The item is kept so
    // that its confirm button can plan without starting.
    if (startRegistration && HasRunningAppointment()) {
      this.searchItem = searchItem;
      // wait for onclick of alertdialog, do nothing
    } else {
      final Intent intent = new Intent(this, frmPlanNow.class);
      intent.putExtra("clientId", searchItem.getPersonID());
      intent.putExtra("startRegistration", startRegistration);
      intent.putExtra("searchTerm", searchCriteria);
      startActivityForResult(intent, ACTION_PLAN);
    }
  }

  /**
   * Invoked from the still-open dialog. It plans the remembered client without starting a
   * registration.
   */
  private void HandleAsPlanInstead() {
    if (null != this.searchItem) {
      PlanNow(this.searchItem, false);
    }
  }

  /**
   * Returns true only after showing the still-open dialog, so a true result means the caller must
   * wait for the user.
   */
  private boolean HasRunningAppointment() {
    // Check if there are open registrations
    boolean planningAllowed = AppointmentAdapter.openAppointmentCheck(this, 0, employeeContractID, false);

    // If not, no permission needed
    if (!planningAllowed) return false;

    Date appointmentDate = AppointmentAdapter.GetOpenAppointment(this, 0, employeeContractID);

    // If no appointment found, continue..
    if (null == appointmentDate) return false;

    // show alertdialog and not continue on OK.


    @SuppressWarnings("unused")
    AlertDialog dialog = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(getResources().getString(R.string.attention))
            .setMessage(String.format(getResources().getString(R.string.plannow_stillopen_message),
                    DateTime.FormatDateTimeShort(appointmentDate)))
            .setPositiveButton(getResources().getString(
                    R.string.plannow_stillopen_confirm), new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                HandleAsPlanInstead();
              }
            })
            .setNegativeButton(getResources().getString(R.string.cancel), null)
            .show();

    // The dialog is shown asynchronously; the caller does not wait for a choice.
    return true;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState){

	  Global globalClass = (Global)(this.getApplicationContext());

	  if (globalClass == null || globalClass.getEmployee() == null) {
		  ActivityCancelled();
	  }
  }

  public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleUtils.updateLocale(this);

 }
  @Override
protected void attachBaseContext(Context context) {
      // The base context is wrapped before it is attached, so resources resolve in the app locale.
      Context ctx = LocaleUtils.updateLocale(context);
      super.attachBaseContext(ctx);

  }

  /**
   * onClick method
   *
   * @param v The clicked view
   */
  @Override
  public void onClick(View v) {
    // hide keyboard on clickevent
    HideSoftInputFromSearchField();

    // check which button..
    switch (v.getId()) {
      case R.id.ButtonCalendar:
        ShowCalendar();
        break;

      case R.id.buttonAddCancel:
        ActivityCancelled();
        break;

      case R.id.buttonAddNext:
        // Guards both a missing selection and a list that has been cleared or shortened since the
        // selection.
        if (previousSelected >= 0 && previousSelected < currentItemList.size()) {
          Intent intent = new Intent();
          intent.putExtra("ResourceTypeID", resourceTypeID);
          intent.putExtra("isRecorded", true); // do not handle as planned
          intent.putExtra("PersonID", ((ClientSearchItem)currentItemList.get(previousSelected)).getPersonID());
          intent.putExtra("Row1", ((ClientSearchItem)currentItemList.get(previousSelected)).getRow1());
          intent.putExtra("Row2", ((ClientSearchItem)currentItemList.get(previousSelected)).getRow2());
          intent.putExtra("Row3", ((ClientSearchItem)currentItemList.get(previousSelected)).getRow3());
          intent.putExtra("LastSearch",searchCriteria);

          stopLocationListening();
          ActivityFinished(intent);
        }
        else {
          Toast.makeText(this.getApplicationContext(), getString(R.string.clientsearch_no_selected_client), Toast.LENGTH_LONG).show();
        }
        break;

      case R.id.buttonClientSearch:
        NewSearch();
        break;

      case R.id.listFooterOfflineButton:
        if (acquireClientListLock()) {
          // remove the OfflineListItem
          currentItemList.remove(currentItemList.size() - 1);
          threadFooterChanger.setShown(true);
          // Lets SearchClient skip the lock while this resume is loading.
          isOfflineResume = true;
          searching = true;
          // Showing the footer with searching set makes OnCompletion start the loader directly.
          // The lock taken here is released when the footer hides again.
          runOnUiThread(threadFooterChanger);
        }
        break;

      case R.id.readNFCButton:
    	  Toast.makeText(this, "NFC reading not yet supported!", Toast.LENGTH_LONG).show();
    	  break;

      case R.id.scanBarcodeButton:
        ScanBarcode();
        break;
    }
  }

  @Override
  public void onBackPressed() {
	  if (isAddRegistration) ActivityCancelled();
	  else super.onBackPressed();
  }

  /**
   * Terminate this activity
   */
  private void ActivityCancelled() {
    // Finishing with RESULT_CANCELED tells the caller nothing was chosen.
    setResult(RESULT_CANCELED);

    stopLocationListening();

    // must be called AFTER setResult, otherwise the result is returned to the activity before this, not the previous activity
    finish();

    // Applied after finish so the closing animation is suppressed when the caller asked for it.
    if (removeTransition) overridePendingTransition(0, 0);
  }

  private void ActivityMoveToMain() {
    startActivity(new Intent(this, gridMenu.class));

    stopLocationListening();

    finish();
  }


  /**
   * Terminate this activity and give the resultcode back
   */
  private void ActivityFinished() {
    ActivityFinished(null);
  }

  private void ActivityFinished(Intent intent) {
    // A null intent becomes an empty one, so the caller always gets a non-null result intent.
    intent = Coalescer.Coalesce(intent, new Intent());

    setResult(RESULT_OK, intent);

    stopLocationListening();

    // must be called AFTER setResult, otherwise the result is returned to the activity before this, not the previous activity
    finish();

    if (removeTransition) overridePendingTransition(0, 0);
  }


  /**
   * If the user is typing the date or the client name, process this data when the user
   * press search (ENTER) on the keyboard
   *
   * @param v        The textfield
   * @param actionId The action of the user (ENTER/DOWN etc.)
   * @param event    The event
   * @return true when the method is executed, otherwise false
   */
  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    boolean handled = false;

    if (v == inputField) {
      // With a hardware key event the key code replaces the IME action id.
      if (event != null) actionId = event.getKeyCode();

      if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE || actionId == KeyEvent.KEYCODE_ENTER) {
        // The search runs on key up only, so a key press does not start two searches.
        if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
          // Close soft keyboard
          HideSoftInputFromSearchField();
          // Try new search
          NewSearch();
        }
        else if (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_MULTIPLE) {
          // do nothing.. ACTION_DOWN is also triggered !!
        }

        // Reported as handled for both down and up, so the default editor action does not run too.
        handled = true;
      }
    }
    return handled;
  }


  /**
   * overridden method of OnScrollListener which detects a scrolling action of a
   * listview. When the last item is shown this means that new items has to be loaded (if possible).
   *
   * @param view             The listview object
   * @param firstVisibleItem The first visible item in the list window
   * @param visibleItemCount The visible items in the window
   * @param totalItemCount   The total number of items
   */
  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    // For smoother scrolling, we make sure that we don't floodfill
    // the processqueue with thread requests.
    if (firstVisibleItem + visibleItemCount == totalItemCount) {
      // End of list has been reached
      if (!isNewSearch && isDynamicLoadingPossible && !isClientListLocked() && !isOffline) {
        // new items can be loaded
        SearchClient();
      }
    }
  }

  /**
   * From: ICompletedListener, due this listener the Activity gets notified when a thread has
   * finished its task
   *
   * @param sender    The finished object
   * @param isOnline  Whether the finished object could reach the server
   * @param arguments The return arguments of the finished object
   */
  @Override
  public void OnCompletion(Object sender, boolean isOnline, CompletedArgs arguments) {
    // when the footer has finished changing its text, we can proceed processing

    // check on searching, because this is also used for the offline -> online resume (clearing the offlineitem)
    if (sender == threadFooterChanger && searching) {
      // Cycle: SearchClient shows the footer, and Visible true starts the loader on a new thread.
      // The loader result hides the footer through ListLoadedResult. Visible false then ends the
      // cycle.
      if ((Boolean) arguments.get("Visible")) {
        // start loading the client list
        Thread loadClientListThread = new Thread(threadLoadListItems);
        loadClientListThread.start();
      }
      else {
        // *******************************************************************************
        // Search cancelled/completed -> a new search can be done now
        // *******************************************************************************
        releaseClientListLock();

        // The adapter refresh is posted to the UI thread because the list may have changed during
        // the load.
        runOnUiThread(threadAdapterUpdater);
      }
    }
    else {
      if (sender == threadLoadListItems) {
        int itemCount = 0;
        // A failed server call counts as offline. This also stops onScroll from asking for more
        // pages.
        isOffline = !isOnline;


        // Get the [count] arguments
        if (arguments != null && arguments.contains("count")) {
          // A result without a count is treated as zero items.
          itemCount = (Integer) arguments.get("count");
        }
        if (itemCount > 0) {
          ArrangeListItems((IListViewItem[]) arguments.get("result"));
        } else {
          // The empty-result row is added only for the first page of an online search. An empty
          // later page adds nothing.
          if (!isOffline && isNewSearch) {

            currentItemList.add(new EmptyResultItem(false));


          } else if (isOffline && (isOfflineResume || isNewSearch || isDynamicLoadingPossible)) {
            // The offline row is shown so the user can retry through the listFooterOfflineButton.
            OfflineListItem offlineItem = new OfflineListItem();
            offlineItem.setOnClickListener(this);
            currentItemList.add(offlineItem);
          }
        }

        // The running total also drives the next row start and the alternating row shading.
        clientSearchItemCount += itemCount;

        // New list is loaded.. update boolean's
        ListLoadedResult(itemCount);
      }
    }
  }


  /**
   * when a list is loaded, another cycle of 'REQUESTLENGTH' items is possible.
   *
   * @param itemCount The number of items that has been returned
   */
  private void ListLoadedResult(int itemCount) {
    // A full page means more may follow: 20 items keeps paging on, 7 turns it off. Being offline
    // keeps an earlier true so the retry can continue paging.
    isDynamicLoadingPossible = itemCount >= REQUESTLENGTH || (isOffline && isDynamicLoadingPossible);
    isNewSearch = false;
    isOfflineResume = false;

    // Hiding the footer leads to OnCompletion with Visible false, which releases the list lock.
    threadFooterChanger.setShown(false);

    runOnUiThread(threadFooterChanger);
  }

  /**
   * Show calendar to select a target date
   */
  private void ShowCalendar() {
    // Load the previous searched date
    Calendar cal = Calendar.getInstance();
    // Calendar.MONTH is zero-based, as DatePickerDialog expects, so March is passed as 2.
    cal.setTime(searchDate);

    // Show calendar
    DatePickerDialog dateDialog = new DatePickerDialog(
      this, frmClientSearch.this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
        cal.get(Calendar.DAY_OF_MONTH));

    // Show it
    dateDialog.show();
  }

  /**
   * The field and the list are cleared before scanning, so a cancelled scan leaves an empty
   * screen.
   */
  private void ScanBarcode() {
    // Hide keyboard and clear searchfield
    HideSoftInputFromSearchField();
    inputField.getText().clear();

    Clear();
    LaunchBarcodeScan();
  }

  private void LaunchBarcodeScan() {
    Intent intent = new Intent(this, frmBarCodeScanner.class);
    Bundle b = new Bundle();
    b.putBoolean("useVibration", true);
    b.putBoolean("useSound", false);
    b.putBoolean("isMultiple", false);
    b.putInt("tagId", 0);
    b.putLong("internalrecorded_id", 0);
    b.putInt("recorded_id", 0);
    b.putInt("employeecontract_id", employeeContractID);
    b.putLong("internalItemId", 0);
    intent.putExtras(b);

    // ACTION_SCAN and ACTION_PLAN share a channel with other activity results, but not with
    // REQUEST_ACCESS, which is a permission request code.
    startActivityForResult(intent, ACTION_SCAN);
  }

  /**
   * A result has arrived from another activity
   *
   * @param requestCode The requestcode which is given to the other activity
   * @param resultCode  The resultcode returned by the other activity
   * @param data        The data returned by the other activity
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A cancelled scan changes nothing, and neither does an empty barcode list.
    if (requestCode == ACTION_SCAN) {
      if (resultCode != RESULT_CANCELED) {

        ArrayList<RecordedBarcode> results = (ArrayList<RecordedBarcode>)data.getSerializableExtra("BarCodes");

        if (results == null || results.size() == 0) {
          return;
        }

        // only first result
        String result = results.get(0).getbarcodevalue();

        // Only the first scanned value is used as the search text.
        HandleBarcodeResult(result);
      }
    }
    else if (requestCode == ACTION_PLAN) {
      // A successful plan leaves the search for the day view and finishes this activity.
      if (resultCode == RESULT_OK) {
        // Go to Day view
        Intent intent = new Intent(this, frmDay.class);
        startActivity(intent);
        stopLocationListening();
        finish();
      }
    }
  }

  /**
   * The scanned value is searched like typed text.
   */
  private void HandleBarcodeResult(String result) {
    inputField.setText(result);
    NewSearch();
  }

  /**
   * When a calendar time is selected update the date
   */
  @Override
  public void onDateSet(DatePicker view, int year, int month, int day) {
    // Get chosen time
    Calendar calendar = new GregorianCalendar(year, month, day);

    // The month is zero-based here as well, matching the picker.
    searchDate = calendar.getTime();

    updateCalendarText(searchDate);

    // Set the breadcrumb
    ((TextView)findViewById(R.id.breadCrumb)).setText(
        getResources().getString(R.string.breadcrumb_clientsearch) + ": " + DateTime.FormatPrint(searchDate));

    // start new search
    NewSearch();
  }

  /**
   * Hides the soft input (keyboard)
   */
  private void HideSoftInputFromSearchField() {
    inputMethodManager.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
  }


  /**
   * when user wants a new search, create a new set of data loaded by the searchengine
   */
  private void NewSearch() {
    // The text is read at search time. Later typing has no effect until the next search.
    searchCriteria = inputField.getText().toString();

    // Only a new search picks up the latest location. Paging keeps the coordinates of its first
    // page.
    threadLoadListItems.SetCoordinates(GetCurrentCoordinates(true));

    isNewSearch = true;
    // The list is emptied before the search, so new results are not appended to old ones.
    Clear();
    SearchClient();
  }

  private void Clear() {
    // The adapter refresh is posted to the UI thread so the cleared list is shown.
    currentItemList.clear();
    previousSelected = -1;
    runOnUiThread(threadAdapterUpdater);
  }

  /**
   * Load listviewitems from the clientsearch thread
   */
  private void SearchClient() {
    // Blank criteria load nothing. The footer is only shown and hidden, and nothing is done when
    // items are already listed.
    if (StringUtils.IsNullOrWhiteSpace(searchCriteria)) {

      if (clientSearchItemCount > 0) return;

      // we show the footer, we put it to invisible. this is the best place to provide an empty resultitem row
      threadFooterChanger.setShown(true);
      runOnUiThread(threadFooterChanger);

      threadFooterChanger.setShown(false);
      runOnUiThread(threadFooterChanger);

      return;
    }

    // acquire a lock except when we are going online again (goes async) some other query (that may be async also) could be fired before newly added items are perceived.
    if (acquireClientListLock() || isOfflineResume) {
      // show searching layout
      searching = true;

      // The count is reset on a new search so paging starts again from the beginning.
      if (isNewSearch) {
        clientSearchItemCount = 1;
      }

      // Set parameters for search
      threadLoadListItems.SetSearchCriteria(searchCriteria);
      threadLoadListItems.setRowStart(clientSearchItemCount + 1);
      threadLoadListItems.SetDate(searchDate);
      // False keeps the coordinates fixed between pages of one search.
      threadLoadListItems.SetCoordinates(GetCurrentCoordinates(false));

      // Start searching
      threadFooterChanger.setShown(true);
      // Loading starts only once the footer updater reports back in OnCompletion.
      runOnUiThread(threadFooterChanger);
    }
  }

  /**
   * Returns null without fine or coarse location permission, and also before any fix has arrived.
   */
  private PointF GetCurrentCoordinates(boolean refreshCoordinates) {
    if (!PermissionUtils.HasAccess(this, Manifest.permission.ACCESS_FINE_LOCATION)
        && !PermissionUtils.HasAccess(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
      return null;
    }

    // The fix is copied, so callbacks that arrive later do not move the point used by the current
    // search.
    if (refreshCoordinates && foundLocation != null) {
      locationForSearch = new Location(foundLocation);
    }

    return locationForSearch != null ? new PointF((float) locationForSearch.getLatitude(),
        (float) locationForSearch.getLongitude()) : null;
  }


  /**
   * Check the previous last item to group all client items, even
   * when there is a new 'page' of data loaded by the thread
   */
  public char GetPreviousItemCategory() {
    // Find the previous item (before this load), to check the current category
    IListViewItem itemPrevious = currentItemList.size() == 0 ? null : currentItemList.get(currentItemList.size() - 1);

    // If the item is found and is a client item, get the category letter
    if (itemPrevious != null && itemPrevious instanceof ClientSearchItem) {
      // Lets a new page continue the letter group of the page before it instead of repeating its
      // separator.
      return ((ClientSearchItem) itemPrevious).getCharCategory();
    }

    // return the zero-char when there is a first categorychar
    return (char) 0;
  }


  /**
   * dynamic separator insertion for building a client list : A to B, B to C
   *
   * @param listItems The items to get arranged
   */
  private void ArrangeListItems(IListViewItem[] listItems) {
    // Zero means the list is empty or ends in a non-client row, so the batch is treated as a first
    // page.
    char aCategoryProvided = GetPreviousItemCategory();
    // True when an earlier page already ended in a client row, which also rules out a distance
    // separator on this batch.
    boolean aFirstWithoutDistanceProvided = aCategoryProvided != (char) 0;
    boolean aDistanceSeparatorShown = false;

    for (int i = 0; i < listItems.length; i++) {
      // Every client row also gets alternating shading from its overall position. With a total of
      // 21, the first row (21) is light blue and the second (22) is white.
      ClientSearchItem item = (ClientSearchItem) listItems[i];
      char currentCategory = item.getCharCategory();

      // default background white, but make every other space
      item.setBackgroundColor((clientSearchItemCount + i) % 2 == 1 ? Color.argb(255, 224, 240, 255) : Color.WHITE);

      // In the add-registration flow rows become selectable radio items that report back through
      // OnDefaultListViewItemClick.
      if (isAddRegistration) {
        item.setRadioButtonEnabled(true);
        item.setDefaultListViewClick(this);
      }

      // A first page sorted by distance gets a single distance header instead of a letter.
      if (i == 0 && !aFirstWithoutDistanceProvided && item.isDistanceUsed()) {
        currentItemList.add(new SeparatorItem(getResources().getString(R.string.clientlist_separator_distance)));
        aDistanceSeparatorShown = true;
      } else if ((i == 0 && (!aFirstWithoutDistanceProvided || (aFirstWithoutDistanceProvided && aCategoryProvided != currentCategory))) || (i > 0 && !aDistanceSeparatorShown && currentCategory != aCategoryProvided)) {
        // this happens when a first category char is found, or when another category char is found
        currentItemList.add(new SeparatorItem(Character.toString(currentCategory)));
        aCategoryProvided = currentCategory;
      } else if (i > 0 && aDistanceSeparatorShown && !item.isDistanceUsed()) {
        // Where the distance-sorted rows end, a letter header starts the alphabetical part.
        currentItemList.add(new SeparatorItem(Character.toString(currentCategory)));
        aCategoryProvided = currentCategory;
        aDistanceSeparatorShown = false;
      }


      // Separators are always added before the client row they head.
      currentItemList.add(item);
    }
  }

  @Override
  public ArrayList<IListViewItem> GetListViewCollection() {
    // The adapter reads this same list, so changes here show after the next adapter refresh.
    return currentItemList;
  }

  @Override
  public void OnDefaultListViewItemClick(View view, int position) {
    // update the previous item so the icon is hidden
    if (position >= 0 && position < currentItemList.size()) {
      // Only client rows are selectable. Taps on separators or out-of-range positions do nothing.
      if (currentItemList.get(position) instanceof ClientSearchItem) {
        ((ClientSearchItem) currentItemList.get(position)).setRadioButtonSelected(true);
      } else return;
    } else return;

    // The previous row is cleared, so at most one radio button is selected.
    if (previousSelected >= 0 && previousSelected < currentItemList.size()) {
      if (previousSelected != position) {
        ((ClientSearchItem) currentItemList.get(previousSelected)).setRadioButtonSelected(false);
      }
    }

    // Read by the Next button to return the chosen client.
    previousSelected = position;

    runOnUiThread(threadAdapterUpdater);
  }

  private void updateCalendarText(final Date date) {
    // Failures while formatting the date are ignored, so the calendar labels may stay as they
    // were.
    try {
      ((TextView)findViewById(R.id.calendarDateDay)).setText(DateTime.FormatDateDay(date));
      ((TextView)findViewById(R.id.calendarDateMonth)).setText(DateTime.FormatDateMonthShort(date));
    } catch (Exception e) {
      // ignore
    }
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
  }
}
