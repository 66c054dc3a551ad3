/*
 * Date picker dialog with positive, neutral and negative buttons labelled from string resources.
 * Each button is registered with the dialog itself as listener, so presses go through
 * DatePickerDialog's own click handling and reach the callback passed in.
 */
package mch.careware.android.Gui.Dialogs;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;

import mch.careware.android.R;

public class DatePickerExtended extends DatePickerDialog{

    public DatePickerExtended(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        super(context, 0, callBack, year, monthOfYear, dayOfMonth);

        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getResources().getString(R.string.btnDone), this);
        setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getResources().getString(R.string.attachment_delete), this);
        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getResources().getString(R.string.cancel), this);
    }
}
