/*
 * Extends the base attachment record with an integer service contract key, written under
 * ServiceContractId after the base keys.
 */
package mch.careware.android.Classes.Attachments;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceContractAttachmentInfo extends AttachmentInfo {
    private int serviceContractId;

    public int getServiceContractId() {
        return serviceContractId;
    }

    public void setServiceContractId(int serviceContractId) {
        this.serviceContractId = serviceContractId;
    }

    @Override
    public JSONObject WriteToJSON() throws JSONException {
        return WriteToJSON(false);
    }

    @Override
    public JSONObject WriteToJSON(boolean useCamelCase) throws JSONException {
        JSONObject jsonObject = super.WriteToJSON(useCamelCase);
        jsonObject.put("ServiceContractId", serviceContractId);
        return jsonObject;
    }

    /**
     * Uses a covariant return type, so callers get a ServiceContractAttachmentInfo without a cast.
     * It is the only subclass shown that narrows the return type of ReadFromJSON.
     */
    @Override
    public ServiceContractAttachmentInfo ReadFromJSON(JSONObject json) throws JSONException {
        return ReadFromJSON(json, false);
    }

    @Override
    public ServiceContractAttachmentInfo ReadFromJSON(JSONObject json, boolean useCamelCase) throws JSONException {
        // The base call's return value can be ignored because it is this same object, with its
        // base fields filled. A missing ServiceContractId then throws JSONException after those
        // fields are set.
        super.ReadFromJSON(json, useCamelCase);
        serviceContractId = json.getInt("ServiceContractId");
        return this;
    }
}
