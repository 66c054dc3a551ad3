/*
 * Builds rows for a list of CheckBoxItem entries, inflating a fresh layout per row in one of three
 * shapes: a subtitle row, a checkbox row or a radio-button row. The mode flags set by
 * SetRadioButton, SetCheckBox and HideBeam and the public SelectedPosition are read inside
 * getView, so only rows built after a change reflect it. Row ids come from the items themselves
 * and are reported as stable.
 */
package mch.careware.android.Adapter.ListAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import mch.careware.android.Control.InertCheckBox;
import mch.careware.android.Entities.Gui.CheckBoxItem;
import mch.careware.android.R;
import mch.careware.android.Utils.ColorHelper;
import mch.careware.android.Utils.StringUtils;

public class CheckBoxListAdapter extends ArrayAdapter<CheckBoxItem> {
	/**
	 * True selects the checkbox layout and control; false selects radio buttons.
	 */
	private Boolean isCheckBox = true;
	private Boolean showBeam = true;
	private LayoutInflater li;
	/**
	 * In radio mode the row at this position is drawn selected; it defaults to 0, so the first row
	 * is selected until a caller sets it.
	 */
	public int SelectedPosition;

	public CheckBoxListAdapter(Context context, List<CheckBoxItem> items) {
		super(context, 0, items);

		li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	} // CheckBoxListAdapter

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

		View v;

		// convertView is ignored, so a new view is inflated on every call.
		checkBoxItem = getItem(position);
		// A non-blank subtitle wins over the mode: the subtitle layout is used in both checkbox
		// and radio mode.
		if (!StringUtils.IsNullOrWhiteSpace(checkBoxItem.getSubTitle())) {
			v = li.inflate(R.layout.radiobuttonsubitem, null);
		} else {
			if (isCheckBox) {
				v = li.inflate(R.layout.checkboxitem, null);
			} else {
				v = li.inflate(R.layout.radiobuttonitem, null);
			}
		}

		TextView headerText = (TextView) v.findViewById(R.id.itemCaption);
		if (headerText != null) { headerText.setText(checkBoxItem.getCaption()); } 

		// Show beam on checkboxitem without an id
		v.findViewById(R.id.checkBeam).setVisibility(checkBoxItem.getId() > 0 || !showBeam ? View.GONE : View.VISIBLE);

		// Read-only items hide the control but keep its space (INVISIBLE rather than GONE); in
		// checkbox mode a planner marker is shown in its place.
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

		if (!isCheckBox) {
			// Every radio row sets its selected state explicitly, true only where the position
			// matches SelectedPosition.
			v.findViewById(R.id.itemRadioButton).setSelected(SelectedPosition == position);
		} else {
			// The cast assumes the view under itemCheckBox is an InertCheckBox; another view type
			// there throws ClassCastException.
			InertCheckBox checkBox = (InertCheckBox) v.findViewById(R.id.itemCheckBox);
			checkBox.setChecked(true);
		}

		if (!StringUtils.IsNullOrWhiteSpace(checkBoxItem.getSubTitle())) {
			TextView subtitleText = (TextView) v.findViewById(R.id.itemSubtitle);
			if (subtitleText != null) {
				subtitleText.setVisibility(TextView.VISIBLE);
				subtitleText.setText(checkBoxItem.getSubTitle());
			} // if
		} // if

		// Odd positions (1, 3, 5, and so on) get the light blue background, giving alternating
		// stripes; even rows keep the layout's default.
		if (position % 2 != 0) {
			v.findViewById(R.id.itemBack).setBackgroundColor(ColorHelper.getColor(getContext(), R.color.supportive_light_blue));
		} // if

		Boolean showSpecial = checkBoxItem.getShowSpecial();

		if (showSpecial) {

		} // if

		return v;
	} // getView

	/**
	 * Returns the item's own id rather than its position, which is what hasStableIds reports on
	 * and what item-click callbacks receive.
	 */
	@Override
	public long getItemId(int position) {
		CheckBoxItem checkBoxItem = getItem(position);
		return checkBoxItem.getId();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
}
