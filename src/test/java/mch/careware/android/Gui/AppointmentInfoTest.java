package mch.careware.android.Gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.net.URI;
import java.security.KeyStore;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Services.SyncService;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.ReferenceUtils;
import mch.careware.android.WCF.JSON.JSONMobileServiceClient;
import mch.careware.android.testing.AppDriver;
import mch.careware.android.testing.AppTestRunner;

/** Job 7: an appointment's details from the day agenda; a note added there reaches the stand-in. */
@RunWith(AppTestRunner.class)
public class AppointmentInfoTest {
	@After
	public void stopServices() {
		SyncService.Stop();
	}

	@Test
	public void showsTheClientAndStoresANewNote() throws Exception {
		Activity menu = AppDriver.signIn();
		AppDriver.runServices(SyncService.class);
		menu.findViewById(R.id.menuAgenda).performClick();
		frmDay day = (frmDay) AppDriver.follow(menu);
		Activity info = open(day, "De Vries");
		assertTrue(AppDriver.waitFor(() -> AppDriver.text(info).contains("Z3101(WMO) | PV - Persoonlijke verzorging"), 30000));
		assertTrue(AppDriver.text(info).contains("De Vries, A."));
		assertFalse(info.findViewById(R.id.appointmentInfoSummaryToa).isShown()); // no original times, no such section

		select(info, frmAppointmentInfo.TABNOTES);
		info.onOptionsItemSelected(new RoboMenuItem(frmAppointmentInfo.MENU_NOTE_ADD));
		Activity popup = AppDriver.follow(info);
		popup.findViewById(R.id.buttonSave).performClick();
		assertEquals("Type a note first", ShadowToast.getTextOfLatestToast());
		assertFalse(popup.isFinishing());
		AppDriver.type(popup, R.id.noteText, "Sleutel ligt bij de buren");
		popup.findViewById(R.id.buttonSave).performClick();
		AppDriver.returnResult(popup, info);

		KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
		trust.load(info.getResources().openRawResource(R.raw.truststore), "TRUSTSTORE_PASSWORD".toCharArray());
		JSONMobileServiceClient server = new JSONMobileServiceClient(((Global) info.getApplication()).getWCFUser(), trust,
				new URI(ReferenceUtils.GetServiceLocation()));
		assertTrue(AppDriver.waitFor(() -> note(server, "Sleutel ligt bij de buren") != null, 30000));
		assertTrue(AppDriver.text(info).contains("Sleutel ligt bij de buren"));

		// edited from the notes tab's context menu, the note keeps an author on the stand-in: the editor
		ListView notes = info.findViewById(R.id.note_listview);
		int note = 0;
		while (!AppDriver.text(notes.getAdapter().getView(note, null, notes)).contains("Sleutel ligt bij de buren"))
			note++;
		Fragment notesTab = ((FragmentActivity) info).getSupportFragmentManager().findFragmentByTag(frmAppointmentInfo.TABNOTES);
		ContextMenuBuilder edit = new ContextMenuBuilder(info);
		AdapterView.AdapterContextMenuInfo at = new AdapterView.AdapterContextMenuInfo(null, note, 0);
		edit.setCurrentMenuInfo(at);
		notesTab.onCreateContextMenu(edit, notes, at);
		notesTab.onContextItemSelected(edit.getItem(0));
		Activity editor = AppDriver.follow(info);
		AppDriver.type(editor, R.id.noteText, "Sleutel ligt onder de mat");
		editor.findViewById(R.id.buttonSave).performClick();
		AppDriver.returnResult(editor, info);
		assertTrue(AppDriver.waitFor(() -> note(server, "Sleutel ligt onder de mat") != null, 30000));
		assertEquals("Jansen, J.", note(server, "Sleutel ligt onder de mat").getString("Author"));
	}

	@Test
	public void notesAProductOfAClientFoundInTheClientSearch() throws Exception {
		Activity menu = AppDriver.signIn("1025", "demo1025"); // right 6.2 on team 10, the team of 2001's zop
		AppDriver.runServices(SyncService.class);
		menu.findViewById(R.id.menuClients).performClick();
		ListActivity search = (ListActivity) AppDriver.follow(menu);
		AppDriver.type(search, R.id.editTextClientSearch, "Vries");
		search.findViewById(R.id.buttonClientSearch).performClick();
		assertTrue(AppDriver.waitFor(() -> search.getListAdapter().getCount() > 1, 30000));
		AppDriver.contextAction(search, search.getListView(), PlanOfferNotifyTest.row(search.getListView(), "De Vries"), "Notes");
		Activity info = AppDriver.follow(search);
		assertTrue(AppDriver.waitFor(() -> AppDriver.text(info).contains("Mevrouw slaapt slecht"), 30000)); // the notes, loaded after the client
		info.onOptionsItemSelected(new RoboMenuItem(frmAppointmentInfo.MENU_NOTE_ADD));
		Activity popup = AppDriver.follow(info);
		Spinner levels = popup.findViewById(R.id.noteLevelSpinner);
		int product = 0;
		while (!levels.getAdapter().getItem(product).toString().contains("Persoonlijke verzorging"))
			product++;
		levels.setSelection(product);
		AppDriver.type(popup, R.id.noteText, "Wil liever 's avonds gewassen worden");
		popup.findViewById(R.id.buttonSave).performClick();
		AppDriver.returnResult(popup, info);
		KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
		trust.load(info.getResources().openRawResource(R.raw.truststore), "TRUSTSTORE_PASSWORD".toCharArray());
		JSONMobileServiceClient server = new JSONMobileServiceClient(((Global) info.getApplication()).getWCFUser(), trust,
				new URI(ReferenceUtils.GetServiceLocation()));
		assertTrue(AppDriver.waitFor(() -> note(server, "Wil liever 's avonds gewassen worden") != null, 30000));
		assertEquals(4001, note(server, "Wil liever 's avonds gewassen worden").getInt("ZopProductID"));
	}

	/** 2001's note with this content on the stand-in, asked the app's way; null while there is none. */
	private static JSONObject note(JSONMobileServiceClient server, String content) {
		try {
			JSONArray notes = server.RetrieveClientNotes(700, DateTime.FormatDateTimeDay(DateTime.CurrentDate()), 2001, null);
			for (int i = 0; i < notes.length(); i++)
				if (content.equals(notes.getJSONObject(i).optString("Content")))
					return notes.getJSONObject(i);
			return null;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void showsALocationsTabsAndOpensAnEventsPlanning() throws Exception {
		Activity menu = AppDriver.signIn("1005", "demo3456");
		AppDriver.runServices(SyncService.class);
		menu.findViewById(R.id.menuAgenda).performClick();
		frmDay day = (frmDay) AppDriver.follow(menu);
		Activity location = open(day, "Zorgcentrum West"); // 26003, in room Kamer 1
		select(location, frmAppointmentInfo.TABLOCATION);
		assertTrue(AppDriver.waitFor(() -> AppDriver.text(location).contains("Balie"), 30000));
		select(location, frmAppointmentInfo.TABLOCATIONDETAILS);
		assertTrue(AppDriver.waitFor(() -> AppDriver.text(location).contains("4711"), 30000));

		Activity event = open(day, "Scholing tilliften"); // 26004, an event: its tab opens the planning app by the event's id (C1000)
		select(event, frmAppointmentInfo.TABEVENTINFO);
		assertTrue(AppDriver.waitFor(() -> AppDriver.text(event).contains("Scholing tilliften voor team West"), 30000));
		String link = "evtplan://event/5d1c9a2e-7b3f-4c1a-9e2d-260040000001";
		shadowOf(event.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), new ResolveInfo());
		event.findViewById(R.id.eventButtonOpen).performClick();
		assertEquals(link, shadowOf(event).getNextStartedActivity().getDataString());
	}

	/** Opens the information of the day's row that shows {@code text}. */
	private static Activity open(frmDay day, String text) throws Exception {
		assertTrue(AppDriver.waitFor(() -> AppDriver.rows(day.getListView()).contains(text), 30000));
		int row = 0;
		while (!AppDriver.text(day.getListAdapter().getView(row, null, day.getListView())).contains(text))
			row++;
		AppDriver.contextAction(day, day.getListView(), row, "Open information");
		return AppDriver.follow(day);
	}

	private static void select(Activity info, String tag) {
		TabLayout tabs = info.findViewById(R.id.tab_layout);
		for (int i = 0; i < tabs.getTabCount(); i++)
			if (tag.equals(tabs.getTabAt(i).getTag()))
				tabs.getTabAt(i).select();
		AppDriver.idle();
	}

	@Test
	public void showsAnEventOnItsTab() throws Exception {
		Activity menu = AppDriver.signIn();
		AppDriver.runServices(SyncService.class);
		menu.findViewById(R.id.menuAgenda).performClick();
		frmDay day = (frmDay) AppDriver.follow(menu);
		day.findViewById(R.id.ButtonCalendar).performClick();
		Calendar date = Calendar.getInstance();
		date.add(Calendar.DATE, 2);
		DatePickerDialog picker = (DatePickerDialog) AppDriver.latestDialog();
		picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppDriver.waitFor(() -> AppDriver.rows(day.getListView()).contains("Teamoverleg"), 30000));
		AppDriver.contextAction(day, day.getListView(), PlanOfferNotifyTest.row(day.getListView(), "Teamoverleg"),
				day.getString(R.string.event_planning_header_tab));
		Activity info = AppDriver.follow(day);
		assertTrue(AppDriver.waitFor(() -> info.findViewById(R.id.eventInfoView) != null && info.findViewById(R.id.eventInfoView).isShown(), 30000));
		assertTrue(AppDriver.text(info).contains("Evaluatie zorgplannen team West"));
		assertFalse(info.findViewById(R.id.buttonRetry).isShown());
	}
}
