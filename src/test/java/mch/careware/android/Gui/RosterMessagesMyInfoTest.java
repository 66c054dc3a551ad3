/*
 * Drives the app end to end under a Robolectric runner through the roster, the messages inbox and
 * phone book, and the my-information screen. Each test starts from a sign-in and reaches further
 * screens by clicking and then calling AppDriver.follow. Asynchronous work is awaited with
 * AppDriver.waitFor polls capped at 30000 ms, usually until the latest dialog closes. Results are
 * checked on screen and also by asking CommunicationFactory.getOnOffLineInstance directly, through
 * the two message helpers that search a contract's message list by id or content. The message and
 * sync services are stopped after every test.
 */
package mch.careware.android.Gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import mch.careware.android.Classes.Message;
import mch.careware.android.Classes.EmployeeContract;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Services.MessageService;
import mch.careware.android.Services.SyncService;
import mch.careware.android.Utils.AeSimpleSHA1;
import mch.careware.android.Utils.EmployeePreferenceUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.Date.PeriodUtils;
import mch.careware.android.testing.AppDriver;
import mch.careware.android.testing.AppTestRunner;

/** The roster, messages and contacts with the unread badge, my information; from the main menu. */
@RunWith(AppTestRunner.class)
public class RosterMessagesMyInfoTest {
	/**
	 * Runs after every test, passed or failed, so services started by sign-in or
	 * AppDriver.runServices do not keep running into the next test; both are stopped even when a
	 * test started neither.
	 */
	@After
	public void stopServices() {
		MessageService.Stop();
		SyncService.Stop();
	}

	@Test
	public void scheduleShowsMyRosters() throws Exception {
		Activity menu = AppDriver.signIn();
		menu.findViewById(R.id.menuSchedule).performClick();
		ListActivity schedule = (ListActivity) AppDriver.follow(menu);
		// The schedule opens with a loading dialog, and its rows are read only once that dialog
		// has closed, waiting at most 30000 ms.
		AppDriver.waitFor(() -> !AppDriver.latestDialog().isShowing(), 30000);
		String rows = AppDriver.rows(schedule.getListView());
		// The expected row is today's date in FormatPrintValid form, then the shift code, times
		// and description, so the signed-in employee's roster must hold a shift for today.
		assertTrue(rows, rows.contains(DateTime.FormatPrintValid(DateTime.Today()) + " VRO |  08:00 - 16:30 Description: Vroege dienst"));
		assertFalse(rows, rows.contains("LAT")); // a colleague's shift
		Date today = DateTime.Today();
		// The week view's holders are named day1Holder, day2Holder and so on; the column is the
		// day count since the week's start, plus one because the names count from 1, so a today
		// two days after the start looks up day3Holder.
		int column = DateTime.getDayDifference(PeriodUtils.DateUtils.GetWeekStartDate(today), today);
		ViewGroup day = schedule.findViewById(schedule.getResources().getIdentifier("day" + (column + 1) + "Holder", "id", schedule.getPackageName()));
		assertEquals(1, day.getChildCount()); // today's shift in the week view
		assertTrue(((ViewGroup) schedule.findViewById(R.id.periodViewHolder)).getChildCount() > 0);
		assertFalse(schedule.getListView().isShown() || schedule.findViewById(R.id.weekViewHolder).isShown()); // the period view comes first
		// Options item 1 opens a further screen whose text must list these kinds of time in this
		// order, one per line.
		schedule.onOptionsItemSelected(new RoboMenuItem(1));
		assertTrue(AppDriver.text(AppDriver.follow(schedule)).contains("Scheduled work\nStandby\nBreak\nVacation\nIll"));
	}

	/** The menu's message button: the inbox, loaded, on its messages. */
	static ListActivity inbox(Activity menu) throws Exception {
		menu.findViewById(R.id.ButtonMessage).performClick();
		ListActivity inbox = (ListActivity) AppDriver.follow(menu);
		// Waits for the inbox's loading dialog to close before draining the queued tasks.
		AppDriver.waitFor(() -> !AppDriver.latestDialog().isShowing(), 30000);
		// the load queues the current messages' task, which shows their list again when done: the messages come after it
		AppDriver.afterQueuedTasks();
		inbox.findViewById(R.id.buttonMessages).performClick();
		return inbox;
	}

	@Test
	public void messagesAreMarkedReadWrittenAndSentWithTheBadgeCurrent() throws Exception {
		Activity menu = AppDriver.signIn();
		// Both services run for this test; the badge below is only filled once they have worked,
		// and the After method stops them.
		AppDriver.runServices(MessageService.class, SyncService.class);
		TextView badge = menu.findViewById(R.id.textMessageCount);
		// waitFor returns whether the condition came true within 30000 ms, which assertTrue
		// checks; the badge only has to be visible and hold some text, not a particular number.
		assertTrue(AppDriver.waitFor(() -> badge.isShown() && !badge.getText().toString().isEmpty(), 30000)); // message 9001 is unread
		ListActivity inbox = inbox(menu);
		// In message mode the All button shows and the contact search field is hidden; switching
		// to the phone book below reverses both.
		assertTrue(inbox.findViewById(R.id.buttonAll).isShown() && !inbox.findViewById(R.id.contactSearchText).isShown());
		ListView list = inbox.getListView();
		// Waits for a known message's text before scanning rows by id, so the adapter is filled
		// when the loop reads it.
		AppDriver.waitFor(() -> AppDriver.rows(list).contains("nieuwe medicatie"), 30000);
		int row = 0;
		// Walks the adapter until the row whose Message id is 9001; the loop has no upper bound,
		// so it depends on that message being in the list.
		while (((Message) list.getAdapter().getItem(row)).getID() != 9001)
			row++;
		AppDriver.contextAction(inbox, list, row, "Mark as read");
		AppDriver.waitFor(() -> !AppDriver.latestDialog().isShowing(), 30000);
		// Read back through message, which asks the communication instance, so the status is
		// checked where it is stored rather than on screen.
		assertEquals("Read", message(9001).getStatusMnemonic());
		// a reply to a colleague's message goes back to her with its type and valid-from
		AppDriver.contextAction(inbox, list, row, "Reply");
		Activity reply = AppDriver.follow(inbox);
		AppDriver.type(reply, R.id.Content, "Dank je, ik kijk ernaar.");
		reply.findViewById(R.id.buttonSave).performClick();
		AppDriver.returnResult(reply, inbox);
		assertTrue(AppDriver.waitFor(() -> message("Dank je, ik kijk ernaar.") != null, 30000));
		Message sent = message("Dank je, ik kijk ernaar.");
		// The type mnemonic and receiver id are joined into one string, so a single assert shows
		// both on failure; the receiver must be 701.
		assertEquals("E2E 701", sent.getTypeMnemonic() + " " + sent.getReceiverID());
		// The reply carries the valid-from date of the message it answers.
		assertEquals(message(9001).getValidFrom(), sent.getValidFrom());
		// Menu.FIRST is 1, so this is the first added options item; the screen it opens must hide
		// its date field.
		inbox.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST)); // a message about an appointment has no dates to pick
		assertFalse(AppDriver.follow(inbox).findViewById(R.id.DateFrom).isShown());

		// an internal message to a colleague from the phone book: an empty one is refused, a written one is stored and synced
		inbox.findViewById(R.id.buttonPhoneBook).performClick();
		// Switching to the phone book swaps the two controls checked before: the search field
		// shows and the All button hides.
		assertTrue(inbox.findViewById(R.id.contactSearchText).isShown() && !inbox.findViewById(R.id.buttonAll).isShown());
		AppDriver.waitFor(() -> AppDriver.rows(list).contains("Bakker"), 30000);
		// AppDriver.rows numbers each row as index, colon, text; the context action below targets
		// the same row 1.
		assertTrue(AppDriver.rows(list).contains("1: Bakker, P. 010-5550102 06-55501020 petra.bakker@example.org"));
		AppDriver.contextAction(inbox, list, 1, "Internal message");
		Activity popup = AppDriver.follow(inbox);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		// Only DateTo is set, to yesterday, so the end falls before the start and Save is refused
		// with a toast.
		AppDriver.pickDate(popup.findViewById(R.id.DateTo), yesterday); // a validity that ends before it starts is refused
		popup.findViewById(R.id.buttonSave).performClick();
		assertEquals("The end of validity is before the start date", ShadowToast.getTextOfLatestToast());
		AppDriver.pickDate(popup.findViewById(R.id.DateTo), Calendar.getInstance());
		popup.findViewById(R.id.buttonSave).performClick();
		// With valid dates but no content the save fails with a toast and the popup stays open,
		// shown by isFinishing being false.
		assertEquals("The message could not be sent", ShadowToast.getTextOfLatestToast());
		assertFalse(popup.isFinishing());
		AppDriver.type(popup, R.id.Content, "Kun jij morgen mijn late dienst nemen?");
		popup.findViewById(R.id.buttonSave).performClick();
		AppDriver.returnResult(popup, inbox);
		assertEquals("Message sent", ShadowToast.getTextOfLatestToast());
		assertTrue(AppDriver.waitFor(() -> message("Kun jij morgen mijn late dienst nemen?") != null, 30000));
		// The message picked from the phone book's row 1 must be stored with receiver 701.
		assertEquals(701, message("Kun jij morgen mijn late dienst nemen?").getReceiverID());

		// a message to the planner has no employee receiver: stored and synced, it is not the sender's own unread one
		int unread = CommunicationFactory.getOnOffLineInstance().RetrieveUnreadMessagesCount(700, DateTime.CurrentDate());
		// Menu.FIRST + 1 is the second added options item, the message to the planner.
		inbox.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 1));
		Activity planner = AppDriver.follow(inbox);
		AppDriver.type(planner, R.id.Content, "Graag vrijdag een vrije dag.");
		planner.findViewById(R.id.buttonSave).performClick();
		AppDriver.returnResult(planner, inbox);
		assertTrue(AppDriver.waitFor(() -> message("Graag vrijdag een vrije dag.") != null, 30000));
		// Equal counts mean the planner message added nothing to the sender's unread messages.
		assertEquals(unread, CommunicationFactory.getOnOffLineInstance().RetrieveUnreadMessagesCount(700, DateTime.CurrentDate()));
	}

	@Test
	public void timeAndExpenseMessagesGoToTheManagerWithTheirType() throws Exception {
		// Signs in with explicit credentials rather than the default account, because the time and
		// expense items depend on this account's rights.
		Activity menu = AppDriver.signIn("1025", "demo1025"); // rights 2A.7 and 2B.7
		AppDriver.runServices(SyncService.class);
		ListActivity inbox = inbox(menu);
		RoboMenu options = new RoboMenu(inbox);
		// Each poll prepares the options menu again and looks for item Menu.FIRST + 3, the fourth
		// added item, so the assert waits until both items checked below are present.
		assertTrue(AppDriver.waitFor(() -> inbox.onPrepareOptionsMenu(options) && options.findItem(Menu.FIRST + 3) != null, 30000));
		assertEquals(inbox.getString(R.string.communication_add_time), options.findItem(Menu.FIRST + 2).getTitle().toString());
		assertEquals(inbox.getString(R.string.communication_add_expense), options.findItem(Menu.FIRST + 3).getTitle().toString());
		String[] contents = { "Mijn uren van dinsdag missen", "Bonnetje parkeren volgt" };
		// Each pass opens item Menu.FIRST + 2 + i, so i = 0 gives the time message and i = 1 the
		// expense message, and sends contents[i] through the same popup steps.
		for (int i = 0; i < 2; i++) {
			inbox.onOptionsItemSelected(options.findItem(Menu.FIRST + 2 + i));
			Activity popup = AppDriver.follow(inbox);
			AppDriver.type(popup, R.id.Content, contents[i]);
			popup.findViewById(R.id.buttonSave).performClick();
			AppDriver.returnResult(popup, inbox);
		}
		// Both messages are looked up on contract 730 rather than the default 700.
		assertTrue(AppDriver.waitFor(() -> message(730, contents[0]) != null && message(730, contents[1]) != null, 30000));
		// Each mnemonic is joined with the message's request type; both kinds carry request type 2
		// and differ only in mnemonic.
		assertEquals("E2Mt 2", message(730, contents[0]).getTypeMnemonic() + " " + message(730, contents[0]).getMessageRequestType());
		assertEquals("E2Mc 2", message(730, contents[1]).getTypeMnemonic() + " " + message(730, contents[1]).getMessageRequestType());
		// The time message's validity must be the current week: valid-from the week's start and
		// valid-to GetWeekEndDate of that start, compared as one joined string.
		Date monday = PeriodUtils.DateUtils.GetWeekStartDate(DateTime.CurrentDate()); // sent with its week
		assertEquals(monday + " - " + PeriodUtils.DateUtils.GetWeekEndDate(monday), message(730, contents[0]).getValidFrom() + " - " + message(730, contents[0]).getValidTo());
	}

	@Test
	public void aMessageToTheManagerIsSentWithItsType() throws Exception {
		Activity menu = AppDriver.signIn("1022", "demo1022"); // right 2A.7, and C21: time and expenses are handed in as one, so one message to the manager
		AppDriver.runServices(SyncService.class);
		ListActivity inbox = inbox(menu);
		RoboMenu options = new RoboMenu(inbox);
		// Polls as in the previous test, but only for item Menu.FIRST + 2, since this account gets
		// a single message to the manager.
		assertTrue(AppDriver.waitFor(() -> inbox.onPrepareOptionsMenu(options) && options.findItem(Menu.FIRST + 2) != null, 30000));
		assertEquals("Message to manager", options.findItem(Menu.FIRST + 2).getTitle().toString());
		// findItem gives null for an id the menu does not hold, so null here means no fourth item
		// was added.
		assertEquals(null, options.findItem(Menu.FIRST + 3)); // no separate message about expenses
		inbox.onOptionsItemSelected(options.findItem(Menu.FIRST + 2));
		Activity popup = AppDriver.follow(inbox);
		AppDriver.type(popup, R.id.Content, "Mijn uren en kosten van deze week kloppen niet.");
		popup.findViewById(R.id.buttonSave).performClick();
		AppDriver.returnResult(popup, inbox);
		// Polls the message list of contract 722, asked with 2 as second argument where message
		// passes 0, until a stored message matches both content and mnemonic.
		assertTrue(AppDriver.waitFor(() -> { // the stand-in lists it among 1022's messages to the manager
			try {
				return CommunicationFactory.getOnOffLineInstance().RetrieveListMessage(722, 2, 1, 15).stream()
						.anyMatch(m -> m.getContent().equals("Mijn uren en kosten van deze week kloppen niet.") && m.getTypeMnemonic().equals("E2Mt"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, 30000));
	}

	/** The message with this id or content among 1001's on the stand-in, asked the way the app asks. */
	private static Message message(Object idOrContent) {
		// Defaults to contract 700; the two-argument form serves other accounts.
		return message(700, idOrContent);
	}

	private static Message message(int contract, Object idOrContent) {
		try {
			// Fetches with arguments 0, 1 and 15 and keeps the first message whose id or content
			// equals the argument; an int is boxed to Integer and so matches only ids, a String
			// matches only content, and no match gives null, which the waitFor conditions poll on.
			return CommunicationFactory.getOnOffLineInstance().RetrieveListMessage(contract, 0, 1, 15).stream()
					.filter(m -> idOrContent.equals(m.getID()) || idOrContent.equals(m.getContent())).findFirst().orElse(null);
		} catch (Exception e) {
			// Checked failures are wrapped in IllegalStateException, so the helper needs no throws
			// clause and can be called inside waitFor conditions.
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void myInfoShowsContractAndSystemAndChangesThePassword() throws Exception {
		Activity menu = AppDriver.signIn();
		((NavigationView) menu.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(5, 0);
		Activity info = AppDriver.follow(menu);
		String contract = AppDriver.text(info);
		// The screen's text joins its fields with newlines; the contract tab must show the
		// contract number, two numbers and a name in this order.
		assertTrue(contract, contract.contains("1001/1001-1\n0.0\n36.0\nJansen\n"));
		assertFalse(info.findViewById(R.id.TeamSpinner).isShown()); // no right 2T to switch teams

		((TabHost) info.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		AppDriver.idle();
		String system = AppDriver.text(info);
		// The system tab must show 1.0.0 and Test on consecutive lines.
		assertTrue(system, system.contains("1.0.0\nTest\n"));
		AppDriver.type(info, R.id.oldPassword, "demo1234");
		AppDriver.type(info, R.id.newPassword, "nieuw123");
		AppDriver.type(info, R.id.confirmPassword, "nieuw123");
		info.findViewById(R.id.CancelPassword).performClick(); // left-handed: Save sits on the left
		assertTrue(AppDriver.waitFor(() -> AppDriver.dialogText().contains("Your password has been changed."), 30000));
		// The app now signs its calls with the new password, so the stand-in takes the next change only if it holds
		// that one; this one also puts 1001's password back for the other tests.
		assertEquals(0, CommunicationFactory.getOnOffLineInstance().changePassword(AeSimpleSHA1.SHA1("demo1234")));
	}

	@Test
	public void myInfoSwitchesContractAndTeamAndSetsLanguageAndDownload() throws Exception {
		// Signs in by hand rather than through AppDriver.signIn, because this account is asked for
		// a language, a contract and a team in turn.
		Activity login = AppDriver.launch();
		AppDriver.activate(login);
		AppDriver.type(login, R.id.entry, "1005"); // two contracts, rights 2T and 2T.1
		AppDriver.type(login, R.id.passtext, "demo3456");
		login.findViewById(R.id.ok).performClick();
		AppDriver.answer(DialogInterface.BUTTON_POSITIVE); // the language
		AppDriver.answer(DialogInterface.BUTTON_POSITIVE); // the first contract
		assertTrue(AppDriver.waitFor(() -> AppDriver.dialogText().contains("Team Oost"), 30000)); // the team to work in
		AppDriver.choose("OOST | Team Oost");
		Activity menu = AppDriver.next();
		// The chosen team is checked on the application's Global employee: team 11 on the current
		// contract.
		assertEquals(11, ((Global) menu.getApplicationContext()).getEmployee().getCurrentContract().getCurrentTeamID());
		((NavigationView) menu.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(5, 0);
		Activity info = AppDriver.follow(menu);
		EmployeeContract contract = ((Global) info.getApplicationContext()).getEmployee().getCurrentContract();
		AppDriver.runServices(); // drops the sign-in's service starts
		((Spinner) info.findViewById(R.id.ContractSpinner)).setSelection(1);
		AppDriver.idle();
		AppDriver.waitFor(() -> !AppDriver.latestDialog().isShowing(), 30000);
		assertTrue(AppDriver.waitFor(() -> AppDriver.text(info).contains("1005/1005-2\n0.0\n12.0\nOOST | Team Oost\n"), 30000));
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// getNextStartedService returns started services in order, so the contract switch must
		// start MessageService and then SyncService; the runServices call above emptied earlier
		// starts, so these come from the switch.
		assertEquals(MessageService.class.getName(), app.getNextStartedService().getComponent().getClassName()); // restarted
		assertEquals(SyncService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		((Spinner) info.findViewById(R.id.TeamSpinner)).setSelection(1);
		AppDriver.idle();
		// Fetched again from Global after both switches instead of reusing the value read before
		// them.
		contract = ((Global) info.getApplicationContext()).getEmployee().getCurrentContract();
		assertEquals(705, contract.getID());
		assertEquals(10, contract.getCurrentTeamID());

		((TabHost) info.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		AppDriver.idle();
		// The storage permission is granted before the automatic download checkbox is clicked.
		app.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		info.findViewById(R.id.checkBoxAutomaticDownload).performClick();
		// The click is checked through the stored preference, not only through the checkbox.
		assertTrue(EmployeePreferenceUtils.getAutomaticallyDownloadAttachments());
		((Spinner) info.findViewById(R.id.LanguageSpinner)).setSelection(1); // English; the screen restarts
		AppDriver.idle();
		// The language change finishes this activity; follow returns the one started in its place,
		// whose second tab is opened again to check that language and download setting survived.
		assertTrue(info.isFinishing());
		Activity again = AppDriver.follow(info);
		((TabHost) again.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		AppDriver.idle();
		assertTrue(AppDriver.text(again).contains("Automatic download\n1.0.0\nTest\nEnglish\n"));
		assertTrue(((CheckBox) again.findViewById(R.id.checkBoxAutomaticDownload)).isChecked());
	}
}
