// Stand-in for the SublimePicker library, which no registry serves: the date the user picked.
package com.appeaser.sublimepickerlibrary.datepicker;

import java.util.Calendar;

public class SelectedDate {
    private final Calendar startDate;

    public SelectedDate(Calendar startDate) { this.startDate = startDate; }

    public Calendar getStartDate() { return startDate; }
}
