/*
 * Provides the placeholder row for a list with no results. The constructor flag chooses location
 * wording; otherwise the layout's own text stays. The row has list ID -1, matches no item or view,
 * and ignores any click listener given to it.
 */
package mch.careware.android.Entities.Gui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mch.careware.android.Gui.Adapter.IDefaultListViewItemClick;
import mch.careware.android.Gui.Adapter.IListViewItem;
import mch.careware.android.R;

public class EmptyResultItem
  implements IListViewItem
{
  private int position;
  private boolean IsLocation;
  public EmptyResultItem(boolean argIsLocation)
  {
    IsLocation = argIsLocation;
  }

  @Override
  public View CreateView(LayoutInflater layoutInflater, ViewGroup parent)
  {
    View lExtraResult;
    // Inflates a new view on each call, not attached to parent.
    lExtraResult = layoutInflater.inflate(R.layout.emptylistitem, null);

    // Only the location case replaces the text, using the string from the inflater's Context.
    if (IsLocation)
    {
      ((TextView) lExtraResult.findViewById(R.id.emptListItemText)).setText(layoutInflater.getContext().getString(R.string.emptylist_result_location));
    }

    return lExtraResult;
  }

  @Override
  public void setPosition(int position)
  {
    this.position = position;
  }

  @Override
  public int getPosition()
  {
    return position;
  }

  @Override
  public long GetListID()
  {
    return -1;
  }

  @Override
  public boolean IsSame(View convertView)
  {
    return false;
  }

  @Override
  public boolean IsSame(IListViewItem compareItem)
  {
    return false;
  }

  @Override
  public void setDefaultListViewClick(IDefaultListViewItemClick listener)
  {
  }
}
