package mch.careware.android.Security;

/**
 * The password holds a character that is not allowed.
 */
public class InvalidPasswordException extends Exception {
}
