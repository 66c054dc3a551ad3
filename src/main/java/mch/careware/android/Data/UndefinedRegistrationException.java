package mch.careware.android.Data;

/*
    <summary>
        Exception thrown when there are undefined registrations on the date specified.
    </summary>
 */

public class UndefinedRegistrationException extends Exception {
	/**
	 * Serializable version id of this exception class.
	 */
	private static final long serialVersionUID = -4037780354017622169L;
}
