package mch.careware.android.Gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.view.Menu;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import HelpLine.Application.Utils.LoggingUtils;
import mch.careware.android.Adapter.AttachmentQueueAdapter;
import mch.careware.android.Classes.ExternalTasks.ExternalTaskState;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.R;
import mch.careware.android.Services.SyncAttachmentUploadService;
import mch.careware.android.Services.SyncService;
import mch.careware.android.Sync.SyncAdapter;
import mch.careware.android.Utils.AttachmentUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.ViewModels.TaskAppointmentViewModel;
import mch.careware.android.testing.AppDriver;
import mch.careware.android.testing.AppTestRunner;

import net.lingala.zip4j.ZipFile;

/**
 * As 1004, whose config turns the external tasks on: the task agenda, the support view, a file shared from another app,
 * and the attachment upload and download.
 */
@RunWith(AppTestRunner.class)
public class TasksSupportAndSharedFilesTest {
	/** Signs in as 1004, who has let the app use the storage. */
	private static Activity signIn() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return AppDriver.signIn("1004", "demo9012");
	}

	/** 1004's day as the stand-in holds it, asked the way the app asks. */
	private static JSONObject serverDay(Activity activity) throws Exception {
		return DayAgendaTest.server(activity).RetrieveAgendaView(703, DateTime.CurrentDate(), new HashMap<String, String>());
	}

	private static String values(JSONArray rows, String key) throws Exception {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < rows.length(); i++)
			out.append(rows.getJSONObject(i).opt(key)).append(';');
		return out.toString();
	}

	/** Another app shares a PDF: the activity that the manifest's intent filters pick, built from the intent. */
	private static Activity share(Activity from, String name) throws Exception {
		File file = new File(from.getCacheDir(), name);
		Files.write(file.toPath(), ("Inhoud van " + name).getBytes());
		Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		ActivityInfo target = from.getPackageManager().resolveActivity(send, 0).activityInfo;
		return AppDriver.start(send.setClassName(target.packageName, target.name));
	}

	/** Picks the registration or task titled {@code title} for the shared file and attaches it. */
	private static void attach(Activity share, String title) {
		Spinner options = share.findViewById(R.id.spinner2);
		for (int i = 0; i < options.getCount(); i++)
			if (options.getItemAtPosition(i).toString().endsWith(title))
				options.setSelection(i);
		share.findViewById(R.id.buttonAttachFile).performClick();
		assertEquals("Attachment saved", ShadowToast.getTextOfLatestToast());
	}

	/** Taps the action button of a task row and waits for the task's new local state. */
	private static void tap(ListView tasks, int row, ExternalTaskState state) throws Exception {
		tasks.getAdapter().getView(row, null, tasks).findViewById(R.id.ButtonAction).performClick();
		AppDriver.waitFor(() -> ((TaskAppointmentViewModel) tasks.getAdapter().getItem(row)).getState() == state, 30000);
	}

	/** A new process for each test: Robolectric gives each a new app and files, but the app's database helper is process-wide (FileProvider's roots: AppDriver.launch). */
	@Before
	public void newProcess() throws Exception {
		Field database = DatabaseHelper.class.getDeclaredField("instance");
		database.setAccessible(true);
		if (database.get(null) != null)
			((DatabaseHelper) database.get(null)).close();
		database.set(null, null);
	}

	/** The services stop, and the next test gets no database or roots of this one. */
	@After
	public void endProcess() throws Exception {
		SyncService.Stop();
		SyncAttachmentUploadService.Stop();
		newProcess();
	}

	@Test
	public void externalTaskIsStartedCommentedStoppedAndClosed() throws Exception {
		Activity menu = signIn();
		AppDriver.runServices(SyncService.class, SyncAttachmentUploadService.class);
		// switched on in My info, today's attachments come down by themselves
		((NavigationView) menu.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(5, 0);
		Activity myInfo = AppDriver.follow(menu);
		((TabHost) myInfo.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		myInfo.findViewById(R.id.checkBoxAutomaticDownload).performClick();
		assertTrue(AppDriver.waitFor(() -> AttachmentUtils.AttachmentExistsAndNotEmpty("9d4c1a2b-6e3f-4a5b-8c7d-6903f0000001.pdf"), 30000));
		menu.findViewById(R.id.menuAgenda).performClick();
		Activity agenda = AppDriver.follow(menu);
		ListView tasks = agenda.findViewById(R.id.appointmentListView);
		AppDriver.waitFor(() -> tasks.getAdapter().getCount() == 3, 30000);
		assertTrue(AppDriver.rows(tasks).contains("1: Lekkage keuken Els Mulder Havenstraat 3 3024AB Rotterdam P2 10:00 11:00"));
		tap(tasks, 1, ExternalTaskState.InProgress);
		AppDriver.contextAction(agenda, tasks, 1, agenda.getString(R.string.externaltask_tab_comments));
		Activity task = AppDriver.follow(agenda);
		task.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST));
		Activity comment = AppDriver.follow(task);
		AppDriver.type(comment, R.id.commentText, "Kraan vervangen");
		comment.findViewById(R.id.buttonSave).performClick();
		AppDriver.returnResult(comment, task);
		assertTrue(AppDriver.text(task).contains("Kraan vervangen"));
		// its registration tab, unchanged, offers no Save
		TabLayout tabs = task.findViewById(R.id.tab_layout);
		for (int i = 0; i < tabs.getTabCount(); i++)
			if (frmTaskAppointmentInfo.TABREGISTRATION.equals(tabs.getTabAt(i).getTag()))
				tabs.getTabAt(i).select();
		AppDriver.idle();
		assertTrue(task.findViewById(R.id.resultEdit).isShown() && !task.findViewById(R.id.registrationEditSave).isShown());
		tap(tasks, 1, ExternalTaskState.Completed);
		tap(tasks, 1, ExternalTaskState.Completed);
		AppDriver.answer(DialogInterface.BUTTON_POSITIVE); // close it
		assertEquals(ExternalTaskState.Done, ((TaskAppointmentViewModel) tasks.getAdapter().getItem(1)).getState());
		tap(tasks, 2, ExternalTaskState.Assigned); // a created task with a start is reserved
		AppDriver.waitFor(() -> SyncAdapter.GetAlLItemsInQueue().isEmpty(), 30000);
		JSONObject day = serverDay(agenda), closed = day.getJSONArray("ExternalTasks").getJSONObject(0);
		assertEquals(8101, closed.getInt("Id2"));
		assertEquals(ExternalTaskState.Done.getValue(), closed.getInt("State"));
		assertFalse(closed.isNull("RegisteredStart") || closed.isNull("RegisteredEnd"));
		assertTrue(values(day.getJSONArray("ExternalTaskComments"), "Content").contains("Kraan vervangen"));
		JSONObject reserved = day.getJSONArray("ExternalTasks").getJSONObject(2);
		assertEquals(26005, reserved.getInt("Id2"));
		assertEquals(ExternalTaskState.Assigned.getValue(), reserved.getInt("State"));
	}

	@Test
	public void supportViewRemovesAnUploadExportsAndLogs() throws Exception {
		Activity menu = signIn();
		attach(share(menu, "kwitantie.pdf"), "De Vries, A.");
		AppDriver.runServices(SyncService.class); // the upload service stays off, so the upload waits in its queue
		AppDriver.waitFor(() -> !AttachmentQueueAdapter.RetrieveQueue().isEmpty(), 30000);
		for (int tap = 0; tap < 10; tap++)
			menu.findViewById(R.id.imageButton1).performClick();
		((NavigationView) menu.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(100, 0);
		Activity support = AppDriver.follow(menu);
		assertTrue(AppDriver.text(support).contains("https://localhost:8443/mobile/\n530\n"));
		support.findViewById(R.id.buttonAttachments).performClick();
		assertFalse(support.findViewById(R.id.serverEnvironmentValue).isShown() || support.findViewById(R.id.toggleButton).isShown());
		ListView queue = support.findViewById(R.id.attachmentsListView);
		assertTrue(AppDriver.rows(queue).startsWith("0: kwitantie.pdf Attachment queued"));
		AppDriver.contextAction(support, queue, 0, "Remove From Queue");
		assertEquals("", AppDriver.rows(queue));
		assertTrue(AttachmentQueueAdapter.RetrieveQueue().isEmpty());
		support.findViewById(R.id.buttonLogs).performClick();
		support.findViewById(R.id.toggleButton).performClick();
		AppDriver.answer(DialogInterface.BUTTON_POSITIVE); // logging on
		assertTrue(AppDriver.rows(support.findViewById(R.id.logsListView)).contains("Logging is now enabled"));
		support.findViewById(R.id.mailButton).performClick();
		AppDriver.answer(DialogInterface.BUTTON_POSITIVE); // export
		Intent mail = shadowOf(support).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		File zip = new File(AttachmentUtils.GetOutboxDir(), ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
		assertTrue(new ZipFile(zip).isEncrypted());
		assertEquals("data.db", new ZipFile(zip).getFileHeaders().get(0).getFileName());
		support.findViewById(R.id.toggleButton).performClick();
		AppDriver.answer(DialogInterface.BUTTON_POSITIVE); // logging off
		assertFalse(LoggingUtils.loggingEnabled());
	}

	/** 1030 deletes the registration (33601) of her started visit 33001 while the sync waits: the support view's sync queue shows both ids. */
	@Test
	public void supportViewShowsAQueuedDeletesAppointmentAndRecordedId() throws Exception {
		Activity menu = AppDriver.signIn("1030", "demo3030");
		AppDriver.runServices(SyncService.class);
		menu.findViewById(R.id.menuAgenda).performClick();
		frmDay day = (frmDay) AppDriver.follow(menu);
		assertTrue(AppDriver.waitFor(() -> DayAgendaTest.rowOf(day.getListView(), 33001) >= 0, 30000));
		DayAgendaTest.pauseSync();
		AppDriver.contextAction(day, day.getListView(), DayAgendaTest.rowOf(day.getListView(), 33001), day.getString(R.string.context_delete_registration_app));
		AppDriver.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppDriver.waitFor(() -> !SyncAdapter.GetAlLItemsInQueue().isEmpty(), 30000));
		for (int tap = 0; tap < 10; tap++)
			menu.findViewById(R.id.imageButton1).performClick();
		((NavigationView) menu.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(100, 0);
		Activity support = AppDriver.follow(menu);
		support.findViewById(R.id.buttonSync).performClick();
		String rows = AppDriver.rows(support.findViewById(R.id.syncListView));
		assertTrue(rows, rows.contains(" 33001 33601"));
	}

	/** A PDF opened with the app (VIEW) attaches; an image, which the app reads from the stream, is offered by SEND only and attaches. */
	@Test
	public void aPdfOpenedWithTheAppAndAnImageSentToItAttach() throws Exception {
		Activity menu = signIn();
		Uri pdf = Uri.fromFile(new File(menu.getCacheDir(), "brief.pdf")), photo = Uri.fromFile(new File(menu.getCacheDir(), "foto.jpg"));
		Files.write(new File(pdf.getPath()).toPath(), "Inhoud van brief.pdf".getBytes());
		Files.write(new File(photo.getPath()).toPath(), "Inhoud van foto.jpg".getBytes());
		assertNull(menu.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(photo, "image/jpeg"), 0));
		for (Intent intent : new Intent[] { new Intent(Intent.ACTION_VIEW).setDataAndType(pdf, "application/pdf"),
				new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo) }) {
			ActivityInfo target = menu.getPackageManager().resolveActivity(intent, 0).activityInfo;
			attach(AppDriver.start(intent.setClassName(target.packageName, target.name)), "De Vries, A.");
		}
	}

	@Test
	public void sharedFilesGoToADaysRegistrationAndTaskAndAreUploadedVerified() throws Exception {
		Activity menu = signIn();
		Activity share = share(menu, "meterstand.pdf");
		for (int years : new int[] { -1, 0 }) { // a day long handed in, then today
			Calendar day = Calendar.getInstance();
			day.add(Calendar.YEAR, years);
			AppDriver.pickDate(share.findViewById(R.id.buttonRegistrationDate), day);
			assertEquals(years == 0, share.findViewById(R.id.buttonAttachFile).isEnabled());
		}
		attach(share, "De Vries, A.");
		attach(share(menu, "bon.pdf"), "Storing cv-ketel");
		AppDriver.runServices(SyncService.class, SyncAttachmentUploadService.class);
		// the upload service starts its queue 150 ms after it hears of an upload, so the looper's clock moves on
		AppDriver.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return SyncAdapter.GetAlLItemsInQueue().isEmpty() && AttachmentQueueAdapter.RetrieveQueue().isEmpty();
		}, 30000);
		// the stand-in lists an upload with the day once it has verified its checksum
		JSONObject server = serverDay(menu);
		assertTrue(values(server.getJSONArray("AttachmentInfo"), "Name").contains("meterstand;"));
		assertEquals(1, server.getJSONArray("RecordedAttachments").length());
		assertTrue(values(server.getJSONArray("ExternalTaskAttachments"), "Name").contains("bon;"));
	}
}
