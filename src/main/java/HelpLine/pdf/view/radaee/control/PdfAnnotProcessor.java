/*
 * Holds a fixed reference to one Radaee PDF document, set at construction.
 */
package HelpLine.pdf.view.radaee.control;

import HelpLine.pdf.radaee.documents.RadaeePdfDocument;

public class PdfAnnotProcessor {
    private final RadaeePdfDocument document;

    public PdfAnnotProcessor(RadaeePdfDocument document){
        this.document = document;
    }
}
