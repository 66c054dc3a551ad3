/*
 * Adapts recorded expense items for a list view, with each item building its own row view from its
 * position; updateData replaces the list through Coalescer and notifies the view.
 */
package mch.careware.android.Adapter.ListAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.Classes.RecordedExpenseItem;
import mch.careware.android.Utils.Coalescer;

public class RecordedExpenseAdapter extends BaseAdapter
{

    private List<RecordedExpenseItem> expenseItems;

    @Override
    public long getItemId(final int position)
    {
        return position;
    }

    @Override
    public int getCount()
    {
        return expenseItems != null ? expenseItems.size() : 0;
    }


    public RecordedExpenseAdapter(Context context, List<RecordedExpenseItem> RecordedExpenseItems)
    {
        // The Context is accepted but not kept.
        this.expenseItems = RecordedExpenseItems;
    }

    @Override
    public Object getItem(final int position)
    {
        return expenseItems.get(position);
    }

    @Override
    public View getView(final int position, final View view, final ViewGroup viewGroup)
    {
        // Positions outside 0 to size minus one give a null view.
        if (expenseItems != null && expenseItems.size() > position && position > -1)
        {
            return expenseItems.get(position).getView(position);
        }
        else
        {
            return null;
        }
    }

    public void updateData(List<RecordedExpenseItem> items)
    {
        expenseItems = new ArrayList<>();
        // The field takes what Coalescer.Coalesce returns for the incoming list and a fresh empty
        // list.
        expenseItems = Coalescer.Coalesce(items, expenseItems);


        notifyDataSetChanged();
    }

}
