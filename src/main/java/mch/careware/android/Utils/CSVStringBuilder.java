/*
 * Builds delimited text row by row, writing the separator before every column except the first on
 * a line. lastInserted records whether the current line already holds a column: null means the
 * line has just started, and NewLine resets it. Columns are written unquoted unless they are added
 * through the String form of AppendRawValue, which wraps them in double quotes and doubles any
 * inner quotes. toString returns the text built so far.
 */
package mch.careware.android.Utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class CSVStringBuilder
{
    private StringBuilder stringBuilder = null;
    private char separator = ';';
    private boolean allowNullChar = false;
    /**
     * Null at the start of a line; any non-null value, even "", means a separator is due before
     * the next column.
     */
    private String lastInserted = null;

    private void setBuilder(StringBuilder builder)
    {
        this.stringBuilder = builder;
    }

    public char getSeparator()
    {
        return this.separator;
    }

    public void setSeparator(char separator)
    {
        this.separator = separator;
    }

    public boolean getAllowNullChar()
    {
        return this.allowNullChar;
    }

    public void setAllowNullChar(boolean allowNullChar)
    {
        this.allowNullChar = allowNullChar;
    }

    public CSVStringBuilder(char separator, int capacity)
    {
        // Capacities below 16 are raised to 16.
        if (capacity < 16) capacity = 16;
        setBuilder(new StringBuilder(capacity));
        this.setSeparator(separator);
    }

    public CSVStringBuilder(StringBuilder builder)
    {
        if (builder == null)
            builder = new StringBuilder(16);
        setBuilder(builder);
        // A builder that already holds text counts as mid-line, so the first column appended gets
        // a separator in front of it; the separator stays at the default ';'.
        if (builder.length() != 0)
            lastInserted = "";
    }

    public CSVStringBuilder()
    {
        this(';', 16);
    }

    public CSVStringBuilder(char separator)
    {
        this(separator, 16);
    }

    public CSVStringBuilder(int capacity)
    {
        this(';', capacity);
    }

    /**
     * Writes only the separator, which leaves an empty field: appending a, an empty column and b
     * gives "a;;b".
     */
    public void AppendColumn()
    {
        AppendToBuilder((String) null);
    }

    public void AppendColumn(String column)
    {
        AppendToBuilder(column);
    }

    public void AppendUnwrappedColumn(String column)
    {
        AppendToBuilder(column, false);
    }

    public void AppendRawValue(String column)
    {
        AppendRawValue(column, true);
    }

    /**
     * Unlike the ICSVStringer overload, the String form ends the line by default.
     */
    public void AppendRawValue(String column, boolean appendNewLine)
    {
        AppendToBuilder(column, true);
        if (appendNewLine)
            NewLine();
    }

    public void AppendRawValue(ICSVStringer column)
    {
        AppendRawValue(column, false);
    }

    public void AppendRawValue(ICSVStringer column, boolean appendNewLine)
    {
        if (column != null)
            AppendToBuilder(column.ToCSVString(), false);
        else
            this.AppendColumn();
        if (appendNewLine)
            this.NewLine();
    }

    private void AppendToBuilder(String column)
    {
        AppendToBuilder(column, false);
    }

    private void AppendToBuilder(String column, boolean wrap)
    {
        if (lastInserted != null)
            stringBuilder.append(this.getSeparator());

        if (column != null)
        {
            // Unless null characters are allowed, every "/0" substring is removed first, and
            // lastInserted keeps the stripped text.
            if (!getAllowNullChar())
                column = TrimNullChar(column);

            lastInserted = column;
            stringBuilder.append(wrap ? WrapValue(column) : column);
        }
        else
            lastInserted = "";
    }

    public void AppendColumn(ICSVStringer column)
    {
        if (column != null)
            AppendColumn(column.ToCSVString());
        else
            this.AppendColumn();
    }

    public void AppendColumn(char column)
    {
        AppendToBuilder(Character.toString(column));
    }

    public void AppendColumn(boolean column)
    {
        AppendToBuilder(Boolean.toString(column));
    }

    public void AppendColumn(byte column)
    {
        AppendToBuilder(Byte.toString(column));
    }

    public void AppendColumn(short column)
    {
        AppendToBuilder(Short.toString(column));
    }

    public void AppendColumn(int column)
    {
        AppendToBuilder(Integer.toString(column));
    }

    public void AppendColumn(long column)
    {
        AppendToBuilder(Long.toString(column));
    }

    public void AppendColumn(double column)
    {
        AppendToBuilder(Double.toString(column));
    }

    public void AppendColumn(float column)
    {
        AppendToBuilder(Float.toString(column));
    }

    public void NewLine()
    {
        // %n gives the platform line separator, not a fixed CRLF.
        stringBuilder.append(String.format("%n"));
        lastInserted = null;
    }

    public void AppendColumn(BigDecimal column)
    {
        AppendToBuilder(column.toString());
    }

    public void AppendColumn(Date column)
    {
        if (column == null)
            AppendColumn();
        else
            AppendColumn(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZ").format(column));
    }

    public void AppendColumn(Object column)
    {
        if (column == null)
            AppendColumn();
        else if (column instanceof ICSVStringer)
            AppendToBuilder(((ICSVStringer) column).ToCSVString());
        else
            AppendToBuilder(column.toString());
    }

    private String WrapValue(String value)
    {
        // The value is wrapped in quotes and each embedded quote is doubled, so a"b becomes
        // "a""b".
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    /**
     * Removes every "/0" sequence from the value.
     */
    private String TrimNullChar(String value)
    {
        return value.replace("/0", "");
    }

    /**
     * Generates a String from a object array using the CSVStringBuilder
     * @param objects Objects to append
     * @return CSV representation
     */
    public static String CreateCSVString(Object[] objects) {
        // Uses the default ';' separator and writes no line break; a null element gives an empty
        // field.
        CSVStringBuilder builder = new CSVStringBuilder();

        for (Object object : objects)
            builder.AppendColumn(object);

        return builder.toString();
    }

    @Override
    public String toString()
    {
        return stringBuilder.toString();
    }
}
