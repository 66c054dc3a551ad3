/*
 * Holds the signed-in User, WCF user and EmployeeLogon for the whole process, reachable statically
 * through getGlobalApplicationContext. Employee and contract lookups walk User to Employee to
 * contract and return null at the first missing link. The instance registers itself for activity
 * lifecycle callbacks, logs each transition and forwards resume and pause to
 * AppSwitchProtectionUtils. InitializeUncaughtException installs a crash handler that stops three
 * background services and logs before handing the crash to the previous default handler.
 */
package mch.careware.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.Locale;

import HelpLine.pdf.infrastructure.generic.ApplicationBase;

import mch.careware.android.Classes.Employee;
import mch.careware.android.Classes.EmployeeLogon;
import mch.careware.android.Classes.User;
import mch.careware.android.Connection.ConnectionMonitor;
import mch.careware.android.Services.MessageService;
import mch.careware.android.Services.SyncAttachmentUploadService;
import mch.careware.android.Services.SyncService;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.WCF.wcfUser;

public class Global extends ApplicationBase implements Application.ActivityLifecycleCallbacks {
	/**
	 * Set by every constructor call, so the most recently constructed Global is the one returned
	 * statically.
	 */
	private static Global globalApplication;

	public boolean hasNotified, hasSignedIn;

	private User user;
	private wcfUser WCFUser;
	private EmployeeLogon employeeLogon;

	public Global() {
		// Android creates the Application instance itself, which makes that framework-created
		// object the static reference.
		Global.globalApplication = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Without this registration none of the onActivity* callbacks below would be called.
		registerActivityLifecycleCallbacks(this);
	}

	public static Global getGlobalApplicationContext() {
		if (Global.globalApplication == null) {
			// A Global built here does not go through onCreate, so it is not registered for
			// activity callbacks.
			Global.globalApplication = new Global();
		}

		return Global.globalApplication;
	}

	public static void setApplicationContext(Context context) {
		// The cast throws ClassCastException if the context is not a Global.
		Global.globalApplication = (Global) context;
	}

	public void setLocale(Locale locale) {
		if (Global.globalApplication != null) {
			// For example, switching from en_US to en_GB changes nothing, while en to nl sets the
			// JVM default and pushes the new locale into the base context's resources.
			Configuration config = Global.globalApplication.getResources().getConfiguration();

			// Only the language is compared, not the full locale.
			if (!locale.getLanguage().equals(config.locale.getLanguage())) {
				Locale.setDefault(locale);

				config.locale = locale;

				Global.globalApplication.getBaseContext().getResources().updateConfiguration(config, Global.globalApplication.getBaseContext().getResources().getDisplayMetrics());
			}
		}
	}

	public User getCurrentUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public void setEmployee(Employee employee) {
		// Without a current user the employee is dropped and nothing is stored.
		if (this.user != null) {
			this.user.setEmployeeInformation(employee);
		}
	}

	public void setWCFUser(wcfUser WCFUser) {
		this.WCFUser = WCFUser;
	}

	public wcfUser getWCFUser() {
		return WCFUser;
	}

	public void setEmployeeLogon(EmployeeLogon employeeLogon) {
		this.employeeLogon = employeeLogon;
	}

	public EmployeeLogon getEmployeeLogon() {
		return employeeLogon;
	}

	public Integer getEmployeeID() {
		// Returns null when there is no user or no employee information.
		if (user != null && user.getEmployeeInformation() != null) {
			return user.getEmployeeInformation().getID();
		}

		return null;
	}

	/**
	 * Returns null if the user, the employee or the current contract is missing.
	 */
	public Integer getEmployeeContractID() {
		if (user != null) {
			Employee employee = user.getEmployeeInformation();

			if (employee != null && employee.getCurrentContract() != null) {
				return employee.getCurrentContract().getID();
			}
		}

		return null;
	}

	public Employee getEmployee() {
		return user == null ? null : user.getEmployeeInformation();
	}

	private boolean restored = false;
	public void setRestored(boolean restored){
		this.restored = restored;
	}
	public boolean isRestored(){
		return  restored;
	}

	/**
	 * Created eagerly here, so EnsureConnectionMonitor normally returns at its first check.
	 */
	private ConnectionMonitor connectionMonitor = new ConnectionMonitor();
	private Object connectionMonitorLock = new Object();

	/**
	 * Checks without the lock, then checks again under it, so two racing callers create at most
	 * one monitor.
	 */
	public void EnsureConnectionMonitor() {
		if (connectionMonitor != null) {
			return;
		}

		synchronized (connectionMonitorLock) {
			if (connectionMonitor == null) {
				connectionMonitor = new ConnectionMonitor();
			}
		}
	}

	@Deprecated
	public void setConnectionMonitor(ConnectionMonitor connectionMonitor) {
		EnsureConnectionMonitor();
	}

	public ConnectionMonitor getConnectionMonitor() {
		synchronized (connectionMonitorLock) {
			// Calling EnsureConnectionMonitor while holding the same lock is allowed because Java
			// monitors are reentrant.
			EnsureConnectionMonitor();
			return connectionMonitor;
		}
	}

	/**
	 * originalHandler is kept so a crash still reaches the default handler that was installed
	 * before.
	 */
	private Thread.UncaughtExceptionHandler uncaughtHandler, originalHandler;

	public void InitializeUncaughtException() {
		// The application context is captured so the handler can stop services after any activity
		// is gone.
		uncaughtHandler = new CarewareUncaughtExceptionHandler(getApplicationContext());
		originalHandler = Thread.getDefaultUncaughtExceptionHandler();

		Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
	}

	private class CarewareUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

		public CarewareUncaughtExceptionHandler(android.content.Context context) {
			this.context = context;
		}

		Context context;

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			// The services are stopped first, because handing off to the previous handler may end
			// the process.
			TryStopSyncService();
			TryStopMessageService();
			TryStopSyncAttachmentUploadService();

			// Logs only after all three stop attempts, each of which catches its own errors.
			LogUtils.LogWtf(ex.getMessage(), ex);

			originalHandler.uncaughtException(thread, ex);
		}

		private void TryStopSyncService() {
			Intent msgIntent = new Intent(context, SyncService.class);

			msgIntent.setAction("mch.careware.android.Broadcast.Sync:STOP");

			// A failing Stop is logged and swallowed so stopService and the remaining services
			// still run.
			try {
				SyncService.Stop();
			} catch (Exception ex) {
				LogUtils.LogWtf("Unable to forceStop SyncService: " + ex.getMessage(), ex);
			}

			context.stopService(msgIntent);
		}

		private void TryStopMessageService() {
			Intent msgIntent = new Intent(context, MessageService.class);

			msgIntent.setAction("mch.careware.android.Services.MessageCount:STOP");

			try {
				MessageService.Stop();
			} catch (Exception ex) {
				LogUtils.LogWtf("Unable to forceStop MessageService: " + ex.getMessage(), ex);
			}

			context.stopService(msgIntent);
		}

		private void TryStopSyncAttachmentUploadService() {
			Intent msgIntent = new Intent(context, SyncAttachmentUploadService.class);

			msgIntent.setAction("mch.careware.android.Broadcast.SyncAttachmentUploadService:STOP");

			try {
				SyncAttachmentUploadService.Stop();
			} catch (Exception ex) {
				LogUtils.LogWtf("Unable to forceStop SyncAttachmentUploadService: " + ex.getMessage(), ex);
			}

			context.stopService(msgIntent);
		}
	};

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		LogUtils.LogDebug("CarewareSmart", "ActivityLifecycleCallbacks: onActivityCreated:" + activity.getLocalClassName());
	}

	@Override
	public void onActivityStarted(Activity activity) {
		LogUtils.LogDebug("CarewareSmart", "ActivityLifecycleCallbacks: onActivityStarted:" + activity.getLocalClassName());
	}

	@Override
	public void onActivityResumed(Activity activity) {

		LogUtils.LogDebug("CarewareSmart", "ActivityLifecycleCallbacks: onActivityResumed:" + activity.getLocalClassName());

		// Resume and pause are the only transitions passed on, so the app-switch protection tracks
		// focus.
		AppSwitchProtectionUtils.OnAppEntersFocus(activity);
	}

	@Override
	public void onActivityPaused(Activity activity) {
		LogUtils.LogDebug("CarewareSmart", "ActivityLifecycleCallbacks: onActivityPaused:" + activity.getLocalClassName());

		AppSwitchProtectionUtils.OnAppLeavesFocus(activity);
	}

	@Override
	public void onActivityStopped(Activity activity) {
		LogUtils.LogDebug("CarewareSmart", "ActivityLifecycleCallbacks: onActivityStopped:" + activity.getLocalClassName());
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		LogUtils.LogDebug("CarewareSmart", "ActivityLifecycleCallbacks: onActivitySaveInstanceState:" + activity.getLocalClassName());
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		LogUtils.LogDebug("CarewareSmart", "ActivityLifecycleCallbacks: onActivityDestroyed:" + activity.getLocalClassName());
	}
}
