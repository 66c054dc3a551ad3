package mch.careware.android.Utils;

/**
 * Null-safe string helpers. The IsNullOr* checks take any CharSequence, so both String and the
 * Editable of an EditText can be passed.
 */
public final class StringUtils {

    public static boolean IsNullOrEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    /**
     * True for null, "" and text made only of whitespace, such as " \t\n".
     */
    public static boolean IsNullOrWhiteSpace(CharSequence value) {
        if (value == null)
            return true;

        for (int i = 0; i < value.length(); i++) {
            if (!Character.isWhitespace(value.charAt(i)))
                return false;
        }
        return true;
    }

    /**
     * Null becomes "", any other value is returned unchanged.
     */
    public static String EnsureValue(String value) {
        return value == null ? "" : value;
    }

    /**
     * Removes leading and trailing whitespace. Null stays null.
     */
    public static String Trim(String value) {
        return value == null ? null : value.trim();
    }

    /**
     * Removes trailing whitespace only, so " a " becomes " a". Null stays null.
     */
    public static String TrimEnd(String value) {
        if (value == null)
            return null;

        int end = value.length();
        while (end > 0 && Character.isWhitespace(value.charAt(end - 1)))
            end--;
        return value.substring(0, end);
    }

    /**
     * Removes every trailing occurrence of trimChar, so "a//" with '/' becomes "a". Null stays null.
     */
    public static String trimEnd(String value, char trimChar) {
        if (value == null)
            return null;

        int end = value.length();
        while (end > 0 && value.charAt(end - 1) == trimChar)
            end--;
        return value.substring(0, end);
    }

    /**
     * Cuts the value to at most maxLength characters. Shorter values and null are returned as they
     * are.
     */
    public static String Truncate(String value, int maxLength) {
        if (value == null || value.length() <= maxLength)
            return value;
        return value.substring(0, maxLength);
    }
}
