package HelpLine.Forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.net.URI;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import mch.careware.android.Adapter.AppointmentAdapter;
import mch.careware.android.Adapter.Forms.FormReadAdapter;
import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.DayItem;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Global;
import mch.careware.android.Gui.frmDay;
import mch.careware.android.R;
import mch.careware.android.Services.SyncService;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.ReferenceUtils;
import mch.careware.android.ViewModels.Forms.InternalRecordedFormModel;
import mch.careware.android.WCF.JSON.JSONMobileServiceClient;
import mch.careware.android.testing.AppDriver;
import mch.careware.android.testing.AppTestRunner;

/** Jobs 12 and 13 from the start: 1002's visit to De Vries today gets the server's dynamic form filled and sent, and a typed barcode. */
@RunWith(AppTestRunner.class)
public class FormsJobTest {
	private frmDay day;
	private final List<Activity> opened = new ArrayList<>();

	/** Stops the sync and closes the screens, so that none of them (nor frmDay's static day list) acts in later tests. */
	@After
	public void close() {
		SyncService.Stop();
		for (Activity activity : opened)
			new Instrumentation().callActivityOnDestroy(activity);
	}

	private Activity follow(Activity from) throws Exception {
		Activity next = AppDriver.follow(from);
		opened.add(next);
		return next;
	}

	@Test
	public void formFromTheServerIsValidatedFilledAndSent() throws Exception {
		startedVisit();
		AppDriver.contextAction(day, day.getListView(), visit(day), "Open information");
		Activity info = follow(day);
		AppDriver.waitFor(() -> info.findViewById(R.id.formsHolder) != null && ((ViewGroup) info.findViewById(R.id.formsHolder)).getChildCount() > 0, 10000);
		ViewGroup forms = info.findViewById(R.id.formsHolder);
		forms.getChildAt(0).performLongClick();
		AppDriver.choose("Open form");
		Activity form = follow(info);
		// the definition that the forms download stored: its remark wants at least 10 characters
		assertTrue(AppDriver.waitFor(() -> AppDriver.text(form).contains("Bijzonderheden"), 10000));
		EditText remark = form.findViewById(R.id.formEditText);
		fill(remark, "kort");
		saveAndSend(form);
		assertEquals("Correct the marked fields first", ShadowToast.getTextOfLatestToast());
		assertTrue(AppDriver.text(form).contains("Beschrijf het bezoek in minstens 10 tekens"));
		fill(remark, "Alles rustig verlopen");
		saveAndSend(form);
		assertTrue(AppDriver.waitFor(form::isFinishing, 10000));
		// synced: the id the stand-in gave back fetches the recorded values through the forms API
		long appointment = ((DayItem) day.getListView().getItemAtPosition(visit(day))).getInternalItemID();
		assertTrue(AppDriver.waitFor(() -> FormReadAdapter.GetAppointmentRecordedForms(appointment).get(0).getId() != null, 30000));
		InternalRecordedFormModel sent = FormReadAdapter.GetAppointmentRecordedForms(appointment).get(0);
		String held = CommunicationFactory.getOnOffLineInstance().GetRecordedFormContents(Collections.singletonList(sent.getId())).get(0).getContent();
		assertTrue(held.contains("\"remark\":\"Alles rustig verlopen\""));
	}

	@Test
	public void barcodeTypedByHandReachesTheServer() throws Exception {
		startedVisit();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		AppDriver.contextAction(day, day.getListView(), visit(day), "Scan barcode");
		Activity types = follow(day);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1)); // the only tag goes straight to the scanner
		Activity scanner = follow(types);
		scanner.findViewById(R.id.buttonManual).performClick();
		Activity manual = follow(scanner);
		AppDriver.type(manual, R.id.ContentBarCode, "MED-4711");
		manual.findViewById(R.id.buttonSave).performClick();
		AppDriver.returnResult(manual, scanner);
		scanner.findViewById(R.id.buttonDone).performClick();
		AppDriver.returnResult(scanner, types);
		assertTrue(AppDriver.waitFor(types::isFinishing, 10000));
		AppDriver.returnResult(types, day);
		assertEquals("1 barcodes saved", ShadowToast.getTextOfLatestToast());
		// SyncRecordedBarcode: the stand-in's agenda of today lists it
		KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
		keys.load(null, null);
		JSONMobileServiceClient server = new JSONMobileServiceClient(((Global) day.getApplication()).getWCFUser(), keys,
				new URI(ReferenceUtils.GetServiceLocation()));
		assertTrue(AppDriver.waitFor(() -> {
			try {
				return server.RetrieveAgendaView(701, DateTime.CurrentDate(), new HashMap<String, String>())
						.getJSONArray("RecordedBarcodes").toString().contains("\"Value\":\"MED-4711\"");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, 30000));
	}

	/** Signs in as 1002, runs the sync, opens today's agenda (day) and starts the visit to De Vries unless it runs already. */
	private void startedVisit() throws Exception {
		Activity menu = AppDriver.signIn("1002", "demo5678");
		opened.add(menu);
		AppDriver.runServices(SyncService.class);
		menu.findViewById(R.id.menuAgenda).performClick();
		day = (frmDay) follow(menu);
		// frmDay keeps its day in a static list, which may still hold an earlier test's day until its own load
		AppDriver.waitFor(() -> visit(day) >= 0 && ((DayItem) day.getListView().getItemAtPosition(visit(day))).getInternalItemID()
				== AppointmentAdapter.GetInternalID(6006, day), 30000);
		if (DateTime.IsNullOrMin(((DayItem) day.getListView().getItemAtPosition(visit(day))).getRecorded_start())) {
			TextView workTime = day.findViewById(R.id.textCurrentWorktime);
			if (workTime.length() == 0)
				day.findViewById(R.id.buttonWorkTimeAction).performClick();
			AppDriver.waitFor(() -> workTime.length() > 0, 10000);
			ListView list = day.getListView();
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 4000);
			list.getChildAt(visit(day)).findViewById(R.id.ButtonAction).performClick();
			AppDriver.waitFor(() -> visit(day) >= 0 && !DateTime.IsNullOrMin(((DayItem) list.getItemAtPosition(visit(day))).getRecorded_start()), 10000);
		}
	}

	/** The agenda row of visit 6006 (1002's visit to De Vries, whose product has the dynamic form); -1 while not listed. */
	private static int visit(frmDay day) {
		for (int i = 0; i < day.getListView().getCount(); i++) {
			Appointment appointment = ((DayItem) day.getListView().getItemAtPosition(i)).getAppointment();
			if (appointment != null && appointment.getAppointment_id() == 6006)
				return i;
		}
		return -1;
	}

	/** Types into a form field as the user leaves it: the field reports its value when it loses focus. */
	private static void fill(EditText field, String text) {
		field.requestFocus();
		field.setText(text);
		field.clearFocus();
		AppDriver.idle();
	}

	private static void saveAndSend(Activity form) throws InterruptedException {
		form.findViewById(R.id.ButtonMenu).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(2));
		AppDriver.waitFor(() -> false, 1000);
	}
}
