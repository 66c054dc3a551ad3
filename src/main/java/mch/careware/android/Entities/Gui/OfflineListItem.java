/*
 * Footer row holding a "go offline" image button, which gets the click listeners registered
 * through setOnClickListener. It ignores the default list click, has list ID -1, and matches any
 * other OfflineListItem.
 */
package mch.careware.android.Entities.Gui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.util.ArrayList;

import mch.careware.android.Gui.Adapter.IDefaultListViewItemClick;
import mch.careware.android.Gui.Adapter.IListViewItem;
import mch.careware.android.R;

public class OfflineListItem implements IListViewItem {
	
	private int position;
	
	/**
	 * Listeners are collected here and attached only when CreateView runs, so they must be added
	 * before the view is created.
	 */
	ArrayList<View.OnClickListener> listeners = new ArrayList<View.OnClickListener>();

	@Override
	public boolean IsSame(View view) {
		return false;
	}

	@Override
	public boolean IsSame(IListViewItem item) {
		// Any two instances count as the same, whatever their position.
		if (item instanceof OfflineListItem) {
			return true;
		}
		return false;
	}

	@Override
	public void setPosition(int i) {
		this.position = i;
	}

	@Override
	public int getPosition() {
		return position;
	}

	/**
	 * Clicks are wired through setOnClickListener instead, so this listener is dropped.
	 */
	@Override
	public void setDefaultListViewClick(IDefaultListViewItemClick listener) {
		
	}

	@Override
	public View CreateView(LayoutInflater aLayoutInflater, ViewGroup viewGroup) {
		View returnView = aLayoutInflater.inflate(R.layout.offlinelistitem, null);
		ImageButton goOfflineButton = (ImageButton)returnView.findViewById(R.id.listFooterOfflineButton);
		// View.setOnClickListener keeps a single listener, so with several registered only the
		// last one added is active on the button.
		for (View.OnClickListener listener : listeners) {
			goOfflineButton.setOnClickListener(listener);
		}
        return returnView;
	}

	@Override
	public long GetListID() {
		return -1;
	}
	
	public void setOnClickListener(View.OnClickListener listener) {
		listeners.add(listener);
	}

}
