/*
 * Checks that Crypto gives back text with non-ASCII characters under the same key, and that
 * different calls with the same text and key give different results.
 */
package HelpLine.Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CryptoTest {
    @Test
    public void decryptReturnsTheTextOnlyWithTheSameKey() {
        String encrypted = Crypto.Encrypt("{\"Id\":\"f\u00e9\"}", "key-1");

        assertEquals("{\"Id\":\"f\u00e9\"}", Crypto.Decrypt(encrypted, "key-1"));
        // A wrong key or plain text gives null rather than an exception.
        assertNull(Crypto.Decrypt(encrypted, "key-2"));
        assertNull(Crypto.Decrypt("not encrypted", "key-1"));
    }

    @Test
    public void sameTextEncryptsDifferentlyEachTime() {
        assertNotEquals(Crypto.Encrypt("a", "k"), Crypto.Encrypt("a", "k"));
    }
}
