/*
 * Declares one hook, PreExecute, with no arguments or result.
 */
package mch.careware.android;

public interface ITaskPreStart<T> {
	public void PreExecute();
}
