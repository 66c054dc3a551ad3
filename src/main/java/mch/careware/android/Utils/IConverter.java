/*
 * Two-way conversion between input type Y and type T.
 */
package mch.careware.android.Utils;

public interface IConverter<T, Y>
{
    T ConvertFrom(Y input);
    Y ConvertTo(T input);
}
