package mch.careware.android.Data;

/*
    <summary>
        Exception thrown when there is a manager mark on the date specified.
    </summary>
 */

public class ManagerMarkException extends Exception {
	/**
	 * Serializable version id of this exception class.
	 */
	private static final long serialVersionUID = 8472021239033876479L;
}
