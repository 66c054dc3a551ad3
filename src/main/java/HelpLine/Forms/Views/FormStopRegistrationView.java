/*
 * Shows a form field that records when a registration was stopped, as one button on a tinted
 * background. The value is a Date, or a string parsed into one. Once a date is set, the button
 * shows the formatted date and time and its clicks do nothing. While no date is set, a click asks
 * the registered FormStopRegistrationListener to stop the registration. Values arriving through
 * UpdateValue refresh the button text. The read-only state from FormView disables the button and
 * tints the background light blue.
 */
package HelpLine.Forms.Views;

import HelpLine.Forms.Enums.DateTimeType;
import HelpLine.Forms.Events.FormStopRegistrationListener;
import HelpLine.Forms.Models.Layout.FormStopRegistrationLayoutModel;
import HelpLine.Forms.Serialization.SerializationUtils;
import HelpLine.Forms.Utils.DateTimeUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.ColorHelper;
import mch.careware.android.Utils.StringUtils;

public class FormStopRegistrationView extends FormView {
    /**
     * Null means no stop time is recorded, which is the only state in which a click reaches the
     * listener.
     */
    private Date currentValue;
    private Button formStopRegistrationButton;
    private View formValueBackGround;
    private TextView header;
    private FormStopRegistrationListener stopRegistrationListener;

    public FormStopRegistrationView(Context context, LinearLayout viewContainer) {
        CreateView(context, viewContainer);
    }

    public void setOnFormStopRegistrationListener(FormStopRegistrationListener stopRegistrationListener){
        this.stopRegistrationListener = stopRegistrationListener;
    }

    private void CreateView(final Context context, LinearLayout viewContainer) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.form_stopregistrationview, viewContainer, false);
        SetView(view);

        this.header = (TextView) view.findViewById(R.id.formHeaderLabel);
        SetHeaderLabel(this.header);

        TextView warningLabel = (TextView) view.findViewById(R.id.formWarningLabel);
        SetWarningLabel(warningLabel);

        this.formStopRegistrationButton = (Button) view.findViewById(R.id.formStopRegistrationButton);
        this.formValueBackGround = view.findViewById(R.id.formValueBackGround);

        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Label is written to the header again right after SetTitle. This leaves the header without
     * the '*' that SetTitle appends for required fields until UpdateRequiredLabel next changes it.
     * Each BindData call replaces the click listener.
     */
    public void BindData(FormStopRegistrationLayoutModel layoutModel) {
        SetInitialView(layoutModel);
        SetTitle(layoutModel.Label);
        this.currentValue = parseDateTime(layoutModel.Value);
        if(this.header != null){
            this.header.setText(layoutModel.Label);
            this.header.setVisibility(StringUtils.IsNullOrWhiteSpace(layoutModel.Label) ? View.GONE : View.VISIBLE);
        }
        setButtonText();
        SetListeners();
        UpdateButtonInteraction();
    }

    /**
     * A Date is used as is, and a string goes through SerializationUtils.ParseDateTime; any other
     * type, including null, yields null, meaning not stopped.
     */
    private Date parseDateTime(Object value){
        if(value instanceof Date){
            return (Date) value;
        }
        if(value instanceof String){
            return SerializationUtils.ParseDateTime(((String) value));
        }
        return null;
    }

    private void SetListeners(){
        if(this.formStopRegistrationButton != null){
            this.formStopRegistrationButton.setOnClickListener(v -> {
                // A recorded time makes the button inert, so a stop can be requested only while no
                // value is set.
                if(this.currentValue != null){
                    return;
                }
                if(this.stopRegistrationListener != null){
                    this.stopRegistrationListener.onStopRegistrationRequested();
                }
            });
        }
    }

    private void setButtonText(){
        if(this.formStopRegistrationButton == null){
            return;
        }
        boolean readOnly = IsReadOnly();
        // When the formatted text is blank, a read-only field shows "no time set" and an editable
        // one shows the action label.
        String formattedDateTime = DateTimeUtils.formatDateTime(this.currentValue, DateTimeType.DateTime);
        if(!StringUtils.IsNullOrWhiteSpace(formattedDateTime)) {
            this.formStopRegistrationButton.setText(formattedDateTime);
        }else{
            int labelResId = readOnly? R.string.dynamicforms_stop_registration_no_time_set : R.string.dynamicforms_stop_registration_action;
            this.formStopRegistrationButton.setText(getString(labelResId));
        }
        UpdateButtonInteraction();
    }

    /**
     * The button is refreshed only on a detected state change, checked before super.UpdateRules
     * updates visibility and the '*' marker.
     */
    @Override
    public void UpdateRules(FormViewState newViewState) {
        if (ViewStateChanged(newViewState)) {
            UpdateButtonInteraction();
        }
        super.UpdateRules(newViewState);
        ResetValueBasedOnRule(newViewState);
    }

    /**
     * Editable fields get an enabled button on white, and read-only ones a disabled button on
     * light blue.
     */
    private void UpdateButtonInteraction(){
        boolean readOnly = IsReadOnly();
        this.formStopRegistrationButton.setEnabled(!readOnly);
        SetBackground(readOnly);
    }

    private void SetBackground(boolean isReadOnly){
        Global global = Global.getGlobalApplicationContext();
        if(global == null){
            return;
        }
        formValueBackGround.setBackgroundColor(ColorHelper.getColor(global, isReadOnly ? R.color.supportive_light_blue : R.color.white));
    }

    /**
     * Parses the same way as BindData and refreshes the text; unlike a user action, this path does
     * not call OnDataChanged.
     */
    @Override
    public void UpdateValue(Object value) {
        this.currentValue = parseDateTime(value);
        setButtonText();
        super.UpdateValue(value);
    }

    /**
     * Detaching the click listener and dropping the button keep later clicks from reaching this
     * view.
     */
    @Override
    public void Dispose() {
        super.Dispose();
        this.stopRegistrationListener = null;
        if(this.formStopRegistrationButton != null){
            this.formStopRegistrationButton.setOnClickListener(null);
            this.formStopRegistrationButton = null;
        }
    }
}
