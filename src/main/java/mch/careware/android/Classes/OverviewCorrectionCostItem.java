/*
 * Builds a list row for a cost-related correction conflict. Calling setDate fills the first text
 * row and calling setExpenseTitle fills the second. getView shows both rows, a value formatted by
 * expense type and an icon picked by the inherited conflict type. expenseType must be set before
 * getView, because SetTextFor calls equalsIgnoreCase on it without a null check.
 */
package mch.careware.android.Classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Date;

import mch.careware.android.R;
import mch.careware.android.Utils.ColorHelper;
import mch.careware.android.Utils.Date.DateTime;

public class OverviewCorrectionCostItem extends OverviewCorrectionItem {
	
	private Context mContext;
	private DecimalFormat format;
	
	private Date date;
	private String expenseTitle;
	private String limitType;
	private String expenseType;
	private double limitValue;
	private double recordedValue;
	private int kmBegin;
	private int kmEnd;
	private String licensePlate;
	private String limitPeriod;
	private int expense_id;
	
	private String row1;
	private String row2;
	private String row3;
	
	public OverviewCorrectionCostItem(Context context){
		super(context);
		
		mContext = context;
		
		// Create formatters
		CreateFormats();
	}
	
	private void CreateFormats(){
		// Two fixed decimals with at least one integer digit and half-up rounding, so 3.456 shows
		// as "3.46" and 0.5 as "0.50".
		format = new DecimalFormat("#0.00");
		format.setRoundingMode(RoundingMode.HALF_UP);
	}
	
	// Set/Get
	public void setLimitType(String limitType){ this.limitType = limitType; }
	public String getLimitType() { return this.limitType; }
	
	public void setExpenseID(int ID){ this.expense_id = ID; }
	public int getExpenseID() { return this.expense_id; }
	
	public void setExpenseType(String expenseType){ this.expenseType = expenseType; }
	/**
	 * Also stores the title as the second row shown by getView.
	 */
	public void setExpenseTitle(String expenseTitle) { this.expenseTitle = expenseTitle; this.row2 = this.expenseTitle;}
	public String getExpenseTitle() { return this.expenseTitle; }
	public String getExpenseType() { return this.expenseType; }
	
	public void setLimitValue(double limitValue){ this.limitValue = limitValue; }
	public double getLimitValue() { return this.limitValue; }
	
	public void setRecordedValue(double recordedValue){ this.recordedValue = recordedValue; }
	public double getRecordedValue() { return this.recordedValue; }
	
	public void setKmBegin(int kmBegin) { this.kmBegin = kmBegin;}
	public int getKmBegin() { return this.kmBegin; }
	
	public void setKmEnd(int kmEnd) { this.kmEnd = kmEnd;}
	public int getKmEnd() { return this.kmEnd; }
	
	public void setLicensePlate(String licensePlate){this.licensePlate = licensePlate;}
	public String getLicensePlate() { return this.licensePlate; }
	
	public void setLimitPeriod(String limitPeriod){this.limitPeriod = limitPeriod;}
	public String getLimitPeriod() { return this.limitPeriod; }
	
	@Override
	public View getView(int position) {
		// Create a view based on the layout definition
		LayoutInflater li = LayoutInflater.from(mContext);
		// A fresh view is inflated on each call. Odd positions get the light blue background.
		View v = li.inflate(R.layout.overviewconflictcostitem, null);
		
		// Create a list of items with an alternating background color
	    if (position%2 == 1) v.findViewById(R.id.itemBackground).setBackgroundColor(ColorHelper.getColor(mContext,R.color.supportive_light_blue));
	    
	    // Set row3 data
	    if(row3 == null) if(limitType != null) row3 = "limit exceeded";
	    
	    // Variables
	    TextView conflictRow1 = (TextView)v.findViewById(R.id.conflictRow1);
	    TextView conflictRow2 = (TextView)v.findViewById(R.id.conflictRow2);
		TextView value = (TextView)v.findViewById(R.id.conflictValue);
		
		// Fill in all the controls
		conflictRow1.setText(row1);
		conflictRow2.setText(row2);
		
		SetTextFor(value);
		
        // Set image
        ImageView conflictImage = (ImageView)v.findViewById(R.id.conflictImage);
        
        // Conflict type constants come from the superclass. Any type not listed in the cases falls
        // back to the not_defined image.
        switch (getConflictType()){
	        case(TYPE_OVERLAP) : conflictImage.setImageResource(R.drawable.overlap); break;
	        case(TYPE_MARKED) : conflictImage.setImageResource(R.drawable.managers_mark); break;
	        case(TYPE_OPENKM) : conflictImage.setImageResource(R.drawable.wheel_stop); break;
	        case(6) : conflictImage.setImageResource(R.drawable.unknown); break;
	        default : conflictImage.setImageResource(R.drawable.not_defined); break;
        }

		// Return the view item
		return v;
	}
	
	private void SetTextFor(TextView textView){		
		// KM values are truncated, not rounded, by the int cast (12.9 gives "12 km"), and an
		// open-km conflict shows "? km" instead. NUM shows a whole count such as "3x". CUR uses
		// the two-decimal format with no unit. KMAUTO shows a string resource for 0 and two
		// decimals plus " km" otherwise. Any other type leaves the field empty.
		if(expenseType.equalsIgnoreCase("KM")){
			if(getConflictType() == TYPE_OPENKM){
				textView.setText("? km");
			}
			else{
				textView.setText((int)recordedValue + " km");
			}
		}
		else if(expenseType.equalsIgnoreCase("NUM")){
			textView.setText((int)recordedValue + "x");
		}
		else if(expenseType.equalsIgnoreCase("CUR")){
			textView.setText(format.format(recordedValue));
		}
		else if(expenseType.equalsIgnoreCase("KMAUTO")){
			if(recordedValue == 0) textView.setText(R.string.overview_correctioncost_undefined_kmauto);
			else textView.setText(format.format(recordedValue) + " km");
		}
		else  {
			textView.setText("");
		}
	}

	public void setDate(Date startDate) {
		this.date = startDate;
		// The formatted text is computed here, so later changes to the Date object passed in do
		// not change what getView shows.
		this.row1 = DateTime.FormatCorrection(startDate);
	}
	
	public Date getDate() { return this.date; }
}
