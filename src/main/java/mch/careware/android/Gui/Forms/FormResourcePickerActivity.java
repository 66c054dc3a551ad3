/*
 * Shows appointment resource options from the static Options field in a single-choice list and
 * returns the id of the tapped resource. Options must be set before launch, since the adapter
 * reads it once on the first onResume. onCreate only finds the list view; Initialize builds the
 * adapter and wires clicks once; onDestroy disposes the adapter.
 */
package mch.careware.android.Gui.Forms;

import HelpLine.Forms.ListAdapters.FormResourceListAdapter;
import HelpLine.Forms.ViewModels.ResourceOptionViewModel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import mch.careware.android.Gui.BaseFragmentActivity;
import mch.careware.android.R;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.StatusBarUtils;

public class FormResourcePickerActivity extends BaseFragmentActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Extra key of the int resource id in the result intent.
     */
    public static String KEY_VALUE = "value";
    /**
     * Static, so it is shared by every instance and set by the caller before starting; nothing
     * here clears it.
     */
    public static List<ResourceOptionViewModel> Options;


    private FormResourceListAdapter formResourceListAdapter;
    /**
     * Keeps later resumes from building a second adapter.
     */
    private boolean isInitialized;
    private ListView formResourceListView;
    private final Object lockObject = new Object();
    private boolean savingInProgress;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Checks if the app was killed and returns if it was
        if(SavedInstanceHelper.AppWasKilled(this, savedInstanceState)){
            // Leaves the list view null, so Initialize on resume still creates the adapter but
            // skips the list setup.
            return;
        }
        AppSwitchProtectionUtils.Protect(this);

        setContentView(R.layout.formresourcepickerview);

        // Ensure status bar color
        StatusBarUtils.EnsureStatusBarColor(this);

        ReadUI();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Initialize();
    }

    private void ReadUI()
    {
        formResourceListView = (ListView) findViewById(R.id.formResourceListView);
    }

    private void Initialize()
    {
        if (isInitialized){
            return;
        }

        isInitialized = true;

        // Initialize adapter
        formResourceListAdapter = new FormResourceListAdapter(this, Options);

        if (formResourceListView != null)
        {
            // Define selection as single choice & set up options
            formResourceListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            formResourceListView.setAdapter(formResourceListAdapter);
            formResourceListView.setItemsCanFocus(false);
            // Item taps are routed to onItemSelected, whose parameters match the click listener's.
            formResourceListView.setOnItemClickListener(this::onItemSelected);
        }
    }

    private void CancelAndFinish()
    {
        setResult(RESULT_CANCELED);
        this.finish();
    }

    private void SaveAndFinish(int id)
    {
        Intent i = new Intent();
        i.putExtra(KEY_VALUE, id);
        setResult(RESULT_OK, i);
        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(formResourceListAdapter != null)
        {
            // The adapter is null when the activity is destroyed before its first onResume.
            formResourceListAdapter.Dispose();
        }

        formResourceListAdapter = null;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
    {
        // Drops a second tap that arrives while one is being handled.
        synchronized (lockObject)
        {
            if (savingInProgress)
            {
                LogUtils.LogDebug("[FormResourcePickerActivity][onItemSelected] Being called twice!");
                return;
            }
            savingInProgress = true;
        }

        try
        {
            // A position outside the adapter returns with no result; the finally block still
            // clears the flag.
            if (formResourceListAdapter == null || formResourceListAdapter.getCount() <= position)
            {
                return;
            }

            final ResourceOptionViewModel selectedItem = formResourceListAdapter.getItem(position);

            if (selectedItem != null && selectedItem.Resource != null)
            {
                // The result is the resource's id; a missing item or resource cancels instead.
                SaveAndFinish(selectedItem.Resource.getAppointmentresource_id());
            }
            else
            {
                CancelAndFinish();
            }
        }
        catch (Exception e)
        {
            LogUtils.LogError("[FormResourcePickerActivity][onItemSelected] Error getting selected item: ", e);
        }
        finally
        {
            // Cleared on every path, including the early return and errors, so later taps are
            // handled.
            savingInProgress = false;
        }
    }

    /**
     * Required by the interface; clearing a selection needs no action here.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
