/*
 * A final WorkTimeException subtype that adds only a serialization id, letting callers catch this
 * case separately.
 */
package mch.careware.android.Adapter;

public final class InvalidHistoricWorkTimeException extends WorkTimeException
{
	private static final long serialVersionUID = 495006568816447129L;
}
