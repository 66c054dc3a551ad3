/*
 * Models one correction or conflict entry in an overview list and builds its row view from the
 * stored fields. Callers fill it through the setters and then call getView with the list position.
 * row1 comes from setStartTime's formatted value unless setRow1 is called afterwards, and row2 is
 * localized when given the work-time code. The held Context is used by getView and setRow2, so
 * both must run before Dispose clears it. conflicttype picks the row icon, and resourceTypeID
 * refines the in-app case.
 */
package mch.careware.android.Classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

import mch.careware.android.Adapter.ResourceTypeAdapter;
import mch.careware.android.R;
import mch.careware.android.Utils.ColorHelper;
import mch.careware.android.Utils.Date.DateTime;

public class OverviewCorrectionItem {

	/**
	 * Only OVERLAP, INAPP, TOA and MARKED get their own icon in getView; UNDEFINED, UNKNOWN,
	 * OPENKM and any other value show the not_defined image.
	 */
	public static final int TYPE_UNDEFINED = 6;
	public static final int TYPE_TOA = 3;
	public static final int TYPE_INAPP = 2;
	public static final int TYPE_OVERLAP = 1;
	public static final int TYPE_UNKNOWN = 9;
	public static final int TYPE_MARKED = 4;
	public static final int TYPE_OPENKM = 5;

	private int recorded_id;
	private String row1;
	private String row2;
	private Date startTime;
	private Date endTime;
	private int appointmentstatustype_id;
	private int conflicttype;
	private int resourceTypeID;
	private long internalitemID;
	private int appointment_id;
	private Boolean hasStart;
	private Context mContext;

	/**
	 * Defaults are conflicttype 0 and resourceTypeID 0, which getView renders with the not_defined
	 * icon, and hasStart true, so the start time is shown. endTime starts null and must be set
	 * before getView, which compares it.
	 */
	public OverviewCorrectionItem(Context context) {
	    this.resourceTypeID = 0;
	    this.conflicttype = 0;
	    this.hasStart = true;
	    this.mContext = context;
	}

	protected void finalize() throws Throwable {
	    this.Dispose();
	    super.finalize();
	}

	/**
	 * Drops the Context reference; finalize also calls this, so getView and setRow2 cannot be used
	 * afterwards.
	 */
	public void Dispose() {
	    this.mContext = null;
	}

	public View getView(final int position) {
	    final LayoutInflater inflater = LayoutInflater.from(mContext);
	    View view = inflater.inflate(R.layout.overviewconflictitem, null);
	    // Odd positions get the light blue background and even ones keep the layout's own, so with
	    // positions 0, 1, 2 and 3, rows 1 and 3 are tinted.
	    if (position % 2 == 1) {
	        view.findViewById(R.id.itemBackground).setBackgroundColor(ColorHelper.getColor(mContext, R.color.supportive_light_blue));
	    }
	    final TextView row1Text = (TextView)view.findViewById(R.id.conflictRow1);
	    final TextView row2Text = (TextView)view.findViewById(R.id.conflictRow2);
	    final TextView startTimeText = (TextView)view.findViewById(R.id.conflictTimeStart);
	    final TextView endTimeText = (TextView)view.findViewById(R.id.conflictTimeEnd);
	    row1Text.setText(this.row1);
	    row2Text.setText(this.row2);
	    // hasStart is a Boolean unboxed here, so a null value throws.
	    if (this.hasStart) {
	        startTimeText.setText(DateTime.FormatTime(this.startTime));
	    }
	    else {
	        startTimeText.setText("");
	    }
	    // MinDate marks an item without an end time
	    if (this.endTime.compareTo(DateTime.MinDate()) != 0) {
	        endTimeText.setText(DateTime.FormatTime(this.endTime));
	    }
	    else {
	        endTimeText.setText("");
	    }
	    final ImageView imageView = (ImageView)view.findViewById(R.id.conflictImage);
	    switch (this.conflicttype) {
	        case TYPE_OVERLAP: {
	            imageView.setImageResource(R.drawable.overlap);
	            break;
	        }
	        case TYPE_INAPP: {
	            // An in-app conflict on a work-time resource shows the work-time icon; any other
	            // resource type gets the house icon.
	            if (this.resourceTypeID == ResourceTypeAdapter.RESOURCETYPE_WORKTIME) {
	                imageView.setImageResource(R.drawable.work_time_stop_correcties);
	                break;
	            }
	            imageView.setImageResource(R.drawable.house_stop_corrections);
	            break;
	        }
	        case TYPE_TOA: {
	            imageView.setImageResource(R.drawable.toa);
	            break;
	        }
	        case TYPE_MARKED: {
	            imageView.setImageResource(R.drawable.managers_mark);
	            break;
	        }
	        default: {
	            imageView.setImageResource(R.drawable.not_defined);
	            break;
	        }
	    }
	    return view;
	}

	/**
	 * Returns the same constant for every instance, whatever its state.
	 */
	public int getViewType() {
	    return 7;
	}

	public void setConflictType(final int conflicttype) {
	    this.conflicttype = conflicttype;
	}

	public int getConflictType() {
	    return this.conflicttype;
	}

	public void setStartTime(final Date startTime) {
	    // Overwrites row1 with the formatted start, so call setRow1 after setStartTime to keep
	    // custom text.
	    this.startTime = startTime;
	    this.row1 = DateTime.FormatCorrection(startTime);
	}

	public Date getStartTime() {
	    return this.startTime;
	}

	public void setEndTime(final Date endTime) {
	    this.endTime = endTime;
	}

	public Date getEndTime() {
	    return this.endTime;
	}

	public void setAppointmentstatustype_id(final int appointmentstatustype_id) {
	    this.appointmentstatustype_id = appointmentstatustype_id;
	}

	public int getAppointmentstatustype_id() {
	    return this.appointmentstatustype_id;
	}

	public void setRow1(final String row1) {
	    this.row1 = row1;
	}

	public String getRow1() {
	    return this.row1;
	}

	public void setRow2(final String row2) {
	    // Only the exact code "WT" is replaced by the localized work-time title, which needs
	    // mContext; a null row2 throws NullPointerException on equals.
	    this.row2 = row2.equals("WT") ? this.mContext.getString(R.string.dayitem_worktime_title) : row2;
	}

	public String getRow2() {
	    return this.row2;
	}

	public void setAppointment_id(final int appointment_id) {
	    this.appointment_id = appointment_id;
	}

	public int getAppointment_id() {
	    return this.appointment_id;
	}

	public void setRecorded_id(final int recorded_id) {
	    this.recorded_id = recorded_id;
	}

	public int getRecorded_id() {
	    return this.recorded_id;
	}

	public void setResourceTypeID(final int resourceTypeID) {
	    this.resourceTypeID = resourceTypeID;
	}

	public int getResourceTypeID() {
	    return this.resourceTypeID;
	}

	public long getInternalitemID() {
	    return this.internalitemID;
	}

	public void setInternalitemID(final long internalitemID) {
	    this.internalitemID = internalitemID;
	}

	public Boolean getHasStart() {
	    return this.hasStart;
	}

	public void setHasStart(final Boolean hasStart) {
	    this.hasStart = hasStart;
	}
}
