package mch.careware.android.Gui;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.View;
import java.lang.ref.WeakReference;

import mch.careware.android.Adapter.AppointmentAdapter;
import mch.careware.android.Classes.Appointment;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Global;
import mch.careware.android.Gui.Handlers.DetachableClickListener;
import mch.careware.android.R;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.WCF.CommunicationOfflineException;

/**
 * Day list screen. Its background tasks are static nested classes that reach it only through a
 * WeakReference.
 */
public final class frmDay extends ListActivity implements View.OnCreateContextMenuListener, Runnable {
    private long internalItemId;
    private int resultStatus;
    /**
     * Deletes one appointment on the server in the background. The class is static and holds the
     * activity only through a WeakReference so a running task does not keep the activity alive;
     * each callback re-reads the reference and stops when the activity is gone or finishing.
     */
    private static class AsyncDeleteAppointmentTask extends AsyncTask<Integer, Integer, Integer> {
        long internalItemId;
        int employeeContractId;
        ProgressDialog dialog;
        WeakReference<frmDay> activityReference;
        String resultCode;

        AsyncDeleteAppointmentTask(frmDay activity, long internalItemId, int employeeContractId) {
            this.internalItemId = internalItemId;
            this.employeeContractId = employeeContractId;
            activityReference = new WeakReference<frmDay>(activity);
        }

        @Override protected void onPreExecute() {
            frmDay activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;
            Resources res = activity.getResources();
            dialog = ProgressDialog.show(activity, res.getString(R.string.process_moment), res.getString(R.string.planappointment_delete_executing));
        }

        @Override protected Integer doInBackground(Integer... arg0) {
            frmDay activity = activityReference.get();
            // When the activity is gone or finishing no server call is made and the result fields
            // keep their defaults; onPostExecute then returns without showing anything.
            if (activity == null || activity.isFinishing()) return 0;
            try {
                Appointment appointment = AppointmentAdapter.getAppointment(activity, internalItemId);
                // An appointment that cannot be found locally is reported as "NOT_OK" without
                // contacting the server, which takes the error path in onPostExecute.
                if (appointment != null) {
                    Global global = (Global) activity.getApplicationContext();
                    resultCode = CommunicationFactory.getOnOffLineInstance(global).DeleteAppointment(employeeContractId, appointment.getAppointment_id());
                } else
                    resultCode = "NOT_OK";
            } catch (CommunicationOfflineException ex) {
                activity.showMessage(activity.getString(R.string.wcf_offline));
            }
            return 0;
        }

        /**
         * The progress dialog is dismissed before the activity check so it closes even when the
         * activity is finishing; dialog is still null when onPreExecute returned early.
         */
        @Override protected void onPostExecute(Integer result) {
            if (dialog != null)
                dialog.dismiss();
            frmDay activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;
            // Only the exact code "OK" counts as success; null (offline or early return) and every
            // other code lead to the error dialog.
            if ((resultCode != null) && resultCode.equals("OK"))
                activity.showMessage(activity.getString(R.string.planappointment_delete_completed));
            else {
                AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
                dlg.setTitle(activity.getString(R.string.error));
                dlg.setMessage(activity.getString(R.string.planappointment_delete_error));
                DetachableClickListener listener = DetachableClickListener.wrap("AsyncDeleteAppointmentTask", new DialogInterface.OnClickListener() {
                    // The OK button only closes the dialog.
                    @Override public void onClick(DialogInterface dialogInterface, int i) {}
                });
                dlg.setPositiveButton(activity.getString(R.string.ok), listener);
                listener.clearOnDetach(dlg.show());
            }
            // The day view is refreshed after both success and failure.
            activity.RefreshDayView();
        }

        /**
         * Drops the dialog and activity references, then lets the superclass finish finalization.
         */
        @Override protected void finalize() throws Throwable {
            dialog = null;
            activityReference = null;
            super.finalize();
        }
    }

    /**
     * Offers the appointment to the planner; the message sent is the two toa_offer resource
     * strings joined by one space.
     */
    private static class ASyncOfferToPlannerTask extends AsyncTask<Integer, Integer, Integer> {
        long internalItemId;
        int employeeContractId;
        int resultStatus;
        ProgressDialog dialog;
        WeakReference<frmDay> activityReference;

        ASyncOfferToPlannerTask(frmDay activity, long internalItemId, int employeeContractId) {
            activityReference = new WeakReference<frmDay>(activity);
            this.internalItemId = internalItemId;
            this.employeeContractId = employeeContractId;
        }

        @Override protected void onPreExecute() {
            frmDay activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;
            Resources res = activity.getResources();
            // process_moment serves as both title and message of this progress dialog.
            dialog = ProgressDialog.show(activity, res.getString(R.string.process_moment), res.getString(R.string.process_moment));
        }

        @Override protected Integer doInBackground(Integer... arg0) {
            frmDay activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return 0;
            String message = activity.getString(R.string.toa_offer_message_to_system) + " " + activity.getString(R.string.toa_offer_message_to_system_planner);
            try {
                Global global = (Global) activity.getApplicationContext();
                resultStatus = CommunicationFactory.getOnOffLineInstance(global).SetAppointmentToa(employeeContractId,
                        Integer.toString(AppointmentAdapter.getAppointment(activity, internalItemId).getAppointment_id()), null, 0, message, "");
            } catch (CommunicationOfflineException ex) {
                // Setting 0 sends onPostExecute into the error branch, so the offline message is
                // followed by the offer error dialog.
                resultStatus = 0;
                activity.showMessage(activity.getString(R.string.wcf_offline));
            }
            // onPostExecute decides on the resultStatus field, which is set on this worker thread.
            return resultStatus;
        }

        @Override protected void onPostExecute(Integer result) {
            if (dialog != null)
                dialog.dismiss();
            frmDay activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;
            // 1 is success and 0 an error; on an error the method returns before RefreshDayView,
            // so the list is not refreshed, while any other value refreshes it without a message.
            if (resultStatus == 1)
                activity.showMessage(activity.getString(R.string.toa_offer_succes_planner));
            else if (resultStatus == 0) {
                AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
                dlg.setTitle(activity.getString(R.string.error));
                dlg.setMessage(activity.getString(R.string.toa_offer_error));
                dlg.setPositiveButton(activity.getString(R.string.ok), null);
                dlg.show();
                return;
            }
            activity.RefreshDayView();
        }

        @Override protected void finalize() throws Throwable {
            activityReference = null;
            dialog = null;
            super.finalize();
        }
    }

    /**
     * Accepts the offered appointment for the given employee contract and reports the failed step
     * by name when the server returns a nonzero status.
     */
    private static class ASyncAcceptTOATask extends AsyncTask<Integer, Integer, Integer> {
        /**
         * Status codes from SetAppointmentToaAccept: 0 means the accept went through, 1 to 15 name
         * the step that failed.
         */
        private final static int OK = 0;
        private final static int SANITY_CHECK1_FAILED = 1;
        private final static int NEXT_PLANBORDVIEW_FAILED = 2;
        private final static int NEXT_PLANBORDVIEW_DURATION_FAILED = 3;
        private final static int VIEWCOLUMN_CREATION_FAILED = 4;
        private final static int TOA_CHECK_FAILED = 5;
        private final static int INSERT_APPOINTMENT_FAILED = 6;
        private final static int INSERT_OPN_FAILED = 7;
        private final static int RESOURCE_COPY_FAILED = 8;
        private final static int RESOURCE_CONTRACT_FAILED = 9;
        private final static int APPOINTMENT_ACTIVITY_FAILED = 10;
        private final static int APPOINTMENT_MESSAGE_FAILED = 11;
        private final static int VIEWCOLUMN_ATTACH_FAILED = 12;
        private final static int TOA_DELETE_FAILED = 13;
        private final static int OVG_INSERT_FAILED = 14;
        private final static int ERROR_DELETE = 15;
        long internalItemId;
        int employeeContractId;
        ProgressDialog dialog;
        int resultStatus;
        WeakReference<frmDay> activityReference;

        ASyncAcceptTOATask(frmDay activity, long internalItemId, int employeeContractId) {
            this.internalItemId = internalItemId;
            this.employeeContractId = employeeContractId;
            activityReference = new WeakReference<frmDay>(activity);
        }

        @Override protected void onPreExecute() {
            frmDay activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;
            Resources res = activity.getResources();
            dialog = ProgressDialog.show(activity, res.getString(R.string.process_moment), res.getString(R.string.toa_accept_wait));
        }

        @Override protected Integer doInBackground(Integer... arg0) {
            frmDay activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return 0;
            try {
                Appointment appointment = AppointmentAdapter.getAppointment(activity, internalItemId);
                Global global = (Global) activity.getApplicationContext();
                StringBuilder employee = new StringBuilder();
                // Builds "<number> - <title>, <first name>:\r<date> - <appointment title> -
                // (<start> - <end>)"; the initials take the place of the first name when it is
                // null or whitespace.
                employee.append(global.getEmployee().getNumber()).append(" - ").append(global.getEmployee().getTitle()).append(", ");
                employee.append(!StringUtils.IsNullOrWhiteSpace(global.getEmployee().getFirstName())?global.getEmployee().getFirstName():global.getEmployee().getInitials()).append(":\r");
                employee.append(DateTime.FormatPrintValid(appointment.getAppointment_start())).append(" - ");
                employee.append(appointment.getTitle()).append(" - (");
                employee.append(DateTime.FormatTime(appointment.getAppointment_start())).append(" - ").append(DateTime.FormatTime(appointment.getAppointment_end()));
                employee.append(")");
                String employeeMessage = activity.getString(R.string.toa_accept_succes_employee) + " " + employee.toString();
                String opnMessage = activity.getString(R.string.toa_accept_succes_planner);
                // Sends a message for the employee, built from the employee and appointment
                // details, and a fixed one for the planner.
                resultStatus = CommunicationFactory.getOnOffLineInstance((Global) activity.getApplicationContext())
                        .SetAppointmentToaAccept(employeeContractId, appointment.getAppointment_id(), DateTime.getDate(appointment.getAppointment_start()), employeeMessage, opnMessage);
            } catch (CommunicationOfflineException ex) {
                activity.showMessage(activity.getString(R.string.wcf_offline));
            }
            return 0;
        }

        @Override protected void onPostExecute(Integer result) {
            if (dialog != null)
                dialog.dismiss();
            frmDay activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;
            if (resultStatus == OK)
                activity.showMessage(activity.getString(R.string.toa_accept_succes));
            else {
                AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
                dlg.setTitle(activity.getString(R.string.error));
                String message = activity.getString(R.string.toa_accept_error) + " ";
                // The switch appends the name of the matching constant to the localized error
                // text, so status 6 shows "<toa_accept_error> INSERT_APPOINTMENT_FAILED"; a code
                // outside 1 to 15 leaves only that text and a trailing space.
                switch (resultStatus) {
                    case SANITY_CHECK1_FAILED: message += "SANITY_CHECK1_FAILED"; break;
                    case NEXT_PLANBORDVIEW_FAILED: message += "NEXT_PLANBORDVIEW_FAILED"; break;
                    case NEXT_PLANBORDVIEW_DURATION_FAILED: message += "NEXT_PLANBORDVIEW_DURATION_FAILED"; break;
                    case VIEWCOLUMN_CREATION_FAILED: message += "VIEWCOLUMN_CREATION_FAILED"; break;
                    case TOA_CHECK_FAILED: message += "TOA_CHECK_FAILED"; break;
                    case INSERT_APPOINTMENT_FAILED: message += "INSERT_APPOINTMENT_FAILED"; break;
                    case INSERT_OPN_FAILED: message += "INSERT_OPN_FAILED"; break;
                    case RESOURCE_COPY_FAILED: message += "RESOURCE_COPY_FAILED"; break;
                    case RESOURCE_CONTRACT_FAILED: message += "RESOURCE_CONTRACT_FAILED"; break;
                    case APPOINTMENT_ACTIVITY_FAILED: message += "APPOINTMENT_ACTIVITY_FAILED"; break;
                    case APPOINTMENT_MESSAGE_FAILED: message += "APPOINTMENT_MESSAGE_FAILED"; break;
                    case VIEWCOLUMN_ATTACH_FAILED: message += "VIEWCOLUMN_ATTACH_FAILED"; break;
                    case TOA_DELETE_FAILED: message += "TOA_DELETE_FAILED"; break;
                    case OVG_INSERT_FAILED: message += "OVG_INSERT_FAILED"; break;
                    case ERROR_DELETE: message += "ERROR_DELETE"; break;
                }
                dlg.setMessage(message);
                DetachableClickListener listener = DetachableClickListener.wrap("ASyncAcceptTOATask", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int i) {}
                });
                dlg.setPositiveButton(activity.getString(R.string.ok), listener);
                listener.clearOnDetach(dlg.show());
            }
            activity.RefreshDayView();
        }

        @Override protected void finalize() throws Throwable {
            activityReference = null;
            dialog = null;
            super.finalize();
        }

    }

    /**
     * Cancels the offer for the appointment; it follows the same weak-reference and early-return
     * pattern as the other tasks.
     */
    private static class ASyncCancelTOATask extends AsyncTask<Integer, Integer, Integer>
    {
        long internalItemId;
        int employeeContractId;
        ProgressDialog dialog;
        private int resultStatus;
        WeakReference<frmDay> activityReference;

        ASyncCancelTOATask(frmDay activity, long internalItemId, int employeeContractId) {
            this.internalItemId = internalItemId;
            this.employeeContractId = employeeContractId;
            activityReference = new WeakReference<frmDay>(activity);
        }

        @Override protected void onPreExecute() {
            frmDay activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;
            Resources res = activity.getResources();
            dialog = ProgressDialog.show(activity, res.getString(R.string.process_moment), res.getString(R.string.toa_cancel_wait));
        }

        @Override protected Integer doInBackground(Integer... arg0) {
            frmDay activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return 0;
            try {
                Appointment appointment = AppointmentAdapter.getAppointment(activity, internalItemId);
                resultStatus = CommunicationFactory.getOnOffLineInstance((Global) activity.getApplicationContext())
                        .SetAppointmentToaCancel(employeeContractId, appointment.getAppointment_id());
            } catch (CommunicationOfflineException ex) {
                activity.showMessage(activity.getString(R.string.wcf_offline));
            }
            // The returned value is not what onPostExecute checks; it reads resultStatus instead.
            return 1;
        }

        @Override protected void onPostExecute(Integer result) {
            if (dialog != null)
                dialog.dismiss();
            frmDay activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;
            // 1 shows success and 0 the error dialog. resultStatus stays 0 when the call is
            // offline, so the offline message is followed by the cancel error dialog; any other
            // value only refreshes the list.
            if (resultStatus == 1)
                activity.showMessage(activity.getString(R.string.toa_cancel_succes));
            else if (resultStatus == 0) {
                AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
                dlg.setTitle(activity.getString(R.string.error));
                dlg.setMessage(activity.getString(R.string.toa_cancel_error));
                DetachableClickListener listener = DetachableClickListener.wrap("ASyncCancelTOATask", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int i) {}
                });
                dlg.setPositiveButton(activity.getString(R.string.ok), listener);
                listener.clearOnDetach(dlg.show());
            }
            activity.RefreshDayView();
        }

        @Override protected void finalize() throws Throwable {
            activityReference = null;
            dialog = null;
            super.finalize();
        }
    }

    /**
     * Rejects the offered appointment, sending a formatted message for the employee and a fixed
     * one from toa_accept_reject_message_opn.
     */
    private static class ASyncRejectTOATask extends AsyncTask<Integer, Integer, Integer>
    {
        long internalItemId;
        int employeeContractId;
        ProgressDialog dialog;
        int resultStatus;
        WeakReference<frmDay> activityReference;

        ASyncRejectTOATask(frmDay activity, long internalItemId, int employeeContractId) {
            this.internalItemId = internalItemId;
            this.employeeContractId = employeeContractId;
            activityReference = new WeakReference<frmDay>(activity);
        }

        @Override protected void onPreExecute() {
            frmDay activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;
            Resources res = activity.getResources();
            dialog = ProgressDialog.show(activity, res.getString(R.string.process_moment), res.getString(R.string.toa_reject_wait));
        }

        @Override protected Integer doInBackground(Integer... arg0) {
            frmDay activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return 0;
            try {
                Appointment appointment = AppointmentAdapter.getAppointment(activity, internalItemId);
                String date = DateTime.FormatPrintValid(appointment.getAppointment_start());
                String title = appointment.getTitle();
                String startTime = DateTime.FormatTime(appointment.getAppointment_start());
                String endTime = DateTime.FormatTime(appointment.getAppointment_end());
                // The resource string is used as a format pattern, and its placeholder receives
                // "\r<date> - <title> - (<start> - <end>)", the same appointment summary the
                // accept task builds.
                String employeeMessage = String.format(activity.getString(R.string.toa_accept_reject_message), "\r" + date + " - " + title + " - (" + startTime + " - " + endTime + ")");
                String opnMessage = activity.getString(R.string.toa_accept_reject_message_opn);
                resultStatus = CommunicationFactory.getOnOffLineInstance((Global) activity.getApplicationContext())
                        .SetAppointmentToaReject(employeeContractId, appointment.getAppointment_id(), employeeMessage, opnMessage);
            } catch (CommunicationOfflineException ex) {
                activity.showMessage(activity.getString(R.string.wcf_offline));
            }
            return 1;
        }

        @Override protected void onPostExecute(Integer result) {
            if (dialog != null)
                dialog.dismiss();
            frmDay activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;
            // 1 shows success and 0 the error dialog, which also follows the offline message
            // because resultStatus keeps its default 0; other values only refresh the list.
            if (resultStatus == 1)
                activity.showMessage(activity.getString(R.string.toa_reject_succes));
            else if (resultStatus == 0) {
                AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
                dlg.setTitle(activity.getString(R.string.error));
                dlg.setMessage(activity.getString(R.string.toa_reject_error));
                DetachableClickListener listener = DetachableClickListener.wrap("ASyncRejectTOATask", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int i) {}
                });
                dlg.setPositiveButton(activity.getString(R.string.ok), listener);
                listener.clearOnDetach(dlg.show());
            }
            activity.RefreshDayView();
        }

        @Override protected void finalize() throws Throwable {
            activityReference = null;
            dialog = null;
            super.finalize();
        }
    }
}
