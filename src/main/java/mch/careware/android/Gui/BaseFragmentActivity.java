package mch.careware.android.Gui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.widget.Toast;

import mch.careware.android.R;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.PermissionUtils;
import mch.careware.android.Utils.StatusBarUtils;

/**
 * Base activity that gives every subclass a title-less window, app-switch protection, a set status
 * bar color and the locale chosen in the app.
 */
public class BaseFragmentActivity extends FragmentActivity
{
	protected ProgressDialog progressDialog;

	// ===========================================================
	// Overrides
	// ===========================================================

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// This must run before any content is set, so subclasses call super.onCreate before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		AppSwitchProtectionUtils.Protect(this);
		StatusBarUtils.EnsureStatusBarColor(this);
	}

	protected void ShowProgressDialog(String message)
	{
		ShowProgressDialog(message, this.getString(R.string.process_moment), false);
	}

	protected void ShowProgressDialog(String message, String title, boolean isCancelable)
	{
		// Each call closes the dialog that an earlier call showed and creates a new one; the field,
		// through which a subclass closes it, keeps the one showing.
		if (progressDialog != null)
			progressDialog.dismiss();
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(isCancelable);
		progressDialog.show();
	}

	protected void showToast(int resourceTextID)
	{
		showToast(this.getString(resourceTextID));
	}

	protected void showToast(String text)
	{
		showToast(text, Toast.LENGTH_LONG);
	}

	protected void showToast(String text, int duration)
	{
		Toast.makeText(this, text, duration).show();
	}

	@Override
	protected void onDestroy()
	{
		progressDialog = null;
		super.onDestroy();
	}

	@Override
	protected void attachBaseContext(Context newBase)
	{
		// This ensures that the language of the context is used
		super.attachBaseContext(LocaleUtils.updateLocale(newBase));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Re-apply the chosen locale after a configuration change
		super.onConfigurationChanged(newConfig);

		// This runs after super, so the chosen locale is applied over the one in newConfig.
		LocaleUtils.updateLocale(this);
	}

	protected boolean HasAccessIfNotRequestAccess(String[] permissions, int requestCode, String stringNeeded)
	{
		return PermissionUtils.HasAccessIfNotRequestAccess(this, permissions, requestCode, stringNeeded);
	}


	// ASK PERMISSIONS

	protected void RequestPermission(String permission, int requestCode)
	{
		// When a rationale should be shown, nothing is requested and no result callback follows.
		// Otherwise a request is made, including when the permission is already granted, so the
		// caller's result handler runs in both of those cases.
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
		{
			// Must we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission) == false)
			{
				// No explanation needed, we can request the permission
				ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
			}
		}
		else
		{
			// Permission already granted
			ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
		}
	}

	// ASK PERMISSIONS - END
}
