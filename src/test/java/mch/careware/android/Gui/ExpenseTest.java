package mch.careware.android.Gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Date;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import com.android.internal.view.menu.ContextMenuBuilder;

import mch.careware.android.Classes.OverviewTotalCostItem;
import mch.careware.android.Classes.RecordedExpenseItem;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.R;
import mch.careware.android.Services.SyncService;
import mch.careware.android.Sync.SyncAdapter;
import mch.careware.android.testing.AppDriver;
import mch.careware.android.testing.AppTestRunner;

/** An expense added in frmCost/frmCostAdd is synced to the stand-in; one without a value shows the app's message. */
@RunWith(AppTestRunner.class)
public class ExpenseTest {
	@After
	public void stopSync() {
		SyncService.Stop();
	}

	@Test
	public void addsAParkingExpenseThatTheStandInHolds() throws Exception {
		Activity menu = AppDriver.signIn();
		AppDriver.runServices(SyncService.class);
		double before = total();
		int count = declarations();
		menu.findViewById(R.id.menuRegistrations).performClick();
		Activity cost = AppDriver.follow(menu);
		Activity add = add(cost);
		RadioGroup expenses = add.findViewById(R.id.radioGroupAddChooseResource);
		for (int i = 0; i < expenses.getChildCount(); i++)
			if (((RadioButton) expenses.getChildAt(i)).getText().toString().startsWith("PARK"))
				expenses.check(expenses.getChildAt(i).getId());
		assertFalse(add.findViewById(R.id.curText).isShown()); // the amount is the next step's
		add.findViewById(R.id.buttonAddNext).performClick();
		assertFalse(expenses.isShown() || add.findViewById(R.id.kmBeginText).isShown()); // a currency expense: no list, no km
		add.findViewById(R.id.buttonAddNext).performClick();
		AppDriver.idle();
		assertEquals(add.getString(R.string.expense_save_failed_value_currency), ShadowToast.getTextOfLatestToast());
		AppDriver.type(add, R.id.curText, "12.50");
		add.findViewById(R.id.buttonAddNext).performClick();
		assertTrue(add.isFinishing());
		AppDriver.returnResult(add, cost);
		assertTrue(AppDriver.waitFor(() -> total() == before + 12.5, 30000));
		assertEquals(count + 1, declarations()); // the week totals count the currency expenses, whatever their amount
	}

	@Test
	public void addsACountExpenseThatTheStandInHolds() throws Exception {
		Activity menu = AppDriver.signIn("1025", "demo1025"); // expense MAAL, a count (NUM)
		AppDriver.runServices(SyncService.class);
		menu.findViewById(R.id.menuRegistrations).performClick();
		Activity cost = AppDriver.follow(menu);
		Activity add = add(cost);
		RadioGroup expenses = add.findViewById(R.id.radioGroupAddChooseResource);
		assertEquals("MAAL | Maaltijden", ((RadioButton) expenses.getChildAt(0)).getText().toString());
		expenses.check(expenses.getChildAt(0).getId());
		add.findViewById(R.id.buttonAddNext).performClick();
		assertTrue(add.findViewById(R.id.numText).isShown() && !add.findViewById(R.id.curText).isShown());
		assertEquals("25", keyboard(add.findViewById(R.id.numText), "2,5")); // a count takes digits only
		add.findViewById(R.id.buttonAddNext).performClick();
		assertEquals(String.format(add.getString(R.string.expense_save_failed_value_maximum), "5"), ShadowToast.getTextOfLatestToast());
		assertEquals("4", keyboard(add.findViewById(R.id.numText), "4 "));
		add.findViewById(R.id.buttonAddNext).performClick();
		assertTrue(add.isFinishing());
		AppDriver.returnResult(add, cost);
		// the stand-in counts them, at the expense's 7.50 each
		assertTrue(AppDriver.waitFor(() -> totals(730).getRestitutions() == 4, 30000));
		assertEquals(30.0, totals(730).getRestitutionsValue(), 0.001);
		// 1025 lacks right 2B.1: a long press on the registration, on its unlocked day, offers no edit or delete
		ListView list = ((ListActivity) cost).getListView();
		assertTrue(AppDriver.waitFor(() -> list.getAdapter().getCount() == 1, 30000));
		ContextMenuBuilder longPress = new ContextMenuBuilder(cost);
		cost.onCreateContextMenu(longPress, list, new AdapterView.AdapterContextMenuInfo(null, 0, 0));
		assertEquals(0, longPress.size());
		// yesterday's correction (6 meals over a limit of 5) shows the recorded 6
		cost.findViewById(R.id.buttonCorrections).performClick();
		assertTrue(AppDriver.waitFor(() -> AppDriver.rows(list).contains("Maaltijden"), 30000));
		assertTrue(AppDriver.rows(list), AppDriver.rows(list).contains("Maaltijden 6x"));
	}

	@Test
	public void aSyncedExpenseEditedThenDeletedWhileTheSyncWaitsIsDeletedOnTheServer() throws Exception {
		Activity menu = AppDriver.signIn();
		AppDriver.runServices(SyncService.class);
		double before = total();
		menu.findViewById(R.id.menuRegistrations).performClick();
		Activity cost = AppDriver.follow(menu);
		Activity add = add(cost);
		RadioGroup expenses = add.findViewById(R.id.radioGroupAddChooseResource);
		for (int i = 0; i < expenses.getChildCount(); i++)
			if (((RadioButton) expenses.getChildAt(i)).getText().toString().startsWith("PARK"))
				expenses.check(expenses.getChildAt(i).getId());
		add.findViewById(R.id.buttonAddNext).performClick();
		AppDriver.type(add, R.id.curText, "7.25");
		add.findViewById(R.id.buttonAddNext).performClick();
		AppDriver.returnResult(add, cost);
		assertTrue(AppDriver.waitFor(() -> total() == before + 7.25 && SyncAdapter.GetAlLItemsInQueue().isEmpty(), 30000));
		// the sync waits: the amount is edited, then the expense deleted
		DayAgendaTest.pauseSync();
		ListView list = ((ListActivity) cost).getListView();
		long[] expense = { 0 }; // read while the list is there: a reload replaces its adapter
		row(list, item -> item.getRecordedValue() == 7.25 && (expense[0] = item.getInternalItemID()) > 0);
		AppDriver.contextAction(cost, list, row(list, item -> item.getInternalItemID() == expense[0]), cost.getString(R.string.context_edit_registration));
		Activity edit = AppDriver.follow(cost);
		AppDriver.type(edit, R.id.curText, "8.25");
		edit.findViewById(R.id.buttonAddNext).performClick();
		AppDriver.returnResult(edit, cost);
		assertFalse(SyncAdapter.GetAlLItemsInQueue().isEmpty()); // the edit waits in the queue
		AppDriver.contextAction(cost, list, row(list, item -> item.getInternalItemID() == expense[0]), cost.getString(R.string.context_delete_registration));
		AppDriver.answer(DialogInterface.BUTTON_POSITIVE);
		Robolectric.buildService(SyncService.class, new Intent().setAction("mch.careware.android.Broadcast.Sync:START")).create().startCommand(0, 1); // the sync resumes
		assertTrue(AppDriver.waitFor(() -> total() == before, 30000));
	}

	/** The row of frmCost's first registration that matches, once listed. */
	private static int row(ListView list, Predicate<RecordedExpenseItem> match) throws InterruptedException {
		int[] row = { -1 };
		assertTrue(AppDriver.waitFor(() -> {
			for (row[0] = 0; row[0] < list.getAdapter().getCount(); row[0]++)
				if (match.test((RecordedExpenseItem) list.getAdapter().getItem(row[0])))
					return true;
			return false;
		}, 30000));
		return row[0];
	}

	/** Types into a field as a keyboard does, through its input connection (the field's input type filters the keys), and returns what the field shows. */
	static String keyboard(EditText field, String keys) {
		field.setText("");
		field.onCreateInputConnection(new EditorInfo()).commitText(keys, 1);
		return field.getText().toString();
	}

	/** Opens frmCost's Add (MENU_ADD) once its options menu offers it. */
	static Activity add(Activity cost) throws Exception {
		RoboMenu options = new RoboMenu(cost);
		assertTrue(AppDriver.waitFor(() -> cost.onPrepareOptionsMenu(options) && options.findItem(3) != null, 30000));
		cost.onOptionsItemSelected(options.findItem(3)); // MENU_ADD
		return AppDriver.follow(cost);
	}

	static OverviewTotalCostItem totals(int contract) {
		return CommunicationFactory.getOnOffLineInstance().RetrieveOverviewWeekCostTotals(contract, new Date(), new Date()).get(0);
	}

	/** Today's expense total as the stand-in reports it to the app. */
	static double total() {
		return CommunicationFactory.getOnOffLineInstance().RetrieveOverviewWeekCostTotals(700, new Date(), new Date()).get(0).getValue();
	}

	/** Today's number of currency expenses, which frmCost's week totals show as "1x". */
	static int declarations() {
		return CommunicationFactory.getOnOffLineInstance().RetrieveOverviewWeekCostTotals(700, new Date(), new Date()).get(0).getDeclarations();
	}
}
