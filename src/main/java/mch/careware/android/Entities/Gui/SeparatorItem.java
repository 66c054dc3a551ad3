/*
 * Row that is not clickable and shows a header text between groups of list items. It never matches
 * another item and reports list ID -1.
 */
package mch.careware.android.Entities.Gui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mch.careware.android.Gui.Adapter.IDefaultListViewItemClick;
import mch.careware.android.Gui.Adapter.IListViewItem;
import mch.careware.android.R;

public class SeparatorItem implements IListViewItem {
	
    private String text;
    
    private int position;
    
    /**
     * Leaves text null until setText is called, unlike the String constructor, which goes through
     * setText.
     */
    public SeparatorItem(){
    	
    }

    public SeparatorItem(String text){
        this.setText(text);
    }

    public String getText() {
        return text;
    }

	public void setText(String text) {
		// A null argument is stored as an empty string.
		this.text = (text == null) ? "" : text;
	}
	
	@Override
	public boolean IsSame(View view) {
		return false;
	}

	@Override
	public boolean IsSame(IListViewItem item) {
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

	@Override
	public void setDefaultListViewClick(IDefaultListViewItemClick listener) {
		
	}

	@Override
	public View CreateView(LayoutInflater aLayoutInflater, ViewGroup viewGroup) {
		// Inflated without a parent, so viewGroup is not used.
		View returnView = aLayoutInflater.inflate(R.layout.clientitemseparator, null);
		TextView tv = (TextView)returnView.findViewById(R.id.seperatorText);
		tv.setText(this.text);
        return returnView;
	}

	@Override
	public long GetListID() {		
		// -1 is also used by OfflineListItem, so this ID does not identify a single row.
		return -1;
	}
	
}
