/*
 * String-valued barcode tag field; Validate accepts any value, even null.
 */
package HelpLine.pdf.fields;

public abstract class PdfFieldBarcodeTag extends PdfField<String> {

    public boolean Validate() {
        return true;
    }
}
