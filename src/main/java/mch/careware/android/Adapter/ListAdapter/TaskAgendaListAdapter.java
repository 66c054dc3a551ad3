/*
 * Shows task appointments in a list and reports taps on each row's action button to one outside
 * listener. setList only stores the caller's list, and notifyDataSetChanged copies it into the
 * displayed list, so changes appear only after that call. getView asks each
 * TaskAppointmentViewModel for its row, then registers the adapter itself as the click handler of
 * that row's ButtonAction view. onClick passes those clicks on to the listener set through
 * setOnActionButtonClickListener.
 */
package mch.careware.android.Adapter.ListAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.R;
import mch.careware.android.ViewModels.TaskAppointmentViewModel;

/**
 * The adapter for the task agenda lists.
 */
public class TaskAgendaListAdapter extends BaseAdapter implements Filterable, View.OnClickListener {

    private Context mContext;
    private List<TaskAppointmentViewModel> appointments = new ArrayList<>(0);
    /**
     * Displayed snapshot that getCount, getItem, getView and GetAppointment read; it is refilled
     * from appointments on each notifyDataSetChanged.
     */
    private List<TaskAppointmentViewModel> finalAppointments = new ArrayList<>(0);
    /**
     * Receiver of action button clicks; it may stay null, and then clicks are dropped.
     */
    private OnActionButtonClickListener listener;

    public TaskAgendaListAdapter(Context context) {
        mContext = context;
    }

    public TaskAgendaListAdapter(Context context, List<TaskAppointmentViewModel> appointmentViewModels) {
        mContext = context;
        setList(appointmentViewModels);
    }

    public void setOnActionButtonClickListener(OnActionButtonClickListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the displayed snapshot rather than the list given to setList. It returns null when the
     * position is at or past the end, e.g. position 3 in a list of 3.
     */
    public TaskAppointmentViewModel GetAppointment(int position) {
        if (finalAppointments != null && finalAppointments.size() > position) {
            return finalAppointments.get(position);
        }
        return null;
    }

    @Override
    public int getCount() {
        if (this.finalAppointments != null) {
            return this.finalAppointments.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return finalAppointments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (this.finalAppointments != null && this.finalAppointments.size() > position && position > -1) {
            TaskAppointmentViewModel appointmentViewModel = finalAppointments.get(position);
            // The model receives convertView so it can reuse it; the parent is passed as null.
            View view = appointmentViewModel.getView(mContext, position, convertView, null);
            ImageButton actionButton = (ImageButton) view.findViewById(R.id.ButtonAction);
            // Rows without a ButtonAction view get no listener, so they never reach onClick.
            if (actionButton != null) {
                actionButton.setOnClickListener(this);
            }

            return view;
        } else {
            return null;
        }
    }

    @Override
    public Filter getFilter() {
        return null;
    }

    public void setList(List<TaskAppointmentViewModel> appointments) {
        this.appointments = appointments;
    }

    @Override
    public void notifyDataSetChanged() {
        // Refreshes the displayed snapshot from the list given to setList before the base class
        // tells the view to redraw.
        this.finalAppointments.clear();
        if (this.appointments != null) {
            this.finalAppointments.addAll(this.appointments);
        }
        super.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Only the action button id is handled; clicks from any other view are ignored.
        switch (v.getId()) {
            case R.id.ButtonAction:
                FireActionButtonClick(v);
                break;
        }
    }

    private void FireActionButtonClick(View v) {
        if (listener != null) {
            listener.OnActionButtonClick(v);
        }
    }

    public interface OnActionButtonClickListener {
        void OnActionButtonClick(View view);
    }
}
