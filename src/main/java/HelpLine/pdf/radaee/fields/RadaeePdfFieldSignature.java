/*
 * Represents a signature field by pairing its locked form annotation with a separate bitmap
 * annotation named after the field plus "_bmp". setPage finds any earlier bitmap by that name and
 * registers the field with the document under it. applySignature replaces the bitmap with a new
 * one fitted and centred in the field rectangle, and removeSignature deletes it. After either
 * change the document rechecks its fields for signatures, and hasSignature reports whether a
 * bitmap is held. A page must be set, through setPage or setRenderer, before a signature is
 * applied or removed.
 */
package HelpLine.pdf.radaee.fields;

import HelpLine.pdf.documents.PdfPage;
import HelpLine.pdf.fields.PdfFieldSignature;
import HelpLine.pdf.radaee.documents.RadaeePdfDocument;
import HelpLine.pdf.radaee.documents.RadaeePdfPage;
import HelpLine.pdf.viewface.Renderer;

import android.graphics.Bitmap;

import com.radaee.pdf.Page;

/**
 * Specific implementation of PdfFieldSignature for Radaee wrapper.
 *
 */
public class RadaeePdfFieldSignature extends PdfFieldSignature implements RadaeePdfField {
    private final Page.Annotation annotation;
    /**
     * Bitmap annotation drawn over the field, or null when no signature is shown; hasSignature
     * tests only this reference.
     */
    private Page.Annotation bitmapAnnot;
    private PdfPage page;
    private Renderer renderer;

    public RadaeePdfFieldSignature(Page.Annotation annotation) {
        this.annotation = annotation;

        this.annotation.SetLocked(true);

        // Set Name.
        setName(new RadaeePdfFieldFactory().getName(annotation));
    }

    /**
     * Sets Page.
     * @param page The pdf page.
     */
    public void setPage(PdfPage page){
        this.page = page;

        // Checks if we rendered a bitmap here before.
        Page.Annotation annot = ((RadaeePdfPage)page).getInternalPage().GetAnnotByName(getName() + "_bmp");

        if(annot != null){
            this.bitmapAnnot =  annot;
        }

        // Registers this field with the document under the bitmap annotation's name.
        this.page.getDocument().addFieldProxy(getName() + "_bmp", this);
    }

    @Override
    public boolean isReadonly() {
        return annotation.IsReadOnly();
    }

    @Override
    public float[] getRectangle() {
        return annotation.GetRect();
    }

    @Override
    public void remove() {
        annotation.RemoveFromPage();
    }

    @Override
    public void removeSignature(){
        if(bitmapAnnot != null)
            bitmapAnnot.RemoveFromPage();

        // Cleared even when no bitmap existed, so hasSignature is false afterwards.
        bitmapAnnot = null;
        ((RadaeePdfDocument)page.getDocument()).checkFieldsForSignatures();

    }

    /**
     * Rectangles are [x0, y0, x1, y1]. The bitmap is scaled down by the larger of its height and
     * width ratios only when it is too big, never scaled up, and is then centred. Halves use
     * integer division, so odd sizes round down. Example: a 200x100 bitmap in [10,20,110,120]
     * gives ratios 1 and 2, so ratio 2 and a size of 100x50; the offsets are 0 and 25, giving
     * [10,45,110,95].
     */
    public float[] calculatePosition(Bitmap signatureBitmap, float[] rectangle){
        int rectangleWidth = (int) (rectangle[2] - rectangle[0]);
        int rectangleHeight = (int) (rectangle[3] - rectangle[1]);
        int newWidth = signatureBitmap.getWidth();
        int newHeight = signatureBitmap.getHeight();

        float heightRatio = (float) signatureBitmap.getHeight() / rectangleHeight;
        float widthRatio = (float) signatureBitmap.getWidth() / rectangleWidth;
        float ratio = heightRatio > widthRatio ? heightRatio : widthRatio;


        if(ratio > 1){
            newWidth = (int) (newWidth  / ratio);
            newHeight = (int) (newHeight / ratio);
        }

        float x = rectangleWidth / 2;
        float y = rectangleHeight / 2;

        float halfNewWidth = newWidth / 2;
        float halfNewHeight = newHeight / 2;

        float xOffset = x - halfNewWidth;
        float yOffset = y - halfNewHeight;

        float[] newRectangle = new float[4];
        newRectangle[0] = rectangle[0] + xOffset;
        newRectangle[1] = rectangle[1] + yOffset;
        newRectangle[2] = newRectangle[0] + newWidth;
        newRectangle[3] = newRectangle[1] + newHeight;

        return newRectangle;
    }

    @Override
    public void applySignature(Bitmap signatureBitmap) {
        // Removes any earlier bitmap first so only one signature image stays over the field.
        if(bitmapAnnot != null)
            bitmapAnnot.RemoveFromPage();

        float[] rectangle = annotation.GetRect();
        rectangle = calculatePosition(signatureBitmap, rectangle);

        // Uses the stored page cast to RadaeePdfPage, so setPage or setRenderer must have run
        // first.
        RadaeePdfPage page = (RadaeePdfPage)this.getPage();

        bitmapAnnot = page.renderBitmap(signatureBitmap, rectangle);

        // The "_bmp" name is the one setPage searches for, so the signature can be found again
        // when the field is rebuilt; the new bitmap is also locked.
        bitmapAnnot.SetName(getName() + "_bmp");
        bitmapAnnot.SetLocked(true);

        // same as removeSignature()
        ((RadaeePdfDocument)page.getDocument()).checkFieldsForSignatures();
    }

    public Page.Annotation getInternal(){
        return annotation;
    }

    /**
     * Get PdfPage
     */
    public PdfPage getPage(){
        return page;
    }

    @Override
    public void setBorderColor(int borderColor) {
        annotation.SetStrokeColor(borderColor);
    }

    @Override
    public void setBorderThickness(float borderThickness) {
        annotation.SetStrokeWidth(borderThickness);
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        annotation.SetFillColor(backgroundColor);
    }

    @Override
    public void setForegroundColor(int foregroundColor) {
        annotation.SetEditTextColor(foregroundColor);
    }

    @Override
    public void setReadonly(boolean readonly) {
        // Read-only state is not applied to signature fields.
    }

    @Override
    public void setRenderer(RadaeePdfPage page, Renderer renderer) {
        this.page = page;
        this.renderer = renderer;
    }

    @Override
    public Page.Annotation GetAnnotation(){
        return annotation;
    }

    @Override
    public boolean hasSignature() {
        return bitmapAnnot != null;
    }

    @Override
    public void clearInput() {

    }

    @Override
    public String getValueAsString() {
        return "";
    }
}
