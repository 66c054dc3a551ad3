/*
 * Runs a dynamic form screen from start to end. It parses form JSON into a definition, seeds a
 * FormDataManager with the stored data and the caller's values, and builds validators and a layout
 * tree from them. It then creates one Android view per layout model inside group views and listens
 * to every view it creates. Each data change goes into the shared data manager, is copied to every
 * model bound to the same scope, and then the signature lock, form rules and validation run again.
 * The expected order is to set InternalAppointmentId and the flags, call LoadAppointmentData, then
 * ReadForm, then CreateView. Results from started activities come back through the public Handle
 * methods, SerializeForm produces the JSON to store, and Dispose drops the activity, view and
 * listener references.
 */
package HelpLine.Forms.ViewModels;

import HelpLine.Forms.Enums.DateTimeType;
import HelpLine.Forms.Enums.TextType;
import HelpLine.Forms.Events.FormBarcodeClickListener;
import HelpLine.Forms.Events.FormDatePickerListener;
import HelpLine.Forms.Events.FormDropDownPickerListener;
import HelpLine.Forms.Events.FormMediaRequestListener;
import HelpLine.Forms.Events.FormPhotoListViewClickListener;
import HelpLine.Forms.Events.FormSignatureClickListener;
import HelpLine.Forms.Events.FormStopRegistrationListener;
import HelpLine.Forms.Events.FormStopRegistrationRequestListener;
import HelpLine.Forms.Events.FormTextViewFocusInViewRequestListener;
import HelpLine.Forms.Events.FormViewEventListener;
import HelpLine.Forms.Factories.FormLayoutFactory;
import HelpLine.Forms.Factories.FormValidationFactory;
import HelpLine.Forms.Handlers.FormDatePickerHandler;
import HelpLine.Forms.Handlers.FormDateTimePickerHandler;
import HelpLine.Forms.Handlers.FormTimePickerHandler;
import HelpLine.Forms.Managers.FormAppointmentDataManager;
import HelpLine.Forms.Managers.FormDataManager;
import HelpLine.Forms.Models.Content.AttachmentContentModel;
import HelpLine.Forms.Models.Content.BarcodeContentModel;
import HelpLine.Forms.Models.FormLayoutContainer;
import HelpLine.Forms.Models.Layout.BarcodeCollectionFormLayoutModel;
import HelpLine.Forms.Models.Layout.BarcodeFormLayoutModel;
import HelpLine.Forms.Models.Layout.EditTextFormLayoutModel;
import HelpLine.Forms.Models.Layout.FormCheckBoxLayoutModel;
import HelpLine.Forms.Models.Layout.FormDropDownLayoutModel;
import HelpLine.Forms.Models.Layout.FormGroupModel;
import HelpLine.Forms.Models.Layout.FormHeaderLayoutModel;
import HelpLine.Forms.Models.Layout.FormLabelLayoutModel;
import HelpLine.Forms.Models.Layout.FormLayoutModel;
import HelpLine.Forms.Models.Layout.FormPhotoLayoutModel;
import HelpLine.Forms.Models.Layout.FormRadioLayoutModel;
import HelpLine.Forms.Models.Layout.FormSignatureLayoutModel;
import HelpLine.Forms.Models.Layout.FormStopRegistrationLayoutModel;
import HelpLine.Forms.Models.Layout.FormUnknownLayoutModel;
import HelpLine.Forms.Models.Validation.ValidationContainer;
import HelpLine.Forms.Serialization.FormDefinition;
import HelpLine.Forms.Serialization.GsonUtils;
import HelpLine.Forms.Serialization.Property;
import HelpLine.Forms.Utils.BindingUtils;
import HelpLine.Forms.Utils.TextTypeUtils;
import HelpLine.Forms.Validators.RequiredValidator;
import HelpLine.Forms.Views.FormBarcodeArrayView;
import HelpLine.Forms.Views.FormBarcodeSingleView;
import HelpLine.Forms.Views.FormCheckBoxView;
import HelpLine.Forms.Views.FormDateTimeView;
import HelpLine.Forms.Views.FormDropDownView;
import HelpLine.Forms.Views.FormEditTextView;
import HelpLine.Forms.Views.FormGroupView;
import HelpLine.Forms.Views.FormHeaderView;
import HelpLine.Forms.Views.FormLabelView;
import HelpLine.Forms.Views.FormPhotoListView;
import HelpLine.Forms.Views.FormSignatureView;
import HelpLine.Forms.Views.FormStopRegistrationView;
import HelpLine.Forms.Views.FormUnknownView;
import HelpLine.Forms.Views.FormView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Toast;

import com.appeaser.sublimepicker.SublimePickerFragment;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.google.gson.Gson;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import mch.careware.android.Adapter.AppointmentAdapter;
import mch.careware.android.Adapter.AttachmentAdapter;
import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.AppointmentResource;
import mch.careware.android.Classes.Attachment;
import mch.careware.android.Control.ActivityPickerDialog;
import mch.careware.android.Global;
import mch.careware.android.Gui.Forms.FormOptionsPickerActivity;
import mch.careware.android.Gui.Forms.FormSetSignatureView;
import mch.careware.android.Gui.Fragments.DatePickerDialogFragment;
import mch.careware.android.Gui.Fragments.TimePickerDialogFragment;
import mch.careware.android.Gui.frmScannedBarcodeTypes;
import mch.careware.android.R;
import mch.careware.android.Sync.SyncAdapter;
import mch.careware.android.Utils.AttachmentUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.ViewModels.Forms.Data.FormAppointmentDataViewModel;
import mch.careware.android.ViewModels.Forms.Data.FormAppointmentViewModel;
import mch.careware.android.ViewModels.Forms.Data.FormRecordedLinkViewModel;
import mch.careware.android.ViewModels.Forms.Data.FormRecordedViewModel;
import mch.careware.android.ViewModels.Forms.InternalFormModel;
import mch.careware.android.ViewModels.Forms.InternalRecordedFormModel;

import org.json.JSONObject;

public class FormViewModel
		implements FormViewEventListener,
		FormDatePickerListener,
		FormDropDownPickerListener,
		FormBarcodeClickListener,
		FormSignatureClickListener,
		FormPhotoListViewClickListener,
		FormTextViewFocusInViewRequestListener,
		FormStopRegistrationListener
{
	/**
	 * ACTION_PICKOPTION, ACTION_SCANBARCODE and ACTION_SETSIGNATURE are request codes passed to
	 * startActivityForResult on the host activity. ACTION_PICKPHOTO and ACTION_TAKEPHOTO are used
	 * as the item ids of the attachment popup menu.
	 */
	public static final int ACTION_PICKOPTION = 50000;
	public static final int ACTION_SCANBARCODE = 50001;
	public static final int ACTION_SETSIGNATURE = 50002;
	public static final int ACTION_PICKPHOTO = 50100;
	public static final int ACTION_TAKEPHOTO = 50101;

	/**
	 * Photos added through addPhoto since the last handleSaved. A confirmed delete removes the
	 * matching entry.
	 */
	private List<AttachmentViewModel> addedPhotos;
	/**
	 * Filled by LoadAppointmentData. CreatePhotoListView, UpdateAttachments and the photo handlers
	 * read it without a null check, so LoadAppointmentData must succeed before the view is built.
	 */
	public FormAppointmentDataViewModel AppointmentData;
	private FormDataManager CurrentFormDataManager;
	private FormDefinition Definition;

	/**
	 * The photo list view that last asked to add or delete a photo. addPhoto and
	 * handlePhotoDeleted act on this view only, and it is cleared after a delete or a cancelled
	 * delete.
	 */
	private WeakReference<FormPhotoListView> currentPhotoListView;
	private FormMediaRequestListener mediaRequestListener;
	/**
	 * The LinearLayout that holds the group views. Its bottom padding changes while the keyboard
	 * is shown, and it takes focus when the keyboard is hidden.
	 */
	private WeakReference<View> formContainerView;
	private WeakReference<ScrollView> formContainerScrollView;

	/**
	 * Each handler is built with this view model and is handed to the matching picker fragment as
	 * its result callback.
	 */
	private FormDatePickerHandler datePickerHandler;
	private FormTimePickerHandler timePickerHandler;
	private FormDateTimePickerHandler dateTimePickerHandler;

	private WeakReference<FragmentActivity> activity;

	/**
	 * Scope of the date view that opened the current picker. HandleDatePicked uses it and then
	 * clears it, so only one pick can be pending at a time.
	 */
	private String requestedDateScope;
	private FormStopRegistrationRequestListener stopRegistrationRequestLister;
	/**
	 * Set to true by every scope update and cleared by handleSaved.
	 */
	public boolean HasChanges;
	public UUID FormId;
	public String FormName;
	public long InternalAppointmentId;
	/**
	 * Must be set before ReadForm, because EnsureReadOnlyWhenNeeded reads it at the end of
	 * ReadForm. ExecuteRules also reads it each time it runs.
	 */
	public boolean IsReadOnly;
	/**
	 * Must be set before ReadForm. Its negation is passed to
	 * FormValidationFactory.CreateValidators.
	 */
	public boolean IsResultView;
	/**
	 * Mirrors whether any visible signature is signed. UpdateSignatureLock only acts when the
	 * computed state differs from this value.
	 */
	public boolean IsLockedBySignature;
	public ValidationContainer ValidationContainer;
	public InternalRecordedFormModel RecordedFormModel;
	public InternalFormModel FormModel;

	private FormLayoutContainer LayoutContainer;

	/**
	 * Holds the activity only weakly, so every use below first checks whether the reference still
	 * resolves.
	 */
	public FormViewModel(FragmentActivity activity)
	{
		addedPhotos = new ArrayList<>();
		CurrentFormDataManager = new FormDataManager();

		datePickerHandler = new FormDatePickerHandler(this);
		timePickerHandler = new FormTimePickerHandler(this);
		dateTimePickerHandler = new FormDateTimePickerHandler(this);

		this.activity = new WeakReference<>(activity);
	}

	public void setOnMediaRequestedListener(FormMediaRequestListener mediaRequestListener)
	{
		this.mediaRequestListener = mediaRequestListener;
	}

	public void setOnStopRegistrationRequestedListener(FormStopRegistrationRequestListener requestListener)
	{
		this.stopRegistrationRequestLister = requestListener;
	}


//region Read Data for view

	public ResultModel LoadAppointmentData(Context context)
	{
		// Builds a snapshot of the appointment with the id in InternalAppointmentId. On success it
		// stores the snapshot in AppointmentData and returns an empty ResultModel; otherwise it
		// returns a ResultModel with a title and message.
		FormAppointmentDataViewModel model = new FormAppointmentDataViewModel();

		Appointment appointment = AppointmentAdapter.getAppointment(context, InternalAppointmentId);
		if (appointment == null) {
			return new ResultModel(context.getString(R.string.error), context.getString(R.string.dynamicforms_error_no_appointment));
		}

		FormAppointmentViewModel appointmentViewModel = new FormAppointmentViewModel();
		appointmentViewModel.AppointmentStart = appointment.getAppointment_start();
		// Uses the start as the end when the appointment has no end, so AppointmentEnd is never
		// null when a start exists.
		appointmentViewModel.AppointmentEnd = appointment.getAppointment_end() != null ? appointment.getAppointment_end() : appointment.getAppointment_start();
		appointmentViewModel.AppointmentId2 = appointment.getAppointment_id();
		// A resource count greater than 1 makes hasProX return true.
		appointmentViewModel.ResourceCount = appointment.getAppointmentResources() != null ? appointment.getAppointmentResources().size() : 0;
		model.Appointment = appointmentViewModel;

		// The recorded part is filled only when a recorded start exists. Otherwise model.Recorded
		// stays unset.
		if (appointment.getRecorded_start() != null) {
			FormRecordedViewModel recordedViewModel = new FormRecordedViewModel();
			recordedViewModel.RecordedStart = appointment.getRecorded_start();
			recordedViewModel.RecordedEnd = appointment.getRecorded_end();
			model.Recorded = recordedViewModel;
		}

		// Only the first resource that has a recorded entry becomes LinkedRecorded. Without one,
		// onAddPhotoRequested refuses to add photos.
		if (appointment.getAppointmentResources() != null)
		for (AppointmentResource appointmentResource : appointment.getAppointmentResources()) {
			if (appointmentResource.getRecorded() == null) continue;

			FormRecordedLinkViewModel recordedLink = new FormRecordedLinkViewModel();
			recordedLink.RecordedId2 = appointmentResource.getRecorded().getRecorded_id();
			recordedLink.InternalRecordedId = appointmentResource.getRecorded().getInternalitem_id();
			model.LinkedRecorded = recordedLink;

			break;
		}

		model.RecordedAttachments = AttachmentAdapter.GetRecordedAttachments(context, InternalAppointmentId);
		AppointmentData = model;

		return new ResultModel();
	}

	public ResultModel ReadForm(Context context, String formJson, HashMap<String, Object> values)
	{
		// Each check below returns an error ResultModel early, so a failed read leaves the layout
		// unbuilt and CreateView must not be called.
		if (StringUtils.IsNullOrWhiteSpace(formJson)) {
			return new ResultModel(context.getString(R.string.attention), context.getString(R.string.dynamicforms_error_no_form));
		}

		JSONObject jsonObject;
		try {
			// The JSONObject is used only to check that the three top-level sections exist. The
			// typed definition comes from the Gson read below.
			jsonObject = new JSONObject(formJson);
		}
		catch (Exception x) {
			return new ResultModel(context.getString(R.string.error), context.getString(R.string.dynamicforms_error_parsing) + " " + x.getMessage());
		}

		if (!jsonObject.has("validation")) {
			return new ResultModel(context.getString(R.string.error), context.getString(R.string.dynamicforms_error_parsing_validation));
		}

		if (!jsonObject.has("layout")) {
			return new ResultModel(context.getString(R.string.error), context.getString(R.string.dynamicforms_error_parsing_layout));
		}

		if (!jsonObject.has("data")) {
			return new ResultModel(context.getString(R.string.error), context.getString(R.string.dynamicforms_error_parsing_data));
		}

		Definition = DeSerializeForm(formJson);
		if (Definition == null) {
			return new ResultModel(context.getString(R.string.error), context.getString(R.string.dynamicforms_error_deserializing_definition));
		}

		// Seeds the data manager before validators and layout are created, because both factories
		// receive the same data manager.
		CurrentFormDataManager.InitializeInitialFormData(Definition.Data, values);
		ValidationContainer = FormValidationFactory.CreateValidators(Definition.Validation, CurrentFormDataManager, !IsResultView, context);
		if (ValidationContainer == null) {
			return new ResultModel(context.getString(R.string.error), context.getString(R.string.dynamicforms_error_creating_validators));
		}

		LayoutContainer = FormLayoutFactory.CreateLayout(Definition, ValidationContainer, CurrentFormDataManager);
		if (LayoutContainer == null) {
			return new ResultModel(context.getString(R.string.error), context.getString(R.string.dynamicforms_error_creating_layout));
		}

		// Marks every group and field read-only when IsReadOnly is set. This runs before any view
		// exists, so views bind to read-only models.
		EnsureReadOnlyWhenNeeded();
		return new ResultModel();
	}

	public Integer GetCoordinateToScrollTo(View view, View scrollViewContainer)
	{
		// Returns the view's y inside its own parent plus the y of its ancestor that is a direct
		// child of scrollViewContainer. For example, a field at y 40 inside a group at y 300 gives
		// 340. It returns null when a parent in the chain is not a View.
		if (view == null || scrollViewContainer == null) return null;

		float y = view.getY();

		// walk up to the direct child of the container
		while (view.getParent() != null)
		{
			if (!(view.getParent() instanceof View)) return null;

			View parent = (View) view.getParent();

			if (parent == scrollViewContainer) {
				break;
			}

			view = parent;
		}

		return (int) (y + view.getY());
	}

//endregion

//region Creating Views

	@SuppressLint("ClickableViewAccessibility")
	public void CreateView(ScrollView formContainerView, LinearLayout formView, Context context) {
		// Both references are weak. Padding, focus and scrolling helpers return early once the
		// views are gone.
		this.formContainerView = new WeakReference<View>(formView);
		this.formContainerScrollView = new WeakReference<>(formContainerView);

		// listen everywhere for touch events, to possible hide keyboard
		formContainerView.setOnTouchListener((v, event) -> {
			hideKeyboard(v);
			return false;
		});

		// Creates one group view per section and then one child view per layout model. A model
		// that matches none of the types below gets no view, and its View stays unset.
		for (FormGroupModel groupModel : LayoutContainer.Sections)
		{
			FormGroupView groupView = new FormGroupView(context, formView);
			groupView.BindData(groupModel);

			groupModel.View = groupView;
			formView.addView(groupView.GetView());

			for (FormLayoutModel model : groupModel.LayoutModels)
			{
				if (model instanceof EditTextFormLayoutModel) {
					CreateTextView(groupView, (EditTextFormLayoutModel) model, context);
				}
				else if (model instanceof FormDropDownLayoutModel) {
					CreateDropDownView(groupView, (FormDropDownLayoutModel) model, context);
				}
				else if (model instanceof FormCheckBoxLayoutModel) {
					CreateCheckBoxView(groupView, (FormCheckBoxLayoutModel) model, context);
				}
				else if (model instanceof FormRadioLayoutModel) {
					CreateRadioButtonView(groupView, (FormRadioLayoutModel) model, context);
				}
				else if (model instanceof FormHeaderLayoutModel) {
					CreateHeaderView(groupView, (FormHeaderLayoutModel) model, context);
				}
				else if (model instanceof FormLabelLayoutModel) {
					CreateLabelView(groupView, (FormLabelLayoutModel) model, context);
				}
				else if (model instanceof BarcodeFormLayoutModel) {
					CreateBarcodeSingleView(groupView, (BarcodeFormLayoutModel) model, context);
				}
				else if (model instanceof FormSignatureLayoutModel) {
					CreateSignatureView(groupView, (FormSignatureLayoutModel) model, context);
				}
				else if (model instanceof FormPhotoLayoutModel) {
					CreatePhotoListView(groupView, (FormPhotoLayoutModel) model, context);
				}
				else if (model instanceof FormStopRegistrationLayoutModel) {
					CreateStopRegistrationView(groupView, (FormStopRegistrationLayoutModel) model, context);
				}
				else if (model instanceof BarcodeCollectionFormLayoutModel) {
					CreateBarcodeArrayView(groupView, (BarcodeCollectionFormLayoutModel) model, context);
				}
				else if (model instanceof FormUnknownLayoutModel) {
					CreateUnknownView(groupView, (FormUnknownLayoutModel) model, context);
				}

				// make sure the loaded data is set to the scope, so we can use data for scopes.
				AddDataToScopeWhenNeeded(model);
			}
		}

		// Runs silently on first build, so a form that opens already signed is locked without
		// showing a toast.
		UpdateSignatureLock(true);
		ExecuteRules();
	}

	public void hideKeyboard(View v) {
		// The keyboard is not hidden once the activity has been collected.
		Activity activity = this.activity.get();
		if (activity == null) return;

		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		if (formContainerView == null) return;

		View containerView = formContainerView.get();
		if (containerView == null) return;

		// Moving focus to the container takes it away from the edited field.
		containerView.requestFocus();
	}

	public void updateDataManagerAppointmentData(HashMap<String, Object> data)
	{
		// Passes fresh appointment values to the data manager. It does not touch form fields,
		// which forceUpdateAppointmentData does.
		if(CurrentFormDataManager != null){
			CurrentFormDataManager.UpdateAppointmentData(data);
		}
	}

	/**
	 * Copies appointment values into every form field whose default is bound to appointment data,
	 * then runs the usual post-change steps. With onlyEndTimeRelated set, only fields whose
	 * binding relates to the recorded end are updated.
	 */
	public void forceUpdateAppointmentData(boolean onlyEndTimeRelated)
	{
		if(Definition == null || CurrentFormDataManager == null) return;

		// Returns an empty map when no field default is an appointment-data scope, and the method
		// then stops before touching rules or validation.
		HashMap<String, Property> validationFields = getAppointmentBoundFields();
		if(validationFields.size() == 0) return;

		Set<Map.Entry<String, Property>> entries = validationFields.entrySet();

		for (Map.Entry<String, Property> entry : entries)
		{
			Property property = entry.getValue();
			if(property == null) continue;

			String key = entry.getKey();
			String propertyValue = property.Default;
			// The field's Default holds the appointment binding expression. The data manager
			// resolves it to the current appointment value.
			Object appointmentValue = CurrentFormDataManager.GetFromAppointmentSet(propertyValue);

			if(onlyEndTimeRelated && !FormAppointmentDataManager.IsRecordedEndRelatedScope(propertyValue)){
				LogUtils.LogDebug("[FormViewModel][forceUpdateAppointmentData] Ignoring scope: " + key);
				continue;
			}

			LogUtils.LogDebug("[FormViewModel][forceUpdateAppointmentData] Updating scope: " + key);

			CurrentFormDataManager.UpdateFormData(key, appointmentValue);
			// UpdateSameScopeValues stores the value again and copies it to every model with this
			// scope key. It also sets HasChanges, so an appointment refresh counts as an unsaved
			// change.
			UpdateSameScopeValues(key, appointmentValue);
		}

		updateBarCodeArrayRequiredMatches();

		AfterUpdateFormData();
	}

	//update required/ correct matches data for flags in form.
	private void updateBarCodeArrayRequiredMatches()
	{
		for (FormGroupModel group : LayoutContainer.Sections) {
			for (FormLayoutModel model : group.LayoutModels) {
				if(!(model instanceof BarcodeCollectionFormLayoutModel)) continue;
				if(!(model.View instanceof FormBarcodeArrayView)) continue;

				LogUtils.LogDebug("[FormViewModel][updateBarCodeArrayRequiredMatches] Updating required matches for : " + model.Scope);

				((FormBarcodeArrayView) model.View).updateRequiredMatched(CurrentFormDataManager);
			}
		}
	}

	/**
	 * Keeps only validation properties with a non-blank Default that BindingUtils recognises as an
	 * appointment-data scope.
	 */
	private HashMap<String, Property> getAppointmentBoundFields()
	{
		HashMap<String, Property> fields = new HashMap<>();

		Set<Map.Entry<String, Property>> entries = Definition.Validation.Properties.entrySet();
		for (Map.Entry<String, Property> entry : entries)
		{
			if (entry.getValue() == null) continue;
			if (StringUtils.IsNullOrWhiteSpace(entry.getValue().Default)) continue;
			if (!BindingUtils.IsAppointmentDataScope(entry.getValue().Default)) continue;

			fields.put(entry.getKey(), entry.getValue());
		}

		return fields;
	}

	/**
	 * Stores the new attachment list and lets every photo list view refresh the status of its
	 * items. A null list is treated as empty.
	 */
	public void UpdateAttachments(List<Attachment> items)
	{
		if(items == null) items = new ArrayList<>(0);

		// Before ReadForm has built the layout, this returns without storing the items in
		// AppointmentData.
		if(LayoutContainer == null || LayoutContainer.Sections == null) return;

		AppointmentData.RecordedAttachments = items;

		for (FormGroupModel group : LayoutContainer.Sections) {
			if (group.LayoutModels == null) continue;

			for (FormLayoutModel formLayoutModel : group.LayoutModels) {
				if (!(formLayoutModel instanceof FormPhotoLayoutModel)) continue;
				if (!(((FormPhotoLayoutModel)formLayoutModel).View instanceof FormPhotoListView)) continue;

				((FormPhotoListView)((FormPhotoLayoutModel)formLayoutModel).View).UpdateAttachmentStatus(items);
			}
		}
	}

	public String SerializeForm()
	{
		if(CurrentFormDataManager == null) return "{}";

		// Clears the data of hidden groups before the snapshot, so values of fields the user could
		// not see are not saved.
		RemoveFullyHiddenViewsFromHiddenGroups();

		// This is the same object as the Definition field, so its Data is replaced in place by the
		// current data.
		FormDefinition definition = Definition;
		definition.Data = CurrentFormDataManager.GetData();

		return minimizeAndCreateJson(definition);
	}

	/**
	 * Builds the JSON by hand with the keys in the order data, validation, layout. The data uses
	 * the builder from BuildGson, while layout and validation use BuildGsonNoNulls.
	 */
	private String minimizeAndCreateJson(FormDefinition definition)
	{
		// the layout with null values can be big, we remove them to make it smaller
		Gson smallGgon = GsonUtils.BuildGson();
		Gson largeGson = GsonUtils.BuildGsonNoNulls();

		String data = smallGgon.toJson(definition.Data);
		String layout = largeGson.toJson(definition.Layout);
		String validation = largeGson.toJson(definition.Validation);

		return "{" +
				"\"data\":" + data + "," +
				"\"validation\":" + validation + "," +
				"\"layout\":" + layout +
				"}";
	}

	public void handleSaved()
	{
		// Called after a successful save. It forgets the added photos and clears the unsaved flag.
		addedPhotos = new ArrayList<>(0);
		HasChanges = false;
	}

	public boolean hasProX()
	{
		// True only when the appointment has more than one resource.
		return AppointmentData != null && AppointmentData.Appointment != null && AppointmentData.Appointment.ResourceCount > 1;
	}

	public boolean hasAddedPhotos()
	{
		return addedPhotos != null && addedPhotos.size() > 0;
	}

	public List<AttachmentViewModel> getAddedPhotos()
	{
		return addedPhotos;
	}

	public boolean hasUnavailablePhotos()
	{
		// Asks each photo list view for its attachments with the flag set to true. Any non-empty
		// result counts as unavailable photos.
		List<FormPhotoListView> views = getPhotoViews();
		if(views == null || views.size() == 0) return false;

		for (FormPhotoListView view : views) {
			if(view == null) continue;

			List<AttachmentViewModel> unavailables = view.getAttachments(true);
			if (unavailables != null && unavailables.size() > 0) return true;
		}

		return false;
	}

	/**
	 * Rewrites only the photo fields that hold at least one item with IsAvailable false. Fields
	 * where every item is available are left untouched.
	 */
	public void cleanUpUnavailablePhotos()
	{
		List<FormPhotoLayoutModel> layouts = getPhotoLayouts();
		if(layouts == null || layouts.size() == 0) return;

		FormPhotoListView photoView;
		for (FormPhotoLayoutModel layout : layouts) {
			if(layout == null) continue;
			if(!(layout.View instanceof FormPhotoListView)) continue;

			photoView = (FormPhotoListView)layout.View;

			List<AttachmentViewModel> items = photoView.getAttachments();
			if(items == null || items.size() == 0) continue;

			boolean hasUnavailables = false;
			for (AttachmentViewModel item : items) {
				if (item == null) continue;

				if (!item.IsAvailable) {
					hasUnavailables = true;
					break;
				}
			}

			if(hasUnavailables)
				removeUnavailableAttachments(layout, photoView, items);
		}
	}

	private List<FormPhotoListView> getPhotoViews()
	{
		// Returns an empty list when no layout exists, so callers can loop without a null check.
		if(LayoutContainer == null || LayoutContainer.Sections == null) return new ArrayList<>(0);

		List<FormPhotoListView> items = new ArrayList<>();
		for (FormGroupModel group : LayoutContainer.Sections) {
			if (group.LayoutModels == null) continue;

			for (FormLayoutModel formLayoutModel : group.LayoutModels) {
				if (formLayoutModel.View instanceof FormPhotoListView) {
					items.add((FormPhotoListView)formLayoutModel.View);
				}
			}
		}

		return items;
	}

	private List<FormPhotoLayoutModel> getPhotoLayouts()
	{
		if(LayoutContainer == null || LayoutContainer.Sections == null) return new ArrayList<>(0);

		List<FormPhotoLayoutModel> items = new ArrayList<>();
		for (FormGroupModel group : LayoutContainer.Sections) {
			if (group.LayoutModels == null) continue;

			for (FormLayoutModel formLayoutModel : group.LayoutModels) {
				if (formLayoutModel instanceof FormPhotoLayoutModel) {
					items.add((FormPhotoLayoutModel)formLayoutModel);
				}
			}
		}

		return items;
	}

	private void removeUnavailableAttachments(FormPhotoLayoutModel layout, FormPhotoListView view, List<AttachmentViewModel> items)
	{
		// Keeps only the available items. For example, three items with one unavailable produce
		// two content entries. These are written to the data manager, the view and the layout
		// model, so all three stay in step.
		String scopeKey = BindingUtils.GetScopeKey(view.Scope);
		List<AttachmentContentModel> fileContent = new ArrayList<>();
		List<AttachmentViewModel> availables = new ArrayList<>();

		for (AttachmentViewModel item : items) {
			if(!item.IsAvailable) continue;

			availables.add(item);
			AttachmentContentModel model = new AttachmentContentModel();
			model.AttachmentId = item.AttachmentId;
			model.Size = item.Size;
			model.FileName = item.FileName;
			fileContent.add(model);
		}

		if(CurrentFormDataManager != null)
			CurrentFormDataManager.UpdateFormData(scopeKey, fileContent);

		view.updateAvailableAttachments(availables);
		layout.UpdateValue(fileContent);
	}

	/**
	 * Returns null on any parse failure after logging it. ReadForm turns that null into its
	 * deserializing error.
	 */
	private FormDefinition DeSerializeForm(String formJson)
	{
		Gson gson = GsonUtils.BuildGson();

		try {
			return gson.fromJson(formJson, FormDefinition.class);
		}
		catch (Exception x) {
			LogUtils.LogError("Error DeserializeForm Form: ", x);
			return null;
		}
	}

	/**
	 * Does nothing unless IsReadOnly is set. Otherwise the read-only flags come from the layout
	 * definition.
	 */
	private void EnsureReadOnlyWhenNeeded()
	{
		if(!IsReadOnly) return;

		for (FormGroupModel group : LayoutContainer.Sections) {
			group.Readonly = true;

			for (FormLayoutModel formLayoutModel : group.LayoutModels) {
				formLayoutModel.Readonly = true;
			}
		}
	}

	private void CreateTextView(FormGroupView groupView, EditTextFormLayoutModel model, Context context)
	{
		// The text type is derived from the field's validation rules. Date types get a date/time
		// view with a picker, and every other type gets a plain edit text.
		TextType type = TextTypeUtils.GetTextTypeFromValidation(model.ValidationContainer);
		LinearLayout container = groupView.GetContainer();

		if (type.IsDate())
		{
			FormDateTimeView dateTimeView = new FormDateTimeView(context, container);
			dateTimeView.BindData(model);

			groupView.AddView(dateTimeView);
			RegisterEventListener(dateTimeView);

			dateTimeView.setOnFormDatePickerListener(this);

			model.View = dateTimeView;
		}
		else {
			FormEditTextView textView = new FormEditTextView(context, container);
			textView.BindData(model);

			groupView.AddView(textView);
			RegisterEventListener(textView);

			// Edit texts report focus changes through this listener, so the form can scroll the
			// field above the keyboard.
			textView.setInViewRequestListener(this);

			model.View = textView;
		}
	}

	private void CreateDropDownView(FormGroupView groupView, FormDropDownLayoutModel model, Context context)
	{
		LinearLayout container = groupView.GetContainer();
		FormDropDownView dropDownView = new FormDropDownView(context, container);
		dropDownView.BindData(model);

		groupView.AddView(dropDownView);
		RegisterEventListener(dropDownView);

		dropDownView.setOnFormDropDownPickerListener(this);

		model.View = dropDownView;
	}

	private void CreateCheckBoxView(FormGroupView groupView, FormCheckBoxLayoutModel model, Context context)
	{
		LinearLayout container = groupView.GetContainer();
		FormCheckBoxView checkBoxView = new FormCheckBoxView(context, container);
		checkBoxView.BindData(model, context);

		groupView.AddView(checkBoxView);
		RegisterEventListener(checkBoxView);

		model.View = checkBoxView;
	}

	/**
	 * Radio models are shown with FormCheckBoxView as well. The view's BindData decides how the
	 * model is drawn.
	 */
	private void CreateRadioButtonView(FormGroupView groupView, FormRadioLayoutModel model, Context context)
	{
		LinearLayout container = groupView.GetContainer();
		FormCheckBoxView checkBoxView = new FormCheckBoxView(context, container);
		checkBoxView.BindData(model, context);

		groupView.AddView(checkBoxView);
		RegisterEventListener(checkBoxView);

		model.View = checkBoxView;
	}

	/**
	 * Header and label views get no event listener, because they feed no data back into the form.
	 */
	private void CreateHeaderView(FormGroupView groupView, FormHeaderLayoutModel model, Context context)
	{
		LinearLayout container = groupView.GetContainer();
		FormHeaderView headerView = new FormHeaderView(context, container);
		headerView.BindData(model);

		groupView.AddView(headerView);
		model.View = headerView;
	}

	private void CreateLabelView(FormGroupView groupView, FormLabelLayoutModel model, Context context)
	{
		LinearLayout container = groupView.GetContainer();
		FormLabelView headerView = new FormLabelView(context, container);
		headerView.BindData(model);

		groupView.AddView(headerView);
		model.View = headerView;
	}

	private void CreateBarcodeSingleView(FormGroupView groupView, BarcodeFormLayoutModel model, Context context)
	{
		LinearLayout container = groupView.GetContainer();
		// Barcode, signature and barcode array views receive the weak activity reference itself
		// rather than the activity.
		FormBarcodeSingleView barcodeSingleView = new FormBarcodeSingleView(context, container, activity);
		barcodeSingleView.BindData(model);

		groupView.AddView(barcodeSingleView);
		RegisterEventListener(barcodeSingleView);

		barcodeSingleView.setOnBarcodeClickListener(this);

		model.View = barcodeSingleView;
	}

	private void CreateSignatureView(FormGroupView groupView, FormSignatureLayoutModel model, Context context)
	{
		LinearLayout container = groupView.GetContainer();
		FormSignatureView signatureView = new FormSignatureView(context, container, activity);
		signatureView.BindData(model);

		groupView.AddView(signatureView);
		RegisterEventListener(signatureView);

		signatureView.setOnSignatureClickListener(this);

		model.View = signatureView;
	}

	private void CreatePhotoListView(FormGroupView groupView, FormPhotoLayoutModel model, Context context)
	{
		LinearLayout container = groupView.GetContainer();
		FormPhotoListView photoListView = new FormPhotoListView(context, container);
		// Reads AppointmentData.RecordedAttachments, so LoadAppointmentData must have succeeded
		// before CreateView.
		photoListView.BindData(model, AppointmentData.RecordedAttachments);

		groupView.AddView(photoListView);
		RegisterEventListener(photoListView);

		photoListView.setOnPhotoListViewClickListener(this);

		model.View = photoListView;
	}

	private void CreateStopRegistrationView(FormGroupView groupView, FormStopRegistrationLayoutModel model, Context context)
	{
		LinearLayout container = groupView.GetContainer();
		FormStopRegistrationView stopRegistrationView = new FormStopRegistrationView(context, container);
		stopRegistrationView.BindData(model);

		groupView.AddView(stopRegistrationView);
		RegisterEventListener(stopRegistrationView);

		stopRegistrationView.setOnFormStopRegistrationListener(this);

		model.View = stopRegistrationView;
	}

	private void CreateBarcodeArrayView(FormGroupView groupView, BarcodeCollectionFormLayoutModel model, Context context)
	{
		LinearLayout container = groupView.GetContainer();
		FormBarcodeArrayView barcodeArrayView = new FormBarcodeArrayView(context, container, activity);
		// The barcode array view gets the data manager, which updateBarCodeArrayRequiredMatches
		// later passes back to it.
		barcodeArrayView.BindData(model, context, CurrentFormDataManager);

		groupView.AddView(barcodeArrayView);
		RegisterEventListener(barcodeArrayView);

		barcodeArrayView.setInViewRequestListener(this);

		model.View = barcodeArrayView;
	}

	private void CreateUnknownView(FormGroupView groupView, FormUnknownLayoutModel model, Context context) {
		LinearLayout container = groupView.GetContainer();
		FormUnknownView unknownView = new FormUnknownView(context, container);
		unknownView.BindData(model);

		groupView.AddView(unknownView);
		model.View = unknownView;
	}

	private void RegisterEventListener(FormView view)
	{
		view.setFormViewEventListener(this);
	}

	/**
	 * Writes the model's bound value into the data manager after its view is built, with the third
	 * argument false. Models with a blank scope key are skipped.
	 */
	private void AddDataToScopeWhenNeeded(FormLayoutModel model)
	{
		String scopeKey = BindingUtils.GetScopeKey(model.Scope);
		if(StringUtils.IsNullOrWhiteSpace(scopeKey)) return;

		if(CurrentFormDataManager != null)
			CurrentFormDataManager.UpdateFormData(scopeKey, model.Value, false);
	}

	/**
	 * Looks only at groups whose view reports hidden. Inside them, each scoped field whose view
	 * asks to be cleared when hidden gets its data set to null.
	 */
	private void RemoveFullyHiddenViewsFromHiddenGroups()
	{
		if (LayoutContainer == null || LayoutContainer.Sections == null) return;

		for (FormGroupModel group : LayoutContainer.Sections)
		{
			if (group.View == null) continue;
			if (!group.View.IsHidden()) continue;

			for (FormLayoutModel model : group.LayoutModels)
			{
				if (StringUtils.IsNullOrWhiteSpace(model.Scope)) continue;
				if (model.View == null) continue;
				if (!model.View.ShouldClearValueWhenHidden()) continue;

				// keep the value when another visible view uses the same scope
				if (HasNotHiddenWithSameScope(model.Scope)) continue;

				if(CurrentFormDataManager != null)
					CurrentFormDataManager.UpdateFormData(BindingUtils.GetScopeKey(model.Scope), null);
			}
		}
	}

	/**
	 * Searches groups marked Visible for a model whose raw Scope matches, ignoring case. Views
	 * that are hidden and clear their value when hidden do not count.
	 */
	private boolean HasNotHiddenWithSameScope(String scope)
	{
		for (FormGroupModel group : LayoutContainer.Sections)
		{
			if (!group.Visible) continue;

			for (FormLayoutModel model : group.LayoutModels)
			{
				if (StringUtils.IsNullOrWhiteSpace(model.Scope)) continue;
				if (model.View == null) continue;
				if (model.View.IsHidden() && model.View.ShouldClearValueWhenHidden()) continue;

				if (model.Scope.equalsIgnoreCase(scope)) return true;
			}
		}

		return false;
	}

//endregion

//region form data changes

	@Override
	public void onDataChanged(String scope, Object value)
	{
		// Every picker result and every view edit ends here. The value is stored, copied to every
		// model with the same scope, and then lock, rules and validation run.
		if(CurrentFormDataManager == null) return;

		CurrentFormDataManager.UpdateFormData(scope, value);
		UpdateSameScopeValues(scope, value);
		AfterUpdateFormData();
	}

	private void UpdateSameScopeValues(String scope, Object value)
	{
		// Sets HasChanges before storing, so every path through here marks the form as changed,
		// including appointment refreshes.
		HasChanges = true;

		CurrentFormDataManager.UpdateFormData(scope, value);

		List<FormLayoutModel> models = GetModelsMatchingScope(scope);

		for (FormLayoutModel model : models) {
			model.UpdateValue(value);
		}
	}

	/**
	 * Matches on the scope key, ignoring case. A group can match as well as its children, so
	 * group-level bindings also receive the value.
	 */
	private List<FormLayoutModel> GetModelsMatchingScope(String scope)
	{
		List<FormLayoutModel> models = new ArrayList<>();

		if (LayoutContainer == null || LayoutContainer.Sections == null) return models;

		for (FormGroupModel group : LayoutContainer.Sections) {

			if (BindingUtils.GetScopeKey(group.Scope).equalsIgnoreCase(scope)) {
				models.add(group);
			}

			if (group.LayoutModels == null) continue;

			for (FormLayoutModel formLayoutModel : group.LayoutModels) {
				if (BindingUtils.GetScopeKey(formLayoutModel.Scope).equalsIgnoreCase(scope)) {
					models.add(formLayoutModel);
				}
			}
		}

		return models;
	}

	/**
	 * Skipped once Dispose has cleared the activity reference or the activity has been collected.
	 * That way no lock, rule or validation runs on views that may be gone.
	 */
	private void AfterUpdateFormData()
	{
		if(activity == null) return;

		Activity a = activity.get();
		if (a == null) return;

		UpdateSignatureLock();
		RunFormRules();
		ValidateForm();
	}

	private void UpdateSignatureLock() {
		UpdateSignatureLock(false);
	}

	/**
	 * Does nothing on forms without a signature field. Otherwise it recomputes the signed state
	 * and acts only when that state changes, showing a toast unless silent is set.
	 */
	private void UpdateSignatureLock(boolean silent)
	{
		if(!HasASignatureFormView()) return;

		boolean isSigned = HasASignatureFormViewAndIsSigned(true);
		if(IsLockedBySignature == isSigned) return;

		IsLockedBySignature = isSigned;

		if(!silent){
			String msg = getString(IsLockedBySignature ? R.string.dynamicforms_signature_form_locked : R.string.dynamicforms_signature_form_released);
			ShowToast(msg);
		}

		UpdateSignatureLocks();
	}

	private boolean HasASignatureFormView() {
		return HasASignatureFormViewAndIsSigned(false);
	}

	/**
	 * With checkIfSigned false, this returns true at the first signature model. With it true, it
	 * returns true only for a signature that reports signed and visible.
	 */
	private boolean HasASignatureFormViewAndIsSigned(boolean checkIfSigned)
	{
		if(LayoutContainer == null || LayoutContainer.Sections == null) return false;

		for (FormGroupModel group : LayoutContainer.Sections) {
			if(group.LayoutModels == null) continue;

			for (FormLayoutModel formLayoutModel : group.LayoutModels) {
				if (!(formLayoutModel instanceof FormSignatureLayoutModel)) continue;

				// is a signature, and we don't need to check if it's signed thus break now.
				if(!checkIfSigned) return true;

				// else, check if it's signed.
				if(((FormSignatureLayoutModel)formLayoutModel).IsSignedAndVisible())
					return true;
			}
		}

		return false;
	}

	/**
	 * Signature models are skipped, so only the other field views have their LockedBySignature
	 * value set.
	 */
	private void UpdateSignatureLocks()
	{
		if(LayoutContainer == null || LayoutContainer.Sections == null) return;

		for (FormGroupModel group : LayoutContainer.Sections) {
			if(group.LayoutModels == null) continue;

			for (FormLayoutModel formLayoutModel : group.LayoutModels) {
				if(formLayoutModel instanceof FormSignatureLayoutModel) continue;

				if(formLayoutModel.View != null) {
					formLayoutModel.View.LockedBySignature = IsLockedBySignature;
				}
			}
		}
	}

	/**
	 * Returns an empty string when the activity is gone, finishing or destroyed, so callers always
	 * get a non-null text.
	 */
	private String getString(int id)
	{
		if(activity == null) return "";

		Activity a = activity.get();
		if(a == null || a.isFinishing() || a.isDestroyed()) return "";

		return a.getString(id);
	}

	private void ShowToast(String msg)
	{
		if(activity == null) return;

		Activity a = activity.get();
		if(a == null || a.isFinishing() || a.isDestroyed()) return;

		Toast.makeText(a, msg, Toast.LENGTH_SHORT).show();
	}

//endregion

//region form validation

	public boolean ValidateFormAfterSave()
	{
		// Returns true when no group reports errors. After a failed save it also marks the visible
		// editable fields as changed.
		return ValidateForm(true);
	}

	public FormView GetFirstViewWithWarning()
	{
		// Returns the first view in section order that reports a warning, or null when none does.
		for (FormGroupModel group : LayoutContainer.Sections) {
			for (FormLayoutModel formLayoutModel : group.LayoutModels) {
				if(formLayoutModel.View != null && formLayoutModel.View.HasWarning()) {
					return formLayoutModel.View;
				}
			}
		}

		return null;
	}

	public void ValidateForm() {
		ValidateForm(false);
	}

	/**
	 * Every group is validated even after an earlier group has failed, so every field shows its
	 * warnings. hasErrors only ever changes from false to true.
	 */
	private boolean ValidateForm(boolean afterSave) {
		boolean hasErrors = false;

		if (LayoutContainer != null && LayoutContainer.Sections != null) {
			for (FormGroupModel group : LayoutContainer.Sections) {
				List<String> errors = group.Validate(group.LayoutModels, afterSave);

				if (!hasErrors) {
					hasErrors = errors != null && errors.size() > 0;
				}
			}
		}

		if(afterSave) MarkVisibleFieldsAsChanged(hasErrors);
		return !hasErrors;
	}

	private void MarkVisibleFieldsAsChanged(boolean hasErrors)
	{
		// Runs only when validation failed. Hidden and read-only views are not marked.
		if(!hasErrors) return;
		if(LayoutContainer == null || LayoutContainer.Sections == null) return;

		for (FormGroupModel group : LayoutContainer.Sections) {
			for (FormLayoutModel formLayoutModel : group.LayoutModels) {

				if(formLayoutModel.View != null && !formLayoutModel.View.IsHidden() && !formLayoutModel.View.IsReadOnly())
				{
					formLayoutModel.View.ValueHasChanged = true;
				}
			}
		}
	}

//endregion

//region form rules

	private void RunFormRules() {
		ExecuteRules();
	}

	/**
	 * Rules run per group over that group's models, with the form-wide read-only flag.
	 */
	private void ExecuteRules() {
		for (FormGroupModel group : LayoutContainer.Sections) {
			group.ExecuteRules(group.LayoutModels, IsReadOnly);
		}
	}

//endregion

//region Date Time Picker

	@Override
	public void onDatePickerRequested(DateTimeType type, Date date, String dateScope, FormDateTimeView requester) {
		if(activity == null) return;

		FragmentActivity a = activity.get();
		if (a == null) return;

		// Remembered here and read by HandleDatePicked. A second request before a pick replaces
		// the scope of the first.
		requestedDateScope = dateScope;

		if (type == DateTimeType.Date) {
			ShowDatePicker(date);
		}
		else if (type == DateTimeType.Time) {
			ShowTimePicker(date);
		}
		else if (type == DateTimeType.DateTime) {
			ShowDateTimePicker(date);
		}
	}

	private void ShowDatePicker(Date date)
	{
		// A null date opens on today. The bundle carries the zero-based Calendar month, so March
		// is sent as 2.
		if (date == null) {
			date = DateTime.Today();
		}

		Bundle bundle = new Bundle();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		bundle.putInt("set_day", calendar.get(Calendar.DAY_OF_MONTH));
		bundle.putInt("set_month", calendar.get(Calendar.MONTH));
		bundle.putInt("set_year", calendar.get(Calendar.YEAR));

		DatePickerDialogFragment fragment = new DatePickerDialogFragment();
		fragment.setHandler(datePickerHandler);
		fragment.setArguments(bundle);

		if(activity != null) {
			FragmentActivity a = activity.get();
			if (a != null) {
				FragmentTransaction ft = a.getSupportFragmentManager().beginTransaction();

				// The fragment is added by tag through a transaction on the live activity. When
				// the activity is gone, nothing is shown.
				ft.add(fragment, "date_picker");
				ft.commit();
			}
		}
	}

	private void ShowTimePicker(Date date)
	{
		// A null date opens on the current time. HOUR_OF_DAY gives the hour in the 0 to 23 range.
		if (date == null) {
			date = DateTime.Now();
		}

		Bundle bundle = new Bundle();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		bundle.putInt("set_day", calendar.get(Calendar.DAY_OF_MONTH));
		bundle.putInt("set_month", calendar.get(Calendar.MONTH));
		bundle.putInt("set_year", calendar.get(Calendar.YEAR));

		bundle.putInt("set_hour", calendar.get(Calendar.HOUR_OF_DAY));
		bundle.putInt("set_minute", calendar.get(Calendar.MINUTE));

		TimePickerDialogFragment fragment = new TimePickerDialogFragment();
		fragment.setHandler(timePickerHandler);
		fragment.setArguments(bundle);

		if(activity != null) {
			FragmentActivity a = activity.get();
			if (a != null) {
				FragmentTransaction transaction = a.getSupportFragmentManager().beginTransaction();

				transaction.add(fragment, "time_picker");
				transaction.commit();
			}
		}
	}

	private void ShowDateTimePicker(Date date)
	{
		if (date == null) {
			date = DateTime.Now();
		}

		SublimePickerFragment fragment = new SublimePickerFragment();
		fragment.setCallback(dateTimePickerHandler);

		// A single-date picker with both the date and time pickers enabled. Both are seeded from
		// the same calendar.
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(date);

		// Options
		SublimeOptions options = new SublimeOptions();
		options.setCanPickDateRange(false);
		options.setDateParams(calendar);
		options.setTimeParams(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);

		options.setDisplayOptions(SublimeOptions.ACTIVATE_DATE_PICKER | SublimeOptions.ACTIVATE_TIME_PICKER);

		Bundle args = new Bundle();

		args.putParcelable("SUBLIME_OPTIONS", options);
		fragment.setArguments(args);
		fragment.setStyle(SublimePickerFragment.STYLE_NO_TITLE, 0);

		if(activity != null) {
			FragmentActivity a = activity.get();
			if (a != null) {
				FragmentTransaction transaction = a.getSupportFragmentManager().beginTransaction();

				transaction.add(fragment, "datetime_picker");
				transaction.commit();
			}
		}
	}

	public void HandleDatePicked(Date date)
	{
		// Stores the picked date under the scope that opened the picker, then clears the pending
		// scope.
		onDataChanged(requestedDateScope, date);
		requestedDateScope = null;
	}

//endregion

//region dropdown picker

	@Override
	public void onDropDownPickerRequested(String selectedValue, String scope, String title, List<String> allOptions) {
		if(activity == null) return;
		FragmentActivity a = activity.get();

		if (a == null) return;

		Intent optionsIntent = new Intent(a, FormOptionsPickerActivity.class);
		optionsIntent.putExtra("current_value", selectedValue);
		// The options are copied into an ArrayList because the Intent extra requires one. The
		// scope travels with the request, so the result can be matched to the field.
		optionsIntent.putStringArrayListExtra("options", new ArrayList<>(allOptions));
		optionsIntent.putExtra("title", title);
		optionsIntent.putExtra("scope", scope);

		a.startActivityForResult(optionsIntent, ACTION_PICKOPTION);
	}

	public void HandleOptionSelected(String scope, String value)
	{
		// Takes the same path as a direct edit, so the choice is stored, copied, and rules and
		// validation run again.
		onDataChanged(scope, value);
	}

//endregion

//region barcode scanning

	@Override
	public void onBarcodeScanRequested(String scope, String tag) {
		if(activity == null) return;

		FragmentActivity a = activity.get();
		if (a == null) return;

		// Scope and tag are passed to the scanner activity. The result then arrives through
		// HandleBarcodeScanned.
		Intent barcodeIntent = new Intent(a, frmScannedBarcodeTypes.class);
		barcodeIntent.putExtra("scope", scope);
		barcodeIntent.putExtra("tag", tag);

		a.startActivityForResult(barcodeIntent, ACTION_SCANBARCODE);
	}

	public void HandleBarcodeScanned(String scope, BarcodeContentModel barcode)
	{
		onDataChanged(scope, barcode);
	}

//endregion

//region signature

	@Override
	public void onSignRequested(String scope, String title) {
		if (activity == null) return;

		FragmentActivity a = activity.get();
		if (a == null || a.isDestroyed() || a.isFinishing()) return;

		// Signing is refused while any visible required field is empty. The check below also marks
		// those fields with their warning.
		if(HasEmptyRequiredFields()){
			ShowToast(getString(R.string.dynamicforms_signature_required_fields));
			return;
		}

		Intent valueIntent = new Intent(a, FormSetSignatureView.class);
		valueIntent.putExtra("scope", scope);
		valueIntent.putExtra("title", title);

		a.startActivityForResult(valueIntent, ACTION_SETSIGNATURE);
	}

	/**
	 * Checks each visible, required, non-signature field with a RequiredValidator on its current
	 * value. It keeps going after a hit, so every empty field is marked.
	 */
	private boolean HasEmptyRequiredFields()
	{
		if(LayoutContainer == null || LayoutContainer.Sections == null) return false;

		boolean hasEmptyRequiredValues = false;

		for (FormGroupModel group : LayoutContainer.Sections) {
			if(group.LayoutModels == null) continue;

			for (FormLayoutModel formLayoutModel : group.LayoutModels) {
				if(formLayoutModel instanceof FormSignatureLayoutModel) continue;
				if(formLayoutModel.View == null
						|| !formLayoutModel.View.IsRequired()
						|| !formLayoutModel.View.ViewIsVisibleWithSuperview()) continue;

				// Each check builds its own RequiredValidator from the form's data manager and the
				// global application context.
				List<String> validationResult = new RequiredValidator(CurrentFormDataManager, Global.getGlobalApplicationContext()).Validate(formLayoutModel.Value);
				if(validationResult != null && validationResult.size() != 0){
					ValidateAndMarkSingleModel(formLayoutModel);
					hasEmptyRequiredValues = true;
				}
			}
		}

		return hasEmptyRequiredValues;
	}

	private static void ValidateAndMarkSingleModel(FormLayoutModel model)
	{
		model.Validate(null, true);
	}

	public void HandleSignatureSet(String scope, String content)
	{
		// A blank result leaves the stored signature unchanged.
		if (!StringUtils.IsNullOrWhiteSpace(content)) {
			onDataChanged(scope, content);
		}
	}

//endregion

	@Override
	public void onTextViewFocusInViewRequested(FormView requester, float extraY) {
		if (requester == null) return;
		if (formContainerView == null || formContainerScrollView == null) return;

		View viewContainer = formContainerView.get();
		Integer y = GetCoordinateToScrollTo(requester.GetView(), viewContainer);
		if (y == null) return;

		float density = getDensity();
		int yPadding = (int) (100.0f * density);

		// move the scrollview to the view that is in Focus
		y -= yPadding; // minus the bottom padding so it still scroll when on last item.
		y = y < 0 ? 0 : y;
		y += (int) extraY;

		final int finalY = y;

		ScrollView scrollView = formContainerScrollView.get();
		if (scrollView == null) return;

		// set the padding on the bottom. So when the keyboard opens we still can scroll down
		UpdateMarginToForm(true);

		// scroll to the view that requested the scroll.
		scrollView.postDelayed(() -> scrollView.smoothScrollTo(0, finalY), 100);
	}

	@Override
	public void onTextViewUnFocusedRequested() {
		UpdateMarginToForm(false);
	}

	/**
	 * With the keyboard shown, the bottom padding is half the scroll view's height, for example
	 * 800 px for a height of 1600. Without it, the padding is 24 dp, for example 72 px at density
	 * 3. The top padding is always 8 dp.
	 */
	private void UpdateMarginToForm(boolean showKeyboard)
	{
		if (formContainerView == null || formContainerScrollView == null) return;

		View viewContainer = formContainerView.get();
		if(viewContainer == null) return;

		ScrollView formScrollView = formContainerScrollView.get();
		if(formScrollView == null) return;

		float density = getDensity();

		// set the padding on the bottom. So when the keyboard opens we still can scroll down
		int bottomMargin = (int) (showKeyboard ? (formScrollView.getHeight() / 2) : (24.0f * density));

		LogUtils.LogDebug("[FormViewModel][UpdateMarginToForm] Updating Padding to: " + bottomMargin);

		viewContainer.setPadding(0, (int) (8.0f * density), 0, bottomMargin);
	}

//region Photo's list

	@Override
	public void onAddPhotoRequested(FormPhotoListView view, View anchorView)
	{
		// A photo needs a linked recorded registration, since the request carries that
		// registration's ids.
		if(AppointmentData.LinkedRecorded == null){
			ShowToast(getString(R.string.dynamicforms_registration_required));
			return;
		}

		if (activity == null || anchorView == null) return;

		FragmentActivity a = activity.get();
		if (a == null || a.isFinishing() || a.isDestroyed()) return;

		// Remembers which list asked, so that addPhoto later puts the new photo in the same list.
		currentPhotoListView = new WeakReference<>(view);

		PopupMenu popupMenu = new PopupMenu(a, anchorView);
		Menu menu = popupMenu.getMenu();
		CreateAttachmentsMenu(menu);

		popupMenu.setOnMenuItemClickListener(this::onAttachmentMenuOptionsItemSelected);
		popupMenu.show();
	}

	private void CreateAttachmentsMenu(Menu menu) {
		menu.add(Menu.NONE, ACTION_TAKEPHOTO, 1, getString(R.string.dynamicforms_attachment_add_photo_take));
		menu.add(Menu.NONE, ACTION_PICKPHOTO, 2, getString(R.string.dynamicforms_attachment_add_photo_pick));
	}

	/**
	 * The linked registration is checked again because the menu can outlive the first check. The
	 * method always returns true, so the menu click counts as handled.
	 */
	private boolean onAttachmentMenuOptionsItemSelected(MenuItem item) {

		if (AppointmentData.LinkedRecorded == null)
			return true;

		if (item.getItemId() == ACTION_PICKPHOTO || item.getItemId() == ACTION_TAKEPHOTO) {
			long internalItemId = AppointmentData.LinkedRecorded.InternalRecordedId;
			Integer itemId = AppointmentData.LinkedRecorded.RecordedId2;

			if (mediaRequestListener != null) {
				// The boolean tells the listener whether to take a new photo or pick an existing
				// one.
				mediaRequestListener.onAddPhotoRequested(item.getItemId() == ACTION_TAKEPHOTO, internalItemId, itemId);
			}
		}

		return true;
	}

	/**
	 * Adds the photo to the remembered list and to addedPhotos. Both are skipped when the view or
	 * the model is gone.
	 */
	public void addPhoto(AttachmentViewModel model)
	{
		if (currentPhotoListView == null || model == null) return;

		FormPhotoListView view = currentPhotoListView.get();
		if(view == null || view.GetView() == null) return;

		view.addPhoto(model);

		addedPhotos.add(model);
	}

	private void handlePhotoDeleted(UUID attachmentId)
	{
		if(attachmentId == null) return;
		if(currentPhotoListView == null) return;

		FormPhotoListView view = currentPhotoListView.get();
		if(view == null) return;

		view.removePhoto(attachmentId);
		removeAttachmentFromAddedList(attachmentId);
	}

	/**
	 * Removes only the first added photo with a matching AttachmentId. Photos that were not added
	 * in this session are left alone.
	 */
	private void removeAttachmentFromAddedList(UUID attachmentId)
	{
		if(addedPhotos == null || addedPhotos.size() == 0) return;

		AttachmentViewModel result = null;
		for (AttachmentViewModel attachment : addedPhotos) {
			if(attachmentId.equals(attachment.AttachmentId)){
				result = attachment;
				break;
			}
		}

		if(result != null) addedPhotos.remove(result);
	}

	@Override
	public void onOpenPhotoRequested(AttachmentViewModel model)
	{
		getAndOpenAttachment(model);
	}

	@Override
	public void onOpenDeleteRequested(AttachmentViewModel model, FormPhotoListView view)
	{
		// ask for confirmation first
		if(model == null || activity == null) return;

		requestConfirmDeleteAttachment(model, view);
	}

	private void requestConfirmDeleteAttachment(AttachmentViewModel model, FormPhotoListView view)
	{
		FragmentActivity a = activity != null ? activity.get() : null;
		if(a == null || a.isFinishing() || a.isDestroyed()) return;

		// Remembers the list, so that deleteAttachment can remove the photo from it. Pressing No
		// clears the reference.
		currentPhotoListView = new WeakReference<>(view);

		String message = getString(R.string.attachment_delete_message);

		new AlertDialog.Builder(a)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(model.FileName)
				.setMessage(message)
				.setPositiveButton(R.string.yes, (dialog, which) -> deleteAttachment(model))
				.setNegativeButton(R.string.no, (dialog, which) -> { currentPhotoListView = null; }).show();
	}

	private void deleteAttachment(AttachmentViewModel model)
	{
		// The photo is removed from the view and the added list first, then the local file and the
		// sync state are handled.
		handlePhotoDeleted(model.AttachmentId);
		currentPhotoListView = null;

		deleteAttachmentFromRegistration(model);
	}

	private void deleteAttachmentFromRegistration(AttachmentViewModel model)
	{
		Activity a = activity != null ? activity.get() : null;
		if (a == null || a.isFinishing() || a.isDestroyed()) return;

		Attachment attachment = getAppointmentAttachment(model.AttachmentId);
		// The sync action and download status are updated only when the local file was deleted.
		// Otherwise a failure toast is shown and nothing else changes.
		if(attachment != null  && AttachmentUtils.DeleteFile(a, attachment.GetLocalName("sync_")))
		{
			SyncAdapter syncAdapter = new SyncAdapter(a);
			syncAdapter.AddAttachmentAction(model.InternalId, 16);
			AttachmentAdapter.UpdateDownloadStatus(a, model.MobileAttachmentId, 3);

			Toast.makeText(a, R.string.attachment_delete_succes, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(a, R.string.attachment_delete_failed, Toast.LENGTH_LONG).show();
		}
	}

	private void getAndOpenAttachment(AttachmentViewModel model)
	{
		if(model == null) return;

		UUID id = model.AttachmentId;
		if(id == null) return;

		Attachment attachment = getAppointmentAttachment(id);
		openAttachment(attachment);
	}

	/**
	 * Linear search in AppointmentData.RecordedAttachments by identifier. It returns null when the
	 * id is null or not found.
	 */
	private Attachment getAppointmentAttachment(UUID attachmentId)
	{
		if(attachmentId == null) return null;

		Attachment attachment = null;

		for (Attachment attachment2 : AppointmentData.RecordedAttachments) {
			if (attachmentId.equals(attachment2.getIdentifier())) {
				attachment = attachment2;
				break;
			}
		}

		return attachment;
	}

	private void openAttachment(Attachment attachment)
	{
		if (attachment == null || activity == null) return;

		Activity a = activity.get();
		if (a == null || a.isDestroyed() || a.isFinishing()) return;

		Intent attachmentIntent = null;

		// The picker dialog checks whether any app can open the file URI. When none can, no intent
		// is built and the no-activity toast is shown.
		String extFileName = AttachmentUtils.GetAttachmentDir() + AttachmentUtils.GetFileName(attachment);
		File fileToTest = new File(extFileName);
		Uri uri = Uri.fromFile(fileToTest);

		ActivityPickerDialog dialog = new ActivityPickerDialog(a, uri);

		if(dialog.CanOpen()) {
			attachmentIntent = AttachmentUtils.GetAttachmentIntent(a, attachment);
		}

		if(attachmentIntent != null) {
			try {
				a.startActivity(attachmentIntent);
			}
			catch (ActivityNotFoundException x) {
				String message = String.format(getString(R.string.attachment_no_activity), attachment.getFileName());
				Toast.makeText(a, message, Toast.LENGTH_LONG).show();
			}
			catch (Exception x) {
				LogUtils.LogError("[FormViewModel][openAttachment] Error opening: " + attachment.getFileName(), x);
			}
		}
		else
		{
			String message = String.format(getString(R.string.attachment_no_activity), attachment.getFileName());
			Toast.makeText(a, message, Toast.LENGTH_LONG).show();
		}
	}

//endregion

	@Override
	public void onStopRegistrationRequested() {
		// Forwards the request to the registered listener. Nothing happens when none is set.
		if (stopRegistrationRequestLister != null)
		{
			stopRegistrationRequestLister.onStopRegistrationRequested();
		}
	}

	private float getDensity()
	{
		// Falls back to density 1.0 when the activity is gone, so the padding values become plain
		// pixels.
		if(activity == null) return 1.0f;

		FragmentActivity fragmentActivity = activity.get();
		if(fragmentActivity == null) return 1.0f;

		DisplayMetrics displayMetrics = fragmentActivity.getResources().getDisplayMetrics();
		return displayMetrics.density;
	}

	/**
	 * After this, AfterUpdateFormData, pickers, toasts and scrolling all return early because the
	 * activity and view references are null.
	 */
	public void Dispose()
	{
		activity = null;

		formContainerView = null;
		formContainerScrollView = null;

		mediaRequestListener = null;
		stopRegistrationRequestLister = null;
		currentPhotoListView = null;

		if(datePickerHandler != null){
			datePickerHandler.Dispose();
			datePickerHandler = null;
		}

		if(timePickerHandler != null){
			timePickerHandler.Dispose();
			timePickerHandler = null;
		}

		if(dateTimePickerHandler != null){
			dateTimePickerHandler.Dispose();
			dateTimePickerHandler = null;
		}

		DisposeLayouts();
	}

	/**
	 * Disposes every group and drops the layout. Later calls that loop over
	 * LayoutContainer.Sections would then have no layout to use.
	 */
	private void DisposeLayouts()
	{
		if(LayoutContainer == null) return;

		for (FormGroupModel group : LayoutContainer.Sections) {
			group.Dispose();
		}

		LayoutContainer = null;
	}

}
