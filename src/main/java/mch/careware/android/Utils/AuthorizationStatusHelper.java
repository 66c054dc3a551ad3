/*
 * Works out whether this installation may use the service and stores the verdict in the shared
 * static Status field, which each public entry point first resets to Unknown. Both entry points
 * require non-empty token headers before contacting the server. TryActivateInstallation then sends
 * a two-factor connect request. TryRetrieveAuthorizationStatus checks the two-factor state when
 * ReferenceUtils.IsWebApi holds, then asks the server for the employee behind the current
 * identity. The private fetch methods return null on failure and write the reason into Status, so
 * their callers return Status in that case instead of deriving a value.
 */
package mch.careware.android.Utils;

import java.util.List;

import mch.careware.android.Classes.TwoFactor.AuthorizationStatus;
import mch.careware.android.Classes.TwoFactor.TwoFactorConnectRequest;
import mch.careware.android.Classes.TwoFactor.TwoFactorConnectResult;
import mch.careware.android.Classes.TwoFactor.TwoFactorPlatform;
import mch.careware.android.Classes.TwoFactor.TwoFactorStatus;
import mch.careware.android.Classes.TwoFactor.TwoFactorStatusResult;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Global;
import mch.careware.android.WCF.CommunicationOfflineException;
import mch.careware.android.WCF.ServiceAuthorizationException;
import mch.careware.android.WCF.ServiceCommunicationException;
import mch.careware.android.WCF.TokenProvider;

import org.apache.http.message.BasicNameValuePair;

public class AuthorizationStatusHelper {

    /**
     * Returns Unknown when no token headers are available; otherwise it returns the activation
     * outcome, which is also kept in Status for later readers.
     */
    public static AuthorizationStatus TryActivateInstallation(String newUserAccount) {
        Status = AuthorizationStatus.Unknown;

        if (!TryRetrieveToken()) {
            return Status;
        }

        Status = TryActivateUserDevice(newUserAccount);

        return Status;
    }

    /**
     * Succeeds only when TokenProvider yields at least one header; a null or empty list, or any
     * exception it throws, counts as failure. It also resets Status to Unknown, which callers rely
     * on when they return Status after a false result.
     */
    public static boolean TryRetrieveToken() {
        try {
            Status = AuthorizationStatus.Unknown;
            List<BasicNameValuePair> headers = TokenProvider.GetHeaders();
            if (headers != null && headers.size() > 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * A null result means ActivateUserDevice already stored the reason in Status, for example
     * NotAuthorized after a ServiceAuthorizationException, so that reason is returned. Otherwise
     * isSuccessful picks success or error.
     */
    private static AuthorizationStatus TryActivateUserDevice(String connectRequestCode) {

        TwoFactorConnectResult twoFactorConnectResult = ActivateUserDevice(connectRequestCode);
        if (twoFactorConnectResult == null) {
            return Status;
        }

        if (twoFactorConnectResult.isSuccessful()) {
            return AuthorizationStatus.TwoFactorActivationSuccess;
        }

        return AuthorizationStatus.TwoFactorActivationError;
    }

    /**
     * Identifies this device by ID, display name and Android platform, together with the given
     * code. A null reply or an offline exception sets Status to TwoFactorActivationError, and an
     * authorization exception sets NotAuthorized; each of these returns null.
     */
    private static TwoFactorConnectResult ActivateUserDevice(String connectRequestCode) {
        try {
            TwoFactorConnectRequest connectRequest = new TwoFactorConnectRequest();
            connectRequest.setInstallationId(DeviceUtils.GetDeviceId());
            connectRequest.setFriendlyName(DeviceUtils.GetDeviceName());
            connectRequest.setConnectRequestCode(connectRequestCode);
            connectRequest.setPlatform(TwoFactorPlatform.Android);

            TwoFactorConnectResult twoFactorConnectResult = CommunicationFactory.getOnOffLineInstance(Global.getGlobalApplicationContext())
                    .ActivateUserDevice(connectRequest);
            if (twoFactorConnectResult == null) {
                Status = AuthorizationStatus.TwoFactorActivationError;
                return null;
            }

            return twoFactorConnectResult;
        } catch (CommunicationOfflineException exception) {
            Status = AuthorizationStatus.TwoFactorActivationError;
        } catch (ServiceAuthorizationException e) {
            Status = AuthorizationStatus.NotAuthorized;
        }

        return null;
    }

    /**
     * Writes the result into Status as well, so later readers see the last verdict even when the
     * inner method computed a fresh value instead of returning Status.
     */
    public static AuthorizationStatus TryRetrieveAuthorizationStatus() {
        Status = RetrieveAuthorizationStatus();
        return Status;
    }

    private static AuthorizationStatus RetrieveAuthorizationStatus() {

        Status = AuthorizationStatus.Unknown;

        if (!TryRetrieveToken()) {
            return Status;
        }

        // Any two-factor result other than Authorized ends the check here, including a failure
        // reason read from Status. Only Authorized falls through to the employee lookup.
        if (ReferenceUtils.IsWebApi()) {
            AuthorizationStatus status = TryGetTwoFactorStatusResult();
            if (status != AuthorizationStatus.Authorized) {
                return status;
            }
        }

        return GetEmployeeFromIdentityFromServerStatus();
    }

    /**
     * UnAuthorized maps to TwoFactorRequired and Revoked to TwoFactorRevoked; every other status
     * counts as Authorized. A null result returns the reason GeTwoFactorStatusResult stored, such
     * as ServerError.
     */
    private static AuthorizationStatus TryGetTwoFactorStatusResult() {
        TwoFactorStatusResult twoFactorStatusResult = GeTwoFactorStatusResult();

        if (twoFactorStatusResult == null) {
            return Status;
        }

        if (twoFactorStatusResult.getStatus() == TwoFactorStatus.UnAuthorized) {
            return AuthorizationStatus.TwoFactorRequired;
        } else if (twoFactorStatusResult.getStatus() == TwoFactorStatus.Revoked) {
            return AuthorizationStatus.TwoFactorRevoked;
        }

        return AuthorizationStatus.Authorized;
    }

    private static TwoFactorStatusResult GeTwoFactorStatusResult() {

        String deviceId = DeviceUtils.GetDeviceId();
        String deviceName = DeviceUtils.GetDeviceName();

        try {

            LogUtils.LogDebug("CarewareSmart", "AuthorizationStatusHelper: Getting two factor status for deviceId: " + deviceId);

            CommunicationFactory.ClearInstances();
            TwoFactorStatusResult twoFactorStatusResult = CommunicationFactory.getOnOffLineInstance(Global.getGlobalApplicationContext())
                    .GetTwoFactorStatus(deviceId, deviceName);
            if (twoFactorStatusResult == null) {
                Status = AuthorizationStatus.ServerError;
                return null;
            }

            LogUtils.LogDebug("CarewareSmart", "AuthorizationStatusHelper: TwoFactorStatusResult was retrieved. State = " + twoFactorStatusResult.getStatus().name()
                    + ". With security level: " + twoFactorStatusResult.getSecurityLevel().name());

            return twoFactorStatusResult;
        } catch (CommunicationOfflineException | ServiceCommunicationException e) {

            // Offline and communication failures are both reported as ServerError, while an
            // authorization failure becomes NotAuthorized.
            LogUtils.LogError("[AuthorizationStatusHelper][TwoFactorStatusResult] Error in getting two factor result: ", e);
            Status = AuthorizationStatus.ServerError;
        } catch (ServiceAuthorizationException e) {
            Status = AuthorizationStatus.NotAuthorized;
        }

        return null;
    }

    /**
     * Any non-null employee means Authorized; a null reply or either caught exception means
     * NotAuthorized. Unlike the other fetchers it does not write Status;
     * TryRetrieveAuthorizationStatus stores its result.
     */
    private static AuthorizationStatus GetEmployeeFromIdentityFromServerStatus() {
        try {
            return CommunicationFactory.getOnOffLineInstance(Global.getGlobalApplicationContext())
                    .GetEmployeeFromIdentity() != null ? AuthorizationStatus.Authorized : AuthorizationStatus.NotAuthorized;
        } catch (CommunicationOfflineException e) {
            return AuthorizationStatus.NotAuthorized;
        } catch (ServiceAuthorizationException e) {
            return AuthorizationStatus.NotAuthorized;
        }
    }

    /**
     * Last computed verdict, shared by every method here. Fetch methods write failure reasons into
     * it, and callers read them back when a fetch returns null.
     */
    public static AuthorizationStatus Status = AuthorizationStatus.Unknown;
    public static String CurrentUserAccount;
    public static String CurrentRequestCode;
    public static boolean SignInAfterReturn;
}
