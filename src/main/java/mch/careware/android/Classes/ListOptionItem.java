package mch.careware.android.Classes;

/**
 * An option of a selection list: an id, its title and, where it applies, the team it belongs to.
 */
public class ListOptionItem
{
	private int id;
	private String title;
	private int teamID;

	public ListOptionItem(int id, String title)
	{
		this.id = id;
		this.title = title;
	}

	public ListOptionItem(int id, String title, int teamID)
	{
		this(id, title);
		this.teamID = teamID;
	}

	public int getId()
	{
		return this.id;
	}

	public String getTitle()
	{
		return this.title;
	}

	public int getTeamID()
	{
		return this.teamID;
	}
}
