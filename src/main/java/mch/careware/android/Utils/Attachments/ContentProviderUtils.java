/*
 * Copies the document behind a content URI into a local file and returns that file's path.
 * GetLocationFromContentProvider gets the row's display name through GetFileNameFromQuery, lets
 * AttachmentUtils pick a file under the inbox directory for that name, and streams the bytes
 * across with WriteFromStreamToStream. IsContentResource checks only the scheme and plays no part
 * in the copy.
 */
package mch.careware.android.Utils.Attachments;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import mch.careware.android.Utils.AttachmentUtils;

public class ContentProviderUtils{
    /**
     * The scheme is compared case-sensitively with "content", and the uri must have a scheme,
     * because a null from getScheme makes the equals call throw.
     */
    public static boolean IsContentResource(Uri uri) {
        boolean ret = false;
        if ( uri.getScheme().equals("content") )
        {
            ret = true;
        }

        return ret;
    }

    public static String GetLocationFromContentProvider(Context context, Uri uri ) {
        String ret = null;

        OutputStream output = null;
        InputStream input = null;

        try {
            String name = GetFileNameFromQuery(context, uri, MediaStore.MediaColumns.DISPLAY_NAME);

            File fname = AttachmentUtils.getReceivedFileLocation(new File(AttachmentUtils.GetInboxDir() + name));
            if ( fname.exists())
                fname.delete();

            output = new FileOutputStream(fname);
            // If openInputStream cannot open the uri it throws FileNotFoundException, which the
            // catch below turns into a null result instead of an exception.
            input = new BufferedInputStream(context.getContentResolver().openInputStream(uri));
            WriteFromStreamToStream(input, output);
            ret = fname.getAbsolutePath();
        }
        catch (FileNotFoundException e) {
            ret = null;
        }
        catch (IOException e) {
            ret = null;
        }
        finally {
            // Both streams are closed even after a failure; an error from close is only printed
            // and leaves the returned path unchanged.
            if ( input != null ) {
                try {
                    input.close();
                }
                catch ( IOException ex) {
                    ex.printStackTrace();
                }
            }
            if ( output != null ) {
                try {
                    output.close();
                }
                catch ( IOException exc ) {
                    exc.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the count actually read, so a
     * short last chunk is copied exactly; neither stream is closed here.
     */
    private static void WriteFromStreamToStream(InputStream is, OutputStream os) throws IOException {
        byte[] b = new byte[1024];
        int read;
        while ( (read = is.read(b)) != -1 ) {
            os.write(b, 0, read);
        }
    }

    public static String GetFileNameFromQuery( Context context, Uri uri, String key ) {
        final String[] projection = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE};
        String ret = null;

        // Only DISPLAY_NAME and SIZE are projected, so key should be one of them; only the first
        // row is read, and a null cursor or an empty result gives null.
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        try {
            if(cursor != null && cursor.moveToFirst()) {
                ret = cursor.getString(cursor.getColumnIndex(key));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    public static String GetFileNameForPdf(Context context, Uri uri) {
        return GetFileNameFromQuery(context, uri, MediaStore.MediaColumns.DISPLAY_NAME );
    }
}
