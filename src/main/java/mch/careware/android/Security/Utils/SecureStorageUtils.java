package mch.careware.android.Security.Utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import mch.careware.android.Security.PinCodeExceededException;
import mch.careware.android.Utils.PreferenceUtils;
import mch.careware.android.Utils.StringUtils;

/**
 * Sign-in secrets of the device, kept in the app-private preference file HELPLINE_SECURE_SETTING:
 * the pin code (only as a salted SHA-256 hash), the tries left to enter it, the refresh token of the
 * identity provider and the name of the signed-in claim. Reset wipes them all.
 */
public final class SecureStorageUtils {

    private static final String SECURE_SETTING = "HELPLINE_SECURE_SETTING";
    private static final String PINCODE_HASH = "PinCodeHash";
    private static final String PINCODE_SALT = "PinCodeSalt";
    private static final String PINCODE_TRIES = "PinCodeTries";
    private static final String REFRESH_TOKEN = "RefreshToken";
    private static final String CLAIM_NAME = "ClaimName";

    /**
     * Wrong pin codes allowed in a row; the last one raises PinCodeExceededException.
     */
    public static final int MAX_PINCODE_TRIES = 3;

    public static boolean HasPinCode() {
        return !StringUtils.IsNullOrEmpty(PreferenceUtils.getStoredStringValue(PINCODE_HASH, SECURE_SETTING));
    }

    /**
     * Signing in with the pin uses the stored refresh token, so both must be present.
     */
    public static boolean CanSignInWithPin() {
        return HasPinCode() && !StringUtils.IsNullOrEmpty(GetRefreshToken());
    }

    /**
     * Stores a new pin code with a fresh salt and restores all tries.
     */
    public static void SetPinCode(String pinCode) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        String saltText = Base64.encodeToString(salt, Base64.NO_WRAP);

        PreferenceUtils.storeStringValue(PINCODE_SALT, saltText, SECURE_SETTING);
        PreferenceUtils.storeStringValue(PINCODE_HASH, HashPinCode(saltText, pinCode), SECURE_SETTING);
        ResetPinCodeTries();
    }

    /**
     * A right pin code restores all tries. A wrong one uses up a try, and using up the last one
     * throws PinCodeExceededException.
     */
    public static boolean CheckPinCode(String pinCode) throws PinCodeExceededException {
        if (!HasPinCode())
            return false;

        String saltText = PreferenceUtils.getStoredStringValue(PINCODE_SALT, SECURE_SETTING);
        String storedHash = PreferenceUtils.getStoredStringValue(PINCODE_HASH, SECURE_SETTING);
        if (MessageDigest.isEqual(storedHash.getBytes(Charset.forName("UTF-8")),
                HashPinCode(saltText, pinCode).getBytes(Charset.forName("UTF-8")))) {
            ResetPinCodeTries();
            return true;
        }

        int triesLeft = GetPinCodeTries() - 1;
        PreferenceUtils.storeIntValue(PINCODE_TRIES, triesLeft, SECURE_SETTING);
        if (triesLeft <= 0)
            throw new PinCodeExceededException();
        return false;
    }

    /**
     * The tries left to enter the pin code.
     */
    public static int GetPinCodeTries() {
        return PreferenceUtils.getStoredIntValue(PINCODE_TRIES, SECURE_SETTING, MAX_PINCODE_TRIES);
    }

    /**
     * True once a wrong pin code has been entered since the last right one.
     */
    public static boolean AttemptedPinCodeTry() {
        return GetPinCodeTries() < MAX_PINCODE_TRIES;
    }

    /**
     * A fingerprint sign-in counts as a right pin code.
     */
    public static void SignedInWithBiometrics() {
        ResetPinCodeTries();
    }

    public static String GetRefreshToken() {
        return PreferenceUtils.getStoredStringValue(REFRESH_TOKEN, SECURE_SETTING);
    }

    /**
     * Null removes the token.
     */
    public static void SetRefreshToken(String refreshToken) {
        PreferenceUtils.storeStringValue(REFRESH_TOKEN, refreshToken, SECURE_SETTING);
    }

    public static String GetClaimName() {
        return PreferenceUtils.getStoredStringValue(CLAIM_NAME, SECURE_SETTING);
    }

    public static void SetClaimName(String claimName) {
        PreferenceUtils.storeStringValue(CLAIM_NAME, claimName, SECURE_SETTING);
    }

    public static void Reset() {
        PreferenceUtils.clearValues(SECURE_SETTING);
    }

    private static void ResetPinCodeTries() {
        PreferenceUtils.storeIntValue(PINCODE_TRIES, MAX_PINCODE_TRIES, SECURE_SETTING);
    }

    private static String HashPinCode(String saltText, String pinCode) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(saltText.getBytes(Charset.forName("UTF-8")));
            return Base64.encodeToString(digest.digest(pinCode.getBytes(Charset.forName("UTF-8"))), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
