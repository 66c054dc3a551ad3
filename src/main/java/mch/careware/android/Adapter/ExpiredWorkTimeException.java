/*
 * A final WorkTimeException subtype that adds only a serialization id, letting callers catch this
 * case separately.
 */
package mch.careware.android.Adapter;

public final class ExpiredWorkTimeException extends WorkTimeException
{
	private static final long serialVersionUID = -3147467331264008061L;
}
