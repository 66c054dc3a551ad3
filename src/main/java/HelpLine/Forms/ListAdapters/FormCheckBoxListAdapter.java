package HelpLine.Forms.ListAdapters;

import HelpLine.Forms.ViewModels.CheckBoxItemViewModel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mch.careware.android.Control.InertCheckBox;
import mch.careware.android.Control.InertRadioButton;
import mch.careware.android.Entities.Gui.CheckBoxList;
import mch.careware.android.R;

/**
 * Renders items as check boxes or radio buttons. getView sets only the label and the enabled
 * state; selection is tracked in SelectedRows.
 */
public class FormCheckBoxListAdapter extends ArrayAdapter<CheckBoxItemViewModel> {

    /**
     * Holds list positions, not item ids.
     */
    public List<Integer> SelectedRows = new ArrayList<>();
    /**
     * getView picks the layout from this flag, and toggleSelection picks between multi-select and
     * single-select rules.
     */
    private Boolean isCheckBox = true;
    private boolean isReadOnly;

    private LayoutInflater li;

    public FormCheckBoxListAdapter(Context context, List<CheckBoxItemViewModel> checkBoxItems) {
        super(context, 0, checkBoxItems);
        li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    /**
     * Wraps the single item in an immutable list, so clear, add or remove on this adapter throw.
     */
    public FormCheckBoxListAdapter(Context context, CheckBoxItemViewModel checkBoxItems) {
        super(context, 0, Collections.singletonList(checkBoxItems));
        li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Toggles the selection of a row in the list based on its position
     *
     * @param row represents position in list
     */
    public void toggleSelection(int row) {
        if (SelectedRows.contains(row)) { // If the list already contains the selected row...
            if (isCheckBox) {
                // The cast selects remove(Object). remove(int) would delete by index instead.
                SelectedRows.remove((Integer) row); //Removes the row in the list if the component is set to checkbox
            }
        } else {
            // In radio mode, tapping the already selected row keeps it selected, and tapping a new
            // row replaces the old selection.
            if (!isCheckBox) {
                SelectedRows.clear(); // Clears the rows if component is set to radiobutton to ensure previous selection is removed
            }
            SelectedRows.add(row); //Add the row to the list of selected rows
        }
    }

    /**
     * Does not refresh the rows or trim SelectedRows. Rows already built keep their layout until
     * they are redrawn.
     */
    public void SetRadioButton(){
        isCheckBox = false;
    }

    public void SetCheckBox(){
        isCheckBox = true;
    }

    public void SetReadOnly(boolean readOnly) {
        this.isReadOnly = readOnly;
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new view is inflated on every call; convertView is not reused.
        CheckBoxItemViewModel checkBoxItem = getItem(position);
        // Inflates the layout for either checkbox or radiobutton
        CheckBoxList v  = isCheckBox ?
                (CheckBoxList) li.inflate(R.layout.form_checkboxview_item, null)  // sets up the checkboxview
                : (CheckBoxList) li.inflate(R.layout.form_radiobuttonview_item, null); // sets up the radiobuttonview

        //Sets up the label for a given checkbox/radiobutton
        TextView labelView = v.findViewById(R.id.formCheckBoxItemValue);
        if (labelView != null) labelView.setText(checkBoxItem.Title);

        //Sets the checkbox/radiobutton according to readonly status
        if (isCheckBox) {
            InertCheckBox checkBox = v.findViewById(R.id.itemCheckBox);
            if (checkBox != null) checkBox.setEnabled(!isReadOnly);
        } else {
            InertRadioButton radioButton = v.findViewById(R.id.itemRadioButton);
            if (radioButton != null) radioButton.setEnabled(!isReadOnly);
        }

        //Sets the enabled state of checkbox/radiobutton
        v.setEnabled(!isReadOnly);

        return v;
    }

    public void Dispose() {
        li = null;
    }

    @Override
    public long getItemId(int position) {
        CheckBoxItemViewModel checkBoxItemViewModel = getItem(position);
        // Ids come from the item's Id, and hasStableIds below promises they stay the same for an
        // item. A null item throws here.
        return checkBoxItemViewModel.Id;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
