/*
 * Tests the kilometre flows reached from frmCost under Robolectric: generating km from yesterday's
 * visits, and entering one trip by hand in the wizard. Each test signs in, starts the sync
 * service, and then walks from screen to screen. It follows the activity each click starts and
 * hands every finished activity's result back to the one that opened it. Most steps depend on
 * background loading, so the tests poll with waitFor for up to 30 s. The saved km are checked
 * through the week cost totals from CommunicationFactory, and the @After hook stops the sync
 * service after each test.
 */
package mch.careware.android.Gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.time.Duration;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import mch.careware.android.Adapter.RecordedAdapter;
import mch.careware.android.Classes.RecordedExpenseItem;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.R;
import mch.careware.android.Services.SyncService;
import mch.careware.android.testing.AppDriver;
import mch.careware.android.testing.AppTestRunner;

/** The generate-km wizard turns yesterday's two visits into km with the distance the stand-in computed; one trip is entered and edited. */
@RunWith(AppTestRunner.class)
public class GenerateKMTest {
	@After
	public void stopSync() {
		SyncService.Stop();
	}

	@Test
	public void generatesKilometresFromYesterdaysVisits() throws Exception {
		Activity menu = AppDriver.signIn();
		AppDriver.runServices(SyncService.class);
		menu.findViewById(R.id.menuRegistrations).performClick();
		Activity cost = AppDriver.follow(menu);
		RoboMenu options = new RoboMenu(cost);
		// Item 3 showing up marks frmCost as loaded. The same RoboMenu is reused further down, so
		// it is cleared before each new preparation.
		assertTrue(AppDriver.waitFor(() -> cost.onPrepareOptionsMenu(options) && options.findItem(3) != null, 30000));
		// Yesterday comes from the device clock, and that one Calendar is used both to pick the
		// day and to query the totals for it.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, -1);
		AppDriver.pickDate(cost.findViewById(R.id.ButtonCalendar), day);
		// yesterday's two visits come with the day's agenda, which the sync service fetches for frmCost
		assertTrue(AppDriver.waitFor(() -> RecordedAdapter.getRecordedItemsCount(700, day.getTime()) == 2, 30000));
		// The menu is built again so that its items belong to the day just picked, not to the
		// earlier preparation.
		options.clear();
		cost.onPrepareOptionsMenu(options);
		cost.onOptionsItemSelected(options.findItem(7)); // MENU_GENERATE_KM
		// The wizard is started after a delay, so the test waits for the intent before following
		// it.
		assertTrue(AppDriver.waitFor(() -> shadowOf(cost).peekNextStartedActivity() != null, 30000));
		Activity registrations = AppDriver.follow(cost);
		ListView list = registrations.findViewById(R.id.registrationsList);
		assertTrue(AppDriver.waitFor(() -> list.getCount() == 2, 30000));
		registrations.findViewById(R.id.buttonAddNext).performClick();
		// With no row checked, Next only shows the toast. After both rows are checked it moves on
		// to the address step.
		assertEquals(registrations.getString(R.string.generatekm_select_more_registrations), ShadowToast.getTextOfLatestToast());
		list.setItemChecked(0, true);
		list.setItemChecked(1, true);
		registrations.findViewById(R.id.buttonAddNext).performClick();
		Activity addresses = AppDriver.follow(registrations);
		// the visit in Delft is given an address in Rotterdam (frmGenerateKMEditAddressWizard), kept with its old ID
		((ListView) addresses.findViewById(R.id.addressList)).performItemClick(null, 1, 1);
		Activity edit = AppDriver.follow(addresses);
		// Typing begins only once the dialog shown on opening has closed.
		assertTrue(AppDriver.waitFor(() -> !AppDriver.latestDialog().isShowing(), 30000));
		AppDriver.type(edit, R.id.inputStreet, "Westplein");
		AppDriver.type(edit, R.id.inputHouseNumber, "1");
		// Typing an empty string clears whatever extension the address held before.
		AppDriver.type(edit, R.id.inputHouseNumberExtension, "");
		AppDriver.type(edit, R.id.inputPostalCode, "3016BM");
		AppDriver.type(edit, R.id.inputCity, "Rotterdam");
		edit.findViewById(R.id.buttonAddNext).performClick();
		AppDriver.returnResult(edit, addresses);
		// Without the advanced clock, this Next tap would be ignored.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3)); // the steps ignore taps within 3 s of the last (or of the device's start)
		addresses.findViewById(R.id.buttonAddNext).performClick();
		Activity calculate = AppDriver.follow(addresses);
		EditText total = calculate.findViewById(R.id.totalKMResultField);
		// The regex accepts either decimal sign, so a result like "4.83" or "4,83" both count as
		// computed.
		assertTrue(AppDriver.waitFor(() -> total.getText().toString().matches("[0-9]+[.,][0-9]+"), 30000));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		calculate.findViewById(R.id.buttonAddNext).performClick();
		assertTrue(AppDriver.waitFor(calculate::isFinishing, 30000));
		double km = CommunicationFactory.getOnOffLineInstance().RetrieveOverviewWeekCostTotals(700, day.getTime(), day.getTime()).get(0).getKilometers();
		// The comma is swapped for a dot so parseDouble can read "4,83" as 4.83. The 0.005
		// tolerance allows for the field's two decimals.
		assertEquals(Double.parseDouble(total.getText().toString().replace(',', '.')), km, 0.005);
		assertTrue(String.valueOf(km), km < 6); // all in Rotterdam: the edited address at its new place
		// reverting from frmCost's menu takes the generated km off the stand-in again
		AppDriver.returnResult(calculate, addresses);
		AppDriver.returnResult(addresses, registrations);
		AppDriver.returnResult(registrations, cost);
		// The menu is rebuilt on every poll, because item 8 only appears once the generated km are
		// known.
		assertTrue(AppDriver.waitFor(() -> { options.clear(); cost.onPrepareOptionsMenu(options); return options.findItem(8) != null; }, 30000));
		cost.onOptionsItemSelected(options.findItem(8)); // MENU_REVERT_GENERATED_KM
		((AlertDialog) AppDriver.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The revert is done only when yesterday's kilometres read exactly 0 again.
		assertTrue(AppDriver.waitFor(() -> CommunicationFactory.getOnOffLineInstance().RetrieveOverviewWeekCostTotals(700, day.getTime(), day.getTime()).get(0).getKilometers() == 0, 30000));
	}
	@Test
	public void savesOneTripEnteredInTheWizard() throws Exception {
		Activity menu = AppDriver.signIn();
		AppDriver.runServices(SyncService.class);
		// The km already recorded today form the baseline, so the later checks are before + 7 and
		// before + 9.
		double before = CommunicationFactory.getOnOffLineInstance().RetrieveOverviewWeekCostTotals(700, new java.util.Date(), new java.util.Date()).get(0).getKilometers();
		menu.findViewById(R.id.menuRegistrations).performClick();
		Activity cost = AppDriver.follow(menu);
		Activity add = ExpenseTest.add(cost);
		RadioGroup expenses = add.findViewById(R.id.radioGroupAddChooseResource);
		for (int i = 0; i < expenses.getChildCount(); i++)
			if (((RadioButton) expenses.getChildAt(i)).getText().toString().startsWith("KMR"))
				expenses.check(expenses.getChildAt(i).getId());
		add.findViewById(R.id.buttonAddNext).performClick();
		Activity wizard = AppDriver.follow(add);
		// The numbers 3 and 4 are plain view ids set on the wizard's step views, not R ids, so
		// they only exist once a step is drawn.
		assertTrue(AppDriver.waitFor(() -> wizard.findViewById(3) != null, 30000)); // its first step is drawn once its data has loaded
		((RadioButton) wizard.findViewById(3)).setChecked(true); // the employee's address as start
		wizard.findViewById(R.id.buttonAddNext).performClick();
		// idle lets pending main-thread work draw the next step before view 4 is looked up.
		AppDriver.idle();
		((RadioButton) wizard.findViewById(4)).setChecked(true); // a specific address as end
		wizard.findViewById(R.id.buttonAddNext).performClick();
		AppDriver.idle();
		AppDriver.type(wizard, R.id.inputStreet, "Westplein");
		AppDriver.type(wizard, R.id.inputHouseNumber, "1");
		AppDriver.type(wizard, R.id.inputPostalCode, "3016BM");
		AppDriver.type(wizard, R.id.inputCity, "Rotterdam");
		wizard.findViewById(R.id.buttonAddNext).performClick();
		Activity editor = AppDriver.follow(wizard);
		AppDriver.idle();
		// from the employee's address (found by its ID) to the typed one (placed by its postal code)
		editor.findViewById(R.id.calculateButton).performClick();
		EditText total = editor.findViewById(R.id.totalKMEditField);
		// The computed route comes out as 1.40 with either decimal sign. Typing 7 over it shows
		// that the saved value is the edited one, not the computed one.
		assertTrue(AppDriver.waitFor(() -> total.getText().toString().matches("1[.,]40"), 30000));
		AppDriver.type(editor, R.id.totalKMEditField, "7");
		editor.findViewById(R.id.buttonAddNext).performClick();
		assertTrue(AppDriver.waitFor(editor::isFinishing, 30000));
		assertEquals(before + 7, CommunicationFactory.getOnOffLineInstance().RetrieveOverviewWeekCostTotals(700, new java.util.Date(), new java.util.Date()).get(0).getKilometers(), 0.005);
		// editing the trip from frmCost's list, with a new end address (frmAddressEdit), updates it on the stand-in
		AppDriver.returnResult(editor, wizard);
		AppDriver.returnResult(wizard, add);
		AppDriver.returnResult(add, cost);
		ListView list = ((android.app.ListActivity) cost).getListView();
		// A one-element array lets the lambda write the row. If several rows are KMAUTO, the last
		// one scanned wins.
		int[] trip = { -1 };
		assertTrue(AppDriver.waitFor(() -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				if (((RecordedExpenseItem) list.getAdapter().getItem(i)).getType().equals("KMAUTO")) trip[0] = i;
			return trip[0] >= 0;
		}, 30000));
		AppDriver.contextAction(cost, list, trip[0], cost.getString(R.string.context_edit_registration));
		Activity edit = AppDriver.follow(cost);
		EditText km = edit.findViewById(R.id.totalKMEditField);
		// A prefix test lets "7", "7.0" or "7,00" all match the stored value.
		assertTrue(AppDriver.waitFor(() -> km.getText().toString().startsWith("7"), 30000));
		edit.findViewById(R.id.calculateButton).performClick(); // the stored trip, unchanged, is calculated again
		assertTrue(AppDriver.waitFor(() -> km.getText().toString().matches("1[.,]40"), 30000));
		edit.findViewById(R.id.editEndAddressButton).performClick();
		Activity address = AppDriver.follow(edit);
		AppDriver.type(address, R.id.inputHouseNumber, "3");
		AppDriver.type(address, R.id.inputPostalCode, "9999ZZ"); // a postal code the stand-in cannot place
		address.findViewById(R.id.buttonAddNext).performClick();
		AppDriver.returnResult(address, edit);
		edit.findViewById(R.id.calculateButton).performClick();
		// A failed calculation only shows the toast, and the field can still be filled in by hand.
		assertTrue(AppDriver.waitFor(() -> edit.getString(R.string.generatekm_failed).equals(ShadowToast.getTextOfLatestToast()), 30000));
		AppDriver.type(edit, R.id.totalKMEditField, "9");
		edit.findViewById(R.id.buttonAddNext).performClick();
		assertTrue(AppDriver.waitFor(edit::isFinishing, 30000));
		// Here before + 9 rather than before + 16 shows the edit replaced the trip instead of
		// adding a second one.
		assertEquals(before + 9, CommunicationFactory.getOnOffLineInstance().RetrieveOverviewWeekCostTotals(700, new java.util.Date(), new java.util.Date()).get(0).getKilometers(), 0.005);
	}
}
