/*
 * Shows a popup where the signed-in employee writes a message and picks its validity period. For
 * appointment messages it can also link the message to one of the appointments offered in a
 * spinner. onCreate reads the launch extras into fields, fills in default dates and builds the
 * view. When an appointment is referenced, it also starts a background load of that appointment's
 * details. Date-picker callbacks and the appointment spinner rewrite shared fields that
 * sendMessage later copies into a Message. The save button checks date order and the spinner flag
 * before saving, then returns RESULT_OK or RESULT_CANCELED to the caller.
 */
package mch.careware.android.Control;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import mch.careware.android.Adapter.AgendaAdapter;
import mch.careware.android.Adapter.AppointmentAdapter;
import mch.careware.android.Adapter.ClientAdapter;
import mch.careware.android.Adapter.MessageAdapter;
import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.Client;
import mch.careware.android.Classes.Message;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.Date.PeriodUtils;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.SavedInstanceHelper;

/**
 * The activity is its own click and editor-action listener, so onClick and onEditorAction receive
 * events from the date buttons, the save and cancel buttons and the content field.
 */
public class MessagePopup extends Activity implements View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Message kinds passed in the "message_type" extra; sendMessage maps them to request types 1,
     * 2 or 4, and MessagePopupTitle maps them to header strings.
     */
    public final static int TYPE_APPOINTMENT = 1;
    public final static int TYPE_PLANNER = 2;
    public final static int TYPE_MANAGER_TIME = 3;
    public final static int TYPE_MANAGER_COST = 4;
    public final static int TYPE_COWORKER = 5;
    public final static int TYPE_MANAGER = 6;
    private final static int TYPE_NOAPPS = -2;
	/**
	 * Tags kept in currentDatePicker so the shared date listener knows whether the from date or
	 * the to date was picked.
	 */
	private final static int ACTIVITY_EDITDATE_START = 4;
	private final static int ACTIVITY_EDITDATE_END = 5;

    private String receiver = null;
	private String appTitle = null;
	/**
	 * Backing array for the appointment spinner, rebuilt each time LoadAppointmentOptionsTask
	 * finishes.
	 */
	private AppointmentOption[] appointments;
	/**
	 * Set when the spinner shows the "-" placeholder or the no-appointments entry; while true, the
	 * save button reports failure instead of sending.
	 */
	private boolean invalidSpinnerItemSelected = false;
	/**
	 * Copy of message_type when that is positive; updateDates and the date listener use it to
	 * decide how dates are locked or snapped.
	 */
	private int selectedtype = 0;
	
	private int message_type;
	private int receiver_id;
	private String typeMnemonic;
	private boolean isReply;
	/**
	 * Validity period stored on the message; the save button rejects a valid_from that falls after
	 * valid_to.
	 */
	private Date valid_from;
	private Date valid_to;
	private Date appStart;
	private Date appEnd;
	/**
	 * Server appointment id and local internal item id; either one being nonzero puts onCreate
	 * into appointment mode.
	 */
	private int appointment_id;
    private long internalitem_id;
    /**
     * Contract id of the current employee, used to look up the appointments offered in the
     * spinner.
     */
    private int employeeContractID;

    /**
     * Which dialog is open, ACTIVITY_EDITDATE_START or ACTIVITY_EDITDATE_END, or 0 before any has
     * been opened.
     */
    private int currentDatePicker = 0;
    /**
     * Last date shown in or picked from a dialog; the month is zero-based, as in both Calendar and
     * DatePickerDialog, so it passes between them unchanged.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    
    // for keeping up with keyboard
    private EditText inputField;
    private InputMethodManager imm;
    
    private Spinner typeSpinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // When AppWasKilled reports true nothing else is set up, so the fields and views stay
        // empty.
        if (SavedInstanceHelper.AppWasKilled(this,savedInstanceState)){
            return;
        }
        boolean updateAppInfo = false;
        AppSwitchProtectionUtils.Protect(this);
	    // Window features must be requested before setContentView, so this order is required.
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.messagepopup);
	    Global global = (Global)getApplicationContext();
		// Without a signed-in employee the contract id and the sender cannot be filled in, so the
		// popup closes at once.
		if (global == null || global.getEmployee() == null){
			finish();
			return;
		}
		Bundle extras = getIntent().getExtras();
		imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

		if (extras != null) {
			appointment_id=extras.getInt("appointment_id");
            internalitem_id=extras.getLong("internalitem_id");
			message_type=extras.getInt("message_type", 0);
			receiver_id=extras.getInt("receiver_id", 0);
			typeMnemonic=extras.getString("typeMnemonic");
			// isReply is true only for an int extra equal to 1; a missing extra reads as 0.
			isReply=((extras.getInt("isReply",0)==1) ? true : false);
			// No appointment is referenced, so the period comes from the validFrom and validTo
			// extras or from defaults. For example, TYPE_MANAGER_TIME with neither extra gets the
			// start and end of the current week, while other types get today for both dates.
			if (appointment_id==0 && internalitem_id==0){		
				if ((valid_from = (Date) extras.getSerializable("validFrom")) == null){
		        	if (message_type==TYPE_MANAGER_TIME || message_type==TYPE_MANAGER_COST){
			        	valid_from = PeriodUtils.DateUtils.GetWeekStartDate(DateTime.CurrentDate());
		        	}
		        	else{
			        	valid_from = DateTime.CurrentDate();
		        	}
		        }
				if ((valid_to = (Date) extras.getSerializable("validTo")) == null){
		        	if (message_type==TYPE_MANAGER_TIME || message_type==TYPE_MANAGER_COST){
			        	valid_to = PeriodUtils.DateUtils.GetWeekEndDate(valid_from);
		        	}
		        	else{
			        	valid_to = valid_from;
		        	}
		        }
			}
			else{
				// Appointment mode: the period is the single date derived from appStart, and
				// updateAppInfo starts LoadAppointmentInfoTask once the view exists.
				appTitle=extras.getString("appTitle");
				if ((appStart = (Date) extras.getSerializable("appStart")) == null){
					appStart = DateTime.CurrentDate();
				}
				if ((appEnd = (Date) extras.getSerializable("appEnd")) == null){
					appEnd = DateTime.CurrentDate();
				}
				valid_to=valid_from = DateTime.getDate(appStart);
				updateAppInfo=true;
			}
			if (message_type>0) selectedtype=message_type;
			if(extras.getString("receiver")!=null) receiver=extras.getString("receiver");
		}
		else {
			// Without extras, message_type stays 0, so the header is empty and both dates are
			// today.
			valid_to=valid_from=DateTime.CurrentDate();
		}
        employeeContractID = ((Global)getApplicationContext()).getEmployee().getCurrentContract().getID();
        // createView must run before the info task, because that task's onPostExecute writes into
        // these views.
        createView();
        if(updateAppInfo){
            new LoadAppointmentInfoTask().execute();
        }
    }

    /**
     * Wires up the content field and the buttons, then shows the appointment label and spinner
     * only for TYPE_APPOINTMENT and hides them for every other type.
     */
    private void createView(){
        inputField = (EditText) findViewById(R.id.Content);
        inputField.setOnEditorActionListener(this);

        if (message_type==TYPE_APPOINTMENT){
            UpdateAppointmentInfo();
        }
        else{
            findViewById(R.id.textForAppointment).setVisibility(View.GONE);
        }
        MessagePopupTitle(message_type);
        updateDates();
        findViewById(R.id.buttonSave).setOnClickListener(this);
        findViewById(R.id.buttonCancel).setOnClickListener(this);
        if(message_type != TYPE_APPOINTMENT){
            findViewById(R.id.spinnerAppointment).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the time range and title of the linked appointment. A new (non-reply) message also
     * starts loading appointments into the spinner, while a reply keeps the fixed text and hides
     * the spinner.
     */
    private void UpdateAppointmentInfo(){
        findViewById(R.id.textForAppointment).setVisibility(View.VISIBLE);
        TextView textApp=(TextView) findViewById(R.id.textAppointment);
        textApp.setVisibility(View.VISIBLE);
        textApp.setText(appTitle);
        textApp.setText(DateTime.FormatTime(appStart) + " - " + DateTime.FormatTime(appEnd) + " | " + appTitle);
        if(!isReply){
            LoadAppointmentOptions();
        } else {
            findViewById(R.id.spinnerAppointment).setVisibility(View.GONE);
            findViewById(R.id.textAppointment).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-renders both date buttons from valid_from and valid_to and sets which of them can be
     * changed; it runs at creation and again after every picked date.
     */
    private void updateDates(){
    	Button from = (Button) findViewById(R.id.DateFrom);
    	from.setOnClickListener(this);
    	Button to = (Button) findViewById(R.id.DateTo);
    	to.setOnClickListener(this);
    	// Both buttons are locked only for replies, and then only when a type is set, the
    	// appointment label is showing or the type is co-worker.
    	if ((message_type>0 || findViewById(R.id.textForAppointment).getVisibility()!=View.GONE || selectedtype == TYPE_COWORKER) && isReply){
    		from.setEnabled(false);
    		to.setEnabled(false);
    	}
    	else{
    		from.setEnabled(true);
    		// Planner messages cover one day, so valid_to is forced to valid_from and its button
    		// is locked.
    		if(selectedtype!=TYPE_PLANNER) {
    			to.setEnabled(true);
    		}
    		else {
    			valid_to=valid_from;
    			to.setEnabled(false);
    		}
    	}
    	if (valid_from!=null){
        	from.setText(DateTime.FormatPrintValid(valid_from));
        	// A valid_to at or past DateTime.MaxDate counts as open-ended and is shown as "-".
        	if (valid_to.compareTo(DateTime.MaxDate())<0)
        		to.setText(DateTime.FormatPrintValid(valid_to));
        	else
        		to.setText("-");
    	}
    	// Appointment messages take their day from the appointment, so the whole date section is
    	// hidden, overriding the enabling done above.
    	if (message_type==TYPE_APPOINTMENT){
			from.setEnabled(false);
			to.setEnabled(false);
			findViewById(R.id.datePart).setVisibility(View.GONE);
    	}
    }

    public void onClick(View v) {
        switch (v.getId()) {
	        // Opens a date dialog seeded with valid_from and records which date it edits.
	        case R.id.DateFrom: {
		        Calendar cal = Calendar.getInstance();
		        cal.setTime(valid_from);
		        mYear = cal.get(Calendar.YEAR);
		        mMonth = cal.get(Calendar.MONTH);
		        mDay = cal.get(Calendar.DAY_OF_MONTH);
		        currentDatePicker=ACTIVITY_EDITDATE_START;		        			
		        new DatePickerDialog(MessagePopup.this, mDateSetListener, mYear, mMonth, mDay).show();
		        break;
	        }
	        case R.id.DateTo: {
		        Calendar cal = Calendar.getInstance();
		        // An open-ended valid_to equal to MaxDate would seed the dialog far in the future,
		        // so the current date is offered instead.
		        cal.setTime((valid_to.equals(DateTime.MaxDate()) ? DateTime.CurrentDateTime() : valid_to));
		        mYear = cal.get(Calendar.YEAR);
		        mMonth = cal.get(Calendar.MONTH);
		        mDay = cal.get(Calendar.DAY_OF_MONTH);
		        currentDatePicker=ACTIVITY_EDITDATE_END;		        			
		        new DatePickerDialog(MessagePopup.this, mDateSetListener, mYear, mMonth, mDay).show();
		        break;
	        }
	        case R.id.buttonCancel:
	        	PickerPopupResult(RESULT_CANCELED);
	        	break;
	        case R.id.buttonSave:	        	
	        	// Equal dates pass; only a start after the end is rejected, and the popup stays
	        	// open.
	        	if (valid_from.after(valid_to)){
		        	Toast.makeText(this, getString(R.string.message_valid_to_before_end), Toast.LENGTH_LONG).show();
	        		return;
	        	}

	        	// With a placeholder selected, sendMessage is never called and nothing is saved.
	        	// Either failure shows the failure toast and keeps the popup open.
	        	if (!invalidSpinnerItemSelected && sendMessage()) {
		        	PickerPopupResult(RESULT_OK);
	        	}
	        	else{
			        if (message_type==TYPE_APPOINTMENT){
			        	Toast.makeText(this, getString(R.string.communication_message_failed_app), Toast.LENGTH_LONG).show();
			        }
			        else{
			        	Toast.makeText(this, getString(R.string.communication_message_failed), Toast.LENGTH_LONG).show();
			        }
	        	}
	        	break;
        }
    }
    
    /**
     * Returns an empty result Intent carrying the given code and closes the popup.
     */
    private void PickerPopupResult(int result) {
	    Intent i = new Intent();
	    setResult(result, i);
	    finish();
    }
    
    // create message onClick
    private Boolean sendMessage() {
    	// Content that is empty or only whitespace is not saved and counts as a failure.
    	if(inputField.getText().toString().trim().equals("")) {
	        return false;
    	}
        Message message=new Message(this);
		message.setSenderID(((Global)getApplicationContext()).getEmployee().getCurrentContract().getID());
		message.setSender(((Global)getApplicationContext()).getEmployee().getTitle());
		// A receiver is set only for a positive receiver_id; otherwise the message carries no
		// receiver id or name.
		if (receiver_id>0){
			message.setReceiverID(receiver_id);
			message.setReceiver(receiver);
		}
		message.setContent(inputField.getText().toString());
		message.setTypeMnemonic(typeMnemonic);
		// This local variable shadows the field and starts from message_type.
		int selectedtype=message_type;
		// The spinner's option is consulted only when no type was passed in.
		if (message_type==0 && typeSpinner != null && typeSpinner.getSelectedItem() != null){
        	selectedtype = ((MessagePopup.MessagePopupOption) typeSpinner.getSelectedItem()).getType();
        }
        // Appointment details are attached only when an id is known and the type is
        // TYPE_APPOINTMENT; with an id but another type, the message carries no appointment link.
        if (appointment_id > 0 || internalitem_id>0) {
            // if there are appointment for this message, link this message to appointment
            if (selectedtype == TYPE_APPOINTMENT) {
                message.setAppointment_id(appointment_id);
                message.setAppointmentTitle(appTitle);
                message.setAppointmentInternalID(internalitem_id);
                message.setAppointmentStart(appStart);
                message.setAppointmentEnd(appEnd);
            }
        }
        // request type: 1 = planner, 2 = manager, 4 = co-worker
        switch (selectedtype) {
		// Appointment messages are sent as planner requests; any other type value, such as 0,
		// leaves the request type unset here.
		case  TYPE_APPOINTMENT:                  
		case  TYPE_PLANNER:				     
			message.setMessageRequestType(1); break;
		case  TYPE_MANAGER_TIME:
		case  TYPE_MANAGER_COST:				  
		case  TYPE_MANAGER:					     
			message.setMessageRequestType(2); break;
		case  TYPE_COWORKER:
			message.setMessageRequestType(4); break;
		}
		message.setValidFrom(valid_from);
		message.setValidTo(valid_to);
		// The message date is the moment of saving, independent of the validity period.
		message.setDate(DateTime.CurrentDateTime());

		// The result from MessageAdapter decides whether the popup closes with RESULT_OK.
		return MessageAdapter.saveMessage(this, message);
    }
    
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		LocaleUtils.updateLocale(this);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context so that resources resolve in the chosen locale from the start.
		super.attachBaseContext(LocaleUtils.updateLocale(newBase));
	}	
	
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Repeats the employee check from onCreate when state is restored, closing the popup if
        // the employee is gone.
        super.onRestoreInstanceState(savedInstanceState);
        Global global = (Global)getApplicationContext();
    	if (global == null || global.getEmployee() == null){
			finish();
			return;
		}
	}
    
    // Create an anonymous implementation of OnDateSetListener
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		// Stores the picked date into valid_from or valid_to, depending on currentDatePicker. For
		// a start date, planner messages set the end to the same day, and manager types snap to a
		// whole week: valid_from moves to its week start and valid_to to that week's end.
		// updateDates then replaces the button text set here, so the button shows the stored,
		// possibly snapped, date.
		public void onDateSet(DatePicker view, int year, 
		int monthOfYear, int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			// Built from year, month and day only, this gives midnight at the start of the picked
			// day in the default time zone.
			Calendar cal = new GregorianCalendar(mYear, mMonth, mDay);
	        if (currentDatePicker==ACTIVITY_EDITDATE_START){
	        	valid_from = cal.getTime();
	        	switch(selectedtype)
	        	{
	        	case  TYPE_PLANNER:				     
	        		valid_to=valid_from; break;
	        	case  TYPE_MANAGER_TIME:
        		case  TYPE_MANAGER_COST:				  
		        case  TYPE_MANAGER:					     
			        valid_from = PeriodUtils.DateUtils.GetWeekStartDate(valid_from);
			        valid_to=PeriodUtils.DateUtils.GetWeekEndDate(valid_from);
			        break;	        	}
	        	Button from = (Button) findViewById(R.id.DateFrom);
	        	from.setText(DateTime.FormatPrintRegistration(cal.getTime()));
	        }
	        else if (currentDatePicker==ACTIVITY_EDITDATE_END){
	        	// The end date is kept exactly as picked, with no snapping; the order of the two
	        	// dates is checked only on save.
	        	valid_to = cal.getTime();
	        	Button to = (Button) findViewById(R.id.DateTo);
	        	to.setText(DateTime.FormatPrintRegistration(cal.getTime()));
	        }
	        updateDates();
		}
    };
    
    
    /**
     * Sets the header text for a type; -1 shows "-", and any unlisted value, including 0, leaves
     * the header empty.
     */
    public void MessagePopupTitle(int selectedtype) {
    	String title = "";
    	switch (selectedtype)
    	{
    	    case -1:                         title="-"; break;

    	    case TYPE_APPOINTMENT:                  title=getString(R.string.messagetype_appointment); break;
    	    case TYPE_PLANNER:				     title=getString(R.string.messagetype_planner); break;
    	    case TYPE_MANAGER_TIME:				  title=getString(R.string.messagetype_manager); break;
    	    case TYPE_MANAGER_COST:				  title=getString(R.string.messagetype_manager_expense); break;
    	    case TYPE_COWORKER:					     title=getString(R.string.messagetype_employee); break;
    	    case TYPE_MANAGER:					     title=getString(R.string.messagetype_manager_c21); break;
    	}
    	TextView tvtitle=(TextView) findViewById(R.id.Title);
    	tvtitle.setText(title);
    }
    
     // adapter for type spinner
     public class MessagePopupOption {
        private int type;
        private String title;

        /**
         * Besides storing the title, the constructor writes it into the popup header.
         */
        public MessagePopupOption(int type) {
            this.type = type;
             switch (type)
        	 {
        	    case -1:                                    title="-"; break;
        	    case TYPE_APPOINTMENT:                  title=getString(R.string.messagetype_appointment); break;
        	    case TYPE_PLANNER:				     title=getString(R.string.messagetype_planner); break;
         	    case TYPE_MANAGER_TIME:				     title=getString(R.string.messagetype_manager); break;
        	    case TYPE_MANAGER_COST:				     title=getString(R.string.messagetype_manager_expense); break;
        	    case TYPE_COWORKER:					     title=getString(R.string.messagetype_employee); break;
        	    case TYPE_MANAGER:					     title=getString(R.string.messagetype_manager_c21); break;
        	 }
            TextView tvtitle=(TextView) findViewById(R.id.Title);
            tvtitle.setText(title);
        }
        public int getType() {
            return type;
        }
        public String toString() {
            return title;
        }
     }

     /**
      * Loading runs off the UI thread; the spinner is filled in the task's onPostExecute.
      */
     private void LoadAppointmentOptions(){
         new LoadAppointmentOptionsTask().execute();
     }

     /**
      * Spinner item for one appointment: ID holds the internal item id, -1 for the "-" placeholder
      * or -2 for the no-appointments entry, and toString supplies the displayed text.
      */
     public class AppointmentOption {
         private long ID;
         private String title;

         public AppointmentOption(long ID, String title) {
             this.ID = ID;
             this.title = title;
         }

         public long getID() {
             return ID;
         }
         public String toString() {
             return title;
         }
     }

    /**
     * Handle on IME action events.
     */

    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the content field is handled; events from other views return false so default
        // handling continues.
        if (v == inputField) {
            // If triggered by an enter key, this is the event; otherwise, this is
            // triggered by the IME directly with a null event.
            int keyCode = event != null ? event.getKeyCode() : actionId;
            if (keyCode == EditorInfo.IME_ACTION_NEXT || // IME next
                    keyCode == EditorInfo.IME_ACTION_DONE || // IME done
                    keyCode == KeyEvent.KEYCODE_ENTER) { // hardware enter
                if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
                    // on key up, make the IME go away
                    HideSoftInputFromSearchField();
                } else if (event.getAction() == KeyEvent.ACTION_DOWN ||
                        event.getAction() == KeyEvent.ACTION_MULTIPLE) {
                    // key down or repeat: only consume the event
                }
                // Returning true marks all three keys as handled, so down and repeat events are
                // swallowed as well.
                return true;
            }
        }

        return false;
    }
    // hide soft keyboard to be able to see rest of content
    private void HideSoftInputFromSearchField() {
        imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
    }

    /**
     * Builds the appointment choices: the background step queries appointments using valid_from
     * and the contract id, and onPostExecute fills the spinner on the UI thread.
     */
    private class LoadAppointmentOptionsTask extends AsyncTask<Integer, Integer, Integer> {
        private long timeSpan;
        private List<Appointment> aps;
        private List<AppointmentOption> optionsList = new ArrayList<AppointmentOption>();

        protected void onPreExecute (){
            super.onPreExecute();
            Spinner spAppointment = (Spinner) findViewById(R.id.spinnerAppointment);
            spAppointment.setEnabled(true);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // Start time for the execution time logged in onPostExecute.
            timeSpan = new java.util.Date().getTime();
            LogUtils.LogDebug("LoadAppointmentOptionsTask: doInBackground started");
            aps = AgendaAdapter.getMessageAppointments(MessagePopup.this, valid_from, employeeContractID);
            for (Appointment a: aps){
                // Each label is the start time plus the title, and each ID is the internal item id
                // that is later used to reload the appointment.
                optionsList.add(new AppointmentOption(a.getInternalitem_id(), DateTime.FormatTime(a.getAppointment_start()) + " " + a.getTitle()));
            }
            LogUtils.LogDebug("LoadAppointmentOptionsTask: doInBackground finished");
            return null;
        }

        protected void onPostExecute(Integer result){
            LogUtils.LogDebug("LoadAppointmentOptionsTask: OnPostExecute started");
            super.onPostExecute(result);
            TextView textLabel=(TextView) findViewById(R.id.textForAppointment);
            textLabel.setVisibility(View.VISIBLE);

            Spinner spAppointment = (Spinner) findViewById(R.id.spinnerAppointment);
            spAppointment.setEnabled(true);
            int selectedItem=0;
            // One extra slot holds either the "-" placeholder or the no-appointments entry. For
            // example, three appointments give an array of four with "-" at index 0; if the second
            // one matches internalitem_id, c is 3 after storing it and selectedItem becomes 2.
            // With no match, index 0, the placeholder, stays selected.
            appointments = new AppointmentOption[optionsList.size()+1];
            if (optionsList.size() > 0) {
                int c=0;
                appointments[c++] = new AppointmentOption(-1, "-");
                for (AppointmentOption t : optionsList) {
                    appointments[c++] = t;
                    if (t.getID() == internalitem_id) selectedItem = c - 1;
                }
            }
            else{
                // With no appointments, the single entry says so, the spinner is disabled and the
                // flag is set here directly, so saving keeps failing.
                appointments[0] = new AppointmentOption(-2, String.format(getString(R.string.communication_no_appointment), DateTime.FormatPrintValid(valid_from)));
                spAppointment.setEnabled(false);
                invalidSpinnerItemSelected = true;
            }

            ArrayAdapter<AppointmentOption> tp = new ArrayAdapter<MessagePopup.AppointmentOption>(MessagePopup.this,
                    android.R.layout.simple_spinner_item, appointments);
            tp.setDropDownViewResource(R.layout.spinner_dropdown_simple_multiline);
            spAppointment.setPrompt(getString(R.string.communication_pick_appointment));
            spAppointment.setAdapter(tp);
            spAppointment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> myAdapter, View myView, int position, long myLong) {
                    AppointmentOption selectedItem = (AppointmentOption) myAdapter.getItemAtPosition(position);
                    TextView textApp=(TextView) findViewById(R.id.textAppointment);
                    // IDs -1 and -2 are the placeholder entries; choosing any real appointment
                    // clears the flag.
                    invalidSpinnerItemSelected = (selectedItem.getID() == -1 || selectedItem.getID() == -2) ? true : false;
                    // A real choice replaces the linked-appointment fields that sendMessage
                    // copies, including appointment_id and typeMnemonic.
                    if (selectedItem.getID() > 0) {
                        internalitem_id = selectedItem.getID();
                        Appointment app = AppointmentAdapter.getAppointment(MessagePopup.this, internalitem_id);
                        if (app != null) {
                            appTitle = app.getTitle();
                            appStart = app.getAppointment_start();
                            appEnd = app.getAppointment_end();
                            typeMnemonic = "E2P";
                            appointment_id = app.getAppointment_id();
                            textApp.setText(DateTime.FormatTime(appStart)+"- "+ DateTime.FormatTime(appEnd) + " | " + appTitle);
                        }
                        textApp.setVisibility(View.GONE);
                    }
                    else{
                        textApp.setVisibility(View.GONE);

                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // The listener is attached before this call so it can react to the initial selection.
            spAppointment.setSelection(selectedItem);

            LogUtils.LogDebug("LoadAppointmentOptionsTask: OnPostExecute finished, execution time: "
                    + (new java.util.Date().getTime() - timeSpan) + "ms");

        }
    }

    /**
     * Loads the appointment given at launch: the background step resolves the internal id, reads
     * the title and times and appends the client's date of birth. onPostExecute then refreshes the
     * view, and AsyncTask makes the background writes visible on the UI thread.
     */
    private class LoadAppointmentInfoTask extends AsyncTask<Integer, Integer, Integer> {
        private long timeSpan;

        @Override
        protected Integer doInBackground(Integer... params) {
            timeSpan = new java.util.Date().getTime();
            LogUtils.LogDebug("LoadAppointmentInfoTask: doInBackground started");

            // When only the server id is known, the internal id is looked up first, because
            // getAppointment takes the internal id.
            if (internalitem_id == 0 && appointment_id != 0){
                internalitem_id = AppointmentAdapter.GetInternalID(appointment_id,MessagePopup.this);
            }
            Appointment app = AppointmentAdapter.getAppointment(MessagePopup.this, internalitem_id);
            // If no appointment is found, the fields keep the values from the extras.
            if (app != null) {
                appTitle = app.getTitle();
                appStart = app.getAppointment_start();
                appEnd = app.getAppointment_end();
                typeMnemonic = "E2P";
                Integer clientID = AppointmentAdapter.GetClientID(MessagePopup.this,internalitem_id);
                if (clientID != null){
                    Client client = ClientAdapter.getClient(clientID);
                    // The date of birth is appended to the title in parentheses, after a space.
                    if (client != null) appTitle+= (" (" + client.getDateOfBirthValue() + ")");
                }
            }
            LogUtils.LogDebug("LoadAppointmentInfoTask: doInBackground finished");
            return null;
        }

        protected void onPostExecute(Integer result){
            LogUtils.LogDebug("LoadAppointmentInfoTask: OnPostExecute started");
            super.onPostExecute(result);
            // Shows the loaded title and times; for a non-reply message this also starts
            // LoadAppointmentOptionsTask.
            UpdateAppointmentInfo();
            LogUtils.LogDebug("LoadAppointmentInfoTask: OnPostExecute finished, execution time: "
                    + (new java.util.Date().getTime() - timeSpan) + "ms");
        }
    }



}
