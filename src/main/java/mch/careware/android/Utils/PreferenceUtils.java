/*
 * Wraps Android SharedPreferences so callers can read, write and remove typed values by key
 * without handling a Context. Every method opens the named preference file in private mode through
 * the global application context, so Global must already hold its context before any call. Writers
 * use commit, which writes to disk before returning, so a value stored by one call is visible to
 * the next. Overloads without a file name use HELPLINE_REFERENCE_SETTING, and clearValue and
 * clearValuesForPrefix only ever work on that file.
 */
package mch.careware.android.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import mch.careware.android.Global;

public class PreferenceUtils {

    /**
     * Names of the separate preference files; keys in one file are independent of keys with the
     * same name in another, so clearing one file leaves the others intact.
     */
    public static final String HELPLINE_REFERENCE_SETTING = "HELPLINE_REFERENCE_SETTING";
    public static final String HELPLINE_VALIDATION_SETTING = "HELPLINE_VALIDATION_SETTING";
    public static final String HELPLINE_USER_SETTING = "HELPLINE_USER_SETTING";

    public static void storeStringValue(String key, String value, String preferenceName)
    {
        SharedPreferences sp = Global.getGlobalApplicationContext().getSharedPreferences(
                preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);

        // commit blocks until the write finishes; its boolean result is ignored, so a failed write
        // is not reported to the caller.
        editor.commit();
    }

    public static void storeStringValue(String key, String value) {
        storeStringValue(key, value, HELPLINE_REFERENCE_SETTING);
    }

    public static void storeLongValue(String key, long value, String preferenceName) {
        SharedPreferences sp = Global.getGlobalApplicationContext().getSharedPreferences(
                preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);

        editor.commit();
    }

    public static void storeLongValue(String key, long value) {
        storeLongValue(key, value, HELPLINE_REFERENCE_SETTING);
    }

    public static void storeBooleanValue(String key, boolean value, String preferenceName) {
        SharedPreferences sp = Global.getGlobalApplicationContext().getSharedPreferences(
                preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);

        editor.commit();
    }

    public static void storeBooleanValue(String key, boolean value) {
        storeBooleanValue(key, value, HELPLINE_REFERENCE_SETTING);
    }

    public static void storeIntValue(String key, int value, String preferenceName) {
        SharedPreferences sp = Global.getGlobalApplicationContext().getSharedPreferences(
                preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);

        editor.commit();
    }

    public static void storeIntValue(String key, int value) {
        storeIntValue(key, value, HELPLINE_REFERENCE_SETTING);
    }

    public static String getStoredStringValue(String key, String preferenceName, String defaultValue) {
        SharedPreferences sp = Global.getGlobalApplicationContext().getSharedPreferences(
                preferenceName, Context.MODE_PRIVATE);
        // A key that is absent yields defaultValue; a key stored under another type, such as a
        // long, makes SharedPreferences throw ClassCastException rather than convert the value.
        return sp.getString(key, defaultValue);
    }

    public static String getStoredStringValue(String key, String preferenceName) {
        // Missing keys read as null here, so callers must check for null before using the value.
        return getStoredStringValue(key, preferenceName, null);
    }

    public static String getStoredStringValue(String key) {
        return getStoredStringValue(key, HELPLINE_REFERENCE_SETTING);
    }

    public static long getStoredLongValue(String key, String preferenceName, long defaultValue) {
        SharedPreferences sp = Global.getGlobalApplicationContext().getSharedPreferences(
                preferenceName, Context.MODE_PRIVATE);
        return sp.getLong(key, defaultValue);
    }

    public static long getStoredLongValue(String key, String preferenceName) {
        // Absent long keys read as 0L, so a stored 0 and a missing key cannot be told apart.
        return getStoredLongValue(key, preferenceName, 0L);
    }
    public static long getStoredLongValue(String key) {
        return getStoredLongValue(key, HELPLINE_REFERENCE_SETTING);
    }

    public static int getStoredIntValue(String key, String preferenceName, int defaultValue) {
        SharedPreferences sp = Global.getGlobalApplicationContext().getSharedPreferences(
                preferenceName, Context.MODE_PRIVATE);
        return sp.getInt(key, defaultValue);
    }

    public static int getStoredIntValue(String key, String preferenceName) {
        // Absent int keys read as 0; ReferenceUtils relies on this by treating any value other
        // than 1 as identity disabled.
        return getStoredIntValue(key, preferenceName, 0);
    }

    public static int getStoredIntValue(String key) {
        return getStoredIntValue(key, HELPLINE_REFERENCE_SETTING);
    }
    public static boolean getStoredBooleanValue(String key, String preferenceName, boolean defaultValue) {
        SharedPreferences sp = Global.getGlobalApplicationContext().getSharedPreferences(
                preferenceName, Context.MODE_PRIVATE);
        return sp.getBoolean(key, defaultValue);
    }

    public static boolean getStoredBooleanValue(String key, String preferenceName) {
        return getStoredBooleanValue(key, preferenceName, false);
    }

    public static boolean getStoredBooleanValue(String key) {
        return getStoredBooleanValue(key, HELPLINE_REFERENCE_SETTING);
    }

    /**
     * Removes every key in the named file in one commit.
     */
    public static void clearValues(String preferenceName) {
        SharedPreferences sp = Global.getGlobalApplicationContext().getSharedPreferences(
                preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.commit();
    }

    public static void clearValues() {
        clearValues(HELPLINE_REFERENCE_SETTING);
    }

    /**
     * Always targets HELPLINE_REFERENCE_SETTING regardless of where the key was stored; removing
     * an absent key does nothing.
     */
    public static void clearValue(String key) {
        SharedPreferences sp = Global.getGlobalApplicationContext().getSharedPreferences(
                HELPLINE_REFERENCE_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        editor.commit();
    }

    public static void clearValuesForPrefix(String prefix) {
        SharedPreferences sp = Global.getGlobalApplicationContext().getSharedPreferences(
                HELPLINE_REFERENCE_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // Removals are queued on the editor and applied only at commit, so iterating the map from
        // getAll is not disturbed by them. A null or whitespace prefix matches every key and
        // empties the file; otherwise the match is case-sensitive, e.g. prefix "Identity" removes
        // "IdentityUrl" and "IdentityRealm" but keeps "EnvironmentIdentityLocation".
        Map<String, ?> allEntries = sp.getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            if (StringUtils.IsNullOrWhiteSpace(prefix) || entry.getKey().startsWith(prefix)) {
                editor.remove(entry.getKey());
            }
        }

        editor.commit();
    }

}
