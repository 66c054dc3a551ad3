/*
 * Holds one row of a working-time overview list and builds its Android view from a numeric view
 * type: a per-day total, a per-week total, a week header or a week picker. Minutes are kept as a
 * total and per category (client, office, location and travel), each with an ORT counterpart.
 * getView turns each one into text through DateTime.Minutes2String, but only when it is above
 * zero. The per-category conflict and mark setters raise the aggregate flags that gate the icons
 * on the day total. Clicks on the week picker arrows go to the listener from
 * setDefaultListViewClick, and Dispose drops both that listener and the context.
 */
package mch.careware.android.Classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Date;

import mch.careware.android.Adapter.ChartStatusAdapter;
import mch.careware.android.Gui.Adapter.IDefaultListViewItemClick;
import mch.careware.android.Gui.Adapter.IListViewItem;
import mch.careware.android.R;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.Date.PeriodUtils;

public class OverviewTotalItem implements View.OnClickListener, IListViewItem
{
	/**
	 * getView needs this context to inflate layouts and read resources. Dispose sets it to null,
	 * so getView must not be called after Dispose.
	 */
	private Context			mContext;
	private IDefaultListViewItemClick listener;

	private Date date;
	
	/**
	 * Picks the layout in getView: 5 is the day total, 6 the week total, 4 the week header and 8
	 * the week picker; any other value makes getView return null.
	 */
	private int viewType;
	/**
	 * Each minutes field has an ORT partner, and getView writes the two to separate text views.
	 */
	private int minutes;
	private int minutesORT;
	private int clientMinutes;
	private int clientMinutesORT;
	private int officeMinutes;
	private int officeMinutesORT;
	private int locationMinutes;
	private int locationMinutesORT;
	private int travelMinutes;
	private int travelMinutesORT;
	/**
	 * Checked by ChartStatusAdapter in canSubmit and canRecover; it holds the constructor's
	 * initial value until setChartstatus is called.
	 */
	private String chartstatus;
	/**
	 * This is a boxed Boolean. canSubmit and canRecover unbox it, so it must not be set to null.
	 */
	private Boolean isEditable;
	
	/**
	 * These aggregate flags gate the per-category icons in getView. The category setters only ever
	 * raise them to true.
	 */
	private Boolean hasConflict;
	private Boolean hasMark;

	private Boolean clientHasConflict;
	private Boolean clientHasMark;
	
	private Boolean officeHasConflict; 
	private Boolean officeHasMark;
	
	private Boolean locationHasConflict; 
	private Boolean locationHasMark;	
	
	private Boolean travelHasConflict; 
	private Boolean travelHasMark;

	public OverviewTotalItem(Context context)
	{
		chartstatus = "";
		isEditable = true;
		
		// Each boxed flag is set to false here because an unassigned Boolean field is null.
		// getView and the category setters unbox these flags, and a null flag would throw there.
		hasConflict = false;
		hasMark = false;
		clientHasConflict = false;
		clientHasMark = false;
		officeHasConflict = false;
		officeHasMark = false;
		locationHasConflict = false;
		locationHasMark = false;
		travelHasConflict = false;
		travelHasMark = false;
		
		mContext = context;
	}

	/**
	 * The position argument is not read. For type 5, the empty layout is chosen from the total
	 * minutes and travel minutes and their ORT values alone. A day with client minutes but zero
	 * total and zero travel still shows the empty layout. Types 4 and 8 return from their branch,
	 * while type 6 and a non-empty type 5 fall through to the shared code below.
	 */
	public View getView(int position)
	{
		View view = null;
		
		// A new view is inflated with no parent on every call; earlier views are never reused.
		LayoutInflater layoutInflater = LayoutInflater.from(mContext);
		// Totaal per dag
		if(viewType == 5)
		{
			// Als er alleen nul waarden staan
			if(minutes == 0 &&
			   minutesORT == 0 &&
			   travelMinutes == 0 &&
			   travelMinutesORT == 0)
				return layoutInflater.inflate(R.layout.emptylistviewitem, null);
			else
			{
				// Uitlezen items
				view = layoutInflater.inflate(R.layout.overviewtotalitem, null);
				
				// Only the day total layout shows the date, as a day name and a day number taken
				// from the date field.
				TextView dayName = (TextView)view.findViewById(R.id.totalitemDayName);
				TextView dayNumber = (TextView)view.findViewById(R.id.totalitemDayNumber);
				
				// Vul de velden
				String day = DateTime.FormatDayOfMonthText(date);
				dayName.setText(day);
				dayNumber.setText(DateTime.FormatDayOfMonth(date));
			}
		}
		// Totaal per week
		else if(viewType == 6)
		{
			// Uitlezen items
			view = layoutInflater.inflate(R.layout.overviewweektotalitem, null);
		}
		// Week header
		else if(viewType == 4)
		{
			// Voeg de header
			return layoutInflater.inflate(R.layout.overviewtotalweekheader, null);
		}
		// Week kiezer
		else if(viewType == 8)
		{
			// Voeg de header
			view = layoutInflater.inflate(R.layout.overviewtotalweekpickerheader, null);
			
			// The title comes from the overview_period_title resource with three arguments read
			// from the date field: the period week number, the year week number and the period
			// title.
			TextView textLabel = (TextView)view.findViewById(R.id.textPeriod);
			
			// Maak de period titel
			String periodTitle = String.format(
		    		mContext.getResources().getString(R.string.overview_period_title), 
		    		PeriodUtils.DateUtils.GetPeriodWeekNumber(date), 
		    		PeriodUtils.DateUtils.GetYearWeekNumber(date),
		    		PeriodUtils.DateUtils.GetPeriodTitle(mContext, date));			
			
	        //set up week back button                    
	        ImageButton btn_week_back = (ImageButton)view.findViewById(R.id.weekPrev);

            //set up onclick listener for week back button
            btn_week_back.setOnClickListener(this);

			//set up week next button                    
	        ImageButton btn_week_next = (ImageButton)view.findViewById(R.id.weekNext);

            //set up onclick listener for week next button
            btn_week_next.setOnClickListener(this);			
			
            //Zet de periode titel
            textLabel.setText(periodTitle);
            
            // Returning here means the picker never gets minute fields or icons.
            return view;
		}
		else
			return null;

		// Laat de conflicten en overrides zien
		// Alleen bij het het totaal waarden op basis van dagen maken we de iconen zichtbaar
		if(viewType == 5)
		{
	       	// This block is reached for a non-empty type 5 only. The aggregate flag is tested
	       	// first, so setHasConflict(false) after a category setter keeps every conflict icon
	       	// hidden even while a category flag is still true.
	       	if(hasConflict)
	       	{
	       		if(clientHasConflict)
	       			view.findViewById(R.id.overlapClient).setVisibility(View.VISIBLE);
	       		if(officeHasConflict)
	       			view.findViewById(R.id.overlapOffice).setVisibility(View.VISIBLE);
	       		if(locationHasConflict)
	       			view.findViewById(R.id.overlapLocation).setVisibility(View.VISIBLE);
	       		if(travelHasConflict)
	       			view.findViewById(R.id.overlapTravel).setVisibility(View.VISIBLE);
	       	}
	       	// Als de managers override bestaat -> toon icoon
	       	if(hasMark)
	       	{
	       		// A mark icon needs both hasMark and its own category flag to be true.
	       		if(clientHasMark)
	       			view.findViewById(R.id.managersMarkClient).setVisibility(View.VISIBLE);
	       		if(officeHasMark)
	       			view.findViewById(R.id.managersMarkOffice).setVisibility(View.VISIBLE);
	       		if(locationHasMark)
	       			view.findViewById(R.id.managersMarkLocation).setVisibility(View.VISIBLE);
	       		if(travelHasMark)
	       			view.findViewById(R.id.managersMarkTravel).setVisibility(View.VISIBLE);
	    	}
		}
		// Einde controle over managers overrides
		
		TextView textTop = (TextView)view.findViewById(R.id.totalitemDay);
		// Both the day total and the week total layouts reach this code, so each must contain all
		// ten of these ids.
		TextView textTopORT = (TextView)view.findViewById(R.id.totalitemDayORT);
		
		TextView textClientTop = (TextView)view.findViewById(R.id.totalitemClient);
		TextView textClientTopORT = (TextView)view.findViewById(R.id.totalitemClientORT);
		
		TextView textOfficeTop = (TextView)view.findViewById(R.id.totalitemOffice);
		TextView textOfficeTopORT = (TextView)view.findViewById(R.id.totalitemOfficeORT);
		
		TextView textLocationTop = (TextView)view.findViewById(R.id.totalitemLocation);
		TextView textLocationTopORT = (TextView)view.findViewById(R.id.totalitemLocationORT);
		
		TextView textTraveltimeTop = (TextView)view.findViewById(R.id.totalitemTraveltime);
		TextView textTraveltimeTopORT = (TextView)view.findViewById(R.id.totalitemTraveltimeORT);
		
		// Zet de waardes op de controles
		if(minutes > 0)
			textTop.setText(DateTime.Minutes2String(minutes));
		// Each value is written only when it is above zero, so zero or negative minutes keep the
		// text the layout defines.
		if(minutesORT > 0)
			textTopORT.setText(DateTime.Minutes2String(minutesORT));
		
		if(clientMinutes > 0)
			textClientTop.setText(DateTime.Minutes2String(clientMinutes));
		if(clientMinutesORT > 0)
			textClientTopORT.setText(DateTime.Minutes2String(clientMinutesORT));
		
		if(officeMinutes > 0)
			textOfficeTop.setText(DateTime.Minutes2String(officeMinutes));
		if(officeMinutesORT > 0)
			textOfficeTopORT.setText(DateTime.Minutes2String(officeMinutesORT));
		
		if(locationMinutes > 0)
			textLocationTop.setText(DateTime.Minutes2String(locationMinutes));
		if(locationMinutesORT > 0)
			textLocationTopORT.setText(DateTime.Minutes2String(locationMinutesORT));
		
		if(travelMinutes > 0)
			textTraveltimeTop.setText(DateTime.Minutes2String(travelMinutes));
		if(travelMinutesORT > 0)
			textTraveltimeTopORT.setText(DateTime.Minutes2String(travelMinutesORT));
		
		// This view is either the day total or the week total, with its icons and minute fields
		// already filled.
		return view;
	}
	// Zet de minuten 
	public void setMinutes(int minutes) 
	{
		this.minutes = minutes;
	}
	// Geeft de minuten 
	public int getMinutes() 
	{
		return minutes;
	}
	// Zet de ORT minuten 
	public void setMinutesOrt(int minutesORT) 
	{
		this.minutesORT = minutesORT;
	}
	// Geeft de ORT minuten 
	public int getMinutesOrt() 
	{
		return minutesORT;
	}
	// Zet de client minuten 
	public void setClientMinutes(int minutes) 
	{
		this.clientMinutes = minutes;
	}
	// Geeft de client minuten 
	public int getClientMinutes() 
	{
		return clientMinutes;
	}
	
	// Zet de client ORT minuten 
	public void setClientMinutesOrt(int minutesORT) 
	{
		this.clientMinutesORT = minutesORT;
		
	}
	// Geeft de client ORT minuten 
	public int getClientMinutesOrt() 
	{
		return clientMinutesORT;
	}
	
	// Zet de office minuten 
	public void setOfficeMinutes(int minutes) 
	{
		this.officeMinutes = minutes;
	}
	// Geeft de office minuten 
	public int getOfficeMinutes() 
	{
		return officeMinutes;
	}
	
	// Zet de office ORT minuten 
	public void setOfficeMinutesOrt(int minutesORT) 
	{
		this.officeMinutesORT = minutesORT;
		
	}
	// Geeft de office ORT minuten 
	public int getOfficeMinutesOrt() 
	{
		return officeMinutesORT;
	}

	// Zet de location minuten 
	public void setLocationMinutes(int minutes) 
	{
		this.locationMinutes = minutes;
	}
	// Geeft de location minuten 
	public int getLocationMinutes() 
	{
		return locationMinutes;
	}
	
	// Zet de location ORT minuten 
	public void setLocationMinutesOrt(int minutesORT) 
	{
		this.locationMinutesORT = minutesORT;
		
	}
	// Geeft de location ORT minuten 
	public int getLocationMinutesOrt() 
	{
		return locationMinutesORT;
	}

	// Zet de traveltijd minuten 
	public void setTravelMinutes(int minutes) 
	{
		this.travelMinutes = minutes;
	}
	// Geeft de traveltijd minuten 
	public int getTravelMinutes() 
	{
		return travelMinutes;
	}
	
	// Zet de traveltijd minuten ORT
	public void setTravelMinutesOrt(int minutesORT) 
	{
		this.travelMinutesORT = minutesORT;
		
	}
	// Geeft de traveltijd minuten ORT
	public int getTravelMinutesOrt() 
	{
		return travelMinutesORT;
	}
	
	// setter van de datum
	public void setDate(Date date) 
	{
		this.date = date;
		
	}		
	// getter van de datum
	public Date getDate() 
	{
		return date;
	}	
	// setter van de viewtype
	public void setViewType(int viewType) 
	{
		this.viewType = viewType;
		
	}
	// getter van de view type
	public int getViewType() 
	{
		return viewType;
	}
// Zet de chartstatus
	public void setChartstatus(String status) 
	{
		chartstatus = status;		
	}


	// Geeft de chartstatus
	public String getChartstatus() 
	{
		return chartstatus;
	}
	/**
	 * Stores the aggregate directly and must not be null, because getView unboxes it. A false
	 * value here hides every conflict icon, whatever the category flags hold.
	 */
	public void setHasConflict(Boolean hasConflict) 
	{
		this.hasConflict = hasConflict;
	}
	public Boolean getHasConflict() 
	{
		return hasConflict;
	}
	public void setHasMark(Boolean hasMark) 
	{
		this.hasMark = hasMark;
	}
	public Boolean getHasMark() 
	{
		return hasMark;
	}
	/**
	 * The argument must not be null, since it is unboxed in the test below. True also raises
	 * hasConflict; false leaves it unchanged, so clearing one category never clears the aggregate.
	 */
	public void setClientHasConflict(Boolean hasConflict) 
	{
		this.clientHasConflict = hasConflict;
		if(this.clientHasConflict)
			this.hasConflict = true;
	}
	public Boolean getClientHasConflict() 
	{
		return clientHasConflict;
	}
	/**
	 * Works like the conflict setter: true raises hasMark, false leaves it as it was, and null
	 * must not be passed.
	 */
	public void setClientHasMark(Boolean hasMark) 
	{
		this.clientHasMark = hasMark;
		if(this.clientHasMark)
			this.hasMark = true;
	}
	public Boolean getClientHasMark() 
	{
		return clientHasMark;
	}
	public void setOfficeHasConflict(Boolean hasConflict) 
	{
		this.officeHasConflict = hasConflict;
		if(this.officeHasConflict)
			this.hasConflict = true;
	}
	public Boolean getOfficeHasConflict() 
	{
		return officeHasConflict;
	}
	public void setOfficeHasMark(Boolean hasMark) 
	{
		this.officeHasMark = hasMark;
		if(this.officeHasMark)
			this.hasMark = true;
	}
	public Boolean getOfficeHasMark() 
	{
		return officeHasMark;
	}
	public void setLocationHasConflict(Boolean hasConflict) 
	{
		this.locationHasConflict = hasConflict;
		if(this.locationHasConflict)
			this.hasConflict = true;
	}
	public Boolean getLocationHasConflict() 
	{
		return locationHasConflict;
	}
	public void setLocationHasMark(Boolean hasMark) 
	{
		this.locationHasMark = hasMark;
		if(this.locationHasMark)
			this.hasMark = true;
	}
	public Boolean getLocationHasMark() 
	{
		return locationHasMark;
	}
	public void setTravelHasConflict(Boolean hasConflict) 
	{
		this.travelHasConflict = hasConflict;
		if(this.travelHasConflict)
			this.hasConflict = true;
	}
	public Boolean getTravelHasConflict() 
	{
		return travelHasConflict;
	}
	public void setTravelHasMark(Boolean hasMark) 
	{
		this.travelHasMark = hasMark;
		if(this.travelHasMark)
			this.hasMark = true;
	}
	public Boolean getTravelHasMark() 
	{
		return travelHasMark;
	}
	// Zet de editable
	public void setIsEditable(Boolean editable) 
	{
		isEditable = editable;
	}
	// Geeft de editable
	public Boolean getIsEditable() 
	{
		return isEditable;
	}
	// Controle of de status gewijzigd mag worden
	public Boolean canSubmit(Boolean canCheck)
	{	
		// True only when ChartStatusAdapter accepts the status for submission, given canCheck, and
		// the item is editable. The result is boxed again into a Boolean.
		return ChartStatusAdapter.canDayBeSubmitted(chartstatus,canCheck) && getIsEditable();
	}
	// Controle of de status gewijzigd mag worden
	public Boolean canRecover()
	{
		// True only when ChartStatusAdapter allows the status to be retrieved and the item is
		// editable.
		return ChartStatusAdapter.canDayBeRetrieved(chartstatus) && getIsEditable();
	}	
	
	@Override
	public void setDefaultListViewClick(IDefaultListViewItemClick listener)
	{
		this.listener = listener;
		
	}
	// Ruimt het item op
	public void Dispose() 
	{
		// After this call, onClick would dereference a null listener and getView a null context,
		// so run it only once the row is no longer shown.
		listener = null;
		if(mContext != null)
			mContext = null;
	}
	// Ruimt het item op
	@Override
	protected void finalize() throws Throwable
	{
		// Dispose runs before the superclass finalizer, so the same references are cleared when
		// the garbage collector finalizes the item.
		Dispose();
		super.finalize();
	}

	@Override
	public void onClick(View view)
	{
		// Both week picker arrows land here with position 0, and the listener tells previous from
		// next by the view. The listener must already be set.
		listener.OnDefaultListViewItemClick(view,0);
	}
	/**
	 * The item keeps no position: getPosition gives 0 and setPosition ignores its argument.
	 */
	@Override
	public int getPosition()
	{
		return 0;
	}
	@Override
	public void setPosition(int m_Position)
	{
		
	}
	/**
	 * Gives no view. Rendering goes through getView(int).
	 */
	@Override
	public View CreateView(LayoutInflater m_layoutInflater, ViewGroup viewGroup)
	{
		return null;
	}
	/**
	 * Gives 0 for every item, so no item has a list id of its own.
	 */
	@Override
	public long GetListID()
	{
		return 0;
	}
	@Override
	public boolean IsSame(View view)
	{
		// This overload calls the other one with this item, which returns false, so both IsSame
		// methods return false for any argument.
		if(IsSame(this))
			return true;

		return false;
	}
	@Override
	public boolean IsSame(IListViewItem other)
	{	
		return false;
	}
}
