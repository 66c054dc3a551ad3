/*
 * Builds spinner rows for teams in code rather than from a layout; each row is a TextView tagged
 * with its team's ID. A recycled view is reused only when its tag matches the team at that
 * position. Item IDs are team IDs, so hasStableIds returns true.
 */
package mch.careware.android.Gui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import mch.careware.android.Classes.Team;
import mch.careware.android.Utils.Coalescer;

public class TeamSpinnerAdapter extends ArrayAdapter<Team> {

	/**
	 * Text shown for a null team, set through SetNullValueText and passed through Coalescer with
	 * an empty string.
	 */
	private String nullValueText;

	public TeamSpinnerAdapter(Context context, List<Team> list) {
		// Passes resource 0 because both getView and getDropDownView create their own views.
		super(context, 0, list);
	}

	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {
		Team t = getItem(position);

		View view;

		if (convertView == null
				|| (Integer) convertView.getTag() != t.getID()) {
			view = CreateDropDownView(t);
		} else {
			view = convertView;
		}

		return view;
	}
	
	public void SetNullValueText(String text)
	{
		nullValueText = text;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Team t = getItem(position);

		View view;

		if (convertView == null || (Integer) convertView.getTag() != t.getID()) {

			final float scale = getContext().getResources()
					.getDisplayMetrics().density;
			// Converts 5 dp to pixels with rounding: at density 2.0, 5 × 2.0 + 0.5 = 10.5, which
			// becomes 10 px. The minimum height of 30 dp becomes 60 px.
			int pixels = (int) (5 * scale + 0.5f);

			TextView tview = new TextView(getContext());
			tview.setPadding(pixels, pixels, pixels, pixels);
			tview.setMinHeight((int) (30 * scale + 0.5f));
			tview.setTextColor(Color.BLACK);
			
			tview.setText(t == null
					? Coalescer.Coalesce(nullValueText, "")
							: t.toString());
			tview.setTag(t.getID());
			view = tview;
		} else
			view = convertView;

		return view;

	}

	private View CreateDropDownView(Team c) {
		final float scale = getContext().getResources()
				.getDisplayMetrics().density;
		int pixels = (int) (5 * scale + 0.5f);

		TextView tview = new TextView(getContext());
		tview.setPadding(pixels, pixels, pixels, pixels);
		tview.setMinHeight((int) (30 * scale + 0.5f));
		tview.setTextColor(Color.BLACK);
		tview.setText(c.toString());
		tview.setTag(c.getID());

		return tview;
	}

	@Override
	public long getItemId(int position) {
		// Returns 0 for an empty adapter or a null item.
		if (super.getCount() == 0)
			return 0;

		Team t = getItem(position);
		if (t != null) {
			return t.getID();
		} else {
			return 0;
		}
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

}
