/*
 * Caches a debug-logging flag kept in stored preferences. loggingEnabled reads the store only on
 * the first call and returns the cached value afterwards. setLogging writes both the store and the
 * cache, so later reads stay in step.
 */
package HelpLine.Application.Utils;

import mch.careware.android.Utils.PreferenceUtils;

public class LoggingUtils {
    private static final String SettingKey = "DEBUG_LOG_ENABLED";
    private static final String SettingStoreKey = "DEBUGGING";

    /**
     * Null means the stored value has not been read yet.
     */
    private static Boolean enabled;

    public static void initialize() {

    }

    public static boolean loggingEnabled() {
        if (enabled  != null) {
            return enabled;
        } else {
            enabled = PreferenceUtils.getStoredBooleanValue(SettingKey, SettingStoreKey);
            return enabled;
        }
    }

    public static void setLogging(boolean enable) {
        PreferenceUtils.storeBooleanValue(SettingKey, enable, SettingStoreKey);
        enabled = enable;
    }
}
