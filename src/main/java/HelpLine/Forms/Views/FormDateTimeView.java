package HelpLine.Forms.Views;

import HelpLine.Forms.Enums.DateTimeType;
import HelpLine.Forms.Enums.TextType;
import HelpLine.Forms.Events.FormDatePickerListener;
import HelpLine.Forms.Models.Layout.EditTextFormLayoutModel;
import HelpLine.Forms.Models.Validation.ScopeValidatorContainer;
import HelpLine.Forms.Serialization.SerializationUtils;
import HelpLine.Forms.Utils.BindingUtils;
import HelpLine.Forms.Utils.DateTimeUtils;
import HelpLine.Forms.Utils.TextTypeUtils;
import HelpLine.Forms.Utils.TextUtils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.ColorHelper;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.StringUtils;

/**
 * Form field that holds a date, a time or both, shown as text on a button. Tapping the button asks
 * the attached listener to open a picker, and the delete button clears the value. The value is
 * kept both as a Date and as its formatted string.
 */
public class FormDateTimeView extends FormView {

    /**
     * Defines the default date/time
     */
    public Date CurrentDate = DateTime.Today();

    /**
     * Defines whether this items value is a date, time or both
     */
    private DateTimeType dateTimeType;

    /**
     * local header label
     */
    private TextView header;

    /**
     * Defines the ImageButton used to delete the value
     */
    private ImageButton formDatePickerDeleteButton;

    /**
     * Defines this items date picker button, used to show the calendar.
     */
    private Button formDatePickerButton;

    /**
     * Defines the calendar icon.
     */
    private Drawable calendarIcon;

    /**
     * Defines this items value background
     */
    private View formValueBackGround;

    /**
     * Defines the interface that can be attached to this view to receive the date picker opening requested
     * events.
     */
    private FormDatePickerListener datePickerListener;

    /**
     * String value of the item
     */
    public String stringValue;

    // region view logic


    /**
     * The date/time value of the item
     */
    private Date dateTimeValue;

    /**
     * Constructor
     *
     * @param context    The parents context
     * @param viewParent The layout were to add the view.
     */
    public FormDateTimeView(Context context, LinearLayout viewParent) {
        super();

        CreateView(context, viewParent);
    }

    /**
     * Creates the view, part of the constructor.
     */
    private void CreateView(Context context, LinearLayout viewParent) {
        //  inflate the view from the layout resource
        LayoutInflater inflater = LayoutInflater.from(context);

        // attachToRoot is false, so the view is not added to viewParent here; the owner must add
        // GetView() itself, as FormGroupView.AddView does.
        View view = inflater.inflate(R.layout.form_datetimeview, viewParent, false);

        SetView(view);

        // set header label
        header = view.findViewById(R.id.formHeaderLabel);
        SetHeaderLabel(header);

        // set warning label
        SetWarningLabel(view.findViewById(R.id.formWarningLabel));

        formDatePickerButton = view.findViewById(R.id.formDatePickerButton);
        formDatePickerDeleteButton = view.findViewById(R.id.formDatePickerDeleteButton);
        formValueBackGround = view.findViewById(R.id.formValueBackGround);

        // Shown at the right of the picker button only while the field is editable.
        calendarIcon = context.getDrawable(R.drawable.form_calendar);
    }

    /**
     * Binds the given model to the view
     *
     * @param model The model to bind
     */
    public void BindData(EditTextFormLayoutModel model) {
        SetInitialView(model);

        String value = ObjectToString(model.Value);

        SetTitle(model.Label);

        // The type must be set before the value is typed and formatted: Time values get their date
        // replaced, and the format and empty prompt both depend on it.
        dateTimeType = GetDateTimeType(GetTextTypeFromValidation(model.ValidationContainer, model.MultiLine));

        dateTimeValue = GetTypedDateTimeValue(value);

        if (header != null) {
            header.setText(model.Label);
            header.setVisibility(StringUtils.IsNullOrWhiteSpace(model.Label) ? View.GONE : View.VISIBLE);
        }

        if (formDatePickerButton != null) {
            // Shows the raw model text first; SetStringValue below replaces it with the formatted
            // value or the prompt.
            formDatePickerButton.setText(TextUtils.GetTextValue(model.Value));
        }

        SetStringValue();

        SetListeners();

        UpdateButtonInteraction();
    }

    // endregion view logic

    public void setOnFormDatePickerListener(FormDatePickerListener datePickerListener) {
        this.datePickerListener = datePickerListener;
    }

    /**
     * Sets the given text do the button view
     *
     * @param text The text to display. If null either default text will be shown or "-" if there is no data.
     */
    private void SetButtonText(String text) {
        if (formDatePickerButton == null) return;

        boolean isReadOnly = IsReadOnly();

        if (!StringUtils.IsNullOrWhiteSpace(text)) {
            formDatePickerButton.setText(text);
        } else {
            // An empty read-only field shows "-", while an editable one shows a prompt that
            // matches the date/time type.
            formDatePickerButton.setText(isReadOnly ? "-" : getTimeString());
        }

        UpdateButtonInteraction();
    }

    /**
     * Returns the correct label text to be shown when there is no time set
     *
     * @return The label text
     */
    private String getTimeString() {
        // Needs dateTimeType to be set by BindData first, since a switch on a null enum throws
        // NullPointerException. DateTime and any other type use the combined prompt.
        switch (dateTimeType) {
            case Date:
                return getString(R.string.dynamicforms_datepikcer_pick_date);
            case Time:
                return getString(R.string.dynamicforms_datepikcer_pick_time);
        }

        return getString(R.string.dynamicforms_datepikcer_pick_datetime);
    }

    /**
     * Sets all listeners
     */
    private void SetListeners() {
        if (formDatePickerButton != null)
            formDatePickerButton.setOnClickListener(view -> {
                // Passes the current value, which may be null, and this view, so the listener can
                // write the picked value back through UpdateValue.
                if (datePickerListener != null)
                    datePickerListener.onDatePickerRequested(dateTimeType, dateTimeValue, BindingUtils.GetScopeKey(Scope), FormDateTimeView.this);
            });

        if (formDatePickerDeleteButton != null) {
            formDatePickerDeleteButton.setOnClickListener(view -> {
                // Reports null as the new value; SetStringValue also hides the delete button again
                // through SetButtonText.
                dateTimeValue = null;
                SetStringValue();
                OnDataChanged(dateTimeValue);
            });
        }
    }

    /**
     * Uses both buttons and the background without null checks, so it must not run after Dispose
     * has cleared the buttons.
     */
    private void UpdateButtonInteraction() {
        boolean isReadOnly = IsReadOnly();

        // update delete button
        formDatePickerDeleteButton.setVisibility(isReadOnly || dateTimeValue == null ? View.GONE : View.VISIBLE);

        // update enabled state
        formDatePickerButton.setEnabled(!isReadOnly);

        // update background
        SetBackground(isReadOnly);

        // update drawables
        formDatePickerButton.setCompoundDrawablesWithIntrinsicBounds(null, null, isReadOnly ? null : calendarIcon, null);
    }

    /**
     * Sets the background color depending on the current readonly state.
     *
     * @param isReadOnly Whether we are in readonly or not.
     */
    private void SetBackground(boolean isReadOnly) {
        Global global = Global.getGlobalApplicationContext();

        // nothing to do here if we cant find the application context.
        if (global == null) return;

        formValueBackGround.setBackgroundColor(ColorHelper.getColor(global, isReadOnly ? R.color.supportive_light_blue : R.color.white));
    }

    /**
     * Returns the text type for the given validation container and the specified line type.
     *
     * @param container The validation container to get the text type from,
     * @param multiLine Whether the value is MultiLine or not
     * @return The correct TextType to be used.
     */
    private static TextType GetTextTypeFromValidation(ScopeValidatorContainer container, boolean multiLine) {
        return TextTypeUtils.GetTextTypeFromValidation(container, multiLine);
    }

    //  region IDynamicFormView

    /**
     * Updates the view based on current rules, binds new rules
     *
     * @param state The updated state to work upon.
     */
    @Override
    public void UpdateRules(FormViewState state) {
        if (ViewStateChanged(state)) UpdateButtonInteraction();

        super.UpdateRules(state);

        ResetValueBasedOnRule(state);
    }

    /**
     * Updates the data within this view,
     *
     * @param data The data to set into this view.
     */
    @Override
    public void UpdateValue(Object data) {
        // Strings are parsed and Dates are taken as they are; any other type, including null,
        // clears the value.
        dateTimeValue = toDate(data);
        SetStringValue();

        super.UpdateValue(data);
    }

    //  endregion IDynamicFormView

    /**
     * Returns a valid date object for the given data
     *
     * @param value The data to check
     * @return A valid date object or null if the given data is not a date
     */
    private Date toDate(Object value) {
        // A Date is returned unchanged, so the Time normalisation only applies to values that
        // arrive as strings.
        if (value instanceof Date) {
            return (Date) value;
        }

        if (value instanceof String) {
            return GetTypedDateTimeValue((String) value);
        }

        return null;
    }

    /**
     * Returns a valid date for the given string value
     *
     * @param value The value to check
     * @return The typed date obejct
     */
    private Date GetTypedDateTimeValue(String value) {
        // A string that ParseDateTime cannot turn into a date yields null, which shows as an empty
        // field.
        return GetTypedDateTimeValue(SerializationUtils.ParseDateTime(value));
    }

    /**
     * Returns a valid value based on the current dateTime type
     *
     * @param value The value to check
     * @return The typed date object or null if the given date is empty.
     */
    private Date GetTypedDateTimeValue(Date value) {
        if (value == null) return null;

        if (dateTimeType == DateTimeType.Time) {
            // For Time values the hour and minute are kept, seconds are set to 0 and the day comes
            // from CurrentDate. For example, 14:35:20 on any day becomes 14:35:00 on CurrentDate's
            // day. Milliseconds are left as they were.
            Calendar currentDate = new GregorianCalendar();
            currentDate.setTime(CurrentDate);

            Calendar calendar = new GregorianCalendar();
            calendar.setTime(value);
            calendar.set(Calendar.SECOND, 0);

            // keep the time, but take the date part from the current date
            calendar.set(Calendar.YEAR, currentDate.get(Calendar.YEAR));
            calendar.set(Calendar.MONTH, currentDate.get(Calendar.MONTH));
            calendar.set(Calendar.DAY_OF_MONTH, currentDate.get(Calendar.DAY_OF_MONTH));

            return calendar.getTime();
        }

        return value;
    }

    /**
     * Converts the given object to a string
     *
     * @param value The value to convert
     * @return The string representation of the given value, if the value is a date, that date is converted into a string representation.
     */
    private String ObjectToString(Object value) {
        // Dates are written in the serialization format so that BindData can parse them back with
        // ParseDateTime.
        if (value instanceof Date) {
            return SerializationUtils.FormatDateTime((Date) value);
        }

        if (value instanceof String) {
            return (String) value;
        }

        // Null stays null, which BindData then treats as no value.
        return value != null ? value.toString() : null;
    }

    /**
     * Returns the text date/time typ for the given text type
     *
     * @param textType The text type to check
     * @return A date/time type as defined by the given text type.
     */
    private DateTimeType GetDateTimeType(TextType textType) {
        // Every text type other than Date and Time maps to DateTime.
        switch (textType) {
            case Date:
                return DateTimeType.Date;
            case Time:
                return DateTimeType.Time;
        }

        return DateTimeType.DateTime;
    }

    /**
     * Sets the local string value, and send this value to the caption
     */
    private void SetStringValue() {
        // A null value clears the string and lets SetButtonText show the "-" or the prompt.
        if (dateTimeValue == null) {
            stringValue = null;

            SetButtonText(null);
            return;
        }

        stringValue = DateTimeUtils.formatDateTime(dateTimeValue, dateTimeType);

        SetButtonText(stringValue);
    }

    @Override
    public void Dispose() {
        // Detaches the click handlers, which capture this view, and drops the button references.
        // SetButtonText then returns early, but UpdateButtonInteraction must not be called again.
        super.Dispose();

        datePickerListener = null;
        calendarIcon = null;

        if (formDatePickerButton != null) {
            formDatePickerButton.setOnClickListener(null);
            formDatePickerButton = null;
        }

        if (formDatePickerDeleteButton != null) {
            formDatePickerDeleteButton.setOnClickListener(null);
            formDatePickerDeleteButton = null;
        }

    }
}
