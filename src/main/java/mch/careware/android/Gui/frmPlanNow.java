package mch.careware.android.Gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mch.careware.android.Adapter.ConfigAdapter;
import mch.careware.android.Adapter.ListAdapter.CheckBoxListAdapter;
import mch.careware.android.Adapter.ListAdapter.ServiceScheduleMomentResourceListAdapter;
import mch.careware.android.Adapter.UserScopeAdapter;
import mch.careware.android.Classes.AgendaPlanResult;
import mch.careware.android.Classes.ClientProduct;
import mch.careware.android.Classes.ServiceScheduleMomentResource;
import mch.careware.android.Classes.Zop;
import mch.careware.android.Classes.ZopProduct;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Entities.Comparator.ServiceScheduleMomentResourceViewModelComparator;
import mch.careware.android.Entities.Gui.CheckBoxItem;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.ApiHelper;
import mch.careware.android.Utils.ApiLevel;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.ServiceScheduleMomentResourceHelper;
import mch.careware.android.Utils.StatusBarUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.Utils.UserPreferenceUtils;
import mch.careware.android.ViewModels.ServiceScheduleMomentResourceViewModel;
import mch.careware.android.WCF.CommunicationOfflineException;

/**
 * The Class frmPlanNow allows a single product to be directly selected and with
 * a second click added to the association board.
 * 
 */

public class frmPlanNow extends Activity implements View.OnClickListener, DialogInterface.OnClickListener
{	
	/** The request code of the details activity */
	private static final int ACTION_DETAILS = 0;
	
	/** The ID of the details context menu item */
	private static final int MENU_DETAILS = Menu.FIRST + 0;
	
	/** Defines if the filter for competences has been checked or not */
	private boolean isAppointmentRegistrationFilterChecked;
	
	/** Defines if the filter for service schedules has been checked or not */
	private boolean isServiceScheduleFilterChecked;

	/** The filter for products toggle button. */
	private ToggleButton competenceToggle;
	
	/** The filter for service schedules toggle button. */
	private ToggleButton serviceScheduleToggle;

	/** The selected row. */
	private Integer selectedRow;
	
	/** The header textview */
	private TextView header;
	
	/** The product list. */
	private ListView zopProductList;
	
	/** The center view in which the list lies */
	private RelativeLayout centerView;
	
	/** The text displaying if there are no plannable products */
	private TextView noProductsText;
	
	/** The list of service schedule moments  */
	private List<ServiceScheduleMomentResourceViewModel> serviceScheduleMoments = new ArrayList<ServiceScheduleMomentResourceViewModel>();
	
	/** The list of selected service schedule moments  */
	private List<ServiceScheduleMomentResourceViewModel> selectedMoments = new ArrayList<ServiceScheduleMomentResourceViewModel>();
	
	/** The selected products. */
	private List<ZopProduct> selectedProducts = new ArrayList<ZopProduct>();
	
	/** The competences of the selected products. */
	private String selectedClientProductCompetences;
	
	/** The client id. */
	private int clientId;
	
	/** The cancel button */
	private Button cancelButton;
	
	/** The plan button */
	private Button planButton;
	
	/** The employeecontract ID. */
	private int employeeContractId;
	
	/** The team ID. */
	private int teamId;
	
    /** The SearchTerm value for searching by resource externalid. */
    private String searchTerm;

	/** The list of ZopProducts. */
	private List<ZopProduct> clientProducts = new ArrayList<ZopProduct>();
	
	/** The list of client's products. */
	private List<CheckBoxItem> clientAppProducts = new ArrayList<CheckBoxItem>();
	
	/** The list of client's products with the contract competences filtered. */
	private List<CheckBoxItem> clientAppProductsFiltered = new ArrayList<CheckBoxItem>();
	
	/** The list of client's products adapter **/
	private CheckBoxListAdapter zopproductListAdapter;
	
	/** The list of service schedule moments adapter **/
	private ServiceScheduleMomentResourceListAdapter serviceScheduleMomentresourceListAdapter;
	
	/** The string of resources to plan. */
	private String resourceListString;
	
	/** The string of recorded activities. */
	private String recordedActivityListString;
	
	/** The string of activities to recall. */
	private String activityListString;
	
	/** Alerts the user on problems. */
	private AlertDialog alertDialog;
	
	/** Whether the user already visited this form. */
	private boolean loadedBefore;
	
	/** Whether the user is just starting to register. */
	private boolean startRegistration;
	
	/** The progress dialog for loading products. */
	private ProgressDialog loadingProgressDialog;
	
	/** The user's current claim. */
	private String currentClaim;
	
	/** The DB setting whether the reference number is shown or not. */
	private Boolean showReferenceNumber;	
	
	// ----------------------------------------------------------------------
	// Override Methods
	// ----------------------------------------------------------------------
	
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
		// The window feature must be requested before setContentView, which runs later in
		// CreateView; requesting it after the content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	super.onCreate(savedInstanceState);
    	
    	// When the helper reports a killed and restored process, setup stops here, so no view,
    	// user context or bundle values are set.
    	if (SavedInstanceHelper.AppWasKilled(this, savedInstanceState)) 
    		return;
    	
    	// The user context must be read before CreateView, because InitializeServiceScheduleFilter
    	// looks up the stored filter choice by currentClaim.
    	ReadUserContext();
    	CreateView();
    	ReadBundle();
    	// This becomes the start of the planned appointment in PlanAppointmentTask.
    	startTime = DateTime.CurrentDateTime();
    }
    
    /**
     * Reads the bundle.
     */
    private void ReadBundle()
    {
    	Bundle extras = getIntent().getExtras();
    	if (extras == null)
    		return;
    	// A missing client id defaults to 0, which onResume treats as a reason to close the form.
    	clientId = extras.getInt("clientId", 0);
    	startRegistration = extras.getBoolean("startRegistration", false);
    	// A null search term disables automatic planning by external id.
    	searchTerm = extras.getString("searchTerm", null);
    }
    
    /**
     * Creates the view.
     */
    private void CreateView()
    {
    	setContentView(R.layout.frmplannow);
    	AppSwitchProtectionUtils.Protect(this);
    	StatusBarUtils.EnsureStatusBarColor(this);
    	LoadElements();
    	ClearHeader();
    	RegisterEvents();
    	CreateDialogs();
    	// Runs after LoadElements, which finds the toggle, and after ReadUserContext, which sets
    	// currentClaim.
    	InitializeServiceScheduleFilter();
    }
    
	/**
	 * Load the form's items.
	 */
	private void LoadElements()
	{
		cancelButton = (Button) findViewById(R.id.btnCancel);
		planButton = (Button) findViewById(R.id.btnContinue);
		header = (TextView) findViewById(R.id.headerText);
		zopProductList = (ListView) findViewById(R.id.listViewZopproducts);
		noProductsText = (TextView) findViewById(R.id.textViewNoPlannableProducts);
		centerView = (RelativeLayout) findViewById(R.id.addCenter);
		competenceToggle = (ToggleButton)findViewById(R.id.competenceFilterAppointmentToggle); 
		// The competence filter always starts unchecked, unlike the service schedule filter, which
		// is restored per user.
		competenceToggle.setChecked(false);
		serviceScheduleToggle = (ToggleButton)findViewById(R.id.serviceSchedulesFilterAppointmentToggle); 
	}
	
	/**
	 * Create the used dialogs.
	 */
	private void CreateDialogs()
	{
    	loadingProgressDialog = new ProgressDialog(this);
		loadingProgressDialog.setCancelable(false);
		loadingProgressDialog.setCanceledOnTouchOutside(false);
    	loadingProgressDialog.setTitle(R.string.process_moment);
    	    	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle(R.string.attention);
		// This activity is the listener, so pressing OK closes the form through
		// onClick(DialogInterface, int).
		builder.setPositiveButton(R.string.ok, this);
		alertDialog = builder.create();
	}
			
	/**
	 * Registers all the events for the controls.
	 */
	private void RegisterEvents()
	{
		cancelButton.setOnClickListener(this);
		planButton.setOnClickListener(this);
		competenceToggle.setOnClickListener(this);
		serviceScheduleToggle.setOnClickListener(this);
	}
	
	/**
	 * Initialize the service schedule filter.
	 */
	private void InitializeServiceScheduleFilter()
	{
		if (serviceScheduleToggle == null) return;
		
		// When moments are unsupported, the toggle is hidden and isServiceScheduleFilterChecked
		// stays false, so only products are listed.
		serviceScheduleToggle.setVisibility(CanFilterOnServiceSchedules() ? View.VISIBLE : View.GONE);
		if (!CanFilterOnServiceSchedules()) return;
		
		// The choice is stored per claim, so each user keeps their own setting; it is written in
		// ToggleFilterServiceSchedules.
		boolean filterChecked = UserPreferenceUtils.GetBooleanValue("FILTER_SERVICESCHEDULES", currentClaim);
		serviceScheduleToggle.setChecked(filterChecked);
		isServiceScheduleFilterChecked = filterChecked;
	}

	/**
	 * Clears the header label.
	 */
	private void ClearHeader() {
		SetHeader("");
	}
	
	/**
	 * Sets the header label text
	 * 
	 * @param text
	 *            The header label text.
	 */
	private void SetHeader(String text) {
		header.setText(text);
	}
	
	/**
	 * Read information of current user and contract.
	 */
	private void ReadUserContext()
	{
		// The contract and team ids are sent with every plan request from this form.
		employeeContractId = ((Global)this.getApplicationContext()).getEmployee().getCurrentContract().getID();
		teamId = ((Global)this.getApplicationContext()).getEmployee().getCurrentContract().getCurrentTeamID();
    	currentClaim = ((Global)this.getApplicationContext()).getCurrentUser().getClaimIdentifier();
	}
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newconfig)
	{
		super.onConfigurationChanged(newconfig);
		// The locale is reapplied because a configuration change can reset it.
		LocaleUtils.updateLocale(this);
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		// The base context is wrapped with the app locale before anything resolves resources.
		super.attachBaseContext(LocaleUtils.updateLocale(base));
	}	
    
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
    @Override
	public void onResume()
    {
    	// onResume also runs on every return from the details screen. loadedBefore makes the
    	// product load and the next-step decision happen only once.
    	if (loadedBefore)
    	{
    		super.onResume();
    		return;
    	}
    	loadedBefore = true;
    	
    	if (clientId == 0)
    	{
    		finish();
    	}
    	
    	StartLoadingProducts();

    	super.onResume();
    }
    
	/**
	 * Starts the thread for loading all of the client's products.
	 */
	private void StartLoadingProducts()
	{
		LoadProductsTask task = new LoadProductsTask();
		task.SetClientId(clientId);
		task.execute();		
	}

    // ----------------------------------------------------------------------
	// Events
	// ----------------------------------------------------------------------

    @Override
    public void onClick(View v)
    {
    	switch (v.getId())
    	{
    	case R.id.btnContinue:
    		// With null, DetermineSelection takes a lone product or moment, or else the checked
    		// rows. An empty result means nothing was chosen.
    		DetermineSelection(null);
			if (resourceListString != null && !resourceListString.isEmpty())
			{
				DetermineIfEmployeeIsCompetent();
			}
			break;
    	case R.id.competenceFilterAppointmentToggle:
    		ToggleFilterProducts();
    		break;
    	case R.id.serviceSchedulesFilterAppointmentToggle:
    		ToggleFilterServiceSchedules();
    		break;
    	case R.id.btnCancel: 
    		finish(); 
    		break;
    	}
    }
    
	/**
	 * Occurs when an OK Dialog is clicked.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Only the shared alertDialog closes the activity. The other dialogs have their own
		// listeners or none.
		if (dialog == alertDialog)
		{
			alertDialog.dismiss();
			finish();
		}
		
	}
    
	/**
	 * Toggle the filter of the products.
	 */
	private void ToggleFilterProducts()
	{
        // The toggle has already changed state when the click arrives, so isChecked is the new
        // value.
        isAppointmentRegistrationFilterChecked = competenceToggle.isChecked();
		UpdateLists();
	}
	
	/**
	 * Toggle the filter of the service schedules and store the choice.
	 */
	private void ToggleFilterServiceSchedules()
	{
		isServiceScheduleFilterChecked = serviceScheduleToggle.isChecked();        
		UserPreferenceUtils.StoreBooleanValue("FILTER_SERVICESCHEDULES", currentClaim, isServiceScheduleFilterChecked);
		UpdateLists();
	}
    
    /**
     * Determines if the selected competences match the employees contract competences.
     */
	private void DetermineIfEmployeeIsCompetent()
	{
		// On a competence mismatch the user may still plan by answering yes. No only closes the
		// dialog and keeps the list open.
		if (!CheckOwnContractCompetences())
		{
			// This local builder shadows the alertDialog field, so its buttons do not close the
			// activity.
			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setTitle(R.string.attention);
			alertDialog.setMessage(getString(R.string.planappointment_mismatch_competences_self));
			alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {										
					new PlanAppointmentTask().execute();
				}
			});
			alertDialog.setNegativeButton(R.string.no, null); 												
			alertDialog.show();  
		}
		else
		{
			new PlanAppointmentTask().execute();
		}
	}

	/**
	 * Updates the data list with all the client's products.
	 */
	private void UpdateZopproducts()
	{
		List<CheckBoxItem> products = clientAppProducts;
		if (isAppointmentRegistrationFilterChecked)
		{
			products = clientAppProductsFiltered;
		}
		
		zopproductListAdapter = new CheckBoxListAdapter(this, products);		
		zopProductList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		zopProductList.setAdapter(zopproductListAdapter);
		
		// Product rows have no details menu. onCreateContextMenu indexes serviceScheduleMoments,
		// which only matches the moment list.
		unregisterForContextMenu(zopProductList);
		ShowHideNoZopproducts(products.size());
	}
	
	/**
	 * Updates the data list with all the client's serviceschedule moments.
	 */
	private void UpdateServiceScheduleMomentsTable()
	{		
		serviceScheduleMomentresourceListAdapter = new ServiceScheduleMomentResourceListAdapter(this, serviceScheduleMoments);		
		zopProductList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		zopProductList.setAdapter(serviceScheduleMomentresourceListAdapter);
		
		// The context menu is registered only while moments are shown, because it reads
		// serviceScheduleMoments by position.
		registerForContextMenu(zopProductList);
		ShowHideNoZopproducts(serviceScheduleMoments.size());
	}
	
	//******************************
	// Menu
	//******************************
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
    	switch (v.getId())
    	{
    	case R.id.listViewZopproducts:
    		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    		// The position is valid only while the moment adapter is shown, since it indexes
    		// serviceScheduleMoments.
    		ServiceScheduleMomentResourceViewModel moment = serviceScheduleMoments.get(info.position);
    		// The position is kept so the row can be checked after the details screen returns OK.
    		selectedRow = info.position;
    		menu.setHeaderTitle(moment.getTitle());
            menu.add(0, MENU_DETAILS, 1, R.string.serviceschedule_details);
    		break;
    	}	
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
    	ServiceScheduleMomentResourceViewModel moment = serviceScheduleMoments.get(selectedRow);
    	switch (item.getItemId()) 
    	{
    	case MENU_DETAILS:
    		// The moment is handed over through a static field rather than intent extras.
    		frmServiceScheduleDetails.serviceScheduleMomentResource = moment;
    		Intent intent = new Intent(this, frmServiceScheduleDetails.class);
    		startActivityForResult(intent, ACTION_DETAILS);
    	}

    	return true;
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		boolean requestedDetails = (requestCode == ACTION_DETAILS);
		if (requestedDetails)
		{
			boolean requestWasOk;
			requestWasOk = (resultCode == RESULT_OK);
			SelectOnResult(requestWasOk);
		}
	}
	
	/**
	 * Selects the serviceschedulemoment which was pressed to visit the activity.
	 * 
	 * @param requestWasOk
	 */
	private void SelectOnResult(boolean requestWasOk)
	{
		// A cancelled details screen forgets the row but leaves any existing check as it was.
		if (requestWasOk && selectedRow != null)
		{
			zopProductList.setItemChecked(selectedRow, true);
		}
		else
		{
			selectedRow = null;
		}
	}
	
	//******************************
	// Logic
	//******************************
	
	/**
	 * Shows the no zopproducts label if need be.
	 */
	private void ShowHideNoZopproducts(int productsLength)
	{
		int visibilty = (productsLength > 0) ? View.GONE : View.VISIBLE;
		noProductsText.setVisibility(visibilty);
	}
    
	/**
	 * Decides what kind of user interaction we can expect.
	 */
	private void DecideNextStep()
	{
		// The decision order is fixed: a single search-term match plans at once, then the no-items
		// alert, then a lone product plans at once, and otherwise the user chooses.
		ServiceScheduleMomentResourceViewModel matchedMoment = GetMatchedServiceScheduleMoment();
		if (matchedMoment != null)
		{
			// We have a moment directly connected to the search term
			// Plan without user interaction
			SetHeader("");
			DetermineSelection(matchedMoment);
			new PlanAppointmentTask().execute();
		}
		else if ((clientAppProducts == null || clientAppProducts.size() == 0) && (serviceScheduleMoments == null || serviceScheduleMoments.size() == 0))
		{
			// No plannable products and no service schedule moments found
            alertDialog.setMessage(getString(R.string.plannow_no_products_found));
            alertDialog.show();
		}
		else if (clientAppProducts != null && clientAppProducts.size() == 1 && (serviceScheduleMoments == null || serviceScheduleMoments.size() == 0))
		{
			// Only one plannable product and no service schedule moments found
			// Plan directly
			SetHeader("");
			DetermineSelection(null);
			// An empty resource string means no resource was determined, so no plan is sent.
			if (resourceListString != null && !resourceListString.isEmpty())
			{
				new PlanAppointmentTask().execute();
			}
		}
		else
		{
			// Let user choose
			SetHeader(getString(R.string.add_subheader_choose_resource_za_plan));
			// Only this branch makes the list and the plan button visible.
			centerView.setVisibility(View.VISIBLE);
			planButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Get the single matched service schedule moment, if any.
	 */
	private ServiceScheduleMomentResourceViewModel GetMatchedServiceScheduleMoment()
	{
    	// Returns null when moments are unsupported, none are loaded, or there is no search term,
    	// so automatic planning never happens in those cases.
    	if (!CanFilterOnServiceSchedules() || serviceScheduleMoments == null || serviceScheduleMoments.size() == 0 || StringUtils.IsNullOrWhiteSpace(searchTerm))
			return null;
    	
    	List<ServiceScheduleMomentResourceViewModel> matchedMoments = new ArrayList<ServiceScheduleMomentResourceViewModel>();
		for (ServiceScheduleMomentResourceViewModel serviceScheduleMoment : serviceScheduleMoments)
		{
			if (StringUtils.IsNullOrWhiteSpace(serviceScheduleMoment.getResource().getExternalId())) continue;
			// Ids are compared trimmed and case-insensitively. For example, " ab12 " matches
			// "AB12".
			if (!serviceScheduleMoment.getResource().getExternalId().trim().equalsIgnoreCase(searchTerm.trim())) continue;
			matchedMoments.add(serviceScheduleMoment);
		}
		
		// Two or more matches count as no match, so the user must choose.
		if (matchedMoments.size() == 1)
			return matchedMoments.get(0);
		
		else
			return null;
	}
    
	/**
	 * Return with success.
	 */
    private void ReturnWithSuccess()
    {
    	setResult(RESULT_OK);
    	Toast.makeText(this, R.string.planappointment_plan_succeed_self, Toast.LENGTH_LONG).show();
		finish();
    }
    
	/**
   	 * The time the employee started this appointment.
   	 */
    private DateTime startTime;
    
    /** The asynchronous task for planning (and starting) the appointment. */
    private class PlanAppointmentTask extends AsyncTask<Integer, Integer, Integer>
    {
    	/** The planResult of the task. */
    	private AgendaPlanResult planResult;
    	
    	/** The load progress dialog. */
    	private ProgressDialog loadProgress;
    	
    	/*
    	 * (non-Javadoc)
    	 * @see android.os.AsyncTask#onPreExecute()
    	 */
		@Override
		public void onPreExecute()
		{
			loadProgress = new ProgressDialog(frmPlanNow.this);
			loadProgress.setTitle(R.string.process_moment);
			
			if (startRegistration)
				loadProgress.setMessage(getString(R.string.plannow_save_plan_and_start));
			else
				loadProgress.setMessage(getString(R.string.plannow_save_plan));
			
			// The planning dialog cannot be cancelled, so the user waits for the server result.
			loadProgress.setCancelable(false);
			loadProgress.show();
		}
		
		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Integer doInBackground(Integer... params)
		{
			try
			{
				// Determine start- and endtime
				DateTime startDate = DateTime.Today();
				DateTime start = startTime;
				// The appointment lasts resourceCount minutes from the moment this form was
				// opened. For example, three checked entries give an end three minutes after
				// startTime. A direct match or a single item gives one minute.
				DateTime end = DateTime.AddMinutes(start, resourceCount);
				// The selection is recomputed just before sending, so an exact search-term match
				// always takes precedence over whatever rows are checked.
				ServiceScheduleMomentResourceViewModel matchedMoment = GetMatchedServiceScheduleMoment();
				DetermineSelection(matchedMoment);
				
				// Plan and show on board
				planResult = CommunicationFactory.getOnOffLineInstance((Global)getApplicationContext()).PlanAndStartAppointment(
					employeeContractId, startDate, start, end, false, employeeContractId, null,
					resourceListString, activityListString, "", true, 
					startRegistration, teamId, recordedActivityListString);	
			}
			catch (Exception e)
			{
			}			
			// Any exception above leaves planResult null, and onPostExecute reports that as the
			// offline message.
			return null;
		}
		
		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(Result)
		 */
		@Override
		public void onPostExecute(Integer result)
		{
			loadProgress.dismiss();
			
			if (planResult == null)
			{
	        	Toast.makeText(frmPlanNow.this, getString(R.string.wcf_offline), Toast.LENGTH_LONG).show();
	        	return;
			}
			
			// Success requires a result code of exactly "OK", case-sensitive. A null or blank code
			// also counts as a failure.
			boolean somethingWentWrong = !(!StringUtils.IsNullOrWhiteSpace(planResult.getResultCodePlan()) && planResult.getResultCodePlan().equals("OK"));
			if (!somethingWentWrong)
			{
				frmPlanNow.this.ReturnWithSuccess();
				return;
			}
			
			// Something went wrong, build message
			AlertDialog.Builder adb = new AlertDialog.Builder(frmPlanNow.this);			
			// Known result codes map to specific messages. Any other code is shown raw after the
			// generic error text.
			if (planResult.getResultCodePlan().equals("CLIENT_OUT_OF_CARE"))
				adb.setMessage(getString(R.string.planappointment_plan_error_outofcare));
			else if (planResult.getResultCodePlan().equals("NO_MATCH_PLANBORDVIEW_ID"))
				adb.setMessage(getString(R.string.planappointment_plan_error_noplanbordview));
			else if (planResult.getResultCodePlan().equals("NO_FREE_SPACE"))
				adb.setMessage(getString(R.string.planappointment_plan_error_nofreespace));
			else if (planResult.getResultCodePlan().equals("VIEWCOLUMN_CREATION_FAILED"))
				adb.setMessage(getString(R.string.planappointment_plan_error_viewcolumncreationfailed));
			else if (planResult.getResultCodePlan().equals("INSERT_APPOINTMENT_FAILED"))
				adb.setMessage(getString(R.string.planappointment_plan_error_insertappfailed));
			else if (planResult.getResultCodePlan().equals("INSERT_OPN_FAILED"))
				adb.setMessage(getString(R.string.planappointment_plan_error_opnfailed));
			else if (planResult.getResultCodePlan().equals("RESOURCE_FAILED"))
				adb.setMessage(getString(R.string.planappointment_plan_error_resourcefailed));
			else if (planResult.getResultCodePlan().equals("RESOURCE_EC_FAILED"))
				adb.setMessage(getString(R.string.planappointment_plan_error_resourceecfailed));
			else if (planResult.getResultCodePlan().equals("VIEWCOLUMN_ATTACH_FAILED"))
				adb.setMessage(getString(R.string.planappointment_plan_error_viewcolumnattachfailed));
			else
				adb.setMessage(getString(R.string.planappointment_plan_error) + " " + planResult.getResultCodePlan());
			
			// A null listener just closes the dialog. The activity stays open so the user can
			// choose again.
			adb.setNeutralButton(R.string.ok, null);
			adb.setTitle(getString(R.string.attention));
			adb.show();
		}
    }

    /** The selected resource count. */
    private int resourceCount = 1;
    
	/**
	 * Determine the selected resource for the new or selected appointment.
	 * @param matchedMoment
	 */
	private void DetermineSelection(ServiceScheduleMomentResourceViewModel matchedMoment)
	{
		// Precedence: an explicit matched moment wins first, then a lone product with no moments,
		// then a lone moment with no products. Otherwise the checked rows are used.
		if (matchedMoment != null)
		{
 		   // Moments are planned by the resource's getId2, while products use the ZopProduct ID.
 		   resourceListString = Integer.toString(matchedMoment.getResource().getId2());
 		   activityListString = matchedMoment.getResource().getActivityIds();
 		   resourceCount = 1;
		}
		else if (clientProducts != null && clientProducts.size() == 1 && serviceScheduleMoments != null && serviceScheduleMoments.size() == 0)
		{
		   ZopProduct product = clientProducts.get(0);
		   resourceListString = Integer.toString(product.getID());
		   activityListString = product.getActivityIDs();
		   resourceCount = 1;
		}
		else if (clientProducts != null && clientProducts.size() == 0 && serviceScheduleMoments != null && serviceScheduleMoments.size() == 1)
		{
		   ServiceScheduleMomentResourceViewModel moment = serviceScheduleMoments.get(0);
		   resourceListString = Integer.toString(moment.getResource().getId2());
		   activityListString = moment.getResource().getActivityIds();
		   resourceCount = 1;
		}
		else
		{
		   GetSelectedResources();
		}
		
		// Runs after every branch, so the recorded activities always follow the final
		// activityListString.
		GetRecordedActivities();
	}
	
	/**
	 * Shows a toast.
	 * 
	 * @param message
	 *            the message
	 */
	private void ShowToast(final String message)
	{
		// Posted to the UI thread because GetSelectedResources also runs from
		// PlanAppointmentTask.doInBackground, where a toast cannot be shown directly.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				Toast.makeText(frmPlanNow.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Gets the selected resource for the new appointment.
	 */
	private void GetSelectedResources()
	{
		// The selection is reset first, so an empty or unreadable selection leaves
		// resourceListString null. Callers then skip planning.
		this.resourceListString = null;
		this.activityListString = null;
		this.selectedClientProductCompetences = null;
		resourceCount = 1;
		
		SparseBooleanArray checked = zopProductList.getCheckedItemPositions();
		
		if (checked == null) return;
		
		// Nothing is checked. A toast is shown and resourceListString stays null, so onClick and
		// DecideNextStep do not start planning.
		if (checked.size() == 0)
		{
			this.ShowToast(getString(R.string.nothing_selected_multiple));
			return;
		}
		
		// This counts the entries that are still checked, which drives the appointment length in
		// PlanAppointmentTask.
		int length = checked.size();
		resourceCount = 0;
		for (int i = 0; i < length; i++)
		{
			if (checked.valueAt(i))
				resourceCount++;
		}
		// The checked positions refer to whichever list is currently shown, so the branch must
		// follow the same flag that chose the adapter.
		if (isServiceScheduleFilterChecked)
		{
			GetSelectedMoments(checked, length);
		}
		else
		{
			GetSelectedZopproducts(checked, length);
		}
	}

	private void GetSelectedZopproducts(SparseBooleanArray checked, int length)
	{
		StringBuilder products = new StringBuilder();
		int position;
		selectedProducts = new ArrayList<ZopProduct>();
		List<CheckBoxItem> shownProducts = isAppointmentRegistrationFilterChecked ? clientAppProductsFiltered : clientAppProducts;
		for (int i = 0; i < length; i++)
		{
			// keyAt is the list position. valueAt is false for rows that were checked and then
			// unchecked again, and those rows are skipped.
			position = checked.keyAt(i);
			if (checked.valueAt(i))
			{
				if (products.length() > 0)
				{
					products.append(", ");
				}
				// The position refers to the shown list, so the product is looked up by its id.
				CheckBoxItem item = shownProducts.get(position);
				products.append(item.getId());
				for (ZopProduct zopProduct : clientProducts)
				{
					if (zopProduct.getID() == (int) item.getId())
					{
						selectedProducts.add(zopProduct);
						break;
					}
				}
			}
		}
		
		this.resourceListString = products.toString();
		
		List<Integer> activities = new ArrayList<Integer>();
		this.activityListString = "";
		this.selectedClientProductCompetences = "";
		Boolean isFirstLoop = true;
		for (ZopProduct product : selectedProducts)
		{
			if (product.getActivityIDs() != null)
			{
				// Activity ids are merged without duplicates, keeping first-seen order. Parts that
				// fail to parse, including ones with surrounding spaces, are silently dropped.
				String[] idStrings = product.getActivityIDs().split(",");
				for (int j = 0; j < idStrings.length; j++)
				{
					try
					{
						Integer id = Integer.parseInt(idStrings[j]);
						if (!activities.contains(id))
							activities.add(id);
					}
					catch (NumberFormatException e)
					{
					}
				}
			}
			
			if (product.getCompetenceIDs() != null)
			{
				// Competence strings are joined with ", ". For example, "1,2" and "3" give "1,2,
				// 3", which CheckOwnContractCompetences trims per part.
				if (!isFirstLoop)
				{
					selectedClientProductCompetences += ", ";
				}
				
				selectedClientProductCompetences += product.getCompetenceIDs();
				isFirstLoop = false;
			}
		}
		
		// Activity ids are joined with "," and no space. For example, ids 4 and 7 give "4,7".
		StringBuilder activitiesBuilder = new StringBuilder();
		for (Integer id : activities)
		{
			if (activitiesBuilder.length() > 0)
				activitiesBuilder.append(",");
			
			activitiesBuilder.append(id);
		}
		
		this.activityListString = activitiesBuilder.toString();
	}
	
	private void GetSelectedMoments(SparseBooleanArray checked, int length)
	{
		StringBuilder moments = new StringBuilder();
		selectedMoments = new ArrayList<ServiceScheduleMomentResourceViewModel>();
		for (int i = 0; i < length; i++)
		{
			int position = checked.keyAt(i);
			if (checked.valueAt(i))
			{
				if (moments.length() > 0)
				{
					moments.append(", ");
				}
				moments.append(serviceScheduleMoments.get(position).getResource().getId2());
				selectedMoments.add(serviceScheduleMoments.get(position));
			}
		}
		
		this.resourceListString = moments.toString();
		
		List<Integer> activities = new ArrayList<Integer>();
		this.activityListString = "";
		this.selectedClientProductCompetences = "";
		for (ServiceScheduleMomentResourceViewModel moment : selectedMoments)
		{
			if (moment.getResource().getActivityIds() != null)
			{
				String[] idStrings = moment.getResource().getActivityIds().split(",");
				for (int j = 0; j < idStrings.length; j++)
				{
					try
					{
						Integer id = Integer.parseInt(idStrings[j]);
						if (!activities.contains(id))
							activities.add(id);
					}
					catch (NumberFormatException e)
					{
					}
				}
			}
			
			if (!StringUtils.IsNullOrEmpty(moment.getResource().getCompetenceIds()))
			{
				// Unlike the product variant, the separator depends on whether anything was
				// already appended, so moments without competences add no empty part.
				if (selectedClientProductCompetences.length() > 0)
				{
					selectedClientProductCompetences += ", ";
				}
				
				selectedClientProductCompetences += moment.getResource().getCompetenceIds();
			}
		}
		
		StringBuilder activitiesBuilder = new StringBuilder();
		for (Integer id : activities)
		{
			if (activitiesBuilder.length() > 0)
				activitiesBuilder.append(",");
			
			activitiesBuilder.append(id);
		}
		
		this.activityListString = activitiesBuilder.toString();
	}
	
	private void GetRecordedActivities()
	{
		// When ConfigAdapter.RegisterAllActivities(true) returns true, the planned activities are
		// also sent as recorded activities; otherwise an empty string is sent.
		boolean caseC17IsValid = ConfigAdapter.RegisterAllActivities(true);
		if (caseC17IsValid)
			recordedActivityListString = activityListString;
		else
			recordedActivityListString = "";
	}
	
	/**
	 * Checks the if the employee has the same contract competences.
	 * 
     * @return True, if the employee has each of the corresponding products the contract competences, otherwise false.
	 */
	private boolean CheckOwnContractCompetences()
	{
		// No competences on the selection means there is nothing to check, and the employee counts
		// as competent.
		if (this.selectedClientProductCompetences == null || this.selectedClientProductCompetences.length() == 0)
		{
			return true;
		}
		
		Global global = (Global)getApplicationContext();
		List<Integer> competenceList = global.getEmployee().getCurrentContract().getCompetences();
		// Limit 0 drops trailing empty parts of the split.
		String[] competences = this.selectedClientProductCompetences.split(",", 0);
		for (String compentence : competences)
		{
			// The competences are joined with ", ", so the parts can carry spaces
			if (!competenceList.contains(Integer.parseInt(compentence.trim())))
			{
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Loads the service schedule moments for this client.
	 * @throws CommunicationOfflineException
	 */
	private void LoadServiceScheduleMoments() throws CommunicationOfflineException
	{				
		// A fresh list is assigned first, so a failed or offline load leaves no stale moments
		// behind.
		serviceScheduleMoments = new ArrayList<ServiceScheduleMomentResourceViewModel>();
		
		try
		{
			int employeeID =  ((Global)this.getApplicationContext()).getCurrentUser().getID();
			// The competence toggle also narrows which moments are loaded.
			List<ServiceScheduleMomentResource> moments = ServiceScheduleMomentResourceHelper.LoadServiceScheduleMoments(this, clientId, employeeID, DateTime.Today(), isAppointmentRegistrationFilterChecked);
			if (moments == null) return;
			
			// The setting is read once. Null means it has not been read yet.
			if (showReferenceNumber == null) showReferenceNumber = new ConfigAdapter().getConfigurationValueBoolean("C87");			
			for (ServiceScheduleMomentResource moment : moments)
			{
				serviceScheduleMoments.add(new ServiceScheduleMomentResourceViewModel(moment, this, showReferenceNumber, searchTerm));
			}
			
			// Positions in the shown list follow this sorted order, and the context menu and
			// selection rely on it.
			Collections.sort(serviceScheduleMoments, new ServiceScheduleMomentResourceViewModelComparator());
		}
		catch (CommunicationOfflineException e)
		{			
			throw e;
		}			
	}
	
	/**
	 * Updates both lists
	 */
	private void UpdateLists()
	{
		// The empty-list text is set first, so it always names the kind of list being shown.
		UpdateNoItemsText(isServiceScheduleFilterChecked);
		if (isServiceScheduleFilterChecked)
		{
			// Moments are reloaded from the source on every toggle, while products are rebuilt
			// from the lists already loaded.
			new LoadServiceSchedulesTask().execute();
		}
		else
		{
			UpdateZopproducts();
		}
	}
	
	/**
	 * Updates the text which denotes that there are no items.
	 * @param isServiceScheduleFilterChecked
	 */
	private void UpdateNoItemsText(boolean isServiceScheduleFilterChecked)
	{
		if (!isServiceScheduleFilterChecked)
			noProductsText.setText(R.string.clients_no_products_plan);
		else
			noProductsText.setText(R.string.add_appointment_serviceschedules_none);
	}
	
	/**
	 * @return Whether the service schedule moments are supported
	 */
	private boolean CanFilterOnServiceSchedules()
	{
		return ApiHelper.HasApiLevel(ApiLevel.ServiceScheduleMoments);
	}
    
     /** The asynchronous task for loading all products. */
	private class LoadProductsTask extends AsyncTask<Integer, String, Integer> implements DialogInterface.OnCancelListener
	{
    	/** The load progress dialog. */
    	private ProgressDialog loadProgress;
    	
    	/** The client id. */
    	private int _clientId;
    	
    	/**
    	 * Sets the client id.
    	 * @param value The client id
    	 */
    	public void SetClientId(int value)
    	{
    		_clientId = value;
    	}
    	
    	/*
    	 * (non-Javadoc)
    	 * @see android.os.AsyncTask#onPreExecute()
    	 */
		@Override
		public void onPreExecute()
		{
			loadProgress = new ProgressDialog(frmPlanNow.this);
			loadProgress.setTitle(R.string.process_moment);
			loadProgress.setMessage(getString(R.string.plannow_retrieve_products));
			loadProgress.setCancelable(true);
			// Cancelling the dialog cancels the task and interrupts the background load.
			loadProgress.setOnCancelListener(this);
			loadProgress.show();
		}

		@Override
		public void onCancel(DialogInterface dialog)
		{
			cancel(true);			
		}
		
		@Override
		protected void onProgressUpdate(String... values)
		{
			super.onProgressUpdate(values);
			
			// The marker is compared by reference, not with equals. This only matches because
			// doInBackground passes the same "offline" literal. A marker built at runtime would be
			// shown as a progress message instead of the toast.
			if (values[0] == "offline")
	        	Toast.makeText(frmPlanNow.this, R.string.load_offline, Toast.LENGTH_LONG).show();

			else
				loadProgress.setMessage(values[0]);
		}
		
		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Integer doInBackground(Integer... params)
		{
			if (clientAppProducts != null)
			{
				clientAppProducts.clear();
			}
			
			if (clientAppProductsFiltered != null)
			{
				clientAppProductsFiltered.clear();
			}
			
			clientAppProductsFiltered = new ArrayList<CheckBoxItem>();
			
			// Which teams can the employee see
    		int EmployeeId = ((Global)frmPlanNow.this.getApplicationContext()).getCurrentUser().getID();
    		// Only zops whose team is in the scope returned for this reference code are listed.
    		String referenceCode = "2A.2.1";
    		List<Integer> scopeTeamIDs = UserScopeAdapter.GetScopeTeams(frmPlanNow.this, EmployeeId, referenceCode);
    		
    		List<Integer> competences = Global.getGlobalApplicationContext().getEmployee().getCurrentContract().getCompetences();
    		
			try
			{
				List<Zop> zops;
				ClientProduct clientProduct;
				String title;
				
				// Retrieve the client's products
				DateTime withDate = DateTime.Today();
				zops = CommunicationFactory.getOnOffLineInstance((Global)getApplicationContext()).RetrieveClientZopProducts(withDate, _clientId);
				for (Zop zop : zops)
				{
					if (!scopeTeamIDs.contains(zop.getTeamID()))
						continue;
					
					for (ZopProduct zopproduct : zop.getZopProducts())
					{
						boolean canAdd = true;
						// A product goes into the filtered list only if every competence it needs
						// is in the contract. An empty contract list or a product without
						// competences always passes.
						if (competences.size() > 0 && zopproduct.getCompetenceIDs() != null)
						{
							String[] productCompetences = zopproduct.getCompetenceIDs().split(",");
							for (String productCompetence : productCompetences)
							{
								if (!competences.contains(Integer.parseInt(productCompetence)))
									canAdd = false;
							}							
						}
						
						clientProduct = zopproduct.getProduct();
						
						// Add to all list and other lists
						clientProducts.add(zopproduct);
						// The title is laid out as "zop number | mnemonic | name".
						title = zop.getZopNumber() + " | " + clientProduct.getMnemonic() + " | " + clientProduct.getName();
						clientAppProducts.add(new CheckBoxItem(zopproduct.getID(), title));
						
						if (canAdd)
							clientAppProductsFiltered.add(new CheckBoxItem(zopproduct.getID(), title));
					}
				}
			}
			catch (Exception ex)
			{
				// A failed retrieval leaves an empty list, which DecideNextStep treats as having
				// no products.
				clientAppProducts = new ArrayList<CheckBoxItem>();
			}
			
			// Moments are loaded even when the moment filter is off, so DecideNextStep can count
			// them and match the search term.
			if (CanFilterOnServiceSchedules())
			{
				this.publishProgress(getString(R.string.add_appointment_serviceschedules_loading));

				try
				{
					LoadServiceScheduleMoments();
				}
				catch (CommunicationOfflineException e)
				{
					e.printStackTrace();
					// The "offline" marker makes onProgressUpdate show a toast instead of changing
					// the progress message.
					this.publishProgress("offline");
				}
			}
			
			return null;
		}
		
		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(Result)
		 */
		@Override
		public void onPostExecute(Integer result)
		{
			loadProgress.dismiss();
						
			if (this.isCancelled())
				finish();
						
			if (isServiceScheduleFilterChecked)
				frmPlanNow.this.UpdateServiceScheduleMomentsTable();
			else
				frmPlanNow.this.UpdateZopproducts();
			
			// Runs after the list is filled, so the chosen path either plans directly, alerts, or
			// shows the filled list.
			frmPlanNow.this.DecideNextStep();
		}
		
		@Override
		protected void onCancelled()
		{
			loadProgress.dismiss();
			finish();
		}
    }
    
	/** The asynchronous task for loading the service schedule moments. */
	private class LoadServiceSchedulesTask extends AsyncTask<Integer, String, Integer> implements DialogInterface.OnCancelListener
	{
    	/** The load progress dialog. */
    	private ProgressDialog loadProgress;
    	
    	/*
    	 * (non-Javadoc)
    	 * @see android.os.AsyncTask#onPreExecute()
    	 */
		@Override
		public void onPreExecute()
		{
			loadProgress = new ProgressDialog(frmPlanNow.this);
			loadProgress.setTitle(R.string.process_moment);
			loadProgress.setMessage(getString(R.string.add_appointment_serviceschedules_loading));
			loadProgress.setCancelable(true);
			loadProgress.setOnCancelListener(this);
			loadProgress.show();
		}

		@Override
		public void onCancel(DialogInterface dialog)
		{
			cancel(true);			
		}
		
		@Override
		protected void onProgressUpdate(String... values)
		{
			super.onProgressUpdate(values);
			
			if (values[0] == "offline")
	        	Toast.makeText(frmPlanNow.this, R.string.load_offline, Toast.LENGTH_LONG).show();

			else
				loadProgress.setMessage(values[0]);
		}
		
		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Integer doInBackground(Integer... params)
		{
			try
			{
				LoadServiceScheduleMoments();
			}
			catch (CommunicationOfflineException e)
			{
				e.printStackTrace();
				this.publishProgress("offline");
			}
			
			return null;
		}
		
		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(Result)
		 */
		@Override
		public void onPostExecute(Integer result)
		{
			loadProgress.dismiss();
						
			if (this.isCancelled())
				finish();
				
			frmPlanNow.this.UpdateServiceScheduleMomentsTable();
		}
		
		@Override
		protected void onCancelled()
		{
			loadProgress.dismiss();
			finish();
		}
    }
}
