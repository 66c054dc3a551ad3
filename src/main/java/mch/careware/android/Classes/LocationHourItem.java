package mch.careware.android.Classes;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import mch.careware.android.R;

/**
 * The opening hours of one room (or of the location itself), one time range per line. The id is
 * the room id as text and starts as "", the id of the location-wide group.
 */
public class LocationHourItem
{
	private String id = "";
	private String title;
	private String times;

	public String getId()
	{
		return this.id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getTimes()
	{
		return this.times;
	}

	public void setTimes(String times)
	{
		this.times = times;
	}

	/**
	 * Inflates a new title and content row: the title above, the times below.
	 */
	public View getView(LayoutInflater inflater)
	{
		View itemView = inflater.inflate(R.layout.careinfosubitem, null);

		((TextView) itemView.findViewById(R.id.Title)).setText(this.title);
		((TextView) itemView.findViewById(R.id.Content)).setText(this.times);

		return itemView;
	}
}
