/*
 * Wraps a PDF push-button annotation as a form field that carries no value. The constructor locks
 * the annotation, names the field through the factory's name lookup and reapplies the read-only
 * state so the styling is set. Border, fill and text colours are written straight onto the
 * annotation. A command can be attached and is run with this button as its argument; the page and
 * renderer from setRenderer are only stored.
 */
package HelpLine.pdf.radaee.fields;

import HelpLine.pdf.fields.PdfFieldButton;
import HelpLine.pdf.fields.PdfFieldVisualHelper;
import HelpLine.pdf.generic.Action;
import HelpLine.pdf.radaee.documents.RadaeePdfPage;
import HelpLine.pdf.viewface.Renderer;

import com.radaee.pdf.Page;

public class RadaeePdfFieldButton extends PdfFieldButton implements RadaeePdfField
{
    private final Page.Annotation annotation;
    private Renderer renderer;
    private Action command;
    private RadaeePdfPage page;

    public RadaeePdfFieldButton(Page.Annotation annotation)
    {
        this.annotation = annotation;

        this.annotation.SetLocked(true);
        setName(new RadaeePdfFieldFactory().getName(annotation));
        // Reads the annotation's current read-only state and writes it back, so the setVisual call
        // inside setReadonly styles the button during construction.
        setReadonly(isReadonly());
    }

    public void setReadonly(boolean readonly)
    {
        this.annotation.SetReadOnly(readonly);

        // isReadonly re-reads the annotation, so the styling reflects the value just written.
        PdfFieldVisualHelper.setVisual(this, isRequired(), isReadonly());
    }

    public boolean isReadonly()
    {
        // Uses the annotation's own read-only state, not the field-flag bit that the helper reads.
        return this.annotation.IsReadOnly();
    }

    //region setRenderer
    public void setRenderer(RadaeePdfPage page, Renderer renderer)
    {
        this.page = page;
        this.renderer = renderer;
    }
    //endregion

    //region setCommand
    public void setCommand(Action command)
    {
        this.command = command;
    }
    //endregion

    //region executeCommand
    public void executeCommand()
    {
        // With no command attached, executing does nothing.
        if (command == null) return;
        command.execute(this);
    }
    //endregion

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
		return annotation.GetRect();
	}

    @Override
    public void remove()
    {
        this.annotation.RemoveFromPage();
    }

    @Override
    public void clearInput() {

    }

    @Override
    public String getValueAsString() {
        // A button holds no value, so its text form is always empty.
        return "";
    }

    public Page.Annotation GetAnnotation()
    {
        return annotation;
    }
}
