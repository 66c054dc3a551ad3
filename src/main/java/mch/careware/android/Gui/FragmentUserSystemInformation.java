/*
 * Shows the signed-in user's system details in a support Fragment: app version, environment name,
 * current network connection, a language chooser, password change options and an automatic
 * attachment download checkbox. Connection updates arrive through ConnectionHandler, which the
 * ConnectionMonitor is given with message code 791445. Each such message refreshes the connection
 * name and passes the offline state to SetOffline, which enables or disables the password control.
 * Listening starts in onCreateView and onResume and stops in onStop and onSaveInstanceState.
 * Picking another language stores the locale, applies it and restarts the screen by finishing the
 * host activity and launching ModuleUserInformation.
 */
package mch.careware.android.Gui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

import mch.careware.android.Adapter.ConfigAdapter;
import mch.careware.android.Adapter.LanguageAdapter;
import mch.careware.android.Classes.LanguageOption;
import mch.careware.android.Connection.ConnectionMonitor;
import mch.careware.android.Control.ChangePasswordControl;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.AutomaticDownloadHelper;
import mch.careware.android.Utils.EmployeePreferenceUtils;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.PermissionUtils;
import mch.careware.android.Utils.ReferenceUtils;
import mch.careware.android.Utils.StringUtils;

public class FragmentUserSystemInformation extends Fragment implements AdapterView.OnItemSelectedListener, ChangePasswordControl.IChangePasswordAction, View.OnClickListener{

    /**
     * Password change control from the layout; it is null until onCreateView runs, which is why
     * SetOffline and ResetChangePassword check it first.
     */
    private ChangePasswordControl passwordChangeHolder;
    /**
     * Loaded at most once per instance by createLanguageOptions; entry i matches entry i of
     * languages and spinner position i.
     */
    private List<LanguageOption> languageOptions;
    /**
     * Holds the last offline flag accepted by SetOffline, not whether the control is enabled; it
     * starts false, so a first SetOffline(false) changes nothing.
     */
    private boolean enabled;
    private ConnectionMonitor connectionMonitor;
    private TextView connectionNameView;
    private CheckBox checkBoxAutomaticDownload;
    /**
     * Created with the fragment so that the same instance is registered with the monitor and later
     * unregistered from it.
     */
    private ConnectionHandler connectionHandler = new ConnectionHandler(this);
    private String[] languages = null;
    /**
     * Last spinner position acted on; starting at 0 matches the spinner's initial selection, so
     * the callback the spinner fires for position 0 once its adapter is set does not trigger a
     * language change.
     */
    private int currentSelection = 0;
    private boolean listening;
    private Button changePasswordButton;
    private TextView changePassword_hIP;
    /**
     * Request code passed with the storage permission request and matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_ACCESS = 100;

    /**
     * Applies an offline flag only when it differs from the stored one and the control exists, so
     * repeated connection messages with the same state post nothing. Example: stored false,
     * SetOffline(true) posts the change and stores true; a second SetOffline(true) does nothing.
     * Needs an attached activity for runOnUiThread.
     */
    void SetOffline(final boolean offline)
    {
        if (enabled != offline && passwordChangeHolder != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // With an active identity provider the control stays disabled whatever the
                    // connection, but it is still told the online state below.
                    if(ReferenceUtils.HasActiveIdentityProvider())
                        passwordChangeHolder.setEnabled(false);
                    else
                        passwordChangeHolder.setEnabled(!offline);

                    passwordChangeHolder.SwitchOnlineOffline(!offline);
                }
            });

            // Stored at once, before the posted runnable runs, so a call arriving in between
            // compares against the new value.
            enabled = offline;
        }
    }

    /**
     * A null monitor is ignored and the current one kept; otherwise the old monitor stops
     * listening and drops the handler before the new one is started.
     */
    public void SetConnectionMonitor(ConnectionMonitor usedConnectionMonitor)
    {
        if (usedConnectionMonitor != null)
        {
            StopConnectionMonitor();
            connectionMonitor = usedConnectionMonitor;
            StartConnectionMonitor();
        }
    }

    void ResetChangePassword()
    {
        if (passwordChangeHolder != null)
        {
            passwordChangeHolder.ResetFields();
        }
    }

    boolean HasConnectionMonitor()
    {
        return connectionMonitor != null;
    }

    private void StopConnectionMonitor()
    {
        if (connectionMonitor != null)
        {
            connectionMonitor.stopListening();
            connectionMonitor.unregisterHandler(connectionHandler);
        }
    }

    /**
     * Registers the handler under 791445, the code ConnectionHandler checks, then starts listening
     * with the application context. Returns true only when an activity was attached; without one
     * the handler stays registered but startListening is not called.
     */
    private boolean StartConnectionMonitor()
    {
        if (connectionMonitor!=null && !listening)
        {
            connectionMonitor.registerHandler(connectionHandler,791445);
            if(getActivity() != null)
            {
                connectionMonitor.startListening(getActivity().getApplicationContext());
                return true;
            }
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        createLanguageOptions();
        getArguments();

        if(ReferenceUtils.HasActiveIdentityProvider())
            SetOffline(true);
    }

    /**
     * The employee identifier is the user's claim identifier when non-empty, otherwise the
     * employee number; updateLanguage derives it the same way, so the options are read and the
     * locale stored under one key.
     */
    private void createLanguageOptions() {
        if (languageOptions == null) {

            String employeeIdentifier = (StringUtils.IsNullOrEmpty(Global.getGlobalApplicationContext().getCurrentUser().getClaimIdentifier()))
                    ? Global.getGlobalApplicationContext().getEmployee().getNumber()
                    : Global.getGlobalApplicationContext().getCurrentUser().getClaimIdentifier();

            languageOptions = LanguageAdapter.getOptions(Global.getGlobalApplicationContext(), employeeIdentifier);
        }

        // Rebuilt on every call from each option's toString, keeping the display strings in the
        // same order as languageOptions.
        languages = new String[languageOptions.size()];
        for (int index = 0; index < languageOptions.size(); index++) {
            languages[index] = languageOptions.get(index).toString();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View result = inflater.inflate(R.layout.fragmentuserinformationsystem, container, false);

        connectionNameView = (TextView)result.findViewById(R.id.userinformation_connection_value);
        passwordChangeHolder = (ChangePasswordControl)result.findViewById(R.id.ChangePasswordHolder);
        if(ReferenceUtils.HasActiveIdentityProvider())
            passwordChangeHolder.setEnabled(false);
        passwordChangeHolder.AddListener(this);
        passwordChangeHolder.SetCancelText(R.string.nav_cancel);
        passwordChangeHolder.SetAcceptText(R.string.save);
        passwordChangeHolder.SetLeftHandMode(true);

        SetVersion(result);
        SetEnvironment(result);
        hideShowPasswordOption(result);
        FillSpinners(result);
        setCheckBoxAutomaticDownload(result);

        // Order matters: the monitor is started before the connection name and offline state are
        // read from it. connectionMonitor must already be set through SetConnectionMonitor,
        // because getState is called on it here without a null check.
        StartConnectionMonitor();
        SetCurrentConnectionName();
        SetOffline(connectionMonitor.getState() != ConnectionMonitor.State.CONNECTED);

        return result;
    }

    /**
     * Hides the attachments section when the A111 configuration value is missing or reads "not
     * available" after trimming and lowercasing, so " Not Available " also hides it. The checkbox
     * starts from the stored preference.
     */
    private void setCheckBoxAutomaticDownload(final View inflatedView){

        ConfigAdapter configAdapter = new ConfigAdapter();
        String onlineUsageConfig = configAdapter.getConfigurationValue("A111");

        if (onlineUsageConfig == null || onlineUsageConfig.toLowerCase().trim().equals("not available")){
            inflatedView.findViewById(R.id.AttachmentsHolder).setVisibility(View.GONE);
        }

        checkBoxAutomaticDownload = (CheckBox)inflatedView.findViewById(R.id.checkBoxAutomaticDownload);

        boolean attachmentsDownload = EmployeePreferenceUtils.getAutomaticallyDownloadAttachments();
        checkBoxAutomaticDownload.setChecked(attachmentsDownload);

        // Checking stores true and starts today's download only when storage access is already
        // held; otherwise CheckHasAccess is left to ask and onRequestPermissionsResult settles the
        // preference. Unchecking stores false straight away.
        checkBoxAutomaticDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(((CheckBox)view.findViewById(R.id.checkBoxAutomaticDownload)).isChecked()){
                     if (CheckHasAccess()) {

                         EmployeePreferenceUtils.storeAutomaticallyDownloadAttachments(true);
                         AutomaticDownloadHelper.downloadToday();
                     }

                } else {
                    EmployeePreferenceUtils.storeAutomaticallyDownloadAttachments(false);
                }
            }
        });

    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Restarts the listening stopped in onStop and refreshes the name, because the connection
        // may have changed while the fragment was stopped.
        StartConnectionMonitor();
        SetCurrentConnectionName();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        StopConnectionMonitor();
    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);

        // Reapplies the locale through LocaleUtils after a system configuration change.
        LocaleUtils.updateLocale(getContext());
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stops listening here as well, so the monitor no longer posts to the handler once state
        // has been saved.
        StopConnectionMonitor();
    }

    private void SetVersion(View result)
    {
        Activity activity = getActivity();
        // Shown when the package lookup fails.
        String version = "x.x.x";
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            version = pInfo.versionName;
        }  catch (PackageManager.NameNotFoundException ignored) {}

        TextView versionView = (TextView)result.findViewById(R.id.userinformation_version_value);
        versionView.setText(version);
    }

    private void SetEnvironment(View result) {
        View environmentContent = result.findViewById(R.id.environmentContent);

        // With a hardcoded reference the environment row is hidden; otherwise the stored
        // environment name is shown, and if the text view is missing the row keeps its layout
        // visibility.
        if (ReferenceUtils.HasHardcodedReference(getActivity())) {
            environmentContent.setVisibility(View.GONE);
            return;
        }

        TextView environmentTextView = (TextView) result.findViewById(R.id.userinformation_environment_value);

        if (environmentTextView != null) {
            String environmentName = ReferenceUtils.GetStoredEnvironmentName();
            environmentTextView.setText(environmentName);

            environmentContent.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // Only the storage request code is handled. Granted: stores true and starts today's
        // download. Denied, or empty results from an interrupted request: the checkbox is
        // unchecked and false stored, so box and preference agree.
        switch (requestCode) {
            case REQUEST_ACCESS: {
                if (grantResults.length > 0 && PermissionUtils.AllPermissionsGranted(grantResults)) {
                    EmployeePreferenceUtils.storeAutomaticallyDownloadAttachments(true);
                    AutomaticDownloadHelper.downloadToday();
                } else {
                    CheckBox checkBoxAutomaticDownload = ((CheckBox)getView().findViewById(R.id.checkBoxAutomaticDownload));

                    checkBoxAutomaticDownload.setChecked(false);
                    EmployeePreferenceUtils.storeAutomaticallyDownloadAttachments(false);
                }

                return;
            }
        }
    }

    private boolean CheckHasAccess(){

        // Returns whether WRITE_EXTERNAL_STORAGE is already held; REQUEST_ACCESS ties any request
        // made here to onRequestPermissionsResult.
        return PermissionUtils.HasAccessIfNotRequestAccess(getActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE,
                REQUEST_ACCESS, getString(R.string.permission_external_storage));
    }

    /**
     * Three cases: a non-blank claim identifier without an active identity provider shows the
     * button that opens the web account page and hides IdentityPasswordHolder; an active identity
     * provider hides that button and shows the changePassword_hIP text; with neither, the layout
     * defaults stay. The old control is hidden whenever a claim identifier is present.
     */
    private void hideShowPasswordOption(View result){

        boolean userLoggedWithGoogle = !StringUtils.IsNullOrWhiteSpace(Global.getGlobalApplicationContext().getCurrentUser().getClaimIdentifier());
        boolean hasActiveIdentityProvider = ReferenceUtils.HasActiveIdentityProvider();

        View viewOldChangePassword = result.findViewById(R.id.ChangePasswordHolder);
        viewOldChangePassword.setVisibility(userLoggedWithGoogle ? View.GONE : View.VISIBLE);

        changePasswordButton = (Button) result.findViewById(R.id.buttonChangePassword);
        LinearLayout linearLayoutChangePassword = (LinearLayout)result.findViewById(R.id.IdentityPasswordHolder);

        if(userLoggedWithGoogle && !hasActiveIdentityProvider){

            if(changePasswordButton != null){
                changePasswordButton.setOnClickListener(this);
                changePasswordButton.setVisibility(View.VISIBLE);
            }

            if(linearLayoutChangePassword != null)
                linearLayoutChangePassword.setVisibility(View.GONE);
        }else if(hasActiveIdentityProvider){
            if(changePasswordButton != null)
                changePasswordButton.setVisibility(View.GONE);

            changePassword_hIP = (TextView)result.findViewById(R.id.changePassword_hIP);

            if(changePassword_hIP != null)
                changePassword_hIP.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds, for example, "MOBILE LTE" from type "MOBILE" and subtype "LTE", or just "WIFI" when
     * the subtype is blank. A null network info or blank type shows the no-connection text, and
     * status stays null when no monitor is set.
     */
    private void SetCurrentConnectionName()
    {
        String status = null;

        if (connectionMonitor != null)
        {
            NetworkInfo networktype = connectionMonitor.getNetworkInfo();

            status = getResources().getString(R.string.networkinfo_noconnection);

            if (networktype != null && !StringUtils.IsNullOrWhiteSpace(networktype.getTypeName())) {
                status = networktype.getTypeName();

                if (!StringUtils.IsNullOrWhiteSpace(networktype.getSubtypeName())) {
                    status += " " + networktype.getSubtypeName();
                }
            }
        }

        connectionNameView.setText(status);
    }

    /**
     * Binds the display strings to the spinner; its positions match the languageOptions indexes
     * that onItemSelected and updateLanguage rely on.
     */
    private void FillSpinners(View result)
    {
        if (languages != null) {
            Spinner languageSpinner = (Spinner) result.findViewById(R.id.LanguageSpinner);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(result.getContext(), android.R.layout.simple_spinner_item, languages);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            languageSpinner.setAdapter(adapter);

            languageSpinner.setOnItemSelectedListener(this);
        }
    }

    @Override
    public void PasswordChanged(View result) {
        // DO NOTHING (NEED TO ANSWER EXPLICIT)
    }

    @Override
    public void PasswordChangedFailed(View result, boolean busyWithRestore) {
        // Clears the entered fields after a failed change.
        passwordChangeHolder.ResetFields();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
        // Reacts only to a new position, so reselecting the same entry and the initial position 0
        // callback do not restart the screen.
        if (currentSelection != position) {
            currentSelection = position;
            updateLanguage();
        }
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.buttonChangePassword){
            // Opens frmWebView at the stored identity location with "Account/" appended directly.
            Intent intent = new Intent(getActivity(), frmWebView.class);
            intent.putExtra(frmWebView.KEY_URL, ReferenceUtils.GetStoredEnvironmentIdentityLocation() + "Account/");

            startActivity(intent);
        }
    }

    /**
     * Stores the chosen language code under the employee identifier and under "0", then applies
     * the locale and restarts the screen.
     */
    private void updateLanguage(){
        String employeeIdentifier = (StringUtils.IsNullOrEmpty(Global.getGlobalApplicationContext().getCurrentUser().getClaimIdentifier()))
                ? Global.getGlobalApplicationContext().getEmployee().getNumber()
                : Global.getGlobalApplicationContext().getCurrentUser().getClaimIdentifier();

        String languageCode = languageOptions.get(currentSelection).getCode();
        ConfigAdapter.setLocalConfig(employeeIdentifier, "LOCALE", languageCode);
        ConfigAdapter.setLocalConfig("0","LOCALE", languageCode);

        LocaleUtils.updateLocale(getActivity());
        Refresh();
    }

    private void Refresh() {
        // Finishes the host activity and starts a new ModuleUserInformation so that every view is
        // rebuilt under the new locale.
        getActivity().finish();
        Intent userInformationIntent = new Intent(getActivity(), ModuleUserInformation.class);
        startActivity(userInformationIntent);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // not used
    }

    /**
     * Static, with a weak reference, so a queued message does not keep the fragment alive.
     * Messages for a fragment that is gone, has no view or is detached are dropped, because
     * SetCurrentConnectionName writes to the view and SetOffline needs the activity.
     */
    private static class ConnectionHandler extends Handler
    {
        private final WeakReference<FragmentUserSystemInformation> mActivity;

        public ConnectionHandler(FragmentUserSystemInformation activity)
        {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 791445)
            {
                FragmentUserSystemInformation fragment = mActivity.get();
                if (fragment == null || fragment.getView() == null || fragment.getActivity() == null)
                    return;
                fragment.SetCurrentConnectionName();
                fragment.SetOffline(fragment.connectionMonitor.getState() != ConnectionMonitor.State.CONNECTED);
            }
        }
    }
}
