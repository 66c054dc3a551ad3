package mch.careware.android.Gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import mch.careware.android.Classes.Address;
import mch.careware.android.Classes.Country;
import mch.careware.android.Classes.Expense;
import mch.careware.android.Control.RegistrationRemarkPopup;
import mch.careware.android.Global;
import mch.careware.android.Utils.Coalescer;
import mch.careware.android.Utils.Date.DateTime;

/**
 * Builds the Intents that open each screen and puts in the extras that screen reads. Extra keys
 * are plain strings, so a key renamed here must be renamed in the target screen too.
 */
public final class ActivityFactory
{
	/***
	 * Singleton instance
	 */
	private static ActivityFactory defaultInstance;
	
	/***
	 * Default instance
	 * @return
	 */
	public static ActivityFactory GetDefaultInstance()
	{
		// Set once by the static initializer below, so this never returns null.
		return defaultInstance;
	}
	
	/***
	 * Get the return to Activity subclass class. Can be null. Stored as 'ReturnToActivity' in bundle
	 * @param a
	 * @return
	 */
	public static Class<?> ReadReturnToActivityFrom(Activity a)
	{
		if (a != null)
			return ReadReturnToActivityFrom(a.getIntent());
		return null;
	}
	
	/***
	 * Get the return to activity subclass calss. Can be null. Stored as 'ReturnToActivity' in bundle
	 * @param i
	 * @return
	 */
	public static Class<?> ReadReturnToActivityFrom(Intent i)
	{
		if (i != null)
			return (Class<?>)i.getSerializableExtra("ReturnToActivity");
		return null;
	}
	
	/***
	 * Set the flow manager
	 * @param intent
	 * @param flowManager
	 */
	public static void SetFlowManagerTo(Intent intent, IFlowManager flowManager)
	{
		if (intent != null)
		{
			// A null intent is ignored without error. The key must match the one
			// ReadFlowManagerFrom(Bundle) reads.
			intent.putExtra("FlowManager", flowManager);
		}
	}
	
	/***
	 * Read the flow manager from the activity
	 * @param a
	 * @return
	 */
	public static IFlowManager ReadFlowManagerFrom(Activity a)
	{
		if (a != null)
			return ReadFlowManagerFrom(a.getIntent());
		return null;
	}
	
	/***
	 * Read flow manager from intent
	 * @param i
	 * @return
	 */
	public static IFlowManager ReadFlowManagerFrom(Intent i)
	{
		if (i != null)
			return ReadFlowManagerFrom(i.getExtras());
		return null;
	}
	
	/***
	 * Read flow manager from bundle
	 * @param b
	 * @return
	 */
	public static IFlowManager ReadFlowManagerFrom(Bundle b)
	{
		if (b != null)
			return (IFlowManager)b.getSerializable("FlowManager");
		return null;
	}
	
	
	/***
	 * Add return to activity class to intent
	 * @param i
	 * @param returnToActivity
	 * @return
	 */
	public static Intent AddReturnToActivity(Intent i, Class<?> returnToActivity)
	{
		if (i != null)
			i.putExtra("ReturnToActivity", returnToActivity);
		return i;
	}
	
	/***
	 * Default instance of this factory
	 */
	static
	{
		// Runs once, when the class is first used. The default instance captures the global
		// application context at that moment.
		defaultInstance = new ActivityFactory();
	}
	
	/***
	 * Context to use in the factory
	 */
	private Context _context;
	
	/***
	 * default constructor
	 */
	public ActivityFactory()
	{
		// Uses the application context, so the factory holds no Activity reference. This lets the
		// shared default instance live for the whole process.
		_context = Global.getGlobalApplicationContext();
	}
	
	/***
	 * Create the generated KM cost editor for an existing recorded item
	 * @param recordedInternalItemID
	 * @return
	 */
	public Intent CreateCostGeneratedKMEditor(long recordedInternalItemID)
	{
		Intent i = new Intent(_context, frmCostGeneratedKMEditor.class);
		frmCostGeneratedKMEditor.ConstructorParameters param = new frmCostGeneratedKMEditor.ConstructorParameters();
		param.SetRecordedInternalItemID(recordedInternalItemID);
		// Every editor and wizard built from ConstructorParameters uses the key
		// "constructorParameters". The target screen reads that one extra rather than separate
		// fields.
		i.putExtra("constructorParameters", param);
		return i;
	}
	
	/***
	 * Create the add generated KM cost editor
	 * @param recordedExpenseReference
	 * @return
	 */
	public Intent CreateAddCostGeneratedKMEditor(RecordedExpenseReference recordedExpenseReference)
	{
		// Null start and end addresses mean no custom addresses are supplied.
		return CreateAddCostGeneratedKMEditor(recordedExpenseReference, null, null);
	}

	
	/***
	 * Create the add generated KM cost editor
	 * @param recordedExpenseReference
	 * @param customStartAddress
	 * @param customEndAddress
	 * @return
	 */
	public Intent CreateAddCostGeneratedKMEditor(RecordedExpenseReference recordedExpenseReference, Address customStartAddress, Address customEndAddress)
	{
		// Fails here, at the caller, instead of later inside the editor screen.
		if (recordedExpenseReference == null)
			throw new NullPointerException();
		Intent i = new Intent(_context, frmCostGeneratedKMEditor.class);
		frmCostGeneratedKMEditor.ConstructorParameters param = new frmCostGeneratedKMEditor.ConstructorParameters();
		param.SetRecordedExpenseReference(recordedExpenseReference);
		param.SetCustomStartAddress(customStartAddress);
		param.SetCustomEndAddress(customEndAddress);
		i.putExtra("constructorParameters", param);
		return i;
	}	

	
	/***
	 * Create the Cost Add Generated KM wizard
	 * @param employeeContractID
	 * @param date
	 * @param expense
	 * @return
	 */
	public Intent CostAddGeneratedKMWizard(int employeeContractID, Date date, Expense expense)
	{
		// Defaults: full flow mode on, start mode off, and the Default initial selection.
		return CostAddGeneratedKMWizard(employeeContractID, date, expense, true, false, AddGeneratedKMInitialSelection.Default);
	}
	
	/***
	 * Create the cost add generated KM wizard
	 * @param employeeContractID
	 * @param date
	 * @param expense
	 * @param fullFlowMode
	 * @param startMode
	 * @param initialSelection
	 * @return
	 */
	public Intent CostAddGeneratedKMWizard(int employeeContractID, Date date, Expense expense, boolean fullFlowMode, boolean startMode, AddGeneratedKMInitialSelection initialSelection)
	{
		frmCostAddGeneratedKMWizard.ConstructorParameters param = new frmCostAddGeneratedKMWizard.ConstructorParameters();
		Intent i = new Intent(_context, frmCostAddGeneratedKMWizard.class);
		param.setFullFlowMode(fullFlowMode);
		param.setStartMode(startMode);
		param.setEmployeeContractID(employeeContractID);
		param.setDate(DateTime.ValueOf(date, DateTime.Today()));
		param.setExpense(expense);
		param.setInitialSelectedResource(initialSelection);
		i.putExtra("constructorParameters", param);
		return i;
	}
	
	/***
	 * Create Generate KM Wizard
	 * @param d
	 * @return
	 */
	public Intent CreateGenerateKMWizard(Date d)
	{
		if (d == null)
			throw new NullPointerException("Date cannot be null.");
		Intent i = new Intent(_context, frmGenerateKMRegistrationsWizard.class);
		// Stored as a Serializable under "Date". A null date is rejected above, so the wizard
		// always receives one.
		i.putExtra("Date", d);
		return i;
	}
	
	/***
	 * Create the registration remark popup
	 * @param content
	 * @return
	 */
	public Intent CreateRegistrationRemarkPopup(String content)
	{
		// The key "remark" is the same one ActivityResultExtractor.ReadRegistrationRemarkResult
		// reads back. A null content is stored as null.
		return new Intent(_context, RegistrationRemarkPopup.class).putExtra("remark", content);
	}
	
	// address edit -------------------------------------------------------------
	/// <summary>
	/// Create the address edit screen with specified edit data: new address based on country options
	/// and default country
	/// </summary>
	/// <param name="countryOptions"></param>
	/// <param name="defaultCountryMnemonic"></param>
	/// <returns></returns>
	public Intent CreateAddressEdit(Collection<Country> countryOptions, String defaultCountryMnemonic)
	{
		// All shorter overloads delegate to the six-argument version. They pass null for the
		// title, address and address options they do not take, and always use
		// AddressEditSaveMode.AllFieldsRequired.
		return CreateAddressEdit(null, null, null, countryOptions, defaultCountryMnemonic, AddressEditSaveMode.AllFieldsRequired);
	}
	/// <summary>
	/// Create the address edit screen with specified edit data: new address based on country options
	/// and default country
	/// </summary>
	/// <param name="addressOptions"></param>
	/// <param name="countryOptions"></param>
	/// <param name="defaultCountryMnemonic"></param>
	/// <returns></returns>
	public Intent CreateAddressEdit(Collection<Address> addressOptions, Collection<Country> countryOptions, String defaultCountryMnemonic)
	{
		return CreateAddressEdit(null, null, addressOptions, countryOptions, defaultCountryMnemonic, AddressEditSaveMode.AllFieldsRequired);
	}
	/// <summary>
	/// Create the address edit screen with specified edit data: edit existing address based on country options
	/// </summary>
	/// <param name="address"></param>
	/// <param name="countryOptions"></param>
	/// <param name="defaultCountryMnemonic"></param>
	/// <returns></returns>
	public Intent CreateAddressEdit(Address address, Collection<Country> countryOptions, String defaultCountryMnemonic)
	{
		return CreateAddressEdit(null, address, null, countryOptions, defaultCountryMnemonic, AddressEditSaveMode.AllFieldsRequired);
	}
	/// <summary>
	/// Create the address edit screen with specified edit data: edit existing address based on country options and address options
	/// </summary>
	/// <param name="address"></param>
	/// <param name="addressOptions"></param>
	/// <param name="countryOptions"></param>
	/// <param name="defaultCountryMnemonic"></param>
	/// <returns></returns>
	public Intent CreateAddressEdit(Address address, Collection<Address> addressOptions, Collection<Country> countryOptions, String defaultCountryMnemonic)
	{
		return CreateAddressEdit(null, address, addressOptions, countryOptions, defaultCountryMnemonic, AddressEditSaveMode.AllFieldsRequired);
	}
	/// <summary>
	/// Create the address edit screen with specified edit data: new address based on country options, default country
	/// and specified title
	/// </summary>
	/// <param name="title"></param>
	/// <param name="countryOptions"></param>
	/// <param name="defaultCountryMnemonic"></param>
	/// <returns></returns>
	public Intent CreateAddressEdit(String title, Collection<Country> countryOptions, String defaultCountryMnemonic)
	{
		return CreateAddressEdit(title, null, null, countryOptions, defaultCountryMnemonic, AddressEditSaveMode.AllFieldsRequired);
	}
	/// <summary>
	/// Create the address edit screen with specified edit data: new address based on country and address options, 
	/// default country and specified title
	/// </summary>
	/// <param name="title"></param>
	/// <param name="addressOptions"></param>
	/// <param name="countryOptions"></param>
	/// <param name="defaultCountryMnemonic"></param>
	/// <returns></returns>
	public Intent CreateAddressEdit(String title, Collection<Address> addressOptions, Collection<Country> countryOptions, String defaultCountryMnemonic)
	{
		return CreateAddressEdit(title, null, addressOptions, countryOptions, defaultCountryMnemonic, AddressEditSaveMode.AllFieldsRequired);
	}
	/// <summary>
	/// Create the address edit screen with specified edit data: edit existing address based on country options and 
	/// default country and specified title.
	/// </summary>
	/// <param name="title"></param>
	/// <param name="address"></param>
	/// <param name="countryOptions"></param>
	/// <param name="defaultCountryMnemonic"></param>
	/// <returns></returns>
	public Intent CreateAddressEdit(String title, Address address, Collection<Country> countryOptions, String defaultCountryMnemonic)
	{
		return CreateAddressEdit(title, address, null, countryOptions, defaultCountryMnemonic, AddressEditSaveMode.AllFieldsRequired);
	}
	/// <summary>
	/// Create the address edit screen with specified edit data: edit existing address based on country options and 
	/// default country, specified title and address options.
	/// </summary>
	/// <param name="title"></param>
	/// <param name="address"></param>
	/// <param name="addressOptions"></param>
	/// <param name="countryOptions"></param>
	/// <param name="defaultCountryMnemonic"></param>
	/// <returns></returns>
	public Intent CreateAddressEdit(String title, Address address, Collection<Address> addressOptions, Collection<Country> countryOptions, String defaultCountryMnemonic)
	{
		return CreateAddressEdit(title, address, addressOptions, countryOptions, defaultCountryMnemonic, AddressEditSaveMode.AllFieldsRequired);
	}
	/// <summary>
	/// Create the address edit screen with specified edit data: edit existing address based on country options and 
	/// default country, specified title, address options and save mode.
	/// </summary>
	/// <param name="title"></param>
	/// <param name="address"></param>
	/// <param name="addressOptions"></param>
	/// <param name="countryOptions"></param>
	/// <param name="defaultCountryMnemonic"></param>
	/// <param name="saveMode"></param>
	/// <returns></returns>
	public Intent CreateAddressEdit(String title, Address address, Collection<Address> addressOptions, Collection<Country> countryOptions, 
		String defaultCountryMnemonic, AddressEditSaveMode saveMode)
	{
		// Null title, address or option lists are stored as null extras. frmAddressEdit has to
		// tolerate each of them.
		Intent i = new Intent(_context, frmAddressEdit.class);
		i.putExtra("title", title);
		i.putExtra("address", address);
		// Collection is not Serializable itself, so the cast is required for putExtra. A
		// non-serializable collection throws ClassCastException here. Null passes the cast
		// unchanged.
		i.putExtra("addressOptions", (Serializable)addressOptions);
		i.putExtra("countryOptions", (Serializable)countryOptions);
		i.putExtra("defaultCountryMnemonic", defaultCountryMnemonic);
		i.putExtra("saveMode", saveMode);
		return i;
	}
	
	// finders -----------------------------------------------------------------
	public Intent CreateSearchClient()
	{
		return CreateSearchClient(null, null);
	}
	public Intent CreateSearchClient(String initialQuery)
	{
		return CreateSearchClient(null, initialQuery);
	}
	public Intent CreateSearchClient(Date searchDate)
	{
		return CreateSearchClient(searchDate, null);
	}
	public Intent CreateSearchClient(Date searchDate, String initialQuery)
	{
		Intent i = new Intent(_context, frmClientSearch.class);
		// The cast picks the Serializable putExtra overload for the coalesced date.
		i.putExtra("SearchDate", (Serializable)Coalescer.Coalesce(searchDate, DateTime.Today()));
		i.putExtra("LastSearch", Coalescer.Coalesce(initialQuery, ""));
		return i;
	}
	public Intent CreateSearchLocation()
	{
		return CreateSearchLocation(null, null);
	}
	public Intent CreateSearchLocation(String initialQuery)
	{
		return CreateSearchLocation(null, initialQuery);
	}
	public Intent CreateSearchLocation(Date searchDate)
	{
		return CreateSearchLocation(searchDate, null);
	}
	public Intent CreateSearchLocation(Date searchDate, String initialQuery)
	{
		Intent i = new Intent(_context, frmLocationSearch.class);
		i.putExtra("SearchDate", (Serializable)Coalescer.Coalesce(searchDate, DateTime.Today()));
		i.putExtra("LastSearch", Coalescer.Coalesce(initialQuery, ""));
		return i;
	}
	
	/***
	 * Create the intent to search for a client but with different properties
	 * @param dateToSearchFor
	 * @param initialQuery
	 * @param customTitleResourceId
	 * @param removeTransition
	 * @return
	 */
	public Intent CreateClientSearchSelectionMode(Date dateToSearchFor, String initialQuery, int customTitleResourceId, boolean removeTransition)
	{
		Intent i = new Intent(_context, frmClientSearch.class);
		// Selection mode also sets a custom title, a transition flag and IsAddRegistration. The
		// plain CreateSearchClient overloads set none of these.
		i.putExtra("TitleResourceID", customTitleResourceId);
		i.putExtra("removeTransition", removeTransition);
		i.putExtra("IsAddRegistration", true);
		// Stored as given, without the Coalescer step CreateSearchClient applies, so a null date
		// reaches the screen as null.
		i.putExtra("SearchDate", dateToSearchFor);
		i.putExtra("LastSearch", Coalescer.Coalesce(initialQuery, ""));
		return i;
	}

	
	/***
	 * Create the intent to search for a location but with different properties
	 * @param dateToSearchFor
	 * @param initialQuery
	 * @param customTitleResourceId
	 * @param removeTransition
	 * @return
	 */
	public Intent CreateLocationSearchIntentSelectionMode(Date dateToSearchFor, String initialQuery, int customTitleResourceId, boolean removeTransition)
	{
		Intent i = new Intent(_context, frmLocationSearch.class);
		i.putExtra("TitleResourceID", customTitleResourceId);
		i.putExtra("removeTransition", removeTransition);
		i.putExtra("IsAddRegistration", true);
		i.putExtra("SearchDate", dateToSearchFor);
		i.putExtra("LastSearch", Coalescer.Coalesce(initialQuery, ""));
		return i;
	}
	
	/***
	 * Create the generate KM calculate wizard
	 * @param genKmInfo
	 * @return
	 */
	public Intent CreateGenerateKMCalculateWizard(GeneratedKMCostRegistrationCreateWizardInfo genKmInfo)
	{
		Intent i = new Intent(_context, frmGenerateKMCalculateWizard.class);
		// Both KM wizard screens read the info under the same key "kmGenInfo".
		i.putExtra("kmGenInfo", genKmInfo);
		return i;
	}
	
	 
	/**
	 * Create the KM addresses view wizard, passing the same wizard info as
	 * CreateGenerateKMCalculateWizard.
	 */
	public Intent CreateKMAddressesViewWizard(GeneratedKMCostRegistrationCreateWizardInfo genKmInfo)
	{
		Intent i = new Intent(_context, frmGenerateKMAddressesViewWizard.class);
		i.putExtra("kmGenInfo", genKmInfo);
		return i;
	}
}
