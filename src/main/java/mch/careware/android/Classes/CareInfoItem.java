/*
 * Holds the data for one care information entry: client, ZOP and product details, validity dates,
 * a weekly indication in minutes and a list of titled sub-items. It also builds localized label
 * strings for that entry from Android string resources. Each text method reads one or more
 * resources and joins them with field values, while the setters and getters only store and return
 * fields. String fields start as empty text, so the title methods print nothing extra for unset
 * values unless a setter has passed null.
 */
package mch.careware.android.Classes;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;

import mch.careware.android.R;
import mch.careware.android.Utils.Date.DateTime;

public class CareInfoItem {

	// Constants
	public static final int TYPE_CLIENT = 0;
	public static final int TYPE_ZOP = 1;
	public static final int TYPE_ZOPPRODUCT = 2;
	
    private String client_number = "";
	private String client_title = "";
	private Date valid_from;	
	/**
	 * valid_to starts at DateTime.MinDate(), which getValidText treats as having no end date,
	 * while valid_from starts null.
	 */
	private Date valid_to = DateTime.MinDate();
	private String preferredemployees = "";
	private String zop_number = "";
    /**
     * Boxed so it can be null when no product id is set, unlike indication, which defaults to 0.
     */
    private Integer zopproductId;

	private String product_code = "";
	private String product_name = "";
	private String activities = "";
	private String competences = "";
	private String reasonoutofcare = "";
	private String urgency = "";
	private String zopcategory = "";
	/**
	 * A count of minutes; getIndicationText shows it through DateTime.Minutes2String and also as
	 * decimal hours.
	 */
	private int indication = 0;
	
	private String team = "";
    private String cwvemployee = "";
    private int careinfotype;
	/**
	 * Public, and replaced wholesale by setCareInfoItems, so callers share the list reference that
	 * was passed in rather than a copy of it.
	 */
	public ArrayList<CareInfoSubItem> careInfoItems = new ArrayList<>();

	public String getValidText(Context context) {
		StringBuilder text = new StringBuilder();
		text.append(context.getResources().getString(R.string.careinfo_sub_valid) + ": ");
		text.append(DateTime.FormatPrintValid(this.valid_from));
		text.append(" - ");
		// The end date is printed only when it is set and is not the MinDate or MaxDate value, so
		// an open-ended period reads as the label, the start date and a trailing dash.
		if (this.valid_to != null && this.valid_to.compareTo(DateTime.MinDate())!=0 && this.valid_to.compareTo(DateTime.MaxDate())!=0) {
			text.append(DateTime.FormatPrintValid(this.valid_to));
		}
		return text.toString();
	}

	/**
	 * indHours is the indication converted from minutes to hours. For example, indication 90 shows
	 * Minutes2String(90) and then "(1.5 ". The same hours-per-week string follows both parts.
	 */
	public String getIndicationText(Context context) {
		// Dividing by 60.0 keeps the fraction; the 0.## pattern keeps at most two decimals and
		// drops trailing zeros, so 100 minutes gives 1.67 and 120 gives 2. DecimalFormat follows
		// the default locale, so the decimal separator may be a comma.
		String indHours = new java.text.DecimalFormat("0.##").format(this.indication / 60.0);
		return context.getResources().getString(R.string.careinfo_sub_indication) + ": " + DateTime.Minutes2String(this.indication) + context.getResources().getString(R.string.careinfo_sub_indication_hoursweek) + " (" + indHours + " " + context.getResources().getString(R.string.careinfo_sub_indication_hoursweek) + ")";
	}

	public String getTitleClientText(Context context) {
		return context.getResources().getString(R.string.careinfo_title_client) + ": " + this.client_title;
	}

	public String getTitleZopText(Context context) {
		return context.getResources().getString(R.string.careinfo_title_zop) + ": " + this.zop_number;
	}

	public String getTitleZopproductText(Context context) {
		// Builds the label, then zop_number and product_code joined by a dash, then a pipe and
		// product_name; with the empty defaults it yields only the label, a dash and a pipe.
		return context.getResources().getString(R.string.careinfo_sub_product_short) + " " + this.zop_number + "-" + this.product_code + " | " + this.product_name;
	}

	public void setClient_number(String client_number) {
		this.client_number = client_number;
	}

	public String getClient_number() {
		return client_number;
	}

	public void setCareInfoItems(ArrayList<CareInfoSubItem> careInfoItems) {
		this.careInfoItems = careInfoItems;
	}

	public ArrayList<CareInfoSubItem> getCareInfoItems() {
		return careInfoItems;
	}

	public void setCareinfotype(int careinfotype) {
		this.careinfotype = careinfotype;
	}

	public int getCareinfotype() {
		return careinfotype;
	}

	public void setZop_number(String zop_number) {
		this.zop_number = zop_number;
	}

	public String getZop_number() {
		return zop_number;
	}

	public void setProduct_code(String product_code) {
		this.product_code = product_code;
	}

	public String getProduct_code() {
		return product_code;
	}

	public void setProduct_name(String product_name) {
		this.product_name = product_name;
	}

	public String getProduct_name() {
		return product_name;
	}

	public void setPreferredemployees(String preferredemployees) {
		this.preferredemployees = preferredemployees;
	}

	public String getPreferredemployees() {
		return preferredemployees;
	}

	public void setActivities(String activities) {
		this.activities = activities;
	}

	public String getActivities() {
		return activities;
	}

	public void setReasonoutofcare(String reasonoutofcare) {
		this.reasonoutofcare = reasonoutofcare;
	}

	public String getReasonoutofcare() {
		return reasonoutofcare;
	}

	public void setUrgency(String urgency) {
		this.urgency = urgency;
	}

	public String getUrgency() {
		return urgency;
	}

	public void setZopcategory(String zopcategory) {
		this.zopcategory = zopcategory;
	}

	public String getZopcategory() {
		return zopcategory;
	}

	public void setClient_title(String client_title) {
		this.client_title = client_title;
	}

	public String getClient_title() {
		return client_title;
	}

	public void setIndication(int indication) {
		this.indication = indication;
	}

	public int getIndication() {
		return indication;
	}

	public void setValid_from(Date valid_from) {
		this.valid_from = valid_from;
	}

	public Date getValid_from() {
		return valid_from;
	}

	public void setValid_to(Date valid_to) {
		this.valid_to = valid_to;
	}

	public Date getValid_to() {
		return valid_to;
	}

	public void setTeam(String team) {
		this.team = team;
	}

	public String getTeam() {
		return team;
	}

	public void setCwvemployee(String cwvemployee) {
		this.cwvemployee = cwvemployee;
	}

	public String getCwvemployee() {
		return cwvemployee;
	}

	public void setCompetences(String competences) {
		this.competences = competences;
	}

	public String getCompetences() {
		return competences;
	}

    public Integer getZopproductId() {
        return zopproductId;
    }

    public void setZopproductId(Integer zopproductId) {
        this.zopproductId = zopproductId;
    }
}
