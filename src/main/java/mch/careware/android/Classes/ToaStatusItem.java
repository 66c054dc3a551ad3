/*
 * Holds one status entry, a title plus a rejected flag, parsed from JSON by getToaStatusItem.
 * getView renders it using the context kept from construction.
 */
package mch.careware.android.Classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mch.careware.android.R;
import mch.careware.android.Utils.ColorHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ToaStatusItem {
	private String title;
	private Boolean rejected;
	private Context mContext;

	public ToaStatusItem(Context context) {
		this.mContext = context;
	}

	public Boolean getRejected() {
		return rejected;
	}

	public void setRejected(Boolean rejected) {
		this.rejected = rejected;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Inflates a fresh toastatusitem layout on every call. Odd positions get the light blue
	 * background, giving alternating row colours, and a rejected item swaps in the reject image.
	 * rejected must be set before this call, because unboxing a null Boolean throws.
	 */
	public View getView(int position) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View v = inflater.inflate(R.layout.toastatusitem, null);

		if (position % 2 == 1) {
			View background = v.findViewById(R.id.itemBackground);
			background.setBackgroundColor(ColorHelper.getColor(mContext,
					R.color.supportive_light_blue));
		}
		
		if (rejected){
			ImageView image = ((ImageView) v.findViewById(R.id.toaStatusImage));
			image.setImageResource(R.drawable.toa_reject);
		}

		((TextView) v.findViewById(R.id.toaStatusTitle)).setText(title);

		return v;

	}

	/**
	 * Title and Rejected are both required; any failure is printed and returns null.
	 */
	public static ToaStatusItem getToaStatusItem(JSONObject json, Context context) {
		try {
			ToaStatusItem toaStatus = new ToaStatusItem(context);
			toaStatus.setTitle(json.getString("Title"));
			toaStatus.setRejected(json.getBoolean("Rejected"));
			return toaStatus;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
