/*
 * The three int fields carry the date in both directions: onCreateDialog fills them from the
 * arguments "set_day", "set_month" and "set_year" before building the dialog, and a pick
 * overwrites them before the same keys are posted to the handler.
 */
package mch.careware.android.Gui.Fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

/**
 * Shows a date picker and sends the chosen day, month and year to the handler as message data.
 * The month is the 0-based Calendar.MONTH value both ways.
 */
public class DatePickerDialogFragment extends android.support.v4.app.DialogFragment {

    Handler mHandler;

    int mDay;
    int mMonth;
    int mYear;


    public void setHandler(Handler handler) {
        mHandler = handler;
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = this.getArguments();
        // Without arguments the fields keep their current values, which are 0 on a newly created
        // fragment.
        if (args != null) {
            mDay = args.getInt("set_day");
            mMonth = args.getInt("set_month");
            mYear = args.getInt("set_year");
        }

        DatePickerDialog.OnDateSetListener listener = (datePicker, year, month, dayOfMonth) -> {
            mYear = year;
            mMonth = month;
            mDay = dayOfMonth;

            Bundle bundle = new Bundle();
            bundle.putInt("set_day", mDay);
            bundle.putInt("set_month", mMonth);
            bundle.putInt("set_year", mYear);

            Message msg = new Message();
            msg.setData(bundle);
            // setHandler must have been called before a date is picked, because mHandler is used
            // here without a null check.
            mHandler.sendMessage(msg);
        };

        return new DatePickerDialog(getActivity(), listener, mYear, mMonth, mDay);
    }

}
