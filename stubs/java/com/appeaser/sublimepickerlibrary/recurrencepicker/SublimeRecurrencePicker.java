// Stand-in for the SublimePicker library, which no registry serves: only the recurrence type that
// the picker's callback names; this stand-in offers no recurrence.
package com.appeaser.sublimepickerlibrary.recurrencepicker;

public class SublimeRecurrencePicker {
    public enum RecurrenceOption { DOES_NOT_REPEAT }
}
