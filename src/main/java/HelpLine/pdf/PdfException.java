package HelpLine.pdf;

/**
 * Raised when a document cannot be opened or a field cannot be handled.
 */
public class PdfException extends Exception {

    public PdfException(String message) {
        super(message);
    }
}
