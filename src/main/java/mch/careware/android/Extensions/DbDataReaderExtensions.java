/*
 * Reads typed values from an Android Cursor by column name, so that callers can fetch a field
 * without working out its index. Each name-based getter checks its arguments, resolves the name to
 * an ordinal through GetCaughtOrdinal and GetOrdinal, and then either reads the cursor directly or
 * passes the ordinal to an ordinal-based overload. Name matching ignores case, and unless the
 * requested name itself contains a dot, it ignores a prefix up to the first dot. The ordinal
 * overloads in the Nullable region return null for SQL NULL. The Try methods return a
 * caller-supplied default instead of throwing.
 */
package mch.careware.android.Extensions;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import mch.careware.android.Utils.CollectionUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.StringUtils;

/**
 * Helper methods for reading typed column values by column name from an {@link android.database.Cursor}.
 */
public class DbDataReaderExtensions {

    /**
     * Argument names reported by ArgumentNullException when the cursor or the column name is null.
     */
    private static final String ReaderIsNullValue       = "Reader";
    private static final String ArgumentIsNullValue     = "columnName";

    //region Helper methods

    /** Throw when {@param argument} is null.
     *
     * @param argument the object that is checked.
     * @param argumentName the name of the argument that we check.
     */
    private static void ThrowIfArgumentIsNull(Object argument, String argumentName) {
        // The argumentName is only used for the exception; nothing is thrown for a non-null
        // argument of any type.
        if (argument == null)
            throw new ArgumentNullException(argumentName);
    }

    /** Throw when {@param cursor} or {@param columnName} is null.
     *
     *
     * @param cursor the object that is (also) checked.
     * @param columnName the object that is checked.
     */
    private static void ThrowIfReaderOrColumnIsNull(Cursor cursor, String columnName) {
        // The cursor is checked first, so when both arguments are null the exception names the
        // reader.
        ThrowIfArgumentIsNull(cursor, ReaderIsNullValue);
        ThrowIfArgumentIsNull(columnName, ArgumentIsNullValue);
    }

    /** Whether the Cursor has a column named columnName (case insensitive).
     *
     * @param cursor
     * @param columnName
     * @return true when a column has been found with name columnName.
     */
    public static boolean HasField(Cursor cursor, String columnName) {

        // Compares full column names only, so "t.Id" does not match "Id" here.
        return HasField(cursor, columnName, false);
    }

    /**
     * Returns on the first case-insensitive match; unlike GetOrdinal it does not care whether a
     * name occurs twice. The cursor is not null-checked here.
     */
    public static boolean HasField(Cursor cursor, String columnName, boolean useTableNameIfFound) {
        String columnNameFound;

        for(int index = 0; index < cursor.getColumnCount(); index++) {
            columnNameFound = cursor.getColumnName(index);

            if(useTableNameIfFound) {
                // Stripping uses the last dot, so "a.b.Id" becomes "Id"; memberIndex > 0 leaves a
                // name with a leading dot, such as ".Id", unchanged.
                int memberIndex = columnNameFound.lastIndexOf('.');

                if(memberIndex > 0)
                    columnNameFound = columnNameFound.substring(memberIndex + 1);
            }

            if(columnNameFound.equalsIgnoreCase(columnName))
                return true;
        }

        return false;
    }

    //endregion

    //region Core methods & extensions

    /** Get ordinal number of column {@param columnName} int the results returned by {@param cursor}.
     *
     * @param cursor the object to search in.
     * @param columnName the column name to find ordinal number for.
     * @return the column  ordinal number of {@param columnName} between columns.
     * @throws IllegalArgumentException if not found or found more than once.
     */
    private static int GetOrdinal(Cursor cursor, String columnName) throws IllegalArgumentException {

        // Throws ArgumentNullException before any columns are read, so callers that skip their own
        // column check, such as GetCharFrom, still fail on a null name here.
        ThrowIfReaderOrColumnIsNull(cursor, columnName);

        String[] allColumns = GetColumnNames(cursor);
        // Stays -1 when GetOrdinalFrom throws or finds nothing; the two checks below turn those
        // cases into distinct messages.
        int ordinal         =-1;
        List<String> alternateNames     = null;
        // A dotted request such as "p.Id" is compared against full column names, while a plain
        // "Id" is compared against names with their prefix removed.
        boolean useNamePrefix           = columnName.contains(".");

        try {

            // GetOrdinalFrom throws on a second match, and that throw is the only way the
            // duplicate branch below is reached.
            ordinal = GetOrdinalFrom(allColumns, columnName, useNamePrefix);
        }
        catch(Exception e1) {

            // Recomputes every matching full name for the error message. For columns "p.Id" and
            // "q.Id" and request "Id", the message lists "p.Id, q.Id".
            alternateNames = GetAllNamesLike(allColumns, columnName, useNamePrefix);
        }

        if(!CollectionUtils.IsNullOrEmpty(alternateNames))
            throw new IllegalArgumentException("The requested column '" + columnName + "' occurs more than once as: " + FormatToSingleCSV(alternateNames));

        // No match at all: GetOrdinalFrom returned -1.
        if(ordinal < 0)
            throw new IllegalArgumentException("column '" + columnName + "' does not exist");

        return ordinal;
    }

    /**
     * Walks the names in index order and records the first match; a second match throws at once
     * instead of choosing one. A null array yields -1.
     */
    private static int GetOrdinalFrom(String[] columnNames, String nameToCheck, boolean checkAlsoWithFullName) {
        int result = -1;

        for(int index = 0; columnNames != null && index < columnNames.length; index++) {
            String currentColumnName = columnNames[index];

            // Removes everything up to the first dot, so "t.x.Id" is compared as "x.Id", unlike
            // HasField, which uses the last dot.
            if(!checkAlsoWithFullName && columnNames[index].indexOf(".") >= 0)
                currentColumnName = currentColumnName.substring(currentColumnName.indexOf(".") + 1);

            if(currentColumnName.equalsIgnoreCase(nameToCheck)) {
                if(result >= 0) // It already found a match
                    throw new IllegalArgumentException("More than one item found.");
                else
                    result = index;
            }
        }

        return result;
    }

    /**
     * Applies the same matching rule as GetOrdinalFrom but collects all matches and never throws.
     * It adds the unstripped name, so the message shows where each duplicate came from.
     */
    private static List<String> GetAllNamesLike(String[] columnNames, String nameToCheck, boolean checkAlsoWithFullName) {
        List<String> result = new ArrayList<>();

        for(int index = 0; columnNames != null && index < columnNames.length; index++) {
            String currentColumnName = columnNames[index];

            if(!checkAlsoWithFullName && columnNames[index].indexOf(".") >= 0)
                currentColumnName = currentColumnName.substring(currentColumnName.indexOf(".") + 1);

            if(currentColumnName.equalsIgnoreCase(nameToCheck))
                result.add(columnNames[index]);
        }

        return result;
    }

    /**
     * Puts ", " only between items; an empty iterable gives an empty string.
     */
    private static String FormatToSingleCSV(Iterable<String> names) {
        StringBuilder stringbuilder = new StringBuilder();

        for(String nameToAppend : names) {
            if(stringbuilder.length() > 0)
                stringbuilder.append(", ");
            stringbuilder.append(nameToAppend);
        }

        return stringbuilder.toString();
    }

    /** Like {@link #GetOrdinal(Cursor, String)} but returns a negative ordinal when an
     * {@link IndexOutOfBoundsException} occurs.
     *
     * @param cursor the object that has the columns.
     * @param columnName the name that is searched among the columns.
     * @return the column ordinal, or -1 on an {@link IndexOutOfBoundsException}.
     */
    private static int GetCaughtOrdinal(Cursor cursor, String columnName)
    {
        // Only IndexOutOfBoundsException is mapped to -1; the IllegalArgumentException for a
        // missing or duplicated column and the ArgumentNullException still reach the caller.
        try {

            return GetOrdinal(cursor, columnName);
        }
        catch(IndexOutOfBoundsException e) {

            return -1;
        }
    }

    /** Whether the column value for {@param columnName} is null.
     *
     * @param cursor the object that has the results to be checked.
     * @param columnName the column value to check.
     * @return true if column {@param columnName} is null.
     */
    public static boolean IsDBNull(Cursor cursor, String columnName) {

        ThrowIfArgumentIsNull(cursor, ReaderIsNullValue);
        ThrowIfArgumentIsNull(columnName, ArgumentIsNullValue);

        // The name is resolved before isNull is called, so a missing or ambiguous column throws
        // rather than reporting null.
        return cursor.isNull(GetCaughtOrdinal(cursor, columnName));
    }

    /** Get all column names in {@param cursor}- regardless of whether columns share the same name.
     *
     * @param cursor the object that has the column names to get.
     * @return Names of columns in {@param cursor}.
     * @throws ArgumentNullException when cursor was null.
     */
    public static String[] GetColumnNames(Cursor cursor) {

        // The result keeps cursor order and duplicates, so index i in the array is the cursor's
        // column i.
        ThrowIfArgumentIsNull(cursor, ReaderIsNullValue);

        List<String> columnNameList = GetColumnNamesFrom(cursor);
        String[] columnNames        = new String[columnNameList.size()];

        // Copies each name into an array that is sized once from the list.
        for(int i = 0; i < columnNameList.size(); i++)
            columnNames[i]   = columnNameList.get(i);

        return columnNames;
    }

    /**
     * Sorts without regard to case. For columns "b", "A" and "c", ascending gives A, b, c and
     * descending gives c, b, A.
     */
    public static String[] GetSortedColumnNames(Cursor cursor, boolean descending) {

        ThrowIfArgumentIsNull(cursor, ReaderIsNullValue);

        List<String> columnNameList = new ArrayList<>();
        FillColumnNamesListSorted(columnNameList, cursor);
        String[] columnNames        = new String[columnNameList.size()];
        int index                   = 0;

        if(descending) {

            // Reads the sorted list from its end while index fills the array from the start; i is
            // decremented in the body, so i - 1 never goes below 0.
            for(int i = columnNameList.size(); i > 0; ) {

                columnNames[index]    = columnNameList.get(i - 1);

                index++;
                i--;
            }
        }
        else {

            for(int i = 0; i < columnNameList.size(); i++, index++)
                columnNames[index]     = columnNameList.get(i);
        }

        return columnNames;
    }

    /**
     * Appends to the caller's list instead of replacing it, so a non-empty list would keep its
     * earlier entries before the sorted names.
     */
    private static void FillColumnNamesListSorted(List<String> columnNameList, Cursor cursor) {

        List<String> columnNames    = GetColumnNamesFrom(cursor);
        Collections.sort(columnNames, String.CASE_INSENSITIVE_ORDER);

        columnNameList.addAll(columnNames);
    }

    /**
     * Reads getColumnCount once and collects the names by index.
     */
    private static List<String> GetColumnNamesFrom(Cursor cursor) {

        int columnCount         = cursor.getColumnCount();
        List<String> columnNames= new ArrayList<>();

        for(int i =0; i < columnCount; i++)
            columnNames.add(cursor.getColumnName(i));

        return columnNames;
    }

    //endregion

    //region 'Native' GetterType extensions

    public static boolean GetBoolean(Cursor cursor, String columnName) {

        ThrowIfReaderOrColumnIsNull(cursor, columnName);

        // Only the value 1 counts as true; 0, 2 and -1 all give false.
        int value   = cursor.getInt(GetCaughtOrdinal(cursor, columnName));

        return value == 1;
    }

    public static byte GetByte(Cursor cursor, String columnName) {

        ThrowIfReaderOrColumnIsNull(cursor, columnName);

        // The short is truncated to its low 8 bits, so a stored 300 comes back as 44.
        short value     = cursor.getShort(GetCaughtOrdinal(cursor, columnName)); // Android Cursor does not have getByte().

        return (byte)value;
    }

    public static DateTime GetDateTime(Cursor cursor, String columnName) {

        ThrowIfArgumentIsNull(cursor, ReaderIsNullValue);
        ThrowIfArgumentIsNull(columnName, ArgumentIsNullValue);

        // Delegates parsing to the ordinal overload, which turns an unparsable or NULL value into
        // an exception.
        return GetDateTime(cursor, GetCaughtOrdinal(cursor, columnName));
    }

    public static DateTime GetDateTime(Cursor cursor, int ordinal) {

        ThrowIfArgumentIsNull(cursor, ReaderIsNullValue);

        // TryGetDateTime swallows parse errors and returns the null default, which is then raised
        // as NullPointerException, so this method never returns null.
        DateTime value   = TryGetDateTime(cursor, ordinal, null);

        if(value == null)
            throw new NullPointerException();

        return value;
    }

    public static double GetDouble(Cursor cursor, String columnName) {

        ThrowIfArgumentIsNull(cursor, ReaderIsNullValue);
        ThrowIfArgumentIsNull(columnName, ArgumentIsNullValue);

        return cursor.getDouble(GetCaughtOrdinal(cursor, columnName));
    }

    public static float GetFloat(Cursor cursor, String columnName) {

        ThrowIfReaderOrColumnIsNull(cursor, columnName);

        return cursor.getFloat(GetCaughtOrdinal(cursor, columnName));
    }

    public static UUID GetGuid(Cursor cursor, String columnName) {

        ThrowIfReaderOrColumnIsNull(cursor, columnName);

        return GetGuid(cursor, GetCaughtOrdinal(cursor, columnName));
    }

    public static UUID GetGuid(Cursor cursor, int ordinal) {

        // Reads the column as text, so the value must be in the standard hyphenated UUID form;
        // otherwise UUID.fromString throws IllegalArgumentException.
        ThrowIfArgumentIsNull(cursor, "reader");

        String uuidString       = cursor.getString(ordinal);

        return UUID.fromString(uuidString);
    }

    public static short GetInt16(Cursor cursor, String columnName) {

        ThrowIfArgumentIsNull(cursor, ReaderIsNullValue);
        ThrowIfArgumentIsNull(columnName, ArgumentIsNullValue);

        return cursor.getShort(GetCaughtOrdinal(cursor, columnName));
    }

    public static int GetInt32(Cursor cursor, String columnName) {

        ThrowIfReaderOrColumnIsNull(cursor, columnName);

        return cursor.getInt(GetCaughtOrdinal(cursor, columnName));
    }

    public static long GetInt64(Cursor cursor, String columnName) {

        ThrowIfReaderOrColumnIsNull(cursor, columnName);

        return cursor.getLong(GetCaughtOrdinal(cursor, columnName));
    }

    public static String GetString(Cursor cursor, String columnName) {

        ThrowIfReaderOrColumnIsNull(cursor, columnName);

        return cursor.getString(GetCaughtOrdinal(cursor, columnName));
    }

    //endregion

    //region Nullable

    public static Boolean GetNullableBoolean(Cursor cursor, String columnName) {

        ThrowIfReaderOrColumnIsNull(cursor, columnName);

        return GetNullableBoolean(cursor, GetCaughtOrdinal(cursor, columnName));
    }

    public static Boolean GetNullableBoolean(Cursor cursor, int ordinal) {

        ThrowIfArgumentIsNull(cursor, "reader");

        // Checked before getInt, which would otherwise return 0 and make NULL indistinguishable
        // from false.
        if(cursor.isNull(ordinal))
            return null;

        int value   = cursor.getInt(ordinal);

        return value == 1;
    }

    public static Byte GetNullableByte(Cursor cursor, String columnName) {

        ThrowIfReaderOrColumnIsNull(cursor, columnName);

        return GetNullableByte(cursor, GetCaughtOrdinal(cursor, columnName));
    }

    public static Byte GetNullableByte(Cursor cursor, int ordinal) {

        ThrowIfArgumentIsNull(cursor, "reader");

        if(cursor.isNull(ordinal))
            return null;

        // Narrowing keeps the low 8 bits, so 255 becomes -1 and 256 becomes 0.
        int value   = cursor.getInt(ordinal); // Read as int and narrowed to byte.

        return (byte)value;
    }

    public static DateTime GetNullableDateTime(Cursor cursor, String columnName) {

        ThrowIfReaderOrColumnIsNull(cursor, columnName);

        return GetNullableDateTime(cursor, GetCaughtOrdinal(cursor, columnName));
    }

    public static DateTime GetNullableDateTime(Cursor cursor, int ordinal) {

        ThrowIfArgumentIsNull(cursor, "reader");

        if(cursor.isNull(ordinal))
            return null;

        // A non-null value that does not parse also yields null, so a null result does not prove
        // that the column was NULL.
        return TryGetDateTime(cursor, ordinal, null);
    }

    public static Double GetNullableDouble(Cursor cursor, String columnName) {

        ThrowIfReaderOrColumnIsNull(cursor, columnName);

        return GetNullableDouble(cursor, GetCaughtOrdinal(cursor, columnName));
    }

    public static Double GetNullableDouble(Cursor cursor, int ordinal) {

        ThrowIfArgumentIsNull(cursor, "reader");

        if(cursor.isNull(ordinal))
            return null;

        return cursor.getDouble(ordinal);
    }

    public static Float GetNullableFloat(Cursor cursor, String columnName) {

        ThrowIfReaderOrColumnIsNull(cursor, columnName);

        return GetNullableFloat(cursor, GetCaughtOrdinal(cursor, columnName));
    }

    public static Float GetNullableFloat(Cursor cursor, int ordinal) {

        ThrowIfArgumentIsNull(cursor, "reader");

        if(cursor.isNull(ordinal))
            return null;

        return cursor.getFloat(ordinal);
    }

    public static UUID GetNullableGuid(Cursor cursor, String columnName) {

        ThrowIfReaderOrColumnIsNull(cursor, columnName);

        return GetNullableGuid(cursor, GetCaughtOrdinal(cursor, columnName));
    }

    public static UUID GetNullableGuid(Cursor cursor, int ordinal) {

        ThrowIfArgumentIsNull(cursor, "reader");

        if(cursor.isNull(ordinal))
            return null;

        String guid = cursor.getString(ordinal);

        // Only NULL is handled here; text that is not a UUID makes UUID.fromString throw
        // IllegalArgumentException.
        return UUID.fromString(guid);
    }

    public static Short GetNullableInt16(Cursor cursor, String columnName) {

        ThrowIfReaderOrColumnIsNull(cursor, columnName);

        return GetNullableInt16(cursor, GetCaughtOrdinal(cursor, columnName));
    }

    public static Short GetNullableInt16(Cursor cursor, int ordinal) {

        ThrowIfArgumentIsNull(cursor, "reader");

        if(cursor.isNull(ordinal))
            return null;

        return cursor.getShort(ordinal);
    }

    public static Integer GetNullableInt32(Cursor cursor, String columnName) {

        ThrowIfReaderOrColumnIsNull(cursor, columnName);

        return GetNullableInt32(cursor, GetCaughtOrdinal(cursor, columnName));
    }

    public static Integer GetNullableInt32(Cursor cursor, int ordinal) {

        ThrowIfArgumentIsNull(cursor, "reader");

        if(cursor.isNull(ordinal))
            return null;

        return cursor.getInt(ordinal);
    }

    public static Long GetNullableInt64(Cursor cursor, String columnName) {

        ThrowIfReaderOrColumnIsNull(cursor, columnName);

        return GetNullableInt64(cursor, GetCaughtOrdinal(cursor, columnName));
    }

    public static Long GetNullableInt64(Cursor cursor, int ordinal) {

        ThrowIfArgumentIsNull(cursor, "reader");

        if(cursor.isNull(ordinal))
            return null;

        return cursor.getLong(ordinal);
    }

    public static String GetNullableString(Cursor cursor, String columnName) {

        ThrowIfReaderOrColumnIsNull(cursor, columnName);

        return GetNullableString(cursor, GetCaughtOrdinal(cursor, columnName));
    }

    public static String GetNullableString(Cursor cursor, int ordinal) {

        ThrowIfArgumentIsNull(cursor, ReaderIsNullValue);

        if(cursor.isNull(ordinal))
            return null;

        return cursor.getString(ordinal);
    }

    //endregion

    //region Char

    public static char GetCharFrom(Cursor cursor, String columnName) {

        // Only the cursor is checked here; a null columnName is rejected inside GetOrdinal.
        ThrowIfArgumentIsNull(cursor, ReaderIsNullValue);

        return GetCharFrom(cursor, GetCaughtOrdinal(cursor, columnName));
    }

    public static char GetCharFrom(Cursor cursor, int ordinal) {

        ThrowIfArgumentIsNull(cursor, ReaderIsNullValue);

        // A char cannot hold null, so NULL is reported as an exception; GetNullableCharFrom avoids
        // this path.
        if(cursor.isNull(ordinal))
            throw new ClassCastException("Cannot cast DBNull to Char");

        String value       = cursor.getString(ordinal);

        // Empty or whitespace-only text, as judged by StringUtils.IsNullOrWhiteSpace, maps to '\0'
        // instead of throwing.
        if(StringUtils.IsNullOrWhiteSpace(value))
            return '\0';

        // Only the first character is kept, so "AB" gives 'A'.
        return value.charAt(0);
    }

    public static Character GetNullableCharFrom(Cursor cursor, String columnName) {

        ThrowIfReaderOrColumnIsNull(cursor, columnName);

        return GetNullableCharFrom(cursor, GetCaughtOrdinal(cursor, columnName));
    }

    public static Character GetNullableCharFrom(Cursor cursor, int ordinal) {

        ThrowIfArgumentIsNull(cursor, ReaderIsNullValue);

        // Handling NULL here first keeps GetCharFrom from throwing ClassCastException.
        if(cursor.isNull(ordinal))
            return null;

        return GetCharFrom(cursor, ordinal);
    }

    //endregion

    //region Try

    public static DateTime TryGetDateTime(Cursor cursor, String columnName, DateTime defaultValue) {

        // Catches every exception, including the errors for a missing column, a duplicate name or
        // a null cursor, so any of these gives defaultValue.
        try {
            return TryGetDateTime(cursor, GetCaughtOrdinal(cursor, columnName), defaultValue);
        } catch(Exception ex) { }

        return defaultValue;
    }

    public static DateTime TryGetDateTime(Cursor cursor, int ordinal, DateTime defaultValue) {

        // A null cursor or a negative ordinal, such as the -1 from GetCaughtOrdinal, returns
        // defaultValue without touching the cursor.
        if(cursor != null && ordinal >= 0) {

            String selectedDateTimeString = null;

            try {

                // Dates are read as text and parsed by DateTime.ParseDateTime; any failure,
                // whether in getString or in parsing, falls through to defaultValue.
                selectedDateTimeString = cursor.getString(ordinal);

                return DateTime.ParseDateTime(selectedDateTimeString);
            }
            catch(Exception pe) {
                // Unparsable value: fall back to the default value.
            }
        }

        return defaultValue;
    }

    //endregion
}
