package HelpLine.Application.Helpers;

import android.util.Base64;

import java.security.SecureRandom;

import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.PreferenceUtils;

/**
 * The key that encrypts the stored day data and form files on this device. It is 32 random bytes
 * (Base64), made on first use and kept in the app-private preference file
 * HELPLINE_ENCRYPTION_SETTING. It is not derived from anything else, so only this installation can
 * read the files.
 */
public final class EncryptionHelper {

    private static final String ENCRYPTION_SETTING = "HELPLINE_ENCRYPTION_SETTING";
    private static final String ENCRYPTION_KEY = "EncryptionKey";
    private static final Object keyLock = new Object();

    /**
     * Returns the key, creating it when there is none yet. Null when it cannot be read or stored.
     */
    public static String EnsureEncryption() {
        synchronized (keyLock) {
            try {
                String key = PreferenceUtils.getStoredStringValue(ENCRYPTION_KEY, ENCRYPTION_SETTING);
                if (key == null || key.length() == 0) {
                    byte[] random = new byte[32];
                    new SecureRandom().nextBytes(random);
                    key = Base64.encodeToString(random, Base64.NO_WRAP);
                    PreferenceUtils.storeStringValue(ENCRYPTION_KEY, key, ENCRYPTION_SETTING);
                }
                return key;
            } catch (Exception ex) {
                LogUtils.LogError("[EncryptionHelper] Unable to get the encryption key", ex);
                return null;
            }
        }
    }
}
