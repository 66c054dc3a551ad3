/*
 * Feeds a list view with upload-queue entries, and each entry builds its own row from the context,
 * its position and the adapter's online flag. Items sit in two lists. setList only stores the
 * caller's list, and notifyDataSetChanged copies it into the list that count, item and view calls
 * read from, so new data shows only after that call.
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

import mch.careware.android.Attachment.Models.AttachmentUploadQueueModel;

public class AttachmentQueueListAdapter extends BaseAdapter implements Filterable {

    private Context mContext;
    /**
     * The list last handed to setList, held by reference; it may be null.
     */
    private List<AttachmentUploadQueueModel> attachments = new ArrayList<>(0);
    /**
     * Snapshot read by getCount, getItem and getView; only notifyDataSetChanged rewrites it.
     */
    private List<AttachmentUploadQueueModel> finalAttachments = new ArrayList<>(0);
    /**
     * Passed into each row's getView, so a change shows only in rows built after it.
     */
    private boolean isOnline = false;

    public AttachmentQueueListAdapter(Context context){
        mContext = context;
    }

    /**
     * The given items are stored but not shown: getCount stays 0 until notifyDataSetChanged copies
     * them in.
     */
    public AttachmentQueueListAdapter(Context context, List<AttachmentUploadQueueModel> queueItems){
        mContext = context;
        setList(queueItems);
    }

    @Override
    public int getCount() {
        return finalAttachments != null ? finalAttachments.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return finalAttachments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // An out-of-range position returns null instead of throwing.
        if(finalAttachments != null && finalAttachments.size() > position && position > -1){
            return finalAttachments.get(position).getView(mContext, position, isOnline());
        } else {
            return null;
        }
    }

    /**
     * Stores the reference only; call notifyDataSetChanged afterwards to make the items visible.
     */
    public void setList(List<AttachmentUploadQueueModel> queueItems){
        attachments = queueItems;
    }

    @Override
    public void notifyDataSetChanged(){
        // Clearing before copying keeps the snapshot equal to the stored list; a null list leaves
        // zero rows.
        finalAttachments.clear();
        if(attachments != null) {
            finalAttachments.addAll(attachments);
        }
        super.notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return null;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean online) {
        isOnline = online;
    }
}
