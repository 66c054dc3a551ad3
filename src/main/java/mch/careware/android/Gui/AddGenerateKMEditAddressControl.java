/*
 * Provides a compound view where the user either picks an address from a spinner of options or
 * types street, house number, extension, postal code and city and picks a country from a second
 * spinner. Callers supply options through SetAddressOptions and SetCountryOptions, and the
 * starting address through SetAddressInformation; ReloadData then copies the options into the
 * spinner adapters on the UI thread. Each text change is compared with editableAddress to set a
 * per-field edited flag, which GetAddress and onItemSelected use to decide whether typed input or
 * a spinner selection wins. The flags initialAddressConfigure, initialCountryConfigure and
 * countryAdjustmentFromAddressSelection make onItemSelected swallow selection events that the
 * control's own refills and selections produce.
 */
package mch.careware.android.Gui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import mch.careware.android.Classes.Address;
import mch.careware.android.Classes.Country;
import mch.careware.android.R;
import mch.careware.android.Utils.AddressUtils;
import mch.careware.android.Utils.Coalescer;
import mch.careware.android.Utils.InvokeUtils;
import mch.careware.android.Utils.StringUtils;

/**
 * This control lets the user choose an address. These options are
 * given as a list of possible destinations. If none of them suffice,
 * the user can edit the address data directly.
 */
public class AddGenerateKMEditAddressControl
                                  extends
                                         LinearLayout
                                  implements
                                             ICanValidate,
                                             AdapterView.OnItemSelectedListener,
                                             TextWatcher {

    /**
     * Holds the address given through SetMementoAddress, or null; GetAddress returns it when
     * nothing was edited and editableAddress still matches it.
     */
    private Address mementoAddress;
    /**
     * Position of the last address option applied to the fields; -1 until one is applied, so the
     * first real pick always differs from it.
     */
    private int currentAddressSelectionPosition;
    /**
     * While true, the next address spinner event only clears this flag and leaves the fields
     * alone; SetFilledAddress, ReloadData and FillAddressSpinnerAdapter set it.
     */
    private boolean initialAddressConfigure;
    /**
     * Same role as initialAddressConfigure for the country spinner; ReloadData and
     * FillCountrySpinnerAdapter set it.
     */
    private boolean initialCountryConfigure;
    /**
     * True while a country selection event caused by picking an address is still expected, so the
     * country branch of onItemSelected consumes that event once.
     */
    private boolean countryAdjustmentFromAddressSelection;

    /**
     * Baseline for edit detection: afterTextChanged compares each field's text with this address.
     * It is replaced by SetFilledAddress and by address spinner picks, and overwritten from the
     * input by UpdateEditableAddressFromInput.
     */
    private Address editableAddress;
    /**
     * Country mnemonic applied to editableAddress whenever its own mnemonic is blank.
     */
    private String defaultCountryMnemonic;
    /**
     * One flag per text field, indexed street 0, house number 1, extension 2, postal code 3, city
     * 4; a flag is true when that field's trimmed text differs from editableAddress.
     */
    private ArrayList<Boolean> editedTextTracking;

    private AddressSpinnerAdapter addressSpinnerAdapter;
    private CountrySpinnerAdapter countrySpinnerAdapter;
    private Spinner addressSpinner;
    private Spinner countrySpinner;

    /**
     * These containers are hidden when their adapter has no items.
     */
    private View addressSpinnerArea;
    private View countrySpinnerArea;

    private EditText inputStreet;
    private EditText inputHouseNumber;
    private EditText inputHouseNumberExtension;
    private EditText inputPostalCode;
    private EditText inputCity;

    /**
     * Decides in Validate whether all-empty fields are accepted.
     */
    private AddressEditSaveMode saveMode;
    /**
     * The control's own lists of options; they reach the spinners only when ReloadData runs.
     */
    private Collection<Address> addressCollection;
    private Collection<Country> countryCollection;

    /**
     * Both inflating constructors set the same defaults before Initialize, because Initialize
     * reads the tracking list and the adapters' collections.
     */
    public AddGenerateKMEditAddressControl(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.saveMode = AddressEditSaveMode.AllFieldsRequired;
        this.addressCollection = new ArrayList<Address>();
        this.countryCollection = new ArrayList<Country>();
        this.editableAddress = new Address();
        this.editedTextTracking = new ArrayList<Boolean>(5);
        this.currentAddressSelectionPosition = -1;

        this.Initialize();
    }

    public AddGenerateKMEditAddressControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.saveMode = AddressEditSaveMode.AllFieldsRequired;
        this.addressCollection = new ArrayList<Address>();
        this.countryCollection = new ArrayList<Country>();
        this.editableAddress = new Address();
        this.editedTextTracking = new ArrayList<Boolean>(5);
        this.currentAddressSelectionPosition = -1;

        this.Initialize();
    }

    /**
     * Delegates with null attributes, so the layout is built entirely from
     * R.layout.addcostgeneratedkmeditaddressview.
     */
    public AddGenerateKMEditAddressControl(Context context) {
        this(context, null);
    }

    /**
     * The order matters: views must be inflated before findViewById runs, the tracking list must
     * hold five entries before any text listener fires, and listeners are attached before
     * CreateGUI sets the texts.
     */
    private void Initialize() {
        this.InflateLayout();
        this.FillEditedTextTracking();
        this.CreateReferences();
        this.SetListeners();
        this.CreateGUI();
    }

    private void CreateReferences() {
        this.addressSpinnerAdapter = new AddressSpinnerAdapter(this.getContext(), new ArrayList<Address>(), new Date());
        this.addressSpinnerAdapter.SetEmptyHeaderTitle(R.string.frmAddressEdit_address_spinner);
        this.countrySpinnerAdapter = new CountrySpinnerAdapter(this.getContext(), new ArrayList<Country>());

        this.editableAddress       = new Address(this.mementoAddress);

        this.addressSpinner        = (Spinner)findViewById(R.id.alternativeAddressSpinner);
        this.countrySpinner        = (Spinner)findViewById(R.id.countrySpinner);

        this.inputStreet           = (EditText)findViewById(R.id.inputStreet);
        this.inputHouseNumber      = (EditText)findViewById(R.id.inputHouseNumber);
        this.inputHouseNumberExtension = (EditText)findViewById(R.id.inputHouseNumberExtension);
        this.inputPostalCode       = (EditText)findViewById(R.id.inputPostalCode);
        this.inputCity             = (EditText)findViewById(R.id.inputCity);
        this.addressSpinnerArea    = findViewById(R.id.spinnerAreaAddresses);
        this.countrySpinnerArea    = findViewById(R.id.spinnerAreaCountries);
    }

    private void SetListeners() {
        this.inputStreet.addTextChangedListener(this);
        this.inputHouseNumber.addTextChangedListener(this);
        this.inputHouseNumberExtension.addTextChangedListener(this);
        this.inputPostalCode.addTextChangedListener(this);
        this.inputCity.addTextChangedListener(this);

        this.SetSpinnerListeners();
    }

    private void SetSpinnerListeners() {
        this.addressSpinner.setOnItemSelectedListener(this);
        this.countrySpinner.setOnItemSelectedListener(this);
    }

    /**
     * Setting the texts fires afterTextChanged for each field; since the fields are filled from
     * editableAddress itself, every edited flag ends false. The adapters are still empty here, so
     * both spinner areas start hidden.
     */
    private void CreateGUI() {
        this.FillAddressFields(this.editableAddress);
        this.addressSpinner.setAdapter(this.addressSpinnerAdapter);
        this.countrySpinner.setAdapter(this.countrySpinnerAdapter);

        this.UpdateAddressSpinner();
        this.UpdateCountrySpinner();
    }

    private void InflateLayout() {
        LayoutInflater inflator = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true makes the inflated views children of this LinearLayout, which is what
        // lets findViewById on this control find them.
        inflator.inflate(R.layout.addcostgeneratedkmeditaddressview, this, true);
    }

    /**
     * Without forceReload only the stored list changes; the spinner keeps its old items until
     * ReloadData runs through a forceReload overload or SetDefaultCountryMnemonicSelection.
     */
    public void SetAddressOptions(Iterable<Address> addressCollection, boolean forceReload){
        this.SetAddressOptions(addressCollection);

        if(forceReload){
            this.ReloadData();
        }
    }

    /**
     * Clears the stored options and adds a new Address built from each item; a null argument
     * leaves the options empty.
     */
    public void SetAddressOptions(Iterable<Address> addressCollection){
        this.addressCollection.clear();

        if(addressCollection != null){
            for(Address address : addressCollection){
                this.addressCollection.add(new Address(address));
            }
        }
    }

    public void SetCountryOptions(Iterable<Country> countryCollection, boolean forceReload){
        this.SetCountryOptions(countryCollection);

        if(forceReload){
            this.ReloadData();
        }
    }

    /**
     * Clears the stored countries and adds a new Country built from each item; null leaves the
     * list empty.
     */
    public void SetCountryOptions(Iterable<Country> countryCollection){
        this.countryCollection.clear();

        if(countryCollection != null){
            for(Country country : countryCollection){
                this.countryCollection.add(new Country(country));
            }
        }
    }

    public void SetSaveMode(AddressEditSaveMode saveMode){
        this.saveMode = saveMode;
    }

    public AddressEditSaveMode GetSaveMode(){
        return this.saveMode;
    }

    /**
     * Also fills a blank country on editableAddress and always reloads, so it pushes any pending
     * option lists into the spinners too.
     */
    public void SetDefaultCountryMnemonicSelection(String mnemonic){
        this.defaultCountryMnemonic = mnemonic;

        if(StringUtils.IsNullOrWhiteSpace(this.editableAddress.getCountryMnemonic())) {
            this.editableAddress.setCountryMnemonic(this.defaultCountryMnemonic);
        }

        this.ReloadData();
    }

    public void SetAddressInformation(Address mementoAddress, Address filledAddress){
        this.SetMementoAddress(mementoAddress);
        this.SetFilledAddress(filledAddress);
    }

    public void SetMementoAddress(Address address){
        if(address != null) {
            this.mementoAddress = new Address(address);
        }
        else{
            this.mementoAddress = null;
        }
    }

    /**
     * Sets initialAddressConfigure so the next address spinner event does not overwrite the fields
     * with an option. A null argument yields an empty Address, and a blank mnemonic takes the
     * default, which is null if no default was set.
     */
    public void SetFilledAddress(Address address) {

        this.initialAddressConfigure = true;

        if (address != null) {
            this.editableAddress = new Address(address);
        } else {
            this.editableAddress = new Address();
        }

        if(StringUtils.IsNullOrWhiteSpace(this.editableAddress.getCountryMnemonic())) {
            this.editableAddress.setCountryMnemonic(this.defaultCountryMnemonic);
        }

        final AddGenerateKMEditAddressControl sender = this;
        // Selecting the country and filling the fields run later on the UI thread through the
        // view's message queue rather than inside this call.
        this.post(new Runnable() {
            @Override
            public void run() {
                sender.SelectCountryWith(sender.editableAddress.getCountryMnemonic());
                // Filling the fields from the same address they are compared against resets every
                // edited flag to false.
                sender.FillAddressFields(sender.editableAddress);
            }
        });
    }

    public Address GetMementoAddress() {
        return this.mementoAddress;
    }

    /**
     * When InvokeUtils.InvokeRequired reports true, the method re-posts itself to the view and
     * returns; otherwise it refills both adapters, shows or hides their areas and reselects the
     * country. Both initial flags are set first so the selection events caused by the refill are
     * each swallowed once, leaving the fields and editableAddress as they were.
     */
    private void ReloadData(){

        if (InvokeUtils.InvokeRequired()) {

            final AddGenerateKMEditAddressControl sender = this;

            this.post(new Runnable() {
                @Override
                public void run() {
                    sender.ReloadData();
                }
            });
        } else {
            this.initialAddressConfigure = true;
            this.initialCountryConfigure = true;

            this.FillAddressSpinnerAdapter();
            this.FillCountrySpinnerAdapter();
            this.UpdateAddressSpinner();
            this.UpdateCountrySpinner();

            // After the refill the country spinner is pointed back at editableAddress's mnemonic.
            this.SelectCountryWith(this.editableAddress.getCountryMnemonic());
            this.addressSpinnerAdapter.notifyDataSetChanged();
            this.countrySpinnerAdapter.notifyDataSetChanged();
        }
    }

    private void FillAddressSpinnerAdapter() {

        this.initialAddressConfigure = true;
        this.addressSpinnerAdapter.clear();

        if(this.addressCollection != null) {
            for (Address address : this.addressCollection) {
                this.addressSpinnerAdapter.add(new Address(address));
            }
        }
    }

    private void FillCountrySpinnerAdapter() {

        this.initialCountryConfigure = true;
        this.countrySpinnerAdapter.clear();

        if(this.countryCollection != null) {
            for (Country country : this.countryCollection) {
                this.countrySpinnerAdapter.add(new Country(country));
            }
        }
    }

    /**
     * True when any of street, house number, postal code or city has non-whitespace text; the
     * extension is ignored, so an extension alone gives false.
     */
    private boolean IsOneFieldFilled(){

        boolean result =  false;
        result          |=  !StringUtils.IsNullOrWhiteSpace(this.inputStreet.getText());
        result          |=  !StringUtils.IsNullOrWhiteSpace(this.inputHouseNumber.getText());
        result          |=  !StringUtils.IsNullOrWhiteSpace(this.inputPostalCode.getText());
        result          |=  !StringUtils.IsNullOrWhiteSpace(this.inputCity.getText());
        return result;
    }

    /**
     * Throws when some fields are filled but AreFieldsValid fails, or when all are empty unless
     * saveMode is EmptyFielsReturnsNull. Example: only the street filled gives oneFieldFilled true
     * and valid false, so it throws; all blank passes only in EmptyFielsReturnsNull.
     */
    @Override
    public void Validate() throws Exception {

        // There is just one case allowed: all fields filled
        // or none of them
        boolean hasChange = this.AreFieldsValid();
        boolean oneFieldFilled = this.IsOneFieldFilled();
        if(     (oneFieldFilled && !hasChange) ||
                (!oneFieldFilled && this.saveMode != AddressEditSaveMode.EmptyFielsReturnsNull))
        {
            throw new FieldsMissingException();
        }
    }

    /**
     * Requires street, house number, postal code and city to be non-blank and a selected country;
     * the extension is optional.
     */
    private boolean AreFieldsValid() {

        boolean result = false;

        result = !StringUtils.IsNullOrWhiteSpace(this.inputStreet.getText()) &&
                 !StringUtils.IsNullOrWhiteSpace(this.inputHouseNumber.getText()) &&
                 !StringUtils.IsNullOrWhiteSpace(this.inputPostalCode.getText()) &&
                 !StringUtils.IsNullOrWhiteSpace(this.inputCity.getText()) &&
                 (this.countrySpinner.getSelectedItem() != null);

        return result;
    }

    /**
     * Three paths. If any field was edited, the trimmed input plus selected country is returned,
     * or null when all four main fields are blank. If nothing was edited and editableAddress
     * matches the memento per IsSameAddress, the memento is returned unless nullIfUnmodified.
     * Otherwise editableAddress is returned when AddressUtils does not judge it empty.
     */
    public Address GetAddress(boolean nullIfUnmodified){

        Address mementoAddressCopy = this.mementoAddress;
        Address result = null;

        if(this.HaveFieldsBeenEdited()){

            // We return the changed fields only if at least one field has been filled.
            if(this.IsOneFieldFilled()){

                // This also writes into editableAddress, so later edit comparisons use the typed
                // values as their baseline.
                this.UpdateEditableAddressFromInput();
                result = this.editableAddress;
            }
        }
        else if(IsSameAddress(mementoAddressCopy, editableAddress)){

            if(!nullIfUnmodified){
                result = mementoAddressCopy;
            }

        }
        else if(!AddressUtils.IsEmptyAddress(this.editableAddress)){

            result = this.editableAddress;
        }

        // Callers receive a new Address object, not the control's own editableAddress or
        // mementoAddress instance.
        return result != null ? new Address(result) : null;
    }

    /**
     * Five entries, matching indices 0 to 4 of GetTrackedTextEditedIndex.
     */
    private void FillEditedTextTracking() {

        for(int i = 0;i < 5;i++){
            this.editedTextTracking.add(false);
        }
    }

    /**
     * Each setText fires afterTextChanged, which recomputes that field's flag against
     * editableAddress; a null address clears all five fields.
     */
    private void FillAddressFields(Address address) {
        if(address != null) {

            this.inputStreet.setText(address.getStreet());
            this.inputHouseNumber.setText(address.getHousenumber());
            this.inputHouseNumberExtension.setText(address.getHouseNumberPostfix());
            this.inputPostalCode.setText(address.getPostalCode());
            this.inputCity.setText(address.getCity());
        }
        else{
            this.inputStreet.setText("");
            this.inputHouseNumber.setText("");
            this.inputHouseNumberExtension.setText("");
            this.inputPostalCode.setText("");
            this.inputCity.setText("");
        }
    }

    /**
     * With no options the spinner is disabled and its whole area removed from layout.
     */
    private void UpdateAddressSpinner() {

        boolean hasItems = !this.addressSpinnerAdapter.isEmpty();
        this.addressSpinner.setEnabled(hasItems);
        this.addressSpinnerArea.setVisibility(hasItems ?
                                              View.VISIBLE :
                                              View.GONE
        );
    }

    private void UpdateCountrySpinner() {

        boolean hasItems = !this.countrySpinnerAdapter.isEmpty();
        this.countrySpinner.setEnabled(hasItems);
        this.countrySpinnerArea.setVisibility(hasItems ?
                                              View.VISIBLE :
                                              View.GONE
        );
    }

    /**
     * TrimEnd keeps leading spaces and drops trailing ones.
     */
    private void UpdateEditableAddressFromInput(){

        this.editableAddress.setCity(                TrimEndEditableValue(this.inputCity.getText()));
        this.editableAddress.setHousenumber(         TrimEndEditableValue(this.inputHouseNumber.getText()));
        this.editableAddress.setPostalCode(          TrimEndEditableValue(this.inputPostalCode.getText()));
        this.editableAddress.setStreet(              TrimEndEditableValue(this.inputStreet.getText()));
         this.editableAddress.setHouseNumberPostfix( TrimEndEditableValue(this.inputHouseNumberExtension.getText()));

        // The country comes from the spinner selection, not from the mnemonic already in
        // editableAddress.
        Country   country = GetSelectedCountry();
        SetCountryInformationTo(country, this.editableAddress);
    }

    private Country GetSelectedCountry() {
        Country result = null;

        Object selectedItem = this.countrySpinner.getSelectedItem();
        if(selectedItem != null){
            result = (Country)selectedItem;
        }
        return result;
    }

    /**
     * Copies name and mnemonic; SetCountryTo is the variant that maps a null country to empty
     * strings.
     */
    private static void SetCountryInformationTo(Country country, Address address){

        address.setCountry(country.GetName());
        address.setCountryMnemonic(country.GetMnemonic());
    }

    /**
     * A null Editable yields null; otherwise trailing whitespace is removed through
     * StringUtils.TrimEnd.
     */
    private static String TrimEndEditableValue(Editable editable){

        String result;

        if(editable == null){
            result = null;
        }
        else{
            result = StringUtils.TrimEnd(editable.toString());
        }

        return result;
    }

    /**
     * Returns false if either side is null, both null included. Street, house number, city and
     * postal code must match after trimming both sides, so "Main " equals "Main". A null postfix
     * only matches null, so null against "" differs; finally the IDs must be equal.
     */
    private static boolean IsSameAddress(Address left, Address right) {
        boolean result = true;

        if((left == null && right == null) ||
           (left == null && right != null) ||
           (left != null && right == null) ) {
                result = false;
        }
        else if(!left.getStreet().trim().equals(right.getStreet().trim())){
            result = false;
        }
        else if(!left.getHousenumber().trim().equals(right.getHousenumber().trim())){
            result = false;
        }
        else if(!left.getCity().trim().equals(right.getCity().trim())){
            result = false;
        }
        else if(!left.getPostalCode().trim().equals(right.getPostalCode().trim())){
            result = false;
        }
        else {

            String leftHousePostfix  = left.getHouseNumberPostfix();
            String rightHousePostfix = right.getHouseNumberPostfix();
            if((leftHousePostfix == null  &&  rightHousePostfix != null) ||
               (leftHousePostfix != null  &&  rightHousePostfix == null) ||
               (leftHousePostfix != null  &&  rightHousePostfix != null  &&  !leftHousePostfix.trim().equals(rightHousePostfix.trim())))
            {
                result = false;
            }

            else if(right.getID() != left.getID()){
                result = false;
            }
        }
        return result;
    }

    /**
     * Marks the field edited when its trimmed text differs from the trimmed value in
     * editableAddress, null counted as "". Example: baseline city "Rome"; typing "Rome " leaves
     * the flag false, typing "Milan" sets it true.
     */
    @Override
    public void afterTextChanged(Editable s) {
        String oldContent  = GetPreTextChangedFieldContent(s, this.editableAddress);
        oldContent         = Coalescer.Coalesce(oldContent, "");
        SetTrackedTextEdited(s, !s.toString().trim().equals(oldContent.trim()));
    }

    /**
     * Finds the field by identity of the Editable against each EditText's editable text; an
     * unknown Editable yields "".
     */
    private String GetPreTextChangedFieldContent(Editable s, Address editableAddress) {

        String result;

        if(editableAddress == null || editableAddress == null) {
            result = "";
        }
        else{

            if(s == this.inputCity.getEditableText()){
                result = editableAddress.getCity();
            }
            else if(s == this.inputHouseNumber.getEditableText()){
                result = editableAddress.getHousenumber();
            }
            else if(s == this.inputHouseNumberExtension.getEditableText()){
                // Only the extension is coalesced here; null values from the other getters are
                // coalesced by afterTextChanged.
                result = Coalescer.Coalesce(editableAddress.getHouseNumberPostfix(), "");
            }
            else if(s == this.inputPostalCode.getEditableText()){
                result = editableAddress.getPostalCode();
            }
            else if(s == this.inputStreet.getEditableText()){
                result = editableAddress.getStreet();
            }
            else {  // Unhandled control, we pass a ""!
                result = "";
            }
        }

        return result;
    }


    private void SetTrackedTextEdited(Editable s, boolean edited) {

        // An unknown Editable gives -1 and leaves all flags unchanged.
        int index = GetTrackedTextEditedIndex(s);
        if(index >= 0 && this.editedTextTracking.size() >= index) {
            this.editedTextTracking.set(index, edited);
        }
    }

    private int GetTrackedTextEditedIndex(Editable s) {

        if(s == this.inputStreet.getEditableText()){
            return 0;
        }
        else if(s == this.inputHouseNumber.getEditableText()){
            return 1;
        }
        else if(s == this.inputHouseNumberExtension.getEditableText()){
            return 2;
        }
        else if(s == this.inputPostalCode.getEditableText()){
            return 3;
        }
        else if(s == this.inputCity.getEditableText()){
            return 4;
        }
        else {  // Unhandled control, we pass a -1
            return -1;
        }
    }

    /**
     * Returns a new Address from editableAddress as last stored, without reading the current text
     * of the fields.
     */
    public Address GetAddress(){
        return new Address(this.editableAddress);
    }

    /**
     * Only afterTextChanged is used for edit tracking.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The first event after a configure flag is set is swallowed. Later, a pick is applied
        // when its position differs or fields were edited, so choosing the same option again
        // restores it after edits. Applying it copies the option into editableAddress and fills
        // the fields, which resets the flags.
        if(parent == this.addressSpinner){

            if(this.initialAddressConfigure){
                this.initialAddressConfigure = false;
            }
            else if(this.currentAddressSelectionPosition != position ||
                    this.HaveFieldsBeenEdited())
            {
                this.currentAddressSelectionPosition = position;
                this.editableAddress = this.CreateSelectionCopy(position);
                FillAddressFields(this.editableAddress);

                // Correct the selected country
                int previousCountryPosition = this.countrySpinner.getSelectedItemPosition();
                this.countryAdjustmentFromAddressSelection = true;
                this.SelectCountryWith(editableAddress.getCountryMnemonic());
                this.countryAdjustmentFromAddressSelection = this.countrySpinner.getSelectedItemPosition() != previousCountryPosition;
                // Writes the spinner's resulting country into editableAddress, so a mnemonic not
                // in the list is replaced by whatever SelectCountryWith fell back to.
                this.SetCountryTo(this.countrySpinnerAdapter.getItem(countrySpinner.getSelectedItemPosition()), this.editableAddress);
            }
        }
        else if(parent == this.countrySpinner){

            // A user pick writes the country into editableAddress; otherwise the event is
            // consumed, clearing the address-adjustment flag first and the initial flag only when
            // that one is not set.
            if(!this.initialCountryConfigure &&
               !this.countryAdjustmentFromAddressSelection)
            {
                this.SetCountryTo(this.countrySpinnerAdapter.getItem(position), this.editableAddress);
            }
            else{
                if (this.countryAdjustmentFromAddressSelection) {
                    this.countryAdjustmentFromAddressSelection = false;
                }
                else{
                    this.initialCountryConfigure = false;
                }
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * True when any of the five text-field flags is set or editableAddress is null.
     */
    private boolean HaveFieldsBeenEdited(){
        Address editAddress = this.editableAddress;

        return this.editedTextTracking.contains(true) || editableAddress == null || this.editableAddress.getCountryMnemonic() != editAddress.getCountryMnemonic();
    }

    /**
     * A null country writes empty strings for both name and mnemonic.
     */
    private static void SetCountryTo(Country country, Address address) {

        address.setCountry(country != null ? country.GetName() : "");
        address.setCountryMnemonic(country != null ? country.GetMnemonic() : "");
    }

    private Address CreateSelectionCopy(int position) {
        return new Address(this.addressSpinnerAdapter.getItem(position));
    }

    /**
     * Does nothing when the current selection already matches case-insensitively, or when both are
     * null. Otherwise selects the first item whose mnemonic matches; if none matches, it retries
     * with null, which picks a null item if one exists and otherwise position 0. Example: "XX" not
     * in the list leads to a retry with null and then setSelection(0).
     */
    private void SelectCountryWith(String mnemonic){

        Country currentSelection = (Country) this.countrySpinner.getSelectedItem();
        boolean selectionNeeded = (currentSelection == null && mnemonic != null) ||
                                  (currentSelection != null && mnemonic == null) ||
                                  (currentSelection != null && mnemonic != null && !currentSelection.GetMnemonic().equalsIgnoreCase(mnemonic));

        if(selectionNeeded) {
            int itemCount = this.countrySpinnerAdapter.getCount();
            Country actualCountry;
            boolean sameCountry;
            boolean hasChanged = false;

            for (int i = 0; i < itemCount && !hasChanged; i++) {
                actualCountry = this.countrySpinnerAdapter.getItem(i);
                sameCountry = SameCountryWith(actualCountry, mnemonic);

                if (sameCountry) {
                    this.countrySpinner.setSelection(i);
                    hasChanged = true;
                }
            }
            if(!hasChanged) {
                if(mnemonic != null){
                    this.SelectCountryWith(null);
                }
                else{
                    this.countrySpinner.setSelection(0);
                }
            }
        }
    }

    /**
     * Two nulls match; otherwise mnemonics are compared ignoring case.
     */
    private static boolean SameCountryWith(Country country, String mnemonic) {
        return (country == null && mnemonic == null) ||
               (country != null && mnemonic != null && country.GetMnemonic().equalsIgnoreCase(mnemonic));
    }
}
