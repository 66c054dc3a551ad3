/*
 * Adapts a list of selectionItem entries to a list view, one row per entry, each row showing the
 * entry's title.
 */
package mch.careware.android.Control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import mch.careware.android.R;

public class selectionListAdapter extends BaseAdapter implements View.OnClickListener {
	private List<selectionItem> listSelectionItem;
	private Context context;


	@Override
	public void onClick(View v) {

	}

    

	public selectionListAdapter(Context ctx, List<selectionItem> SelectionList) {
		this.context 		= ctx;
		// The caller's list is kept, not copied, so later changes to it are what getCount and
		// getView read.
		this.listSelectionItem 	= SelectionList;
	}
	
	public int getCount() {
		return listSelectionItem.size();
	}

	public Object getItem(int position) {
		return listSelectionItem.get(position);
	}

	/**
	 * The position doubles as the row id.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		selectionItem entry = listSelectionItem.get(position);
		
		// A recycled row is reused when one is passed in, and a new row is inflated only when none
		// is given.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.selectionitem, null);
		}
		

		TextView textTitle = (TextView) convertView.findViewById(R.id.SelectionItemText);
		textTitle.setText(entry.getSelectionTitle());
		return convertView;
	}
}
