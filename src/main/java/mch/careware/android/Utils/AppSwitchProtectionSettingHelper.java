/*
 * Decides how strongly screens are protected when the user switches away from the app, from the
 * NOT_SECURE_LEVEL configuration value. InitializeSetting maps that value to an
 * AppScreenSecurityLevel held in the static _currentLevel and applies or removes the window's
 * secure flag on the root activity. The two query methods give AppSwitchProtectionUtils what it
 * needs: whether other activities should be flagged secure, and whether the PIN screen is due on
 * return. Until InitializeSetting runs, or after ResetSetting, the level is Full.
 */
package mch.careware.android.Utils;

import android.app.Activity;
import android.support.v4.view.ViewCompat;
import android.view.Window;
import android.view.WindowManager;

import mch.careware.android.Adapter.ConfigAdapter;
import mch.careware.android.Entities.Security.AppScreenSecurityLevel;

public class AppSwitchProtectionSettingHelper 
{

	/**
	 * Full is the strictest level and serves as the default, so an unread or unknown setting keeps
	 * all protection on.
	 */
	private static AppScreenSecurityLevel _currentLevel = AppScreenSecurityLevel.Full;

	public static void InitializeSetting(Activity root) 
	{
		ConfigAdapter adapter = new ConfigAdapter();
		// A missing setting gives 0, which like any value other than 1 or 2 falls to Full below.
		int level = adapter.getConfigurationValueInt("NOT_SECURE_LEVEL", 0);

		switch (level)
		{
			case 1: 
			{
				_currentLevel = AppScreenSecurityLevel.Light;
				break;
			}
			case 2: 
			{
				_currentLevel = AppScreenSecurityLevel.Off;
				break;
			}
			default:
			{
				_currentLevel = AppScreenSecurityLevel.Full;
				break;
			}
		}
		
		// Only Full sets the secure flag. Light and Off both clear it.
		RemoveOrAddSecureFlag(root, _currentLevel == AppScreenSecurityLevel.Full);
	}
	
	private static void RemoveOrAddSecureFlag(Activity root, boolean useSecureFlag)
	{
		Window window = root.getWindow();
    WindowManager windowManager = root.getWindowManager();
    // Bit mask tested against, set on and cleared from the window's attribute flags.
    final int WindowManager_LayoutParams_FLAG_SECURE = 8192;
    
    int flags = window.getAttributes().flags;
    
    // Together with the next check, this leaves the window untouched when its flag already matches
    // the request, which avoids the costly detach and re-attach below.
    if (!useSecureFlag && (flags & WindowManager_LayoutParams_FLAG_SECURE) == 0) 
    {
        // Flag isn't set, so just quit.
        return;
    }
    
    if (useSecureFlag && (flags & WindowManager_LayoutParams_FLAG_SECURE) != 0) 
    {
        // Flag is already set, so just quit.
        return;
    }
    
    if (useSecureFlag) 
    {
        window.setFlags(WindowManager_LayoutParams_FLAG_SECURE, WindowManager_LayoutParams_FLAG_SECURE);
    } else {
        window.clearFlags(WindowManager_LayoutParams_FLAG_SECURE);
    }
    // Below here, we're going to try to force the flag to change by removing the
    // decor view and re-adding it if it's attached.
    
    // Is the contentView in the Activity attached to a Window?
    if (ViewCompat.isAttachedToWindow(window.getDecorView())) {
        // Removing the decor view and adding it back with the updated attributes makes a window
        // that is already showing pick up the flag change.
        windowManager.removeViewImmediate(window.getDecorView());
        windowManager.addView(window.getDecorView(), window.getAttributes());
    }
	}

	public static void ResetSetting() 
	{
		_currentLevel = AppScreenSecurityLevel.Full;
	}
	
	/**
	 * Read by AppSwitchProtectionUtils.Protect to decide whether each activity's window gets the
	 * secure flag.
	 */
	public static boolean ShouldActivitiesBeFlaggedAsSecure() 
	{
		return _currentLevel == AppScreenSecurityLevel.Full;
	}

	/**
	 * Light still asks for the PIN on return without blocking screenshots. Off asks for neither.
	 */
	public static boolean ShouldShowPinCodeScreenOnReturn() {
		return _currentLevel == AppScreenSecurityLevel.Full || _currentLevel == AppScreenSecurityLevel.Light;
	}

}
