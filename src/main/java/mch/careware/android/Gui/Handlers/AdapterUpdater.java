/*
 * Wraps a BaseAdapter in a Runnable so a data-change notification can be handed to any Runnable
 * executor. ChangeAdapter retargets it before a later run.
 */
package mch.careware.android.Gui.Handlers;

import android.widget.BaseAdapter;

public final class AdapterUpdater implements Runnable {

    public AdapterUpdater(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    private BaseAdapter adapter;

    public void ChangeAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void run() {
        adapter.notifyDataSetChanged();
    }

}
