package mch.careware.android.Classes;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import mch.careware.android.R;

/**
 * One extra information value of a location, with its title.
 */
public class LocationExtraInfoItem
{
	private String title;
	private String content;

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	/**
	 * Inflates a new title and content row.
	 */
	public View getView(LayoutInflater inflater)
	{
		View itemView = inflater.inflate(R.layout.careinfosubitem, null);

		((TextView) itemView.findViewById(R.id.Title)).setText(this.title);
		((TextView) itemView.findViewById(R.id.Content)).setText(this.content);

		return itemView;
	}
}
