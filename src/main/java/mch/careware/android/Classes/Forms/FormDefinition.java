package mch.careware.android.Classes.Forms;

import java.util.UUID;

import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The definition of a form as the server sends it, under the keys "Id" and "Definition".
 */
public class FormDefinition
{
    private UUID id;
    private String definition;

    public UUID getId() {
        return id;
    }

    public String getDefinition() {
        return definition;
    }

    /**
     * Id is required: a missing key throws JSONException and a malformed value
     * IllegalArgumentException. A missing or null Definition leaves the definition null.
     */
    public FormDefinition ReadFromJSON(JSONObject json) throws JSONException
    {
        this.id = UUID.fromString(json.getString("Id"));
        this.definition = JSONUtils.optString(json, "Definition");
        return this;
    }
}
