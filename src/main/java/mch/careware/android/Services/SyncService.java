/*
 * Runs an Android background service that sends a local synchronization queue to the server on its
 * own worker thread and, from time to time, refreshes the appointment agenda for requested dates.
 * A START intent creates the worker, registers receivers for wake, refresh and stop broadcasts,
 * and starts a connectivity monitor whose reconnect interrupts the worker's sleep. Each pass of
 * the worker takes the next queued item, checks that it is complete, and sends it down one of
 * three paths: attachment states, recorded-form upload or standard sync with retries. It then
 * broadcasts progress and posts notifications. The current item, current state, last cancelled id
 * and the queued refresh dates are shared with calls from other threads under static locks.
 */
package mch.careware.android.Services;

import HelpLine.Application.Helpers.EncryptionHelper;
import HelpLine.Forms.FormFileUtils;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import mch.careware.android.Adapter.AppointmentAdapter;
import mch.careware.android.Adapter.Forms.FormAdapter;
import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.AppointmentResource;
import mch.careware.android.Classes.Employee;
import mch.careware.android.Classes.Forms.RecordedForm;
import mch.careware.android.Connection.ConnectionMonitor;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Data.OnOfflineManager;
import mch.careware.android.Data.SyncManager;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Sync.SyncAdapter;
import mch.careware.android.Sync.SyncObject;
import mch.careware.android.Sync.SyncObjectExternalTaskClose;
import mch.careware.android.Sync.SyncObjectExternalTaskStop;
import mch.careware.android.Sync.SyncObjectMessage;
import mch.careware.android.Sync.SyncObjectNote;
import mch.careware.android.Sync.SyncObjectRecordedBarcode;
import mch.careware.android.Sync.SyncObjectRecordedForm;
import mch.careware.android.Sync.SyncObjectResult;
import mch.careware.android.Utils.AppCenterUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.NotificationUtils;
import mch.careware.android.Utils.ReferenceUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.ViewModels.Forms.FormDownloadState;
import mch.careware.android.ViewModels.Forms.InternalRecordedFormModel;
import mch.careware.android.WCF.CommunicationOfflineException;
import mch.careware.android.WCF.wcfUser;

/**
 * Keeps its running instance in a static field, set in onCreate and cleared by the static Stop, so
 * the static helpers below can reach the live service and its worker.
 */
public final class SyncService extends Service
{	
// -------------------------------------------------------------------------------------------------------------------------> Broadcast parameters ------------------------------------------------------------------------------------------------
	public static final String ATTACHMENT_COMPLETED_BROADCAST =  "mch.careware.android.Broadcast:AttachmentCompleted";
	/**
	 * STARTSERVICE and STOPSERVICE are matched against the intent action in HandleCommand, and
	 * REQUESTHANDLESYNCITEMS only interrupts the worker so that it stops waiting and reads the
	 * queue at once.
	 */
	public final static String STARTSERVICE = 					 "mch.careware.android.Broadcast.Sync:START";
	public final static String STOPSERVICE = 					 "mch.careware.android.Broadcast.Sync:STOP";
	public final static String REQUESTHANDLESYNCITEMS = 		 "mch.careware.android.Broadcast.Sync:HanldeSync";
	/**
	 * Sent only by the static SetCanUpdateAppointments, carrying the requested day in a
	 * "RequestedDate" extra that the receiver adds to the worker's date list.
	 */
	private final static String REQUESTREFRESHAPPOINTMENTS = 	 "mch.careware.android.Broadcast.Sync:RefreshAppointments";
	/**
	 * The INFORM actions are the only ones BroadCastNewMessage passes on; any other message string
	 * given to it is dropped without a broadcast.
	 */
	public static final String INFORMSYNCNEXTITEM = 			 "mch.careware.android.Broadcast.Sync:Next";
	public static final String INFORMSYNCCOMPLETED = 			 "mch.careware.android.Broadcast.Sync:Completed";
	public static final String INFORMAPPOINTMENTSNOREFRESH =	 "mch.careware.android.Broadcast.Sync:AppointmentsNoRefresh";
	public static final String INFORMAPPOINTMENTSREFRESHED =	 "mch.careware.android.Broadcast.Sync:AppointmentsRefreshed";
	public static final String INFORMAPPOINTMENTSREFRESHFAILED = "mch.careware.android.Broadcast.Sync:AppointmentsRefreshFailed";
	/**
	 * Extra key for the day an appointment broadcast refers to; sync-progress broadcasts send it
	 * with a null date.
	 */
	private static final String INTENTPARAMDATE =                "Date";
	public static final String SYNCBROADCAST =        			 "mch.careware.android.Broadcast.Sync";
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	// -------------------------------------------------------------------------------------------------------------------------> Notification messages ------------------------------------------------------------------------------------------------
	private final int NotifcationId = 100;
	/**
	 * One channel id is shared by the sync-result and appointment-refresh notifications, so both
	 * appear under the same channel title and description.
	 */
	private static final String SyncNotificationChannelId = "CarewareSynchronization";
	/**
	 * Tag and id together identify the sync-result notification; clearing and showing with the
	 * same pair makes a new result replace the previous one.
	 */
	private static final String NOTIFICATIONSYNCTAG = "MCH+ Syncing";
	private static final int NOTIFICATION_SYNC_ID = 1011983;
	/**
	 * Tag and id of the appointment notification, which each pass that may sync cancels and each
	 * refresh outcome replaces.
	 */
	private static final String NOTIFICATIONAPPOINTMENTSTAG = "MCH+ Appointments";
	private static final int NOTIFICATION_APPOINTMENT_ID = 6071986;
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	private SyncServiceThread syncServiceThread;
	/**
	 * True only while HandleQueueItem is running an item; read and written under isSyncingLock so
	 * IsSyncing from another thread sees the current value.
	 */
	private static boolean isSyncing;
	/**
	 * Guards the worker's date list and the stored refresh date, which are written from broadcast
	 * and UI threads and read by the worker.
	 */
	private static Object isRefreshingLock = new Object();
	private static Object isSyncingLock = new Object();
	/**
	 * Serializes CancelSync with the worker's reading of the next item and with the cancel check
	 * done before an attachment state runs.
	 */
	private static Object statesLock = new Object();
	private static SyncService syncService;
	private ConnectionMonitor connectionMonitor;
	/**
	 * True from a successful START until OnStop; it blocks a second START from creating another
	 * worker and makes the receiver ignore broadcasts while stopped.
	 */
	private boolean started;

	private Thread serviceThread;
	/**
	 * Makes OnStop run its teardown once, even though the receiver, a STOP intent, the static Stop
	 * and onDestroy can all call it.
	 */
	private Object stopLock = new Object();
	/**
	 * Id most recently passed to CancelSync; the worker reads it together with the next item, and
	 * it is reset to null only after it has cancelled a matching attachment state.
	 */
	private Long lastCancelledInternalItemID;
	/**
	 * State object of the attachment item being handled, or null between items; CancelSync cancels
	 * it when its item matches.
	 */
	private ASyncState CurrentState;
	/**
	 * Created in onCreate and passed to every attachment state; it carries the current item, the
	 * result a state produces and the appointments-refresh-allowed flag.
	 */
	private SyncStatusInfo SyncStatusInformation;
	/**
	 * Receives connectivity messages from the monitor that HandleCommand starts.
	 */
	private ConnectionHandler connectivityHandler = new ConnectionHandler(this);
	
	/**
	 * Null before onCreate and after the static Stop, so every caller checks for null.
	 */
	public static SyncService Instance()
	{
		return syncService;
	}
	
	/**
	 * Reports false when the service or its worker does not exist yet, so refresh is treated as
	 * not allowed before a START has succeeded.
	 */
	public static boolean IsAppointmentsRefreshAllowed()
	{
		SyncService syncService = Instance();
		if (syncService != null && syncService.syncServiceThread != null) 
			return syncService.SyncStatusInformation.IsAppointmentsRefreshAllowed();
		
		return false;
	}
	
	/**
	 * Does nothing when there is no running worker, so a value set before START is lost and
	 * HandleCommand sets the flag to true anyway.
	 */
	public static void SetAllowAppointmentsRefresh(boolean allowed) 
	{
		SyncService syncService = Instance();
		if (syncService != null && syncService.syncServiceThread != null) 
			syncService.SyncStatusInformation.SetAllowAppointmentsRefresh(allowed);
	}
	
	/**
	 * Returns true once the refresh broadcast is sent, not once the refresh has happened. The
	 * receiver then queues the date and wakes the worker, and it ignores the request if the
	 * service is not started.
	 */
	public static boolean SetCanUpdateAppointments(Date requestedDate) 
	{
		SyncService syncService = Instance();
		if (syncService != null && syncService.syncServiceThread != null)
		{

			Intent intent = new Intent(REQUESTREFRESHAPPOINTMENTS).putExtra("RequestedDate", requestedDate).setPackage(Instance().getPackageName());
			Instance().sendBroadcast(intent);
			
			return true;
		}
		return false;
	}
	/**
	 * Day refreshed when a scheduled refresh runs with no requested dates queued; it starts as
	 * today when the service object is created.
	 */
	private Date date = DateTime.Today();
	/**
	 * Stores the day only while a worker exists; otherwise the call is dropped and getDate keeps
	 * falling back to today.
	 */
	public static void SetDate(Date date) {
		SyncService syncService = Instance();
		// Held under isRefreshingLock, which guards the queued refresh dates.
		if (syncService != null && syncService.syncServiceThread != null)
			synchronized (isRefreshingLock) {
				Instance().date = date;
			}
	}

	/**
	 * Returns the stored day when the worker exists and today otherwise.
	 */
	public static Date getDate() {
		SyncService syncService = Instance();
		if (syncService != null && syncService.syncServiceThread != null)
			return Instance().date;

		return DateTime.Today();
	}
	
	/**
	 * Cancels the running attachment state only when its item has the same internal id, records
	 * the id in every case, and deletes each TBLSYNC row for that id. Example: cancelling 42 while
	 * item 17 runs leaves 17 running and removes 42's queue rows; if 42 was already read as the
	 * next attachment item, the check before its PerformSync sees the recorded id and cancels its
	 * state.
	 */
	public void CancelSync(long internalItemId)
	{
		// Do not enter another state while we cancel the internal item!
		synchronized (statesLock) 
		{
			ASyncState state = CurrentState;
			SyncObject currentItem = SyncStatusInformation.getCurrentItem();
			if (state != null)
			{
				if (currentItem != null)
				{
					// Cancel ONLY if the same internal item_id is handled.
					if (currentItem.getInternalitem_id() == internalItemId) 
					{
						state.Cancel();
					}
				}
			}
			// Recorded even when nothing was running, so an attachment item read from the queue
			// just before this delete is still cancelled before its state runs.
			lastCancelledInternalItemID = internalItemId;
			DatabaseHelper.getInstance(getApplicationContext()).Delete("TBLSYNC", "internalitem_id = %d", internalItemId);
		}
	}


	/**
	 * Progress broadcast without a date, used for next-item and sync-completed messages.
	 */
	private void BroadCastNewMessage(String message)
	{
		BroadCastNewMessage(message, null);
	}
	/**
	 * setPackage limits delivery to this app's own receivers; a message outside the five INFORM
	 * actions is dropped.
	 */
	private void BroadCastNewMessage(String message, Date requestedDate)
	{
		if (	message.equals(INFORMSYNCCOMPLETED) || 
				message.equals(INFORMSYNCNEXTITEM) ||
				message.equals(INFORMAPPOINTMENTSNOREFRESH) || 
				message.equals(INFORMAPPOINTMENTSREFRESHED) || 
				message.equals(INFORMAPPOINTMENTSREFRESHFAILED) )
        {
			Intent intent = new Intent(message).putExtra(INTENTPARAMDATE, requestedDate).setPackage(getPackageName());
			sendBroadcast(intent);
        }
	}
	
	/**
	 * The whole assignment runs under isSyncingLock so IsSyncing never reads a value that is only
	 * partly published.
	 */
	private static void SetSyncing(boolean isSyncing)
	{
		synchronized (isSyncingLock) 
		{
			SyncService.isSyncing = isSyncing;
		}
	}
	
	public static boolean IsSyncing()
	{
		synchronized (isSyncingLock) 
		{
			return SyncService.isSyncing;
		}
	}
	
	/**
	 * Worker loop run on the "SyncService" thread; each successful START creates one, and it exits
	 * when Stop sets stopped and an interrupt ends its sleep.
	 */
	private class SyncServiceThread implements Runnable
	{		
		/**
		 * Set by Stop from another thread and checked at the top of each pass and before each
		 * sleep and refresh.
		 */
		private boolean stopped;
		/**
		 * Raised by the scheduler every APPOINTMENT_DELAY and by explicit requests, and cleared
		 * just before a refresh runs.
		 */
		private boolean canUpdateAppointments;
		/**
		 * Contract id sent with each sync call; it is read once at construction and is -1 when no
		 * employee or contract is known.
		 */
		private int userEmployeeContractID;
		private SyncAdapter adapter;
		private SyncManager syncManager;
		private OnOfflineManager onOffLineManager;
		private SyncService parent;
		/**
		 * Idle and back-off wait of one minute, cut short whenever something interrupts the
		 * thread.
		 */
		private final int SYNC_THREAD_SLEEP = 60000;
		/**
		 * Two minutes between the scheduler's refresh flags.
		 */
		private final int APPOINTMENT_DELAY = 120000;
		private wcfUser syncUser;
		/**
		 * Days waiting for an agenda refresh, in request order; always accessed under
		 * isRefreshingLock.
		 */
		private List<Date> dateList = new ArrayList<Date>();
		/**
		 * One background thread whose only task is to raise canUpdateAppointments; Stop shuts it
		 * down.
		 */
		private ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
		private NotificationManager notificationManager;
		
		/**
		 * Takes the sync user, notification manager, sync and online/offline managers and the
		 * contract id from the application context once, so later passes reuse them.
		 */
		SyncServiceThread(SyncService parent, Global currentContext)
		{
			this.parent = parent;
			adapter = new SyncAdapter(currentContext);
			syncUser = currentContext.getWCFUser();
			notificationManager = (NotificationManager)currentContext.getSystemService(Context.NOTIFICATION_SERVICE);
			syncManager = CommunicationFactory.getSyncInstance();
			onOffLineManager = CommunicationFactory.getOnOffLineInstance(currentContext);
			GetCurrentLoggedEmployeeContractID(currentContext);
			
		}
		
		private void GetCurrentLoggedEmployeeContractID(Global currentContext)
		{
			Employee currentLoggedEmployee = currentContext.getEmployee();
			// Example: with no logged-in employee, or an employee whose current contract is null,
			// the id becomes -1.
			userEmployeeContractID = (currentLoggedEmployee != null && currentLoggedEmployee.getCurrentContract() != null) ? currentLoggedEmployee.getCurrentContract().getID() : -1;
		}

		/**
		 * Does not interrupt the thread itself; callers interrupt serviceThread next so that a
		 * sleeping loop wakes, sees stopped and exits.
		 */
		public void Stop()
		{
			stopped = true;
			scheduler.shutdownNow();
		}
		
		/**
		 * An initial delay of 0 raises the flag at once, so the first pass that can sync also
		 * refreshes appointments if refresh is allowed.
		 */
		private void StartScheduler()
		{
			scheduler.scheduleWithFixedDelay(new Runnable() 
			{
				@Override
				public void run() 
				{
					canUpdateAppointments = true;
				}
			}, 0, APPOINTMENT_DELAY, TimeUnit.MILLISECONDS);
		}

		/**
		 * Queues the day and raises the flag so the next pass refreshes it without waiting for the
		 * scheduler; the refresh still needs IsAppointmentsRefreshAllowed.
		 */
		private void SetCanUpdateAppointments(Date date)
		{
			synchronized (isRefreshingLock) {
				canUpdateAppointments = true;
				dateList.add(date);
			}
		}

		/**
		 * Tells listeners in this app that an attachment item finished, including one found
		 * already completed on the server.
		 */
		public void BroadCastAttachmentComplete()
		{
			Intent intent = new Intent(ATTACHMENT_COMPLETED_BROADCAST).setPackage(parent.getPackageName());
			parent.getApplicationContext().sendBroadcast(intent);
		}
		/**
		 * Tells form listeners in this app that a queued recorded-form insert or delete was found
		 * already completed.
		 */
		public void BroadCastRecordedFormComplete()
		{
			LogUtils.LogSyncDebug("[SyncService] Broadcast FORMRECORDEDUPDATED");
			Intent intent = new Intent("mch.careware.android.Broadcast.FormAdapter:FormRecordedUpdated").setPackage(parent.getPackageName());
			parent.getApplicationContext().sendBroadcast(intent);
		}
		
		/**
		 * Each pass checks that syncing is possible, handles at most one queued item and possibly
		 * refreshes appointments. It then sleeps a minute only after a failure or when the queue
		 * is empty; otherwise it goes straight to the next item.
		 */
		@Override
		public void run() 
		{										
			boolean syncFailed = false;
			// Declared outside the loop, so a pass where CanSync fails reports the item from the
			// last pass that read one, or null.
			SyncObject<?> queueItem = null;
			StartScheduler();
				
			while (!stopped)
			{
				try
				{	
					// When syncing is not possible, the whole item and refresh block is skipped
					// and the loop backs off for a minute.
					syncFailed = !adapter.CanSync();
					
					if (!syncFailed)
					{							
						// Removes any earlier appointment-refresh notice before this pass; a new
						// refresh posts a fresh one.
						notificationManager.cancel(NOTIFICATIONAPPOINTMENTSTAG, NOTIFICATION_APPOINTMENT_ID);
						// Read the next item and the last cancelled item together, so a cancel cannot slip in between.
						Long cancelledInternalItem;
						// Reading the item and the cancelled id under statesLock means a
						// CancelSync either finished before Next, so its rows are already gone, or
						// happens later and is seen by the live check in
						// HandleAttachementSyncItem.
						synchronized (statesLock) 
						{
							queueItem = adapter.Next();
							cancelledInternalItem = lastCancelledInternalItemID;
						}
						
						// A null item means nothing was read; syncFailed stays false, so the
						// empty-queue check below decides whether to wait.
						if (queueItem != null)
						{
							//Do Proper checks before handling
							if (CheckItemIsComplete(queueItem))
							{
								// Listeners hear about each item before it is handled;
								// NotifySyncStatus with true returns without doing anything.
								BroadCastNewMessage(INFORMSYNCNEXTITEM);
								NotifySyncStatus(true, queueItem);
								// HandleQueueItem returns true when the item was dealt with, so
								// false here makes the loop post a failure notice and back off.
								syncFailed = !HandleQueueItem(queueItem, cancelledInternalItem);
							}
						}
						else
						{
							LogUtils.LogSyncDebug("[SyncService][run] Next syncobject item = NULL");
						}
					
						// Runs at most one refresh round per pass and only if the worker is not
						// stopping. The flag is cleared before the refresh, so a request that
						// arrives during it raises the flag again for the next pass.
						if (!stopped && canUpdateAppointments && parent.SyncStatusInformation.IsAppointmentsRefreshAllowed())
						{
							canUpdateAppointments = false;
							AppointmentsRefresh();	
						}
					}
					
					// Back-off after a failure or when syncing is not possible; an interrupt from
					// a broadcast or reconnect ends it early.
					if (!stopped && syncFailed)
					{
						NotifySyncStatus(false, queueItem);
						Thread.sleep(SYNC_THREAD_SLEEP);
					}
					else if (!stopped && adapter.IsSyncEmpty())
					{	
						// Queue drained: listeners get the completed message, the last item's
						// outcome is shown, and the thread waits a minute or until interrupted.
						BroadCastNewMessage(INFORMSYNCCOMPLETED);
						NotifySyncStatus(false, queueItem);
						Thread.sleep(SYNC_THREAD_SLEEP);
					}
				}
				catch (InterruptedException e) 
				{
					// An interrupt is the wake-up signal, so the loop simply goes on; if Stop set
					// stopped, the while condition ends it.
					LogUtils.LogSyncDebug("[SyncService][run] Sleep thread was interrupted, starting processing");
				}

			}

			// Removes both notifications once the loop has ended.
			ClearNotifications();

		}
		
		/**
		 * Returns true when the item may be synced. Message, note, barcode and external-task stop
		 * or close items that fail their completeness check are deleted from the queue and return
		 * false. A form-kind item returns false when it is invalid, which deletes it, or when it
		 * is not a SyncObjectRecordedForm, which leaves it queued. Every other action type passes.
		 */
		private boolean CheckItemIsComplete(SyncObject<?> queueItem)
		{
			LogUtils.LogSyncDebug("[SyncService][CheckIsItemComplete] Checking item is complete: " + queueItem.getInternalitem_id());
			
			if (queueItem.getAction_type() == SyncObject.TYPE_MESSAGE_EDIT || queueItem.getAction_type() == SyncObject.TYPE_MESSAGE_INSERT)
			{	
				boolean deleted = false;
				try 
				{
					SyncObjectMessage messageItem = (SyncObjectMessage)queueItem;					
					// A message whose ReceiverError is set is dropped even when its fields are
					// complete.
					if(SyncObjectMessage.IsComplete(messageItem) && !messageItem.ReceiverError)
					{
						return true;
					}
					
					//is complete failed or can never be completed because of missing receiver
					adapter.DeleteSyncItem(queueItem.getSync_id());
					deleted = true;
					LogUtils.LogError("Error syncing object, message item not complete"+ queueItem.getInternalitem_id());
					
				}
				catch (Exception e) 
				{
					LogUtils.LogError("Error syncing object, item cannot be converted to sync message object"+ queueItem.getInternalitem_id());
					// An item that failed before it was removed from the queue is let through
					return !deleted;
				}

				return false;
				
			}
			else if (IsSyncFormKind(queueItem))
			{
				// Only SyncObjectRecordedForm items can be checked for validity; this also lets
				// HandleRecordedFormSyncItem cast form items without a check.
				if (queueItem instanceof SyncObjectRecordedForm)
				{
					SyncObjectRecordedForm recordedFormItem = (SyncObjectRecordedForm)queueItem;
					if (!recordedFormItem.IsValid())
					{
						// Incomplete form data can never sync, so remove this record from the queue.
						adapter.DeleteSyncItem(queueItem.getSync_id());
						
						// Logs only whether the model, classic id and content are present, along
						// with the modified time, and never the content itself.
						StringBuilder errorDetails = new StringBuilder();
						RecordedForm form = recordedFormItem.getRecordedFormModel();
						errorDetails.append("recordedFormModel != null: ").append(form == null ? "null" : "NOT NULL");
						if (form != null)
						{
							errorDetails.append(". ");
							errorDetails.append("recordedFormModel.getRecordedClassicId() = ")
							.append(form.getRecordedClassicId() == null ? "null" : Integer.toString(form.getRecordedClassicId()));
							
							errorDetails.append(". ");
							errorDetails.append(form.getModifiedOn() == null ? "null" : DateTime.FormatDateTime(form.getModifiedOn()));
							
						}
						errorDetails.append(". ").append((StringUtils.IsNullOrWhiteSpace(recordedFormItem.getContent())? "Content is EMPTY":"Content is NOT empty"));
						
						LogUtils.LogError("[SyncService][CheckIsItemComplete] Error syncing object, form item not complete" + queueItem.getInternalitem_id());
						LogUtils.LogError("[SyncService][CheckIsItemComplete] Error syncing object, content: " + errorDetails.toString());
						// Reports the dropped form to App Center when that logging is turned on.
						LogIncompleteToAppCenterRecordedForm(queueItem, recordedFormItem);
						return false;
					}
				}
				else
				{
					// A form-kind item of another class is logged and rejected but not deleted
					// from the queue.
					LogUtils.LogError("[SyncService][CheckIsItemComplete] Error syncing object, form item is not SyncObjectRecordedForm " + queueItem.getInternalitem_id());
					LogIncompleteToAppCenterRecordedForm(queueItem, null);
					return false;
				}
			}
			else if (queueItem.getAction_type() == SyncObject.TYPE_EXTERNALTASK_STOP)
			{	
				// Same pattern as for messages: delete and reject an incomplete stop item, and let
				// it through when the cast or check throws before it was deleted.
				boolean deleted = false;
				try 
				{
					SyncObjectExternalTaskStop syncExternalStopItem = (SyncObjectExternalTaskStop)queueItem;					
					if(SyncObjectExternalTaskStop.IsComplete(syncExternalStopItem))
					{
						return true;
					}
					
					//is complete failed
					adapter.DeleteSyncItem(queueItem.getSync_id());
					deleted = true;
					LogUtils.LogError("Error syncing object, SyncObjectExternalTaskStop item not complete: "+ queueItem.getInternalitem_id());
					
				}
				catch (Exception e) 
				{
					LogUtils.LogError("Error syncing object, item cannot be converted to SyncObjectExternalTaskStop: "+ queueItem.getInternalitem_id());
					return !deleted;
				}

				return false;
				
			}
			else if (queueItem.getAction_type() == SyncObject.TYPE_EXTERNALTASK_DONE)
			{	
				// Close items follow the same rule as stop items.
				boolean deleted = false;
				try
				{
					SyncObjectExternalTaskClose syncExternalCloseItem = (SyncObjectExternalTaskClose)queueItem;
					if(SyncObjectExternalTaskClose.IsComplete(syncExternalCloseItem))
					{
						return true;
					}

					//is complete failed
					adapter.DeleteSyncItem(queueItem.getSync_id());
					deleted = true;
					LogUtils.LogError("Error syncing object, SyncObjectExternalTaskClose item not complete: "+ queueItem.getInternalitem_id());

				}
				catch (Exception e)
				{
					LogUtils.LogError("Error syncing object, item cannot be converted to SyncObjectExternalTaskClose: "+ Long.toString(queueItem.getInternalitem_id()));
					return !deleted;
				}

				return false;

			}
			else if (queueItem.getAction_type() == SyncObject.TYPE_NOTE_EDIT || queueItem.getAction_type() == SyncObject.TYPE_NOTE_INSERT)
			{	
				// Note edits and inserts are checked and dropped like the other kinds.
				boolean deleted = false;
				try 
				{
					SyncObjectNote noteItem = (SyncObjectNote)queueItem;					
					if(SyncObjectNote.IsComplete(noteItem))
					{
						return true;
					}
					
					//is complete failed
					adapter.DeleteSyncItem(queueItem.getSync_id());
					deleted = true;
					LogUtils.LogError("Error syncing object, note item not complete"+ Long.toString(queueItem.getInternalitem_id()));
					
				}
				catch (Exception e) 
				{
					LogUtils.LogError("Error syncing object, item cannot be converted to sync message object"+ Long.toString(queueItem.getInternalitem_id()));
					return !deleted;
				}

				return false;
				
			}
			else if (queueItem.getAction_type() == SyncObject.TYPE_BARCODE_DELETE || queueItem.getAction_type() == SyncObject.TYPE_BARCODE_INSERT)
			{
				// Barcode inserts and deletes are checked and dropped like the other kinds.
				boolean deleted = false;
				try 
				{
					SyncObjectRecordedBarcode recordedBarcode = (SyncObjectRecordedBarcode)queueItem;					
					
					if(SyncObjectRecordedBarcode.IsComplete(recordedBarcode))
					{
						return true;
					}
					
					//is complete failed
					adapter.DeleteSyncItem(queueItem.getSync_id());
					deleted = true;
					LogUtils.LogError("Error syncing object, recorded barcode item not complete"+ Long.toString(queueItem.getInternalitem_id()));
					
				}
				catch (Exception e) 
				{
					LogUtils.LogError("Error syncing object, item cannot be converted to sync recorded barcode object"+ Long.toString(queueItem.getInternalitem_id()));
					return !deleted;
				}

				return false;
				
			}
			// Action types without a completeness rule go straight to handling.
			return true;
		}
		
		// ---------------------------------------------------------------> Handle items -------------------------------------------------------

		
		private boolean HandleQueueItem(SyncObject<?> queueItem, Long lastInternalItemId)
		{
			// Returns true when the item was handled, whether it succeeded, failed for good or was
			// already done, and false when the caller should back off.
			LogUtils.LogSyncDebug("[SyncService][HandleQueueItem] Handling Queue Item: " + queueItem.getInternalitem_id());
			
			// Left unchanged on the already-completed path, so such an item counts as handled.
			boolean syncFailed = true;
			
			// IsSyncing reports true for the whole time this item is being handled.
			SetSyncing(true);
			
			//check if sync is already executed correctly
			if(SyncCompleted(queueItem))
			{
				
				LogUtils.LogSyncDebug("[SyncService][HandleQueueItem] Sync Item was completed");
				
				// The server already has this change, so the queue row is deleted without sending
				// anything again.
				adapter.DeleteSyncItem(queueItem.getSync_id());
				
				// The attachment types here are the same ones IsSyncStateKind sends to states, so
				// listeners hear about them the same way whether they were synced now or earlier.
				if (queueItem.getAction_type() == SyncObject.TYPE_RECORDEDATTACHMENT_UPLOAD || queueItem.getAction_type() == SyncObject.TYPE_RECORDEDATTACHMENT_DOWNLOAD
						| queueItem.getAction_type() == SyncObject.TYPE_EXTERNALTASK_ATTACHMENT_UPLOAD || queueItem.getAction_type() == SyncObject.TYPE_RECORDEDATTACHMENT_DELETE
						| queueItem.getAction_type() == SyncObject.ServiceScheduleAttachmentDownload || queueItem.getAction_type() == SyncObject.ProductAttachmentDownload
						| queueItem.getAction_type() == SyncObject.AppointmentAttachmentDownload || queueItem.getAction_type() == SyncObject.TYPE_EXTERNALTASK_ATTACHMENT_DOWNLOAD
						| queueItem.getAction_type() == SyncObject.ServiceContractAttachmentDownload)
				{
					LogUtils.LogSyncDebug("[SyncService][HandleQueueItem] Broadcasting Attachments Sync completed");
					BroadCastAttachmentComplete();
				}
				else if (queueItem.getAction_type() == SyncObject.TYPE_RECORDEDFORM_INSERT || queueItem.getAction_type() == SyncObject.TYPE_RECORDEDFORM_DELETE)
				{
					LogUtils.LogSyncDebug("[SyncService][HandleQueueItem] Broadcasting Recorded Form Sync completed");
					BroadCastRecordedFormComplete();
				}
				
				
			}
			else
			{
				// Attachments run through their own sync states; forms and other items sync directly.
				if (IsSyncStateKind(queueItem))
				{
					LogUtils.LogSyncDebug("[SyncService][HandleQueueItem] Handling Attachment up or download.");
					// Set item here and use it to cancel states from outside this thread.
					parent.SyncStatusInformation.setCurrentItem(queueItem);
					// Refreshes the contract id in the shared status object before the state reads
					// it.
					parent.SyncStatusInformation.UpdateEmployeeContractID();
					syncFailed = HandleAttachementSyncItem(lastInternalItemId);
					// Cleared after the state finishes so a later CancelSync finds neither a state
					// nor a current item to match.
					CurrentState = null;
					parent.SyncStatusInformation.setCurrentItem(null);
					parent.SyncStatusInformation.setSyncResult(null);
				}
				else if (IsSyncFormKind(queueItem))
				{
					LogUtils.LogSyncDebug("[SyncService][HandleQueueItem] Handling Recorded Form upload.");
					syncFailed = HandleRecordedFormSyncItem(queueItem);
				}
				else
				{
					LogUtils.LogSyncDebug("[SyncService][HandleQueueItem] Handling standard sync object.");
					syncFailed = HandleStandardSyncItem(queueItem);
				}
			}
		
			SetSyncing(false);
			
			return syncFailed;
		}

		/**
		 * Matches exactly the action types HandleAttachementSyncItem has a state for, so
		 * CurrentState is always set for an item routed there.
		 */
		private boolean IsSyncStateKind(SyncObject<?> queueItem) 
		{
			return queueItem.getAction_type() == SyncObject.TYPE_EXTERNALTASK_ATTACHMENT_UPLOAD
					| queueItem.getAction_type() == SyncObject.TYPE_EXTERNALTASK_ATTACHMENT_UPLOAD
					| queueItem.getAction_type() == SyncObject.TYPE_RECORDEDATTACHMENT_UPLOAD
					| queueItem.getAction_type() == SyncObject.TYPE_RECORDEDATTACHMENT_DOWNLOAD
					| queueItem.getAction_type() == SyncObject.TYPE_RECORDEDATTACHMENT_DELETE
					| queueItem.getAction_type() == SyncObject.ServiceScheduleAttachmentDownload
					| queueItem.getAction_type() == SyncObject.ProductAttachmentDownload
					| queueItem.getAction_type() == SyncObject.AppointmentAttachmentDownload
					| queueItem.getAction_type() == SyncObject.TYPE_EXTERNALTASK_ATTACHMENT_DOWNLOAD
					| queueItem.getAction_type() == SyncObject.ServiceContractAttachmentDownload;
		}
		
		/**
		 * Null-safe, so callers may pass an item without checking it first.
		 */
		private boolean IsSyncFormKind(SyncObject<?> queueItem) 
		{
			return queueItem == null? false : (queueItem.getAction_type() == SyncObject.TYPE_RECORDEDFORM_DELETE
					|| queueItem.getAction_type() == SyncObject.TYPE_RECORDEDFORM_INSERT);
		}
		
		/**
		 * Builds the state that matches the current item's type, cancels it first if its item was
		 * cancelled, runs it, and applies the result the state left in SyncStatusInformation. It
		 * returns false only when an exception is thrown; a failed result still returns true
		 * because the result has been recorded.
		 */
		private boolean HandleAttachementSyncItem(Long lastInternalItemId)
		{
			SyncObject currentSyncItem = parent.SyncStatusInformation.getCurrentItem();
			
			try
			{
				switch(currentSyncItem.getAction_type())
				{
					case SyncObject.AppointmentAttachmentDownload: {
						CurrentState = new SyncStateDownloadAppointmentAttachment(parent.SyncStatusInformation);
						break;
					}
					case SyncObject.ProductAttachmentDownload: {
						CurrentState = new SyncStateDownloadProductAttachment(parent.SyncStatusInformation);
						break;
					}
					case SyncObject.ServiceScheduleAttachmentDownload: {
						CurrentState = new SyncStateDownloadServiceScheduleAttachment(parent.SyncStatusInformation);
						break;
					}
					case SyncObject.TYPE_EXTERNALTASK_ATTACHMENT_UPLOAD: {
						CurrentState = new SyncStateUploadExternalTaskAttachment(parent.SyncStatusInformation);
						break;
					}
					case SyncObject.TYPE_EXTERNALTASK_ATTACHMENT_DOWNLOAD: {
						CurrentState = new SyncStateDownloadExternalTaskAttachment(parent.SyncStatusInformation);
						break;
					}
					case SyncObject.TYPE_RECORDEDATTACHMENT_DELETE:{
						CurrentState = new SyncStateDeleteRecordedAttachment(parent.SyncStatusInformation);
						break;
					}
					case SyncObject.TYPE_RECORDEDATTACHMENT_DOWNLOAD:{
						CurrentState = new SyncStateDownloadRecordedAttachment(parent.SyncStatusInformation);
						break;
					}
					case SyncObject.TYPE_RECORDEDATTACHMENT_UPLOAD:{
						CurrentState = new SyncStateUploadRecordedAttachment(parent.SyncStatusInformation);
						break;
					}
					case SyncObject.ServiceContractAttachmentDownload:{
						CurrentState = new SyncStateDownloadServiceContractAttachment(parent.SyncStatusInformation);
						break;
					}
				}


				// Cancels before PerformSync when the item's id equals the cancelled id read with
				// Next or the live one. The live id is reset only when it matched, so a cancel
				// meant for a different item is kept.
				synchronized (statesLock)
				{
					SyncObject liveCurrentItem = SyncService.this.SyncStatusInformation.getCurrentItem();
					Long liveCancelledId = SyncService.this.lastCancelledInternalItemID;
					if (liveCurrentItem != null && ((lastInternalItemId != null && liveCurrentItem.getInternalitem_id() == lastInternalItemId.longValue())
							|| (liveCancelledId != null && liveCurrentItem.getInternalitem_id() == liveCancelledId.longValue())))
					{
						CurrentState.Cancel();
						if (liveCancelledId != null && liveCancelledId.longValue() == liveCurrentItem.getInternalitem_id())
							SyncService.this.lastCancelledInternalItemID = null;
					}
				}
				// Runs outside statesLock so CancelSync can take the lock and cancel the state
				// while it runs.
				CurrentState.PerformSync();
			}
			catch (Exception e)
			{
				LogUtils.LogError(e.toString());
				return false;
			}

			// If state is not cancelled delete it from the queue and update to the sync result.
			if (!CurrentState.IsCancelled())
			{
				// Only a state that was not cancelled has its result applied: the sync row is
				// updated, local data is cleaned up for the three cleanup codes, and the row is
				// deleted on RESULT_OK. A cancelled item's rows were already removed by
				// CancelSync.
				SyncObjectResult result = parent.SyncStatusInformation.getSyncResult();
				if (result != null)
				{
					adapter.UpdateSync(result, currentSyncItem.getEmployeeContractID());
					if(RequireSyncCleaning(result.getResult()))
					{
							CleanUpOnError(currentSyncItem, result);
					}
					
					if (result != null && result.getResult() == SyncObjectResult.RESULT_OK)
					{
						adapter.DeleteSyncItem(result.getSyncID());
					}
				}
			}

			return true;
		}

		/**
		 * Tries up to three times. A delayable code waits before the next try, starting at 1000 ms
		 * and doubling up to 60000 ms. Example: fail, wait 1000; fail, wait 2000; fail with no
		 * wait, since no fourth try follows. Returns true on success or final failure, and false
		 * when all tries fail.
		 */
		private boolean HandleStandardSyncItem(SyncObject<?> queueItem)
		{
			int SYNC_DELAY = 1000;
			boolean successfull = false;
			int attempt = 0;
			SyncObjectResult result = null;
			// The pre-increment leaves attempt at 4 once three tries have failed; a success stops
			// the loop before the increment, so attempt > 3 means the tries ran out.
			while (!successfull && ++attempt <= 3)
			{
				result = null;
				//Try to upload
				result = syncManager.PerformSync(queueItem, userEmployeeContractID, syncUser);
				
				if(result != null)
				{
					// Stored on the item so NotifySyncStatus and CleanUpOnError can read the
					// server's code later.
					queueItem.setResultCode(result.getResult());
					
					if(result.getResult() == SyncObjectResult.RESULT_OK)
					{
						//Upload of object(s) succeeded
						// Update the source first, then clean up internal sync items.
						adapter.UpdateResultSource(result, queueItem.getInternalitem_id());
						// Deleted only after the source has been updated, so a failure in between
						// leaves the row to be tried again.
						adapter.DeleteSyncItem(result.getSyncID());
						successfull = true;
					}
					else if (result.getResult() == SyncObjectResult.INVALID_APPOINTMENTSTATUS ||
							 result.getResult() == SyncObjectResult.ISLOCKED_DAY ||
						     result.getResult() == SyncObjectResult.APPOINTMENT_OWNER_ERROR) 
					{
						CleanUpOnError(queueItem, result);
						successfull = true;
					}
					else
					{
						// The shared array is cloned before sorting so its order is kept, and
						// binarySearch needs the sorted copy. A code not in the list fails for
						// good; a code in it stays in the retry loop. Example: a code absent from
						// SyncableStatusses gives a negative index, so the source and queue row
						// are updated and deleted.
						int[] filteredStatusIds = SyncAdapter.SyncableStatusses.clone();
						Arrays.sort(filteredStatusIds);
						//check for failed
						int index = Arrays.binarySearch(filteredStatusIds, (int)result.getResult());
						if(index < 0)
						{
							//Failed
							adapter.UpdateResultSource(result, queueItem.getInternalitem_id());
							// Failed for some reason, clean up queue
							adapter.DeleteSyncItem(result.getSyncID());
							successfull = true;
						}
						LogUtils.LogError("SyncItem["+ result.getSyncID()+"] Failed with code: "+result.getResult());
					}

					//we can delay, but we do need to retry.
					if (!successfull && attempt + 1 <= 3 && SyncObjectResult.ShouldDelayRetry(result.getResult()))
					{
						// Wait a while here
						try
						{
							LogUtils.LogWtf("[SyncService][HandleStandardSyncItem] Delaying retry with " + SYNC_DELAY + "ms");
							Thread.sleep(SYNC_DELAY);
							LogUtils.LogWtf("[SyncService][HandleStandardSyncItem] Delaying wait completed");
						}
						catch (InterruptedException e)
						{
							LogUtils.LogWtf("[SyncService][HandleStandardSyncItem] Error delaying retry");
						}

						// Increase the delay.
						SYNC_DELAY = SYNC_DELAY * 2;
						// Doubling stops at one minute, which bounds the wait between tries.
						if(SYNC_DELAY > (60000)) {
							SYNC_DELAY = 60000;
						}
						LogUtils.LogWtf("[SyncService][HandleStandardSyncItem] Next delay time wait set: " + SYNC_DELAY);
					}
					
				}
				else
					LogUtils.LogError("SyncItem["+ queueItem.getSync_id()+"] Failed without result");
			}
			
			// When the last code was RESULT_OFFLINE, false is returned without marking the row
			// finished, so the run loop backs off and the item is read again later. Any other
			// failure is recorded as MaxAttemptsExceeded with status finished.
			if (attempt > 3)
			{
				LogUtils.LogError("Max attempts reached ! SyncItem["+ queueItem.getSync_id() +"] Failed without result");
				
				if (result != null && result.getResult() == SyncObjectResult.RESULT_OFFLINE)
				{
					LogUtils.LogError("[SyncService][HandleStandardSyncItem] Result is offline, reschedule");
					return false;
				}
				
				//Synchronization failed after retries
				adapter.UpdateSyncResult(queueItem.getSync_id(), SyncObjectResult.MaxAttemptsExceeded);
				adapter.UpdateSyncStatus(queueItem.getSync_id(), SyncAdapter.STATUS_FINISHED);
				//Update SyncObject status
				queueItem.setResultCode(SyncObjectResult.MaxAttemptsExceeded);
			}
			
			return successfull;
			
		}
		

		/**
		 * Works like HandleStandardSyncItem with form-specific steps. An insert gets five tries
		 * and a delete three, and the wait starts at 1000 ms, doubles and is capped at 10000 ms.
		 * Example for an insert: waits of 1000, 2000, 4000 and 8000 ms, with the delay then capped
		 * at 10000, and no wait after the fifth try. On success the server's id or the deletion is
		 * applied locally before the queue row is removed.
		 */
		private boolean HandleRecordedFormSyncItem(SyncObject<?> queueItem)
		{
			LogUtils.LogSyncDebug("[SyncService][HandleRecordedFormSyncItem] Handling Recorded Form upload for: " + queueItem.getInternalitem_id());

			int SYNC_DELAY = 1000;
			boolean successfull = false;
			
			int attempt = 0;
			int maxAttemps = queueItem.getAction_type() == SyncObject.TYPE_RECORDEDFORM_INSERT ? 5 : 3;
			SyncObjectResult result = null;

			LogUtils.LogSyncDebug("[SyncService][HandleRecordedFormSyncItem] Max attempts set at: " + maxAttemps);

			while (!successfull && ++attempt <= maxAttemps)
			{
				result = null;
				LogUtils.LogSyncDebug("[SyncService][HandleRecordedFormSyncItem] Performing sync. Attempt: " + attempt);

				//Try to upload
				result = syncManager.PerformSync(queueItem, userEmployeeContractID, syncUser);
				if(result != null)
				{
					LogUtils.LogSyncDebug("[SyncService][HandleRecordedFormSyncItem] Sync completed, result code: " + result.getResult());

					queueItem.setResultCode(result.getResult());

					if (result.getResult() == SyncObjectResult.RESULT_OK)
					{
						if (queueItem.getAction_type() == SyncObject.TYPE_RECORDEDFORM_INSERT)
						{
							LogUtils.LogSyncDebug("[SyncService][HandleRecordedFormSyncItem] Updating received form Id");
							// An insert's server-assigned id must be stored, and its file renamed,
							// before the queue row goes away.
							UpdateReceivedFormId(queueItem, result);
						}
						else if (queueItem.getAction_type() == SyncObject.TYPE_RECORDEDFORM_DELETE)
						{
							LogUtils.LogSyncDebug("[SyncService][HandleRecordedFormSyncItem] Deleting requested form");
							RemoveRecordedForm(queueItem);
						}
						
						//Upload of object(s) succeeded
						adapter.DeleteSyncItem(result.getSyncID());
						
						successfull = true;
					}
					else if (result.getResult() == SyncObjectResult.FORM_EMTPY)
					{
						// The form is empty. Set to failed.
						LogUtils.LogError("[SyncService][HandleRecordedFormSyncItem] Form was empty");
						// The cast holds because CheckItemIsComplete rejects form-kind items that
						// are not SyncObjectRecordedForm.
						SyncObjectRecordedForm syncForm = (SyncObjectRecordedForm)queueItem;
						LogUtils.LogSyncDebug("[SyncService][HandleRecordedFormSyncItem] Updating form to FormDownloadState.Failed");
						FormAdapter.UpdateRecordedFormDownloadState(syncForm.getRecordedFormModel().getInternalFormId(), FormDownloadState.Failed);
						CleanUpOnError(queueItem, result);
						successfull = false;
					}
					else
					{
						LogUtils.LogError("[SyncService][HandleRecordedFormSyncItem] SyncItem["+ result.getSyncID()+"] Failed with code: "+result.getResult());
						// Same rule as for standard items: a code outside SyncableStatusses ends
						// the tries and removes the queue row.
						int[] filteredStatusIds = SyncAdapter.SyncableStatusses.clone();
						Arrays.sort(filteredStatusIds);
						//check for failed
						int index = Arrays.binarySearch(filteredStatusIds, (int)result.getResult());
						if(index < 0)
						{
							//Failed
							// Failed for some reason, clean up queue
							adapter.DeleteSyncItem(result.getSyncID());
							// Runs after the queue row is deleted so the form's download state
							// shows the failure instead of staying pending.
							HandleFailedRecordedFormResult(queueItem);

							successfull = true;
						}

					}

					//we can delay, but we do need to retry.
					if (!successfull && attempt + 1 <= maxAttemps && SyncObjectResult.ShouldDelayRetry(result.getResult()))
					{
						// Wait a while here
						try
						{
							LogUtils.LogSyncDebug("[SyncService][HandleRecordedFormSyncItem] Delaying retry with " + SYNC_DELAY + "ms");
							Thread.sleep(SYNC_DELAY);
							LogUtils.LogSyncDebug("[SyncService][HandleRecordedFormSyncItem] Delaying wait completed");
						}
						catch (InterruptedException e)
						{
							LogUtils.LogWtf("[SyncService][HandleRecordedFormSyncItem] Error delaying retry");
						}

						// Increase the delay.
						SYNC_DELAY = SYNC_DELAY * 2;
						if(SYNC_DELAY > (10000)) {
							SYNC_DELAY = 10000;
						}
						LogUtils.LogWtf("[SyncService][HandleStandardSyncItem] Next delay time wait set: " + SYNC_DELAY);
					}
					else
					{
						if (!successfull) {
							LogUtils.LogError("[SyncService][HandleStandardSyncItem] No delay is needed to retry attempt: " + attempt + ", maxAttempts = " + maxAttemps);
						}
					}


				}
				else
					LogUtils.LogError("[SyncService][HandleRecordedFormSyncItem] SyncItem["+ queueItem.getSync_id()+"] Failed without result");
			}
			
			// An offline last result reschedules without marking the row; otherwise the row is
			// finished as MaxAttemptsExceeded and the form state is restored.
			if (attempt > maxAttemps)
			{
				LogUtils.LogError("[SyncService][HandleRecordedFormSyncItem] Too many attempts tried ("+ attempt+ ")");
				
				if (result != null && result.getResult() == SyncObjectResult.RESULT_OFFLINE)
				{
					LogUtils.LogError("[SyncService][HandleRecordedFormSyncItem] Result is offline, reschedule");
					return false;
				}
				
				LogUtils.LogError("[SyncService][HandleRecordedFormSyncItem] Mark as max attempts tried");
				
				//Synchronization failed after retries
				adapter.UpdateSyncResult(queueItem.getSync_id(), SyncObjectResult.MaxAttemptsExceeded);
				adapter.UpdateSyncStatus(queueItem.getSync_id(), SyncAdapter.STATUS_FINISHED);
				//Update SyncObject status
				queueItem.setResultCode(SyncObjectResult.MaxAttemptsExceeded);
				HandleFailedRecordedFormResult(queueItem);
			}

			
			return successfull;
			
		}

		/**
		 * Restores the form's visible state after a final failure. A failed insert is marked
		 * Failed by its internal id. A failed delete goes back to Downloaded when its content file
		 * still exists and to Unknown otherwise, keyed by the server id. Items that are not
		 * SyncObjectRecordedForm are only logged.
		 */
		private void HandleFailedRecordedFormResult(SyncObject<?> queueItem)
		{
			// Update FormDownloadState -> Failed
			if (queueItem == null) return;

			if (queueItem instanceof SyncObjectRecordedForm)
			{
				SyncObjectRecordedForm recordedFormItem = (SyncObjectRecordedForm) queueItem;
				InternalRecordedFormModel form = recordedFormItem.getRecordedFormModel();

				LogFailToAppCenterRecordedForm(queueItem, recordedFormItem);
				
				if(queueItem.getAction_type() == SyncObject.TYPE_RECORDEDFORM_INSERT)
				{
					LogUtils.LogError("[SyncService][HandleRecordedFormSyncItem] Setting form download state to Failed");
					FormAdapter.UpdateRecordedFormDownloadState(form.getInternalFormId(), FormDownloadState.Failed);
				}
				else
				{

					LogUtils.LogError("[SyncService][HandleRecordedFormSyncItem] Removing Deleted state from form");
					// The key is needed because FormContentExists looks for the encrypted content
					// file.
					String documentEncryptionKey = EncryptionHelper.EnsureEncryption();
					boolean formExists = FormFileUtils.FormContentExists(form.getId(), form.getInternalFormId(), documentEncryptionKey);

					FormAdapter.UpdateRecordedFormDownloadState(form.getId(), formExists ? FormDownloadState.Downloaded : FormDownloadState.Unknown);
				}
			}
			else
			{
				LogFailToAppCenterRecordedForm(queueItem, null);
			}

		}

		/**
		 * Writes the server-created id into the RecordedForms row, renames the temporary form file
		 * from the internal id to the new id, and marks the form Downloaded. A null created id
		 * only logs, leaving the row with its previous Id.
		 */
		private void UpdateReceivedFormId(SyncObject<?> syncObject, SyncObjectResult result)
		{
			LogUtils.LogSyncDebug("[SyncService][UpdateReceivedFormId] Updating FormId with received created FormId");
			// Update Id for Recorded Form.
			UUID createdId = result.getCreatedId();
			if (createdId != null)
			{
				DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
				ContentValues contentValues = new ContentValues();
				contentValues.put("Id", createdId.toString());

				LogUtils.LogSyncDebug("[SyncService][UpdateReceivedFormId] Result is OK, received created Id: " + createdId.toString());
				// The row is matched by internal item id because its Id column is what is being
				// replaced.
				databaseHelper.Update("RecordedForms", contentValues, String.format("internalitem_id = %d", syncObject.getInternalitem_id()));

				// Also move the file if any
				UUID fileUUID = null;
				if (syncObject instanceof SyncObjectRecordedForm)
				{
					SyncObjectRecordedForm objectRecordedForm = (SyncObjectRecordedForm)syncObject;
					fileUUID = objectRecordedForm.getRecordedFormModel().getInternalFormId();
				}

				if (fileUUID != null)
				{
					FormFileUtils.MoveTempFormFile(fileUUID, createdId);
				}

				FormAdapter.UpdateRecordedFormDownloadState(createdId, FormDownloadState.Downloaded);

			}
			else
			{
				LogUtils.LogError("[SyncService][UpdateReceivedFormId] Result is OK, but received created Id IS NULL");
			}

		}
		/**
		 * Deletes the content file by server id, then the RecordedForms row by internal id; the
		 * row is deleted even when the item carries no form model.
		 */
		private void RemoveRecordedForm(SyncObject<?> syncObject)
		{
			LogUtils.LogSyncDebug("[SyncService][RemoveRecordedForm] Removing the form locally for internalitem_id: " + syncObject.getInternalitem_id());
			if (syncObject instanceof SyncObjectRecordedForm)
			{
				SyncObjectRecordedForm objectRecordedForm = (SyncObjectRecordedForm)syncObject;
				if (objectRecordedForm.getRecordedFormModel() != null)
				{
					LogUtils.LogSyncDebug("[SyncService][RemoveRecordedForm] Removing form with formId: " + objectRecordedForm.getRecordedFormModel().getId().toString());
					FormFileUtils.DeleteForm(objectRecordedForm.getRecordedFormModel().getId());
				}
			}
			DatabaseHelper databaseHelper = DatabaseHelper.getInstance();

			LogUtils.LogSyncDebug("[SyncService][RemoveRecordedForm] Removing the form from database for internalitem_id: " + syncObject.getInternalitem_id());
			String where = String.format("internalitem_id = %d", syncObject.getInternalitem_id());
			databaseHelper.Delete("RecordedForms", where);
			LogUtils.LogSyncDebug("[SyncService][RemoveRecordedForm] Form removed");

		}

		/**
		 * Does nothing unless App Center logging is on. Example: a TYPE_RECORDEDFORM_DELETE item
		 * with no model reports ActionType RECORDEDFORM_DELETE and the missing-information
		 * property instead of a form name.
		 */
		private void LogIncompleteToAppCenterRecordedForm(SyncObject<?> queueItem, SyncObjectRecordedForm recordedFormItem)
		{
			if (!AppCenterUtils.LogToAppCenter) return;

			Map<String, String> properties = new HashMap<String, String>();
			properties.put("Environment", ReferenceUtils.GetEnvironmentString());
			properties.put("ActionType", (queueItem.getAction_type() == SyncObject.TYPE_RECORDEDFORM_INSERT ? "RECORDEDFORM_INSERT" : (queueItem.getAction_type() == SyncObject.TYPE_RECORDEDFORM_DELETE ? "RECORDEDFORM_DELETE" : "Unknown: " + queueItem.getAction_type())));

			if (recordedFormItem != null && recordedFormItem.getRecordedFormModel() != null)
			{
				properties.put("FormName", recordedFormItem.getRecordedFormModel().getName());
			}
			else
			{
				properties.put("FormInformationIncomplete", "Form Information is missing!!");
			}


			AppCenterUtils.InformEvent("RecordedFormsSyncFailed-IncompleteData", properties);
		}
		/**
		 * Like the incomplete-data event, but it also reports the stored result code, or an empty
		 * string when none was set.
		 */
		private void LogFailToAppCenterRecordedForm(SyncObject<?> queueItem, SyncObjectRecordedForm recordedFormItem)
		{
			if (!AppCenterUtils.LogToAppCenter) return;

			Map<String, String> properties = new HashMap<String, String>();
			properties.put("Environment", ReferenceUtils.GetEnvironmentString());
			properties.put("ActionType", (queueItem.getAction_type() == SyncObject.TYPE_RECORDEDFORM_INSERT ? "RECORDEDFORM_INSERT" : (queueItem.getAction_type() == SyncObject.TYPE_RECORDEDFORM_DELETE ? "RECORDEDFORM_DELETE" : "Unknown: " + queueItem.getAction_type())));
			properties.put("ResultCode", queueItem.getResultCode() != null ? Integer.toString(queueItem.getResultCode()) : "");

			if (recordedFormItem != null && recordedFormItem.getRecordedFormModel() != null)
			{
				properties.put("FormName", recordedFormItem.getRecordedFormModel().getName());
			}
			else
			{
				properties.put("FormInformationMissing", "Form Information is missing!!");
			}

			AppCenterUtils.InformEvent("RecordedFormsSyncFailed", properties);
		}


		/**
		 * Chooses the cleanup from the result code stored on the item, not from the result
		 * argument. Example: ISLOCKED_DAY on a TYPE_REGISTRATION_INSERT deletes the TBLSYNC,
		 * TBLRECORDED and TBLITEM rows that carry the item's internal id. Codes other than these
		 * three delete nothing.
		 */
		private void CleanUpOnError(SyncObject<?> queueItem, SyncObjectResult result) 
		{
			switch(queueItem.getResultCode())
			{
			case SyncObjectResult.APPOINTMENT_OWNER_ERROR:
			{
				//Delete the unexecuted sync object
				DatabaseHelper db = DatabaseHelper.getInstance(getApplicationContext());
				String where = "internalitem_id = "+Long.toString(queueItem.getInternalitem_id());
				db.Delete("TBLSYNC",where);
				//if sync object for the appointment is failed
				if(queueItem.getAction_type() == SyncObject.TYPE_REGISTRATION_INSERT)
				{
					// The appointment is loaded before its TBLITEM row is deleted below, so its
					// resources can still be found.
					Appointment appointment = AppointmentAdapter.getAppointment(getApplicationContext(), queueItem.getInternalitem_id());
					if(appointment != null)
					{
						for(AppointmentResource resource : appointment.getAppointmentResources())
						{
							if(resource.getRecorded() != null)
							{
								//Delete for all related resources
								db.Delete("TBLRECORDED", "internalitem_id = "+Long.toString(resource.getRecorded().getInternalitem_id()));
							}
						}
					}
					// delete recorded and item object(s)
					db.Delete("TBLRECORDED", "internalitem_id = "+Long.toString(queueItem.getInternalitem_id()));
					db.Delete("TBLITEM", "internalitem_id = "+Long.toString(queueItem.getInternalitem_id()));
				}					
				break;
			}
			case SyncObjectResult.ISLOCKED_DAY:
			{
				//Delete the unexecuted sync object
				DatabaseHelper db = DatabaseHelper.getInstance(getApplicationContext());
				String where = "internalitem_id = "+Long.toString(queueItem.getInternalitem_id());
				db.Delete("TBLSYNC",where);
				//if sync object for the appointment is failed
				if(queueItem.getAction_type() == SyncObject.TYPE_REGISTRATION_INSERT)
				{
					// delete recorded and item object(s)
					db.Delete("TBLRECORDED", where);
					db.Delete("TBLITEM", where);
				}					
				break;
			}
			// Removes the queue and recorded rows for any action type, without the registration
			// check the other two cases make.
			case SyncObjectResult.INVALID_APPOINTMENTSTATUS:
			{
				//Delete the unexecuted sync object and its recorded object
				DatabaseHelper db = DatabaseHelper.getInstance(getApplicationContext());
				String where = "internalitem_id = "+Long.toString(queueItem.getInternalitem_id());
				db.Delete("TBLSYNC",where);
				db.Delete("TBLRECORDED",where);
				break;
			}
				
			}	
		}
		
		/**
		 * A code that is null or 0 means the item was never answered, so it is not complete.
		 * RESULT_OK counts as complete without a server call. A retriable code asks the server
		 * whether the earlier attempt already succeeded. Any other code is treated as not
		 * complete.
		 */
		private boolean SyncCompleted(SyncObject<?> queueItem)
		{
			boolean anwser = false;
			
			Integer resultCode = queueItem.getResultCode();
			
			//Check if result code of queueItem is set
			if(resultCode != null && resultCode != 0 )
			{	
				//Result code is set, has sync succeeded
				if(resultCode == SyncObjectResult.RESULT_OK)				
					//Sync has succeeded
					anwser = true;
				
				else if(resultCode != null && SyncObjectResult.CanRetryResult(resultCode))
					//Result can be retried, ask the server whether it already succeeded
					anwser = syncManager.HasSyncSucceeded(queueItem.getSync_id(), queueItem.getTimestamp(), userEmployeeContractID, syncUser);
			
			}
			else
				anwser = false;
			
			return anwser;
		}
		
		// -----------------------------------------------------> Appointments ------------------------------------------------------------------------------------------
		
		private void AppointmentsRefresh()
		{
			// isRefreshingLock guards only the date list and is not held during the fetch, so
			// SetDate and SetCanUpdateAppointments do not wait for a refresh.
			synchronized (isRefreshingLock)
			{
				// With no requested day queued, the stored day is refreshed, either the value from
				// SetDate or today.
				if (dateList.size() == 0) dateList.add(SyncService.getDate());
			}

			// Takes one day at a time, holding the lock only for the removal, so days queued
			// during a fetch are handled in the same call and SetCanUpdateAppointments never
			// waits.
			while(true)
			{
					Date date;
					synchronized (isRefreshingLock)
					{
						if (dateList.size() == 0) break;
						date = dateList.remove(0);
					}
					try
					{
						// Listeners receive exactly one of the refreshed, no-refresh or failed
						// messages for each day.
						boolean anyRefreshed = false;
						//Make sure items are refreshed for the set day.
						if (onOffLineManager.RetrieveServerAgendaView(userEmployeeContractID, date))
						{
							anyRefreshed = true;
							NotifyAppointmentsRefreshed();
							BroadCastNewMessage(INFORMAPPOINTMENTSREFRESHED, date);
						}
						if (!anyRefreshed)
							BroadCastNewMessage(INFORMAPPOINTMENTSNOREFRESH, date);
					}
					catch (CommunicationOfflineException e)
					{
						NotifyAppointmentsFailed();
						BroadCastNewMessage(INFORMAPPOINTMENTSREFRESHFAILED, date);
					}
					catch (Exception e)
					{
						LogUtils.LogWtf("CarewareSmart", e.getMessage(), e);
						NotifyAppointmentsFailed();
						BroadCastNewMessage(INFORMAPPOINTMENTSREFRESHFAILED, date);
					}
			}
		}

		// ----------------------------------------------------> Notifications ------------------------------------------------------------------------------------------
		private void NotifyAppointmentsRefreshed()
		{
			// Clearing first makes the new notice replace any earlier refreshed or failed notice.
			NotificationUtils.ClearNotification(parent, NOTIFICATIONAPPOINTMENTSTAG, NOTIFICATION_APPOINTMENT_ID);
			NotificationUtils.ShowNotification(parent,
					NOTIFICATION_APPOINTMENT_ID,
					getString(R.string.notification_title_agendarefresh),
					getString(R.string.notification_content_agendarefreshed),
					NOTIFICATIONAPPOINTMENTSTAG,
					R.drawable.notification_refresh,
					SyncNotificationChannelId,
					getString(R.string.notification_channel_sync_title),
					getString(R.string.notification_channel_sync_description));
		}

		private void NotifyAppointmentsFailed()
		{
			// Uses the same tag and id as the success notice, so the two replace each other.
			NotificationUtils.ClearNotification(parent, NOTIFICATIONAPPOINTMENTSTAG, NOTIFICATION_APPOINTMENT_ID);
			NotificationUtils.ShowNotification(parent,
					NOTIFICATION_APPOINTMENT_ID,
					getString(R.string.notification_title_agendarefreshfailed),
					getString(R.string.notification_content_agendarefreshfailed),
					NOTIFICATIONAPPOINTMENTSTAG,
					R.drawable.notification_refresh,
					SyncNotificationChannelId,
					getString(R.string.notification_channel_sync_title),
					getString(R.string.notification_channel_sync_description));
		}

		/**
		 * Starting an item posts nothing. Afterwards, any old notice is cleared and, when an item
		 * is known, a completed or failed notice is shown based on its code, with a missing code
		 * read as 0. A null item only clears the notice.
		 */
		private void NotifySyncStatus(boolean isStart, SyncObject<?> queueItem)
		{
			if (isStart) return;
			
			NotificationUtils.ClearNotification(parent, NOTIFICATIONSYNCTAG, NOTIFICATION_SYNC_ID);
			
			if (queueItem != null)
			{
				int resultCode = queueItem.getResultCode() == null ? 0 : queueItem.getResultCode();
				int icon = resultCode == SyncObjectResult.RESULT_OK ? R.drawable.notification_check : R.drawable.notification_failed;
				
				String content = getString(resultCode == SyncObjectResult.RESULT_OK ? R.string.notification_content_syncing_completed : R.string.notification_content_syncing_failed);
			
				NotificationUtils.ShowNotification(parent,
						NOTIFICATION_SYNC_ID,
						getString(R.string.notification_title_syncing),
						content,
						NOTIFICATIONSYNCTAG,
						icon,
						SyncNotificationChannelId,
						getString(R.string.notification_channel_sync_title),
						getString(R.string.notification_channel_sync_description));
			}
		}

		private void ClearNotifications()
		{
			// Cancels by the same tag and id pairs the notices were posted with.
			notificationManager.cancel(NOTIFICATIONSYNCTAG, NOTIFICATION_SYNC_ID);
			notificationManager.cancel(NOTIFICATIONAPPOINTMENTSTAG, NOTIFICATION_APPOINTMENT_ID);
		}
		
		/**
		 * The same three codes that HandleStandardSyncItem cleans up inline; here they trigger
		 * cleanup after an attachment result.
		 */
		private boolean RequireSyncCleaning(int result)
		{
			return result == SyncObjectResult.INVALID_APPOINTMENTSTATUS 
					|| result == SyncObjectResult.ISLOCKED_DAY 
					|| result == SyncObjectResult.APPOINTMENT_OWNER_ERROR;
		}
		
		// ---------------------------------------------------------------------------------------------------------------------------------
	}
	
	/**
	 * Clears the static instance after OnStop, so the static helpers report no running service
	 * until onCreate runs again.
	 */
	public static void Stop()
	{
		SyncService syncService = Instance();
		if (syncService != null)
		{
			syncService.OnStop();
			SyncService.syncService = null;
		}
	}

	/**
	 * The instance and status object are set up before anything else so static calls and
	 * HandleCommand can use them; the service notification is then shown on the
	 * "channel_syncservice" channel.
	 */
	public void onCreate()
	{
		syncService = this;
		SyncStatusInformation = new SyncStatusInfo(this);
		
		LogUtils.LogDebug("CarewareSmart", "[SyncService] Created");
		super.onCreate();

		ServiceNotificationManager.ShowNotification(
				this,
				this,
				"Sync Service",
				NotifcationId,
				"channel_syncservice");
	}

	public void onStart(Intent intent, int startId)
	{
		HandleCommand(intent, startId);
	}

	/**
	 * START_STICKY lets the system restart the service with a null intent, which HandleCommand
	 * ignores.
	 */
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		HandleCommand(intent, startId);
		return START_STICKY;
	}

	/**
	 * A START runs only while not started; a STOP runs OnStop whatever the started flag is, and
	 * OnStop itself ignores a second call.
	 */
	private void HandleCommand(Intent intent, int startId)
	{
		//Start or stop SyncService
		if (intent != null && intent.getAction().equals(STARTSERVICE) && !started)
		{
			started = true;
			// Status info is marked started and appointments refresh is allowed before the worker
			// exists.
			SyncStatusInformation.RequestStart();
			SyncStatusInformation.SetAllowAppointmentsRefresh(true);
			try 
			{	
				Global currentContext = ((Global)getApplicationContext());										
				syncServiceThread = new SyncServiceThread(this, currentContext);
				// Not exported from Android 13 (API 33, where the flag takes effect), so only this
				// app's own broadcasts reach the receiver.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				{
					registerReceiver(receiver, new IntentFilter(REQUESTHANDLESYNCITEMS), Context.RECEIVER_NOT_EXPORTED);
					registerReceiver(receiver, new IntentFilter(REQUESTREFRESHAPPOINTMENTS), Context.RECEIVER_NOT_EXPORTED);
					registerReceiver(receiver, new IntentFilter(STOPSERVICE), Context.RECEIVER_NOT_EXPORTED);
				}
				else
				{
					registerReceiver(receiver, new IntentFilter(REQUESTHANDLESYNCITEMS));	
					registerReceiver(receiver, new IntentFilter(REQUESTREFRESHAPPOINTMENTS));	
					registerReceiver(receiver, new IntentFilter(STOPSERVICE));	
				}
			}
			catch (Exception e) 
			{
				// A failure here returns before the thread starts and clears started, so a
				// later START intent tries again.
				LogUtils.LogError(e.getMessage(), e);
				started = false;
				return;
			}
			
			// Started only after the receivers are registered, so wake and stop broadcasts can
			// reach the new thread.
			serviceThread = new Thread(syncServiceThread, "SyncService");
			serviceThread.start();
			
			// The monitor posts message code 791445 to the handler, the same code handleMessage
			// checks.
			connectionMonitor = new ConnectionMonitor();
	        connectionMonitor.startListening(getApplicationContext());
	        connectionMonitor.registerHandler(connectivityHandler, 791445);

		}
		else if (intent != null && intent.getAction().equals(STOPSERVICE)) 
		{
			OnStop();
		}
	}
	
	/**
	 * Stops connectivity listening and the receiver first, then stops the worker and interrupts it
	 * so its sleep ends, clears started and stops the service. onDestroy then finds started false
	 * and does nothing more.
	 */
	private void OnStop()
	{
		synchronized (stopLock) 
		{
			if (started) 
			{	
				LogUtils.LogSyncDebug("[SyncService] Stopping service");
				connectionMonitor.stopListening();
				// One unregister covers all three filters because the same receiver object was
				// registered for each.
				unregisterReceiver(receiver);
				syncServiceThread.Stop();
				serviceThread.interrupt();
				started = false;
				SyncStatusInformation.RequestStop();
				stopSelf();
			}
		}
	}
	
	public void onDestroy()
	{
		OnStop();
		super.onDestroy();
	}

	/**
	 * Handles wake, refresh and stop requests, and ignores all of them unless the service has
	 * started.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() 
	{		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if (intent == null || !started)
				return;
			
			if (intent.getAction().equals(REQUESTHANDLESYNCITEMS))
			{
				LogUtils.LogSyncDebug("[SyncService][BroadcastReceiver] Received REQUESTHANDLESYNCITEMS");
				// Ends a back-off or idle sleep so the queue is read again at once.
				serviceThread.interrupt();
			}
			else if (intent.getAction().equals(REQUESTREFRESHAPPOINTMENTS))
			{
				// Queues the requested day before the interrupt so the woken loop finds it.
				syncServiceThread.SetCanUpdateAppointments((Date)intent.getExtras().getSerializable("RequestedDate"));
				serviceThread.interrupt();
			}
			else if (intent.getAction().equals(STOPSERVICE) && started)
			{	
				LogUtils.LogSyncDebug("[SyncService][BroadcastReceiver] Received STOPSERVICE");
				// The static Stop repeats the teardown through OnStop under stopLock and then
				// clears the instance.
				syncServiceThread.Stop();
				serviceThread.interrupt();
				SyncService.Stop();
			}
			
		}
	};

	/**
	 * Returning null means the service can only be started with intents, not bound.
	 */
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}
	
	/**
	 * Holds the service through a WeakReference, so the handler alone does not keep the service
	 * reachable.
	 */
	private static class ConnectionHandler extends Handler
	{
		private final WeakReference<SyncService> mService;

		public ConnectionHandler(SyncService service)
		{
			mService = new WeakReference<SyncService>(service);
		}

		@Override
		public void handleMessage(Message msg)
		{
			// A change to connected interrupts the worker, so items that failed while offline are
			// retried without waiting out the full minute.
			if(msg.what == 791445)
			{
				if(mService.get().connectionMonitor.getState() == ConnectionMonitor.State.CONNECTED)
					mService.get().serviceThread.interrupt();
			}
		}
	}
}
