/*
 * Checked exception with no message, listed in Task.GetResult's throws clause.
 */
package mch.careware.android;

public class TaskNotCompletedException extends Exception {
	private static final long serialVersionUID = 520613099400257737L;
}
