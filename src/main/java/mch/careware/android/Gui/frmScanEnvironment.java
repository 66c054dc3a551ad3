/*
 * Runs the two-factor device setup screen: the user scans a QR code with the camera, or picks
 * manual setup, and the result either prepares this device for an environment (step 1) or connects
 * it to a user account (step 2). The scan result comes back through a Handler to
 * AfterBarcodeScanned, which parses the QR JSON and starts one of two AsyncTasks. Their
 * onPostExecute either finishes the activity with RESULT_OK through AfterRegistered, or shows an
 * error dialog that restarts scanning. The isClicked and isCreated flags, together with autoStart,
 * decide when the camera control is initialized, resumed and granted access across onResume calls.
 */
package mch.careware.android.Gui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.List;

import mch.careware.android.Classes.BarcodeResult;
import mch.careware.android.Classes.EnvironmentResult;
import mch.careware.android.Classes.TwoFactor.AppRequestResult;
import mch.careware.android.Classes.TwoFactor.AuthorizationStatus;
import mch.careware.android.Classes.TwoFactor.PrepareDeviceTaskResult;
import mch.careware.android.Classes.TwoFactor.ScanStep;
import mch.careware.android.Classes.TwoFactor.TwoFactorConnectInstallationResult;
import mch.careware.android.Classes.TwoFactor.TwoFactorConnectResult;
import mch.careware.android.Connection.ConnectionMonitor;
import mch.careware.android.Control.BarcodeControl;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.ActivationUtils;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.AuthorizationStatusHelper;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.PermissionUtils;
import mch.careware.android.Utils.StatusBarUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class frmScanEnvironment extends Activity implements View.OnClickListener {

    /**
     * Set once the scan button (or autoStart) has passed the camera permission check and the
     * preview is shown; it keeps HandleScanClicked from running twice and tells onResume to resume
     * the barcode control.
     */
    private boolean isClicked = false;
    /**
     * Set only in onResume after AfterHasAccess has run with isClicked true; until then every
     * onResume calls Initialize on the barcode control again.
     */
    private boolean isCreated = false;

    /**
     * Chosen from the "step" extra in ReadBundle; it picks the header texts, which task a scanned
     * code starts, and how manual setup and its result are handled.
     */
    private ScanStep scanStep = ScanStep.Step1;
    private boolean autoStart = false;
    /**
     * Request code passed to startActivityForResult for the manual screen, so onActivityResult can
     * route that result to HandleManualResult.
     */
    private static final int SETMANUAL = 876564;


    BarcodeControl barcodeControl;
    View view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.frmscanenvironment);
        StatusBarUtils.EnsureStatusBarColor(this);
        AppSwitchProtectionUtils.Protect(this);

        ReadBundle();
        CreateBarcodeControl();
        RegisterEvents();
        Localize();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleUtils.updateLocale(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleUtils.updateLocale(base));
    }

    /**
     * With no extras, the defaults Step1 and autoStart false are kept.
     */
    private void ReadBundle(){
        Bundle bundle = this.getIntent().getExtras();

        if (bundle == null)
            return;

        if(bundle.containsKey("step"))
            this.scanStep = bundle.getInt("step") == 2 ? ScanStep.Step2 : ScanStep.Step1;
        if(bundle.containsKey("autoStart"))
            this.autoStart = bundle.getBoolean("autoStart");
    }

    private void CreateBarcodeControl(){
        this.barcodeControl = new BarcodeControl(this);
        // The control receives the activity as a WeakReference, while ResultHandler is how it
        // hands scan results back to this screen.
        this.barcodeControl.activity = new WeakReference<Activity>(this);
        this.barcodeControl.ResultHandler = this.CreateHandler();
    }

    private void RegisterEvents(){
        ((ImageButton)this.findViewById(R.id.buttonScan)).setOnClickListener(this);
        ((Button)this.findViewById(R.id.buttonEnvironment)).setOnClickListener(this);
    }

    private void Localize(){
        TextView textHeader = ((TextView)this.findViewById(R.id.textHeader));
        TextView textHeaderLower = ((TextView)this.findViewById(R.id.textSubHeader));
        TextView textExplanation = ((TextView)this.findViewById(R.id.textExplanation));
        TextView scanText = ((TextView)this.findViewById(R.id.scanText));
        TextView buttonTextHeader =((TextView)this.findViewById(R.id.textHeaderButton));
        Button buttonManual = ((Button)this.findViewById(R.id.buttonEnvironment));

        if(this.scanStep == ScanStep.Step1){
            textHeader.setText(R.string.tf_scan_header_welcome);
            textHeaderLower.setText(R.string.tf_scan_sub_header_welcome);
            buttonManual.setText(R.string.tf_header_manually_configure);
        } else {
            textHeader.setText(R.string.tf_configure_header_not_yet_connect);
            textHeaderLower.setText(R.string.tf_scan_sub_header_confirm);
            buttonManual.setText(R.string.tf_header_manually_connect);
        }

        // The explanation string is a format pattern whose placeholder is filled with the app
        // name.
        textExplanation.setText(String.format(getString(R.string.tf_scan_explanation), getString(R.string.app_name)));
        scanText.setText(R.string.tf_scan_start);
        buttonTextHeader.setText(R.string.tf_table_header_manually);
    }

    private Handler CreateHandler(){
        // The Handler is built on the UI thread in onCreate, so handleMessage, and with it
        // AfterBarcodeScanned, runs on the UI thread; every message is reported as handled,
        // including ones that are ignored.
        return new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // 8: a barcode has been scanned
                if(msg.what == 8){
                    AfterBarcodeScanned((BarcodeResult) msg.obj);
                }
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        // With autoStart, HandleScanClicked runs on every resume, but its isClicked guard lets it
        // act only once; when it does, it sets isClicked, so this same pass resumes the control
        // and runs AfterHasAccess below.
        if(this.barcodeControl != null){
            if(this.autoStart)
                this.HandleScanClicked();                           // if autoStart is false, do not check automatically if we have access

            if(!this.isCreated)
                this.barcodeControl.Initialize((SurfaceView)this.findViewById(R.id.preview_view));
            if(this.isClicked)
                this.barcodeControl.OnResume();
        }

        // Without autoStart, the first resume only initializes the preview; the scan button then
        // calls AfterHasAccess directly, and a later resume with isClicked set runs it here and
        // marks the screen as created.
        if(!this.isCreated && this.isClicked) {
            this.AfterHasAccess();
            this.isCreated = true;
        }

        super.onResume();
    }

    private void AfterHasAccess() {
        barcodeControl.AfterHasAccess();
    }


    private void AfterBarcodeScanned(BarcodeResult result){
        // The control is paused first so no further codes are delivered while this result is
        // checked or a network task runs; each failure path resumes it through RestartBarcodeScan.
        Vibrate();
        this.barcodeControl.OnPause();


        // Only results whose type is "QR" (ignoring case) are accepted; any other barcode format
        // shows a toast and scanning restarts.
        if(!result.getType().equalsIgnoreCase("QR")){
            Toast.makeText(this, R.string.tf_incorrect_barcode, Toast.LENGTH_LONG).show();
            this.RestartBarcodeScan();
            return;
        }

        AppRequestResult request = null;
        try {
            // The QR content must be a JSON object with an ActivationCode; RequestCode and
            // UserAccountName are optional. Invalid JSON, or JSON without ActivationCode, leaves
            // request null.
            JSONObject resultObject = new JSONObject(result.getResult());
            if (resultObject.has("ActivationCode")) {
                request =  new AppRequestResult(
                        JSONUtils.optString(resultObject, "RequestCode"),
                        resultObject.getString("ActivationCode"),
                        JSONUtils.optString(resultObject, "UserAccountName"));
            }
        } catch (JSONException e) {
        }

        if(request == null){
            Toast.makeText(this, R.string.tf_incorrect_qr_code, Toast.LENGTH_LONG).show();
            this.RestartBarcodeScan();
            return;
        }


        // Step1 runs the full environment activation; Step2 only registers the device for
        // two-factor with the request code.
        if(scanStep == ScanStep.Step1)
            StartConnecting(request);
        else if(scanStep == ScanStep.Step2)
            StartConnectingStep2(request);

        return;
    }

    private void Vibrate(){
        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 500 milliseconds as feedback that a code was read.
        v.vibrate(500);
    }

    private void StartConnecting(AppRequestResult request){
        PrepareDeviceTask task = new PrepareDeviceTask(this, request);
        task.execute();
    }

    private void StartConnectingStep2(AppRequestResult request){
        ConnectDeviceTask task = new ConnectDeviceTask(this, request);
        task.execute();
    }

    /**
     * Called from both tasks' doInBackground to build the outcome that onPostExecute checks; the
     * error message is null on success.
     */
    private PrepareDeviceTaskResult CreateResult(boolean success, String errorMessage){
        PrepareDeviceTaskResult result = new PrepareDeviceTaskResult();
        result.setSucceeded(success);
        result.setErrorMessage(errorMessage);

        return result;
    }

    /**
     * A non-empty UserAccountName means the code was for a single user; otherwise the admin
     * success dialog is shown.
     */
    private void AfterRegistered(final AppRequestResult request){
        if(!StringUtils.IsNullOrEmpty(request.getUserAccountName())){
            this.AfterRegisteredSingleUser(request);
        } else
            this.AfterReqisteredAdmin();
    }

    private void AfterReqisteredAdmin(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The dialog cannot be cancelled, so the OK button is the only way on, and it finishes the
        // activity with RESULT_OK.
        builder
                .setMessage(R.string.tf_configure_result_success_admin)
                .setTitle(R.string.tf_success)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                GoToSignIn(true);
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void AfterRegisteredSingleUser(final AppRequestResult request){
        if(this.scanStep == ScanStep.Step1)
            this.AfterRegisteredSingleUserStep1(request);
        else if(this.scanStep == ScanStep.Step2)
            this.AfterRegisteredSingleUserStep2();

    }

    private void AfterRegisteredSingleUserStep1(final AppRequestResult request){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
                .setMessage(getString(R.string.tf_configure_result_success_user))
                .setTitle(R.string.tf_success)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.login_loginbutton),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The request code and account are stored in static fields of
                                // AuthorizationStatusHelper before finishing, so the sign-in flow
                                // that follows can read them.
                                AuthorizationStatusHelper.CurrentRequestCode = request.getRequestCode();
                                AuthorizationStatusHelper.CurrentUserAccount = request.getUserAccountName();
                                GoToSignIn(true);
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * In step 2 the device is already connected by ConnectDeviceTask, so the activity finishes
     * with RESULT_OK without a dialog.
     */
    private void AfterRegisteredSingleUserStep2(){
        this.GoToSignIn(true);
    }

    private void GoToSignIn(boolean success){
        // The caller receives RESULT_OK for true and RESULT_CANCELED for false; the callers in
        // this activity only pass true.
        this.setResult(success ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        finish();
    }



    private void ShowMessageOrOffline(String message){
        // When the connection monitor is not CONNECTED, the offline text replaces the given
        // message, because the error was most likely caused by the missing connection.
        String messageToShow = !isConnectedToInternet() ? getString(R.string.result_error_offline) : message;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(messageToShow)
                .setTitle(getString(R.string.attention))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                RestartBarcodeScan();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    private void RestartBarcodeScan(){
        // AfterBarcodeScanned paused the control, so it is resumed before a new scan is started.
        this.barcodeControl.OnResume();
        this.barcodeControl.RestartBarcodeScan();
    }

    @Override
    protected void onPause() {
        // The null check covers a pause before CreateBarcodeControl has run.
        if(this.barcodeControl != null)
            this.barcodeControl.OnPause();
        super.onPause();
    }

    /**
     * Inner (non-static) task, so it can call the activity's getString, CreateResult,
     * AfterRegistered and ShowMessageOrOffline; the progress dialog is created in onPreExecute and
     * dismissed in onPostExecute.
     */
    private class PrepareDeviceTask extends AsyncTask<Boolean, Integer, PrepareDeviceTaskResult>{
        ProgressDialog dialog;
        Context context;
        AppRequestResult request;
        /**
         * Holds the text for the next progress update, because publishProgress carries only the
         * integer progress value.
         */
        private String message;

        PrepareDeviceTask(Context context, AppRequestResult request) {
            this.context = context;
            this.request = request;
        }

        @Override
        protected void onPreExecute() {
            Resources resources = this.context.getResources();
            this.dialog = ProgressDialog.show(this.context, resources
                            .getString(R.string.process_moment),
                    resources.getString(R.string.company_retrieving_environments));
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread after publishProgress and shows the message stored by the most
            // recent UpdateProgress.
            this.dialog.setMessage(this.message);
            int progress = values[0];
            this.dialog.setProgress(progress);
        }

        private void UpdateProgress(int progress, String message){
            this.message = message;
            this.publishProgress(progress);
        }

        @Override
        protected PrepareDeviceTaskResult doInBackground(Boolean... params) {
            List<EnvironmentResult> results = null;

            // The steps report progress 20, 40, 60 and 80, and the first failing step returns its
            // own error message without running the later ones.
            this.UpdateProgress(20, getString(R.string.tf_configure_retrieve_environments));

            results = ActivationUtils.GetCodeEnvironments(this.request.getActivationCode());

            // Both a null list and an empty list count as no environment found.
            if(results == null || results.size() == 0)
                return CreateResult(false, getString(R.string.company_no_environment_found));

            // Only the first environment returned for the activation code is used; any further
            // entries are ignored.
            EnvironmentResult result = results.get(0);

            this.UpdateProgress(40, String.format(getString(R.string.tf_activating_device_message), result.getCustomerName(), result.getLocationName()));
            // The environment is activated first and the device second, both with the same
            // activation code from the QR code.
            if(!ActivationUtils.ActivateEnvironment(result, this.request.getActivationCode()))
                return CreateResult(false, getString(R.string.tf_registering_device_result_error));


            this.UpdateProgress(60, String.format(getString(R.string.tf_configure_device_message), result.getCustomerName(), result.getLocationName()));
            if(!ActivationUtils.ActivateDeviceResult(result, this.request.getActivationCode()))
                return CreateResult(false, getString(R.string.company_activating_error));

            if(!RegisterTwoFactorDevice(request))
                return CreateResult(false, getString(R.string.tf_registering_device_result_error));


            return CreateResult(true, null);
        }

        @Override
        protected void onPostExecute(PrepareDeviceTaskResult result) {
            dialog.dismiss();
            // Runs on the UI thread, so it can show dialogs or finish the activity depending on
            // the result.
            if(result.isSucceeded())
                AfterRegistered(this.request);
            else
                ShowMessageOrOffline(result.getErrorMessage());
        }

        /**
         * Returns true without a network call when the QR code has no RequestCode. With a user
         * account it registers an installation; without one it queues the device as an admin
         * device. A null response from either call gives false.
         */
        private boolean RegisterTwoFactorDevice(AppRequestResult request){
            if(StringUtils.IsNullOrEmpty(request.getRequestCode()))
                return true;                                                        // no two factor is enabled

            if(!StringUtils.IsNullOrEmpty(request.getUserAccountName())){
                this.UpdateProgress(80, getString(R.string.tf_activating_device_for_user));

                TwoFactorConnectInstallationResult result = ActivationUtils.RegisterInstallation(request.getRequestCode());

                boolean connected = result != null;
                if(connected )
                    return result.isSuccessFul();
            }
            else {
                this.UpdateProgress(80, getString(R.string.tf_activating_add_to_queue));

                TwoFactorConnectResult result = ActivationUtils.ActivateAdminDevice(request.getRequestCode());
                if(result != null)
                    return result.isSuccessful();
            }

            return false;
        }
    }

    /**
     * Used in step 2 both for scanned codes and for the code returned by the manual screen; it
     * only performs the two-factor connection, not environment activation.
     */
    private class ConnectDeviceTask extends AsyncTask<Boolean, Integer, PrepareDeviceTaskResult>{
        ProgressDialog dialog;
        Context context;
        AppRequestResult request;
        private String message;

        ConnectDeviceTask(Context context, AppRequestResult request) {
            this.context = context;
            this.request = request;
        }

        @Override
        protected void onPreExecute() {
            Resources resources = this.context.getResources();
            this.dialog = ProgressDialog.show(this.context, resources
                            .getString(R.string.process_moment),
                    frmScanEnvironment.this.getString(R.string.tf_configure_message_connect_code));
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            this.dialog.setMessage(this.message);
            int progress = values[0];
            this.dialog.setProgress(progress);
        }

        private void UpdateProgress(int progress, String message){
            this.message = message;
            this.publishProgress(progress);
        }

        @Override
        protected PrepareDeviceTaskResult doInBackground(Boolean... params) {
            UpdateProgress(30, frmScanEnvironment.this.getString(R.string.tf_configure_message_connect_code));

            // Both the request code and the user account must be present; for example, a scanned
            // QR code without UserAccountName fails here with the incorrect-QR message.
            if(StringUtils.IsNullOrWhiteSpace(this.request.getRequestCode()) || StringUtils.IsNullOrWhiteSpace(this.request.getUserAccountName()))
                return CreateResult(false, frmScanEnvironment.this.getString(R.string.tf_incorrect_qr_code));

            if(!RegisterTwoFactorDeviceStep2(this.request))
                return CreateResult(false, frmScanEnvironment.this.getString(R.string.tf_registering_device_result_error));

            return CreateResult(true, null);
        }

        /**
         * Unlike step 1, a missing request code returns false here, because connecting in step 2
         * depends on it.
         */
        private boolean RegisterTwoFactorDeviceStep2(AppRequestResult request){
            if(StringUtils.IsNullOrEmpty(request.getRequestCode()))
                return false;                                                               // no two factor is enabled

            if(!StringUtils.IsNullOrEmpty(request.getUserAccountName())){
                TwoFactorConnectInstallationResult result = ActivationUtils.RegisterInstallation(request.getRequestCode());

                // The installation must register successfully before TryActivateInstallation is
                // called; only the TwoFactorActivationSuccess status counts as success.
                if(result != null && result.isSuccessFul()){
                    // activate the registered installation
                    this.UpdateProgress(80, getString(R.string.tf_activating_device_for_user));

                    AuthorizationStatus status = AuthorizationStatusHelper.TryActivateInstallation(request.getRequestCode());

                    return status == AuthorizationStatus.TwoFactorActivationSuccess;
                }
            }
            else {
                // Queues the device as an admin device; a null result from the call counts as
                // failure.
                this.UpdateProgress(80, getString(R.string.tf_activating_add_to_queue));

                TwoFactorConnectResult result = ActivationUtils.ActivateAdminDevice(request.getRequestCode());
                if(result != null)
                    return result.isSuccessful();
            }

            return false;
        }

        @Override
        protected void onPostExecute(PrepareDeviceTaskResult result) {
            // Same handling as in PrepareDeviceTask: success goes through AfterRegistered, and
            // failure shows the error or the offline text, then restarts scanning.
            dialog.dismiss();
            if(result.isSucceeded())
                AfterRegistered(this.request);
            else
                ShowMessageOrOffline(result.getErrorMessage());
        }
    }

    //region Barcode scan non-specific

    @Override
    public void onClick(View v) {
        // Listeners for both buttons are set in RegisterEvents, so the switch only sees these two
        // view ids.
        switch (v.getId()){
            case R.id.buttonScan:
                HandleScanClicked();
                break;
            case R.id.buttonEnvironment:
                HandleManualClicked();
                break;
        }
    }

    private void HandleScanClicked(){
        // Repeat clicks, autoStart resumes and permission results all reach this method, so it
        // only goes past this guard once.
        if(this.isClicked)
            return;

        // When the camera permission is missing, PermissionUtils is asked to request it and this
        // method returns; onRequestPermissionsResult calls it again once the permission is
        // granted.
        if(!HasCameraAccess())
            return;

        this.isClicked = true;

        SurfaceView preview = (SurfaceView) this.findViewById(R.id.preview_view);
        ImageButton scanButton = (ImageButton) this.findViewById(R.id.buttonScan);
        TextView scanText = (TextView) this.findViewById(R.id.scanText);


        // The scan button and its text are hidden and the camera preview is shown in their place.
        scanButton.setVisibility(View.GONE);
        preview.setVisibility(View.VISIBLE);
        scanText.setVisibility(View.GONE);

        // With autoStart, onResume calls AfterHasAccess after resuming the control, so it is not
        // called here.
        if(!autoStart)
            this.AfterHasAccess();
    }

    /**
     * Request code for the camera permission request, checked again in onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA = 1;

    private boolean HasCameraAccess(){
        return PermissionUtils.HasAccessIfNotRequestAccess(
            this,
            Manifest.permission.CAMERA,
            REQUEST_CAMERA,
            getString(R.string.permission_camera_barcode));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CAMERA) {
            // A denied or empty result leaves the scan button visible, so the user can tap it to
            // ask again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.HandleScanClicked();
            }
        }
    }

    private void HandleManualClicked(){
        // Both steps open frmOrganization with the SETMANUAL request code; in step 2 the intent
        // carries the "step" extra with value 2.
        if(this.scanStep == ScanStep.Step1) {
            Intent intent = new Intent(this, frmOrganization.class);
            intent.putExtra("step", 1);
            startActivityForResult(new Intent(this, frmOrganization.class), SETMANUAL);
        } else if(this.scanStep == ScanStep.Step2) {
            Intent intent = new Intent(this, frmOrganization.class);
            intent.putExtra("step", 2);
            startActivityForResult(intent, SETMANUAL);
        }
    }



    /**
     * Static check used by ShowMessageOrOffline; it reads the connection monitor held by the
     * global application object.
     */
    public static boolean isConnectedToInternet() {
        Global application = Global.getGlobalApplicationContext();
        return application.getConnectionMonitor().getState() == ConnectionMonitor.State.CONNECTED;
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the manual screen's result is handled here; every other request code goes to the
        // superclass.
        if(requestCode == SETMANUAL){
            this.HandleManualResult(resultCode, data);
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void HandleManualResult(int resultCode, Intent data){
        // In step 1 a RESULT_OK from the manual screen is passed on to this activity's caller and
        // the activity finishes; any other result code leaves the user on the scan screen.
        if(this.scanStep == ScanStep.Step1){
            if(resultCode != Activity.RESULT_OK)
                return;
            this.setResult(resultCode);
            this.finish();
        }else if(this.scanStep == ScanStep.Step2){
            if(resultCode != Activity.RESULT_OK)
                return;
            // In step 2 the returned extras must contain "code"; without extras or without that
            // key nothing happens.
            Bundle bundle = data.getExtras();
            if(bundle == null)
                return;
            if(!bundle.containsKey("code"))
                return;

            String code = bundle.getString("code");
            // The manual code becomes the request code, with no activation code and the fixed
            // account name "manual". That passes ConnectDeviceTask's account check and, on
            // success, leads to AfterRegisteredSingleUserStep2.
            AppRequestResult request = new AppRequestResult(code, null, "manual");
            ConnectDeviceTask task = new ConnectDeviceTask(this, request);
            task.execute();
        }
    }
    //endregion

}
