/*
 * Lets the user confirm, pick or type the address of one recorded expense item, then hands the
 * result back to the calling activity. The wizard info and list item arrive as intent extras, and
 * the item's address is put into five text fields. A background task then loads candidate
 * addresses and countries into two spinners. On save, the typed or selected address is returned as
 * the "resultAddress" extra with RESULT_OK, or RESULT_OK is returned with no extra when nothing
 * changed; cancel and back return RESULT_CANCELED. Several boolean flags tell user actions apart
 * from the spinner callbacks and text-change events that the code itself triggers.
 */
package mch.careware.android.Gui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import mch.careware.android.Adapter.ClientAdapter;
import mch.careware.android.Adapter.ConfigAdapter;
import mch.careware.android.Adapter.CountryAdapter;
import mch.careware.android.Adapter.EmployeeAdapter;
import mch.careware.android.Adapter.LocationAdapter;
import mch.careware.android.Adapter.LocationScheduleAdapter;
import mch.careware.android.Adapter.RecordedAdapter;
import mch.careware.android.Classes.Address;
import mch.careware.android.Classes.Country;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.AddressUtils;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.Coalescer;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.StatusBarUtils;
import mch.careware.android.Utils.StringUtils;

/**
 * One instance serves as the listener for both buttons, both spinners and all five EditTexts, so
 * every callback tells its source apart by comparing references.
 */
public class frmGenerateKMEditAddressWizard extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener, TextWatcher {
	
	private Spinner addressSpinner;
	private Spinner countrySpinner;
	private TextView title;
	private EditText inputStreet;
	private EditText inputHouseNumber;
	private EditText inputHouseNumberExtension;
	private EditText inputPostalCode;
	private EditText inputCity;
	private Button buttonSave;
	private Button buttonAddCancel;
	
	private CountrySpinnerAdapter countrySpinnerAdapter;
	private AddressSpinnerAdapter addressSpinnerAdapter;
	
	private HashMap<String, Integer> countryMapping = new HashMap<String, Integer>();
	/**
	 * Supplies the date used by the address adapter, by UpdateValidDates and by the client address
	 * lookup, plus the config addresses used for office tasks.
	 */
	private GeneratedKMCostRegistrationCreateWizardInfo kmGenInfo;
	/**
	 * Holds the address the screen started from; HaveFieldsBeenEdited and nextStep compare against
	 * it.
	 */
	private RecordedExpenseListItem item;
	/**
	 * Working address. It is rebuilt from the item in CreateReferences, replaced on each address
	 * spinner pick, and overwritten from the inputs on save.
	 */
	private Address editableAddress = new Address();
	/**
	 * One flag per text field, using the index order of GetTrackedTextEditedIndex (0 street to 4
	 * city). It must hold five entries before any text watcher fires, because set() on a shorter
	 * list throws.
	 */
	private ArrayList<Boolean> editedTextTracking = new ArrayList<Boolean>(5);
	/**
	 * Starts at 0 by default, which matches the first address the loader places in the spinner.
	 */
	private int selectedPosition; // the previously selected item position within the addressSpinner
	
	private View addressSpinnerArea;
	private View countrySpinnerArea;

	/**
	 * set to true when the countries are filled, because the first select on the spinner triggers a call to onItemSelected before the user does anything
	 */
	private boolean initialCountryConfigure;
	
	/**
	 * set to true when the addresses are filled, because the first select on the spinner triggers a call to onItemSelected before the user does anything
	 */
	private boolean initialAddressConfigure;
	
	/**
	 * true while the country spinner is adjusted as a result of an address selection, see onItemSelected()
	 */
	private boolean countryAdjustmentFromAddressSelection;
	
	/**
	 * true if programmatic updating of the EditTexts is taking place which should not be acted upon
	 */
	private boolean isUpdatingAddress;

	// #########################################################################
	// #########################################################################
	// Activity Behaviour
	// #########################################################################
	// #########################################################################
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frmgeneratekmeditaddresswizard);
		// If the app was killed, onCreate returns here without setting up any views, listeners or
		// loading.
		if (SavedInstanceHelper.AppWasKilled(this, savedInstanceState)) {
			return;
		}
		AppSwitchProtectionUtils.Protect(this);
		StatusBarUtils.EnsureStatusBarColor(this);
		// Without an app-level employee there is no context to edit against, so the screen closes
		// at once.
		if (ResetPerformed()) {
			finish();
		} else {
			// The order matters: CreateReferences dereferences kmGenInfo and item, and the
			// tracking list is filled before SetListeners so that text events can index into it.
			ReadOutSuppliedIntentArguments(getIntent().getExtras());
			FillEditedTextTracking();
			CreateReferences();
			SetListeners();
			CreateGUI();
			// Runs with an empty parameter array; the spinners stay hidden until onPostExecute
			// fills them.
			new LoadInitialDataTask(this, kmGenInfo, item).execute(new Integer[] {
			});
		}
	}

	/**
	 * A missing bundle, or a bundle lacking either "kmGenInfo" or "item", ends the screen with
	 * RESULT_CANCELED.
	 */
	private void ReadOutSuppliedIntentArguments(Bundle bundle) {
		if (bundle == null) {
			LeaveActivityCancelled();
			return;
		}
		if (bundle.containsKey("kmGenInfo")
				&& bundle.containsKey("item")) {
			this.kmGenInfo = bundle.getParcelable("kmGenInfo");
			this.item = (RecordedExpenseListItem) bundle.getSerializable("item");
			
		} else {
			LeaveActivityCancelled();
		}
	}

	private void FillEditedTextTracking() {
		for (int i = 0; i < 5; i++) {
			editedTextTracking.add(false); // all text fields set unedited
		}
	}

	private void CreateReferences() {
		addressSpinnerAdapter = new AddressSpinnerAdapter(this, new ArrayList<Address>(), this.kmGenInfo.getDate());
		addressSpinnerAdapter.SetEmptyHeaderTitle(R.string.frmAddressEdit_address_spinner);
		countrySpinnerAdapter = new CountrySpinnerAdapter(this, new ArrayList<Country>());
		// The working address is built from the item's address, so edits go into this object while
		// nextStep still compares against item.GetAddress().
		editableAddress = new Address(item.GetAddress());
		
		this.title = (TextView) findViewById(R.id.title);
		this.buttonAddCancel = (Button) findViewById(R.id.buttonAddCancel);
		this.buttonSave = (Button) findViewById(R.id.buttonAddNext);
		this.addressSpinner = (Spinner) findViewById(R.id.alternativeAddressSpinner);
		this.countrySpinner = (Spinner) findViewById(R.id.countrySpinner);
		this.inputStreet = (EditText) findViewById(R.id.inputStreet);
		this.inputHouseNumber = (EditText) findViewById(R.id.inputHouseNumber);
		this.inputHouseNumberExtension = (EditText) findViewById(R.id.inputHouseNumberExtension);
		this.inputPostalCode = (EditText) findViewById(R.id.inputPostalCode);
		this.inputCity = (EditText) findViewById(R.id.inputCity);
		this.addressSpinnerArea = findViewById(R.id.spinnerAreaAddresses);
		this.countrySpinnerArea = findViewById(R.id.spinnerAreaCountries);
		
	}
	
	private boolean ResetPerformed() {
		Global global = (Global) getApplicationContext();
		if (global == null || global.getEmployee() == null) {
			return true;
		}
		return false;
	}

	private void SetListeners() {
		buttonAddCancel.setOnClickListener(this);
		buttonSave.setOnClickListener(this);
		addressSpinner.setOnItemSelectedListener(this);
		countrySpinner.setOnItemSelectedListener(this);
		inputStreet.addTextChangedListener(this);
		inputHouseNumber.addTextChangedListener(this);
		inputHouseNumberExtension.addTextChangedListener(this);
		inputPostalCode.addTextChangedListener(this);
		inputCity.addTextChangedListener(this);
	}

	/**
	 * Both spinners start disabled and hidden; only onPostExecute shows them after loading.
	 */
	private void CreateGUI() {
		this.title.setText(item.GetHeaderInfo());
		FillAddressFields(editableAddress);
		addressSpinner.setAdapter(this.addressSpinnerAdapter);
		countrySpinner.setAdapter(this.countrySpinnerAdapter);
		UpdateAddressSpinner(false);
		UpdateCountrySpinner(false);
	}

	private void FillAddressFields(Address address){
		// setText fires afterTextChanged synchronously, and this flag stops those programmatic
		// changes from being counted as user edits. A null address blanks all five fields.
		isUpdatingAddress = true;
		if (address != null) {
			this.inputStreet.setText(address.getStreet());
			this.inputHouseNumber.setText(address.getHousenumber());
			this.inputHouseNumberExtension.setText(address.getHouseNumberPostfix());
			this.inputPostalCode.setText(address.getPostalCode());
			this.inputCity.setText(address.getCity());
		} else {
			this.inputStreet.setText("");
			this.inputHouseNumber.setText("");
			this.inputHouseNumberExtension.setText("");
			this.inputPostalCode.setText("");
			this.inputCity.setText("");
		}
		isUpdatingAddress = false;
	}
	
	// #########################################################################
	// #########################################################################
	// Activity Handling
	// #########################################################################
	// #########################################################################

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Returns without doing anything while the employee is still present; it finishes only
		// after a reset.
		if (!ResetPerformed()) {
			return;
		}
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The locale is applied to the base context on attach and applied again on every
		// configuration change.
		LocaleUtils.updateLocale(this);
	}

	@Override
	protected void attachBaseContext(Context baseContext) {
		super.attachBaseContext(LocaleUtils.updateLocale(baseContext));
	}
	
	// #########################################################################
	// #########################################################################
	// EVENT LISTENING
	// #########################################################################
	// #########################################################################
	
	@Override
	public void onClick(View view) {
		if (view == buttonAddCancel) {
			LeaveActivityCancelled();
		} else if (view == buttonSave) {
			nextStep();
		}
	}

	/**
	 * Four outcomes. If a required field is blank, a toast is shown and the screen stays open. If
	 * any field was edited, the input is returned with coordinates cleared and its valid range set
	 * to the wizard date. If an unedited address was picked from the spinner, it is returned as
	 * is. Otherwise RESULT_OK is returned with no address. The boolean result is always true, and
	 * onClick ignores it.
	 */
	private boolean nextStep() {
		Address item_address = item.GetAddress();
		if (!CanSave()) {
			Toast.makeText(this, R.string.generatekm_editaddresses_fieldsmissing, Toast.LENGTH_SHORT).show();
			
		} else if (HaveFieldsBeenEdited()) {
			UpdateEditableAddressFromInput();
			// The coordinates came from the copied address, so they are dropped once its text has
			// changed.
			ClearCoordinates(editableAddress);
			// Valid-from and valid-to are both set to the wizard date, so the range covers exactly
			// that one day.
			UpdateValidDates(editableAddress);
			LeaveActivity(editableAddress);
			
		} else if (!AddressUtils.IsSameAddress(item_address, editableAddress)) {
			LeaveActivity(editableAddress);
			
		} else {
			LeaveActivity();
		}
		return true;
	}

	private void UpdateValidDates(Address intoEditableAddress) {
		intoEditableAddress.setValidFrom(kmGenInfo.getDate());
		intoEditableAddress.setValidTo(kmGenInfo.getDate());
	}

	private void ClearCoordinates(Address intoEditableAddress) {
		intoEditableAddress.SetCoordinates(null);
	}

	private void UpdateEditableAddressFromInput() {
		this.editableAddress.setCity(TrimEndEditableValue(this.inputCity.getText()));
		this.editableAddress.setHousenumber(TrimEndEditableValue(this.inputHouseNumber.getText()));
		this.editableAddress.setPostalCode(TrimEndEditableValue(this.inputPostalCode.getText()));
		this.editableAddress.setStreet(TrimEndEditableValue(this.inputStreet.getText()));
		this.editableAddress.setHouseNumberPostfix(TrimEndEditableValue(this.inputHouseNumberExtension.getText()));
		// This cannot be null here because CanSave, checked first in nextStep, requires a selected
		// country.
		Country selectedCountry = ((Country) this.countrySpinner.getSelectedItem());
		this.editableAddress.setCountry(selectedCountry.GetName());
		this.editableAddress.setCountryMnemonic(selectedCountry.GetMnemonic());
	}
	
	/**
	 * Only trailing whitespace is removed; a null Editable stays null.
	 */
	private String TrimEndEditableValue(Editable value) {
		if (value == null) {
			return null;
		}
		return StringUtils.TrimEnd(value.toString());
	}

	private void LeaveActivityCancelled() {
		LeaveActivity(Activity.RESULT_CANCELED, null);
	}
	
	private void LeaveActivity() {
		LeaveActivity(Activity.RESULT_OK, null);
	}

	private void LeaveActivity(Address updatedAddress) {
		LeaveActivity(Activity.RESULT_OK, updatedAddress);
	}
	
	/**
	 * The extra is attached only when an address is given. overridePendingTransition(0, 0) after
	 * finish() turns off the exit animation.
	 */
	private void LeaveActivity(int resultCode, Address updatedAddress) {
		if (updatedAddress != null) {
			setResult(resultCode, new Intent().putExtra("resultAddress", updatedAddress));
		} else {
			setResult(resultCode);
		}
		finish();
		overridePendingTransition(0, 0);
	}

	public boolean CanSave() {
		return AreFieldsValid();
	}

	/**
	 * The house number extension is the only optional field. An empty country list means no
	 * selected item, so saving stays blocked.
	 */
	private boolean AreFieldsValid() {
		return !StringUtils.IsNullOrWhiteSpace(inputStreet.getText())
				&& !StringUtils.IsNullOrWhiteSpace(inputHouseNumber.getText())
				&& !StringUtils.IsNullOrWhiteSpace(inputPostalCode.getText())
				&& !StringUtils.IsNullOrWhiteSpace(inputCity.getText())
				&& (countrySpinner.getSelectedItem() != null);
	}

	// #########################################################################
	// #########################################################################
	// Inherited Classes
	// #########################################################################
	// #########################################################################

	@Override
	public void onItemSelected(AdapterView<?> spinner, View selectedView, int position, long id) {
		if (spinner == this.addressSpinner) {
			// The first callback after FillAddresses comes from filling the spinner, not from the
			// user, so it only clears the flag.
			if (this.initialAddressConfigure) {
				this.initialAddressConfigure = false;
			} else if (!(this.selectedPosition == position) || HaveFieldsBeenEdited()) {
				this.editableAddress = CreateSelectionCopy(position);
				this.selectedPosition = position;
				// If SelectCountryWith leaves the position unchanged, the spinner fires no country
				// callback, so the flag is cleared below. Otherwise it would swallow the user's
				// next real country pick.
				int previousCountryPosition = this.countrySpinner.getSelectedItemPosition();
				this.countryAdjustmentFromAddressSelection = true;
				FillAddressFields(this.editableAddress);
				// The freshly loaded address becomes the new baseline, so no field counts as
				// edited.
				Collections.fill(this.editedTextTracking, false);
				SelectCountryWith(this.editableAddress.getCountryMnemonic());
				if (this.countrySpinner.getSelectedItemPosition() == previousCountryPosition) {
					this.countryAdjustmentFromAddressSelection = false;
				}
				// The country is copied from the spinner rather than from the address, so a
				// mnemonic that was not found ends up as the fallback country the spinner shows.
				SetAddressMementoCountry(this.countrySpinnerAdapter.getItem(this.countrySpinner.getSelectedItemPosition()));
			}
		} else if (spinner == this.countrySpinner) {
			// Each flag swallows exactly one callback. The address-driven flag is checked first,
			// so when both are set it is the one cleared.
			if (this.initialCountryConfigure || this.countryAdjustmentFromAddressSelection) {
				/* 
				 * do not set the address country on initial configure 
				 * or when automatically set as a result of an address selection
				 * - the address handler must set the country manually afterwards
				 */
				if (this.countryAdjustmentFromAddressSelection) {
					this.countryAdjustmentFromAddressSelection = false;
				} else {
					this.initialCountryConfigure = false;
				}
			} else {
				// A genuine user pick writes the country straight into the working address, which
				// HaveFieldsBeenEdited then compares with the item's.
				SetAddressMementoCountry(this.countrySpinnerAdapter.getItem(position));
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> spinner) {
	}
	
	private void SetAddressMementoCountry(Country country) {
		// A null country is stored as empty name and mnemonic, never as null.
		this.editableAddress.setCountry(country != null ? country.GetName() : "");
		this.editableAddress.setCountryMnemonic(country != null ? country.GetMnemonic() : "");
	}

	private Address CreateSelectionCopy(int position) {
		return new Address(addressSpinnerAdapter.getItem(position));
	}

	/**
	 * If no country with the given mnemonic is found, or the mnemonic is null, the first country in the spinner is selected.
	 */
	private void SelectCountryWith(String mnemonic) {
		// Does nothing when the current country already matches, ignoring case, or when both are
		// null. Example: mnemonic "ZZ" with no match searches once, recurses with null, finds no
		// null entry and selects position 0. If nothing is selected and the mnemonic is null,
		// nothing changes.
		Country currentCountry = (Country) countrySpinner.getSelectedItem();
		
		if ((currentCountry == null && mnemonic != null) || (currentCountry != null && mnemonic == null)
				|| (currentCountry != null && mnemonic != null && !currentCountry.GetMnemonic().equalsIgnoreCase(mnemonic))) {
			int countryCount = countrySpinnerAdapter.getCount();
			boolean countrySet = false;
			for (int i = 0; i < countryCount && !countrySet; i++) {
				if (SameCountryWith(countrySpinnerAdapter.getItem(i), mnemonic)) {
					countrySpinner.setSelection(i);
					countrySet = true;
				}
			}
			
			if (!countrySet) {
				if (mnemonic != null) {
					SelectCountryWith(null);
				} else {
					countrySpinner.setSelection(0);
				}
			}
		}
	}

	private static boolean SameCountryWith(Country country, String mnemonic) {
		// Two nulls count as equal; otherwise mnemonics are compared ignoring case.
		return (country == null && mnemonic == null) || (country != null && mnemonic != null && country.GetMnemonic().equalsIgnoreCase(mnemonic));
	}

	// #########################################################################
	// #########################################################################
	// EVENT HANDLING
	// #########################################################################
	// #########################################################################
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and treated as cancel; onBackPressed covers paths that do not
		// reach onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			LeaveActivityCancelled();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		LeaveActivityCancelled();
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		// The trimmed new text is compared with the trimmed baseline. Example: baseline "Main" and
		// the user types "Main " gives equal values, so the flag goes back to false; typing and
		// then restoring the original clears it too.
		String oldValue = GetPreTextChangedFieldContent(s);
		if (oldValue == null) {
			oldValue = "";
		}
		if (!this.isUpdatingAddress){
			SetTrackedTextEdited(s, !s.toString().trim().equals(oldValue.trim()));
		}
	}

	private void SetTrackedTextEdited(Editable edittext, boolean edited) {
		int index = GetTrackedTextEditedIndex(edittext);
		// Index -1, meaning an unknown Editable, is skipped.
		if (0 <= index && this.editedTextTracking.size() >= index) {
			this.editedTextTracking.set(index, edited);
		}
	}

	
	/**
	 * Counts as edited when any text flag is set, when the item had no address, or when the
	 * country differs from the item's. A null country mnemonic is compared as an empty one.
	 */
	private boolean HaveFieldsBeenEdited() {
		Address oldAddress = this.item.GetAddress();
		// The null test for oldAddress comes before the mnemonic comparison, so the dereference
		// only happens when an address exists.
		return this.editedTextTracking.contains(true) || oldAddress == null || !Coalescer.Coalesce(this.editableAddress.getCountryMnemonic(), "").equals(Coalescer.Coalesce(oldAddress.getCountryMnemonic(), ""));
	}

	/**
	 * Matches by reference against each field's current Editable; the returned indices are the
	 * positions in editedTextTracking.
	 */
	private int GetTrackedTextEditedIndex(Editable edittext) {
		if (edittext == this.inputStreet.getEditableText()) {
			return 0;
		}
		if (edittext == this.inputHouseNumber.getEditableText()) {
			return 1;
		}
		if (edittext == this.inputHouseNumberExtension.getEditableText()) {
			return 2;
		}
		if (edittext == this.inputPostalCode.getEditableText()) {
			return 3;
		}
		if (edittext == this.inputCity.getEditableText()) {
			return 4;
		}
		return -1;
	}
	
	private String GetPreTextChangedFieldContent(Editable edittext) {
		// With no original address every baseline is "", so any non-blank text counts as edited.
		// Only the extension is coalesced here; afterTextChanged maps the other nulls to "".
		if (this.item == null || this.item.GetAddress() == null) {
			return "";
		}
		if (edittext == this.inputCity.getEditableText()) {
			return this.editableAddress.getCity();
		}
		if (edittext == this.inputHouseNumber.getEditableText()) {
			return this.editableAddress.getHousenumber();
		}
		if (edittext == this.inputHouseNumberExtension.getEditableText()) {
			return Coalescer.Coalesce(this.editableAddress.getHouseNumberPostfix(), "");
		}
		if (edittext == this.inputPostalCode.getEditableText()) {
			return this.editableAddress.getPostalCode();
		}
		if (edittext == this.inputStreet.getEditableText()) {
			return this.editableAddress.getStreet();
		}
		return "";
	}
	
	/* *
	 * 
	 * 
	 * 
	 * 
	 * #########################################################
	 * ##########################################################
	 * ##########################################################
	 * 
	 * INTERNAL
	 * 
	 * ##########################################################
	 * ##########################################################
	 * #########################################################
	 * 
	 * 
	 * 
	 * 
	 * 
	 * 
	 * 
	 * 
	 * */

	private class LoadInitialDataTask extends AsyncTask<Integer, Integer, Object> {
		private Context graphicsContext;

		private ProgressDialog dialog;
		private GeneratedKMCostRegistrationCreateWizardInfo info;
		private RecordedExpenseListItem listItem;

		/**
		 * -1 means no selection was determined; onPostExecute skips the address selection in that
		 * case.
		 */
		private int currentCountrySelection = -1;
		private int currentAddressSelection = -1;

		private List<Country> countryList = new ArrayList<Country>();
		private List<Address> addressList = new ArrayList<Address>();

		public LoadInitialDataTask(Context graphicsContext, GeneratedKMCostRegistrationCreateWizardInfo info, RecordedExpenseListItem listItem) {
			this.graphicsContext = graphicsContext;
			this.listItem = listItem;
			this.info = info;
		}

		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before loading starts; it is dismissed as the last step of
			// onPostExecute.
			dialog = ProgressDialog.show(graphicsContext, graphicsContext.getString(R.string.process_moment),
					graphicsContext.getString(R.string.generatekm_gui_loading_registrations));
		}

		@Override
		protected Object doInBackground(Integer... params) {
			// An exception leaves the lists and selections as far as they got, and onPostExecute
			// still runs with them.
			try {
				addressList.addAll(LoadAddresses());
				countryList.addAll(LoadCountries());
				if (item.GetAddress() != null) {
					currentAddressSelection = AddressUtils.FindIndexOfSameAddress(addressList, item.GetAddress());
				}
				// For office tasks the first config address is selected when the item's own
				// address is not among them.
				if (IsOfficeTask() && currentAddressSelection < 0) {
					currentAddressSelection = 0;
				}
				SetCurrentCountrySelection();
			} catch (Exception e) {
				// TODO Unhandled error handling
			}
			return null;
		}
		
		// resource type 4 is an office task
		private boolean IsOfficeTask() {
			return (this.listItem != null && this.listItem.GetRecorded() != null && 4 == this.listItem.GetRecorded().getResourcetype_id());
		}

		/**
		 * The source depends on the resource type: 4 uses the wizard's config addresses, 9 and 10
		 * use location addresses, and any other type uses client addresses at the recorded start.
		 * With no recorded item, the employee's addresses are used.
		 */
		private Collection<Address> LoadAddresses() {
			List<Address> addresses = new ArrayList<Address>();
			if (this.listItem.GetRecorded() != null) {
				int resourcetype_id = this.listItem.GetRecorded().getResourcetype_id();
				if (IsOfficeTask()) {
					FillAddressAdapterForOfficeTask(addresses);
				} else if (9 == resourcetype_id || 10 == resourcetype_id) { // location or location room
					LoadLocationAddressesTo(addresses);
				} else {
					LoadClientAddressesTo(addresses, this.listItem.GetRecorded().getRecorded_start());
				}
			} else {
				addresses.addAll(EmployeeAdapter.GetEmployeeAddresses(this.listItem.getEmployee().getID()));
			}

			if (item.GetAddress() != null) {
				// move the current address to the top of the list, drop it if it is the only one
				int index = AddressUtils.FindIndexOfSameAddress(addresses, item.GetAddress()); 
				// Example: if the only candidate is the current address, the list becomes empty
				// and onPostExecute keeps the address spinner hidden.
				if (index >= 0) {
					if (addresses.size() == 1) {
						addresses.remove(index);
					} else if (addresses.size() > 1) {
						AddOrReshufleToTop(addresses, item.GetAddress()); // selected on top
					}
				}
			}
			return addresses;
		}

		/**
		 * moves the address to the top of the list, or adds it there if it is not present
		 */
		private void AddOrReshufleToTop(List<Address> addresses, Address address) {
			// Index 0 leaves the list unchanged. A later index is removed and the given address is
			// inserted at the front, and a negative index just inserts it there.
			int oldIndex = AddressUtils.FindIndexOfSameAddress(addresses, address, true);

			if (oldIndex > 0) {
				addresses.remove(oldIndex);
				addresses.add(0, address);
			} else if (oldIndex != 0) {
				addresses.add(0, address); // add new selected to top
			}
		}

		private void LoadLocationAddressesTo(Collection<Address> addresses) {
			// resource type 10 is a location room
			AddressUtils.AddUniqueAddressesInto(10 == this.listItem.GetRecorded().getResourcetype_id()
					? LocationAdapter.GetLocationRoomAddress(LocationScheduleAdapter.getLocationRoomID(
							this.listItem.GetRecorded().getResource_id(), frmGenerateKMEditAddressWizard.this))
					: LocationAdapter.GetLocationRoomAddress(this.listItem.GetRecorded().getResource_id()), addresses);
		}

		private void LoadClientAddressesTo(Collection<Address> allAddresses, Date recordedStartTime) {
			Integer client_ID = RecordedAdapter.GetClientID(this.listItem.GetRecorded().getInternalitem_id());
			// Without a client id no addresses are added, and the client source yields an empty
			// list.
			if (client_ID == null) {
				return;
			}
			AddressUtils.AddUniqueAddressesInto(ClientAdapter.getAllClientAddresses(client_ID.intValue(), info.getDate(), recordedStartTime), allAddresses);
		}
		
		private void FillAddressAdapterForOfficeTask(Collection<Address> addresses) {
			for(Address address : info.getConfigAddresses()){
				addresses.add(address);
			}
		}

		private Collection<Country> LoadCountries() {
			List<Country> countries = new ArrayList<Country>();
			try {
				// If loading fails the list stays empty, the country spinner has no items and
				// CanSave stays false.
				countries.addAll(CountryAdapter.GetCountries());
			} catch (Exception e) {
				// TODO unhandled exception handling
			}
			return countries;
		}

		private void SetCurrentCountrySelection() {
			String editableCountryMnemonic = null;
			if (this.listItem.GetAddress() != null) {
				editableCountryMnemonic = this.listItem.GetAddress().getCountryMnemonic();
			}
			
			// A blank item mnemonic falls back to the configured one, which
			// GetConfigCountryMnemonic trims and turns to "" when absent.
			editableCountryMnemonic = 
					Coalescer.Coalesce(
						StringUtils.IsNullOrWhiteSpace(editableCountryMnemonic) ? null : editableCountryMnemonic,
						GetConfigCountryMnemonic()
					);
			
			boolean mnemonicDefined = !StringUtils.IsNullOrWhiteSpace(editableCountryMnemonic);
			if (!mnemonicDefined) {
				currentCountrySelection = 0; // default to first entry
			} else {
				for (int i = 0; i < countryList.size() && currentCountrySelection < 0; i++) {
					Country country = countryList.get(i);
					// This match is case-sensitive, unlike SelectCountryWith. When no country
					// matches, the selection stays -1.
					if (mnemonicDefined && country.GetMnemonic().equals(editableCountryMnemonic)) {
						currentCountrySelection = i;
					}
				}
			}
		}

		private String GetConfigCountryMnemonic() {
			final String declaredMnemonic;
			Address currentAddress = item.GetAddress();
			if (currentAddress != null && !StringUtils.IsNullOrWhiteSpace(currentAddress.getCountryMnemonic())) {
				declaredMnemonic = currentAddress.getCountryMnemonic();
			} else {
				String configValue = new ConfigAdapter().getConfigurationValue("A59");
				declaredMnemonic = configValue != null ? configValue.trim() : null;
			}
			return Coalescer.Coalesce(declaredMnemonic, "");
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			
			// Filling sets the initial-configure flags before the spinners get selections, so the
			// first callback from each spinner is ignored.
			FillAddresses(addressList);
			FillCountries(countryList);

			UpdateCountrySpinner(true);
			// The address spinner is shown only when there are candidates, while the country
			// spinner is always shown.
			UpdateAddressSpinner(addressList.size() != 0);
			UpdateCountrySelection(currentCountrySelection);
			
			if (currentAddressSelection >= 0 && addressList.size() > 0) {
				UpdateAddressSelection(currentAddressSelection);
				// The first address callback is swallowed, so for office tasks the fields are
				// filled here directly from the chosen config address.
				if (IsOfficeTask()) {
					FillAddressFields(addressList.get(currentAddressSelection));
				}
			}
			
			addressSpinnerAdapter.notifyDataSetChanged();
			countrySpinnerAdapter.notifyDataSetChanged();
			dialog.dismiss();
		}
	}
	
	private void FillAddresses(Collection<Address> addresses) {
		initialAddressConfigure = true;
		for (Address address : addresses) {
			addressSpinnerAdapter.add(address);
		}
	}

	private void FillCountries(Collection<Country> countryList) {
		// Each country is also recorded in countryMapping with the value -1.
		initialCountryConfigure = true;
		countryMapping.clear();
		for (Country country : countryList) {
			countryMapping.put(country.GetMnemonic(), -1);
			countrySpinnerAdapter.add(country);
		}
	}

	/**
	 * Enabled state and visibility change together; GONE also removes the area from the layout.
	 */
	void UpdateAddressSpinner(boolean show) {
		this.addressSpinner.setEnabled(show);
		this.addressSpinnerArea.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	void UpdateCountrySpinner(boolean show) {
		this.countrySpinner.setEnabled(show);
		this.countrySpinnerArea.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	void UpdateCountrySelection(int selectionPos) {
		this.countrySpinner.setSelection(selectionPos);
	}
	
	private void UpdateAddressSelection(int selectionPos) {
		this.addressSpinner.setSelection(selectionPos);
	}

}
