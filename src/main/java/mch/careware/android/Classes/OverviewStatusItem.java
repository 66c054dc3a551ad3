/*
 * Models one row of a status overview list, where viewType chooses what getView inflates: 1 is a
 * period header, 2 a week header with day names, and 3 a week row with seven dates and status
 * icons. Type 0 or any other value yields null. A week row treats startDate as day 0 and reads
 * seven day codes from statuses, index n for startDate plus n days. The same codes drive
 * canSubmit, canRecover and getEditableDays, which each scan days 0 to 6. The week number and the
 * period title are derived from startDate, and the icons and period text are computed once and
 * then kept.
 */
package mch.careware.android.Classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mch.careware.android.R;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.Date.PeriodUtils;

public class OverviewStatusItem {

	private String week;
	/**
	 * Null until the first period-header render builds and caches the title; a non-null value is
	 * reused as is.
	 */
	String period;
	private Date startDate;
	private List<String> statuses;
	/**
	 * Lazily filled icon cache parallel to statuses; setStatuses does not clear it, so icons
	 * resolved earlier stay in use after new statuses are set.
	 */
	private List<Integer> statusImages;
	private int viewType;
	/**
	 * 1 shows the messageap icon under the week number and 2 the message_new icon; other values
	 * show none.
	 */
	private int messageStatus;
	private int internalPosition;

	/**
	 * Starts with an empty week, no cached period and empty lists; startDate stays null until set,
	 * and the header and week rows read it, so call setStartDate first.
	 */
	public OverviewStatusItem() {
	    this.week = "";
	    this.period = null;
	    this.statuses = new ArrayList<String>();
	    this.statusImages = new ArrayList<Integer>();
	}

	protected void finalize() throws Throwable {
	    super.finalize();
	}

	public void setWeek(final String week) {
	    this.week = week;
	}

	public String getWeek() {
	    return this.week;
	}

	public void setStartDate(final Date startDate) {
	    this.startDate = startDate;
	    // Overwrites any value from setWeek with the period week number of the new date, so the
	    // later of the two calls decides the shown number.
	    this.week = Integer.toString(PeriodUtils.DateUtils.GetPeriodWeekNumber(startDate));
	}

	public Date getStartDate() {
	    return this.startDate;
	}

	/**
	 * Codes are matched case-insensitively, and "gn" and "nr" use the status_nr image. Any unlisted code
	 * returns 0, which leaves that day without an icon.
	 */
	private int getImage(final String status) {
	    int image = 0;
	    // Lowercasing with an English locale makes "I" match "i" even when the device locale has
	    // different casing rules.
	    if (status.toLowerCase(Locale.ENGLISH).equals("g")) {
	        image = R.drawable.status_g;
	    }
	    else if (status.toLowerCase(Locale.ENGLISH).equals("i")) {
	        image = R.drawable.status_i;
	    }
	    else if (status.toLowerCase(Locale.ENGLISH).equals("ni")) {
	        image = R.drawable.status_ni;
	    }
	    else if (status.toLowerCase(Locale.ENGLISH).equals("gn")) {
	        image = R.drawable.status_nr;
	    }
	    else if (status.toLowerCase(Locale.ENGLISH).equals("nr")) {
	        image = R.drawable.status_nr;
	    }
	    else if (status.toLowerCase(Locale.ENGLISH).equals("v")) {
	        image = R.drawable.status_v;
	    }
	    else if (status.toLowerCase(Locale.ENGLISH).equals("a")) {
	        image = R.drawable.status_a;
	    }
	    return image;
	}

	/**
	 * position is used only by the period header, where any value above 0 shows the filler.
	 */
	public View getView(final Context context, final int position) {
	    final LayoutInflater inflater = LayoutInflater.from(context);
	    View row = null;
	    switch (this.viewType) {
	        default: {
	            return null;
	        }
	        case 3: {
	            row = inflater.inflate(R.layout.overviewstatusitem, null);
	            final TextView weekNumberText = (TextView)row.findViewById(R.id.statusWeekNumber);
	            // Clears any bottom drawable first, so only the message icon chosen below, if any,
	            // is shown.
	            weekNumberText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	            weekNumberText.setText(this.week);
	            switch (this.messageStatus) {
	                case 1: {
	                    weekNumberText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.messageap);
	                    break;
	                }
	                case 2: {
	                    weekNumberText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.message_new);
	                    break;
	                }
	            }
	            // Any exception while filling the days, for example from fewer than seven
	            // statuses, is caught and the row is returned with whatever was set before it;
	            // statusImages can then hold fewer than seven entries and, being non-empty, is not
	            // rebuilt.
	            try {
	                final TextView day0Text = (TextView)row.findViewById(R.id.overviewStatusDay0Text);
	                final TextView day1Text = (TextView)row.findViewById(R.id.overviewStatusDay1Text);
	                final TextView day2Text = (TextView)row.findViewById(R.id.overviewStatusDay2Text);
	                final TextView day3Text = (TextView)row.findViewById(R.id.overviewStatusDay3Text);
	                final TextView day4Text = (TextView)row.findViewById(R.id.overviewStatusDay4Text);
	                final TextView day5Text = (TextView)row.findViewById(R.id.overviewStatusDay5Text);
	                final TextView day6Text = (TextView)row.findViewById(R.id.overviewStatusDay6Text);
	                // Column n shows startDate plus n days, matching statuses index n and
	                // statusImages index n.
	                day0Text.setText(DateTime.FormatDayOfMonth(this.startDate));
	                day1Text.setText(DateTime.FormatDayOfMonth(DateTime.AddDays(this.startDate, 1)));
	                day2Text.setText(DateTime.FormatDayOfMonth(DateTime.AddDays(this.startDate, 2)));
	                day3Text.setText(DateTime.FormatDayOfMonth(DateTime.AddDays(this.startDate, 3)));
	                day4Text.setText(DateTime.FormatDayOfMonth(DateTime.AddDays(this.startDate, 4)));
	                day5Text.setText(DateTime.FormatDayOfMonth(DateTime.AddDays(this.startDate, 5)));
	                day6Text.setText(DateTime.FormatDayOfMonth(DateTime.AddDays(this.startDate, 6)));
	                // status icons are resolved once and cached
	                if (this.statusImages.size() == 0) {
	                    this.statusImages.add(this.getImage(this.statuses.get(0)));
	                    this.statusImages.add(this.getImage(this.statuses.get(1)));
	                    this.statusImages.add(this.getImage(this.statuses.get(2)));
	                    this.statusImages.add(this.getImage(this.statuses.get(3)));
	                    this.statusImages.add(this.getImage(this.statuses.get(4)));
	                    this.statusImages.add(this.getImage(this.statuses.get(5)));
	                    this.statusImages.add(this.getImage(this.statuses.get(6)));
	                }
	                day0Text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, this.statusImages.get(0));
	                day1Text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, this.statusImages.get(1));
	                day2Text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, this.statusImages.get(2));
	                day3Text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, this.statusImages.get(3));
	                day4Text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, this.statusImages.get(4));
	                day5Text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, this.statusImages.get(5));
	                day6Text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, this.statusImages.get(6));
	            }
	            catch (Exception ex) {}
	            if (this.internalPosition % 2 == 1) {
	                return row;
	            }
	            return row;
	        }
	        case 1: {
	            row = inflater.inflate(R.layout.overviewtotalperiodheader, null);
	            final TextView periodText = (TextView)row.findViewById(R.id.periodTextHeader);
	            if (this.period == null) {
	                // Built only when period is null, from the period title and the year of
	                // startDate, then cached, so later renders reuse this text even if startDate
	                // changes.
	                this.period = String.format(context.getResources().getString(R.string.overview_periodstatus_title), PeriodUtils.DateUtils.GetPeriodTitle(context, this.startDate), Integer.toString(DateTime.getYear(this.startDate)));
	            }
	            periodText.setText(this.period);
	            // Only headers after the first (position above 0) show the filler.
	            if (position > 0) {
	                row.findViewById(R.id.filler).setVisibility(View.VISIBLE);
	                return row;
	            }
	            return row;
	        }
	        case 2: {
	            row = inflater.inflate(R.layout.overviewstatusweekheader, null);
	            // Day names are written only when startDate falls on a Sunday; for any other start
	            // the labels already in the overviewstatusweekheader layout are kept.
	            if (DateTime.getDayOfWeek(this.startDate) == PeriodUtils.DayOfWeek.Sunday) {
	                final TextView day0Text = (TextView)row.findViewById(R.id.overviewStatusDay0Text);
	                final TextView day1Text = (TextView)row.findViewById(R.id.overviewStatusDay1Text);
	                final TextView day2Text = (TextView)row.findViewById(R.id.overviewStatusDay2Text);
	                final TextView day3Text = (TextView)row.findViewById(R.id.overviewStatusDay3Text);
	                final TextView day4Text = (TextView)row.findViewById(R.id.overviewStatusDay4Text);
	                final TextView day5Text = (TextView)row.findViewById(R.id.overviewStatusDay5Text);
	                final TextView day6Text = (TextView)row.findViewById(R.id.overviewStatusDay6Text);
	                day0Text.setText(context.getResources().getString(R.string.week_sun));
	                day1Text.setText(context.getResources().getString(R.string.week_mon));
	                day2Text.setText(context.getResources().getString(R.string.week_tue));
	                day3Text.setText(context.getResources().getString(R.string.week_wed));
	                day4Text.setText(context.getResources().getString(R.string.week_thu));
	                day5Text.setText(context.getResources().getString(R.string.week_fri));
	                day6Text.setText(context.getResources().getString(R.string.week_sat));
	                return row;
	            }
	            return row;
	        }
	        // View type 0, like unknown types via the default branch, produces no row.
	        case 0: {
	            return null;
	        }
	    }
	}

	public int getViewType() {
	    return this.viewType;
	}

	public void setViewType(final int viewType) {
	    this.viewType = viewType;
	}

	/**
	 * The list must hold at least seven codes, because the week row and the permission checks read
	 * indices 0 to 6.
	 */
	public void setStatuses(final List<String> statuses) {
	    this.statuses = statuses;
	}

	public List<String> getStatuses() {
	    return this.statuses;
	}

	/**
	 * day is an index from 0 to 6. "NI" can always be submitted, while "NR" and "GN" can be
	 * submitted only when allowEmptyDays is true. The comparison is exact, so lowercase codes never match. allowEmptyDays
	 * must not be null for NR or GN, because it is unboxed there.
	 */
	public Boolean canDayBeSubmitted(final int day, final Boolean allowEmptyDays) {
	    return this.statuses.get(day).equals("NI") || ((this.statuses.get(day).equals("NR") || this.statuses.get(day).equals("GN")) && allowEmptyDays);
	}

	public Boolean canDayBeRetrieved(final int day) {
	    // Only the exact uppercase codes "I" and "A" count, so lowercase codes that getImage would
	    // still draw are not retrievable.
	    return this.statuses.get(day).equals("I") || this.statuses.get(day).equals("A");
	}

	public Boolean canSubmit(final Boolean allowEmptyDays) {
	    // Stops at the first submittable day, so allowEmptyDays is unboxed only when a day reaches
	    // the NR or GN test; with NI at day 0, a null allowEmptyDays is never read.
	    for (int i = 0; i < 7; ++i) {
	        if (this.canDayBeSubmitted(i, allowEmptyDays)) {
	            return true;
	        }
	    }
	    return false;
	}

	public Boolean canRecover() {
	    for (int i = 0; i < 7; ++i) {
	        if (this.canDayBeRetrieved(i)) {
	            return true;
	        }
	    }
	    return false;
	}

	/**
	 * Returns seven comma-separated flags, for example "1,0,0,1,0,0,0". If submit is true the submit
	 * rule (using allowEmptyDays) is applied; otherwise the retrieve rule is.
	 */
	public String getEditableDays(final Boolean allowEmptyDays, final Boolean submit) {
	    final StringBuilder sb = new StringBuilder();
	    for (int i = 0; i < 7; ++i) {
	        // With statuses NI, I, NR, G, A, GN, V: submit true and allowEmptyDays false gives
	        // "1,0,0,0,0,0,0", allowEmptyDays true gives "1,0,1,0,0,1,0", and submit false gives
	        // "0,1,0,0,1,0,0". submit is unboxed on every pass, so it must not be null.
	        if (submit) {
	            sb.append(this.canDayBeSubmitted(i, allowEmptyDays) ? "1" : "0");
	        }
	        else {
	            sb.append(this.canDayBeRetrieved(i) ? "1" : "0");
	        }
	        // A separator follows days 0 to 5 only, so the string has no trailing comma.
	        if (i < 6) {
	            sb.append(",");
	        }
	    }
	    return sb.toString();
	}

	public void setMessageStatus(final int messageStatus) {
	    this.messageStatus = messageStatus;
	}

	public int getMessageStatus() {
	    return this.messageStatus;
	}

	public void setInternalPosition(final int internalPosition) {
	    this.internalPosition = internalPosition;
	}

	public int getInternalPosition() {
	    return this.internalPosition;
	}

}
