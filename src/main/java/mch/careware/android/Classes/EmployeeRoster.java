/*
 * Holds one roster entry (a shift, standby, sickness, vacation, break or a period divider) and
 * turns it into Android views. The string code given to setType is mapped once to an int kind, and
 * every view builder switches on that kind to pick colors, labels and layout. getCalendarView
 * supplies a colored block, while getLayoutParams and getPeriodLayoutParams size and offset that
 * block inside one day column, clipping the entry to the day passed in. getScheduleView builds a
 * list row instead, and createFromJSON fills an entry from a server JSON object.
 */
package mch.careware.android.Classes;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;

import mch.careware.android.R;
import mch.careware.android.Utils.ColorHelper;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.Date.PeriodUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONObject;

public class EmployeeRoster {

	/**
	 * Int kinds derived from the string code in setType; the view builders switch on these, so a
	 * new code needs a branch in setType and a case in each switch.
	 */
	public static final int TYPE_ACTIVE = 1;
	public static final int TYPE_STANDBY = 2;
	public static final int TYPE_SICK = 3;
	public static final int TYPE_VACATION = 4;
	public static final int TYPE_DIVIDER = 5;
	public static final int TYPE_PAUZE = 6;
	
	public static final int ColorStandby = R.color.schedule_standby;
	public static final int ColorSick = R.color.schedule_ill;
	public static final int ColorPause = R.color.schedule_pause;
	public static final int ColorVacation = R.color.schedule_vacation;
	public static final int ColorActive = R.color.schedule_work;
	
	private String type;
	private String mnemonic;
	private String description;
	private Date start;
	private Date end;
	private int teamID;
	private int rowNum;
	/**
	 * Kind derived by setType; it stays 0 when no code was set or the code is unknown, and 0
	 * matches no case, so such entries get no color and no type label.
	 */
	private int iType;
	
	public int getTeamID() {
		return teamID;
	}

	public void setTeamID(int teamID) {
		this.teamID = teamID;
	}

	public String getType() {
		return type;
	}
	
	/**
	 * Maps the codes W, C, H, I, DIV and P to their kinds; an unrecognized code leaves the
	 * previous kind in place, and a null code throws from equals.
	 */
	public void setType(String type) {
		this.type = type;
		
		if (this.type.equals("W")) {
			iType = TYPE_ACTIVE;
		} else if (this.type.equals("C")) {
			iType = TYPE_STANDBY;
		} else if (this.type.equals("H")) {
			iType = TYPE_VACATION;
		} else if (this.type.equals("I")) {
			iType = TYPE_SICK;
		} else if (this.type.equals("DIV")) {
			iType = TYPE_DIVIDER;
		} else if (this.type.equals("P")) {
			iType = TYPE_PAUZE;
		}
		
	}
	
	public String getMnemonic() {
		return mnemonic;
	}
	
	public void setMnemonic(String mnemonic) {
		this.mnemonic = mnemonic;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getStart() {
		return start;
	}
	
	public void setStart(Date start) {
		this.start = start;
	}
	
	public Date getEnd() {
		return end;
	}
	
	public void setEnd(Date end) {
		this.end = end;
	}
	
	/**
	 * Returns an empty layout whose only content is the background color of the kind; dividers and
	 * unknown kinds come back with no color set. Position and height come from one of the
	 * layout-param methods.
	 */
	public View getCalendarView(Context context, Date currentDay) {
		 
		RelativeLayout rLayout = new RelativeLayout(context);
		
		switch (iType)
		{
		case TYPE_STANDBY:
			rLayout.setBackgroundColor(ColorHelper.getColor(context, ColorStandby));
			break;
		case TYPE_ACTIVE:
			rLayout.setBackgroundColor(ColorHelper.getColor(context, ColorActive));
			break;
		case TYPE_SICK:
			rLayout.setBackgroundColor(ColorHelper.getColor(context, ColorSick));
			break;
		case TYPE_VACATION:
			rLayout.setBackgroundColor(ColorHelper.getColor(context, ColorVacation));
			break;
		case TYPE_PAUZE:
			rLayout.setBackgroundColor(ColorHelper.getColor(context, ColorPause));
			break;
		}
		
		return rLayout;
	}
	
	public RelativeLayout.LayoutParams getLayoutParams (Context context, Date currentDay) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		
		// Clips the entry to the day: the end is the earlier of the entry end and the next day,
		// the start is the later of the entry start and currentDay, and the height is the minutes
		// between them.
		int durationMinutes = DateTime.getMinuteDifferenceAsInt((DateTime.AddDay(currentDay).before(this.end) ? DateTime.AddDay(currentDay) : this.end), (this.start.before(currentDay) ? currentDay : this.start));
		// The top offset is the minutes from DateTime.getDate of the clipped start to the clipped
		// start itself.
		int startMinutes = DateTime.getMinuteDifferenceAsInt((this.start.before(currentDay) ? currentDay : this.start), DateTime.getDate(!this.start.before(currentDay) ? this.start: currentDay));
	
		
		// One minute becomes a third of a dp; for example 90 minutes at density 2.0 gives 90 *
		// 0.33333334 * 2, which truncates to 60 pixels.
		durationMinutes = (int) (durationMinutes * 0.33333334f * metrics.density);
		startMinutes = (int) (startMinutes * 0.33333334f * metrics.density);
		
			
		RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(
			    RelativeLayout.LayoutParams.MATCH_PARENT, durationMinutes);
		
		// Height and top margin travel together by copying through MarginLayoutParams and back
		// into RelativeLayout params.
		ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(relParams);
		marginParams.setMargins(0, startMinutes, 0, 0);
		
		return new RelativeLayout.LayoutParams(marginParams);
	}
	
	/**
	 * Week-grid variant of getLayoutParams with a coarser scale of one dp per half hour; here the
	 * end is not clipped to the next day.
	 */
	public RelativeLayout.LayoutParams getPeriodLayoutParams(Context context, Date currentDay) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		

		int durationMinutes = DateTime.getMinuteDifferenceAsInt(this.end, (this.start.before(currentDay) ? currentDay : this.start));
		int startMinutes = DateTime.getMinuteDifferenceAsInt((this.start.before(currentDay) ? currentDay : this.start), DateTime.getDate(!this.start.before(currentDay) ? this.start: currentDay));
		
		// Integer division runs before the density multiply, so only whole half hours count: 75
		// minutes gives 2, and at density 1.5 that is 3 pixels; anything under 30 minutes gives 0.
		durationMinutes = (int) (durationMinutes / 30 * metrics.density);
		// Keeps short or reversed entries visible as a one-pixel line instead of a zero or
		// negative height.
		if (durationMinutes <= 0) {
			durationMinutes = 1;
		}

		// The offset truncates to half hours the same way; 100 minutes gives 3 steps before the
		// density multiply.
		startMinutes = (int) (startMinutes / 30 * metrics.density);
			
		RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(
			    RelativeLayout.LayoutParams.MATCH_PARENT, durationMinutes);
		
		ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(relParams);
		marginParams.setMargins(0, startMinutes, 0, 0);
		
		
		return new RelativeLayout.LayoutParams(marginParams);
	}
	
	/**
	 * Builds a list row: dividers inflate the separator layout with a period title, and every
	 * other kind inflates a roster row with date, times, description and type label. A new view is
	 * inflated on every call.
	 */
	public View getScheduleView(Context context, int tag) {

		View view;
		if (iType != TYPE_DIVIDER) {
			view = LayoutInflater.from(context).inflate(R.layout.employeerosteritem, null);
			
			// Odd row numbers get a light blue background to stripe the list; a negative odd
			// number yields -1 here and stays untinted.
			if (rowNum % 2 == 1) {
				view.findViewById(R.id.itemBackground).setBackgroundColor(ColorHelper.getColor(context, R.color.supportive_light_blue));
			}
			
			TextView scheduleDate = (TextView)view.findViewById(R.id.scheduleDate);
			scheduleDate.setText(DateTime.FormatScheduleDate(start));
			
			TextView scheduleType = (TextView)view.findViewById(R.id.scheduleTypeText);
			
			TextView scheduleTimes = (TextView)view.findViewById(R.id.scheduleTimes);
			scheduleTimes.setText(DateTime.FormatTime(start) + " - " + DateTime.FormatTime(end));
			
			TextView scheduleDescription = (TextView)view.findViewById(R.id.scheduleDescription);
			// A blank description hides the line rather than showing the label alone.
			if (StringUtils.IsNullOrWhiteSpace(this.description)) {
				scheduleDescription.setVisibility(View.GONE);
			} else {
				scheduleDescription.setText(context.getResources().getString(R.string.schedule_description) +" "+ this.description);
			}
			
			View scheduleColor = view.findViewById(R.id.scheduleType);
			
			String mnemonic = "";
			
			switch (iType)
			{
			case TYPE_STANDBY:
				scheduleColor.setBackgroundColor(ColorHelper.getColor(context, ColorStandby));
				mnemonic = context.getResources().getString(R.string.schedule_type_standby);
				break;
			case TYPE_ACTIVE:
				scheduleColor.setBackgroundColor(ColorHelper.getColor(context, ColorActive));
				mnemonic = context.getResources().getString(R.string.schedule_type_scheduled);
				break;
			case TYPE_SICK:
				scheduleColor.setBackgroundColor(ColorHelper.getColor(context, ColorSick));
				mnemonic = context.getResources().getString(R.string.schedule_type_ill);
				break;
			case TYPE_VACATION:
				scheduleColor.setBackgroundColor(ColorHelper.getColor(context, ColorVacation));
				mnemonic = context.getResources().getString(R.string.schedule_type_vacation);
				break;
			case TYPE_PAUZE:
				scheduleColor.setBackgroundColor(ColorHelper.getColor(context, ColorPause));
				mnemonic = context.getResources().getString(R.string.schedule_type_break);
				break;
			}
			
			// A server mnemonic goes before the localized type label, so mnemonic D on a standby
			// entry shows "D | " plus the standby string; for an unknown kind the label is empty
			// and only "D | " remains.
			if (!StringUtils.IsNullOrWhiteSpace(this.mnemonic)) {
				mnemonic = this.mnemonic + " | " + mnemonic; 
			}
			
			scheduleType.setText(mnemonic);
			
		} else {
			view = LayoutInflater.from(context).inflate(R.layout.dayitemseperator, null);
			TextView seperatorText = (TextView)view.findViewById(R.id.seperatorText);
			
			// The title format gets three values derived from start: the period week number, the
			// year week number and the period title.
			String sStartWeekTitle = String.format(context.getResources().getString(R.string.overview_period_title), PeriodUtils.DateUtils.GetPeriodWeekNumber(start),  PeriodUtils.DateUtils.GetYearWeekNumber(start),  PeriodUtils.DateUtils.GetPeriodTitle(context, start));			
			seperatorText.setText(sStartWeekTitle);	
		}
		

		
		return view;
	}
	
	public int getRowNum() {
		return rowNum;
	}

	public void setRowNum(int rowNum) {
		this.rowNum = rowNum;
	}
	
	/**
	 * Reads Type, Mnemonic, TeamID, Start and End as required fields and Description as optional.
	 */
	public static EmployeeRoster createFromJSON (JSONObject result) {
		
		EmployeeRoster item = null;
		
		try {
			item = new EmployeeRoster();
			item.setType(result.getString("Type"));
			item.setMnemonic(result.getString("Mnemonic"));
			item.setTeamID(result.getInt("TeamID"));
			
			item.setStart(DateTime.ParseDateTime(result.getString("Start")));
			item.setEnd(DateTime.ParseDateTime(result.getString("End")));
			
			// Description is copied only when JSONUtils.optString yields a non-null value for it.
			if (JSONUtils.optString(result, "Description") != null) {
				item.setDescription(result.getString("Description"));
			}
			
		} catch (Exception ex) {
			
		}
		
		// Any failure is swallowed, so the returned entry is never null but may hold only the
		// fields set before the failure; a missing Type also leaves the kind at 0.
		return item;
	}
	
}
