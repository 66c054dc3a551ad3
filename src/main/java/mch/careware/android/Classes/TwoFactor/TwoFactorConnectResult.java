/*
 * Holds whether a connect attempt succeeded, plus an error code string; Successful starts as false
 * and errorCode starts as null.
 */
package mch.careware.android.Classes.TwoFactor;

public class TwoFactorConnectResult
{
    private boolean Successful;
    private String errorCode;

    public boolean isSuccessful() {
        return Successful;
    }

    public void setSuccessful(boolean successful) {
        Successful = successful;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
