/*
 * Shows a list of ToaStatusItem entries, each of which builds its own row view from its position.
 * The list given to the constructor or to updateData is read directly, with no separate display
 * copy, and updateData also triggers the redraw.
 */
package mch.careware.android.Adapter.ListAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.Classes.ToaStatusItem;
import mch.careware.android.Utils.Coalescer;

/**
 * The adapter for the toa status items.
 */
public class ToaStatusAdapter extends BaseAdapter {

    /**
     * May be null when the constructor receives null; getCount then returns 0 and getView returns
     * null.
     */
    private List<ToaStatusItem> statusItems;

    public ToaStatusAdapter(Context context, List<ToaStatusItem> statusItems) {
        this.statusItems = statusItems;
    }

    @Override
    public int getCount() {
        if (this.statusItems != null) {
            return this.statusItems.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return statusItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(this.statusItems != null && this.statusItems.size() > position && position > -1) {
            ToaStatusItem statusItem = this.statusItems.get(position);
            // Positions outside 0..size-1 never reach this call and yield null instead.
            return statusItem.getView(position);
        } else {
            return null;
        }
    }

    public void updateData(List<ToaStatusItem> statusItems) {
        // An empty list is passed to Coalescer as the fallback value before the view is told to
        // refresh.
        this.statusItems = Coalescer.Coalesce(statusItems, new ArrayList<ToaStatusItem>());
        notifyDataSetChanged();
    }
}
