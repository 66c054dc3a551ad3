/*
 * Checks whether the app is exempt from Android battery optimization and asks the user for that
 * exemption. The package name always comes from the global application context, while the
 * PowerManager lookup and the settings request use the Context or Activity passed in. Below API 23
 * (M) the app counts as exempt and no request is sent.
 */
package mch.careware.android.Utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import mch.careware.android.Global;

public class BatterySaverHelper
{
    public static boolean IsIgnoredByBatterySaver(Context context)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        String packageName = GetPackageName();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // A missing PowerManager counts as exempt, so false comes back only when the service
        // confirms that optimizations apply.
        if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName))
            return false;
        else
            return true;
    }

    public static boolean HasPowerSavePermission(Activity activity){
        return DistributionOptionUtils.IsPowerSavingAllowed(activity);
    }

    @SuppressLint("BatteryLife")
    public static void RequestIgnorePowerSaveWithResult(Activity activity, int requestCode)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        final Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);

        intent.setData(Uri.parse("package:" + GetPackageName()));

        // A positive requestCode sends the outcome to the activity's onActivityResult; zero or a
        // negative value just opens the settings screen.
        if(requestCode > 0)
            activity.startActivityForResult(intent, requestCode);
        else
            activity.startActivity(intent);
    }

    private static String GetPackageName()
    {
        return Global.getGlobalApplicationContext().getPackageName();
    }

    public static boolean shouldShowPowerSaverWarning(Activity activity) {
        boolean shouldWarn = !BatterySaverHelper.IsIgnoredByBatterySaver(activity);
        // The warning appears only from API 26 (O) onward, although exemption is checked from API
        // 23.
        return shouldWarn
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
