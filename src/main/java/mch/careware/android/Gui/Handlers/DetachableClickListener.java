/*
 * Wraps a dialog click listener so the wrapped listener can be dropped once the dialog's window
 * detaches. wrap builds the instance and clearOnDetach hooks it to a dialog. After detaching,
 * clicks, including the button index in which, are ignored. title is stored but never read in this
 * class.
 */
package mch.careware.android.Gui.Handlers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewTreeObserver;

public final class DetachableClickListener implements DialogInterface.OnClickListener {

    private DialogInterface.OnClickListener delegateOrNull;

    private String title;

    public static DetachableClickListener wrap(String title, DialogInterface.OnClickListener delegate) {
        return new DetachableClickListener(title, delegate);
    }

    private DetachableClickListener(String title,  DialogInterface.OnClickListener delegate){
        this.delegateOrNull = delegate;
        this.title = title;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The delegate is null once the window has detached, so a late click does nothing.
        if (delegateOrNull != null) {
            delegateOrNull.onClick(dialogInterface, which);
        }
    }

    public void clearOnDetach(Dialog dialog) {
        // Call this after the dialog is created so getWindow returns its window.
        // OnWindowAttachListener needs API level 18.
        dialog.getWindow().getDecorView().getViewTreeObserver().addOnWindowAttachListener(new ViewTreeObserver.OnWindowAttachListener() {
            @Override
            public void onWindowAttached() {
            }

            @Override
            public void onWindowDetached() {
                // Clearing the reference stops the dialog from keeping the delegate reachable
                // through this wrapper.
                delegateOrNull = null;
            }
        });
    }
}
