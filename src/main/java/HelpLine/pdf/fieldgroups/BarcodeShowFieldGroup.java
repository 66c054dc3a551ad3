/*
 * Keeps a shown barcode in step with its tag, symbology and value. Each setter stores a temporary
 * copy and passes the value to the group's field setters, and value or symbology changes repaint
 * the barcodes. Getters read the form fields first and fall back to the temporary copies when a
 * field is blank or unsupported.
 */
package HelpLine.pdf.fieldgroups;

import HelpLine.Barcodes.Symbology;
import HelpLine.pdf.documents.PdfDocument;

public class BarcodeShowFieldGroup extends BarcodeFieldGroup {

    public BarcodeShowFieldGroup(PdfDocument document) {
        super(document);
    }

    @Override
    public boolean prefill() {
        return paintBarcodes();
    }

    @Override
    public boolean validate(boolean showMessages) {
        return getCommonName() != null;
    }

    @Override
    public void highlightRequiredFields() {
    }

    @Override
    public void clearFields() {
        setTempSymbology(null);
        setTag(null);
        setValue(null);
        removePaintedBarcodes();
    }

    @Override
    public String getTag() {

        // The tag field is consulted only when a non-blank value exists. Otherwise, or if that
        // field is blank, the text field wins, then the temporary tag. For example, a blank value
        // with an empty text field returns getTempTag().
        String value = this.getValue();

        String barcodeTag = "";
        String textFieldValue = "";
        String tag = null;
        if (value != null && !value.trim().isEmpty()) {
            barcodeTag = this.getTagFromTagField();
        }

        if (barcodeTag != null && !barcodeTag.trim().isEmpty()) {
            tag = barcodeTag;
        }
        else {
            textFieldValue = this.getTextFieldValue();
            if (textFieldValue == null || textFieldValue.trim().isEmpty()) {
                tag = getTempTag();
            }
            else {
                tag = textFieldValue;
            }
        }

        return tag;
    }

    @Override
    public Symbology getSymbology() {
        Symbology symbology = getSymbologyFromSymbologyField();
        // An Unsupported reading falls back to the temporary symbology, which is null after
        // clearFields.
        return symbology == Symbology.Unsupported ? getTempSymbology() : symbology;
    }

    @Override
    public String getValue() {
        String value = this.getTextFieldValue();
        return value == null || value.trim().isEmpty() ? getTempValue() : value;
    }

    @Override
    public boolean validateValue(String value) {
        // Null passes, so clearing is allowed. A 45-character value fails, and setValue then
        // clears the whole group.
        return value == null || value.length() <= 44;
    }

    @Override
    public void setTag(String barcodeTag) {
        setTempTag(barcodeTag);
        setAllTagFields(barcodeTag);
    }

    @Override
    public void setSymbology(Symbology symbology) {
        setTempSymbology(symbology);
        setAllSymbologyFields(symbology);
        paintBarcodes();
    }

    @Override
    public void setValue(String value) {
        if (validateValue(value)) {
            setTempValue(value);
            setAllValueFields(value);
            paintBarcodes();
        }
        else {
            // A rejected value wipes symbology, tag, value and the painted barcodes. clearFields
            // calls setValue(null), which passes validation, so this does not recurse.
            clearFields();
        }
    }

}
