/*
 * Records which required matches were missing, whether that gap was agreed to, and an optional
 * comment.
 */
package HelpLine.Forms.Models.Content;

import HelpLine.Forms.Serialization.SerializationUtils;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import java.util.List;

import mch.careware.android.Utils.StringUtils;

public class BarcodeArrayDeviationModel {

    @Expose
    public List<String> MissingMatches;
    @Expose
    public boolean Agreed;
    @Expose
    public String Comment;

    public JsonObject toJsonObject(){
        try {
            JsonObject json = new JsonObject();
            // The key is left out entirely when the list is null.
            if (MissingMatches != null){
                json.add("MissingMatches", SerializationUtils.toJsonArray(MissingMatches));
            }
            json.addProperty("Agreed", Agreed);
            // A blank comment is written as JSON null; any other comment is trimmed.
            json.addProperty("Comment", StringUtils.IsNullOrWhiteSpace(Comment) ? null : Comment.trim());
            return json;
        }
        catch (Exception e){
            return null;
        }
    }
}
