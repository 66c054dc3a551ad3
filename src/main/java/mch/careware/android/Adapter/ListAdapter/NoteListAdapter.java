/*
 * Shows ClientNote rows, each building its own view from the stored context and its position.
 * setList keeps the caller's list by reference, and notifyDataSetChanged copies it into
 * finalClientNotes, which backs count, items and views. The caller's later edits therefore appear
 * only after another notify.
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

import mch.careware.android.Classes.ClientNote;

public class NoteListAdapter extends BaseAdapter implements Filterable {

    private Context mContext;
    private List<ClientNote> clientNotes = new ArrayList<>(0);
    private List<ClientNote> finalClientNotes = new ArrayList<>(0);

    public NoteListAdapter(Context context){
        mContext = context;
    }

    public NoteListAdapter(Context context, List<ClientNote> notes){
        mContext = context;
        // The notes are stored but not shown until notifyDataSetChanged runs.
        setList(notes);
    }

    @Override
    public int getCount() {
        return finalClientNotes != null ? finalClientNotes.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return finalClientNotes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Out-of-range positions return null rather than throwing.
        if(finalClientNotes != null && finalClientNotes.size() > position && position > -1){
            return finalClientNotes.get(position).getView(mContext, position);
        } else {
            return null;
        }
    }

    public void setList(List<ClientNote> clientNotes){
        this.clientNotes = clientNotes;
    }

    @Override
    public void notifyDataSetChanged(){
        finalClientNotes.clear();
        // Clearing first keeps the snapshot equal to the stored list.
        if(clientNotes != null) {
            finalClientNotes.addAll(clientNotes);
        }
        super.notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return null;
    }
}
