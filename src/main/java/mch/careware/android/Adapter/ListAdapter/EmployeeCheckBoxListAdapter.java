/*
 * Builds picker rows for CheckBoxItem entries, inflating each row as a CheckBoxList in a subtitle,
 * checkbox or radio layout. Selection is held as row positions in SelectedRows and changed by
 * ToggleSelection, following checkbox or radio rules from the current mode. An adapter-wide
 * read-only flag disables each row and its control; SetReadOnly redraws the list, but the mode
 * setters don't.
 */
package mch.careware.android.Adapter.ListAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.Control.InertCheckBox;
import mch.careware.android.Control.InertRadioButton;
import mch.careware.android.Entities.Gui.CheckBoxItem;
import mch.careware.android.Entities.Gui.CheckBoxList;
import mch.careware.android.R;
import mch.careware.android.Utils.StringUtils;

public class EmployeeCheckBoxListAdapter extends ArrayAdapter<CheckBoxItem> {
	private Boolean isCheckBox = true;
	private Boolean showBeam = true;
	private LayoutInflater li;
	/**
	 * Holds row positions, not item ids; in radio mode it holds at most one entry once
	 * ToggleSelection manages it.
	 */
	public List<Integer> SelectedRows = new ArrayList<>();
	/**
	 * Applies to the whole adapter, separate from each item's getReadOnly, which only hides that
	 * item's control.
	 */
	private boolean isReadOnly;

	public EmployeeCheckBoxListAdapter(Context context, List<CheckBoxItem> items) {
		super(context, 0, items);
		li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	} // EmployeeCheckBoxListAdapter


	/**
	 * In checkbox mode a tap adds or removes the position. In radio mode tapping the selected row
	 * does nothing and tapping another replaces it. Example in radio mode: rows [2], tap 5 gives
	 * [5]; tapping 5 again leaves [5].
	 */
	public void ToggleSelection(int position) {
		if (SelectedRows.contains(position)) {
			if (isCheckBox) {
				// The Integer cast selects remove(Object), which drops the value; a plain int
				// would call remove(int) and drop whatever sits at that index.
				SelectedRows.remove((Integer) position);
			}
		} else {
			if (!isCheckBox) {
				SelectedRows.clear();
			}
			SelectedRows.add(position);
		}
	}


	public void SetRadioButton() {
		isCheckBox = false;
	} // SetRadioButton

	public void SetCheckBox() {
		isCheckBox = true;		
	} // SetCheckBox
	
	public void HideBeam() {
		showBeam = false;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckBoxItem checkBoxItem;
		CheckBoxList v;

		checkBoxItem = getItem(position);
		if (!StringUtils.IsNullOrWhiteSpace(checkBoxItem.getSubTitle())) {
			// Each of the three layouts must have a CheckBoxList root, or this cast throws
			// ClassCastException.
			v = (CheckBoxList) li.inflate(R.layout.radiobuttonsubitem, null);
		} else {
			if (isCheckBox) {
				v = (CheckBoxList) li.inflate(R.layout.checkboxitem, null);
			} else {
				v = (CheckBoxList) li.inflate(R.layout.radiobuttonitem, null);
			}
		}

		TextView headerText = (TextView) v.findViewById(R.id.itemCaption);
		if (headerText != null) { headerText.setText(checkBoxItem.getCaption()); } 

		// Show beam on checkboxitem without an id && if showBeam==true
		v.findViewById(R.id.checkBeam).setVisibility(checkBoxItem.getId() > 0 || !showBeam ? View.GONE : View.VISIBLE);

		if (checkBoxItem.getReadOnly()) {
			if (isCheckBox) {
				v.findViewById(R.id.checkPlanner).setVisibility(View.VISIBLE);
				v.findViewById(R.id.itemCheckBox).setVisibility(View.INVISIBLE);
			} else {
				v.findViewById(R.id.itemRadioButton).setVisibility(View.INVISIBLE);				
			}
		} else {
			if (isCheckBox) {
				v.findViewById(R.id.itemCheckBox).setVisibility(View.VISIBLE);
			} else {
				v.findViewById(R.id.itemRadioButton).setVisibility(View.VISIBLE);
			}
		}

		// The control and the row both follow isReadOnly, so the whole row shows as disabled
		// together.
		if (isCheckBox) {
			InertCheckBox checkBox = (InertCheckBox) v.findViewById(R.id.itemCheckBox);
			if (checkBox != null) {
				checkBox.setEnabled(!isReadOnly);
			}
		} else {
			InertRadioButton radioButton = (InertRadioButton) v.findViewById(R.id.itemRadioButton);
			if (radioButton != null) {
				radioButton.setEnabled(!isReadOnly);
			}
		}
		v.setEnabled(!isReadOnly);

		return v;
	} // getView

	@Override
	public long getItemId(int position) {
		CheckBoxItem checkBoxItem = getItem(position);
		return checkBoxItem.getId();
	}


	/**
	 * Releases the inflater; a later getView would throw NullPointerException, so call this only
	 * once no more rows are needed.
	 */
	public void Dispose(){
		li = null;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
	/**
	 * Notifies so every row is rebuilt with the new enabled state.
	 */
	public void SetReadOnly(boolean isReadOnly) {
		this.isReadOnly = isReadOnly;
		this.notifyDataSetChanged();
	}
}
