/*
 * Shows a paged, searchable list of locations; when opened with IsAddRegistration it works as a
 * picker that returns the chosen location to the caller. Each load is a handshake. SearchLocation
 * takes the list lock and asks the footer updater to show the loading footer. When the footer
 * reports back visible, OnCompletion starts the item loader on a new thread. The loader's report
 * arranges rows into currentItemList, and ListLoadedResult then hides the footer; that hidden
 * report releases the lock and refreshes the adapter. Scrolling to the end repeats this for the
 * next page, NewSearch clears the list first, and a location snapshot taken at each new search is
 * shared by all its pages.
 */
package mch.careware.android.Gui;

import HelpLine.Application.Utils.NavigationUtils;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView.AdapterContextMenuInfo;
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

import mch.careware.android.CompletedArgs;
import mch.careware.android.Entities.Gui.EmptyResultItem;
import mch.careware.android.Entities.Gui.LocationSearchItem;
import mch.careware.android.Entities.Gui.OfflineListItem;
import mch.careware.android.Entities.Gui.SeparatorItem;
import mch.careware.android.Global;
import mch.careware.android.Gui.Adapter.DefaultListViewAdapter;
import mch.careware.android.Gui.Adapter.IDefaultListViewItemClick;
import mch.careware.android.Gui.Adapter.IListViewCollectionContainer;
import mch.careware.android.Gui.Adapter.IListViewItem;
import mch.careware.android.Gui.Handlers.AdapterUpdater;
import mch.careware.android.Gui.Handlers.LocationSearchFooterUpdater;
import mch.careware.android.Gui.Handlers.LocationSearchItemLoader;
import mch.careware.android.ICompletedListener;
import mch.careware.android.R;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.Coalescer;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.PermissionUtils;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.ServicewareLocation;
import mch.careware.android.Utils.ServicewareLocation.LocationResult;
import mch.careware.android.Utils.StatusBarUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.gridMenu;

/**
 * Registers itself as the listener for its buttons, scrolling, editor actions, the date picker,
 * row clicks and helper completion, and supplies the adapter's items through
 * GetListViewCollection.
 */
public class frmLocationSearch extends ListActivity implements
		View.OnClickListener, OnScrollListener, ICompletedListener,
		IListViewCollectionContainer, OnEditorActionListener,
		OnDateSetListener, IDefaultListViewItemClick {

	protected final static int PICK_DATE = 1;

	/**
	 * Page size: each load asks for this many rows, and a page returning at least this many keeps
	 * scroll paging on.
	 */
	private static final int REQUESTLENGTH = 20;
	/**
	 * Request code for the fine location prompt; onRequestPermissionsResult only acts on this
	 * code.
	 */
	private final static int REQUEST_ACCESS = 1;
	private View footerView;
	private EditText inputField;
	private InputMethodManager inputMethodManager;
	/**
	 * Backing list for the adapter, holding separators, location rows and empty or offline
	 * placeholders; context menu groups and picker selection refer to positions in it.
	 */
	private ArrayList<IListViewItem> currentItemList;
	private DefaultListViewAdapter listViewAdapter;
	/**
	 * The loader and footer updater report back through OnCompletion, which tells them apart by
	 * comparing the sender against these fields.
	 */
	private AdapterUpdater threadAdapterUpdater;
	private LocationSearchItemLoader threadLoadListItems;
	private LocationSearchFooterUpdater threadFooterChanger;

	/**
	 * Latest fix from locationResult; it is only used once copied into locationForSearch.
	 */
	private Location foundLocation;
	private Location locationForSearch; // maintain the location last given.

	/**
	 * True from the start of a search until its first page has loaded; while true, onScroll does
	 * not page.
	 */
	private boolean isNewSearch;
	private boolean isAddRegistration;
	/**
	 * Set by ListLoadedResult; paging stays possible only after a full page, or while offline if
	 * it was already possible.
	 */
	private boolean isDynamicLoadingPossible;
	private boolean isOffline;
	/**
	 * Set by the offline retry button so that SearchLocation may proceed while the lock is held;
	 * cleared when the load ends.
	 */
	private boolean isOfflineResume;
	private int employeeContractID;
	/**
	 * Running row counter: set to 1 by a new search and raised by each page's count; it drives the
	 * next row start and the row striping.
	 */
	private int locationSearchItemCount;
	/**
	 * List position of the checked radio row in picker mode; -1 means nothing is chosen.
	 */
	private int previousSelected = -1;

	private int resourceTypeID;
	private Integer overrideTitleResourceID;
	/**
	 * Blocks overlapping loads. It is taken in SearchLocation or by the offline button, and
	 * released when the footer updater reports the footer hidden.
	 */
	private boolean isListLocked;
	private Object isListLockedObject = new Object();
	/**
	 * Footer reports are only acted on while this is true; it is set when a load starts.
	 */
	private boolean searching;
	private Date searchDate = new Date();
	private String searchCriteria = "";
	private MessageCountTracker messageCountTracker;
	private boolean removeTransition;
	/**
	 * Keeps a second click from being handled while one is still inside HandleOnClick.
	 */
	private Object inClickActionLock = new Object();
	private boolean inClickAction = false;

	private ServicewareLocation locationRequester;

	/**
	 * Returns true only for the caller that flips the flag from free to taken; the check outside
	 * the monitor is a fast path, and the re-check inside it decides.
	 */
	private boolean AcquireLocationListLock() {
		if (!this.isListLocked) {
			synchronized (this.isListLockedObject) {
				if (!this.isListLocked) {
					this.isListLocked = true;
					return true;
				}
			}
		}
		return false;
	}

	private boolean IsLocationListLocked() {
		return this.isListLocked;
	}

	/**
	 * Plain write without the monitor, called from OnCompletion once the footer is hidden.
	 */
	private void ReleaseLocationListLock() {
		this.isListLocked = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frmlocationsearch);
		// If SavedInstanceHelper reports the app was killed, setup stops here.
		if (SavedInstanceHelper
			.AppWasKilled(this, savedInstanceState)) {
			return;
		}
		AppSwitchProtectionUtils.Protect(this);

		StatusBarUtils.EnsureStatusBarColor(this);

		// Setup below needs a signed-in employee; without one the screen is cancelled.
		if ((Global) getApplicationContext() != null
				&& ((Global) getApplicationContext()).getEmployee() != null) {
			this.employeeContractID = ((Global) getApplicationContext())
					.getEmployee().getCurrentContract().getID();

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				if (extras.containsKey("removeTransition")) {
					this.removeTransition = extras
							.getBoolean("removeTransition");
				}
				this.isAddRegistration = extras.getBoolean("IsAddRegistration");
				this.resourceTypeID = extras.getInt("ResourceTypeID");
				this.searchCriteria = extras.getString("LastSearch");
				if (this.searchCriteria == null) {
					this.searchCriteria = "";
				}
				this.searchDate = DateTime.ValueOf((Date) extras.getSerializable("SearchDate"), DateTime.Today());
				if (extras.containsKey("TitleResourceID")) {
					this.overrideTitleResourceID = extras
							.getInt("TitleResourceID");
				}
			}

			// Picker mode swaps the info header for the add header.
			if (this.isAddRegistration) {
				// Set up the intented screen
				findViewById(R.id.addPart).setVisibility(View.VISIBLE);
				findViewById(R.id.infoPart).setVisibility(View.GONE);
			}
			// The list and adapter must exist before Initialize binds the adapter and before
			// CreateThreads hands it to the adapter updater.
			currentItemList = new ArrayList<IListViewItem>();

			listViewAdapter = new DefaultListViewAdapter(this.getApplicationContext(),this);

			Initialize();
			CreateThreads();

			EnableMessageCountTracker(true);

			// With access granted, location tracking starts and the first search runs at once. If
			// the user denied access before, the search runs without coordinates. Otherwise the
			// search waits for onRequestPermissionsResult. With empty criteria, SearchLocation
			// loads nothing.
			if (PermissionUtils.HasAccessIfNotRequestAccess(this, Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_ACCESS, getString(R.string.permission_location_location)))
			{
				InitializeGeoLocate();
				SearchLocation();
			}
			else
			{
				if(PermissionUtils.HasPreviouslyDeniedAccess(this, Manifest.permission.ACCESS_FINE_LOCATION))
				{
					SearchLocation();
				}
			}

			updateCalendarText(searchDate);

			TextView breadCrumb = (TextView) (findViewById(R.id.breadCrumb));
			breadCrumb.setText(getResources().getString(
					R.string.menu_bs_locations_my)
					+ " " + getResources().getString(R.string.mainmenu_location));
		} else {
			ActivityCancelled();
		}


	}

	private void InitializeGeoLocate()
	{
		this.locationRequester = new ServicewareLocation();
		// Passes the activity only as a weak reference; each fix arrives through locationResult.
		this.locationRequester.init(new WeakReference<>((Context) this), this.locationResult, 5);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		switch (requestCode) {
			case REQUEST_ACCESS: {
				// NewSearch runs whether or not access was granted, so the list loads either way;
				// without a fix the coordinates stay null.
				if(PermissionUtils.AllPermissionsGranted(grantResults))
				{
					InitializeGeoLocate();
				}
				NewSearch();
				break;
			}
		}
	}

	/**
	 * Creates the tracker on first use, then starts or stops it; calls from create, resume, pause
	 * and destroy are serialized on the activity's monitor.
	 */
	private void EnableMessageCountTracker(boolean isActive) {
		synchronized (this) {
			if (isActive) {
				if(this.messageCountTracker == null) {
					this.messageCountTracker = new MessageCountTracker(this);
				}
				this.messageCountTracker.Start();
            }
			else if (this.messageCountTracker != null) {
                this.messageCountTracker.Stop();
            }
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

		// Fetches the local count for the current contract each time the screen resumes.
		if(this.messageCountTracker != null)
			this.messageCountTracker.getLocalCount((Global) this
				.getApplicationContext(), this.employeeContractID);
		super.onResume();
	}

	protected void onDestroy() {
		EnableMessageCountTracker(false);
		// Stops location updates so the requester does not keep running after the screen is gone.
		stopLocationListening();
		super.onDestroy();
	}

	private void stopLocationListening()
	{
		if(locationRequester != null)
		{
			locationRequester.stop();
		}
	}

	/**
	 * Needs footerView, which Initialize inflates, so it must run after Initialize. The loader
	 * starts with the current contract, the page size and whatever location snapshot exists.
	 */
	private void CreateThreads() {
		threadLoadListItems = new LocationSearchItemLoader(this);
		threadFooterChanger = new LocationSearchFooterUpdater(this,
				getListView(), this.footerView);
		threadAdapterUpdater = new AdapterUpdater(this.listViewAdapter);

		this.threadLoadListItems.SetEmployeeContractID(((Global) this
				.getApplicationContext()).getCurrentUser().getEmployeeInformation()
				.getCurrentContract().getID());
		this.threadLoadListItems.setRowLength(REQUESTLENGTH);
		this.threadLoadListItems.SetCoordinates(GetCurrentCoordinates(true));
	}

	private void Initialize(){
		this.isNewSearch = true;
		ImageButton buttonLocationSearch = (ImageButton) findViewById(R.id.buttonLocationSearch);

		this.inputMethodManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		this.inputField = (EditText) findViewById(R.id.editTextLocationSearch);

		// Puts the caller's LastSearch text back into the field.
		this.inputField.setText(this.searchCriteria);

		HideSoftInputFromSearchField();
		this.inputField.setOnEditorActionListener(this);

		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer is added before setListAdapter because older ListView versions only show
		// footers added before the adapter.
		this.footerView = inflater.inflate(R.layout.listfooter, null, false);
		this.footerView.setVisibility(View.VISIBLE);
		this.getListView().addFooterView(this.footerView);
		this.setListAdapter(listViewAdapter);
		buttonLocationSearch.setOnClickListener(this);
		this.getListView().setOnScrollListener(this);
		// Long-pressing a row opens the menu built in onCreateContextMenu.
		this.registerForContextMenu(this.getListView());
		((ImageButton) findViewById(R.id.ButtonCalendar))
				.setOnClickListener(this);

		if (isAddRegistration) {
			if (this.overrideTitleResourceID != null) {
				((TextView) findViewById(R.id.textAddTitle))
						.setText(this.overrideTitleResourceID);
			}
			findViewById(R.id.addBottom).setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.buttonAddCancel)).setOnClickListener(this);
			((Button) findViewById(R.id.buttonAddNext)).setOnClickListener(this);
		}

		((ImageButton) findViewById(R.id.logo))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ActivityMoveToMain();
					}
				});

		((ImageButton) findViewById(R.id.ButtonMessage))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(frmLocationSearch.this,
								frmCommunication.class);
						intent.putExtra("sender", 8);
						frmLocationSearch.this.startActivity(intent);
					}
				});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {

		// Positions past the end of the list, such as the footer, get no menu.
		if (v.getId() == android.R.id.list) {
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
			if (this.currentItemList.size() <= info.position) {
				return;
			}
			if (this.currentItemList.get(info.position) instanceof LocationSearchItem) {
				LocationSearchItem item = (LocationSearchItem) this.currentItemList
						.get(info.position);

				menu.setHeaderTitle(item.getRow1());
				// The row position is stored as the group id so that onContextItemSelected can
				// find the item again; item ids 1, 2 and 5 select info, dial and map.
				menu.add(info.position, 1, 1,
						getResources().getString(R.string.location_show_information));

				// Dial is only offered for a number that is neither blank nor a lone dash.
				if (!StringUtils.IsNullOrWhiteSpace(item.getPhonenumber())&& !item.getPhonenumber().equals("-")) {
					menu.add(info.position, 2, 2,
							getResources().getString(R.string.location_dial));
				}
				menu.add(info.position, 5, 5,
						getResources().getString(R.string.show_map));

			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Any failure, including a cast when the group position holds no location row, ends in a
		// toast.
		try {
			LocationSearchItem selectedLocation = (LocationSearchItem) this.currentItemList
					.get(item.getGroupId());
			switch (item.getItemId()) {
			case 1:
				Intent i = new Intent(this, frmAppointmentInfo.class);
				i.putExtra("type_id", 21);
				i.putExtra("location_id", selectedLocation.getLocationID());
				i.putExtra("date", searchDate);
				i.putExtra("LocationName", selectedLocation.getRow1());
				i.putExtra("CurrentTab", "LocationInfo");
				startActivity(i);
				break;
			case 2:
				startActivity(new Intent(Intent.ACTION_DIAL, Uri
						.parse("tel:" + selectedLocation.getPhonenumber())));
				break;
			case 5:
					NavigationUtils.NavigateTo(this, selectedLocation.getCoordinates(), selectedLocation.getRow2(), selectedLocation.getRow3());
				break;
			default:
			}
		} catch (Throwable e) {
			Toast.makeText(this.getApplicationContext(),
					"Unable to perform requested action!", Toast.LENGTH_SHORT)
					.show();
		}
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// If the process no longer has an employee, the screen is cancelled instead of being
		// restored.
		Global app = ((Global) this.getApplicationContext());
		if (app == null || app.getEmployee() == null) {
			ActivityCancelled();
		}
	}

	@Override
    public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		LocaleUtils.updateLocale(this);
    }

	@Override
	protected  void attachBaseContext(Context base) {

		super.attachBaseContext(LocaleUtils.updateLocale(base));
	}

	/**
	 * Marks a click in progress and returns true only when none is running; the check and the set
	 * share one monitor.
	 */
	private boolean TryLockInClickAction() {
		synchronized (this.inClickActionLock) {
			if (!this.inClickAction) {
				this.inClickAction = true;
				return true;
			}
			return false;
		}
	}

	private void ReleaseClickAction() {
		this.inClickAction = false;
	}

	public void onClick(View v) {

		// The keyboard is hidden even when the click is then ignored.
		HideSoftInputFromSearchField();
		if (!TryLockInClickAction()) {
			return;
		}
		// The finally block frees the click flag even if the handler throws.
		try {
			HandleOnClick(v.getId());
		}
		finally {
			ReleaseClickAction();
		}
	}

	private void HandleOnClick(int id) {
		switch (id) {
			case R.id.ButtonCalendar:
				ShowCalendar();
				break;
			case R.id.buttonLocationSearch:
				NewSearch();
				break;
			case R.id.buttonAddCancel:
				ActivityCancelled();
				break;
			case R.id.buttonAddNext:
				// Picker confirm: it needs a selected position inside the list, otherwise it shows
				// a toast and returns nothing.
				int selected = this.previousSelected;
				if (selected < 0 || selected >= this.currentItemList.size()) {
					Toast.makeText(this.getApplicationContext(), getString(R.string.locationsearch_no_selected_location), Toast.LENGTH_SHORT).show();
					break;
				}
				// Returns the location id, the three display rows, the resource type and the
				// current search text.
				Intent returnIntent = new Intent();
				returnIntent.putExtra("ResourceTypeID", this.resourceTypeID);
				returnIntent.putExtra("isRecorded", true);
				returnIntent.putExtra("locationID",
						((LocationSearchItem) this.currentItemList
								.get(this.previousSelected)).getLocationID());
				returnIntent.putExtra("Row1",
						((LocationSearchItem) this.currentItemList
								.get(this.previousSelected)).getRow1());
				returnIntent.putExtra("Row2",
						((LocationSearchItem) this.currentItemList
								.get(this.previousSelected)).getRow2());
				returnIntent.putExtra("Row3",
						((LocationSearchItem) this.currentItemList
								.get(this.previousSelected)).getRow3());
				returnIntent.putExtra("LastSearch", this.searchCriteria);
				stopLocationListening();
				ActivityFinished(returnIntent);
				break;
			// Retry after going offline. It drops the offline placeholder from the end and shows
			// the footer. The visible report then reruns the loader with its parameters unchanged,
			// so loading continues from the same row.
			case R.id.listFooterOfflineButton:
				if (AcquireLocationListLock()) {
					this.currentItemList
							.remove(this.currentItemList.size() - 1);
					this.threadFooterChanger.setShown(true);
					this.isOfflineResume = true;
					this.searching = true;
					this.runOnUiThread(this.threadFooterChanger);
				}
			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// In picker mode, back returns RESULT_CANCELED just as the cancel button does.
		if(this.isAddRegistration) {
			ActivityCancelled();
		}
		else {
			super.onBackPressed();
		}
	}

	private void ActivityCancelled() {
		setResult(RESULT_CANCELED);
		stopLocationListening();
		finish();
		// Zero animation resources suppress the closing transition when the caller asked for none.
		if (this.removeTransition) {
			overridePendingTransition(0, 0);
		}
    }

	private void ActivityMoveToMain() {
        stopLocationListening();
        startActivity(new Intent(this, gridMenu.class));
        finish();
    }

	private void ActivityFinished() {
		ActivityFinished(null);
	}

	private void ActivityFinished(Intent newData) {
		// RESULT_OK carries the given data, or an empty Intent when none is given.
		setResult(RESULT_OK, Coalescer.Coalesce(newData, new Intent()));
		stopLocationListening();
		finish();
        if (this.removeTransition) {
            overridePendingTransition(0, 0);
        }
    }

	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (v == this.inputField) {
			if (event != null) {
				// With a hardware key event, its key code replaces the action id, so Enter is
				// matched through KEYCODE_ENTER.
				actionId = event.getKeyCode();
			}
			if (actionId == EditorInfo.IME_ACTION_DONE
					|| actionId == EditorInfo.IME_ACTION_NEXT
					|| actionId == KeyEvent.KEYCODE_ENTER) {
				// Searches once per key press, on key up, or once for a soft keyboard action with
				// no event; down and repeat events are consumed but do nothing.
				if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
					HideSoftInputFromSearchField();
					NewSearch();
				} else if (event.getAction() == KeyEvent.ACTION_DOWN
						|| event.getAction() == KeyEvent.ACTION_MULTIPLE) {
					// Do nothing
				}
				return true;
			}
		}
		return false;
	}

	public void onScrollStateChanged(AbsListView l, int s) {

	}

	public void onScroll(AbsListView v, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Loads the next page when the last row, counting the footer, is visible, the first page
		// has loaded, the last page was full, no load holds the lock and the loader was online.
		if (firstVisibleItem + visibleItemCount == totalItemCount &&
                isNewSearch == false && isDynamicLoadingPossible == true &&
                !IsLocationListLocked() && isOffline == false) {
			SearchLocation();
		}
	}

	public void OnCompletion(Object sender, boolean success,
			CompletedArgs results) {
		// Footer report: once the footer is shown, the loader runs on a fresh thread; once it is
		// hidden, the load is over, so the lock is released and the adapter refreshed.
		if (sender == this.threadFooterChanger && this.searching) {
			if ((Boolean) results.get("Visible")) {
                Thread threadLoadList = new Thread(threadLoadListItems);
                threadLoadList.start();
            } else {
                this.ReleaseLocationListLock();
                this.runOnUiThread(this.threadAdapterUpdater);
            }
        } else if (sender == this.threadLoadListItems) {
            // A failed load marks the screen offline, which stops scroll paging.
            this.isOffline = !success;
			int count = 0;
			// Missing results or a missing count are treated as zero rows.
			if (results != null && results.contains("count")) {
				count = (Integer) results.get("count");
			}
			if (count > 0) {
				ArrangeListItems((IListViewItem[]) results.get("result"));
			}
			else if (!this.isOffline && this.isNewSearch) {
				this.currentItemList.add(new EmptyResultItem(true));
			}
			else if (this.isOffline && (this.isOfflineResume || this.isNewSearch || this.isDynamicLoadingPossible)) {
				OfflineListItem info = new OfflineListItem();
				info.setOnClickListener(this);
				this.currentItemList.add(info);
			}
			this.locationSearchItemCount += count;
			this.ListLoadedResult(count);
		}
	}

	private void ListLoadedResult(int results) {
		// Example: a page of 20 keeps paging on and a page of 7 turns it off; offline keeps paging
		// only if it was already on. Hiding the footer afterwards produces the report that ends
		// the load.
		this.isDynamicLoadingPossible = (results >= REQUESTLENGTH || this.isOffline
				&& this.isDynamicLoadingPossible);
		this.isNewSearch = false;
		this.isOfflineResume = false;
		this.threadFooterChanger.setShown(false);
		this.runOnUiThread(this.threadFooterChanger);
	}

	public LocationResult locationResult = new LocationResult() {
		@Override
		public void gotLocation(Location location) {
			// Only stored here; the next NewSearch copies it into locationForSearch.
			foundLocation = location;
		}
	};

	private void ShowCalendar() {
		Calendar mcurrentTime = Calendar.getInstance();
		mcurrentTime.setTime(this.searchDate);
		DatePickerDialog timePickerDialog = new DatePickerDialog(this, this, mcurrentTime.get(Calendar.YEAR), mcurrentTime.get(Calendar.MONTH), mcurrentTime.get(Calendar.DAY_OF_MONTH));
		timePickerDialog.show();
	}

	public void onDateSet(DatePicker view, int year, int month, int day) {
	     // DatePicker months are zero-based, as GregorianCalendar expects, so month passes through
	     // unchanged.
	     GregorianCalendar gc = new GregorianCalendar(year, month, day);
	     this.searchDate = gc.getTime();
	     updateCalendarText(this.searchDate);
	     TextView breadCrumb = (TextView) (this.findViewById(R.id.breadCrumb));
	     // The breadcrumb now includes the chosen date, which the startup text lacks.
	     breadCrumb.setText(getResources().getString(R.string.menu_bs_locations_my) + " " + getResources().getString(R.string.mainmenu_location) + ": " + DateTime.FormatPrint(this.searchDate));
	     NewSearch();
	}

	private void HideSoftInputFromSearchField() {
		this.inputMethodManager.hideSoftInputFromWindow(
				this.inputField.getWindowToken(), 0);
	}

	private void NewSearch() {
		// Reads the field, takes a fresh location snapshot, empties the list and loads the first
		// page.
		this.searchCriteria = this.inputField.getText().toString();
		this.isNewSearch = true;
		this.threadLoadListItems.SetCoordinates(GetCurrentCoordinates(true));
        Clear();
		SearchLocation();
	}

	private void Clear() {
		currentItemList.clear();
		this.previousSelected = -1;
        // The selection is reset because positions in the cleared list no longer exist; the
        // adapter refresh runs on the UI thread.
        this.runOnUiThread(this.threadAdapterUpdater);
	}

	private void SearchLocation() {
		// Blank criteria never load. If a search already ran on this screen, so the counter is
		// above zero, nothing happens; otherwise the footer is shown and then hidden at once.
		if (StringUtils.IsNullOrWhiteSpace(this.searchCriteria)) {
			if (this.locationSearchItemCount > 0) {
				return;
			}
			this.threadFooterChanger.setShown(true);
			this.runOnUiThread(this.threadFooterChanger);
			this.threadFooterChanger.setShown(false);
			this.runOnUiThread(this.threadFooterChanger);
			return;
		}
		// A held lock means a load is running, so the call is dropped unless this is an offline
		// retry.
		if (AcquireLocationListLock() || this.isOfflineResume) {
			this.searching = true;

			if (this.isNewSearch) {
				// Example: a new search sets the counter to 1 and asks for rows from 2; after 20
				// rows come back the counter is 21, and the next page starts at row 22.
				this.locationSearchItemCount = 1;
			}
			this.threadLoadListItems.SetSearchCriteria(this.searchCriteria);
			this.threadLoadListItems
					.setRowStart(this.locationSearchItemCount + 1); // Plus one,
																	// because
																	// it
																	// starts by
																	// one
			this.threadLoadListItems.SetDate(this.searchDate);
			// Passes false so that later pages reuse the snapshot taken when the search began.
			this.threadLoadListItems
					.SetCoordinates(GetCurrentCoordinates(false));

			this.threadFooterChanger.setShown(true);
			this.runOnUiThread(this.threadFooterChanger);
		}
	}

	/**
	 * Returns null without location permission or before any fix has been snapshotted. With
	 * updateCoordinates the latest fix is copied; otherwise the earlier snapshot is kept. Latitude
	 * goes in x and longitude in y.
	 */
	private PointF GetCurrentCoordinates(boolean updateCoordinates) {

		if(PermissionUtils.HasAccess(this, Manifest.permission.ACCESS_FINE_LOCATION) || PermissionUtils.HasAccess(this, Manifest.permission.ACCESS_COARSE_LOCATION))
		{
			if(updateCoordinates) {
				if (this.foundLocation != null) {
					this.locationForSearch = new Location(foundLocation);
				}
			}

			if (this.locationForSearch != null) {
				return new PointF((float) this.locationForSearch.getLatitude(),
						(float) this.locationForSearch.getLongitude());
			}
		}

		return null;
	}

	/**
	 * Returns the category of the last row when it is a location row, otherwise char 0, which
	 * ArrangeListItems reads as having no earlier results.
	 */
	public char GetPreviousItemCategory() {
		IListViewItem lastItem = null;
		if (this.currentItemList.size() != 0) {
			lastItem = this.currentItemList.get(this.currentItemList.size() - 1);
		}
		if (lastItem != null) {
			if (lastItem instanceof LocationSearchItem) {
				return ((LocationSearchItem) lastItem).getCharCategory();
			}
		}
		return (char) 0;
	}

	/**
	 * Appends a page and inserts separators. On a fresh list, if the first result uses distance, a
	 * distance header comes first, and letter headers wait until the first result without
	 * distance. Otherwise the first result gets its letter header and a header is added at each
	 * change of letter. A page that continues a list adds a header only where its letter differs
	 * from the last row's.
	 */
	private void ArrangeListItems(IListViewItem[] result) {
		boolean separatorAdded = false;
		char lastCategory = GetPreviousItemCategory(); // Previous search item
														// category
		boolean includesOldList = (lastCategory != 0);
		for (int i = 0; i < result.length; i++) {
			LocationSearchItem resultitem = (LocationSearchItem) result[i];
			char firstChar = resultitem.getCharCategory();

			// Numbered from the counter before this page is added, so stripes continue across
			// pages. For example, a new search's counter of 1 makes the first row item 1, which is
			// light blue, and the next row white.
			int itemnumber = locationSearchItemCount + i;
			int backgroundColor;
			if (itemnumber % 2 == 1) { // If item number is dividable by two
										// there is no rest, else there will be
				// a rest = 1
				backgroundColor = Color.argb(255, 224, 240, 255);
			} else {
				backgroundColor = Color.WHITE;
			}
			resultitem.setBackgroundColor(backgroundColor);

			// Picker mode shows a radio button and routes row clicks to
			// OnDefaultListViewItemClick.
			if (this.isAddRegistration) {
				resultitem.setRadioButtonEnabled(true);
				resultitem.setDefaultListViewClick(this);
			}

			if (i == 0 && !includesOldList && resultitem.isDistanceUsed()) {
				this.currentItemList.add(new SeparatorItem(this.getResources()
						.getString(R.string.clientlist_separator_distance)));
				separatorAdded = true;
			} else if ((i == 0 && (!includesOldList || (includesOldList && lastCategory != firstChar)))
					|| (i > 0 && separatorAdded == false && firstChar != lastCategory)) {
				this.currentItemList.add(new SeparatorItem(Character
						.toString(firstChar)));
				lastCategory = firstChar;
			} else if (i > 0 && separatorAdded && resultitem.isDistanceUsed() == false) {
				this.currentItemList.add(new SeparatorItem(Character
						.toString(firstChar)));
				separatorAdded = false;
				lastCategory = firstChar;
			}
			this.currentItemList.add(resultitem);
		}
	}

	public ArrayList<IListViewItem> GetListViewCollection() {
		return this.currentItemList;
	}

	/**
	 * Checks row i and unchecks the previous one, so that only one radio stays checked;
	 * non-location rows and out-of-range positions are ignored.
	 */
	public void OnDefaultListViewItemClick(View v, int i) {
		if (i >= 0 && i < this.currentItemList.size()) {
			if (this.currentItemList.get(i) instanceof LocationSearchItem) {
				((LocationSearchItem) this.currentItemList.get(i))
						.setRadioButtonSelected(true);

				int selected = this.previousSelected;
				if (selected >= 0 && selected < this.currentItemList.size()
						&& selected != i) {
					((LocationSearchItem) this.currentItemList.get(selected))
							.setRadioButtonSelected(false);
				}
				this.previousSelected = i;
				this.runOnUiThread(this.threadAdapterUpdater);
			}
		}
	}

	/**
	 * Updates the day and month on the calendar button.
	 */
	private void updateCalendarText(Date d) {
		// Any exception is swallowed, and the calendar text stays as it was.
		try {
			TextView calendarDateDay = ((TextView) findViewById(R.id.calendarDateDay));
			calendarDateDay.setText(DateTime.FormatDateDay(d));

			TextView calendarDateMonth = ((TextView) findViewById(R.id.calendarDateMonth));
			calendarDateMonth.setText(DateTime.FormatDateMonthShort(d));
		} catch (Exception e) {
		}
	}
}
