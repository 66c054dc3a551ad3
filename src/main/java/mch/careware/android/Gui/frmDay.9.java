package mch.careware.android.Gui;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Toast;
import java.util.Date;
import java.util.List;

import mch.careware.android.Adapter.AppointmentAdapter;
import mch.careware.android.Adapter.AppointmentException;
import mch.careware.android.Adapter.AppointmentStatusAdapter;
import mch.careware.android.Adapter.ChartStatusAdapter;
import mch.careware.android.Adapter.ExpenseAdapter;
import mch.careware.android.Adapter.ExpiredWorkTimeException;
import mch.careware.android.Adapter.MissingWorkTimeException;
import mch.careware.android.Adapter.OpenAppointmentException;
import mch.careware.android.Adapter.ResourceTypeAdapter;
import mch.careware.android.Adapter.UndefinedRecordedAdapter;
import mch.careware.android.Classes.DayItem;
import mch.careware.android.Control.RegistrationRemarkPopup;
import mch.careware.android.R;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.IntramuralHelper;

public final class frmDay extends ListActivity implements View.OnCreateContextMenuListener,
        Runnable {
    public class EfficientAppAdapter extends BaseAdapter implements Filterable, View.OnClickListener {
        volatile boolean isClickLocked = false;

        /**
         * Runs the click action off the UI thread. All UI work goes through publish, so it happens
         * in onProgressUpdate on the UI thread.
         */
        private class ASyncActionTask extends AsyncTask<java.lang.Integer, Object, Integer> {
            View view;

            ASyncActionTask(Context context, View v) {
                view = v;
            }

            public void publish(Object... values) {
                publishProgress(values);
            }

            @Override
            protected void onPreExecute() {
            }

            @Override
            public void onProgressUpdate(Object... values) {
                // An empty publish is ignored.
                if (values == null || values.length <= 0) return;

                // Integer codes: 1 asks for kilometres, 2 confirms the start, 3 means no visible
                // row, 101 means expired work time, 102 means work time must be started first.
                if (values[0] instanceof Integer) {
                    switch ((int)(Integer)values[0]) {
                        case 1:
                            frmDay.this.showKM();
                            break;
                        case 2:
                            Toast.makeText(frmDay.this, R.string.worktime_action_started, Toast.LENGTH_SHORT).show();
                            break;
                        case 3:
                            Toast.makeText(frmDay.this, "Unable to perform click action", Toast.LENGTH_SHORT).show();
                            break;
                        case 101:
                            Toast.makeText(frmDay.this, R.string.worktime_start_expired, Toast.LENGTH_SHORT).show();
                            break;
                        case 102:
                            Toast.makeText(frmDay.this, R.string.worktime_start_first, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } else if (values[0] instanceof DayItem) {
                    DayItem dii = (DayItem)values[0];
                    switch (dii.getAction()){
                        case 1:
                            frmDay.this.showDefineRegistrationDialog(dii);
                            break;
                        case 2:
                            Intent TabbedAppInfo = new Intent(frmDay.this, frmAppointmentInfo.class);
                            TabbedAppInfo.putExtra("isAppointment", dii.IsAppointment());
                            TabbedAppInfo.putExtra("internalitem_id", dii.getInternalItemID());
                            TabbedAppInfo.putExtra("resourcetype", dii.getAppointmenttype_id());
                            TabbedAppInfo.putExtra("type_id", dii.getDayitemType());
                            // Opens on the Registration tab only when a real start time is
                            // recorded.
                            if(dii.getRecorded_start() != null && !dii.getRecorded_start().equals(DateTime.MinDate())){
                                TabbedAppInfo.putExtra("CurrentTab", "Registration");
                            }
                            TabbedAppInfo.putExtra("RegistrationAllowed", dii.IsRegistrationAllowed());
                            TabbedAppInfo.putExtra("date", currentDate);
                            TabbedAppInfo.putExtra("ClientName", dii.getRow1());
                            startActivityForResult(TabbedAppInfo, 6);
                            break;
                        case 601:
                            Intent frmSign = new Intent(frmDay.this, frmSignature.class);
                            frmSign.putExtra("internalItemID", dii.getInternalItemID());
                            startActivityForResult(frmSign, 4);
                            break;
                        case 501:
                            Intent frmNot = new Intent(frmDay.this, frmNotify.class);
                            frmNot.putExtra("internalItemID", dii.getInternalItemID());
                            startActivity(frmNot);
                            break;
                        case 2000:
                        case 2001:
                            Intent frmRemark = new Intent(frmDay.this, RegistrationRemarkPopup.class);
                            frmRemark.putExtra("internalItemId", dii.getInternalItemID());
                            frmRemark.putExtra("isRequired", true);
                            // The value is used as the request code: 8 for action 2001 and 7 for
                            // action 2000.
                            int resultCode = dii.getAction() == 2001 ? 8 : 7;
                            frmDay.this.startActivityForResult(frmRemark, resultCode);
                            break;
                    }
                } else if (values[0] instanceof OpenAppointmentException) {
                    OpenAppointmentException e = (OpenAppointmentException)values[0];
                    Toast.makeText(frmDay.this, String.format(getResources().getString(R.string.appointment_open_appointment), DateTime.FormatDateTimeShort(e.GetDate())), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected Integer doInBackground(java.lang.Integer... integers) {
                ActionButtonClicked(this, view);

                return 0;
            }

            @Override
            protected void onPostExecute(Integer res) {
                // Runs after every action, including early returns and caught exceptions, so the
                // list is reloaded and the click lock is released.
                frmDay.this.updateAppointments();

                isClickLocked = false;
            }
        }

        @Override
        public Filter getFilter() {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0;
        }

        /**
         * 0 gives resource id 0 (no image), 1 gives alt_adress, and any other value gives
         * alt_adress_new.
         */
        private int getHasAlternativeAddressImage(byte v) {
            if (v == 0) {
                return 0;
            } else if (v == 1) {
                return R.drawable.alt_adress;
            } else {
                return R.drawable.alt_adress_new;
            }
        }

        /**
         * Matches only rows currently attached to the ListView, comparing tags as strings. Returns
         * null for a non-numeric tag or a row scrolled out of view.
         */
        private View GetListChildByActionButtonTag(View actionView) {
            if (!(actionView.getTag() instanceof Number))
                return null;

            int vpos = frmDay.this.getListView().getChildCount();
            for (int i=0; i < vpos; i++) {
                View listView = frmDay.this.getListView().getChildAt(i);
                if (listView != null) {
                    View BtnActionView = frmDay.this.getListView().getChildAt(i).findViewById(R.id.ButtonAction);
                    if(BtnActionView != null && BtnActionView.getTag() != null) {
                        if(actionView.getTag().toString().equals(BtnActionView.getTag().toString())) {
                            return listView;
                        }
                    }
                }
            }
            return null;
        }

        private void ActionButtonClicked(ASyncActionTask task, View button) {
            Context ctx = getApplicationContext();

            try {
                // The button tag holds the row's position in dayitems.
                int position = (Integer)button.getTag();
                DayItem dii = dayitems.get(position);
                View vList = GetListChildByActionButtonTag(button);

                if (vList == null) {
                    task.publish(3);
                    return;
                }

                Date now = DateTime.CurrentDateTime();
                int DateDiff;
                if(DateTime.CurrentDate().equals(currentDate)) {
                    DateDiff = 0;
                } else {
                    DateDiff = DateTime.getDayDifference(currentDate, DateTime.CurrentDateTime());
                }

                // Shifts "now" onto the viewed day so recorded times keep today's time of day.
                // There is no shift when the viewed day is within three hours of now, e.g. at
                // 01:30 viewing yesterday, because now minus 3h still falls on yesterday.
                if (DateDiff != 0 && (currentDate.before(DateTime.getDate(now)) && !currentDate.equals(DateTime.getDate(DateTime.AddHours(now, -3))) || currentDate.after(DateTime.getDate(now)) && !currentDate.equals(DateTime.getDate(DateTime.AddHours(now, 3)))))
                    now = DateTime.AddDays(now, -DateDiff);

                // A pending notification comes first. This needs action type bit 1, no
                // notification yet, and no recorded start.
                if (showNotify && (dii.getActionType() & 1) == 1 && !dii.getHasNotified() && DateTime.IsNullOrMin(dii.getRecorded_start())) {
                    dii.setAction(501);
                    task.publish(dii);
                } else if (DateTime.IsNullOrMin(dii.getRecorded_start()) && dii.getDayitemType() == 1 && (ChartStatusAdapter.dayIsNotLocked(DateTime.getDate(currentDate), employeeContractID, 1, frmDay.this) && ChartStatusAdapter.dayIsNotLocked(DateTime.getDate(now), employeeContractID, 1, frmDay.this))) {
                    boolean isLocation = ResourceTypeAdapter.IsLocation(dii.getAppointmenttype_id());

                    //open appointments
                    if (AppointmentAdapter.openAppointmentCheck(ctx, dii.getInternalItemID(), employeeContractID, isLocation)) {
                        AppointmentException e = new OpenAppointmentException();
                        e.SetDate(AppointmentAdapter.GetOpenAppointment(ctx, dii.getInternalItemID(), employeeContractID));
                        throw e;
                    }
                    // In intramural mode the item is only recorded (status "G"). Otherwise it is
                    // started (status "IN").
                    if (IntramuralHelper.IsIntramuralEnabled()) {
                        AppointmentAdapter.recordAppointment(ctx, dii.getInternalItemID());
                        dii.setAppointmentstatustype_id(AppointmentStatusAdapter.getStatus(ctx, "G").getId());
                    } else {
                        int result = AppointmentAdapter.startAppointment(ctx, dii.getInternalItemID(), now, currentDate);
                        dii.setAppointmentstatustype_id(AppointmentStatusAdapter.getStatus(ctx, "IN").getId());
                        // Only result 1 triggers the kilometre prompt and the toast. The prompt is
                        // published before the toast.
                        if (result == 1) {
                            if (autoKM && ExpenseAdapter.getCurrentKM(frmDay.this, employeeContractID) == null) {
                                task.publish(1);
                            }

                            task.publish(2);
                        }
                    }
                } else if (DateTime.IsNullOrMin(dii.getRecorded_end()) && (ChartStatusAdapter.dayIsNotLocked(DateTime.getDate(now), employeeContractID, 1, frmDay.this) && ChartStatusAdapter.dayIsNotLocked(DateTime.getDate(dii.getRecorded_start()), employeeContractID, 1, frmDay.this)) && (dii.getDayitemType() == 1 && !DateTime.IsNullOrMin(dii.getRecorded_start()))) {
                    StopAppointment(dii);
                } else if (DateTime.IsNullOrMin(dii.getRecorded_end()) && (ChartStatusAdapter.dayIsNotLocked(DateTime.getDate(now), employeeContractID, 1, frmDay.this) && ChartStatusAdapter.dayIsNotLocked(DateTime.getDate(dii.getRecorded_start()), employeeContractID, 1, frmDay.this)) && ((dii.getDayitemType() == 6 && dii.getAppointmenttype_id() == -2))) {
                    if (!UndefinedRecordedAdapter.startUndefinedRecorded(frmDay.this, dii.getInternalItemID(), now))
                        return;
                } else if (DateTime.IsNullOrMin(dii.getRecorded_end()) && (ChartStatusAdapter.dayIsNotLocked(DateTime.getDate(now), employeeContractID, 1, frmDay.this) && ChartStatusAdapter.dayIsNotLocked(DateTime.getDate(dii.getRecorded_start()), employeeContractID, 1, frmDay.this)) && ((dii.getDayitemType() == 6 && dii.IsUndefined()) && !DateTime.IsNullOrMin(dii.getRecorded_start()))) {
                    //if undefined then check for endtime after starttime to prevent conflicts
                    if (dii.getRecorded_start().after(now)) {
                        now = DateTime.AddDay(now);
                    } else if (now.getTime() == dii.getRecorded_start().getTime()) {
                        now = DateTime.AddMinute(now);
                    }
                    if (UndefinedRecordedAdapter.stopUndefinedRecorded(frmDay.this, dii.getInternalItemID(), now)) {
                        dii.setAction(1);
                        task.publish(dii);
                    }
                } else if (mustSign && dii.getDayitemType() == 1 && !dii.isHasSigned()) {
                    if (!DateTime.IsNullOrMin(dii.getRecorded_end()) && !DateTime.IsNullOrMin(dii.getRecorded_start()) && ChartStatusAdapter.dayIsNotLocked(DateTime.getDate(dii.getRecorded_end()), employeeContractID, 1, frmDay.this) && ChartStatusAdapter.dayIsNotLocked(DateTime.getDate(dii.getRecorded_start()), employeeContractID, 1, frmDay.this)) {
                        dii.setAction(601);
                    } else {
                        dii.setAction(2);
                    }
                    task.publish(dii);
                } else {
                    dii.setAction(2);
                    task.publish(dii);
                }
            } catch (ExpiredWorkTimeException e) {
                task.publish(101);
            } catch (MissingWorkTimeException e) {
                task.publish(102);
            } catch (OpenAppointmentException e) {
                task.publish(e);
            } catch (AppointmentException e) {
            }
        }
    }

    private boolean showKM;
    private boolean showNotify;
    private boolean dayIsNotLocked;
    private int employeeContractID;
    private Date currentDate;
    private boolean autoKM;
    private boolean mustSign;
    /**
     * Static, so it is shared by all frmDay instances. Button tags index into it.
     */
    private static List<DayItem> dayitems;
}
