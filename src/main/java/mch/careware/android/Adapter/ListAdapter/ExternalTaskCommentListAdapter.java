/*
 * Shows ExternalTaskCommentViewModel rows, handing each its position and the recycled view.
 * setList stores the caller's list, and notifyDataSetChanged copies it into the list that backs
 * count, items and views, so new comments appear only after that call.
 */
package mch.careware.android.Adapter.ListAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.ViewModels.ExternalTaskCommentViewModel;

public class ExternalTaskCommentListAdapter extends BaseAdapter {

    private Context mContext;
    private List<ExternalTaskCommentViewModel> comments = new ArrayList<>();
    private List<ExternalTaskCommentViewModel> finalComments = new ArrayList<>();

    public ExternalTaskCommentListAdapter(Context context){
        mContext = context;
    }

    public ExternalTaskCommentListAdapter(Context context, List<ExternalTaskCommentViewModel> list){
        mContext = context;
        // The list is stored but not shown until notifyDataSetChanged runs.
        setList(list);
    }

    @Override
    public int getCount() {
        return finalComments != null ? finalComments.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return finalComments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(finalComments != null && finalComments.size() > position && position > -1){
            // convertView is handed on to the view model; whether it is reused depends on that
            // getView.
            return finalComments.get(position).getView(mContext, position,  convertView, null);
        } else {
            return null;
        }
    }

    /**
     * Stores the reference only; nothing changes on screen until notifyDataSetChanged.
     */
    public void setList(List<ExternalTaskCommentViewModel> list){
        comments = list;
    }

    @Override
    public void notifyDataSetChanged(){
        // Clearing first keeps the snapshot equal to the stored list; a null list gives zero rows.
        finalComments.clear();
        if(comments != null) {
            finalComments.addAll(comments);
        }
        super.notifyDataSetChanged();
    }
}
