/*
 * Shows the items of an IListViewCollectionContainer in an Android list by copying them into a
 * private snapshot list. The snapshot starts empty, so getCount is 0 until notifyDataSetChanged
 * first pulls the container's collection. Every getter and getView read only from that snapshot.
 * getView records each item's position on it, then lets the item either reuse the recycled view or
 * build a new one.
 */
package mch.careware.android.Gui.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class DefaultListViewAdapter extends BaseAdapter{

    // ############################### <editor-fold desc="Members"> ###############################

    private LayoutInflater inflator;
    private IListViewCollectionContainer container;
    /**
     * Snapshot read by getCount, getItem and getView; it is cleared and refilled in place, so the
     * reference handed out by getList stays the same object.
     */
    private List<IListViewItem> finalContainer = new ArrayList<>(0);

    // ############################### </editor-fold> ###############################

    // ############################### <editor-fold desc="Constructor & Init"> ###############################

    public DefaultListViewAdapter(Context context, IListViewCollectionContainer container) throws NullPointerException{
        // Both arguments are required; a null throws before any field is set.
        if(container == null || context == null){
            throw new NullPointerException();
        }

        this.container = container;
        inflator = LayoutInflater.from(context);
    }

    // ############################### </editor-fold> ###############################

    // ############################### <editor-fold desc="Adapter GET"> ###############################

    @Override
    public int getCount(){
        return this.finalContainer.size();
    }

    @Override
    public Object getItem(int position){
        return this.finalContainer.get(position);
    }

    public IListViewItem getListItem(int position){
        return this.finalContainer.get(position);
    }

    @Override
    public long getItemId(int position){
        // An out-of-range position throws from ArrayList.get; the null check only covers null
        // entries stored in the list, which get id 0.
        IListViewItem listItem = this.getListItem(position);
        if(listItem == null){
            return 0;
        }else{
            return listItem.GetListID();
        }
    }

    @Override
    public void notifyDataSetChanged(){
        // The collection is fetched fresh on every refresh; a null or empty result leaves the
        // snapshot empty. The base call runs last so observers see the new contents.
        Collection<IListViewItem> tmpColl = this.container.GetListViewCollection();
        this.finalContainer.clear();

        if(tmpColl != null && tmpColl.size() > 0){
            this.finalContainer.addAll(tmpColl);
        }
        super.notifyDataSetChanged();
    }

    /**
     * Returns the internal snapshot itself, so changes made through it show up directly in
     * getCount and getView.
     */
    public List<IListViewItem> getList(){
        return finalContainer;
    }

    /**
     * Returns the convertView if the item matches it, otherwise creates a new view for the item.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IListViewItem listItem = this.finalContainer.get(position);
        listItem.setPosition(position);

        // The instanceof test runs first so the cast is safe; the view is reused if the item
        // matches it either as an IListViewItem or as a plain view, otherwise the item inflates a
        // new one.
        if(convertView != null && ((convertView instanceof IListViewItem && listItem.IsSame((IListViewItem)convertView)) || listItem.IsSame(convertView))){
            return convertView;
        }else{
            return listItem.CreateView(inflator, parent);
        }
    }

    // ############################### </editor-fold> ###############################
}
