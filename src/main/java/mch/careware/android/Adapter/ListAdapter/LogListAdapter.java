/*
 * Shows LogItem entries, each as a coloured header of time and severity above the message text.
 * Callers assign the public Logs field directly and must call notifyDataSetChanged themselves, as
 * there is no setter. The context is held weakly, and getView returns null once it is gone.
 */
package mch.careware.android.Adapter.ListAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

import mch.careware.android.Classes.LogItem;
import mch.careware.android.R;
import mch.careware.android.Utils.ColorHelper;
import mch.careware.android.Utils.Date.DateTime;

public class LogListAdapter extends BaseAdapter {
    /**
     * Weak, so the adapter does not keep the context alive.
     */
    private WeakReference<Context> mContext;
    public List<LogItem> Logs;

    public LogListAdapter(Context context){
        this.mContext = new WeakReference<Context>(context);
    }

    @Override
    public int getCount() {
        return Logs != null ? Logs.size() : 0;
    }

    @Override
    public LogItem getItem(int position) {
        // Returns null for a null list or a position past the end instead of throwing.
        return Logs != null && Logs.size() > position ? Logs.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(mContext == null) return null;
        Context context = mContext.get();
        if(context == null) return null;
        LogItem logItem = getItem(position);
        if(logItem == null) return null;
        // A recycled row is reused; a new one is inflated only when none is given.
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.log_item, null);
        }

        TextView header = (TextView) convertView.findViewById(R.id.headerText);
        TextView message = (TextView) convertView.findViewById(R.id.messageText);

        // Both branches set a colour, so a recycled row never keeps red from an earlier error. The
        // comparison ignores case, and a null or other severity is blue.
        if(logItem.Severity != null && logItem.Severity.equalsIgnoreCase("Error")) {
            header.setTextColor(ColorHelper.getColor(context, R.color.warning_red));
        }else{
            header.setTextColor(ColorHelper.getColor(context, R.color.content_medium_blue));
        }

        // Any 'T' in the formatted time becomes a space before " | " and the severity are added; a
        // null severity prints as "null".
        header.setText(String.format("%s | %s", DateTime.FormatDateTime(logItem.TimeStamp).replace('T', ' '), logItem.Severity));
        message.setText(logItem.Message);

        return convertView;
    }
}
