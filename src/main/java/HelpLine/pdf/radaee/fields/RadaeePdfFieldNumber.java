/*
 * Wraps one Radaee form annotation as a numeric field whose number lives in the annotation's edit
 * text, not in a separate member. Reads parse that text to a Float, retrying with a comma swapped
 * for a dot. Writes accept only Float or Integer values, format them with up to four decimals,
 * stamp a modify date, refresh the required/read-only look and may run the annotation's script
 * through the renderer. Until setRenderer has been called, writes skip the script step. The
 * required and read-only flags are fetched from the annotation through a helper each time they are
 * needed.
 */
package HelpLine.pdf.radaee.fields;

import HelpLine.pdf.fields.PdfFieldNumber;
import HelpLine.pdf.fields.PdfFieldVisualHelper;
import HelpLine.pdf.radaee.documents.RadaeePdfPage;
import HelpLine.pdf.viewface.Renderer;

import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.util.CommonUtil;

import java.text.DecimalFormat;

/**
 * Specific implementation of PdfFieldNumber for Radaee wrapper.
 *
 */
public class RadaeePdfFieldNumber extends PdfFieldNumber implements RadaeePdfField {
    /**
     * The backing annotation; the text, rectangle, colours and flags are read from and written to
     * it directly rather than cached in this object.
     */
    private final Page.Annotation annotation;
    private RadaeePdfPage page;
    private Renderer renderer;

    public RadaeePdfFieldNumber(Page.Annotation annotation) {
        super();

        this.annotation = annotation;

        // Set Name.
        setName(new RadaeePdfFieldFactory().getName(annotation));

        // Applies the required/read-only look after the name is set; both flags are read back from
        // the annotation.
        PdfFieldVisualHelper.setVisual(this, isRequired(), isReadonly());
    }

    /**
     * Getting for the value, if the field is empty then the value is zero.
     * @return The numeric value.
     */
    @Override
    public Float getValue() {
        super.getValue();
        String edittext = annotation.GetEditText();

        // Empty text reads as 0, so getValue cannot tell an empty field from one holding zero;
        // hasValue makes that distinction.
        if(edittext.isEmpty())
            return 0.0f;

        try{
            return Float.parseFloat(edittext);
        }catch (NumberFormatException ex){
            try {
                // Decimal-comma text such as "3,5" fails the first parse and is retried as "3.5",
                // giving 3.5f.
                if (edittext.contains(",")) {
                    edittext = edittext.replace(",", ".");
                    return Float.parseFloat(edittext);
                }

                if (edittext.contains(".")) {
                    edittext = edittext.replace(".", ",");
                    return Float.parseFloat(edittext);
                }
            }catch (java.lang.NumberFormatException ex2){
                return 0.0f;
            }
        }

        // Text that contains neither a comma nor a dot and does not parse, such as "abc", reads as
        // 0.
        return 0.0f;
    }

    @Override
    public boolean isReadonly() {
        return RadaeePdfFieldHelper.isReadOnly(annotation);
    }

    @Override
    public void setValue(Object value) {
        if(value == null)
            return;

        // Exact class comparison: only Float or Integer instances pass, so Double, Long or String
        // values are ignored before the superclass or the annotation sees them.
        if(value.getClass() != Float.class && value.getClass() != Integer.class)
            return;

        super.setValue(value);

        boolean isSet = false;
        try{
            if(value instanceof String){
                String val = (String)value;

                if(val.contains(",")){
                    val = val.replace(",", ".");
                }

                value = val;
            }

            Float val = Float.parseFloat(value.toString());
            // Keeps at most four fraction digits and drops trailing zeros, so 2.0f becomes "2" and
            // 1.23456f becomes "1.2346"; the decimal separator follows the default locale.
            String formattedVal = new DecimalFormat("#.####").format(val);
            annotation.SetEditText(formattedVal);

            isSet = true;
        }catch(Exception ex){
            // No Number.
        }

        // Fallback when parsing or formatting threw: the value's own toString text is stored
        // instead.
        if(!isSet)
            annotation.SetEditText(value.toString());

        // The modify date, visual refresh and script run follow, in that order, only after the
        // text has been written.
        annotation.SetModifyDate(CommonUtil.getCurrentDate());

        PdfFieldVisualHelper.setVisual(this, isRequired(), isReadonly());

        TryRunJavascript();
    }

    /**
     * Does nothing unless setRenderer has supplied a renderer and the library's global script
     * switch is on.
     */
    private void TryRunJavascript()
    {
        if (annotation != null && renderer != null)
        {
            if(Global.sExecuteAnnotJS){
                renderer.ExecuteAnnotJS(annotation);
            }
        }
    }

    @Override
    public boolean isRequired() {
        return RadaeePdfFieldHelper.isRequired(annotation);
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

        PdfFieldVisualHelper.setVisual(this, isRequired(), isReadonly());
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
    public boolean hasValue() {
        // True for any non-empty text, even text that getValue would read as 0.
        return !annotation.GetEditText().isEmpty();
    }

    @Override
    public void clearInput() {
        annotation.SetEditText("");
    }
    /**
     * Returns whether the field can contain only a single line of text
     * or may span multiple lines
     */
    @Override
    public boolean isMultiLine() {
        // Edit type 3 counts as multi-line here and type 2 as password in isPassword, the same
        // checks the text field wrapper uses.
        return annotation.GetEditType() == 3;
    }


    /**
     * Gets the raw text of the field.
     */
    @Override
    public String getValueAsString() {
        return annotation.GetEditText();
    }

    @Override
    public int getCharacterLimit() {
        return annotation.GetEditMaxlen();
    }

    /**
     * Returns whether the field is a password field or not
     */
    @Override
    public boolean isPassword() {
        return annotation.GetEditType() == 2;
    }
}
