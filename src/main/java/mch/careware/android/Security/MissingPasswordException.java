package mch.careware.android.Security;

/**
 * No password was entered.
 */
public class MissingPasswordException extends Exception {
}
