/*
 * Thrown by Task.GetResult when StartTask threw a non-cancellation exception.
 */
package mch.careware.android;

public class TaskFaultedException extends Exception {
	private static final long serialVersionUID = 146524864445L;
}
