/*
 * Boolean signature field: a required one is valid only when hasSignature reports a signature, and
 * any other always is. Implementations apply or remove a Bitmap signature.
 */
package HelpLine.pdf.fields;

import android.graphics.Bitmap;

public abstract class PdfFieldSignature extends PdfField<Boolean> {

    @Override
    public boolean Validate() {
        if (isRequired()) {
            return hasSignature();
        }
        return true;
    }

    public abstract boolean hasSignature();
    public abstract void applySignature(Bitmap image);
    public abstract void removeSignature();
}
