/*
 * Describes one attachment to upload, either for a registration or for an external task, and
 * converts it to and from JSON. WriteToJSON picks the target from externalTaskId: when that is
 * null it writes the registration id and signature mode, otherwise only the task id. ReadFromJSON
 * fills each target field only when its key holds a non-null value, and it falls back to the
 * current time for a missing or unreadable modified date.
 */
package mch.careware.android.Attachment.Models;

import java.text.ParseException;
import java.util.Date;
import java.util.UUID;

import mch.careware.android.Classes.Attachments.SignatureMode;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.WCF.JSON.IJSONTransformer;
import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadRegistrationAttachmentInfo implements IJSONTransformer<UploadRegistrationAttachmentInfo> {
    private String extension;
    private String name;
    /**
     * Boxed so an unset value is null; getRegistrationId unboxes it and throws
     * NullPointerException if it was never set.
     */
    private Integer registrationId;
    private long size;
    private String url;

    private UUID mobileAttachmentId;

    private Date modifiedOn;

    //for external task lookup
    private UUID externalTaskId;

    //signature mode for new registration
    private SignatureMode signatureMode;

    private UUID suppliedAttachmentId;

    public UploadRegistrationAttachmentInfo() {

    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(int registrationId) {
        this.registrationId = registrationId;
    }

    public SignatureMode getSignatureMode() {
        return signatureMode;
    }

    public void setSignatureMode(SignatureMode signatureMode) {
        this.signatureMode = signatureMode;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public UUID getMobileAttachmentId() {
        return mobileAttachmentId;
    }

    public void setMobileAttachmentId(UUID mobileAttachmentId) {
        this.mobileAttachmentId = mobileAttachmentId;
    }

    public Date getModifiedOn() {
        return modifiedOn;
    }

    public void setModifiedOn(Date modifiedOn) {
        this.modifiedOn = modifiedOn;
    }

    public UUID getExternalTaskId() {
        return externalTaskId;
    }

    public void setExternalTaskId(UUID externalTaskId) {
        this.externalTaskId = externalTaskId;
    }

    public UUID getSuppliedAttachmentId() {
        return suppliedAttachmentId;
    }

    public void setSuppliedAttachmentId(UUID suppliedAttachmentId) {
        this.suppliedAttachmentId = suppliedAttachmentId;
    }

    @Override
    public JSONObject WriteToJSON() throws JSONException {
        return WriteToJSON(false);
    }

    /**
     * In registration mode signatureMode must be set, because GetMode is called on it.
     */
    @Override
    public JSONObject WriteToJSON(boolean indexed) throws JSONException {
        JSONObject item = new JSONObject();
        item.put("Extension", this.extension);
        item.put("Name", this.name);
        if (this.externalTaskId == null) {
            item.put("RegistrationId", this.registrationId);
            item.put("SignatureMode", this.signatureMode.GetMode());
        } else
            item.put("ExternalTaskId", this.externalTaskId.toString());
        item.put("Size", this.size);
        item.put("Url", this.url);

        item.put("MobileAttachmentId", this.mobileAttachmentId);
        item.put("ModifiedOn", DateTime.FormatDateTime(this.modifiedOn));
        // SuppliedAttachmentId is written only when present, so readers treat its absence as no
        // supplied id.
        if (this.suppliedAttachmentId != null)
            item.put("SuppliedAttachmentId", this.suppliedAttachmentId.toString());

        return item;
    }

    @Override
    public UploadRegistrationAttachmentInfo ReadFromJSON(JSONObject item) throws JSONException {
        return ReadFromJSON(item, false);
    }

    @Override
    public UploadRegistrationAttachmentInfo ReadFromJSON(JSONObject item, boolean indexed) throws JSONException {
        // A null or empty object leaves the instance unchanged and returns it.
        if (JSONUtils.isNullOrEmpty(item))
            return this;

        setExtension(item.optString("Extension"));
        setName(item.optString("Name"));
        setUrl(item.optString("Url"));

        // SignatureMode is read only alongside RegistrationId and falls back to the mode for 0
        // when that key is absent.
        if (item.has("RegistrationId") && !item.isNull("RegistrationId")) {
            setRegistrationId(item.optInt("RegistrationId", 0));
            setSignatureMode(SignatureMode.fromInteger(item.optInt("SignatureMode", 0)));
        }

        if (item.has("ExternalTaskId") && !item.isNull("ExternalTaskId")) {
            setExternalTaskId(UUID.fromString(item.getString("ExternalTaskId")));
        }

        if (item.has("SuppliedAttachmentId") && !item.isNull("SuppliedAttachmentId")) {
            setSuppliedAttachmentId(UUID.fromString(item.getString("SuppliedAttachmentId")));
        }

        // A missing Size reads as 0.
        setSize(item.optLong("Size", 0));

        // isNull is also true for an absent key, so a missing, null or unparseable ModifiedOn all
        // become the current time.
        if (!item.isNull("ModifiedOn")) {
            try {
                setModifiedOn(DateTime.ParseDateTime(item.getString("ModifiedOn")));
            } catch (ParseException e) {
                setModifiedOn(new Date());
            }
        } else {
            setModifiedOn(new Date());
        }

        // MobileAttachmentId is required and read last; a missing or malformed value throws, after
        // all other fields have already been set on this instance.
        setMobileAttachmentId(UUID.fromString(item.getString("MobileAttachmentId")));

        return this;
    }
}
