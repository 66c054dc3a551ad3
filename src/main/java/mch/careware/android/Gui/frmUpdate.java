/*
 * Downloads a newer package of the app and hands it on for installation. onCreate reads the
 * installed version name, builds the screen and calls Retry at once, which starts UpdaterTask. The
 * task asks the update manager whether a newer version exists, shows the server version, writes
 * the package to the app's external files directory and reports download progress. Its string
 * result leads to ActionSucceeded (null or blank) or ActionFailed (a message), which set the
 * buttons and the failure texts. isDownloaded and isError hold the state between attempts: after a
 * download, the same button calls ApplyUpdate, and Shutdown passes the file on and finishes the
 * activity.
 */
package mch.careware.android.Gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Data.UpdateManager;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Update.UpdateStatus;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.StatusBarUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.WCF.CommunicationOfflineException;
import mch.careware.android.WCF.IDownloadUpdate;
import mch.careware.android.WCF.ServiceAuthorizationException;
import mch.careware.android.WCF.ServiceClientProtocolException;
import mch.careware.android.WCF.ServiceCommunicationException;
import mch.careware.android.loginCareware;

public class frmUpdate extends Activity implements View.OnClickListener {
	/**
	 * Used both when writing the download and when building the file URI in Shutdown. Both places
	 * must also use the same directory name, "MCHCAREWAREANDROID".
	 */
	private static final String UPDATEFILE = "carewaresmart.apk";
	public static final int ACTIVITYCODE = 19860806;

	private TextView downloadProgressText;
	private ProgressBar downloadProgress;

	/**
	 * Set by ActionFailed so that the next Retry hides the failure header and reason again.
	 */
	private boolean isError;
	/**
	 * Once this is true, Retry skips the network and goes straight to ApplyUpdate.
	 */
	private boolean isDownloaded;

	/**
	 * Written by the background task before publishProgress(0) and read on the UI thread in
	 * SetVersionText.
	 */
	String serverVersion;
	UpdateStatus local;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		LocaleUtils.updateLocale(this);
	}

	@Override
	protected void attachBaseContext(Context newBase)
	{
		newBase = LocaleUtils.updateLocale(newBase);
		super.attachBaseContext(newBase);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		// When the global flag says the app was restored, the user is sent back to login with the
		// "loggedout" extra. In every case this screen finishes instead of resuming a
		// half-finished update.
		if(((Global)getApplicationContext()).isRestored())
		{
			((Global)getApplicationContext()).setRestored(true);
			Intent intent = new Intent(frmUpdate.this, loginCareware.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("loggedout", true);
			startActivity(intent);
		}
		finish();
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		AppSwitchProtectionUtils.Protect(this);
		CreateLocalInfo();
		DrawGUI();
		RegisterEvents();
		Retry();
	}	

	protected void onResume()
	{
		super.onResume();
	}

	private void CreateLocalInfo()
	{
		try
		{
			// Uses the installed package's versionName. Any failure falls back to "1.0.0".
			local = new UpdateStatus(this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
		}
		catch (Exception ignored) 
		{
			local = new UpdateStatus("1.0.0");
		}
	}

	private void DrawGUI()
	{
		setContentView(R.layout.frmupdate);
		StatusBarUtils.EnsureStatusBarColor(this);
		
		downloadProgressText = (TextView)findViewById(R.id.progressValueText);
		downloadProgress = (ProgressBar)findViewById(R.id.progressDownload);

		TextView version = (TextView)findViewById(R.id.textVersion);
		version.setText(String.format(getString(R.string.login_version), local.getVersion()));		
	}

	private void RegisterEvents() {
		findViewById(R.id.updateButton).setOnClickListener(this);

		findViewById(R.id.updateExitButton).setOnClickListener(this);
	}

	public void onClick (View v) {

		// Any other clicked view, which here is the exit button, closes the screen without
		// updating.
		if(v.getId() == R.id.updateButton) {
			Retry();
		}
		else {
			Shutdown(false);
		}
	}

	void SetVersionText() {

		TextView serverVersionTextView = (TextView)findViewById(R.id.textDownloadVersion);		
		serverVersionTextView.setText(String.format(getString(R.string.login_version), serverVersion));
	}

	private void Retry() {
		// Both buttons stay hidden while work runs; ActionSucceeded, DownloadFailed or
		// UpdateFailed make one or both visible again.
		findViewById(R.id.updateExitButton).setVisibility(ProgressBar.GONE);
		findViewById(R.id.updateButton).setVisibility(ProgressBar.GONE);
		if (isError) {
			findViewById(R.id.updateFailedHeader).setVisibility(ProgressBar.GONE);
			findViewById(R.id.updateFailedReason).setVisibility(ProgressBar.GONE);
		}

		isError = false;

		if (!isDownloaded) {
			new UpdaterTask(this).execute(true);
		}
		else {
			ApplyUpdate();
		}
	}

	void ActionFailed() {
		isError = true;

		// isDownloaded only becomes true in ActionSucceeded, so a failure is reported as a failed
		// download until a download has completed.
		if (isDownloaded) {
			UpdateFailed();
		}
		else {
			DownloadFailed();
		}
	}

	void ActionSucceeded() {
		// The check makes a repeated success leave the button unchanged; the first success turns
		// the retry button into an apply button.
		if (!isDownloaded) {
			isDownloaded = true;
			Button button = (Button)findViewById(R.id.updateButton);
			button.setVisibility(ProgressBar.VISIBLE);
			button.setText(R.string.update_apply);
		}
	}

	private void Shutdown(boolean requestupdate) {
		Intent intent = new Intent(frmUpdate.this, loginCareware.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("ExitApp", true);

		if (requestupdate) {
			intent.putExtra("SourceUpdate", true);
			// Above API 23, file URIs may not be exposed to other apps. So a FileProvider content
			// URI with a read grant is used, and the file is opened directly with ACTION_VIEW. On
			// older versions the file URI and MIME type go to the login screen as extras instead.
			if(Build.VERSION.SDK_INT > 23){
				Uri uriPath = FileProvider.getUriForFile(this, "mch.careware.android.provider", new File(getExternalFilesDir("MCHCAREWAREANDROID"), UPDATEFILE));
				Intent updateIntent = new Intent(Intent.ACTION_VIEW);
				updateIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				updateIntent.setDataAndType(uriPath,"application/vnd.android.package-archive");
				// The result is set before finish() below, so the caller receives RESULT_OK with
				// the login intent.
				setResult(RESULT_OK, intent);
				startActivity(updateIntent);
			}
			else {
				intent.putExtra("UpdateFile", Uri.fromFile(new File(getExternalFilesDir("MCHCAREWAREANDROID"), UPDATEFILE)));
				intent.putExtra("UpdateType", "application/vnd.android.package-archive");
				setResult(RESULT_OK, intent);
				startActivity(intent);
			}
		}

		finish();
	}

	private void DownloadFailed() {
		findViewById(R.id.updateExitButton).setVisibility(ProgressBar.VISIBLE);

		Button button = (Button)findViewById(R.id.updateButton);
		button.setVisibility(ProgressBar.VISIBLE);
		button.setText(R.string.update_retry);

		TextView header = (TextView)findViewById(R.id.updateFailedHeader);
		header.setVisibility(ProgressBar.VISIBLE);
		header.setText(R.string.update_downloadFailedHeader);

		TextView reason = (TextView)findViewById(R.id.updateFailedReason);
		reason.setVisibility(ProgressBar.VISIBLE);
		reason.setText(R.string.update_downloadFailedHeader);
	}

	private void UpdateFailed() {
		findViewById(R.id.updateExitButton).setVisibility(ProgressBar.VISIBLE);

		Button updateButton = (Button)findViewById(R.id.updateButton);
		updateButton.setVisibility(ProgressBar.VISIBLE);
		updateButton.setText(R.string.update_retry);

		TextView updateFailedheader = (TextView)findViewById(R.id.updateFailedHeader);
		updateFailedheader.setVisibility(ProgressBar.VISIBLE);
		updateFailedheader.setText(R.string.update_updateFailedHeader);

		TextView updateFailedReason = (TextView)findViewById(R.id.updateFailedReason);
		updateFailedReason.setVisibility(ProgressBar.VISIBLE);
		updateFailedReason.setText(R.string.update_updateFailedHeader);
	}

	/**
	 * Blank override: not allowed to cancel.
	 */
	@Override
	public void onBackPressed() {
		// Back is ignored, so this screen can be left only through the exit or apply paths.
		return;
	}
	
	public void ApplyUpdate() {
		findViewById(R.id.updateButton).setVisibility(ProgressBar.GONE);
		Shutdown(true);
	}

	/**
	 * The value from NotifyProgress is passed unchanged to both the bar and the percentage text.
	 */
	private void SetDownloadProgress(int p) {
		downloadProgress.setProgress(p);
		downloadProgressText.setText(String.format(getString(R.string.update_percentage), p));
	}
	
	private class UpdaterTask extends AsyncTask<Boolean, Integer, String> implements IDownloadUpdate {
		private frmUpdate parent;
		private UpdateManager manager;

		UpdaterTask(frmUpdate parent) {
			this.parent = parent;
		}
	
		@Override
		protected String doInBackground(Boolean... boolWrap) {

			try {
				// The installed version's string form is used for every server query in this task.
				String localVersion = local.toString();
				manager = CommunicationFactory.getUpdateInstance((Global)getApplicationContext());
				if (!manager.IsUpdateAvailable( localVersion)) {
					// A non-blank return value marks failure in onPostExecute, and null marks
					// success.
					return "No update available while update required";
				}
				
				serverVersion = manager.LatestAvailableUpdate();
				publishProgress(0);	// progress 0 refreshes the server version text

				local.setApkUrl(manager.GetUpdateLocation(localVersion));
	
				if (!StartDownload()) {
					return "Download Failed";
				}
	
				return null;
			}
			catch(Exception ex) {
				String message = ex.getMessage();
				// An exception without a message falls back to toString(), because a blank result
				// would be taken as success.
				return StringUtils.IsNullOrWhiteSpace(message) ? ex.toString() : message;
			}
		}
	
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// 0 is used to signal "show the server version", so a progress report of exactly 0
			// from NotifyProgress also updates the version text instead of the bar.
			if (progress[0] <= 0) {
				parent.SetVersionText();
			}
			else {
				parent.SetDownloadProgress(progress[0]);
			}
		}

		/**
		 * Each listed service or file exception becomes false, and other exceptions reach the
		 * catch in doInBackground. The finally block closes the stream in both cases.
		 */
		private boolean StartDownload() {

			FileOutputStream output = null;
			try {
				output = CreateOutputLocation();
				DownloadData(local.getApkUrl(), output);
				return true;
			}
			catch (ServiceClientProtocolException protocolException) {
				return false;
			}
			catch (ServiceAuthorizationException authException) {
				return false;
			}
			catch(CommunicationOfflineException offlineException) {
				return false;
			}
			catch (ServiceCommunicationException e) {
				return false;
			}
			catch (FileNotFoundException e) {
				return false;
			}
			
			finally {
				CloseStream(output);
			}
		}

		private FileOutputStream CreateOutputLocation() throws FileNotFoundException {
			File outputFile = new File(parent.getExternalFilesDir("MCHCAREWAREANDROID"), UPDATEFILE);
			
			// Any earlier download is removed before a new file is written.
			if (outputFile.exists()) {
				outputFile.delete();
			}
		
			return new FileOutputStream(outputFile);
		}

		private void DownloadData(String updateLocation, OutputStream output) throws ServiceClientProtocolException, ServiceAuthorizationException, CommunicationOfflineException, ServiceCommunicationException {
			try {
				// During the download the manager calls NotifyProgress on this task, which
				// forwards the progress to the UI.
				manager.DownloadFile(updateLocation, output, this);
			}
			catch (Throwable critical) {
				throw critical;
			}
		}

		@Override
		public void NotifyProgress(int permille) {
			// publishProgress delivers the value to onProgressUpdate on the UI thread.
			super.publishProgress(permille);
		}

		private void CloseStream(Closeable stream) {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ignored) {}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			// A null or whitespace result counts as success, and anything else counts as failure.
			if (StringUtils.IsNullOrWhiteSpace(result))
				parent.ActionSucceeded();
			else
				parent.ActionFailed();
			
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
}
