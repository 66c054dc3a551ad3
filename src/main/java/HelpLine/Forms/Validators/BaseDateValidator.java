package HelpLine.Forms.Validators;

import HelpLine.Forms.Enums.DateTimeType;
import HelpLine.Forms.Managers.FormDataManager;
import HelpLine.Forms.Serialization.SerializationUtils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.StringUtils;

/**
 * Base class for date-related validators.
 * Provides common functionality for parsing and validating dates and times.
 */
public class BaseDateValidator extends BaseValidator {

    /**
     * The type of date/time to validate (Date, Time, or DateTime).
     */
    protected DateTimeType type;

    /**
     * Creates a new BaseDateValidator with the specified validation key and type.
     *
     * @param validationKey    the validation key
     * @param type             the type of date/time to validate
     * @param formDataManager  the form data manager
     * @param context          the context
     */
    public BaseDateValidator(String validationKey, DateTimeType type, FormDataManager formDataManager, Context context) {
        super(validationKey, formDataManager, context);
        this.type = type;
    }

    @Override
    public List<String> Validate(Object value) {
        // The base type accepts everything. Only subclasses that override Validate produce errors.
        return new ArrayList<>(0);
    }

    /**
     * Gets the parsed value from the specified element name as a string.
     *
     * @param elementName the element name
     * @return the parsed value as a string
     */
    protected String GetParsedValue(String elementName) {
        Object temp = GetActualValue(elementName);

        // Strings pass through unchanged, and Dates are serialized with SerializationUtils so both
        // share one text form. Any other stored type, or a missing element, gives null, which the
        // subclasses treat as "no bound".
        if (temp instanceof String) {
            return (String) temp;
        } else if (temp instanceof Date) {
            return SerializationUtils.FormatDateTime((Date) temp);
        }

        return null;
    }

    /**
     * Checks if a value differs from another text, ignoring case.
     *
     * @param value the value to check
     * @param text  the text to compare
     * @return true if the value does not equal the text; otherwise, false
     */
    protected boolean IsParsedValue(String value, String text) {
        // Returns true when the looked-up text differs, ignoring case, from the configured text. A
        // null looked-up value is compared as "".
        return !((value != null) ? value : "").equalsIgnoreCase(text);
    }

    /**
     * Parses a text value into a date object.
     *
     * @param text the text to parse
     * @return the parsed date, or null if parsing fails
     */
    protected Date ParseToDateValue(String text) {
        if (StringUtils.IsNullOrWhiteSpace(text)) {
            return null;
        }

        Date parsedDate = SerializationUtils.ParseDateTime(text);
        if (parsedDate == null) {
            return null;
        }

        // For Time, the calendar day is pinned to 1 January 2000 so that only the time of day
        // decides comparisons. For example, 14:30 on any day becomes 2000-01-01 14:30.
        // Calendar.getInstance uses the device's default time zone.
        if (type == DateTimeType.Time) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(parsedDate);
            calendar.set(Calendar.YEAR, 2000);
            calendar.set(Calendar.MONTH, Calendar.JANUARY);
            calendar.set(Calendar.DATE, 1);
            return calendar.getTime();
        } else if (type == DateTimeType.Date) {
            return DateTime.getDate(parsedDate);
        }

        return parsedDate;
    }

    /**
     * Parses a predefined date value.
     *
     * @param text the text to parse
     * @return the parsed date, or null if parsing fails
     */
    protected Date ParsePredefinedDateValue(String text) {
        return ParseToDateValue(text);
    }

    /**
     * Formats a parsed date value as a string.
     *
     * @param text the date text to format
     * @return the formatted date string
     */
    protected String FormatParsedDateValue(String text) {
        Date parsedDate = ParseToDateValue(text);
        if (parsedDate == null) {
            // Text that cannot be parsed is returned unchanged, so the error message still shows
            // the configured bound.
            return text;
        }

        String format;
        if (type == DateTimeType.Time) {
            format = "HH:mm";
        } else if (type == DateTimeType.Date) {
            format = "EEE, dd MMM yyyy";
        } else {
            format = "EEE, dd MMM yyyy | HH:mm";
        }

        // The pattern uses the device's default locale for day and month names. A Time value of
        // half past two in the afternoon prints as "14:30".
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(parsedDate);
    }

    /**
     * Gets a date/time string from a value.
     *
     * @param value the value to convert
     * @return the date/time string
     */
    protected String GetDateTimeString(Object value) {
        // Any type other than Date or String yields null.
        String text = null;
        if (value instanceof Date) {
            text = SerializationUtils.FormatDateTime((Date) value);
        } else if (value instanceof String) {
            text = (String) value;
        }

        return text;
    }
}
