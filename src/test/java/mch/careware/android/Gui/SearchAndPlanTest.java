/*
 * Drives the client search, location search, plan-now and client agenda screens end to end, each
 * test signing in and moving between screens with clicks, context actions and AppDriver.follow.
 * The search and find helpers type a query and wait for the list to fill; clientAgenda builds on
 * search to reach a client's agenda through care info, and row and adjustTimes pick an appointment
 * there and open its time editor. Outcomes are checked on screen, through toasts, and by asking
 * CommunicationFactory.getOnOffLineInstance for client 2001's agenda before and after a change.
 */
package mch.careware.android.Gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import android.support.design.widget.NavigationView;

import mch.careware.android.Classes.ClientAgendaItem;
import mch.careware.android.Classes.DayItem;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.R;
import mch.careware.android.Services.SyncService;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.testing.AppDriver;
import mch.careware.android.testing.AppTestRunner;

/** Client search and plan now, a client's agenda, location search; from the main menu's tiles. */
@RunWith(AppTestRunner.class)
public class SearchAndPlanTest {
	/**
	 * Signs in with the default account and opens the search screen, reaching locations through
	 * drawer item 8 rather than their tile, then runs the first query.
	 */
	private static ListActivity search(int tile, int field, int button, String text) throws Exception {
		Activity menu = AppDriver.signIn();
		if (tile == R.id.menuLocations) // with expenses on (config C1) the locations are in the drawer
			((NavigationView) menu.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(8, 0);
		else
			menu.findViewById(tile).performClick();
		ListActivity search = (ListActivity) AppDriver.follow(menu);
		find(search, field, button, text);
		return search;
	}

	/**
	 * Waits until the adapter holds a row; a search that finds nothing still yields one row such
	 * as "No clients found", so the wait ends for empty results too.
	 */
	private static void find(ListActivity search, int field, int button, String text) throws Exception {
		AppDriver.type(search, field, text);
		search.findViewById(button).performClick();
		AppDriver.waitFor(() -> search.getListAdapter().getCount() > 0, 30000);
	}

	/** Client 2001's appointments from today on, asked of the stand-in the way the app asks. */
	private static List<ClientAgendaItem> agenda() throws Exception {
		// Called before and after changes, so tests compare agenda sizes or look for one
		// appointment's entry.
		return CommunicationFactory.getOnOffLineInstance().RetrieveClientAgenda(2001, DateTime.Today());
	}

	@Test
	public void clientSearchFindsAndPlansNow() throws Exception {
		ListActivity search = search(R.id.menuClients, R.id.editTextClientSearch, R.id.buttonClientSearch, "Nobody");
		assertFalse(search.findViewById(R.id.buttonAddNext).isShown()); // no picking here
		assertEquals("0: No clients found\n", AppDriver.rows(search.getListView()));
		find(search, R.id.editTextClientSearch, R.id.buttonClientSearch, "Vries");
		assertTrue(AppDriver.rows(search.getListView()).contains("1: 20-05-1941|C2001| - De Vries, A. 3012AB Rotterdam, Kerkstraat 5"));
		// The agenda size before planning is the baseline for both branches below.
		int planned = agenda().size();
		AppDriver.contextAction(search, search.getListView(), 1, "Plan now");
		Activity plan = AppDriver.follow(search);
		// The hour is read before planning, and the expected outcome depends on it.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// Waits until the plan screen finishes or the latest dialog is no longer a ProgressDialog,
		// whichever comes first.
		AppDriver.waitFor(() -> plan.isFinishing() || !(AppDriver.latestDialog() instanceof ProgressDialog), 30000);
		// At any other hour the appointment must be planned and the agenda must grow by exactly
		// one.
		if (hour == 9 || hour == 11 || hour == 12) {
			// 1001's seeded visits fill these hours, so the stand-in finds no free time now
			assertTrue(AppDriver.text(AppDriver.latestDialog().getWindow().getDecorView()).contains("There is no free time"));
			assertEquals(planned, agenda().size());
		} else {
			assertEquals("The appointment has been planned", ShadowToast.getTextOfLatestToast());
			assertEquals(planned + 1, agenda().size());
		}
	}

	/** Client 2001's agenda, from the client search's care info. */
	private static ListActivity clientAgenda() throws Exception {
		ListActivity search = search(R.id.menuClients, R.id.editTextClientSearch, R.id.buttonClientSearch, "Vries");
		AppDriver.contextAction(search, search.getListView(), 1, "Care info");
		Activity info = AppDriver.follow(search);
		// The agenda button is looked up on each poll until findViewById stops returning null.
		AppDriver.waitFor(() -> info.findViewById(R.id.buttonAgenda) != null, 30000);
		info.findViewById(R.id.buttonAgenda).performClick();
		ListActivity agenda = (ListActivity) AppDriver.follow(info);
		// The adapter is checked for null before counting, so polling does not fail while the list
		// has none yet.
		AppDriver.waitFor(() -> agenda.getListAdapter() != null && agenda.getListAdapter().getCount() > 0, 30000);
		return agenda;
	}

	/**
	 * Scans the adapter from row 0 until the appointment id matches; there is no upper bound, so
	 * the appointment must be listed.
	 */
	private static int row(ListActivity agenda, int appointmentId) {
		int row = 0;
		while (((ClientAgendaItem) agenda.getListAdapter().getItem(row)).getAppointmentID() != appointmentId)
			row++;
		return row;
	}

	/** The agenda row's "Adjust times": frmUpdateAppointmentTime. */
	private static ListActivity adjustTimes(ListActivity agenda, int row) throws Exception {
		AppDriver.contextAction(agenda, agenda.getListView(), row, "Adjust times");
		// Polls Robolectric's next started intent until it names a component, so follow has a
		// screen to open.
		AppDriver.waitFor(() -> {
			Intent next = shadowOf(agenda).peekNextStartedActivity();
			return next != null && next.getComponent() != null;
		}, 30000);
		return (ListActivity) AppDriver.follow(agenda);
	}

	@Test
	public void clientAgendaChangesATime() throws Exception {
		ListActivity agenda = clientAgenda();
		int row = row(agenda, 6003);
		// Appointment 6003 must be listed for tomorrow, AddDay of today, from 09:00 to 10:00.
		assertTrue(AppDriver.rows(agenda.getListView()).contains(row + ": " + DateTime.FormatPrintRegistration(DateTime.AddDay(DateTime.Today())) + " 09:00 - 10:00 Jansen, J."));
		Activity times = adjustTimes(agenda, row);
		// an hour later: the start's hour up, then the end's
		times.findViewById(R.id.buttonPlanAppointmentStart).performClick();
		Activity picker = AppDriver.follow(times);
		((ViewGroup) picker.findViewById(R.id.pickerHours)).getChildAt(0).performClick();
		// Clicking the first hour child once for the start and, after buttonEnd, once for the end
		// moves 09:00 - 10:00 to 10:00 - 11:00, which the last assert expects.
		picker.findViewById(R.id.buttonEnd).performClick();
		((ViewGroup) picker.findViewById(R.id.pickerHours)).getChildAt(0).performClick();
		picker.findViewById(R.id.buttonSave).performClick();
		AppDriver.returnResult(picker, times);
		// Waits for the dialog on the returned times screen to close before Finish is clicked.
		AppDriver.waitFor(() -> !AppDriver.latestDialog().isShowing(), 30000);
		times.findViewById(R.id.buttonFinish).performClick();
		AppDriver.waitFor(times::isFinishing, 30000);
		assertEquals("Times saved", ShadowToast.getTextOfLatestToast());
		// The saved times are read back from the agenda query, not from the screen.
		assertTrue(agenda().stream().anyMatch(item -> item.getAppointmentID() == 6003 && item.getTimes().equals("10:00 - 11:00")));
	}

	/** An end before the start as the first pick asks whether the visit runs past midnight; "No" keeps its times, which Finish saves. */
	@Test
	public void clientAgendaKeepsTheTimesWhenTheFirstPickIsNotOvernight() throws Exception {
		ListActivity agenda = clientAgenda();
		// Taken before any pick, so the preview can be compared with the visit's unchanged times.
		ClientAgendaItem visit = (ClientAgendaItem) agenda.getListAdapter().getItem(row(agenda, 6001));
		ListActivity times = adjustTimes(agenda, row(agenda, 6001));
		// Only the end is changed, making it the first pick; the clicks below move it before the
		// start.
		times.findViewById(R.id.buttonPlanAppointmentEnd).performClick();
		Activity picker = AppDriver.follow(times);
		((ViewGroup) picker.findViewById(R.id.pickerHours)).getChildAt(2).performClick(); // two hours earlier
		((ViewGroup) picker.findViewById(R.id.pickerHours)).getChildAt(2).performClick();
		picker.findViewById(R.id.buttonSave).performClick();
		AppDriver.returnResult(picker, times);
		// An end before the start raises the overnight question, matched in the dialog text by its
		// string resource.
		assertTrue(AppDriver.dialogText().contains(times.getString(R.string.planappointment_overnight)));
		AppDriver.answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(AppDriver.waitFor(() -> !AppDriver.latestDialog().isShowing(), 30000));
		// the day's preview shows the visit at its own times
		assertTrue(AppDriver.rows(times.getListView()).contains("De Vries, A. Kerkstraat 5 3012AB Rotterdam " + visit.getTimes().replace(" - ", " ")));
		// and Finish saves them, the inverted pick forgotten, and closes its progress dialog with the screen
		times.findViewById(R.id.buttonFinish).performClick();
		assertTrue(AppDriver.waitFor(times::isFinishing, 30000));
		assertEquals("Times saved", ShadowToast.getTextOfLatestToast());
		assertFalse(AppDriver.latestDialog().isShowing());
	}

	@Test
	public void clientAgendaDeletesAnAppointment() throws Exception {
		ListActivity agenda = clientAgenda();
		int row = 0;
		// The same scan as row, written out for appointment 25003.
		while (((ClientAgendaItem) agenda.getListAdapter().getItem(row)).getAppointmentID() != 25003)
			row++;
		AppDriver.contextAction(agenda, agenda.getListView(), row, agenda.getString(R.string.planappointment_delete_appointment)); // right 20.6
		// Confirms the delete question with the positive button.
		AppDriver.answer(DialogInterface.BUTTON_POSITIVE);
		// Polls for the completion toast, compared through its string resource.
		assertTrue(AppDriver.waitFor(() -> agenda.getString(R.string.planappointment_delete_completed).equals(ShadowToast.getTextOfLatestToast()), 30000));
		assertTrue(agenda().stream().noneMatch(item -> item.getAppointmentID() == 25003));
	}

	@Test
	public void clientSearchPlansAndStartsNow() throws Exception {
		Activity menu = AppDriver.signIn("1008", "demo2468"); // a free day; config CSTARTNOW
		// Only SyncService runs here; the test stops it itself, as this class has no After method.
		AppDriver.runServices(SyncService.class);
		menu.findViewById(R.id.menuClients).performClick();
		ListActivity search = (ListActivity) AppDriver.follow(menu);
		find(search, R.id.editTextClientSearch, R.id.buttonClientSearch, "Vries");
		AppDriver.contextAction(search, search.getListView(), 1, search.getString(R.string.plannow_plan_and_start_now));
		Activity plan = AppDriver.follow(search);
		// The plan screen closes itself; its result is handed back to the search, which then opens
		// the day screen.
		assertTrue(AppDriver.waitFor(plan::isFinishing, 30000));
		AppDriver.returnResult(plan, search);
		frmDay day = (frmDay) AppDriver.follow(search); // the day, from the stand-in: the visit to De Vries is in progress
		// Polls until the first day row is the client's visit, its status mnemonic is IN and its
		// recorded start equals its planned start.
		assertTrue(AppDriver.waitFor(() -> day.getListAdapter().getCount() > 0 && ((DayItem) day.getListAdapter().getItem(0)).getRow1().equals("De Vries, A.")
				&& "IN".equals(((DayItem) day.getListAdapter().getItem(0)).getAppointmentStatus().getMnemonic()) // its registration started at the visit's start
				&& ((DayItem) day.getListAdapter().getItem(0)).getRecorded_start().equals(((DayItem) day.getListAdapter().getItem(0)).getAppointment_start()), 30000));
		SyncService.Stop();
	}

	@Test
	public void clientSearchPagesThroughAllItsClients() throws Exception {
		ListActivity search = search(R.id.menuClients, R.id.editTextClientSearch, R.id.buttonClientSearch, "Dijk"); // 22 clients Van Dijk
		// Waits for the first load's dialog to close and client C25320 to appear before asking for
		// more.
		AppDriver.waitFor(() -> !AppDriver.latestDialog().isShowing() && AppDriver.rows(search.getListView()).contains("C25320"), 30000);
		((frmClientSearch) search).onScroll(search.getListView(), 0, search.getListView().getCount(), search.getListView().getCount()); // at its end: the next page
		AppDriver.waitFor(() -> AppDriver.rows(search.getListView()).contains("C25322"), 30000);
		String rows = AppDriver.rows(search.getListView());
		// Counts each client code 25301 to 25322 between bars: n matches split the text into n + 1
		// pieces, "a|C25301|b" giving 2 pieces and one match, and the -1 limit keeps trailing
		// empty pieces so a match at the end still counts; exactly one each means paging neither
		// skips nor repeats a client.
		for (int client = 25301; client <= 25322; client++)
			assertEquals(rows, 1, rows.split("\\|C" + client + "\\|", -1).length - 1);
	}

	@Test
	public void locationSearchFindsLocations() throws Exception {
		// Goes through the drawer path in search; the search screen shows no Add next button here
		// either.
		ListActivity search = search(R.id.menuLocations, R.id.editTextLocationSearch, R.id.buttonLocationSearch, "West");
		assertFalse(search.findViewById(R.id.buttonAddNext).isShown());
		assertTrue(AppDriver.rows(search.getListView()).contains("1: Zorgcentrum West ZCW | ZC 3016BM Rotterdam, Westplein 1"));
		find(search, R.id.editTextLocationSearch, R.id.buttonLocationSearch, "Nobody");
		assertEquals("0: No locations found\n", AppDriver.rows(search.getListView()));
	}
}
