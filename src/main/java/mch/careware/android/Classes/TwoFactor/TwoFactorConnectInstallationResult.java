/*
 * Plain data holder for the outcome of connecting an installation: the installation id and both
 * connect request codes as Strings, plus a successFul flag. The flag is a primitive boolean, so it
 * reads false until setSuccessFul(true) is called. No field is validated or derived.
 */
package mch.careware.android.Classes.TwoFactor;

public class TwoFactorConnectInstallationResult
{
    private String installationId;
    private String connectRequestCode;
    private String connectRequestCode2;
    private boolean successFul;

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

    public boolean isSuccessFul() {
        return successFul;
    }

    public void setSuccessFul(boolean successFul) {
        this.successFul = successFul;
    }
}
