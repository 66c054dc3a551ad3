/*
 * Runs a sticky Android background service that drains the attachment upload queue on a worker
 * thread. A STARTSERVICE command registers a broadcast receiver, starts the first worker and
 * starts a connection monitor. Later STARTUPLOADING triggers and reconnects schedule a new worker
 * 150 ms later unless one is still running, while disconnects set the running worker's stop flag.
 * Each worker dequeues one entry at a time, uploads it through RecordedAttachmentUploadHandler,
 * records success or failure through the adapters and broadcasts QUEUEUPDATED. The static
 * instance, the started flag and the two thread references are shared between the main thread and
 * the worker.
 */
package mch.careware.android.Services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.UUID;

import mch.careware.android.Adapter.AttachmentAdapter;
import mch.careware.android.Adapter.AttachmentQueueAdapter;
import mch.careware.android.Attachment.Handlers.RecordedAttachmentUploadHandler;
import mch.careware.android.Attachment.Models.AttachmentUploadQueueModel;
import mch.careware.android.Attachment.Models.AttachmentUploadQueueType;
import mch.careware.android.Attachment.Results.AttachmentUploadResult;
import mch.careware.android.Classes.Attachments.ExternalTaskAttachmentInfo;
import mch.careware.android.Classes.Attachments.RecordedAttachmentInfo;
import mch.careware.android.Connection.ConnectionMonitor;
import mch.careware.android.Global;
import mch.careware.android.Utils.AttachmentUtils;
import mch.careware.android.Utils.Attachments.AttachmentAddUtils;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.WCF.CommunicationOfflineException;
import mch.careware.android.WCF.ServiceAuthorizationException;
import mch.careware.android.WCF.ServiceClientProtocolException;
import mch.careware.android.WCF.ServiceCommunicationException;

public class SyncAttachmentUploadService extends Service {

    /**
     * These actions are accepted as start-command intents in HandleCommand; STARTUPLOADING and
     * STOPSERVICE also arrive as broadcasts to the registered receiver. QUEUEUPDATED is only sent,
     * limited to this app's package.
     */
    public static final String STARTSERVICE = "mch.careware.android.Broadcast.SyncAttachmentUploadService:START";
    public static final String STOPSERVICE = "mch.careware.android.Broadcast.SyncAttachmentUploadService:STOP";
    public static final String STARTUPLOADING = "mch.careware.android.Broadcast.SyncAttachmentUploadService:STARTUPLOADING";
    public static final String QUEUEUPDATED = "mch.careware.android.Broadcast.SyncAttachmentUploadService:QUEUEUPDATED";

    /**
     * Set once STARTSERVICE is handled and cleared by OnStop; it blocks a second STARTSERVICE and
     * makes the receiver ignore broadcasts while false.
     */
    private boolean started;
    /**
     * Serializes OnStop so concurrent stop requests tear down the receiver and monitor at most
     * once per start.
     */
    private Object stopLock = new Object();

    private ConnectionMonitor connectionMonitor;
    /**
     * Set in onCreate and cleared by Stop(); Instance() returns null before creation or after a
     * stop.
     */
    private static SyncAttachmentUploadService syncService;

    /**
     * Pause in milliseconds after any non-Success upload result, before the worker dequeues the
     * next entry.
     */
    private static final int ERROR_INTERVAL_WAIT_TIME = 100;

    public static SyncAttachmentUploadService Instance() {
        return syncService;
    }

    public SyncAttachmentUploadService() {
        super();
    }

    /**
     * Tears down the current instance through OnStop and forgets it; with no instance it does
     * nothing.
     */
    public static void Stop() {
        if (syncService != null) {
            syncService.OnStop();
            syncService = null;
        }
    }

    @Override
    public void onCreate() {
        syncService = this;
        LogUtils.LogDebug("CarewareSmart", "[SyncAttachmentUploadService] Created");

        super.onCreate();
        // NotifcationId already holds 200 here because instance field initializers run in the
        // constructor, before onCreate.
        ServiceNotificationManager.ShowNotification(this, this, "Sync Attachment Upload Service", NotifcationId, "channel_syncattachmentuploadservice");
    }

    /**
     * The runnable and the thread running it; StartService replaces both, and IsSynchronizing
     * reads both.
     */
    private SyncAttachmentUploadServiceThread syncServiceThread;
    private Thread serviceThread;

    @Override
    public void onStart(Intent intent, int startId) {
        LogUtils.LogDebug("CarewareSmart", "[SyncAttachmentUploadService] onStart");
        // Both start callbacks funnel into HandleCommand, so action dispatch lives in one place.
        HandleCommand(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.LogDebug("CarewareSmart", "[SyncAttachmentUploadService] onStartCommand");
        HandleCommand(intent, startId);
        // START_STICKY lets the system recreate the service with a null intent; HandleCommand
        // ignores a null intent, so a recreated service stays idle until a new STARTSERVICE
        // arrives.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is driven only by intents and broadcasts.
        return null;
    }

    private void OnStop() {
        synchronized (stopLock) {
            LogUtils.LogDebug("[SyncAttachmentUploadService] OnStop was called");
            // Teardown runs only for a started service, so a repeated stop, or a stop before
            // STARTSERVICE, only logs.
            if (started) {
                LogUtils.LogDebug("[SyncAttachmentUploadService] OnStop, started = true");
                connectionMonitor.stopListening();
                unregisterReceiver(receiver);
                LogUtils.LogDebug("[SyncAttachmentUploadService] OnStop, unregisterReceiver");

                // The flag lets the worker leave its loop at its next check; the interrupt also
                // cuts short its error-wait sleep.
                syncServiceThread.Stop("Service was stopped");
                serviceThread.interrupt();
                started = false;
                this.stopSelf();
            }
        }
    }

    /**
     * Static lock shared by RequestStart and RequestStop, so the IsSynchronizing check and the
     * start or stop that follows happen as one step and a burst of triggers cannot create two
     * workers.
     */
    private static Object isRunningLockObject = new Object();

    private void HandleCommand(Intent intent, int startId) {
        // STARTSERVICE is honoured only while not started; started is set before registration, and
        // if registration throws, the method returns before the worker and connection monitor are
        // created.
        if (intent != null && intent.getAction() != null && intent.getAction().equals(STARTSERVICE) && !started) {
            started = true;
            try {
                syncServiceThread = new SyncAttachmentUploadServiceThread();
                registerReceiver(receiver, new IntentFilter(STARTUPLOADING));
                registerReceiver(receiver, new IntentFilter(STOPSERVICE));
            } catch (Exception ex) {
                LogUtils.LogError(ex.getMessage(), ex);
                return;
            }

            serviceThread = new Thread(syncServiceThread, "SyncAttachmentUploadService");
            serviceThread.start();

            connectionMonitor = new ConnectionMonitor();
            connectionMonitor.startListening(getApplicationContext());
            // The code 791445 must match the msg.what checked in ConnectionHandler.handleMessage,
            // otherwise connectivity changes are ignored.
            connectionMonitor.registerHandler(connectivityHandler, 791445);
        } else if (intent != null && intent.getAction() != null && intent.getAction().equals(STOPSERVICE)) {
            OnStop();
        } else if (intent != null && intent.getAction() != null && intent.getAction().equals(STARTUPLOADING)) {
            // Unlike the broadcast path, this command path does not require started to be true.
            StartDelayed("Attachment was queued");
        }
    }

    private void NotifyQueueUpdated() {
        // Sent through the application context and pinned to this package, so only this app's
        // receivers get QUEUEUPDATED.
        Global.getGlobalApplicationContext().sendBroadcast(new Intent(QUEUEUPDATED)
                .setPackage(getPackageName()));
    }

    /**
     * Posts to a Handler bound to the calling thread's Looper and calls RequestStart 150 ms later.
     * Several triggers inside that window each post, but only the first one that finds no running
     * worker starts a new one.
     */
    private synchronized void StartDelayed(final String message) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                RequestStart(message);
            }
        }, 150);
    }

    private synchronized void RequestStart(String reason) {
        synchronized (isRunningLockObject) {
            if (!IsSynchronizing()) {
                StartService(reason);
            }
        }
    }

    /**
     * True only when both references exist, the thread's interrupt flag is clear and the worker
     * has not set its stop flag. Every run ends with Stop("Queue empty"), so a drained worker
     * counts as idle and the next trigger starts a fresh one.
     */
    private boolean IsSynchronizing() {
        return (!(serviceThread == null || serviceThread.isInterrupted()) && !(syncServiceThread == null || syncServiceThread.isStopped()));
    }

    /**
     * Called only when IsSynchronizing is false, so any replaced worker has already stopped; each
     * start gets its own runnable with a clear stop flag.
     */
    private void StartService(String reason) {
        syncServiceThread = null;
        serviceThread = null;
        syncServiceThread = new SyncAttachmentUploadServiceThread();
        serviceThread = new Thread(syncServiceThread, "SyncAttachmentUploadService");
        serviceThread.start();
        Log("Start was requested, reason: " + reason);
    }

    /**
     * Only sets the worker's stop flag; the thread ends at its next isStopped check, and the
     * upload call in progress is left to finish.
     */
    private synchronized void RequestStop(String reason) {
        synchronized (isRunningLockObject) {
            if (IsSynchronizing()) {
                syncServiceThread.Stop(reason);
            }
        }
    }

    private void Log(String text) {
        LogUtils.LogDebug("[SyncAttachmentUploadService] " + text);
    }

    private class SyncAttachmentUploadServiceThread implements Runnable {
        /**
         * Written by Stop and read by isStopped, both under stopLockObject, so a flag set on
         * another thread is seen by the worker.
         */
        private boolean stopped;
        private Object stopLockObject = new Object();

        @Override
        public void run() {
            Log("Queue was triggered for uploading attachments.");
            AttachmentUploadQueueModel currentModel = AttachmentQueueAdapter.Dequeue();
            // The loop ends when Dequeue returns null or the stop flag is set; the check after the
            // upload skips both the error wait and the next dequeue once stopped.
            while (currentModel != null && !isStopped()) {
                AttachmentUploadResult uploadResult = HandleUploadAttachment(currentModel);
                if (isStopped()) {break;}

                waitWhenNeeded(uploadResult);
                currentModel = AttachmentQueueAdapter.Dequeue();
            }

            // Reached both on an empty queue and after an external stop, so the reason logged here
            // is always "Queue empty".
            Stop("Queue empty");
            Log("Queue finished attachments.");
        }

        private void waitWhenNeeded(AttachmentUploadResult uploadResult) {
            // Only non-Success results pause; an interrupt during the pause is caught and printed,
            // and the loop goes on to its stop check.
            if(uploadResult != AttachmentUploadResult.Success) {
                try {
                    Thread.sleep(ERROR_INTERVAL_WAIT_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public synchronized boolean isStopped() {
            synchronized (stopLockObject) {
                return stopped;
            }
        }

        private AttachmentUploadResult HandleUploadAttachment(AttachmentUploadQueueModel currentModel) {
            // Stop checks run before building the handler, after building it and after the upload,
            // so a stop takes effect between steps without a result being recorded.
            if(currentModel == null || isStopped()) {return AttachmentUploadResult.Stopped; }

            Log("Processing attachment with Id: " + currentModel.getInternalAttachmentId() + ". Current retry count: " + currentModel.getRetryCount());

            RecordedAttachmentUploadHandler handler = CreateAndInitializeHandler(currentModel);

            if (isStopped()) {
                Log("Queue was interrupted");
                return AttachmentUploadResult.Stopped;
            }

            AttachmentUploadResult uploadResult = AttachmentUploadResult.Unknown;
            try {
                // Known service exceptions become result values instead of leaving the loop:
                // offline maps to Offline, communication and protocol failures to Error, and
                // authorization to Unauthorized (the last is not logged). Other exceptions are not
                // caught here.
                uploadResult = handler.UploadData(currentModel.getQueueType());
            } catch (CommunicationOfflineException e) {
                LogUtils.LogError(e.getMessage(), e);
                uploadResult = AttachmentUploadResult.Offline;
            } catch (ServiceCommunicationException e) {
                LogUtils.LogError(e.getMessage(), e);
                uploadResult = AttachmentUploadResult.Error;
            } catch (ServiceClientProtocolException e) {
                LogUtils.LogError(e.getMessage(), e);
                uploadResult = AttachmentUploadResult.Error;
            } catch (ServiceAuthorizationException e) {
                uploadResult = AttachmentUploadResult.Unauthorized;
            }

            // A Success is still recorded if a stop arrives during the upload, so a finished
            // upload is marked done and dequeued. A failed upload under a stop returns Stopped,
            // and its fail status is not written.
            if (uploadResult != AttachmentUploadResult.Success && isStopped()) {
                Log("Queue was interrupted");
                return AttachmentUploadResult.Stopped;
            }

            HandleAfterUploadAttachment(currentModel, uploadResult);
            Log("Attachment with Id: " + currentModel.getInternalAttachmentId() + " was processed.");

            return uploadResult;
        }

        /**
         * Keep this pairing when editing: the model's internal attachment id goes to
         * setAttachmentId, its attachment id to setCreatedAttachmentId, and its internal item id
         * to setInternalAttachmentId.
         */
        private RecordedAttachmentUploadHandler CreateAndInitializeHandler(AttachmentUploadQueueModel currentModel) {
            RecordedAttachmentUploadHandler handler = new RecordedAttachmentUploadHandler();
            handler.setAttachmentId(currentModel.getInternalAttachmentId());
            handler.setCreatedAttachmentId(currentModel.getAttachmentId());
            handler.setEmployeeContractId(currentModel.getEmployeeContractId());
            handler.setInternalAttachmentId(currentModel.getInternalItemId());
            return handler;
        }

        private void HandleAfterUploadAttachment(AttachmentUploadQueueModel currentModel, AttachmentUploadResult uploadResult) {
            Log("Processed attachment with Id: " + currentModel.getInternalAttachmentId() + ". Result: " + uploadResult.name());

            // The stop check is repeated here in case a stop arrives after the one in
            // HandleUploadAttachment; QUEUEUPDATED is sent whatever the result.
            if(uploadResult == AttachmentUploadResult.Success) {
                HandleSuccess(currentModel);
            } else if(!isStopped()) {
                HandleError(currentModel, uploadResult);
            }

            NotifyQueueUpdated();
        }

        private void HandleError(AttachmentUploadQueueModel currentModel, AttachmentUploadResult uploadResult) {
            Log("Updating failed status for attachment with Id: " + currentModel.getInternalAttachmentId() + ". With result: " + uploadResult.name());
            // FileNotFound sets the retry count to Integer.MAX_VALUE - 1 and resets the download
            // status to 0 before the fail status is stored. Every other failure stores the retry
            // count the model already had.
            if(ErrorShouldNotBeProcessed(uploadResult)) {
                currentModel.setRetryCount(Integer.MAX_VALUE - 1);
                AttachmentAdapter.UpdateDownloadStatus(currentModel.getInternalAttachmentId(), 0);
            }

            AttachmentQueueAdapter.UpdateFailStatus(currentModel.getInternalAttachmentId(), uploadResult, currentModel.getRetryCount());
        }

        private boolean ErrorShouldNotBeProcessed(AttachmentUploadResult uploadResult) {
            return uploadResult == AttachmentUploadResult.FileNotFound;
        }

        private void HandleSuccess(AttachmentUploadQueueModel currentModel) {
            // Only Registration and ExternalTask entries get their file renamed. The rename result
            // is ignored, and the status update and queue deletion run either way.
            if (currentModel.getQueueType() == AttachmentUploadQueueType.Registration) {
                RecordedAttachmentInfo info = AttachmentAdapter.GetRecordedAttachmentInfo(Global.getGlobalApplicationContext(), currentModel.getInternalItemId());
                Log("Renaming Recorded attachment with Id: " + currentModel.getInternalAttachmentId());
                renameAttachment(info);
            } else if (currentModel.getQueueType() == AttachmentUploadQueueType.ExternalTask) {
                ExternalTaskAttachmentInfo info = AttachmentAdapter.GetExternalTaskAttachmentInfo(Global.getGlobalApplicationContext(), currentModel.getInternalItemId());
                Log("Renaming ExternalTask attachment with Id: " + currentModel.getInternalAttachmentId());
                renameAttachment(info);
            }

            Log("Update attachment status with Id: " + currentModel.getInternalAttachmentId());
            // Status 2 is written for every successful upload; any exception from that write is
            // swallowed by UpdateAttachmentStatus.
            UpdateAttachmentStatus(currentModel.getInternalAttachmentId(), 2);
            Log("Deleting attachment from queue with Id: " + currentModel.getInternalAttachmentId());
            AttachmentQueueAdapter.DeleteFromQueue(currentModel.getInternalAttachmentId());

            Log("Deleting all Attachment Hashes to ensure new list at next retrieval.");
            // Runs after each successful upload so later hash lookups are rebuilt from current
            // data.
            AttachmentAddUtils.ClearHashesAfterUpload();
        }

        private boolean renameAttachment(RecordedAttachmentInfo info) {
            AttachmentUtils attachmentutil = new AttachmentUtils(Global.getGlobalApplicationContext());
            return attachmentutil.RenameAttachment(info);
        }

        private boolean renameAttachment(ExternalTaskAttachmentInfo info) {
            AttachmentUtils attachmentutil = new AttachmentUtils(Global.getGlobalApplicationContext());
            return attachmentutil.RenameAttachment(info);
        }

        /**
         * Returns false instead of throwing on any exception; HandleSuccess does not read the
         * result.
         */
        private boolean UpdateAttachmentStatus(UUID internalAttachmentId, int attachmentStatus) {
            try {
                AttachmentAdapter.UpdateDownloadStatus(Global.getGlobalApplicationContext(), internalAttachmentId, attachmentStatus);
                return true;
            } catch (Exception ex) {
                return false;
            }
        }

        /**
         * Callable from any thread; it takes effect at the worker's next isStopped check.
         */
        public void Stop(String reason) {
            synchronized (stopLockObject) {
                Log("Stop was requested, reason: " + reason);
                stopped = true;
            }
        }
    }

    /**
     * Notification id passed to ServiceNotificationManager in onCreate.
     */
    private final int NotifcationId = 200;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored until STARTSERVICE has been handled.
            if (intent != null && started && intent.getAction() != null) {
                if (intent.getAction().equals(STARTUPLOADING)) {
                    StartDelayed("Attachment was addeded");
                } else if (intent.getAction().equals(STOPSERVICE) && started) {
                    // Sets the worker's stop flag, interrupts its thread, then runs the static
                    // Stop, which calls OnStop on the current instance and clears it.
                    RequestStop("Stop was requested");
                    serviceThread.interrupt();
                    Stop();
                }
            }
        }
    };

    /**
     * Created while the service is constructed, so it binds to the constructing thread's Looper.
     */
    private ConnectionHandler connectivityHandler = new ConnectionHandler(this);
    private static class ConnectionHandler extends Handler {
        /**
         * A weak reference, so a pending message does not keep the service alive; handleMessage
         * returns early once the reference is cleared.
         */
        private final WeakReference<SyncAttachmentUploadService> mService;

        public ConnectionHandler(SyncAttachmentUploadService instance) {
            mService = new WeakReference<SyncAttachmentUploadService>(instance);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 791445) {
                if (mService.get() == null) {return;}
                ConnectionMonitor.State connectionState = mService.get().connectionMonitor.getState();
                String reason = "Connection State Changed (" + connectionState.name() + ")";
                // CONNECTED schedules a delayed start; any other state sets the stop flag on the
                // running worker.
                if (connectionState == ConnectionMonitor.State.CONNECTED) {
                    mService.get().StartDelayed(reason);
                } else {
                    mService.get().RequestStop(reason);
                }
            }
        }
    }
}
