/*
 * Turns a text field into a date input: tapping it or giving it focus opens a date picker, and the
 * chosen date is written back as formatted text.
 */
package HelpLine.pdf.view.controls;

import HelpLine.pdf.infrastructure.ActivityBase;
import HelpLine.pdf.view.controls.controlcommands.ApplyDateCommand;
import HelpLine.pdf.view.controls.controlcommands.OpenDatePickerCommand;

import android.widget.EditText;

import java.util.Calendar;

public class DateControlHandler {
    private final ActivityBase context;
    private final EditText textField;

    public DateControlHandler(ActivityBase context, EditText textField) {
        this.context = context;
        this.textField = textField;

        initialize();
    }

    private void initialize() {
        // Each handler creates its own Calendar, starting at the current date. It is shared by the
        // opener and the applier, so the picker reopens at the last chosen date.
        ApplyDateCommand onDateSetListener = new ApplyDateCommand(textField, Calendar.getInstance());
        OpenDatePickerCommand openDatePickerCommand = new OpenDatePickerCommand(context, onDateSetListener);

        // Both listeners are needed, because a field that already has focus gets no focus change
        // when it is tapped again.
        textField.setOnFocusChangeListener(openDatePickerCommand);
        textField.setOnClickListener(openDatePickerCommand);
    }
}
