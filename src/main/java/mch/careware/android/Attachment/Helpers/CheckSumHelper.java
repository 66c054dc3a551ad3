package mch.careware.android.Attachment.Helpers;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Creates a CheckSum of a file
 */
public class CheckSumHelper {

    /**
     * Gets the MD5 hash of a file
     * <p/>
     * can return NULL if an exception occurs
     *
     * @param fileName - fullname + path of the file you want the hash of
     */
    public static String GetHash(String fileName) {
        InputStream stream = null;

        String hashtext = null;
        try {
            stream = new FileInputStream(fileName);

            byte[] buffer = new byte[1024];
            MessageDigest complete = MessageDigest.getInstance("MD5");

            if (complete == null)
                return null;

            int numRead = 0;
            // Reads until read returns -1 at end of file; reads of zero bytes are skipped, so an
            // empty file gives the digest of no input.
            while (numRead != -1) {
                numRead = stream.read(buffer);
                if (numRead > 0)
                    complete.update(buffer, 0, numRead);
            }

            hashtext = convertHashToString(complete.digest());

        } catch (Exception e) {
            // Any failure, including a missing file, makes the method return null instead of
            // throwing.
            hashtext = null;
        } finally {
            try {
                if (stream != null)
                    stream.close();
            } catch (Exception e) {
            }
        }

        return hashtext;
    }

    private static String convertHashToString(byte[] md5Bytes) {
        String returnVal = "";
        for (int i = 0; i < md5Bytes.length; i++) {
            // Adding 0x100 forces three hex digits and substring(1) drops the first one, which
            // keeps the zero padding: byte 0x0A gives "10a", then "0a".
            returnVal += Integer.toString((md5Bytes[i] & 0xff) + 0x100, 16).substring(1);
        }
        return returnVal.toUpperCase();
    }


}
