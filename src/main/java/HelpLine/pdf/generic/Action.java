/*
 * Callback that performs an action on a given PDF form field.
 */
package HelpLine.pdf.generic;

import HelpLine.pdf.fields.PdfFieldBase;

public interface Action {

    void execute(PdfFieldBase field);
}
