/*
 * Shows a radio group where the user picks a resource type for a generated KM cost. Public type
 * constants 1 to 5 map to radio button ids 0 to 4 by subtracting one. SetResourceTypeSelected
 * turns a type into an id, GetSelection turns the checked id back into a type, and Validate
 * rejects an empty choice. Each constructor builds the group and then fills it.
 */
package mch.careware.android.Gui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import mch.careware.android.R;

public class AddGenerateKMChooseTypeControl extends LinearLayout implements ICanValidate
{
	/***
	 * no selection possible resouce
	 */
	public static final int NONE 				= 0;
	/***
	 * selecting a client as resource
	 */
	public static final int CLIENTTYPE 			= 1;
	/***
	 * selecting an office task as resource
	 */
	public static final int OFFICETASKTYPE 		= 2;
	/***
	 * selecting a location as resource
	 */
	public static final int LOCATIONTYPE 		= 3;
	/***
	 * selecting an employee as resource
	 */
	public static final int EMPLOYEETYPE 		= 4;
	/***
	 * selecting an address as resource
	 */
	public static final int SPECIFICADDRESSTYPE = 5;
	
	/***
	 * id for each radio button option
	 */
	private static final int CLIENTTYPEOPTION				= CLIENTTYPE - 1;
	/**
	 * Subtracting one keeps the ids at 0 to 4, e.g. LOCATIONTYPE 3 gives option id 2; NONE gets no
	 * option.
	 */
	private static final int OFFICETASKTYPEOPTION			= OFFICETASKTYPE - 1;
	private static final int LOCATIONTYPEOPTION				= LOCATIONTYPE - 1;
	private static final int EMPLOYEETYPEOPTION				= EMPLOYEETYPE - 1;
	private static final int SPECIFICADDRESSTYPEOPTION 		= SPECIFICADDRESSTYPE - 1;
	
	/***
	 * Radio buttons
	 */
	private RadioGroup radioGroup;
	
	/***
	 * Constructor
	 * @param context
	 */
	public AddGenerateKMChooseTypeControl(Context context)
	{
		super(context);
		// CreateLayoutControls must run before Initialize, because Initialize adds buttons to
		// radioGroup and would hit a null field otherwise.
		CreateLayoutControls();
		Initialize();
	}
	public AddGenerateKMChooseTypeControl(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		CreateLayoutControls();
		Initialize();
	}
	public AddGenerateKMChooseTypeControl(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		CreateLayoutControls();
		Initialize();
	}
	
	/***
	 * Create layout controls
	 */
	private void CreateLayoutControls()
	{
		radioGroup = new RadioGroup(getContext());
		addView(radioGroup);
	}
	
	/***
	 * Initialize
	 */
	private void Initialize()
	{
		// Clearing first means a second call leaves one button per option instead of duplicates.
		radioGroup.removeAllViews();
		radioGroup.addView(
				CreateRadioButtonOption(R.string.frmcostaddgeneratedkm_resourceoption_client, 
										CLIENTTYPEOPTION));
		radioGroup.addView(
				CreateRadioButtonOption(R.string.frmcostaddgeneratedkm_resourceoption_officetask, 
										OFFICETASKTYPEOPTION));
		radioGroup.addView(
				CreateRadioButtonOption(R.string.frmcostaddgeneratedkm_resourceoption_location, 
										LOCATIONTYPEOPTION));
		radioGroup.addView(
				CreateRadioButtonOption(R.string.frmcostaddgeneratedkm_resourceoption_employee, 
										EMPLOYEETYPEOPTION));
		radioGroup.addView(
				CreateRadioButtonOption(R.string.frmcostaddgeneratedkm_resourceoption_address, 
										SPECIFICADDRESSTYPEOPTION));
	}
	
	/***
	 * Create a radio button 
	 * @param textResourceId
	 * @param id
	 * @return
	 */
	private RadioButton CreateRadioButtonOption(int textResourceId, int id)
	{
		RadioButton radioButton = new RadioButton(getContext());
		
		// Explicit ids let radioGroup.check and getCheckedRadioButtonId find the buttons, so the
		// ids must stay distinct within the group.
		radioButton.setId(id);
		radioButton.setText(textResourceId);
		radioButton.setTextColor(Color.BLACK);
		return radioButton;
	}
	
	/***
	 * Set resource type selected
	 * @param resourceType
	 */
	public void SetResourceTypeSelected(int resourceType)
	{
		// A value outside 0 to 5 matches no case and leaves the current selection unchanged.
		switch (resourceType)
		{
			case CLIENTTYPE:
			case OFFICETASKTYPE:
			case LOCATIONTYPE:
			case EMPLOYEETYPE:
			case SPECIFICADDRESSTYPE:
				// For example, EMPLOYEETYPE 4 checks the button with id 3.
				radioGroup.check(resourceType-1);
				break;
				
			case NONE:
				radioGroup.clearCheck();
				break;
		}
	}
	
	// ICanValidate implementation -----------------------------------------------------------------------------------
	@Override
	public void Validate() throws Exception
	{
		// RadioGroup reports -1 when no button is checked, so any negative id means nothing was
		// chosen.
		if (radioGroup.getCheckedRadioButtonId() < 0)
			throw new NothingSelectedException("No item has been selected", false);
	}
	
	/***
	 * Get the selection option
	 * @return
	 */
	public int GetSelection()
	{
		// With nothing checked, the id is -1, which matches no case and falls through to NONE.
		int id = radioGroup.getCheckedRadioButtonId();
		switch (id)
		{
			case CLIENTTYPEOPTION:
				return CLIENTTYPE;
			case OFFICETASKTYPEOPTION:
				return OFFICETASKTYPE;
			case LOCATIONTYPEOPTION:
				return LOCATIONTYPE;
			case EMPLOYEETYPEOPTION:
				return EMPLOYEETYPE;
			case SPECIFICADDRESSTYPEOPTION:
				return SPECIFICADDRESSTYPE;
		}
		return NONE;
	}
}
