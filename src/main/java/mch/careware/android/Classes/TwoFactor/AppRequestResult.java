/*
 * Holds three strings, the request code, the activation code and the user account name, fixed once
 * by the constructor. With final fields and getters only, an instance never changes after
 * creation, and null arguments are stored as given.
 */
package mch.careware.android.Classes.TwoFactor;

/**
 * The request read from a scanned activation code.
 */
public class AppRequestResult
{
    private final String requestCode;
    private final String activationCode;
    private final String userAccountName;

    public AppRequestResult(String requestCode, String activationCode, String userAccountName)
    {
        this.requestCode = requestCode;
        this.activationCode = activationCode;
        this.userAccountName = userAccountName;
    }

    public String getRequestCode() {
        return requestCode;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public String getUserAccountName() {
        return userAccountName;
    }
}
