/*
 * Packages one message for the sync queue. setMessage copies a Message's values into the object,
 * IsComplete checks that the required fields are filled, and WriteToJSON turns the result into the
 * outgoing JSON record. The sync envelope fields (sync ID, action type, timestamp, internal item
 * ID and employee contract) come in through the SyncObject setters and are written alongside the
 * message fields. Several IDs left at 0 are written as JSON null rather than 0. Both ReadFromJSON
 * variants throw UnsupportedOperationException.
 */
package mch.careware.android.Sync;

import java.util.Date;

import mch.careware.android.Classes.Message;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SyncObject voor een Bericht
 */
public class SyncObjectMessage implements SyncObject<SyncObjectMessage> {

    /**
     * Stays null until setResultCode is called; it is only stored and returned here.
     */
    private Integer resultCode;
    private int action_type;
    /**
     * Zero means no internal item and is written as JSON null; IsComplete does not check it.
     */
    private long internalitem_id;
    private Date timestamp;
    private int sync_id;
    private int employeeContractID;

    /**
     * setMessage only replaces this when the source Message has a positive ID, so an ID set
     * earlier survives a message whose ID is 0.
     */
    private int message_id;
    private String content;
    private String messagetype;
    private int messagestatus;
    private int messagecreatedby;
    private int employeeContractReceiverID;
    private int appointmentID;
    private Date valid_from;
    private Date valid_to;

    /**
     * True als er een Ontvanger is opgegeven zonder bijbehorend ID.
     */
    public boolean ReceiverError = false;

    public void setMessage_id(int message_id) {
        this.message_id = message_id;
    }

    public int getMessage_id() {
        return message_id;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setValid_from(Date valid_from) {
        this.valid_from = valid_from;
    }

    public Date getValid_from() {
        return valid_from;
    }

    public void setValid_to(Date valid_to) {
        this.valid_to = valid_to;
    }

    public Date getValid_to() {
        return valid_to;
    }

    public void setAuthor(int value) {
        messagecreatedby = value;
    }

    public int getAuthor() {
        return messagecreatedby;
    }

    public void setMessagetype(String messagetype) {
        this.messagetype = messagetype;
    }

    public String getMessagetype() {
        return messagetype;
    }

    public int getAppointmentID(){return appointmentID;}

    /**
     * Copies every message field from the source but never touches the sync envelope fields. A
     * null message leaves the object unchanged. Returns this so calls can be chained.
     */
    public SyncObjectMessage setMessage(Message message) {
        if (message != null) {
            //messageID is reeds ingevuld
            if (message.getID() > 0) {
                this.message_id = message.getID();
            }
            content = message.getContent();
            messagestatus = message.getStatusID();
            messagetype = message.getTypeMnemonic();
            messagecreatedby = message.getSenderID();
            employeeContractReceiverID = message.getReceiverID();
            appointmentID = message.getAppointment_id();
            valid_from = message.getValidFrom();
            valid_to = message.getValidTo();
            // A receiver name without a receiver ID sets the flag. It is only ever set to true
            // here, so once set it stays set across later calls.
            if (!StringUtils.IsNullOrWhiteSpace(message.getReceiver()) && message.getReceiverID() == 0) {
                ReceiverError = true;
            }
        }
        return this;
    }

    /**
     * Returns false for null. Valid-from, content, message type and timestamp must be non-null,
     * and status, sync ID, action type and employee contract must be nonzero. Valid-to, author,
     * receiver and appointment may be empty.
     */
    public static boolean IsComplete(SyncObjectMessage syncObject) {
        return syncObject != null && (syncObject.getValid_from() != null) &&
                (syncObject.getContent() != null) &&
                (syncObject.getMessagetype() != null) &&
                (
                        syncObject.getMessagestatus() != 0) &&
                (syncObject.sync_id != 0) &&
                (syncObject.action_type != 0) &&
                (syncObject.employeeContractID != 0) &&
                (syncObject.timestamp != null);
    }

    @Override
    public Integer getResultCode() {
        return resultCode;
    }

    @Override
    public void setResultCode(Integer resultCode) {
        this.resultCode = resultCode;
    }

    @Override
    public void setAction_type(int action_type) {
        this.action_type = action_type;
    }

    @Override
    public int getAction_type() {
        return action_type;
    }

    @Override
    public long getInternalitem_id() {
        return internalitem_id;
    }

    @Override
    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public void setInternalitem_id(long internalitem_id) {
        this.internalitem_id = internalitem_id;
    }

    @Override
    public void setSync_id(int sync_id) {
        this.sync_id = sync_id;
    }

    @Override
    public int getSync_id() {
        return sync_id;
    }

    @Override
    public int getEmployeeContractID() {
        return employeeContractID;
    }

    @Override
    public void setEmployeeContractID(int employeeContractID) {
        this.employeeContractID = employeeContractID;
    }

    public void setMessagestatus(int messagestatus) {
        this.messagestatus = messagestatus;
    }

    public int getMessagestatus() {
        return messagestatus;
    }

    @Override
    public JSONObject WriteToJSON() throws JSONException {
        return WriteToJSON(false);
    }

    @Override
    public JSONObject WriteToJSON(boolean RESTbased) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        // Synch fields
        jsonObject.put("SyncID", sync_id);
        jsonObject.put("ActionType", action_type);
        jsonObject.put("TimeStamp", DateTime.FormatDateTime(timestamp));
        // For example, an internalitem_id of 0 gives "InternalItemID": null, while 17 gives 17.
        jsonObject.put("InternalItemID", internalitem_id != 0? internalitem_id : JSONObject.NULL);

        jsonObject.put("MessageID", this.message_id != 0? this.message_id : JSONObject.NULL);
        jsonObject.put("ReceiverID", this.employeeContractReceiverID != 0? this.employeeContractReceiverID : JSONObject.NULL);
        // org.json's put removes the key for a null value, so a null content or message type
        // leaves that key out of the output.
        jsonObject.put("Content", content);
        jsonObject.put("MessageType", messagetype);
        jsonObject.put("MessageCreatedBy", messagecreatedby);
        jsonObject.put("MessageStatus", messagestatus);
        // With a receiver ID of 5 the value appears under both ReceiverID and
        // employeeContractReceiverID; with 0, ReceiverID is null and this second key is left out.
        if(this.employeeContractReceiverID>0) {jsonObject.put("employeeContractReceiverID", this.employeeContractReceiverID);}
        // Written only when positive; 0 or a negative value leaves the key out.
        if(this.appointmentID>0) {jsonObject.put("AppointmentID", this.appointmentID);}
        jsonObject.put("ValidFrom", DateTime.FormatDateTime(valid_from));
        jsonObject.put("ValidTo", DateTime.FormatDateTime(valid_to));
        jsonObject.put("EmployeeContractID", this.employeeContractID);

        return jsonObject;
    }

    @Override
    public SyncObjectMessage ReadFromJSON(JSONObject jsonObject) throws JSONException {

        throw new UnsupportedOperationException();
    }

    @Override
    public SyncObjectMessage ReadFromJSON(JSONObject jsonObject, boolean RESTbased) throws JSONException {

        throw new UnsupportedOperationException();
    }
}
