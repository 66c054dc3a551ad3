/*
 * Wraps an image annotation as a field with no text value. Construction locks the annotation and
 * resolves a name through the factory. That name is then written onto the annotation itself as
 * well as onto the base field. Changing read-only here does not restyle the field.
 */
package HelpLine.pdf.radaee.fields;

import HelpLine.pdf.fields.PdfFieldImage;
import HelpLine.pdf.radaee.documents.RadaeePdfPage;
import HelpLine.pdf.viewface.Renderer;

import com.radaee.pdf.Page;

public class RadaeePdfFieldImage extends PdfFieldImage implements RadaeePdfField
{
	private final Page.Annotation annotation;

	private RadaeePdfPage page;
    private Renderer renderer;

	public RadaeePdfFieldImage(Page.Annotation annotation)
    {
		this.annotation = annotation;

		this.annotation.SetLocked(true);
		// setName is overridden below, so the constructor also stores the resolved name as the
		// annotation's own name.
		this.setName(new RadaeePdfFieldFactory().getName(annotation));
	}

	public void setReadonly(boolean readonly)
    {
        this.annotation.SetReadOnly(readonly);
    }

	public boolean isReadonly()
    {
        return RadaeePdfFieldHelper.isReadOnly(annotation);
    }

    @Override
    public boolean isRequired()
    {
        // Bit 2 of the field flags, the same bit the helper reads as required.
        return (this.annotation.GetFieldFlag() & 2) == 2;
    }

    public void setName(String name)
    {
        annotation.SetName(name);
        super.setName(name);
    }

    public String getName()
    {
        String res = annotation.GetName();
        // Unlike the factory, this starts from the annotation name and treats empty as missing. An
        // empty annotation name falls through to GetFieldFullName.
        if (res == null || res.equals(""))
            res = annotation.GetFieldFullName();
        if (res == null || res.equals(""))
            res = annotation.GetFieldFullName2();

        return res;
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
    public void remove() {
        this.annotation.RemoveFromPage();
    }

    @Override
    public void setRenderer(RadaeePdfPage page, Renderer renderer)
    {
        this.page = page;
        this.renderer = renderer;
    }

    public Page.Annotation GetAnnotation()
    {
        return annotation;
    }
    @Override
    public void clearInput()
    {
    }

    @Override
    public String getValueAsString()
    {
        // An image field has no text form, so its text is always empty.
        return "";
    }
}
