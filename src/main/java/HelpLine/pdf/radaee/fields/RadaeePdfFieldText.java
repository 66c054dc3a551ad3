/*
 * Wraps a Radaee annotation as a free-text field whose value is the annotation's edit text.
 * setValue hands every value to the superclass but writes only String values, capped at 1000
 * characters. After a write it stamps a modify date, refreshes the required/read-only look and may
 * run the annotation's script through the renderer given to setRenderer. Unlike the other
 * wrappers, the name is taken straight from the annotation's field name rather than through the
 * field factory, and the annotation is not locked.
 */
package HelpLine.pdf.radaee.fields;

import HelpLine.pdf.fields.PdfFieldText;
import HelpLine.pdf.fields.PdfFieldVisualHelper;
import HelpLine.pdf.radaee.documents.RadaeePdfPage;
import HelpLine.pdf.viewface.Renderer;

import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.util.CommonUtil;

import java.util.ArrayList;

/**
 * Specific implementation of PdfFieldText for Radaee wrapper.
 *
 */
public class RadaeePdfFieldText extends PdfFieldText implements RadaeePdfField {
    private RadaeePdfFieldLabel label;
    /**
     * Not final, unlike in the other wrappers, but assigned only in the constructor.
     */
    private Page.Annotation annotation;

    private boolean rerenderQueued = false;

    /**
     * List of deferred render steps that processRenderQueue runs.
     */
    private ArrayList<RenderProcessor> renderQueue = new ArrayList<RenderProcessor>();
    private RadaeePdfPage page;
    private Renderer renderer;

    public RadaeePdfFieldText(Page.Annotation annotation) {
        super();

        this.annotation = annotation;

        // Set Name.
        setName(annotation.GetFieldName());

        PdfFieldVisualHelper.setVisual(this, isRequired(), isReadonly());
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
    public Page.Annotation GetAnnotation(){
        return annotation;
    }

    /**
     * Runs the queued processors in insertion order and leaves the queue intact, so a second call
     * runs them again.
     */
    private void processRenderQueue(){
        for(RenderProcessor proc : renderQueue){
            proc.execute();
        }
    }

    private interface RenderProcessor{
        void execute();
    }

    @Override
    public boolean isReadonly() {
        return RadaeePdfFieldHelper.isReadOnly(annotation);
    }

    @Override
    public void setValue(Object value) {
        // The superclass is called before the null and type checks, so it sees every value,
        // including null and non-strings that never reach the annotation.
        super.setValue(value);

        if(value == null)
            return;

        // Exact String class only; numbers and other types leave the annotation text unchanged.
        if(value.getClass() == String.class){

            String strVal = (String) value;

            // Text of more than 1000 characters is cut to 997 and "..." is appended, giving at
            // most 1000 characters.
            if(strVal.length() > 1000)
                strVal = strVal.substring(0, 997) + "...";

            // Any exception from the write, date stamp, visual refresh or script run is caught and
            // dropped, so a failure part-way can leave the text written without the later steps.
            try {
                annotation.SetEditText(strVal);
                annotation.SetModifyDate(CommonUtil.getCurrentDate());

                PdfFieldVisualHelper.setVisual(this, isRequired(), isReadonly());

                TryRunJavascript();

            } catch (Exception e){
                e.toString();
            }


        }
    }

    /**
     * Runs the annotation's script only when a renderer has been supplied and the library's global
     * script switch is on.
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

    /**
     * Gets the field value as string value.
     */
    @Override
    public String getValue() {
        super.getValue();

        // Returns the annotation text, so a non-string value passed to setValue is not reflected
        // here.
        return annotation.GetEditText();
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

    private void setReadonlyField(RadaeePdfFieldLabel label) {
        this.label = label;
    }

    private float GetTop(){
        return annotation.GetRect()[0];
    }

    private float GetLeft(){
        return annotation.GetRect()[1];
    }

    private float GetHeight(){
        return annotation.GetRect()[2] - annotation.GetRect()[0];
    }

    private float GetWidth(){
        return annotation.GetRect()[3] - annotation.GetRect()[1];
    }

    @Override
    public void clearInput() {
        // Clears the text without a modify date, visual refresh or script run.
        annotation.SetEditText("");
    }

    /**
     * Returns whether the field can contain only a single line of text
     * or may span multiple lines
     */
    @Override
    public boolean isMultiLine() {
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
