package HelpLine.pdf.documents;

import HelpLine.pdf.fields.PdfFieldBase;

/**
 * Looks up a document's fields.
 */
public class PdfDocumentQuery {

    /**
     * Returns the first field with exactly this name, or null.
     */
    public static PdfFieldBase getByName(PdfDocument document, String name) {
        for (PdfFieldBase field : document.getFields()) {
            if (name.equals(field.getName()))
                return field;
        }
        return null;
    }
}
