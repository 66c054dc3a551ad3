/*
 * Shows ClientAgendaItem rows, and each item builds its own view from its position. updateData
 * swaps the backing list and refreshes the list view at once; the context passed to the
 * constructor is not kept.
 */
package mch.careware.android.Adapter.ListAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.Classes.ClientAgendaItem;
import mch.careware.android.Utils.Coalescer;

public class ClientAgendaAdapter extends BaseAdapter {
    /**
     * Taken by reference from the constructor and may be null there, in which case getCount
     * reports 0.
     */
    private List<ClientAgendaItem> agendaItems;

    public ClientAgendaAdapter(Context context, List<ClientAgendaItem> items){
        agendaItems = items;
    }

    @Override
    public int getCount() {
        return agendaItems != null ? agendaItems.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return agendaItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Out-of-range positions return null rather than throwing.
        if(agendaItems != null && agendaItems.size() > position && position > -1){

            return agendaItems.get(position).getView(position);
        } else {
            return null;
        }
    }

    public void updateData(List<ClientAgendaItem> agendaItems) {
        // A null argument is replaced by an empty list, so after updateData the field is never
        // null.
        this.agendaItems = Coalescer.Coalesce(agendaItems, new ArrayList<ClientAgendaItem>());
        notifyDataSetChanged();
    }
}
