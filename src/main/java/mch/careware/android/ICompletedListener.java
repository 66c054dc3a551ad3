/*
 * Completion callback: sender, cancellation flag and key/value results.
 */
package mch.careware.android;

public interface ICompletedListener {
	public void OnCompletion(Object sender, boolean isCancelled, CompletedArgs args);
}
