/*
 * Checks that CheckSumHelper.GetHash hashes the bytes of the file at a path into upper-case hex,
 * and returns null when no file exists there.
 */
package mch.careware.android.Attachment.Helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class CheckSumHelperTest {
	@Test
	public void hashIsTheMd5OfTheFileInUpperCaseHexAndNullWithoutFile() throws Exception {
		File file = File.createTempFile("upload", ".txt");
		Files.write(file.toPath(), "abc".getBytes("UTF-8"));
		assertEquals("900150983CD24FB0D6963F7D28E17F72", CheckSumHelper.GetHash(file.getPath()));
		// The suffix gives a path that was never created.
		assertNull(CheckSumHelper.GetHash(file.getPath() + ".missing"));
	}
}
