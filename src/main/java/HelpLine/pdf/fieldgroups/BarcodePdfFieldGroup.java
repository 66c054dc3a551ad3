/*
 * Handles a barcode group whose barcode is painted over pdf barcode fields. Reads prefer the value
 * and symbology fields over their temp copies, and setters update both and then repaint through
 * paintBarcodes. Prefill shows or hides the pdf barcode annotations based on the first text field
 * and the current value, and validation uses the required flags of the pdf and value fields.
 */
package HelpLine.pdf.fieldgroups;

import HelpLine.Barcodes.Symbology;
import HelpLine.pdf.documents.PdfDocument;
import HelpLine.pdf.documents.PdfPage;
import HelpLine.pdf.fields.PdfFieldBarcodePDF;
import HelpLine.pdf.fields.PdfFieldBarcodeValue;
import HelpLine.pdf.radaee.documents.RadaeePdfDocument;
import HelpLine.pdf.radaee.fields.RadaeePdfFieldBarcodePDF;

import android.graphics.Color;

import java.util.ArrayList;

/**
 * A BarcodeFieldGroup that handles the pdf barcode case.
 *
 */
public class BarcodePdfFieldGroup extends BarcodeFieldGroup {

	@Override
	public boolean prefill() {
		if (getTextFields().size() == 0) return true;
		
		String val = getTextFieldValue();
		String gval = getValue();
		// Pdf barcode fields stay visible only when the text field has content and no value exists
		// yet; e.g. text "ABC" with no value shows them, while text "ABC" with value "123" hides
		// them.
		if (val == null || val.isEmpty()) {
			hide();
		} else {
			if (gval != null) {
				hide();
			} else {
				show();
			}
		}
		return true;
	}

    @Override
    public boolean validate(boolean consideredRequired) {

    	// Without a tag field and a value field the group is invalid, even when consideredRequired
    	// is false.
    	if (getTagFields().size() == 0) return false;
    	
    	if (getValueFields().size() == 0) return false;

        if (!consideredRequired) return true;

        // If all Radaee pdf barcode annotations are hidden, a missing value is accepted.
        if (isHidden()) return true;

        String val = getValue();

        ArrayList<PdfFieldBarcodeValue> vals = getValueFields();
        ArrayList<PdfFieldBarcodePDF> codes = getPdfFields();


        // With no value, the group fails only when any pdf barcode field or value field is marked
        // required.
        if (val != null && !val.isEmpty()) return true;

        if (codes != null) {
            for (PdfFieldBarcodePDF c : codes) {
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
     * Returns true only when at least one Radaee pdf field exists and every such annotation is
     * hidden; a group with no Radaee fields counts as visible.
     */
    private boolean isHidden(){

    	boolean found = false;
		boolean allhidden = true;

        for (PdfFieldBarcodePDF b : getPdfFields()) {
        	if (b instanceof RadaeePdfFieldBarcodePDF) {
				found = true;
        		RadaeePdfFieldBarcodePDF f = (RadaeePdfFieldBarcodePDF) b;
        		if (!f.GetAnnotation().IsHide()) {
        			allhidden = false;
				}
			}
        }

		if (!found) return false;

		return allhidden;
	}

	/**
	 * Returns at the first non-Radaee field, so fields listed after it keep their visibility.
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

    @Override
    public void highlightRequiredFields() {
        // Marks pdf barcode fields with red text and a 1.0 border, then re-renders each page on a
        // Radaee document so the highlight is drawn.
        if (!validate(true)) {
            ArrayList<PdfFieldBarcodePDF> vals = getPdfFields();
            if (vals == null) return;
            for (PdfFieldBarcodePDF v : vals) {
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

    /**
     * initializes this class
     *
     * @param document - the PdfDocument
     */
    public BarcodePdfFieldGroup(PdfDocument document) {
        super(document);
    }

    public void clearFields() {
        setTempSymbology(null);
        setTag(null);
        setValue(null);
        // This runs last because setValue(null) reaches paintBarcodes, which returns before
        // removing any images when there is no value.
        removePaintedBarcodes();

    }


    public String getTag() {
        String tag = null;
        String dbVal = getValue();
        // The tag field is read only once a value exists; otherwise the first text field, then the
        // temp tag, supply the tag.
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


    public void setSymbology(Symbology sym) {
        setTempSymbology(sym);
        setAllSymbologyFields(sym);
        paintBarcodes();
    }


    /**
     * A value over 44 characters clears the tag, value and painted images instead of being stored;
     * clearFields passes null, which validates, so this does not recurse.
     */
    public void setValue(String val) {
        if (validateValue(val)) {
            setTempValue(val);
            setAllValueFields(val);
            paintBarcodes();
        } else clearFields();
    }


    public boolean validateValue(String val) {
        return val == null || val.length() <= 44;
    }

}
