/*
 * Returns true when the calling thread is not the main thread: a thread with no looper, or with a
 * looper other than the main one, counts as needing to post its work to the main thread.
 */
package mch.careware.android.Utils;

import android.os.Looper;

public class InvokeUtils
{
    public static boolean InvokeRequired()
    {
        Looper looper = Looper.myLooper();
        if(looper == null)
        {
            return true;
        }
        else if(looper != Looper.getMainLooper())
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
