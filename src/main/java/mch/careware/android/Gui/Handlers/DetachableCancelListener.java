/*
 * Wraps a dialog cancel listener so the wrapped listener can be dropped once the dialog's window
 * detaches. After that, cancel events are ignored. wrap builds an instance, and clearOnDetach
 * hooks it to a specific dialog. Creation, each forwarded cancel, and the hook-up are all logged
 * with the given title.
 */
package mch.careware.android.Gui.Handlers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewTreeObserver;

import mch.careware.android.Utils.LogUtils;

public final class DetachableCancelListener implements DialogInterface.OnCancelListener {

    private String title;

    /**
     * This is set to null on window detach; onCancel then neither forwards nor logs.
     */
    private DialogInterface.OnCancelListener delegateOrNull;

    public static DetachableCancelListener wrap(String title, DialogInterface.OnCancelListener delegate) {
        return new DetachableCancelListener(title, delegate);
    }

    private DetachableCancelListener(String title, DialogInterface.OnCancelListener delegate){
        LogUtils.LogDebug("DetachableCancelListener - " + title + " | created");
        this.title = title;
        this.delegateOrNull = delegate;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (delegateOrNull != null) {
            LogUtils.LogDebug("DetachableCancelListener - " + this.title + " | onCancel");
            delegateOrNull.onCancel(dialogInterface);
        }
    }

    /**
     * Call this once the dialog exists, so its window and decor view are available. The callback
     * is registered on the decor view's ViewTreeObserver, and OnWindowAttachListener requires API
     * level 18.
     */
    public void clearOnDetach(Dialog dialog) {
        LogUtils.LogDebug("DetachableCancelListener - " + this.title + " | clearOnDetach");
        dialog.getWindow().getDecorView().getViewTreeObserver().addOnWindowAttachListener(new ViewTreeObserver.OnWindowAttachListener() {
            @Override
            public void onWindowAttached() {
            }

            @Override
            public void onWindowDetached() {
                // Dropping the delegate means the dialog, which still holds this wrapper, no
                // longer keeps the delegate and what it references reachable.
                delegateOrNull = null;
            }
        });
    }
}
