package mch.careware.android.Connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

import mch.careware.android.Global;

/**
 * Tells whether the device has a network connection. getState always asks the system, so a monitor
 * that never listens can still be queried. While listening, every registered handler gets an empty
 * message with its own what-code each time the connectivity changes.
 */
public class ConnectionMonitor {

    public enum State {
        CONNECTED,
        NOT_CONNECTED
    }

    private final Map<Handler, Integer> handlers = new HashMap<Handler, Integer>();
    private Context context;
    private BroadcastReceiver receiver;

    public ConnectionMonitor() {
    }

    public State getState() {
        NetworkInfo info = getNetworkInfo();
        return info != null && info.isConnected() ? State.CONNECTED : State.NOT_CONNECTED;
    }

    /**
     * The active network, or null when there is none.
     */
    public NetworkInfo getNetworkInfo() {
        Context ctx = context != null ? context : Global.getGlobalApplicationContext();
        if (ctx == null)
            return null;

        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    public void registerHandler(Handler handler, int what) {
        synchronized (handlers) {
            handlers.put(handler, what);
        }
    }

    public void unregisterHandler(Handler handler) {
        synchronized (handlers) {
            handlers.remove(handler);
        }
    }

    /**
     * Starts listening for connectivity changes. Calling it again while listening only swaps the
     * context that getState uses.
     */
    public synchronized void startListening(Context context) {
        this.context = context.getApplicationContext();
        if (receiver != null)
            return;

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NotifyHandlers();
            }
        };
        this.context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public synchronized void stopListening() {
        if (receiver == null)
            return;

        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // Not registered any more.
        }
        receiver = null;
    }

    private void NotifyHandlers() {
        synchronized (handlers) {
            for (Map.Entry<Handler, Integer> entry : handlers.entrySet()) {
                entry.getKey().sendEmptyMessage(entry.getValue());
            }
        }
    }
}
