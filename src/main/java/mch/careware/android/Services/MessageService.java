package mch.careware.android.Services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import mch.careware.android.Adapter.ConfigAdapter;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.NotificationUtils;

/**
 * Keeps the unread-message count current. While started it asks the server for unread messages
 * every few minutes (setting A60), stores them, and broadcasts the local unread count to the screens
 * (MessageCountTracker). A count above the last known one (the first count included) posts a
 * notification.
 */
public class MessageService extends Service {
	public static final String STARTSERVICE = "mch.careware.android.Services.MessageCount:START";
	public static final String STOPSERVICE = "mch.careware.android.Services.MessageCount:STOP";
	/**
	 * Broadcast with the unread count in the extra "count".
	 */
	public static final String MESSAGECOUNTBROADCAST = "mch.careware.android.Services.MessageCount:COUNT";

	/**
	 * Used while setting A60 (the interval in minutes) is missing or not positive.
	 */
	private static final long DEFAULT_INTERVAL_MILLIS = 5 * 60 * 1000;
	private static final int NotifcationId = 300;
	private static final int MessageNotificationId = 301;
	private static final String MessageChannelId = "channel_messages";

	/**
	 * Set while the service runs and cleared by the static Stop.
	 */
	private static MessageService messageService;
	/**
	 * The last known unread count; -1 until the first count is known.
	 */
	private static int localCount = -1;

	private final Object stopLock = new Object();
	private Thread countThread;
	private volatile boolean started;

	public static void Stop() {
		MessageService service = messageService;
		if (service != null) {
			service.OnStop();
			messageService = null;
		}
	}

	public static void ClearNotify(Context context) {
		NotificationUtils.ClearNotification(context, MessageNotificationId);
	}

	/**
	 * Stores the count and tells every listening screen about it.
	 */
	public static void UpdateLocalCount(int count) {
		localCount = count;

		Global global = Global.getGlobalApplicationContext();
		if (global == null)
			return;

		Intent intent = new Intent(MESSAGECOUNTBROADCAST);
		intent.putExtra("count", count);
		intent.setPackage(global.getPackageName());
		global.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		messageService = this;
		LogUtils.LogDebug("CarewareSmart", "[MessageService] Created");
		super.onCreate();
		ServiceNotificationManager.ShowNotification(this, this, "Message Service", NotifcationId, "channel_messageservice");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		HandleCommand(intent);
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		OnStop();
		if (messageService == this)
			messageService = null;
		super.onDestroy();
	}

	private void HandleCommand(Intent intent) {
		if (intent == null || intent.getAction() == null)
			return;

		if (intent.getAction().equals(STOPSERVICE)) {
			Stop();
			stopSelf();
		} else if (intent.getAction().equals(STARTSERVICE)) {
			synchronized (stopLock) {
				if (started)
					return;
				started = true;
				countThread = new Thread(new Runnable() {
					@Override
					public void run() {
						RunCounting();
					}
				}, "MessageService");
				countThread.start();
			}
		}
	}

	private void OnStop() {
		synchronized (stopLock) {
			started = false;
			if (countThread != null) {
				countThread.interrupt();
				countThread = null;
			}
		}
	}

	private void RunCounting() {
		while (started) {
			RefreshCount();
			try {
				Thread.sleep(GetIntervalMillis());
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private long GetIntervalMillis() {
		double minutes = ConfigAdapter.GetMessageInterval(this);
		return minutes > 0 ? (long) (minutes * 60 * 1000) : DEFAULT_INTERVAL_MILLIS;
	}

	/**
	 * Failures (offline, server errors) leave the previous count in place until the next round.
	 */
	private void RefreshCount() {
		Global global = (Global) getApplicationContext();
		Integer employeeContractID = global.getEmployeeContractID();
		if (employeeContractID == null)
			return;

		try {
			int count = CommunicationFactory.getOnOffLineInstance(global).RetrieveUnreadMessagesCount(employeeContractID, DateTime.CurrentDate());
			if (!started)
				return;

			if (count > 0 && count > localCount)
				NotifyNewMessages(count);
			UpdateLocalCount(count);
		} catch (Exception ex) {
			LogUtils.LogError("[MessageService] Unable to retrieve the unread message count", ex);
		}
	}

	private void NotifyNewMessages(int count) {
		NotificationUtils.ShowNotification(this, MessageNotificationId,
				getString(R.string.messageservice_notification_title),
				String.format(getString(R.string.messageservice_notification_text), count),
				null, R.drawable.message_new, MessageChannelId,
				getString(R.string.messageservice_notification_title), null);
	}
}
