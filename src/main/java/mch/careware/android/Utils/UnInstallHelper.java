package mch.careware.android.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import mch.careware.android.R;

/**
 * Finds and removes the legacy app that cannot run beside this one. Its package name is the
 * setting R.string.legacy_app_package; an empty setting means there is no legacy app.
 */
public final class UnInstallHelper {

    public static boolean IsOldAppInstalled(Context context) {
        String packageName = context.getString(R.string.legacy_app_package);
        if (StringUtils.IsNullOrWhiteSpace(packageName))
            return false;

        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the system dialog that asks the user to uninstall the legacy app.
     */
    public static void UninstallOldApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + activity.getString(R.string.legacy_app_package)));
        activity.startActivity(intent);
    }
}
