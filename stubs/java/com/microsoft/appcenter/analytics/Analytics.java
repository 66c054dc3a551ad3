// Stand-in for App Center Analytics, a service that no registry serves and that is not rebuilt here:
// events go to the device log instead of the service.
package com.microsoft.appcenter.analytics;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Analytics {
    private static final AtomicBoolean enabled = new AtomicBoolean(true);

    public static AtomicBoolean isEnabled() { return enabled; }

    public static void setEnabled(boolean value) { enabled.set(value); }

    public static void trackEvent(String name, Map<String, String> properties) {
        if (enabled.get()) Log.i("Analytics", name + " " + properties);
    }
}
