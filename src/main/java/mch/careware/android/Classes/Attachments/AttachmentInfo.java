/*
 * Holds the metadata of one attachment: ids, name, extension, size, modification time, start
 * position and location. It converts that metadata to and from JSON through the IJSONTransformer
 * methods. Each subclass shown calls the base WriteToJSON or ReadFromJSON first and then adds or
 * reads its own key, so these base keys are shared by every attachment kind. The one-argument
 * overloads pass useCamelCase as false, and no key written or read here changes with it.
 * InternalAttachmentID and InternalItemID live only in memory and never go into or come out of
 * JSON.
 */
package mch.careware.android.Classes.Attachments;

import android.net.Uri;

import java.util.Date;
import java.util.UUID;

import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.WCF.JSON.IJSONTransformer;

import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentInfo implements IJSONTransformer<AttachmentInfo> {

    private UUID InternalAttachmentID;
    public UUID getInternalAttachmentID() {
        return InternalAttachmentID;
    }
    public void setInternalAttachmentID(UUID value) {
        // A null argument is replaced with new UUID(0,0), so this setter never stores null. The
        // field is still null until the setter is first called.
        if (value == null) {
            InternalAttachmentID = new UUID(0,0);
        }
        else {
            InternalAttachmentID = value;
        }
    }

    private long InternalItemID;
    public long getInternalItemID() {
        return InternalItemID;
    }
    public void setInternalItemID(long value) {
        InternalItemID = value;
    }

    private UUID AttachmentID;
    public UUID getAttachmentID() {
        return AttachmentID;
    }
    public void setAttachmentID(UUID value) {
        AttachmentID = value;
    }

    private String Name;
    public String getName() {
        return Name;
    }
    public void setName(String value) {
        Name = value;
    }

    private String Extension;
    public String getExtension() {
        return Extension;
    }
    public void setExtension(String value) {
        Extension = value;
    }

    private long Size;
    public long getSize() {
        return Size;
    }
    public void setSize(long value) {
        Size = value;
    }

    private Date ModifiedOn;
    public Date getModifiedOn() {
        return ModifiedOn;
    }
    public void setModifiedOn(Date value) {
        ModifiedOn = value;
    }

    private long StartPosition;
    public long getStartPosition() {
        return StartPosition;
    }
    public void setStartPosition(long value) {
        StartPosition = value;
    }

    private Uri Url;
    public Uri getUrl() {
        return Url;
    }
    public void setUrl(Uri url) {
        Url = url;
    }

    @Override
    public JSONObject WriteToJSON() throws JSONException {
        return WriteToJSON(false);
    }

    @Override
    public JSONObject WriteToJSON(boolean useCamelCase) throws JSONException {
        JSONObject json = new JSONObject();
        // With org.json, put with a null value removes the key instead of storing JSON null, so a
        // null AttachmentID or Url leaves its key out. ReadFromJSON requires AttachmentID to be
        // present, but an absent Url reads back as null.
        json.put("AttachmentID", AttachmentID != null ? AttachmentID.toString() : null);
        json.put("Name", Name);
        json.put("Extension", Extension);
        json.put("Size", Size);
        // ReadFromJSON parses this text back with DateTime.ParseDateTime, so the two methods must
        // keep the same format.
        json.put("ModifiedOn", DateTime.FormatDateTime(ModifiedOn));
        json.put("StartPosition", StartPosition);
        json.put("Url", Url != null ? Url.toString() : null);
        return json;
    }

    @Override
    public AttachmentInfo ReadFromJSON(JSONObject json) throws JSONException {
        return ReadFromJSON(json, false);
    }

    @Override
    public AttachmentInfo ReadFromJSON(JSONObject json, boolean useCamelCase) throws JSONException {
        // Any failure is rethrown as a JSONException with only the original message. This covers a
        // missing key, UUID.fromString rejecting malformed text, and an error from ParseDateTime.
        // Fields assigned before the failure keep their new values.
        try {
            AttachmentID = UUID.fromString(json.getString("AttachmentID"));
            Name = json.getString("Name");
            Extension = json.getString("Extension");
            Size = json.getLong("Size");
            ModifiedOn = DateTime.ParseDateTime(json.getString("ModifiedOn"));
            StartPosition = json.getLong("StartPosition");
            // Url is optional: isNull is true for both a missing key and a JSON null, so either
            // case leaves Url null instead of failing.
            Url = json.isNull("Url") ? null : Uri.parse(json.getString("Url"));
        }
        catch (Exception ex) {
            throw new JSONException(ex.getMessage());
        }
        return this;
    }

}
