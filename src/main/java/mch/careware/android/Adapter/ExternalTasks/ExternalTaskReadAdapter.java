/*
 * Reads external tasks and their related rows from the local database and maps each cursor row
 * onto a view model. Most public methods format a SQL template from the constants below with a
 * task id or other arguments, run it through the DatabaseHelper singleton, and copy columns by
 * position into a new view model. Each method that opens a cursor closes it in a finally block
 * through CloseCursor, including after early returns. The task, inquirer and address readers
 * return null when nothing matches or any step throws, while the list readers return an empty or
 * partial list. Column indexes in each reader must stay in step with the column order of its query
 * string.
 */
package mch.careware.android.Adapter.ExternalTasks;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import mch.careware.android.Classes.ExternalTasks.ExternalTaskState;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Utils.CountryHelper;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.Nullable;
import mch.careware.android.ViewModels.ExternalTaskAddressViewModel;
import mch.careware.android.ViewModels.ExternalTaskAttachmentViewModel;
import mch.careware.android.ViewModels.ExternalTaskCommentViewModel;
import mch.careware.android.ViewModels.ExternalTaskInquirerViewModel;
import mch.careware.android.ViewModels.ExternalTaskViewModel;
import mch.careware.android.ViewModels.TaskAppointmentViewModel;

/**
 * Holds no instance state; callers use the static methods directly.
 */
public class ExternalTaskReadAdapter {

    /**
     * Lists appointment items for one employee contract that are booked as resources of an
     * external task. The inner joins drop items without such a link, while the outer joins leave
     * the country code and inquirer columns null when a task has no address or inquirer row. A
     * task with several address or inquirer rows yields one row per combination. An item matches
     * when the date of its start or of its end lies between the two bounds, inclusive. %3$s is
     * inserted unquoted, so it must be numeric.
     */
    private static final String GETAPPOINTMENTTASKS = "SELECT et.internalitem_id, et.Id, it.start, it.end, it.row1, it.row2, it.row3, eta.CountryCode, et.Priority, et.RegisteredStart, et.RegisteredEnd, et.State, it.internalitem_id, eti.FirstName, eti.Name FROM TBLITEM AS it " +
            "INNER JOIN TBLAPPOINTMENTRESOURCE AS res ON it.internalitem_id = res.internalitem_id " +
            "INNER JOIN TBLEXTERNALTASK AS et ON et.Id2 = res.resource_id " +
            "LEFT OUTER JOIN TBLEXTERNALTASKADDRESS AS eta ON et.Id = eta.ExternalTaskId " +
            "LEFT OUTER JOIN TBLEXTERNALTASKINQUIRER AS eti ON et.Id = eti.ExternalTaskId " +
            "WHERE  ((date(start) BETWEEN date('%1$s') AND date('%2$s'))   OR (date(end) BETWEEN date('%1$s') AND date('%2$s')) ) AND it.employeecontract_id = %3$s ORDER BY start";

    /**
     * Fetches one task row by its Id; GetExternalTask maps columns by these positions, 0 to 13.
     */
    private static final String GETTASK = "SELECT Id, Id2, internalitem_id, Subject, Description, Priority, ProcessNumber, Number, State, RegisteredStart, RegisteredEnd, Result, PlannedStart, PlannedEnd FROM TBLEXTERNALTASK WHERE Id = '%1$s'";
    /**
     * Address columns in the order GetExternalTaskAddress reads them; only the first matching row
     * is used.
     */
    private static final String GETTASKADDRESS = "SELECT Id, ExternalTaskId, Street, HouseNumber, HouseNumberPostfix, PostalCode, City, CountryCode FROM TBLEXTERNALTASKADDRESS WHERE ExternalTaskId = '%1$s'";
    /**
     * Inquirer columns in the order GetExternalTaskInquirer reads them; only the first matching
     * row is used.
     */
    private static final String GETTASKINQUIRER = "SELECT eti.FirstName, eti.Name, eti.PhoneNumber FROM TBLEXTERNALTASKINQUIRER AS eti WHERE eti.ExternalTaskId = '%1$s'";
    /**
     * Reads only the state column, which GetTaskState maps through ExternalTaskState.fromInteger.
     */
    private static final String GETTASKSTATE = "SELECT State FROM TBLEXTERNALTASK WHERE Id = '%1$s'";

    /**
     * Joins each task attachment link to attachment info rows that match either by internal item
     * id or by the Blob value as attachment_id, so one link can produce several rows. %2$d filters
     * out one attachment_status value and must be given an integer.
     */
    private static final String GETTASKATTACHMENTS =
            "SELECT eta.Blob AS [attachment_id], ai.internal_attachment_id AS [internal_attachment_id], ai.internalitem_id AS [internalitem_id], ai.attachment_name AS [attachment_name], " +
                    "ai.attachment_extension AS [attachment_extension], ai.attachment_size AS [attachment_size], " +
                    "ai.attachment_modified_on AS [attachment_modified_on], ai.attachment_startposition AS [attachment_startposition], " +
                    "ai.attachment_status AS [attachment_status], ai.attachment_uri AS [attachment_uri] " +
                    "FROM TBLEXTERNALTASKATTACHMENT AS eta " +
                    " INNER JOIN TBLATTACHMENTINFO AS ai ON ai.internalitem_id = eta.internalitem_id OR ai.attachment_id = eta.Blob " +
                    " WHERE eta.ExternalTaskId = '%1$s' " +
                    " AND ai.attachment_status <> %2$d";

    /**
     * Comments for one task, newest TimeStamp first; the returned list keeps this order.
     */
    private static final String GETTASKCOMMENTS = "SELECT tc.Id, tc.Content, tc.Author, tc.TimeStamp " +
            "FROM TBLEXTERNALTASKCOMMENT AS tc WHERE tc.ExternalTaskId = '%1$s' " +
            " ORDER BY tc.TimeStamp DESC";

    /**
     * Looks up the task Id for an internal item id; %1$d requires a whole-number argument.
     */
    private static final String GETTASKID = "SELECT et.Id FROM TBLEXTERNALTASK AS et WHERE et.internalitem_id = %1$d";

    /**
     * Returns the task Id for an internal item, or null when no row matches. There is no catch
     * here, so a query failure or a malformed Id string propagates to the caller; the finally
     * block still closes the cursor.
     */
    public static UUID GetExternalTaskIdFromInternalItemId(long internalItemId)
    {
        Cursor taskCursor = null;
        try {
            // The template and the id are handed to Select as separate arguments instead of being
            // formatted here as the other readers do.
            taskCursor = DatabaseHelper.getInstance().Select(GETTASKID, internalItemId);
            if (taskCursor != null && taskCursor.moveToFirst())
                return UUID.fromString(taskCursor.getString(0));
        }finally {
            CloseCursor(taskCursor);
        }

        return null;
    }

    /**
     * Builds one TaskAppointmentViewModel per result row for the given contract and day. Any
     * exception, including a null cursor, a bad UUID or an unparsable date, discards what was
     * already read and yields an empty list.
     */
    public static List<TaskAppointmentViewModel> GetTaskAppointments(Context context, int employeeContractId, Date date)
    {
        List<TaskAppointmentViewModel> taskAppointmentViewModels = new ArrayList<>();
        Cursor cursor = null;
        // Bounds for the date filter: the day of date, and AddDay(date) moved back one minute. The
        // contract id fills %3$s.
        Object [] args = new Object [] { DateTime.FormatDateTimeDay(date), DateTime.FormatDateTime(DateTime.AddMinutes( DateTime.AddDay(date),-1)), employeeContractId };

        try {
            cursor = DatabaseHelper.getInstance().Select(String.format(GETAPPOINTMENTTASKS, args));
            // No rows: the empty list is returned and the finally block still closes the cursor.
            if(!cursor.moveToFirst())
                return taskAppointmentViewModels;

            do
            {
                TaskAppointmentViewModel taskAppointmentViewModel = new TaskAppointmentViewModel();
                taskAppointmentViewModel.setInternalItemId(cursor.getLong(0));
                taskAppointmentViewModel.setTaskId(UUID.fromString(cursor.getString(1)));
                taskAppointmentViewModel.setAppointmentStart(DateTime.ParseDateTime(cursor.getString(2)));
                taskAppointmentViewModel.setAppointmentEnd(DateTime.ParseDateTime(cursor.getString(3)));
                // Column 4 is it.row1 and becomes the subject, so each address row comes from the
                // next column: row2 feeds AddressRow1 and row3 feeds AddressRow2.
                taskAppointmentViewModel.setSubject(cursor.getString(4));

                if(!cursor.isNull(5))
                    taskAppointmentViewModel.setAddressRow1(cursor.getString(5));

                if(!cursor.isNull(6))
                    taskAppointmentViewModel.setAddressRow2(cursor.getString(6));

                // The third address row is a country name resolved from the task address's ISO
                // code through CountryHelper, not an item row. It stays unset when the task has no
                // address row.
                if(!cursor.isNull(7))
                    taskAppointmentViewModel.setAddressRow3(CountryHelper.GetCountryFromIsoCode(context, cursor.getString(7)));

                if(!cursor.isNull(8))
                    taskAppointmentViewModel.setPriority(cursor.getInt(8));

                // Recorded times are wrapped in Nullable only when present; otherwise the view
                // model keeps its default.
                if(!cursor.isNull(9))
                    taskAppointmentViewModel.setRecordedStart(new Nullable<Date>(DateTime.ParseDateTime(cursor.getString(9))));

                if(!cursor.isNull(10))
                    taskAppointmentViewModel.setRecordedEnd(new Nullable<Date>(DateTime.ParseDateTime(cursor.getString(10))));

                // State and column 12 are read without a null check; column 12 is the item's own
                // internalitem_id, whereas column 0 is the one stored on the task.
                taskAppointmentViewModel.setState(ExternalTaskState.fromInteger(cursor.getInt(11)));
                taskAppointmentViewModel.setInternalAppointmentId(cursor.getLong(12));

                // Inquirer names are null when the outer join finds no inquirer row.
                if(!cursor.isNull(13))
                    taskAppointmentViewModel.setInquirerFirstName(cursor.getString(13));

                if(!cursor.isNull(14))
                    taskAppointmentViewModel.setInquirerName(cursor.getString(14));

                taskAppointmentViewModels.add(taskAppointmentViewModel);

            } while (cursor.moveToNext());

        }catch (Exception ex)
        {
            return new ArrayList<>();
        }
        finally {
            CloseCursor(cursor);
        }

        return taskAppointmentViewModels;
    }

    /**
     * Because GetTaskState falls back to Done, a task that is missing or cannot be read is also
     * treated as read-only.
     */
    public static boolean IsTaskReadOnly(UUID taskId) { return GetTaskState(taskId) == ExternalTaskState.Done; }

    /**
     * Returns the stored state of a task, or Done when no row matches or the query throws. A null
     * taskId throws inside the try and so also yields Done.
     */
    public static ExternalTaskState GetTaskState(UUID taskId)
    {
        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.getInstance().Select(String.format(GETTASKSTATE, taskId.toString()));
            if(cursor.moveToFirst())
                return ExternalTaskState.fromInteger(cursor.getInt(0));
        }catch (Exception ex)
        {
            return ExternalTaskState.Done;
        }
        finally {
            CloseCursor(cursor);
        }

        return ExternalTaskState.Done;
    }

    /**
     * Loads the full task record, or returns null when the task is missing or any column fails to
     * convert, such as a malformed UUID or date string.
     */
    public static ExternalTaskViewModel GetExternalTask(Context context, UUID taskId)
    {
        ExternalTaskViewModel externalTaskViewModel;
        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.getInstance().Select(String.format(GETTASK, taskId.toString()));
            if(cursor == null || !cursor.moveToFirst())
                return null;

            externalTaskViewModel = new ExternalTaskViewModel();

            externalTaskViewModel.setTaskId(UUID.fromString(cursor.getString(0)));
            externalTaskViewModel.setInternalItemId(cursor.getLong(2));
            externalTaskViewModel.setSubject(cursor.getString(3));
            externalTaskViewModel.setDescription(cursor.getString(4));
            // A null priority is passed on as null rather than 0, leaving setPriority to handle
            // the missing value.
            externalTaskViewModel.setPriority(context, (cursor.isNull(5))?null: cursor.getInt(5));
            externalTaskViewModel.setProcessNumber(cursor.getString(6));
            externalTaskViewModel.setTaskNumber(cursor.getString(7));
            externalTaskViewModel.setState(ExternalTaskState.fromInteger(cursor.getInt(8)));

            // Registered times are wrapped in Nullable, while planned times below are set as plain
            // dates; each is set only when its column is not null.
            if(!cursor.isNull(9))
                externalTaskViewModel.setRegisteredStart(new Nullable<Date>(DateTime.ParseDateTime(cursor.getString(9))));

            if(!cursor.isNull(10))
                externalTaskViewModel.setRegisteredEnd(new Nullable<Date>(DateTime.ParseDateTime(cursor.getString(10))));

            externalTaskViewModel.setResult(cursor.getString(11));

            if(!cursor.isNull(12))
                externalTaskViewModel.setPlannedStart(DateTime.ParseDateTime(cursor.getString(12)));

            if(!cursor.isNull(13))
                externalTaskViewModel.setPlannedEnd(DateTime.ParseDateTime(cursor.getString(13)));


        }catch (Exception ex)
        {
            return null;
        }finally {
            CloseCursor(cursor);
        }

        return externalTaskViewModel;
    }

    /**
     * Returns the inquirer from the first matching row only, or null when the task has no inquirer
     * or reading fails.
     */
    public static ExternalTaskInquirerViewModel GetExternalTaskInquirer(UUID taskId)
    {
        Cursor cursor = null;
        ExternalTaskInquirerViewModel inquirerViewModel;
        try {
            cursor = DatabaseHelper.getInstance().Select(String.format(GETTASKINQUIRER, taskId.toString()));
            if(cursor == null || !cursor.moveToFirst())
                return null;

            inquirerViewModel = new ExternalTaskInquirerViewModel();
            inquirerViewModel.setFirstName(cursor.getString(0));
            inquirerViewModel.setName(cursor.getString(1));
            inquirerViewModel.setPhoneNumber(cursor.getString(2));

        }catch (Exception ex){
            return  null;
        }finally {
            CloseCursor(cursor);
        }

        return inquirerViewModel;
    }

    /**
     * Maps the first address row of the task. Returns null when there is no row or on any failure,
     * for example a null Id column, which UUID.fromString rejects.
     */
    public static ExternalTaskAddressViewModel GetExternalTaskAddress(Context context, UUID taskId)
    {
        ExternalTaskAddressViewModel addressViewModel;
        Cursor cursor = null;

        try {
            cursor = DatabaseHelper.getInstance().Select(String.format(GETTASKADDRESS, taskId.toString()));
            if(cursor == null || !cursor.moveToFirst())
                return null;

            addressViewModel = new ExternalTaskAddressViewModel();
            addressViewModel.setId(UUID.fromString(cursor.getString(0)));
            addressViewModel.setTaskId(UUID.fromString(cursor.getString(1)));
            addressViewModel.setStreet(cursor.getString(2));
            addressViewModel.setHouseNumber(cursor.getString(3));
            addressViewModel.setHouseNumberPostfix(cursor.getString(4));
            addressViewModel.setPostalCode(cursor.getString(5));
            addressViewModel.setCity(cursor.getString(6));
            // The country is resolved from the stored ISO code through the view model, which needs
            // the context for that.
            addressViewModel.setCountryFromIsoCode(context, cursor.getString(7));


        }catch (Exception ex)
        {
            return null;
        }finally {
            CloseCursor(cursor);
        }

        return addressViewModel;
    }

    /**
     * Collects the task's attachments in query order. A failure in any row stops the loop, so rows
     * after it are lost while earlier ones are kept.
     */
    public static List<ExternalTaskAttachmentViewModel> GetExternalTaskAttachments(Context context, UUID taskId)
    {
        List<ExternalTaskAttachmentViewModel> attachments = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Attachments with status 3 are excluded
            cursor = DatabaseHelper.getInstance().Select(String.format(GETTASKATTACHMENTS, taskId.toString(), 3));
            if(cursor != null && cursor.moveToFirst())
            {
                do {
                    ExternalTaskAttachmentViewModel attachmentViewModel = ReadAttachment(context, cursor, taskId);
                    if(attachmentViewModel != null)
                        attachments.add(attachmentViewModel);
                }while (cursor.moveToNext());
            }
        }catch (Exception ex)
        {
            // Return the attachments read so far
        }finally {
            CloseCursor(cursor);
        }

        return attachments;
    }

    /**
     * Copies one attachment row by column position. Column 0 is null when the link has no Blob,
     * and the identifier then stays unset. Column 1 is parsed without a null check, and any
     * exception here ends the caller's loop.
     */
    private static ExternalTaskAttachmentViewModel ReadAttachment(Context context, Cursor cursor, UUID taskId)
    {
        if(cursor == null)
            return null;

        ExternalTaskAttachmentViewModel attachmentViewModel = new ExternalTaskAttachmentViewModel();
        if(!cursor.isNull(0))
            attachmentViewModel.setIdentifier(UUID.fromString(cursor.getString(0)));

        attachmentViewModel.setInternalIdentifier(UUID.fromString(cursor.getString(1)));
        attachmentViewModel.setInternalItemID(cursor.getLong(2));
        attachmentViewModel.setFileName(cursor.getString(3));
        attachmentViewModel.setExtension(cursor.getString(4));
        attachmentViewModel.setFileSize(cursor.getLong(5));
        attachmentViewModel.setStartPosition(cursor.getLong(7));
        attachmentViewModel.setDownloadStatus(cursor.getInt(8));
        attachmentViewModel.setUri(cursor.getString(9));
        attachmentViewModel.setTaskId(taskId);
        return attachmentViewModel;
    }

    /**
     * Returns the task's comments newest first. Unlike attachments, a row whose content, author or
     * timestamp fails to read is skipped and the loop goes on.
     */
    public static List<ExternalTaskCommentViewModel> GetExternalTaskComments(Context context, UUID taskId)
    {
        List<ExternalTaskCommentViewModel> comments = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.getInstance().Select(String.format(GETTASKCOMMENTS, taskId.toString()));
            if(cursor != null && cursor.moveToFirst())
            {
                do {
                    ExternalTaskCommentViewModel comment = ReadComment(context, cursor, taskId);
                    if(comment != null)
                        comments.add(comment);
                }while (cursor.moveToNext());
            }
        }catch (Exception ex)
        {
            // Return the comments read so far
        }finally {
            CloseCursor(cursor);
        }

        return comments;
    }

    /**
     * Column 0 is parsed outside the try, so a malformed comment Id propagates and ends the
     * caller's loop. Errors in columns 1 to 3 only drop this comment by returning null.
     */
    private static ExternalTaskCommentViewModel ReadComment(Context context, Cursor cursor, UUID taskId)
    {
        if(cursor == null)
            return null;

        ExternalTaskCommentViewModel comment = new ExternalTaskCommentViewModel();
        if(!cursor.isNull(0))
            comment.setId(UUID.fromString(cursor.getString(0)));

        try {
            comment.setContent(cursor.getString(1));
            comment.setAuthor(cursor.getString(2));
            comment.setTimeStamp(DateTime.ParseDateTime(cursor.getString(3)));
            comment.setTaskId(taskId);

            return comment;
        }catch (Exception ex)
        {
            return null;
        }

    }

    /**
     * Closes the cursor only when it is open. It tolerates null and an already closed cursor, so
     * every finally block can call it after early returns or failed queries.
     */
    private static void CloseCursor(Cursor cursor)
    {
        if(cursor != null && !cursor.isClosed())
            cursor.close();
    }
}
