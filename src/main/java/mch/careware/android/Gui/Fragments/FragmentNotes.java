/*
 * Shows the notes of one client or one appointment in a list, and lets the user edit a note
 * through a popup activity or add one from the options menu. LoadClientNotesTask fills clientNotes
 * on a background thread, then copies it into the list adapter on the main thread. Edits and
 * inserts returned by the popup are saved by EditNoteTask or AddNoteTask, and each task reloads
 * the list when it finishes. A broadcast receiver is registered in onActivityCreated or onResume
 * and unregistered in onPause; it either triggers a reload or records an offline state that blocks
 * adding notes. The list and adapter exist only if onActivityCreated finds a client id and a date,
 * so without them loads finish without touching the UI.
 */
package mch.careware.android.Gui.Fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mch.careware.android.Adapter.ClientNoteAdapter;
import mch.careware.android.Adapter.ListAdapter.NoteListAdapter;
import mch.careware.android.Classes.ClientNote;
import mch.careware.android.Control.ClientNoteEditPopup;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.ApiHelper;
import mch.careware.android.Utils.ApiLevel;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.StringUtils;

/**
 * Implements OnCreateContextMenuListener so that the long-press menu of the note list is built by
 * onCreateContextMenu below.
 */
public class FragmentNotes extends Fragment implements View.OnCreateContextMenuListener {
    private ListView       noteList;
    private NoteListAdapter noteAdapter;
    /**
     * Stays null until the first load completes; it is assigned on a background thread in
     * UpdateClientNotesFromDatabase and read on the main thread afterwards.
     */
    private List<ClientNote> clientNotes = null;
    private int client_id;
    private long internalAppointmentID;
    private boolean isAppointment;
    /**
     * Falls back to DateTime.MinDate() when the argument is absent, and that value stops the list
     * setup in onActivityCreated.
     */
    private Date client_date;
    /**
     * Both onActivityCreated and onResume register the receiver, so this flag prevents a second
     * registration; it also stops onPause from calling unregisterReceiver, which Android rejects
     * with IllegalArgumentException, when nothing is registered.
     */
    private boolean receiverRegistered;
    /**
     * Only an "offline" broadcast sets this, and no code in this class sets it back to false;
     * while it is true the add action shows a toast instead of opening the popup.
     */
    private boolean wasOffline = false;

    /**
     * Request codes that let onActivityResult tell an edit result from an insert result.
     */
    private final static int ACTIVITY_EDIT  = 502;
    private static final int ACTIVITY_INSERT = 503;

    /**
     * Item ids given to menu.add and matched in onContextItemSelected.
     */
    private static final int CONTEXT_EDIT   = 0;
    private static final int CONTEXT_DELETE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * An intent whose extras carry offline=true only records the offline state; any other
     * broadcast, including one with no extras, reloads the notes.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            if (b != null && b.getBoolean("offline", false)) {
                wasOffline = true;
            } else {
                LogUtils.LogDebug("Notes being refreshed");
                LoadClientNotes();
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Registration happens before the argument checks, so the early returns below still leave
        // a registered receiver, and onPause unregisters it.
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        //Set local receiver
        activity.registerReceiver(broadcastReceiver, new IntentFilter("mch.careware.android.Gui.frmAppointmentInfo:LOADEDNOTES"));

        // Set here so that the onResume which follows does not register the same receiver a second
        // time.
        receiverRegistered = true;

        Bundle args = getArguments();
        if (args != null) {
            //Get data from passed arguments and load.
            client_id = args.getInt("client_id",0);
            internalAppointmentID = args.getLong("internalitem_id", 0);
            isAppointment = args.getBoolean("isAppointment");
            client_date = (Date)args.getSerializable("client_date");
            if(client_date  == null)
            {
                client_date = DateTime.MinDate();
            }
        }

        // A client id of 0 or a missing date leaves noteList and noteAdapter null;
        // UpdateClientNotes then returns early on every load.
        if (client_id == 0 || DateTime.IsNullOrMin(client_date)) {
            return;
        }

        if (getView() == null) {
            return;
        }
        noteList = (ListView)getView().findViewById(R.id.note_listview);
        noteList.setOnCreateContextMenuListener(this);
        registerForContextMenu(noteList);

        // clientNotes is normally still null at this point because the first load starts in
        // onResume; the adapter gets real data later through setList.
        this.noteAdapter = new NoteListAdapter(getActivity(), clientNotes);
        noteList.setAdapter(noteAdapter);
    }

    /**
     * Each call starts a new task, so loads from onResume, the receiver and the save tasks can
     * overlap.
     */
    private void LoadClientNotes()
    {
        new LoadClientNotesTask(this).execute();
    }

    /**
     * Runs on the background thread: appointment mode queries by internal appointment id, client
     * mode queries by client id, and both use client_date.
     */
    private void UpdateClientNotesFromDatabase()
    {
        boolean largeRemarkEnabled = ApiHelper.HasApiLevel(ApiLevel.LargeRemark);
        if(isAppointment)
        {
            clientNotes = ClientNoteAdapter.getNotesAppointment(getContext(), internalAppointmentID, client_date, largeRemarkEnabled);
        }
        else {
            clientNotes = ClientNoteAdapter.getNotesClient(getContext(), client_date, client_id, largeRemarkEnabled);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;

        // Returning no view leaves getView() null, which makes onActivityCreated stop before it
        // wires up the list.
        if (container == null) {
            return null;
        }

        view = inflater.inflate(R.layout.noteparent, container, false);

        return view;
    }

    /**
     * Shows the note_none view when there are no notes, either because the first load has not
     * finished (clientNotes null) or because the query returned nothing.
     */
    private void showNone() {
        if (getView() != null) {
            View none = getView().findViewById(R.id.note_none);
            if (clientNotes == null || clientNotes.size() <= 0) {
                none.setVisibility(View.VISIBLE);
            } else {
                none.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        // Re-registers the receiver dropped in onPause, then reloads on every resume so that
        // changes made while paused appear.
        if (getActivity() != null && !receiverRegistered) {
            getActivity().registerReceiver(broadcastReceiver, new IntentFilter("mch.careware.android.Gui.frmAppointmentInfo:LOADEDNOTES"));
            receiverRegistered = true;
        }
        this.LoadClientNotes();
        super.onResume();
    }

    @Override
    public void onPause() {
        if (getActivity() != null && receiverRegistered) {
            getActivity().unregisterReceiver(broadcastReceiver);
            receiverRegistered = false;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        broadcastReceiver = null;
    }


    /**
     * Runs on the main thread after a background load. It hands the adapter a fresh ArrayList
     * copied from clientNotes, so the adapter holds its own list instance rather than the field's.
     */
    private void UpdateClientNotes()
    {
        if (noteAdapter == null) {
            return;
        }
        List<ClientNote> list = new ArrayList<>();
        list.addAll(clientNotes);

        noteAdapter.setList(list);

        noteAdapter.notifyDataSetChanged();
        showNone();
        registerForContextMenu(noteList);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The position comes from the long-pressed row and indexes the adapter's copy of the
        // notes.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        ClientNote note = (ClientNote) noteList.getAdapter().getItem(info.position);

        // In client mode a non-editable note shows a toast instead of a menu; in appointment mode
        // every note gets the Edit item. Example: isEditable false with isAppointment true gives
        // the menu.
        if (!note.isEditable() && !isAppointment) {
            Toast.makeText(getActivity(), this.getString(R.string.note_uneditable), Toast.LENGTH_LONG).show();
        } else {
            super.onCreateContextMenu(menu, v, menuInfo);
            menu.setHeaderTitle(getResources().getString(R.string.context_app_header));
            menu.add(0, CONTEXT_EDIT, 0, R.string.note_edit);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The note's content, ids, validity and list position go to the popup; the position it
        // returns is used in onActivityResult to find the note in clientNotes.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        ClientNote note = (ClientNote) noteList.getAdapter().getItem(info.position);

        switch (item.getItemId()) {
            case CONTEXT_EDIT:
                Intent apd = new Intent( getActivity(), ClientNoteEditPopup.class);
                apd.putExtra("note", note.getClientnote_content());
                apd.putExtra("internalNoteID", note.getInternalitem_id());
                apd.putExtra("isAppointment", isAppointment);
                // An appointment id of 0 is sent as a null Long, so the extra holds null rather
                // than 0.
                Long intAppID = (internalAppointmentID == 0) ? null : internalAppointmentID;
                apd.putExtra("internalAppointmentID", intAppID);
                apd.putExtra("clientID", client_id);
                apd.putExtra("valid_from", note.getValid_from());
                // A null valid_to is sent as DateTime.MaxDate(), meaning the note has no end date.
                apd.putExtra("valid_to", (note.getValid_to() == null) ? DateTime.MaxDate() : note.getValid_to());
                apd.putExtra("position", info.position);
                startActivityForResult(apd, ACTIVITY_EDIT);
                break;
            case CONTEXT_DELETE:
                showNone();
                break;
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only RESULT_OK is handled; a cancelled popup changes nothing.
        switch (resultCode) {
            case Activity.RESULT_OK:
                Bundle extras = intent.getExtras();

                if (extras != null && getContext()!=null) {
                    int position = extras.getInt("position", 0);

                    // The list may have been reloaded while the popup was open, or not loaded yet.
                    // A missing list or a position past its end drops the edit instead of throwing.
                    if (requestCode == ACTIVITY_EDIT && clientNotes != null && position < clientNotes.size()) {
                        // The author is built as "title, first name", or "title, initials" when
                        // the employee's first name is blank.
                        String author = ((Global)getContext().getApplicationContext()).getEmployee().getTitle() + ", " + (StringUtils.IsNullOrWhiteSpace(((Global)getContext().getApplicationContext()).getEmployee().getFirstName()) ? ((Global)getContext().getApplicationContext()).getEmployee().getInitials() : ((Global)getContext().getApplicationContext()).getEmployee().getFirstName());
                        // The note in clientNotes is changed in place before the save task runs,
                        // so the loaded list already holds the new values.
                        ClientNote note = clientNotes.get(position);
                        note.setClientnote_content(extras.getString("note"));
                        note.setValid_from((Date)extras.getSerializable("valid_from"));
                        note.setInternalitem_id(extras.getLong("internalNoteID"));
                        Date tmpDate = (Date)extras.getSerializable("valid_to");
                        note.setValid_to((tmpDate == null) ? DateTime.MaxDate() : tmpDate);
                        note.setCreated_by(author);
                        new EditNoteTask(this, note).execute();
                    } else if(requestCode == ACTIVITY_INSERT) {
                        ClientNote note = new ClientNote();
                        note.setClient_id(client_id);
                        note.setClientnote_content(extras.getString("note"));
                        note.setInternalitem_id(extras.getLong("internalNoteID"));
                        note.setValid_from((Date)extras.getSerializable("valid_from"));
                        note.setValid_to((Date)extras.getSerializable("valid_to"));
                        if (note.getValid_to() == null) {
                            note.setValid_to(DateTime.MaxDate());
                        }

                        // Zero counts as absent for these ids, so only non-zero values are copied
                        // onto the new note.
                        if (extras.getInt("zopproduct_id", 0) != 0) {
                            note.setZopproduct_id(extras.getInt("zopproduct_id"));
                        }
                        if (extras.getInt("zop_id", 0) != 0) {
                            note.setZop_id(extras.getInt("zop_id"));
                        }

                        new AddNoteTask(this, note).execute();
                    }
                    // This reload starts at the same time as the save task, which reloads again
                    // when it finishes, so this first reload may not include the change yet.
                    LoadClientNotes();
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Item id 10 is the add action; it opens the popup with empty text unless an offline
            // broadcast has been received.
            case 10:
                // Add a new note
                if (!wasOffline) {
                    Intent apd = new Intent( getActivity(), ClientNoteEditPopup.class);
                    apd.putExtra("isAppointment", isAppointment);
                    Long intAppID = (internalAppointmentID == 0) ? null : internalAppointmentID;
                    apd.putExtra("internalAppointmentID", intAppID);
                    apd.putExtra("note", "");
                    apd.putExtra("clientID", client_id);
                    // A new note starts valid on the date part of client_date and stays valid
                    // until DateTime.MaxDate().
                    apd.putExtra("valid_from", DateTime.getDate(client_date));
                    apd.putExtra("valid_to", DateTime.MaxDate());
                    startActivityForResult(apd, ACTIVITY_INSERT);
                } else {
                    if (getContext() != null)
                        Toast.makeText(getActivity(), getContext().getApplicationContext().getResources().getString(R.string.load_offline), Toast.LENGTH_LONG).show();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Applies the app's locale again after a configuration change, and onAttach does the same
        // for the context the fragment is attached with.
        LocaleUtils.updateLocale(this.getContext());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(LocaleUtils.updateLocale(context));
    }


    //region AsyncTasks
    private static class EditNoteTask extends AsyncTask<Integer, Integer, Integer>
    {
        /**
         * A weak reference, so a pending task does not keep a removed fragment alive; both steps
         * skip their work when the fragment is gone or being removed.
         */
        private WeakReference<FragmentNotes> fragmentReference;
        private ClientNote note;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * write visible to the main thread.
         */
        private boolean successFull = false;

        EditNoteTask(FragmentNotes fragment, ClientNote newNote)
        {
            fragmentReference = new WeakReference<>(fragment);
            this.note = newNote;
        }

        @Override
        protected Integer doInBackground(Integer... params)
        {
            FragmentNotes fn = fragmentReference.get();
            if(fn == null || fn.isRemoving())
            {
                return 0;
            }

            // The note was already modified in onActivityResult; this persists it using the
            // fragment's context.
            successFull = ClientNoteAdapter.editNote(fn.getContext(), note);
            return 1;
        }

        @Override
        protected void onPostExecute(Integer aInteger)
        {
            FragmentNotes fn = fragmentReference.get();
            if(fn != null && !fn.isRemoving())
            {
                // Shows a saved or failed toast and then reloads, so the list reflects the stored
                // state either way.
                Toast.makeText(fn.getActivity(), fn.getString(successFull ? R.string.note_saved : R.string.note_failed), Toast.LENGTH_LONG).show();
                fn.LoadClientNotes();
                super.onPostExecute(aInteger);
            }
        }

        @Override
        protected void finalize() throws Throwable
        {
            this.fragmentReference = null;
            super.finalize();
        }
    }

    private static class AddNoteTask extends AsyncTask<Integer, Integer, Integer>
    {
        /**
         * Same lifecycle checks as EditNoteTask, but the note is inserted instead of updated.
         */
        private WeakReference<FragmentNotes> fragmentReference;
        private ClientNote note;
        private boolean successFull = false;

        AddNoteTask(FragmentNotes fragment, ClientNote newNote)
        {
            fragmentReference = new WeakReference<>(fragment);
            this.note = newNote;
        }

        @Override
        protected Integer doInBackground(Integer... params)
        {
            FragmentNotes fn = fragmentReference.get();
            if(fn == null || fn.isRemoving())
            {
                return 0;
            }

            successFull = ClientNoteAdapter.addNote(fn.getContext(), note);
            return 1;
        }

        @Override
        protected void onPostExecute(Integer aInteger)
        {
            FragmentNotes fn = fragmentReference.get();
            if(fn != null && !fn.isRemoving())
            {
                Toast.makeText(fn.getActivity(), fn.getString(successFull ? R.string.note_saved : R.string.note_failed), Toast.LENGTH_LONG).show();
                fn.LoadClientNotes();
                super.onPostExecute(aInteger);
            }
        }

        @Override
        protected void finalize() throws Throwable
        {
            this.fragmentReference = null;
            super.finalize();
        }
    }

    private static class LoadClientNotesTask extends AsyncTask<Integer, Integer, Integer>
    {
        /**
         * Weakly held, so a load that finishes after the fragment is gone updates nothing.
         */
        private WeakReference<FragmentNotes> fragmentReference;

        LoadClientNotesTask(FragmentNotes fragment)
        {
            fragmentReference = new WeakReference<>(fragment);
        }

        @Override
        protected Integer doInBackground(Integer... params)
        {
            FragmentNotes fn = fragmentReference.get();

            if(fn == null || fn.isRemoving())
            {
                return 0;
            }

            // Calls back into the fragment on the background thread; this only writes clientNotes,
            // and the views are touched later in onPostExecute.
            fn.UpdateClientNotesFromDatabase();
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            FragmentNotes fn = fragmentReference.get();
            if(fn != null && !fn.isRemoving())
            {
                // Runs on the main thread, where the adapter and views may be changed.
                fn.UpdateClientNotes();
                super.onPostExecute(result);
            }
        }

        @Override
        protected void finalize() throws Throwable
        {
            this.fragmentReference = null;
            super.finalize();
        }
    }
    //endregion Asynctasks
}
