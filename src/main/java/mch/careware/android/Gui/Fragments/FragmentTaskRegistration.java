/*
 * Lets a user record the registered start and end times, the state and a result text for one
 * external task that belongs to an appointment, and then save those changes. onCreate reads the
 * arguments. onActivityCreated binds views, the close dialog and listeners. The first onResume
 * loads the task and appointment, keeps a baseline copy of the editable fields and fills the
 * widgets. Every edit (date picker handler, time popup result, spinner, text watcher) writes into
 * taskViewModel, re-runs validation and shows the save area only while the model differs from the
 * baseline. Saving a task that has just become completed first asks for confirmation, and a
 * successful save finishes the host activity.
 */
package mch.careware.android.Gui.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import mch.careware.android.Adapter.AppointmentAdapter;
import mch.careware.android.Adapter.ExternalTasks.ExternalTaskAdapter;
import mch.careware.android.Adapter.ExternalTasks.ExternalTaskReadAdapter;
import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.ExternalTasks.ExternalTaskUpdateModel;
import mch.careware.android.Control.RegistrationTimeEditPopup;
import mch.careware.android.R;
import mch.careware.android.Utils.ColorHelper;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.ExternalTaskHelper;
import mch.careware.android.Utils.ExternalTasks.ExternalTaskStateHelper;
import mch.careware.android.Utils.ExternalTasks.ExternalTaskUpdateHelper;
import mch.careware.android.Utils.Nullable;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.ViewModels.ExternalTaskStateViewModel;
import mch.careware.android.ViewModels.ExternalTaskViewModel;

public class FragmentTaskRegistration extends Fragment
		implements AdapterView.OnItemSelectedListener, View.OnClickListener,
		DialogInterface.OnCancelListener, android.content.DialogInterface.OnClickListener {
	/**
	 * Request code for the time popup, matched in onActivityResult to route its result to
	 * HandleTimes.
	 */
	private static final int ACTIVITY_PICKTIME = 101;

	private Spinner stateSpinner;
	private TextView errorTextView;
	private EditText resultText;
	private Button startDateButton;
	private Button startTimeButton;
	private Button endDateButton;
	private Button endTimeButton;
	private Date date;
	private UUID taskId;
	/**
	 * Set by RetrieveData so that later onResume calls keep the edits in progress instead of
	 * reloading them.
	 */
	private boolean dataRetrieved;
	private ArrayAdapter<ExternalTaskStateViewModel> stateAdapter;
	private Integer previousSelection = 0;
	private boolean isReadOnly;
	/**
	 * Rebuilt from the task's loaded state in SetTaskStateOptions; both that method and
	 * ResetTaskModelToOriginal select position 0 of this list.
	 */
	private List<ExternalTaskStateViewModel> states = new ArrayList<>();
	private long internalAppointmentId;
	/**
	 * Working copy that every handler edits; it is null when the task could not be read.
	 */
	private ExternalTaskViewModel taskViewModel;
	/**
	 * Baseline holding only end, start, result and state as loaded; HasChanged compares against it
	 * to decide save visibility and whether a save does anything.
	 */
	private ExternalTaskViewModel originalTaskViewModel;
	private Appointment appointment;
	private AlertDialog dialogCloseAppointment;
	/**
	 * Records which date button opened the picker, because the handler message carries only day,
	 * month and year.
	 */
	private boolean startSelected;
	private View registrationSaveContainer;
	private Button saveButton;
	private Button cancelButton;

	/**
	 * Receives the date chosen in DatePickerDialogFragment; only the day part is used, since both
	 * update methods merge it with an existing time.
	 */
	Handler datePickerHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			int day = bundle.getInt("set_day");
			int month = bundle.getInt("set_month");
			int year = bundle.getInt("set_year");

			Calendar calendar = Calendar.getInstance();
			// Month is zero-based, as PickDate wrote it from Calendar.MONTH, so no offset is
			// applied.
			calendar.set(year, month, day, 0, 0, 0);
			Date date = calendar.getTime();

			if (startSelected) {
				HandleUpdateStartDate(date);
			} else {
				HandleUpdateEndDate(date);
			}
		}
	};
	private TextWatcher resultTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (taskViewModel == null)
				return;
			taskViewModel.setResult(s.toString());
			// Blank input is stored as null, so whitespace counts the same as no result when
			// compared with the baseline.
			if (StringUtils.IsNullOrWhiteSpace(taskViewModel.getResult()))
				taskViewModel.setResult(null);
			UpdateSaveArea();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ReadArguments();
	}

	/**
	 * Without arguments taskId stays null and onResume does nothing, leaving the form empty.
	 */
	private void ReadArguments() {
		Bundle b = getArguments();
		if (b != null) {
			taskId = UUID.fromString(b.getString("taskId"));
			internalAppointmentId = b.getLong("internalAppointmentId");
			// A missing or unparsable date argument falls back to today.
			try {
				if (b.containsKey("date"))
					date = DateTime.ParseDateTime(b.getString("date"));
				else
					date = DateTime.Today();
			} catch (ParseException e) {
				date = DateTime.Today();
			}
		}
	}

	/**
	 * Views are looked up here because getView() only returns the layout after onCreateView;
	 * FindViews must run before SetListeners, which attaches to the found views.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		FindViews();
		CreateDialogs();
		SetListeners();

		super.onActivityCreated(savedInstanceState);
	}

	private void FindViews() {
		stateSpinner = (Spinner)getView().findViewById(R.id.spinnerExternalTaskState);
		startDateButton = (Button)getView().findViewById(R.id.registrationButtonStartDate);
		startTimeButton = (Button)getView().findViewById(R.id.registrationButtonStartTime);
		endDateButton = (Button)getView().findViewById(R.id.registrationButtonEndDate);
		endTimeButton = (Button)getView().findViewById(R.id.registrationButtonEndTime);
		resultText = (EditText)getView().findViewById(R.id.resultEdit);
		errorTextView = (TextView)getView().findViewById(R.id.registrationErrorText);
		registrationSaveContainer = getView().findViewById(R.id.registrationEditHolder);
		saveButton = (Button)getView().findViewById(R.id.registrationEditSave);
		cancelButton = (Button)getView().findViewById(R.id.registrationEditCancel);
	}

	private void CreateDialogs() {
		// One dialog is built and reused for every close confirmation; this fragment receives both
		// buttons and cancellation.
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.externaltask_close_task_title);
		builder.setPositiveButton(R.string.ok, this);
		builder.setNegativeButton(R.string.cancel, this);
		builder.setOnCancelListener(this);
		dialogCloseAppointment = builder.create();
	}

	private void SetListeners() {
		startDateButton.setOnClickListener(this);
		startTimeButton.setOnClickListener(this);
		endDateButton.setOnClickListener(this);
		endTimeButton.setOnClickListener(this);
		resultText.addTextChangedListener(resultTextWatcher);
		saveButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Nothing is inflated when there is no parent container.
		if (container == null)
			return null;

		// The root is a LinearLayout, which onResume relies on when it clears the form for a
		// missing task.
		return (LinearLayout) inflater.inflate(R.layout.fragment_taskregistration, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (taskId == null) {
			return;
		}

		// Only the first resume loads data; if the task is not found, all child views are removed
		// so no widget works on a null model.
		if (!dataRetrieved) {
			RetrieveData();
			if (taskId != null && taskViewModel != null) {
				SetData();
			} else {
				((LinearLayout) getView()).removeAllViews();
			}
		}
	}

	/**
	 * The baseline copy is taken right after loading, before SetData lets widgets write into the
	 * model (for example, the spinner selection firing onItemSelected).
	 */
	private void RetrieveData() {
		taskViewModel = ExternalTaskReadAdapter.GetExternalTask(getContext(), taskId);
		appointment = AppointmentAdapter.getAppointment(getContext(), internalAppointmentId);
		CopyViewModelToOriginal();
		dataRetrieved = true;
	}

	private void CopyViewModelToOriginal() {
		if (taskViewModel == null)
			return;

		originalTaskViewModel = new ExternalTaskViewModel();
		originalTaskViewModel.setRegisteredEnd(taskViewModel.getRegisteredEnd());
		originalTaskViewModel.setRegisteredStart(taskViewModel.getRegisteredStart());
		originalTaskViewModel.setResult(taskViewModel.getResult());
		originalTaskViewModel.setState(taskViewModel.getState());
	}

	/**
	 * Returns silently when nothing changed or validation fails. confirmClose is true only when
	 * called from the dialog's OK button, which skips the prompt. Example: baseline reserved, new
	 * state completed → the first call shows the dialog, and OK calls back with true and saves. A
	 * failed update shows a toast and keeps the fragment open.
	 */
	private void TrySaveTask(boolean confirmClose) {
		if (!ExternalTaskUpdateHelper.HasChanged(taskViewModel, originalTaskViewModel))
			return;

		if (HasErrors())
			return;

		if (!confirmClose && RequireConfirmCloseAppointmentWhenNeeded()) {
			RequestCloseAppointment();
			return;
		}

		ExternalTaskUpdateModel updateModel = ExternalTaskUpdateHelper.GetUpdateModel(taskViewModel, originalTaskViewModel);
		if (!ExternalTaskAdapter.UpdateExternalTask(taskViewModel.getInternalItemId(), updateModel)) {
			Toast.makeText(getActivity(), R.string.registration_failed, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(getActivity(), R.string.registration_saved, Toast.LENGTH_LONG).show();
			getActivity().finish();
		}
	}

	/**
	 * Reverts all four edited fields. setText fires the watcher again, and setSelection(0, true)
	 * triggers onItemSelected, which writes spinner item 0's state into the model.
	 */
	private void ResetTaskModelToOriginal() {
		taskViewModel.setResult(originalTaskViewModel.getResult());
		resultText.setText(originalTaskViewModel.getResult());

		taskViewModel.setRegisteredStart(originalTaskViewModel.getRegisteredStart());
		taskViewModel.setRegisteredEnd(originalTaskViewModel.getRegisteredEnd());
		SetTimes();

		taskViewModel.setState(originalTaskViewModel.getState());
		stateSpinner.setSelection(0, true);

		UpdateAfterTimeOrDateChange();
	}

	/**
	 * Fills the widgets from the loaded model; each step reads taskViewModel directly.
	 */
	private void SetData() {
		SetReadOnly();
		SetTaskStateOptions();
		SetTimes();
		SetResult();
	}

	private void SetReadOnly() {
		// Fields are editable only while the state is reserved and not completed; a missing model
		// counts as read-only.
		isReadOnly = taskViewModel == null || ExternalTaskHelper.IsStateCompleted(taskViewModel.getState());
		boolean isReserved = taskViewModel != null && ExternalTaskHelper.IsStateReserved(taskViewModel.getState());

		stateSpinner.setEnabled(!isReadOnly && isReserved);

		startDateButton.setEnabled(!isReadOnly && isReserved);
		startTimeButton.setEnabled(!isReadOnly && isReserved);
		endDateButton.setEnabled(!isReadOnly && isReserved);
		endTimeButton.setEnabled(!isReadOnly && isReserved);
		resultText.setEnabled(!isReadOnly && isReserved);
		resultText.clearFocus();
	}

	private void SetTaskStateOptions() {
		// The offered states depend on the task's current state.
		states = ExternalTaskStateHelper.GetStates(getContext(), taskViewModel.getState());
		stateAdapter = new ArrayAdapter<ExternalTaskStateViewModel>(getActivity(), android.R.layout.simple_spinner_item, states);
		stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		stateSpinner.setAdapter(stateAdapter);
		stateSpinner.setOnItemSelectedListener(this);

		// The listener is already attached, so this selection reaches onItemSelected and writes
		// item 0's state into the model.
		stateSpinner.setSelection(0);
	}

	private void SetTimes() {
		SetStartTime();
		SetEndTime();
		UpdateAfterTimeOrDateChange();
	}

	/**
	 * Without a registered start, a grey placeholder shows the appointment start's date and
	 * "--:--" for the time; otherwise the real start is shown in black.
	 */
	private void SetStartTime() {
		if (taskViewModel.getRegisteredStart() == null || !taskViewModel.getRegisteredStart().hasValue()) {
			int color = ColorHelper.getColor(getContext(), R.color.action_grey);
			startDateButton.setTextColor(color);
			startTimeButton.setTextColor(color);
			startDateButton.setText(DateTime.FormatPrintRegistration(GetPossibleStartDate()));
			startTimeButton.setText("--:--");
		} else {
			startDateButton.setTextColor(Color.BLACK);
			startTimeButton.setTextColor(Color.BLACK);
			Date start = taskViewModel.getRegisteredStart().getValue();
			startDateButton.setText(DateTime.FormatPrintRegistration(start));
			startTimeButton.setText(DateTime.FormatTime(start));
		}
	}

	/**
	 * Same as SetStartTime for the end; the placeholder date comes from GetPossibleEndDate(true).
	 */
	private void SetEndTime() {
		if (taskViewModel.getRegisteredEnd() == null || !taskViewModel.getRegisteredEnd().hasValue()) {
			int color = ColorHelper.getColor(getContext(), R.color.action_grey);
			endDateButton.setTextColor(color);
			endTimeButton.setTextColor(color);

			endDateButton.setText(DateTime.FormatPrintRegistration(GetPossibleEndDate(true)));
			endTimeButton.setText("--:--");
		} else {
			endDateButton.setTextColor(Color.BLACK);
			endTimeButton.setTextColor(Color.BLACK);

			Date end = taskViewModel.getRegisteredEnd().getValue();
			endDateButton.setText(DateTime.FormatPrintRegistration(end));
			endTimeButton.setText(DateTime.FormatTime(end));
		}
	}

	/**
	 * Opens the time popup with date editing disabled. Start is always sent (the registered one or
	 * the appointment start). End is null when the start is edited and no end is registered, and
	 * otherwise it is the registered or derived end.
	 */
	private void PickTime(boolean isStart) {
		Date start = GetPossibleStartDate();
		Date end;
		if (taskViewModel.getRegisteredEnd() == null || !taskViewModel.getRegisteredEnd().hasValue()) {
			if (isStart)
				end = null;
			else
				end = GetPossibleEndDate(true);
		} else {
			end = taskViewModel.getRegisteredEnd().getValue();
		}

		Intent intent = new Intent(getActivity(), RegistrationTimeEditPopup.class);
		intent.putExtra("rec_start", start);
		intent.putExtra("isApp", false);
		intent.putExtra("resources", 1);
		intent.putExtra("rec_end", end);
		intent.putExtra("planned_end", taskViewModel.getPlannedEnd());
		intent.putExtra("focusOnStart", isStart);
		intent.putExtra("allowEditDate", false);

		this.getActivity().startActivityForResult(intent, ACTIVITY_PICKTIME);
	}

	/**
	 * Registered start if present, otherwise the appointment start, so callers always get a date
	 * to show or merge with.
	 */
	private Date GetPossibleStartDate() {
		if (taskViewModel.getRegisteredStart() != null && taskViewModel.getRegisteredStart().hasValue())
			return taskViewModel.getRegisteredStart().getValue();

		return appointment.getAppointment_start();
	}

	/**
	 * Registered end if present, otherwise the appointment end, corrected against a registered
	 * start. Example: start 5th 22:00, no end, appointment end 4th 21:00 → merged onto the start's
	 * day as 5th 21:00, still not after the start. With showNull false, a day is added to give 6th
	 * 21:00; with true it stays 5th 21:00.
	 */
	private Date GetPossibleEndDate(boolean showNull) {
		Date endDate;

		if (taskViewModel.getRegisteredEnd() != null && taskViewModel.getRegisteredEnd().hasValue()) {
			endDate = taskViewModel.getRegisteredEnd().getValue();
		} else {
			endDate =  appointment.getAppointment_end();
		}

		if (taskViewModel.getRegisteredStart() != null && taskViewModel.getRegisteredStart().hasValue()
				&& (taskViewModel.getRegisteredEnd() == null || !taskViewModel.getRegisteredEnd().hasValue())) {
			if (!endDate.after(taskViewModel.getRegisteredStart().getValue())) {
				endDate = DateTime.mergeDateAndTime(taskViewModel.getRegisteredStart().getValue(), endDate);
				if (!showNull && !endDate.after(taskViewModel.getRegisteredStart().getValue())) {
					endDate = DateTime.AddDay(endDate);
				}
			}
		}

		return endDate;
	}

	/**
	 * startSelected is set before the picker is shown because datePickerHandler reads it when the
	 * date comes back.
	 */
	private void PickDate(boolean isStart) {
		Date date = isStart ? GetPossibleStartDate() : GetPossibleEndDate(true);
		startSelected = isStart;
		Bundle bundle = new Bundle();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		bundle.putInt("set_day", calendar.get(Calendar.DAY_OF_MONTH));
		bundle.putInt("set_month", calendar.get(Calendar.MONTH));
		bundle.putInt("set_year", calendar.get(Calendar.YEAR));

		DatePickerDialogFragment d = new DatePickerDialogFragment();
		d.setHandler(datePickerHandler);
		d.setArguments(bundle);
		// The picker is shown as a dialog fragment added under the "date_picker" tag.
		FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
		fragmentManager.add(d, "date_picker");
		fragmentManager.commit();
	}

	/**
	 * The popup returns dates whose times are merged onto the current start or end day. Start is
	 * handled first so the end check sees the new start. A returned end that is not after the
	 * start is placed on the day after the start; for example, start 5th 22:00 and end 01:00 gives
	 * 6th 01:00.
	 */
	private void HandleTimes(Intent data) {
		Bundle extras = data.getExtras();
		Date recStart = (Date)extras.getSerializable("rec_start");
		Date recEnd = (Date) extras.getSerializable("rec_end");
		if (recStart != null) {
			taskViewModel.setRegisteredStart(new Nullable<Date>(DateTime.mergeDateAndTime(GetPossibleStartDate(), recStart)));
			SetStartTime();
		}

		if (recEnd != null) {
			taskViewModel.setRegisteredEnd(new Nullable<Date>(DateTime.mergeDateAndTime(GetPossibleEndDate(true), recEnd)));

			if (taskViewModel.getRegisteredStart() != null && taskViewModel.getRegisteredStart().hasValue()) {
				if (!recEnd.after(taskViewModel.getRegisteredStart().getValue())) {
					taskViewModel.setRegisteredEnd(new Nullable<Date>(
							DateTime.mergeDateAndTime(DateTime.AddDay(taskViewModel.getRegisteredStart().getValue()), recEnd)));
				}
			}
			SetEndTime();
		}

		UpdateAfterTimeOrDateChange();
	}

	/**
	 * Keeps the current start time (or the appointment start time) and applies the picked day. If
	 * the start then passes the registered end, the end moves to the day after the picked date and
	 * keeps its time. Example: end 5th 10:00, start picked as 7th 08:00 → end becomes 8th 10:00.
	 */
	private void HandleUpdateStartDate(Date date) {
		Date startDateTime = DateTime.mergeDateAndTime(date, GetPossibleStartDate());
		taskViewModel.setRegisteredStart(new Nullable<Date>(startDateTime));
		SetStartTime();

		if (taskViewModel.getRegisteredEnd() != null && taskViewModel.getRegisteredEnd().hasValue() && startDateTime.after(taskViewModel.getRegisteredEnd().getValue())) {
			taskViewModel.setRegisteredEnd(new Nullable<Date>(
					DateTime.mergeDateAndTime(DateTime.AddDay(date), taskViewModel.getRegisteredEnd().getValue())));
			SetEndTime();
		}

		UpdateAfterTimeOrDateChange();
	}

	/**
	 * Keeps the current end time and applies the picked day. A missing start is filled from the
	 * planned start. If the start is then after the end, the start moves to the day before the
	 * picked date and keeps its time. Example: start 5th 09:00, end picked as 3rd 17:00 → start
	 * becomes 2nd 09:00.
	 */
	private void HandleUpdateEndDate(Date date) {
		Date endDateTime = DateTime.mergeDateAndTime(date, GetPossibleEndDate(true));
		taskViewModel.setRegisteredEnd(new Nullable<Date>(endDateTime));
		SetEndTime();

		if ((taskViewModel.getRegisteredStart() == null || !taskViewModel.getRegisteredStart().hasValue())
				&& taskViewModel.getPlannedStart() != null) {
			taskViewModel.setRegisteredStart(new Nullable<Date>(taskViewModel.getPlannedStart()));
			SetStartTime();
		}
		if (taskViewModel.getRegisteredStart() != null && taskViewModel.getRegisteredStart().hasValue()
				&& taskViewModel.getRegisteredStart().getValue().after(endDateTime)) {
			taskViewModel.setRegisteredStart(new Nullable<Date>(
					DateTime.mergeDateAndTime(DateTime.AddDays(date, -1), taskViewModel.getRegisteredStart().getValue())));
			SetStartTime();
		}

		UpdateAfterTimeOrDateChange();
	}

	/**
	 * Central refresh after every edit: error marker, duration text and save area. The duration
	 * appears only without errors and with a registered end, and uses GetPossibleEndDate(false).
	 * Example: 08:00 to 09:30 gives 90 minutes, formatted by Minutes2String.
	 */
	private void UpdateAfterTimeOrDateChange() {
		boolean anyError = HasErrors();
		// These two views are looked up on each call rather than kept in fields.
		View startErrorView = getView().findViewById(R.id.registrationDateError);
		TextView durationText = (TextView) getView().findViewById(R.id.registrationDuration);
		if (anyError) {
			startErrorView.setVisibility(View.VISIBLE);
			durationText.setText("--:--");
		} else {
			startErrorView.setVisibility(View.GONE);
			if (taskViewModel == null || taskViewModel.getRegisteredEnd() == null
					|| !taskViewModel.getRegisteredEnd().hasValue()) {
				durationText.setText("--:--");
			} else {
				int duration = DateTime.getMinuteDifferenceAsInt(GetPossibleEndDate(false), GetPossibleStartDate());
				durationText.setText(DateTime.Minutes2String(duration));
			}
		}

		UpdateSaveArea();
	}

	/**
	 * A blank result leaves the field empty; setText fires the watcher, which stores the same text
	 * again.
	 */
	private void SetResult() {
		if (taskViewModel != null && !StringUtils.IsNullOrWhiteSpace(taskViewModel.getResult())) {
			resultText.setText(taskViewModel.getResult());
		}
	}

	/**
	 * Runs after every text, time or state change, so the save and cancel buttons show only while
	 * there is something to save or revert.
	 */
	private void UpdateSaveArea() {
		registrationSaveContainer.setVisibility(ExternalTaskUpdateHelper.HasChanged(taskViewModel, originalTaskViewModel)
				? View.VISIBLE : View.GONE);
	}

	/**
	 * Also writes the matching message into errorTextView, and the first failing check decides
	 * which message shows. A completed state needs an end, and the end must be strictly after the
	 * start, so equal times such as 10:00 to 10:00 count as an error.
	 */
	private boolean HasErrors() {
		if (ExternalTaskHelper.IsStateCompleted(taskViewModel.getState())
				&& (taskViewModel.getRegisteredEnd() == null || !taskViewModel.getRegisteredEnd().hasValue())) {
			errorTextView.setText(R.string.externaltask_error_state_times_empty);
			return true;
		}

		if (taskViewModel.getRegisteredStart() != null && taskViewModel.getRegisteredStart().hasValue()
				&& taskViewModel.getRegisteredEnd() != null && taskViewModel.getRegisteredEnd().hasValue()) {
			if (!taskViewModel.getRegisteredEnd().getValue().after(taskViewModel.getRegisteredStart().getValue())) {
				errorTextView.setText(R.string.externaltask_error_state_times_order);
				return true;
			}
		}

		return false;
	}

	/**
	 * Also fires for programmatic setSelection calls, so every selection path updates the model's
	 * state.
	 */
	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long arg3) {
		ExternalTaskStateViewModel selectedState = (ExternalTaskStateViewModel)adapterView.getItemAtPosition(position);
		taskViewModel.setState(selectedState.getState());
		UpdateAfterTimeOrDateChange();
	}

	/**
	 * True only when the model is completed and the baseline was not, so only a newly completed
	 * task asks for confirmation before saving.
	 */
	private boolean RequireConfirmCloseAppointmentWhenNeeded() {
		if (!ExternalTaskHelper.IsStateCompleted(taskViewModel.getState())) {
			return false;
		}

		boolean newlyCompleted = ExternalTaskHelper.IsStateCompleted(taskViewModel.getState())
				&& !ExternalTaskHelper.IsStateCompleted(originalTaskViewModel.getState());
		return newlyCompleted;
	}

	/**
	 * Any visible instance is dismissed first, then the message is rebuilt with the task subject
	 * and the dialog is shown again.
	 */
	public void RequestCloseAppointment() {
		if (dialogCloseAppointment != null && dialogCloseAppointment.isShowing())
			dialogCloseAppointment.dismiss();

		dialogCloseAppointment.setMessage(String.format(getResources().getString(R.string.externaltask_close_task_message),
				taskViewModel.getSubject()));
		dialogCloseAppointment.show();
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	/**
	 * Click handler for the four date and time buttons and for save and cancel; any other id is
	 * ignored.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.registrationButtonEndDate:
				PickDate(false);
				break;
			case R.id.registrationButtonEndTime:
				PickTime(false);
				break;
			case R.id.registrationButtonStartDate:
				PickDate(true);
				break;
			case R.id.registrationButtonStartTime:
				PickTime(true);
				break;
			case R.id.registrationEditSave:
				TrySaveTask(false);
				break;
			case R.id.registrationEditCancel:
				ResetTaskModelToOriginal();
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes are passed to the base implementation.
		switch (requestCode) {
			case ACTIVITY_PICKTIME:
				// A cancelled picker leaves the times unchanged.
				if (resultCode == Activity.RESULT_OK) {
					HandleTimes(data);
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Comparing against dialogCloseAppointment ignores clicks from any other dialog.
	 */
	@Override
	public void onClick(DialogInterface di, int which) {
		if (di == dialogCloseAppointment) {
			HandleDialogCloseAppointmentResult(which);
		}
	}

	/**
	 * Dismissing the dialog by back or an outside tap is treated like pressing cancel.
	 */
	@Override
	public void onCancel(DialogInterface di) {
		if (di == dialogCloseAppointment) {
			ResetToOriginalState();
		}
	}

	/**
	 * Any button other than OK reverts the state choice instead of saving.
	 */
	private void HandleDialogCloseAppointmentResult(int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			TrySaveTask(true);
		} else {
			ResetToOriginalState();
		}
	}

	/**
	 * Moves the spinner back to previousSelection; onItemSelected then writes that item's state
	 * into the model. Times and result are left as they are.
	 */
	private void ResetToOriginalState() {
		stateSpinner.setSelection(previousSelection);
		UpdateAfterTimeOrDateChange();
	}
}
