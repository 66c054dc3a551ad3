package HelpLine.Forms.Validators;

import HelpLine.Forms.Enums.ValidationKeys;
import HelpLine.Forms.Managers.FormDataManager;
import HelpLine.Forms.Utils.TextUtils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.R;

/**
 * Validates that the input contains a specified string value (case-insensitive).
 */
public class ContainsValidator extends BaseValidator {

    /**
     * containsValue names the form element whose value is searched for.
     */
    private String customErrorMessage;
    private String containsValue;

    public ContainsValidator(String containsValue, String customErrorMessage, FormDataManager dataManager, Context context) {
        super(ValidationKeys.ContainsValidator, dataManager, context);
        this.containsValue = containsValue;
        this.customErrorMessage = customErrorMessage;
    }

    @Override
    public List<String> Validate(Object value) {
        List<String> errors = new ArrayList<>();

        // If our value to check is a string, it could be the name of a form element whose value we will compare against instead of a predefined value, unless it is the value containing the text to compare against too
        Object text;
        // A String input is taken as an element name and looked up. Any other input is used as it
        // is.
        if (value instanceof String) {
            text = GetActualValue((String) value);
        } else {
            text = value;
        }

        // If the lookup yields a String, the text comes from the original value through TextUtils.
        // Otherwise the lookup result, or the raw input, becomes a string array that is matched
        // element by element.
        if (text instanceof String) {
            EnsureContains(GetValue(value), errors);
        } else {
            EnsureContains(GetTextValue(text), errors);
        }

        return errors;
    }

    private void EnsureContains(String value, List<String> errors) {
        String parsedValue = GetParsedValue();
        if (IsEmptyAndAllowed(value)) return;

        // If we are just running for effect, do not compare empty value with non-empty parsed value
        if (!IsEmptyAndRunningForEffect(value, parsedValue)) {
            // No search value means the check passes. An empty search string matches any text.
            if (parsedValue == null) return;
            if (containsIgnoreCase(value, parsedValue)) return;
        }

        // If we got here, then validation failed
        errors.add(DefaultOrCustomErrorMessage(
                String.format(getString(R.string.dynamicforms_validation_contains), (parsedValue != null) ? parsedValue : "null"),
                FormatCustomErrorMessage(customErrorMessage, parsedValue)));
    }

    private void EnsureContains(String[] array, List<String> errors) {
        String parsedValue = GetParsedValue();
        if (IsEmptyAndAllowed(array)) return;

        // If we are just running for effect, do not compare empty value with non-empty parsed value
        if (!IsEmptyArrayAndRunningForEffect(array, parsedValue)) {
            if (parsedValue == null) return;
            for (String element : array) {
                // Array elements must equal the search text, ignoring case, rather than contain
                // it. For example, ["abc"] fails for "ab", while the single-string form passes.
                if (element.equalsIgnoreCase(parsedValue)) return;
            }
        }

        // If we got here, then validation failed
        errors.add(DefaultOrCustomErrorMessage(
                String.format(getString(R.string.dynamicforms_validation_contains), (parsedValue != null) ? parsedValue : "null"),
                FormatCustomErrorMessage(customErrorMessage, parsedValue)));
    }

    private String GetParsedValue() {
        Object temp = GetActualValue(containsValue);
        // Integers become decimal text, for example 7 becomes "7". Any other stored type gives
        // null, which lets validation pass.
        if (temp == null) return null;

        String parsedValue = null;
        if (temp instanceof String) {
            parsedValue = (String) temp;
        } else if (temp instanceof Integer) {
            parsedValue = Integer.toString((int) temp);
        }

        return parsedValue;
    }

    private String GetValue(Object value) {
        return TextUtils.GetTextValue(value);
    }

    private String[] GetTextValue(Object value) {
        return TextUtils.ValueToStringArray(value, false);
    }

    /**
     * Scans start positions from the last possible one back to 0, and runs regionMatches only
     * where the first character matches in either case. If str is shorter than searchStr, the loop
     * never runs and the result is false. For example, "Hello" with "LL" tries positions 3 down to
     * 0 and matches at 2.
     */
    private static boolean containsIgnoreCase(String str, String searchStr) {
        int len = searchStr.length();
        if (len == 0) {
            return true;
        }

        char c = Character.toLowerCase(searchStr.charAt(0));
        char u = Character.toUpperCase(searchStr.charAt(0));
        for (int i = str.length() - len; i >= 0; i--) {
            char next = str.charAt(i);
            if (next == c || next == u) {
                if (str.regionMatches(true, i, searchStr, 0, len)) {
                    return true;
                }
            }
        }
        return false;
    }
}
