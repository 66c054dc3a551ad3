/*
 * Groups PDF fields that share one common name. The first field with a non-null common name fixes
 * that name and creates the list. Later fields are accepted only if their common name matches and
 * neither the same object nor a field with an equal name is already in the list. Subclasses supply
 * validation, highlighting and prefilling.
 */
package HelpLine.pdf.fieldgroups;

import HelpLine.pdf.PdfException;
import HelpLine.pdf.documents.PdfDocument;
import HelpLine.pdf.fields.PdfFieldBase;

import java.util.ArrayList;

public abstract class FieldGroup {

    private String commonName;
    private ArrayList<PdfFieldBase> fields;
    private PdfDocument document;

    public FieldGroup(PdfDocument document) {
        super();
        this.document = document;
    }

    protected PdfDocument getDocument() {
        return document;
    }

    public boolean add(PdfFieldBase field) throws PdfException {

        String newFieldCommonName = field.getCommonName();

        if (newFieldCommonName == null) {
            return false;
        }
        // size, get and both remove methods use the list created here, so calling them before a
        // successful add throws NullPointerException.
        if (commonName == null) {
            commonName = newFieldCommonName;
            fields = new ArrayList<PdfFieldBase>();
        }

        if (!newFieldCommonName.equals(commonName)) {
            return false;
        }

        for (int i=0; i<fields.size(); i++) {
            PdfFieldBase currentFieldItem = fields.get(i);

            if (currentFieldItem == field) {
                return false;
            }

            // Names are compared with equals, so a distinct field object carrying an existing name
            // is rejected and add returns false.
            if (currentFieldItem.getName().equals(field.getName())) {
                return false;
            }
        }

        return fields.add(field);
    }

    public String getCommonName() {
        return commonName;
    }

    public int size() {
        return fields.size();
    }

    public PdfFieldBase get(int i) {
        return fields.get(i);
    }

    public PdfFieldBase remove (int i) throws PdfException {
        return fields.remove(i);
    }

    public boolean remove (PdfFieldBase field) throws PdfException {
        return fields.remove(field);
    }

    /**
     * Validates this group.
     * @return true if the group is valid. Otherwise false.
     */
    public abstract boolean validate(boolean showMessageDialog);

    /**
     * Highlights the required field of this group.
     */
    public abstract void highlightRequiredFields();

    public abstract boolean prefill();

}
