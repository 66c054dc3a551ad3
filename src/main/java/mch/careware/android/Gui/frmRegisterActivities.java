/*
 * Lets the user tick activities for an appointment or a recorded item and hands the ticked IDs
 * back to the caller as a comma-separated string. onCreate reads the extras, wires the buttons and
 * starts a background task that builds the checkbox rows: first the pre-selected activities, then
 * those from the appointment or the recorded item's product. Each group is sorted, IDs are never
 * listed twice, and a leading "all" row is added when there are two or more rows. After binding,
 * the pre-selected rows are checked. Save joins the checked rows' IDs into the result and finishes
 * with RESULT_OK; cancel finishes with RESULT_CANCELED.
 */
package mch.careware.android.Gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import mch.careware.android.Adapter.ActivityAdapter;
import mch.careware.android.Adapter.AppointmentAdapter;
import mch.careware.android.Adapter.ListAdapter.CheckBoxListAdapter;
import mch.careware.android.Adapter.RecordedAdapter;
import mch.careware.android.Adapter.ZopProductAdapter;
import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.Recorded;
import mch.careware.android.Classes.ZopProduct;
import mch.careware.android.Entities.Comparator.ActivityComparator;
import mch.careware.android.Entities.Gui.CheckBoxItem;
import mch.careware.android.R;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.StatusBarUtils;
import mch.careware.android.Utils.StringUtils;

public class frmRegisterActivities extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Extra key under which Save returns the comma-separated IDs of the checked activities.
     */
    public static final String resultParameter="ACT_RESULT";

    private Button saveButton, cancelButton;
    private ListView ActListView;
    private List<CheckBoxItem> activityListItems=new ArrayList<>();
    private CheckBoxListAdapter activityListAdapter;
    /**
     * Whether the "all" row last checked everything; a click on row 0 flips it and a click on any
     * other row clears it.
     */
    private boolean checkAllAct;
    /**
     * ID of the appointment when isApp is true, otherwise of the recorded item; 0 when the extra
     * is absent.
     */
    private long internalItemID;
    /**
     * Result built by GetSelectedActivities; LoadActivities resets it to null.
     */
    private String activityListString;
    private List<CheckBoxItem> selectedAactivities;
    /**
     * Comma-separated activity IDs from the caller; they are listed first and pre-checked.
     */
    private String preSelectedActivities;

    private boolean isApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.frmregisteractivities);

        // When the helper reports that the app was killed, setup stops here and the list is never
        // loaded.
        if (SavedInstanceHelper.AppWasKilled(this, savedInstanceState)) return;

        AppSwitchProtectionUtils.Protect(this);

        StatusBarUtils.EnsureStatusBarColor(this);

        //ReadIntent
        ReadExtras();

        //CreateView
        CreateView();

        //ActivityList
        LoadActivities();
    }

    private void ReadExtras(){
        Bundle extra = getIntent().getExtras();
        // Without extras the fields keep their defaults: 0, false and null.
        if (extra != null) {
            internalItemID=extra.getLong("internalitem_id",0);
            isApp=extra.getBoolean("isApp",false);
            preSelectedActivities=extra.getString("recordedActivities");
            // A missing extra becomes an empty string, so parsing later yields no IDs.
            if(preSelectedActivities==null){
                preSelectedActivities="";
            }
        }
    }

    private void CreateView(){
        cancelButton = (Button) findViewById(R.id.buttonCancel);
        saveButton= (Button) findViewById(R.id.buttonSave);
        ActListView=(ListView) findViewById(R.id.listViewActivities);
        // Listeners are attached only to buttons found in the layout.
        if (cancelButton != null) {
            cancelButton.setOnClickListener(this);
        }
        if (saveButton != null) {
            saveButton.setOnClickListener(this);
        }
    }

    //region Loading activities

    private void LoadActivities(){
        //reset
        activityListString=null;
        // Emptying the choices and the adapter clears the list while the task runs; onPostExecute
        // binds the new adapter.
        ActListView.clearChoices();
        ActListView.setAdapter(null);

        new RetrieveActivitiesAsync().execute();
    }

    /**
     * Starts at 1 to skip the "all" row at position 0, then stores the state so the next click on
     * row 0 flips it. For example, with 4 rows and checked true, rows 1 to 3 are checked.
     */
    private void SelectAllActivity(Boolean checked){
        int length=ActListView.getCount();
        for(int i = 1; i < length; i++)
        {
            ActListView.setItemChecked(i, checked);
        }
        checkAllAct= checked;
    }

    /**
     * Builds activityListItems in doInBackground and binds them to the list in onPostExecute.
     */
    private class RetrieveActivitiesAsync extends AsyncTask<Boolean, Integer, Integer> {
        SortedSet<mch.careware.android.Classes.Activity> preSelectedSorted;
        SortedSet<mch.careware.android.Classes.Activity> otherSorted;
        /**
         * Number of rows in the pre-selected section; onPostExecute checks that many rows after
         * binding.
         */
        int preselectedCount;

        public RetrieveActivitiesAsync (){
            preSelectedSorted = new TreeSet<>(new ActivityComparator());
            otherSorted = new TreeSet<>(new ActivityComparator());
            preselectedCount=0;
        }

        @Override
        protected Integer doInBackground(Boolean  ... params) {
            if(ActListView==null)ActListView=(ListView) findViewById(R.id.listViewActivities);
            ActListView.setItemsCanFocus(false);

            // A fresh set on each run, so results from an earlier run are not carried over.
            preSelectedSorted=new TreeSet<>(new ActivityComparator());

            //pre selected activities
            for(Integer actId:GetList(preSelectedActivities)){
                // IDs that resolve to no activity are dropped.
                mch.careware.android.Classes.Activity act= ActivityAdapter.getActivity(getApplicationContext(), actId);
                if(act!=null)preSelectedSorted.add(act);
            }

            //all other activities from planned appointment/resource
            List<ZopProduct> zopProducts = new ArrayList<>();
            // For an appointment, its activities are wrapped in a ZopProduct so that the loop
            // below handles both sources the same way.
            if(isApp){
                Appointment app= AppointmentAdapter.getAppointment(getApplicationContext(), internalItemID);
                if(app!=null&&app.getActivities()!=null){
                    //we create a fake zopProduct to use the code below
                    ZopProduct zopP=new ZopProduct();
                    zopP.setActivities(app.getActivities());
                    zopProducts.add(zopP);
                }
            }
            else{
                Recorded rec= RecordedAdapter.getRecorded(getApplicationContext(), internalItemID);
                // Only a recorded item with resource type 3 supplies activities, taken from the
                // ZopProduct looked up by its resource ID; for other types only the pre-selected
                // activities are listed.
                if(rec!=null&&rec.getResourcetype_id()==3){
                    ZopProduct zopP=ZopProductAdapter.getZopProduct(getApplicationContext(), rec.getResource_id());
                    if(zopP!=null)zopProducts.add(zopP);
                }
            }

            //sort the other activities
            otherSorted=new TreeSet<>(new ActivityComparator());
            for (ZopProduct zopP : zopProducts) {
                for (mch.careware.android.Classes.Activity a : zopP.getActivities()) {
                    // Membership is tested by ID rather than by the comparator, so an activity
                    // that is already pre-selected is not offered again under others.
                    if (!ContainsActivity(a, preSelectedSorted) && !ContainsActivity(a, otherSorted)) {
                        otherSorted.add(a);
                    }
                }
            }

            activityListItems = new ArrayList<>();
            //add pre selected
            for(mch.careware.android.Classes.Activity a: preSelectedSorted){
                // Skips IDs already present in the list.
                if(!ListContainsActivity(a)){
                    activityListItems.add(new CheckBoxItem(a.getID(), a.getMnemonic()+" | "+a.getName()));
                }
            }
            // Read between the two loops, so it counts only the pre-selected rows.
            preselectedCount=activityListItems.size();
            //add all others activities
            for(mch.careware.android.Classes.Activity a: otherSorted){
                if(!ListContainsActivity(a)){
                    activityListItems.add(new CheckBoxItem(a.getID(), a.getMnemonic()+" | "+a.getName()));
                }
            }

            // An "all" row with ID 0 goes in at position 0 only when there are at least two
            // activity rows, which shifts every row down by one. For example, 3 pre-selected and 2
            // others give 6 rows, with the pre-selected ones at positions 1 to 3.
            if(activityListItems.size()>1)
            {
                activityListItems.add(0, new CheckBoxItem(0, getString(R.string.planappointment_add_activities_all), true));
            }
            return null;
        }

        /**
         * Splits on commas and keeps only entries that parse as integers. For example, "4,abc,7"
         * gives [4, 7], and a blank string gives an empty list.
         */
        private List<Integer> GetList(String list){
            if(StringUtils.IsNullOrWhiteSpace(list))return new ArrayList<>();

            List<Integer> ids=new ArrayList<>();
            for(String s:list.split(",")){
                try{
                    ids.add(Integer.parseInt(s));
                }
                catch(NumberFormatException nfe){
                }
            }
            return ids;
        }

        /**
         * Linear scan of the rows built so far, comparing by ID.
         */
        private Boolean ListContainsActivity(mch.careware.android.Classes.Activity activity){
            for (CheckBoxItem item : activityListItems) {
                if (item.getId() == activity.getID()) {
                    return true;
                }
            }
            return false;
        }

        private Boolean ContainsActivity(mch.careware.android.Classes.Activity act, SortedSet<mch.careware.android.Classes.Activity> acts){
            for (mch.careware.android.Classes.Activity a : acts) {
                if (a.getID() == act.getID()) return true;
            }
            return false;
        }

        @Override
        public void onPostExecute(Integer result)
        {
            // assign adapter to listview
            activityListAdapter = new CheckBoxListAdapter(frmRegisterActivities.this, activityListItems);
            ActListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            ActListView.setAdapter(activityListAdapter);

            // The offset is 1 when the "all" row exists. For example, preselectedCount 2 with 5
            // rows checks positions 1 and 2.
            for(int i=0;i<preselectedCount;i++)ActListView.setItemChecked(i+(activityListItems.size()>1?1:0),true);

            // list item click listener
            ActListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view,
                                        int position, long id) {
                    // A click on row 0 toggles all other rows. Any other click clears the all flag
                    // and unchecks row 0, so row 0 no longer shows everything as selected.
                    activityListAdapter.SelectedPosition = ActListView.getPositionForView(view);
                    if(activityListAdapter.SelectedPosition ==0)SelectAllActivity(!checkAllAct);
                    else{
                        checkAllAct=false;
                        ActListView.setItemChecked(0, false);
                    }
                }
            });
        }

        @Override
        public void onPreExecute() {
        }
    }

    //endregion

    @Override
    public void onClick(View v) {
        // Let's perform a certain task based on the clicked button view
        if (v.getId() == R.id.buttonCancel) {
            Cancel();
        }
        else if (v.getId() == R.id.buttonSave) {
            Save();
        }
    }

    private void Cancel(){
        PopScreen(false, null);
    }

    private void Save(){
        GetSelectedActivities();

        Intent resultIntent = new Intent();
        resultIntent.putExtra(resultParameter, activityListString);
        PopScreen(true, resultIntent);
    }

    private void GetSelectedActivities(){
        StringBuffer checkedActivities = new StringBuffer("");
        // Positions the ListView has recorded in multiple-choice mode.
        SparseBooleanArray checkedItems = ActListView.getCheckedItemPositions();
        // Without selection info only a toast is shown, and activityListString keeps its earlier
        // value, which Save then returns with RESULT_OK.
        if (checkedItems == null) {
            Toast.makeText(this, "No selection info available", Toast.LENGTH_LONG).show();
            return;
        } else {
            selectedAactivities = new ArrayList<>();
            boolean first=true;
            int size = checkedItems.size();
            for (int i = 0; i < size; i++) {
                int key = checkedItems.keyAt(i);
                // Position 0 is skipped as the "all" row unless the list holds a single row, which
                // is then a real activity. The valueAt check drops positions recorded as
                // unchecked. For example, with 4 rows and positions 0, 2 and 3 checked, the result
                // is the IDs of rows 2 and 3.
                if((key>0||ActListView.getCount()==1)&&checkedItems.valueAt(i)) {
                    if(!first) {
                        checkedActivities.append(",");
                    }
                    selectedAactivities.add(activityListItems.get(key));
                    checkedActivities.append(activityListItems.get(key).getId());

                    first=false;
                }
            }
        }
        activityListString=checkedActivities.toString();
    }

    /**
     * RESULT_OK carries the given intent; cancelling sets RESULT_CANCELED with no data. Either way
     * the screen finishes.
     */
    private void PopScreen(boolean success, Intent resultIntent){
        if(success)setResult(RESULT_OK, resultIntent);
        else setResult(RESULT_CANCELED);

        finish();
    }

    @Override
    public void onItemSelected(AdapterView<?> spinner, View container, int pos, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reapplies the app locale after a configuration change.
        super.onConfigurationChanged(newConfig);
        LocaleUtils.updateLocale(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that resources resolve in the locale set by LocaleUtils.
        super.attachBaseContext(LocaleUtils.updateLocale(newBase));
    }
}
