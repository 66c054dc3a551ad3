package mch.careware.android.Classes.TwoFactor;

/**
 * The outcome of preparing or connecting the device, with the message to show when it failed.
 */
public class PrepareDeviceTaskResult
{
    private boolean succeeded;
    private String errorMessage;

    public boolean isSucceeded() {
        return succeeded;
    }

    public void setSucceeded(boolean succeeded) {
        this.succeeded = succeeded;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
