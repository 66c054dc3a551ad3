/*
 * Lets the user pick one file from the attachment inbox directory and returns its path to the
 * calling activity. onCreate wires the buttons and binds an initially empty list. ReadAttachments
 * then lists the inbox, and ShowAttachments rebuilds both a radio group and the list rows from
 * that same files list. Row positions line up with indexes into files, so PickAttachment maps the
 * checked list position straight back to a File. SetResult finishes with RESULT_OK and a
 * "fileLocation" extra, or with RESULT_CANCELED for a blank path.
 */
package mch.careware.android.Gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mch.careware.android.Adapter.ListAdapter.CheckBoxListAdapter;
import mch.careware.android.Entities.Gui.CheckBoxItem;
import mch.careware.android.R;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.AttachmentUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.StatusBarUtils;
import mch.careware.android.Utils.StringUtils;

public class frmFilePicker extends Activity implements View.OnClickListener {

    /**
     * Inbox files in display order; list positions index into this list, so it must keep its order
     * after ShowAttachments builds the rows.
     */
    private List<File> files = new ArrayList<>();

    private ListView listView;
    private RadioGroup group;

    private Button backButton;
    private Button pickButton;

    /**
     * Rows backing the adapter; ShowAttachments replaces this list instance, which is why
     * CreateTable runs again afterwards to bind a new adapter to the new list.
     */
    private List<CheckBoxItem> fileListItems = new ArrayList<>();
    private CheckBoxListAdapter fileListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.frmfilepicker);

        // If SavedInstanceHelper reports the app was killed, setup stops here and neither the
        // views nor the file list are initialised.
        if (SavedInstanceHelper.AppWasKilled(this, savedInstanceState))
            return;

        AppSwitchProtectionUtils.Protect(this);
        StatusBarUtils.EnsureStatusBarColor(this);

        // Order matters: CreateGui must look up listView and group before CreateTable and
        // ReadAttachments use them.
        CreateGui();
        CreateTable();
        ReadAttachments();
    }

    private void CreateGui() {
        this.backButton = findViewById(R.id.buttonBack);
        this.pickButton = findViewById(R.id.buttonPickFile);
        this.group = findViewById(R.id.filePickerGroup);
        this.listView = findViewById(R.id.listViewFiles);

        if (backButton != null)
            backButton.setOnClickListener(this);

        if (pickButton != null)
            pickButton.setOnClickListener(this);
    }

    private void CreateTable() {
        if (listView != null) {
            fileListAdapter = new CheckBoxListAdapter(this, fileListItems);
            // Single choice with radio-style rows lets the user check at most one position at a
            // time.
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            fileListAdapter.SetRadioButton();
            fileListAdapter.HideBeam();
            listView.setAdapter(fileListAdapter);
            fileListAdapter.notifyDataSetChanged();
        }
    }

    private void ReadAttachments() {
        // The inbox is read only from onCreate, so files added later appear only when the activity
        // is created again.
        files = AttachmentUtils.ListFiles(new File(AttachmentUtils.GetInboxDir()), false);
        ShowAttachments();
    }

    private void ShowAttachments() {
        group.removeAllViews();
        for (File file : files) {
            RadioButton button = new RadioButton(this);
            button.setText(file.getName());
            button.setTextColor(Color.BLACK);
            group.addView(button);
        }

        // Each item's id is its index, e.g. the third file gets id 2, matching files.get(2); the
        // subtitle is the last-modified date followed by the time.
        int index = 0;
        fileListItems = new ArrayList<>();

        for (File file : files) {
            Date lastModified = new Date(file.lastModified());
            fileListItems.add(new CheckBoxItem(index, file.getName(), DateTime.FormatCorrection(lastModified) + " " + DateTime.FormatTimeInCulture(lastModified)));
            index++;
        }

        CreateTable();
    }

    private void PickAttachment() {
        // The loop below keeps the last key, so with one entry at key 3, position becomes 3 and
        // the path of files.get(3) is returned.
        SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
        if (checkedItems == null) {
            Toast.makeText(this, R.string.received_file_pick_file_no_selection, Toast.LENGTH_SHORT).show();
            return;
        }

        if (checkedItems.size() > 0) {
            int position = -1;
            for (int i = 0, len = checkedItems.size(); i < len; i++)
                position = checkedItems.keyAt(i);
            SetResult(files.get(position).getPath());
        } else {
            Toast.makeText(this, R.string.received_file_pick_file_no_selection, Toast.LENGTH_SHORT).show();
        }
    }

    private void SetResult(String fileLocation) {
        // A null or whitespace path, as sent by the back button, cancels instead of returning a
        // path.
        if (StringUtils.IsNullOrWhiteSpace(fileLocation))
            setResult(Activity.RESULT_CANCELED);
        else {
            Intent intent = new Intent();
            intent.putExtra("fileLocation", fileLocation);
            setResult(RESULT_OK, intent);
        }

        // Finishing happens in both branches, so each call to this method closes the picker.
        this.finish();
    }

    @Override
    public void onClick(View v) {
        // Back cancels through SetResult(null); the pick button closes the picker only when a row
        // is checked, otherwise a toast is shown and it stays open.
        switch (v.getId()) {
            case R.id.buttonBack:
                SetResult(null);
                break;
            case R.id.buttonPickFile:
                PickAttachment();
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleUtils.updateLocale(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale-adjusted context is attached before any resources are loaded, so strings
        // follow the locale set through LocaleUtils.
        super.attachBaseContext(LocaleUtils.updateLocale(newBase));
    }
}
