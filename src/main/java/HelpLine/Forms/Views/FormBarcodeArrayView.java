/*
 * A form field for barcodes that are expected from a reference list in the appointment set, plus
 * optional extra barcodes, a summary of excluded items and a deviation agreement with a free-text
 * comment. BindData deserializes the stored value into a container model, reconciles it with the
 * reference list and redraws each section from that model. Row taps open either the barcode
 * scanner activity or a popup menu. During a scan, each barcode is validated against a working
 * copy through the communicator callbacks, and the scanner's final list is then applied to the
 * live model. Every user change reserializes the model and passes it on through OnDataChanged; the
 * constructor must run first and BindData before anything else.
 */
package HelpLine.Forms.Views;

import HelpLine.Forms.ActivityCommunicators.BarcodeValidationCommunicator;
import HelpLine.Forms.Controls.FullHeightListView;
import HelpLine.Forms.Enums.BarcodeMatchResultState;
import HelpLine.Forms.Enums.RequiredType;
import HelpLine.Forms.Events.FormBarcodeScanValidationListener;
import HelpLine.Forms.Events.FormTextViewFocusInViewRequestListener;
import HelpLine.Forms.ListAdapters.FormBarcodeArrayListAdapter;
import HelpLine.Forms.ListAdapters.FormCheckBoxListAdapter;
import HelpLine.Forms.Managers.FormDataManager;
import HelpLine.Forms.Models.Content.BarcodeArrayContainerContentModel;
import HelpLine.Forms.Models.Content.BarcodeArrayContentModel;
import HelpLine.Forms.Models.Content.BarcodeArrayDeviationModel;
import HelpLine.Forms.Models.Layout.BarcodeCollectionFormLayoutModel;
import HelpLine.Forms.Models.Results.BarcodeMatchResult;
import HelpLine.Forms.Models.Results.BarcodeScanMatchResult;
import HelpLine.Forms.Models.Validation.ScopeArrayValidator;
import HelpLine.Forms.Models.Validation.ScopeValidatorContainer;
import HelpLine.Forms.Utils.BarcodeArrayUtils;
import HelpLine.Forms.Utils.BarcodeArrayValidationUtils;
import HelpLine.Forms.Utils.TextUtils;
import HelpLine.Forms.ViewModels.CheckBoxItemViewModel;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import mch.careware.android.Global;
import mch.careware.android.Gui.frmBarCodeScanner;
import mch.careware.android.R;
import mch.careware.android.Utils.ColorHelper;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.StringUtils;

/**
 * Everything shown on screen is redrawn from the barcode model, and density, ValueHasChanged and
 * the label setters come from FormView.
 */
public class FormBarcodeArrayView extends FormView
{
    /**
     * Exclusion entries as configured on the layout model; they are passed unchanged into every
     * model update.
     */
    private List<String> excludedList = null;
    private boolean allowAdd = false;
    /**
     * Held weakly; when the activity has been collected, or Dispose has cleared this reference,
     * menus and scanning return without doing anything.
     */
    private WeakReference<FragmentActivity> activityReference = null;
    /**
     * The live model; null until BindData, and never null after initializeBarcodeArrays has run.
     */
    private BarcodeArrayContainerContentModel barcode = null;
    private ScopeValidatorContainer scopeValidatorContainer = null;
    /**
     * Working copy for one scan session: startScanning sets it to null and tryMatchBarcode
     * recreates it on the first scanned barcode.
     */
    private BarcodeArrayContainerContentModel barcodeClone = null;
    /**
     * Key passed to GetFromAppointmentSet to read the reference list of required matches.
     */
    private String requiredMatchesScope = null;
    /**
     * Controls the deviation panel: RequiredHard, Optional and Unknown keep it hidden, and any
     * other value lets it appear.
     */
    private RequiredType requiredType;
    private boolean unique;
    /**
     * Required matches that also appear in the exclusion list; UpdateExcludedItems recomputes it
     * and leaves it empty rather than null.
     */
    private List<String> excludedItems;

    // Views
    private TextView headerExtraBarCodes;
    private FullHeightListView barCodesListView;
    private FullHeightListView extraBarCodesListView;
    private FullHeightListView deviationListView;
    private TextView excludedSummaryTextView;
    private Button emptyTextExtraBarCodesButton;
    private TextView emptyTextBarCodes;
    private TextView emptyTextExtraBarCodes;
    private TextView deviationHeader;
    private View containerBarCodes;
    private View containerExtraBarCodes;
    private View deviationContainer;
    private TextView deviationHeaderComment;
    private EditText deviationComment;
    private View deviationCommentContainer;

    // Adapters
    private FormBarcodeArrayListAdapter barCodesListAdapter;
    private FormBarcodeArrayListAdapter extraBarCodesListAdapter;
    private FormCheckBoxListAdapter deviationListAdapter;

    /**
     * Receives focus events for the deviation comment so the host can scroll it into view.
     */
    private FormTextViewFocusInViewRequestListener inViewRequestListener;

    // Menu
    private static final int SCAN_MULTIPLE_BARCODE = 1;
    private static final int DELETE_BARCODE = 2;
    private static final int REPLACE_BARCODE = 3;

    /**
     * Only inflates and wires the views; the adapters and the model exist only after BindData.
     * UpdateRules uses the adapters without a null check, so it depends on BindData having run.
     */
    public FormBarcodeArrayView(Context context, LinearLayout container, WeakReference<FragmentActivity> activityReference)
    {
        this.activityReference = activityReference;
        CreateView(context, container);
    }

    public void setInViewRequestListener(FormTextViewFocusInViewRequestListener listener)
    {
        this.inViewRequestListener = listener;
    }

    private void CreateView(Context context, LinearLayout parent)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false, so parent is used only for layout parameters and the view is
        // given to the base class through SetView.
        View view = inflater.inflate(R.layout.form_barcodearrayview, parent, false);
        SetView(view);

        density = context.getResources().getDisplayMetrics().density;

        TextView label = view.findViewById(R.id.formHeaderLabel);
        SetHeaderLabel(label);

        TextView warning = view.findViewById(R.id.formWarningLabel);
        SetWarningLabel(warning);

        excludedSummaryTextView = view.findViewById(R.id.formBarcodeArrayExcludedSummary);

        containerBarCodes = view.findViewById(R.id.formBarcodeArrayBarCodesContainer);
        barCodesListView = view.findViewById(R.id.formBarcodeArrayBarCodesListView);
        emptyTextBarCodes = view.findViewById(R.id.formBarcodeArrayBarCodesEmpty);

        headerExtraBarCodes = view.findViewById(R.id.formBarcodeArrayHeaderExtra);
        containerExtraBarCodes = view.findViewById(R.id.formBarcodeArrayExtraBarCodesContainer);
        extraBarCodesListView = view.findViewById(R.id.formBarcodeArrayExtraBarCodesListView);
        emptyTextExtraBarCodes = view.findViewById(R.id.formBarcodeArrayExtraBarCodesEmpty);
        emptyTextExtraBarCodesButton = view.findViewById(R.id.formBarcodeArrayExtraBarCodesEmptyButton);

        deviationContainer = view.findViewById(R.id.formBarcodeArrayDeviationContainer);
        deviationListView = view.findViewById(R.id.formBarcodeArrayDeviationListView);
        deviationHeader = view.findViewById(R.id.formBarcodeArrayHeaderDeviation);

        deviationHeaderComment = view.findViewById(R.id.formBarcodeArrayDeviationHeaderComment);
        deviationCommentContainer = view.findViewById(R.id.formBarcodeArrayDeviationCommentContainer);
        deviationComment = view.findViewById(R.id.formBarcodeArrayDeviationComment);

        // Listeners are attached before any data exists; fireFieldUpdate returns early while the
        // model is still null.
        SetListeners();
    }

    /**
     * The order matters here. The adapters are created before initializeView because each update
     * method returns early without its adapter. excludedList and requiredMatchesScope are set
     * before initializeBarcodeArrays because UpdateExcludedItems reads both. Binding does not call
     * handleDataChanged, so nothing is reported until the user changes something.
     */
    public void BindData(BarcodeCollectionFormLayoutModel entryModel, Context context, FormDataManager dataManager)
    {
        SetInitialView(entryModel);

        SetTitle(entryModel.Label);
        createListAdapters(context);

        requiredMatchesScope = entryModel.ReferenceList;
        allowAdd = entryModel.AllowAdd;
        excludedList = entryModel.ExcludeList;
        barcode = BarcodeArrayUtils.Deserialize(entryModel.Value);
        scopeValidatorContainer = entryModel.ValidationContainer;
        requiredType = getRequiredType(scopeValidatorContainer);
        unique = getIsUnique(scopeValidatorContainer);

        // If Deserialize returns null, the flag is left as the base class set it.
        if(barcode != null) ValueHasChanged = true;

        initializeBarcodeArrays(dataManager);
        initializeView();
    }

    /**
     * Reconciles the model with a changed reference list. It does nothing before BindData, and
     * unlike initializeBarcodeArrays it always reads the appointment set, ignoring any
     * RequiredMatches stored in the value. It ends by reporting the new serialized value.
     */
    public void updateRequiredMatched(FormDataManager dataManager)
    {
        if(barcode == null) return;

        // Arrays.asList returns a fixed-size view over the array.
        List<String> requiredMatches = Arrays.asList(TextUtils.ValueToStringArray(dataManager.GetFromAppointmentSet(requiredMatchesScope)));
        UpdateExcludedItems(dataManager);

        barcode.UpdateFromRequiredMatches(requiredMatches, excludedList);

        updateBarCodesView();
        updateExtraBarCodesView();
        updateExcludedView();
        updateDeviationView();
        handleDataChanged();
    }

    private static boolean getIsUnique(ScopeValidatorContainer scopeValidatorContainer)
    {
        // false whenever the container or its array container is missing.
        return  scopeValidatorContainer != null
                && scopeValidatorContainer.ArrayValidationContainer != null &&
                scopeValidatorContainer.ArrayValidationContainer.Unique;
    }

    private static RequiredType getRequiredType(ScopeValidatorContainer scopeValidatorContainer)
    {
        // Falls back to Unknown, which keeps the deviation panel hidden.
        return  scopeValidatorContainer != null &&
                scopeValidatorContainer.ArrayValidationContainer != null &&
                scopeValidatorContainer.ArrayValidationContainer.RequiredType != null ?
                    scopeValidatorContainer.ArrayValidationContainer.RequiredType : RequiredType.Unknown;
    }

    /**
     * Prefers the RequiredMatches stored in the saved value over the appointment set. For example,
     * with [A, B] stored and [A, B, C] now in the appointment set, the model is built against [A,
     * B]. A model without BarCodes is built fresh; otherwise the existing rows are updated.
     */
    private void initializeBarcodeArrays(FormDataManager dataManager)
    {
        List<String> requiredMatches = barcode != null && barcode.RequiredMatches != null ?
                barcode.RequiredMatches :
                Arrays.asList(TextUtils.ValueToStringArray(dataManager.GetFromAppointmentSet(requiredMatchesScope)));

        UpdateExcludedItems(dataManager);

        if(barcode == null) barcode = new BarcodeArrayContainerContentModel();

        if(barcode.BarCodes == null) barcode.InitializeFromArray(requiredMatches, excludedList);
        else barcode.UpdateFromRequiredMatches(requiredMatches, excludedList);
    }

    /**
     * Resets to an empty list first so updateExcludedView can read its size safely. The required
     * matches always come from the appointment set here, even when the model was built from stored
     * matches.
     */
    private void UpdateExcludedItems(FormDataManager dataManager)
    {
        excludedItems = new ArrayList<>(0);
        // No exclusion list means no excluded items, and the appointment set is not read at all.
        if(excludedList == null || excludedList.size() == 0) return;

        excludedItems = BarcodeArrayValidationUtils.getMatchingExcludedItems(Arrays.asList(TextUtils.ValueToStringArray(dataManager.GetFromAppointmentSet(requiredMatchesScope))), excludedList);
    }

    /**
     * Same as updateAll except that it also configures the comment input and does not report a
     * data change.
     */
    private void initializeView()
    {
        setCommentInput();
        updateBarCodesView();
        updateExtraBarCodesView();
        updateExcludedView();
        updateDeviationView();
    }

    private void updateAll()
    {
        updateBarCodesView();
        updateExtraBarCodesView();
        updateExcludedView();
        updateDeviationView();
        handleDataChanged();
    }

    private void updateBarCodesView()
    {
        if(barCodesListAdapter == null) return;
        // Rows appear only once BarCodes exists, which initializeBarcodeArrays guarantees after
        // binding.
        if(barcode == null || barcode.BarCodes == null) return;

        barCodesListAdapter.updateCollection(barcode.BarCodes);

        // Required matches empty text.
        emptyTextBarCodes.setVisibility(barcode.BarCodes.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * With allowAdd off, the header, list, add button and empty text are all hidden. With allowAdd
     * on, an editable form shows the add button and a read-only form without extras shows the
     * empty text instead, so the two never appear together.
     */
    private void updateExtraBarCodesView()
    {
        if(extraBarCodesListAdapter == null) return;
        if(barcode == null) return;

        // A null ExtraBarCodes is shown as empty, but the model field itself stays null.
        List<BarcodeArrayContentModel> extraBarCodes = barcode.ExtraBarCodes != null ?
                barcode.ExtraBarCodes :
                new ArrayList<>(0);

        extraBarCodesListAdapter.updateCollection(extraBarCodes);

        emptyTextExtraBarCodesButton.setVisibility(this.allowAdd && !IsReadOnly() ? View.VISIBLE : View.GONE);
        emptyTextExtraBarCodes.setVisibility(this.allowAdd && extraBarCodes.size() == 0 && IsReadOnly() ? View.VISIBLE : View.GONE);
        headerExtraBarCodes.setVisibility(this.allowAdd ? View.VISIBLE : View.GONE);
        extraBarCodesListView.setVisibility(!this.allowAdd ? View.GONE : View.VISIBLE);
    }

    /**
     * Each excluded item is prefixed with CRLF, so [X, Y] becomes "\r\nX\r\nY" and goes in as the
     * single format argument, putting each item on its own line.
     */
    private void updateExcludedView()
    {
        boolean showExcluded = excludedItems.size() > 0;
        if(!showExcluded)
        {
            excludedSummaryTextView.setVisibility(View.GONE);
            return;
        }

        StringBuilder builder = new StringBuilder();
        for (String excludedItem : excludedItems)
        {
            builder.append("\r\n");
            builder.append(excludedItem);
        }

        String summary = String.format(getString(R.string.dynamicforms_barcodearray_excluded_items), builder.toString());
        excludedSummaryTextView.setText(summary);
        excludedSummaryTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds MissingMatches from the rows whose Value is blank, storing each row's Match. For
     * example, rows A (scanned) and B (blank) give [B]. The panel shows only when something is
     * missing and requiredType allows it. The comment area shows only when the panel is visible
     * and Deviation.Agreed is set. At the end the checkbox is brought in line with Agreed.
     */
    private void updateDeviationView()
    {
        if(deviationListView == null) return;

        if(barcode == null){
            deviationContainer.setVisibility(View.GONE);
            return;
        }

        List<String> missingMatches = new ArrayList<>();
        for(BarcodeArrayContentModel model : barcode.BarCodes){
            if(StringUtils.IsNullOrWhiteSpace(model.Value)) missingMatches.add(model.Match);
        }

        // Created on demand so every step below can write to Deviation without null checks.
        if(barcode.Deviation == null) barcode.Deviation = new BarcodeArrayDeviationModel();
        barcode.Deviation.MissingMatches = missingMatches;

        boolean shouldShowDeviation = missingMatches.size() > 0;

        // With nothing missing, any earlier agreement and comment are cleared in the model in
        // every mode; the adapter selection is reset only when the form is editable.
        if(!shouldShowDeviation)
        {
            barcode.Deviation.Agreed = false;
            barcode.Deviation.Comment = null;
            if(!IsReadOnly())
            {
                deviationComment.setText("");
                deviationListAdapter.SelectedRows = new ArrayList<>(0);
            }
        }else{
            deviationComment.setText(barcode.Deviation.Comment != null ? barcode.Deviation.Comment : "");
        }

        // After this line, shouldShowDeviation is true only when matches are missing and
        // requiredType is a type other than these four.
        if(!shouldShowDeviation || requiredType == RequiredType.RequiredHard || requiredType == RequiredType.Optional || requiredType == RequiredType.Unknown)
            shouldShowDeviation = false;

        deviationHeader.setVisibility(shouldShowDeviation ? View.VISIBLE : View.GONE);
        deviationContainer.setVisibility(shouldShowDeviation ? View.VISIBLE : View.GONE);

        // Reused for the comment area: it needs both a visible panel and an agreement.
        shouldShowDeviation = shouldShowDeviation ? barcode.Deviation.Agreed : false;
        deviationHeaderComment.setVisibility(shouldShowDeviation ? View.VISIBLE : View.GONE);
        deviationComment.setVisibility(shouldShowDeviation ? View.VISIBLE : View.GONE);
        deviationCommentContainer.setVisibility(shouldShowDeviation ? View.VISIBLE : View.GONE);

        // Written from the model after the clearing above, so a cleared deviation shows an empty
        // comment; the stored comment stays untrimmed.
        deviationComment.setText(barcode.Deviation.Comment != null ? barcode.Deviation.Comment.trim() : "");
        deviationListAdapter.notifyDataSetChanged();
        updateDeviationSelection();
    }

    /**
     * The multi-line flag lets the text wrap on screen, while the raw type reported to the
     * keyboard is plain text, so the keyboard offers the Done action instead of a newline key.
     */
    private void setCommentInput()
    {
        deviationComment.setImeOptions(EditorInfo.IME_ACTION_DONE);
        deviationComment.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        deviationComment.setRawInputType(InputType.TYPE_CLASS_TEXT);
    }

    private void SetListeners()
    {
        emptyTextExtraBarCodesButton.setOnClickListener(v -> onRequestAddExtraBarCode());
        deviationComment.setOnEditorActionListener((v, actionId, event) -> {
            // Clearing focus triggers the focus listener below, which saves the comment; returning
            // false still lets the default editor handling run.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) deviationComment.clearFocus();
            return false;
        });
        deviationComment.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s)
            {
                //Avoid newlines
                int length = s.length();
                for (int i = length - 1; i >= 0; i--) {
                    if (s.charAt(i) == '\n') {
                        s.delete(i, i+1);
                        return;
                    }
                }
            }
        });
        // The model's comment is updated only when focus leaves the field, not on each keystroke.
        deviationComment.setOnFocusChangeListener((v, hasFocus) -> {
            if(!hasFocus)
            {
                UnFocusInViewRequested();
                fireFieldUpdate();
            }else{
                FocusInViewRequested();
            }
        });
    }

    /**
     * Copies the comment untrimmed; trimming happens only when it is shown in updateDeviationView.
     */
    private void fireFieldUpdate()
    {
        if(deviationComment == null || barcode == null || barcode.Deviation == null) return;
        barcode.Deviation.Comment = deviationComment.getText().toString();
        handleDataChanged();
    }

    /**
     * Updates the field interaction based on the current field rules for this form entry element.
     */
    private void UpdateTextFieldInteraction()
    {
        // Called from UpdateRules only when the view state has changed.
        deviationComment.setEnabled(!IsReadOnly());
    }

    /**
     * Each BindData creates fresh adapters over empty lists; rows arrive later through
     * updateCollection.
     */
    private void createListAdapters(Context context)
    {
        createBarCodesListAdapter(context);
        createExtraBarCodesListAdapter(context);
        createDeviationListAdapter(context);
    }

    private void createBarCodesListAdapter(Context context)
    {
        barCodesListAdapter = new FormBarcodeArrayListAdapter(context, new ArrayList<>(0));
        // The adapter's own click callback and the ListView item click both lead to the same row
        // handler.
        barCodesListAdapter.setBarcodeArrayListClickListener((currView, index) -> handleSelectBarCodeRow(currView, index));
        barCodesListView.setAdapter(barCodesListAdapter);
        barCodesListView.setOnItemClickListener((parent, convertView, position, id) -> handleSelectBarCodeRow(convertView, position));
    }

    private void createExtraBarCodesListAdapter(Context context)
    {
        extraBarCodesListAdapter = new FormBarcodeArrayListAdapter(context, new ArrayList<>(0));
        extraBarCodesListAdapter.setBarcodeArrayListClickListener((currView, index) -> handleSelectExtraBarCodeRow(currView, index));
        extraBarCodesListView.setAdapter(extraBarCodesListAdapter);
        extraBarCodesListView.setOnItemClickListener((parent, convertView, position, id) -> handleSelectExtraBarCodeRow(convertView, position));
    }

    private void createDeviationListAdapter(Context context)
    {
        CheckBoxItemViewModel deviationViewModel = new CheckBoxItemViewModel();
        deviationViewModel.Title = getString(R.string.dynamicforms_barcodearray_deviation_agree);
        deviationListAdapter = new FormCheckBoxListAdapter(context, deviationViewModel);

        // Multiple-choice mode lets isItemChecked and setItemChecked track the single agreement
        // row at position 0.
        deviationListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        deviationListView.setAdapter(deviationListAdapter);
        // A tap anywhere on the list toggles the agreement, whatever the position.
        deviationListView.setOnItemClickListener((parent, convertView, position, id) -> toggleAgreement());
    }

    /** Event handling **/
    private void handleSelectBarCodeRow(View currView, int index)
    {
        LogUtils.LogDebug("[FormBarCodeArrayView][handleSelectBarCodeRow] Clicked position: " + index);
        if(IsReadOnly())
        {
            LogUtils.LogDebug("[FormBarCodeArrayView][handleSelectBarCodeRow] Form is locked");
            return;
        }

        if(barcode == null) return;

        BarcodeArrayContentModel model = tryGetContentModel(barcode.BarCodes, index);
        if(model == null) return;

        if(StringUtils.IsNullOrWhiteSpace(model.Value))
        {
            // No barcodeId is passed, and the row's Value is blank, so the id resolved for
            // matching is null.
            startScanning(model, getRequiredCount(this.barcode.BarCodes), unique, allowAdd, null, false);
        }else{
            showMenu(currView, model);
        }
    }

    private void handleSelectExtraBarCodeRow(View convertView, int index)
    {
        LogUtils.LogDebug("[FormBarCodeArrayView][handleSelectExtraBarCodeRow] Clicked position: " + index);

        BarcodeArrayContentModel model = tryGetContentModel(barcode.ExtraBarCodes, index);
        if(model == null) return;

        if(IsReadOnly())
        {
            LogUtils.LogDebug("[FormBarCodeArrayView][handleSelectExtraBarCodeRow] Form is locked");
            return;
        }
        showExtraMenu(convertView, model);
    }

    /** Menu #start **/
    private void showMenu(View anchor, BarcodeArrayContentModel model)
    {
        FragmentActivity fragmentActivity = tryGetFragmentActivity(activityReference);
        if(fragmentActivity == null) return;

        PopupMenu popupMenu = new PopupMenu(fragmentActivity, anchor);
        // Scan multiple is offered only while at least one required row is still blank.
        createMenu(popupMenu.getMenu(), getRequiredCount(barcode.BarCodes) > 0);
        popupMenu.setOnMenuItemClickListener(menuItem -> handleSelectedMenuItem(model, false, menuItem));
        popupMenu.show();
    }

    private void showExtraMenu(View anchor, BarcodeArrayContentModel model)
    {
        FragmentActivity fragmentActivity = tryGetFragmentActivity(activityReference);
        if(fragmentActivity == null) return;

        PopupMenu popupMenu = new PopupMenu(fragmentActivity, anchor);
        // The extra-row menu never offers scan multiple.
        createMenu(popupMenu.getMenu(), false);
        popupMenu.setOnMenuItemClickListener(menuItem -> handleSelectedMenuItem(model, true, menuItem));
        popupMenu.show();
    }

    private void createMenu(Menu menu, boolean isMultipleScan)
    {
        // The order arguments 1 to 3 keep scan multiple, replace and delete in that order.
        if(isMultipleScan) menu.add(Menu.NONE, SCAN_MULTIPLE_BARCODE, 1, getString(R.string.dynamicforms_barcodearray_menu_scan_multiple));
        menu.add(Menu.NONE, REPLACE_BARCODE, 2, getString(R.string.dynamicforms_barcode_replace_barcode));
        menu.add(Menu.NONE, DELETE_BARCODE, 3, getString(R.string.dynamicforms_barcode_delete_barcode));
    }

    private boolean handleSelectedMenuItem(BarcodeArrayContentModel model, boolean isExtra, MenuItem menuItem)
    {
        LogUtils.LogDebug("[FormBarCodeArrayView][handleSelectedMenuItem] menuItem: " + menuItem.getItemId() + ", isExtra: " + isExtra);
        switch (menuItem.getItemId())
        {
            case DELETE_BARCODE:
                handleDeleteBarcode(model.Id, isExtra);
                break;
            case REPLACE_BARCODE:
                onRequestReplaceBarcode(model);
                break;
            case SCAN_MULTIPLE_BARCODE:
                onRequestScanBarCodes(model);
                break;
        }
        return true;
    }
    /** Menu #end **/

    private void onRequestReplaceBarcode(BarcodeArrayContentModel model)
    {
        // Replace mode sends no required count, no uniqueness and no adding, and it targets only
        // this row's Id.
        startScanning(model, null, false, false, model.Id, true);
    }

    private void onRequestScanBarCodes(BarcodeArrayContentModel model)
    {
        // Passing the row's Id sends every barcode of this session to that filled row.
        startScanning(model, getRequiredCount(barcode.BarCodes), unique, allowAdd, model.Id, false);
    }

    private void onRequestAddExtraBarCode()
    {
        // allowAdd is forced to true; the button that leads here is visible only when the field's
        // allowAdd is set.
        startScanning(null, getRequiredCount(barcode.BarCodes), unique, true, null, false);
    }

    /**
     * Registers the callbacks through the class-level BarcodeValidationCommunicator and then
     * starts the scanner activity. The scanner asks for each barcode to be matched through
     * onRequestMatchBarCode, then hands over the accepted list in onBarCodeScanFinished. A replace
     * is written to the live model at once, while multiple scans are checked against barcodeClone
     * and applied to the live model only at the end.
     */
    private void startScanning(BarcodeArrayContentModel selectedBarcode, Integer requiredScanCount, boolean isUnique, boolean allowAdd, UUID barcodeId, boolean isReplace)
    {
        FragmentActivity fragmentActivity = tryGetFragmentActivity(activityReference);
        if(fragmentActivity == null) return;

        Intent intent = new Intent(fragmentActivity, frmBarCodeScanner.class);
        // Pass required scan count if any.
        if(requiredScanCount != null) intent.putExtra("requiredScanCount", requiredScanCount.intValue());

        intent.putExtra("isMultiple", !isReplace);
        intent.putExtra("unique", isUnique);
        // Adding is always off while replacing, whatever the caller passed.
        intent.putExtra("allowAdd", !isReplace && allowAdd);
        intent.putExtra("forArray", true);

        // Attach listeners.
        BarcodeValidationCommunicator.setOnBarCodeScanValidationListener(new FormBarcodeScanValidationListener()
        {
            @Override
            public BarcodeScanMatchResult onRequestMatchBarCode(String barcode, String symbology)
            {
                // A replace without a target cannot be applied, so null is returned to the
                // scanner.
                if(isReplace && barcodeId == null) return null;

                // Create new temp models for look up and performing validation.
                BarcodeArrayContentModel newModel = new BarcodeArrayContentModel();
                newModel.CreatedOn = DateTime.ConvertDateToUtc(DateTime.Now());
                newModel.Value = barcode;
                newModel.Symbology = symbology;

                // If user is not replacing barcode, then interpret it as multiple scan onto selectedBarcode.
                final UUID id = isReplace ? barcodeId : barcodeId != null ? barcodeId :
                        selectedBarcode != null && !StringUtils.IsNullOrWhiteSpace(selectedBarcode.Value) ? selectedBarcode.Id : null;

                return isReplace ? tryReplaceBarcode(newModel, barcodeId) : tryMatchBarcode(newModel, id);
            }
            @Override
            public void onBarCodeScanFinished(List<BarcodeArrayContentModel> scannedBarCodes)
            {
                // Applies the final list using barcodeId, not the resolved id, so a blank-row scan
                // is applied with a null id.
                handleBarCodeScannedResult(scannedBarCodes, barcodeId);
                BarcodeValidationCommunicator.reset();
            }
        });

        // Reset the clone; it is recreated on the first match.
        this.barcodeClone = null;

        // Forward to barcode scanner.
        fragmentActivity.startActivity(intent);
    }

    /**
     * Modifies the live model immediately rather than the clone. The views are redrawn only when
     * handleBarCodeScannedResult reaches updateAll. RemainingScanCount is null because replace
     * mode sends no required count.
     */
    private BarcodeScanMatchResult tryReplaceBarcode(BarcodeArrayContentModel newModel, UUID barcodeId)
    {
        BarcodeScanMatchResult scanResult = new BarcodeScanMatchResult();
        boolean replaceResult = BarcodeArrayValidationUtils.tryReplaceBarcode(barcode, this.scopeValidatorContainer.ArrayValidationContainer, newModel, barcodeId);

        scanResult.RemainingScanCount = null;
        scanResult.WasAdded = false;
        scanResult.WasRejected = !replaceResult;
        return scanResult;
    }

    /**
     * Matches accumulate in the clone across one session, so the remaining count includes earlier
     * scans. For example, with three blank rows, the first accepted scan reports 2 while the live
     * model is still unchanged.
     */
    private BarcodeScanMatchResult tryMatchBarcode(BarcodeArrayContentModel newModel, UUID id)
    {
        // Before adding barcode(s), clone the current object.
        if(this.barcodeClone == null) this.barcodeClone = copyContainer(this.barcode);

        try
        {
            BarcodeMatchResult matchResult = BarcodeArrayValidationUtils.updateBarCodes(this.barcodeClone, getValidators(), Collections.<BarcodeArrayContentModel>singletonList(newModel), allowAdd, id);

            BarcodeScanMatchResult scanResult = new BarcodeScanMatchResult();
            scanResult.RemainingScanCount = getRequiredCount(this.barcodeClone.BarCodes);
            scanResult.WasRejected = BarcodeMatchResultState.hasFlag(matchResult.State, 8);
            scanResult.WasAdded = BarcodeMatchResultState.hasFlag(matchResult.State, 4);
            return scanResult;
        }
        catch(Exception ex)
        {
            LogUtils.LogError("[FormBarcodeArrayView][tryMatchBarcode] Error trying to match bar code: ", ex);

            BarcodeScanMatchResult scanResult = new BarcodeScanMatchResult();
            scanResult.State = 8;
            scanResult.WasRejected = true;
            scanResult.RemainingScanCount = getRequiredCount(this.barcodeClone.BarCodes);
            return scanResult;
        }
    }

    /**
     * Runs the whole scanned list through the same validators against the live model, then redraws
     * every section and reports the value. A null list leaves the model and views unchanged.
     */
    private void handleBarCodeScannedResult(List<BarcodeArrayContentModel> models, UUID id)
    {
        if(models == null) return;

        BarcodeMatchResult result = BarcodeArrayValidationUtils.updateBarCodes(this.barcode, getValidators(), models, allowAdd, id);
        updateAll();

        // Any rejected barcode produces a single toast for the whole list.
        boolean rejectedAnyBarCodes = result.RejectedBarCodes != null && result.RejectedBarCodes.size() > 0;
        if(rejectedAnyBarCodes) showToast(activityReference, getString(R.string.dynamicforms_barcodearray_scan_result_rejected));
    }

    private List<ScopeArrayValidator> getValidators()
    {
        // null when no array validation is configured.
        return this.scopeValidatorContainer != null && this.scopeValidatorContainer.ArrayValidationContainer != null ? this.scopeValidatorContainer.ArrayValidationContainer.ScopeArrayValidators : null;
    }

    private void handleDeleteBarcode(UUID id, boolean isExtra)
    {
        if(isExtra) deleteExtraBarCode(id);
        else deleteBarCode(id);
    }

    /**
     * Clears a required row's value fields but keeps the row with its Id and Match, so it is blank
     * again and counts toward the required count and the missing matches.
     */
    private void deleteBarCode(UUID id)
    {
        if(barcode == null || barcode.BarCodes == null) return;

        List<BarcodeArrayContentModel> newList = new ArrayList<>();
        for(BarcodeArrayContentModel model : barcode.BarCodes){
            if(model.Id.equals(id))
            {
                model.Symbology = null;
                model.Value = null;
                model.CreatedOn = null;
            }
            newList.add(model);
        }
        barcode.BarCodes = newList;
        // Missing matches have changed, so the deviation section is redrawn too.
        handleBarCodesChanged();
    }

    /**
     * Removes an extra row entirely; extra rows do not affect the deviation, so only their own
     * section is redrawn.
     */
    private void deleteExtraBarCode(UUID id)
    {
        if(barcode == null || barcode.ExtraBarCodes == null) return;

        List<BarcodeArrayContentModel> newList = new ArrayList<>();
        for(BarcodeArrayContentModel model : barcode.ExtraBarCodes){
            if(!model.Id.equals(id)) newList.add(model);
        }
        barcode.ExtraBarCodes = newList;
        handleExtraBarCodesChanged();
    }

    private void handleBarCodesChanged()
    {
        updateBarCodesView();
        updateDeviationView();
        handleDataChanged();
    }

    private void handleExtraBarCodesChanged()
    {
        updateExtraBarCodesView();
        handleDataChanged();
    }

    /**
     * Agreement is true only when exactly one row is selected after the toggle, which with a
     * single row means it is checked.
     */
    private void toggleAgreement()
    {
        if(deviationListAdapter == null || barcode == null) return;
        deviationListAdapter.toggleSelection(0);

        int selectionCount = deviationListAdapter.SelectedRows != null ? deviationListAdapter.SelectedRows.size() : 0;
        boolean agreed = selectionCount == 1;

        if(barcode.Deviation == null) barcode.Deviation = new BarcodeArrayDeviationModel();
        barcode.Deviation.Agreed = agreed;

        updateDeviationView();
        notifyDataUpdated();
    }

    /**
     * Writes the check state only when it differs from Deviation.Agreed.
     */
    private void updateDeviationSelection()
    {
        if(deviationListView == null || barcode == null || barcode.Deviation == null) return;

        boolean isChecked = deviationListView.isItemChecked(0);
        if(barcode.Deviation.Agreed != isChecked)
        {
            deviationListView.setItemChecked(0, barcode.Deviation.Agreed);
        }
    }

    /** Override methods #start **/
    @Override
    public void UpdateValue(Object value)
    {
        // Only the base class is updated; barcode and the views are not rebuilt from the new value
        // here.
        super.UpdateValue(value);
    }

    @Override
    public void UpdateRules(FormViewState newState)
    {
        // Controls are enabled or disabled only when ViewStateChanged reports a change; the base
        // update and ResetValueBasedOnRule run every time.
        if(ViewStateChanged(newState))
        {
            boolean isLocked = IsReadOnly();
            UpdateTextFieldInteraction();
            deviationListAdapter.SetReadOnly(isLocked);
            deviationListView.setEnabled(!isLocked);
            emptyTextExtraBarCodesButton.setEnabled(!isLocked);
            barCodesListAdapter.IsReadOnly = isLocked;
            extraBarCodesListAdapter.IsReadOnly = isLocked;
            // The adapters are notified so their rows are redrawn with the new IsReadOnly value.
            barCodesListAdapter.notifyDataSetChanged();
            extraBarCodesListAdapter.notifyDataSetChanged();
            SetBackground(IsReadOnly());
        }
        super.UpdateRules(newState);
        ResetValueBasedOnRule(newState);
    }

    /**
     * Does nothing when no global application context is available. The comment's text stays grey
     * in both modes; only the background colours change.
     */
    private void SetBackground(boolean isReadonly)
    {
        Global appGlobal = Global.getGlobalApplicationContext();
        if(appGlobal != null)
        {
            int backgroundColor = ColorHelper.getColor(appGlobal, isReadonly ? R.color.supportive_light_blue : R.color.white);
            deviationComment.setTextColor(ColorHelper.getColor(appGlobal, R.color.action_grey));
            // SRC_ATOP tints the existing background drawable of the edit field instead of
            // replacing it.
            deviationComment.getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.SRC_ATOP);
            deviationContainer.setBackgroundColor(backgroundColor);
            deviationCommentContainer.setBackgroundColor(backgroundColor);
            deviationListView.setBackgroundColor(backgroundColor);
            containerBarCodes.setBackgroundColor(backgroundColor);
            containerExtraBarCodes.setBackgroundColor(backgroundColor);
        }
    }

    private void handleDataChanged()
    {
        notifyDataUpdated();
    }

    /**
     * Reports null when there are no rows, no extras and no agreement. A required row counts even
     * when blank, so a reference list of [A] with nothing scanned is still serialized. A null
     * serialization is passed on as null, not as "null".
     */
    private void notifyDataUpdated()
    {
        boolean barcodesHasValue = barcode != null && (barcode.BarCodes != null && barcode.BarCodes.size() > 0 || barcode.ExtraBarCodes != null && barcode.ExtraBarCodes.size() > 0 || barcode.Deviation != null && barcode.Deviation.Agreed);
        String dataToSet = barcodesHasValue ? java.util.Objects.toString(BarcodeArrayUtils.SerializeBarcode(this.barcode), null) : null;
        OnDataChanged(dataToSet);
    }
    /** Override methods #end **/

    // Utils
    private void FocusInViewRequested()
    {
        if(inViewRequestListener != null) inViewRequestListener.onTextViewFocusInViewRequested(this, getDeviationCommentOffset());
    }

    private float getDeviationCommentOffset()
    {
        // Adds only the direct parent's offset; for example, a comment at y 40 in a container at y
        // 300 gives 340.
        final float offset = deviationComment.getY();
        return deviationComment.getParent() instanceof View ? offset + ((View)deviationComment.getParent()).getY() : offset;
    }

    private void UnFocusInViewRequested()
    {
        if(inViewRequestListener != null) inViewRequestListener.onTextViewUnFocusedRequested();
    }

    // Static helpers.
    private static int getRequiredCount(List<BarcodeArrayContentModel> requiredBarcodes)
    {
        int requiredCount = 0;
        if(requiredBarcodes == null) return requiredCount;

        for(BarcodeArrayContentModel model : requiredBarcodes) if(StringUtils.IsNullOrWhiteSpace(model.Value)) requiredCount++;
        return requiredCount;
    }

    private static FragmentActivity tryGetFragmentActivity(WeakReference<FragmentActivity> activityReference)
    {
        if(activityReference == null) return null;
        return activityReference.get();
    }

    /**
     * Copies only BarCodes and ExtraBarCodes. Deviation and RequiredMatches are left out because
     * the clone is used only for matching and remaining counts.
     */
    private static BarcodeArrayContainerContentModel copyContainer(BarcodeArrayContainerContentModel source)
    {
        if(source == null) return null;

        BarcodeArrayContainerContentModel clone = new BarcodeArrayContainerContentModel();
        clone.BarCodes = copyModels(source.BarCodes);
        clone.ExtraBarCodes = copyModels(source.ExtraBarCodes);
        return clone;
    }

    /**
     * Creates a new model for each entry so matching on the clone does not change live rows; null
     * entries are kept so positions still line up.
     */
    private static List<BarcodeArrayContentModel> copyModels(List<BarcodeArrayContentModel> source)
    {
        if(source == null) return null;

        List<BarcodeArrayContentModel> clone = new ArrayList<>(source.size());
        for(BarcodeArrayContentModel sourceModel : source)
        {
            if(sourceModel == null)
            {
                clone.add(null);
                continue;
            }

            BarcodeArrayContentModel cloneModel = new BarcodeArrayContentModel();
            cloneModel.Id = sourceModel.Id;
            cloneModel.Match = sourceModel.Match;
            cloneModel.CreatedOn = sourceModel.CreatedOn;
            cloneModel.Symbology = sourceModel.Symbology;
            cloneModel.Value = sourceModel.Value;
            clone.add(cloneModel);
        }
        return clone;
    }

    private static BarcodeArrayContentModel tryGetContentModel(List<BarcodeArrayContentModel> models, int index)
    {
        if(models == null || models.size() == 0) return null;
        // An index past the end returns null instead of throwing.
        if(models.size() <= index) return null;
        return models.get(index);
    }

    @Override
    public void Dispose()
    {
        // Resetting the communicator and dropping the activity and listener references means later
        // menu or scan requests return early.
        BarcodeValidationCommunicator.reset();
        this.activityReference = null;
        this.inViewRequestListener = null;
        super.Dispose();
    }
}
