/*
 * Shows the signed-in employee's roster in three switchable views: a period grid, a single week
 * and a six-month list. A click or menu action moves the relevant date field, shows a progress
 * dialog and starts a worker thread on this activity's run(), which dispatches on current_action
 * to the updatePeriod, updateWeek or updateList retrievals. The worker sends progress codes 1 to 4
 * and a final code 0 to a DataHandler bound to the UI thread. On code 0 the handler clears
 * isUpdating, closes the dialog and calls updateUI. The isUpdating flag lets only one load run at
 * a time, and handler and current_action must be set before each thread starts.
 */
package mch.careware.android.Gui;

import android.app.DatePickerDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import mch.careware.android.Adapter.ConfigAdapter;
import mch.careware.android.Adapter.ListAdapter.EmployeeRosterAdapter;
import mch.careware.android.Classes.EmployeeRoster;
import mch.careware.android.Classes.EmployeeRosterPeriodItem;
import mch.careware.android.Classes.ScheduleWeekView;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.Date.PeriodUtils;
import mch.careware.android.Utils.HelpLineIntegrationHelper;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.MenuButtonHelper;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.StatusBarUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.WCF.CommunicationOfflineException;
import mch.careware.android.gridMenu;

public class frmSchedule extends ListActivity implements Runnable, View.OnClickListener {
	protected static final int PICK_DATE = 1;

	// view types
	private static final int VIEW_PERIOD = 1;
	/**
	 * View codes kept in view_type; it starts at VIEW_PERIOD, and HideShowPanels shows only the
	 * panel whose code matches.
	 */
	private static final int VIEW_WEEK = 2;
	private static final int VIEW_LIST = 3;

	/**
	 * Values for current_action, read by run() on the worker thread and by DataHandler when the
	 * load completes.
	 */
	private static final int ACTION_GETDATA = 0;
	private static final int ACTION_GETWEEK = 11;
	private static final int ACTION_GETPERIOD = 12;

	// results of a data load
	private static final int DATA_SUCCESS = 1;
	/**
	 * Besides marking load results in data_result, these values double as the handler's message
	 * codes 1 and 2 for the connecting and period-progress texts.
	 */
	private static final int DATA_FAILED = 2;

	// messages
	public String message;
	private int current_action;
	private int data_result;
	/**
	 * A new dialog is made on every ShowProcess call, and each DataHandler keeps the one current
	 * when it was built.
	 */
	private ProgressDialog pd;
	private Handler handler;
	private int view_type = VIEW_PERIOD;

	// variables
	private ScheduleWeekView weekView;
	private EmployeeRosterAdapter rosterAdapter;

	/**
	 * currentDate drives the calendar rectangle and the date picker; periodDate starts at this
	 * week's start and weekDate at today, and a picked date sets all three.
	 */
	private Date currentDate = DateTime.Today();
	private Date periodDate = (PeriodUtils.DateUtils.GetWeekStartDate(DateTime
			.CurrentDate()));
	private Date weekDate = (DateTime.CurrentDate());

	private List<EmployeeRoster> weekRosters = new ArrayList<EmployeeRoster>();

	// A ListActivity also has a list view object you can access with
	// getListView()
	private List<EmployeeRoster> listRosters = new ArrayList<EmployeeRoster>();
	private List<EmployeeRosterPeriodItem> periodRosters = new ArrayList<EmployeeRosterPeriodItem>();

	/**
	 * Id of the employee's current contract, passed to every roster retrieval and to the message
	 * count lookup.
	 */
	private int employeecontract_id = 0;

	/**
	 * True from the start of a load until DataHandler gets the code-0 completion message;
	 * navigation clicks and picked dates are ignored while it is set.
	 */
	private Boolean isUpdating = false;

	private int mYear;
	private int mMonth;
	private int mDay;
	/**
	 * Created once and reused; started on create and resume, stopped on pause, stop and destroy.
	 */
	private MessageCountTracker messageCountTracker;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frmschedule);

		StatusBarUtils.EnsureStatusBarColor(this);

		// Protector for App Restart
		AppSwitchProtectionUtils.Protect(this);
		// When the app process was killed, the rest of setup is skipped so no screen state is
		// built without a loaded employee.
		if (SavedInstanceHelper.AppWasKilled(this, savedInstanceState)) {
			return;
		}

		// check if Global contain employee
		Global global = (Global) getApplicationContext();
		if (global == null || global.getEmployee() == null) {
			finish();
			return;
		}

		// Every load below is scoped to this contract id, so the employee must be checked first to
		// avoid a null dereference.
		employeecontract_id = global.getEmployee().getCurrentContract().getID();

		Initialize();

		// create adapter
		rosterAdapter = new EmployeeRosterAdapter(this, listRosters);
		setListAdapter(rosterAdapter);

		// Loads period, week and list data in one pass; the list adapter made here is replaced by
		// the one updateData builds once that load completes.
		updateDataThreaded();
		((TextView) findViewById(R.id.breadCrumb)).setText(getResources().getString(R.string.menu_bs_schedules_my) + " " + getResources().getString(R.string.mainmenu_schedule));
	}

	/**
	 * Wires every button to onClick, starts message counting and draws the first, still empty,
	 * state of all three views.
	 */
	private void Initialize() {
		((ImageButton) findViewById(R.id.ButtonMessage)).setOnClickListener(this);
		((Button) findViewById(R.id.buttonPeriod)).setOnClickListener(this);
		((Button) findViewById(R.id.buttonWeek)).setOnClickListener(this);
		((Button) findViewById(R.id.buttonList)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.logo)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.weekPrev)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.weekNext)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.periodPrev)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.periodNext)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.ButtonCalendar)).setOnClickListener(this);

		EnableMessageCountTracker(true);

		// calendar rectangle
		updateCalendarText(currentDate);
		
		updateUI();

		// on-screen menu button for devices without a hardware one
		HideShowMenu();
		
		// message button is hidden when help line integration is on
		ShowHideCommunication();
	}

	/**
	 * With no hardware menu key, the on-screen button opens the popup menu; otherwise the button
	 * is removed and the message button is moved to the right edge in its place.
	 */
	private void HideShowMenu() {
		if (MenuButtonHelper.NeedsMenuButton(this)) {
			findViewById(R.id.ButtonMenu).setOnClickListener(this);
		} else {
			findViewById(R.id.ButtonMenu).setVisibility(View.GONE);
			MenuButtonHelper.AlignRightButton(findViewById(R.id.ButtonMessage));
		}
	}
	
	/**
	 * The message button and its unread count are hidden or shown together, depending only on
	 * whether help line integration is enabled.
	 */
	private void ShowHideCommunication() {
		View btnCommunication = findViewById(R.id.ButtonMessage);
		View txtCommCount = findViewById(R.id.textMessageCount);
		boolean hideComms = HelpLineIntegrationHelper.IsHelpLineIntegrationEnabled();
		if (hideComms) {
			btnCommunication.setVisibility(View.GONE);
			txtCommCount.setVisibility(View.GONE);
		}
		else {
			btnCommunication.setVisibility(View.VISIBLE);
			txtCommCount.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * View buttons switch panels and redraw from data already loaded; the prev and next arrows
	 * change a date and fetch again.
	 */
	public void onClick(View v) {
		int btnid = v.getId();
		switch (btnid) {

		case R.id.logo:
			startActivity(new Intent(frmSchedule.this, gridMenu.class));
			// The grid menu replaces this screen instead of stacking on top of it.
			finish();
			break;

		case R.id.ButtonCalendar:
			ShowDatePicker();
			break;
		case R.id.ButtonMessage:
			Intent communicationIntent = new Intent(frmSchedule.this,
					frmCommunication.class);
			// The extra tells the communication screen which screen opened it.
			communicationIntent.putExtra("sender", 7);
			startActivity(communicationIntent);
			break;
		case R.id.buttonPeriod:
			v.requestFocus();
			view_type = VIEW_PERIOD;
			HideShowPanels();
			showSchedulePeriod();
			((Button) findViewById(R.id.buttonPeriod)).setSelected(true);
			((Button) findViewById(R.id.buttonWeek)).setSelected(false);
			((Button) findViewById(R.id.buttonList)).setSelected(false);
			SetNoRostersVisibility();
			break;
		case R.id.buttonWeek:
			v.requestFocus();
			view_type = VIEW_WEEK;
			HideShowPanels();
			showScheduleWeek();
			((Button) findViewById(R.id.buttonPeriod)).setSelected(false);
			((Button) findViewById(R.id.buttonWeek)).setSelected(true);
			((Button) findViewById(R.id.buttonList)).setSelected(false);
			SetNoRostersVisibility();
			break;
		case R.id.buttonList:
			v.requestFocus();
			view_type = VIEW_LIST;
			HideShowPanels();
			showScheduleList();
			((Button) findViewById(R.id.buttonPeriod)).setSelected(false);
			((Button) findViewById(R.id.buttonWeek)).setSelected(false);
			((Button) findViewById(R.id.buttonList)).setSelected(true);
			SetNoRostersVisibility();
			break;
		case R.id.weekPrev:
			if (isUpdating) {
				return;
			}
			// updateWeekThreaded does not check or set the flag itself, so each caller sets it
			// here to block a second click until the load completes.
			isUpdating = true;
			weekDate = DateTime.AddDays(weekDate, -7);
			updateWeekThreaded();
			break;
		case R.id.weekNext:
			if (isUpdating) {
				return;
			}
			isUpdating = true;
			isUpdating = true;
			// Moves exactly one week, for example from a Wednesday to the Wednesday before or
			// after; the shown range is then the week holding the new date.
			weekDate = DateTime.AddDays(weekDate, 7);
			updateWeekThreaded();
			break;
		case R.id.periodPrev:
			if (isUpdating) {
				return;
			}
			isUpdating = true;
			// Takes the start date that GetPreviousPeriod returns and moves it seven days forward,
			// then loads the period that holds that date.
			periodDate = DateTime.AddDays(
					PeriodUtils.DateUtils.GetPreviousPeriod(periodDate), 7);
			updatePeriodThreaded();
			break;
		case R.id.periodNext:
			if (isUpdating) {
				return;
			}
			isUpdating = true;
			periodDate = DateTime.AddDays(
					PeriodUtils.DateUtils.GetNextPeriod(periodDate), 7);
			updatePeriodThreaded();
			break;

		case R.id.ButtonMenu:
			ShowPopupMenuFromMenu(findViewById(R.id.ButtonMenu));
			break;

		}
	}

	/**
	 * Redraws all three views from the current lists and reattaches the adapter, so a new adapter
	 * built by updateData becomes visible here.
	 */
	private void updateUI() {
		((Button) findViewById(R.id.buttonPeriod)).setSelected(view_type == VIEW_PERIOD);
		((Button) findViewById(R.id.buttonWeek)).setSelected(view_type == VIEW_WEEK);
		((Button) findViewById(R.id.buttonList)).setSelected(view_type == VIEW_LIST);

		showScheduleWeek();
		showSchedulePeriod();
		showScheduleList();
		setListAdapter(rosterAdapter);

		PeriodUtils.DayOfWeek firstDayOfWeek = DateTime.getDayOfWeek(PeriodUtils.DateUtils
				.GetWeekStartDate(DateTime.Today()));

		// The period header defaults are kept unless today's week starts on Sunday; in that case
		// the seven labels are rewritten to run from Sunday to Saturday.
		if (firstDayOfWeek == PeriodUtils.DayOfWeek.Sunday) {
			// get day label text objects and override with sunday startup

			TextView period_day_0 = (TextView) findViewById(R.id.overviewPeriodDay0Text);
			TextView period_day_1 = (TextView) findViewById(R.id.overviewPeriodDay1Text);
			TextView period_day_2 = (TextView) findViewById(R.id.overviewPeriodDay2Text);
			TextView period_day_3 = (TextView) findViewById(R.id.overviewPeriodDay3Text);
			TextView period_day_4 = (TextView) findViewById(R.id.overviewPeriodDay4Text);
			TextView period_day_5 = (TextView) findViewById(R.id.overviewPeriodDay5Text);
			TextView period_day_6 = (TextView) findViewById(R.id.overviewPeriodDay6Text);

			period_day_0.setText(getString(R.string.week_sun));
			period_day_1.setText(getString(R.string.week_mon));
			period_day_2.setText(getString(R.string.week_tue));
			period_day_3.setText(getString(R.string.week_wed));
			period_day_4.setText(getString(R.string.week_thu));
			period_day_5.setText(getString(R.string.week_fri));
			period_day_6.setText(getString(R.string.week_sat));
		}
	}

	/**
	 * Only the panel matching view_type stays visible; the other two are removed from layout.
	 */
	private void HideShowPanels() {
		findViewById(R.id.weekView).setVisibility(
				view_type == VIEW_WEEK ? View.VISIBLE : View.GONE);
		findViewById(R.id.periodView).setVisibility(
				view_type == VIEW_PERIOD ? View.VISIBLE : View.GONE);
		findViewById(R.id.listView).setVisibility(
				view_type == VIEW_LIST ? View.VISIBLE : View.GONE);
	}

	/**
	 * Header text formed from the week's number within its period, its number within the year and
	 * the period title; it runs before the thread starts, so the header changes at once.
	 */
	private void UpdateWeekDate() {
		((TextView) findViewById(R.id.textPeriod)).setText(String.format(
				getResources().getString(R.string.overview_period_title),
				PeriodUtils.DateUtils.GetPeriodWeekNumber(weekDate),
				PeriodUtils.DateUtils.GetYearWeekNumber(weekDate),
				PeriodUtils.DateUtils.GetPeriodTitle(this, weekDate)));
	}

	private void UpdatePeriodDate() {
		((TextView) findViewById(R.id.textPeriodPeriod))
				.setText(PeriodUtils.DateUtils.GetPeriodTitleWithMonth(this,
						periodDate));
	}

	/**
	 * Rebuilds the period panel from scratch, one child view per period item in list order; an
	 * empty list leaves the panel blank.
	 */
	private void showSchedulePeriod() {
		LinearLayout periodHolder = (LinearLayout) findViewById(R.id.periodViewHolder);

		periodHolder.removeAllViews();

		for (int i = 0; i < periodRosters.size(); i++) {
			periodHolder.addView(periodRosters.get(i).getView(this));
		}
	}

	/**
	 * A new week view is made on every call from weekRosters, laid out from the start of the week
	 * that holds weekDate.
	 */
	private void showScheduleWeek() {
		weekView = new ScheduleWeekView();
		weekView.setRosters(weekRosters);

		LinearLayout weekHolder = (LinearLayout) findViewById(R.id.weekViewHolder);

		// clear the previous week before adding the new one
		weekHolder.removeAllViews();

		Date startDate = (PeriodUtils.DateUtils.GetWeekStartDate(weekDate));
		View weekelm = weekView.getView(this, startDate);

		weekHolder.addView(weekelm);
		//====================================================================
		// Adding support for Localization
		//====================================================================
		String username = StringUtils.IsNullOrEmpty(Global
				.getGlobalApplicationContext().getCurrentUser().getClaimIdentifier()) ? Global
				.getGlobalApplicationContext().getEmployee().getNumber()
				: Global.getGlobalApplicationContext().getCurrentUser()
						.getClaimIdentifier();
		// The locale comes from the user's local config under the claim identifier, or under the
		// employee number when the claim identifier is null or empty.
		String Locale = ConfigAdapter.getLocalConfig(username, "LOCALE");
		//====================================================================

			((TextView)findViewById(R.id.overviewStatusDay0Text)).setText(
					DateTime.FormatDayOfWeekLocale(startDate, Locale) + " " +
					DateTime.FormatDateDayLeadingZero(startDate));
			((TextView)findViewById(R.id.overviewStatusDay1Text)).setText(
					DateTime.FormatDayOfWeekLocale(DateTime.AddDay(startDate), Locale) + " " +
					DateTime.FormatDateDayLeadingZero(DateTime.AddDay(startDate)));
			((TextView)findViewById(R.id.overviewStatusDay2Text)).setText(
					DateTime.FormatDayOfWeekLocale(DateTime.AddDays(startDate, 2), Locale) + " " +
					DateTime.FormatDateDayLeadingZero(DateTime.AddDays(startDate, 2)));
			((TextView)findViewById(R.id.overviewStatusDay3Text)).setText(
					DateTime.FormatDayOfWeekLocale(DateTime.AddDays(startDate, 3), Locale) + " " +
					DateTime.FormatDateDayLeadingZero(DateTime.AddDays(startDate, 3)));
			((TextView)findViewById(R.id.overviewStatusDay4Text)).setText(
					DateTime.FormatDayOfWeekLocale(DateTime.AddDays(startDate, 4), Locale) + " " +
					DateTime.FormatDateDayLeadingZero(DateTime.AddDays(startDate, 4)));
			((TextView)findViewById(R.id.overviewStatusDay5Text)).setText(
					DateTime.FormatDayOfWeekLocale(DateTime.AddDays(startDate, 5), Locale) + " " +
					DateTime.FormatDateDayLeadingZero(DateTime.AddDays(startDate, 5)));
			((TextView)findViewById(R.id.overviewStatusDay6Text)).setText(
					DateTime.FormatDayOfWeekLocale(DateTime.AddDays(startDate, 6), Locale) + " " +
					DateTime.FormatDateDayLeadingZero(DateTime.AddDays(startDate, 6)));

		// scroll the week view down a little once it is laid out
		final ScrollView scrol = (ScrollView) findViewById(R.id.scrollWeek);
		// Posted so the scroll runs after layout, when the content has a height; it moves down 120
		// density-independent pixels, for example 240 pixels at density 2.0.
		scrol.post(new Runnable() {
			@Override
			public void run() {
				scrol.scrollTo(
						0,
						(int) (getResources().getDisplayMetrics().density * 120));
			}
		});
	}

	private void showScheduleList() {
		// the list view is filled through the list adapter
	}

	public void SetNoRostersVisibility() {
		switch (view_type) {
		case VIEW_LIST:
			break;
		case VIEW_WEEK:
			break;
		case VIEW_PERIOD:
			break;
		}
	}

	/**
	 * Synchronized on the activity so start and stop calls do not interleave; a tracker is created
	 * the first time it is enabled.
	 */
	private void EnableMessageCountTracker(boolean enabled) {
		synchronized (this) {
			if (enabled) {
				if (messageCountTracker == null) {
					messageCountTracker = new MessageCountTracker(this);
				}
				messageCountTracker.Start();
			} else if (messageCountTracker != null) {
				messageCountTracker.Stop();
			}
		}
	}

	//Start dialog to show progress
	private void ShowProcess() {
		// Each load shows its own dialog, and DataHandler changes its message as the load goes
		// through its stages.
		pd = new ProgressDialog(this);
		pd.setTitle(getString(R.string.process_moment));
		pd.show();
	}

	//DatePicker
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// A date picked while a load runs is dropped, because a new load cannot start until
			// the flag clears.
			if (isUpdating) {
				return;
			}

			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			// DatePicker months are zero-based like Calendar's, so the picked value feeds
			// GregorianCalendar without any offset.
			Date date = new GregorianCalendar(mYear, mMonth, mDay).getTime();

			if (!DateTime.getDate(weekDate).equals(date)
					|| !DateTime.getDate(periodDate).equals(date)) {

				// All three date fields move to the picked day, so the period, week and list views
				// are rebuilt around it in one reload.
				currentDate = date;
				weekDate = date;
				periodDate = date;
				updateCalendarText(currentDate);

				updateDataThreaded();
			}
		}
	};

	/**
	 * Opens the picker on currentDate, split into the zero-based year, month and day fields that
	 * DatePickerDialog expects.
	 */
	private void ShowDatePicker() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(currentDate);
		mYear = cal.get(Calendar.YEAR);
		mMonth = cal.get(Calendar.MONTH);
		mDay = cal.get(Calendar.DAY_OF_MONTH);

		new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay)
				.show();
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// When the language changes, the device updates the configuration
		// from here we update the locale to the one we want
		LocaleUtils.updateLocale(this);
	}

	protected void attachBaseContext(Context newBase) {

		// Wraps the base context before the activity uses it, so resources resolve in the app's
		// chosen locale from the first string read.
		super.attachBaseContext(LocaleUtils.updateLocale(newBase));

	}

	/**
	 * The placeholder for an empty list is shown when listRosters is null or has no items, and
	 * hidden otherwise.
	 */
	private void SetVisibleNoList() {
		View listEmpty = findViewById(R.id.listEmpty);
		if (listRosters == null || listRosters.size() == 0) {
			listEmpty.setVisibility(View.VISIBLE);		
		}
		else {
			listEmpty.setVisibility(View.GONE);
		}
	}

	@Override
	public void run() {
		// The full load sends its progress codes from inside updateData; the week and period loads
		// send one code each before fetching.
		if (current_action == ACTION_GETDATA) {
			handler.sendEmptyMessage(DATA_SUCCESS);
			message = "LOAD_DONE";
			data_result = (updateData()) ? DATA_SUCCESS : DATA_FAILED;
			// Code 0 is sent after message and data_result are set, so the handler reads the final
			// values when it handles completion.
			handler.sendEmptyMessage(0);
		} else if (current_action == ACTION_GETWEEK) {
			handler.sendEmptyMessage(3);
			data_result = (updateWeek()) ? DATA_SUCCESS : DATA_FAILED;
			message = "LOAD_DONE";
			handler.sendEmptyMessage(0);
		} else if (current_action == ACTION_GETPERIOD) {
			handler.sendEmptyMessage(2);
			message = "LOAD_DONE";
			data_result = (updatePeriod()) ? DATA_SUCCESS : DATA_FAILED;
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Built on the UI thread, so handleMessage runs there and may touch views sent from the worker
	 * thread; the activity is held weakly and read again on each message.
	 */
	private static class DataHandler extends Handler {
		private final WeakReference<frmSchedule> mActivity;
		private ProgressDialog pd;

		public DataHandler(frmSchedule a, ProgressDialog p) {
			mActivity = new WeakReference<frmSchedule>(a);
			pd = p;
		}

		@Override
		public void handleMessage(Message msg) {
			// Codes 1 to 4 only change the dialog text: connecting, period, week and list.
			if (msg.what == DATA_SUCCESS) { //1
				pd.setMessage(mActivity.get().getString(R.string.process_connecting));
			} else if (msg.what == DATA_FAILED) { //2
				pd.setMessage(mActivity.get().getString(R.string.schedule_retrieve_period));
			} else if (msg.what == 3) {
				pd.setMessage(mActivity.get().getString(R.string.schedule_retrieve_week));
			} else if (msg.what == 4) {
				pd.setMessage(mActivity.get().getString(R.string.schedule_retrieve_list));
			} else {
				// Any other code is treated as completion, but it acts only once message reads
				// "LOAD_DONE".
				if (mActivity.get().message.equals("LOAD_DONE")) {
					mActivity.get().isUpdating = false;
					try {
						pd.cancel();
					} catch (Exception ex) {
					}
					if (mActivity.get().data_result == DATA_SUCCESS) {
						mActivity.get().updateUI();
					} else {
						mActivity.get().updateUI();
						// Both results redraw the screen; a failed load also shows the offline
						// toast.
						if (mActivity.get().data_result == DATA_FAILED) {
							Toast.makeText(
									mActivity.get(),
									R.string.result_error_offline,
									Toast.LENGTH_LONG).show();
						}
						try {
							pd.cancel();
						} catch (Exception ex) {
						}
					}

					if (mActivity.get().current_action == ACTION_GETDATA) {
						mActivity.get().runOnUiThread(new Runnable() {
							public void run() {
							}
						});
					} else if (mActivity.get().current_action == ACTION_GETWEEK) {
						// After a week-only load the week panel is redrawn again, after updateUI
						// has already rebuilt all views.
						mActivity.get().runOnUiThread(new Runnable() {
							public void run() {
								mActivity.get().showScheduleWeek();
							}
						});
					}

					mActivity.get().SetVisibleNoList();
				}
			}
		}
	}

	/**
	 * Single entry point for a full reload; a call made while any load runs returns at once,
	 * including one from the refresh menu.
	 */
	private void updateDataThreaded() {
		if (isUpdating) {
			return;
		}
		isUpdating = true;

		ShowProcess();
		UpdateWeekDate();
		UpdatePeriodDate();

		Thread t = new Thread(this);
		current_action = ACTION_GETDATA;
		// The handler must exist before start(), because run() sends to it straight away on the
		// new thread.
		handler = new DataHandler(this, pd);
		t.setName("GETDATA");
		t.start();
	}

	// Threaded data retrieve
	private Boolean updateData() {
		Boolean result = true;

		// Period
		handler.sendEmptyMessage(2);
		if (!updatePeriod()) {
			result = false;
		}

		// Week
		handler.sendEmptyMessage(3);
		if (!updateWeek()) {
			result = false;
		}

		// List
		handler.sendEmptyMessage(4);
		if (!updateList()) {
			result = false;
		}

		// The adapter is built on the worker thread; updateUI attaches it with setListAdapter once
		// the completion message reaches the UI thread.
		rosterAdapter = new EmployeeRosterAdapter(this, listRosters);
		return result;
	}

	private void updateWeekThreaded() {
		ShowProcess();
		UpdateWeekDate();

		Thread t = new Thread(this);
		current_action = ACTION_GETWEEK;
		handler = new DataHandler(this, pd);
		t.setName("GETDATA");
		t.start();
	}

	/**
	 * Fetches the week that holds weekDate. When offline the week is empty but counts as success,
	 * so false comes only from a null retrieval result.
	 */
	private Boolean updateWeek() {
		try {
			weekRosters = CommunicationFactory.getOnOffLineInstance((Global) getApplicationContext()).RetrieveEmployeeRosters(employeecontract_id, PeriodUtils.DateUtils.GetWeekStartDate(weekDate), PeriodUtils.DateUtils.GetWeekEndDate(weekDate));
		} catch (CommunicationOfflineException coe) {
			weekRosters = new ArrayList<EmployeeRoster>();
		}
		return (weekRosters != null);
	}

	private void updatePeriodThreaded() {
		ShowProcess();
		UpdatePeriodDate();

		Thread t = new Thread(this);
		current_action = ACTION_GETPERIOD;
		handler = new DataHandler(this, pd);
		t.setName("GETDATA");
		t.start();
	}

	/**
	 * Covers whole weeks, from the week start of the period's first day to the week end of the day
	 * before the next period starts.
	 */
	private Boolean updatePeriod() {
		try {
			periodRosters = CommunicationFactory.getOnOffLineInstance((Global) getApplicationContext()).RetrieveEmployeePeriodRosters(employeecontract_id, PeriodUtils.DateUtils.GetWeekStartDate(PeriodUtils.DateUtils.GetPeriodFirstDate(periodDate)), PeriodUtils.DateUtils.GetWeekEndDate(DateTime.AddDays(PeriodUtils.DateUtils.GetNextPeriod(periodDate), -1)));
		} catch (CommunicationOfflineException e) {
		}
		// When offline, periodRosters keeps its earlier value; a null result is replaced by an
		// empty list, so this returns true on every path.
		if (periodRosters == null) {
			periodRosters = new ArrayList<EmployeeRosterPeriodItem>();
		}
		return (periodRosters != null);
	}

	/**
	 * Spans six months from the start of the week holding weekDate; offline gives an empty list,
	 * and a non-null result is grouped by sortList.
	 */
	private Boolean updateList() {
		try {
			// six months ahead from the start of the week
			listRosters = CommunicationFactory.getOnOffLineInstance((Global) getApplicationContext()).RetrieveEmployeeRosters(employeecontract_id, PeriodUtils.DateUtils.GetWeekStartDate(weekDate), DateTime.AddMonts(PeriodUtils.DateUtils.GetWeekStartDate(weekDate), 6));
		} catch (CommunicationOfflineException e) {
			listRosters = new ArrayList<EmployeeRoster>();
		}
		if (listRosters != null) {
			sortList();
		}
		return (listRosters != null);
	}

	// inserts a divider row before each new period week
	private void sortList() {
		List<EmployeeRoster> oldListRosters = listRosters;
		if (oldListRosters == null || oldListRosters == null) {
			return;
		}
		listRosters = new ArrayList<EmployeeRoster>();

		int last_week = -1;
		int last_period = -1;
		// For example, two rows in week 1 of a period followed by one in week 2 give a divider,
		// two rows, a divider and one row.
		for (int i = 0; i < oldListRosters.size(); i++) {

			if (PeriodUtils.DateUtils.GetPeriodWeekNumber(oldListRosters.get(i).getStart()) != last_week || PeriodUtils.DateUtils.GetPeriodNumber(oldListRosters.get(i).getStart()) != last_period) {
				EmployeeRoster divider = new EmployeeRoster();
				divider.setType("DIV");
				divider.setStart(oldListRosters.get(i).getStart());
				listRosters.add(divider);
				last_week = PeriodUtils.DateUtils.GetPeriodWeekNumber(oldListRosters.get(i).getStart());
				last_period = PeriodUtils.DateUtils.GetPeriodNumber(oldListRosters.get(i).getStart());
			}
			// rowNum is the row's index in the fetched list, so divider rows do not count.
			oldListRosters.get(i).setRowNum(i);
			listRosters.add(oldListRosters.get(i));
		}
	}

	// Shows the options menu as a popup anchored to the button on API 11 and up
	private void ShowPopupMenuFromMenu(View anchor) {
		// Below API 11 this does nothing; otherwise it builds the same items as the options menu
		// and sends clicks to onOptionsItemSelected, so both menus share one handler.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			PopupMenu m = new PopupMenu(this, anchor);
			CreateMenu(m.getMenu());
			m.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(android.view.MenuItem item) {
					return onOptionsItemSelected(item);
				}
			});
			m.show();
		}
	}

	// Fill Menu
	private static final int MENU_REFRESH = 0;
	/**
	 * Item ids checked in onOptionsItemSelected; the order values 1 and 3 place refresh before
	 * legend.
	 */
	private static final int MENU_LEGEND = 1;

	// Create Menu , Fill It
	private Menu CreateMenu(Menu menu) {
		// The menu is cleared first, because it is rebuilt each time it is shown and would
		// otherwise collect duplicate items.
		menu.clear();
		menu.add(Menu.NONE, MENU_REFRESH, 1, R.string.menu_refresh).setIcon(R.drawable.refresh);
		menu.add(Menu.NONE, MENU_LEGEND, 3, R.string.legend).setIcon(R.drawable.legend);
		return menu;
	}

	// onPrepareOptionsMenu , on menu show
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		CreateMenu(menu);
		return true;
	}

	// Options Item Selected Menu Action
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_REFRESH:
			updateDataThreaded();
			return true;
		case MENU_LEGEND:
			Intent legendIntent = new Intent(this, frmLegend.class);
			// The type extra tells the legend screen which legend to show.
			legendIntent.putExtra("type", 1);
			startActivity(legendIntent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Any error while formatting or setting the texts is swallowed, and the rectangle keeps its
	 * earlier day and month.
	 */
	private void updateCalendarText(Date date) {
		try {
			String day = DateTime.FormatDateDay(date);
			String month = DateTime.FormatDateMonthShort(date);
			
			((TextView)findViewById(R.id.calendarDateDay)).setText(day);
			((TextView)findViewById(R.id.calendarDateMonth)).setText(month);
		}
		catch(Exception ex) {	
		}
	}

	@Override
	protected void onResume() {
		EnableMessageCountTracker(true);
		if (messageCountTracker != null) {
			// Reads the stored count for this contract as soon as the screen returns to the
			// foreground.
			messageCountTracker.getLocalCount((Global) getApplicationContext(), employeecontract_id);
		}
		super.onResume();
	}

	protected void onPause() {
		EnableMessageCountTracker(false);
		super.onPause();
	}

	protected void onStop() {
		EnableMessageCountTracker(false);
		super.onStop();
	}

	protected void onDestroy() {
		EnableMessageCountTracker(false);
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Global global = (Global) getApplicationContext();
		// The same guard as onCreate: without an employee the screen closes instead of showing
		// state it cannot rebuild.
		if (global == null || global.getEmployee() == null) {
			finish();
			return;
		}
	}

}
