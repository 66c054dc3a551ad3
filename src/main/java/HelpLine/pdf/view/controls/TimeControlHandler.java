/*
 * Turns a text field into a time input: tapping it or giving it focus opens a time picker, and the
 * chosen time is written into the field as text.
 */
package HelpLine.pdf.view.controls;

import HelpLine.pdf.infrastructure.ActivityBase;
import HelpLine.pdf.view.controls.controlcommands.ApplyTimeCommand;
import HelpLine.pdf.view.controls.controlcommands.OpenTimePickerCommand;

import android.widget.EditText;

import java.util.Calendar;

public class TimeControlHandler {
    private final ActivityBase context;
    private final EditText textField;

    public TimeControlHandler(ActivityBase context, EditText textField) {
        this.context = context;
        this.textField = textField;

        initialize();
    }

    private void initialize() {
        // Each handler creates its own Calendar at the current time, and the picker always starts
        // from it.
        ApplyTimeCommand onTimeSetListener = new ApplyTimeCommand(textField, Calendar.getInstance());
        OpenTimePickerCommand openTimePickerCommand = new OpenTimePickerCommand(context, onTimeSetListener);

        textField.setOnFocusChangeListener(openTimePickerCommand);
        textField.setOnClickListener(openTimePickerCommand);
    }
}
