/*
 * Contract for a row that builds its own view, supplies an id, judges whether a recycled view
 * matches it, and stores its list position.
 */
package mch.careware.android.Gui.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface IListViewItem {

    View CreateView(LayoutInflater inflator, ViewGroup viewGroup);

    long GetListID();

    boolean IsSame(IListViewItem other);

    boolean IsSame(View convertView);

    void setDefaultListViewClick(IDefaultListViewItemClick listener);

    int getPosition();

    void setPosition(int position);
}
