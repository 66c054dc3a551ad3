package mch.careware.android.Security;

/**
 * No username was entered.
 */
public class MissingUsernameException extends Exception {
}
