/*
 * Handles a barcode group whose barcode is painted over registration fields. Reads prefer the
 * value, tag and symbology fields over their temp copies, and setters update the temp copy and
 * every matching field, then repaint. The group also carries a scanned barcode record and the tag
 * and value of a deleted barcode, which its own methods only store and return. Prefill and the
 * hide and show helpers act on pdf barcode annotations, while isHidden and highlighting look at
 * registration fields.
 */
package HelpLine.pdf.fieldgroups;

import HelpLine.Barcodes.Symbology;
import HelpLine.pdf.documents.PdfDocument;
import HelpLine.pdf.documents.PdfPage;
import HelpLine.pdf.fields.PdfFieldBarcodePDF;
import HelpLine.pdf.fields.PdfFieldBarcodeRegistration;
import HelpLine.pdf.fields.PdfFieldBarcodeValue;
import HelpLine.pdf.radaee.documents.RadaeePdfDocument;
import HelpLine.pdf.radaee.fields.RadaeePdfFieldBarcodePDF;
import HelpLine.pdf.radaee.fields.RadaeePdfFieldBarcodeRegistration;

import android.graphics.Color;

import java.util.ArrayList;

import mch.careware.android.Classes.RecordedBarcode;

/**
 * A BarcodeFieldGroup that handles the registration case.
 *
 */
public class BarcodeRegistrationFieldGroup extends BarcodeFieldGroup {

	public String getDeletedBarCodeTag(){
		return deletedBarCodeTag;
	}

	public void setDeletedBarCodeTag(String tag){
		this.deletedBarCodeTag = tag;
	}

	public String getDeletedBarCodeValue(){
		return deletedBarCodeValue;
	}

	public void setDeletedBarCodeValue(String value){
		this.deletedBarCodeValue = value;
	}

	public RecordedBarcode getScannedBarcodes() {
		return scannedBarcode;
	}

	public void setScannedBarcodes(RecordedBarcode scannedBarcode) {
		this.scannedBarcode = scannedBarcode;
	}

	private RecordedBarcode scannedBarcode;
	private String deletedBarCodeValue, deletedBarCodeTag;

    @Override
    public boolean validate(boolean consideredRequired) {

        // Without at least one tag field and one value field the group is invalid, even when
        // consideredRequired is false.
        if (getTagFields().size() == 0) return false;

        if (getValueFields().size() == 0) return false;

        if (!consideredRequired) return true;

        // If every Radaee registration annotation is hidden, a missing value is accepted.
        if (isHidden()) return true;

        String val = getValue();

        ArrayList<PdfFieldBarcodeValue> vals = getValueFields();

        ArrayList<PdfFieldBarcodeRegistration> codes = getRegistrationFields();

        // Any non-empty value passes; only when the value is missing or empty do the required
        // flags on the registration and value fields decide.
        if (val != null && !val.isEmpty()) return true;

        if (codes != null) {
            for (PdfFieldBarcodeRegistration c : codes) {
                if (c.isRequired()) return false;
            }
        }

        if (vals != null) {
            for (PdfFieldBarcodeValue v : vals) {
                if (v.isRequired()) return false;
            }
        }

        return true;
    }


	/**
	 * Requires at least one Radaee registration field; e.g. two such fields with one still visible
	 * gives false, and a group with no Radaee fields also gives false.
	 */
	private boolean isHidden(){

    	boolean found = false;
		boolean allhidden = true;

        for (PdfFieldBarcodeRegistration b : getRegistrationFields()) {
        	if (b instanceof RadaeePdfFieldBarcodeRegistration) {
				found = true;
        		RadaeePdfFieldBarcodeRegistration f = (RadaeePdfFieldBarcodeRegistration) b;
        		if (!f.GetAnnotation().IsHide()) {
        			allhidden = false;
				}
			}
        }

		if (!found) return false;

		return allhidden;
	}

    @Override
    public void highlightRequiredFields() {
        // Only registration fields are marked red; on a Radaee document each page is re-rendered
        // so the highlight appears.
        if (!validate(true)) {
            ArrayList<PdfFieldBarcodeRegistration> vals = getRegistrationFields();
            if (vals == null) return;
            for (PdfFieldBarcodeRegistration v : vals) {
                v.setForegroundColor(Color.RED);
                v.setBorderColor(Color.RED);
                v.setBorderThickness(1.0f);
            }
            PdfDocument document = getDocument();
            for (PdfPage p : document.getPages()) {
                if (document instanceof RadaeePdfDocument) {
                    RadaeePdfDocument rpd = (RadaeePdfDocument) document;
                    rpd.getRenderer().Render(p.getNumber());
                }
            }
        }
    }

    @Override
    public boolean prefill() {
        if (getTextFields().size() == 0) return true;

        String val = getTextFieldValue();
        // Unlike the pdf group, this ignores the barcode value: pdf barcode annotations are shown
        // when the first text field has content and hidden when it is missing or blank.
        if (val != null && !val.isEmpty()) {
            show();
        } else {
            hide();
        }
        return true;
    }

    /**
     * Walks the pdf barcode fields in order and returns at the first non-Radaee one, leaving any
     * later fields untouched.
     */
    private void hide() {
        for (PdfFieldBarcodePDF b : getPdfFields()) {
            if (b instanceof RadaeePdfFieldBarcodePDF) {
                RadaeePdfFieldBarcodePDF f = (RadaeePdfFieldBarcodePDF) b;
                f.GetAnnotation().SetHide(true);
            } else {
                return;
            }
        }
    }

    private void show() {
        for (PdfFieldBarcodePDF b : getPdfFields()) {
            if (b instanceof RadaeePdfFieldBarcodePDF) {
                RadaeePdfFieldBarcodePDF f = (RadaeePdfFieldBarcodePDF) b;
                f.GetAnnotation().SetHide(false);
            } else {
                return;
            }
        }
    }

    /**
     * initializes this class
     *
     * @param document - the PdfDocument
     */
    public BarcodeRegistrationFieldGroup(PdfDocument document) {
        super(document);
    }

    /**
     * clears all values in this group
     */
    @Override
    public void clearFields() {
        // With a null temp symbology, getSymbology returns null rather than Unsupported whenever
        // the symbology field yields Unsupported, e.g. when the group has no symbology field.
        setTempSymbology(null);
        setTag(null);
        setValue(null);
        // This runs last because setValue(null) calls paintBarcodes, which exits before removing
        // images when the value is empty.
        removePaintedBarcodes();
    }


    public String getTag() {
        String tag = null;
        String dbVal = getValue();
        // The tag field counts only when a value is present; e.g. with no value and a text field
        // holding "X1", the result is "X1" even if the tag field holds another tag.
        if (dbVal != null && !dbVal.trim().isEmpty()) tag = getTagFromTagField();

        if (tag == null || tag.trim().isEmpty()) tag = getTextFieldValue();
        if (tag == null || tag.trim().isEmpty()) tag = getTempTag();

        return tag;
    }


    public Symbology getSymbology() {
        Symbology sym = getSymbologyFromSymbologyField();
        if (sym == Symbology.Unsupported) sym = getTempSymbology();

        return sym;
    }


    public String getValue() {
        String val = getValueFromValueField();
        if (val == null || val.trim().isEmpty()) val = getTempValue();
        return val;
    }


    public void setTag(String tag) {
        setTempTag(tag);
        setAllTagFields(tag);
    }


    /**
     * sets the symbology enum of the class and all symbology fields of this group, then paints the barcodes.
     *
     * @param symbology - the symbology enum to set
     */
    public void setSymbology(Symbology symbology) {
        setTempSymbology(symbology);
        setAllSymbologyFields(symbology);
        // Repaints at once; with no value yet, paintBarcodes returns false and nothing is drawn.
        paintBarcodes();
    }


    /**
     * sets the value field of the class and all value fields of this group, then paints the barcodes.
     * If the value is invalid, all fields are cleared.
     *
     * @param value - the value String to set
     */
    public void setValue(String value) {
        // A value longer than 44 characters is rejected by clearing the whole group; e.g. a
        // 45-character scan leaves the tag and value fields empty and removes painted images.
        if (validateValue(value)) {
            setTempValue(value);
            setAllValueFields(value);
            paintBarcodes();
        } else clearFields();
    }


    public boolean validateValue(String val) {
        return val == null || val.length() <= 44;
    }
}
