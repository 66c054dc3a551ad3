package mch.careware.android.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import mch.careware.android.R;

/**
 * Puts a background service in the foreground with its own quiet, ongoing notification. A service
 * started with startForegroundService must do this soon after it starts, or the system stops it.
 */
public class ServiceNotificationManager {

    public static void ShowNotification(Context context, Service service, String title, int notificationId, String channelId) {
        // From O a channel must exist before posting; it is created once and then reused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null && notificationManager.getNotificationChannel(channelId) == null) {
                NotificationChannel channel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_MIN);
                channel.setShowBadge(false);
                notificationManager.createNotificationChannel(channel);
            }
        }

        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.notification_refresh)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .build();

        service.startForeground(notificationId, notification);
    }
}
