/*
 * Fetches form definitions and recorded form contents that the local store marks as scheduled,
 * writes them to files through FormsFileManager, and records each form's download state through
 * FormAdapter. The public Start methods check the DynamicForms API level and then run the work on
 * an AsyncTask, whose doInBackground calls the matching DownloadScheduled method. Each run marks
 * all pending ids Processing and asks OnOfflineManager for the data. Each returned item then moves
 * to Downloaded or Failed, depending on whether its file was saved. A null response or a thrown
 * exception puts ids back to Scheduled so a later run can pick them up.
 */
package HelpLine.Forms;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mch.careware.android.Adapter.Forms.FormAdapter;
import mch.careware.android.Adapter.Forms.FormReadAdapter;
import mch.careware.android.Classes.Forms.FormContent;
import mch.careware.android.Classes.Forms.FormDefinition;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Data.OnOfflineManager;
import mch.careware.android.Utils.ApiHelper;
import mch.careware.android.Utils.ApiLevel;
import mch.careware.android.Utils.CSVHelper;
import mch.careware.android.Utils.CollectionUtils;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.ViewModels.Forms.FormDownloadState;
import mch.careware.android.ViewModels.Forms.InternalFormModel;
import mch.careware.android.ViewModels.Forms.InternalRecordedFormModel;

public class FormsDownloadManager {
	public static void StartDownloadForms() {
		// When HasApiLevel reports DynamicForms as unavailable, no task is started and stored
		// download states are left unchanged.
		if (!ApiHelper.HasApiLevel(ApiLevel.DynamicForms))
			return;

		// execute() hands the work to AsyncTask, so the API call and file writes run off the
		// calling thread; the task ignores its parameters and its result.
		new DownloadFormsTask().execute();
	}


	public static void StartDownloadRecordedForms(String identificationHash) {
		if (!ApiHelper.HasApiLevel(ApiLevel.DynamicForms))
			return;

		// Here the name resolves to the nested AsyncTask class below, not to the private static
		// method with the same name; the task keeps the hash and passes it on when it runs.
		new DownloadRecordedForms(identificationHash).execute();
	}

	public static void DownloadScheduledForms() {
		LogUtils.LogDebug("[FormsDownloadManager]:[DownloadScheduledForms] Getting Scheduled Forms that need to be downloaded");
		List<InternalFormModel> scheduledForms = FormReadAdapter.GetScheduledForms();
		LogUtils.LogDebug(String.format("[FormsDownloadManager]:[DownloadScheduledForms] %d scheduled forms found", scheduledForms == null ? 0 : scheduledForms.size()));
		// A null or empty scheduled list ends the run before any state change or API call.
		if(CollectionUtils.IsNullOrEmpty(scheduledForms))
			return;
		LogUtils.LogDebug("[FormsDownloadManager]:[DownloadScheduledForms] Downloading scheduled forms");
		DownloadForms(scheduledForms);
		LogUtils.LogDebug("[FormsDownloadManager]:[DownloadScheduledForms] Finished downloading scheduled forms");
	}

	public static void DownloadScheduledRecordedForms(String identificationHash) {
		LogUtils.LogDebug("[FormsDownloadManager]:[DownloadScheduledRecordedForms] Getting Scheduled Recorded Forms that need to be downloaded");
		List<InternalRecordedFormModel> scheduledFormContents = FormReadAdapter.GetScheduledRecordedForms();
		LogUtils.LogDebug(String.format("[FormsDownloadManager]:[DownloadScheduledRecordedForms] %d scheduled recorded forms found", scheduledFormContents == null ? 0 : scheduledFormContents.size()));
		if(CollectionUtils.IsNullOrEmpty(scheduledFormContents))
			return;
		LogUtils.LogDebug("[FormsDownloadManager]:[DownloadScheduledRecordedForms] Downloading scheduled recorded forms");
		// The hash is passed down unchanged to each content save; the definition path above takes
		// no hash.
		DownloadRecordedForms(scheduledFormContents, identificationHash);
		LogUtils.LogDebug("[FormsDownloadManager]:[DownloadScheduledRecordedForms] Finished downloading scheduled forms");
	}

	private static void DownloadForms(List<InternalFormModel> scheduledForms) {
		if (CollectionUtils.IsNullOrEmpty(scheduledForms)) {
			LogUtils.LogDebug("[FormsDownloadManager]:[DownloadForms] No forms were requested to be downloaded.");
		}

		final OnOfflineManager offLineInstance = CommunicationFactory.getOnOffLineInstance();
		// The pending ids are gathered up front so one list can be marked Processing, sent to the
		// API and, on failure, compared with the ids saved so far.
		List<UUID> downloadedFormIds = new ArrayList<UUID>();
		List<UUID> formsIdsPendingDownload = FormsCollectionHelper.GetFormIds(scheduledForms);
		try {

			LogUtils.LogDebug("[FormsDownloadManager]:[DownloadForms] Updating state to FormDownloadState.Processing.");
			// Every pending id is marked Processing at once before the API call; ids later get
			// Downloaded or Failed one at a time as their definitions are saved.
			FormAdapter.UpdateFormDownloadState(formsIdsPendingDownload, FormDownloadState.Processing);

			LogUtils.LogDebug("[FormsDownloadManager]:[DownloadForms] Getting definitions from Api.");
			List<FormDefinition> definitions = offLineInstance.GetFormDefinitions(formsIdsPendingDownload);
			// A null result puts these ids back to Scheduled and returns here.
			if(definitions == null) {
				LogUtils.LogError("[FormsDownloadManager]:[DownloadForms] Definitions result = NULL");
				FormAdapter.UpdateFormDownloadState(formsIdsPendingDownload, FormDownloadState.Scheduled);
				return;
			}

			LogUtils.LogDebug("[FormsDownloadManager]:[DownloadForms] Received " + definitions.size() + " definitions from Api.");

			// Only definitions the API returned are visited; a pending id with no returned
			// definition gets no further state update in this loop.
			for (FormDefinition definition : definitions) {
				LogUtils.LogDebug("[FormsDownloadManager]:[DownloadForms] Saving form definition: " + definition.getId());
				if (TrySaveFileDefinition(definition)) {
					LogUtils.LogDebug("[FormsDownloadManager]:[DownloadRecordedForms] Saving form definition for : " + definition.getId() + " was successful");
					// downloadedFormIds grows only on a successful save, so the catch below can
					// tell which ids were already handled.
					downloadedFormIds.add(definition.getId());
				}
				else LogUtils.LogDebug("[FormsDownloadManager]:[DownloadRecordedForms] Saving form definition for : " + definition.getId() + " was NOT successful");
			}
		} catch (Exception e) {
			// Except is given the pending ids and those saved so far, and its result is reset to
			// Scheduled; an id marked Failed earlier in the loop is not in downloadedFormIds
			// either.
			List<UUID> failedFormIds = HelpLine.Application.Utils.CollectionUtils.Except(formsIdsPendingDownload, downloadedFormIds);
			LogUtils.LogDebug("[FormsDownloadManager]:[DownloadForms] An error occurred while retrieving and saving definitions, the following forms will be rescheduled: " + CSVHelper.CreateCSV(failedFormIds));
			LogUtils.LogError("[FormsDownloadManager]:[DownloadForms] ERROR in DownloadForms: " + e);
			FormAdapter.UpdateFormDownloadState(failedFormIds, FormDownloadState.Scheduled);
		}
	}

	/**
	 * Same flow as DownloadForms but for recorded contents: states go through
	 * UpdateRecordedFormDownloadState and each content is saved with the identification hash.
	 */
	private static void DownloadRecordedForms(List<InternalRecordedFormModel> scheduledFormsContents, String identificationHash) {
		if (CollectionUtils.IsNullOrEmpty(scheduledFormsContents)) {
			LogUtils.LogDebug("[FormsDownloadManager]:[DownloadRecordedForms] No forms were requested to be downloaded.");
		}

		final OnOfflineManager offLineInstance = CommunicationFactory.getOnOffLineInstance();
		List<UUID> downloadedFormIds = new ArrayList<UUID>();
		List<UUID> formsIdsPendingDownload = FormsCollectionHelper.GetRecordedFormIds(scheduledFormsContents);
		try {

			LogUtils.LogDebug("[FormsDownloadManager]:[DownloadRecordedForms] Updating state to FormDownloadState.Processing.");
			FormAdapter.UpdateRecordedFormDownloadState(formsIdsPendingDownload, FormDownloadState.Processing);

			LogUtils.LogDebug("[FormsDownloadManager]:[DownloadRecordedForms] Getting form contents from Api.");
			List<FormContent> contents = offLineInstance.GetRecordedFormContents(formsIdsPendingDownload);
			if(contents == null) {
				LogUtils.LogError("[FormsDownloadManager]:[DownloadRecordedForms] Contents result = NULL");
				FormAdapter.UpdateRecordedFormDownloadState(formsIdsPendingDownload, FormDownloadState.Scheduled);
				return;
			}

			LogUtils.LogDebug("[FormsDownloadManager]:[DownloadRecordedForms] Received " + contents.size() + " contents from Api.");
			for (FormContent content : contents) {
				LogUtils.LogDebug("[FormsDownloadManager]:[DownloadRecordedForms] Saving form content: " + content.getId());
				// TrySaveFileContent can also throw, because SaveFormContentAsync calls Encrypt
				// before its try block; such an error lands in the catch below and reschedules the
				// ids not yet saved.
				if (TrySaveFileContent(content, identificationHash)) {
					LogUtils.LogDebug("[FormsDownloadManager]:[DownloadRecordedForms] Saving form content for : " + content.getId() + " was successful");
					downloadedFormIds.add(content.getId());
				}
				else LogUtils.LogDebug("[FormsDownloadManager]:[DownloadRecordedForms] Saving form content for : " + content.getId() + " was NOT successful");
			}
		} catch (Exception e) {
			List<UUID> failedFormIds = HelpLine.Application.Utils.CollectionUtils.Except(formsIdsPendingDownload, downloadedFormIds);
			LogUtils.LogDebug("[FormsDownloadManager]:[DownloadRecordedForms] An error occurred while retrieving and saving form contents, the following forms will be rescheduled: " + CSVHelper.CreateCSV(failedFormIds));
			LogUtils.LogError("[FormsDownloadManager]:[DownloadRecordedForms] ERROR in DownloadRecordedForms: " + e);
			FormAdapter.UpdateRecordedFormDownloadState(failedFormIds, FormDownloadState.Scheduled);
		}
	}

	/**
	 * Writes the definition text to the form's file and records Downloaded or Failed for that
	 * single id; SaveFormDefinition catches its own exceptions and reports them as false.
	 */
	private static boolean TrySaveFileDefinition(FormDefinition definition) {
		if (FormsFileManager.SaveFormDefinition(definition.getId(), definition.getDefinition())) {
			FormAdapter.UpdateFormDownloadState(definition.getId(), FormDownloadState.Downloaded);
			return true;
		} else {
			FormAdapter.UpdateFormDownloadState(definition.getId(), FormDownloadState.Failed);
			return false;
		}
	}

	private static boolean TrySaveFileContent(FormContent content, String identificationHash) {
		// Despite its name, SaveFormContentAsync returns only after the file is written, so the
		// state update below always follows the write.
		if (FormsFileManager.SaveFormContentAsync(content.getId(), content.getContent(), identificationHash)) {
			FormAdapter.UpdateRecordedFormDownloadState(content.getId(), FormDownloadState.Downloaded);
			return true;
		} else {
			FormAdapter.UpdateRecordedFormDownloadState(content.getId(), FormDownloadState.Failed);
			return false;
		}
	}

	/**
	 * Runs DownloadScheduledForms on the AsyncTask worker thread; the Boolean and Integer type
	 * arguments are unused and the result is always null.
	 */
	private static class DownloadFormsTask extends AsyncTask<Boolean, Integer, Integer> {
		@Override
		protected Integer doInBackground(Boolean... units) {
			DownloadScheduledForms();
			return null;
		}
	}


	private static class DownloadRecordedForms extends AsyncTask<Boolean, Integer, Integer> {
		/**
		 * Captured at construction so the background run uses the hash the caller passed to
		 * StartDownloadRecordedForms.
		 */
		private String identificationHash;

		public DownloadRecordedForms(String identificationHash) {

			this.identificationHash = identificationHash;
		}

		@Override
		protected Integer doInBackground(Boolean... units) {
			DownloadScheduledRecordedForms(identificationHash);
			return null;
		}
	}

}
