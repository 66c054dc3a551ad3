/*
 * Wraps a Radaee annotation as a radio group and behaves like the radio button wrapper. The
 * constructor locks the annotation, sets the name through the field factory and applies the
 * required/read-only look. Colour, border, rectangle, removal and read-only calls are forwarded to
 * the annotation, with a visual refresh after a read-only change. The group holds no value of its
 * own here, so getValueAsString returns an empty string and clearInput has no body.
 */
package HelpLine.pdf.radaee.fields;

import HelpLine.pdf.fields.PdfFieldRadioGroup;
import HelpLine.pdf.fields.PdfFieldVisualHelper;
import HelpLine.pdf.radaee.documents.RadaeePdfPage;
import HelpLine.pdf.viewface.Renderer;

import com.radaee.pdf.Page;

public class RadaeePdfFieldRadioGroup extends PdfFieldRadioGroup implements RadaeePdfField {
    private final Page.Annotation annotation;
    private RadaeePdfPage page;
    private Renderer renderer;

    /**
     * Creates and configures the radio group
     *
     */
    public RadaeePdfFieldRadioGroup(Page.Annotation annotation) {
        this.annotation = annotation;

        // The lock is applied before the name and look are set, as in the radio button wrapper.
        this.annotation.SetLocked(true);

        // Set Name.
        setName(new RadaeePdfFieldFactory().getName(annotation));

        PdfFieldVisualHelper.setVisual(this, isRequired(), isReadonly());
    }

    @Override
    public boolean isReadonly() {
        return RadaeePdfFieldHelper.isReadOnly(annotation);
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
        annotation.SetReadOnly(readonly);

        // Reapplies the look so the read-only styling follows the new flag straight away.
        PdfFieldVisualHelper.setVisual(this, isRequired(), isReadonly());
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
    public void setRenderer(RadaeePdfPage page, Renderer renderer) {
        // Only stored; nothing else in this class reads the page or renderer.
        this.page = page;
        this.renderer = renderer;
    }

    @Override
    public Page.Annotation GetAnnotation() {
        return annotation;
    }

    @Override
    public void clearInput() {

    }

    @Override
    public String getValueAsString() {
        return "";
    }
}
