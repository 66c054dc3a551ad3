/*
 * Holds a signature callback, a signature field and a PDF document. All three are set in the
 * constructor and exposed only through getters, and the callback field is final.
 */
package HelpLine.pdf.infrastructure.models;

import HelpLine.pdf.documents.PdfDocument;
import HelpLine.pdf.fields.PdfFieldSignature;
import HelpLine.pdf.generic.SignatureCallback;

public class SignatureModel extends ModelBase {

    private final SignatureCallback callback;
    private PdfFieldSignature signature;
    private PdfDocument document;

    public SignatureModel(SignatureCallback callback, PdfFieldSignature signature, PdfDocument document) {
        this.callback = callback;
        this.signature = signature;
        this.document = document;
    }

    public SignatureCallback getCallback() {
        return callback;
    }

    public PdfFieldSignature getSignature() {
        return signature;
    }

    public PdfDocument getDocument() {
        return document;
    }
}
