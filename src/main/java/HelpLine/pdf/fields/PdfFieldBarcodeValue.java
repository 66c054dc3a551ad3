/*
 * String-valued barcode value field; Validate accepts any value, even null.
 */
package HelpLine.pdf.fields;

public abstract class PdfFieldBarcodeValue extends PdfField<String> {

    public boolean Validate() {
        return true;
    }
}
