/*
 * Converts between Date values and the strings used in form data, and turns string lists into Gson
 * arrays. Each call builds a fresh SimpleDateFormat, so no formatter instance is shared between
 * calls. Formatting always uses the full timestamp pattern, while parsing tries that pattern first
 * and then the date-only one.
 */
package HelpLine.Forms.Serialization;

import com.google.gson.JsonArray;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.StringUtils;

public class SerializationUtils {

    private static DateFormat getDateTimeFormat(){
        return getDateFormat(SerializationConstants.DateFormat);
    }

    private static DateFormat getDateFormat(){
        return getDateFormat(SerializationConstants.DateFormatDate);
    }

    private static DateFormat getDateFormat(String pattern) {
        return new SimpleDateFormat(pattern);
    }

    public static String FormatDateTime(Date date) {
        if (date == null)
            return null;

        DateFormat format = getDateTimeFormat();

        return format.format(date);
    }

    /**
     * Null gives an empty string rather than null. The value passes through DateTime.getDate and
     * is still written with the full timestamp pattern.
     */
    public static String GetDateValue(Date fieldValue) {

        if (fieldValue == null)
            return "";

        Date date = DateTime.getDate(fieldValue);

        return FormatDateTime(date);
    }

    public static String GetDateTimeValue(Date fieldValue) {

        if (fieldValue == null)
            return "";

        return FormatDateTime(fieldValue);
    }

    public static String GetTimeValue(Date fieldValue) {
        return GetTimeValue(fieldValue, false);
    }

    /**
     * Without clearDate the whole date is kept, so non-null input gives the same text as
     * GetDateTimeValue.
     */
    public static String GetTimeValue(Date fieldValue, boolean clearDate) {
        if (fieldValue == null)
            return "";

        Date date = fieldValue;

        // Moves the time onto 1900-01-01 so only the time part is meaningful
        if (clearDate) {
            Calendar calendar = Calendar.getInstance();

            calendar.setTime(date);
            calendar.set(Calendar.YEAR, 1900);
            calendar.set(Calendar.MONTH, Calendar.JANUARY);
            calendar.set(Calendar.DAY_OF_MONTH, 1);

            date = calendar.getTime();
        }

        return FormatDateTime(date);
    }

    /**
     * Returns null for blank input or text neither pattern accepts; failures are only logged.
     * Parsing reads a leading match, so a timestamp with milliseconds other than .000 fails the
     * first pattern, and the fallback then keeps only its date part, at midnight.
     */
    public static Date ParseDateTime(String value) {
        if (StringUtils.IsNullOrWhiteSpace(value))
            return null;

        Date date = null;

        LogUtils.LogDebug("[SerializationUtils] Parsing: " + value);

        try {
            DateFormat parser = getDateTimeFormat();
            parser.setLenient(false);
            date = parser.parse(value);
        } catch (Exception ex) {
            LogUtils.LogDebug("[SerializationUtils][ParseDateTime] Could not parse: " + value);

            try {
                DateFormat parser = getDateFormat();
                parser.setLenient(false);
                date = parser.parse(value);
            } catch (Exception fallbackEx) {
                LogUtils.LogDebug("[SerializationUtils][ParseDateTime] Could not parse with fallback: " + value);
            }

        }

        return date;
    }

    /**
     * Null input gives null rather than an empty array, and element order is kept.
     */
    public static JsonArray toJsonArray(List<String> array) {
        if (array == null)
            return null;

        JsonArray jsonArray = new JsonArray();

        for (String element : array) {
            jsonArray.add(element);
        }

        return jsonArray;
    }
}
