/*
 * Adds an email list, a contact name and a signature state to a resource attachment. Only the
 * signature state is serialized: it is written as the integer from SignatureMode.GetMode under
 * SignatureType, after the resource and base keys, and read back through
 * SignatureMode.fromInteger. The email list and contact name stay in memory and are lost in a JSON
 * round trip.
 */
package mch.careware.android.Classes.Attachments;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordedAttachmentInfo extends ResourceAttachmentInfo {
    private List<String> emails;
    public List<String> getEmails() {
        return emails;
    }
    public void setEmails(List<String> emails) {
        this.emails = emails;
    }

    private String contactName;

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactName() {
        return contactName;
    }

    private SignatureMode signatureType;
    public SignatureMode getSignatureType() {
        return signatureType;
    }
    public void setSignatureType(SignatureMode value) {
        signatureType = value;
    }

    @Override
    public JSONObject WriteToJSON() throws JSONException {
        return WriteToJSON(false);
    }

    @Override
    public JSONObject WriteToJSON(boolean useCamelCase) throws JSONException {
        JSONObject jsonObject = super.WriteToJSON(useCamelCase);
        // signatureType must be set before writing, since calling GetMode on a null field throws
        // NullPointerException.
        jsonObject.put("SignatureType", signatureType.GetMode());
        return jsonObject;
    }

    @Override
    public AttachmentInfo ReadFromJSON(JSONObject json) throws JSONException {
        return ReadFromJSON(json, false);
    }

    @Override
    public AttachmentInfo ReadFromJSON(JSONObject json, boolean useCamelCase) throws JSONException {
        super.ReadFromJSON(json, useCamelCase);
        // An unknown code such as 7 becomes SignatureMode.None instead of failing, but a missing
        // SignatureType key still throws JSONException.
        signatureType = SignatureMode.fromInteger(json.getInt("SignatureType"));
        return this;
    }
}
