/*
 * Shows a single image from the file path passed in the intent extra "imageLocation", with a close
 * button that finishes the activity. onCreate reads the path and finishes at once when it is null
 * or blank. Otherwise it wires the views and decodes the file on the UI thread.
 */
package mch.careware.android.Gui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;

import mch.careware.android.R;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.StatusBarUtils;
import mch.careware.android.Utils.StringUtils;

public class frmImageViewer extends Activity implements View.OnClickListener 
{
	private Button backButton;
	private String imageLocation;
	private ImageView imageView;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    this.setContentView(R.layout.imageviewer);
	    
	    if ( SavedInstanceHelper.AppWasKilled(this, savedInstanceState)) {
	        return;
	    }  
	    
	    AppSwitchProtectionUtils.Protect(this);
	    StatusBarUtils.EnsureStatusBarColor(this);
		
	    ReadSuppliedBundle();
	    if(StringUtils.IsNullOrWhiteSpace(imageLocation))
	    {
	    	this.finish();
	    	return;
	    }
	    else
	    {
	    	CreateGui();
	    	LoadImage();
	    }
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
	
	/**
	 * Leaves imageLocation null when the intent has no extras, which onCreate then treats as
	 * blank.
	 */
	private void ReadSuppliedBundle() 
	{
		Bundle data = this.getIntent().getExtras();
		if(data != null)
		{
			this.imageLocation = data.getString("imageLocation");
		}
	}
	
	private void CreateGui() 
	{
		imageView = (ImageView)this.findViewById(R.id.imageView);
		backButton = (Button)this.findViewById(R.id.buttonClose);
		backButton.setOnClickListener(this);
	}
	
	private void LoadImage() 
	{
		// A failure to open the file is caught and leaves the view without an image. A file that
		// BitmapFactory can't decode gives a null bitmap, so nothing is shown either.
		try
	    {
	        if (imageView != null)
	        {
	        	File imgFile = new  File(this.imageLocation);
	        	FileInputStream fis = new FileInputStream(imgFile);
	        	// The finally block closes the stream whether or not decoding or display throws.
	        	try
	        	{
	        	Bitmap bm = BitmapFactory.decodeStream(fis);		        	
	        	this.imageView.setImageBitmap(bm);
	        	}
	        	finally
	        	{
	        		fis.close();
	        	}
	        }
	    }
	    catch (Exception ex)
	    {

	    }
	}

	@Override
	public void onClick(View view) 
	{
		// Compares by view ID, so a click from any view carrying the buttonClose ID finishes the
		// activity.
		if(view.getId() == R.id.buttonClose)
		{
			this.finish();
		}
	}
}
