/*
 * Wraps an annotation as a plain text label whose value is the annotation's edit text. It is
 * styled once at construction from the annotation's read-only state and required bit, and its
 * validation always passes.
 */
package HelpLine.pdf.radaee.fields;

import HelpLine.pdf.fields.PdfField;
import HelpLine.pdf.fields.PdfFieldVisualHelper;

import com.radaee.pdf.Page;

public class RadaeePdfFieldLabel extends PdfField<String>
{
    private final Page.Annotation annotation;

    public RadaeePdfFieldLabel(Page.Annotation annotation)
    {
        this.annotation = annotation;
        // The annotation is assigned first because setVisual reads the required and read-only
        // states from it.
        PdfFieldVisualHelper.setVisual(this, isRequired(), isReadonly());
    }

    public void setReadonly(boolean readonly)
    {
        // Unlike the other fields, this does not restyle after a read-only change.
        this.annotation.SetReadOnly(readonly);
    }

    @Override
    public void setBorderColor(int color)
    {
        annotation.SetStrokeColor(color);
    }

    @Override
    public void setBorderThickness(float thickness)
    {
        annotation.SetStrokeWidth(thickness);
    }

    @Override
    public void setBackgroundColor(int color)
    {
        annotation.SetFillColor(color);
    }

    @Override
    public void setForegroundColor(int color)
    {
        annotation.SetEditTextColor(color);
    }



    public float[] getRectangle()
    {
        return this.annotation.GetRect();
    }

    @Override
    public void remove()
    {
        this.annotation.RemoveFromPage();
    }


    public boolean isReadonly()
    {
        return this.annotation.IsReadOnly();
    }

    @Override
    public boolean isRequired()
    {
        // Bit 2 of the field flags, the same bit the helper treats as required.
        return (this.annotation.GetFieldFlag() & 2) == 2;
    }

    public Page.Annotation GetAnnotation()
    {
        return annotation;
    }

    @Override
    public void clearInput()
    {
        this.annotation.SetEditText("");
    }

    @Override
    public String getValueAsString()
    {
        return this.annotation.GetEditText();
    }

    public boolean Validate()
    {
        // A label never blocks validation, whatever its flags say.
        return true;
    }
}
