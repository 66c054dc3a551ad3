// Stand-in for the SublimePicker date and time picker, which no registry serves: a support-library
// DialogFragment that shows Android's own DatePicker and TimePicker as the SublimeOptions in its
// arguments ask, and hands the picked date and time to its Callback.
package com.appeaser.sublimepicker;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;

import java.util.Calendar;

public class SublimePickerFragment extends DialogFragment {

    public interface Callback {
        void onCancelled();

        void onDateTimeRecurrenceSet(SelectedDate selectedDate, int hourOfDay, int minute,
                                     SublimeRecurrencePicker.RecurrenceOption recurrenceOption, String recurrenceRule);
    }

    private Callback callback;

    public void setCallback(Callback callback) { this.callback = callback; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SublimeOptions options = getArguments() != null ? (SublimeOptions) getArguments().getParcelable("SUBLIME_OPTIONS") : null;
        if (options == null) options = new SublimeOptions();
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        final DatePicker datePicker = new DatePicker(getActivity());
        datePicker.updateDate(options.getYear(), options.getMonth(), options.getDay());
        datePicker.setVisibility(options.isDisplayed(SublimeOptions.ACTIVATE_DATE_PICKER) ? View.VISIBLE : View.GONE);
        root.addView(datePicker);
        final TimePicker timePicker = new TimePicker(getActivity());
        timePicker.setIs24HourView(options.is24HourView());
        timePicker.setHour(options.getHour());
        timePicker.setMinute(options.getMinute());
        timePicker.setVisibility(options.isDisplayed(SublimeOptions.ACTIVATE_TIME_PICKER) ? View.VISIBLE : View.GONE);
        root.addView(timePicker);
        Button ok = new Button(getActivity());
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Calendar date = Calendar.getInstance();
                date.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                // The recurrence is always reported as DOES_NOT_REPEAT with a null rule, since
                // this stub shows no recurrence picker, unlike SublimePicker, which offers one.
                if (callback != null)
                    callback.onDateTimeRecurrenceSet(new SelectedDate(date), timePicker.getHour(), timePicker.getMinute(),
                            SublimeRecurrencePicker.RecurrenceOption.DOES_NOT_REPEAT, null);
                dismiss();
            }
        });
        root.addView(ok);
        Button cancel = new Button(getActivity());
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (callback != null) callback.onCancelled();
                dismiss();
            }
        });
        root.addView(cancel);
        return root;
    }
}
