/*
 * Shows one barcode form field. With no barcode it offers a scan button. With a recognized barcode
 * it shows the value, an optional tag and a generated image on a button that opens a
 * replace/delete menu. BindData and UpdateValue load the value through BarcodeUtils.Deserialize
 * with the layout's default tag and symbology, then UpdateBarcodeValue decides which widgets are
 * visible and enabled. Scanning is handed off: RequestScanBarcode only notifies the registered
 * listener. In this class, deleting from the menu is the one path that reports a change through
 * OnDataChanged.
 */
package HelpLine.Forms.Views;

import HelpLine.Barcodes.BarcodeImageGenerator;
import HelpLine.Barcodes.Symbology;
import HelpLine.Barcodes.SymbologyConverter;
import HelpLine.Forms.Events.FormBarcodeClickListener;
import HelpLine.Forms.Models.Content.BarcodeContentModel;
import HelpLine.Forms.Models.Layout.BarcodeFormLayoutModel;
import HelpLine.Forms.Utils.BarcodeUtils;
import HelpLine.Forms.Utils.BindingUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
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

public class FormBarcodeSingleView extends FormView {
    /**
     * Item ids for the popup menu; onOptionsItemSelected switches on them, so they must stay
     * distinct.
     */
    private static final int REPLACE_BARCODE = 2;
    private static final int DELETE_BARCODE = 1;
    private FormBarcodeClickListener barcodeClickListener;
    private BarcodeContentModel barcode;
    private String defaultTag, defaultSymbology;
    private ImageButton barcodeValueButton;
    private Button scanBarcodeButton;
    private TextView barcodeValueText, barcodeValueTagText, warningLabel, header;
    /**
     * A weak reference does not keep the activity alive, so get() can return null;
     * BarcodeValueButtonClicked checks for that before building the popup.
     */
    private WeakReference<FragmentActivity> activityReference;
    private View formValueBackGround;

    public FormBarcodeSingleView(Context context, LinearLayout view, WeakReference<FragmentActivity> activity) {
        this.activityReference = activity;
        CreateView(context, view);
    }
    public void setOnBarcodeClickListener(FormBarcodeClickListener listener) {
        this.barcodeClickListener = listener;
    }
    private void CreateView(Context context, LinearLayout view) {
        View v = LayoutInflater.from(context).inflate(R.layout.form_barcodesingleview, view, false);
        SetView(v);
        // Stored for UpdateValueImage, which converts its dp sizes to pixels with it.
        density = context.getResources().getDisplayMetrics().density;

        header = v.findViewById(R.id.formHeaderLabel);
        // The header and warning labels are handed to the base class, which manages them.
        SetHeaderLabel(header);
        warningLabel = v.findViewById(R.id.formWarningLabel);
        SetWarningLabel(warningLabel);
        formValueBackGround = v.findViewById(R.id.formValueBackGround);
        barcodeValueButton = v.findViewById(R.id.formBarcodeValueButton);
        scanBarcodeButton = v.findViewById(R.id.formScanBarcodeButton);
        barcodeValueText = v.findViewById(R.id.formBarcodeValue);
        barcodeValueTagText = v.findViewById(R.id.formBarcodeValueTag);
        SetListeners();
    }
    private void SetListeners() {
        if (barcodeValueButton != null)
            barcodeValueButton.setOnClickListener((v) -> BarcodeValueButtonClicked());
        if (scanBarcodeButton != null) {
            scanBarcodeButton.setOnClickListener((v) -> RequestScanBarcode());
        }
    }

    /**
     * The default tag and symbology must be stored before Deserialize and before any later
     * UpdateValue, since both read them.
     */
    public void BindData(BarcodeFormLayoutModel layout) {
        SetInitialView(layout);
        SetTitle(layout.Label);
        defaultTag = layout.DefaultTag;
        defaultSymbology = layout.DefaultSymbology;
        barcode = BarcodeUtils.Deserialize(layout.Value, defaultTag, defaultSymbology);
        // A value that deserializes counts as changed, and a non-string layout value is replaced
        // by the deserialized model so later reads see the same object.
        if (barcode != null) {
            ValueHasChanged = true;
            if (!(layout.Value instanceof String))
                layout.Value = barcode; // keep the deserialized barcode unless the value is a string
        }
        // Layout state and the barcode are both set by now, so the widget choice below sees the
        // read-only flag and the value together.
        UpdateBarcodeView();
        UpdateBarcodeValue();
    }

    @Override
    public void UpdateValue(Object value) {
        // A ready model is used as is; any other value is deserialized with the stored defaults
        // and may come back null, which shows the empty scan state.
        if (value instanceof BarcodeContentModel)
            UpdateBarcode((BarcodeContentModel) value, true);
        else
            UpdateBarcode(BarcodeUtils.Deserialize(value, defaultTag, defaultSymbology), true);
        ValueHasChanged = true;
        super.UpdateValue(value);
    }

    // allows data changes that are internal and should not be returned/reported
    private void UpdateBarcode(BarcodeContentModel barcode, boolean callDataChanged) {
        // With the flag false, as the delete menu passes, the change is serialized and reported;
        // UpdateValue passes true and does not report from here.
        this.barcode = barcode;
        EnsureDefaultSymbology();
        UpdateBarcodeView();
        UpdateBarcodeValue();
        if (!callDataChanged) {
            HandleDataChanged();
        }
    }

    private void EnsureDefaultSymbology() {
        // A blank symbology, or one equal to "manually" in any case, takes the layout default, but
        // only when that default is not blank; other symbologies are left as they are.
        if (barcode != null && !StringUtils.IsNullOrWhiteSpace(defaultSymbology) && ("manually".equalsIgnoreCase(barcode.Symbology) || StringUtils.IsNullOrWhiteSpace(barcode.Symbology)))
            barcode.Symbology = defaultSymbology;
    }

    private void BarcodeValueButtonClicked() {
        // The menu only appears for a barcode with a non-blank value, and only while the activity
        // still exists.
        if (activityReference != null && BarcodeHasValue()) {
            FragmentActivity activity = activityReference.get();
            if (activity != null) {
                PopupMenu popup = new PopupMenu(activity, barcodeValueButton);
                CreateMenu(popup.getMenu());
                // The lambda returns onOptionsItemSelected's result, which is always true, so
                // every item click counts as handled.
                popup.setOnMenuItemClickListener((menuItemView) -> onOptionsItemSelected(menuItemView));
                popup.show();
            }
        }
    }

    private void CreateMenu(Menu menu) {
        // The third argument is the display order, so Replace is listed above Delete.
        menu.add(Menu.NONE, REPLACE_BARCODE, 1, getString(R.string.dynamicforms_barcode_replace_barcode));
        menu.add(Menu.NONE, DELETE_BARCODE, 2, getString(R.string.dynamicforms_barcode_delete_barcode));
    }

    private boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case DELETE_BARCODE:
                // Clearing the barcode also sends a null value through HandleDataChanged.
                UpdateBarcode(null, false);
                return true;
            case REPLACE_BARCODE:
                ReplaceBarcode();
                return true;
            default:
                return true;
        }
    }
    /**
     * Replacing is just a new scan request; the current barcode stays until a new value arrives.
     */
    private void ReplaceBarcode() {
        RequestScanBarcode();
    }

    private void RequestScanBarcode() {
        // Without a listener the tap does nothing; Dispose clears the listener, so taps after
        // disposal are ignored.
        if (barcodeClickListener != null)
            barcodeClickListener.onBarcodeScanRequested(BindingUtils.GetScopeKey(Scope), defaultTag);
    }

    private void HandleDataChanged() {
        // A missing barcode or a blank value is reported as null; Objects.toString with a null
        // default keeps a null serialization null instead of turning it into the text "null".
        String value = (barcode == null || StringUtils.IsNullOrWhiteSpace(barcode.Value)) ? null : java.util.Objects.toString(BarcodeUtils.SerializeBarcode(barcode), null);
        OnDataChanged(value);
    }
    private void SetBarcodeValue(String value) {
        if (barcodeValueText != null) {
            barcodeValueText.setText(value);
            barcodeValueText.setVisibility(StringUtils.IsNullOrWhiteSpace(value) ? View.GONE : View.VISIBLE);
        }
    }
    private void UpdateBarcodeView() {
    }

    private void UpdateBarcodeValue() {
        // Four states are handled in order: read-only and empty, editable and empty, unrecognized
        // symbology, and recognized barcode; each early return skips the later ones.
        boolean hasValue = BarcodeHasValue();
        boolean isReadOnly = IsReadOnly();
        // A read-only empty field still shows the scan button, but disabled, as a "no barcode
        // scanned" label.
        if (!hasValue && isReadOnly) {
            SetBackground(true);
            HideValue(true);
            HideBarcodeButton(true);
            HideScanButton(false);
            EnableScanButton(false);
            EnableBarcodeButton(false);
            SetButtonText(getString(R.string.dynamicforms_barcode_no_barcode_scanned));
            return;
        }
        SetBackground(isReadOnly);
        if (!hasValue) {
            HideValue(true);
            HideBarcodeButton(true);
            HideScanButton(false);
            EnableScanButton(true);
            EnableBarcodeButton(false);
            SetButtonText(getString(R.string.dynamicforms_barcode_click_to_scan));
            return;
        }
        // An "unknown" symbology keeps the raw text visible next to the scan button when editable,
        // so the user can rescan; no image is generated.
        if ("unknown".equalsIgnoreCase(barcode.Symbology)) { // we didn't recognize any barcode
            if (isReadOnly) {
                HideBarcodeButton(true);
                HideScanButton(true);
                HideValue(true);
            } else {
                HideBarcodeButton(true);
                HideScanButton(false);
                HideValue(false);
                SetButtonText(getString(R.string.dynamicforms_barcode_unknown));
                SetValueText(barcode.Value);
            }
            return;
        }
        HideValue(false);
        HideScanButton(true);
        HideBarcodeButton(false);
        // The image button opens the replace/delete menu, so it is disabled when the field is
        // read-only.
        EnableBarcodeButton(!IsReadOnly());
        EnableScanButton(false);
        UpdateValueText();
        UpdateValueImage();
    }

    @Override
    public void UpdateRules(FormViewState state) {
        // Widgets are refreshed only when the view state actually changed; the reset that follows
        // runs after the base class has applied the new state.
        if (ViewStateChanged(state))
            UpdateBarcodeValue();
        super.UpdateRules(state);
        ResetValueBasedOnRule(state);
    }

    private void UpdateValueText() {
        if (barcode == null || StringUtils.IsNullOrWhiteSpace(barcode.Value)) {
            HideValue(true);
        } else {
            String value = barcode.Value;
            // Only QR values are cut to 500 characters for display; the stored value is unchanged.
            if (barcode.IsQR()) {
                value = StringUtils.Truncate(value, 500);
            }
            if (StringUtils.IsNullOrWhiteSpace(barcode.TagName)) {
                HideTagValue(true);
            } else {
                // A tag name such as "Lot" is shown as "(Lot)"; a blank tag hides the tag label.
                SetTagValueText("(" + barcode.TagName + ")");
                HideTagValue(false);
            }
            HideValue(false);
            SetValueText(value);
        }
    }

    private void UpdateValueImage() {
        if (barcode == null || StringUtils.IsNullOrWhiteSpace(barcode.Value)) {
            HideBarcodeButton(true);
            return;
        }

        boolean isQR = barcode.IsQR();
        // QR codes get a 120x120 dp square and other symbologies a 200x80 dp strip; at density 2.0
        // that is 240x240 or 400x160 pixels.
        int width = (int) ((isQR ? 120 : 200) * density);
        int height = (int) ((isQR ? 120 : 80) * density);
        try {
            // The symbology is normalized again before conversion, so a "manually" entry is drawn
            // with the default symbology.
            EnsureDefaultSymbology();
            Symbology symbology = SymbologyConverter.ConvertManateeWorksTypeNameToSymbologyForDynamicForms(barcode.Symbology);
            Bitmap bitmap = BarcodeImageGenerator.CreateBarcodeImage(barcode.Value, symbology, width, height);
            if (bitmap != null) {
                barcodeValueButton.setImageBitmap(bitmap);
            } else {
                barcodeValueButton.setImageResource(R.drawable.unknown);
            }
        } catch (Exception e) {
            if (barcodeValueButton != null)
                barcodeValueButton.setImageResource(R.drawable.unknown);
        }
    }

    private void HideValue(boolean hide) {
        if (barcodeValueText != null) barcodeValueText.setVisibility(hide ? View.GONE : View.VISIBLE);
        // Hiding the value also hides the tag, but showing the value leaves the tag as it was;
        // UpdateValueText sets the tag separately.
        if (hide) HideTagValue(true);
    }

    private void HideTagValue(boolean hide) {
        if (barcodeValueTagText != null)
            barcodeValueTagText.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    private void HideBarcodeButton(boolean hide) {
        if (barcodeValueButton != null)
            barcodeValueButton.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    private void HideScanButton(boolean hide) {
        if (scanBarcodeButton != null)
            scanBarcodeButton.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    private void EnableBarcodeButton(boolean enabled) {
        if (barcodeValueButton != null)
            barcodeValueButton.setEnabled(enabled);
    }

    private void EnableScanButton(boolean enabled) {
        if (scanBarcodeButton != null)
            scanBarcodeButton.setEnabled(enabled);
    }

    private void SetButtonText(String text) {
        if (scanBarcodeButton != null) {
            scanBarcodeButton.setText(text);
        }
    }

    private void SetValueText(String value) {
        if (barcodeValueText != null) barcodeValueText.setText(value);
    }

    private void SetTagValueText(String value) {
        if (barcodeValueTagText != null) barcodeValueTagText.setText(value);
    }

    private void SetBackground(boolean readOnly) {
        Global global = Global.getGlobalApplicationContext();
        if (global != null) {
            // Read-only fields get a light blue background and editable ones white; nothing
            // changes if the global context is not available.
            formValueBackGround.setBackgroundColor(ColorHelper.getColor(global, readOnly ? R.color.supportive_light_blue : R.color.white));
        }
    }

    private boolean BarcodeHasValue() {
        return (barcode != null && !StringUtils.IsNullOrWhiteSpace(barcode.Value));
    }
    @Override
    public void Dispose() {
        // Clearing these first makes any later button taps do nothing, since both click paths
        // check for null.
        activityReference = null;
        barcodeClickListener = null;
        super.Dispose();
    }
}
