/*
 * Shows the details of one task (requester, task and process numbers, priority, subject,
 * description, address) and lets the user open, download, delete and add its attachments. The task
 * id comes from the fragment arguments in onCreate, the views are looked up in onActivityCreated,
 * and the first onResume loads the task once and fills the views; later resumes only reload the
 * attachment list. Receivers for attachment updates and permission results are registered on each
 * resume and removed on each pause. Adding media follows one path: an options item or a permission
 * broadcast starts a picker or camera on the host activity, the result comes back through
 * onActivityResult to AttachmentAddUtils, and a delayed UpdateAttachments redraws the list.
 */
package mch.careware.android.Gui.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mch.careware.android.Adapter.AttachmentAdapter;
import mch.careware.android.Adapter.ExternalTasks.ExternalTaskAdapter;
import mch.careware.android.Adapter.ExternalTasks.ExternalTaskReadAdapter;
import mch.careware.android.Control.ActivityPickerDialog;
import mch.careware.android.Gui.frmFilePicker;
import mch.careware.android.Gui.frmTaskAppointmentInfo;
import mch.careware.android.R;
import mch.careware.android.Sync.SyncAdapter;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.AttachmentUtils;
import mch.careware.android.Utils.Attachments.AttachmentAddUtils;
import mch.careware.android.Utils.CollectionUtils;
import mch.careware.android.Utils.ExternalTaskHelper;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.ViewModels.ExternalTaskAddressViewModel;
import mch.careware.android.ViewModels.ExternalTaskAttachmentViewModel;
import mch.careware.android.ViewModels.ExternalTaskInquirerViewModel;
import mch.careware.android.ViewModels.ExternalTaskViewModel;

/**
 * Holds the view references, the loaded view models and the attachment and permission state for a
 * single task; it is its own click listener, which SetListeners attaches only to the dial button.
 */
public class FragmentTaskInfo extends Fragment implements View.OnClickListener{

    //region Fields

    public static final int ACTIVITY_PICK_FILE = 25;
    /**
     * Request codes for activities started on the host activity; onActivityResult switches on
     * them, so each must stay distinct from the others it handles there.
     */
    public static final int ACTIVITY_PICK_IMAGE = 21;
    public static final int ACTIVITY_PICK_VIDEO = 22;
    public static final int ACTIVITY_RECORDED_VIDEO = 24;
    public static final int ACTIVITY_TAKE_PHOTO = 23;

    private TextView requesterTitle;
    private TextView requesterValue;
    private ImageButton requesterDial;

    private TextView taskNumberTitle;
    private TextView taskNumberValue;

    private TextView processNumberTitle;
    private TextView processNumberValue;

    private TextView priorityTitle;
    private TextView priorityValue;

    private TextView subjectTitle;
    private TextView subjectValue;

    private TextView descriptionTitle;
    private TextView descriptionValue;

    private View addressHolder;
    private TextView addressText;

    private View attachmentsHolder;
    private LinearLayout attachmentsViewHolder;

    /**
     * Parsed from the taskId argument in onCreate; stays null when no arguments were given, in
     * which case onResume returns before loading anything or registering receivers.
     */
    private UUID taskId;
    private ExternalTaskViewModel taskViewModel;
    /**
     * Replaced as a whole by each UpdateAttachments call, never edited in place; the tags set in
     * DisplayAttachments are indexes into this list.
     */
    private List<ExternalTaskAttachmentViewModel> attachments = new ArrayList<ExternalTaskAttachmentViewModel>();
    private ExternalTaskAddressViewModel addresViewModel;
    private ExternalTaskInquirerViewModel inquirerViewModel;

    /**
     * Starts true, so deletion is not offered until SetReadOnly has derived the real value from
     * the task state; isReserved starts false for the same reason, and both gate the delete item
     * in the context menu.
     */
    private boolean isReadOnly = true;
    private boolean isReserved= false;

    /**
     * Set at the start of RetrieveData so the full load happens once per fragment instance; every
     * later resume only refreshes attachments.
     */
    private boolean dataRetrieved;
    /**
     * Set each time a context menu is built and read by the item handlers and the delete dialog,
     * so they act on the attachment that was last long-pressed.
     */
    private ExternalTaskAttachmentViewModel selectedAttachment;

    //endregion

    //region Events

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are read here so that taskId is known before onResume checks it.
        ReadArguments();
    }

    private void ReadArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            // getString returns null for a missing key, and UUID.fromString throws on null or on a
            // string that is not a UUID.
            this.taskId = UUID.fromString(arguments.getString("taskId"));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so getView() returns the inflated layout that FindViews
        // searches.
        FindViews();
        SetListeners();
        // The permission receiver is created here and registered later, in RegisterWatchers during
        // onResume.
        permissionListener = new PermissionRequestListener();

        super.onActivityCreated(savedInstanceState);
    }

    private void FindViews() {
        requesterTitle = (TextView)getView().findViewById(R.id.taskRequesterHeader);
        requesterValue = (TextView)getView().findViewById(R.id.taskRequesterValue);
        requesterDial = (ImageButton)getView().findViewById(R.id.taskInfoDial);

        taskNumberTitle = (TextView)getView().findViewById(R.id.taskNumberHeader);
        taskNumberValue = (TextView)getView().findViewById(R.id.taskNumberValue);

        processNumberTitle = (TextView)getView().findViewById(R.id.taskProcessNumberHeader);
        processNumberValue = (TextView)getView().findViewById(R.id.taskProcessNumberValue);

        priorityTitle = (TextView)getView().findViewById(R.id.taskPriorityHeader);
        priorityValue = (TextView)getView().findViewById(R.id.taskPriorityValue);

        subjectTitle = (TextView)getView().findViewById(R.id.taskSubjectHeader);
        subjectValue = (TextView)getView().findViewById(R.id.taskSubjectValue);

        descriptionTitle = (TextView)getView().findViewById(R.id.taskDescriptionHeader);
        descriptionValue = (TextView)getView().findViewById(R.id.taskDescriptionValue);

        addressHolder = getView().findViewById(R.id.taskAddressContainer);
        addressText = (TextView)getView().findViewById(R.id.taskAddressValue);

        attachmentsHolder = getView().findViewById(R.id.taskAttachmentsContainer);
        attachmentsViewHolder = (LinearLayout)getView().findViewById(R.id.taskAttachmentsViewContainer);
    }

    private void SetListeners() {
        requesterDial.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container there is nothing to attach to, so the fragment returns no view.
        if (container == null) {
            return null;
        }
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return (LinearLayout)inflater.inflate(R.layout.fragment_taskinfo, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (taskId == null){
            return;
        }

        // On the first resume everything is loaded; if the task is not found all child views are
        // removed so the screen is empty. On later resumes only the attachments are reloaded,
        // since they may have changed while paused.
        if (!dataRetrieved) {
            RetrieveData();
            if (taskViewModel != null) {
                SetData();
            } else {
                ((LinearLayout)getView()).removeAllViews();
            }
        }else {
            UpdateAttachments();
        }

        // Registered on every resume and removed on every pause, so broadcasts are handled only
        // while the fragment is in the foreground.
        RegisterWatchers();
    }

    @Override
    public void onPause(){
        super.onPause();
        UnRegisterWatchers();
    }

    //endregion

    //region Data

    private void RetrieveData() {
        // The flag is set before the reads, so a task that was not found is not looked up again on
        // the next resume.
        dataRetrieved = true;

        taskViewModel = ExternalTaskReadAdapter.GetExternalTask(getContext(), taskId);
        // Address and inquirer are read separately and either may be null; SetAddressData and
        // SetRequester hide their sections in that case.
        addresViewModel = ExternalTaskReadAdapter.GetExternalTaskAddress(getContext(), taskId);
        inquirerViewModel = ExternalTaskReadAdapter.GetExternalTaskInquirer(taskId);
    }

    private void SetData() {
        // Called only when taskViewModel is non-null, which the task setters rely on because they
        // call its getters without checking.
        SetTaskData();
        SetAddressData();
        SetAttachmentData();
        // Read-only state is derived last; it changes no view and only affects which context menu
        // items appear.
        SetReadOnly();
    }

    private void SetTaskData() {
        SetRequester();
        SetTaskNumber();
        SetProcessNumber();
        SetPriority();
        SetSubject();
        SetDescription();
    }

    private void SetRequester() {
        // Name and dial button are decided separately: an inquirer with a phone number but a blank
        // name hides both name rows yet still shows the dial button.
        if (inquirerViewModel != null) {
            String inquirerName = inquirerViewModel.GetInquirerName();
            if (!StringUtils.IsNullOrWhiteSpace(inquirerName)) {
                requesterValue.setText(inquirerName);
            }
            else {
                HideRequester();
            }
            requesterDial.setVisibility(inquirerViewModel.HasPhoneNumber() ? View.VISIBLE : View.GONE);
        } else {
            HideRequester();
        }
    }

    private void HideRequester() {
        requesterTitle.setVisibility(View.GONE);
        requesterValue.setVisibility(View.GONE);
    }

    private void SetTaskNumber() {
        // Each task setter follows the same rule: a non-blank value is shown, otherwise header and
        // value are set to GONE so they take no space. Visibility is only turned off, never back
        // on, matching SetData running once per instance.
        if (!StringUtils.IsNullOrWhiteSpace(taskViewModel.getTaskNumber())) {
            taskNumberValue.setText(taskViewModel.getTaskNumber());
        }
        else {
            taskNumberTitle.setVisibility(View.GONE);
            taskNumberValue.setVisibility(View.GONE);
        }
    }

    private void SetProcessNumber() {
        if (!StringUtils.IsNullOrWhiteSpace(taskViewModel.getProcessNumber())) {
            processNumberValue.setText(taskViewModel.getProcessNumber());
        }
        else {
            processNumberTitle.setVisibility(View.GONE);
            processNumberValue.setVisibility(View.GONE);
        }
    }

    private void SetPriority() {
        if (!StringUtils.IsNullOrWhiteSpace(taskViewModel.getPriority())) {
            priorityValue.setText(taskViewModel.getPriority());
        }
        else {
            priorityTitle.setVisibility(View.GONE);
            priorityValue.setVisibility(View.GONE);
        }
    }

    private void SetSubject() {
        if (!StringUtils.IsNullOrWhiteSpace(taskViewModel.getSubject())) {
            subjectValue.setText(taskViewModel.getSubject());
        }
        else {
            subjectTitle.setVisibility(View.GONE);
            subjectValue.setVisibility(View.GONE);
        }
    }

    private void SetDescription() {
        if (!StringUtils.IsNullOrWhiteSpace(taskViewModel.getDescription())) {
            descriptionValue.setText(taskViewModel.getDescription());
        }
        else {
            descriptionTitle.setVisibility(View.GONE);
            descriptionValue.setVisibility(View.GONE);
        }
    }

    private void SetAddressData() {
        // A null address hides the whole address container; otherwise only the text is set and the
        // container keeps its layout visibility.
        if (addresViewModel == null) {
            addressHolder.setVisibility(View.GONE);

        } else {
            addressText.setText(addresViewModel.GetAddress());
        }
    }

    private void SetAttachmentData() {
        UpdateAttachments();
    }

    /**
     * Shared by every UpdateAttachments call (resume, the update receiver and the delayed refresh)
     * so that a reload and the redraw that follows it are never interleaved.
     */
    private Object refreshLockObject = new Object();
    private void UpdateAttachments() {
        synchronized (refreshLockObject) {
            // The fresh read may be null or empty; HasAttachments treats both as no attachments.
            attachments = ExternalTaskReadAdapter.GetExternalTaskAttachments(getContext(), taskId);

            ShowHideAttachments();
        }
    }

    private void ShowHideAttachments() {
        // Existing rows are removed first so repeated refreshes do not duplicate them.
        attachmentsViewHolder.removeAllViews();

        if (!HasAttachments()) {
            attachmentsHolder.setVisibility(View.GONE);
        } else {
            DisplayAttachments();

            attachmentsHolder.setVisibility(View.VISIBLE);

        }
    }

    private void DisplayAttachments() {
        if (!HasAttachments()) {
            return;
        }
        int i = 0;
        for (ExternalTaskAttachmentViewModel attachment:this.attachments) {
            // i is incremented inside the call, so getView receives positions 0, 1, 2 and so on,
            // and the tag below recovers the same value with i - 1; with three attachments the
            // tags are 0, 1 and 2.
            View view = attachment.getView(this.getContext(), i++, null);
            // the tag holds the attachment's position, used by the context menu
            view.setTag(i - 1);

            // Registering each row makes a long-press call onCreateContextMenu with that row as v.
            registerForContextMenu(view);
            attachmentsViewHolder.addView(view);
        }
    }

    private boolean HasAttachments() {
        return !CollectionUtils.IsNullOrEmpty(this.attachments);
    }

    private void SetReadOnly() {
        if (taskViewModel == null) {
            return;
        }
        // A closed appointment makes the task read-only; the reserved state is a separate
        // condition, and deletion needs both not read-only and reserved.
        this.isReadOnly = ExternalTaskHelper.IsAppointmentClosed(taskViewModel.getState());
        this.isReserved = ExternalTaskHelper.IsStateReserved(taskViewModel.getState());
    }

    //endregion

    //region Context menu

    private static final int CONTEXT_DOWNLOAD = 1;
    /**
     * Item ids for the attachment context menu, matched again in onContextItemSelected; the order
     * values passed to menu.add keep Download before Open before Delete.
     */
    private static final int CONTEXT_OPEN = 2;
    private static final int CONTEXT_DELETE = 3;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        Integer viewId;
        try {
            // The tag is the Integer set in DisplayAttachments; a tag that does not parse ends
            // here without adding any items.
            viewId = Integer.parseInt(v.getTag().toString());
        } catch (NumberFormatException nfe) {
            return;
        }

        // An index past the end of the current list also ends without building a menu.
        if (viewId >= this.attachments.size()) {
            return;
        }

        // Parses the same tag again, giving the same value as viewId.
        selectedAttachment = this.attachments.get(Integer.parseInt(v.getTag().toString()));

        menu.setHeaderTitle(selectedAttachment.getFileNameWithExtension());
        // Download is offered only when the file is not yet downloaded and no download or sync is
        // running for it.
        if (!selectedAttachment.HasDownload() && !selectedAttachment.IsDownloading() && !selectedAttachment.IsSyncing()) {
            menu.add(Menu.NONE, CONTEXT_DOWNLOAD, 0, R.string.attachment_download);
        }
        // Open is offered when the attachment is downloaded or when
        // AttachmentUtils.AttachmentIsAvailable reports it available, so Download and Open can
        // both appear if the second check passes.
        if (selectedAttachment.HasDownload() || AttachmentUtils.AttachmentIsAvailable(this.getContext(), selectedAttachment)) {
            menu.add(Menu.NONE, CONTEXT_OPEN, 2, R.string.attachment_open);
        }

        // Delete needs an editable, reserved task and an attachment that is not waiting to sync,
        // syncing or downloading.
        if (!isReadOnly && isReserved &&
                !selectedAttachment.getNeedsSynced() && !selectedAttachment.IsSyncing() && !selectedAttachment.IsDownloading()) {
            menu.add(Menu.NONE, CONTEXT_DELETE, 3, R.string.attachment_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every branch uses selectedAttachment from the last built menu; true is returned for any
        // id, marking the selection as handled.
        switch (item.getItemId()) {
            case CONTEXT_DOWNLOAD:
                DownloadAttachment(selectedAttachment);
                break;
            case CONTEXT_OPEN:
                OpenAttachment(selectedAttachment);
                break;
            case CONTEXT_DELETE:
                DeleteAttachmentConfirm();
                break;
        }
        return true;
    }

    private void DownloadAttachment(ExternalTaskAttachmentViewModel attachment) {
        // The attachment's file size is checked against free space first; if space is short an
        // alert is shown and nothing is queued.
        if (AttachmentUtils.isSpaceAvailable(getContext(), attachment.getFileSize())) {
            // The stored download status is updated before the sync action for the attachment is
            // added, using the codes as given.
            AttachmentAdapter.UpdateDownloadStatus(getContext(), attachment.getInternalIdentifier(), 1);
            SyncAdapter syncAdapter = new SyncAdapter(getContext());

            syncAdapter.AddAttachmentAction(attachment.getInternalItemID(), 27);
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this.getContext());
            alert.setMessage(this.getString(R.string.attachment_free_space_error_message));
            alert.setTitle(R.string.attachment_free_space_error_title);
            alert.setNeutralButton(R.string.ok, null);
            alert.show();
        }
    }

    private void OpenAttachment(ExternalTaskAttachmentViewModel attachment) {
        String attachmentDir = AttachmentUtils.GetAttachmentDir();
        String fileName = AttachmentUtils.GetFileName(attachment);
        // The attachment directory and file name are joined directly; the resulting file URI is
        // used only to ask ActivityPickerDialog whether any app can open it.
        String location = attachmentDir + fileName;

        ActivityPickerDialog activityPickerDialog = new ActivityPickerDialog(this.getContext(), Uri.fromFile(new File(location)));
        Intent attachmentIntent = null;

        if (activityPickerDialog.CanOpen()) {
            // The launched intent comes from GetAttachmentIntent with selectedAttachment, which is
            // the same object the single caller passes as attachment.
            attachmentIntent = AttachmentUtils.GetAttachmentIntent(getContext(), selectedAttachment);
        }

        // When no app can open the file no intent is built, and the same can't-open message is
        // shown as for a failed launch.
        if (attachmentIntent != null) {
            try {
                startActivity(attachmentIntent);
            }
            catch (ActivityNotFoundException ae){
                // No app can handle the intent; other exceptions are logged and show the same message.
                ShowFileCantOpen(attachment.getFileNameWithExtension());
            }
            catch(Exception e) {
                LogUtils.LogError(e.getMessage(), e);
                ShowFileCantOpen(attachment.getFileNameWithExtension());
            }
        } else {
            ShowFileCantOpen(attachment.getFileNameWithExtension());
        }
    };

    private void DeleteAttachmentConfirm() {
        // Deletion happens only when Yes is pressed: the local file is deleted first, then the
        // attachment record is removed from the task; if the file deletion fails the record is
        // kept and the failure toast is shown.
        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(selectedAttachment.getFileNameWithExtension())
                .setMessage(R.string.attachment_delete_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // GetLocalName with the given prefix yields the local file name to delete;
                        // a false result skips removing the record.
                        if (AttachmentUtils.DeleteFile(getActivity(), selectedAttachment.GetLocalName("sync_"))) {
                            // RemoveAttachment gets the task's internal id and the attachment's
                            // ids, and its result picks the toast. The list is not redrawn here,
                            // so the deleted row stays until UpdateAttachments runs again from the
                            // receiver, a delayed refresh or the next resume.
                            if (ExternalTaskAdapter.RemoveAttachment(taskViewModel.getInternalItemId(), selectedAttachment.getIdentifier(), selectedAttachment.getInternalItemID(), selectedAttachment.getInternalIdentifier())) {
                                Toast.makeText(FragmentTaskInfo.this.getActivity(), R.string.attachment_delete_succes, Toast.LENGTH_LONG).show();
                            }
                            else {
                                Toast.makeText(FragmentTaskInfo.this.getActivity(), R.string.attachment_delete_failed, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(FragmentTaskInfo.this.getActivity(), R.string.attachment_delete_failed, Toast.LENGTH_LONG).show();
                        }

                    }

                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private void ShowFileCantOpen(String fileName) {
        // The string resource is a format pattern whose single argument is the file name.
        Toast.makeText(this.getActivity(), String.format(this.getString(R.string.attachment_no_activity), fileName), Toast.LENGTH_LONG).show();
    }

    //endregion

    //region Watchers

    private void RegisterWatchers() {
        // The matching unregister is in UnRegisterWatchers, called from onPause.
        getActivity().registerReceiver(receiver, new IntentFilter("mch.careware.android.Broadcast.AttachmentSync:AttachmentsUpdated"));
        LogUtils.LogDebug("FragmentTaskInfo: Registering AttachmentAdapter.ATTACHMENTUPDATED");

        // The flag stops the permission receiver being registered twice; it is cleared only when
        // UnRegisterWatchers removes the receiver.
        if (!PermissionRequestListenerIsRegistered) {
            // A new filter is built for each registration, with the four media actions and the
            // generic permission-result action.
            permissionsFilter = new IntentFilter();
            permissionsFilter.addAction(PERMISSION_PICKPHOTO);
            permissionsFilter.addAction(PERMISSION_PICKVIDEO);
            permissionsFilter.addAction(PERMISSION_TAKEPHOTO);
            permissionsFilter.addAction(PERMISSION_TAKEVIDEO);
            permissionsFilter.addAction("mch.careware.android.REQUESTPERMISSION");

            getActivity().registerReceiver(permissionListener, permissionsFilter);
            LogUtils.LogDebug("tabRegistration: Registering " + "permissionsFilter");
            PermissionRequestListenerIsRegistered = true;
        }
    }

    private void UnRegisterWatchers() {
        getActivity().unregisterReceiver(receiver);
        if (PermissionRequestListenerIsRegistered) {
            getActivity().unregisterReceiver(permissionListener);
            PermissionRequestListenerIsRegistered = false;
            LogUtils.LogDebug("FragmentTaskInfo: Unregistering " + "permissionListener");
        }
    }

    private IntentFilter permissionsFilter = new IntentFilter();
    /**
     * Created in onActivityCreated, so it is null until then.
     */
    private PermissionRequestListener permissionListener = null;
    /**
     * A boxed Boolean, but it is only ever compared and set to true or false here.
     */
    private Boolean PermissionRequestListenerIsRegistered = false;

    /**
     * Reloads and redraws the attachments when the attachments-updated action arrives; intents
     * with a blank action are ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (StringUtils.IsNullOrWhiteSpace(intent.getAction())) {
                    return;
                }
                if (intent.getAction().equals("mch.careware.android.Broadcast.AttachmentSync:AttachmentsUpdated")) {
                    UpdateAttachments();
                }
            }
        }
    };

    /**
     * Routes broadcasts from the permission flow back into the media actions. The four media
     * actions rerun the matching method directly, while the generic permission action carries a
     * requestCode extra that HandleAfterReceivePermission maps the same way. The last check is a
     * separate if, so it is tested even after one of the first four matched.
     */
    protected class PermissionRequestListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(PERMISSION_PICKPHOTO)) {
                PickPhoto();
            } else if (intent.getAction().equals(PERMISSION_PICKVIDEO)) {
                PickVideo();
            } else if (intent.getAction().equals(PERMISSION_TAKEPHOTO)) {
                TakePhoto();
            } else if (intent.getAction().equals(PERMISSION_TAKEVIDEO)) {
                RecordVideo();
            } if (intent.getAction().equals("mch.careware.android.REQUESTPERMISSION")) {
                // getExtras() must be non-null for this action, since requestCode is read from it
                // directly.
                int returnCode = intent.getExtras().getInt("requestCode");
                HandleAfterReceivePermission(returnCode);
            }
        }
    }

    //endregion

    //region Pick photo & video and receive from other apps


    private static final int REQUEST_BARCODE = 102;

    /**
     * Codes passed to the host activity's access check; HandleAfterReceivePermission maps
     * REQUEST_VIDEO, REQUEST_PHOTO, REQUEST_PICK_VIDEO and REQUEST_PICK_PHOTO back to the action
     * that asked.
     */
    private static final int REQUEST_PHOTO = 101;
    private static final int REQUEST_VIDEO = 100;

    private static final int REQUEST_PICK_PHOTO = 104;
    private static final int REQUEST_PICK_VIDEO = 103;

    /**
     * Broadcast actions passed as returnAction to RequestPermission and handled by
     * PermissionRequestListener; each one reruns its matching media method.
     */
    private static final String PERMISSION_TAKEPHOTO ="mch.careware.android.Gui.tabRegistration:TAKEPHOTO";
    private static final String PERMISSION_TAKEVIDEO = "mch.careware.android.Gui.tabRegistration:TAKEVIDEO";

    private static final String PERMISSION_PICKPHOTO ="mch.careware.android.Gui.tabRegistration:PICKPHOTO";
    private static final String PERMISSION_PICKVIDEO = "mch.careware.android.Gui.tabRegistration:PICKVIDEO";

    /**
     * Permission code sent with storage read requests from the pickers.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 88;


    //region Options menu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item ids 11 to 15 start the five attachment sources; any other id is passed to the
        // superclass.
        switch(item.getItemId()) {
            case 11:
                PickPhoto();
                return true;
            case 12:
                PickVideo();
                return true;
            case 13:
                TakePhoto();
                return true;
            case 14:
                RecordVideo();
                return true;
            case 15:
                PickReceivedFile();
                return true;
            default:
                //do nothing
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Request codes other than the four listed are ignored.
     */
    private void HandleAfterReceivePermission(int returnCode) {
        switch (returnCode) {
            case REQUEST_VIDEO:
                RecordVideo();
                break;
            case REQUEST_PHOTO:
                TakePhoto();
                break;
            case REQUEST_PICK_VIDEO:
                PickVideo();
                break;
            case REQUEST_PICK_PHOTO:
                PickPhoto();
                break;
        }
    }

    //endregion

    private boolean HasAccessIfNotRequestAccess(String[] permissions, int action, String text) {
        // Delegates to the host activity, which must be an frmTaskAppointmentInfo; a failed cast
        // or a null activity is logged and gives false, so the calling action stops.
        try {
            WeakReference<Activity> weakActivity = new WeakReference<Activity>((Activity) getActivity());
            return ((frmTaskAppointmentInfo) weakActivity.get()).HasAccessIfNotRequestAccess(permissions, action, text);
        } catch (Exception e){
            LogUtils.LogError(e.getMessage(), e);
        }
        return false;
    }

    private void RequestPermission(String permission, int action, String preference) {
        // Sends the permission request as a broadcast; the returnAction extra carries one of the
        // PERMISSION_* actions that PermissionRequestListener handles once it comes back.
        Intent i = new Intent();
        i.setAction("mch.careware.android.Gui.frmTaskAppointmentInfo:REQUESTPERMISSION");
        i.putExtra("permission", permission);
        i.putExtra("permissionCode", action);
        i.putExtra("returnAction", preference);
        // Setting the package limits delivery of the broadcast to receivers in this app's own
        // package.
        i.setPackage(getActivity().getPackageName());
        getActivity().sendBroadcast(i);
    }

    private void PickPhoto() {
        // If the host activity's check returns false the method stops. On M and later the storage
        // permission is also checked directly, and when missing a request is broadcast; the picker
        // then opens only when PERMISSION_PICKPHOTO is received.
        if (!HasAccessIfNotRequestAccess(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PICK_PHOTO, getString(R.string.permission_photo)))
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if(ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                RequestPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE, PERMISSION_PICKPHOTO);
            }
            else
            {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                AppSwitchProtectionUtils.ExtendTimeOut();
                // Started on the host activity, so the result is delivered to the activity first;
                // onActivityResult here receives it only if the activity passes it on.
                this.getActivity().startActivityForResult(intent, ACTIVITY_PICK_IMAGE);
            }
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            AppSwitchProtectionUtils.ExtendTimeOut();
            this.getActivity().startActivityForResult(intent, ACTIVITY_PICK_IMAGE);
        } else {
            // Below KitKat the generic content chooser, filtered to images, is used instead of the
            // media store picker.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            AppSwitchProtectionUtils.ExtendTimeOut();
            this.getActivity().startActivityForResult(intent, ACTIVITY_PICK_IMAGE);
        }
    }

    private void PickVideo() {
        // Same flow as PickPhoto but with a video type; its result uses ACTIVITY_PICK_IMAGE, which
        // onActivityResult handles together with ACTIVITY_PICK_VIDEO.
        if (!HasAccessIfNotRequestAccess(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PICK_VIDEO, getString(R.string.permission_video)))
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if(ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                RequestPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE, PERMISSION_PICKVIDEO);
            }
            else
            {
                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("video/*");
                AppSwitchProtectionUtils.ExtendTimeOut();
                this.getActivity().startActivityForResult(intent, ACTIVITY_PICK_IMAGE);
            }
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("video/*");
            AppSwitchProtectionUtils.ExtendTimeOut();
            this.getActivity().startActivityForResult(intent, ACTIVITY_PICK_IMAGE);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("video/*");
            AppSwitchProtectionUtils.ExtendTimeOut();
            this.getActivity().startActivityForResult(intent, ACTIVITY_PICK_IMAGE);
        }
    }

    private void PickReceivedFile() {
        // Opens the in-app file picker with no permission check; HandleReceivedFile expects a
        // fileLocation extra in its result.
        Intent fileSelector = new Intent(this.getActivity(), frmFilePicker.class);
        this.getActivity().startActivityForResult(fileSelector, ACTIVITY_PICK_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Picked images and videos share one handler; received files, recorded videos and taken
        // photos each have their own; any other code goes to the superclass.
        switch(requestCode) {
            case ACTIVITY_PICK_FILE:
                HandleReceivedFile(resultCode, data);
                break;
            case ACTIVITY_RECORDED_VIDEO:
                HandleRecordedVideo(resultCode, data);
                break;
            case ACTIVITY_PICK_IMAGE:
            case ACTIVITY_PICK_VIDEO:
                HandlePickMediaFile(resultCode, data);
                break;
            case ACTIVITY_TAKE_PHOTO:
                HandleTakenPhoto(resultCode, data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void HandlePickMediaFile(int resultCode, Intent data) {
        // Storing is delegated to AttachmentAddUtils; the list is redrawn 100 ms later by
        // UpdateAfterDelay.
        AttachmentAddUtils.HandlePickMediaFileExternalTask(getActivity(), resultCode, data, taskId, null);
        UpdateAfterDelay(100);
    }

    private void HandleRecordedVideo(int resultCode, Intent data) {
        // mCurrentVideoPath, set by createVideoFile before the camera started, is passed in two
        // argument positions.
        AttachmentAddUtils.HandleRecordedVideoExternalTask(getActivity(), resultCode, this.mCurrentVideoPath, data, taskId, this.mCurrentVideoPath);
        UpdateAfterDelay(100);
    }

    private void HandleTakenPhoto(int resultCode, Intent data) {
        // mCurrentPhotoPath, set by createImageFile, names the file the camera was told to write
        // through EXTRA_OUTPUT.
        AttachmentAddUtils.HandleTakenPictureExternalTask(getActivity(), resultCode, this.mCurrentPhotoPath, data, taskId);
        UpdateAfterDelay(100);
    }


    private void HandleReceivedFile(int resultCode, Intent data) {
        // A cancelled or failed pick ends here with no toast and no refresh.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        boolean saveResult = false;
        // For RESULT_OK both data and its extras are read without null checks.
        Bundle extras = data.getExtras();
        String fileLocation = extras.getString("fileLocation");

        // A blank location or a file that no longer exists counts as a failed save and shows the
        // error toast.
        if (!StringUtils.IsNullOrWhiteSpace(fileLocation)) {
            File receivedFile = new File(fileLocation);
            if (receivedFile.exists()) {
                saveResult = AttachmentAddUtils.StoreFileExternalTask(getActivity(), receivedFile, taskId);
            }
        }

        if (saveResult) {
            Toast.makeText(getActivity(), R.string.attachment_save_successfull, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), R.string.attachment_save_error, Toast.LENGTH_LONG).show();
        }
        UpdateAfterDelay(100);
    }

    private void TakePhoto() {
        // Needs CAMERA and WRITE_EXTERNAL_STORAGE; unlike the pickers there is no separate check
        // on M and later.
        if (!HasAccessIfNotRequestAccess(new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PHOTO, getString(R.string.permission_photo_take)))
            return;

        try {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // On N and later, handing a file URI to another app throws when the app targets N or
            // higher, so a FileProvider content URI with read and write grants is used; at M and
            // below a plain file URI is passed.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                // The authority must match a FileProvider declared for the app, or getUriForFile
                // throws.
                Uri photoURI = FileProvider.getUriForFile(getContext(), "mch.careware.android.provider", createImageFile());
                // setFlags replaces any existing flags with the read grant, then addFlags adds the
                // write grant.
                cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            } else {
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(createImageFile()));
            }
            AppSwitchProtectionUtils.ExtendTimeOut();
            this.getActivity().startActivityForResult(cameraIntent, ACTIVITY_TAKE_PHOTO);
        } catch (IOException e) {
            LogUtils.LogError(e.getMessage(), e);
            Toast.makeText(getActivity(), R.string.attachment_save_error, Toast.LENGTH_LONG).show();
        }
    }

    private void RecordVideo() {
        // Same permission and URI flow as TakePhoto, but for video capture with
        // ACTIVITY_RECORDED_VIDEO as its result code.
        if (!HasAccessIfNotRequestAccess(new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_VIDEO, getString(R.string.permission_video_record)))
            return;

        try {
            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                Uri videoURI = FileProvider.getUriForFile(getContext(), "mch.careware.android.provider", createVideoFile());
                cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoURI);
            } else {
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(createVideoFile()));
            }
            AppSwitchProtectionUtils.ExtendTimeOut();
            this.getActivity().startActivityForResult(cameraIntent, ACTIVITY_RECORDED_VIDEO);
        } catch (IOException e) {
            LogUtils.LogError(e.getMessage(), e);
            Toast.makeText(getActivity(), R.string.attachment_save_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shared by both create methods, so it holds whichever temp file, photo or video, was created
     * last.
     */
    private File currentPhotoLocation;

    private File createImageFile() throws IOException {
        File previous = new File(getTempFileLocation());
        if (previous.exists()) {
            previous.delete();
        }

        File storageDir = new File(AttachmentUtils.GetAttachmentDir());

        // createTempFile makes a new, uniquely named empty file starting with temp and ending with
        // .jpg in the attachment directory, and throws IOException if it can't, which TakePhoto
        // catches.
        currentPhotoLocation = File.createTempFile("temp", ".jpg", storageDir);

        // The absolute path is kept so HandleTakenPhoto can find the file after the camera
        // returns.
        mCurrentPhotoPath = currentPhotoLocation.getAbsolutePath();
        return currentPhotoLocation;
    }

    /**
     * Paths of the latest capture files, read by the result handlers; each holds only the most
     * recent path.
     */
    String mCurrentVideoPath;
    String mCurrentPhotoPath;

    private File createVideoFile() throws IOException {
        File previous = new File(getTempVideoLocation());
        if (previous.exists()) {
            previous.delete();
        }

        File storageDir = new File(AttachmentUtils.GetAttachmentDir());

        // From FROYO on the temp video file ends in .mp4, before that in .3gp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            currentPhotoLocation = File.createTempFile("temp", ".mp4", storageDir);
        } else {
            currentPhotoLocation = File.createTempFile("temp", ".3gp", storageDir);
        }

        // Kept so HandleRecordedVideo can find the recording after the camera returns.
        mCurrentVideoPath = currentPhotoLocation.getAbsolutePath();
        return currentPhotoLocation;
    }

    private String getTempFileLocation() {
        // Joins GetAttachmentDir() and a fixed name with no separator in between, as
        // OpenAttachment does.
        return AttachmentUtils.GetAttachmentDir() + "temp.jpg";
    }

    private String getTempVideoLocation() {
        return AttachmentUtils.GetAttachmentDir() + "temp.mp4";
    }

    private void UpdateAfterDelay(int timeoutInMS) {
        // The Handler is bound to the calling thread's looper, so UpdateAttachments runs later on
        // that thread; the posted refresh is not cancelled if the fragment pauses first.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                FragmentTaskInfo.this.UpdateAttachments();
            }
        }, timeoutInMS);
    }

    private void DialInquirer() {
        // Dialing needs a non-blank phone number, which is trimmed and prefixed with tel: for
        // ACTION_DIAL; that action opens the dialer with the number filled in but does not place
        // the call.
        if (inquirerViewModel != null && !StringUtils.IsNullOrWhiteSpace(inquirerViewModel.getPhoneNumber())) {
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + inquirerViewModel.getPhoneNumber().trim()));
            getContext().startActivity(callIntent);
        }
    }

    //endregion

    //region OnClick

    @Override
    public void onClick(View v) {
        // Only the dial button is given this listener, in SetListeners, so other view ids are
        // ignored.
        switch (v.getId()) {
            case R.id.taskInfoDial:
                DialInquirer();
                break;
        }
    }

    //endregion
}
