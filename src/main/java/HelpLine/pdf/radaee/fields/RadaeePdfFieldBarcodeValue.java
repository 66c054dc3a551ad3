/*
 * Adapts one library annotation as a text-valued barcode value field whose value lives in the
 * annotation's edit text. The name comes from the annotation's field name. PdfFieldVisualHelper
 * refreshes the look after construction, after setReadonly and after each successful string
 * setValue. A successful string write can also run the annotation's JavaScript through the
 * renderer the owning page supplied. Colour, border, rectangle and removal calls go straight to
 * the annotation.
 */
package HelpLine.pdf.radaee.fields;

import HelpLine.pdf.fields.PdfFieldBarcodeValue;
import HelpLine.pdf.fields.PdfFieldVisualHelper;
import HelpLine.pdf.radaee.documents.RadaeePdfPage;
import HelpLine.pdf.viewface.Renderer;

import com.radaee.pdf.Global;
import com.radaee.pdf.Page;

import java.util.ArrayList;

public class RadaeePdfFieldBarcodeValue extends PdfFieldBarcodeValue implements RadaeePdfField {
    private Page.Annotation annotation;
    private RadaeePdfFieldLabel label;
    private Renderer renderer;
    private boolean rerenderQueued = false;
    private ArrayList<RenderProcessor> renderQueue = new ArrayList<>();
    private RadaeePdfPage page;

    /**
     * setVisual runs last because isRequired and isReadonly both read the annotation assigned
     * above.
     */
    public RadaeePdfFieldBarcodeValue(Page.Annotation annotation) {
        this.annotation = annotation;

        setName(annotation.GetFieldName());
        PdfFieldVisualHelper.setVisual(this, this.isRequired(), this.isReadonly());
    }

    @Override
    public boolean isRequired() {
        return RadaeePdfFieldHelper.isRequired(annotation);
    }

    @Override
    public void setRenderer(RadaeePdfPage page, Renderer renderer) {
        this.renderer = renderer;
        this.page = page;
    }

    @Override
    public float[] getRectangle() {
        return annotation.GetRect();
    }

    @Override
    public void remove() {
        this.annotation.RemoveFromPage();
    }

    @Override
    public void setBorderColor(int color) {
        this.annotation.SetStrokeColor(color);
    }

    @Override
    public void setBorderThickness(float width) {
        this.annotation.SetStrokeWidth(width);
    }

    @Override
    public void setBackgroundColor(int color) {
        this.annotation.SetFillColor(color);
    }

    @Override
    public void setForegroundColor(int color) {
        this.annotation.SetEditTextColor(color);
    }

    @Override
    public Page.Annotation GetAnnotation() {
        return annotation;
    }

    private void processRenderQueue()
    {
        for(RenderProcessor p : renderQueue)
        {
            p.execute();
        }
    }

    @Override
    public boolean isReadonly()
    {
        return RadaeePdfFieldHelper.isReadOnly(annotation);
    }

    /**
     * The inherited value is stored first for any input, and null stops right after that. Only an
     * exact String is written to the annotation, then the look is refreshed and the annotation's
     * script is tried, in that order. An exception at any step is caught and skips the steps after
     * it.
     */
    @Override
    public void setValue(Object value)
    {
        super.setValue(value);
        if( value == null )
        {
            return;
        }
        if( value.getClass() == String.class )
        {
            String text = (String)value;
            // Strings longer than 1000 chars are cut to 997 and get "..." appended, so at most 1000
            // chars are stored. A 1200-char string becomes 997 + 3 = 1000 chars.
            if(text.length() > 1000 ) text = text.substring(0,1000-3) + "...";
            try
            {
                annotation.SetEditText(text);
                PdfFieldVisualHelper.setVisual(this, this.isRequired(), this.isReadonly());
                TryRunJavascript();
            }
            catch ( Exception e)
            {
                e.toString();
            }
        }
    }

    /**
     * Runs the annotation's JavaScript only when a renderer has been set through setRenderer and
     * the library's global sExecuteAnnotJS switch is on. Otherwise it returns without doing
     * anything.
     */
    private void TryRunJavascript()
    {
        if( annotation == null ) return;

        if( renderer != null )
        {
            if( Global.sExecuteAnnotJS )
            {
                renderer.ExecuteAnnotJS(annotation);
            }
        }
    }

    /**
     * Calls the inherited getter but returns the annotation's edit text. A non-String value passed
     * to setValue is therefore not what comes back here.
     */
    @Override
    public String getValue() {
        super.getValue();
        return annotation.GetEditText();
    }

    /**
     * The visual state is refreshed after the flag changes. Unlike setValue, this runs no
     * JavaScript.
     */
    @Override
    public void setReadonly(boolean readonly) {
        annotation.SetReadOnly(readonly);
        PdfFieldVisualHelper.setVisual(this, this.isRequired(), this.isReadonly());
    }

    private void setReadonlyField( RadaeePdfFieldLabel label )
    {
        this.label = label;
    }

    private float GetTop()
    {
        return annotation.GetRect()[0];
    }

    private float GetLeft()
    {
        return annotation.GetRect()[1];
    }

    private float GetHeight()
    {
        return annotation.GetRect()[2] - annotation.GetRect()[0];
    }

    private float GetWidth()
    {
        return annotation.GetRect()[3] - annotation.GetRect()[1];
    }

    /**
     * Clears only the annotation text. It does not touch the inherited value, refresh the look or
     * run the annotation's script.
     */
    @Override
    public void clearInput()
    {
        annotation.SetEditText("");
    }

    /**
     * Reads the same edit text as getValue, so both report the possibly truncated string.
     */
    @Override
    public String getValueAsString() {
        return annotation.GetEditText();
    }

    private interface RenderProcessor
    {
        void execute();
    }
}
