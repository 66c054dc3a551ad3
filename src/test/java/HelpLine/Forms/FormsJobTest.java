package HelpLine.Forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.app.Instrumentation;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import mch.careware.android.Adapter.AppointmentAdapter;
import mch.careware.android.Adapter.Forms.FormReadAdapter;
import mch.careware.android.Classes.DayItem;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Gui.DayAgendaTest;
import mch.careware.android.Gui.frmDay;
import mch.careware.android.R;
import mch.careware.android.Services.SyncAttachmentUploadService;
import mch.careware.android.Services.SyncService;
import mch.careware.android.Utils.AttachmentUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.ViewModels.Forms.FormDownloadState;
import mch.careware.android.ViewModels.Forms.InternalRecordedFormModel;
import mch.careware.android.testing.AppDriver;
import mch.careware.android.testing.AppTestRunner;

/**
 * From the start: 1002's visit to De Vries today gets the server's dynamic form filled and sent, and a typed barcode;
 * 1030's visits to Bos get a form with every element and validation keyword (stopping the visit through it) and one with the
 * rules, the bound values and the resource picker.
 */
@RunWith(AppTestRunner.class)
public class FormsJobTest {
	private frmDay day;
	private final List<Activity> opened = new ArrayList<>();

	/** Stops the sync and closes the screens, so that none of them (nor frmDay's static day list) acts in later tests. */
	@After
	public void close() {
		SyncService.Stop();
		SyncAttachmentUploadService.Stop();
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
		Activity form = infoForm(6006);
		// the definition that the forms download stored: its remark wants at least 10 characters
		assertTrue(AppDriver.waitFor(() -> AppDriver.text(form).contains("Bijzonderheden"), 10000));
		EditText remark = form.findViewById(R.id.formEditText);
		fill(remark, "kort");
		// the user leaves the unsaved form's question with Back: a next Back asks again
		form.onBackPressed();
		Dialog asked = AppDriver.latestDialog();
		assertTrue(AppDriver.dialogText(), AppDriver.dialogText().contains("unsaved changes"));
		asked.cancel();
		AppDriver.idle();
		form.onBackPressed();
		assertTrue("Back asks no more", AppDriver.latestDialog() != asked && AppDriver.dialogText().contains("unsaved changes"));
		AppDriver.latestDialog().cancel();
		AppDriver.idle();
		saveAndSend(form);
		assertEquals("Correct the marked fields first", ShadowToast.getTextOfLatestToast());
		assertTrue(AppDriver.text(form).contains("Beschrijf het bezoek in minstens 10 tekens"));
		fill(remark, "Alles rustig verlopen");
		saveAndSend(form);
		assertTrue(AppDriver.waitFor(form::isFinishing, 10000));
		// synced: the id the stand-in gave back fetches the recorded values through the forms API
		String held = sent(6006);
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
		assertTrue(AppDriver.waitFor(() -> agenda(701).contains("\"Value\":\"MED-4711\""), 30000));
	}

	/** The stand-in's agenda of today for the contract, as it answers the app's client. */
	private String agenda(int contract) {
		try {
			return DayAgendaTest.server(day).RetrieveAgendaView(contract, DateTime.CurrentDate(), new HashMap<String, String>()).toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void everyElementOfTheWoundFormValidatesAndStopsTheVisit() throws Exception {
		Activity form = dayForm(33001);
		// bound from the appointment's data: the client as a label, the employee as a default
		assertTrue(AppDriver.text(form).contains("Bos\nWondcode*"));
		EditText employee = field(form, "Zorgverlener").findViewById(R.id.formEditText);
		assertEquals("Kok", employee.getText().toString());
		assertTrue(!employee.isEnabled());
		// sent as it is: the required field is refused
		saveAndSend(form);
		assertEquals("Correct the marked fields first", ShadowToast.getTextOfLatestToast());
		assertTrue(!warning(form, "Wondcode").isEmpty());
		assertTrue(!AppDriver.text(form).contains("Pijnscore"));
		check(form, "Wondcode", "V-123X", "W-123Y", "W-222X", "W-1234X", "W-123X");
		check(form, "Akkoord", "nee", "akkoord");
		check(form, "Wissels", "0", "8", "3", "4");
		assertTrue(AppDriver.text(form).contains("Pijn\nVraag naar pijn bij het wisselen\nPijnscore")); // the group's rule: shown from 4 changes
		check(form, "Pleisters", "2", "4");
		fill(field(form, "Temperatuur").findViewById(R.id.formEditText), "35");
		assertEquals("Boven 35 graden", warning(form, "Temperatuur")); // its custom message, as 35 is a multiple of its step 0.1
		check(form, "Temperatuur", "42", "37.55", "37.5"); // and so is 37.5
		pick(form, "Datum controle", -1, 0, 0, true);
		pick(form, "Datum controle", 0, 0, 0, false);
		pick(form, "Tijd wissel", 0, 9, 30, false);
		pick(form, "Volgende wissel", 0, 0, 0, true);
		pick(form, "Volgende wissel", 1, 8, 0, true);
		pick(form, "Volgende wissel", 7, 8, 0, true);
		pick(form, "Volgende wissel", 9, 9, 0, true);
		pick(form, "Volgende wissel", 2, 9, 0, false);
		scan(form, "Medicatie", "XMED-11", "MED-12", "MED-1", "MED-1234561", "MED-A1", "MED-3301");
		scan(form, "Polsbandje", "C2001", "C33201");
		// the collection: its required MED row (the visit's activity codes less the excluded WAS) takes only a MED- code, and no code twice
		field(form, "Verbandmiddelen").findViewById(R.id.formBarcodeArrayExtraBarCodesEmptyButton).performClick();
		Activity scanner = follow(form);
		type(scanner, "XYZ-1");
		assertTrue(AppDriver.text(scanner).contains("Still to scan: 1"));
		scanner.findViewById(R.id.buttonDone).performClick();
		AppDriver.idle();
		assertEquals("Scan alle verbandmiddelen", warning(form, "Verbandmiddelen"));
		ListView required = field(form, "Verbandmiddelen").findViewById(R.id.formBarcodeArrayBarCodesListView);
		required.performItemClick(required.getAdapter().getView(0, null, required), 0, 0);
		scanner = follow(form);
		type(scanner, "MED-5");
		assertTrue(AppDriver.text(scanner).contains("Still to scan: 0"));
		scanner.findViewById(R.id.buttonDone).performClick();
		AppDriver.idle();
		assertEquals("", warning(form, "Verbandmiddelen"));
		field(form, "Verbandmiddelen").findViewById(R.id.formBarcodeArrayExtraBarCodesEmptyButton).performClick();
		scanner = follow(form);
		type(scanner, "MED-5");
		scanner.findViewById(R.id.buttonDone).performClick();
		AppDriver.idle();
		assertEquals("Dubbel gescand", warning(form, "Verbandmiddelen"));
		ListView extra = field(form, "Verbandmiddelen").findViewById(R.id.formBarcodeArrayExtraBarCodesListView);
		extra.performItemClick(extra.getAdapter().getView(1, null, extra), 1, 1);
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1)); // delete
		AppDriver.idle();
		assertEquals("", warning(form, "Verbandmiddelen"));
		// the group's radio and checkbox options
		option(form, "Pijnscore", 1);
		option(form, "Klachten", 0);
		option(form, "Klachten", 1);
		takePhoto(form);
		// the stop-registration element stops the visit, and the form's refresh fills the end
		TextView stop = field(form, "Bezoek afronden").findViewById(R.id.formStopRegistrationButton);
		stop.performClick();
		AppDriver.answer(DialogInterface.BUTTON_POSITIVE);
		EditText stopped = field(form, "Gestopt").findViewById(R.id.formEditText);
		assertTrue(AppDriver.waitFor(() -> stopped.length() > 0, 10000));
		// the element is bound to that end: it shows its time, and a second tap asks for no second stop
		String end = stopped.getText().toString();
		assertTrue(stop.getText().toString(), stop.getText().toString().endsWith(end.substring(11, 16)));
		stop.performClick();
		assertEquals("", AppDriver.dialogText());
		saveAndSend(form);
		assertTrue(AppDriver.waitFor(form::isFinishing, 10000));
		// read back from the stand-in: the values, barcodes and photo of the form, the visit's end and the uploaded photo
		String held = sent(33001);
		for (String value : new String[] { "\"woundCode\":\"W-123X\"", "\"temperature\":\"37.5\"", "\"nextChange\":\"" + LocalDate.now().plusDays(2) + "T09:00",
				"\"Value\":\"MED-3301\"", "\"Value\":\"C33201\"", "MED-5", "\"painScore\":[\"Matig\"]", "\"complaints\":[\"Jeuk\",\"Roodheid\"]", "Photo_" })
			assertTrue(value, held.contains(value));
		assertTrue(AppDriver.waitFor(() -> agenda(740).contains("Photo_"), 30000));
		JSONArray recorded = new JSONObject(agenda(740)).getJSONArray("Recorded");
		for (int i = 0; i < recorded.length(); i++)
			assertTrue(recorded.getJSONObject(i).getInt("ID") != 33601 || recorded.getJSONObject(i).getString("End").startsWith(end.substring(0, 19)));
	}

	@Test
	public void aPhotoUploadedFromTheFormIsDeletedFromTheServerAndItsSyncEnds() throws Exception {
		Activity form = dayForm(33001);
		takePhoto(form);
		// uploaded: the upload service starts 150 ms after it is asked (a delay on the main looper's clock)
		assertTrue(AppDriver.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return agenda(740).contains("Photo_");
		}, 30000));
		// the photo's row offers Delete, which the user confirms
		ListView photos = field(form, "Foto wond").findViewById(R.id.formPhotoListView);
		photos.performItemClick(photos.getChildAt(0), 0, 0); // a tap opens the row's context menu
		ContextMenuBuilder rowMenu = new ContextMenuBuilder(form);
		photos.createContextMenu(rowMenu);
		assertEquals("Delete", rowMenu.getItem(1).getTitle().toString());
		rowMenu.performItemAction(rowMenu.getItem(1), 0);
		AppDriver.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppDriver.waitFor(() -> !agenda(740).contains("Photo_"), 30000));
		// the delete's sync registers its start and then its end, as each synced attachment does
		assertTrue(AppDriver.waitFor(() -> afterDelete().contains("RegisterSync"), 30000));
		String after = afterDelete();
		assertTrue(after, after.substring(after.indexOf("RegisterSync")).startsWith("RegisterSyncEnd"));
	}

	/** What the stand-in logged after its last DeleteRecordedAttachment; empty before one. */
	private static String afterDelete() {
		try {
			String log = new String(Files.readAllBytes(Paths.get("target/standin.log")));
			return log.contains("DeleteRecordedAttachment -> ") ? log.substring(log.lastIndexOf("DeleteRecordedAttachment -> ")) : "";
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Adds a photo to the form's "Foto wond" with the camera, which writes its file where the app asked (EXTRA_OUTPUT). */
	private static void takePhoto(Activity form) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		field(form, "Foto wond").findViewById(R.id.formAddPhotoButton).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
		Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
		File[] taken = new File(AttachmentUtils.GetAttachmentDir()).listFiles((dir, name) -> name.startsWith("temp"));
		try (OutputStream out = new FileOutputStream(taken[0])) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
		AppDriver.idle();
		assertTrue(AppDriver.text(form).contains(".jpg"));
	}

	@Test
	public void rulesAndBoundValuesOfTheEvaluationFormAndItsResourcePicker() throws Exception {
		signIn1030(33002);
		Activity form = infoForm(33002);
		AppDriver.waitFor(() -> ((ViewGroup) form.findViewById(R.id.formContainerView)).getChildCount() > 0, 10000);
		// bound: the activities, products (one a resource), contacts, barcodes, employee, registration and contractor of the visit, its address, the date and time
		assertTrue(AppDriver.text(form), AppDriver.text(form).contains("Wassen\nEvaluatie, Evaluatie\nBos\nMED-3301\nRosa\nWassen\nThuiszorg Zuid\nAdres\nLindelaan 12"));
		assertTrue(AppDriver.text(form).contains("Datum\n" + LocalDate.now().format(DateTimeFormatter.ofPattern("EEE, d MMM yyyy", new Locale("nl")))));
		// the rules: a condition on the appointment's data makes the note optional, one on the number score requires, locks and hides
		assertTrue(AppDriver.text(form).contains("Opmerking\n"));
		fill(field(form, "Score").findViewById(R.id.formEditText), "9");
		assertTrue(AppDriver.text(form).contains("Toelichting score*") && AppDriver.text(form).contains("Actiepunt"));
		EditText state = field(form, "Status").findViewById(R.id.formEditText);
		assertTrue(state.isEnabled());
		fill(field(form, "Score").findViewById(R.id.formEditText), "1");
		assertTrue(!AppDriver.text(form).contains("Toelichting score*") && !AppDriver.text(form).contains("Actiepunt") && !state.isEnabled());
		// one on a date hides, one on a barcode makes editable
		pick(form, "Vervolgdatum", 3, 0, 0, false);
		assertTrue(!AppDriver.text(form).contains("Reden uitstel"));
		pick(form, "Vervolgdatum", 10, 0, 0, false);
		assertTrue(AppDriver.text(form).contains("Reden uitstel"));
		EditText serial = field(form, "Serienummer").findViewById(R.id.formEditText);
		assertTrue(!serial.isEnabled());
		scan(form, "Hulpmiddel", "MED-77");
		assertTrue(serial.isEnabled());
		fill(serial, "SN-0042");
		// save and send: the visit's two resources both carry the form, so the user picks the service moment
		saveAndSend(form);
		Activity picker = follow(form);
		assertTrue(AppDriver.text(picker), AppDriver.text(picker).contains("S33301"));
		ListView resources = picker.findViewById(R.id.formResourceListView);
		resources.performItemClick(resources.getAdapter().getView(1, null, resources), 1, resources.getAdapter().getItemId(1));
		AppDriver.returnResult(picker, form);
		assertTrue(AppDriver.waitFor(form::isFinishing, 10000));
		String held = sent(33002);
		assertTrue(agenda(740).contains("\"RecordedClassicId\":33604")); // on the picked schedule moment's own registration
		// the form recorded earlier today on visit 33003 came down with the day (the recorded-form download)
		assertEquals(FormDownloadState.Downloaded, FormReadAdapter.GetAppointmentRecordedForms(AppointmentAdapter.GetInternalID(33003, day)).get(0).getDownloadState());
		assertTrue(held, held.contains("\"aidSerial\":\"SN-0042\"") && held.contains("\"score\":\"1\""));
	}

	/** Opens the first dynamic form of visit {@code id} from its information screen. */
	private Activity infoForm(int id) throws Exception {
		AppDriver.contextAction(day, day.getListView(), row(day, id), "Open information");
		Activity info = follow(day);
		AppDriver.waitFor(() -> info.findViewById(R.id.formsHolder) != null && ((ViewGroup) info.findViewById(R.id.formsHolder)).getChildCount() > 0, 10000);
		((ViewGroup) info.findViewById(R.id.formsHolder)).getChildAt(0).performLongClick();
		AppDriver.choose("Open form");
		return follow(info);
	}

	/** Signs in as 1030 and opens the dynamic form of the started visit {@code id} through its agenda row's form button. */
	private Activity dayForm(int id) throws Exception {
		signIn1030(id);
		// the row's button is the form's once the day's load has marked the form in the visit's flow; before, it stops the visit
		assertTrue(AppDriver.waitFor(() -> {
			try {
				return ((DayItem) day.getListView().getItemAtPosition(row(day, id))).shouldShowFormInFlow();
			} catch (IndexOutOfBoundsException | NullPointerException reloading) {
				return false;
			}
		}, 30000));
		AppDriver.afterQueuedTasks(); // the load then shows the list anew: until then the row keeps the stop button
		DayAgendaTest.tapAction(day.getListView(), id);
		Activity form = follow(day);
		AppDriver.waitFor(() -> ((ViewGroup) form.findViewById(R.id.formContainerView)).getChildCount() > 0, 10000);
		return form;
	}

	/** Signs in as 1030 and opens today's agenda (day), once it lists visit {@code id}. */
	private void signIn1030(int id) throws Exception {
		Activity menu = AppDriver.signIn("1030", "demo3030");
		opened.add(menu);
		AppDriver.runServices(SyncService.class, SyncAttachmentUploadService.class);
		menu.findViewById(R.id.menuAgenda).performClick();
		day = (frmDay) follow(menu);
		AppDriver.waitFor(() -> row(day, id) >= 0 && ((DayItem) day.getListView().getItemAtPosition(row(day, id))).getInternalItemID()
				== AppointmentAdapter.GetInternalID(id, day), 30000);
	}

	/** Signs in as 1002, runs the sync, opens today's agenda (day) and starts the visit to De Vries unless it runs already. */
	private void startedVisit() throws Exception {
		Activity menu = AppDriver.signIn("1002", "demo5678");
		opened.add(menu);
		AppDriver.runServices(SyncService.class);
		menu.findViewById(R.id.menuAgenda).performClick();
		day = (frmDay) follow(menu);
		// frmDay keeps its day in a static list, which may still hold an earlier test's day until its own load
		DayItem[] item = new DayItem[1];
		AppDriver.waitFor(() -> (item[0] = visitItem(day)) != null && item[0].getInternalItemID() == AppointmentAdapter.GetInternalID(6006, day), 30000);
		if (DateTime.IsNullOrMin(item[0].getRecorded_start())) {
			TextView workTime = day.findViewById(R.id.textCurrentWorktime);
			if (workTime.length() == 0)
				day.findViewById(R.id.buttonWorkTimeAction).performClick();
			AppDriver.waitFor(() -> workTime.length() > 0, 10000);
			DayAgendaTest.start(day.getListView(), 6006);
		}
	}

	/** The agenda row of visit 6006 (1002's visit to De Vries, whose product has the dynamic form); -1 while not listed. */
	private static int visit(frmDay day) {
		return row(day, 6006);
	}

	/** Visit 6006's day item; null while the day's list is being filled anew (frmDay's list is static, and its load replaces it). */
	private static DayItem visitItem(frmDay day) {
		try {
			int row = visit(day);
			return row < 0 ? null : (DayItem) day.getListView().getItemAtPosition(row);
		} catch (IndexOutOfBoundsException | NullPointerException reloading) {
			return null;
		}
	}

	private static int row(frmDay day, int id) {
		return DayAgendaTest.rowOf(day.getListView(), id);
	}

	/** The view of the form's element labelled {@code label} (a required element's label ends in *). */
	private static View field(Activity form, String label) {
		List<View> headers = new ArrayList<>();
		form.findViewById(R.id.formContainerView).findViewsWithText((ArrayList<View>) (List<?>) headers, label, View.FIND_VIEWS_WITH_TEXT);
		for (View header : headers)
			if (header.getId() == R.id.formHeaderLabel && ((TextView) header).getText().toString().replace("*", "").equals(label)) {
				View element = header;
				while (element.findViewById(R.id.formWarningLabel) == null)
					element = (View) element.getParent();
				return element;
			}
		throw new AssertionError("No field " + label + " in " + AppDriver.text(form));
	}

	/** The warning that the field labelled {@code label} shows; empty when none. */
	private static String warning(Activity form, String label) {
		TextView warning = field(form, label).findViewById(R.id.formWarningLabel);
		return warning.getVisibility() == View.VISIBLE ? warning.getText().toString() : "";
	}

	/** Types each value into the text field {@code label}: the field refuses every one but the last, which it takes. */
	private static void check(Activity form, String label, String... values) {
		for (int i = 0; i < values.length; i++) {
			fill(field(form, label).findViewById(R.id.formEditText), values[i]);
			assertEquals(label + " " + values[i] + ": " + warning(form, label), i < values.length - 1, !warning(form, label).isEmpty());
		}
	}

	/** Picks in the picker that the date or time field {@code label} opens the day {@code days} from today at hour:minute; the field refuses it or not. */
	private static void pick(Activity form, String label, int days, int hour, int minute, boolean refused) {
		field(form, label).findViewById(R.id.formDatePickerButton).performClick();
		AppDriver.idle();
		LocalDate date = LocalDate.now().plusDays(days);
		Fragment picker = null;
		for (Fragment f : ((FragmentActivity) form).getSupportFragmentManager().getFragments())
			picker = f instanceof DialogFragment ? f : picker;
		Dialog dialog = ((DialogFragment) picker).getDialog();
		if (dialog instanceof DatePickerDialog) {
			((DatePickerDialog) dialog).updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
			((DatePickerDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		} else if (dialog instanceof TimePickerDialog) {
			((TimePickerDialog) dialog).updateTime(hour, minute);
			((TimePickerDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		} else {
			ViewGroup pickers = (ViewGroup) picker.getView();
			((DatePicker) pickers.getChildAt(0)).updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
			((TimePicker) pickers.getChildAt(1)).setHour(hour);
			((TimePicker) pickers.getChildAt(1)).setMinute(minute);
			pickers.getChildAt(2).performClick();
		}
		AppDriver.idle();
		assertEquals(label + " " + date + " " + hour + ":" + minute + ": " + warning(form, label), refused, !warning(form, label).isEmpty());
	}

	/** Scans each value into the barcode field {@code label}, typed by hand at the scanner: the field refuses every one but the last, which it takes. */
	private void scan(Activity form, String label, String... values) throws Exception {
		for (int i = 0; i < values.length; i++) {
			field(form, label).findViewById(R.id.formScanBarcodeButton).performClick();
			Activity types = follow(form);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1)); // the field's tag goes straight to the scanner
			Activity scanner = follow(types);
			type(scanner, values[i]);
			scanner.findViewById(R.id.buttonDone).performClick();
			AppDriver.returnResult(scanner, types);
			AppDriver.waitFor(types::isFinishing, 10000);
			AppDriver.returnResult(types, form);
			assertEquals(label + " " + values[i] + ": " + warning(form, label), i < values.length - 1, !warning(form, label).isEmpty());
		}
	}

	/** Taps option {@code index} of the radio or checkbox field {@code label}. */
	private static void option(Activity form, String label, int index) {
		ListView options = field(form, label).findViewById(R.id.formCheckBoxList);
		options.performItemClick(options.getAdapter().getView(index, null, options), index, index);
		AppDriver.idle();
	}

	/** The content of the form recorded on visit {@code id}, once synced, as the stand-in hands it back through the forms API. */
	private String sent(int id) throws Exception {
		long appointment = AppointmentAdapter.GetInternalID(id, day);
		assertTrue(AppDriver.waitFor(() -> FormReadAdapter.GetAppointmentRecordedForms(appointment).get(0).getId() != null, 30000));
		InternalRecordedFormModel sent = FormReadAdapter.GetAppointmentRecordedForms(appointment).get(0);
		return CommunicationFactory.getOnOffLineInstance().GetRecordedFormContents(Collections.singletonList(sent.getId())).get(0).getContent();
	}

	/** Types a code by hand at the scanner. */
	private void type(Activity scanner, String value) throws Exception {
		scanner.findViewById(R.id.buttonManual).performClick();
		Activity manual = follow(scanner);
		AppDriver.type(manual, R.id.ContentBarCode, value);
		manual.findViewById(R.id.buttonSave).performClick();
		AppDriver.returnResult(manual, scanner);
	}

	/** Types into a form field as the user leaves it: the field reports its value when it loses focus. */
	private static void fill(EditText field, String text) {
		field.requestFocus();
		field.setText(text);
		field.clearFocus();
		AppDriver.idle();
	}

	private static void saveAndSend(Activity form) throws InterruptedException {
		// "Save and send" is offered once the form's data holds the visit's registration, which loads with the form
		assertTrue(AppDriver.waitFor(() -> {
			form.findViewById(R.id.ButtonMenu).performClick();
			return ShadowPopupMenu.getLatestPopupMenu().getMenu().size() == 3;
		}, 30000));
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(2));
		AppDriver.waitFor(() -> false, 1000);
	}
}
