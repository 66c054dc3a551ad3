package mch.careware.android.Gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URI;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.DayItem;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Services.SyncAttachmentUploadService;
import mch.careware.android.Services.SyncService;
import mch.careware.android.Sync.SyncAdapter;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.ReferenceUtils;
import mch.careware.android.WCF.JSON.JSONMobileServiceClient;
import mch.careware.android.testing.AppDriver;
import mch.careware.android.testing.AppTestRunner;

@RunWith(AppTestRunner.class)
public class DayAgendaTest {
	@After
	public void stopSync() {
		SyncService.Stop();
		SyncAttachmentUploadService.Stop();
	}

	@Test
	public void registersAnAppointmentThatTheServerThenReturns() throws Exception {
		frmDay day = PlanOfferNotifyTest.openDay();
		ListView list = day.getListView();
		// 6005: the visit to Smit, K. at 12:00, planned without a form or barcodes in its flow
		assertTrue(AppDriver.waitFor(() -> rowOf(list, 6005) >= 0, 30000));
		int row = rowOf(list, 6005);
		assertEquals("Smit, K.", ((DayItem) list.getItemAtPosition(row)).getRow1());

		// An appointment is not started before the work time.
		tapAction(list, 6005);
		assertEquals(day.getString(R.string.worktime_start_first), ShadowToast.getTextOfLatestToast());

		day.findViewById(R.id.buttonWorkTimeAction).performClick();
		assertTrue(AppDriver.waitFor(() -> ((TextView) day.findViewById(R.id.textCurrentWorktime)).length() > 0, 30000));
		start(list, 6005);
		stop(list, 6005);

		// SyncService uploads the registration; a later agenda load from the server returns it, ended.
		JSONMobileServiceClient server = server(day);
		assertTrue(AppDriver.waitFor(() -> {
			try {
				JSONArray recorded = server.RetrieveAgendaView(700, DateTime.CurrentDate(), new HashMap<String, String>()).getJSONArray("Recorded");
				for (int i = 0; i < recorded.length(); i++) {
					JSONObject registration = recorded.getJSONObject(i);
					if (registration.optInt("AppointmentResourceID") == 7005 && !registration.isNull("End"))
						return true;
				}
				return false;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, 30000));
	}

	@Test
	public void aStopAsksForTheRequiredRemarkAndTheDaysKm() throws Exception {
		// 1005's config asks a remark on each stopped client visit (A19) and the km of the work time (A62)
		Activity menu = AppDriver.signIn("1005", "demo3456");
		AppDriver.runServices(SyncService.class);
		menu.findViewById(R.id.menuAgenda).performClick();
		frmDay day = (frmDay) AppDriver.follow(menu);
		ListView list = day.getListView();
		assertTrue(AppDriver.waitFor(() -> rowOf(list, 26002) >= 0, 30000));
		day.findViewById(R.id.buttonWorkTimeAction).performClick();
		Activity km = AppDriver.follow(day);
		AppDriver.type(km, R.id.kmStart, "1000");
		km.findViewById(R.id.buttonSave).performClick();
		AppDriver.returnResult(km, day);
		start(list, 26002);
		tapAction(list, 26002);
		Activity remark = AppDriver.follow(day);
		remark.findViewById(R.id.buttonSave).performClick();
		assertEquals(day.getString(R.string.registration_remark_required), ShadowToast.getTextOfLatestToast());
		AppDriver.type(remark, R.id.remarkText, "Client niet thuis");
		remark.findViewById(R.id.buttonSave).performClick();
		AppDriver.returnResult(remark, day);
		day.findViewById(R.id.buttonWorkTimeAction).performClick(); // the work time ends: the km at its end
		Activity kmEnd = AppDriver.follow(day);
		AppDriver.type(kmEnd, R.id.kmEnd, "1012");
		kmEnd.findViewById(R.id.buttonSave).performClick();
		AppDriver.returnResult(kmEnd, day);

		// the stand-in holds the visit's remark and the day's 12 km
		JSONMobileServiceClient server = server(day);
		assertTrue(AppDriver.waitFor(() -> {
			try {
				JSONObject agenda = server.RetrieveAgendaView(704, DateTime.CurrentDate(), new HashMap<String, String>());
				return agenda.getJSONArray("Recorded").toString().contains("\"Remark\":\"Client niet thuis\"")
						&& agenda.getJSONArray("Expenses").toString().contains("\"Value\":12");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, 30000));
	}

	@Test
	public void aStoppedVisitIsSignedWithThePen() throws Exception {
		// 1020's config asks the client's signature after each visit (C85, with attachments on: C63)
		frmDay day = visitDone("1020", "demo1020", 32201);
		tapAction(day.getListView(), 32201); // the pen
		Activity pad = AppDriver.follow(day);
		assertEquals(frmSignature.class, pad.getClass());
		AppDriver.sign(pad);
		assertTrue(pad.isFinishing());
		AppDriver.returnResult(pad, day);
		resumeSync();
		// uploaded, the stand-in lists the visit's registration signed
		JSONMobileServiceClient server = server(day);
		assertTrue(AppDriver.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the upload service starts its queue 150 ms after it hears of an upload
			try {
				return server.RetrieveAgendaView(720, DateTime.CurrentDate(), new HashMap<String, String>()).getJSONArray("RecordedAttachments").toString().contains("\"SignatureType\":1");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, 30000));
	}

	@Test
	public void intramuralOneTapRecordsTheVisitAsPlanned() throws Exception {
		// 1021 has right 20.7: a tap records the visit done, with its planned times, without a work time
		Activity menu = AppDriver.signIn("1021", "demo1021");
		AppDriver.runServices(SyncService.class);
		menu.findViewById(R.id.menuAgenda).performClick();
		frmDay day = (frmDay) AppDriver.follow(menu);
		tapAction(day.getListView(), 32211);
		assertTrue(AppDriver.waitFor(() -> rowOf(day.getListView(), 32211) >= 0
				&& "G".equals(((DayItem) day.getListView().getItemAtPosition(rowOf(day.getListView(), 32211))).getAppointmentStatus().getMnemonic()), 30000));
		JSONMobileServiceClient server = server(day);
		assertTrue(AppDriver.waitFor(() -> {
			try {
				JSONArray recorded = server.RetrieveAgendaView(721, DateTime.CurrentDate(), new HashMap<String, String>()).getJSONArray("Recorded");
				return recorded.length() == 1 && recorded.getJSONObject(0).optInt("AppointmentResourceID") == 32311
						&& recorded.getJSONObject(0).getString("Start").endsWith("T10:00:00.000") && recorded.getJSONObject(0).getString("End").endsWith("T11:00:00.000")
						&& recorded.getJSONObject(0).optInt("AppointmentStatusTypeID") == 3;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, 30000));
	}

	@Test
	public void aSyncedRegistrationEditedThenDeletedWhileTheSyncWaitsIsDeletedOnTheServer() throws Exception {
		// 1001 starts the visit 6005 and the sync sends its registration; stopped (an edit) and deleted while the sync waits
		frmDay day = PlanOfferNotifyTest.openDay();
		ListView list = day.getListView();
		ImageButton workTime = day.findViewById(R.id.buttonWorkTimeAction); // the stand-in may know the work time as started already
		assertTrue(AppDriver.waitFor(() -> rowOf(list, 6005) >= 0 && icon(workTime) != R.drawable.clock, 30000));
		boolean ours = icon(workTime) == R.drawable.step_run;
		if (ours)
			workTime.performClick();
		assertTrue(AppDriver.waitFor(() -> icon(workTime) == R.drawable.step_stop, 30000));
		start(list, 6005);
		assertTrue(AppDriver.waitFor(() -> SyncAdapter.GetAlLItemsInQueue().isEmpty(), 30000));
		pauseSync();
		stop(list, 6005);
		assertFalse(SyncAdapter.GetAlLItemsInQueue().isEmpty()); // the edit waits in the queue
		AppDriver.contextAction(day, list, rowOf(list, 6005), day.getString(R.string.context_delete_registration_app));
		AppDriver.answer(DialogInterface.BUTTON_POSITIVE);
		resumeSync();
		if (ours) // the day as the other cases find it
			workTime.performClick();
		assertTrue(AppDriver.waitFor(() -> icon(workTime) == (ours ? R.drawable.step_run : R.drawable.step_stop), 30000));
		assertTrue(AppDriver.waitFor(() -> SyncAdapter.GetAlLItemsInQueue().isEmpty(), 30000));
		JSONMobileServiceClient server = server(day);
		assertTrue(AppDriver.waitFor(() -> {
			try {
				return !server.RetrieveAgendaView(700, DateTime.CurrentDate(), new HashMap<String, String>()).getJSONArray("Recorded").toString().contains("\"AppointmentResourceID\":7005");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, 30000));
	}

	private static int icon(ImageButton button) {
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	/**
	 * Signs in, opens the day, starts the work time and the visit, stops the visit, and pauses the sync once the registration is
	 * sent: the app stores an attachment in a database transaction and then waits for the sync queue's lock, which the sync thread
	 * holds while it waits for the database (they would deadlock). {@link #resumeSync()} starts it again, with the upload service.
	 */
	static frmDay visitDone(String user, String password, int appointmentId) throws Exception {
		Activity menu = AppDriver.signIn(user, password);
		AppDriver.runServices(SyncService.class);
		menu.findViewById(R.id.menuAgenda).performClick();
		frmDay day = (frmDay) AppDriver.follow(menu);
		ListView list = day.getListView();
		assertTrue(AppDriver.waitFor(() -> rowOf(list, appointmentId) >= 0, 30000));
		day.findViewById(R.id.buttonWorkTimeAction).performClick();
		assertTrue(AppDriver.waitFor(() -> ((TextView) day.findViewById(R.id.textCurrentWorktime)).length() > 0, 30000));
		start(list, appointmentId);
		stop(list, appointmentId);
		assertTrue(AppDriver.waitFor(() -> SyncAdapter.GetAlLItemsInQueue().isEmpty(), 30000));
		pauseSync();
		return day;
	}

	/** Stops the sync and waits until its thread has ended. */
	static void pauseSync() throws InterruptedException {
		SyncService.Stop();
		assertTrue(AppDriver.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("SyncService")), 30000));
	}

	/** Starts the sync and upload services as the main menu does. */
	static void resumeSync() {
		Robolectric.buildService(SyncService.class, new Intent().setAction("mch.careware.android.Broadcast.Sync:START")).create().startCommand(0, 1);
		Robolectric.buildService(SyncAttachmentUploadService.class, new Intent().setAction("mch.careware.android.Broadcast.SyncAttachmentUploadService:START")).create().startCommand(0, 1);
	}

	/** The stand-in, asked the app's way as the signed-in user. */
	public static JSONMobileServiceClient server(Activity day) throws Exception {
		KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
		keys.load(null, null);
		return new JSONMobileServiceClient(((Global) day.getApplication()).getWCFUser(), keys, new URI(ReferenceUtils.GetServiceLocation()));
	}

	/** The row of the appointment, or -1; frmDay's static list may still be an earlier test's day, shrinking as its own loads. */
	public static int rowOf(ListView list, int appointmentId) {
		try {
			for (int i = 0; i < list.getCount(); i++) {
				Appointment appointment = ((DayItem) list.getItemAtPosition(i)).getAppointment();
				if (appointment != null && appointment.getAppointment_id() == appointmentId)
					return i;
			}
		} catch (IndexOutOfBoundsException reloading) {
		}
		return -1;
	}

	/**
	 * Starts the visit by its action button and waits for its registration's start; taps again while the row still
	 * shows none (a reload of the day's list can replace the row under the tap).
	 */
	public static void start(ListView list, int appointmentId) throws InterruptedException {
		tapUntil(list, appointmentId, DayItem::getRecorded_start);
	}

	/** Stops the started visit by its action button as {@link #start} starts it, until the row shows its registration's end. */
	static void stop(ListView list, int appointmentId) throws InterruptedException {
		tapUntil(list, appointmentId, DayItem::getRecorded_end);
	}

	private static void tapUntil(ListView list, int appointmentId, Function<DayItem, Date> time) throws InterruptedException {
		for (int tap = 0; tap < 5 && !shows(list, appointmentId, time); tap++) {
			tapAction(list, appointmentId);
			AppDriver.waitFor(() -> shows(list, appointmentId, time), 6000);
		}
		assertTrue(shows(list, appointmentId, time));
	}

	private static boolean shows(ListView list, int appointmentId, Function<DayItem, Date> time) {
		try {
			return !DateTime.IsNullOrMin(time.apply((DayItem) list.getItemAtPosition(rowOf(list, appointmentId))));
		} catch (IndexOutOfBoundsException | NullPointerException reloading) {
			return false;
		}
	}

	/**
	 * Taps the action button of a row, laid out on a screen tall enough for the day, and waits until its action is done; taps
	 * again when the app no longer finds the row on the screen (a reload of the day's list replaced it under the tap).
	 */
	public static void tapAction(ListView list, int appointmentId) throws InterruptedException {
		for (int tap = 0; tap < 5; tap++) {
			assertTrue(AppDriver.waitFor(() -> rowOf(list, appointmentId) >= 0, 30000));
			int row = rowOf(list, appointmentId);
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 4000);
			int toasts = ShadowToast.shownToastCount();
			list.getChildAt(row).findViewById(R.id.ButtonAction).performClick();
			AppDriver.waitFor(() -> !((frmDay.EfficientAppAdapter) list.getAdapter()).isClickLocked, 30000);
			if (ShadowToast.shownToastCount() == toasts || !"Unable to perform click action".equals(ShadowToast.getTextOfLatestToast()))
				return;
		}
	}
}
