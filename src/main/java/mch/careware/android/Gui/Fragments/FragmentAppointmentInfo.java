/*
 * Displays one appointment's details and lets the user act on its attachments, dynamic forms and
 * planned times. On creation, LoadAppointmentInfoTask reads the appointment and its related data
 * into this fragment's fields on a background thread. Its onPostExecute then fills the views from
 * those fields and finally reveals the hidden main holder. Context menus on attachment and form
 * rows route through onContextItemSelected to download, open, stop or reset actions. Broadcast
 * receivers registered in onResume and removed in onPause refresh the lists and resume a download
 * once storage permission arrives. The two time buttons open an edit popup, whose result runs
 * UpdateAppointmentTask and then UpdateAgendaTask, which finishes the host activity.
 */
package mch.careware.android.Gui.Fragments;

import HelpLine.Forms.FormFileUtils;
import HelpLine.Forms.FormsDownloadManager;
import HelpLine.Forms.FormsFileManager;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mch.careware.android.Adapter.AppointmentAdapter;
import mch.careware.android.Adapter.AppointmentStatusAdapter;
import mch.careware.android.Adapter.AttachmentAdapter;
import mch.careware.android.Adapter.CareInformationAdapter;
import mch.careware.android.Adapter.CarescheduleAdapter;
import mch.careware.android.Adapter.ChartStatusAdapter;
import mch.careware.android.Adapter.ClientAdapter;
import mch.careware.android.Adapter.ClientNoteAdapter;
import mch.careware.android.Adapter.ConfigAdapter;
import mch.careware.android.Adapter.ContractorReadAdapter;
import mch.careware.android.Adapter.Forms.FormAdapter;
import mch.careware.android.Adapter.Forms.FormReadAdapter;
import mch.careware.android.Adapter.LocationAdapter;
import mch.careware.android.Adapter.LocationRoomAdapter;
import mch.careware.android.Adapter.LocationScheduleAdapter;
import mch.careware.android.Adapter.MessageAdapter;
import mch.careware.android.Adapter.OfficeTaskAdapter;
import mch.careware.android.Adapter.PdfForms.PdfAttachmentAdapter;
import mch.careware.android.Adapter.ProductAdapter;
import mch.careware.android.Adapter.ResourceTypeAdapter;
import mch.careware.android.Adapter.ServiceScheduleAdapter;
import mch.careware.android.Adapter.UserRightAdapter;
import mch.careware.android.Adapter.ZopAdapter;
import mch.careware.android.Adapter.ZopProductAdapter;
import mch.careware.android.Classes.Activity;
import mch.careware.android.Classes.AgendaUpdateResult;
import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.AppointmentResource;
import mch.careware.android.Classes.Attachment;
import mch.careware.android.Classes.Attachments.AttachmentType;
import mch.careware.android.Classes.Attachments.SignatureMode;
import mch.careware.android.Classes.Careschedule;
import mch.careware.android.Classes.Client;
import mch.careware.android.Classes.ClientProduct;
import mch.careware.android.Classes.Contractors.ContractorViewModel;
import mch.careware.android.Classes.Location;
import mch.careware.android.Classes.LocationRoom;
import mch.careware.android.Classes.OfficeTask;
import mch.careware.android.Classes.ServiceSchedule;
import mch.careware.android.Classes.Zop;
import mch.careware.android.Classes.ZopProduct;
import mch.careware.android.Connection.ConnectionMonitor;
import mch.careware.android.Control.ActivityPickerDialog;
import mch.careware.android.Control.RegistrationTimeEditPopup;
import mch.careware.android.Control.phoneItem;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Global;
import mch.careware.android.Gui.Forms.FormsView;
import mch.careware.android.Gui.frmAppointmentInfo;
import mch.careware.android.R;
import mch.careware.android.Services.SyncService;
import mch.careware.android.Sync.SyncAdapter;
import mch.careware.android.Utils.AgendaUtils;
import mch.careware.android.Utils.ApiHelper;
import mch.careware.android.Utils.ApiLevel;
import mch.careware.android.Utils.AttachmentUtils;
import mch.careware.android.Utils.CollectionUtils;
import mch.careware.android.Utils.ColorHelper;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.PdfHelper;
import mch.careware.android.Utils.PhoneNumberUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.ViewModels.Forms.FormDownloadState;
import mch.careware.android.ViewModels.Forms.InternalFormModel;

/**
 * Implements View.OnClickListener so the fragment itself can be the listener for the two plan-time
 * buttons that SetHeader wires up; onClick routes on the clicked view's id.
 */
public class FragmentAppointmentInfo extends Fragment implements View.OnClickListener{
	
	/**
	 * Only delegates to the base class; all loading starts in onActivityCreated, once the view
	 * exists.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	
	/**
	 * Key of the appointment to show, read from the arguments and used by the load task to fetch
	 * the appointment; stays 0 when no arguments were passed.
	 */
	private long internalitem_id = 0L;
	/**
	 * Null until LoadAppointmentInfoTask has run; most helpers dereference it without a check, so
	 * they may only run after the load.
	 */
	private Appointment app = null;
	/**
	 * Each of these summaries is left null when absent, and onPostExecute hides the matching
	 * summary block for a null value.
	 */
	private String note_summary = null;
	private String key_info = null;
	private String backoffice_info = null;
	private String message_info = null;
	/**
	 * Gets one entry per service-schedule resource when the reference setting is on; a blank
	 * reference is stored as an empty string so positions still line up with the resources.
	 */
	private List<String> referenceNumber = new ArrayList<String>();
	/**
	 * Set once any resource takes the booked-schedule branch in getClientInfo; it decides whether
	 * the description block is shown.
	 */
	private boolean isServiceSchedule = false;
	/**
	 * Filled during getClientInfo and never cleared there, so descriptions from every matching
	 * resource accumulate in load order.
	 */
	private List<String> ssDescriptions = new ArrayList<String>();

	private Client client = null;
	private Location location = null;
	private LocationRoom room = null;
	private Attachment selectedAttachment;
	/**
	 * Receives the permission broadcast; the Boolean flag below guards against registering or
	 * unregistering it twice across resume and pause cycles.
	 */
	private PermissionRequestListener permissionListener = new PermissionRequestListener();
	private Boolean PermissionRequestListenerIsRegistered = false;
	private IntentFilter permissionsFilter = new IntentFilter();
	/**
	 * Newline-joined product text built by the get* loaders on the background thread and shown
	 * later by the set* methods.
	 */
	private String textProductList = "";
	private boolean showReference;
	/**
	 * Ids of the statuses looked up by the codes "OVG" and "TOA"; an appointment in either status
	 * gets disabled time buttons in SetHeader.
	 */
	private int ovgStatus;
	private int toaStatus;
	/**
	 * Rows in the attachment holder are tagged with their index in this list, so the list must not
	 * change between building the rows and handling the context menu.
	 */
	private List<Attachment> Attachments;
	/**
	 * Numbers offered by the dial button; client and location loaders append to it, and an empty
	 * list hides the button.
	 */
	private List<phoneItem> phoneNumbers;
	/**
	 * Attachment kept while a storage permission request is pending, so
	 * HandleAfterReceivePermission can schedule it once the grant broadcast arrives.
	 */
	private Attachment attachmentToDownload;
	/**
	 * Current contract id of the logged-in employee; it is compared with the appointment creator
	 * and passed to the chart-lock and agenda calls.
	 */
	private int EmployeeContractID;
	/**
	 * Request code passed to the host activity's permission request and matched again when the
	 * permission broadcast comes back.
	 */
	private final int REQUEST_ACCESS_STORAGE = 3000;
	/**
	 * Agenda day this screen was opened for, defaulting to today; it picks the date sent when
	 * saving times and the day whose agenda is reloaded.
	 */
	private Date current_date;
	private boolean canAlterClientAppointmentTimes;
	private boolean userCanPlanAppointments;
	/**
	 * True when the day of the appointment's start or end is locked; it removes the Open option
	 * from the form context menu.
	 */
	private boolean chartStateIsLocked;
	/**
	 * New times chosen in the edit popup; null until the first edit, after which the popup is
	 * reopened with these rather than the stored appointment times.
	 */
	private Date StartTime;
	private Date EndTime;
	/**
	 * Set only when the server accepts the new times, so UpdateAgendaTask shows the saved toast
	 * before finishing.
	 */
	private boolean succeeded;
	/**
	 * Form chosen through the context menu; cleared each time a menu is built and null when the
	 * row's index is out of range.
	 */
	private InternalFormModel selectedForm;
	private List<InternalFormModel> forms;
	private List<ContractorViewModel> contractors;
	/**
	 * Spinner shown while the built-in PDF viewer starts; onActivityResult dismisses it on any
	 * result.
	 */
	private ProgressDialog pdfLoadingDialog;
	/**
	 * Progress dialog shared by UpdateAppointmentTask and UpdateAgendaTask, so the agenda reload
	 * can reuse and finally dismiss it.
	 */
	ProgressDialog dialog;

	/**
	 * Request codes that onActivityResult matches to tell the time editor, PDF viewer and forms
	 * screen apart.
	 */
	private static final int ACTIVITY_EDITTIME = 1;
	private static final int ACTIVITY_PDF = 9;
	private static final int ACTIVITY_FORMS = 12;

	/**
	 * Menu ids for attachment rows; form rows use ids from 101 up, so one switch in
	 * onContextItemSelected can serve both menus.
	 */
	private static final int CONTEXT_DOWNLOAD = 1;
	private static final int CONTEXT_OPEN = 2;
	private static final int CONTEXT_STOP = 3;
	private static final int CONTEXT_DELETE = 4;
	private static final int CONTEXT_RESET_FORM = 5;

	private static final int CONTEXT_FORM_DOWNLOAD = 101;
	private static final int CONTEXT_FORM_OPEN = 102;
	private static final int CONTEXT_FORM_RESET = 103;

	/**
	 * Returns no view when there is no container, which makes onActivityCreated return early
	 * through its getView check and skip loading.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}

		return inflater.inflate(R.layout.appointmentinfo_tab_general, container, false);
	}

	/**
	 * Starts the load only when both arguments and a context exist; without them the screen keeps
	 * its hidden main holder.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (getView() == null)
			return;

		//Hide all items.
		getView().findViewById(R.id.mainHolder).setVisibility(View.INVISIBLE);

		// prepare telephonenumbers
		phoneNumbers = new ArrayList<phoneItem>();

		// Reads the appointment key and the agenda day from the arguments supplied by the host.
		Bundle params = getArguments();

		if (params != null && getContext() != null) {
			internalitem_id = params.getLong("internalitem_id");
			current_date = (Date) params.getSerializable("current_date");

			// A missing agenda day falls back to today so the later date comparisons and the
			// agenda reload always have a date.
			if (current_date == null)
				current_date = DateTime.Today();

			// Read on the UI thread before the task starts, because LoadChartState and SetHeader
			// depend on it.
			EmployeeContractID = ((Global) getContext().getApplicationContext()).getEmployee().getCurrentContract().getID();

			//create the loading task and execute it.
			new LoadAppointmentInfoTask(new WeakReference<>(this)).execute();
		}
	}

	/**
	 * Registers receivers first so no update broadcast is missed, then reloads forms because one
	 * may have changed while this screen was paused.
	 */
	@Override
	public void onResume() {
		//Ensure receivers are registered.
		RegisterWatchers();

		//Refresh forms (necessary for new forms)
		UpdateAndShowHideForms();

		super.onResume();
	}

	/**
	 * Unregistering before pausing keeps the activity from delivering broadcasts to a paused
	 * fragment.
	 */
	@Override
	public void onPause() {
		//Ensure receivers are unregistered.
		UnRegisterWatchers();

		super.onPause();
	}

	/**
	 * Called from the background task; it reads two user rights of the current contract's user,
	 * and these drive the time-edit check in SetHeader.
	 */
	private void GetConfigValues()
	{
		int employeeId = ((Global)getContext().getApplicationContext()).getEmployee().getCurrentContract().getUserID();
		userCanPlanAppointments = UserRightAdapter.hasUserRight(getContext(), employeeId, "20.4");
		canAlterClientAppointmentTimes = UserRightAdapter.hasUserRight(getContext(), employeeId, "20.5");
	}

	/**
	 * Chooses between an editable header with separate start and end buttons and a read-only
	 * header with the times folded into the title text.
	 */
	private void SetHeader()
	{
		TextView textView = (TextView) getView().findViewById(R.id.appointmentInfoTitle);
		View changeTimesContainer = getView().findViewById(R.id.appointmentChangeTimesContainer);

		// Times are editable either when this contract created the appointment and the user may
		// plan, or when the user may alter client times on a client-type appointment that
		// AgendaUtils.IsNGAppointment does not flag.
		if ((app.getCreatedBy() == EmployeeContractID && userCanPlanAppointments) ||
				(canAlterClientAppointmentTimes && ResourceTypeAdapter.IsClient(app.getAppointmenttype_id()) && !AgendaUtils.IsNGAppointment(app)))
		{
			textView.setText(app.getTitle().trim());
			changeTimesContainer.setVisibility(View.VISIBLE);

			Button startButton = getView().findViewById(R.id.buttonPlanAppointmentStart);
			Button endButton = getView().findViewById(R.id.buttonPlanAppointmentEnd);

			startButton.setText(DateTime.FormatTime(app.getAppointment_start()));
			endButton.setText(DateTime.FormatTime(app.getAppointment_end()));

			// disable button if registrations have been created or TOA or OVG status is set
			if ((app.getRecorded_start() != null && !app.getRecorded_start().equals(DateTime.MinDate())) ||
					app.getAppointmentstatustype_id() == toaStatus || app.getAppointmentstatustype_id() == ovgStatus) {
				// Buttons stay visible but inert when registration has started (a recorded start
				// other than the minimum date) or when the status is TOA or OVG, so no listener is
				// attached.
				startButton.setEnabled(false);
				endButton.setEnabled(false);
			} else {
				startButton.setOnClickListener(this);
				endButton.setOnClickListener(this);
			}
		}
		else
		{
			// Read-only form, for example "09:00 - 10:00 | Title"; the times container is removed
			// from the layout entirely.
			textView.setText(DateTime.FormatTime(app.getAppointment_start()) + " - " +
					DateTime.FormatTime(app.getAppointment_end()) + " | " + app.getTitle().trim());

			changeTimesContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs on the background thread and only gathers data into fields; setClientInfo shows it
	 * later. Each appointment resource yields one product line, and the client is taken from
	 * whichever resource sets clientid last. Example: two resources, the first resolving a zop
	 * product for person 12 and the second for person 15, load client 15. If no resource resolves
	 * a client, id 0 is looked up and a null client leaves the phone list untouched.
	 */
	private void getClientInfo() {
		int i = 1;

		StringBuilder textProductListBuilder = new StringBuilder();
		int clientid = 0;
		referenceNumber = new ArrayList<String>();

		// The appointment type decides how each resource id is read: type 8 as a care schedule,
		// type 11 as a service schedule moment, and any other type directly as a zop product id.
		for (AppointmentResource ar : app.getAppointmentResources()) {

			// Get info
			ZopProduct zopproduct = null;
			Careschedule cs;
			ServiceSchedule ss = null;

			// Get zopproduct
			if (app.getAppointmenttype_id() == 8) {// 8 is Zorgplan resource type -> zopproductid
				cs = CarescheduleAdapter.getCareschedule(getContext(), ar.getResource_id());
				if (cs != null) {
					zopproduct = cs.getZopproduct();
				}
			} else if (app.getAppointmenttype_id() == 11) {// 11 is "Zorgplan geboekt" resource type -> serviceScheduleId

				// In the booked branch a zop product is preferred; only when the schedule has none
				// does its client id become the client candidate.
				isServiceSchedule = true;

				ss = ServiceScheduleAdapter.getServiceScheduleFromMoment(getContext(), ar.getResource_id());

				if (ss != null && ss.getZopproductID() != null && ss.getZopproductID() > 0) {
					zopproduct = ZopProductAdapter.getZopProduct(getContext(), ss.getZopproductID());
				} else if (ss != null && ss.getClientId() != null) {
					clientid = ss.getClientId();
				}

				isServiceSchedule = true;
				if(ss != null && !StringUtils.IsNullOrWhiteSpace(ss.GetDescription())){
					ssDescriptions.add(ss.GetDescription());
				}

				// Looks the same resource up again so a reference entry is recorded per booked
				// resource when the reference setting is on.
				GetReferenceNumber(ar.getResource_id());

			} else {
				zopproduct = ZopProductAdapter.getZopProduct(getContext(), ar.getResource_id());
			}

			// Add product name to list of products
			if (zopproduct != null) {
				// The zop supplies the line prefix and the client; a line looks like
				// "number(category) | mnemonic - name", with each part added only when present.
				Zop zop = ZopAdapter.getZop(getContext(), zopproduct.getZopID());
				textProductListBuilder.append(zop.getZopNumber());

				if (!StringUtils.IsNullOrWhiteSpace(zop.getZopCategoryCode())) {
					textProductListBuilder.append("(" + zop.getZopCategoryCode() + ")");
				}

				if (zopproduct.getProduct() != null) {
					textProductListBuilder.append(" | " + zopproduct.getProduct().getMnemonic() + " - " + zopproduct.getProduct().getName());
				}

				clientid = zop.getPersonID();
			} else if (ss != null && ss.getServiceId() != null) {
				ClientProduct cp = ProductAdapter.getClientProduct(getContext(), ss.getServiceId());

				if (cp != null) {
					textProductListBuilder.append(cp.getMnemonic() + " - " + cp.getName());
				} else {
					OfficeTask ot = OfficeTaskAdapter.getOfficeTaskByProductId(ss.getServiceId());
					if (ot != null) {
						textProductListBuilder.append(ot.getMnemonic() + " - " + ot.getName());
					}
				}
			}

			// Separators go between lines only; with three resources, newlines follow the first
			// and second lines but not the third.
			if (i != app.getAppointmentResources().size()) {
				textProductListBuilder.append("\n");
			}
			i++;
		}

		// Each non-blank number is trimmed and added; the main number has no title, while mobile
		// and work numbers get a label for the picker popup.
		client = ClientAdapter.getClient(getContext(), clientid);
		if (client != null) {

			if (!StringUtils.IsNullOrWhiteSpace(client.getPhoneNumber())) {
				phoneItem p = new phoneItem();
				p.setNumber(client.getPhoneNumber().trim());
				phoneNumbers.add(p);
			}

			if (!StringUtils.IsNullOrWhiteSpace(client.getPhoneNumberMobile())) {
				phoneItem p = new phoneItem();
				p.setNumber(client.getPhoneNumberMobile().trim());
				p.setTitle(getString(R.string.phonenumber_mobile));
				phoneNumbers.add(p);
			}

			if (!StringUtils.IsNullOrWhiteSpace(client.getPhoneNumberWork())) {
				phoneItem p = new phoneItem();
				p.setNumber(client.getPhoneNumberWork().trim());
				p.setTitle(getString(R.string.phonenumber_work));
				phoneNumbers.add(p);
			}
		}

		// Create String containing all products
		textProductList = textProductListBuilder.toString();

		// Get notes
		if (app != null) {
			// The notes call is told whether the server API supports large remarks; the notes,
			// back-office and message summaries are all keyed on this appointment.
			boolean hasLargeRemark = ApiHelper.HasApiLevel(ApiLevel.LargeRemark);
			note_summary = ClientNoteAdapter.getNotesSummary(getContext(), app.getInternalitem_id(), app.getAppointment_start(), hasLargeRemark);
			backoffice_info = CareInformationAdapter.getBackOfficeSummary(getContext(), app.getAppointment_start(), app.getInternalitem_id());
			message_info = MessageAdapter.getAppointmentMessageSummary(getContext(), app.getInternalitem_id());
			key_info = app.getKeyInfo();
		}
	}

	/**
	 * Runs on the UI thread after getClientInfo; a single resource gets the singular product title
	 * and any other count the plural one.
	 */
	private void setClientInfo(){
		TextView title = (TextView) getView().findViewById(R.id.appointmentInfoProductTitle);
		TextView productList = (TextView) getView().findViewById(
				R.id.appointmentInfoProductList);

		if (app.getAppointmentResources().size() == 1) {
			// single Product
			title.setText(getString(R.string.appointmentinfo_title_product_single));
		} else {
			// list of products
			title.setText(getString(R.string.appointmentinfo_title_product_multiple));
		}
		// Fill list of products
		productList.setText(textProductList);
	}
	
	/**
	 * Only when the configuration value "C87" is true does a resource add an entry; a blank
	 * reference adds "" so ShowHideRefenceNumber can still show a dash for it.
	 */
	private void GetReferenceNumber(int resourceId) {
		ConfigAdapter config = new ConfigAdapter();
		if (config.getConfigurationValueBoolean("C87")) {
			ServiceSchedule serviceSchedule = ServiceScheduleAdapter.getServiceScheduleFromMoment(getContext(), resourceId);
			if (serviceSchedule != null) {
				showReference = true;
				if (!StringUtils.IsNullOrWhiteSpace(serviceSchedule.getReferenceNumber())) {
					referenceNumber.add(serviceSchedule.getReferenceNumber());
				} else {
					referenceNumber.add("");
				}
			}
		}
	}

	/**
	 * Office-task appointments use only their first resource; when no task matches, the product
	 * text stays empty and no notes or back-office summary is loaded.
	 */
	private void getOfficeTaskInfo() {

		textProductList = "";

		OfficeTaskAdapter officeTaskAdapter = new OfficeTaskAdapter(getContext());
		OfficeTask officeTask = officeTaskAdapter.getOfficeTaskByResource(app.getAppointmentResources().get(0)
				.getResource_id());
		if (officeTask != null) {
			textProductList = officeTask.getMnemonic() + " | " + officeTask.getName();
		}

		if (app != null) {
			message_info = MessageAdapter.getAppointmentMessageSummary(getContext(), app.getInternalitem_id());
		}

	}

	/**
	 * Shows the office task line and removes the key-information block, which this appointment
	 * type does not fill.
	 */
	private void setOfficeTaskInfo(){
		if (getView() == null) {
			return;
		}

		TextView title = (TextView) getView().findViewById(R.id.appointmentInfoProductTitle);
		TextView productList = (TextView) getView().findViewById(R.id.appointmentInfoProductList);
		TextView keyInfo = (TextView) getView().findViewById(
				R.id.appointmentInfoSummaryKeyInfo);

		title.setText(getString(R.string.appointmentinfo_title_officetask));

		keyInfo.setVisibility(View.GONE);
		productList.setText(textProductList);
	}

	/**
	 * Resolves the room, then its location, and offers the location's phone number titled with the
	 * location name.
	 */
	private void getLocationInfo() {

		int roomId;

		// For appointment type 10 the first appointmentResource contains the scheduleId.
		// The locationRoomId must be fetched from locationSchedule table.
		if (app.getAppointmenttype_id() == 10) {
			roomId = LocationScheduleAdapter.getLocationRoomID(
					app.getAppointmentResources().get(0).getResource_id(), getContext());
		} else {
			roomId = app.getAppointmentResources().get(0).getResource_id();
		}

		// The room and location lookups are not null-checked, so a resource that resolves to no
		// room makes room.getID() throw on the background thread.
		LocationRoomAdapter adapter = new LocationRoomAdapter(getContext());
		room = adapter.getLocationRoom(roomId);

		LocationAdapter locationAdapter = new LocationAdapter(getContext());
		location = locationAdapter.getLocation(0, room.getID());
		locationAdapter.Dispose();

		// prepare telephonenumbers
		if (!StringUtils.IsNullOrWhiteSpace(location.getPhoneNumber())) {
			phoneItem p = new phoneItem();
			p.setTitle(location.getName());
			p.setNumber(location.getPhoneNumber());
			p.setSubTitle("");
			phoneNumbers.add(p);
		}

		if (app != null) {
			message_info = MessageAdapter.getAppointmentMessageSummary(getContext(), app.getInternalitem_id());
			key_info = app.getKeyInfo();

		}

	}
	
	/**
	 * Shows "location | room code - room name" using the room and location stored by
	 * getLocationInfo.
	 */
	private void setLocationInfo(){
		TextView title = (TextView) getView().findViewById(R.id.appointmentInfoProductTitle);
		TextView productList = (TextView) getView().findViewById(
				R.id.appointmentInfoProductList);

		// Fill title
		title.setText(getString(R.string.appointmentinfo_title_location));

		// Fill list of products
		productList.setText(location.getName() + " | " + room.getCode() + " - " + room.getName());
	}
	
	/**
	 * The block is hidden when there is no appointment or both subject and content are null;
	 * otherwise each part is shown only when it is non-null.
	 */
	private void ShowHideNGInfo() {
		LinearLayout NgInfo = (LinearLayout) this.getView().findViewById(R.id.NgInfoLayout);

		if (app == null || (app.getSubject() == null && app.getContent() == null)) {
			NgInfo.setVisibility(View.GONE);
			return;
		}

		NgInfo.setVisibility(View.VISIBLE);
		TextView subject = (TextView) this.getView().findViewById(R.id.NgInfoSubject);
		TextView content = (TextView) this.getView().findViewById(R.id.NgInfoContent);

		subject.setVisibility(app.getSubject() == null ? View.GONE : View.VISIBLE);
		subject.setText(app.getSubject());

		content.setText(app.getContent());
		content.setVisibility(app.getContent() == null ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Runs on the UI thread and writes straight to the views; with no activities the title, bar
	 * and list are all hidden.
	 */
	private void getActivityInfo() {

		int amount = 0;

		LinearLayout activityBar = (LinearLayout) getView().findViewById(
				R.id.appointmentInfoActivityBar);
		TextView activityList = (TextView) getView()
				.findViewById(R.id.appointmentInfoActivityList);

		String activities = "";
		if (app.getActivities().size() > 0) {
			int i = 1;

			for (Activity a : app.getActivities()) {
				activities += a.getMnemonic() + " | " + a.getName();

				if (i != app.getActivities().size()) {
					activities += "\n";
				}

				i++;
				amount++;
			}

			activityList.setText(activities);

			// The title switches between singular and plural wording by the number of activities
			// counted in the loop.
			if (amount == 1) {
				TextView title = (TextView) getView().findViewById(
						R.id.appointmentInfoActivityTitle);
				title.setText(getString(R.string.careinfo_sub_activity));
			} else {
				TextView title = (TextView) getView().findViewById(
						R.id.appointmentInfoActivityTitle);
				title.setText(getString(R.string.careinfo_sub_activities));
			}

		} else {
			getView().findViewById(R.id.appointmentInfoActivityTitle).setVisibility(View.GONE);
			activityBar.setVisibility(View.GONE);
			activityList.setVisibility(View.GONE);
		}

	}
	
	/**
	 * Lists every recorded reference on its own line with "-" for blanks, or a "none" text when
	 * all are blank. Example: ["R1", ""] shows "R1" then "-"; ["", ""] shows the none text. With
	 * the setting off or no booked resources, the container is hidden.
	 */
	private void ShowHideRefenceNumber(){
		if (showReference)
		{
			TextView referenceNumberView = (TextView) getView().findViewById(R.id.referenceNumberValue);

			referenceNumberView.setText("");
			if (referenceNumberView != null)
			{
				if (GetReferenceNumberCount() > 0)
				{
					StringBuilder sb = new StringBuilder();

					for (String reference : referenceNumber)
					{
						// Add new line between numbers
						if (sb.length() > 0)
						{
							sb.append('\n');
						}

						// Add reference number
						if (StringUtils.IsNullOrWhiteSpace(reference))
						{
							sb.append("-");
						}
						else
						{
							sb.append(reference);
						}
					}

					referenceNumberView.setText(sb.toString());
				}
				else
				{
					referenceNumberView.setText(getString(R.string.reference_number_none));
				}
			}
		} else {
			View rb = getView().findViewById(R.id.referenceNumberContainer);
			rb.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns the full list size when at least one entry is non-blank, and 0 otherwise, so blank
	 * placeholders are shown only next to a real reference. Example: ["", "R1", ""] gives 3 and
	 * ["", ""] gives 0.
	 */
	private int GetReferenceNumberCount()
	{
		int referenceCount = 0;

		for (String number : referenceNumber)
		{
			if (!StringUtils.IsNullOrWhiteSpace(number))
			{
				referenceCount++;
			}
		}

		return (referenceCount > 0) ? referenceNumber.size() : 0;
	}

	/**
	 * Contractors appear only when the API level supports them and the appointment type is a
	 * client type; either failed check hides the container.
	 */
	private void ShowHideContractors()
	{
		View contractorContainer = getView().findViewById(R.id.contractorContainer);

		if (contractorContainer == null)
		{
			return;
		}

		if(!ApiHelper.HasApiLevel(ApiLevel.Contractors)){
			contractorContainer.setVisibility(View.GONE);
			return;
		}

		if(!ResourceTypeAdapter.IsClient(app.getAppointmenttype_id())){
			contractorContainer.setVisibility(View.GONE);
			return;
		}

		CreateContractorsView();
	}

	/**
	 * Runs on the background thread; it loads the contractors for all resources and folds together
	 * those that compare equal.
	 */
	private void RetrieveContractors()
	{
		//Retrieve the contractors.
		List<ContractorViewModel> contractorList = ContractorReadAdapter.GetContractorsForAppointmentResources(getActivity(), app.getAppointmentResources());

		//Remove duplicates
		contractorList = RemoveProxDuplicates(contractorList);

		contractors = contractorList;
	}

	/**
	 * Keeps the first of each group of equal contractors and appends every later one's product
	 * text to it on a new line. Example: A(p1), B(p2), A(p3) gives A("p1\np3") and B(p2). Lists of
	 * zero or one entries are returned as they are; the whole pass is quadratic in the list
	 * length.
	 */
	private List<ContractorViewModel> RemoveProxDuplicates(List<ContractorViewModel> contractorList)
	{
		if (contractorList == null || contractorList.size() <= 1)
		{
			return  contractorList;
		}

		//Create a new List to store the new items.
		List<ContractorViewModel> newList = new ArrayList<>();

		//Loop through all the contractors
		for (ContractorViewModel viewModel : contractorList) {

			//Is new viewModel
			boolean isNew = true;

			//Loop through the items in the list.
			for (ContractorViewModel itemInList : newList) {

				//When is equal
				if(itemInList.IsEqual(viewModel)){

					//The viewModel is not new
					isNew = false;

					//Stack the product text.
					String productText = itemInList.getProductText();
					// This changes the product text of the kept view model itself, not of a copy.
					productText += "\n" + viewModel.getProductText();
					itemInList.setProductText(productText);
				}

			}

			if(isNew){
				newList.add(viewModel);
			}

		}

		return newList;
	}

	/**
	 * Clears earlier rows first so a rebuild does not duplicate them, then hides the section when
	 * there is nothing to show.
	 */
	private void CreateContractorsView(){

		//Retrieve the container.
		LinearLayout contractorItemContainer = getView().findViewById(R.id.contractorItemContainer);

		//Remove all the current items.
		contractorItemContainer.removeAllViews();

		LinearLayout contractorContainer = (LinearLayout) getView().findViewById(R.id.contractorContainer);

		//When no viewmodels
		if (contractors == null || contractors.size() == 0)
		{
			contractorContainer.setVisibility(View.GONE);
			return;
		}

		//Set the visibility to visible.
		contractorContainer.setVisibility(View.VISIBLE);

		//Set the row nr.
		int rowNumber = 0;

		//Loop through all the contractors and create a view for each.
		for (ContractorViewModel viewModel : contractors) {
			// The row number is passed to each view model so it can lay out its row by position.
			View contractorItemView = viewModel.CreateContractorView(getActivity(), rowNumber);
			contractorItemContainer.addView(contractorItemView);
			rowNumber++;
		}
	}

	/**
	 * The description section is shown only for booked service schedules; rows are rebuilt only
	 * when there is at least one description.
	 */
	private void ShowHideDescriptions() {

		if (isServiceSchedule == false) {
			getView().findViewById(R.id.sumServiceScheduleDescription).setVisibility(View.GONE);
		} else {
			getView().findViewById(R.id.sumServiceScheduleDescription).setVisibility(View.VISIBLE);

			LinearLayout descriptionHolder = (LinearLayout) getView().findViewById(R.id.DescriptionHolder);

			if (descriptionHolder != null && ssDescriptions != null && ssDescriptions.size() > 0) {
				descriptionHolder.removeAllViews();

				int counter = 0;
				for (String d : ssDescriptions) {

					TextView textView = new TextView(getActivity());
					textView.setLinksClickable(true);
					// Autolinking makes phone numbers, mail addresses and web addresses in the
					// description tappable.
					textView.setAutoLinkMask(Linkify.ALL);
					textView.setTextColor(ColorHelper.getColor(getContext(), R.color.action_grey));
					textView.setText(d);

					ViewGroup.LayoutParams layoutparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					textView.setLayoutParams(layoutparams);


					// Odd rows (index 1, 3, …) get a light blue background for alternating
					// stripes.
					if(counter % 2 > 0){
						textView.setBackgroundColor(ColorHelper.getColor(getContext(), R.color.supportive_light_blue));
					}
					counter ++;

					descriptionHolder.addView(textView);
				}
			}
		}
	}
	
	/**
	 * Re-reads the attachments and rebuilds their rows; it is used after a stop, after a reset and
	 * when the sync broadcast arrives.
	 */
	private void UpdateAndShowHideAttachments()
	{
		UpdateAttachments();
		ShowHideAttachments();
	}
	
	/**
	 * Re-reads the forms and rebuilds their rows; onResume, the form broadcast and the load path
	 * all depend on this order.
	 */
	private void UpdateAndShowHideForms(){
		UpdateForms();
		ShowHideForms();
	}

	/**
	 * With no appointment loaded yet the previous list is kept.
	 */
	private void UpdateAttachments(){
		//Retrieve the attachments.
		if(app != null)
			Attachments = AttachmentAdapter.GetAppointmentAttachments(getContext(), app.getInternalitem_id());
	}

	/**
	 * Returns early below the dynamic-forms API level, leaving forms null, which ShowHideForms
	 * then treats as empty.
	 */
	private void UpdateForms(){

		//Dynamic forms requires a minimum Api Level
		if(!ApiHelper.HasApiLevel(ApiLevel.DynamicForms))
			return;

		//check if there is an app
		if(app != null)
		{
			//Retrieve all the forms for this appointment.
			List<InternalFormModel> formsList = FormReadAdapter.GetAppointmentForms(app.getInternalitem_id(), true);

			//create the postfix
			String appointmentNr = "_" + Global.getGlobalApplicationContext().getEmployeeContractID() + "_" + app.getAppointment_id();

			//Loop through all the forms.
			for (InternalFormModel formModel: formsList)
			{
				// A form has a local version when a temporary file exists for its id and this
				// postfix; that unlocks the Reset option.
				formModel.setHasLocalVersion(FormFileUtils.HasTempFile(formModel.getId(), appointmentNr));
			}

			forms = formsList;
		}
	}

	/**
	 * Rebuilds the holder from scratch each time, and only when there are attachments; otherwise
	 * the whole section is hidden.
	 */
	private void ShowHideAttachments()
	{
		if (!CollectionUtils.IsNullOrEmpty(Attachments))
		{
			View attachmentLayout = getView().findViewById(R.id.attachmentLayout);
			attachmentLayout.setVisibility(View.VISIBLE);

			((LinearLayout) getView().findViewById(R.id.attachmentHolder)).removeAllViews();
			int i = 0;
			for (Attachment a : Attachments)
			{
				//the tag needs to be set before registering.
				View attachmentItem = a.getView(getActivity(), i, app.getAppointment_id());
				// The tag is the Integer index into Attachments, set before registration as the
				// existing comment requires; onCreateContextMenuAttachment parses it back.
				attachmentItem.setTag(i++);
				registerForContextMenu(attachmentItem);
				((LinearLayout) getView().findViewById(R.id.attachmentHolder)).addView(attachmentItem);
			}
		}
		else
		{
			getView().findViewById(R.id.attachmentLayout).setVisibility(View.GONE);
		}
	}

	/**
	 * Checks the view itself because it is also called from onResume and the form broadcast, where
	 * the view may already be gone.
	 */
	private void ShowHideForms(){

		//Try to retrieve the main view.
		View mainView = getView();

		//If there is no view.
		if(mainView == null)
			return;

		//Retrieve the forms layout
		View formsLayout = mainView.findViewById(R.id.formsLayout);

		//Only show the forms when the current apiLevel has dynamic forms and there are forms
		if(!ApiHelper.HasApiLevel(ApiLevel.DynamicForms) || CollectionUtils.IsNullOrEmpty(forms)){
			formsLayout.setVisibility(View.GONE);
			return;
		}

		//Show the layout.
		formsLayout.setVisibility(View.VISIBLE);

		//Retrieve the formsHolder.
		LinearLayout formsHolder = (LinearLayout) mainView.findViewById(R.id.formsHolder);

		//Reset current items.
		formsHolder.removeAllViews();

		//Initialize the counter
		int formNum = 0;

		//Loop through the forms.
		for (InternalFormModel form : forms)
		{
			//Tag is needed before registering.
			View formItem = form.getView(getActivity(), formNum, app.getAppointment_id());
            // The "F-" prefix keeps form rows apart from attachment rows, whose tags are bare
            // numbers; the third form is tagged "F-2".
            formItem.setTag(String.format("F-%s", formNum++));
            //register context menu
			registerForContextMenu(formItem);
            //add item to view.
			formsHolder.addView(formItem);
		}
	}

	/**
	 * Clears both selections first so a stale choice from an earlier menu cannot be acted on, then
	 * dispatches on the tag prefix.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		selectedAttachment = null;
		selectedForm = null;

		if (v.getTag() == null){
			//Cannot get a tag from the view.
			return;
		} else if (v.getTag().toString().startsWith("F-")) {
			onCreateContextMenuForm(menu, v, menuInfo);
		} else {
			onCreateContextMenuAttachment(menu, v, menuInfo);
		}

	}

	/**
	 * The index parsed from the tag is not bounds-checked, so Attachments must be the same list
	 * the rows were built from.
	 */
	private void onCreateContextMenuAttachment(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		// The tag holds the index of the attachment.
		selectedAttachment = Attachments.get(Integer.parseInt(v.getTag().toString()));

		//Set name as title.
		menu.setHeaderTitle(selectedAttachment.getFileName());

		// Download is offered only when the file is not downloaded, not downloading and not
		// syncing.
		if (!selectedAttachment.HasDownload() && !selectedAttachment.IsDownloading() && !selectedAttachment.IsSyncing()) {
			menu.add(0, CONTEXT_DOWNLOAD, 0, R.string.attachment_download);
		}

		//Always check if the format is pdf to to determine if we can add the reset option.
		if((selectedAttachment.HasDownload() || AttachmentUtils.AttachmentIsAvailable(getContext(), selectedAttachment)) && selectedAttachment.getExtension().toLowerCase().endsWith("pdf")){

			// Reset applies only to downloaded or available PDFs, and only when a working copy of
			// the form exists for this appointment.
			String loadLocalPdf = PdfAttachmentAdapter.getFullWorkingFileNameFor(app, selectedAttachment);

			if(new File(loadLocalPdf).exists())
				menu.add(0, CONTEXT_RESET_FORM, 0, R.string.attachments_form_reset_form);
			
		}
		// Stop is offered while downloading, and Open whenever the file is downloaded or available
		// locally.
		if (selectedAttachment.IsDownloading()) {
			menu.add(0, CONTEXT_STOP, 1, R.string.attachment_download_stop);
		}
		if (selectedAttachment.HasDownload() || AttachmentUtils.AttachmentIsAvailable(getContext(), selectedAttachment)) {
			menu.add(0, CONTEXT_OPEN, 2, R.string.attachment_open);
		}

	}

	/**
	 * An index beyond the current form list produces no menu items, since the list may have been
	 * rebuilt after the rows were made.
	 */
	private void onCreateContextMenuForm(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		// The tag holds the index of the form after the "F-" prefix.
		Integer formNumber = Integer.parseInt(v.getTag().toString().replace("F-", ""));

		if(forms!= null && forms.size() > formNumber){
			selectedForm = forms.get(formNumber);
		}else {
			return;
		}

		//Set name as title.
		menu.setHeaderTitle(selectedForm.getName());
		// Download is offered only when the form is not downloaded and not being processed.
		if (!selectedForm.HasDownloaded() && !selectedForm.IsProcessing()) {
			menu.add(0, CONTEXT_FORM_DOWNLOAD, 0, R.string.dynamicforms_menu_download_form);
		}

		// Open needs an unlocked day and either a downloaded form or an existing form definition
		// file.
		if (!chartStateIsLocked && (selectedForm.HasDownloaded() || FormFileUtils.FormDefinitionExists(selectedForm.getId()))) {
			menu.add(0, CONTEXT_FORM_OPEN, 1, R.string.dynamicforms_menu_open_form);
		}

		// Reset needs a downloaded form that also has a temporary local version.
		if (selectedForm.HasDownloaded() && selectedForm.hasLocalVersion()) {
			menu.add(0, CONTEXT_FORM_RESET, 2, R.string.dynamicforms_menu_reset_form);
		}
	}
	
	/**
	 * Acts on the selection stored while the menu was built; ids it does not know are passed to
	 * the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case CONTEXT_DOWNLOAD:
			downloadAttachment(selectedAttachment);
			return true;

		case CONTEXT_OPEN:

			Intent intent = null;

			// Check setting to see if PDF forms must be opened by the built-in PDF viewer.
			// Only for PDF files for now.
			if (new ConfigAdapter().getConfigurationValueBoolean("C210")) {
				// With the configuration value "C210" true, PDF attachments open in the built-in
				// viewer under a spinner; any other extension falls through to the external-app
				// path.
				if (selectedAttachment.getExtension().toLowerCase().equals("pdf")) {

					try {
						pdfLoadingDialog = new ProgressDialog(getActivity());
						pdfLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						pdfLoadingDialog.setMessage(getResources().getString(R.string.attachments_form_open_form));
						pdfLoadingDialog.setTitle(R.string.process_moment);
						pdfLoadingDialog.setIndeterminate(true);

						pdfLoadingDialog.show();

						// The client id is 0 when no client was loaded, for example for location
						// or office-task appointments.
						Intent i = PdfHelper.MakeIntent(getActivity(), selectedAttachment, app, client != null ? client.getID() : 0);
						startActivityForResult(i, ACTIVITY_PDF);
					} catch (Exception ex) {
						LogUtils.LogError(ex.getMessage(), ex);
						if (pdfLoadingDialog != null && pdfLoadingDialog.isShowing()) {
							pdfLoadingDialog.dismiss();
						}
					}

					return true;
				}
			}

			// Only attachments with signature mode None are handed to an external app; others end
			// in the cannot-open toast.
			if (selectedAttachment.getSignatureMode() == SignatureMode.None.GetMode()) {
				String fileName = AttachmentUtils.GetAttachmentDir() + AttachmentUtils.GetFileName(selectedAttachment);
				ActivityPickerDialog pickerDialog = new ActivityPickerDialog(getActivity(), Uri.fromFile(new File(fileName)));
				if (pickerDialog.CanOpen()) {
					intent = AttachmentUtils.GetAttachmentIntent(getActivity(), selectedAttachment);
				}
			}
			// A missing app for the intent shows the cannot-open toast with "name.extension";
			// other failures are ignored.
			if (intent != null) {
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					ShowFileCantOpen(selectedAttachment.getFileName() + "." + selectedAttachment.getExtension());
				} catch (Exception e) {
				}
			} else {
				ShowFileCantOpen(selectedAttachment.getFileName() + "." + selectedAttachment.getExtension());
			}
			return true;

		// Stops the running download: the status is reset to 0, the sync is cancelled, the partial
		// file and recorded attachment are deleted, and the list is rebuilt.
		case CONTEXT_STOP:
			AttachmentAdapter.UpdateDownloadStatus(getContext(), selectedAttachment.getInternalIdentifier(), 0);
			SyncService.Instance().CancelSync(selectedAttachment.getInternalItemID());
			AttachmentUtils.DeleteFileInProgress(getContext(),
					selectedAttachment.getInternalIdentifier().toString() + "." + selectedAttachment.getExtension());
			AttachmentAdapter.DeleteRecordedAttachment(getContext(),
					selectedAttachment.getInternalItemID(), selectedAttachment.getInternalIdentifier());
			UpdateAndShowHideAttachments();
			return true;
		case CONTEXT_DELETE:
			String fileName = selectedAttachment.getIdentifier().toString() + "."
					+ selectedAttachment.getExtension();
			Toast.makeText(getActivity(), "Delete file", Toast.LENGTH_LONG).show();
			AttachmentUtils.DeleteFile(getContext(), fileName);
			AttachmentAdapter.UpdateDownloadStatus(getContext(), selectedAttachment.getIdentifier(), 0);
			return true;
		case CONTEXT_FORM_DOWNLOAD:
			downloadDynamicForm();
			return true;
		case CONTEXT_FORM_OPEN:
			openDynamicForm();
			return true;
		case CONTEXT_FORM_RESET:
			resetDynamicForm();
			return true;
		case CONTEXT_RESET_FORM:
			resetForm();
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Returns whether the download went ahead or is waiting for permission; executeResetForm
	 * relies on this value.
	 */
	private boolean downloadAttachment(Attachment a) {

		//Check wether we can download.
		return HandleDownloadAttachment(a);
	}

	/**
	 * Checks free space for the attachment's size, shows an alert and returns false when it is too
	 * small, and otherwise queues a sync action chosen from the attachment type.
	 */
	private boolean scheduleDownloadAttachment(Attachment a) {

		// When null.
		if (a == null)
			return false;

		//retrieve the file size
		long totalSize = a.getFileSize();

		//When no space available.
		if (!AttachmentUtils.isSpaceAvailable(getContext(), totalSize)) {
			//Notify that there is no space available.

			//build dialog
			AlertDialog.Builder SpaceAlert = new AlertDialog.Builder(getActivity());

			//set message and title.
			SpaceAlert.setMessage(getString(R.string.attachment_free_space_error_message));
			SpaceAlert.setTitle(R.string.attachment_free_space_error_title);

			//set button
			SpaceAlert.setNeutralButton(R.string.ok, null);

			//show the dialog
			SpaceAlert.show();

			//Stop the event
			return false;
		}

		// Undefined by default.
		AttachmentType attachmentType = AttachmentType.Undefined;

		// A failing type lookup is ignored and leaves the type Undefined, which maps to no sync
		// action.
		try {
			attachmentType = AttachmentAdapter.DetermineAttachmentTypeByMobileAttachmentId(getContext(), a.getInternalIdentifier());
		}
		catch (Exception ex) {
		}

		int syncType = DetermineAttachmentDownloadSyncAction(attachmentType);

		// Only positive codes mark the download status as 1 and queue the sync; -1 queues nothing.
		if (syncType > 0) {
			// Update status
			AttachmentAdapter.UpdateDownloadStatus(getContext(), a.getInternalIdentifier(), 1);

			// Schedule attachment sync
			SyncAdapter syncAdapter = new SyncAdapter(getContext());
			syncAdapter.AddAttachmentAction(a.getInternalItemID(), syncType);
		}

		// Returns true once the space check passes, whether or not an action was queued.
		return true;
	}

	/**
	 * Three outcomes: with access, the download is scheduled now; after an earlier denial, a toast
	 * explains why and false is returned; otherwise the attachment waits for the permission
	 * broadcast and true is returned.
	 */
	private boolean HandleDownloadAttachment(Attachment attachment)
	{
		if(HasAccessIfNotRequestAccess(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_ACCESS_STORAGE, getString(R.string.permission_external_storage))){
			scheduleDownloadAttachment(attachment);
			return true;
		}else if(HasPreviouslyDeniedAccess(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})){
			Toast.makeText(getActivity(), getString(R.string.permission_external_storage), Toast.LENGTH_SHORT).show();
			return false;
		}else{
			// Remember the attachment until the permission is granted.
			attachmentToDownload = attachment;
			return  true;
		}
	}

	/**
	 * Delegates to the host activity, which must be frmAppointmentInfo; any other host throws
	 * inside the try, and the error is logged and false returned.
	 */
	private boolean HasPreviouslyDeniedAccess(final String[] a)
	{
		try {

			//Retrieve the activity
			frmAppointmentInfo activity =(frmAppointmentInfo) getActivity();

			return activity.HasPreviouslyDeniedAccess(a);

		}catch (Exception e){
			LogUtils.LogError(e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Same delegation; besides checking, the host may start a request with the given code and
	 * reason, and a failure here yields false.
	 */
	private boolean HasAccessIfNotRequestAccess(String[] a, int i, String reason)
	{
		try {

			//Retrieve the activity
			frmAppointmentInfo activity =(frmAppointmentInfo) getActivity();

			return  activity.HasAccessIfNotRequestAccess(a, i, reason);

		}catch (Exception e){
			LogUtils.LogError(e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Copies the selection into finals before showing the dialog, because selectedAttachment may
	 * change before the user answers.
	 */
	private void resetForm() {
		final Attachment currentAttachment = selectedAttachment;
		final Appointment currentAppointment = app;

		new AlertDialog.Builder(getActivity())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.attachments_form_reset_form)
				.setMessage(R.string.attachments_form_reset_form_question)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) {
						executeResetForm(currentAppointment, currentAttachment);
					}

				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				})
				.show();
	}

	/**
	 * Online means the application's connection monitor reports CONNECTED.
	 */
	public boolean isConnectedToInternet() {
		return ((Global)getContext().getApplicationContext()).getConnectionMonitor().getState() == ConnectionMonitor.State.CONNECTED;
	}
	/**
	 * Refuses with an offline dialog when the PDF is not on the device and either there is no
	 * connection or not enough space. Otherwise, the working copy is deleted only when the PDF is
	 * available or a download was started or deferred for permission. With the PDF present and a
	 * working copy, the copy is deleted and the toast shown.
	 */
	private void executeResetForm(Appointment currentAppointment, Attachment currentAttachment) {
		File fileForm = new File(PdfAttachmentAdapter.getFullWorkingFileNameFor(currentAppointment, currentAttachment));
		boolean attachmentIsNotAvailable = !AttachmentUtils.AttachmentIsAvailable(getContext(), currentAttachment);
		boolean isOnline = this.isConnectedToInternet();
		boolean spaceAvailable = AttachmentUtils.isSpaceAvailable(getContext(), currentAttachment.getFileSize());

		//When we are offline we can't download the form.
		if(attachmentIsNotAvailable &&  (!isOnline || !spaceAvailable)){
			new AlertDialog.Builder(getActivity())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.list_footer_offline)
					.setMessage(R.string.attachments_form_reset_form_offline)
					.show();
			return;
		}

		//We are online, now check whether we can download the attachment.

		boolean download = false;

		// Either the attachment is available or needs a download.
		if (!attachmentIsNotAvailable || (attachmentIsNotAvailable && downloadAttachment(currentAttachment))) {
			download = true;
		}

		// The local copy should only be deleted if a new download has been started or the attachment is available.
		if (fileForm.exists() &&  download) {
			fileForm.delete();
		}

		if (download)
		    Toast.makeText(getContext().getApplicationContext(), R.string.attachments_form_reset_form_toast, Toast.LENGTH_LONG).show();

		UpdateAndShowHideAttachments();
	}

	/**
	 * Maps an attachment type to a fixed sync action code for SyncAdapter; Undefined and any other
	 * type fall through to -1.
	 */
	private static int DetermineAttachmentDownloadSyncAction(AttachmentType type) {

		switch (type) {

			case ServiceSchedule:
				return 17;

			case Product:
				return 18;

			case Registration:
				return 15;

			case Appointment:
				return 19;

			case ServiceContract:
				return 32;
		}

		// Default
		return -1;
	}

	/**
	 * The attachment_no_activity string is a format pattern that takes the file name.
	 */
	private void ShowFileCantOpen(String filename){
		String msg = getString(R.string.attachment_no_activity);
		msg = String.format(msg, filename);
		Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * The forms screen gets the form id and name, the appointment key and the agenda day, and
	 * opens writable; its result comes back as ACTIVITY_FORMS.
	 */
	private void openDynamicForm(){

		//Check whether we have selected an form.
		if(selectedForm == null)
			return;

		//Define intent
		Intent intent = new Intent(getActivity(), FormsView.class);
		intent.putExtra("formId", selectedForm.getId().toString());
		intent.putExtra("formName", selectedForm.getName());
		intent.putExtra("readonly", false);
		intent.putExtra("internalAppointmentId", app.getInternalitem_id());
		intent.putExtra("date",current_date);

        startActivityForResult(intent, ACTIVITY_FORMS);
	}

	/**
	 * Marks the form Scheduled and starts the download manager, which picks up scheduled forms;
	 * the broadcast receiver refreshes the list later.
	 */
	private void downloadDynamicForm(){

		//Check whether we have selected an form.
		if(selectedForm == null)
			return;

		//Schedule the direct download of the form.
		FormAdapter.UpdateFormDownloadState(selectedForm.getId(), FormDownloadState.Scheduled);

		//Start download.
		FormsDownloadManager.StartDownloadForms();
	}

	/**
	 * Deletes the temporary file under the same postfix UpdateForms checks, so the Reset option
	 * disappears at the next refresh.
	 */
	private void resetDynamicForm(){

		if(selectedForm == null)
			return;

		if(app == null)
			return;

		//create the postfix
		String appointmentNr = "_" + Global.getGlobalApplicationContext().getEmployeeContractID() + "_" + app.getAppointment_id();
		//reset the temp file.
		FormsFileManager.DeleteTempFile(selectedForm.getId(), appointmentNr);
	}

	/**
	 * With no numbers the dial button becomes invisible but keeps its space; otherwise one tap
	 * dials directly or lets the user pick.
	 */
	private void setPhoneOptions(){

		ImageButton dial = (ImageButton) getView().findViewById(R.id.appointmentInfoDial);

		if(phoneNumbers.size()==0){

			dial.setVisibility(View.INVISIBLE);
		}
		else {
			dial.setVisibility(View.VISIBLE);
			dial.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// A single number opens the dialer with "tel:" and the trimmed number,
						// while several open a picker popup; failures starting the dialer are
						// ignored.
						if (phoneNumbers.size() == 1) {
							startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
									+ phoneNumbers.get(0).getNumber().trim())));

						} else {
							optionsDialPhone();
						}
					}
					catch (Exception ex){
					}
				}
			});
		}

	}

	private void optionsDialPhone() {
		PhoneNumberUtils pu = new PhoneNumberUtils();
		pu.showPopup(phoneNumbers, getActivity());
	}

	
	/**
	 * Rebuilds the attachment rows when attachment sync reports changes and the form rows when a
	 * form is updated; one receiver instance serves both actions.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null && !StringUtils.IsNullOrWhiteSpace(intent.getAction()))
            {
                String action = intent.getAction();
				if(action.equals("mch.careware.android.Broadcast.AttachmentSync:AttachmentsUpdated"))
				{
					UpdateAndShowHideAttachments();
				}
				if(action.equals("mch.careware.android.Broadcast.FormAdapter:FormUpdated"))
				{
					UpdateAndShowHideForms();
				}
			}
        }
    };
    
    /**
     * Reacts only to the "mch.careware.android.REQUESTPERMISSION" action and passes its request
     * code on; it reads the extras without a null check.
     */
    protected class PermissionRequestListener extends BroadcastReceiver{
    	@Override
        public void onReceive(Context context, Intent intent) {
    		
    		String action = intent.getAction();
    		if (action.equals("mch.careware.android.REQUESTPERMISSION")) {
    			
    			Bundle b = intent.getExtras();
    			int requestCode = b.getInt("requestCode");
    			
    			HandleAfterReceivePermission(requestCode);
    		}
    		// We ignore other actions.
    	}
    }
    
    
    
    /**
     * Registers the same receiver object under two filters; a single unregisterReceiver call later
     * removes both.
     */
    private void RegisterWatchers() {
    	
    	if (this.getActivity() != null) {
	        this.getActivity().registerReceiver(receiver, 
	        		new IntentFilter("mch.careware.android.Broadcast.AttachmentSync:AttachmentsUpdated"));
			this.getActivity().registerReceiver(receiver,
					new IntentFilter("mch.careware.android.Broadcast.FormAdapter:FormUpdated"));
    	}

		// The flag keeps the permission listener from being registered twice.
		if (!PermissionRequestListenerIsRegistered) {
			LogUtils.LogDebug("FragmentAppointmentInfo: Registering permissionListener");
			permissionsFilter = new IntentFilter();
			permissionsFilter.addAction("mch.careware.android.REQUESTPERMISSION");
			this.getActivity().registerReceiver(permissionListener, permissionsFilter);
			PermissionRequestListenerIsRegistered = true;
		}
	}
    
    /**
     * Needs an attached activity; the permission listener's removal is wrapped so a failed
     * unregister still clears the flag.
     */
    private void UnRegisterWatchers() {
    	
    	this.getActivity().unregisterReceiver(receiver);

		if (PermissionRequestListenerIsRegistered) {
			LogUtils.LogDebug("FragmentAppointmentInfo: Unregistering permissionListener");
			try {
				if (permissionListener != null) {
					this.getActivity().unregisterReceiver(permissionListener);
				}
			} catch (Exception ex) {
			}
			PermissionRequestListenerIsRegistered = false;
		}
    }
    
    /**
     * Drops the receiver after the base teardown, by which time onPause has already unregistered
     * it.
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	receiver = null;
    }


	/**
	 * Both time buttons open the same editor; the clicked button only decides which field gets
	 * focus, and offline taps show a toast instead.
	 */
	@Override
	public void onClick(View view) {

		// router for buttons
		switch (view.getId()) {// router for buttons
			case R.id.buttonPlanAppointmentStart:
			case R.id.buttonPlanAppointmentEnd:

				// when offline, ignore events.
				if (((Global) getContext().getApplicationContext()).getConnectionMonitor().getState() == ConnectionMonitor.State.CONNECTED) {

					// open activity for registrationtimeselection (EDIT)
					Intent editTimesActivity = new Intent(getActivity(), RegistrationTimeEditPopup.class);
					// Ids of 0 mean no existing registration is being edited; the editor starts
					// from the last chosen times, or from the appointment's own when none were
					// chosen.
					editTimesActivity.putExtra("rec_id", 0);
					editTimesActivity.putExtra("internal_id", 0);
					editTimesActivity.putExtra("rec_start", StartTime == null ?
							app.getAppointment_start() : StartTime);
					editTimesActivity.putExtra("resources", app.getAppointmentResources().size());
					editTimesActivity.putExtra("rec_end", EndTime == null ?
							app.getAppointment_end() : EndTime);
					editTimesActivity.putExtra("isApp", true);
					editTimesActivity.putExtra("focusOnStart", view.getId() == R.id.buttonPlanAppointmentStart);

					// Only when the api level is more than PlanningInWeek and when the appointments
					// are weekly planned
					boolean allowDateEdit = ApiHelper.HasApiLevelExcludeInBetween(ApiLevel.PlanningInWeek, ApiLevel.PlanningInWeekLegacy, ApiLevel.LargeRemark) && app.isWeekPlanning();
					editTimesActivity.putExtra("allowEditDate", allowDateEdit);

					startActivityForResult(editTimesActivity, ACTIVITY_EDITTIME);
				}
				else {
					ShowOffline();
				}
				break;
		}
	}

	/**
	 * The PDF spinner is dismissed on every result, since it may have been shown before any
	 * activity was launched.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Bundle data = (intent != null ? intent.getExtras() : null);

		if (pdfLoadingDialog != null && pdfLoadingDialog.isShowing()) {
			pdfLoadingDialog.dismiss();
		}

		// look at the requestcode to support several optional activities.
		if (requestCode == ACTIVITY_EDITTIME && resultCode == android.app.Activity.RESULT_OK) {// request was: enter times

			// when offline, ignore results.
			if (((Global) getContext().getApplicationContext()).getConnectionMonitor().getState() == ConnectionMonitor.State.CONNECTED) {

				// store values
				StartTime = (Date) data.getSerializable("rec_start");
				EndTime = (Date) data.getSerializable("rec_end");

				// run save data..
				AfterTimesChanged();
			}
			else {
				ShowOffline();
			}
		} else if (requestCode == ACTIVITY_PDF) {
			// Returning from the PDF viewer finishes the host activity unless it is already
			// finishing or destroyed.
			android.app.Activity activity = getActivity();

			if (activity == null)
				return;

			// Remove from activitystack.
			if (!activity.isDestroyed() && !activity.isFinishing())
				activity.finish();
		}
		else if (requestCode == ACTIVITY_FORMS) {
			// A registration was made in the form. refresh the activity
			if (data != null && data.containsKey("registrationChanged")) {
				// Remove from activitystack.
				android.app.Activity activity = getActivity();
				if (activity == null)
					return;

				if (!activity.isDestroyed() && !activity.isFinishing())
					activity.finish();
			}
			else {
				// A form closed without registration changes only reloads the form list; this call
				// does not rebuild the rows.
				UpdateForms();
			}
		}
	}

	private void ShowOffline() {
		Toast.makeText(getActivity(), R.string.wcf_offlinenotpossible, Toast.LENGTH_LONG).show();
	}

	/**
	 * Normalises the new times and either saves them or asks about an overnight range. Example
	 * with two resources: 09:00 to 09:00 becomes 09:00 to 09:02 and is saved. 22:00 to 02:00 on
	 * one day is not increasing, so the user is asked; yes moves the end to 02:00 the next day and
	 * saves. An end more than a day after the start is passed through DateTime.mergeDateAndTime
	 * with the start first.
	 */
	private void AfterTimesChanged() {

		// find view
		View view = getView();

		// check not to be null
		if (view == null)
			return;

		if (EndTime != null) {

			// when starttime equals endtime
			if (EndTime.compareTo(StartTime) == 0) {

				// plus minutes, one minute per appointmentResource
				EndTime = DateTime.AddMinutes(EndTime, app.getAppointmentResources().size());
			}

			// update labels
			((Button) view.findViewById(R.id.buttonPlanAppointmentStart)).setText(DateTime.FormatTime(StartTime));
			((Button) view.findViewById(R.id.buttonPlanAppointmentEnd)).setText(DateTime.FormatTime(EndTime));

			// if the new time is not invalid
			if (EndTime != null && StartTime.before(EndTime)) {

				// if after adding one day starttime is before the endtime (overnight planning)
				if (DateTime.AddDay(StartTime).before(EndTime)){

					// merge on
					EndTime = DateTime.mergeDateAndTime(StartTime, EndTime);

				}

				// Run async task
				new UpdateAppointmentTask().execute();
			} else {

				// after the changes, the endhour comes before startdate.. this could or could not be a correct situation, requesting approval.
				new AlertDialog.Builder(getActivity())
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.attention)
						.setMessage(getString(R.string.planappointment_overnight))
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
						{
							// Confirming treats the range as overnight by adding one day to the
							// end before saving.
							public void onClick(DialogInterface dialog, int which)
							{
								// add one day to the endtime
								EndTime = DateTime.AddDay(EndTime);

								// Run async task
								new UpdateAppointmentTask().execute();
							}
						})
						.setNegativeButton(R.string.no, null)
						.show();
			}
		}
	}

	/**
	 * Reapplies the app's locale after a configuration change, which could otherwise restore the
	 * system locale.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LocaleUtils.updateLocale(getActivity());
	}

	/**
	 * The locale-adjusted context is passed to the base class so resources resolve in the app's
	 * language.
	 */
	@Override
	public void onAttach(Context context) {
		// Override the context to ensure that the locale is set correctly
		context = LocaleUtils.updateLocale(context);

		super.onAttach(context);
	}

	/**
	 * Resumes a download deferred by HandleDownloadAttachment once a storage permission broadcast
	 * arrives; other request codes are ignored.
	 */
	private void HandleAfterReceivePermission(int requestCode)
	{
		if (requestCode == REQUEST_ACCESS_STORAGE) {
			//Check whether we got permission for downloading.
			if(attachmentToDownload != null)
				scheduleDownloadAttachment(attachmentToDownload);
		}
	}

	/**
	 * Static and holding only a weak reference so a running load does not keep a closed fragment
	 * alive. doInBackground fills the fragment's fields and onPostExecute writes the views; each
	 * step re-checks that the fragment is still there.
	 */
	private static class LoadAppointmentInfoTask extends AsyncTask<Integer, Integer, Integer>
	{
		private long timeSpan;
		private WeakReference<FragmentAppointmentInfo> fragmentReference;

		LoadAppointmentInfoTask(WeakReference<FragmentAppointmentInfo> fragment)
		{
			super();
			fragmentReference = fragment;
		}

		@Override
		protected Integer doInBackground(Integer... integers) {

			//For performance.
			timeSpan = new Date().getTime();
			LogUtils.LogDebug("LoadAppointmentInfoTask: doInBackground started");

			// Returns early when the fragment was collected or is being removed; onPostExecute
			// makes the same check and does nothing then.
			FragmentAppointmentInfo fragment = fragmentReference.get();

			if(fragment == null || fragment.isRemoving()){
				//Fragment is gone this task cannot work.
				LogUtils.LogDebug("LoadAppointmentInfoTask: doInBackground finished, fragment reference is gone.");
				return 0;
			}

			//Initialize datasources etc
			fragment.GetConfigValues();

			// The appointment is not null-checked after loading, so the type checks below need it
			// to exist.
			fragment.app = AppointmentAdapter.getAppointment(fragment.getContext(), fragment.internalitem_id);
			LoadChartState(fragment.app);

			// Status ids are looked up by code on every load; SetHeader compares them with the
			// appointment's status.
			fragment.toaStatus = AppointmentStatusAdapter.getStatus(fragment.getContext(), "TOA").getId();

			fragment.ovgStatus = AppointmentStatusAdapter.getStatus(fragment.getContext(), "OVG").getId();

			// Client types take the client loader, type 4 the office-task loader and location
			// types the location loader; other types load only attachments, forms and contractors.
			if (ResourceTypeAdapter.IsClient(fragment.app.getAppointmenttype_id())) {
				fragment.getClientInfo();

			} else if (fragment.app.getAppointmenttype_id() == 4) {
				fragment.getOfficeTaskInfo();

			} else if (ResourceTypeAdapter.IsLocation(fragment.app.getAppointmenttype_id())) {
				fragment.getLocationInfo();

			}

			fragment.UpdateAttachments();
			fragment.UpdateForms();
			fragment.RetrieveContractors();

			LogUtils.LogDebug("LoadAppointmentInfoTask: doInBackground finished");

			// onPostExecute does not read the returned value; it re-checks the fragment itself.
			return null;
		}

		//Check to see whether we can edit the times.
		private void LoadChartState(Appointment app){
			// Locks editing when the day of either the start or the end is locked; the end is
			// checked only when the start's day is still open.
			if(app == null)
				return;

			FragmentAppointmentInfo fragment = fragmentReference.get();

			if(fragment == null || fragment.isRemoving()){
				//Fragment is gone this task cannot work.
				LogUtils.LogDebug("LoadAppointmentInfoTask: LoadChartState finished, fragment reference is gone.");
				return;
			}

			fragment.chartStateIsLocked = !ChartStatusAdapter.dayIsNotLocked(app.getAppointment_start(), fragment.EmployeeContractID, 1);

			if(!fragment.chartStateIsLocked)
				fragment.chartStateIsLocked = !ChartStatusAdapter.dayIsNotLocked(app.getAppointment_end(), fragment.EmployeeContractID, 1);

		}

		/**
		 * Runs on the UI thread; the set* method chosen by the same type rules as the loaders
		 * shows the data, then each summary block is filled or hidden.
		 */
		@Override
		protected void onPostExecute(Integer integer) {
			LogUtils.LogDebug("LoadAppointmentInfoTask: OnPostExecute started");
			super.onPostExecute(integer);

			FragmentAppointmentInfo fragment = fragmentReference.get();

			if(fragment == null || fragment.isRemoving()){
				//Fragment is gone this task cannot work.
				LogUtils.LogDebug("LoadAppointmentInfoTask: OnPostExecute finished, fragment reference is gone. execution time: " + (new Date().getTime() - timeSpan) + "ms" );
				return;
			}

			if (ResourceTypeAdapter.IsClient(fragment.app.getAppointmenttype_id())) {
				fragment.setClientInfo();

			} else if (fragment.app.getAppointmenttype_id() == 4) {
				fragment.setOfficeTaskInfo();

			} else if (ResourceTypeAdapter.IsLocation(fragment.app.getAppointmenttype_id())) {
				fragment.setLocationInfo();
			}

			// Set first line
			fragment.SetHeader();

			TextView summaryNotesValue = (TextView) fragment.getView().findViewById(R.id.appointmentInfoSummaryNotes);
			if (fragment.note_summary != null) {
				summaryNotesValue.setText(fragment.note_summary);
			} else {
				fragment.getView().findViewById(R.id.sumNotes).setVisibility(View.GONE);
			}

			TextView summaryKeyValue = (TextView) fragment.getView().findViewById(
					R.id.appointmentInfoSummaryKeyInfo);
			// Key information is hidden when null or empty, while notes, back office and messages
			// are hidden only when null.
			if (fragment.key_info != null && fragment.key_info.length() > 0) {
				summaryKeyValue.setText(fragment.key_info);
			} else {
				fragment.getView().findViewById(R.id.sumKey).setVisibility(View.GONE);
			}

			TextView summaryBackOfficeValue = (TextView) fragment.getView()
					.findViewById(R.id.appointmentInfoSummaryBackOffice);
			if (fragment.backoffice_info != null) {
				summaryBackOfficeValue.setText(fragment.backoffice_info);
			} else {
				fragment.getView().findViewById(R.id.sumBackOffice).setVisibility(View.GONE);
			}

			TextView summaryMessageValue = (TextView) fragment.getView().findViewById(
					R.id.appointmentInfoSummaryMessage);
			if (fragment.message_info != null) {
				summaryMessageValue.setText(fragment.message_info);
			} else {
				fragment.getView().findViewById(R.id.sumMessage).setVisibility(View.GONE);
			}

			TextView summaryOriginalTimesValue = (TextView) fragment.getView().findViewById(
					R.id.appointmentInfoSummaryToa);
			// Original times are shown only when non-blank.
			if (!StringUtils.IsNullOrWhiteSpace(fragment.app.getOriginalTimes())) {
				summaryOriginalTimesValue.setText(fragment.app.getOriginalTimes());
			} else {
				fragment.getView().findViewById(R.id.sumToa).setVisibility(View.GONE);
			}

			fragment.ShowHideNGInfo();

			fragment.getActivityInfo();

			fragment.ShowHideDescriptions();

			fragment.ShowHideRefenceNumber();

			fragment.ShowHideAttachments();

			fragment.ShowHideForms();

			fragment.ShowHideContractors();

			fragment.setPhoneOptions();

			// The main holder, hidden since onActivityCreated, becomes visible only after every
			// section is filled, so partially filled views never show.
			fragment.getView().findViewById(R.id.mainHolder).setVisibility(View.VISIBLE);
			LogUtils.LogDebug("LoadAppointmentInfoTask: OnPostExecute finished, execution time: " + (new Date().getTime() - timeSpan) + "ms" );
		}

		/**
		 * Clears the weak reference when the task object is finalized.
		 */
		@Override
		protected void finalize() throws Throwable {
			fragmentReference = null;	//Loose reference for GC.
			super.finalize();
		}
	}

	/**
	 * Saves the edited times through the online or offline communication layer. The resolve flag
	 * is false on the first attempt and true on a retry after the user accepts an overlap; either
	 * way the shared progress dialog covers the call.
	 */
	private class UpdateAppointmentTask extends AsyncTask<Boolean, Integer, Integer> {
		AgendaUpdateResult Result;
		Context context;
		boolean resolve = false;

		public UpdateAppointmentTask() {

		}

		public UpdateAppointmentTask(boolean resolve) {
			this.resolve = resolve;
		}

		@Override
		protected void onPreExecute() {
			// The dialog goes to the shared field so UpdateAgendaTask can relabel it and finally
			// dismiss it.
			dialog = ProgressDialog.show(getActivity(), getString(R.string.process_moment),
					getString(R.string.planappointment_times_execute));
		}

		@Override
		protected Integer doInBackground(Boolean... para) {

			// Chooses which agenda day the server should return. Starting from the agenda day D,
			// it switches to the start's date only when both start and end fall on a day other
			// than D. Example: D with 00:30 to 01:30 on D+1 sends D+1, while 23:00 on D to 01:00
			// on D+1 keeps D.
			try {

				// set the date for the data refresh
				Date date = current_date;

				// if starttime and endtime are AFTER midnight, change the date.. this is because the data to return would be otherwise these from the agenda view the previous day.
				if (!date.equals(DateTime.getDate(StartTime))) { // if start date has no date difference to date of agendaview

					// if enddate has no date difference to date of agendaview
					if (!date.equals(DateTime.getDate(EndTime))) {

						// startdate
						date = DateTime.getDate(StartTime);
					}
				}

				// Failures leave Result null, which onPostExecute treats as a communication
				// failure.
				Result = CommunicationFactory.getOnOffLineInstance((Global) getContext().getApplicationContext())
						.UpdateAppointment(EmployeeContractID,
								EmployeeContractID, app.getAppointment_id(), date,
								StartTime, EndTime,
								resolve, true, null, null, null);
			} catch (Exception ex) {
			}

			return null;
		}

		/**
		 * A missing result or after-view is treated as offline. A result code other than "OK" is
		 * handled as follows: on a retry an overlap error is shown; "PLAN_FAILED" or
		 * "OVERLAP_CREATED" on the first try asks whether to retry with resolve set; any other
		 * code shows a specific error. "OK" marks success and reloads the agenda.
		 */
		@Override
		public void onPostExecute(Integer result) {

			// check that there was a result (otherwise we assume communication has failed)
			if (Result != null && Result.getAfterView() != null) {

				// true when the result code is not OK
				boolean success = !Result.getResultCode().equals("OK");

				// If there has been an error, but we are still in the overlapping-mode
				if (success && resolve) {

					// Hide old dialog
					dialog.dismiss();

					// If declining anway, no return required.
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(getString(R.string.planappointment_times_error_overlap));
					builder.setNeutralButton(R.string.ok, null);
					builder.setTitle(getString(R.string.attention));
					builder.show();

					// If there was an error, and we are in the overlapping-mode is not yet activated
				} else if (success && (Result.getResultCode().equals("PLAN_FAILED") || Result.getResultCode().equals("OVERLAP_CREATED")) && !resolve) {

					// Hide old dialog
					dialog.dismiss();

					// If there was an error, and we are in the overlapping-mode is not yet activated
					new AlertDialog.Builder(getActivity())
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.attention)
							.setMessage(getString(R.string.planappointment_overlap))
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									// Retries as a new task with resolve set; a retry that fails
									// again ends in the overlap error, not in this question.
									new UpdateAppointmentTask(true).execute();
								}
							})
							.setNegativeButton(R.string.no, null)
							.show();

					// Any other error
				} else if (success) {

					// Hide old dialog
					dialog.dismiss();

					// Codes other than the three listed below leave the builder without a message,
					// so only the title and OK button show.
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

					if (Result.getResultCode().equals("OUT_SHIFT"))
						builder.setMessage(getString(R.string.planappointment_times_error_shift));
					else if (Result.getResultCode().equals("NO_MATCH_EMPLOYEE"))
						builder.setMessage(getString(R.string.planappointment_times_error_employee));
					else if (Result.getResultCode().equals("NO_COLUMN"))
						builder.setMessage(getString(R.string.planappointment_times_error_exists));

					// Not cancelable, so the agenda reload below runs only through the OK button.
					builder.setCancelable(false);
					builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							// "OUT_SHIFT" skips the agenda reload, so the screen stays open; the
							// other errors reload the agenda and close it.
							if (!Result.getResultCode().equals("OUT_SHIFT")) {

								// Refresh agenda
								new UpdateAgendaTask().execute();
							}
						}
					});
					builder.setTitle(getString(R.string.attention));
					builder.show();

					// No error
				} else if (!success) {

					// Show message before finishing
					succeeded = true;

					// Refresh agenda
					new UpdateAgendaTask().execute();
				}
			} else {
				//we must assume communication has failed. no user feedback can be given. hide dialog.
				dialog.dismiss();
				// Without a result the user sees only the offline toast, and the screen stays
				// open.
				ShowOffline();
			}
		}

	}

	/**
	 * Reloads the agenda for the original agenda day, confirms a successful save and then finishes
	 * the host activity whether or not the reload worked.
	 */
	private class UpdateAgendaTask extends AsyncTask<Boolean, Integer, Integer> {

		@Override
		protected void onPreExecute() {

			// Reuses the progress dialog left open by UpdateAppointmentTask; none exists when the
			// reload follows a dismissed error dialog.
			if (dialog != null)
				dialog.setMessage(getString(R.string.load_agenda));
		}

		/**
		 * Errors during the reload are ignored; the activity still finishes.
		 */
		@Override
		protected Integer doInBackground(Boolean... para) {

			// re-get the agendaview
			try {

				// get the agendaview from (EMP) resource
				CommunicationFactory.getOnOffLineInstance((Global) getContext().getApplicationContext())
						.RetrieveServerAgendaView(EmployeeContractID, current_date);

			}
			catch (Exception ex) {
			}

			return null;
		}

		@Override
		public void onPostExecute(Integer result) {

			// Set only on an accepted save, so error paths finish without the saved toast.
			if (succeeded) {

				// show confirmation
				Toast.makeText(getActivity(), R.string.planappointment_times_saved, Toast.LENGTH_LONG).show();
			}

			// cleanup and finish
			if (dialog != null)
				dialog.dismiss();
			// Always finishes the host activity, so the agenda behind it can show the reloaded
			// data.
			getActivity().finish();

		}
	}
}
