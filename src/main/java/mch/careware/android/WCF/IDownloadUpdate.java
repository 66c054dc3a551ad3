/*
 * Callback that receives progress updates as an int through NotifyProgress.
 */
package mch.careware.android.WCF;

public interface IDownloadUpdate {
	void NotifyProgress(int progress);
}
