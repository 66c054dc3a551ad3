/*
 * Debounces barcode decoding by accepting a result only after the same code has been read on
 * repeated scans spaced apart in time. Static state holds the first result, the time of the latest
 * matching read and the number of equal reads so far. WasCorrectScan advances that state on each
 * call and clears it after a mismatch or a success. Reads closer than TimeInBetween to the
 * previous one are ignored, and a gap longer than MaxTimeInBetween restarts from the current
 * result.
 */
package mch.careware.android.Utils;

import com.manateeworks.BarcodeScanner.MWResult;

import java.util.Arrays;

public class BarcodeVerificationHelper {
    /**
     * Null means no scan sequence is in progress. It is updated on each matching read, so both
     * time windows are measured from the latest match, not the first read.
     */
    private static Nullable<Long> lastScanTime;
    private static MWResult lastResult;
    /**
     * Counts equal reads including the first one, which is why it starts at 1.
     */
    private static int verificationCount = 1;

    private static long MaxTimeInBetween = 2000;
    private static long TimeInBetween = 300;
    private static int RequiredEqualCount = 2;

    /**
     * With the defaults of 300 ms, 2000 ms and 2 reads, a read at t=0 is stored and returns false,
     * and the same code at t=100 is ignored as too soon. At t=500 it matches, the count reaches 2,
     * the state is cleared and true is returned. A lone second read at t=2600 would instead
     * restart the sequence from that read and return false.
     */
    public static boolean WasCorrectScan(MWResult result){

        long currentTime = System.currentTimeMillis();

        LogUtils.LogDebug("BarcodeVerification", "WasCorrectScan was called");
        if(lastScanTime==null){
            LogUtils.LogDebug("BarcodeVerification", "Initial scan was set at: " + Long.toString(currentTime));
            LogUtils.LogDebug("BarcodeVerification", "Verification count: 1");
            SetInitialScan(result, currentTime);
            return false;
        }else if(WasTimeMaxedOut(currentTime)){
            LogUtils.LogDebug("BarcodeVerification", "Time out expired between scans. Resetting verification.");
            SetInitialScan(result, currentTime);
        }else if(WasTimeTooShort(currentTime)){
            LogUtils.LogDebug("BarcodeVerification", "Time between scans not yet reached, Waiting a bit longer.");
            return false;
        }else{
            LogUtils.LogDebug("BarcodeVerification", "Verifying if scans are equal.");
            return VerifyEqualScans(result, currentTime);
        }
        return false;
    }

    private static void SetInitialScan(MWResult result, long currentTime){
        LogUtils.LogDebug("BarcodeVerification", "SetInitialScan was called");

        lastResult = result;
        lastScanTime = new Nullable<>(currentTime);
        verificationCount = 1;
    }

    private static void ClearInitialScan() {
        LogUtils.LogDebug("BarcodeVerification", "ClearInitialScan was called");

        lastResult = null;
        lastScanTime = null;
        verificationCount = 1;
    }

    private static boolean WasTimeMaxedOut(long currentTime) {
        return lastScanTime == null ||
                currentTime < lastScanTime.getValue() ||
                currentTime - lastScanTime.getValue() > MaxTimeInBetween;
    }

    private static boolean WasTimeTooShort(long currentTime){
        return lastScanTime == null ||
                currentTime < lastScanTime.getValue() ||
                currentTime - lastScanTime.getValue() < TimeInBetween;
    }

    /**
     * On a mismatch the differing read is not kept; the state is cleared and the next call starts
     * a new sequence. On a match the count rises and the time window restarts from this read.
     */
    private static boolean VerifyEqualScans(MWResult result, long currentTime){
        LogUtils.LogDebug("BarcodeVerification", "VerifyEqualScans was called.");
        if (!AreEqualScans(result)){
            LogUtils.LogDebug("BarcodeVerification", "Scans were not equal");
            ClearInitialScan();
            return false;
        }else{
            LogUtils.LogDebug("BarcodeVerification", "Scans were equal");
            verificationCount++;
            lastScanTime = new Nullable<>(currentTime);
            LogUtils.LogDebug("BarcodeVerification", "Verification count: " + Integer.toString(verificationCount));
            boolean wasSuccessful = IsVerificationCountReached();
            if (wasSuccessful) {
                LogUtils.LogDebug("BarcodeVerification", "Verification Required Count " + Integer.toString(RequiredEqualCount) + " was reached");
                ClearInitialScan();
            } else {
                LogUtils.LogDebug("BarcodeVerification", "Verification Required Count " + Integer.toString(RequiredEqualCount) + " was not reached");
            }
            return wasSuccessful;
        }
    }

    private static boolean IsVerificationCountReached() {
        return verificationCount >= RequiredEqualCount;
    }

    /**
     * Compares raw bytes, GS1 flag, length, type and text, where two null texts count as equal. A
     * null result on either side makes the scans unequal.
     */
    private static boolean AreEqualScans(MWResult result) {
        LogUtils.LogDebug("BarcodeVerification", "AreEqualScans was called.");
        if (lastResult == null || result == null) {
            LogUtils.LogDebug("BarcodeVerification", "lastResult or currentResult is NULL.");
            return false;
        }

        return Arrays.equals(lastResult.bytes, result.bytes) &&
                (lastResult.isGS1 == result.isGS1) &&
                (lastResult.bytesLength == result.bytesLength) &&
                (lastResult.type == result.type) &&
                (lastResult.text == null && result.text == null ||
                        lastResult.text != null && lastResult.text.equals(result.text));
    }
}
