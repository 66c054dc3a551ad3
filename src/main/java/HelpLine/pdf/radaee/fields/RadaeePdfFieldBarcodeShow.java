/*
 * Adapts one library annotation as a show-barcode field that keeps no value of its own, so
 * getValueAsString always returns an empty string and clearInput does nothing. Name, read-only
 * flag, colours, border, rectangle and removal all go straight to the annotation. The constructor
 * locks the annotation and writes the factory-derived name back into it.
 */
package HelpLine.pdf.radaee.fields;

import HelpLine.pdf.fields.PdfFieldBarcodeShow;
import HelpLine.pdf.radaee.documents.RadaeePdfPage;
import HelpLine.pdf.viewface.Renderer;

import com.radaee.pdf.Page;

public class RadaeePdfFieldBarcodeShow extends PdfFieldBarcodeShow implements RadaeePdfField {
    private final Page.Annotation annotation;
    private Renderer renderer;
    private RadaeePdfPage page;

    /**
     * The annotation is locked before naming. setName then writes the name both into the
     * annotation and into the inherited name.
     */
    public RadaeePdfFieldBarcodeShow(Page.Annotation annotation) {
        this.annotation = annotation;
        annotation.SetLocked(true);
        RadaeePdfFieldFactory factory = new RadaeePdfFieldFactory();
        setName(factory.getName(annotation));
    }

    @Override
    public void setReadonly(boolean readonly) {
        annotation.SetReadOnly(readonly);
    }

    @Override
    public boolean isReadonly() {
        return RadaeePdfFieldHelper.isReadOnly(annotation);
    }

    @Override
    public boolean isRequired() {
        // bit 2 of the field flags marks a required field
        return (annotation.GetFieldFlag() & 2) == 2;
    }

    @Override
    public void clearInput() { }

    @Override
    public void setName(String name) {
        annotation.SetName(name);
        super.setName(name);
    }

    /**
     * Tries the annotation name, then the full field name, then the second full-name form, moving
     * on whenever the previous one is null or empty. The result can still be null or empty if all
     * three are.
     */
    @Override
    public String getName() {
        String name = annotation.GetName();
        if (name == null || name.equals("")) name = annotation.GetFieldFullName();
        if (name == null || name.equals("")) name = annotation.GetFieldFullName2();
        return name;
    }

    @Override
    public String getValueAsString() {
        return "";
    }

    @Override
    public void setBorderColor(int color) {
        annotation.SetStrokeColor(color);
    }

    @Override
    public void setBorderThickness(float width) {
        annotation.SetStrokeWidth(width);
    }

    @Override
    public void setBackgroundColor(int color) {
        annotation.SetFillColor(color);
    }

    @Override
    public void setForegroundColor(int color) {
        annotation.SetEditTextColor(color);
    }

    @Override
    public float[] getRectangle() {
        return annotation.GetRect();
    }

    @Override
    public void remove() {
        annotation.RemoveFromPage();
    }

    /**
     * Only stores the page and renderer the owning page passes in.
     */
    @Override
    public void setRenderer(RadaeePdfPage page, Renderer renderer) {
        this.page = page;
        this.renderer = renderer;
    }

    @Override
    public Page.Annotation GetAnnotation() {
        return annotation;
    }
}
