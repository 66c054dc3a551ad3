/*
 * onCreateView builds a FingerprintUiHelper over the dialog's icon and status text, and the helper
 * reports back through onAuthenticated and onError. The lifecycle drives the sensor: onResume
 * starts listening with the crypto object from setCryptoObject, onPause stops listening and
 * onDestroyView disposes of the helper. setCryptoObject and setStage therefore have to be called
 * before the dialog resumes.
 */
package mch.careware.android.Gui.Fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import mch.careware.android.Gui.frmPincode;
import mch.careware.android.R;
import mch.careware.android.Utils.FingerprintUiHelper;

/**
 * Asks for a fingerprint over the pin-code screen. A recognised fingerprint signs the user in
 * through frmPincode.AuthenticatedFromFingerPrint; cancel or an error closes the dialog and leaves
 * the pin code.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthenticationDialogFragment extends DialogFragment implements FingerprintUiHelper.Callback {

    /**
     * FINGERPRINT is the only stage, so the check in onResume holds whenever setStage has not been
     * given null.
     */
    public enum Stage {
        FINGERPRINT
    }

    private FingerprintManager.CryptoObject mCryptoObject;
    private FingerprintUiHelper mFingerprintUiHelper;
    private Stage mStage = Stage.FINGERPRINT;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept across configuration changes, so the crypto object is not lost.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.fingerprint_dialog_title);
        View v = inflater.inflate(R.layout.fingerprint_dialog, container, false);

        Button cancelButton = (Button) v.findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // The callback is held through a WeakReference, so the helper keeps no strong reference to
        // this fragment.
        mFingerprintUiHelper = new FingerprintUiHelper(
                getActivity().getSystemService(FingerprintManager.class),
                (ImageView) v.findViewById(R.id.fingerprint_icon),
                (TextView) v.findViewById(R.id.fingerprint_status),
                new WeakReference<FingerprintUiHelper.Callback>(this));
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mStage == Stage.FINGERPRINT) {
            mFingerprintUiHelper.startListening(mCryptoObject);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Listening stops on each pause and restarts in onResume, so the sensor is not held while
        // the dialog is hidden.
        mFingerprintUiHelper.stopListening();
    }

    @Override
    public void onDestroyView() {
        if (mFingerprintUiHelper != null) {
            mFingerprintUiHelper.dispose();
        }
        super.onDestroyView();
    }

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        mCryptoObject = cryptoObject;
    }

    public void setStage(Stage stage) {
        mStage = stage;
    }

    @Override
    public void onAuthenticated() {
        // The activity is taken before dismissing, because the fragment may be detached once the
        // dialog is dismissed.
        Activity activity = getActivity();
        // dismissAllowingStateLoss lets a callback close the dialog even when it arrives after the
        // activity's state has been saved.
        dismissAllowingStateLoss();
        if (activity instanceof frmPincode) {
            ((frmPincode) activity).AuthenticatedFromFingerPrint();
        }
    }

    @Override
    public void onError() {
        dismissAllowingStateLoss();
    }
}
