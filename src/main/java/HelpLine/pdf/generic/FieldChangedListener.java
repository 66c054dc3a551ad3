/*
 * Listener that is notified with a PDF form field whose value changed.
 */
package HelpLine.pdf.generic;

import HelpLine.pdf.fields.PdfFieldBase;

public interface FieldChangedListener {

    void onFieldChanged(PdfFieldBase field);
}
