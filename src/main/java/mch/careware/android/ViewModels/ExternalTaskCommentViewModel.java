package mch.careware.android.ViewModels;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;
import java.util.UUID;

import mch.careware.android.R;
import mch.careware.android.Utils.Date.DateTime;

/**
 * A comment on an external task, shown as a note row: the text, the time it was placed and its
 * author.
 */
public class ExternalTaskCommentViewModel {

    private UUID id;
    private UUID taskId;
    private String content;
    private String author;
    private Date timeStamp;

    public void setId(UUID id) {
        this.id = id;
    }

    public void setTaskId(UUID taskId) {
        this.taskId = taskId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Reuses convertView when given, otherwise inflates a new note row. The date and the time
     * are joined with a single space.
     */
    public View getView(Context context, int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.noteitem, parent, false);

        ((TextView) view.findViewById(R.id.noteText)).setText(content);
        ((TextView) view.findViewById(R.id.noteValidity)).setText(DateTime.FormatPrintValid(timeStamp) + " " + DateTime.FormatTimeInCulture(timeStamp));
        ((TextView) view.findViewById(R.id.noteAuthor)).setText("> " + author);
        view.findViewById(R.id.noteLevel).setVisibility(View.GONE);

        return view;
    }
}
