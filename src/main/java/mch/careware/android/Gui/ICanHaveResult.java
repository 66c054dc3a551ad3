/*
 * Lets a control hand back its result as a value of type T.
 */
package mch.careware.android.Gui;

public interface ICanHaveResult<T> {

    T GetControlResult();
}
