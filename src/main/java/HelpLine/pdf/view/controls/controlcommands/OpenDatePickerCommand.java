/*
 * Opens a date picker seeded from the applier's Calendar whenever its field is tapped or gains
 * focus. The applier receives the chosen date.
 */
package HelpLine.pdf.view.controls.controlcommands;

import HelpLine.pdf.infrastructure.ActivityBase;

import android.app.DatePickerDialog;
import android.view.View;

import java.util.Calendar;

public class OpenDatePickerCommand implements View.OnFocusChangeListener, View.OnClickListener {
    private final ApplyDateCommand applyDateCommand;
    private final ActivityBase context;

    public OpenDatePickerCommand(ActivityBase context, ApplyDateCommand applyDateCommand) {
        this.applyDateCommand = applyDateCommand;
        this.context = context;
    }

    private void execute(View v)
    {
        // The shared Calendar is read on every opening, so the picker starts at the date last
        // applied, or at the Calendar's initial date.
        new DatePickerDialog(context, applyDateCommand, applyDateCommand.getCalendar().get(Calendar.YEAR),
                applyDateCommand.getCalendar().get(Calendar.MONTH), applyDateCommand.getCalendar().get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    public void onClick(View view) {
        execute(view);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Losing focus is ignored, so moving away from the field doesn't reopen the picker.
        if (hasFocus)
            execute(view);
    }
}
