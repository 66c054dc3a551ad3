/*
 * Serves day-total rows to a list view and answers whether the shown days can be submitted or
 * recovered. Each item builds its own row. The decision methods scan the same list and consider
 * rows whose view type is frmOverview.TYPE_TOTALDAY, except canRecover, which looks at every row.
 * All status rules are delegated to ChartStatusAdapter. updateData keeps the caller's list itself,
 * so later changes to it show up once the adapter is notified.
 */
package mch.careware.android.Adapter.ListAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Date;
import java.util.List;

import mch.careware.android.Adapter.ChartStatusAdapter;
import mch.careware.android.Classes.OverviewTotalItem;
import mch.careware.android.Gui.frmOverview;
import mch.careware.android.Utils.Date.DateTime;

public class OverviewTotalAdapter extends BaseAdapter
{

    private List<OverviewTotalItem> totalitems;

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

    public OverviewTotalAdapter(Context context, List<OverviewTotalItem> OverviewTotalItems)
    {
        super();
        this.totalitems = OverviewTotalItems;
    }

    @Override
    public Object getItem(final int position)
    {
        return totalitems.get(position);
    }

    @Override
    public View getView(final int position, final View view, final ViewGroup viewGroup)
    {
        if (totalitems != null && totalitems.size() > position && position > -1)
        {
            return totalitems.get(position).getView(position);
        }
        else
        {
            return null;
        }
    }

    public void updateData(List<OverviewTotalItem> totalitems)
    {
        // The caller's list is stored as is, with no Coalescer pass; a null list makes getCount
        // return 0, but the decision methods need a non-null list.
        this.totalitems = totalitems;
        notifyDataSetChanged();
    }

    private Boolean canDayBeSubmitted(int position, Boolean recovered)
    {
        // getEditableDay below checks the chart status alone, without this editable flag.
        return ChartStatusAdapter.canDayBeSubmitted(totalitems.get(position).getChartstatus(), recovered) && totalitems.get(position).getIsEditable();
    }

    public Boolean canDayBeRetrieved(int position)
    {
        return ChartStatusAdapter.canDayBeRetrieved(totalitems.get(position).getChartstatus()) && totalitems.get(position).getIsEditable();
    }

    public Boolean canSubmit(Boolean recovered, Boolean hasConflict)
    {
        // When the caller reports no conflict, any day row that still has one blocks submission
        // outright; passing hasConflict true skips this check. Both Boolean arguments are unboxed,
        // so they must not be null.
        if (!hasConflict)
        {
            for (int i = 0; i < totalitems.size(); i++)
            {
                if (totalitems.get(i).getViewType() == frmOverview.TYPE_TOTALDAY && totalitems.get(i).getHasConflict())
                {
                    return false;
                }
            }
        }

        // Otherwise a single day row passing canDayBeSubmitted returns true; no such row,
        // including an empty list, gives false.
        for (int i = 0; i < totalitems.size(); i++)
        {
            if (totalitems.get(i).getViewType() == frmOverview.TYPE_TOTALDAY)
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
        // Unlike canSubmit, every row is tested here regardless of view type.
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

        // Date.equals needs an exact millisecond match, and if several day rows match, the last
        // one is used.
        for (int i = 0; i < totalitems.size(); i++)
        {
            if (totalitems.get(i).getViewType() == frmOverview.TYPE_TOTALDAY)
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
            // Only the chart status decides here; the item's editable flag is not consulted,
            // unlike the position-based checks above.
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
        // Builds a comma-separated mask for seven consecutive days from the given date, one digit
        // per day. For example, if only the first and third days qualify, the result is
        // "1,0,1,0,0,0,0"; no comma follows the seventh entry.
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
