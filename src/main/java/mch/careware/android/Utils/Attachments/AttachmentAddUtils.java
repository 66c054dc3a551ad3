/*
 * Takes the result of a picker, camera or video activity and resolves the file. A picked Uri is
 * resolved and copied to the temp directory, while a camera file is used in place. StoreRecorded
 * or StoreExternalTask then re-encodes JPEGs, moves the file under a new UUID name and adds the
 * attachment row plus its upload action in one database transaction. Every handler deletes the
 * caller's temporary file afterwards, whatever the outcome. Registration handlers report back
 * through AttachmentAddResult; the external task handlers return nothing, except
 * StoreFileExternalTask, which returns a boolean.
 */
package mch.careware.android.Utils.Attachments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import mch.careware.android.Adapter.AgendaHashAdapter;
import mch.careware.android.Adapter.AttachmentAdapter;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Global;
import mch.careware.android.Gui.frmAppointmentInfo;
import mch.careware.android.Sync.SyncAdapter;
import mch.careware.android.Utils.AttachmentUtils;
import mch.careware.android.Utils.LogUtils;

/**
 * Stores photos, videos and picked or received files as attachments of a registration (sync action
 * 13) or of an external task (sync action 31), so the sync service uploads them. The stored copy
 * is "sync_<internal attachment id>.<extension>" in the signature directory; JPEG photos are
 * re-encoded first (AttachmentUtils.compressJPEG).
 *
 * Picked files are copied before they are stored, so the original (e.g. in the gallery) is left
 * alone. tempFilePath names a temporary file of the caller that is deleted afterwards; null means
 * none.
 */
public final class AttachmentAddUtils {

    /**
     * Each stored attachment gets exactly one upload action with one of these codes.
     */
    private static final int SYNC_UPLOAD_RECORDED_ATTACHMENT = 13;
    private static final int SYNC_UPLOAD_EXTERNALTASK_ATTACHMENT = 31;

    // region Registration

    public static AttachmentAddResult HandlePickMediaFileRecorded(Activity activity, int resultCode, Intent data, long internalRecordedId, Integer recordedId, String tempFilePath, UUID attachmentId) {
        // Stays unsucceeded when the user cancelled, nothing was picked or the copy failed.
        AttachmentAddResult result = new AttachmentAddResult();
        File picked = resultCode == Activity.RESULT_OK ? GetPickedFile(data) : null;
        if (picked != null) {
            File copy = CopyToTemp(picked);
            if (copy != null) {
                // The picked file's own name becomes the attachment name and gives the extension,
                // so "IMG_1.jpeg" is stored as "sync_<uuid>.jpeg".
                result = StoreRecorded(copy, picked.getName(), internalRecordedId, recordedId, attachmentId);
            }
        }
        // Runs on every path, including cancel.
        DeleteTempFile(tempFilePath);
        return result;
    }

    public static AttachmentAddResult HandleTakenPictureRecorded(Activity activity, int resultCode, String photoPath, Intent data, long internalRecordedId, Integer recordedId, UUID attachmentId) {
        AttachmentAddResult result = new AttachmentAddResult();
        File photo = new File(photoPath);
        // File.length() is 0 both for a missing file and for one the camera never wrote, so either
        // case stores nothing.
        if (resultCode == Activity.RESULT_OK && photo.length() > 0) {
            // The name is the photo prefix plus the temp file's extension, which is ".jpg" for
            // files from createImageFile.
            result = StoreRecorded(photo, AttachmentUtils.getPhotoPrefix() + "." + AttachmentUtils.GetFileExtension(photo.getName()), internalRecordedId, recordedId, attachmentId);
        }
        // DeleteTempFile checks existence first, so this is harmless when the file is already
        // gone.
        DeleteTempFile(photoPath);
        return result;
    }

    // endregion

    // region External task

    public static void HandlePickMediaFileExternalTask(Activity activity, int resultCode, Intent data, UUID taskId, String tempFilePath) {
        File picked = resultCode == Activity.RESULT_OK ? GetPickedFile(data) : null;
        if (picked != null) {
            File copy = CopyToTemp(picked);
            if (copy != null) {
                StoreExternalTask(copy, picked.getName(), taskId);
            }
        }
        DeleteTempFile(tempFilePath);
    }

    public static void HandleTakenPictureExternalTask(Activity activity, int resultCode, String photoPath, Intent data, UUID taskId) {
        File photo = new File(photoPath);
        if (resultCode == Activity.RESULT_OK && photo.length() > 0) {
            StoreExternalTask(photo, AttachmentUtils.getPhotoPrefix() + "." + AttachmentUtils.GetFileExtension(photo.getName()), taskId);
        }
        DeleteTempFile(photoPath);
    }

    /**
     * The camera records into videoPath. A camera app that returns its own file in data instead is
     * also accepted; the file at tempFilePath is deleted in both cases.
     */
    public static void HandleRecordedVideoExternalTask(Activity activity, int resultCode, String videoPath, Intent data, UUID taskId, String tempFilePath) {
        if (resultCode == Activity.RESULT_OK) {
            File video = new File(videoPath);
            // A non-empty videoPath means the camera wrote there; otherwise the Uri returned in
            // data is tried.
            if (video.length() > 0) {
                StoreExternalTask(video, AttachmentUtils.getVideoPrefix() + "." + AttachmentUtils.GetFileExtension(video.getName()), taskId);
            } else {
                File returned = GetPickedFile(data);
                File copy = returned != null ? CopyToTemp(returned) : null;
                if (copy != null) {
                    // The extension comes from the returned file, since the copy alone may not
                    // carry it meaningfully.
                    StoreExternalTask(copy, AttachmentUtils.getVideoPrefix() + "." + AttachmentUtils.GetFileExtension(returned.getName()), taskId);
                }
            }
        }
        DeleteTempFile(tempFilePath);
    }

    /**
     * Stores a received file for an external task. As with AttachmentUtils.StoreFile, the file is
     * deleted once it is stored.
     */
    public static boolean StoreFileExternalTask(Context context, File file, UUID taskId) {
        // Unlike picked files, this file is not copied, so the caller's file itself is stored.
        return StoreExternalTask(file, file.getName(), taskId);
    }

    // endregion

    /**
     * The uploaded attachments change the attachment lists of the agenda, so their hashes are
     * dropped and the next agenda retrieval sends the full lists again.
     */
    public static void ClearHashesAfterUpload() {
        AgendaHashAdapter hashAdapter = new AgendaHashAdapter();
        // Each of the three attachment hash groups is dropped separately.
        hashAdapter.DeleteHashes(AgendaHashAdapter.KEYRECORDEDATTACHMENTS);
        hashAdapter.DeleteHashes(AgendaHashAdapter.KEYEXTERNALTASKATTACHMENTS);
        hashAdapter.DeleteHashes(AgendaHashAdapter.KEYATTACHMENTINFO);
    }

    /**
     * An empty temporary ".jpg" file in the attachment directory for the camera to write into.
     */
    public static File createImageFile() throws IOException {
        // The directories must exist first, or createTempFile throws IOException.
        AttachmentUtils.CheckAttachmentDirectories();
        // createTempFile inserts a unique part, giving names like "temp<digits>.jpg".
        return File.createTempFile("temp", ".jpg", new File(AttachmentUtils.GetAttachmentDir()));
    }

    public static boolean isIntentAvailable(Context context, String action) {
        return frmAppointmentInfo.isIntentAvailable(context, action);
    }

    private static AttachmentAddResult StoreRecorded(File file, String fileName, long internalRecordedId, Integer recordedId, UUID attachmentId) {
        AttachmentAddResult result = new AttachmentAddResult();
        DatabaseHelper db = null;
        try {
            // The stored file takes its extension from the display name, not from the temp copy's
            // name.
            String extension = AttachmentUtils.GetFileExtension(fileName);
            // compressJPEG may return a different file, so the reference is reassigned and the
            // move uses the re-encoded result.
            file = AttachmentUtils.compressJPEG(file, file.getName(), AttachmentUtils.GetFileExtension(file.getName()));

            db = DatabaseHelper.getInstance();
            db.BeginTransaction();

            // This UUID names the stored file and is saved as the attachment's identifier text.
            UUID identifier = UUID.randomUUID();
            File storedFile = new File(AttachmentUtils.GetSignatureDir(), AttachmentUtils.syncPrefix + identifier + "." + extension);
            // Shared by the row and the upload action, and returned as InternalItemId.
            long id = SyncAdapter.CreateNewInternalId("Attachment");

            // Each step runs only if the previous one succeeded, and TransactionComplete is
            // reached only when all three do.
            if (AttachmentUtils.MoveFile(file, storedFile)
                    && AttachmentAdapter.StoreAttachment(Global.getGlobalApplicationContext(), storedFile, id, internalRecordedId,
                    recordedId != null ? recordedId : 0, identifier.toString(), fileName, 0, null, null, attachmentId)
                    && new SyncAdapter(Global.getGlobalApplicationContext()).AddAttachmentAction(id, SYNC_UPLOAD_RECORDED_ATTACHMENT)) {
                db.TransactionComplete();

                // The result is filled only after the transaction is completed, so any failure
                // leaves Succeeded false.
                result.Succeeded = true;
                result.AttachmentId = attachmentId;
                result.InternalAttachmentId = identifier;
                result.InternalItemId = id;
                result.FileName = fileName;
                // The size is read from the moved file, i.e. after any JPEG re-encoding.
                result.FileSize = storedFile.length();
            }
        } catch (Exception ex) {
            LogUtils.LogError("[AttachmentAddUtils] Unable to store the registration attachment", ex);
        } finally {
            // Runs after success, failure or exception alike.
            if (db != null) {
                db.EndTransaction();
            }
        }
        return result;
    }

    /**
     * Same steps as StoreRecorded, but links the file to a task and returns only success.
     */
    private static boolean StoreExternalTask(File file, String fileName, UUID taskId) {
        boolean result = false;
        DatabaseHelper db = null;
        try {
            String extension = AttachmentUtils.GetFileExtension(fileName);
            file = AttachmentUtils.compressJPEG(file, file.getName(), AttachmentUtils.GetFileExtension(file.getName()));

            db = DatabaseHelper.getInstance();
            db.BeginTransaction();

            UUID identifier = UUID.randomUUID();
            File storedFile = new File(AttachmentUtils.GetSignatureDir(), AttachmentUtils.syncPrefix + identifier + "." + extension);
            long id = SyncAdapter.CreateNewInternalId("Attachment");

            if (AttachmentUtils.MoveFile(file, storedFile)
                    && AttachmentAdapter.StoreAttachmentExternalTask(Global.getGlobalApplicationContext(), storedFile, id, taskId,
                    identifier.toString(), fileName, 0, null, null)
                    && new SyncAdapter(Global.getGlobalApplicationContext()).AddAttachmentAction(id, SYNC_UPLOAD_EXTERNALTASK_ATTACHMENT)) {
                db.TransactionComplete();
                result = true;
            }
        } catch (Exception ex) {
            LogUtils.LogError("[AttachmentAddUtils] Unable to store the external task attachment", ex);
        } finally {
            if (db != null) {
                db.EndTransaction();
            }
        }
        return result;
    }

    /**
     * The file behind the Uri a picker returned, or null.
     */
    private static File GetPickedFile(Intent data) {
        // data is null when the picker returned nothing.
        Uri uri = data != null ? data.getData() : null;
        if (uri == null)
            return null;

        String path = AttachmentUtils.resolveFileFromUri(uri);
        if (path == null)
            return null;

        File file = new File(path.startsWith("file:") ? Uri.parse(path).getPath() : path);
        return file.exists() ? file : null;
    }

    private static File CopyToTemp(File source) {
        AttachmentUtils.CheckAttachmentDirectories();
        // A random name that keeps the source extension, e.g. "report.pdf" becomes "<uuid>.pdf".
        File copy = new File(AttachmentUtils.GetTempDir(), UUID.randomUUID() + "." + AttachmentUtils.GetFileExtension(source.getName()));
        // Null when the copy fails, and callers then store nothing.
        return AttachmentUtils.CopyFile(source, copy) ? copy : null;
    }

    private static void DeleteTempFile(String path) {
        // A null path means the caller had no temporary file.
        if (path == null)
            return;

        File file = new File(path);
        if (file.exists())
            file.delete();
    }
}
