/*
 * Backs a spinner of addresses. The closed spinner always shows one fixed title text, while each
 * drop-down row is built fresh as a padded vertical layout of address lines. getItem and getItemId
 * turn out-of-range or missing data into null and 0, and the drop-down renders a null item as a
 * '-' row. For alternative addresses, a third line gives the valid time span, clipped against the
 * day passed to the constructor.
 */
package mch.careware.android.Gui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import mch.careware.android.Classes.Address;
import mch.careware.android.R;
import mch.careware.android.Utils.ColorHelper;
import mch.careware.android.Utils.Date.DateTime;

public class AddressSpinnerAdapter extends ArrayAdapter<Address>
{
	/**
	 * String resource that getView shows; it stays 0 until SetEmptyHeaderTitle is called, so call
	 * that before the spinner first draws its closed view.
	 */
	private int spinnerTitleResourceID;
	/**
	 * Reference day against which GetAlternativeAddressString clips the start and end of an
	 * alternative address.
	 */
	private Date medianDate;

	// ===========================================================
	// Constructors
	// ===========================================================

	public AddressSpinnerAdapter(Context context, List<Address> addresses, Date recordedLocationDate)
	{
		super(context, 0, addresses);
		this.medianDate = recordedLocationDate;
	}

	// ===========================================================
	// Methods
	// ===========================================================

	public void SetEmptyHeaderTitle(int titleResourceID)
	{
		this.spinnerTitleResourceID = titleResourceID;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return RecycledOrCreateDropDownView(position);
	}

	@Override
	public Address getItem(int position)
	{
		int cnt = getCount();
		// An empty list or a position past the count yields null, which the drop-down shows as a
		// '-' row.
		if (cnt == 0 || position > cnt)
			return null;

		return super.getItem(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Returns 0 for an empty list, a null item or an address without an ID; otherwise the ID
		// narrowed through intValue.
		if (super.getCount() == 0)
			return 0;

		Address addressSelected = getItem(position);
		if (addressSelected == null || addressSelected.getID() == null)
			return 0;

		return addressSelected.getID().intValue();
	}

	@Override
	public boolean hasStableIds()
	{
		// IDs are not declared stable, so the spinner cannot rely on them to match rows after the
		// data changes.
		return false;
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent)
	{
		// The title is set only when a new view is made; a passed-in view is returned unchanged,
		// and the position is never read.
		if (rowView == null)
		{
			// Only display the title of the first spinner value
			TextView textView = new TextView(getContext());
			rowView = textView;
			textView.setText(this.spinnerTitleResourceID);
			textView.setTextColor(Color.BLACK);
		}

		return rowView;
	}

	private View RecycledOrCreateDropDownView(int position)
	{
		// Margin view in DPs
		int marginPixels = CalculateDPsToPixels(10);
		Address address = getItem(position);

		// Main layout
		LinearLayout llLayout = new LinearLayout(getContext());
		// Example: at density 1.5, 10 dp becomes 15 px, so each row is at least 30 px high with 15
		// px padding on every side.
		llLayout.setMinimumHeight(marginPixels * 2);
		llLayout.setOrientation(LinearLayout.VERTICAL);
		llLayout.setPadding(marginPixels, marginPixels, marginPixels, marginPixels);

		if (address == null)
		{
			// Add the header with a '-' to chose, but not chose this option
			TextView tvHeader = new TextView(getContext());
			tvHeader.setTextColor(Color.BLACK);
			tvHeader.setText("-");
			llLayout.addView(tvHeader);
		}
		else
		{
			// Line 1 (street + housenumber)
			TextView tvDetails = new TextView(getContext());
			tvDetails.setTextColor(Color.BLACK);
			tvDetails.setText(address.getStreet() + " " + address.getFullHouseAddress());
			llLayout.addView(tvDetails);

			// Line 2 (city + postalcode)
			TextView tvCityAndPC = new TextView(getContext());
			tvCityAndPC.setTextColor(Color.BLACK);
			tvCityAndPC.setText(address.getPCAndCity());
			llLayout.addView(tvCityAndPC);

			// Only addresses whose type mnemonic is exactly "ALT" get the time-span line; a null
			// mnemonic is skipped before equals is called.
			if (address.getTypeMnemonic() != null && address.getTypeMnemonic().equals("ALT"))
			{
				// Line 3 (from {time} till {time})
				TextView tvAlternative = new TextView(getContext());
				// Colors.content_medium_blue
				tvAlternative.setTextColor(ColorHelper.getColor(getContext(), R.color.content_medium_blue));
				tvAlternative.setText(GetAlternativeAddressString(address));

				llLayout.addView(tvAlternative);
			}
		}

		return llLayout;
	}

	private String GetAlternativeAddressString(Address address)
	{
		// Times outside the recorded day are shown as 00:00 and 23:59
		StringBuilder sb = new StringBuilder();
		Date addressStartDate = DateTime.getDate(address.getValidFrom());
		Date addressEndDate = DateTime.getDate(address.getValidTo());
		DateTime dateTimeRecorded = DateTime.getDate(this.medianDate);

		sb.append(getContext().getString(R.string.from));
		sb.append(": ");
		// A start before the recorded day prints 00:00 instead of its own time, and an end after
		// it prints 23:59, so a span from an earlier day to a later one reads as the whole day,
		// 00:00 to 23:59; the till label is lowercased.
		if (addressStartDate.before(dateTimeRecorded))
			sb.append("00:00");
		else
			sb.append(DateTime.FormatTime(address.getValidFrom()));
		sb.append(" ");
		sb.append(getContext().getString(R.string.till).toLowerCase());
		sb.append(": ");
		if (addressEndDate.after(dateTimeRecorded))
			sb.append("23:59");
		else
			sb.append(DateTime.FormatTime(address.getValidTo()));
		return sb.toString();
	}

	private int CalculateDPsToPixels(int pixels)
	{
		final float scale = getContext().getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 2.75 is
		// 27.5 + 0.5 = 28 px.
		return (int)(pixels * scale + 0.5f);
	}
}
