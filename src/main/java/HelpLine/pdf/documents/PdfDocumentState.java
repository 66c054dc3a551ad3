package HelpLine.pdf.documents;

/**
 * Whether a document's fields may be edited. PdfDocument.isReadonly reads this state.
 */
public enum PdfDocumentState {
    Editable,
    ReadOnly
}
