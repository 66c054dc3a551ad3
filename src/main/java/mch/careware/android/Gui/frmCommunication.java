/*
 * An Android list screen that switches one ListView between three lists: the current messages for
 * a date, a paged list of all messages filtered by request type, and a paged, searchable contact
 * book. onCreate reads the launching intent, picks the starting list from the sender code, and
 * builds the adapters, the footer and the loaders. The first onResume loads user rights and config
 * and runs LoadCommunication, which fills every list behind a progress dialog. Further pages load
 * at the list's end: updateListScroll takes the list lock and shows the footer, OnCompletion
 * starts the matching loader thread and appends its rows, and the footer-hidden branch releases
 * the lock. Context and option menus start calls, texts, mails or a MessagePopup compose screen,
 * and marking a message read updates it locally and then on the server or through a queued sync
 * action.
 */
package mch.careware.android.Gui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import mch.careware.android.Adapter.ConfigAdapter;
import mch.careware.android.Adapter.ListAdapter.ContactAdapter;
import mch.careware.android.Adapter.ListAdapter.MessageAdapter;
import mch.careware.android.Adapter.UserRightAdapter;
import mch.careware.android.Classes.ContactContract;
import mch.careware.android.Classes.ContactItem;
import mch.careware.android.Classes.Message;
import mch.careware.android.CompletedArgs;
import mch.careware.android.Connection.ConnectionMonitor;
import mch.careware.android.Control.MessagePopup;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Global;
import mch.careware.android.Gui.Adapter.IDefaultListViewItemClick;
import mch.careware.android.Gui.Adapter.IListViewCollectionContainer;
import mch.careware.android.Gui.Adapter.IListViewItem;
import mch.careware.android.Gui.Handlers.AdapterUpdater;
import mch.careware.android.Gui.Handlers.ContactSearchFooterUpdater;
import mch.careware.android.Gui.Handlers.ContactSearchItemLoader;
import mch.careware.android.Gui.Handlers.MessageListItemLoader;
import mch.careware.android.ICompletedListener;
import mch.careware.android.R;
import mch.careware.android.Sync.SyncAdapter;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.Date.PeriodUtils;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.MenuButtonHelper;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.StatusBarUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.WCF.CommunicationOfflineException;
import mch.careware.android.gridMenu;

/**
 * The activity is its own listener for button clicks, list scrolling, search-field editor actions,
 * loader callbacks (ICompletedListener) and, through run(), the worker thread that marks a message
 * read.
 */
public class frmCommunication extends ListActivity implements
		View.OnCreateContextMenuListener, Runnable, View.OnClickListener, AbsListView.OnScrollListener,
		ICompletedListener, IListViewCollectionContainer, TextView.OnEditorActionListener, DatePickerDialog.OnDateSetListener,  IDefaultListViewItemClick{

    // options menu
	private static final int MENU_NEWMESSAGEAPP = Menu.FIRST;
	/**
	 * Option menu item ids count up from Menu.FIRST. CreateMenu adds them and
	 * onOptionsItemSelected matches them, so each value must stay unique among the option ids.
	 */
	private static final int MENU_NEWMESSAGEPLANNER = Menu.FIRST + 1;
	private static final int MENU_NEWMESSAGEMANAGER = Menu.FIRST + 2;
	private static final int MENU_NEWMESSAGEEXPENSE = Menu.FIRST + 3;
	private static final int FILTER_PLANNED = Menu.FIRST + 4;

    // context menu
	private static final int ACTION_REPLY = Menu.NONE;
	/**
	 * Context menu ids. ACTION_REPLY is Menu.NONE and the rest count up from Menu.FIRST;
	 * onContextItemSelected switches on these values, so the two ranges must not overlap.
	 */
	private static final int ACTION_CALL = Menu.FIRST;
	private static final int ACTION_TEXT = Menu.FIRST + 1;
	private static final int ACTION_CALL_MOBILE = Menu.FIRST + 2;
	private static final int ACTION_TEXT_MOBILE = Menu.FIRST + 3;
	private static final int ACTION_CALL_WORK = Menu.FIRST + 4;
	private static final int ACTION_TEXT_WORK = Menu.FIRST + 5;
	private static final int ACTION_CALL_PDA = Menu.FIRST + 6;
	private static final int ACTION_TEXT_PDA = Menu.FIRST + 7;
	private static final int ACTION_CALL_ADD = Menu.FIRST + 8;
	private static final int ACTION_MESSAGE = Menu.FIRST + 9;
	/**
	 * ACTION_MARK is also stored in current_action to select run()'s mark branch. Its value
	 * differs from ACTION_RETRIEVEMESSAGES and ACTION_RETRIEVENUMBERS, so the three branches there
	 * cannot collide.
	 */
	private static final int ACTION_MARK = Menu.FIRST + 10;
	private static final int ACTION_MAIL = Menu.FIRST + 11;
	private static final int ACTION_MAIL2 = Menu.FIRST + 12;

    // view type of list data
	private static final int VIEW_CURRENT = 1;
    /**
     * Values of view_type select which list, adapter, paging flag and menu items are active.
     */
    private static final int VIEW_MESSAGES = 2;
    private static final int VIEW_NUMBERS = 3;

	// message request types
	public static final int VIEW_ALL = 0;
	/**
	 * Values of messageRequestType, passed to RetrieveListMessage and to the message loader.
	 * onClick compares against them so that tapping the filter already selected does not reload.
	 */
	public static final int VIEW_PLANNER = 1;
	public static final int VIEW_MANAGER = 2;
	public static final int VIEW_SYSTEM = 8;
	public static final int VIEW_COWORKER = 4;

	// data sender
	public static final int SENDER_MENU = 0;
	/**
	 * Codes read from the "sender" intent extra. RegisterReferrerButton uses them to choose the
	 * reference button icon and the starting view. A missing extra reads as 0, which is
	 * SENDER_MENU.
	 */
	public static final int SENDER_DAYVIEW = 1;
	public static final int SENDER_APPOINTMENTINFO = 2;
	public static final int SENDER_CLIENT = 3;
	public static final int SENDER_OVERVIEW = 4;
	public static final int SENDER_COST = 5;
	public static final int SENDER_MYINFO = 6;
	public static final int SENDER_SCHEDULE = 7;
	public static final int SENDER_LOCATION = 8;
	
	// thread actions
	private static final int ACTION_RETRIEVEMESSAGES = 0;
	private static final int ACTION_RETRIEVENUMBERS = 1;

	//handler types
	private static final int DATA_SUCCESS = 1;
	private static final int DATA_FAILED = 2;

	// data type
	private int view_type = VIEW_CURRENT;
	private int messageRequestType = VIEW_ALL;

	// data source
	private int sender;
	/**
	 * Page size for every server or offline request. A page that returns fewer rows than this ends
	 * dynamic loading when the app is online.
	 */
	private int requestLength = 15;
	/**
	 * DataHandler cancels the progress dialog for code 0 only when this equals "LOAD_DONE", so
	 * run() sets it before sending 0.
	 */
	public String message;
	/**
	 * Set at the end of Initialize. onRestoreInstanceState checks it to avoid building the UI
	 * twice.
	 */
	private boolean initialized; // if data (activity) initialized
	private boolean loadData; //if data needs to load from db
	/**
	 * These three flags are written by LoadRightsAndConfigTask on a background thread and read by
	 * CreateMenu. Until the task finishes they stay false, and the menu items that need them are
	 * left out.
	 */
	private boolean allowMessageTime;
	private boolean allowMessageCost;
	private boolean seeAsOne;


	private int data_result;
	/**
	 * Created in markAsReadThreaded just before the worker thread starts, because run() sends
	 * messages to it right away.
	 */
	private Handler handler;
	private ProgressDialog pd;

	/**
	 * One adapter per list. Each keeps its own list instance, so the lists can be switched without
	 * reloading.
	 */
	private MessageAdapter currentMessagesAdapter;
	private MessageAdapter allMessagesAdapter;
	private ContactAdapter contactAdapter;
	/**
	 * The adapter currently set on the ListView. Every switch also passes it to
	 * threadAdapterUpdater so that both refresh the same adapter.
	 */
	private BaseAdapter currentAdapter;
	/**
	 * Runnable posted to the UI thread to refresh currentAdapter after a page has loaded.
	 */
	private AdapterUpdater threadAdapterUpdater;

	// data
	private int appointment_id;
	/**
	 * Forwarded together with appointment_id to MessagePopup when a new appointment message is
	 * created, and only if appointment_id > 0.
	 */
	private long internalitem_id;
	/**
	 * Monitor used by acquireClientListLock for its check-then-set. releaseClientListLock clears
	 * the flag without it.
	 */
	private Object isListLockedObject = new Object();
	/**
	 * True while a page load is in progress for the messages or contacts list. onScroll and
	 * updateListScroll refuse to start another load while it is set.
	 */
	private boolean isListLocked;
	private TextView noListItemLabel;
	/**
	 * Chooses which branch run() executes on its worker thread. It must be set before the thread
	 * starts.
	 */
	private int current_action;
	private List<Message> currentMessages = new ArrayList<Message>(4);
	private List<Message> allMessages = new ArrayList<Message>(4);
	/**
	 * Id of the message that run() marks as read on the server, set in markAsReadThreaded.
	 */
	private int currentMessage;
	/**
	 * For contacts, the next page starts from this value. OnCompletion sets it to the loaded count
	 * + 1, so after one full page of 15 it is 16.
	 */
	private int rowStart; // defines number of row to start with when getting next rows from database (for example in contact and message)
	/**
	 * Besides real contacts, this list holds separator items that carry only a letter.
	 * OnCompletion inserts one wherever the first letter changes, and the adapter and context
	 * menus index into this same list.
	 */
	private List<ContactItem> contacts = new ArrayList<ContactItem>(4);
	// contact
	private boolean isNewSearch;
	private String searchCriteria = "";
	/**
	 * Running total of contact rows reported by the loader. It is reset on a new search and used
	 * to derive rowStart.
	 */
	private int contactSearchItemCountNew;
	private InputMethodManager inputMethodManager; // for hiding the soft-keyboard
	private EditText inputField;
	/**
	 * Toggled by the FILTER_PLANNED menu item and sent to the contact requests as byte 1 or 0.
	 */
	private boolean showPlanned = false;
	/**
	 * Makes the rights/config load and the full LoadCommunication run happen only on the first
	 * onResume of this instance.
	 */
	private boolean wasLoaded = false;
	//message
	private int messageSearchItemCountNew;

	// end of list
	private ContactSearchItemLoader contactloadListItems;
	/**
	 * Runnables that fetch one page each. OnCompletion starts them on new threads and they report
	 * back through OnCompletion.
	 */
	private MessageListItemLoader threadLoadListItems;
	/**
	 * Shows or hides the list footer when run on the UI thread. OnCompletion reacts to its Visible
	 * argument by starting a loader or by releasing the lock.
	 */
	private ContactSearchFooterUpdater threadFooterChanger;

	/**
	 * Set from the connection monitor in onCreate and updateListScroll, and set to the inverse of
	 * the callback flag in OnCompletion. While true, onScroll and updateListScroll start no page
	 * load.
	 */
	private boolean isOffline;//defines if getting data is coming from server or internal db
	/** defines if dynamic loading data from server/offline db possible */
	private boolean isDynamicLoadingPossibleContact;
	/**
	 * Paging flags, one per list. onScroll needs the flag of the shown list to be true before it
	 * loads another page.
	 */
	private boolean isDynamicLoadingPossibleAll;
	private boolean isDynamicLoadingPossibleCurrent;
	/** defines if data should be retrieved from sever again */
	private boolean isOfflineResume;
	/**
	 * Inflated once in CreateFooterView and shared with the footer updater and LoadCommunication,
	 * which add and remove it.
	 */
	private View footerView;
	/**
	 * Contract id sent with every message, contact and mark-read request, and used by
	 * canReply/canMark.
	 */
	private int employeecontract_id;
	/**
	 * Date taken from the intent, or today. It is used for current and unread messages and as
	 * validFrom for new messages.
	 */
	private Date date;

	/**
	 * Order matters here: ReadSuppliedBundle sets sender, RegisterReferrerButton turns sender into
	 * view_type, and Initialize then builds the UI for that view. Without a logged-in employee the
	 * activity finishes at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// ** Set Content View
		super.onCreate(savedInstanceState);
      	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	// When SavedInstanceHelper reports the app was killed, onCreate stops here, before any
    	// layout is set.
    	if(SavedInstanceHelper.AppWasKilled(frmCommunication.this, savedInstanceState))return;
		setContentView(R.layout.frmcommunication);

		AppSwitchProtectionUtils.Protect(frmCommunication.this);
		StatusBarUtils.EnsureStatusBarColor(frmCommunication.this);
		
		// Any connection state other than CONNECTED counts as offline.
		isOffline = ((Global) getApplicationContext()).getConnectionMonitor().getState() == ConnectionMonitor.State.CONNECTED ? false : true;
        // ** Check If User Is Logged In
        if(((Global) getApplicationContext() != null) && ((Global) getApplicationContext()).getEmployee() != null){
			ReadSuppliedBundle();
			RegisterReferrerButton();
			//** Initialize UI if needed
			if(savedInstanceState == null || !initialized){
				Initialize();
			}
			// Click listeners are attached after Initialize, so every button they wire is already
			// in the inflated layout.
			registerListeners();
		}
        else{
        	// ** Close Activity
        	finish();
        }
	}
	
	/**
	 * Without extras only date is set (to today). With extras, missing int or long values read as
	 * 0, and a missing or null "date" falls back to today.
	 */
	private void ReadSuppliedBundle(){
		// ** Get Passed Parameters
		Bundle extras = getIntent().getExtras();
		if(extras==null){
			date = DateTime.CurrentDate();
		}else{
			appointment_id = extras.getInt("appointment_id");
			internalitem_id = extras.getLong("internalitem_id");
			sender = extras.getInt("sender");
			date = (Date) extras.getSerializable("date");
			if(date == null){
				date = DateTime.CurrentDate();
			}			
		}
	}
	/**
	 * inputMethodManager must be assigned before HideSoftInputFromSearchField, which calls it. The
	 * field gets back the last searchCriteria so the text survives a rebuild.
	 */
	private void InitializeInput(){
		// ** Hide soft keyboard, until user clicks
		inputMethodManager = (InputMethodManager) frmCommunication.this.getSystemService(INPUT_METHOD_SERVICE);
		// ** Get Input Field
		inputField = (EditText) findViewById(R.id.contactSearchText);
		inputField.setText(searchCriteria);
		HideSoftInputFromSearchField();
		inputField.setOnEditorActionListener(this);
	}
	/** Register the boutton that opens what ever triggered this activity */
	private void RegisterReferrerButton(){
		// Tapping this button finishes the activity (see onClick). It is hidden when the screen
		// was opened from the menu.
		ImageButton buttonreference = (ImageButton) findViewById(R.id.ButtonReference);
		buttonreference.setOnClickListener(this);
		// Only the agenda, overview and cost senders change the start view, to all messages with
		// the ALL or MANAGER filter. The other senders only set an icon and keep the VIEW_CURRENT
		// default.
		switch(sender){
		case SENDER_MENU:
			buttonreference.setVisibility(View.GONE);
			view_type = VIEW_CURRENT;
			break;
		case SENDER_APPOINTMENTINFO:
		case SENDER_DAYVIEW:
			buttonreference.setImageResource(R.drawable.agenda);
			view_type = VIEW_MESSAGES;
			messageRequestType = VIEW_ALL;
			break;
		case SENDER_CLIENT:
			buttonreference.setImageResource(R.drawable.client);
			break;
		case SENDER_OVERVIEW:
			buttonreference.setImageResource(R.drawable.overview);
			view_type = VIEW_MESSAGES;
			messageRequestType = VIEW_MANAGER;
			break;
		case SENDER_COST:
			buttonreference.setImageResource(R.drawable.cost);
			view_type = VIEW_MESSAGES;
			messageRequestType = VIEW_MANAGER;
			break;
		case SENDER_MYINFO:
			buttonreference.setImageResource(R.drawable.my_info);
			break;
		case SENDER_SCHEDULE:
			buttonreference.setImageResource(R.drawable.schedule);
			break;
		case SENDER_LOCATION:
			buttonreference.setImageResource(R.drawable.location);
			break;
		default:
			break;
		}		
	}

	/**
	 * Steps depend on one another. The adapters must exist before CreateThreads, CreateFooterView
	 * must come before CreateThreads because the footer updater receives footerView, and
	 * CreateThreads must come before SetListAdapterByViewType, which calls threadAdapterUpdater.
	 */
	private void Initialize() {
		InitializeInput();
		noListItemLabel = (TextView) findViewById(R.id.textViewNoItems);
		// Takes the contract from getEmployee(), while CreateThreads takes the loaders' contract
		// from getCurrentUser().getEmployeeInformation().
		employeecontract_id = ((Global) getApplicationContext()).getEmployee().getCurrentContract().getID();
		
		//** Create Adapters
	  	contactAdapter = new ContactAdapter(contacts);
  		currentMessagesAdapter = new MessageAdapter(currentMessages);
  		allMessagesAdapter = new MessageAdapter(allMessages);
	  	
  		// ** Updates Visual Repressentation
        UpdateViewMode(false);
        // ** Set Variables In Default Values
        isNewSearch = true;
        // The footer is added before SetListAdapterByViewType calls setListAdapter. Older Android
        // releases accept addFooterView only before an adapter is set.
        CreateFooterView();
        CreateThreads();

		// register context menu for list items
        registerForContextMenu(getListView());
        
        SetListAdapterByViewType();

        // Scrolling drives paging: onScroll calls updateListScroll when the last row becomes
        // visible.
        getListView().setOnScrollListener(this);
        
        /**for >11 API*/
		HideShowMenu();
		this.initialized = true;
	}

	/**
	 * The task holds only a weak reference, so a finished activity can be collected while the task
	 * is still running.
	 */
	private void loadRightsAndConfig(){
		new LoadRightsAndConfigTask(new WeakReference<frmCommunication>(frmCommunication.this)).execute();
	}

	/**
	 * Fills allowMessageTime, allowMessageCost and seeAsOne from user rights and the configuration
	 * off the UI thread. If the activity is gone, it returns 0 without touching anything.
	 */
	private static class LoadRightsAndConfigTask extends AsyncTask<Integer, Integer, Integer>{
		private WeakReference<frmCommunication> activity;

		LoadRightsAndConfigTask(WeakReference<frmCommunication> activity) {
			this.activity = activity;
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			if(activity.get() == null) return 0;
			frmCommunication act = activity.get();
			act.allowMessageTime = UserRightAdapter.hasUserRight(act, ((Global) act.getApplicationContext()).getCurrentUser().getID(), "2A.7");
			act.allowMessageCost = UserRightAdapter.hasUserRight(act, ((Global) act.getApplicationContext()).getCurrentUser().getID(), "2B.7");
			// seeAsOne is true only when the configuration value is exactly 1.
			act.seeAsOne = new ConfigAdapter(act).getConfigurationValueInt("C21") == 1 ? true : false;

			return 1;
		}
		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			activity = null;
		}
	}

	/**
	 * Shows a text for whichever list is empty, or hides the label. For the coworker and system
	 * filters, the all-messages text goes without its second sentence.
	 */
	void CheckEnableNoListItems(){
		if(view_type == VIEW_MESSAGES && allMessages.size() == 0){
			 this.noListItemLabel.setText(getString(R.string.communication_no_allmessages) + ((this.messageRequestType == VIEW_COWORKER || this.messageRequestType == VIEW_SYSTEM) ? "" : " " + getString(R.string.communication_no_allmessages_add)));
			 this.noListItemLabel.setVisibility(View.VISIBLE);
			 return;
		}
		if(view_type == VIEW_CURRENT && currentMessages.size() == 0){
			 this.noListItemLabel.setText(getString(R.string.communication_no_currentmessages));
			 this.noListItemLabel.setVisibility(View.VISIBLE);
			 return;
		}
		if(view_type == VIEW_NUMBERS && contacts.size() == 0){
			 this.noListItemLabel.setText(getString(R.string.communication_no_contacts));
			 this.noListItemLabel.setVisibility(View.VISIBLE);
			 return;
		}
		this.noListItemLabel.setVisibility(View.GONE);
	}
	/**
	 * Wires every tab and filter button plus the logo to onClick, which tells them apart by view
	 * id.
	 */
	private void registerListeners() {
		// ** Register Buttons ** //
		View view = findViewById(R.id.buttonCurrent);
		view.setOnClickListener(this);

		view = findViewById(R.id.buttonMessages);
		view.setOnClickListener(this);

		view = findViewById(R.id.buttonPhoneBook);
		view.setOnClickListener(this);

		view = findViewById(R.id.buttonSearchContact);
		view.setOnClickListener(this);

		view = findViewById(R.id.buttonAll);
		view.setOnClickListener(this);

		view = findViewById(R.id.buttonPlanner);
		view.setOnClickListener(this);

		view = findViewById(R.id.buttonManager);
		view.setOnClickListener(this);

		view = findViewById(R.id.buttonCoworker);
		view.setOnClickListener(this);

		view = findViewById(R.id.buttonSystem);
		view.setOnClickListener(this);

		View logo = findViewById(R.id.logo);
		logo.setOnClickListener(this);

	}
	/**
	 * Creates Listfoot for Showing Progress Circle Inbetween Regular Rows
	 */
	private void CreateFooterView() {
		// ** Create New View From Inflater
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so addFooterView gives it its layout parameters inside the
		// ListView.
		footerView = inflater.inflate(R.layout.listfooter, null, false);
		footerView.setVisibility(View.VISIBLE);
		getListView().addFooterView(footerView);
	}

	/**
	 * Sets currentAdapter to the current-messages adapter as a default; SetListAdapterByViewType
	 * replaces it later. The row length of 15 matches requestLength, and updateListScroll sets it
	 * again from requestLength before each load.
	 */
	private void CreateThreads(){
		/** Threads */
		threadFooterChanger = new ContactSearchFooterUpdater(frmCommunication.this, getListView(), footerView);

		currentAdapter = currentMessagesAdapter;
		threadAdapterUpdater = new AdapterUpdater(currentAdapter);
		threadLoadListItems = new MessageListItemLoader(this);
		threadLoadListItems.SetEmployeeContractID(((Global) getApplicationContext()).getCurrentUser().getEmployeeInformation().getCurrentContract().getID());
		threadLoadListItems.SetRowLength(15);
		contactloadListItems = new ContactSearchItemLoader(this);
		contactloadListItems.SetEmployeeContractID(((Global) getApplicationContext()).getCurrentUser().getEmployeeInformation().getCurrentContract().getID());
		contactloadListItems.SetRowLength(15);		
	}
	/**
	 * Keeps the ListView and threadAdapterUpdater pointed at the same adapter for the chosen view.
	 */
	private void SetListAdapterByViewType(){
		//** Set Adapter
		switch(view_type){
			case VIEW_MESSAGES:
				currentAdapter = allMessagesAdapter;
				threadAdapterUpdater.ChangeAdapter(currentAdapter);
				break;
			case VIEW_NUMBERS:
				currentAdapter = contactAdapter;
				threadAdapterUpdater.ChangeAdapter(currentAdapter);
				break;
			case VIEW_CURRENT:
				currentAdapter = currentMessagesAdapter;
				threadAdapterUpdater.ChangeAdapter(currentAdapter);
				break;
		}
		setListAdapter(currentAdapter);
	}

	/**
	 * Replaces allMessages with a new list object, so the adapter keeps showing the old list until
	 * UpdateAdaptersData runs. An offline exception or a null result returns false and leaves the
	 * paging flags unchanged.
	 */
	boolean RetrieveMessageList(){
		// ** Create Services Object
    	try {
    		// ** Get Service Reference
    		allMessages = CommunicationFactory.getOnOffLineInstance((Global) getApplicationContext()).RetrieveListMessage(employeecontract_id, messageRequestType, rowStart, requestLength);
    	} catch (CommunicationOfflineException e) {
    		return false;// ** Flag Error
    	}
    	
    	if(allMessages != null){
			// && binds tighter than ||. A full page of 15 sets the flag to true; a short page of 7
			// sets it to false when online, and keeps its previous value when offline.
			isDynamicLoadingPossibleAll = allMessages.size() >= requestLength || isOffline && isDynamicLoadingPossibleAll ? true : false;

			isNewSearch = false;
			isOfflineResume = false;
			threadFooterChanger.setShown(false);
			return true;
		}
    	return false;

	}

	/**
	 * Always requests from row 0 and replaces the contacts list. The rowStart it resets is the
	 * same field that message paging uses.
	 */
	boolean RetrieveContacts() {
		rowStart = 0;
		// ** Create Services Object
		try {
			contacts = CommunicationFactory.getOnOffLineInstance((Global) getApplicationContext()).RetrieveContacts(employeecontract_id, DateTime.CurrentDate(), searchCriteria, showPlanned ? (byte) 1:0 , rowStart, requestLength);
		} catch (CommunicationOfflineException e) {
			 return false;// ** Flag Error
		}
			// ** Return Rows
		if(contacts != null) {
			// A full page sets the flag to true. For a short page, the previous value is kept only
			// while online; offline it becomes false.
			isDynamicLoadingPossibleContact = contacts.size() >= requestLength || !isOffline && isDynamicLoadingPossibleContact ? true : false;

			isNewSearch = false;
			isOfflineResume = false;
			threadFooterChanger.setShown(false);
			return true;
		}
		return false;
	}

	private void LoadCurrentMessages(boolean needUpdate){
		new LoadCurrentMessagesTask(new WeakReference<frmCommunication>(frmCommunication.this), needUpdate).execute();
	}

	/**
	 * Replaces currentMessages off the UI thread, then on the UI thread updates the paging flags.
	 * When refresh is true it rebinds the list through AfterUpdateCurrent.
	 */
	private static class LoadCurrentMessagesTask extends AsyncTask<Integer, Integer, Integer>{

		private WeakReference<frmCommunication> activity;
		private boolean refresh;

		LoadCurrentMessagesTask(WeakReference<frmCommunication> activity, boolean refresh) {
			this.activity = activity;
			this.refresh = refresh;
		}
		/**
		 * Start time in milliseconds, used only for the execution-time debug log in onPostExecute.
		 */
		private long timeSpan;
		@Override
		protected Integer doInBackground(Integer... integers) {
			timeSpan = new Date().getTime();
			LogUtils.LogDebug("LoadCurrentMessagesTask: doInBackground started");
			try {
				if(activity.get() != null) {
					// This is the MessageAdapter in the Adapter package, written out in full
					// because the imported name MessageAdapter means the list adapter.
					activity.get().currentMessages = mch.careware.android.Adapter.MessageAdapter.GetCurrentMessages(activity.get(), activity.get().employeecontract_id, activity.get().date);
				}
			}
			catch (Exception exc) {
				// Any failure leaves currentMessages as it was. onPostExecute still runs and only
				// uses the list if it is not null.
				return 0;
			}
			LogUtils.LogDebug("LoadCurrentMessagesTask: doInBackground finished");
			return null;
		}

		@Override
		protected void onPostExecute(Integer integer) {
			LogUtils.LogDebug("LoadCurrentMessagesTask: OnPostExecute started");
			super.onPostExecute(integer);
			if(activity.get() != null && activity.get().currentMessages != null) {
				// Same rule as the all-messages flag: a full page, or being offline while the flag
				// was already true.
				activity.get().isDynamicLoadingPossibleCurrent = activity.get().currentMessages.size() >= activity.get().requestLength ||
						activity.get().isOffline && activity.get().isDynamicLoadingPossibleCurrent;

				activity.get().isNewSearch = activity.get().isOfflineResume = false;
				if(activity.get().threadFooterChanger != null) activity.get().threadFooterChanger.setShown(false);
			}
			// Runs only when refresh was requested. Otherwise the new list reaches the adapter
			// only at the next UpdateAdaptersData call.
			if(activity.get() != null && refresh) activity.get().AfterUpdateCurrent();
			LogUtils.LogDebug("LoadCurrentMessagesTask: OnPostExecute finished, execution time: " + (new Date().getTime() - timeSpan) + "ms");
		}

		@Override
		protected void finalize() throws Throwable {
			activity = null;
			super.finalize();
		}

	}

	/**
	 * The result of the request is not kept here. Any failure is only logged.
	 */
	void RetrieveUnreadMessages() {
		try {
			CommunicationFactory.getOnOffLineInstance((Global) getApplicationContext()).RetrieveUnreadMessages(employeecontract_id, date);
		} catch (Exception e) {
			LogUtils.LogError("Could not retrieve unread messages");
		}
	}


		//** Set UpdateAdapter
		void UpdateAdaptersData() {
			// Needed after any Retrieve method or task has replaced a list object, because each
			// adapter still holds the list it was given last.
			allMessagesAdapter.setList(allMessages);
			currentMessagesAdapter.setList(currentMessages);
			contactAdapter.setList(contacts);
		}

	/**
	 * A filter button reloads only when it selects a different request type. The reference button
	 * finishes this screen, and the logo opens gridMenu before finishing.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.buttonAll:
			if (this.messageRequestType != VIEW_ALL) {
				this.messageRequestType = VIEW_ALL;
				ViewSubMessages();
			}
			break;
		case R.id.buttonPlanner:
			if (this.messageRequestType != VIEW_PLANNER) {
				this.messageRequestType = VIEW_PLANNER;
				ViewSubMessages();
			}
			break;
		case R.id.buttonManager:
			if (this.messageRequestType != VIEW_MANAGER) {
				this.messageRequestType = VIEW_MANAGER;
				ViewSubMessages();
			}
			break;
		case R.id.buttonCoworker:
			if (this.messageRequestType != VIEW_COWORKER) {
				this.messageRequestType = VIEW_COWORKER;
				ViewSubMessages();
			}
			break;
		case R.id.buttonSystem:
			if (this.messageRequestType != VIEW_SYSTEM) {
				this.messageRequestType = VIEW_SYSTEM;
				ViewSubMessages();
			}
			break;
		case R.id.buttonCurrent:
			ViewCurrent();
			break;
		case R.id.buttonMessages:
			ViewMessages();
			break;
		case R.id.buttonPhoneBook:
			ViewContacts();
			break;
		case R.id.buttonSearchContact:
			showNumbers();
			break;
		case R.id.ButtonReference:
			finish();
			break;
		case R.id.logo:
		{
			startActivity(new Intent(this, gridMenu.class));
			finish();
			break;
		}
		}
	}
	
	/**
	 * Starts a fresh contact search: it resets paging, reads the search text, clears the list in
	 * place so the adapter keeps the same object, and lets updateListScroll start the first page.
	 */
	private void showNumbers() {
		view_type = VIEW_NUMBERS;
		UpdateViewMode(true);

		isDynamicLoadingPossibleContact = true;
		contactSearchItemCountNew = 0;
		rowStart = 0;

		// get new criteria for contact search from search box
		if (this.inputField != null) {
			this.searchCriteria = this.inputField.getText().toString();
		}
		HideSoftInputFromSearchField();
		// Assigns currentAdapter and hands it to the updater in one expression.
		threadAdapterUpdater.ChangeAdapter(currentAdapter = contactAdapter);
		setListAdapter(currentAdapter);

		if (this.contacts != null){
			this.contacts.clear();
		} else {
			this.contacts = new ArrayList<ContactItem>();
		}
		contactAdapter.setList(contacts);
		contactAdapter.notifyDataSetChanged();
		updateListScroll();

		// Posted to the view so the scroll runs after the list has been laid out with the cleared
		// data.
		getListView().post(new Runnable() {
			public void run() {
				getListView().scrollTo(0, 0);
			}
		});
	}
	
	/**
	 * Returns every paging and offline flag to its start value. isOffline is set to false here,
	 * but updateListScroll reads the real connection state again anyway.
	 */
	private void Reset(){
		isOfflineResume = false;
		isOffline = false;
		isDynamicLoadingPossibleContact = true;
		isDynamicLoadingPossibleCurrent = true;
		isDynamicLoadingPossibleAll = true;
		isNewSearch = true;
		rowStart = 0;
	}
	/**
	 * Releases the list lock first, so a message or contact load still in progress does not keep
	 * later loads blocked. The data is rebound in AfterUpdateCurrent once LoadCurrentMessagesTask
	 * has finished.
	 */
	private void ViewCurrent() {
		releaseClientListLock();
		//** Change View Type
		view_type = VIEW_CURRENT;
		Reset();
		UpdateViewMode(true);
		LoadCurrentMessages(true);
	}

	/**
	 * Rebinds every adapter to the freshly loaded lists and shows the current-messages adapter.
	 */
	private void AfterUpdateCurrent(){
		UpdateAdaptersData();
		threadAdapterUpdater.ChangeAdapter(currentAdapter = currentMessagesAdapter);
		setListAdapter(currentAdapter);
		currentAdapter.notifyDataSetChanged();
		// For VIEW_CURRENT, acquireClientListLock returns false, and neither branch of
		// updateListScroll matches this view, so this call starts no loader.
		updateListScroll();
		CheckEnableNoListItems();
	}
	/**
	 * Acts only when switching into the messages view. It resets the message paging, and
	 * updateListThreaded clears the list and starts loading the first page.
	 */
	private void ViewMessages() {
		if(view_type != VIEW_MESSAGES){
			getListView().post(new Runnable() {
				public void run() {
					getListView().scrollTo(0, 0);
				}
			});
			view_type = VIEW_MESSAGES;
			UpdateViewMode(true);

			isDynamicLoadingPossibleAll = true;
			messageSearchItemCountNew = 0;
			rowStart = 0;

			getListView().post(new Runnable() {
				public void run() {
					getListView().scrollTo(0, 0);
				}
			});
			threadAdapterUpdater.ChangeAdapter(currentAdapter = allMessagesAdapter);
			setListAdapter(currentAdapter);
			updateListThreaded();
		}
	}

	/**
	 * onClick has already stored the new messageRequestType, so the reload fetches that filter.
	 * UpdateViewMode then moves the selection highlight.
	 */
	private void ViewSubMessages() {
		getListView().post(new Runnable() {
			public void run() {
				getListView().scrollTo(0, 0);
			}
		});
		isDynamicLoadingPossibleAll = true;
		messageSearchItemCountNew = 0;
		rowStart = 0;
		updateListThreaded();
		UpdateViewMode(true);
	}

	/**
	 * Same switch as showNumbers, except the search text is not read from the field again, so the
	 * previous searchCriteria is used.
	 */
	private void ViewContacts() {
		getListView().post(new Runnable() {
			public void run() {
				getListView().scrollTo(0, 0);
			}
		});
		view_type = VIEW_NUMBERS;
		UpdateViewMode(true);

		isDynamicLoadingPossibleContact = true;
		contactSearchItemCountNew = 0;
		rowStart = 0;

		getListView().post(new Runnable() {
			public void run() {
				getListView().scrollTo(0, 0);
			}
		});

		threadAdapterUpdater.ChangeAdapter(currentAdapter = contactAdapter);
		setListAdapter(currentAdapter);

		isDynamicLoadingPossibleContact = true;
		if (this.contacts != null)
			this.contacts.clear();
		contactAdapter.setList(contacts);
		contactAdapter.notifyDataSetChanged();
		updateListScroll();
	}

	/** Update the view after click */
	private void UpdateViewMode(boolean updatedata) {
		// ** Hide/Show Fields
		findViewById(R.id.messageFilter).setVisibility(view_type == VIEW_MESSAGES ? View.VISIBLE : View.GONE);
		// Each tab and filter button is marked selected when it matches view_type or
		// messageRequestType.
		findViewById(R.id.contactSearch).setVisibility(view_type == VIEW_NUMBERS ? View.VISIBLE : View.GONE);
		// ** Change Selected Item
		findViewById(R.id.buttonCurrent).setSelected(view_type == VIEW_CURRENT);
		findViewById(R.id.buttonMessages).setSelected(view_type == VIEW_MESSAGES);
		findViewById(R.id.buttonPhoneBook).setSelected(view_type == VIEW_NUMBERS);
		findViewById(R.id.buttonAll).setSelected(messageRequestType == VIEW_ALL);
		findViewById(R.id.buttonPlanner).setSelected(messageRequestType == VIEW_PLANNER);
		findViewById(R.id.buttonManager).setSelected(messageRequestType == VIEW_MANAGER);
		findViewById(R.id.buttonCoworker).setSelected(messageRequestType == VIEW_COWORKER);
		findViewById(R.id.buttonSystem).setSelected(messageRequestType == VIEW_SYSTEM);
	}

	/**
	 * Clears allMessages in place, so the adapter keeps the same object, and starts loading from
	 * row 1 through updateListScroll.
	 */
	private void updateListThreaded() {
		isDynamicLoadingPossibleAll = true;
		allMessages.clear();
		allMessagesAdapter.setList(allMessages);
		allMessagesAdapter.notifyDataSetChanged();
		updateListScroll();
	}

	// on complete listener
	public void OnCompletion(Object source, boolean isOffline, CompletedArgs args) {
		// There are three sources. When the footer updater reports the footer shown, the loader
		// for the current view is started on a new thread, or for the current view only the unread
		// messages are fetched and the footer is hidden again. When it reports the footer hidden,
		// the load has ended, so the lock is released and the adapter refreshed. When a loader
		// reports, its rows are appended.
		if (source == this.threadFooterChanger) {
			if ((Boolean) args.get("Visible") == true) {
				if (this.view_type == VIEW_MESSAGES) {
					new Thread(this.threadLoadListItems).start();
				} else if (view_type == VIEW_NUMBERS) {
					new Thread(this.contactloadListItems).start();
				} else {
					RetrieveUnreadMessages();
					threadFooterChanger.setShown(false);
					runOnUiThread(threadFooterChanger);
				}
			} else {
				releaseClientListLock();
				runOnUiThread(this.threadAdapterUpdater);
				CheckEnableNoListItems();
			}
		} else if (source == this.threadLoadListItems) {
			// The callback's own flag is stored inverted.
			this.isOffline = !isOffline;
			int count = 0;
			// count defaults to 0 when the loader sends no "count", which ListLoadedResult treats
			// as a short page.
			if (args != null && args.contains("count")) {
				count = (Integer) args.get("count");
			}

			ArrayList<Message> result = (ArrayList<Message>) args.get("result");
			if(result != null){
				allMessages.addAll(result);
				this.messageSearchItemCountNew += count;
				// After one page of 15 rows, rowStart becomes 16. The message loader itself is
				// positioned from allMessages.size() + 1 in updateListScroll.
				this.rowStart = messageSearchItemCountNew + 1;
				allMessagesAdapter.setList(allMessages);
				ListLoadedResult(count);
			}

		} else if (source == this.contactloadListItems) {
			this.isOffline = !isOffline;
			int count = 0;
			if (args != null && args.contains("count")) {
				count = (Integer) args.get("count");
			}

			List<ContactItem> result = (ArrayList<ContactItem>) args.get("result");
			if (result != null) {
				// A separator is added whenever the letter changes, continuing from the last item
				// already in the list. With the list ending at "B" and results B, C, C, one "C"
				// separator goes before the first C.
				String lastLetter = "";
				if (contacts.size() > 0) {
					try {
						lastLetter = contacts.get(contacts.size() - 1).getLetter();
					} catch (Exception exc) {
						lastLetter = "";
					}
				}
				for (ContactItem contactItem : result) {
					if (!lastLetter.equals(contactItem.getLetter())) {
						lastLetter = contactItem.getLetter();
						ContactItem separatorContact = new ContactItem(frmCommunication.this);
						separatorContact.setLetter(lastLetter);
						contacts.add(separatorContact);
					}
					contacts.add(contactItem);
				}
				// count is added without the separators, so rowStart follows the loader's rows and
				// not the list size.
				this.contactSearchItemCountNew += count;
				this.rowStart = contactSearchItemCountNew + 1;
				contactAdapter.setList(contacts);
				ListLoadedResult(count);
			}
		}
	}

	/**
	 * The flag for the shown view turns false only on a short page while online, or when it was
	 * already false. With count 15 it is true; with count 4 online it is false; with count 4
	 * offline and the flag true it stays true. The footer is hidden afterwards, and OnCompletion's
	 * hidden branch then releases the lock.
	 */
	private void ListLoadedResult(int count){
		switch(view_type){
			case VIEW_MESSAGES:
				isDynamicLoadingPossibleAll = count < requestLength && (!isOffline || !isDynamicLoadingPossibleAll) ? false : true;
				break;
			case VIEW_CURRENT:
				isDynamicLoadingPossibleCurrent = count < requestLength && (!isOffline || !isDynamicLoadingPossibleCurrent) ? false : true;
				break;
			case VIEW_NUMBERS:
				isDynamicLoadingPossibleContact = count < requestLength && (!isOffline || !isDynamicLoadingPossibleContact) ? false : true;
				break;
		}
		isNewSearch = false;
		isOfflineResume = false;
		threadFooterChanger.setShown(false);
		runOnUiThread(threadFooterChanger);
	}

	private void updateListScroll() {
		// The connection state is read fresh here, so the isOffline values set by Reset or
		// OnCompletion do not decide this call.
		this.isOffline = ((Global) getApplicationContext()).getConnectionMonitor().getState() == ConnectionMonitor.State.CONNECTED ? false : true;
		// Parsed as isOffline || (!acquired && !isOfflineResume). It returns whenever the freshly
		// read state is offline, and otherwise when the lock could not be taken, unless
		// isOfflineResume is set.
		if (isOffline || !acquireClientListLock() && !isOfflineResume)
			return;
		// On a new search both running totals start again from 0.
		if (isNewSearch) {
			this.messageSearchItemCountNew = 0;
			this.contactSearchItemCountNew = 0;
		}
		if(this.view_type == VIEW_MESSAGES){
			// Messages are positioned by list size: empty gives 1, and 15 loaded gives 16.
			// Contacts use rowStart instead, which is 0 on a new search.
			threadLoadListItems.SetRowStart(allMessages.size() + 1);
			threadLoadListItems.SetRowLength(requestLength);
			threadLoadListItems.SetMessageTypeRequest(messageRequestType);
			// Only the footer is shown here. OnCompletion starts the loader once the footer
			// updater reports it visible.
			StartFooterChanger();
		} else if (view_type == VIEW_NUMBERS) {
			contactloadListItems.SetRowStart(rowStart);
			contactloadListItems.SetRowLength(requestLength);
			contactloadListItems.SetSearchCriteria(searchCriteria);
			contactloadListItems.SetPlanned(showPlanned ? (byte) 1 : 0);
			contactloadListItems.SetDate(DateTime.CurrentDate());
			StartFooterChanger();
		}
	}

	/**
	 * The footer updater touches views, so it is run on the UI thread.
	 */
	private void StartFooterChanger(){
		this.threadFooterChanger.setShown(true);
		runOnUiThread(threadFooterChanger);
	}

	/**
	 * Runs on the worker thread started by markAsReadThreaded. Each branch first sends a code that
	 * sets the dialog text, then does the work, sets message to "LOAD_DONE" and sends 0 so
	 * DataHandler releases the lock and cancels the dialog.
	 */
	public void run() {
		if (current_action == ACTION_RETRIEVEMESSAGES) {
			handler.sendEmptyMessage(DATA_SUCCESS);
			data_result = RetrieveMessageList() ? DATA_SUCCESS : DATA_FAILED;
				message = "LOAD_DONE";
			// ** Update data bound adaptor
			UpdateAdaptersData();
			handler.sendEmptyMessage(0); // ** Notify Handler To Process Results
		}
		else if (current_action == ACTION_RETRIEVENUMBERS) {
			handler.sendEmptyMessage(DATA_FAILED);
			data_result = RetrieveContacts() ? DATA_SUCCESS : DATA_FAILED;
				message = "LOAD_DONE";
			// ** Update data bound adaptor
			UpdateAdaptersData();
			handler.sendEmptyMessage(0); // ** Notify Handler To Process Results
		}
		else if (this.current_action == ACTION_MARK) {
			handler.sendEmptyMessage(5); // ** Notify Handler To Display Task Message
			markAsRead(currentMessage);
			// ** Notify That Task Is Done Without Errors
			message = "LOAD_DONE";
			handler.sendEmptyMessage(0); // ** Notify Handler To Process Results
		}
	}

	/**
	 * Check-then-set under isListLockedObject, so only one caller can get true while the flag is
	 * clear. The unsynchronized outer check only skips the monitor when the flag is already set.
	 * The current view never takes the lock.
	 */
	private boolean acquireClientListLock() {
		if (this.view_type == VIEW_CURRENT) {
			return false;
		}
		// ** Check The Loading State Objecgt
		if (!isListLocked) {
			// ** Set Mutex Handle On isLocked Object
			synchronized (isListLockedObject) {
				// ** Check If Loading Status Is Locked Again
				if (!isListLocked) {
					// ** Set Locked State
					isListLocked = true;
					// ** Flag Has Lock
					return true;
				}
			}
		}
		// ** Flag As Does Not Have Lock
		return false;
	}

	/**
	 * Plain unsynchronized read, used by onScroll to skip loading while a page is in progress.
	 */
	private boolean isClientListLocked() {
		return isListLocked;
	}

	/**
	 * Called when a load ends, from OnCompletion, DataHandler and ViewCurrent.
	 */
	private void releaseClientListLock() {
		isListLocked = false;
	}
	
	public void OnDefaultListViewItemClick(View v, int position) {
	      if(view_type == VIEW_CURRENT) {
	        currentMessages.get(position).getTypeMnemonic().equals("Read");
	      }
	      else if(view_type == VIEW_MESSAGES) {
	        allMessages.get(position).getTypeMnemonic().equals("Read");
	      }
	}
				
	/**
	 * Loads the next page when the last row is visible. For example, first 5 + visible 11 == total
	 * 16, and the total includes the footer. It also requires a finished first search, a true
	 * paging flag for the shown list, a free lock and being online. view_type != VIEW_CURRENT
	 * already excludes the current-messages flag.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
		//checking if scrolled to the end of list so our footer is visible
		if (view_type != VIEW_CURRENT && firstVisibleItem + visibleItemCount == totalItemCount
				&& !isNewSearch && (isDynamicLoadingPossibleAll && view_type == VIEW_MESSAGES || isDynamicLoadingPossibleCurrent && view_type == VIEW_CURRENT || isDynamicLoadingPossibleContact && view_type == VIEW_NUMBERS) && !isClientListLocked()
				&& !isOffline) {
			updateListScroll(); // load new items
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {	}

	/**
	 * Initial full load behind a progress dialog: messages, contacts, unread messages and current
	 * messages, then adapter rebinding and the empty-list label.
	 */
	private static class LoadCommunication extends AsyncTask<Integer, Integer, Integer>{
		private WeakReference<frmCommunication> activity;
		ProgressDialog dialog;

		LoadCommunication(WeakReference<frmCommunication> activity) {
			this.activity = activity;
		}

		/**
		 * The footer is removed before it is added again, so it is never attached twice. It then
		 * shows the spinner while the dialog is up.
		 */
		protected void onPreExecute(){
			if(activity.get() == null) return;
			if (activity.get().getListView().getFooterViewsCount() > 0) {
				activity.get().getListView().removeFooterView(activity.get().footerView);
			}
			activity.get().getListView().addFooterView(activity.get().footerView );
			Resources res = activity.get().getResources();
			dialog = ProgressDialog.show(activity.get(), res.getString(R.string.process_moment), res.getString(R.string.process_moment));
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			try {
                frmCommunication act = activity.get();
                if (act == null) return 0;
                // Each retrieval replaces its list. RetrieveContacts also resets rowStart to 0.
                act.RetrieveMessageList();
                act.RetrieveContacts();
                act.RetrieveUnreadMessages();
                // The current list is rebound through AfterUpdateCurrent only when it is the view
                // on screen.
                act.LoadCurrentMessages(act.view_type == VIEW_CURRENT);

                // Points the adapters at the list objects that the retrievals above have just
                // replaced.
                act.UpdateAdaptersData();
            }
			catch (Exception e){Log.e("Careware", e.toString());}

			return 0;
		}

		protected void onPostExecute(Integer paramResult) {
			frmCommunication act = activity.get();
			if(act == null) return;

			// The footer is removed once the initial load has finished.
			act.getListView().removeFooterView(act.footerView);

			act.UpdateViewMode(true);
			act.currentAdapter.notifyDataSetChanged();
			act.CheckEnableNoListItems();

			dialog.dismiss();
			dialog = null;
		}

		/**
		 * Clears the activity reference when the task object is finalized.
		 */
		protected  void finalize() throws Throwable{
			super.finalize();
			activity = null;
		}

    }

	/**
	 * Updates the progress dialog from the worker thread's messages. It holds the activity weakly
	 * and the dialog given at construction, so ShowLoading must run before it is created.
	 */
	private static class DataHandler extends Handler {
        private WeakReference<frmCommunication> mActivity;
        private ProgressDialog pd;
		public DataHandler(frmCommunication activity, ProgressDialog pddialog) {
            mActivity = new WeakReference<frmCommunication>(activity);
            pd = pddialog;
		}
		// ** Show Dialog Based Anouncements Depending On Action
        public void handleMessage(android.os.Message handleMsg) {
			// Codes 1, 2 and 5 only change the dialog text. Any other code, 0 in run(), ends the
			// operation once message is "LOAD_DONE".
			if (handleMsg.what == 1) {
				// ** Sets The Message On The Progress Dialog
				pd.setMessage(mActivity.get().getString(R.string.communication_retrieve_messages));
			}
			else if (handleMsg.what == 2) {
				// ** Set Loading Message
				pd.setMessage(mActivity.get().getString(R.string.communication_retrieve_numbers));	
			}
			else if (handleMsg.what == 5) {
				// ** Set Loading Message
				pd.setMessage(mActivity.get().getString(R.string.communication_mark_read));	
			}
			else {
					if(mActivity.get().message.equals("LOAD_DONE")) {
						// ** Release Task Locking
						try {
							// Errors while releasing the lock or cancelling the dialog are
							// ignored.
							mActivity.get().releaseClientListLock();
							pd.cancel();
						}catch (Exception e){}
					}
			}
		}

		@Override
		protected void finalize()throws Throwable {
			super.finalize();
			this.mActivity = null;
		}
    };

	/**
	 * The full load runs once per instance. A recreated activity is a new instance and loads
	 * again.
	 */
	@Override
	public void onResume(){
		super.onResume();
		if(!wasLoaded) {
			wasLoaded = true;
			loadRightsAndConfig();
			new LoadCommunication(new WeakReference<frmCommunication>(frmCommunication.this)).execute();
		}
		if(loadData) updateListThreaded();
	}
	/**
	 * Rebuilds the UI after a restore only if it was not built yet, and closes the screen when no
	 * employee is logged in.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// ** Get User Instance ** //
		Global user = (Global) getApplicationContext();
		if(user != null && user.getEmployee() != null){
		    // ** Re/Initialize UI if needed
			if(!this.initialized){
				Initialize();
			}
		}
		else{
			finish();
		}
	}
	/**
	 * Update context in custom language
	 **/
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Applies the app's chosen locale again after a configuration change.
		super.onConfigurationChanged(newConfig);
		LocaleUtils.updateLocale(frmCommunication.this);
	}
	@Override
	protected void attachBaseContext(Context newBase) {
		// The base context is wrapped with the app's locale before the activity uses any
		// resources.
		super.attachBaseContext(LocaleUtils.updateLocale(newBase));
	}

	/**
	 * Builds the long-press menu for the row in the shown list. Each position is checked against
	 * the adapter count, which leaves out the footer row. Contacts get actions only when their ID
	 * is > 0. The order values place calls at 0–3, texts at 4–7, the additional number at 8 (call
	 * only), mails at 9–10 and the internal message at 11.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// ** Create Context Menu
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		String phoneNumber = "";
		ContactItem contactItem = null;
		switch(view_type){
			case VIEW_NUMBERS:
				if (info.position < contactAdapter.getCount()) {
				contactItem = (ContactItem) contactAdapter.getItem(info.position);
				menu.setHeaderTitle(contactItem.getTitle());
				if (contactItem.getID() > 0) {
					if (contactItem.getPhoneNumber() != null){
						phoneNumber = contactItem.getPhoneNumber().trim();
						menu.add(0, ACTION_CALL, 0, String.format(getString(R.string.communication_call_phone), phoneNumber));
						menu.add(0, ACTION_TEXT, 4, String.format(getString(R.string.communication_text_phone), phoneNumber));
						}
					if (contactItem.getPhoneNumberMobile() != null){
						phoneNumber = contactItem.getPhoneNumberMobile().trim();
						menu.add(0, ACTION_CALL_MOBILE, 1, String.format(getString(R.string.communication_call_mobile), phoneNumber));
						menu.add(0, ACTION_TEXT_MOBILE, 5, String.format(getString(R.string.communication_text_mobile), phoneNumber));
					}
					if (contactItem.getPhoneNumberWork() != null){
						phoneNumber = contactItem.getPhoneNumberWork().trim();
						menu.add(0, ACTION_CALL_WORK, 2, String.format(getString(R.string.communication_call_work), phoneNumber));
						menu.add(0, ACTION_TEXT_WORK, 6, String.format(getString(R.string.communication_text_work), phoneNumber));
					}
					if (contactItem.getPhoneNumberPDA() != null){
						phoneNumber = contactItem.getPhoneNumberPDA().trim();
						menu.add(0, ACTION_CALL_PDA, 3, String.format(getString(R.string.communication_call_pda), phoneNumber));
						menu.add(0, ACTION_TEXT_PDA, 7, String.format(getString(R.string.communication_text_pda), phoneNumber));
					}
					if (contactItem.getPhonenumberAdditional() != null){
						phoneNumber = contactItem.getPhonenumberAdditional().trim();
						menu.add(0, ACTION_CALL_ADD, 8, String.format(getString(R.string.communication_call_phone), phoneNumber));
					}
					if (!StringUtils.IsNullOrWhiteSpace(contactItem.getEmail())) 
						menu.add(0, ACTION_MAIL, 9, String.format(getString(R.string.communication_email), contactItem.getEmail().trim()));
					if (!StringUtils.IsNullOrWhiteSpace(contactItem.getEmail2())) 
						menu.add(0, ACTION_MAIL2, 10, String.format(getString(R.string.communication_email), contactItem.getEmail2().trim()));

					// The internal-message action appears only for contacts with at least one
					// contract; prepareCoworkerMessage relies on that.
					if (contactItem.getContracts().size()> 0)
						menu.add(0, ACTION_MESSAGE, 11, getString(R.string.communication_text_internal));
				}
				}
				break;

			case VIEW_MESSAGES:
				if (info.position < allMessagesAdapter.getCount()) {
				Message messageItem = (Message) allMessagesAdapter.getItem(info.position);
				menu.setHeaderTitle(GetMessageTypeHeader(messageItem) + " | " + messageItem.getSender());
				// Whether reply or mark-read is offered is decided by the message, based on this
				// contract id.
				if (messageItem.canReply(this.employeecontract_id)) menu.add(0, ACTION_REPLY, 0, R.string.communication_reply);
				if (messageItem.canMark(this.employeecontract_id)) menu.add(0, ACTION_MARK, 0, R.string.communication_markread);
				}
				break;
			case VIEW_CURRENT: // message action to allmessage/currentmessage list
				if (info.position < currentMessagesAdapter.getCount()) {
				Message currentmessageItem = (Message) currentMessagesAdapter.getItem(info.position);
				menu.setHeaderTitle(GetMessageTypeHeader(currentmessageItem) + " | " + currentmessageItem.getSender());
				if (currentmessageItem.canReply(this.employeecontract_id)) menu.add(0, ACTION_REPLY, 0, R.string.communication_reply);
				if (currentmessageItem.canMark(this.employeecontract_id)) menu.add(0, ACTION_MARK, 0, R.string.communication_markread);
				}
			  break;
			default:
				// Other view types get no menu and skip the super call.
				return;
		}

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Maps the type mnemonic, ignoring case, to a display string; "MT2E" and "mt2e" both match. An
	 * unknown mnemonic gives "", so the header then begins with " | ".
	 */
	private String GetMessageTypeHeader(Message message) {
		Comparator<String> ignoreCase = String.CASE_INSENSITIVE_ORDER;
		String mnemonic = message.getTypeMnemonic();
		if(ignoreCase.compare(mnemonic, "mt2e") == 0)
			return getResources().getString(R.string.messagetype_mt2e);
		else if(ignoreCase.compare(mnemonic, "mc2e") == 0)
			return getResources().getString(R.string.messagetype_mc2e);
		else if(ignoreCase.compare(mnemonic, "mtd2e") == 0)
			return getResources().getString(R.string.messagetype_mtd2e);
		else if(ignoreCase.compare(mnemonic, "mcd2e") == 0)
			return getResources().getString(R.string.messagetype_mcd2e);
		else if(ignoreCase.compare(mnemonic, "e2mt") == 0)
			return getResources().getString(R.string.messagetype_e2mt);
		else if(ignoreCase.compare(mnemonic, "e2mc") == 0)
			return getResources().getString(R.string.messagetype_e2mc);
		else if(ignoreCase.compare(mnemonic, "p2e") == 0)
			return getResources().getString(R.string.messagetype_p2e);
		else if(ignoreCase.compare(mnemonic, "e2p") == 0)
			return getResources().getString(R.string.messagetype_e2p);
		else if(ignoreCase.compare(mnemonic, "s2e") == 0)
			return getResources().getString(R.string.messagetype_s2e);
		else if(ignoreCase.compare(mnemonic, "e2e") == 0)
			return getResources().getString(R.string.communication_text_internal);
		else if(ignoreCase.compare(mnemonic, "a2e") == 0)
			return getResources().getString(R.string.messagetype_a2e);
		
		return "";
		
	}

	/**
	 * Takes the row from the backing list by position; the adapters share these list objects, so
	 * positions line up, separators included. contactItem is set only in the contacts view and
	 * messageItem only in the two message views, matching the actions each view offers.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Message messageItem = null;
		ContactItem contactItem = null;

		if (view_type == VIEW_NUMBERS) {
			contactItem = contacts.get(menuInfo.position);
		} else if(view_type == VIEW_MESSAGES) {
			messageItem = allMessages.get(menuInfo.position);
		} else if (view_type == VIEW_CURRENT){
			messageItem = currentMessages.get(menuInfo.position);
		}

		switch (item.getItemId()) {
			case ACTION_REPLY:
				// A message that can be marked is marked read before the reply screen opens.
				if (messageItem.canMark(this.employeecontract_id)) {
					markAsReadThreaded(menuInfo.position);
				}
				PrepareReply(messageItem);
				break;
			case ACTION_CALL:
				try {
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contactItem.getPhoneNumber().trim())));
				} catch (Exception e) {
					// Any failure, such as no app to handle the dial intent, ends in this short
					// toast instead of a crash.
					Toast.makeText(frmCommunication.this, "Unable to perform action", Toast.LENGTH_SHORT).show();
				}
				break;
			case ACTION_CALL_MOBILE:
				try {
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contactItem.getPhoneNumberMobile().trim())));
				} catch (Exception e) {
					Toast.makeText(frmCommunication.this, "Unable to perform action", Toast.LENGTH_SHORT).show();
				}
				break;
			case ACTION_CALL_WORK:
				try {
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contactItem.getPhoneNumberWork().trim())));
				} catch (Exception e) {
					Toast.makeText(frmCommunication.this, "Unable to perform action", Toast.LENGTH_SHORT).show();
				}
				break;
			case ACTION_CALL_PDA:
				try {
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contactItem.getPhoneNumberPDA().trim())));
				} catch (Exception e) {
					Toast.makeText(frmCommunication.this, "Unable to perform action", Toast.LENGTH_SHORT).show();
				}
				break;
			case ACTION_CALL_ADD:
				try {
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contactItem.getPhonenumberAdditional().trim())));
				} catch (Exception e) {
					Toast.makeText(frmCommunication.this, "Unable to perform action", Toast.LENGTH_SHORT).show();
				}
				break;
			case ACTION_TEXT:
			case ACTION_TEXT_MOBILE:
			case ACTION_TEXT_WORK:
			case ACTION_TEXT_PDA:
				try {
					// Opens an SMS app with the "sms:" URI and passes the chosen number as the
					// "address" extra.
					Intent smsIntent = new Intent(Intent.ACTION_VIEW);
					if (item.getItemId() == ACTION_TEXT) {
						smsIntent.putExtra("address", contactItem.getPhoneNumber().trim());
					} else if (item.getItemId() == ACTION_TEXT_MOBILE) {
						smsIntent.putExtra("address", contactItem.getPhoneNumberMobile().trim());
					} else if (item.getItemId() == ACTION_TEXT_WORK) {
						smsIntent.putExtra("address", contactItem.getPhoneNumberWork().trim());
					} else if (item.getItemId() == ACTION_TEXT_PDA) {
						smsIntent.putExtra("address", contactItem.getPhoneNumberPDA().trim());
					}
					smsIntent.setData(Uri.parse("sms:"));
					startActivity(smsIntent);
				} catch (Exception e) {
					Toast.makeText(frmCommunication.this, "Unable to perform action", Toast.LENGTH_SHORT).show();
				}
				break;
			case ACTION_MESSAGE:
				prepareCoworkerMessage(contactItem);
				break;
			case ACTION_MARK:
				// mark as read
				markAsReadThreaded(menuInfo.position);
				break;
			case ACTION_MAIL:
			case ACTION_MAIL2:
				try {
					// EXTRA_EMAIL takes an array of addresses; only the chosen one is sent.
					String receiverAddress = item.getItemId() == ACTION_MAIL ? contactItem.getEmail().trim() : contactItem.getEmail2().trim();
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("text/plain");
					i.putExtra(Intent.EXTRA_EMAIL, new String[] {receiverAddress});
					startActivity(i);
				} catch (Exception e) {
					Toast.makeText(frmCommunication.this, getString(R.string.communication_email_error), Toast.LENGTH_LONG).show();
				}
				break;
		}

		// Returns true for every item, so the selection is always treated as handled here.
		return true;
	}	
	
	/**
	 * Marks the message read locally first (status id 3, mnemonic "Read") and refreshes the list.
	 * In the messages view the server update runs on a worker thread behind a progress dialog; in
	 * the current view a sync action is queued and the local store is updated right away.
	 */
	private void markAsReadThreaded(int position) {
		// mark as read locally
		List<Message> list = view_type == VIEW_CURRENT ? currentMessages : allMessages;
        Message messageItem = list.get(position);
		currentMessage = messageItem.getID();
        	messageItem.setStatusID(3);
        	messageItem.setStatusMnemonic("Read");

        	if(view_type == VIEW_MESSAGES){
  			allMessagesAdapter.setList(allMessages);
  			allMessagesAdapter.notifyDataSetChanged();

  			// propagate operation to server
  			ShowLoading();

  			Thread t = new Thread(frmCommunication.this);
  			// current_action and handler must both be set before t.start(), because run() reads
  			// the action and sends to the handler at once.
  			current_action = ACTION_MARK;

  			// Created after ShowLoading, so the handler gets the dialog that was just shown.
  			handler = new DataHandler(frmCommunication.this, pd);
  			t.setName("MARKREAD");
  			t.start();
  		} else {
    			currentMessagesAdapter.setList(currentMessages);
      			currentMessagesAdapter.notifyDataSetChanged();
			// The sync action is keyed by the message's internal item id.
			new SyncAdapter(this).AddMessageAction(currentMessages.get(position).getInternalitemID(), 6);
			mch.careware.android.Adapter.MessageAdapter.markAsRead(frmCommunication.this, currentMessages.get(position).getInternalitemID(), currentMessages.get(position).getID());
        	}

		CheckEnableNoListItems();
	}

	/**
	 * The local store is updated only after the server call returns without throwing; any
	 * exception returns false without the local update. run() does not use the return value.
	 */
	private Boolean markAsRead(int messageid) {
		try {
			CommunicationFactory.getOnOffLineInstance((Global) getApplicationContext()).MarkMessageAsRead(employeecontract_id, messageid);
			mch.careware.android.Adapter.MessageAdapter.markAsRead(frmCommunication.this, 0l, messageid);
		}catch (Exception exc) {
			return false;
		}
		mch.careware.android.Adapter.MessageAdapter.markAsRead(frmCommunication.this, 0l, messageid);
		return true;
	}

	/**
	 * A new dialog is created on each call, and DataHandler cancels it when the mark-read
	 * finishes.
	 */
	private void ShowLoading() {
		// ** Create Progress Dialog
		pd = new ProgressDialog(frmCommunication.this);
		// ** Set Progress Dialog Title
		pd.setTitle(getString(R.string.process_moment));
		// ** Show Progress Dialog
		pd.show();
	}
	
	/**
	 * Builds a reply whose type is the reverse of the incoming one. For example, "p2e" with
	 * appointment id 0 gives message_type 2 and typeMnemonic "E2P". With an appointment id > 0 it
	 * gives message_type 1 plus the appointment fields. Only E2E, E2P, E2Mt and E2Mc replies carry
	 * the receiver, and request code 0 leads to onActivityResult.
	 */
	private void PrepareReply(Message messageItem){
		if (messageItem == null) return;
        Comparator<String> ignoreCase = String.CASE_INSENSITIVE_ORDER;
        String mnemonic = messageItem.getTypeMnemonic();
		Intent intent = new Intent(this, MessagePopup.class);

		if (ignoreCase.compare(mnemonic, "E2E") == 0 || ignoreCase.compare(mnemonic, "E2P") == 0 || 
			ignoreCase.compare(mnemonic, "E2MT") == 0 || ignoreCase.compare(mnemonic, "E2MC") == 0){
			intent.putExtra("receiver_id", messageItem.getSenderID());
			intent.putExtra("receiver", messageItem.getSender());
		}

		if(ignoreCase.compare(mnemonic, "E2E") == 0){
			intent.putExtra("message_type", 5);
			intent.putExtra("typeMnemonic", "E2E");
		} else if (ignoreCase.compare(mnemonic, "P2E") == 0){
			if(messageItem.getAppointment_id() > 0) {
				intent.putExtra("appTitle", messageItem.getAppointmentTitle());
				intent.putExtra("appStart", messageItem.getAppointmentStart());
				intent.putExtra("appEnd", messageItem.getAppointmentEnd());
				intent.putExtra("appointment_id", messageItem.getAppointment_id());
				intent.putExtra("message_type", 1);
				intent.putExtra("app_date", messageItem.getValidFrom());
			} else intent.putExtra("message_type", 2);
			intent.putExtra("typeMnemonic", "E2P");

		} else if (ignoreCase.compare(mnemonic, "E2P") == 0){
			if(messageItem.getAppointment_id() > 0) {
				intent.putExtra("appTitle", messageItem.getAppointmentTitle());
				intent.putExtra("appStart", messageItem.getAppointmentStart());
				intent.putExtra("appEnd", messageItem.getAppointmentEnd());
				intent.putExtra("appointment_id", messageItem.getAppointment_id());
				intent.putExtra("message_type", 1);
				intent.putExtra("app_date", messageItem.getValidFrom());
			} else intent.putExtra("message_type", 2);
			intent.putExtra("typeMnemonic", "P2E");

		} else if (ignoreCase.compare(mnemonic, "Mt2E") == 0 || ignoreCase.compare(mnemonic, "Mtd2E") == 0){
			intent.putExtra("message_type", 3);
			intent.putExtra("typeMnemonic", "E2Mt");
		} else if (ignoreCase.compare(mnemonic, "E2Mt") == 0) {
			intent.putExtra("message_type", 3);
			intent.putExtra("typeMnemonic", "Mt2E");
		} else if (ignoreCase.compare(mnemonic, "Mc2E") == 0 || ignoreCase.compare(mnemonic, "Mcd2E") == 0){
			intent.putExtra("message_type", 4);
			intent.putExtra("typeMnemonic", "E2Mc");
		} else if (ignoreCase.compare(mnemonic, "E2Mc") == 0){
			intent.putExtra("message_type", 4);
			intent.putExtra("typeMnemonic", "Mc2E");
		}
		intent.putExtra("isReply", 1);

		intent.putExtra("validFrom", messageItem.getValidFrom());
		intent.putExtra("validTo", messageItem.getValidTo());
		
		startActivityForResult(intent, 0);
	}

	/**
	 * One contract opens the compose screen directly, several open a chooser, and none does
	 * nothing.
	 */
	private void prepareCoworkerMessage(ContactItem contact) {
		if (contact.getContracts().size() == 1) {
			prepareCoworkerMessagePopup(contact.getContracts().get(0).getContractID(), contact.getTitle());
		} else if (contact.getContracts().size() > 1) {
			showContracts(contact);
		}
	}


	/**
	 * Lists the contracts as "Contract: <number>" in a single-choice dialog. The tapped index
	 * picks the same entry from finalList, and the cancel button only closes the dialog.
	 */
	private void showContracts(final ContactItem contact){
        // build a list for the single-choice selection dialog
        List<ContactContract> list = new ArrayList<ContactContract>();
        for(ContactContract contactContract : contact.getContracts()){
            list.add(contactContract);
        }
        if (list.size() > 1){
            // convert the list to array as required by the dialog
            CharSequence[] colorArray = new CharSequence[list.size()];
            int i = 0;
            for(ContactContract cc : list){
                colorArray[i] = "Contract: " + cc.getContractNumber();
                i++;
            }

			final List<ContactContract> finalList = list;
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setCancelable(true);
            dialog.setSingleChoiceItems(colorArray, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
					prepareCoworkerMessagePopup(finalList.get(i).getContractID(), contact.getTitle());
                }
            });

            dialog.setPositiveButton(R.string.nav_cancel, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {}
            });

            AlertDialog alert = dialog.create();
            alert.show();
        }
	}

	/**
	 * The contract id is sent both as receiver_id and as employeecontract_id, with today as
	 * validFrom and validTo.
	 */
	private void prepareCoworkerMessagePopup(int contractId, String summary) {
		Intent i = new Intent(frmCommunication.this, MessagePopup.class);
		i.putExtra("receiver_id", contractId);
		i.putExtra("receiver", summary);
		i.putExtra("message_type", 5);
		i.putExtra("typeMnemonic", "E2E");
		i.putExtra("validFrom", DateTime.CurrentDate());
		i.putExtra("validTo", DateTime.CurrentDate());
		i.putExtra("employeecontract_id", contractId);
		startActivityForResult(i, 0);
	}

	/**
	 * A message saved from MessagePopup (request code 0, RESULT_OK) triggers a toast and a reload
	 * of the current messages.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 0){
			if(resultCode == RESULT_OK){
				Toast.makeText(frmCommunication.this, R.string.communication_message_saved, Toast.LENGTH_LONG).show();
				ViewCurrent();
			}
		}	
	}
	
	/** Hides The SoftInput From Search TextField */
	private void HideSoftInputFromSearchField() {
		// ** Force Hide Soft Keyboard 
		inputMethodManager.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
	}

	/**
	 * When a key event is present, its key code replaces the action, so the same three codes are
	 * tested for keys and for editor actions. Down and repeated-key events are consumed without
	 * searching; the key-up event, or an editor action without an event, runs the search. For
	 * example, pressing the key fires down (consumed) and then up (search).
	 */
	public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
		if (textView == this.inputField) {
			if (keyEvent != null) {
				action = keyEvent.getKeyCode();
			}
			if (action == 5 || action == 6 || action == 66) {
				if (keyEvent != null && keyEvent.getAction() != KeyEvent.ACTION_UP) {
					if (keyEvent.getAction() == KeyEvent.ACTION_DOWN || keyEvent.getAction() == KeyEvent.ACTION_MULTIPLE) return true;
				}
				else {
					// Marks a new search so updateListScroll zeroes the totals and onScroll waits
					// until the first page has arrived.
					isNewSearch = true;
					// get new criteria for contact search from search box
					if (this.inputField != null) {
						this.searchCriteria = this.inputField.getText().toString();
					}
					HideSoftInputFromSearchField();
					showNumbers();
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * When MenuButtonHelper says a menu button is needed, ButtonMenu opens the popup menu;
	 * otherwise it is hidden and the reference button is realigned.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void HideShowMenu() {
		if(MenuButtonHelper.NeedsMenuButton(this)) {
			findViewById(R.id.ButtonMenu).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ShowPopupMenuFromMenu(view);
				}
			});
		}
		else {
			findViewById(R.id.ButtonMenu).setVisibility(View.GONE);
			MenuButtonHelper.AlignRightButton(findViewById(R.id.ButtonReference));
		}
	}
	/**
	 * The popup is filled by CreateMenu and its clicks go to onOptionsItemSelected, so the popup
	 * and the options menu offer the same items and behave the same.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void ShowPopupMenuFromMenu(View view){
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			PopupMenu popup = new PopupMenu(this, view);
			Menu menu = popup.getMenu();
			CreateMenu(menu);
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
				return onOptionsItemSelected(item);
				}
			});
			popup.show();
		}
	}

	// options menu
	private Menu CreateMenu(Menu menu){
		// The menu is cleared first because onPrepareOptionsMenu rebuilds it each time it opens.
		// For example, the messages view with the MANAGER filter, both rights and seeAsOne false
		// gets the time and expense items. The contacts view gets only the planned filter toggle.
		menu.clear();

		switch(view_type){
			case VIEW_CURRENT:
				menu.add(0, MENU_NEWMESSAGEAPP, 1, R.string.communication_add_appointment).setIcon(R.drawable.add_appointment);
				break;
			case VIEW_MESSAGES:
				if(this.messageRequestType == VIEW_ALL || this.messageRequestType == VIEW_PLANNER){
					menu.add(0, MENU_NEWMESSAGEAPP, 1, R.string.communication_add_appointment).setIcon(R.drawable.add_appointment);
					
				}
				break;
		}
		switch(view_type){
			case VIEW_CURRENT:
				menu.add(0, MENU_NEWMESSAGEPLANNER, 1, R.string.communication_add_planner).setIcon(R.drawable.add_day);
				break;
			case VIEW_MESSAGES:
				if(this.messageRequestType == VIEW_ALL || this.messageRequestType == VIEW_PLANNER){
					menu.add(0, MENU_NEWMESSAGEPLANNER, 1, R.string.communication_add_planner).setIcon(R.drawable.add_day);
				}
				break;
		}

		if(allowMessageTime){
			switch(view_type){
			case VIEW_CURRENT:
				// seeAsOne picks the label; the item id and icon stay the same.
				menu.add(0, MENU_NEWMESSAGEMANAGER, 1, seeAsOne ? R.string.communication_add_manager : R.string.communication_add_time).setIcon(R.drawable.add_time);
				break;
			case VIEW_MESSAGES:
				if(this.messageRequestType == VIEW_ALL || this.messageRequestType == VIEW_MANAGER){
					menu.add(0, MENU_NEWMESSAGEMANAGER, 1, seeAsOne ? R.string.communication_add_manager : R.string.communication_add_time).setIcon(R.drawable.add_time);
				}
				break;
			}
		}
		// The expense item never appears while seeAsOne is set.
		if(allowMessageCost && !seeAsOne){
			switch(view_type){
			case VIEW_CURRENT:
				menu.add(0, MENU_NEWMESSAGEEXPENSE, 1, R.string.communication_add_expense).setIcon(R.drawable.add_cost);
				break;
			case VIEW_MESSAGES:
				if(this.messageRequestType == VIEW_ALL || this.messageRequestType == VIEW_MANAGER){
					menu.add(0, MENU_NEWMESSAGEEXPENSE, 1, R.string.communication_add_expense).setIcon(R.drawable.add_cost);
				}
				break;
			}
		}
		if (view_type == VIEW_NUMBERS) {
			    menu.add(0, FILTER_PLANNED, 1, showPlanned ? R.string.communication_filter_none : R.string.communication_filter_planned).setIcon(
					showPlanned ? R.drawable.filter_off_schedule : R.drawable.filter_on_schedule);
			}
		return menu;
	}

	/**
	 * Returning false when no item was added keeps an empty menu from being shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu = CreateMenu(menu);
		return menu.size() > 0;
	}

	/**
	 * Every compose item opens MessagePopup with request code 0, so a saved message is handled in
	 * onActivityResult.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_NEWMESSAGEAPP:
		{
			Intent i = new Intent(this, MessagePopup.class);
			i.putExtra("message_type", 1);
			i.putExtra("validFrom", this.date);
			i.putExtra("typeMnemonic", "E2P");
			// The appointment extras are passed only when this screen was opened for an
			// appointment.
			if (appointment_id > 0) {
				i.putExtra("appointment_id", this.appointment_id);
				i.putExtra("internalitem_id", this.internalitem_id);
			}
			startActivityForResult(i, 0);
			break;
		}
		case MENU_NEWMESSAGEMANAGER:
		{
			Intent i = new Intent(this, MessagePopup.class);
			// Manager and expense messages start from the week start of date instead of date
			// itself.
			i.putExtra("validFrom", PeriodUtils.DateUtils.GetWeekStartDate(this.date));
			i.putExtra("message_type", seeAsOne ? 6 : 3);
			i.putExtra("typeMnemonic", "E2Mt");
			startActivityForResult(i, 0);
			break;
		}
		case MENU_NEWMESSAGEPLANNER:
		{
			Intent i = new Intent(this, MessagePopup.class);
			i.putExtra("message_type", 2);
			i.putExtra("typeMnemonic", "E2P");
			i.putExtra("validFrom", this.date);
			startActivityForResult(i, 0);
			break;
		}
		case MENU_NEWMESSAGEEXPENSE:
		{
			Intent i = new Intent(this, MessagePopup.class);
			i.putExtra("validFrom", PeriodUtils.DateUtils.GetWeekStartDate(this.date));
			i.putExtra("message_type", 4);
			i.putExtra("typeMnemonic", "E2Mc");
			startActivityForResult(i, 0);
			break;
		}
		case FILTER_PLANNED:
		{
			// Flips the filter and reruns the contact search with the new flag; CreateMenu shows
			// the opposite label next time.
			showPlanned = !showPlanned;
		    showNumbers();
			break;
		}
		}
		return true;
	}

	@Override
	public ArrayList<IListViewItem> GetListViewCollection() {
		return null;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		
	}
}
