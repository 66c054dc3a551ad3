/*
 * Pins the text that CSVHelper.CreateCSV builds: UUIDs each in single quotes, ints bare, joined by
 * commas with no spaces, and empty text for an empty list or array.
 */
package mch.careware.android.Utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;

public class CSVHelperTest {
    @Test
    public void idsAreQuotedAndNumbersAreNot() {
        UUID a = UUID.fromString("00000000-0000-0000-0000-00000000000a");
        UUID b = UUID.fromString("00000000-0000-0000-0000-00000000000b");

        assertEquals("'" + a + "','" + b + "'", CSVHelper.CreateCSV(Arrays.asList(a, b)));
        // A negative number keeps its minus sign and, like every int, gets no quotes.
        assertEquals("1,-12,20480", CSVHelper.CreateCSV(new int[]{1, -12, 20480}));
    }

    @Test
    public void emptyInputGivesEmptyText() {
        assertEquals("", CSVHelper.CreateCSV(Collections.<UUID>emptyList()));
        assertEquals("", CSVHelper.CreateCSV(new int[0]));
    }
}
