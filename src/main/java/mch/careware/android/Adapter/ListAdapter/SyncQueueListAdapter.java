/*
 * Backs a list view of sync queue entries, and each SyncItemQueueModel builds its own row view.
 * Callers pass in a list with setList, but rows are read from a separate copy that is refilled
 * only inside notifyDataSetChanged, so a new or changed list appears only after that call. The
 * current online flag is passed to each row as it is built.
 */
package mch.careware.android.Adapter.ListAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.ViewModels.SyncItemQueueModel;

/**
 * The adapter for the sync queue
 */
public class SyncQueueListAdapter extends BaseAdapter implements Filterable {

    private Context mContext;
    /**
     * Source list as given by the caller; it is kept by reference and is never read for display
     * directly.
     */
    private List<SyncItemQueueModel> syncItems = new ArrayList<>(0);
    /**
     * Snapshot that getCount, getItem and getView read; it is rebuilt from the source list on each
     * notifyDataSetChanged.
     */
    private List<SyncItemQueueModel> finalSyncItems = new ArrayList<>(0);
    private boolean isOnline;

    public SyncQueueListAdapter(Context context) {
        mContext = context;
    }

    public SyncQueueListAdapter(Context context, List<SyncItemQueueModel> syncItems) {
        mContext = context;
        setList(syncItems);
    }

    @Override
    public int getCount() {
        if (finalSyncItems != null) {
            return finalSyncItems.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return finalSyncItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Positions outside 0..size-1 yield null instead of throwing. convertView is not reused,
        // so each call asks the model for a fresh view.
        if (this.finalSyncItems != null && this.finalSyncItems.size() > position && position > -1) {
            return finalSyncItems.get(position).getView(mContext, position, isOnline());
        } else {
            return null;
        }
    }

    @Override
    public Filter getFilter() {
        return null;
    }

    public void setList(List<SyncItemQueueModel> syncItems) {
        this.syncItems = syncItems;
    }

    @Override
    public void notifyDataSetChanged() {
        // Clearing first and then copying keeps the snapshot equal to the source. A null source
        // leaves the snapshot empty, so getCount then returns 0.
        this.finalSyncItems.clear();
        if (this.syncItems != null) {
            this.finalSyncItems.addAll(this.syncItems);
        }
        super.notifyDataSetChanged();
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean online) {
        isOnline = online;
    }

}
