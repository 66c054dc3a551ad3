package mch.careware.android.Utils;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import mch.careware.android.R;

public final class StatusBarUtils {

    /**
     * Colors the status bar with the app color, the same one the task description uses (see
     * AppSwitchProtectionUtils). Status bar colors exist from API 21.
     */
    public static void EnsureStatusBarColor(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorHelper.getColor(activity, R.color.content_medium_blue));
        }
    }
}
