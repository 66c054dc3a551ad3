/*
 * Acts as the date-and-time picker fragment's callback: it takes the chosen start date, sets the
 * picked hour and minute with zero seconds, and forwards the result to a weakly held form view
 * model. Recurrence choices are ignored and cancellation does nothing. Dispose clears the
 * reference so later callbacks stop reaching the view model.
 */
package HelpLine.Forms.Handlers;

import HelpLine.Forms.ViewModels.FormViewModel;

import com.appeaser.sublimepicker.SublimePickerFragment;
import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class FormDateTimePickerHandler implements SublimePickerFragment.Callback {

    private WeakReference<FormViewModel> formViewModelWeakReference;

    public FormDateTimePickerHandler(FormViewModel formViewModel) {
        formViewModelWeakReference = new WeakReference<>(formViewModel);
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onDateTimeRecurrenceSet(
            SelectedDate selectedDate,
            int hourOfDay,
            int minute,
            SublimeRecurrencePicker.RecurrenceOption option,
            String recurrenceOption) {

        Calendar calendar = selectedDate.getStartDate();
        // Mutates the Calendar returned by getStartDate in place; milliseconds are left as they
        // were.
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);

        if (formViewModelWeakReference == null) return;
        FormViewModel viewModel = formViewModelWeakReference.get();
        if (viewModel == null) return;
        viewModel.HandleDatePicked(calendar.getTime());
    }

    public void Dispose() {
        formViewModelWeakReference = null;
    }
}
