/*
 * Runs an editable PDF form for one appointment's registration: users fill fields, sign, add photo
 * pages, scan barcodes, and save either a working copy or a copy stored on the registration.
 * onCreate calls initializeView. That loads the working copy if one exists, or the original
 * otherwise, then validates the field groups, hooks a change listener, locks signed documents and
 * refreshes prefilled fields. onStart prefills the field groups once per instance. Both menus
 * dispatch through onOptionsItemSelected, and onActivityResult handles scanner, camera and gallery
 * results. The shared state is the document, the renderer, the recorded ids, the cached
 * fieldGroups and camTempFile. Every save also writes pending barcode changes to the barcode
 * store.
 */
package mch.careware.android.Gui.Pdf;

import HelpLine.Barcodes.Symbology;
import HelpLine.Barcodes.SymbologyConverter;
import HelpLine.pdf.documents.PdfDocument;
import HelpLine.pdf.documents.PdfDocumentConstructors;
import HelpLine.pdf.documents.PdfDocumentFactory;
import HelpLine.pdf.documents.PdfPage;
import HelpLine.pdf.fieldgroups.BarcodeFieldGroup;
import HelpLine.pdf.fieldgroups.BarcodePdfFieldGroup;
import HelpLine.pdf.fieldgroups.BarcodeRegistrationFieldGroup;
import HelpLine.pdf.fieldgroups.BarcodeShowFieldGroup;
import HelpLine.pdf.fieldgroups.FieldGroup;
import HelpLine.pdf.fields.PdfFieldBase;
import HelpLine.pdf.fields.PdfFieldDropdown;
import HelpLine.pdf.fields.PdfFieldSignature;
import HelpLine.pdf.generic.FieldChangedListener;
import HelpLine.pdf.generic.SignatureCallback;
import HelpLine.pdf.generic.SignatureHandler;
import HelpLine.pdf.infrastructure.generic.ApplicationBase;
import HelpLine.pdf.infrastructure.generic.ObjectCache;
import HelpLine.pdf.infrastructure.models.DocumentModel;
import HelpLine.pdf.infrastructure.models.FormModel;
import HelpLine.pdf.infrastructure.models.SignatureModel;
import HelpLine.pdf.infrastructure.pdf.PdfViewActivity;
import HelpLine.pdf.view.control.PdfRenderer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.radaee.pdf.Page;
import com.radaee.reader.PDFLayoutView;
import com.radaee.view.PDFLayout;
import com.radaee.view.VPage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import mch.careware.android.Adapter.AppointmentAdapter;
import mch.careware.android.Adapter.AppointmentException;
import mch.careware.android.Adapter.BarcodeAdapter;
import mch.careware.android.Adapter.ChartStatusAdapter;
import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.AppointmentResource;
import mch.careware.android.Classes.BarcodeTag;
import mch.careware.android.Classes.Recorded;
import mch.careware.android.Classes.RecordedBarcode;
import mch.careware.android.Global;
import mch.careware.android.Gui.frmScannedBarcodeTypes;
import mch.careware.android.Popups.SignaturePopup;
import mch.careware.android.R;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.AttachmentUtils;
import mch.careware.android.Utils.BarcodeHelper;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.PermissionUtils;

/**
 * Activity that acts as the signature handler and PDF layout listener for the renderer, so
 * signature taps, page changes and blank taps come back here.
 */
@SuppressLint("NewApi")
public class frmPDFEditor extends PdfViewActivity implements SignatureHandler, PDFLayoutView.PDFLayoutListener

{
	public static final int VIEWREGISTRATIONS = 2;

	/**
	 * One onOptionsItemSelected switch serves both the context menu (save items) and the options
	 * menu built in setupMenu, so every id here must stay distinct.
	 */
	protected static final int MENU_SAVE = Menu.FIRST;
	protected static final int MENU_SAVE_TO_REGISTRATION = Menu.FIRST + 1;
	private static final int REMOVE_ALL_SIGNATURES = Menu.FIRST + 2;
	private static final int ADD_IMAGE = Menu.FIRST + 3;
	private static final int DELETE_IMAGE = Menu.FIRST + 4;
	private static final int MENU_BARCODE = Menu.FIRST + 5;
	private static final int MENU_STOP_REGISTRATION = Menu.FIRST + 7;

	private static final int REFRESH_DOCUMENT = Menu.FIRST + 6;
	private static final int ADDED_BARCODE = 1;

	/**
	 * Request codes 1 and 2 are also passed as literal permission request codes in
	 * askUserForImage, and onRequestPermissionsResult matches those same values.
	 */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1;
	private static final int CHOOSE_IMAGE_REQUEST_CODE = 2;
	/**
	 * Request code for the barcode scanner; its results are recognised in onActivityResult by
	 * result code, not by this value.
	 */
	private static final int CONTEXT_DATA = 22;

	/**
	 * Selects the barcode field list in UpdatePrefilling; any other value refreshes every field.
	 */
	private static final int PREFILL_SECTION_BARCODE = 0;

	private boolean initialized = false;

	private Appointment appointment;
	private AppointmentResource appointmentResource;

	/**
	 * These ids stay null until initializeRecordedIds finds a recorded entry; a null recordedId
	 * hides the save button and suppresses the registration menu items.
	 */
	private Integer recordedId = null;
	private Long internalRecordedId = null;
	private Long internalItemId = null;
	private Integer employeeContractId = null;
	private Recorded recorded;

	/**
	 * Cleared when initializeView throws, and onCreate then finishes the activity.
	 */
	private boolean successfulInit = true;
	private PdfRenderer renderer;
	private PdfDocument document;

	// Temp fields for storing scanned info
	private ArrayList<RecordedBarcode> barCodes = new ArrayList<>();
	/**
	 * Cached field groups, reloaded from the document before each use so lookups see its current
	 * groups.
	 */
	private AbstractCollection<FieldGroup> fieldGroups=null;
	/**
	 * Common name of the field group the scanner result targets; PrefillBarCodeData matches it by
	 * name.
	 */
	private String commonName = null;
	private Long interlanRecorded_Id=null;

	/**
	 * onStart runs again each time the activity returns from the scanner, camera or signature
	 * popup, so this flag keeps prefilling to the first start only.
	 */
	private boolean prefilledBarcodes=false;


	/* Life Cycle Methods */

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The renderer is fetched before the layout exists but only attached to its container
		// after setContentView, and initializeView depends on both.
		renderer = ApplicationBase.getPdfRenderer(this);

		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.pdf_editmode);

		renderer.setView((ViewGroup) withId(R.id.pdfContainer));

		initializeView();

		// A failed initializeView leaves successfulInit false, so the activity closes instead of
		// showing a half-built editor.
		if (successfulInit)
			findViewById(R.id.bottomLayout).getBackground().setAlpha(230);
		else
			finish();
	}

	@Override
	protected void onStart(){
		super.onStart();
		if(prefilledBarcodes){return;}
		AbstractCollection<FieldGroup> fieldGroups = document.getFieldGroups();
		Iterator<FieldGroup> iterator = fieldGroups.iterator();
		while(iterator.hasNext()){
			FieldGroup fieldGroup = iterator.next();
			// Prefill runs before validation, so the check below sees the prefilled values.
			boolean prefillResult = fieldGroup.prefill(); //prefills values for that specific fieldgroup
			// An invalid group shows a dialog whose OK button closes the editor; the loop still
			// continues, so several dialogs can stack.
			if (!checkFieldGroup(fieldGroup)) {
				String invalid = getString(R.string.attachments_form_invalidform);
				String message = String.format(invalid, fieldGroup.getCommonName());
					new AlertDialog.Builder(frmPDFEditor.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.attention).setMessage(message).setNeutralButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								finish();
							}
						}).show();

			}
			// A failed prefill only informs the user; the form stays open.
			if (!prefillResult){
				String prefill = getString(R.string.attachments_form_PrefillBarcodeFailed);
				String message = String.format(prefill, fieldGroup.getCommonName());
				new AlertDialog.Builder(frmPDFEditor.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.attention).setMessage(message).setNeutralButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								// Do nothing
							}
						}).show();
			}
		}
		prefilledBarcodes = true;
	}

	/**
	 * Only the three barcode group types are validated here, each with validate(false); any other
	 * group counts as valid. The checks run in order, so a group matching several types gets the
	 * first one's result.
	 */
	private boolean checkFieldGroup(FieldGroup fieldGroup) {
	    if(fieldGroup instanceof BarcodeRegistrationFieldGroup){
	        if ((((BarcodeRegistrationFieldGroup)fieldGroup).validate(false)) == true) {
	            return true;
            }
            else {
	            return false;
            }
        }
        if(fieldGroup instanceof BarcodePdfFieldGroup){
            if ((((BarcodePdfFieldGroup)fieldGroup).validate(false)) == true) {
                return true;
            }
            else {
                return false;
            }
        }
	    if(fieldGroup instanceof BarcodeShowFieldGroup){
            if ((((BarcodeShowFieldGroup)fieldGroup).validate(false)) == true) {
                return true;
            }
            else {
                return false;
            }
        }
	    return true;
    }

    @Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context so resources resolve in the app's chosen locale from the start.
		super.attachBaseContext(LocaleUtils.updateLocale(newBase));
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Reapplies the locale after a configuration change, which would otherwise restore the
		// system locale.
		LocaleUtils.updateLocale(this);
	}


	/**
	 * mkdir creates only the last directory, so the parent must exist; its result is ignored, and
	 * a failure shows up later when saveDocument cannot create the file.
	 */
	private void ensureWorkingDir(String workingDirectory)
	{
		File dir = new File(workingDirectory);

		if(!dir.exists()) dir.mkdir();
	}

	/**
	 * Registering, opening and unregistering at once makes the context menu appear only from this
	 * button; onCreateContextMenu fills it.
	 */
	private void createMenu(View view)
	{
		registerForContextMenu(view);
		openContextMenu(view);
		unregisterForContextMenu(view);
	}

	/**
	 * Context menu choices share the options menu dispatch.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return onOptionsItemSelected(item);
	}

	/**
	 * Fills the recorded ids from the cached document model. The appointment is reloaded by
	 * internal id so its resources are current, and the first resource's recorded entry is used.
	 * With no resources or no recorded entry it returns early, leaving the ids unchanged. It is
	 * called at init and again right before each file is stored.
	 */
	private void initializeRecordedIds() {

		int documentModelID = getIntent().getIntExtra("PDFDocumentModel", -1);
		// A missing model id (-1) closes the activity.
		if (documentModelID == -1) {
			finish();
			return;
		}

		DocumentModel model = (DocumentModel)ObjectCache.get(documentModelID);

		appointment = model.getAppointment();

		appointment = mch.careware.android.Adapter.AppointmentAdapter.getAppointment((Global)this.getApplicationContext(), appointment.getInternalitem_id());

		List<AppointmentResource> appointmentResources = appointment.getAppointmentResources();
		if (appointmentResources == null || appointmentResources.size() == 0) return;


		appointmentResource = appointmentResources.get(0);
		recorded = appointmentResource.getRecorded();
		if (recorded == null) {
			return;
		}

		internalRecordedId = recorded.getInternalitem_id();
		// Both internal ids are taken from the recorded entry's internal item id.
		internalItemId = recorded.getInternalitem_id();
		employeeContractId = ((Global)getApplicationContext()).getEmployee().getCurrentContract().getID();
		recordedId = recorded.getRecorded_id();

		// Copies the ids into the activity intent so later getIntent() readers see them.
		setBarCodePdfData(internalRecordedId, recordedId, employeeContractId, internalItemId);
	}

	/**
	 * Merges the ids into this activity's own intent extras. The Long arguments are unboxed by
	 * putLong, so they must not be null.
	 */
	private void setBarCodePdfData(Long internal, int rec_id, int empCon_id, Long internal_item) {
		Bundle bundle = new Bundle();
		bundle.putLong("internalrecorded_id", internal);
		bundle.putInt("recorded_id", rec_id);
		bundle.putInt("employeecontract_id", empCon_id);
		bundle.putLong("internalItemId", internal_item);

		Intent intent = getIntent();
		intent.putExtras(bundle);
	}

	/**
	 * document.Validate() returns the numbers of the invalid forms; an empty array means success.
	 * Otherwise the numbers are joined, for example [2, 5, 7] becomes "2, 5, 7", required fields
	 * are highlighted, and a toast names them. Past the early return the array is non-empty, so
	 * the method returns false.
	 */
	private boolean validateWithToasts()
	{
		Integer[] invalidFormNos = document.Validate();

		if(invalidFormNos.length == 0) return true;

		String invalidFormNosString = Integer.toString(invalidFormNos[0]);

		for(int temp = 1; temp < invalidFormNos.length; temp++)
			invalidFormNosString += ", " + invalidFormNos[temp];

		document.highlightRequiredFields();

		String invalidFormsNumber = getString(R.string.attachments_form_file_save_to_reg_not_valid);

		String message = String.format(invalidFormsNumber, invalidFormNosString);
		Toast.makeText(Global.getGlobalApplicationContext(), message, Toast.LENGTH_LONG).show();

		return invalidFormNos.length == 0;
	}

	/**
	 * Finishes with RESULT_OK and the extra "pdf" set to 0.
	 */
	private void setFinishSuccess() {

		Intent intent = new Intent();
		intent.putExtra("pdf", 0);
		setResult(RESULT_OK, intent);

		finish();
	}

	/**
	 * Keeps the camera image URI across recreation under the key "cameraImageUri";
	 * onRestoreInstanceState reads it back.
	 */
	@Override // Save state for camera image URI
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mImageUri != null) {
			outState.putString("cameraImageUri", mImageUri.toString());
		}
	}

	private Uri mImageUri;

	@Override // Restore state for camera image URI
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState.containsKey("cameraImageUri")) {
			mImageUri = Uri.parse(savedInstanceState.getString("cameraImageUri"));
		}
	}

	/**
	 * Same result extra as setFinishSuccess, but with RESULT_CANCELED.
	 */
	private void setFinishFail() {
		Intent intent = new Intent();
		intent.putExtra("pdf", 0);
		setResult(RESULT_CANCELED, intent);

		finish();
	}

	/**
	 * Stores the read-only copy on the registration, then syncs barcode groups whether or not
	 * storing worked. If a group had a value when loaded and its value or tag now differs, the old
	 * stored barcode is deleted. A pending scanned barcode is then inserted. The activity finishes
	 * with OK and a toast only when storing succeeded.
	 */
	private void saveAsRecordedDocumentAndClose() {

		boolean result = saveAsRecordedDocument();

		fieldGroups = document.getFieldGroups();
		Iterator<FieldGroup> iterator = fieldGroups.iterator();
		while (iterator.hasNext()) {
			Object object = iterator.next();
			if (object instanceof BarcodeRegistrationFieldGroup) {
				BarcodeRegistrationFieldGroup barcodeRegistrationFieldGroup = (BarcodeRegistrationFieldGroup) object;
				if (barcodeRegistrationFieldGroup.getDeletedBarCodeValue() != null) {
					// Example: loaded with value "A" and tag "T", then rescanned as "B": "A" is
					// deleted from the store and "B" is inserted.
					if ((!(barcodeRegistrationFieldGroup.getDeletedBarCodeValue().equals(barcodeRegistrationFieldGroup.getValue()))) || (!(barcodeRegistrationFieldGroup.getDeletedBarCodeTag().equals(barcodeRegistrationFieldGroup.getTag())))) {
						deleteSavedBarCode(internalRecordedId, frmPDFEditor.this, (BarcodeRegistrationFieldGroup) object);
					}
				}
				if (((BarcodeRegistrationFieldGroup) object).getScannedBarcodes() != null) {
					saveBarCodes(((BarcodeRegistrationFieldGroup) object).getScannedBarcodes(), frmPDFEditor.this);
				}
			}
		}

		if (result) {
			Toast.makeText(this, R.string.attachments_form_file_saved_to_reg, Toast.LENGTH_SHORT).show();

			setFinishSuccess();
		} else
			setFinishFail();
	}

	private void setAllFieldsReadOnly() {
		document.setAllFieldsReadOnly();
	}

	/**
	 * Returns false if the temp copy cannot be written or AttachmentUtils.StoreFile rejects it.
	 * The flag named validates holds saveAsTempDocument's result, which is the file-writing
	 * outcome.
	 */
	private boolean saveAsRecordedDocument()
	{
		boolean validates = saveAsTempDocument();

		if(validates == false) return false;

		String filename = getFullTempFileName();

		File file = new File(filename);

		// The ids are reloaded just before storing so the file goes to the current recorded entry.
		initializeRecordedIds();

		boolean result =AttachmentUtils.StoreFile(file, internalRecordedId, recordedId);

		if(result == false) return false;

		return true;
	}

	/**
	 * Unlocks around the save so a locked (signed) document is still written, then locks it again.
	 * It runs the same barcode sync as the recorded save and then always finishes with RESULT_OK.
	 */
	private void saveAsWorkingDocumentAndClose()
	{
		boolean hasLocked = document.isLocked();

		if(hasLocked) document.unlock();

		saveAsWorkingDocument();

		if(hasLocked) document.lock();

		fieldGroups = document.getFieldGroups();
		Iterator<FieldGroup> iterator = fieldGroups.iterator();
		while (iterator.hasNext()){
			Object object = iterator.next();
			if (object instanceof BarcodeRegistrationFieldGroup){
				BarcodeRegistrationFieldGroup barcodeue = (BarcodeRegistrationFieldGroup)object;

				if (((BarcodeRegistrationFieldGroup)object).getDeletedBarCodeValue() != null){
					if((!(barcodeue.getDeletedBarCodeValue().equals(barcodeue.getValue()))) || (!(barcodeue.getDeletedBarCodeTag().equals(barcodeue.getTag())))){
						deleteSavedBarCode(internalRecordedId, frmPDFEditor.this, (BarcodeRegistrationFieldGroup)object);
					}
				}
				if(((BarcodeRegistrationFieldGroup) object).getScannedBarcodes() != null){
					saveBarCodes(((BarcodeRegistrationFieldGroup) object).getScannedBarcodes(), frmPDFEditor.this);
				}
			}
		}

		Toast.makeText(Global.getGlobalApplicationContext(), R.string.attachments_temp_file_saved, Toast.LENGTH_LONG).show();

		setFinishSuccess();
	}

	/**
	 * Writes to the working file name, which initializeView prefers over the original the next
	 * time the form opens.
	 */
	private boolean saveAsWorkingDocument()
	{
		String workingDir = ((FormModel)getModel()).getWorkingFilePath();
		String filename = getFullWorkingFileName();

		ensureWorkingDir(workingDir);

		return saveDocument(filename);
	}

	/**
	 * Writes to the display file name in the working folder; saveAsRecordedDocument hands this
	 * file to storage.
	 */
	private boolean saveAsTempDocument()
	{
		String workingDir = ((FormModel)getModel()).getWorkingFilePath();
		String filename = getFullTempFileName();

		ensureWorkingDir(workingDir);

		return saveDocument(filename);
	}

	/**
	 * Deletes any existing file, creates an empty one, then calls saveAs. It returns false only
	 * when delete or create fails; saveAs has no result here, so true means only that the file was
	 * created.
	 */
	private boolean saveDocument(String filename)
	{
		File file = new File(filename);

		if(file.exists() && !file.delete())
			return false;

		try{ if(!file.createNewFile()) return false; }
		catch(IOException ex)
		{ return false; }

		document.saveAs(filename);

		return true;
	}

	/**
	 * Save is always offered. Save to registration needs both recorded ids and a day that
	 * dayIsSubmitted does not report as locked.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		menu.setHeaderTitle(R.string.attachments_form_menu_header);

		menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.attachments_form_menu_save);

		if(recordedId != null && internalRecordedId != null && !dayIsSubmitted()) menu.add(Menu.NONE, MENU_SAVE_TO_REGISTRATION, Menu.FIRST, R.string.attachments_form_menu_save_to_reg);
	}

	private long getAppointmentInternalId() { return ((FormModel)getModel()).getAppointmentInternalId(); }
	/**
	 * Path and name are joined directly, so the working path is expected to end with a separator.
	 */
	private String getFullWorkingFileName() {
		FormModel model = (FormModel)getModel();
		return model.getWorkingFilePath()+model.getWorkingFileName();
	}
	private String getFullTempFileName() { return ((FormModel)getModel()).getWorkingFilePath()+getDisplayFileNameString(); }

	/**
	 * The save button may be hidden (no recorded entry); the first modification makes it visible
	 * so changes can still be saved.
	 */
	@Override
	public void modifiedPdf(int pageNumber)
	{
		ImageButton button = (ImageButton) findViewById(R.id.ButtonSavePdf);

		if(View.GONE == button.getVisibility())
			button.setVisibility(View.VISIBLE);
	}

	@Override
	public void initializeView()
	{
		try
		{
			// The base class sets up the view and the model that getModel() returns below.
			super.initializeView();

			SeekBar pageSeekbar = (SeekBar) findViewById(R.id.seekBarPage);

			// Seek bar progress is the zero-based page index. The label shows progress+1, and the
			// renderer moves only when the thumb is released.
			pageSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					if(renderer != null) renderer.goToPage(seekBar.getProgress());
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar){}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){ ((TextView) findViewById(R.id.pageNumber)).setText(Integer.toString(progress+1)); }
			});

			int documentModelID = getIntent().getIntExtra("PDFDocumentModel", -1);
			if (documentModelID == -1) {
				finish();
				return;
			}
			// The model is kept for the refreshDocument call near the end.
			DocumentModel model = (DocumentModel)ObjectCache.get(documentModelID);

			// The ids must be loaded before the menu button visibility check below.
			initializeRecordedIds();

			FormModel formModel = (FormModel)getModel();
			String filename = formModel.getFilePath() + formModel.getFileName();

			ImageButton menuButton = (ImageButton) findViewById(R.id.ButtonSavePdf);
			menuButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view) {
					createMenu(view);
				}
			});

			if (recordedId == null)
				menuButton.setVisibility(ImageButton.GONE);

			// The document class is chosen from the framework name and then built from the chosen
			// file path.
			Class pdfType = PdfDocumentFactory.resolveDocumentType(ApplicationBase.getFrameworkName());

			String workingFileName = getFullWorkingFileName();
			File originalFile = new File(((FormModel)getModel()).getFilePath() + ((FormModel)getModel()).getFileName());
			File workingFile = new File(workingFileName);
			// An existing working copy wins over the original, so earlier unsaved edits reopen.
			if (workingFile.exists()) {
				filename = workingFileName;
			}
			document = PdfDocumentConstructors.getInstanceFor(pdfType, PdfDocumentConstructors.File, filename);

			// Field groups exist only after initialize, and the loop below needs them.
			document.initialize();

			// Validating reg fields
			for (FieldGroup fieldGroup : document.getFieldGroups()) {
				// The first invalid group shows a dialog that closes the editor and returns at
				// once, skipping the listener, the lock, the refresh and rendering.
				boolean result = fieldGroup.validate(false);

				if(result == false){
					String invalid = getString(R.string.attachments_form_invalidform);

					String message = String.format(invalid, fieldGroup.getCommonName());
					new android.app.AlertDialog.Builder(frmPDFEditor.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.attention).setMessage(message).setNeutralButton(R.string.ok,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									finish();
								}
							}).show();
					return;
				}

				// The loaded barcode value and tag are stored as the "deleted" baseline; the save
				// paths compare against it to find and remove a replaced stored barcode.
				if(fieldGroup instanceof BarcodeRegistrationFieldGroup){
					BarcodeRegistrationFieldGroup updatedFieldGroup = (BarcodeRegistrationFieldGroup) fieldGroup;
					if((updatedFieldGroup).getValue()!=null){
						updatedFieldGroup.setDeletedBarCodeTag(updatedFieldGroup.getTag());
						updatedFieldGroup.setDeletedBarCodeValue(updatedFieldGroup.getValue());

					}
				}
			}

			// Reacts to field changes through the dropdown "Drpdwn_RemarksYesNo"; if the document
			// has none, nothing happens. A change to the dropdown itself ends at key 1, and also
			// whenever any form is invalid. At key 2 it may ask to clear the other inputs, then
			// offers registration. A change to any other non-signature field, while the key is not
			// 1, forces the dropdown to index 1 and shows a toast.
			document.addFieldChangedListener(new FieldChangedListener() {
				public void onFieldChanged(PdfFieldBase field)
				{
					PdfFieldBase droppedField = document.getFieldByName("Drpdwn_RemarksYesNo");

					if(droppedField == null) return;

					boolean fieldIsSignatureField = PdfFieldSignature.class.isAssignableFrom(field.getClass());

					boolean field_Drpdwn_RemarksYesNo;
					// Flags whether the changed field is the dropdown itself.
					if(field.getName() == droppedField.getName())
						field_Drpdwn_RemarksYesNo = true;
					else
						field_Drpdwn_RemarksYesNo = false;

					final PdfFieldDropdown droppedDownField = (PdfFieldDropdown) droppedField.toSpecific();

					int currentValueKey = droppedDownField.getValue().getKey();

					if(field_Drpdwn_RemarksYesNo) {
						if(currentValueKey == 1) return;

						if(document.Validate().length > 0) return;

						// With other fields holding custom values, the user chooses: yes resets
						// them, no puts the dropdown back to index 1.
						if(currentValueKey == 2) {
							// If any form fields have changed the state, ask if they should be reset
							ArrayList<String> namesOfFieldsToIgnore = new ArrayList<String>() {{ add("Drpdwn_RemarksYesNo"); }};

							boolean pdfHasCustomValues = document.hasCustomValues(namesOfFieldsToIgnore, false);

							if(pdfHasCustomValues) {
								new android.app.AlertDialog.Builder(frmPDFEditor.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.attention).setMessage(R.string.attachments_form_Remarks_no_valid).setPositiveButton(R.string.yes,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
																int which) {
												// Reset inputs
												droppedDownField.selectItemByIndex(2);
												// Clears every input except the dropdown, then
												// rerenders the dropdown's page.
												document.clearInputs(new ArrayList<String>() {{ add("Drpdwn_RemarksYesNo"); }}, false);
												renderer.Rerender(droppedDownField.getPageNo());

												if(recordedId != null && internalRecordedId != null) askUserForFormRegistration();
											}
										}).setNegativeButton(R.string.no,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
																int which) {
												droppedDownField.selectItemByIndex(1);
												renderer.Rerender(droppedDownField.getPageNo());
												return;
											}
										}).show();

								return;
							} else {
								if(recordedId != null && internalRecordedId != null) askUserForFormRegistration();
							}
						}
					}

					if(fieldIsSignatureField || field_Drpdwn_RemarksYesNo || currentValueKey == 1) return;
						droppedDownField.selectItemByIndex(1);
						renderer.Rerender(droppedDownField.getPageNo());

						Toast.makeText(Global.getGlobalApplicationContext(), R.string.attachments_form_changed_value, Toast.LENGTH_LONG).show();
				}

				// Offering registration means opening the save-to-registration confirmation.
				private void askUserForFormRegistration()
				{
					saveToRegistration();
				}
			});

			// If any signatures has already been made, lock the file
			if(hasSignatures(document)) document.lock();

			// Refresh the prefilled fields unless the working copy is newer than the original.
			if(workingFile.lastModified() <= originalFile.lastModified()){
				refreshDocument(document, null, model);
			}

			// This activity is passed as both the signature handler and the layout listener.
			renderer.RenderDocument(document, this, this);
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
			successfulInit= false;
		}
	}

	private void renderDocument()
	{
		for(int temp=0;temp<document.getPages().size();temp++) renderer.Rerender(temp);
	}

	/**
	 * On confirm, the editable working copy is saved first. Then all fields become read-only and
	 * the recorded copy is stored. This order keeps the working file editable for the next open
	 * while the stored copy is locked down.
	 */
	private void saveToRegistration()
	{
		new android.app.AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.attachments_form_menu_save_to_reg).setMessage(R.string.attachments_form_save_pdf_to_reg).setPositiveButton(R.string.save,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog,
									int which) {

					saveAsWorkingDocument();

					setAllFieldsReadOnly();	//we are setting all fields as read-only

					saveAsRecordedDocumentAndClose();
				}
			}).setNegativeButton(R.string.cancel,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog,
									int which) { return; }
			}).show();
	}

	/**
	 * Refreshes the document and rerenders the returned pages.
	 */
	protected ArrayList<Integer> refreshDocument(PdfDocument document, ArrayList<String> fieldsToUpdate, DocumentModel model)
	{
		// The base method returns the page numbers affected by the refresh, and each one is
		// rerendered here.
		ArrayList<Integer> pagesToDelete = super.refreshDocument(document, fieldsToUpdate, model);

		for (Integer pageNo : pagesToDelete) {
			renderer.Rerender(pageNo);
		}

		return pagesToDelete;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{	// ResultCode 1 will make use of scanned info, resultcode 2 will refresh the barcode fields.
		// Reloaded first so PrefillBarCodeData searches the document's current groups.
		this.fieldGroups = document.getFieldGroups();
		
		// Scanner result: only the first barcode in the list is used, and an empty or missing list
		// ends the handler.
		if(resultCode == frmScannedBarcodeTypes.ACTION_SCAN){
			Bundle extras = data.getExtras();
			commonName = extras.getString("CommonName");
			barCodes=(ArrayList<RecordedBarcode>)data.getSerializableExtra("BarCodes"); // Des-serialize barocedes obj
			
			if (barCodes==null || barCodes.size()==0){	return;}

			String symbology = barCodes.get(0).getbarcodesymbology();
			String tagName = null;
			Symbology barCodeSymbology = SymbologyConverter.ConvertManateeWorksTypeNameToSymbology(symbology);
			
			// Getting the barcode tag
			List<BarcodeTag> barcodeTags = BarcodeHelper.BarcodeTags();
			// When several tags share the id, the last one in the list sets tagName.
			for (BarcodeTag item : barcodeTags){
				if (item.getBarcodeTagId() == barCodes.get(0).getBarcodeTagId())
					tagName = item.getBarcodeTagName();
			}

			// Prefill scanned barcode values
			PrefillBarCodeData(barCodes.get(0).getbarcodevalue(), tagName, barCodeSymbology, commonName,barCodes.get(0));

			// Update Pdf
			refreshDocument(document, null, 0);
		}
		// The scanner reports how many barcodes it saved; only the six barcode text fields are
		// then refreshed.
		if(resultCode == frmScannedBarcodeTypes.COUNTER_NUMBER){
			int counter = data.getExtras().getInt("Counter");
			Toast.makeText(this, String.format(getString(R.string.Barcodes_Saved), counter), Toast.LENGTH_LONG).show();

			UpdatePrefilling(PREFILL_SECTION_BARCODE);

			Toast.makeText(getApplicationContext(), R.string.attachments_form_barcode_fields_updated, Toast.LENGTH_LONG).show();
		}
		if (requestCode == CHOOSE_IMAGE_REQUEST_CODE || requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) { // Add image
			if (resultCode == RESULT_OK) {
				try {

					// Without the temp file from TakePhoto, a camera result has nothing to read.
					if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE && camTempFile == null) return;

					Bitmap mBitmap = null;
					Uri uri = null;

					if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
						try {
							// The whole file is read into a buffer sized by its length in a single
							// read call; read errors are only printed.
							byte[] bytes = new byte[(int) camTempFile.length()];

							BufferedInputStream buf;
							try {
								buf = new BufferedInputStream(new FileInputStream(camTempFile));
								buf.read(bytes, 0, bytes.length);
								buf.close();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}

							BitmapFactory.Options bmo = new BitmapFactory.Options();
							// RGB_565 uses 2 bytes per pixel instead of 4, halving memory for
							// large photos.
							bmo.inPreferredConfig = Bitmap.Config.RGB_565;

							mBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bmo);

							uri = Uri.fromFile(camTempFile);
						} catch (Exception ex) {
							return;
						}

					} else {
						// User has picked an image of a registration
						uri = data.getData();
						try {
							mBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
						} catch (IOException ex) {
							ex.printStackTrace();

							mBitmap = null;
						}
					}

					if (mBitmap != null) {
						// The new page is appended at an index equal to the current page count.
						int pageNumber = document.getPages().size();

						// New photo section
						PdfPage page = document.addPage(pageNumber);

						// The photo is rotated when needed so its orientation matches the page's
						// before scaling.
						boolean pageIsLandscape = page.GetWidth() > page.GetHeight();
						Bitmap bitmap = fitPictureToOrientation(mBitmap, pageIsLandscape);

						float width = bitmap.getWidth();
						float height = bitmap.getHeight();

						// Example: a portrait page of 595x842 and a photo of 800x1000 give scales
						// 0.74375 and 0.842. The smaller one is used for both, so the image
						// becomes 595x743.75 (drawn as 595x743).
						float widthScaling = page.GetWidth() / width;
						float heightScaling = page.GetHeight() / height;

						// Scale the bitmap to fit the page
						if (widthScaling != 1f || heightScaling != 1f) {
							if (widthScaling < heightScaling) heightScaling = widthScaling;
							else widthScaling = heightScaling;

							width *= widthScaling;
							height *= heightScaling;

							bitmap = scaleTo(bitmap, (int)width,(int)height);
							bitmap = Bitmap.createScaledBitmap(bitmap, (int)width, (int)height, false);
						}

						// Half sizes for centring. In the example, the centre (297.5, 421) gives
						// left 0, top 49.125, right 595, bottom 792.875; the float sizes are used,
						// not the truncated ones.
						width /= 2f;
						height /= 2f;

						float xCenter = page.GetWidth() / 2f;
						float yCenter = page.GetHeight() / 2f;

						Rect rect = new Rect();
						rect.Left = xCenter - width;
						rect.Top = yCenter - height;
						rect.Right = rect.Left + 2 * width;
						rect.Bottom = rect.Top + 2 * height;

						// Only when addImage returns non-null is the user asked to store the photo
						// on the registration.
						if (page.addImage(bitmap, new float[]{ rect.Left , rect.Top, rect.Right, rect.Bottom }) != null)
							onImageAdded(uri, requestCode);

						// The bitmap is recycled after use; it must not be touched after this
						// line.
						bitmap.recycle();
					}

					return;
				} catch (Throwable mException) {
					Toast.makeText(this, R.string.attachments_form_camera_fail, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Float rectangle in page coordinates, passed to addImage as {Left, Top, Right, Bottom}.
	 */
	private class Rect {
		public float Left;
		public float Top;
		public float Right;
		public float Bottom;
	}

	/**
	 * Exceptions from the insert are printed and swallowed, so the result is always true.
	 */
	private boolean saveBarCodes(RecordedBarcode barCodes, Context context) {
		try {
			BarcodeAdapter.InsertRecordedBarcode(context, barCodes);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}
	/**
	 * Deletes only the first stored barcode of this recorded entry whose value equals the stored
	 * baseline value. Exceptions are printed and the result is always true. The caller's Long id
	 * is unboxed, so it must be set.
	 */
	private boolean deleteSavedBarCode(long internalRecordedId, Context context, BarcodeFieldGroup fieldGroup) {
		try {
			BarcodeRegistrationFieldGroup registrationFieldGroup = ((BarcodeRegistrationFieldGroup)fieldGroup);

			String deletedBarCode = registrationFieldGroup.getDeletedBarCodeValue();

			for (RecordedBarcode bar : BarcodeAdapter.getRecordedBarCodes(context, internalRecordedId)) {
				if (bar.getbarcodevalue().equals(deletedBarCode)) {
					BarcodeAdapter.deleteRecordedBarcode(context, bar.getInternal_barcode_id());
					return true;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}
	/**
	 * Finds the group by common name and copies in the symbology, tag and value. Registration
	 * groups also keep the RecordedBarcode, which the save paths insert into the store.
	 */
	private void PrefillBarCodeData(String barcodevalue, String tagName, Symbology barcodesymbology, String commonName,RecordedBarcode barcodes) {
		FieldGroup fieldGroup = checkFieldGroup(this.fieldGroups, commonName);
		if (fieldGroup instanceof BarcodeFieldGroup) {
			((BarcodeFieldGroup) fieldGroup).setSymbology(barcodesymbology);
			((BarcodeFieldGroup) fieldGroup).setTag(tagName);
			((BarcodeFieldGroup) fieldGroup).setValue(barcodevalue);

				setScannedBarcodes(fieldGroup, barcodes);
		}
	}
	private void setScannedBarcodes(FieldGroup fieldGroup, RecordedBarcode barcodes) {
		if (fieldGroup instanceof BarcodeRegistrationFieldGroup){
			((BarcodeRegistrationFieldGroup)fieldGroup).setScannedBarcodes(barcodes);
		}
	}
	/**
	 * Returns the last group whose common name equals the given name, or null when none does; a
	 * null name throws.
	 */
	private FieldGroup checkFieldGroup(AbstractCollection<FieldGroup> fieldGroups, String fieldGroupName) {
		FieldGroup fieldGroup = null;
		Iterator<FieldGroup> iterator = fieldGroups.iterator();
		while (iterator.hasNext()){
			Object object = iterator.next();
			if (fieldGroupName.equals(((FieldGroup) object).getCommonName()))
				fieldGroup = (FieldGroup) object;
		}
		return fieldGroup;
	}
	/**
	 * Runs UpdatePrefilling for each listed section; only the barcode section is listed.
	 */
	private void UpdatePrefilling() {
		int[] formFields = {
				PREFILL_SECTION_BARCODE
		};

		// Prefill barcode formfields
		for(int formField : formFields)
			UpdatePrefilling(formField);
	}
	/**
	 * The barcode section refreshes just its six text fields with no message. Any other section
	 * refreshes every field and reports the update.
	 */
	private void UpdatePrefilling(int formField) {
		if (formField != PREFILL_SECTION_BARCODE) {
			refreshDocument(document, null, R.string.attachments_form_fields_updated);
		} else {
			refreshDocument(document, new ArrayList<String>(Arrays.asList("text_allbarcodevalues","text_barcodevalue","text_barcodedatetime","text_barcodesymbology","text_barcodetagname","text_barcodetagcode")), 0);
		}
	}

	private void onImageAdded(final Uri uri, final int captureImageActivityRequestCode) {
		askUserForSavingPictureToReg(uri, captureImageActivityRequestCode);
	}

	/**
	 * Asks only when both recorded ids are known. Yes reloads the ids, picks the camera temp file
	 * or the gallery image's file path, and stores it, with a toast on success. In both branches a
	 * camera temp file is deleted afterwards.
	 */
	private void askUserForSavingPictureToReg(final Uri imageUri, final int captureImageActivityRequestCode) {
		if(recordedId == null || internalRecordedId == null) return;

		new android.app.AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.attachments_form_menu_save_to_reg).setMessage(R.string.attachments_form_save_image_to_reg).setPositiveButton(R.string.yes,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					initializeRecordedIds();

					File photo;
					if(captureImageActivityRequestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
						photo = camTempFile;
					} else {
						String path = getFilePathFromContentUri(imageUri, getContentResolver());
						photo = new File(path);
					}

					boolean result = AttachmentUtils.StoreFile(photo, internalRecordedId, recordedId);

					if(result) Toast.makeText(Global.getGlobalApplicationContext(), R.string.attachments_form_image_saved_added, Toast.LENGTH_LONG).show();

					if(captureImageActivityRequestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) camTempFile.delete();
				}
			}).setNegativeButton(R.string.no,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Toast.makeText(Global.getGlobalApplicationContext(), R.string.attachments_form_image_added, Toast.LENGTH_LONG).show();

					if(captureImageActivityRequestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) camTempFile.delete();
				}
			}).show();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Releases the renderer after the base teardown; renderer can be null if onCreate stopped
		// early.
		if(renderer != null) renderer.destroy();
	}

	/**
	 * Reads the MediaStore DATA column from the first row the content query returns and closes the
	 * cursor.
	 */
	private String getFilePathFromContentUri(Uri selectedVideoUri, ContentResolver contentResolver) {
		String filePath;
		String[] filePathColumn = {MediaStore.MediaColumns.DATA};

		Cursor cursor = contentResolver.query(selectedVideoUri, filePathColumn, null, null, null);
		cursor.moveToFirst();
		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		filePath = cursor.getString(columnIndex);
		cursor.close();
		return filePath;
	}

	/**
	 * Draws the source into a new RGB_565 bitmap scaled about the target's centre, then recycles
	 * the source. Example: 1190x1684 into 595x842 gives scale 0.5 and pivot (297.5, 421). The
	 * source is drawn at (-297.5, -421), and scaling about the pivot maps its left edge to 0.
	 */
	private Bitmap scaleTo(Bitmap bitmap, int viewWidth, int viewHeight) {
		Bitmap scaledBitmap = Bitmap.createBitmap(viewWidth
			, viewHeight, Bitmap.Config.RGB_565);

		float scaleX = ((float) viewWidth) / bitmap.getWidth();
		float scaleY = ((float) viewHeight) / bitmap.getHeight();
		float pivotX = viewWidth / 2.0f;
		float pivotY = viewHeight / 2.0f;

		Matrix matrix = new Matrix();
		matrix.setScale(scaleX, scaleY, pivotX, pivotY);

		Canvas canvas = new Canvas(scaledBitmap);
		canvas.setMatrix(matrix);
		canvas.drawBitmap(bitmap, pivotX - bitmap.getWidth() / 2
				, pivotY - bitmap.getHeight() / 2
				, new Paint(Paint.FILTER_BITMAP_FLAG));

		bitmap.recycle();

		return scaledBitmap;
	}

	/**
	 * Rotates 90 degrees when the photo's orientation differs from the page's. A square photo
	 * counts as portrait. When rotating, the input bitmap is recycled and a new one is returned.
	 */
	private Bitmap fitPictureToOrientation(Bitmap bitmap, boolean readyForLandscape) {
		boolean isLandscape = bitmap.getWidth() > bitmap.getHeight();
		boolean imageNeedsRotation = isLandscape != readyForLandscape;

		if (imageNeedsRotation)
		{
			Matrix matrix = new Matrix();
			matrix.postRotate(90);

			Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			bitmap.recycle();

			return scaledBitmap;
		} else return bitmap;
	}

    /**
     * True when any registration group holds a pending scanned barcode or any PDF barcode group
     * holds a value. All groups are checked, and the cached fieldGroups field is updated as a side
     * effect.
     */
    public boolean isScannedBarRegFeild() {
        boolean isScannedBarcodeValFound = false;
        fieldGroups = document.getFieldGroups();
        Iterator<FieldGroup> iterator = fieldGroups.iterator();
        while (iterator.hasNext()) {
            Object object = iterator.next();
            if (object instanceof BarcodeRegistrationFieldGroup) {
                if (((BarcodeRegistrationFieldGroup) object).getScannedBarcodes() != null) {
                    isScannedBarcodeValFound = true;
                }
            }
            if (object instanceof BarcodePdfFieldGroup) {
                if (((BarcodePdfFieldGroup) object).getValue() != null) {
                    isScannedBarcodeValFound = true;
                }
            }
        }
        return isScannedBarcodeValFound;
    }

	@Override
	public void onBackPressed()
	{
        // Pending barcode data counts as unsaved even when the document reports no modification.
        if (document.isModified() || isScannedBarRegFeild()) {

            PdfDocument activeDocument = document;

            String message = getString(R.string.attachments_close_without_save);

            new android.app.AlertDialog.Builder(frmPDFEditor.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.attachments_close_without_save_header).setMessage(message)
                    .setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    // Yes saves the working copy and closes with OK; No closes
                                    // with OK without saving.
                                    saveAsWorkingDocumentAndClose();
                                }
                            }).setNegativeButton(R.string.no,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            setFinishSuccess();
                        }
                    }).show();
        } else
            finish();
    }

	@Override
	public void HandleSignature(SignatureCallback callback, PdfFieldSignature field)
	{
		// The signature popup opens only when the whole document validates; otherwise
		// validateWithToasts highlights the fields and shows a toast.
		if(validateWithToasts())
			start(SignaturePopup.class, new SignatureModel(callback, field, document));
	}

	@Override
	public void OnPDFPageChanged(int pageNumber)
	{
		SeekBar pageSeekbar = (SeekBar) findViewById(R.id.seekBarPage);
		TextView textView = (TextView) findViewById(R.id.pageNumber);

		// Example: 5 pages and index 4 give a maximum of 4, progress 4 and the label "5".
		pageSeekbar.setMax(document.getPages().size() - 1);
		pageSeekbar.setProgress(pageNumber);
		textView.setText(Integer.toString(pageNumber + 1));
	}

	@Override
	public void OnPDFBlankTapped()
	{
		// A tap on an empty area toggles the bottom page panel.
		View pageSelectPanel = findViewById(R.id.bottomLayout);

		if(pageSelectPanel.getVisibility()== View.VISIBLE)
			pageSelectPanel.setVisibility(View.GONE);
		else
			pageSelectPanel.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Items the base activity handles are not processed again here.
		if(super.onOptionsItemSelected(item))
			return true;

		switch(item.getItemId())
		{
			case MENU_SAVE:
			{
				AlertDialog.Builder dlg = new AlertDialog.Builder(frmPDFEditor.this);

				dlg.setIcon(android.R.drawable.ic_dialog_info);
				dlg.setTitle(R.string.attachments_form_temp_save_close_header);
				dlg.setMessage(R.string.attachments_form_temp_save_close_form);
				dlg.setPositiveButton(R.string.yes, new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int button) {
						saveAsWorkingDocumentAndClose();
					}
				});
				// No saves the working copy but keeps the editor open. It resets the modified flag
				// and hides the button again when there is no recorded entry; modifiedPdf shows it
				// on the next change.
				dlg.setNegativeButton(R.string.no, new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int button) {
						saveAsWorkingDocument();

						Toast.makeText(Global.getGlobalApplicationContext(), R.string.attachments_temp_file_saved_inform, Toast.LENGTH_LONG).show();

						document.resetModified(); // Resetting our editor so we allow editing again.
						if (recordedId == null){
							ImageButton menuButton = (ImageButton) findViewById(R.id.ButtonSavePdf);
							menuButton.setVisibility(ImageButton.GONE);
						}
					}
				});

				dlg.show();

				break;
			}
			case MENU_SAVE_TO_REGISTRATION:
				// An invalid document returns false here and never reaches the confirmation
				// dialog.
				boolean validates = validateWithToasts();

				if(!validates) return false;

				saveToRegistration();

				break;
			case REMOVE_ALL_SIGNATURES:
				removeAllSignatures();

				return true;
			case ADD_IMAGE:
				askUserForImage();
				return true;
			case DELETE_IMAGE:
				deleteImage();
				return  true;
			case MENU_BARCODE:
				scanBarcode();
				return  true;
			case REFRESH_DOCUMENT:
				// The base class asks for confirmation, then refreshes all fields with the given
				// message.
				askUserForRefreshDocument(document, null, R.string.attachments_form_fields_updated);

				return  true;
			case MENU_STOP_REGISTRATION:
				stopRegistration();
				return true;
			default:
				return false;
		}

		return false;
	}

	/**
	 * Passes the current ids to the scanner; its answer arrives in onActivityResult, matched by
	 * result code.
	 */
	private void scanBarcode(){
		Intent intent = new Intent(this, frmScannedBarcodeTypes.class);
		intent.putExtra("employeecontract_id", employeeContractId);
		intent.putExtra("internalrecorded_id", internalRecordedId);
		intent.putExtra("recorded_id", internalRecordedId);
		intent.putExtra("internalItemId",internalItemId);
		startActivityForResult(intent, CONTEXT_DATA);
	}

	/**
	 * Chooses a stop time. If the start lies in the future, one day is added to now; if the
	 * current minute equals the start's, one minute is added. Example: start 10:15:20 and now
	 * 10:15:50 give a stop of 10:16:50.
	 */
	private void stopRegistration()
	{
		Date now = DateTime.CurrentDateTime();

		if(recorded.getRecorded_start().after(now))
			now = DateTime.AddDay(now);
		// Keep the stop time out of the minute the registration started in.
		else if(now.getMinutes() == recorded.getRecorded_start().getMinutes())
			now = DateTime.AddMinute(now);

		try
		{
			// The same time is passed for both stop arguments; adapter errors are only printed.
			AppointmentAdapter.stopAppointment(Global.getGlobalApplicationContext(), appointment.getInternalitem_id(), now, now);
		}
		catch (AppointmentException e) {
			e.printStackTrace();
		}

		// The in-memory recorded entry gets the end time even when the adapter call failed, so the
		// refresh below shows it.
		recorded.setRecorded_end(now);

		Toast.makeText(this, R.string.attachments_form_stopped_registration, Toast.LENGTH_LONG).show();

		// Only these registration fields are refreshed.
		ArrayList<String> fields = new ArrayList<>(Arrays.asList("date_recordedstartdate", "date_recordedenddate", "time_recordedstarttime", "time_recordedendtime", "text_recordedduration", "text_recordedteam", "text_recordeddurationproduct", "text_recordedremark", "text_recordedactivity", "text_recordedactivitycode", "text_recordedactivityname", "text_appointmentstatus"));

		refreshDocument(document, fields, R.string.attachments_form_registration_fields_updated);
	}

	private void deleteImage()
	{
		new AlertDialog.Builder(frmPDFEditor.this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.attachments_form_menu_delete_image).setMessage(R.string.attachments_form_delete_image_message).setPositiveButton(R.string.yes,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// Removes the page currently shown; setupMenu offers this only while an image
					// page is displayed.
					int pageNumber = renderer.getPageNumber();
					document.removePage(pageNumber);
					Toast.makeText(Global.getGlobalApplicationContext(), R.string.attachments_form_image_deleted, Toast.LENGTH_LONG).show();
				}
			}).setNegativeButton(R.string.no,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog,
									int whichButton)
				{ return; }
			}).show();
	}

	/**
	 * Before leaving for the camera or gallery, the view jumps to page 0 if it is on the last page
	 * or on an image page. Example: with 4 pages and index 3 shown, 3 <= 3, so page 0 is shown.
	 */
	private void ensureNotPhotoOrLastPage() {
		int pageNumber = renderer.getPageNumber();

		int pageCount = renderer.getPageNumberCount();

		if(pageCount - 1 <= pageNumber) {
			renderer.goToPage(0);
			return;
		}

		PdfPage page = document.getPageByIndex(pageNumber);

		if(page != null && page.isImagePage()) renderer.goToPage(0);
	}

	/**
	 * Set by TakePhoto, read when the camera returns, and deleted after the store question.
	 */
	private File camTempFile;
	/**
	 * Each choice first checks its permissions. If they are already granted it goes straight on;
	 * otherwise the request codes 1 and 2 resume in onRequestPermissionsResult, which skips
	 * ensureNotPhotoOrLastPage.
	 */
	private void askUserForImage()
	{
		String title = getResources().getString(R.string.attachments_form_add_image);

		String[] buttons = new String[]{
				getResources().getString(R.string.attachments_form_take_photo),
				getResources().getString(R.string.attachments_form_pick_from_gallery)
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setItems(buttons, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case 0: {
						String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
						int requestCode = 1;

						if (PermissionUtils.HasAccessIfNotRequestAccess(frmPDFEditor.this, permissions, requestCode, getString(R.string.permission_photo_take))) {
							ensureNotPhotoOrLastPage();
							TakePhoto();
						}

						break;
					}

					case 1: {
						String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
						int requestCode = 2;

						if(PermissionUtils.HasAccessIfNotRequestAccess(frmPDFEditor.this, permission, requestCode, getString(R.string.permission_photo)))
						{
							ensureNotPhotoOrLastPage();
							PickPhoto();
						}

						break;
					}
				}
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setCancelable(true);
		dialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// Every requested permission must be granted; the attachment directories are
				// checked before the picker or camera opens.
				if (grantResults.length > 0 && PermissionUtils.AllPermissionsGranted(grantResults)) {
					AttachmentUtils.CheckAttachmentDirectories();
					TakePhoto();
				}
				return;
			}
			case 2: {
				if (grantResults.length > 0 && PermissionUtils.AllPermissionsGranted(grantResults)) {
					AttachmentUtils.CheckAttachmentDirectories();
					PickPhoto();
				}
				return;
			}
		}
	}

	private void PickPhoto()
	{
		Intent chooseImageIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// The app-switch timeout is extended before another app takes the foreground.
		AppSwitchProtectionUtils.ExtendTimeOut();
		startActivityForResult(chooseImageIntent, CHOOSE_IMAGE_REQUEST_CODE);
	}

	private void TakePhoto()
	{
		File photosPath = new File(AttachmentUtils.GetTempDir());
		// The file name is stamped with the current time to the second, for example
		// "CW-PDF-20240101_120000.png". A file with the same name is deleted first.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String fileName = "CW-PDF-" + timeStamp + ".png";

		camTempFile = new File(photosPath, fileName);

		if(camTempFile.exists()) camTempFile.delete();

		try
		{
			// If the empty target file cannot be created, the camera is not started.
			if(!camTempFile.createNewFile())
				return;
		}
		catch(IOException ex) {	return; }

		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		if (camTempFile != null) {

			// Up to API 23 a file URI is passed; later versions need a FileProvider content URI
			// whose authority matches the app's provider.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(camTempFile));
			else
			{
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "mch.careware.android.provider", camTempFile));
				cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				cameraIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
		}

		AppSwitchProtectionUtils.ExtendTimeOut();
		startActivityForResult(cameraIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
	}

	/**
	 * A form with its own barcode field groups does not get the generic scan barcode menu item.
	 */
	private boolean hasBarcodeFieldGroups() {
		for (FieldGroup fieldGroup : document.getFieldGroups())
			if (fieldGroup instanceof BarcodeRegistrationFieldGroup || fieldGroup instanceof BarcodePdfFieldGroup)
				return true;

		return false;
	}

	@Override
	protected Menu setupMenu(Menu menu)
	{
		// A signed document offers only signature removal; every other item needs an unsigned
		// document.
		if(hasSignatures(document))
			menu.add(Menu.NONE, REMOVE_ALL_SIGNATURES, Menu.FIRST, R.string.attachments_form_menu_delete_signatures).setIcon(R.drawable.remove_signature);
		else
		{
			menu.add(Menu.NONE, ADD_IMAGE, Menu.FIRST, R.string.attachments_form_add_image).setIcon(R.drawable.image);

			if(recordedId != null && internalRecordedId != null && !dayIsSubmitted() && !hasBarcodeFieldGroups()) {
				menu.add(Menu.NONE, MENU_BARCODE, Menu.FIRST, R.string.Reg_Menu_Scan_Barcode).setIcon(R.drawable.barcode);

				Date recordedEndDate = recorded.getRecorded_end();
				// Stop registration is offered only when the recorded entry has no end date, or
				// one equal to DateTime.MinDate().
				if(recordedEndDate == null || recordedEndDate == DateTime.MinDate()) menu.add(Menu.NONE, MENU_STOP_REGISTRATION, Menu.FIRST, R.string.context_stop_registration).setIcon(R.drawable.house_stop);
			}

			int currentPageNumber = renderer.getPageNumber();

			PdfPage page = document.getPageByIndex(currentPageNumber);

			if(page != null && page.isImagePage())
				menu.add(Menu.NONE, DELETE_IMAGE, Menu.FIRST, R.string.attachments_form_menu_delete_image).setIcon(R.drawable.delete_image);

			menu.add(Menu.NONE, REFRESH_DOCUMENT, Menu.FIRST, R.string.attachments_form_menu_update_fields).setIcon(R.drawable.refresh);
		}

		return menu;
	}

	private boolean dayIsSubmitted()
	{
		// Counts as submitted when the start day is locked, or when an end date exists and its day
		// is locked.
		if(!ChartStatusAdapter.dayIsNotLocked(recorded.getRecorded_start(), employeeContractId, 1)) return true;

		return recorded.getRecorded_end() != null && !ChartStatusAdapter.dayIsNotLocked(recorded.getRecorded_end(), employeeContractId, 1);
	}

	/**
	 * The check uses the activity's document field, not the parameter.
	 */
	private boolean hasSignatures(PdfDocument document) { return this.document.hasSignatures(); }

	@Override
	public void removeAllSignatures()
	{
		new AlertDialog.Builder(frmPDFEditor.this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.attachments_form_menu_delete_signatures).setMessage(R.string.attachments_form_delete_signatures).setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,
										int whichButton)
					{
						// Removes the signature from every signature field and rerenders each page
						// once per signature field on it. It then unlocks the document so editing
						// and the full menu return.
						PdfPage[] pages = new PdfPage[document.getPages().size()];
						document.getPages().toArray(pages);

						for(int pageNumber = 0; pageNumber < pages.length; pageNumber++)
							for(PdfFieldBase field : pages[pageNumber].getFields())
								if(PdfFieldSignature.class.isAssignableFrom(field.getClass()))
								{
									((PdfFieldSignature) field).removeSignature();

									renderer.Rerender(pageNumber);
								}

						document.unlock();

						Toast.makeText(Global.getGlobalApplicationContext(), R.string.attachments_form_unlocked, Toast.LENGTH_LONG).show();
					}
				}).setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,
										int whichButton)
					{ return; }
				}).show();
	}

	// Unused overrides
	@Override
	public void onPDFCacheRendered(int pageNumber) {}
	@Override
	public void OnPDFPageModified(int pageNumber) {}
	@Override
	public boolean OnPDFDoubleTapped(PDFLayout layout, float x, float y) { return false; }
	@Override
	public void OnPDFLongPressed(PDFLayout layout, float x, float y) { return; }
	@Override
	public void OnPDFZoomStart() {}
	@Override
	public void OnPDFZoomEnd() {}
	@Override
	public void OnPDFOpenJS(String js){}
	@Override
	public void OnPDFOpenSound(int[] sound, String sound_id){}
	@Override
	public void OnPDFOpenMovie(String movie) {}
	@Override
	public void OnPDFOpenAttachment(String file){ }
	@Override
	public void OnPDFAnnotTapped(VPage vpage, Page.Annotation annot) {}
	@Override
	public void OnPDFOpenURI(String uri){}
	@Override
	public void OnPDFOpen3D(String lpsz_path) {}
	@Override
	public void onPDFPageRendered(int pageNumber) {}
	@Override
	public void OnPDFSelectEnd(String text) {}
	@Override
	public void onPDFSearchFinished(boolean found){}
	@Override
	public void onPDFPageDisplayed(Canvas canvas, VPage page){};
}
