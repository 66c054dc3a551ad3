package mch.careware.android.Control;

/**
 * One e-mail address to choose from, with its title. The address is set through setNumber, the
 * setter name it shares with phoneItem.
 */
public class EmailItem {
	private String title;
	private String address;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAddress() {
		return address;
	}

	public void setNumber(String address) {
		this.address = address;
	}
}
