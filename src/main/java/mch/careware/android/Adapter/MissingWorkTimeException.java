/*
 * Subtype of WorkTimeException that adds only a serialization version ID.
 */
package mch.careware.android.Adapter;

public class MissingWorkTimeException extends WorkTimeException {
	private static final long serialVersionUID = -2017272442392607892L;

}
