/*
 * Stores the date chosen in a date picker in a shared Calendar and shows it in a text field,
 * formatted with the configured date pattern.
 */
package HelpLine.pdf.view.controls.controlcommands;

import HelpLine.pdf.infrastructure.configuration.ConfigurationProvider;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * When DatePickerDialog was clicked, the command applies the selected date and sets the text.
 */
public class ApplyDateCommand implements DatePickerDialog.OnDateSetListener {
    private final Calendar calendar;
    private final EditText textField;

    public ApplyDateCommand(EditText textField, Calendar calendar) {
        this.calendar = calendar;
        this.textField = textField;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        calendar.set(Calendar.YEAR, year);
        // The picker's month is zero-based, matching Calendar.MONTH, so it is stored unchanged: 0
        // means January.
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, day);

        String format = ConfigurationProvider.getDateFormat();
        // Locale.US keeps any month or day names in the pattern in English, whatever the device
        // locale.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        textField.setText(sdf.format(calendar.getTime()));
    }

    public Calendar getCalendar() {
        return calendar;
    }
}
