/*
 * Backs a spinner of countries and shows each country's name in both the closed view and the
 * drop-down rows. A null item is shown as '-'. Item IDs are the countries' own IDs, and the
 * adapter declares them stable.
 */
package mch.careware.android.Gui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import mch.careware.android.Classes.Country;

public class CountrySpinnerAdapter extends ArrayAdapter<Country>
{
	// ===========================================================
	// Constructors
	// ===========================================================

	public CountrySpinnerAdapter(Context context, List<Country> countries)
	{
		super(context, 0, countries);
	}

	// ===========================================================
	// Methods
	// ===========================================================

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return RecycledOrCreateDropDownView(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Returns 0 for an empty list or a null item; otherwise it returns the country's own ID.
		if (super.getCount() == 0)
			return 0;

		Country countrySelected = getItem(position);
		if (countrySelected == null)
			return 0;

		return countrySelected.GetID();
	}

	@Override
	public boolean hasStableIds()
	{
		// Declared stable, so an ID from getItemId is taken to stay tied to the same country
		// across data changes.
		return true;
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent)
	{
		// The name is set only on a newly made view; a passed-in view is returned with whatever
		// text it already shows.
		if (rowView == null)
		{
			Country country = getItem(position);

			TextView textView = new TextView(getContext());
			rowView = textView;
			textView.setText(country == null ? "-" : country.GetName());
			textView.setTextColor(Color.BLACK);
		}

		return rowView;
	}

    private View RecycledOrCreateDropDownView(int position)
    {
        // margin view in DPs
        int marginPixels = CalculateDPsToPixels(10);
        // A new layout is built on each call; no passed-in view is reused.
        Country country = getItem(position);

        // Main layout
        LinearLayout llLayout = new LinearLayout(getContext());
        llLayout.setMinimumHeight(marginPixels*2);
        llLayout.setOrientation(LinearLayout.VERTICAL);
        llLayout.setPadding(marginPixels, marginPixels, marginPixels, marginPixels);

        // Country name view item
        TextView tvHeader = new TextView(getContext());
        tvHeader.setTextColor(Color.BLACK);
        if (country == null)
        	tvHeader.setText("-");
        else
        	tvHeader.setText(country.GetName());
        llLayout.addView(tvHeader);

        return llLayout;
    }

    private int CalculateDPsToPixels(int pixels)
    {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 10 dp at density 1.5 gives 15 + 0.5 = 15.5, cast down to
        // 15, so rows get 15 px padding and at least 30 px height.
        return (int) (pixels * scale + 0.5f);
    }
}
