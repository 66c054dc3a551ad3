package mch.careware.android.Data;

/*
    <summary>
        Exception thrown when there are overlapping registrations on the date specified.
    </summary>
 */

public class OverlappingRegistrationException extends Exception {
	/**
	 * Serializable version id of this exception class.
	 */
	private static final long serialVersionUID = 8472024999033876479L;
}
