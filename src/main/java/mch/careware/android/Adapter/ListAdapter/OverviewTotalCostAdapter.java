/*
 * Serves day-total cost rows to a list view and decides whether the shown days can be submitted or
 * recovered, with the status rules delegated to ChartStatusAdapter. Rows of view type
 * frmCost.TYPE_TOTALDAY drive the submit checks and per-date lookups, while canRecover scans every
 * row. updateData rebuilds the list through Coalescer before notifying the view.
 */
package mch.careware.android.Adapter.ListAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mch.careware.android.Adapter.ChartStatusAdapter;
import mch.careware.android.Classes.OverviewTotalCostItem;
import mch.careware.android.Gui.frmCost;
import mch.careware.android.Utils.Coalescer;
import mch.careware.android.Utils.Date.DateTime;

/**
 * Same rules as the total adapter, but for cost items.
 */
public class OverviewTotalCostAdapter extends BaseAdapter
{

    private List<OverviewTotalCostItem> totalitems;

    @Override
    public long getItemId(final int position)
    {
        return position;
    }

    @Override
    public int getCount()
    {
        return totalitems != null ? totalitems.size() : 0;
    }

    public OverviewTotalCostAdapter(Context context, List<OverviewTotalCostItem> OverviewTotalCostItems)
    {
        super();
        this.totalitems = OverviewTotalCostItems;
    }

    @Override
    public Object getItem(final int position)
    {
        return totalitems.get(position);
    }

    @Override
    public View getView(final int position, final View view, final ViewGroup viewGroup)
    {

        // A position outside 0 to size minus one returns null without reaching the item.
        if (totalitems != null && totalitems.size() > position && position > -1)
        {
            // Any exception while the item builds its view is rethrown with its cause kept.
            try
            {
                return totalitems.get(position).getView(position);
            }
            catch (Exception e)
            {
                throw new RuntimeException("Failed to build view for item " + position, e);
            }
        }
        else
        {
            return null;
        }
    }

    public void updateData(List<OverviewTotalCostItem> items)
    {
        totalitems = new ArrayList<>();
        // The field takes what Coalescer.Coalesce returns for the incoming list and a new empty
        // list, then the view is told to refresh.
        totalitems = Coalescer.Coalesce(items, totalitems);

        notifyDataSetChanged();
    }

    private Boolean canDayBeSubmitted(int position, Boolean recovered)
    {
        // Used only by canSubmit, with positions already filtered to day rows.
        return ChartStatusAdapter.canDayBeSubmitted(totalitems.get(position).getChartstatus(), recovered) && totalitems.get(position).getIsEditable();
    }

    public Boolean canDayBeRetrieved(int position)
    {
        return ChartStatusAdapter.canDayBeRetrieved(totalitems.get(position).getChartstatus()) && totalitems.get(position).getIsEditable();
    }

    public Boolean canSubmit(Boolean recovered, Boolean hasConflict)
    {
        // With hasConflict false, one conflicted day row is enough to refuse; with it true,
        // conflicts are ignored and only the second scan decides. For example, two day rows, one
        // conflicted and one submittable, give false when hasConflict is false and true when it is
        // true.
        if (!hasConflict)
        {
            for (int i = 0; i < totalitems.size(); i++)
            {
                if (totalitems.get(i).getViewType() == frmCost.TYPE_TOTALDAY && totalitems.get(i).getHasConflict())
                {
                    return false;
                }
            }
        }

        for (int i = 0; i < totalitems.size(); i++)
        {
            if (totalitems.get(i).getViewType() == frmCost.TYPE_TOTALDAY)
            {
                if (canDayBeSubmitted(i, recovered))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public Boolean canRecover()
    {
        // Any row type may qualify here. The first retrievable editable row returns true, and an
        // empty list returns false.
        for (int i = 0; i < totalitems.size(); i++)
        {
            if (canDayBeRetrieved(i))
            {
                return true;
            }
        }
        return false;
    }


    public Boolean getEditableDay(Date date, Boolean recover, Boolean checkCanBeSubmitted)
    {
        Boolean result = false;
        int indexOfDate = 0;

        // Matching uses Date.equals, so the time part must agree to the millisecond; the last
        // matching day row wins.
        for (int i = 0; i < totalitems.size(); i++)
        {
            if (totalitems.get(i).getViewType() == frmCost.TYPE_TOTALDAY)
            {
                if (totalitems.get(i).getDate().equals(date))
                {
                    result = true;
                    indexOfDate = i;
                }
            }
        }

        if (result)
        {
            // The editable flag is ignored here, so a day may qualify even when canDayBeSubmitted
            // at its position would not.
            if (checkCanBeSubmitted)
            {
                return ChartStatusAdapter.canDayBeSubmitted(totalitems.get(indexOfDate).getChartstatus(), recover);
            }
            else
            {
                return ChartStatusAdapter.canDayBeRetrieved(totalitems.get(indexOfDate).getChartstatus());
            }
        }
        else
        {
            return false;
        }

    }

    public String getEditableDays(Date date, Boolean recover, Boolean checkCanBeSubmitted)
    {
        StringBuilder result = new StringBuilder();
        Date localDate = date;
        // Checks seven days starting at date, each one day after the last via DateTime.AddDays,
        // and joins the results as 1 or 0 with commas, for example "0,1,1,1,1,1,0". A date not
        // found among the day rows contributes 0.
        for (int i = 0; i < 7; i++)
        {
            if (getEditableDay(localDate, recover, checkCanBeSubmitted))
            {
                result.append("1");
            }
            else
            {
                result.append("0");
            }
            if (i < 6)
            {
                result.append(",");
            }
            localDate = DateTime.AddDays(localDate, 1);
        }
        return result.toString();

    }

}
