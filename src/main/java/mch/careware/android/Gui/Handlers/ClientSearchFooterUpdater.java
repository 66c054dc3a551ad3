/*
 * Adds or removes a footer view on a ListView when run, then reports the requested visibility to
 * the listener under "Visible", with success always true. setShown records both the previous and
 * the newly requested state, and run changes the list only when those two differ. Call setShown
 * once before each run: a second setShown with the same value makes both fields equal, so run
 * leaves the list alone.
 */
package mch.careware.android.Gui.Handlers;

import android.view.View;
import android.widget.ListView;

import mch.careware.android.CompletedArgs;
import mch.careware.android.ICompletedListener;

public final class ClientSearchFooterUpdater implements Runnable {

    private boolean showFooter;
    private boolean previousValue;

    private ICompletedListener completedListener;
    private ListView footerHolder;
    private View footer;

    public ClientSearchFooterUpdater(ICompletedListener completedListener, ListView footerHolder, View footer) {
        // All three arguments are required, and a null one fails at construction rather than later
        // on another thread.
        if (completedListener == null || footerHolder == null || footer == null) {
            throw new NullPointerException();
        }
        this.completedListener = completedListener;
        this.footerHolder = footerHolder;
        this.footer = footer;
    }

    public View getFooterView() {
        return this.footer;
    }

    public void setShown(boolean showFooter) {
        // previousValue is the last requested state, not what the list shows. Starting from false,
        // setShown(true) gives previous false and show true, so run adds the footer;
        // setShown(true) again gives true and true, so run does nothing.
        this.previousValue = this.showFooter;
        this.showFooter = showFooter;
    }

    private void SignalOnCompletion() {
        if (completedListener != null) {
            CompletedArgs compArgs = new CompletedArgs("Visible", this.showFooter);
            completedListener.OnCompletion(this, true, compArgs);
        }
    }

    @Override
    public void run() {
        // The constructor already rejects a null listener, so in practice only the change check
        // decides.
        if (completedListener != null && previousValue != showFooter) {
            if (showFooter) {
                footerHolder.addFooterView(footer);
            } else {
                footerHolder.removeFooterView(footer);
            }
        }
        // The listener is told on every run, even when nothing changed.
        SignalOnCompletion();
    }
}
