/*
 * Callback contract with one method that receives any Object as its payload.
 */
package mch.careware.android.Utils;

public interface CallbackDelegate
{
    void process(Object data);
}
