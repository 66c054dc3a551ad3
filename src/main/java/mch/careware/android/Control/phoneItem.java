package mch.careware.android.Control;

/**
 * One phone number to choose from: the number, its title (the kind of number or whose it is)
 * and an optional subtitle.
 */
public class phoneItem {
	private String title;
	private String number;
	private String subTitle;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}
}
