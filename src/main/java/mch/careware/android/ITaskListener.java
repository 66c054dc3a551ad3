/*
 * Outcome callbacks for a Task; one is called per run.
 */
package mch.careware.android;

public interface ITaskListener<T> {
	public void Completed(Task<T> task, T result);

	public void Canceled(Task<T> task);

	public void Faulted(Task<T> task, Exception e);
}
