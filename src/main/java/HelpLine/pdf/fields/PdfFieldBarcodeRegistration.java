/*
 * Bitmap-valued barcode registration field; Validate always returns true.
 */
package HelpLine.pdf.fields;

import android.graphics.Bitmap;

public abstract class PdfFieldBarcodeRegistration extends PdfField<Bitmap> {

    @Override
    public boolean Validate() {
        return true;
    }
}
