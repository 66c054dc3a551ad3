/*
 * Lets the user offer an appointment, found by the internalItemID extra, either to the planner or
 * to chosen employees of a team, and reports Activity.RESULT_OK to the caller once the server
 * accepts the offer. onCreate checks the logged-in employee, contract and appointment, fills the
 * team spinner and then starts two background loads, the competence list and the team's employees,
 * each of which rebuilds the checkbox list when it ends. Row 0 of that list is the planner entry
 * and rows 1..n map to visibleEmployees at index row - 1, a mapping the click, context menu and
 * offer code all rely on. Changing the team, the schedule toggle or the competence toggle reloads
 * the employees, and the OK button collects the checked rows and runs the offer task.
 */
package mch.careware.android.Gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import mch.careware.android.Adapter.AppointmentAdapter;
import mch.careware.android.Adapter.ListAdapter.EmployeeCheckBoxListAdapter;
import mch.careware.android.Adapter.TeamAdapter;
import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.Employee;
import mch.careware.android.Classes.EmployeeContract;
import mch.careware.android.Classes.Team;
import mch.careware.android.Classes.ToaEmployee;
import mch.careware.android.Control.phoneItem;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Entities.Comparator.TeamComparator;
import mch.careware.android.Entities.Gui.CheckBoxItem;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.AppCenterUtils;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.PhoneNumberUtils;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.StatusBarUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.WCF.CommunicationOfflineException;

/**
 * The activity is its own listener for the spinner, both toggles, both buttons, list clicks and
 * the list's context menu.
 */
public class frmToaOfferEmployee extends BaseFragmentActivity implements View.OnCreateContextMenuListener, AdapterView.OnItemSelectedListener,
		CompoundButton.OnCheckedChangeListener, View.OnClickListener, AdapterView.OnItemClickListener {
	// region - contextmenu and activityresult constants
	private final static int CONTEXTMENU_SELECTALL = 0;
	private final static int CONTEXTMENU_SELECTNONE = 1;
	/**
	 * Menu item ids handled in onContextItemSelected; the dial item is only added for employee
	 * rows that have phone options.
	 */
	private final static int CONTEXTMENU_DIAL = 2;

	/**
	 * Used with setResult by finish(false) and compared with the status SetAppointmentToa returns;
	 * 0 is also the value of Activity.RESULT_CANCELED, and RESULT_OK here is 1, unlike
	 * Activity.RESULT_OK, which finish(true) uses.
	 */
	private static final int RESULT_ERROR = 0;
	private static final int RESULT_OK = 1;

	private Appointment app = null;
	/**
	 * Passed as the right argument of TeamAdapter.GetTeams when the other teams are loaded.
	 */
	private String right = "20.2.1.1";

	// region - gui variables
	private Spinner teamSpinner;
	private ToggleButton filterSchedule;
	private Button buttonOk;
	private Button buttonCancel;
	private ToggleButton filterCompetence;
	// endregion
	private Boolean finishedLoading = false;
	/**
	 * Team whose employees are searched and to which the offer is sent; loadTeams sets it to the
	 * user's own team and onItemSelected follows the spinner afterwards.
	 */
	private int teamID = 0;
	/**
	 * Day the employee search runs for; replaced by the date extra, or by the current date when
	 * the extras lack one.
	 */
	private Date date = DateTime.Today();
	private SortedSet<Team> teams;
	/**
	 * Local id of the appointment from the intent; 0 makes onCreate close with an error result.
	 */
	private long internalItemID;
	/**
	 * Contract of the logged-in employee, sent with both the employee search and the offer.
	 */
	private int employeecontract_id;
	private EmployeeCheckBoxListAdapter adapter = null;
	private ListView listView = null;
	/**
	 * Guards employees, which a background thread writes and the UI thread reads.
	 */
	private final Object threadObject = new Object();
	/**
	 * Null while a load runs and after one fails; UpdateOptions then shows only the planner row.
	 */
	private List<ToaEmployee> employees = new ArrayList<ToaEmployee>();
	// Employees in the order they are shown in the list (after the planner row)
	private List<ToaEmployee> visibleEmployees = new ArrayList<ToaEmployee>();
	/**
	 * Comma separated contract IDs of the checked employees, such as "12, 34"; empty when only the
	 * planner row is checked, which the offer task treats as an offer to the planner.
	 */
	private String selectedEmployees;
	/**
	 * Competence lookup result; null until it arrives or when offline, and handed to each loaded
	 * employee's setIsCompetent.
	 */
	private String competenceList;
	private List<CheckBoxItem> employeesCheckBoxes = new ArrayList<CheckBoxItem>();
	/**
	 * When true, UpdateOptions shows only employees marked competent.
	 */
	private Boolean filterOnCompetence = false;
	// region - WCF communication variables
	private int resultStatus = 0;
	// endregion
	private List<Integer> selectedRows = new ArrayList<Integer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frmtoaofferemployee);
		// After a process kill the helper handles the restore, so none of the setup below runs.
		if (SavedInstanceHelper.AppWasKilled(this, savedInstanceState))
			return;

		StatusBarUtils.EnsureStatusBarColor(this);
		AppSwitchProtectionUtils.Protect(this);

		// Extras are read first because internalItemID decides below whether the activity can open
		// at all.
		readExtras();
		getGui();
		Global appook = (Global) getApplicationContext();

		// Each missing prerequisite closes the activity with the error result.
		if (appook == null) {
			finish(false);
			return;
		}

		Employee emp = appook.getEmployee();

		if (emp == null) {
			finish(false);
			return;
		}

		EmployeeContract contract = emp.getCurrentContract();
		if (contract == null) {
			finish(false);
			return;
		}

		this.employeecontract_id = contract.getID();

		if (this.internalItemID == 0) {
			finish(false);
			return;
		}

		// Without the stored appointment there is nothing to offer, so the activity closes.
		this.app = AppointmentAdapter.getAppointment(this, this.internalItemID);
		if (this.app == null) {
			finish(false);
			return;
		}

		// Haal team op (dit is nu op de hoofdthread)
		this.loadTeams();
		// From here on onItemSelected reacts to spinner selections and reloads employees for the
		// chosen team.
		this.finishedLoading = true;
		// Only prepares the list view; its adapter is created by updateAdapter once data has
		// loaded.
		LoadAdapter();

		this.finishedLoading = true;

		// Both loads run as separate AsyncTasks and each ends in UpdateOptions, so the list is
		// rebuilt once per finished task.
		this.retrieveCompetences();
		this.searchEmployees();
	}

	/**
	 * Must run before loadTeams and LoadAdapter, which use the view fields set here.
	 */
	private void getGui() {
		this.teamSpinner = (Spinner) findViewById(R.id.teamSpinner);
		this.teamSpinner.setOnItemSelectedListener(this);

		this.filterSchedule = (ToggleButton) findViewById(R.id.toggleSchedule);
		this.filterSchedule.setOnCheckedChangeListener(this);

		this.buttonOk = (Button) findViewById(R.id.buttonOk);
		this.buttonOk.setOnClickListener(this);
		this.buttonCancel = (Button) findViewById(R.id.buttonCancel);
		this.buttonCancel.setOnClickListener(this);
		this.filterCompetence = (ToggleButton) findViewById(R.id.toggleCompetence);
		this.filterCompetence.setOnCheckedChangeListener(frmToaOfferEmployee.this);

		this.listView = (ListView) findViewById(R.id.toaListView);
	}

	private void readExtras() {
		Bundle extras = this.getIntent().getExtras();

		if (extras != null) {
			internalItemID = (Long) extras.getSerializable("internalItemID");
			date = (Date) extras.getSerializable("date");

			// Also covers a date extra that is missing from an otherwise present bundle.
			if (date == null) {
				date = DateTime.CurrentDate();
			}
		}

	}

	private void LoadAdapter() {
		this.listView.setItemsCanFocus(true);
		this.registerForContextMenu(listView);
		this.listView.setOnCreateContextMenuListener(this);
		// Multiple choice makes the list track checked positions, which OfferAppointment reads
		// back.
		this.listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}

	/**
	 * Update listview na uitvoering filter etc
	 */
	private void updateAdapter() {

		// A new adapter is built on each rebuild over the shared employeesCheckBoxes list.
		adapter = new EmployeeCheckBoxListAdapter(this, this.employeesCheckBoxes);
		this.listView.setAdapter(adapter);
		this.listView.setOnItemClickListener(this);

		// Suggest the first row (toa. aanbesteden naar planner is geselecteerd)
		if (this.listView.getCount() > 0) {
			// The planner row is checked by default, so pressing OK without checking any employee
			// offers the appointment to the planner.
			this.listView.setItemChecked(0, true);
			if (!this.selectedRows.contains(0))
				this.selectedRows.add(0);
		}

		// The adapter holds the same list instance as selectedRows, so both see the same
		// selection.
		this.adapter.SelectedRows = this.selectedRows;

		UpdateSelection();
	}

	// region - SelectedRows
	/**
	 * Update selection to new options
	 */
	private void UpdateSelection() {
		adapter.SelectedRows = this.selectedRows;

		// Applies selectedRows to the list's checked states, touching only rows that differ; with
		// selectedRows [0, 2] and row 1 checked, row 1 is unchecked and row 2 is checked.
		for (int rowIdx = 0; rowIdx < this.employeesCheckBoxes.size(); rowIdx++) {
			boolean selected = this.selectedRows.contains(rowIdx);
			boolean currentSelection = this.listView.isItemChecked(rowIdx);

			if (currentSelection != selected) {
				this.listView.setItemChecked(rowIdx, selected);
			}
		}

		// Redraws the rows so the adapter's views show the new selection.
		adapter.notifyDataSetChanged();
	}

	private void retrieveCompetences() {
		ASyncLoadCompetenceTask task = new ASyncLoadCompetenceTask();
		task.execute();
	}

	private void searchEmployees() {
		ASyncLoadEmployeeTask task = new ASyncLoadEmployeeTask();
		task.execute();
	}

	private void UpdateOptions() {
		// Build out checkbox from teammembers
		if (this.employeesCheckBoxes == null) {
			this.employeesCheckBoxes = new ArrayList<CheckBoxItem>();
		} else {
			this.employeesCheckBoxes.clear();
		}
		// A fresh list, so visibleEmployees matches exactly the rows built in this pass.
		this.visibleEmployees = new ArrayList<ToaEmployee>();

		// Item om toa naar planner te sturen
		CheckBoxItem item = new CheckBoxItem(0, getString(R.string.toa_offer_to_planner), false, true);
		// Added first so the planner stays at position 0.
		this.employeesCheckBoxes.add(item);

		// Holds the lock that the employee task holds while it replaces the already marked list, so
		// the loop never sees a half-built list.
		synchronized (threadObject) {
			if (employees != null && employees.size() > 0) {
				for (int employeeIdx = 0; employeeIdx < employees.size(); employeeIdx++) {
					ToaEmployee ae = employees.get(employeeIdx);

					// Keeps every employee when the filter is off and only competent ones when it
					// is on; three employees of whom one is competent give four rows unfiltered
					// and two rows filtered.
					if ((filterOnCompetence && ae.getIsCompetent()) || !filterOnCompetence) {
						// Note: isCompetent wordt hier omgekeerd doorgegeven
						CheckBoxItem appointteItem = new CheckBoxItem(ae.getContractID(), ae.getTitle(), !ae.getIsCompetent());
						employeesCheckBoxes.add(appointteItem);
						// Added in step with the checkbox, so row i maps to visibleEmployees.get(i
						// - 1).
						visibleEmployees.add(ae);
					}
				}
			}
		}

		updateAdapter();
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonCancel:
			finish(false);
			break;
		case R.id.buttonOk:
			// Starts with the competence check on; the confirmation dialog calls it again with
			// true.
			OfferAppointment(false);
			break;
		default:
			break;
		}
	}

	private void loadTeams() {
		if (this.teamSpinner == null) {
			this.teamSpinner = (Spinner) findViewById(R.id.teamSpinner);
		}
		if (this.teamSpinner == null) {
			return;
		}

		// onCreate has already checked that the employee and contract exist before calling this.
		final int employeeTeamID = ((Global) this.getApplicationContext()).getEmployee().getCurrentContract().getCurrentTeamID();
		final int currentEmployee = ((Global) this.getApplicationContext()).getEmployee().getCurrentContract().getUserID();

		// The comparator is given the own team's ID and decides the order in which teams appear in
		// the spinner.
		TeamComparator comparator = new TeamComparator(employeeTeamID);
		this.teams = new TreeSet<Team>(comparator);
		// Teams the comparator treats as equal to one already in the set are not added again by
		// addAll.
		this.teams.add(TeamAdapter.GetTeam(this.getApplicationContext(), employeeTeamID)); // Always add the team of the current user.
		this.teams.addAll(TeamAdapter.GetTeams(this.getApplicationContext(), currentEmployee, right, employeeTeamID)); // Get other teams.

		// ArrayAdapter needs an array, so the sorted set is copied in its iteration order.
		Team[] ts = new Team[teams.size()];
		ts = this.teams.toArray(ts);

		ArrayAdapter<Team> adapter = new ArrayAdapter<Team>(this, android.R.layout.simple_spinner_item, ts);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.teamSpinner.setAdapter(adapter);
		this.teamID = employeeTeamID; // select the own team by default.
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		// Ignore selections made before loading has finished
		if (finishedLoading) {
			// The spinner holds Team objects, so the selected item is cast back to read its ID.
			Team team = (Team) parent.getSelectedItem();
			this.teamID = team.getID();
			this.searchEmployees();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// The schedule toggle's state is read by ASyncLoadEmployeeTask itself; the competence
		// toggle only changes the filter UpdateOptions applies, yet it still triggers a full
		// reload.
		if (buttonView.getId() == R.id.toggleSchedule) {
			this.searchEmployees();
		} else if (buttonView.getId() == R.id.toggleCompetence) {
			this.filterOnCompetence = isChecked;
			this.searchEmployees();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		final Adapter adapter = this.listView.getAdapter();

		// index of list element -1
		ToaEmployee employee = info.position > 0 ? this.visibleEmployees.get(info.position - 1) : null;

		// Uses the caption of the pressed row, so the planner row gets a header too.
		menu.setHeaderTitle(((CheckBoxItem) adapter.getItem(info.position)).getCaption());

		// standard options. only select all/none
		menu.add(Menu.NONE, CONTEXTMENU_SELECTALL, Menu.NONE, R.string.checkbox_selectall);
		menu.add(Menu.NONE, CONTEXTMENU_SELECTNONE, Menu.NONE + 1, R.string.checkbox_selectnone);
		// The planner row maps to no employee, so it never gets the dial item.
		if (employee != null && employee.hasPhoneOptions()) {
			menu.add(1, CONTEXTMENU_DIAL, Menu.NONE + 1, R.string.dial);
		}

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case CONTEXTMENU_SELECTALL:
			this.selectAll();
			break;
		case CONTEXTMENU_SELECTNONE:
			this.clearSelection();
			break;
		case CONTEXTMENU_DIAL: {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

			// Row 0 is the planner and has no employee to dial.
			if (info.position > 0) {
				this.actionDial(this.visibleEmployees.get(info.position - 1));
			}

			break;
		}

		}

		// Returns true for every item id, marking the selection as handled.
		return true;
	}

	private void actionDial(final ToaEmployee employee) {
		if (employee == null) {
			return;
		}

		int optionCount = 0;

		final List<phoneItem> selection = employee.getPhoneOptions(this);

		optionCount = selection.size();

		// One number opens the dialer with a "tel:" URI; ACTION_DIAL shows the number without
		// placing the call. With no options nothing happens.
		if (optionCount == 1) {
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + selection.get(0).getNumber()));
			this.startActivity(intent);
		} else

		if (optionCount > 1) {
			// Several numbers are offered in a popup so the user can choose one.
			final PhoneNumberUtils phonenumberutils = new PhoneNumberUtils();
			phonenumberutils.showPopup(selection, this);
		}

	}

	/**
	 * All entries (except the planner) will be checked
	 */
	private void selectAll() {
		// Starts at 1 to skip the planner, and checks for the row in selectedRows so no position
		// is stored twice.
		for (int i = 1; i < this.listView.getCount(); i++) {
			this.listView.setItemChecked(i, true);
			if (!this.selectedRows.contains(i))
				this.selectedRows.add(i);
		}
	}

	/**
	 * Remove checks from all entries (except the planner)
	 */
	private void clearSelection() {
		for (int i = 1; i < this.listView.getCount(); i++) {
			this.listView.setItemChecked(i, false);
			// The Integer cast makes this remove the value i rather than the element at index i.
			this.selectedRows.remove((Integer) i);
		}
	}

	// region - WCF Communication
	// region - Asynchronous Task checken appointment
	private void showMessage(final String message) {
		// Called from doInBackground, and a Toast has to be shown from the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(frmToaOfferEmployee.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void OfferAppointment(final boolean ignoreCompetence) {
		SparseBooleanArray selected = this.listView.getCheckedItemPositions();

		if (selected == null) {
			Toast.makeText(this, "No selection info available", Toast.LENGTH_LONG).show();
		} else {
			StringBuffer selectionList = new StringBuffer("");

			boolean first = true;
			boolean isAvailable = true;

			// The array can hold rows that were unchecked again with a false value, so both the
			// key and the value are tested.
			for (int index = 0; index < selected.size(); index++) {
				int triggeredIdx = selected.keyAt(index);
				// Position 0 is the planner, which adds no contract ID.
				if (triggeredIdx > 0) {
					if (selected.valueAt(index)) {
						// Rows 1 and 3 checked with contract IDs 12 and 34 build "12, 34" through
						// the separator below.
						final ToaEmployee candidate = this.visibleEmployees.get(triggeredIdx - 1); // Zero based
						if (!first) {
							selectionList.append(", ");
						}

						selectionList.append(candidate.getContractID());

						// Onthoud of alle geselecteerde personen competent zijn
						if (isAvailable) {
							isAvailable = candidate.getIsCompetent();
						}

						first = false;
					}
				}
			}

			// Als we de selectie willen testen op competentie doen we dat nu
			if (ignoreCompetence || isAvailable) {
				this.selectedEmployees = selectionList.toString();

				// Send message to WCF-services
				ASyncOfferTask task = new ASyncOfferTask();
				task.execute();
			} else {
				AlertDialog.Builder ad = new AlertDialog.Builder(this);
				ad.setTitle(getString(R.string.attention));
				ad.setMessage(getString(R.string.toa_mismatch_competences));

				ad.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Call ourselves again but now ignore the competence filter
						OfferAppointment(true);
					}

				});

				// Cancel leaves the selection as it is so the user can change it.
				ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				ad.show();
			}
		}
	}

	// endregion
	//endregion
	/*
	 * (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position 0 is reserved for the Toa naar planner
		if (position == 0)
			return;

		// The adapter toggles the row, then UpdateSelection copies the shared selection onto the
		// list's checked states.
		this.adapter.ToggleSelection(position);
		this.UpdateSelection();
	}

	private class ASyncLoadCompetenceTask extends AsyncTask<Integer, Integer, Integer> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(frmToaOfferEmployee.this, getString(R.string.process_moment), getString(R.string.process_moment));
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			try {
				// Reset first so a failed lookup leaves null rather than a list from an earlier
				// run.
				competenceList = null;

				// Competences are looked up for this appointment on its start date.
				competenceList = CommunicationFactory.getOnOffLineInstance((Global) getApplicationContext()).RetrieveCompetenceList(Integer.toString(app.getAppointment_id()), null,
						DateTime.getDate(app.getAppointment_start()));

			} catch (CommunicationOfflineException e) {

			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Teamlijst visualiseren
			UpdateOptions();
			// The dialog is closed only after the list has been rebuilt.
			dialog.dismiss();
			dialog = null;
		}

	}

	private class ASyncLoadEmployeeTask extends AsyncTask<Integer, Integer, Integer> {
		ProgressDialog dialog;
		boolean isChecked;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(frmToaOfferEmployee.this, getString(R.string.process_moment), getString(R.string.process_moment));
			// The toggle is read here on the UI thread and kept for doInBackground, which runs on
			// another thread.
			isChecked = filterSchedule.isChecked();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			try {
				synchronized (threadObject) {
					// Null marks a load in progress; UpdateOptions skips the employee rows while
					// it is null.
					employees = null;
				}

				// The network call runs outside the lock so UpdateOptions is not blocked while it
				// waits.
				List<ToaEmployee> loaded = CommunicationFactory.getOnOffLineInstance((Global) frmToaOfferEmployee.this.getApplicationContext()).RetrieveToaEmployees(employeecontract_id, date, teamID,
						isChecked);

				if (loaded != null) {
					for (int i = 0; i < loaded.size(); i++) {
						// Each employee decides its own competence from the list loaded by the
						// other task, which may still be null.
						loaded.get(i).setIsCompetent(competenceList);
					}
				}

				synchronized (threadObject) {
					// Published under the lock so UpdateOptions sees either null or the complete
					// list.
					employees = loaded;
				}

			} catch (Exception e) {
				// Any failure is reported and leaves employees null, which triggers the message
				// below.
				AppCenterUtils.InformException("[frmToaOfferEmployee] Exception retrieving employees", e);
			}

			if (employees == null) {
				showMessage(getString(R.string.wcf_offline));
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Teamlijst visualiseren
			UpdateOptions();

			dialog.dismiss();
			dialog = null;

		}
	}

	private class ASyncOfferTask extends AsyncTask<Integer, Integer, Integer> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(frmToaOfferEmployee.this, getString(R.string.process_moment), getString(R.string.process_moment));
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// Without selected employees the planner suffix is added; with more than one, "12, 34"
			// splits into two parts, the team suffix is added.
			String comment = getString(R.string.toa_offer_message_to_system);
			if (StringUtils.IsNullOrWhiteSpace(selectedEmployees))
				comment += " " + getString(R.string.toa_offer_message_to_system_planner);
			else if (selectedEmployees.split(",").length > 1)
				comment += " " + getString(R.string.toa_offer_message_to_system_team);

			// The appointment is read again here to build the message text from its current start,
			// end and title.
			final Appointment app = AppointmentAdapter.getAppointment(getApplicationContext(), internalItemID);

			final String startDate = DateTime.FormatPrintValid(app.getAppointment_start());
			final String title = app.getTitle();
			final String startTime = DateTime.FormatTime(app.getAppointment_start());
			final String endTime = DateTime.FormatTime(app.getAppointment_end());

			// Builds a carriage return, the start date, the title and the time range in brackets,
			// inserted into the localized employee message.
			String dataMomentNaarEmployee = "\r" + startDate + " - " + title + " - " + "(" + startTime + " - " + endTime + ")";

			String messageForEmployee = String.format(getString(R.string.toa_offer_message_to_employee), dataMomentNaarEmployee);

			try {
				// Sends the selected contract IDs, the team and both texts; the returned status is
				// checked in onPostExecute.
				resultStatus = CommunicationFactory.getOnOffLineInstance((Global) frmToaOfferEmployee.this.getApplicationContext()).SetAppointmentToa(employeecontract_id,
						Integer.toString(app.getAppointment_id()), selectedEmployees, teamID, comment, messageForEmployee);
			} catch (CommunicationOfflineException e) {
				// Being offline counts as an error, so onPostExecute shows the error dialog as
				// well as the toast.
				resultStatus = RESULT_ERROR;
				showMessage(getString(R.string.wcf_offline));
			}

			return resultStatus;
		}

		@Override
		protected void onPostExecute(Integer result) {
			dialog.dismiss();
			dialog = null;

			// Other status values match neither branch, so the activity stays open without a
			// message.
			if (resultStatus == RESULT_OK) {
				// Een lege selectedEmployees betekent dat de toa naar de planner is gestuurd
				if (StringUtils.IsNullOrWhiteSpace(selectedEmployees))
					showMessage(getString(R.string.toa_offer_succes_planner));
				else
					showMessage(getString(R.string.toa_offer_succes_employee));
				// Closes with Activity.RESULT_OK so the caller knows the offer was made.
				finish(true);
			} else if (resultStatus == RESULT_ERROR) {
				// This local builder hides the task's ProgressDialog field of the same name.
				AlertDialog.Builder dialog = new AlertDialog.Builder(frmToaOfferEmployee.this);
				dialog.setTitle(getString(R.string.error));
				dialog.setMessage(getString(R.string.toa_offer_error));
				dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				dialog.show();
			}
		}

	}

	/**
	 * Sets the result for the caller before closing; used for every exit this activity makes
	 * itself.
	 */
	private void finish(Boolean answer) {
		Intent intent = new Intent();

		if (answer) {
			setResult(Activity.RESULT_OK, intent);
		} else {
			setResult(RESULT_ERROR, intent);
		}

		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-applies the app's locale after a configuration change.
		LocaleUtils.updateLocale(this);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context so resources load in the app's chosen locale from the start.
		super.attachBaseContext(LocaleUtils.updateLocale(newBase));
	}

}
