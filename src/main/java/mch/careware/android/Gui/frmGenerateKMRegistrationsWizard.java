/*
 * Lets the signed-in employee pick which of one day's registrations and employee-address stops
 * feed a kilometre-cost calculation. onCreate builds a shared wizard-info object from the intent's
 * return target, the employee contract ID and the supplied date. A background task then reads
 * configuration flags, the day's registrations and the addresses, fills that object's item list,
 * and mirrors it into a multiple-choice list with default ticks. Next copies the ticked items, by
 * list position, back into the info object and hands it to the address-view step. An OK result
 * from that step is passed up by finishing with OK, while every back route cancels.
 */
package mch.careware.android.Gui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import mch.careware.android.Adapter.ClientAdapter;
import mch.careware.android.Adapter.ConfigAdapter;
import mch.careware.android.Adapter.DistanceCalculatorAdapter;
import mch.careware.android.Adapter.EmployeeAdapter;
import mch.careware.android.Adapter.LocationAdapter;
import mch.careware.android.Adapter.LocationScheduleAdapter;
import mch.careware.android.Adapter.RecordedAdapter;
import mch.careware.android.Adapter.ResourceTypeAdapter;
import mch.careware.android.Classes.Address;
import mch.careware.android.Classes.Employee;
import mch.careware.android.Classes.Recorded;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.AddressUtils;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.CollectionUtils;
import mch.careware.android.Utils.ColorHelper;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.StatusBarUtils;

public class frmGenerateKMRegistrationsWizard extends Activity implements View.OnClickListener
{
	/**
	 * Request codes for child activities; onActivityResult treats an OK result from either one the
	 * same way, by finishing this wizard with OK.
	 */
	public final static int NEXTACTIVITY_CALCULATERESULT = 1;
	public final static int NEXTACTIVITY_ADDRESSESVIEW = 2;
	
	/**
	 * Backs the list view; its item IDs are row positions, which GetSelectedItems relies on to
	 * index the info object's full item list.
	 */
	private OverviewAdapter overviewAdapter;
	
	private ListView listView;
	private Button buttonAddCancel;
	private Button buttonAddNext;
	
	private TextView datelabel;
		
	/**
	 * The wizard day, taken from the intent or defaulting to now; among the fields it is read only
	 * by GetAlternativeAddressString.
	 */
	private Date currentDate;
	/**
	 * Shared wizard state: the background task writes config flags, addresses and the full item
	 * list into it, and MoveToNextActivity adds the selection before passing it on.
	 */
	private GeneratedKMCostRegistrationCreateWizardInfo kmGenInfo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.frmgeneratekmregistrationswizard);
	    // When the helper reports the app was killed, setup stops here and none of the fields
	    // below are assigned.
	    if ( SavedInstanceHelper.AppWasKilled(this, savedInstanceState)) {
            return;
        }
	  
	    AppSwitchProtectionUtils.Protect(this);
		StatusBarUtils.EnsureStatusBarColor(this);
		
		Global appGlobalContext = (Global) this.getApplicationContext();
		// Without a logged-in employee there is no contract or address to load, so the wizard
		// cancels at once.
		if(appGlobalContext != null && appGlobalContext.getEmployee() != null)
		{
			Bundle data = getIntent().getExtras();
			Date suppliedDate = TryGetSuppliedDate(data, new Date());
			currentDate = suppliedDate;
			
			int appUserContractID = appGlobalContext.getEmployeeContractID();
			// Carries the return-to target read from the intent alongside the contract ID and
			// date.
			kmGenInfo = new GeneratedKMCostRegistrationCreateWizardInfo(ActivityFactory.ReadReturnToActivityFrom(getIntent()), appUserContractID, suppliedDate);
			
			// Order matters: CreateReferences creates the adapter and finds the views that
			// SetListeners and CreateGUI use, and the load task's onPostExecute later writes into
			// that adapter and list view.
			CreateReferences();
			SetListeners();
			CreateGUI();
			
			LoadRegistrationsAvailable();
		}
		else
		{
			GoToPrevious();
		}
	}
	
	
	private void CreateGUI() 
	{	
		datelabel.setText(DateTime.FormatLongDateTime(kmGenInfo.getDate()));
		
		// Multiple choice lets getCheckedItemIds report every ticked row; with items unable to
		// take focus, taps on a row reach the list's own check handling.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(overviewAdapter);
		listView.setItemsCanFocus(false);
	}

	private void CreateReferences() 
	{
		overviewAdapter = new OverviewAdapter(this, new ArrayList<RecordedExpenseListItem>());
		
		buttonAddCancel = (Button) findViewById(R.id.buttonAddCancel);
		buttonAddNext = (Button) findViewById(R.id.buttonAddNext);

		datelabel = (TextView) findViewById(R.id.datelabel);
		listView = (ListView) findViewById(R.id.registrationsList);
	}
	
	public void LoadRegistrationsAvailable()
	{
		LoadRegistrationsTask task = new LoadRegistrationsTask(this, kmGenInfo);
		// The task's doInBackground never reads its parameter array, so null is passed.
		task.execute((Integer[])null);		
	}
	
	/**
	 * Returns the Date extra stored under "Date". It returns defaultDate when the bundle is null,
	 * lacks that key, or holds a value that can't be cast to Date.
	 */
	private Date TryGetSuppliedDate(Bundle data, Date defaultDate)
	{
		try
		{
			if(data != null && data.containsKey("Date"))
			{
				return (Date)data.getSerializable("Date");
			}
		}
		catch(Exception e) {}
			
		return defaultDate;
	}

	private void SetListeners() 
	{	
		buttonAddCancel.setOnClickListener(this);
		buttonAddNext.setOnClickListener(this);
	}

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		Global appGlobalContext = (Global) this.getApplicationContext();
		if(appGlobalContext == null || appGlobalContext.getEmployee() == null)
		{
	    	GoToPrevious();
		}
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) 
	{
	    super.onSaveInstanceState(outState);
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
        super.attachBaseContext(LocaleUtils.updateLocale(base));
    } 

	@Override
	public void onClick(View view) 
	{
		if(view == buttonAddCancel)
		{
				GoToPrevious();
		}
		else if(view == buttonAddNext)
		{
			MoveToNextActivity();
		}
	}
	
	private void MoveToNextActivity() 
	{
		// A single ticked row, or none, shows the toast and keeps the user on this list.
		if(!CanContinue())
		{
			Toast.makeText(this, R.string.generatekm_select_more_registrations, Toast.LENGTH_SHORT).show();
		}
		else 
		{
			// The selection is stored in the shared info object before the intent is built, since
			// the factory receives that object.
			kmGenInfo.SetSelectedItems(GetSelectedItems());			
			Intent nextActivityIntent = ActivityFactory.GetDefaultInstance().CreateKMAddressesViewWizard(kmGenInfo);
			startActivityForResult(nextActivityIntent, NEXTACTIVITY_ADDRESSESVIEW);
			// Zero animation IDs switch to the next step without a transition.
			overridePendingTransition(0, 0);
		}
	}
	
	/**
	 * Returns true as soon as one item carries a registration; employee-only items carry none, so
	 * a list of only those, or an empty list, returns false.
	 */
	private static boolean HasEditableAddresses(List<RecordedExpenseListItem> selectedItems)
	{
		for(RecordedExpenseListItem item : selectedItems)
		{
			if(item.GetRecorded() != null) return true;
		}
		return false;
	}
	
	public boolean CanContinue()
	{
		// Two or more ticked rows return true; zero or one return false, as does a call before the
		// list view exists.
		return listView != null && listView.getCheckedItemIds().length > 1;
	}
	
    /**
     * Checked IDs equal adapter positions because getItemId returns the position, and
     * onPostExecute filled the adapter in the same order as the full list, so each ID indexes that
     * list directly.
     */
    private List<RecordedExpenseListItem> GetSelectedItems()
    {
    	List<RecordedExpenseListItem> fullItemList = kmGenInfo.GetFullItemList();
    	List<RecordedExpenseListItem> selectedListItems = new ArrayList<RecordedExpenseListItem>();
    	
    	long[] checkedItemIds = listView.getCheckedItemIds();
    	for(int i = 0; i < checkedItemIds.length; i++)
    	{
    		long checkedItemId = checkedItemIds[i];
    		RecordedExpenseListItem selectedItem = fullItemList.get((int)checkedItemId);
    		selectedListItems.add(selectedItem);
    		
    		// Employee items between the first and last selected item are added twice
    		if(selectedItem.getEmployee() != null && i != 0 && i != checkedItemIds.length -1)
    		{
    			// With ticked items employee, A, employee, B, employee, only the middle employee
    			// is appended again as a copy, giving six entries; the first and last ticked items
    			// are never doubled.
    			selectedListItems.add(new RecordedExpenseListItem(selectedItem));
    		}
    	}
    	
    	return selectedListItems; 	
    }
	
	@Override
	public void onBackPressed() 
	{
		GoToPrevious();
	}
	
	/**
	 * The cancel button, back key, back press and a missing employee all end here with
	 * RESULT_CANCELED.
	 */
	private void GoToPrevious() 
	{
	  this.setResult(RESULT_CANCELED);
	  this.finish();
	  overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	  // Returning true consumes the key, so the base class's own back handling does not run as
	  // well.
	  if ((keyCode == KeyEvent.KEYCODE_BACK)) 
	  {
		  GoToPrevious();
	      return true;
	  }
	  return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// A cancel or any other result from a child leaves this wizard open on its current list.
		if(resultCode == RESULT_OK)
		{
			if(requestCode == NEXTACTIVITY_CALCULATERESULT || requestCode == NEXTACTIVITY_ADDRESSESVIEW) // Pass through next activity
			{
				setResult(RESULT_OK);
				finish();
			}
		}
	}


	/************************************************************/
	/*******************   HELPER METHODS  **********************/
	/************************************************************/
	private String GetAlternativeAddressString(Address address)
	{	
		// Builds "<alternative title> from <start> till <end>" for the wizard day. When the
		// address's valid-from, taken through DateTime.getDate, lies before that of currentDate,
		// the start shows 00:00; when its valid-to lies after it, the end shows 23:59. Otherwise
		// the address's own times are formatted.
		StringBuilder infoBuilder = new StringBuilder();
		infoBuilder.append(getString(R.string.alternative_title_single)).append(" ");
		
		Date addressValidFrom = DateTime.getDate(address.getValidFrom());
		Date addressValidTo = DateTime.getDate(address.getValidTo());
		
		DateTime currentDateDay = DateTime.getDate(currentDate);
			
		infoBuilder.append(getString(R.string.from).toLowerCase()).append(" ");
		if(addressValidFrom.before(currentDateDay))
		{
			infoBuilder.append("00:00");
		}
		else
		{
			infoBuilder.append(DateTime.FormatTime(address.getValidFrom()));
		}
		
		infoBuilder.append(" ").append(getString(R.string.till).toLowerCase()).append(" ");
		if(addressValidTo.after(currentDateDay))
		{
			infoBuilder.append("23:59");
		}
		else
		{
			infoBuilder.append(DateTime.FormatTime(address.getValidTo()));
		}
		return infoBuilder.toString();
	}
	
	/******************************************************************************/
	/**********************************  ADAPTERS *********************************/
	/******************************************************************************/
	
	private class OverviewAdapter extends ArrayAdapter<RecordedExpenseListItem>
	{
		private LayoutInflater li;
		
		public OverviewAdapter(Context context, List<RecordedExpenseListItem> objects) 
		{
			// Resource ID 0 is passed because getView inflates its own row layout instead of
			// relying on the base class.
			super(context, 0, objects);
			li = LayoutInflater.from(context);
		}
		
		@Override
		public long getItemId(int position) {
			// Positions double as IDs; together with hasStableIds this makes the list's
			// getCheckedItemIds return row positions.
			return position;
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			RecordedExpenseListItem currentItem = getItem(position);
			// A new row is inflated on every call and convertView is ignored, so no state from
			// another row carries over.
			View rowView = li.inflate(R.layout.generatekmcheckboxitem, null);
	        
	        TextView startTime = (TextView)rowView.findViewById(R.id.startTime);
	        startTime.setText(DateTime.FormatTime(currentItem.GetStartTime()));
	        
	        TextView stopTime = (TextView)rowView.findViewById(R.id.endTime);
	        stopTime.setText(DateTime.FormatTime(currentItem.GetEndTime()));
	        
	        TextView titleLabel = (TextView)rowView.findViewById(R.id.registrationName);
	        titleLabel.setText(currentItem.GetHeaderInfo());
	        
	        TextView standardInfoLabel = (TextView)rowView.findViewById(R.id.standardInfo);
	        standardInfoLabel.setText(currentItem.GetStandardInfo());
	        
	        TextView additionalInfoLabel = (TextView)rowView.findViewById(R.id.additionalInfo);
	        additionalInfoLabel.setText(currentItem.GetAdditionalinfo());
	        
	        TextView multiAddressLabel = (TextView)rowView.findViewById(R.id.multipleAddressesInfo);
	        if(multiAddressLabel != null)
	        {
	        	// An address whose type mnemonic is "ALT" gets its validity window shown.
	        	// Otherwise the label appears only when the item was marked as having more than
	        	// one candidate address, and stays hidden for an item with no address.
	        	boolean isAlternative = currentItem.GetAddress() != null && currentItem.GetAddress().getTypeMnemonic().equals("ALT");
		        if(!currentItem.HasMultipleAddresses() && !isAlternative)
		        {
		        	multiAddressLabel.setVisibility(View.GONE);
		        }
		        else
		        {
		        	multiAddressLabel.setVisibility(View.VISIBLE);
		        	if(isAlternative)
		        	{
		        		multiAddressLabel.setText(GetAlternativeAddressString(currentItem.GetAddress()));
		        	}
		        	else
		        	{
		        		multiAddressLabel.setText(R.string.multiple_addresses_available);
		        	}
		        }
	        }
	        
	        View checkbox = rowView.findViewById(R.id.itemCheckBox);
	        checkbox.setVisibility(View.VISIBLE);
	        
	        // Odd positions (1, 3, 5 and so on) get a light blue background, striping the list.
	        if (position % 2 != 0)
			{
	        	rowView.findViewById(R.id.listitem).setBackgroundColor(ColorHelper.getColor(getContext(), R.color.supportive_light_blue));
			}
	        
	        return rowView;
		}
	}
	
	/******************************************************************************/
	/********************************* BACKGROUND WORKER **************************/
	/******************************************************************************/

	
	private class LoadRegistrationsTask extends AsyncTask<Integer, Integer, Integer>
	{
		/**
		 * Used on the UI thread for the progress dialog and its strings.
		 */
		private Context graphicsContext;
		private ProgressDialog loadingDialog;
		private GeneratedKMCostRegistrationCreateWizardInfo info;
		private ConfigAdapter configAdapter;
		/**
		 * Starts empty and is replaced by LoadRegistrations; onPostExecute reads it again for
		 * default-check setting 2.
		 */
		private List<Recorded> recordedList = new ArrayList<Recorded>();
		
		@Override
		protected Integer doInBackground(Integer... params) 
		{
			// Order matters: the config flags, the registrations and both address lists must be in
			// place before CreateRegistrationItems reads them.
			LoadConfigValues();
			LoadRegistrations();
			LoadConfigAddresses();
			LoadEmployeeAddresses();

			CreateRegistrationItems();
	 
			return null;
		}
		
		/**
		 * Reads the flags and limits used later by CreateRegistrationItems and onPostExecute. The
		 * default-check setting is read with 0 as its fallback, and setting 0 ticks only employee
		 * items in onPostExecute.
		 */
		private void LoadConfigValues()
		{
			info.setShowEmployeeAtStartEnd(configAdapter.getConfigurationValueBoolean("A75"));
			info.setIgnoreOfficeTasks(configAdapter.getConfigurationValueBoolean("A77"));
			// Compared in minutes against the gaps between registrations in
			// CreateRegistrationItems.
			info.setMaxTimeGapAllowed(configAdapter.getConfigurationValueLong("A76"));
			info.setDefaultCheckedSetting(configAdapter.getConfigurationValueInt("A79", 0));
		}
		
		private void LoadRegistrations()
		{
			// Loads the registrations for the employee's contract on the wizard date;
			// CreateRegistrationItems walks them in this list's order.
			recordedList = DistanceCalculatorAdapter.GetRecordedForGeneratingExpense(info.getEmployeeContractID(), info.getDate());
			UpdateAddressesBasedOnRegistrationTime();
		}
		
		private void UpdateAddressesBasedOnRegistrationTime()
		{
			
		}

		private void LoadConfigAddresses()
		{
			List<Address> configAddresses = ConfigAdapter.getConfigAddresses();
			// Kept on the info object; LoadAddresses hands out this same list for resource type 4
			// records.
			info.setConfigAddresses(configAddresses);
		}
		
		private void LoadEmployeeAddresses()
		{
			// Uses the employee ID from the global application context, not the contract ID the
			// registrations were loaded with.
			List<Address> employeeAddresses = EmployeeAdapter.GetEmployeeAddresses(Global.getGlobalApplicationContext().getEmployeeID());
			
			info.setEmployeeAddresses(employeeAddresses);
		}
		
		/**
		 * Returns the first address whose valid-from is at or before the wizard date and whose
		 * valid-to is at or after it; both ends are inclusive through compareTo. If none covers
		 * the date it returns the first address in the list, for example the first of two that
		 * both miss the date, and null for an empty list.
		 */
		private Address GetValidEmployeeAddress()
		{
			List<Address> employeeAddresses = info.getEmployeeAddresses();
			Date currentDate = info.getDate();
			
			for(Address employeeAddress : employeeAddresses)
			{
				int validCompared = currentDate.compareTo(employeeAddress.getValidFrom());
				if(validCompared < 0)
					continue;
				
				int validToCompared = currentDate.compareTo(employeeAddress.getValidTo());
				if(validToCompared > 0)
					continue;
				
				return employeeAddress;
			}
			
			return employeeAddresses.size() > 0 ? employeeAddresses.get(0) : null;
		}
		
		/**
		 * Walks the registrations in order and appends employee items at the start and end when
		 * showEmployeeAtStartEnd is set. It also adds an employee item between two kept
		 * registrations whose gap reaches maxTimeGap, and one item for each registration that
		 * isn't filtered out.
		 */
		private void CreateRegistrationItems()
		{
			boolean showEmployeeAtStartEnd = this.info.ShowEmployeeAtStartEnd();
			long maxTimeGap = this.info.getMaxTimeGapAllowed();
			boolean ignoreOfficeTasks = this.info.IgnoreOfficeTasks();
			
			Address validEmployeeAddress = GetValidEmployeeAddress();
			
			Employee employee = Global.getGlobalApplicationContext().getEmployee();
			Recorded previousRecord = null;
			for(int i = 0; i < recordedList.size(); i++)
			{
				Recorded currentRecord = recordedList.get(i);
				// Runs for index 0 even when that registration is skipped below, so with the flag
				// set the opening employee item appears whenever the list is non-empty; an empty
				// list yields no items at all.
				if(showEmployeeAtStartEnd & i == 0)
				{
					info.AddRegistrationItem(new RecordedExpenseListItem(employee, validEmployeeAddress));
				}
				
				// Resource types 6, -1 and -2 are skipped
				if(currentRecord.getResourcetype_id() != 6 && 
				   currentRecord.getResourcetype_id() != -1 && currentRecord.getResourcetype_id() != -2)
				{
					// The gap check needs a previous kept registration, and with ignoreOfficeTasks
					// set it is also skipped when that registration has type 4. Example: the
					// previous one ends 10:00 and the current one starts 10:45, a 45-minute gap;
					// with maxTimeGap 30 an employee item goes in before the current one, with 60
					// it does not.
					if(showEmployeeAtStartEnd && previousRecord != null && 
					  (!ignoreOfficeTasks || (previousRecord != null && previousRecord.getResourcetype_id() != 4)))
					{
						long timeGapInMS = currentRecord.getRecorded_start().getTime() - previousRecord.getRecorded_end().getTime();
						// Integer division truncates, so a gap of 29 minutes 59 seconds counts as
						// 29, and overlapping registrations give a negative gap that never reaches
						// a positive limit.
						long timeGapInMinutes = timeGapInMS / 60000;
						if(timeGapInMinutes >= maxTimeGap)
						{
							info.AddRegistrationItem(new RecordedExpenseListItem(employee, validEmployeeAddress));
						}
					}
					
					
					// With ignoreOfficeTasks set, type 4 registrations get no item of their own,
					// yet they still become previousRecord below.
					if(!ignoreOfficeTasks || (ignoreOfficeTasks && currentRecord.getResourcetype_id() != 4))
					{
						List<Address> addresses = LoadAddresses(currentRecord);
						Address defaultAddress = CollectionUtils.FirstOrDefault(addresses);
						
						RecordedExpenseListItem recordedListItem = new RecordedExpenseListItem(currentRecord, defaultAddress);
						// The first address becomes the item's default, and more than one address
						// marks the row for the multiple-addresses label in getView.
						boolean hasMultipleAddresses = addresses != null && addresses.size() > 1; 
						recordedListItem.SetHasMultipleAddresses(hasMultipleAddresses);
						info.AddRegistrationItem(recordedListItem);
					}
					
					previousRecord = currentRecord;
				}
			
				// Adds the closing employee item after the last index, even when that last
				// registration was skipped.
				if(showEmployeeAtStartEnd && i == (recordedList.size() - 1))
				{
					info.AddRegistrationItem(new RecordedExpenseListItem(employee, validEmployeeAddress));
				}
			}
		}
		
		private List<Address> LoadAddresses(Recorded currentRecord)
		{		
			int resourceType = currentRecord.getResourcetype_id();
			// Type 4 registrations get the shared config address list itself. Location resource
			// types are looked up by resource ID, and all others through the client of the
			// registration's internal item, each merged into a fresh list.
			if(currentRecord.getResourcetype_id() == 4)
			{
				return info.getConfigAddresses();
			}
			
			List<Address> addresses = new ArrayList<Address>();
			if(ResourceTypeAdapter.IsLocation(resourceType))
			{
				LoadLocationAddressesTo(addresses, currentRecord.getResource_id(), resourceType);
			}
			else
			{
				LoadClientAddressesTo(addresses, currentRecord.getInternalitem_id(), currentRecord.getRecorded_start());
			}
					
			return addresses;
		}
		
		private void LoadLocationAddressesTo(Collection<Address> addresses, int locationID, int managerType)
		{
			List<Address> locationAddresses = new ArrayList<Address>();
			
			if (10 == managerType)
			{
				// For resource type 10 the location ID is first swapped for a room ID from the
				// schedule adapter before the address lookup.
				locationID = LocationScheduleAdapter.getLocationRoomID(locationID, frmGenerateKMRegistrationsWizard.this);
				locationAddresses = LocationAdapter.GetLocationRoomAddress(locationID);
			}
			else
			{
				locationAddresses = LocationAdapter.GetLocationRoomAddress(locationID);
			}
			
			AddressUtils.AddUniqueAddressesInto(locationAddresses, addresses);
		}
		
		private void LoadClientAddressesTo(Collection<Address> addresses, long registrationID, Date registrationDateTimeStart)
		{
			Integer clientID = RecordedAdapter.GetClientID(registrationID);
			// When no client ID is found the list stays empty, and LoadAddresses returns it as is.
			if(clientID != null)
			{
				List<Address> clientAddresses = ClientAdapter.getAllClientAddresses(clientID, info.getDate(), registrationDateTimeStart);
				AddressUtils.AddUniqueAddressesInto(clientAddresses, addresses);
			}
		}
		
		/****************************************************************************/
		/********************************* CONSTRUCTOR ******************************/
		/****************************************************************************/
		
		public LoadRegistrationsTask(Context graphicsContext, GeneratedKMCostRegistrationCreateWizardInfo info)
		{
			this.graphicsContext = graphicsContext;
			this.configAdapter = new ConfigAdapter();
			this.info = info;
		}
		
		/****************************************************************************/
		/******************************** SUPPORT METHODS  **************************/
		/****************************************************************************/
		@Override
		protected void onPreExecute() 
		{
			// Shown on the UI thread before doInBackground starts, and dismissed first in
			// onPostExecute.
			loadingDialog = ProgressDialog.show(graphicsContext, graphicsContext.getString(R.string.process_moment), graphicsContext.getString(R.string.generatekm_gui_loading_registrations));
		}
		
		@Override
		public void onProgressUpdate(Integer... progress) 
		{
		} 
		
		@Override
		protected void onPostExecute(Integer result) 
		{
			loadingDialog.dismiss();
			
			// Clearing first keeps the adapter's rows in step with the full item list, whose
			// positions GetSelectedItems uses as indexes; an empty result then returns with
			// nothing shown or ticked.
			overviewAdapter.clear();
			List<RecordedExpenseListItem> overviewItems = info.GetFullItemList();
			List<Recorded> specialRegistrationTypes = new ArrayList<Recorded>();
			int defaultCheckedSetting = info.getDefaultCheckedSetting();
			
			if(overviewItems.size() == 0)
			{
				return;
			}
			
			for(RecordedExpenseListItem item : overviewItems) 
			{
				overviewAdapter.add(item);
			}
			
			// Setting 2 first collects the type 6 registrations; below, a registration row is
			// ticked when its start or end falls within any of their time spans according to
			// DateTime.FallsBetween.
			if(defaultCheckedSetting == 2)
			{			
				for(Recorded recorded : recordedList)
				{
					if(recorded.getResourcetype_id() == 6)
					{
						specialRegistrationTypes.add(recorded);
					}
				}
			}
			
			// Employee items are always ticked. Registration rows are ticked always for setting 1,
			// by overlap with a type 6 registration for setting 2, and when
			// RecordedAdapter.IsPlanned is true for setting 3; any other setting leaves them
			// unticked.
			for(int i = 0; i < overviewItems.size(); i++)
			{
				RecordedExpenseListItem expenseListItem = overviewItems.get(i);
				Recorded recorded = expenseListItem.GetRecorded();
				
				
				if(recorded == null) // EmployeeAddress as first/last item
				{
					listView.setItemChecked(i, true);					
				}
				else if(defaultCheckedSetting == 1)
				{
					listView.setItemChecked(i, true);
				}
				else if(defaultCheckedSetting == 2)
				{
					for(Recorded specialRecorded : specialRegistrationTypes)
					{
						boolean fallsBetweenSpecialRegistration = 
							DateTime.FallsBetween(recorded.getRecorded_start(), specialRecorded.getRecorded_start(), specialRecorded.getRecorded_end()) ||
							DateTime.FallsBetween(recorded.getRecorded_end(), specialRecorded.getRecorded_start(), specialRecorded.getRecorded_end());
						
						if(fallsBetweenSpecialRegistration)
						{
							listView.setItemChecked(i, true);
							break;
						}
					}
				}
				else if(defaultCheckedSetting == 3 && RecordedAdapter.IsPlanned(recorded))
				{
					listView.setItemChecked(i, true);
				}	
			}
			
			overviewAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
		
		@Override
		protected void onCancelled() 
		{
		}
	}

}
