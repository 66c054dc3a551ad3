/*
 * Builds a seven-day agenda view from a list of employee rosters. For each day from the start
 * date, it checks every roster. It adds the roster's calendar view to that day's holder when the
 * roster starts or ends within the day. A roster spanning several days can therefore appear in
 * more than one column.
 */
package mch.careware.android.Classes;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mch.careware.android.R;
import mch.careware.android.Utils.Date.DateTime;

public class ScheduleWeekView
{
	private List<EmployeeRoster> rosters = new ArrayList<EmployeeRoster>();
	
	/**
	 * Holds the view ids for day offsets 0 to 6, indexed by the day counter in getView.
	 */
	private int[] days = {
			R.id.day1Holder,
			R.id.day2Holder,
			R.id.day3Holder,
			R.id.day4Holder,
			R.id.day5Holder,
			R.id.day6Holder,
			R.id.day7Holder
	};
	
	public View getView(Context context, Date startDate)
	{
		View result = View.inflate(context, R.layout.agendaweekview, null);
		
		// The field starts as an empty list, so it can only be null through setRosters. In that
		// case the bare layout is returned with no rosters added.
		if(rosters==null)
			return result;
		
		for(int i = 0; i<7; i++)
		{	
			// Take a roster from 22:00 on day 0 to 06:00 on day 1. It starts within day 0 and ends
			// within day 1, so it is added to both holders. The start test includes the day's
			// beginning and excludes the next day's beginning. The end test does the reverse, so a
			// roster ending exactly at midnight lands on the earlier day. A day that a roster
			// covers entirely, without starting or ending on it, shows nothing for that roster.
			DateTime currDay = DateTime.AddDays(startDate, i);
			
			for(int n = 0; n<rosters.size(); n++)
			{
				EmployeeRoster roster = rosters.get(n);
				
				// Show rosters that start or end within the current day
				if((!roster.getStart().before(currDay) && roster.getStart().before(DateTime.AddDay(currDay)))
					|| (roster.getEnd().after(currDay) && !roster.getEnd().after(DateTime.AddDay(currDay))))
				{
					RelativeLayout currentRow = (RelativeLayout) result.findViewById(days[i]);
					
					currentRow.addView(roster.getCalendarView(context, currDay), roster.getLayoutParams(context, currDay));
				}
			}			
		}
		
		return result;
	}

	public List<EmployeeRoster> getRosters() {
		return rosters;
	}

	public void setRosters(List<EmployeeRoster> rosters) {
		this.rosters = rosters;
	}
}
