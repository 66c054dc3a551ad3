/*
 * Lays out a seven-day grid of roster blocks starting at startDate and caches the inflated view.
 * getView builds the grid once, drawing each EmployeeRoster as a colored block in the column of
 * every day its start or end falls within. Both setters discard the cache, so the next getView
 * rebuilds it; startDate must be set before getView.
 */
package mch.careware.android.Classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mch.careware.android.R;
import mch.careware.android.Utils.Date.DateTime;

public class EmployeeRosterPeriodItem  {
	
	/**
	 * Both id arrays are indexed by day offset 0 to 6 and must stay in step with the loop bound of
	 * 7.
	 */
	private static int[] daysTitle   ={R.id.day1Number, R.id.day2Number, R.id.day3Number, R.id.day4Number, R.id.day5Number, R.id.day6Number, R.id.day7Number};
	private static int[] days   ={R.id.day1RosterHolder, R.id.day2RosterHolder, R.id.day3RosterHolder, R.id.day4RosterHolder, R.id.day5RosterHolder, R.id.day6RosterHolder, R.id.day7RosterHolder};
	
	private List<EmployeeRoster> rosters = new ArrayList<EmployeeRoster>();
	private View view;
	private Date startDate;
	
	public View getView(Context context) {
		
		if (view==null) {
		
			view = LayoutInflater.from(context).inflate(R.layout.employeerosterperioditem, null);
			
			for (int i=0;i<7;i++) {
				
				DateTime currentDay = DateTime.AddDays(startDate,i); 
				
				TextView tv = (TextView)view.findViewById(daysTitle[i]);
				tv.setText(DateTime.FormatDateDayLeadingZero((currentDay)));
       
				for (int j =0; j< rosters.size(); j++) {
					
					EmployeeRoster item = rosters.get(j);
					
					// An entry is drawn when its start or end lies strictly between currentDay and
					// the next day; a start or end exactly on a day boundary does not count for
					// that day.
					if ((item.getStart().after(currentDay) && item.getStart().before(DateTime.AddDay(currentDay))) || (item.getEnd().after(currentDay) && item.getEnd().before(DateTime.AddDay(currentDay)))) {
						
						RelativeLayout calv = (RelativeLayout) view.findViewById(days[i]);
						calv.addView(item.getCalendarView(context, currentDay), item.getPeriodLayoutParams(context, currentDay));
					}
				}
				
			}
		}
		
		return view;
		
	}

	/**
	 * Returns the live list; changing it in place does not clear the cached view, so call
	 * setRosters to rebuild.
	 */
	public List<EmployeeRoster> getRosters() {
		return rosters;
	}

	public void setRosters(List<EmployeeRoster> rosters) {
		this.rosters = rosters;
		view = null;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
		view = null;
	}
}
