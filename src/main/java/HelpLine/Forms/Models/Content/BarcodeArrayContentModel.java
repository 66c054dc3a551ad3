/*
 * One barcode slot inside a barcode array. It holds the scanned value, its symbology, the required
 * match text it answers and when it was captured, and it reads and writes that data as JSON.
 */
package HelpLine.Forms.Models.Content;

import HelpLine.Forms.Serialization.SerializationUtils;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import java.util.Date;
import java.util.UUID;

import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONObject;

public class BarcodeArrayContentModel {

    /**
     * Gson neither writes nor reads Id. Each instance gets its own random Id in the constructor,
     * and the container copies Id from old entries to new ones by hand.
     */
    @Expose(deserialize = false, serialize = false)
    public UUID Id;
    @Expose
    public String Value;
    @Expose
    public String Symbology;
    @Expose
    public String Match;
    @Expose
    public Date CreatedOn;

    public BarcodeArrayContentModel(){
        Id = UUID.randomUUID();
    }

    public boolean IsQR(){
        return "QR".equalsIgnoreCase(Symbology);
    }

    /**
     * Package-private, used by the container parser. Only keys present in the JSON overwrite
     * fields. Any exception, including a date that fails to parse, makes it return null.
     */
    BarcodeArrayContentModel fromJsonObject(JSONObject json){
        try {
            if (json.has("Value")) {
                Value = JSONUtils.optString(json, "Value");
            }
            if (json.has("Match")) {
                Match = JSONUtils.optString(json, "Match");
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
     * Id is not written, so a round trip through this JSON gives the entry a new random Id.
     */
    public JsonObject toJsonObject(){
        try {
            JsonObject json = new JsonObject();
            json.addProperty("Value", Value);
            json.addProperty("Symbology", Symbology);
            json.addProperty("Match", Match);
            json.addProperty("CreatedOn", SerializationUtils.FormatDateTime(CreatedOn));
            return json;
        }
        catch (Exception e){
            return null;
        }
    }

    public String toJson(){
        try {
            // If toJsonObject returns null, the dereference throws and is caught, so the result is
            // null.
            return toJsonObject().toString();
        }
        catch (Exception e){
            return null;
        }
    }
}
