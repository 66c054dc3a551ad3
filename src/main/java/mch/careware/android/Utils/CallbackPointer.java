/*
 * Holds an integer position that is set at construction and read back through getAddress.
 */
package mch.careware.android.Utils;

public class CallbackPointer
{
    private int pointerAddress;

    public CallbackPointer(int pos)
    {
        pointerAddress = pos;
    }

    public int getAddress()
    {
        return pointerAddress;
    }
}
