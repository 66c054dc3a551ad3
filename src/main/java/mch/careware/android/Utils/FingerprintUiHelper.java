/*
 * Receives fingerprint authentication callbacks from FingerprintManager, shows them in an icon and
 * a text view, and after a delay reports the outcome to a weakly referenced Callback.
 * startListening starts authentication with a new CancellationSignal. stopListening cancels it and
 * sets mSelfCancelled so the error that follows is not shown. Errors, help and failed matches show
 * red text, which mResetErrorTextRunnable turns back into the hint after ERROR_TIMEOUT_MILLIS.
 * Success shows the success text and calls onAuthenticated after SUCCESS_DELAY_MILLIS. dispose
 * drops the views and callback; the reset runnable and showError check for that and do nothing.
 */
package mch.careware.android.Utils;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import mch.careware.android.R;

/**
 * Small helper class to manage text/icon around fingerprint authentication UI.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback
{
    /**
     * Time an error stays visible before the hint is restored, and before onError is reported
     * after a terminal error.
     */
    private static final long ERROR_TIMEOUT_MILLIS = 1600;
    /**
     * Time the success icon and text stay visible before onAuthenticated is called.
     */
    private static final long SUCCESS_DELAY_MILLIS = 1300;

    private final FingerprintManager mFingerprintManager;
    private ImageView mIcon;
    private TextView mErrorTextView;
    private CancellationSignal mCancellationSignal;
    /**
     * True while the current cancellation comes from stopListening, so onAuthenticationError skips
     * the error display and the onError report.
     */
    private boolean mSelfCancelled;
    /**
     * Weak reference so this helper does not keep the owning screen alive.
     */
    private WeakReference<Callback> mCallback;

    public FingerprintUiHelper(FingerprintManager FingerprintManager,
                        ImageView icon,
                        TextView errorTextView,
                        WeakReference<Callback> callback)
    {
        mFingerprintManager = FingerprintManager;
        mIcon = icon;
        mErrorTextView = errorTextView;
        mCallback = callback;
    }

    /**
     * Check whether the device has a Fingerprint sensor and enrolled fingerprints.
     *
     * @return true if a Fingerprint sensor is present and fingerprints are enrolled, false otherwise
     */

    private boolean isFingerprintAuthAvailable() {
        return mFingerprintManager.isHardwareDetected()
                && mFingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * Returns without authenticating when no sensor or no enrolled fingerprint is found; a new
     * session clears mSelfCancelled so its own errors are shown again, and any exception is only
     * logged.
     */
    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        try
        {
        if (!isFingerprintAuthAvailable()) {
            return;
        }
        mCancellationSignal = new CancellationSignal();
        mSelfCancelled = false;
        mFingerprintManager.authenticate(cryptoObject, mCancellationSignal, 0 /* flags */, this, null);
        mIcon.setImageResource(R.drawable.input_finger_dialog);
        }
        catch (Exception e)
        {
            LogUtils.LogDebug("FingerprintUiHelper exception in: startListening, exception: " + e);
        }
    }

    /**
     * The flag is set before cancel() so the error callback produced by the cancellation already
     * sees it.
     */
    public void stopListening() {
        try
        {
        if (mCancellationSignal != null) {
            mSelfCancelled = true;
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
        }
        catch (Exception e)
        {
            LogUtils.LogDebug("FingerprintUiHelper exception in: stopListening, exception: " + e);
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, final CharSequence errString) {
        if (!mSelfCancelled) {
            showError(errString);
            if(mIcon != null)
            {
            mIcon.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    try
                    {
                    // Runs ERROR_TIMEOUT_MILLIS after the error is shown; any exception while
                    // reporting onError is logged.
                    if (mCallback != null)
                    {
                        mCallback.get().onError();
                    }
                    }
                    catch (Exception e)
                    {
                        LogUtils.LogDebug("FingerprintUiHelper exception in: mIcon.postDelayed, exception: " + e);
                    }

                }
            }, ERROR_TIMEOUT_MILLIS);
        }
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showError(helpString);
    }

    /**
     * A non-matching finger only shows the not-recognised message; the Callback is not notified.
     */
    @Override
    public void onAuthenticationFailed() {
        showError(mIcon.getResources().getString(
                R.string.fingerprint_not_recognized));
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        try
        {
        // Cancels a pending reset from an earlier error so the hint does not overwrite the success
        // text.
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        mIcon.setImageResource(R.drawable.ic_fingerprint_success);
        mErrorTextView.setTextColor(
                mErrorTextView.getResources().getColor(R.color.action_grey, null));
        mErrorTextView.setText( mErrorTextView.getResources().getString(R.string.fingerprint_success));
        mIcon.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    if (mCallback.get() != null)
                    {
                        mCallback.get().onAuthenticated();
                    }
                }
                catch (Exception e)
                {
                    LogUtils.LogDebug("FingerprintUiHelper exception in: mIcon.postDelayed, exception: " + e);
                }
            }
        }, SUCCESS_DELAY_MILLIS);
        }
        catch (Exception e)
        {
            LogUtils.LogDebug("FingerprintUiHelper exception in: onAuthenticationSucceeded, exception: " + e);
        }
    }

    /**
     * Guarded on the text view and its resources so calls after dispose do nothing.
     */
    private void showError(CharSequence error) {

        if (mErrorTextView != null && mErrorTextView.getResources() != null)
        {
        try
        {
        mIcon.setImageResource(R.drawable.ic_fingerprint_error);
        mErrorTextView.setText(error);
        mErrorTextView.setTextColor(
                mErrorTextView.getResources().getColor(R.color.warning_red, null));
        // Removing before posting keeps a single pending reset, so each error gets the full
        // timeout: errors at 0 ms and 1000 ms reset the text at 2600 ms, not 1600 ms.
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        mErrorTextView.postDelayed(mResetErrorTextRunnable, ERROR_TIMEOUT_MILLIS);
            }
            catch (Exception e)
            {
                LogUtils.LogDebug("FingerprintUiHelper exception in: showError, exception: " + e);
            }
        }

    }

    /**
     * Restores the grey hint and finger icon after an error; returns early once dispose has
     * cleared the text view.
     */
    private Runnable mResetErrorTextRunnable = new Runnable() {
        @Override
        public void run()
        {
            try
            {
            if(mErrorTextView == null || mErrorTextView.getResources() == null)
            { return; }

            mErrorTextView.setTextColor(
                    mErrorTextView.getResources().getColor(R.color.action_grey, null));
            mErrorTextView.setText(
                    mErrorTextView.getResources().getString(R.string.fingerprint_hint));
            mIcon.setImageResource(R.drawable.input_finger_dialog);
        }
        catch (Exception e)
        {
            LogUtils.LogDebug("FingerprintUiHelper exception in: mResetErrorTextRunnable, exception: " + e);
        }
        }

    };

    /**
     * Implemented by the owner to receive the final authentication outcome.
     */
    public interface Callback {

        void onAuthenticated();

        void onError();
    }

    /**
     * Clearing these references lets the owner and its views be released; later showError and
     * reset calls then return without touching the UI.
     */
    public void dispose()
    {
        mCallback = null;
        mIcon = null;
        mErrorTextView = null;
    }
}
