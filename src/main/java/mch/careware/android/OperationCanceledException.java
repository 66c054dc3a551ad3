/*
 * Task treats this exception, when thrown from StartTask, as cancellation. GetResult throws a new
 * one when the task was cancelled.
 */
package mch.careware.android;

public class OperationCanceledException extends Exception {
	private static final long serialVersionUID = -7812918790853899555L;

	public OperationCanceledException() {
	}

	public OperationCanceledException(String detailMessage) {
		super(detailMessage);
	}

	public OperationCanceledException(Throwable throwable) {
		super(throwable);
	}

	public OperationCanceledException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
