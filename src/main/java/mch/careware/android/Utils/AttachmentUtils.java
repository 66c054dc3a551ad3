/*
 * Manages the app's attachment files on disk: it creates the storage directories, names, copies,
 * moves, renames and deletes files in them, and builds intents that open or share an attachment
 * with other apps. New captures and stored files go into the internal signature directory as sync_
 * plus a random or internal id, and RenameAttachment moves such a file to a name built from its
 * attachment id, in the external attachment directory unless a signature mode is set. Downloads
 * are written under the downloading_ prefix and take their final name only after the stream has
 * been fully written. Opening or sharing first copies the file into the outbox directory, and on
 * newer Android versions exposes it through a FileProvider URI. CleanUpFiles deletes files older
 * than a number of days, sparing those still in sync, and isSpaceAvailable calls it with shrinking
 * ages until enough storage is free.
 */
package mch.careware.android.Utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.RoundingMode;
import java.net.URI;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import mch.careware.android.Adapter.AttachmentAdapter;
import mch.careware.android.Adapter.Forms.FormAdapter;
import mch.careware.android.Adapter.Forms.FormReadAdapter;
import mch.careware.android.Adapter.PdfForms.PdfAttachmentAdapter;
import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.AppointmentResource;
import mch.careware.android.Classes.Attachment;
import mch.careware.android.Classes.Attachments.AttachmentInfo;
import mch.careware.android.Classes.Attachments.ExternalTaskAttachmentInfo;
import mch.careware.android.Classes.Attachments.RecordedAttachmentInfo;
import mch.careware.android.Classes.Attachments.SignatureMode;
import mch.careware.android.Classes.Recorded;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Global;
import mch.careware.android.Gui.frmImageViewer;
import mch.careware.android.R;
import mch.careware.android.Sync.SyncAdapter;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.ViewModels.Forms.FormDownloadState;

/**
 * Almost all members are static; an instance only carries a Context, for GetSignatureObject and
 * the two RenameAttachment overloads.
 */
public class AttachmentUtils {

    /**
     * Marks a locally created file named by an internal or random id, before it is renamed to its
     * attachment id.
     */
    public final static String syncPrefix = "sync_";
    /**
     * Marks a download that is still being written; WriteAttachmentStream renames it once the data
     * is complete.
     */
    public final static String downloadPrefix = "downloading_";
    /**
     * 24 * 60 * 60 * 1000 milliseconds, multiplied by a day count in CleanUpFiles.
     */
    private final static long DAYINMS = 86400000;
    /**
     * Preference key for a single counter that getPhotoPrefix and getVideoPrefix share, so photos
     * and videos draw numbers from one sequence.
     */
    private static final String PHOTO_COUNTER = "PhotoCounter";
    private static final String signatureExtension = "png";
    /**
     * Two-decimal format used by FileSize; its rounding mode, and the other two formats, are set
     * in the static block at the end of the class, which runs after these field initializers.
     */
    private static DecimalFormat doubleFrictionFormat = new DecimalFormat("#.##");
    private static DecimalFormat singleFrictionFormat;
    private static DecimalFormat fullRoundedFormat;
    /**
     * Read only by GetSignatureObject; the other instance methods use the static directory
     * getters.
     */
    private Context context;

    public AttachmentUtils(Context context) {
        this.context = context;
    }

    /**
     * Checks the internal directories (signatures, inbox, forms, recorded forms) and the external
     * ones (attachments, outbox, temp) in a fixed order.
     */
    public static boolean CheckAttachmentDirectories() {
        // Stops at the first directory that cannot be created.
        if (!CheckSignaturetDir())
            return false;
        if (!CheckAttachmentDir())
            return false;
        if (!CheckInboxDir())
            return false;
        if (!CheckOutboxDir())
            return false;
        if (!CheckTempDir())
            return false;
        if (!CheckFormsDir())
            return false;
        return CheckRecordedFormsDir();
    }

    private static boolean CheckSignaturetDir() {
        return CheckDir(GetSignatureDir());
    }

    private static boolean CheckAttachmentDir() {
        return CheckDir(GetAttachmentDir());
    }

    private static boolean CheckTempDir() {
        return CheckDir(GetTempDir());
    }

    private static boolean CheckFormsDir() {
        return CheckDir(GetFormsDir());
    }

    private static boolean CheckRecordedFormsDir() {
        return CheckDir(GetRecordedFormsDir());
    }

    private static boolean CheckInboxDir() {
        return CheckDir(GetInboxDir());
    }

    private static boolean CheckOutboxDir() {
        return CheckDir(GetOutboxDir());
    }

    /**
     * Uses mkdir, so only the last path segment is created; the internal files dir and the
     * external "helpLine" dir already exist when their paths are returned. When external storage
     * is unavailable the getters return an empty string, which does not exist and cannot be
     * created, so the check returns false.
     */
    private static boolean CheckDir(String path) {
        try {

            LogUtils.LogDebug("Checking if directory exists: " + path);
            File dir = new File(path);

            if (dir.exists()) {
                return true;
            } else {
                LogUtils.LogDebug("Creating directory: " + path);
                return dir.mkdir();
            }
        } catch (Exception e) {
            LogUtils.LogError("Error in " + path + " files dir: " + e.toString());
            return false;
        }
    }

    /**
     * Throws if info is null or if both of its ids are null; otherwise returns the sync_-prefixed
     * file in the signature directory, built from the internal attachment id and extension.
     */
    public File GetSignatureObject(RecordedAttachmentInfo info) {
        if (info == null) {
            throw new NullPointerException("info");
        }

        UUID id = info.getAttachmentID() == null ? info.getInternalAttachmentID() : info.getAttachmentID();
        if (id == null) {
            throw new NullPointerException("The supplied RecordedAttachmentInfo has no attachment or internal attachment id.");
        }

        return GetSignatureFileObject(this.context, syncPrefix + info.getInternalAttachmentID().toString() + "." + info.getExtension());
    }

    /**
     * Internal app storage. Every directory getter returns a path ending in "/", so callers append
     * file names directly.
     */
    public static String GetSignatureDir() {
        return Global.getGlobalApplicationContext().getFilesDir() + "/Attachments/";
    }

    /**
     * External "helpLine" storage; both this and GetSignatureDir end in "/Attachments/" but under
     * different roots. An empty string is returned when external storage is not available.
     */
    public static String GetAttachmentDir() {
        if (Global.getGlobalApplicationContext().getExternalFilesDir("helpLine") != null) {
            return Global.getGlobalApplicationContext().getExternalFilesDir("helpLine").getAbsolutePath() + "/Attachments/";
        } else {
            return "";
        }
    }

    public static String GetFormsDir() {
        return Global.getGlobalApplicationContext().getFilesDir() + "/FormDefinitions/";
    }

    public static String GetRecordedFormsDir() {
        return Global.getGlobalApplicationContext().getFilesDir() + "/RecordedForms/";
    }

    public static String GetTempDir() {
        if (Global.getGlobalApplicationContext().getExternalFilesDir("helpLine") != null) {
            return Global.getGlobalApplicationContext().getExternalFilesDir("helpLine").getAbsolutePath() + "/TempFiles/";
        }

        return "";
    }

    /**
     * The context argument is not used; the file always resolves inside the signature directory.
     */
    public static File GetSignatureFileObject(Context context, String name) {
        return new File(GetSignatureDir(), name);
    }

    public static String GetInboxDir() {
        return Global.getGlobalApplicationContext().getFilesDir() + "/Received/";
    }

    /**
     * Checks the attachment or signature directory depending on the attachment's signature mode.
     */
    public static boolean FileExistsAndNotEmpty(Attachment att) {

        return AttachmentIsAvailableAndNotEmpty(att);
    }

    /**
     * Outbox used by PrepareOpenFile: a copy of the attachment is placed here before it is handed
     * to another app.
     */
    public static String GetOutboxDir() {
        if (Global.getGlobalApplicationContext().getExternalFilesDir("helpLine") != null) {
            return Global.getGlobalApplicationContext().getExternalFilesDir("helpLine").getAbsolutePath() + "/share/";
        }

        return "";
    }

    /**
     * Deletes files whose last modification is more than numberOfDays old. The int count is
     * promoted to long when multiplied by DAYINMS, so 15 days gives 1,296,000,000 ms without
     * overflow. Returns false if any step throws, which also stops the remaining deletions.
     */
    public static boolean CleanUpFiles(Context context, int numberOfDays) {
        long millisecondsThreshold = numberOfDays * DAYINMS;
        String fileName;
        try {

            // Delete old files in the attachment directories, except those that are part of the sync.
            List<File> files = AttachmentUtils.ListFiles(new File(GetSignatureDir()), false);
            files.addAll(AttachmentUtils.ListFiles(new File(GetAttachmentDir()), false));
            files.addAll(AttachmentUtils.ListFiles(new File(GetInboxDir()), false));
            files.addAll(AttachmentUtils.ListFiles(new File(GetOutboxDir()), false));
            files.addAll(AttachmentUtils.ListFiles(new File(GetTempDir()), false));
            files.addAll(AttachmentUtils.ListFiles(new File(PdfAttachmentAdapter.GetWorkingDocumentDir()), false));

            // A file is deleted when its base name is empty or does not belong to an attachment
            // still waiting to sync; for example "sync_<id>.jpg" is checked as "sync_<id>".
            for (File file : files) {
                if (file.lastModified() + millisecondsThreshold < System.currentTimeMillis()) {
                    fileName = AttachmentUtils.GetFileName(file.getName());
                    if (StringUtils.IsNullOrWhiteSpace(fileName) || !AttachmentAdapter.FileIsInSync(fileName, context)) {
                        file.delete();
                    }
                }
            }

            // Delete downloaded forms.
            files.clear();
            // Form definition files are named by their form UUID, so after deletion the stored
            // download state of that form is reset to Unknown.
            files.addAll(AttachmentUtils.ListFiles(new File(GetFormsDir()), false));
            for (File file : files) {
                if (file.lastModified() + millisecondsThreshold < System.currentTimeMillis()) {
                    if (file.delete()) {
                        try {
                            FormAdapter.UpdateFormDownloadState(UUID.fromString(file.getName()), FormDownloadState.Unknown);
                        } catch (Exception e) {
                            // Ignore: file name is not GUID
                        }
                    }
                }
            }

            // Delete downloaded recorded forms.
            files.clear();
            files.addAll(AttachmentUtils.ListFiles(new File(GetRecordedFormsDir()), false));
            for (File file : files) {
                if (file.lastModified() + millisecondsThreshold < System.currentTimeMillis()) {
                    // A recorded-form file whose name is not a UUID gets a null id and is deleted
                    // without any sync check or state update.
                    UUID formId = parseFromFileName(file.getName());

                    boolean canDelete = (formId != null ? !FormReadAdapter.IsInternalFormIdInSync(formId) : true);

                    if (canDelete) {
                        if (file.delete() && formId != null) {
                            FormAdapter.UpdateRecordedFormDownloadState(formId, FormDownloadState.Unknown);
                        }
                    }
                }
            }

            return true;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Returns null instead of throwing when the name is not a UUID string.
     */
    private static UUID parseFromFileName(String fileName) {
        try {
            return UUID.fromString(fileName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Collects the Recorded entries of all of the appointment's resources; the single recorded
     * argument is used only when there is no appointment or it has no resource list. Each of their
     * attachments loses its local sync_ file and gets download status 3. Any exception stops the
     * loop silently, leaving the remaining attachments untouched.
     */
    public static void CleanUpAttachmentFiles(Context context, Appointment appointment, Recorded recorded) {
        try {

            List<Recorded> recordedList = new ArrayList<Recorded>();
            if (appointment != null && appointment.getAppointmentResources() != null) {
                for (AppointmentResource resource : appointment.getAppointmentResources()) {
                    if (resource.getRecorded() != null) {
                        recordedList.add(resource.getRecorded());
                    }
                }
            } else if (recorded != null) {
                recordedList.add(recorded);
            }

            List<Attachment> attachments = new ArrayList<Attachment>();

            for (Recorded rec : recordedList) {
                attachments.addAll(AttachmentAdapter.GetRecordedRecordedAttachments(context, rec.getInternalitem_id()));
            }

            for (Attachment att : attachments) {
                AttachmentUtils.DeleteFile(context, att.GetLocalName(AttachmentUtils.syncPrefix));
                AttachmentAdapter.UpdateDownloadStatus(context, att.getInternalIdentifier(), 3);
            }

        } catch (Exception ex) {
            // Ignore error
        }
    }

    /**
     * Existence only; AttachmentExistsAndNotEmpty also requires a length above zero, so an empty
     * placeholder file counts as present here but not there.
     */
    public static boolean AttachmentExists(Context context, String att) {
        try {
            File file = new File(GetAttachmentDir() + att);
            return file.exists();
        } catch (Exception e) {
            LogUtils.LogError("Error in AttachmentExists", e);
            return false;
        }

    }

    public static boolean AttachmentExistsAndNotEmpty(String att) {
        try {
            File file = new File(GetAttachmentDir() + att);
            return file.exists() && file.length() > 0;
        } catch (Exception e) {
            LogUtils.LogError("Error in AttachmentExistsAndNotEmpty", e);
            return false;
        }

    }

    /**
     * Same check as AttachmentExists, but in the internal signature directory.
     */
    public static boolean SecureAttachmentExists(Context context, String att) {
        try {
            File file = new File(GetSignatureDir() + att);
            return file.exists();
        } catch (Exception e) {
            LogUtils.LogError("Error in SecureAttachmentExists", e);
            return false;
        }

    }

    public static boolean SecureAttachmentExistsAndNotEmpty(String att) {
        try {
            File file = new File(GetSignatureDir() + att);
            return file.exists() && file.length() > 0;
        } catch (Exception e) {
            LogUtils.LogError("Error in SecureAttachmentExistsAndNotEmpty", e);
            return false;
        }

    }

    /**
     * Looks in the attachment directory first and deletes only the first match, so a same-named
     * file in the signature directory survives if one exists in both. Returns true when neither
     * file exists, treating an absent file as already deleted.
     */
    public static boolean DeleteFile(Context context, String fileName) {
        try {
            File file = new File(GetAttachmentDir(), fileName);
            if (file.exists()) {
                return file.delete();
            } else {
                file = new File(GetSignatureDir(), fileName);
                if (file.exists()) {
                    return file.delete();
                }
                return true;
            }
        } catch (Exception e) {
            LogUtils.LogError("Error in DeleteFile", e);
            return false;
        }
    }

    /**
     * Only the signature directory is touched, and true is returned whether or not the file
     * existed or the delete succeeded.
     */
    public static boolean DeleteAttachment(Context context, String fileName) {

        try {
            if (SecureAttachmentExists(context, fileName)) {
                File file = new File(GetSignatureDir(), fileName);
                file.delete();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // moveFile: if true move: otherwise copy
    public static String SaveFile(File tempFile, String name, boolean moveFile) {

        // The stored file is named sync_<uuid>.<ext> and only the uuid is returned; callers
        // rebuild the name from the uuid and the extension.
        UUID id = UUID.randomUUID();
        File newFile = new File(GetSignatureDir(), syncPrefix + id.toString() + "." + GetFileExtension(name));
        File finalNewFile = new File(newFile.getAbsolutePath());

        // The JPEG re-encoding runs only after a successful move or copy; if it fails, null is
        // returned and no uuid is handed out.
        if (moveFile && MoveFile(tempFile, finalNewFile)) {
            compressJPEG(finalNewFile, finalNewFile.getName(), GetFileExtension(finalNewFile.getName()));
        } else if (!moveFile && CopyFile(tempFile, finalNewFile)) {
            compressJPEG(finalNewFile, finalNewFile.getName(), GetFileExtension(finalNewFile.getName()));
        } else {
            return null;
        }
        return id.toString();
    }

    public static boolean CopyFile(File oldFile, File newFile) {
        return MoveFile(oldFile, newFile, false);
    }

    public static boolean MoveFile(File oldFile, File newFile) {
        return MoveFile(oldFile, newFile, true);
    }

    /**
     * Copies in 1 KB chunks and deletes the source only when move is true and the copy completed.
     * Returns false when the source is missing or any read or write fails; the finally block
     * closes both streams on every path, so the second close after success is harmless.
     */
    public static boolean MoveFile(File oldFile, File newFile, boolean move) {
        InputStream in = null;
        OutputStream out = null;
        try {

            if (!oldFile.exists()) {
                return false;
            }

            out = new FileOutputStream(newFile);
            in = new FileInputStream(oldFile);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }

            in.close();
            out.close();

            if (move) {
                oldFile.delete();
            }

            return true;

        } catch (FileNotFoundException fi) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    /**
     * Refuses to write when a file named sync_signature.png already exists in the signature
     * directory. Otherwise the bitmap is saved as PNG under sync_<uuid>.png and the uuid is
     * returned, or null on an I/O error.
     */
    public static String SaveSignature(Context context, Canvas canvas, Bitmap bitmap) {
        if (SecureAttachmentExists(context, syncPrefix + "signature." + signatureExtension)) {
            return null; // no overwrite
        }

        UUID id = UUID.randomUUID();

        try {
            GetSignatureFileObject(context, syncPrefix + id.toString() + ".png").createNewFile();
            FileOutputStream fos = new FileOutputStream(GetSignatureFileObject(context, syncPrefix + id.toString() + ".png"));

            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return id.toString();

    }

    /**
     * Moves sync_<internalId>.<ext> from the signature directory to <attachmentId>.<ext>, into the
     * attachment directory when the signature mode is None and the signature directory otherwise.
     * A null id throws inside the try and yields false.
     */
    public boolean RenameAttachment(RecordedAttachmentInfo info) {
        try {

            File src = new File(GetSignatureDir(), syncPrefix + info.getInternalAttachmentID().toString() + "." + info.getExtension());
            File dest = new File(info.getSignatureType() == SignatureMode.None ? GetAttachmentDir() : GetSignatureDir(), info.getAttachmentID().toString() + "." + info.getExtension());
            return MoveFile(src, dest);

        } catch (Exception e) {
            LogUtils.LogError(e.toString(), e);
            return false;
        }
    }

    /**
     * External task attachments always go to the attachment directory; no signature mode is
     * consulted.
     */
    public boolean RenameAttachment(ExternalTaskAttachmentInfo info) {
        try {

            File src = new File(GetSignatureDir(), syncPrefix + info.getInternalAttachmentID().toString() + "." + info.getExtension());
            File dest = new File(GetAttachmentDir(), info.getAttachmentID().toString() + "." + info.getExtension());
            return MoveFile(src, dest);

        } catch (Exception e) {
            LogUtils.LogError(e.toString(), e);
            return false;
        }
    }

    /**
     * Renames <oldId>.png to <newId>.png inside the signature directory; the outcome of renameTo
     * is not checked.
     */
    public static boolean RenameSignature(Context context, String oldId, String newId) {
        try {
            if (SecureAttachmentExists(context, oldId + ".png")) {
                File file = GetSignatureFileObject(context, oldId + ".png");
                if (file.exists()) {
                    file.renameTo(new File(GetSignatureDir(), newId + ".png"));
                }
            }
        } catch (Exception e) {
            // Ignore;
        }

        return false;
    }

    /**
     * Only the extension "jpg" (any case) is re-encoded; "jpeg" and others are returned untouched.
     * The decoded image is written at quality 80 to a temporary file next to the original, whose
     * path is the image path with GetUniqueFileName's result appended. On success the original is
     * deleted and the temporary file renamed into its place; if that rename fails the temporary
     * file is returned instead, and if the delete fails the temporary file is removed and the
     * original kept. Any exception, including a bitmap that cannot be decoded, leaves the original
     * as the result.
     */
    public static File compressJPEG(File imageFile, String filename, String extension) {
        if (!extension.toLowerCase().equals("jpg")) {
            return imageFile;
        }

        InputStream imageStream = null;
        try {
            if (!imageFile.exists())
                return imageFile;

            imageStream = new FileInputStream(imageFile);
            final Bitmap imageBmp = BitmapFactory.decodeStream(imageStream);
            String uniqueFileName = AttachmentUtils.GetUniqueFileName(Global.getGlobalApplicationContext(), filename, ".jpg");
            File newFile = new File(imageFile.getPath() + uniqueFileName);
            OutputStream output = new FileOutputStream(newFile);
            File result = imageFile;
            try {
                boolean bResult = imageBmp.compress(Bitmap.CompressFormat.JPEG, 80, output);
                if (!bResult)
                    throw new Exception("Failed to save the image as a JPEG");
                String imageFileName = imageFile.getPath();
                if (imageFile.delete()) {
                    if (newFile.renameTo(imageFile)) {
                        result = new File(imageFileName);
                    } else {
                        result = newFile;
                    }
                } else {
                    newFile.delete();
                }
            } catch (Exception e) {
                e.toString();
            } finally {
                output.close();
            }
            return result;
        } catch (Exception e) {
            e.toString();
        } finally {
            if (imageStream != null)
                try {
                    imageStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
        }
        return imageFile;
    }

    /**
     * Stores an image as a new attachment of the given recorded item: it is re-encoded if it is a
     * JPEG, copied into the signature directory under a fresh sync_ name, recorded in the database
     * with a new internal id, queued as sync action 13, and then the source file is deleted.
     * TransactionComplete is reached only after both the copy and the record succeed, while
     * EndTransaction runs in every case through the finally block. Returns false on any failure.
     */
    public static boolean StoreFile(File imageFile, long recorded_id, int item_id) {
        boolean result = true;

        DatabaseHelper db = null;
        try {
            String filename = imageFile.getName();

            String extension = GetFileExtension(filename);
            imageFile = compressJPEG(imageFile, filename, extension);

            db = DatabaseHelper.getInstance();

            SyncAdapter syncAdapter = new SyncAdapter();

            db.BeginTransaction();

            String identifier = UUID.randomUUID().toString();
            File newFile = new File(GetSignatureDir(), syncPrefix + identifier + "." + extension);
            // On a name clash a second uuid is drawn once; it is not checked again.
            if (newFile.exists()) {
                identifier = UUID.randomUUID().toString();
            }

            long id = SyncAdapter.CreateNewInternalId("Attachment");

            if (MoveFile(imageFile, new File(GetSignatureDir(), syncPrefix + identifier + "." + extension), false)) {
                AttachmentAdapter.StoreAttachment(Global.getGlobalApplicationContext(), imageFile, id, recorded_id, item_id, identifier, filename, 0, null, null, null);
                imageFile.delete();
                syncAdapter.AddAttachmentAction(id, 13);
                db.TransactionComplete();
            } else {
                result = false;
            }

        } catch (Exception ex) {
            result = false;
        } finally {
            if (db != null) {
                db.EndTransaction();
            }
        }


        return result;

    }


    /**
     * Signature mode 0 means the file lives in the external attachment directory; any other mode
     * means the internal signature directory.
     */
    public static boolean AttachmentIsAvailable(Context context, Attachment att) {

        if (att.getSignatureMode() == 0) {
            return AttachmentExists(context, AttachmentUtils.GetFileName(att));
        } else {
            return SecureAttachmentExists(context, AttachmentUtils.GetFileName(att));
        }

    }

    public static boolean AttachmentIsAvailableAndNotEmpty(Attachment att) {

        if (att.getSignatureMode() == 0) {
            return AttachmentExistsAndNotEmpty(AttachmentUtils.GetFileName(att));
        } else {
            return SecureAttachmentExistsAndNotEmpty(AttachmentUtils.GetFileName(att));
        }

    }

    /**
     * Looks for a free name in the signature directory: for "img" and ".jpg", when img.jpg exists
     * it tries img_0.jpg up to img_99.jpg and returns the first free one, or null when all 100 are
     * taken.
     */
    public static String GetUniqueFileName(Context context, String filename, String extension) {
        String result = filename + extension;
        if (SecureAttachmentExists(context, filename + extension)) {
            for (int counter = 0; counter < 100; counter++) {
                if (!SecureAttachmentExists(context, filename + "_" + Integer.toString(counter) + extension)) {
                    result = filename + "_" + Integer.toString(counter) + extension;
                    return result;
                }
            }
            return null;
        } else {
            return result;
        }
    }

    /**
     * Without recursion, subdirectories are returned as entries; with recursion they are replaced
     * by their contents, so empty directories vanish. A missing or unreadable root gives an empty
     * list. The result is sorted by bare file name ignoring case, not by full path.
     */
    public static List<File> ListFiles(File root, boolean recurse) {
        ArrayList<File> result = new ArrayList<File>();
        File[] files = root.listFiles();
        if (files == null) {
            return result;
        }
        for (File file : files) {
            if (file.isDirectory() && recurse) {
                result.addAll(ListFiles(file, recurse));
            } else {
                result.add(file);
            }
        }
        Collections.sort(result, new SortFileIgnoreCase());
        return result;
    }

    /**
     * Splits at the last dot: "archive.tar.gz" gives ["archive.tar", "gz"], "name." gives ["name",
     * ""], and ".nomedia" gives [".nomedia", ""] because a dot at index 0 is not treated as an
     * extension separator.
     */
    public static String[] SplitFileNameExtension(String fileName) {
        final String[] result = new String[2];
        final int lastPointIndex = fileName.lastIndexOf(".");
        if (lastPointIndex > 0) {
            // If lastPointIndex is zero, the file has no name and an extension.
            result[0] = fileName.substring(0, fileName.lastIndexOf("."));
            result[1] = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
        } else {
            result[0] = fileName;
            result[1] = "";
        }

        return result;
    }

    /**
     * Returns the part before the last dot, for example "photo.v1.jpg" gives "photo.v1"; a name
     * without a usable dot comes back whole.
     */
    public static String GetFileName(String fileName) {

        String[] fileSplit = SplitFileNameExtension(fileName);

        if (fileSplit.length > 1) {
            return fileSplit[0];
        }

        return "";
    }

    /**
     * Returns the text after the last dot without the dot, for example "jpg", or an empty string
     * when there is none.
     */
    public static String GetFileExtension(String fileName) {

        String[] fileSplit = SplitFileNameExtension(fileName);

        if (fileSplit.length > 1) {
            return fileSplit[1].replace(".", ".");
        }

        return "";
    }

    /**
     * Uses 1024-based units and a strict greater-than at each step: 1024 gives "1024 bytes", 1536
     * gives "1.5kb", 1,048,576 gives "1024kb", and 5,242,880 gives "5mb". Within mb and gb, values
     * below 10 keep two decimals, below 100 one decimal, and larger values none; kb always keeps
     * up to two.
     */
    public static String FileSize(long size) {
        String result;
        if (size > 1024) {
            double dsize = size / 1024.0;
            if (dsize > 1024) {
                dsize = dsize / 1024;
                if (dsize > 1024) {
                    dsize = dsize / 1024;
                    if (dsize < 10) {
                        result = doubleFrictionFormat.format(dsize) + "gb";
                    } else if (dsize < 100) {
                        result = singleFrictionFormat.format(dsize) + "gb";
                    } else {
                        result = fullRoundedFormat.format(dsize) + "gb";
                    }
                } else {
                    if (dsize < 10) {
                        result = doubleFrictionFormat.format(dsize) + "mb";
                    } else if (dsize < 100) {
                        result = singleFrictionFormat.format(dsize) + "mb";
                    } else {
                        result = fullRoundedFormat.format(dsize) + "mb";
                    }
                }
            } else {
                result = doubleFrictionFormat.format(dsize) + "kb";
            }
        } else {
            result = Long.toString(size) + " bytes";
        }
        return result;
    }

    /**
     * Builds the on-disk name from the server identifier when one is set and from the internal
     * identifier otherwise, plus the extension, for example "<uuid>.pdf".
     */
    public static String GetFileName(Attachment attachment) {
        return attachment.getIdentifier() != null ? attachment.getIdentifier().toString() + "." + attachment.getExtension() : attachment.getInternalIdentifier().toString() + "." + attachment.getExtension();
    }

    public static Intent GetImageViewerIntent(Context context, Attachment attachment) {
        if (!AttachmentIsAvailable(context, attachment)) {
            return null;
        }

        // Only attachments in the signature directory get a full path; for signature mode 0 the
        // viewer receives an empty location.
        String file = attachment.getSignatureMode() != 0 ? GetSignatureDir() + AttachmentUtils.GetFileName(attachment) : "";

        Intent intent = new Intent(context, frmImageViewer.class);
        intent.putExtra("imageLocation", file);

        return intent;
    }

    public static Intent GetAttachmentIntent(Context context, Attachment attachment) {
        return GetAttachmentIntent(context, attachment, Intent.ACTION_VIEW);
    }

    public static Intent GetAttachmentIntentShare(Context context, Attachment attachment) {
        return GetAttachmentIntentShare(context, attachment, false);
    }

    /**
     * With share false this is a plain ACTION_SEND intent. With share true one copy of the send
     * intent is created for each app that can handle it, skipping this app's own package; the
     * first becomes the chooser's main target and the rest are passed as EXTRA_INITIAL_INTENTS.
     * When no app resolves, the untargeted intent is returned.
     */
    public static Intent GetAttachmentIntentShare(Context context, Attachment attachment, boolean share) {
        if (!share)
            return GetAttachmentIntent(context, attachment, Intent.ACTION_SEND);

        List<Intent> targetedShareIntents = new ArrayList<Intent>();

        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        if (!PrepareOpenFile(context, attachment)) {
            return null;
        }

        // Must match the destination that PrepareOpenFile copies to: the attachment's display name
        // plus extension inside the outbox.
        String file = GetOutboxDir() + attachment.getFileName() + "." + attachment.getExtension();

        Uri attachmentUri;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            attachmentUri = FileProvider.getUriForFile(context, "mch.careware.android.provider", new File(file));
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            attachmentUri = Uri.fromFile(new File(file));
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        // A null MIME type, from an unknown or missing extension, makes the whole method return
        // null.
        String mimeType = getMimeType(attachmentUri.toString().toLowerCase());
        if (mimeType == null) {
            return null;
        }

        shareIntent.setDataAndType(attachmentUri, mimeType);
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(shareIntent, 0);
        String thisPackageName = context.getPackageName();
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {

                Intent targetedIntent = new Intent(shareIntent);
                if (!info.activityInfo.packageName.equalsIgnoreCase(thisPackageName)) {
                    targetedIntent.setPackage(info.activityInfo.packageName);
                    targetedShareIntents.add(targetedIntent);
                }
            }
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
            return chooserIntent;
        } else {
            return shareIntent;
        }

    }


    /**
     * Checks availability, copies the file to the outbox and builds a URI for the copy. For
     * ACTION_SEND the URI goes into EXTRA_STREAM with a type; for any other action, such as
     * ACTION_VIEW, it is set as the intent's data together with the type.
     */
    public static Intent GetAttachmentIntent(Context context, Attachment attachment, String action) {
        if (!AttachmentIsAvailable(context, attachment)) {
            return null;
        }

        Intent intent = new Intent(action);

        if (!PrepareOpenFile(context, attachment)) {
            return null;
        }

        String file = GetOutboxDir() + attachment.getFileName() + "." + attachment.getExtension();

        Uri attachmentUri;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            attachmentUri = FileProvider.getUriForFile(context, "mch.careware.android.provider", new File(file));
             intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            attachmentUri = Uri.fromFile(new File(file));
           intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        String mimeType = getMimeType(attachmentUri.toString().toLowerCase());
        if(mimeType==null){
          return null;
        }
        if(action.equalsIgnoreCase(Intent.ACTION_SEND)){
            intent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
            intent.setType(mimeType);
        }else{
            intent.setDataAndType(attachmentUri, mimeType);
        }


        return intent;
    }

    /**
     * Takes the text after the last dot of the whole string, so ".../share/report.pdf" gives "pdf"
     * and then "application/pdf". Callers lowercase the string first because the lookup is by
     * lowercase extension.
     */
    public static String getMimeType(String url) {
        String type = null;
        if (url.lastIndexOf(".") != -1) {
            String extension = url.substring(url.lastIndexOf(".") + 1);
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        return type;
    }

    /**
     * Empties every file from the outbox, recursing into subdirectories, so only the newly
     * prepared attachment is left there. The source is read from the attachment directory under
     * its identifier name and written under its display name; returns false when the source does
     * not exist or the copy fails.
     */
    private static boolean PrepareOpenFile(Context context, Attachment attachment) {
        String from = GetAttachmentDir() + GetFileName(attachment);
        String to = GetOutboxDir() + attachment.getFileName() + "." + attachment.getExtension();

        List<File> files = ListFiles(new File(GetOutboxDir()), true);

        for (File file : files) {
            file.delete();
        }

        File src = new File(from);
        File dest = new File(to);

        return CopyFile(src, dest);

    }

    /**
     * Throws for null info, otherwise returns false on any failure. Recorded attachments with a
     * signature mode go to the signature directory; all others go to the attachment directory.
     */
    public static boolean WriteAttachmentStream(Context context, InputStream stream, AttachmentInfo info) throws NullPointerException {

        if (info == null) {
            throw new NullPointerException("Info cannot be null.");
        }

        try {

            String path;
            if (info instanceof RecordedAttachmentInfo) {

                path = ((RecordedAttachmentInfo) info).getSignatureType() != SignatureMode.None ? GetSignatureDir() : GetAttachmentDir();

            } else {
                path = GetAttachmentDir();
            }

            // The data is written first under the downloading_ prefix, so an interrupted download
            // never appears under the final name that availability checks look for.
            File file = new File(path, downloadPrefix + info.getAttachmentID().toString() + "." + info.getExtension());

            WriteData(file, stream);

            // Any existing file with the final name is removed first, so the rename does not
            // depend on being able to replace an existing file.
            File newfile = new File(path, info.getAttachmentID().toString() + "." + info.getExtension());
            if (newfile.exists()) {
                newfile.delete();
            }
            boolean result = true;
            if (file.exists())
                result = file.renameTo(newfile);
            return result;

        } catch (Exception ex) {
            return false;
        }

    }


    /**
     * Copies in 4 KB chunks until read returns zero or less, and closes both output streams and
     * the input stream even when a write fails.
     */
    private static void WriteData(File file, InputStream stream) throws IOException {
        DataOutputStream dest = null;
        FileOutputStream fileWriter = null;
        try {
            fileWriter = new FileOutputStream(file);

            dest = new DataOutputStream(fileWriter);

            int count;
            byte data[] = new byte[4096];

            while ((count = stream.read(data)) > 0) {
                dest.write(data, 0, count);
            }
        } finally {
            CloseOutputStream(dest);
            CloseOutputStream(fileWriter);
            // The download's stream is read to its end here; closing it ends a decompressor.
            if (stream != null)
                stream.close();
        }
    }

    private static void CloseOutputStream(OutputStream target) {
        if (target == null)
            return;
        try {
            target.close();
        } catch (IOException e) {
            // Ignore;
        }
    }

    /**
     * Removes leftovers of an unfinished download or of a local copy that was never renamed,
     * checking downloading_ in the attachment and then the signature directory, then sync_ in the
     * same order. Only the first match is deleted; true is returned when none exists.
     */
    public static boolean DeleteFileInProgress(Context context, String fileName) {
        try {

            File file = new File(GetAttachmentDir(), downloadPrefix + fileName);

            if (file.exists()) {
                return file.delete();
            } else {
                file = new File(GetSignatureDir(), downloadPrefix + fileName);
                if (file.exists()) {
                    return file.delete();
                }
                file = new File(GetAttachmentDir(), syncPrefix + fileName);
                if (file.exists()) {
                    return file.delete();
                }
                file = new File(GetSignatureDir(), syncPrefix + fileName);
                if (file.exists()) {
                    return file.delete();
                } else {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Frees space step by step: when the first measurement is too small, CleanUpFiles runs with
     * ages 15, 14, down to 1 day, each pass deleting younger files, and the space is measured
     * again after each pass. Returns false when even the one-day cleanup is not enough.
     */
    public static boolean isSpaceAvailable(Context context, long sizeInBytes) {
        // Without external storage there is no attachment directory to measure or to clean up.
        if (GetAttachmentDir().isEmpty())
            return false;

        if (getAvailableSpaceInBytes() > sizeInBytes)
            return true;

        for (int i = 15; i > 0; i--) {
            CleanUpFiles(context, i);
            if (getAvailableSpaceInBytes() > sizeInBytes)
                return true;
        }

        return false;

    }

    /**
     * Free bytes available to the app on the volume of the attachment directory: the available
     * block count times the block size, both as long.
     */
    private static long getAvailableSpaceInBytes() {
        StatFs stat = new StatFs(GetAttachmentDir());
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    /**
     * Increments the shared counter, wrapping from 99999 back to 1, stores it and appends it
     * zero-padded to five digits: counter 41 becomes 42 and yields the prefix followed by "00042".
     */
    public static String getPhotoPrefix() {
        int counter = PreferenceUtils.getStoredIntValue(PHOTO_COUNTER);
        counter = (counter + 1);
        if (counter > 99999) {
            counter = 1;
        }
        PreferenceUtils.storeIntValue(PHOTO_COUNTER, counter);
        return Global.getGlobalApplicationContext().getString(R.string.attachment_photo_prefix) + leftPad(counter, 5);
    }

    public static String getVideoPrefix() {
        int counter = PreferenceUtils.getStoredIntValue(PHOTO_COUNTER);
        counter = (counter + 1);
        if (counter > 99999) {
            counter = 1;
        }
        PreferenceUtils.storeIntValue(PHOTO_COUNTER, counter);
        return Global.getGlobalApplicationContext().getString(R.string.attachment_video_prefix) + leftPad(counter, 5);
    }

    /**
     * For number 7 and length 5 the pattern is "%05d", which gives "00007"; longer numbers are not
     * truncated.
     */
    public static String leftPad(int number, int minimumLength) {
        return String.format("%0" + minimumLength + "d", number);
    }

    // Copy the received file to the received directory and return the new file name
    public static String moveReceivedFile(String fileName) {

        File originalFile = new File(fileName);

        try {
            if (!originalFile.exists()) {
                originalFile = new File(URI.create(originalFile.getPath()).getPath());
            }
        } catch (Exception e) {
            // Ignore;
        }

        if (originalFile.exists()) {

            File fileLocation = getReceivedFileLocation(originalFile);
            // The original stays in place because it is copied, not moved. Null is returned when
            // the chosen inbox name is already taken, which can happen with the timestamp fallback
            // of getReceivedFileLocation.
            if (fileLocation != null && !fileLocation.exists() && AttachmentUtils.CopyFile(originalFile, fileLocation)) {
                return fileLocation.getPath();
            }
        }

        return null;
    }

    /**
     * For file URIs the URI string itself is returned; for content URIs the DATA column of the
     * first row is read from the content resolver. Any other scheme, or a query with no rows or
     * without that column, gives null.
     */
    public static String resolveFileFromUri(Uri uri) {
        String fileName = null;

        final String scheme = uri.getScheme();

        if (scheme.equals(ContentResolver.SCHEME_FILE)) {
            fileName = uri.toString();
        } else if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
            Cursor cursor = Global.getGlobalApplicationContext().getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    try {
                        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                        if (cursor.moveToFirst()) {
                            fileName = cursor.getString(columnIndex);
                        }
                    } catch (Exception e) {
                        LogUtils.LogError("[AttachmentUtils][resolveFileFromUri] Error resolving file from uri: ", e);
                    }
                }
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return fileName;
    }

    public static Boolean hasReceivedFiles() {
        File location = new File(GetInboxDir());
        List<File> files = ListFiles(location, false);
        return files.size() > 0;
    }

    /**
     * Keeps the original name when it is free in the inbox; otherwise it tries name-1.ext up to
     * name-999.ext. If all of those are taken it falls back to name_<yyyyMMdd_HHmm>.ext, which is
     * returned without checking whether it already exists.
     */
    public static File getReceivedFileLocation(File originalName) {
        File fileLocation = new File(GetInboxDir(), originalName.getName());
        if (fileLocation.exists()) {
            String fileName = AttachmentUtils.GetFileName(originalName.getName());
            String fileExtension = AttachmentUtils.GetFileExtension(originalName.getName());
            int counter = 0;
            while (fileLocation.exists() && ++counter < 1000) {
                fileLocation = new File(GetInboxDir(), fileName + "-" + Integer.toString(counter) + "." + fileExtension);
            }
            if (!fileLocation.exists()) {
                return fileLocation;
            } else {
                SimpleDateFormat sdf =
                        new SimpleDateFormat("yyyyMMdd_HHmm");
                fileLocation = new File(GetInboxDir(), fileName + "_" + sdf.format(DateTime.Now()) + "." + fileExtension);
                return fileLocation;
            }
        } else {
            return fileLocation;
        }
    }

    /**
     * Compares lowercased names, so "B.jpg" sorts after "a.jpg" although plain string order would
     * put it first.
     */
    private static class SortFileIgnoreCase implements Comparator<File> {
        public int compare(File o1, File o2) {
            String s1 = o1.getName();
            String s2 = o2.getName();
            return s1.toLowerCase().compareTo(s2.toLowerCase());
        }
    }

    static {
        // HALF_UP replaces DecimalFormat's default HALF_EVEN, so 1.25 formatted with "#.#" gives
        // "1.3" rather than "1.2".
        doubleFrictionFormat.setRoundingMode(RoundingMode.HALF_UP);
        singleFrictionFormat = new DecimalFormat("#.#");
        singleFrictionFormat.setRoundingMode(RoundingMode.HALF_UP);
        fullRoundedFormat = new DecimalFormat("#");
        fullRoundedFormat.setRoundingMode(RoundingMode.HALF_UP);
    }
}
