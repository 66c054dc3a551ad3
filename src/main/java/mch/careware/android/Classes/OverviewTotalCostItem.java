/*
 * Holds one row of a cost overview list and builds its Android view on demand from a numeric view
 * type: a per-day total, a per-week total, a week header or a week picker with previous and next
 * arrows. Callers fill the amounts, counts and flags through the setters, set the view type, and
 * then call getView, which inflates a fresh layout on each call and writes only the values above
 * zero. The per-category conflict and mark setters also raise the aggregate flags that getView
 * tests before it shows any per-category icon. Clicks on the week picker arrows are passed on to
 * the listener set through setDefaultListViewClick.
 */
package mch.careware.android.Classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Date;

import mch.careware.android.Adapter.ChartStatusAdapter;
import mch.careware.android.Gui.Adapter.IDefaultListViewItemClick;
import mch.careware.android.Gui.Adapter.IListViewItem;
import mch.careware.android.R;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.Date.PeriodUtils;

public class OverviewTotalCostItem implements View.OnClickListener, IListViewItem
{
	/**
	 * Used by getView both to inflate layouts and to read the period title string resource.
	 */
	private Context			mContext;
	private IDefaultListViewItemClick listener;

	/**
	 * Picks the layout in getView: 5 is the day total, 6 the week total, 4 the week header and 8
	 * the week picker; any other value makes getView return null.
	 */
	private int viewType;
	private int restitutions;
	private int declaration;
	
	private Date date;
	private double value;
	private double kilometers;
	private double kilometersValue;
	private double restitutionsValue;
	private double declarationValue;

	/**
	 * Checked by ChartStatusAdapter in canSubmit and canRecover; it holds the constructor's
	 * initial value until setChartstatus is called.
	 */
	private String 		chartstatus;
	/**
	 * Starts true, so submit and recover are decided by the status alone until a caller turns
	 * editing off.
	 */
	private boolean 	isEditable;

	/**
	 * These aggregate flags gate the per-category icons. The per-category setters only ever raise
	 * them to true and never lower them.
	 */
	private boolean hasConflict;
	private boolean hasMark;

	private boolean kilometersHasConflict;
	private boolean kilometersHasMark;
	private boolean restitutionsHasConflict;
	private boolean restitutionsHasMark;
	private boolean declarationHasConflict;
	private boolean declarationHasMark;

    /**
     * Built once by CreateFormats in the constructor and reused on every getView call.
     */
    private	DecimalFormat fullRoundedFormat;
    private	DecimalFormat doubleFrictionFormat;
	
	public OverviewTotalCostItem(Context context)
	{
		chartstatus = "";
		isEditable = true;

		mContext = context;

		CreateFormats();
	}
	
	/**
	 * Both formats round half up. "#0.00" always keeps two decimals, so 0.125 becomes "0.13" and
	 * 3.5 becomes "3.50". "#0" drops the decimals, so 12.5 becomes "13".
	 */
	private void CreateFormats()
	{
    	// Maak de formatter aan
    	doubleFrictionFormat = new DecimalFormat("#0.00");
    	
    	// Force 2 afrondings methode
    	doubleFrictionFormat.setRoundingMode(RoundingMode.HALF_UP);
    	
    	// Maak de formatter aan
    	fullRoundedFormat = new DecimalFormat("#0");
    	
    	// Force 2 afrondings methode
    	fullRoundedFormat.setRoundingMode(RoundingMode.HALF_UP);		
	}

	/**
	 * The position argument is not read. Types 4 and 8 return from inside their own branch. Type 6
	 * and a non-empty type 5 fall through to the shared code that fills the amount fields, so both
	 * of those layouts must contain every id looked up there.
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
			if(value == 0 && kilometers == 0 && restitutions == 0 && declaration == 0)
				return layoutInflater.inflate(R.layout.emptylistviewitem, null);
			else
			{
				// Uitlezen items
				view = layoutInflater.inflate(R.layout.overviewtotalcostitem, null);
				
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
			view = layoutInflater.inflate(R.layout.overviewweektotalcostitem, null);
		}
		// Week header
		else if(viewType == 4)
		{
			// Voeg de header
			return layoutInflater.inflate(R.layout.overviewtotalcostweekheader, null);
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
            
            // Returning here means the picker never gets amount fields or icons.
            return view;
		}
		else
			return null;


		// This line is reached only for type 6 and for a non-empty type 5, so view is not null
		// here.
		TextView textBottom = (TextView)view.findViewById(R.id.totalitemDayValue);
		TextView textBottomKilometers = (TextView)view.findViewById(R.id.totalitemKM);
		TextView textBottomKilometersPrice = (TextView)view.findViewById(R.id.totalitemKMValue);
		TextView textBottomRestitution = (TextView)view.findViewById(R.id.totalitemRestitution);
		TextView textBottomRestitutionPrice = (TextView)view.findViewById(R.id.totalitemRestitutionValue);
		TextView textBottomDeclaration = (TextView)view.findViewById(R.id.totalitemDeclaration);
		TextView textBottomDecarationPrice = (TextView)view.findViewById(R.id.totalitemDeclarationValue);
		
		
		// Any exception thrown while value or kilometers is formatted is caught and ignored. Those
		// two fields then keep the text the layout defines, and the fields below are still filled.
		try
		{
			// Uur prijs
			if(value > 0)
			{
				// A field is written only when its value is above zero, so zero and negative
				// amounts keep the layout's text. For example, kilometers of 12.5 shows "13km",
				// while 0.4 shows "0km" because it is still above zero.
				String price = doubleFrictionFormat.format(value);
				textBottom.setText(price);
			}
			// Aantal kilometer
			if(kilometers > 0)
				textBottomKilometers.setText(fullRoundedFormat.format(kilometers) + "km");
	
		} catch(Exception ex)
		{
			
		}
			
		// Kilometerprijs
		if(kilometersValue > 0)
			textBottomKilometersPrice.setText(doubleFrictionFormat.format(kilometersValue));
		// Aantal restitutie
		if(restitutions > 0)
			textBottomRestitution.setText(Integer.toString(restitutions) + "x");
		// Restitutie prijs
		if(restitutionsValue > 0)
			textBottomRestitutionPrice.setText(doubleFrictionFormat.format(restitutionsValue));
		// Aantal declaraties
		if(declaration > 0)
			textBottomDeclaration.setText(Integer.toString(declaration) + "x");
		// Declaratie prijs
		if(declarationValue > 0)
			textBottomDecarationPrice.setText(doubleFrictionFormat.format(declarationValue));

		// Laat de conflicten en overrides zien
		// Alleen bij het het totaal waarden op basis van dagen maken we de iconen zichtbaar
		if(viewType == 5)
		{
	       	// The aggregate flag is tested before the category flag. If setHasConflict(false) is
	       	// called after a category setter, every conflict icon stays hidden even while a
	       	// category flag is true.
	       	if(hasConflict)
	       	{
	       		if(kilometersHasConflict)
	       			view.findViewById(R.id.overlapKM).setVisibility(View.VISIBLE);
	       		if(restitutionsHasConflict)
	       			view.findViewById(R.id.overlapRestitution).setVisibility(View.VISIBLE);
	       		if(declarationHasConflict)
	       			view.findViewById(R.id.overlapDeclaration).setVisibility(View.VISIBLE);
	       	}
	       	// Als de override bestaat -> toon icoon
	       	if(hasMark)
	       	{
	       		// A mark icon needs both hasMark and its own category flag to be true.
	       		if(kilometersHasMark)
	       			view.findViewById(R.id.managersMarkKM).setVisibility(View.VISIBLE);
	       		if(restitutionsHasMark)
	       			view.findViewById(R.id.managersMarkRestitution).setVisibility(View.VISIBLE);
	       		if(declarationHasMark)
	       			view.findViewById(R.id.managersMarkDeclaration).setVisibility(View.VISIBLE);
	    	}
		}
		// Einde controle over overrides
	       
		// Geef de view terug
		return view;
	}
	// Zet het view type
	public void setViewType(int viewType) 
	{
		this.viewType = viewType;
	}
	// Geeft het view type terug
	public int getViewType()
	{
		return viewType;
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
	/**
	 * Both week picker arrows land here. The clicked view is passed on with position 0, so the
	 * listener tells previous from next by the view. The listener must already be set, or this
	 * call throws a NullPointerException.
	 */
	@Override
	public void onClick(View view)
	{
		listener.OnDefaultListViewItemClick(view,0);
	}
	public void setValue(double value) 
	{
		this.value = value;
	}
	public double getValue() 
	{
		return value;
	}
	public void setKilometers(double kilometers) 
	{
		this.kilometers = kilometers;
	}
	public double getKilometers() 
	{
		return kilometers;
	}
	public void setKilometersValue(double kilometersValue) 
	{
		this.kilometersValue = kilometersValue;
	}
	public double getKilometersValue() 
	{
		return kilometersValue;
	}
	public void setRestitutions(int restitutions) 
	{
		this.restitutions = restitutions;
	}
	public int getRestitutions() 
	{
		return restitutions;
	}
	public void setRestitutionsValue(double restitutionsValue ) 
	{
		this.restitutionsValue = restitutionsValue ;
	}
	public double getRestitutionsValue() 
	{
		return restitutionsValue;
	}
	
	public void setDeclarations(int declarations) 
	{
		this.declaration = declarations;
	}
	public int getDeclarations() 
	{
		return declaration;
	}
	public void setDeclarationsValue(double declarationsValue) 
	{
		this.declarationValue = declarationsValue;
		
	}
	public double getDeclarationsValue() 
	{
		return declarationValue;
	}

	public void setHasConflict(boolean hasConflict) 
	{
		this.hasConflict = hasConflict;
	}
	public boolean getHasConflict() 
	{
		return hasConflict;
	}
	public void setHasMark(boolean hasMark) 
	{
		this.hasMark = hasMark;
	}
	public boolean getHasMark() 
	{
		return hasMark;
	}	
	/**
	 * Setting true also raises hasConflict. Setting false leaves hasConflict as it was, so
	 * clearing one category never clears the aggregate.
	 */
	public void setKilometersHasConflict(boolean hasConflict) 
	{
		this.kilometersHasConflict = hasConflict;
		if(this.kilometersHasConflict)
			this.hasConflict = true;
	}
	public boolean getKilometersHasConflict() 
	{
		return kilometersHasConflict;
	}
	public void setKilometersHasMark(boolean hasMark) 
	{
		this.kilometersHasMark = hasMark;
		if(this.kilometersHasMark)
			this.hasMark = true;
	}
	public boolean getKilometersHasMark() 
	{
		return kilometersHasMark;
	}
	public void setRestitutionsHasConflict(boolean hasConflict) 
	{
		this.restitutionsHasConflict = hasConflict;
		if(this.restitutionsHasConflict)
			this.hasConflict = true;
	}
	public boolean getRestitutionsHasConflict() 
	{
		return restitutionsHasConflict;
	}
	public void setRestitutionsHasMark(boolean hasMark) 
	{
		this.restitutionsHasMark = hasMark;
		if(this.restitutionsHasMark)
			this.hasMark = true;
	}
	public boolean getRestitutionsHasMark() 
	{
		return restitutionsHasMark;
	}
	public void setDeclarationsHasConflict(boolean hasConflict) 
	{
		this.declarationHasConflict = hasConflict;
		if(this.declarationHasConflict)
			this.hasConflict = true;
	}
	public boolean getDeclarationsHasConflict() 
	{
		return declarationHasConflict;
	}
	public void setDeclarationsHasMark(boolean hasMark) 
	{
		this.declarationHasMark = hasMark;
		if(this.declarationHasMark)
			this.hasMark = true;
	}
	public boolean getDeclarationsHasMark() 
	{
		return declarationHasMark;
	}
	// Controle of de status gewijzigd mag worden
	public boolean canSubmit(boolean canCheck)
	{	
		// True only when ChartStatusAdapter accepts the current status for submission, given
		// canCheck, and the item is editable.
		return ChartStatusAdapter.canDayBeSubmitted(chartstatus,canCheck) && getIsEditable();
	}
	// Controle of de status gewijzigd mag worden
	public boolean canRecover()
	{
		return ChartStatusAdapter.canDayBeRetrieved(chartstatus) && getIsEditable();
	}
	// Zet de editable
	public void setIsEditable(boolean editable) 
	{
		isEditable = editable;
		
	}
	// Geeft de editable
	public boolean getIsEditable() 
	{
		return isEditable;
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
	@Override
	public void setDefaultListViewClick(IDefaultListViewItemClick listener)
	{
		this.listener = listener;		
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
	@Override
	public long GetListID()
	{
		return 0;
	}
	/**
	 * This overload calls the other one with this item, which returns false, so both IsSame
	 * methods return false for any argument.
	 */
	@Override
	public boolean IsSame(View view)
	{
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
