package HelpLine.pdf.documents;

import java.util.HashMap;

/**
 * Maps a framework name to the document class that implements it. Registering a name again
 * replaces the earlier class.
 */
public class PdfDocumentFactory {

    private static final HashMap<String, Class<? extends PdfDocument>> documentTypes = new HashMap<String, Class<? extends PdfDocument>>();

    public static void registerDocumentType(Class<? extends PdfDocument> documentType, String frameworkName) {
        documentTypes.put(frameworkName, documentType);
    }

    /**
     * Returns null for a name that was never registered.
     */
    public static Class<? extends PdfDocument> resolveDocumentType(String frameworkName) {
        return documentTypes.get(frameworkName);
    }
}
