package HelpLine.pdf.view.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import mch.careware.android.R;

public class DialogWindow extends AlertDialog.Builder {
    /**
     * Interface definition for a callback to be invoked when the button in AlertDialog is clicked.
     */
    public interface Callback {
        /**
         * Called when a button is clicked.
         * @param dialogResult 1 for "yes", -1 for "no"
         */
        void execute(int dialogResult);
    }

    /**
     * This only builds the dialog. The caller must call show().
     */
    public DialogWindow(Context context, final Callback finalCallback) {
        super(context);

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only positive and negative buttons are set, so the callback gets 1 or -1.
                // Dismissal without a button never calls it.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        finalCallback.execute(1);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        finalCallback.execute(-1);
                        break;
                }
            }
        };

        // The message is always the close-without-save text, whoever opens the dialog.
        setMessage(R.string.attachments_close_without_save).setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.no, dialogClickListener);
    }
}
