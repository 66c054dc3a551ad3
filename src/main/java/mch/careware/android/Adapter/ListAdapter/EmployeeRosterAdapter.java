/*
 * Lists EmployeeRoster entries, each building its own schedule row from the stored context and its
 * position. updateData replaces the list by reference and refreshes at once; a null list gives
 * zero rows.
 */
package mch.careware.android.Adapter.ListAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import mch.careware.android.Classes.EmployeeRoster;

public class EmployeeRosterAdapter extends BaseAdapter {
	private Context mContext;
	private List<EmployeeRoster> rosterItems;

    public EmployeeRosterAdapter(Context context, List<EmployeeRoster> items){
    	mContext = context;
    	rosterItems = items;
    }

	@Override
	public int getCount() {
		return rosterItems != null ? rosterItems.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return rosterItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Out-of-range positions return null rather than throwing.
		if(rosterItems != null && rosterItems.size() > position && position > -1){
			return rosterItems.get(position).getScheduleView(mContext, position);
		} else {
			return null;
		}
	}

    public void updateData(List<EmployeeRoster> rosterItems) {
        // Kept by reference with no null substitution; getCount still treats null as empty.
        this.rosterItems = rosterItems;
        notifyDataSetChanged();
    }
}
