/*
 * Supplies the items DefaultListViewAdapter copies in on each refresh.
 */
package mch.careware.android.Gui.Adapter;

import java.util.ArrayList;

public interface IListViewCollectionContainer {

    ArrayList<IListViewItem> GetListViewCollection();
}
