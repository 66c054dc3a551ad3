/*
 * Renders a list of barcode entries, each row either offering a scan button or showing the scanned
 * value as text plus a generated barcode image. getView binds or reuses a view holder, wires both
 * buttons to the listener set through setBarcodeArrayListClickListener, then updateBarcodeValue
 * picks which controls are shown, enabled and labelled from the entry's value, its symbology and
 * the adapter-wide IsReadOnly flag. Image drawing goes through the symbology converter and image
 * generator, falling back to a placeholder drawable. Dispose drops the listener so later clicks
 * are ignored.
 */
package HelpLine.Forms.ListAdapters;

import HelpLine.Barcodes.BarcodeImageGenerator;
import HelpLine.Barcodes.Symbology;
import HelpLine.Barcodes.SymbologyConverter;
import HelpLine.Forms.Events.FormBarcodeArrayListClickListener;
import HelpLine.Forms.Models.Content.BarcodeArrayContentModel;
import HelpLine.Forms.ViewHolders.BarcodeArrayAdapterViewHolder;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import mch.careware.android.R;
import mch.careware.android.Utils.ColorHelper;
import mch.careware.android.Utils.StringUtils;

public class FormBarcodeArrayListAdapter extends ArrayAdapter<BarcodeArrayContentModel> {

    /**
     * When true, rows are drawn highlighted and the scan and image buttons are disabled; it is
     * read on every bind, so a change only shows on rows bound afterwards.
     */
    public boolean IsReadOnly;

    /**
     * Written into entries whose symbology is blank or "manually" before their image is drawn.
     */
    private String defaultSymbology = "Code 128";

    private FormBarcodeArrayListClickListener clickListener;

    public FormBarcodeArrayListAdapter(Context context, List<BarcodeArrayContentModel> values) {
        super(context, 0, values);
    }

    public void updateCollection(List<BarcodeArrayContentModel> models) {
        this.clear();
        this.addAll(models);
    }

    public void setBarcodeArrayListClickListener(FormBarcodeArrayListClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        BarcodeArrayAdapterViewHolder viewHolder;

        // First use of a row view: inflate the layout and cache its child views in a holder stored
        // as the view's tag, so reuse skips the lookups.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.form_barcodearrayadapterview, null);
            viewHolder = new BarcodeArrayAdapterViewHolder();
            viewHolder.formValueBackGround = convertView.findViewById(R.id.formValueBackGround);
            viewHolder.matchLabel = (TextView) convertView.findViewById(R.id.formBarcodeArrayAdapterMatchLabel);
            viewHolder.buttonContainer = convertView.findViewById(R.id.formScanBarcodeButtonContainer);
            viewHolder.valueButton = (ImageButton) convertView.findViewById(R.id.formBarcodeArrayAdapterValueButton);
            viewHolder.scanButton = (Button) convertView.findViewById(R.id.formScanBarcodeArrayAdapterButton);
            viewHolder.valueText = (TextView) convertView.findViewById(R.id.formBarcodeArrayAdapterValue);
            viewHolder.position = position;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (BarcodeArrayAdapterViewHolder) convertView.getTag();
            // A recycled view still carries listeners for its earlier position; they are cleared
            // before new ones are bound.
            viewHolder.valueButton.setOnClickListener(null);
            viewHolder.scanButton.setOnClickListener(null);
            viewHolder.position = position;
        }

        final BarcodeArrayAdapterViewHolder finalViewHolder = viewHolder;

        // Listeners capture this call's position, so a click reports the row currently shown,
        // along with which of the two buttons was pressed.
        viewHolder.valueButton.setOnClickListener(v -> fireClickEvent(finalViewHolder.valueButton, position));
        viewHolder.scanButton.setOnClickListener(v -> fireClickEvent(finalViewHolder.scanButton, position));

        int count = getCount();
        // Listeners are bound even when the position is out of range or the item is null; such
        // rows return without updating their content and keep whatever the view showed before.
        if (count == 0 || position >= count) return convertView;
        BarcodeArrayContentModel barcodeArrayContentModel = getItem(position);
        if (barcodeArrayContentModel == null) return convertView;

        updateBarcodeValue(barcodeArrayContentModel, viewHolder);

        return convertView;
    }

    /**
     * Chooses one of four row states. No value and read-only: highlighted, only a disabled scan
     * button reading "no barcode scanned". No value and editable: white, enabled "click to scan"
     * button. Symbology "unknown": hides everything when read-only, otherwise shows the raw value
     * and an enabled "unknown" scan button. Any other symbology: value text and barcode image
     * shown, scan button hidden, image button enabled only when editable.
     */
    private void updateBarcodeValue(BarcodeArrayContentModel barcodeArrayContentModel, BarcodeArrayAdapterViewHolder viewHolder) {

        boolean hasValue = barcodeHasValue(barcodeArrayContentModel);

        // Highlighting is tied to read-only mode; a read-only row gets the light blue background,
        // an editable one white.
        boolean isHighLighted = IsReadOnly;

        viewHolder.matchLabel.setText(barcodeArrayContentModel.Match);

        if (!hasValue && isHighLighted) {
            setBackground(viewHolder, true);
            hideValue(viewHolder, true);
            hideBarcodeButton(viewHolder, true);
            hideScanButton(viewHolder, false);
            enableScanButton(viewHolder, false);
            enableBarcodeButton(viewHolder, false);
            setButtonText(viewHolder, getContext().getString(R.string.dynamicforms_barcode_no_barcode_scanned));
            return;
        }

        setBackground(viewHolder, isHighLighted);

        if (!hasValue) {
            hideValue(viewHolder, true);
            hideBarcodeButton(viewHolder, true);
            hideScanButton(viewHolder, false);
            enableScanButton(viewHolder, true);
            enableBarcodeButton(viewHolder, false);
            setButtonText(viewHolder, getContext().getString(R.string.dynamicforms_barcode_click_to_scan));
            return;
        }

        // Case-insensitive, so "UNKNOWN" takes this branch too.
        if ("unknown".equalsIgnoreCase(barcodeArrayContentModel.Symbology)) {
            if (isHighLighted) {
                hideBarcodeButton(viewHolder, true);
                hideScanButton(viewHolder, true);
                hideValue(viewHolder, true);
            } else {
                hideBarcodeButton(viewHolder, true);
                hideScanButton(viewHolder, false);
                hideValue(viewHolder, false);
                enableScanButton(viewHolder, true);
                setButtonText(viewHolder, getContext().getString(R.string.dynamicforms_barcode_unknown));
                setValueText(viewHolder, barcodeArrayContentModel.Value);
            }
        } else {
            hideValue(viewHolder, false);
            hideScanButton(viewHolder, true);
            hideBarcodeButton(viewHolder, false);
            // The image button is clickable only for editable rows; a read-only row still shows
            // the image.
            enableBarcodeButton(viewHolder, !IsReadOnly);
            enableScanButton(viewHolder, false);
            updateValueText(viewHolder, barcodeArrayContentModel);
            updateValueImage(viewHolder, barcodeArrayContentModel);
        }
    }

    private void setBackground(BarcodeArrayAdapterViewHolder viewHolder, boolean isHighLighted) {
        int backgroundColor;
        if (isHighLighted) {
            backgroundColor = ColorHelper.getColor(getContext(), R.color.supportive_light_blue);
        } else {
            backgroundColor = ColorHelper.getColor(getContext(), R.color.white);
        }
        viewHolder.formValueBackGround.setBackgroundColor(backgroundColor);
    }

    private void updateValueText(BarcodeArrayAdapterViewHolder viewHolder, BarcodeArrayContentModel barcodeArrayContentModel) {
        // A null model or blank value hides the text view instead of showing an empty line.
        if (barcodeArrayContentModel == null || StringUtils.IsNullOrWhiteSpace(barcodeArrayContentModel.Value)) {
            hideValue(viewHolder, true);
            return;
        }
        String text = barcodeArrayContentModel.Value;
        if (barcodeArrayContentModel.IsQR()) {
            // Only QR values are truncated, with a limit of 500; other symbologies show the full
            // value.
            text = StringUtils.Truncate(text, 500);
        }
        hideValue(viewHolder, false);
        setValueText(viewHolder, text);
    }

    private void updateValueImage(BarcodeArrayAdapterViewHolder viewHolder, BarcodeArrayContentModel barcodeArrayContentModel) {

        if (barcodeArrayContentModel == null || StringUtils.IsNullOrWhiteSpace(barcodeArrayContentModel.Value)) {
            hideBarcodeButton(viewHolder, true);
            return;
        }

        boolean isQR = barcodeArrayContentModel.IsQR();

        float density = getContext().getResources().getDisplayMetrics().density;
        // Sizes are in dp scaled to pixels: QR images are 120 by 120 dp, others 200 by 80 dp; at
        // density 2.0 that is 240x240 or 400x160 pixels.
        int imageWidth = (int) ((isQR ? 120 : 200) * density);
        int imageHeight = (int) ((isQR ? 120 : 80) * density);

        try {
            // Runs first so a blank or "manually" symbology is replaced by the default before
            // conversion; this changes the model itself, so the entry keeps the default
            // afterwards.
            ensureDefaultSymbology(barcodeArrayContentModel);
            Symbology symbology = SymbologyConverter.ConvertManateeWorksTypeNameToSymbologyForDynamicForms(barcodeArrayContentModel.Symbology);
            Bitmap image = BarcodeImageGenerator.CreateBarcodeImage(barcodeArrayContentModel.Value, symbology, imageWidth, imageHeight);
            // A null image from the generator shows the unknown placeholder instead of leaving the
            // previous row's image on a recycled view.
            if (image != null) {
                viewHolder.valueButton.setImageBitmap(image);
            } else {
                final int unknownImageRessource = R.drawable.unknown;
                viewHolder.valueButton.setImageResource(unknownImageRessource);
            }
        } catch (Exception exception) {
            if (viewHolder.valueButton != null) {
                final int unknownImageRessource = R.drawable.unknown;
                viewHolder.valueButton.setImageResource(unknownImageRessource);
            }
        }
    }

    private void ensureDefaultSymbology(BarcodeArrayContentModel barcodeArrayContentModel) {
        if (barcodeArrayContentModel == null) return;
        // With no default configured the entry's symbology is left untouched.
        if (StringUtils.IsNullOrWhiteSpace(defaultSymbology)) return;
        if ("manually".equalsIgnoreCase(barcodeArrayContentModel.Symbology)
                || StringUtils.IsNullOrWhiteSpace(barcodeArrayContentModel.Symbology)) {
            barcodeArrayContentModel.Symbology = defaultSymbology;
        }
    }

    /**
     * Each show, hide and enable helper skips a missing child view, so layouts lacking one of them
     * still bind.
     */
    private void hideValue(BarcodeArrayAdapterViewHolder viewHolder, boolean hide) {
        if (viewHolder.valueText != null) {
            viewHolder.valueText.setVisibility(hide ? View.GONE : View.VISIBLE);
        }
    }

    private boolean barcodeHasValue(BarcodeArrayContentModel barcodeArrayContentModel) {
        return barcodeArrayContentModel != null && !StringUtils.IsNullOrWhiteSpace(barcodeArrayContentModel.Value);
    }

    private void hideBarcodeButton(BarcodeArrayAdapterViewHolder viewHolder, boolean hide) {
        if (viewHolder.valueButton != null) {
            viewHolder.valueButton.setVisibility(hide ? View.GONE : View.VISIBLE);
        }
    }

    private void hideScanButton(BarcodeArrayAdapterViewHolder viewHolder, boolean hide) {
        if (viewHolder.scanButton != null) {
            viewHolder.scanButton.setVisibility(hide ? View.GONE : View.VISIBLE);
        }
    }

    private void enableBarcodeButton(BarcodeArrayAdapterViewHolder viewHolder, boolean enable) {
        if (viewHolder.valueButton != null) {
            viewHolder.valueButton.setEnabled(enable);
        }
    }

    private void enableScanButton(BarcodeArrayAdapterViewHolder viewHolder, boolean enable) {
        if (viewHolder.scanButton != null) {
            viewHolder.scanButton.setEnabled(enable);
        }
    }

    private void setButtonText(BarcodeArrayAdapterViewHolder viewHolder, String text) {
        if (viewHolder.scanButton != null) {
            viewHolder.scanButton.setText(text);
        }
    }

    private void setValueText(BarcodeArrayAdapterViewHolder viewHolder, String text) {
        if (viewHolder.valueText != null) {
            viewHolder.valueText.setText(text);
        }
    }

    private void fireClickEvent(View source, int position) {
        // Reads the field once, so the null check and the call use the same reference.
        FormBarcodeArrayListClickListener listener = this.clickListener;
        if (listener == null) return;
        listener.onBarcodeSelected(source, position);
    }

    public void Dispose() {
        clickListener = null;
    }
}
