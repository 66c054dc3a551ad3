package mch.careware.android.Security;

/**
 * The pin code was entered wrongly too many times; the configuration has to be reset.
 */
public class PinCodeExceededException extends Exception {
}
