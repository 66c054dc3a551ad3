/*
 * Stores form definitions and recorded form data as files named by form id. Recorded data is kept
 * inside an encrypted JSON container. A single path builder picks the forms or recorded-forms
 * directory and, for temp files, adds a "temp_" prefix and a user id suffix. Reading runs file,
 * then container decryption, then decryption of the inner content. A read can also rewrite the
 * file when the container still carries the previous form id. Read and write failures are logged
 * and show up only as a null result or a step that does nothing.
 */
package HelpLine.Forms;

import HelpLine.Application.Crypto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import mch.careware.android.Classes.Forms.EncryptedFileContainer;
import mch.careware.android.Utils.AttachmentUtils;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.StringUtils;

public class FormFileUtils
{
    public static boolean FormDefinitionExists(UUID formId)
    {
        return FileExists(GetFilePath(formId));
    }

    /**
     * The content is actually read and decrypted here, so this check can rewrite the file under
     * the new id as a side effect of GetFormContent.
     */
    public static boolean FormContentExists(UUID formId, UUID previousFormId, String encryptionKey)
    {
        if (!FileExists(GetFilePathRecordedForm(formId)))
            return false;

        return !StringUtils.IsNullOrWhiteSpace(GetFormContent(formId, previousFormId, encryptionKey));
    }

    // Get File Path
    public static String GetFilePath(UUID formId)
    {
        return GetFilePath(formId, false, false, "");
    }

    public static String GetFilePath(UUID formId, boolean isTempFile)
    {
        return GetFilePath(formId, false, isTempFile, "");
    }

    public static String GetFilePath(UUID formId, boolean isTempFile, String userId)
    {
        return GetFilePath(formId, false, isTempFile, userId);
    }

    public static String GetFilePathRecordedForm(UUID formId)
    {
        return GetFilePath(formId, true, false, "");
    }

    public static String GetFilePathRecordedForm(UUID formId, boolean isTempFile)
    {
        return GetFilePath(formId, true, isTempFile, "");
    }

    public static String GetFilePathRecordedForm(UUID formId, boolean isTempFile, String userId)
    {
        return GetFilePath(formId, true, isTempFile, userId);
    }

    /**
     * Temp paths get both a prefix and a suffix. For example, recorded form id X with user "u1"
     * gives recordedDir + "temp_X" + "u1", while a non-temp path is just dir + "X". The overloads
     * without a user id pass "", so their temp path is dir + "temp_X".
     */
    public static String GetFilePath(UUID formId, boolean forRecordedForm, boolean isTempFile, String userId)
    {
        String directory = forRecordedForm ? AttachmentUtils.GetRecordedFormsDir() : AttachmentUtils.GetFormsDir();
        return directory + (isTempFile ? "temp_" : "") + formId + (isTempFile ? userId : "");
    }

    // Get Temp File
    public static boolean HasTempFile(UUID formId, String userId)
    {
        // Builds the same string as GetFilePathRecordedForm(formId, true, userId), with the
        // concatenation written out here.
        String filePath;

        filePath = AttachmentUtils.GetRecordedFormsDir() + "temp_" + formId + userId;

        File file = new File(filePath);

        return file.exists();
    }

    // Create Encrypted Container
    public static String CreateEncryptedContainerContent(UUID formId, String formValuesJson, String encryptionKey)
    {
        // Only the outer container JSON is encrypted here. The reader below decrypts the content
        // field a second time with the same key.
        EncryptedFileContainer fileContainer = new EncryptedFileContainer();
        fileContainer.setId(formId);
        fileContainer.setContent(formValuesJson);
        String container = fileContainer.ToJson();
        return Encrypt(container, encryptionKey);
    }

    // Decrypt Encrypted Container
    public static EncryptedFileContainer DecryptEncryptedFileContainer(UUID formId, UUID previousFormId, String encryptedContent, String encryptionKey, String filePath)
    {
        if (StringUtils.IsNullOrWhiteSpace(encryptedContent))
            return null;

        // The whole file text is decrypted and parsed as a container first. Only after that is the
        // inner content decrypted.
        EncryptedFileContainer container = (new EncryptedFileContainer()).ReadFromJson(Decrypt(encryptedContent, encryptionKey));

        // If the container is empty or not decrypted - return null
        if (container == null || !container.couldDecrypt())
            return null;

        // If the container still carries the previous form id, re-save it under the current one
        if (container.getId().equals(previousFormId) && !container.getId().equals(formId))
        {
            // The file is rewritten before the content is decrypted, so the saved container keeps
            // its content field exactly as it was read, and the next read still decrypts it twice.
            container.setId(formId);
            UpdateFormContent(formId, container, encryptionKey, filePath);
        }

        // Decrypt the form content
        container.setContent(Decrypt(container.getContent(), encryptionKey));

        return container;
    }

    private static void UpdateFormContent(UUID formId, EncryptedFileContainer container, String encryptionKey, String filePath)
    {
        // The id is set again here, so this method also works for callers that have not already
        // changed it.
        container.setId(formId);
        SaveFileContents(filePath, Encrypt(container.ToJson(), encryptionKey));
    }

    // Get Form Definition Contents
    public static String GetFormDefinition(UUID formId)
    {
        String filePath = GetFilePath(formId);

        File file = new File(filePath);
        if (!file.exists())
            return null;

        return GetFileContents(filePath);
    }

    // Get Form Contents
    public static String GetFormContent(UUID formId, UUID previousFormId, String encryptionKey)
    {
        return GetFormContent(formId, previousFormId, encryptionKey, false);
    }

    public static String GetFormContent(UUID formId, UUID previousFormId, String encryptionKey, boolean isTempFile)
    {
        // Always looks in the recorded-forms directory. With isTempFile true, this looks for
        // "temp_" plus the id with no user suffix.
        String filePath = GetFilePathRecordedForm(formId, isTempFile);

        File file = new File(filePath);
        if (!file.exists())
            return null;

        return GetEncryptedFormContent(formId, previousFormId, encryptionKey, filePath);
    }

    public static String GetTempFormContent(UUID formId, UUID previousFormId, String encryptionKey, String userId)
    {
        String filePath = GetFilePathRecordedForm(formId, true, userId);

        File file = new File(filePath);
        if (!file.exists())
            return null;

        return GetEncryptedFormContent(formId, previousFormId, encryptionKey, filePath);
    }

    public static void DeleteTempForm(UUID formId, String userId)
    {
        DeleteIfExists(GetFilePathRecordedForm(formId, true, userId));
    }

    private static String GetEncryptedFormContent(UUID formId, UUID previousFormId, String encryptionKey, String filePath)
    {
        String fileContent = GetFileContents(filePath);

        if (StringUtils.IsNullOrWhiteSpace(fileContent))
            return null;

        EncryptedFileContainer container = DecryptEncryptedFileContainer(formId, previousFormId, fileContent, encryptionKey, filePath);
        // couldDecrypt is checked again here, although DecryptEncryptedFileContainer already
        // returns null in that case.
        return container != null && container.couldDecrypt() ? container.getContent() : null;
    }

    // Get And Save File Contents
    public static String GetFileContents(String filePath)
    {
        StringBuilder contents = new StringBuilder();
        BufferedReader reader = null;

        try
        {
            File file = new File(filePath);
            if (!file.exists())
                return null;

            reader = new BufferedReader(new FileReader(file));

            String line;

            // readLine removes line endings, and each line gets a "\n" back. Content "a\r\nb" is
            // therefore returned as "a\nb\n", and an empty file gives "".
            while ((line = reader.readLine()) != null)
            {
                contents.append(line).append("\n");
            }

            // Returning inside the try still runs the finally block, so the reader is closed on
            // success as well as on failure.
            return contents.toString();
        }
        catch (IOException e)
        {
            LogUtils.LogError("[FormFileUtils] IOException Error in: GetFileContents ", e);
        }
        catch (Exception e)
        {
            LogUtils.LogError("[FormFileUtils] Exception Error in: GetFileContents ", e);
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    LogUtils.LogError("[FormFileUtils] IOException Error in: GetFileContents (Closing reader) ", e);
                }
            }
        }

        return null;
    }

    public static void SaveFileContents(String filePath, String fileContents)
    {
        try
        {
            File file = new File(filePath);
            // The old file is removed and recreated instead of being overwritten in place. If
            // writing fails after this point, the previous contents are already gone.
            if (file.exists())
                file.delete();

            file.createNewFile();

            FileOutputStream outputStream = new FileOutputStream(file);
            try
            {
                // Text is written as UTF-8. A null fileContents throws NullPointerException here,
                // which the generic catch below logs.
                outputStream.write(fileContents.getBytes(StandardCharsets.UTF_8));
                outputStream.flush();
            }
            finally
            {
                outputStream.close();
            }
        }
        catch (IOException e)
        {
            LogUtils.LogError("[FormFileUtils] IOException Error in: SaveFileContents ", e);
        }
        catch (Exception e)
        {
            LogUtils.LogError("[FormFileUtils] Exception Error in: SaveFileContents ", e);
        }
    }

    // Move/Delete File(s)
    public static void MoveTempFormFile(UUID oldFormId, UUID newFormId)
    {
        // Looks for the plain recorded file first and then the temp file without a user suffix. If
        // neither exists, nothing is moved.
        String oldFilePath = GetFilePathRecordedForm(oldFormId, false);

        if (!FileExists(oldFilePath))
            oldFilePath = GetFilePathRecordedForm(oldFormId, true);

        if (FileExists(oldFilePath))
        {
            String newFilePath = GetFilePathRecordedForm(newFormId);
            // Any existing file at the destination is cleared first, so the moved file replaces
            // it.
            DeleteIfExists(newFilePath);

            AttachmentUtils.MoveFile(new File(oldFilePath), new File(newFilePath), true);
        }
    }

    public static void DeleteForm(UUID formId)
    {
        DeleteForm(formId, false);
    }

    /**
     * Defaults to the form definition directory. Only isRecordedForm true targets the recorded
     * data, and temp files are never touched here.
     */
    public static void DeleteForm(UUID formId, boolean isRecordedForm)
    {
        String filePath = isRecordedForm ? GetFilePathRecordedForm(formId) : GetFilePath(formId);
        DeleteIfExists(filePath);
    }

    private static void DeleteIfExists(String filePath)
    {
        File file = new File(filePath);
        if (file.exists())
            file.delete();
    }

    private static boolean FileExists(String filePath)
    {
        File file = new File(filePath);
        return file.exists();
    }

    // Encryption
    public static String Decrypt(String encryptedValue, String encryptionKey)
    {
        return Crypto.Decrypt(encryptedValue, encryptionKey);
    }

    public static String Encrypt(String value, String encryptionKey)
    {
        return Crypto.Encrypt(value, encryptionKey);
    }
}
