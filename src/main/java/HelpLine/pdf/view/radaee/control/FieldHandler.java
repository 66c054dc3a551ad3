/*
 * Handles taps on PDF fields: isSuitableFor picks a handler for a field, and onClick acts on it
 * and reports through the post-update callback.
 */
package HelpLine.pdf.view.radaee.control;

import HelpLine.pdf.documents.PdfDocument;
import HelpLine.pdf.fields.PdfFieldBase;

import android.app.Activity;
import android.content.res.Resources;

public abstract class FieldHandler {
    public abstract boolean onClick(Activity activity, Resources resource, PdfFieldBase fieldBase, PdfDocument pdfDocument, PostUpdateHandler postUpdateHandler);
    public abstract boolean isSuitableFor(PdfFieldBase fieldBase);
}
