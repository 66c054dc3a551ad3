/*
 * Holds one SimpleDateFormat per pattern for each thread, because a SimpleDateFormat instance must
 * not be shared between threads. Each ThreadLocal builds its instance lazily through initialValue
 * on the first get in a thread. UpdateLocal replaces the calling thread's instances with new ones,
 * which take the default locale and time zone in force at that moment. The two global-date
 * formatters are built from YearLongMonthDayPattern, which ConfigureYearLongMonthDayPattern fills
 * from the device's long date format, so that method must run before their first get in any
 * thread.
 */
package mch.careware.android.Utils.Date;

import android.text.format.DateFormat;

import java.text.SimpleDateFormat;

import mch.careware.android.Global;

final class DateTimeThreadLocals
{
    /**
     * Only the calling thread's values change; other threads keep the instances they already built
     * until they call this themselves.
     */
    public static void UpdateLocal()
    {
        formatCorrection.set(new SimpleDateFormat("EEE dd MMM"));

        formatDateTime.set(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS"));
        // Only letters are pattern symbols, so the quoted T and the bare digits, colons and dot
        // are printed literally: a time of 14:05 still ends in T00:00:00.000 after the real date.
        formatDateTimeDay.set(new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.000"));
        formatDateTimeShort.set(new SimpleDateFormat("dd-MM-yy"));
        // Z appends a numeric offset such as +0100 after the milliseconds.
        formatDateTimeZone.set(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
        formatDayOfMonth.set(new SimpleDateFormat("dd"));
        formatDayOfMonthText.set(new SimpleDateFormat("EEE"));
        formatPrint.set(new SimpleDateFormat("dd MMMM"));
        formatMessageDate.set(new SimpleDateFormat("dd MMM"));
        formatMonth.set(new SimpleDateFormat("MMMM"));
        formatScheduleDate.set(new SimpleDateFormat("EEEE dd-MM-yyyy"));
        formatPrintRegistration.set(new SimpleDateFormat("EE, dd MMM yyyy"));
        formatPrintValid.set(new SimpleDateFormat("dd-MM-yyyy"));
        formatTime.set(new SimpleDateFormat("HH:mm"));
        // hh is the 12-hour clock and a is the locale's AM/PM marker, so 14:05 prints as 02:05
        // followed by the PM marker.
        formatTimeAMPM.set( new SimpleDateFormat("hh:mm a"));
        formatYear.set(new SimpleDateFormat("yyyy"));
        // A single d prints the day without padding, 5 rather than the 05 from dd just below.
        formatDateDay.set(new SimpleDateFormat("d"));
        formatDateDayLeadingZero.set(new SimpleDateFormat("dd"));
        formatDateMonthShort.set(new SimpleDateFormat("MMM"));
        formatDayOfMonthLong.set(new SimpleDateFormat("EEEE dd MMMM"));
        formatDayOfMonthLongWithYear.set(new SimpleDateFormat("EEEE, dd MMMM yyyy"));

        // The parsers use the same patterns as the formatters but are separate instances; a field
        // a pattern lacks, such as the year in EEE dd MMM, takes the epoch's value when parsed.
        parseCorrection.set(new SimpleDateFormat("EEE dd MMM"));
        parseDateTime.set(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS"));
        parseDateTimeDay.set(new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.000"));
        // A two-digit yy year is placed within 80 years before and 20 years after the moment this
        // instance was created.
        parseDateTimeShort.set(new SimpleDateFormat("dd-MM-yy"));
        parseDateTimeZone.set(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
        parseDayOfMonth.set(new SimpleDateFormat("dd"));
        parseDayOfMonthText.set(new SimpleDateFormat("EEE"));
        parseDayOfWeekText.set(new SimpleDateFormat("E"));
        parsePrint.set(new SimpleDateFormat("dd MMM yyyy"));
        parsePrintRegistration.set(new SimpleDateFormat("EE, dd MMM yyyy"));
        parsePrintValid.set(new SimpleDateFormat("dd-MM-yyyy"));
        parseFormat.set(new SimpleDateFormat("HH:mm"));
        parseTime.set(new SimpleDateFormat("HH:mm"));
        parseDayOfMonthLong.set(new SimpleDateFormat("EEEE dd MMMM"));

        // The pattern has to be configured first, because both global formatters below are built
        // from it.
        ConfigureYearLongMonthDayPattern();
        // Every comma is removed from the configured pattern before the weekday is put in front,
        // so MMMM d, yyyy becomes EEE, MMMM d yyyy; formatGlobalDate on the next line is built the
        // same way with the full weekday name.
        formatGlobalDateShortWeek.set(new SimpleDateFormat("EEE, " + YearLongMonthDayPattern.replace(",", "")));
        formatGlobalDate.set(new SimpleDateFormat("EEEE, " + YearLongMonthDayPattern.replace(",", "")));
    }

    /**
     * Each field overrides initialValue so that the first get in a thread creates that thread's
     * own instance; every field below follows the same scheme.
     */
    static final ThreadLocal<SimpleDateFormat> formatCorrection =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("EEE dd MMM");
                }
            };

    /**
     * Local timestamp with no offset: a time of 14:05 prints as T14:05:00.000 after the date.
     */
    static final ThreadLocal<SimpleDateFormat> formatDateTime =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                }
            };

    static final ThreadLocal<SimpleDateFormat> formatDateTimeDay =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.000");
                }
            };

    /**
     * Day first with a two-digit year.
     */
    static final ThreadLocal<SimpleDateFormat> formatDateTimeShort =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("dd-MM-yy");
                }
            };

    static final ThreadLocal<SimpleDateFormat> formatDateTimeZone =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                }
            };

    static final ThreadLocal<SimpleDateFormat> formatDayOfMonth =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("dd");
                }
            };

    /**
     * EEE gives the short weekday name in the instance's locale.
     */
    static final ThreadLocal<SimpleDateFormat> formatDayOfMonthText =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("EEE");
                }
            };

    /**
     * Full month name with no year.
     */
    static final ThreadLocal<SimpleDateFormat> formatPrint =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("dd MMMM");
                }
            };

    static final ThreadLocal<SimpleDateFormat> formatMessageDate =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("dd MMM");
                }
            };

    static final ThreadLocal<SimpleDateFormat> formatMonth =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("MMMM");
                }
            };

    /**
     * Full weekday name followed by the numeric day, month and four-digit year.
     */
    static final ThreadLocal<SimpleDateFormat> formatScheduleDate =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("EEEE dd-MM-yyyy");
                }
            };

    static final ThreadLocal<SimpleDateFormat> formatPrintRegistration =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("EE, dd MMM yyyy");
                }
            };

    /**
     * Same pattern as formatPrintRegistration, held in its own ThreadLocal so the two never share
     * an instance.
     */
    static final ThreadLocal<SimpleDateFormat> formatLongDateTime =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("EE, dd MMM yyyy");
                }
            };

    static final ThreadLocal<SimpleDateFormat> formatPrintValid =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("dd-MM-yyyy");
                }
            };

    /**
     * 24-hour clock, so 14:05 stays 14:05.
     */
    static final ThreadLocal<SimpleDateFormat> formatTime =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("HH:mm");
                }
            };

    static final ThreadLocal<SimpleDateFormat> formatTimeAMPM =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("hh:mm a");
                }
            };

    /**
     * Set only by ConfigureYearLongMonthDayPattern, shared by all threads, and null until that
     * method has run.
     */
    private static String YearLongMonthDayPattern;
    /**
     * initialValue reads YearLongMonthDayPattern at the first get in each thread; if the field is
     * still null, replace throws NullPointerException.
     */
    static final ThreadLocal<SimpleDateFormat> formatGlobalDateShortWeek =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("EEE, " + YearLongMonthDayPattern.replace(",", ""));
                }
            };

    /**
     * Unlike the instance UpdateLocal installs, this initial value keeps any commas from the
     * configured pattern.
     */
    static final ThreadLocal<SimpleDateFormat> formatGlobalDate =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("EEEE, " + YearLongMonthDayPattern);
                }
            };


    static final ThreadLocal<SimpleDateFormat> formatYear =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("yyyy");
                }
            };

    static final ThreadLocal<SimpleDateFormat> formatDateDay =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("d");
                }
            };

    /**
     * Gives the same output as formatDayOfMonth but is a separate field with its own instances.
     */
    static final ThreadLocal<SimpleDateFormat> formatDateDayLeadingZero =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("dd");
                }
            };

    /**
     * Short month name in the instance's locale.
     */
    static final ThreadLocal<SimpleDateFormat> formatDateMonthShort =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("MMM");
                }
            };

    static final ThreadLocal<SimpleDateFormat> formatDayOfMonthLong =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("EEEE dd MMMM");
                }
            };



    static final ThreadLocal<SimpleDateFormat> formatDayOfMonthLongWithYear =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("EEEE, dd MMMM yyyy");
                }
            };



    static final ThreadLocal<SimpleDateFormat> parseCorrection =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("EEE dd MMM");
                }
            };

    /**
     * Input must contain the literal T and the milliseconds part, or parsing fails.
     */
    static final ThreadLocal<SimpleDateFormat> parseDateTime =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                }
            };

    /**
     * The literal 00:00:00.000 must appear in the input, so only text showing midnight parses.
     */
    static final ThreadLocal<SimpleDateFormat> parseDateTimeDay =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.000");
                }
            };

    static final ThreadLocal<SimpleDateFormat> parseDateTimeShort =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("dd-MM-yy");
                }
            };

    /**
     * Z reads an offset such as +0100 and uses it to turn the parsed fields into an absolute
     * instant.
     */
    static final ThreadLocal<SimpleDateFormat> parseDateTimeZone =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                }
            };

    static final ThreadLocal<SimpleDateFormat> parseDayOfMonth =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("dd");
                }
            };

    static final ThreadLocal<SimpleDateFormat> parseDayOfMonthText =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("EEE");
                }
            };

    /**
     * When parsing, text fields accept both short and full names, whatever the number of pattern
     * letters.
     */
    static final ThreadLocal<SimpleDateFormat> parseDayOfWeekText =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("E");
                }
            };

    /**
     * Unlike formatPrint, this parser expects a year after the month.
     */
    static final ThreadLocal<SimpleDateFormat> parsePrint =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("dd MMM yyyy");
                }
            };

    static final ThreadLocal<SimpleDateFormat> parsePrintRegistration =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("EE, dd MMM yyyy");
                }
            };

    static final ThreadLocal<SimpleDateFormat> parsePrintValid =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("dd-MM-yyyy");
                }
            };

    /**
     * parseFormat and parseTime share the HH:mm pattern; parsing 14:05 gives that time on the
     * epoch day in the default time zone.
     */
    static final ThreadLocal<SimpleDateFormat> parseFormat =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("HH:mm");
                }
            };

    static final ThreadLocal<SimpleDateFormat> parseTime =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("HH:mm");
                }
            };

    static final ThreadLocal<SimpleDateFormat> parseDayOfMonthLong =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("EEEE dd MMMM");
                }
            };

    /**
     * Reads the device's long date format through the global application context, so that context
     * must be available, and the cast requires the returned DateFormat to be a SimpleDateFormat.
     */
    public static void ConfigureYearLongMonthDayPattern()
    {
        SimpleDateFormat format = (SimpleDateFormat)DateFormat.getLongDateFormat( Global.getGlobalApplicationContext() );
        String pattern = format.toPattern();

        // Strip a leading/trailing weekday part from the locale's long date pattern
        if ( pattern.contains( "dddd" )) {
            // For dddd, d MMMM yyyy the removal leaves , d MMMM yyyy, the leading comma goes, then
            // trim removes the space, leaving d MMMM yyyy; a pattern without dddd is stored
            // unchanged.
            pattern = pattern.replace( "dddd", "");
            if ( pattern.startsWith(","))
                pattern = pattern.substring(1);
            if ( pattern.endsWith(","))
                pattern = pattern.substring(0, pattern.length()-1);
            pattern = pattern.trim();
        }

        // Stored in the static field that both global formatters read when they are built.
        YearLongMonthDayPattern = pattern;
    }
}
