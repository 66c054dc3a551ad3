/*
 * Names the integer results of the PDF library's Document.Open that RadaeePdfDocument checks when
 * opening a file.
 */
package HelpLine.pdf.radaee.documents;

public class RadaeeDocumentOpenErrorCode {

    public static final int Succeeded = 0;
    public static final int IncorrectPassword = -1;
    public static final int UnknownEncryption = -2;
    public static final int FileCorrupt = -3;
    public static final int AccessDeniedOrInvalidPath = -10;
}
