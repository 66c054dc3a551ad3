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

/**
 * One line of the status overview, chosen by viewType: 1 is a period header, 2 a weekday header
 * and 3 a week row. Type 0 and any other value give no view.
 */
public class OverviewStatusItem {

	private String week;
	String period;
	private Date startDate;
	private List<String> statuses;
	private List<Integer> statusImages;
	private int viewType;
	private int messageStatus;
	private int internalPosition;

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

	/**
	 * This also replaces week with the period week number of the date, so a later setWeek call
	 * overrides it.
	 */
	public void setStartDate(final Date startDate) {
	    this.startDate = startDate;
	    this.week = Integer.toString(PeriodUtils.DateUtils.GetPeriodWeekNumber(startDate));
	}

	public Date getStartDate() {
	    return this.startDate;
	}

	/**
	 * Codes are matched case-insensitively, and "gn" uses the status_nr image. Any unlisted code
	 * returns 0, which leaves that day without an icon.
	 */
	private int getImage(final String s) {
	    int n = 0;
	    if (s.toLowerCase(Locale.ENGLISH).equals("g")) {
	        n = R.drawable.status_g;
	    }
	    else if (s.toLowerCase(Locale.ENGLISH).equals("i")) {
	        n = R.drawable.status_i;
	    }
	    else if (s.toLowerCase(Locale.ENGLISH).equals("ni")) {
	        n = R.drawable.status_ni;
	    }
	    else if (s.toLowerCase(Locale.ENGLISH).equals("gn")) {
	        n = R.drawable.status_nr;
	    }
	    else if (s.toLowerCase(Locale.ENGLISH).equals("v")) {
	        n = R.drawable.status_v;
	    }
	    else if (s.toLowerCase(Locale.ENGLISH).equals("a")) {
	        n = R.drawable.status_a;
	    }
	    return n;
	}

	/**
	 * n is used only by the period header, where any value above 0 shows the filler.
	 */
	public View getView(final Context context, final int n) {
	    final LayoutInflater from = LayoutInflater.from(context);
	    Object o = null;
	    switch (this.viewType) {
	        default: {
	            return null;
	        }
	        case 3: {
	            o = from.inflate(R.layout.overviewstatusitem, null);
	            final TextView textView = (TextView)((View)o).findViewById(R.id.statusWeekNumber);
	            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	            textView.setText(this.week);
	            // Message statuses 1 and 2 each put an icon under the week number. Other values
	            // leave that spot empty.
	            switch (this.messageStatus) {
	                case 1: {
	                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.messageap);
	                    break;
	                }
	                case 2: {
	                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.message_new);
	                    break;
	                }
	            }
	            // statuses needs seven entries, one per day counted from startDate. Any exception
	            // here is swallowed, and the row is still returned with whatever was set before
	            // it.
	            try {
	                final TextView textView2 = (TextView)((View)o).findViewById(R.id.overviewStatusDay0Text);
	                final TextView textView3 = (TextView)((View)o).findViewById(R.id.overviewStatusDay1Text);
	                final TextView textView4 = (TextView)((View)o).findViewById(R.id.overviewStatusDay2Text);
	                final TextView textView5 = (TextView)((View)o).findViewById(R.id.overviewStatusDay3Text);
	                final TextView textView6 = (TextView)((View)o).findViewById(R.id.overviewStatusDay4Text);
	                final TextView textView7 = (TextView)((View)o).findViewById(R.id.overviewStatusDay5Text);
	                final TextView textView8 = (TextView)((View)o).findViewById(R.id.overviewStatusDay6Text);
	                // Day cells show startDate plus 0 to 6 days. For example, a start on the 28th
	                // of a 30-day month gives 28, 29, 30, 1, 2, 3, 4.
	                textView2.setText(DateTime.FormatDayOfMonth(this.startDate));
	                textView3.setText(DateTime.FormatDayOfMonth(DateTime.AddDays(this.startDate, 1)));
	                textView4.setText(DateTime.FormatDayOfMonth(DateTime.AddDays(this.startDate, 2)));
	                textView5.setText(DateTime.FormatDayOfMonth(DateTime.AddDays(this.startDate, 3)));
	                textView6.setText(DateTime.FormatDayOfMonth(DateTime.AddDays(this.startDate, 4)));
	                textView7.setText(DateTime.FormatDayOfMonth(DateTime.AddDays(this.startDate, 5)));
	                textView8.setText(DateTime.FormatDayOfMonth(DateTime.AddDays(this.startDate, 6)));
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
	                textView2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, this.statusImages.get(0));
	                textView3.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, this.statusImages.get(1));
	                textView4.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, this.statusImages.get(2));
	                textView5.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, this.statusImages.get(3));
	                textView6.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, this.statusImages.get(4));
	                textView7.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, this.statusImages.get(5));
	                textView8.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, this.statusImages.get(6));
	            }
	            catch (Exception ex) {}
	            if (this.internalPosition % 2 == 1) {
	                return (View)o;
	            }
	            return (View)o;
	        }
	        case 1: {
	            o = from.inflate(R.layout.overviewtotalperiodheader, null);
	            final TextView textView9 = (TextView)((View)o).findViewById(R.id.periodTextHeader);
	            // The header text is built once from startDate and kept in period, so startDate
	            // must be set before the first call.
	            if (this.period == null) {
	                this.period = String.format(context.getResources().getString(R.string.overview_periodstatus_title), new Object[] { PeriodUtils.DateUtils.GetPeriodTitle(context, this.startDate), Integer.toString(DateTime.getYear(this.startDate)) });
	            }
	            textView9.setText(this.period);
	            // A visibility of 0 is View.VISIBLE, so only headers after the first (n above 0)
	            // show the filler.
	            if (n > 0) {
	                ((View)o).findViewById(R.id.filler).setVisibility(0);
	                return (View)o;
	            }
	            return (View)o;
	        }
	        case 2: {
	            o = from.inflate(R.layout.overviewstatusweekheader, null);
	            // Weekday labels are set only when the week starts on a Sunday. Otherwise the
	            // layout's own labels remain.
	            if (DateTime.getDayOfWeek(this.startDate) == PeriodUtils.DayOfWeek.Sunday) {
	                final TextView textView10 = (TextView)((View)o).findViewById(R.id.overviewStatusDay0Text);
	                final TextView textView11 = (TextView)((View)o).findViewById(R.id.overviewStatusDay1Text);
	                final TextView textView12 = (TextView)((View)o).findViewById(R.id.overviewStatusDay2Text);
	                final TextView textView13 = (TextView)((View)o).findViewById(R.id.overviewStatusDay3Text);
	                final TextView textView14 = (TextView)((View)o).findViewById(R.id.overviewStatusDay4Text);
	                final TextView textView15 = (TextView)((View)o).findViewById(R.id.overviewStatusDay5Text);
	                final TextView textView16 = (TextView)((View)o).findViewById(R.id.overviewStatusDay6Text);
	                textView10.setText(context.getResources().getString(R.string.week_sun));
	                textView11.setText(context.getResources().getString(R.string.week_mon));
	                textView12.setText(context.getResources().getString(R.string.week_tue));
	                textView13.setText(context.getResources().getString(R.string.week_wed));
	                textView14.setText(context.getResources().getString(R.string.week_thu));
	                textView15.setText(context.getResources().getString(R.string.week_fri));
	                textView16.setText(context.getResources().getString(R.string.week_sat));
	                return (View)o;
	            }
	            return (View)o;
	        }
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

	public void setStatuses(final List<String> statuses) {
	    this.statuses = statuses;
	}

	public List<String> getStatuses() {
	    return this.statuses;
	}

	/**
	 * n is a day index from 0 to 6. "NI" can always be submitted, while "NR" and "GN" can be
	 * submitted only when b is true. The comparison is exact, so lowercase codes never match. b
	 * must not be null for NR or GN, because it is unboxed there.
	 */
	public Boolean canDayBeSubmitted(final int n, final Boolean b) {
	    return this.statuses.get(n).equals("NI") || ((this.statuses.get(n).equals("NR") || this.statuses.get(n).equals("GN")) && b);
	}

	/**
	 * Days marked "I" or "A" can be taken back. The match is exact and case-sensitive.
	 */
	public Boolean canDayBeRetrieved(final int n) {
	    return this.statuses.get(n).equals("I") || this.statuses.get(n).equals("A");
	}

	/**
	 * Returns true as soon as one of the seven days qualifies. statuses needs at least seven
	 * entries, or get throws.
	 */
	public Boolean canSubmit(final Boolean b) {
	    for (int i = 0; i < 7; ++i) {
	        if (this.canDayBeSubmitted(i, b)) {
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
	 * Returns seven comma-separated flags, for example "1,0,0,1,0,0,0". If b2 is true the submit
	 * rule (using b) is applied; otherwise the retrieve rule is.
	 */
	public String getEditableDays(final Boolean b, final Boolean b2) {
	    final StringBuilder sb = new StringBuilder();
	    for (int i = 0; i < 7; ++i) {
	        if (b2) {
	            sb.append(this.canDayBeSubmitted(i, b) ? "1" : "0");
	        }
	        else {
	            sb.append(this.canDayBeRetrieved(i) ? "1" : "0");
	        }
	        // No comma follows the last flag, at index 6.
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
