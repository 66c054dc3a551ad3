/*
 * Wraps a text annotation as a date field, storing the date as formatted text in the annotation's
 * edit text. getValue parses that text and setValue formats a Date through
 * DateTime.FormatPrintValid. Writing a date restyles the field and runs its JavaScript when a
 * renderer is present. Because the constructor passes the parsed value back through setValue, it
 * normalises the text on load: empty, placeholder or unparseable text is cleared.
 */
package HelpLine.pdf.radaee.fields;

import HelpLine.pdf.fields.PdfFieldDate;
import HelpLine.pdf.fields.PdfFieldVisualHelper;
import HelpLine.pdf.radaee.documents.RadaeePdfPage;
import HelpLine.pdf.viewface.Renderer;

import com.radaee.pdf.Global;
import com.radaee.pdf.Page;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mch.careware.android.Utils.Date.DateTime;

public class RadaeePdfFieldDate extends PdfFieldDate implements RadaeePdfField
{
	private final Page.Annotation annotation;

	private RadaeePdfPage page;
	private Renderer renderer;

	public RadaeePdfFieldDate(Page.Annotation annotation)
    {
		this.annotation = annotation;


		this.setName(new RadaeePdfFieldFactory().getName(annotation));
		this.setReadonly(this.isReadonly());
        PdfFieldVisualHelper.setVisual(this, isRequired(), isReadonly());

        // Round trip: text shaped like dd/MM/yyyy is parsed, then rewritten in the print format.
        // Text that fails to parse yields null, and setValue(null) empties the field.
        this.setValue(getValue());
	}

    @Override
    public boolean isRequired()
    {
        return RadaeePdfFieldHelper.isRequired(annotation);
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

	@Override
	public Date getValue()
	{
		super.getValue();

		String text = this.annotation.GetEditText();
		if (text == null) return null;
		// The all-dashes mask counts as empty, just like an empty string.
		if (text.equals("") || text.equals("--/--/----")) return null;
		Date date = null;
		// Expects day, month and four-digit year separated by dashes or slashes. Text that does not
		// parse is logged and gives null.
		DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
		try {
			// Slashes are turned into dashes first, so both separators match the single dd-MM-yyyy
			// pattern.
			date = formatter.parse(text.replace('/', '-'));
		} catch (ParseException e){
			e.printStackTrace();
		}

		return date;
	}

	@Override
	public void setValue(final Object value)
	{
        // the epoch date is treated as an empty value
        if (value == null || DateTime.MinDate().equals(value))
        {
            this.annotation.SetEditText("");
            return;
        }

		if (value == "") {
			this.annotation.SetEditText("");
		} else {
            // Any other non-null value must be a Date here, otherwise the cast throws
            // ClassCastException.
            String formatted = DateTime.FormatPrintValid((Date) value);
            this.annotation.SetEditText(formatted);

            // Styling and JavaScript are refreshed only when a real date is written, not when the
            // field is cleared.
            PdfFieldVisualHelper.setVisual(this, isRequired(), isReadonly());
            TryRunJavascript();
        }

	}

    private void TryRunJavascript()
    {
        if (annotation != null && renderer != null &&  Global.sExecuteAnnotJS)
            renderer.ExecuteAnnotJS(annotation);
    }


    public void setReadonly(boolean readonly)
	{
        this.annotation.SetReadOnly(readonly);

        PdfFieldVisualHelper.setVisual(this, isRequired(), isReadonly());
    }

	public boolean Validate()
	{
		// Valid when the field is optional, or when its text parses to a date. Placeholder or
		// unparseable text fails a required field.
		return !isRequired() || getValue() != null;
	}

	public boolean isReadonly()
	{
        return RadaeePdfFieldHelper.isReadOnly(annotation);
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
	public void clearInput()
	{
		this.annotation.SetEditText("");
	}

	@Override
	public String getValueAsString()
	{
		// Returns the raw stored text, unparsed, which may be the placeholder.
		return this.annotation.GetEditText();
	}

    @Override
    public void resetDate() {
        // Clears the edit text through the null branch of setValue.
        setValue(null);
    }

}
