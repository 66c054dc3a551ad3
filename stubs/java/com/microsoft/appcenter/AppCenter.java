// Stand-in for the App Center SDK, an analytics service that no registry serves and that is not rebuilt
// here: start does nothing; nothing is sent anywhere.
package com.microsoft.appcenter;

import android.app.Application;

public final class AppCenter {
    public static void start(Application application, String appSecret, Class<?>... services) {
    }
}
