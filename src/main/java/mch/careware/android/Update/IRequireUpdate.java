/*
 * Callback for code that must be told an update is required, given a message.
 */
package mch.careware.android.Update;

public interface IRequireUpdate {
    void RequireUpdate(String message);
}
