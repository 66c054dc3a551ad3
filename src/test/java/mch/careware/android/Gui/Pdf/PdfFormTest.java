package mch.careware.android.Gui.Pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TimePicker;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.UUID;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.radaee.reader.PDFLayoutView;
import com.radaee.view.PDFLayout;

import HelpLine.pdf.infrastructure.ActivityBase;
import HelpLine.pdf.infrastructure.models.DocumentModel;
import HelpLine.pdf.view.commands.editforms.OpenPrefillingCommand;

import mch.careware.android.Adapter.AttachmentAdapter;
import mch.careware.android.Adapter.PdfForms.PdfAttachmentAdapter;
import mch.careware.android.Classes.Attachment;
import mch.careware.android.Classes.DayItem;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Gui.DayAgendaTest;
import mch.careware.android.Gui.frmBarCodeScanner;
import mch.careware.android.Gui.frmDay;
import mch.careware.android.Gui.frmScannedBarcodeTypes;
import mch.careware.android.R;
import mch.careware.android.Services.SyncAttachmentUploadService;
import mch.careware.android.Services.SyncService;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.PdfHelper;
import mch.careware.android.WCF.JSON.JSONMobileServiceClient;
import mch.careware.android.testing.AppDriver;
import mch.careware.android.Popups.SignaturePopup;
import mch.careware.android.testing.AppTestRunner;

/**
 * Fill an appointment's PDF form (frmDay's form in flow, frmPDFEditor) and upload it with the registration: 1001's
 * form, 1035's two forms (the remarks question, and a field of every other kind) and 1036's barcode groups.
 */
@RunWith(AppTestRunner.class)
public class PdfFormTest {
	private Activity day;

	@After
	public void stopServices() {
		SyncService.Stop();
		SyncAttachmentUploadService.Stop();
	}

	/** The row of visit 6001 (De Vries, A., whose product has its form in the flow), or -1. */
	private int row() {
		return row(6001);
	}

	private int row(int visit) {
		return DayAgendaTest.rowOf(((frmDay) day).getListView(), visit);
	}

	private DayItem appointment(int row) {
		return (DayItem) ((frmDay) day).getListView().getItemAtPosition(row);
	}

	/** The drawable that the work time button shows: clock until the day is loaded, then step_run to start it or step_stop to stop it. */
	private int workTime() {
		return shadowOf(((ImageButton) day.findViewById(R.id.buttonWorkTimeAction)).getDrawable()).getCreatedFromResId();
	}

	/** The visit's action button, its row laid out afresh. */
	private View action() {
		return action(6001);
	}

	private View action(int visit) {
		ListView list = ((frmDay) day).getListView();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		View item = list.getChildAt(row(visit));
		return item == null ? null : item.findViewById(R.id.ButtonAction);
	}

	private static PDFLayoutView pdfView(View view) {
		if (view instanceof PDFLayoutView)
			return (PDFLayoutView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (pdfView(((ViewGroup) view).getChildAt(i)) != null)
				return pdfView(((ViewGroup) view).getChildAt(i));
		return null;
	}

	/** Taps the form's first page at (x, y) in PDF units; a second passes after it, so that two taps make no double tap. */
	private static void tap(PDFLayoutView view, float x, float y) {
		PDFLayout.PDFPos origin = view.PDFGetPos(0, 0), far = view.PDFGetPos(100, 100);
		float scale = 100 / (far.x - origin.x), vx = (x - origin.x) * scale, vy = (origin.y - y) * scale;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, vx, vy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, vx, vy, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void saveToRegistration(Activity editor) {
		editor.findViewById(R.id.ButtonSavePdf).performClick();
		AppDriver.choose(editor.getString(R.string.attachments_form_menu_save_to_reg));
	}

	@Test
	public void fillsTheFormAndTheStandInHoldsItsValues() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity menu = AppDriver.signIn();
		AppDriver.runServices(SyncService.class, SyncAttachmentUploadService.class);
		menu.findViewById(R.id.menuAgenda).performClick();
		day = AppDriver.follow(menu);
		// The work time runs first (the stand-in may know it as started already).
		assertTrue(AppDriver.waitFor(() -> row() >= 0 && workTime() != R.drawable.clock, 20000));
		if (workTime() == R.drawable.step_run)
			day.findViewById(R.id.buttonWorkTimeAction).performClick();
		assertTrue(AppDriver.waitFor(() -> workTime() == R.drawable.step_stop, 10000));
		action().performClick();
		// Started, the appointment's button offers its form.
		assertTrue(AppDriver.waitFor(() -> row() >= 0 && shadowOf(((ImageButton) action()).getDrawable()).getCreatedFromResId() == R.drawable.form_flow, 10000));

		// The form in flow: the first choice of it downloads the form, the next opens it.
		action().performClick();
		AppDriver.choose("Zorgplan");
		assertTrue(AppDriver.waitFor(() -> PdfHelper.GetPdfsForAppointment(day, appointment(row()).getInternalItemID()).get(0).HasDownload(), 20000));
		action().performClick();
		AppDriver.choose("Zorgplan");
		Activity editor = AppDriver.follow(day);
		assertTrue(AppDriver.text(editor).startsWith("Zorgplan"));
		PDFLayoutView view = pdfView(editor.getWindow().getDecorView());

		// The required name is empty: saving is refused.
		saveToRegistration(editor);
		assertEquals(editor.getString(R.string.attachments_form_file_save_to_reg_not_valid), ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());

		tap(view, 260, 736);
		Activity popup = AppDriver.follow(editor);
		AppDriver.type(popup, R.id.Value, "A. de Vries");
		popup.findViewById(R.id.buttonSave).performClick();
		AppDriver.returnResult(popup, editor);
		tap(view, 167, 706);
		tap(view, 260, 676);
		AppDriver.choose("Matig");
		tap(view, 260, 646); // with the form valid, the signature field opens the signature popup
		Activity signature = AppDriver.follow(editor);
		assertTrue(signature instanceof SignaturePopup);
		signature.findViewById(R.id.buttonCancel).performClick();
		AppDriver.returnResult(signature, editor);
		saveToRegistration(editor);
		AppDriver.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(editor.isFinishing());

		long item = appointment(row()).getInternalItemID();
		// The upload service starts its queue 150 ms after it hears of the upload, so the looper's clock moves on.
		assertTrue(AppDriver.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return AttachmentAdapter.GetRecordedAttachments(day, item).get(0).HasDownload();
		}, 20000));
		Attachment uploaded = AttachmentAdapter.GetRecordedAttachments(day, item).get(0);
		try (PDDocument pdf = PDDocument.load(CommunicationFactory.getAttachmentCommunicationInstance()
				.GetRecordedAttachment(UUID.randomUUID(), 700, 0, uploaded.getIdentifier()).getContent())) {
			PDAcroForm form = pdf.getDocumentCatalog().getAcroForm();
			assertEquals("A. de Vries", form.getField("Text_name").getValueAsString());
			assertEquals("Yes", form.getField("Chkbx_medication").getValueAsString());
			assertEquals("[Matig]", form.getField("Drpdwn_mood").getValueAsString());
		}
	}

	/** Signs in as the user (1035 and 1036 have the PDF forms of every field kind), opens the day and runs the work time. */
	private void dayOf(String user, String password, int visit) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		Activity menu = AppDriver.signIn(user, password);
		AppDriver.runServices(SyncService.class, SyncAttachmentUploadService.class);
		menu.findViewById(R.id.menuAgenda).performClick();
		day = AppDriver.follow(menu);
		assertTrue(AppDriver.waitFor(() -> row(visit) >= 0 && workTime() != R.drawable.clock, 20000));
		if (workTime() == R.drawable.step_run)
			day.findViewById(R.id.buttonWorkTimeAction).performClick();
		assertTrue(AppDriver.waitFor(() -> workTime() == R.drawable.step_stop, 10000));
	}

	/** The drawable that the visit's action button shows; 0 while the day (re)loads without its row. */
	private int icon(int visit) {
		View button = action(visit);
		return button == null ? 0 : shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
	}

	/** Starts the visit (when not started yet) and opens its form: the first choice downloads it, the next opens it; name null where the visit has one form. */
	private Activity open(int visit, String name) throws Exception {
		assertTrue(AppDriver.waitFor(() -> icon(visit) != 0, 10000));
		// again while the row shows the visit not started: a reload of the day's list can replace the row under the tap
		for (int tap = 0; tap < 6 && icon(visit) != R.drawable.form_flow; tap++) {
			if (icon(visit) == R.drawable.house_start)
				action(visit).performClick();
			AppDriver.waitFor(() -> icon(visit) == R.drawable.form_flow, 5000);
		}
		assertEquals(R.drawable.form_flow, icon(visit));
		for (int i = 0; i < 2; i++) {
			action(visit).performClick();
			if (name != null)
				AppDriver.choose(name);
			if (i == 0)
				assertTrue(AppDriver.waitFor(() -> PdfHelper.GetPdfsForAppointment(day, appointment(row(visit)).getInternalItemID()).stream()
						.allMatch(a -> a.HasDownload() || name != null && !a.getFileName().equals(name)), 20000));
		}
		return AppDriver.follow(day);
	}

	/** Taps a field of the form's first page, at (x, y) in PDF units, and returns the screen it opens (null when none). */
	private static Activity tap(Activity editor, float x, float y) throws Exception {
		tap(pdfView(editor.getWindow().getDecorView()), x, y);
		return AppDriver.follow(editor);
	}

	/** Types the text into a field's popup and saves it. */
	private static void enter(Activity editor, float x, float y, String text) throws Exception {
		Activity popup = tap(editor, x, y);
		AppDriver.type(popup, R.id.Value, text);
		popup.findViewById(R.id.buttonSave).performClick();
		AppDriver.returnResult(popup, editor);
	}

	/** Picks the item of the screen's menu (its menu button) titled so. */
	private static void menu(Activity editor, int title) {
		RoboMenu menu = new RoboMenu(editor);
		editor.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(editor.getString(title))) {
				editor.onOptionsItemSelected(menu.getItem(i));
				AppDriver.idle();
				return;
			}
		throw new AssertionError("no menu item " + editor.getString(title));
	}

	/** The PDF that the visit's registration holds at the stand-in, once the upload service has sent it. */
	private PDDocument recorded(int visit) throws Exception {
		long item = appointment(row(visit)).getInternalItemID();
		assertTrue(AppDriver.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return AttachmentAdapter.GetRecordedAttachments(day, item).size() > 0 && AttachmentAdapter.GetRecordedAttachments(day, item).get(0).HasDownload();
		}, 20000));
		return PDDocument.load(CommunicationFactory.getAttachmentCommunicationInstance()
				.GetRecordedAttachment(UUID.randomUUID(), 750, 0, AttachmentAdapter.GetRecordedAttachments(day, item).get(0).getIdentifier()).getContent());
	}

	/** Scans a code by hand on the barcode screen that the editor (or the tag list before it) opened. */
	private static void scan(Activity from, Activity editor, String code) throws Exception {
		Activity scanner = from instanceof frmScannedBarcodeTypes ? AppDriver.follow(from) : from;
		scanner.findViewById(R.id.buttonManual).performClick();
		Activity manual = AppDriver.follow(scanner);
		AppDriver.type(manual, R.id.ContentBarCode, code);
		manual.findViewById(R.id.buttonSave).performClick();
		AppDriver.returnResult(manual, scanner);
		scanner.findViewById(R.id.buttonDone).performClick();
		AppDriver.returnResult(scanner, from == scanner ? editor : from);
		if (from != scanner)
			AppDriver.returnResult(from, editor);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the signature is drawn for real
	public void twoFormsOfAVisitAreOfferedAndEachKindOfFieldIsFilledPrefilledAndRecorded() throws Exception {
		dayOf("1035", "demo3535", 34301);
		// Visit 34301 has two forms: the choice menu offers both.
		Activity editor = open(34301, "Opmerkingen");
		enter(editor, 200, 712, "Kraan lekt"); // a remark sets the remarks question to yes
		assertEquals(editor.getString(R.string.attachments_form_changed_value), ShadowToast.getTextOfLatestToast());
		tap(editor, 170, 742);
		AppDriver.choose("Nee"); // no remarks: clear the other inputs? and then save to the registration?
		AppDriver.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppDriver.dialogText().contains(editor.getString(R.string.attachments_form_save_pdf_to_reg)));
		AppDriver.answer(DialogInterface.BUTTON_NEGATIVE);
		editor.onBackPressed();
		AppDriver.answer(DialogInterface.BUTTON_POSITIVE); // keeps a working copy: the remark cleared, the answer no
		Attachment remarks = PdfHelper.GetPdfsForAppointment(day, appointment(row(34301)).getInternalItemID()).stream().filter(a -> a.getFileName().equals("Opmerkingen")).findFirst().get();
		try (PDDocument copy = PDDocument.load(new File(PdfAttachmentAdapter.getFullWorkingFileNameFor(34301, remarks)))) {
			assertEquals("", copy.getDocumentCatalog().getAcroForm().getField("Text_remarks").getValueAsString());
			assertEquals("[Nee]", copy.getDocumentCatalog().getAcroForm().getField("Drpdwn_RemarksYesNo").getValueAsString());
		}

		editor = open(34301, "Rapportage");
		// The prefill screen, closed with yes, hands back the document model it was given.
		OpenPrefillingCommand prefill = new OpenPrefillingCommand((ActivityBase) editor);
		prefill.onClick(null);
		AppDriver.follow(editor).onBackPressed();
		AppDriver.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(prefill.getResult() instanceof DocumentModel);
		saveToRegistration(editor); // the required care answer is empty: refused
		assertEquals(editor.getString(R.string.attachments_form_file_save_to_reg_not_valid), ShadowToast.getTextOfLatestToast());
		tap(editor, 170, 652);
		((DatePickerDialog) AppDriver.latestDialog()).updateDate(2026, 11, 24);
		AppDriver.answer(DialogInterface.BUTTON_POSITIVE);
		Activity time = tap(editor, 170, 622);
		((TimePicker) time.findViewById(R.id.Value)).setHour(14);
		((TimePicker) time.findViewById(R.id.Value)).setMinute(35);
		time.findViewById(R.id.buttonSave).performClick();
		AppDriver.returnResult(time, editor);
		enter(editor, 170, 592, "37.5");
		enter(editor, 200, 540, "Goed gegeten.\nRustig geslapen.\nGeen pijn."); // 41 characters, of 40 at most
		tap(editor, 170, 442);
		AppDriver.choose("Ja");
		tap(editor, 245, 412); // the radio button Bezoek of its group
		tap(editor, 165, 302); // a radio button of its own
		assertEquals(null, tap(editor, 170, 382)); // the button has no command
		// A signature locks the form; removing it unlocks it, but the fields read-only in the file stay so.
		Activity pad = tap(editor, 200, 346);
		AppDriver.sign(pad);
		AppDriver.returnResult(pad, editor);
		assertEquals(editor.getString(R.string.attachments_form_locked_done), ShadowToast.getTextOfLatestToast());
		menu(editor, R.string.attachments_form_menu_delete_signatures);
		AppDriver.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(editor.getString(R.string.attachments_form_unlocked), ShadowToast.getTextOfLatestToast());
		Activity readOnly = tap(editor, 170, 502); // read-only with a value: shown, not edited
		assertTrue(AppDriver.text(readOnly).contains("RO-34"));
		readOnly.findViewById(R.id.buttonCancel).performClick();
		assertEquals(null, tap(editor, 200, 472)); // read-only and empty: nothing to show
		menu(editor, R.string.context_stop_registration);
		assertEquals(editor.getString(R.string.attachments_form_registration_fields_updated), ShadowToast.getTextOfLatestToast());
		menu(editor, R.string.attachments_form_menu_update_fields);
		AppDriver.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(editor.getString(R.string.attachments_form_fields_updated), ShadowToast.getTextOfLatestToast());
		pdfView(editor.getWindow().getDecorView()).PDFGotoPage(1); // the image page, the last of the page list
		assertEquals(1, ((SeekBar) editor.findViewById(R.id.seekBarPage)).getMax());
		menu(editor, R.string.attachments_form_menu_delete_image);
		AppDriver.answer(DialogInterface.BUTTON_POSITIVE);
		saveToRegistration(editor);
		AppDriver.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(editor.isFinishing());
		try (PDDocument pdf = recorded(34301)) {
			PDAcroForm form = pdf.getDocumentCatalog().getAcroForm();
			assertEquals(1, pdf.getNumberOfPages());
			assertEquals("H. Mulder", form.getField("Text_ClientName1").getValueAsString());
			assertEquals("RP | Rapportage", form.getField("Text_Product_1").getValueAsString());
			assertTrue(form.getField("Time_RecordedEndTime").getValueAsString().matches("\\d\\d:\\d\\d"));
			assertEquals("24-12-2026", form.getField("Date_visit").getValueAsString());
			assertEquals("14:35", form.getField("Time_visit").getValueAsString());
			assertEquals(37.5, Double.parseDouble(form.getField("Nmbr_temperature").getValueAsString().replace(',', '.')), 0); // as the language writes it
			assertEquals("Goed gegeten.\nRustig geslapen.\nGeen pijn", form.getField("Text_report").getValueAsString());
			assertEquals("RO-34", form.getField("Text_code").getValueAsString());
			assertEquals("[Ja]", form.getField("Drpdwn_care").getValueAsString());
			assertEquals("Bezoek", form.getField("Rdgrp_contact").getValueAsString());
			assertEquals("Spoed", form.getField("Rdbtn_urgent").getValueAsString());
		}
	}

	@Test
	public void theBarcodeGroupsTakeTheScannedCodesAndAnInvalidGroupClosesTheForm() throws Exception {
		dayOf("1036", "demo3636", 34302);
		// Visit 34302: one form and no dynamic form, which opens at once; its show group paints the client's number.
		Activity editor = open(34302, null);
		assertTrue(AppDriver.text(editor).startsWith("Scanformulier"));
		Activity scanner = tap(editor, 260, 756); // the tag Medicatie (its text field) is known: the scanner at once
		assertTrue(scanner instanceof frmBarCodeScanner);
		assertTrue(scanner.getIntent().getBooleanExtra("useSound", false)); // with the tag's sound (Medicatie has no vibration)
		scan(scanner, editor, "MED-34");
		Activity types = tap(editor, 260, 636); // no tag: the tags to choose from (the only one goes on)
		assertTrue(types instanceof frmScannedBarcodeTypes);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		scan(types, editor, "LOT-34");
		saveToRegistration(editor);
		AppDriver.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(editor.isFinishing());
		try (PDDocument pdf = recorded(34302)) {
			PDAcroForm form = pdf.getDocumentCatalog().getAcroForm();
			assertEquals("MED-34", form.getField("BarValue_med").getValueAsString());
			assertEquals("Medicatie", form.getField("BarTag_med").getValueAsString());
			assertEquals("LOT-34", form.getField("BarValue_lot").getValueAsString());
			assertEquals("Medicatie", form.getField("BarTag_lot").getValueAsString());
			assertEquals("C34201", form.getField("Text_ClientNumber").getValueAsString());
			// the show group painted the client's number as its code (Code128) in an image
			PDAnnotation code = pdf.getPage(0).getAnnotations().stream().filter(a -> "Img_ClientNumber_0".equals(a.getAnnotationName())).findFirst().get();
			BufferedImage image = ((PDImageXObject) code.getNormalAppearanceStream().getResources().getXObject(COSName.getPDFName("Im1"))).getImage();
			int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
			assertEquals("C34201", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText());
		}
		// The registration group's code is the registration's barcode as well: the stand-in's day lists it.
		JSONMobileServiceClient server = DayAgendaTest.server(day);
		assertTrue(AppDriver.waitFor(() -> {
			try {
				return server.RetrieveAgendaView(751, DateTime.CurrentDate(), new HashMap<String, String>()).getJSONArray("RecordedBarcodes").toString().contains("\"Value\":\"MED-34\"");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, 30000));
		// With its form recorded, the visit's button stops it.
		menu(day, R.string.menu_refresh);
		assertTrue(AppDriver.waitFor(() -> icon(34302) == R.drawable.house_stop, 10000));
		action(34302).performClick();
		assertTrue(AppDriver.waitFor(() -> icon(34302) != R.drawable.house_stop && icon(34302) != 0, 10000));

		// Visit 34303: its one form has a registration group without a tag field.
		editor = open(34303, null);
		assertTrue(AppDriver.dialogText().contains(String.format(editor.getString(R.string.attachments_form_invalidform), "lot")));
		AppDriver.answer(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(editor.isFinishing());
	}
}
