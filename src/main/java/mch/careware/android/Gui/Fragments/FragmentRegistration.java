/*
 * Shows the recorded times, remark and attachments of one appointment or registration, and starts
 * the screens that add attachments to it. onCreate reads the item's kind and internal id from the
 * arguments. Each onResume reloads the item through the adapters and redraws it. Menu items, and
 * permission grants broadcast back by the host, start a camera, picker, signature or scanner
 * screen. Every handled result also reloads the item, so a new attachment shows at once. Photo,
 * media and file results are stored against the registration that GetRecorded picks.
 */
package mch.careware.android.Gui.Fragments;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import mch.careware.android.Adapter.AppointmentAdapter;
import mch.careware.android.Adapter.AttachmentAdapter;
import mch.careware.android.Adapter.RecordedAdapter;
import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.AppointmentResource;
import mch.careware.android.Classes.Attachment;
import mch.careware.android.Classes.Recorded;
import mch.careware.android.Global;
import mch.careware.android.Gui.frmAppointmentInfo;
import mch.careware.android.Gui.frmFilePicker;
import mch.careware.android.Gui.frmScannedBarcodeTypes;
import mch.careware.android.Gui.frmSignature;
import mch.careware.android.R;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.AttachmentUtils;
import mch.careware.android.Utils.Attachments.AttachmentAddResult;
import mch.careware.android.Utils.Attachments.AttachmentAddUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.StringUtils;

/**
 * The registration tab of frmAppointmentInfo: the recorded times and remark of an appointment or
 * registration and the attachments of the registration. It carries out the registration menu of
 * the host (signature, photo, video, received file, barcode scan); what is added is attached to
 * the registration and queued for upload.
 */
public class FragmentRegistration extends Fragment {

	/**
	 * Activity request codes, told apart in onActivityResult.
	 */
	private static final int ACTIVITY_SIGNATURE = 101;
	private static final int ACTIVITY_TAKE_PHOTO = 102;
	private static final int ACTIVITY_PICK_MEDIA = 103;
	private static final int ACTIVITY_PICK_FILE = 104;
	private static final int ACTIVITY_SCAN_BARCODE = 105;

	/**
	 * Permission request codes, handed to the host's permission check and sent back in the
	 * broadcast's "requestCode" extra, where permissionReceiver maps each one to the action to
	 * retry.
	 */
	private static final int REQUEST_PHOTO = 201;
	private static final int REQUEST_PICK_PHOTO = 202;
	private static final int REQUEST_VIDEO = 203;
	private static final int REQUEST_PICK_VIDEO = 204;

	/**
	 * frmAppointmentInfo announces a granted permission with this action when no other is given.
	 */
	private static final String PERMISSION_GRANTED_ACTION = "mch.careware.android.REQUESTPERMISSION";

	/**
	 * Set only in onCreate from the arguments; without arguments they stay false and 0.
	 */
	private boolean isAppointment;
	private long internalItemID;
	/**
	 * LoadRegistration fills only one of these, chosen by isAppointment, so the other stays null.
	 */
	private Appointment app;
	private Recorded rec;
	/**
	 * The file the camera writes into, kept from TakePhoto until the ACTIVITY_TAKE_PHOTO result is
	 * handled.
	 */
	private String currentPhotoPath;
	/**
	 * Keeps registering and unregistering paired across repeated resume and pause calls.
	 */
	private boolean receiverRegistered;

	/**
	 * Runs the action that was waiting for the permission once it is granted.
	 */
	private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the extra reads as 0, which matches no case, so nothing runs.
			switch (intent.getIntExtra("requestCode", 0)) {
				case REQUEST_PHOTO:
					TakePhoto();
					break;
				case REQUEST_PICK_PHOTO:
					PickMedia("image/*", REQUEST_PICK_PHOTO);
					break;
				case REQUEST_VIDEO:
					RecordVideo();
					break;
				case REQUEST_PICK_VIDEO:
					PickMedia("video/*", REQUEST_PICK_VIDEO);
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			isAppointment = args.getBoolean("isAppointment");
			internalItemID = args.getLong("internalitem_id");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container no view is made; LoadRegistration then returns early because getView
		// is null.
		if (container == null)
			return null;
		return inflater.inflate(R.layout.appointmentinfo_tab_registration, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered only while resumed, so a grant is acted on only while this
		// fragment is in the foreground.
		if (!receiverRegistered) {
			getActivity().registerReceiver(permissionReceiver, new IntentFilter(PERMISSION_GRANTED_ACTION));
			receiverRegistered = true;
		}
		LoadRegistration();
	}

	@Override
	public void onPause() {
		if (receiverRegistered) {
			getActivity().unregisterReceiver(permissionReceiver);
			receiverRegistered = false;
		}
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LocaleUtils.updateLocale(this.getContext());
	}

	@Override
	public void onAttach(Context context) {
		// The fragment is attached with the context LocaleUtils.updateLocale returns, not the one
		// passed in.
		super.onAttach(LocaleUtils.updateLocale(context));
	}

	//region Registration

	/**
	 * An appointment (isAppointment) is read with its resources, anything else as a registration.
	 */
	private void LoadRegistration() {
		// This runs from onResume and after results; before the view exists or once detached there
		// is nothing to fill.
		if (getView() == null || getContext() == null)
			return;

		// The item is read again on each call, so changes stored by the other screens show up.
		if (isAppointment)
			app = AppointmentAdapter.getAppointment(getContext(), internalItemID);
		else
			rec = RecordedAdapter.getRecorded(getContext(), internalItemID);

		// The registration's own times: an appointment's recorded end is its start while it runs.
		Recorded recorded = GetRecorded();
		// With no registration, both times show "--:--" and the remark shows "-".
		Date start = recorded != null ? recorded.getRecorded_start() : null;
		Date end = recorded != null ? recorded.getRecorded_end() : null;
		String remark = recorded != null ? recorded.getRecorded_remark() : null;

		((TextView) getView().findViewById(R.id.registrationStart)).setText(FormatTime(start));
		((TextView) getView().findViewById(R.id.registrationEnd)).setText(FormatTime(end));
		((TextView) getView().findViewById(R.id.registrationRemark)).setText(StringUtils.IsNullOrWhiteSpace(remark) ? "-" : remark);

		ShowAttachments();
	}

	/**
	 * A missing time (null or MinDate) shows as "--:--".
	 */
	private String FormatTime(Date date) {
		// For example, null gives "--:--"; a real date gives the short date and the time, joined
		// by one space.
		if (DateTime.IsNullOrMin(date))
			return "--:--";
		return DateTime.FormatDateTimeShort(date) + " " + DateTime.FormatTime(date);
	}

	/**
	 * Attachments go on the registration: for an appointment that of its first recorded resource.
	 */
	private Recorded GetRecorded() {
		// Resources without a registration are skipped. An appointment whose resources all lack
		// one yields null. Without an appointment or its resource list, rec is returned, which is
		// null in appointment mode.
		if (app != null && app.getAppointmentResources() != null) {
			for (AppointmentResource resource : app.getAppointmentResources()) {
				if (resource.getRecorded() != null)
					return resource.getRecorded();
			}
			return null;
		}
		return rec;
	}

	private void ShowAttachments() {
		// Appointments and registrations are looked up through different adapter methods, both
		// keyed by the internal item id. With neither loaded the list stays null and the
		// placeholder shows.
		List<Attachment> attachments = null;
		if (app != null)
			attachments = AttachmentAdapter.GetRecordedAttachments(getActivity(), app.getInternalitem_id());
		else if (rec != null)
			attachments = AttachmentAdapter.GetRecordedRecordedAttachments(getActivity(), rec.getInternalitem_id());

		LinearLayout holder = (LinearLayout) getView().findViewById(R.id.registrationAttachmentHolder);
		// The holder is cleared first, so a reload doesn't add the rows twice.
		holder.removeAllViews();
		boolean hasAttachments = attachments != null && attachments.size() > 0;
		if (hasAttachments) {
			for (int i = 0; i < attachments.size(); i++)
				holder.addView(attachments.get(i).getView(getActivity(), i));
		}
		// The "no attachments" text is shown exactly when the holder stays empty.
		getView().findViewById(R.id.registrationNoAttachments).setVisibility(hasAttachments ? View.GONE : View.VISIBLE);
	}

	//endregion

	//region Menu

	/**
	 * The host passes every menu item to all its fragments; items of other tabs are ignored.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// While this tab is hidden, every item is left unhandled.
		if (isHidden())
			return false;

		switch (item.getItemId()) {
			case frmAppointmentInfo.MENU_ADD_SIGNATURE:
				AddSignature();
				return true;
			case frmAppointmentInfo.MENU_ADD_CAMERA:
				TakePhoto();
				return true;
			case frmAppointmentInfo.MENU_ADD_PHOTO:
				PickMedia("image/*", REQUEST_PICK_PHOTO);
				return true;
			case frmAppointmentInfo.MENU_RECORD_VIDEO:
				RecordVideo();
				return true;
			case frmAppointmentInfo.MENU_ADD_VIDEO:
				PickMedia("video/*", REQUEST_PICK_VIDEO);
				return true;
			case frmAppointmentInfo.MENU_PICK_FILE:
				// The file picker needs no permission here; its result carries the chosen path in
				// the "fileLocation" extra.
				startActivityForResult(new Intent(getActivity(), frmFilePicker.class), ACTIVITY_PICK_FILE);
				return true;
			case frmAppointmentInfo.MENU_SCAN_BARCODE:
				ScanBarcode();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void AddSignature() {
		Intent intent = new Intent(getActivity(), frmSignature.class);
		// The signature screen gets the item's own internal id; on return only a reload follows.
		intent.putExtra("internalItemID", internalItemID);
		startActivityForResult(intent, ACTIVITY_SIGNATURE);
	}

	private void ScanBarcode() {
		// Without a registration there is nothing to tie scanned codes to, so the menu item does
		// nothing.
		Recorded recorded = GetRecorded();
		if (recorded == null)
			return;

		Intent intent = new Intent(getActivity(), frmScannedBarcodeTypes.class);
		// This needs the application's employee and current contract to be set; the chain of calls
		// has no null checks.
		intent.putExtra("employeecontract_id", ((Global) getActivity().getApplicationContext()).getEmployee().getCurrentContract().getID());
		intent.putExtra("internalrecorded_id", recorded.getInternalitem_id());
		intent.putExtra("recorded_id", recorded.getRecorded_id());
		intent.putExtra("internalItemId", internalItemID);
		startActivityForResult(intent, ACTIVITY_SCAN_BARCODE);
	}

	private boolean HasAccess(String[] permissions, int requestCode, int messageResource) {
		// The host must be frmAppointmentInfo. A false result means access was requested instead,
		// and the action is retried from permissionReceiver once the grant is broadcast.
		return ((frmAppointmentInfo) getActivity()).HasAccessIfNotRequestAccess(permissions, requestCode, getString(messageResource));
	}

	private void TakePhoto() {
		// If either permission is missing, a request is made under REQUEST_PHOTO and this method
		// runs again from the broadcast.
		if (!HasAccess(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PHOTO, R.string.permission_photo_take))
			return;

		// Without a temp file for the camera to write into, no camera is started.
		try {
			File photoFile = AttachmentAddUtils.createImageFile();
			currentPhotoPath = photoFile.getAbsolutePath();

			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
				Uri photoURI = FileProvider.getUriForFile(getContext(), "mch.careware.android.provider", photoFile);
				cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
			} else {
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
			}
			// Each switch to another app in this class is preceded by this call.
			AppSwitchProtectionUtils.ExtendTimeOut();
			startActivityForResult(cameraIntent, ACTIVITY_TAKE_PHOTO);
		} catch (IOException e) {
			Toast.makeText(getActivity(), R.string.attachment_save_error, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The camera app returns the recorded video in the result, like a picked one.
	 */
	private void RecordVideo() {
		if (!HasAccess(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_VIDEO, R.string.permission_video_record))
			return;

		AppSwitchProtectionUtils.ExtendTimeOut();
		// Recorded videos come back under ACTIVITY_PICK_MEDIA, so they are stored by the same
		// handler as picked media.
		startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), ACTIVITY_PICK_MEDIA);
	}

	private void PickMedia(String type, int requestCode) {
		// Photo and video picks differ only in mime type, message and request code. Any code other
		// than REQUEST_PICK_PHOTO gets the video message.
		int message = requestCode == REQUEST_PICK_PHOTO ? R.string.permission_photo : R.string.permission_video;
		if (!HasAccess(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode, message))
			return;

		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType(type);
		AppSwitchProtectionUtils.ExtendTimeOut();
		startActivityForResult(intent, ACTIVITY_PICK_MEDIA);
	}

	//endregion

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The target registration is resolved from the freshly loaded app or rec. Without one, the
		// ids passed on become null and 0.
		Recorded recorded = GetRecorded();
		Integer recordedId = recorded != null ? recorded.getRecorded_id() : null;
		long internalRecordedId = recorded != null ? recorded.getInternalitem_id() : 0;

		switch (requestCode) {
			case ACTIVITY_TAKE_PHOTO:
				// The handlers get the result code even when the screen was cancelled;
				// ReportStored then shows nothing.
				ReportStored(resultCode, AttachmentAddUtils.HandleTakenPictureRecorded(getActivity(), resultCode, currentPhotoPath, data, internalRecordedId, recordedId, null));
				break;
			case ACTIVITY_PICK_MEDIA:
				ReportStored(resultCode, AttachmentAddUtils.HandlePickMediaFileRecorded(getActivity(), resultCode, data, internalRecordedId, recordedId, null, null));
				break;
			case ACTIVITY_PICK_FILE:
				HandleReceivedFile(resultCode, data, internalRecordedId, recordedId);
				break;
			case ACTIVITY_SIGNATURE:
			// These screens store their own data, so only the reload below is needed.
			case ACTIVITY_SCAN_BARCODE:
				break;
			default:
				// Unknown codes go to the base class and return before the reload.
				super.onActivityResult(requestCode, resultCode, data);
				return;
		}
		// The reload makes a newly stored attachment appear in the list.
		LoadRegistration();
	}

	/**
	 * A cancelled camera or picker reports nothing.
	 */
	private void ReportStored(int resultCode, AttachmentAddResult result) {
		if (resultCode != Activity.RESULT_OK)
			return;
		Toast.makeText(getActivity(), result.Succeeded ? R.string.attachment_save_successfull : R.string.attachment_save_error, Toast.LENGTH_LONG).show();
	}

	private void HandleReceivedFile(int resultCode, Intent data, long internalRecordedId, Integer recordedId) {
		// A missing path bundle ends silently, like a cancel.
		if (resultCode != Activity.RESULT_OK || data == null || data.getExtras() == null)
			return;

		boolean saved = false;
		String fileLocation = data.getExtras().getString("fileLocation");
		// A blank path, or a file that no longer exists, skips storing and shows the error toast.
		// A null recorded id is stored as 0.
		if (!StringUtils.IsNullOrWhiteSpace(fileLocation) && new File(fileLocation).exists())
			saved = AttachmentUtils.StoreFile(new File(fileLocation), internalRecordedId, recordedId != null ? recordedId : 0);

		Toast.makeText(getActivity(), saved ? R.string.attachment_save_successfull : R.string.attachment_save_error, Toast.LENGTH_LONG).show();
	}
}
