package mch.careware.android.Gui;

import HelpLine.Application.Helpers.FormsInFlowHelper;
import HelpLine.Application.Utils.NavigationUtils;
import HelpLine.Forms.ViewModels.FormInFlowViewModel;
import android.Manifest;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.PopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import mch.careware.android.Adapter.AppointmentAdapter;
import mch.careware.android.Adapter.AttachmentAdapter;
import mch.careware.android.Adapter.ChartStatusAdapter;
import mch.careware.android.Adapter.PdfForms.PdfAttachmentAdapter;
import mch.careware.android.Adapter.RecordedAdapter;
import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.AppointmentResource;
import mch.careware.android.Classes.Attachment;
import mch.careware.android.Classes.DayItem;
import mch.careware.android.Classes.GeoCoordinates;
import mch.careware.android.Classes.Recorded;
import mch.careware.android.Data.AutomaticDownloader;
import mch.careware.android.Global;
import mch.careware.android.Gui.Forms.FormsView;
import mch.careware.android.R;
import mch.careware.android.Utils.AttachmentUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.MenuButtonHelper;
import mch.careware.android.Utils.PdfHelper;
import mch.careware.android.Utils.PermissionUtils;
import mch.careware.android.ViewModels.Forms.InternalFormModel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List of the day items for currentDate and employeeContractID, with context actions per item and
 * an options menu for the day.
 */
public final class frmDay extends ListActivity implements View.OnCreateContextMenuListener, Runnable {
	private int employeeContractID;
	private Date currentDate;
	private boolean fold_out;
	private boolean dayIsNotLocked;
	private boolean dayIsRecoverable;
	private boolean dayIsNotLockedCosts;
	private boolean hasRegistrationRights;
	private boolean generateKMCostRegistrationsSupported;
	private boolean hasGeneratedKMExpense;
	private boolean handinPerDayAllowed;
	private boolean planAppointmentAllowed;
	private boolean offerToaAllowedToEmployee;
	private int selectedClientId;
	private Appointment selectedAppointment;

	private List<FormInFlowViewModel> formsList;
	private Object autGenKMOptionLock = new Object();
	private boolean isAutGenKMOptionBusy, settingC01;
	private long internalItemId;
	private boolean isMenuLocked;
	private ProgressDialog pdfLoadingDialog;
	private int contextMenuType = 0;

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int itemId = item.getItemId();
		// Ids of 100 and up are form choices from the picker built in PdfStart: the id minus 100
		// indexes formsList, so id 102 opens formsList.get(2). An index past the end opens
		// nothing, but the event still counts as handled.
		if (itemId >= 100) {
			int childNr = item.getItemId() - 100;
			FormInFlowViewModel selectedForm = null;
			if (formsList != null && formsList.size() > childNr) {
				selectedForm = formsList.get(childNr);
				OpenSelectedForm(selectedAppointment, selectedClientId, selectedForm);
			}
			return true;
		}

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final Adapter adapter = this.getListAdapter();
		final DayItem dayitem = (DayItem) adapter.getItem(info.position);

		int itemID = item.getItemId();

		// Some actions are only allowed when the day(s) of the registration are not locked.
		Boolean dayIsValid = dayIsNotLocked;
		// A locked day blocks everything. Otherwise the days of the recorded start and end are
		// checked too. A start or end equal to DateTime.MinDate() counts as no time recorded.
		if (dayIsValid) {
			if (dayitem.getRecorded_start() != null && !dayitem.getRecorded_start().equals(DateTime.MinDate())) {
				if (DateTime.SameDate(currentDate, dayitem.getRecorded_start())) {
					int contactypeId = 1;
					dayIsValid = ChartStatusAdapter.dayIsNotLocked(dayitem.getRecorded_start(), employeeContractID, contactypeId, this);
				}
				// The end day is checked only when it differs from both the shown day and the
				// start day. When both checks run, the end-day result replaces the start-day
				// result.
				if (dayitem.getRecorded_end() != null && !dayitem.getRecorded_end().equals(DateTime.MinDate())) {
					if (!(DateTime.SameDate(currentDate, dayitem.getRecorded_end())) && !(DateTime.SameDate(dayitem.getRecorded_start(), dayitem.getRecorded_end()))) {
						int contactypeId = 1;
						dayIsValid = ChartStatusAdapter.dayIsNotLocked(dayitem.getRecorded_end(), employeeContractID, contactypeId, this);
					}
				}
			}
		}
		
		switch(itemID)
		{
			case 0: // appointment information
				Intent information = new Intent(frmDay.this, frmAppointmentInfo.class);
				information.putExtra("isAppointment", dayitem.IsAppointment());
				information.putExtra("internalitem_id", dayitem.getInternalItemID());
				information.putExtra("resourcetype", dayitem.getAppointmenttype_id());
				information.putExtra("type_id", dayitem.getDayitemType());
				information.putExtra("RegistrationAllowed", dayitem.IsRegistrationAllowed());
				information.putExtra("date", currentDate);
				information.putExtra("ClientName", dayitem.getRow1());
				information.putExtra("CurrentTab", "Information");
				// Every frmAppointmentInfo tab uses request code 6. Only the "CurrentTab" extra
				// differs between them.
				startActivityForResult(information, 6);
				break;
			case 1: // registration
				Intent registration = new Intent(frmDay.this, frmAppointmentInfo.class);
				registration.putExtra("isAppointment", dayitem.IsAppointment());
				registration.putExtra("internalitem_id", dayitem.getInternalItemID());
				registration.putExtra("resourcetype", dayitem.getAppointmenttype_id());
				registration.putExtra("type_id", dayitem.getDayitemType());
				registration.putExtra("RegistrationAllowed", dayitem.IsRegistrationAllowed());
				registration.putExtra("date", currentDate);
				registration.putExtra("ClientName", dayitem.getRow1());
				registration.putExtra("CurrentTab", "Registration");
				startActivityForResult(registration, 6);
				break;
			case 2: // offer toa to an employee or to the planner
				if(dayIsValid) {
					if(offerToaAllowedToEmployee) {
						Intent OfferToEmployee = new Intent(frmDay.this, frmToaOfferEmployee.class);
						OfferToEmployee.putExtra("internalItemID", dayitem.getInternalItemID());
						startActivityForResult(OfferToEmployee, 1);
					} else {
						AlertDialog.Builder toaBuilder = new AlertDialog.Builder(this);
						toaBuilder.setMessage(getString(R.string.toa_offer_planner))
						.setCancelable(true)
						.setPositiveButton(getString(R.string.yes),
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								new ASyncOfferToPlannerTask(frmDay.this, dayitem.getInternalItemID(), employeeContractID).execute();
							}
						}
								)
								.setNegativeButton(getString(R.string.no),
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
						AlertDialog toaAlert = toaBuilder.create();
						toaAlert.show();
					}
				}
				break;
			case 3: // reject toa
				// Rejecting runs whatever the lock state of the day.
				new ASyncRejectTOATask(this, dayitem.getInternalItemID(), employeeContractID).execute();
				break;
			case 4: // accept toa
				if(dayIsValid) {
					final ASyncAcceptTOATask task = new ASyncAcceptTOATask(this, dayitem.getInternalItemID(), employeeContractID);
					task.execute();
				}
				break;
			case 5: // cancel toa
				if(dayIsValid) {
					final ASyncCancelTOATask task = new ASyncCancelTOATask(this, dayitem.getInternalItemID(), employeeContractID);
					task.execute();
				}

				break;
			case 6: // status of toa
				Intent toaStatus = new Intent(frmDay.this, frmToaStatus.class);
				toaStatus.putExtra("internalItemID", dayitem.getInternalItemID());
				startActivityForResult(toaStatus, 2);
				break;
			case 8: // delete registration
				// Undefined items may be removed even when the day is locked.
				if (dayIsValid || dayitem.IsUndefined()) {
					showRemoveRegistrationDialog(dayitem);
				}
				break;
			case 9: // Navigate: Start the navigation Application
				GeoCoordinates destination = null;
				// A longitude of 0 is taken as no coordinates. Navigation then falls back to the
				// address rows.
				if (dayitem.getLongitude() != 0) {
					destination = new GeoCoordinates(dayitem.getLongitude(), dayitem.getLatitude());
				}
				NavigationUtils.NavigateTo(frmDay.this, destination, dayitem.getRow2(), dayitem.getRow3());
				break;
			case 10: // personal info
				Intent appointmentInfo = new Intent(frmDay.this, frmAppointmentInfo.class);
				appointmentInfo.putExtra("isAppointment", dayitem.IsAppointment());
				appointmentInfo.putExtra("internalitem_id", dayitem.getInternalItemID());
				appointmentInfo.putExtra("resourcetype", dayitem.getAppointmenttype_id());
				appointmentInfo.putExtra("type_id", dayitem.getDayitemType());
				appointmentInfo.putExtra("RegistrationAllowed", dayitem.IsRegistrationAllowed());
				appointmentInfo.putExtra("date", currentDate);
				appointmentInfo.putExtra("ClientName", dayitem.getRow1());
				appointmentInfo.putExtra("CurrentTab", "PersonalInfo");
				startActivityForResult(appointmentInfo, 6);
				break;
			case 11: // notes
				Intent registerAppointment = new Intent(frmDay.this, frmAppointmentInfo.class);
				registerAppointment.putExtra("isAppointment", dayitem.IsAppointment());
				registerAppointment.putExtra("internalitem_id", dayitem.getInternalItemID());
				registerAppointment.putExtra("resourcetype", dayitem.getAppointmenttype_id());
				registerAppointment.putExtra("type_id", dayitem.getDayitemType());
				registerAppointment.putExtra("RegistrationAllowed", dayitem.IsRegistrationAllowed());
				registerAppointment.putExtra("date", currentDate);	
				registerAppointment.putExtra("ClientName", dayitem.getRow1());
				registerAppointment.putExtra("CurrentTab", "Notes");
				startActivityForResult(registerAppointment, 6);

				break;
			case 12: // careInfo
				Intent careInfo = new Intent(frmDay.this, frmAppointmentInfo.class);
				careInfo.putExtra("isAppointment", dayitem.IsAppointment());
				careInfo.putExtra("internalitem_id", dayitem.getInternalItemID());
				careInfo.putExtra("resourcetype", dayitem.getAppointmenttype_id());
				careInfo.putExtra("type_id", dayitem.getDayitemType());
				careInfo.putExtra("RegistrationAllowed", dayitem.IsRegistrationAllowed());
				careInfo.putExtra("date", currentDate);
				careInfo.putExtra("ClientName", dayitem.getRow1());
				careInfo.putExtra("CurrentTab", "CareInfo");
				startActivityForResult(careInfo, 6);
				break;
			case 13: //Create a new activity registration
				Intent RegUndefined = new Intent(frmDay.this, frmDayAdd.class);
				RegUndefined.putExtra("internalItemID", dayitem.getInternalItemID());
				RegUndefined.putExtra("isUndefined", 1);
				startActivity(RegUndefined);
				break;
			case 14: // Create new registration linked to this one
				Intent CreateLinkedReg = new Intent(frmDay.this, frmDayAdd.class);
				CreateLinkedReg.putExtra("isReg", 0);
				CreateLinkedReg.putExtra("current_date", currentDate);
				CreateLinkedReg.putExtra("origApp", dayitem.getInternalItemID());
				startActivityForResult(CreateLinkedReg, 3);
				break;
			case 15: // Remove Appointment
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.planappointment_delete_confirm))
				.setCancelable(true)
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						new AsyncDeleteAppointmentTask(frmDay.this, dayitem.getInternalItemID(), employeeContractID).execute();}
				}
						)
						.setNegativeButton(getString(R.string.no),
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {}});
				builder.setTitle(R.string.note_delete);
				AlertDialog alert = builder.create();
				alert.show();	
				break;
			case 16: // Notify
				Intent OfferToPlanner = new Intent(frmDay.this, frmNotify.class);
				OfferToPlanner.putExtra("internalItemID", dayitem.getInternalItemID());
				startActivity(OfferToPlanner);
				break;

			case 18 :
				Intent eventInfo = new Intent(frmDay.this, frmAppointmentInfo.class);
				eventInfo.putExtra("isAppointment", dayitem.IsAppointment());
				eventInfo.putExtra("internalitem_id", dayitem.getInternalItemID());
				eventInfo.putExtra("resourcetype", dayitem.getAppointmenttype_id());
				eventInfo.putExtra("type_id", dayitem.getDayitemType());
				eventInfo.putExtra("RegistrationAllowed", dayitem.IsRegistrationAllowed());
				eventInfo.putExtra("date", currentDate);
				eventInfo.putExtra("ClientName", dayitem.getRow1());
				eventInfo.putExtra("CurrentTab", "EventInfo");
				startActivityForResult(eventInfo, 6);
				break;
			case 19: // Bar code scan
				ScanBarCode(dayitem);
				break;
			case 20:
				StopAppointment(dayitem);
				// Refreshed right away so the stopped appointment shows its new state.
				updateAppointments();
				break;
		}

		return true;
	}

	private void ScanBarCode(DayItem dayItem)
	{
		Intent intent = new Intent(this, frmScannedBarcodeTypes.class);
		intent.putExtra("employeecontract_id", employeeContractID);
		long internalrecordedID = GetInternalRecordedId(dayItem);
		intent.putExtra("internalrecorded_id", internalrecordedID);
		intent.putExtra("recorded_id", GetRecordedId(internalrecordedID));
		intent.putExtra("internalItemId", internalItemId);
		startActivityForResult(intent, 9);
	}

	private Attachment attachmentToDownload;

	private void DownloadAttachment(Attachment attachment) {
		if(!HasDownloadAccess()) {
			// Remembered so that onRequestPermissionsResult can start the download once access is
			// granted.
			attachmentToDownload = attachment;
		} else {
			if (HasDeniedAccess()) {
				showMessage(getString(R.string.permission_external_storage));
			} else {
				ScheduleDownload(attachment);
			}
		}
	}

	private void ScheduleDownload(Attachment attachment)
	{
		if (attachment == null) {
			return;
		}

		// Any failure, including a JSON error, is swallowed. In that case no thread starts and no
		// "download started" message appears.
		try {
			JSONObject jsonObj = new JSONObject(
					"{\"AttachmentID\": \"" + attachment.getIdentifier().toString() + "\", \"Extension\": \"" + attachment.getExtension() + "\"}");

			Collection<JSONObject> attachMents = new ArrayList<JSONObject>();

			attachMents.add(jsonObj);

			JSONArray attachmentsArray = new JSONArray(attachMents);
			new Thread(new AutomaticDownloader(attachmentsArray)).start();

			showMessage(getString(R.string.attachments_form_in_flow_download_started));
		} catch (Exception ignored) { }

		// Cleared on every path, so a later permission grant does not download this attachment
		// again.
		this.attachmentToDownload = null;
	}

	private boolean HasDownloadAccess()
	{
		return PermissionUtils.HasAccessIfNotRequestAccess(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 
				1, 
				getString(R.string.permission_external_storage));
	}

	private boolean HasDeniedAccess()
	{
		return PermissionUtils.HasPreviouslyDeniedAccess(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		// 1 is the request code passed in HasDownloadAccess. Permission results arrive here, apart
		// from the activity results that also use 1.
		if(requestCode == 1) {
			// An empty result array, as for an interrupted request, counts as denied.
			if(grantResults.length > 0 && PermissionUtils.AllPermissionsGranted(grantResults)) {
				AttachmentUtils.CheckAttachmentDirectories();

				if (attachmentToDownload != null) {
					ScheduleDownload(attachmentToDownload);
				}
			} else {
				showMessage(getString(R.string.permission_external_storage));
			}
		}
	}

	private void PdfStart(Appointment appointment, int clienId, View anchorView) {
		InternalFormModel returningForm = FormsInFlowHelper.GetCurrentWorkingForm(appointment.getInternalitem_id(), appointment.getAppointment_id());
		// An unfinished working form for this appointment is resumed before any other form is
		// offered.
		if(returningForm != null) {
			OpenDynamicForm(appointment, returningForm);
			return;
		}

		List<FormInFlowViewModel> formsInFlow = FormsInFlowHelper.GetFormsInFlowOptions(appointment.getInternalitem_id());
		if(formsInFlow == null) {
			return;
		}

		// No options opens nothing. A single option opens directly. Several options are offered
		// through a context menu.
		final int amountOfItems = formsInFlow.size();
		if(amountOfItems == 0) {
			return;
		}
		else if(amountOfItems == 1) {
			FormInFlowViewModel first = formsInFlow.get(0);
			OpenSelectedForm(appointment, clienId, first);
		} else {
			// Let the user choose the form through a context menu
			registerForContextMenu(anchorView);
			// The selection comes back later through onContextItemSelected, which reads these
			// fields, so they must be set before the menu opens. They keep their values after it
			// closes.
			formsList = formsInFlow;
			selectedAppointment = appointment;
			selectedClientId = clienId;
			contextMenuType = 1;

			openContextMenu(anchorView);

			// The anchor is registered only while the menu is opened, so a later long-press on it
			// shows no form picker.
			contextMenuType = 0;
			unregisterForContextMenu(anchorView);
		}
	}

	private void OpenSelectedForm(Appointment appointment, int clienId, FormInFlowViewModel formToOpen)
	{
		// An attachment takes precedence over a dynamic form. With neither set, nothing happens.
		if(formToOpen.Attachment != null) {
			OpenPdfForm(appointment, clienId, formToOpen.Attachment);
		} else if(formToOpen.Form != null) {
			OpenDynamicForm(appointment, formToOpen.Form);
		}
	}

	private void OpenPdfForm(Appointment appointment, int clientId, Attachment attachmentToOpen)
	{
		// Attachments without a download are fetched first. The user has to open the form again
		// once the download has finished.
		if (!attachmentToOpen.HasDownload()) {
			DownloadAttachment(attachmentToOpen);
			return;
		}

		if (!EnsureFileExistsOtherwiseQueue(attachmentToOpen)) {
			return;
		}

		// Show a blocking dialog while the form is being opened.
		this.pdfLoadingDialog = new ProgressDialog(this);
		this.pdfLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
		this.pdfLoadingDialog.setMessage(getResources().getString(R.string.attachments_form_open_form));
		this.pdfLoadingDialog.setTitle(R.string.process_moment);
		this.pdfLoadingDialog.setIndeterminate(true);
		this.pdfLoadingDialog.show();

		// Request code 29 marks the return from the PDF form.
		startActivityForResult(PdfHelper.MakeIntent(this, attachmentToOpen, appointment, clientId), 29);
	}

	private void OpenDynamicForm(Appointment appointment, InternalFormModel formToOpen)
	{
		// Does nothing when either argument is null. The form always opens editable.
		if(appointment != null && formToOpen != null) {
			Intent dynamicFormIntent = new Intent(this, FormsView.class);

			dynamicFormIntent.putExtra("formId", formToOpen.getId().toString());
			dynamicFormIntent.putExtra("formName", formToOpen.getName());
			dynamicFormIntent.putExtra("readonly", false);
			dynamicFormIntent.putExtra("internalAppointmentId", appointment.getInternalitem_id());
			dynamicFormIntent.putExtra("date", currentDate);

			startActivity(dynamicFormIntent);
		}
	}

	private boolean EnsureFileExistsOtherwiseQueue(Attachment attachment)
	{
		// A missing or zero-length file has its download status reset to 0 and is queued for
		// download.
		if(!AttachmentUtils.FileExistsAndNotEmpty(attachment)) {
			AttachmentAdapter.UpdateDownloadStatus(attachment.getInternalIdentifier(), 0);
			DownloadAttachment(attachment);
			return false;
		}

		return true;
	}

	private int GetRecordedId(long internalRecordedId)
	{
		Recorded recorded = RecordedAdapter.getRecorded(this, internalRecordedId);
		// 0 stands for no recorded entry.
		if(recorded == null) {
			return 0;
		}
		return recorded.getRecorded_id();
	}

	private long GetInternalRecordedId(DayItem dayItem)
	{
		if(dayItem.IsAppointment()) {
			Appointment appointment = AppointmentAdapter.getAppointment(this, dayItem.getInternalItemID());
			// Appointments take the recorded entry of their first resource. 0 means there is
			// nothing recorded.
			if(appointment == null || appointment.getAppointmentResources() == null || appointment.getAppointmentResources().size() == 0) {
				return 0;
			}

			AppointmentResource firstResource = (AppointmentResource) appointment.getAppointmentResources().get(0);
			if(firstResource.getRecorded() == null) {
				return 0;
			}
			return firstResource.getRecorded().getInternalitem_id();
		} else {
			// Any other day item is itself the recorded entry.
			return dayItem.getInternalItemID();			
		}
	}

	private void executeResetForm(Appointment appointment, Attachment attachment)
	{
		// Deleting the working file discards the filled-in state of this form. The return value of
		// delete is not checked.
		File currentWorkingFile = new File(PdfAttachmentAdapter.getFullWorkingFileNameFor(appointment, attachment));
		if(currentWorkingFile.exists()) {
			currentWorkingFile.delete();
		}
	}

	private void RemoveRegistration(long internalItemID, int days) {
		boolean successfullyRemoved;
		// With days == 1, only the registration on the appointment is cleared. Otherwise the
		// recorded entry itself is deleted.
		if(days == 1) {
			successfullyRemoved = AppointmentAdapter.ClearRegistration(this, internalItemID);
		} else {
			successfullyRemoved = RecordedAdapter.deleteRecorded(this, internalItemID);
		}

		String head;
		if(successfullyRemoved) {
			head = getString(R.string.registration_removed);
		}
		else {
			head = getString(R.string.registration_cannot_remove);
		}

		// Refreshes the list and shows the outcome as its heading.
		updateAppointments(head);
	}

	private Menu CreateMenu(Menu menu) {
		menu.clear();

		((Global) getApplicationContext()).getEmployee().getCurrentContract().getID();

		Boolean dayLocked = !dayIsNotLocked;
		Boolean dayLockedCosts = !dayIsNotLockedCosts;

		// Option ids are 0 fold, 1 add registration, 2 refresh, 3 hand in, 4 recover, 5 plan
		// appointment, 6 generate km and 7 revert km. The popup menu routes through
		// onOptionsItemSelected too, so both menus share these ids.
		if (fold_out) {
			menu.add(0, 0, 0, R.string.menu_foldin).setIcon(R.drawable.arrow_up_green);
		} else {
			menu.add(0, 0, 0, R.string.menu_foldout).setIcon(R.drawable.arrow_down_blue);
		}
		if (!dayLocked && hasRegistrationRights) {
			menu.add(0, 1, 1, R.string.menu_add_reg).setIcon(R.drawable.add);
		}
		if (planAppointmentAllowed) {
			menu.add(0, 5, 1, R.string.menu_add_app).setIcon(R.drawable.add);
		}
		menu.add(0, 2, 2, R.string.menu_refresh).setIcon(R.drawable.refresh);

		// Generate and revert are mutually exclusive, chosen by whether a km expense already
		// exists for the day.
		if(this.generateKMCostRegistrationsSupported && settingC01 && !dayLockedCosts){
			if (!hasGeneratedKMExpense) {
				menu.add(0, 6, 1, R.string.generatekm_optionmenu).setIcon(R.drawable.km_day);
			} else {
				menu.add(0, 7, 1, R.string.generatekm_optionmenu_revert).setIcon(R.drawable.km_day_back);
			}
		}

		if (handinPerDayAllowed) {
			// Hand-in applies to an open day and recover to a locked one, so at most one of the
			// two is shown.
			if (dayIsNotLocked) {
				menu.add(0, 3, 1, R.string.menu_handin).setIcon(R.drawable.submit);
			} else if (dayIsRecoverable) {
				menu.add(0, 4, 1, R.string.menu_recover).setIcon(R.drawable.recover);
			}
		}
		return menu;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false suppresses the menu while it is locked. Otherwise it is rebuilt each
		// time so it reflects the current flags.
		boolean result = !isMenuLocked;

		if (result) {
			menu.clear();
			CreateMenu(menu);
		}
		return result;
	}

	private void HideShowMenu() {
		// The on-screen button appears only when MenuButtonHelper reports it is needed. When
		// hidden, the message button is realigned to take its place.
		if (MenuButtonHelper.NeedsMenuButton(this)) {
			View menuButton = findViewById(R.id.ButtonMenu);
			menuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The lock is checked at click time, because it may change after the listener
					// is attached.
					if (!isMenuLocked) {
						ShowPopupMenuFromMenu(v);
					}
				}
			});
		} else {
			findViewById(R.id.ButtonMenu).setVisibility(View.GONE);
			MenuButtonHelper.AlignRightButton(findViewById(R.id.ButtonMessage));
		}
	}

	private void ShowPopupMenuFromMenu(View view) {
		PopupMenu popup = new PopupMenu(this, view);

		CreateMenu(popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return onOptionsItemSelected(item);
			}
		});
		popup.show();
	}

	/**
	 * Test-and-set under autGenKMOptionLock: only the caller that flips the flag from false to
	 * true gets true. Every later caller gets false until the flag is cleared elsewhere.
	 */
	private boolean TryLockAutGenKMOption() {
		synchronized (this.autGenKMOptionLock) {
			if(this.isAutGenKMOptionBusy){
				return false;
			} else {
				this.isAutGenKMOptionBusy = true;
				return true;
			}				
		}
	}
}
