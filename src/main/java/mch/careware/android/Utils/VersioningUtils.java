package mch.careware.android.Utils;

import android.content.Context;
import android.content.pm.PackageManager;

public final class VersioningUtils {

    /**
     * The versionName of the installed app, e.g. "4.2.1". Null when the package cannot be read.
     */
    public static String GetVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.LogError("[VersioningUtils] Unable to read the app version", e);
            return null;
        }
    }
}
