/*
 * Extends the base attachment record with an integer product key. The key is written under
 * ProductID after the base keys and read back once the base fields are parsed.
 */
package mch.careware.android.Classes.Attachments;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductAttachmentInfo extends AttachmentInfo {
    private int ProductID;
    public int getProductID() {
        return ProductID;
    }
    public void setProductID(int value) {
        ProductID = value;
    }

    @Override
    public JSONObject WriteToJSON() throws JSONException {
        return WriteToJSON(false);
    }

    @Override
    public JSONObject WriteToJSON(boolean useCamelCase) throws JSONException {
        JSONObject json = super.WriteToJSON(useCamelCase);
        json.put("ProductID", ProductID);
        return json;
    }

    @Override
    public AttachmentInfo ReadFromJSON(JSONObject json) throws JSONException {
        return ReadFromJSON(json, false);
    }

    @Override
    public AttachmentInfo ReadFromJSON(JSONObject json, boolean useCamelCase) throws JSONException {
        super.ReadFromJSON(json, useCamelCase);
        // Runs only after the base read has succeeded. A missing or non-numeric ProductID throws
        // JSONException, and the base fields stay filled from this JSON.
        ProductID = json.getInt("ProductID");
        return this;
    }
}
