package mch.careware.android.Data;

/*
    <summary>
        Exception thrown when there are no registrations to base the generation of the KM registration on.
    </summary>
 */

public class MissingRegistrationsException extends Exception {
	/**
	 * Serializable version id of this exception class.
	 */
	private static final long serialVersionUID = 8472024999033876479L;
}
