/*
 * Extends the base attachment record with an integer resource key under ResourceID. The recorded
 * attachment type builds on this class and chains its own key after this one.
 */
package mch.careware.android.Classes.Attachments;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceAttachmentInfo extends AttachmentInfo {
    private int ResourceID;
    public int getResourceID() {
        return ResourceID;
    }
    public void setResourceID(int value) {
        ResourceID = value;
    }

    @Override
    public JSONObject WriteToJSON() throws JSONException {
        return WriteToJSON(false);
    }

    @Override
    public JSONObject WriteToJSON(boolean useCamelCase) throws JSONException {
        JSONObject json = super.WriteToJSON(useCamelCase);
        json.put("ResourceID", ResourceID);
        return json;
    }

    @Override
    public AttachmentInfo ReadFromJSON(JSONObject json) throws JSONException {
        return ReadFromJSON(json, false);
    }

    @Override
    public AttachmentInfo ReadFromJSON(JSONObject json, boolean useCamelCase) throws JSONException {
        super.ReadFromJSON(json, useCamelCase);
        // Runs only after the base read has succeeded. A missing or non-numeric ResourceID throws
        // JSONException with the base fields already set.
        ResourceID = json.getInt("ResourceID");
        return this;
    }
}
