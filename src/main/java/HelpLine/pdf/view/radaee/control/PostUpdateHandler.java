/*
 * Callback notified with the PDF field that has just been updated.
 */
package HelpLine.pdf.view.radaee.control;

import HelpLine.pdf.fields.PdfFieldBase;

public interface PostUpdateHandler {
    void onUpdateField(PdfFieldBase fieldBase);
}
