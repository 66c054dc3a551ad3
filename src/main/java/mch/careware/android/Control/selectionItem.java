/*
 * Holds one selectable entry: an ID, a display title and an optional CheckBox;
 * selectionListAdapter shows the title of each entry in a row.
 */
package mch.careware.android.Control;

import android.widget.CheckBox;

public class selectionItem {
	private String selectionTitle;
	private String selectionID;
	private CheckBox selectionCheckBox;

	public void setSelectionTitle(String title) {
		selectionTitle = title;
	}

	public String getSelectionTitle() {
		return selectionTitle;
	}

	public void setSelectionCheckBox(CheckBox newCheckbox) {
		selectionCheckBox = newCheckbox;
	}

	public CheckBox getSelectionCheckBox() {
		return selectionCheckBox;
	}

	public void setSelectionID(String id) {
		selectionID = id;
	}

	public String getSelectionID() {
		return selectionID;
	}

	/**
	 * The CheckBox stays null until setSelectionCheckBox is called.
	 */
	public selectionItem (String ID, String title)  {
		selectionID		= ID;
		selectionTitle 	= title;
	}
	public selectionItem () {
	
	}
}
