package mch.careware.android.Classes;

/**
 * Title and content pair shown under a care info item. Both fields start null.
 */
public class CareInfoSubItem {

	private String Title;
	private String Content;

	/**
	 * @param Title
	 *            the Title to set
	 */
	public void setTitle(String Title) {
		this.Title = Title;
	}

	/**
	 * @return the Title
	 */
	public String getTitle() {
		return Title;
	}

	/**
	 * @param Content
	 *            the Content to set
	 */
	public void setContent(String Content) {
		this.Content = Content;
	}

	/**
	 * @return the Content
	 */
	public String getContent() {
		return Content;
	}
}
