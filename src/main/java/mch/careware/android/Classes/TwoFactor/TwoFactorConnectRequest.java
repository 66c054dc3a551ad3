/*
 * Plain data holder for a two-factor connect request, pairing a user name with the installation
 * id, two connect request codes, a platform and a friendly name. Every setter stores its value as
 * given, with no checks, so null or empty values pass through unchanged.
 */
package mch.careware.android.Classes.TwoFactor;

public class TwoFactorConnectRequest
{
    private String userName;
    private String installationId;
    private String connectRequestCode;
    private String connectRequestCode2;
    /**
     * Uses the TwoFactorPlatform enum rather than a raw code; calling getValue on it yields the
     * integer, for example 1 for Android.
     */
    private TwoFactorPlatform platform;
    private String friendlyName;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getInstallationId() {
        return installationId;
    }

    public void setInstallationId(String installationId) {
        this.installationId = installationId;
    }

    public String getConnectRequestCode() {
        return connectRequestCode;
    }

    public void setConnectRequestCode(String connectRequestCode) {
        this.connectRequestCode = connectRequestCode;
    }

    public String getConnectRequestCode2() {
        return connectRequestCode2;
    }

    public void setConnectRequestCode2(String connectRequestCode2) {
        this.connectRequestCode2 = connectRequestCode2;
    }

    public TwoFactorPlatform getPlatform() {
        return platform;
    }

    public void setPlatform(TwoFactorPlatform platform) {
        this.platform = platform;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }
}
