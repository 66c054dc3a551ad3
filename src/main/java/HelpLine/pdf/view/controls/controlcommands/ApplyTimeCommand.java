/*
 * Shows the time chosen in a time picker in a text field as hour:minute.
 */
package HelpLine.pdf.view.controls.controlcommands;

import android.app.TimePickerDialog;
import android.widget.EditText;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * When TimePickerDialog was clicked, the command applies the selected time and sets the text.
 */
public class ApplyTimeCommand implements TimePickerDialog.OnTimeSetListener {
    private final Calendar calendar;
    private final EditText textField;

    public ApplyTimeCommand(EditText textField, Calendar calendar) {
        this.calendar = calendar;
        this.textField = textField;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // hourOfDay is 0 to 23 and only the minute is zero-padded: 9 and 5 give "9:05", and 14 and
        // 30 give "14:30".
        textField.setText(hourOfDay + ":" + (minute < 10 ? "0" : "") + minute);
    }

    public Calendar getCalendar() { return calendar; }
}
