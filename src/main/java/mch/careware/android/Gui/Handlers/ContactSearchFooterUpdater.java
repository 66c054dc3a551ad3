/*
 * Adds or removes a footer view on a ListView when run, then reports the requested visibility to
 * the listener under "Visible", with success always true. setShown keeps the previous and
 * requested state. Unlike a plain change check, hiding is retried on every run. Any exception from
 * adding or removing the view is swallowed, so the completion call still follows.
 */
package mch.careware.android.Gui.Handlers;

import android.view.View;
import android.widget.ListView;

import mch.careware.android.CompletedArgs;
import mch.careware.android.ICompletedListener;

public final class ContactSearchFooterUpdater implements Runnable {

    public ContactSearchFooterUpdater(ICompletedListener completedListener, ListView footerHolder, View footer) {
        if (completedListener == null || footerHolder == null || footer == null) {
            throw new NullPointerException();
        }
        this.completedListener = completedListener;
        this.footerHolder = footerHolder;
        this.footer = footer;
    }

    private ICompletedListener completedListener;
    private ListView footerHolder;
    private View footer;

    private boolean showFooter;
    private boolean previousValue;

    public View getFooterView() {
        return this.footer;
    }

    public void setShown(boolean showFooter) {
        // previousValue is the last requested value, not what the ListView actually shows.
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
        // Showing happens only on a change, but hiding happens whenever showFooter is false. For
        // example, setShown(false) twice gives previous false and show false; the !showFooter term
        // still makes the condition true, so removeFooterView is called again.
        if (completedListener != null && (previousValue != showFooter || !showFooter)) {
            try {
                if (showFooter) {
                    footerHolder.addFooterView(footer);
                } else {
                    footerHolder.removeFooterView(footer);
                }
            } catch (Exception ex) {
                // footer changes that fail are ignored
            }
        }
        // This runs even when the footer change threw, so the listener always hears back.
        SignalOnCompletion();
    }
}
