// Stand-in for the SublimePicker library, which no registry serves: the options the app hands to
// SublimePickerFragment (which pickers show and where they start), carried as a Parcelable.
package com.appeaser.sublimepickerlibrary.helpers;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class SublimeOptions implements Parcelable {
    public static final int ACTIVATE_DATE_PICKER = 0x01;
    public static final int ACTIVATE_TIME_PICKER = 0x04;

    private int displayOptions = ACTIVATE_DATE_PICKER;
    private int year, month, day, hour, minute;
    private boolean is24HourView;

    public SublimeOptions() {
        Calendar now = Calendar.getInstance();
        setDateParams(now);
        setTimeParams(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true);
    }

    /**
     * The flag is ignored, so the stub always yields a single date, unlike SublimePicker, which
     * lets the user pick a date range when it is set.
     */
    public SublimeOptions setCanPickDateRange(boolean canPickDateRange) { return this; }

    public SublimeOptions setDateParams(Calendar calendar) {
        year = calendar.get(Calendar.YEAR); month = calendar.get(Calendar.MONTH); day = calendar.get(Calendar.DAY_OF_MONTH);
        return this;
    }

    public SublimeOptions setTimeParams(int hourOfDay, int minute, boolean is24HourView) {
        this.hour = hourOfDay; this.minute = minute; this.is24HourView = is24HourView;
        return this;
    }

    public SublimeOptions setDisplayOptions(int displayOptions) { this.displayOptions = displayOptions; return this; }

    public boolean isDisplayed(int option) { return (displayOptions & option) == option; }
    public int getYear() { return year; }
    public int getMonth() { return month; }
    public int getDay() { return day; }
    public int getHour() { return hour; }
    public int getMinute() { return minute; }
    public boolean is24HourView() { return is24HourView; }

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel out, int flags) {
        out.writeIntArray(new int[] { displayOptions, year, month, day, hour, minute, is24HourView ? 1 : 0 });
    }

    public static final Creator<SublimeOptions> CREATOR = new Creator<SublimeOptions>() {
        @Override public SublimeOptions createFromParcel(Parcel in) {
            int[] values = in.createIntArray();
            SublimeOptions options = new SublimeOptions();
            options.displayOptions = values[0]; options.year = values[1]; options.month = values[2]; options.day = values[3];
            options.hour = values[4]; options.minute = values[5]; options.is24HourView = values[6] == 1;
            return options;
        }
        @Override public SublimeOptions[] newArray(int size) { return new SublimeOptions[size]; }
    };
}
