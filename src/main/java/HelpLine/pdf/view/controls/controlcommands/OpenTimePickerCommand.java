/*
 * Opens a time picker seeded from the applier's Calendar whenever its field is tapped or gains
 * focus. The applier receives the chosen hour and minute.
 */
package HelpLine.pdf.view.controls.controlcommands;

import HelpLine.pdf.infrastructure.ActivityBase;
import HelpLine.pdf.infrastructure.configuration.ConfigurationProvider;

import android.app.TimePickerDialog;
import android.view.View;

import java.util.Calendar;

/**
 * When the time text field is clicked or focused, the command should be executed.
 */
public class OpenTimePickerCommand implements View.OnFocusChangeListener, View.OnClickListener {
    private final ApplyTimeCommand applyTimeCommand;
    private final ActivityBase context;

    public OpenTimePickerCommand(ActivityBase context, ApplyTimeCommand applyTimeCommand) {
        this.applyTimeCommand = applyTimeCommand;
        this.context = context;
    }

    private void execute(View v)
    {
        // HOUR_OF_DAY gives 0 to 23, as the dialog expects. The configured flag only chooses a 12-
        // or 24-hour display, and the hourOfDay passed back is still 0 to 23.
        new TimePickerDialog(context, applyTimeCommand, applyTimeCommand.getCalendar().get(Calendar.HOUR_OF_DAY),
                applyTimeCommand.getCalendar().get(Calendar.MINUTE), ConfigurationProvider.getIs24HourView()).show();
    }

    @Override
    public void onClick(View view) {
        execute(view);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Only gaining focus opens the picker; losing it does nothing.
        if (hasFocus)
            execute(view);
    }
}
