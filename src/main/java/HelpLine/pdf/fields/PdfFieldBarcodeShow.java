/*
 * Bitmap-valued field for the shown barcode; Validate always returns true.
 */
package HelpLine.pdf.fields;

import android.graphics.Bitmap;

public abstract class PdfFieldBarcodeShow extends PdfField<Bitmap> {

    public boolean Validate() {
        return true;
    }
}
