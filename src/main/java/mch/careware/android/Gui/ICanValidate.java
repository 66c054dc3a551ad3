/*
 * Lets a control check itself through Validate, which may throw any Exception.
 */
package mch.careware.android.Gui;

public interface ICanValidate
{
    void Validate() throws Exception;
}
