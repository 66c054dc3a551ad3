/*
 * Feeds a list view from one of two item lists, correction items or correction cost items, and
 * lets each item build its own row view. The constructor chosen decides which list starts out set.
 * getCount, getItem and getView all check conflictitems first and fall back to conflictcostitems,
 * so once conflictitems is non-null the cost list is not shown. The update methods replace the
 * matching list and call notifyDataSetChanged so the view redraws.
 */
package mch.careware.android.Adapter.ListAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.Classes.OverviewCorrectionCostItem;
import mch.careware.android.Classes.OverviewCorrectionItem;
import mch.careware.android.Utils.Coalescer;

public class OverviewConflictAdapter extends BaseAdapter
{

    private List<OverviewCorrectionItem> conflictitems;
    private List<OverviewCorrectionCostItem> conflictcostitems;

    @Override
    public long getItemId(final int position)
    {
        return position;
    }

    @Override
    public int getCount()
    {
        if (conflictitems != null)
        {
            return conflictitems.size();
        }
        else if (conflictcostitems != null)
        {
            return conflictcostitems.size();
        }
        else
        {
            return 0;
        }
    }


    /**
     * The two constructors differ only by argument order; neither keeps the Context.
     */
    public OverviewConflictAdapter(Context context, List<OverviewCorrectionItem> OverviewCorrectionItems)
    {
        this.conflictitems = OverviewCorrectionItems;
    }

    public OverviewConflictAdapter(List<OverviewCorrectionCostItem> conflictcostitems, Context context)
    {
        this.conflictcostitems = conflictcostitems;
    }

    @Override
    public Object getItem(final int position)
    {
        if (conflictitems != null)
        {
            return conflictitems.get(position);
        }
        else if (conflictcostitems != null)
        {
            return conflictcostitems.get(position);
        }
        else
        {
            return null;
        }

    }

    @Override
    public View getView(final int position, final View view, final ViewGroup viewGroup)
    {
        if (conflictitems != null)
        {
            // A position outside 0 to size minus one gives a null view rather than an index
            // exception.
            if (conflictitems != null && conflictitems.size() > position && position > -1)
            {
                return conflictitems.get(position).getView(position);
            }
            else
            {
                return null;
            }

        }
        else if (conflictcostitems != null)
        {
            if (conflictcostitems != null && conflictcostitems.size() > position && position > -1)
            {
                return conflictcostitems.get(position).getView(position);
            }
            else
            {
                return null;
            }

        }
        else
        {
            return null;
        }


    }

    public void updateData(List<OverviewCorrectionItem> items)
    {
        conflictitems = new ArrayList<>();
        // The field takes whatever Coalescer.Coalesce returns for the incoming list and a fresh
        // empty list; the cost list is left untouched.
        conflictitems = Coalescer.Coalesce(items, conflictitems);
        notifyDataSetChanged();
    }

    public void updateDataCost(List<OverviewCorrectionCostItem> items)
    {
        conflictcostitems = new ArrayList<>();
        // If conflictitems is already non-null, this update is stored but not shown, because every
        // read checks conflictitems first.
        conflictcostitems = Coalescer.Coalesce(items, conflictcostitems);
        notifyDataSetChanged();
    }

}
