/*
 * Wraps the server calls and local resets that activate this device against an environment, and
 * maps two-factor authorization outcomes to user-facing text. Typical use: GetCodeEnvironments
 * lists the environments an activation code allows, ActivateEnvironment registers this device's id
 * with the chosen one, and ActivateDeviceResult then wipes local data and stores that environment.
 * RegisterInstallation and ActivateAdminDevice send two-factor connect requests built from the
 * device id and name. Most server-facing methods swallow every exception and return null or false,
 * so callers only see a failed result.
 */
package mch.careware.android.Utils;

import android.content.Context;

import java.util.List;

import mch.careware.android.ApplicationConfig;
import mch.careware.android.Classes.EnvironmentResult;
import mch.careware.android.Classes.TwoFactor.AuthorizationStatus;
import mch.careware.android.Classes.TwoFactor.TwoFactorConnectInstallation;
import mch.careware.android.Classes.TwoFactor.TwoFactorConnectInstallationResult;
import mch.careware.android.Classes.TwoFactor.TwoFactorConnectRequest;
import mch.careware.android.Classes.TwoFactor.TwoFactorConnectResult;
import mch.careware.android.Classes.TwoFactor.TwoFactorPlatform;
import mch.careware.android.Connection.ConnectionMonitor;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Security.Utils.SecureStorageUtils;

public class ActivationUtils {

    /**
     * Any exception, including one thrown while getting the activation instance, becomes null
     * rather than an empty list, so callers must check for null.
     */
    public static List<EnvironmentResult> GetCodeEnvironments(String activationCode) {
        try {
            return CommunicationFactory.getActivationInstance(Global.getGlobalApplicationContext()).RetrieveEnvironments(activationCode, ApplicationConfig.GetApplicationName());
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * A null environment throws inside the try and so yields false rather than an exception.
     */
    public static boolean ActivateEnvironment(EnvironmentResult environment, String activationCode){
        try{
            String  deviceid = DeviceUtils.GetDeviceId();
            return CommunicationFactory.getActivationInstance(Global.getGlobalApplicationContext()).ActivateEnvironment(environment.getEnvironmentID(),activationCode,deviceid);
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean ActivateDeviceResult(EnvironmentResult environment, String activationCode){
        try{
            // The database, attachments and employee preferences are cleared before the new
            // environment is stored; if storing then throws, the wipe has already happened and the
            // method still returns false.
            DatabaseHelper.getInstance().ReCreateDatabase();
            AttachmentUtils.CleanUpFiles(Global.getGlobalApplicationContext(),0);
            EmployeePreferenceUtils.ClearStore();
            boolean result = StoreEnvironment(environment,activationCode);
            // Reload runs only after StoreEnvironment, so it runs with the new environment already
            // stored.
            CommunicationFactory.Reload();
            return result;
        } catch (Exception ex) {
        }
        return false;
    }

    public static TwoFactorConnectInstallationResult RegisterInstallation(String connectRequestCode){
        try {
            String deviceId = DeviceUtils.GetDeviceId();
            // Uses the on/off-line instance rather than the activation instance; the device id
            // serves as the installation id, and null is returned on any failure.
            TwoFactorConnectInstallation params = new TwoFactorConnectInstallation();
            params.setConnectRequestCode(connectRequestCode);
            params.setInstallationId(deviceId);
            params.setFriendlyName(DeviceUtils.GetDeviceName());
            return CommunicationFactory.getOnOffLineInstance(Global.getGlobalApplicationContext()).RegisterInstallation(params);
        } catch (Exception ex) {
        }
        return null;
    }

    public static TwoFactorConnectResult ActivateAdminDevice(String connectRequestCode){
        try {
            String deviceId = DeviceUtils.GetDeviceId();
            TwoFactorConnectRequest params = new TwoFactorConnectRequest();
            params.setConnectRequestCode(connectRequestCode);
            params.setInstallationId(deviceId);
            params.setFriendlyName(DeviceUtils.GetDeviceName());
            // The only field this request adds over RegisterInstallation's payload is the
            // platform, fixed to Android.
            params.setPlatform(TwoFactorPlatform.Android);
            return CommunicationFactory.getOnOffLineInstance(Global.getGlobalApplicationContext()).ActivateAdminDevice(params);
        } catch (Exception ex) {
        }
        return null;
    }

    private static boolean StoreEnvironment(EnvironmentResult environment, String activationCode){
        // Passes all environment fields, including the identity settings, unchanged to
        // ReferenceUtils; its boolean is the result.
        return ReferenceUtils.StoreNewEnvironment(environment.getEnvironmentID(), environment.getCustomerName(), activationCode, environment.getLocationUri(), environment.getLocationName(), environment.getUseIdentity(), environment.getIdentityUrl(), environment.getIdentityHomeRealm(), environment.getIdentityRealm(),environment.getIdentityApplicationKey(),environment.getIdentityClientId(),environment.getIdentityClientSecret(),environment.getIdentityVersion());
    }

    /**
     * Clears secure storage, then the database, then attachments, with no try/catch, so any
     * failure propagates. Unlike ActivateDeviceResult, it leaves employee preferences alone and
     * does not reload CommunicationFactory.
     */
    public static void ResetConfiguration(){
        SecureStorageUtils.Reset();
        DatabaseHelper.getInstance().ReCreateDatabase();
        AttachmentUtils.CleanUpFiles(Global.getGlobalApplicationContext(),0);
    }

    public static String GetMessageForStatus(Context context, AuthorizationStatus status) {
        return GetMessageForStatus(context, status, null);
    }

    public static String GetMessageForStatus(Context context, AuthorizationStatus status, Boolean isConnected) {
        // A null flag means "ask the connection monitor now"; callers that already know the state
        // can pass it in to skip the lookup.
        if (isConnected == null) {
            isConnected = isConnectedToInternet();
        }
        // Being offline overrides every status, so the offline message wins even for a revoked
        // status. When connected, status must not be null, because a Java switch on a null enum
        // throws NullPointerException.
        if (!isConnected) {
            return context.getString(R.string.result_error_offline);
        }

        switch (status) {
            case Unknown:
            case TwoFactorActivationError:
                return context.getString(R.string.tf_activation_result_error);
            case TokenError:
                return context.getString(R.string.tf_status_credentials);
            case NotAuthorized:
                return context.getString(R.string.login_noright);
            case ServerError:
                return context.getString(R.string.tf_status_unknown);
            case TwoFactorRevoked:
                return context.getString(R.string.tf_revoked_access);
            default:
                // Any status not listed above gets the generic unknown text plus the enum
                // constant's name, joined as "<unknown text> - <name>".
                return context.getString(R.string.tf_status_unknown) + " - " + status.name();

        }
    }

    public static boolean isConnectedToInternet() {
        // Only the CONNECTED state counts as online; every other monitor state is treated as
        // offline.
        return Global.getGlobalApplicationContext().getConnectionMonitor().getState() == ConnectionMonitor.State.CONNECTED;
    }
}
