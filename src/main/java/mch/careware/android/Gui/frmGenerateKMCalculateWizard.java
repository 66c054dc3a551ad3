/*
 * Runs one wizard step that calculates the kilometres between the recorded-expense items passed in
 * through the intent, shows the total, lets the user pick a team, and saves the result. onCreate
 * chains a team-loading task, a dialog update and a distance-calculation task; the calculation
 * listener makes sure limit data exists for every expense in the result, then hands the result to
 * the UI thread, where it is filtered, clamped to each expense's limits, summed and displayed. If
 * limit data is missing, reference data is reloaded once and the calculation runs again. Finish
 * starts a save task whose listener maps server error names to local exception types. One loading
 * dialog is shared by all steps; it is guarded by a lock, and work off the UI thread is reposted
 * through runOnUiThread.
 */
package mch.careware.android.Gui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import mch.careware.android.Adapter.ExpenseAdapter;
import mch.careware.android.Adapter.RecordedExpenseAdapter;
import mch.careware.android.Adapter.RecordedExpenseAddressAdapter;
import mch.careware.android.Classes.Expense;
import mch.careware.android.Classes.ExpenseRecorded;
import mch.careware.android.Classes.RecordedExpenseInfo;
import mch.careware.android.Classes.Team;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Data.GenerateKMRegistrationManager;
import mch.careware.android.Global;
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
import mch.careware.android.Utils.RecordedExpenseAddressConverter;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.StatusBarUtils;
import mch.careware.android.WCF.ErrorInformation;
import mch.careware.android.WCF.WCFCommunicationException;

/**
 * The activity is its own click and spinner listener, so a single onClick tells the three buttons
 * apart by comparing view identity.
 */
public class frmGenerateKMCalculateWizard extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener
{	
	/**
	 * Parcelable read from the "kmGenInfo" intent extra. It supplies the selected items, the
	 * employee contract ID and the date to every task started here.
	 */
	private GeneratedKMCostRegistrationCreateWizardInfo kmGenInfo;
	private Button buttonBack, buttonFinish, retryButton;
	private EditText totalKMText;
	
	/**
	 * Set in StartEntryTasks; while true, StartInitialTasks chains the distance calculation after
	 * the team lookup.
	 */
	private boolean isInitialLoading;
	
	/**
	 * A null value means no dialog is showing. DismissLoadingDialog resets it to null so that
	 * ShowLoadingDialog can create a new one.
	 */
	private ProgressDialog loadingDialog;
	/**
	 * Taken by ShowLoadingDialog, UpdateLoadingDialog and DismissLoadingDialog around their dialog
	 * access. Being reentrant, it lets one thread lock it again.
	 */
	private ReentrantLock loadingDialogLock = new ReentrantLock();	
	
	/* Team spinner variables */
	private Team selectedTeam;
	private Spinner teamSpinner;
	private TeamSpinnerAdapter teamSpinnerAdapter;
	private View teamSelectionContainer;
		
	/**
	 * Formatter for total calculated distance.
	 */
	private DecimalFormat totalFormat;
	
	/** The obtained calculated result */
	private Collection<RecordedExpenseInfo> calculatedResult;
	/**
	 * Flag to indicate that we failed to calculate kilometers.
	 */
	private boolean failedToCalculate;
	
	/**
	 * Map of Key ExpenseID and value the Expense to be able to know it's maximum 
	 * allowed limits per expense.
	 */
	private HashMap<Integer, Expense> expenseInfo = new HashMap<Integer, Expense>();	
	
	/** Used to protect from double clicking buttons on UI and launching more than one activity
	 * using the same information. */
	private long mLastClickTime = 0;

	/**
	 * The order matters: the layout must be set before CreateReferences looks up views, the
	 * formatter must exist before any total is shown, and kmGenInfo must be read before
	 * StartEntryTasks builds tasks from it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frmgeneratekmcalculatewizard);
		
		// When SavedInstanceHelper.AppWasKilled returns true, none of the setup below runs.
		if(SavedInstanceHelper.AppWasKilled(this, savedInstanceState)) return;
		
		AppSwitchProtectionUtils.Protect(this);
		StatusBarUtils.EnsureStatusBarColor(this);
		
		CreateFormats();
		
		// The employee is required because the default team is read from the employee's current
		// contract a few lines below.
		Global globalContext = ((Global) getApplicationContext());
		if (globalContext == null || globalContext.getEmployee() == null)
		{
			// If context wasn't loaded, exit.
			ReturnToPreviousScreen();
		}
		else
		{	
			ReadOutSuppliedIntentArguments(getIntent().getExtras());
			
			// Default team. The first calculation task is built from this team's ID before the
			// team lookup finishes.
			selectedTeam = Global.getGlobalApplicationContext().getEmployee().getCurrentContract().getCurrentTeam();
			
			CreateReferences();
			SetListeners();
			CreateGUI();
			StartEntryTasks();
		}
	}

	private void CreateFormats()
	{
		// Always two decimals with half-up rounding; for example 12.345 shows as "12.35" and 3
		// shows as "3.00".
		totalFormat = new DecimalFormat("#0.00");
		totalFormat.setRoundingMode(RoundingMode.HALF_UP);
	}
	
	private void ReadOutSuppliedIntentArguments(Bundle bundle)
	{
		if(bundle != null && bundle.containsKey("kmGenInfo"))
			kmGenInfo = bundle.getParcelable("kmGenInfo");
		else
			ReturnToPreviousScreen();
	}
	
	/**
	 * Always returns true, so onKeyDown can return its result as "handled". Finishes with
	 * RESULT_CANCELED and no transition animation.
	 */
	private boolean ReturnToPreviousScreen()
	{
		ActivityCancelled();
		overridePendingTransition(0,0);
		return true;
	}

	private void CreateReferences()
	{
		teamSelectionContainer = findViewById(R.id.teamSelectionContainer);
		buttonBack = (Button)findViewById(R.id.buttonAddCancel);
		buttonFinish = (Button)findViewById(R.id.buttonAddNext);
		retryButton = (Button)findViewById(R.id.retryButton);
		totalKMText = (EditText)findViewById(R.id.totalKMResultField);
		teamSpinner = (Spinner) findViewById(R.id.teamSpinner);
		// The adapter starts empty; the null-value text is the prompt shown until SetTeams fills
		// it.
		teamSpinnerAdapter = new TeamSpinnerAdapter(this, new ArrayList<Team>());
		teamSpinnerAdapter.SetNullValueText(getString(R.string.generatekm_gui_calculate_team_spinner));
		teamSpinner.setAdapter(teamSpinnerAdapter);
	}

	private void SetListeners()
	{
		buttonBack.setOnClickListener(this);
		buttonFinish.setOnClickListener(this);
		retryButton.setOnClickListener(this);
		teamSpinner.setOnItemSelectedListener(this);
	}
	
	private void CreateGUI()
	{
		// The team selector stays hidden unless SetTeams receives more than one team. The retry
		// button appears only after a failed or rejected calculation.
		teamSelectionContainer.setVisibility(View.GONE);
		retryButton.setVisibility(View.GONE);
	}
	
	private void StartEntryTasks()
	{ 
		isInitialLoading = true;
		ShowLoadingDialog();
		StartInitialTasks();
	}
	
	/**
	 * Starts the team lookup right away. On the first load it also chains a message update and
	 * then the distance calculation, so the calculation begins only after the teams task.
	 */
	private void StartInitialTasks()
	{
		UpdateLoadingDialog(getString(R.string.generatekm_gui_calculatingkmtotal));
		
		Task<Collection<Team>> findTeamTask = new LoadTeamsTask(kmGenInfo.getDate()).SetTaskListener(new LoadTeamsTaskListener(this));
		findTeamTask.Start();
		
		if(this.isInitialLoading)
		{
			Task<?> followupTask = findTeamTask.ContinueWith(new Task<Boolean>()
			{
				@Override
				protected Boolean StartTask() throws OperationCanceledException, Exception
				{
					UpdateLoadingDialog(R.string.generatekm_gui_calculatingkmtotal);
					return true;
				}
			});
			
			// The team ID is captured now, which is the contract's current team. A later spinner
			// choice does not change this task; onItemSelected writes the new team into the stored
			// result instead.
			Task<Collection<RecordedExpenseInfo>> calculateDistanceTask = new CalculateRecordedExpenseListKMDistanceTask(kmGenInfo.GetSelectedItems(), kmGenInfo.getEmployeeContractID(), kmGenInfo.getDate(), selectedTeam.getID());
			calculateDistanceTask.SetTaskListener(new CalculateDistanceKMTaskListener(this));
			
			followupTask.ContinueWith(calculateDistanceTask);
		}
	}
	
	private void UpdateLoadingDialog(int message)
	{
		UpdateLoadingDialog(getString(message));
	}
	
	/**
	 * On the UI thread this sets the message directly. Off the UI thread it posts itself to run on
	 * the UI thread. Exceptions are swallowed, and the lock is released in finally on every path.
	 */
	private void UpdateLoadingDialog(final String message)
	{
		// Messages sent after the dialog was dismissed are dropped, so late task callbacks cannot
		// bring it back.
		if(loadingDialog == null) return;
		
		try
		{
			loadingDialogLock.lock();
			if(!InvokeUtils.InvokeRequired())
				loadingDialog.setMessage(message);
			else
			{
				if(loadingDialog != null)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run() {
							UpdateLoadingDialog(message);
						}
					});
				}
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			loadingDialogLock.unlock();
		}
	}
	
	
	/**
	 * Takes the loaded teams. With more than one team it fills the spinner and shows the selector,
	 * keeping selectedTeam if one is already set and otherwise using the first team. With exactly
	 * one team it selects that team and hides the selector. With null or no teams it falls back to
	 * the contract's current team. Example: three teams with selectedTeam already set give a
	 * three-entry spinner and leave the selection unchanged.
	 */
	void SetTeams(Collection<Team> finalTeam)
	{
		if (finalTeam != null && finalTeam.size() > 1) 
		{
			teamSpinnerAdapter.clear();
			for (Team team : finalTeam) 
			{
				if(selectedTeam == null)
				{
					selectedTeam = team;
				}
				teamSpinnerAdapter.add(team);
			}
			teamSpinner.setContentDescription(selectedTeam.toString());
			teamSelectionContainer.setVisibility(View.VISIBLE);
			teamSpinnerAdapter.notifyDataSetChanged();
		} else 
		{
			teamSelectionContainer.setVisibility(View.GONE);
			teamSpinnerAdapter.clear();
			teamSpinnerAdapter.notifyDataSetChanged();
			if (finalTeam != null && finalTeam.size() == 1) 
			{
				selectedTeam = finalTeam.iterator().next();
			}
			else
			{
				selectedTeam = Global.getGlobalApplicationContext().getEmployee().getCurrentContract().getCurrentTeam();
			}
		}
		
	}
	
	/**
	 * Recalculates with the team selected now. It is used by the retry button and after a
	 * reference-data reload. It does not open the dialog itself; onClick shows it before calling
	 * here.
	 */
	void CalculateTotal()
	{
		UpdateLoadingDialog(getString(R.string.generatekm_gui_calculatingkmtotal));
		CalculateRecordedExpenseListKMDistanceTask task = new CalculateRecordedExpenseListKMDistanceTask(kmGenInfo.GetSelectedItems(), kmGenInfo.getEmployeeContractID(), kmGenInfo.getDate(), selectedTeam.getID());
		task.SetTaskListener(new CalculateDistanceKMTaskListener(this));
		task.Start();
	}
	
	/**
	 * Sets failedToCalculate so Finish only reports failure and closes. Passing 0 makes the total
	 * field show "?". The retry button becomes visible.
	 */
	private void HandleCalculateDistanceFailed(Exception originalError)
	{
		failedToCalculate = true;
		DismissLoadingDialog();
		UpdateTotalKM(0f);
		SetRetryButton(true);
		
		ShowToastMessage(R.string.generatekm_offline);
	}

	/**
	 * Must run on the UI thread because it touches views. The steps run in a fixed order:
	 * same-place legs are removed, the rest are clamped to their limits, then summed. The exceed
	 * check runs after clamping, so it only catches values the limit rules left at 10000 or more,
	 * such as those of an expense with no maximum.
	 */
	private void HandleCalculateDistanceResult(Collection<RecordedExpenseInfo> result)
	{
		failedToCalculate = false;
		DismissLoadingDialog();
		FilterEmployeeToEmployeeTravelFrom(result);
		AdjustRecordedExpenses(result);
		final Float finalNumber = SumCalculatedDistance(result);

		/* Show or hide the retry button */
		if(finalNumber == null)
		{
			SetRetryButton(true);
			ShowToastMessage(R.string.generatekm_failed);
		}
		else if(ContainsExceedingRecordedExpense(result))
		{
			SetRetryButton(true);
			// The format argument 10000 is the same limit that ContainsExceedingRecordedExpense
			// checks against.
			ShowToastMessage(getString(R.string.generatekm_expensevalue_invalid, 10000));
		}
		else
		{
			SetRetryButton(false);
		}
		
		// The total is shown even when retry is offered. calculatedResult is kept for saving and
		// for later team changes.
		UpdateTotalKM(finalNumber);
		this.calculatedResult = result;
	}
	
	/**
	 * Filters the given collection of RecordedExpenseInfo to remove
	 * travel from and back to the same location.
	 * @param result
	 */
	private void FilterEmployeeToEmployeeTravelFrom(
			Collection<RecordedExpenseInfo> result) 
	{
		// Collections of two entries or fewer are left as they are, because the first and last
		// legs are never removed.
		if(CollectionUtils.IsNullOrEmpty(result) || result.size() <= 2)
			return;
		
		/* Cannot simply remove in collections, so let's convert things first. */
		List<RecordedExpenseInfo> convertedCollections = new ArrayList<RecordedExpenseInfo>();
		convertedCollections.addAll(result);
		
		// Interior legs whose start and end resource IDs are equal get removed. After a removal, i
		// is decremented so the same index is checked again. previousRemoved then stops a second
		// removal at that same index. Example: [A, B(5→5), C(7→7), D] removes B, keeps C because
		// it moved into index 1, and gives [A, C, D].
		Integer startID, endID;
		int previousRemoved = -1;
		for(int i = 0; i < convertedCollections.size(); ++i)
		{
			RecordedExpenseInfo info = convertedCollections.get(i);
			startID = info.GetValue().GetStartResourceID();
			endID = info.GetValue().GetEndResourceID();
			
			// The last index is compared against the current size, which shrinks as legs are
			// removed.
			if((i == 0 || i == convertedCollections.size() - 1)) continue;
			
			if(startID != null && endID != null)
			{	
				if(startID.equals(endID) && previousRemoved != i)
				{
					previousRemoved = i;
					convertedCollections.remove(i);
					i--;
				}
			}
		}
		
		/* Modify original Collection so that we don't need to recreate the whole object. */
		result.clear();
		result.addAll(convertedCollections);
	}
	
	/**
	 * Runs through the calculated distances and corrects the amount of kilometers
	 * to be within minimum and max if present.
	 * @param calculatedResult
	 */
	void AdjustRecordedExpenses(Collection<RecordedExpenseInfo> calculatedResult)
	{
		// Nothing is adjusted while no expense limit data has been loaded.
		if(!CollectionUtils.IsNullOrEmpty(calculatedResult)
				&& expenseInfo.size() > 0)
		{

			ExpenseRecorded currentExpenseRecorded;
			Expense currentExpenseInfo = null;
			
			for (RecordedExpenseInfo recordedExpenseInfo : calculatedResult)
			{
				currentExpenseRecorded = recordedExpenseInfo.GetValue();
				if(currentExpenseRecorded == null) continue;

				float currentExpenseCalculatedKM = currentExpenseRecorded.GetValue();
				
				// The Expense is looked up again only when the expense ID changes from the
				// previous entry, so runs of the same expense reuse one lookup.
				if(currentExpenseInfo == null 
						|| (currentExpenseRecorded.GetExpenseID() != currentExpenseInfo.getID()))
				{					
					currentExpenseInfo = expenseInfo.get(currentExpenseRecorded.GetExpenseID());					
				}
				
				// When there is no limit data, or the minimum is above the maximum, only the 0.01
				// floor applies. Otherwise the maximum is checked before the minimum. Example:
				// with a minimum of 5 and a maximum of 50, 62 becomes 50, 3 becomes 5, and 20
				// stays 20.
				if(currentExpenseInfo == null 
						|| !ValidExpenseLimits(currentExpenseInfo))
				{
					if(currentExpenseCalculatedKM < 0.01f)
						currentExpenseRecorded.SetValue(0.01f);
				}
				else if(ExceedsExpenseMaxLimit(currentExpenseInfo, currentExpenseCalculatedKM))
				{
					AdjustToMax(currentExpenseRecorded, currentExpenseInfo);
				}
				else if(UnderExpenseMinLimit(currentExpenseInfo, currentExpenseCalculatedKM))
				{
					AdjustToMin(currentExpenseRecorded, currentExpenseInfo);
				}
			}
		}
	}

	private void AdjustToMin(ExpenseRecorded currentExpenseRecorded,
			Expense currentExpenseInfo) 
	{
		// The minimum is floored at 0.01, so a minimum of 0 stores 0.01.
		float min = GetExpenseRangeLimitAsFloat(currentExpenseInfo.getRangeMin());
		currentExpenseRecorded.SetValue(min < 0.01f ? 0.01f : min);	
	}

	private void AdjustToMax(ExpenseRecorded currentExpenseRecorded,
			Expense currentExpenseInfo) 
	{
		float maxValue = GetExpenseRangeLimitAsFloat(currentExpenseInfo.getRangeMax());
		// A maximum outside the range (0, 10000] stores 0.01 instead. For example, a maximum of 0
		// or of 15000 both give 0.01.
		if(maxValue > 10000f || maxValue <= 0f)
		{
			currentExpenseRecorded.SetValue(0.01f);
		}
		else
			currentExpenseRecorded.SetValue(maxValue);
	}
		
	
	/**
	 * Checks if the calculated result contains Recorded Expenses exceeding
	 * maximum allowed limit.
	 * @return
	 */
	boolean ContainsExceedingRecordedExpense(Collection<RecordedExpenseInfo> calculatedResult)
	{
		float currentValue;
			
		// Entries without a recorded expense are skipped. The limit is inclusive, so exactly 10000
		// counts as exceeding.
		for(RecordedExpenseInfo info : calculatedResult)
		{
			if(info.GetValue() == null) continue;
			
			currentValue = info.GetValue().GetValue();
			
			if(currentValue >= 10000f)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks if the Expense exceeds it's maximum allowed range limit.
	 * @param expenseInfo
	 * @param expenseValue
	 * @return
	 */
	private boolean ExceedsExpenseMaxLimit(Expense expenseInfo, float expenseValue)
	{
		// A negative rangeMax means no maximum, so the result is false. If the maximum lies in (0,
		// 10000], any value above it exceeds. Otherwise only values of 10000 or more exceed; for
		// example, a maximum of 0 with 12000 km returns true and AdjustToMax stores 0.01.
		if(expenseInfo != null && expenseInfo.getRangeMax() >= 0)
		{
			float validExpenseMaxInput = GetExpenseRangeLimitAsFloat(expenseInfo.getRangeMax());
			if(validExpenseMaxInput > 10000f || validExpenseMaxInput <= 0f)
			{
				/* Outside range! --> Reset max value */
				if(expenseValue >= 10000f)
					return true;
				
			}
			else if(expenseValue > validExpenseMaxInput)
			{
				/* Kilometers exceeds maximum limit for this expense */
				return true;
			}
		}
		return false;
	}
	
	private boolean UnderExpenseMinLimit(Expense expenseInfo, float expenseValue)
	{
		// Applies when either limit is non-negative. The effective minimum is rangeMin floored at
		// 0.01. Example: a minimum of -1, a maximum of 100 and a value of 0 count as under, and
		// AdjustToMin stores 0.01.
		if(expenseInfo != null && (expenseInfo.getRangeMin() >= 0 || expenseInfo.getRangeMax() >= 0))
		{
			float validExpenseMinInput = GetExpenseRangeLimitAsFloat(expenseInfo.getRangeMin());
			if(expenseValue < (validExpenseMinInput < 0.01f ? 0.01f : validExpenseMinInput))
			{
				/* Kilometers are below the minimum limit for this expense */
				return true;
			}
		}
		return false;
	}
	
	private boolean ValidExpenseLimits(Expense currentExpenseInfo) 
	{	
		float maxExpenseVal = GetExpenseRangeLimitAsFloat(currentExpenseInfo.getRangeMax());
		float minExpenseVal = GetExpenseRangeLimitAsFloat(currentExpenseInfo.getRangeMin());
		// A negative limit counts as unset, so the limits are invalid only when both are set and
		// the maximum is below the minimum.
		if(maxExpenseVal >= 0 && minExpenseVal >= 0 && maxExpenseVal < minExpenseVal)
			return false;
		return true;
	}

	private float GetExpenseRangeLimitAsFloat(double valueInDB)
	{
		// BigDecimal(double) holds the exact binary value, which is rounded half-up to three
		// decimals before narrowing to float. For example, 12.3456 becomes 12.346.
		return new BigDecimal(valueInDB).setScale(3, RoundingMode.HALF_UP).floatValue();
	}

	
	/**
	 * Sums up the calculated kilometers from the list of objects given.
	 * Returns null if sum could not be calculated.
	 * @param calculatedResult
	 * @return
	 */
	private Float SumCalculatedDistance(Collection<RecordedExpenseInfo> calculatedResult)
	{
		// Stays null for a null or empty result, and HandleCalculateDistanceResult treats that as
		// a failure. Every entry must have a recorded expense, because each value is unboxed while
		// summing.
		Float distance = null;
		
		if(calculatedResult != null && calculatedResult.size() > 0)
		{
			distance = 0f;
		
			/* Sum up the calculated values */
			for (RecordedExpenseInfo recordedExpenseInfo : calculatedResult) 
			{
				distance += recordedExpenseInfo.GetValue().GetValue();
			}
			
			// Rounds the float sum half-up to three decimals, so accumulated float error such as
			// 7.1000004 becomes 7.1.
			distance = new BigDecimal(distance).setScale(3, RoundingMode.HALF_UP).floatValue();
		}
		
		// Return 0,01 instead of zero
		return distance != null && distance == 0f ? Float.valueOf(0.01f) : distance;
	}
	
	private void DismissLoadingDialog()
	{
		if(loadingDialog == null) return;
		
		try
		{
			loadingDialogLock.lock();
			// Dismissing on the UI thread also clears the field. Off the UI thread the call
			// reposts itself, and the field stays set until the posted call runs.
			if(!InvokeUtils.InvokeRequired())
			{
				loadingDialog.dismiss();
				loadingDialog = null;
			}
			else
			{
				if(loadingDialog != null)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run() {
							DismissLoadingDialog();
						}
					});
				}
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			loadingDialogLock.unlock();
		}
	}
	
	private void SetRetryButton(final boolean visible) 
	{
		// Callers reach this only from code already on the UI thread, either through runOnUiThread
		// or from onClick.
		retryButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void ShowToastMessage(int messageId)
	{
		ShowToastMessage(getString(messageId));
	}
	
	private void ShowToastMessage(final String message)
	{
		if(!InvokeUtils.InvokeRequired())
		{
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
		else
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{
					ShowToastMessage(message);
				}
			});
		}
	}
	
	private void UpdateTotalKM(final Float number)
	{	
		// A null total shows the filler string. Zero shows "?", which only the failure path
		// passes, because SumCalculatedDistance turns a zero sum into 0.01.
		if(number == null)
		{
			totalKMText.setText(R.string.generatekm_gui_calculate_total_filler);
		}
		else if(number == 0f)
		{
			totalKMText.setText("?");
		}
		else
		{
			totalKMText.setText(totalFormat.format(number));
		}
	}

	@Override
	public void onClick(View v)
	{
		// Any button click within 3000 ms of the last accepted click is ignored, across all three
		// buttons. Example: Finish at 10000 ms followed by Retry at 12000 ms does nothing.
		if (SystemClock.elapsedRealtime() - mLastClickTime < 3000)
			return;
		
		mLastClickTime = SystemClock.elapsedRealtime();
		
		if (v == buttonBack)
		{
			ReturnToPreviousScreen();
		}
		else if(v == buttonFinish)
		{
			CompleteAutoGenerateKMRegistrations();
		}
		else if(v == retryButton)
		{
			ShowLoadingDialog();
			CalculateTotal();
		}
	}
	
	private void ShowLoadingDialog()
	{
		// Does nothing while a dialog exists, so repeated calls show only one dialog.
		if(loadingDialog != null) return;
		
		try
		{
			loadingDialogLock.lock();
			if(!InvokeUtils.InvokeRequired())
			{
				// Title and message both use the same string; UpdateLoadingDialog later replaces
				// the message.
				loadingDialog = ProgressDialog.show(this, getString(R.string.process_moment), getString(R.string.process_moment));
			}
			else
			{
				if(loadingDialog != null)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run() {
							ShowLoadingDialog();
						}
					});
				}
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			loadingDialogLock.unlock();
		}
	}

	private void ActivityCancelled()
	{	
		setResult(RESULT_CANCELED);	
		finish();
	}
	
	private void ActivityFinished(boolean createdRecordedExpenses)
	{
		// Returns RESULT_OK with a "CreatedRecordedExpenses" extra, then closes the screen.
		Intent intent;

		intent = new Intent().putExtra("CreatedRecordedExpenses", false);
			
		setResult(RESULT_OK, intent);
		finish();
	}
	
	private void CompleteAutoGenerateKMRegistrations()
	{
		// After a failed calculation, Finish does not save: it reports the failure and closes with
		// RESULT_OK.
		if(failedToCalculate)
		{
			ShowToastMessage(R.string.generatekm_failed);
			ActivityFinished(false);
		}
		else
		{
			ShowLoadingDialog();
			
			// Appointment refresh stays off while saving. HandleCompletedSaving and
			// HandleFailedSaving both turn it back on.
			SyncService.SetAllowAppointmentsRefresh(false);
			
			SaveCalculatedDistanceKMTask saveTask = 
				new SaveCalculatedDistanceKMTask(
						kmGenInfo.getEmployeeContractID(), calculatedResult);
			saveTask.SetTaskListener(new SaveCalculatedDistanceKMListener(this));
			saveTask.Start();
		}
	}
	
	@Override
	public void onBackPressed()
	{
		ReturnToPreviousScreen();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key is consumed here, so it cancels the wizard the same way as the back button.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			ReturnToPreviousScreen();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Listens for the reference-data reload started by StartReferenceDataLoading. On success it
	 * recalculates. On a fault or cancellation it reports failure on the UI thread.
	 */
	private class ReferenceDataLoadedListener implements ITaskListener<Boolean>
	{
		private frmGenerateKMCalculateWizard owner;
		
		private ReferenceDataLoadedListener(frmGenerateKMCalculateWizard owner) 
		{
			this.owner = owner;
		}

		@Override
		public void Completed(Task<Boolean> completedTask, Boolean result) {
			owner.CalculateTotal();
		}

		@Override
		public void Faulted(Task<Boolean> faultedTask, Exception exception) {
			InformatCalculationFailed(faultedTask.GetException());
		}

		@Override
		public void Canceled(Task<Boolean> canceledTask) {
			InformatCalculationFailed(canceledTask.GetException());
		}
		
		private void InformatCalculationFailed(final Exception exception)
		{
			owner.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					owner.HandleCalculateDistanceFailed(exception);
				}
			});
		}
	}
	
	/**
	 * Retrieves and checks the reference data.
	 */
	private class RetrieveReferenceDataTask extends Task<Boolean>
	{
		@Override
		protected Boolean StartTask() throws OperationCanceledException,
				Exception 
		{
			CommunicationFactory.getOnOffLineInstance().RetrieveAndCheckReferenceData();
			return true;
		}	
	}
	
	/**
	 * Checks that limit data exists for every expense in a calculation result before the result is
	 * shown. It can trigger one reference-data reload and a new calculation.
	 */
	private class CalculateDistanceKMTaskListener implements ITaskListener<Collection<RecordedExpenseInfo>>
	{
		private frmGenerateKMCalculateWizard owner;
		
		private CalculateDistanceKMTaskListener(frmGenerateKMCalculateWizard owner) 
		{
			this.owner = owner;
		}

		@Override
		public void Completed(Task<Collection<RecordedExpenseInfo>> completedTask, final Collection<RecordedExpenseInfo> result)
		{
			// The key set is a live view of the HashMap, so it reflects entries added later by
			// SetExpenseInfo. The check is repeated after loading anyway.
			Set<Integer> expenseIDs = owner.GetExpenseInfoIDSet();
			boolean hasAllExpenses = HasAllExpenses(result, expenseIDs);
			
			if(!hasAllExpenses)
			{
				// Only IDs not yet known are looked up. Lookups that throw count as missing, so
				// hasAllExpenses can stay false.
				owner.SetExpenseInfo(LoadExpensesFor(result, expenseIDs));
				hasAllExpenses = HasAllExpenses(result, owner.GetExpenseInfoIDSet());
			}
						
			if(hasAllExpenses)
			{
				RecordedExpenseAddressConverter converter = new RecordedExpenseAddressConverter();
				if(result != null)
				{
					// Result entry k is the leg from selected item k to item k+1, so the selected
					// list needs at least one more item than the result has entries. Example: with
					// items [S0, S1, S2], where S1's address was edited, leg 0 gets a copy whose
					// end is S1's original address and leg 1 gets a copy whose start is it. Each
					// copy is set as the leg's parent.
					int index = 0;
					for(RecordedExpenseInfo info : result)
					{
						RecordedExpenseListItem originalStart = owner.kmGenInfo.GetSelectedItems().get(index);
						RecordedExpenseListItem originalEnd = owner.kmGenInfo.GetSelectedItems().get(++index);
						
						boolean startAddressSame = AddressUtils.IsSameAddress(originalStart.GetOriginalAddress(), originalStart.GetAddress());
						boolean endAddressSame = AddressUtils.IsSameAddress(originalEnd.GetOriginalAddress(), originalEnd.GetAddress());
						
						if(startAddressSame && endAddressSame)
							continue;
						
						RecordedExpenseInfo newInfo = new RecordedExpenseInfo(info);
						
						if(!startAddressSame)
							newInfo.SetRecordedExpenseAddressStart(converter.ConvertFrom(originalStart.GetOriginalAddress()));
							
						if(!endAddressSame)
							newInfo.SetRecordedExpenseAddressEnd(converter.ConvertFrom(originalEnd.GetOriginalAddress()));

						info.SetParent(newInfo);
					}
				}
				
				// A successful result clears the reload flag, so a later calculation may reload
				// reference data once again.
				owner.RemoveTriedReferenceReloadFlag();
				owner.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						owner.HandleCalculateDistanceResult(result);
					}
				});
			}
			else if(owner.TriedReferenceReloadFlag())
			{
				owner.RemoveTriedReferenceReloadFlag();
				InformatCalculationFailed(new MissingExpensesException());
			}
			else
			{
				owner.StartReferenceDataLoading();
			}
			
		}
		
		/**
		 * Obtains only expenses that is not present in expenseInfo
		 * @param result
		 * @param expenseIdSet
		 * @return
		 */
		private Collection<Expense> LoadExpensesFor(Collection<RecordedExpenseInfo> result, Set<Integer> expenseIdSet)
		{
			Collection<Expense> toReturn = new ArrayList<Expense>();
			
			int currentExpenseID;
			for(RecordedExpenseInfo info : result)
			{
				// Every result entry must have a recorded expense, because its expense ID is read
				// without a null check.
				currentExpenseID = info.GetValue().GetExpenseID();
				
				if(!expenseIdSet.contains(currentExpenseID))
				{
					Expense expenseInfo = TryGetExpense(currentExpenseID);
					if(expenseInfo != null)
						toReturn.add(expenseInfo);
				}
			}
			return toReturn;
		}
		
		private boolean HasAllExpenses(Collection<RecordedExpenseInfo> result, Set<Integer> expenseIdSet)
		{
			int currentExpenseID;
			for(RecordedExpenseInfo info : result)
			{
				currentExpenseID = info.GetValue().GetExpenseID();
				if(!expenseIdSet.contains(currentExpenseID))
					return false;
			}
			return true;
		}

		private Expense TryGetExpense(int expenseID)
		{
			try
			{
				return ExpenseAdapter.getExpense(expenseID);
			}
			catch(Exception e)
			{
				return null;
			}
		}

		@Override
		public void Faulted(Task<Collection<RecordedExpenseInfo>> faultedTask, Exception exception)
		{
			InformatCalculationFailed(faultedTask.GetException());
		}

		@Override
		public void Canceled(Task<Collection<RecordedExpenseInfo>> canceledTask) 
		{
			InformatCalculationFailed(canceledTask.GetException());
		}
		
		private void InformatCalculationFailed(final Exception exception)
		{
			owner.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					owner.HandleCalculateDistanceFailed(exception);
				}
			});
		}
	}
	
	/**
	 * Receives the result of the save task. Its fault path turns server error type names into
	 * local exceptions so HandleFailedSaving can branch with instanceof.
	 */
	private class SaveCalculatedDistanceKMListener implements ITaskListener<Collection<RecordedExpenseInfo>>
	{
		private frmGenerateKMCalculateWizard owner;

		public SaveCalculatedDistanceKMListener(frmGenerateKMCalculateWizard owner) {
			this.owner = owner;
		}

		@Override
		public void Completed(
				Task<Collection<RecordedExpenseInfo>> completedTask,
				Collection<RecordedExpenseInfo> result) {
			owner.HandleCompletedSaving();
		}
		
		private void SaveLocalToDatabase()
		{
			try
			{
				for(RecordedExpenseInfo info : owner.calculatedResult)
				{
					ExpenseRecorded expenseRecorded = info.GetValue();
					
					/* Save the start and end addresses and reference them from the Recorded Expense. */
					expenseRecorded.SetStartAddressInternalItemID(RecordedExpenseAddressAdapter.InsertAddress(info.GetRecordedExpenseAddressStart())
							.GetInternalRecordedExpenseAddressID());
					expenseRecorded.SetEndAddressInternalItemID(RecordedExpenseAddressAdapter.InsertAddress(info.GetRecordedExpenseAddressEnd())
							.GetInternalRecordedExpenseAddressID());
				
					/* Insert the entity into the local database. */
					RecordedExpenseAdapter.InsertRecordedExpense(expenseRecorded, true);
				}
				
			}
			catch(Exception e)
			{
				// Ignored; the entities are then just not stored in the local database.
			}
		}

		@Override
		public void Faulted(
				Task<Collection<RecordedExpenseInfo>> faultedTask,
				Exception exception) 
		{
			ErrorInformation errorInfo;
			
			// A WCF fault without ErrorInformation is wrapped using its message. A fault with
			// ErrorInformation whose type name matches the day-locked or correction-required
			// server name gets its original error replaced by the local exception, built from the
			// contract ID and the recorded date.
			if(exception instanceof WCFCommunicationException)
			{
				errorInfo = ((WCFCommunicationException)exception).getErrorInformation();
				if(errorInfo == null)
				{
					errorInfo = new ErrorInformation(exception.getMessage());
					errorInfo.SetOriginalError(exception);
				}
				else
				{
					int contractID = Coalescer.Coalesce(Global.getGlobalApplicationContext().getEmployeeContractID(), 0);
					Date date = owner.GetRecordedDate();
					if(errorInfo.GetOriginalErrorTypeName().equals("MCH.Careware.Services.Mobile.EmployeeDayLockedException"))
					{
						EmployeeDayLockedException internalException =  new EmployeeDayLockedException(contractID,date,1);
						errorInfo.SetOriginalError(internalException);
					}
					else if(errorInfo.GetOriginalErrorTypeName().equals("MCH.Careware.Services.Mobile.CorrectionRequiredException"))
					{
						CorrectionRequiredException internalException =  new CorrectionRequiredException(contractID,date,1);
						errorInfo.SetOriginalError(internalException);
					}
				}
			}
			else
			{
				 errorInfo = new ErrorInformation(exception.getMessage());
				 errorInfo.SetOriginalError(exception);
			}
			
			owner.HandleFailedSaving(errorInfo);
		}

		@Override
		public void Canceled(
				Task<Collection<RecordedExpenseInfo>> canceledTask)
		{
			// A cancellation is given an OperationCanceledException, which matches neither special
			// case, so it ends in the generic offline toast.
			ErrorInformation cancellationDummy = new ErrorInformation("Task was canceled");
			cancellationDummy.SetOriginalError(new OperationCanceledException("Task was canceled"));
			owner.HandleFailedSaving(cancellationDummy);
		}
		
	}
	
	/**
	 * Reposts itself to the UI thread when needed. A correction-required error keeps the dialog
	 * open while an async validation runs, and ValidateResult dismisses it. Any other error
	 * dismisses the dialog and shows a toast. The activity stays open so Finish can be pressed
	 * again.
	 */
	private void HandleFailedSaving(final ErrorInformation errorInfo)
	{
		if(InvokeUtils.InvokeRequired())
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					HandleFailedSaving(errorInfo);
				}
			});
		}
		else
		{
			SyncService.SetAllowAppointmentsRefresh(true);
			
			if(errorInfo.GetOriginalError() != null
					&& errorInfo.GetOriginalError() instanceof CorrectionRequiredException)
			{
				GenerateKMRegistrationManager validationManager = new GenerateKMRegistrationManager();
				validationManager.ValidateCanGenerateAsync(
						kmGenInfo.getEmployeeContractID(),
						kmGenInfo.getDate(), 
						new ValidateCanGenerateHandler(this));
			}
			else
			{
				DismissLoadingDialog();
				Exception originalException = errorInfo.GetOriginalError();
				if(originalException != null && originalException instanceof EmployeeDayLockedException)
				{
					Toast.makeText(this, R.string.generatekm_day_locked, Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(this, R.string.generatekm_offline, Toast.LENGTH_SHORT).show();
				}	
			}
		}
	}
	
	/**
	 * Reposts itself to the UI thread when needed, then dismisses the dialog, turns appointment
	 * refresh back on and closes with RESULT_OK.
	 */
	private void HandleCompletedSaving()
	{
		if(InvokeUtils.InvokeRequired())
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					HandleCompletedSaving();
				}
			});
		}
		else
		{
			DismissLoadingDialog();
			SyncService.SetAllowAppointmentsRefresh(true);
			ShowToastMessage(R.string.generatekm_succeeded);
			ActivityFinished(true);
		}
	}
	
	/**
	 * Runs after the correction-required validation. A validation that passes still shows the
	 * generic failure message, because the save itself failed. A validation error is turned into
	 * its own message by GenerateKMRegistrationManager.
	 */
	void ValidateResult(final Exception exception)
	{
		if(InvokeUtils.InvokeRequired())
		{
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					ValidateResult(exception);
				}
			});
		}
		else
		{
			DismissLoadingDialog();
			
			if(exception == null)
				Toast.makeText(this, R.string.generatekm_failed, Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(this, GenerateKMRegistrationManager.CreateMessageFromValidateError(this, exception), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Passes null to ValidateResult when validation completes, and passes the task's exception
	 * when it faults or is canceled.
	 */
	private class ValidateCanGenerateHandler implements ITaskListener<Boolean>
	{
		private frmGenerateKMCalculateWizard owner;
		
		public ValidateCanGenerateHandler(frmGenerateKMCalculateWizard owner) {
			this.owner = owner;
		}

		@Override
		public void Completed(Task<Boolean> completedTask, Boolean result) 
		{
			owner.ValidateResult(null);
		}

		@Override
		public void Faulted(Task<Boolean> faultedTask, Exception exception) {
			owner.ValidateResult(exception);
		}

		@Override
		public void Canceled(Task<Boolean> canceledTask) {
			owner.ValidateResult(canceledTask.GetException());
		}
		
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,long id) 
	{
		// The new team is also written into every entry of an existing result, so saving uses the
		// chosen team without recalculating.
		selectedTeam = teamSpinnerAdapter.getItem(position);
		int selectedTeamID = selectedTeam.getID();
		
		if(calculatedResult != null)
		{
			for(RecordedExpenseInfo internalInfo : calculatedResult)
			{
				internalInfo.GetValue().SetTeamID(selectedTeamID); 
			}
		}
		teamSpinner.setContentDescription(selectedTeam.toString());
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	Date GetRecordedDate()
	{
		// Wraps the wizard's date in DateTime; it is used for the exceptions built from server
		// errors.
		return new DateTime(kmGenInfo.getDate());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Only checks that the global employee context still exists, and cancels the screen if it
		// does not.
		Global globalContext = ((Global) getApplicationContext());
		if (globalContext != null && globalContext.getEmployee() != null)
		{
			return;
		}
		// If context wasn't loaded, exit.
		ReturnToPreviousScreen();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Must be set to enforce locale even after screen rotation
		super.onConfigurationChanged(newConfig);
		LocaleUtils.updateLocale(this);
	}
	
	@Override
	protected void attachBaseContext(Context newBase)
	{
		// Must be set to enforce locale when starting a new activity
		super.attachBaseContext(LocaleUtils.updateLocale(newBase));
	}

	/**
	 * Null or empty input is ignored. An existing entry for an ID is never replaced, and the first
	 * Expense for a duplicate ID wins.
	 */
	void SetExpenseInfo(Collection<Expense> expenseCollection) 
	{
		if(!CollectionUtils.IsNullOrEmpty(expenseCollection))
		{
			for(Expense info : expenseCollection)
			{
				if(!expenseInfo.containsKey(info.getID()))
					expenseInfo.put(info.getID(), info);
			}
		}
	}

	Set<Integer> GetExpenseInfoIDSet() 
	{
		return expenseInfo.keySet();
	}

	/**
	 * Flag indicating whether the reference data has been reloaded to correct data.
	 */
	boolean triedReferenceReload = false;
	
	/**
	 * The flag is set before the reload starts, so the next calculation that still lacks expenses
	 * fails instead of starting another reload. The task is also returned to the caller.
	 */
	Task<Boolean> StartReferenceDataLoading()
	{
		triedReferenceReload = true;
		UpdateLoadingDialog(R.string.load_referencedata);
		Task<Boolean> retrieveTask = new RetrieveReferenceDataTask();
		retrieveTask.SetTaskListener(new ReferenceDataLoadedListener(this));
		retrieveTask.Start();
		return retrieveTask;
	}
	
	boolean TriedReferenceReloadFlag()
	{
		return triedReferenceReload;
	}
	
	void RemoveTriedReferenceReloadFlag()
	{
		this.triedReferenceReload = false;
	}
	
}
