/*
 * Decides whether attachments download automatically for the current employee. A configuration
 * value (code A111) is read once and cached. A missing value or "not available" turns the feature
 * off outright; otherwise the employee's stored preference applies, with the configuration value
 * "on" as its default. Preferences are kept per employee number in a separate store.
 */
package mch.careware.android.Utils;

import mch.careware.android.Adapter.ConfigAdapter;
import mch.careware.android.Global;

public class EmployeePreferenceUtils {
    private static String AutomaticDownloadEnabled;
    public static final String EMPLOYEE_STORE = "HELPLINE_EMPLOYEE_SETTING";
    public static final String EMPLOYEE_AUTOMATIC_DOWNLOAD = "automatic_download_";

    public static boolean getAutomaticallyDownloadAttachments() {
        if (AutomaticDownloadEnabled == null)
            GetSettings();

        // The comparison ignores letter case and surrounding spaces, so " On " counts as on.
        if (AutomaticDownloadEnabled == null || AutomaticDownloadEnabled.toLowerCase().trim().equals("not available")) {
            return false;
        }

        return PreferenceUtils.getStoredBooleanValue(makeAutomaticallyDownloadAttachmentsKey(), EMPLOYEE_STORE, (AutomaticDownloadEnabled.toLowerCase().trim().equals("on")));
    }

    private static String GetSettings() {
        ConfigAdapter ca = new ConfigAdapter();
        AutomaticDownloadEnabled = ca.getConfigurationValue("A111");
        return AutomaticDownloadEnabled;
    }

    /**
     * Drops only the cached configuration; stored per-employee choices remain until ClearStore is
     * called.
     */
    public static void ResetSettings() {
        AutomaticDownloadEnabled = null;
    }

    public static void ClearStore() {
        PreferenceUtils.clearValues(EMPLOYEE_STORE);
    }

    public static void storeAutomaticallyDownloadAttachments(boolean automatic) {
        PreferenceUtils.storeBooleanValue(makeAutomaticallyDownloadAttachmentsKey(), automatic, EMPLOYEE_STORE);
    }

    /**
     * The key is the prefix followed by the employee number, for example automatic_download_42.
     */
    private static String makeAutomaticallyDownloadAttachmentsKey() {
        return EMPLOYEE_AUTOMATIC_DOWNLOAD + Global.getGlobalApplicationContext().getEmployee().getNumber();
    }
}
