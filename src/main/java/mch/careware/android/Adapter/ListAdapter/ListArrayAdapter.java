/*
 * Shows ListOptionItem titles in a plain selection layout, taking row ids from the items. Each
 * call inflates a fresh row; the resource id goes to ArrayAdapter, but getView uses its own
 * layout.
 */
package mch.careware.android.Adapter.ListAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import mch.careware.android.Classes.ListOptionItem;
import mch.careware.android.R;

public class ListArrayAdapter extends ArrayAdapter<ListOptionItem> {
	
	private LayoutInflater mInflater;
	
	public ListArrayAdapter(Context context, int resource, List<ListOptionItem> listItems) {
		super(context, resource, listItems);
		
		mInflater = LayoutInflater.from(context);
	} // ListArrayAdapter
	
	@Override
	public long getItemId(int position) {
		ListOptionItem listOptionItem = getItem(position);
		
		// Uses the item's own id, not its position, so item-click callbacks receive the option id.
		return listOptionItem.getId();
	} // getItemId
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListOptionItem listOptionItem = getItem(position);
		
		// convertView is ignored, so each call inflates a new row.
		View v = mInflater.inflate(R.layout.selectionitem, null);

		TextView label = (TextView) v.findViewById(R.id.SelectionItemText);
		label.setText(listOptionItem.getTitle());
		
		return v;
	} // getView

}
