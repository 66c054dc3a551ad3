/*
 * Wraps a locked Radaee annotation as a time field that stores its text in HH:mm form. getValue
 * parses that text to a Date and treats empty text or the "--:--" placeholder as no value.
 * setValue clears the text for null or the minimum DateTime and ignores anything other than a Date
 * or DateTime. Otherwise it writes the formatted time, stamps a modify date, refreshes the look
 * and may run the annotation's script through the renderer supplied by setRenderer.
 */
package HelpLine.pdf.radaee.fields;

import HelpLine.pdf.fields.PdfFieldTime;
import HelpLine.pdf.fields.PdfFieldVisualHelper;
import HelpLine.pdf.radaee.documents.RadaeePdfPage;
import HelpLine.pdf.viewface.Renderer;

import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.util.CommonUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mch.careware.android.Utils.Date.DateTime;

/**
 * Specific implementation of PdfFieldTime for Radaee wrapper.
 *
 */
public class RadaeePdfFieldTime extends PdfFieldTime implements RadaeePdfField {
    private final Page.Annotation annotation;
    private RadaeePdfPage page;
    private Renderer renderer;

    /**
     * Creates a time field
     *
     */
    public RadaeePdfFieldTime(Page.Annotation annotation) {
        this.annotation = annotation;

        // Locked at creation, as with the radio and signature wrappers.
        this.annotation.SetLocked(true);

        // Set Name.
        setName(new RadaeePdfFieldFactory().getName(annotation));

        // The look is applied before the stored text is checked, and again by the setValue(null)
        // call below.
        PdfFieldVisualHelper.setVisual(this, isRequired(), isReadonly());

        // Empty and "--:--" read as null. Calling setValue(null) then rewrites the text to
        // empty, without a modify date or script run. Unparseable text is kept as stored.
        String storedText = annotation.GetEditText();
        if(getValue() == null && (storedText.equals("") || storedText.equals("--:--")))
            setValue(null);
    }

    @Override
    public boolean isReadonly() {
        return RadaeePdfFieldHelper.isReadOnly(annotation);
    }

    @Override
    public boolean isRequired() {
        return RadaeePdfFieldHelper.isRequired(annotation);
    }

    @Override
    public void setReadonly(boolean readonly) {
        annotation.SetReadOnly(readonly);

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
    public void remove() {
        annotation.RemoveFromPage();
    }

    @Override
    public void clearInput() {
        // Clears the text directly, without the visual refresh that setValue(null) performs.
        annotation.SetEditText("");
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

    /**
     * Gets the field value
     */
    @Override
    public Date getValue() {
        super.getValue();

        String timeStr = annotation.GetEditText();

        if(timeStr.equals("") || timeStr.equals("--:--") ) {
            return null;
        } else {
            // A fixed English locale keeps parsing independent of the device language; only the
            // time of day is set, so "09:30" becomes 09:30 on the epoch day in the default time
            // zone.
            DateFormat format = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
            Date date = null;
            try {
                date = format.parse(timeStr);
            } catch (ParseException e) {
                // Unparseable text such as "9h30" is logged and read as null, the same result as
                // an empty field.
                e.printStackTrace();
            }
            return date;
        }

    }

    /**
     * Sets the field value as a formatted time; null or the epoch placeholder clears the field.
     */
    @Override
    public void setValue(Object value) {
        // The superclass sees every value before the clearing and type checks.
        super.setValue(value);

        if(value == null)
        {
            annotation.SetEditText("");
            PdfFieldVisualHelper.setVisual(this, isRequired(), isReadonly());
            return;
        }

        // The epoch (DateTime.MinDate) clears the field like null.
        if(DateTime.MinDate().equals(value)) {
            annotation.SetEditText("");
            PdfFieldVisualHelper.setVisual(this, isRequired(), isReadonly());
            return;
        }

        // Exact class comparison: only Date or DateTime instances pass, and other Date subclasses
        // are ignored.
        if(value.getClass() != Date.class && value.getClass() != DateTime.class)
            return;

        // Formatting is left to DateTime.FormatTime; getValue can read the text back only if that
        // output is in HH:mm form.
        String strVal = DateTime.FormatTime((Date)value);

        annotation.SetEditText(strVal);
        annotation.SetModifyDate(CommonUtil.getCurrentDate());

        PdfFieldVisualHelper.setVisual(this, isRequired(), isReadonly());

        TryRunJavascript();
    }

    private void TryRunJavascript()
    {
        // Skips the script when no renderer has been set or the library's global script switch is
        // off.
        if (annotation != null && renderer != null)
        {
            if(Global.sExecuteAnnotJS){
                renderer.ExecuteAnnotJS(annotation);
            }
        }
    }

    /**
     * Gets the String representation of the field value.
     */
    @Override
    public String getValueAsString() {
        // Raw stored text, including the "--:--" placeholder, which getValue reports as null.
        return annotation.GetEditText();
    }
}
