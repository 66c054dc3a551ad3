/*
 * Holds one static validation listener so that a separately started barcode scanner can ask the
 * form to match each scanned code and can hand back the final list. A listener must be registered
 * first. Match requests are passed on to it. Finishing, cancelling or resetting drops it, so each
 * scan session needs a new registration.
 */
package HelpLine.Forms.ActivityCommunicators;

import HelpLine.Forms.Events.FormBarcodeScanValidationListener;
import HelpLine.Forms.Models.Content.BarcodeArrayContentModel;
import HelpLine.Forms.Models.Results.BarcodeScanMatchResult;

import java.util.List;

/**
 * Class which enables communication to the form after barcode scanner activity is started
 */

public class BarcodeValidationCommunicator {

    private static FormBarcodeScanValidationListener listener;

    public static void setOnBarCodeScanValidationListener(FormBarcodeScanValidationListener formBarcodeScanValidationListener) {
        listener = formBarcodeScanValidationListener;
    }

    public static BarcodeScanMatchResult handleBarCodeScanned(String code, String pattern) {
        if (listener == null) {
            // With no registered listener there is no match result, so callers get null rather
            // than a match state.
            return null;
        }

        return listener.onRequestMatchBarCode(code, pattern);
    }

    public static boolean handleBarCodeScanFinished(List<BarcodeArrayContentModel> barCodes) {
        boolean isValidationListenerAttached = false;
        if (listener != null) {
            listener.onBarCodeScanFinished(barCodes);
            isValidationListenerAttached = true;
        }
        // The listener is cleared even after delivery, so a second finish call in the same session
        // delivers nothing and returns false.
        listener = null;
        return isValidationListenerAttached;
    }

    public static void handleBarCodeScanCancelled() {
        listener = null;
    }

    public static void reset() {
        listener = null;
    }

}
