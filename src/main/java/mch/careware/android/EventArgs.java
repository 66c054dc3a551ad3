/*
 * Base type for event arguments; Empty is one shared instance.
 */
package mch.careware.android;

public class EventArgs {
	public static final EventArgs Empty = new EventArgs();
}
