/*
 * Feeds grid cells built from a list of GridMenuItem. Each getView call inflates a fresh
 * mainmenugriditem layout and fills its text and image. The text comes from a string resource id
 * when one is set, and from the item's plain string otherwise.
 */
package mch.careware.android.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mch.careware.android.Control.GridMenuItem;
import mch.careware.android.R;

public class GridMenuAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private List<GridMenuItem> items;
	
	public GridMenuAdapter(Context mContext, List<GridMenuItem> items) {
		super();
		this.mContext = mContext;
		this.items = items;
		mInflater = LayoutInflater.from(mContext);
	}
	
	@Override
	public int getCount() {
		// A null list shows as an empty grid.
		return (items == null) ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		// An out-of-range position returns null instead of throwing.
		return (items.size() > position) ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow list order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused, so every cell is inflated anew.
		View itemView = mInflater.inflate(R.layout.mainmenugriditem, null);
		TextView text = (TextView) itemView.findViewById(R.id.mainMenuGridItemText);
		// A positive title is used as a string resource id, and zero or less falls back to the
		// plain string title.
		if (items.get(position).getTitle() > 0) text.setText(items.get(position).getTitle());
		else text.setText(items.get(position).getStringTitle());
		ImageView image = (ImageView) itemView.findViewById(R.id.mainMenuGridItemImage);
		image.setImageResource(items.get(position).getPicture());
		return itemView;
	}

}
