package mch.careware.android.Gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import mch.careware.android.Classes.Address;
import mch.careware.android.Classes.Country;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.Coalescer;
import mch.careware.android.Utils.InvokeUtils;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.StatusBarUtils;
import mch.careware.android.Utils.StringUtils;

public class frmAddressEdit extends Activity implements android.view.View.OnClickListener, android.widget.AdapterView.OnItemSelectedListener, android.text.TextWatcher
{
	public static final int NEXTACTION_FINISHED=1;
	
	private Spinner addressSpinner, countrySpinner;
	private View addressSpinnerArea, countrySpinnerArea;
	private EditText inputStreet, inputHouseNumber, inputHouseNumberExtension, inputPostalCode, inputCity;
	private Button buttonPrevious, buttonSave;
	private TextView title;
	private AddressSpinnerAdapter addressSpinnerAdapter;
	private CountrySpinnerAdapter countrySpinnerAdapter;
	private String defaultCountryMnemonic;
	private Address mementoAddress;
	private AddressEditSaveMode saveMode=AddressEditSaveMode.AllFieldsRequired;
	
	private String titleText;
	private Collection<Address> addressCollection=new ArrayList<>();
	private Collection<Country> countryCollection=new ArrayList<>();
	private Address editableAddress=new Address();
	private ArrayList<Boolean> editedTextTracking=new ArrayList<>(5);
	private int currentAddressSelectionPosition=-1;
	private boolean ignoreAddressSpinnerAction, ignoreCountrySpinnerAction, countryAdjustmentFromAddressSelection;
	private IFlowManager flowManager;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		// A restored instance after the process was killed is not rebuilt here; setup stops at
		// this point.
		if(SavedInstanceHelper.AppWasKilled(this, savedInstanceState))
			return;
		AppSwitchProtectionUtils.Protect(this);
		setContentView(R.layout.frmaddressedit);
		StatusBarUtils.EnsureStatusBarColor(this);

		flowManager = ActivityFactory.ReadFlowManagerFrom(getIntent());
		Global glob = (Global)getApplicationContext();
		if(glob!=null && glob.getEmployee()!=null)
		{
			Bundle extra = getIntent().getExtras();

			if(!extra.containsKey("address"))
				ActivityCancelled(); // Cancel, as the bundle should always contain an address, regardless of whether one already exists
			ReadOutSuppliedIntentArguments(extra);
			Initialize();
			HideSoftInputFromFields();
			RegisterActivity();
		}
		else
			finish();
	}
	
	private void RegisterActivity()
	{
		if(flowManager!=null)
			flowManager.RegisterActivity(this);
	}
	
	private void ActivityCompleted()
	{
		UnregisterListeners();
		if(flowManager!=null)
			flowManager.GoNext(this, frmAddressEdit.NEXTACTION_FINISHED, editableAddress);
		else
		{
			Intent result = new Intent().putExtra("Result", editableAddress);
			setResult(Activity.RESULT_OK, result);
			finish();
		}
	}
	
	private void ActivityCancelled()
	{
		UnregisterListeners();
		if(flowManager!=null)
			flowManager.GoBack(this);
		else
		{
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}
	
	private boolean ReadOutSuppliedIntentArguments(Bundle extra)
	{
		if(extra!=null && extra.containsKey("address"))
		{
			Address a = (Address)extra.getSerializable("address");
			// Both are copies, so edits never touch the caller's object. mementoAddress keeps the
			// supplied values for the edited check.
			mementoAddress=new Address(a);
			editableAddress=new Address(a);
			if(extra.containsKey("addressOptions"))
				SetAddressOptions((Collection<Address>)extra.getSerializable("addressOptions"), false);
			if(extra.containsKey("countryOptions"))
				SetCountryOptions((Collection<Country>)extra.getSerializable("countryOptions"), false);
			if(extra.containsKey("title"))
				titleText=extra.getString("title");
			if(extra.containsKey("defaultCountryMnemonic"))
			{
				defaultCountryMnemonic=extra.getString("defaultCountryMnemonic");
				// The default only fills a blank country and never replaces a supplied one.
				if(StringUtils.IsNullOrWhiteSpace(editableAddress.getCountryMnemonic()))
					editableAddress.setCountryMnemonic(defaultCountryMnemonic);
			}
			if(extra.containsKey("saveMode"))
				saveMode=(AddressEditSaveMode)extra.getSerializable("saveMode");
			return true;
		}
		else
			return false;
	}
	
	private void Initialize()
	{
		// Listeners are set before CreateGUI fills the fields. The resulting text callbacks see
		// values equal to editableAddress and leave every field marked unedited.
		FillEditedTextTracking();
		CreateReferences();
		SetListeners();
		CreateGUI();
	}
	
	private void CreateReferences()
	{
		addressSpinnerAdapter=new AddressSpinnerAdapter(this, new ArrayList<Address>(), new Date());
		addressSpinnerAdapter.SetEmptyHeaderTitle(R.string.frmAddressEdit_address_spinner);
		countrySpinnerAdapter=new CountrySpinnerAdapter(this, new ArrayList<Country>());

		addressSpinnerArea=findViewById(R.id.spinnerAreaAddresses);
		countrySpinnerArea=findViewById(R.id.spinnerAreaCountries);
		addressSpinner=(Spinner)findViewById(R.id.alternativeAddressSpinner);
		countrySpinner=(Spinner)findViewById(R.id.countrySpinner);
		inputStreet=(EditText)findViewById(R.id.inputStreet);
		inputHouseNumber=(EditText)findViewById(R.id.inputHouseNumber);
		inputHouseNumberExtension=(EditText)findViewById(R.id.inputHouseNumberExtension);
		inputPostalCode=(EditText)findViewById(R.id.inputPostalCode);
		inputCity=(EditText)findViewById(R.id.inputCity);
		title=(TextView)findViewById(R.id.title);
		buttonPrevious=(Button)findViewById(R.id.buttonAddCancel);
		buttonSave=(Button)findViewById(R.id.buttonAddNext);
	}
	
	private void SetListeners()
	{
		addressSpinner.setOnItemSelectedListener(this);
		countrySpinner.setOnItemSelectedListener(this);
		buttonPrevious.setOnClickListener(this);
		buttonSave.setOnClickListener(this);
		inputStreet.addTextChangedListener(this);
		inputHouseNumber.addTextChangedListener(this);
		inputHouseNumberExtension.addTextChangedListener(this);
		inputPostalCode.addTextChangedListener(this);
		inputCity.addTextChangedListener(this);
	}
	
	private void UnregisterListeners()
	{
		addressSpinner.setOnItemSelectedListener(null);
		countrySpinner.setOnItemSelectedListener(null);
		buttonPrevious.setOnClickListener(null);
		buttonSave.setOnClickListener(null);
		inputStreet.removeTextChangedListener(this);
		inputHouseNumber.removeTextChangedListener(this);
		inputHouseNumberExtension.removeTextChangedListener(this);
		inputPostalCode.removeTextChangedListener(this);
		inputCity.removeTextChangedListener(this);
	}
	
	private void CreateGUI()
	{
		FillAddressFields(editableAddress);
		addressSpinner.setAdapter(addressSpinnerAdapter);
		countrySpinner.setAdapter(countrySpinnerAdapter);
		// Swallows the selection callback caused by attaching the country adapter.
		ignoreCountrySpinnerAction=true; // Ignore the first
		SelectCountryWith(editableAddress.getCountryMnemonic());
		ReloadData();
		titleText=Coalescer.Coalesce(titleText, getString(R.string.frmAddressEdit_title));
		title.setText(titleText);
	}
	
	public void SetAddressOptions(Iterable<Address> addresses, boolean reloadData)
	{
		SetAddressOptions(addresses);
		if(reloadData)
			ReloadData();
	}
	
	public void SetAddressOptions(Iterable<Address> addresses)
	{
		// Each option is copied. A null collection leaves the list empty.
		addressCollection.clear();
		if(addresses!=null)
			for(Address a : addresses)
				addressCollection.add(new Address(a));
	}
	
	public void SetCountryOptions(Iterable<Country> countries, boolean reloadData)
	{
		SetCountryOptions(countries);
		if(reloadData)
			ReloadData();
	}
	
	public void SetCountryOptions(Iterable<Country> countries)
	{
		countryCollection.clear();
		if(countries!=null)
			for(Country c : countries)
				countryCollection.add(new Country(c));
	}
	
	private void ReloadData()
	{
		// Spinner and adapter changes must run on the UI thread, so calls from other threads are
		// reposted there.
		if(InvokeUtils.InvokeRequired())
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					ReloadData();
				}
			});
		}
		else
		{
			// Both flags are set before the adapters are refilled, so the selection callbacks from
			// the refill are ignored.
			ignoreAddressSpinnerAction=true;
			ignoreCountrySpinnerAction=true;
			FillAddressSpinnerAdapter();
			FillCountrySpinnerAdapter();
			UpdateAddressSpinner();
			UpdateCountrySpinner();
			// After refilling, the country selection is restored from editableAddress, because the
			// old position may now point at a different country.
			SelectCountryWith(editableAddress.getCountryMnemonic());
			addressSpinnerAdapter.notifyDataSetChanged();
			countrySpinnerAdapter.notifyDataSetChanged();
		}
	}

	private void FillAddressSpinnerAdapter()
	{
		ignoreAddressSpinnerAction=true;
		addressSpinnerAdapter.clear();
		if(addressCollection!=null)
			for(Address a : addressCollection)
				addressSpinnerAdapter.add(new Address(a));
	}
	
	private void FillCountrySpinnerAdapter()
	{
		ignoreCountrySpinnerAction=true;
		countrySpinnerAdapter.clear();
		if(countryCollection!=null)
			for(Country c : countryCollection)
				countrySpinnerAdapter.add(new Country(c));
	}
	
	private void FillEditedTextTracking()
	{
		// One slot per tracked text field, in the order street, house number, extension, postal
		// code, city.
		for(int i=0;i<5;i++)
			editedTextTracking.add(false);
	}
	
	/**
	 * Fill the Address-Fields without country information.
	 */
	private void FillAddressFields(Address a)
	{
		if(a!=null)
		{
			inputStreet.setText(a.getStreet());
			inputHouseNumber.setText(a.getHousenumber());
			inputHouseNumberExtension.setText(a.getHouseNumberPostfix());
			inputPostalCode.setText(a.getPostalCode());
			inputCity.setText(a.getCity());
		}
		else
		{
			inputStreet.setText("");
			inputHouseNumber.setText("");
			inputHouseNumberExtension.setText("");
			inputPostalCode.setText("");
			inputCity.setText("");
		}
	}

	private void UpdateAddressSpinner()
	{
		// With no options the spinner is disabled and its whole area is hidden.
		boolean addressesEnabled=!addressSpinnerAdapter.isEmpty();
		addressSpinner.setEnabled(addressesEnabled);
		addressSpinnerArea.setVisibility(addressesEnabled ? View.VISIBLE : View.GONE);
	}
	
	private void UpdateCountrySpinner()
	{
		boolean countriesEnabled=!countrySpinnerAdapter.isEmpty();
		countrySpinner.setEnabled(countriesEnabled);
		countrySpinnerArea.setVisibility(countriesEnabled ? View.VISIBLE : View.GONE);
	}

	private void UpdateEditableAddressFromInput()
	{
		editableAddress.setCity(TrimEndEditableValue(inputCity.getText()));
		editableAddress.setHousenumber(TrimEndEditableValue(inputHouseNumber.getText()));
		editableAddress.setPostalCode(TrimEndEditableValue(inputPostalCode.getText()));
		editableAddress.setStreet(TrimEndEditableValue(inputStreet.getText()));
		editableAddress.setHouseNumberPostfix(TrimEndEditableValue(inputHouseNumberExtension.getText()));
		SetCountryInformationTo(GetSelectedCountry(), editableAddress);
	}
	
	private Country GetSelectedCountry()
	{
		Object selected=countrySpinner.getSelectedItem();
		return (selected!=null ? (Country)selected : null);
	}
	
	private static void SetCountryInformationTo(Country c, Address a)
	{
		a.setCountry(c.GetName());
		a.setCountryMnemonic(c.GetMnemonic());
	}
	
	/**
	 * Get the end-trimmed value of an editable or null if the editable is null.
	 */
	private static String TrimEndEditableValue(Editable e)
	{
		if(e==null)
			return null;
		else
			return StringUtils.TrimEnd(e.toString());
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
	{
		if(parent==addressSpinner)
		{
			if(ignoreAddressSpinnerAction)
				ignoreAddressSpinnerAction=false;
			else
			{
				// Picking the same entry again still reloads it if the fields or the country have
				// changed, discarding those edits in favour of the stored option.
				if(currentAddressSelectionPosition!=pos || HaveFieldsBeenEdited())
				{
					currentAddressSelectionPosition=pos;
					editableAddress=CreateSelectionCopy(pos);
					FillAddressFields(editableAddress);
					// The SelectCountryWith call below triggers a country callback when it changes
					// the selection. This flag makes that callback skip, because SetCountryTo right
					// after it already applies the country to the new address.
					int previousCountryPosition=countrySpinner.getSelectedItemPosition();
					SelectCountryWith(editableAddress.getCountryMnemonic());
					countryAdjustmentFromAddressSelection=countrySpinner.getSelectedItemPosition()!=previousCountryPosition;
					SetCountryTo(countrySpinnerAdapter.getItem(countrySpinner.getSelectedItemPosition()), editableAddress);			
				}
			}
		}
		else if(parent==countrySpinner)
		{
			// A pending address-selection adjustment takes precedence and is cleared first. The
			// ignore flag is then still set for the next callback.
			if(ignoreCountrySpinnerAction || countryAdjustmentFromAddressSelection)
			{
				if(countryAdjustmentFromAddressSelection)
					countryAdjustmentFromAddressSelection=false;
				else
					ignoreCountrySpinnerAction=false;
			}
			else
				SetCountryTo(countrySpinnerAdapter.getItem(pos), editableAddress);
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
		
	}
	
	private boolean HaveFieldsBeenEdited()
	{
		Address a=mementoAddress;
		// Edited means a tracked text field differs from editableAddress, the country mnemonic
		// differs from the one supplied, or no original was supplied.
		return editedTextTracking.contains(true) || a==null || !TextUtils.equals(editableAddress.getCountryMnemonic(), a.getCountryMnemonic());
	}
	
	private static void SetCountryTo(Country c, Address a)
	{
		// A null country clears both name and mnemonic to empty strings.
		a.setCountry(c!=null ? c.GetName() : "");
		a.setCountryMnemonic(c!=null ? c.GetMnemonic() : "");
	}
	
	private Address CreateSelectionCopy(int pos)
	{
		return new Address(addressSpinnerAdapter.getItem(pos));
	}
	
	private void SelectCountryWith(String countryMnemonic)
	{
		Country c = (Country)countrySpinner.getSelectedItem();
		// Only reselect when the current item differs, comparing mnemonics case-insensitively.
		// This avoids a needless setSelection and the extra selection callback it would cause.
		if((c==null && countryMnemonic!=null) || (c!=null && countryMnemonic==null) || (c!=null && countryMnemonic!=null && !c.GetMnemonic().equalsIgnoreCase(countryMnemonic)))
		{
			int count = countrySpinnerAdapter.getCount();
			boolean found=false;
			for(int i=0;i<count && !found;i++)
			{
				if(SameCountryWith(countrySpinnerAdapter.getItem(i), countryMnemonic))
				{
					countrySpinner.setSelection(i);
					found=true;
				}
			}
			if(!found)
			{
				// The second call has a null mnemonic, so the recursion stops after one level. It
				// first looks for a null item and otherwise lands on position 0.
				if(countryMnemonic!=null) // Enforce fallback to "none"
					SelectCountryWith(null);
				else // Select the first spinner-item
					countrySpinner.setSelection(0);
			}
		}
	}
	
	private static boolean SameCountryWith(Country c, String mnemonic)
	{
		return (c==null && mnemonic==null) || (c!=null && mnemonic!=null && c.GetMnemonic().equalsIgnoreCase(mnemonic));
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
	
	@Override
	public void afterTextChanged(Editable s)
	{
		String pre=GetPreTextChangedFieldContent(s, editableAddress);
		if(pre==null)
			pre="";
		// Compares trimmed text with the current editableAddress value. When FillAddressFields
		// writes the stored values, the flag therefore resets to false.
		SetTrackedTextEdited(s, !s.toString().trim().equals(pre.trim()));
	}
	
	private String GetPreTextChangedFieldContent(Editable s, Address a)
	{
		if(a==null || a==null)
			return "";
		else if(s==inputCity.getEditableText())
			return a.getCity();
		else if(s==inputHouseNumber.getEditableText())
			return a.getHousenumber();
		else if(s==inputHouseNumberExtension.getEditableText())
			return Coalescer.Coalesce(a.getHouseNumberPostfix(), ""); // Separate filled and empty in editableTextTracking
		else if(s==inputPostalCode.getEditableText())
			return a.getPostalCode();
		else if(s==inputStreet.getEditableText())
			return a.getStreet();
		else
			return "";
	}
	
	private void SetTrackedTextEdited(Editable s, boolean edited)
	{
		int index = GetTrackedTextEditedIndex(s);
		if(index>=0 && editedTextTracking.size()>=index)
			editedTextTracking.set(index, edited);
	}
	
	private int GetTrackedTextEditedIndex(Editable s)
	{
		// Indices 0 to 4 must match the five slots created in FillEditedTextTracking.
		if(s==inputStreet.getEditableText())
			return 0;
		else if(s==inputHouseNumber.getEditableText())
			return 1;
		else if(s==inputHouseNumberExtension.getEditableText())
			return 2;
		else if(s==inputPostalCode.getEditableText())
			return 3;
		else if(s==inputCity.getEditableText())
			return 4;
		else
			return -1;
	}
	
	@Override
	public void onClick(View v)
	{
		if(v==buttonPrevious)
			ActivityCancelled();
		else if(v==buttonSave)
			nextStep();
	}
	
	private boolean nextStep()
	{
		HideSoftInputFromFields();
		if(!CanSave())
			Toast.makeText(this, R.string.generatekm_editaddresses_fieldsmissing, Toast.LENGTH_SHORT).show();
		else
		{
			if(AnyFieldFilled())
			{
				// An edited address no longer matches the stored record, so its ID is cleared and
				// the result counts as a new address.
				if(HaveFieldsBeenEdited()) // Clear earlier references to edited elements
				{
					editableAddress.setID(null);
					UpdateEditableAddressFromInput();
				}
			}
			else
				editableAddress=null;
			
			ActivityCompleted();
		}
		return true;
	}
	
	public boolean CanSave()
	{
		boolean fieldsValid=AreFieldsValid();
		boolean anyFilled=AnyFieldFilled();
		// For example, all four fields blank in AllFieldsRequired mode gives false; all four
		// filled with a country selected gives true in either mode.
		return (anyFilled && fieldsValid) || (!anyFilled && saveMode==AddressEditSaveMode.EmptyFielsReturnsNull);
	}
	
	private boolean AreFieldsValid()
	{
		// The house number extension is optional; every other field and a selected country are
		// required.
		return !StringUtils.IsNullOrWhiteSpace(inputStreet.getText()) &&
			   !StringUtils.IsNullOrWhiteSpace(inputHouseNumber.getText()) &&
			   !StringUtils.IsNullOrWhiteSpace(inputPostalCode.getText()) &&
			   !StringUtils.IsNullOrWhiteSpace(inputCity.getText()) &&
			   countrySpinner.getSelectedItem()!=null;
	}
	
	private boolean AnyFieldFilled()
	{
		// The extension is not counted here, so an address with only an extension filled is
		// treated as empty.
		return !StringUtils.IsNullOrWhiteSpace(inputStreet.getText()) ||
			   !StringUtils.IsNullOrWhiteSpace(inputHouseNumber.getText()) ||
			   !StringUtils.IsNullOrWhiteSpace(inputPostalCode.getText()) ||
			   !StringUtils.IsNullOrWhiteSpace(inputCity.getText());
	}
	
    @Override
    public void onBackPressed()
    {
		ActivityCancelled();
    }
    
    void HideSoftInputFromFields()
    {
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(inputStreet.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
		imm.hideSoftInputFromWindow(inputHouseNumber.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
		imm.hideSoftInputFromWindow(inputHouseNumberExtension.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
		imm.hideSoftInputFromWindow(inputPostalCode.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
		imm.hideSoftInputFromWindow(inputCity.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		LocaleUtils.updateLocale(this);
	}

	@Override
	protected void attachBaseContext(Context base)
	{
		// Wraps the base context so resources load in the app's chosen locale.
		// onConfigurationChanged reapplies it after configuration changes.
		super.attachBaseContext(LocaleUtils.updateLocale(base));
	}
}
