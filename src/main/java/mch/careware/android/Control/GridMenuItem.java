package mch.careware.android.Control;

/**
 * One tile of the main menu grid: the menu option it opens, its picture and its title, either
 * as a string resource id (when above 0) or as plain text.
 */
public class GridMenuItem {
	private int option;
	private int picture;
	private int title;
	private String stringTitle;

	public int getOption() {
		return option;
	}

	public int getPicture() {
		return picture;
	}

	public int getTitle() {
		return title;
	}

	public String getStringTitle() {
		return stringTitle;
	}
}
