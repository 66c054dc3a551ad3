package mch.careware.android.Gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mch.careware.android.Classes.Address;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.ColorHelper;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.StatusBarUtils;

/**
 * Shows the kmGenInfo items, lets the user pick an address for each row, and only moves on to the
 * calculate step once every row has an address.
 */
public class frmGenerateKMAddressesViewWizard extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private GeneratedKMCostRegistrationCreateWizardInfo kmGenInfo;
	private OverviewAdapter overviewAdapter;
	private ListView listView;
	private Button buttonAddCancel, buttonAddNext;
	/**
	 * Request codes that onActivityResult uses to tell the two child results apart.
	 */
	private static final int NEXTSTEP_CALCULATE = 1;
	private static final int SUBACTIVITY_ADDRESSEDIT = 2;

	private Integer selectPosition; // Select position of line item earlier to which an address has been selected
	/**
	 * Time of the last accepted click, used to debounce the buttons.
	 */
	private long mLastClickTime = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.frmgeneratekmaddressviewwizard);

		if (SavedInstanceHelper.AppWasKilled(this, savedInstanceState))
			return;

		AppSwitchProtectionUtils.Protect(this);
		StatusBarUtils.EnsureStatusBarColor(this);
		LocaleUtils.updateLocale(this);

		Bundle extras = this.getIntent().getExtras();
		Global global = (Global) getApplicationContext();
		// Without an employee or the kmGenInfo extra the screen cannot work, so it finishes with
		// RESULT_CANCELED.
		if (global == null || global.getEmployee() == null || !this.HasRequirementItems(extras)) {
			ActivityBack();
			return;
		}

		// kmGenInfo and the view references must exist before listeners are set, the adapter is
		// filled and the list is bound.
		ReadOutSuppliedIntentArguments(extras);
		CreateReferences();
		SetListeners();
		FillListAdapter();
		CreateGUI();
	}
	/**
	 * HasRequirementItems
	 * 
	 * Bundle must contain the kmGenInfo item
	 * 
	 * @param extras
	 *          Bundle with required items
	 * @return Boolean indicating that bundle contains all required items
	 */
	private boolean HasRequirementItems(Bundle extras) {
		return extras != null && extras.containsKey("kmGenInfo");
	}

	/**
	 * ReadOutSuppliedIntentArguments
	 * 
	 * Reads out the supplied intent arguments from previous activity and create or copy them to corresponding instance variables
	 * 
	 * @param extras
	 *          Bundle with values to extract
	 */
	private void ReadOutSuppliedIntentArguments(Bundle extras) {
		this.kmGenInfo = extras.getParcelable("kmGenInfo");

		// Read out selected position if that exists
		if (extras.containsKey("selectPosition"))
			this.selectPosition = extras.getInt("selectPosition");
	}

	/**
	 * CreateReferences <br/>
	 * Initiate objects used in this view
	 */
	private void CreateReferences() {
		this.overviewAdapter = new OverviewAdapter(this, new ArrayList<>());
		this.buttonAddCancel = findViewById(R.id.buttonAddCancel);
		this.buttonAddNext = findViewById(R.id.buttonAddNext);
		this.listView = findViewById(R.id.addressList);
	}

	/**
	 * CreateGUI
	 * 
	 * Creates the prerequisite GUI object customizations (currently the table / listview object)
	 */
	private void CreateGUI() {
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(overviewAdapter);
		listView.setItemsCanFocus(false);
	}

	/**
	 * FillListAdapter
	 * 
	 * Fill the GUI Table with the available generated kmcosts
	 */
	private void FillListAdapter() {
		overviewAdapter.clear();
		for (RecordedExpenseListItem expense : this.kmGenInfo.GetSelectedItems()) {
			expense.GetRecorded();
			// The adapter holds new objects, not those in kmGenInfo, so an address change must be
			// applied to both lists.
			overviewAdapter.add(new RecordedExpenseListItem(expense));
		}
	}

	/**
	 * SetListeners
	 * 
	 * Sets the activity listeners
	 */
	private void SetListeners() {
		listView.setOnItemClickListener(this);
		this.buttonAddCancel.setOnClickListener(this);
		this.buttonAddNext.setOnClickListener(this);
	}

	/**
	 * onRestoreInstanceState
	 * 
	 * Called when rotation within the activity has been apllied and data has to be restored. Purpose is to restore custom class otherwise those classes will be null
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Only selectPosition is restored here; kmGenInfo is read again from the intent in
		// onCreate.
		Global global = Global.getGlobalApplicationContext();
		if (global == null || global.getEmployee() == null) {
			ActivityBack();
			return;
		}

		if (savedInstanceState.containsKey("selectPosition"))
			this.selectPosition = savedInstanceState.getInt("selectPosition");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Null until a row has been opened, and then nothing is saved.
		if (this.selectPosition != null)
			outState.putInt("selectPosition", this.selectPosition);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LocaleUtils.updateLocale(this);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleUtils.updateLocale(newBase));
	}

	public void onClick(View v) {
		// Clicks within 3000 ms of the last accepted one are ignored; accepted at 10000, ignored
		// at 12500, accepted at 13000. The time is stored even if Next only shows the
		// missing-address toast.
		if (SystemClock.elapsedRealtime() - this.mLastClickTime < 3000)
			return;
		this.mLastClickTime = SystemClock.elapsedRealtime();

		if (v == buttonAddCancel) {
			ActivityBack();
		} else if (v == buttonAddNext) {
			if (!CanContinue())
				Toast.makeText(this, R.string.generatekm_editaddresses_addressmissing, Toast.LENGTH_SHORT).show();
			else
				OpenCalculateActivity();
		}
	}

	private void OpenCalculateActivity() {
		Intent calculatePage = ActivityFactory.GetDefaultInstance().CreateGenerateKMCalculateWizard(kmGenInfo);
		startActivityForResult(calculatePage, NEXTSTEP_CALCULATE);
		overridePendingTransition(0, 0);
	}

	/**
	 * CanContinue
	 * 
	 * Determines whether this activity can be continued based on the availability of data. Data may not be missing otherwise it won't be able to have a report or add an expense
	 * 
	 * @return Indicates wether the user can continue or not
	 */
	public boolean CanContinue() {
		// An empty list counts as complete and returns true.
		for (int i = 0; i < overviewAdapter.getCount(); i++) {
			if (this.overviewAdapter.getItem(i).GetAddress() == null) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		ActivityBack();
	}

	private boolean ActivityBack() {
		setResult(Activity.RESULT_CANCELED);
		this.finish();
		overridePendingTransition(0, 0);
		// Returning true lets onKeyDown consume the back key.
		return true;
	}

	/**
	 * onKeyDown
	 * 
	 * Overrides the default key behaviour and intercept KeyDown event can if its a Backbutton doe custom back stuff
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return ActivityBack();
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * onActivityResult
	 * 
	 * Central processing of all intents called result methods. This includes all selection windows and other activities called from this activity
	 * 
	 * Using the Request code values to determine the source activity result being returned
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled child result leaves this screen and its data unchanged.
		if (resultCode == RESULT_OK) {
			// 2 : Address has been selected
			if (requestCode == SUBACTIVITY_ADDRESSEDIT && intent != null)
				ReadOutAddressEditResult(intent);
			else if (requestCode == NEXTSTEP_CALCULATE) {
				// If calculate has been completed return Completed status
				setResult(Activity.RESULT_OK);
				// Completion of the calculate step is passed back to this screen's caller as
				// RESULT_OK.
				this.finish();
				overridePendingTransition(0, 0);
			}
		}
	}

	/**
	 * ReadOutAddressEditResult
	 * 
	 * This event will be called when the AdressEdit result page returns a new value
	 * 
	 * @param intent
	 *          The intent that will contain the .Extra value resultAddress
	 */
	private void ReadOutAddressEditResult(Intent intent) {
		// When no resultAddress extra is sent, the row's address is cleared to null, which blocks
		// CanContinue.
		Address reportingAddress = null;

		if (intent.hasExtra("resultAddress"))
			reportingAddress = (Address) intent.getSerializableExtra("resultAddress");

		// selectPosition indexes both lists; this relies on FillListAdapter having added the items
		// in the same order as GetSelectedItems.
		this.overviewAdapter.getItem(this.selectPosition).SetAddress(reportingAddress);
		this.kmGenInfo.GetSelectedItems().get(this.selectPosition).SetAddress(reportingAddress);
		this.overviewAdapter.notifyDataSetChanged();
	}

	/**
	 * onItemClick
	 * 
	 * Called when a line item is clicked on; opens the AddressEdit form for that item
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long row) {
		// GetAddress selected item that has been clicked on
		if (parent == listView) {
			RecordedExpenseListItem selectedItem = overviewAdapter.getItem(position);

			Intent addressEditPage = new Intent(this, frmGenerateKMEditAddressWizard.class);
			addressEditPage.putExtra("item", selectedItem);
			addressEditPage.putExtra("kmGenInfo", this.kmGenInfo);

			// Set the new position and start
			this.selectPosition = position;
			startActivityForResult(addressEditPage, SUBACTIVITY_ADDRESSEDIT);
			overridePendingTransition(0, 0);
		}
	}

	/**
	 * Row ids are the row positions and are reported as stable.
	 */
	private class OverviewAdapter extends ArrayAdapter<RecordedExpenseListItem> {
		private LayoutInflater layoutInflater;
		private boolean isMarkInvalidEnabled;

		public OverviewAdapter(Context context, List<RecordedExpenseListItem> expenses) {
			super(context, 0, expenses);
			layoutInflater = LayoutInflater.from(context);
		}

		public void SetMarkInvalid(boolean markInvalid) {
			isMarkInvalidEnabled = markInvalid;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RecordedExpenseListItem cost = getItem(position);
			// A fresh view is inflated each call, so a background set for one row never carries
			// over to another.
			View view = layoutInflater.inflate(R.layout.generatekmaddresslistitem, null);

			if (cost == null)
				return view;

			((TextView) view.findViewById(R.id.startTime)).setText(DateTime.FormatTime(cost.GetStartTime()));
			((TextView) view.findViewById(R.id.endTime)).setText(DateTime.FormatTime(cost.GetEndTime()));

			((TextView) view.findViewById(R.id.registrationName)).setText(cost.GetHeaderInfo());
			((TextView) view.findViewById(R.id.standardInfo)).setText(cost.GetStandardInfo());
			((TextView) view.findViewById(R.id.additionalInfo)).setText(cost.GetAdditionalinfo());

			// Red marks a missing address only when marking is enabled; otherwise odd rows get
			// light blue and even rows keep the default.
			if (isMarkInvalidEnabled && cost.GetAddress() == null)
				view.findViewById(R.id.listitem).setBackgroundColor(ColorHelper.getColor(getContext(), R.color.warning_red));
			else if ((position % 2) != 0)
				view.findViewById(R.id.listitem).setBackgroundColor(ColorHelper.getColor(getContext(), R.color.supportive_light_blue));

			TextView additionalInfo = view.findViewById(R.id.multipleAddressesInfo);
			if (additionalInfo != null) {
				boolean isAlternative = cost.GetAddress() != null && cost.GetAddress().getTypeMnemonic() != null && cost.GetAddress().getTypeMnemonic().equalsIgnoreCase("ALT");
				// Since && binds tighter than ||, this is: several addresses, or an ALT address
				// whose validFrom differs from validTo.
				if (cost.HasMultipleAddresses() || isAlternative && !cost.GetAddress().getValidFrom().equals(cost.GetAddress().getValidTo())) {
					additionalInfo.setVisibility(View.VISIBLE);
					if (isAlternative && !cost.GetAddress().getValidFrom().equals(cost.GetAddress().getValidTo()))
						additionalInfo.setText(GetAlternativeAddressString(cost.GetAddress()));
					else
						additionalInfo.setText(R.string.multiple_addresses_available);
				} else
					additionalInfo.setVisibility(View.GONE);
			}

			return view;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
	}

	/**
	 * Builds the ALT address validity text clamped to the recorded day: a start before that day
	 * shows 00:00 and an end after it shows 23:59, otherwise the times come from the address.
	 */
	private String GetAlternativeAddressString(Address address) {
		Date fromDate = DateTime.getDate(address.getValidFrom());
		Date toDate = DateTime.getDate(address.getValidTo());
		Date recordedDate = DateTime.getDate(kmGenInfo.getDate());

		return getString(R.string.alternative_title_single) + " " + getString(R.string.from).toLowerCase() + " " + (fromDate.before(recordedDate) ? "00:00" : DateTime.FormatTime(address.getValidFrom())) + " " + getString(R.string.till).toLowerCase() + " " + (toDate.after(recordedDate) ? "23:59" : DateTime.FormatTime(address.getValidTo()));
	}

}
