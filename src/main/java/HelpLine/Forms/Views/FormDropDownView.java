package HelpLine.Forms.Views;

import HelpLine.Forms.Events.FormDropDownPickerListener;
import HelpLine.Forms.Models.Layout.FormDropDownLayoutModel;
import HelpLine.Forms.Utils.BindingUtils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.ColorHelper;
import mch.careware.android.Utils.StringUtils;

/**
 * Form field whose value is one string chosen from a list of options. Tapping asks the attached
 * listener to open a picker with the current value, the title and the options, and the delete
 * button clears the value.
 */
public class FormDropDownView extends FormView {

    private Button formDropDownPickerButton;
    private ImageButton formDropDownPickerDeleteButton;
    private View formValueBackGround;
    private TextView formValue;

    private Drawable dropDownIcon;

    private TextView header;
    private TextView warningLabel;

    private String stringValue;
    private List<String> options;

    /**
     * Defines the interface that can be attached to this view to receive the drop down picker opening requested
     * events.
     */
    FormDropDownPickerListener dropDownPickerListener;

    /**
     * Constructor
     */
    public FormDropDownView(Context context, LinearLayout viewParent) {
        super();

        CreateView(context, viewParent);
    }

    // region view logic

    /**
     * Creates the view, part of the constructor.
     */
    private void CreateView(Context context, LinearLayout viewParent) {
        // inflate the view from the layout resource
        LayoutInflater inflater = LayoutInflater.from(context);

        // attachToRoot is false, so the owner adds GetView() to a parent itself.
        View view = inflater.inflate(R.layout.form_dropdownview, viewParent, false);

        SetView(view);

        // set header label
        header = view.findViewById(R.id.formHeaderLabel);
        SetHeaderLabel(header);

        // set warning label
        warningLabel = view.findViewById(R.id.formWarningLabel);
        SetWarningLabel(warningLabel);

        formDropDownPickerButton = view.findViewById(R.id.formDropDownPickerButton);
        formDropDownPickerDeleteButton = view.findViewById(R.id.formDropDownPickerDeleteButton);
        formValueBackGround = view.findViewById(R.id.formValueBackGround);
        formValue = view.findViewById(R.id.formDropDownValue);

        dropDownIcon = context.getDrawable(R.drawable.form_dropdown);

        // cache density
        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Binds the given model to the view
     *
     * @param model The model to bind
     */
    public void BindData(FormDropDownLayoutModel model) {
        SetInitialView(model);

        stringValue = ObjectToString(model.Value);

        SetTitle(model.Label);

        // The list is stored as given and passed to the listener on every tap.
        options = model.Options;

        if (header != null) {
            header.setText(model.Label);
            header.setVisibility(StringUtils.IsNullOrWhiteSpace(model.Label) ? View.GONE : View.VISIBLE);
        }

        SetButtonText(stringValue);

        SetListeners();

        UpdateButtonInteraction();
    }

    // endregion view logic

    /**
     * Sets the listener to be used for drop down picker requests
     *
     * @param listener The listener to use for requests.
     */
    public void setOnFormDropDownPickerListener(FormDropDownPickerListener listener) {
        dropDownPickerListener = listener;
    }

    /**
     * Sets all listeners
     */
    private void SetListeners() {
        if (formDropDownPickerButton != null)
            formDropDownPickerButton.setOnClickListener(view -> {
                if (dropDownPickerListener != null)
                    dropDownPickerListener.onDropDownPickerRequested(stringValue, BindingUtils.GetScopeKey(Scope), GetTitle(), options);
            });

        if (formDropDownPickerDeleteButton != null) {
            formDropDownPickerDeleteButton.setOnClickListener(view -> {
                // Reports null as the new value; SetButtonText shows the prompt and hides the
                // delete button again.
                stringValue = null;
                SetButtonText(stringValue);
                OnDataChanged(stringValue);
            });
        }
    }

    /**
     * Returns the current header label text
     *
     * @return The text displayed in the header label, or null if the header label is not available.
     */
    private String GetTitle() {
        // Returns null when the layout has no header label.
        return header == null ? null : header.getText().toString();
    }

    /**
     * Sets the given text do the button view
     *
     * @param text The text to display. If null either default text will be shown or "-" if there is no data.
     */
    private void SetButtonText(String text) {
        // The text goes into the formValue label that overlays the button, not into the button
        // itself.
        if (formValue == null) return;

        boolean isReadOnly = IsReadOnly();

        if (!StringUtils.IsNullOrWhiteSpace(text)) {
            formValue.setText(text);
        } else {
            formValue.setText(isReadOnly ? "-" : getString(R.string.dynamicforms_dropdown_pick_option));
        }

        UpdateButtonInteraction();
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

    //  endregion IDynamicFormView

    private void UpdateButtonInteraction() {
        boolean isReadOnly = IsReadOnly();

        // Read-only counts as having no value, so the delete button stays hidden in read-only mode
        // even when a value is set.
        boolean noValue = isReadOnly || StringUtils.IsNullOrWhiteSpace(stringValue);

        // update text
        int marging = 4;

        // The right padding reserves room at the end of the label: 0dp when read-only, 48dp when
        // editable and empty, 96dp when a value is shown. Values are converted with the density
        // cached in CreateView; at density 2.0 the other sides get 8px and a set value gets 192px
        // on the right.
        formValue.setPadding((int) (marging * density), (int) (marging * density), (int) ((noValue ? isReadOnly ? 0 : 48 : 96) * density), (int) (marging * density));

        // update delete button
        formDropDownPickerDeleteButton.setVisibility(noValue ? View.GONE : View.VISIBLE);

        // update enabled state
        formDropDownPickerButton.setEnabled(!isReadOnly);

        // update background
        SetBackground(isReadOnly);

        // update drawables
        formDropDownPickerButton.setCompoundDrawablesWithIntrinsicBounds(null, null, isReadOnly ? null : dropDownIcon, null);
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
     * Converts the given object to a string
     *
     * @param value The value to convert
     * @return The string representation of the given value, or null if the value is null.
     */
    private String ObjectToString(Object value) {
        if (value instanceof String) {
            return (String) value;
        }

        // Null stays null, which SetButtonText shows as "-" or the prompt.
        return value != null ? value.toString() : null;
    }

    /**
     * Updates the data within this view,
     *
     * @param data The data to set into this view.
     */
    @Override
    public void UpdateValue(Object data) {
        stringValue = ObjectToString(data);
        SetButtonText(stringValue);

        super.UpdateValue(data);
    }

    /**
     * Disposes this view
     */
    @Override
    public void Dispose() {
        // Detaches the click handlers, which capture this view. UpdateButtonInteraction must not
        // run afterwards because it uses the buttons without null checks.
        super.Dispose();

        dropDownPickerListener = null;
        dropDownIcon = null;

        if (formDropDownPickerButton != null) {
            formDropDownPickerButton.setOnClickListener(null);
            formDropDownPickerButton = null;
        }

        if (formDropDownPickerDeleteButton != null) {
            formDropDownPickerDeleteButton.setOnClickListener(null);
            formDropDownPickerDeleteButton = null;
        }
    }
}
