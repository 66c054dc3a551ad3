/*
 * Reads "true", "yes", "1" or "ja" in any letter case as true, and anything else, null included,
 * as false.
 */
package mch.careware.android.Utils;

public class BooleanUtils {

    public static Boolean isTrue(String value) {
        return value != null && (String.CASE_INSENSITIVE_ORDER.compare("true", value) == 0
                || String.CASE_INSENSITIVE_ORDER.compare("yes", value) == 0
                || String.CASE_INSENSITIVE_ORDER.compare("1", value) == 0
                || String.CASE_INSENSITIVE_ORDER.compare("ja", value) == 0);
    }
}
