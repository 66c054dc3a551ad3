/*
 * Checks that AeSimpleSHA1.SHA1 returns the SHA-1 digest as 40 lower-case hex digits, for plain
 * text, for empty text and for text with a non-ASCII character.
 */
package mch.careware.android.Utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AeSimpleSHA1Test {
    @Test
    public void hashIsLowerCaseHexOfTheUtf8Text() {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", AeSimpleSHA1.SHA1("abc"));
        assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", AeSimpleSHA1.SHA1(""));
        // The euro sign makes the text non-ASCII, so this digest depends on how the text is turned
        // into bytes.
        assertEquals("6d9a062b09e2acfeccbeb6547311b442a8e804f3", AeSimpleSHA1.SHA1("wachtwoord\u20ac"));
    }
}
