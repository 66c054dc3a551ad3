/*
 * Wraps a checkbox annotation as a Boolean field whose value is the annotation's check status.
 * Construction locks the annotation, takes its name from the factory, styles it from the read-only
 * and required flags, writes the current check state back to itself and empties its edit text.
 * setValue writes the check state and then runs the annotation's JavaScript, but only once
 * setRenderer has supplied a renderer and the global flag allows it.
 */
package HelpLine.pdf.radaee.fields;

import HelpLine.pdf.fields.PdfFieldCheckBox;
import HelpLine.pdf.fields.PdfFieldVisualHelper;
import HelpLine.pdf.radaee.documents.RadaeePdfPage;
import HelpLine.pdf.viewface.Renderer;

import com.radaee.pdf.Global;
import com.radaee.pdf.Page;

public class RadaeePdfFieldCheckBox extends PdfFieldCheckBox implements RadaeePdfField
{
    private final Page.Annotation annotation;

    private RadaeePdfPage page;
    private Renderer renderer;

    public RadaeePdfFieldCheckBox(Page.Annotation annotation)
    {
        this.annotation = annotation;

        this.annotation.SetLocked(true);
        setName(new RadaeePdfFieldFactory().getName(annotation));
        setReadonly(isReadonly());
        PdfFieldVisualHelper.setVisual(this, isRequired(), isReadonly());

        // Writes the read state back to itself. No renderer has been set yet, so TryRunJavascript
        // does nothing during construction.
        setValue(getValue());

        // getValue reads only the check status, so emptying the edit text does not change the
        // value.
        this.annotation.SetEditText("");
    }

    @Override
    public boolean isRequired()
    {
        return RadaeePdfFieldHelper.isRequired(annotation);
    }

    public void setReadonly(boolean readonly)
    {
        this.annotation.SetReadOnly(readonly);

        PdfFieldVisualHelper.setVisual(this, isRequired(), isReadonly());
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

    @Override
    public Boolean getValue()
    {
        // Only status 1 counts as checked. Any other status, for example 0, gives false.
        return this.annotation.GetCheckStatus() == 1;
    }

    @Override
    public boolean isReadonly()
    {
        // Reads bit 1 of the field flags through the helper, not the annotation's IsReadOnly.
        return RadaeePdfFieldHelper.isReadOnly(annotation);
    }

    public float[] getRectangle()
    {
        return this.annotation.GetRect();
    }

    @Override
    public void remove() {
        this.annotation.RemoveFromPage();
    }

    @Override
    public void setValue(final Object value)
    {
        if (value == null) return;
        // Only an actual Boolean is accepted. A String such as "true", or any other type, is
        // ignored without error.
        if (value.getClass() != Boolean.class) return;

        annotation.SetCheckValue((Boolean) value);
        TryRunJavascript();
    }

    private void TryRunJavascript()
    {
        // JavaScript runs only when setRenderer has been called and the global flag is on.
        if (annotation != null && renderer != null &&  Global.sExecuteAnnotJS)
            renderer.ExecuteAnnotJS(annotation);
    }

    //region setRenderer
    public void setRenderer(RadaeePdfPage page, Renderer renderer)
    {
        this.page = page;
        this.renderer = renderer;
    }
    //endregion

    public Page.Annotation GetAnnotation()
    {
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
