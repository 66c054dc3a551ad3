/*
 * Stores, reads and prunes application log entries in the Logs table through the shared
 * DatabaseHelper. AddLog writes one row per call, and RetrieveLatestLogs maps the newest rows into
 * LogItem objects. The CleanUp overloads remove either all rows or only those older than a given
 * number of days.
 */
package mch.careware.android.Adapter;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mch.careware.android.Classes.LogItem;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.StringUtils;

public class LogAdapter {

    private static final String GET_Logs = "SELECT TimeStamp, Severity, Message FROM Logs ORDER BY TimeStamp DESC LIMIT %d";


    public static void AddLog(String severity, String tag, String message)
    {
        try
        {
            ContentValues logItem = new ContentValues();
            // A null message is replaced, and any message longer than 200 characters is cut to its
            // first 200, so a 250-character message stores characters 0 to 199.
            if (message == null) {
                message = "Error no message set";
            }
            if (message.length() > 200) message = message.substring(0, 200);
            logItem.put("Message", message);
            logItem.put("Tag", tag);
            logItem.put("Severity", severity);
            logItem.put("TimeStamp", DateTime.FormatDateTime(DateTime.CurrentDateTimePrecise()));
            DatabaseHelper.getInstance().Insert("Logs", logItem);
        } catch (Exception e) {
            // Insert failures go to the Android log and are not thrown to the caller.
            Log.e("CarewareSmart", "Error logging to database: " + e.getMessage());
        }

    }

    public static List<LogItem> RetrieveLatestLogs()
    {
        // Defaults to the 100 newest entries.
        return RetrieveLatestLogs(100);
    }

    public static List<LogItem> RetrieveLatestLogs(int amount)
    {
        List<LogItem> logItems= new ArrayList<LogItem>();
        Cursor cursor = null;
        try
        {
            DatabaseHelper dh = DatabaseHelper.getInstance();

            cursor = dh.Select(String.format(Locale.getDefault(), GET_Logs, amount));

            // A null cursor or an empty table returns the empty list.
            if (cursor == null || !cursor.moveToFirst()) return logItems;
            do
            {
                LogItem item = new LogItem();
                item.TimeStamp = StringUtils.IsNullOrWhiteSpace(cursor.getString(0)) ? DateTime.MinDate() : DateTime.ParseDateTime(cursor.getString(0));
                item.Severity = cursor.getString(1);
                item.Message = cursor.getString(2);
                logItems.add(item);
            }
            while (cursor.moveToNext());
        }
        catch (Exception e)
        {
            LogUtils.LogError("LogAdapter " + e.toString(), e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return logItems;
    }

    public static void CleanUp()
    {
        DatabaseHelper.getInstance().Clean("Logs");
    }

    public static void CleanUp(int olderThanDays)
    {
        // The cutoff is today minus olderThanDays; for example, 7 gives the date seven days back.
        // The comparison is made on the stored text, so it relies on FormatDateTime strings
        // sorting in time order.
        DatabaseHelper.getInstance().Delete("Logs", "TimeStamp < '" + DateTime.FormatDateTime(DateTime.Today().AddDays(olderThanDays * -1)) + "'");
    }
}
