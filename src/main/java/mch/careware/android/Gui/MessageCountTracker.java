/*
 * Keeps one screen's unread-message badge in step with the stored count. Start registers a
 * receiver for MessageService's count broadcast and Stop removes it, with registered keeping the
 * two calls paired. getLocalCount reads the count for the current date from MessageAdapter. Both
 * routes end in ShowCount, which finds the badge in the activity's current layout.
 */
package mch.careware.android.Gui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import mch.careware.android.Adapter.MessageAdapter;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Services.MessageService;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.HelpLineIntegrationHelper;

/**
 * Shows the unread-message count in a screen's badge (R.id.textMessageCount). Between Start and
 * Stop it follows the counts MessageService broadcasts; getLocalCount reads the stored count at
 * once.
 */
public class MessageCountTracker {

    /**
     * The reference is weak, so the tracker doesn't hold a closed activity; once the activity is
     * gone, every method does nothing.
     */
    private final WeakReference<Activity> activityReference;
    private boolean registered;

    private final BroadcastReceiver countReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a count reads as 0, which blanks and hides the badge.
            ShowCount(intent.getIntExtra("count", 0));
        }
    };

    public MessageCountTracker(Activity activity) {
        this.activityReference = new WeakReference<>(activity);
    }

    public void Start() {
        Activity activity = activityReference.get();
        if (activity == null || registered)
            return;

        activity.registerReceiver(countReceiver, new IntentFilter(MessageService.MESSAGECOUNTBROADCAST));
        registered = true;
    }

    public void Stop() {
        Activity activity = activityReference.get();
        if (activity == null || !registered)
            return;

        try {
            activity.unregisterReceiver(countReceiver);
        } catch (IllegalArgumentException ignored) {
            // Already unregistered.
        }
        registered = false;
    }

    public void getLocalCount(Global global, int employeeContractID) {
        ShowCount(MessageAdapter.GetUnreadMessageCount(global, employeeContractID, DateTime.CurrentDate()));
    }

    /**
     * The badge shows only a positive count. With HelpLine integration the screens hide it, and it
     * stays hidden.
     */
    private void ShowCount(int count) {
        Activity activity = activityReference.get();
        // A finishing activity's views are not touched.
        if (activity == null || activity.isFinishing())
            return;

        TextView badge = (TextView) activity.findViewById(R.id.textMessageCount);
        if (badge == null || HelpLineIntegrationHelper.IsHelpLineIntegrationEnabled())
            return;

        // For example, 3 shows "3"; 0 or a negative count blanks the text and makes the badge
        // invisible while it keeps its space.
        badge.setText(count > 0 ? Integer.toString(count) : "");
        badge.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
    }
}
