/*
 * Shows the signed-in employee's current contract (number, minimum and maximum weekly hours,
 * title) and two spinners for switching contract and team, each listing the current entry first.
 * onCreateView loads contracts, teams and the "2T" right from stored data, draws the views, then
 * starts the connection monitor and disables the spinners while offline; ConnectionHandler passes
 * monitor state changes back through a weak reference. Picking a contract other than the first
 * runs ContractSwitchTask, which swaps the current contract, fetches its scopes, restores the old
 * contract on failure, restarts the sync and message services on success, and finally reloads and
 * redraws. Picking a team other than the first sets it directly as the current contract's team.
 * SetConnectionMonitor must be called before the view is created, because onCreateView reads the
 * monitor's state.
 */
package mch.careware.android.Gui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeSet;

import mch.careware.android.Adapter.TeamAdapter;
import mch.careware.android.Adapter.UserRightAdapter;
import mch.careware.android.Classes.Employee;
import mch.careware.android.Classes.EmployeeContract;
import mch.careware.android.Classes.Team;
import mch.careware.android.Connection.ConnectionMonitor;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Entities.Comparator.EmployeeContractComparator;
import mch.careware.android.Entities.Comparator.TeamComparator;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Services.MessageService;
import mch.careware.android.Services.SyncService;
import mch.careware.android.Utils.IntramuralHelper;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.WCF.CommunicationOfflineException;
import mch.careware.android.WCF.ServiceAuthorizationException;
import mch.careware.android.WCF.ServiceClientProtocolException;
import mch.careware.android.WCF.ServiceCommunicationException;

public class FragmentUserContractInformation extends Fragment implements
		AdapterView.OnItemSelectedListener {
	Spinner contractSpinner;
	Spinner teamSpinner;
	/**
	 * Replaced in CreateTeamList by a set whose comparator puts the current team first, so a
	 * spinner position equals this set's iteration index.
	 */
	private SortedSet<Team> teams = new TreeSet<Team>();
	/**
	 * Kept in the same order as contractsItems: label i belongs to the i-th contract here, which
	 * ContractSwitchTask relies on when mapping a spinner position back to a contract.
	 */
	private SortedSet<EmployeeContract> contractsReferences = new TreeSet<EmployeeContract>();
	private ArrayList<String> contractsItems = new ArrayList<String>();
	/**
	 * Decides whether the team spinner row is shown at all.
	 */
	private boolean hasRight2T;

	@SuppressWarnings("deprecation")
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the app's locale after a configuration change so text is not left in the
		// system language.
		LocaleUtils.updateLocale(getContext());
	}

	private ConnectionMonitor connectionMonitor;
	private boolean listening;
	/**
	 * One handler per fragment instance; it holds the fragment only weakly.
	 */
	private ConnectionHandler connectionHandler = new ConnectionHandler(this);

	/**
	 * A spinner is enabled only when online and it has more than one entry, e.g. a single contract
	 * keeps its spinner disabled even when connected.
	 */
	void SetOffline(boolean offline) {
		if (getActivity() == null)
			return;

		if (contractSpinner != null)
			contractSpinner.setEnabled(!offline && contractsReferences.size() > 1);

		if (teamSpinner != null)
			teamSpinner.setEnabled(!offline && teams.size() > 1);
	}

	/**
	 * The old monitor is stopped and its handler unregistered before the new one is attached, so
	 * the handler never listens to two monitors.
	 */
	public void SetConnectionMonitor(ConnectionMonitor connectionMonitor) {
		StopConnectionMonitor();
		this.connectionMonitor = connectionMonitor;
		StartConnectionMonitor();
	}

	boolean HasConnectionMonitor() {
		return connectionMonitor != null;
	}

	/**
	 * Does nothing when no monitor is set.
	 */
	private void StopConnectionMonitor() {
		if (connectionMonitor != null) {
			connectionMonitor.stopListening();
			connectionMonitor.unregisterHandler(connectionHandler);
		}
	}

	/**
	 * Returns true only when listening actually started, which needs an attached activity; the
	 * handler is registered even when no activity is present.
	 */
	private boolean StartConnectionMonitor() {
		if (connectionMonitor != null && !listening) {
			connectionMonitor.registerHandler(connectionHandler,
					ConnectionHandler.CONNECTION_STATE_CHANGED);

			if (getActivity() != null) {
				connectionMonitor.startListening(getActivity()
						.getApplicationContext());
				return true;
			}
		}

		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		@SuppressWarnings("unused")
		Bundle args = getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragmentuserinformationcontract,
				container, false);

		// The application context is cast to Global to reach the signed-in user.
		Employee employee = ((Global) getActivity().getApplicationContext())
				.getCurrentUser().getEmployeeInformation();
		// Must run before DrawGUI, which reads hasRight2T and the contract and team lists this
		// call fills.
		LoadStoredData(view.getContext(),
				((Global) getActivity().getApplicationContext()).getCurrentUser()
						.getID(), employee);
		DrawGUI(view, employee);

		StartConnectionMonitor();
		// Sets the initial enabled state; later changes arrive through ConnectionHandler.
		SetOffline(connectionMonitor.getState() != ConnectionMonitor.State.CONNECTED);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Listening resumes whenever the fragment returns to the foreground.
		StartConnectionMonitor();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Stopping here and in onSaveInstanceState keeps the monitor from calling into a fragment
		// that is no longer visible.
		StopConnectionMonitor();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		StopConnectionMonitor();
	}

	private void DrawGUI(View view, Employee employee) {
		// The contract number is shown as "employeeNumber/contractNumber", and a missing hour
		// limit is shown as "0".
		EmployeeContract contract = employee.getCurrentContract();
		((TextView) view.findViewById(R.id.userinformation_contractnr_value))
				.setText(employee.getNumber() + "/" + contract.getNumber());

		((TextView) view
				.findViewById(R.id.userinformation_contracthminwk_value))
				.setText(contract.GetMinWeekWorkHours() != null ? contract
						.GetMinWeekWorkHours().toString() : "0");

		((TextView) view
				.findViewById(R.id.userinformation_contracthmaxwk_value))
				.setText(contract.GetMaxWeekWorkHours() != null ? contract
						.GetMaxWeekWorkHours().toString() : "0");

		// Without the "2T" right the team spinner row is removed from the layout.
		view.findViewById(R.id.TeamSpinnerHolder).setVisibility(
				hasRight2T ? View.VISIBLE : View.GONE);

		((TextView) view.findViewById(R.id.userinformation_name)).setText(employee.getTitle());

		contractSpinner = (Spinner) view.findViewById(R.id.ContractSpinner);
		teamSpinner = (Spinner) view.findViewById(R.id.TeamSpinner);

		// Rebinding the adapters resets both spinners to position 0, the current contract and
		// team.
		FillSpinners(view);
	}

	private void FillSpinners(View view) {
		if (view != null) {
			contractSpinner = (Spinner) view.findViewById(R.id.ContractSpinner);
			teamSpinner = (Spinner) view.findViewById(R.id.TeamSpinner);
		}

		// Both spinners are required before either is filled.
		if (contractSpinner != null && teamSpinner != null) {
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(view.getContext(),
					android.R.layout.simple_spinner_item, contractsItems);
			dataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			contractSpinner.setAdapter(dataAdapter);
			contractSpinner.setOnItemSelectedListener(this);
			// Disabled when only one contract exists, whatever the connection state.
			contractSpinner.setEnabled(contractsItems.size() > 1);

			teamSpinner = (Spinner) view.findViewById(R.id.TeamSpinner);
	        ArrayAdapter<Team> teamAdapter = new ArrayAdapter<Team>(view.getContext(),
	        		android.R.layout.simple_spinner_item, teams.toArray(new Team[0]));
			teamAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			teamSpinner.setAdapter(teamAdapter);
			teamSpinner.setOnItemSelectedListener(this);
			teamSpinner.setEnabled(teams.size() > 1);
		}
	}

	private void LoadStoredData(Context context, int userID, Employee employee) {
		// Teams and contracts are rebuilt from the employee's current contract, so calling this
		// again after a switch reorders both lists around the new contract.
		CreateTeamList(context, userID, employee);
		UpdateContractList(employee);
		hasRight2T = UserRightAdapter.hasUserRight(context, userID, "2T");
	}

	private void UpdateContractList(Employee employee) {
		String employeeNumber = employee.getNumber();
		// The comparator gets the current contract's ID so that contract sorts first and becomes
		// spinner position 0.
		contractsReferences = new TreeSet<EmployeeContract>(
				new EmployeeContractComparator(employee.getCurrentContract()
						.getID()));
		contractsItems = new ArrayList<String>();
		contractsReferences.addAll(employee.getContracts());
		// Labels are added in set order, keeping index i aligned with the i-th contract.
		for (EmployeeContract ec : contractsReferences) {
			contractsItems.add(employeeNumber + "/" + ec.getNumber());
		}
	}

	private void CreateTeamList(Context context, int userID, Employee employee) {
		int contractTeamID = employee.getCurrentContract().getCurrentTeamID();
		teams = new TreeSet<Team>(new TeamComparator(employee
				.getCurrentContract().getCurrentTeamID()));
		// The contract's own team is added first, then the teams the user holds the "2T" right
		// for, with that team excluded so it does not appear twice.
		teams.add(TeamAdapter.GetTeam(context, contractTeamID));
		int[] excludedIDs = new int[] { contractTeamID };
		teams.addAll(TeamAdapter.GetTeams(context, userID, "2T", excludedIDs));
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		Global global = (Global) getActivity().getApplicationContext();
		Employee employee = global.getCurrentUser().getEmployeeInformation();

		// Position 0 is always the current contract or team, so picking it, including the
		// selection a spinner reports when first laid out, changes nothing.
		switch (parent.getId()) {
		case R.id.ContractSpinner:
			if (position != 0)
				new ContractSwitchTask(global, position).execute(0);
			break;

		case R.id.TeamSpinner:
			if (position != 0) {
				// Any failure while looking up or assigning the team is swallowed, leaving the
				// current team unchanged.
				try {
					Team team = teams.toArray(new Team[0])[position];
					employee.getCurrentContract()
							.setCurrentTeam(
									TeamAdapter
											.GetTeam((Global) getActivity()
													.getApplicationContext(),
													team.getID()));
				} catch (Exception ex) {
					// ignored
				}
			}
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Switches the current contract off the UI thread; it returns 1 on success, 0 when the
	 * contract has no scopes, and -1 to -4 for offline, protocol, authorization and communication
	 * failures.
	 */
	private class ContractSwitchTask extends AsyncTask<Integer, Integer, Integer> {
		private ProgressDialog progressDialog;
		private Global global;
		private Employee employee;
		private int position;

		public ContractSwitchTask(Global global, int position) {
			this.global = global;
			this.employee = this.global.getEmployee();
			this.position = position;
		}

		@Override
		protected void onPreExecute() {
			// A non-cancelable, indeterminate dialog blocks the screen until onPostExecute
			// dismisses it.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle(R.string.process_moment);
			progressDialog.setMessage(global.getResources().getString(
					R.string.load_scopes));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}

		/**
		 * Walks the contracts in spinner order to the selected position, e.g. position 2 yields
		 * the third contract; a position past the end yields null.
		 */
		private EmployeeContract GetSpinnerContract() {
			int index = 0;
			for (EmployeeContract contract : contractsReferences) {
				if (index == position) {
					return contract;
				}
				index++;
			}
			return null;
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// Kept so the previous contract can be restored if fetching the new one's scopes
			// fails.
			EmployeeContract orignalContract = employee.getCurrentContract();
			employee.setCurrentContract(GetSpinnerContract());
			int result = RetrieveContractScopes();

			if (result != 1) {
				employee.setCurrentContract(orignalContract);
				return result;
			}

			// On success the new contract's team object is resolved from its stored team ID.
			employee.getCurrentContract()
					.setCurrentTeam(
							TeamAdapter.GetTeam(global, employee
									.getCurrentContract().getCurrentTeamID()));

			// The contract being left is reset only after a successful switch; on failure it
			// simply becomes current again.
			orignalContract.resetToOrignalTeam();

			// Both services are stopped before being started again so they restart for the new
			// contract.
			stopSync();
			stopMessageService();
			startSync();
			IntramuralHelper.CheckIntramuralRights();

			return 1;
		}

		private void stopSync() {
			Intent syncIntent = new Intent(
					global,
					SyncService.class);
			syncIntent.setAction("mch.careware.android.Broadcast.Sync:STOP");
			// A failing static Stop is ignored so stopService below still runs.
			try {
				SyncService.Stop();
			} catch (Exception ex) {
				// ignored
			}
			global.stopService(syncIntent);
		}

		private void stopMessageService() {
			Intent messageServiceIntent = new Intent(
					global,
					MessageService.class);
			messageServiceIntent.setAction("mch.careware.android.Services.MessageCount:STOP");

			try {
				MessageService.Stop();
			} catch (Exception ex) {
				// ignored
			}
			global.stopService(messageServiceIntent);
		}

		/**
		 * Starts both the message service and the sync service.
		 */
		private void startSync() {
			Intent messageServiceIntent = new Intent(
					global,
					MessageService.class);
			Intent syncIntent = new Intent(
					global,
					SyncService.class);

			messageServiceIntent.setAction("mch.careware.android.Services.MessageCount:START");
			syncIntent.setAction("mch.careware.android.Broadcast.Sync:START");
			global.startService(messageServiceIntent);
			global.startService(syncIntent);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Reloads contract and team lists whatever the result, so they match whichever
			// contract is now current, new or restored.
			LoadStoredData(global, global.getCurrentUser().getID(), employee);
			progressDialog.dismiss();

            // Result -1 (offline) has no case and, like 1, shows no dialog.
            if (result != null) {
            switch (result) {
            case 0:
            	ShowFailedDialog(R.string.load_noscopes);
            	break;
            case -2:
            	ShowFailedDialog(R.string.wcf_clientprotocolexception);
            	break;
            case -3:
            	ShowFailedDialog(R.string.wcf_forbidden);
            	break;
            case -4:
            	ShowFailedDialog(R.string.wcf_undefined);
            	break;
            case 1:
            default:
            	break;
            }
            }

			// Redrawing rebinds the spinners, moving the selection back to position 0, which is
			// now the current contract; it is skipped when the view is gone.
			if (getView() != null)
				DrawGUI(getView(), employee);
		}

		private void ShowFailedDialog(int messageID) {
			// No dialog is shown once the fragment has left its activity.
			if (getActivity() == null) return;
			AlertDialog.Builder b;
			b = new AlertDialog.Builder(getActivity());
			b.setTitle(R.string.userinformation_contractinfo_changespinnerfailed);
			b.setMessage(messageID);

			b.create().show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		/**
		 * Maps each service exception to its result code; a call that returns false means the
		 * contract has no scopes.
		 */
		private int RetrieveContractScopes() {
			boolean result;
			try {
				result = CommunicationFactory.getOnOffLineInstance(global)
						.RetrieveEmployeeContractScopes(global.getCurrentUser(),
								false);
			} catch (CommunicationOfflineException ex) {
				return -1;
			} catch (ServiceClientProtocolException ex) {
				return -2;
			} catch (ServiceAuthorizationException ex) {
				return -3;
			} catch (ServiceCommunicationException ex) {
				return -4;
			}

			if (result)
				return 1;
			else
				return 0;
		}
	}

	/**
	 * Static with a weak reference so a pending message does not keep a destroyed fragment in
	 * memory.
	 */
	private static class ConnectionHandler extends Handler {
		/**
		 * Message code under which the handler is registered with the monitor.
		 */
		static final int CONNECTION_STATE_CHANGED = 791445;

		private final WeakReference<FragmentUserContractInformation> mActivity;

		public ConnectionHandler(FragmentUserContractInformation activity) {
			mActivity = new WeakReference<FragmentUserContractInformation>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CONNECTION_STATE_CHANGED:
				FragmentUserContractInformation fragment = mActivity.get();
				// The new state is read from the fragment's monitor rather than from the message,
				// and nothing happens once the fragment has been collected.
				if (fragment != null)
					fragment.SetOffline(
							fragment.connectionMonitor.getState() != ConnectionMonitor.State.CONNECTED);
				break;
			}
			;
		}
	}
}
