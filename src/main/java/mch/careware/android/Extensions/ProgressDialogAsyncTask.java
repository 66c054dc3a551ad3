/*
 * Acts as an AsyncTask whose background work is empty, offering protected helpers for UI feedback:
 * a progress dialog, toasts and a one-button alert. The progressDialog field is the only shared
 * state. ShowProcessDialog sets it, and DismissDialog dismisses it and clears it. Each
 * ShowProcessDialog call creates a new dialog and overwrites the field, so DismissDialog reaches
 * only the most recent one.
 */
package mch.careware.android.Extensions;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import mch.careware.android.R;

public class ProgressDialogAsyncTask extends AsyncTask<Void, Void, Void> {

    private ProgressDialog progressDialog;

    /**
     * Does no work and returns null, so executing this class directly goes straight to its
     * completion callbacks.
     */
    @Override
    protected Void doInBackground(Void... voids) {

        return null;
    }

    protected void ShowProcessDialog(Activity activity, String message) {

        // Uses R.string.process_moment as the title and makes the dialog non-cancelable.
        ShowProcessDialog(activity, activity.getString(R.string.process_moment), message, false);
    }

    protected void ShowProcessDialog(Activity activity, String title, String message, boolean cancelable) {

        // A null activity leaves progressDialog unchanged and shows nothing.
        if(activity == null)
            return;

        progressDialog  = new ProgressDialog(activity);

        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);

        progressDialog.show();
    }

    protected void DismissDialog() {

        if(progressDialog != null) {

            progressDialog.dismiss();
            // Clearing the field makes a second DismissDialog call a no-op.
            progressDialog  = null;
        }
    }

    protected void showToast(Activity activity, int resourceId) {

        showToast(activity, activity.getString(resourceId));
    }

    protected void showToast(Activity activity, String message) {

        showToast(activity, message, Toast.LENGTH_LONG);
    }

    protected void showToast(Activity activity, String message, int length) {

        // Every overload ends here; the two shorter ones resolve the text or default to
        // Toast.LENGTH_LONG.
        Toast.makeText(activity, message, length).show();
    }

    protected void showMessage(Activity activity, int message, int title, int okButtonText) {

        showMessage(activity, activity.getString(message), activity.getString(title), activity.getString(okButtonText));
    }

    protected void showMessage(Activity activity, int message, int title) {

        // The button text defaults to R.string.ok.
        showMessage(activity,  activity.getString(message), activity.getString(title), activity.getString(R.string.ok));
    }

    protected void showMessage(Activity activity, String message, String title, String okButtonText) {

        AlertDialog.Builder builder     = new AlertDialog.Builder(activity);
        AlertDialog dialog              = builder.create();

        dialog.setTitle(title);
        dialog.setMessage(message);

        // The listener is empty; pressing the neutral button only closes the dialog.
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, okButtonText, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int which) {

            }
        });

        dialog.show();
    }

    protected boolean ViewIsNullOrFinalizing(Activity activity) {

        // The checks short-circuit, so a null activity is never queried for its state.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    protected void cleanup() {

        // Drops the reference without dismissing, unlike DismissDialog.
        progressDialog  = null;
    }

    @Override
    protected void finalize() throws Throwable {

        cleanup();
        super.finalize();
    }
}
