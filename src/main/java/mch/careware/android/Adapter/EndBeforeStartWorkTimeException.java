/*
 * A non-final WorkTimeException subtype that adds only a serialization id.
 */
package mch.careware.android.Adapter;

public class EndBeforeStartWorkTimeException extends WorkTimeException
{
	private static final long serialVersionUID = 8389601130861757942L;
}
