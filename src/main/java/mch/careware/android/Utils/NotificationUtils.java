/*
 * Posts and cancels status-bar notifications through the system NotificationManager. The long
 * ShowNotification overload does the work. It builds a tap action that opens frmDay, and on
 * Android O and later it first makes sure the named channel exists through EnsureChannel, then
 * posts. Each notification is keyed by its tag and code pair, so ClearNotification needs the same
 * pair to remove it, or the code alone when the tag was null. Every method does nothing when the
 * system service is unavailable.
 */
package mch.careware.android.Utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import mch.careware.android.Gui.frmDay;
import mch.careware.android.R;

public class NotificationUtils {
	public static void ShowNotification(Context context, int notificationCode, String title, String message, String tag, int iconCode, String channelID)
	{
		// Passes null for the channel name and description, so on O and later a missing channel is
		// created without a caller-supplied name or description.
		ShowNotification(context, notificationCode, title, message, tag, iconCode, channelID, null, null);
	}
	public static void ShowNotification(Context context, int notificationCode, String title, String message, String tag, int iconCode, String channelID, String channelname, String channeldesc) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if(notificationManager == null)
			return;

		PendingIntent pendingIntent =  CreatePendingIntent(context);

		LogUtils.LogDebug("[NotificationManager] Showing notification for channel: " + channelID);

		// Both branches build the same notification. Only the O-and-later branch registers the
		// channel first and uses the caller's iconCode; older versions always show the
		// notification_refresh drawable.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			EnsureChannel(context, channelID, channelname, channeldesc);

			Notification notification = new NotificationCompat.Builder(context, channelID)
					.setContentTitle(title)
					.setContentText(message)
					.setSmallIcon(iconCode)
					.setContentIntent(pendingIntent)
					.setColorized(true)
					.build();

			// FLAG_AUTO_CANCEL removes the notification once the user taps it and the pending
			// intent fires.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			// Posting again with the same tag and code replaces the earlier notification instead
			// of adding a second one.
			notificationManager.notify(tag, notificationCode, notification);
		} else {
			Notification notification = new NotificationCompat.Builder(context, channelID)
					.setContentTitle(title)
					.setContentText(message)
					.setSmallIcon(R.drawable.notification_refresh)
					.setContentIntent(pendingIntent)
					.setColorized(true)
					.build();

			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			notificationManager.notify(tag, notificationCode, notification);
		}
	}
	
	public static void ClearNotification(Context context, int notificationCode) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if(notificationManager != null)
			notificationManager.cancel(notificationCode);
	}

	/**
	 * Needs the same tag that ShowNotification used; the tagless overload only matches
	 * notifications posted with a null tag.
	 */
	public static void ClearNotification(Context context, String tag, int notificationCode) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if(notificationManager != null)
			notificationManager.cancel(tag, notificationCode);
	}
	
	private static PendingIntent CreatePendingIntent(Context context) {
		Intent examplesListIntent = new Intent(context, frmDay.class); 
		// CLEAR_TOP with SINGLE_TOP brings an existing frmDay forward and closes the activities
		// above it, instead of stacking a new copy.
		examplesListIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// With request code 0 and no flags, every call resolves to the same PendingIntent for
		// frmDay, whichever notification it is attached to.
		return PendingIntent.getActivity(context, 0, examplesListIntent, 0);
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	private static void EnsureChannel(Context context, String channelID, String channelname, String channeldesc)
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if(notificationManager == null)
			return;

		// An existing channel is reused, so importance and lockscreen visibility are only set when
		// the channel is first created.
		NotificationChannel mChannel = notificationManager.getNotificationChannel(channelID);
		if(mChannel == null)
		{
			mChannel = new NotificationChannel(channelID, channelname, NotificationManager.IMPORTANCE_LOW);

			// VISIBILITY_PRIVATE hides the notification content on a secure lock screen.
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

			if (channeldesc != null && channeldesc.length() > 0)
				mChannel.setDescription(channeldesc);

			notificationManager.createNotificationChannel(mChannel);
		}

		// A non-empty description and name are then set on the channel object, whether it was just
		// created or already existed. A null or empty value leaves that field as it was.
		if (channeldesc != null && channeldesc.length() > 0)
			mChannel.setDescription(channeldesc);;

		if (channelname != null && channelname.length() > 0)
			mChannel.setName(channelname);
	}
}
