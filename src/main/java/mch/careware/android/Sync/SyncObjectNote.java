/*
 * Packages one client note for the sync queue. setNote copies a ClientNote into the object,
 * IsComplete checks the required fields, and WriteToJSON builds the outgoing JSON record from the
 * note fields plus the sync envelope set through the SyncObject setters. Note, person, ZOP and ZOP
 * product IDs of 0 go out as JSON null. The one-argument ReadFromJSON delegates with RESTbased
 * false, and the two-argument form throws UnsupportedOperationException.
 */
package mch.careware.android.Sync;

import java.util.Date;

import mch.careware.android.Classes.ClientNote;
import mch.careware.android.Utils.Date.DateTime;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SyncObject voor Notities
 */
public class SyncObjectNote implements SyncObject<SyncObjectNote> {

    private Integer resultCode;
    private int action_type;
    private long internalitem_id;
    private Date timestamp;
    private int sync_id;
    private int employeeContractID;

    private String note_content;
    /**
     * setNote does not fill this; only setNote_author does, so it stays 0 unless that is called.
     */
    private int note_author;
    private Date note_date;
    private Date note_valid_from;
    private Date note_valid_to;

    /**
     * Client ID copied from the ClientNote; 0 is sent as JSON null.
     */
    private int note_person_id;
    private int note_zop_id;
    private int note_zop_product_id;
    private int note_id;

    public void setNote_content(String note_content) {
        this.note_content = note_content;
    }

    public String getNote_content() {
        return note_content;
    }

    public void setNote_author(int note_author) {
        this.note_author = note_author;
    }

    public int getNote_author() {
        return note_author;
    }

    public void setNote_date(Date note_date) {
        this.note_date = note_date;
    }

    public Date getNote_date() {
        return note_date;
    }

    public void setNote_valid_from(Date note_valid_from) {
        this.note_valid_from = note_valid_from;
    }

    public Date getNote_valid_from() {
        return note_valid_from;
    }

    public void setNote_valid_to(Date note_valid_to) {
        this.note_valid_to = note_valid_to;
    }

    public Date getNote_valid_to() {
        return note_valid_to;
    }

    public void setNote_person_id(int note_person_id) {
        this.note_person_id = note_person_id;
    }

    public int getNote_person_id() {
        return note_person_id;
    }

    public void setNote_zop_id(int note_zop_id) {
        this.note_zop_id = note_zop_id;
    }

    public int getNote_zop_id() {
        return note_zop_id;
    }

    public void setNote_zop_product_id(int note_zop_product_id) {
        this.note_zop_product_id = note_zop_product_id;
    }

    public int getNote_zop_product_id() {
        return note_zop_product_id;
    }

    public void setNote_id(int note_id) {
        this.note_id = note_id;
    }

    public int getNote_id() {
        return note_id;
    }

    /**
     * Copies the ID, content, dates and the client, ZOP and ZOP product links, leaving the author
     * and envelope fields as they were. A null note changes nothing. note_id is overwritten even
     * when the source ID is 0.
     */
    public SyncObjectNote setNote(ClientNote note) {
        if (note != null) {
            note_id = note.getNoteID();
            note_content = note.getClientnote_content();
            note_date = note.getDate();
            note_valid_from = note.getValid_from();
            note_valid_to = note.getValid_to();
            note_person_id = note.getClient_id();
            note_zop_id = note.getZop_id();
            note_zop_product_id = note.getZopproduct_id();
        }
        return this;
    }

    /**
     * Returns false for null. Valid-from, content, note date and timestamp must be set, and sync
     * ID and action type must be nonzero. Employee contract, author and the ID links are not
     * checked, so a note with employeeContractID 0 can still count as complete.
     */
    public static boolean IsComplete(SyncObjectNote syncObject) {
        return syncObject != null && (syncObject.note_valid_from != null) &&
                (syncObject.note_content != null) &&
                (syncObject.note_date != null) &&
                (syncObject.sync_id != 0) &&
                (syncObject.action_type != 0)&&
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
        // An internal item ID of 0 is sent as null; 9 is sent as 9.
        jsonObject.put("InternalItemID", internalitem_id != 0? internalitem_id : JSONObject.NULL);

        jsonObject.put("NoteID", note_id != 0? note_id : JSONObject.NULL);
        // A null content makes org.json's put drop the Content key instead of writing null.
        jsonObject.put("Content", note_content);
        // Author is written as a plain number, so an unset author goes out as 0, not null.
        jsonObject.put("Author", note_author);
        jsonObject.put("Date", DateTime.FormatDateTime(note_date));
        jsonObject.put("ValidFrom", DateTime.FormatDateTime(note_valid_from));
        jsonObject.put("ValidTo", DateTime.FormatDateTime(note_valid_to));
        // For example, a note without a ZOP link has note_zop_id 0 and ZopID becomes null, while a
        // PersonID of 12 is written as 12.
        jsonObject.put("PersonID", note_person_id != 0? note_person_id : JSONObject.NULL);
        jsonObject.put("ZopID", note_zop_id != 0? note_zop_id : JSONObject.NULL);
        jsonObject.put("ZopProductID", note_zop_product_id != 0? note_zop_product_id : JSONObject.NULL);
        // Always written as a number, 0 included.
        jsonObject.put("EmployeeContractID", employeeContractID);
        return jsonObject;
    }

    @Override
    public SyncObjectNote ReadFromJSON(JSONObject jsonObject) throws JSONException { return ReadFromJSON(jsonObject, false); }

    @Override
    public SyncObjectNote ReadFromJSON(JSONObject jsonObject, boolean RESTbased) throws JSONException {

        throw new UnsupportedOperationException();
    }

}
