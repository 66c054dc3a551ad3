/*
 * Lets the user pick a barcode tag, then hands off to frmBarCodeScanner to scan it. onCreate
 * loads, localizes and sorts the tags. createView then reads the launch extras in one of two modes
 * (recorded-item ids, or a scope with an optional preselected tag), builds one radio button per
 * tag and may start scanning at once. The scan result returns through onActivityResult and takes
 * one of three paths: it is passed straight back when started from a PDF, it becomes a JSON
 * barcode result when a scope is set, or it is stored through AddScanningAsync, which reports a
 * Counter back. Tags and SelectedTag are shared by all these steps.
 */
package mch.careware.android.Gui;

import HelpLine.Forms.Models.Content.BarcodeContentModel;
import HelpLine.Forms.Serialization.GsonUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mch.careware.android.Adapter.BarcodeAdapter;
import mch.careware.android.Classes.BarcodeTag;
import mch.careware.android.Classes.RecordedBarcode;
import mch.careware.android.R;
import mch.careware.android.Utils.BarcodeHelper;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.StatusBarUtils;
import mch.careware.android.Utils.StringUtils;

public class frmScannedBarcodeTypes extends Activity {
    /**
     * Sorted, localized tags; a radio button's id is its index in this list, so the order must not
     * change after createView builds the buttons.
     */
    private List<BarcodeTag> Tags;
    /**
     * Tag used by GoScan; it stays null until a button is checked, so Continue does nothing before
     * then.
     */
    private BarcodeTag SelectedTag;
    /**
     * Result code this activity sets for its caller in the storing path, with the stored count in
     * the Counter extra.
     */
    public static int COUNTER_NUMBER = 2;
    /**
     * Request code for the scanner; onActivityResult also compares the scanner's result code
     * against this value to detect a finished scan.
     */
    public static int ACTION_SCAN = 1;
    private Button btnContinue;
    private Thread thread;
    /**
     * Barcodes returned by the last scan; AddScanningAsync reads this field directly.
     */
    public ArrayList<RecordedBarcode> barCodes;
    private long internalRecordedId;
    private int recordedId;
    private int employeecontract_id;
    private long internalItemId;
    private boolean forceSingleScanning;
    private boolean isStartFromPDF;
    private String commonName;
    private String scope;
    private String preSelectedTag;
    /**
     * Set when a tag came from the tag extra, so that in scope mode a scan without a result closes
     * this page.
     */
    private boolean tagWasPreSelected;
    private String package_name;

    @Override
    protected void onCreate(Bundle saveInstance) {
        // The no-title feature has to be requested before setContentView, or the window rejects
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(saveInstance);
        package_name = getPackageName();
        // The layout is looked up by its name in the running package rather than through a
        // generated R field.
        setContentView(getResources().getIdentifier("frmscannedbarcodestypesactivity", "layout", package_name));
        StatusBarUtils.EnsureStatusBarColor(this);
        // Tags must be loaded here, before createView builds the buttons from them.
        GetLocalizeSortBarcodeTags();
        createView();
    }

    /**
     * Each tag's name is replaced by its localized title before sorting, so the sort and the name
     * match in createView both see localized names.
     */
    private void GetLocalizeSortBarcodeTags() {
        Tags = BarcodeHelper.BarcodeTags();
        for (BarcodeTag barcodeTag : Tags) {
            barcodeTag.setBarcodeTagName(
                    BarcodeHelper.GetTitleForBarcodeTag(this, barcodeTag));
        }
        Collections.sort(Tags);
    }

    private void createView() {
        Bundle extras = getIntent().getExtras();
        // The internalrecorded_id extra selects recorded-item mode, whose ids are forwarded to the
        // scanner; otherwise scope selects scope mode, where the recorded ids keep their default
        // of zero.
        if (extras.containsKey("internalrecorded_id")) {
            internalRecordedId = extras.getLong("internalrecorded_id");
            recordedId = extras.getInt("recorded_id");
            employeecontract_id = extras.getInt("employeecontract_id");
            internalItemId = extras.getLong("internalItemId");
            forceSingleScanning = extras.getBoolean("forceSingle");
            isStartFromPDF = extras.getBoolean("isStartFromPDF");
            commonName = extras.getString("CommonName");
        } else if (extras.containsKey("scope")) {
            scope = extras.getString("scope");
            preSelectedTag = extras.getString("tag");
        }
        btnContinue = this.findViewById(R.id.btnConitinue);
        RadioGroup rg = this.findViewById(R.id.radioGroupAddChooseResource);

        // When scanning is off, no buttons are added and SelectedTag stays null, so GoScan does
        // nothing even if CheckIfShouldStartDirectly calls it.
        if (BarcodeHelper.BarcodeScanningEnabled()){
            int i=0;
            for (BarcodeTag barcodeTag: Tags) {
                RadioButton rb = new RadioButton(this);
                // The id is the tag's index, which the change listener uses to look the tag up
                // again; for example, the third tag in Tags gets id 2.
                rb.setId(i);
                rb.setText(BarcodeHelper.GetTitleForBarcodeTag(this,barcodeTag));
                rb.setTextColor(Color.BLACK);

                // A single tag is checked and selected at once, and CheckIfShouldStartDirectly
                // then opens the scanner without user input.
                if (Tags.size() == 1){
                    rb.setChecked(true);
                    this.SelectedTag = barcodeTag;
                    btnContinue.setVisibility(View.VISIBLE);
                }
                else if (!StringUtils.IsNullOrWhiteSpace(preSelectedTag) && (preSelectedTag.equalsIgnoreCase(barcodeTag.getBarcodeTagCode()) || preSelectedTag.equalsIgnoreCase(barcodeTag.getBarcodeTagName()))) {
                    rb.setChecked(true);
                    this.SelectedTag = barcodeTag;
                    btnContinue.setVisibility(View.VISIBLE);
                    tagWasPreSelected = true;
                }

                rg.addView(rb);
                i=i+1;
            }
        }

        // The listener is attached after the buttons are checked and added, so those checks do not
        // trigger it.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                SelectedTag = Tags.get(checkedId);
                btnContinue.setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.addCenter).setVisibility(View.VISIBLE);
        CheckIfShouldStartDirectly();
    }

    // Skip this page and start scanning directly when there is only one tag or a tag was preselected
    private void CheckIfShouldStartDirectly() {
        // Either there is exactly one tag or a tag was preselected; posting the call defers GoScan
        // until after onCreate has returned, instead of starting an activity during setup.
        if ((Tags != null && Tags.size() == 1) || SelectedTag != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    frmScannedBarcodeTypes.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            GoScan();
                        }
                    });
                }
            }, 1);
        }
    }

    public void buttonBackTypeClickMethod(View v) {
        super.onBackPressed();
        this.finish();
    }

    public void buttonContineClickMethod(View v) {
        GoScan();
    }

    private void GoScan(){
        if (SelectedTag != null){
            Intent intent = new Intent(this,frmBarCodeScanner.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("useVibration", SelectedTag.getUseVibrate());
            bundle.putBoolean("useSound", SelectedTag.getUseSound());
            // The tag's multiple setting is used only in recorded-item mode without forceSingle; a
            // forced single scan or any scope always gets a single scan.
            if (!forceSingleScanning && StringUtils.IsNullOrWhiteSpace(scope)) {
                bundle.putBoolean("isMultiple", SelectedTag.getIsMultiple());
            } else {
                bundle.putBoolean("isMultiple", false);
            }
            // Recorded ids and scope are forwarded even when unset, so the scanner sees zero or
            // null for the mode that is not in use.
            bundle.putInt("tagId", SelectedTag.getBarcodeTagId());
            bundle.putLong("internalrecorded_id", internalRecordedId);
            bundle.putInt("recorded_id", recordedId);
            bundle.putInt("employeecontract_id", employeecontract_id);
            bundle.putLong("internalItemId", internalItemId);
            bundle.putString("CommonName", commonName);
            bundle.putString("scope", scope);

            intent.putExtras(bundle);
            startActivityForResult(intent, ACTION_SCAN);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scanner reports a finished scan by returning ACTION_SCAN as its result code; any
        // other code is treated as no result.
        if(resultCode == ACTION_SCAN){
            barCodes = (ArrayList<RecordedBarcode>) data.getSerializableExtra("BarCodes");
            Bundle extras = data.getExtras();
            int counter  = extras.getInt("Counter");
            // Only the Counter value is copied into this fresh intent, so in the storing path the
            // caller gets the count but not the barcodes.
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("Counter", counter);
            resultIntent.putExtras(bundle);
            // When started from a PDF, the scanner's intent is returned unchanged, barcodes
            // included, and nothing is stored here.
            if(isStartFromPDF){
                setResult(ACTION_SCAN, data);
                finish();
            }
            else {
                if (!StringUtils.IsNullOrWhiteSpace(scope)) {
                    HandleDynamicFormsResult(barCodes);
                } else {
                    // The full count is set first; AddScanningAsync may replace it with a smaller
                    // one when inserts fail.
                    setResult(COUNTER_NUMBER, resultIntent);
                    try {
                        new AddScanningAsync(counter).execute(barCodes);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else {
            // Only the selected tag should be scanned, so leave this page when scanning did not return a result
            if ((Tags != null && Tags.size() == 1) || (!StringUtils.IsNullOrWhiteSpace(this.scope) && tagWasPreSelected)) {
                finish();
            }
        }
    }

    /**
     * Stores the scanned barcodes off the UI thread, then corrects the result count and closes the
     * page.
     */
    private class AddScanningAsync extends AsyncTask<ArrayList<RecordedBarcode>, String, String> {
        private final int counter;
        private int failedCount;

        AddScanningAsync(int counter) {
            this.counter = counter;
        }

        @Override
        protected String doInBackground(ArrayList<RecordedBarcode>... params) {
            // This iterates the field barCodes, which is the same list passed to execute. A
            // failing insert is logged and skipped, so the remaining barcodes are still stored.
            // Failed inserts are counted and taken off the Counter returned to the caller.
            for (RecordedBarcode recordedBarcode: barCodes) {
                try {
                    if (!BarcodeAdapter.InsertRecordedBarcode(frmScannedBarcodeTypes.this, recordedBarcode))
                        failedCount++;
                } catch (Exception e) {
                    e.printStackTrace();
                    failedCount++;
                }
            }
            return "Done!";
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Example: Counter 5 with 2 failed inserts sends back 3. With no failures, the Counter
            // set before execute stays in place.
            if (failedCount > 0) {
                Intent intent = new Intent();
                intent.putExtra("Counter", counter - failedCount);
                setResult(COUNTER_NUMBER, intent);
            }
            if (thread != null){
                thread.start();
            }
            else{
                // finish comes after any setResult, so the caller receives the corrected count.
                finish();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the app locale after the change so that strings keep the chosen language.
        LocaleUtils.updateLocale(this);
    }

    @Override
    protected void attachBaseContext(Context context) {
        // Wrapping the base context makes every resource lookup in this activity use the app
        // locale from the start.
        super.attachBaseContext(LocaleUtils.updateLocale(context));
    }

    private void HandleDynamicFormsResult(List<RecordedBarcode> recordedBarcodes) {
        // With no barcode the page closes without calling setResult, so the caller gets the
        // default canceled result.
        if (recordedBarcodes == null || recordedBarcodes.size() == 0) {
            finish();
            return;
        }

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("scope", this.scope);

        // Only the first barcode is used; scope mode always scans singly, so one barcode is
        // expected.
        RecordedBarcode rb = recordedBarcodes.get(0);
        BarcodeContentModel barcodeContentModel = new BarcodeContentModel();
        // The tag name is the localized name set in GetLocalizeSortBarcodeTags.
        barcodeContentModel.TagName = this.SelectedTag.getBarcodeTagName();
        barcodeContentModel.TagCode = this.SelectedTag.getBarcodeTagCode();

        barcodeContentModel.Value = rb.getbarcodevalue();
        barcodeContentModel.Symbology = rb.getbarcodesymbology();
        barcodeContentModel.CreatedOn = rb.getbarcodecreatedon();

        // The model is serialized with the shared Gson setup and returned under barcode_json,
        // alongside the scope.
        String barcodejson = GsonUtils.BuildGson().toJson(barcodeContentModel);
        bundle.putString("barcode_json", barcodejson);

        intent.putExtras(bundle);
        this.setResult(RESULT_OK, intent);
        this.finish();
    }
}
