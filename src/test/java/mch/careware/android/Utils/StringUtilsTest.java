/*
 * Fixes the null and blank rules of the StringUtils helpers: which checks count whitespace as
 * empty, which calls turn null into empty text and which pass null through, and how the trims and
 * Truncate cut text.
 */
package mch.careware.android.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilsTest {
    @Test
    public void emptinessChecksTellBlankFromEmpty() {
        assertTrue(StringUtils.IsNullOrEmpty(null));
        assertTrue(StringUtils.IsNullOrEmpty(""));
        // Text of spaces only is not empty here; only IsNullOrWhiteSpace treats it as blank.
        assertFalse(StringUtils.IsNullOrEmpty("  "));

        assertTrue(StringUtils.IsNullOrWhiteSpace(null));
        assertTrue(StringUtils.IsNullOrWhiteSpace(" \t\n"));
        assertFalse(StringUtils.IsNullOrWhiteSpace(" a "));
        // A StringBuilder is accepted as well as a String.
        assertFalse(StringUtils.IsNullOrWhiteSpace(new StringBuilder("x")));
    }

    @Test
    public void ensureValueAndTrimsKeepNullRules() {
        assertEquals("", StringUtils.EnsureValue(null));
        assertEquals("a", StringUtils.EnsureValue("a"));
        assertNull(StringUtils.Trim(null));
        assertEquals("a", StringUtils.Trim(" a "));
        assertNull(StringUtils.TrimEnd(null));
        // TrimEnd removes only trailing whitespace, tab included, and leaves the leading space.
        assertEquals(" a", StringUtils.TrimEnd(" a \t"));
    }

    @Test
    public void trimEndWithCharRemovesEveryTrailingOccurrence() {
        // The char overload removes every trailing '/', not just one, keeps leading ones, and
        // turns "///" into empty text.
        assertEquals("https://idp/realm", StringUtils.trimEnd("https://idp/realm//", '/'));
        assertEquals("", StringUtils.trimEnd("///", '/'));
        assertEquals("/a", StringUtils.trimEnd("/a", '/'));
    }

    @Test
    public void truncateCutsOnlyLongerValues() {
        // Truncate keeps the first 3 characters; shorter text and null come back unchanged.
        assertEquals("abc", StringUtils.Truncate("abcdef", 3));
        assertEquals("ab", StringUtils.Truncate("ab", 3));
        assertNull(StringUtils.Truncate(null, 3));
    }
}
