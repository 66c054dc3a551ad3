/*
 * Implemented by types that can write themselves as one CSV string.
 */
package mch.careware.android.Utils;

public interface ICSVStringer
{
    String ToCSVString();
}
