/*
 * String-valued barcode symbology field; Validate accepts any value, even null.
 */
package HelpLine.pdf.fields;

public abstract class PdfFieldBarcodeSymbology extends PdfField<String> {

    public boolean Validate() {
        return true;
    }
}
