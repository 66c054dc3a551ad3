/*
 * Bitmap-valued barcode PDF field whose Validate accepts every state.
 */
package HelpLine.pdf.fields;

import android.graphics.Bitmap;

public abstract class PdfFieldBarcodePDF extends PdfField<Bitmap> {

    public boolean Validate() {
        return true;
    }

}
