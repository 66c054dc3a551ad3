/*
 * Computes week, period and year boundaries and labels for schedule dates, using week and period
 * rules held in static fields of DateUtils. Initialize reads five configuration values and sets
 * the week-numbering rule, the period type (calendar months or four-week blocks), the first
 * weekday, an optional split weekday and a client period type. Every other method reads those
 * shared fields, so its results follow the last Initialize call, or the field defaults if none has
 * run. Most methods build on the weekday-moving helpers near the end and on GetWeekStartDate,
 * GetYearFirstDay and GetPeriodFirstDate. Period numbers, week numbers and labels are then derived
 * from those boundaries.
 */
package mch.careware.android.Utils.Date;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import mch.careware.android.Adapter.ConfigAdapter;
import mch.careware.android.R;
import mch.careware.android.Utils.StringUtils;

/**
 * Holds only enums and the DateUtils nested class; every method is static on DateUtils.
 */
public class PeriodUtils {

    /**
     * Week-numbering rules; the stored integer is only returned by the getter. Initialize only
     * ever selects FirstFourDayWeek or FirstFullWeek.
     */
    public enum CalendarWeekRule {
        FirstDay(0), FirstFullWeek(1), FirstFourDayWeek(2);

        private int calweekrule;

        CalendarWeekRule(int calweekrule) {
            this.calweekrule = calweekrule;
        }

        public int getCalendarWeekRule() {
            return calweekrule;
        }
    }

    /**
     * The numbers run from Sunday 0 to Saturday 6, and the weekday-moving methods subtract them to
     * get day offsets.
     */
    public enum DayOfWeek {
        Sunday(0),
        Monday(1),
        Tuesday(2),
        Wednesday(3),
        Thursday(4),
        Friday(5),
        Saturday(6);

        private int dayofweek;

        DayOfWeek(int dayofweek) {
            this.dayofweek = dayofweek;
        }

        public int getDayOfWeek() {
            return dayofweek;
        }
    }

    /**
     * fourweeks splits the year into 28-day blocks, and month uses calendar months; the field set
     * from this changes nearly every period calculation.
     */
    public enum PeriodType {
        fourweeks, month
    }

    /**
     * Set from configuration by SetClientPeriodType; no other method here reads it.
     */
    public enum ClientPeriodType {
        salary, weeks4, weeks6, weeks8, weeks10, weeks12
    }

    /**
     * Instance constants hold format patterns, while all period state sits in static fields, so
     * building an instance reloads settings for every caller.
     */
    public static class DateUtils {
        /**
         * Day, month and year separated by a dash and a space; the UI variant below uses dashes
         * only.
         */
        public final String DefaultDateFormat = "dd-MM yyyy";
        public final String DefaultDateForUIFormat = "dd-MM-yyyy";
        public final String DefaultDateTimeFormat = "HH:mm dd-MM yyyy";
        public final String DefaultLockDateFormat = "[dd-MM yyyy HH:mm]";
        public final String DefaultDateShortFormat = "HH:mm dd-MM-`yy";
        public final String DefaultTimeFormat = "HH:mm";
        public final String DefaultDateStampFormat = "dd-MM HH:mm";

        /**
         * Reading configuration here means every new instance overwrites the shared static
         * settings.
         */
        public DateUtils(Context context) {
            Initialize(context);
        }

        /**
         * Defaults apply only until Initialize runs; afterwards each field reflects the
         * configuration strings.
         */
        private static CalendarWeekRule calendarWeekRule = CalendarWeekRule.FirstFourDayWeek;
        private static PeriodType periodType = PeriodType.fourweeks;
        private static ClientPeriodType clientPeriodType = ClientPeriodType.salary;
        private static DayOfWeek FirstDayOfWeek = DayOfWeek.Monday;
        /**
         * null means no split weekday, which turns off the split logic in four-week mode.
         */
        private static DayOfWeek SplitOfWeek = null;

        /**
         * Looks up the values under keys C15, C16, C17, C18 and A13, in the parameter order of the
         * overload below.
         */
        public static void Initialize(Context context) {
            ConfigAdapter configAdapter = new ConfigAdapter(context);
            // Argument order matters: the values map to the week rule, period type, first weekday,
            // split weekday and client period type.
            Initialize(configAdapter.getConfigurationValue("C15"),
                    configAdapter.getConfigurationValue("C16"),
                    configAdapter.getConfigurationValue("C17"),
                    configAdapter.getConfigurationValue("C18"),
                    configAdapter.getConfigurationValue("A13"));

        }

        /**
         * Blank or unmatched strings fall back to a default for each setting. Comparisons ignore
         * case, so "MONTH" and "S" are accepted.
         */
        public static void Initialize(String calendarWeekRuleConfig, String periodTypeConfig, String firstDayOfWeekConfig, String splitOfWeekConfig, String ClientPeriodTypeConfig) {
            // Only the text "3" selects FirstFourDayWeek; any other value, including blank, gives
            // FirstFullWeek.
            if (!StringUtils.IsNullOrWhiteSpace(calendarWeekRuleConfig) && (String.CASE_INSENSITIVE_ORDER.compare(calendarWeekRuleConfig, "3") == 0))
                calendarWeekRule = CalendarWeekRule.FirstFourDayWeek;
            else calendarWeekRule = CalendarWeekRule.FirstFullWeek;

            if (!StringUtils.IsNullOrWhiteSpace(periodTypeConfig) && (String.CASE_INSENSITIVE_ORDER.compare(periodTypeConfig, "month") == 0))
                periodType = PeriodType.month;
            else periodType = PeriodType.fourweeks;

            // Only "s" selects Sunday as the first weekday; any other value gives Monday.
            if (!StringUtils.IsNullOrWhiteSpace(firstDayOfWeekConfig) && (String.CASE_INSENSITIVE_ORDER.compare(firstDayOfWeekConfig, "s") == 0))
                FirstDayOfWeek = DayOfWeek.Sunday;
            else FirstDayOfWeek = DayOfWeek.Monday;

            // Must run after FirstDayOfWeek is set, because the split weekday for "3" and "0" is
            // derived from the first weekday.
            SetSplitOfWeek(splitOfWeekConfig);
            SetClientPeriodType(ClientPeriodTypeConfig);

        }

        /**
         * Blank clears the split weekday. "3" picks the fourth day of the configured week, "0"
         * picks the first day, and any other non-blank text leaves the previous split weekday in
         * place.
         */
        private static void SetSplitOfWeek(String splitOfWeekConfig) {
            if (StringUtils.IsNullOrWhiteSpace(splitOfWeekConfig)) {
                SplitOfWeek = null;
            } else
                if (String.CASE_INSENSITIVE_ORDER.compare(splitOfWeekConfig, "3") == 0) {
                    if (FirstDayOfWeek == DayOfWeek.Sunday) {
                        SplitOfWeek = DayOfWeek.Wednesday;
                    } else if (FirstDayOfWeek == DayOfWeek.Monday) {
                        SplitOfWeek = DayOfWeek.Thursday;
                    }
                } else if (String.CASE_INSENSITIVE_ORDER.compare(splitOfWeekConfig, "0") == 0) {
                    SplitOfWeek = FirstDayOfWeek;
                }
        }

        /**
         * Matches the exact texts "4 weeks" through "12 weeks", ignoring case; blank or any other
         * text gives salary.
         */
        private static void SetClientPeriodType(String clientPeriodTypeConfig) {

            if (StringUtils.IsNullOrWhiteSpace(clientPeriodTypeConfig)) {
                clientPeriodType = ClientPeriodType.salary;
            } else if (String.CASE_INSENSITIVE_ORDER.compare(clientPeriodTypeConfig, "4 weeks") == 0)
                clientPeriodType = ClientPeriodType.weeks4;
            else if (String.CASE_INSENSITIVE_ORDER.compare(clientPeriodTypeConfig, "6 weeks") == 0)
                clientPeriodType = ClientPeriodType.weeks6;
            else if (String.CASE_INSENSITIVE_ORDER.compare(clientPeriodTypeConfig, "8 weeks") == 0)
                clientPeriodType = ClientPeriodType.weeks8;
            else if (String.CASE_INSENSITIVE_ORDER.compare(clientPeriodTypeConfig, "10 weeks") == 0)
                clientPeriodType = ClientPeriodType.weeks10;
            else if (String.CASE_INSENSITIVE_ORDER.compare(clientPeriodTypeConfig, "12 weeks") == 0)
                clientPeriodType = ClientPeriodType.weeks12;
            else clientPeriodType = ClientPeriodType.salary;
        }

        /**
         * Moves the date back to the configured first weekday, or keeps it if already on it, then
         * passes it through DateTime.getDate.
         */
        public static Date GetWeekStartDate(Date inputDate) {
            Date weekStartDate = DateUtils.ChangeDateToCurrentDayBackward(inputDate, FirstDayOfWeek);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(weekStartDate);
            return DateTime.getDate(weekStartDate);
        }

        /**
         * Returns seven days starting at the configured first weekday: Sunday to Saturday, or
         * Monday to Sunday.
         */
        public static List<DayOfWeek> GetWeekDays() {
            List<DayOfWeek> weekDays = new ArrayList<DayOfWeek>();
            if (FirstDayOfWeek == DayOfWeek.Sunday) weekDays.add(DayOfWeek.Sunday);
            weekDays.add(DayOfWeek.Monday);
            weekDays.add(DayOfWeek.Tuesday);
            weekDays.add(DayOfWeek.Wednesday);
            weekDays.add(DayOfWeek.Thursday);
            weekDays.add(DayOfWeek.Friday);
            weekDays.add(DayOfWeek.Saturday);
            if (FirstDayOfWeek != DayOfWeek.Sunday) weekDays.add(DayOfWeek.Sunday);
            return weekDays;
        }

        /**
         * In month mode the label comes from GetWeekBrokenIndicator. Otherwise it is the period
         * week number followed by the year week number, e.g. "2 (14)".
         */
        public static String GetWeekIndicator(Date currentDate, Boolean considerRollOverWeeks) {
            if (periodType == PeriodType.month) {
                return GetWeekBrokenIndicator(currentDate, considerRollOverWeeks);
            }
            // WeekIndicator is "%s (%s)", filled with the period week number and then the year
            // week number.
            return String.format(WeekIndicator, GetPeriodWeekNumber(currentDate), GetYearWeekNumber(currentDate));
        }

        public static String GetWeekIndicator(Date currentDate) {
            return GetWeekIndicator(currentDate, true);
        }

        /**
         * Clears hour, minute, second and millisecond in the default time zone, giving midnight at
         * the start of that day.
         */
        public static Date GetDateOnly(Date fromDate) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(fromDate);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            return calendar.getTime();
        }

        public static Date GetDateOnly(Date fromDate, int period) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(fromDate);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            // On a lenient Calendar, day 0 rolls back to the last day of the previous month, so a
            // date on any day of March yields the end of February at midnight.
            calendar.set(Calendar.DAY_OF_MONTH, 0);
            return calendar.getTime();
        }

        /**
         * Compares only year, month and day in the default time zone, so two times on the same day
         * count as equal.
         */
        public static Boolean AreEqualDates(Date firstDate, Date secondDate) {
            // Two nulls compare equal and a single null compares unequal, with no dereference.
            if (firstDate == null || secondDate == null) return firstDate == secondDate;
            Calendar firstCalendar = Calendar.getInstance();
            Calendar secondCalendar = Calendar.getInstance();
            firstCalendar.setTime(firstDate);
            secondCalendar.setTime(secondDate);
            return firstCalendar.get(Calendar.YEAR) == secondCalendar.get(Calendar.YEAR) &&
                    firstCalendar.get(Calendar.MONTH) == secondCalendar.get(Calendar.MONTH) &&
                    firstCalendar.get(Calendar.DAY_OF_MONTH) == secondCalendar.get(Calendar.DAY_OF_MONTH);
        }


        /**
         * Same null rule as AreEqualDates; fields are compared down to the minute, so dates
         * differing only in seconds or milliseconds are equal.
         */
        public static Boolean AreEqualDatesAndTimes(Date firstDate, Date secondDate) {
            if (firstDate == null || secondDate == null) return firstDate == secondDate;
            Calendar firstCalendar = Calendar.getInstance();
            Calendar secondCalendar = Calendar.getInstance();
            firstCalendar.setTime(firstDate);
            secondCalendar.setTime(secondDate);
            return firstCalendar.get(Calendar.YEAR) == secondCalendar.get(Calendar.YEAR) &&
                    firstCalendar.get(Calendar.MONTH) == secondCalendar.get(Calendar.MONTH) &&
                    firstCalendar.get(Calendar.DAY_OF_MONTH) == secondCalendar.get(Calendar.DAY_OF_MONTH) &&
                    firstCalendar.get(Calendar.HOUR_OF_DAY) == secondCalendar.get(Calendar.HOUR_OF_DAY) &&
                    firstCalendar.get(Calendar.MINUTE) == secondCalendar.get(Calendar.MINUTE);
        }

        /**
         * Moves forward to the last day of the configured week: Saturday for a Sunday-first week,
         * otherwise Sunday. A date already on that day stays put.
         */
        public static Date GetWeekEndDate(Date inputDate) {
            inputDate = DateTime
                    .getDate(DateUtils.ChangeDateToCurrentDayForward(inputDate, (DateUtils.FirstDayOfWeek == DayOfWeek.Sunday ? DayOfWeek.Saturday : DayOfWeek.Sunday)));
            return inputDate;
        }

        /**
         * Always moves forward to Sunday, whatever first weekday is configured.
         */
        public static Date GetWeekEndDateNoConfig(Date inputDate) {
            inputDate = DateTime
                    .getDate(DateUtils.ChangeDateToCurrentDayForward(inputDate, (DayOfWeek.Sunday)));
            return inputDate;
        }

        /**
         * Sets the time to 23:59:59 with zero milliseconds, keeping the calendar day.
         */
        public static Date GetDayEndDate(Date inputDate) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(inputDate);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 0);
            inputDate = calendar.getTime();
            return inputDate;
        }

        public static Date GetDayStartDate(Date inputDate) {
            return DateTime.getDate(inputDate);
        }

        /**
         * Joins period number, year number and week label into text such as "Period 3 <year> Week
         * 2 (10)".
         */
        public static String GetWeekPeriodIndicator(Date date) {
            return String.format("Period " + PeriodUtils.DateUtils.GetPeriodNumber(date) + " " + PeriodUtils.DateUtils.GetYearNumber(date) + " Week " + PeriodUtils.DateUtils.GetWeekIndicator(date));
        }

        /**
         * The time is added as an offset to DateTime.MinDate. "7:30" adds 7 hours and 30 minutes,
         * while "45" alone is read as 45 minutes.
         */
        public static Date ParseTimeValue(String value) {
            DateTime date = DateTime.MinDate();
            try {
                // A null value, or any part that is not an integer, throws here; the catch then
                // returns MinDate.
                String[] ss = value.split(":");
                int hour = 00;
                int minute = 0;
                if (ss.length > 1) {
                    hour = Integer.parseInt(ss[0]);
                    minute = Integer.parseInt(ss[1]);
                } else {
                    // With a single part there is no hour, so the number is read as minutes.
                    minute = Integer.parseInt(ss[0]);
                }
                return DateTime.AddMinutes(DateTime.AddHours(date, hour), minute);
            } catch (Exception ex) {
                return DateTime.MinDate();
            }
        }

        /**
         * Expects day-month-year separated by dashes, e.g. "05-03-2020". The time of day comes
         * from DateTime.CurrentDate.
         */
        public static Date ParseDateValue(String value, Date defaultValue) {
            try {
                // Fewer than three parts, a non-number or a null value throws, and the empty catch
                // lets the method return defaultValue.
                String[] ss = value.split("-");
                int day = Integer.parseInt(ss[0]);
                int month = Integer.parseInt(ss[1]);
                int year = Integer.parseInt(ss[2]);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(DateTime.CurrentDate());
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DATE, day);
                return calendar.getTime();
            } catch (Exception ex) {
            }
            return defaultValue;
        }

        /**
         * Month mode counts whole weeks that touch the month. Four-week mode returns 5 when the
         * period is longer than 28 days, otherwise 4.
         */
        public static int GetPeriodWeekCount(Date refDate) {
            if (periodType == PeriodType.month) {
                // The count starts at the week start on or before the period's first date, so a
                // month starting midweek includes that partial week.
                Date firstDayOfMonth = GetPeriodFirstDate(refDate);
                Date firstWeekDay = GetWeekStartDate(firstDayOfMonth);
                Date nextPeriod = GetNextPeriod(firstDayOfMonth);
                Date nextPeriodDate = nextPeriod;
                // If the next period does not begin on a week start, its week start is pushed
                // forward 7 days so the partial last week counts as a full week.
                if (GetWeekStartDate(nextPeriod) != nextPeriod) {
                    nextPeriodDate = DateTime.AddDays(GetWeekStartDate(nextPeriod), 7);
                }
                int daysDiff = DateTime.getDayDifference(nextPeriodDate, firstWeekDay);
                return daysDiff / 7;
            } else {
                // A four-week period is usually 28 days, but the roll-over in AddDatePeriod can
                // stretch it to 35 days, which yields 5 weeks.
                Date firstDayOfPeriod = GetPeriodFirstDate(refDate);
                int monthsDiff = DateTime.getDayDifference(GetNextPeriod(firstDayOfPeriod), firstDayOfPeriod);
                // 35 days between the two period starts gives 5; 28 gives 4.
                return monthsDiff > 28 ? 5 : 4;
            }
        }

        /**
         * True when the day 28 days after the period's first date is still in the same calendar
         * month; a period starting on the 2nd of a 31-day month reaches the 30th, so it is true.
         */
        public static Boolean Is5thWeekInMonth(Date refDate) {
            Date firstDayOfPeriod = GetPeriodFirstDate(refDate);
            Calendar calendar = Calendar.getInstance();
            Calendar dateCalendar = Calendar.getInstance();
            // The 28-day offset is four whole weeks, so the check asks whether a fifth week starts
            // inside the same month.
            calendar.setTime(DateTime.AddDays(firstDayOfPeriod, 28));
            dateCalendar.setTime(firstDayOfPeriod);
            return calendar.get(Calendar.MONTH) == dateCalendar.get(Calendar.MONTH);
        }

        public static Date AddWeeks(Date day, int weeks) {
            return DateTime.AddDays(day, weeks * 7);
        }

        /**
         * Sets day 1 on the result of DateTime.getDate, keeping the month and year.
         */
        public static Date GetMonthStartDate(Date day) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(DateTime.getDate(day));
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            return calendar.getTime();
        }

        /**
         * Goes to day 1, adds a month and steps back one day, so February in a leap year ends on
         * the 29th.
         */
        public static Date GetMonthEndDate(Date day) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(DateTime.getDate(day));
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            // Adding the month after setting day 1 prevents overflow; starting from the 31st of
            // January would skip past February.
            calendar.add(Calendar.MONTH, +1);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            return calendar.getTime();
        }

        /**
         * Sets January 1 of the same year via month 0 and day 1.
         */
        public static Date GetYearStartDate(Date day) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(DateTime.getDate(day));
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.MONTH, 0);
            return calendar.getTime();
        }

        /**
         * With FirstFourDayWeek the year ends on the day before the next year's week 1 starts,
         * which can fall in late December or early January. Otherwise it is December 31.
         */
        public static Date GetYearEndDate(Date day) {
            if (calendarWeekRule == CalendarWeekRule.FirstFourDayWeek) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(DateTime.getDate(day));
                calendar.set(Calendar.MONTH, 11);
                // Starts from December 15, which is well before any possible start of next year's
                // week 1.
                calendar.set(Calendar.DAY_OF_MONTH, 15);

                Date weekDate = ChangeDateToCurrentDayForward(calendar.getTime(), FirstDayOfWeek);
                // Steps forward week by week from the first week start on or after December 15
                // until GetYearWeekNumber reports week 1 of the following year.
                while (GetYearWeekNumber(weekDate) != 1) {
                    weekDate = DateTime.AddDays(weekDate, 7);
                }

                // The day before that week-1 start is the last day of the current week-numbering
                // year.
                return DateTime.AddDays(weekDate, -1);
            } else {
                // January 1 minus one day is December 31 of the previous year; adding a year gives
                // December 31 of this year.
                return DateTime.AddYears(DateTime.AddDays(GetYearStartDate(day), -1), 1);
            }
        }

        /**
         * Month mode moves the period start forward one month. Four-week mode adds one period and
         * then aligns to a week start.
         */
        public static Date GetNextPeriod(Date day) {
            if (periodType == PeriodType.month) {
                return DateTime.AddMonts(GetPeriodFirstDate(day), 1);
            }
            // Adding one period can land inside the current period again, for example when
            // AddDatePeriod does not account for a period lengthened by a year-end roll-over.
            Date nextPeriodCandidate = AddDatePeriod(GetPeriodFirstDate(day), 1);
            Date nextPeriodCandidateFirstDate = GetPeriodFirstDate(nextPeriodCandidate);
            // If the candidate still belongs to the current period, pushing 7 more days and taking
            // that period's start reaches the real next period.
            if (AreEqualDates(GetPeriodFirstDate(day), nextPeriodCandidateFirstDate)) {
                return GetPeriodFirstDate(DateTime.AddDays(nextPeriodCandidate, 7)); // week roll over
            }
            // Aligns the next period's first date to the configured week start.
            return GetWeekStartDate(nextPeriodCandidateFirstDate);
        }

        /**
         * Subtracts one period from the current period's first date; AddDatePeriod handles the
         * same year and split adjustments for negative counts.
         */
        public static Date GetPreviousPeriod(Date day) {
            return AddDatePeriod(GetPeriodFirstDate(day), -1);
        }

        /**
         * Shifts a date by whole periods: 28 days per period in four-week mode, or calendar months
         * in month mode, with corrections that keep the result on a period boundary.
         */
        public static Date AddDatePeriod(Date day, int period) {
            if (periodType == PeriodType.fourweeks) {
                // period 2 moves 56 days forward; period -1 moves 28 days back.
                day = AddWeeks(day, 4 * period);
                // If the 28-day block crosses into the next year and the week after the day starts
                // the next year's first week, the result moves one more week so it lands on that
                // first week.
                if (DateTime.getYear(DateTime.AddDays(day, 27)) != DateTime.getYear(day) &&
                        (DateTime.AddDays(GetWeekStartDate(day), 7)).equals(GetYearFirstDayForFirstFourDayWeek(DateTime.getYear(day) + 1))) {
                    return DateTime.AddDays(day, 7);
                }
                // Решаем проблему с month split_of_Week во FourWeek, возможны промчания через границу месяца.
                if (SplitOfWeek != null) {
                    // Finds the first week start strictly after the day; a day already on a week
                    // start gets the one 7 days later.
                    Date nextWeekStart = ChangeDateToCurrentDayForward(day, FirstDayOfWeek);
                    if (DateTime.getDate(nextWeekStart).equals(DateTime.getDate(day))) {
                        nextWeekStart = DateTime.AddDays(nextWeekStart, 7);
                    }
                    // When the next week starts in another month but the split weekday still falls
                    // in the day's month, that week belongs to the day's month, so the result
                    // moves forward a week.
                    if (DateTime.getMonth(day) != DateTime.getMonth(nextWeekStart) &&
                            DateTime.getMonth(ChangeDateToCurrentDayForward(day, SplitOfWeek)) == DateTime.getMonth(day)) {
                        day = DateTime.AddDays(day, 7);
                    }
                }

                return day;
            } else if (periodType == PeriodType.month) {
                // Tentative target: the same day shifted by the calendar months in period.
                DateTime afterDate = DateTime.AddMonts(day, period);
                // Compares the number of periods actually crossed, counting years as 12 months
                // each, with the number requested. Fewer means the result is nudged a week further
                // in the direction of travel and snapped to its period start.
                if (Math.abs(GetPeriodNumber(afterDate) - GetPeriodNumber(day) + 12 * (DateTime.getYear(afterDate) - DateTime.getYear(day))) < Math.abs(period)) {
                    return GetPeriodFirstDate((DateTime.AddDays(afterDate, (int) (7 * Math.signum(period)))));
                } else if (Math.abs(GetPeriodNumber(afterDate) - GetPeriodNumber(day) + 12 * (DateTime.getYear(afterDate) - DateTime.getYear(day))) > Math.abs(period)) {
                    // If more periods were crossed than requested, the result is nudged a week
                    // back against the direction of travel and snapped to its period start.
                    return GetPeriodFirstDate((DateTime.AddDays(afterDate, (int) (7 * Math.signum(period)) * -1)));
                } else {
                    return afterDate;
                }
            }

            return DateTime.AddMonts(day, period);
        }

        /**
         * Gives the year a date is counted in: the calendar year in month mode, otherwise the year
         * of the week's start (FirstFullWeek) or of the week's Thursday (other rules).
         */
        public static int GetYearNumber(Date date) {
            if (periodType == PeriodType.month) {
                return DateTime.getYear(date);
            } else {
                // Under FirstFullWeek a week belongs to the year in which it starts.
                if (calendarWeekRule == CalendarWeekRule.FirstFullWeek) {
                    return DateTime.getYear(ChangeDateToCurrentDayBackward(date, FirstDayOfWeek));
                } else {
                    // Under FirstFourDayWeek a week belongs to the year that holds its Thursday,
                    // so a week from a Monday, December 29 to a Sunday, January 4 counts in the
                    // new year.
                    return DateTime.getYear(ChangeDateToWeekDay(date, DayOfWeek.Thursday));

                }
            }
        }

        /**
         * Gives the start of the week-numbering year for a date. For FirstFullWeek this is the
         * first configured week start on or after January 1.
         */
        public static Date GetYearFirstDay(Date date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(DateTime.getDate(date));
            calendar.set(Calendar.MONTH, 0);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            // January 1 moved forward to the first weekday, or kept if it already is that day;
            // only the FirstFullWeek path returns this.
            Date yearDate = ChangeDateToCurrentDayForward(calendar.getTime(), FirstDayOfWeek);

            // Under FirstFourDayWeek, the answer depends on which year owns the date's week when
            // the week crosses a year boundary.
            if (calendarWeekRule == CalendarWeekRule.FirstFourDayWeek) {
                Date weekStartDate = GetWeekStartDate(date);
                Date weekEndDate = GetWeekEndDate(date);
                Date firstWeekDate = ChangeDateToCurrentDayForward(weekStartDate, DayOfWeek.Thursday);
                // If the week crosses years, the Thursday on or after the week start decides which
                // year's first-week start is returned.
                if (DateTime.getYear(weekStartDate) != DateTime.getYear(weekEndDate)) {
                    if (DateTime.getYear(firstWeekDate) == DateTime.getYear(weekEndDate)) {
                        return GetYearFirstDayForFirstFourDayWeek(DateTime.getYear(firstWeekDate));
                    } else if (DateTime.getYear(firstWeekDate) == DateTime.getYear(weekStartDate)) {
                        return GetYearFirstDayForFirstFourDayWeek(DateTime.getYear(firstWeekDate));
                    } else {
                        return GetYearFirstDayForFirstFourDayWeek(DateTime.getYear(date));
                    }
                } else {
                    return GetYearFirstDayForFirstFourDayWeek(DateTime.getYear(date));
                }
            }

            return yearDate;
        }

        /**
         * Finds the first day of week 1 for a year under the four-day rule: January 1 moved back
         * to the week start, or forward to the next week start.
         */
        public static Date GetYearFirstDayForFirstFourDayWeek(int year) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(DateTime.CurrentDate());
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, 0);
            calendar.set(Calendar.DAY_OF_MONTH, 1);

            // The time of day comes from DateTime.CurrentDate; only year, month and day were set.
            Date firstDayOfYear = calendar.getTime();

            DayOfWeek firstDayWeekDay = DateTime.getDayOfWeek(firstDayOfYear);
            // January 1st on Monday..Thursday belongs to the first week; otherwise the first week starts later
            if (firstDayWeekDay.getDayOfWeek() <= DayOfWeek.Thursday.getDayOfWeek() && firstDayWeekDay != DayOfWeek.Sunday) {
                // Example, Monday-first week: January 1 on a Wednesday moves back two days, so
                // week 1 starts on December 30 of the previous year.
                firstDayOfYear = ChangeDateToCurrentDayBackward(firstDayOfYear, FirstDayOfWeek);
            } else {
                // Example: January 1 on a Friday moves forward to Monday, January 4.
                firstDayOfYear = ChangeDateToCurrentDayForward(firstDayOfYear, FirstDayOfWeek);
            }
            return firstDayOfYear;
        }

        /**
         * Returns the year of the Thursday in the date's configured week, which is the week's year
         * under the four-day rule.
         */
        public static int CheckYearCrossing(Date date) {
            return DateTime.getYear(ChangeDateToWeekDay(date, DayOfWeek.Thursday));
        }

        /**
         * Gives the 1-based week of the date within its period; the counting differs by period
         * type and by whether a split weekday is set.
         */
        public static int GetPeriodWeekNumber(Date date) {
            if (periodType == PeriodType.month) {
                Date currentDate = date;
                Date weekStart = GetWeekStartDate(currentDate);
                Date weekEnd = GetWeekEndDate(currentDate);
                // A week whose start and last day fall in different calendar years is checked
                // here; subtracting one day from weekEnd limits the check to those days.
                if (DateTime.getYear(weekStart) != DateTime.getYear(DateTime.AddDays(weekEnd, -1))) {
                    int daysToCheck = 0;
                    if (calendarWeekRule == CalendarWeekRule.FirstFourDayWeek) {
                        daysToCheck = 3;
                    } else if (calendarWeekRule == CalendarWeekRule.FirstFullWeek) {
                        daysToCheck = 0;
                    }
                    // For such a week, a date more than 3 days (FirstFourDayWeek) or more than 0
                    // days (FirstFullWeek) past the week start counts as week 1.
                    if (DateTime.AddDays(weekStart, daysToCheck).before(date)) return 1;
                }
                // Counting starts from the week start of the period's first date.
                Date periodWeekStart = GetWeekStartDate(GetPeriodFirstDate(date));

                int weekNumber = 1;
                // Steps one week at a time up to the date's week start. A date in the third week
                // stops after two steps and returns 3.
                while (periodWeekStart.before(weekStart)) {
                    periodWeekStart = DateTime.AddDays(periodWeekStart, 7);
                    weekNumber = weekNumber + 1;
                }
                return weekNumber;
            } else {
                // With a split weekday, whole weeks are counted from the period's first date up to
                // the date itself.
                if (periodType == PeriodType.fourweeks && SplitOfWeek != null) {
                    Date monthFirstDate = GetPeriodFirstDate(date);
                    int weekNumber = 1;
                    // If the computed first date is after the date, the period is looked up again
                    // from 10 days earlier.
                    if (date.before(monthFirstDate)) monthFirstDate = GetPeriodFirstDate(DateTime.AddDays(date, -10));
                    // If the first date is still after the date, the date is treated as week 5.
                    if (monthFirstDate.after(date)) return 5;
                    while (monthFirstDate.before(date)) {
                        monthFirstDate = DateTime.AddDays(monthFirstDate, 7);
                        weekNumber = weekNumber + 1;
                    }
                    // The loop overshoots when the date falls inside a week rather than on its
                    // start, so one is subtracted.
                    if (monthFirstDate.after(date)) return weekNumber - 1;
                    return weekNumber;

                } else {
                    // Without a split weekday, the period week comes from the year week number,
                    // counted in fours.
                    int weekNumber = GetYearWeekNumber(date);
                    if (weekNumber == 53) return 5;
                    // Week 14 gives 14 % 4 = 2; week 16 gives 0, which is mapped to 4; week 53 was
                    // already returned as 5.
                    weekNumber = weekNumber % 4;
                    if (weekNumber == 0) return 4;
                    return weekNumber;
                }
            }
        }

        /**
         * Returns two dates: the week start on or before date, and the next week start strictly
         * after it.
         */
        public static Date[] GetWeekRangeDates(Date date, Date firstDayOfMonth, Date lastDayOfMonth) {
            Date weekStart = DateUtils.ChangeDateToCurrentDayBackward(date, FirstDayOfWeek);
            Date weekEnd = DateUtils.ChangeDateToCurrentDayForward(date, FirstDayOfWeek);
            // If the date is itself a week start, the forward move did not advance, so 7 days are
            // added to reach the next week.
            if (DateTime.getDayOfWeek(date) == FirstDayOfWeek) {
                weekEnd = DateTime.AddDays(weekEnd,7);
            }
            Date[] weekRangeDates = new Date[2];
            weekRangeDates[0] = weekStart;
            weekRangeDates[1] = weekEnd;
            return weekRangeDates;
        }

        /**
         * Returns the first date of the period holding the date: a week start under four-week
         * rules, otherwise day 1 of the calendar month.
         */
        public static Date GetPeriodFirstDate(Date date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(DateTime.getDate(date));
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            Date previousFirstDate = calendar.getTime();
            if (periodType == PeriodType.fourweeks && SplitOfWeek != null) {
                // Takes the split weekday inside the date's own configured week; this decides
                // which month owns the week.
                Date splittedWeekDate = ChangeDateToWeekDay(date, SplitOfWeek);

                int splittedMonth = DateTime.getMonth(splittedWeekDate);
                if (splittedMonth == DateTime.getMonth(splittedWeekDate) &&
                        DateTime.getDay(GetWeekStartDate(splittedWeekDate)) <= DateTime.getDay(splittedWeekDate)) {
                    // step back to the first split weekday of the month
                    while (DateTime.getMonth(DateTime.AddDays(splittedWeekDate, -7)) == splittedMonth) {
                        splittedWeekDate = DateTime.AddDays(splittedWeekDate, -7);
                    }
                }
                // Example, Monday-first week with split Thursday: a week whose Thursday is the
                // 16th steps back to the 9th and then the 2nd. The period then starts on the
                // Monday before the 2nd, in the previous month.
                return GetWeekStartDate(splittedWeekDate);
            } else if (periodType == PeriodType.fourweeks) {
                // Without a split weekday, periods are 28-day blocks counted from the start of the
                // week-numbering year.
                Date previousDate = date;
                Date yearStartDate = GetYearFirstDay(previousDate);

                // Moves forward in 28-day steps until reaching or passing the date's week start; a
                // start that passes it is stepped back once below.
                while (yearStartDate.before(GetWeekStartDate(previousDate))) {
                    yearStartDate = DateTime.AddDays(yearStartDate, 28);
                }
                if (yearStartDate.after(GetWeekStartDate(previousDate))) {
                    yearStartDate = DateTime.AddDays(yearStartDate, -28);
                }
                // A block whose first 13 days already run into the next year is merged into the
                // previous block, unless the year holds the next year's week-1 start.
                if (DateTime.getYear(DateTime.AddDays(yearStartDate, 13)) != DateTime.getYear(yearStartDate) &&
                        DateTime.getYear(yearStartDate) != DateTime.getYear(GetYearFirstDayForFirstFourDayWeek(DateTime.getYear(yearStartDate) + 1))) {
                    yearStartDate = DateTime.AddDays(yearStartDate, -7 * 4);
                }
                return yearStartDate;
            }
            // Month mode: day 1 of the date's calendar month.
            return previousFirstDate;
        }

        /**
         * Returns the week start of the first week of the date's month; with a split weekday, the
         * week holding the month's first split weekday.
         */
        public static Date GetFirstDayOfMonth(Date date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(DateTime.getDate(date));
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            Date previousFirstDate = calendar.getTime();
            if (SplitOfWeek != null) {
                // Advances from day 1 to the first split weekday of the month, at most six days.
                while (DateTime.getDayOfWeek(previousFirstDate) != SplitOfWeek) {
                    previousFirstDate = DateTime.AddDays(previousFirstDate, 1);
                }
            }

            // Example, Monday-first week with split Thursday: a month starting on a Friday reaches
            // Thursday the 7th, then goes back to Monday the 4th.
            return ChangeDateToCurrentDayBackward(previousFirstDate, FirstDayOfWeek);
        }

        /**
         * Month mode, and four-week mode with a split day, return 1 to 12. With a split day, a
         * week that spans two months takes the month of its split weekday. Plain four-week mode
         * counts 28-day blocks from the year's first day and caps the result at 13: 60 days in
         * gives 60 / 28 + 1 = 3.
         */
        public static int GetPeriodNumber(Date date) {
            int number = 0;
            if (periodType == PeriodType.month) {
                return DateTime.getMonth(date) + 1;
            } else if (periodType == PeriodType.fourweeks && SplitOfWeek != null) {
                if (SplitOfWeek != null) {
                    // Gets the week start and the next week start around the date. endDate is a
                    // day past the week, so a week ending on a month's last day also counts as
                    // spanning two months.
                    Date[] datesArray = GetWeekRangeDates(date, DateTime.CurrentDateTime(), DateTime.CurrentDateTime());
                    Date startDate = datesArray[0];
                    Date endDate = datesArray[1];
                    int startWeekMonth = DateTime.getMonth(startDate);
                    int endWeekMonth = DateTime.getMonth(endDate);
                    // A spanning week takes the month of its split weekday, plus one to give a
                    // 1-based number.
                    if (startWeekMonth != endWeekMonth) {
                        return DateTime.getMonth(ChangeDateToCurrentDayForward(startDate, SplitOfWeek)) + 1;
                    }
                }
                return DateTime.getMonth(date) + 1;
            } else {
                Date firstYearDate = GetYearFirstDay(date);
                // Days since the start of the week-numbering year, divided into 28-day blocks.
                number = DateTime.getDayDifference(firstYearDate, date) / 28 + 1;
                return number > 13 ? 13 : number;
            }
        }

        /**
         * Month mode returns the formatted month name. Four-week mode returns the localized
         * "period" label followed by the period number.
         */
        public static String GetPeriodTitle(Context context, Date date) {
            String result;
            if (periodType == PeriodType.month) {
                result = DateTime.FormatMonth(date);
            } else {
                result = context.getString(R.string.schedule_period) + " " + Integer.toString(GetPeriodNumber(date));
            }

            // Upper-cases only the first character, since month names may be formatted in lower
            // case.
            return result.substring(0, 1).toUpperCase() + result.substring(1);
        }

        /**
         * Like GetPeriodTitle, with the year added: "<month> <year>" in month mode, "<period
         * label> N | <year>" otherwise.
         */
        public static String GetPeriodTitleWithMonth(Context context, Date date) {
            String result;
            if (periodType == PeriodType.month) {
                result = DateTime.FormatMonth(date) + " " + DateTime.FormatYear(date);
            } else {
                result = context.getString(R.string.schedule_period) + " " + Integer.toString(GetPeriodNumber(date)) + " | " + DateTime.FormatYear(date);
            }

            return result.substring(0, 1).toUpperCase() + result.substring(1);
        }

        /**
         * Format with two placeholders: the period week number, then the year week number in
         * parentheses.
         */
        public static final String WeekIndicator = "%s (%s)";

        /**
         * Counts whole weeks from the start of the week-numbering year to the date's week start. A
         * 21-day gap gives 21 / 7 + 1 = 4.
         */
        public static int GetYearWeekNumber(Date date) {
            Date firstDate = GetYearFirstDay(date);
            Date daysToWeekStart = GetWeekStartDate(date);

            return DateTime.getDayDifference(DateTime.getDate(firstDate), DateTime.getDate(daysToWeekStart)) / 7 + 1;
        }

        /**
         * Moves to the given weekday inside the same configured week. With a Monday-first week, a
         * Tuesday moves forward to Thursday, and a Saturday moves back to Thursday.
         */
        public static Date ChangeDateToWeekDay(Date date, DayOfWeek dayOfWeek) {
            if (DayOfWeek2DayNumber(DateTime.getDayOfWeek(date)) < DayOfWeek2DayNumber(dayOfWeek)) {
                return ChangeDateToCurrentDayForward(date, dayOfWeek);
            }
            return ChangeDateToCurrentDayBackward(date, dayOfWeek);
        }

        /**
         * Returns the next date on the given weekday, or the date itself when it is already on
         * that weekday.
         */
        public static Date ChangeDateToCurrentDayForward(Date date, DayOfWeek dayOfWeek) {
            int dayDifference = dayOfWeek.getDayOfWeek() - DateTime.getDayOfWeek(date).getDayOfWeek();
            if (dayDifference == 0) return date;
            // Example: from a Friday (5) to Monday (1) the difference is -4, so 3 days are added.
            return DateTime.AddDays(date, dayDifference <= 0 ? dayDifference + 7 : dayDifference);
        }

        /**
         * Returns the latest date on the given weekday at or before the date.
         */
        public static Date ChangeDateToCurrentDayBackward(Date date, DayOfWeek dayOfWeek) {
            int dayDifference = dayOfWeek.getDayOfWeek() - DateTime.getDayOfWeek(date).getDayOfWeek();
            if (dayDifference == 0) return date;
            // Example: from a Monday (1) to Saturday (6) the difference is 5, so the date moves 2
            // days back.
            return DateTime.AddDays(date, dayDifference > 0 ? dayDifference - 7 : dayDifference);
        }

        /**
         * Independent of the configured first weekday; Wednesday (3) maps to 2.
         */
        public static int DayOfWeek2DayIndex(DayOfWeek dayOfWeek) {
            return (dayOfWeek.dayofweek + 6) % 7; //  0 to 6; Mo - 0, Su - 6
        }

        /**
         * Position in the configured week, so ChangeDateToWeekDay stays within that week.
         */
        public static int DayOfWeek2DayNumber(DayOfWeek dayOfWeek) {
            if (FirstDayOfWeek == DayOfWeek.Monday) {
                return (dayOfWeek.dayofweek + 6) % 7; //  0 to 6; Mo - 0, Su - 6
            } else {
                return (dayOfWeek.dayofweek + 7) % 7; //  0 to 6; Su - 0, Mo - 1
            }
        }

        /**
         * Labels a month-mode week with its year week number. A week split across two months is
         * marked by which side of the split the date is on.
         */
        private static String GetWeekBrokenIndicator(Date currentDate, Boolean considerRollOverWeeks) {
            Date startDate = GetWeekStartDate(currentDate);
            // The week's last day is 6 days after its start.
            DateTime endDate = DateTime.AddDays(startDate, 6);

            String result = "";
            // A week spanning two months becomes "(14/)" for dates in the first month and "(/14)"
            // for dates in the second; turning this off always gives "(14)".
            if (considerRollOverWeeks) {
                if (!(DateTime.getMonth(startDate) == DateTime.getMonth(endDate)) &&
                        DateTime.getMonth(startDate) == DateTime.getMonth(currentDate)) {
                    result = "(" + GetYearWeekNumber(currentDate) + "/)";
                }
                if (!(DateTime.getMonth(startDate) == DateTime.getMonth(endDate)) &&
                        DateTime.getMonth(endDate) == DateTime.getMonth(currentDate)) {
                    result = "(/" + GetYearWeekNumber(currentDate) + ")";
                }
            }
            // Falls back to the plain form when the week lies in one month or roll-over marking is
            // off.
            if (result.isEmpty()) result = "(" + GetYearWeekNumber(currentDate) + ")";

            return result;
        }

        /**
         * Counts calendar month steps, ignoring days. November of one year to February of the next
         * gives 12 + (1 - 10) = 3.
         */
        public static int MonthDiff(Date start, Date end) {
            return (DateTime.getYear(end) - DateTime.getYear(start)) * 12 + (DateTime.getMonth(end) - DateTime.getMonth(start));
        }

        /**
         * Default overload that does not shift week starts to Monday.
         */
        public static Date MoveDateToWeek(Date dateToMove, Date dateWithWeek) {
            return MoveDateToWeek(dateToMove, dateWithWeek, false);
        }

        /**
         * Moves dateToMove by whole days so that it lands in dateWithWeek's week, keeping its
         * weekday and time of day.
         */
        public static Date MoveDateToWeek(Date dateToMove, Date dateWithWeek, Boolean weBegins) {
            Date dateWithWeekDate = GetWeekStartDate(dateWithWeek);
            Date dateToMoveDate = GetWeekStartDate(dateToMove);
            if (weBegins) {
                // Shifts both week starts to Monday

                int iDayDif = DayOfWeek.Monday.getDayOfWeek() - DateTime.getDayOfWeek(dateWithWeekDate).getDayOfWeek();
                // Both week starts move by the same number of days, landing on the Monday on or
                // after the week start; a Sunday week start moves 1 day.
                if (iDayDif != 0) {
                    dateWithWeekDate = DateTime.AddDays(dateWithWeekDate, iDayDif > 0 ? iDayDif : iDayDif + 7);
                    dateToMoveDate = DateTime.AddDays(dateToMoveDate, iDayDif <= 0 ? iDayDif + 7 : iDayDif);
                }
            }
            // Adds the day gap between the two week starts to the original date, not to its week
            // start, so the weekday offset is preserved.
            return DateTime.AddDays(dateToMove, DateTime.getDayDifference(dateWithWeekDate, dateToMoveDate));
        }

    }
}
