/*
 * Extends java.util.Date with static helpers for building, shifting, comparing, formatting and
 * parsing dates, plus instance methods that run the same helpers on this value. Most arithmetic
 * goes through a java.util.Calendar in the device's default time zone. Results are wrapped into
 * new DateTime objects through ValueOf or a constructor, so none of the helpers changes the
 * receiver. Formatting and parsing delegate to formatter objects fetched from
 * DateTimeThreadLocals. Most Format methods map null to null, and each TryParse method maps null
 * text to null and a ParseException to a supplied default. A few methods shift raw millisecond
 * values between UTC and a time zone by the difference of the two zones' offsets.
 */
package mch.careware.android.Utils.Date;

import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import mch.careware.android.Global;
import mch.careware.android.Utils.Coalescer;
import mch.careware.android.Utils.StringUtils;

public class DateTime extends Date {
	private static final long serialVersionUID = 3038233922075442306L;

	public static DateTime ValueOf(Date value) {
		return ValueOf(value, null);
	}

	/**
	 * Copies the millisecond value into a new DateTime, so later changes to the argument do not
	 * reach the result. A null value falls back to defaultIfNull, and null for both yields null.
	 */
	public static DateTime ValueOf(Date value, Date defaultIfNull) {
		if (value == null) {
			value = defaultIfNull;
		}

		return value != null ? new DateTime(value) : null;
	}

	public static void UpdateLocal() {
		DateTimeThreadLocals.UpdateLocal();
	}

	/**
	 * Midnight at the start of 31 December 2099 in the default zone, with month 11 meaning
	 * December because Calendar months start at 0. The fields are resolved together when getTime
	 * runs, so setting the day before the month is harmless. IsNullOrMax matches only this exact
	 * millisecond.
	 */
	public static DateTime MaxDate() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, 2099);
		calendar.set(Calendar.DAY_OF_MONTH, 31);
		calendar.set(Calendar.MONTH, 11);

		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return new DateTime(calendar.getTime());
	}

	public static DateTime MinDate() {
		Date date = new Date();
		date.setTime(0);
		return new DateTime(date);
	}

	/**
	 * Zeroes seconds and milliseconds, so the value has minute precision. The no-argument
	 * constructor relies on this, which is why new DateTime() never carries seconds.
	 */
	public static DateTime CurrentDateTime() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return new DateTime(calendar.getTime());
	}

	/**
	 * Keeps full millisecond precision, exactly like Now.
	 */
	public static DateTime CurrentDateTimePrecise() {
		return new DateTime(Calendar.getInstance().getTime());
	}

	public static DateTime Now() {
		return new DateTime(Calendar.getInstance().getTime());
	}

	/**
	 * Same as CurrentDate: midnight of the current local day.
	 */
	public static DateTime Today() {
		return CurrentDate();
	}

	/**
	 * A null value is never in range. Otherwise Between applies, with inclusive bounds and a null
	 * bound treated as open.
	 */
	public static boolean FallsBetween(Date value, Date start, Date end) {
		if (value != null) {
			return ValueOf(value).Between(start, end);
		}
		return false;
	}

	public static DateTime CurrentDate() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return new DateTime(calendar.getTime());
	}

	public static DateTime AddSecond(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.SECOND, 1);
		return DateTime.ValueOf(calendar.getTime());
	}
	
	public static DateTime AddSeconds(Date date, int seconds){
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.SECOND, seconds);
		return DateTime.ValueOf(calendar.getTime());
	}

	public static DateTime AddMinute(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.MINUTE, 1);
		return DateTime.ValueOf(calendar.getTime());
	}

	public static DateTime AddMinutes(Date date, int minutes) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.MINUTE, minutes);
		return DateTime.ValueOf(calendar.getTime());
	}

	/**
	 * Calendar.add moves the instant by whole hours, so the result is exactly hours times 3600000
	 * ms away.
	 */
	public static DateTime AddHours(Date date, int hours) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.HOUR, hours);
		return DateTime.ValueOf(calendar.getTime());
	}

	/**
	 * Truncates to the minute, for example 10:42:37.512 becomes 10:42:00.000.
	 */
	public static DateTime StripSeconds(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return DateTime.ValueOf(calendar.getTime());
	}

	public static DateTime AddDay(Date date) {
		return AddDays(date, 1);
	}

	/**
	 * Adds calendar days, so across a daylight-saving change the local wall-clock time is kept
	 * even though the elapsed milliseconds differ from days times 86400000.
	 */
	public static DateTime AddDays(Date date, int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return DateTime.ValueOf(calendar.getTime());
	}

	/**
	 * Calendar.add clamps to the month's end: 31 January plus 1 month gives 28 or 29 February.
	 */
	public static DateTime AddMonts(Date date, int months) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.MONTH, months);
		return DateTime.ValueOf(calendar.getTime());
	}

	public static DateTime AddYears(Date date, int years) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.YEAR, years);
		return DateTime.ValueOf(calendar.getTime());
	}

	/**
	 * Takes year, month and day from date, and only hour and minute from time, then zeroes seconds
	 * and milliseconds. A null argument becomes the epoch, so a null time uses the epoch's local
	 * hour and minute, for example 01:00 in a zone one hour ahead of UTC.
	 */
	public static DateTime mergeDateAndTime(Date date, Date time) {

		date = date == null ? DateTime.MinDate() : date;
		time = time == null ? DateTime.MinDate() : time;

		Calendar calendarDate = Calendar.getInstance();
		Calendar calendarTime = Calendar.getInstance();

		calendarDate.setTime(date);
		calendarTime.setTime(time);

		calendarDate.set(Calendar.MILLISECOND, 0);
		calendarDate.set(Calendar.SECOND, 0);
		calendarDate.set(Calendar.MINUTE, calendarTime.get(Calendar.MINUTE));
		calendarDate.set(Calendar.HOUR_OF_DAY,
				calendarTime.get(Calendar.HOUR_OF_DAY));

		return ValueOf(calendarDate.getTime());
	}

	/**
	 * Uses a plain narrowing cast, so gaps beyond Integer.MAX_VALUE minutes (roughly 4085 years)
	 * wrap around.
	 */
	public static int getMinuteDifferenceAsInt(Date dateA, Date dateB) {
		return (int) getMinuteDifference(dateA, dateB);
	}

	/**
	 * Returns dateA minus dateB in whole minutes, truncated toward zero. For example, A = 10:30
	 * and B = 10:00 gives 30, the swapped pair gives -30, and a 90-second gap gives 1. A null
	 * argument counts as the epoch.
	 */
	public static long getMinuteDifference(Date dateA, Date dateB) {

		dateA = dateA == null ? DateTime.MinDate() : dateA;
		dateB = dateB == null ? DateTime.MinDate() : dateB;

		Calendar calendar0 = Calendar.getInstance();
		Calendar calendar1 = Calendar.getInstance();

		calendar0.setTime(dateA);
		calendar1.setTime(dateB);

		long milliseconds = calendar0.getTimeInMillis()
				- calendar1.getTimeInMillis();

		return (milliseconds / 1000) / 60;
	}

	/**
	 * Unlike getMinuteDifference, this does not replace null, so a null argument fails inside
	 * Calendar.setTime. Each date is reduced to its local calendar day, and that day is rebuilt as
	 * midnight in GMT.
	 */
	public static int getDayDifference(Date dateA, Date dateB) {
		Calendar calendar0 = Calendar.getInstance();
		calendar0.setTime(dateA);

		// Remove time
		Calendar currentMin = Calendar.getInstance();
		currentMin.setTime(dateA); // Same date as currentDateTime
		currentMin.set(Calendar.YEAR, calendar0.get(Calendar.YEAR));
		currentMin.set(Calendar.MONTH, calendar0.get(Calendar.MONTH));
		currentMin.set(Calendar.DAY_OF_MONTH,
				calendar0.get(Calendar.DAY_OF_MONTH));
		currentMin.set(Calendar.HOUR_OF_DAY, 0);
		currentMin.set(Calendar.MINUTE, 0);
		currentMin.set(Calendar.SECOND, 0);
		currentMin.set(Calendar.MILLISECOND, 0);
		currentMin.set(Calendar.ZONE_OFFSET, 0);
		// Reading both midnights in GMT with a zero DST offset makes the millisecond gap an exact
		// multiple of 86400000, so the integer division below loses nothing to a daylight-saving
		// hour.
		currentMin.setTimeZone(TimeZone.getTimeZone("GMT"));
		currentMin.set(Calendar.DST_OFFSET, 0);

		Calendar calendar1 = Calendar.getInstance();
		calendar1.setTime(dateB);

		// Remove time
		Calendar birthdayMin = Calendar.getInstance();
		birthdayMin.setTime(dateA); // Same date as currentDateTime
		birthdayMin.set(Calendar.YEAR, calendar1.get(Calendar.YEAR));
		birthdayMin.set(Calendar.MONTH, calendar1.get(Calendar.MONTH));
		birthdayMin.set(Calendar.DAY_OF_MONTH,
				calendar1.get(Calendar.DAY_OF_MONTH));
		birthdayMin.set(Calendar.HOUR_OF_DAY, 0);
		birthdayMin.set(Calendar.MINUTE, 0);
		birthdayMin.set(Calendar.SECOND, 0);
		birthdayMin.set(Calendar.MILLISECOND, 0);
		birthdayMin.setTimeZone(TimeZone.getTimeZone("GMT"));
		birthdayMin.set(Calendar.DST_OFFSET, 0);

		// Despite the local names, currentDate holds dateB's day and birthdayDate holds dateA's
		// day. The result is therefore dateB minus dateA: A = 1 March and B = 4 March gives 3, and
		// the swapped pair gives -3.
		Date currentDate = birthdayMin.getTime();
		Date birthdayDate = currentMin.getTime();
		long diffMillis = currentDate.getTime() - birthdayDate.getTime();

		return (int) (diffMillis / (1000 * 60 * 60 * 24));
	}

	/**
	 * Strips every "." from the formatted text.
	 */
	public static String FormatCorrection(Date date) {
		return date == null ? null : DateTimeThreadLocals.formatCorrection
				.get().format(date).replace(".", "");
	}

	/**
	 * Returns null for null. Otherwise it returns the text of the matching formatter from
	 * DateTimeThreadLocals, as do the other one-line Format methods below.
	 */
	public static String FormatDateTime(Date date) {
		return date == null ? null : DateTimeThreadLocals.formatDateTime.get()
				.format(date);
	}

	public static String FormatDateTimeDay(Date date) {
		return date == null ? null : DateTimeThreadLocals.formatDateTimeDay
				.get().format(date);
	}

	public static String FormatDateTimeShort(Date date) {

		return date == null ? null : DateTimeThreadLocals.formatDateTimeShort
				.get().format(date);
	}

	public static String FormatDateTimeZone(Date date) {

		return date == null ? null : DateTimeThreadLocals.formatDateTimeZone
				.get().format(date);
	}

	public static String FormatDayOfMonth(Date date) {

		return date == null ? null : DateTimeThreadLocals.formatDayOfMonth
				.get().format(date);
	}

	public static String FormatDayOfMonthText(Date date) {

		return date == null ? null : DateTimeThreadLocals.formatDayOfMonthText
				.get().format(date);
	}

	/**
	 * Formats through the parseDayOfWeekText formatter, then upper-cases only the first character
	 * and leaves the rest as formatted.
	 */
	public static String FormatDayOfWeekText(Date date) {

		if (date == null) {
			return null;
		} 
		
		String text = DateTimeThreadLocals.parseDayOfWeekText
				.get().format(date);
		
		return text.substring(0, 1).toUpperCase() + text.substring(1);
	}

	public static String FormatPrint(Date date) {
		return date == null ? null : DateTimeThreadLocals.formatPrint.get()
				.format(date);
	}
	
	public static String FormatMessageDate(Date date) {
		return date == null ? null : DateTimeThreadLocals.formatMessageDate.get()
				.format(date);
	}

	public static String FormatMonth(Date date) {

		return date == null ? null : DateTimeThreadLocals.formatMonth.get()
				.format(date);
	}

	/**
	 * Capitalises the first character with the default locale's upper-case rules.
	 */
	public static String FormatScheduleDate(Date date) {
		
		if (date == null) {
			return null;
		}

		String text = DateTimeThreadLocals.formatScheduleDate.get().format(
				date);
		return text.substring(0, 1).toUpperCase() + text.substring(1);
	}

	public static String FormatPrintRegistration(Date date) {

		return date == null ? null : DateTimeThreadLocals.formatPrintRegistration
				.get().format(date);
	}

	public static String FormatLongDateTime(Date date) {
		return date == null ? null : DateTimeThreadLocals.formatLongDateTime
				.get().format(date);
	}

	public static String FormatPrintValid(Date date) {
		return date == null ? null : DateTimeThreadLocals.formatPrintValid.get()
				.format(date);
	}

	/**
	 * Picks the 24-hour formatter or the AM/PM formatter from the device's clock setting, read
	 * through the global application context.
	 */
	public static String FormatTimeInCulture(Date date) {
		if (date == null) {
			return null;
		}
		return DateFormat.is24HourFormat(Global
				.getGlobalApplicationContext()) ? DateTimeThreadLocals.formatTime
				.get().format(date) : DateTimeThreadLocals.formatTimeAMPM.get()
				.format(date);
	}

	public static String FormatTime(Date date) {
		return date == null ? null : DateTimeThreadLocals.formatTime.get()
				.format(date);
	}

	public static String FormatTimeAMPM(Date date) {
		return date == null ? null : DateTimeThreadLocals.formatTimeAMPM.get()
				.format(date);
	}

	public static String FormatGlobalizeDateFormat(Date date) {
		return FormatGlobalizeDateFormat(date, false);
	}

	/**
	 * The flag only chooses between two formatters held in DateTimeThreadLocals. Null input gives
	 * null in either case.
	 */
	public static String FormatGlobalizeDateFormat(Date date,
			boolean showShortWeek) {
		if (date == null) {
			return null;
		}
		if (showShortWeek) {
			return DateTimeThreadLocals.formatGlobalDateShortWeek.get().format(date);
		}
		return DateTimeThreadLocals.formatGlobalDate.get().format(date);
	}

	public static String FormatYear(Date date) {

		return date == null ? null : DateTimeThreadLocals.formatYear.get()
				.format(date);
	}

	public static String FormatDateDay(Date date) {

		return date == null ? null : DateTimeThreadLocals.formatDateDay.get()
				.format(date);
	}

	public static String FormatDateDayLeadingZero(Date date) {
		return date == null ? null : DateTimeThreadLocals.formatDateDayLeadingZero
				.get().format(date);
	}

	/**
	 * Builds a new SimpleDateFormat on every call, with pattern "EEE" for the abbreviated weekday
	 * name in the language given by the locale string. Unlike the other Format methods, it has no
	 * null check on date. The first letter is upper-cased with that same locale's rules.
	 */
	public static String FormatDayOfWeekLocale(Date date, String locale) {		
		Locale locale_ = new Locale(locale);

		SimpleDateFormat formatDate = new SimpleDateFormat("EEE", locale_);
		String text = formatDate.format(date);

		return text.substring(0, 1).toUpperCase(locale_) + text.substring(1);
	}

	public static String FormatDateMonthShort(Date date) {
		return date == null ? null : DateTimeThreadLocals.formatDateMonthShort
				.get().format(date);
	}

	public static String FormatDayOfMonthLong(Date date) {
		return date == null ? null : DateTimeThreadLocals.formatDayOfMonthLong
				.get().format(date);
	}

	public static String FormatDayOfMonthLongWithYear(Date date) {
		return date == null ? null : DateTimeThreadLocals.formatDayOfMonthLongWithYear
				.get().format(date);
	}

	/**
	 * The formatter throws ParseException when the text does not match its pattern. The parsed
	 * Date is then copied into a DateTime.
	 */
	public static DateTime ParseCorrection(String text) throws ParseException {
		return ValueOf(DateTimeThreadLocals.parseCorrection.get().parse(
				text));
	}

	/**
	 * Each TryParse method here has this same shape. Null text returns null rather than the
	 * default, and a ParseException returns defaultIfFailed copied through ValueOf, so a null
	 * default gives null. Other runtime exceptions are not caught.
	 */
	public static Date TryParseCorrection(String text, Date defaultIfFailed) {
		if (text == null) {
			return null;
		}

		try {
			return ParseCorrection(text);
		} catch (ParseException e) {
			return DateTime.ValueOf(defaultIfFailed);
		}
	}

	public static DateTime ParseDateTime(String text) throws ParseException {
		return ValueOf(DateTimeThreadLocals.parseDateTime.get().parse(
				text));
	}

	public static DateTime TryParseDateTime(String text, Date defaultIfFailed) {
		if (text == null) {
			return null;
		}

		try {
			return ParseDateTime(text);
		} catch (ParseException e) {
			return DateTime.ValueOf(defaultIfFailed);
		}
	}

	public static DateTime ParseDateTimeDay(String text) throws ParseException {
		return ValueOf(DateTimeThreadLocals.parseDateTimeDay.get().parse(
				text));
	}

	public static DateTime TryParseDateTimeDay(String text, Date defaultIfFailed) {
		if (text == null) {
			return null;
		}

		try {
			return ParseDateTimeDay(text);
		} catch (ParseException e) {
			return DateTime.ValueOf(defaultIfFailed);
		}
	}
	
	public static DateTime ParseDateTimeShort(String text) throws ParseException {
		return ValueOf(DateTimeThreadLocals.parseDateTimeShort.get().parse(
				text));
	}

	public static DateTime TryParseDateTimeShort(String text,
			Date defaultIfFailed) {
		if (text == null) {
			return null;
		}

		try {
			return ParseDateTimeShort(text);
		} catch (ParseException e) {
			return DateTime.ValueOf(defaultIfFailed);
		}
	}

	public static DateTime ParseDateTimeZone(String text) throws ParseException {
		return ValueOf(DateTimeThreadLocals.parseDateTimeZone.get().parse(
				text));
	}

	public static DateTime TryParseDateTimeZone(String text,
			Date defaultIfFailed) {
		if (text == null) {
			return null;
		}

		try {
			return ParseDateTimeZone(text);
		} catch (ParseException e) {
			return DateTime.ValueOf(defaultIfFailed);
		}
	}

	public static DateTime ParseDayOfMonth(String text) throws ParseException {
		return ValueOf(DateTimeThreadLocals.parseDayOfMonth.get().parse(
				text));
	}

	public static DateTime TryParseDayOfMonth(String text, Date defaultIfFailed) {
		if (text == null) {
			return null;
		}

		try {
			return ParseDayOfMonth(text);
		} catch (ParseException e) {
			return DateTime.ValueOf(defaultIfFailed);
		}
	}

	public static DateTime ParseDayOfMonthText(String text)
			throws ParseException {
		return ValueOf(DateTimeThreadLocals.parseDayOfMonthText.get().parse(
				text));
	}

	public static DateTime TryParseDayOfMonthText(String text,
			Date defaultIfFailed) {
		if (text == null) {
			return null;
		}

		try {
			return ParseDayOfMonthText(text);
		} catch (ParseException e) {
			return DateTime.ValueOf(defaultIfFailed);
		}
	}

	public static DateTime ParsePrint(String text) throws ParseException {
		return ValueOf(DateTimeThreadLocals.parsePrint.get().parse(text));
	}

	public static DateTime TryParsePrint(String text, Date defaultIfFailed) {
		if (text == null) {
			return null;
		}

		try {
			return ParsePrint(text);
		} catch (ParseException e) {
			return DateTime.ValueOf(defaultIfFailed);
		}
	}

	public static DateTime ParsePrintRegistration(String text)
			throws ParseException {
		return ValueOf(DateTimeThreadLocals.parsePrintRegistration.get().parse(
				text));
	}

	public static DateTime TryParsePrintRegistration(String text,
			Date defaultIfFailed) {
		if (text == null) {
			return null;
		}

		try {
			return ParsePrintRegistration(text);
		} catch (ParseException e) {
			return DateTime.ValueOf(defaultIfFailed);
		}
	}

	public static DateTime ParsePrintValid(String text) throws ParseException {
		return ValueOf(DateTimeThreadLocals.parsePrintValid.get().parse(
				text));
	}

	public static DateTime TryParsePrintValid(String text, Date defaultIfFailed) {
		if (text == null) {
			return null;
		}

		try {
			return ParsePrintValid(text);
		} catch (ParseException e) {
			return DateTime.ValueOf(defaultIfFailed);
		}
	}

	public static DateTime ParseTime(String text) throws ParseException {

		return ValueOf(DateTimeThreadLocals.parseTime.get().parse(text));
	}

	public static DateTime TryParseTime(String text, Date defaultIfFailed) {
		if (text == null) {
			return null;
		}

		try {
			return ParseTime(text);
		} catch (ParseException e) {
			return DateTime.ValueOf(defaultIfFailed);
		}
	}

	public static DateTime ParseDayOfMonthLong(String text)
			throws ParseException {
		return ValueOf(DateTimeThreadLocals.parseDayOfMonthLong.get().parse(
				text));
	}

	public static DateTime TryParseDayOfMonthLong(String text,
			Date defaultIfFailed) {
		if (text == null) {
			return null;
		}

		try {
			return ParseDayOfMonthLong(text);
		} catch (ParseException e) {
			return DateTime.ValueOf(defaultIfFailed);
		}
	}

	/**
	 * Splits the absolute value into hours and minutes and pads each to at least two digits, with
	 * the sign in front. For example, 605 gives "10:05", -75 gives "-01:15", and 6000 gives
	 * "100:00".
	 */
	public static String Minutes2String(int Minutes) {
		if (Minutes == 0)
			return "00:00";

		int absMinutes = Math.abs(Minutes);

		int minutes = absMinutes % 60;
		int hours = (absMinutes - minutes) / 60;

		String sign = Minutes < 0 ? "" + "-" : "";

		return sign + (hours < 10 ? "0" : "") + Integer.toString(hours) + ":"
				+ (minutes < 10 ? "0" : "") + Integer.toString(minutes);
	}

	/**
	 * Reads only the first two colon-separated parts. "01:30" gives 90, "01:30:45" also gives 90,
	 * and text without a colon gives 0. Non-numeric parts throw NumberFormatException, and null
	 * text throws NullPointerException.
	 */
	public static int String2Minutes(String timeStr) {
		String[] hhmm = timeStr.split(":");
		int minutes = 0;

		if (hhmm.length > 1)
			minutes = Integer.parseInt(hhmm[0]) * 60
					+ Integer.parseInt(hhmm[1]);

		return minutes;
	}

	/**
	 * Midnight at the start of the same local day, with all four time fields zeroed.
	 */
	public static DateTime getDate(Date dateTime) {

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateTime);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return ValueOf(calendar.getTime());
	}

	/**
	 * Two nulls count as equal, and a single null does not. Otherwise both values are reduced to
	 * local midnight and compared by millisecond value.
	 */
	public static boolean isEqualDate(Date date1, Date date2) {

		if (date1 == null && date2 == null)
			return true;

		if (date1 != null && date2 != null)
			return getDate(date1).equals(getDate(date2));

		return false;
	}

	/**
	 * Same null rules as isEqualDate, comparing only the local calendar year.
	 */
	public static boolean isEqualYear(Date date1, Date date2) {

		if (date1 == null && date2 == null)
			return true;

		if (date1 == null || date2 == null)
			return false;

		if (getYear(date1) != getYear(date2))
			return false;

		return true;
	}

	public static int getYear(Date date1) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date1);
		return calendar.get(Calendar.YEAR);
	}

	/**
	 * Calendar months are zero-based, so January gives 0.
	 */
	public static int getMonth(Date date1) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date1);
		return calendar.get(Calendar.MONTH);
	}

	public static int getHour(Date date1) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date1);
		return calendar.get(Calendar.HOUR_OF_DAY);
	}

	public static int getMinute(Date date1) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date1);
		return calendar.get(Calendar.MINUTE);
	}

	public static int getDay(Date date1) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date1);
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Keeps the time of day and the sub-day fields of timeMoment, and replaces only year, month
	 * and day with those of sameDayTime.
	 */
	public static DateTime toSameDay(Date timeMoment, Date sameDayTime) {

		Calendar calendar1 = Calendar.getInstance();
		Calendar calendar2 = Calendar.getInstance();

		calendar1.setTime(timeMoment);
		calendar2.setTime(sameDayTime);

		calendar1.set(Calendar.YEAR, calendar2.get(Calendar.YEAR));
		calendar1.set(Calendar.MONTH, calendar2.get(Calendar.MONTH));
		calendar1.set(Calendar.DAY_OF_MONTH, calendar2.get(Calendar.DAY_OF_MONTH));

		return ValueOf(calendar1.getTime());
	}

	/**
	 * Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 maps it onto
	 * cases 0 to 6.
	 */
	public static PeriodUtils.DayOfWeek getDayOfWeek(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		switch (calendar.get(Calendar.DAY_OF_WEEK) - 1) {
		case 0:// Sunday
			return PeriodUtils.DayOfWeek.Sunday;

		case 1:
			return PeriodUtils.DayOfWeek.Monday;

		case 2:
			return PeriodUtils.DayOfWeek.Tuesday;

		case 3:
			return PeriodUtils.DayOfWeek.Wednesday;

		case 4:
			return PeriodUtils.DayOfWeek.Thursday;

		case 5:
			return PeriodUtils.DayOfWeek.Friday;

		case 6:
			return PeriodUtils.DayOfWeek.Saturday;
		}

		// Reached only if the calendar reports a weekday outside 1 to 7.
		return PeriodUtils.DayOfWeek.Monday;
	}

	/**
	 * Both arguments are cut to local midnight first, so the time of day does not affect the
	 * count.
	 */
	public static int daysBetween(Date date1, Date date2) {

		Calendar calendar1 = Calendar.getInstance();
		calendar1.setTime(getDate(date1));

		Calendar calendar2 = Calendar.getInstance();
		calendar2.setTime(getDate(date2));

		return daysBetween(calendar1, calendar2);
	}

	/**
	 * Returns an absolute day count and clones both calendars, so the caller's calendars are not
	 * moved by the loop below.
	 */
	public static int daysBetween(Calendar day1, Calendar day2) {
		Calendar dayOne = (Calendar) day1.clone(), dayTwo = (Calendar) day2.clone();

		if (dayOne.get(Calendar.YEAR) == dayTwo.get(Calendar.YEAR)) {
			return Math.abs(dayOne.get(Calendar.DAY_OF_YEAR)
					- dayTwo.get(Calendar.DAY_OF_YEAR));
		} else {
			// Makes dayOne the later year, so the loop below only has to walk backwards.
			if (dayTwo.get(Calendar.YEAR) > dayOne.get(Calendar.YEAR)) {
				// swap them
				Calendar temp = dayOne;
				dayOne = dayTwo;
				dayTwo = temp;
			}
			int extraDays = 0;

			int dayOneOriginalYearDays = dayOne.get(Calendar.DAY_OF_YEAR);

			// Each step back adds the full length of the year just entered, 365 or 366.
			while (dayOne.get(Calendar.YEAR) > dayTwo.get(Calendar.YEAR)) {
				dayOne.add(Calendar.YEAR, -1);
				// getActualMaximum() important for leap years
				extraDays += dayOne.getActualMaximum(Calendar.DAY_OF_YEAR);
			}

			// Example: dayOne is 2 January 2021 (day 2) and dayTwo is 30 December 2020 (day 365).
			// One step adds 366 for 2020, giving 366 - 365 + 2 = 3.
			return extraDays - dayTwo.get(Calendar.DAY_OF_YEAR) + dayOneOriginalYearDays;
		}
	}

	/**
	 * Matches only the exact epoch millisecond, not any time on 1 January 1970.
	 */
	public static boolean IsNullOrMin(Date date) {
		return date == null || date.equals(MinDate());
	}

	public static boolean IsNullOrMax(Date date) {
		return date == null || date.equals(MaxDate());
	}

	/**
	 * Treats daysOfWeek as the first day of the week and lands on the day before it. With d as the
	 * target's getDayOfWeek() value minus the date's, d = 0 moves 6 days ahead, d = 3 moves 2, and
	 * d = -2 moves 4.
	 */
	public static DateTime EndOfWeek(Date date,
			PeriodUtils.DayOfWeek daysOfWeek) {
		int subWeekDays = daysOfWeek.getDayOfWeek()
				- getDayOfWeek(date).getDayOfWeek();

		if (subWeekDays > 0)
			subWeekDays = subWeekDays - 1;
		else
			subWeekDays = subWeekDays + 6;

		return AddDays(date, subWeekDays);
	}

	/**
	 * Moves back to the most recent daysOfWeek, staying put when the date already is that day. A
	 * positive d becomes d - 7, for example d = 2 moves back 5 days, while d of 0 or less is used
	 * as is.
	 */
	public static DateTime StartOfWeek(Date date,
			PeriodUtils.DayOfWeek daysOfWeek) {

		int subWeekDays = daysOfWeek.getDayOfWeek()
				- getDayOfWeek(date).getDayOfWeek();

		if (subWeekDays > 0)
			subWeekDays = subWeekDays - 7;

		return AddDays(date, subWeekDays);
	}

	public static DateTime Next(Date date) {
		return AddDays(date, 7);
	}

	/**
	 * Always moves forward 1 to 7 days. When the date already falls on daysOfWeek, d is 0, so it
	 * jumps a full week.
	 */
	public static DateTime Next(Date date,
			PeriodUtils.DayOfWeek daysOfWeek) {

		int addWeekDays = daysOfWeek.getDayOfWeek()
				- getDayOfWeek(date).getDayOfWeek();

		if (addWeekDays <= 0)
			addWeekDays += 7;

		return AddDays(date, addWeekDays);
	}

	public static DateTime Previous(Date date) {
		return AddDays(date, -7);
	}

	/**
	 * Mirror of Next: always moves back 1 to 7 days, and a full week when the date already is
	 * daysOfWeek.
	 */
	public static DateTime Previous(Date date,
			PeriodUtils.DayOfWeek daysOfWeek) {
		int addWeekDays = daysOfWeek.getDayOfWeek()
				- getDayOfWeek(date).getDayOfWeek();

		if (addWeekDays >= 0)
			addWeekDays -= 7;

		return AddDays(date, addWeekDays);
	}

	/**
	 * Takes its value from CurrentDateTime, so seconds and milliseconds are zero.
	 */
	public DateTime() {
		super(DateTime.CurrentDateTime().getTime());
	}

	public DateTime(Date date) {
		super(date.getTime());
	}

	public DateTime(long date) {
		super(date);
	}

	/**
	 * Month is zero-based as in Calendar, and the time is local midnight.
	 */
	public DateTime(int year, int month, int day) {
		super(GetDateMillisecondsFor(year, month, day, 0, 0, 0, 0));
	}

	public DateTime(int year, int month, int day, Calendar calendar) {
		super(GetDateMillisecondsFor(year, month, day, 0, 0, 0, 0, calendar));
	}

	public DateTime(int year, int month, int day, int hour, int minute,
			int second) {
		super(GetDateMillisecondsFor(year, month, day, hour, minute, second, 0));
	}

	public DateTime(int year, int month, int day, int hour, int minute,
			int second, Calendar calendar) {
		super(GetDateMillisecondsFor(year, month, day, hour, minute, second, 0,
				calendar));
	}

	public DateTime(int year, int month, int day, int hour, int minute,
			int second, int milliseconds) {
		super(GetDateMillisecondsFor(year, month, day, hour, minute, second,
				milliseconds));
	}

	public DateTime(int year, int month, int day, int hour, int minute,
			int second, int milliseconds, Calendar calendar) {
		super(GetDateMillisecondsFor(year, month, day, hour, minute, second,
				milliseconds, calendar));
	}

	private static long GetDateMillisecondsFor(int year, int month, int day,
			int hour, int minute, int second, int milliseconds) {
		return GetDateMillisecondsFor(year, month, day, hour, minute, second,
				milliseconds, null);
	}

	/**
	 * Calendar.set(year, …, second) does not touch milliseconds, so they are set explicitly to
	 * keep the current clock's milliseconds out of the result. With a lenient calendar,
	 * out-of-range values roll over, for example month 12 becomes January of the next year.
	 */
	private static long GetDateMillisecondsFor(int year, int month, int day,
			int hour, int minute, int second, int milliseconds, Calendar basedOn) {
		Calendar calendar = Coalescer.Coalesce(basedOn, Calendar.getInstance());

		calendar.set(year, month, day, hour, minute, second);
		calendar.set(Calendar.MILLISECOND, milliseconds);

		return calendar.getTimeInMillis();
	}

	/**
	 * Each instance adder delegates to its static counterpart on this value and wraps the result
	 * in one more new DateTime, leaving this object unchanged.
	 */
	public DateTime AddMinute() {
		return new DateTime(AddMinute(this));
	}

	public DateTime AddMinutes(int minutes) {
		return new DateTime(AddMinutes(this, minutes));
	}

	public DateTime AddHours(int hours) {
		return new DateTime(AddHours(this, hours));
	}

	public DateTime AddDay() {
		return new DateTime(AddDay(this));
	}

	public DateTime AddDays(int days) {
		return new DateTime(AddDays(this, days));
	}

	public DateTime AddMonts(int months) {
		return new DateTime(AddMonts(this, months));
	}

	public DateTime AddYears(int years) {
		return new DateTime(AddYears(this, years));
	}

	public int getMinuteDifferenceAsInt(Date date2) {
		return (int) getMinuteDifference(date2);
	}

	public long getMinuteDifference(Date date2) {
		return getMinuteDifference(this, date2);
	}

	public int getDayDifference(Date date2) {
		return getDayDifference(this, date2);
	}

	public String FormatCorrection() {
		return FormatCorrection(this);
	}

	public String FormatDateTime() {
		return FormatDateTime(this);
	}

	public String FormatDateTimeDay() {
		return FormatDateTimeDay(this);
	}

	public String FormatDateTimeShort() {
		return FormatDateTimeShort(this);
	}

	public String FormatDateTimeZone() {
		return FormatDateTimeZone(this);
	}

	public String FormatDayOfMonth() {
		return FormatDayOfMonth(this);
	}

	public String FormatDayOfMonthText() {
		return FormatDayOfMonthText(this);
	}

	public String FormatPrint() {
		return FormatPrint(this);
	}

	public String FormatPrintRegistration() {
		return FormatPrintRegistration(this);
	}

	public String FormatPrintValid() {
		return FormatPrintValid(this);
	}

	public String FormatTime() {
		return FormatTime(this);
	}

	public String FormatDateDay() {
		return FormatDateDay(this);
	}

	public String FormatDateMonthShort() {
		return FormatDateMonthShort(this);
	}

	public DateTime ToDate() {
		return new DateTime(getDate(this));
	}
	
	/**
	 * Replaces Date's own getYear, which counts from 1900, with the full calendar year, for
	 * example 2024 instead of 124.
	 */
	@Override
	public int getYear() {
		return getYear(this);
	}
	
	@Override
	public int getMonth() {
		return getMonth(this);
	}

	/**
	 * Date's own getDay gives the weekday, but this override returns the day of the month. Use
	 * getDayOfWeek for the weekday.
	 */
	@Override
	public int getDay() {
		return getDay(this);
	}

	public PeriodUtils.DayOfWeek getDayOfWeek() {
		return getDayOfWeek(this);
	}

	/**
	 * This is never null here, so only the exact-value comparison decides.
	 */
	public boolean IsMin() {
		return IsNullOrMin(this);
	}

	public boolean IsMax() {
		return IsNullOrMax(this);
	}

	public static Date CreateDate(int year, int month, int day) {
		return CreateDateTime(year, month, day, 0, 0, 0);
	}

	public static Date CreateDateTime(int year, int month, int day, int hour,
			int minute) {
		return CreateDateTime(year, month, day, hour, minute, 0);
	}

	/**
	 * Calendar.set leaves MILLISECOND as it was at the moment of the call, so two calls with equal
	 * arguments can differ by a few milliseconds, unlike the constructors, which zero them.
	 */
	public static Date CreateDateTime(int year, int month, int day, int hour,
			int minute, int second) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day, hour, minute, second);

		return calendar.getTime();
	}

	public DateTime EndOfWeek(PeriodUtils.DayOfWeek daysOfWeek) {
		return new DateTime(EndOfWeek(this, daysOfWeek));
	}

	public DateTime StartOfWeek(PeriodUtils.DayOfWeek daysOfWeek) {
		return new DateTime(StartOfWeek(this, daysOfWeek));
	}

	public DateTime Next() {

		return new DateTime(Next(this));
	}

	public DateTime Next(PeriodUtils.DayOfWeek daysOfWeek) {

		return new DateTime(Next(this, daysOfWeek));
	}

	public DateTime Previous() {

		return new DateTime(Previous(this));
	}

	public DateTime Previous(PeriodUtils.DayOfWeek daysOfWeek) {

		return new DateTime(Previous(this, daysOfWeek));
	}

	public boolean Between(DateTime date1, DateTime date2) {
		return Between((Date) date1, (Date) date2);
	}

	/**
	 * Both bounds are inclusive. A single null bound leaves that side open, but two null bounds
	 * give false rather than an unbounded range.
	 */
	public boolean Between(Date date1, Date date2) {

		if (date1 == null && date2 == null)
			return false;

		if (date1 == null) {
			return this.BeforeOrSame(date2);
		}

		if (date2 == null) {
			return this.AfterOrSame(date1);
		}

		return this.BeforeOrSame(date2) && this.AfterOrSame(date1);
	}

	public boolean BeforeOrSame(DateTime date) {
		return BeforeOrSame((Date) date);
	}

	/**
	 * Date.equals compares millisecond values, so an equal instant counts as "same". A null date
	 * gives false.
	 */
	public boolean BeforeOrSame(Date date) {

		if (date == null)
			return false;
		return this.before(date) || this.equals(date);
	}

	public boolean AfterOrSame(DateTime date) {
		return AfterOrSame((Date) date);
	}

	public boolean AfterOrSame(Date date) {

		if (date == null)
			return false;
		return this.after(date) || this.equals(date);
	}

	/**
	 * Adds the zone's offset from UTC at that instant. For a zone one hour ahead, 3600000 ms is
	 * added.
	 */
	public static long toLocalTime(long utcTime, TimeZone deviceTimezone) {

		return convertTime(utcTime, TimeZone.getTimeZone("UTC"), deviceTimezone);
	}

	public static Date toUtc(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		calendar.setTime(date);

		return calendar.getTime();
	}

	public static long toUTC(long localTime, TimeZone deviceTimezone) {
		return convertTime(localTime, deviceTimezone, TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Shifts the raw millisecond value by the destination offset minus the source offset, with
	 * both offsets taken at the given time.
	 */
	public static long convertTime(long time, TimeZone sourceTimezone,
			TimeZone toTimezone) {
		time += getTimeZoneOffset(time, sourceTimezone, toTimezone);

		return time;
	}

	/**
	 * Both branches reduce to destination offset minus source offset. For example, source 0 and
	 * destination +3600000 gives +3600000, and source -18000000 (UTC-5) and destination 0 gives
	 * +18000000.
	 */
	private static long getTimeZoneOffset(long currentTime,
			TimeZone sourceTimezone, TimeZone destTimezone) {

		int sourceOffsetTz = sourceTimezone.getOffset(currentTime);

		int destOffsetTz = destTimezone.getOffset(currentTime);

		long offset = 0;

		if (sourceOffsetTz >= 0) {
			destOffsetTz = destOffsetTz > 0 ? -destOffsetTz : Math.abs(destOffsetTz);
			offset = (sourceOffsetTz + destOffsetTz) * -1;
		} else {
			destOffsetTz = destOffsetTz <= 0 ? -Math.abs(destOffsetTz) : destOffsetTz;
			offset = Math.abs(sourceOffsetTz) + destOffsetTz;
		}
		return offset;
	}

	/**
	 * On a parse failure, prints the stack trace and returns null instead of throwing.
	 */
	public static String ConvertDateTimeToLocalString(String value) {
		try {
			return FormatDateTime(ParseDateTimeToLocal(value));
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Parses with the parseDateTime formatter, then adds the default zone's offset to the parsed
	 * milliseconds.
	 */
	public static Date ParseDateTimeToLocal(String value) throws ParseException {
		Date date = ParseDateTime(value);
		date = new Date(toLocalTime(date.getTime(), TimeZone.getDefault()));

		return date;
	}

	public static String ConvertDateTimeToUtcString(String value) {
		try {
			return FormatDateTime(ParseDateTimeToUtc(value));
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Subtracts the default zone's offset, for example 7200000 ms in a zone two hours ahead of
	 * UTC.
	 */
	public static Date ParseDateTimeToUtc(String value) throws ParseException {
		Date date = ParseDateTime(value);
		date = new Date(toUTC(date.getTime(), TimeZone.getDefault()));

		return date;
	}

	/**
	 * Same shift as ParseDateTimeToUtc applied to an existing Date, and a null value fails on
	 * getTime.
	 */
	public static Date ConvertDateToUtc(Date value) {

		return new Date(toUTC(value.getTime(), TimeZone.getDefault()));
	}

	/**
	 * Compares local year and day of year, ignoring the time of day. Null arguments fail inside
	 * Calendar.setTime.
	 */
	public static boolean SameDate(Date date1, Date date2) {
		Calendar calendar1 = Calendar.getInstance();
		Calendar calendar2 = Calendar.getInstance();

		calendar1.setTime(date1);
		calendar2.setTime(date2);

		return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
				&& calendar1.get(Calendar.DAY_OF_YEAR) == calendar2
						.get(Calendar.DAY_OF_YEAR);
	}

	// 1980-01-01
	public static String getDateOfBirthText(String dateBirth) {

		// The length check guarantees the substrings below, which reach index 10, are in range.
		// Only the first ten characters are read, so "1980-01-31T08:00" gives "31-01-1980".
		if (StringUtils.IsNullOrWhiteSpace(dateBirth) || dateBirth.length() < 10)
			return null;

		// dd-mm-yyyy
		return dateBirth.substring(8, 10) + "-" + dateBirth.substring(5, 7)
				+ "-" + dateBirth.substring(0, 4);
	}
}
