/*
 * Routes log calls to LogAdapter database entries, but only while LoggingUtils.loggingEnabled() is
 * true. LogDebug(tag, message) has an empty body, so plain debug messages are dropped. The
 * overloads fill in DEFAULT_TAG and null arguments and all lead to LogDatabase. Sync debug
 * messages are stored as "Debug" and every other message as "Error".
 */
package mch.careware.android.Utils;

import HelpLine.Application.Utils.LoggingUtils;

import mch.careware.android.Adapter.LogAdapter;

public final class LogUtils
{
    public static final String DEFAULT_TAG = "CarewareSmart";
    public static final boolean ALLOWLOGGING = false;

    public static void LogDebug(String message)
    {
        LogDebug(DEFAULT_TAG, message);
    }

    /**
     * The only debug call that reaches the database; the second call goes to the empty LogDebug.
     */
    public static void LogSyncDebug(String message)
    {
        LogDatabase("Debug", DEFAULT_TAG, message);
        LogDebug(DEFAULT_TAG, message);
    }

    public static void LogDebug(String tag, String message)
    {
    }

    public static void LogWtf(String message)
    {
        LogWtf(DEFAULT_TAG, message, null);
    }

    public static void LogWtf(Throwable throwable)
    {
        LogWtf(DEFAULT_TAG, null, throwable);
    }

    public static void LogWtf(String tag, String message)
    {
        LogWtf(tag, message, null);
    }

    public static void LogWtf(String message, Throwable throwable)
    {
        LogWtf(DEFAULT_TAG, message, throwable);
    }

    /**
     * Stores only the tag and message as "Error"; a call made with just a throwable therefore
     * stores a null message.
     */
    public static void LogWtf(String tag, String message, Throwable throwable)
    {
        LogDatabase("Error", tag, message);
    }

    public static void LogError(String message)
    {
        LogError(DEFAULT_TAG, message);
    }

    public static void LogError(String message, Exception exception)
    {
        LogError(DEFAULT_TAG, message, exception);
    }

    /**
     * Appends ". " and the exception text, so "Sync failed" with an IOException becomes "Sync
     * failed. java.io.IOException: ..."; the exception must not be null.
     */
    private static void LogError(String tag, String message, Exception exception)
    {
        LogDatabase("Error", tag, message + ". " + exception.toString());
    }

    private static void LogError(String tag, String message)
    {
        LogDatabase("Error", tag, message);
    }

    public static void LogThrowable(String message, Throwable throwable)
    {
        LogThrowable(DEFAULT_TAG, message, throwable);
    }

    private static void LogThrowable(String tag, String message, Throwable throwable)
    {
        LogDatabase("Error", tag, message);
    }

    private static void LogThrowable(String tag, String message)
    {
        LogDatabase("Error", tag, message);
    }

    /**
     * Checks the logging setting on every call, so turning logging on or off takes effect for the
     * next message.
     */
    private static void LogDatabase(String type, String tag, String message)
    {
        if (LoggingUtils.loggingEnabled())
        {
            LogAdapter.AddLog(type, tag, message);
        }
    }
}
