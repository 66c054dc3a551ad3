/*
 * Adapts a list of status items for a list view, handing the stored Context and the row position
 * to each item, which builds its own row view. updateData swaps in a new list and notifies the
 * view, and getCount treats a null list as empty.
 */
package mch.careware.android.Adapter.ListAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.Classes.OverviewStatusItem;
import mch.careware.android.Utils.Coalescer;

public class OverviewStatusAdapter extends BaseAdapter
{

    private Context context;
    private List<OverviewStatusItem> statusItems;

    @Override
    public long getItemId(final int position)
    {
        return position;
    }

    @Override
    public int getCount()
    {
        if (statusItems != null)
        {
            return statusItems.size();
        }
        else
        {
            return 0;
        }

    }


    public OverviewStatusAdapter(Context context, List<OverviewStatusItem> OverviewStatusItems)
    {
        this.statusItems = OverviewStatusItems;
        this.context = context;
    }

    @Override
    public Object getItem(final int position)
    {
        // Reads the list without a null test, so callers must only ask for positions that getCount
        // has reported.
        return statusItems.get(position);
    }

    @Override
    public View getView(final int position, final View view, final ViewGroup viewGroup)
    {

        // Positions that are negative or past the end fall to the else branch and yield a null
        // view.
        if (statusItems != null && statusItems.size() > position && position > -1)
        {
            return statusItems.get(position).getView(context, position);
        }
        else
        {
            return null;
        }
    }

    public void updateData(List<OverviewStatusItem> items)
    {
        statusItems = new ArrayList<>();
        statusItems = Coalescer.Coalesce(items, statusItems);


        notifyDataSetChanged();
    }

    @Override
    protected void finalize() throws Throwable
    {
        // Drops the Context reference before the superclass finalizer runs.
        context = null;
        super.finalize();
    }
}
