/*
 * Stores and reads messages in the local SQLite table TBLMESSAGE through the shared DatabaseHelper
 * instance. InsertMessages merges a server JSON array into the table inside one transaction: it
 * reuses an existing row's internal id when the server message_id is already present, gets a new
 * id from SyncAdapter otherwise, and then deletes rows of that source that are no longer listed,
 * except rows still referenced by TBLSYNC. The readers turn cursor rows or JSON into Message
 * objects. saveMessage writes a locally composed message and queues it with SyncAdapter.
 * markAsRead changes a row's status and pushes the new unread count to MessageService. The SQL
 * strings are format templates with positional placeholders, and each caller passes the matching
 * arguments to DatabaseHelper.
 */
package mch.careware.android.Adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mch.careware.android.Classes.Message;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Global;
import mch.careware.android.Services.MessageService;
import mch.careware.android.Sync.SyncAdapter;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageAdapter {

    /**
     * Values stored in message_source: saveMessage always writes 1, the unread-id query reads only
     * 2, and InsertMessages never deletes rows of source 2.
     */
    public static final int MESSAGE_TYPE_AGENDA=1;
    public static final int MESSAGE_TYPE_SERVICE=2;

    /**
     * Picks one receiver's rows whose validity window covers the given date, treating a null
     * valid_to as that date, plus every row with status 1 or 2 whatever its dates, newest first.
     * The parenthesised DISTINCT applies to the whole selected row, so rows that share a
     * message_id but differ in another column all come back; GetCurrentMessages drops the repeats.
     */
    private static final String QUERY_CURRENT_MESSAGELIST =
            "SELECT distinct(message_id), internalitem_id, message_appointment_id, " +
                    "message_appointment_internalitem_id, message_appointment_start, " +
                    "message_appointment_end, message_appointment_row1, " +
                    "message_person_title_sender, employeecontract_sender_id," +
                    " message_person_title_receiver, employeecontract_receiver_id, " +
                    "message_content, message_type_mnemonic, message_status_id, " +
                    "message_status_mnemonic, message_valid_from, message_valid_to, " +
                    "message_created_on, message_request_type " +
                    "FROM TBLMESSAGE " +
                    "WHERE employeecontract_receiver_id = %1$d " +
                    "AND (date(%2$s) BETWEEN date(message_valid_from) AND date(IFNULL(message_valid_to, date(%2$s))) or " +
                    "(message_status_id = 1 OR message_status_id = 2)" +  // also keep unread messages regardless of their validity period
                    ") " +
                    " ORDER BY message_created_on desc";

    /**
     * Counts distinct message ids with status 1 or 2 for one receiver; the only placeholder is the
     * receiver id, so no date takes part in the filter.
     */
    private static final String QUERY_UNREAD_MESSAGECOUNT = "SELECT COUNT(distinct(message_id)) " +
            "FROM TBLMESSAGE " +
            "WHERE employeecontract_receiver_id = %1$d " +
            "AND (message_status_id = 1 OR  message_status_id = 2)";

    /**
     * Unlike the count query, this one is limited to source 2, and GROUP BY returns each
     * message_id once.
     */
    private static final String QUERY_UNREAD_MESSAGEIDLIST = "SELECT message_id " +
            "FROM TBLMESSAGE " +
            "WHERE employeecontract_receiver_id = %1$d " +
            "AND (message_status_id = 1 OR  message_status_id = 2) " +
            "AND message_source = "+MESSAGE_TYPE_SERVICE+" "+
            "GROUP BY message_id";


    /**
     * Column order here is one position behind QUERY_CURRENT_MESSAGELIST because internalitem_id
     * is not selected; getMessage(Context,int) reads by these positions.
     */
    private static final String QUERY_GET_MESSAGE = "SELECT message_id, message_appointment_id, message_appointment_internalitem_id, " +
            "message_appointment_start, message_appointment_end, message_appointment_row1, " +
            "message_person_title_sender, employeecontract_sender_id, " +
            "message_person_title_receiver, employeecontract_receiver_id, " +
            "message_content, message_type_mnemonic, message_status_id, " +
            "message_status_mnemonic, message_valid_from, message_valid_to, " +
            "message_created_on, message_request_type " +
            "FROM TBLMESSAGE " +
            "WHERE internalitem_id = %d";

    /**
     * Only rows with message_is_valid = 1 are summarised, and identical sender/content pairs
     * collapse into one line.
     */
    private static final String QUERY_GET_APPMESSAGES = "SELECT distinct message_person_title_sender, message_content FROM TBLMESSAGE WHERE message_appointment_internalitem_id = %d AND message_is_valid = 1";
    /**
     * Finds the internal id already given to a server message_id, which decides between update and
     * insert in InsertMessages.
     */
    private static final String TBLMESSAGE_HASINTERNAL = "SELECT m.internalitem_id FROM TBLMESSAGE AS m WHERE m.message_id = %1$s";

    /**
     * Finds sync entries whose message is absent from the given id list but valid on the given
     * date; a single row is enough to report unsynced work.
     */
    private static final String UNSYNCEDMESSAGE = "SELECT s.internalitem_id "+
														"FROM TBLSYNC AS s "+
														"INNER JOIN TBLMESSAGE AS m ON m.internalitem_id = s.internalitem_id "+
														"WHERE m.message_id NOT IN (%1$s) "+
														"AND date(%2$s) BETWEEN date(m.message_valid_from) AND date(IFNULL(m.message_valid_to, %2$s))";

    /**
     * Arguments are the date, the source and the list of syncable result codes. A null valid_to
     * counts as far in the future. A row is kept when its internal id appears in TBLSYNC with a
     * null sync_status, a null sync_result_code, or a code from the list.
     */
    private static final String TBLMESSAGE_DELETE = "message_source = %2$s AND date(%1$s) BETWEEN date(message_valid_from) AND date(IFNULL(message_valid_to, '2099-12-31T23:59:59.999')) AND internalitem_id NOT IN" +
            "(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%3$s) ) GROUP BY internalitem_id)";
    /**
     * Same rule as TBLMESSAGE_DELETE, but it also keeps every message_id in the list passed as the
     * second argument, so only rows missing from the fetched batch are removed.
     */
    private static final String TBLMESSAGE_DELETEWHERE_ORPHANS = "message_source = %3$s AND date(%1$s) BETWEEN date(message_valid_from) AND date(IFNULL(message_valid_to, '2099-12-31T23:59:59.999')) AND message_id NOT IN ( %2$s ) AND internalitem_id NOT IN" +
            "(SELECT internalitem_id FROM TBLSYNC WHERE sync_status IS NULL OR (sync_result_code IS NULL OR sync_result_code IN (%4$s) ) GROUP BY internalitem_id)";


    /**
     * INSERTS MESSAGES INTO THE LOCAL DATABASE
     * @param context context of the completing application
     * @param persondate the date to check for obsolete messages
     * @param messages an array of messages
     * @param messagesource the source of the messages
     * @return true if no messages are waiting for synchronization, otherwise false
     * @throws JSONException if messages is an invalid JSON Array
     * @throws SQLException if there is a problem with inserting into the DB
     */
    public static boolean InsertMessages(Context context, Date persondate, JSONArray messages, int messagesource) throws JSONException, SQLException {

        // Set when any updated row is already in the sync queue, or when the check after the
        // commit finds a stale sync entry.
        boolean hasUnsyncedMessages = false;
        boolean deletedObsoleteMessages = true;
        // Stays null when the array is empty, and is then passed on as is to HasUnsyncedMessages.
        List<Integer> messageIdList = null;
        DatabaseHelper data = DatabaseHelper.getInstance(context);

        // Used both to ask whether an item is queued and to hand out new internal ids.
        SyncAdapter syncAdapter = new SyncAdapter(context);
        new Date().getTime();
        try {
            // All deletes, updates and inserts below belong to this transaction; the finally block
            // ends it whether or not TransactionComplete was reached.
            data.BeginTransaction();

            // A null or empty array from a non-service source clears every row of that source
            // valid on persondate, except rows still referenced by sync entries.
            if (JSONUtils.isNullOrEmpty(messages) && messagesource != MESSAGE_TYPE_SERVICE) {
                data.Delete("TBLMESSAGE", TBLMESSAGE_DELETE, DateTime.FormatDateTime(persondate), Integer.toString(messagesource), SyncAdapter.SyncableStatusses);
            }
            else {
                // An empty service batch changes nothing, because service rows are never pruned
                // here.
                if (JSONUtils.isNullOrEmpty(messages)) {
                    deletedObsoleteMessages = true;
                }
                else {
                    // Every server id is collected so the orphan delete and the unsynced check can
                    // exclude the messages just received.
                    messageIdList = new ArrayList<Integer>(messages.length());
                    // One ContentValues is reused for every message; each pass puts the same set
                    // of keys, including internalitem_id in both branches, so no value carries
                    // over from the previous message.
                    ContentValues values = new ContentValues();
                    for (int i = 0; i < messages.length(); i++) {
                        // Fields read with getInt or getString are required: a missing one throws
                        // JSONException and aborts the whole batch. Fields read through JSONUtils
                        // or opt methods may be absent.
                        int messageID = messages.getJSONObject(i).getInt("ID");
                        messageIdList.add(messageID);
                        JSONObject jsonItem = messages.optJSONObject(i);
                        // When an AppointmentID is present, its local internal id is looked up
                        // through AppointmentAdapter so the message can be joined to the local
                        // appointment row.
                        Integer appointmentId = JSONUtils.optInteger(jsonItem, "AppointmentID");
                        values.put("message_id", messageID);
                        values.put("message_appointment_id", appointmentId);
                        values.put("message_appointment_internalitem_id", appointmentId != null ? AppointmentAdapter.GetInternalID(appointmentId, context) : null);
                        values.put("message_appointment_start", JSONUtils.getString(jsonItem, "AppointmentStart"));
                        values.put("message_appointment_end", JSONUtils.getString(jsonItem, "AppointmentEnd"));
                        values.put("message_appointment_row1", JSONUtils.getString(jsonItem, "AppointmentTitle"));
                        values.put("message_person_title_sender", JSONUtils.getString(jsonItem, "EmployeeContractSenderTitle"));
                        values.put("employeecontract_sender_id", JSONUtils.getString(jsonItem, "EmployeeContractSenderID"));
                        values.put("message_person_title_receiver", JSONUtils.getString(jsonItem, "EmployeeContractReceiverTitle"));
                        values.put("employeecontract_receiver_id", JSONUtils.getString(jsonItem, "EmployeeContractReceiverID"));
                        // IsValid defaults to 1, so messages without the flag still show up in
                        // getAppointmentMessageSummary.
                        values.put("message_is_valid", JSONUtils.optInteger(jsonItem, "IsValid", 1) == null ? 1 : JSONUtils.optInteger(jsonItem, "IsValid", 1));
                        values.put("message_content", messages.getJSONObject(i).getString("Content"));
                        values.put("message_type_mnemonic", messages.getJSONObject(i).getString("TypeMnemonic"));
                        values.put("message_status_id", messages.getJSONObject(i).getInt("StatusID"));
                        values.put("message_status_mnemonic", messages.getJSONObject(i).getString("StatusTypeMnemonic"));
                        values.put("message_valid_from", messages.getJSONObject(i).getString("ValidFrom"));
                        values.put("message_valid_to", JSONUtils.optString(jsonItem, "ValidTo"));
                        values.put("message_created_on", messages.getJSONObject(i).getString("CreatedOn"));
                        values.put("message_request_type", messages.getJSONObject(i).getInt("RequestType"));
                        values.put("message_source", messagesource);

                        // Updating in place keeps the existing internal id, so sync entries and
                        // links keyed on it stay valid; only unseen message ids get a new internal
                        // id and an insert.
                        Cursor internalItemCursor = data.Select(TBLMESSAGE_HASINTERNAL, messageID);
                        try {
                        if (internalItemCursor != null && internalItemCursor.moveToNext()) {
                            int internalItemID = internalItemCursor.getInt(0);
                            // The OR keeps the flag set once any message is found in the queue, so
                            // a single queued item makes the method return false.
                            hasUnsyncedMessages |= syncAdapter.IsItemInQueueStatus(internalItemID);
                            values.put("internalitem_id", internalItemID);
                            data.Update("TBLMESSAGE", values, "internalitem_id = %d", internalItemID);
                        } else {
                            values.put("internalitem_id", syncAdapter.NewInternalId("Message"));
                            data.InsertOrThrow("TBLMESSAGE", values);
                        }
                        } finally {
                        // The cursor is closed on every iteration, even when the update or insert
                        // throws.
                        if (internalItemCursor != null) {
                            internalItemCursor.close();
                        }
                        }
                    }
                    // Orphans are pruned by day-formatted date, and only for non-service sources.
                    if (messagesource != MESSAGE_TYPE_SERVICE) {
                        data.Delete("TBLMESSAGE", TBLMESSAGE_DELETEWHERE_ORPHANS, DateTime.FormatDateTimeDay(persondate), messageIdList, Integer.toString(messagesource), SyncAdapter.SyncableStatusses);
                    }
                }
            }
            // Marks the work as successful before the unsynced check, so a failure in that check
            // cannot undo the merge.
            data.TransactionComplete();
            // Example: three fetched messages, none of them queued and no stale TBLSYNC row, gives
            // false here and true as the result; one queued existing message gives false as the
            // result.
            hasUnsyncedMessages = hasUnsyncedMessages || HasUnsyncedMessages(context, persondate, messageIdList);
            // deletedObsoleteMessages is true on every path, so the result reduces to the negation
            // of hasUnsyncedMessages.
            return deletedObsoleteMessages && !hasUnsyncedMessages;
        }
        catch (JSONException e) { throw e; }
        catch (SQLException e) { throw e; }
        finally {
            data.EndTransaction();
        }
    }

    /**
     * Removes every source-2 row, whatever its dates or sync state.
     */
    public static void DeleteServiceMessages(Context context){
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        try{
            databaseHelper.Delete("TBLMESSAGE", "message_source = "+MESSAGE_TYPE_SERVICE);
        }catch(SQLException ex){
            throw ex;
        }finally{
            databaseHelper.EndTransaction();
        }
    }

    /**
     * CHECK IF ANY MESSAGES ARE SCHEDULED FOR SYNCHRONIZATION THAT DO NOT EXIST IN FETCHED MESSAGELIST
     * @param context the context of the completing application
     * @param persondate the persondate to check for obsolete Messages
     * @param messagelist list of message ids to check
     * @return true if there are messages scheduled for synchronization, otherwise false
     */
    private static boolean HasUnsyncedMessages(Context context, Date persondate, List<Integer> messagelist) {
        boolean hasUnsyncedMessages = false;
        Cursor c = null;
        try{
            // The id list fills the NOT IN placeholder and persondate fills both date placeholders
            // of UNSYNCEDMESSAGE.
            c = DatabaseHelper.getInstance(context).Select(UNSYNCEDMESSAGE, messagelist, persondate);
            if(c!=null && c.moveToNext()) {
                hasUnsyncedMessages = true;
            }
        }catch (SQLiteException e){
            return false;
        }finally{
            if(c!=null){
                c.close();
            }
        }
        return hasUnsyncedMessages;
    }

    /**
     * Returns 0 when there are no rows and also on any exception, including a null cursor, so
     * callers cannot tell an error from an empty inbox.
     */
    public static int GetUnreadMessageCount(Context context, int employeeContractID, Date personDate) {

        int recCount=0;
        Cursor c = null;
        try {
            c = DatabaseHelper.getInstance(context).Select(QUERY_UNREAD_MESSAGECOUNT, employeeContractID, DateTime.FormatDateTime(personDate));
            if (c.moveToFirst()) {
                recCount = c.getInt(0);
            }
        }
        catch (Exception ex){}
        finally{
            if(c !=null){
                c.close();
            }
        }
        return recCount;

    }

    /**
     * Returns null rather than an empty list when there are no matches or an error occurs; the
     * list is only created when the first row arrives.
     */
    public static ArrayList<Integer> GetUnreadMessageID(Context context, int employeeContractID, Date personDate) {

        ArrayList<Integer> list = null;
        Cursor c = null;
        try {
            c = DatabaseHelper.getInstance(context).Select(QUERY_UNREAD_MESSAGEIDLIST, employeeContractID);
            if (c != null) {
                while (c.moveToNext()) {
                    if (list == null)
                        list = new ArrayList<Integer>();

                    list.add(c.getInt(0));

                }
            }
        }
        catch (Exception ex){}
        finally{
            if(c !=null){
                c.close();
            }
        }
        return list;

    }

    /**
     * Returns the newest messages first. Example: rows with message ids 7, 7, 5 produce two
     * messages, 7 and 5, keeping the first row for 7. Ids of 0 or below are never treated as
     * duplicates.
     */
    public static ArrayList<Message> GetCurrentMessages(Context context, int employeeContractID, Date currentDate) {
        ArrayList<Message> list = new ArrayList<Message>(4);
        List<Integer> returnedId = new ArrayList<Integer>();

        Cursor c = null;
        try {
            c = DatabaseHelper.getInstance(context).Select(QUERY_CURRENT_MESSAGELIST, employeeContractID, DateTime.FormatDateTime(currentDate));
            // Any exception, such as a date that fails to parse, ends the loop, and the messages
            // built so far are still returned.
            while (c.moveToNext()) {
                Message message = new Message(context);
                boolean isDuplicate = false;

                // getString is used as a null test because getInt returns 0 for a SQL NULL and
                // would hide a missing value.
                if (c.getString(0) != null)
                    message.setID(c.getInt(0));

                if(message.getID()>0) {
                    isDuplicate = returnedId.contains(message.getID());
                    returnedId.add(message.getID());
                }

                if (!isDuplicate) {
                    if (c.getString(1) != null)
                        message.setInternalitemID(c.getLong(1));
                    // Appointment start, end and title are parsed only when the row links to an
                    // appointment through either id column.
                    if (c.getString(2) != null || c.getString(3) != null) {

                        if (c.getString(2) != null)
                            message.setAppointment_id(c.getInt(2));
                        if (c.getString(3) != null) {
                            message.setAppointmentInternalID(c.getInt(3));
                        }
                        message.setAppointmentStart(DateTime.ParseDateTime(c.getString(4)));
                        message.setAppointmentEnd(DateTime.ParseDateTime(c.getString(5)));
                        message.setAppointmentTitle(c.getString(6));
                    }

                    message.setSender(c.getString(7));
                    message.setSenderID(c.getInt(8));
                    // Receiver fields are set only when the receiver title is present; otherwise
                    // the Message keeps its defaults.
                    if (c.getString(9) != null) {
                        message.setReceiver(c.getString(9));
                        message.setReceiverID(c.getInt(10));
                    }
                    message.setContent(c.getString(11));
                    message.setTypeMnemonic(c.getString(12));
                    if (c.getString(13) != null)
                        message.setStatusID(c.getInt(13));
                    message.setStatusMnemonic(c.getString(14));
                    // A missing valid_from becomes MinDate, a missing valid_to becomes MaxDate,
                    // and a missing created_on becomes the current date, so every Message gets all
                    // three dates.
                    message.setValidFrom(c.getString(15) != null ? (DateTime.ParseDateTime(c.getString(15))) : (DateTime.MinDate()));
                    message.setValidTo(c.getString(16) != null ? (DateTime.ParseDateTime(c.getString(16))) : (DateTime.MaxDate()));
                    message.setDate(c.getString(17) != null ? (DateTime.ParseDateTime(c.getString(17))) : (DateTime.CurrentDate()));
                    message.setMessageRequestType(c.getInt(18));

                    list.add(message);
                }
            }
        }
        catch (Exception ex) {}
        finally{
            if(c !=null && !c.isClosed()){
                c.close();
            }
        }
        return list;
    }

    /**
     * Returns null when no row matches the internal id or the query fails; any later exception
     * still returns the partly filled message.
     */
    public static Message getMessage(Context context, int internalID){

        Message message = null;
        Cursor c = null;
        boolean hasReceiver = true;
        try{
            c = DatabaseHelper.getInstance(context).Select(QUERY_GET_MESSAGE, internalID);
            // Only the first row is read, since internalitem_id selects a single message.
            if(c.getCount()>0) {
                c.moveToFirst();
                message = new Message(context);
                message.setInternalitemID(internalID);
                if (c.getString(0) != null)
                    message.setID(c.getInt(0));

                if (c.getString(1) != null || c.getString(2)!=null) {
                    if (c.getString(1) != null)
                        message.setAppointment_id(c.getInt(1));
                    if (c.getString(2) != null)
                        message.setAppointmentInternalID(c.getInt(2));
                    message.setAppointmentStart(DateTime.ParseDateTime(c.getString(3)));
                    message.setAppointmentEnd(DateTime.ParseDateTime(c.getString(4)));
                    message.setAppointmentTitle(c.getString(5));

                }
                message.setSender(c.getString(6));
                message.setSenderID(c.getInt(7));
                message.setContent(c.getString(10));
                message.setTypeMnemonic(c.getString(11));
                if (c.getString(12) != null)
                    message.setStatusID(c.getInt(12));
                message.setStatusMnemonic(c.getString(13));
                message.setValidFrom(c.getString(14) != null ? (DateTime.ParseDateTime(c.getString(14))) : (DateTime.MinDate()));
                message.setValidTo(c.getString(15) != null ? (DateTime.ParseDateTime(c.getString(15))) : (DateTime.MaxDate()));
                message.setDate(c.getString(16) != null ? (DateTime.ParseDateTime(c.getString(16))) : (DateTime.CurrentDate()));
                message.setMessageRequestType(c.getInt(17));

                // A receiver that cannot be read is replaced with the marker "error" and id 0. A
                // null receiver title leaves hasReceiver true and sets no receiver at all.
                if(c.getString(8)!=null) {
                    try{
                        message.setReceiver(c.getString(8));
                        message.setReceiverID(c.getInt(9));
                    }catch(Exception ex){
                        hasReceiver=false;
                    }
                }

                if(!hasReceiver){
                    message.setReceiver("error");
                    message.setReceiverID(0);
                }
            }
        }catch(Exception ex){}
        finally{
            if(c!=null && !c.isClosed()){
                c.close();
            }
        }
        return message;
    }

    /**
     * Builds a Message straight from a server JSON object without touching the database, so no
     * internal id is set. Any missing required field or date that fails to parse yields null.
     */
    public static Message getMessage(Context context, JSONObject json){

        Message message = null;
        try {
            message = new Message(context);

            message.setID(json.getInt("ID"));
            message.setContent(json.getString("Content"));
            message.setDate(DateTime.ParseDateTime(json.getString("CreatedOn")));
            message.setMessageRequestType(json.getInt("RequestType"));
            message.setSenderID(json.getInt("EmployeeContractSenderID"));
            message.setSender(json.getString("EmployeeContractSenderTitle"));
            // The receiver is read only when EmployeeContractReceiverID is present as a value.
            if(JSONUtils.optString(json,"EmployeeContractReceiverID")!=null) {
                message.setReceiverID(json.getInt("EmployeeContractReceiverID"));
                message.setReceiver(json.getString("EmployeeContractReceiverTitle"));
            }
            message.setStatusID(json.getInt("StatusID"));
            message.setStatusMnemonic(json.getString("StatusTypeMnemonic"));
            message.setTypeMnemonic(json.getString("TypeMnemonic"));
            message.setValidFrom(DateTime.ParseDateTime(json.getString("ValidFrom")));
            // A missing ValidTo becomes MaxDate, the same default the database readers use.
            if(JSONUtils.optString(json, "ValidTo")!=null)
                message.setValidTo(DateTime.ParseDateTime(json.getString("ValidTo")));
            else
                message.setValidTo(DateTime.MaxDate());
            // Appointment errors are caught separately, so a malformed appointment still returns
            // the message, with whatever appointment fields were set before the failure.
            try {
                if (JSONUtils.optString(json, "AppointmentID") != null) {
                    message.setAppointment_id(json.getInt("AppointmentID"));
                    message.setAppointmentTitle(json.getString("AppointmentTitle"));
                    message.setAppointmentStart(DateTime.ParseDateTime(json.getString("AppointmentStart")));
                    message.setAppointmentEnd(DateTime.ParseDateTime(json.getString("AppointmentEnd")));
                }
            }catch(Exception ex){}

        }catch(JSONException jsonEx){
            jsonEx.printStackTrace();
            return null;
        }catch(ParseException ex){
            ex.printStackTrace();
            return null;
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }

        return message;
    }

    public static Boolean saveMessage(Context context, Message message){

        // The internal id is requested before the try block, so it is requested even when the
        // insert then fails.
        long internalID= SyncAdapter.CreateNewInternalId(context, "Message");
        try{

            DatabaseHelper db = DatabaseHelper.getInstance(context);
            ContentValues values = new ContentValues();
            values.put("internalitem_id", internalID);
            // Appointment columns are written only when either appointment id is positive, and
            // receiver columns only when the receiver id is positive; otherwise those columns are
            // left unset.
            if(message.getAppointment_id()>0 || message.getAppointmentInternalID()>0) {
                values.put("message_appointment_id", message.getAppointment_id());
                values.put("message_appointment_internalitem_id", message.getAppointmentInternalID());
                values.put("message_appointment_start", DateTime.FormatDateTime(message.getAppointmentStart()));
                values.put("message_appointment_end", DateTime.FormatDateTime(message.getAppointmentEnd()));
                values.put("message_appointment_row1", message.getAppointmentTitle());
            }

            values.put("message_person_title_sender", message.getSender());
            values.put("employeecontract_sender_id", message.getSenderID());
            if(message.getReceiverID()>0) {
                values.put("message_person_title_receiver", message.getReceiver());
                values.put("employeecontract_receiver_id", message.getReceiverID());
            }
            values.put("message_content", message.getContent());
            values.put("message_type_mnemonic", message.getTypeMnemonic());
            // A saved message always starts with status 1, "Sent", and source 1, whatever status
            // the Message object carries.
            values.put("message_status_id", 1);
            values.put("message_status_mnemonic", "Sent");
            values.put("message_valid_from", DateTime.FormatDateTime(message.getValidFrom()));
            values.put("message_valid_to", DateTime.FormatDateTime(message.getValidTo()));
            values.put("message_created_on", DateTime.FormatDateTime(message.getDate()));
            values.put("message_request_type", message.getMessageRequestType());
            values.put("message_is_valid", 1);
            values.put("message_source",MESSAGE_TYPE_AGENDA);
            long id = db.InsertOrThrow("TBLMESSAGE", values);

            // After a successful insert, the row's internal id is queued with SyncAdapter under
            // action code 5.
            if(id>-1){
                SyncAdapter syncAdapter = new SyncAdapter(context);
                syncAdapter.AddMessageAction(internalID,5);

            }
        }
        catch(Exception ex){ return false;}

        return true;

    }

    /**
     * Sets status 3, "Read", which is outside the 1–2 range the unread queries count, so the row
     * drops out of the unread count.
     */
    public static void markAsRead(Context context, long internalID, int messageID){
        ContentValues values = new ContentValues();
        values.put("message_status_id", 3);
        values.put("message_status_mnemonic", "Read");

        String where;
        // A positive server id marks every row with that message_id; a message without a server id
        // is matched by its internal id instead.
        if (messageID>0)
            where="message_id = "+Integer.toString(messageID);
        else
            where="internalitem_id = "+Long.toString(internalID);

        // This update is outside the try block, so its exceptions reach the caller; only the
        // recount below is guarded.
        DatabaseHelper.getInstance(context).Update("TBLMESSAGE", values, where);
        MessageService.ClearNotify(context);
        try{
            Global app = (Global)context.getApplicationContext();
            // The count is recomputed for the application's current employee contract and pushed
            // to MessageService after the notification is cleared.
            int recCount = MessageAdapter.GetUnreadMessageCount(context, app.getEmployeeContractID(), DateTime.CurrentDate());
            MessageService.UpdateLocalCount(recCount);
        }
        catch (Exception ex){}
    }

    /**
     * CREATES A NEWLINE SEPARATED STRING OF "SENDER | CONTENT" ENTRIES FOR THE MESSAGES CONNECTED TO A APPOINTMENT_INTERNALID
     *
     * @param context the context of the calling application
     * @param appointmentInternalItem_id internal id of the appointment
     * @return the summary, or null if there are no messages
     */
    public static String getAppointmentMessageSummary(Context context, long appointmentInternalItem_id){
        Cursor appMessageCursor = null;
        try{
            DatabaseHelper db = DatabaseHelper.getInstance(context);
            appMessageCursor = db.Select(QUERY_GET_APPMESSAGES, appointmentInternalItem_id);
            // Example: rows ("A","Hi") and ("B","Ok") give "A | Hi\nB | Ok". String concatenation
            // turns a null column into the text "null".
            if(appMessageCursor != null && appMessageCursor.moveToFirst()){
                int recordIndex = 0;
                StringBuilder content = new StringBuilder();
                do {
                    // The newline goes before every entry except the first, so there is no
                    // trailing newline.
                    if(recordIndex>0){
                        content.append("\n");
                    }
                    content.append(appMessageCursor.getString(0) + " | " + appMessageCursor.getString(1));
                    ++recordIndex;
                }while (appMessageCursor.moveToNext());
                return content.toString();
            }
        }catch (SQLiteException e){}
        finally {
            if(appMessageCursor != null) {
                appMessageCursor.close();
            }
        }
        return null;
    }
}
