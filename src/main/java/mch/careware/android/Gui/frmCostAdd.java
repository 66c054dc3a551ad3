/*
 * Runs a two-step wizard that adds a new recorded expense item or edits a stored one, then returns
 * RESULT_OK or RESULT_CANCELED to the caller. onCreate reads the intent extras, wires the buttons
 * and the team spinner, and DetermineView picks the first step. Without internalItemID the user
 * picks an expense from a radio list for the date. With it, the stored record and its expense are
 * loaded and the wizard opens straight on the registration step. Next moves from the list to
 * either a separate KMAUTO wizard activity, whose OK result is passed on, or to the KM, NUM or CUR
 * entry fields, which are validated, copied into rec and saved. The steps share currentview, rec,
 * currentExpense and expenseID, so each step relies on the one before it having set them.
 */
package mch.careware.android.Gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mch.careware.android.Adapter.ConfigAdapter;
import mch.careware.android.Adapter.ExpenseAdapter;
import mch.careware.android.Adapter.TeamAdapter;
import mch.careware.android.Classes.Expense;
import mch.careware.android.Classes.RecordedExpenseItem;
import mch.careware.android.Classes.Team;
import mch.careware.android.Control.RegistrationRemarkPopup;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.StatusBarUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.loginCareware;

public class frmCostAdd extends Activity implements View.OnClickListener{
	private DecimalFormat decFormat;
	private Long internalItemID;
	private TextView titleView;
	private Spinner spinTeams;
	private Button cancel;
	private ImageButton buttonCalculate;
	private Button next;
	private EditText numValue;
	private TextView numValueField;
	private boolean isDistanceKMEnabled;
	
	private EditText kmLicense;
	private EditText kmBegin;
	private EditText kmEnd;
	private EditText kmValue;
	//views
	private View expenseView;
	private View registrationView;
	private View kmView;
	private View numView;
	private View curView;
	private Button remarkButton;
	private EditText curValue;
	
	/**
	 * Holds ACTION_CHOOSERESOURCE or ACTION_CHOOSETIMES, and nextStep and prevStep switch on it to
	 * decide what Next and Cancel do.
	 */
	private int currentview=ACTION_CHOOSERESOURCE;
	private static final int ACTION_CHOOSERESOURCE=4,ACTION_CHOOSETIMES=9;
	/**
	 * Request code for the generated KM wizard; onActivityResult uses it to tell that result apart
	 * from the remark popup's.
	 */
	private static final int NEXTACTION_ADDKMCOSTREGISTRATION=10;
	private Date date;
	private Expense currentExpense;
	/**
	 * Filled by showExpense in the same order as the radio buttons, so a radio index from
	 * getSelectedItem is also an index into this list.
	 */
	private List<Expense> expenseOptions=new ArrayList<Expense>();
	/**
	 * The record being built or edited; it is created in nextStep for a new item and loaded in
	 * DetermineView for an existing one.
	 */
	private RecordedExpenseItem rec;
	private int expenseID;
	private List<Team> teams;
	private MessageCountTracker messageCountTracker;
	
	/**
	 * Request code for the remark popup, matched in onActivityResult.
	 */
	private static final int ACTIVITY_EDITREMARK=3;
	//Messages to user
	public class ToastRunnable implements Runnable {
	    /**
	     * Carries the message and context into run, so the toast can be posted through
	     * runOnUiThread.
	     */
	    private String text;
	    private Context context;
	    public ToastRunnable(String str, Context con) {
	        text = str;
	        context = con;
	    }

	    @Override
	    public void run(){
	        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
	        toast.show();
	    }
	}
	@Override
	 public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);	 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    // When the helper reports the process was killed, onCreate stops here, before any view or
	    // field is set up.
	    if (SavedInstanceHelper.AppWasKilled(this, savedInstanceState))
	    	return;
		setContentView(R.layout.frmcostadd);
		AppSwitchProtectionUtils.Protect(this);
		StatusBarUtils.EnsureStatusBarColor(this);
		Global globals=(Global)getApplicationContext();
		// Without a logged-in employee, LoadTeams would fail on getEmployee, so the activity ends
		// right away.
		if (globals==null||globals.getEmployee()==null){
		    finish();
			return;
		}
		CreateFormats();
		this.isDistanceKMEnabled = IsDistanceKMEnabled(); 
		EnableMessageCountTracker(true);
		
		// Views must be looked up before createView and DetermineView use them, and the bundle
		// must be read before DetermineView checks internalItemID and date.
		LoadViews();
	    LoadSuppliedBundle();
		createView();		
		DetermineView();
	}
	private void CreateFormats() {
		// Formats currency values with two decimals, rounding half up, so 7.5 becomes "7.50" and
		// 0.125 becomes "0.13".
		decFormat = new DecimalFormat("#0.00");
		decFormat.setRoundingMode(RoundingMode.HALF_UP);
	}
	private void EnableMessageCountTracker(boolean enableNotifications){
		// The lifecycle callbacks all go through this method. The tracker is created lazily on the
		// first enable and then only started or stopped.
		synchronized(this){
			if (enableNotifications){
				if (messageCountTracker==null)
					messageCountTracker=new MessageCountTracker(this);
				messageCountTracker.Start();
			}else if (messageCountTracker!=null)
				messageCountTracker.Stop();
		}
	}
	private void LoadSuppliedBundle() {
		Bundle bundle=getIntent().getExtras();
		// With no extras, date and internalItemID stay null and expenseID stays 0.
		if (bundle!=null) {
			date=(Date)bundle.getSerializable("date");
			if (date==null)
				date=DateTime.CurrentDate();
			internalItemID=(Long)bundle.getSerializable("internalItemID");
			// This value can be replaced later: DetermineView takes it from the stored record, and
			// nextStep takes it from the chosen option.
			expenseID = bundle.getInt("expense_id", 0);
		}
	}
	private void LoadViews() {
		expenseView=findViewById(R.id.addChooseResource);
		registrationView=findViewById(R.id.addChooseTimes);
		kmView=findViewById(R.id.kmRegistration);
		numView=findViewById(R.id.numRegistration);
		curView=findViewById(R.id.curRegistration);
		
		titleView=(TextView)findViewById(R.id.textAddTitle);
		spinTeams=(Spinner)findViewById(R.id.spinnerTeam);
		remarkButton=(Button)findViewById(R.id.buttonRemarkText);
		cancel=(Button)findViewById(R.id.buttonAddCancel);
		next=(Button)findViewById(R.id.buttonAddNext);
		numValue=(EditText)findViewById(R.id.numText);
		numValueField=(TextView)findViewById(R.id.numTextField);
		curValue=(EditText)findViewById(R.id.curText);
		
		kmLicense=(EditText)findViewById(R.id.licenseplateText);
		kmBegin=(EditText)findViewById(R.id.kmBeginText);
		kmEnd=(EditText)findViewById(R.id.kmEndText);
		kmValue=(EditText)findViewById(R.id.kmTotalText);
		buttonCalculate=(ImageButton)findViewById(R.id.buttonCalculate);
	}

	private void createView() {
		cancel.setOnClickListener(this);
		next.setOnClickListener(this);
		LoadTeams();
		remarkButton.setOnClickListener(this);
		buttonCalculate.setOnClickListener(this);
	}
	
	private void DetermineView() {
		if (internalItemID==null)
			showExpense(true);
		else{
			// Edit mode: the stored record is looked up by its internal ID, and an unknown ID
			// cancels the wizard.
			rec=ExpenseAdapter.getRecordedExpense(this, internalItemID);
			if (rec==null) {
				FinishWithResult(RESULT_CANCELED);
				return;
			}
			try{
				// Any exception leaves currentExpense null, which the check below turns into a
				// cancelled result.
				currentExpense=ExpenseAdapter.getExpense(rec.getExpenseID());
			}catch(Exception ex){}
			
			if (currentExpense==null) {
				FinishWithResult(RESULT_CANCELED);
				return;
			}
			expenseID=rec.getExpenseID();
			showRegistration();
		}
	}
	private static boolean IsDistanceKMEnabled() {
		ConfigAdapter cfgAdapter = new ConfigAdapter();
		// True only when configuration C105 exists and its boolean value is true.
		return cfgAdapter.HasConfiguration("C105") && cfgAdapter.getConfigurationValueBoolean("C105");
	}
	private void LoadTeams(){
		int teamID=((Global)getApplicationContext()).getEmployee().getCurrentContract().getCurrentTeamID();
		int contractID=((Global)getApplicationContext()).getEmployee().getCurrentContract().getUserID();
		// The current team is always first, so the spinner's default selection at index 0 is the
		// employee's current team.
		teams=new ArrayList<Team>(2);
		teams.add(TeamAdapter.GetTeam(getApplicationContext(), teamID));
		// Adds the other teams for the contract, with the current team ID passed in the exclusion
		// array.
		teams.addAll(TeamAdapter.GetTeams(getApplicationContext(), contractID,"2T",new int[]{teamID}));
		final ArrayAdapter<Team> adapter=new ArrayAdapter<Team>(this, android.R.layout.simple_spinner_item, teams);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinTeams.setAdapter(adapter);
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()){
			case R.id.buttonAddNext:
				nextStep();
				break;
			case R.id.buttonAddCancel:
				prevStep();
				break;
			case R.id.buttonRemarkText:
				 Intent i = new Intent(this, RegistrationRemarkPopup.class);
   				 // Opens the remark popup with the record's current remark; the edited text comes
   				 // back through onActivityResult under ACTIVITY_EDITREMARK.
   				 i.putExtra("remark", rec.getRemark());
				startActivityForResult(i,ACTIVITY_EDITREMARK);
				 break;
			case R.id.buttonCalculate:
				CalcKM();
			default:
				break;
		}
	}

	private void nextStep() {		
		switch(currentview){
			case ACTION_CHOOSERESOURCE:
				RadioGroup radioGroup=(RadioGroup)findViewById(R.id.radioGroupAddChooseResource);
				// Returns -1 when no radio button is checked, so Next does nothing but show a
				// hint.
				int selected=getSelectedItem(radioGroup);
				if (selected==-1){
					Toast.makeText(this, R.string.nothing_selected_single, Toast.LENGTH_SHORT).show();
					return;
				}
				expenseID =expenseOptions.get(selected).getID();
				try{
					// If the chosen expense cannot be loaded, the whole wizard is cancelled rather
					// than showing empty fields.
					currentExpense=ExpenseAdapter.getExpense(expenseID, this);
				}catch(Exception ex){
					currentExpense=null;
				}
				if (currentExpense==null) {
					FinishWithResult(RESULT_CANCELED);
					return;
				}
				// A fresh record gets the expense ID and type here; the type decides both which
				// wizard follows and which checks prepareSave runs.
				rec=new RecordedExpenseItem(this);
				rec.setExpenseID(expenseID);
				rec.setType(currentExpense.getType());
				StartRecordedExpenseWizardView(rec);
				break;
			case ACTION_CHOOSETIMES:
				// The wizard only finishes when validation and the save both succeed; otherwise it
				// stays on the registration step with the toast that explains why.
				if (prepareSave())
					FinishWithResult(RESULT_OK);
				break;
		}		
	}
	
	private void StartRecordedExpenseWizardView(RecordedExpenseItem rec) {
		// KMAUTO is matched ignoring case and goes to a separate activity; every other type stays
		// in this activity.
		if (rec.getType().equalsIgnoreCase("KMAUTO"))
			StartAddGenerateKMRegistrationWizard(currentExpense);
		else
			showRegistration();
	}
	private void StartAddGenerateKMRegistrationWizard(Expense expense) {		
		int contractID = Global.getGlobalApplicationContext().getEmployeeContractID();
		// The contract ID, date and expense are handed to the generated KM wizard built by
		// ActivityFactory.
		Intent intent = ActivityFactory.GetDefaultInstance().CostAddGeneratedKMWizard(contractID, date, expense);
		startActivityForResult(intent, NEXTACTION_ADDKMCOSTREGISTRATION);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Non-OK results are ignored, so a cancelled remark popup leaves the remark unchanged and
		// a cancelled KM wizard leaves this activity on the list step.
		if (resultCode!=RESULT_OK)
			return;
		Bundle bundle=null;
		if (data!=null)
			bundle=data.getExtras();
		super.onActivityResult(requestCode, resultCode, data);
		  switch (requestCode) {
		    case ACTIVITY_EDITREMARK:
		    	String remarkValue=bundle.getString("remark");	 
				rec.setRemark(remarkValue);
				remarkButton.setText(remarkValue);
		     	break;
		    case NEXTACTION_ADDKMCOSTREGISTRATION: {//after saving a generated kmregistration add popup, continue popup like choosetimes        	
        		// Forwards the KM wizard's result intent unchanged to this activity's caller and
        		// closes, so the caller sees the save as if it came from here.
        		setResult(resultCode, data);
        		finish();
		    }
		     break;
		  }		  
	}
	private int getSelectedItem(RadioGroup radioGroup){
		// Compares each child's ID with the checked ID and returns the child's position, or -1
		// when none matches or nothing is checked.
		for (int i=0;i<radioGroup.getChildCount();i++)
			if (radioGroup.getChildAt(i).getId()==radioGroup.getCheckedRadioButtonId())
				return i;
		return -1;
	}
	private void prevStep(){
		switch(currentview){
			case ACTION_CHOOSERESOURCE:
				FinishWithResult(RESULT_CANCELED);
				break;
			case ACTION_CHOOSETIMES:
				// When editing, there is no list step to return to, so going back cancels. A new
				// item instead goes back to the list and keeps the options already built.
				if (internalItemID!=null)
					FinishWithResult(RESULT_CANCELED);
				else
					showExpense(false);
				break;
		}
	}
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    // Back is consumed and routed through prevStep so it follows the wizard steps instead of
	    // closing the activity outright.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        prevStep();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}	
	private void showExpense(Boolean refreshList) {
		currentview=ACTION_CHOOSERESOURCE;
		registrationView.setVisibility(View.GONE);
		expenseView.setVisibility(View.VISIBLE);
		titleView.setText(getString(R.string.add_subheader_choose_expense));
		
		// Only the first call rebuilds the options. Going back from registration passes false, so
		// the list and the checked radio stay as they were.
		if (refreshList){
			expenseOptions = ExpenseAdapter.getExpenseList(this, date);
			if (!isDistanceKMEnabled)
				RemoveKMAUTOExpensesFrom(expenseOptions);
			RadioGroup radiogroup=(RadioGroup)findViewById(R.id.radioGroupAddChooseResource);
			radiogroup.removeAllViews();
			for(int i=0;i<expenseOptions.size();i++){
				RadioButton radio = new RadioButton(this);
				final Expense expense = expenseOptions.get(i);
				// Each label is the mnemonic and name joined by " | ", added at index i to keep
				// the list and radio order aligned.
				radio.setText(expense.getMnemonic() + " | " + expense.getName());
				radio.setTextColor(Color.BLACK);
				radiogroup.addView(radio,i);
			}
		}
		next.setText(R.string.nav_continue);
	}
	private static void RemoveKMAUTOExpensesFrom(List<Expense> expenseOptions) {
		// After a removal, i-- makes the loop check the item that moved into the freed slot. For
		// example, [KMAUTO with config 5, B] removes the first item, i goes back to -1 and then 0,
		// and B is checked next. A KMAUTO expense whose config value is 0 is kept.
		for (int i = 0; expenseOptions != null && i < expenseOptions.size(); i++){
			Expense expense = expenseOptions.get(i);
			if (expense.getType().equalsIgnoreCase("KMAUTO") && expense.getConfigValue() != 0){
				expenseOptions.remove(i);
				i--;
			}
		}
	}
	private void showRegistration() {
		currentview=ACTION_CHOOSETIMES;
		titleView.setText(getString(R.string.add_subheader_registration));
		registrationView.setVisibility(View.VISIBLE);
		expenseView.setVisibility(View.GONE);
		
		// Only the field group for the expense type is shown; these type checks are
		// case-sensitive, unlike the KMAUTO check.
		kmView.setVisibility(currentExpense.getType().equals("KM")?View.VISIBLE:View.GONE);
		numView.setVisibility(currentExpense.getType().equals("NUM")?View.VISIBLE:View.GONE);
		curView.setVisibility(currentExpense.getType().equals("CUR")?View.VISIBLE:View.GONE);		
		if (currentExpense.getType().equals("KM")){
			if(internalItemID!=null){
				kmLicense.setText(rec.getLicensePlate());
				// A stored start or end of -1 or less is shown as an empty field rather than as
				// the number.
				kmBegin.setText(rec.getKmStart()>-1?Integer.toString(rec.getKmStart()):"");
				kmEnd.setText(rec.getKmEnd()>-1?Integer.toString(rec.getKmEnd()):"");
				kmValue.setText(Integer.toString((int)rec.getRecordedValue()));
			} else {
				// A new KM entry is prefilled with the licence plate stored in local config for
				// the employee's number, or with nothing when none is stored.
				String licensePlate = ConfigAdapter.getLocalConfig(Global.getGlobalApplicationContext().getEmployee().getNumber(), "licenseplate");
				licensePlate =StringUtils.IsNullOrWhiteSpace(licensePlate) ? "": licensePlate;
				kmLicense.setText(licensePlate);
				kmBegin.setText("");
				kmEnd.setText("");
				kmValue.setText("");
			}
		}
		else if (currentExpense.getType().equals("NUM")){
			// An empty NUM record whose range maximum is 1 is prefilled with "1". For example,
			// with rangeMax 1 and a recorded value of 0, both fields show "1", and below the
			// read-only TextView replaces the EditText.
			if (rec.getRecordedValue()==0){
				if (currentExpense.getRangeMax()==1){
					numValue.setText("1");
					numValueField.setText("1");
				}
			}else{
				numValue.setText(Integer.toString((int)rec.getRecordedValue()));
				numValueField.setText(Integer.toString((int)rec.getRecordedValue()));
			}
			if (numValue.getText().toString().equals("1") && currentExpense.getRangeMax()==1){
				numValueField.setVisibility(View.VISIBLE);
				numValue.setVisibility(View.GONE);
			}else{
				numValueField.setVisibility(View.GONE);
				numValue.setVisibility(View.VISIBLE);
			}
		}
		else if (currentExpense.getType().equals("CUR")){
			// An existing amount wins over the expense default; a default of 0 or less leaves the
			// field as it was.
			if (rec.getRecordedValue()>0){
				curValue.setText(decFormat.format(rec.getRecordedValue()));
			}else{
				if (currentExpense.getDefaultValue()>0)
					curValue.setText(decFormat.format(currentExpense.getDefaultValue()));
			}
		}
		// "-" is treated as no remark, so the button keeps its own text.
		if (rec!=null && rec.getRemark()!=null && !rec.getRemark().equals("-"))
			remarkButton.setText(rec.getRemark());
		
		next.setText(R.string.nav_finish);
		
		//optional fields
		showOptionalFields();
		
	}
	/**
	 * Appends " *" to each field label whose expense config value is not 1.
	 */
	private void showOptionalFields() {
		TextView kmbegin = (TextView)findViewById(R.id.kmBeginTitle);
		TextView kmend = (TextView)findViewById(R.id.kmEndTitle);
		TextView licenseplate = (TextView)findViewById(R.id.licensePlateTitle);
		TextView remark = (TextView)findViewById(R.id.textRemarkShort);
		
		if (currentExpense.getConfigKMBegin()==1)
			kmbegin.setText(getString(R.string.km_registration_start));
		else			
			kmbegin.setText(getString(R.string.km_registration_start)+" *");
		
		if (currentExpense.getConfigKMEnd()==1)
			kmend.setText(getString(R.string.km_registration_end));
		else			
			kmend.setText(getString(R.string.km_registration_end)+" *");
		
		if (currentExpense.getConfigLicensePlate()==1)
			licenseplate.setText(getString(R.string.km_registration_license));
		else			
			licenseplate.setText(getString(R.string.km_registration_license)+" *");
		
		if (currentExpense.getConfigRemark()==1)
			remark.setText(getString(R.string.registration_remark_normal));
		else			
			remark.setText(getString(R.string.registration_remark_normal)+" *");
		
	}
	private Boolean prepareSave() {
		// Only KM, NUM and CUR records are checked; any other type goes straight to setting the
		// date and saving.
		if (rec.getType().equals("KM")){
			if (!checkKM())
				return false;
		}else if (rec.getType().equals("NUM")){
			if (!checkNum())
				return false;
		}else if (rec.getType().equals("CUR")){
			if (!checkCur())
				return false;
		}
		
			
		rec.setDate(date);
		// Falls back to the wizard's expenseID when the record has none.
		if (rec.getExpenseID()==0)
			rec.setExpenseID(expenseID);
		
		// The step succeeds only when ExpenseAdapter reports the save worked.
		return ExpenseAdapter.saveExpense(rec, this);
	}

	private Boolean checkKM(){
		
		//check all values, set correct values for the rec, and return true, or return false with an error
		if (currentExpense.getConfigKMBegin()==1 && kmBegin.getText().toString().trim().equals("")){
			showToast(getString(R.string.expense_save_failed_value_km_begin));
			return false;
		}
		if (currentExpense.getConfigKMEnd()==1 && kmEnd.getText().toString().trim().equals("")){
			showToast(getString(R.string.expense_save_failed_value_km_end));
			return false;
		}
		if (currentExpense.getConfigLicensePlate()==1 && kmLicense.getText().toString().trim().equals("")){
			showToast(getString(R.string.expense_save_failed_value_licenseplate));
			return false;
		}
		String remarkValue = remarkButton.getText().toString();
		// The remark button shows "-" when there is no remark, so "-" counts as an empty remark
		// here.
		remarkValue = remarkValue.equals("-")?"":remarkValue;
		if (currentExpense.getConfigRemark()==1 && remarkValue.equals("")){
			showToast(getString(R.string.expense_save_failed_value_remark));
			return false;
		}
		
		if (!kmLicense.getText().toString().trim().equals(""))
			rec.setLicensePlate(kmLicense.getText().toString().trim());
		try {
			// A start or end that is not a number makes this method return false before the total
			// is checked.
			if (!kmBegin.getText().toString().trim().equals(""))
				rec.setKmStart(Integer.parseInt(kmBegin.getText().toString().trim()));
		
			if (!kmEnd.getText().toString().trim().equals(""))
				rec.setKmEnd(Integer.parseInt(kmEnd.getText().toString().trim()));
		} catch (Exception e) {
			return false;
		}
		// The team comes from the spinner's selection, which is the current team by default.
		Team t =(Team) spinTeams.getSelectedItem();
		rec.setTeamID(t.getID());

		// CalcKM sets or checks the total, so the parse below only runs on a value that has
		// already passed the range check.
		if (!CalcKM()) 
			return false;
		else
		{
			double num = Integer.parseInt((kmValue.getText().toString()));
			rec.setRecordedValue(num);			
		}
			
		rec.setExpenseID(expenseID);
		rec.setRemark(remarkButton.getText().toString());
		return true;
	}
	private Boolean CalcKM() {
		//first calculate the KM, then check all values, then return boolean
		if (!kmBegin.getText().toString().trim().equals("") && !kmEnd.getText().toString().trim().equals("")){
			try{
				int begin =Integer.parseInt(kmBegin.getText().toString());
				int end = Integer.parseInt(kmEnd.getText().toString());
				int diff = end-begin;
				// A zero or negative distance, such as end 1200 after start 1250, is handled like
				// a parse error and shows the calculate message.
				if (diff<=0)
					throw new Exception();
				kmValue.setText(Integer.toString(diff));
			}catch(Exception ex){
				showToast(getString(R.string.expense_save_failed_value_km_calculate));
				return false;
			}
			
		}
		if (kmValue.getText().toString().trim().equals("")) {
			showToast(getString(R.string.expense_save_failed_value_km_total));
			return false;
		}
		else
		{
			double num = Integer.parseInt(kmValue.getText().toString());
			// The total must lie within the expense's rangeMin and rangeMax, both inclusive; the
			// limit shown in the message is cut to a whole number.
			if (num>currentExpense.getRangeMax()){
				showToast(String.format(getString(R.string.expense_save_failed_value_maximum),Integer.toString((int)currentExpense.getRangeMax())));
				return false;
			}
			else if (num<currentExpense.getRangeMin()){
				showToast(String.format(getString(R.string.expense_save_failed_value_minimum),Integer.toString((int)currentExpense.getRangeMin())));
				return false;
			}
		}
		return true;
		
	}
	private Boolean checkNum(){
		
		//check all values, set correct values for the rec, and return true, or return false with an error
		if (StringUtils.IsNullOrEmpty(numValue.getText())){
			showToast(getString(R.string.expense_save_failed_value_number));
			return false;}
		else
		{
			// The count is parsed as an integer, so "2.5" is not accepted, and then checked
			// against the inclusive range.
			double num = Integer.parseInt(numValue.getText().toString());
			if (num>currentExpense.getRangeMax()){
				showToast(String.format(getString(R.string.expense_save_failed_value_maximum),Integer.toString((int)currentExpense.getRangeMax())));
				return false;
			}
			else if (num<currentExpense.getRangeMin()){
				showToast(String.format(getString(R.string.expense_save_failed_value_minimum),Integer.toString((int)currentExpense.getRangeMin())));
				return false;
			}
			else{
				Team t =(Team) spinTeams.getSelectedItem();
				rec.setTeamID(t.getID());
				rec.setRecordedValue(num);
			}
		}
		rec.setExpenseID(expenseID);
		rec.setRemark(remarkButton.getText().toString());
		return true;
	}
	private Boolean checkCur(){
		
		//check all values, set correct values for the rec, and return true, or return false with an error
		if (StringUtils.IsNullOrEmpty(curValue.getText())){
			showToast(getString(R.string.expense_save_failed_value_currency));
			return false;}
		else
		{
			// A comma is turned into a dot before parsing, so "12,50" is read as 12.5, matching
			// text written by decFormat in locales that use a comma.
			double num = Double.parseDouble(curValue.getText().toString().replace(',', '.'));
			if (num>currentExpense.getRangeMax()){
				// Limits in the message use decFormat, so a maximum of 100 shows as "100.00" with
				// the locale's separator.
				showToast(String.format(getString(R.string.expense_save_failed_value_maximum),decFormat.format(currentExpense.getRangeMax())));
				return false;
			}
			else if (num<currentExpense.getRangeMin()){
				showToast(String.format(getString(R.string.expense_save_failed_value_minimum),decFormat.format(currentExpense.getRangeMin())));
				return false;
			}
			else{
				Team t =(Team) spinTeams.getSelectedItem();
				rec.setTeamID(t.getID());
				rec.setRecordedValue(num);
			}		
		}
		rec.setExpenseID(expenseID);
		rec.setRemark(remarkButton.getText().toString());
		return true;
	}
	
	//shows a message to the user via ToastRunnable on the UI thread, also when called from a background thread
	private void showToast(String message)
	{
	    runOnUiThread(new ToastRunnable(message, this));
	    
	}

	@Override
	public void  onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		// Applies the app's locale again after a configuration change, so later resource lookups
		// stay in the chosen language.
		LocaleUtils.updateLocale(this);
		
	}
	@Override
	protected void attachBaseContext(Context baseContext){
		// Wraps the base context with the app's locale before any resources are loaded.
		super.attachBaseContext(LocaleUtils.updateLocale(baseContext));
	}
	@Override
	protected void onResume() {
		// Restarts the tracker each time the activity returns to the foreground, to match the stop
		// in onPause.
		EnableMessageCountTracker(true);
		LocaleUtils.updateLocale(this);
		super.onResume();
	}
	@Override
	protected void onPause() {
		try{
		// Exceptions while stopping the tracker are swallowed, so the super call always runs.
		EnableMessageCountTracker(false);}
		catch(Exception ex){}
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		try{
		EnableMessageCountTracker(false);
		}
		catch(Exception ex){}
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		try{
		EnableMessageCountTracker(false);}
		catch(Exception ex){}
		super.onDestroy();
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// When Global reports it was restored, the login screen is started with CLEAR_TOP and the
		// loggedout extra. In every case this activity then ends as cancelled instead of restoring
		// its wizard state.
		if (((Global)getApplicationContext()).isRestored()){
			((Global)getApplicationContext()).setRestored(true);
			Intent intent = new Intent(this,loginCareware.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("loggedout", true);
			startActivity(intent);
		}
		FinishWithResult(RESULT_CANCELED);
	}
	private void FinishWithResult(int result) {
		// The result intent carries no extras; callers only get the result code.
		Intent resultIntent = new Intent();	
		setResult(result, resultIntent);
		finish();
	}
	
	
}
