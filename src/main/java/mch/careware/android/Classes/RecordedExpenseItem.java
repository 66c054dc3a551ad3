/*
 * Backs one row of a recorded expense list. It stores identifiers, the recorded amount, the
 * amount's unit type and trip details, and builds an Android View for the row. getView picks a
 * layout by type, stripes odd positions, formats the value according to the type code, and shows
 * start and end captions when the layout has them. The Context given at construction is kept for
 * inflating layouts and reading colors and strings. The DecimalFormat is built once per item.
 */
package mch.careware.android.Classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Date;

import mch.careware.android.R;
import mch.careware.android.Utils.ColorHelper;
import mch.careware.android.Utils.StringUtils;

public class RecordedExpenseItem {
	private long internalItemID;
	private int recordedID;
	private int expenseID;
	private String title;
	private double recordedValue;
	private String type;
	/**
	 * Both odometer readings start at -1 until a setter runs.
	 */
	private int kmStart = -1;
	private int kmEnd = -1;
	private DecimalFormat format;
	
	private String licensePlate;
	private Date date;
	private String remark;
	private int teamID;
	
	private boolean hasStartAddress, hasEndAddress;
	private String TitleStart;
	private String TitleEnd;
	
	private Context mContext;
	
	private Integer autoGen;
	
	public RecordedExpenseItem(Context context)
	{
		mContext = context;
		CreateFormats();
	}
	
	/**
	 * Uses two decimals with half-up rounding, so 7.126 shows as 7.13 and 3 shows as 3.00. The
	 * decimal separator follows the default locale, since DecimalFormat is built from a pattern
	 * only.
	 */
	private void CreateFormats()
	{
		format = new DecimalFormat("#0.00");
		format.setRoundingMode(RoundingMode.HALF_UP);
	}
	
	public void setRecordedID(int recordedID)
	{
		this.recordedID = recordedID;
	}
	
	public int getRecordedID()
	{
		return recordedID;
	}
	
	public void setInternalItemID(long internalItemID)
	{
		this.internalItemID = internalItemID;
	}
	
	public long getInternalItemID()
	{
		return internalItemID;
	}
	
	public void setExpenseID(int expenseID)
	{
		this.expenseID = expenseID;
	}
	
	public int getExpenseID()
	{
		return expenseID;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public void setRecordedValue(double recordedValue)
	{
		this.recordedValue = recordedValue;
	}
	
	public double getRecordedValue()
	{
		return recordedValue;
	}
	
	public void setType(String type)
	{
		this.type = type;
	}
	
	public String getType()
	{
		return type;
	}
	
	public void setKmStart(int kmStart)
	{
		this.kmStart = kmStart;
	}
	
	public int getKmStart()
	{
		return kmStart;
	}
	public void setKmEnd(int kmEnd)
	{
		this.kmEnd = kmEnd;
	}
	
	public int getKmEnd()
	{
		return kmEnd;
	}
	
	public void setLicensePlate(String licensePlate)
	{
		this.licensePlate = licensePlate;
	}
	
	public String getLicensePlate()
	{
		return licensePlate;
	}
	
	public void setDate(Date date)
	{
		this.date = date;
	}
	
	public Date getDate()
	{
		return date;
	}
	
	public void setRemark(String remark)
	{
		this.remark = remark;
	}
	
	public String getRemark()
	{
		return this.remark;
	}
	
	public void setTeamID(int teamID)
	{
		this.teamID = teamID;
	}
	
	public int getTeamID()
	{
		return this.teamID;
	}
	
	/**
	 * type must be non-null, because it is upper-cased before any comparison, which makes the type
	 * codes case-insensitive. Rows at odd positions (1, 3, 5) get the light blue background, while
	 * position 0 keeps the layout default. KM and NUM truncate the value to an int, so 12.9 shows
	 * as "12 km" or "12x". OPN replaces the title with the open-registration string. Any other
	 * unknown type leaves the value empty.
	 */
	public View getView(int position) {
		View v = null;
		
		LayoutInflater iflater = LayoutInflater.from(mContext);
		
		String typeUpperCase = type.toUpperCase();
		
		// Only KMAUTO uses the auto-km layout. Every other type, unknown ones included, gets the
		// standard layout.
		if(!(typeUpperCase.equals("KMAUTO")))
		{
			v = iflater.inflate(R.layout.recordedexpenseitem, null);
		}
		else {
			
			v = iflater.inflate(R.layout.recordedexpenseitemautokm, null);
		}


		if(position % 2 == 1)
		{
			v.findViewById(R.id.itemBackground).setBackgroundColor(ColorHelper.getColor(mContext, R.color.supportive_light_blue));
		}
		
		TextView titleView = ((TextView) v.findViewById(R.id.Title));
		TextView valueView = ((TextView) v.findViewById(R.id.Value));
		
		titleView.setText(title);
		
		if(typeUpperCase.equals("KM"))
		{
			valueView.setText(((int)recordedValue) + " km");
		}
		else if(typeUpperCase.equals("NUM"))
		{
			valueView.setText(((int)recordedValue) + "x");
		}
		else if(typeUpperCase.equals("CUR"))
		{
			valueView.setText(format.format(recordedValue));
		}
		else if(typeUpperCase.equals("OPN"))
		{
			titleView.setText(mContext.getText(R.string.km_registration_open));
			valueView.setText("? km");
		}
		else if(typeUpperCase.equals("KMAUTO"))
		{
			// A KMAUTO value of exactly 0 is shown as unknown. Any other value uses the
			// two-decimal format, so 15.5 shows as "15.50 km".
			if(recordedValue==0)
				valueView.setText("? km");
			else
				valueView.setText(format.format(recordedValue) + " km");
		}
		else
		{
			valueView.setText( ""); //Should be empty
		}
		
		// findViewById returns null when the chosen layout has no start caption, so the block is
		// skipped then. An explicit start title comes first. Failing that, the generic
		// specific-address text appears if a start address was flagged. Otherwise the caption is
		// set to GONE so it takes no space.
		if(v.findViewById(R.id.StartTitle) != null)
		{
			TextView titleStartView = (TextView) v.findViewById(R.id.StartTitle);
			
			if(!StringUtils.IsNullOrWhiteSpace(getTitleStart()))	{
				titleStartView.setVisibility(View.VISIBLE);
				titleStartView.setText(getTitleStart());
			}
			//Then check if there is a location
			else if(hasStartAddress){
				titleStartView.setVisibility(View.VISIBLE);
				titleStartView.setText(R.string.frmcost_specific_address);
			}
			else
			{
				titleStartView.setVisibility(View.GONE);
			}
		}
		
		// The end caption follows the same order as the start caption: the title first, then the
		// address flag, and otherwise the caption is hidden.
		if(v.findViewById(R.id.EndTitle) != null)
		{
			TextView titleEndView = (TextView) v.findViewById(R.id.EndTitle);
			
			if(!StringUtils.IsNullOrWhiteSpace(getTitleEnd())){
				titleEndView.setVisibility(View.VISIBLE);
				titleEndView.setText(getTitleEnd());
			}
			//Then check if there is a location
			else if(hasEndAddress)
			{
				titleEndView.setVisibility(View.VISIBLE);
				titleEndView.setText(R.string.frmcost_specific_address);
			}
			else
			{
				titleEndView.setVisibility(View.GONE);
			}
		}
		
		return v;
	}

	public String getTitleStart() {
		return TitleStart;
	}

	public void setTitleStart(String titleStart) {
		TitleStart = titleStart;
	}

	public String getTitleEnd() {
		return TitleEnd;
	}

	public void setTitleEnd(String titleEnd) {
		TitleEnd = titleEnd;
	}
	
	public void SetHasStartAddress(boolean hasStartAddress) {
		this.hasStartAddress = hasStartAddress;
	}
	
	public void SetHasEndAddress(boolean hasEndAddress) {
		this.hasEndAddress = hasEndAddress;
	}

	public Integer getAutoGen() {
		return autoGen;
	}

	public void setAutoGen(Integer autoGen) {
		this.autoGen = autoGen;
	}
}
