package mch.careware.android.Security;

/**
 * The password is shorter than the minimum length.
 */
public class ShortPasswordException extends Exception {
}
