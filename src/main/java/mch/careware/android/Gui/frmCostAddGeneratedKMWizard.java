/*
 * Runs a step-by-step Android screen flow that fills a start and an end resource (client, office
 * task, location, employee or custom address) for an expense. In full-flow mode it then opens an
 * editor activity and returns that editor's result. Otherwise it fills one side and returns only
 * that side's reference. ConstructorParameters arrive in the intent and seed the shared
 * wizardInfo, and a background task loads the option lists into it. The two flags
 * isStartResourceDefined and isEndResourceDefined act as a cursor: while the start flag is false
 * every step fills the start holder, and afterwards the end holder. viewHistory, a stack of
 * in-place views and search-activity markers, drives both the Next and the Back steps.
 */
package mch.careware.android.Gui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import mch.careware.android.Adapter.ConfigAdapter;
import mch.careware.android.Adapter.CountryAdapter;
import mch.careware.android.Adapter.OfficeTaskAdapter;
import mch.careware.android.Adapter.TeamAdapter;
import mch.careware.android.Adapter.UserRightAdapter;
import mch.careware.android.Classes.Address;
import mch.careware.android.Classes.Client;
import mch.careware.android.Classes.Country;
import mch.careware.android.Classes.Employee;
import mch.careware.android.Classes.EmployeeContract;
import mch.careware.android.Classes.Expense;
import mch.careware.android.Classes.ExpenseRecorded;
import mch.careware.android.Classes.IValidAt;
import mch.careware.android.Classes.Location;
import mch.careware.android.Classes.OfficeTask;
import mch.careware.android.Classes.Person;
import mch.careware.android.Classes.RecordedExpenseAddress;
import mch.careware.android.Classes.Team;
import mch.careware.android.Global;
import mch.careware.android.ITaskListener;
import mch.careware.android.R;
import mch.careware.android.Task;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.Coalescer;
import mch.careware.android.Utils.CollectionUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.InvokeUtils;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.StatusBarUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.loginCareware;

/*
	Het frmCostAddGeneratedKMWizard is een activity welke
	weer andere activities aanroept.
*/
public class frmCostAddGeneratedKMWizard extends Activity implements View.OnClickListener
{
	//subactivities
	private static final int SUBACTIVITY_SEARCHCLIENT = 1;
	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on them, so the three
	 * values must stay distinct.
	 */
	private static final int SUBACTIVITY_SEARCHLOCATION = 2;
	
	private static final int NEXTACTIVITY_FINALIZE = 3;
	
	//buttons
	private Button previousButton;
	private Button nextButton;
	
	//titles
	private TextView title;
	
	//center view
	private ViewGroup centerView;
	
	//dialogs
	private ProgressDialog loadingDialog;
	
	/**
	 * The screen whose Validate runs on Next. SetWizardView sets it only for views that implement
	 * ICanValidate, and it is cleared whenever a search activity is launched.
	 */
	private ICanValidate currentControl;
	
	/**
	 * Builds the choose-type, office-task and edit-address views. It must exist before Initialize,
	 * because the first screen is built through it.
	 */
	private AddGeneratedKMCostControlFactory controlFactory;
	
	// representatie voor alle data die tijdens de flow gedefineerd word
	private AddCostGeneratedKMWizardInfo wizardInfo;
	
	// maintains a history, should be able to go back without searching for the item.
	private ArrayList<ViewHistoryItem> viewHistory = new ArrayList<ViewHistoryItem>();
	
	/**
	 * True collects both sides and then opens the editor. False collects one side and returns it
	 * through FinishWithResult.
	 */
	private boolean fullFlowMode = true;
	
	/**
	 * While false, steps read, title and store into the start side; once true, into the end side.
	 * Many checks use !isStartResourceDefined to mean "the start is being filled now".
	 */
	private boolean isStartResourceDefined;
	private boolean isEndResourceDefined;
	
	/**
	 * Kept after onCreate, because the first screen reads its initial selection from it.
	 */
	private ConstructorParameters constructorParameters;
	
	// De laatst gebruikte zoekopdracht.
	private String searchQueryStart;
	/**
	 * Last query per side, offered again when a search activity is reopened after a Back step or a
	 * cancelled editor.
	 */
	private String searchQueryEnd;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// super.onCreate must run before the early return, because Android requires it on every
		// path.
		super.onCreate(savedInstanceState);
		// Block rest code when app was killed/destroyed
		if (SavedInstanceHelper.AppWasKilled(this, savedInstanceState))
		{
			// When the helper reports a killed process, no view, factory or wizardInfo is created,
			// so every field stays null.
			return;
		}
			// The no-title feature must be requested before setContentView, or Android rejects it.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.frmcostaddgeneratedkmwizard);
			
			AppSwitchProtectionUtils.Protect(this);
			
			StatusBarUtils.EnsureStatusBarColor(this);
			
			// Each failed check cancels at once with RESULT_CANCELED, before any field that
			// depends on the intent is set.
			if (!HasGlobalRequirments())
			{
				ActivityCancelled();
			}
			else
				if (!HasRequiredBundleInformation())
				{
					ActivityCancelled();
				}
				else
				{
					controlFactory = new AddGeneratedKMCostControlFactory(this);
					
					// Must precede Initialize, because the load task writes into the wizardInfo
					// created here.
					ReadConstructorParameters();
					
					Initialize();
				}
			
	}
	
	/*
		Er zijn globale variabele welke door deze activity gebruikt kunnen worden.
	*/
	private boolean HasGlobalRequirments()
	{
		Global global = Global.getGlobalApplicationContext();
		
		// True only when the application context exists and holds an employee. That employee is
		// later used for the team ID and for the employee option.
		return global != null && global.getEmployee() != null;
	}
	
	/*
		Omtrent de aanvraag van deze activity, wordt er een intent meegegeven welke
		de benodigde informatie van de vorige activity bevat.
	*/
	private boolean HasRequiredBundleInformation()
	{
		Bundle extras = getIntent().getExtras();
		
		// Only the key's presence is checked here; ReadConstructorParameters does the cast.
		return extras.containsKey("constructorParameters");
	}
	
	private void ReadConstructorParameters()
	{
		Bundle extras = getIntent().getExtras();
		
		if (extras != null)
		{
			constructorParameters =
				(ConstructorParameters) extras.getSerializable("constructorParameters");
			
			// Default true. It comes from the caller's parameters.
			fullFlowMode = constructorParameters.isFullFlowMode();
			
			// Nadat de start is gedefineerd, dan het eindadres.
			// Nadat het eindadres is gedefineerd, dan save.
			if (!fullFlowMode)
			{
				// In single-side mode, isStartMode true marks the start as already defined, so
				// SetEditFlowStartScreen edits the end. False leaves the start to be edited.
				isStartResourceDefined = constructorParameters.isStartMode();
			}
			
			// Today is passed as the fallback, so a missing date in the parameters still gives the
			// wizard a date for validity checks.
			this.wizardInfo =
				new AddCostGeneratedKMWizardInfo(constructorParameters.getEmployeeContractID(),
					constructorParameters.getDate());
			
			wizardInfo.SetExpense(constructorParameters.getExpense());
		}
	}
	
	private void Initialize()
	{
		// make sure we re-establish the connection.
		StartConnectionMonitor();
		
		CreateDesignReferences();
		
		RegisterEvents();
		
		// The dialog stays up until the load listener calls HideLoadingDialog.
		ShowLoadingDialog();
		
		// The listener shows the first screen and hides the dialog on completion, fault or cancel
		// alike.
		new LoadInitialInformationTask(wizardInfo, new InitialInformationLoadedHandler(this)).Start();
	}
	
	private void CreateDesignReferences()
	{
		this.previousButton = (Button) findViewById(R.id.buttonAddCancel);
		
		this.nextButton = (Button) findViewById(R.id.buttonAddNext);
		
		this.title = (TextView) findViewById(R.id.title);
		
		this.centerView = (ViewGroup) findViewById(R.id.centerview);
	}
	
	private void RegisterEvents()
	{
		previousButton.setOnClickListener(this);
		
		nextButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view)
	{
		if (view == previousButton)
		{
			MoveToPreviousScreen();
		}
		else
			if (view == nextButton)
			{
				MoveToNextScreen();
			}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is consumed and routed to the wizard's own previous step instead of the default
		// finish, so it walks viewHistory first.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			MoveToPreviousScreen();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void MoveToPreviousScreen()
	{
		// when only the begin screen is left, close the activity.
		if (viewHistory.size() <= 1)
		{
			ActivityCancelled();
		}
		else
		{
			DisplayPreviousControl();
		}
	}
	
	private void ActivityCancelled()
	{
		setResult(Activity.RESULT_CANCELED);
		
		finish();
		
		// Passing 0,0 suppresses the exit animation for a cancel. ActivityFinished does not do
		// this.
		overridePendingTransition(0, 0);
	}
	
	private void ActivityFinished(Intent resultData)
	{
		//sluit activiteit af, binnen het call stack
		setResult(Activity.RESULT_OK, resultData);
		
		finish();
	}
	
	private void DisplayPreviousControl()
	{
		// The entry taken off is the screen being left. Its view is null when it was a
		// search-activity marker. The new last entry is the one to return to.
		View control = CollectionUtils.RemoveLast(viewHistory).GetView();
		ViewHistoryItem predecessorControl = CollectionUtils.Last(viewHistory);
		
		
		// Keuzemogelijkheid als eerste in history moet resetten wanneer het wordt bezocht.
		// Bij het opnieuw bezoeken, is het een nieuwe resource.
		if (control != null)
			if (control instanceof AddGenerateKMChooseTypeControl)
		{
			// Leaving a choose-type screen resets the cursor to the start side and clears the end
			// request. Example: Back from the end type screen sets the start flag false, so the
			// next pick fills the start holder again.
			isStartResourceDefined = false;

			wizardInfo.GetEndResourceHolder().SetResourceTypeRequests(0);
		}
		
		
		// A marker entry reopens that search with the remembered query. addBackItem is false here,
		// so no second marker is pushed.
		if (predecessorControl.IsActivity())
		{
			Class<?> previousType = predecessorControl.GetActivityType();
			
			if (previousType == frmClientSearch.class)
			{
				ShowClientSearch(GetClientSearchTitleResourceID(true), GetLastUsedSearchQuery());
			}
			else
				if (previousType == frmLocationSearch.class)
				{
					// The title here is always the start-side location title, whichever side is
					// active.
					ShowLocationSearch(GetLocationSearchTitleResourceID(true), GetLastUsedSearchQuery());
				}
		}
		else
		{
			// The same view instance is reattached, so whatever the user entered in it is still
			// there.
			SetWizardView(predecessorControl.GetView());
			SetTitleText(predecessorControl.GetTitleResource());
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultcode, Intent data)
	{
		// OK advances the flow. A cancelled editor clears only the end flag and reshows the last
		// screen. A cancelled search forgets that side's query and steps back.
		if (resultcode == Activity.RESULT_OK)
		{
			NextActivityAfterSucceeded(requestCode, data);
		}
		else
		{
			if (requestCode == NEXTACTIVITY_FINALIZE)
			{
				isEndResourceDefined = false;
				
				ShowLastShownScreen();
			}
			else
			{
				// !isStartResourceDefined is true while the start is being filled, so the start
				// query is cleared in that case.
				ClearRememberSearchQuery(!isStartResourceDefined);
				
				MoveToPreviousScreen();
			}
		}
	}
	
	/**
	 * True clears the start query, false the end query.
	 */
	private void ClearRememberSearchQuery(boolean isStartQuery)
	{
		if (isStartQuery)
		{
			searchQueryStart = null;
		}
		else
		{
			searchQueryEnd = null;
		}
	}
	
	private void ShowLastShownScreen()
	{
		// An empty history cancels the wizard. A view entry needs no action, because its view is
		// still attached to centerView.
		ViewHistoryItem lastVisit = CollectionUtils.LastOrDefault(viewHistory);
		
		if (lastVisit == null)
		{
			ActivityCancelled();
		}
		else
		{
			if (lastVisit.IsActivity())
			{
				Class<?> previousType = lastVisit.GetActivityType();
				
				if (previousType == frmClientSearch.class)
				{
					ShowClientSearch(GetClientSearchTitleResourceID(!isStartResourceDefined),
						GetLastUsedSearchQuery());
				}
				else
					if (previousType == frmLocationSearch.class)
					{
						ShowLocationSearch(GetLocationSearchTitleResourceID(!isStartResourceDefined),
							GetLastUsedSearchQuery());
					}
			}
		}
	}
	
	/**
	 * Search results are stored before FlagNextResourceDefined moves the cursor, so they land in
	 * the side that was active. MoveToNextScreen then sees a marker as the last entry and goes on
	 * to NextActionAfterResourceDefined.
	 */
	private void NextActivityAfterSucceeded(int requestCode, Intent data)
	{
		switch (requestCode)
		{
			case SUBACTIVITY_SEARCHCLIENT:
				
				ReadOutClientSearch(data);
				
				FlagNextResourceDefined();
				
				MoveToNextScreen();
				
				break;
			
			case SUBACTIVITY_SEARCHLOCATION:
				
				ReadOutLocationSearch(data);
				
				FlagNextResourceDefined();
				
				MoveToNextScreen();
				
				break;
				
			
			case NEXTACTIVITY_FINALIZE:
				
				// The editor's result intent is passed on unchanged as this activity's OK result.
				ActivityFinished(data);
				
				return;
				
			
			default:
				break;
		}
	}
	
	public boolean IsStartAddressEditable()
	{
		try
		{
			// Any exception, for example from a null expense, makes the side count as not
			// editable.
			byte configAddressValue = wizardInfo.GetExpense().getConfigAddresStart();
			
			// Editable only for the config values 0 and 1. Any other value skips this side's
			// screens.
			return configAddressValue == 0
				|| configAddressValue == 1;
		}
		catch (Exception ex)
		{
			return false;
		}
	}
	
	public boolean IsEndAddressEditable()
	{
		try
		{
			// Same rule as the start, applied to the end config value.
			byte configAddressValue = wizardInfo.GetExpense().getConfigAddresEnd();
			
			return configAddressValue == 0
				|| configAddressValue == 1;
		}
		catch (Exception ex)
		{
			return false;
		}
	}
	
	private void ReadOutClientSearch(Intent data)
	{
		AddCostGeneratedKMWizardInfo.ResourceHolder requestedResource;
		
		// The side is chosen before the flag moves. Example: on the first search the start flag is
		// false, so the start holder and the start query are filled.
		if (!isStartResourceDefined)
		{
			requestedResource = wizardInfo.GetStartResourceHolder();
			
			searchQueryStart = ActivityResultExtractor.ReadClientSearchQuery(data);
		}
		else
		{
			requestedResource = wizardInfo.GetEndResourceHolder();
			
			searchQueryEnd = ActivityResultExtractor.ReadClientSearchQuery(data);
		}
		
		
		// Only the ID from the result is set on a new Client. SetResource clears any other
		// resource and the holder's address.
		Client client = new Client();
		client.setID(ActivityResultExtractor.ReadClientSearchResult(data));
		
		requestedResource.SetResource(client);
	}
	
	private void ReadOutLocationSearch(Intent data)
	{
		AddCostGeneratedKMWizardInfo.ResourceHolder requestedResource;
		
		if (!isStartResourceDefined)
		{
			requestedResource = wizardInfo.GetStartResourceHolder();
			
			searchQueryStart = ActivityResultExtractor.ReadLocationSearchQuery(data);
		}
		else
		{
			requestedResource = wizardInfo.GetEndResourceHolder();
			
			searchQueryEnd = ActivityResultExtractor.ReadLocationSearchQuery(data);
		}
		
		Location location = new Location();
		// Mirrors ReadOutClientSearch, but builds a Location with the returned ID.
		location.setID(ActivityResultExtractor.ReadLocationSearchResult(data));
		
		requestedResource.SetResource(location);
	}
	
	private void MoveToNextScreen()
	{
		// The last history entry is the screen the user is on.
		ViewHistoryItem previousScreen = CollectionUtils.Last(viewHistory);
		
		if (previousScreen.IsActivity())
		{
			// When the user is on a search marker, the resource has just been stored, so the flow
			// only needs to pick the next step.
			NextActionAfterResourceDefined();
		}
		else
			if (previousScreen.GetView() instanceof ICanValidate)
		{
			// validate when more input is required.
			if (ValidateControl(currentControl))
			{
				// The keyboard is hidden before reading and switching views, so it does not stay
				// over the next screen.
				HideSoftInput();
				
				ReadOutControlData(previousScreen.GetView());
				
				DetermineNextScreenAfterView(previousScreen.GetView());
			}
		}
	}
	
	private boolean ValidateControl(ICanValidate control)
	{
		try
		{
			// A missing control is thrown into the generic catch, so it shows the general error
			// toast.
			if (control == null)
			{
				throw new NullPointerException();
			}
			
			control.Validate();
			
			return true;
		}
		catch (NothingSelectedException ex)
		{
			// The message depends on whether the failing control allowed one or several choices.
			ShowToast(ex.WasSingleSelectionMode() ? R.string.nothing_selected_single
				: R.string.nothing_selected_multiple);
		}
		catch (FieldsMissingException e)
		{
			ShowToast(R.string.frmcostaddgeneratedkm_editaddresses_fieldsmissing);
		}
		catch (Exception ex)
		{
			ShowToast(R.string.error);
		}
		
		// Reached only after one of the catch blocks has shown its toast.
		return false;
	}
	
	// Als de data nog niet was ingekleurd, gebeurt dit nu.
	private void ReadOutControlData(View control)
	{
		// Passing !isStartResourceDefined gives the start holder while the start is being filled,
		// and the end holder after that.
		AddCostGeneratedKMWizardInfo.ResourceHolder requestedResource = GetCorrectResourceHolder(!isStartResourceDefined);
		
		if (control instanceof AddGenerateKMEditAddressControl)
		{
			requestedResource.SetCurrentAddress(((AddGenerateKMEditAddressControl) control)
				.GetAddress(false));
		}
		else
			if (control instanceof AddGenerateKMChooseTypeControl)
		{
			// The control's option constant is translated into the holder's request constant
			// before it is stored.
			requestedResource
				.SetResourceTypeRequests(
					AdjustResourceTypeControlOptionValue(((AddGenerateKMChooseTypeControl) control)
						.GetSelection()));
			
			if (requestedResource.GetResourceTypeRequest() == AddCostGeneratedKMWizardInfo.ResourceHolder.REQUESTED_EMPLOYEE)
			{
				// Choosing the employee fills the holder at once with the global employee, so no
				// search screen follows.
				requestedResource.SetResource(Global.getGlobalApplicationContext().getEmployee());
			}
		}
		else
			if (control instanceof AddGenerateKMChooseOfficeTaskControl)
		{
			// SetResource also clears any address held for this side.
			requestedResource.SetResource(((AddGenerateKMChooseOfficeTaskControl) control)
				.GetSelection());
		}
	}
	
	private AddCostGeneratedKMWizardInfo.ResourceHolder GetCorrectResourceHolder(
		boolean isStartResourceDefined)
	{
		// True returns the start holder. The parameter shadows the field of the same name.
		return isStartResourceDefined ? wizardInfo.GetStartResourceHolder()
			: wizardInfo.GetEndResourceHolder();
	}
	
	/**
	 * Choose-type leads to the screen for the chosen type. Office task leads to address entry when
	 * this side's config value is 0 or 1. Edit-address closes the side. Any other view advances
	 * the cursor.
	 */
	private void DetermineNextScreenAfterView(View control)
	{
		if (control instanceof AddGenerateKMChooseTypeControl)
		{
			AddCostGeneratedKMWizardInfo.ResourceHolder requestedResourceHolder = !isStartResourceDefined ? wizardInfo.GetStartResourceHolder()
				: wizardInfo.GetEndResourceHolder();
			
			ShowSpecificResourceDefineScreen(requestedResourceHolder);
		}
		else
			if (control instanceof AddGenerateKMChooseOfficeTaskControl)
		{
			// Uses the same 0-or-1 test as IsStartAddressEditable and IsEndAddressEditable, for
			// the side being filled.
			final boolean stillNeedsAddress =
				!isStartResourceDefined
					? wizardInfo.GetExpense().getConfigAddresStart() == 0
						|| wizardInfo.GetExpense().getConfigAddresStart() == 1
					: wizardInfo.GetExpense().getConfigAddresEnd() == 0
						|| wizardInfo.GetExpense().getConfigAddresEnd() == 1;
			
			if (stillNeedsAddress)
			{
				ShowOfficeTaskAddressEdit(wizardInfo.GetConfigAddressOptions());
			}
			else
			{
				// With no address to enter, the side is closed right away.
				AfterEditAddressActivity();
			}
		}
		else
			if (control instanceof AddGenerateKMEditAddressControl)
		{
			AfterEditAddressActivity();
		}
		else
		{
			FlagNextResourceDefined();
			
			NextActionAfterResourceDefined();
		}
	}
	
	// Opdracht uitgevoerd in activity, nu invullen datums.
	private void AfterEditAddressActivity()
	{
		// This side's address is taken before the cursor moves past it.
		Address address;
		
		if (!isStartResourceDefined)
		{
			address = GetResourceHolderAddress(true);
			
			// Start done, so later steps fill the end.
			isStartResourceDefined = true;
		}
		else
		{
			address = GetResourceHolderAddress(false);
			
			isEndResourceDefined = true;
		}
		
		// A null address, for example from an optional edit left empty, keeps no dates.
		if (address != null)
		{
			// Valid-from and valid-to both become the wizard date, so the address covers only that
			// day.
			address.setValidFrom(wizardInfo.GetDate());
			address.setValidTo(wizardInfo.GetDate());
		}
		
		NextActionAfterResourceDefined();
	}
	
	private void NextActionAfterResourceDefined()
	{
		// Single-side mode returns the start while the end flag is false, and the end after that.
		// Full flow opens the editor once the end is filled or cannot be edited; otherwise it
		// shows the end type screen.
		if (!fullFlowMode)
		{
			// Example: the edit flow starts on the start side. After the start is filled the end
			// flag is still false, so the start reference is returned.
			FinishWithResult(!isEndResourceDefined);
		}
		else
			if (isEndResourceDefined
				|| (!isEndResourceDefined && !IsEndAddressEditable()))
		{
			//go to next screen, done filling captured data.
			ShowFinalizorView();
		}
		else
		{
			//repeat addresses. go for end screen.
			ShowResourceTypeOptions(false);
		}
	}
	
	private Address GetResourceHolderAddress(boolean isStart)
	{
		AddCostGeneratedKMWizardInfo.ResourceHolder holder;
		
		if (isStart)
		{
			holder = wizardInfo.GetStartResourceHolder();
		}
		else
		{
			holder = wizardInfo.GetEndResourceHolder();
		}
		
		// Null when no address was entered or the resource was changed after the address was set.
		return holder.GetCurrentAddress();
	}
	
	// Genereer resultaatreferentie.
	private void FinishWithResult(boolean isStart)
	{
		// The keyboard is hidden before the activity closes, so it does not linger over the
		// caller.
		HideSoftInput();
		
		Intent data = new Intent();
		
		// The reference is built for both sides, but only one side's entry goes into the result.
		RecordedExpenseReference result = CreateRecordedExpenseReferenceFrom(wizardInfo);
		
		if (isStart)
		{
			// ResultAddress is added only when this side holds an address. Result always carries
			// the resource reference.
			if (wizardInfo.GetStartResourceHolder().GetCurrentAddress() != null)
				data.putExtra("ResultAddress", wizardInfo.GetStartResourceHolder().GetCurrentAddress());
			
			data.putExtra("Result", result.GetStartResourceReference());
		}
		else
		{
			if (wizardInfo.GetEndResourceHolder().GetCurrentAddress() != null)
				data.putExtra("ResultAddress", wizardInfo.GetEndResourceHolder().GetCurrentAddress());
			
			data.putExtra("Result", result.GetEndResourceReference());
		}
		
		ActivityFinished(data);
	}
	
	/**
	 * Each request type opens its own screen. NONE shows a "nothing selected" toast and stays on
	 * the type screen, and EMPLOYEE needs no screen.
	 */
	void ShowSpecificResourceDefineScreen(
		AddCostGeneratedKMWizardInfo.ResourceHolder requestedResourceHolder)
	{
		switch (requestedResourceHolder.GetResourceTypeRequest())
		{
			case AddCostGeneratedKMWizardInfo.ResourceHolder.REQUESTED_NONE:
				
				ShowToast(R.string.nothing_selected_single);
				
				break;

			
			case AddCostGeneratedKMWizardInfo.ResourceHolder.REQUESTED_CLIENT:
				
				// addBackItem true pushes a marker, so Back and MoveToNextScreen treat the search
				// as the current step. No query is passed on first entry.
				ShowClientSearch(GetClientSearchTitleResourceID(!isStartResourceDefined), true);
				
				break;
			
			case AddCostGeneratedKMWizardInfo.ResourceHolder.REQUESTED_OFFICETASK:
				
				// An in-place view, pushed onto viewHistory by ShowOfficeTaskScreen.
				ShowOfficeTaskScreen();
				
				break;
			
			case AddCostGeneratedKMWizardInfo.ResourceHolder.REQUESTED_LOCATION:
				
				ShowLocationSearch(GetLocationSearchTitleResourceID(!isStartResourceDefined), true);
				
				break;
				
			// employee is automatically set.
			case AddCostGeneratedKMWizardInfo.ResourceHolder.REQUESTED_EMPLOYEE:
				
				// Advances past this side at once, because ReadOutControlData has already stored
				// the employee.
				HandleEmployeeOption();
				
				break;
				
			
			case AddCostGeneratedKMWizardInfo.ResourceHolder.REQUESTED_CUSTOMADDRESS:
				
				ShowSpecificAddressEdit();
				
				break;
				
			
			default:
				break;
		}
	}
	
	private String GetLastUsedSearchQuery()
	{
		// After the start is defined, the end query applies; before that, the start query.
		return isStartResourceDefined ? searchQueryEnd : searchQueryStart;
	}
	
	/**
	 * De medewerker is automatisch ingevuld.
	 */
	private void HandleEmployeeOption()
	{
		// The employee was stored in ReadOutControlData, so only the cursor and the next step
		// remain.
		FlagNextResourceDefined();
		
		NextActionAfterResourceDefined();
	}
	
	private void FlagNextResourceDefined()
	{
		// The first call marks the start, and every later call marks the end. Calls after both are
		// set change nothing.
		if (!isStartResourceDefined)
		{
			isStartResourceDefined = true;
		}
		else
		{
			isEndResourceDefined = true;
		}
	}
	
	private void SetTitleText(int stringResource)
	{
		SetTitleText(this.getString(stringResource));
	}
	
	private void SetTitleText(String text)
	{
		// A null string is shown as empty text.
		title.setText(Coalescer.Coalesce(text, ""));
	}
	
	private void ShowResourceTypeOptions(boolean isStartMode)
	{
		ShowResourceTypeOptions(isStartMode, AddGeneratedKMInitialSelection.Default);
	}
	
	private void ShowResourceTypeOptions(boolean isStartMode,
		AddGeneratedKMInitialSelection initialSelectedResource)
	{
		// The title picks the start or end wording from the isStartMode argument.
		int titleStringResouce = isStartMode ? R.string.frmcostaddgeneratedkm_title_starttype
			: R.string.frmcostaddgeneratedkm_title_endtype;
			
		// The view preselects whatever this side's holder already requests, so returning to it
		// shows the earlier choice.
		AddGenerateKMChooseTypeControl control = controlFactory.CreateChooseType(DetermineChooseTypeByResourceHolder(isStartMode));
		
		// Pushed before display, so Back from this screen can find the entry.
		viewHistory.add(new ViewHistoryItem(control, titleStringResouce));
		
		SetWizardView(control);
		
		SetTitleText(titleStringResouce);
		
		// An explicit initial selection overrides the holder-based preselection. Default keeps
		// that preselection.
		if (initialSelectedResource != AddGeneratedKMInitialSelection.Default)
		{
			SetDfeaultSelectionTo(control, initialSelectedResource);
		}
	}
	
	private void SetDfeaultSelectionTo(AddGenerateKMChooseTypeControl control,
		AddGeneratedKMInitialSelection initialSelectedResource)
	{
		// Maps each enum value onto the holder's request constant of the same kind.
		switch (initialSelectedResource)
		{
			case None:
				control
					.SetResourceTypeSelected(AddCostGeneratedKMWizardInfo.ResourceHolder.REQUESTED_NONE);
				break;
			case Client:
				control
					.SetResourceTypeSelected(AddCostGeneratedKMWizardInfo.ResourceHolder.REQUESTED_CLIENT);
				break;
			case OfficeTask:
				control
					.SetResourceTypeSelected(AddCostGeneratedKMWizardInfo.ResourceHolder.REQUESTED_OFFICETASK);
				break;
			case Location:
				control
					.SetResourceTypeSelected(AddCostGeneratedKMWizardInfo.ResourceHolder.REQUESTED_LOCATION);
				break;
			case Employee:
				control
					.SetResourceTypeSelected(AddCostGeneratedKMWizardInfo.ResourceHolder.REQUESTED_EMPLOYEE);
				break;
			case CustomAddress:
				control
					.SetResourceTypeSelected(AddCostGeneratedKMWizardInfo.ResourceHolder.REQUESTED_CUSTOMADDRESS);
				break;
			default:
				break;
		}
	}
	
	private int DetermineChooseTypeByResourceHolder(boolean isStart)
	{
		// Looks up the holder for the given side and delegates to the holder-based overload.
		return DetermineChooseTypeByResourceHolder(GetResourceHolder(isStart));
	}
	
	private AddCostGeneratedKMWizardInfo.ResourceHolder GetResourceHolder(boolean isStart)
	{
		return isStart ? wizardInfo.GetStartResourceHolder() : wizardInfo.GetEndResourceHolder();
	}
	
	private int DetermineChooseTypeByResourceHolder(AddCostGeneratedKMWizardInfo.ResourceHolder resourceHolder)
	{
		// A null holder counts as nothing requested.
		if (resourceHolder == null)
		{
			return AddCostGeneratedKMWizardInfo.ResourceHolder.REQUESTED_NONE;
		}
		
		// Known request constants pass through unchanged, and any unknown value becomes
		// REQUESTED_NONE.
		switch (resourceHolder.GetResourceTypeRequest())
		{
		// Gevraagd, maar geen is aangeklikt.
			case AddCostGeneratedKMWizardInfo.ResourceHolder.REQUESTED_NONE:
				
				return AddCostGeneratedKMWizardInfo.ResourceHolder.REQUESTED_NONE;
			
			case AddCostGeneratedKMWizardInfo.ResourceHolder.REQUESTED_CLIENT:
				
				return AddCostGeneratedKMWizardInfo.ResourceHolder.REQUESTED_CLIENT;
			
			case AddCostGeneratedKMWizardInfo.ResourceHolder.REQUESTED_OFFICETASK:
				
				return AddCostGeneratedKMWizardInfo.ResourceHolder.REQUESTED_OFFICETASK;
			
			case AddCostGeneratedKMWizardInfo.ResourceHolder.REQUESTED_LOCATION:
				
				return AddCostGeneratedKMWizardInfo.ResourceHolder.REQUESTED_LOCATION;
				
			
			case AddCostGeneratedKMWizardInfo.ResourceHolder.REQUESTED_EMPLOYEE:
				
				return AddCostGeneratedKMWizardInfo.ResourceHolder.REQUESTED_EMPLOYEE;
			
			case AddCostGeneratedKMWizardInfo.ResourceHolder.REQUESTED_CUSTOMADDRESS:
				
				return AddCostGeneratedKMWizardInfo.ResourceHolder.REQUESTED_CUSTOMADDRESS;
			
			default:
				return AddCostGeneratedKMWizardInfo.ResourceHolder.REQUESTED_NONE;
		}
	}
	
	private void ShowClientSearch(int titleStringResource)
	{
		ShowClientSearch(titleStringResource, null, false);
	}
	
	private void ShowClientSearch(int titleStringResource, boolean addBackItem)
	{
		ShowClientSearch(titleStringResource, null, addBackItem);
	}
	
	private void ShowClientSearch(int titleStringResource, String searchQuery)
	{
		ShowClientSearch(titleStringResource, searchQuery, false);
	}
	
	/**
	 * The overloads differ only in the query and in whether a history marker is pushed.
	 */
	private void ShowClientSearch(int titleStringResource, String searchQuery, boolean addBackItem)
	{
		if (addBackItem)
		{
			// A marker entry stores the activity class and the title, so the search can be
			// relaunched by class on Back.
			viewHistory.add(new ViewHistoryItem(frmClientSearch.class, titleStringResource));
		}
		
		// Kan geen controle meer verwachten omdat de focus gaat verplaatsen.
		currentControl = null;
		
		Intent clientSearchIntent =
			ActivityFactory.GetDefaultInstance()
				.CreateClientSearchSelectionMode(wizardInfo.GetDate(), searchQuery, titleStringResource,
					true);
					
		// The result arrives in onActivityResult under SUBACTIVITY_SEARCHCLIENT.
		startActivityForResult(clientSearchIntent, SUBACTIVITY_SEARCHCLIENT);
		
		overridePendingTransition(0, 0);
	}
	
	private void ShowLocationSearch(int titleStringResource)
	{
		ShowLocationSearch(titleStringResource, null, false);
	}
	
	private void ShowLocationSearch(int titleStringResource, boolean addBackItem)
	{
		ShowLocationSearch(titleStringResource, null, addBackItem);
	}
	
	private void ShowLocationSearch(int titleStringResource, String searchQuery)
	{
		ShowLocationSearch(titleStringResource, searchQuery, false);
	}
	
	/**
	 * Same flow as ShowClientSearch, with the location search and SUBACTIVITY_SEARCHLOCATION.
	 */
	private void ShowLocationSearch(int titleStringResource, String searchQuery, boolean addBackItem)
	{
		if (addBackItem)
		{
			// Pushed only on first entry; relaunches from history pass false.
			viewHistory.add(new ViewHistoryItem(frmLocationSearch.class, titleStringResource));
		}
		
		currentControl = null;
		
		Intent locationSearchIntent = ActivityFactory.GetDefaultInstance()
			.CreateLocationSearchIntentSelectionMode(wizardInfo.GetDate(), searchQuery, titleStringResource, true);
		
		startActivityForResult(locationSearchIntent, SUBACTIVITY_SEARCHLOCATION);
		
		overridePendingTransition(0, 0);
	}
	
	// Het adres wordt voorgevuld met het eerste configuratieadres, indien aanwezig.
	private void ShowOfficeTaskAddressEdit(Collection<Address> configAdresses)
	{
		// The title follows the side being filled.
		int titleString =
			!isStartResourceDefined
				? R.string.frmcostaddgeneratedkm_title_specificaddress_start
				: R.string.frmcostaddgeneratedkm_title_specificaddress_end;
				
		AddGenerateKMEditAddressControl control = controlFactory.CreateEditAddress();
		
		// Example: this screen is reached only when the config value is 0 or 1. A value of 1
		// requires all fields, while 0 lets empty fields give a null address.
		control
			.SetSaveMode(AddressIsRequired(GetAddressRequirementConfig(!isStartResourceDefined)) ? AddressEditSaveMode.AllFieldsRequired
				: AddressEditSaveMode.EmptyFielsReturnsNull);
				
		control.SetDefaultCountryMnemonicSelection(wizardInfo.GetDefaultCountryMnemonic());
		
		control.SetCountryOptions(wizardInfo.GetCountryOptions(), true);
		
		// A null or empty list leaves the address options unset and nothing prefilled.
		if (!CollectionUtils.IsNullOrEmpty(configAdresses))
		{
			control.SetAddressOptions(configAdresses, true);
			
			if (configAdresses.size() >= 1)
			{
				// The first configured address is prefilled, and the user may change it.
				control.SetFilledAddress(CollectionUtils.FirstOrDefault(configAdresses));
			}
		}
		
		control.SetCountryOptions(wizardInfo.GetCountryOptions(), true);
		
		// Pushed so Back returns to this view with its contents.
		viewHistory.add(new ViewHistoryItem(control, titleString));
		
		SetWizardView(control);
		
		SetTitleText(titleString);
	}
	
	// Het adres staat als lege standaardwaarde.
	private void ShowSpecificAddressEdit()
	{
		// The same title choice as the office-task address screen.
		int titleStringResource =
			!isStartResourceDefined
				? R.string.frmcostaddgeneratedkm_title_specificaddress_start
				: R.string.frmcostaddgeneratedkm_title_specificaddress_end;
				
		// Starts empty: no configured addresses are offered or prefilled.
		AddGenerateKMEditAddressControl control = controlFactory.CreateEditAddress();
		
		control.SetDefaultCountryMnemonicSelection(wizardInfo.GetDefaultCountryMnemonic());
		
		control.SetCountryOptions(wizardInfo.GetCountryOptions(), true);
		
		control
			.SetSaveMode(AddressIsRequired(GetAddressRequirementConfig(!isStartResourceDefined)) ? AddressEditSaveMode.AllFieldsRequired
				: AddressEditSaveMode.EmptyFielsReturnsNull);
				
		viewHistory.add(new ViewHistoryItem(control, titleStringResource));
		
		SetWizardView(control);
		
		SetTitleText(titleStringResource);
	}
	
	private byte GetAddressRequirementConfig(boolean isStart)
	{
		// True reads the start config value, false the end value.
		return isStart ? wizardInfo.GetExpense().getConfigAddresStart() : wizardInfo.GetExpense()
			.getConfigAddresEnd();
	}
	
	private void ShowOfficeTaskScreen()
	{
		// The title follows the side being filled.
		int titleString = !isStartResourceDefined
			? R.string.frmcostaddgeneratedkm_title_officetask_start
			: R.string.frmcostaddgeneratedkm_title_officetask_end;
			
		AddGenerateKMChooseOfficeTaskControl control = controlFactory.CreateChooseOfficeTask();
		
		// The list comes from the load task, already filtered to the wizard date.
		control.SetOfficeTaskOptions(wizardInfo.GetOfficeTaskOptions(), true);
		
		viewHistory.add(new ViewHistoryItem(control, titleString));
		
		SetWizardView(control);
		
		SetTitleText(titleString);
	}
	
	private void ShowFinalizorView()
	{
		// Built from both holders at the moment the editor opens.
		RecordedExpenseReference result = CreateRecordedExpenseReferenceFrom(wizardInfo);
		
		// The addresses are passed separately, because SetResource adds nothing for custom
		// addresses.
		Intent finalizorIntent = ActivityFactory.GetDefaultInstance()
			.CreateAddCostGeneratedKMEditor(result,
				wizardInfo.GetStartResourceHolder().GetCurrentAddress(),
				wizardInfo.GetEndResourceHolder().GetCurrentAddress());
		
		// No history entry is pushed. A cancel comes back through onActivityResult and
		// ShowLastShownScreen.
		startActivityForResult(finalizorIntent, NEXTACTIVITY_FINALIZE);
	}
	
	private static RecordedExpenseReference CreateRecordedExpenseReferenceFrom(
		AddCostGeneratedKMWizardInfo wizardInfo)
	{
		// Static, so the result depends only on wizardInfo and the global employee.
		RecordedExpenseReference result = new RecordedExpenseReference();
		
		FillExpenseRecorded(result.GetRecordedExpense(), wizardInfo);
		
		SetResource(result, wizardInfo.GetStartResourceHolder(), true);
		
		SetResource(result, wizardInfo.GetEndResourceHolder(), false);
		
		return result;
	}
	
	private static void FillExpenseRecorded(ExpenseRecorded expenseRecorded,
		AddCostGeneratedKMWizardInfo wizardInfo)
	{
		// A null expense makes the getters below throw.
		Expense expense = wizardInfo.GetExpense();
		
		expenseRecorded.SetExpenseID(expense.getID());
		
		expenseRecorded.SetExpenseTypeMnemonic(expense.getType());
		
		expenseRecorded.SetDate(wizardInfo.GetDate());
		
		// Here a missing global employee or contract throws out of the method.
		expenseRecorded.SetTeamID(Global.getGlobalApplicationContext().getEmployee().getCurrentContract().getCurrentTeamID());
		
		SetCurrentTeamIDTo(expenseRecorded);
	}
	
	/**
	 * Exceptions from the global lookup are swallowed, leaving the team ID as it was.
	 */
	private static void SetCurrentTeamIDTo(ExpenseRecorded expenseRecorded)
	{
		try
		{
			expenseRecorded.SetTeamID(Global.getGlobalApplicationContext().getEmployee().getCurrentContract().getCurrentTeamID());
		}
		catch (Exception ex)
		{
			// Exception possible when there is no context.
		}
	}
	
	private static void SetResource(RecordedExpenseReference result, AddCostGeneratedKMWizardInfo.ResourceHolder resourceHolder, boolean forStartResource)
	{
		// Copies the holder's resource that matches its request type into the reference, for the
		// given side.
		switch (resourceHolder.GetResourceTypeRequest())
		{
			// NONE adds nothing.
			case AddCostGeneratedKMWizardInfo.ResourceHolder.REQUESTED_NONE:
				break;
			
			case AddCostGeneratedKMWizardInfo.ResourceHolder.REQUESTED_CLIENT:
				
				result.SetResource(resourceHolder.GetClient(), forStartResource);
				
				break;
			
			case AddCostGeneratedKMWizardInfo.ResourceHolder.REQUESTED_OFFICETASK:
				
				result.SetResource(resourceHolder.GetOfficeTask(), forStartResource);
				
				break;
			
			case AddCostGeneratedKMWizardInfo.ResourceHolder.REQUESTED_LOCATION:
				
				result.SetResource(resourceHolder.GetLocation(), forStartResource);
				
				break;
			
			case AddCostGeneratedKMWizardInfo.ResourceHolder.REQUESTED_EMPLOYEE:
				
				result.SetResource(resourceHolder.GetEmployee(), forStartResource);
				
				break;
			
			// A custom address adds no resource reference. It reaches callers only through the
			// separate address extras.
			case AddCostGeneratedKMWizardInfo.ResourceHolder.REQUESTED_CUSTOMADDRESS:
				
				break;

			
			default:
				break;
		}
	}
	
	private void SetWizardView(View view)
	{
		// Only one wizard view is in the center area at a time.
		centerView.removeAllViews();
		
		centerView.addView(view);
		
		// A view that is not ICanValidate leaves currentControl at its earlier value.
		if (view instanceof ICanValidate)
		{
			currentControl = ((ICanValidate) view);
		}
	}
	
	private void ShowLoadingDialog()
	{
		// Re-posts itself to the UI thread when called from another thread.
		if (InvokeUtils.InvokeRequired())
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					ShowLoadingDialog();
				}
			});
		}
		else
		{
			// An earlier dialog is dismissed first, so only one is open and tracked.
			if (loadingDialog != null)
			{
				loadingDialog.dismiss();
			}
			
			final ProgressDialog loadingDialog = CreateLoadingDialog();
			
			loadingDialog.show();
			
			this.loadingDialog = loadingDialog;
		}
	}
	
	private ProgressDialog CreateLoadingDialog()
	{
		// Indeterminate and not cancelable, so the user cannot dismiss it while loading.
		return ProgressDialog.show(frmCostAddGeneratedKMWizard.this,
			getString(R.string.process_moment), getString(R.string.process_loading), true, false);
	}
	
	private void ShowToast(int message)
	{
		ShowToast(this.getString(message));
	}
	
	private void ShowToast(final String message)
	{
		// A toast must be shown on the UI thread, so calls from other threads are re-posted.
		if (InvokeUtils.InvokeRequired())
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					ShowToast(message);
				}
			});
		}
		else
		{
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Reapplies the app locale after a configuration change, so later getString calls use it.
		LocaleUtils.updateLocale(this);
	}
	
	@Override
	protected void attachBaseContext(Context base)
	{
		// The base context is wrapped with the locale before super, so this activity's resources
		// resolve in that locale.
		super.attachBaseContext(LocaleUtils.updateLocale(base));
	}
	
	@Override
	protected void onResume()
	{
		// The monitor listens only while the activity is in the foreground. Initialize also starts
		// it.
		StartConnectionMonitor();
		
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		// The stop helper checks for a null monitor, so repeated stops from onPause, onStop and
		// onDestroy are harmless.
		StopConnectionMonitor();
		
		super.onPause();
	}
	
	@Override
	protected void onStop()
	{
		StopConnectionMonitor();
		
		super.onStop();
	}
	
	private void StartConnectionMonitor()
	{
		Global.getGlobalApplicationContext().getConnectionMonitor()
			.startListening(this);
	}
	
	private void StopConnectionMonitor()
	{
		if (Global.getGlobalApplicationContext().getConnectionMonitor() != null)
		{
			Global.getGlobalApplicationContext().getConnectionMonitor().stopListening();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		StopConnectionMonitor();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// When the application reports a restored state, the login activity is brought to the
		// front with the logged-out flag. In every case the wizard itself then cancels.
		if (((Global) getApplicationContext()).isRestored())
		{
			((Global) getApplicationContext()).setRestored(true);
			
			Intent startupActivity =
				new Intent(frmCostAddGeneratedKMWizard.this, loginCareware.class);
			
			startupActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			startupActivity.putExtra("loggedout", true);
			
			startActivity(startupActivity);
		}
		
		//Cancel wizard
		ActivityCancelled();
	}
	
	/*
		Laadt de gegevens die de wizard nodig heeft:
		
		- landen
		- officetaken
		- configuratie adressen
		- teams
		
	*/
	private class LoadInitialInformationTask extends Task<Object>
	{
		/**
		 * The shared wizardInfo this task fills. Its later screens read these lists.
		 */
		private AddCostGeneratedKMWizardInfo mediator;		
		private ConfigAdapter configAdapter;
		
		/**
		 * Read from configuration with 0 as the default, and passed with the wizard date to each
		 * item's IsValidAt.
		 */
		private int validBefore;
		private int validAfter;
		
		public LoadInitialInformationTask(AddCostGeneratedKMWizardInfo mediator,
			ITaskListener<Object> taskListener)
		{
			this.mediator = mediator;
			
			SetTaskListener(taskListener);
			
			configAdapter = new ConfigAdapter();
		}
		
		/**
		 * The config values load first, because RemoveInvalidItems uses them. Each loader returns
		 * null on failure, and the setters turn null into an empty list.
		 */
		@Override
		protected Object StartTask()
		{
			LoadRequiredConfigValues();
			
			mediator.SetDefaultCountryMnemonic(LoadDefaultCountryMnemonic());
			
			mediator.SetCountryOptions(LoadCountries());
			
			mediator.SetOfficeTaskOptions(LoadOfficeTasks());
			
			mediator.SetConfigAddressOptions(LoadConfigAddress());
			
			mediator.SetTeamOptions(LoadTeams());
			
			return true;
		}
		
		private void LoadRequiredConfigValues()
		{
			// Must run before the list loaders, or they filter with both values still 0.
			validBefore = configAdapter.getConfigurationValueInt("A5", 0);
			
			validAfter = configAdapter.getConfigurationValueInt("A6", 0);
		}
		
		private String LoadDefaultCountryMnemonic()
		{
			try
			{
				String configValue = configAdapter.getConfigurationValue("A59");
				
				// The value is trimmed. A null value or any exception gives null.
				return configValue != null ? configValue.trim() : configValue;
			}
			catch (Exception ex)
			{
				return null;
			}
		}
		
		private Collection<Country> LoadCountries()
		{
			try
			{
				return CountryAdapter.GetCountries();
			}
			catch (Exception ex)
			{
				return null;
			}
		}
		
		private Collection<OfficeTask> LoadOfficeTasks()
		{
			try
			{
				// Only office tasks of the wizard's contract and date are fetched, then filtered
				// by validity.
				return RemoveInvalidItems(new OfficeTaskAdapter().getOfficeTasks(mediator.GetEmployeeContractID(),
					mediator.GetDate()));
			}
			catch (Exception ex)
			{
				return null;
			}
		}
		
		private Collection<Address> LoadConfigAddress()
		{
			try
			{
				return RemoveInvalidItems(ConfigAdapter.getConfigAddresses());
			}
			catch (Exception ex)
			{
				return null;
			}
		}
		
		private Collection<Team> LoadTeams()
		{
			Collection<Team> teams = null;
			
			try
			{
				// With the right, every team from the adapter is kept after filtering and returned
				// at once. Without it, the list starts empty.
				int userID = Global.getGlobalApplicationContext().getCurrentUser().getID();
				
				boolean hasRightToViewAllTeams =
					UserRightAdapter
					.hasUserRight(frmCostAddGeneratedKMWizard.this.getApplicationContext(), userID, "2T.1");
				
				if (hasRightToViewAllTeams)
				{
					teams =
						TeamAdapter.GetTeams(Global.getGlobalApplicationContext().getCurrentUser().getID(),
							"2T");
					
					return RemoveInvalidItems(teams);
				}
				else
				{
					teams = new ArrayList<Team>();
				}
			}
			catch (Exception ex)
			{
				// On failure this returns whatever teams held: null when the fetch failed, or the
				// unfiltered list when filtering failed.
				return teams;
			}
			
			// Every user must be able to enter the costs for his own account.
			try
			{
				// Reached only without the right, so such users get just their current team. A
				// failed lookup leaves the list empty.
				teams.add(TeamAdapter.GetTeam(Global.getGlobalApplicationContext().getEmployee()
					.getCurrentContract().getCurrentTeamID()));
			}
			catch (Exception ex)
			{
			}
			
			return teams;
		}
		
		private <T extends IValidAt> Collection<T> RemoveInvalidItems(Collection<T> inputList)
		{
			// Always returns a new list, never null. Example: 3 items with 1 not valid at the
			// wizard date gives a list of 2.
			Collection<T> validList = new ArrayList<T>();
			
			if (!CollectionUtils.IsNullOrEmpty(inputList))
			{
				DateTime dt = DateTime.ValueOf(mediator.GetDate());
				
				for (T item : inputList)
				{
					if (item.IsValidAt(dt, validBefore, validAfter))
					{
						validList.add(item);
					}
				}
			}
			
			return validList;
		}
	}
	
	/**
	 * All three outcomes do the same thing, so a failed or cancelled load still opens the first
	 * screen, with whatever options were set.
	 */
	private class InitialInformationLoadedHandler implements ITaskListener<Object>
	{
		private frmCostAddGeneratedKMWizard owner;
		
		public InitialInformationLoadedHandler(frmCostAddGeneratedKMWizard owner)
		{
			this.owner = owner;
		}
		
		@Override
		public void Completed(Task<Object> sender, Object result)
		{
			owner.SetStartingScreen();
			
			owner.HideLoadingDialog();
		}
		
		@Override
		public void Faulted(Task<Object> sender, Exception exception)
		{
			owner.SetStartingScreen();
			
			owner.HideLoadingDialog();
		}
		
		@Override
		public void Canceled(Task<Object> sender)
		{
			owner.SetStartingScreen();
			
			owner.HideLoadingDialog();
		}
	}
	
	void HideLoadingDialog()
	{
		// Re-posts to the UI thread, because it is called from the task listener.
		if (InvokeUtils.InvokeRequired())
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					HideLoadingDialog();
				}
			});
		}
		else
		{
			if (loadingDialog != null)
			{
				loadingDialog.dismiss();
				
				// Nulling the field keeps ShowLoadingDialog from dismissing it a second time.
				loadingDialog = null;
			}
		}
	}
	
	void HideSoftInput()
	{
		// With no focused view nothing is hidden.
		HideSoftInputFromField(getCurrentFocus());
	}
	
	void HideSoftInputFromField(View v)
	{
		InputMethodManager imm =
			(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			
		if (imm != null && v != null)
		{
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
	
	void SetStartingScreen()
	{
		// Called from the task listener, which may run off the UI thread.
		if (InvokeUtils.InvokeRequired())
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					SetStartingScreen();
				}
			});
		}
		else
		{
			if (fullFlowMode)
			{
				SetAddFlowStartScreen();
			}
			else
			{
				SetEditFlowStartScreen();
			}
		}
	}
	
	private void SetAddFlowStartScreen()
	{
		// Example: start config value 2 and end value 0 skip the start, mark it defined and show
		// the end type screen. When both sides are not editable, the editor opens at once.
		if (!isStartResourceDefined
			&& IsStartAddressEditable())
		{
			ShowResourceTypeOptions(true, constructorParameters.getInitialSelectedResource());
		}
		else
			if (!isEndResourceDefined
				&& IsEndAddressEditable())
		{
			isStartResourceDefined = true;
			
			ShowResourceTypeOptions(false, constructorParameters.getInitialSelectedResource());
		}
		else
		{
			ShowFinalizorView();
		}
	}
	
	private void SetEditFlowStartScreen()
	{
		try
		{
			// The side comes from the flag that ReadConstructorParameters preset. A side that
			// cannot be edited is logged and the wizard cancels.
			if (!isStartResourceDefined)
			{
				if (!IsStartAddressEditable())
				{
					throw new Exception("Start address is not allowed to be defined!");
				}
				
				ShowResourceTypeOptions(true, constructorParameters.getInitialSelectedResource());
			}
			else
			{
				if (!IsEndAddressEditable())
				{
					throw new Exception("End address is not allowed to be defined!");
				}
				
				isStartResourceDefined = true;
				
				ShowResourceTypeOptions(false, constructorParameters.getInitialSelectedResource());
			}
		}
		catch (Exception e)
		{
			Log.e("frmCostAddGeneratedKMWizard", "Start and end address are not allowed to be set");
			
			ActivityCancelled();
		}
	}
	
	private boolean AddressIsRequired(byte configAddress)
	{
		// Values 0 and 2 allow empty addresses, and any other value requires one. Example: 1 gives
		// true, 0 gives false.
		return configAddress != 2 && configAddress != 0;
	}
	
	/**
		Vertaalt de gekozen optie naar het gevraagde resourcetype.
	*/
	private int AdjustResourceTypeControlOptionValue(int option)
	{
		// An unknown option becomes NONE, which ShowSpecificResourceDefineScreen reports as
		// nothing selected.
		switch (option)
		{
			case AddGenerateKMChooseTypeControl.CLIENTTYPE:
				
				return AddCostGeneratedKMWizardInfo.ResourceHolder.REQUESTED_CLIENT;
			
			case AddGenerateKMChooseTypeControl.OFFICETASKTYPE:
				
				return AddCostGeneratedKMWizardInfo.ResourceHolder.REQUESTED_OFFICETASK;
			
			case AddGenerateKMChooseTypeControl.LOCATIONTYPE:
				
				return AddCostGeneratedKMWizardInfo.ResourceHolder.REQUESTED_LOCATION;
				
			
			case AddGenerateKMChooseTypeControl.EMPLOYEETYPE:
				
				return AddCostGeneratedKMWizardInfo.ResourceHolder.REQUESTED_EMPLOYEE;
			
			case AddGenerateKMChooseTypeControl.SPECIFICADDRESSTYPE:
				
				return AddCostGeneratedKMWizardInfo.ResourceHolder.REQUESTED_CUSTOMADDRESS;
			
			default:
				
				return AddCostGeneratedKMWizardInfo.ResourceHolder.REQUESTED_NONE;
		}
	}
	
	private int GetClientSearchTitleResourceID(boolean isStart)
	{
		// True gives the start-side title, false the end-side title.
		return isStart ? R.string.frmcostaddgeneratedkm_title_clients_start
			: R.string.frmcostaddgeneratedkm_title_clients_end;
	}
	
	private int GetLocationSearchTitleResourceID(boolean isStart)
	{
		return isStart ? R.string.frmcostaddgeneratedkm_title_location_start :
			R.string.frmcostaddgeneratedkm_title_location_end;
	}
	
	private class ViewHistoryItem
	{
		/**
		 * An entry holds either a view or an activity class, never both. IsActivity decides by the
		 * class being non-null.
		 */
		private View view;
		
		private int titleResource;
		
		private Class<?> activityType;
		
		public ViewHistoryItem(View view, int titleResource)
		{
			this.view = view;
			
			this.titleResource = titleResource;
		}
		
		/**
		 * Restricted to Activity subclasses. The view stays null, so GetView returns null for
		 * markers.
		 */
		public <T extends Activity> ViewHistoryItem(Class<T> activityType, int titleResource)
		{
			this.activityType = activityType;
			
			this.titleResource = titleResource;
		}
		
		public boolean IsView()
		{
			return !IsActivity();
		}
		
		public int GetTitleResource()
		{
			return titleResource;
		}
		
		public boolean IsActivity()
		{
			return activityType != null;
		}
		
		public Class<?> GetActivityType()
		{
			return activityType;
		}
		
		public View GetView()
		{
			return view;
		}
		
		private ViewHistoryItem()
		{
		}
		
	}
	
	/**
	 * State shared by the activity and the load task: the start and end holders, the option lists,
	 * the expense, the contract ID and the date. Lists are filled by copying each item.
	 */
	public class AddCostGeneratedKMWizardInfo
	{
		/**
		 * Clear methods replace these holders with new ones, so a reference fetched earlier keeps
		 * pointing at the old holder.
		 */
		private ResourceHolder startAddressResource = new ResourceHolder();
		private ResourceHolder endAddressResource = new ResourceHolder();
		
		private List<Address> listOfConfigAddresses = new ArrayList<Address>();
		
		private String defaultCountryMnemonic;
		
		private List<Country> listOfCountries = new ArrayList<Country>();
		
		private List<OfficeTask> listOfOfficeTasks = new ArrayList<OfficeTask>();
		
		private List<Team> listOfTeams = new ArrayList<Team>();
		
		/** id van medewerkerscontract */
		private int employeeContractID;
		
		/** Datum welke belangrijk is voor validiteiten */
		private Date date;
		
		private Expense expense;
		
		/** Representatie van een kost welke moet worden opgenomen */
		private ExpenseRecorded recordedExpense;
		
		private RecordedExpenseAddress mementoStartExpenseAddress;
		private RecordedExpenseAddress mementoEndExpenseAddress;
		
		public AddCostGeneratedKMWizardInfo(int employeeContractID, Date date)
		{
			this.employeeContractID = employeeContractID;
			
			// Today is the fallback, for a null date.
			this.date = DateTime.ValueOf(date, DateTime.Today());
		}
		
		public AddCostGeneratedKMWizardInfo(AddCostGeneratedKMWizardInfo other)
		{
			// Copies only the contract ID, the recorded expense and both address mementos, each as
			// a new object. Holders, lists, date and expense keep their initial values.
			if (other == null)
			{
				throw new NullPointerException("The GenerateCalculatedCostWizardManager to copy cannot be null.");
			}
			
			this.employeeContractID = other.employeeContractID;
			
			this.recordedExpense = other.recordedExpense != null ? new ExpenseRecorded(other.recordedExpense) : null;
			
			this.mementoStartExpenseAddress =
				other.mementoStartExpenseAddress != null ? new RecordedExpenseAddress(other.mementoStartExpenseAddress) : null;
			
			this.mementoEndExpenseAddress =
				other.mementoEndExpenseAddress != null ? new RecordedExpenseAddress(other.mementoEndExpenseAddress) : null;
		}
		
		public ResourceHolder GetStartResourceHolder()
		{
			return startAddressResource;
		}
		
		public ResourceHolder GetEndResourceHolder()
		{
			return endAddressResource;
		}
		
		public int GetEmployeeContractID()
		{
			return employeeContractID;
		}
		
		public ExpenseRecorded GetRecordedExpenseRegistration()
		{
			return recordedExpense;
		}
		
		public void SetRecordedExpenseRegistration(ExpenseRecorded recordedExpense)
		{
			this.recordedExpense = recordedExpense;
		}
		
		public Date GetDate()
		{
			// Applies the today fallback again on every call.
			return DateTime.ValueOf(date, DateTime.Today());
		}
		
		public Expense GetExpense()
		{
			return expense;
		}
		
		public void SetExpense(Expense expense)
		{
			this.expense = expense;
		}
		
		public void ClearResourceHolders()
		{
			ClearStartResourceHolder();
			
			ClearEndResourceHolder();
		}
		
		public void ClearStartResourceHolder()
		{
			startAddressResource = new ResourceHolder();
		}
		
		public void ClearEndResourceHolder()
		{
			endAddressResource = new ResourceHolder();
		}
		
		public void SetDefaultCountryMnemonic(String defaultCountryMnemonic)
		{
			this.defaultCountryMnemonic = defaultCountryMnemonic;
		}
		
		public String GetDefaultCountryMnemonic()
		{
			return defaultCountryMnemonic;
		}
		
		public void SetCountryOptions(Iterable<Country> countries)
		{
			// Cleared first, so a null argument leaves an empty list rather than stale entries.
			listOfCountries.clear();
			
			if (countries != null)
			{
				for (Country country : countries)
				{
					listOfCountries.add(new Country(country));
				}
			}
		}
		
		/**
			Kloneert toekomstige opsomming.
		*/
		public void SetOfficeTaskOptions(Iterable<OfficeTask> officeTasks)
		{
			// The list instance is kept and its contents are replaced with copies, so lists
			// returned earlier see the new items.
			listOfOfficeTasks.clear();
			
			if (officeTasks != null)
			{
				for (OfficeTask officeTask : officeTasks)
				{
					listOfOfficeTasks.add(new OfficeTask(officeTask));
				}
			}
		}
		
		/**
			Kloneert toekomstige opsomming.
		*/
		public void SetConfigAddressOptions(Iterable<Address> configaddresses)
		{
			// Same clear-then-copy pattern as the office tasks.
			listOfConfigAddresses.clear();
			
			if (configaddresses != null)
			{
				for (Address address : configaddresses)
				{
					listOfConfigAddresses.add(new Address(address));
				}
			}
		}
		
		public void SetTeamOptions(Iterable<Team> allTeams)
		{
			// Null input, for example from a failed team load, leaves the list empty.
			listOfTeams.clear();
			
			if (allTeams != null)
			{
				for (Team team : allTeams)
				{
					listOfTeams.add(new Team(team));
				}
			}
		}
		
		public List<Country> GetCountryOptions()
		{
			// Returns the live internal list, not a copy.
			return listOfCountries;
		}
		
		public List<OfficeTask> GetOfficeTaskOptions()
		{
			return listOfOfficeTasks;
		}
		
		public boolean HasConfigAddressOptions()
		{
			return !CollectionUtils.IsNullOrEmpty(listOfConfigAddresses);
		}
		
		public List<Address> GetConfigAddressOptions()
		{
			return listOfConfigAddresses;
		}
		
		public List<Team> GetTeamsOptions()
		{
			return listOfTeams;
		}
		
		/**
		 * Holds one side's requested type and at most one resource. Each SetResource overload
		 * clears the others and the address, so the address must be set after the resource.
		 */
		public class ResourceHolder
		{
			/**
			 * Request codes 0 to 5. The switches in the activity depend on these values.
			 */
			public static final int REQUESTED_NONE = 0;
			public static final int REQUESTED_CLIENT = 1;
			public static final int REQUESTED_OFFICETASK = 2;
			public static final int REQUESTED_LOCATION = 3;
			public static final int REQUESTED_EMPLOYEE = 4;
			public static final int REQUESTED_CUSTOMADDRESS = 5;
			
			// The requested type
			private int startResourceTypRequested = REQUESTED_NONE;
			
			private Collection<Address> possibleAddresses = new ArrayList<Address>();
			
			private Address address;
			
			private Client client;
			
			private OfficeTask officeTask;
			
			private Location location;
			
			private Employee employee;
			
			public ResourceHolder()
			{
				
			}
			
			/**
				Kloneert
			*/
			public ResourceHolder(ResourceHolder other)
			{
				// The request type is not copied and stays REQUESTED_NONE in the copy.
				this.address = new Address(other.address);
				
				this.possibleAddresses = CopyCollectionFrom(other.possibleAddresses);
				
				this.client = other.client != null ? new Client(other.client) : null;
				
				this.officeTask = other.officeTask != null ? new OfficeTask(other.officeTask) : null;
				
				this.location = other.location != null ? new Location(other.location) : null;
				
				this.employee = other.employee != null ? new Employee(other.employee) : null;
			}
			
			private Collection<Address> CopyCollectionFrom(Collection<Address> addresses)
			{
				// Each address is copied. A null collection gives null.
				if (addresses != null)
				{
					Collection<Address> newList = new ArrayList<Address>();
					
					for (Address address : addresses)
					{
						newList.add(new Address(address));
					}
					
					return newList;
				}
				
				return null;
			}
			
			public boolean HasValue()
			{
				// True when any resource or an address is held.
				return client != null || officeTask != null || location != null || employee != null || address != null;
			}
			
			public Integer GetID()
			{
				// The client wins when both a client and an employee are set. An address alone
				// gives a null ID.
				if (client != null || employee != null)
				{
					return Coalescer.Coalesce(client, employee).getID();
				}
				
				if (officeTask != null)
				{
					return officeTask.getID();
				}
				
				if (location != null)
				{
					return location.getID();
				}
				
				return null;
			}
			
			// Voor weergave kan de titel worden opgevraagd.
			public String GetTitle()
			{
				// Example: title "T" with initials "A.B." gives "T, A.B."; blank initials give
				// just "T". With no person set, the first of office task, location or address is
				// used.
				if (client != null || employee != null)
				{
					Person person = Coalescer.Coalesce(client, employee);
					
					String title = person.getTitle();
					
					if (!StringUtils.IsNullOrWhiteSpace(person.getInitials()))
					{
						return title + ", " + person.getInitials();
					}
					
					return title;
				}
				
				if (officeTask != null)
				{
					return officeTask.getName();
				}
				
				if (location != null)
				{
					return location.getName();
				}
				
				if (address != null)
				{
					return address.getFullHouseAddress();
				}
				
				return null;
			}
			
			public Client GetClient()
			{
				return client;
			}
			
			public OfficeTask GetOfficeTask()
			{
				return officeTask;
			}
			
			public Location GetLocation()
			{
				return location;
			}
			
			public Employee GetEmployee()
			{
				return employee;
			}
			
			public EmployeeContract GetEmployeeContract()
			{
				return employee != null ? employee.getCurrentContract() : null;
			}
			
			public void SetResource(Client client)
			{
				// The resource overloads are mutually exclusive: each one nulls the others and
				// clears the address and possible addresses.
				this.client = client;
				
				this.officeTask = null;
				
				this.location = null;
				
				this.employee = null;
				
				ClearAddressInformation();
			}
			
			public void SetResource(OfficeTask officeTask)
			{
				this.client = null;
				
				this.officeTask = officeTask;
				
				this.location = null;
				
				this.employee = null;
				
				ClearAddressInformation();
			}
			
			public void SetResource(Location location)
			{
				this.client = null;
				
				this.officeTask = null;
				
				this.location = location;
				
				this.employee = null;
				
				ClearAddressInformation();
			}
			
			public void SetResource(Employee employee)
			{
				// The check looks at the employee held before this call; a held employee without a
				// current contract causes a NullPointerException.
				if (this.employee != null
					&& this.employee.getCurrentContract() == null)
				{
					throw new NullPointerException("The employee object requires an current employeecontract.");
				}
				
				this.client = null;
				
				this.officeTask = null;
				
				this.location = null;
				
				this.employee = employee;
				
				ClearAddressInformation();
			}
			
			public void SetResource(Address cutomAddress)
			{
				this.client = null;
				
				this.officeTask = null;
				
				this.location = null;
				
				this.employee = null;
				
				ClearAddressInformation();
				
				// Assigned after the clear, so the custom address is the one kept.
				this.address = cutomAddress;
			}
			
			private void ClearAddressInformation()
			{
				ClearPossibleAddresses();
				
				address = null;
			}
			
			public Address GetCurrentAddress()
			{
				return address;
			}
			
			public void SetCurrentAddress(Address address)
			{
				this.address = address;
			}
			
			public Collection<Address> GetPossibleAddresses()
			{
				return possibleAddresses;
			}
			
			public void ClearPossibleAddresses()
			{
				possibleAddresses.clear();
			}
			
			public void SetPossibleAddresses(Collection<Address> possibleAddresses)
			{
				// The old list is cleared, then replaced by the caller's collection itself when
				// that is non-null.
				this.possibleAddresses.clear();
				
				if (possibleAddresses != null)
				{
					this.possibleAddresses = possibleAddresses;
				}
			}
			
			public void SetResourceTypeRequests(int requestedResourceType)
			{
				// Stores the requested type only. Resources and addresses are left as they are.
				this.startResourceTypRequested = requestedResourceType;
			}
			
			public int GetResourceTypeRequest()
			{
				return this.startResourceTypRequested;
			}
			
		}
		
	}
	
	/**
	 * Serializable argument read from the intent extra "constructorParameters". fullFlowMode
	 * defaults to true, and the other fields default to their type defaults.
	 */
	public static class ConstructorParameters implements Serializable
	{
		private static final long serialVersionUID = 3556997825892542022L;
		
		private boolean fullFlowMode = true;
		/**
		 * Read only when fullFlowMode is false.
		 */
		private boolean isStartMode;
		private int employeeContractID;
		private Date date;
		private Expense expense;
		/**
		 * Null and Default both leave the preselection from the holder; any other value sets the
		 * type screen's choice.
		 */
		private AddGeneratedKMInitialSelection initialSelectedResource;
		
		public boolean isFullFlowMode()
		{
			return fullFlowMode;
		}
		
		public void setFullFlowMode(boolean fullFlowMode)
		{
			this.fullFlowMode = fullFlowMode;
		}
		
		public boolean isStartMode()
		{
			return isStartMode;
		}
		public void setStartMode(boolean isStartMode)
		{
			this.isStartMode = isStartMode;
		}
		
		/**
		 * Package-private, unlike the other getters.
		 */
		int getEmployeeContractID()
		{
			return employeeContractID;
		}
		
		public void setEmployeeContractID(int employeeContractID)
		{
			this.employeeContractID = employeeContractID;
		}
		
		public Date getDate()
		{
			return date;
		}
		
		public void setDate(Date date)
		{
			this.date = date;
		}
		
		public Expense getExpense()
		{
			return expense;
		}
		
		public void setExpense(Expense expense)
		{
			this.expense = expense;
		}
		
		public AddGeneratedKMInitialSelection getInitialSelectedResource()
		{
			return initialSelectedResource;
		}
		
		public void setInitialSelectedResource(AddGeneratedKMInitialSelection initialSelectedResource)
		{
			this.initialSelectedResource = initialSelectedResource;
		}
		
	}
	
}
