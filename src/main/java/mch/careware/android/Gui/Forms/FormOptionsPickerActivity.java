/*
 * Lists the string options passed in the launching intent as radio buttons, with a search box that
 * filters them, and returns the picked one. onCreate reads the extras, finds the views, wires the
 * listeners and sets the header; onResume then runs the first search, which builds the radio list.
 * A tap finishes with RESULT_OK carrying the chosen string, or null for the '-' entry, plus the
 * scope it was given, so the caller can route the answer. isUpdatingOptions keeps rebuilds from
 * counting as picks, and isSaving lets only one pick produce a result.
 */
package mch.careware.android.Gui.Forms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.Gui.BaseFragmentActivity;
import mch.careware.android.R;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.StatusBarUtils;
import mch.careware.android.Utils.StringUtils;

public class FormOptionsPickerActivity extends BaseFragmentActivity{

    // ------------------------------- Constants -------------------------------
    public static final String KEY_VALUE = "current_value";
    public static final String KEY_OPTIONS = "options";
    public static final String KEY_TITLE = "title";
    /**
     * Scope plays no part in picking; it is only echoed back in the result intent.
     */
    public static final String KEY_SCOPE = "scope";
    // -------------------------------------------------------------------------

    // ------------------------------- Members -------------------------------

    // Other members
    private String title = "";
    private String value = "";
    /**
     * Full list from the intent; stays null if the options extra is absent.
     */
    private List<String> options;
    /**
     * Options currently shown. Radio ids map to indexes in this list (id = index + 1), so a pick
     * must be resolved here, not in options.
     */
    private List<String> possibleOptions = new ArrayList<>(0);
    private String scope;

    // UI Members
    private View     formOptionsContainerView;
    private RadioGroup radioGroup;
    private EditText formOptionsSearchEditText;
    private ImageButton formOptionsSearchButton;
    private TextView formOptionHeader;
    private TextView formNoOptionsText;

    // Here be dragons
    private boolean isUpdatingOptions = false; // A flag that is raised while the UI updates itself.
    /**
     * Guards isSaving so that two selection events cannot both pass the check.
     */
    private final Object lockObject = new Object();
    private boolean isSaving = false;

    // -------------------------------------------------------------------------

    // ------------------------------- Overrides -------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, which Android requires for window features.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Checks if the app was killed and returns if it was
        if(SavedInstanceHelper.AppWasKilled(this, savedInstanceState)){
            // Views stay unread on this path; the Search in onResume then returns early because
            // the search field is null.
            return;
        }
        AppSwitchProtectionUtils.Protect(this);

        setContentView(R.layout.formoptionspickerview);

        // Ensure status bar color
        StatusBarUtils.EnsureStatusBarColor(this);

        // ReadBundle must precede SetTitle, which uses title, and ReadUI must precede
        // SetListeners, which attaches to the found views.
        ReadBundle();
        ReadUI();
        SetListeners();
        SetTitle();
    }

    private void ReadBundle()
    {
        Bundle b = getIntent().getExtras();

        if (b == null)
        {
            return;
        }

        if (b.containsKey(KEY_TITLE))
        {
            title = b.getString(KEY_TITLE);
        }

        if (b.containsKey(KEY_OPTIONS))
        {
            options = b.getStringArrayList(KEY_OPTIONS);
        }

        if (b.containsKey(KEY_VALUE))
        {
            value = b.getString(KEY_VALUE);
        }

        if (b.containsKey(KEY_SCOPE)){
            scope = b.getString(KEY_SCOPE);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume, rebuilding the radio list from the current search text; this is
        // also where the list is first built.
        Search();
    }

    private void ReadUI()
    {
        formOptionsSearchButton = (ImageButton) findViewById(R.id.formOptionsSearchButton);
        formOptionsSearchEditText = (EditText) findViewById(R.id.formOptionsSearchEditText);
        formOptionHeader = (TextView) findViewById(R.id.formOptionHeader);
        radioGroup = (RadioGroup) findViewById(R.id.formOptionsRadioGroup);
        formOptionsContainerView = findViewById(R.id.formOptionsContainerView);
        formNoOptionsText = (TextView) findViewById(R.id.formOptionsNoResultsText);
    }

    private void SetTitle(){
        if(formOptionHeader != null)
        {
            // Falls back to the default prompt when no title was passed
            formOptionHeader.setText(!StringUtils.IsNullOrWhiteSpace(title) ? title : getString(R.string.dynamicforms_dropdown_pick_option));
        }
    }
    // -------------------------------------------------------------------------

    // ------------------------------- Search -------------------------------

    private void UpdateOptions()
    {
        if (formOptionsSearchEditText == null){
            return;
        }

        final String search = formOptionsSearchEditText.getText().toString();

        boolean isSearching;

        // Blank or whitespace-only text counts as no search, so all options plus the '-' entry are
        // shown.
        if (StringUtils.IsNullOrWhiteSpace(search))
        {
            isSearching = false;
            // Copied, so the shown list is a separate list from options.
            possibleOptions = new ArrayList<>(options);
        }
        else
        {
            isSearching = true;
            possibleOptions = FilterOptions(search);
        }

        // removeAllViews, clearCheck and check all fire the checked-change listener; without this
        // flag, restoring the saved value's check would be taken as the user's pick and finish at
        // once.
        isUpdatingOptions = true;
        ShowFilteredOptions(isSearching);
        isUpdatingOptions = false;
    }

    private List<String> FilterOptions(final String search)
    {
        if (StringUtils.IsNullOrWhiteSpace(search)){
            return new ArrayList<>(options);
        }

        final List<String> filtered = new ArrayList<>();

        for (String option : options)
        {
            // Blank options are skipped and matching ignores case: the search "ab" matches both
            // "Cabin" and "ABC".
            if (!StringUtils.IsNullOrWhiteSpace(option) && option.toLowerCase().contains(search.toLowerCase()) && option.toUpperCase().contains(search.toUpperCase())){

                filtered.add(option);
            }
        }

        return filtered;
    }

    private void ShowFilteredOptions(boolean isSearching)
    {
        if (radioGroup == null)
        {
            return;
        }

        // Old buttons are removed first so a rebuild never duplicates them.
        radioGroup.removeAllViews();
        radioGroup.clearCheck();

        int checked = -1;

        // If the list is null, create an empty list.
        if (possibleOptions == null)
        {
            possibleOptions = new ArrayList<>(0);
        }

        // The '-' entry exists only when not searching and the list is non-empty; its id 0 is what
        // HandleAfterSelectionChanged maps to a null result.
        if (possibleOptions.size() > 0 && !isSearching)
        {
            RadioButton radioButton = new RadioButton(FormOptionsPickerActivity.this);

            // item 0 - on the RadioButton we will put this '-'
            radioButton.setText("-");

            // item 0 - on the tag we will put the value -1
            radioButton.setTag(-1);

            // item 0 - on the id we will put the value 0
            radioButton.setId(0);

            // A blank saved value preselects '-'.
            if (StringUtils.IsNullOrWhiteSpace(value))
            {
                checked = radioButton.getId();
            }

            // Add the RadioButton with the '-' value for the user to unselect the field
            radioGroup.addView(radioButton);
        }

        for (int i = 0; i < possibleOptions.size(); i++)
        {
            RadioButton radioButton = new RadioButton(FormOptionsPickerActivity.this);

            radioButton.setText(possibleOptions.get(i));
            radioButton.setTag(i);
            // Ids start at 1 so they never collide with the '-' id 0; the option at index 2 gets
            // id 3.
            radioButton.setId(i + 1);

            // Add the radioButton to the possible options list
            radioGroup.addView(radioButton);

            // Comparison ignores case; if several options match, the last one stays checked
            // because checked is overwritten.
            if (possibleOptions.get(i) != null && possibleOptions.get(i).equalsIgnoreCase(value)) // If the current option's value is equal to the saved one
            {
                checked = radioButton.getId(); // Then set it to checked state.
            }
        }

        radioGroup.check(checked); // Check the element with id "checked". -1 means nothing will be selected.

        if (formNoOptionsText != null)
        {
            // With an empty filtered list, for example a search matching nothing, the no-results
            // text is shown.
            formNoOptionsText.setVisibility(this.possibleOptions.size() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    // -------------------------------------------------------------------------

    // ------------------------------- Listeners -------------------------------
    private void SetListeners()
    {
        formOptionsSearchEditText.setOnEditorActionListener((v, actionId, event) -> {

            // The keyboard's search or done key hides the keyboard and re-filters; returning false
            // still lets the default editor action run.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE)
            {
                Search(true);
            }

            return false;
        });

        formOptionsSearchEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s)
            {
                // Every edit re-filters live while leaving the keyboard open.
                Search();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });

        formOptionsSearchButton.setOnClickListener(view -> Search(true));

        radioGroup.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus)
            {
                hideKeyboard();
            }
        });

        radioGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            if (isUpdatingOptions) // In case the options list is being updated, we want to exit.
            {
                return;
            }

            // Passes the radio id: 0 for '-', or i + 1 for the option at index i.
            HandleAfterSelectionChanged(radioGroup.getCheckedRadioButtonId());
        });
    }

    /**
     * The first call sets isSaving and later calls only log and return. The flag is reset only on
     * an exception, so once a save succeeds, further taps are ignored while the activity finishes.
     */
    private void HandleAfterSelectionChanged(int checked)
    {
        synchronized (lockObject)
        {
            if (isSaving)
            {
                LogUtils.LogDebug("[FormOptionsPickerActivity][HandleAfterSelectionChanged] Being called twice!");
                return;
            }

            isSaving = true;
        }

        try
        {
            // Id 0 is the '-' entry, so the field's value is returned as null.
            if (checked == 0)
            {
                SaveAndFinish(null);
            }
            else
            {
                // Turns the radio id back into an index into possibleOptions: id 3 gives index 2.
                int actualIndex = checked - 1;

                // If there are not any possible options or the number of them is smaller than the actual index then cancel and finish
                if (possibleOptions == null || possibleOptions.size() <= actualIndex)
                {
                    CancelAndFinish();
                }

                SaveAndFinish(possibleOptions.get(actualIndex));
            }
        }
        catch (Exception e)
        {
            // Clearing the flag after a failure lets a later tap try again.
            synchronized (lockObject)
            {
                isSaving = false;
            }
        }
    }
    // -------------------------------------------------------------------------

    // ------------------------------- Last -------------------------------

    private void Search()
    {
        // The text-change path calls this overload, so typing never hides the keyboard.
        Search(false);
    }

    private void Search(boolean shouldHideKeyboard)
    {
        if (shouldHideKeyboard)
        {
            hideKeyboard();
        }

        UpdateOptions();
    }

    private void hideKeyboard()
    {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow((findViewById(android.R.id.content)).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // Moves focus from the search field onto the container.
        formOptionsContainerView.requestFocus();
    }

    private void CancelAndFinish()
    {
        setResult(Activity.RESULT_CANCELED);
        this.finish();
    }

    private void SaveAndFinish(String result)
    {
        Intent i = new Intent();
        // The value may be null (the '-' entry); scope travels with it so the caller knows which
        // field it answers.
        i.putExtra(KEY_VALUE, result);
        i.putExtra(KEY_SCOPE, scope);

        setResult(Activity.RESULT_OK, i);
        this.finish();
    }
    // -------------------------------------------------------------------------
}
