/*
 * Lists Message rows, and each message builds its own view from its position. setList copies into
 * messageItems, and notifyDataSetChanged copies that into finalMessageItems, which backs every
 * read, so new messages show only after the notify call.
 */
package mch.careware.android.Adapter.ListAdapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.Classes.Message;

public class MessageAdapter extends BaseAdapter {
	private List<Message> messageItems = new ArrayList<Message>(0);
	private List<Message> finalMessageItems = new ArrayList<Message>(0);

    public MessageAdapter() {
    	
    }
    
    public MessageAdapter(List<Message> messages) {
    	// The messages are copied in, but getCount stays 0 until notifyDataSetChanged.
    	setList(messages);
    }

	@Override
	public int getCount() {
		return finalMessageItems.size();
	} // getCount

	@Override
	public Object getItem(int pos) {
		return finalMessageItems.get(pos);
	} // getItem

	@Override
	public long getItemId(int pos) {
		return pos;
	} // getItemId

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		// Out-of-range positions return null rather than throwing.
		if (finalMessageItems != null && finalMessageItems.size() > pos && pos > -1) {
			return finalMessageItems.get(pos).getView(pos);
		} else {
			return null;
		} // if
	} // getView

	@Override
	public void notifyDataSetChanged(){
		finalMessageItems.clear();
		if(messageItems != null) { finalMessageItems.addAll(messageItems); } 
		super.notifyDataSetChanged();
	} // notifyDataSetChanged

	public void setList(List<Message> messages) {
		messageItems.clear();
		// A null input leaves the list empty instead of failing.
		if(messages != null) { messageItems.addAll(messages); }
	} // setList

}
