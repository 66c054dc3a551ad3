package mch.careware.android.Classes.Forms;

import java.util.UUID;

import mch.careware.android.WCF.JSON.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The content of a recorded form as the server sends it, under the keys "Id" and "Content".
 */
public class FormContent
{
    private UUID id;
    private String content;

    public UUID getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    /**
     * Id is required: a missing key throws JSONException and a malformed value
     * IllegalArgumentException. A missing or null Content leaves the content null.
     */
    public FormContent ReadFromJSON(JSONObject json) throws JSONException
    {
        this.id = UUID.fromString(json.getString("Id"));
        this.content = JSONUtils.optString(json, "Content");
        return this;
    }
}
