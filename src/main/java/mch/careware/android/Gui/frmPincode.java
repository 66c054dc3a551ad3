/*
 * A five-digit pin-code screen with two modes, chosen by the "step" intent extra. In wizard mode
 * (InitialSetup, Confirm, FinishedSetup) it collects a new pin twice and stores it. In unlock mode
 * (SignIn, Reactivated, None) it checks the pin against secure storage or starts biometric
 * authentication. Digit clicks pass a 30 ms throttle and are appended to the builder for the
 * current step, then UpdateUI redraws headers, dots, buttons and warning from pincodeStep and that
 * builder's length. Results are delivered by FinishedAuthentication, which clears both builders
 * and returns the step through setResult.
 */
package mch.careware.android.Gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import mch.careware.android.Adapter.ConfigAdapter;
import mch.careware.android.Classes.TwoFactor.PincodeStep;
import mch.careware.android.Connection.ConnectionMonitor;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Security.PinCodeExceededException;
import mch.careware.android.Security.Utils.SecureStorageUtils;
import mch.careware.android.Utils.ActivationUtils;
import mch.careware.android.Utils.AppCenterUtils;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.FingerPrintUtils;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.PermissionUtils;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.SignOutUtils;
import mch.careware.android.Utils.StatusBarUtils;

/**
 * One listener instance serves every button; onClick routes by view id.
 */
public class frmPincode extends Activity implements View.OnClickListener {


    /**
     * Stays None when the intent carries no "step" extra, and None counts as unlock mode because
     * IsWizard is false for it.
     */
    private PincodeStep pincodeStep = PincodeStep.None;
    /**
     * Read from the "logOff" extra, defaulting to false when absent.
     */
    private boolean isLogOff;

    /**
     * One dot per digit; the number of filled dots equals the length of the current step's
     * builder.
     */
    private ImageView input1, input2, input3, input4, input5;
    private Button nextButton, backButton;
    private TextView warningText;
    private ImageButton fingerButton;

    /**
     * Holds the first pin during setup and the pin being verified in unlock mode; ClearValues sets
     * it to null, which is why handlers check for null.
     */
    private StringBuilder enteredPincode = new StringBuilder("");
    /**
     * Used only while pincodeStep is Confirm, to compare against enteredPincode.
     */
    private StringBuilder confirmedPincode = new StringBuilder("");

    /**
     * Request code handed to the permission helper when fingerprint access has to be requested.
     */
    private final int PERMISSION_FINGER = 100;

    /**
     * Initialises the throttle fields declared in the PinHandling region; since the timestamp
     * starts at construction, a click within 30 ms of creation is dropped.
     */
    public frmPincode() {
        lastClickedInMilliseconds = Calendar.getInstance().getTimeInMillis();
        clickLockObject = new Object();
        numberLockObject = new Object();
    }



    //region Lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires requestWindowFeature before content is added, so it comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.frmpincode);

        StatusBarUtils.EnsureStatusBarColor(this);
        AppSwitchProtectionUtils.Protect(this);

        super.onCreate(savedInstanceState);

       // Must run before the kill check below, because that check depends on pincodeStep.
       ReadBundle();

        // A reactivated or unspecified pin-code screen that is restored after the app
        // was killed is not set up.
        if(pincodeStep == PincodeStep.Reactivated || pincodeStep == PincodeStep.None) {
            // Returning here skips binding views and registering listeners, so the restored screen
            // has no working keypad.
            if (SavedInstanceHelper.AppWasKilled(this, savedInstanceState)) {
                return;
            }
        }

        // Order matters: CreateLayout binds the fields that RegisterEvents, UpdateUI and
        // CheckBiometrics use.
        CreateLayout();
        EnsureAppSwitchReference();
        RegisterEvents();
        UpdateUI();
        CheckBiometrics();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the app's locale so that resources resolve in that language
        // from the start.
        super.attachBaseContext(LocaleUtils.updateLocale(newBase));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the locale after a configuration change, which could otherwise revert it.
        LocaleUtils.updateLocale(this);
    }

    private void CreateLayout() {
        input1 = findViewById(R.id.inputView1);
        input2 = findViewById(R.id.inputView2);
        input3 = findViewById(R.id.inputView3);
        input4 = findViewById(R.id.inputView4);
        input5 = findViewById(R.id.inputView5);
        nextButton = findViewById(R.id.buttonNext);
        backButton = findViewById(R.id.buttonBack);
        warningText = findViewById(R.id.textViewWarning);
        fingerButton = findViewById(R.id.buttonFinger);

        // Shows exactly one of the two bottom sections; this relies on ReadBundle having set
        // pincodeStep already.
        findViewById(R.id.bottomNonWizard).setVisibility(IsWizard() ? View.GONE : View.VISIBLE);
        findViewById(R.id.bottomWizard).setVisibility(IsWizard() ? View.VISIBLE : View.GONE);
    }

    private void ReadBundle() {
        Bundle extra = getIntent().getExtras();

        if (extra == null) {
            return;
        }

        // The integer is mapped through PincodeStep.fromInteger; the same value is sent back in
        // the result by FinishedAuthentication.
        if(extra.containsKey("step")) {
            int index = extra.getInt("step");
            pincodeStep = PincodeStep.fromInteger(index);
        }

        isLogOff = extra.getBoolean("logOff", false);
    }

    private void EnsureAppSwitchReference(){
        // For a reactivated task the pin-code activity reference has to be set.
        if (pincodeStep == PincodeStep.Reactivated) {
            AppSwitchProtectionUtils.SetPinCodeActivityReference(this);
        }
    }

    private void RegisterEvents() {
        // The change-user button opens the confirmation dialog in ShowChangeUserMessage.
        Button change = (Button) findViewById(R.id.buttonChangeLogin);
        change.setOnClickListener(this);

        // All ten digit buttons share this listener; HandleNumberClicked(int) turns the id into a
        // character.
        findViewById(R.id.button0).setOnClickListener(this);
        findViewById(R.id.button1).setOnClickListener(this);
        findViewById(R.id.button2).setOnClickListener(this);
        findViewById(R.id.button3).setOnClickListener(this);
        findViewById(R.id.button4).setOnClickListener(this);
        findViewById(R.id.button5).setOnClickListener(this);
        findViewById(R.id.button6).setOnClickListener(this);
        findViewById(R.id.button7).setOnClickListener(this);
        findViewById(R.id.button8).setOnClickListener(this);
        findViewById(R.id.button9).setOnClickListener(this);
        findViewById(R.id.buttonCancel).setOnClickListener(this);
        findViewById(R.id.buttonFinger).setOnClickListener(this);
        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }
    //endregion



    //region UI
    private void Localize() {
        // Called from every UpdateUI, so header texts always follow the current step.
        TextView headerText = (TextView) findViewById(R.id.textHeader);
        TextView subheaderText = (TextView) findViewById(R.id.textSubHeader);
        TextView subheaderChange = (TextView) findViewById(R.id.textHeaderButton);
        TextView subheaderFinish = (TextView) findViewById(R.id.textSubHeaderFinish);
        Button changeLogin = (Button) findViewById(R.id.buttonChangeLogin);
        // The claim name is inserted into both the sign-in header and the change-user header
        // through String.format.
        String clientName = SecureStorageUtils.GetClaimName();

        // Each step picks its own header texts; FinishedSetup and None leave the header and
        // subheader as the layout defines them.
        if(pincodeStep == PincodeStep.InitialSetup){
            headerText.setText(R.string.tf_pincode_header_setup);
            subheaderText.setText(R.string.tf_pincode_sub_header_setup);
        }
        else if(pincodeStep == PincodeStep.Confirm){
            headerText.setText(R.string.tf_pincode_header_confirm);
            subheaderText.setText(R.string.tf_pincode_sub_header_confirm);
            changeLogin.setText(R.string.tf_configure_manually_connect);
        }
        else if(pincodeStep == PincodeStep.SignIn || pincodeStep == PincodeStep.Reactivated) {
            headerText.setText(String.format(getString(R.string.tf_pincode_header_signin), clientName));
            subheaderText.setText(R.string.tf_pincode_sub_header_signin);
        }

        // These texts are set on every call, whatever the step.
        subheaderFinish.setText(String.format(getString(R.string.tf_pincode_sub_header_complete), getString(R.string.app_name)));
        changeLogin.setText(R.string.tf_change_user);
        subheaderChange.setText(String.format(getString(R.string.tf_change_user_header), clientName));
    }

    /**
     * Gives a 20 ms haptic pulse on each keypad or fingerprint press.
     */
    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(20);
    }
    //endregion



    //region EventHandlers
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.button0:
            case R.id.button1:
            case R.id.button2:
            case R.id.button3:
            case R.id.button4:
            case R.id.button5:
            case R.id.button6:
            case R.id.button7:
            case R.id.button8:
            case R.id.button9:
                HandleNumberClicked(v.getId());
                break;
            case R.id.buttonCancel:
                HandleUndoButtonClicked();
                break;
            case R.id.buttonNext:
                HandleNextButtonClicked();
                break;
            case R.id.buttonFinger:
                HandleFingerButtonClicked();
                break;
            case R.id.buttonBack:
                HandleBackButtonClicked(false);
                break;
            case R.id.buttonChangeLogin:
                HandleChangeLoginButtonClicked();
                break;
            default:
                break;
        }
    }


    private void HandleNumberClicked(int numberID){
        // Maps a button id to its digit; an unknown id is ignored.
        switch (numberID){
            case R.id.button0:
                HandleNumberClicked('0');
                break;
            case R.id.button1:
                HandleNumberClicked('1');
                break;
            case R.id.button2:
                HandleNumberClicked('2');
                break;
            case R.id.button3:
                HandleNumberClicked('3');
                break;
            case R.id.button4:
                HandleNumberClicked('4');
                break;
            case R.id.button5:
                HandleNumberClicked('5');
                break;
            case R.id.button6:
                HandleNumberClicked('6');
                break;
            case R.id.button7:
                HandleNumberClicked('7');
                break;
            case R.id.button8:
                HandleNumberClicked('8');
                break;
            case R.id.button9:
                HandleNumberClicked('9');
                break;
            default:
                break;
        }
    }

    private void HandleNumberClicked(char number){
        // Throttled: a press within 30 ms of the last accepted one is dropped before any vibration
        // or input happens.
        if(!AllowClick())
            return;

        vibrate();

        AppendNumber(number);
        // Redraws the screen and, at five digits, may start verification.
        AfterButtonClicked();
    }

    private void HandleUndoButtonClicked(){
        // Shares the 30 ms throttle with digit input, so a fast undo right after a digit is
        // ignored.
        if(!AllowClick())
            return;

        // Synchronized locking to prevent multiple deletes when clicked too fast.
        synchronized (numberLockObject) {
            vibrate();

            StringBuilder builder = null;

            // Edits the same builder that GetStringBuilder returns: confirmedPincode in Confirm,
            // enteredPincode otherwise.
            if(pincodeStep == PincodeStep.Confirm)
                builder = confirmedPincode;
            else
                builder = enteredPincode;

            // Null only after ClearValues has run.
            if (builder == null)
                return;

            // Undo on an empty builder is a no-op, but the screen is still redrawn below.
            if (builder.length() > 0)
                builder.deleteCharAt(builder.length() - 1);
        }

        AfterButtonClicked();
    }

    private void HandleNextButtonClicked(){
        // Only allow 'nextButton' to click when we use the pin-code as wizard.
        // After logged-in, the pin-code is only for unlocking.
        if(!IsWizard())
            return;

        // Next needs a full pin. In FinishedSetup the builder is enteredPincode, which still holds
        // five digits, so the start button works.
        StringBuilder stringBuilder = GetStringBuilder();

        if(stringBuilder == null)
            return;

        if(stringBuilder.length() < 5)
            return;

        // InitialSetup moves to Confirm, Confirm compares the two pins, and FinishedSetup closes
        // with success.
        if(pincodeStep == PincodeStep.InitialSetup)
            AfterInitialPinCode();
        else if(pincodeStep == PincodeStep.Confirm)
            AfterConfirmPinCode();
        else if(pincodeStep == PincodeStep.FinishedSetup)
            FinishedAuthentication(true);
    }

    private void HandleChangeLoginButtonClicked(){
        // Logs the click before asking for confirmation; nothing is reset until the user agrees.
        AppCenterUtils.InformEvent("Pincode.SwitchUserClicked");
        ShowChangeUserMessage();
    }

    private void ShowChangeUserMessage() {
        // Yes resets the configuration without keeping LOGONUSER; No only logs the cancellation.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.attention)
                .setMessage(R.string.change_user_warning)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    AppCenterUtils.InformEvent("Pincode.SwitchUserClicked.Confirmed");
                    ResetAndReturn(true);
                })
                .setNegativeButton(R.string.no, (dialog, which) -> {
                    AppCenterUtils.InformEvent("Pincode.SwitchUserClicked.Cancelled");
                })
                .show();
    }

    /**
     * super.onBackPressed is never called, so the hardware back key never closes the screen; in
     * unlock mode it does nothing.
     */
    public void onBackPressed() {
        // Make sure we override this for when the user clicks the hardware back button.
        HandleBackButtonClicked(true);
    }

    /**
     * In Confirm, a hardware back with digits typed clears only the confirmation; the on-screen
     * back, or a hardware back on an empty confirmation, returns to InitialSetup and clears both
     * pins. In InitialSetup only a hardware back clears the entry, and FinishedSetup ignores back.
     */
    private void HandleBackButtonClicked(boolean clickedHardwareBack){
        // Only allow 'backButton' to click when we use the pin-code as wizard.
        // After signed-in, the pin-code is only for unlocking.
        if(!IsWizard())
            return;

        if(pincodeStep == PincodeStep.Confirm) {
            // Treats a null builder as empty.
            int currentLength = confirmedPincode != null ? confirmedPincode.length() : 0;

            // Only when clicked with the hardware 'back' button check the length of 'stringbuilder'.
            // Otherwise always clear and go back.
            if(clickedHardwareBack && currentLength > 0) {
                confirmedPincode = new StringBuilder();
                AfterStepChange();
            }
            else {
                pincodeStep = PincodeStep.InitialSetup;
                confirmedPincode = new StringBuilder();
                enteredPincode = new StringBuilder();
                AfterStepChange();
            }
        }
        else if(pincodeStep == PincodeStep.InitialSetup && clickedHardwareBack) {
            // On this screen, the 'back' can only be called from system click.
            // So no additional safety for length of pin-code needed

            enteredPincode = new StringBuilder();
            AfterStepChange();
        }
    }

    private void HandleFingerButtonClicked(){
        // Reruns the biometric check, which also shows or hides the fingerprint button again.
        vibrate();
        CheckBiometrics();
    }

    private void AfterInitialPinCode(){
        // enteredPincode is kept; Confirm reads confirmedPincode, so the dots start empty again.
        pincodeStep = PincodeStep.Confirm;
        AfterStepChange();
    }

    private void AfterConfirmPinCode(){
        if(enteredPincode == null || confirmedPincode == null)
            return;

        String entered = enteredPincode.toString();
        String confirmed = confirmedPincode.toString();

        // The input is digits only, so ignoring case gives the same result as an exact comparison.
        if(!entered.equalsIgnoreCase(confirmed))
            ShowNonMatchingPinCodes();
        else{
            pincodeStep = PincodeStep.FinishedSetup;
            // The pin is stored only after both entries match, before the finish screen appears.
            SecureStorageUtils.SetPinCode(enteredPincode.toString());

            AfterStepChange();
        }
    }

    private void ShowNonMatchingPinCodes(){
        // Not cancelable, so the user must press OK, which wipes both pins and restarts at
        // InitialSetup.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.tf_pincode_warning_not_match)
                .setTitle(R.string.attention)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                enteredPincode = new StringBuilder();
                                confirmedPincode = new StringBuilder();
                                pincodeStep = PincodeStep.InitialSetup;
                                AfterStepChange();
                            }
                        }
                );

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A step change needs only a full redraw, since all views are derived from pincodeStep and the
     * builders.
     */
    private void AfterStepChange(){ UpdateUI(); }



    private StringBuilder GetStringBuilder(){
        // Confirm uses confirmedPincode, and every other step, FinishedSetup included, uses
        // enteredPincode.
        return pincodeStep == PincodeStep.Confirm ? confirmedPincode : enteredPincode;
    }

    private void AppendNumber(char number){
        // Synchronized lock to prevent that number can be entered more than 5 times
        // when clicked too fast.
        synchronized (numberLockObject) {
            StringBuilder builder = null;

            if(pincodeStep == PincodeStep.Confirm)
                builder = confirmedPincode;
            else
                builder = enteredPincode;

            if (builder == null)
                return;

            // Caps the pin at five digits: a builder of length 4 grows to 5, and any further press
            // at 5 is ignored.
            if (builder.length() <= 4) {
                builder.append(number);
            }
        }
    }

    private void AfterButtonClicked(){
        StringBuilder stringBuilder = GetStringBuilder();

        if(stringBuilder == null)
            return;

        // The length is read before redrawing, and verification starts only at exactly five
        // digits.
        int digits = stringBuilder.length();
        UpdateUI();

        // Only call 'HandlePinCodeCompleted' when only 5 digits are entered.
        if(digits == 5)
            HandlePinCodeCompleted();
    }

    private void UpdateUI(){
        StringBuilder stringBuilder = GetStringBuilder();
        // A null builder counts as zero digits, so every dot is shown empty.
        int digits = stringBuilder != null ? stringBuilder.length() : 0;

        Localize();
        UpdateImages(digits);
        UpdateButtons(digits);
        UpdateContentHolder();
        UpdateWarning();
    }

    /**
     * Wizard steps never verify here; they advance through the Next button instead.
     */
    private void HandlePinCodeCompleted(){
        // Only allow to check entered Pin-Code when we are in non-wizard stage.
        // (Only use the pin-code for unlocking app, not for changing configuration)
        if(IsWizard())
            return;

        // On success the screen closes; on failure the pin is wiped and UpdateUI refreshes the
        // remaining-tries warning.
        boolean verified = CheckPinCode();

        if(verified)
            FinishedAuthentication(true);
        else{
            // If not verfied, then clear the input
            enteredPincode = new StringBuilder();
            UpdateUI();
        }
    }

    /**
     * Returns false for a null builder or a wrong pin. When the try limit is exceeded it first
     * resets the app, which also closes this screen.
     */
    private boolean CheckPinCode(){
        if(enteredPincode == null)
            return false;

        String pin = enteredPincode.toString();

        try{
            return SecureStorageUtils.CheckPinCode(pin);
        }
        catch (PinCodeExceededException p){
            // If the user has entered the pin-code too many times
            // the entire app has to be reset.
            ResetAndReturn(false);
            return false;
        }
    }

    private void ResetAndReturn(boolean fromChangeUser) {
        // LOGONUSER is read before ResetAndReturn calls ActivationUtils.ResetConfiguration, so its
        // value can be written back after the reset.
        ConfigAdapter adapter = new ConfigAdapter();

        // Read 'LOGONUSER' before reset, since it has to be restored
        // unless the user has chosen to change user.
        String logonuser = adapter.getConfigurationValue("LOGONUSER");

        ActivationUtils.ResetConfiguration();

        // Only restore the login name when not clicking 'change user'
        if(!fromChangeUser){
            // When the try limit is exceeded the saved login name is restored; choosing change
            // user leaves it cleared.
            adapter.setConfiguration("LOGONUSER", logonuser);
        }

        // Close after reset has been performed
        FinishedAuthentication(false);
    }
    //endregion



    //region StateHandling
    private void UpdateImages(int inputCount){
        // Fills the first inputCount dots; for example, 3 gives three filled dots and two empty
        // ones.
        input1.setImageResource(inputCount > 0 ? R.drawable.inputfield_filled : R.drawable.inputfield_empty);
        input2.setImageResource(inputCount > 1 ? R.drawable.inputfield_filled : R.drawable.inputfield_empty);
        input3.setImageResource(inputCount > 2 ? R.drawable.inputfield_filled : R.drawable.inputfield_empty);
        input4.setImageResource(inputCount > 3 ? R.drawable.inputfield_filled : R.drawable.inputfield_empty);
        input5.setImageResource(inputCount > 4 ? R.drawable.inputfield_filled : R.drawable.inputfield_empty);
    }

    private void UpdateButtons(int inputCount){
        // Only show/enable next and back-button when being in wizard stage.
        // (Only use the pin-code as wizard and not with actual login)
        if (!IsWizard())
            return;

        // Next appears only at five digits, and back only in Confirm; unlock mode keeps these
        // buttons as the layout defines them.
        nextButton.setVisibility(inputCount >= 5 ? View.VISIBLE : View.GONE);
        backButton.setVisibility(pincodeStep == PincodeStep.Confirm ? View.VISIBLE : View.GONE);

        // In FinishedSetup the same button reads as the registration start button.
        nextButton.setText(pincodeStep != PincodeStep.FinishedSetup ? R.string.nav_continue : R.string.registration_start);
    }

    private void UpdateContentHolder(){
        // Swaps the keypad content for the finish content once setup is complete.
        findViewById(R.id.contentPart).setVisibility(pincodeStep != PincodeStep.FinishedSetup ? View.VISIBLE : View.GONE);
        findViewById(R.id.contentPartFinish).setVisibility(pincodeStep == PincodeStep.FinishedSetup ? View.VISIBLE : View.GONE);
    }

    private void UpdateWarning(){
        // Only update warning-text and progress when being in non-wizard stage.
        // (Only use the pin-code for logging in and not with first-time wizard)
        if(IsWizard())
            return;

        boolean tryCodeWasExceeded = SecureStorageUtils.AttemptedPinCodeTry();
        // INVISIBLE keeps the warning's space in the layout, so the keypad does not shift when it
        // appears.
        int visibility = tryCodeWasExceeded ? View.VISIBLE : View.INVISIBLE;
        int tries = SecureStorageUtils.GetPinCodeTries();
        // Uses the singular text when exactly one try is left, and the plural text otherwise.
        String warning = String.format(getString(tries == 1 ? R.string.tf_pincode_warning_singular : R.string.tf_pincode_warning_multiple), tries);

        warningText.setVisibility(visibility);
        warningText.setText(String.format(warning, tries));
    }

    /// <summary>
    /// When wizard, and thus showing first-time setup wizard, or showing confirm pin-code wizard
    /// </summary>
    private boolean IsWizard(){
        // Only these three steps count as the wizard; SignIn, Reactivated and None are unlock
        // mode.
        return pincodeStep == PincodeStep.InitialSetup || pincodeStep == PincodeStep.Confirm || pincodeStep == PincodeStep.FinishedSetup;
    }
    //endregion



    //region PinHandling
    // This locking variable makes sure we can't click too fast by the user (prevents spam).
    // One click per 30 milliseconds is allowed.
    private long lastClickedInMilliseconds;
    /**
     * clickLockObject guards lastClickedInMilliseconds, and numberLockObject guards edits to the
     * pin builders in AppendNumber and the undo handler.
     */
    private Object clickLockObject;
    private Object numberLockObject;

    private boolean AllowClick() {
        synchronized (clickLockObject) {
            int clickTolerance = 30;
            Calendar calendar = Calendar.getInstance();

            // The gap must be strictly over 30 ms: with the last accept at 1000, a press at 1030
            // is dropped and one at 1031 is accepted.
            if (calendar.getTimeInMillis() - lastClickedInMilliseconds > clickTolerance) {
                lastClickedInMilliseconds = calendar.getTimeInMillis();
                return true;
            }

            return false;
        }
    }

    public static boolean isConnectedToInternet() {
        // Reports true only when the global ConnectionMonitor state is CONNECTED.
        return Global.getGlobalApplicationContext().getConnectionMonitor().getState() == ConnectionMonitor.State.CONNECTED;
    }
    //endregion



    //region FingerPrint
    private void CheckBiometrics(){
        // Don't allow checking biometric method when we use the pin-code as wizard.
        // Button will be hidden anyway.
        if(IsWizard() || !FingerPrintUtils.HasFingerPrintOption(this)) {
            // Wizard steps, and devices without a fingerprint option, always hide the button.
            fingerButton.setVisibility(View.INVISIBLE);
            return;
        }

        // Only when the helper returns true is the button shown and authentication started;
        // otherwise the button stays hidden.
        if(PermissionUtils.HasAccessIfNotRequestAccess(this,FingerPrintUtils.Permission,PERMISSION_FINGER,getString(R.string.permission_fingerprint))) {
            fingerButton.setVisibility(View.VISIBLE);
            // The helper gets a WeakReference, so that reference alone does not keep the activity
            // reachable.
            FingerPrintUtils.RequestFingerPrintAuthentication(new WeakReference<>(this));
        } else {
            fingerButton.setVisibility(View.INVISIBLE);
        }
    }

    public void AuthenticatedFromFingerPrint(){
        // Fills all five dots before recording the biometric sign-in and closing as verified.
        UpdateImages(5);
        SecureStorageUtils.SignedInWithBiometrics();
        FinishedAuthentication(true);
    }
    //endregion



    //region HandlingActivity
    private void FinishedAuthentication(boolean verified){
        // This method will close this pin-code activity with a result.
        // Based on the result, the called method has to do an action (continue to app) or cancel the app.

        if (pincodeStep == PincodeStep.Reactivated) {
            // A reactivated screen reports the outcome to app-switch protection, and on failure
            // signs out and returns without setting a result.
            AppSwitchProtectionUtils.PinCodeWasEntered(verified);

            if(!verified) {
                SignOutUtils.SignOut(this, true);
                return;
            }
        }

        Intent returnIntent = new Intent();
        // A finished wizard is reported as InitialSetup; every other step is returned as it is.
        PincodeStep step = pincodeStep == PincodeStep.FinishedSetup ? PincodeStep.InitialSetup : pincodeStep;
        returnIntent.putExtra("step", step.getValue());

        // The pins are wiped before the result is set, so later handlers see null builders.
        ClearValues();
        setResult(verified ? Activity.RESULT_OK : Activity.RESULT_CANCELED, returnIntent);
        finish();
    }

    /**
     * setLength(0) empties each builder's contents before the field references are dropped.
     */
    private void ClearValues(){
        // Make sure to clear the stringbuilders from memory

        if(enteredPincode != null)
            enteredPincode.setLength(0);
        if (confirmedPincode != null)
            confirmedPincode.setLength(0);

        enteredPincode = null;
        confirmedPincode = null;
    }
    //endregion
}
