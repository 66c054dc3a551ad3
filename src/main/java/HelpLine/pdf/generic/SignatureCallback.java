/*
 * Receives a signature field together with the Android view that sent it.
 */
package HelpLine.pdf.generic;

import HelpLine.pdf.fields.PdfFieldSignature;

import android.view.View;

public interface SignatureCallback {

    public void processSignature(View sender, PdfFieldSignature field);
}
