/*
 * Wraps a Radaee annotation as a radio button. The annotation is locked on creation. Border, fill
 * and text colours, the rectangle, removal and the read-only flag are passed straight to it. No
 * value is read or written: clearInput has no body and getValueAsString returns an empty string.
 * setRenderer only stores the page and renderer.
 */
package HelpLine.pdf.radaee.fields;

import HelpLine.pdf.fields.PdfFieldRadioButton;
import HelpLine.pdf.fields.PdfFieldVisualHelper;
import HelpLine.pdf.radaee.documents.RadaeePdfPage;
import HelpLine.pdf.viewface.Renderer;

import com.radaee.pdf.Page;

/**
 * Specific implementation of PdfFieldRadioButton for Radaee wrapper.
 *
 */
public class RadaeePdfFieldRadioButton extends PdfFieldRadioButton implements RadaeePdfField {
    private final Page.Annotation annotation;
    private RadaeePdfPage page;
    private Renderer renderer;

    /**
     * Creates and configures the radio (inheriting from the field)
     *
     */
    public RadaeePdfFieldRadioButton(Page.Annotation annotation) {
        this.annotation = annotation;

        // Locked at construction, unlike the number and text wrappers, which leave the lock as it
        // was.
        this.annotation.SetLocked(true);

        // Set Name.
        setName(new RadaeePdfFieldFactory().getName(annotation));

        PdfFieldVisualHelper.setVisual(this, isRequired(), isReadonly());
    }

    @Override
    public boolean isReadonly() {
        // Read-only state comes from the shared helper rather than the annotation's own flag,
        // matching the number, text and time wrappers.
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
    public float[] getRectangle() {
        return annotation.GetRect();
    }

    @Override
    public void remove() {
        annotation.RemoveFromPage();
    }

    @Override
    public void setReadonly(boolean readonly) {
        annotation.SetReadOnly(readonly);

        // The look is refreshed from what the annotation reports after the write, not from the
        // argument directly.
        PdfFieldVisualHelper.setVisual(this, isRequired(), isReadonly());
    }

    @Override
    public void setRenderer(RadaeePdfPage page, Renderer renderer) {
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
