/*
 * Decides whether fingerprint login can be offered and, if so, shows the fingerprint dialog over
 * the pincode screen. RequestFingerPrintAuthentication runs the chain: CanUseFingerPrint checks
 * API level, permission, an enrolled sensor and a secure lock screen. generateKey then creates an
 * AES key under KeyName in the Android Key Store, and cipherInit reads that key back by name into
 * an encrypt-mode cipher. The cipher is wrapped in a crypto object for the dialog. When any step
 * returns false or null, the request stops without showing anything.
 */
package mch.careware.android.Utils;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import mch.careware.android.Global;
import mch.careware.android.Gui.Fragments.FingerprintAuthenticationDialogFragment;
import mch.careware.android.Gui.frmPincode;

public class FingerPrintUtils
{
    /**
     * Alias shared by generateKey, which stores the key under it, and cipherInit, which reads the
     * key back by it, so both must use the same value.
     */
    public static String KeyName = "helpLineFingerPrint";
    /**
     * Runtime permission that CanUseFingerPrint checks through PermissionUtils before offering
     * fingerprint login.
     */
    public static String Permission = "android.permission.USE_FINGERPRINT";
    private static String DIALOG_FRAGMENT_TAG = "fingerFragment";

    /**
     * Returns true only when all four checks pass, checking the API level first so that no
     * fingerprint API is touched below Android 6.0.
     */
    public static boolean CanUseFingerPrint()
    {
        if (HasRequiredApi() == false) { return false; }
        Context ctx = Global.getGlobalApplicationContext();

        if (PermissionUtils.HasAccess(ctx, Permission) == false)
        {
            return false;
        }

        if (HasFingerPrintOption(ctx) == false)
        {
            return false;
        }

        if (IsKeySecured(ctx) == false)
        {
            return false;
        }

        return true;
    }

    /**
     * Repeats the API check so it can be called on its own; otherwise true only when a sensor
     * exists and at least one fingerprint is enrolled.
     */
    public static boolean HasFingerPrintOption(Context context)
    {
        if (HasRequiredApi() == false) { return false; }
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);

        if (!fingerprintManager.isHardwareDetected()) {
            // Device doesn't support fingerprint authentication
            return false;
        } else if (!fingerprintManager.hasEnrolledFingerprints()) {
            // User hasn't enrolled any fingerprints to authenticate with
            return false;
        } else {
            // Everything is ready for fingerprint authentication
            return true;
        }
    }

    /**
     * A secure lock screen (PIN, pattern or password) is required because Android refuses to
     * generate keys that need user authentication without one.
     */
    private static boolean IsKeySecured(Context ctx)
    {
        KeyguardManager keyguardManager = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isKeyguardSecure();

    }

    /**
     * True from API 23 (Android 6.0, M) upward, where the platform fingerprint classes used below
     * exist.
     */
    private static boolean HasRequiredApi()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            // Fingerprint API only available on from Android 6.0 (M)
            return false;
        }
        else
        {
           return true;
        }
    }


    /**
     * Each step can end the request early: failed checks, a keystore that could not be prepared,
     * or a cipher that could not be initialised all return without a dialog.
     */
    public static void RequestFingerPrintAuthentication(WeakReference<frmPincode> parent)
    {
        if (CanUseFingerPrint() == false) { return; }

        KeyStore keyStore = generateKey();
        if (keyStore == null) { return; }

        Cipher cipher = cipherInit(keyStore);
        if (cipher == null) { return; }

    // Keeps the API 23 class FingerprintManager.CryptoObject behind a version guard.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {

        FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);

        ShowFingerPrintDialog(parent, cryptoObject);
    }
    }

    /**
     * The dialog opens at its FINGERPRINT stage in the parent pincode screen's fragment manager,
     * tagged with DIALOG_FRAGMENT_TAG, and receives the crypto object to authenticate with.
     */
    private static void ShowFingerPrintDialog(WeakReference<frmPincode> parent, FingerprintManager.CryptoObject cryptoObject)
    {
        FingerprintAuthenticationDialogFragment fragment
                = new FingerprintAuthenticationDialogFragment();
        fragment.setCryptoObject(cryptoObject);
        fragment.setStage(FingerprintAuthenticationDialogFragment.Stage.FINGERPRINT);
        fragment.show(parent.get().getFragmentManager(), DIALOG_FRAGMENT_TAG);
    }


/**
 * Initialize the {@link Cipher} instance with the created key in the {@link #generateKey} method.
 *
 * @return the initialized cipher, or {@code null} if the cipher could not be created or
 * initialized, for example when the lock screen has been disabled or reset after the key was
 * generated, or a fingerprint got enrolled after the key was generated.
 */
@TargetApi(Build.VERSION_CODES.M)
private static Cipher
cipherInit(KeyStore mKeyStore) {
    Cipher defaultCipher;

    try {
        // Transformation must match the CBC block mode and PKCS7 padding the key was generated
        // with in generateKey, or init rejects the key.
        defaultCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                                                   + KeyProperties.BLOCK_MODE_CBC + "/"
                                                   + KeyProperties.ENCRYPTION_PADDING_PKCS7);
    } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
        return null;
    }

    try {
        // Loading with a null parameter initialises the Android Key Store instance, which getKey
        // needs.
        mKeyStore.load(null);
        SecretKey key = (SecretKey) mKeyStore.getKey(KeyName, null);
        // An invalidated key, for example after new fingerprints are enrolled, is reported here as
        // KeyPermanentlyInvalidatedException and turned into a null result.
        defaultCipher.init(Cipher.ENCRYPT_MODE, key);
        return defaultCipher;
    } catch (KeyPermanentlyInvalidatedException e) {
        LogUtils.LogDebug(e.toString());
        return null;
    } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
            | NoSuchAlgorithmException | InvalidKeyException e) {
        LogUtils.LogDebug(e.toString());
        return null;
    }
}

/**
 * Creates a symmetric key in the Android Key Store which can only be used after the user has
 * authenticated with fingerprint.
 */
@TargetApi(Build.VERSION_CODES.M)
protected static KeyStore
generateKey() {
    KeyGenerator keyGenerator;
    KeyStore keyStore;

    try {
        // Provider name of the Android Key Store; keys created here never leave it.
        keyStore = KeyStore.getInstance("AndroidKeyStore");
    } catch (Exception e) {
        LogUtils.LogDebug(e.toString());
        return null;
    }

    try {
        keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                                                "AndroidKeyStore");
    } catch (NoSuchAlgorithmException |
             NoSuchProviderException e) {

        LogUtils.LogDebug(e.toString());
        return null;
    }

    try {
        keyStore.load(null);
        // The key may encrypt and decrypt with CBC and PKCS7, matching the transformation
        // cipherInit asks for.
        keyGenerator.init(new
                KeyGenParameterSpec.Builder(KeyName,
                                            KeyProperties.PURPOSE_ENCRYPT |
                                                    KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        // Require the user to authenticate with a fingerprint to authorize every use
                        // of the key
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
        // The generated key is kept by the keystore under KeyName; the returned key object is not
        // needed because cipherInit fetches it by alias.
        keyGenerator.generateKey();
    } catch (NoSuchAlgorithmException |
             InvalidAlgorithmParameterException
            | CertificateException | IOException exception) {
        LogUtils.LogDebug(exception.toString());
        return null;
    }
    return keyStore;
}


/**
 * Pairs a cipher with the keystore that holds its key.
 */
private class ChiperResult
{
    public Cipher cipher;
    public KeyStore keystore;
}

}
