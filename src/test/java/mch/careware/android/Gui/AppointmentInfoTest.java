package mch.careware.android.Gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ListActivity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import mch.careware.android.R;
import mch.careware.android.Services.SyncAttachmentUploadService;
import mch.careware.android.Services.SyncService;
import mch.careware.android.Sync.SyncAdapter;
import mch.careware.android.Utils.AttachmentUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.WCF.JSON.JSONMobileServiceClient;
import mch.careware.android.testing.AppDriver;
import mch.careware.android.testing.AppTestRunner;

/** An appointment's details from the day agenda; a note added there reaches the stand-in. */
@RunWith(AppTestRunner.class)
public class AppointmentInfoTest {
	@After
	public void stopServices() {
		SyncService.Stop();
		SyncAttachmentUploadService.Stop();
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
		// the Zorgplan's download, asked for and stopped before the sync takes it, leaves the sync queue
		DayAgendaTest.pauseSync();
		Robolectric.buildService(SyncService.class).create(); // running, its thread not yet started
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		ShadowStatFs.registerStats(AttachmentUtils.GetAttachmentDir(), 1000, 1000, 1000); // the device has room
		attachmentAction(info, "Download");
		assertEquals(1, SyncAdapter.GetAlLItemsInQueue().size());
		attachmentAction(info, "Stop download");
		assertTrue(SyncAdapter.GetAlLItemsInQueue().isEmpty());
		DayAgendaTest.resumeSync();
		// the care-info tab gives De Vries's indication of 240 minutes a week in hours too
		select(info, frmAppointmentInfo.TABCAREINFO);
		assertTrue(AppDriver.waitFor(() -> AppDriver.text(info).contains("Indication: 04:00"), 30000));
		String careInfo = AppDriver.text(info);
		assertTrue(careInfo, careInfo.contains("(4 hours a week)"));

		select(info, frmAppointmentInfo.TABNOTES);
		info.onOptionsItemSelected(new RoboMenuItem(frmAppointmentInfo.MENU_NOTE_ADD));
		Activity popup = AppDriver.follow(info);
		popup.findViewById(R.id.buttonSave).performClick();
		assertEquals("Type a note first", ShadowToast.getTextOfLatestToast());
		assertFalse(popup.isFinishing());
		AppDriver.type(popup, R.id.noteText, "Sleutel ligt bij de buren");
		popup.findViewById(R.id.buttonSave).performClick();
		AppDriver.returnResult(popup, info);

		JSONMobileServiceClient server = DayAgendaTest.server(info);
		assertTrue(AppDriver.waitFor(() -> note(server, "Sleutel ligt bij de buren") != null, 30000));
		assertTrue(AppDriver.waitFor(() -> AppDriver.text(info).contains("Sleutel ligt bij de buren"), 30000));

		// edited from the notes tab's context menu, the note keeps an author on the stand-in: the editor
		ListView notes = info.findViewById(R.id.note_listview);
		// its insert has left the sync queue, which queues no edit of a queued note
		assertTrue(AppDriver.waitFor(() -> SyncAdapter.GetAlLItemsInQueue().isEmpty(), 30000));
		// the day's refresh takes the new note in and stores the day's notes anew, under new local ids; the user comes back to
		// the screen, which lists them again (an edit from a list read before a refresh goes to a note no longer stored)
		refreshDay();
		new Instrumentation().callActivityOnPause(info);
		new Instrumentation().callActivityOnResume(info);
		AppDriver.afterQueuedTasks();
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
		JSONMobileServiceClient server = DayAgendaTest.server(info);
		assertTrue(AppDriver.waitFor(() -> note(server, "Wil liever 's avonds gewassen worden") != null, 30000));
		assertEquals(4001, note(server, "Wil liever 's avonds gewassen worden").getInt("ZopProductID"));
	}

	/** Has the sync service refresh the day, as it does by itself every two minutes, and waits for its reply. */
	private static void refreshDay() throws InterruptedException {
		CountDownLatch replied = new CountDownLatch(1);
		BroadcastReceiver reply = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				replied.countDown();
			}
		};
		IntentFilter replies = new IntentFilter(SyncService.INFORMAPPOINTMENTSREFRESHED);
		replies.addAction(SyncService.INFORMAPPOINTMENTSNOREFRESH);
		replies.addAction(SyncService.INFORMAPPOINTMENTSREFRESHFAILED);
		RuntimeEnvironment.getApplication().registerReceiver(reply, replies);
		assertTrue(SyncService.SetCanUpdateAppointments(DateTime.CurrentDate()));
		assertTrue(AppDriver.waitFor(() -> replied.getCount() == 0, 30000));
		RuntimeEnvironment.getApplication().unregisterReceiver(reply);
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
		Activity unknown = open(day, "Dagbesteding Oost"); // 26006, in a room the day doesn't carry: its location tab closes the screen
		select(unknown, frmAppointmentInfo.TABLOCATION);
		assertTrue(unknown.isFinishing());

		Activity event = open(day, "Scholing tilliften"); // 26004, an event: its tab opens the planning app by the event's id (C1000)
		select(event, frmAppointmentInfo.TABEVENTINFO);
		assertTrue(AppDriver.waitFor(() -> AppDriver.text(event).contains("Scholing tilliften voor team West"), 30000));
		String link = "evtplan://event/5d1c9a2e-7b3f-4c1a-9e2d-260040000001";
		shadowOf(event.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), new ResolveInfo());
		event.findViewById(R.id.eventButtonOpen).performClick();
		assertEquals(link, shadowOf(event).getNextStartedActivity().getDataString());
	}

	@Test
	public void leavingAnEventWhileItLoadsLeavesTheAppRunning() throws Exception {
		Activity event = open(PlanOfferNotifyTest.openDay(AppDriver.signIn("1005", "demo3456")), "Scholing tilliften"); // once the day is loaded
		TabLayout tabs = event.findViewById(R.id.tab_layout);
		assertTrue(AppDriver.waitFor(() -> {
			for (int i = 0; i < tabs.getTabCount(); i++)
				if (frmAppointmentInfo.TABEVENTINFO.equals(tabs.getTabAt(i).getTag())) {
					tabs.getTabAt(i).select(); // starts loading the event
					return true;
				}
			return false;
		}, 30000));
		FutureTask<Void> loaded = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(loaded);
		loaded.get(30, TimeUnit.SECONDS); // loaded; the result waits on the main looper
		AppDriver.leave(event); // the user goes back before it shows
		AppDriver.idle(); // the result arrives after the screen is gone
		assertTrue(event.isDestroyed());
	}

	@Test
	public void theRegistrationTabsMenuAttachesASignatureCameraPhotoVideoAndReceivedFile() throws Exception {
		// 1023's config turns the attachments on (C63); the device has a camera and a camera app, which the user lets the app use
		PackageManager device = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(device).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(device).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), new ResolveInfo());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		frmDay day = DayAgendaTest.visitDone("1023", "demo1023", 32221);
		File received = new File(AttachmentUtils.GetInboxDir(), "verwijsbrief.pdf"); // a file the app received earlier
		received.getParentFile().mkdirs();
		Files.write(received.toPath(), "Verwijsbrief".getBytes());
		Activity info = open(day, "Bos, H.");
		select(info, frmAppointmentInfo.TABREGISTRATION);
		RoboMenu menu = new RoboMenu(info);
		assertTrue(AppDriver.waitFor(() -> info.onPrepareOptionsMenu(menu) && menu.size() == 7, 30000)); // signature, camera, photo, recording, video, received file, barcode

		info.onOptionsItemSelected(menu.findItem(frmAppointmentInfo.MENU_ADD_SIGNATURE));
		Activity pad = AppDriver.follow(info);
		AppDriver.sign(pad);
		assertTrue(pad.isFinishing());
		AppDriver.returnResult(pad, info);
		info.onOptionsItemSelected(menu.findItem(frmAppointmentInfo.MENU_ADD_CAMERA)); // the camera writes its photo where the app asked
		Intent camera = shadowOf(info).getNextStartedActivity();
		Files.write(new File(AttachmentUtils.GetAttachmentDir(), ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment()).toPath(), "foto".getBytes());
		shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
		for (Object[] pick : new Object[][] { { frmAppointmentInfo.MENU_ADD_PHOTO, "wond.png" }, { frmAppointmentInfo.MENU_RECORD_VIDEO, "lopen.mp4" } }) {
			File file = new File(info.getCacheDir(), (String) pick[1]); // the gallery or camera app returns its file
			Files.write(file.toPath(), ((String) pick[1]).getBytes());
			info.onOptionsItemSelected(menu.findItem((Integer) pick[0]));
			shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
			assertEquals("Attachment saved", ShadowToast.getTextOfLatestToast());
		}
		info.onOptionsItemSelected(menu.findItem(frmAppointmentInfo.MENU_PICK_FILE));
		Activity picker = AppDriver.follow(info);
		((ListView) picker.findViewById(R.id.listViewFiles)).performItemClick(null, 0, 0);
		picker.findViewById(R.id.buttonPickFile).performClick();
		AppDriver.returnResult(picker, info);
		assertEquals("Attachment saved", ShadowToast.getTextOfLatestToast());
		DayAgendaTest.resumeSync();

		// uploaded, the stand-in lists the five on the visit's registration, the signature signed
		JSONMobileServiceClient server = DayAgendaTest.server(info);
		assertTrue(AppDriver.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				JSONObject agenda = server.RetrieveAgendaView(723, DateTime.CurrentDate(), new HashMap<String, String>());
				return agenda.getJSONArray("RecordedAttachments").length() == 5 && agenda.getJSONArray("RecordedAttachments").toString().contains("\"SignatureType\":1")
						&& agenda.getJSONArray("AttachmentInfo").toString().matches(".*wond.*lopen.*verwijsbrief.*");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, 30000));
	}

	@Test
	public void showsTheContractorsOfTheVisitsProductToDialAndMail() throws Exception {
		Activity menu = AppDriver.signIn("1020", "demo1020");
		AppDriver.runServices(SyncService.class);
		menu.findViewById(R.id.menuAgenda).performClick();
		frmDay day = (frmDay) AppDriver.follow(menu);
		assertTrue(AppDriver.waitFor(() -> DayAgendaTest.rowOf(day.getListView(), 32201) >= 0, 30000));
		AppDriver.contextAction(day, day.getListView(), DayAgendaTest.rowOf(day.getListView(), 32201), "Open information");
		Activity info = AppDriver.follow(day); // the visit to Bos, H., whose product names a provider and an organisation
		assertTrue(AppDriver.waitFor(() -> info.findViewById(R.id.contractorContainer) != null && info.findViewById(R.id.contractorContainer).isShown(), 30000));
		String shown = AppDriver.text(info.findViewById(R.id.contractorItemContainer));
		assertTrue(shown, shown.startsWith("Thuiszorg Rijnmond\nTZR\n010-5553211\nplanning@thuiszorg-rijnmond.example.org\nZorggroep Zuid\nZGZ\nDorpsweg 40"));
		info.findViewById(R.id.contractorProviderDial).performClick();
		assertEquals("tel:010-5553211", shadowOf(info).getNextStartedActivity().getDataString());
		info.findViewById(R.id.contractorProviderMail).performClick();
		assertEquals("planning@thuiszorg-rijnmond.example.org", shadowOf(info).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	/** Chooses an action of the context menu of the information tab's first attachment. */
	private static void attachmentAction(Activity info, String title) {
		AppDriver.idle();
		Fragment tab = ((FragmentActivity) info).getSupportFragmentManager().findFragmentByTag(frmAppointmentInfo.TABINFORMATION);
		ContextMenuBuilder menu = new ContextMenuBuilder(info);
		tab.onCreateContextMenu(menu, ((ViewGroup) info.findViewById(R.id.attachmentHolder)).getChildAt(0), null);
		for (int i = 0; i < menu.size(); i++)
			if (title.contentEquals(menu.getItem(i).getTitle()))
				tab.onContextItemSelected(menu.getItem(i));
	}

	/** Opens the information of the day's row that shows {@code text}. */
	private static Activity open(frmDay day, String text) throws Exception {
		assertTrue(AppDriver.waitFor(() -> !loading() && AppDriver.rows(day.getListView()).contains(text), 30000)); // the day's refresh done
		int row = 0;
		while (!AppDriver.text(day.getListAdapter().getView(row, null, day.getListView())).contains(text))
			row++;
		AppDriver.contextAction(day, day.getListView(), row, "Open information");
		Activity info = AppDriver.follow(day);
		TabLayout tabs = info.findViewById(R.id.tab_layout);
		// the screen draws its tabs under its loading dialog, which keeps the user out until the client's data is loaded
		assertTrue(AppDriver.waitFor(() -> tabs.getTabCount() > 0 && !loading(), 30000));
		return info;
	}

	/** Whether a progress dialog shows, which the user cannot get past. */
	private static boolean loading() {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof ProgressDialog && dialog.isShowing())
				return true;
		return false;
	}

	/** Selects the tab once the screen has drawn its tabs, which it does when its data has loaded. */
	private static void select(Activity info, String tag) throws InterruptedException {
		TabLayout tabs = info.findViewById(R.id.tab_layout);
		assertTrue(AppDriver.waitFor(() -> {
			for (int i = 0; i < tabs.getTabCount(); i++)
				if (tag.equals(tabs.getTabAt(i).getTag())) {
					tabs.getTabAt(i).select();
					return true;
				}
			return false;
		}, 30000));
		AppDriver.idle();
	}

	@Test
	public void showsAnEventOnItsTab() throws Exception {
		Activity menu = AppDriver.signIn();
		AppDriver.runServices(SyncService.class);
		menu.findViewById(R.id.menuAgenda).performClick();
		frmDay day = (frmDay) AppDriver.follow(menu);
		Calendar date = Calendar.getInstance();
		date.add(Calendar.DATE, 2);
		AppDriver.pickDate(day.findViewById(R.id.ButtonCalendar), date);
		assertTrue(AppDriver.waitFor(() -> AppDriver.rows(day.getListView()).contains("Teamoverleg"), 30000));
		AppDriver.contextAction(day, day.getListView(), PlanOfferNotifyTest.row(day.getListView(), "Teamoverleg"),
				day.getString(R.string.event_planning_header_tab));
		Activity info = AppDriver.follow(day);
		assertTrue(AppDriver.waitFor(() -> info.findViewById(R.id.eventInfoView) != null && info.findViewById(R.id.eventInfoView).isShown(), 30000));
		assertTrue(AppDriver.text(info).contains("Evaluatie zorgplannen team West"));
		assertFalse(info.findViewById(R.id.buttonRetry).isShown());
	}
}
