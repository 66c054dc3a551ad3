package mch.careware.android.Control;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import mch.careware.android.R;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.StatusBarUtils;

/**
 * The forced password change during sign-in, when the user's password has expired. A changed
 * password returns RESULT_OK; cancel or Back returns RESULT_CANCELED.
 */
public class ChangePasswordActivity extends Activity implements ChangePasswordControl.IChangePasswordAction {

	private ChangePasswordControl changePasswordControl;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changepasswordactivity);
		StatusBarUtils.EnsureStatusBarColor(this);

		changePasswordControl = (ChangePasswordControl) findViewById(R.id.ChangePasswordHolder);
		changePasswordControl.SetCancelText(R.string.nav_cancel);
		changePasswordControl.SetAcceptText(R.string.save);
		changePasswordControl.AddListener(this);
	}

	@Override
	protected void onDestroy()
	{
		if (changePasswordControl != null)
			changePasswordControl.RemoveListener(this);
		super.onDestroy();
	}

	@Override
	public void PasswordChanged(View control)
	{
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Only a cancel ends the screen; after a refused change the fields are cleared and the user
	 * can try again.
	 */
	@Override
	public void PasswordChangedFailed(View control, boolean isCancelled)
	{
		if (isCancelled)
		{
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void onBackPressed()
	{
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void attachBaseContext(Context newBase)
	{
		super.attachBaseContext(LocaleUtils.updateLocale(newBase));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		LocaleUtils.updateLocale(this);
	}
}
