/*
 * Callback given a clicked list row's view and its position.
 */
package mch.careware.android.Gui.Adapter;

import android.view.View;

public interface IDefaultListViewItemClick {

    void OnDefaultListViewItemClick(View v, int position);
}
