/*
 * Wraps a combo-box annotation as a dropdown field whose value is an index and text pair. The
 * constructor copies every option text into a local list that addItem and removeItemAt keep in
 * step with the annotation; selectItem searches that list. The selection itself always lives in
 * the annotation. After each styling change the current selection is written back to the
 * annotation. setValue also stamps the modify date and runs the annotation's JavaScript once a
 * renderer is set.
 */
package HelpLine.pdf.radaee.fields;

import HelpLine.pdf.fields.PdfFieldDropdown;
import HelpLine.pdf.fields.PdfFieldVisualHelper;
import HelpLine.pdf.generic.KeyValuePair;
import HelpLine.pdf.radaee.documents.RadaeePdfPage;
import HelpLine.pdf.viewface.Renderer;

import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.util.CommonUtil;

import java.util.ArrayList;

public class RadaeePdfFieldDropdown extends PdfFieldDropdown implements RadaeePdfField
{
    private final Page.Annotation annotation;
    /**
     * Local copy of the option texts; its positions must match the annotation's combo items.
     */
    private final ArrayList<String> items = new ArrayList<String>();

    private RadaeePdfPage page;
    private Renderer renderer;

    public RadaeePdfFieldDropdown(Page.Annotation annotation)
    {
        this.annotation = annotation;

        String temp = annotation.GetComboItem(0);
        temp.replace(" ", "").equals("");

        setName(new RadaeePdfFieldFactory().getName(annotation));
        for (int i=0; i<this.annotation.GetComboItemCount(); i++)
{
    items.add(this.annotation.GetComboItem(i));
}

        PdfFieldVisualHelper.setVisual(this, isRequired(), isReadonly());

        // Writes the current selection back to the annotation after styling, the same step that
        // follows every setVisual call in this class.
        this.annotation.SetComboItem(this.annotation.GetComboItemSel());
    }

    @Override
    public boolean isRequired()
    {
        return RadaeePdfFieldHelper.isRequired(annotation);
    }

    @Override
    public void setValue(Object value)
    {
		if (value == null) return;

        // Unchecked cast. A value that is not a KeyValuePair throws ClassCastException.
        KeyValuePair<Integer, String> pair = (KeyValuePair<Integer, String>)value;

        // A pair with a null text selects by its key: (2, null) selects index 2. A pair with text
        // selects by matching text and ignores the key.
        if (pair.getValue() == null)
            this.selectItemByIndex(pair.getKey());
        else if (pair.getValue() != null)
            this.selectItem(pair.getValue());

        PdfFieldVisualHelper.setVisual(this, isRequired(), isReadonly());
        // Stamps the annotation's modify date with the current date on every accepted value.
        this.annotation.SetModifyDate(CommonUtil.getCurrentDate());
        this.annotation.SetComboItem(this.annotation.GetComboItemSel());
        TryRunJavascript();
    }

    private void TryRunJavascript()
    {
        if (annotation != null && renderer != null &&  Global.sExecuteAnnotJS)
            renderer.ExecuteAnnotJS(annotation);
    }

    public boolean isReadonly()
    {
        return RadaeePdfFieldHelper.isReadOnly(annotation);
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
    public KeyValuePair<Integer, String> getValue()
    {
        String item = this.annotation.GetComboItem(this.annotation.GetComboItemSel());

        // The selection index is read twice; both reads return the same index unless the selection
        // changes in between.
        return new KeyValuePair<Integer, String>(this.annotation.GetComboItemSel(), item);
    }

    @Override
    public void selectItem(String item)
    {
        for (int i=0; i<items.size(); i++)
        {
            // Every matching index is selected in turn, so with duplicate texts the last match
            // wins. No match leaves the selection unchanged.
            if (item.equals(items.get(i)))
                this.selectItemByIndex(i);
        }
    }

    @Override
    public void selectItemByIndex(int index)
    {
		this.annotation.SetComboItem(index);

        PdfFieldVisualHelper.setVisual(this, isRequired(), isReadonly());

        this.annotation.SetComboItem(this.annotation.GetComboItemSel());
    }

    @Override
    public String[] getItems()
    {
        String[] result = new String[items.size()];
        items.toArray(result);

        return result;
    }

    @Override
    public void removeItemAt(int index)
    {
        // Removes from the list first. An index out of range throws IndexOutOfBoundsException
        // before the annotation is touched.
        items.remove(index);
        this.annotation.RemoveComboItem(index);
    }

    @Override
    public void addItem(String item)
    {
        items.add(item);
        // Appends at the end: with 3 items the new one goes in at index 3. The same text is passed
        // for both of the insert's string arguments.
        this.annotation.InsertComboItem(items.size()-1,item, item);
    }

    public void setReadonly(boolean readonly)
    {
        this.annotation.SetReadOnly(readonly);
        PdfFieldVisualHelper.setVisual(this, isRequired(), isReadonly());
        this.annotation.SetComboItem(this.annotation.GetComboItemSel());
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

    public boolean Validate()
    {
        // A required dropdown needs a selection above index 0. Selection 0, the first item, fails
        // and selection 1 passes.
        return !isRequired() || annotation.GetComboItemSel() > 0;
    }

    @Override
    public void clearInput()
    {
        // Clearing selects the first item rather than removing the selection.
        this.annotation.SetComboItem(0);
    }

    @Override
    public String getValueAsString()
    {
        // An index of -1 means nothing is selected and maps to an empty string.
        if (getSelectedIndex() == -1) return "";
        return this.annotation.GetComboItem(getSelectedIndex());
    }

    @Override
    public int getSelectedIndex() {
        return this.annotation.GetComboItemSel();
    }
}
