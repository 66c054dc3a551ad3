/*
 * Edits one recorded kilometre expense for the logged-in employee. The expense is either a new
 * registration passed in as a reference or an existing one loaded by its internal item ID.
 * onCreate reads ConstructorParameters and starts LoadInitialInformationTask on a worker thread;
 * that task fills teams, countries, addresses and expense settings into the activity through its
 * setters and ends in FlagLoaded, after which InitialInformationLoadedHandler redraws the screen.
 * Start and end resources, addresses and the remark are changed through sub-activities, and any
 * resource or address change flags the total for recalculation, which CalculateKMDistanceTask can
 * supply. Finish validates the total and required fields, can extend an edited address to other
 * registrations sharing it that day, and saves or updates through a background task.
 */
package mch.careware.android.Gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import mch.careware.android.Adapter.ClientAdapter;
import mch.careware.android.Adapter.ConfigAdapter;
import mch.careware.android.Adapter.CountryAdapter;
import mch.careware.android.Adapter.EmployeeAdapter;
import mch.careware.android.Adapter.EmployeeContractAdapter;
import mch.careware.android.Adapter.ExpenseAdapter;
import mch.careware.android.Adapter.LocationAdapter;
import mch.careware.android.Adapter.LocationRoomAdapter;
import mch.careware.android.Adapter.OfficeTaskAdapter;
import mch.careware.android.Adapter.RecordedExpenseAdapter;
import mch.careware.android.Adapter.RecordedExpenseAddressAdapter;
import mch.careware.android.Adapter.TeamAdapter;
import mch.careware.android.Adapter.UserRightAdapter;
import mch.careware.android.Adapter.ZopAdapter;
import mch.careware.android.Adapter.ZopProductAdapter;
import mch.careware.android.Classes.Address;
import mch.careware.android.Classes.CalculateRecordedExpenseRequest;
import mch.careware.android.Classes.Country;
import mch.careware.android.Classes.Employee;
import mch.careware.android.Classes.EmployeeContract;
import mch.careware.android.Classes.Expense;
import mch.careware.android.Classes.ExpenseRecorded;
import mch.careware.android.Classes.GeoCoordinates;
import mch.careware.android.Classes.IValidAt;
import mch.careware.android.Classes.Location;
import mch.careware.android.Classes.LocationRoom;
import mch.careware.android.Classes.OfficeTask;
import mch.careware.android.Classes.RecordedExpenseAddress;
import mch.careware.android.Classes.RecordedExpenseInfo;
import mch.careware.android.Classes.Team;
import mch.careware.android.Classes.Zop;
import mch.careware.android.Classes.ZopProduct;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Data.OnOfflineManager;
import mch.careware.android.Global;
import mch.careware.android.Gui.RecordedExpenseReference.RecordedExpenseResourceReference;
import mch.careware.android.ITaskListener;
import mch.careware.android.OperationCanceledException;
import mch.careware.android.R;
import mch.careware.android.Services.SyncService;
import mch.careware.android.Task;
import mch.careware.android.Utils.AddressUtils;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.Coalescer;
import mch.careware.android.Utils.CollectionUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.InvokeUtils;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.StatusBarUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.WCF.CommunicationOfflineException;
import mch.careware.android.WCF.ErrorInformation;
import mch.careware.android.WCF.ServiceAuthorizationException;
import mch.careware.android.WCF.ServiceClientProtocolException;
import mch.careware.android.WCF.ServiceCommunicationException;
import mch.careware.android.WCF.WCFCommunicationException;
import mch.careware.android.loginCareware;

import org.json.JSONException;

/**
 * Generated KM editor.
 */
public class frmCostGeneratedKMEditor extends Activity implements View.OnClickListener,
AdapterView.OnItemSelectedListener, TextView.OnEditorActionListener
{
	/**
	 * Request codes for startActivityForResult. onActivityResult switches on them, so each one
	 * must stay distinct. They happen to be powers of two, but they are only ever compared for
	 * equality.
	 */
	private static final int SUBACTIVITY_CHANGE_STARTRESOURCE = 8;
	private static final int SUBACTIVITY_CHANGE_ENDRESOURCE = 16;
	private static final int SUBACTIVITY_ADDRESEDIT_START = 2;
	private static final int SUBACTIVITY_ADDRESEDIT_END = 4;
	private static final int SUBACTIVITY_REMARK = 1;
	
	/**
	 * Action code handed to the flow manager's GoNext when the registration has been saved, or
	 * when it was left unchanged in edit mode.
	 */
	private static final int NEXTACTION_FINISHED = 1;

	
	/**
	 * Each lock covers only the check and the field update on the calling thread. Work that is
	 * posted to the UI thread runs after the lock has been released.
	 */
	private ReentrantLock loadingDialogLock = new ReentrantLock();
	private ReentrantLock calculateDialogLock = new ReentrantLock();
	/**
	 * The registration being edited, with its start and end resource references. In edit mode the
	 * loading task replaces it. Remark, team, value and resource changes are written into it in
	 * place.
	 */
	private RecordedExpenseReference recordedExpenseReference;
	private ProgressDialog loadingDialog;
	/**
	 * Set by FlagLoaded. While it is false, onClick ignores every button except back and remark
	 * and restarts the loading instead.
	 */
	private boolean hasInformationLoaded;
	private DecimalFormat totalFormat;
	private ProgressDialog calculateDialog;
	/**
	 * True while a distance calculation runs. The text watcher then treats changes to the total
	 * field as calculated values rather than as user typing.
	 */
	private boolean isCalculatedEdit;
	/**
	 * Set when a resource or address changes. It makes an empty total field show a red hint and
	 * stops FillData from showing the stored value. Typing a value or finishing a calculation
	 * clears it.
	 */
	private boolean requiresRecalculation;
	/**
	 * True only when an internal item ID was passed in. It selects the update task over the save
	 * task and limits which addresses are rewritten on save.
	 */
	private boolean isEditmode;
	private Long orginalRecordedInternalItemID;
	/**
	 * Current start and end addresses; null means no address. They are set from the constructor
	 * parameters, then by the loading task, the resource wizard or the address editor.
	 */
	private Address addressStart;
	private Address addressEnd;
	/**
	 * Address choices offered in the address editor for each side. The loading task fills them
	 * with copies.
	 */
	private List<Address> listOfStartResourceAddresses = new ArrayList<Address>();
	private List<Address> listOfEndResourceAddresses = new ArrayList<Address>();
	private List<Address> listOfConfigAddresses = new ArrayList<Address>();
	private List<Country> listOfCountries = new ArrayList<Country>();
	private List<OfficeTask> listOfOfficeTasks = new ArrayList<OfficeTask>();
	private List<Team> listOfTeams = new ArrayList<Team>();
	/**
	 * Zop lists keyed by client ID, filled by the loading task. GetResourceIDFor takes the first
	 * product of the first Zop as a client's resource ID.
	 */
	private SparseArray<List<Zop>> clientInfo = new SparseArray<List<Zop>>();
	private Spinner teamSpinner;
	private TeamSpinnerAdapter teamSpinnerAdapter;
	private TextView remarkText;
	private Button selectStartTypeButton;
	private Button selectEndTypeButton;
	private Button editStartAddressButton;
	private Button editEndAddressButton;
	private Address employeeAddress;
	private Expense expenseInfo;
	private Button editRemarkButton;
	private ImageButton calculateButton;
	private EditText totalKMField;
	private Button buttonBack;
	private Button buttonFinish;
	private IFlowManager flowManager;
	/**
	 * Remembers which side the resource wizard was opened for, because its result bundle does not
	 * say. TryReadOutRecordedExpenseResourceReference uses it to pick the side to update.
	 */
	private boolean changedStartMode;
	private String defaultCountryMnemonic;
	/**
	 * Set when the user edits an address in the address editor, and cleared when that side's
	 * resource changes. These flags drive the reuse check before saving and decide whether an edit
	 * sends a new address.
	 */
	private boolean hasAddressStartValueChanged;
	private boolean hasAddressEndValueChanged;
	/**
	 * Set by PreStartSavingRecordedExpense when an original address is shared on the day. Either
	 * flag makes the save ask whether the other registrations should change too.
	 */
	private boolean isStartAddressReused;
	private boolean isEndAddressReused;
	/**
	 * A resource change nulls the snapshot for its side, so GetAllRecordedExpensesToProcess skips
	 * that side.
	 */
	private Address initialAddressStart;
	private Address initialAddressEnd;
	/**
	 * When set, and when allowAdjustCurrentRegistrationAddresses is true,
	 * StartSavingRecordedExpense copies one side's address onto the other with its ID cleared.
	 */
	private boolean adjustEndToStartAddress;
	private boolean adjustStartToEndAddress;
	/**
	 * Set by the team spinner when the chosen team differs from the registration's team. In edit
	 * mode it counts as a change that requires a save.
	 */
	private boolean itemTeamChanged;
	/**
	 * Gates the extra same-address checks in PreStartSavingRecordedExpense and the address copy in
	 * StartSavingRecordedExpense.
	 */
	private boolean allowAdjustCurrentRegistrationAddresses;
	
	private ConstructorParameters constructorParameters;

	/**
	 * Set by every OK result from a sub-activity. In edit mode, if this is false and neither the
	 * team nor the value changed, Finish closes without saving.
	 */
	private boolean itemHasChanged;

	/**
	 * Set by the total field's text watcher. In edit mode it is true when the typed total differs
	 * from the stored value; for a new registration it is true whenever the text parses as a
	 * number.
	 */
	private boolean itemValueHasChanged; 
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Returns before any layout is set when SavedInstanceHelper reports that the app was
		// killed.
		if (SavedInstanceHelper.AppWasKilled(this, savedInstanceState))
			return;

		setContentView(R.layout.frmcostgeneratedkmeditor);
		AppSwitchProtectionUtils.Protect(this);
		StatusBarUtils.EnsureStatusBarColor(this);

		CreateFormats();
		StartConnectionMonitor();
		ActivityRegister();
		
		Global g = (Global) getApplicationContext();

		ReadConstructorParameters();
		
		// needCancel stays true unless a recorded reference or an internal item ID was passed, and
		// either one starts Initialize. Without them, or without a logged-in employee in Global, a
		// toast is shown and the screen cancels.
		boolean needCancel = true;
		
		if (g != null && g.getEmployee() != null)
		{
			if (constructorParameters == null)
			{
				// We don't have any parameters associated with this activity to work with.
			}	
			else if (constructorParameters.GetRecordedExpenseReference() != null)
			{
				Initialize();
				
				needCancel = false;
			}
			else if (constructorParameters.GetRecordedInternalItemID() != null)
			{
			    Initialize();
			    needCancel = false;
			}
			
			if (needCancel)
			{
				ShowToast(R.string.frmcostgeneratedkmeditor_recordedexpense_unavailable);
				ActivityCancelled();
				return;
			}
		}
		else
		{
			ShowToast(R.string.frmcostgeneratedkmeditor_user_unavailable);
			ActivityCancelled();
			return;
		}
	}

	/**
	 * Reads the Serializable ConstructorParameters extra. Its getters return new objects, so edits
	 * made here do not reach the caller's instance. Any failure, such as missing extras, is
	 * swallowed and leaves constructorParameters null, which onCreate treats as nothing to edit.
	 */
	private void ReadConstructorParameters()
	{
		try
		{
			Bundle extras = super.getIntent().getExtras();
			if(extras.containsKey("constructorParameters"))
			{
			    constructorParameters = (ConstructorParameters)extras.getSerializable("constructorParameters");
	            addressStart=constructorParameters.GetCustomStartAddress();
	            addressEnd=constructorParameters.GetCustomEndAddress();
	            orginalRecordedInternalItemID = constructorParameters.GetRecordedInternalItemID();
				recordedExpenseReference = constructorParameters.GetRecordedExpenseReference();
				// Edit mode depends only on an internal item ID being present. A reference without
				// one is treated as a new registration.
				isEditmode = orginalRecordedInternalItemID != null;
			}
		}
		catch(Exception ex)
		{
		}
	}

	private void CreateFormats()
	{
		// Two fixed decimals with half-up rounding, e.g. 12.5 shows as '12.50' and 3.456 as
		// '3.46'.
		totalFormat = new DecimalFormat("#0.00");
		totalFormat.setRoundingMode(RoundingMode.HALF_UP);
	}

	private void Initialize()
	{
		this.flowManager = ActivityFactory.ReadFlowManagerFrom(this);
		// Order matters here. The views must exist before events are registered, and the loading
		// dialog is shown before the background load whose handler hides it.
		CreateReferences();
		RegisterEvents();
		ShowLoadingDialog();
		
		// Snapshots of the addresses as they were when the screen opened. FlagLoaded replaces them
		// once loading ends, and the reuse checks compare against them.
		initialAddressStart = new Address(addressStart);
		initialAddressEnd = new Address(addressEnd);
		
        StartLoadingInitialInformation(addressStart, addressEnd);
	}

	private void ActivityRegister()
	{
		if (flowManager != null)
			flowManager.RegisterActivity(this);
	}

	/**
	 * Hands control back to the flow manager when one was read; otherwise it returns
	 * RESULT_CANCELED to the caller. The soft keyboard is hidden first in both cases.
	 */
	private void ActivityCancelled()
	{
		HideSoftInput();
		if (flowManager != null)
			flowManager.GoBack(this);
		else
		{
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}
	
	/**
	 * With a flow manager, GoNext with NEXTACTION_FINISHED decides what follows. Without one,
	 * RESULT_OK is returned and the activity closes.
	 */
	private void ActivityFinished()
	{
		
		HideSoftInput();
		if (flowManager != null)
		{
			flowManager.GoNext(this, NEXTACTION_FINISHED, null);
		}
		else
		{
			setResult(Activity.RESULT_OK);
			finish();
		}
		
	}
	
	/**
	 * Chooses the task constructor. A reference, meaning a new registration, also carries the
	 * custom addresses. An internal item ID makes the task load the registration and its stored
	 * addresses itself, so the address arguments are not passed on.
	 */
	private void StartLoadingInitialInformation(Address customStart, Address customEnd)
	{
		LoadInitialInformationTask task;
		if (recordedExpenseReference != null)
		{
		    task = new LoadInitialInformationTask(this, recordedExpenseReference, new InitialInformationLoadedHandler(this));
		    task.SetCustomStartAddress(customStart);
		    task.SetCustomEndAddress(customEnd);
		}
		else
		    task = new LoadInitialInformationTask(this, orginalRecordedInternalItemID, new InitialInformationLoadedHandler(this));
		
		task.Start();
	}

	private void CreateReferences()
	{
		teamSpinner = (Spinner)findViewById(R.id.spinnerTeam);
		// The adapter starts empty. ReloadTeamSpinnerAdapter fills it from listOfTeams once
		// loading ends.
		teamSpinnerAdapter = new TeamSpinnerAdapter(frmCostGeneratedKMEditor.this, new ArrayList<Team>());
		teamSpinnerAdapter.SetNullValueText(getString(R.string.generatekm_gui_calculate_team_spinner));
		teamSpinner.setAdapter(teamSpinnerAdapter);
		
		remarkText = (TextView)findViewById(R.id.remarkText);
		selectStartTypeButton = (Button)findViewById(R.id.selectStartTypeButton);
		selectEndTypeButton = (Button)findViewById(R.id.selectEndTypeButton);
		editStartAddressButton = (Button)findViewById(R.id.editStartAddressButton);
		editEndAddressButton = (Button)findViewById(R.id.editEndAddressButton);
		editRemarkButton = (Button)findViewById(R.id.editRemarkButton);
		calculateButton = (ImageButton)findViewById(R.id.calculateButton);
		totalKMField = (EditText)findViewById(R.id.totalKMEditField);
		buttonBack = (Button)findViewById(R.id.buttonAddCancel);
		buttonFinish = (Button)findViewById(R.id.buttonAddNext);
	}
	
	private void RegisterEvents()
	{
		selectStartTypeButton.setOnClickListener(this);
		selectEndTypeButton.setOnClickListener(this);
		editStartAddressButton.setOnClickListener(this);
		editEndAddressButton.setOnClickListener(this);
		calculateButton.setOnClickListener(this);
		editRemarkButton.setOnClickListener(this);
		buttonBack.setOnClickListener(this);
		buttonFinish.setOnClickListener(this);
		teamSpinner.setOnItemSelectedListener(this);
		
		// The watcher normalises typed totals and tracks whether they changed. The editor action
		// listener clamps the value to the expense range on Enter, Next or Done.
		totalKMField.addTextChangedListener(new TotalEditTextWatcher(this, totalKMField));
		totalKMField.setOnEditorActionListener(this);
	}
	
	/**
	 * Rebuilds the spinner from listOfTeams in list order. SetSelectedTeam relies on that order
	 * when it selects by index.
	 */
	private void ReloadTeamSpinnerAdapter()
	{
		if (teamSpinnerAdapter != null)
		{
			teamSpinnerAdapter.clear();
			
			for (Team item : listOfTeams)
				teamSpinnerAdapter.add(item);
			
			teamSpinnerAdapter.notifyDataSetChanged();
		}
	}
	
	private void FillData()
	{
		// Called from the loading handler on a worker thread, so it first re-posts itself to the
		// UI thread. With no reference loaded, only the team list is refreshed.
		if (InvokeUtils.InvokeRequired())
		{
			runOnUiThread(new Runnable() {
				public void run()
				{	
					FillData();
				}
			});
		}
		else
		{
			RecordedExpenseReference ref = this.recordedExpenseReference;
			
			ReloadTeamSpinnerAdapter();
			
			if (ref != null)
			{
				String startTitle = CreateStartResourceTitleFrom(ref);
				String endTitle = CreateEndResourceTitleFrom(ref);
				
				SetResourceTitleToButton(startTitle, selectStartTypeButton);
				SetResourceTitleToButton(endTitle, selectEndTypeButton);
				
				SetAddressTitleToButton(editStartAddressButton, addressStart);
				SetAddressTitleToButton(editEndAddressButton, addressEnd);
				
				// The stored total is shown only for an existing registration, and only while no
				// resource or address change has invalidated it.
				if (RequiresRecalculation() == false)
				{
					if (ref != null && ref.IsExistingRecorded())
					{
						float totalValue = ref.GetRecordedExpense().GetValue();
						SetTotalKM( totalValue);
					}
				}
				
				SetRemarkInformation(ref.GetRecordedExpense().GetRemark());
			}
			
			HideSoftInput();
		}
	}
	
	/**
	 * Title priority: a non-blank stored start title wins. Next comes the employee name, when the
	 * resource is an employee or a bare ID that matches the user's own contract. Otherwise the
	 * generic specific-address label is used if a start address exists, else an empty string.
	 */
	private String CreateStartResourceTitleFrom(RecordedExpenseReference ref)
	{
		RecordedExpenseReference.RecordedExpenseResourceReference resourceRef = ref.GetStartResourceReference();
		
		if (!StringUtils.IsNullOrWhiteSpace(ref.GetRecordedExpense().GetStartResourceTitle()))
			return ref.GetRecordedExpense().GetStartResourceTitle();
		
		if (resourceRef.GetEmployee() != null || (resourceRef.HasObjectValue() == false 
				&& resourceRef.HasValue() == true 
				&& EmployeeContractAdapter.IsOwnEmployeeContract(Global.getGlobalApplicationContext().getEmployeeContractID(), resourceRef.GetIDReference()) == true))
		{
			// Coalesce falls back to the logged-in employee when the reference holds only a
			// contract ID.
			return CreateEmployeeTitle(Coalescer.Coalesce(resourceRef.GetEmployee(), Global.getGlobalApplicationContext().getEmployee()));
		}
		else
			return addressStart != null ? this.getString(R.string.frmcostgeneratedkmeditor_specific_address) : "";
	}
	
	private String CreateEmployeeTitle(Employee emp)
	{
		String title = emp.getTitle();
		
		if (!StringUtils.IsNullOrWhiteSpace(emp.getFirstName()))
			title += ", " + emp.getFirstName();
		else if (!StringUtils.IsNullOrWhiteSpace(emp.getInitials()))
			title += ", " + emp.getInitials();
		
		return title;
	}
	
	/**
	 * Mirrors the start-side title rules, but reads the end reference and falls back on
	 * addressEnd.
	 */
	private String CreateEndResourceTitleFrom(RecordedExpenseReference ref)
	{
		RecordedExpenseReference.RecordedExpenseResourceReference resourceRef = ref.GetEndResourceReference();
		
		if (!StringUtils.IsNullOrWhiteSpace(ref.GetRecordedExpense().GetEndResourceTitle()))
			return ref.GetRecordedExpense().GetEndResourceTitle();
		
		if (resourceRef.GetEmployee() != null || (resourceRef.HasObjectValue() == false 
				&& resourceRef.HasValue() == true 
				&& EmployeeContractAdapter.IsOwnEmployeeContract(Global.getGlobalApplicationContext().getEmployeeContractID(), resourceRef.GetIDReference()) == true))
		{
			return CreateEmployeeTitle(Coalescer.Coalesce(resourceRef.GetEmployee(), Global.getGlobalApplicationContext().getEmployee()));
		}
		else
			return addressEnd != null ? this.getString(R.string.frmcostgeneratedkmeditor_specific_address) : "";
	}
	
	private void SetRemarkInformation(final String remark)
	{
		if (InvokeUtils.InvokeRequired())
		{
			runOnUiThread(new Runnable() {
				public void run()
				{	
					SetRemarkInformation(remark);
				}
			});
		}
		else
		{
			// A blank remark shows the grey prompt text; any other remark is shown itself, in
			// black.
			if (StringUtils.IsNullOrWhiteSpace(remark))
			{
				editRemarkButton.setTextColor(Color.GRAY);
				editRemarkButton.setText(R.string.registration_remark_set);
			}
			else
			{
				editRemarkButton.setTextColor(Color.BLACK);
				editRemarkButton.setText(remark);
			}
			editRemarkButton.invalidate();
		}
		
	}
	
	void SetEmployeeAddres(Address address)
	{
		this.employeeAddress = address;
	}
	
	private static void SetResourceTitleToButton(String value, Button button)
	{	
		if(StringUtils.IsNullOrWhiteSpace(value))
			button.setText("");
		else
			button.setText(value);
	}
	
	/**
	 * A null address leaves the button text empty.
	 */
	private void SetAddressTitleToButton(final Button button, Address value)
	{
		String message = "";
		if(value != null)
			message = CreateAddressInfoFrom(value);
		
		SetTextToButton(button, message);
	}
	
	
	private void SetTextToButton(final Button button, final String message)
	{
		// A null button throws at once. Off the UI thread the method posts itself to the button's
		// message queue and runs the same check again there.
		if(button == null)
			throw new NullPointerException("The button supplied cannot be null.");
		
		if(!InvokeUtils.InvokeRequired())
		{
			button.setText(message);
			button.invalidate();
		}
		else
			button.post(new Runnable()
			{
				@Override
				public void run()
				{
					SetTextToButton(button, message);	
				}
			});
	}
	
	/**
	 * Builds two lines: 'number[-postfix], street' and then 'postal code[, city]'. For example,
	 * number 12, postfix A, street S, code P and city C give '12-A, S' and 'P, C'. A blank postfix
	 * or city drops its separator.
	 */
	private static String CreateAddressInfoFrom(Address address)
	{
		if(address != null)
		{
			StringBuilder temp = new StringBuilder();
			temp.append(address.getHousenumber());
			if(!StringUtils.IsNullOrWhiteSpace(address.getHouseNumberPostfix()))
				temp.append("-" + address.getHouseNumberPostfix());
			temp.append(", ");
			temp.append(address.getStreet());
			temp.append("\n");
			temp.append(address.getPostalCode());
			
			if(!StringUtils.IsNullOrWhiteSpace(address.getCity()))
			{
				temp.append(", ");
				temp.append(address.getCity());
			}
			
			return temp.toString();
		}
		else
			return "";
	}
	

	
	private void SetTotalKM(final Float value)
	{
		if(InvokeUtils.InvokeRequired())
			runOnUiThread(new Runnable(){
				@Override
				public void run()
				{
					SetTotalKM(value);
				}
			});
		else
		{
			// There are three display cases. Null clears the field and colours the hint red when a
			// recalculation is due, grey otherwise. Exactly 0 shows the filler string. Any other
			// value is formatted with two decimals, e.g. 7.5 as '7.50'.
			if (value == null)
			{
				if (RequiresRecalculation())
					totalKMField.setHintTextColor(Color.RED);
				else
					totalKMField.setHintTextColor(Color.GRAY);
				totalKMField.setText(null);
			}
			else if (value == 0F)
				totalKMField.setText(R.string.generatekm_gui_calculate_total_filler);
			else 
			{
				String temp = totalFormat.format(value);
				totalKMField.setText(temp);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		// Until loading has succeeded, any click except back and remark restarts the loading
		// instead of running its own action. This keeps editors from opening without the lists and
		// expense settings they need.
		if (!hasInformationLoaded && v != buttonBack && v != editRemarkButton)
		{
			ShowLoadingDialog();
            StartLoadingInitialInformation(addressStart, addressEnd);
		}
		else if (v == this.selectStartTypeButton)
			StartChangeResourceActivity(true);
		else if (v == this.selectEndTypeButton)
			StartChangeResourceActivity(false);
		else if (v == this.editStartAddressButton)
			StartEditAddress(true);
		else if (v == this.editEndAddressButton)
			StartEditAddress(false);
		else if (v == this.calculateButton)
		{
			// The calculate dialog is shown before the task starts. HideCalculateDialog runs on
			// the completion path, the failure path and when starting the task throws.
			ShowCalculateDialog();
			StartCalculateDistance();
		}
		else if (v == this.editRemarkButton)
		{
			// The popup receives the current remark. The edited text comes back under
			// SUBACTIVITY_REMARK.
			final Intent nextIntent = ActivityFactory.GetDefaultInstance().CreateRegistrationRemarkPopup(recordedExpenseReference.GetRecordedExpense().GetRemark());
			startActivityForResult(nextIntent, SUBACTIVITY_REMARK);
		}
		else if (v == this.buttonBack)
			ActivityCancelled();
		else if (v == this.buttonFinish)
			HandleFinishTouched();
	}
	
	private void StartChangeResourceActivity(boolean onStartMode)
	{
		// Must be set before the wizard starts, because its result is applied to whichever side
		// this flag names.
		changedStartMode = onStartMode;
		final Intent nextIntent = CreateCostAddGeneratedKMWizard(onStartMode);
		startActivityForResult(nextIntent, onStartMode ? SUBACTIVITY_CHANGE_STARTRESOURCE : SUBACTIVITY_CHANGE_ENDRESOURCE);
	}

	public Intent CreateCostAddGeneratedKMWizard(boolean onStartMode)
	{
		int startContractID = Global.getGlobalApplicationContext().getEmployeeContractID();
		// Opens the resource wizard for the user's contract and the registration's date,
		// preselecting the category that matches the current resource.
		return ActivityFactory.GetDefaultInstance().CostAddGeneratedKMWizard(startContractID, GetRecordedDate(), expenseInfo,  
				false, onStartMode, DetermineInitialSelection(onStartMode));
	}

	private AddGeneratedKMInitialSelection DetermineInitialSelection(boolean isStart)
	{
		RecordedExpenseResourceReference reference;
		
		if (isStart)
			reference = recordedExpenseReference.GetStartResourceReference();
		else
			reference = recordedExpenseReference.GetEndResourceReference();
		
		// Checks in a fixed order: client, then employee (an object or the user's own contract
		// ID), then location, then office task. Any other ID, or a non-empty address, gives
		// CustomAddress; otherwise Default. So a bare ID that is not one of the user's contracts
		// counts as a custom address.
		if (reference.GetClient() != null)
			return AddGeneratedKMInitialSelection.Client;
		else if (reference.GetEmployee() != null || (reference.GetIDReference() != null 
				&& EmployeeContractAdapter.IsOwnEmployeeContract(Global.getGlobalApplicationContext().getEmployeeContractID(), reference.GetIDReference())))
			return AddGeneratedKMInitialSelection.Employee;
		else if (reference.GetLocation() != null)
			return AddGeneratedKMInitialSelection.Location;
		else if (reference.GetOfficeTask() != null)
			return AddGeneratedKMInitialSelection.OfficeTask;
		else if (reference.GetIDReference() != null || AddressUtils.IsNullOrEmptyAddress(isStart ? addressStart : addressEnd)== false)
			return AddGeneratedKMInitialSelection.CustomAddress;
		else
			return AddGeneratedKMInitialSelection.Default;
	}

	private void StartEditAddress(boolean startEditMode)
	{
		int requestCode;
		Address addressModel;
		String activityTitle;
		List<Address> addressList;
		boolean isRequired;
		
		// The editor gets a copy of the side's address and of its resource address list.
		// Cancelling therefore leaves the fields untouched, and the result arrives under the
		// side's request code.
		if (startEditMode)
		{
			requestCode = SUBACTIVITY_ADDRESEDIT_START;
			addressModel = new Address(addressStart);
			activityTitle = getString(R.string.frmcostaddgeneratedkm_title_specificaddress_start);
			addressList = CreateListCopyFrom(listOfStartResourceAddresses);
			isRequired = IsAddressRequired(true);
		}
		else
		{
			requestCode = SUBACTIVITY_ADDRESEDIT_END;
			addressModel = new Address(addressEnd);
			activityTitle = getString(R.string.frmcostaddgeneratedkm_title_specificaddress_end);
			addressList = CreateListCopyFrom(listOfEndResourceAddresses);
			isRequired = IsAddressRequired(false);
		}
			
		// A required side makes the editor demand every field. Otherwise, empty fields return
		// null, which clears that side's address.
		AddressEditSaveMode saveMode = isRequired ? AddressEditSaveMode.AllFieldsRequired : AddressEditSaveMode.EmptyFielsReturnsNull;
		
		final Intent nextIntent = ActivityFactory.GetDefaultInstance().CreateAddressEdit(activityTitle, addressModel, addressList, 
				listOfCountries, defaultCountryMnemonic, saveMode);
		startActivityForResult(nextIntent, requestCode);
	}

	private boolean IsAddressRequired(boolean isStart)
	{
		// Reads the expense's per-side address setting. Any value other than 0 or 2 counts as
		// required, e.g. 1 yields true. expenseInfo must be loaded before this is called.
		byte addressConfig = isStart ? expenseInfo.getConfigAddresStart() : expenseInfo.getConfigAddresEnd();
		
		return addressConfig != 2 && addressConfig != 0;
	}

	private void StartCalculateDistance()
	{
		try
		{
			// Set before the task starts so the text watcher treats the coming field update as
			// calculated. If building or starting the task throws, the catch clears the flag and
			// both dialogs.
			isCalculatedEdit = true;
			
			ExpenseRecorded value = recordedExpenseReference.GetRecordedExpense();
			
			// Sends the current addresses and registration for the user's contract, date and team.
			// The listener passes the outcome to CalculateDistanceCompleted or
			// CalculateDistanceFaulted.
			CalculateKMDistanceTask task = new CalculateKMDistanceTask(Global.getGlobalApplicationContext().getEmployeeContractID(), value.GetDate(),
					value.getTeamID(), CreateRequestCollection());
			task.SetTaskListener(new CalculateKMDistanceTaskListener(this));
			task.Start();
		}
		catch (Exception e)
		{
			HideLoadingDialog();
			isCalculatedEdit = false;
			HideCalculateDialog();
		}
	}

	private Collection<CalculateRecordedExpenseRequest> CreateRequestCollection()
	{
		// Always a single request. The task and the completion handler still work with
		// collections, and GetCalculatedTotal sums whatever comes back.
		Collection<CalculateRecordedExpenseRequest> requests = new ArrayList<CalculateRecordedExpenseRequest>();

		CalculateRecordedExpenseRequest request = new CalculateRecordedExpenseRequest();
		request.SetAddressStart(addressStart);
		request.SetAddressEnd(addressEnd);
		request.SetValue(recordedExpenseReference.GetRecordedExpense());
		requests.add(request);

		return requests;
	}

	private List<Address> CreateListCopyFrom(Collection<Address> sourceList)
	{
		// Copies the list into a new ArrayList without copying the Address objects. A null source
		// gives an empty list.
		List<Address> result = new ArrayList<Address>();
		if (sourceList != null)
			for (Address item : sourceList)
				result.add(item);
		return result;
	}
	
	boolean IsClientResource(RecordedExpenseResourceReference resource)
	{
		// True only for an object-valued reference that holds a client; a bare ID never counts.
		// IsOfficeTaskResource follows the same rule for office tasks.
		return resource.HasObjectValue() && resource.GetClient() != null;
	}

	boolean IsOfficeTaskResource(RecordedExpenseResourceReference resource)
	{
		return resource.HasObjectValue() && resource.GetOfficeTask() != null;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled sub-activities change nothing. Every OK result marks the item as changed and
		// shows the loading dialog.
		if (resultCode != Activity.RESULT_OK)
			return;
		
		boolean wasLoadingTriggered = false;
		ShowLoadingDialog();
		itemHasChanged = true;
		
		switch (requestCode)
		{
			case SUBACTIVITY_CHANGE_STARTRESOURCE:
    			// Nulling the snapshot and clearing the edited flag keeps the old start address
    			// out of the reuse check once the resource itself has changed.
    			this.initialAddressStart = null;
    			hasAddressStartValueChanged = false;
				wasLoadingTriggered = true;
				HandleResourceChanged(data.getExtras());
				break;
			case SUBACTIVITY_CHANGE_ENDRESOURCE:
    			this.initialAddressEnd = null;
                hasAddressEndValueChanged = false;
				wasLoadingTriggered = true;
				HandleResourceChanged(data.getExtras());
				break;
				
			case SUBACTIVITY_ADDRESEDIT_START:
				hasAddressStartValueChanged = true;
				FlagRecalculateRequired();
				// The editor may return null when all fields were left empty, which leaves this
				// side without an address.
				addressStart = ActivityResultExtractor.ReadAddressEditResult(data);
				if(addressStart != null)
					SetAddressValidRange(addressStart, GetRecordedDate());
				SetAddressTitleToButton(editStartAddressButton, addressStart);
				break;
			case SUBACTIVITY_ADDRESEDIT_END:
				hasAddressEndValueChanged = true;
				FlagRecalculateRequired();
				addressEnd = ActivityResultExtractor.ReadAddressEditResult(data);
				if(addressEnd != null)
					SetAddressValidRange(addressEnd, GetRecordedDate());
				SetAddressTitleToButton(editEndAddressButton, addressEnd);
				break;
				
			case SUBACTIVITY_REMARK:
				String remark = ActivityResultExtractor.ReadRegistrationRemarkResult(data);
				// The remark is written straight into the registration, so the next save sends it.
				recordedExpenseReference.GetRecordedExpense().SetRemark(remark);
				SetRemarkInformation(remark);
				break;
		}

		// Resource changes start a reload whose handler hides the dialog, so only the other cases
		// hide it here.
		if (!wasLoadingTriggered)
			HideLoadingDialog();
	}

	/**
	 * Invalidates the total and zeroes the stored value. If the result bundle held a resource, it
	 * then reloads using the address the wizard returned for the changed side.
	 */
	private void HandleResourceChanged(Bundle data)
	{
		FlagRecalculateRequired();
		recordedExpenseReference.GetRecordedExpense().SetValue(0);		
		if (TryReadOutRecordedExpenseResourceReference(data))
			StartLoadingInitialInformation(addressStart, addressEnd);
	}
	
	/**
	 * Sets ValidFrom and ValidTo to the same instant, so the address is valid on the
	 * registration's day only.
	 */
	private static void SetAddressValidRange(Address address, Date date)
	{
		DateTime startDate = new DateTime(date);
		address.setValidFrom(startDate);
		address.setValidTo(startDate);
	}
	
	/**
	 * Clears the side named by changedStartMode and copies the wizard's 'Result' reference into
	 * it. Object values keep the first non-null kind in the order client, location, office task,
	 * employee. A bare ID becomes the logged-in employee when it is one of the user's contracts;
	 * otherwise it stays an ID. The side's address is replaced by 'ResultAddress', which may be
	 * null. Returns false when 'Result' is absent or anything throws.
	 */
	private boolean TryReadOutRecordedExpenseResourceReference(Bundle bundle)
	{
		try
		{
			boolean result = false;
			if (bundle.containsKey("Result"))
			{
				RecordedExpenseResourceReference tempResource = (RecordedExpenseResourceReference)bundle.getSerializable("Result");
				
				RecordedExpenseResourceReference toResource;
				if (changedStartMode)
					toResource = recordedExpenseReference.GetStartResourceReference();
				else
					toResource = recordedExpenseReference.GetEndResourceReference();
				
				toResource.ClearResourceReference();
				
				if (tempResource.HasObjectValue())
				{
					if (tempResource.GetClient() != null)
						toResource.SetResource(tempResource.GetClient());
					else if(tempResource.GetLocation() != null)
						toResource.SetResource(tempResource.GetLocation());
					else if(tempResource.GetOfficeTask() != null)
						toResource.SetResource(tempResource.GetOfficeTask());
					else if(tempResource.GetEmployee() != null)
						toResource.SetResource(tempResource.GetEmployee());
				}					
				else if(tempResource.HasValue())
				{
					if (IsEmployeeContractReference(tempResource.GetIDReference()) )
						toResource.SetResource(Global.getGlobalApplicationContext().getEmployee());
					else
						toResource.SetIDReference(tempResource.GetIDReference());
				}
				
				if (changedStartMode)
					addressStart = (Address)bundle.getSerializable("ResultAddress");
				else
					addressEnd = (Address)bundle.getSerializable("ResultAddress");
				result = true;
			}
			return result;
		}
		catch (Exception e)
		{
			return false;
		}
		
	}
	
	/**
	 * Searches the logged-in employee's contracts one by one for the ID. Null or empty contracts
	 * give false.
	 */
	boolean IsEmployeeContractReference(int contractID)
	{
		Collection<EmployeeContract> contracts = Global.getGlobalApplicationContext().getEmployee().getContracts();
		if (!CollectionUtils.IsNullOrEmpty(contracts))
		{
			for (EmployeeContract contract : contracts)
				if (contractID == contract.getID())
					return true;
		}
		return false;
	}
	
	/**
	 * Posts itself to the UI thread when called from a worker.
	 */
	void SetTotalKMHint(final int resourceID)
	{
		if (!InvokeUtils.InvokeRequired())
			totalKMField.setHint(resourceID);
		else
			runOnUiThread(new Runnable() {
				public void run()
				{
					SetTotalKMHint(resourceID);
				}
			});
	}
	
	private void FlagRecalculateRequired()
	{
		// The flag is set before the thread check, so callers see it at once. The UI part then
		// shows the recalculate hint and clears the field, and SetTotalKM colours that hint red
		// because the flag is already set.
		requiresRecalculation = true;

		if (!InvokeUtils.InvokeRequired())
		{
			requiresRecalculation = true;
			
			SetTotalKMHint(R.string.frmcostgeneratedkmeditor_total_filler_recalculate);
			SetTotalKM(null);
		}
		else
			runOnUiThread(new Runnable()
			{

				public void run()
				{
					FlagRecalculateRequired();
				}
			});
	}	
	
	/**
	 * Checks run in order, and the first failure shows a toast and stops. A '?' total skips every
	 * check and saves 0. Otherwise the total must be present, below 10000 and inside the expense
	 * range; a remark is needed when the remark setting is 1; and a side whose address setting is
	 * 1 needs a complete address.
	 */
	private void HandleFinishTouched()
	{
		Float input = GetTotalKMInput();
		
		
		if(IsUnknownKMTotal())
		{
			PreStartSavingRecordedExpense(0F);
		}
		else if(input == null)
			ShowToast(R.string.frmcostgeneratedkmeditor_missing_total);
		else if(input >= 10000)
			ShowToast(this.getString(R.string.frmcostgeneratedkmeditor_total_invalid, 10000));
		else if(OutsideExpenseLimit(input))
		{
			String exceeded = this.getString(R.string.frmcostgeneratedkmeditor_expense_limit);
			// A negative limit is shown with the unrestricted text instead of a number.
			float min = GetExpenseRangeLimitAsFloat(expenseInfo.getRangeMin());
			float max = GetExpenseRangeLimitAsFloat(expenseInfo.getRangeMax());

			exceeded = String.format(exceeded, 
					min < 0 ? getString(R.string.generatekm_expense_unrestricted_lowerlimit) : Float.toString(min),
					max < 0 ? getString(R.string.generatekm_expense_unrestricted_upperlimit) : Float.toString(max));
			
			ShowToast(exceeded);
		}
		else if(expenseInfo != null && expenseInfo.getConfigRemark() == 1
			&& StringUtils.IsNullOrEmpty(recordedExpenseReference.GetRecordedExpense().GetRemark()))
		{
			ShowToast(R.string.expense_save_failed_value_remark);
		}
		else if((expenseInfo.getConfigAddresStart() == 1 && !IsAddressFilled(addressStart))
				|| (expenseInfo.getConfigAddresEnd() == 1 && !IsAddressFilled(addressEnd)))
		{
			ShowToast(R.string.costmodule_toast86);
		}
		else if (orginalRecordedInternalItemID !=null && (itemHasChanged || itemTeamChanged || itemValueHasChanged ))
		{
			PreStartSavingRecordedExpense(input);
		}
		else if ((orginalRecordedInternalItemID !=null && itemHasChanged == false))
		{
			ActivityFinished();
		}
		else
		{
			PreStartSavingRecordedExpense(input);
		}
	}
	
	private boolean IsAddressFilled(Address address)
	{
		// City, country, house number, postal code and street must all be non-empty; the postfix
		// is optional.
		return address != null 
				&& !StringUtils.IsNullOrEmpty(address.getCity())
				&& !StringUtils.IsNullOrEmpty(address. getCountry())
				&& !StringUtils.IsNullOrEmpty(address.getHousenumber())
				&& !StringUtils.IsNullOrEmpty(address.getPostalCode())
				&& !StringUtils.IsNullOrEmpty(address.getStreet()); 
	}
		
	/**
	 * Stores the value, resets the reuse and adjust flags, and then asks, for each side the user
	 * edited, whether the original address content is shared that day. If either side is shared,
	 * the user chooses whether the others change too; otherwise only this registration is saved.
	 */
	private void PreStartSavingRecordedExpense(float value)
	{
		this.isEndAddressReused = this.isStartAddressReused = false;
		this.adjustEndToStartAddress = this.adjustStartToEndAddress = false;
		recordedExpenseReference.GetRecordedExpense().SetValue(value);
		int employeeContractID = Global.getGlobalApplicationContext().getEmployeeContractID();
		RecordedExpenseResourceReference startResourceRef = recordedExpenseReference.GetStartResourceReference();
		RecordedExpenseResourceReference endResourceRef = recordedExpenseReference.GetEndResourceReference();
		
		if (hasAddressStartValueChanged)
		{
			isStartAddressReused = IsRecordedExpenseResourceAddressReused(employeeContractID, GetRecordedDate(), initialAddressStart);
			// These extra checks only run when allowAdjustCurrentRegistrationAddresses is set.
			// They test whether start and end originally pointed at the same address.
			if (this.allowAdjustCurrentRegistrationAddresses)
				if (AreResourceAddressesSame(startResourceRef.GetIDReference(), endResourceRef.GetIDReference(), initialAddressStart, initialAddressEnd))
				{
					if (AreResourceAddressesSame(startResourceRef.GetIDReference(), endResourceRef.GetIDReference(), initialAddressStart, addressEnd))
						isStartAddressReused = true;
					// Clearing the end flag skips the end-side check below. In edit mode it also
					// keeps GetCurrentRecordedExpenseToProcess from sending a new end address.
					hasAddressEndValueChanged = false;
				}
		}
		if (hasAddressEndValueChanged)
		{
			isEndAddressReused = IsRecordedExpenseResourceAddressReused(employeeContractID, GetRecordedDate(), initialAddressEnd);
			
			if (this.allowAdjustCurrentRegistrationAddresses)
				if (AreResourceAddressesSame(startResourceRef.GetIDReference(), endResourceRef.GetIDReference(), initialAddressEnd, initialAddressStart))
				{
					if (AreResourceAddressesSame(startResourceRef.GetIDReference(), endResourceRef.GetIDReference(), initialAddressEnd, addressStart))
						this.isEndAddressReused = this.adjustStartToEndAddress = true;
					hasAddressEndValueChanged  = false;
				}
		}

		if (!isStartAddressReused && !isEndAddressReused)
			StartSavingRecordedExpense(false);
		else
			ShowAdjustOtherAddressesDialog();	
	}
	
	/**
	 * Both resource IDs must be null, or both non-null, and the two addresses must match by
	 * AddressUtils. For example, a start ID with a null end ID gives false whatever the addresses
	 * are.
	 */
	private static boolean AreResourceAddressesSame(Integer resourceRefStartID, Integer resourceRefEndID, Address startAddresToCheck, Address endAddresToCheck) {
		if (resourceRefStartID != null)
			return resourceRefEndID != null && AddressUtils.IsSameAddress(startAddresToCheck, endAddresToCheck);
		else
			return resourceRefEndID == null && AddressUtils.IsSameAddress(startAddresToCheck, endAddresToCheck);
	}
	
	/**
	 * Counts addresses with the same content used on the date. More than one counts as reused: a
	 * count of 1 is not, 2 is. Any error gives false, so the save then skips the dialog for that
	 * side.
	 */
	private boolean IsRecordedExpenseResourceAddressReused(int employeeContractID, Date date, Address address)
	{
		boolean result = false;
		try
		{
			long count = new RecordedExpenseAddressAdapter(employeeContractID).AddressWithSameContentUsedCountOn(address, date);
			result = count > 1;
		}
		catch (Exception e)
		{
		}
		return result;
	}
	
	private void ShowAdjustOtherAddressesDialog()
	{
		 // Yes saves this registration together with those sharing the address; No saves only this
		 // one. Dismissing the dialog without choosing saves nothing.
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 builder.setIcon(android.R.drawable.ic_dialog_alert);
		 builder.setTitle(R.string.attention);
		 builder.setMessage(R.string.registration_confirm_adjustother_addresses);
		 builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		 {
			public void onClick(DialogInterface dialog,int which)
			 {
				StartSavingRecordedExpense(true);
			 }
		 });
		 builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
		 {
			 public void onClick(DialogInterface dialog,int which)
			 {
				 StartSavingRecordedExpense(false);
			 }
		 });
		 builder.show();		
	}
	
	private void StartSavingRecordedExpense(boolean savePlusOtherChanges)
	{
		// Appointment refresh stays paused until HandleServiceSavingCompleted or
		// HandleServiceSavingFailed turns it back on, so every path out of this method must reach
		// one of them.
		SyncService.SetAllowAppointmentsRefresh(false);
		ShowLoadingDialog();
		Collection<RecordedExpenseInfo> allKmsToProcess = new ArrayList<RecordedExpenseInfo>();
		if (savePlusOtherChanges)
		{
			if (allowAdjustCurrentRegistrationAddresses)
			{
				if (adjustEndToStartAddress)
				{
					// The copy's ID is cleared so that it does not carry the other side's address
					// ID.
					addressEnd = new Address(this.addressStart);
					addressEnd.setID(null);
				}
				if (adjustStartToEndAddress)
				{
					addressStart = new Address(this.addressEnd);
					addressStart.setID(null);
				}
			}
			Collection<RecordedExpenseInfo> sharedKms = GetAllRecordedExpensesToProcess();
			// Null signals that gathering failed. The failure path restores appointment refresh
			// and hides the loading dialog.
			if (sharedKms == null)
			{
				HandleServiceSavingFailed(new ErrorInformation("Gathering the registrations sharing the address failed."));
				return;
			}
			allKmsToProcess.addAll(sharedKms);
		}
		else 
			allKmsToProcess.add(GetCurrentRecordedExpenseToProcess());
		
		// New registrations go to the save task and edits to the update task. Both report to
		// SaveOneRitKMRegistrationListener.
		if (!isEditmode)
			StartSaveCalculatedDistanceKMTask(allKmsToProcess);
		else
			UpdateRecordedExpenseInfoCollection(allKmsToProcess);
		
	}

	private RecordedExpenseInfo GetCurrentRecordedExpenseToProcess()
	{
		// Works on a copy of the registration. A new registration always sends both addresses. An
		// edit sends only the sides the user changed, and drops the stored address ID so the new
		// address is used.
		RecordedExpenseInfo recordedExpenseInfo = CreateUncalculatedRecordedExpenseInfo(recordedExpenseReference.GetRecordedExpense());
		
		ExpenseRecorded expenseRecorded = recordedExpenseInfo.GetValue();
		
		if (!isEditmode || hasAddressStartValueChanged)
		{
			expenseRecorded.SetStartAddressID(null);
			recordedExpenseInfo.SetRecordedExpenseAddressStart(CreateRecordedExpenseAddressFrom(addressStart, GetRecordedDate()));
		}
		if (!isEditmode || hasAddressEndValueChanged)
		{
			expenseRecorded.SetEndAddressID(null);
			recordedExpenseInfo.SetRecordedExpenseAddressEnd(CreateRecordedExpenseAddressFrom(addressEnd, GetRecordedDate()));
		}
			
		FillResourceIDReferences(recordedExpenseInfo);
		
		SetInputValueTo(recordedExpenseInfo, recordedExpenseReference.GetRecordedExpense().GetValue());
		return recordedExpenseInfo;
	}

	private Collection<RecordedExpenseInfo> GetAllRecordedExpensesToProcess()
	{
		// Collects the internal IDs of addresses with the same content on the day, loads every
		// registration that uses any of them, and points those registrations at the new addresses.
		// A failure returns null.
		Collection<RecordedExpenseInfo> recordedExpenseInfos = new ArrayList<RecordedExpenseInfo>();
		
		try
		{
			Collection<ExpenseRecorded> allRecordedExpenseForAddresses = new ArrayList<ExpenseRecorded>();
			
			List<Long> internalIDsOfAddresesOnStart = new ArrayList<Long>();
			List<Long> internalIDsOfAddresesOnEnd = new ArrayList<Long>();
			List<Long> allAddressesInternalIDs = new ArrayList<Long>();
			
			RecordedExpenseAddressAdapter recordedExpenseAddressAdapter = new RecordedExpenseAddressAdapter(Global.getGlobalApplicationContext().getEmployeeContractID());
			
			ExpenseRecorded currentExpenseRecorded = recordedExpenseReference.GetRecordedExpense();
			
			
			// A side whose snapshot was nulled by a resource change is skipped.
			if (isStartAddressReused && initialAddressStart != null)
				FillWithInternalRecordedExpenseAddressID(recordedExpenseAddressAdapter.GetSameAddressesOn(initialAddressStart, currentExpenseRecorded.GetDate()), internalIDsOfAddresesOnStart);

			if (isEndAddressReused && initialAddressEnd != null)
				FillWithInternalRecordedExpenseAddressID(recordedExpenseAddressAdapter.GetSameAddressesOn(initialAddressEnd, currentExpenseRecorded.GetDate()), internalIDsOfAddresesOnEnd);

			allAddressesInternalIDs.addAll(internalIDsOfAddresesOnStart);
			allAddressesInternalIDs.addAll(internalIDsOfAddresesOnEnd);
			
			// Maps the collected address IDs to the registrations that use them and loads those
			// registrations, which can include the current one.
			allRecordedExpenseForAddresses.addAll(RecordedExpenseAdapter.GetRecordedExpenseFor(RecordedExpenseAddressAdapter.GetRecordedExpenseInternalIDFor(allAddressesInternalIDs)));
			
			RecordedExpenseInfo  currentRecordedExpenseInfo;
			
			for (ExpenseRecorded expenseRecorded : allRecordedExpenseForAddresses)
			{
				// For the current registration, the in-memory copy and its entered value are used
				// instead of the stored record.
				if (expenseRecorded.GetInternalItemID() == currentExpenseRecorded.GetInternalItemID())
				{
					currentRecordedExpenseInfo = CreateUncalculatedRecordedExpenseInfo(currentExpenseRecorded);
					SetInputValueTo(currentRecordedExpenseInfo, currentExpenseRecorded.GetValue());
				}
				else
					currentRecordedExpenseInfo = CreateUncalculatedRecordedExpenseInfo(expenseRecorded);
				
				Long startAddressInternalIDOnValue = expenseRecorded.GetStartAddressInternalItemID();
				Long endAddressInternalIDOnValue = expenseRecorded.GetEndAddressInternalItemID();
				
				// An address that matched the original start gets the new start address; any other
				// match gets the new end address. For example, a registration whose end used the
				// old start address receives the new start address as its end.
				if (startAddressInternalIDOnValue != null && allAddressesInternalIDs.contains(startAddressInternalIDOnValue))
				{
					currentRecordedExpenseInfo.GetValue().SetStartAddressID(null);
					currentRecordedExpenseInfo.GetValue().SetStartAddressInternalItemID(null);
					
					if (internalIDsOfAddresesOnStart.contains(startAddressInternalIDOnValue))
						currentRecordedExpenseInfo.SetRecordedExpenseAddressStart(CreateRecordedExpenseAddressFrom(addressStart, GetRecordedDate()));
					else
						currentRecordedExpenseInfo.SetRecordedExpenseAddressStart(CreateRecordedExpenseAddressFrom(addressEnd, GetRecordedDate()));
				}
				
				if (endAddressInternalIDOnValue != null && allAddressesInternalIDs.contains(endAddressInternalIDOnValue))
				{
					currentRecordedExpenseInfo.GetValue().SetEndAddressID(null);
					currentRecordedExpenseInfo.GetValue().SetEndAddressInternalItemID(null);

					if (internalIDsOfAddresesOnStart.contains(endAddressInternalIDOnValue))
						currentRecordedExpenseInfo.SetRecordedExpenseAddressEnd(CreateRecordedExpenseAddressFrom(addressStart, GetRecordedDate()));
					else
						currentRecordedExpenseInfo.SetRecordedExpenseAddressEnd(CreateRecordedExpenseAddressFrom(addressEnd, GetRecordedDate()));
				}
				recordedExpenseInfos.add(currentRecordedExpenseInfo);
			}
		}
		catch (Exception e)
		{
			return null;
			
		}
		
		return recordedExpenseInfos;
	}

	private void FillWithInternalRecordedExpenseAddressID(Collection<RecordedExpenseAddress> collectionToSource,	List<Long> fillableList)
	{
		// Adds each internal address ID once, keeping the order in which they were first seen.
		for (RecordedExpenseAddress address : collectionToSource)
		{
			if (!fillableList.contains(address.GetInternalRecordedExpenseAddressID()))
				fillableList.add(address.GetInternalRecordedExpenseAddressID());
		}
	}
	
	private RecordedExpenseInfo CreateUncalculatedRecordedExpenseInfo(ExpenseRecorded value)
	{
		// Wraps a new ExpenseRecorded built from value. No addresses are attached yet; callers add
		// them.
		RecordedExpenseInfo result = new RecordedExpenseInfo();
		ExpenseRecorded expenseRecorded = new ExpenseRecorded(value);
		result.SetValue(expenseRecorded);
		return result;
	}
	
	private void FillResourceIDReferences(RecordedExpenseInfo recordedExpenseinfo)
	{
		ExpenseRecorded value = recordedExpenseinfo.GetValue();
		Date date = value.GetDate();
		// Both IDs come from this screen's resource references.
		value.SetStartResourceID(GetResourceIDFor(recordedExpenseReference.GetStartResourceReference(), date));
		value.SetEndResourceID(GetResourceIDFor(recordedExpenseReference.GetEndResourceReference(), date));
	}

	/**
	 * Turns a resource reference into the ID stored on the registration. A bare ID is kept as is.
	 * A client maps to the first product of its first Zop in clientInfo, or null when there is
	 * none. A location maps to the first entry for its rooms, an office task to its resource ID,
	 * and an employee to the user's contract ID. An empty reference yields null.
	 */
	private Integer GetResourceIDFor(RecordedExpenseResourceReference reference, Date date)
	{
		Integer result = reference.GetIDReference();
		if (reference != null && (reference.HasObjectValue() || reference.HasValue()))
		{
			if (!reference.HasObjectValue() && reference.HasValue())
				result = reference.GetIDReference();
			else if (reference.GetClient() != null)
			{
				Zop zop = CollectionUtils.FirstOrDefault(clientInfo.get(reference.GetIDReference()));
				if (zop == null || CollectionUtils.IsNullOrEmpty(zop.getZopProducts()))
					result = null;
				else
					result = CollectionUtils.First(zop.getZopProducts()).getID();
			}
			else if(reference.GetLocation() != null)
				result = CollectionUtils.FirstOrDefault(LocationRoomAdapter.GetLocationRoomsForLocationID(reference.GetIDReference()));
			else if(reference.GetOfficeTask() != null)
				result = reference.GetOfficeTask().getResourceID();
			else if (reference.GetEmployee() != null)
				result = Global.getGlobalApplicationContext().getEmployeeContractID();
			else 
				result = null;
		}
		else 
			result = null;
		
		return result;
	}
	
	private static RecordedExpenseAddress CreateRecordedExpenseAddressFrom(Address address, Date recordedDate)
	{
		RecordedExpenseAddress result;
		// Empty addresses become null, so no address is sent for that side. Missing validity dates
		// fall back to the recorded date, and the country is rebuilt from its name and mnemonic.
		if (!AddressUtils.IsNullOrEmptyAddress(address))
		{
			result = new RecordedExpenseAddress();
			result.setCity(address.getCity());
			result.SetCoordinates(new GeoCoordinates(address.GetCoordinates()));
			result.setHousenumber(address.getHousenumber());
			result.setHouseNumberPostfix(address.getHouseNumberPostfix());
			result.setPostalCode(address.getPostalCode());
			result.setStreet(address.getStreet());
			result.setValidFrom(Coalescer.Coalesce(address.getValidFrom(), recordedDate));
			result.setValidTo(Coalescer.Coalesce(address.getValidTo(), recordedDate));
			
			Country country = new Country();
			country.SetName(address.getCountry());
			country.SetMnemonic(address.getCountryMnemonic());
			
			result.setCountryInfo(country);
		}
		else
		{
			result = null;
		}
		return result;
	}

	private void StartSaveCalculatedDistanceKMTask(Collection<RecordedExpenseInfo> allKms)
	{
		int employeeContractId = Global.getGlobalApplicationContext().getEmployeeContractID();
		int sourceEmployeeContractID = Global.getGlobalApplicationContext().getEmployeeContractID();

		// Used for new registrations. UpdateRecordedExpenseInfoCollection serves edit mode with
		// the same listener.
		SaveCalculatedDistanceKMTask task = new SaveCalculatedDistanceKMTask(employeeContractId, allKms);
		task.SetTaskListener(new SaveOneRitKMRegistrationListener(this));
		task.Start();
	}

	private void UpdateRecordedExpenseInfoCollection(Collection<RecordedExpenseInfo> allKms)
	{
		int employeeContractId = Global.getGlobalApplicationContext().getEmployeeContractID();
		int sourceEmployeeContractID = Global.getGlobalApplicationContext().getEmployeeContractID();

		UpdateCalculatedDistanceKMTask task = new UpdateCalculatedDistanceKMTask(employeeContractId, allKms);
		task.SetTaskListener(new SaveOneRitKMRegistrationListener(this));
		task.Start();
	}
	
	private static void SetInputValueTo(RecordedExpenseInfo recordedExpenseInfo, float inputValue)
	{
		if (recordedExpenseInfo != null && recordedExpenseInfo.GetValue() != null)
			recordedExpenseInfo.GetValue().SetValue(inputValue);
	}
	
	Integer GetRecordedExpenseReferenceID()
	{
	    return recordedExpenseReference.GetRecordedExpense().GetRecordedID();
	}
	
	 Long GetOrginalRecordedInternalItemID()
    {
        return orginalRecordedInternalItemID;
    }
	 
	void ShowToast(final String message)
	{
		// Posts itself to the UI thread when called from a worker. Toasts always use the long
		// duration.
		if(!InvokeUtils.InvokeRequired())
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		else
			runOnUiThread(new Runnable() {
				public void run()
				{
					ShowToast(message);
				}
			});
	}
	
	void ShowToast(int resourceID)
	{
		ShowToast(getString(resourceID));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back goes through ActivityCancelled, so the flow manager sees the cancel.
			ActivityCancelled();
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Reapplies the app locale after a configuration change.
		LocaleUtils.updateLocale(this);
	}
	
	@Override
	protected void attachBaseContext(Context context)
	{
		// Wraps the base context with the locale from LocaleUtils before the activity uses it.
		Context newContext = LocaleUtils.updateLocale(context);
		super.attachBaseContext(newContext);
	}
	
	private void StartConnectionMonitor()
	{
		{
			// Started in onCreate and again in every onResume. StopConnectionMonitor runs in
			// onPause, onStop and onDestroy.
			Global.getGlobalApplicationContext().getConnectionMonitor().startListening(this);
		}
	}

	private void StopConnectionMonitor()
	{
		try
		{
			// Errors while stopping the monitor are ignored.
			if(Global.getGlobalApplicationContext().getConnectionMonitor() != null)
				Global.getGlobalApplicationContext().getConnectionMonitor().stopListening();
		}
		catch(Exception ex){}
	}
	
	@Override
	protected void onResume()
	{
		StartConnectionMonitor();
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		StopConnectionMonitor();
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		StopConnectionMonitor();
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		StopConnectionMonitor();
		super.onDestroy();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Any restore ends this screen with a cancel. When Global reports a restored state, the
		// login screen is also started with FLAG_ACTIVITY_CLEAR_TOP and the logged-out extra.
		if(((Global) getApplicationContext()).isRestored())
		{
			((Global) getApplicationContext()).setRestored(true);
			Intent intent = new Intent(this, loginCareware.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("loggedout", true);

			startActivity(intent);
		}

		ActivityCancelled();
	}
	
	private void ShowLoadingDialog()
	{
		try
		{
			loadingDialogLock.lock();
			
			if (!InvokeUtils.InvokeRequired())
			{
				// Any open loading dialog is replaced, so repeated calls leave a single one. From
				// a worker thread the method only posts itself.
				HideLoadingDialog();
				
				ProgressDialog dialog = CreateLoadingDialog();
				dialog.show();
			
				loadingDialog = dialog;
			}
			else
				runOnUiThread(new Runnable() {
					public void run()
					{
						ShowLoadingDialog();
					}
				});
		}
		finally
		{
			loadingDialogLock.unlock();
		}
	}
	
	private ProgressDialog CreateLoadingDialog()
	{		
		String message = getString(R.string.process_loading);
		
		// Indeterminate, and not cancelable by the user.
		return ProgressDialog.show(
				this, getString(R.string.process_moment), message, true, false);
	}

		
	private void ShowCalculateDialog()
	{
		try
		{
			calculateDialogLock.lock();
			
			if (!InvokeUtils.InvokeRequired())
			{
				// A previous calculate dialog is dismissed before the new one is shown.
				HideCalculateDialog();
				
				calculateDialog = new ProgressDialog(frmCostGeneratedKMEditor.this);
				calculateDialog.setTitle(getString(R.string.process_moment));
				calculateDialog.setMessage(getString(R.string.frmcostgeneratedkmeditor_recalculating));
				calculateDialog.show();
			}
			else
				runOnUiThread(new Runnable() {
					public void run()
					{
						ShowLoadingDialog();
					}
				});
		}
		finally
		{
			calculateDialogLock.unlock();
		}
	}
	
	void HideLoadingDialog()
	{
		try
		{
			loadingDialogLock.lock();
			
			if (!InvokeUtils.InvokeRequired())
			{
				// Does nothing when no dialog is open, so extra hide calls do no harm.
				if (loadingDialog != null)
				{
					loadingDialog.dismiss();
					loadingDialog = null;
				}
			}
			else
				runOnUiThread(new Runnable() {
					public void run()
					{
						HideLoadingDialog();
					}
				});
		}
		finally
		{
			loadingDialogLock.unlock();
		}
	}
	
	void HideCalculateDialog()
	{
		try
		{
			calculateDialogLock.lock();
			
			if (!InvokeUtils.InvokeRequired())
			{
				if (calculateDialog != null)
				{
					calculateDialog.dismiss();
					calculateDialog = null;
				}
			}
			else
				runOnUiThread(new Runnable() {
					public void run()
					{
						HideLoadingDialog();
					}
				});
		}
		finally
		{
			calculateDialogLock.unlock();
		}
	}
	
	void SetTeamOptions(Iterable<Team> teams)
	{
		// Called from the loading task's worker thread. It stores copies in listOfTeams, which
		// FillData later loads into the spinner; null leaves the list empty.
		listOfTeams.clear();
		if(teams != null)
			for(Team item : teams)
				listOfTeams.add(new Team(item));
	}
	
	void SetSelectedTeam(final int teamID)
	{
		if (!InvokeUtils.InvokeRequired())
		{
			if (teamSpinner != null)
			{
				// Selects the first team with the ID by its index in listOfTeams. If no team
				// matches, the selection stays as it was.
				int counter = 0;
				for (Team team : listOfTeams)
				{
					if (team.getID() == teamID)
					{
						teamSpinner.setSelection(counter);
						break;
					}
					
					counter++;
				}
			}
		}
		else
		{
			runOnUiThread(new Runnable() {
				public void run()
				{
					SetSelectedTeam(teamID);
				}
			});	
		}
	}
	
	public void SetCountryOptions(Iterable<Country> countries)
	{
		// Each option setter clears its list and stores copies, so a reload replaces the previous
		// options rather than adding to them.
		listOfCountries.clear();
		if(countries != null)
			for(Country item : countries)
				listOfCountries.add(new Country(item));
	}
	
	public void SetOfficeTaskOptions(Iterable<OfficeTask> officeTasks)
	{
		listOfOfficeTasks.clear();
		if(officeTasks != null)
			for (OfficeTask officeTask : officeTasks)
				listOfOfficeTasks.add(new OfficeTask(officeTask));
	}
	
	public void SetConfigAddressOptions(Iterable<Address> addressess)
	{
		listOfConfigAddresses.clear();
		if(addressess != null)
			for(Address item : addressess)
				listOfConfigAddresses.add(new Address(item));
	}
	
	public void SetStartAddressOptions(Iterable<Address> addressess)
	{
		listOfStartResourceAddresses.clear();
		if(addressess != null)
			for(Address item : addressess)
				listOfStartResourceAddresses.add(new Address(item));
	}
	
	public void SetEndAddressOptions(Iterable<Address> addressess)
	{
		listOfEndResourceAddresses.clear();
		if(addressess != null)
			for(Address item : addressess)
				listOfEndResourceAddresses.add(new Address(item));
	}
	
	private void FlagLoaded(boolean result, Address customStart, Address customEnd)
	{
		// Called by the loading task on its worker thread with the addresses it settled on.
		this.addressStart = customStart;
		this.addressEnd = customEnd;

		// The addresses are replaced even when loading failed. The snapshots taken here are what
		// the reuse checks compare against.
		initialAddressStart = new Address(addressStart);
		initialAddressEnd = new Address(addressEnd);

		this.hasInformationLoaded = result;
		UpdateInterfaceAfterLoadedInformation(result);
	}
	
	private void UpdateInterfaceAfterLoadedInformation(final boolean hasLoaded)
	{
		if (InvokeUtils.InvokeRequired())
			runOnUiThread(new Runnable() {
				public void run()
				{	
					UpdateInterfaceAfterLoadedInformation(hasLoaded);
				}
			});
		else
		{
			// The address buttons are enabled only after a successful load, and a failure shows a
			// toast. SetExpenseLimitations, run from the loading handler, also sets these buttons
			// from the expense settings.
			SetAddressButtonsEnabled(hasLoaded);
			
			if (!hasInformationLoaded)
				ShowToast(R.string.frmcostgeneratedkmeditor_failed_loadingdata);
		}
	}
	
	private void SetAddressButtonsEnabled(final boolean value)
	{
		if (!InvokeUtils.InvokeRequired())
		{
			editStartAddressButton.setEnabled(value);
			editEndAddressButton.setEnabled(value);
		}
		else
		{
			runOnUiThread(new Runnable() {

				@Override
				public void run()
				{
					SetAddressButtonsEnabled(value);
				}
			});
		}
	}

	/**
	 * Background load. In edit mode it first loads the registration by internal ID, hands it to
	 * the editor, fetches the day's agenda and rebuilds the resources and stored addresses from
	 * local data. Both modes then load settings, teams, countries, office tasks, addresses and the
	 * expense, and build the per-side address lists. Success, or any caught exception, ends in
	 * FlagLoaded with true or false.
	 */
	private class LoadInitialInformationTask extends Task<Object>
	{
		private Address customEndAddress;
		private Address customStartAddress;
		private List<Address> startAddressList;
		private List<Address> endAddressList;
		private List<Address> configAddresscollection;
		private int employeeContractID;
		private frmCostGeneratedKMEditor mediator;
		private Long recordedinternalItemID;
		private boolean isEditMode;
		private DateTime date;
		/**
		 * Configuration tolerances, 0 by default, passed to IsValidAt when teams, office tasks and
		 * configuration addresses are filtered by date.
		 */
		private int validBefore;
        private int validAfter;
		private RecordedExpenseReference recordedExpense;

		/**
		 * Edit-mode constructor. date stays unset until CreateRequiredRecordedExpenseInformation
		 * reads it from the loaded registration.
		 */
		public LoadInitialInformationTask(frmCostGeneratedKMEditor mediator, long recordedinternalItemID, ITaskListener<Object> listener)
		{
            Global g = Global.getGlobalApplicationContext();
		    this.employeeContractID = g.getEmployeeContractID();
            this.mediator = mediator;
		    this.recordedinternalItemID = recordedinternalItemID;
		    this.isEditMode = true;
		    
		    SetTaskListener(listener);
		}

		/**
		 * New-registration constructor. The date is taken from the given registration straight
		 * away.
		 */
		public LoadInitialInformationTask(frmCostGeneratedKMEditor mediator, RecordedExpenseReference recordedExpense, ITaskListener<Object> listener)
		{
            Global g = Global.getGlobalApplicationContext();
		    this.employeeContractID = g.getEmployeeContractID();
            this.mediator = mediator;
		    this.recordedExpense = recordedExpense;
		    this.date = DateTime.ValueOf(recordedExpense.GetRecordedExpense().GetDate());
            
		    SetTaskListener(listener);
		}

		public void SetCustomStartAddress(Address customStart)
		{
			this.customStartAddress = customStart;
		}

		public void SetCustomEndAddress(Address customEnd)
		{
			this.customEndAddress = customEnd;
		}

		@Override
		protected Object StartTask() throws OperationCanceledException
		{
		    try
			{
			    if(isEditMode) // We need to retrieve this information first to know what resources we need in the first place
			    {
	                CreateRequiredRecordedExpenseInformation();
		            
		            SetResourcesToCreatedRecordedExpense();
			    }
		        LoadInformation();

				SetResourceInformation();

				CreateAddressLists();

				//In edit mode, we will use the exact addresses
				if(!isEditMode)
				{
				    EnsureHasStartAddress();
	                EnsureHasEndAddress();				    
				}

				InformAddressOptions();

				InformLoading(true);
			}
			catch (WCFCommunicationException wcfEx)
			{
				mediator.ShowToast(R.string.wcf_offline);
				InformLoading(false);
			}
			catch (Exception ex)
			{
				InformLoading(false);
			}
			return true;
		}
		
		private void LoadInformation() throws Exception
		{
			// Order matters here. The tolerances must be read before teams and office tasks are
			// filtered, and the config and employee addresses must be set before
			// CreateAddressLists uses them. A missing employee address throws and fails the whole
			// load.
			LoadRequiredConfigValues();
            LoadTeams();
            LoadCountries();
            LoadDefaultCountry();
            LoadOfficeTasks();
            LoadConfigAddress();
            LoadEmployeeAddress();
            LoadInformationFromServer();
            LoadExpenseInformation();
		}
		
		private void LoadRequiredConfigValues()
		{
		    ConfigAdapter adapter = new ConfigAdapter();
		    validBefore = adapter.getConfigurationValueInt("A5", 0);
		    validAfter = adapter.getConfigurationValueInt("A6", 0);
		}
		
		
		private void LoadTeams()
		{
		    // With the user right, it offers every team the user may use that is valid on the
		    // date, with the registration's own team requested as well. Without the right, it
		    // offers the employee's current team only when that differs from the registration's
		    // team or the registration's team was not found. Errors are swallowed, which leaves
		    // the previous team list in place.
		    Map<Integer, Team> teamMap = new HashMap<Integer, Team>();
		    try
		    {
		        int selectedTeamID = recordedExpense.GetRecordedExpense().getTeamID();
		        Team selectedTeam = TeamAdapter.GetTeam(selectedTeamID);
		        
		        Global g = Global.getGlobalApplicationContext();
		        
		        int userID = g.getCurrentUser().getID();
		        String userRight = "2T.1";
                boolean hasUserTaskRight = UserRightAdapter.hasUserRight(getApplicationContext(), userID, userRight);
                
                
		        if (hasUserTaskRight)
		        {
		            for (Team team : TeamAdapter.GetTeams(g.getCurrentUser().getID(), "2T", selectedTeam != null ? new int[]{ selectedTeam.getID()} : null))
		            {
		                if (!teamMap.containsKey(team.getID()) && team.IsValidAt(date, validBefore, validAfter))
		                    teamMap.put(team.getID(), team);
		            }
		        }
		        else
		        {
		            int currentTeamID = g.getEmployee().getCurrentContract().getCurrentTeamID();
		            if (currentTeamID != selectedTeamID || selectedTeam == null)
		            {
		                Team currentTeam = TeamAdapter.GetTeam(currentTeamID);
		                if (currentTeam != null)
		                    teamMap.put(currentTeam.getID(), currentTeam);
		            }
		        }
		        
		        // The selected team comes first, followed by the other valid teams.
		        mediator.SetTeamOptions(CreateFinalTeamList(teamMap.values(), selectedTeam));
		    }
		    catch (Exception ex)
		    {
		        
		    }
		}
		
		
		
		private List<Team> CreateFinalTeamList(Collection<Team> validAll, Team currentTeam)
        {
            List<Team> result = new ArrayList<Team>();
            
            if(currentTeam != null)
                result.add(currentTeam);
            
            for(Team item : validAll)
                result.add(item);

            return result;
        }
		
		private <T extends IValidAt> List<T> RemoveInvalidItems(Collection<T> collection)
		{
		    // Keeps items that are valid on the task's date within validBefore and validAfter.
		    // Null or empty input gives a new empty list.
		    if (collection == null || collection.size() == 0)
                return new ArrayList<T>();
		    
		    List<T> output = new ArrayList<T>();
		    
		    DateTime selectedDate = date;
            for(T item : collection)
                if(item.IsValidAt(selectedDate, validBefore, validAfter))
                    output.add(item);
            
            return output;
		}

		private void LoadCountries() throws Exception
		{
			// Failures are rethrown, which fails the whole load; the same holds for office tasks,
			// the default country and configuration addresses.
			try
			{
				mediator.SetCountryOptions(CountryAdapter.GetCountries());
			}
			catch (Exception ex)
			{
				throw ex;
			}
		}
		
		private void LoadOfficeTasks() throws Exception
		{
			try
			{
				OfficeTaskAdapter adapter = new OfficeTaskAdapter();
				List<OfficeTask> officeTasks = adapter.getOfficeTasks(employeeContractID, date);
				officeTasks = RemoveInvalidItems(officeTasks);
				
				mediator.SetOfficeTaskOptions(officeTasks);
					
				
			}
			catch (Exception ex)
			{
				throw ex;
			}
		}

		private void LoadDefaultCountry() throws Exception
		{
			try
			{
				ConfigAdapter configAdapter = new ConfigAdapter();
				mediator.SetDefaultCountryMnemonic(configAdapter.getConfigurationValue("A59"));
			}
			catch (Exception ex)
			{
				throw ex;
			}
		}
		private void LoadConfigAddress() throws Exception
        {
            try
            {
                List<Address> configAddresses = ConfigAdapter.getConfigAddresses();
                configAddresses =RemoveInvalidItems(configAddresses);
                configAddresscollection = configAddresses;
                mediator.SetConfigAddressOptions(configAddresscollection);
            }
            catch (Exception ex)
            {
                throw ex;
            }
        }
		
		private void LoadEmployeeAddress() throws Exception
		{
			// Takes the first employee address whose validity range contains the date. When none
			// matches, it throws and the load fails.
			try
			{
				List<Address> addresses = EmployeeAdapter.GetEmployeeAddresses(Global.getGlobalApplicationContext().getEmployeeID());
				Address empolyeeAddress = null;
				for (int i = 0; i < addresses.size() && empolyeeAddress == null; i++)
				{
					Address address = addresses.get(i);
					if (date.compareTo(DateTime.ValueOf(address.getValidFrom(), date)) >= 0
							&& date.compareTo(DateTime.ValueOf(address.getValidTo(), date)) <= 0)
						empolyeeAddress = address;
				}
				if (empolyeeAddress != null)
					mediator.SetEmployeeAddres(empolyeeAddress);
				else
					throw new Exception("No address for the current employee available");
			}
			catch (Exception ex)
			{
				throw ex;
			}
		}

		private void LoadInformationFromServer() throws WCFCommunicationException
		{
			LoadInformationFromServer(recordedExpense.GetStartResourceReference());
			LoadInformationFromServer(recordedExpense.GetEndResourceReference());
		}

		/**
		 * Only object-valued references are fetched. Clients get their info and Zop products,
		 * which are stored in the editor's clientInfo for GetResourceIDFor. Locations get their
		 * info. Office tasks, employees and bare IDs need nothing here.
		 */
		private void LoadInformationFromServer(RecordedExpenseResourceReference resourceReference) throws WCFCommunicationException
		{
			if (!resourceReference.HasObjectValue())
				return;

			int resourceID = resourceReference.GetIDReference();

			if (resourceReference.GetClient() != null)
			{
			    OnOfflineManager onOffManager = CommunicationFactory.getOnOffLineInstance();
                onOffManager.RetrieveClientInfo(employeeContractID, date, resourceID);
                
                List<Zop> zops = RetrieveClientZopProducts(resourceID);
				mediator.SetClientZopsInformation(resourceID,zops);
			}
			else if (resourceReference.GetLocation() != null)
			{
				RetrieveLocationInformation(resourceID);
			}
		}

		private void RetrieveClientInformation(int ID) throws WCFCommunicationException
		{
			OnOfflineManager onOffManager = CommunicationFactory.getOnOffLineInstance();

			try
			{
				onOffManager.RetrieveClientInfo(employeeContractID, date, ID);
			}
			catch (ServiceClientProtocolException ex)
			{
				throw ex;
			}
			catch (ServiceAuthorizationException ex)
			{
				throw ex;
			}
			catch (ServiceCommunicationException ex)
			{
				throw ex;
			}
		}

		private List<Zop> RetrieveClientZopProducts(int ID) throws WCFCommunicationException
		{
			OnOfflineManager onOffManager = CommunicationFactory.getOnOffLineInstance();

			// JSON errors are wrapped into WCFCommunicationException, so callers deal with a
			// single exception type.
			try
			{
				return onOffManager.RetrieveClientZopProducts(date, ID);
			}
			catch (ServiceClientProtocolException ex)
			{
				throw ex;
			}
			catch (ServiceAuthorizationException ex)
			{
				throw ex;
			}
			catch (ServiceCommunicationException ex)
			{
				throw ex;
			}
			catch (JSONException ex)
			{
				throw new WCFCommunicationException(1, ex);
			}
		}

		private void RetrieveLocationInformation(int ID) throws WCFCommunicationException
		{
		    OnOfflineManager onOffManager = CommunicationFactory.getOnOffLineInstance();
			
			try
			{
			    onOffManager.RetrieveLocationInfo(date, ID);
			}
			catch (ServiceClientProtocolException ex)
			{
				throw ex;
			}
			catch (ServiceAuthorizationException ex)
			{
				throw ex;
			}
			catch (ServiceCommunicationException ex)
			{
				throw ex;
			}
		}


		private void CreateAddressLists() throws WCFCommunicationException
		{
			startAddressList = DetermineAddresses(recordedExpense.GetStartResourceReference(), customStartAddress);
			endAddressList = DetermineAddresses(recordedExpense.GetEndResourceReference(), customEndAddress);
		}

		/**
		 * Gathers the resource's addresses without duplicates. If the custom address matches one
		 * of them, every match is removed and the custom address is put first; e.g. [A, B] with a
		 * custom address equal to B becomes [custom, A]. A custom address that matches none of
		 * them is not added.
		 */
		private List<Address> DetermineAddresses(RecordedExpenseResourceReference resourceReference, Address customAddress) throws WCFCommunicationException
		{
			List<Address> addresses = new ArrayList<Address>();
			if (resourceReference.HasObjectValue() || resourceReference.HasValue())
				AddressUtils.AddUniqueAddressesInto(GetAddressesFor(resourceReference), addresses);

			if (AddressUtils.ContainsSameAddress(addresses, customAddress))
			{
				if (addresses.size() == 0)
					addresses.clear();
				else
				{
					int foundIndex;
					do
					{
						foundIndex = AddressUtils.FindIndexOfSameAddress(addresses, customAddress);
						if (foundIndex >= 0)
							addresses.remove(foundIndex);
					}
					while (foundIndex >= 0);
					addresses.add(0, customAddress);
				}
			}
			return addresses;
		}

		/**
		 * Works by resource kind. Clients and locations are fetched from the server first and then
		 * read from their local tables. Office tasks use the configuration addresses. Employees
		 * and bare IDs use the employee address. The list is then sorted by the comparator for the
		 * task's date, so its first entry is the default.
		 */
		private List<Address> GetAddressesFor(RecordedExpenseResourceReference resourceReference) throws WCFCommunicationException
		{
			List<Address> addresses = new ArrayList<Address>();
			int idResourceReference = resourceReference.GetIDReference();

			if (resourceReference.HasObjectValue())
			{
				if (resourceReference.GetClient() != null)
				{
					RetrieveClientInformation(idResourceReference);
					addresses = ClientAdapter.getClientAddresses(idResourceReference, date);
				}
				else if (resourceReference.GetLocation() != null)
				{
					RetrieveLocationInformation(idResourceReference);
					addresses = LocationAdapter.GetLocationAddresses(idResourceReference);
				}
				else if (resourceReference.GetOfficeTask() != null)
					addresses = configAddresscollection;
				else if(resourceReference.GetEmployee() != null)
					addresses.add(mediator.GetEmployeeAddres());
			}
			else if (resourceReference.HasValue())
			{
				addresses.add(mediator.GetEmployeeAddres());
			}

			Collections.sort(addresses, new AddressDateAndAlternativeTypePriorityComparator(date));
			return addresses;
		}

		void EnsureHasStartAddress()
		{
			// Only fills a side that has no address, so a given custom address is never replaced;
			// e.g. no custom start and the list [A, B] give A.
			if (customStartAddress == null && !CollectionUtils.IsNullOrEmpty(startAddressList))
                customStartAddress = CollectionUtils.First(startAddressList);
		}

		void EnsureHasEndAddress()
		{
			if (customEndAddress == null && !CollectionUtils.IsNullOrEmpty(endAddressList))
                customEndAddress = CollectionUtils.First(endAddressList);
		}

		private void InformAddressOptions()
		{
			mediator.SetStartAddressOptions(startAddressList);
			mediator.SetEndAddressOptions(endAddressList);
		}
		
		private void InformLoading(boolean result)
		{
			mediator.FlagLoaded(result, customStartAddress, customEndAddress);
		}
		
		private void SetResourceInformation()
		{
			// Replaces client and location objects with full records from the local adapters, then
			// sets the titles.
			FillResourceInformation(recordedExpense.GetStartResourceReference());
			FillResourceInformation(recordedExpense.GetEndResourceReference());
			
            SetRecordedExpenseTitles();
		}
		
        private void FillResourceInformation(RecordedExpenseResourceReference resourceReference)
        {
            if (resourceReference != null && resourceReference.HasObjectValue())
            {
                int resourceID = resourceReference.GetIDReference();
                if (resourceReference.GetClient() != null)
                {
                    resourceReference.SetResource(ClientAdapter.getClient(resourceID));
                }
                else if(resourceReference.GetLocation() != null)
                {
                    Location location = LocationAdapter.GetLocation(resourceID);
                    resourceReference.SetResource(location);
                }
            }
        }

        private void SetRecordedExpenseTitles()
        {
            // In edit mode the stored titles are kept. For a new registration they are rebuilt
            // from the resources.
            ExpenseRecorded value = recordedExpense.GetRecordedExpense();
            
            if(recordedinternalItemID != null)
            {
                value.SetStartResourceTitle(recordedExpense.GetRecordedExpense().GetStartResourceTitle());
                value.SetEndResourceTitle(recordedExpense.GetRecordedExpense().GetEndResourceTitle());
                
            }
            else
            {
                value.SetStartResourceTitle(GetTitleFrom(recordedExpense.GetStartResourceReference()));
                value.SetEndResourceTitle(GetTitleFrom(recordedExpense.GetEndResourceReference()));
            }
        }
		
		private String GetTitleFrom(RecordedExpenseResourceReference resource)
		{
	        if (resource.HasObjectValue())
	        	return resource.GetTitle();
	        else if (resource.HasValue())
	        {
	        	Employee source = Global.getGlobalApplicationContext().getEmployee();
	        	String name = source.getTitle();
	        	if (!StringUtils.IsNullOrWhiteSpace(source.getInitials()))
	        		name = name + ", " + source.getInitials();
	        	return name;
	        }
	        else
	        	return "";
		}
		
		/**
		 * Converts a stored registration address back into an editable Address; null gives null.
		 * The stored address must carry country info.
		 */
		private Address CreateAddressFrom(RecordedExpenseAddress value)
		{
			if(value != null)
			{
				Address result = new Address();
				result.setCity(value.getCity());
				result.SetCoordinates(value.GetCoordinates());
				result.setCountry(value.getCountryInfo().GetName());
				result.setCountryMnemonic(value.getCountryInfo().GetMnemonic());
				result.setHousenumber(value.getHousenumber());
				result.setHouseNumberPostfix(value.getHouseNumberPostfix());
				result.setPostalCode(value.getPostalCode());
				result.setStreet(value.getStreet());
				result.setValidFrom(value.getValidFrom());
				result.setValidTo(value.getValidTo());
				
				return result;
			}
			else
				return null;
			
		}

		private void LoadExpenseInformation() throws Exception
		{
		    // The expense settings drive IsAddressRequired, the range checks and
		    // SetExpenseLimitations.
		    int expenseID = recordedExpense.GetRecordedExpense().GetExpenseID();
		    Expense expense = ExpenseAdapter.getExpense(expenseID);
		    
		    mediator.SetExpenseInformation(expense);
		}
		
		private void CreateRequiredRecordedExpenseInformation() throws Exception
        {
		    // Must run before anything that reads date or recordedExpense in edit mode.
		    LoadRecordedExpenseAddressReference(recordedinternalItemID.intValue());
            
            mediator.SetRecordedExpenseReference(recordedExpense);
            date = new DateTime(recordedExpense.GetRecordedExpense().GetDate());
        }

        private void LoadRecordedExpenseAddressReference(long recordedinternalItemID)
        {
           ExpenseRecorded rec = RecordedExpenseAdapter.GetRecordedExpense(recordedinternalItemID);
           recordedExpense = new RecordedExpenseReference(rec);
        }
        
        private void SetResourcesToCreatedRecordedExpense() throws ServiceClientProtocolException, ServiceCommunicationException, ServiceAuthorizationException, CommunicationOfflineException, Exception
        {
           // Retrieves the server agenda view for the date, then resolves both resources from
           // local tables and reads the stored addresses into the custom fields.
           OnOfflineManager onOffLineInstance = CommunicationFactory.getOnOffLineInstance();
           onOffLineInstance.RetrieveServerAgendaView(date);
            
            LoadResourceFromLocalDatabase(recordedExpense.GetStartResourceReference());
            LoadResourceFromLocalDatabase(recordedExpense.GetEndResourceReference());
            
            CreateRecordedExpenseAddresses(recordedExpense.GetRecordedExpense());
        }
        
        private void CreateRecordedExpenseAddresses(ExpenseRecorded value)
        {
            customStartAddress = CreateAddressFrom(value.GetStartAddressID() == null ? null : RecordedExpenseAddressAdapter.GetAddressByID(value.GetStartAddressID()));
            customEndAddress = CreateAddressFrom(value.GetEndAddressID() == null ? null : RecordedExpenseAddressAdapter.GetAddressByID(value.GetEndAddressID()));
        }

        /**
         * Resolves a stored resource ID by trying, in order: a Zop product, giving its client; a
         * location room, giving a Location with only its ID set; an office task; and finally the
         * employee's contracts. A null ID returns true. A product without a client, or an ID found
         * nowhere, returns false.
         */
        private boolean LoadResourceFromLocalDatabase(RecordedExpenseResourceReference resourceReference)
        {
            Global g = Global.getGlobalApplicationContext();
            Integer resourceID = resourceReference.GetIDReference();
                
            if (resourceID == null)
                return true;
            
                ZopProduct zopProduct = ZopProductAdapter.getZopProduct(g, resourceID);                
                if (zopProduct != null && zopProduct.getID() != 0)
                {
                    int clientID = ZopAdapter.getPersonID(g, zopProduct.getZopID());
                    
                    if (clientID != 0)
                    {
                        resourceReference.SetResource(ClientAdapter.getClient(g, clientID));
                    }
                    else
                        return false;
                }
                else
                {
                    LocationRoom room = new LocationRoomAdapter(g).getLocationRoom(resourceID);
                    
                    if (room != null && room.getID() != 0)
                    {
                        Location location = new Location();
                        location.setID(room.getLocationID());                        
                        resourceReference.SetResource(location);
                    }
                    else
                    {
                        OfficeTask task = new OfficeTaskAdapter().getOfficeTaskByResource(resourceID);
                        if (task != null && task.getID() != 0)
                        {
                            resourceReference.SetResource(task);
                        }
                        else
                        {
                            boolean found = false;
                            List<EmployeeContract> allContracts = EmployeeContractAdapter.GetEmployeeContractsWithCompetences(g, g.getEmployeeID());
                            for (EmployeeContract contract : allContracts)
                            {
                                if (contract.getID() == resourceID)
                                {
                                    found = true;
                                    break;
                                }
                                
                            }
                            if (!found)
                                return false;
                        }
                    }
                }
                
            return true;
        }
	}

	/**
	 * Tracks edits to the total field. User typing is normalised from comma to dot, cleaned of the
	 * filler text or extra dots by rewriting the field, and compared with the stored value.
	 * Calculated updates only mark the value as changed.
	 */
	private class TotalEditTextWatcher implements TextWatcher
	{
		private frmCostGeneratedKMEditor owner;
		private EditText editText;
		
		public TotalEditTextWatcher(frmCostGeneratedKMEditor owner, EditText editedField)
		{
			this.owner = owner;
			this.editText = editedField;
		}
		
		public void afterTextChanged(Editable s)
		{
			// Any non-blank text clears the pending-recalculation flag; clearing the field keeps
			// it set.
			if (owner.RequiresRecalculation())
			{
				boolean isEmpty = StringUtils.IsNullOrWhiteSpace(s);
				owner.SetRequiresRecalculation(isEmpty);
				if (!isEmpty)
				{
					editText.setHintTextColor(Color.RED);
					owner.SetTotalKMHint(R.string.frmcostgeneratedkmeditor_total_filler);
				}
			}
			else
				editText.setHintTextColor(Color.BLACK);
			
			if (!owner.IsCalculatedEdit())
			{
				String normalizedEdit = NormalizeText(s);
				
				// A correction rewrites the field, which fires this watcher again with the cleaned
				// text. The owner is updated on that second pass.
				if(!CorrectEditedText(editText, normalizedEdit))
				{
					UpdateOwnerInformation(normalizedEdit);
				}
			}
			else
				owner.SetItemValueHasChanged(true);
		}

		private String NormalizeText(Editable s)
		{
			return s != null ? s.toString().replace(',', '.') : null;
		}

		private boolean CorrectEditedText(EditText editText, String editedText)
		{
			String replace = owner.getString(R.string.generatekm_gui_calculate_total_filler);
			// The filler text shown for a zero total is removed as soon as the user types next to
			// it; e.g. typing 5 after the filler leaves '5'.
			if (editText != null && editedText.contains(replace))
			{
				editedText = editedText.replace(replace, "");
				SetCorrectedText(editedText);
				return true;
			}
			else if(ContainsMultipleDots(editedText))
			{
				editedText = RemoveMultipleDots(editedText);
				SetCorrectedText(editedText);
				return true;
			}
			return false;
		}

		private void UpdateOwnerInformation(String normalizedEdit)
		{
			// In edit mode the value counts as changed unless it parses and equals the stored
			// value; e.g. stored 12.5 and typed '12,5' is unchanged. For a new registration, any
			// parsable value counts as changed.
			Float totalKM = GetInputValue(normalizedEdit);
			String valueText = totalKM != null ? totalKM.toString() : null;
			
			Long originalID = owner.GetOrginalRecordedInternalItemID();
			if (originalID != null)
				owner.SetItemValueHasChanged(!(valueText != null && totalKM.floatValue() == owner.GetRecordedExpenseReference().GetRecordedExpense().GetValue()));
			else
				owner.SetItemValueHasChanged(valueText != null ? true : false);
		}
	
		private void SetCorrectedText(String editedText)
		{
			editText.setText(editedText);
			editText.setSelection(editedText.length());
		}
		
		private boolean ContainsMultipleDots(String s)
		{
			String temp = s.toString();
			
			int firstIndex = temp.indexOf('.');
			int lastIndex= temp.lastIndexOf('.');
			
			return firstIndex != lastIndex;
		}
		
		/**
		 * Removes dots from the right until one is left, e.g. '1.2.3' becomes '1.23'.
		 */
		private String RemoveMultipleDots(String s)
		{
			StringBuilder builder = new StringBuilder(s.toString());
			
			int firstIndex = builder.indexOf(".");
			int lastIndex = builder.lastIndexOf(".");
			
			while(firstIndex != lastIndex)
			{
				builder.replace(lastIndex, lastIndex +1, "");
				lastIndex = builder.lastIndexOf(".");
			}
			
			return builder.toString();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			// NOOP
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// NOOP
		}
		
		/**
		 * Parses the normalised text and rounds it to three decimals, half-up, through BigDecimal;
		 * e.g. '2.3456' gives 2.346. Blank or unparsable text gives null.
		 */
		private Float GetInputValue(String inputValue)
		{
			//Het getal waarvan de text in het veld geinterpreteerd mag worden als invoer
			try
			{
				if (!StringUtils.IsNullOrWhiteSpace(inputValue))
				{
					float result = Float.parseFloat(inputValue);
					return new BigDecimal(result).setScale(3, RoundingMode.HALF_UP).floatValue();
				}
			}
			catch (Exception e)
			{
				
			}
			return null;
		}
	}

	/**
	 * Turns a save or update outcome into HandleServiceSavingCompleted or
	 * HandleServiceSavingFailed. For service errors that carry details, two known server-side
	 * exception type names are replaced by local exception objects for the user's contract and the
	 * recorded date; other errors keep the service's information.
	 */
	private class SaveOneRitKMRegistrationListener implements ITaskListener<Collection<RecordedExpenseInfo>>
	{
		private frmCostGeneratedKMEditor owner;

		public SaveOneRitKMRegistrationListener(frmCostGeneratedKMEditor owner) 
		{
			this.owner = owner;
		}

		@Override
		public void Completed(Task<Collection<RecordedExpenseInfo>> task, Collection<RecordedExpenseInfo> result)
		{
			owner.HandleServiceSavingCompleted();
		}

		@Override
		public void Faulted(Task<Collection<RecordedExpenseInfo>> task, Exception error)
		{
			ErrorInformation errorInfo;
			if (error instanceof WCFCommunicationException)
			{
				WCFCommunicationException wcfEx = (WCFCommunicationException) error;
				errorInfo = wcfEx.getErrorInformation();
				// Without server details, the exception itself becomes the original error, so
				// HandleServiceSavingFailed can still detect an offline case.
				if (errorInfo == null)
				{
					errorInfo = new ErrorInformation(error.getMessage());
					errorInfo.SetOriginalError(error);
				}
				else
				{
					Integer employeeContractID = Coalescer.Coalesce(Global.getGlobalApplicationContext().getEmployeeContractID(), 0);
					Date date = owner.GetRecordedDate();
					
					if (errorInfo.GetOriginalErrorTypeName().equals("MCH.Careware.Services.Mobile.EmployeeDayLockedException"))
						errorInfo.SetOriginalError(new EmployeeDayLockedException(employeeContractID, date, 1));
					else if (errorInfo.GetOriginalErrorTypeName().equals("MCH.Careware.Services.Mobile.CorrectionRequiredException"))
						errorInfo.SetOriginalError(new CorrectionRequiredException(employeeContractID, date, 1));
				}
			}
			else
			{
				errorInfo = new ErrorInformation(error.getMessage());
				errorInfo.SetOriginalError(error);
			}

			owner.HandleServiceSavingFailed(errorInfo);
		}

		@Override
		public void Canceled(Task<Collection<RecordedExpenseInfo>> task)
		{
			ErrorInformation error = new ErrorInformation("Operation task got canceled.");
			error.SetOriginalError(new OperationCanceledException("Operation task got canceled."));

			owner.HandleServiceSavingFailed(error);
		}
	}

	/**
	 * Every end of the load, whether success, fault or cancel, hides the dialog and redraws from
	 * whatever was loaded. FillData and SetExpenseLimitations both handle a missing reference or
	 * expense.
	 */
	private class InitialInformationLoadedHandler implements ITaskListener<Object>
	{
		private frmCostGeneratedKMEditor owner;

		public InitialInformationLoadedHandler(frmCostGeneratedKMEditor owner)
		{
			this.owner = owner;
		}

		@Override
		public void Completed(Task<Object> sender, Object object)
		{
			HandleLoadingFinished();
		}

		@Override
		public void Faulted(Task<Object> sender, Exception ex)
		{
			HandleLoadingFinished();
		}

		@Override
		public void Canceled(Task<Object> sender)
		{
			HandleLoadingFinished();
		}

		private void HandleLoadingFinished()
		{
			owner.HideLoadingDialog();
			owner.FillData();
			owner.HideSoftInput();
			owner.SetExpenseLimitations();
		}
	}

	private class CalculateKMDistanceTaskListener implements ITaskListener<Collection<RecordedExpenseInfo>>
	{
		private frmCostGeneratedKMEditor owner;

		public CalculateKMDistanceTaskListener(frmCostGeneratedKMEditor owner) 
		{
			this.owner = owner;
		}

		@Override
		public void Completed(Task<Collection<RecordedExpenseInfo>> task, Collection<RecordedExpenseInfo> result)
		{
			owner.CalculateDistanceCompleted(result);
		}

		@Override
		public void Faulted(Task<Collection<RecordedExpenseInfo>> task, Exception error)
		{
			// Faults and cancels both pass the task's stored exception on;
			// CalculateDistanceFaulted picks the offline or the general failure toast from it.
			owner.CalculateDistanceFaulted(task.GetException());
		}

		@Override
		public void Canceled(Task<Collection<RecordedExpenseInfo>> task)
		{
			new OperationCanceledException();
			owner.CalculateDistanceFaulted(task.GetException());
		}

	}
	
	void SetClientZopsInformation(int clientID, List<Zop> zops)
	{
		// Replaces any earlier Zop list for the client.
		clientInfo.put(clientID, zops);
	}
	
	void ClearClientZopsInformation(int clientID)
	{
		clientInfo.remove(clientID);
	}
	
	void RemoveClientZopsInformation(int clientID)
	{
		clientInfo.remove(clientID);
	}
	
	void SetRecordedExpenseReference(RecordedExpenseReference recordedExpense)
	{
		this.recordedExpenseReference = recordedExpense; 
	}
	
	void SetExpenseInformation(Expense expense)
	{
		this.expenseInfo = expense;
	}
	
	private void SetExpenseLimitations()
	{
		// Applies the expense settings to the UI. With no expense, the total is locked, the remark
		// note is shown and calculation is hidden.
		if(InvokeUtils.InvokeRequired())
			runOnUiThread(new Runnable(){
				public void run()
				{
					SetExpenseLimitations();
				}
			});
		else
		{
			//Bewerken totaal KM veld aan/uit
			if(expenseInfo == null)
			{
				totalKMField.setEnabled(false);
				remarkText.setVisibility(View.VISIBLE);
				calculateButton.setVisibility(View.GONE);
			}
			else
			{
				String message = expenseInfo.getConfigRemark() != 1 
								 ? this.getString(R.string.frmcostgeneratedkmeditor_remark_optionalinfo) : "";
								 
				// Value setting 1 locks the total and shows the calculate button, 2 keeps it
				// editable with the button, and any other value hides the button. The
				// optional-remark note is shown unless the remark setting is 1.
				boolean valueLocked = expenseInfo.getConfigValue() == 1 ? true : false;
				totalKMField.setEnabled(!valueLocked);
				
				remarkText.setText(message);
				remarkText.setVisibility(expenseInfo.getConfigRemark() == 1 
										 ? View.GONE : View.VISIBLE);
					
				calculateButton.setVisibility(valueLocked || expenseInfo.getConfigValue() == 2 
											  ? View.VISIBLE : View.GONE);
			}
			
			
			//Waarde
	        Float totalKM = GetTotalKMInput();
			
			// An empty total is filled with the expense default. SetTotalKM shows 0 as the filler
			// text, so a default of 0 shows the filler rather than '0.00'.
			if (totalKM == null)
				this.SetTotalKM(expenseInfo != null ? (float)expenseInfo.getDefaultValue() : 0F);
			
			//Adressen
			boolean enableStart = expenseInfo != null && (expenseInfo.getConfigAddresStart() == 1 
					|| expenseInfo.getConfigAddresStart() == 0);
			
			boolean enableEnd = expenseInfo != null && (expenseInfo.getConfigAddresEnd() == 1
					|| expenseInfo.getConfigAddresEnd() == 0);
			
			selectStartTypeButton.setEnabled(enableStart);
			editStartAddressButton.setEnabled(enableStart);
			
			selectEndTypeButton.setEnabled(enableEnd);
			editEndAddressButton.setEnabled(enableEnd);
		}
	}
	
	private void CalculateDistanceCompleted(final Collection<RecordedExpenseInfo> result)
	{
		if (InvokeUtils.InvokeRequired())
		{
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					CalculateDistanceCompleted(result);
				}
			});
		}
		else
		{
			// Clamps each calculated value into the expense range, sums them, stores the rounded
			// total on the registration and shows it.
			CorrectMinimumValueOfRecordedExpenseInfo(result);
			CorrectMaximumValueOfRecordedExpenseInfo(result);
			
			float total = GetCalculatedTotal(result);
			SetCalculatedResult(total);
			UpdateInterfaceForCompletedCalculation(total);
		}
	}

	private static float GetCalculatedTotal(Collection<RecordedExpenseInfo> result)
	{
		float total = 0F;
		for (RecordedExpenseInfo calculatedRecordedExpense : result)
			total = total + calculatedRecordedExpense.GetValue().GetValue();
		return total;
	}

	private void CorrectMinimumValueOfRecordedExpenseInfo(Collection<RecordedExpenseInfo> result)
	{
		// The lower bound is at least 0.01, so a zero or negative minimum still lifts a result of
		// 0 to 0.01.
		double minimumValue = expenseInfo.getRangeMin();
		if (minimumValue < 0.01f)
			minimumValue = 0.01f;
		for (RecordedExpenseInfo item : result)
			if (item.GetValue().GetValue() < minimumValue)
				item.GetValue().SetValue((float)minimumValue);
	}

	private void CorrectMaximumValueOfRecordedExpenseInfo(Collection<RecordedExpenseInfo> result)
	{
		double maximumValue = expenseInfo.getRangeMax();
		// A negative maximum means unrestricted, so nothing is clamped.
		if (maximumValue < 0)
			return;
		// Maximums of 1000 or more are capped at 999.99; e.g. a range maximum of 1500 clamps a
		// 1200 result to 999.99.
		if (maximumValue >= 1000)
			maximumValue = 999.99;
		for (RecordedExpenseInfo item : result)
			if (item.GetValue().GetValue() > maximumValue)
				item.GetValue().SetValue((float)maximumValue);
	}
	
	private void CalculateDistanceFaulted(final Exception error)
	{
		if (InvokeUtils.InvokeRequired())
		{
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					CalculateDistanceFaulted(error);
				}
			});
		}
		else
		{
			// Offline resets the stored value to 0; other failures leave it as it was.
			if (error != null && error instanceof CommunicationOfflineException)
			{
				ShowToast(R.string.generatekm_offline);
				recordedExpenseReference.GetRecordedExpense().SetValue(0F);
			}
			else
				ShowToast(R.string.generatekm_failed);
			UpdateInterfaceForFailedCalculation();
		}
	}

	public boolean IsUnknownKMTotal()
	{
		// A lone '?' in the field means the total is unknown, and HandleFinishTouched then saves
		// 0.
		String text = totalKMField.getEditableText().toString(); 
		return text != null && text.equalsIgnoreCase("?");	
	}

	boolean RequiresRecalculation()
	{
		return requiresRecalculation;
	}
	
	void SetRequiresRecalculation(boolean value)
	{
		this.requiresRecalculation = value;
	}

	boolean HasInformationLoaded()
	{
		return hasInformationLoaded;
	}
	
	void UpdateInterfaceForFailedCalculation()
	{
		// After a failure the field shows 0, which appears as the filler text, together with the
		// recalculate hint.
		SetRequiresRecalculation(false);
		SetTotalKMHint(R.string.frmcostgeneratedkmeditor_total_filler_recalculate);
		SetTotalKM(0F);
		isCalculatedEdit = false;
		HideCalculateDialog();
	}
	
	void UpdateInterfaceForCompletedCalculation(float calculateValue)
	{
		SetRequiresRecalculation(false);
		SetTotalKMHint(R.string.frmcostgeneratedkmeditor_total_filler);
		SetTotalKM(calculateValue);
		isCalculatedEdit = false;
		HideCalculateDialog();
	}
	
	void SetCalculatedResult(float value)
	{
		// Rounds to three decimals, half-up, before storing; e.g. 12.3456 becomes about 12.346.
		float roundedValue = new BigDecimal(value).setScale(3, RoundingMode.HALF_UP).floatValue();
		this.recordedExpenseReference.GetRecordedExpense().SetValue(roundedValue);
	}
	
	boolean IsCalculatedEdit()
	{
		return isCalculatedEdit;
	}
	
	/**
	 * Same parsing as the watcher: a comma becomes a dot and three decimals are kept, half-up.
	 * Blank text, '?' or the filler text give null.
	 */
	private Float GetTotalKMInput()
	{
		Float output = null;
		try
		{
			//Het getal waarvan de text in het veld geinterpreteerd mag worden als invoer
			final String inputValue = totalKMField.getText().toString().replace(',', '.');
			
			if (!StringUtils.IsNullOrWhiteSpace(inputValue))
			{
				float result = Float.parseFloat(inputValue);
				output = new BigDecimal(result).setScale(3, RoundingMode.HALF_UP).floatValue();
			}
		}
		catch (Exception e)
		{
			// ignore
		}
		return output;
	}
	
	Date GetRecordedDate()
	{
		return DateTime.ValueOf(recordedExpenseReference.GetRecordedExpense().GetDate());
	}
	
	void SetItemValueHasChanged(boolean valueChanged)
    {
        itemValueHasChanged = valueChanged;
    }
	
	void HandleServiceSavingFailed(ErrorInformation error)
	{
		// Picks the offline toast when the original error is a CommunicationOfflineException,
		// otherwise the failure toast. The screen stays open, and appointment refresh is turned
		// back on.
		Exception originalError = error.GetOriginalError();
		
		if (originalError != null && originalError instanceof CommunicationOfflineException)
			ShowToast(R.string.frmcostgeneratedkmeditor_saved_offline);
		else
			ShowToast(R.string.frmcostgeneratedkmeditor_saved_failed);
		
		HideLoadingDialog();
		SyncService.SetAllowAppointmentsRefresh(true);
	}
	
	void HandleServiceSavingCompleted()
	{
		// Turns appointment refresh back on after the pause in StartSavingRecordedExpense, then
		// moves on through ActivityFinished.
		HideLoadingDialog();
		ShowToast(R.string.frmcostgeneratedkmeditor_saved);
		SyncService.SetAllowAppointmentsRefresh(true);
		ActivityFinished();
	}

    void HideSoftInput()
    {
       HideSoftInputFromField(this.getCurrentFocus());
    }
    
    void HideSoftInputFromField(View field)
    {
       InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
       if (inputManager != null && field != null)
          inputManager.hideSoftInputFromWindow(field.getWindowToken(), 0);
    }
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		if (parent == teamSpinner)
		{
			// Records whether the chosen team differs from the registration's current team, then
			// writes it in. A later pick is therefore compared with the previous pick, not with
			// the original team.
			Team selectedTeam = (Team)teamSpinner.getSelectedItem();
			itemTeamChanged = selectedTeam.getID() != recordedExpenseReference.GetRecordedExpense().getTeamID();
			recordedExpenseReference.GetRecordedExpense().SetTeamID(selectedTeam.getID());
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
		//NOOP
	}
	
	private Address GetEmployeeAddres()
	{
		return employeeAddress;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{	
		// On Enter, Next or Done, clamps the typed total into the expense range when the range is
		// consistent. It always returns false, so the key's default handling still runs.
		if(v == totalKMField && IsReturnButton(event, actionId))
		{
			HideSoftInput();
			Float inputValue = GetTotalKMInput();
			if(inputValue != null && ValidExpenseLimits())
			{
				Float correctAmount = null;
				if(ExceedsExpenseMaxLimit(inputValue))
				{
					// A maximum of 0 or less, or 10000 and above, becomes 9999.99. For example,
					// with a maximum of 500, typing 600 sets the field to '500.00'.
					correctAmount = GetExpenseRangeLimitAsFloat(expenseInfo.getRangeMax());
					
					if(correctAmount <= 0F || correctAmount >= 10000F)
						correctAmount = 9999.99F;
					
					inputValue = correctAmount;
				}
					
				// The minimum check uses the value after any clamping to the maximum; e.g. a
				// minimum of 5 and an input of 3 set '5.00'.
				if(UnderExpenseMinLimit(inputValue))
				{
					correctAmount = GetExpenseRangeLimitAsFloat(expenseInfo.getRangeMin());
					
					if(correctAmount < 0F)
						correctAmount = 0F;
					
				}
				
				if(correctAmount != null)
					totalKMField.setText(totalFormat.format(correctAmount));
			}
		}
					
		return false;
	}

	private boolean IsReturnButton(KeyEvent event, int actionId)
	{
		// Compares a key event's key code, or the action ID when there is no event, against both
		// IME actions and KEYCODE_ENTER.
		int pressedKey = event != null ? event.getKeyCode() : actionId;
		return pressedKey == EditorInfo.IME_ACTION_NEXT || pressedKey == EditorInfo.IME_ACTION_DONE
		|| pressedKey == KeyEvent.KEYCODE_ENTER;
	}
	
	private boolean ValidExpenseLimits()
	{
		// The limits are inconsistent only when both are set (non-negative) and max is below min.
		// For example, min 10 and max 5 give false, while min -1 with any max gives true.
		float max = GetExpenseRangeLimitAsFloat(this.expenseInfo.getRangeMax());
		float min = GetExpenseRangeLimitAsFloat(this.expenseInfo.getRangeMin());
		
		return !(max >= 0 && min >= 0) || max >= min;
	}
	
	private boolean OutsideExpenseLimit(float inputValue)
	{
		return ExceedsExpenseMaxLimit(inputValue) || UnderExpenseMinLimit(inputValue);
	}
	
	private boolean ExceedsExpenseMaxLimit(float inputValue)
	{
		boolean output = false;
		// A negative maximum means no limit. A maximum of 0 or less, or above 10000, falls back to
		// the 10000 bound; e.g. a maximum of 250 flags 250.5 but not 250.
		if(expenseInfo != null && expenseInfo.getRangeMax() >= 0)
		{
			float max = GetExpenseRangeLimitAsFloat(this.expenseInfo.getRangeMax());
			if(max > 10000F || max <= 0)
			{
				output = inputValue >= 10000F;
			}
			else
				output = inputValue > max;
		}
		return output;
	}
	
	private boolean UnderExpenseMinLimit(float inputValue)
	{
		boolean output = false;
		if(expenseInfo != null)
		{
			float min = GetExpenseRangeLimitAsFloat(this.expenseInfo.getRangeMin());
			// A negative minimum counts as 0, so only negative totals fall below it then.
			if(min < 0)
				min = 0F;
			
			output = inputValue < min;
		}
		
		return output;
	}
	
	private float GetExpenseRangeLimitAsFloat(double limitValue) 
	{
		// Rounds the double limit to three decimals, half-up; e.g. 99.9999 becomes 100.0.
		return new BigDecimal(limitValue).setScale(3, RoundingMode.HALF_UP).floatValue(); 
	}

	/**
	 * Serializable intent payload read by ReadConstructorParameters. The reference and address
	 * getters hand out new objects built from the stored ones, so the editor works on its own
	 * instances; the setters store what they are given.
	 */
	public static class ConstructorParameters implements Serializable
	{
		private static final long serialVersionUID = 2433000899514526153L;
		
        private Long recordedInternalItemID;	
        private RecordedExpenseReference recordedExpenseReference;
        private Address customStartAddress;
        private Address customEndAddress;

        public Long GetRecordedInternalItemID()
        {
            return this.recordedInternalItemID != null ? this.recordedInternalItemID : null;
        }
        
        public RecordedExpenseReference GetRecordedExpenseReference()
        {
            return this.recordedExpenseReference != null ? new RecordedExpenseReference(recordedExpenseReference) : null;
        }
        

        public Address GetCustomStartAddress()
        {
            return this.customStartAddress != null ? new Address(customStartAddress) : null;
        }
        public Address GetCustomEndAddress()
        {
            return this.customEndAddress != null ? new Address(customEndAddress) : null;
        }
        

        public void SetRecordedInternalItemID(Long value)
        {
            this.recordedInternalItemID = value;
        }
        
        public void SetRecordedExpenseReference(RecordedExpenseReference value)
        {
            this.recordedExpenseReference = value;
        }

        public void SetCustomStartAddress(Address value)
        {
            this.customStartAddress = value;
        }

        public void SetCustomEndAddress(Address value)
        {
            this.customEndAddress = value;
        }
    }

	RecordedExpenseReference GetRecordedExpenseReference()
	{
		return recordedExpenseReference;
	}

	void SetDefaultCountryMnemonic(String defaultCountryMnemonic)
	{
		// A null mnemonic keeps the previous value.
		this.defaultCountryMnemonic = Coalescer.Coalesce(defaultCountryMnemonic, this.defaultCountryMnemonic);
		
	}
}
