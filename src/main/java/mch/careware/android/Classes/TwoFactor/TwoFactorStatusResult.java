/*
 * Plain data holder for a two-factor status reply: the installation id, the security level and
 * status as enums, and whether the device is shared. The enum fields stay null until they are set.
 */
package mch.careware.android.Classes.TwoFactor;

public class TwoFactorStatusResult
{
    private String installationId;
    private SecurityLevelType securityLevel;
    private TwoFactorStatus status;
    /**
     * Primitive boolean that defaults to false; its accessors are isSharedDevice and
     * setSharedDevice, and the setter drops the is prefix.
     */
    private boolean isSharedDevice;

    public String getInstallationId() {
        return installationId;
    }

    public void setInstallationId(String installationId) {
        this.installationId = installationId;
    }

    public SecurityLevelType getSecurityLevel() {
        return securityLevel;
    }

    public void setSecurityLevel(SecurityLevelType securityLevel) {
        this.securityLevel = securityLevel;
    }

    public TwoFactorStatus getStatus() {
        return status;
    }

    public void setStatus(TwoFactorStatus status) {
        this.status = status;
    }

    public boolean isSharedDevice() {
        return isSharedDevice;
    }

    public void setSharedDevice(boolean sharedDevice) {
        isSharedDevice = sharedDevice;
    }
}
