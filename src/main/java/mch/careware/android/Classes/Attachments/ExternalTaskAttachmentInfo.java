/*
 * Extends the base attachment record with a UUID for an external task. The UUID is stored in JSON
 * as its string form under ExternalTaskId, after the base keys.
 */
package mch.careware.android.Classes.Attachments;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalTaskAttachmentInfo extends  AttachmentInfo {
    private UUID externalTaskId;

    public UUID getExternalTaskId() {
        return externalTaskId;
    }

    public void setExternalTaskId(UUID externalTaskId) {
        this.externalTaskId = externalTaskId;
    }

    @Override
    public JSONObject WriteToJSON() throws JSONException {
        return WriteToJSON(false);
    }

    @Override
    public JSONObject WriteToJSON(boolean useCamelCase) throws JSONException {
        JSONObject jsonObject = super.WriteToJSON(useCamelCase);
        // externalTaskId must be set before writing, since toString on a null field throws
        // NullPointerException rather than JSONException.
        jsonObject.put("ExternalTaskId", externalTaskId.toString());
        return jsonObject;
    }

    @Override
    public AttachmentInfo ReadFromJSON(JSONObject json) throws JSONException {
        return ReadFromJSON(json, false);
    }

    @Override
    public AttachmentInfo ReadFromJSON(JSONObject json, boolean useCamelCase) throws JSONException {
        super.ReadFromJSON(json, useCamelCase);
        // This read sits outside the base class's try/catch. Malformed text therefore surfaces as
        // IllegalArgumentException from UUID.fromString, not as JSONException.
        externalTaskId = UUID.fromString(json.getString("ExternalTaskId"));
        return this;
    }
}
