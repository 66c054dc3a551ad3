/*
 * Hosts an editable or read-only dynamic form in an activity and connects the user's actions to
 * the form view model and to the background tasks. onCreate reads the intent extras into fields,
 * builds the FormViewModel and registers a receiver for attachment-sync broadcasts. The first
 * onResume starts the initialization task. After that, the popup menu, the back button,
 * pull-to-refresh and the results of other activities all feed the view model and start save,
 * update or cleanup tasks. Several async steps return through the public methods here, so the view
 * model, the photo-target fields and the backInProgress flag carry state between one callback and
 * the next. CleanUp unregisters the receiver and disposes the view model, and it runs both before
 * finishing and again in onDestroy.
 */
package mch.careware.android.Gui.Forms;

import HelpLine.Application.Helpers.EncryptionHelper;
import HelpLine.Forms.Events.FormMediaRequestListener;
import HelpLine.Forms.Events.FormStopRegistrationRequestListener;
import HelpLine.Forms.FormFileUtils;
import HelpLine.Forms.FormsFileManager;
import HelpLine.Forms.Models.Content.BarcodeContentModel;
import HelpLine.Forms.Serialization.GsonUtils;
import HelpLine.Forms.Tasks.CleanUpAddedAttachmentsTask;
import HelpLine.Forms.Tasks.GetMatchingResourcesTask;
import HelpLine.Forms.Tasks.InitializeFormTask;
import HelpLine.Forms.Tasks.SaveFormTask;
import HelpLine.Forms.Tasks.StopRegistrationTask;
import HelpLine.Forms.Tasks.UpdateAppointmentDataTask;
import HelpLine.Forms.Tasks.UpdateAttachmentsTask;
import HelpLine.Forms.ViewModels.AttachmentViewModel;
import HelpLine.Forms.ViewModels.FormViewModel;
import HelpLine.Forms.ViewModels.ResourceOptionViewModel;
import HelpLine.Forms.ViewModels.ResultModel;
import HelpLine.Forms.Views.FormView;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import mch.careware.android.Classes.AppointmentResource;
import mch.careware.android.Classes.Attachment;
import mch.careware.android.Global;
import mch.careware.android.Gui.BaseFragmentActivity;
import mch.careware.android.R;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.Attachments.AttachmentAddResult;
import mch.careware.android.Utils.Attachments.AttachmentAddUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.ViewModels.Forms.Data.FormRecordedLinkViewModel;

/**
 * The activity registers itself as the view model's media and stop-registration listener, so the
 * view model calls back into onAddPhotoRequested and onStopRegistrationRequested.
 */
@SuppressWarnings("ConstantConditions")
public class FormsView extends BaseFragmentActivity implements FormMediaRequestListener, FormStopRegistrationRequestListener {

    /**
     * Request codes for permission requests made through HasAccessIfNotRequestAccess; they are
     * separate from the FormViewModel.ACTION_ codes used to start activities for a result.
     */
    private final static int REQUEST_PICK_PHOTO = 100;
    private final static int REQUEST_TAKE_PHOTO = 101;
    /**
     * onActivityResult tests this code before any FormViewModel.ACTION_ code, so it must differ
     * from all of them or the resource branch would take over that result.
     */
    private final static int ACTION_PICK_RESOURCE = 1;

    // need to hardcode permission reference
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 88;

    // menu ids
    private static final int MENU_SAVE = 1;
    /**
     * Item ids only; the position of each item in the popup comes from the order argument given to
     * menu.add.
     */
    private static final int MENU_SAVE_AND_SEND = 2;
    private static final int MENU_SAVE_DRAFT = 3;

    /**
     * Set in onCreate and set to null by CleanUp, which is why many handlers below check it for
     * null before use.
     */
    public FormViewModel viewModel;

    private ImageButton menuButton;

    /**
     * Local appointment id from the extras, 0 when the extra is missing; it is handed to the
     * initialize, resource-matching, attachment and stop-registration tasks.
     */
    private long internalAppointmentId;
    private LinearLayout formContainerView;
    private ScrollView formContainerScrollView;
    private TextView fileNameView;
    /**
     * Both ids stay null when their extras are absent.
     */
    private UUID formId;
    private UUID internalFormId;
    private boolean isReadOnly;
    /**
     * Tracks whether the receiver is registered, so repeated register or unregister calls do
     * nothing.
     */
    private boolean registeredToAttachments;
    /**
     * Makes the initialization task run only on the first onResume and not again each time the
     * activity returns to the foreground.
     */
    private boolean isInitialized = false;
    /**
     * Set after a stop registration; CleanupAndFinish reports it to the calling activity.
     */
    private boolean registrationChanged;
    /**
     * Blocks further back presses while a confirmation dialog or a save is pending; the cancel
     * paths reset it.
     */
    private boolean backInProgress;

    /**
     * Remember which recorded item a photo request is for, because the picked or taken photo only
     * arrives later in onActivityResult.
     */
    private long currentInternalRecordedId;
    private Date currentDate;
    private Integer currentRecordedId;
    /**
     * File the camera app is told to write into; HandleTakenPhoto reads it back.
     */
    private File tempPhotoFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the helper reports that the app was killed, none of the setup below runs, so the
        // layout, views and viewModel stay unset.
        if (SavedInstanceHelper.AppWasKilled(this, savedInstanceState))
        {
            // app was killed, do not set up the form
            return;
        }

        setContentView(R.layout.formsview);

        // ReadUI must come before ReadBundle, which writes the form name into fileNameView.
        ReadUI();
        SetListeners();
        RegisterListeners();

        // Created before ReadBundle because ReadBundle sets viewModel.FormName.
        viewModel = new FormViewModel(this);
        if (!ReadBundle())
        {
            // ReadBundle returns false only when the intent has no extras at all.
            finish();
        }

        viewModel.FormId= formId;
        // A read-only form is also shown as a result view; both flags get the same value.
        viewModel.IsResultView = viewModel.IsReadOnly = isReadOnly;
        viewModel.InternalAppointmentId = internalAppointmentId;

        viewModel.setOnMediaRequestedListener(this);
        viewModel.setOnStopRegistrationRequestedListener(this);

        // InitializeRefresher reads viewModel.IsReadOnly, so it has to run after the assignment
        // above.
        InitializeRefresher();
        UpdateReadOnlyView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, but BeginInitialize starts the task only once.
        BeginInitialize();
    }

    private void ReadUI() {
        formContainerScrollView = findViewById(R.id.formContainerScrollView);
        formContainerView = findViewById(R.id.formContainerView);
        fileNameView = findViewById(R.id.formFileName);
        menuButton = findViewById(R.id.ButtonMenu);
    }

    private void UpdateReadOnlyView() {
        if(menuButton != null) {
            // The save menu is hidden for read-only forms, so none of the save paths can be
            // reached there.
            menuButton.setVisibility(isReadOnly ? View.GONE: View.VISIBLE);
        }
    }

    private void SetListeners() {
        if(menuButton != null) {
            menuButton.setOnClickListener(v -> ShowSaveMenu(menuButton));
        }
    }

    private void RegisterListeners() {
        if(registeredToAttachments == false) {
            registeredToAttachments = true;
            // The action string must match the one compared in receiver.onReceive, or broadcasts
            // are delivered but ignored.
            registerReceiver(receiver, new IntentFilter("mch.careware.android.Broadcast.AttachmentSync:AttachmentsUpdated"));
        }
    }

    private void UnRegisterListeners() {
        if(registeredToAttachments) {
            registeredToAttachments = false;
            unregisterReceiver(receiver);
        }
    }

    public LinearLayout getFormContainerView() {
        return formContainerView;
    }

    public ScrollView getFormContainerScrollView() {
        return formContainerScrollView;
    }

    private void ShowSaveMenu(View anchor) {
        if (formContainerScrollView != null) {
            // The keyboard is dismissed first so it does not cover the popup.
            viewModel.hideKeyboard(formContainerScrollView);
        }

        PopupMenu popupMenu = new PopupMenu(this, anchor);
        Menu menu = popupMenu.getMenu();
        menu.add(Menu.NONE, MENU_SAVE_DRAFT, 1, getString(R.string.dynamicforms_save));
        menu.add(Menu.NONE, MENU_SAVE, 2, getString(R.string.dynamicforms_save_and_close));
        // "Save and send" is offered only when the appointment already has a linked recorded item.
        if(viewModel != null && viewModel.AppointmentData != null && viewModel.AppointmentData.LinkedRecorded != null) {
            menu.add(Menu.NONE, MENU_SAVE_AND_SEND, 3, getString(R.string.dynamicforms_save_and_send));
        }

        // Returning true marks every click as handled, including ids not matched by the switch.
        popupMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case MENU_SAVE:
                    LogUtils.LogSyncDebug("[FormsView] User clicked SAVE AND CLOSE (not save and send)");
                    StartSaveTask();
                    break;
                case MENU_SAVE_AND_SEND:
                    LogUtils.LogSyncDebug("[FormsView] User clicked SAVE AND SEND");
                    PrepareSaveAndSendTask();
                    break;
                case MENU_SAVE_DRAFT:
                    LogUtils.LogSyncDebug("[FormsView] User clicked SAVE");
                    StartSaveDraftTask();
                    break;
            }

            return true;
        });
        popupMenu.show();
    }

    /**
     * Save-and-send runs as a chain: unavailable-attachment check, optional dialog, validation,
     * ProX check, and finally SaveFormTask with true.
     */
    private void PrepareSaveAndSendTask() {
        // first check for failed uploads
        checkUnavailableAttachments();
    }

    private void checkUnavailableAttachments() {
        if (viewModel == null) return;

        // With no unavailable photos the chain goes straight to validation; otherwise the dialog
        // below decides before validation runs.
        if(viewModel.hasUnavailablePhotos() == false)
        {
            // no unavailable photos, continue
            validateFormForSave();
        }
        else
        {
            requestRemoveUnAvailableAttachments();
        }
    }

    private void validateFormForSave()
    {
        // Only a passing validation continues the chain; a failing one ends it here, after showing
        // the toast and scrolling.
        if(viewModel.ValidateFormAfterSave()) {
            checkProX();
        }
        else {
            // show errors (toast) and scroll to first
            Toast.makeText(this, getString(R.string.dynamicforms_correct_fields), Toast.LENGTH_LONG).show();

            FormView firstWarningView = viewModel.GetFirstViewWithWarning();
            if(firstWarningView != null)
            {
                View view = firstWarningView.GetView();
                // The helper can return null, for example when no position can be worked out, and
                // then the form is not scrolled.
                Integer yCoordinate = viewModel.GetCoordinateToScrollTo(view, getFormContainerView());
                if (yCoordinate != null) {
                    getFormContainerScrollView().smoothScrollTo(0, yCoordinate);
                }
            }
        }
    }

    private void checkProX() {
        if (viewModel == null) return;

        if (viewModel.hasProX()) {
            // The matching runs asynchronously; the chain resumes through
            // setMatchingProXAppointmentResource or requestChooseProXRegistration and
            // handleChosenRegistrationResource.
            new GetMatchingResourcesTask(this, internalAppointmentId, formId).execute();
        }
        else
        {
            startSaveAndSend();
        }
    }

    /**
     * The options are passed through a static field rather than the intent, and
     * HandleResourcePicked later looks up the returned id in that same static list.
     */
    public void requestChooseProXRegistration(List<ResourceOptionViewModel> options) {
        Intent i = new Intent(FormsView.this, FormResourcePickerActivity.class);
        FormResourcePickerActivity.Options = options;
        startActivityForResult(i, ACTION_PICK_RESOURCE);
    }

    private void startSaveAndSend() {
       // The save-and-send path is the only place that passes true; the plain and draft saves pass
       // false.
       new SaveFormTask(this, true).execute();
    }

    /**
     * Keep continues to validation with the unavailable attachments left in place, Remove deletes
     * them first, and Cancel resets backInProgress and stops the chain.
     */
    public void requestRemoveUnAvailableAttachments() {
        String message = getString(R.string.dynamicforms_attachment_confirm_delete_unavailable_attachments);
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.attention)
                .setMessage(message)
                .setPositiveButton(R.string.dynamicforms_attachment_confirm_keep, (dialog, which) -> handleRemoveUnAvailableAttachmentsResult(false))
                .setNegativeButton(R.string.dynamicforms_attachment_confirm_remove, (dialog, which) -> handleRemoveUnAvailableAttachmentsResult(true))
                .setNeutralButton(R.string.cancel, (dialog, which) -> handleCancelDialog())
                .show();
    }

    private void handleRemoveUnAvailableAttachmentsResult(boolean delete) {
        if(delete) {
            viewModel.cleanUpUnavailablePhotos();
        }

        validateFormForSave();
    }

    private void StartSaveTask() {
        if (viewModel == null) return;

        // The validation result is not checked here, so save-and-close starts the save task
        // whether or not the fields pass.
        viewModel.ValidateForm();
        new SaveFormTask(this, false).execute();
    }

    private void StartSaveDraftTask() {
        SaveFormTask task = new SaveFormTask(this, false);
        // A draft save keeps the activity open, while save-and-close leaves CloseAfterSave
        // unchanged.
        task.CloseAfterSave = false;
        task.execute();
    }

    /**
     * The resource found by automatic matching is recorded as the linked item before sending.
     */
    public void setMatchingProXAppointmentResource(AppointmentResource resource) {
        // need to check for any selected or found recorded link
        setRecordedMatch(resource);

        startSaveAndSend();
    }

    /**
     * A null option still continues to the send, just without changing the linked recorded item.
     */
    public void handleChosenRegistrationResource(ResourceOptionViewModel resourceOption) {
        if(resourceOption != null) {
            setRecordedMatch(resourceOption.Resource);
        }

        startSaveAndSend();
    }

    /**
     * Nothing changes when the resource has no recorded item; otherwise any existing
     * LinkedRecorded is overwritten.
     */
    private void setRecordedMatch(AppointmentResource resource) {
        if(resource != null && resource.getRecorded() != null) {
            FormRecordedLinkViewModel vm = new FormRecordedLinkViewModel();
            vm.RecordedId2 = resource.getRecorded().getRecorded_id();
            vm.InternalRecordedId = resource.getRecorded().getInternalitem_id();

            if(viewModel != null && viewModel.AppointmentData != null) {
                viewModel.AppointmentData.LinkedRecorded = vm;
            }
        }
    }

    /**
     * Builds "_" + contract id + "_" + appointment id, preferring AppointmentId2 over
     * AppointmentId. Examples: contract 12 with AppointmentId2 345 gives "_12_345"; no contract
     * and no appointment ids gives "_0_".
     */
    public String GetTempFormPostFix() {
        Integer id = GetEmployeeContractId();
        String idString = "_" + (id != null ? Integer.toString(id) : "0") ;

        // add Appointment id
        if(viewModel != null && viewModel.AppointmentData != null && viewModel.AppointmentData.Appointment != null
                && viewModel.AppointmentData.Appointment.AppointmentId2 != null) {

            idString += "_" + viewModel.AppointmentData.Appointment.AppointmentId2.toString();
        }
        else if(viewModel != null && viewModel.AppointmentData != null && viewModel.AppointmentData.Appointment != null
                && viewModel.AppointmentData.Appointment.AppointmentId != null) {

            idString += "_" + viewModel.AppointmentData.Appointment.AppointmentId.toString();
        }
        else
        {
            idString += "_";
        }

        return idString;
    }

    /**
     * Uses the same postfix as SaveAsWorkingDocumentAndClose, so it can find a working copy saved
     * there.
     */
    public boolean AppointmentHasTempFile() {
        String postFix = GetTempFormPostFix();

        return FormFileUtils.HasTempFile(formId, postFix);
    }

    @Nullable
    private static Integer GetEmployeeContractId() {
        Global g = Global.getGlobalApplicationContext();
        if (g != null && g.getEmployeeContractID() != null) return g.getEmployeeContractID();
        return null;
    }

    /**
     * Each key is optional; a missing key leaves its field at the default. UUID.fromString throws
     * when an id string is malformed.
     */
    private boolean ReadBundle() {

        Bundle extras  = getIntent().getExtras();
        if(extras == null) return false;

        if(extras.containsKey("formId")) {
            formId = UUID.fromString(extras.getString("formId"));
        }

        if(extras.containsKey("internalFormId")) {
            internalFormId = UUID.fromString(extras.getString("internalFormId"));
        }

        if(extras.containsKey("formName")) {
            String formName = extras.getString("formName");
            fileNameView.setText(formName);
            viewModel.FormName = formName;
        }

        if(extras.containsKey("readonly")) {
            isReadOnly = extras.getBoolean("readonly");
        }

        if(extras.containsKey("internalAppointmentId")) {
            internalAppointmentId = extras.getLong("internalAppointmentId");
        }

        if(extras.containsKey("date")) {
            try {
                // If the value cannot be cast to Date, today is used instead; a missing "date" key
                // leaves currentDate null.
                currentDate = (Date) extras.getSerializable("date");
            }
            catch (Exception e)
            {
                currentDate = DateTime.Today();
            }
        }

        return true;
    }

    private void InitializeRefresher() {
        final SwipeRefreshLayout pullRefreshLayout = findViewById(R.id.refreshLayoutPuller);
        if (pullRefreshLayout == null) return;

        pullRefreshLayout.setColorSchemeResources(R.color.focus_yellow, R.color.content_medium_blue, R.color.attention_orange);

        pullRefreshLayout.setOnRefreshListener(() -> handleRefreshCalled(pullRefreshLayout));

        // enable depending on mode
        pullRefreshLayout.setEnabled(viewModel.IsReadOnly == false);
    }

    private void handleRefreshCalled(SwipeRefreshLayout pullRefreshLayout) {
        // reset refresh animation
        pullRefreshLayout.setRefreshing(false);

        if (viewModel == null) {
            return;
        }

        // check locked
        if (viewModel.IsLockedBySignature) {
            // A form locked by a signature only shows a toast; a result view ignores the pull; any
            // other form asks before regenerating.
            showFormLocked();
        } else if (!viewModel.IsResultView) {
            // show popup to confirm regeneration of form
            requestConfirmUpdate();
        }
    }

    private void showFormLocked() {
        showToast(R.string.dynamicforms_signature_form_locked);
    }

    private void requestConfirmUpdate() {
        String message = getString(R.string.dynamicforms_update_form_confirm);
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.dynamicforms_update_form)
                .setMessage(message)
                .setPositiveButton(R.string.yes, (dialog, which) -> handleConfirmUpdate())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void handleConfirmUpdate() {
        // handle regenerating from appointment data
        new UpdateAppointmentDataTask(this, viewModel, false).execute();
    }

    private void BeginInitialize() {
        if(!isInitialized) {
            // Holding the activity through a weak reference lets it be collected if it is
            // destroyed while the task is still running.
            new InitializeFormTask(formId, internalFormId, internalAppointmentId, isReadOnly, new WeakReference<>(this)).execute();
            isInitialized = true;
        }
    }

    /**
     * A failed initialization shows an error dialog that finishes the activity after OK; a
     * successful one needs nothing more here.
     */
    public void AfterInitialize(ResultModel result) {
        if(!result.Success) {
            // error
            ShowErrorMessage(result.ErrorTitle, result.ErrorMessage, true);
        }
    }

    public void ShowErrorMessage(String title, String message, boolean finishAfterOk) {
        ShowErrorMessage(title, message,getString(R.string.ok), finishAfterOk);
    }

    private void ShowErrorMessage(String title, String message, String buttonLable, boolean finishAfterOk) {
        // Uses the support-library dialog with a single neutral button; its listener dismisses the
        // dialog and, if asked, closes the activity.
        android.support.v7.app.AlertDialog ad = new android.support.v7.app.AlertDialog.Builder(this).create();
        ad.setTitle(title);
        ad.setMessage(message);

        ad.setButton(AlertDialog.BUTTON_NEUTRAL, buttonLable, (dialog, which) -> {
            dialog.dismiss();
            if(finishAfterOk) {
                finish();
            }
        });
        ad.show();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again, so any other broadcast that reaches this receiver is
            // ignored.
            if(intent != null && !StringUtils.IsNullOrWhiteSpace(intent.getAction())
                    && intent.getAction().equals("mch.careware.android.Broadcast.AttachmentSync:AttachmentsUpdated"))  {
                UpdateAttachments();
            }
        }
    };

    private void UpdateAttachments() {
        // Reloads the appointment's attachments in the background; the results reach the form
        // through UpdateAttachmentStatuses.
        new UpdateAttachmentsTask(this, internalAppointmentId).execute();
    }

    public void UpdateAttachmentStatuses(List<Attachment> attachments) {
        if(viewModel != null) {
            // Attachment statuses are dropped once CleanUp has cleared the view model.
            viewModel.UpdateAttachments(attachments);
        }
    }

    @Override
    public void onBackPressed() {
        // A second back press while one is still being handled is ignored until a dialog is
        // cancelled or the activity finishes.
        if(!backInProgress) {
            backInProgress = true;
            handleBackPressed();
        }
    }

    private void handleBackPressed() {
        // check for changes
        if(!isReadOnly && viewModel != null && (viewModel.HasChanges || viewModel.hasAddedPhotos())) {
            handleBackPressedRequestSaveChanged();
        }
        else {
            CleanupAndFinish();
            // Reset after CleanupAndFinish for the path that closes without any dialog.
            backInProgress = false;
        }
    }

    /**
     * Yes saves a working copy and closes, No goes on to the added-photo question, and Cancel or
     * dismissing the dialog resets backInProgress.
     */
    private void handleBackPressedRequestSaveChanged() {
        String message = getString(R.string.dynamicforms_close_without_save);
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.dynamicforms_close_without_save_header)
                .setMessage(message)
                .setPositiveButton(R.string.yes, (dialog, which) -> SaveAsWorkingDocumentAndClose())
                .setNegativeButton(R.string.no, (dialog, which) -> handleNotSavingChanges())
                .setNeutralButton(R.string.cancel, (dialog, which) -> handleCancelDialog())
                .setOnCancelListener(dialog -> handleCancelDialog())
                .show();
    }

    private void handleCancelDialog() {
        backInProgress = false;
    }

    private void handleNotSavingChanges() {
        // check if there are any added photos that must be removed
        if(viewModel.hasAddedPhotos()) {
            handleBackPressedRequestDeleteAddedPhotos();
        }
        else {
            CleanupAndFinish();
        }
    }

    /**
     * Keep closes and leaves the added photos stored; Remove starts their deletion; Cancel or
     * dismissing resets backInProgress.
     */
    private void handleBackPressedRequestDeleteAddedPhotos() {
        String message = getString(R.string.dynamicforms_attachment_confirm_delete_added_attachments);
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.attention)
                .setMessage(message)
                .setPositiveButton(R.string.dynamicforms_attachment_confirm_keep, (dialog, which) -> CleanupAndFinish())
                .setNegativeButton(R.string.dynamicforms_attachment_confirm_remove, (dialog, which) -> handleBackPressedDeleteAddedPhotos())
                .setNeutralButton(R.string.cancel, (dialog, which) -> handleCancelDialog())
                .setOnCancelListener(dialog -> handleCancelDialog())
                .show();
    }

    private void handleBackPressedDeleteAddedPhotos() {
        List<AttachmentViewModel> items = viewModel.getAddedPhotos();
        if(items != null && items.size() > 0) {
            // Deletion runs in a background task given this activity; this method does not finish
            // the activity on that branch.
            new CleanUpAddedAttachmentsTask(this, items).execute();
        }
        else
        {
            // should not occur, continue cleanup
            CleanupAndFinish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are routed by request code; codes not listed here go to the base activity.
        if (requestCode == ACTION_PICK_RESOURCE) {
            if (resultCode == Activity.RESULT_OK) {
                HandleResourcePicked(data);
            }
        }
        else if (requestCode == FormViewModel.ACTION_PICKOPTION) {
            // option picked
            if (resultCode == Activity.RESULT_OK) {
                HandleOptionPicked(data);
            }

        }
        else if (requestCode == FormViewModel.ACTION_SCANBARCODE) {
            // barcode scanned
            if (resultCode == Activity.RESULT_OK) {
                HandleBarcodeScanned(data);
            }
        }
        else if (requestCode == FormViewModel.ACTION_SETSIGNATURE) {
            // signature set
            if (resultCode == Activity.RESULT_OK) {
                HandleSetSignature(data);
            }
        }
        else if (requestCode == FormViewModel.ACTION_PICKPHOTO) {
            //resultCode == RESULT_OK will be handled in method
            HandlePickMediaFile(resultCode, data);
        }
        else if (requestCode == FormViewModel.ACTION_TAKEPHOTO) {
            //resultCode == RESULT_OK will be handled in method
            HandleTakenPhoto(resultCode, data);
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void HandleResourcePicked(Intent data) {
        Bundle extras = data.getExtras();
        if(extras == null) return;
        if( extras.containsKey(FormResourcePickerActivity.KEY_VALUE)) {

            int appointmentResourceId = extras.getInt(FormResourcePickerActivity.KEY_VALUE);
            ResourceOptionViewModel selectedValue = null;
            // The picker returns only an appointment-resource id, so the matching option is found
            // by a linear search of the static list; if nothing matches, the chain stops here.
            for(ResourceOptionViewModel option : FormResourcePickerActivity.Options)
            {
                if(option.Resource != null && option.Resource.getAppointmentresource_id() == appointmentResourceId) {
                    selectedValue = option;
                    break;
                }
            }

            if(selectedValue != null) {
                handleChosenRegistrationResource(selectedValue);
            }
        }
    }

    private void HandleOptionPicked(Intent data) {
        Bundle extras = data.getExtras();
        if(extras == null) return;

        // Both values may be null when the picker did not set them; the view model receives them
        // as they are.
        String scopeId = extras.getString("scope");
        String pickedValue = extras.getString("current_value");

        if(viewModel != null) {
            viewModel.HandleOptionSelected(scopeId, pickedValue);
        }
    }

    private void HandleBarcodeScanned(Intent data) {
        Bundle extras = data.getExtras();
        if(extras == null) return;

        String scopeId = extras.getString("scope");
        String barcodeJson = extras.getString("barcode_json");

        try {
            // Malformed or empty JSON is caught and logged, and the form is left unchanged.
            BarcodeContentModel bcModel = GsonUtils.BuildGson().fromJson(barcodeJson, BarcodeContentModel.class);
            if(bcModel != null && viewModel != null) {
                viewModel.HandleBarcodeScanned(scopeId, bcModel);
            }
        }
        catch (Exception ex)
        {
            LogUtils.LogError("[FormsView][HandleBarcodeScanned] Could not deserialize BarcodeContentModel from: " + barcodeJson, ex);
        }
    }

    private void HandleSetSignature(Intent data) {
        Bundle extras = data.getExtras();
        if(extras == null) return;

        // Both the signature and scope keys are required; a result missing either one is ignored.
        if(extras.containsKey("signature") && extras.containsKey("scope")) {
            String signatureId = extras.getString("signature");
            String scopeId = extras.getString("scope");

            if(viewModel != null) {
                viewModel.HandleSignatureSet(scopeId, signatureId);
            }
        }
    }

    private void SaveAsWorkingDocumentAndClose() {
        UUID id = UUID.randomUUID();
        // Uses the form model's own id when it has one, so repeated saves reuse the same working
        // copy; otherwise the random id is used.
        if(viewModel.FormModel != null && viewModel.FormModel.getId() != null) {
            id = viewModel.FormModel.getId();
        }

        // A blank password stops the save, resets backInProgress so back can be pressed again, and
        // leaves the activity open.
        String pass = EncryptionHelper.EnsureEncryption();
        if (StringUtils.IsNullOrWhiteSpace(pass)) {
            backInProgress = false;
            return;
        }

        // The serialized form is stored encrypted under the id and the same postfix that
        // AppointmentHasTempFile looks for.
        FormsFileManager.SaveWorkingFormContent(id, viewModel.SerializeForm(), GetTempFormPostFix(), pass);
        CleanupAndFinish();
    }

    @Override
    public void onAddPhotoRequested(boolean fromCamera, long internalRecordedId, Integer recordedId) {
        // Stored before starting the picker or camera so the result handlers can attach the photo
        // to this recorded item.
        currentInternalRecordedId = internalRecordedId;
        currentRecordedId = recordedId;

        if(fromCamera) {
            TakePhoto();
        } else {
            PickPhoto();
        }
    }

    private void HandlePickMediaFile(int resultCode, Intent data) {
        // Every picked file gets a fresh random id.
        UUID id = UUID.randomUUID();
        AttachmentAddResult info = AttachmentAddUtils.HandlePickMediaFileRecorded(this,
                resultCode, data, currentInternalRecordedId, currentRecordedId, null, id);

        addSelectedOrTakenPhotoToForm(info);
    }

    private void HandleTakenPhoto(int resultCode, Intent data) {

        // When no temp file exists, the camera result is dropped without adding anything.
        if (tempPhotoFile != null && tempPhotoFile.exists()) {
            UUID id = UUID.randomUUID();
            AttachmentAddResult info = AttachmentAddUtils.HandleTakenPictureRecorded(this,
                    resultCode, tempPhotoFile.getAbsolutePath(), data, currentInternalRecordedId, currentRecordedId, id);

            addSelectedOrTakenPhotoToForm(info);
        }
    }

    private void addSelectedOrTakenPhotoToForm(AttachmentAddResult info) {
        // Nothing is added unless the add succeeded and produced an attachment id, or after
        // cleanup.
        if (!info.Succeeded || info.AttachmentId == null) return;

        if(viewModel == null) return;

        AttachmentViewModel attachmentViewModel = new AttachmentViewModel();
        attachmentViewModel.IsDownloaded = true;
        // Marked as processing until the attachment sync reports back; that report arrives through
        // the broadcast receiver and UpdateAttachments.
        attachmentViewModel.IsProcessing = true; // wait until attachmentsyncservice informs us of the attachmentid
        attachmentViewModel.IsAvailable = true;
        attachmentViewModel.FileName = info.FileName;
        attachmentViewModel.Size = info.FileSize;
        attachmentViewModel.AttachmentId = info.AttachmentId;
        attachmentViewModel.MobileAttachmentId = info.InternalAttachmentId;
        attachmentViewModel.InternalId = info.InternalItemId;

        viewModel.addPhoto(attachmentViewModel);
    }

    private void PickPhoto() {
        // Returns early when HasAccessIfNotRequestAccess reports that access is missing.
        if (!HasAccessIfNotRequestAccess(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PICK_PHOTO, getString(R.string.permission_photo)))
            return;

        // From Android 6 storage access is a runtime permission and is checked again; older
        // versions grant it at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                RequestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            } else {
                Intent pickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // The timeout is extended before leaving for the gallery app.
                AppSwitchProtectionUtils.ExtendTimeOut();
                startActivityForResult(pickIntent, FormViewModel.ACTION_PICKPHOTO);
            }
        } else {
            Intent pickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            AppSwitchProtectionUtils.ExtendTimeOut();
            startActivityForResult(pickIntent, FormViewModel.ACTION_PICKPHOTO);
        }
    }

    private void TakePhoto() {
        if (!HasAccessIfNotRequestAccess(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_TAKE_PHOTO, getString(R.string.permission_photo_take)))
            return;

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        try {
            // createImageFile can throw IOException, which is caught below, or return null, in
            // which case no camera is started.
            tempPhotoFile = AttachmentAddUtils.createImageFile();
            if (tempPhotoFile == null) return;

            // use a content uri for sdk 24+
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                Uri photoURI = FileProvider.getUriForFile(this, "mch.careware.android.provider", tempPhotoFile);
                // setFlags replaces any existing flags and addFlags adds the write grant, so the
                // camera app can both read and write the URI.
                takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            } else {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempPhotoFile));
            }

            AppSwitchProtectionUtils.ExtendTimeOut();
            startActivityForResult(takePictureIntent, FormViewModel.ACTION_TAKEPHOTO);
        } catch (IOException ex) {
            LogUtils.LogError("[FormsView][TakePhoto] Error creating photo file: ", ex);
        }
    }

    @Override
    public void onStopRegistrationRequested() {
        requestStopRegistration();
    }

    private void requestStopRegistration() {
        String message = getString(R.string.dynamicforms_stop_registration_confirmation);
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.dynamicforms_stop_registration_title)
                .setMessage(message)
                .setPositiveButton(R.string.yes, (dialog, which) -> handleStopRegistration())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void handleStopRegistration() {
        // get employee contract id
        Integer contractId = GetEmployeeContractId();
        // Without an employee contract id the stop request is ignored.
        if (contractId == null) return;

        // currentDate may still be null when the intent had no "date" extra.
        new StopRegistrationTask(this, viewModel, contractId, internalAppointmentId, currentDate).execute();
    }

    public void handleAfterStopRegistration() {
        // registration changed, refresh the loaded appointment data
        registrationChanged = true;

        new UpdateAppointmentDataTask(this, viewModel, true).execute();
    }

    public void CleanupAndFinish() {
        CleanUp();

        // The caller only gets RESULT_OK with the "registrationChanged" extra after a stop
        // registration; otherwise no result is set here.
        if(registrationChanged) {
            Intent intent=new Intent();
            intent.putExtra("registrationChanged", true);
            setResult(Activity.RESULT_OK, intent);
        }

        finish();
    }

    /**
     * Can run twice, from CleanupAndFinish and again from onDestroy; the registration flag and the
     * null check on viewModel make the second call do nothing.
     */
    private void CleanUp() {
        UnRegisterListeners();

        menuButton = null;
        if(viewModel != null) {
            viewModel.Dispose();
            viewModel = null;
        }
    }

    @Override
    protected void onDestroy()
    {
        // Covers a system-driven destroy where CleanupAndFinish never ran.
        CleanUp();
        super.onDestroy();
    }

 }
