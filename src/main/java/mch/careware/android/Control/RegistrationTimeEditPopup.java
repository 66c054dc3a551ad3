/*
 * Shows a popup for editing the start and end time of a registration, then returns both times to
 * the caller. The times and options arrive as intent extras, and a missing start closes the popup
 * at once. The hour and minute pickers edit whichever time has focus. The Start and End buttons
 * switch that focus, and setTimes loads the focused time into the pickers. When date editing is
 * allowed, a DatePickerDialog moves both times to another day within the start's week. Save and
 * Cancel both put the current times in the result intent.
 */
package mch.careware.android.Control;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import mch.careware.android.R;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.Date.PeriodUtils;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.SavedInstanceHelper;

public class RegistrationTimeEditPopup extends Activity
        implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
    /**
     * Intent extra keys; KEY_RECSTART and KEY_RECEND are also the keys of the result intent built
     * by PopupResult.
     */
    public final static String KEY_RECSTART = "rec_start";
    public final static String KEY_RECEND = "rec_end";
    public final static String KEY_FOCUSSTART = "focusOnStart";
    public final static String KEY_RESOURCECOUNT = "resources";
    public final static String KEY_PLANEND = "planned_end";
    public final static String KEY_INTID = "internal_id";
    public final static String KEY_RECID = "rec_id";
    public final static String KEY_ISAPP = "isApp";
    public final static String KEY_ALLOWDATE = "allowEditDate";
    private Date startTime;
    private Date endTime;
    private Date plannedEndTime;
    /**
     * Decides which time the pickers edit: true means startTime, false means endTime.
     */
    private Boolean focusOnStart = true;
    /**
     * Comes from the "plusone" extra; while true, the first tap on End replaces endTime with a
     * value derived from startTime and resourceCount, and then this is cleared so it happens once.
     */
    private Boolean add1Min = false;
    private Boolean emptyEnd = false;
    /**
     * Passed to DateTime.AddMinutes with startTime whenever an end time has to be defaulted.
     */
    private int resourceCount = 1;
    private Boolean isApp = false;
    private boolean allowEditDate;
    private Button dateButton;
    /**
     * Bounds of the start date's week; they are set only when allowEditDate is true and are
     * checked in onDateSet.
     */
    private Date minDate;
    private Date maxDate;

    // date and time
    private int mYear;
    /**
     * Calendar-style fields, so mMonth is zero-based (January is 0).
     */
    private int mMonth;
    private int mDay;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // If the helper reports that the app was killed, setup stops here and no view is built.
        if (SavedInstanceHelper.AppWasKilled(this, savedInstanceState)) return;

        AppSwitchProtectionUtils.Protect(this);

        Bundle data = this.getIntent().getExtras();
        add1Min = data.getBoolean("plusone", false);
        isApp = data.getBoolean(KEY_ISAPP, false);;
        resourceCount = data.getInt(KEY_RESOURCECOUNT, 1);
        // allowEditDate stays false unless the extra is present.
        if(data.containsKey(KEY_ALLOWDATE))
            allowEditDate = data.getBoolean(KEY_ALLOWDATE);
        // A start time is required; without one the popup finishes before any view is created.
        startTime = (Date) data.getSerializable(KEY_RECSTART);
        if (startTime == null) {
            finish();
            return;
        }
        focusOnStart = data.getBoolean(KEY_FOCUSSTART, true);
        // An explicit "emptyEnd" extra wins; otherwise emptyEnd is true exactly when no end extra
        // was sent.
        emptyEnd = data.getBoolean("emptyEnd", data.getSerializable(KEY_RECEND) == null);
        endTime = (Date) data.getSerializable(KEY_RECEND);
        if (endTime == null)
            endTime = null;

        if(data.containsKey(KEY_PLANEND)) {
            plannedEndTime = (Date) data.getSerializable(KEY_PLANEND);
            if (plannedEndTime == null)
                plannedEndTime = null;
        }

        // With no end given and add1Min set, the end is prefilled from start and resourceCount
        // before the buttons are labelled.
        if (emptyEnd && add1Min) {
            endTime = DateTime.AddMinutes(startTime, resourceCount);
        }
        // createView must run before SetMinMaxDatesWhenNeeded, because setDate needs the
        // dateButton that createView finds.
        createView();

        SetMinMaxDatesWhenNeeded();
    }

    /**
     * Builds the layout and wires every listener from the current field values, so it can be rerun
     * after a configuration change without losing edits.
     */
    private void createView() {
        setContentView(R.layout.registrationtimeedit);
        Button btnSave = (Button) findViewById(R.id.buttonSave);
        btnSave.setOnClickListener(this);
        Button btnCancel = (Button) findViewById(R.id.buttonCancel);
        btnCancel.setOnClickListener(this);

        Button btnStart = (Button) findViewById(R.id.buttonStart);
        // A start equal to DateTime.MinDate() is shown as "--:--" instead of a time.
        btnStart.setText(startTime.equals(DateTime.MinDate())?"--:--":DateTime.FormatTime(startTime));
        btnStart.setOnClickListener(this);
        Button btnEnd = (Button) findViewById(R.id.buttonEnd);
        btnEnd.setText(((endTime==null)||(endTime.equals(DateTime.MinDate())))?"--:--":DateTime.FormatTime(endTime));
        btnEnd.setOnClickListener(this);

        NumberPicker hoursPicker = (NumberPicker)findViewById(R.id.pickerHours);
        hoursPicker.setRange(0,23);
        // Sets the picker's current hour into the focused time, keeping its date and minutes, and
        // relabels that time's button.
        hoursPicker.setOnChangeListener(new NumberPicker.OnChangedListener() {
            @Override
            public void onChanged(NumberPicker picker, int oldVal, int newVal) {
                Calendar cal = Calendar.getInstance();
                if (focusOnStart) {
                    cal.setTime(startTime);
                    cal.set(Calendar.HOUR_OF_DAY, ((NumberPicker)findViewById(R.id.pickerHours)).getCurrent());
                    startTime = cal.getTime();
                    ((Button)findViewById(R.id.buttonStart)).setText(DateTime.FormatTime(startTime));
                }
                else {
                    // endTime is expected to be non-null here: setTimes fills it whenever focus is
                    // on the end.
                    cal.setTime(endTime);
                    cal.set(Calendar.HOUR_OF_DAY, ((NumberPicker) findViewById(R.id.pickerHours)).getCurrent());
                    endTime = cal.getTime();
                    ((Button)findViewById(R.id.buttonEnd)).setText(DateTime.FormatTime(endTime));
                }
            }
        });
        NumberPicker minutesPicker = (NumberPicker) findViewById(R.id.pickerMinutes);
        minutesPicker.setRange(0,59);
        // Works like the hour listener but sets Calendar.MINUTE from the minute picker.
        minutesPicker.setOnChangeListener(new NumberPicker.OnChangedListener() {
            @Override
            public void onChanged(NumberPicker picker, int oldVal, int newVal) {
                Calendar cal = Calendar.getInstance();
                if (focusOnStart) {
                    cal.setTime(startTime);
                    cal.set(Calendar.MINUTE, ((NumberPicker)findViewById(R.id.pickerMinutes)).getCurrent());
                    startTime = cal.getTime();
                    ((Button)findViewById(R.id.buttonStart)).setText(DateTime.FormatTime(startTime));
                }
                else {
                    cal.setTime(endTime);
                    cal.set(Calendar.MINUTE, ((NumberPicker) findViewById(R.id.pickerMinutes)).getCurrent());
                    endTime = cal.getTime();
                    ((Button)findViewById(R.id.buttonEnd)).setText(DateTime.FormatTime(endTime));
                }
            }
        });

        if (isApp) {
            TextView title = (TextView) findViewById(R.id.timeEditTitle);
            title.setText(R.string.planappointment_headertimes);
        }

        // Runs after the listeners are attached and loads the focused time into both pickers.
        setTimes();
        dateButton = (Button) findViewById(R.id.buttonDate);
        // The layout may have no date button, so it is looked up and used only when present.
        if (dateButton != null) {
            dateButton.setVisibility(allowEditDate ? View.VISIBLE : View.GONE);
            dateButton.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonSave) {
            PopupResult(RESULT_OK);
        } else if (v.getId() == R.id.buttonCancel) {
            PopupResult(RESULT_CANCELED);
        } else if (v.getId() == R.id.buttonStart) {
            focusOnStart = true;
            setTimes();
        } else if (v.getId() == R.id.buttonEnd) {
            // With a planned end and add1Min set, end becomes the planned end if it lies after
            // start, otherwise start plus resourceCount; clearing add1Min keeps the next block
            // from overwriting it.
            if (plannedEndTime != null && add1Min) {
                if (!plannedEndTime.after(startTime))
                    endTime = DateTime.AddMinutes(startTime, resourceCount);
                else
                    endTime = plannedEndTime;
                Button btnEnd = (Button) findViewById(R.id.buttonEnd);
                btnEnd.setText(DateTime.FormatTime(endTime));
                add1Min = false;
            }
            // Same first-tap default when there is no planned end.
            if (add1Min) {
                endTime = DateTime.AddMinutes(startTime, resourceCount);
                add1Min = false;
                Button btnEnd = (Button) findViewById(R.id.buttonEnd);
                btnEnd.setText(DateTime.FormatTime(endTime));
            }
            focusOnStart = false;
            setTimes();
        } else if (v.getId() == R.id.buttonDate) {
            EditDate();
        }
    }

    /**
     * Limits date edits to the week that holds the start date and shows that date on the button;
     * it does nothing unless date editing is allowed.
     */
    private void SetMinMaxDatesWhenNeeded() {
        if (!allowEditDate) return;
        if (startTime == null) return;
        Date dt = PeriodUtils.DateUtils.GetDateOnly(startTime);
        minDate = PeriodUtils.DateUtils.GetWeekStartDate(dt);
        maxDate = PeriodUtils.DateUtils.GetWeekEndDate(dt);

        setDate(dt);
    }

    /**
     * Both times are returned for OK and Cancel alike, and endTime may still be null.
     */
    private void PopupResult(int resultCode) {
        Intent intent = new Intent();
        intent.putExtra(KEY_RECSTART, startTime);
        intent.putExtra(KEY_RECEND, endTime);
        setResult(resultCode, intent);
        finish();
    }
    /**
     * Opens the dialog preset to the start's day; the chosen date comes back through onDateSet.
     */
    private void EditDate()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(startTime);
        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH);
        mDay = cal.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dp = new DatePickerDialog(RegistrationTimeEditPopup.this, this, mYear, mMonth, mDay);
        dp.show();
    }

    /**
     * Bolds the focused button and loads its hour and minute into the pickers; focusing an empty
     * end first fills it with the planned end if that is after start, else start plus
     * resourceCount.
     */
    private void setTimes() {
        Calendar cal = Calendar.getInstance();
        if (focusOnStart) {
            cal.setTime(startTime);
            ((Button) findViewById(R.id.buttonStart)).setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
            ((Button) findViewById(R.id.buttonEnd)).setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        } else {
            if (endTime == null) {
                if (plannedEndTime != null && plannedEndTime.after(startTime))
                    endTime = plannedEndTime;
                else
                    endTime = DateTime.AddMinutes(startTime, resourceCount);
                ((Button) findViewById(R.id.buttonEnd)).setText(DateTime.FormatTime(endTime));
            }
            cal.setTime(endTime);
            ((Button) findViewById(R.id.buttonEnd)).setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
            ((Button) findViewById(R.id.buttonStart)).setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        }
        NumberPicker minutesPicker = (NumberPicker) findViewById(R.id.pickerMinutes);
        minutesPicker.setCurrent(cal.get(Calendar.MINUTE));
        NumberPicker hoursPicker = (NumberPicker) findViewById(R.id.pickerHours);
        hoursPicker.setCurrent(cal.get(Calendar.HOUR_OF_DAY));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with LocaleUtils.updateLocale so resources resolve in the app's
        // chosen locale.
        super.attachBaseContext(LocaleUtils.updateLocale(newBase));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleUtils.updateLocale(this);
        // Rebuilds the view from the fields, so times picked before the change are kept.
        createView();
    }

    // the callback received when the user "sets" the date in the dialog
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        mYear = year;
        mMonth = monthOfYear;
        mDay = dayOfMonth;
        // monthOfYear is zero-based, matching GregorianCalendar's constructor.
        Calendar cal = new GregorianCalendar(mYear, mMonth, mDay);
        Date dt = DateTime.getDate(cal.getTime());
        // A day outside minDate..maxDate shows a toast and leaves both times unchanged.
        if (dt.before(minDate) || dt.after(maxDate)) {
            Toast.makeText(this, R.string.appointment_update_outsideweek, Toast.LENGTH_LONG).show();
            return;
        }
        // Both times are rebuilt on the chosen day with mergeDateAndTime; if the merged end is
        // then before start, AddDay shifts it so end stays after start.
        startTime = DateTime.mergeDateAndTime(dt, startTime);
        if (endTime != null) {
            endTime = DateTime.mergeDateAndTime(dt,endTime);
            if ( endTime.before(startTime))
                endTime = DateTime.AddDay(endTime);
        }
        setDate(dt);
    }

    /**
     * Updates the date button label only when date editing is allowed and the button exists.
     */
    private void setDate(Date dt) {
        if (!allowEditDate) return;
        if (dateButton == null) return;
        dateButton.setText(DateTime.FormatPrintRegistration(dt));
    }
}
