/*
 * Handles a signature field, given a callback that accepts signature fields.
 */
package HelpLine.pdf.generic;

import HelpLine.pdf.fields.PdfFieldSignature;

public interface SignatureHandler {

    void HandleSignature(SignatureCallback callback, PdfFieldSignature field);
}
