/*
 * Bitmap image field; Validate returns true whether required or not.
 */
package HelpLine.pdf.fields;

import android.graphics.Bitmap;

public abstract class PdfFieldImage extends PdfField<Bitmap> {

    public boolean Validate() {
        return true;
    }

}
