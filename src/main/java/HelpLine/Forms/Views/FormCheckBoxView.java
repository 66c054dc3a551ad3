/*
 * Shows a form field as a list of options, either radio buttons (single select) or checkboxes. A
 * field with no options becomes one checkbox labelled with the field label. Binding turns the
 * layout value into selected row indices. That same list object is shared with the list adapter,
 * and UpdateSelection mirrors it into the ListView's checked state. A click toggles the row
 * through the adapter and reports GetSelectedData: a String[] of option titles, an empty string
 * when nothing is picked from several options, or "true"/"false" for a single checkbox.
 */
package HelpLine.Forms.Views;

import HelpLine.Forms.Controls.FullHeightListView;
import HelpLine.Forms.ListAdapters.FormCheckBoxListAdapter;
import HelpLine.Forms.Models.Layout.FormCheckBoxLayoutModel;
import HelpLine.Forms.Models.Layout.FormLayoutModel;
import HelpLine.Forms.Models.Layout.FormRadioLayoutModel;
import HelpLine.Forms.Utils.TextUtils;
import HelpLine.Forms.ViewModels.CheckBoxItemViewModel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.ColorHelper;

public class FormCheckBoxView extends FormView implements AdapterView.OnItemClickListener {
    private FullHeightListView listView;
    private TextView header, formValue, warningLabel;
    private View formValueBackGround;
    private List<String> options;
    /**
     * Indices into options, held by both this view and the adapter's SelectedRows; rows are read
     * back from the adapter when the value is built.
     */
    private List<Integer> selectedRows;
    private FormCheckBoxListAdapter formCheckBoxListAdapter;
    private String stringValue;
    /**
     * hasOptions controls whether the label is shown as the title or used as the single option's
     * text.
     */
    private boolean singleSelect, hasOptions; // singleSelect means radio button, no array

    public FormCheckBoxView(Context context, LinearLayout view) {
        CreateView(context, view);
    }
    private void CreateView(Context context, LinearLayout view) {
        View v = LayoutInflater.from(context).inflate(R.layout.form_checkboxview, view, false);
        SetView(v);

        header = v.findViewById(R.id.formHeaderLabel);
        SetHeaderLabel(header);
        warningLabel = v.findViewById(R.id.formWarningLabel);
        SetWarningLabel(warningLabel);
        formValueBackGround = v.findViewById(R.id.formValueBackGround);
        formValue = v.findViewById(R.id.formCheckBoxValue);
        listView = v.findViewById(R.id.formCheckBoxList);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void BindData(FormRadioLayoutModel layout, Context context) {
        BindData(layout, layout.Options, true, context);
    }
    public void BindData(FormCheckBoxLayoutModel layout, Context context) {
        BindData(layout, layout.Options, false, context);
    }
    private void BindData(FormLayoutModel layout, List<String> options, boolean singleSelect, Context context) {
        SetInitialView(layout);
        this.singleSelect = singleSelect;
        hasOptions = options != null && options.size() > 0;
        // Without options the title is blanked, because the label appears as the checkbox text
        // instead.
        SetTitle(hasOptions ? layout.Label : "");
        String[] defaultValues = TextUtils.ValueToStringArray(layout.Value, false);
        defaultValues = GetDefaultValues(defaultValues);
        // options must be set before GetPreselectedRows and the adapter setup, as both read it.
        if (hasOptions)
            this.options = options;
        else {
            List<String> list = new ArrayList<>();
            list.add(layout.Label);
            this.options = list;
        }
        selectedRows = GetPreselectedRows(defaultValues);
        InitializeListView(context);
        // This must follow InitializeListView, since it calls the adapter that InitializeListView
        // creates.
        UpdateInteractions(); // also sets readOnly
        // The layout value is rewritten into the same shape that clicks report, for example
        // "true"/"false" for a single checkbox.
        layout.Value = GetSelectedData();
    }
    private void InitializeListView(Context context) {
        if (listView == null)
            return;

        listView.setChoiceMode(singleSelect ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);

        SetListAdapter(context);
    }
    private void SetListAdapter(Context context) {
        // Each row's Id is its index in options, matching the indices kept in selectedRows.
        List<CheckBoxItemViewModel> items = new ArrayList<>(options.size());
        for (int i = 0; i < options.size(); i++) {
            CheckBoxItemViewModel vm = new CheckBoxItemViewModel();
            vm.Id = i;
            vm.Title = options.get(i);
            items.add(vm);
        }
        formCheckBoxListAdapter = new FormCheckBoxListAdapter(context, items);
        if (singleSelect)
            formCheckBoxListAdapter.SetRadioButton();
        else
            formCheckBoxListAdapter.SetCheckBox();
        formCheckBoxListAdapter.SelectedRows = selectedRows; // rows that are already checked, regardless of SetRadioButton

        listView.setAdapter(formCheckBoxListAdapter);
        listView.setOnItemClickListener(this);
        UpdateSelection();
    }

    public boolean IsEmptyAndSingleOption() {
        return (!hasOptions); // without options the label is shown as the only option
    }

    private void UpdateSelection() {
        formCheckBoxListAdapter.SelectedRows = selectedRows;
        for (int i = 0; i < options.size(); i++) {
            boolean isSelected = selectedRows.contains(i);
            // setItemChecked is only called where the ListView's state differs from selectedRows.
            if (listView.isItemChecked(i) != isSelected) {
                listView.setItemChecked(i, isSelected);
            }
        }
    }
    private List<Integer> GetPreselectedRows(String[] defaultValues) {
        List<String> options = this.options == null ? new ArrayList<>() : this.options;
        // select every option found in the values;
        // a single option with a true/false value (case-insensitive) is toggled directly

        if (options.size() == 1 && defaultValues.length == 1) {
            String val = defaultValues[0];
            if (val != null && (val.equalsIgnoreCase("true") || val.equalsIgnoreCase("false"))) {
                // this is a single checkbox that is just toggled
                if (val.equalsIgnoreCase("true")) {
                    List<Integer> result = new ArrayList<>(1);
                    result.add(0); // first option
                    return result;
                }
                return new ArrayList<>();
            }
        }
        List<Integer> toSelect = new ArrayList<>();
        // Matching ignores case: options ["A","B","C"] with values ["b","c"] select rows [1,2].
        for (int i = 0; i < options.size(); i++) {
            if (IsInArray(defaultValues, options.get(i))) {
                toSelect.add(i);
            }
        }
        // For radio lists only the first match is kept, so the example above would select just row
        // 1.
        if (singleSelect && toSelect.size() > 1) { // this is a radiobutton-based list and only one should be selected, take first one only
            List<Integer> result = new ArrayList<>(1);
            result.add(toSelect.get(0));
            return result;
        }
        return toSelect;
    }

    private static boolean IsInArray(String[] defaultValues, String option) {
        for (String df: defaultValues) {
            // A null option never matches, and a null value does not match any option.
            if(option != null && option.equalsIgnoreCase(df))
                return true;
        }
        return false;
    }

    @Override
    public void UpdateValue(Object value) {
        UpdateSelectedRows(value);
        super.UpdateValue(value);
    }

    private void UpdateSelectedRows(Object value) {
        // Rows are recomputed from scratch and pushed to the adapter and the ListView, so earlier
        // clicks are replaced by the new value.
        String[] defaultValues = TextUtils.ValueToStringArray(value);
        selectedRows = GetPreselectedRows(defaultValues);
        if (formCheckBoxListAdapter != null) {
            formCheckBoxListAdapter.SelectedRows = selectedRows;
            UpdateSelection();
        }
    }
    @Override
    public void UpdateRules(FormViewState state) {
        if (ViewStateChanged(state))
            UpdateInteractions();
        super.UpdateRules(state);
        ResetValueBasedOnRule(state);
    }
    private void UpdateInteractions() {
        boolean readOnly = IsReadOnly();
        SetBackground(readOnly);
        formCheckBoxListAdapter.SetReadOnly(readOnly);
        listView.setEnabled(!readOnly);
    }

    private void SetBackground(boolean readOnly) {
        Global global = Global.getGlobalApplicationContext();
        if (global != null) {
            formValueBackGround.setBackgroundColor(ColorHelper.getColor(global, readOnly ? R.color.supportive_light_blue : R.color.white));
        }
    }

    @Override
    public void Dispose() {
        // After the adapter is disposed and cleared, GetSelectedItems returns an empty array.
        super.Dispose();
        if (formCheckBoxListAdapter != null) {
            formCheckBoxListAdapter.Dispose();
            formCheckBoxListAdapter = null;
        }
    }
    private String[] GetSelectedItems() {
        List<String> selectedValues = new ArrayList<>();
        if (formCheckBoxListAdapter == null) {
            return selectedValues.toArray(new String[0]);
        }

        List<Integer> selectedRows = formCheckBoxListAdapter.SelectedRows;
        // Titles come out in the order the rows were added to the list, not in option order;
        // indices past the end of options are skipped.
        for (Integer row : selectedRows) {
            if (options.size() > row) {
                String option = options.get(row);
                selectedValues.add(option);
            }
        }
        return selectedValues.toArray(new String[0]);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The adapter toggles the row in its SelectedRows, which GetSelectedData then reads to
        // build the reported value.
        formCheckBoxListAdapter.toggleSelection(position);
        ValueHasChanged = true;
        UpdateSelectedData();
    }

    private void UpdateSelectedData() {
        OnDataChanged(GetSelectedData());
    }
    private Object GetSelectedData() {
        String[] selectedItems = GetSelectedItems();
        Object selectedData = selectedItems;
        // With more than one option the result is a list value; with one option, or the label used
        // as the only option, it is a checkbox value.
        boolean multipleOptions = options != null && options.size() > 1; // true when there is more than one option
        if (selectedItems.length == 0) {
            if (multipleOptions) {
                selectedData = ""; // nothing selected in a list of options
            } else {
                selectedData = "false"; // unchecked single checkbox
            }
         } else {
            // A checked single option reports "true" instead of its title.
            if (!multipleOptions) {
                selectedData = "true"; // checked single checkbox
            }
        }
        return selectedData;
    }

    private static String[] GetDefaultValues(String[] defaultValues) {
        return defaultValues;
    }
}
