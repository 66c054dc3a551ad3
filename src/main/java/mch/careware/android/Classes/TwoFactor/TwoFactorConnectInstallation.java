/*
 * Plain data holder for connecting an installation: an installation id, two connect request codes
 * and a friendly name, each a String with a plain getter and setter. It carries the same codes as
 * TwoFactorConnectInstallationResult and a subset of the fields of TwoFactorConnectRequest, which
 * adds userName and platform.
 */
package mch.careware.android.Classes.TwoFactor;

public class TwoFactorConnectInstallation
{
    private String installationId;
    private String connectRequestCode;
    private String connectRequestCode2;
    private String friendlyName;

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

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }
}
