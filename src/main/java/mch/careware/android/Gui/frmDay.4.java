package mch.careware.android.Gui;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mch.careware.android.Adapter.AppointmentAdapter;
import mch.careware.android.Adapter.AppointmentException;
import mch.careware.android.Adapter.ConfigAdapter;
import mch.careware.android.Adapter.ExpenseAdapter;
import mch.careware.android.Adapter.ResourceTypeAdapter;
import mch.careware.android.Adapter.UndefinedRecordedAdapter;
import mch.careware.android.Adapter.UserRightAdapter;
import mch.careware.android.Adapter.WorkTimeAdapter;
import mch.careware.android.Classes.AppointmentResource;
import mch.careware.android.Classes.ChartStatusEditResult;
import mch.careware.android.Classes.DayItem;
import mch.careware.android.Control.RegistrationRemarkPopup;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Data.GenerateKMRegistrationManager;
import mch.careware.android.Global;
import mch.careware.android.Gui.Handlers.DetachableClickListener;
import mch.careware.android.ITaskListener;
import mch.careware.android.R;
import mch.careware.android.Task;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.RequiredRemarkHelper;
import mch.careware.android.Utils.StringUtils;

public final class frmDay extends ListActivity implements View.OnCreateContextMenuListener, Runnable
{
    private static List<DayItem> dayitems;
    public static boolean refreshOnReturn;

    private boolean acceptToaAllowed;
    private EfficientAppAdapter adap;
    private AlertDialog agendaRefreshAlertDialog;
    private boolean canDeleteClientAppointment;
    private Date currentDate;
    private int employeeContractID;
    private boolean fold_out;
    private boolean handinPerDayAllowed;
    String message;
    private boolean mustSign;
    private boolean offerToaAllowed;
    private boolean offerToaAllowedToEmployee;
    private boolean onModuleOpenRefresh;
    private ProgressDialog pd;
    private boolean planAppointmentAllowed;
    private int result_code;
    private int result_message;
    private AlertDialog revertGeneratedKMDialog;
    private boolean settingC01;
    private int settingC21;
    private boolean settingC63;
    private boolean showKM;
    private boolean showNotify;
    private int user_id;
    private int[] visiblePriorities;
    private int currentview = 1;
    private String alertMessage = "";

    private int current_action;
    private Handler handler;
    private int submit;
    private List<Date> chartDates;
    private int data_result;
    private MessageCountTracker messageCountTracker;
    private boolean autoKM;

    private AlertDialog dialogRemoveRegistration;
    private AlertDialog dialogDefineRegistration;
    private ProgressDialog processMomentDialog;
    private ProgressDialog revertingDialog;
    private ProgressDialog agendaRefreshProgressDialog;

    private boolean isMenuLocked;
    private boolean generateKMCostRegistrationsSupported;
    private GenerateKMRegistrationManager generateKMRegistrationManager = new GenerateKMRegistrationManager();

    /**
     * Every outcome ends in HandleRevertFinished. Null means success, and a cancel passes the
     * task's own exception.
     */
    private class RevertGeneratedKMResultHandler implements ITaskListener<Boolean>
    {
        public void Completed(Task<Boolean> task, Boolean taskResult)
        {
            HandleRevertFinished(null);
        }

        public void Faulted(Task<Boolean> task, Exception ex)
        {
            HandleRevertFinished(ex);
        }

        public void Canceled(Task<Boolean> task)
        {
            HandleRevertFinished(task.GetException());
        }
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case 3:
                // action handin...
                submit = 1;
                editChartStatusThreaded();
                break;

            case 4:
                // action submit-undo...
                submit = 0;
                editChartStatusThreaded();
                break;

            case 0:
                // action fold...
                fold_out = !fold_out;
                for (DayItem item2 : dayitems)
                {
                    item2.setCollapsed(!fold_out);
                }
                adap.notifyDataSetChanged();
                break;

            case 2:
                // action r...
                RefreshDayView();
                break;

            case 1:
                // action reg...
                Intent newIntentRecorde = new Intent(this, frmDayAdd.class);
                newIntentRecorde.putExtra("isReg", 1);
                newIntentRecorde.putExtra("current_date", currentDate);
                startActivity(newIntentRecorde);
                break;

            case 5:
                // action plan...
                Intent newIntentFigment = new Intent(this, frmDayAdd.class);
                newIntentFigment.putExtra("isReg", 0);
                newIntentFigment.putExtra("current_date", currentDate);
                // Only planning waits for a result, which comes back with request code 3.
                startActivityForResult(newIntentFigment, 3);
                break;

            case 6:
                // The menu is locked before the async validation starts, so a second tap cannot
                // start another one while it runs.
                if (TryLockAutGenKMOption())
                {
                    isMenuLocked = true;
                    ShowProcessMomentDialog();
                    generateKMRegistrationManager.ValidateCanGenerateAsync(employeeContractID, (Date) currentDate,
                            new ValidateCanGenerateHandler());
                }
                break;

            case 7:
                ShowConfirmRevertGeneratedKM();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void editChartStatusThreaded()
    {
      if (!checkLocalConflicts())
      {
        ShowProgress();
        // current_action and handler are assigned before start(), because run() reads both on the
        // new thread.
        Thread a_thread = new Thread(this);
        current_action = 12;
        this.handler = new DataHandler(new WeakReference<frmDay>(this), pd);
        a_thread.setName("ACTION_EDITCHART");
        a_thread.start();
      }

    }

    private void ShowConfirmRevertGeneratedKM()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.generatekm_popupheader_confirm_revert);
        builder.setMessage(R.string.generatekm_popup_confirm_revert);

        DetachableClickListener clickListener = DetachableClickListener.wrap("ShowConfirmRevertGeneratedKM",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        RevertGeneratedKM();
                    }
                });

        builder.setPositiveButton(R.string.yes, clickListener);
        // No means only closing the dialog; nothing is reverted.
        builder.setNegativeButton(R.string.no, null);
        revertGeneratedKMDialog = builder.create();
        revertGeneratedKMDialog.show();
        clickListener.clearOnDetach(revertGeneratedKMDialog);
    }

    private void RevertGeneratedKM()
    {
        ShowRevertingDialog();
        generateKMRegistrationManager.RevertGeneratedKMRegistrationsAsync(employeeContractID, (Date) currentDate,
                new RevertGeneratedKMResultHandler());
    }

    /**
     * Returns true when a local conflict was found and an alert was shown, so the chart status is
     * not sent. Only hand-in (submit 1) is checked; undo always passes.
     */
    private Boolean checkLocalConflicts()
    {
      Boolean result = true;
      if (submit == 1)
      {
        // multiday submit

        chartDates = new ArrayList<Date>();
        chartDates.add((Date) currentDate);

        if (UndefinedRecordedAdapter.hasUndefinedRegistration(this, employeeContractID, chartDates))
        {
          if (chartDates.size() > 1)
          {
            alertMessage = getString(R.string.empty_registration_submit_open_multiple);
          }
          else
          {
            alertMessage = getString(R.string.empty_registration_submit_open_single);
          }
          showAlert(getString(R.string.menu_handin));
          return result;
        }

        // Open KM registrations block hand-in only when C21 is 1.
        if (settingC21 == 1 && ExpenseAdapter.hasOpenKMRegistration(this, employeeContractID, chartDates))
        {
          if (chartDates.size() > 1)
          {
            alertMessage = getString(R.string.km_registration_submit_open_multiple);
          }
          else
          {
            alertMessage = getString(R.string.km_registration_submit_open_single);
          }
          showAlert(getString(R.string.menu_handin));
          return result;
        }
      }
      return false;
    }

    @Override
    public void onDestroy()
    {
        UnregisterWatchers();

        adap = null;
        dialogRemoveRegistration = null;
        dialogDefineRegistration = null;
        processMomentDialog = null;
        revertingDialog = null;
        agendaRefreshProgressDialog = null;
        agendaRefreshAlertDialog = null;
        revertGeneratedKMDialog = null;

        // The static list is shared by every instance of this screen and is cleared only after the
        // base destroy has run.
        super.onDestroy();

        dayitems = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        Global global = (Global) this.getApplicationContext();
        // Without an application employee the restored state cannot be used, so the screen closes
        // instead.
        if (global == null || global.getEmployee() == null)
        {
            LogUtils.LogWtf("onRestoreInstanceState global = NULL or employee = NULL");
            finish();
        }
        else
        {
            ReadSuppliedBundle(savedInstanceState);
        }
    }

    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        SaveSuppliedState(savedInstanceState);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        handleRegisterMessageCounter(true);

        // Both flags are cleared after the reload starts, so the next resume without a new request
        // only updates appointments.
        if (onModuleOpenRefresh || refreshOnReturn)
        {
            new InitializeTask(this).execute();

            onModuleOpenRefresh = false;
            refreshOnReturn = false;
        }
        else
        {
            // A failure to dismiss is ignored so the rest of the resume still runs.
            try
            {
                if (agendaRefreshProgressDialog != null)
                {
                    agendaRefreshProgressDialog.dismiss();
                }
            }
            catch (Exception ignored)
            {
            }

            updateAppointments();
        }

        RegisterWatchers();

        if (messageCountTracker != null)
        {
            messageCountTracker.getLocalCount((Global) getApplicationContext(), employeeContractID);
        }

        TextView breadCrumb = (TextView) findViewById(R.id.breadCrumb);
        breadCrumb.setText(getResources().getString(R.string.menu_bs_agenda_my) + " " +
                getResources().getString(R.string.breadcrumb_agenda) + ": " + DateTime.FormatPrint(currentDate));
        updateCalendarText(currentDate);

        super.onResume();
    }


    private void LoadConfigData()
    {
        ConfigAdapter adapter = new ConfigAdapter();

        showKM = !StringUtils.IsNullOrWhiteSpace(adapter.getConfigurationValue("A61"));
        autoKM = adapter.getConfigurationValueBoolean("A62");
        // Per-day hand-in is off only when C3, trimmed, is exactly "H".
        handinPerDayAllowed = !adapter.getConfigurationValue("C3").trim().equals("H");
        // Offering and accepting TOA each need both the user right and C73.
        offerToaAllowed = UserRightAdapter.hasUserRight(this, user_id, "20.2.1") && adapter.getConfigurationValueBoolean("C73");
        offerToaAllowedToEmployee = UserRightAdapter.hasUserRight(this, user_id, "20.2.1.1") && adapter.getConfigurationValueBoolean("C73");
        acceptToaAllowed = UserRightAdapter.hasUserRight(user_id, "20.2") && adapter.getConfigurationValueBoolean("C73");
        planAppointmentAllowed = UserRightAdapter.hasUserRight(user_id, "20.4");
        canDeleteClientAppointment = UserRightAdapter.hasUserRight(user_id, "20.6");
        showNotify = adapter.getConfigurationValueBoolean("C195");
        // Signing is required only when both C85 and C63 are set.
        mustSign = adapter.getConfigurationValueBoolean("C85") && adapter.getConfigurationValueBoolean("C63");
        generateKMCostRegistrationsSupported = IsGenerateKMCostRegistrationsSupported();
        settingC01 = adapter.getConfigurationValueBoolean("C1");
        settingC63 = adapter.getConfigurationValueBoolean("C63");
        settingC21 = adapter.getConfigurationValueInt("C21");
    }

    private void loadVisiblePriorities()
    {
        // The priorities are parsed once and then kept for the life of this instance.
        if (visiblePriorities != null)
        {
            return;
        }

        ConfigAdapter adapter = new ConfigAdapter();
        String configCargoUserAppointmentTypes = adapter.getConfigurationValue("A16");

        if (configCargoUserAppointmentTypes == null)
        {
            // Unset A16 falls back to a single visible priority, 1.
            configCargoUserAppointmentTypes = "1"; // default when not configured
        }
        String[] priorities = configCargoUserAppointmentTypes.split(",");
        int[] array = new int[priorities.length];
        for (int i = 0; i < priorities.length; i++)
        {
            try
            {
                // An entry that does not parse stays 0, so "1, 3,x" gives [1, 3, 0].
                array[i] = Integer.parseInt(priorities[i].trim());
            }
            catch (NumberFormatException e)
            {
            }
        }

        visiblePriorities = array;
    }

    private boolean IsGenerateKMCostRegistrationsSupported()
    {
        ConfigAdapter adapter = new ConfigAdapter();
        // Both settings must exist and both be true. If either is missing the result is false.
        boolean parametersExist = adapter.HasConfiguration("C108") && adapter.HasConfiguration("C105");
        if (parametersExist)
        {
            boolean result = adapter.getConfigurationValueBoolean("C105") & adapter.getConfigurationValueBoolean("C108");
            return result;
        }

        return parametersExist;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // The tab selection is set again from currentview: 1 is planned and 2 is recorded.
        findViewById(R.id.ButtonPlanned).setSelected(currentview == 1);
        findViewById(R.id.ButtonRecorded).setSelected(currentview == 2);
        updateCalendarText(currentDate);

        super.onConfigurationChanged(newConfig);
        LocaleUtils.updateLocale(this);
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wraps the base context so resources resolve in the app's chosen locale.
        super.attachBaseContext(LocaleUtils.updateLocale(newBase));
    }

    public String[] getProducts(DayItem item)
    {
        if (item.IsAppointment())
        {
            return AppointmentAdapter.getAppointmentProducts(getApplicationContext(), item.getInternalItemID());
        }
        return null;
    }

    public String formatProductsText(String[] items, boolean truncate)
    {
        // Non-appointments give null from getProducts, and that null is passed through.
        if (items == null) return null;
        StringBuilder result = new StringBuilder();
        int maxIndex = truncate ? 4 : items.length;
        // When truncating, maxIndex is 4, so at most four items are written and the fifth slot
        // becomes "...". Without truncation maxIndex equals the length, so every item is written
        // with " | " between them.
        for (int i = 0; i < items.length && i <= maxIndex; i++)
        {
            // The 18-character budget counts the text built so far plus the next item, not the
            // separator added after it. For example, ["Wash","Dress","Feed"] gives
            // "Wash|Dress|Feed": 4+5=9 and 10+4=14 both stay within 18.
            if (truncate && result.length() + items[i].length() > 18)
            {
                result.append("...");
                break;
            }

            // No separator goes before the "..." written at maxIndex.
            if (i != 0 && i < maxIndex)
            {
                result.append(truncate ? "|" : " | ");
            }
            if (i == maxIndex)
            {
                result.append("...");
            }
            else
            {
                result.append(items[i]);
            }
        }

        return result.toString();
    }

    @Override
    protected void onPause()
    {
        UnregisterWatchers();
        handleRegisterMessageCounter(false);
      if (agendaRefreshProgressDialog != null) agendaRefreshProgressDialog.dismiss();
      super.onPause();
    }

    @Override
    protected void onStop()
    {
        UnregisterWatchers();
        super.onStop();
    }

    @Override
    public void run()
    {

      // Runs on the worker thread. Progress and result reach the UI only through handler messages:
      // 1, then 11 for hand-in or 13 for undo, then 0 once data_result is set.
      if (current_action == 12)
      {
          handler.sendEmptyMessage(1);
          if (submit == 1)
              handler.sendEmptyMessage(11);
          else
              handler.sendEmptyMessage(13);
          // data_result is 1 when the server returned at least one result and 2 otherwise.
          data_result = (editChartStatus() ? 1 : 2);

          message = "ACTION_DONE";
          handler.sendEmptyMessage(0);
      }

    }

    private Boolean editChartStatus()
    {
        List<ChartStatusEditResult> result;

        chartDates = new ArrayList<Date>();
        chartDates.add((Date) currentDate);

        result = CommunicationFactory.getOnOffLineInstance((Global) getApplicationContext())
                .EditChartStatus(employeeContractID, chartDates, 1, submit);

        // Only the last result in the list sets code and message. Both are -1 when the result is
        // null or empty.
        if (result != null && result.size() > 0)
        {
            result_code = result.get(result.size() - 1).getCode();
            result_message = result.get(result.size() - 1).getMessage();
            return true;
        }
        else
        {
            result_code = -1;
            result_message = -1;
            return false;
        }

    }

    private void showMessage(final String message)
    {
        // Posts to the UI thread, so this can be called from the worker thread.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                Toast.makeText(frmDay.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showAlert(String title)
    {
        AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
        alertBox.setMessage(alertMessage);
        // A blank title leaves the alert without a heading.
        if (!StringUtils.IsNullOrWhiteSpace(title))
        {
            alertBox.setTitle(title);
        }

        alertBox.setNeutralButton(R.string.ok, null);
        alertBox.show();
    }

    private void showErrorMessage(int code)
    {
        // Codes not listed here show no alert.
        switch (code)
        {
            case 1:
                alertMessage = getResources().getString(R.string.result_error_empty_day);
                showAlert(getString(R.string.menu_handin));
                break;

            case 6: //empty period
                alertMessage = getResources().getString(R.string.result_error_empty_period);
                showAlert(getString(R.string.menu_handin));
                break;

            case 2:
                if (chartDates.size() > 1)
                {
                    alertMessage = getResources().getString(R.string.result_error_toa_multiple);
                }
                else
                {
                    alertMessage = getResources().getString(R.string.result_error_toa_single);
                }
                showAlert(getString(R.string.menu_handin));
                break;

            case 3:
                if (chartDates.size() > 1)
                {
                    alertMessage = getResources().getString(R.string.result_error_overlap_time_multiple);
                }
                else
                {
                    alertMessage = getResources().getString(R.string.result_error_overlap_time_single);
                }
                showAlert(getString(R.string.menu_handin));
                break;

            case 4:
                if (chartDates.size() > 1)
                {
                    alertMessage = getResources().getString(R.string.result_error_overlap_cost_multiple);
                }
                else
                {
                    alertMessage = getResources().getString(R.string.result_error_overlap_cost_single);
                }
                showAlert(getString(R.string.menu_handin));
                break;

            case 5:
                if (chartDates.size() > 1)
                {
                    alertMessage = getResources().getString(R.string.result_error_in_multiple);
                }
                else
                {
                    alertMessage = getResources().getString(R.string.result_error_in_single);
                }
                showAlert(getString(R.string.menu_handin));
                break;

            case 500:
                if (chartDates.size() > 1)
                {
                    alertMessage = getResources().getString(R.string.result_error_unsup_multiple);
                }
                else
                {
                    alertMessage = getResources().getString(R.string.result_error_unsup_single);
                }
                // Only this code takes its title from the action, so undo shows the recover title.
                showAlert(getString(submit == 1 ? R.string.menu_handin : R.string.menu_recover));
                break;

            case 10:
            case 11:
                alertMessage = getResources().getString(R.string.result_error_insert_submitted);
                showAlert(getString(R.string.menu_handin));
                break;

            case 12:
            case 13:
                alertMessage = getResources().getString(R.string.result_error_insert_empty);
                showAlert(getString(R.string.menu_handin));
                break;
        }
    }

    private void StopAppointment(DayItem item)
    {
        DateTime tinyCarewareTime = DateTime.CurrentDateTime();
        int correction = 0;
        if (!DateTime.CurrentDate().equals(currentDate))
        {
            correction = DateTime.getDayDifference(currentDate, DateTime.CurrentDateTime());
        }
        // Shift the stop time onto the shown day unless it lies within 3 hours of it
        if (correction != 0 && (currentDate.before(DateTime.getDate(tinyCarewareTime)) &&
                !currentDate.equals(DateTime.getDate(DateTime.AddHours(tinyCarewareTime, -3))) ||
                (currentDate.after(DateTime.getDate(tinyCarewareTime)) &&
                        !currentDate.equals(DateTime.getDate(DateTime.AddHours(tinyCarewareTime, 3))))))
        {
            tinyCarewareTime = DateTime.AddDays(tinyCarewareTime, -correction);
        }
        // In case the start of the registration lies after the (possibly corrected) stop time.
        if (item.getRecorded_start().after(tinyCarewareTime))
        {
            tinyCarewareTime = DateTime.AddDay(tinyCarewareTime);
        }
        else if (tinyCarewareTime.getTime() == item.getRecorded_start().getTime())
        {
            // This can happen if the start time is equal to the current time. For example if the start time is 7:00 and the current time is also 7:00, the stop time would also be 7:00.
            tinyCarewareTime = DateTime.AddMinute(tinyCarewareTime);
        }

        // The open work time is read before stopping and again after. Asking for KM only when the
        // first exists and the second is gone means the stop closed the work time.
        DayItem workTimeItemBegin = WorkTimeAdapter.getOpenWorkTimeItem(this, employeeContractID, tinyCarewareTime);

        try
        {
            if (AppointmentAdapter.stopAppointment(this, item, tinyCarewareTime, tinyCarewareTime))
            {
                DayItem workTimeItemEnd = WorkTimeAdapter.getOpenWorkTimeItem(this, employeeContractID, tinyCarewareTime);
                boolean remarkRequired = DetermineStartRemark(item);
                boolean kmRequired = workTimeItemEnd == null && workTimeItemBegin != null && autoKM && ExpenseAdapter.getCurrentKM(this, employeeContractID) != null;
                // Encodes the follow-up: 1 means KM only, 2000 means remark only, 2001 means both.
                // When a remark is needed, both-needed opens the remark popup with request code 8
                // and remark-only with 7.
                int kmResult = kmRequired ? 1 : 0;

                if (remarkRequired)
                    kmResult += 2000;
                if (kmResult > 0)
                {
                    if (kmResult == 1)
                        showKM();
                    else
                    {
                        Intent intent = new Intent(this, RegistrationRemarkPopup.class);
                        intent.putExtra("internalItemId", item.getInternalItemID());
                        intent.putExtra("isRequired", true);

                        startActivityForResult(intent, kmResult == 2001 ? 8 : 7);
                    }
                }
            }
        }
        catch (AppointmentException e)
        {
            e.printStackTrace();
        }
    }

    private boolean DetermineStartRemark(DayItem item)
    {
        // Check rights
        // Check is clientAppointment, check if appointment is client
        if (!RequiredRemarkHelper.IsRemarkRequired() || !item.IsAppointment() || !ResourceTypeAdapter.IsClient(item.getAppointmenttype_id()))
        {
            return false;
        }

        for (AppointmentResource appointmentResource : AppointmentAdapter.getAppointment(getApplicationContext(),
                item.getInternalItemID()).getAppointmentResources())
        {
            // Any resource with a recorded entry but a blank remark makes the remark required.
            if (appointmentResource.getRecorded() != null && StringUtils.IsNullOrWhiteSpace(appointmentResource.getRecorded().getRecorded_remark()))
            {
                return true;
            }
        }

        return false;
    }

    private void ShowRevertingDialog()
    {
        ShowProgressDialog(revertingDialog);
    }

    private void ShowProcessMomentDialog()
    {
        ShowProgressDialog(processMomentDialog);
    }
}
