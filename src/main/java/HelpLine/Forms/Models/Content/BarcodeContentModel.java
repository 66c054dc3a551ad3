/*
 * Holds a single scanned barcode together with its tag code, tag name, symbology and capture time.
 * It converts to and from org.json objects and returns null on any failure.
 */
package HelpLine.Forms.Models.Content;

import HelpLine.Forms.Serialization.SerializationUtils;

import java.util.Date;

import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONObject;

public class BarcodeContentModel {

    public String TagCode;
    public String TagName;
    public String Value;
    public String Symbology;
    public Date CreatedOn;

    public boolean IsQR(){
        return "QR".equalsIgnoreCase(Symbology);
    }

    /**
     * Text that is not valid JSON makes this return null instead of throwing.
     */
    public BarcodeContentModel fromJson(String json){
        try {
            JSONObject jsonObject = new JSONObject(json);
            return fromJsonObject(jsonObject);
        }
        catch (Exception e){
            return null;
        }
    }

    /**
     * Updates this instance in place; a key missing from the JSON keeps the field's current value.
     */
    public BarcodeContentModel fromJsonObject(JSONObject json){
        try {
            if (json.has("Value")) {
                Value = JSONUtils.optString(json, "Value");
            }
            if (json.has("TagCode")) {
                TagCode = JSONUtils.optString(json, "TagCode");
            }
            if (json.has("TagName")) {
                TagName = JSONUtils.optString(json, "TagName");
            }
            if (json.has("Symbology")) {
                Symbology = JSONUtils.optString(json, "Symbology");
            }
            if (json.has("CreatedOn")) {
                CreatedOn = SerializationUtils.ParseDateTime(JSONUtils.optString(json, "CreatedOn"));
            }
            return this;
        }
        catch (Exception e){
            return null;
        }
    }

    /**
     * Builds an org.json object, where put with a null value removes the key, so null fields are
     * left out of the output. The array model builds a Gson JsonObject and writes JSON nulls
     * instead.
     */
    public JSONObject toJsonObject(){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Value", Value);
            jsonObject.put("TagCode", TagCode);
            jsonObject.put("TagName", TagName);
            jsonObject.put("Symbology", Symbology);
            jsonObject.put("CreatedOn", SerializationUtils.FormatDateTime(CreatedOn));
            return jsonObject;
        }
        catch (Exception e){
            return null;
        }
    }

    /**
     * A null from toJsonObject ends up as a caught exception, so the result is null.
     */
    public String toJson(){
        try {
            return toJsonObject().toString();
        }
        catch (Exception e){
            return null;
        }
    }

}
