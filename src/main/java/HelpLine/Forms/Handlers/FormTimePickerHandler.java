/*
 * Builds a Date from the day, month, year, hour and minute in a picker message and passes it to a
 * weakly held form view model; after Dispose, or once the view model is collected, messages are
 * dropped.
 */
package HelpLine.Forms.Handlers;

import HelpLine.Forms.ViewModels.FormViewModel;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

public class FormTimePickerHandler extends Handler {

    private WeakReference<FormViewModel> viewModelWeakReference;

    public FormTimePickerHandler(FormViewModel viewModel) {
        viewModelWeakReference = new WeakReference<>(viewModel);
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        int day = bundle.getInt("set_day");
        int month = bundle.getInt("set_month");
        int year = bundle.getInt("set_year");
        int hour = bundle.getInt("set_hour");
        int minute = bundle.getInt("set_minute");
        Calendar cal = Calendar.getInstance();
        // Month is zero-based and hour is 0 to 23 here; missing keys read as 0, seconds are forced
        // to 0 and milliseconds keep the current value.
        cal.set(year, month, day, hour, minute, 0);
        Date date = cal.getTime();
        if (viewModelWeakReference == null) return;
        FormViewModel viewModel = viewModelWeakReference.get();
        if (viewModel == null) return;
        viewModel.HandleDatePicked(date);
    }

    public void Dispose() {
        viewModelWeakReference = null;
    }
}
