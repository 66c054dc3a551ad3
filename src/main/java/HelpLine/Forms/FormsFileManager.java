/*
 * Reads form lists for appointments and saves form definitions and recorded contents to files
 * through FormFileUtils. Definitions are written as given. Recorded contents go through Encrypt
 * and CreateEncryptedContainerContent with an identification hash before SaveFileContents. The
 * three content savers differ only in the path they choose: a named temp file, the flagged path,
 * or the default path. Readers of recorded content get the hash from
 * EncryptionHelper.EnsureEncryption and return null when it is missing.
 */
package HelpLine.Forms;

import HelpLine.Application.Helpers.EncryptionHelper;

import java.util.List;
import java.util.UUID;

import mch.careware.android.Adapter.Forms.FormAdapter;
import mch.careware.android.Adapter.Forms.FormReadAdapter;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.ViewModels.Forms.InternalFormModel;
import mch.careware.android.ViewModels.Forms.InternalRecordedFormModel;

public class FormsFileManager {
	public static List<InternalFormModel> GetAppointmentForms(long appointmentId) {
		// Defaults requiresEntity to true.
		return GetAppointmentForms(appointmentId, true);
	}

	public static List<InternalFormModel> GetAppointmentForms(long appointmentId, boolean requiresEntity) {
		return FormReadAdapter.GetAppointmentForms(appointmentId, requiresEntity);
	}


	public static List<InternalRecordedFormModel> GetAppointmentRecordedForms(long appointmentId) {
		return FormReadAdapter.GetAppointmentRecordedForms(appointmentId);
	}

	/**
	 * Returns false instead of throwing when the write fails, so callers such as
	 * FormsDownloadManager can mark the form Failed.
	 */
	public static boolean SaveFormDefinition(UUID formId, String formDefinition) {
		String filePath = FormFileUtils.GetFilePath(formId);
		try {
			FormFileUtils.SaveFileContents(filePath, formDefinition);
			return true;
		} catch (Exception e) {
			LogUtils.LogError("[FormsFileManager] Error trying to SaveFormDefinition:",e);
			return false;
		}
	}

	public static boolean SaveWorkingFormContent(UUID formId, String formContent, String tempFileName, String identificationHash) {
		// Encrypt and the path lookup run before the try, so an exception from them reaches the
		// caller instead of becoming false; only container creation and the write are guarded.
		String encryptedContent = FormFileUtils.Encrypt(formContent, identificationHash);
		String filePath = FormFileUtils.GetFilePathRecordedForm(formId, true, tempFileName);
		try {
			String content = FormFileUtils.CreateEncryptedContainerContent(formId, encryptedContent, identificationHash);
			FormFileUtils.SaveFileContents(filePath, content);
			return true;
		} catch (Exception e) {
			LogUtils.LogError("[FormsFileManager] Error trying to SaveWorkingFormContent:",e);
			return false;
		}
	}

	public static boolean SaveFormContentForSync(UUID formId, String formContent, String identificationHash) {

		String encryptedContent = FormFileUtils.Encrypt(formContent, identificationHash);
		// Same as the working save, except the path is built with the flag and no temp name.
		String filePath = FormFileUtils.GetFilePathRecordedForm(formId, true);
		try {
			String content = FormFileUtils.CreateEncryptedContainerContent(formId, encryptedContent, identificationHash);
			FormFileUtils.SaveFileContents(filePath, content);
			return true;
		} catch (Exception e) {
			LogUtils.LogError("[FormsFileManager] Error trying to SaveFormContentForSync:",e);
			return false;
		}
	}

	public static boolean SaveFormContentAsync(UUID formId, String formContent, String identificationHash) {
		String encryptedContent = FormFileUtils.Encrypt(formContent, identificationHash);
		// Uses the default recorded-form path; FormsDownloadManager calls this saver for
		// downloaded contents.
		String filePath = FormFileUtils.GetFilePathRecordedForm(formId);
		try {
			String content = FormFileUtils.CreateEncryptedContainerContent(formId, encryptedContent, identificationHash);
			FormFileUtils.SaveFileContents(filePath, content);
			return true;
		} catch (Exception e) {
			LogUtils.LogError("[FormsFileManager] Error trying to SaveFormContentAsync:",e);
			return false;
		}
	}

	public static String GetFormDefinition(UUID formId) {
		return FormFileUtils.GetFormDefinition(formId);
	}

	public static String GetFormContent(UUID formId) {
		return GetFormContent(formId, null);
	}
	public static String GetFormContent(UUID formId, UUID entityId) {
		String identificationHash = EncryptionHelper.EnsureEncryption();
		// Without a hash no file is read and null is returned.
		if(identificationHash == null) return null;

		// With no entity id the form id fills both slots, e.g. GetFormContent(id) reads with (id,
		// id).
		return FormFileUtils.GetFormContent(formId, entityId == null ? formId : entityId, identificationHash);
	}

	public static String GetTempFormContent(UUID formId, String tempFileName) {
		String identificationHash = EncryptionHelper.EnsureEncryption();
		if(identificationHash == null) return null;

		// The form id is passed twice, as in the entity-less GetFormContent case.
		return FormFileUtils.GetTempFormContent(formId, formId, identificationHash, tempFileName);
	}

	public static void DeleteTempFile(UUID formId, String tempFileName) {
		FormFileUtils.DeleteTempForm(formId, tempFileName);
		// FireUpdateForms runs after the delete, so anything it triggers sees the temp file
		// already gone.
		FormAdapter.FireUpdateForms();
	}
}
