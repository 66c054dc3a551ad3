/*
 * Shows a form field whose value is a signature stored as a base64-encoded image string. BindData
 * loads the stored string. UpdateSignatureValue then uses two facts, whether a signature exists
 * and whether the field is read-only, to choose which of two buttons is shown: a sign button or an
 * image button showing the decoded bitmap. The sign button asks the registered
 * FormSignatureClickListener for a signature. Tapping the image opens a popup offering replace,
 * which requests a new signature again, or delete, which clears the value and reports null. Values
 * pushed in through UpdateValue update the display without being reported back to the listener.
 */
package HelpLine.Forms.Views;

import HelpLine.Forms.Events.FormSignatureClickListener;
import HelpLine.Forms.Models.Layout.FormSignatureLayoutModel;
import HelpLine.Forms.Utils.BindingUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.ColorHelper;
import mch.careware.android.Utils.StringUtils;

public class FormSignatureView extends FormView {
    /**
     * Menu item ids used by CreateMenu and matched in onOptionsItemSelected.
     */
    private static final int DELETE_SIGNATURE = 1;
    private static final int REPLACE_SIGNATURE = 2;

    /**
     * Held weakly so this view does not keep the activity alive; the popup is skipped once the
     * activity is gone, and Dispose sets this to null.
     */
    private WeakReference<FragmentActivity> activityReference;
    private View formValueBackGround;
    private ImageButton signatureValueButton;
    private Button signButton;
    /**
     * Current signature; null or whitespace counts as unsigned in both SignatureHasValue and
     * IsSigned.
     */
    private String base64Image;

    private FormSignatureClickListener signatureClickListener;

    /**
     * The view tree is built right away, so GetView works after construction, before BindData is
     * called.
     */
    public FormSignatureView(Context context, LinearLayout viewContainer, WeakReference<FragmentActivity> activityReference) {
        this.activityReference = activityReference;
        CreateView(context, viewContainer);
    }

    public void setOnSignatureClickListener(FormSignatureClickListener listener) {
        this.signatureClickListener = listener;
    }

    private void CreateView(final Context context, LinearLayout viewContainer) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.form_signatureview, viewContainer, false);
        SetView(view);

        density = context.getResources().getDisplayMetrics().density;
        TextView textView = (TextView) view.findViewById(R.id.formHeaderLabel);
        SetHeaderLabel(textView);

        TextView warningLabel = (TextView) view.findViewById(R.id.formWarningLabel);
        SetWarningLabel(warningLabel);

        formValueBackGround = view.findViewById(R.id.formValueBackGround);

        signatureValueButton = (ImageButton) view.findViewById(R.id.formSignatureValueButton);
        signButton = (Button) view.findViewById(R.id.formSetSignatureButton);

        // Listeners are attached once per instance, and each is attached only if its button was
        // found in the layout.
        SetListeners();
    }

    private void SetListeners() {
        if (signatureValueButton != null) {
            signatureValueButton.setOnClickListener(view -> SignatureValueButtonClicked());
        }

        if (signButton != null) {
            signButton.setOnClickListener(view -> RequestSignature());
        }
    }

    /**
     * SetInitialView must run first because it builds InitialViewState, which IsReadOnly reads
     * when UpdateSignatureValue picks the button state. A Value that is not a String leaves any
     * earlier base64Image in place.
     */
    public void BindData(FormSignatureLayoutModel layoutModel) {
        SetInitialView(layoutModel);
        SetTitle(layoutModel.Label);
        if (layoutModel.Value instanceof String){
            this.base64Image = (String) layoutModel.Value;
        }
        UpdateSignatureValue();
    }

    /**
     * Strings and null replace the signature with fromRaiseEvent true, so no change event echoes
     * back to the listener. Values of other types leave the image unchanged but still set
     * ValueHasChanged.
     */
    @Override
    public void UpdateValue(Object value) {
        if (value instanceof String) {
            UpdateSignature((String) value, true);
        }
        if (value == null) {
            UpdateSignature(null, true);
        }
        ValueHasChanged = true;
        super.UpdateValue(value);
    }

    /**
     * When fromRaiseEvent is false, as on a user deletion, the new value is forwarded through
     * HandleDataChanged; when true, it is only displayed.
     */
    private void UpdateSignature(String base64String, boolean fromRaiseEvent) {
        this.base64Image = base64String;
        UpdateSignatureValue();
        if (!fromRaiseEvent) {
            HandleDataChanged();
        }
    }

    private void SignatureValueButtonClicked() {
        // The popup is offered only for an existing signature; without one, this button is hidden
        // by UpdateSignatureValue.
        if (activityReference == null || !SignatureHasValue()) {
            return;
        }

        FragmentActivity activity = activityReference.get();
        if (activity == null) {
            return;
        }

        PopupMenu contextMenu = new PopupMenu(activity, signatureValueButton);
        CreateMenu(contextMenu.getMenu());
        FormSignatureView context = this;
        contextMenu.setOnMenuItemClickListener(item -> context.onOptionsItemSelected(item));
        contextMenu.show();
    }

    private void CreateMenu(Menu menu) {
        menu.add(Menu.NONE, REPLACE_SIGNATURE, 1, getString(R.string.dynamicforms_signature_replace));
        menu.add(Menu.NONE, DELETE_SIGNATURE, 2, getString(R.string.dynamicforms_signature_delete));
    }

    /**
     * Returns true for every item, marking the click as handled, even for ids other than the two
     * added in CreateMenu.
     */
    private boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case DELETE_SIGNATURE:
                // Passing false here makes the deletion reach OnDataChanged as null.
                UpdateSignature(null, false);
                break;
            case REPLACE_SIGNATURE:
                ReplaceSignature();
                break;
        }
        return true;
    }

    private void ReplaceSignature() {
        RequestSignature();
    }

    private void RequestSignature() {
        if (signatureClickListener == null) {
            return;
        }
        // getTitle(true) gives the title without the '*' that UpdateRequiredLabel may append for
        // required fields.
        signatureClickListener.onSignRequested(BindingUtils.GetScopeKey(this.Scope), getTitle( true));
    }

    private void HandleDataChanged() {
        // Whitespace-only strings are turned into null, so a blank signature is reported the same
        // way as a deleted one.
        OnDataChanged(StringUtils.IsNullOrWhiteSpace(this.base64Image) ? null : this.base64Image);
    }

    /**
     * Three outcomes. Empty and read-only: a disabled sign button reading "not signed". Empty and
     * editable: an enabled "click to sign" button. Signed: the sign button is hidden and the image
     * is shown, tappable only when the field is editable.
     */
    private void UpdateSignatureValue() {
        boolean hasValue = SignatureHasValue();
        boolean isReadonly = IsReadOnly();

        if (!hasValue && isReadonly) {
            SetBackground(true);
            HidenSignatureValueButton(true);
            HideSignButton(false);
            EnableSignButton(false);
            EnableSignatureValueButton(false);
            SetButtonText(getString(R.string.dynamicforms_signature_not_signed));
        } else {
            SetBackground(isReadonly);

            if (!hasValue) {
                HidenSignatureValueButton(true);
                HideSignButton(false);
                EnableSignButton(true);
                EnableSignatureValueButton(false);
                SetButtonText(getString(R.string.dynamicforms_signature_click_to_sign));
            } else {
                HideSignButton(true);
                HidenSignatureValueButton(false);
                EnableSignatureValueButton(!IsReadOnly());
                EnableSignButton(false);
                UpdateValueImage();
            }
        }
    }

    /**
     * The buttons are refreshed only when ViewStateChanged reports a difference, checked before
     * super.UpdateRules runs; ResetValueBasedOnRule may then clear the value.
     */
    @Override
    public void UpdateRules(FormViewState newViewState) {
        if (ViewStateChanged(newViewState)) {
            UpdateSignatureValue();
        }
        super.UpdateRules(newViewState);
        ResetValueBasedOnRule(newViewState);
    }

    public boolean IsSigned() {
        return !StringUtils.IsNullOrWhiteSpace(this.base64Image);
    }

    /**
     * Decodes with NO_WRAP into a bitmap. If the bytes are not an image the decoder returns null,
     * and invalid base64 throws; both cases show the "unknown" drawable instead.
     */
    private void UpdateValueImage(){
        if(StringUtils.IsNullOrWhiteSpace(this.base64Image)){
            HidenSignatureValueButton(true);
            return;
        }
        Bitmap bmp = null;
        try {
            byte[] data = Base64.decode(this.base64Image, Base64.NO_WRAP);
            bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            if(bmp != null){
                this.signatureValueButton.setImageBitmap(bmp);
            }else{
                this.signatureValueButton.setImageResource(R.drawable.unknown);
            }
        } catch (Exception e) {
            if(this.signatureValueButton != null) {
                this.signatureValueButton.setImageResource(R.drawable.unknown);
            }
        }
    }

    private void HidenSignatureValueButton(boolean hidden){
        if(signatureValueButton != null) {
            signatureValueButton.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    private void HideSignButton(boolean hidden){
        if(signButton != null){
            signButton.setVisibility(hidden? View.GONE: View.VISIBLE);
        }
    }

    private void EnableSignatureValueButton(boolean enable){
        if(signatureValueButton != null) {
            signatureValueButton.setEnabled(enable);
        }
    }

    private void EnableSignButton(boolean enable){
        if(signButton != null){
            signButton.setEnabled(enable);
        }
    }

    private void SetButtonText(String text){
        if(signButton == null){
            return;
        }
        signButton.setText(text);
    }

    /**
     * Read-only fields get the light blue background and editable ones white; without a global
     * application context the colour stays as it was.
     */
    private void SetBackground(boolean isReadOnly){
        Global global = Global.getGlobalApplicationContext();
        if(global == null){
            return;
        }
        formValueBackGround.setBackgroundColor(ColorHelper.getColor(global, isReadOnly ? R.color.supportive_light_blue : R.color.white));
    }

    private boolean SignatureHasValue(){
        return !StringUtils.IsNullOrWhiteSpace(this.base64Image);
    }

    /**
     * Clearing the activity and listener makes later taps and sign requests return early; the base
     * class then releases its views.
     */
    @Override
    public void Dispose() {
        this.activityReference = null;
        this.signatureClickListener = null;
        super.Dispose();
    }
}
