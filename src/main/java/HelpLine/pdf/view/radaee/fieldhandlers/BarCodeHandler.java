/*
 * Handles taps on barcode, image and barcode-registration fields by finding the document's field
 * group whose common name matches the tapped field. Show-only groups and fields with no barcode
 * group are left alone. For other barcode groups it looks up the group's tag settings. If the
 * group already holds a value, it offers a replace/delete dialog. Otherwise it checks that a
 * registration exists and that the group validates, then starts a scanner activity for a result.
 * Registration and contract identifiers come from the hosting activity's intent extras and are
 * forwarded to the scanner unchanged.
 */
package HelpLine.pdf.view.radaee.fieldhandlers;

import HelpLine.pdf.documents.PdfDocument;
import HelpLine.pdf.fieldgroups.BarcodeFieldGroup;
import HelpLine.pdf.fieldgroups.BarcodeRegistrationFieldGroup;
import HelpLine.pdf.fieldgroups.BarcodeShowFieldGroup;
import HelpLine.pdf.fieldgroups.FieldGroup;
import HelpLine.pdf.fields.PdfFieldBarcodePDF;
import HelpLine.pdf.fields.PdfFieldBarcodeRegistration;
import HelpLine.pdf.fields.PdfFieldBase;
import HelpLine.pdf.fields.PdfFieldImage;
import HelpLine.pdf.view.radaee.control.FieldHandler;
import HelpLine.pdf.view.radaee.control.PostUpdateHandler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Toast;

import java.util.AbstractCollection;
import java.util.List;

import mch.careware.android.Classes.BarcodeTag;
import mch.careware.android.Gui.frmBarCodeScanner;
import mch.careware.android.Gui.frmScannedBarcodeTypes;
import mch.careware.android.R;
import mch.careware.android.Utils.BarcodeHelper;

public class BarCodeHandler extends FieldHandler {

	/**
	 * Request code passed to startActivityForResult, so the scan result returns to the hosting
	 * activity under this code.
	 */
	private int ACTION_SCAN = 1;

	@Override
	public boolean onClick(final Activity activity, Resources resources,
			PdfFieldBase field, PdfDocument document,
			PostUpdateHandler onPostUpdateHandler) {

		String commonName = field.getCommonName();
		Bundle extras = activity.getIntent().getExtras();
		
		// If several groups share the common name, the last one wins; null when none match, which
		// skips the barcode block and returns true.
		FieldGroup fieldGroup = checkFieldGroup(document.getFieldGroups(), commonName);
		BarcodeFieldGroup barcodeFieldGroup = null;
		if(fieldGroup instanceof BarcodeFieldGroup){
			barcodeFieldGroup = (BarcodeFieldGroup)fieldGroup;
		}
		// Show-only groups are handled before any intent extras are read, so they never trigger a
		// scan or a dialog.
		if(barcodeFieldGroup instanceof BarcodeShowFieldGroup)
			return true;
		
		long internalRecordedId = extras.getLong("internalrecorded_id");
		// A recorded_id of -1, which is also the default when the extra is absent, means no
		// registration has been started yet.
		int recordedId = extras.getInt("recorded_id", -1);
		int employeeContractID = extras.getInt("employeecontract_id");
		long internalItemId = extras.getLong("internalItemId");
		
		if(barcodeFieldGroup != null){		
			
			List<BarcodeTag> tags = BarcodeHelper.BarcodeTags();
			
			
			// These stay at -1/false when the group has no tag or no tag name matches; a tag id of
			// -1 later selects the barcode-type chooser instead of the direct scanner.
			int barCodeTagId = -1;
			boolean useVibrations = false;
			boolean useSound = false;
			
			
			if(barcodeFieldGroup.getTag() != null){
				// There is no break, so with duplicate tag names the last match supplies the id
				// and the vibrate/sound flags.
				for(BarcodeTag tag : tags){
					if(tag.getBarcodeTagName().equals(barcodeFieldGroup.getTag())){
						barCodeTagId = tag.getBarcodeTagId();
						useVibrations = tag.getUseVibrate();
						useSound = tag.getUseSound();
					}
				}
			}
			
			
			// An existing value takes priority over the registration and validation checks, so a
			// filled field always opens the replace/delete dialog.
			if(barcodeFieldGroup.getValue()!= null){
				displayPopUpMenu(activity, barcodeFieldGroup, commonName, internalItemId, barCodeTagId, useVibrations, useSound);
				return false;
			}
			
			
			if(recordedId == -1){
				Toast.makeText(activity, R.string.pdf_no_registration_started, Toast.LENGTH_LONG).show();
				return false;
			}
			
			// Scanning is refused until the group's other fields pass validation.
			if(!barcodeFieldGroup.validate(false)){
				Toast.makeText(activity.getBaseContext(), R.string.pdf_missing_barcode_fields, Toast.LENGTH_LONG).show();
				return false;
			}
			
			
			scanBarcode(activity, employeeContractID, internalRecordedId, internalItemId, recordedId, barCodeTagId, useVibrations, useSound, commonName);

		}

		


		return true;
	}

	@Override
	public boolean isSuitableFor(PdfFieldBase field) {
		return field instanceof PdfFieldBarcodePDF
				|| field instanceof PdfFieldImage
				|| field instanceof PdfFieldBarcodeRegistration;
	}
	
	/**
	 * Chooses the target screen by tag id: -1 opens frmScannedBarcodeTypes, and any real tag opens
	 * frmBarCodeScanner directly. Either way the bundle carries the same keys as the incoming
	 * extras, plus single-scan flags and the field's common name.
	 */
	private void scanBarcode(Activity activity, int employeeContractID, long internalRecordedId, long internalItemId, int recordedId, int barCodeTagId, boolean useVibrations, boolean useSound, String commonName){

		Intent intent;
		if (barCodeTagId == -1)
			intent = new Intent(activity,
					frmScannedBarcodeTypes.class);
		else
			intent = new Intent(activity,
					frmBarCodeScanner.class);

		Bundle bundle = new Bundle();
		
		bundle.putInt("tagId", barCodeTagId);
		bundle.putBoolean("isMultiple", false); 
		bundle.putLong("internalrecorded_id", internalRecordedId); 
		bundle.putBoolean("useVibration", useVibrations); 
		bundle.putBoolean("useSound", useSound); 
		bundle.putInt("recorded_id", recordedId); 
		bundle.putLong("internalItemId", internalItemId); 
		bundle.putInt("employeecontract_id", employeeContractID);
		bundle.putBoolean("forceSingle", true); 
		bundle.putBoolean("isStartFromPDF", true); 
		bundle.putString("CommonName", commonName); 	

		intent.putExtras(bundle);

		activity.startActivityForResult(intent, ACTION_SCAN);
	}
	
	/**
	 * Linear scan over all groups that keeps the last group whose common name equals the given
	 * one.
	 */
	private FieldGroup checkFieldGroup(AbstractCollection<FieldGroup> collection, String commonName){
		FieldGroup result = null;

		for (FieldGroup group : collection) {			
			if (commonName.equals(group.getCommonName()))
				result = group;
		}

		return result;
	}
	
	/**
	 * Only registration groups keep a list of scanned barcodes; other barcode groups pass through
	 * unchanged.
	 */
	private void removeScannedBarCode(BarcodeFieldGroup barcodeFieldGroup){
		if(barcodeFieldGroup instanceof BarcodeRegistrationFieldGroup)
			((BarcodeRegistrationFieldGroup)barcodeFieldGroup).setScannedBarcodes(null);
	}
	
	/**
	 * Builds a three-button dialog for a field that already has a barcode: replace clears the
	 * group and rescans, delete clears it, and cancel does nothing.
	 */
	private void displayPopUpMenu(final Activity activity, final BarcodeFieldGroup barcodeFieldGroup, final String commonName, final long internalItemId, final int barCodeTagId, final boolean useVibrate, final boolean useSound){
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setTitle(R.string.attachments_form_popup_deleteBar_title);
		dialog.setMessage(R.string.attachments_form_popup_deleteBar_text);
		
		

		//Scan again.
		dialog.setPositiveButton(R.string.attachments_form_popup_replace, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Extras are read again at click time, and this local internalItemId is the one
				// forwarded to the scanner.
				Bundle extras = activity.getIntent().getExtras();
				long internalRecordedId = extras.getLong("internalrecorded_id");
				int recordedId = extras.getInt("recorded_id", -1);
				int employeeContractID = extras.getInt("employeecontract_id");
				long internalItemId = extras.getLong("internalItemId");
				
				// The registration is checked before anything is cleared, so a refused rescan
				// leaves the existing barcode intact.
				if(recordedId == -1){
					Toast.makeText(activity, R.string.pdf_no_registration_started, Toast.LENGTH_LONG).show();
					return;
				}
				
				// The old scanned barcodes and field values are cleared first, so the new scan
				// fills an empty group.
				removeScannedBarCode(barcodeFieldGroup);
				barcodeFieldGroup.clearFields();
				scanBarcode(activity, employeeContractID, internalRecordedId, internalItemId, recordedId, barCodeTagId, useVibrate, useSound, commonName);
			}
			
		});
		
		//Delete Barcode and its registration.
		dialog.setNeutralButton(R.string.attachments_form_popup_delete, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {		
				// Removal is the same two-step clear as the replace path, but without starting a
				// new scan.
				removeScannedBarCode(barcodeFieldGroup);
				barcodeFieldGroup.clearFields();
				
				Toast.makeText(activity.getBaseContext(), R.string.attachments_form_popup_deleteBar_toast, Toast.LENGTH_LONG).show();
			}
			
		});
		
		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
	            // Do nothing.
			}
			
		});
		
		dialog.show();
	}

}
