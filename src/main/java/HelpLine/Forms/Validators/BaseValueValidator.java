package HelpLine.Forms.Validators;

import HelpLine.Forms.Managers.FormDataManager;

import android.content.Context;

import java.text.DecimalFormat;
import java.util.List;

import mch.careware.android.Utils.StringUtils;

/**
 * Base class for number-based validators.
 * Provides common functionality for parsing and validating numeric values.
 */
public class BaseValueValidator extends BaseValidator {

    /**
     * Decimal formatter for numeric values.
     */
    private static DecimalFormat decimalFormatter = new DecimalFormat("0.#######");

    /**
     * Creates a new BaseValueValidator with the specified validation key, form data manager, and context.
     *
     * @param validationKey      the validation key
     * @param formDataManager    the form data manager
     * @param context            the context
     */
    public BaseValueValidator(String validationKey, FormDataManager formDataManager, Context context) {
        super(validationKey, formDataManager, context);
    }

    @Override
    public List<String> Validate(Object value) {
        return null;
    }

    /**
     * Gets the parsed input value from the specified element name.
     *
     * @param elementName the element name
     * @return the parsed input value
     */
    protected Double GetParsedInputValue(String elementName) {
        Object temp = GetActualValue(elementName);

        // Only String element values are parsed. Any other stored type, or a missing element,
        // gives null.
        if (temp instanceof String) {
            return GetParsedValue((String) temp);
        }

        return GetParsedValue(null);
    }

    /**
     * Parses the specified string as a numeric value (integer or double).
     *
     * @param text the text to parse
     * @return the parsed numeric value, or null if parsing fails
     */
    protected static Double GetParsedValue(String text) {
        if (StringUtils.IsNullOrWhiteSpace(text)) {
            return null;
        }

        // Integer parsing is tried first. Text outside int range, or with a fraction or exponent,
        // falls through to Double.parseDouble. For example, "42" gives 42.0, "4.5" gives 4.5 and
        // "1e3" gives 1000.0.
        Integer integerValue = ParseAsInteger(text);
        if (integerValue != null) {
            return integerValue.doubleValue();
        }

        return ParseAsDouble(text);
    }

    /**
     * Parses the specified string as an integer.
     *
     * @param text the text to parse
     * @return the integer value, or null if parsing fails
     */
    protected static Integer ParseAsInteger(String text) {
        Integer intValue;

        try {
            intValue = Integer.parseInt(text);
        } catch (Exception e) {
            intValue = null;
        }

        return intValue;
    }

    /**
     * Parses the specified string as a double.
     *
     * @param text the text to parse
     * @return the double value, or null if parsing fails
     */
    protected static Double ParseAsDouble(String text) {
        Double doubleValue;

        try {
            // Double.parseDouble also accepts forms such as "NaN" and "Infinity" and ignores
            // surrounding whitespace.
            doubleValue = Double.parseDouble(text);
        } catch (Exception e) {
            doubleValue = null;
        }

        return doubleValue;
    }

    /**
     * Formats a double value as a string using the decimal formatter.
     *
     * @param value the value to format
     * @return the formatted string
     */
    protected static String FormatValue(Double value) {
        // Prints at most seven decimals, drops trailing zeros, and uses the default locale's
        // separator. For example, 42.0 prints as "42" and 0.12345678 as "0.1234568". A null value
        // gives "".
        return (decimalFormatter != null && value != null) ? decimalFormatter.format(value) : "";
    }
}
