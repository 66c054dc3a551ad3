/*
 * Shows a 24-hour time picker seeded from the fragment arguments and, once a time is confirmed,
 * sends a Message to the handler given through setHandler. The Message's Bundle carries the
 * incoming day, month and year unchanged, plus the picked hour and minute, under the same keys the
 * arguments use. setHandler must be called before the user confirms a time, because the listener
 * sends to mHandler directly.
 */
package mch.careware.android.Gui.Fragments;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

public class TimePickerDialogFragment extends android.support.v4.app.DialogFragment {

    Handler mHandler;

    int mDay;
    int mMonth;
    int mYear;
    int mMinute;
    int mHour;


    public void setHandler(Handler handler) {
        mHandler = handler;
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = this.getArguments();
        // Without arguments every field stays 0, so the picker opens at 00:00 and the date sent
        // back is all zeros.
        if (args != null) {
            mDay = args.getInt("set_day");
            mMonth = args.getInt("set_month");
            mYear = args.getInt("set_year");
            mMinute = args.getInt("set_minute");
            mHour = args.getInt("set_hour");
        }

        TimePickerDialog.OnTimeSetListener listener = (timePicker, hourOfDay, minute) -> {
            mHour = hourOfDay;
            mMinute = minute;

            Bundle bundle = new Bundle();
            // The date fields are passed straight through so the receiver gets a full date and
            // time in one Bundle.
            bundle.putInt("set_day", mDay);
            bundle.putInt("set_month", mMonth);
            bundle.putInt("set_year", mYear);
            bundle.putInt("set_hour", mHour);
            bundle.putInt("set_minute", mMinute);

            Message msg = new Message();
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        };

        // The final true selects 24-hour mode, so hourOfDay arrives in the range 0 to 23.
        return new TimePickerDialog(getActivity(), listener, mHour, mMinute, true);
    }

}
