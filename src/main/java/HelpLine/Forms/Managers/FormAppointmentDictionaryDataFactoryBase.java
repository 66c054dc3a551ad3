/*
 * Holds the static helpers shared by every section factory. Their main job is to store one list of
 * strings three ways: its first element under a singular key, a joined text under a plural key,
 * and each element under a numbered key. The date helpers and EnsureValue pass the work on to
 * SerializationUtils and StringUtils.
 */
package HelpLine.Forms.Managers;

import HelpLine.Forms.Serialization.SerializationUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import mch.careware.android.Utils.StringUtils;

public class FormAppointmentDictionaryDataFactoryBase
{
    /**
     * With values ["a", null, "b"] this stores arrayKey "a", csvKey "a, b", and then arrayKey/1
     * "a", arrayKey/2 "" and arrayKey/3 "b". The numbered entries keep every position, but the
     * joined text leaves out null or blank values.
     */
    public static void AddToDictionaryWithArray(final HashMap<String, Object> container, final String csvKey, final String arrayKey, List<String> values)
    {
        container.put(arrayKey, First(values));
        container.put(csvKey, CsvString(values));

        AddArrayToDictionary(container, arrayKey, values);
    }

    public static String First(final List<String> values)
    {
        return First(values, "");
    }

    public static String First(final List<String> values, String defaultValue)
    {
        // A null or empty list falls back to defaultValue, which is "" in the one-argument
        // overload.
        if (values != null && values.size() != 0)
            return values.get(0);

        return defaultValue;
    }

    public static String CsvString(final List<String> values)
    {
        return CsvString(values, ", ", false);
    }

    // pad: also keep null or blank values
    public static String CsvString(final List<String> values, String separator, boolean pad)
    {
        if (values == null || values.size() == 0)
            return "";

        // A blank separator is replaced by ", ", so callers cannot join values with nothing
        // between them.
        if (StringUtils.IsNullOrWhiteSpace(separator))
            separator = ", ";

        StringBuilder builder = new StringBuilder();
        for (String val : values)
        {
            if (!StringUtils.IsNullOrWhiteSpace(val) || pad)
            {
                // The separator is written only before the second and later kept values, so there
                // is never a leading or trailing separator.
                if (builder.length() > 0)
                    builder.append(separator);

                // When pad is set, a null value passes the test and StringBuilder appends it as
                // the text "null".
                builder.append(val);
            }
        }

        return builder.toString();
    }

    // Stores each value under "key/1", "key/2", ...
    public static void AddArrayToDictionary(HashMap<String, Object> container, final String arrayKey, final List<String> arrayValue)
    {
        // Nothing is written for a null list or a blank key, which would otherwise produce keys
        // like "/1".
        if (arrayValue == null || StringUtils.IsNullOrWhiteSpace(arrayKey))
            return;

        String[] values = arrayValue.toArray(new String[arrayValue.size()]);
        for (int i = 0; i < values.length; i++)
            container.put(arrayKey + "/" + (i + 1), values[i] != null ? values[i] : "");
    }

    public static String GetDateValue(final Date dtInput)
    {
        return SerializationUtils.GetDateValue(dtInput);
    }

    public static String GetDateTimeValue(final Date dtInput)
    {
        return SerializationUtils.GetDateTimeValue(dtInput);
    }

    public static String GetTimeValue(final Date dtInput)
    {
        return SerializationUtils.GetTimeValue(dtInput);
    }

    public static String EnsureValue(final String val)
    {
        return StringUtils.EnsureValue(val);
    }
}
