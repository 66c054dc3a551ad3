package mch.careware.android.Utils;

/**
 * Preferences kept per signed-in user: the key is stored as "<key>_<claim>" in
 * HELPLINE_USER_SETTING, so users on one device do not share them.
 */
public final class UserPreferenceUtils {

    public static boolean GetBooleanValue(String key, String claim) {
        return PreferenceUtils.getStoredBooleanValue(MakeKey(key, claim), PreferenceUtils.HELPLINE_USER_SETTING);
    }

    public static void StoreBooleanValue(String key, String claim, boolean value) {
        PreferenceUtils.storeBooleanValue(MakeKey(key, claim), value, PreferenceUtils.HELPLINE_USER_SETTING);
    }

    private static String MakeKey(String key, String claim) {
        return key + "_" + claim;
    }
}
