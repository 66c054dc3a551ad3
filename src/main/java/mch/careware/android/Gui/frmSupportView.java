/*
 * This activity is a support screen with four panels that the user switches between: the
 * attachment upload queue, the sync queue, server and API details, and the most recent log
 * entries. onCreate builds the views and adapters. onResume refreshes the queues and server
 * details, registers a broadcast receiver and a connection handler, and schedules deletion of the
 * last exported backup; onPause unregisters them. Broadcasts and connection messages call
 * UpdateQueue and UpdateSyncQueue, which merge overlapping calls into a single rerun. The mail
 * button zips the database and a debug text file with AES-256 under a random passphrase and shares
 * the zip through a chooser; the toggle button turns debug logging on or off after the user
 * confirms.
 */
package mch.careware.android.Gui;

import HelpLine.Application.Utils.LoggingUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import mch.careware.android.Adapter.AttachmentAdapter;
import mch.careware.android.Adapter.AttachmentQueueAdapter;
import mch.careware.android.Adapter.ListAdapter.AttachmentQueueListAdapter;
import mch.careware.android.Adapter.ListAdapter.LogListAdapter;
import mch.careware.android.Adapter.ListAdapter.SyncQueueListAdapter;
import mch.careware.android.Adapter.LogAdapter;
import mch.careware.android.Attachment.Models.AttachmentUploadQueueModel;
import mch.careware.android.Classes.LogItem;
import mch.careware.android.Connection.ConnectionMonitor;
import mch.careware.android.Control.OnOfflineBar;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Sync.SyncAdapter;
import mch.careware.android.Utils.ApiHelper;
import mch.careware.android.Utils.ApiLevel;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.AttachmentUtils;
import mch.careware.android.Utils.BatterySaverHelper;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.ReferenceUtils;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.StatusBarUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.ViewModels.SyncItemQueueModel;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public class frmSupportView extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, View.OnCreateContextMenuListener {
    /**
     * Menu item id that onCreateContextMenu adds for attachment rows and onContextItemSelected
     * matches to remove the selected attachment.
     */
    final private int ACTION_REMOVEQUEUE = 1;
    private View attachmentView;
    private TextView noAttachmentsText;
    private View syncView;
    private TextView noSyncItemsText;
    private View serverView;
    private View logsView;
    private ListView attachmentListView;
    private ListView syncListView;
    private ListView logsListView;
    private TextView noLogsText;

    private Button syncButton;
    private Button attachmentButton;
    private Button apiButton;
    private Button logsButton;


    /**
     * Everything is built here rather than in onCreate, so the lock objects and receiver exist
     * before any refresh runs; synchronizing on a null lock would throw NullPointerException.
     */
    public frmSupportView() {
        attachmentQueueListAdapter = new AttachmentQueueListAdapter(this);
        syncItemListAdapter = new SyncQueueListAdapter(this);
        logListAdapter = new LogListAdapter(this);
        connectionHandler = new ConnectionHandler(this);
        isLoadingDataObject = new Object();
        isLoadingSyncDataObject = new Object();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An intent with no action or a blank action is ignored.
                if (intent == null || StringUtils.IsNullOrWhiteSpace(intent.getAction()))
                    return;

                final String receivedAction = intent.getAction();

                // Actions are compared ignoring case and must match the filters registered in
                // RegisterWatchers: the queue-updated action reloads attachments, and the three
                // sync actions reload the sync list.
                if (receivedAction.equalsIgnoreCase("mch.careware.android.Broadcast.SyncAttachmentUploadService:QUEUEUPDATED")) {

                    UpdateQueue();
                }
                else if (receivedAction.equalsIgnoreCase("mch.careware.android.Broadcast.Sync:Completed")
                        || receivedAction.equalsIgnoreCase("mch.careware.android.Broadcast.Sync:Next")
                        || receivedAction.equalsIgnoreCase("mch.careware.android.Broadcast.Sync:HanldeSync")) {
                    UpdateSyncQueue();
                }
            }
        };
    }

    private AttachmentQueueListAdapter attachmentQueueListAdapter;
    private SyncQueueListAdapter syncItemListAdapter;
    private LogListAdapter logListAdapter;
    /**
     * UpdateQueue gives this same list to the adapter, so list positions from clicks and context
     * menus index straight into it.
     */
    private List<AttachmentUploadQueueModel> attachmentQueueList;
    /**
     * Set when an attachment row's context menu opens, and read and cleared by
     * DeleteAttachmentFromQueue.
     */
    private AttachmentUploadQueueModel selectedAttachment;
    private List<SyncItemQueueModel> syncQueueList;
    /**
     * Guarded by isLoadingDataObject; true while UpdateQueue is loading, so a call that arrives
     * meanwhile only marks requestedNewData.
     */
    private boolean isLoadingData;
    private boolean requestedNewData;
    private final ConnectionHandler connectionHandler;
    /**
     * Set true on each registration; ConnectionHandler skips the refresh for the first message
     * after that, because onResume has just refreshed.
     */
    private boolean firstConnectionEvent;
    private Object isLoadingDataObject;
    private boolean isLoadingSyncData;
    private boolean requestedNewSyncData;
    private Object isLoadingSyncDataObject;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.frmsupport);
        StatusBarUtils.EnsureStatusBarColor(this);
        AppSwitchProtectionUtils.Protect(this);

        // When the helper reports that the app was killed, onCreate returns before the views and
        // adapters are set up; UpdateServerInfo checks serverView for this case.
        if (SavedInstanceHelper.AppWasKilled(this, savedInstanceState))
            return;

        CreateGui();
        CreateAdapters();
    }


    /**
     * The queues and server details load first, then the listeners are registered, and any backup
     * shared before the user left this screen is scheduled for deletion.
     */
    @Override
    public void onResume() {
        UpdateQueue();
        UpdateSyncQueue();
        UpdateServerInfo();
        RegisterWatchers();
        deleteTempOutputFile();
        super.onResume();
    }

    private String lastBackupFile;
    /**
     * Does nothing when no backup path is recorded or the file is already gone. Otherwise a Timer
     * deletes the file 5000 ms later on its own thread, and clears the path only if the delete
     * succeeds, so a failed delete is tried again on the next resume.
     */
    private void deleteTempOutputFile(){
        if(lastBackupFile == null)return;
        final File backupFile = new File(lastBackupFile);
        if(!backupFile.exists())return;
        Timer timer = new Timer();
        //Delete the backup file after a delay of 5 seconds
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(backupFile.delete()){
                    lastBackupFile = null;
                }
            }
        },5000);
    }

    /**
     * Fills the three server text views. A null environment or " - " shows as "Hardcoded
     * location". ApiLevel.Base shows an explanatory sentence; any other level shows its numeric
     * value.
     */
    private void UpdateServerInfo() {
        if (serverView == null)//Happens if the GUI was not created
            return;

        TextView enviromentValueView = (TextView) findViewById(R.id.serverEnvironmentValue);
        TextView serverLocationValueView = (TextView) findViewById(R.id.serverServerLocationValue);
        TextView serverApiVersionValueView = (TextView) findViewById(R.id.serverServerApiVersionValue);

        String environmentString = ReferenceUtils.GetEnvironmentString();
        if (environmentString == null || environmentString.equals(" - ")) {
            environmentString = "Hardcoded location";
        }

        enviromentValueView.setText(environmentString);
        serverLocationValueView.setText(ReferenceUtils.GetServiceLocation());

        ApiLevel apiLevel = ApiHelper.GetApiLevel();
        serverApiVersionValueView.setText(apiLevel == ApiLevel.Base ? "ApiLevel was not supplied, Mobile Service Api Level is most likely lower than 340." : Integer.toString(apiLevel.getValue()));
    }

    @Override
    public void onPause() {
        UnRegisterWatchers();
        super.onPause();
    }

    /**
     * Looks up every view, makes this activity the click listener and the context-menu listener of
     * the three lists, opens on the API panel, shows the offline bar at once when there is no
     * connection, and sets the toggle icon.
     */
    private void CreateGui() {
        attachmentListView = (ListView) findViewById(R.id.attachmentsListView);
        attachmentListView.setOnCreateContextMenuListener(this);
        
        syncListView = (ListView) findViewById(R.id.syncListView);
        syncListView.setOnCreateContextMenuListener(this);
        
        attachmentView = findViewById(R.id.attachmentListPart);
        noAttachmentsText = (TextView) findViewById(R.id.attachmentsListEmpty);
        syncView = findViewById(R.id.syncListPart);
        noSyncItemsText = (TextView) findViewById(R.id.syncListEmpty);
        serverView = findViewById(R.id.serverPart);

        attachmentButton = (Button) findViewById(R.id.buttonAttachments);
        attachmentButton.setOnClickListener(this);
        syncButton = (Button) findViewById(R.id.buttonSync);
        syncButton.setOnClickListener(this);
        apiButton = (Button) findViewById(R.id.buttonApi);
        apiButton.setOnClickListener(this);

        logsView = findViewById(R.id.logsListPart);
        logsButton = (Button) findViewById(R.id.buttonLogs);
        logsButton.setOnClickListener(this);
        logsListView = (ListView) findViewById(R.id.logsListView);
        logsListView.setOnCreateContextMenuListener(this);
        noLogsText = (TextView) findViewById(R.id.logsListEmpty);


        findViewById(R.id.mailButton).setOnClickListener(this);
        findViewById(R.id.refreshButton).setOnClickListener(this);
        toggleLogsButton = (ImageButton) findViewById(R.id.toggleButton);
        toggleLogsButton.setOnClickListener(this);

        ShowHideParts(R.id.buttonApi);
        ShowHideOffline(false);
        updateLogStatusButton();
    }

    /**
     * Must run after CreateGui, because the list views it fills are looked up there.
     */
    private void CreateAdapters() {
        //Setup adapters
        attachmentQueueListAdapter = new AttachmentQueueListAdapter(this);
        attachmentListView.setAdapter(attachmentQueueListAdapter);
        syncItemListAdapter = new SyncQueueListAdapter(this);
        syncListView.setAdapter(syncItemListAdapter);

        logListAdapter = new LogListAdapter(this);
        logsListView.setAdapter(logListAdapter);
    }

    /**
     * Merges overlapping refreshes. If a broadcast calls this while a load is running, the second
     * call only sets requestedNewData and returns. When the first load ends it reads and clears
     * that flag under the same lock and runs once more. Any number of calls during one load
     * therefore cause a single extra reload.
     */
    private void UpdateQueue() {
        synchronized (isLoadingDataObject) {

            if (isLoadingData) {
                requestedNewData = true;
                return;
            }

            requestedNewData = false;
            isLoadingData = true;
        }

        // The connection state is read before the queue is fetched and is passed to the adapter
        // after the list is set.
        boolean online = Global.getGlobalApplicationContext().getConnectionMonitor().getState() == ConnectionMonitor.State.CONNECTED;

        attachmentQueueList = AttachmentQueueAdapter.RetrieveQueue();

        for (AttachmentUploadQueueModel m : attachmentQueueList) {
            int attachmentStatus = AttachmentAdapter.GetAttachmentStatus(m.getInternalItemId());
            // Statuses 1 and -1 mark an item as processing; every other status value clears the
            // mark.
            boolean showLoading = attachmentStatus == 1 || attachmentStatus == -1;

            m.setProcessing(showLoading);
        }
        // Shows the empty-list text when the list has no entries and hides it otherwise.
        noAttachmentsText.setVisibility(attachmentQueueList == null || attachmentQueueList.size() == 0 ? View.VISIBLE : View.GONE);

        //reassign the list in the adapter
        attachmentQueueListAdapter.setList(attachmentQueueList);

        //update it
        attachmentQueueListAdapter.notifyDataSetChanged();
        //update the online offline status if neccesary
        attachmentQueueListAdapter.setOnline(online);


        // The flag is read and reset in the same locked block that clears isLoadingData, so a
        // request that arrives between the two steps cannot be lost.
        boolean newDataRequest;
        //Update the loading status
        synchronized (isLoadingDataObject) {
            newDataRequest = requestedNewData;
            requestedNewData = false;
            isLoadingData = false;
        }

        //Check if there was a new data request while we were busy.
        if (newDataRequest)
            UpdateQueue();
    }

    /**
     * Follows the same merge pattern as UpdateQueue but uses its own lock and flags, so an
     * attachment refresh never delays a sync refresh.
     */
    private void UpdateSyncQueue() {
        synchronized (isLoadingSyncDataObject) {

            if (isLoadingSyncData) {
                requestedNewSyncData = true;
                return;
            }

            requestedNewSyncData = false;
            isLoadingSyncData = true;
        }

        boolean online = Global.getGlobalApplicationContext().getConnectionMonitor().getState() == ConnectionMonitor.State.CONNECTED;

        syncQueueList = SyncAdapter.GetAlLItemsInQueue();

        // Puts readable status and action text on each item before the adapter draws it.
        for (SyncItemQueueModel m : syncQueueList) {
            m.setSyncStatusText(GetSyncStatusText(m.getSyncStatus()));
            m.setSyncActionText(GetFullSyncActionText(m.getSyncAction()));
        }

        noSyncItemsText.setVisibility(syncQueueList == null || syncQueueList.size() == 0 ? View.VISIBLE : View.GONE);

        //reassign the list in the adapter
        syncItemListAdapter.setList(syncQueueList);

        //update it
        syncItemListAdapter.notifyDataSetChanged();
        //update the online offline status if neccesary
        syncItemListAdapter.setOnline(online);


        boolean newDataRequest;
        //Update the loading status
        synchronized (isLoadingSyncDataObject) {
            newDataRequest = requestedNewSyncData;
            requestedNewSyncData = false;
            isLoadingSyncData = false;
        }

        //Check if there was a new data request while we were busy.
        if (newDataRequest)
            UpdateSyncQueue();
    }

    /**
     * Maps statuses 1 to 4 to names; any other value keeps its number, for example 7 gives
     * "Unknown (7)".
     */
    private static String GetSyncStatusText(int statusId) {
        switch (statusId) {
            case 1:
                return "Queued";
            case 2:
                return "Processing";
            case 3:
                return "Finished";
            case 4:
                return "Failed";
        }

        return "Unknown (" + statusId + ")";
    }

    /**
     * Adds the numeric id to the name, for example 5 gives "Message Insert (5)" and 14 gives
     * "Unknown (14)".
     */
    private static String GetFullSyncActionText(int actionId){
        return GetSyncActionText(actionId) + " (" + actionId + ")";
    }

    /**
     * Ids 14 and 23 have no case, so they fall through to "Unknown" like every id outside 0 to 33.
     */
    private static String GetSyncActionText(int actionId) {
        switch (actionId) {

            case 0:
                return "Appointment Insert";
            case 1:
                return "Appointment Edit";
            case 2:
                return "Registration Insert";
            case 3:
                return "Registration Edit";
            case 4:
                return "Registration Delete";
            case 5:
                return "Message Insert";
            case 6:
                return "Message Edit";
            case 7:
                return "Note Insert";
            case 8:
                return "Note Edit";
            case 9:
                return "Day Chart Edit";
            case 10:
                return "Expense Insert";
            case 11:
                return "Expense Edit";
            case 12:
                return "Expense Delete";
            case 13:
                return "Registration Attachment Upload";
            case 15:
                return "Registration Attachment Download";
            case 16:
                return "Registration Attachment Delete";
            case 17:
                return "Service Schedule Attachment Download";
            case 18:
                return "Service Attachment Download";
            case 19:
                return "Appointment Attachment Download";
            case 20:
                return "Barcode Insert";
            case 21:
                return "Barcode Delete";
            case 22:
                return "External Task";
            case 24:
                return "External Task Start";
            case 25:
                return "External Task Stop";
            case 26:
                return "External Task Update";
            case 27:
                return "External Task Attachment Download";
            case 28:
                return "External Task Attachment Delete";
            case 29:
                return "External Task Comment Insert";
            case 30:
                return "External Task Done";
            case 31:
                return "External Task Attachment Upload";
            case 32:
                return "Recorded Form Upload";
            case 33:
                return "Recorded Form Delete";
            default:
                return "Unknown";
        }
    }

    /**
     * The four tab buttons share ShowHideParts. The mail button asks for confirmation before
     * exporting, refresh reloads the logs, and the toggle asks before switching logging.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.buttonClose:
                finish();
                break;
            case R.id.buttonApi:
            case R.id.buttonAttachments:
            case R.id.buttonLogs:
            case R.id.buttonSync:
                ShowHideParts(view.getId());
                break;
            case R.id.mailButton:
                requestExportDatabase();
                break;
            case R.id.refreshButton:
                loadLogs();
                break;
            case R.id.toggleButton:
                toggleDebugLogging();
                break;
        }

    }

    /**
     * Selects only the button whose id matches and shows only its panel; an id that matches none
     * of them hides all four panels. The logs panel reloads from storage each time it is shown.
     */
    private void ShowHideParts(int buttonId) {
        syncButton.setSelected(buttonId == R.id.buttonSync);
        attachmentButton.setSelected(buttonId == R.id.buttonAttachments);
        apiButton.setSelected(buttonId == R.id.buttonApi);
        logsButton.setSelected(buttonId == R.id.buttonLogs);

        serverView.setVisibility(buttonId == R.id.buttonApi ? View.VISIBLE : View.GONE);
        syncView.setVisibility(buttonId == R.id.buttonSync ? View.VISIBLE : View.GONE);
        attachmentView.setVisibility(buttonId == R.id.buttonAttachments ? View.VISIBLE : View.GONE);
        logsView.setVisibility(buttonId == R.id.buttonLogs ? View.VISIBLE : View.GONE);

        if (buttonId == R.id.buttonLogs) {
            loadLogs();
        }
    }

    /**
     * Online with animate plays the switch-to-online bar. Offline shows the offline bar, at once
     * when animate is false. Online without animate does nothing, so the call from CreateGui only
     * acts when the device is offline.
     */
    private void ShowHideOffline(boolean animate) {
        boolean online = Global.getGlobalApplicationContext().getConnectionMonitor().getState() == ConnectionMonitor.State.CONNECTED;

        if (animate && online)
            ShowConnectingOnline();
        else if (!online)
            ShowConnectionOffline(!animate);
    }

    private void ShowConnectingOnline() {
        OnOfflineBar onOfflineBar = (OnOfflineBar) findViewById(R.id.onOfflineBar);

        if (onOfflineBar == null)
            return;

        // The bar receives only a weak reference to this activity.
        WeakReference<Context> weakContext = new WeakReference<Context>(this);

        onOfflineBar.SetToOnline(weakContext);
    }

    private void ShowConnectionOffline(boolean instant) {
        OnOfflineBar onOfflineBar = (OnOfflineBar) findViewById(R.id.onOfflineBar);

        if (onOfflineBar == null)
            return;

        // When instant is true the bar is set with SetToOffline(false); otherwise the no-argument
        // form is used.
        if (!instant)
            onOfflineBar.SetToOffline();
        else
            onOfflineBar.SetToOffline(false);
    }

    /**
     * The locale is applied again after a configuration change, in addition to the base context
     * set up in attachBaseContext.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleUtils.updateLocale(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleUtils.updateLocale(base));
    }

    /**
     * The position indexes attachmentQueueList, and the selected file's name is shown in a toast.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AttachmentUploadQueueModel selected = attachmentQueueList.get(position);

        if (selected == null)
            return;

        Toast.makeText(this, "Clicked" + selected.getFileName(), Toast.LENGTH_LONG).show();
    }

    /**
     * On the attachment list, the long-pressed row is stored and a "Remove From Queue" item is
     * added. On the logs list, the message is copied to the clipboard right away and no menu items
     * are added.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if(v.getId() == R.id.attachmentsListView){
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            AttachmentUploadQueueModel selected = attachmentQueueList.get(info.position);


            if (selected == null)
                return;

            selectedAttachment = selected;

            menu.setHeaderTitle(selected.getFileName());
            menu.add(0, ACTION_REMOVEQUEUE, 1, "Remove From Queue");
        }else if(v.getId() == R.id.logsListView){
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            LogItem selected = logListAdapter.getItem(info.position);
            if (selected == null)
                return;

            setTextToClipboard(selected.Message);

        }

    }

    /**
     * Puts the text on the primary clip as plain text with a fixed label and confirms with a
     * toast.
     */
    private void setTextToClipboard(String text){
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("Copied error message",text));
        Toast.makeText(this, "Copied error message", Toast.LENGTH_LONG).show();
    }

    /**
     * Only ACTION_REMOVEQUEUE has an action, yet true is returned for every item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();

        switch (menuItemIndex) {
            case ACTION_REMOVEQUEUE:
                DeleteAttachmentFromQueue();
                break;
        }

        return true;
    }

    /**
     * Deletes the stored selection by its internal attachment id, clears the selection, and
     * broadcasts the queue-updated action. This activity's own receiver catches that broadcast and
     * reloads the list.
     */
    private void DeleteAttachmentFromQueue() {
        if (selectedAttachment == null)
            return;

        AttachmentQueueAdapter.DeleteFromQueue(selectedAttachment.getInternalAttachmentId(),true);
        selectedAttachment = null;

        NotifyQueueUpdated();
    }

    /**
     * A single receiver instance serves all four filters, so the one unregisterReceiver call in
     * UnRegisterWatchers removes every registration.
     */
    private final BroadcastReceiver receiver;

    private void NotifyQueueUpdated() {
        Global appContext = Global.getGlobalApplicationContext();

        // setPackage limits delivery of the broadcast to receivers inside this app's package.
        Intent intent = new Intent("mch.careware.android.Broadcast.SyncAttachmentUploadService:QUEUEUPDATED").setPackage(getPackageName());
        appContext.sendBroadcast(intent);
    }

    /**
     * Registers the receiver for the queue action and the three sync actions, then starts
     * connection monitoring; onPause reverses this through UnRegisterWatchers.
     */
    private void RegisterWatchers() {
        registerReceiver(receiver, new IntentFilter("mch.careware.android.Broadcast.SyncAttachmentUploadService:QUEUEUPDATED"));
        registerReceiver(receiver, new IntentFilter("mch.careware.android.Broadcast.Sync:Completed"));
        registerReceiver(receiver, new IntentFilter("mch.careware.android.Broadcast.Sync:Next"));
        registerReceiver(receiver, new IntentFilter("mch.careware.android.Broadcast.Sync:HanldeSync"));
        StartListeningToConnectionChange();
    }

    /**
     * Loads the newest 500 entries, replaces the adapter's list, and shows the empty text when
     * nothing is returned.
     */
    private void loadLogs() {
        List<LogItem> items = LogAdapter.RetrieveLatestLogs(500);
        logListAdapter.Logs = items;
        logListAdapter.notifyDataSetChanged();
        noLogsText.setVisibility(items.size() > 0 ? View.GONE : View.VISIBLE);
    }

    private void UnRegisterWatchers() {
        unregisterReceiver(receiver);
        StopListeningToConnectionChange();
    }

    /**
     * A static class holding only a weak reference, so queued messages do not keep the activity
     * alive. Messages are ignored unless they carry the code registered in
     * StartListeningToConnectionChange and the activity still exists.
     */
    private static class ConnectionHandler extends Handler {
        private final WeakReference<frmSupportView> mActivity;

        public ConnectionHandler(frmSupportView activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what != 791445 || mActivity.get() == null)
                return;

            // Skips the first message after registration; later messages update the bar with
            // animation and reload both queues.
            if (!mActivity.get().firstConnectionEvent) {
                frmSupportView activity = mActivity.get();
                activity.ShowHideOffline(true);
                activity.UpdateQueue();
                activity.UpdateSyncQueue();
            }

            mActivity.get().firstConnectionEvent = false;

        }
    }
    /**
     * 62 characters: the digits, then the upper-case and lower-case letters.
     */
    static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    static SecureRandom rnd = new SecureRandom();

    /**
     * Each character is drawn uniformly from AB with SecureRandom, which gives about 5.95 bits per
     * character; 64 characters give roughly 381 bits.
     */
    private static String generatePassword(int len){
        StringBuilder sb = new StringBuilder(len);
        for(int i = 0; i < len; i++)
            sb.append(AB.charAt(rnd.nextInt(AB.length())));
        return sb.toString();
    }

    /**
     * Asks for confirmation; the positive button runs exportDatabase, and the negative button has
     * no listener, so it only closes the dialog.
     */
    private void requestExportDatabase(){
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.support_log_export_header)
                .setMessage(R.string.support_log_export_message)
                .setPositiveButton(R.string.support_log_export_confirm, (dialog, which) -> exportDatabase())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Writes the debug file, adds the database and, if it exists, the debug file to a new AES-256
     * zip in the outbox directory, records the zip path for later deletion, and starts a share
     * chooser with the zip attached and the passphrase in the message text.
     */
    public void exportDatabase(){
        String passphrase = generatePassword(64);
        DateTime currentTime = DateTime.Now();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());

        // The database is the app's data.db file, taken from the application's database directory.
        File databaseFile = Global.getGlobalApplicationContext().getDatabasePath("data.db");
        // The zip is named "backup_" plus a yyyyMMdd_HHmmss timestamp, in the outbox directory.
        String outputFile = AttachmentUtils.GetOutboxDir() + "backup_" + simpleDateFormat.format(currentTime)+ ".zip";

        // The debug file is written first so it can go into the zip; if writing it failed and no
        // file exists, only the database is added.
        createDebugInformationFile();
        File debugFile = new File(getDebugFilePath());

        // The passphrase set on the ZipFile together with these parameters encrypts each added
        // entry with AES at 256-bit key strength.
        ZipFile zipFile = new ZipFile(outputFile, passphrase.toCharArray());

        ZipParameters zipParameters = new ZipParameters();
        zipParameters.setEncryptFiles(true);
        zipParameters.setEncryptionMethod(EncryptionMethod.AES);
        zipParameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);

        try {
            zipFile.addFile(databaseFile, zipParameters);

            if(debugFile.exists()){
                zipFile.addFile(debugFile, zipParameters);
            }

        } catch (ZipException e) {
            // On a zip error the export stops here: nothing is shared and lastBackupFile is not
            // set.
            LogUtils.LogError("Error creating database backup file",e);
            return;
        }

        // The backup file is deleted on the next resume, see deleteTempOutputFile
        this.lastBackupFile = outputFile;

        File backupFile = new File(outputFile);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@vendor.example"});

        Random random = new Random();
        // 3 random characters are added before and after the passphrase in the e-mail message
        String passPhrasePadStart = generatePassword(3);
        String passPhrasePadEnd = generatePassword(3);

        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_TEXT, "Logs backup: " +passPhrasePadStart + passphrase + passPhrasePadEnd);
        // A random integer is added to the subject line.
        intent.putExtra(Intent.EXTRA_SUBJECT, "Android App Log backup  " + random.nextInt());
        // Above API 23 the zip is shared as a content URI from the FileProvider authority; older
        // versions get a plain file URI. Either way the intent carries
        // FLAG_GRANT_READ_URI_PERMISSION.
        intent.putExtra(Intent.EXTRA_STREAM, Build.VERSION.SDK_INT > Build.VERSION_CODES.M?FileProvider.getUriForFile(this, "mch.careware.android.provider",backupFile):Uri.fromFile(backupFile));
        Intent chooser = Intent.createChooser(intent,"Android logs export");
        chooser.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivity(chooser);
    }

    /**
     * The path is fixed, so each export writes over the same debug file.
     */
    private static String getDebugFilePath() {
        return AttachmentUtils.GetOutboxDir() + "debuginfo.txt";
    }

    private ImageButton toggleLogsButton;
    /**
     * Shows the disable dialog when logging is on and the enable dialog when it is off.
     */
    private void toggleDebugLogging(){
        if(LoggingUtils.loggingEnabled()){
            requestDisableLogging();
        }else{
            requestEnableLogging();
        }
    }

    private void requestDisableLogging(){
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.support_log_export_header)
                .setMessage(R.string.support_log_disable_message)
                .setPositiveButton(R.string.support_log_disable_message_confirm, (dialog, which) -> disableLogging())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
    private void requestEnableLogging(){
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.support_log_export_header)
                .setMessage(R.string.support_log_enable_message)
                .setPositiveButton(R.string.support_log_enable_message_confirm, (dialog, which) -> enableLogging())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
    /**
     * Turns logging off, cleans up the stored logs through LogAdapter, reloads the list so it
     * shows the result, and updates the toggle icon.
     */
    private void disableLogging(){
        LoggingUtils.setLogging(false);
        Toast.makeText(this, R.string.support_log_disable_confirmed, Toast.LENGTH_SHORT).show();
        LogAdapter.CleanUp();
        loadLogs();
        updateLogStatusButton();
    }
    /**
     * Turns logging on, writes a debug entry that records the switch, then reloads the list and
     * updates the icon.
     */
    private void enableLogging() {
        LoggingUtils.setLogging(true);
        Toast.makeText(this, R.string.support_log_enable_confirmed, Toast.LENGTH_SHORT).show();
        LogUtils.LogSyncDebug("[frmSupportView][enableLogging] Logging is now enabled");
        loadLogs();
        updateLogStatusButton();
    }

    /**
     * The checked icon means logging is on and the unchecked icon means it is off; this is called
     * after each change.
     */
    private void updateLogStatusButton(){
        toggleLogsButton.setImageDrawable(getDrawable(LoggingUtils.loggingEnabled()? R.drawable.checkbox_checked: R.drawable.checkbox_unchecked));
    }


    /**
     * Builds CRLF-separated lines with the environment, a fixed version number, the employee
     * number or "NULL", and the power-saving state. Any old file is deleted before writing. An
     * IOException is only logged, so the export goes on with or without the file.
     */
    private void createDebugInformationFile(){
        StringBuilder sb = new StringBuilder();
        sb.append("Environment : ").append(ReferenceUtils.GetEnvironmentString()).append("\r\n");
        sb.append("App Version : ").append(500500204).append(" ").append("\r\n");
        sb.append("Employee: ").append(((Global)getApplicationContext()).getEmployee() != null ? ((Global)getApplicationContext()).getEmployee().getNumber(): "NULL").append("\r\n");
        sb.append("Powersaving mode is: ").append(BatterySaverHelper.shouldShowPowerSaverWarning(this) ? "ENABLED!!!" : "Correctly disabled");

        String outputPath = getDebugFilePath();
        try{
            File debugFile = new File(outputPath);
            if(debugFile.exists()){
                debugFile.delete();
            }

            FileOutputStream out = new FileOutputStream(debugFile);
            try{
                // The text is encoded with the platform's default charset.
                out.write(sb.toString().getBytes());
            }finally {
                out.close();
            }
        }catch(IOException e){
            LogUtils.LogError("Error writing debug information file",e);
        }
    }




    /**
     * firstConnectionEvent is set before the handler is registered, so the first message after
     * each resume is skipped. The handler is registered under the same message code that
     * ConnectionHandler checks.
     */
    private void StartListeningToConnectionChange() {
        firstConnectionEvent = true;
        Global appContext = Global.getGlobalApplicationContext();

        appContext.getConnectionMonitor().registerHandler(connectionHandler, 791445);
        appContext.getConnectionMonitor().startListening(this);
    }

    /**
     * Runs only when both the monitor and the handler exist; it unregisters the handler and stops
     * the monitor.
     */
    private void StopListeningToConnectionChange() {
        Global appContext = Global.getGlobalApplicationContext();

        if (appContext.getConnectionMonitor() != null && connectionHandler != null) {
            appContext.getConnectionMonitor().unregisterHandler(connectionHandler);
            appContext.getConnectionMonitor().stopListening();
        }
    }

}
