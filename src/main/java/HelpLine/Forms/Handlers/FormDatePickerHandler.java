/*
 * Turns a date message from a picker into a Date at local midnight and hands it to a weakly held
 * form view model; Dispose cuts that link so later messages are dropped.
 */
package HelpLine.Forms.Handlers;

import HelpLine.Forms.ViewModels.FormViewModel;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

public class FormDatePickerHandler extends Handler {

    private WeakReference<FormViewModel> viewModelWeakReference;

    public FormDatePickerHandler(FormViewModel viewModel) {
        viewModelWeakReference = new WeakReference<>(viewModel);
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        int day = bundle.getInt("set_day");
        int month = bundle.getInt("set_month");
        int year = bundle.getInt("set_year");
        Calendar cal = Calendar.getInstance();
        // Month is zero-based, so 0 means January; any missing key reads as 0, and milliseconds
        // keep the current time's value.
        cal.set(year, month, day, 0, 0, 0);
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
