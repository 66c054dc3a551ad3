/*
 * Shows one of three legend layouts (roster, cost or time), picked by the int extra "type", inside
 * the legendHolder container. A close button finishes the activity. onCreate reads the type, wires
 * the button, then inflates the matching layout.
 */
package mch.careware.android.Gui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import mch.careware.android.R;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.StatusBarUtils;

public class frmLegend extends Activity implements View.OnClickListener
{
	/**
	 * Values accepted in the "type" extra; fillInfo maps each one to its own legend layout.
	 */
	public final static int TYPE_ROSTER = 1;
	public final static int TYPE_COST = 2;
	public final static int TYPE_TIME = 3;
	/**
	 * Roster is used when the intent has no extras or the extras lack the "type" key.
	 */
	private int type = frmLegend.TYPE_ROSTER;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    // Returns before setContentView here, so a killed-app restart skips all view setup.
	    if ( SavedInstanceHelper.AppWasKilled(this, savedInstanceState)) {
            return;
        }  
	    this.setContentView(R.layout.frmlegend);
	    
	    AppSwitchProtectionUtils.Protect(this);
	    StatusBarUtils.EnsureStatusBarColor(this);
		
	    ReadSuppliedBundle();
	    CreateGui();
	    fillInfo(); 
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) 
	{
        super.onConfigurationChanged(newConfig);
        LocaleUtils.updateLocale(this);
    }
	
	@Override
    protected void attachBaseContext(Context base) 
	{
        super.attachBaseContext(LocaleUtils.updateLocale(base));
    }
	
	private void ReadSuppliedBundle() 
	{
		Bundle data = this.getIntent().getExtras();
		if(data != null)
		{
			this.type = data.getInt("type", frmLegend.TYPE_ROSTER);
		}
	}
	
	private void CreateGui() 
	{
		Button closeButton = (Button) findViewById(R.id.buttonClose);
		closeButton.setOnClickListener(this);
	}
	
	private void fillInfo() 
	{
		View view = null;
		switch(type)
		{
			case TYPE_ROSTER:
				view = LayoutInflater.from(this).inflate(R.layout.legendroster, null);
				break;
			case TYPE_COST:
				view = LayoutInflater.from(this).inflate(R.layout.legendcosts, null);
				break;
			case TYPE_TIME:
				view = LayoutInflater.from(this).inflate(R.layout.legendtime, null);
				break;
		}
		
		LinearLayout viewHolder = (LinearLayout) this.findViewById(R.id.legendHolder);
		// Removing existing children first keeps exactly one legend in the holder even if fillInfo
		// runs again.
		viewHolder.removeAllViews();
		viewHolder.addView(view);
	}
	
	@Override
	public void onClick(View view) 
	{
		if(view.getId() == R.id.buttonClose)
		{
			finish();
		}
	}
}
