package mch.careware.android.Gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import mch.careware.android.Classes.OverviewStatusItem;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.R;
import mch.careware.android.Services.SyncService;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.testing.AppDriver;
import mch.careware.android.testing.AppTestRunner;

/** The time overview shows the weeks the stand-in computed and hands in today through ChartStatusPopup, then takes it back. */
@RunWith(AppTestRunner.class)
public class OverviewTest {
	@After
	public void stopSync() {
		SyncService.Stop();
	}

	static final int[] DAYS = { R.id.date01Check, R.id.date02Check, R.id.date03Check, R.id.date04Check, R.id.date05Check,
			R.id.date06Check, R.id.date07Check };

	@Test
	public void handsInAndTakesBackTodayFromTheWeekStatuses() throws Exception {
		Activity menu = AppDriver.signIn();
		menu.findViewById(R.id.menuLocations).performClick();
		ListActivity overview = (ListActivity) AppDriver.follow(menu);
		assertTrue(AppDriver.waitFor(() -> week(overview) >= 0, 30000));
		int row = week(overview);
		OverviewStatusItem week = (OverviewStatusItem) overview.getListView().getAdapter().getItem(row);
		int today = (int) ((DateTime.CurrentDate().getTime() - week.getStartDate().getTime() + 7200000) / 86400000L);
		assertEquals("NI", week.getStatuses().get(today));

		edit(overview, row, R.string.overview_submit_week, today);
		assertTrue(AppDriver.waitFor(() -> "I".equals(status(overview, today)), 30000));
		assertEquals("NI", status(overview, today == 0 ? 1 : 0));
		assertEquals(overview.getString(R.string.result_submit_day), ShadowToast.getTextOfLatestToast());

		// Taking the day back leaves it open again.
		edit(overview, week(overview), R.string.overview_retrieve_week, today);
		assertTrue(AppDriver.waitFor(() -> "NI".equals(status(overview, today)), 30000));

		overview.findViewById(R.id.buttonCorrections).performClick();
		assertTrue(AppDriver.waitFor(() -> AppDriver.text(overview).contains(overview.getString(R.string.overview_correction_noitems)), 30000));
	}

	@Test
	public void withC21AnOpenKmOrUndefinedRegistrationHoldsTheHandInAndTheDaysCostsGoAlong() throws Exception {
		Activity menu = AppDriver.signIn("1022", "demo1022"); // config C21 (time and costs handed in as one) and A62 (the km of the work time)
		AppDriver.runServices(SyncService.class);
		menu.findViewById(R.id.menuAgenda).performClick();
		frmDay day = (frmDay) AppDriver.follow(menu);
		day.findViewById(R.id.buttonWorkTimeAction).performClick(); // the work time starts with the km at its start
		Activity km = AppDriver.follow(day);
		AppDriver.type(km, R.id.kmStart, "1000");
		km.findViewById(R.id.buttonSave).performClick();
		AppDriver.returnResult(km, day);
		String kmOpen = day.getString(R.string.km_registration_submit_open_single);
		day.onOptionsItemSelected(new RoboMenuItem(3)); // hand in the day
		assertEquals(kmOpen, alert());
		menu.findViewById(R.id.menuLocations).performClick();
		ListActivity overview = (ListActivity) AppDriver.follow(menu);
		assertTrue(AppDriver.waitFor(() -> week(overview) >= 0, 30000));
		OverviewStatusItem week = (OverviewStatusItem) overview.getListView().getAdapter().getItem(week(overview));
		edit(overview, week(overview), R.string.overview_submit_week, (int) ((DateTime.CurrentDate().getTime() - week.getStartDate().getTime() + 7200000) / 86400000L));
		assertEquals(kmOpen, alert());

		day.findViewById(R.id.buttonWorkTimeAction).performClick(); // the work time ends with the km at its end
		Activity kmEnd = AppDriver.follow(day);
		AppDriver.type(kmEnd, R.id.kmEnd, "1012");
		kmEnd.findViewById(R.id.buttonSave).performClick();
		AppDriver.returnResult(kmEnd, day);
		day.onOptionsItemSelected(new RoboMenuItem(3)); // handed in now: the day's costs with it
		assertTrue(AppDriver.waitFor(() -> day.getString(R.string.result_submit_day).equals(ShadowToast.getTextOfLatestToast()), 30000));
		assertTrue(CommunicationFactory.getOnOffLineInstance().RetrieveOverviewStatus(722, DateTime.Today(), DateTime.Today(), 2).stream() // the stand-in's cost week
				.anyMatch(item -> item.getStatuses().contains("I")));
		menu.findViewById(R.id.menuRegistrations).performClick();
		Activity cost = AppDriver.follow(menu);
		RoboMenu options = new RoboMenu(cost);
		assertTrue(AppDriver.waitFor(() -> cost.onPrepareOptionsMenu(options) && options.findItem(5) != null && options.findItem(4) == null, 30000)); // take back, no hand-in
		day.onOptionsItemSelected(new RoboMenuItem(4)); // taken back, costs and all
		assertTrue(AppDriver.waitFor(() -> cost.onPrepareOptionsMenu(options) && options.findItem(4) != null, 30000));

		// an undefined registration holds the hand-in of the costs
		RoboMenu dayMenu = new RoboMenu(day);
		assertTrue(AppDriver.waitFor(() -> day.onPrepareOptionsMenu(dayMenu) && dayMenu.findItem(1) != null, 30000)); // right 2A.1.1 offers a new registration
		day.onOptionsItemSelected(dayMenu.findItem(1));
		Activity reg = AppDriver.follow(day);
		RadioGroup kinds = reg.findViewById(R.id.radioGroupAddChooseRegType);
		for (int i = 0; i < kinds.getChildCount(); i++)
			((RadioButton) kinds.getChildAt(i)).setChecked(((RadioButton) kinds.getChildAt(i)).getText().equals(reg.getString(R.string.add_option_undefined)));
		reg.findViewById(R.id.buttonAddNext).performClick();
		AppDriver.type(reg, R.id.textEmptyRegistration, "Overleg met de wijk");
		reg.findViewById(R.id.buttonAddNext).performClick();
		assertTrue(reg.isFinishing());
		cost.onOptionsItemSelected(options.findItem(4));
		assertEquals(cost.getString(R.string.empty_registration_submit_open_single), alert());
	}

	@Test
	public void aDayWithTheStatusNrShowsItsIcon() throws Exception {
		Activity menu = AppDriver.signIn("1008", "demo2468"); // the stand-in marks a day of last week NR
		menu.findViewById(R.id.menuLocations).performClick();
		ListActivity overview = (ListActivity) AppDriver.follow(menu);
		assertTrue(AppDriver.waitFor(() -> weekWith(overview, "NR") >= 0, 30000));
		ListAdapter rows = overview.getListView().getAdapter();
		int row = weekWith(overview, "NR");
		int day = ((OverviewStatusItem) rows.getItem(row)).getStatuses().indexOf("NR");
		TextView dayText = rows.getView(row, null, overview.getListView()).findViewById(DAY_TEXTS[day]);
		Drawable icon = dayText.getCompoundDrawables()[3];
		assertTrue(icon != null && Shadows.shadowOf(icon).getCreatedFromResId() == R.drawable.status_nr);
	}

	static final int[] DAY_TEXTS = { R.id.overviewStatusDay0Text, R.id.overviewStatusDay1Text, R.id.overviewStatusDay2Text,
			R.id.overviewStatusDay3Text, R.id.overviewStatusDay4Text, R.id.overviewStatusDay5Text, R.id.overviewStatusDay6Text };

	@Test
	public void fourWeekPeriodsSplitOnThursdayAreNumberedByTheirMonth() throws Exception {
		Activity menu = AppDriver.signIn("1021", "demo1021"); // config C18 3: four-week periods split on Thursday
		menu.findViewById(R.id.menuLocations).performClick();
		ListActivity overview = (ListActivity) AppDriver.follow(menu);
		// this week's period is the month of its Thursday, titled in the header of row 0 (once the list of this user is loaded)
		String title = overview.getString(R.string.schedule_period) + " " + java.time.LocalDate.now().with(java.time.DayOfWeek.THURSDAY).getMonthValue() + " ";
		assertTrue(AppDriver.waitFor(() -> week(overview) >= 0
				&& AppDriver.text(overview.getListView().getAdapter().getView(0, null, overview.getListView())).startsWith(title), 30000));
	}

	/** The message of the alert showing, which is then closed. */
	private static String alert() throws Exception {
		String message = ((TextView) AppDriver.latestDialog().findViewById(android.R.id.message)).getText().toString();
		AppDriver.answer(DialogInterface.BUTTON_NEUTRAL);
		return message;
	}

	/** Hands in or takes back one day of a week through the week's context menu and ChartStatusPopup. */
	static void edit(ListActivity overview, int row, int action, int day) throws Exception {
		AppDriver.contextAction(overview, overview.getListView(), row, overview.getString(action));
		Activity popup = AppDriver.follow(overview);
		for (int d = 0; d < 7; d++)
			((CheckBox) popup.findViewById(DAYS[d])).setChecked(d == day);
		popup.findViewById(R.id.buttonSave).performClick();
		AppDriver.returnResult(popup, overview);
	}

	/** The first week row of the status list, which lists the current week first; -1 while it is not loaded. */
	static int week(ListActivity overview) {
		ListAdapter rows = overview.getListView().getAdapter();
		for (int i = 0; rows != null && i < rows.getCount(); i++)
			if (((OverviewStatusItem) rows.getItem(i)).getViewType() == 3)
				return i;
		return -1;
	}

	/** The first row of the status list with a day of the given status; -1 while there is none. */
	static int weekWith(ListActivity overview, String status) {
		ListAdapter rows = overview.getListView().getAdapter();
		for (int i = 0; rows != null && i < rows.getCount(); i++)
			if (((OverviewStatusItem) rows.getItem(i)).getStatuses().contains(status))
				return i;
		return -1;
	}

	static String status(ListActivity overview, int day) {
		int row = week(overview);
		return row < 0 ? null : ((OverviewStatusItem) overview.getListView().getAdapter().getItem(row)).getStatuses().get(day);
	}
}
