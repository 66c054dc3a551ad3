/*
 * Shows the comments of one external task, identified by a UUID from the "taskId" argument, in a
 * list with a placeholder view for the empty case. onCreate reads the id and onActivityCreated
 * builds the list and placeholder. The first onResume reads the task once to set the read-only
 * state, rebuilds the placeholder text and loads the comments; later resumes only reload the
 * comments. A comment returned by an activity started with ACTION_ADDCOMMENT is saved with the
 * current employee as author, and the list reloads on success.
 */
package mch.careware.android.Gui.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.List;
import java.util.UUID;

import mch.careware.android.Adapter.ExternalTasks.ExternalTaskAdapter;
import mch.careware.android.Adapter.ExternalTasks.ExternalTaskReadAdapter;
import mch.careware.android.Adapter.ListAdapter.ExternalTaskCommentListAdapter;
import mch.careware.android.Classes.Employee;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.ExternalTaskHelper;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.ViewModels.ExternalTaskCommentViewModel;
import mch.careware.android.ViewModels.ExternalTaskViewModel;
import mch.careware.android.Views.EmptyListViewPlaceHolder;

/**
 * A simple {@link Fragment} subclass.
 */
public class FragmentTaskComments extends Fragment {

    /**
     * Request code that onActivityResult matches before treating a result as a new comment.
     */
    public static final int ACTION_ADDCOMMENT = 201;

    private UUID taskId;
    /**
     * Starts true, so the placeholder built in onActivityCreated has no add suggestion until
     * RetrieveData finds the task not completed.
     */
    private boolean isReadOnly = true;
    /**
     * Makes the task lookup happen only on the first resume; later resumes only refresh the
     * comments.
     */
    private boolean dataRetrieved;

    private ListView commentList;
    private ExternalTaskCommentListAdapter commentListAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ReadArguments();
    }

    private void ReadArguments() {
        Bundle args = getArguments();
        if (args != null) {
            // A missing argument leaves taskId null, which makes onResume do nothing; a present
            // but malformed value makes UUID.fromString throw.
            taskId = UUID.fromString(args.getString("taskId"));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Needs the layout from onCreateView, because getView() is dereferenced without a null
        // check.
        FindViews();

        InitializeListView();

        super.onActivityCreated(savedInstanceState);
    }

    private void FindViews()
    {

    }

    private void InitializeListView()
    {
        commentList = (ListView)getView().findViewById(R.id.taskCommentsListview);
        commentListAdapter = new ExternalTaskCommentListAdapter(getActivity());
        commentList.setAdapter(commentListAdapter);

        SetEmptyListView();
    }

    private void SetEmptyListView()
    {
        View commentsHolder = getView().findViewById(R.id.noCommentsContainer);

        LinearLayout placeholderHolder = (LinearLayout)commentsHolder;

        // Clearing the container first means that calling this twice, in onActivityCreated and
        // then in the first onResume, still leaves exactly one placeholder.
        placeholderHolder.removeAllViews();

        StringBuilder builder = new StringBuilder();
        builder.append(getString(R.string.externaltask_comment_none));

        // Editable tasks get the "none" text followed by a space and the add suggestion; completed
        // tasks get only the "none" text.
        if(!isReadOnly)
        {
            builder.append(" ");
            builder.append(getString(R.string.externaltask_comment_suggestion_add));
        }

        View placeHolderContainer = EmptyListViewPlaceHolder.CreateEmptyView(getActivity(), builder.toString());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        placeholderHolder.addView(placeHolderContainer, params);

        // The ListView shows the placeholder only while its adapter has no items.
        commentList.setEmptyView(placeHolderContainer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }

        RelativeLayout frameLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_taskcomments, container, false);

        return frameLayout;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (taskId == null) {
            return;
        }

        // On the first resume the read-only state is read before the placeholder text is rebuilt,
        // so the text matches the task's state.
        if (!dataRetrieved) {
            RetrieveData();
            SetEmptyListView();

            if (taskId != null) {
                SetData();
            } else {
                LinearLayout viewGroup = (LinearLayout)getView();
                viewGroup.removeAllViews();
            }
        } else {
            UpdateComments();
        }
    }

    private void RetrieveData() {
        // Set before the lookup, so a task that cannot be found is not looked up again; isReadOnly
        // then stays true.
        dataRetrieved = true;

        if (taskId != null) {
            ExternalTaskViewModel taskViewModel = ExternalTaskReadAdapter.GetExternalTask(getContext(), taskId);
            if (taskViewModel != null){
                isReadOnly = ExternalTaskHelper.IsStateCompleted(taskViewModel.getState());
            }
        }
    }

    private void SetData() {
        UpdateComments();
    }

    protected void UpdateComments() {
        // Reads all comments for the task again on every call, rather than adding to the existing
        // list.
        List<ExternalTaskCommentViewModel> commentList = ExternalTaskReadAdapter.GetExternalTaskComments(getContext(), taskId);

        commentListAdapter.setList(commentList);
        commentListAdapter.notifyDataSetChanged();
    }

    private void AddComment(Intent data) {
        Bundle extras = data.getExtras();
        String text = extras.getString("comment");

        // A failed add shows no message and leaves the list unchanged.
        boolean success = ExternalTaskAdapter.AddComment(taskId, text, GetAuthorName());

        if (success) {
            Toast.makeText(getContext(), R.string.externaltask_comment_added_toast, Toast.LENGTH_LONG).show();
            UpdateComments();
        }
    }

    /**
     * Gives "first name title", using the initials when the first name is blank, or "-" when there
     * is no employee; the parts are in a different order from the author string in FragmentNotes.
     */
    private String GetAuthorName()
    {
        Employee empl = Global.getGlobalApplicationContext().getEmployee();

        if (empl == null)
        {
            return "-";
        }
        else
        {
            StringBuilder nameBuilder = new StringBuilder();

            if (!StringUtils.IsNullOrWhiteSpace(empl.getFirstName()))
            {
                nameBuilder.append(empl.getFirstName());
            }else
            {
                nameBuilder.append(empl.getInitials());
            }

            nameBuilder.append(" ");
            nameBuilder.append(empl.getTitle());

            return nameBuilder.toString();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes go to the superclass; an add-comment result is used only when its
        // result code is RESULT_OK.
        switch (requestCode) {
            case ACTION_ADDCOMMENT:
                if (resultCode == Activity.RESULT_OK) {
                    AddComment(data);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

    }
}
