/*
 * Locks the app behind the PIN screen when the user returns after being away longer than the
 * time-out. OnAppLeavesFocus stamps the time the app was left in _lastDefocus. OnAppEntersFocus
 * checks that stamp and launches frmPincode when the user is signed in, has a PIN, the security
 * level asks for it and the time-out has passed; otherwise it clears the timer. frmPincode
 * registers itself through SetPinCodeActivityReference, which stops a second prompt from being
 * launched. PinCodeWasEntered clears all state and, after a wrong PIN, finishes the activity that
 * was showing. The focus and PIN methods guard the shared static state with _lockObject.
 */
package mch.careware.android.Utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import mch.careware.android.Classes.TwoFactor.PincodeStep;
import mch.careware.android.Global;
import mch.careware.android.Gui.frmPincode;
import mch.careware.android.R;
import mch.careware.android.Security.Utils.SecureStorageUtils;

public class AppSwitchProtectionUtils
{
	/**
	 * Time-outs are in seconds, while the time stamps are milliseconds, so WasLefLongEnough
	 * multiplies by 1000.
	 */
	private static final int normalTimeOut = 5 * 60; // 5 minutes (in seconds)
	private static final int extendedTimeOut = 5 * 60; // 5 minutes (in seconds)
	/**
	 * Current time-out. ExtendTimeOut changes it, and the next return to the app that shows no PIN
	 * screen sets it back to normalTimeOut.
	 */
	private static int secondTimeOut = normalTimeOut; // 5 minutes (in seconds)

	/**
	 * Milliseconds from currentTime when the app was last left. A null value means no timer is
	 * running, and WasLefLongEnough is then false.
	 */
	private static Long _lastDefocus;
	private static final Object _lockObject = new Object();
	/**
	 * Weak references let a finished form or activity be collected. A cleared reference counts as
	 * no form in HasWeakReference.
	 */
	private static WeakReference<frmPincode> existingPincodeForm;
	private static WeakReference<Activity> callingActivity;
	
	public static void Protect(Activity currentActivity)
	{
		if (AppSwitchProtectionSettingHelper.ShouldActivitiesBeFlaggedAsSecure())
		{
			// Only the Full level blocks screenshots and the recent-apps preview. The task
			// description is set at every level.
			currentActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}
		
		SetTaskDescription(currentActivity);
	}
	
	
	// Set the task description of the activity
	private static void SetTaskDescription(Activity currentActivity)
	{
		// Task descriptions require SDK version 21 or higher
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			String appName = currentActivity.getString(R.string.app_name);
			Bitmap titleIcon = BitmapFactory.decodeResource(currentActivity.getResources(), R.drawable.launcher_icon);
			int backgroundColor = ContextCompat.getColor(currentActivity, R.color.content_medium_blue);

			// Gives the entry in the recent-apps list the app name, the launcher icon and a fixed
			// background colour.
			currentActivity.setTaskDescription(new ActivityManager.TaskDescription(appName, titleIcon, backgroundColor));
		}
	}
	
	public static void ExtendTimeOut()
	{
		LogUtils.LogDebug("AppSwitchProtectionUtils: Extending the time-out to: " + Integer.toString(extendedTimeOut) + " seconds.");
		
		secondTimeOut = extendedTimeOut;
	}
	
	private static void ResetTimeOut()
	{
		LogUtils.LogDebug("AppSwitchProtectionUtils: Resetting the time-out normal value of: " + Integer.toString(normalTimeOut) + " seconds.");

		secondTimeOut = normalTimeOut;
	}
	
	public static void OnAppLeavesFocus(Activity fromActivity)
	{
		synchronized (_lockObject)
		{
			// An activity with a parent is embedded in a host activity, so its focus changes are
			// ignored and only the host counts.
			if(!IsTabActivity(fromActivity))
			{
				// Each leave restarts the timer unless it has already expired. Example: left at 0
				// s, left again at 100 s, so the timer restarts at 100 s. If the second leave came
				// at 400 s, the stamp from 0 s would be kept so the PIN still shows.
				if(!ShouldShowPinScreen())
				{
					_lastDefocus = currentTime();
					LogUtils.LogDebug("AppSwitchProtectionUtils: Start the timer");
				}
				else
				{
					LogUtils.LogDebug("AppSwitchProtectionUtils: Timer already running or not signed in yet");
				}
			}
			else 
			{
				LogUtils.LogDebug("AppSwitchProtectionUtils: Tab Activity detected, skipping action");
			}
		}
	}

	public static void OnAppEntersFocus(Activity currentActivity)
	{
		synchronized (_lockObject)
		{
			if(!IsTabActivity(currentActivity))
			{
				// No prompt is launched while a registered pincode form is still alive. If a form
				// is alive, neither branch runs, so the stamp survives until PinCodeWasEntered
				// clears it.
				if(ShouldShowPinScreen() && !HasWeakReference())
				{
					LogUtils.LogDebug("AppSwitchProtectionUtils: Show the pin code screen");
					ShowPinScreen(currentActivity);
				}
				else if (!HasWeakReference()) {
					// Returning within the time-out stops the timer, so the next leave starts a
					// fresh one.
					_lastDefocus = null;
					LogUtils.LogDebug("AppSwitchProtectionUtils: Reset the timer");
					
					if (secondTimeOut != normalTimeOut) {
						ResetTimeOut();
					}
				}
			}
			else
			{
				LogUtils.LogDebug("AppSwitchProtectionUtils: Tab Activity detected, skipping action");
			}
		}
	}
	
	private static void ShowPinScreen(Activity currentActivity)
	{
		// Stops a second PIN screen from stacking on top of one that is registered, or on top of
		// the PIN screen itself.
		if(!HasWeakReference() && !(currentActivity instanceof frmPincode))
		{
			// Remembered so PinCodeWasEntered can finish this activity if the PIN is wrong.
			callingActivity = new WeakReference<Activity>(currentActivity);
			Intent intent = new Intent(currentActivity, frmPincode.class);
			// The Reactivated step tells frmPincode it is re-checking a returning user.
			intent.putExtra("step", PincodeStep.Reactivated.getValue());
			currentActivity.startActivity(intent);
			LogUtils.LogDebug("AppSwitchProtectionUtils: frmPincode launched");
		}
		else
		{
			LogUtils.LogDebug("AppSwitchProtectionUtils: frmPincode screen already active, or current activity is frmPincode");
		}
	}

	public static void SetPinCodeActivityReference(frmPincode pinCodeWeakreference)
	{
		existingPincodeForm = new WeakReference<frmPincode>(pinCodeWeakreference);
	}
	
	/**
	 * Clearing the timer and both references means the next prompt needs a new leave and another
	 * full time-out.
	 */
	public static void PinCodeWasEntered(boolean pinWasCorrect)
	{
		synchronized (_lockObject)
		{
			LogUtils.LogDebug("AppSwitchProtectionUtils: Pin code was entered, resetting");
			
			existingPincodeForm = null;
			
			// Responsible for finish the current activity
			if(!pinWasCorrect && callingActivity != null && callingActivity.get() != null)
			{
				LogUtils.LogDebug("AppSwitchProtectionUtils: Pin code failed, finish the activity");
				callingActivity.get().finish();		
			}
			
			callingActivity = null;
			_lastDefocus = null;
		}
	}
	
	private static boolean ShouldShowPinScreen()
	{
		// All four conditions must hold. With Off as the level, or no stored PIN, the screen is
		// never shown.
		return IsSignedIn() && SecureStorageUtils.HasPinCode() && WasLefLongEnough() && AppSwitchProtectionSettingHelper.ShouldShowPinCodeScreenOnReturn();
	}
	
	private static boolean WasLefLongEnough()
	{
		long now = currentTime();
		
		// A clock that moved backwards also counts as having been away long enough
		return _lastDefocus != null && ((now - _lastDefocus) >= (secondTimeOut * 1000) || now < _lastDefocus);
	}
	
	private static boolean HasWeakReference()
	{
		return (existingPincodeForm != null && existingPincodeForm.get() != null);
	}
	
	private static boolean IsTabActivity(Activity currentActivity)
	{
		return (currentActivity != null && currentActivity.getParent() != null);
	}
	
	private static boolean IsSignedIn()
	{
		// Signed in means the global application context holds a WCF user.
		return (Global.getGlobalApplicationContext().getWCFUser() != null);
	}
	
	private static long currentTime()
	{
		// Wall-clock time follows changes to the device clock, which is why WasLefLongEnough also
		// treats a backwards jump as time away.
		return Calendar.getInstance().getTimeInMillis();
	}
}
