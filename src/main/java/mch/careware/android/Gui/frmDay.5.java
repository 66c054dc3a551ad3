package mch.careware.android.Gui;

import HelpLine.Application.Helpers.FormsInFlowHelper;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

import mch.careware.android.Adapter.AppointmentAdapter;
import mch.careware.android.Adapter.AttachmentAdapter;
import mch.careware.android.Adapter.ChartStatusAdapter;
import mch.careware.android.Adapter.ClientAdapter;
import mch.careware.android.Adapter.ExpenseAdapter;
import mch.careware.android.Adapter.RecordedAdapter;
import mch.careware.android.Adapter.RecordedExpenseAdapter;
import mch.careware.android.Adapter.ResourceTypeAdapter;
import mch.careware.android.Adapter.UndefinedRecordedAdapter;
import mch.careware.android.Adapter.UserRightAdapter;
import mch.careware.android.Adapter.WorkTimeAdapter;
import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.AppointmentResource;
import mch.careware.android.Classes.Attachment;
import mch.careware.android.Classes.Client;
import mch.careware.android.Classes.DayItem;
import mch.careware.android.Classes.ExpenseItem;
import mch.careware.android.Classes.Recorded;
import mch.careware.android.Data.GenerateKMRegistrationManager;
import mch.careware.android.Global;
import mch.careware.android.ITaskListener;
import mch.careware.android.R;
import mch.careware.android.Task;
import mch.careware.android.Utils.AttachmentUtils;
import mch.careware.android.Utils.BarcodeHelper;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.InvokeUtils;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.StringUtils;

public final class frmDay extends ListActivity implements
		android.view.View.OnCreateContextMenuListener, Runnable {
	/**
	 * This list is static, so every instance shares it. UpdateAppointmentsTask writes it on a
	 * background thread, and the list adapter reads it on the UI thread after onPostExecute.
	 */
	private static List<DayItem> dayitems;
	private Date currentDate;
	private int currentview = 1;
	private boolean hasGeneratedKMExpense;
	private boolean hasRegistrationRights;
	private long internalItemId;
	private boolean showKM;
	private boolean isAutGenKMOptionBusy;
	private boolean isMenuLocked;
	private boolean dayIsNotLocked;
	private boolean dayIsNotLockedCosts;
	private boolean dayIsRecoverable;
	private boolean planAppointmentAllowed;
	private boolean settingC63;
	String message;
	private ProgressDialog processMomentDialog;
	private ProgressDialog revertingDialog;

	/**
	 * If called off the UI thread, this re-posts itself to the UI thread. A null dialog is
	 * ignored.
	 */
	private void ShowProgressDialog(final ProgressDialog dialog){
		if(!InvokeUtils.InvokeRequired()){
			if(dialog != null)
				dialog.show();
		}
		else{
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ShowProgressDialog(dialog);
				}
			});
		}
	}

	private void HideRevertingDialog(){
		HideProgressDialog(this.revertingDialog);
	}

	private void HideProcessMomentDialog(){
		HideProgressDialog(this.processMomentDialog);
	}

	/**
	 * Like ShowProgressDialog, this runs on the UI thread, and hide keeps the dialog object for
	 * reuse.
	 */
	private void HideProgressDialog(final ProgressDialog dialog){
		if(!InvokeUtils.InvokeRequired()){
			if(dialog != null)
				dialog.hide();
		}
		else{
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					HideProgressDialog(dialog);
				}
			});
		}
	}

	void ShowToast(int resource){
		ShowToast(this.getString(resource));
	}
	/**
	 * Toasts must be made on the UI thread, so a call from a background thread is re-posted.
	 */
	void ShowToast(final String message){
		if(!InvokeUtils.InvokeRequired()){
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
		else{
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ShowToast(message);
				}
			});
		}
	}

	/**
	 * Calls from a background thread are re-posted to the UI thread, so the flag, the dialog and
	 * the toasts are only touched there.
	 */
	void HandleRevertFinished(final Exception error){
		if(InvokeUtils.InvokeRequired()){
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					HandleRevertFinished(error);
				}
			});
		}
		else{
			// The busy flag is cleared whatever the outcome, so generating or reverting can be
			// started again.
			isAutGenKMOptionBusy = false;
			HideRevertingDialog();
			if(error == null){
				Toast.makeText(this, R.string.generatekm_reverted,
						Toast.LENGTH_SHORT).show();
				// The day is only refreshed after a successful revert.
				RefreshDayView();
			}
			else{
				Toast.makeText(this, R.string.generatekm_reverted_failed,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Returning true lets the options menu be displayed even though no items are added here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Adds a remark to the registrations of an appointment in the background.
	 */
	private static class AddRemarkToRegistrationTask extends AsyncTask<Integer, Integer, Integer> {
		/**
		 * The task only holds a weak reference, so it does not keep a closed activity alive. Every
		 * use checks for null and isFinishing first.
		 */
		private WeakReference<frmDay> activityReference;
		private long internalItemId;
		private String remark;
		private boolean showKm;

		AddRemarkToRegistrationTask(frmDay activityContext, long internalItemId, String remark,boolean showKm){
			// only retain a weak reference to the activity
			activityReference =  new WeakReference<frmDay>(activityContext);
			this.internalItemId = internalItemId;
			this.remark = remark;
			this.showKm = showKm;
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			AddRemarkToRegistration(internalItemId, remark);
			return null;
		}

		private void AddRemarkToRegistration(long currentItem, String remark)
		{
			frmDay activity = activityReference.get();
			if ((activity != null) && !activity.isFinishing()) {
				Appointment appointment = AppointmentAdapter.getAppointment(activity, currentItem);
				if (appointment != null && appointment.getAppointmentResources() != null) {
					for (AppointmentResource resource : appointment.getAppointmentResources()) {
						// Only empty or whitespace remarks are filled, so a remark already on a
						// registration is kept.
						if (resource.getRecorded() != null && StringUtils.IsNullOrWhiteSpace(resource.getRecorded().getRecorded_remark()))
							resource.getRecorded().setRecorded_remark(remark);
					}

					// Save appointment to local database
					AppointmentAdapter.saveAppointmentRegistration(activity, appointment);
				}
			}

		}

		@Override
		protected void onPostExecute(Integer result) {
			// returns null if activity has since been claimed by the GC...
			frmDay activity = activityReference.get();
			if ((activity != null) && !activity.isFinishing()) {
				// With showKm set, showKM is called instead of a plain RefreshDayView.
				if (showKm)
					activity.showKM();
				else {
					activity.RefreshDayView();
				}
				super.onPostExecute(result);
			}
		}

		@Override
		protected void finalize() throws Throwable {
			activityReference = null;
			super.finalize();
		}
	}

	/**
	 * Remove the appointment in the background
	 */
	private static class RemoveRegistrationTask
			extends AsyncTask<Integer, Integer, Integer> {

		private WeakReference<frmDay> activityReference;
		private int dayItemType;
		private boolean isEmptyReg;
		private long internalItemId;

		// only retain a weak reference to the activity
		RemoveRegistrationTask(frmDay activityContext, boolean emptyReg, long internalItemId, int dayItemType) {
			activityReference = new WeakReference<frmDay>(activityContext);
			isEmptyReg = emptyReg;
			this.internalItemId = internalItemId;
			this.dayItemType = dayItemType;
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			Remove();
			return null;
		}

		private void Remove() {
			frmDay activity = activityReference.get();
			if ((activity != null) && !activity.isFinishing()) {
				// Empty registrations are removed through UndefinedRecordedAdapter. The result
				// only picks which message is shown after the refresh.
				if (isEmptyReg) {
					boolean result;
					result = UndefinedRecordedAdapter.removeUndefinedRecorded(activity, internalItemId);
					activity.updateAppointments(activity.getString(result ? R.string.registration_removed : R.string.registration_cannot_remove));
				} else {
					// Attachment files are only removed when settingC63 is on. Type 1 passes an
					// appointment and any other type passes a recorded entry, with the other
					// argument null.
					if (activity.settingC63) {
						// Delete file(s) from local storage
						Appointment appointment = null;
						Recorded recorded = null;
						if (dayItemType == 1) {
							appointment = AppointmentAdapter.getAppointment(activity, internalItemId);
						} else {
							recorded = RecordedAdapter.getRecorded(activity, internalItemId);
						}
						AttachmentUtils.CleanUpAttachmentFiles(activity, appointment, recorded);
					}

					// Reset all forms in flow for this appointment when the appointment gets removed
					Appointment appointment = AppointmentAdapter.getAppointment(activity, internalItemId);
					if (appointment != null) {
						List<Attachment> attachments = AttachmentAdapter.GetAppointmentAttachments(activity, appointment.getInternalitem_id());
						if (attachments != null && attachments.size() > 0) {
							for (Attachment attachment : attachments) {
								activity.executeResetForm(appointment, attachment);
							}
						}
					}

					// Delete the registration
					activity.RemoveRegistration(internalItemId, dayItemType);
				}
			}
		}

		@Override
		protected void finalize() throws Throwable {
			activityReference = null;
			super.finalize();
		}
	}

	/**
	 * Prepares the ListView in the background
	 */
	private static class InitializeTask extends AsyncTask<Integer, Integer, Integer> {

		private WeakReference<frmDay> activityReference;
		private long timeSpan;

		// only retain a weak reference to the activity
		InitializeTask(frmDay activityContext) {
			activityReference = new WeakReference<frmDay>(activityContext);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			timeSpan = new Date().getTime();
			LogUtils.LogDebug("InitializeTask: doInBackground started");
			frmDay activity = activityReference.get();
			if ((activity != null) && !activity.isFinishing()) {
				activity.LoadConfigData();
				activity.loadVisiblePriorities();

				LogUtils.LogDebug("InitializeTask: doInBackground finished");
				// The return value is not read by onPostExecute, which checks the activity itself
				// before refreshing.
				return 1;
			} else
				return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			LogUtils.LogDebug("InitializeTask: OnPostExecute started");
			// returns null if activity has since been claimed by the GC...
			frmDay activity = activityReference.get();
			if ((activity != null) && !activity.isFinishing()) {
				activity.RefreshDayView();
				LogUtils.LogDebug("InitializeTask: OnPostExecute finished, execution time: " + (new Date().getTime() - timeSpan) + "ms");
			}
		}

		@Override
		protected void finalize() throws Throwable {
			activityReference = null;
			super.finalize();
		}
	}

	private static class UpdateAppointmentsTask extends AsyncTask<Boolean, Integer, Integer> {
		private WeakReference<frmDay> activityReference;
		private boolean showLoading = false;
		private ProgressDialog dialog;
		private DayItem workTime;
		private String workTimeString;
		private ExpenseItem currentExpenseKm;
		private Date curDateTime;
		private String maleShort;
		private String femaleShort;
		private int employeeContractId;
		private int userId;
		private Date currentDate;
		private String message;
		private long timeSpan;

		// only retain a weak reference to the activity
		UpdateAppointmentsTask(frmDay activityContext, Boolean showLoading, int employeeContractId, int userId, Date currentDate, String message) {
			this.showLoading = showLoading;
			this.employeeContractId = employeeContractId;
			this.userId = userId;
			this.currentDate = currentDate;
			this.message = message;
			// The reference time is taken when the task is built, not when it runs, so later
			// checks in the task all use the same moment.
			curDateTime = DateTime.CurrentDateTime();
			activityReference = new WeakReference<frmDay>(activityContext);
		}

		@Override
		protected Integer doInBackground(Boolean... params) {
			timeSpan = new Date().getTime();
			LogUtils.LogDebug("UpdateAppointmentsTask: doInBackground started");
			frmDay activity = activityReference.get();
			if ((activity != null) && !activity.isFinishing()) {
				// Chart type 1 gates registrations. Type 2, used for dayIsNotLockedCosts, only
				// gates the KM button in onPostExecute.
				activity.dayIsNotLocked =
					ChartStatusAdapter.dayIsNotLocked(currentDate, employeeContractId, 1, activity);

				activity.dayIsRecoverable =
					ChartStatusAdapter.dayIsRecoverable(currentDate, Integer.toString(employeeContractId), 1, activity);

				activity.dayIsNotLockedCosts =
					ChartStatusAdapter.dayIsNotLocked(currentDate, employeeContractId, 2, activity);

				// dayDif stays 0 when the viewed date is today, and curDateTime is then never
				// moved.
				int dayDif = 0;
				if (!DateTime.CurrentDate().equals(this.currentDate)) {
					dayDif = DateTime.getDayDifference(this.currentDate, DateTime.CurrentDateTime());
				}

				if (dayDif != 0) {
					// Open work time is looked up at a moment moved onto the viewed day, except
					// when the viewed day is the calendar date three hours before or after now.
					// For example, at 01:30 while viewing yesterday, now minus 3 hours is 22:30
					// yesterday, so the real current time is kept.
					if ((this.currentDate.before(DateTime.getDate(curDateTime)) && !(this.currentDate.equals(DateTime.getDate(DateTime.AddHours(curDateTime, -3)))))
							|| (this.currentDate.after(DateTime.getDate(curDateTime)) && !(this.currentDate.equals(DateTime.getDate(DateTime.AddHours(curDateTime, 3)))))) {
						// Moving by minus dayDif days keeps the clock time but puts curDateTime on
						// the viewed day, so WorkTimeAdapter searches that day.
						curDateTime = DateTime.AddDays(curDateTime, -dayDif);
					}
				}
				workTime = WorkTimeAdapter.getOpenWorkTimeItem(activity, employeeContractId, curDateTime);
				if (workTime != null) {
					workTimeString = WorkTimeAdapter.getOpenWorkTimeString(activity, employeeContractId, curDateTime);
				}

				currentExpenseKm = ExpenseAdapter.getCurrentKM(activity, employeeContractId);

				activity.hasGeneratedKMExpense =
					RecordedExpenseAdapter.HasGeneratedKMExpense(currentDate, employeeContractId);
				activity.hasRegistrationRights = UserRightAdapter.hasOneOfUserRights(activity, userId,
					new String[] { "2A.1.1", "2A.2.1", "2A.3.1", "2A.9.1", "2B.1.1" });
				dayitems = AppointmentAdapter.getAppointments(activity,
					currentDate, employeeContractId, activity.currentview);
				// Each item gets its appointment and its recorded entry, and either may be null.
				// Flow and barcode flags are set only when an appointment exists.
				for (DayItem item : dayitems) {
					long itemId = item.getInternalItemID();
					Appointment appointment = AppointmentAdapter.getAppointment(activity, itemId);
					Recorded recorded = RecordedAdapter.getRecorded(activity, itemId);
					item.setAppointment(appointment);
					item.setRecorded(recorded);

					if (appointment != null) {
						item.setShouldShowFormInFlow(FormsInFlowHelper.ShouldShowFormInFlow(itemId));
						item.setAppointmentBarcodeShouldShowInFlow(BarcodeHelper.AppointmentShouldShowInFlowAsync(activity, itemId));
						// Gender is resolved from the appointment when one exists, and otherwise
						// from the recorded entry. In both cases only client resource types are
						// resolved.
						if (ResourceTypeAdapter.IsClient(appointment.getAppointmenttype_id())) {
							UpdateGenderAbbreviation(item, AppointmentAdapter.GetClientID(activity, itemId));
						}
					}
					else if (recorded != null){
						if (ResourceTypeAdapter.IsClient(recorded.getResourcetype_id())) {
							UpdateGenderAbbreviation(item, RecordedAdapter.GetClientID(itemId));
						}
					}
				}
				LogUtils.LogDebug("UpdateAppointmentsTask: doInBackground finished");
				return 0;
			} else
				return 0;
		}

		/**
		 * Only the genders "m" and "f" (any case) set an abbreviation. Any other value leaves the
		 * item unchanged. The abbreviations come from onPreExecute and stay null if the activity
		 * was gone then.
		 */
		private void UpdateGenderAbbreviation(DayItem item, Integer clientId) {
			if (clientId == null)
				return;

			Client client = ClientAdapter.getClient(clientId);
			if (client == null || client.getGender() == null ||
				!(client.getGender().equalsIgnoreCase("m") || client.getGender().equalsIgnoreCase("f"))) {
				//this row has no clientInfo, skip processing
				return;
			}
			item.setGenderAbbreviation(client.getGender().equalsIgnoreCase("m") ? maleShort : femaleShort);
		}

		@Override
		protected void onPostExecute(Integer result) {
			LogUtils.LogDebug("UpdateAppointmentsTask: OnPostExecute started");
			// The dialog is dismissed before the activity check, so it closes even when the
			// activity is gone or finishing.
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			// returns null if activity has since been claimed by the GC...
			frmDay activity = activityReference.get();
			if ((activity != null) && !activity.isFinishing()) {
				DateTime time = DateTime.CurrentDate();
				LogUtils.LogDebug("CurrentDate " + DateTime.FormatDateTime(currentDate) + " : " + DateTime.FormatDateTime(time));

				ImageButton buttonWorkTimeAction = (ImageButton) activity.findViewById(R.id.buttonWorkTimeAction);
				// Hide work time button for future dates or when the day is locked
				TextView workTime = (TextView) activity.findViewById(R.id.textCurrentWorktime);
				// The work time button is hidden when curDateTime falls after today, or when the
				// day is locked for registrations. Because curDateTime may have been moved onto
				// the viewed day, past days can still show the button.
				if ((!((DateTime.getDate(curDateTime)).before(time))
						&& !((DateTime.getDate(curDateTime)).equals(time)))
						|| !activity.dayIsNotLocked) {
					buttonWorkTimeAction.setVisibility(View.INVISIBLE);
				} else {
					buttonWorkTimeAction.setVisibility(View.VISIBLE);
					{
						if (activity.dayIsNotLocked) {
							if (this.workTime == null) {
								buttonWorkTimeAction.setImageResource(R.drawable.step_run);
								workTime.setText("");
							} else {
								buttonWorkTimeAction.setImageResource(R.drawable.step_stop);
								workTime.setText(workTimeString);
							}
						}
					}
				}

				ImageButton buttonAction = (ImageButton) activity.findViewById(R.id.buttonKMRegAction);
				if (!activity.showKM || !activity.dayIsNotLockedCosts)
					buttonAction.setVisibility(View.INVISIBLE);
				else {
					buttonAction.setVisibility(View.VISIBLE);
					if (this.currentExpenseKm != null) {
						((ImageButton) activity.findViewById(R.id.buttonKMRegAction)).setImageResource(R.drawable.wheel_stop);
					} else {
						((ImageButton) activity.findViewById(R.id.buttonKMRegAction)).setImageResource(R.drawable.wheel_play);
					}
				}

				((frmDay.EfficientAppAdapter) activity.getListAdapter()).notifyDataSetChanged();
				TextView textViewNoApp = (TextView) activity.findViewById(R.id.textViewNoAppointments);
				// A null list returns early. That skips the empty-day text and the message toast
				// as well.
				if (frmDay.dayitems == null)
					return;
				if (frmDay.dayitems.size() > 0)
					textViewNoApp.setVisibility(View.INVISIBLE);
				else {
					String text;
					if (activity.currentview == 1) {
						text = activity.getString(R.string.dayview_no_appointments);
						if (activity.planAppointmentAllowed) {
							text = text + " " + activity.getString(R.string.dayview_no_appointments_add);
						}
					} else {
						text = activity.getString(R.string.dayview_no_registrations);
						if (activity.hasRegistrationRights && activity.dayIsNotLocked) {
							text = text + " " + activity.getString(R.string.dayview_no_registrations_add);
						}
					}
					textViewNoApp.setText(text);
					textViewNoApp.setVisibility(View.VISIBLE);
				}
				if (!StringUtils.IsNullOrWhiteSpace(message)) {
					Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
				}
				LogUtils.LogDebug("UpdateAppointmentsTask: OnPostExecute finished, execution time: " + (new Date().getTime() - timeSpan) + "ms");
				super.onPostExecute(result);
			}
		}

		@Override
		protected void onPreExecute() {
			frmDay activity = activityReference.get();
			if ((activity != null) && !activity.isFinishing()) {
				maleShort = activity.getString(R.string.gender_abbrev_male);
				femaleShort = activity.getString(R.string.gender_abbrev_female);
				if (showLoading) {
					// The dialog is built on the application context, not on the activity. It only
					// exists when showLoading was requested and the activity was alive in
					// onPreExecute.
					Context context = Global.getGlobalApplicationContext();
					dialog = ProgressDialog.show(context, context.getResources().getString(R.string.process_moment),
						context.getResources().getString(R.string.process_moment));
				}
			}
		}

		@Override
		protected void finalize() throws Throwable {
			activityReference = null;
			super.finalize();
		}
	}

	private class RevertGeneratedKMResultHandler implements ITaskListener<Boolean>{
		public RevertGeneratedKMResultHandler() {}

		@Override
		public void Completed(Task<Boolean> sender, Boolean result){
			HandleRevertFinished(null);
		}

		@Override
		public void Faulted(Task<Boolean> sender, Exception exception){
			HandleRevertFinished(exception);
		}

		@Override
		public void Canceled(Task<Boolean> sender){
			// A cancel passes on whatever exception the task holds. A null one goes down the
			// success path, showing the reverted toast and refreshing.
			HandleRevertFinished(sender.GetException());
		}
	}

	private class ValidateCanGenerateHandler implements ITaskListener<Boolean>{
		public ValidateCanGenerateHandler() {}

		@Override
		public void Completed(Task<Boolean> sender, Boolean result){
			HandleCompletedOnMainThread();
		}

		private void HandleCompletedOnMainThread(){
			if(InvokeUtils.InvokeRequired()){
				frmDay.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						HandleCompletedOnMainThread();
					}
				});
			}
			else{
				ActivityFactory factory = ActivityFactory.GetDefaultInstance();
				Intent intent = factory.CreateGenerateKMWizard(currentDate);
				// The dialog is hidden before the wizard starts, so it does not stay on screen
				// behind the wizard.
				HideProcessMomentDialog();
				startActivityForResult(intent, 5);
			}
		}

		@Override
		public void Faulted(Task<Boolean> sender, Exception exception){
			HideProcessMomentDialog();
			ShowToast(GenerateKMRegistrationManager.
					CreateMessageFromValidateError(getApplicationContext(), exception));
			SetAutGenKMOptionAvailable();
		}

		@Override
		public void Canceled(Task<Boolean> sender){
			HideProcessMomentDialog();
			ShowToast(GenerateKMRegistrationManager.
					CreateMessageFromValidateError(getApplicationContext(), sender.GetException()));
			SetAutGenKMOptionAvailable();
		}

		/**
		 * Both flags must be cleared together, or the option stays blocked after a failed
		 * validation.
		 */
		private void SetAutGenKMOptionAvailable(){
			isAutGenKMOptionBusy = false;
			isMenuLocked = false;
		}
	}
}
